/*
 * Builds the five 138 BPM techno projects of this set and returns each as a fully configured
 * Project. create dispatches on the index: 0 to 3 each pick their own builder, and any other value
 * builds VERTIGE. It then scales step velocities by the matching TechnoMix.TRIM rows. Every
 * builder runs the same sequence: base project and kit, track parameters, patterns A to H written
 * through Presets and the helpers here, kick lengths, LFOs and routes, effects, per-track mix,
 * master and song order. Order inside a builder matters, because copyPat snapshots one pattern
 * into another, lenAll, lockAll and ramp only touch steps already on, and noteAll and kickGates
 * run after every pattern is written.
 */
package fr.mirafen.spectra.engine;

/** Le set techno 138 BPM : 5 projets (Tunnel, Spirale, Abysse, Monolithe, Vertige). */
final class PresetsTechno {

    private PresetsTechno() {}

    /**
     * Display names in the same order as create's index; each builder reads its own entry by a
     * fixed position.
     */
    static final String[] NAMES = {"TUNNEL 138", "SPIRALE 138", "ABYSSE 138", "MONOLITHE 138", "VERTIGE 138"};
    /**
     * One 16-step bar with 'j' on steps 0, 4, 8 and 12. rep(K4, 4) gives the 64 characters of a
     * full pattern, and builders append a custom fourth bar for fills.
     */
    static final String K4 = "j...j...j...j...";
    static final int POLY = 0, MONO = 1;
    static final int ONE = 0, CUT = 2, LOOP_ST = 3, SLICE = 4;
    /**
     * Index 14 is the parameter that every lpf and hpf result in this file is written to, both as
     * the track value p[14] and as step locks on parameter 14.
     */
    static final int FLT = 14;

    static Project create(int i) {
        // Indices 0 to 3 are matched explicitly, and anything else falls to vertige. The raw index
        // still reaches the builder as pr and reaches trims as preset.
        Project p = switch (i) {
            case 0 -> tunnel(i); case 1 -> spirale(i); case 2 -> abysse(i);
            case 3 -> monolithe(i); default -> vertige(i); };
        // Trims run after the builder so they scale the final velocities, including those written
        // by hit, on, seq and the pattern copies.
        PresetsTechno.trims(p, i);
        return p;
    }

    /** Applique les trims de vélocité (en dB, TechnoMix.TRIM) sur les patterns du projet. */
    static void trims(Project p, int preset) {
        // Each TRIM row reads as {preset, pattern, track, dB}. Only rows whose first entry equals
        // preset are applied, and several rows for the same pattern and track compound.
        for (float[] t : TechnoMix.TRIM) {
            if ((int) t[0] != preset) continue;
            TrackPattern pat = Presets.tp(p, (int) t[1], (int) t[2]);
            // The gain divides the dB value by 30. A value of +3 gives 10^0.1 ≈ 1.259, so velocity
            // 100 becomes 126; -6 gives 10^-0.2 ≈ 0.631, so 100 becomes 63.
            double g = Math.pow(10.0, t[3] / 30.0);
            // All 64 steps are scanned whatever the pattern length, but only steps that are on
            // change. The result is rounded and clamped to 1..127, so a trimmed note never drops
            // to velocity 0 and never wraps when cast to byte.
            for (int st = 0; st < 64; st++)
                if (pat.on(st)) pat.vel[st] = (byte) Math.max(1, Math.min(127, Math.round(pat.vel[st] * g)));
        }
    }

    // --- Macros synthèse ---------------------------------------------------
    static float lpf(float h) {
        // Maps a cutoff in Hz onto 0..0.5 on a log scale. 20000 Hz gives t = 0 and returns 0.5; 60
        // Hz (20000 × 0.003) gives t = 1 and returns 0; anything outside that range clamps.
        // Example: lpf(1500) has t = ln(0.075)/ln(0.003) ≈ 0.446 and returns about 0.277.
        double t = Math.max(0.0, Math.min(1.0, Math.log(h / 20000.0) / Math.log(0.003)));
        return (float) ((1.0 - t) / 2.0);
    }
    static float hpf(float h) {
        // Maps a cutoff in Hz onto 0.5..1 on a log scale: 20 Hz returns 0.5, 8000 Hz (20 × 400)
        // returns 1, and values outside clamp. hpf(500) has t = ln 25 / ln 400 ≈ 0.537 and returns
        // about 0.769. lpf tops out at 0.5 where hpf starts, so the two curves share parameter 14
        // without overlapping and meet at 0.5.
        double t = Math.max(0.0, Math.min(1.0, Math.log(h / 20.0) / Math.log(400.0)));
        return (float) ((t + 1.0) / 2.0);
    }
    /** Convertit une valeur réelle du paramètre p en valeur normalisée 0..1. */
    static float val(int p, float v) {
        // Kinds 1, 6 and 7 go through ParamDef.inv with the definition's bounds. Kind 5 already
        // holds a normalized value and passes through unchanged. Every other kind is mapped
        // linearly between min and max.
        ParamDef d = TrackType.DEFS[p];
        float n;
        switch (d.kind) {
            case 1:
            case 6:
            case 7:
                n = ParamDef.inv(d.min, d.max, v);
                break;
            case 5:
                n = v;
                break;
            default:
                n = (v - d.min) / (d.max - d.min);
                break;
        }
        // The final clamp pins inputs beyond the definition's bounds to 0 or 1, so a lock built
        // from val never leaves the normalized range.
        return Math.max(0.0f, Math.min(1.0f, n));
    }
    /**
     * Writes the same token on all 64 steps by repeating one character 64 times. Unlike slicesOf,
     * it adds no sample lock.
     */
    static void slices(Project p, int t, int pt, char tok) { Presets.groove(p, t, pt, Presets.rep(String.valueOf(tok), 64)); }
    /**
     * Pattern indices 0 to 7, passed first to Presets.tp and groove. noteAll and kickGates loop
     * over the same 0..7 range.
     */
    static final int A = 0, B = 1, C = 2, D = 3, E = 4, F = 5, G = 6, H = 7;
    static void noteAll(Project p, int pt, int note) {
        // Writes the note on all 64 steps of the track in all eight patterns, whether on or off.
        // This overwrites notes set earlier by clearStep, tom or seq on that track, so per-step
        // notes that must differ have to be written after it, as abysse does for pattern E.
        for (int t = 0; t <= 7; t++) { TrackPattern pat = Presets.tp(p, t, pt);
            for (int st = 0; st < 64; st++) pat.note[st] = (byte) note; }
    }
    static void lenAll(Project p, int t, int pt, int len) {
        TrackPattern pat = Presets.tp(p, t, pt);
        // Only active steps below pat.length receive the length. Steps turned on later keep
        // whatever length they get then, and the value is stored as a byte.
        for (int st = 0; st < pat.length; st++) if (pat.on(st)) pat.len[st] = (byte) len;
    }
    static void lockAll(Project p, int t, int pt, int param, float v) {
        TrackPattern pat = Presets.tp(p, t, pt);
        // Same scan as lenAll: one lock per active step below pat.length. It must follow the
        // groove or on calls that create the notes it should cover.
        for (int st = 0; st < pat.length; st++) if (pat.on(st)) pat.setLock(st, param, v);
    }
    /** Rampe linéaire d'un P-lock de rv1 à rv2 sur les notes actives entre les steps rs et re. */
    static void ramp(Project p, int t, int pt, int param, int rs, int re, float rv1, float rv2) {
        TrackPattern pat = Presets.tp(p, t, pt);
        int first = -1, last = -1;
        // The ramp spans the first and last active steps found in rs..re-1 (also stopping at
        // pat.length), not rs and re themselves. So the first note gets exactly rv1 and the last
        // exactly rv2.
        for (int s = rs; s < re && s < pat.length; s++) if (pat.on(s)) { if (first < 0) first = s; last = s; }
        // With no active step in the range, the pattern is left untouched.
        if (first < 0) return;
        // Position is measured in steps, not notes. With active steps 0, 16 and 48, step 16 gets
        // rv1 + (rv2 - rv1) × 16/48. A single active step (last == first) takes factor 1 and so
        // gets rv2.
        for (int s = first; s <= last; s++) if (pat.on(s))
            pat.setLock(s, param, rv1 + (rv2 - rv1) * (last > first ? (float) (s - first) / (last - first) : 1));
    }
    /** Place une note (on). */
    static void on(Project p, int t, int pt, int st, int v) {
        // Sets only the lowest flag bit (value 1) with OR, keeping the other bits, and stores the
        // velocity as a byte. seq and seq7 instead assign flags = 1 outright.
        TrackPattern pat = Presets.tp(p, t, pt); pat.flags[st] |= 1; pat.vel[st] = (byte) v; }
    /** Coupe une note (off). */
    static void off(Project p, int t, int pt, int st) {
        // Clears only the lowest flag bit; velocity, note, length and locks stay on the step.
        Presets.tp(p, t, pt).flags[st] &= ~1; }
    /** Note avec sample verrouillé et durée. */
    static void hit(Project p, int t, int pt, int st, String sp, int v, int len, int gate) {
        // The step is switched on before the sample lock, and the length is written last. A len of
        // 0 leaves the step without an explicit length, which kickGates fills in only on the track
        // it is given as grooveTrack.
        on(p, t, pt, st, v);
        Presets.slock(p, t, pt, st, sp, gate);
        Presets.tp(p, t, pt).len[st] = (byte) len;
    }
    /** Donne une durée aux notes du kick sans longueur explicite : 1 step hors mode boucle
        si la piste de référence joue au step suivant, sinon 2 ; les patterns où la piste de
        référence est vide prennent la durée la plus fréquente. */
    static void kickGates(Project p, int grooveTrack, int slot) {
        // One flag per pattern and step (8 × 64), so step indices must stay below 64. It marks
        // kick steps given a length in the first pass.
        boolean[] taken = new boolean[8 * 64];
        // Counts of steps that received length 1 and length 2 in the first pass; they decide the
        // fallback length for the second pass.
        int pedU = 0, pedD = 0;
        for (int t = 0; t <= 7; t++) {
            TrackPattern pat = Presets.tp(p, t, grooveTrack);
            TrackPattern other = Presets.tp(p, t, slot);
            // kl guards the modulo below against a zero-length slot pattern. The next step is
            // looked up within the slot pattern's own length, so with a 7-step slot pattern a kick
            // on step 12 checks slot step 13 % 7 = 6.
            int kl = Math.max(1, other.length);
            // A pattern whose slot track has no notes is skipped here, leaving its kick steps for
            // the second pass.
            if (other.count() == 0) continue;
            // The mode comes from the slot track's parameters, so it is the same for every
            // pattern. When TrackType.loopMode reports true, every kick step in the first pass
            // gets length 1.
            boolean cut = TrackType.loopMode(TrackType.mode(p.tracks[slot].p));
            for (int st = 0; st < pat.length; st++) {
                // Steps that are off, or that already carry a length from hit, lenAll or an
                // explicit len write, are left alone.
                if (!pat.on(st) || pat.len[st] != 0) continue;
                // Example: a kick on step 12 with the slot track playing on step 13 gets 1; with
                // slot step 13 empty it gets 2.
                pat.len[st] = (byte) (cut || other.on((st + 1) % kl) ? 1 : 2);
                taken[t * 64 + st] = true;
                if (pat.len[st] == 1) pedU++; else pedD++;
            }
        }
        // Ties go to 1, so a project where the first pass found no kick step at all also falls
        // back to 1.
        byte dom = (byte) (pedU >= pedD ? 1 : 2);
        // The second pass covers kick steps still without a length. These are exactly the ones in
        // patterns skipped because the slot track was empty.
        for (int t = 0; t <= 7; t++) {
            TrackPattern pat = Presets.tp(p, t, grooveTrack);
            for (int st = 0; st < pat.length; st++)
                if (pat.on(st) && pat.len[st] == 0 && !taken[t * 64 + st]) pat.len[st] = dom;
        }
    }

