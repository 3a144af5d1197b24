/*
 * Processes the stereo bus in place, one sample at a time, in this order: DC blocking, an optional
 * sweep filter, a soft-knee compressor, optional saturation drive, loudness gain, then a
 * look-ahead limiter scaled by volume and a hard clip at CEILING. set() only stores targets.
 * process() glides toward them on every sample, so parameter changes do not click. After each
 * block, process() publishes the peak and the lowest limiter gain through volatile fields so
 * another thread can read them.
 */
package fr.mirafen.spectra.engine.fx;

import fr.mirafen.spectra.dsp.DspMath;
import fr.mirafen.spectra.dsp.OnePole;
import fr.mirafen.spectra.dsp.Sat;
import fr.mirafen.spectra.dsp.Svf;

import java.util.Arrays;

/** Master bus: DC block, DJ sweep filter, glue compressor (soft knee), drive, loudness, look-ahead limiter. */
public final class Master {

    /** Bus peak meter (linear, post-limiter) and lowest limiter gain of the last block. */
    public volatile float peak, gr;

    private static final float CEILING = 0.966f;   // linear output ceiling

    private final float sampleRate;
    private final float attackCoef, releaseCoef;
    private final OnePole.DcBlock dcL = new OnePole.DcBlock(), dcR = new OnePole.DcBlock();
    private final Svf fL = new Svf(), fR = new Svf();

    // DJ filter target / smoothed state
    private float filterTarget, fSm;

    // compressor state
    private float thrDb, ratio, makeup, detector, cgTarget = 1f, cg = 1f;
    private final Sat satL = new Sat(Sat.SOFT), satR = new Sat(Sat.SOFT);
    private float drive = 1f, drivePost = 1f;
    private boolean driveOn;
    private float loud = 1f, loudSm = 1f, gainSm = 1f, volume = 1f, volSm = 1f;

    // look-ahead limiter
    private final int maxSamps;
    private final float[] dl, dr;
    private final float limAttack, limRelease;
    private int gi;

    // sliding-minimum queue over the look-ahead window; qn counts processed samples
    private int qh, qc, qn;
    private final float[] qv;
    private final int[] qi;

    public Master(float sampleRate) {
        this.sampleRate = sampleRate;
        attackCoef = DspMath.smoothCoef(0.01f, sampleRate);
        releaseCoef = DspMath.smoothCoef(0.120f, sampleRate);
        // The look-ahead is 1.5 ms with a minimum of 8 samples, which is 72 samples at 48000 Hz.
        // The delay lines hold maxSamps + 1 samples, so audio leaves maxSamps + 1 samples after it
        // enters.
        maxSamps = Math.max(8, (int) (0.0015f * sampleRate));
        dl = new float[maxSamps + 1];
        dr = new float[maxSamps + 1];
        qv = new float[maxSamps + 2];
        qi = new int[maxSamps + 2];
        // The limiter attack takes a third of the look-ahead, so the gain has mostly settled
        // before the loud sample reaches the output.
        limAttack = DspMath.smoothCoef(maxSamps / (3f * sampleRate), sampleRate);
        limRelease = DspMath.smoothCoef(0.08f, sampleRate);
        dcL.setCutoff(5f, sampleRate);
        dcR.setCutoff(5f, sampleRate);
        set(0f, 0.3f, 0.2f, 0.5f, 1f);
    }

    public void set(float filter, float comp, float drv, float loudness, float volume) {
        filterTarget = filter;
        // comp runs from 0 to 1. At the default 0.3 the threshold is -10 dB and the ratio 2.25.
        // Makeup restores half the reduction at 0 dBFS: 10 * (1 - 1 / 2.25) * 0.5 ≈ 2.78 dB.
        thrDb = -4f - 20f * comp;
        ratio = 1.5f + 2.5f * comp;
        makeup = -thrDb * (1f - 1f / ratio) * 0.5f;
        // Up to 12 dB of pre-gain feeds the saturator, and drivePost divides it back out, so
        // mostly the shape changes.
        drive = DspMath.dbToGain(drv * 12f);
        driveOn = drv > 0.002f;
        drivePost = 1f / drive;
        loud = DspMath.dbToGain(loudness * 12f);
        this.volume = volume;
    }

    public void setFilter(float f) {
        filterTarget = f;
    }

    /**
     * A monotonic queue whose front holds the minimum of the last maxSamps + 1 values. Expired
     * entries leave the front. Back entries at or above v are dropped because they can never be
     * the minimum again. qv and qi are rings of capacity maxSamps + 2.
     */
    private float slidingMin(float v) {
        int cap = qv.length;
        while (qc > 0 && qn - qi[qh] > maxSamps) { qh = (qh + 1) % cap; qc--; }
        while (qc > 0) {
            int back = (qh + qc - 1) % cap;
            if (qv[back] >= v) qc--; else break;
        }
        int tail = (qh + qc) % cap;
        qv[tail] = v;
        qi[tail] = qn;
        qc++;
        qn++;
        return qv[qh];
    }

