/*
 * Plays one sample as a voice, reading 16-bit frames through sinc-interpolating ring-buffer
 * readers and adding scaled stereo output into two buses. start sets the region, play rate, end
 * point and envelope from the parameter array r and the trigger; render then steps position,
 * envelope, gate, amplitude slew and fade for each frame. When the pitched rate differs from the
 * tempo rate, a nominal position nom advances at nomInc while the active reader advances at inc.
 * Every sequence period, splice searches near nom for the best waveform match, starts the spare
 * reader there and crossfades into it.
 */
package fr.mirafen.spectra.engine;

import fr.mirafen.spectra.dsp.Sinc;

/** One sample voice: sinc-interpolating readers, two of them crossfaded at splice points while time-stretching. */
final class Voice {
    /**
     * MASK wraps ring indices with a bitwise and, so RING must stay a power of two; each reader's
     * window of frames around its position must fit in it.
     */
    static final int RING = 512, MASK = RING - 1;
    /**
     * Durations in seconds for the end fade, the splice period, the splice crossfade and the
     * splice search radius; at 48000 Hz the first three give 120, 2880 and 480 frames.
     */
    static final float XF_SEC = 0.0025f, SEQ_SEC = 0.060f, XFS_SEC = 0.010f, SEEK_SEC = 0.012f;

    boolean on;
    Sample s;
    private short[] data;
    private int frames;
    private boolean stereo;
    boolean rev;
    int mode;              // 0 oneshot, 1 tempo-stretched oneshot, 2 loop resampled to tempo, 4 song slice; other values stretch the loop to tempo
    int ev;
    long age;
    /**
     * inc is the source frames read per output frame; incTarget is where a glide is heading; semis
     * is the semitone offset currently applied.
     */
    double inc, incTarget, semis;
    /**
     * nom tracks where playback would be at the tempo-true rate nomInc; only stretched voices use
     * it for splicing, ending and loop phase.
     */
    private double nom, nomInc;
    /**
     * Position at which the voice starts ending; grid loops use Double.MAX_VALUE so they never end
     * by position.
     */
    private double endU;
    private boolean loop, endFade, ending, tail;
    private double vbpm, fpb;
    /**
     * rlRead is how many frames from the region start a one-shot may read before fetches return
     * silence.
     */
    private long regionStartFrame, regionLength, rlRead;
    private boolean stretch;      // time-stretch active for this voice
    /**
     * xfLen is zero except during a splice crossfade, when xf counts its frames; seqLeft counts
     * down to the next splice.
     */
    private int seekFrames, seqLeft, xf, xfLen;
    private final int seqFrames, xfFrames, xfsFrames;
    private final Reader readerA = new Reader(), readerB = new Reader();
    /**
     * The two readers swap roles after each splice crossfade.
     */
    private Reader cur = readerA, nxt = readerB;

    private float amp, ampTarget, fade = 1f, fadeStep;
    private float glideK;
    /**
     * Reader.read writes its interpolated frame here, so render must copy these before reading the
     * second reader.
     */
    private float outLeft, outRight;

    // envelope: attack, then hold or exponential decay, then release
    private int stage;
    private static final int ST_ATK = 0, ST_HOLD = 1, ST_DEC = 2, ST_REL = 3;
    private float env, atkStep, decK, relK;
    /**
     * Frames left before release begins; zero means no countdown.
     */
    private long gate;
    private final float sr;

    /**
     * The end-fade length never drops below 8 frames.
     */
    Voice(float sampleRate) { sr = sampleRate; xfFrames = Math.max(8, Math.round(XF_SEC * sampleRate)); seqFrames = Math.round(SEQ_SEC * sampleRate); xfsFrames = Math.round(XFS_SEC * sampleRate); }