    /** Mix d'une voix, avec la correction de volume par morceau (TechnoMix.FIX). */
    static void mixT(Project p, int pr, int t, float vol, float tune, float rev, float cho, float dly) {
        // The per-preset correction FIX[pr][t] is added to vol before delegating to
        // PresetsHappy.mixH. For pr beyond the rows of FIX, the volume is used as given. Example:
        // vol 6 with a correction of -2 reaches mixH as 4.
        PresetsHappy.mixH(p, t, vol + (pr < TechnoMix.FIX.length ? TechnoMix.FIX[pr][t] : 0), tune, rev, cho, dly);
    }

    /** Impose un minimum au paramètre 13 des voix et, si demandé, fixe leur paramètre 10. */
    static void tame(Project p, int... tracks) { tame(p, 7, 0f, tracks); }
    /**
     * Parameter 13 is read back as a real value and only ever raised, so a track already above
     * maxAtk keeps its setting; this must run after any Presets.set on parameter 13. Parameter 10
     * is written only when minAtt is positive, which the short form (7, 0) never is. Callers pass
     * an explicit int[] to reach the short form.
     */
    static void tame(Project p, float maxAtk, float minAtt, int... tracks) {
        for (int t : tracks) {
            Presets.set(p, t, 13, Math.max(TrackType.DEFS[13].real(p.tracks[t].p[13]), maxAtk));
            if (minAtt > 0) Presets.set(p, t, 10, minAtt);
        }
    }

    // --- Routage & effets par projet ---------------------------------------
    /** Route une source de modulation vers un paramètre d'une piste. */
    static void route(Project p, int slot, int lfo, int track, int param, float depth) {
        // Overwrites every field of the route in the given slot, so two calls with the same slot
        // keep only the last. Builders fill slots 0 to 5, with signed depths.
        Project.Route r = p.routes[slot];
        r.src = lfo; r.track = track; r.param = param; r.amount = depth;
    }
    /** Règle une LFO (forme, vitesse), synchronisée. */
    static void lfo(Project p, int slot, int shape, int speed) {
        // Only shape, rate and the free flag are set; any other fields of that LFO slot keep their
        // values.
        p.lfos[slot].shape = shape; p.lfos[slot].rate = speed; p.lfos[slot].free = false;
    }
    /** Répète un motif d'une mesure sur 4 mesures. */
    static void bars4(Project p, int t, int pt, String pat) {
        // A 16-character bar repeated four times fills the 64 steps.
        Presets.groove(p, t, pt, Presets.rep(pat, 4));
    }
    /** Crash sur le premier temps du pattern G (P-lock HP). */
    static void crash(Project p, int t) {
        // Here t is the track (every builder passes 5), and the crash goes on step 0 of pattern G.
        // Since each builder later copies G into H, H's track 5 step 0 is cleared right after that
        // copy.
        hit(p, G, t, 0, "ak2_hat_20", 84, 0, 0);
        Presets.tp(p, G, t).setLock(0, 11, val(11, 1.6f));   // queue longue de crash
        // hpf(500) is about 0.769 on the shared filter scale.
        Presets.tp(p, G, t).setLock(0, 14, hpf(500));
    }
    /** Roulement de caisse (pattern F) sur les 8 derniers steps. */
    static void snareRoll(Project p, int t, String cls) {
        TrackPattern pat = Presets.tp(p, F, t);
        // Only steps already on within 56..63 get the sample lock, so the F groove on that track
        // must be written first.
        for (int s = 56; s < 64; s++) if (pat.on(s)) Presets.slock(p, F, t, s, cls, 0);
    }
    /** Tom accordé : note, probabilité, filtre et pitch verrouillés sur le step. */
    static void tom(Project p, int t, int pt, int step, String cls, int note, float pitch,
            int velo, int prob) {
        // Switches the step on with the sample lock, then sets note and probability. It locks
        // parameter 14 at 0.5, the meeting point of the lpf and hpf scales, and locks pitch
        // (parameter 2) through val.
        hit(p, t, pt, step, cls, velo, 0, 0);
        TrackPattern pat = Presets.tp(p, t, pt);
        pat.note[step] = (byte) note;
        pat.prob[step] = (byte) prob;
        pat.setLock(step, 14, 0.5f);
        pat.setLock(step, 2, val(2, pitch));
    }
    /** Slices sur les 64 steps avec un sample verrouillé. */
    static void slicesOf(Project p, int t, int pt, char tok, String cls) {
        // All 64 steps get the sample lock with gate 4, whether or not the groove turned them on.
        Presets.groove(p, t, pt, Presets.rep(String.valueOf(tok), 64));
        for (int st = 0; st < 64; st++)
            Presets.slock(p, t, pt, st, cls, 4);
    }
    /** Hats sur le step 2 de chaque groupe de 8. */
    static void pedalHats(Project p, int t, int pt, String cls) {
        // Steps 2, 10, 18 … 58: eight hits at velocity 84, each with the sample lock.
        for (int st = 2; st < 64; st += 8) {
            on(p, t, pt, st, 84);
            Presets.slock(p, t, pt, st, cls, 0);
        }
    }
    /** Kick du build (pattern F) avec ouverture du HP sur les 3 premières mesures. */
    static void buildKick(Project p, int t) {
        // Three bars of K4, then a fourth bar with three hits, leaving the last beat of pattern F
        // empty.
        Presets.groove(p, F, t, Presets.rep(K4, 3) + "j...j...j.......");
        // The high-pass ramp covers only steps 0..47, falling from hpf(520) ≈ 0.772 to hpf(60) ≈
        // 0.592. The fourth-bar kicks get no lock from it.
        ramp(p, F, t, 14, 0, 48, hpf(520), hpf(60));
    }

