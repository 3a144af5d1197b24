/*
 * Decodes a whole FLAC file held in memory into interleaved 16-bit PCM, plus a separate MD5 check
 * of the result. decode checks the magic bytes, walks the metadata blocks to fill an Info from
 * STREAMINFO, and rejects anything other than 16-bit mono or stereo of known length. It then
 * decodes frames one at a time through frame, subframe and residual, which all advance one shared
 * Bits cursor. Each frame's samples are copied interleaved into a single output array until the
 * declared frame count is reached. readAll supplies the byte array, and md5Ok is meant to run on
 * the array that decode returns.
 */
package fr.mirafen.spectra.engine;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Minimal FLAC decoder: 16-bit, mono or stereo streams of known length.
 */
final class Flac
{
    private Flac()
    {
    }

    /** Reads a whole stream into an exact-size array. */
    static byte[] readAll(InputStream in) throws IOException
    {
        // Starts at 64 KiB, or at available()+1 if larger, so a stream that reports its full size
        // fits without growing and the next read can still return -1.
        byte[] buf = new byte[Math.max(65536, in.available() + 1)];
        int len = 0;
        int n;
        while (true) {
            // Doubles only when full; for example, once 65536 bytes have filled the first buffer,
            // the next pass grows it to 131072 before reading.
            if (len == buf.length) {
                byte[] bigger = new byte[buf.length * 2];
                System.arraycopy(buf, 0, bigger, 0, len);
                buf = bigger;
            }
            n = in.read(buf, len, buf.length - len);
            if (n < 0) {
                break;
            }
            len += n;
        }
        // Trims to the exact length, because Bits treats data.length as the end of the stream.
        if (len != buf.length) {
            byte[] exact = new byte[len];
            System.arraycopy(buf, 0, exact, 0, len);
            buf = exact;
        }
        return buf;
    }

    /**
     * Decodes a FLAC stream to interleaved 16-bit PCM. {@code info} (optional)
     * receives the STREAMINFO fields. Corrupt or truncated data is reported as an IOException.
     */
    static short[] decode(byte[] flac, Info info) throws IOException
    {
        try {
            // A null info is replaced by a throwaway Info so decodeOrThrow can always write the
            // STREAMINFO fields.
            return decodeOrThrow(flac, info == null ? new Info() : info);
        } catch (IllegalStateException | ArrayIndexOutOfBoundsException e) {
            throw new IOException("FLAC illisible : " + e.getMessage());
        }
    }

