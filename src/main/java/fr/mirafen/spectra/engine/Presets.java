/*
 * Builds the built-in demo projects from named samples in the SampleBank, and lists their display
 * names in NAMES. create maps an index to a builder here or in PresetsCt, PresetsHappy and
 * PresetsTechno, then runs normalize so short track patterns are repeated to fill their pattern.
 * The larger builders here mostly follow one order: base sets name, tempo and pattern length; kit
 * loads a sample and defaults per track; mix and set shape the sound; groove, at, slock, lock and
 * transp write steps; copyPat clones a finished pattern as the start of the next; song lays out
 * the chain. The sample bank must be initialized first, because sample lookups go through it and
 * throw on unknown names.
 */
package fr.mirafen.spectra.engine;

import java.util.Arrays;

/** Presets, construits en code depuis la banque de samples. */
public final class Presets {

    /**
     * Display names, indexed the same way as create's switch: 24 entries, so entry 23 ("KIT VIDE")
     * matches the default branch that builds vide().
     */
    public static final String[] NAMES = {
            "MORCEAU TRIBE 158", "TRIBE 158", "HARDTEK 158",
            "TRANCHES 174", "BOUCLES 158", "OUTRE-TERRE 160",
            "BÂTONS 160", "FUSION 160", "SOLEIL LEVANT 160", "GRAND HUIT 162",
            "TOURNESOL 164", "CERF-VOLANT 165", "CARNAVAL 166", "GALOP 168",
            "FEU DE JOIE 170", "BREAK SOLAIRE 160", "BREAK ÉLASTIQUE 163",
            "BREAK FUNAMBULE 166", "TUNNEL 138", "SPIRALE 138", "ABYSSE 138",
            "MONOLITHE 138", "VERTIGE 138", "KIT VIDE"
    };

    private Presets() {}

    /**
     * Builds a fresh Project on every call. Indices 0 to 7 go to named builders, 8 to 17 go to
     * PresetsHappy as 0 to 9, and 18 to 22 go to PresetsTechno as 0 to 4. Index 23, negatives and
     * anything past 23 all fall to the empty kit.
     */
    public static Project create(int i) {
        // Checked before any builder runs, since kit, slock and sample all resolve sample names
        // through the bank.
        if (!SampleBank.initialized()) throw new IllegalStateException("banque de samples non initialisée");
        Project pr;
        switch (i) {
            case 0: pr = morceau(); break;
            case 1: pr = tribe(); break;
            case 2: pr = hardtek(); break;
            case 3: pr = tranches(); break;
            case 4: pr = boucles(); break;
            case 5: pr = PresetsCt.outreTerre(); break;
            case 6: pr = PresetsCt.batons(); break;
            case 7: pr = PresetsCt.fusion(); break;
            // Rebased to start at zero, e.g. index 12 becomes PresetsHappy.create(4).
            case 8: case 9: case 10: case 11: case 12:
            case 13: case 14: case 15: case 16: case 17:
                pr = PresetsHappy.create(i - 8); break;
            // Rebased the same way, e.g. index 20 becomes PresetsTechno.create(2).
            case 18: case 19: case 20: case 21: case 22:
                pr = PresetsTechno.create(i - 18); break;
            default: pr = vide(); break;
        }
        // Runs after every builder, including the external ones, so a builder may write a 16-step
        // groove under a 64-step pattern and rely on this step to repeat it.
        normalize(pr);   // les pistes courtes sont répétées sur la longueur du pattern
        return pr;
    }

    /**
     * Toute piste plus courte que le pattern, dont la longueur divise celle du pattern,
     * est répétée pour le remplir.
     * Une piste dont la longueur est déjà alignée (ex. 64 sous un pattern de 64)
     * reste inchangée.
     */
    static void normalize(Project pr) {
        // Math.max(1, …) keeps the modulo from dividing by zero on a zero-length track. A length
        // that does not divide the pattern length is left alone: 16 under 64 is repeated four
        // times, but 24 under 64 stays as it is because 64 % 24 = 16.
        for (Project.Pattern p : pr.patterns)
            for (TrackPattern tp : p.t)
                if (tp.length < p.length && p.length % Math.max(1, tp.length) == 0)
                    tp.repeatTo(p.length);
    }

    /**
     * Sets the same length on every pattern and on every track pattern inside it. A later groove
     * call may then shorten one track, and normalize stretches it back.
     */
    static Project base(String name, float bpm, int pl) {
        Project pr = new Project();
        pr.name = name;
        pr.bpm = bpm;
        for (Project.Pattern p : pr.patterns) {
            p.length = pl;
            for (TrackPattern tp : p.t) tp.length = pl;
        }
        return pr;
    }

    // ---- helpers ----

    static int sample(String name) {
        // A negative index means the name is not in the bank. Throwing here makes a misspelled
        // sample name fail while the preset is being built.
        int i = SampleBank.indexOf(name);
        if (i < 0) throw new IllegalArgumentException("sample inconnu : " + name);
        return i;
    }

    /**
     * Resets track trk completely before assigning it a name and a sample. trigMode and plMode are
     * option indices, converted through each parameter's ofIndex, not raw values.
     */
    static void kit(Project pr, int trk, String name, String sampleName, int trigMode, int plMode) {
        Project.Track t = pr.tracks[trk];
        t.name = name;
        // The defaults are copied over t.p before the sample, MODE and VOICES are written, so
        // those three survive. Any set() for this track has to come after kit, or these defaults
        // will overwrite it.
        float[] d = TrackType.defaults(trk);
        System.arraycopy(d, 0, t.p, 0, d.length);
        TrackType.setSample(t.p, sample(sampleName), false);
        t.p[TrackType.MODE] = TrackType.DEFS[TrackType.MODE].ofIndex(trigMode);
        t.p[TrackType.VOICES] = TrackType.DEFS[TrackType.VOICES].ofIndex(plMode);
    }