    // ====================================================================== //
    //  1. TUNNEL                                                              //
    // ====================================================================== //
    static Project tunnel(int pr) {
        // Every project in this set is 138 BPM with 64-step patterns; the name comes from NAMES by
        // fixed position.
        Project p = Presets.base(NAMES[0], 138, 64);

        // Kit
        Presets.kit(p, 0, "KICK",      "ak2_kick_05", 0, 1);
        Presets.kit(p, 1, "RUMBLE",    "ak2_c2_basshts_18",   0, 1);
        Presets.kit(p, 2, "HAT",       "ak2_hat_07", 0, 2);
        Presets.kit(p, 3, "OPEN HAT",  "ak2_hat_09", 0, 2);
        Presets.kit(p, 4, "TOPS",      "ak2_128_tops_02", 4, 1);
        Presets.kit(p, 5, "CLAP",      "ak2_clap_05", 0, 0);
        Presets.kit(p, 6, "PERC",      "ak2_perc_19", 0, 1);
        Presets.kit(p, 7, "PERC 2",    "ak2_perc_06", 0, 1);
        Presets.kit(p, 8, "DRUMS",     "ak2_126_drums_12",  4, 1);
        Presets.kit(p, 9, "STAB",      "ak2_c3_synthstab_02", 0, 0);
        Presets.kit(p, 10, "SYNTH",    "ak2_128_fm_synths_29", 3, 1);
        Presets.kit(p, 11, "FX",       "ak2_fx_23", 0, 0);

        // Track settings go through Presets.set with real values, while filter cutoffs are stored
        // straight into p[14] because lpf and hpf already return the normalized value.
        Presets.set(p, 0, 2, -10); Presets.set(p, 0, 13, 8);
        Presets.set(p, 0, 12, 0.05f);
        Presets.set(p, 1, 6, 0.05f); Presets.set(p, 1, 13, 10); Presets.set(p, 1, 12, 0.03f);
        Presets.set(p, 1, 15, 0.35f); p.tracks[1].p[14] = lpf(170);
        Presets.set(p, 2, 11, 0.07f); p.tracks[2].p[14] = hpf(450);
        Presets.set(p, 3, 11, 0.22f); p.tracks[3].p[14] = hpf(500);
        p.tracks[4].p[14] = hpf(900);
        p.tracks[5].p[14] = hpf(220);
        Presets.set(p, 6, 2, -29); Presets.set(p, 6, 11, 0.16f);
        Presets.set(p, 7, 2, 2); Presets.set(p, 7, 11, 0.2f);
        // Runs after the parameter 13 settings above because tame reads them back. Tracks 2 and 5
        // get the default floor of 7; the next call raises tracks 6 and 7 to at least 9 and sets
        // their parameter 10 to 0.0015.
        tame(p, new int[]{2, 5});
        tame(p, 9, 0.0015f, 6, 7);
        p.tracks[8].p[14] = hpf(380);
        // Track 9's pitch is set first; tame then raises its parameter 13 to at least 5 and sets
        // parameter 10 to 0.002.
        Presets.set(p, 9, 2, 4); tame(p, 5, 0.002f, 9);
        Presets.set(p, 9, 11, 0.32f); Presets.set(p, 9, 12, 0.12f);
        p.tracks[9].p[14] = lpf(2200);
        Presets.set(p, 10, 2, -13); Presets.set(p, 10, 13, 6);
        p.tracks[10].p[14] = lpf(1500);
        Presets.set(p, 11, 10, 0.6f); Presets.set(p, 11, 12, 2.5f);

        // Pattern A
        Presets.groove(p, A, 0, Presets.rep(K4, 4));
        // Hat bar, then one high-pass lock at hpf(1500) ≈ 0.860 on every hat it turned on.
        bars4(p, A, 2, "..h...g...h...g.");
        lockAll(p, A, 2, 14, hpf(1500));
        Presets.groove(p, A, 6, "g..");
        // Pattern B
        Presets.copyPat(p, A, B);
        Presets.groove(p, B, 1, Presets.rep(".edc", 16));
        lenAll(p, B, 1, 1);
        // lpf(115) is about 0.056, near the bottom of the low-pass scale; parameter 13 is locked
        // through val on the same notes.
        lockAll(p, B, 1, 14, lpf(115));
        lockAll(p, B, 1, 13, val(13, 2));
        // Fills track 4 with 'e' on all 64 steps, then locks a high-pass on each active one.
        slices(p, B, 4, 'e');
        lockAll(p, B, 4, 14, hpf(2600));
        Presets.groove(p, B, 2, Presets.rep("bchc", 16));
        lockAll(p, B, 2, 14, hpf(700));
        // Pattern C
        Presets.groove(p, C, 0, Presets.rep(K4, 4));
        Presets.groove(p, C, 1, Presets.rep(".hgf", 16));
        lenAll(p, C, 1, 1);
        bars4(p, C, 2, "bchcbc.cbchcbc.c");
        bars4(p, C, 3, "......g.......g.");
        bars4(p, C, 5, "....j.......j...");
        slices(p, C, 4, 'g');
        Presets.groove(p, C, 6, "h..");
        Presets.groove(p, C, 7, "f..?.");
        Presets.copyPat(p, C, D);

        // Pattern D
        Presets.groove(p, D, 0, Presets.rep(K4, 3) + "j...j...j...j.d.");
        Presets.at(p, D, 10, 0);
        on(p, D, 9, 3, 104);
        on(p, D, 9, 35, 92);
        // Two stab hits on steps 3 and 35, then length 2 on every active step of that track.
        lenAll(p, D, 9, 2);
        // Pattern E
        Presets.groove(p, E, 1, Presets.rep("f...............", 4));
        lenAll(p, E, 1, 16);
        TrackPattern e1 = Presets.tp(p, E, 1);
        // One rumble note per bar, 16 steps long, with a low-pass lock rising each bar: q = 0..3
        // gives lpf(105), lpf(135), lpf(165) and lpf(195).
        for (int q = 0; q < 4; q++)
            e1.setLock(q * 16, 14, lpf(105 + 30 * q));
        on(p, E, 9, 0, 110);
        on(p, E, 9, 40, 92);
        lenAll(p, E, 9, 8);
        lockAll(p, E, 9, 11, val(11, 1.3f));
        lockAll(p, E, 9, 14, lpf(1100));
        Presets.at(p, E, 10, 0);
        lockAll(p, E, 10, 14, lpf(650));
        bars4(p, E, 2, "..e...e...e...e.");
        lockAll(p, E, 2, 14, hpf(2200));
        Presets.groove(p, E, 6, "f..");
        // FX hit at step 0 lasting 64 steps. A second FX hit at step 32 is added to E near the end
        // of the builder.
        hit(p, E, 11, 0, "ak2_fx_23", 100, 64, 0);

        // Pattern F : build
        buildKick(p, 0);
        // '.hgf' repeated 15 times covers 60 steps, and four dots keep the last beat empty.
        Presets.groove(p, F, 1, Presets.rep(".hgf", 15) + "....");
        lenAll(p, F, 1, 1);
        // Low-pass ramp over steps 0..59, reaching lpf(260) at the last rumble note.
        ramp(p, F, 1, 14, 0, 60, lpf(110), lpf(260));
        Presets.groove(p, F, 2, Presets.rep("cdhd", 16));
        ramp(p, F, 2, 14, 0, 64, hpf(2400), hpf(400));
        slices(p, F, 4, 'g');
        ramp(p, F, 4, 14, 0, 64, hpf(3000), hpf(900));
        // Two empty bars, then a snare build ending in dense tokens, which snareRoll later gives
        // its own sample.
        Presets.groove(p, F, 5, Presets.rep("................", 2)
                + "....f.......f...h.h.h.h.iiiijjjj");
        Presets.groove(p, F, 6, "g..");
        hit(p, F, 11, 0, "ak2_fx_20", 112, 64, 0);
        // These step 0 locks on parameters 6 and 10 apply to this FX hit only.
        Presets.tp(p, F, 11).setLock(0, 6, 0.35f);
        Presets.tp(p, F, 11).setLock(0, 10, 0f);
        snareRoll(p, 5, "ak2_snare_06");
        // Synth hits on every eighth step (0 to 56) get a low-pass ramp: step 0 gets lpf(500),
        // step 56 gets lpf(2600), and step 24 sits 3/7 of the way between the two normalized
        // values.
        for (int st = 0; st < 64; st += 8) on(p, F, 10, st, 100);
        ramp(p, F, 10, 14, 0, 64, lpf(500), lpf(2600));

        // Pattern G
        Presets.copyPat(p, D, G);
        Presets.groove(p, G, 0, Presets.rep(K4, 4));
        slices(p, G, 8, 'g');
        crash(p, 5);
        TrackPattern g9 = Presets.tp(p, G, 9);
        // clearStep resets each step and gives it note 65 (seq passes its per-step notes the same
        // way). This wipes the stabs copied from D before four new hits are placed.
        for (int st = 0; st < 64; st++) g9.clearStep(st, 65);
        on(p, G, 9, 3, 106);
        on(p, G, 9, 27, 88);
        on(p, G, 9, 35, 100);
        on(p, G, 9, 58, 84);
        lenAll(p, G, 9, 2);
        Presets.groove(p, G, 7, "f..g?");
        Presets.tp(p, G, 10).setLock(0, 14, lpf(2600));
        hit(p, G, 11, 0, "ak2_fx_08", 96, 0, 0);
        Presets.tp(p, G, 11).setLock(0, 10, 0f);

        // Pattern H
        Presets.copyPat(p, G, H);
        // Clears the crash on track 5 step 0 that came over from G.
        Presets.tp(p, H, 5).clearStep(0, 60);
        bars4(p, H, 3, "..f...g...f...g.");
        bars4(p, H, 2, "bc.cbc.cbc.cbc.c");
        bars4(p, H, 5, "....j.....d.j...");
        Presets.groove(p, H, 6, "h..g.f.");
        // Track 4 gets 64 dots here and is refilled further down by slicesOf with its own sample.
        Presets.groove(p, H, 4, Presets.rep(".", 64));
        // Clears the stab track in H, again giving each step note 65.
        for (int st = 0; st < 64; st++) Presets.tp(p, H, 9).clearStep(st, 65);
        // The final group '.hgf' differs from the fifteen '.hg.' groups before it.
        Presets.groove(p, H, 1, Presets.rep(".hg.", 15) + ".hgf");
        lenAll(p, H, 1, 1);
        hit(p, H, 11, 32, "ak2_fx_04", 90, 0, 0);
        Presets.tp(p, H, 11).setLock(32, 10, 0f);
        // Clears the FX hit copied from G at step 0; H's own FX hit sits at step 32.
        Presets.tp(p, H, 11).clearStep(0, 60);
        slicesOf(p, H, 4, 'f', "ak2_128_tops_07");
        pedalHats(p, H, 3, "ak2_hat_08");
        // The same three toms go on the last beats of D, G and H. They are written after H was
        // copied from G, so each pattern receives them once, directly.
        for (int pt : new int[]{D, G, H}) {
            tom(p, pt, 5, 58, "ak2_perc_12", 63, 17, 96, 45);
            tom(p, pt, 5, 61, "ak2_perc_12", 59, 17, 90, 45);
            tom(p, pt, 5, 62, "ak2_perc_12", 56, 17, 100, 45);
        }
        // Second FX hit in E at step 32, 32 steps long.
        hit(p, E, 11, 32, "ak2_fx_12", 84, 32, 0);
        // Notes are fixed per track across all eight patterns only now, after every pattern is
        // written, so the clearStep notes above are replaced by these values.
        noteAll(p, 1, 65);
        noteAll(p, 6, 62);
        noteAll(p, 7, 63);
        noteAll(p, 9, 65);
        // Kick lengths are derived last, after the build kick and all copies, by comparing each
        // kick with the rumble on track 1.
        kickGates(p, 0, 1);

        p.swing = 0.05f;
        lfo(p, 0, 0, 10);
        lfo(p, 1, 6, 7);
        // Six routes fill slots 0 to 5. Routes 2 and 3 drive parameter 17 of tracks 6 and 7 from
        // LFO 1 with opposite signs.
        route(p, 0, 0, 10, 14, 0.07f);
        route(p, 1, 0, 9, 14, 0.05f);
        route(p, 2, 1, 6, 17, 0.45f);
        route(p, 3, 1, 7, 17, -0.45f);
        route(p, 4, 0, 1, 14, 0.02f);
        route(p, 5, 1, 2, 11, 0.06f);

        // Effets
        p.fx.dlyDiv = 3; p.fx.dlyFb = 0.5f; p.fx.dlyTone = 0.35f;
        p.fx.revSize = 0.6f; p.fx.revDecay = 0.55f; p.fx.revDamp = 0.6f;

        // Columns follow mixT's parameters vol, tune, rev, cho and dly. The kick gets all zeros,
        // so only FIX can change its volume.
        mixT(p, pr, 0, 0, 0, 0, 0, 0);
        mixT(p, pr, 1, 8,  0.00f,  0.10f,  0,     0.85f);
        mixT(p, pr, 2, 4,  0.12f,  0.03f,  0,     0.10f);
        mixT(p, pr, 3, 3, -0.12f,  0.06f,  0,     0.15f);
        mixT(p, pr, 4, 4,  0.18f,  0.04f,  0,     0.25f);
        mixT(p, pr, 5, 4,  0.00f,  0.25f,  0,     0);
        mixT(p, pr, 6, 6, -0.30f,  0.10f,  0.30f, 0.20f);
        mixT(p, pr, 7, 6,  0.30f,  0.08f,  0.15f, 0.20f);
        mixT(p, pr, 8, 2,  0.00f,  0.04f,  0,     0.30f);
        mixT(p, pr, 9, 8, -0.10f,  0.20f,  0.45f, 0.40f);
        mixT(p, pr, 10, 6, 0.05f,  0.12f,  0.10f, 0.45f);
        mixT(p, pr, 11, 2, 0.00f,  0.30f,  0,     0.20f);

        // Master loudness comes from TechnoMix.LOUD for this preset, or 0.55 when pr lies past the
        // table.
        Presets.master(p, 0.25f, 0.15f, pr < TechnoMix.LOUD.length ? TechnoMix.LOUD[pr] : 0.55f, 0.65f, 0.55f);
        // Pattern order of the song: each token is a pattern letter with an optional number, and F
        // appears without one.
        Presets.song(p, "A4 B4 C8 D8 E4 F G8 H4 D4 B4 A4");
        return p;
    }

