package fr.mirafen.spectra.engine;

import fr.mirafen.spectra.dsp.OnePole;
import fr.mirafen.spectra.dsp.Sat;

/** Piste sampler : pool de {@value #NV} voix (accords, slide, drive). */
public final class SamplerTrack {
    /**
     * Size of the voice pool; chords, fading tails and new hits all share these slots, so a chord
     * can steal a fading voice.
     */
    static final int NV = 8;
    /** voix tenues simultanément, au-delà on coupe la plus ancienne */
    static final int POLY_MAX = 4;

    private final Voice[] voices = new Voice[NV];
    /**
     * Event id shared by every voice started from one trigger, so all notes of a chord carry the
     * same value.
     */
    private int evSeq;
    /**
     * Monotonic start counter; voice age comparisons for latest, oldest and stealing rely on it
     * only ever increasing.
     */
    private long ageSeq;

    /** DRIVE : saturation (gain +DRIVE dB) compensée en 1/sqrt(gain). 0 = bypass. */
    private final Sat satL = new Sat(Sat.SOFT), satR = new Sat(Sat.SOFT);
    private float drvSm;
    private boolean drvOn;
    private final OnePole.DcBlock dcL = new OnePole.DcBlock(), dcR = new OnePole.DcBlock();
    private final float sr;

    public volatile float uiPos = -1; //0..1 (voix principale), -1 si inactive
    public volatile int uiSample = -1; //index banque de la lecture en cours (tête live)

    public SamplerTrack(float sr) {
        this.sr = sr;
        for (int i = 0; i < NV; i++) voices[i] = new Voice(sr);
        dcL.setCutoff(10f, sr); dcR.setCutoff(10f, sr);
    }

    /** Groupe de coupe du mode de voix : 0 = aucun (POLY ou MONO), 1..3 = COUPE A..C. */
    public static int chokeGroup(float[] p) {
        int v = TrackType.DEFS[TrackType.VOICES].index(p[TrackType.VOICES]);
        // Voice-mode index 2..4 maps to choke group 1..3; POLY (0) and MONO (1) both give 0.
        return v >= 2 ? v - 1 : 0;
    }