    /** Définit un paramètre à partir de sa valeur naturelle. */
    static void set(Project pr, int trk, int p, float natural) {
        // Converts a natural value into the 0..1 stored form, using a conversion chosen by the
        // definition's kind. Kinds 1, 6 and 7 go through ParamDef.inv, kind 5 is taken as already
        // stored, and every other kind is mapped linearly. For example, with min -24 and max 24, a
        // natural value of 6 gives (6 + 24) / 48 = 0.625.
        ParamDef d = TrackType.DEFS[p];
        float n;
        switch (d.kind) {
            case 1: case 6: case 7: n = ParamDef.inv(d.min, d.max, natural); break;
            case 5: n = natural; break;
            default: n = (natural - d.min) / (d.max - d.min);
        }
        // Clamps the result, so a natural value outside the parameter's range is stored as 0 or 1
        // instead of being rejected.
        pr.tracks[trk].p[p] = Math.max(0f, Math.min(1f, n));
    }

    /** Mix complet d'une piste : vol(dB driver), pan, rev, dly, pump(0..1). */
    static void mix(Project pr, int trk, float volDb, float pan, float rev, float dly, float pump) {
        // Splits volDb between two places. The part above 0 dB goes to track parameter 3, capped
        // at 18. Any negative part goes to t.level.
        Project.Track t = pr.tracks[trk];
        // over is the negative part of volDb, or 0. For -2 dB, over = -2 and parameter 3 receives
        // 0. For 5.5 dB, over = 0 and parameter 3 receives 5.5.
        float over = Math.min(0f, volDb);
        set(pr, trk, 3, Math.min(18f, volDb - over));
        // Base level 0.8 is scaled by 10^(over/40). At -2 dB this gives 0.8 × 10^-0.05 ≈ 0.713.
        // Any volDb of 0 or more leaves the level at 0.8.
        t.level = (float) (0.8 * Math.pow(10.0, over / 40.0));
        t.pan = pan;
        t.rev = rev;
        t.dly = dly;
        t.pump = pump;
    }

    /**
     * Shorthand for one track's pattern inside pattern ptn. No bounds check beyond normal array
     * indexing.
     */
    static TrackPattern tp(Project pr, int ptn, int trk) {
        return pr.patterns[ptn].t[trk];
    }

