/*
 * Parses a tab-separated sample index into pack, category and colour tables, then keeps each
 * sample's 16-bit PCM in memory under a byte budget. init reads the index and publishes new static
 * tables. start launches one daemon worker that serves an urgent queue first, then a browse queue,
 * then a round-robin prefetch. The worker decodes WAV or FLAC through readSample and, for priority
 * loads, evicts the least recently used unpinned samples to make room. The queues, pins, failure
 * flags, usage clock and the loaded/bytes counters are shared between callers and the worker under
 * LOCK. Index-based calls only see samples once init or setForTest has filled the sample array.
 */
package fr.mirafen.spectra.engine;

import fr.mirafen.spectra.dsp.DspMath;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

public final class SampleBank {

    /**
     * Caps the sample count, which init enforces, and sets the resolution of the 0..1 position
     * mapping in value and index.
     */
    public static final int MAX = 2048;

    private SampleBank() {}


    /**
     * These defaults hold only until init replaces them with the category names read from the
     * index.
     */
    public static String[] CATS = {
        "KICK", "BASS", "RHYTHMS", "DISTORT", "SYNTH", "EFFECT", "VOCAL"
    };
    public static int[] CAT_COLORS = {
        0xFFC8FF3A, 0xFFFF52D9, 0xFF3AC8FF, 0xFFFF6A3A, 0xFF6A8BFF,
        0xFFFFC23A, 0xFFAE95FF
    };
    /**
     * Holds the pack number of each category, in the same order as CATS.
     */
    public static int[] CAT_PACK = new int[7];

    public static String[] PACKS = {"PACK 1"};
    public static float[] PACK_BPM = {158f};
    public static String[] PACK_TEMPI = {"158"};


    /**
     * Sample array: byId and byCat store positions in it, taken from each sample's index field.
     */
    private static Sample[] all = new Sample[0];
    private static final HashMap<String, Integer> byId = new HashMap<>();
    /**
     * Holds, for each category, its sample positions in index-file order.
     */
    private static int[][] byCat = new int[CATS.length][0];


    /**
     * Opens a path relative to a root that holds samples/index.tsv and the sample files.
     */
    public interface Source {
        InputStream open(String path) throws IOException;
    }

