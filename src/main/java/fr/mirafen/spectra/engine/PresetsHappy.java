/*
 * Builds the ten "happy" drum and bass projects from a Spec that holds sample ids, a chord
 * progression and rhythm strings. create starts from base() defaults, applies one preset's
 * overrides and hands the Spec to build. build sets up the track kits and writes patterns 0 to 7
 * in order, and several later patterns start as a copy of an earlier one. The part helpers turn
 * the progression, key and each sample's root into note numbers for every step. tuneDrums and
 * kickGates run only after all eight patterns are written, because they read every clap, kick and
 * bass step.
 */
package fr.mirafen.spectra.engine;

/** The ten "happy" drum and bass presets (160-170 BPM): each one is a {@link Spec}
 * of samples, chord progression and rhythms, turned into an eight-pattern song by
 * {@link #build}. */
final class PresetsHappy {

    /**
     * Track indices 0 to 11 used by build; FLT is not a track but the parameter index used for
     * every filter lock and for the direct write into tracks[BRK].p.
     */
    static final int KICK = 0, BASS = 1, STICK = 2, HATS = 3, HAT = 4, PERC = 5,
            BRK = 6, CLAP = 7, LEAD = 8, STAB = 9, FX = 10, VOX = 11, FLT = 14;
    static final int POLY = 0;
    static final int ONE = 0, MONO = 1;
    /**
     * Mode arguments for Presets.kit; BRK takes SLICE only when the Spec is a breakbeat preset,
     * otherwise LOOP like HATS, PERC and FX.
     */
    static final int LOOP = 2, SLICE = 4;
    static final int CH_MIN = 1, CH_MAJ = 2, CH_M7 = 3, CH_MAJ7 = 4, CH_SUS2 = 5;

    /**
     * The same strings as base()'s default song and the songs assigned literally in create's
     * cases.
     */
    static final String SONG_A = "A2 B2 C D C D E2 F G H G H G H E F G H G H C D B A";
    static final String SONG_B = "A B A B C D C D C D E3 F G H G H G H G H E F G H G H B A";
    static final String SONG_C = "A2 B C D C D E2 F G H G H E2 F G H G H G H C D A";

    /**
     * Indexed by create's argument before the switch runs, so only 0 to 9 are accepted; any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    static final String[] NAMES = {
            "SOLEIL LEVANT 160", "GRAND HUIT 162", "TOURNESOL 164", "CERF-VOLANT 165",
            "CARNAVAL 166", "GALOP 168", "FEU DE JOIE 170",
            "BREAK SOLAIRE 160", "BREAK ÉLASTIQUE 163", "BREAK FUNAMBULE 166"};

    /**
     * A through H are plain ints 0 to 7; the default prog uses A as the 0 semitone offset next to
     * raw offsets 7, 9 and 5.
     */
    static final int A = 0, B = 1, C = 2, D = 3, E = 4, F = 5, G = 6, H = 7;
    /**
     * Semitone offsets of the major scale; fit adds the key to each one to mark in-scale pitch
     * classes.
     */
    static final int[] MAJ = {0, 2, 4, 5, 7, 9, 11};

    private PresetsHappy() {}

    /**
     * Mutable holder for one preset: field initialisers give rhythm and harmony defaults, base()
     * adds sample ids, and create overrides per preset.
     */
    static final class Spec {
        String name;
        float bpm;
        int key;
        boolean breakbeat;
        String kick, bass, stick, lead, stab;
        /**
         * prog holds chord roots as semitones above the key, one per 16-step bar. quals has one
         * char per bar: 'm' gives a minor third, 's' a second, '7' adds a major seventh in fit and
         * selects chord code 4, and anything else counts as major. Readers take the index modulo
         * the string length.
         */
        int[] prog = {A, 7, 9, 5, A, 7, 9, 5};
        String quals = "MMmMMMmM";
        /**
         * Used only by pattern 4 (bass, stab and lead), one root per bar for four bars.
         */
        int[] breakProg = {9, 5, 0, 7};
        String breakQuals = "mMMM";
        /**
         * One 16-step bass bar; bassPart repeats gallop and puts gallopEnd in the fourth bar when
         * asked to end.
         */
        String gallop = "..jh..jh..jh..jh", gallopEnd = "..jh..jh..jh....";
        /**
         * Replaces the fourth bar of the kick when kick4 is called with variant 2.
         */
        String kickFill = "j...j...j...ijjj";
        /**
         * hookEnd takes the place of hook in the fourth bar when leadPart runs with end set.
         */
        String hook = "4.3.2.3.4.3.2.3.";
        String hookEnd = "4.5.4.3.2...1...";
        /**
         * Each 16-char rhythm is repeated four times by stabPart or stickPart.
         */
        String stabRhythm = "..h...h...h...h.";
        String stickRhythm = "j..h..h...h.j.h.";
        String hats, hat, perc, brk, clap, snareRoll, crash;
        String fx, riser, impact, vox, voxIntro;
        String[] chops, fills;
        String song;
        /**
         * When set, pattern 5 also locks FX parameter 6 to .5 at the riser step.
         */
        boolean riserLong;
        /**
         * Step at which pattern 5's riser starts; its duration is 60 - riserStep, so the default
         * 28 gives 32 steps and 0 gives 60.
         */
        int riserStep = 28;
        /**
         * Octave term in bassPitch: (bassOct + 1) * 12, so the default 1 starts from 24 and 2 from
         * 36.
         */
        int bassOct = 1;
        /**
         * Written to kick parameters 12 and 13 in build.
         */
        float kickRel = 0.04f, kickDrive = 6.0f;
    }