    // ====================================================================== //
    //  2. SPIRALE                                                             //
    // ====================================================================== //
    static Project spirale(int pr) {
        Project p = Presets.base(NAMES[1], 138, 64);

        Presets.kit(p, 0, "KICK",      "ak2_kick_14", 0, 1);
        Presets.kit(p, 1, "BASS",      "ak2_128_g_bass_36",  3, 1);
        Presets.kit(p, 2, "HAT",       "ak2_hat_19", 0, 2);
        Presets.kit(p, 3, "OPEN HAT",  "ak2_hat_23", 0, 2);
        Presets.kit(p, 4, "TOPS",      "ak2_126_tops_06", 4, 1);
        Presets.kit(p, 5, "CLAP",      "ak2_clap_14", 0, 0);
        Presets.kit(p, 6, "PERC",      "ak2_perc_25", 0, 1);
        Presets.kit(p, 7, "RIM",       "ak2_perc_06", 0, 1);
        Presets.kit(p, 8, "SEQ",       "ak2_c3_synth_05", 0, 1);
        Presets.kit(p, 9, "SYNTH",     "ak2_128_gm_synths_39",  3, 1);
        Presets.kit(p, 10, "STAB",     "ak2_c3_synthstab_15", 0, 0);
        Presets.kit(p, 11, "FX",       "ak2_fx_27", 0, 0);

        Presets.set(p, 0, 1, -1); Presets.set(p, 0, 2, 4); Presets.set(p, 0, 13, 8);
        Presets.set(p, 0, 12, 0.05f);
        Presets.set(p, 1, 2, 2); Presets.set(p, 1, 13, 3); p.tracks[1].p[14] = lpf(1800);
        Presets.set(p, 2, 11, 0.06f); Presets.set(p, 2, 1, -1); p.tracks[2].p[14] = hpf(500);
        Presets.set(p, 3, 11, 0.3f); p.tracks[3].p[14] = hpf(600);
        p.tracks[4].p[14] = hpf(1200);
        Presets.set(p, 4, 1, -1);
        p.tracks[5].p[14] = hpf(250);
        Presets.set(p, 6, 2, -11); Presets.set(p, 6, 11, 0.14f);
        Presets.set(p, 7, 2, 2); Presets.set(p, 7, 11, 0.12f);
        tame(p, new int[]{2, 5});
        tame(p, 9, 0.0015f, 6, 7);
        // Track 8's pitch is set, then tame raises its parameter 13 to at least 6 and sets
        // parameter 10 to 0.003.
        Presets.set(p, 8, 2, -1); tame(p, 6, 0.003f, 8);
        Presets.set(p, 8, 11, 0.14f); Presets.set(p, 8, 12, 0.05f);
        // p[15] is written as a raw 0.3, next to the p[14] low-pass.
        p.tracks[8].p[14] = lpf(1800); p.tracks[8].p[15] = 0.3f;
        Presets.set(p, 9, 2, -6); p.tracks[9].p[14] = lpf(1300);
        Presets.set(p, 10, 11, 0.4f); Presets.set(p, 10, 12, 0.2f);
        p.tracks[10].p[14] = lpf(2000);
        Presets.set(p, 11, 10, 0.8f); Presets.set(p, 11, 12, 2.0f);

        // Pattern A
        Presets.groove(p, A, 0, Presets.rep(K4, 4));
        bars4(p, A, 2, "..h...g...h...h.");
        lockAll(p, A, 2, 14, hpf(1400));
        Presets.groove(p, A, 7, "g..");
        // Pattern B
        Presets.copyPat(p, A, B);
        Presets.at(p, B, 1, 0);
        lockAll(p, B, 1, 14, lpf(260));
        Presets.groove(p, B, 6, "h....");
        Presets.groove(p, B, 2, Presets.rep("bdhd", 16));
        lockAll(p, B, 2, 14, hpf(800));
        // Pattern C
        Presets.copyPat(p, B, C);
        // Drops any locks that C inherited from B on step 0 of track 1.
        Presets.tp(p, C, 1).clearLocks(0);
        bars4(p, C, 2, "bdhdbd.dbdhdbd.d");
        bars4(p, C, 3, "......g.......g.");
        bars4(p, C, 5, "....j.......j...");
        // seq writes the seven-step sequence into track 8 and sets its length to 7, so the lockAll
        // that follows covers only those seven steps.
        seq(p, C, 8);
        lockAll(p, C, 8, 14, lpf(700));
        // Pattern D
        Presets.copyPat(p, C, D);
        Presets.at(p, D, 9, 0);
        slices(p, D, 4, 'f');
        seq(p, D, 8);
        // D reruns seq on the copied track 8 and locks a higher lpf(1500) on its played steps.
        lockAll(p, D, 8, 14, lpf(1500));
        Presets.groove(p, D, 0, Presets.rep(K4, 3) + "j...j...j...j.d.");
        // Pattern E
        seq(p, E, 8);
        lockAll(p, E, 8, 14, lpf(2400));
        on(p, E, 10, 0, 108);
        on(p, E, 10, 24, 86);
        on(p, E, 10, 40, 98);
        // Three stab hits at steps 0, 24 and 40, each 8 steps long, with parameter 11 locked
        // through val.
        lenAll(p, E, 10, 8);
        lockAll(p, E, 10, 11, val(11, 1.6f));
        Presets.at(p, E, 9, 0);
        lockAll(p, E, 9, 14, lpf(800));
        Presets.groove(p, E, 7, "f..");
        Presets.groove(p, E, 6, "g....");
        hit(p, E, 11, 0, "ak2_fx_27", 80, 64, 0);

        // Pattern F : build
        buildKick(p, 0);
        // One bass note every eight steps (8 × 8 = 64 characters), with a low-pass ramp from
        // lpf(200) to lpf(1800) between steps 0 and 56. The last note is then lengthened to 4.
        Presets.groove(p, F, 1, Presets.rep("h.......", 7) + "h.......");
        ramp(p, F, 1, 14, 0, 64, lpf(200), lpf(1800));
        Presets.tp(p, F, 1).len[56] = 4;
        Presets.groove(p, F, 2, Presets.rep("cdhd", 16));
        ramp(p, F, 2, 14, 0, 64, hpf(2500), hpf(500));
        seq(p, F, 8);
        ramp(p, F, 8, 14, 0, 64, lpf(900), lpf(3200));
        Presets.groove(p, F, 5, Presets.rep("................", 2)
                + "....f.......f...g.g.h.h.iiiijjjj");
        Presets.groove(p, F, 7, "g..");
        hit(p, F, 11, 0, "ak2_fx_25", 112, 64, 0);
        Presets.tp(p, F, 11).setLock(0, 6, 0.69f);
        Presets.tp(p, F, 11).setLock(0, 10, 0f);
        snareRoll(p, 5, "ak2_snare_13");

        // Pattern G
        Presets.copyPat(p, D, G);
        Presets.groove(p, G, 0, Presets.rep(K4, 4));
        seq(p, G, 8);
        lockAll(p, G, 8, 14, lpf(2600));
        crash(p, 5);
        on(p, G, 10, 59, 90);
        // Extra stab on step 59, held for 3 steps.
        Presets.tp(p, G, 10).len[59] = 3;
        Presets.tp(p, G, 9).setLock(0, 14, lpf(2400));
        Presets.groove(p, G, 6, "h..g.");
        hit(p, G, 11, 0, "ak2_fx_13", 92, 0, 0);
        Presets.tp(p, G, 11).setLock(0, 10, 0f);
        Presets.tp(p, G, 11).note[0] = 56;

        // Pattern H
        Presets.copyPat(p, G, H);
        Presets.tp(p, H, 5).clearStep(0, 60);
        bars4(p, H, 3, "..f...g...f...g.");
        bars4(p, H, 2, "bd.dbd.dbd.dbd.d");
        Presets.groove(p, H, 5, Presets.rep(".", 64));
        Presets.groove(p, H, 6, "h..g.f.");
        // A seven-step rewrite of track 8 like seq, but with other notes and velocities and a
        // low-pass lock on each played step. pat.length is not touched, so it keeps the value H
        // copied from G.
        TrackPattern h8 = Presets.tp(p, H, 8);
        int[] vels = {0, 106, 0, 98, 112, 0, 92};
        int[] notes = {60, 60, 67, 63, 55, 60, 65};
        for (int st = 0; st < 7; st++) {
            h8.clearStep(st, notes[st]);
            if (vels[st] > 0) {
                h8.flags[st] = 1;
                h8.vel[st] = (byte) vels[st];
                h8.setLock(st, 14, lpf(2800));
            }
        }
        // Clears all 64 steps of H's stab track, each with note 55.
        for (int st = 0; st < 64; st++) Presets.tp(p, H, 10).clearStep(st, 55);
        Presets.tp(p, H, 11).clearStep(0, 60);
        hit(p, H, 1, 0, "ak2_126_gm_bass_39", 100, 0, 3);
        // H opens with a different bass sample on step 0, pitched down through a locked parameter
        // 2.
        Presets.tp(p, H, 1).setLock(0, 2, val(2, -6));
        pedalHats(p, H, 3, "ak2_hat_24");
        for (int pt : new int[]{D, G, H}) {
            tom(p, pt, 5, 58, "ak2_perc_12", 65, 17, 92, 45);
            tom(p, pt, 5, 60, "ak2_perc_12", 61, 17, 88, 45);
            tom(p, pt, 5, 62, "ak2_perc_17", 60, -31, 104, 45);
        }
        hit(p, E, 11, 32, "ak2_fx_21", 80, 32, 0);
        // Every step of track 10 in all patterns gets note 55, matching the clears above.
        noteAll(p, 10, 55);
        // Rewrites the seven seq notes in C to G only, after all patterns are done. H is left out
        // so its own seven notes survive, and velocities, flags and length are not touched.
        for (int pt : new int[]{C, D, E, F, G}) seq(p, pt, 8, true);
        kickGates(p, 0, 1);

        p.swing = 0.03f;
        lfo(p, 0, 0, 10);
        lfo(p, 1, 1, 9);
        route(p, 0, 0, 9, 14, 0.08f);
        route(p, 1, 1, 8, 14, 0.06f);
        route(p, 2, 1, 6, 17, 0.5f);
        route(p, 3, 0, 7, 17, -0.4f);
        route(p, 4, 0, 1, 14, 0.025f);
        route(p, 5, 1, 10, 14, 0.05f);

        p.fx.dlyDiv = 3; p.fx.dlyFb = 0.55f; p.fx.dlyTone = 0.45f;
        p.fx.revSize = 0.62f; p.fx.revDecay = 0.58f; p.fx.revDamp = 0.5f;

        mixT(p, pr, 0, 0, 0, 0, 0, 0);
        mixT(p, pr, 1, 6,  0.00f,  0.00f,  0,     0.90f);
        mixT(p, pr, 2, 4,  0.15f,  0.03f,  0,     0.10f);
        mixT(p, pr, 3, 3, -0.12f,  0.06f,  0,     0.15f);
        mixT(p, pr, 4, 3,  0.20f,  0.04f,  0,     0.25f);
        mixT(p, pr, 5, 4,  0.00f,  0.22f,  0,     0);
        mixT(p, pr, 6, 6,  0.30f,  0.08f,  0.25f, 0.20f);
        mixT(p, pr, 7, 6, -0.25f,  0.06f,  0.20f, 0.20f);
        mixT(p, pr, 8, 6,  0.00f,  0.15f,  0.40f, 0.35f);
        mixT(p, pr, 9, 6, -0.05f,  0.12f,  0.08f, 0.45f);
        mixT(p, pr, 10, 6, 0.10f,  0.28f,  0.35f, 0.30f);
        mixT(p, pr, 11, 0, 0.00f,  0.30f,  0,     0.20f);

        // Master loudness from TechnoMix.LOUD for this preset, falling back to 0.55.
        Presets.master(p, 0.4f, 0.3f, pr < TechnoMix.LOUD.length ? TechnoMix.LOUD[pr] : 0.55f, 0.6f, 0.5f);
        Presets.song(p, "A4 B4 C8 D8 E4 F G8 H8 D4 B2 A4");
        return p;
    }

