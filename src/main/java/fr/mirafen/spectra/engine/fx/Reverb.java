/*
 * Runs a stereo plate reverb on a mono input. Each input sample is pre-delayed, high-passed,
 * band-limited by a one-pole lowpass and diffused by four all-pass stages. It then feeds two
 * cross-coupled tank branches, each taking the other's last output. set() turns knob values into
 * loop gain, damping, a size target and a pre-delay length, which process() reads per sample while
 * smoothing only the size. Seven taps per channel are summed and added, scaled by mix, into the
 * caller's buffers, and the private Line class supplies every delay, all-pass and tap.
 */
package fr.mirafen.spectra.engine.fx;

import fr.mirafen.spectra.dsp.DspMath;
import fr.mirafen.spectra.dsp.OnePole;

import java.util.Arrays;

/**
 * Reverb — plaque en figure de huit façon Dattorro : pré-délai, passe-haut
 * d'entrée, filtre de bande passante, quatre all-pass de diffusion puis deux
 * branches croisées avec all-pass modulés et amortissement one-pole. Les
 * longueurs de référence sont données à 29761 Hz et mises à l'échelle.
 */
public final class Reverb {

    private static final float REF = 29761f;
    private static final int[] IN_LEN = {142, 107, 379, 277};
    private static final float[] IN_G = {0.75f, 0.75f, 0.625f, 0.625f};

    private final float sr;
    private final float[] pre;
    private int preLen = 1, prePos;
    private final Line[] in = new Line[4];
    private final Line dd1L, dd1R, d1L, d1R, dd2L, dd2R, d2L, d2R;

    // réglages ; seule l'échelle est lissée vers scaleTarget
    private float damp = 0.3f, decay = 0.5f, scale = 1f, scaleTarget = 1f;

    private float bwState;
    private float lastL, lastR, dampL, dampR;
    private float lfo1, lfo2;
    private final OnePole hpIn = new OnePole();

    public Reverb(float sampleRate) {
        sr = sampleRate;
        // Buffers are sized at 1.3 times the reference, while process() reads at most 1.25 times
        // it (the size scale tops out at 0.55 + 0.7). That margin, plus Line's power-of-two
        // rounding, keeps size-scaled and modulated taps inside each buffer.
        float k = sampleRate / REF * 1.3f;   // lignes 30 % plus longues que la référence
        // Holds up to 0.13 s, while set() limits the pre-delay to 0.12 s. At 48000 Hz that is 6242
        // slots, with preLen at most 5760.
        pre = new float[(int) (0.13f * sampleRate) + 2];
        for (int i = 0; i < 4; i++) in[i] = new Line((int) (IN_LEN[i] * k));
        dd1L = new Line((int) (712 * k)); dd1R = new Line((int) (948 * k));
        d1L = new Line((int) (4453 * k)); d1R = new Line((int) (4217 * k));
        dd2L = new Line((int) (1800 * k)); dd2R = new Line((int) (2656 * k));
        d2L = new Line((int) (3720 * k)); d2R = new Line((int) (3163 * k));
        hpIn.set(120f, sampleRate);
    }

    /** size 0..1, decay 0.3..10 s, damp 0 (lumineux)..1 (sombre), predelay 0..1. */
    public void set(float size, float decaySec, float dampKnob, float preNorm) {
        scaleTarget = 0.55f + 0.7f * size;
        float tr = DspMath.expMap(0.3f, 10f, decaySec);
        // gain de boucle dérivé de la durée de décroissance et de l'échelle,
        // plafonné pour rester stable
        float loop = 0.7254124f * scaleTarget;
        // Per-pass gain that makes the tail fall by a factor of 0.001 over tr. With scaleTarget
        // 0.9 the loop term is 0.65287, and for tr = 2 s decay = 0.001^(0.65287/8) ≈ 0.569. Larger
        // sizes raise it, and the next line caps it at 0.97.
        decay = (float) Math.exp(Math.log(0.001) * loop / (tr * 4.0));
        decay = Math.min(0.97f, decay);
        // amortissement borné à 0.05..0.75
        damp = DspMath.lin(0.05f, 0.75f, dampKnob);
        // Clamped to 1..pre.length-1 so the read index in process() stays behind the write index
        // and inside the buffer.
        preLen = Math.max(1, Math.min(pre.length - 1, (int) (preNorm * 0.12f * sr)));
    }