    void start(Sample smp, float[] r, int trkMode, double baseSemis, Trig t, int ev, long age) {
        short[] d = smp.data;
        // A sample without data leaves the voice off, so render produces nothing.
        if (d == null) { on = false; return; }
        s = smp; data = d; frames = smp.frames; stereo = smp.channels == 2; mode = trkMode; this.ev = ev; this.age = age; semis = baseSemis;
        rev = TrackType.DEFS[TrackType.REVERSE].index(r[TrackType.REVERSE]) == 1;
        double srRatio = smp.rate / (double) sr;
        double pitchRatio = Math.pow(2.0, baseSemis / 12.0);
        double bpm = Math.max(10.0, t.bpm); vbpm = bpm;
        long lf = smp.loopFrames();
        // Source frames per output frame when the loop plays at its own tempo: loop frames per
        // beat times beats per second, divided by the output rate.
        double spLoop = (double) lf / smp.beats * smp.bpm / 60.0 / sr;
        ending = false;
        boolean declick = false, useStr = false;
        double startPos;
        switch (trkMode) {
            case TrackType.M_SLICE: { // song: one step-sized slice of the loop, chosen by song position or a fixed step
                loop = true;
                regionStartFrame = 0; regionLength = lf; rlRead = lf;
                int loopSteps = smp.beats * 4;
                int songSel = TrackType.DEFS[TrackType.SLICE].index(r[TrackType.SLICE]);
                // A START of exactly 1 would give loopSteps, one past the last step, so it is
                // clamped.
                int offSteps = (int) (clamp01(r[TrackType.START]) * loopSteps); if (offSteps >= loopSteps) offSteps = loopSteps - 1;
                // A SLICE index of 0 follows the song step; any other index picks fixed step
                // index-1. With 16 steps, offset 4 and song step 14 the slice is (4+14) mod 16 =
                // 2.
                long step = songSel == 0 ? floorMod(offSteps + t.songStep, loopSteps)
                                         : floorMod(offSteps + (songSel - 1), loopSteps);
                // Reversal mirrors the step, so step 2 of 16 becomes 13.
                if (rev) step = loopSteps - 1 - step;
                double stepFr = (double) lf / loopSteps;
                tail = smp.tailMix && !rev;
                // Once the song has run a full loop, starting one loop length later puts reads in
                // cycle 1, where the tail frames of the next copy are mixed in.
                startPos = (tail && t.songBeats >= smp.beats ? lf : 0) + step * stepFr;
                // The slice plays at least 5% of a step before fading out.
                endU = startPos + Math.max(0.05f, clamp01(r[TrackType.LENGTH])) * stepFr; endFade = true;
                inc = pitchRatio * spLoop;
                declick = true;
                break;
            }
            case TrackType.M_ONE: case TrackType.M_ONE_ST: {
                loop = false; tail = false;
                long offF = (long) (clamp01(r[TrackType.START]) * frames); if (offF > frames - 1) offF = frames - 1;
                long spanF = (long) Math.ceil(clamp01(r[TrackType.LENGTH]) * (frames - offF));
                // Spans shorter than 32 frames are raised to 32 where the sample has that many
                // frames left.
                if (spanF < 32) spanF = Math.min(32, frames - offF);
                regionStartFrame = offF; regionLength = Math.max(1, spanF);
                inc = srRatio * pitchRatio;
                boolean canUp = regionLength + regionStartFrame < frames - 2, canDown = regionStartFrame > 0;
                // Source frames the end fade consumes, plus one; with 120 fade frames and inc 1.5
                // this is 181.
                long seekL = (long) Math.ceil(xfFrames * inc) + 1;
                endFade = true;
                // with sample data past the region edge, keep reading and fade out there; otherwise fade out before the edge
                if (rev ? canDown : canUp) { rlRead = seekL + regionLength + Sinc.MAX_HALF + 8; endU = regionLength; }
                else { rlRead = regionLength; endU = Math.max(1, regionLength - seekL); }
                // Reversed starts, or starts past frame 0, begin mid-waveform and get the declick
                // attack.
                declick = rev || canDown;
                startPos = 0;
                // nomInc is the rate that matches the track tempo; stretching is used only when
                // the pitched rate differs from it by more than 0.01%, otherwise the voice plays
                // plainly at nomInc.
                if (trkMode == TrackType.M_ONE_ST) { nomInc = srRatio * bpm / smp.bpm; useStr = Math.abs(inc / nomInc - 1) > 1e-4; if (!useStr) inc = nomInc; }
                break;
            }
            default: { // grid
                loop = true;
                int steps = smp.beats * 4;
                // Step offset from START, clamped to the last step.
                int kitStart = (int) (clamp01(r[TrackType.START]) * steps); if (kitStart >= steps) kitStart = steps - 1;
                // Trim length in steps, from 1 to the full loop.
                int trimSteps = Math.max(1, Math.min(steps, Math.round(clamp01(r[TrackType.LENGTH]) * steps)));
                double nomBeats; int startStep;
                // A full-length region keeps the whole loop and enters it at kitStart; a trimmed
                // region begins at kitStart instead and is entered at its own start.
                if (trimSteps == steps) {
                    regionStartFrame = 0; regionLength = lf;
                    tail = smp.tailMix && !rev;
                    startStep = kitStart; nomBeats = smp.beats;
                } else {
                    regionStartFrame = Math.round((double) kitStart * lf / steps); regionLength = Math.max(1, Math.round((double) lf * trimSteps / steps));
                    tail = false;
                    startStep = 0; nomBeats = (double) trimSteps / 4;
                }
                rlRead = regionLength;
                // Maps the song beat phase into the region's beats; with startStep 4, phase 2.5
                // and 4 beats this gives (1 + 2.5) mod 4 = 3.5.
                double nomBeat = (startStep / 4.0 + t.phaseBeats) % nomBeats;
                // Java's % keeps the sign of a negative phase, so it is shifted into range here.
                if (nomBeat < 0.0) nomBeat += nomBeats;
                startPos = regionLength / nomBeats * nomBeat;
                endU = Double.MAX_VALUE; endFade = false;
                fpb = regionLength / nomBeats;
                if (trkMode == TrackType.M_LOOP) { inc = fpb * pitchRatio * bpm / 60 / sr; } // playback rate follows the tempo
                else {
                    // nomInc follows the track tempo while inc keeps the sample's own tempo times
                    // pitch, so pitch changes do not change duration.
                    nomInc = fpb * bpm / 60 / sr;
                    inc = fpb * pitchRatio * smp.bpm / 60 / sr;
                    useStr = Math.abs(inc / nomInc - 1) > 1e-4;
                    if (!useStr) inc = nomInc;
                }
                declick = startPos > 1 && Math.abs(startPos - regionLength) > 1; // starting inside the region
                break;
            }
        }
        stretch = useStr;
        // t.late, clamped to 0..1, pushes both positions forward by that fraction of one frame's
        // advance so a trigger late within a frame starts in phase.
        double startFrac = Math.max(0, Math.min(1, t.late));
        nom = startPos + (stretch ? nomInc : inc) * startFrac;
        double startLate = startPos + inc * startFrac;
        incTarget = inc; glideK = 0;
        // The search radius is measured in source frames, so it uses the sample rate.
        seekFrames = Math.round(SEEK_SEC * smp.rate);
        // Without stretching, seqLeft never reaches zero and no splice happens.
        seqLeft = stretch ? seqFrames : Integer.MAX_VALUE;
        xfLen = 0;
        cur = readerA; nxt = readerB; cur.start(startLate);
        // Accent multiplies by 1.26, velocity is curved by a power of 1.5 and gain in dB becomes
        // linear; velocity 0.5 gives about 0.354.
        amp = ampTarget = (float) ((t.accent ? 1.26 : 1) * Math.pow(Math.max(0, Math.min(1, t.vel)), 1.5) * Math.pow(10, TrackType.DEFS[TrackType.GAIN].real(r[TrackType.GAIN]) / 20.0));
        // Attack knob values below 0.01 mean no attack.
        float attack = r[TrackType.ATTACK] < 0.01f ? 0 : TrackType.DEFS[TrackType.ATTACK].real(r[TrackType.ATTACK]);
        if (declick) attack = Math.max(attack, 0.0025f); // short attack so a start inside the sample doesn't click
        // Decay knob values above 0.985 mean no decay, which leaves decK at 1 and the envelope
        // holding.
        float decay = r[TrackType.DECAY] > 0.985f ? -1 : TrackType.DEFS[TrackType.DECAY].real(r[TrackType.DECAY]);
        float release = TrackType.DEFS[TrackType.RELEASE].real(r[TrackType.RELEASE]);
        // Per-frame multiplier that reaches 0.001 (-60 dB) after decay seconds; 0.5 s at 48000 Hz
        // gives about 0.999712.
        decK = decay > 0 ? (float) Math.exp(Math.log(0.001) / (decay * sr)) : 1f;
        // Release is at least 3 ms so the voice never stops abruptly.
        relK = (float) Math.exp(Math.log(0.001) / (Math.max(0.003f, release) * sr));
        if (attack > 0) { env = 0; atkStep = 1f / (attack * sr); stage = ST_ATK; }
        else { env = 1f; stage = decK < 1f ? ST_DEC : ST_HOLD; }
        gate = t.gate; fade = 1f; fadeStep = 0; on = true;
    }

