package fr.mirafen.spectra.engine;

import fr.mirafen.spectra.dsp.DspMath;
import fr.mirafen.spectra.dsp.Noise;
import fr.mirafen.spectra.dsp.Svf;
import fr.mirafen.spectra.engine.fx.Delay;
import fr.mirafen.spectra.engine.fx.Master;
import fr.mirafen.spectra.engine.fx.Pump;
import fr.mirafen.spectra.engine.fx.Reverb;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The audio engine: a multi-track sequencer and mixer.
 * Call {@link #render(float[], float[], int, int)} repeatedly; each call fills
 * {@code frames} samples of separate left/right buffers from the current
 * pattern, applying the effects and mixing in jam/grid notes.
 */
public final class Engine {

    // ---- 24 PPQN transport --------------------------------------------------
    public static final int TPS = 24;     // clock ticks per sixteenth-note step
    /**
     * Number of samples per render sub-block, and the size of every scratch buffer below; render()
     * never passes more than this to renderBlock.
     */
    public static final int BLOCK = 64;
    private static final int NT = TrackType.COUNT;
    public static final float HEADROOM = 0.3548f;   // per-track internal headroom

    private final SamplerTrack[] trk = new SamplerTrack[NT];
    public final float sr;
    private final Voice preview;              // off-transport library audition
    static final float PREVIEW_GAIN = 0.5f;   // -6 dB

    // resolved "effective" params per track (block-rate)
    private final float[][] eff = new float[NT][TrackType.NPARAM];
    private final int[] lockStep = new int[NT];            // -1 = no lock/note active
    private final TrackPattern[] lockSrc = new TrackPattern[NT];

    // scratch buffers (reused; no allocation in render)
    private final float[][] tl = new float[NT][BLOCK];
    private final float[][] tr = new float[NT][BLOCK];
    private final float[] busL = new float[BLOCK];
    private final float[] busR = new float[BLOCK];
    private final float[] revIn = new float[BLOCK];
    private final float[] dlyIn = new float[BLOCK];
    private final float[] pumpEnv = new float[BLOCK];
    private final float[] fxL = new float[BLOCK];
    private final float[] fxR = new float[BLOCK];
    private final Trig trig = new Trig();

    // live-mixer smoothed scalars, per track (engine-thread only)
    private final float[] gSm = new float[NT];     // gain (level^2 * internal headroom)
    private final float[] mSm = new float[NT];     // mute gate (0/1) - click-free mute/solo
    private final float gCoef, mCoef;

    // transport / sequencing
    // UI/store requests a new project
    private final AtomicReference<Project> pending = new AtomicReference<Project>();
    private Project prj;
    private int patIdx;                    // currently playing pattern index
    private volatile int queued = -1;      // pending pattern for next boundary
    private boolean playing;
    private float lastBpm = -1f;
    private double spt;                    // samples per tick (derived from bpm)
    private int step, tick;
    private long absTick, patStartTick;
    private double nextTick;               // samples until next tick fires
    private int patLoops;                  // completed loops of patIdx since it was selected
    private int chainPos, chainRepCount;   // song-chain cursor (active only while chainOn)
    public volatile int uiLoops;           // UI mirror of patLoops
    public volatile int uiChainPos;        // UI mirror of chainPos
    public volatile int uiChainRep;        // UI mirror of chainRepCount

    // per-track probability roll memory (re-rolled once per step)
    private final boolean[] probPass = new boolean[NT];
    private final int[] probStep = new int[NT];
    private final boolean[] lastSlide = new boolean[NT];
    private final int[] lastNote = new int[NT];               // roll re-strike pitch
    private final Noise rng = new Noise(24263);

    // two global LFOs + per-track mod-matrix results (engine thread)
    private final float[] lfoVal = new float[2];   // -1..+1
    private final float[] lfoSm = new float[2];    // smoothed
    private final double[] lfoPh = new double[2];  // free-run phase (cycle count)
    private final long[] lfoCycle = new long[2];   // random-shape cycle tracking
    private final float[] lfoRndA = new float[2];
    private final float[] lfoRndB = new float[2];
    private final float[] modLevel = new float[NT];
    private final float[] modPan = new float[NT];
    private final float[] plSm = new float[NT];   // smoothed pan gains
    private final float[] prSm = new float[NT];
    private final Svf[] tfL = new Svf[NT];
    private final Svf[] tfR = new Svf[NT];
    private final float[] tfSm = new float[NT];
    private float modFilter, modPump;
    public final float[] uiLfo = new float[2];     // UI mirror of lfoSm

    // live-mode loop rolling: ticks to re-strike while active (0 = off)
    public volatile int rollTicks;
    public volatile int rollMask;                  // bit per track allowed to roll

    // per-(track,step) swallow list: a step recorded inside its own grid cell
    // must not also play (the keyboard double-hit). Valid until absTick expires.
    private final int[] skipStep = new int[NT];
    private final long[] skipUntil = new long[NT];

    // jam / grid events through a thread-safe ring
    private static final int EV_ON = 1, EV_OFF = 2, EV_REC = 1 << 24;
    private final int[] evq = new int[512];
    private volatile int evHead, evTail;
    /**
     * Lock-free ring for the UI-to-audio events. One slot always stays empty, so at most 511
     * events are queued; a push onto a full ring is dropped silently.
     */
    private void push(int ev) { int tail = evTail; int t = (tail + 1) % evq.length; if (t != evHead) { evq[tail] = ev; evTail = t; } }

    // library audition: one-shot through a preview voice, off-transport.
    private final float[] previewP = new float[TrackType.NPARAM];
    private final Trig previewTrig = new Trig();
    private volatile int previewReq = -2;          // -2 none, -1 stop, >=0 sample id (ui thread)
    public volatile int uiPreview = -1;            // id being previewed (render thread)
    public volatile float uiPreviewPos = -1f;      // its playhead

    // UI readouts (written by the audio thread, read by the UI thread)
    public final int[] uiStep = new int[NT];   // per-track pattern step
    public final int[] uiTrig = new int[NT];
    public final float[] uiMeter = new float[NT];
    public volatile int uiPattern;
    public volatile int uiGlobalStep = -1;
    public volatile boolean uiPlaying;
    public int uiSample(int t) { return trk[t].uiSample; }
    public float uiPos(int t) { return trk[t].uiPos; }

    // shared FX: reverb, delay, pump and master bus
    private final Reverb rev;
    private final Delay dly;
    private final Pump pump;
    public final Master master;

    /** Optional multi-track output split: after each block's effect
     *  processing, one callback delivers every track stream plus the shared FX
     *  returns. The arrays are reused across blocks: consume or copy
     *  synchronously. Track streams hold the same samples the engine mixer
     *  summed into its bus. */
    public interface StemSink {
        void stems(float[][] trackL, float[][] trackR, float[] fxL, float[] fxR, int frames);
    }
    private StemSink stemSink;
    public void setStemSink(StemSink s) { stemSink = s; }

    public Engine(float sampleRate, Project initial) {
        this.sr = sampleRate;
        for (int t = 0; t < NT; t++) {
            trk[t] = new SamplerTrack(sampleRate);
            lockStep[t] = -1;
            mSm[t] = 1f; gSm[t] = 1f;
            prSm[t] = 1f; plSm[t] = 1f;
            tfL[t] = new Svf();
            tfR[t] = new Svf();
            skipStep[t] = -1;
            lastNote[t] = 60;
        }
        preview = new Voice(sampleRate);
        for (int i = 0; i < 16; i++) previewP[i] = TrackType.DEFS[i].def;
        rev = new Reverb(sampleRate);
        dly = new Delay(sampleRate);
        pump = new Pump(sampleRate);
        master = new Master(sampleRate);
        // per-track gain glides over ~10 ms; mute/solo gates over ~4 ms (one-pole)
        gCoef = 1f - (float) Math.exp(-1.0 / (0.010 * sampleRate));
        mCoef = 1f - (float) Math.exp(-1.0 / (0.004 * sampleRate));
        install(initial);
        Arrays.fill(uiStep, -1);
    }

    /** UI thread may request a new project; applied at the next render block. */
    public void setProject(Project p) { pending.set(p); }

    public Project project() { Project p = pending.get(); return p != null ? p : prj; }

    // -- transport (UI-thread requests, audio-thread execution: no tick race) -
    private volatile int transportReq;     // 0 none, 1 play, 2 stop
    public void play() { transportReq = 1; }
    public void stop() { transportReq = 2; }
    public boolean isPlaying() { return uiPlaying; }
    public void queuePattern(int idx) { queued = idx; }
    public int queuedPattern() { return queued; }

    // -- jam / grid notes (thread-safe) --------------------------------------
    public void noteOn(int track, int midi, int velocity) { noteOn(track, midi, velocity, false); }
    public void noteOn(int track, int midi, int velocity, boolean record) {
        // Packed event layout: type in bits 0-3, track in bits 4-7, MIDI note in bits 8-14,
        // velocity in bits 16-22, record flag at bit 24. drainEvents reads the track back with a
        // 0xf mask, so only track numbers 0-15 survive, and it discards any at or above NT.
        push(EV_ON | (record ? EV_REC : 0) | (track << 4) | ((midi & 0x7f) << 8) | ((velocity & 0x7f) << 16));
    }
    public void noteOff(int track) { push(EV_OFF | (track << 4)); }

    /** Audition a library sample off-transport through the preview voice (-1 = stop). */
    public void preview(int sampleId) { previewReq = sampleId < 0 ? -1 : sampleId; }

    private void install(Project p) {
        prj = p;
        for (SamplerTrack t : trk) t.reset();
        boolean anySolo = false;
        for (Project.Track c : p.tracks) anySolo |= c.solo;
        for (int t = 0; t < NT; t++) {
            lockStep[t] = -1;
            lastSlide[t] = false;
            System.arraycopy(p.tracks[t].p, 0, eff[t], 0, 16);
            // snap the mixer smoothers to the new project
            Project.Track c = p.tracks[t];
            float lv = Math.max(0, Math.min(1, c.level)), gl = lv / 0.8f;
            // Smoothers are snapped to the new project's targets so the new mix does not glide in
            // from the previous project's gains.
            gSm[t] = gl * gl * HEADROOM;
            mSm[t] = (c.mute || (anySolo && !c.solo)) ? 0f : 1f;
            float pa = Math.max(-1, Math.min(1, c.pan));
            plSm[t] = Math.min(1f, 1f - pa); prSm[t] = Math.min(1f, pa + 1f);
            // snap the sweep filter
            tfSm[t] = eff[t][TrackType.P_FILTER] * 2 - 1;
        }
        rev.reset(); dly.reset(); master.reset();
        patIdx = p.current; lastBpm = -1;
        if (playing) startTransport();
    }

    /** Place the read head on the first step of the current pattern. */
    private void startTransport() {
        playing = true;
        tick = step = 0;
        absTick = patStartTick = 0;
        nextTick = 0;
        chainPos = chainRepCount = patLoops = uiLoops = 0;
        uiChainPos = uiChainRep = 0;
        patIdx = (prj.chainOn && prj.chainLength() > 0) ? prj.chain[0] : prj.current;
        prj.current = patIdx;
        for (int t = 0; t < NT; t++) lastSlide[t] = false;
    }

    private void handleTransport() {
        int r = transportReq;
        if (r == 0) return;
        transportReq = 0;
        if (r == 1) {                       // start: restart from the top
            // A short 10 ms fade clears voices still sounding, so a restart from the top does not
            // click.
            for (SamplerTrack t : trk) t.stopAll(0.01f);
            startTransport();
        } else {                            // stop: release sustained voices, clear UI
            playing = false;
            for (SamplerTrack t : trk) t.stopAll(0.08f);
            Arrays.fill(uiStep, -1);
            uiGlobalStep = -1;
        }
        uiPlaying = playing;
    }

    /** The song-time beat head (= what the next sample computes as songBeats). */
    private double nowBeats() {
        // absTick has already moved past the last fired tick, and nextTick/spt is the part of the
        // next tick still ahead. Dividing by 96 (24 ticks x 4 steps) converts ticks into beats.
        return playing ? Math.max(0, (absTick - nextTick / spt) / (TPS * 4.0)) : 0;
    }

    private void drainEvents() {
        while (evHead != evTail) {
            int ev = evq[evHead];
            evHead = (evHead + 1) % evq.length;
            int type = ev & 0xf, t = (ev >> 4) & 0xf;
            if (t >= NT) continue;
            if (type == EV_ON) {
                int note = (ev >> 8) & 0x7f, vel = (ev >> 16) & 0x7f;
                // record-arm: write the note into the grid at the nearest step
                if ((ev & EV_REC) != 0 && playing) record(t, note, vel);
                refreshEff(t);
                lastNote[t] = note; // roll re-strike pitch
                Trig g = trig;
                g.reset();
                g.vel = vel / 127f;
                g.note = note;
                g.gate = -1;
                g.bpm = lastBpm > 0 ? lastBpm : prj.bpm;
                g.songBeats = g.phaseBeats = nowBeats();
                // Four sixteenth steps per beat (24/6). The 1e-6 keeps a position that lands
                // exactly on a step from flooring to the step before.
                g.songStep = (long) Math.floor(g.songBeats * (TPS / 6.0) + 1e-6);
                play(t, g);
            } else if (type == EV_OFF) {
                trk[t].release();
            }
        }
    }

    /** Audition control: drain requests and feed the preview voice. */
    private void handlePreview() {
        int req = previewReq;
        if (req == -2) return;
        previewReq = -2;
        if (req < 0) { if (preview.on) preview.fadeOut(0.03f); return; }
        Sample s = SampleBank.get(req);
        if (s == null || s.data == null) return;
        SampleBank.touch(req);
        if (preview.on) preview.fadeOut();
        previewTrig.reset();
        previewTrig.vel = 1f;
        previewTrig.bpm = s.bpm;
        preview.start(s, previewP, 0, 0, previewTrig, 0, 0);
        uiPreview = req;
    }

    /** Re-derive the tick length and retune the tracks; called only on a BPM
     *  change so a static tempo costs nothing. */
    private void setTempo(float bpm) {
        lastBpm = bpm;
        // Example: at 48000 Hz and 120 BPM, 48000*60 / (120*4*24) = 250 samples per tick, or 6000
        // samples per sixteenth step.
        spt = sr * 60.0 / (bpm * 4.0 * TPS);
        for (SamplerTrack t : trk) t.setTempo(bpm);
    }

    /** Block-rate globals: tempo -> per-tick advance, FX params, pattern selection. */
    private void updateGlobals() {
        Project.Fx fx = prj.fx;
        float bpm = Math.max(40f, Math.min(300f, prj.bpm));
        if (bpm != lastBpm) setTempo(bpm);

        rev.set(fx.revSize, fx.revDecay, fx.revDamp, fx.revPre);
        dly.set(fx.dlyDiv, bpm, fx.dlyFb, fx.dlyTone);
        pump.set(bpm, fx.pumpRelease, fx.pumpShape);
        master.set(fx.filter, fx.comp, fx.drive, fx.loud, fx.volume);

        // pattern selection applied immediately while stopped
        if (!playing) {
            int q = queued;
            // While stopped, a queued pattern takes effect immediately; while playing,
            // endOfPattern applies it at the loop boundary.
            if (q >= 0) { queued = -1; prj.current = q; patIdx = q; }
        }
    }

    /** Core render: fills outL/outR[offset .. offset+frames). */
    public void render(float[] outL, float[] outR, int offset, int frames) {
        // Taken and cleared in one step, so a request made meanwhile waits for the next block.
        Project p = pending.getAndSet(null);
        if (p != null) install(p);
        handleTransport();
        updateGlobals();
        drainEvents();
        handlePreview();

        int done = 0;
        while (done < frames) {
            int n = Math.min(BLOCK, frames - done);
            if (playing) {
                // A tick that is due fires before any audio, and continue re-checks at once, so
                // several ticks can fire back to back. Otherwise the block is cut short at the
                // next tick, so every trigger starts on a sub-block boundary.
                if (nextTick <= 1e-9) { onTick(); nextTick += spt; continue; }
                else n = Math.min(n, (int) Math.ceil(nextTick));
            }
            renderBlock(outL, outR, offset + done, n);
            done += n;
            // After onTick, nextTick can sit slightly below zero. That overshoot is what fire()
            // and fireRoll() report as g.late.
            if (playing) nextTick -= n;
        }
        uiPattern = patIdx;             // UI readout: drawn pattern = the playing one
    }

    /** Resolve effective block params: base -> lock -> matrix. */
    private void refreshEff(int t) {
        float[] ep = eff[t];
        System.arraycopy(prj.tracks[t].p, 0, ep, 0, TrackType.NPARAM);
        int ls = lockStep[t];
        TrackPattern tp = lockSrc[t];
        if (ls >= 0 && tp != null) {
            // Four lock slots per step; a slot whose param index is outside 0-15 is ignored.
            int k = ls * TrackPattern.LOCKS;
            for (int i = 0; i < TrackPattern.LOCKS; i++) {
                int pm = tp.lockP[k + i];
                if (pm >= 0 && pm < TrackType.NPARAM) ep[pm] = tp.lockV[k + i];
            }
        }
        // modulation matrix: LFO routes onto track params (param 0 excluded)
        for (Project.Route r : prj.routes)
            if (r.src >= 0 && r.track == t && r.param < TrackType.NPARAM
                    && r.param != TrackType.SAMPLE) {
                float v = ep[r.param] + r.amount * lfoSm[r.src & 1];
                if (v < 0f) v = 0f; else if (v > 1f) v = 1f;
                ep[r.param] = v;
            }
    }

    /** Write a recorded note at the step nearest the current play position
     *  and, if that step's trigger still lies ahead, swallow it once so the
     *  recorded hit never doubles. */
    private void record(int track, int note, int vel) {
        Project.Pattern pat = prj.patterns[patIdx];
        // Play position in ticks, including the fraction of the current tick already rendered.
        // Example: step 3, tick 20, half a tick pending gives 3*24+20-0.5 = 91.5, which rounds to
        // step 4.
        double fine = step * TPS + tick - nextTick / spt;
        int stepF = (int) Math.round(fine / TPS);      // nearest step, continuous beats
        int posF = stepF % pat.length;
        if (posF < 0) posF += pat.length;
        int slot = stepF;
        TrackPattern tp = pat.t[track];
        // Each track indexes its own length, so a track shorter or longer than the pattern keeps
        // cycling across loops (polymeter). The same formula is used in onTick so the recorded
        // cell is the one that will be read back.
        int cell = (int) (((long) patLoops * pat.length + slot) % Math.max(1, tp.length));
        tp.flags[cell] |= TrackPattern.ON;
        tp.vel[cell] = (byte) Math.max(1, Math.min(127, vel));
        tp.prob[cell] = 100;
        tp.micro[cell] = 0;
        tp.note[cell] = (byte) note;
        int sw = (slot & 1) == 1 ? swingTicks() : 0;
        // Swallow only when the cell's swung trigger time is still ahead of the play position. If
        // its trigger has already passed, the live hit was the only one anyway.
        if (sw + slot * (double) TPS > fine - 0.5) {
            skipStep[track] = posF;
            // The swallow expires one step (24 ticks) after recording, so a skip never lingers
            // into a later loop.
            skipUntil[track] = absTick + TPS;
        }
    }

    /** Run the two global LFOs one render block: advance + shape, then rebuild
     *  the per-track modulation values the mod-matrix routes act on. */
    private void updateLfos(int frames) {
        double beatsPerSample = Math.max(40f, lastBpm) / 60.0 / sr;
        double beatPos = playing ? (absTick - nextTick / spt) / (TPS * 4.0) : 0; // song beats
        // One-pole coefficient applied once per block, giving about a 3 ms time constant at any
        // block size.
        float smooth = 1f - (float) Math.exp(-frames / (0.003 * sr));

        for (int l = 0; l < 2; l++) {
            Project.Lfo lf = prj.lfos[l];
            int ri = Math.max(0, Math.min(Project.Lfo.RATE_BEATS.length - 1, lf.rate));
            double beatsPerCycle = Project.Lfo.RATE_BEATS[ri];
            double cyc;
            if (lf.free || !playing) {
                cyc = (lfoPh[l] += frames * beatsPerSample / beatsPerCycle);
            } else cyc = lfoPh[l] = beatPos / beatsPerCycle; // synced to song position
            long idx = (long) Math.floor(cyc);
            float ph = (float) (cyc - idx);
            // New random target once per cycle. The old target becomes the start of the
            // interpolation for the smooth-random shape.
            if (idx != lfoCycle[l]) {
                lfoCycle[l] = idx;
                lfoRndA[l] = lfoRndB[l];
                lfoRndB[l] = rng.next01() * 2f - 1f;
            }
            float v;
            switch (lf.shape) {
                case Project.Lfo.SINE: v = DspMath.sin01(ph); break;
                case Project.Lfo.TRI: v = ph < 0.5f ? 4f * ph - 1f : 3f - 4f * ph; break;
                case Project.Lfo.SAW_DOWN: v = 1f - 2f * ph; break; // saw
                case Project.Lfo.SAW_UP: v = 2f * ph - 1f; break; // ramp
                case Project.Lfo.SQUARE: v = ph < 0.5f ? 1f : -1f; break;
                case Project.Lfo.RANDOM: v = lfoRndB[l]; break; // stepped random
                default: // smoothly interpolated stepped random
                    // Cosine ease from 0 to 1 across the cycle, so the smooth-random shape glides
                    // from lfoRndA to lfoRndB with no step.
                    float e = 0.5f - 0.5f * DspMath.sin01(0.5f * ph + 0.25f);
                    v = lfoRndA[l] + (lfoRndB[l] - lfoRndA[l]) * e;
            }
            lfoVal[l] = v;
            lfoSm[l] += (v - lfoSm[l]) * smooth;
            uiLfo[l] = lfoSm[l];
        }

        // fold the routes into per-track level/pan and bus modulation
        Arrays.fill(modLevel, 0f);
        Arrays.fill(modPan, 0f);
        modFilter = 0f;
        modPump = 0f;
        for (Project.Route r : prj.routes) {
            if (r.src < 0) continue;
            float amt = r.amount * lfoSm[r.src & 1]; // source: LFO
            if (r.track < NT) {
                if (r.param == Project.Route.P_LEVEL) modLevel[r.track] += amt;
                else if (r.param == Project.Route.P_PAN) modPan[r.track] += amt;
            } else if (r.track == NT) {
                if (r.param == Project.Route.G_FILTER) modFilter += amt;       // BUS FILTER
                else if (r.param == Project.Route.G_PUMP) modPump += amt;    // PUMP DEPTH
            }
        }
        float filter = prj.fx.filter + modFilter;
        if (filter < -1f) filter = -1f; else if (filter > 1f) filter = 1f;
        master.setFilter(filter);
    }

    /** Swing offset in ticks for odd 16th-steps (+-half a step at full swing). */
    private int swingTicks() { return Math.round(prj.swing * (TPS * 0.5f)); }

    /** Clock tick: fire triggers for any track whose step lands on this tick. */
    private void onTick() {
        Project.Pattern pat = prj.patterns[patIdx];
        for (int t = 0; t < NT; t++) // expire stale swallows
            if (skipStep[t] >= 0 && absTick > skipUntil[t]) skipStep[t] = -1;
        int phashTicks = step * TPS + tick;
        int sw = swingTicks();
        int roll = rollTicks;
        int rollMask = this.rollMask;

        for (int t = 0; t < NT; t++) {
            // LOOP ROLL (live-mode): on the cadence, re-strike every rolling
            // track's last note instead of reading the grid
            if (roll > 0 && (rollMask & (1 << t)) != 0) {
                if (absTick % roll == 0) fireRoll(t);
                continue;
            }
            TrackPattern tp = pat.t[t];
            int len = Math.max(1, tp.length);
            // scan the neighbouring steps: swing and micro-timing can move a
            // step's trigger into this tick
            for (int sp = Math.max(0, step - 1); sp <= Math.min(pat.length - 1, step + 1); sp++) {
                int gi = (int) (((long) patLoops * pat.length + sp) % len);
                if ((tp.flags[gi] & TrackPattern.ON) == 0) continue;
                int na = sp * TPS + ((sp & 1) == 1 ? sw : 0) + tp.micro[gi];
                int rcf = tp.ratchet[gi]; if (rcf < 1) rcf = 1;
                // Ratchet sub-hits are spread over one step. Example: ratchet 3 gives div 8, so
                // hits land at offsets 0, 8 and 16. Ratchet 5 gives div 4, so the hits occupy 20
                // ticks and the last 4 stay silent.
                int div = TPS / rcf;
                int r = phashTicks - na;
                // elapsed against the swung-then-humanized time
                if (r < 0 || r >= rcf * div) continue;
                if (r % div != 0) continue;
                // Only the first sub-hit is swallowed; any ratchet repeats of a recorded step
                // still play.
                if (r == 0 && skipStep[t] == sp) { skipStep[t] = -1; continue; }
                fire(t, pat, tp, gi, sp, na, r / div, rcf, div);
            }
        }

        // With pumpSource 1, the pump fires on every fourth step (each beat), independent of what
        // the tracks play.
        if (prj.fx.pumpSource == 1 && tick == 0 && (step & 3) == 0) pump.trigger(); // 4/4 kick

        absTick++;
        if (++tick >= TPS) {
            tick = 0;
            if (++step >= pat.length) {
                step = 0;
                endOfPattern();
            }
        }
        // the playhead readout mirrors each track's position in its own length
        Project.Pattern dp = prj.patterns[patIdx];
        for (int t = 0; t < NT; t++)
            uiStep[t] = (int) (((long) patLoops * dp.length + step) % Math.max(1, dp.t[t].length));
        uiGlobalStep = step;
    }

    /** Loop boundary tail: song-chain advance, else queued launch, else repeat. */
    private void endOfPattern() {
        int q = queued;
        int nxt = patIdx;
        boolean keepLoops;
        if (prj.chainOn && prj.chainLength() > 0) {
            int len = prj.chainLength();
            if (chainPos >= len) chainPos = 0; // list shrank under the cursor
            // rep(chainPos) is the number of loops a chain slot plays before the cursor moves on.
            // chainRepCount counts loops completed in the current slot.
            if (++chainRepCount >= prj.rep(chainPos)) { // slot finished — advance
                keepLoops = len == 1; // a one-slot chain keeps counting its loops
                chainPos = (chainPos + 1) % len;
                chainRepCount = 0;
            } else keepLoops = true; // mid-rep hold: keep counting
            nxt = prj.chain[chainPos];
            if (q >= 0) queued = -1; // chain owns selection; a manual queue is consumed
        } else {
            keepLoops = true;
            if (q >= 0) { nxt = q; queued = -1; }
        }
        // Pattern index is clamped to 0..7 whatever the chain or queue asked for.
        nxt = Math.max(0, Math.min(7, nxt));
        patLoops = (nxt != patIdx || !keepLoops) ? 0 : patLoops + 1;
        // patLoops only selects polymeter cells. The wrap bounds the loop count so the long
        // products used for cell indexes stay small.
        if (patLoops > (1 << 20)) patLoops = 0;
        uiLoops = patLoops;
        patIdx = nxt;
        patStartTick = absTick;
        prj.current = patIdx;
        uiChainPos = chainPos;
        uiChainRep = chainRepCount;
    }

    private boolean audible(int track) {
        Project.Track c = prj.tracks[track];
        if (c.mute) return false;
        boolean anySolo = false;
        for (Project.Track x : prj.tracks) anySolo |= x.solo;
        return !anySolo || c.solo;
    }

    private long autoLoopTicks(Project.Pattern pat, TrackPattern tp, int step, int elapsed) {
        int len = Math.max(1, tp.length);
        for (int ns = 1; step + ns < pat.length; ns++) {
            int ni = (int) (((long) patLoops * pat.length + step + ns) % len);
            // Gate runs to the next set step plus one extra step (24 ticks) of overlap, measured
            // from this step.
            if ((tp.flags[ni] & TrackPattern.ON) != 0) return ns * 24L + 24;
        }
        // Example: with no later step in a 16-step pattern and elapsed 40 ticks, the gate is 16*24
        // - 40 + 2 = 346 ticks.
        return (long) pat.length * TPS - elapsed + 2; // no later event: ring to the pattern end
    }

    /** Fire one step: probability gate, slide/accent state, note and
     *  len-governed gate. {@code k} = ratchet sub-hit index, {@code div} =
     *  sub-spacing in ticks. */
    private void fire(int t, Project.Pattern pat, TrackPattern tp, int gi, int step,
                      int na, int k, int ratchet, int div) {
        // One probability roll per step, shared by all its ratchet sub-hits, so a ratcheted step
        // plays all of its sub-hits or none.
        if (k == 0 || probStep[t] != step) { // roll once per step for its sub-steps
            probStep[t] = step;
            int pb = tp.prob[gi];
            // A prob of 100 or more always passes without consuming a random number.
            probPass[t] = pb >= 100 || rng.next01() * 100f < pb;
        }
        if (!probPass[t]) return;

        // slide: lane state decided once per step; ratchet sub-hits are legato
        boolean slide = lastSlide[t] && k == 0;
        // The slide flag is read from the previous step. This step's own flag is stored for the
        // next step's first hit.
        if (k == 0) lastSlide[t] = tp.slide(gi);

        // effective params: base -> per-step locks -> matrix
        lockSrc[t] = tp; lockStep[t] = gi;
        refreshEff(t);
        int note = tp.note[gi];
        lastNote[t] = note;
        int mode = TrackType.mode(eff[t]);

        // one Trig reused for every event
        Trig g = trig;
        g.reset();
        g.vel = tp.vel[gi] / 127f;
        g.note = note;
        g.accent = tp.accent(gi);
        g.slide = slide;
        g.chord = tp.chord[gi];
        g.bpm = lastBpm;
        // how late this tick is handled, clamped to 0
        g.late = Math.max(0, -nextTick);
        g.songBeats = (absTick + g.late / spt) / (TPS * 4.0);   // continuous song
        g.phaseBeats = k == 0 ? g.songBeats
                : (patStartTick + na + g.late / spt) / (TPS * 4.0);
        g.songStep = patStartTick / TPS + step;
        g.restart = k > 0;

        int len = tp.len[gi];
        long gate;
        if (len > 0) {                                    // explicit gate: len x 24 ticks
            // slide events hold into the next cell
            gate = tp.slide(gi) ? len * 24L + 12
                    : Math.max(2L, (long) (len * TPS * 0.92f));
            if (ratchet > 1) gate = Math.max(1L, (long) (div * 0.8f)); // ratchet wins
        } else if (mode == TrackType.M_LOOP || mode == TrackType.M_LOOP_ST) {
            // these modes sustain the event to the next grid event
            // (ratchet subs short-gate to their spacing)
            gate = ratchet > 1 && k < ratchet - 1 ? Math.max(1, div) + 1
                    : autoLoopTicks(pat, tp, step, k * div + na);
        } else gate = -1; // no gate
        // Gate is converted from ticks to samples here; -1 means no gate.
        g.gate = gate < 0 ? -1 : Math.max(1L, (long) (gate * spt));

        if (audible(t)) play(t, g);
    }

    /** Trigger the voice + fire its choke group's kills + fx pump/ui readouts. */
    private void play(int t, Trig g) {
        // A trigger the track rejects also skips the choke kills, the pump and the UI counter.
        if (!trk[t].trigger(eff[t], g)) return;
        int grp = SamplerTrack.chokeGroup(eff[t]);
        if (grp > 0)
            for (int o = 0; o < NT; o++)
                if (o != t && SamplerTrack.chokeGroup(prj.tracks[o].p) == grp)
                    trk[o].choke();
        if (t == 0 && prj.fx.pumpSource == 0) pump.trigger();
        uiTrig[t]++;
    }

    /** One loop-roll re-strike. Simplified vs {@link #fire} — no
     *  probability, slide or chord. */
    private void fireRoll(int t) {
        if (!audible(t)) return;
        refreshEff(t);
        Trig g = trig;
        g.reset();
        g.vel = 0.85f;
        g.note = lastNote[t];
        g.bpm = lastBpm;
        g.late = Math.max(0, -nextTick);
        g.songBeats = g.phaseBeats = (absTick + g.late / spt) / (TPS * 4.0);
        g.songStep = absTick / TPS;
        g.restart = true;
        int mode = TrackType.mode(eff[t]);
        g.gate = (mode == TrackType.M_LOOP || mode == TrackType.M_LOOP_ST)
                ? (long) (rollTicks * spt * 0.9) : -1;
        play(t, g);
    }

    /** Per-track sweep filter (param 14, resonance param 15), after the amp
     *  stage: below centre low-pass, near centre bypass, above centre
     *  high-pass, with an exponential cutoff. */
    private void trackFilter(int t, float[] left, float[] right, int frames) {
        float pos = eff[t][TrackType.P_FILTER];
        float f = pos * 2f - 1f;
        // Smoothed once per block, so a sweep reaches about 35% of the target per block,
        // independent of sample rate.
        float fS = tfSm[t] + (f - tfSm[t]) * 0.35f; // one-pole block smoother
        tfSm[t] = fS;
        // A small dead zone around the centre leaves the signal untouched, which also lets the
        // filter state go stale until the knob leaves the centre.
        if (fS > -0.015f && fS < 0.015f) return; // open -> bypass
        float q = 0.7f + eff[t][TrackType.P_RESO] * 7f;
        boolean lp = fS < 0;
        // cutoff capped below Nyquist
        float fc = Math.min(lp ? DspMath.expMap(20000f, 60f, -fS)
                : DspMath.expMap(20f, 8000f, fS), 0.45f * sr);
        float g = DspMath.tptG(fc, sr);
        Svf a = tfL[t], b = tfR[t];
        a.setG(g, q);
        b.setG(g, q);
        for (int i = 0; i < frames; i++) {
            a.process(left[i]);
            left[i] = lp ? a.lp : a.hp;
            b.process(right[i]);
            right[i] = lp ? b.lp : b.hp;
        }
    }

    /** Sum all tracks, run the shared FX sends, then the master. */
    private void renderBlock(float[] outL, float[] outR, int off, int frames) {
        // LFO and route results are computed first, because master.setFilter, pump depth and the
        // track level/pan below all read them.
        updateLfos(frames); // modulation resolved before ANY fx reads this block
        pump.fill(pumpEnv, 0, frames);
        Arrays.fill(busL, 0, frames, 0f);
        Arrays.fill(busR, 0, frames, 0f);
        Arrays.fill(revIn, 0, frames, 0f);
        Arrays.fill(dlyIn, 0, frames, 0f);

        boolean anySolo = false;
        for (Project.Track c : prj.tracks) anySolo |= c.solo;

        float basePumpDepth = prj.fx.pumpDepth + modPump * 0.5f;
        if (basePumpDepth < 0) basePumpDepth = 0; else if (basePumpDepth > 1) basePumpDepth = 1;
        StemSink stems = stemSink;
        for (int t = 0; t < NT; t++) {
            SamplerTrack trackVoice = trk[t];
            Project.Track config = prj.tracks[t];
            float[] sl = tl[t], sr = tr[t];
            if (!trackVoice.active()) {
                uiMeter[t] *= 0.9f;
                // Inactive tracks skip rendering, but when stems are requested their buffers are
                // cleared so the callback never sees the previous block's audio.
                if (stems != null) { Arrays.fill(sl, 0, frames, 0f); Arrays.fill(sr, 0, frames, 0f); }
                continue;
            }
            refreshEff(t);
            Arrays.fill(sl, 0, frames, 0f);
            Arrays.fill(sr, 0, frames, 0f);
            trackVoice.render(eff[t], sl, sr, frames);
            trackFilter(t, sl, sr, frames);

            // per-track level/pan + this track's pump amount, modulation summed in
            float trackLevel = config.level + modLevel[t] * 0.5f;
            if (trackLevel < 0) trackLevel = 0; else if (trackLevel > 1) trackLevel = 1;
            // Example: level 0.8 gives unity times HEADROOM (0.3548); level 1.0 gives 1.5625 *
            // 0.3548, about 0.554. The curve is quadratic in level.
            float targetGain = trackLevel / 0.8f, shapedGain = targetGain * targetGain * HEADROOM;
            float muteOpen = (config.mute || (anySolo && !config.solo)) ? 0f : 1f;
            float pan = Math.max(-1f, Math.min(1f, config.pan + modPan[t]));
            // Pan keeps both channels at 1 in the centre and only attenuates the far side.
            // Example: pan 0.5 gives left 0.5 and right 1.
            float pl = Math.min(1f, 1f - pan), pr = Math.min(1f, pan + 1f); // unity center
            float pumpAmt = config.pump * basePumpDepth;
            float revSend = config.rev, dlySend = config.dly;
            // per-sample one-pole smoothing on locals
            float g = gSm[t], m = mSm[t];
            float peak = 0f;
            float pl0 = plSm[t], pr0 = prSm[t];
            // The pan glide is linear across the block and ends exactly on the target, which is
            // stored as the next block's start.
            float dpl = (pl - pl0) / frames, dpr = (pr - pr0) / frames; // pan glides over the block
            for (int i = 0; i < frames; i++) {
                g += (shapedGain - g) * gCoef;
                m += (muteOpen - m) * mCoef;
                pl0 += dpl; pr0 += dpr;
                // Pump ducks gain by its envelope scaled by the track's pump amount. At full
                // envelope and amount 1, the track is silent.
                float gain = g * m * (1f - pumpEnv[i] * pumpAmt);
                float a = sl[i] * gain * pl0, b = sr[i] * gain * pr0;
                busL[i] += a;
                busR[i] += b;
                float mono = (a + b) * 0.5f;
                revIn[i] += mono * revSend;
                dlyIn[i] += mono * dlySend;
                float m0 = Math.abs(a) > Math.abs(b) ? Math.abs(a) : Math.abs(b);
                if (m0 > peak) peak = m0;
                if (stems != null) { sl[i] = a; sr[i] = b; } // the stem = what the bus received
            }
            gSm[t] = g;
            mSm[t] = m;
            plSm[t] = pl; prSm[t] = pr;
            float decayed = uiMeter[t] * 0.9f;
            uiMeter[t] = peak > decayed ? peak : decayed;
        }

        Project.Fx fx = prj.fx;
        Arrays.fill(fxL, 0, frames, 0f); Arrays.fill(fxR, 0, frames, 0f);
        rev.process(revIn, fxL, fxR, 0, frames, fx.revLevel);
        dly.process(dlyIn, fxL, fxR, 0, frames, fx.dlyLevel);
        for (int i = 0; i < frames; i++) { busL[i] += fxL[i]; busR[i] += fxR[i]; }
        // The callback must consume tl, tr, fxL and fxR before returning, because fxL and fxR are
        // reused next for the preview.
        if (stems != null) stems.stems(tl, tr, fxL, fxR, frames);

        // the audition preview joins the mix past solo/mute/pump, at -6 dB
        if (preview.on) {
            Arrays.fill(fxL, 0, frames, 0f); Arrays.fill(fxR, 0, frames, 0f);
            preview.render(fxL, fxR, 0, frames);
            // The preview is added after the stem callback, so it never appears in stems. It
            // bypasses the reverb and delay sends, but still passes through the master.
            for (int i = 0; i < frames; i++) { busL[i] += fxL[i] * PREVIEW_GAIN * HEADROOM;
                                               busR[i] += fxR[i] * PREVIEW_GAIN * HEADROOM; }
            uiPreviewPos = preview.on ? preview.uiPos() : -1f;
            if (!preview.on) uiPreview = -1;
        } else if (uiPreview >= 0) { uiPreview = -1; uiPreviewPos = -1f; }

        master.process(busL, busR, 0, frames);
        System.arraycopy(busL, 0, outL, off, frames);
        System.arraycopy(busR, 0, outR, off, frames);
    }
}
