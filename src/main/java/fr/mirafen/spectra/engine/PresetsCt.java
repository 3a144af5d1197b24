/*
 * Builds three ready-made 160 BPM projects from the CT sounds, the last one mixed with other
 * sounds. Each builder follows the same order: Presets.base, one kit and one mix call for every
 * track 0 to 11, a master call, then the patterns. Section A is written first; later sections
 * start from copyPat of an earlier one and then add, clear or change tracks. Presets.song arranges
 * the sections and current is set to 0 before the project is returned. The shared KICK, OFF and
 * CLAP strings are built once and reused across the builders.
 */
package fr.mirafen.spectra.engine;

/** Presets du pack CT (sons ct_ / ctp_) à 160 BPM : OUTRE-TERRE, BÂTONS, FUSION. */
final class PresetsCt {

    private PresetsCt() {}

    /**
     * Given to Presets.rep as a 16-character group with a count of 3, followed by one more
     * 16-character group; fusion() keeps only its first 48 characters.
     */
    static final String KICK = Presets.rep("X...j...j...j...", 3) + "X...j...j.h.jhjh";
    /**
     * OFF and CLAP pass one 16-character group with a count of 4.
     */
    static final String OFF = Presets.rep("..i...g...i...h.", 4);
    static final String CLAP = Presets.rep("....j.......j...", 4);

    // =================================================================
    // "OUTRE-TERRE 160" : 64 pas, pack 3 (sons ctp_) : kick, basses, boucles et voix.
    // =================================================================
    static Project outreTerre() {
        // The 64-step length must match the pattern strings built below from 16-character groups.
        Project p = Presets.base("OUTRE-TERRE 160", 160f, 64);
        Presets.kit(p, 0, "KICK", "ctp_kick_09", 0, 1);
        Presets.kit(p, 1, "BASS", "ctp_bass_05", 0, 1);
        Presets.kit(p, 2, "SUB", "ctp_bass_02", 0, 1);
        Presets.kit(p, 3, "CLAP", "ctp_clap_01", 0, 0);
        Presets.kit(p, 4, "SNARE", "ctp_snare_03", 0, 0);
        Presets.kit(p, 5, "GLITCH", "ctp_drum_glitch_12", 0, 0);
        Presets.kit(p, 6, "HATS", "ctp_loop_hat_02", 2, 1);
        Presets.kit(p, 7, "PERC", "ctp_loop_percussion_01", 2, 1);
        Presets.kit(p, 8, "DRUMS", "ctp_loop_drum_02", 2, 1);
        Presets.kit(p, 9, "SYNTH", "ctp_synth_05", 0, 0);
        Presets.kit(p, 10, "FX", "ctp_loop_effect_14", 2, 1);
        Presets.kit(p, 11, "VOX", "ctp_loop_vocal_31", 2, 1);

        Presets.mix(p, 0, -2f, 0f, 0f, 0f, 0f);
        Presets.mix(p, 1, 4.5f, 0f, 0f, 0f, .5f);
        Presets.mix(p, 2, 2f, 0f, 0f, 0f, .6f);
        Presets.mix(p, 3, 1f, .05f, .25f, 0f, 0f);
        Presets.mix(p, 4, 1f, -.05f, .2f, 0f, 0f);
        Presets.mix(p, 5, 3f, -.3f, .15f, .15f, 0f);
        Presets.mix(p, 6, 4f, .2f, 0f, 0f, .2f);
        Presets.mix(p, 7, 5f, -.2f, .1f, 0f, .2f);
        Presets.mix(p, 8, 3f, 0f, .05f, 0f, .3f);
        Presets.mix(p, 9, 5f, .1f, .25f, .2f, .5f);
        Presets.mix(p, 10, 0.5f, 0f, .3f, 0f, .3f);
        Presets.mix(p, 11, 4f, 0f, .25f, .2f, .4f);
        Presets.master(p, 0.35f, 0.15f, 0.55f, 0.55f, 0.5f);
        // Set on p.fx directly, after master().
        p.fx.dlyDiv = 3;

        // A — intro : kick, charleys, glitchs
        Presets.groove(p, 0, 0, KICK);
        // Kick and glitch go in as pattern strings, while at() sets single steps for tracks 6 and
        // 10.
        Presets.groove(p, 0, 5, Presets.rep("..e..d....e...f.", 4));
        Presets.at(p, 0, 6, 0);
        Presets.at(p, 0, 10, 0);
        // B — percussions et voix
        Presets.copyPat(p, 0, 1);
        Presets.at(p, 1, 7, 0);
        Presets.at(p, 1, 11, 0);
        // C — DROP : basse, clap, synthé, batterie
        Presets.copyPat(p, 1, 2);
        // Tracks 10 and 11 from the copied pattern are cleared first, so the drop starts without
        // them.
        Presets.clearTrack(p, 2, 10);
        Presets.clearTrack(p, 2, 11);
        Presets.groove(p, 2, 1, Presets.rep("..h...h...h..hh.", 4));
        Presets.groove(p, 2, 3, CLAP);
        Presets.groove(p, 2, 9, Presets.rep("X.....h.........", 4));
        // The transpose list is built by Presets.rep0 from the arguments given.
        Presets.transp(p, 2, 9, Presets.rep0(64, 16, 3, 32, -2, 48, 5));
        Presets.at(p, 2, 8, 0);
        // D — break : sub seul, roulement de caisse, crash
        Presets.copyPat(p, 2, 3);
        Presets.clearTrack(p, 3, 0);
        Presets.clearTrack(p, 3, 1);
        // This at() call takes one more argument than the others.
        Presets.at(p, 3, 2, 0, 32);
        Presets.groove(p, 3, 4, Presets.rep("................", 3) + "d.e.f.g.hhiijjXX");
        Presets.at(p, 3, 10, 48);
        // slock is applied after at() on the same track and step.
        Presets.slock(p, 3, 10, 48, "ctp_crash_01");
        // E — final : synthé filtré, autre voix
        Presets.copyPat(p, 2, 4);
        // Sets a value on track 9 of E only.
        Presets.lock(p, 4, 9, 0, 14, 0.3f);
        Presets.at(p, 4, 11, 0);
        Presets.slock(p, 4, 11, 0, "ctp_loop_vocal_18");

        // The letters refer to sections A to E above; A comes back at the end.
        Presets.song(p, "A2 B2 C4 D2 E4 A1");
        p.current = 0;
        return p;
    }