    static void seq(Project p, int t, int pt) {
        // Shorthand for the full rewrite, with notesOnly false.
        seq(p, t, pt, false);
    }

    /** Séquence de 7 steps ; avec notesOnly, seules les notes sont réécrites. */
    static void seq(Project p, int t, int pt, boolean notesOnly) {
        TrackPattern pat = Presets.tp(p, t, pt);
        // Parallel arrays for steps 0..6. A velocity of 0 marks a step that is cleared and left
        // off but still gets its note: step 0 plays note 55 at 124, while step 1 stays off with
        // note 60.
        int[] vels = {124, 0, 98, 108, 0, 92, 84};
        int[] notes = {55, 60, 62, 58, 60, 55, 65};
        if (!notesOnly) {
            for (int st = 0; st < 7; st++) {
                pat.clearStep(st, notes[st]);
                if (vels[st] > 0) {
                    // flags is assigned 1 outright, replacing the whole flag byte instead of
                    // OR-ing as on does.
                    pat.flags[st] = 1;
                    pat.vel[st] = (byte) vels[st];
                }
            }
            // Length 7 makes the track cycle over these seven steps. Steps 7..63 keep their
            // contents but lie beyond the length.
            pat.length = 7;
        } else {
            for (int st = 0; st < 7; st++) {
                // Only the note bytes of steps 0..6 change; flags, velocity and length stay as
                // they are.
                pat.note[st] = (byte) notes[st];
            }
        }
    }