    /**
     * Any exception, including an unchecked number-format error, leaves every published table
     * unchanged, because publication starts only after parsing and the size check succeed.
     */
    public static synchronized void init(Source source) throws IOException {
        InputStream in = source.open("samples/index.tsv");
        ArrayList<Sample> samples = new ArrayList<>();
        ArrayList<String> cats = new ArrayList<>();
        ArrayList<Float> bpms = new ArrayList<>();
        try {
            BufferedReader r = new BufferedReader(
                new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                // Comment lines starting with '#' and blank lines are skipped.
                if (line.startsWith("#") || line.trim().isEmpty()) continue;
                String[] p = line.split("\t");
                // Columns 0 to 10 are required; columns 11 (sample bpm), 12 (pack) and 13 (pack
                // bpm, default Sample.PACK_BPM) are optional.
                if (p.length < 11)
                    throw new IOException("index.tsv : ligne invalide : "
                        + line);
                float bpm = p.length > 11 ? Float.parseFloat(p[11]) : 0f;
                int pk = p.length > 12
                    ? Integer.parseInt(p[12].trim()) : 0;
                float packBpm = p.length > 13
                    ? Float.parseFloat(p[13].trim()) : Sample.PACK_BPM;
                // Pack numbers 0 to 15 are accepted; bpms then grows so the pack has a slot. Only
                // new slots take this line's pack bpm, e.g. a first line with pack 2 at 140 gives
                // [140, 140, 140], and a later pack 0 line at 170 leaves slot 0 at 140.
                if (pk < 0 || pk > 15)
                    throw new IOException(
                        "index.tsv : pack invalide " + p[12]);
                while (bpms.size() <= pk) bpms.add(packBpm);
                // A category is a pack/name pair such as "1/KICK", so one name in two packs gives
                // two categories, numbered in order of first appearance.
                String key = pk + "/" + p[1];
                int cat = cats.indexOf(key);
                if (cat < 0) { cats.add(key); cat = cats.size() - 1; }
                // A "-" in column 10 becomes null, columns 4 and 6 are true only when exactly "1",
                // and a sample bpm of 0 or less falls back to the pack bpm.
                samples.add(new Sample(samples.size(), p[0], cat, p[2],
                    Integer.parseInt(p[3]), DspMath.mtof(Integer.parseInt(p[3])),
                    "-".equals(p[10]) ? null : p[10],
                    "1".equals(p[4]), Integer.parseInt(p[5]),
                    "1".equals(p[6]), Integer.parseInt(p[7]),
                    Integer.parseInt(p[8]), Integer.parseInt(p[9]),
                    pk, bpm > 0 ? bpm : packBpm));
            }
        } finally {
            in.close();
        }
        // This check runs after parsing, so an oversized index also leaves the previous tables in
        // place.
        if (samples.size() > MAX)
            throw new IOException(
                "trop de samples (" + samples.size() + ")");
        int catCount = cats.size();
        String[] catNames = new String[catCount];
        int[] catPacks = new int[catCount];
        int[] catColors = new int[catCount];
        // The first '/' always separates the pack from the name, since the pack part is the number
        // init wrote. Names missing from COLOR_NAMES get a fixed default colour.
        for (int c = 0; c < catCount; c++) {
            String key = cats.get(c);
            int sl = key.indexOf('/');
            catPacks[c] = Integer.parseInt(key.substring(0, sl));
            catNames[c] = key.substring(sl + 1);
            int seed = indexOf(COLOR_NAMES, catNames[c]);
            catColors[c] = seed >= 0 ? COLOR_OF[seed] : 0xFFB8C0A8;
        }
        String[] packNames = new String[bpms.size()];
        float[] packBpms = new float[packNames.length];
        String[] packTempi = new String[packNames.length];
        // Pack x is shown as "PACK x+1". Its tempo label joins the distinct rounded bpms of its
        // looping samples in ascending order, e.g. loops at 140 and 157.6 give "140/158". A pack
        // with no loops shows its own bpm.
        for (int x = 0; x < packNames.length; x++) {
            packBpms[x] = bpms.get(x);
            packNames[x] = "PACK " + (x + 1);
            TreeSet<Integer> tempi = new TreeSet<>();
            for (Sample s : samples)
                if (s.pack == x && s.loop)
                    tempi.add(Math.round(s.bpm));
            if (tempi.isEmpty()) tempi.add(Math.round(packBpms[x]));
            StringBuilder sb = new StringBuilder();
            for (int t : tempi)
                sb.append(sb.length() > 0 ? "/" : "").append(t);
            packTempi[x] = sb.toString();
        }
        CATS = catNames;
        CAT_PACK = catPacks;
        CAT_COLORS = catColors;
        PACKS = packNames;
        PACK_BPM = packBpms;
        PACK_TEMPI = packTempi;
        byId.clear();
        for (Sample s : samples) byId.put(s.id, s.index);
        // Each category is filled in two passes, a count and then a fill, so its array is exactly
        // sized and keeps index-file order.
        int[][] by = new int[CATS.length][];
        for (int c = 0; c < CATS.length; c++) {
            int count = 0;
            for (Sample s : samples) if (s.cat == c) count++;
            by[c] = new int[count];
            int i = 0;
            for (Sample s : samples) if (s.cat == c) by[c][i++] = s.index;
        }
        byCat = by;
        // The new array and its zeroed counters are published under LOCK, so the loading thread
        // never counts a sample of one array into the other's figures.
        synchronized (LOCK) {
            SampleBank.all = samples.toArray(new Sample[0]);
            loaded = 0;
            bytes = 0;
            error = null;
            // Queued indexes, pins, failures and usage times belong to the previous sample array
            // too, so they are all dropped and the arrays are rebuilt for the new sample count.
            urgent.clear();
            browse.clear();
            // The zero length forces ensureArrays to reallocate every per-sample array, even when
            // the new sample count equals the old one.
            pinned = new boolean[0];
            ensureArrays();
        }
    }

    public static boolean initialized() { return all.length > 0; }

    /**
     * Every given sample is counted as loaded and every category is left empty.
     */
    static synchronized void setForTest(Sample[] samples) {
        all = samples;
        byId.clear();
        for (Sample s : all) byId.put(s.id, s.index);
        byCat = new int[CATS.length][0];
        loaded = samples.length;
        error = null;
        synchronized (LOCK) { ensureArrays(); }
    }

    public static int count() { return all.length; }

