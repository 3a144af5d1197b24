/*
 * Writes WAV file bytes: a 44-byte header for 24-bit integer PCM or a 58-byte header for 32-bit
 * IEEE float with a fact chunk, followed by blocks of interleaved samples. The caller writes one
 * header first, giving the total frame count up front so the RIFF and data lengths can be filled
 * in, then streams blocks through the matching sample writer. Each sample writer packs a block
 * into a caller-supplied scratch array and makes one write call for it. Every header field and
 * sample is little-endian.
 */
package fr.mirafen.spectra.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Minimal RIFF/WAVE writer — 24-bit PCM and 32-bit float. */
public final class WavWriter {

    private WavWriter() {}

    public static void header(OutputStream o, long frames, int channels, int sampleRate) throws IOException {
        // Each frame takes three bytes per channel, so one second of 48000 Hz stereo is 288000
        // bytes. The RIFF size 36 + dataLen counts everything after the first 8 bytes: "WAVE" (4),
        // the fmt chunk with its header (24) and the data chunk header (8).
        long dataLen = frames * channels * 3L;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Format tag 1 marks integer PCM; byte rate is sampleRate * channels * 3 and block align
        // is channels * 3.
        h.put(new byte[]{'R', 'I', 'F', 'F'}).putInt((int) (36 + dataLen))
                .put(new byte[]{'W', 'A', 'V', 'E'}).put(new byte[]{'f', 'm', 't', ' '})
                .putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 3).putShort((short) (channels * 3))
                .putShort((short) 24)
                .put(new byte[]{'d', 'a', 't', 'a'}).putInt((int) dataLen);
        o.write(h.array());
    }

    /** 32-bit float WAV header with a "fact" chunk. */
    public static void headerFloat(OutputStream o, long frames, int channels, int sampleRate) throws IOException {
        long dataLen = frames * channels * 4L;
        ByteBuffer h = ByteBuffer.allocate(58).order(ByteOrder.LITTLE_ENDIAN);
        // 50 = 4 for "WAVE" + 26 for an fmt chunk with an 18-byte body + 12 for the fact chunk + 8
        // for the data header. Format tag 3 marks IEEE float, the extra short 0 is the empty
        // extension size, and fact stores the frame count.
        h.put(new byte[]{'R', 'I', 'F', 'F'}).putInt((int) (50 + dataLen))
                .put(new byte[]{'W', 'A', 'V', 'E'}).put(new byte[]{'f', 'm', 't', ' '})
                .putInt(18).putShort((short) 3).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 4).putShort((short) (channels * 4))
                .putShort((short) 32).putShort((short) 0)
                .put(new byte[]{'f', 'a', 'c', 't'}).putInt(4).putInt((int) frames)
                .put(new byte[]{'d', 'a', 't', 'a'}).putInt((int) dataLen);
        o.write(h.array());
    }

    /** Writes interleaved 32-bit float samples from two channels. */
    public static void writeFloat(OutputStream o, float[] l, float[] r, int start, int frames,
                                  byte[] scratch) throws IOException {
        // Scratch must hold at least frames * 8 bytes, four per sample for two channels.
        int n = 0;
        for (int i = start; i < start + frames; i++) {
            n = writeFloatBits(scratch, n, l[i]);
            n = writeFloatBits(scratch, n, r[i]);
        }
        o.write(scratch, 0, n);
    }

    private static int writeFloatBits(byte[] b, int n, float v) {
        // Raw bits are written unchanged, least significant byte first.
        int bits = Float.floatToRawIntBits(v);
        b[n++] = (byte) bits;
        b[n++] = (byte) (bits >> 8);
        b[n++] = (byte) (bits >> 16);
        b[n++] = (byte) (bits >> 24);
        return n;
    }

    /** Writes [frames] samples, 24-bit signed little-endian; interleaved stereo, or mono when r is null. */
    public static void write(OutputStream o, float[] l, float[] r, int start, int frames, byte[] scratch) throws IOException {
        // Scratch needs frames * 3 bytes for mono or frames * 6 for stereo.
        int n = 0;
        for (int i = start; i < start + frames; i++) {
            n = writeSample24(scratch, n, l[i]);
            if (r != null) n = writeSample24(scratch, n, r[i]);
        }
        o.write(scratch, 0, n);
    }

    private static int writeSample24(byte[] b, int n, float v) {
        // Clamping keeps the scaled value within the 24-bit range. 8388607 is 2^23 - 1, so ±1 maps
        // to ±8388607 and 0.5 becomes round(4194303.5) = 4194304.
        if (v > 1f) v = 1f; else if (v < -1f) v = -1f;
        int s = Math.round(v * 8388607f);
        // Arithmetic shifts keep the sign in the top byte, so -1 is written as FF FF FF.
        b[n++] = (byte) s;
        b[n++] = (byte) (s >> 8);
        b[n++] = (byte) (s >> 16);
        return n;
    }
}