    // ====================================================================== //
    //  3. ABYSSE                                                              //
    // ====================================================================== //
    static Project abysse(int pr) {
        Project p = Presets.base(NAMES[2], 138, 64);

        Presets.kit(p, 0, "KICK",      "ak2_kick_18", 0, 1);
        Presets.kit(p, 1, "SUB",       "ak2_c2_basshts_17", 0, 1);
        Presets.kit(p, 2, "HAT",       "ak2_hat_05", 0, 2);
        Presets.kit(p, 3, "OPEN HAT",  "ak2_hat_06", 0, 2);
        Presets.kit(p, 4, "SHAKER",    "ak2_perc_13", 0, 1);
        Presets.kit(p, 5, "CLAP",      "ak2_clap_17", 0, 0);
        Presets.kit(p, 6, "PERC",      "ak2_perc_24", 0, 1);
        Presets.kit(p, 7, "RIM",       "ak2_snare_20", 0, 1);
        Presets.kit(p, 8, "CHORD",     "ak2_c3_synthstab_05", 0, 0);
        Presets.kit(p, 9, "CHORD 2",   "ak2_c3_synthstab_01", 0, 0);
        Presets.kit(p, 10, "PAD",      "ak2_128_dm_synths_18", 3, 1);
        Presets.kit(p, 11, "FX",       "ak2_fx_22", 0, 0);

        Presets.set(p, 0, 1, -1); Presets.set(p, 0, 2, -1); Presets.set(p, 0, 13, 4);
        Presets.set(p, 0, 12, 0.06f);
        Presets.set(p, 1, 6, 0.02f); Presets.set(p, 1, 2, -1); Presets.set(p, 1, 13, 4);
        Presets.set(p, 1, 12, 0.05f); p.tracks[1].p[14] = lpf(240);
        Presets.set(p, 2, 11, 0.07f); p.tracks[2].p[14] = hpf(500);
        Presets.set(p, 3, 11, 0.26f); Presets.set(p, 3, 1, -1); p.tracks[3].p[14] = hpf(700);
        p.tracks[4].p[14] = hpf(1800); Presets.set(p, 4, 11, 0.08f);
        p.tracks[5].p[14] = hpf(260);
        Presets.set(p, 6, 2, 39); Presets.set(p, 6, 11, 0.18f);
        p.tracks[7].p[14] = hpf(900); Presets.set(p, 7, 11, 0.1f);
        // Tracks 2, 5 and 4 get the default floor; the next two calls give the percussion tracks 6
        // and 7 floors of 9 and 12, with parameter 10 at 0.0015.
        tame(p, new int[]{2, 5, 4});
        tame(p, 9, 0.0015f, 6);
        tame(p, 12, 0.0015f, 7);
        Presets.set(p, 8, 2, -8); Presets.set(p, 8, 11, 0.28f); Presets.set(p, 8, 12, 0.15f);
        p.tracks[8].p[14] = lpf(1500); p.tracks[8].p[15] = 0.25f;
        Presets.set(p, 9, 11, 0.3f); Presets.set(p, 9, 12, 0.15f);
        p.tracks[9].p[14] = lpf(1400);
        Presets.set(p, 10, 2, 15); p.tracks[10].p[14] = lpf(900);
        Presets.set(p, 11, 10, 1.2f); Presets.set(p, 11, 12, 3);

        // Pattern A
        Presets.groove(p, A, 0, Presets.rep(K4, 4));
        Presets.groove(p, A, 2, Presets.rep("bcdc", 16));
        lockAll(p, A, 2, 14, hpf(1200));
        // Shaker on the third step of every group of four.
        Presets.groove(p, A, 4, Presets.rep("..c.", 16));
        // Full-length FX hit in A. B copies it and then clears it again at its step 0.
        hit(p, A, 11, 0, "ak2_fx_22", 84, 64, 0);
        // Pattern B
        Presets.copyPat(p, A, B);
        Presets.groove(p, B, 1, Presets.rep("..j.", 16));
        lenAll(p, B, 1, 2);
        lockAll(p, B, 1, 14, lpf(170));
        bars4(p, B, 3, "..f...f...f...f.");
        Presets.groove(p, B, 2, Presets.rep("bc.c", 16));
        Presets.groove(p, B, 7, "g....");
        // Removes the FX hit copied from A; clearStep gives the step note 60.
        Presets.tp(p, B, 11).clearStep(0, 60);
        // Pattern C
        Presets.copyPat(p, B, C);
        lockAll(p, C, 1, 14, lpf(240));
        bars4(p, C, 5, "....j.......j...");
        Presets.groove(p, C, 6, "h..");
        Presets.groove(p, C, 4, Presets.rep("acdc", 16));
        // Sparse dub chords on track 8 of C. dub clears the whole track first.
        dub(p, C, 8, false);
        // Pattern D
        Presets.copyPat(p, C, D);
        Presets.at(p, D, 10, 0);
        on(p, D, 9, 51, 88);
        Presets.tp(p, D, 9).len[51] = 2;
        // Bass in D: 48 steps of '..j.', then a closing bar with 'j' on steps 50, 54, 58 and 62
        // and 'h' on 63. lenAll sets 2 on every note, then step 63 is cut back to 1.
        Presets.groove(p, D, 1, Presets.rep("..j.", 12) + "..j...j...j...jh");
        lenAll(p, D, 1, 2);
        Presets.tp(p, D, 1).len[63] = 1;
        Presets.groove(p, D, 0, Presets.rep(K4, 3) + "j...j...j...j.d.");
        // Pattern E
        on(p, E, 8, 0, 108);
        on(p, E, 8, 16, 96);
        on(p, E, 9, 32, 100);
        on(p, E, 9, 48, 92);
        on(p, E, 8, 56, 80);
        lenAll(p, E, 8, 12);
        lenAll(p, E, 9, 12);
        lockAll(p, E, 8, 11, val(11, 2));
        lockAll(p, E, 9, 11, val(11, 2));
        // Steps 16 and 48 swap in other stab samples and lock pitch through val.
        Presets.slock(p, E, 8, 16, "ak2_c3_synthstab_12", 0);
        Presets.tp(p, E, 8).setLock(16, 2, val(2, 8));
        Presets.slock(p, E, 9, 48, "ak2_c3_synthstab_15", 0);
        Presets.tp(p, E, 9).setLock(48, 2, val(2, -2));
        Presets.at(p, E, 10, 0);
        lockAll(p, E, 10, 14, lpf(1200));
        Presets.groove(p, E, 1, Presets.rep("j...............", 4));
        // Sub notes on steps 0, 16, 32 and 48, each 15 steps long. Their notes are set per step
        // near the end of the builder.
        lenAll(p, E, 1, 15);
        Presets.groove(p, E, 4, Presets.rep("..b.", 16));
        Presets.groove(p, E, 7, "e....");
        hit(p, E, 11, 0, "ak2_fx_19", 90, 64, 0);

        // Pattern F : build
        buildKick(p, 0);
        Presets.groove(p, F, 1, Presets.rep("..j.", 12) + "..j...j...jh....");
        lenAll(p, F, 1, 2);
        ramp(p, F, 1, 14, 0, 60, lpf(140), lpf(260));
        Presets.groove(p, F, 2, Presets.rep("cdec", 16));
        ramp(p, F, 2, 14, 0, 64, hpf(2400), hpf(500));
        Presets.groove(p, F, 5, Presets.rep("................", 2)
                + "....f.......f...g.g.g.h.h.iijjjj");
        hit(p, F, 11, 0, "ak2_fx_26", 112, 64, 0);
        Presets.tp(p, F, 11).setLock(0, 6, 0.67f);
        Presets.tp(p, F, 11).setLock(0, 10, 0f);
        snareRoll(p, 5, "ak2_snare_17");
        on(p, F, 8, 0, 96);
        // One chord at the start of the build, held for 4 steps.
        Presets.tp(p, F, 8).len[0] = 4;

        // Pattern G
        Presets.copyPat(p, D, G);
        Presets.groove(p, G, 0, Presets.rep(K4, 4));
        // Dense dub chords replace whatever track 8 held in the copy from D.
        dub(p, G, 8, true);
        crash(p, 5);
        Presets.tp(p, G, 10).setLock(0, 14, lpf(1600));

        // Pattern H
        Presets.copyPat(p, G, H);
        Presets.tp(p, H, 5).clearStep(0, 60);
        bars4(p, H, 3, "..f...f...f...f.");
        // Clears the chord track in H, each step getting note 65.
        for (int st = 0; st < 64; st++) Presets.tp(p, H, 8).clearStep(st, 65);
        on(p, H, 9, 19, 90);
        on(p, H, 9, 51, 84);
        lenAll(p, H, 9, 2);
        Presets.groove(p, H, 6, "h..g.f.");
        Presets.groove(p, H, 4, Presets.rep("cdec", 16));
        hit(p, H, 11, 0, "ak2_fx_28", 84, 0, 0);
        Presets.tp(p, H, 11).setLock(0, 10, 0f);
        pedalHats(p, H, 3, "ak2_hat_04");
        // This FX hit is placed on G after H was copied from it, so H does not receive it.
        hit(p, G, 11, 0, "ak2_fx_14", 80, 0, 0);
        Presets.tp(p, G, 11).setLock(0, 10, 0f);
        for (int pt : new int[]{D, G, H}) {
            tom(p, pt, 5, 59, "ak2_perc_08", 60, 33, 88, 45);
            tom(p, pt, 5, 62, "ak2_perc_12", 60, 17, 96, 45);
        }
        hit(p, E, 11, 32, "ak2_fx_12", 80, 32, 0);
        // noteAll runs before the per-step notes below, because it would overwrite them.
        noteAll(p, 1, 62);
        noteAll(p, 8, 65);
        noteAll(p, 9, 62);
        int[] notes = {62, 65, 58, 60};
        // Bass notes in E on steps 0, 16, 32 and 48 become 62, 65, 58 and 60, replacing the 62
        // that noteAll wrote on those steps.
        for (int q = 0; q < 4; q++) Presets.tp(p, E, 1).note[q * 16] = (byte) notes[q];
        // The track 9 chord on E step 48 is moved from noteAll's 62 to 60.
        Presets.tp(p, E, 9).note[48] = 60;
        kickGates(p, 0, 1);

        p.swing = 0.12f;
        lfo(p, 0, 0, 10);
        lfo(p, 1, 6, 7);
        route(p, 0, 0, 8, 14, 0.07f);
        route(p, 1, 0, 9, 14, 0.07f);
        route(p, 2, 0, 10, 14, 0.05f);
        route(p, 3, 1, 4, 17, 0.5f);
        route(p, 4, 1, 6, 17, -0.45f);
        route(p, 5, 1, 7, 17, 0.4f);

        // Only this builder also sets dlyLevel.
        p.fx.dlyDiv = 3; p.fx.dlyFb = 0.62f; p.fx.dlyTone = 0.3f; p.fx.dlyLevel = 0.85f;
        p.fx.revSize = 0.8f; p.fx.revDecay = 0.65f; p.fx.revDamp = 0.55f;

        mixT(p, pr, 0, 0, 0, 0, 0, 0);
        mixT(p, pr, 1, 8,  0.00f,  0.00f,  0,     0.55f);
        mixT(p, pr, 2, 4,  0.15f,  0.04f,  0,     0.10f);
        mixT(p, pr, 3, 3, -0.15f,  0.08f,  0,     0.15f);
        mixT(p, pr, 4, 2,  0.00f,  0.06f,  0,     0.15f);
        mixT(p, pr, 5, 3,  0.00f,  0.35f,  0.05f, 0);
        mixT(p, pr, 6, 6, -0.30f,  0.12f,  0.35f, 0.20f);
        mixT(p, pr, 7, 4,  0.30f,  0.10f,  0.20f, 0.15f);
        mixT(p, pr, 8, 8, -0.12f,  0.25f,  1.00f, 0.35f);
        mixT(p, pr, 9, 8,  0.12f,  0.25f,  1.00f, 0.35f);
        mixT(p, pr, 10, 6, 0.00f,  0.30f,  0.05f, 0.50f);
        mixT(p, pr, 11, 0, 0.00f,  0.30f,  0,     0.25f);

        Presets.master(p, 0.25f, 0.12f, pr < TechnoMix.LOUD.length ? TechnoMix.LOUD[pr] : 0.55f, 0.55f, 0.55f);
        Presets.song(p, "A4 B4 C8 D8 E6 F G8 H4 C4 B4 A4");
        return p;
    }

    /** Accords dub sur le step 2 de chaque demi-mesure ; dense ajoute les contretemps. */
    static void dub(Project p, int t, int pt, boolean dense) {
        // The whole track is cleared first, each step getting note 65, so earlier notes on it,
        // including ones copied by copyPat, are removed.
        TrackPattern pat = Presets.tp(p, t, pt);
        for (int st = 0; st < 64; st++) pat.clearStep(st, 65);
        int[] steps;
        if (dense) {
            // Dense adds steps 11, 43 and 60 to the sparse four (2, 22, 34, 54).
            steps = new int[]{2, 11, 22, 34, 43, 54, 60};
        } else {
            steps = new int[]{2, 22, 34, 54};
        }
        // Velocities pair with steps by index; both arrays have seven entries when dense and four
        // otherwise.
        int[] vels = dense ? new int[]{108, 82, 96, 104, 80, 92, 74} : new int[]{104, 90, 98, 86};
        for (int k = 0; k < steps.length; k++) {
            on(p, t, pt, steps[k], vels[k]);
            // Every chord is 2 steps long.
            pat.len[steps[k]] = 2;
        }
    }