    private static short[] decodeOrThrow(byte[] flac, Info info) throws IOException
    {
        Bits in = new Bits(flac);
        // The 8-byte minimum covers the 4-byte magic plus the first 4-byte metadata block header.
        if (flac.length < 8 || flac[0] != 'f' || flac[1] != 'L' || flac[2] != 'a' || flac[3] != 'C') {
            throw new IOException("pas un FLAC");
        }
        in.skipBytes(4);

        // --- metadata blocks (we want STREAMINFO, we skip the rest) ---
        boolean last = false;
        boolean streamInfo = false;
        while (!last) {
            // Block header: top bit marks the last block, the low 7 bits give the type, then a
            // 24-bit payload length in bytes.
            int header = in.read(8);
            last = (header & 0x80) != 0;
            int type = header & 0x7f;
            int len = in.read(24);
            if (type == 0) { // STREAMINFO
                // STREAMINFO layout: min and max block size (16 bits each), min and max frame size
                // (24 each), then rate, channels-1, bits-1 and a 36-bit sample count packed in 8
                // bytes, then the 16-byte MD5, 34 bytes in all.
                in.read(16);
                info.maxBlock = in.read(16);
                in.read(24);
                in.read(24);
                info.rate = in.read(20);
                info.channels = in.read(3) + 1;
                info.bits = in.read(5) + 1;
                // The 36-bit count is the high 4 bits shifted up 32 ORed with the low 32 masked as
                // unsigned, so the int's sign bit does not spread.
                info.frames = ((long) in.read(4)) << 32 | (in.read(32) & 0xffffffffL);
                for (int i = 0; i < 16; i++) {
                    info.md5[i] = (byte) in.read(8);
                }
                // Skips any payload beyond the 34 bytes just read.
                in.skipBytes(len - 34);
                streamInfo = true;
            } else {
                in.skipBytes(len);
            }
        }
        if (!streamInfo) {
            throw new IOException("FLAC sans STREAMINFO");
        }
        if (info.bits != 16) {
            throw new IOException("FLAC : 16 bits attendus (" + info.bits + ")");
        }
        if (info.channels > 2) {
            throw new IOException("FLAC : 1 ou 2 canaux attendus");
        }
        // A count of 0 means the length is unknown. The cap keeps frames*channels within int:
        // 0x3fffffff*2 = 0x7ffffffe.
        if (info.frames <= 0 || info.frames > 0x3fffffff) {
            throw new IOException("FLAC : longueur inconnue");
        }

        int channels = info.channels;
        short[] pcm = new short[(int) info.frames * channels];
        // Buffers are sized from the declared maximum block, at least 16; a larger frame makes
        // them grow below.
        int blockCap = Math.max(16, info.maxBlock);
        // Two buffers are allocated even for mono, because frame always takes buffers[1] before
        // decorrelating.
        int[][] block = new int[][] {new int[blockCap], new int[blockCap]};
        int produced = 0;

        // Stops once two or fewer bytes remain; a shortfall is then reported after the loop.
        while (produced < info.frames && in.bytesLeft() > 2) {
            int frameSize = frame(in, info, block, blockCap);
            // A negative size means nothing was decoded and the reader was rewound; the same frame
            // is retried with buffers of exactly that size.
            if (frameSize < 0) {
                // frame larger than the buffers: reallocate and retry it
                blockCap = -frameSize;
                block = new int[][] {new int[blockCap], new int[blockCap]};
                continue;
            }
            // Clamps to the remaining declared frames so pcm is not overrun; for example, 1000
            // frames left from a 4096-sample block takes 1000.
            int take = (int) Math.min(frameSize, info.frames - produced);
            int[] left = block[0];
            int[] right = block[1];
            int o = produced * channels;
            if (channels == 1) {
                for (int i = 0; i < take; i++) {
                    pcm[o + i] = (short) left[i];
                }
            } else {
                for (int i = 0; i < take; i++) {
                    // Interleaves left then right; decorrelated values already fit 16 bits, so the
                    // cast keeps them intact.
                    pcm[o] = (short) left[i];
                    pcm[o + 1] = (short) right[i];
                    o += 2;
                }
            }
            produced += take;
        }
        if (produced != info.frames) {
            throw new IOException("FLAC tronqu\u00e9 (" + produced + " / " + info.frames + " trames)");
        }
        return pcm;
    }

    /**
     * Checks the decoded samples against the STREAMINFO MD5 (computed over the
     * little-endian 16-bit interleaved samples). True when no checksum is recorded.
     */
    static boolean md5Ok(short[] pcm, Info info)
    {
        byte[] expected = info.md5;
        boolean none = true;
        // Scans all 16 bytes; any nonzero byte means a checksum was recorded.
        for (byte b : expected) {
            if (b != 0) {
                none = false;
            }
        }
        if (none) {
            return true; // no checksum recorded: nothing to compare
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n = 0;
            // Each sample goes in as two bytes, low first, batched 8 KiB at a time; for example,
            // -2 (0xFFFE) becomes FE FF.
            for (short v : pcm) {
                buf[n++] = (byte) v;
                buf[n++] = (byte) (v >> 8);
                if (n == buf.length) {
                    md.update(buf, 0, n);
                    n = 0;
                }
            }
            // Hashes the last partial batch, which may be empty.
            md.update(buf, 0, n);
            return MessageDigest.isEqual(md.digest(), expected);
        } catch (Exception e) {
            // Any failure here, such as MD5 being unavailable, counts as a mismatch.
            return false;
        }
    }

    /**
     * Frame sample size by 3-bit code. Code 0 is resolved from STREAMINFO instead, and the zero
     * entries for codes 3 and 7 fail the 16-bit check.
     */
    private static final int[] BITS = {0, 8, 12, 0, 16, 20, 24, 0};