    public boolean trigger(float[] base, Trig tg) {
        Sample s = SampleBank.get(SampleBank.index(base[TrackType.SAMPLE]));
        if (s == null || s.data == null) return false;
        SampleBank.touch(s.index);
        int mode = TrackType.mode(base);
        int voiceMode = TrackType.DEFS[TrackType.VOICES].index(base[TrackType.VOICES]);
        //les modes boucle / TRANCHES jouent seuls ; tout mode de voix hors POLY impose 1 voix
        boolean mono = voiceMode != TrackType.V_POLY || TrackType.loopMode(mode);

        // Pitch in semitones: TUNE rounded to whole steps, plus the step note relative to 60, plus
        // FINE in cents. Example: TUNE 2, note 64, FINE 50 gives 2 + 4 + 0.5 = 6.5.
        double semis = Math.round(TrackType.DEFS[TrackType.TUNE].real(base[TrackType.TUNE]))
                     + (tg.note - 60) + TrackType.DEFS[TrackType.FINE].real(base[TrackType.FINE]) / 100.0;

        //1) ACCORDS : le jeu au pas est un accord (tonique+notes), plafonné par la place de polyphonie.
        int[] offs = TrackType.CHORDS[tg.chord >= 0 && tg.chord < TrackType.CHORDS.length ? tg.chord : 0];
        // Loop continuation and slide only apply to single notes; a chord always starts fresh
        // voices.
        if (offs.length == 1) {
            //2) BOUCLE EN COURS : même réglage et phase de boucle alignée sur le pas
            //   -> on garde la voix et on la relance sans redémarrer la lecture.
            Voice lastV = latest();
            if (lastV != null) {
                // TRANCHES is excluded because each step has to play its own slice from the start.
                if (TrackType.loopMode(mode) && mode != TrackType.M_SLICE && !tg.restart
                        && lastV.sameSetup(s, mode, base, semis, tg)) {
                    double ph = lastV.loopPhase();
                    // A negative phase means the voice cannot report one, so it is restarted
                    // normally.
                    if (ph >= 0 && phaseMatches(lastV, s, base, tg, ph)) {
                        lastV.retrig(tg, base);
                        return true;
                    }
                }
                //3) SLIDE : même sample, même mode, voix unique -> la hauteur glisse vers la note
                //   du pas, sans re-déclencher.
                if (tg.slide && mono && lastV.s == s && lastV.mode == mode && !lastV.fading()) {
                    lastV.glideTo(semis, tg);
                    return true;
                }
            }
        }
        // Only POLY outside the loop modes reaches here; fading voices do not count toward
        // POLY_MAX.
        if (!mono) {
            //le nouvel accord tient jusqu'à POLY_MAX : couper les plus anciennes au-delà
            int held = 0;
            for (Voice v : voices) if (v.on && !v.fading()) held++;
            // Example: 3 held voices and a 3-note chord means 2 of the oldest fade, leaving 1 + 3
            // = 4. A chord wider than POLY_MAX stops once held reaches 0, so it can exceed the
            // cap.
            while (held + offs.length > POLY_MAX && held > 0) {
                Voice old = oldestActive();
                if (old == null) break;
                old.fadeOut(); held--;
            }
        } else {
            //voix unique : toutes les voix en cours partent en fondu
            for (Voice v : voices) if (v.on) v.fadeOut();
        }
        int ev = ++evSeq;
        for (int k = 0; k < offs.length; k++) {
            // alloc() can return a voice that was just faded above; start reuses it for the new
            // note.
            Voice v = alloc();
            v.start(s, base, mode, semis + offs[k], tg, ev, ++ageSeq);
        }
        uiSample = s.index;
        return true;
    }

    /** Propage le tempo aux voix actives. */
    public void setTempo(float bpm) { for (Voice v : voices) if (v.on) v.setTempo(bpm); }

    /** Boucle en cours : la phase de boucle correspond-elle au timing du pas (±2 ms) ? */
    private boolean phaseMatches(Voice v, Sample s, float[] a, Trig tg, double ph) {
        // Rebuilds the region the voice would choose for START and LENGTH on a grid of 4 steps per
        // beat, and only continues when the voice's region is that same one.
        long region = v.regionLength();
        int steps = s.beats * 4;
        int kitStart = Math.min(steps - 1, (int)(Voice.clamp01(a[TrackType.START]) * steps));
        int trimSteps = Math.max(1, Math.min(steps, Math.round(Voice.clamp01(a[TrackType.LENGTH]) * steps)));
        // At full length the span is the whole loop and START becomes a phase offset; otherwise
        // the region starts at START and the phase counts from 0.
        double span = trimSteps == steps ? s.beats : trimSteps / 4.0;
        double origin = trimSteps == steps ? kitStart / 4.0 : 0.0;
        long rs = s.loopFrames();
        long start = trimSteps == steps ? 0 : Math.round(kitStart * (double)rs / steps);
        long length = trimSteps == steps ? rs : Math.max(1, Math.round(rs * (double)trimSteps / steps));
        if (start != v.regionStart() || length != region) return false;
        double want = (origin + tg.phaseBeats) % span;
        if (want < 0) want += span;
        double expPh = want * (region / span);
        double d = Math.abs(expPh - ph);
        // Distance is taken around the loop, so a phase just before the end matches one just after
        // the start.
        d = Math.min(d, region - d);
        // 0.002 * rate frames is 2 ms; at 48000 Hz that is 96 frames.
        return d < 0.002 * s.rate;
    }

    /** La voix tenue (non en fondu) la plus récente — cible du glissando. */
    private Voice latest() {
        Voice best = null;
        for (Voice v : voices)
            if (v.on && !v.fading() && (best == null || v.age > best.age)) best = v;
        return best;
    }

