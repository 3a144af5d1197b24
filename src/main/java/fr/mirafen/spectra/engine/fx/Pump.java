/*
 * Produces a gain envelope, one value per sample, written into a block. After trigger() it ramps
 * linearly from the last emitted value up to 1 over 3 ms. It then falls to 0 along a power curve
 * whose length is a fraction of a beat, and holds 0 until the next trigger.
 */
package fr.mirafen.spectra.engine.fx;

/** Pump envelope: rises from the last level to 1 over a few ms, then falls to 0 along a power curve; restarted by trigger(). */
public final class Pump {

    private final float sampleRate;
    private int attackSamples, releaseSamples;
    private float curve = 2f;
    /**
     * Starting far past the envelope keeps the output at 0 until the first trigger. Capping the
     * increment at this value prevents overflow.
     */
    private int elapsed = Integer.MAX_VALUE / 2;
    private float startLevel;
    private float last;

    public Pump(float sampleRate) {
        this.sampleRate = sampleRate;
        set(160f, 0.6f, 0.5f);
    }

    public void set(float bpm, float amount, float release) {
        float beat = 60f / Math.max(40f, bpm);
        attackSamples = (int) (0.003f * sampleRate);
        // At 160 bpm and amount 0.6 the release is 0.375 s * 0.64 = 0.24 s, which is 11520 samples
        // at 48000 Hz. curve runs from 1 to 4.
        releaseSamples = Math.max(1, (int) (beat * (0.1f + 0.9f * amount) * sampleRate));
        curve = 1f + 3f * release;
    }

    public void trigger() {
        // Starting from the last value means a retrigger in mid-release ramps up smoothly instead
        // of jumping.
        startLevel = last;
        elapsed = 0;
    }

    public void fill(float[] out, int start, int frames) {
        for (int i = start, e = start + frames; i < e; i++) {
            float g;
            if (elapsed < attackSamples) {
                g = startLevel + (1f - startLevel) * ((float) elapsed / attackSamples);
            } else if (elapsed < attackSamples + releaseSamples) {
                g = (float) Math.pow(1f - (float) (elapsed - attackSamples) / releaseSamples, curve);
            } else {
                g = 0f;
            }
            if (elapsed < Integer.MAX_VALUE / 2) elapsed++;
            out[i] = g;
            last = g;
        }
    }
}