    /**
     * Refreshes target level and gate without restarting the position or envelope; a releasing
     * voice returns to decay or hold.
     */
    void retrig(Trig t, float[] r) {
        ampTarget = (float) ((t.accent ? 1.26 : 1) * Math.pow(Math.max(0, Math.min(1, t.vel)), 1.5) * Math.pow(10, TrackType.DEFS[TrackType.GAIN].real(r[TrackType.GAIN]) / 20.0));
        gate = t.gate;
        if (stage == ST_REL) stage = decK < 1f ? ST_DEC : ST_HOLD;
    }

    /** Glide pitch toward a new semitone offset: re-derive inc from the semitone difference and slew, don't retrigger the envelope. */
    void glideTo(double targetSemis, Trig t) {
        // Scaling the current inc by the semitone difference keeps any tempo factor already in it.
        incTarget = inc * Math.pow(2.0, (targetSemis - semis) / 12.0);
        semis = targetSemis;
        // One-pole coefficient applied per frame in render.
        glideK = 1f - (float) Math.exp(-1.0 / (0.020 * sr)); // 20ms time constant
        gate = t.gate;
        if (stage == ST_REL) stage = decK < 1f ? ST_DEC : ST_HOLD;
    }

    /** Phase position within the loop buffer in frames [0,regionLength), or -1 if N/A (oneshot/song/fading/released). */
    double loopPhase() {
        if (!on || fadeStep > 0 || !loop || mode == TrackType.M_SLICE || stage == ST_REL) return -1;
        // Stretched voices report nom, so the phase follows tempo rather than the pitched reader.
        double phase = (stretch ? nom : cur.pos) % regionLength;
        if (phase < 0) phase += regionLength;
        return phase;
    }

