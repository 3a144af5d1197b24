/*
 * Applies a stereo chorus in place. Each sample is stored in a per-channel ring buffer and read
 * back at a delay that a 0.45 Hz sine sweeps around 9.5 ms by ±3.2 ms. The right channel's curve
 * is offset by a quarter of the phase range. Each output mixes the dry signal with the opposite
 * channel's delayed tap.
 */
package fr.mirafen.spectra.engine.fx;

import fr.mirafen.spectra.dsp.DspMath;

import java.util.Arrays;

/** Stereo modulated-delay chorus with cross-fed wet taps. */
public final class Chorus {

    private final float sampleRate;
    private final float[] bufL, bufR;
    private final int mask;
    private int w;
    private float phase;

    public Chorus(float sampleRate) {
        this.sampleRate = sampleRate;
        // The ring is a power of two above 30 ms plus 4 samples, so a mask can replace a modulo.
        // At 48000 Hz, 1444 becomes 1024 << 1 = 2048, well above the 610-sample longest delay.
        int size = Integer.highestOneBit((int) (0.03f * sampleRate) + 4) << 1;
        bufL = new float[size];
        bufR = new float[size];
        mask = size - 1;
    }

    public void process(float[] l, float[] r, int start, int frames, float depth) {
        // Below this depth the block is left untouched, and the phase and buffers do not advance.
        if (depth < 0.005f) return;
        float inc = 0.45f / sampleRate;
        float base = 0.0095f * sampleRate;
        float range = 0.0032f * sampleRate;
        float dry = 1f - depth * 0.45f, wet = depth * 0.8f;
        for (int i = start, e = start + frames; i < e; i++) {
            bufL[w] = l[i];
            bufR[w] = r[i];
            phase += inc;
            if (phase >= 1f) phase -= 1f;
            float dlL = base + range * DspMath.sin01(phase);
            float dlR = base + range * DspMath.sin01(phase + 0.25f);
            float tapL = read(bufL, dlL), tapR = read(bufR, dlR);
            // The write index moves only after both taps are read, so delays are measured from the
            // sample just stored.
            w = (w + 1) & mask;
            l[i] = dry * l[i] + wet * tapR;
            r[i] = dry * r[i] + wet * tapL;
        }
    }

    private float read(float[] buf, float delay) {
        // pos can be negative; masking the floored index wraps it into the ring because the size
        // is a power of two.
        float pos = w - delay;
        int i = (int) Math.floor(pos);
        float t = pos - i;
        float y0 = buf[i & mask];
        return y0 + t * (buf[(i + 1) & mask] - y0);
    }

    public void reset() {
        java.util.Arrays.fill(bufL, 0f);
        java.util.Arrays.fill(bufR, 0f);
    }
}