    /**
     * Fills one Spec for preset i and builds it. Cases 0 to 8 match indices 0 to 8, and default
     * serves index 9. Fields a case does not set keep the values from base() and the Spec
     * initialisers.
     */
    static Project create(int i) {
        Spec s = base();
        s.name = NAMES[i];
        // Shared by cases 1, 3, 6 and 8; the other presets keep base()'s chop list. build reads
        // chops[0] to chops[2], so every list here has three entries.
        String[] chops = {"ctp_loop_vocal_18", "ctp_loop_vocal_32", "ctp_loop_vocal_22"};
        switch (i) {
            case 0 -> {
                s.bpm = 160; s.key = 9; s.kick = "ctp_kick_09"; s.bass = "ctp_bass_05";
                s.stick = "ct_stick_3"; s.lead = "ctp_synth_05"; s.stab = "ctp_synth_02";
                s.hook = "4.3.2.3.4.3.2.3."; s.hookEnd = "4.5.4.3.2...1...";
                s.hats = "rhythms_09_hh_loop";
            }
            case 1 -> {
                s.bpm = 162; s.key = 7; s.kick = "ct_kick_3"; s.bass = "ctp_bass_05";
                s.stick = "ct_stick_2"; s.kickRel = .07f; s.kickDrive = 9f;
                s.lead = "synth_09_synth_fs0"; s.stab = "ct_synth_4";
                s.prog = new int[]{9, 5, 0, 7, 9, 5, 0, 7}; s.quals = "mMMMmMMM";
                s.breakProg = new int[]{5, 7, 9, 7}; s.breakQuals = "MMmM";
                s.gallop = ".hij.hij.hij.hij"; s.gallopEnd = ".hij.hij.hijjjjj";
                s.kickFill = "j...j...j.......";
                s.hook = "1..2..3.4..3..2."; s.hookEnd = "4..5..4.3...2...";
                s.hats = "ct_loop_hat_2"; s.perc = "ct_loop_percussion_1";
                s.brk = "ct_loop_breakbeat_4"; s.chops = chops;
                s.song = "A B A B C D C D C D E3 F G H G H G H G H E F G H G H B A";
            }
            case 2 -> {
                s.bpm = 164; s.key = 9; s.kick = "ctp_kick_16"; s.bass = "distort_01_distort";
                s.stick = "ct_stick_3"; s.lead = "ctp_synth_14"; s.stab = "ctp_synth_04";
                s.prog = new int[]{0, 5, 0, 7, 0, 5, 9, 7}; s.quals = "MMMMMMmM";
                s.stabRhythm = ".h..h..h.h..h..h";
                s.hook = "3.4.3.2.3.4.5.4."; s.hookEnd = "5-4-3-2-1-------";
                s.fx = "ctp_loop_effect_14"; s.vox = "ctp_loop_vocal_33";
                // A riserStep of 0 makes the pattern 5 riser start at step 0 and last 60 steps.
                s.riser = "effect_14_fx"; s.riserStep = 0;
                s.song = "A2 B C D C D E2 F G H G H E2 F G H G H G H C D A";
            }
            case 3 -> {
                s.bpm = 165; s.key = 2; s.kick = "ctp_kick_05"; s.bass = "ctp_bass_05";
                s.bassOct = 2; s.stick = "ct_stick_2"; s.lead = "ctp_synth_04"; s.stab = "ctp_synth_02";
                s.prog = new int[]{0, 9, 5, 7, 0, 9, 5, 7}; s.quals = "MmMMMmMM";
                s.hook = "1.2.3.4.3.2.3.4."; s.hookEnd = "5.4.3.4.5---4---";
                s.hats = "rhythms_04_hh_loop"; s.perc = "ctp_loop_percussion_03";
                s.riser = "ct_fx_6"; s.riserLong = true; s.riserStep = 0;
                s.chops = chops;
            }
            case 4 -> {
                s.bpm = 166; s.key = 7; s.kick = "ct_kick_8"; s.bass = "ctp_bass_05";
                s.stick = "ct_stick_1"; s.lead = "synth_08_synth_f0"; s.stab = "ct_synth_4";
                s.quals = "7MmM7MmM"; s.stabRhythm = "..h.h...h.h...h.";
                s.hook = "4.3.4.5.4.3.2.3."; s.hookEnd = "4.4.5.5.4.4.3...";
                s.perc = "ct_loop_percussion_2"; s.brk = "ctp_loop_drum_04";
                s.hats = "ct_loop_hat_1";
                s.riser = "effect_14_fx"; s.riserStep = 0;
                s.song = "A B A B C D C D C D E3 F G H G H G H G H E F G H G H B A";
            }
            case 5 -> {
                s.bpm = 168; s.key = 9; s.kick = "ctp_kick_03"; s.bass = "ctp_bass_05";
                s.stick = "ct_stick_3"; s.lead = "ctp_synth_04"; s.stab = "ctp_synth_14";
                s.prog = new int[]{9, 5, 0, 7, 9, 5, 0, 7}; s.quals = "mMMMmMMM";
                s.gallop = "..jh..jh..jh.hij"; s.gallopEnd = ".hij.hij.hij.hij";
                s.kickFill = "j...j...j.......";
                s.hook = "2.3.4...2.3.5..."; s.hookEnd = "5.4.3.2.1.2.3.4.";
                s.stickRhythm = "j.hh..h.j.hh..h.";
                s.hat = "rhythms_10_hh";
                s.song = "A2 B2 C D C D E2 F G H G H G H E F G H G H C D B A";
            }
            case 6 -> {
                s.bpm = 170; s.key = 5; s.kick = "kick_07_kick_a2"; s.bass = "bass_06_bass";
                s.stick = "ct_stick_1"; s.lead = "ctp_synth_05"; s.stab = "ct_synth_4";
                s.hook = "4.3.2.4.3.2.4.3."; s.hookEnd = "2.3.4.5.4.3.2.1.";
                s.hats = "rhythms_08_hh_loop"; s.perc = "rhythms_10_percussion_fx_loop";
                s.brk = "rhythms_19_drum_loop";
                s.vox = "vocal_04_vox"; s.chops = chops;
                s.song = "A2 B C D C D E2 F G H G H E2 F G H G H G H C D A";
            }
            case 7 -> {
                // Breakbeat presets take kickBB instead of kick4, slice the break loop and add a
                // clap backbeat in patterns 2, 3 and 7.
                s.bpm = 160; s.key = 9; s.breakbeat = true; s.kick = "ctp_kick_09";
                s.bass = "distort_01_distort"; s.stick = "ct_stick_3"; s.lead = "ctp_synth_05";
                s.stab = "ctp_synth_02"; s.brk = "ct_loop_breakbeat_4"; s.clap = "ct_snare_3";
                s.gallop = "..jh.h..jh..jh.."; s.gallopEnd = "..jh.h..jh......";
                s.hook = "4..3..2.3..2..1."; s.hookEnd = "1.2.3.4.5---4---";
                s.song = "A2 B C D C D E2 F G H G H E2 F G H G H G H C D A";
            }
            case 8 -> {
                s.bpm = 163; s.key = 7; s.breakbeat = true; s.kick = "ct_kick_6";
                s.bass = "bass_06_bass"; s.stick = "ct_stick_2"; s.lead = "synth_09_synth_fs0";
                s.stab = "ct_synth_4"; s.prog = new int[]{0, 5, 9, 7, 0, 5, 9, 7}; s.quals = "MMmMMMmM";
                s.brk = "ctp_loop_drum_01"; s.clap = "ctp_clap_01";
                s.gallop = "..jhjh..jh.h...."; s.gallopEnd = "..jhjh..jh.h....";
                s.hook = "3.2.1.2.3.3.3..."; s.hookEnd = "2.2.2...3.5.5...";
                s.chops = chops;
                s.song = "A2 B2 C D C D E2 F G H G H G H E F G H G H C D B A";
            }
            default -> {
                s.bpm = 166; s.key = 2; s.breakbeat = true; s.kick = "ctp_kick_12";
                s.bass = "ctp_bass_05"; s.bassOct = 2; s.stick = "ct_stick_2";
                s.lead = "ctp_synth_02"; s.stab = "ctp_synth_04";
                s.prog = new int[]{9, 5, 0, 7, 9, 5, 0, 7}; s.quals = "mMMMmMMM";
                s.brk = "ctp_loop_drum_glitch_04"; s.clap = "ct_clap_4"; s.hats = "rhythms_04_hh_loop";
                s.gallop = "..j.jh..jh.hjh.."; s.gallopEnd = "..j.jh..jh.h....";
                s.hook = "4.3.4.2.4.1.4.2."; s.hookEnd = "4.5.4.3.4.2.1...";
                s.song = "A B A B C D C D C D E3 F G H G H G H G H E F G H G H B A";
            }
        }
        return build(s, i);
    }