    /**
     * Decodes one frame into buffers[0..channels) and returns its block size. If the
     * block size exceeds {@code maxBlock}, the reader is rewound to the frame start and
     * the negated block size is returned so the caller can reallocate and retry.
     */
    private static int frame(Bits in, Info info, int[][] buffers, int maxBlock) throws IOException
    {
        // Kept so the frame can be re-read from its sync code after the caller reallocates.
        int start = in.bitPos();
        if (in.read(14) != 0x3ffe) {
            throw new IOException("FLAC : synchro de trame perdue");
        }
        // Reserved bit and blocking-strategy bit, both ignored.
        in.read(2);
        int bsCode = in.read(4);
        int srCode = in.read(4);
        int chCode = in.read(4);
        int bitsCode = in.read(3);
        in.read(1);
        // UTF-8-style frame or sample number: the leading one bits of the first byte give the
        // count of extra bytes, all discarded. For example, 0xE3 (1110xxxx) means 2 extra bytes.
        int h = in.read(8);
        int extra = 0;
        if ((h & 0x80) != 0) {
            extra = (h & 0xe0) == 0xc0 ? 1
                    : (h & 0xf0) == 0xe0 ? 2
                    : (h & 0xf8) == 0xf0 ? 3
                    : (h & 0xfc) == 0xf8 ? 4
                    : (h & 0xfe) == 0xfc ? 5 : 6;
        }
        for (int i = 0; i < extra; i++) {
            in.read(8);
        }

        int blockSize;
        // Block size by code: 1 gives 192, 2..5 give 576 shifted by code-2 (code 3 gives 1152), 6
        // and 7 read an 8- or 16-bit value plus one, 8..15 give 256 shifted by code-8 (code 12
        // gives 4096).
        if (bsCode == 1) {
            blockSize = 192;
        } else if (bsCode >= 2 && bsCode <= 5) {
            blockSize = 576 << (bsCode - 2);
        } else if (bsCode == 6) {
            blockSize = in.read(8) + 1;
        } else if (bsCode == 7) {
            blockSize = in.read(16) + 1;
        } else if (bsCode >= 8) {
            blockSize = 256 << (bsCode - 8);
        } else {
            throw new IOException("FLAC : taille de bloc r\u00e9serv\u00e9e");
        }
        // Rate codes 12..14 store the rate in extra header bytes; they are skipped because the
        // rate comes from STREAMINFO.
        if (srCode == 12) {
            in.read(8);
        } else if (srCode == 13 || srCode == 14) {
            in.read(16);
        }
        in.read(8); // header CRC-8, not checked

        // Checked only after the whole header is parsed, so the rewind returns the reader to the
        // sync code.
        if (blockSize > maxBlock) {
            in.seekBit(start);
            return -blockSize;
        }

        int frameBits = bitsCode == 0 ? info.bits : BITS[bitsCode];
        if (frameBits != 16) {
            throw new IOException("FLAC : 16 bits attendus dans la trame");
        }

        // Codes 0..7 mean code+1 independent channels; 8..10 are stereo with one side channel.
        // Codes above 10 also give 2 here and are rejected only after decoding.
        int chPred = chCode < 8 ? chCode + 1 : 2;
        if (chPred != info.channels) {
            throw new IOException("FLAC : nombre de canaux variable");
        }
        for (int ch = 0; ch < chPred; ch++) {
            // the side channel carries one extra bit
            boolean side = chCode == 8 && ch == 1 || chCode == 9 && ch == 0 || chCode == 10 && ch == 1;
            subframe(in, buffers[ch], blockSize, frameBits + (side ? 1 : 0));
        }
        // Subframes end on any bit, but the frame footer starts on a byte boundary.
        in.alignToByte();
        in.read(16); // frame CRC-16, not checked

        // decorrelate
        int[] left = buffers[0];
        int[] right = buffers[1];
        // Left/side: right = left - side. Right/side: left = side + right. Mid/side: mid is
        // doubled and its low bit restored from the side's parity; for example, mid 5 and side 3
        // give m 11, left 7, right 4.
        if (chCode == 8) {
            for (int i = 0; i < blockSize; i++) {
                right[i] = left[i] - right[i];
            }
        } else if (chCode == 9) {
            for (int i = 0; i < blockSize; i++) {
                left[i] += right[i];
            }
        } else if (chCode == 10) {
            for (int i = 0; i < blockSize; i++) {
                int s = right[i];
                int m = (left[i] << 1) | (s & 1);
                left[i] = (m + s) >> 1;
                right[i] = (m - s) >> 1;
            }
        } else if (chCode > 10) {
            throw new IOException("FLAC : affectation de canaux r\u00e9serv\u00e9e");
        }
        return blockSize;
    }

