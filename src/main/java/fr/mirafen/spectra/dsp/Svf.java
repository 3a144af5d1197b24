package fr.mirafen.spectra.dsp;

/** TPT (topology-preserving transform) state-variable filter — stable when modulated per sample. */
public final class Svf {
    private float a1, a2, a3, k, ic1, ic2;
    public float lp, bp, hp;

    /** Set cutoff + resonance; call per sample when modulated. */
    public void set(float cutoff, float q, float sr) {
        float g = DspMath.tptG(cutoff, sr);
        k = 1f / q;
        // a1..a3 are the solved coefficients of the TPT SVF with damping k = 1/q; q must be
        // nonzero.
        a1 = 1f / (1f + g * (k + g));
        a2 = g * a1;
        a3 = g * a2;
    }

    /** As {@link #set} but with a pre-warped gain {@code g} (already through {@link DspMath#tan}). */
    public void setG(float g, float q) {
        k = 1f / q;
        a1 = 1f / (1f + g * (k + g));
        a2 = g * a1;
        a3 = g * a2;
    }

    public void process(float v0) {
        // Both integrator states feed the outputs before they are updated, which is what lets this
        // filter stay stable under per-sample modulation.
        float v3 = v0 - ic2;
        float v1 = a1 * ic1 + a2 * v3;
        float v2 = ic2 + a2 * ic1 + a3 * v3;
        lp = v2;
        bp = v1;
        // hp is the remainder v0 − k·bp − lp, so lp + k·bp + hp always reconstructs the input.
        hp = v0 - v1 * k - v2;
        ic1 = 2 * v1 - ic1 + DspMath.ANTI_DENORMAL; // denormal trap always active
        ic2 = 2 * v2 - ic2 + DspMath.ANTI_DENORMAL;
    }

    public float lowpass(float v0) {
        process(v0);
        return lp;
    }

    public float bandpass(float v0) {
        process(v0);
        return bp;
    }

    public float highpass(float v0) {
        process(v0);
        return hp;
    }

    /** Zero the integrator state and the outputs. */
    public void reset() {
        ic1 = ic2 = hp = bp = lp = 0;
    }
}