    /**
     * The sample-id defaults shared by all presets. Each call creates new chops and fills arrays,
     * so one preset's overrides never reach another.
     */
    static Spec base() {
        Spec s = new Spec();
        s.hats = "ctp_loop_hat_02"; s.hat = "ct_hat_9";
        s.perc = "ctp_loop_percussion_01"; s.brk = "ctp_loop_drum_02";
        s.clap = "ct_clap_2"; s.snareRoll = "ctp_snare_03"; s.crash = "ctp_crash_01";
        s.fx = "ct_fx_11"; s.riser = "ct_fx_10"; s.impact = "ct_fx_8";
        s.vox = "ct_vocal_8"; s.voxIntro = "ctp_loop_vocal_31";
        s.chops = new String[]{"ctp_loop_vocal_25", "ctp_loop_vocal_31", "ctp_loop_vocal_32"};
        s.fills = new String[]{"ctp_drum_glitch_12", "ctp_drum_glitch_23", "ctp_drum_glitch_49"};
        s.song = "A2 B2 C D C D E2 F G H G H G H E F G H G H C D B A";
        return s;
    }

    /**
     * Assembles the project in a fixed order: kits and base parameters, kick tuning and detune
     * cancel, patterns 0 to 7, drum tuning and kick gates, LFO routes and effects, mix, then the
     * song. Each copyPat must come after the source pattern is finished and before the target is
     * edited, because the edits overwrite parts of the copy.
     */
    static Project build(Spec s, int i) {
        Project p = Presets.base(s.name, s.bpm, 64);
        Presets.kit(p, KICK, "KICK", s.kick, ONE, 1);
        Presets.kit(p, BASS, "GALOP", s.bass, ONE, 1);
        Presets.kit(p, STICK, "STICK", s.stick, ONE, 1);
        Presets.kit(p, HATS, "HATS", s.hats, LOOP, 1);
        Presets.kit(p, HAT, "HAT", s.hat, ONE, 1);
        Presets.kit(p, PERC, "PERC", s.perc, LOOP, 1);
        Presets.kit(p, BRK, "BREAK", s.brk, s.breakbeat ? SLICE : LOOP, 1);
        Presets.kit(p, CLAP, "CLAP", s.clap, ONE, 0);
        Presets.kit(p, LEAD, "LEAD", s.lead, ONE, 1);
        Presets.kit(p, STAB, "STAB", s.stab, ONE, 0);
        Presets.kit(p, FX, "FX", s.fx, LOOP, 1);
        Presets.kit(p, VOX, "VOX", s.vox, ONE, 1);

        // Base parameter values on tracks. 13 is the parameter mixH later raises as drive, and 11
        // takes a normalised value, as the pattern 4 lock computed with ParamDef.inv shows.
        Presets.set(p, BASS, 11, .26f);
        Presets.set(p, BASS, 12, .03f);
        Presets.set(p, BASS, 13, 4f);
        Presets.set(p, LEAD, 11, .3f);
        Presets.set(p, LEAD, 12, .08f);
        Presets.set(p, STAB, 11, .22f);
        Presets.set(p, STAB, 12, .1f);
        Presets.set(p, STICK, 11, .14f);
        Presets.set(p, CLAP, 11, .3f);
        Presets.set(p, KICK, 12, s.kickRel);
        Presets.set(p, KICK, 13, s.kickDrive);
        // Assigned straight into the normalised parameter array instead of going through
        // Presets.set.
        p.tracks[BRK].p[FLT] = 0.683f;

        // retune the kick towards the key when it is at most three semitones away
        int kRoot = root(s.kick, 33);
        // % binds before -, so this is the key minus the kick's pitch class, folded by wrap.
        // Example: key 9 with root 36 gives wrap(9) = 9 - 12 = -3, and the kick is shifted by -3.
        // With key 5 the result is 5, which is outside the range, so the kick is left untuned.
        int kFit = wrap(s.key - kRoot % 12);
        if (Math.abs(kFit) <= 3) Presets.set(p, KICK, 1, kFit);
        // cancel each tonal sample's measured detune
        Presets.set(p, KICK, 2, -cents(s.kick));
        Presets.set(p, BASS, 2, -cents(s.bass));
        Presets.set(p, STICK, 2, -cents(s.stick));
        Presets.set(p, LEAD, 2, -cents(s.lead));
        Presets.set(p, STAB, 2, -cents(s.stab));

        int[] prog = s.prog;
        boolean[] odd = {true, false, true, false};

        // ---- pattern 0 ----
        Presets.groove(p, 0, KICK, s.breakbeat ? kickBB(0) : kick4(1, s).replace('j', 'h'));
        Presets.groove(p, 0, HAT, Presets.rep("..f...e...f...g.", 4));
        Presets.at(p, 0, PERC, 0);
        Presets.lock(p, 0, PERC, 0, FLT, .7f);
        Presets.at(p, 0, FX, 0);
        Presets.lock(p, 0, FX, 0, FLT, .32f);
        if (s.breakbeat) {
            // The lock loop that follows reads which steps the groove turned on, so it has to come
            // after the groove call.
            Presets.groove(p, 0, BRK, Presets.rep("hdfdhdfdhdfdhdgd", 4));
            for (int t = 0; t < 64; t++)
                if (Presets.tp(p, 0, BRK).on(t)) Presets.lock(p, 0, BRK, t, FLT, .74f);
        }

        // ---- pattern 1 ----
        Presets.copyPat(p, 0, 1);
        Presets.at(p, 1, HATS, 0);
        Presets.lock(p, 1, HATS, 0, FLT, .6f);
        bassPart(p, 1, s, prog, 0, false);
        for (int t = 0; t < 64; t++)
            if (Presets.tp(p, 1, BASS).on(t)) Presets.lock(p, 1, BASS, t, FLT, .3f);
        stickPart(p, 1, s, prog, s.quals, 0);
        chop(p, 1, s, 60, s.voxIntro, 110, prog, s.quals, 0);

        // ---- pattern 2 ----
        Presets.groove(p, 2, KICK, s.breakbeat ? kickBB(0) : kick4(0, s));
        bassPart(p, 2, s, prog, 0, false);
        stickPart(p, 2, s, prog, s.quals, 0);
        Presets.at(p, 2, HATS, 0);
        Presets.groove(p, 2, HAT, Presets.rep("..h.c.g...h.c.gc", 4));
        Presets.at(p, 2, PERC, 0);
        stabPart(p, 2, s, prog, s.quals, 0, s.stabRhythm);
        // Hits steps 0, 16, 32 and 48 at velocity 100; fin is 48, so the filter runs .34, .38,
        // .42, .46. The loop below ramps the other stab hits by t/64 and skips the bar starts that
        // sweep already locked.
        sweep(p, 2, STAB, 0, 64, 16, .34f, .46f, 100);
        for (int t = 0; t < 64; t++)
            if (Presets.tp(p, 2, STAB).on(t) && t % 16 != 0)
                Presets.lock(p, 2, STAB, t, FLT, .34f + .12f * t / 64f);
        if (s.breakbeat) {
            Presets.groove(p, 2, BRK, Presets.rep("hdfdhdfdhdfdhdgd", 4));
            Presets.groove(p, 2, CLAP, Presets.rep("....j.......j...", 4));
        }
        Presets.at(p, 2, FX, 0);
        Presets.lock(p, 2, FX, 0, FLT, .4f);

        // ---- pattern 3 ----
        Presets.copyPat(p, 2, 3);
        Presets.groove(p, 3, KICK, s.breakbeat ? kickBB(2) : kick4(2, s));
        bassPart(p, 3, s, prog, 4, true);
        stickPart(p, 3, s, prog, s.quals, 4);
        stabPart(p, 3, s, prog, s.quals, 4, s.stabRhythm);
        for (int t = 0; t < 64; t++)
            if (Presets.tp(p, 3, STAB).on(t)) Presets.lock(p, 3, STAB, t, FLT, .46f);
        // The bar mask leaves only the fourth bar, and because end is true that bar plays hookEnd.
        leadPart(p, 3, s, prog, s.quals, 4, true, new boolean[]{false, false, false, true});
        // Steps 48 to 63 are the only bar leadPart wrote in this pattern.
        for (int t = 48; t < 64; t++)
            if (Presets.tp(p, 3, LEAD).on(t)) Presets.lock(p, 3, LEAD, t, FLT, .38f);
        if (s.breakbeat) {
            Presets.groove(p, 3, CLAP, Presets.rep("....j.......j...", 3) + "....j...c.d.efgh");
        } else {
            Presets.groove(p, 3, CLAP, Presets.rep("................", 3) + "........c.d.efgh");
        }
        // Puts the snare-roll sample on the hits of the last half bar (steps 56 to 63) of the clap
        // groove.
        for (int t = 56; t < 64; t++)
            if (Presets.tp(p, 3, CLAP).on(t)) Presets.slock(p, 3, CLAP, t, s.snareRoll, 0);
        stutter(p, 3, s);
        // offset 4 makes fit use the same progression entries as the other parts of this pattern.
        chop(p, 3, s, 56, s.chops[0], 105, prog, s.quals, 4);

        // ---- pattern 4 ----
        int[] breakProg = s.breakProg;
        stabPart(p, 4, s, breakProg, s.breakQuals, 0, "j.......h.......");
        // Converts the real value 1.4 into the normalised form for parameter 11's range, so it can
        // be stored as a lock.
        float lInv = ParamDef.inv(TrackType.DEFS[11].min, TrackType.DEFS[11].max, 1.4f);
        for (int t = 0; t < 64; t++) if (Presets.tp(p, 4, STAB).on(t)) {
            Presets.dur(p, 4, STAB, t, 8);
            Presets.lock(p, 4, STAB, t, 11, lInv);
        }
        // The lead plays only bars 2 and 4, each with the plain hook.
        leadPart(p, 4, s, breakProg, s.breakQuals, 0, false, new boolean[]{false, true, false, true});
        for (int t = 0; t < 64; t++)
            if (Presets.tp(p, 4, LEAD).on(t)) Presets.lock(p, 4, LEAD, t, FLT, .36f);
        Presets.at(p, 4, VOX, 0);
        Presets.at(p, 4, FX, 0);
        Presets.at(p, 4, HATS, 0);
        Presets.lock(p, 4, HATS, 0, FLT, .3f);
        Presets.groove(p, 4, HAT, Presets.rep("........c.......", 4));
        Presets.groove(p, 4, BASS, "j...............j...............j..............."
                + "j...............");
        for (int t = 0; t < 64; t += 16) {
            // One held bass note per bar, pitched from breakProg[t / 16], that is bars 0 to 3 at
            // steps 0, 16, 32 and 48.
            Presets.tp(p, 4, BASS).note[t] = (byte) noteFor(s.bass, bassPitch(s, breakProg[t / 16]));
            Presets.dur(p, 4, BASS, t, 12);
            Presets.lock(p, 4, BASS, t, FLT, .26f);
        }

        // ---- pattern 5 ----
        Presets.groove(p, 5, KICK, Presets.rep("................", 2) + "h...h...i...i...i.i.j.j.jjjj....");
        for (int t = 32; t < 60; t++)
            if (Presets.tp(p, 5, KICK).on(t))
                Presets.lock(p, 5, KICK, t, FLT, .64f + .16f * (t - 32) / 27f);
        Presets.groove(p, 5, CLAP, "d...e...e...f...e.e.f.f.f.g.g.g."
                + "ffgggghhhhiiiijjjrrrRRRRtttt....");
        // Each clap hit before step 60 gets the snare-roll sample and a filter from .5 up to about
        // .76, and hits from step 40 on last one step.
        for (int t = 0; t < 60; t++) if (Presets.tp(p, 5, CLAP).on(t)) {
            Presets.slock(p, 5, CLAP, t, s.snareRoll, 0);
            Presets.tp(p, 5, CLAP).setLock(t, FLT, .5f + .26f * t / 60f);
            if (t >= 40) Presets.dur(p, 5, CLAP, t, 1);
        }
        // Hits every 8 steps from 0 to 56 (fin is 56, the filter runs .55 to .86); the last hat
        // lasts 4 steps and ends at step 60.
        sweep(p, 5, HATS, 0, 60, 8, .55f, .86f, 100);
        Presets.dur(p, 5, HATS, 56, 4);
        leadPart(p, 5, s, prog, s.quals, 0, false, null);
        for (int t = 0; t < 64; t++) {
            TrackPattern lp = Presets.tp(p, 5, LEAD);
            if (!lp.on(t)) continue;
            // Clearing bit 0 of flags switches off lead hits on steps 60 to 63; earlier hits get a
            // filter from .3 up to about .68.
            if (t >= 60) lp.flags[t] &= ~1;
            else lp.setLock(t, FLT, .3f + .38f * t / 60f);
        }
        Presets.at(p, 5, FX, s.riserStep);
        Presets.slock(p, 5, FX, s.riserStep, s.riser, 0);
        if (s.riserLong)
            Presets.lock(p, 5, FX, s.riserStep, 6, .5f);
        // Keeps the riser ending at step 60 whatever its start step.
        Presets.dur(p, 5, FX, s.riserStep, 60 - s.riserStep);
        for (int t : new int[]{48, 52, 56, 58}) {
            // Steps 48, 52 and 56 play chops[0] at 90 + t / 4, that is 102, 103 and 104; step 58
            // plays chops[1] at 100.
            chop(p, 5, s, t, s.chops[t == 58 ? 1 : 0], t == 58 ? 100 : 90 + t / 4, prog, s.quals, 0);
        }
        Presets.tp(p, 5, VOX).ratchet[58] = 2;
        Presets.dur(p, 5, VOX, 58, 2);

        // ---- pattern 6 ----
        Presets.copyPat(p, 2, 6);
        Presets.groove(p, 6, KICK, (s.breakbeat ? kickBB(0) : kick4(0, s)).replaceFirst("j", "X"));
        // Step 0 of the clap plays the crash; non-breakbeat presets add claps on steps 4, 12, ...,
        // 60 and start the break loop.
        on(p, 6, CLAP, 0, 110);
        Presets.slock(p, 6, CLAP, 0, s.crash, 0);
        if (!s.breakbeat) {
            for (int t = 4; t < 64; t += 8) on(p, 6, CLAP, t, 86);
            Presets.at(p, 6, BRK, 0);
        }
        stabPart(p, 6, s, prog, s.quals, 0, s.stabRhythm);
        // Stab and lead are rewritten over all four bars with offset 0 and no end bar.
        leadPart(p, 6, s, prog, s.quals, 0, false, null);
        Presets.slock(p, 6, FX, 0, s.impact, 0);
        on(p, 6, FX, 0, 100);
        on(p, 6, FX, 32, 90);
        Presets.groove(p, 6, HAT, Presets.rep("..h.c.g...h.c.gc", 3)
                + "..h.?.g...h.?.g?");
        // An empty VOX groove is written before the three chops are placed at steps 24, 28 and 56.
        Presets.groove(p, 6, VOX, Presets.rep("................", 4));
        int[] chopAt = {24, 28, 56};
        int[] chopVel = {106, 96, 106};
        for (int k = 0; k < 3; k++)
            chop(p, 6, s, chopAt[k], s.chops[k], chopVel[k], prog, s.quals, 0);

        // ---- pattern 7 ----
        Presets.copyPat(p, 6, 7);
        Presets.groove(p, 7, KICK, s.breakbeat ? kickBB(2) : kick4(2, s));
        bassPart(p, 7, s, prog, 4, true);
        stickPart(p, 7, s, prog, s.quals, 4);
        stabPart(p, 7, s, prog, s.quals, 4, s.stabRhythm);
        leadPart(p, 7, s, prog, s.quals, 4, true, null);
        for (int k = 0; k < 3; k++)
            chop(p, 7, s, chopAt[k], s.chops[k], chopVel[k], prog, s.quals, 4);
        // Resets the clap's step 0, which held the crash from pattern 6, before the new clap
        // groove is written.
        Presets.tp(p, 7, CLAP).clearStep(0, 60);
        if (s.breakbeat) {
            Presets.groove(p, 7, CLAP, Presets.rep("....j.......j...", 3) + "....j...c.d.efgh");
        } else {
            Presets.groove(p, 7, CLAP, Presets.rep("....f.......f...", 3) + "....f...c.d.efgh");
        }
        for (int t = 56; t < 64; t++) if (Presets.tp(p, 7, CLAP).on(t))
            Presets.slock(p, 7, CLAP, t, s.snareRoll, 0);
        if (s.breakbeat) {
            TrackPattern bp = Presets.tp(p, 7, BRK);
            // Breakbeat ending: steps 56 to 63 lock parameter 8 to slice indices taken from sn,
            // and the last two steps ratchet 3 times.
            int[] sn = {1, 1, 2, 2, 1, 1, 3, 4};
            for (int k = 0; k < 8; k++) {
                bp.setLock(56 + k, 8, TrackType.DEFS[8].ofIndex(sn[k]));
                bp.ratchet[56 + k] = (byte) (k >= 6 ? 3 : 1);
            }
        } else {
            // Without breakbeat the copied break loop ends at step 54, where stutter's first hit
            // starts.
            Presets.dur(p, 7, BRK, 0, 54);
            stutter(p, 7, s);
        }
        // The FX step copied from pattern 6 is reset and triggered again at step 0.
        Presets.tp(p, 7, FX).clearStep(0, 60);
        Presets.at(p, 7, FX, 0);

        // Both read all eight patterns, so they must follow the last pattern edit.
        tuneDrums(p, s);
        kickGates(p);

        p.lfos[0].shape = 0; p.lfos[0].rate = 9;
        p.lfos[1].shape = 6; p.lfos[1].rate = 7;
        // route arguments are slot, LFO source, track, parameter and amount; slot 2 takes a
        // negative amount.
        route(p, 0, 0, LEAD, FLT, .08f);
        route(p, 1, 1, HAT, 17, .35f);
        route(p, 2, 1, PERC, 17, -.3f);
        route(p, 3, 0, STAB, 17, .2f);
        p.fx.revSize = .66f; p.fx.revDecay = .52f;
        p.fx.dlyDiv = 2;

        // per-preset level offsets in dB
        float[] fix = i < HappyMix.FIX.length ? HappyMix.FIX[i] : new float[12];
        mixH(p, KICK, -1f + fix[0], 0, 0, 0, 0);
        mixH(p, BASS, 8f + fix[1], 0, 0, 0, .2f);
        mixH(p, STICK, 8f + fix[2], .25f, .12f, .18f, .15f);
        mixH(p, HATS, 6f + fix[3], -.1f, .05f, 0, .15f);
        mixH(p, HAT, 6f + fix[4], .2f, .08f, 0, 0);
        mixH(p, PERC, 8f + fix[5], -.15f, .1f, 0, .15f);
        // The break sits 2 dB higher with a smaller last send when the preset is a breakbeat.
        mixH(p, BRK, (s.breakbeat ? 6f : 4f) + fix[6], 0, .06f, 0, s.breakbeat ? .1f : .2f);
        mixH(p, CLAP, 6f + fix[7], 0, .22f, 0, 0);
        mixH(p, LEAD, 10f + fix[8], 0, .22f, .25f, .3f);
        mixH(p, STAB, 10f + fix[9], -.15f, .25f, .12f, .45f);
        mixH(p, FX, 4f + fix[10], 0, .25f, 0, .25f);
        mixH(p, VOX, 6f + fix[11], 0, .28f, .18f, .15f);
        Presets.master(p, .25f, .15f,
                i < HappyMix.LOUD.length ? HappyMix.LOUD[i] : .55f, .55f, .42f);
        Presets.song(p, s.song);
        return p;
    }