    /** One subframe: constant/verbatim/fixed/LPC. Writes into out[0..blockSize). */
    private static void subframe(Bits in, int[] out, int blockSize, int bits) throws IOException
    {
        // The first bit of a subframe header must be a zero padding bit.
        if (in.read(1) != 0) {
            throw new IOException("FLAC : sous-trame invalide");
        }
        int type = in.read(6);
        int shift = 0;
        // Wasted-bits flag: every sample has shift extra low zero bits, so values are read shift
        // bits narrower and shifted back at the end. For example, shift 2 on 16 bits reads 14-bit
        // values.
        if (in.read(1) == 1) {
            shift = in.unary() + 1;
        }
        bits -= shift;

        // Type codes: 0 constant, 1 verbatim, 8..12 fixed predictor of order 0..4, 32..63 LPC of
        // order (type&31)+1. All others are reserved.
        if (type == 0) { // constant
            int v = in.readSigned(bits);
            for (int i = 0; i < blockSize; i++) {
                out[i] = v;
            }
        } else if (type == 1) { // verbatim
            for (int i = 0; i < blockSize; i++) {
                out[i] = in.readSigned(bits);
            }
        } else if (type >= 8 && type <= 12) { // fixed predictor
            int order = type - 8;
            // Warm-up samples are stored raw, and the residual fills the rest of the block.
            for (int i = 0; i < order; i++) {
                out[i] = in.readSigned(bits);
            }
            residual(in, out, blockSize, order);
            // Fixed predictors are polynomial; each residual is added in place to the prediction
            // from the already-rebuilt previous samples. Order 1 is a running sum.
            switch (order) {
                case 1:
                    for (int i = 1; i < blockSize; i++) {
                        out[i] += out[i - 1];
                    }
                    break;
                case 2:
                    for (int i = 2; i < blockSize; i++) {
                        out[i] += 2 * out[i - 1] - out[i - 2];
                    }
                    break;
                case 3:
                    for (int i = 3; i < blockSize; i++) {
                        out[i] += 3 * out[i - 1] - 3 * out[i - 2] + out[i - 3];
                    }
                    break;
                case 4:
                    for (int i = 4; i < blockSize; i++) {
                        out[i] += 4 * out[i - 1] - 6 * out[i - 2] + 4 * out[i - 3] - out[i - 4];
                    }
                    break;
                default: // order 0: the residual is the signal
                    break;
            }
        } else if (type >= 32) { // LPC
            int order = (type & 31) + 1;
            for (int i = 0; i < order; i++) {
                out[i] = in.readSigned(bits);
            }
            int precision = in.read(4) + 1;
            // A precision field of 15 (16 after the +1) is reserved.
            if (precision == 16) {
                throw new IOException("FLAC : pr\u00e9cision LPC invalide");
            }
            int qshift = in.readSigned(5);
            if (qshift < 0) {
                throw new IOException("FLAC : d\u00e9calage LPC n\u00e9gatif");
            }
            int[] coeffs = new int[order];
            for (int i = 0; i < order; i++) {
                coeffs[i] = in.readSigned(precision);
            }
            residual(in, out, blockSize, order);
            // coeffs[0] weights the most recent sample. The sum is kept in a long so products
            // cannot overflow; it is shifted right by qshift and added to the residual.
            for (int i = order; i < blockSize; i++) {
                long sum = 0;
                for (int j = 0; j < order; j++) {
                    sum += (long) coeffs[j] * out[i - 1 - j];
                }
                out[i] += (int) (sum >> qshift);
            }
        } else {
            throw new IOException("FLAC : type de sous-trame r\u00e9serv\u00e9 (" + type + ")");
        }
        // Puts back the wasted low zero bits removed above.
        if (shift > 0) {
            for (int i = 0; i < blockSize; i++) {
                out[i] <<= shift;
            }
        }
    }

    /** Rice-coded residual, partitioned per the spec. Fills out[predOrder..blockSize). */
    private static void residual(Bits in, int[] out, int blockSize, int predOrder) throws IOException
    {
        // Method 0 uses 4-bit Rice parameters with escape 15; method 1 uses 5-bit parameters with
        // escape 31.
        int method = in.read(2);
        if (method > 1) {
            throw new IOException("FLAC : codage de r\u00e9sidu r\u00e9serv\u00e9");
        }
        int param = method == 0 ? 4 : 5;
        int escape = method == 0 ? 15 : 31;
        int parts = in.read(4);
        // There are 2^parts partitions of blockSize>>parts samples, and the first one loses the
        // predOrder warm-up samples. For example, block 4096, parts 2 and order 2 give 1022, 1024,
        // 1024, 1024.
        int nparts = 1 << parts;
        int n = predOrder;
        for (int p = 0; p < nparts; p++) {
            int count = (blockSize >> parts) - (p == 0 ? predOrder : 0);
            if (count < 0) {
                throw new IOException("FLAC : partition invalide");
            }
            int k = in.read(param);
            // Escaped partition: samples are stored as signed fields raw bits wide, and a width of
            // 0 means every sample is zero.
            if (k == escape) {
                int raw = in.read(5);
                for (int i = 0; i < count; i++) {
                    out[n++] = raw == 0 ? 0 : in.readSigned(raw);
                }
            } else {
                for (int i = 0; i < count; i++) {
                    int msb = in.unary();
                    // Rice code: a unary quotient, then k low bits. The folded value is unfolded
                    // from zigzag order, so 4 gives 2 and 5 gives -3.
                    int folded = (msb << k) | (k > 0 ? in.read(k) : 0);
                    out[n++] = -(folded & 1) ^ (folded >>> 1);
                }
            }
        }
    }