    // ====================================================================== //
    //  4. MONOLITHE                                                           //
    // ====================================================================== //
    static Project monolithe(int pr) {
        Project p = Presets.base(NAMES[3], 138, 64);

        Presets.kit(p, 0, "KICK",      "ak2_kick_03", 0, 1);
        Presets.kit(p, 1, "RUMBLE",    "ak2_c2_basshts_13", 0, 1);
        Presets.kit(p, 2, "HAT",       "ak2_hat_18", 0, 2);
        Presets.kit(p, 3, "OPEN HAT",  "ak2_hat_06", 0, 2);
        Presets.kit(p, 4, "DRUMS",     "ak2_126_drums_02", 4, 1);
        Presets.kit(p, 5, "CLAP",      "ak2_clap_03", 0, 0);
        Presets.kit(p, 6, "PERC",      "ak2_perc_14", 0, 1);
        Presets.kit(p, 7, "PERC 2",    "ak2_perc_05", 0, 1);
        Presets.kit(p, 8, "STAB",      "ak2_c3_synthstab_02", 0, 0);
        Presets.kit(p, 9, "SYNTH",     "ak2_128_cm_synths_12", 3, 1);
        Presets.kit(p, 10, "BASS",     "ak2_126_c_bass_17", 3, 1);
        Presets.kit(p, 11, "FX",       "ak2_fx_30", 0, 0);

        Presets.set(p, 0, 1, -1); Presets.set(p, 0, 2, 18); Presets.set(p, 0, 13, 10);
        Presets.set(p, 0, 12, 0.045f);
        Presets.set(p, 1, 6, 0.04f); Presets.set(p, 1, 13, 14); Presets.set(p, 1, 12, 0.03f);
        Presets.set(p, 1, 15, 0.45f); p.tracks[1].p[14] = lpf(150);
        Presets.set(p, 2, 11, 0.06f); p.tracks[2].p[14] = hpf(800);
        Presets.set(p, 3, 11, 0.25f); Presets.set(p, 3, 1, 1); p.tracks[3].p[14] = hpf(700);
        p.tracks[4].p[14] = hpf(320); Presets.set(p, 4, 13, 6);
        p.tracks[5].p[14] = hpf(240);
        Presets.set(p, 6, 2, -39); Presets.set(p, 6, 11, 0.13f);
        Presets.set(p, 7, 2, 41); Presets.set(p, 7, 11, 0.12f);
        // Default floor for tracks 2 and 5, then a floor of 9 with parameter 10 at 0.0015 for
        // tracks 6 and 7.
        tame(p, new int[]{2, 5});
        tame(p, 9, 0.0015f, 6, 7);
        Presets.set(p, 8, 2, 4); Presets.set(p, 8, 11, 0.18f); Presets.set(p, 8, 12, 0.08f);
        Presets.set(p, 8, 13, 9); p.tracks[8].p[14] = lpf(3000);
        Presets.set(p, 9, 2, 3); Presets.set(p, 9, 13, 6); p.tracks[9].p[14] = lpf(1800);
        Presets.set(p, 10, 2, 8); Presets.set(p, 10, 13, 5);
        Presets.set(p, 11, 10, 0.5f); Presets.set(p, 11, 12, 2);

        // Pattern A
        Presets.groove(p, A, 0, Presets.rep(K4, 4));
        bars4(p, A, 2, "..h...h...h...h.");
        Presets.groove(p, A, 6, "g..");
        lockAll(p, A, 6, 14, hpf(600));
        // Pattern B
        Presets.copyPat(p, A, B);
        Presets.groove(p, B, 1, Presets.rep(".edc", 16));
        lenAll(p, B, 1, 1);
        lockAll(p, B, 1, 14, lpf(110));
        lockAll(p, B, 1, 13, val(13, 3));
        Presets.groove(p, B, 2, Presets.rep("cdhd", 16));
        slices(p, B, 4, 'e');
        lockAll(p, B, 4, 14, hpf(1200));
        // Pattern C
        Presets.copyPat(p, B, C);
        Presets.groove(p, C, 1, Presets.rep(".hgf", 16));
        lenAll(p, C, 1, 1);
        bars4(p, C, 2, "cdhdcd.dcdhdcd.d");
        bars4(p, C, 3, "......g.......g.");
        bars4(p, C, 5, "....j.......j...");
        // The sample lock goes on before the step is switched on; on keeps the lock and sets
        // velocity 110 at step 60.
        Presets.slock(p, C, 5, 60, "ak2_snare_04", 0);
        on(p, C, 5, 60, 110);
        slices(p, C, 4, 'g');
        Presets.groove(p, C, 6, "h..");
        Presets.groove(p, C, 7, "g...?..");
        // Pattern D
        Presets.copyPat(p, C, D);
        Presets.at(p, D, 9, 0);
        int[] steps = {6, 22, 30, 54};
        int[] vels = {108, 96, 84, 112};
        // Four stabs on steps 6, 22, 30 and 54, paired with velocities by index, each 1 step long.
        for (int k = 0; k < steps.length; k++) on(p, D, 8, steps[k], vels[k]);
        lenAll(p, D, 8, 1);
        // D's kick fill ends in 'j.j.', where the other projects use 'j.d.'.
        Presets.groove(p, D, 0, Presets.rep(K4, 3) + "j...j...j...j.j.");
        // Pattern E
        Presets.groove(p, E, 1, Presets.rep("f...............", 4));
        lenAll(p, E, 1, 16);
        TrackPattern e1 = Presets.tp(p, E, 1);
        for (int q = 0; q < 4; q++)
            e1.setLock(q * 16, 14, lpf(95 + 25 * q));
        on(p, E, 8, 0, 110);
        on(p, E, 8, 38, 96);
        // Two stab hits at steps 0 and 38, each 6 steps long, with parameter 11 locked through
        // val.
        lenAll(p, E, 8, 6);
        lockAll(p, E, 8, 11, val(11, 0.9f));
        Presets.at(p, E, 9, 0);
        lockAll(p, E, 9, 14, lpf(700));
        bars4(p, E, 2, "..e...e...e...e.");
        Presets.groove(p, E, 6, "f..");
        hit(p, E, 11, 0, "ak2_fx_30", 96, 64, 0);

        // Pattern F : build
        buildKick(p, 0);
        Presets.groove(p, F, 1, Presets.rep(".hgf", 15) + "....");
        lenAll(p, F, 1, 1);
        ramp(p, F, 1, 14, 0, 60, lpf(100), lpf(240));
        Presets.groove(p, F, 2, Presets.rep("cdhd", 16));
        ramp(p, F, 2, 14, 0, 64, hpf(3000), hpf(800));
        slices(p, F, 4, 'g');
        ramp(p, F, 4, 14, 0, 64, hpf(2500), hpf(320));
        Presets.groove(p, F, 5, Presets.rep("................", 2)
                + "....g.......g...h.h.h.h.iiiijjjj");
        hit(p, F, 11, 0, "ak2_fx_26", 112, 64, 0);
        Presets.tp(p, F, 11).setLock(0, 6, 0.67f);
        Presets.tp(p, F, 11).setLock(0, 10, 0f);
        snareRoll(p, 5, "ak2_snare_03");

        // Pattern G
        Presets.copyPat(p, D, G);
        // G starts from D, and its kick is reset to four plain bars.
        Presets.groove(p, G, 0, Presets.rep(K4, 4));
        hit(p, G, 11, 0, "ak2_fx_24", 100, 0, 0);
        Presets.tp(p, G, 11).setLock(0, 10, 0f);
        crash(p, 5);
        Presets.tp(p, G, 9).setLock(0, 14, lpf(2800));
        Presets.groove(p, G, 7, "g..h?..");

        // Pattern H
        Presets.copyPat(p, G, H);
        // Clears the FX hit and the crash that H copied from G at step 0.
        Presets.tp(p, H, 11).clearStep(0, 60);
        Presets.tp(p, H, 5).clearStep(0, 60);
        bars4(p, H, 3, "..f...g...f...g.");
        bars4(p, H, 2, "cd.dcd.dcd.dcd.d");
        Presets.groove(p, H, 1, Presets.rep(".", 64));
        Presets.at(p, H, 10, 0);
        // Clears the stab track in H (note 60), then places five stabs: step 58 at 112, the others
        // at 94.
        for (int st = 0; st < 64; st++) Presets.tp(p, H, 8).clearStep(st, 60);
        for (int st : new int[]{2, 18, 34, 50, 58}) on(p, H, 8, st, st == 58 ? 112 : 94);
        lenAll(p, H, 8, 1);
        Presets.groove(p, H, 6, "h..g.");
        hit(p, H, 11, 0, "ak2_fx_28", 80, 0, 0);
        Presets.tp(p, H, 11).setLock(0, 10, 0f);
        // Tops slices with their own sample on all 64 steps, then a high-pass lock at hpf(320) on
        // every active one.
        slicesOf(p, H, 4, 'g', "ak2_128_drums_16");
        lockAll(p, H, 4, 14, hpf(320));
        pedalHats(p, H, 3, "ak2_hat_04");
        for (int pt : new int[]{D, G, H}) {
            tom(p, pt, 5, 58, "ak2_perc_09", 60, 35, 96, 45);
            tom(p, pt, 5, 61, "ak2_perc_12", 58, 17, 92, 45);
            tom(p, pt, 5, 62, "ak2_perc_09", 60, 35, 104, 45);
        }
        hit(p, E, 11, 32, "ak2_fx_17", 80, 32, 0);
        kickGates(p, 0, 1);
        // Forces every active kick step of pattern H, scanning all 64 steps, to length 1,
        // replacing the lengths kickGates and earlier writes gave it.
        for (int st = 0; st < 64; st++)
            if (Presets.tp(p, H, 0).on(st)) Presets.tp(p, H, 0).len[st] = 1;

        p.swing = 0f;
        lfo(p, 0, 0, 10);
        // LFO 1 uses shape 5 at rate 3 in this project; LFO 0 is set as in the others.
        lfo(p, 1, 5, 3);
        route(p, 0, 0, 9, 14, 0.08f);
        route(p, 1, 1, 7, 17, 0.6f);
        route(p, 2, 1, 6, 11, 0.06f);
        route(p, 3, 0, 1, 14, 0.02f);
        route(p, 4, 0, 4, 14, 0.04f);
        route(p, 5, 0, 8, 14, 0.06f);

        p.fx.dlyDiv = 3; p.fx.dlyFb = 0.45f; p.fx.dlyTone = 0.5f;
        p.fx.revSize = 0.55f; p.fx.revDecay = 0.5f; p.fx.revDamp = 0.45f;

        mixT(p, pr, 0, 0, 0, 0, 0, 0);
        mixT(p, pr, 1, 8,  0.00f,  0.08f,  0,     0.90f);
        mixT(p, pr, 2, 2,  0.12f,  0.03f,  0,     0.10f);
        mixT(p, pr, 3, 3, -0.12f,  0.06f,  0,     0.15f);
        mixT(p, pr, 4, 2,  0.00f,  0.05f,  0,     0.35f);
        mixT(p, pr, 5, 4,  0.00f,  0.28f,  0,     0);
        mixT(p, pr, 6, 6, -0.25f,  0.08f,  0.15f, 0.20f);
        mixT(p, pr, 7, 5,  0.30f,  0.08f,  0.30f, 0.20f);
        mixT(p, pr, 8, 8,  0.00f,  0.22f,  0.30f, 0.30f);
        mixT(p, pr, 9, 6,  0.00f,  0.10f,  0.08f, 0.50f);
        mixT(p, pr, 10, 6, 0.00f,  0.00f,  0,     0.75f);
        mixT(p, pr, 11, 1, 0.00f,  0.30f,  0,     0.20f);

        Presets.master(p, 0.3f, 0.2f, pr < TechnoMix.LOUD.length ? TechnoMix.LOUD[pr] : 0.55f, 0.7f, 0.55f);
        Presets.song(p, "A4 B2 C8 D8 E2 F G8 H8 D4 B2 A4");
        return p;
    }