    // ---- parts ------------------------------------------------------------

    static void bassPart(Project p, int pat, Spec s, int[] prog, int off, boolean end) {
        // Builds a 64-char groove from four gallop bars, with gallopEnd in the last bar when end
        // is true. It writes a note on every step, hit or not, from prog[(bar + off) % length].
        // Example: off 4, step 20 is bar 1, so the pitch comes from prog[5].
        TrackPattern pt = Presets.tp(p, pat, BASS);
        StringBuilder g = new StringBuilder();
        for (int bar = 0; bar < 4; bar++) g.append(end && bar == 3 ? s.gallopEnd : s.gallop);
        Presets.groove(p, pat, BASS, g.toString());
        for (int t = 0; t < 64; t++)
            pt.note[t] = (byte) noteFor(s.bass, bassPitch(s, prog[(t / 16 + off) % prog.length]));
    }

    static void chop(Project p, int pat, Spec s, int t, String id, int vel,
                     int[] prog, String quals, int off) {
        on(p, pat, VOX, t, vel);
        Presets.slock(p, pat, VOX, t, id, 0);
        int sec = (t / 16 + off) % prog.length;
        int rt = prog[sec] % 12;
        char q = quals.charAt(sec % quals.length());
        Presets.tp(p, pat, VOX).note[t] = (byte) (fit(id, s.key, rt < 0 ? rt + 12 : rt, q) + 60);
    }

