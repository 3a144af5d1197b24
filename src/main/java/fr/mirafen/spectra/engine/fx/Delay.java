package fr.mirafen.spectra.engine.fx;

import fr.mirafen.spectra.dsp.DspMath;
import fr.mirafen.spectra.dsp.OnePole;
import fr.mirafen.spectra.dsp.Sat;

import java.util.Arrays;

/** Stereo (ping-pong) delay with low-passed, saturated feedback. */
public final class Delay {

    /** Note divisions expressed as beat fractions, with their selector labels. */
    public static final String[] DIVS = {"1/16", "1/8T", "1/8", "3/16", "1/4T", "1/4", "3/8", "1/2"};
    /**
     * Beat lengths line up by index with DIVS; both arrays must stay the same length and order.
     */
    public static final float[] DIV_BEATS = {0.25f, 1f / 3f, 0.5f, 0.75f, 2f / 3f, 1f, 1.5f, 2f};

    private final float sampleRate;
    private final float[] bufL, bufR;
    private final int mask;
    private int pos;

    private final OnePole lpL = new OnePole(), lpR = new OnePole();
    private final OnePole hpL = new OnePole(), hpR = new OnePole();
    private final Sat satFb = new Sat(Sat.SOFT);

    private float time = -1f, target, feedback = 0.4f;

    public Delay(float sampleRate) {
        this.sampleRate = sampleRate;
        // Holds more than 3.2 s, which covers the 3 s cap on target plus the interpolation
        // neighbour.
        int size = Integer.highestOneBit((int) (3.2f * sampleRate)) << 1;
        bufL = new float[size];
        bufR = new float[size];
        mask = size - 1;
        hpL.set(160f, sampleRate);
        hpR.set(160f, sampleRate);
    }

    /** @param div division index, @param tone 0=dark .. 1=bright */
    public void set(int div, float bpm, float fb, float tone) {
        float beats = DIV_BEATS[Math.max(0, Math.min(DIV_BEATS.length - 1, div))];
        // Tempo is floored at 40 BPM and the time capped at 3 s. Example: 1/4 at 120 BPM is 0.5 s,
        // or 24000 samples at 48 kHz.
        target = Math.min(sampleRate * 3f, beats * 60f / Math.max(40f, bpm) * sampleRate);
        // On the first call the delay jumps straight to the target instead of gliding from -1.
        if (time < 0) time = target;
        // Scaling the feedback below 1 keeps the loop decaying even at full fb.
        feedback = 0.92f * fb;
        float cut = DspMath.expMap(1200f, 16000f, tone);
        lpL.set(cut, sampleRate);
        lpR.set(cut, sampleRate);
    }

    private float read(float[] buf, float d) {
        // pos grows without bound and relies on masking. Wrapping past Integer.MAX_VALUE still
        // indexes correctly because size is a power of two.
        // The delay is split into whole samples and a fraction, so no float holds pos itself and
        // the read stays exact however long playback runs.
        int di = (int) Math.ceil(d);
        int i = pos - di;
        float t = di - d;
        float y0 = buf[i & mask];
        return y0 + t * (buf[(i + 1) & mask] - y0);
    }

    public void process(float[] send, float[] outL, float[] outR, int start, int frames, float mix) {
        float glide = DspMath.smoothCoef(0.08f, sampleRate);
        for (int i = start, e = start + frames; i < e; i++) {
            time += (target - time) * glide;
            float tapL = read(bufL, time);
            float tapR = read(bufR, time);
            // Feedback crosses channels (right tap into left), so repeats ping-pong.
            float fbL = hpL.highpass(lpL.lowpass(feedback * tapR));
            float fbR = hpR.highpass(lpR.lowpass(feedback * tapL));
            int slot = pos & mask;
            // Only the left side takes the send, so the first echo comes out on the left. The tiny
            // offset keeps the decaying feedback out of denormal range.
            bufL[slot] = satFb.process(fbL + send[i]) + 1e-20f;
            bufR[slot] = fbR + 1e-20f;
            pos++;
            outL[i] += mix * tapL;
            outR[i] += mix * tapR;
        }
    }

    public void reset() {
        java.util.Arrays.fill(bufL, 0f);
        java.util.Arrays.fill(bufR, 0f);
    }
}