    // =================================================================
    // "BÂTONS 160" : 32 pas, pack 2 (sons ct_), autour des bâtons ct_stick_*.
    // =================================================================
    static Project batons() {
        // 32 steps, so the strings here are two 16-character groups or full 32-character lines.
        Project p = Presets.base("BÂTONS 160", 160f, 32);
        Presets.kit(p, 0, "KICK", "ct_kick_6", 0, 1);
        Presets.kit(p, 1, "STICK 1", "ct_stick_1", 0, 0);
        Presets.kit(p, 2, "STICK 2", "ct_stick_2", 0, 0);
        Presets.kit(p, 3, "STICK 3", "ct_stick_3", 0, 0);
        Presets.kit(p, 4, "HH", "ct_hat_9", 0, 2);
        Presets.kit(p, 5, "SNARE", "ct_snare_3", 0, 0);
        Presets.kit(p, 6, "HATS", "ct_loop_hat_2", 2, 1);
        Presets.kit(p, 7, "PERC", "ct_loop_percussion_2", 2, 1);
        Presets.kit(p, 8, "SYNTH", "ct_synth_4", 0, 1);
        Presets.kit(p, 9, "CLAP", "ct_clap_4", 0, 0);
        Presets.kit(p, 10, "FX", "ct_fx_8", 0, 0);
        Presets.kit(p, 11, "VOX", "ct_vocal_8", 0, 1);

        Presets.mix(p, 0, -2f, 0f, 0f, 0f, 0f);
        Presets.mix(p, 1, 3f, -.4f, .15f, .1f, 0f);
        Presets.mix(p, 2, 3f, .4f, .15f, .1f, 0f);
        Presets.mix(p, 3, 2f, 0f, .25f, .25f, .1f);
        Presets.mix(p, 4, 2f, .2f, 0f, 0f, .2f);
        Presets.mix(p, 5, 1f, 0f, .2f, 0f, 0f);
        Presets.mix(p, 6, 4f, .25f, 0f, 0f, .2f);
        Presets.mix(p, 7, 5f, -.25f, .1f, 0f, .2f);
        Presets.mix(p, 8, 4f, 0f, 0f, 0f, .5f);
        Presets.mix(p, 9, 1f, .05f, .25f, 0f, 0f);
        Presets.mix(p, 10, 0f, 0f, .35f, 0f, .3f);
        Presets.mix(p, 11, 4f, 0f, .25f, .2f, .4f);
        // The only Presets.set call, made after the mix calls.
        Presets.set(p, 3, 1, 5f);
        Presets.master(p, 0.35f, 0.2f, 0.55f, 0.5f, 0.5f);

        // A — bâtons seuls, en question-réponse
        Presets.groove(p, 0, 1, Presets.rep("X..g..g...g.....", 2));
        Presets.groove(p, 0, 2, Presets.rep("....h....h..h.g.", 2));
        // A single 32-character line, written out rather than repeated.
        Presets.groove(p, 0, 3, "..............j...............jr");
        // B — kick et charley
        Presets.copyPat(p, 0, 1);
        Presets.groove(p, 1, 0, Presets.rep("X...j...j...j...", 2));
        Presets.groove(p, 1, 4, Presets.rep("..i...g...i...h.", 2));
        // C — DROP : basse, caisse, boucles
        Presets.copyPat(p, 1, 2);
        Presets.groove(p, 2, 5, Presets.rep("....j.......j...", 2));
        Presets.groove(p, 2, 8, "..h...h...h..hh...h...h...h.h.hh");
        Presets.at(p, 2, 6, 0);
        Presets.at(p, 2, 7, 0);
        // D — pause vocale
        Presets.copyPat(p, 0, 3);
        Presets.at(p, 3, 11, 0);
        Presets.at(p, 3, 10, 0);
        // E — final, clap en plus
        Presets.copyPat(p, 2, 4);
        Presets.groove(p, 4, 9, "....j.......j.......j.......j.jj");
        Presets.at(p, 4, 11, 0);

        // Sections are played A to E, with no return to A.
        Presets.song(p, "A2 B2 C4 D2 E4");
        p.current = 0;
        return p;
    }