    // ---- tuning -----------------------------------------------------------

    // measured detune in cents per tonal sample
    static final String[] CT_ID = {"ct_stick_1", "ct_stick_2", "ct_stick_3", "ctp_synth_05",
            "ctp_synth_02", "ctp_synth_14", "ctp_synth_04", "synth_08_synth_f0", "synth_09_synth_fs0",
            "ct_synth_4", "ctp_bass_05", "ctp_bass_06", "ctp_bass_02", "bass_06_bass",
            "distort_01_distort", "ctp_kick_09", "ct_kick_3", "ctp_kick_16", "ctp_kick_05",
            "ct_kick_8", "ctp_kick_03", "kick_07_kick_a2", "ct_kick_6", "ctp_kick_12"};
    /**
     * Parallel to CT_ID: CT[i] is the detune of CT_ID[i], 24 entries each.
     */
    static final int[] CT = {-13, 7, -12, -21, 3, -31, -11, 5, 13, 5, -33,
            -36, 23, 7, -18, -20, 1, -19, -19, 20, -10, 3, -4, -18};

    /**
     * Linear search by id; an unknown id returns 0.
     */
    static int cents(String id) {
        for (int i = 0; i < CT_ID.length; i++) if (CT_ID[i].equals(id)) return CT[i];
        return 0;
    }