    /** La voix tenue la plus ancienne — victime de la plafonne de polyphonie. */
    private Voice oldestActive() {
        Voice best = null;
        for (Voice v : voices)
            if (v.on && !v.fading() && (best == null || v.age < best.age)) best = v;
        return best;
    }

    /** Priorité voix libre, sinon la plus ancienne en fondu, sinon la + vieille. */
    private Voice alloc() {
        // Order: free voice, then oldest fading, then oldest of all; with NV voices this never
        // returns null.
        for (Voice v : voices) if (!v.on) return v;
        Voice old = null;
        for (Voice v : voices) if (v.fading() && (old == null || v.age < old.age)) old = v;
        if (old != null) return old;
        for (Voice v : voices) if (old == null || v.age < old.age) old = v;
        return old;
    }

    /** Rend les voix dans (dL, dR) puis applique le DRIVE. */
    public void render(float[] base, float[] dL, float[] dR, int n) {
        Voice primary = null;
        for (Voice v : voices) {
            if (!v.on) continue;
            v.render(dL, dR, 0, n);
            // v.on is checked again because render can switch a voice off when it finishes.
            if (v.on && !v.fading() && (primary == null || v.age > primary.age)) primary = v;
        }
        uiPos = primary != null ? primary.uiPos() : -1f;
        if (primary != null) uiSample = primary.s.index;
        //DRIVE : saturation compensée, gain lissé ; bypass sous 0,25 dB une fois la queue éteinte
        float drv = TrackType.DEFS[TrackType.DRIVE].real(base[TrackType.DRIVE]);
        // The negated test also sends NaN to 0, as well as anything at or below 0.25 dB.
        if (!(drv > 0.25f)) drv = 0f;
        if (drv > 0 || drvOn) {
            // One-pole smoothing per block, moving 30 % of the way to the target. Example: from 0
            // toward 10 dB gives 3 dB, then 5.1 dB.
            float from = drvSm, to = from + (drv - from) * 0.3f;
            drvSm = to;
            // The filters are reset only once the smoothed gain has decayed, so the tail is not
            // cut off.
            if (to < 0.05f && drv == 0f) { //queue terminée -> OFF avec reset d'état
                drvOn = false; drvSm = 0; satL.reset(); satR.reset(); dcL.reset(); dcR.reset();
            } else {
                drvOn = true;
                // Linear gain ramp across the block to avoid zipper noise; at 12 dB the gain is
                // about 3.98 and the compensation 1/sqrt about 0.50.
                float gCur = (float)Math.pow(10, from / 20.0), gInc = ((float)Math.pow(10, to / 20.0) - gCur) / n;
                for (int i = 0; i < n; i++) {
                    gCur += gInc;
                    float comp = 1f / (float)Math.sqrt(gCur); //compensation loudness
                    dL[i] = dcL.process(satL.process(dL[i] * gCur) * comp);
                    dR[i] = dcR.process(satR.process(dR[i] * gCur) * comp);
                }
            }
        }
    }

    public boolean active() { for (Voice v : voices) if (v.on) return true; return false; }

    /** Relâcher les voix en mode boucle ; les 1 COUP jouent jusqu'au bout. */
    public void release() { for (Voice v : voices) if (v.on && TrackType.loopMode(v.mode)) v.release(); }

    /** Couper une note = toutes les voix en fondu. */
    public void choke() { for (Voice v : voices) if (v.on) v.fadeOut(); }

    /** Arrêt de toutes les voix avec un fondu de durée donnée. */
    public void stopAll(float fadeTime) { for (Voice v : voices) if (v.on) v.fadeOut(fadeTime); }

    public void reset() {
        // Voices are cut off at once with no fade; the DC blockers are left unchanged here.
        for (Voice v : voices) v.on = false;
        satL.reset(); satR.reset(); drvSm = 0; drvOn = false;
        uiPos = -1;
    }
}
