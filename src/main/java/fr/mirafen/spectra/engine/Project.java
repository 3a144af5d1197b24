package fr.mirafen.spectra.engine;

import java.util.Arrays;

/**
 * Whole-project model: tracks, patterns, the song chain, master effects, LFOs and modulation routes.
 */
public final class Project {

    public static final int PATTERNS = 8;
    public static final int CHAIN_MAX = 64;
    public static final int REP_MAX = 32;

    public String name = "NOUVEAU";
    public float bpm = 158;
    public float swing = 0f;

    public final Track[] tracks = new Track[TrackType.COUNT];
    public final Pattern[] patterns = new Pattern[PATTERNS];
    /** Song: pattern indices, -1 = end. */
    public final int[] chain = new int[CHAIN_MAX];
    /** Repeats per chain slot (parallel to chain). */
    public final int[] chainRep = new int[CHAIN_MAX];
    public boolean chainOn;
    /** Selected pattern. */
    public int current;

    public final Fx fx = new Fx();

    public static final int LFOS = 2;
    public final Lfo[] lfos = new Lfo[LFOS];
    public static final int ROUTES = 8;
    public final Route[] routes = new Route[ROUTES];

    public Project() {
        // The loop index is also the track type, so PUMP_DEF and the TrackType tables are indexed
        // by slot.
        for (int i = 0; i < TrackType.COUNT; i++) tracks[i] = new Track(i);
        for (int i = 0; i < PATTERNS; i++) patterns[i] = new Pattern();
        for (int i = 0; i < LFOS; i++) lfos[i] = new Lfo();
        for (int i = 0; i < ROUTES; i++) routes[i] = new Route();
        // LFO2 defaults to a slow (4 bars) triangle.
        lfos[1].rate = 9; lfos[1].shape = Lfo.TRI;
        // A -1 marks the end of the song, so filling the chain with -1 leaves it empty.
        Arrays.fill(chain, -1);
        Arrays.fill(chainRep, 1);
        // The default song is pattern 0 once; chainRemove relies on at least one slot being in
        // use.
        chain[0] = 0;
    }

    public Pattern pattern() { return patterns[current]; }

    /** Deep-copy the whole project from {@code o} into this one. */
    public void copyFrom(Project o) {
        name = o.name; bpm = o.bpm; swing = o.swing;
        // Tracks are copied in place because type and p are final; p keeps its length and the
        // source must hold at least as many values.
        for (int i = 0; i < TrackType.COUNT; i++) tracks[i].copyFrom(o.tracks[i]);
        for (int i = 0; i < PATTERNS; i++) patterns[i].copyFrom(o.patterns[i]);
        System.arraycopy(o.chain, 0, chain, 0, CHAIN_MAX);
        System.arraycopy(o.chainRep, 0, chainRep, 0, CHAIN_MAX);
        // current is copied as is, so it must lie in 0..PATTERNS-1 in the source for pattern() to
        // work.
        chainOn = o.chainOn; current = o.current;
        fx.copyFrom(o.fx);
        for (int i = 0; i < LFOS; i++) lfos[i].copyFrom(o.lfos[i]);
        for (int i = 0; i < ROUTES; i++) routes[i].copyFrom(o.routes[i]);
    }

    public Project copy() { Project p = new Project(); p.copyFrom(this); return p; }

    /** Number of used chain slots (until the first -1). */
    public int chainLength() {
        int n = 0;
        while (n < CHAIN_MAX && chain[n] >= 0) n++;
        return n;
    }

    /** Repeats of slot {@code i}, clamped to 1..REP_MAX. */
    public int rep(int i) {
        int v = chainRep[i];
        // Clamps on read as well, so out-of-range values put in chainRep directly still count as
        // 1..REP_MAX.
        return v < 1 ? 1 : (v > REP_MAX ? REP_MAX : v);
    }

    /** Total song duration in steps — sum of each slot's length × repeats (used when song mode is on). */
    public int songSteps() {
        int n = chainLength();
        // With song mode off or an empty chain, the duration is only the selected pattern's
        // length.
        if (!chainOn || n <= 0) return patterns[current].length;
        int s = 0;
        // Example: chain {0, 2} with repeats {2, 1} and lengths 16 and 32 gives 16*2 + 32*1 = 64
        // steps.
        for (int i = 0; i < n; i++) s += patterns[chain[i]].length * rep(i);
        return s;
    }

    /** Insert pattern {@code pat} × {@code rep} at slot {@code pos} (shifts right). No-op if full or out of range. */
    public void chainInsert(int pos, int pat, int rep) {
        int n = chainLength();
        // pos == n is allowed and appends; the n >= CHAIN_MAX guard keeps the shift loop below
        // from writing chain[CHAIN_MAX].
        if (n >= CHAIN_MAX || pos < 0 || pos > n) return;
        // Shift from the end down to pos so no slot is overwritten before it has been moved.
        for (int i = n; i > pos; i--) { chain[i] = chain[i - 1]; chainRep[i] = chainRep[i - 1]; }
        chain[pos] = pat; chainRep[pos] = Math.max(1, Math.min(REP_MAX, rep));
    }