    public void process(float[] in_, float[] outL, float[] outR, int off, int n, float mix) {
        float k = sr / REF;
        float lfoInc = 0.5f / sr;
        float exc = 12f * k;
        for (int i = off, end = off + n; i < end; i++) {
            // lissage de l'échelle vers la cible
            scale += (scaleTarget - scale) * 0.0002f;
            float kl = k * scale;

            pre[prePos] = in_[i];
            // The sample is written before the read, so the read lands preLen samples back, which
            // is at least one.
            int p = prePos - preLen; if (p < 0) p += pre.length;
            float cur = hpIn.highpass(pre[p]);
            if (++prePos >= pre.length) prePos = 0;

            bwState += 0.75f * (cur - bwState);
            float x = bwState;
            for (int s = 0; s < 4; s++) x = in[s].allpass(x, IN_LEN[s] * k, IN_G[s]);

            lfo1 += lfoInc; if (lfo1 >= 1f) lfo1 -= 1f;
            lfo2 += lfoInc * 1.17f; if (lfo2 >= 1f) lfo2 -= 1f;
            // The left branch takes the diffused input plus the right branch's last output times
            // decay, and the right branch mirrors this, closing the loop. Each first all-pass is
            // swept by its own LFO; the right one runs 1.17 times faster and is offset by a
            // quarter cycle.
            float xl = dd1L.allpass(x + lastR * decay, 672 * kl + exc * DspMath.sin01(lfo1), -0.7f);
            d1L.write(xl);
            // Coefficient 1 - damp spans 0.95 (bright) to 0.25 (dark) under set()'s 0.05..0.75
            // clamp.
            dampL += (d1L.tapI((int) (4453 * kl)) - dampL) * (1f - damp);
            float xl2 = dd2L.allpass(dampL * decay, 1800 * kl, 0.5f);
            d2L.write(xl2);
            lastL = d2L.tapI((int) (3720 * kl));

            float xr = dd1R.allpass(x + lastL * decay, 908 * kl + exc * DspMath.sin01(lfo2 + 0.25f), -0.7f);
            d1R.write(xr);
            dampR += (d1R.tapI((int) (4217 * kl)) - dampR) * (1f - damp);
            float xr2 = dd2R.allpass(dampR * decay, 2656 * kl, 0.5f);
            d2R.write(xr2);
            lastR = d2R.tapI((int) (3163 * kl));

            // sorties plaquées Dattorro (7 taps par canal)
            float oL = d1R.tapI((int) (266 * kl)) + d1R.tapI((int) (2974 * kl))
                    - dd2R.tapI((int) (1913 * kl)) + d2R.tapI((int) (1996 * kl))
                    - d1L.tapI((int) (1990 * kl)) - dd2L.tapI((int) (187 * kl))
                    - d2L.tapI((int) (1066 * kl));
            float oR = d1L.tapI((int) (353 * kl)) + d1L.tapI((int) (3627 * kl))
                    - dd2L.tapI((int) (1228 * kl)) + d2L.tapI((int) (2673 * kl))
                    - d1R.tapI((int) (2111 * kl)) - dd2R.tapI((int) (335 * kl))
                    - d2R.tapI((int) (121 * kl));
            // Adds into the output arrays rather than overwriting them, so callers pass buffers
            // already holding the signal to mix with.
            outL[i] += 0.42f * oL * mix;
            outR[i] += 0.42f * oR * mix;
        }
        // rinçage des dénormaux dans les états récursifs
        dampL = DspMath.flush(dampL); dampR = DspMath.flush(dampR);
        bwState = DspMath.flush(bwState); lastL = DspMath.flush(lastL); lastR = DspMath.flush(lastR);
    }

    public void reset() {
        java.util.Arrays.fill(pre, 0f);
        for (Line l : in) l.clear();
        dd1L.clear(); dd1R.clear(); d1L.clear(); d1R.clear();
        dd2L.clear(); dd2R.clear(); d2L.clear(); d2R.clear();
        bwState = lastL = lastR = dampL = dampR = 0f;
    }

    /** Ligne à retard circulaire de taille puissance de deux, lecture
     *  interpolée linéairement. */
    private static final class Line {
        final float[] buffer; final int mask; int writePos;
        Line(int minLen) {
            // Rounds up to a power of two so mask wrapping works, then doubles it. For example,
            // minLen 100 gives highestOneBit(104) = 64, shifted to 128.
            int size = Integer.highestOneBit(Math.max(4, minLen + 4)) << 1;
            buffer = new float[size]; mask = size - 1;
        }
        float tap(float delay) {
            // Fractional read. With writePos 10 and delay 2.25, rp = 7.75, giving 0.25 of
            // buffer[7] plus 0.75 of buffer[8]; negative indices wrap through the mask.
            float rp = writePos - delay; int i = (int) Math.floor(rp);
            float a = buffer[i & mask];
            return a + (rp - i) * (buffer[(i + 1) & mask] - a);
        }
        float tapI(int delay) { return buffer[(writePos - delay) & mask]; }
        void write(float v) { buffer[writePos] = v; writePos = (writePos + 1) & mask; }
        float allpass(float x, float delay, float g) {
            float bufout = tap(delay), v = x - g * bufout;
            // The tiny offset keeps the recirculating values out of the denormal range.
            write(1e-20f + v); return bufout + v * g;
        }
        void clear() { java.util.Arrays.fill(buffer, 0f); }
    }
}