    // 12-bin pitch-class profiles of the vocal loops and snares/claps
    static final String[] PROF_ID = {"ctp_loop_vocal_31", "ctp_loop_vocal_25", "ctp_loop_vocal_32",
            "ctp_loop_vocal_18", "ctp_loop_vocal_22", "ctp_snare_03", "ct_clap_2", "ct_snare_3",
            "ctp_clap_01", "ct_clap_4"};
    /**
     * Parallel to PROF_ID, one row of 12 weights per sample, with bin index equal to pitch class.
     */
    static final float[][] PROF = {
        {.02f,.07f,0,.02f,.28f,.01f,.01f,.01f,.05f,.49f,.03f,.01f},
        {.04f,.5f,.04f,.04f,.02f,.13f,.01f,.01f,.14f,.04f,.01f,.02f},
        {.02f,.07f,.01f,.1f,.22f,.06f,.03f,.08f,.08f,.28f,.03f,.01f},
        {.07f,.23f,.02f,.01f,.05f,.17f,.03f,.03f,.32f,.03f,.02f,.02f},
        {.01f,.35f,.11f,.02f,.05f,.12f,.02f,.03f,.11f,.11f,.06f,.01f},
        {.37f,.12f,.05f,.03f,.04f,.04f,.02f,.03f,.06f,.02f,.04f,.17f},
        {.12f,.07f,.16f,.06f,.02f,.02f,.03f,.01f,.04f,.08f,.14f,.25f},
        {.1f,.21f,.06f,.05f,.11f,.12f,.14f,.04f,.04f,.02f,.07f,.04f},
        {.16f,.09f,.06f,.05f,.04f,.05f,.04f,.05f,.05f,.1f,.12f,.19f},
        {.09f,.07f,.15f,.13f,.13f,.09f,.09f,.05f,.09f,.03f,.04f,.05f},
    };

