package fr.mirafen.spectra.dsp;

/** 6 dB/oct blocks: TPT one-pole high/low-pass. */
public final class OnePole {
    private float s1, g;
    public float hp, lp;

    public void set(float cutoff, float sr) {
        float G = DspMath.tptG(cutoff, sr);
        // TPT one-pole gain G/(1+G) keeps the integrator stable and cutoff pre-warped up to the
        // tptG clamp.
        g = G / (1f + G);
    }

    public void process(float x) {
        float v = (x - s1) * g;
        lp = s1 + v;
        // Trapezoidal integrator update: the state advances by twice the step past the output.
        s1 = lp + v + DspMath.ANTI_DENORMAL;
        hp = x - lp;
    }

    public float lowpass(float x) { process(x); return lp; }

    public float highpass(float x) { process(x); return hp; }

    /** Zero the integrator + outputs. */
    public void reset() { s1 = hp = lp = 0f; }

    /** Subsonic/DC blocker (1-pole highpass). */
    public static final class DcBlock {
        /**
         * exp(−2π·10/48000) ≈ 0.9987, the same corner setSr gives at 48 kHz.
         */
        private float x1, y1, r = 0.9987f; // ~10 Hz at 48 kHz until setSr / setCutoff
        public void setSr(float sr) { r = (float) Math.exp(-2.0 * Math.PI * 10.0 / sr); }
        /** Re-point at an arbitrary corner (Hz). */
        public void setCutoff(float hz, float sr) { r = (float) Math.exp(-2.0 * Math.PI * hz / sr); }
        /**
         * y = x − x1 + r·y1 removes DC; the tiny offset is added to the stored y1 only, not the
         * returned output.
         */
        public float process(float x) { float y = x - x1 + r * y1; x1 = x; y1 = y + DspMath.ANTI_DENORMAL; return y; }
        public void reset() { x1 = y1 = 0f; }
    }
}
