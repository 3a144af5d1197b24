package fr.mirafen.spectra.dsp;

/** Shared DSP math helpers: exp/log-domain curve mapping, analytic PolyBLEP anti-aliasing. */
public final class DspMath {
    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = 6.2831855f;

    /**
     * Precomputed sine table for phase-accumulator oscillators: one 4096-entry full sine cycle
     * covering [0,2&pi;) with linear interpolation, turning a per-sample Math.sin call into an
     * array read + lerp. The phase is given in cycles; the integer part is wrapped by the mask.
     */
    private static final int SIN_BITS = 12, SIN_SIZE = 1 << SIN_BITS, SIN_MASK = SIN_SIZE - 1;
    private static final float[] SIN = new float[SIN_SIZE + 1];
    static { // extra entry so the lerp never wraps
        for (int i = 0; i <= SIN_SIZE; i++)
            SIN[i] = (float) Math.sin(2.0 * Math.PI * i / SIN_SIZE);
    }

    public static float sin01(float phase01) {
        float f = phase01 * SIN_SIZE;
        // floor, not a cast, so negative phases still land on the correct entry; the mask wraps
        // any integer cycle count.
        int i = (int) Math.floor(f);
        int j = i & SIN_MASK;
        // j is at most SIN_MASK, so j + 1 reaches the extra SIN_SIZE entry, which holds sin(2π)
        // and avoids a second wrap.
        return SIN[j] + (f - i) * (SIN[j + 1] - SIN[j]);
    }

    // ln(1000): a decay to −60 dB
    public static final double LN1000 = 6.907755278982137;

    /**
     * Tiny constant added to recursive filter states so they can never decay into the subnormal
     * range.
     */
    public static final float ANTI_DENORMAL = 1e-20f;

    private DspMath() {}

    /** tan(x) ≈ x(15−x²)/(15−6x²); callers clamp the argument. */
    public static float tan(float x) {
        float x2 = x * x;
        // Padé-style fit, accurate near 0; the denominator vanishes at x² = 2.5, which the 0.45π
        // clamp in tptG keeps clear of (x² ≈ 2.0).
        return x * (15f - x2) / (15f - 6f * x2);
    }

    /** TPT integrator gain tan(π·wc/sr), with wc/sr clamped to [0.00001, 0.45]. */
    public static float tptG(float wc, float sr) {
        float w = wc / sr;
        if (w > 0.45f) w = 0.45f;
        if (w < 0.00001f) w = 0.00001f;
        w *= PI;
        return tan(w);
    }

    /** Fast 2^x: exponent bit assembly + a cubic polynomial for the fraction; 0 below 2^-126,
     *  the exponent capped at 127. */
    public static float pow2(float x) {
        float xf = (float) Math.floor(x);
        int i = (int) xf;
        float f = x - xf;
        // Cubic fit with p(0) = 1 and p(1) ≈ 1.99999, so adjacent integers join almost
        // continuously.
        float p = 1f + f * (0.69606566f + f * (0.22449434f + f * 0.07944023f)); // 2^f on [0,1)
        // Below this the exponent field would be 0 or negative, which the bit assembly cannot
        // express.
        if (i < -126) return 0f;
        if (i > 127) i = 127;
        // (i + 127) << 23 builds 2^i directly as float exponent bits; i = -126 gives the smallest
        // normal exponent field of 1.
        return p * Float.intBitsToFloat((i + 127) << 23);
    }

    /** MIDI note number → frequency (A4 = 69 = 440 Hz). */
    public static float mtof(float note) { return 440f * pow2((note - 69f) / 12f); }

    /** Maps t∈[0,1] exponentially between two positive values (pitch sweeps, frequency ranges). */
    public static float expMap(float a, float b, float t) {
        // a and b must be positive and nonzero, or the log is NaN or infinite; t = 0 gives a, t =
        // 1 gives b.
        return (float) (a * Math.exp(t * Math.log(b / a)));
    }

    public static float lin(float a, float b, float t) { return a + (b - a) * t; }

    /** One-pole per-sample decay coefficient for a time constant reaching −60 dB after tSec. */
    public static float decayCoef(float tSec, float sr) {
        // Example: tSec = 1, sr = 48000 gives a coefficient whose 48000th power is 1/1000, i.e.
        // −60 dB.
        return tSec <= 0 ? 0f : (float) Math.exp(-LN1000 / (tSec * sr));
    }

    /** One-pole smoothing coefficient (0 = none, →1 = sluggish); tSec ≈ e-folding time. */
    public static float smoothCoef(float tSec, float sr) {
        // The 1e-5 floor keeps the exponent finite for zero or negative times, giving a
        // coefficient near 1 (near-instant tracking).
        return (float) (1.0 - Math.exp(-1.0 / (Math.max(1e-5f, tSec) * sr)));
    }

    public static float dbToGain(float db) { return (float) Math.pow(10.0, db / 20.0); }

    /** Linear gain → dB. A ‑180 dB floor keeps silence finite. */
    public static float gainToDb(float gain) {
        return gain <= 1e-9f ? -180f : (float) (20.0 * Math.log10(gain));
    }

    public static float clamp(float x, float lo, float hi) {
        return x < lo ? lo : (x > hi ? hi : x);
    }

    /** Flush magnitudes below 1e-15 to exact zero. */
    public static float flush(float v) { return v > -1e-15f && v < 1e-15f ? 0f : v; }

    // ---- PolyBLEP: polynomial residual that smooths the step discontinuity of a naive
    //      saw/pulse. Compose: saw at edge 0 = 2ph−1−blep; a pulse adds a second, opposite
    //      blep at its width edge. ----

    /** Single-edge blep residual (subtract from a naive sawtooth at each phase wrap; for a
     *  falling edge pass the mirrored phase). dt = per-sample phase increment. */
    public static float blep(float t, float dt) {
        // Within one sample after the wrap: t normalized to [0,1) gives a residual running from −1
        // up to 0.
        if (t < dt) { t /= dt; return t + t - t * t - 1f; }
        // Within one sample before the wrap: t normalized to (−1,0] gives a residual running from
        // 0 up to 1.
        if (t > 1f - dt) { t = (t - 1f) / dt; return t * t + t + t + 1f; }
        return 0f;
    }

    /** Anti-aliased saw: naive − blep(t). */
    public static float saw(float t, float dt) { return 2f * t - 1f - blep(t, dt); }

    /** Anti-aliased pulse/square with duty width pw: naive edges at t=0 and t=pw (each corrected). */
    public static float pulse(float t, float dt, float pw) {
        float s = t < pw ? 1f : -1f;
        s += blep(t, dt);
        // Phase measured from the falling edge, wrapped into [0,1) so blep sees it like a wrap at
        // 0.
        float t2 = t - pw; if (t2 < 0f) t2 += 1f;
        return s - blep(t2, dt);
    }
}
