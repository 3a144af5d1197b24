package fr.mirafen.spectra.dsp;

/** Xorshift32 noise source in [-1, 1); cheap enough to advance per sample. */
public final class Noise {
    private int s;

    /**
     * A zero state is a fixed point of xorshift and would output silence forever, so zero seeds
     * are replaced.
     */
    public Noise(int seed) { s = seed == 0 ? 0x9E3779B9 : seed; }

    public float next() {
        s ^= s << 13;
        s ^= s >>> 17;
        s ^= s << 5;
        // The scale is about 2^-31, mapping the signed 32-bit state to [-1, 1); the state never
        // becomes 0 once nonzero.
        return s * 4.656613e-10f;
    }

    public float next01() { return next() * 0.5f + 0.5f; }
}