    public void process(float[] l, float[] r, int start, int frames) {
        float coefS = DspMath.smoothCoef(0.03f, sampleRate);
        float coefLoud = DspMath.smoothCoef(0.05f, sampleRate);
        float pk = 0f, minGain = 1f;
        for (int i = start, e = start + frames; i < e; i++) {
            float x = dcL.process(l[i]), y = dcR.process(r[i]);

            // DJ sweep filter, coefficients recomputed every 8 samples
            fSm += (filterTarget - fSm) * coefS;
            if (fSm < -0.01f || fSm > 0.01f) {
                // Subtraction binds tighter than &, so this tests (i - start) & 7.
                if ((i - start & 7) == 0) {
                    // Negative values sweep a lowpass from 20 kHz down to 90 Hz; positive values
                    // sweep a highpass from 20 Hz up to 7 kHz. Within ±0.01 the filter is
                    // bypassed.
                    float cut = fSm < 0 ? DspMath.expMap(20000f, 90f, -fSm) : DspMath.expMap(20f, 7000f, fSm);
                    float g = DspMath.tptG(cut, sampleRate);
                    fL.setG(g, 0.9f);
                    fR.setG(g, 0.9f);
                }
                fL.process(x);
                fR.process(y);
                if (fSm < 0) { x = fL.lp; y = fR.lp; } else { x = fL.hp; y = fR.hp; }
            }

            // glue compressor (soft knee), gain recomputed every 8 samples
            float lvl = Math.max(x * x, y * y);
            detector += lvl > detector ? attackCoef * (lvl - detector) : releaseCoef * (lvl - detector);
            if ((i - start & 7) == 0) {
                // The small constant keeps the logarithm away from zero.
                float over = DspMath.gainToDb((float) Math.sqrt(detector) * 1.414f + 1e-9f) - thrDb;
                float cdb;
                // The knee spans 6 dB. With ratio 2.25 and over = 0, t = 3 gives 3 * (-0.556 * 3)
                // / 12 ≈ -0.42 dB. At over = 3 both formulas give -1.67 dB, so the curve is
                // continuous.
                if (over <= -3f) cdb = 0f;
                else if (over < 3f) {
                    float t = over + 3f;
                    cdb = t * ((1f / ratio - 1f) * t) / 12f;
                } else cdb = over * (1f / ratio - 1f);
                cgTarget = DspMath.dbToGain(cdb + makeup);
            }
            // The gain target changes only every 8 samples, and this per-sample glide smooths the
            // steps.
            cg += (cgTarget - cg) * 0.125f;
            x *= cg;
            y *= cg;

            if (driveOn) {
                x = satL.process(x * drive) * drivePost;
                y = satR.process(y * drive) * drivePost;
            }
            loudSm += (loud - loudSm) * coefLoud;
            x *= loudSm;
            y *= loudSm;

            // look-ahead limiter
            float peakSample = Math.max(Math.abs(x), Math.abs(y));
            // This is the gain that brings the sample down to the ceiling; a peak of 1.2 needs
            // 0.805. Taking the window minimum makes the gain drop before the loud sample comes
            // out of the delay.
            float want = slidingMin(peakSample > CEILING ? CEILING / peakSample : 1f);
            gainSm += (want - gainSm) * (want < gainSm ? limAttack : limRelease);
            // a sharp drop is applied at once instead of the smoothed gain
            float g = want < gainSm * 0.98f ? want : gainSm;

            // The delayed sample is read before its slot is overwritten, which produces the full
            // look-ahead lag.
            float x0 = dl[gi], y0 = dr[gi];
            dl[gi] = x;
            dr[gi] = y;
            if (++gi > maxSamps) gi = 0;
            volSm += (volume - volSm) * coefLoud;
            // Squaring gives volume a curve, so 0.5 becomes 0.25.
            float g2 = g * (volSm * volSm);
            x = g2 * x0;
            y = g2 * y0;

            // The hard clip catches anything the limiter's smoothing lets past.
            if (x > CEILING) x = CEILING; else if (x < -CEILING) x = -CEILING;
            if (y > CEILING) y = CEILING; else if (y < -CEILING) y = -CEILING;
            l[i] = x;
            r[i] = y;
            float m = Math.max(Math.abs(x), Math.abs(y));
            if (m > pk) pk = m;
            if (g < minGain) minGain = g;
        }
        peak = pk;
        gr = minGain;
    }

    /**
     * Clears the delay lines, limiter queue, compressor and DC blockers, and sets both gains back
     * to unity.
     */
    public void reset() {
        Arrays.fill(dl, 0f);
        Arrays.fill(dr, 0f);
        gainSm = 1f;
        qc = qh = 0;
        detector = 0f;
        cgTarget = cg = 1f;
        dcL.reset();
        dcR.reset();
    }
}