    // ====================================================================== //
    //  5. VERTIGE                                                             //
    // ====================================================================== //
    static Project vertige(int pr) {
        Project p = Presets.base(NAMES[4], 138, 64);

        Presets.kit(p, 0, "KICK",      "ak2_kick_09", 0, 1);
        Presets.kit(p, 1, "BASS",      "ak2_126_as_bass_02", 3, 1);
        Presets.kit(p, 2, "HAT",       "ak2_hat_15", 0, 2);
        Presets.kit(p, 3, "OPEN HAT",  "ak2_hat_14", 0, 2);
        Presets.kit(p, 4, "TOPS",      "ak2_128_tops_05", 4, 1);
        Presets.kit(p, 5, "CLAP",      "ak2_clap_10", 0, 0);
        Presets.kit(p, 6, "PERC",      "ak2_perc_18", 0, 1);
        Presets.kit(p, 7, "PERC 2",    "ak2_perc_19", 0, 1);
        Presets.kit(p, 8, "RIFF",      "ak2_128_dsm_synths_14", 3, 1);
        Presets.kit(p, 9, "SEQ",       "ak2_c3_synth_03", 0, 1);
        Presets.kit(p, 10, "PAD",      "ak2_128_asm_synths_02", 3, 1);
        Presets.kit(p, 11, "FX",       "ak2_fx_15", 0, 0);

        Presets.set(p, 0, 2, 2); Presets.set(p, 0, 13, 8); Presets.set(p, 0, 12, 0.05f);
        Presets.set(p, 1, 2, -5); Presets.set(p, 1, 13, 4); p.tracks[1].p[14] = lpf(1500);
        Presets.set(p, 2, 11, 0.06f); p.tracks[2].p[14] = hpf(400);
        Presets.set(p, 3, 11, 0.22f); p.tracks[3].p[14] = hpf(600);
        p.tracks[4].p[14] = hpf(700);
        p.tracks[5].p[14] = hpf(240);
        Presets.set(p, 6, 2, 27); Presets.set(p, 6, 11, 0.15f);
        Presets.set(p, 7, 2, -29); Presets.set(p, 7, 11, 0.12f);
        tame(p, new int[]{2, 5});
        tame(p, 9, 0.0015f, 6, 7);
        Presets.set(p, 8, 2, -33); p.tracks[8].p[14] = lpf(1600); p.tracks[8].p[15] = 0.3f;
        // Track 9's pitch is set, then tame raises its parameter 13 to at least 6 and sets
        // parameter 10 to 0.003.
        Presets.set(p, 9, 2, -8); tame(p, 6, 0.003f, 9);
        Presets.set(p, 9, 11, 0.12f); Presets.set(p, 9, 12, 0.05f);
        p.tracks[9].p[14] = lpf(2500);
        Presets.set(p, 10, 2, 2); p.tracks[10].p[14] = lpf(1200);
        Presets.set(p, 11, 10, 0.4f); Presets.set(p, 11, 12, 2);

        // Pattern A
        Presets.groove(p, A, 0, Presets.rep(K4, 4));
        Presets.groove(p, A, 2, Presets.rep("bchc", 16));
        lockAll(p, A, 2, 14, hpf(1100));
        Presets.groove(p, A, 7, "g..");
        // Pattern B
        Presets.copyPat(p, A, B);
        Presets.at(p, B, 1, 0);
        lockAll(p, B, 1, 14, lpf(240));
        Presets.groove(p, B, 6, "h....");
        slices(p, B, 4, 'e');
        lockAll(p, B, 4, 14, hpf(2400));
        // Pattern C
        Presets.copyPat(p, B, C);
        // Drops any locks that C inherited from B on step 0 of track 1.
        Presets.tp(p, C, 1).clearLocks(0);
        bars4(p, C, 2, "bchcbc.cbchcbc.c");
        bars4(p, C, 3, "......g.......g.");
        bars4(p, C, 5, "....j.......j...");
        slices(p, C, 4, 'g');
        Presets.at(p, C, 8, 0);
        // A single low-pass lock on step 0 of the riff track.
        Presets.tp(p, C, 8).setLock(0, 14, lpf(650));
        // Pattern D
        Presets.copyPat(p, C, D);
        Presets.tp(p, D, 8).setLock(0, 14, lpf(1600));
        // seq7 rewrites steps 0..6 of track 9 and sets its length to 7.
        seq7(p, D, 9);
        Presets.groove(p, D, 0, Presets.rep(K4, 3) + "j...j...j...j.d.");
        // Pattern E
        Presets.at(p, E, 10, 0);
        seq7(p, E, 9);
        // The E sequence is rebuilt from scratch and then opened to lpf(3200) on every played
        // step.
        lockAll(p, E, 9, 14, lpf(3200));
        Presets.at(p, E, 8, 0);
        Presets.tp(p, E, 8).setLock(0, 14, lpf(500));
        bars4(p, E, 2, "..d...d...d...d.");
        Presets.groove(p, E, 6, "g....");
        // Two FX hits in E, each 32 steps long, one starting at step 0 and one at step 32.
        hit(p, E, 11, 0, "ak2_fx_15", 100, 32, 0);
        hit(p, E, 11, 32, "ak2_fx_29", 80, 32, 0);

        // Pattern F : build
        buildKick(p, 0);
        // 'h.......' eight times gives a bass note every eighth step, ramped from lpf(220) to
        // lpf(1500). The last note, on step 56, is then lengthened to 4.
        Presets.groove(p, F, 1, Presets.rep("h.......", 8));
        ramp(p, F, 1, 14, 0, 64, lpf(220), lpf(1500));
        Presets.tp(p, F, 1).len[56] = 4;
        Presets.groove(p, F, 2, Presets.rep("cdhd", 16));
        ramp(p, F, 2, 14, 0, 64, hpf(2400), hpf(400));
        for (int st = 0; st < 64; st += 8) on(p, F, 8, st, 100);
        // Riff hits on every eighth step, ramped from lpf(450) at step 0 to lpf(2400) at step 56.
        ramp(p, F, 8, 14, 0, 64, lpf(450), lpf(2400));
        Presets.groove(p, F, 5, Presets.rep("................", 2)
                + "....f.......f...h.h.h.h.iiiijjjj");
        hit(p, F, 11, 0, "ak2_fx_26", 112, 64, 0);
        Presets.tp(p, F, 11).setLock(0, 6, 0.67f);
        Presets.tp(p, F, 11).setLock(0, 10, 0f);
        snareRoll(p, 5, "ak2_snare_10");

        // Pattern G
        Presets.copyPat(p, D, G);
        Presets.groove(p, G, 0, Presets.rep(K4, 4));
        hit(p, G, 11, 0, "ak2_fx_16", 96, 0, 0);
        Presets.tp(p, G, 11).setLock(0, 10, 0f);
        // The G FX hit plays note 59 instead of the note it had.
        Presets.tp(p, G, 11).note[0] = 59;
        crash(p, 5);
        Presets.tp(p, G, 8).setLock(0, 14, lpf(2600));
        lockAll(p, G, 9, 14, lpf(3000));
        Presets.groove(p, G, 7, "g.?");

        // Pattern H
        Presets.copyPat(p, G, H);
        Presets.tp(p, H, 11).clearStep(0, 60);
        Presets.tp(p, H, 5).clearStep(0, 60);
        bars4(p, H, 3, "..f...g...f...g.");
        bars4(p, H, 2, "bc.cbc.cbc.cbc.c");
        // Clears the riff track in H, each step getting note 60.
        for (int st = 0; st < 64; st++) Presets.tp(p, H, 8).clearStep(st, 60);
        Presets.groove(p, H, 6, "h..g.f.");
        hit(p, H, 11, 0, "ak2_fx_10", 84, 0, 0);
        Presets.tp(p, H, 11).setLock(0, 10, 0f);
        hit(p, H, 1, 0, "ak2_128_as_bass_03", 100, 0, 3);
        // H opens with another bass sample on step 0, pitched down through a locked parameter 2 of
        // -12.
        Presets.tp(p, H, 1).setLock(0, 2, val(2, -12));
        slicesOf(p, H, 4, 'g', "ak2_128_tops_17");
        lockAll(p, H, 4, 14, hpf(700));
        for (int pt : new int[]{D, G, H}) {
            tom(p, pt, 5, 58, "ak2_perc_10", 60, -3, 92, 45);
            tom(p, pt, 5, 60, "ak2_perc_10", 61, -3, 96, 45);
            tom(p, pt, 5, 62, "ak2_perc_17", 60, -31, 104, 45);
        }
        // Every step of tracks 6 and 7 in all eight patterns gets note 60.
        noteAll(p, 6, 60);
        noteAll(p, 7, 60);
        kickGates(p, 0, 1);

        p.swing = 0.04f;
        lfo(p, 0, 0, 10);
        lfo(p, 1, 1, 8);
        route(p, 0, 0, 8, 14, 0.07f);
        route(p, 1, 1, 9, 14, 0.07f);
        route(p, 2, 1, 6, 17, 0.5f);
        route(p, 3, 0, 7, 17, -0.45f);
        route(p, 4, 0, 10, 14, 0.05f);
        route(p, 5, 1, 4, 14, 0.03f);

        p.fx.dlyDiv = 3; p.fx.dlyFb = 0.52f; p.fx.dlyTone = 0.45f;
        p.fx.revSize = 0.65f; p.fx.revDecay = 0.6f; p.fx.revDamp = 0.5f;

        mixT(p, pr, 0, 0, 0, 0, 0, 0);
        mixT(p, pr, 1, 6,  0.00f,  0.00f,  0,     0.95f);
        mixT(p, pr, 2, 5,  0.12f,  0.03f,  0,     0.10f);
        mixT(p, pr, 3, 3, -0.12f,  0.06f,  0,     0.15f);
        mixT(p, pr, 4, 3,  0.18f,  0.04f,  0,     0.25f);
        mixT(p, pr, 5, 4,  0.00f,  0.25f,  0,     0);
        mixT(p, pr, 6, 6,  0.30f,  0.08f,  0.25f, 0.20f);
        mixT(p, pr, 7, 6, -0.30f,  0.08f,  0.20f, 0.20f);
        mixT(p, pr, 8, 6,  0.00f,  0.12f,  0.12f, 0.45f);
        mixT(p, pr, 9, 5,  0.08f,  0.15f,  0.40f, 0.35f);
        mixT(p, pr, 10, 5, 0.00f,  0.30f,  0.05f, 0.40f);
        mixT(p, pr, 11, 0, 0.00f,  0.30f,  0,     0.20f);

        Presets.master(p, 0.25f, 0.15f, pr < TechnoMix.LOUD.length ? TechnoMix.LOUD[pr] : 0.55f, 0.75f, 0.5f);
        // This song order goes back to E and F after H before returning to G.
        Presets.song(p, "A4 B4 C8 D4 E2 F G8 H4 E2 F G4 B4 A4");
        return p;
    }

    /** Séquence de 7 steps (longueur du pattern ramenée à 7). */
    static void seq7(Project p, int t, int pt) {
        // Same step layout as seq's full rewrite, with its own notes and velocities. There is no
        // notes-only variant, so every call resets steps 0..6 and sets the length to 7.
        TrackPattern pat = Presets.tp(p, t, pt);
        int[] vels = {122, 0, 96, 106, 0, 90, 80};
        int[] notes = {58, 58, 65, 61, 58, 58, 59};
        for (int st = 0; st < 7; st++) {
            pat.clearStep(st, notes[st]);
            if (vels[st] > 0) {
                // flags is assigned 1 outright, replacing the whole flag byte; velocity-0 steps
                // stay cleared but keep their note.
                pat.flags[st] = 1;
                pat.vel[st] = (byte) vels[st];
            }
        }
        pat.length = 7;
    }
}