    /**
     * True when a new trigger matches this voice's sample, mode, pitch, direction and tempo and no
     * glide is running.
     */
    boolean sameSetup(Sample smp, int trkMode, float[] r, double semitones, Trig t) {
        if (smp != s || trkMode != mode || Math.abs(semitones - semis) > 1e-6 || glideK != 0) return false;
        if (TrackType.DEFS[TrackType.REVERSE].index(r[TrackType.REVERSE]) == 1 != rev) return false;
        return Math.abs(vbpm - Math.max(10, t.bpm)) < 1e-3;
    }

    /** Smoothly track a live BPM change for loop modes (mode 4/song is tempo-independent). */
    void setTempo(float bpm) {
        if (!on || !loop || mode == TrackType.M_SLICE) return;
        double b = Math.max(10, bpm);
        if (Math.abs(b - vbpm) < 1e-6) return;
        double pitch = Math.pow(2.0, semis / 12.0);
        // Plain tempo-resampled loops change rate at once, so pitch moves with tempo.
        if (mode == TrackType.M_LOOP) { inc = incTarget = fpb * pitch * b / 60 / sr; }
        else {
            nomInc = fpb * b / 60 / sr;
            double stretched = pitch * fpb * s.bpm / 60 / sr;
            boolean needStr = Math.abs(stretched / nomInc - 1) > 1e-4;
            // Starts stretching mid-play from the reader's position; the first splice comes a full
            // sequence period later.
            if (needStr && !stretch) {
                stretch = true; nom = cur.pos; incTarget = stretched; inc = stretched; seqLeft = seqFrames;
            } else if (!needStr) inc = incTarget = nomInc;
        }
        vbpm = b;
    }

