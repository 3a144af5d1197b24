package fr.mirafen.spectra.dsp;

/**
 * Shared Kaiser-windowed sinc tables (β = 8.6, ZC zero crossings per side): a finely tabulated
 * prototype {@link #P}, RES + 1 fractional-delay phases of TAPS DC-normalized taps {@link #T} with
 * their per-phase deltas {@link #D}, and, per scale step k in [1, SK] (scale s = 2<sup>k/24</sup>),
 * the prototype dilated by s for band-limited downsampling: PHS + 1 phases of
 * {@code TAPS_S[k] = 2⌈ZC·s⌉} taps in {@link #TS}, with per-phase deltas in {@link #DS}.
 */
public final class Sinc {
    private Sinc() {}

    public static final int ZC = 16, TAPS = 2 * ZC;   // zero-crossing half-width; taps per phase
    public static final int PH = 512;                 // prototype table samples per unit of x
    public static final int RES = 512;                // fractional-delay phases of T
    public static final int PHS = 128;                // fractional-delay phases of each scaled kernel
    public static final int SK = 4 * 12;              // scale steps: scale = 2^(k/24), k in [1,SK]
    public static final float MAX_SCALE = 4f;         // scale at k = SK: the max scaled half-width is TAPS/2*MAX_SCALE

    public static final float[] T = new float[(RES + 1) * TAPS]; // normalized Kaiser-sinc
    public static final float[] D = new float[RES * TAPS];        // T[r+1] - T[r]
    public static final float[] P = new float[PH * (2 * ZC) + 2];

    /** Largest scaled half-width. */
    public static final int MAX_HALF = (int) Math.ceil(ZC * MAX_SCALE);

    /** Scale step for a downsampling ratio: ⌈24·log2(ratio)⌉ (24 steps per octave), clamped to
     *  [1, SK]; ratio=2 → k=24, ratio=MAX_SCALE=4 → k=SK. */
    public static int scaleIndex(double ratio) {
        // The −1e-9 stops exact powers of two landing one step high from rounding: ratio 2 gives
        // 24, not 25.
        return Math.max(1, Math.min(SK, (int) Math.ceil(24.0 * Math.log(ratio) / Math.log(2) - 1e-9)));
    }

    // Dilated tap sets indexed 1..SK (index 0 unused). Per index the rows hold PHS+1 fine phases,
    // each normalized to DC gain 1.
    public static final float[][] TS = new float[SK + 1][];
    public static final float[][] DS = new float[SK + 1][];
    public static final int[] TAPS_S = new int[SK + 1]; // per-index tap count, 2 * half-width

    private static final double BETA = 8.6;

    static {
        final double i0b = besselI0(BETA);
        // Fine prototype, tabulated at PH samples per unit over [-ZC, ZC].
        for (int i = 0; i < P.length; i++) {
            double x = i / (double) PH - ZC;
            P[i] = (float) kaiserSinc(x, i0b);
        }
        int nTaps = 2 * ZC;
        // Per-delay-phase normalized windowed-sinc interpolation taps (Kaiser 8.6, ZC zero
        // crossings per side).
        for (int p = 0; p <= RES; p++) {
            double delay = p / (double) RES;
            double sum = 0;
            for (int t = 0; t < nTaps; t++) {
                // Tap t sits at offset t − (ZC − 1) − delay, so phases 0 and RES are the same
                // kernel shifted by one whole tap.
                double v = kaiserSinc(t - (nTaps / 2 - 1) - delay, i0b);
                T[p * nTaps + t] = (float) v;
                sum += v;
            }
            // Each phase is rescaled to sum to 1 so interpolated signals keep their DC level at
            // any delay.
            for (int t = 0; t < nTaps; t++) T[p * nTaps + t] /= sum; // normalize DC gain to 1
        }
        // Precompute per-phase deltas of the original taps.
        for (int r = 0; r < RES; r++) for (int t = 0; t < nTaps; t++)
            D[r * nTaps + t] = T[(r + 1) * nTaps + t] - T[r * nTaps + t];

        for (int k = 1; k <= SK; k++) {
            // k = SK = 48 gives scale 2^2 = MAX_SCALE, so every kernel's half-width is at most
            // MAX_HALF.
            double scale = Math.pow(2, k / 24.0);
            double rcpScale = 1 / scale;
            // Example: k = 24, scale 2, gives ceil(32) = 32 half-width, 64 taps.
            int taps = 2 * (int) Math.ceil(ZC * scale);         // 2 * half-width
            TAPS_S[k] = taps;
            float[] sk = new float[(PHS + 1) * taps];
            float[] dk = new float[PHS * taps];
            for (int p = 0; p <= PHS; p++) {
                double delay = p / (double) PHS;
                double sum = 0;
                for (int t = 0; t < taps; t++) {
                    // Dilated, DC-normalized Kaiser-sinc — the band-limited down-resample window.
                    double v = kaiserSinc((t - (taps / 2 - 1) - delay) * rcpScale, i0b) * rcpScale;
                    sk[p * taps + t] = (float) v;
                    sum += v;
                }
                for (int t = 0; t < taps; t++) sk[p * taps + t] /= sum;
            }
            for (int p = 0; p < PHS; p++) for (int t = 0; t < taps; t++)
                dk[p * taps + t] = sk[(p + 1) * taps + t] - sk[p * taps + t];
            TS[k] = sk;
            DS[k] = dk;
        }
    }

    private static double kaiserSinc(double x, double dinv) {
        // Outside ±ZC the window is zero, so taps beyond the half-width contribute nothing.
        if (Math.abs(x) >= ZC) return 0;
        double s = x == 0 ? 1 : Math.sin(Math.PI * x) / (Math.PI * x);
        double ratio = x / ZC;
        double win = Math.sqrt(Math.max(0, 1 - ratio * ratio)); // Kaiser window argument
        // dinv is I0(β), so the window equals 1 at x = 0 and falls toward 1/I0(β) at the edges.
        return s * (besselI0(BETA * win) / dinv);               // window
    }

    private static double besselI0(double x) { // zero-order modified Bessel, converged series
        double q = x * x / 4, t = 1, s = 1;
        // Stops once a term falls below 1e-17 of the sum, after at most 59 terms.
        for (int k = 1; k < 60; k++) { t *= q / (k * k); s += t; if (t < 1e-17 * s) break; }
        return s;
    }

    /** Core Kaiser-sinc prototype in normalized half-width t∈[-ZC,ZC]; 0 outside (window edge). */
    public static float proto(float t) {
        float i = (t + ZC) * PH;
        // Points at or beyond the table ends return 0, so idx + 1 never exceeds P.length − 1.
        if (i <= 0 || i >= PH * 2 * ZC) return 0;
        int idx = (int) i;
        return P[idx] + (i - idx) * (P[idx + 1] - P[idx]);
    }
}