    /**
     * An out-of-range index returns null rather than throwing; awaitSamples treats that as nothing
     * to wait for.
     */
    public static Sample get(int index) {
        return index < 0 || index >= all.length ? null : all[index];
    }

    public static int indexOf(String id) {
        Integer i = byId.get(id);
        return i == null ? -1 : i;
    }

    /**
     * cat must lie in 0..CATS.length-1, or the array access throws.
     */
    public static int[] inCat(int cat) {
        return byCat[cat];
    }


    /**
     * Maps an index to the centre of its 1/MAX slot, e.g. 3 gives 3.5/2048, which index maps back
     * to 3. Negative indexes count as 0.
     */
    public static float value(int index) {
        return (Math.max(0, index) + 0.5f) / MAX;
    }

    /**
     * Truncates and clamps to 0..MAX-1, e.g. pos 1.0 gives 2048, clamped to 2047.
     */
    public static int index(float pos) {
        int i = (int) (pos * MAX);
        return i < 0 ? 0 : i >= MAX ? MAX - 1 : i;
    }


    private static volatile Source source;
    private static volatile int loaded = 0;
    private static volatile long bytes = 0;
    private static volatile String error = null;
    private static volatile long budget = Long.MAX_VALUE;

    /**
     * These arrays are indexed like the sample array and are resized together by ensureArrays. A
     * failed sample is skipped by every queue until the arrays are rebuilt.
     */
    private static boolean[] pinned = new boolean[0], failed = new boolean[0];
    private static int[] pinnedList = new int[0];
    private static long[] lastUse = new long[0];
    /**
     * Ticks once per use; a larger lastUse value means more recently used, which evictFor relies
     * on.
     */
    private static long clock;

    private static Thread worker;
    private static final Object LOCK = new Object();
    /**
     * Where the next prefetch scan starts, so successive prefetches rotate through the bank.
     */
    private static int prefetchNext;
    /**
     * Is 1 while the worker holds a pick and 0 while it waits for work.
     */
    private static volatile int busy;
    /**
     * pin and request push to the front, so the newest demand is served first.
     */
    private static final ArrayDeque<Integer> urgent = new ArrayDeque<Integer>();
    private static final ArrayDeque<Integer> browse = new ArrayDeque<>();

    /**
     * Sets the number of peak bins in each waveform overview.
     */
    private static final int OVERVIEW = 256;

    public static int loadedCount() { return loaded; }

    public static boolean ready() { return all.length > 0 && loaded >= all.length; }

    public static long memory() { return bytes; }

    public static long budget() { return budget; }

    public static String error() { return error; }

    /**
     * 2 bytes per frame per channel, computed in long, e.g. 44100 stereo frames take 176400 bytes.
     */
    static long sizeOf(Sample s) { return (long) s.frames * s.channels * 2; }

    /**
     * Keeps the larger of 112 MiB or a quarter of the max heap free, with a floor of 64 MiB. For
     * example, a 1024 MiB heap gives 768 MiB, 256 MiB gives 144 MiB, and 128 MiB gives 64 MiB.
     */
    public static long defaultBudget() {
        long max = Runtime.getRuntime().maxMemory();
        return Math.max(64L << 20, max - Math.max(112L << 20, max / 4));
    }

    /**
     * Returns the categories of one pack in ascending order, or an empty array if the pack has
     * none.
     */
    public static int[] catsOf(int pack) {
        int count = 0;
        for (int p : CAT_PACK) if (p == pack) count++;
        int[] out = new int[count];
        int i = 0;
        for (int c = 0; c < CAT_PACK.length; c++) if (CAT_PACK[c] == pack) out[i++] = c;
        return out;
    }