    long regionLength() { return regionLength; }
    long regionStart() { return regionStartFrame; }

    /**
     * Per-frame fade decrement, 1/120 for 2.5 ms at 48000 Hz; a fade already running is only ever
     * made faster.
     */
    void fadeOut(float sec) { float slew = 1f / Math.max(1, sr * sec); if (fadeStep == 0 || slew > fadeStep) fadeStep = slew; }
    void fadeOut() { fadeOut(XF_SEC); }
    boolean fading() { return fadeStep > 0; }
    /**
     * The envelope switches to its exponential release from its current level.
     */
    void release() { if (on && stage != ST_REL) stage = ST_REL; }
    /**
     * Playhead as a fraction of the whole sample, unwrapping loop cycles and mirroring reversed
     * reads.
     */
    float uiPos() {
        double u = stretch ? nom : cur.pos;
        double f;
        if (loop) { f = u % regionLength; if (f < 0) f += regionLength; f = regionStartFrame + (rev ? regionLength - 1 - f : f); }
        else f = rev ? regionStartFrame + regionLength - 1 - u : regionStartFrame + u;
        return (float) Math.max(0, Math.min(1, f / Math.max(1, frames)));
    }

    /**
     * Adds n frames into the buses starting at index off, stopping early once the voice switches
     * off.
     */
    void render(float[] busL, float[] busR, int off, int n) {
        for (int i = 0, x = off; i < n; i++, x++) {
            // The glide snaps to its target once within a relative 1e-7, then stops.
            if (glideK > 0) { inc += (incTarget - inc) * glideK; if (Math.abs(incTarget - inc) < 1e-7 * incTarget) { inc = incTarget; glideK = 0; } }
            if (stretch) {
                if (xfLen > 0) {
                    cur.read(cur.pos);
                    float oldL = outLeft, oldR = outRight;
                    nxt.read(nxt.pos);
                    // Weight rises from 0.5/xfLen toward 1, so the new reader fully takes over on
                    // the last frame.
                    float w = (xf + 0.5f) / xfLen; // linear crossfade from the old reader to the new one
                    outLeft = oldL + (outLeft - oldL) * w;
                    outRight = oldR + (outRight - oldR) * w;
                    cur.pos += inc; nxt.pos += inc;
                    // After the swap, seqLeft is shortened by the crossfade length so splices stay
                    // one sequence period apart.
                    if (++xf >= xfLen) { Reader t = cur; cur = nxt; nxt = t; xfLen = 0; seqLeft = seqFrames - xfsFrames; }
                } else {
                    cur.read(cur.pos);
                    cur.pos += inc;
                    if (--seqLeft <= 0) splice();
                }
                nom += nomInc;
                // Stretched voices end by nominal position, so their length follows the tempo
                // rather than the pitch.
                if (!ending && nom >= endU) beginEnd();
            } else {
                cur.read(cur.pos);
                cur.pos += inc;
                if (!ending && cur.pos >= endU) beginEnd();
            }
            // beginEnd may have switched the voice off on this frame.
            if (!on) return;
            switch (stage) {
                case ST_ATK: env += atkStep; if (env >= 1f) { env = 1f; stage = decK < 1f ? ST_DEC : ST_HOLD; } break;
                // Below 1e-4 (-80 dB) the voice stops.
                case ST_DEC: env *= decK; if (env < 1e-4f) { on = false; return; } break;
                // ST_HOLD: envelope stays constant
                case ST_REL: env *= relK; if (env < 1e-4f) { on = false; return; } break;
            }
            // gate countdown: enter release when it runs out
            if (gate > 0 && --gate == 0 && stage != ST_REL) stage = ST_REL;
            // Level changes from retrig slew by 0.2% of the gap per frame instead of jumping.
            if (amp != ampTarget) amp += (ampTarget - amp) * 0.002f;
            float g = amp * env * fade;
            busL[x] += outLeft * g; busR[x] += outRight * g;
            // The fade runs after mixing, so the final frame is still heard at its last gain.
            if (fadeStep > 0) { fade -= fadeStep; if (fade <= 0) { on = false; return; } }
        }
    }