    /** Remove the slot at {@code pos} (shifts left). No-op if out of range or last item. */
    public void chainRemove(int pos) {
        int n = chainLength();
        // Refusing to remove the only slot keeps the song from becoming empty.
        if (pos < 0 || pos >= n || n <= 1) return;
        // The loop runs to CHAIN_MAX - 1 rather than n so the -1 terminator shifts left too; slots
        // past it are already -1 with repeat 1.
        for (int i = pos; i < CHAIN_MAX - 1; i++) { chain[i] = chain[i + 1]; chainRep[i] = chainRep[i + 1]; }
        // Keeps the last slot at the defaults Arrays.fill gave it, so the -1 sentinel and a repeat
        // of 1 hold even when the chain was full.
        chain[CHAIN_MAX - 1] = -1; chainRep[CHAIN_MAX - 1] = 1;
    }

    /** Default pump amount per track type. */
    static final float[] PUMP_DEF = {0.00f, 0.30f, 0.60f, 0.00f, 0.00f, 0.00f, 0.00f, 0.25f, 0.20f, 0.60f, 0.40f, 0.30f};

    public static final class Track {
        public final int type;
        public String name;
        public final float[] p;        // sound params (shape set by TrackType)
        public float level = 0.8f, pan, rev, dly, pump;
        public boolean mute, solo;

        Track(int type) {
            this.type = type;
            this.name = TrackType.NAMES[type];
            this.p = TrackType.defaults(type);
            this.pump = PUMP_DEF[type];
        }

        public void copyFrom(Track o) {
            name = o.name; System.arraycopy(o.p, 0, p, 0, p.length);
            level = o.level; pan = o.pan; rev = o.rev; dly = o.dly; pump = o.pump;
            mute = o.mute; solo = o.solo;
        }
    }

    public static final class Pattern {
        public int length = 16;
        public final TrackPattern[] t = new TrackPattern[TrackType.COUNT];

        public Pattern() {
            for (int i = 0; i < TrackType.COUNT; i++) {
                t[i] = new TrackPattern();
                t[i].clear(TrackType.defaultNote(i));
            }
        }

        public void copyFrom(Pattern o) {
            length = o.length;
            for (int i = 0; i < TrackType.COUNT; i++) t[i].copyFrom(o.t[i]);
        }

        public boolean empty() {
            for (TrackPattern tt : t) if (tt.count() > 0) return false;
            return true;
        }
    }

    public static final class Fx {
        // reverb
        public float revSize = 0.55f, revDecay = 0.45f, revDamp = 0.45f, revPre = 0.15f, revLevel = 0.7f;
        // delay
        public int dlyDiv = 3;
        public float dlyFb = 0.45f, dlyTone = 0.55f, dlyLevel = 0.6f;
        // pump
        public float pumpDepth = 0.6f, pumpRelease = 0.55f, pumpShape = 0.35f;
        public int pumpSource;
        // master chain
        public float filter = 0f;
        public float comp = 0.3f, drive = 0.1f;
        public float loud = 0.35f, volume = 1f;

        public void copyFrom(Fx o) {
            revSize = o.revSize; revDecay = o.revDecay; revDamp = o.revDamp; revPre = o.revPre; revLevel = o.revLevel;
            dlyDiv = o.dlyDiv; dlyFb = o.dlyFb; dlyTone = o.dlyTone; dlyLevel = o.dlyLevel;
            pumpDepth = o.pumpDepth; pumpRelease = o.pumpRelease; pumpShape = o.pumpShape; pumpSource = o.pumpSource;
            filter = o.filter; comp = o.comp; drive = o.drive; loud = o.loud; volume = o.volume;
        }
    }

    /** A tempo-synced LFO on the modulation bus. */
    public static final class Lfo {
        public static final int SINE = 0, TRI = 1, SAW_DOWN = 2, SAW_UP = 3, SQUARE = 4, RANDOM = 5, SMOOTH = 6;
        public static final String[] SHAPES = {"SINUS", "TRIANGLE", "SCIE \u2193", "SCIE \u2191", "CARR\u00c9", "AL\u00c9A", "AL\u00c9A LISSE"};
        /** Tempo-synced rate names and their cycle length in beats. */
        public static final String[] RATES = {"1/32", "1/16", "1/8T", "1/8", "1/4T", "1/4", "1/2", "1 MES", "2 MES", "4 MES", "8 MES"};
        /**
         * Parallel to RATES: entry i is the cycle length in beats of RATES[i], e.g. index 7 is 4
         * beats.
         */
        public static final float[] RATE_BEATS = {1/8f, 1/4f, 1/3f, 1/2f, 2/3f, 1f, 2f, 4f, 8f, 16f, 32f};
        public int shape = SINE;
        /**
         * Index into RATES and RATE_BEATS.
         */
        public int rate = 7;                 // default 1 BAR
        public boolean free;

        public void copyFrom(Lfo o) { shape = o.shape; rate = o.rate; free = o.free; }
    }

    /** One modulation route: source[src] × amount → a destination parameter of a track. */
    public static final class Route {
        public static final int G_FILTER = 0, G_PUMP = 1, GLOBAL = 12;
        /** Destination: the mixer LEVEL / PAN of the track. */
        public static final int P_LEVEL = 16, P_PAN = 17;

        public int src = -1;                // -1 = off
        public int track;
        public int param = 1;
        public float amount = 0.5f;

        /**
         * A route with a zero amount counts as off even when a source is set.
         */
        public boolean active() { return src >= 0 && amount != 0f; }

        public void copyFrom(Route o) { src = o.src; track = o.track; param = o.param; amount = o.amount; }
    }
}