    /**
     * The budget has a 16 MiB floor. Only the first call creates the worker; later calls just
     * replace the source and budget. The daemon worker does not keep the JVM alive.
     */
    public static void start(Source source, int[] alwaysLoad, long budget) {
        synchronized (LOCK) {
            SampleBank.source = source;
            SampleBank.budget = Math.max(16L << 20, budget);
            ensureArrays();
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() { work(); }
                }, "SPECTRA-samples");
                worker.setDaemon(true);
                worker.setPriority(Thread.NORM_PRIORITY - 1);
                worker.start();
            }
        }
        if (alwaysLoad != null) pin(alwaysLoad);
    }

    /**
     * The caller holds LOCK. Reallocation happens only on a length change, and it discards all
     * pins, failures and usage times.
     */
    private static void ensureArrays() {
        int n = all.length;
        if (pinned.length != n) {
            pinned = new boolean[n]; failed = new boolean[n]; lastUse = new long[n];
            pinnedList = new int[0];
        }
    }

    /**
     * Pushing in reverse order leaves the first pin at the head of urgent. Out-of-range indexes
     * are not marked but stay in pinnedList, and the clone shields it from later changes by the
     * caller.
     */
    public static void pin(int[] indexes) {
        synchronized (LOCK) {
            ensureArrays();
            if (Arrays.equals(indexes, pinnedList)) return;
            Arrays.fill(pinned, false);
            for (int i : indexes) if (i >= 0 && i < pinned.length) pinned[i] = true;
            pinnedList = indexes.clone();
            for (int i = indexes.length - 1; i >= 0; i--) {
                int s = indexes[i];
                if (s >= 0 && s < all.length && all[s].data == null && !failed[s])
                    urgent.addFirst(s);
            }
            LOCK.notifyAll();
        }
    }

    /**
     * The usage time is refreshed even for a loaded sample, so eviction spares what is in use.
     */
    public static void request(int index) {
        synchronized (LOCK) {
            ensureArrays();
            if (index < 0 || index >= all.length) return;
            lastUse[index] = ++clock;
            if (all[index].data == null && !failed[index]) {
                urgent.addFirst(index);
                LOCK.notifyAll();
            }
        }
    }

    /**
     * Replaces any earlier browse list; these entries are served after urgent ones and before
     * prefetch.
     */
    public static void browse(int[] indexes) {
        synchronized (LOCK) {
            ensureArrays();
            browse.clear();
            for (int i : indexes)
                if (i >= 0 && i < all.length && all[i].data == null && !failed[i])
                    browse.addLast(i);
            LOCK.notifyAll();
        }
    }

    public static void touch(int index) {
        if (index >= 0 && index < lastUse.length) lastUse[index] = ++clock;
    }

    public static int pinnedCount() {
        return pinnedList.length;
    }

    /**
     * Counts pins still waiting to load; failed pins are excluded, so busy() cannot stay true
     * forever because of them.
     */
    public static int pinnedPending() {
        int[] pins = pinnedList;
        Sample[] all = SampleBank.all;
        int n = 0;
        for (int id : pins)
            if (id >= 0 && id < all.length && all[id].data == null && !failed[id])
                n++;
        return n;
    }

    public static boolean busy() {
        return busy > 0 || pinnedPending() > 0;
    }

    /**
     * Polls every 20 ms. It returns true once every known index has data (unknown indexes count as
     * done). It returns false at the first failed sample, on timeout or interruption, or at once
     * when no worker runs.
     */
    public static boolean awaitSamples(int[] indexes, long timeout) {
        if (worker != null) for (int index : indexes) request(index);
        long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            boolean done = true;
            for (int id : indexes) {
                Sample s = get(id);
                if (s == null || s.data != null) continue;
                if (failed.length > id && failed[id]) return false;
                done = false;
                break;
            }
            if (done) return true;
            if (worker == null || System.currentTimeMillis() > deadline) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    /**
     * LOCK.wait releases the lock until pin, request or browse calls notifyAll. Loading happens
     * outside LOCK, so those calls never block on decoding. An interrupt ends the thread.
     */
    private static void work() {
        while (true) {
            int pick;
            synchronized (LOCK) {
                pick = next();
                if (pick == Integer.MIN_VALUE) {
                    busy = 0;
                    try { LOCK.wait(); }
                    catch (InterruptedException e) { return; }
                    continue;
                }
                busy = 1;
            }
            // A negative pick encodes a prefetch; -pick - 1 recovers the index, e.g. -1 gives 0.
            boolean prio = pick >= 0;
            loadOne(prio ? pick : -pick - 1, prio);
        }
    }

    // Returns an index to load with priority, -index - 1 for a background
    // prefetch, or Integer.MIN_VALUE when there is nothing to do.
    private static int next() {
        Sample[] all = SampleBank.all;
        // Stale entries, already loaded or failed, are discarded as they are polled.
        while (!urgent.isEmpty()) {
            int id = urgent.pollFirst();
            if (all[id].data == null && !failed[id]) return id;
        }
        while (!browse.isEmpty()) {
            int id = browse.pollFirst();
            if (all[id].data == null && !failed[id]) return id;
        }
        // Prefetch fills only up to 85% of the budget, leaving room for priority loads. The scan
        // wraps from prefetchNext, e.g. with 10 samples and prefetchNext 8 it tries 8, 9, 0 and so
        // on. An empty bank skips the loop.
        long free = (long) (budget * 0.85) - bytes;
        for (int i = 0; i < all.length; i++) {
            int s = (prefetchNext + i) % all.length;
            if (all[s].data == null && !failed[s] && sizeOf(all[s]) <= free) {
                prefetchNext = s + 1;
                return -s - 1;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Priority loads evict to fit and report an error if they cannot; prefetch loads quietly give
     * up above 85%. A second check needs the load size plus 48 MiB of free heap. If that is short,
     * the budget drops to the bytes in use, a prefetch aborts, and a priority load evicts, runs gc
     * and retries the check.
     */
    private static void loadOne(int tick, boolean reliable) {
        Sample t = all[tick];
        long bytes = sizeOf(t);
        synchronized (LOCK) {
            // The sample may have been loaded by an earlier queue entry.
            if (t.data != null) return;
            if (reliable) {
                if (!evictFor(bytes, tick)) {
                    error = "mémoire : le projet ouvert dépasse le budget ("
                        + (budget >> 20) + " Mo)";
                    return;
                }
            } else if (SampleBank.bytes + bytes > budget * 0.85) {
                return;
            }
        }
        Runtime rt = Runtime.getRuntime();
        if (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())
                < bytes + (48 << 20)) {
            synchronized (LOCK) {
                // For example, with 300 MiB loaded and a 1 GiB budget, the budget becomes 300 MiB,
                // which stops further prefetch.
                budget = Math.max(16L << 20, Math.min(budget, SampleBank.bytes));
                if (!(reliable && evictFor(bytes, tick))) return;
            }
            System.gc();
            if (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())
                    < bytes + (48L << 20)) {
                error = "mémoire insuffisante : " + loaded
                    + " samples en mémoire sur " + all.length;
                return;
            }
        }
        try {
            // Reading and overview computation run without LOCK.
            short[] data = readSample(source, t);
            float[] wave = overview(data, t.channels);
            synchronized (LOCK) {
                // A sample whose array was replaced by init meanwhile is neither published nor
                // counted.
                if (t.data == null && tick < all.length && all[tick] == t) {
                    t.wave = wave;
                    t.data = data;
                    SampleBank.bytes += sizeOf(t);
                    loaded++;
                    lastUse[tick] = ++clock;
                }
            }
        } catch (OutOfMemoryError e) {
            // The budget shrinks as in the heap check, but the sample is not marked failed, so a
            // later request can retry it.
            synchronized (LOCK) {
                budget = Math.max(16L << 20, Math.min(budget, SampleBank.bytes));
                error = "mémoire insuffisante après " + loaded + " samples";
            }
        } catch (Exception e) {
            // Any other error marks the sample failed so the queues skip it, unless the sample
            // array was replaced meanwhile.
            synchronized (LOCK) {
                if (tick >= all.length || all[tick] != t) return;
                failed[tick] = true;
                error = t.label + " : " + e.getMessage();
            }
        }
    }

    /**
     * The caller holds LOCK. Each pass drops the least recently used loaded sample that is neither
     * pinned nor keep, until the load fits. For example, with budget 100, bytes 90 and incoming
     * 20, it frees until at most 80 remain. A false result keeps the evictions already done; only
     * data is cleared, and wave stays.
     */
    private static boolean evictFor(long incoming, int keep) {
        Sample[] all = SampleBank.all;
        while (bytes + incoming > budget) {
            int victim = -1;
            for (int i = 0; i < all.length; i++)
                if (i != keep && !pinned[i] && all[i].data != null
                        && (victim < 0 || lastUse[i] < lastUse[victim]))
                    victim = i;
            if (victim < 0) return false;
            all[victim].data = null;
            bytes -= sizeOf(all[victim]);
            loaded--;
        }
        return true;
    }

    /**
     * Loads synchronously on the caller's thread with an unlimited budget. An out-of-memory error
     * stops the loop, while other errors record a message and move on without marking the sample
     * failed.
     */
    public static void loadAll(Source source) {
        synchronized (LOCK) {
            SampleBank.source = source;
            budget = Long.MAX_VALUE;
            ensureArrays();
        }
        Sample[] all = SampleBank.all;
        for (int i = 0; i < all.length; i++) {
            if (all[i].data != null) continue;
            try {
                short[] data = readSample(source, all[i]);
                all[i].wave = overview(data, all[i].channels);
                all[i].data = data;
                bytes += data.length * 2L;
                loaded++;
            } catch (OutOfMemoryError e) {
                error = "mémoire insuffisante après " + loaded + " samples";
                return;
            } catch (Exception e) {
                error = all[i].label + " : " + e.getMessage();
            }
        }
    }

    /**
     * Collects each track's sample parameter and every step lock of each pattern row across 64
     * steps; it returns distinct indexes in ascending order.
     */
    public static int[] usedBy(Project project) {
        boolean[] used = new boolean[all.length];
        for (Project.Track t : project.tracks) mark(used, t.p[TrackType.SAMPLE]);
        for (Project.Pattern pat : project.patterns)
            for (TrackPattern row : pat.t)
                for (int step = 0; step < 64; step++)
                    mark(used, row.lockValue(step, 0, -1));
        int count = 0;
        for (boolean b : used) if (b) count++;
        int[] out = new int[count];
        int i = 0;
        for (int j = 0; j < used.length; j++) if (used[j]) out[i++] = j;
        return out;
    }

    /**
     * Negative values mean no sample. index() can return up to MAX - 1, beyond the bank size,
     * hence the bound check.
     */
    private static void mark(boolean[] used, float value) {
        if (value < 0) return;
        int index = index(value);
        if (index < used.length) used[index] = true;
    }

    /**
     * Files not ending in ".flac" are read as WAV. FLAC files are read whole and decoded, and the
     * channel and frame checks keep sizeOf accurate for memory accounting.
     */
    static short[] readSample(Source source, Sample sample) throws IOException {
        if (!sample.file.endsWith(".flac")) {
            return readWav(source, sample);
        }
        InputStream wav = source.open("samples/" + sample.file);
        byte[] bytes;
        try { bytes = Flac.readAll(wav); }
        finally { wav.close(); }
        Flac.Info info = new Flac.Info();
        short[] out = Flac.decode(bytes, info);
        if (info.channels != sample.channels) {
            throw new IOException("canaux : " + info.channels
                + " au lieu de " + sample.channels);
        }
        if (info.frames != sample.frames) {
            throw new IOException("longueur inattendue");
        }
        return out;
    }

    /**
     * WAV files always pass; a FLAC file passes when its decoded audio matches its stored MD5
     * according to Flac.md5Ok.
     */
    public static boolean verify(Source source, Sample sample)
            throws IOException {
        if (!sample.file.endsWith(".flac")) return true;
        InputStream wav = source.open("samples/" + sample.file);
        byte[] bytes;
        try { bytes = Flac.readAll(wav); }
        finally { wav.close(); }
        Flac.Info info = new Flac.Info();
        return Flac.md5Ok(Flac.decode(bytes, info), info);
    }

    /**
     * Walks the RIFF chunks. fmt supplies the format code, channel count and bit depth at offsets
     * 0, 2 and 14. A data chunk seen before fmt fails, because the format is still 0.
     */
    static short[] readWav(Source source, Sample sample) throws IOException {
        InputStream wav = source.open("samples/" + sample.file);
        try {
            byte[] riff = new byte[12];
            readFully(wav, riff, 12);
            if (riff[0] != 'R' || riff[1] != 'I' || riff[2] != 'F'
                    || riff[3] != 'F' || riff[8] != 'W' || riff[9] != 'A'
                    || riff[10] != 'V' || riff[11] != 'E') {
                throw new IOException("pas un WAV");
            }
            byte[] head = new byte[8];
            int format = 0, depth = 0, channels = 0;
            while (true) {
                readFully(wav, head, 8);
                int size = le32(head, 4);
                String id = new String(head, 0, 4, "US-ASCII");
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[size];
                    readFully(wav, fmt, size);
                    format = le16(fmt, 0);
                    channels = le16(fmt, 2);
                    depth = le16(fmt, 14);
                    // Chunks are padded to an even size, so an odd fmt chunk is followed by one
                    // pad byte.
                    if ((size & 1) == 1) skip(wav, 1);
                    continue;
                }
                if (id.equals("data")) {
                    if (format != 1 || depth != 16) {
                        throw new IOException("format attendu : PCM 16 bits");
                    }
                    if (channels != sample.channels) {
                        throw new IOException("canaux : " + channels
                            + " au lieu de " + sample.channels);
                    }
                    // This counts 16-bit values, not bytes, e.g. a 4000-byte stereo chunk gives
                    // 2000 values, which must equal 1000 frames × 2 channels.
                    int bytes = size / 2;
                    if (bytes != sample.frames * sample.channels) {
                        throw new IOException("longueur inattendue");
                    }
                    short[] out = new short[bytes];
                    byte[] buf = new byte[65536];
                    int got = 0;
                    while (got < bytes) {
                        // Reads at most 64 KiB per pass, always an even count, so each value's two
                        // bytes arrive together.
                        int n = Math.min(buf.length, (bytes - got) * 2);
                        readFully(wav, buf, n);
                        for (int i = 0; i < n; i += 2) {
                            // Little-endian: the low byte is masked, and the sign-extended high
                            // byte yields the signed 16-bit value.
                            out[got++] = (short) ((buf[i] & 0xFF)
                                | (buf[i + 1] << 8));
                        }
                    }
                    return out;
                }
                // Unknown chunks are skipped together with their pad byte.
                skip(wav, size + (size & 1));
            }
        } finally {
            wav.close();
        }
    }

    /**
     * Each of the 256 bins holds the peak absolute value across all channels in its frame range,
     * scaled to 0..1; -32768 maps to 1.0. Bins are at least one frame wide, so with 100 frames,
     * bin 0 (lo 0, hi 0) still reads frame 0. Empty data gives all zeros.
     */
    static float[] overview(short[] data, int channels) {
        float[] out = new float[OVERVIEW];
        int frames = data.length / channels;
        for (int b = 0; b < OVERVIEW; b++) {
            int lo = (int) ((long) frames * b / OVERVIEW);
            int hi = (int) ((long) frames * (b + 1) / OVERVIEW);
            int peak = 0;
            for (int f = lo; f < Math.max(hi, lo + 1) && f < frames; f++) {
                for (int c = 0; c < channels; c++) {
                    int v = Math.abs((int) data[f * channels + c]);
                    if (v > peak) peak = v;
                }
            }
            out[b] = peak / 32768f;
        }
        return out;
    }

    /**
     * read may return fewer bytes than asked, so the loop continues until n bytes arrive; end of
     * stream throws EOFException.
     */
    private static void readFully(InputStream in, byte[] into, int n)
            throws IOException {
        int got = 0;
        while (got < n) {
            int r = in.read(into, got, n - got);
            if (r < 0) throw new EOFException();
            got += r;
        }
    }

    /**
     * skip may return 0 without being at the end, so a single-byte read decides between progress
     * and EOFException.
     */
    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) throw new EOFException();
                s = 1;
            }
            n -= s;
        }
    }

    /**
     * Reads an unsigned little-endian 16-bit value.
     */
    private static int le16(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8)
            | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }


    /**
     * This list is parallel to COLOR_OF, and category names must match an entry exactly to get its
     * colour.
     */
    private static final String[] COLOR_NAMES = {
        "KICK", "BASS", "MID BASS", "RHYTHMS", "BREAK",
        "DISTORT", "SYNTH", "EFFECT", "FX", "VOCAL",
        "HAT", "PERC", "SNARE", "STICK", "STAB",
        "BASS LOOP", "DRUM LOOP", "SYNTH LOOP", "TOP LOOP"
    };

    private static final int[] COLOR_OF = {
        0xFFC8FF3A, 0xFFFF52D9, 0xFFFF52D9, 0xFF3AC8FF, 0xFF3AC8FF, 0xFFFF6A3A,
        0xFF6A8BFF, 0xFFFFC23A, 0xFFFFC23A, 0xFFAE95FF,
        0xFF7CF0D0, 0xFFFF9F3A, 0xFFE4FF7A, 0xFF4FD8C0, 0xFF8FA6FF,
        0xFFFF52D9, 0xFF3AC8FF, 0xFF6A8BFF, 0xFF7CF0D0
    };

    /**
     * Linear exact-match search that returns -1 when the name is absent.
     */
    static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(name)) return i;
        return -1;
    }

}