    private void beginEnd() {
        ending = true;
        if (endFade) fadeOut(); else on = false;
    }

    /**
     * Keeps the fractional part of the current position so the new reader's interpolation phase
     * matches the old one.
     */
    private void splice() {
        double nPos = cur.pos;
        long np = search(nPos, nom);
        double fr = nPos - Math.floor(nPos);
        nxt.start(np + fr);
        xf = 0; xfLen = xfsFrames;
    }

    // Splice search: score a bounded window of reference samples against a bounded region window near the nominal position.
    private final float[] refD = new float[160];
    private final float[] regD = new float[RING];
    private final float[] refF = new float[1100];
    private final float[] regF = new float[1120];

    /**
     * Returns the start position, in the voice's own frame space, whose waveform best continues
     * the frames ahead of refPosL, searching around nomPosL.
     */
    private long search(double refPosL, double nomPosL) {
        // Compares roughly as many source frames as the crossfade consumes, between 64 and 1100.
        int window = (int) Math.min(refF.length, Math.max(64, xfsFrames * inc));
        int smallWindow = Math.min(refD.length, window / 4);
        // Caps the search so candidates plus the compared window fit in regD: with a 120-sum
        // window that is 780 frames each side; at 48000 Hz seekFrames 576 is smaller.
        int seekL = Math.min(seekFrames, (regD.length - smallWindow) * 4 / 2 - 4);
        long refBase = (long) Math.floor(refPosL);
        // coarse pass on sums of 4 frames
        for (int i = 0; i < smallWindow; i++) {
            float sum = 0; for (int k = 0; k < 4; k++) sum += monoAt(refBase + i * 4 + k);
            refD[i] = sum;
        }
        long regionBase = (long) Math.floor(nomPosL) - seekL;
        // Candidates are 4 frames apart spanning twice seekL; 576 gives 289.
        int scoreCount = seekL * 2 / 4 + 1, regionNeeded = Math.min(regD.length, scoreCount + smallWindow);
        for (int i = 0; i < regionNeeded; i++) {
            float sum = 0; for (int k = 0; k < 4; k++) sum += monoAt(regionBase + i * 4 + k);
            regD[i] = sum;
        }
        // If nothing scores higher, the middle candidate, the nominal position itself, is kept.
        double best = -1e30; int bestI = scoreCount / 2;
        double regEnergy = 0;
        for (int i = 0; i < smallWindow; i++) regEnergy += (double) regD[i] * regD[i];
        for (int i = 0; i < scoreCount; i++) {
            if (i + smallWindow > regionNeeded) break;
            double dot = 0; for (int k = 0; k < smallWindow; k++) dot += (double) (refD[k] * regD[i + k]);
            // Dividing only by the candidate's energy is enough because the reference energy is
            // the same for every candidate.
            double score = dot / Math.sqrt(1e-9 + regEnergy);
            if (score > best) { best = score; bestI = i; }
            // Slides the candidate energy one sum forward instead of recomputing it.
            if (i + smallWindow < regionNeeded) regEnergy += (double) regD[i + smallWindow] * regD[i + smallWindow] - (double) regD[i] * regD[i];
            // Float rounding in the sliding update can go slightly negative.
            if (regEnergy < 0) regEnergy = 0;
        }
        long resultAbs = regionBase + bestI * 4L;
        // fine pass: single frames within 4 frames either side of the coarse match
        int refLen = Math.min(window, refF.length);
        for (int i = 0; i < refLen; i++) refF[i] = monoAt(refBase + i);
        long fineBase = resultAbs - 4;
        // Nine single-frame offsets, four on each side of the coarse match.
        int maxP = 8, totalLen = Math.min(regF.length, refLen + maxP + 1);
        for (int i = 0; i < totalLen; i++) regF[i] = monoAt(fineBase + i);
        best = -1e30;
        for (int p = 0; p <= maxP; p++) {
            if (p + refLen > totalLen) break;
            double dot = 0, e = 0;
            for (int i = 0; i < refLen; i++) { float mv = regF[p + i]; dot += (double) (refF[i] * mv); e += (double) mv * mv; }
            double score = dot / Math.sqrt(1e-9 + e);
            if (score > best) { best = score; resultAbs = p + fineBase; }
        }
        return resultAbs;
    }