    // =================================================================
    // "FUSION 160" : 64 pas, pack CT mêlé aux sons du pack 1.
    // =================================================================
    static Project fusion() {
        // The kit mixes ct_, ctp_ and other sample names in one project.
        Project p = Presets.base("FUSION 160", 160f, 64);
        Presets.kit(p, 0, "KICK", "ct_kick_8", 0, 1);
        Presets.kit(p, 1, "DISTORT", "distort_04_distort_loop", 2, 1);
        Presets.kit(p, 2, "BASS", "bass_06_bass", 0, 1);
        Presets.kit(p, 3, "SNARE", "rhythms_19_snare", 0, 0);
        Presets.kit(p, 4, "HH", "rhythms_04_hh", 0, 2);
        Presets.kit(p, 5, "STICK", "ct_stick_2", 0, 0);
        Presets.kit(p, 6, "HATS", "ct_loop_hat_2", 2, 1);
        Presets.kit(p, 7, "DRUMS", "ctp_loop_drum_02", 2, 1);
        Presets.kit(p, 8, "TOMS", "rhythms_17_tom_loop", 2, 1);
        Presets.kit(p, 9, "SYNTH", "synth_04_synth_loop_f1", 2, 1);
        Presets.kit(p, 10, "FX", "ct_fx_11", 0, 0);
        Presets.kit(p, 11, "VOX", "vocal_04_vox", 2, 1);

        Presets.mix(p, 0, -2f, 0f, 0f, 0f, 0f);
        Presets.mix(p, 1, 5.5f, 0f, 0f, 0f, .65f);
        Presets.mix(p, 2, 4.5f, 0f, 0f, 0f, .5f);
        Presets.mix(p, 3, 0.5f, .05f, .25f, 0f, 0f);
        Presets.mix(p, 4, 2.5f, .25f, .05f, 0f, .2f);
        Presets.mix(p, 5, 3f, -.3f, .15f, .15f, 0f);
        Presets.mix(p, 6, 4f, .2f, 0f, 0f, .2f);
        Presets.mix(p, 7, 3f, 0f, .05f, 0f, .3f);
        Presets.mix(p, 8, 3f, -.15f, .05f, 0f, .2f);
        Presets.mix(p, 9, 5f, 0f, .2f, .1f, .6f);
        Presets.mix(p, 10, 0.5f, 0f, .3f, 0f, .3f);
        Presets.mix(p, 11, 5f, 0f, .25f, .2f, .4f);
        Presets.master(p, 0.35f, 0.15f, 0.55f, 0.55f, 0.5f);

        // A — intro
        Presets.groove(p, 0, 0, KICK);
        Presets.groove(p, 0, 4, OFF);
        Presets.groove(p, 0, 5, Presets.rep("..f..e.g..f.e..h", 4));
        Presets.at(p, 0, 6, 0);
        // B — distorsion, synthé filtré
        Presets.copyPat(p, 0, 1);
        Presets.at(p, 1, 1, 0);
        Presets.at(p, 1, 9, 0);
        // lock is applied after at() puts in track 9's step 0.
        Presets.lock(p, 1, 9, 0, 14, 0.25f);
        // C — DROP
        Presets.copyPat(p, 1, 2);
        // Track 9 is cleared before at() puts step 0 back, so only that step remains from the
        // copy.
        Presets.clearTrack(p, 2, 9);
        Presets.at(p, 2, 9, 0);
        Presets.groove(p, 2, 3, CLAP);
        Presets.at(p, 2, 2, 0, 32);
        Presets.transp(p, 2, 2, Presets.rep0(64, 32, -2));
        Presets.at(p, 2, 7, 0);
        Presets.at(p, 2, 11, 0);
        // D — break : toms et FX
        Presets.copyPat(p, 0, 3);
        Presets.clearTrack(p, 3, 0);
        Presets.at(p, 3, 8, 0);
        Presets.at(p, 3, 10, 0);
        Presets.slock(p, 3, 10, 0, "effect_14_fx");
        // E — final
        Presets.copyPat(p, 2, 4);
        Presets.slock(p, 4, 7, 0, "ctp_loop_drum_01");
        // Keeps KICK's first 48 characters and replaces its last 16.
        Presets.groove(p, 4, 0, KICK.substring(0, 48) + "X...X...XjXjXXXX");

        // D takes a different count here than in the other two songs.
        Presets.song(p, "A2 B2 C4 D1 E4");
        p.current = 0;
        return p;
    }
}