    /** STREAMINFO fields of a decoded stream. */
    static final class Info
    {
        /**
         * bits and channels already include the +1 from STREAMINFO; frames counts samples per
         * channel; md5 stays all zero until read.
         */
        int bits;
        int channels;
        long frames;
        int maxBlock;
        int rate;
        final byte[] md5 = new byte[16];
    }

    /** Cached big-endian reader over a byte array, with bit-exact seek for frame retry. */
    private static final class Bits
    {
        private final byte[] data;
        /**
         * pos is the next byte to load; the unread bits are the low n bits of cache.
         */
        private int pos;
        private long cache;
        private int n;

        Bits(byte[] data)
        {
            this.data = data;
        }

        int bitPos()
        {
            // Equals bytes loaded times eight minus the unread bits.
            return pos * 8 - n;
        }

        void seekBit(int bitPosition)
        {
            // Reloads from the byte that holds the position, then drops the rem bits before it;
            // for example, bit 21 gives byte 2, rem 5, leaving 3 bits unread.
            pos = bitPosition >> 3;
            n = 0;
            cache = 0;
            int rem = bitPosition & 7;
            if (rem > 0) {
                fill(8);
                n -= rem;
            }
        }

        int bytesLeft()
        {
            // Counts unread array bytes plus whole bytes still held in the cache.
            return data.length - pos + (n / 8);
        }

        private void fill(int need)
        {
            // Callers ask for at most 32 bits and n is below need before each load, so n stays at
            // or below 39 and the 64-bit cache never loses unread bits.
            while (n < need) {
                if (pos >= data.length) {
                    throw new IllegalStateException("FLAC : fin de flux inattendue");
                }
                cache = (cache << 8) | (data[pos++] & 0xffL);
                n += 8;
            }
        }

        int read(int bits)
        {
            if (bits == 0) {
                return 0;
            }
            fill(bits);
            n -= bits;
            // Takes the top bits of the n-bit unread window; the stale bits above it are masked
            // off.
            return (int) ((cache >>> n) & ((1L << bits) - 1));
        }

        int readSigned(int bits)
        {
            if (bits == 0) {
                return 0;
            }
            int v = read(bits);
            if (bits == 32) {
                return v;
            }
            // Sign-extends by moving the field's top bit to bit 31 and shifting back
            // arithmetically; for example, 5-bit 30 (11110) becomes -2.
            return (v << (32 - bits)) >> (32 - bits);
        }

        int unary()
        {
            int count = 0;
            while (true) {
                if (n == 0) {
                    fill(8);
                }
                long masked = cache & ((1L << n) - 1);
                if (masked != 0) {
                    // high is the number of zeros above the first one bit in the n-bit window; for
                    // example, n 8 and masked 00010000 give 59-56 = 3. The one bit is consumed
                    // too.
                    int high = Long.numberOfLeadingZeros(masked) - (64 - n);
                    n -= high + 1;
                    return count + high;
                }
                count += n;
                // The whole window was zeros; count them and load another byte.
                n = 0; // whole cache consumed as zeros; refill
            }
        }

        void alignToByte()
        {
            // Drops the unread bits of a partly read byte; the cache holds whole bytes, so this
            // lands on a byte boundary.
            n -= n & 7;
        }

        void skipBytes(int count)
        {
            alignToByte();
            // Whole bytes still in the cache are used up first, and pos then moves past the rest.
            while (count > 0 && n > 0) {
                n -= 8;
                count--;
            }
            pos += count;
            // An overrun is caught only after moving; decode reports it as an IOException.
            if (pos > data.length) {
                throw new IllegalStateException("FLAC : fin de flux inattendue");
            }
        }
    }
}