    /**
     * Mono value at a position, wrapping loops like Reader.fetch so splice matching sees what
     * playback will hear.
     */
    private float monoAt(long fidx) {
        if (loop) {
            long m = floorDiv(fidx, regionLength);
            long rawSrc = fidx - regionLength * m;
            long srcIdx = regionStartFrame + (rev ? regionLength - 1 - rawSrc : rawSrc);
            float val = frame(srcIdx);
            // In the tail case, cycle 1 adds the frame one region length later and cycle 2 or more
            // also adds the frame two lengths later.
            if (tail && m >= 1) {
                long t1 = srcIdx + regionLength;
                if (t1 < frames) val += frame(t1);
                if (m >= 2 && t1 + regionLength < frames) val += frame(t1 + regionLength);
            }
            return val;
        } else {
            // One-shots are silent outside the readable span.
            if (fidx < 0 || fidx >= rlRead) return 0;
            long srcIdx = rev ? regionStartFrame + regionLength - 1 - fidx : regionStartFrame + fidx;
            return frame(srcIdx);
        }
    }

    private float frame(long idx) {
        if (idx < 0 || idx >= frames) return 0;
        int i = (int) idx;
        // Stereo frames sum both channels, each scaled to about ±1.
        if (stereo) return (data[i * 2] + data[i * 2 + 1]) * (1f / 32768f);
        return data[i] * (1f / 32768f);
    }

    /**
     * Rounds toward negative infinity: floorDiv(-1, 16) is -1, so floorMod(-1, 16) is 15.
     */
    static long floorDiv(long a, long b) { long q = a / b; return (a % b != 0 && (a < 0) != (b < 0)) ? q - 1 : q; }
    static long floorMod(long a, long b) { return a - floorDiv(a, b) * b; }
    static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /**
     * Keeps decoded frames in a ring indexed by position & MASK; next is the next position to
     * fetch, and loopCycle/loopPos follow loop wrapping incrementally to avoid a division per
     * frame.
     */
    final class Reader {
        final float[] left = new float[RING], right = new float[RING];
        long next;
        private long loopCycle, loopPos;
        double pos;
        /**
         * Caches the inc for which scaleIndex was looked up, so the kernel table is looked up only
         * when inc changes.
         */
        private double scaleSp = -1;
        private int scaleIndex = 1;