    /** Répète une chaîne. */
    static String rep(String unit, int times) {
        // Returns an empty string when times is 0 or negative. The groove constants below repeat a
        // 16-step bar this way, e.g. rep(bar, 4) gives 64 steps.
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < times; k++) sb.append(unit);
        return sb.toString();
    }

    // ---- saisie de grooves : 1 caractère = 1 pas (64 max) ----
    // '.' = off ; 'X' = accent ; 'a'..'j' = vélocité croissante ;
    // 'r'/'R'/'t' = ratchet 2/3/4 ; '?' = probabilité 60.
    static void groove(Project pr, int ptn, int trk, String c) {
        // Rewrites the first n steps from the string and then sets the track length to n. Steps
        // from n onward keep their old content but fall outside the new length.
        TrackPattern t = tp(pr, ptn, trk);
        // Characters beyond 64 are ignored.
        int n = Math.min(c.length(), 64);
        for (int s = 0; s < n; s++) {
            // Each step is wiped first, keeping its current note, so a groove overwrites whatever
            // a copied pattern left there, rests included.
            t.clearStep(s, t.note[s]);
            int ch = c.charAt(s);
            if (ch == '.') continue;
            // Every non-rest character sets flag bit 1; 'X' also sets bit 2.
            t.flags[s] = 1;
            // Velocity climbs linearly from 35 to 127 using integer division: 'a' gives 35, 'h'
            // gives 35 + 7·92/9 = 35 + 71 = 106, and 'j' gives 35 + 92 = 127.
            if (ch >= 'a' && ch <= 'j') t.vel[s] = (byte) (35 + (ch - 'a') * 92 / 9);
            else if (ch == 'X') { t.vel[s] = 127; t.flags[s] |= 2; }
            else if (ch == 'r' || ch == 'R' || ch == 't') {
                // Each ratchet character fixes velocity at 92. '?' instead fixes probability at 60
                // and velocity at 85.
                t.ratchet[s] = (byte) (ch == 'r' ? 2 : ch == 'R' ? 3 : 4);
                t.vel[s] = 92;
            } else if (ch == '?') { t.prob[s] = 60; t.vel[s] = 85; }
            else throw new IllegalArgumentException("caractère inconnu : " + (char) ch);
        }
        // Setting the length to the string's length is what makes short grooves candidates for
        // normalize. A 16-character groove under a 64-step pattern ends up repeated four times.
        t.length = n;
    }

    /** Active les pas donnés, vélocité 100. */
    static void at(Project pr, int ptn, int trk, int... ns) {
        // Unlike groove, this only adds triggers: existing flags are OR'ed, other steps are
        // untouched and the length is unchanged.
        TrackPattern t = tp(pr, ptn, trk);
        for (int s : ns) {
            // Every listed step gets velocity 100, replacing whatever velocity it had before.
            t.flags[s] |= 1;
            t.vel[s] = 100;
        }
    }

    /** Verrouille un sample au pas ; ajuste le mode de lecture si besoin. */
    static void slock(Project pr, int ptn, int trk, int step, String sampleName) {
        // Locks parameter 0 at this step to the bank's value for the sample. It also locks
        // parameter 4 when the sample's loop flag disagrees with the track's current mode: option
        // 2 for a looping sample on a non-loop mode, option 0 for a one-shot sample on a loop
        // mode.
        TrackPattern t = tp(pr, ptn, trk);
        int s = sample(sampleName);
        t.setLock(step, 0, SampleBank.value(s));
        Sample smp = SampleBank.get(s);
        int mode = TrackType.mode(pr.tracks[trk].p);
        // When the sample and the track mode already agree, parameter 4 is left exactly as it was
        // at this step.
        if (smp.loop && !TrackType.loopMode(mode))
            t.setLock(step, 4, TrackType.DEFS[4].ofIndex(2));
        else if (!smp.loop && TrackType.loopMode(mode))
            t.setLock(step, 4, TrackType.DEFS[4].ofIndex(0));
    }

    /**
     * Variant where the caller picks the play mode by option index. The lock on parameter 4 is set
     * only when that index differs from the track's own mode, and cleared otherwise, so the step
     * then follows the track setting.
     */
    static void slock(Project pr, int ptn, int trk, int step, String sampleName, int playMode) {
        TrackPattern t = tp(pr, ptn, trk);
        t.setLock(step, 0, SampleBank.value(sample(sampleName)));
        int mode = TrackType.mode(pr.tracks[trk].p);
        if (playMode != mode)
            t.setLock(step, 4, TrackType.DEFS[4].ofIndex(playMode));
        else t.clearLock(step, 4);
    }

    /**
     * Passes the value to setLock as given, with no conversion. Callers pass ofIndex results or
     * fractions directly, unlike set, which converts a natural value into the stored range.
     */
    static void lock(Project pr, int ptn, int trk, int step, int p, float natural) {
        tp(pr, ptn, trk).setLock(step, p, natural);
    }

    /** Note des pas 0..n, relative à 60. */
    static void transp(Project pr, int ptn, int trk, int... steps) {
        // Writes notes from step 0 onward, one per array entry, capped at 64. Steps past the array
        // keep their notes. With rep0(64, 0, 0, 32, -2), step 32 becomes 58 and every other step
        // becomes 60.
        TrackPattern t = tp(pr, ptn, trk);
        for (int i = 0; i < steps.length && i < 64; i++) t.note[i] = (byte) (60 + steps[i]);
    }

    /** Longueur manuelle d'un pas. */
    static void dur(Project pr, int ptn, int trk, int step, int len) {
        // The value is cast to byte, so it must fit in a signed byte.
        tp(pr, ptn, trk).len[step] = (byte) len;
    }

    /**
     * Parses a space-separated list of tokens, each a pattern letter followed by an optional
     * repeat count. "A4 C2" gives chain[0] = 0 repeated 4 times and chain[1] = 2 repeated twice.
     */
    static void song(Project pr, String s) {
        // Slots not reached by the string stay at -1 with a repeat count of 1.
        Arrays.fill(pr.chain, -1);
        Arrays.fill(pr.chainRep, 1);
        // trim keeps a leading space from producing an empty first token, which charAt(0) would
        // fail on.
        String[] tok = s.trim().split("\\s+");
        for (int i = 0; i < tok.length && i < 64; i++) {
            // Only the first character selects the pattern: 'A' is 0 and 'H' is 7.
            pr.chain[i] = tok[i].charAt(0) - 'A';
            // The rest of the token must be a decimal integer, or parseInt throws.
            pr.chainRep[i] = tok[i].length() > 1 ? Integer.parseInt(tok[i].substring(1)) : 1;
        }
        // Always turns the chain on. Several builders switch it back off right afterwards and keep
        // the chain that was laid out.
        pr.chainOn = true;
    }

    /**
     * Used to start a pattern as a clone of a finished one, so later calls in a builder only add
     * to or replace parts of it.
     */
    static void copyPat(Project pr, int from, int to) {
        pr.patterns[to].copyFrom(pr.patterns[from]);
    }

    /**
     * Clears one track of a copied pattern back to its track's default note, for example to drop
     * an FX hit inherited by copyPat.
     */
    static void clearTrack(Project pr, int ptn, int trk) {
        TrackPattern t = tp(pr, ptn, trk);
        // The length is saved before clear and written back after it, so the cleared track keeps
        // the length it had.
        int len = t.length;
        t.clear(TrackType.defaultNote(trk));
        t.length = len;
    }

    /**
     * Copies the five values into the master fx fields in argument order. The fourth goes into
     * pumpDepth and the fifth into pumpRelease.
     */
    static void master(Project pr, float comp, float drive, float loud, float space, float pump) {
        pr.fx.comp = comp;
        pr.fx.drive = drive;
        pr.fx.loud = loud;
        pr.fx.pumpDepth = space;
        pr.fx.pumpRelease = pump;
    }

    // =================================================================
    // PRESET 1 — "MORCEAU TRIBE 158" : 64 pas,
    //   montage A→B→C→D→E→F→G→H.
    // =================================================================
    static final String KICK4 = rep("X...j...j...j...", 3) + "X...j...j...j.g.";   // kick qui roule
    /**
     * KICK4 and KICK4_FILL are both 64 steps: three identical bars followed by a last bar that
     * differs only in its final steps.
     */
    static final String KICK4_FILL = rep("X...j...j...j...", 3) + "X...j...j.h.jhjh"; // kick avec fill final
    static final String HH_OFF = rep("..i...g...i...h.", 4);
    static final String PERC_A = rep("..f..e.g..f.e..h", 3) + "..f..e.g..f.ghij";
    static final String SNARE_24 = rep("....i.......j...", 4);

    /**
     * The eight patterns A to H are indices 0 to 7. Only patterns 1, 3 and 6 begin as copies of
     * others; the rest are written from an empty state.
     */
    static Project morceau() {
        Project p = base("MORCEAU TRIBE 158", 158f, 64);

        // ---- kit : 1 sample par piste ----
        kit(p, 0, "KICK", "kick_01_kick_gs2", 0, 1);
        kit(p, 1, "DISTORT", "distort_03_distort_loop", 2, 1);
        kit(p, 2, "BASS", "bass_06_bass", 0, 1);
        kit(p, 3, "SNARE", "rhythms_19_snare", 0, 0);
        kit(p, 4, "HH", "rhythms_04_hh", 0, 2);
        kit(p, 5, "PERC", "rhythms_09_percussion", 0, 0);
        kit(p, 6, "TOMS", "rhythms_17_tom_loop", 2, 1);
        kit(p, 7, "HATS", "rhythms_05_hh_loop", 2, 1);
        kit(p, 8, "BELL", "rhythms_15_bell_loop", 2, 1);
        kit(p, 9, "SYNTH", "synth_03_synth_loop_f1", 2, 1);
        kit(p, 10, "FX", "effect_04_fx", 0, 0);
        kit(p, 11, "VOX", "vocal_12_vox", 2, 1);

        // ------------ mix ------------
        mix(p, 0, -2.0f, 0f, 0f, 0f, 0f);
        mix(p, 1, 5.5f, 0f, 0f, 0f, 0.65f);
        mix(p, 2, 4.5f, 0f, 0f, 0f, 0.5f);
        mix(p, 3, 0.5f, .05f, .25f, 0f, 0f);
        mix(p, 4, 2.5f, .25f, .05f, 0f, .2f);
        mix(p, 5, 13.5f, -.3f, .15f, .15f, 0f);
        mix(p, 6, 3.0f, -.15f, .05f, 0f, .2f);
        mix(p, 7, 4.5f, .2f, 0f, 0f, .2f);
        mix(p, 8, 7.0f, -.25f, .2f, .2f, .3f);
        mix(p, 9, 5.0f, 0f, .2f, .1f, .6f);
        mix(p, 10, 0.5f, 0f, .3f, 0f, .3f);
        mix(p, 11, 5.0f, 0f, .25f, .2f, .4f);
        set(p, 4, 11, 0.35f);
        set(p, 9, 10, 0.004f);
        master(p, 0.35f, 0.15f, 0.55f, 0.55f, 0.5f);
        p.fx.revSize = 0.6f;
        p.fx.revDecay = 0.5f;
        p.fx.dlyDiv = 3;
        p.fx.dlyFb = 0.4f;

        // ============ PATTERN A — intro / base ============
        groove(p, 0, 0, KICK4);
        groove(p, 0, 4, HH_OFF);
        groove(p, 0, 5, PERC_A);
        at(p, 0, 10, 0);
        // The option-index form of slock is used, so parameter 4 at this step is either locked to
        // option 2 or cleared, depending on the FX track's mode.
        slock(p, 0, 10, 0, "effect_04_fx", 2);
        at(p, 0, 8, 0);

        // ============ PATTERN B — montée ============
        copyPat(p, 0, 1);
        // Pattern B begins as a copy of A and adds triggers at step 0 on tracks 1 and 6.
        at(p, 1, 1, 0);
        at(p, 1, 6, 0);
        // The FX hit inherited from A, with its lock, is wiped before a different sample is locked
        // at step 0.
        clearTrack(p, 1, 10);
        at(p, 1, 10, 0);
        slock(p, 1, 10, 0, "effect_14_fx");          // FX au 1er pas

        // ============ PATTERN C — DROP 1 ============
        groove(p, 2, 0, KICK4);
        at(p, 2, 1, 0);
        groove(p, 2, 3, SNARE_24);                   // snare
        groove(p, 2, 4, HH_OFF);
        groove(p, 2, 5, PERC_A);
        at(p, 2, 6, 0);
        at(p, 2, 7, 0);
        at(p, 2, 9, 0);
        at(p, 2, 10, 0);
        slock(p, 2, 10, 0, "effect_07_fx");
        at(p, 2, 11, 0);

        // ============ PATTERN D — BREAKDOWN ============
        copyPat(p, 2, 3);
        // Pattern D starts from C; FX and vox are cleared, and the vox trigger then moves to step
        // 32.
        clearTrack(p, 3, 10);
        at(p, 3, 8, 0);
        clearTrack(p, 3, 11);
        at(p, 3, 11, 32);                        // vox à mi-pattern
        groove(p, 3, 0, KICK4_FILL);

        // ============ PATTERN E — BUILD ============
        at(p, 4, 2, 0, 32);                      // basse aux pas 0 et 32
        // Builds a full 64-entry note array in which only step 32 is shifted, by -2.
        transp(p, 4, 2, rep0(64, 0, 0, 32, -2));
        at(p, 4, 10, 0);
        slock(p, 4, 10, 0, "effect_02_fx", 2);
        at(p, 4, 11, 0);
        slock(p, 4, 11, 0, "vocal_10_vox", 2);
        at(p, 4, 9, 0);
        lock(p, 4, 9, 0, 14, 0.22f);
        groove(p, 4, 5, rep("..d.....d...d...", 4));

        // ============ PATTERN F — DROP 2 (agressif) ============
        at(p, 5, 3, 0);
        slock(p, 5, 3, 0, "rhythms_26_roll_loop");
        // The first 32 steps are rests, so the kick only enters in the second half of the pattern.
        groove(p, 5, 0, rep("................", 2) + "X...j...j...j...X...X...XjXjXXXX"); // four-on-floor + build final
        at(p, 5, 10, 0);
        slock(p, 5, 10, 0, "effect_14_fx");
        at(p, 5, 9, 0);
        lock(p, 5, 9, 0, 14, 0.35f);
        groove(p, 5, 4, HH_OFF);

        // ============ PATTERN G — BREAKDOWN 2 (variation) ============
        copyPat(p, 2, 6);
        // Sample locks are placed at step 0 on tracks 9 and 1, which were triggered there in the
        // copied pattern C.
        slock(p, 6, 9, 0, "synth_09_synth_loop");
        slock(p, 6, 1, 0, "distort_04_distort_loop");
        clearTrack(p, 6, 10);
        at(p, 6, 10, 0);
        slock(p, 6, 10, 0, "effect_07_fx");
        groove(p, 6, 0, KICK4_FILL);

        // ============ PATTERN H — FINALE ============
        groove(p, 7, 0, KICK4);
        groove(p, 7, 4, HH_OFF);
        at(p, 7, 8, 0);
        at(p, 7, 6, 0);
        at(p, 7, 10, 0);
        slock(p, 7, 10, 0, "effect_06_fx", 2);

        // ---- montage : A B C D E F G H avec répétitions ----
        song(p, "A4 B1 C4 D2 E4 F1 G4 D2 H2");
        // The pattern at index 0 is the one selected when the project opens.
        p.current = 0;
        return p;
    }

    /** Tableau de longueur len, rempli par paires (index, valeur). */
    static int[] rep0(int len, int... pairs) {
        // Entries that are not given stay 0, which transp reads as note 60.
        int[] r = new int[len];
        // A trailing index with no value after it is ignored, because of the i + 1 bound.
        for (int i = 0; i + 1 < pairs.length; i += 2) r[pairs[i]] = pairs[i + 1];
        return r;
    }

    // =================================================================
    // PRESET 2 — "TRIBE 158" : 32 pas, 8 patterns.
    // =================================================================
    static Project tribe() {
        // Works on 32 steps. Patterns B, C and D each extend the previous one through copyPat, so
        // each keeps everything already added.
        Project p = base("TRIBE 158", 158f, 32);
        kit(p, 0, "KICK", "kick_07_kick_a2", 0, 1);
        kit(p, 1, "DISTORT", "distort_06_distort_loop", 2, 1);
        kit(p, 2, "DIST HIT", "distort_04_distort", 0, 1);
        kit(p, 3, "SNARE", "rhythms_20_snare", 0, 0);
        kit(p, 4, "HH", "rhythms_17_hh", 0, 2);
        kit(p, 5, "OPEN", "rhythms_11_hh", 0, 2);
        kit(p, 6, "TOMS", "rhythms_16_tom_loop", 2, 1);
        kit(p, 7, "HATS", "rhythms_09_hh_loop", 2, 1);
        kit(p, 8, "PERC", "rhythms_10_percussion_fx_loop", 2, 1);
        kit(p, 9, "SYNTH", "synth_10_synth_loop", 2, 1);
        kit(p, 10, "STAB", "synth_12_synth", 0, 0);
        kit(p, 11, "VOX", "vocal_13_vox", 2, 1);

        mix(p, 0, -2f, 0f, 0f, 0f, 0f);
        mix(p, 1, 8.5f, 0f, 0f, 0f, 0.65f);
        mix(p, 2, 6.5f, 0f, .05f, 0f, .4f);
        mix(p, 3, 7.0f, 0f, .2f, 0f, 0f);
        mix(p, 4, 5.5f, .3f, 0f, 0f, 0f);
        mix(p, 5, 2.5f, -.2f, .1f, 0f, .3f);
        mix(p, 6, 6.5f, -.2f, .05f, 0f, .2f);
        mix(p, 7, 9.0f, .25f, 0f, 0f, .15f);
        mix(p, 8, 10.5f, -.3f, .15f, .1f, .25f);
        mix(p, 9, 6.5f, 0f, .15f, .1f, .6f);
        mix(p, 10, 15.0f, .15f, .3f, .3f, .4f);
        mix(p, 11, 7.5f, 0f, .25f, .2f, .4f);
        set(p, 10, 11, 0.35f);
        master(p, 0.35f, 0.15f, 0.55f, 0.6f, 0.5f);

        // A — intro : kick + HH
        groove(p, 0, 0, rep("X...j...j...j...", 2));
        // Off-beat hats over two 16-step bars.
        groove(p, 0, 4, rep("..i...h...i...g.", 2));
        at(p, 0, 7, 0);
        // B — distorsion
        copyPat(p, 0, 1);
        // Patterns B and C are built one from the other: B adds the distortion loop, and C copies
        // B before adding toms and perc.
        at(p, 1, 1, 0);
        copyPat(p, 1, 2);
        at(p, 2, 6, 0);
        at(p, 2, 8, 0);
        // C — synth + snare
        copyPat(p, 2, 3);
        at(p, 3, 9, 0);
        groove(p, 3, 3, rep("....i.......j...", 2));
        // D — open HH, stabs transposés
        copyPat(p, 3, 4);
        // Pattern D keeps everything from C and adds the vox trigger at step 0.
        at(p, 4, 11, 0);
        groove(p, 4, 5, rep("......g.......h.", 2));
        groove(p, 4, 10, "..h.....g.h.....g.....h.....j.h.");
        // Stab notes: 60 at steps 2, 8, 16 and 28; 61 at steps 10 and 30; 59 at step 22.
        transp(p, 4, 10, rep0(32, 2, 0, 8, 0, 10, 1, 16, 0, 22, -1, 28, 0, 30, 1));
        // E — build : synth tuné, dist hit, vox
        at(p, 5, 9, 0);
        // Pattern E is written from an empty state. This lock on parameter 14 applies only to the
        // synth's step 0.
        lock(p, 5, 9, 0, 14, 0.25f);
        groove(p, 5, 2, "X...............j...............");
        at(p, 5, 11, 0);
        groove(p, 5, 4, rep("..g...g...g...g.", 2));
        // F — DROP : roulements, build final du kick
        copyPat(p, 5, 6);
        // The DIST HIT inherited from E is removed before the roll is locked onto the snare track.
        clearTrack(p, 6, 2);
        at(p, 6, 3, 0);
        slock(p, 6, 3, 0, "rhythms_27_roll_loop");
        // The last 8 steps pack the kick onto almost every step as a build.
        groove(p, 6, 0, "X...j...j...j...X.j.X.j.XjXjXXXX");
        // G — reprise de D
        copyPat(p, 4, 7);
        // H — finale
        groove(p, 7, 0, "X...j...j...j...X...j...j.r.j.R.");
        // Pattern H starts from a copy of D (the G pattern), so only the kick and DIST HIT lines
        // are rewritten.
        groove(p, 7, 2, "......h.......g.......h.......j.");

        song(p, "A2 B2 C2 D4 E4 F2 G1 H4");
        // The chain is laid out but then switched off.
        p.chainOn = false;
        p.current = 0;
        return p;
    }

    // =================================================================
    // PRESET 3 — "HARDTEK 158" : four-on-floor, 64 pas.
    // =================================================================
    static Project hardtek() {
        // Unlike morceau, pattern E (index 4) is built on an empty pattern. Its calls are placed
        // before the E comment, starting with the roll at step 32.
        Project p = base("HARDTEK 158", 158f, 64);
        kit(p, 0, "KICK", "kick_08_kick_a2", 0, 1);
        kit(p, 1, "DIST 1", "distort_09_distort_loop", 2, 1);
        kit(p, 2, "DIST 2", "distort_10_distort_loop", 2, 1);
        kit(p, 3, "CLAP", "rhythms_21_snare", 0, 0);
        kit(p, 4, "HH", "rhythms_08_hh", 0, 2);
        kit(p, 5, "RIDE", "rhythms_12_ride", 0, 2);
        kit(p, 6, "DRUMS", "rhythms_30_drum_fx_loop", 2, 1);
        kit(p, 7, "HATS", "rhythms_08_hh_loop", 2, 1);
        kit(p, 8, "ROLL", "rhythms_25_roll_loop", 2, 1);
        kit(p, 9, "SYNTH", "synth_06_synth_loop_f1", 2, 1);
        kit(p, 10, "FX", "effect_07_fx", 0, 0);
        kit(p, 11, "VOX", "vocal_10_vox", 2, 1);

        mix(p, 0, -2f, 0f, 0f, 0f, 0f);
        mix(p, 1, 3.5f, 0f, 0f, 0f, 0.7f);
        mix(p, 2, 2.0f, 0f, 0f, 0f, 0.7f);
        mix(p, 3, 2.0f, 0f, .25f, 0f, 0f);
        mix(p, 4, -.5f, .3f, 0f, 0f, 0f);
        mix(p, 5, 6.5f, -.3f, .1f, 0f, .3f);
        mix(p, 6, 1.0f, 0f, .05f, 0f, .3f);
        mix(p, 7, 4.5f, .2f, 0f, 0f, .2f);
        mix(p, 8, 4.0f, 0f, .2f, 0f, 0f);
        mix(p, 9, -1.5f, 0f, .15f, .1f, .6f);
        mix(p, 10, -1.0f, 0f, .3f, 0f, .3f);
        mix(p, 11, 11.0f, 0f, .3f, .25f, .4f);
        set(p, 0, 13, 4.0f);
        master(p, 0.4f, 0.25f, 0.6f, 0.65f, 0.45f);

        // A — intro : four-on-floor avec fill final
        groove(p, 0, 0, rep("X...j...j...j...", 3) + "X...j...j.j.jjjj");
        at(p, 0, 1, 0);
        groove(p, 0, 4, rep("..h...h...h...h.", 4));
        // B — montée : clap, hats, drums
        copyPat(p, 0, 1);
        groove(p, 1, 3, rep("....i.......i...", 4));
        at(p, 1, 7, 0);
        at(p, 1, 6, 0);
        // C — DROP : distorsion 2, synth, ride
        copyPat(p, 1, 2);
        // The drop swaps DIST 1 for DIST 2 by clearing the copied track 1.
        clearTrack(p, 2, 1);
        at(p, 2, 2, 0);
        at(p, 2, 9, 0);
        groove(p, 2, 5, rep("....h.......h...", 4));
        at(p, 2, 10, 0);
        // D — BREAKDOWN : DIST 1 tenue, DIST 2 à mi-pattern, vox
        copyPat(p, 2, 3);
        clearTrack(p, 3, 10);
        at(p, 3, 1, 0);
        // Makes the DIST 1 hit at step 0 last 32 steps.
        dur(p, 3, 1, 0, 32);
        clearTrack(p, 3, 2);
        // DIST 2 is cleared, then retriggered only halfway through the pattern.
        at(p, 3, 2, 32);
        at(p, 3, 11, 0);
        at(p, 4, 8, 32);          // roulement
        at(p, 4, 9, 0);
        lock(p, 4, 9, 0, 14, 0.3f);
        at(p, 4, 10, 0);
        slock(p, 4, 10, 0, "effect_14_fx");
        // E — build : clap qui se resserre
        groove(p, 4, 3, rep("....g.......g...", 2) + rep("..g...g.g.g.gggg", 2));
        // F — DROP final
        copyPat(p, 3, 5);
        // The last bar ends with two-step and then three-step ratchets.
        groove(p, 5, 0, rep("X...j...j...j...", 3) + "X.j.X.j.XjXjrrRR");
        // G — variation
        groove(p, 6, 0, rep("X...j...j...j...", 4));
        // Pattern G is written from an empty state: a plain four-on-floor kick plus vox and hats
        // at step 0.
        at(p, 6, 11, 0);
        at(p, 6, 7, 0);
        // H — finale
        copyPat(p, 5, 7);
        // The finale is F with an extra roll at step 48.
        at(p, 7, 8, 48);

        // The chain is laid out, then left switched off like the other 158 presets.
        song(p, "A2 B2 C2 D4 E1 F4 G2 H2");
        p.chainOn = false;
        p.current = 0;
        return p;
    }

    // =================================================================
    // PRESET 4 — "TRANCHES 174" : breaks découpés par des locks
    //   à chaque pas, mélodie transposée. 32 pas.
    // =================================================================
    static Project tranches() {
        // Thirty-two steps at 174 BPM. The two break tracks are set up with trigMode option 4, and
        // pattern B and later patterns select a slice per step through locks on parameter 8.
        Project p = base("TRANCHES 174", 174f, 32);
        kit(p, 0, "KICK", "kick_05_kick_f3", 0, 1);
        kit(p, 1, "SNARE", "rhythms_02_snare", 0, 0);
        kit(p, 2, "BREAK", "rhythms_19_drum_loop", 4, 1);
        kit(p, 3, "BREAK 2", "rhythms_20_drum_loop", 4, 1);
        kit(p, 4, "HH", "rhythms_07_hh", 0, 2);
        kit(p, 5, "RIDE", "rhythms_13_ride_loop", 3, 1);
        kit(p, 6, "BASS", "bass_06_bass", 0, 1);
        kit(p, 7, "SUB", "bass_04_bass", 0, 1);
        set(p, 7, 6, 0.572f);
        kit(p, 8, "PAD", "synth_02_synth_loop_f0", 3, 1);
        kit(p, 9, "SYNTH", "synth_04_synth_loop_f1", 3, 1);
        kit(p, 10, "FX", "effect_02_fx", 3, 1);
        kit(p, 11, "VOX", "vocal_12_vox", 3, 1);

        mix(p, 0, -2f, 0f, 0f, 0f, 0f);
        mix(p, 1, 3.0f, 0f, .2f, 0f, 0f);
        mix(p, 2, -1.5f, 0f, .05f, 0f, .2f);
        mix(p, 3, 4.5f, .1f, .05f, 0f, .2f);
        mix(p, 4, 9.5f, .3f, 0f, 0f, 0f);
        mix(p, 5, 8.0f, -.25f, .1f, 0f, .2f);
        mix(p, 6, 13.5f, 0f, 0f, 0f, .45f);
        mix(p, 7, 4.5f, 0f, 0f, 0f, .4f);
        mix(p, 8, 1.5f, 0f, .3f, 0f, .5f);
        mix(p, 9, 5.5f, 0f, .2f, .15f, .5f);
        mix(p, 10, 2.0f, 0f, .3f, 0f, .3f);
        mix(p, 11, 7.0f, 0f, .3f, .25f, .3f);
        set(p, 6, 11, 0.6f);
        set(p, 6, 12, 0.08f);
        set(p, 4, 11, 0.12f);
        master(p, 0.35f, 0.15f, 0.55f, 0.45f, 0.45f);
        // Overrides the delay division after master; master itself leaves dlyDiv alone.
        p.fx.dlyDiv = 2;

        // A — intro
        groove(p, 0, 0, "X.........j.....X.....j...j.....");
        // Track 1 is the snare here; 'g' steps are quieter ghost hits.
        groove(p, 0, 1, "........X..............gX.....g.");
        groove(p, 0, 2, rep("hhhhhhhhhhhhhhhh", 2));
        groove(p, 0, 4, rep("..g...f...g...f.", 2));

        // B — chops : tranche du break choisie à chaque pas, basse
        copyPat(p, 0, 1);
        // Thirty-two slice option indices, one per step, each converted through ofIndex of
        // parameter 8 below.
        int[] chopIdx = {1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 11, 12, 5, 6, 15, 16,
                1, 2, 3, 4, 9, 10, 9, 10, 1, 2, 3, 4, 13, 13, 13, 14};
        // The loop runs to 32, so it depends on chopIdx having exactly 32 entries.
        for (int i = 0; i < 32; i++)
            lock(p, 1, 2, i, 8, TrackType.DEFS[8].ofIndex(chopIdx[i]));
        groove(p, 1, 6, "X.....h...g.....X.......h.g.....");
        // Bass notes: 60 at steps 0, 6 and 16, 63 at step 10, 58 at step 24, and 61 at step 26.
        transp(p, 1, 6, rep0(32, 0, 0, 6, 0, 10, 3, 16, 0, 24, -2, 26, 1));

        // C — pad, ride, break 2
        copyPat(p, 1, 2);
        at(p, 2, 8, 0);
        at(p, 2, 5, 0);
        groove(p, 2, 3, rep("....g.g.....g.g.", 2));

        // D — synth, vox
        copyPat(p, 2, 3);
        at(p, 3, 9, 0);
        at(p, 3, 11, 0);

        // E — pad, sub, FX
        at(p, 4, 8, 0);
        at(p, 4, 7, 0);
        at(p, 4, 10, 0);

        // F — build : chops qui se resserrent
        copyPat(p, 1, 5);
        // Steps 16 to 19 play once, 20 to 23 ratchet twice, 24 to 27 three times, and 28 to 31
        // four times, so the chops speed up.
        groove(p, 5, 2, rep("hhhhhhhhhhhhhhhh", 1) + "hhhhrrrrRRRRtttt");  // chops qui s'accélèrent
        // The second half is locked to a single slice, option 5, so only the ratchets change.
        for (int i = 16; i < 32; i++)
            lock(p, 5, 2, i, 8, TrackType.DEFS[8].ofIndex(5));

        // G — DROP
        copyPat(p, 3, 6);
        // Locks parameter 5 to option 1 at steps 4 and 12 of BREAK 2 only.
        lock(p, 6, 3, 4, 5, TrackType.DEFS[5].ofIndex(1));
        lock(p, 6, 3, 12, 5, TrackType.DEFS[5].ofIndex(1));

        // H — finale
        copyPat(p, 3, 7);
        // Adds BREAK 2 hits on every fourth step starting at step 2, on top of the groove copied
        // from D.
        at(p, 7, 3, 2, 6, 10, 14, 18, 22, 26, 30);

        song(p, "A2 B2 C2 D4 E2 F1 G4 H2");
        p.chainOn = false;
        p.current = 0;
        return p;
    }

    // =================================================================
    // PRESET 5 — "BOUCLES 158" : uniquement des boucles,
    //   à 158 BPM, patterns de 16 pas.
    // =================================================================
    static Project boucles() {
        // Sixteen-step patterns in which every track is a loop triggered only at step 0. Which
        // tracks play changes from pattern to pattern.
        Project p = base("BOUCLES 158", 158f, 16);
        kit(p, 0, "KICK", "kick_01_kick_loop_gs2", 2, 1);
        kit(p, 1, "DISTORT", "distort_03_distort_loop", 2, 1);
        kit(p, 2, "BASS", "bass_03_bass_loop", 2, 1);
        kit(p, 3, "SNARE", "rhythms_02_snare_loop", 2, 1);
        kit(p, 4, "HH", "rhythms_04_hh_loop", 2, 1);
        kit(p, 5, "HH 2", "rhythms_07_hh_loop", 2, 1);
        kit(p, 6, "TOMS", "rhythms_18_tom_fx_loop", 2, 1);
        kit(p, 7, "BELL", "rhythms_14_bell_loop", 2, 1);
        kit(p, 8, "PERC", "rhythms_10_percussion_fx_loop", 2, 1);
        kit(p, 9, "SYNTH", "synth_08_synth_loop", 2, 1);
        kit(p, 10, "SYNTH 2", "synth_12_synth_loop", 2, 1);
        kit(p, 11, "VOX", "vocal_12_vox", 2, 1);

        // One entry per track, in the dB convention of mix. For example, -4.5 dB on HH gives level
        // 0.8 × 10^-0.1125 ≈ 0.62.
        float[] vols = {-2, 2.5f, 2.5f, 3, -4.5f, .5f, -1, 1, 3, 1.5f, 1.5f, .5f};
        float[] pumps = {0, .65f, .6f, 0, .2f, .2f, .2f, .3f, .25f, .6f, .5f, .4f};
        // Both arrays are read with t up to 11, so each must hold 12 entries.
        for (int t = 0; t < 12; t++) {
            // Pan follows t % 3: +0.15 for tracks 1, 4, 7 and 10, -0.15 for tracks 2, 5, 8 and 11,
            // and 0 for the rest. Reverb 0.15 applies only from track 7 up.
            mix(p, t, vols[t], (t % 3 == 1) ? .15f : (t % 3 == 2) ? -.15f : 0f,
                    (t >= 7) ? .15f : 0f, 0f, pumps[t]);
        }
        master(p, 0.35f, 0.15f, 0.55f, 0.55f, 0.5f);

        // 8 patterns de 16 pas, pistes qui entrent et sortent
        int[][] tracks = {
                {0}, {0, 4}, {0, 4, 1}, {0, 4, 1, 6, 3}, {0, 4, 1, 6, 3, 9},
                {0, 4, 1, 6, 3, 9, 11, 5}, {9, 11, 7, 2, 8}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}
        };
        // Row a lists the tracks triggered at step 0 of pattern a. Row 7 holds all twelve tracks
        // for the finale.
        for (int a = 0; a < 8; a++)
            for (int trk : tracks[a]) at(p, a, trk, 0);
        // H repeats 8 times, twice as long as each of the other patterns.
        song(p, "A4 B4 C4 D4 E4 F4 G4 H8");
        p.chainOn = false;
        p.current = 0;
        return p;
    }

    // ---- kit vide : point de départ "page blanche" ----
    static Project vide() {
        // Skips base and kit, so pattern lengths, tracks and samples keep the values Project gives
        // them.
        Project p = new Project();
        p.name = "KIT VIDE";
        p.bpm = 158f;
        // A one-bar kick; normalize in create repeats it when 16 divides the project's pattern
        // length.
        groove(p, 0, 0, "X...j...j...j...");
        return p;
    }
}