    // semitone shift (-3..+3) that best fits a sample's profile to the key's major
    // scale and the given chord; 0 for unknown or too flat profiles
    static int fit(String id, int key, int chordRoot, char qual) {
        // The last matching row wins; an unknown id returns 0 before any scoring.
        float[] w = null;
        for (int i = 0; i < PROF_ID.length; i++) if (PROF_ID[i].equals(id)) w = PROF[i];
        if (w == null) return 0;
        float pk = 0, n = 0;
        for (float x : w) { pk = Math.max(pk, x); n += x * x; }
        // A peak weight below 2.5/12, about .208, counts as flat and returns 0. Example: ct_clap_4
        // peaks at .15 and gets no shift, while ctp_snare_03 peaks at .37 and is scored.
        if (pk * 12 < 2.5f) return 0;
        boolean[] M = new boolean[12], A = new boolean[12];
        for (int s : MAJ) M[(s + key) % 12] = true;
        // A negative chordRoot, as tuneDrums passes for claps, marks no chord tones, so only the
        // scale is scored.
        if (chordRoot >= 0) {
            int third = qual == 'm' ? 3 : qual == 's' ? 2 : 4;
            for (int iv : qual == '7' ? new int[]{0, third, 7, 11}
                    : new int[]{0, third, 7}) A[(chordRoot + iv + key) % 12] = true;
        }
        float[] P = new float[12];
        for (int pc = 0; pc < 12; pc++)
            P[pc] = A[pc] ? 1f : !M[pc] ? -.6f : (A[(pc + 1) % 12] || A[(pc + 11) % 12]) ? -.3f : .4f;
        int best = 0; float bs = -1e9f;
        for (int k = 0; k <= 6; k++) {
            // k from 0 to 6 gives shifts 0, 1, -1, 2, -2, 3, -3. Because the comparison is strict,
            // a tie keeps the earlier, smaller shift.
            int s = k == 0 ? 0 : (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
            float come = -.05f * Math.abs(s); // small cost for moving away from the root
            // Each bin is weighted by its squared share w²/n, so these weights sum to 1, and is
            // scored at its pitch class moved up by s.
            for (int pc = 0; pc < 12; pc++) come += w[pc] * w[pc] / n * P[((pc + s) % 12 + 12) % 12];
            if (come > bs + 1e-6f) { bs = come; best = s; }
        }
        return best;
    }

    static int root(String id, int fallback) {
        // A negative root from SampleBank means the root is unknown, and the caller's fallback is
        // used instead.
        int r = SampleBank.get(Presets.sample(id)).root;
        return r >= 0 ? r : fallback;
    }

    static int bassPitch(Spec s, int root) {
        // Example: bassOct 1, key 9, root 7 gives 24 + 9 - 5 = 28 and is kept. Key 2, root 0 gives
        // 26, which is raised to 38.
        int pitch = (s.bassOct + 1) * 12 + s.key + wrap(root);
        return pitch < 28 ? pitch + 12 : pitch;
    }

    // note number that plays the sample at the given pitch
    static int noteFor(String id, int pc) {
        // Offsets the pitch by the sample root relative to 60, clamped to 0 to 127. Example: pitch
        // 38 on a sample rooted at 36 gives note 62, and an unknown root leaves the pitch
        // unchanged.
        return Math.max(0, Math.min(127, pc + 60 - root(id, 60)));
    }

    // degree 1-5: root, third, fifth, octave, upper third
    static int chordTone(int bear, int step, char qual, int d7) {
        // Degrees outside 1 to 5 are clamped. Example: bear 57, step 5, 'M', degree 3 gives 57 + 5
        // + 7 = 69.
        int third = qual == 'm' ? 3 : qual == 's' ? 2 : 4;
        return bear + step + new int[]{0, third, 7, 12, third + 12}[Math.max(0, Math.min(4, d7 - 1))];
    }

    // the sample's root moved to the nearest pitch of the given class
    static int near(String id, int mid) {
        // Example: root 60 and key 9 give wrap(9) = -3, so the result is 57. An unknown root falls
        // back to 57.
        int bear = root(id, 57);
        return bear + wrap(mid - bear % 12);
    }

    static int wrap(int pc) { // pitch class folded to -5..6
        // Examples: 7 becomes -5, -1 becomes -1 (via 11), and 6 stays 6.
        int d = pc % 12; if (d < 0) d += 12;
        return d > 6 ? d - 12 : d;
    }

    // Levels above 18 dB spill into the track level (up to 3.88 dB), then into drive.
    static void mixH(Project p, int trk, float db, float pan, float sendA, float sendB, float sendC) {
        // Example: 22 dB sends 18 to mix. The next 3.88 dB sets level 0.8 * 10^(3.88/40), about
        // 1.0. The remaining .12 sets drive to the larger of its current real value and .24.
        // Levels of 18 dB or less leave level and drive untouched.
        Presets.mix(p, trk, Math.min(18f, db), pan, sendA, sendB, sendC);
        float ok = db - 18f;
        if (ok <= 0) return;
        float ps = Math.min(3.88f, ok);
        p.tracks[trk].level = (float) (0.8 * Math.pow(10.0, ps / 40.0));
        ok -= ps;
        if (ok > 0)
            Presets.set(p, trk, 13,
                    Math.min(24f, Math.max(TrackType.DEFS[13].real(p.tracks[trk].p[13]), ok * 2f)));
    }

    static void stabPart(Project p, int pat, Spec s, int[] prog, String quals, int off, String beat) {
        Presets.groove(p, pat, STAB, Presets.rep(beat, 4));
        TrackPattern pt = Presets.tp(p, pat, STAB);
        // Every stab note is placed relative to the stab sample's root moved to the key's pitch
        // class.
        int root = near(s.stab, s.key);
        for (int t = 0; t < 64; t++) {
            int i = (t / 16 + off) % prog.length;
            char q = quals.charAt(i % quals.length());
            pt.note[t] = (byte) noteFor(s.stab, wrap(prog[i]) + root);
            // The chord code is 1 for 'm', 4 for '7', 5 for 's' and 2 for anything else.
            pt.chord[t] = (byte) (q == 'm' ? 1 : q == '7' ? 4 : q == 's' ? 5 : 2);
        }
    }

    // hook digits 1-5 are chord degrees, '-' extends the previous note
    static void leadPart(Project p, int pat, Spec s, int[] prog, String quals,
                         int off, boolean end, boolean[] bar) {
        // Clears all 64 steps first, so lead parts never pile up on copied patterns.
        TrackPattern pt = Presets.tp(p, pat, LEAD);
        for (int t = 0; t < 64; t++) pt.clearStep(t, 60);
        pt.length = 64;
        int mid = near(s.lead, s.key);
        // Lifts mid an octave when the nearest key pitch falls below 52.
        if (mid < 52) mid += 12;
        int last = -1;
        for (int bar4 = 0; bar4 < 4; bar4++) {
            // A null bar mask plays all four bars.
            if (bar != null && !bar[bar4]) continue;
            String line = end && bar4 == 3 ? s.hookEnd : s.hook;
            int i = (off + bar4) % prog.length;
            char q = quals.charAt(i % quals.length());
            int bear = wrap(prog[i]);
            for (int t = 0; t < 16; t++) {
                char c = line.charAt(t);
                int at = bar4 * 16 + t;
                // last carries across bars, so a '-' can extend the previous bar's note, while a
                // '-' before any note is ignored. Example: "5-4-" gives the 5 a length of 3 steps.
                if (c == '-' && last >= 0) {
                    pt.len[last] = (byte) Math.min(64, (pt.len[last] == 0 ? 1 : pt.len[last]) + 1);
                } else if (c >= '1' && c <= '5') {
                    pt.flags[at] = 1;
                    // Velocity 120 on the bar's first step, 108 on the other quarter steps and 96
                    // elsewhere; each note starts two steps long.
                    pt.vel[at] = (byte) (t == 0 ? 120 : t % 4 == 0 ? 108 : 96);
                    pt.note[at] = (byte) noteFor(s.lead, chordTone(mid, bear, q, c - '0'));
                    pt.len[at] = 2;
                    last = at;
                }
            }
        }
    }

    static void stickPart(Project p, int pat, Spec s, int[] prog, String quals, int off) {
        Presets.groove(p, pat, STICK, Presets.rep(s.stickRhythm, 4));
        TrackPattern pt = Presets.tp(p, pat, STICK);
        int rn = near(s.stick, s.key);
        for (int t = 0; t < 64; t++) {
            int i = (t / 16 + off) % prog.length;
            char q = quals.charAt(i % quals.length());
            // Step multiples of 4 take the root, steps with t % 8 == 6 the fifth, and all others
            // the third. Example: step 6 takes the fifth.
            int ti = t % 4 == 0 ? 1 : t % 8 == 6 ? 3 : 2;
            pt.note[t] = (byte) noteFor(s.stick, chordTone(rn, wrap(prog[i]), q, ti));
        }
    }

    // four-on-the-floor; variant 1 adds a pickup, variant 2 ends on the spec's fill
    static String kick4(int v, Spec s) {
        // Any v other than 1 or 2 gives four plain bars.
        String last = "j...j...j...j...";
        if (v == 2) last = s.kickFill;
        else if (v == 1) last = "j...j...j...j.f.";
        return "j...j...j...j..." + "j...j...j...j..." + "j...j...j...j..." + last;
    }

    static String kickBB(int v) {
        String p = "j......j..j.....";
        String s = "j......j..j...h.";
        String g = "j......j..j.jjjj";
        // Four bars: p, s, p, then the fill g when v is 2, otherwise s again.
        return p + s + p + (v == 2 ? g : s);
    }

    // hits every `step` steps from `from` to `to`, the filter lock ramping a -> b
    static void sweep(Project p, int pat, int trk, int from, int to, int step,
                      float a, float b, int vel) {
        TrackPattern pt = Presets.tp(p, pat, trk);
        // fin is the last step the loop writes. Example: from 0 to 60 by 8 gives fin 56. A single
        // written step takes b directly, and when to is not above from nothing is written.
        int n = to - 1 - from, fin = from + n / step * step;   // last written step
        for (int t = from; t < to; t += step) {
            pt.flags[t] |= 1;
            pt.vel[t] = (byte) vel;
            pt.setLock(t, FLT, a + (b - a) * (fin > from ? (float) (t - from) / (fin - from) : 1f));
        }
    }

    /**
     * Sets bit 0 of the step's flags and its velocity, leaving note, length and locks unchanged.
     */
    static void on(Project p, int pat, int trk, int step, int vel) {
        TrackPattern pt = Presets.tp(p, pat, trk);
        pt.flags[step] |= 1;
        pt.vel[step] = (byte) vel;
    }

    static void stutter(Project p, int pat, Spec s) {
        // Six break hits from step 54 to 62 at velocities 96 to 121 in steps of 5, cycling through
        // the fills samples.
        int[] step = {54, 56, 58, 60, 61, 62};
        int[] rat = {1, 1, 2, 1, 1, 4};
        for (int i = 0; i < step.length; i++) {
            on(p, pat, BRK, step[i], i * 5 + 96);
            Presets.tp(p, pat, BRK).ratchet[step[i]] = (byte) rat[i];
            Presets.slock(p, pat, BRK, step[i], s.fills[i % s.fills.length], 0);
        }
    }

    // ---- drums ------------------------------------------------------------

    static void tuneDrums(Project p, Spec s) {
        // sT fits the snare roll to the key's tonic major chord, while cT fits the claps to the
        // scale only.
        int snA = Presets.sample(s.snareRoll), ch = Presets.sample(s.crash);
        int sT = fit(s.snareRoll, s.key, 0, 'M');
        int cT = fit(s.clap, s.key, -1, 'M');
        for (int pat = 0; pat <= 7; pat++) {
            TrackPattern pt = Presets.tp(p, pat, CLAP);
            for (int t = 0; t < 64; t++) if (pt.on(t)) {
                // The parameter 0 lock holds the sample id that slock wrote; -1 means no lock, and
                // such steps take the clap shift.
                float v = pt.lockValue(t, 0, -1);
                int sm = v < 0 ? -1 : SampleBank.index(v);
                // the snare roll of pattern 5 climbs an octave from step 32
                int shift = sm == snA
                        ? (pat == 5 && t >= 32 ? Math.round(12f * (t - 32) / 27f) : 0) + sT
                        : sm == ch ? 0 : cT;
                pt.note[t] = (byte) (60 + shift);
            }
        }
    }

    // Kick gate: 1 step when a bass note follows, else 2; patterns without bass
    // take whichever length was more common in pattern 2.
    static void kickGates(Project p) {
        // A kick step counts as followed when the bass is on at t + 1, wrapping 63 to 0.
        int keep = 2, clip = 1;
        int short16 = 0, long16 = 0;
        for (int pat = 0; pat <= 7; pat++) {
            TrackPattern kick = Presets.tp(p, pat, KICK);
            TrackPattern bass = Presets.tp(p, pat, BASS);
            for (int t = 0; t < 64; t++) {
                if (kick.on(t)) {
                    kick.len[t] = (byte) (bass.on((t + 1) % 64) ? clip : keep);
                    if (pat == 2) {
                        if (kick.len[t] == clip) short16++;
                        else long16++;
                    }
                }
            }
        }
        // On a tie in pattern 2 the longer gate of 2 steps wins.
        byte verdict = (byte) (short16 > long16 ? clip : keep);
        for (int pat = 0; pat <= 7; pat++) {
            TrackPattern kick = Presets.tp(p, pat, KICK);
            if (Presets.tp(p, pat, BASS).count() > 0) continue;
            for (int t = 0; t < 64; t++)
                if (kick.on(t)) kick.len[t] = verdict;
        }
    }

    /**
     * Writes all four fields of route slot i; i must be a valid index into routes.
     */
    private static void route(Project p, int i, int src, int trk, int param, float amt) {
        p.routes[i].src = src; p.routes[i].track = trk;
        p.routes[i].param = param; p.routes[i].amount = amt;
    }

}