        /**
         * Fills the ring from MAX_HALF frames before p to MAX_HALF after it.
         */
        void start(double p) {
            pos = p; next = (long) Math.floor(p) - Sinc.MAX_HALF;
            if (loop) { loopCycle = floorDiv(next, regionLength); loopPos = next - loopCycle * regionLength; }
            long warm = (long) Math.floor(p) + Sinc.MAX_HALF;
            while (next <= warm) fetch();
        }
        private void fetch() {
            long idx = next++; float l, r = 0;
            if (loop) {
                long pl = loopPos, cyc = loopCycle;
                // Position and cycle are captured before advancing, so this frame uses its own
                // cycle.
                if (++loopPos >= regionLength) { loopPos = 0; loopCycle++; }
                long src = regionStartFrame + (rev ? regionLength - 1 - pl : pl);
                if (src >= 0 && src < frames) { int fi = (int) src; if (stereo) { l = data[fi * 2] * (1f / 32768f); r = data[fi * 2 + 1] * (1f / 32768f); } else l = r = data[fi] * (1f / 32768f); }
                else l = 0;
                // Mixes one frame from each later cycle up to the current cycle, at most two,
                // stopping at the sample's end.
                if (tail && cyc >= 1) { for (int u = 1; u <= 2; u++) { if (u > cyc) break; long t2 = src + (long) u * regionLength; if (t2 >= frames || t2 < 0) break; int ti = (int) t2; if (stereo) { l += data[ti * 2] * (1f / 32768f); r += data[ti * 2 + 1] * (1f / 32768f); } else { float m = data[ti] * (1f / 32768f); l += m; r += m; } } }
            } else if (idx >= 0 && idx < rlRead) {
                long src = rev ? regionStartFrame + regionLength - 1 - idx : regionStartFrame + idx;
                if (src >= 0 && src < frames) { int fi = (int) src; if (stereo) { l = data[fi * 2] * (1f / 32768f); r = data[fi * 2 + 1] * (1f / 32768f); } else l = r = data[fi] * (1f / 32768f); }
                else l = 0;
            } else l = 0;
            int i = (int) (idx & MASK); left[i] = l; right[i] = r;
        }
        /**
         * Interpolates the frame at fractional position p into outLeft/outRight, fetching ahead as
         * needed.
         */
        void read(double p) {
            long base = (long) Math.floor(p); float phase = (float) (p - base);
            // At or below unit rate no band-limiting is needed, so a fixed 32-tap kernel is used.
            if (inc <= 1) {
                // 32-tap table with 512 phases
                long warm = base + 16;
                while (next <= warm) fetch();
                int phaseSmp = (int) (phase * 512f); if (phaseSmp >= 512) phaseSmp = 511;
                // The D table, scaled by the fraction between phases, refines the weights between
                // the 512 tabulated phases.
                float frac = phase * 512f - phaseSmp; int tidx = phaseSmp * 32;
                // The 32 taps cover frames base-15 through base+16.
                int ti = (int) ((base - 15) & MASK);
                float accL = 0, accR = 0, w;
                float[] tp = Sinc.T, td = Sinc.D;
                if (stereo) {
                    float sumL = 0, sumR = 0;
                    for (int i = 0; i < 32; i++) {
                        w = tp[tidx + i] + td[tidx + i] * frac; int x = (ti + i) & MASK;
                        sumL += left[x] * w; sumR += right[x] * w;
                    }
                    accL = sumL; accR = sumR;
                } else {
                    float sum = 0;
                    for (int i = 0; i < 32; i++) {
                        w = tp[tidx + i] + td[tidx + i] * frac; int x = (ti + i) & MASK;
                        sum += w * left[x];
                    }
                    accL = accR = sum;
                }
                outLeft = accL; outRight = accR;
            } else {
                // widened kernel for downsampling, 128 phases
                if (inc != scaleSp) { scaleSp = inc; scaleIndex = Sinc.scaleIndex(inc); }
                float[] tp = Sinc.TS[scaleIndex];
                float[] td = Sinc.DS[scaleIndex];
                int taps = Sinc.TAPS_S[scaleIndex], half = taps >> 1;
                long warm = base + half;
                while (next <= warm) fetch();
                int phaseSmp = (int) (phase * 128f); if (phaseSmp >= 128) phaseSmp = 127;
                float frac = phase * 128f - phaseSmp; int tidx = phaseSmp * taps;
                // Taps cover frames base-(half-1) through base+half, matching the warm-up bound.
                int ti = (int) ((base - (half - 1)) & MASK);
                float accL = 0, accR = 0, w;
                if (stereo) {
                    float sumL = 0, sumR = 0;
                    for (int i = 0; i < taps; i++) {
                        w = tp[tidx + i] + td[tidx + i] * frac; int x = (ti + i) & MASK;
                        sumL += left[x] * w; sumR += right[x] * w;
                    }
                    accL = sumL; accR = sumR;
                } else {
                    float sum = 0;
                    for (int i = 0; i < taps; i++) {
                        w = tp[tidx + i] + td[tidx + i] * frac; int x = (ti + i) & MASK;
                        sum += w * left[x];
                    }
                    accL = accR = sum;
                }
                outLeft = accL; outRight = accR;
            }
        }
    }
}
