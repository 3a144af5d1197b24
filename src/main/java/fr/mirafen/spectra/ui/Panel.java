/*
 * Builds the right-hand editing panel: a row of six tab buttons over six groups of controls, of
 * which only the group whose index equals ui.tab is drawn and gets input. Each knob, button,
 * slider or label is paired with a Val subclass or an override whose get/set map a 0..1 control
 * position onto project data: track sound parameters or their per-step p-locks, step fields, track
 * mix, global effects, LFOs and routes, tempo and the pattern chain. The controls read the shared
 * Ui state (ui.track, ui.step, ui.editPat, ui.prj) on every call, so a change of track, step,
 * pattern or project needs only a redraw, not new widgets. Panel keeps a little state of its own:
 * the euclidean settings and the song page and selected slot. It also holds the helpers that
 * rewrite patterns: shift, copyStep, euclid and setLength.
 */
package fr.mirafen.spectra.ui;

import android.graphics.Canvas;

import fr.mirafen.spectra.engine.ParamDef;
import fr.mirafen.spectra.engine.Project;
import fr.mirafen.spectra.engine.ProjectIO;
import fr.mirafen.spectra.engine.Sample;
import fr.mirafen.spectra.engine.SampleBank;
import fr.mirafen.spectra.engine.TrackPattern;
import fr.mirafen.spectra.engine.TrackType;
import fr.mirafen.spectra.engine.fx.Delay;

import java.util.Arrays;
import java.util.Locale;

/** Panneau d'édition droit : onglets SON / PAS / PISTE / FX / MOD / SEQ avec les contrôles sous le doigt. */
final class Panel extends Group {

    /**
     * Same top edge (136) that TabGroup and the first row of each tab use.
     */
    static final float CT = 136f;       // haut du contenu des onglets
    /**
     * The index in this array is the tab number stored in ui.tab, tested by each TabGroup, and it
     * matches the order of the tabs array and of the build calls.
     */
    static final String[] TABS = {"SON", "PAS", "PISTE", "FX", "MOD", "SEQ"};

    /**
     * One picker shared by all eight route rows of the MOD tab; each row opens it with its own
     * route index, and rebuild() closes it.
     */
    final Picker picker;
    /**
     * Kept across track changes and only clamped to the current track length when read or applied,
     * so hits = 12 on an 8-step track shows and applies as 8 / 8 but stays 12 for a longer track.
     */
    int eucHits = 4, eucRot;              // euclidien : reglages appliques a la piste editee
    /**
     * songPage is 0 or 1 (32 slots per page), and songSel is an absolute chain index that sel()
     * clamps back into the chain before it is used for editing.
     */
    int songPage, songSel;                // morceau : page visible (32 cases/ecran), case editee

    /**
     * Filled in the constructor in tab order; setTab walks it to cancel gestures.
     */
    private final Group[] tabs = new Group[TABS.length];

    Panel(Ui u) {
        super(u);
        // Every child below is placed with absolute coordinates in this same space, inside the
        // 536-wide box from x 1056 to 1592.
        at(1056, 80, 1592, 870);

        // Width of one tab button: 536 / 6 ≈ 89.33.
        float tw = 536f / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            // Final copy of the loop index so each anonymous button captures its own tab number.
            final int idx = i;
            Btn b = add(new Btn(u, TABS[i]) {
                @Override public boolean on() { return ui.tab == idx; }
                @Override public void tap() { setTab(idx); }
            }.size(16));
            // 2 px gap on each side: tab 0 spans about 1058..1143.3 and tab 5 ends at 1590.
            b.at(1056 + 2 + i * tw, 82, 1056 + (i + 1) * tw - 2, 124);
        }

        // Onglets : groupes visibles a tour de role (rendu + entrees), ordre = numero d'onglet.
        tabs[0] = add(new TabGroup(u, 0)); tabs[1] = add(new TabGroup(u, 1));
        tabs[2] = add(new TabGroup(u, 2)); tabs[3] = add(new TabGroup(u, 3));
        tabs[4] = add(new TabGroup(u, 4)); tabs[5] = add(new TabGroup(u, 5));
        // The groups must exist before these calls, since each build method adds its widgets into
        // the group it is given.
        buildSound(tabs[0]); buildStep(tabs[1]); buildTrack(tabs[2]);
        buildFx(tabs[3]); buildMod(tabs[4]); buildSeq(tabs[5]);

        // Created after all tab groups; MOD route buttons reach it through this field.
        picker = add(new Picker(u));
    }

    void setTab(int i) {
        // Tapping the tab already shown does nothing, so its in-progress gestures are not
        // cancelled.
        if (i == ui.tab) return;
        // Every tab group, not only the visible one, gets cancelAll() before ui.tab changes, so no
        // hidden group keeps a gesture from the previous tab.
        for (Group g : tabs) g.cancelAll();
        ui.tab = i;
        ui.redraw();
    }

    /** Apres chargement d'un projet : tout reafficher. */
    void rebuild() {
        // The controls hold no project references of their own and read ui.prj on each call, so
        // after a load it is enough to close the picker and redraw.
        picker.close();
        ui.redraw();
    }

    /**
     * Only asks for a redraw; the values are read from the project at draw time.
     */
    void refresh() {
        ui.redraw();
    }

    // ===================================================================== widgets

    private Knob knob(Group parent, Val v, float l, float t, float r, float b) {
        // Adds the knob to the given tab group, not to the panel, so it shows and takes input only
        // with that tab.
        Knob k = new Knob(ui, v);
        parent.add(k).at(l, t, r, b);
        return k;
    }

    /** Range une serie de potentiometres (null = trou) sur une rangee continue de l'onglet. */
    private void knobRow(Group parent, Val[] vals, float y, float h, int cols) {
        // Splits the 524 px content width into equal columns and insets each knob 3 px per side:
        // with 4 columns w = 131 and column 1 spans 1196..1321; a null entry leaves its column
        // empty without moving the others.
        float w = 524f / cols;
        for (int i = 0; i < vals.length; i++) {
            if (vals[i] == null) continue;
            float l = 1062 + i * w;
            knob(parent, vals[i], l + 3, y, l + w - 3, y + h);
        }
    }

    /** Texte d'une valeur selon la definition du parametre (incl. echelles reelles). */
    String paramText(int p, float v) {
        // Start, length and slice texts depend on the shown sample and playback mode; TUNE is
        // shown in semitones; every other parameter is formatted by its ParamDef.
        ParamDef d = TrackType.DEFS[p];
        if (p == TrackType.START || p == TrackType.LENGTH || p == TrackType.SLICE) {                               // debut / longueur / boucle
            Sample sm = ui.shownSample();
            int mode = TrackType.DEFS[TrackType.MODE].index(ui.shownParam(TrackType.MODE));
            // Grid of steps in the sample: 4 per beat, so an 8-beat loop gives 32; with no sample
            // it falls back to 16.
            int grid = sm == null ? 16 : sm.beats * 4;
            if (p == TrackType.SLICE) {                                               // 0 = AUTO, sinon n/grille
                // The slice value is turned into a choice index; index 0 means automatic slicing.
                int n = d.index(v);
                // Any other index wraps into 1..grid: with grid 32, index 35 shows "3 / 32".
                return n == 0 ? "AUTO" : ((n - 1) % grid + 1) + " / " + grid;
            }
            if (mode == TrackType.M_LOOP || mode == TrackType.M_LOOP_ST) {                               // en pas de la grille
                // In loop modes the start is an offset in whole steps, truncated and capped at
                // grid - 1: v = 0.5 with grid 32 gives "+16 pas".
                if (p == TrackType.START) return "+" + Math.min(grid - 1, (int) (grid * v)) + " pas";
                // Length is rounded to 1..grid steps, and a multiple of 16 is shown in bars: 32
                // gives "2 MES", 20 gives "20 pas".
                int n = Math.max(1, Math.min(grid, Math.round(grid * v)));
                return n % 16 == 0 ? (n / 16) + " MES" : n + " pas";
            }
            if (mode == TrackType.M_SLICE) {
                // In slice mode the start is a slice offset on the same grid, and the length a
                // percentage of the slice with a 5 % floor.
                return p == TrackType.START ? "+" + Math.min(grid - 1, (int) (grid * v)) + " tr."
                              : Math.round(Math.max(0.05f, v) * 100) + " % tr.";
            }
            // Without a sample there is no duration to scale, so a plain percentage is shown.
            if (sm == null) return Math.round(v * 100) + " %";
            // Start is a fraction of the whole sample, and length a fraction of what remains after
            // the start: a 4 s sample with start 0.25 and length 0.5 gives 1.5 s.
            double s = p == TrackType.START ? v * sm.seconds() : v * sm.seconds() * (1 - ui.shownParam(TrackType.START));
            // Under one second the value is shown in ms (0.75 s gives "750 ms"); otherwise
            // Locale.FRANCE gives a comma decimal, such as "2,00 s".
            return s < 1 ? Math.round(s * 1000) + " ms" : String.format(Locale.FRANCE, "%.2f s", s);
        }
        if (p == TrackType.TUNE) {                                                   // desaccord en demi-tons
            // The real value is rounded to a whole semitone and signed: +3 shows "+3 dt", and zero
            // shows "0 dt".
            int st = Math.round(d.real(v));
            return st == 0 ? "0 dt" : (st > 0 ? "+" : "") + st + " dt";
        }
        return d.format(v);
    }

    // -------------------------------------- onglet frame (structure commune)
    final class TabGroup extends Group {
        /**
         * Tab number this group belongs to; compared with ui.tab on every visibility check.
         */
        final int idx;
        TabGroup(Ui u, int idx) {
            super(u);
            this.idx = idx;
            // The panel box minus the tab-bar strip above y 136.
            at(1056, 136, 1592, 870);
        }
        /**
         * Visibility is recomputed on each query, so setTab only has to change ui.tab.
         */
        @Override public boolean visible() { return ui.tab == idx; }
    }

    // ===================================================================== ONGLET SON

    private void buildSound(Group g) {
        // Header: a bar in the track colour, the fitted track name, and on the right either the
        // p-lock step being edited or a hint.
        g.add(new W(ui) {
            @Override public void draw(Canvas c, Theme t) {
                int col = TrackType.COLORS[ui.track];
                t.fillRR(c, r.left, r.top + 6, r.left + 10, r.bottom - 6, 3, col);
                String name = ui.trackName(ui.track);
                t.text(c, name, r.left + 22, r.centerY(), t.fit(name, 24, 200, true), col, true, -1);
                // A non-negative lockStep() means a step is held for p-locking; it is shown
                // 1-based in amber.
                int ls = ui.lockStep();
                t.text(c, ls >= 0 ? "P-LOCK \u00b7 PAS " + (ls + 1) : "tenir un pas + tourner = p-lock",
                    r.right, r.centerY(), 14, ls >= 0 ? Theme.AMBER : Theme.DIM, false, 1);
            }
        }).at(1066, 136, 1442, 180);

        // Toggles ui.lockMode; the toast text states that while it is on, the knobs and the sample
        // choice lock the selected step.
        g.add(new Btn(ui, "LOCK") {
            @Override public boolean on() { return ui.lockMode; }
            @Override public void tap() {
                ui.lockMode = !ui.lockMode;
                ui.toast(ui.lockMode
                    ? "Mode LOCK : les potentiomètres et le choix du sample verrouillent le pas sélectionné"
                    : "Mode LOCK coupé : les potentiomètres règlent le son de la piste");
            }
        }.icon(Btn.ICON_LOCK).color(Theme.AMBER).size(16)).at(1452, 138, 1584, 178);

        // selecteur de sample : bandeau + navigation PREC/SUIV + liste
        g.add(new SampleStrip(ui)).at(1064, 184, 1496, 308);
        // Previous and next sample within the shown sample's category; see stepSample.
        g.add(new Btn(ui, null) { @Override public void tap() { stepSample(-1); } }.icon(Btn.ICON_LEFT))
            .at(1502, 184, 1542, 228);
        g.add(new Btn(ui, null) { @Override public void tap() { stepSample(1); } }.icon(Btn.ICON_RIGHT))
            .at(1546, 184, 1584, 228);
        g.add(new Btn(ui, "LISTE") { @Override public void tap() { ui.browser.open(); } }.size(15).color(Theme.CYAN))
            .at(1502, 234, 1584, 308);
        // 15 potentiomètres en 4 rangées
        int[][] ROWS = {{1, 2, 3, 13}, {4, 5, 6, 7}, {8, 9, 14, 15}, {10, 11, 12}};
        float rh = 124;
        // Knobs are given for parameters 1 to 15 in four rows; parameter 0 has no knob here, since
        // it is replaced by the sample strip above. The last row has three entries, so its fourth
        // column stays null and empty.
        for (int row = 0; row < ROWS.length; row++) {
            Val[] vs = new Val[4];
            for (int i = 0; i < ROWS[row].length; i++) vs[i] = new ParamVal(ROWS[row][i]);
            // Rows start at 314, 438, 562 and 686, each 120 px tall, leaving 4 px between rows.
            knobRow(g, vs, 314 + row * rh, rh - 4, 4);
        }

        // audition de la piste
        g.add(new Btn(ui, "ÉCOUTER") {
            // Plays the track's last note while the button is held, and stops on release.
            @Override public void press() { ui.audition(ui.track, ui.lastNote[ui.track], 110); }
            @Override public void release() { ui.auditionOff(ui.track); }
        }.icon(Btn.ICON_PLAY).size(16)).at(1064, 814, 1246, 862);

        Btn reset = g.add(new Btn(ui, "RÉINIT. SON (maintenir)") {
            @Override public void longPress() {
                // Slot 0 of the parameter array holds the sample; it is saved before the reset
                // overwrites it.
                float[] p = ui.prj.tracks[ui.track].p;
                float sample = p[0];
                // Every one of the 16 slots, slot 0 included, goes back to its definition default.
                for (int i = 0; i < 16; i++) p[i] = TrackType.DEFS[i].def;
                // Puts the saved sample back, converted to a bank index, so only the sound
                // settings are reset.
                TrackType.setSample(p, SampleBank.index(sample), true);
                ui.toast("Son de " + ui.trackName(ui.track) + " remis aux réglages d'origine (sample conservé)");
            }
        }.size(14));
        // A plain tap does nothing; the reset needs a 700 ms hold.
        reset.longMs = 700;
        reset.at(1342, 814, 1584, 862);
    }

    /** Passe au sample precedent / suivant dans la categorie du sample affiche. */
    void stepSample(int dir) {
        // Does nothing when no sample is shown.
        Sample sm = ui.shownSample();
        if (sm == null) return;
        int[] inCat = SampleBank.inCat(sm.cat);
        int at = 0;
        // Position of the current sample in its category list; it stays 0 if it is not found.
        for (int i = 0; i < inCat.length; i++) at = inCat[i] == sm.index ? i : at;
        // Double modulo keeps the wrap positive: at 0, dir -1 and 5 samples gives ((-1 % 5) + 5) %
        // 5 = 4, the last one.
        int next = inCat[((at + dir) % inCat.length + inCat.length) % inCat.length];
        // The held lock step is passed along with the track, so the assignment can go to that step
        // rather than to the track sound.
        ui.assignSample(ui.track, ui.lockStep(), next);
        // The sample is only previewed while the transport is stopped.
        if (!ui.playing()) ui.previewSample(next);
    }

    /** Bandeau du sample affiche : nom, categorie, forme d'onde, fenetre de lecture et tete
        de lecture. Un toucher ouvre la liste. */
    final class SampleStrip extends W {
        /**
         * Touching anywhere in the strip opens the browser and consumes the touch.
         */
        SampleStrip(Ui u) { super(u); }
        @Override public boolean down(int id, float x, float y) { ui.browser.open(); return true; }
        @Override public void draw(Canvas c, Theme t) {
            t.fillRR(c, r, 10, Theme.SURF);
            Sample cur = ui.shownSample();
            // lockValue with a default of -1 serves as a presence test: the border turns amber
            // only when the held step has a lock on parameter 0, the sample.
            boolean lock = ui.lockStep() >= 0 && ui.tp().lockValue(ui.lockStep(), 0, -1) >= 0;
            t.strokeRR(c, r, 10, 1.5f, lock ? Theme.AMBER : Theme.LINE);
            // With no sample, only the frame and a placeholder are drawn.
            if (cur == null) {
                t.text(c, "aucun sample", r.centerX(), r.centerY(), 16, Theme.DIM, false, 0);
                return;
            }
            int col = TrackType.COLORS[ui.track], cc = SampleBank.CAT_COLORS[cur.cat];
            float l = r.left + 10, right = r.right - 10;
            t.text(c, cur.label, l, r.top + 16,
                t.fit(cur.label, 18, (right - l) * 0.62f, false), lock ? Theme.AMBER : Theme.TEXT, false, -1);
            // The pack number is shown only when the bank has more than one pack.
            t.text(c, (SampleBank.PACKS.length > 1 ? "P" + (cur.pack + 1) + " \u00b7 " : "") + SampleBank.CATS[cur.cat],
                right, r.top + 16, 13, cc, false, 1);
            // forme dans toute la largeur, sous le nom
            float wt = r.top + 32, wb = r.bottom - 26;
            // Waveform band between the name line and the description line; wy is its centre and
            // room its half-height.
            float wy = (wt + wb) / 2, room = (wb - wt) / 2;
            float[] wave = cur.wave;
            // fenetre de lecture selon le mode
            int mode = TrackType.DEFS[TrackType.MODE].index(ui.shownParam(TrackType.MODE));
            // ws..we below is the playback window as a 0..1 fraction of the sample, used to
            // brighten bars.
            float start = ui.shownParam(TrackType.START), lenN = ui.shownParam(TrackType.LENGTH);
            // Share of the sample covered by the loop frames, capped at 1; grid lines and the end
            // marker are drawn against it.
            float lw = (float) Math.min(1, cur.loopFrames() / (double) cur.frames);
            int grid = cur.beats * 4;
            float ws, we;
            if (mode == TrackType.M_ONE || mode == TrackType.M_ONE_ST) {
                // One-shot: length is a fraction of what follows the start, so start 0.2 and
                // length 0.5 give 0.2..0.6.
                ws = start; we = lenN * (1 - start) + start;
            } else if (mode == TrackType.M_LOOP || mode == TrackType.M_LOOP_ST) {
                // Loop modes use the same step rounding as paramText; a full-length window covers
                // the whole loop.
                int a = Math.min(grid - 1, (int) (start * grid));
                int n = Math.max(1, Math.min(grid, Math.round(lenN * grid)));
                if (n == grid) {
                    ws = 0; we = lw;
                } else {
                    // Steps scaled into the loop fraction: grid 16, lw 0.8, a = 4 and n = 8 give
                    // ws 0.2 and we 0.6.
                    ws = a * lw / grid; we = Math.min(grid, n + a) * lw / grid;
                }
            } else {
                // Slice and any other mode highlight the whole loop region.
                ws = 0; we = lw;
            }
            // About one bar per 3 px, never fewer than 32.
            int bars = Math.max(32, (int) ((right - l) / 3));
            for (int i = 0; wave != null && i < bars; i++) {
                float p = (i + 0.5f) / bars;
                // The wave is sampled at the bar's position, with the index clamped, and given a 1
                // px minimum so silence still shows.
                float amp = Math.max(1, wave[Math.min(wave.length - 1, (int) (wave.length * p))] * room);
                // Bars inside the window use alpha 0xd0, and bars outside 0x40.
                boolean inLoop = p >= ws && p <= we;
                float x = l + (right - l) * p;
                t.line(c, x, wy - amp, x, wy + amp, 2,
                    inLoop ? Theme.alpha(col, 0xd0) : Theme.alpha(col, 0x40));
            }
            // A null wave draws no bars, only the loading text.
            if (wave == null) t.text(c, "chargement\u2026", r.centerX(), wy, 14, Theme.DIM, false, 0);
            // reperes de grille de la fenetre
            if (mode != TrackType.M_ONE && mode != TrackType.M_ONE_ST) {
                // Loop modes draw a line every 4 beats (beats / 4, at least 1); slice mode draws
                // one per grid step, with every fourth one stronger.
                int ticks = mode != TrackType.M_SLICE ? Math.max(1, cur.beats / 4) : grid;
                for (int i = 1; i < ticks; i++) {
                    // Ticks are spread over the loop fraction lw, not the full width.
                    float x = l + (right - l) * lw * i / ticks;
                    boolean bar = mode != TrackType.M_SLICE || i % 4 == 0;
                    t.line(c, x, wt, x, wb, bar ? 1.5f : 1, bar ? Theme.DIM : Theme.FAINT);
                }
                // Marks the loop end only when the loop is shorter than the sample.
                if (lw < 0.999f) {                          // repere de fin de boucle
                    float e = l + (right - l) * lw;
                    t.line(c, e, wt - 2, e, wb + 2, 2, Theme.AMBER);
                }
            }
            // tete de jeu : position reelle si la piste joue ce sample, sinon l'apercu
            float head = -1;
            // The engine's live position is used when the track is playing this very sample;
            // otherwise the preview head is used if it is previewing it, and nothing is drawn
            // otherwise.
            if (ui.engine.uiSample(ui.track) == cur.index) head = ui.engine.uiPos(ui.track);
            if (head < 0 && ui.engine.uiPreview == cur.index) head = ui.engine.uiPreviewPos;
            if (head >= 0) {
                // head is a 0..1 fraction of the sample width.
                float hx = l + head * (right - l);
                t.line(c, hx, wt - 3, hx, wb + 3, 2.5f, Theme.TEXT);
            }
            // The description depends on the mode as well as the sample, and is fitted to the
            // strip width.
            t.text(c, Browser.describe(cur, mode), l, r.bottom - 12,
                t.fit(Browser.describe(cur, mode), 13, right - l, false), Theme.DIM, false, -1);
        }
    }

    /** Parametre de son de la piste affichee, ou p-lock du pas verrouille. La cible est figee
        au debut d'une manipulation pour ne pas suivre le sequenceur. */
    final class ParamVal extends Val {
        /**
         * Column of the track's parameter array this knob edits, also used as the p-lock parameter
         * number.
         */
        final int k;
        private boolean grab;
        /**
         * Step and track frozen by begin(); target -1 means the track sound itself.
         */
        private int target = -1, tTrack;
        ParamVal(int k) { this.k = k; }
        /**
         * The definition depends on the track as well as k, so labels and ranges change with
         * ui.track.
         */
        ParamDef d() { return TrackType.PARAMS[ui.track][k]; }
        /**
         * During a gesture the frozen step is used only while the same track is shown; after a
         * track change it falls back to -1, the track sound. Outside a gesture it follows
         * lockStep() live.
         */
        private int tgt() { return grab ? (tTrack == ui.track ? target : -1) : ui.lockStep(); }
        /**
         * Hides parameters the track does not use, and always hides parameter 0, the sample.
         */
        @Override public boolean shown() { return d().used() && k != 0; }
        @Override public float get() {
            float v = ui.prj.tracks[ui.track].p[k];
            int ls = tgt();
            // The track value is passed as the default, so an unlocked step reads the track sound.
            return ls >= 0 ? ui.tp().lockValue(ls, k, v) : v;
        }
        @Override public void set(float v) {
            int ls = tgt();
            // setLock returns false when the step has no free lock slot; the value is then dropped
            // and a toast is shown.
            if (ls >= 0) { if (!ui.tp().setLock(ls, k, v)) ui.toast("4 p-locks au maximum par pas"); }
            else ui.prj.tracks[ui.track].p[k] = v;
        }
        @Override public float def() { return d().def; }
        @Override public void reset() {
            int ls = tgt();
            // On a step that already has a lock, reset removes it; on a step without one,
            // set(def()) writes a lock holding the default; with no step it resets the track
            // value.
            if (ls >= 0 && locked()) ui.tp().clearLock(ls, k); else set(def());
        }
        /**
         * Freezes the target at the start of a gesture so that the edit keeps to the same step
         * while the sequencer moves on.
         */
        @Override public void begin() { grab = true; target = ui.lockStep(); tTrack = ui.track; }
        @Override public void end() { grab = false; }
        @Override public boolean locked() {
            int ls = tgt();
            return ls >= 0 && ui.tp().lockValue(ls, k, -1) >= 0;
        }
        @Override public String label() { return d().name; }
        @Override public String text() { return paramText(k, get()); }
        /**
         * Detune gets 49 detents, one per semitone over its ±24 range, as paramText rounds real().
         */
        @Override public int steps() { return k == TrackType.TUNE ? 49 : d().choices(); }
        /**
         * Start, length and slice get a key of (sample index + 1) * 8 + mode, so sample 5 in mode
         * 2 gives 50; the key changes whenever the text basis does. Other parameters use 0.
         */
        @Override public int textKey() {              // le texte depend aussi du sample et du mode
            int key = 0;
            if (k == TrackType.START || k == TrackType.LENGTH || k == TrackType.SLICE) {
                Sample sm = ui.shownSample();
                if (sm != null) key = sm.index + 1;
                key = key * 8 + TrackType.DEFS[TrackType.MODE].index(ui.shownParam(TrackType.MODE));
            }
            return key;
        }
        @Override public boolean bipolar() { return d().kind == 8; }
        /**
         * Parameters from P_FILTER onward are drawn in cyan, and the earlier ones in the track
         * colour.
         */
        @Override public int color() { return k >= TrackType.P_FILTER ? Theme.CYAN : TrackType.COLORS[ui.track]; }
    }

    // ===================================================================== ONGLET PAS

    private void buildStep(Group g) {
        // barre d'etat + navigation
        g.add(new Label(ui, null) {
            // The track length is shown as the total, not the pattern's length.
            @Override String text() {
                return ui.step < 0 ? "AUCUN PAS" : "PAS " + (ui.step + 1) + " / " + ui.tp().length
                    + " \u00b7 " + ui.trackName(ui.track);
            }
        }.style(22, Theme.TEXT, -1)).at(1068, 136, 1386, 182);
        // From no step or from step 0 it goes to the last step of the track.
        g.add(new Btn(ui, null) { @Override public void tap() { ui.selectStep(ui.track, ui.step <= 0 ? ui.tp().length - 1 : ui.step - 1); } }.icon(Btn.ICON_LEFT))
            .at(1472, 140, 1526, 182);
        // From no step it goes to step 0; from the last step it wraps to 0.
        g.add(new Btn(ui, null) { @Override public void tap() { ui.selectStep(ui.track, ui.step < 0 ? 0 : (ui.step + 1) % ui.tp().length); } }.icon(Btn.ICON_RIGHT))
            .at(1532, 140, 1586, 182);

        // boutons tout-ou-rien du pas
        String[] names = {"ACTIF", "ACCENT", "GLISSÉ"};
        // Same order as names: slot 0 is ACTIF, 1 is ACCENT and 2 is GLISSÉ.
        int[] masks = {TrackPattern.ON, TrackPattern.ACCENT, TrackPattern.SLIDE};
        for (int i = 0; i < 3; i++) {
            final int mask = masks[i], slot = i;
            g.add(new Btn(ui, names[slot]) {
                // The buttons are inactive with no step selected, and tap repeats the check.
                @Override public boolean enabled() { return ui.step >= 0; }
                @Override public boolean on() { return ui.step >= 0 && (ui.tp().flags[ui.step] & mask) != 0; }
                @Override public void tap() {
                    if (ui.step < 0) return;
                    // ACTIF goes through ui.setStep, while the other two flip their bit directly
                    // with setFlag.
                    if (slot == 0) ui.setStep(ui.track, ui.step, !ui.tp().on(ui.step));
                    else ui.tp().setFlag(ui.step, mask, !on());
                }
            }.size(16).color(slot == 0 ? TrackType.COLORS[0] : slot == 1 ? Theme.TEXT : Theme.CYAN))
                .at(1066 + slot * 176, 190, 1236 + slot * 176, 236);
        }

        // potentiometres du pas
        StepVal vel = new StepVal() {
            // Stored velocity 1..127 maps to 0..1: 64 becomes 0.5, and set(0.5) writes 1 + 63 =
            // 64.
            @Override public float get() { return enabled() ? (tp().vel[s()] - 1) / 126f : 0; }
            @Override public void set(float v) { if (enabled()) tp().vel[s()] = (byte) (1 + Math.round(126 * v)); }
            // Default position for a stored velocity of 100.
            @Override public float def() { return 99 / 126f; }
            @Override public String label() { return "VÉLOCITÉ"; }
            @Override public String text() { return enabled() ? String.valueOf(tp().vel[s()]) : "—"; }
        };
        StepVal prob = new StepVal() {
            // Probability is stored as a whole percent 0..100.
            @Override public float get() { return enabled() ? tp().prob[s()] / 100f : 0; }
            @Override public void set(float v) { if (enabled()) tp().prob[s()] = (byte) Math.round(100 * v); }
            @Override public float def() { return 1; }
            @Override public String label() { return "PROBABILITÉ"; }
            @Override public String text() { return enabled() ? tp().prob[s()] + "%" : "—"; }
        };
        StepVal ratchet = new StepVal() {
            // Position of the stored ratchet count in RATCHETS, or 0 if the count is not in the
            // table.
            int idx() {
                byte r = tp().ratchet[s()];
                for (int i = 0; i < TrackPattern.RATCHETS.length; i++) if (TrackPattern.RATCHETS[i] == r) return i;
                return 0;
            }
            // Each choice sits in the middle of its slot so that rounding on set lands back on it.
            @Override public float get() { return enabled() ? (idx() + .5f) / TrackPattern.RATCHETS.length : 0; }
            @Override public void set(float v) {
                // floor(count * v), capped at the last entry, so v = 1 still picks a valid choice.
                if (enabled()) tp().ratchet[s()] = (byte) TrackPattern.RATCHETS[Math.min(TrackPattern.RATCHETS.length - 1, (int) (TrackPattern.RATCHETS.length * v))];
            }
            @Override public float def() { return .5f / TrackPattern.RATCHETS.length; }
            @Override public int steps() { return TrackPattern.RATCHETS.length; }
            @Override public String label() { return "RATCHET"; }
            @Override public String text() { return enabled() ? "×" + tp().ratchet[s()] : "—"; }
        };
        StepVal micro = new StepVal() {
            // Micro offset -11..+11 maps to 0..1 with 0 at the centre; with no step, 0.5 is
            // returned so the knob rests centred.
            @Override public float get() { return enabled() ? (tp().micro[s()] + 11) / 22f : .5f; }
            @Override public void set(float v) { if (enabled()) tp().micro[s()] = (byte) Math.round(22 * v - 11); }
            @Override public float def() { return .5f; }
            // 23 detents, one per offset from -11 to +11.
            @Override public int steps() { return 23; }
            @Override public boolean bipolar() { return true; }
            @Override public String label() { return "MICRO"; }
            @Override public String text() {
                if (!enabled()) return "—";
                byte m = tp().micro[s()];
                // The offset is shown as a percentage of 24 parts: +6 gives "+25%", and the
                // extreme 11 gives 46 %.
                return m == 0 ? "0" : (m > 0 ? "+" : "") + Math.round(m * 100f / 24f) + "%";
            }
        };
        StepVal nvl = new StepVal() {
            // Note 0..127, centred in its slot; set clamps and also updates the track's last note,
            // used by ÉCOUTER and the keyboard.
            @Override public float get() { return enabled() ? (tp().note[s()] + .5f) / 128f : 0; }
            @Override public void set(float v) {
                if (enabled()) { int n = Math.max(0, Math.min(127, (int) (128 * v))); tp().note[s()] = (byte) n; ui.lastNote[ui.track] = n; }
            }
            // The default depends on the track, through TrackType.defaultNote.
            @Override public float def() { return (TrackType.defaultNote(ui.track) + .5f) / 128f; }
            @Override public int steps() { return 128; }
            @Override public String label() { return "NOTE"; }
            // le texte depend du sample joue par le pas
            @Override public int textKey() {
                // The text depends on the sample the step plays, so the key is that sample's index
                // + 1, or 0.
                Sample s = enabled() ? ui.stepSample(ui.track, s()) : null;
                return s == null ? 0 : s.index + 1;
            }
            @Override public String text() {
                if (!enabled()) return "—";
                int n = tp().note[s()];
                Sample s = ui.stepSample(ui.track, s());
                String t = Ui.noteText(s, n);
                // With a root note the offset from 60 is appended: note 63 adds "(+3)"; without
                // one the value is a semitone shift and " dt" is added.
                if (s != null && s.root >= 0 && n != 60) t += " (" + (n > 60 ? "+" : "") + (n - 60) + ")";
                else if (s == null || s.root < 0) t += " dt";   // sans note racine : decalage en demi-tons
                return t;
            }
            // When the knob is released with the transport stopped, the step's note is auditioned.
            @Override public void end() { if (enabled() && !ui.playing()) ui.audition(ui.track, tp().note[s()], 100); }
        };
        StepVal len = new StepVal() {
            // Length 0..64 over 65 detents, where 0 means AUTO.
            @Override public float get() { return enabled() ? (tp().len[s()] + .5f) / 65f : 0; }
            @Override public void set(float v) { if (enabled()) tp().len[s()] = (byte) Math.max(0, Math.min(64, (int) (65 * v))); }
            @Override public float def() { return .5f / 65f; }
            @Override public int steps() { return 65; }
            @Override public String label() { return "DURÉE"; }
            @Override public String text() {
                if (!enabled()) return "—";
                byte l = tp().len[s()];
                return l == 0 ? "AUTO" : l + " pas";
            }
        };
        StepVal chord = new StepVal() {
            // Chord index, centred in its slot and capped at the last name.
            @Override public float get() { return enabled() ? (tp().chord[s()] + .5f) / TrackType.CHORD_NAMES.length : 0; }
            @Override public void set(float v) {
                if (enabled()) tp().chord[s()] = (byte) Math.min(TrackType.CHORD_NAMES.length - 1, (int) (TrackType.CHORD_NAMES.length * v));
            }
            @Override public float def() { return .5f / TrackType.CHORD_NAMES.length; }
            @Override public int steps() { return TrackType.CHORD_NAMES.length; }
            @Override public String label() { return "ACCORD"; }
            @Override public String text() { return enabled() ? TrackType.CHORD_NAMES[tp().chord[s()]] : "—"; }
        };
        // Two rows of four columns, 170 px tall; the second row leaves its fourth column empty.
        knobRow(g, new Val[] {vel, prob, ratchet, micro}, 246, 170, 4);
        knobRow(g, new Val[] {nvl, len, chord, null}, 426, 170, 4);

        // --- 4 emplacements de p-lock du pas
        g.add(new Section(ui, "P-LOCKS DU PAS")).at(1066, 604, 1582, 626);
        // One row per lock slot, 44 px apart, each with a text and a close button.
        for (int i = 0; i < 4; i++) {
            final int slot = i;
            float ry = 634 + i * 44;
            g.add(new Label(ui, null) {           // ce que fait le lock : param → valeur
                @Override String text() {
                    // With no step, only slot 0 shows a hint; the others return null and draw
                    // nothing.
                    if (ui.step < 0) return slot == 0 ? "sélectionnez un pas (toucher ou appui long sur la grille)" : null;
                    // Slots are stored flat: step s, slot k is at s * LOCKS + k, so step 3, slot 2
                    // with 4 slots is index 14.
                    byte p = ui.tp().lockP[ui.step * TrackPattern.LOCKS + slot];
                    // A parameter number outside 0..NPARAM-1 marks an empty slot; the hint shows
                    // on slot 0 only when the step has no lock at all.
                    if (p < 0 || p >= TrackType.NPARAM) {
                        return slot == 0 && ui.tp().lockCount(ui.step) == 0 ? "aucun : tenir le pas et tourner un potentiomètre du SON" : null;
                    }
                    ParamDef d = TrackType.PARAMS[ui.track][p];
                    float v = ui.tp().lockV[ui.step * TrackPattern.LOCKS + slot];
                    // A sample lock stores a bank value, which is turned back into a sample to
                    // show its label, or "?" if there is none.
                    if (p == TrackType.SAMPLE) {
                        Sample sm = SampleBank.get(SampleBank.index(v));
                        return "SAMPLE  →  " + (sm == null ? "?" : sm.label);
                    }
                    return d.name + "  →  " + paramText(p, v);
                }
            }.style(17, Theme.AMBER, -1)).at(1072, ry, 1512, ry + 38);
            g.add(new Btn(ui, null) {
                // The close button shows only for a filled slot.
                @Override public boolean visible() { return ui.step >= 0 && ui.tp().lockP[ui.step * TrackPattern.LOCKS + slot] >= 0; }
                // Only the parameter is reset to -1, which is enough to mark the slot empty for
                // the checks above.
                @Override public void tap() { ui.tp().lockP[ui.step * TrackPattern.LOCKS + slot] = -1; }
            }.icon(Btn.ICON_CLOSE).color(Theme.AMBER)).at(1526, ry + 2, 1580, ry + 38);
        }

        // clavier d'une octave pour la note du pas selectionne
        g.add(new StepKeys(ui)).at(1064, 778, 1584, 864);
    }

    // ===================================================================== ONGLET PISTE

    private void buildTrack(Group g) {
        // Height of the two knob rows of this tab.
        float KH = 170;

        g.add(new Label(ui, null) {
            @Override String text() {
                // Patterns are named by letter: editPat 0 is A.
                return ui.trackName(ui.track) + " \u00b7 PATTERN " + (char) ('A' + ui.editPat);
            }
        }.style(22, Theme.TEXT, -1)).at(1068, 136, 1412, 180);
        g.add(new Btn(ui, "RENOMMER") {
            // Renaming is passed on as a request to the host, with the track number.
            @Override public void tap() { ui.request(Host.REQ_RENAME_TRACK, ui.track); }
        }.size(14)).at(1422, 138, 1582, 178);

        knobRow(g, new Val[] {
            new TrackVal() {
                // Track mix controls edit ui.trk(), so they follow the shown track.
                @Override public float get() { return t().level; }
                @Override public void set(float v) { t().level = v; }
                @Override public float def() { return 0.8f; }
                @Override public String label() { return "NIVEAU"; }
                @Override public String text() {
                    float l = t().level;
                    // Level 0.8 is 0 dB, with 40·log10 of the ratio: level 0.4 gives "-12.0 dB";
                    // below 0.005 it shows minus infinity.
                    return l < 0.005f ? "-\u221e" : String.format(Locale.ROOT, "%+.1f dB", (float) Math.log10(l / 0.8f) * 40);
                }
            },
            new TrackVal() {
                @Override public float get() { return (t().pan + 1) * 0.5f; }
                // Pan -1..1 from the knob, with a ±0.02 dead zone that snaps to exactly centre.
                @Override public void set(float v) { float p = v * 2 - 1; t().pan = Math.abs(p) < .02f ? 0 : p; }
                @Override public float def() { return 0.5f; }
                @Override public boolean bipolar() { return true; }
                @Override public String label() { return "PANORAMIQUE"; }
                @Override public String text() {
                    float p = t().pan;
                    // Left or right is shown with a percentage: pan -0.3 gives "G 30".
                    return Math.abs(p) < 0.005f ? "CENTRE" : (p < 0 ? "G " : "D ") + Math.round(Math.abs(p) * 100);
                }
            },
            new TrackVal() {
                @Override public float get() { return t().rev; }
                @Override public void set(float v) { t().rev = v; }
                @Override public String label() { return "ENVOI REV"; }
                @Override public String text() { return Math.round(t().rev * 100) + "%"; }
            },
        }, 186, KH, 3);
        knobRow(g, new Val[] {
            new TrackVal() {
                @Override public float get() { return t().dly; }
                @Override public void set(float v) { t().dly = v; }
                @Override public String label() { return "ENVOI DLY"; }
                @Override public String text() { return Math.round(t().dly * 100) + "%"; }
            },
            new TrackVal() {
                @Override public float get() { return t().pump; }
                @Override public void set(float v) { t().pump = v; }
                @Override public String label() { return "POMPE"; }
                @Override public String text() { return Math.round(t().pump * 100) + "%"; }
            },
            new TrackVal() {          // longueur de la piste, bornee par celle du pattern
                // Track length is bounded by the current pattern's length.
                int max() { return ui.pat().length; }
                // Length L over max positions, centred: L = 16 with max 32 gives 15.5 / 32.
                @Override public float get() { return (Math.min(ui.tp().length, max()) - 0.5f) / max(); }
                // floor(max · v) + 1 clamped to 1..max: v = 0.5 with max 32 gives 17 steps.
                @Override public void set(float v) { ui.tp().length = Math.max(1, Math.min(max(), (int) (max() * v) + 1)); }
                // Default position is the full pattern length.
                @Override public float def() { return 1 - 0.5f / max(); }
                @Override public int steps() { return max(); }
                @Override public String label() { return "LONGUEUR"; }
                @Override public String text() { return ui.tp().length + " pas"; }
            },
        }, 362, KH, 3);

        // --- motif de piste ---
        float my = 546;
        // Shift, copy, paste and clear act on the shown track in the pattern being edited.
        g.add(new Section(ui, "MOTIF DE LA PISTE")).at(1066, my, 1582, my + 22);
        my += 30;
        g.add(new Btn(ui, "◄ DÉCALER") { @Override public void tap() { shift(-1); } }.size(15))
            .at(1066, my, 1189, my + 50);
        g.add(new Btn(ui, "DÉCALER ►") { @Override public void tap() { shift(1); } }.size(15))
            .at(1197, my, 1320, my + 50);
        g.add(new Btn(ui, "COPIER") {
            @Override public void tap() {
                // The copy goes into a fresh TrackPattern, and the source track is recorded
                // alongside it.
                ui.clipTrack = new TrackPattern();
                ui.clipTrack.copyFrom(ui.tp());
                ui.clipTrackType = ui.track;
                ui.toast("Piste " + ui.trackName(ui.track) + " copiée");
            }
        }.size(15)).at(1328, my, 1451, my + 50);
        g.add(new Btn(ui, "COLLER") {
            @Override public boolean enabled() { return ui.clipTrack != null; }
            // Paste copies the clip over the shown track; the button is disabled until something
            // has been copied.
            @Override public void tap() { ui.tp().copyFrom(ui.clipTrack); ui.toast("Collé sur " + ui.trackName(ui.track)); }
        }.size(15)).at(1459, my, 1582, my + 50);

        Btn clear = g.add(new Btn(ui, "EFFACER LA PISTE (maintenir)") {
            @Override public void longPress() {
                // clear() resets the steps with the track's default note, and the length is
                // restored afterwards so it is kept; the selection is dropped.
                int keep = ui.tp().length; ui.tp().clear(TrackType.defaultNote(ui.track)); ui.tp().length = keep;
                ui.step = -1;
                ui.toast("Piste effacée dans le pattern " + (char) ('A' + ui.editPat));
            }
        }.size(15).color(Theme.RED));
        // Clearing needs a 600 ms hold.
        clear.longMs = 600;
        clear.at(1066, my + 58, 1582, my + 58 + 48);

        // --- euclidien ---
        float ey = my + 58 + 62;
        // Settings for spreading hits evenly over the track; applying rewrites every step.
        g.add(new Section(ui, "EUCLIDIEN : COUPS RÉPARTIS AU MIEUX")).at(1066, ey, 1582, ey + 22);
        ey += 26;
        Val hits = new Val() {
            // Hits run 0..n, so n + 1 positions, each centred in its slot.
            @Override public float get() { int n = ui.tp().length; return (Math.min(eucHits, n) + .5f) / (n + 1); }
            @Override public void set(float v) { int n = ui.tp().length; eucHits = Math.max(0, Math.min(n, (int) ((n + 1) * v))); }
            @Override public int steps() { return ui.tp().length + 1; }
            @Override public String label() { return "COUPS"; }
            @Override public String text() { return Math.min(eucHits, ui.tp().length) + " / " + ui.tp().length; }
        };
        Val rot = new Val() {
            // Rotation runs 0..n-1, and the stored value is clamped when shown.
            @Override public float get() { int n = ui.tp().length; return (Math.min(eucRot, n - 1) + .5f) / n; }
            @Override public void set(float v) { int n = ui.tp().length; eucRot = Math.max(0, Math.min(n - 1, (int) (n * v))); }
            @Override public int steps() { return ui.tp().length; }
            @Override public String label() { return "ROTATION"; }
            @Override public String text() { return String.valueOf(Math.min(eucRot, ui.tp().length - 1)); }
        };
        knob(g, hits, 1066, ey, 1226, ey + 150);
        knob(g, rot, 1236, ey, 1396, ey + 150);
        g.add(new Btn(ui, "APPLIQUER") {
            // Uses the stored values; euclid clamps hits to the track length again.
            @Override public void tap() { euclid(eucHits, eucRot); }
        }.size(17)).at(1408, ey + 40, 1582, ey + 110);
    }

    /** Decale le motif de 1 pas (-1/+1), boucle. Selection suivie. */
    void shift(int dir) {
        // Steps are read from an unchanged copy, so each move never reads a step already
        // overwritten.
        TrackPattern p = ui.tp();
        TrackPattern keep = new TrackPattern();
        keep.copyFrom(p);
        int n = p.length;
        // Step i takes old step (i - dir) mod n: with dir +1, every step moves one later and step
        // 0 gets the old last step.
        for (int i = 0; i < n; i++) copyStep(keep, ((i - dir) % n + n) % n, p, i);
        // The selection moves with its step: with 16 steps, step 15 shifted by +1 becomes 0.
        if (ui.step >= 0) ui.step = ((ui.step + dir) % n + n) % n;
    }

    /**
     * Copies every per-step field, locks included, from one step to another; used by shift.
     */
    static void copyStep(TrackPattern s, int from, TrackPattern d, int to) {
        d.flags[to] = s.flags[from];
        d.vel[to] = s.vel[from];
        d.prob[to] = s.prob[from];
        d.ratchet[to] = s.ratchet[from];
        d.micro[to] = s.micro[from];
        d.note[to] = s.note[from];
        d.len[to] = s.len[from];
        d.chord[to] = s.chord[from];
        // Each step owns four p-lock slots, laid out from to*LOCKS. They move with the step so locks
        // stay on the note they belong to.
        for (int k = 0; k < TrackPattern.LOCKS; k++) {          // p-locks suivent le pas deplace
            d.lockP[to * TrackPattern.LOCKS + k] = s.lockP[from * TrackPattern.LOCKS + k];
            d.lockV[to * TrackPattern.LOCKS + k] = s.lockV[from * TrackPattern.LOCKS + k];
        }
    }

    /**
     * A step is on when (i · hits) mod n < hits: with n = 8 and hits 3 that gives steps 0, 3 and
     * 6. Result i is written to step (i + rot) mod n, so rot 1 gives 1, 4 and 7.
     */
    void euclid(int hits, int rot) {
        int n = ui.tp().length;
        // Hits are clamped to 0..n, so the stored setting may be larger than the track.
        hits = Math.max(0, Math.min(n, hits));
        for (int i = 0; i < n; i++) {
            int src = (i + rot) % n;
            boolean on = hits > 0 && (i * hits) % n < hits;
            // Every step of the track is set on or off through ui.setStep, so existing hits
            // outside the pattern are cleared.
            ui.setStep(ui.track, src, on);
        }
        // The rotation is mentioned only when it is non-zero.
        ui.toast("Euclidien " + hits + " / " + n + (rot > 0 ? " \u00b7 rotation " + rot : ""));
    }

    // ===================================================================== ONGLET FX

    abstract class FxVal extends Val {
        /**
         * Label and default of a global effect knob; the default text shows get() as a percentage.
         */
        final String name; final float def;
        FxVal(String name, float def) { this.name = name; this.def = def; }
        /**
         * Reads ui.prj.fx on each call, so a loaded project is picked up without rebuilding.
         */
        Project.Fx f() { return ui.prj.fx; }
        @Override public float def() { return def; }
        @Override public String label() { return name; }
        @Override public String text() { return Math.round(get() * 100) + "%"; }
    }

    private void buildFx(Group g) {
        float KH = 150;

        g.add(new Section(ui, "RÉVERBE")).at(1066, 138, 1582, 158);
        knobRow(g, new Val[] {
            new FxVal("TAILLE", .55f) { @Override public float get() { return f().revSize; } @Override public void set(float v) { f().revSize = v; } },
            new FxVal("DÉCLIN", .45f) { @Override public float get() { return f().revDecay; } @Override public void set(float v) { f().revDecay = v; }
                // Exponential scale from 0.3 s at 0 to 10 s at 1 (0.3 · 100/3); the midpoint shows
                // about 1.7 s.
                @Override public String text() { return String.format(Locale.ROOT, "%.1fs", 0.3 * Math.exp(get() * Math.log(100 / 3.0))); } },
            new FxVal("AMORTI", .45f) { @Override public float get() { return f().revDamp; } @Override public void set(float v) { f().revDamp = v; } },
            new FxVal("PRÉ-DÉLAI", .15f) { @Override public float get() { return f().revPre; } @Override public void set(float v) { f().revPre = v; }
                // Pre-delay is shown linearly from 0 to 120 ms.
                @Override public String text() { return Math.round(get() * 120) + "ms"; } },
            new FxVal("RETOUR", .7f) { @Override public float get() { return f().revLevel; } @Override public void set(float v) { f().revLevel = v; } },
        }, 160, KH, 5);

        // Delay section starts 180 px below the reverb section.
        float dy = 138 + 180;
        g.add(new Section(ui, "DELAY PING-PONG")).at(1066, dy, 1582, dy + 20);
        knobRow(g, new Val[] {
            new FxVal("DIVISION", .0f) {
                // Division index centred in its slot; the 0 passed to FxVal is overridden by
                // def().
                @Override public float get() { return (f().dlyDiv + .5f) / Delay.DIVS.length; }
                @Override public void set(float v) { f().dlyDiv = Math.min(Delay.DIVS.length - 1, (int) (Delay.DIVS.length * v)); }
                // Default is division index 3.
                @Override public float def() { return 3.5f / Delay.DIVS.length; }
                @Override public int steps() { return Delay.DIVS.length; }
                // The index is clamped before the lookup, so a stored value outside the table
                // still shows a name.
                @Override public String text() { return Delay.DIVS[Math.max(0, Math.min(Delay.DIVS.length - 1, f().dlyDiv))]; }
            },
            new FxVal("RÉINJECTION", .45f) { @Override public float get() { return f().dlyFb; } @Override public void set(float v) { f().dlyFb = v; } },
            new FxVal("TON", .55f) { @Override public float get() { return f().dlyTone; } @Override public void set(float v) { f().dlyTone = v; } },
            new FxVal("RETOUR", .6f) { @Override public float get() { return f().dlyLevel; } @Override public void set(float v) { f().dlyLevel = v; } },
        }, dy + 22, KH, 5);

        // Same 180 px spacing for the pump section.
        float py = dy + 180;
        g.add(new Section(ui, "POMPE (SIDECHAIN)")).at(1066, py, 1582, py + 20);
        knobRow(g, new Val[] {
            new FxVal("PROFONDEUR", .6f) { @Override public float get() { return f().pumpDepth; } @Override public void set(float v) { f().pumpDepth = v; } },
            new FxVal("RELÂCHE", .55f) { @Override public float get() { return f().pumpRelease; } @Override public void set(float v) { f().pumpRelease = v; } },
            new FxVal("COURBE", .35f) { @Override public float get() { return f().pumpShape; } @Override public void set(float v) { f().pumpShape = v; } },
            new FxVal("SOURCE", 0) {        // 0 = kick, 1 = sur les temps
                // Two positions: 0.25 for source 0 and 0.75 for source 1; set splits at 0.5.
                @Override public float get() { return (f().pumpSource + .5f) / 2; }
                @Override public void set(float v) { f().pumpSource = v < .5f ? 0 : 1; }
                @Override public float def() { return .25f; }
                @Override public int steps() { return 2; }
                // Source 0 is shown as KICK, any other value as TEMPS.
                @Override public String text() { return f().pumpSource == 0 ? "KICK" : "TEMPS"; }
            },
        }, py + 22, KH, 5);

        // --- master ---
        float my = py + 180;
        // Master row: three editable knobs and the limiter meter in the last of five columns.
        g.add(new Section(ui, "MASTER")).at(1066, my, 1582, my + 20);
        knobRow(g, new Val[] {
            new FxVal("COMPRESSION", .35f) { @Override public float get() { return f().comp; } @Override public void set(float v) { f().comp = v; } },
            new FxVal("SATURATION", .15f) { @Override public float get() { return f().drive; } @Override public void set(float v) { f().drive = v; } },
            new FxVal("PUISSANCE", .5f) { @Override public float get() { return f().loud; } @Override public void set(float v) { f().loud = v; }
                // PUISSANCE is shown as 0 to +12 dB.
                @Override public String text() { return String.format(Locale.ROOT, "+%.1f dB", get() * 12f); } },
            new W2Val(ui),
        }, my + 22, KH, 5);
    }

    /** Compteur de reduction du limiteur master : lecture seule, potentiometre inactif. */
    static final class W2Val extends Val {
        /**
         * Static, so it keeps the Ui it is given instead of reaching the panel.
         */
        final Ui ui;
        W2Val(Ui u) { ui = u; }
        /**
         * Gain factor gr becomes dB of reduction over a 12 dB scale: gr 0.5 is about 6 dB and
         * gives about 0.5. The 0.0001 floor keeps the log finite, at most 80 dB.
         */
        @Override public float get() { return clamp((float) Math.log10(Math.max(0.0001f, ui.engine.master.gr)) * -20 / 12f); }
        /**
         * Writes are ignored; the knob only displays the engine value.
         */
        @Override public void set(float v) { }
        /**
         * Disabled, so the knob cannot be turned.
         */
        @Override public boolean enabled() { return false; }
        @Override public String label() { return "LIMITEUR"; }
        @Override public String text() {
            float gr = ui.engine.master.gr;
            return String.format(Locale.ROOT, "-%.1f dB", (float) Math.log10(Math.max(0.0001f, gr)) * -20);
        }
    }

    // ===================================================================== ONGLET MOD

    private void buildMod(Group g) {
        // Top of the first LFO block; each block adds 156.
        float y = 138;
        for (int l = 0; l < 2; l++) {
            final int li = l;
            g.add(new Section(ui, "LFO " + (l + 1))).at(1066, y, 1176, y + 20);

            // valeur du LFO en direct
            g.add(new W(ui) {
                @Override public void draw(Canvas c, Theme t) {
                    // Live LFO value drawn as a bar from the centre: positive values go right,
                    // negative go left, scaled to half the width less 6 px.
                    float v = ui.engine.uiLfo[li], mid = r.centerX();
                    t.fillRR(c, r, 6, Theme.SURF);
                    t.line(c, mid, r.top + 4, mid, r.bottom - 4, 1, Theme.LINE);
                    float len = (r.width() / 2 - 6) * v;
                    t.fillRR(c, Math.min(mid, mid + len), r.top + 5, Math.max(mid, mid + len),
                        r.bottom - 5, 3, Theme.VIOLET);
                }
            }).at(1186, y + 2, 1356, y + 20);

            knob(g, new Val() {
                // Shape index, centred in its slot and capped at the last shape.
                @Override public float get() { return (ui.prj.lfos[li].shape + .5f) / Project.Lfo.SHAPES.length; }
                @Override public void set(float v) { ui.prj.lfos[li].shape = Math.min(Project.Lfo.SHAPES.length - 1, (int) (Project.Lfo.SHAPES.length * v)); }
                @Override public int steps() { return Project.Lfo.SHAPES.length; }
                @Override public int color() { return Theme.VIOLET; }
                @Override public String label() { return "FORME"; }
                @Override public String text() { return Project.Lfo.SHAPES[ui.prj.lfos[li].shape]; }
            }, 1066, y + 24, 1206, y + 150);
            knob(g, new Val() {
                @Override public float get() { return (ui.prj.lfos[li].rate + .5f) / Project.Lfo.RATES.length; }
                // Rate index, handled the same way; the default is index 7.
                @Override public void set(float v) { ui.prj.lfos[li].rate = Math.min(Project.Lfo.RATES.length - 1, (int) (Project.Lfo.RATES.length * v)); }
                @Override public int steps() { return Project.Lfo.RATES.length; }
                @Override public float def() { return 7.5f / Project.Lfo.RATES.length; }
                @Override public int color() { return Theme.VIOLET; }
                @Override public String label() { return "VITESSE"; }
                @Override public String text() { return Project.Lfo.RATES[ui.prj.lfos[li].rate]; }
            }, 1216, y + 24, 1356, y + 150);
            g.add(new Btn(ui, "LIBRE") {
                // Toggles free running; the toast states whether the LFO follows the sequencer
                // position.
                @Override public boolean on() { return ui.prj.lfos[li].free; }
                @Override public void tap() {
                    ui.prj.lfos[li].free = !ui.prj.lfos[li].free;
                    ui.toast("LFO " + (li + 1) + (ui.prj.lfos[li].free
                        ? " libre (ne se recale pas sur le pattern)" : " calé sur la position du séquenceur"));
                }
            }.size(15).color(Theme.VIOLET)).at(1368, y + 60, 1476, y + 110);
            y += 156;
        }

        // routages : source → cible (param de n'importe quelle piste / master) + quantite
        g.add(new Section(ui, "ROUTAGES  (source → cible : quantité)")).at(1066, y, 1582, y + 20);
        // After two blocks y is 450, so rows start at 476 and share the space down to 862: (862 -
        // 476) / 8 ≈ 48.25 px each.
        float ry = y + 26;
        float rh = (862 - ry) / 8;
        for (int i = 0; i < 8; i++) {
            final int ri = i;
            float top = ry + i * rh, bottom = top + rh - 6;
            g.add(new Btn(ui, null) {          // source
                // A source of -1 means the route is off.
                @Override public boolean on() { return ui.prj.routes[ri].src >= 0; }
                @Override public String text() {
                    int s = ui.prj.routes[ri].src;
                    return s < 0 ? "—" : "LFO " + (s + 1);
                }
                @Override public void tap() {
                    Project.Route rt = ui.prj.routes[ri];
                    // Each tap cycles -1, 0, 1 and back to -1, that is off, LFO 1, LFO 2.
                    rt.src = rt.src >= 1 ? -1 : rt.src + 1;
                }
            }.size(15).color(Theme.VIOLET)).at(1066, top, 1156, bottom);
            g.add(new Btn(ui, null) {          // cible : ouvre le picker de cible
                // The target is dimmed while the route has no source.
                @Override public boolean dimmed() { return ui.prj.routes[ri].src < 0; }
                @Override public String text() {
                    Project.Route rt = ui.prj.routes[ri];
                    // Track numbers below Route.GLOBAL name a track; any other value shows MASTER.
                    String tn = rt.track < Project.Route.GLOBAL ? ui.trackName(rt.track) : "MASTER";
                    return tn + " › " + ProjectIO.routeParamName(rt.track, rt.param);
                }
                // Opens the shared picker for this route row.
                @Override public void tap() { picker.open(ri); }
            }.size(14)).at(1162, top, 1386, bottom);
            g.add(new Slider(ui, new Val() {   // quantite, bipolaire
                @Override public float get() { return (ui.prj.routes[ri].amount + 1) * .5f; }
                // Amount -1..1 with a ±0.02 dead zone at zero; the default 0.75 means an amount of
                // 0.5.
                @Override public void set(float v) { float a = v * 2 - 1; ui.prj.routes[ri].amount = Math.abs(a) < .02f ? 0 : a; }
                @Override public float def() { return .75f; }
                @Override public boolean bipolar() { return true; }
                @Override public int color() { return Theme.VIOLET; }
                @Override public String label() { return ""; }
                @Override public String text() { return Math.round(ui.prj.routes[ri].amount * 100) + "%"; }
            })).at(1392, top, 1582, bottom);
        }
    }

    // ===================================================================== ONGLET SEQ

    private void buildSeq(Group g) {
        // --- longueur du pattern (doubler = pattern repete) ---
        g.add(new Section(ui, "LONGUEUR DU PATTERN")).at(1066, 138, 1582, 158);
        // Four fixed lengths followed by DOUBLER, in one row.
        float ly = 138 + 26;
        int[] lens = {16, 32, 48, 64};
        // Four 96.8 px buttons with 8 px gaps take 419.2 px, so DOUBLER runs from about 1485 to
        // 1582.
        float lw = 96.8f;
        for (int i = 0; i < 4; i++) {
            final int L = lens[i];
            g.add(new Btn(ui, L + " PAS") {
                @Override public boolean on() { return ui.pat().length == L; }
                // Changes the length without repeating content; see setLength.
                @Override public void tap() { setLength(L, false); }
            }.size(16)).at(1066 + i * (8 + lw), ly, 1066 + i * (8 + lw) + lw, ly + 44);
        }
        g.add(new Btn(ui, "DOUBLER") {
            // Doubling is allowed only up to 32 steps, so the result stays at or below 64.
            @Override public boolean enabled() { return ui.pat().length <= 32; }
            @Override public void tap() { setLength(ui.pat().length * 2, true); }
        }.size(15).color(Theme.CYAN)).at(1066 + 4 * (lw + 8), ly, 1582, ly + 44);

        // --- tempo + swing ---
        float ky = ly + 52;
        knob(g, new Val() {
            @Override public float get() { return ui.prj.swing; }
            @Override public void set(float v) { ui.prj.swing = v; }
            @Override public String label() { return "SWING"; }
            // Swing 0..1 is shown as 50 % to 75 %.
            @Override public String text() { return String.format(Locale.ROOT, "%.0f%%", 50 + ui.prj.swing * 25); }
        }, 1066, ky, 1196, ky + 104);
        knob(g, new Val() {
            @Override public float get() { return (ui.prj.bpm - 60) / 190f; }
            // Tempo 60..250 BPM, rounded to 0.1: v = 0.5 gives 155.0.
            @Override public void set(float v) { ui.prj.bpm = Math.round((60 + 190 * v) * 10) / 10f; }
            // Default position is 158 BPM.
            @Override public float def() { return (158 - 60) / 190f; }
            @Override public String label() { return "TEMPO"; }
            @Override public String text() { return String.format(Locale.ROOT, "%.1f", ui.prj.bpm); }
        }, 1206, ky, 1336, ky + 104);
        g.add(new Label(ui, "pack 1 : 158 BPM · packs 2 et 3 : 160 BPM ;")
            .style(13, Theme.DIM, -1)).at(1348, ky + 26, 1582, ky + 46);
        g.add(new Label(ui, "à leur tempo, les boucles gardent leur hauteur")
            .style(13, Theme.DIM, -1)).at(1348, ky + 48, 1582, ky + 68);

        // --- morceau : chaine de patterns ---
        final float CR = 6, CS = 59.25f, CH = 44;
        // Slot grid: 8 columns of 59.25 px with 6 px gaps fill the 522 px width; rows are 44 px
        // tall.
        float sy = ky + 110;
        g.add(new Section(ui, "MORCEAU : PATTERNS ENCHAÎNÉS ET RÉPÉTÉS"))
            .at(1066, sy, 1582, sy + 20);
        sy += 26;
        g.add(new Btn(ui, "ACTIF") {
            @Override public boolean on() { return ui.prj.chainOn; }
            // Toggles whether the chain is followed; SongSlot uses it to highlight the playing
            // slot.
            @Override public void tap() { ui.prj.chainOn = !ui.prj.chainOn; }
        }.icon(Btn.ICON_CHAIN).size(15).color(Theme.CYAN)).at(1066, sy, 1186, sy + CH);
        g.add(new Btn(ui, null) {          // ajoute le pattern en cours en fin de chaine
            @Override public String text() { return "+ AJOUTER " + (char) ('A' + ui.editPat); }
            // The chain holds at most 64 slots.
            @Override public boolean enabled() { return ui.prj.chainLength() < 64; }
            @Override public void tap() {
                int n = ui.prj.chainLength();
                if (n >= 64) return;
                // Inserting at the current length appends the edited pattern with one repeat;
                // selection and page follow, so appending at 40 shows page 1.
                ui.prj.chainInsert(n, ui.editPat, 1);
                songSel = n;
                songPage = n / 32;
            }
        }.size(15)).at(1194, sy, 1386, sy + CH);
        Btn songWipe = g.add(new Btn(ui, "VIDER (maintenir)") {
            @Override public void longPress() {
                // Every slot is emptied and every repeat set to 1, then slot 0 gets the edited
                // pattern, so only that slot is set.
                Arrays.fill(ui.prj.chain, -1);
                Arrays.fill(ui.prj.chainRep, 1);
                ui.prj.chain[0] = ui.editPat;
                songSel = 0;
                songPage = 0;
                ui.toast("Morceau remis à une seule case");
            }
        }.size(14));
        // Emptying needs a 600 ms hold.
        songWipe.longMs = 600;
        songWipe.at(1394, sy, 1582, sy + CH);

        sy += 50;                          // grille : 4 rangees de 8 cases par page
        // 32 slot buttons reused for both pages; slot i goes to column i % 8 and row i / 8, so 13
        // is column 5, row 1.
        for (int i = 0; i < 32; i++) {
            float sx = 1066 + (i % 8) * (CR + CS);
            float sl = sy + (i / 8) * 48;
            Btn slot = g.add(new SongSlot(ui, i));
            slot.longMs = 500;
            slot.at(sx, sl, sx + CS, sl + CH);
        }
        // pages : page 2 = cases 33 a 64
        float npy = sy + 194;
        // Page buttons sit 194 px below the grid top, below four 48 px rows.
        g.add(new Btn(ui, null) {
            @Override public boolean enabled() { return songPage > 0; }
            @Override public void tap() { songPage = 0; }
        }.icon(Btn.ICON_LEFT)).at(1066, npy, 1110, npy + 34);
        g.add(new Btn(ui, null) {
            @Override public boolean enabled() {
                // Page 2 is offered only from page 1 and once the chain has at least 31 slots.
                return songPage < 1 && ui.prj.chainLength() >= 31;
            }
            @Override public void tap() { songPage = 1; }
        }.icon(Btn.ICON_RIGHT)).at(1116, npy, 1160, npy + 34);
        g.add(new Label(ui, null) {
            @Override String text() {
                Project pp = ui.prj;
                int nn = pp.chainLength();
                int mes = 0;
                // Total length in steps: each slot's pattern length times its repeats.
                for (int i = 0; i < nn; i++) mes += pp.patterns[pp.chain[i]].length * pp.rep(i);
                // Four steps per beat: 64 steps at 120 BPM give 64 · 60 / 480 = 8 s; the tempo is
                // floored at 40 for this estimate.
                double secs = mes * 60.0 / (Math.max(40f, pp.bpm) * 4.0);
                // The page prefix appears once the chain reaches 31 slots or page 2 is shown; bars
                // are steps / 16.
                return (nn < 31 && songPage <= 0 ? "" : "page " + (songPage + 1) + "/2 \u00b7 ")
                    + String.format(Locale.FRANCE, "%d case%s \u00b7 %d mesures \u00b7 %d:%02d à %.0f BPM",
                        nn, nn > 1 ? "s" : "", mes / 16, (int) secs / 60, (int) secs % 60, pp.bpm);
            }
        }.style(13, Theme.DIM, -1)).at(1170, npy, 1582, npy + 34);

        // --- ligne d'edition de la case selectionnee ---
        float ey = npy + 40;
        g.add(new Label(ui, null) {
            // Clamped only for display; sel() is the one that writes the clamp back.
            @Override String text() { return "CASE " + (Math.min(songSel, ui.prj.chainLength() - 1) + 1); }
        }.style(15, Theme.CYAN, -1)).at(1066, ey, 1132, ey + 44);
        g.add(new Btn(ui, null) {
            @Override public void tap() { int s = sel();
                // Pattern letter steps back through the 8 patterns: (c + 7) % 8, so A goes to H.
                ui.prj.chain[s] = (ui.prj.chain[s] + 8 - 1) % 8; }
        }.icon(Btn.ICON_LEFT)).at(1134, ey, 1174, ey + 44);
        g.add(new Label(ui, null) {
            @Override String text() { return String.valueOf((char) ('A' + ui.prj.chain[sel()])); }
        }.style(24, Theme.TEXT, 0)).at(1176, ey, 1206, ey + 44);
        g.add(new Btn(ui, null) {
            @Override public void tap() { int s = sel();
                // And forward: H goes to A.
                ui.prj.chain[s] = (ui.prj.chain[s] + 1) % 8; }
        }.icon(Btn.ICON_RIGHT)).at(1208, ey, 1248, ey + 44);
        g.add(new Btn(ui, "−") {
            @Override public void tap() { int s = sel();
                // Repeats are kept within 1..32 by the two buttons.
                ui.prj.chainRep[s] = Math.max(1, ui.prj.rep(s) - 1); }
        }.size(22)).at(1256, ey, 1296, ey + 44);
        g.add(new Label(ui, null) {
            @Override String text() { return "×" + ui.prj.rep(sel()); }
        }.style(20, Theme.TEXT, 0)).at(1298, ey, 1346, ey + 44);
        g.add(new Btn(ui, "+") {
            @Override public void tap() { int s = sel();
                ui.prj.chainRep[s] = Math.min(32, ui.prj.rep(s) + 1); }
        }.size(22)).at(1348, ey, 1388, ey + 44);
        g.add(new Btn(ui, "INSÉRER") {
            @Override public boolean enabled() { return ui.prj.chainLength() < 64; }
            @Override public void tap() {
                int s = sel();
                // Inserting at the selected slot pushes it and the following slots one later.
                ui.prj.chainInsert(s, ui.editPat, 1);   // avant la case selectionnee
                ui.toast("Pattern " + (char) ('A' + ui.editPat) + " inséré en case " + (s + 1));
            }
        }.size(14)).at(1396, ey, 1488, ey + 44);
        g.add(new Btn(ui, "RETIRER") {
            @Override public boolean enabled() { return ui.prj.chainLength() > 1; }
            // After removal, the selection is clamped to the shortened chain.
            @Override public void tap() { ui.prj.chainRemove(sel()); songSel = Math.min(songSel, ui.prj.chainLength() - 1); }
        }.size(14).color(Theme.RED)).at(1494, ey, 1582, ey + 44);

        // --- pattern en cours d'edition ---
        float gy = ey + 54;
        g.add(new Section(ui, "PATTERN EN COURS D'ÉDITION")).at(1066, gy, 1582, gy + 20);
        gy += 26;
        // Three equal columns over the content width for copy, paste and clear.
        float gw = 166.66667f, BH2 = 46;
        g.add(new Btn(ui, "COPIER") {
            @Override public void tap() {
                // Copied into a fresh Pattern object held in ui.clipPattern.
                ui.clipPattern = new Project.Pattern();
                ui.clipPattern.copyFrom(ui.pat());
                ui.toast("Pattern " + (char) ('A' + ui.editPat) + " copié");
            }
        }.size(16)).at(1066, gy, 1066 + gw, gy + BH2);
        g.add(new Btn(ui, "COLLER") {
            @Override public boolean enabled() { return ui.clipPattern != null; }
            // After pasting, the grid page returns to 0 and the step selection is dropped.
            @Override public void tap() { ui.pat().copyFrom(ui.clipPattern); ui.page = 0; ui.step = -1;
                ui.toast("Collé dans le pattern " + (char) ('A' + ui.editPat)); }
        }.size(16)).at(1074 + gw, gy, 1074 + 2 * gw, gy + BH2);
        Btn wipe = g.add(new Btn(ui, "EFFACER (maint.)") {
            @Override public void longPress() {
                Project.Pattern p = ui.pat();
                int keep = p.length;
                // Every track is cleared with its own default note and given the pattern's length,
                // including tracks that were shorter.
                for (int t = 0; t < TrackType.COUNT; t++) { p.t[t].clear(TrackType.defaultNote(t)); p.t[t].length = keep; }
                ui.step = -1;
                ui.toast("Pattern " + (char) ('A' + ui.editPat) + " effacé");
            }
        }.size(15).color(Theme.RED));
        wipe.longMs = 600;
        // The clear button takes the rest of the row after the first two columns.
        wipe.at(gw * 2 + 1082, gy, 1582, gy + BH2);
    }

    /** Case de la chaine editee, bornee a la longueur courante. */
    int sel() {
        // Clamps songSel into 0..n-1 and stores it back; n is at least 1, so an empty chain still
        // yields slot 0.
        int n = Math.max(1, ui.prj.chainLength());
        if (songSel >= n) songSel = n - 1;
        if (songSel < 0) songSel = 0;
        return songSel;
    }

    /** Change la longueur du pattern en cours : recadre (ou repete le contenu si double). */
    void setLength(int newLen, boolean doubleIt) {
        // Tracks as long as the old pattern follow the new length (repeated when doubling);
        // shorter tracks keep their length unless it now exceeds the pattern.
        Project.Pattern p = ui.pat();
        int old = p.length;
        // Lengths are kept within 16..64 whatever the caller passes.
        newLen = Math.max(16, Math.min(64, newLen));
        for (int t = 0; t < TrackType.COUNT; t++) {
            TrackPattern tp = p.t[t];
            // Going from 16 to 32 with doubling: a 16-step track is repeated to 32 while a 12-step
            // track stays at 12.
            if (doubleIt && tp.length == old) tp.repeatTo(newLen);
            else if (tp.length == old) tp.length = newLen;
            else tp.length = Math.min(tp.length, newLen);
        }
        // Track lengths are set first, then the pattern length.
        p.length = newLen;
        // If the visible 16-step page is past the new end, the page is reset: page 3 (steps
        // 48..63) after shrinking to 32 goes back to 0.
        if (ui.page * 16 >= newLen) ui.page = 0;
        ui.toast("Pattern " + (char) ('A' + ui.editPat) + " : " + newLen + " pas"
            + (doubleIt ? " (contenu doublé)" : ""));
    }

    @Override public void draw(Canvas c, Theme t) {
        // Nothing is drawn beyond the group's own draw.
        super.draw(c, t);
    }

    /** Une case de la chaine : tap = selectionne (et ajoute le pattern en cours si on tape
        le "+" apres la derniere case), appui long = retire. */
    final class SongSlot extends Btn {
        final int k;                     // case visible 0..31 (la page ajoute son decalage)
        /**
         * k is the visible position; idx() adds the page offset.
         */
        SongSlot(Ui u, int k) {
            super(u, null);
            this.k = k;
            color = Theme.CYAN;
        }
        /**
         * Page 1 maps visible slot k to chain slot 32 + k.
         */
        int idx() { return songPage * 32 + k; }
        @Override public boolean enabled() {
            // Slots up to one past the chain end are active: that extra slot is the "+" that
            // appends.
            return idx() <= ui.prj.chainLength() && idx() < 64;
        }
        /**
         * Lit only for the selected slot, never for the "+" slot.
         */
        @Override public boolean on() { return idx() == songSel && idx() < ui.prj.chainLength(); }
        @Override public void tap() {
            int i = idx(), n = ui.prj.chainLength();
            if (i > n || i >= 64) return;
            // Tapping "+" appends the edited pattern, and the new slot becomes selected.
            if (i == n) ui.prj.chainInsert(n, ui.editPat, 1);   // le + : ajout instantane
            songSel = i;
        }
        @Override public void longPress() {
            int i = idx(), n = ui.prj.chainLength();
            // The "+" slot and the last remaining slot cannot be removed.
            if (i >= n || n <= 1) return;
            ui.prj.chainRemove(i);
            songSel = Math.min(songSel, ui.prj.chainLength() - 1);
            ui.toast("Case " + (i + 1) + " retirée du morceau");
        }
        @Override public void draw(Canvas c, Theme t) {
            int i = idx(), n = ui.prj.chainLength();
            // Slots beyond "+" or past 64 are drawn as dark blanks with no button look.
            if (i > n || i >= 64) {
                t.fillRR(c, r, 7, 0xFF0C0F0A);
                return;
            }
            super.draw(c, t);
            if (i == n) {
                t.text(c, "+", r.centerX(), r.centerY(), 22, Theme.DIM, false, 0);
                return;
            }
            // Highlighted only while the chain is on, the transport runs and the engine reports
            // this slot.
            boolean playing = ui.prj.chainOn && ui.playing() && ui.engine.uiChainPos == i;
            t.text(c, String.valueOf((char) ('A' + ui.prj.chain[i])), r.centerX(),
                r.top + 17, 20, playing ? Theme.ACID : Theme.TEXT, true, 0);
            int rep = ui.prj.rep(i);
            t.text(c, "×" + rep, r.centerX(), r.bottom - 10, 12, Theme.DIM, false, 0);
            if (playing) {           // progression dans les repetitions de la case
                // Progress is (uiChainRep + 1) / rep of the width: with rep 4 and uiChainRep 1 the
                // bar is half full.
                float fill = (r.width() - 8) * (ui.engine.uiChainRep + 1) / rep;
                t.fillRR(c, r.left + 4, r.bottom - 4, r.left + 4 + fill,
                    r.bottom - 1.5f, 1, Theme.ACID);
            }
        }
    }

    // ===================================================================== primitives

    /** Edition d'un pas : lit et ecrit toujours sur la piste affichee et le pas selectionne. */
    abstract class StepVal extends Val {
        /**
         * Always the shown track's pattern, read on each call.
         */
        TrackPattern tp() { return ui.tp(); }
        int s() { return ui.step; }
        /**
         * A selected step past the track's length also disables the knobs, for instance after the
         * track was shortened.
         */
        @Override public boolean enabled() { return ui.step >= 0 && ui.step < ui.tp().length; }
        @Override public int color() { return TrackType.COLORS[ui.track]; }
    }

    /** Edition de la piste affichee. */
    abstract class TrackVal extends Val {
        /**
         * The shown track's mix settings, read on each call.
         */
        Project.Track t() { return ui.trk(); }
        @Override public int color() { return TrackType.COLORS[ui.track]; }
    }

    /** Etiquette de lecture seule qui se met a jour toute seule. */
    static class Label extends W {
        String s; float size = 15; int color = Theme.DIM, align = -1;
        boolean disp;
        Label(Ui u, String s) { super(u); this.s = s; }
        /**
         * Overridden by dynamic labels; returning null draws nothing.
         */
        String text() { return s; }
        Label style(float sz, int color, int align) { size = sz; this.color = color; this.align = align; return this; }
        @Override public void draw(Canvas c, Theme t) {
            String s = text();
            if (s == null) return;
            // align -1 anchors text at the left edge, 1 at the right edge, and 0 at the centre.
            float tx = align < 0 ? r.left : align > 0 ? r.right : r.centerX();
            t.text(c, s, tx, r.centerY(), t.fit(s, size, r.width(), disp), color, disp, align);
        }
    }

    /** Titre de section d'une zone de l'onglet, suivi d'un trait. */
    static final class Section extends W {
        final String s;
        Section(Ui u, String s) { super(u); this.s = s; }
        @Override public void draw(Canvas c, Theme t) {
            t.text(c, s, r.left, r.centerY(), 14, Theme.ACID, false, -1);
            // The rule starts 10 px after the measured title and runs to the right edge.
            t.line(c, r.left + t.width(s, 14, false) + 10, r.centerY(),
                r.right, r.centerY(), 1, Theme.LINE);
        }
    }

    /** Clavier d'une octave : appuyer joue la note et la pose sur le pas selectionne ;
        les zones − / + aux bords changent d'octave. */
    final class StepKeys extends W {
        /**
         * pid is the pointer holding a key (-1 if none); held is the note it pressed, lit while
         * held.
         */
        private int pid = -1, held = -1;
        /**
         * Semitone offsets of the seven white keys from C.
         */
        private final int[] wOff = {0, 2, 4, 5, 7, 9, 11};
        private final int[] bAfter = {0, 1, 3, 4, 5};     // noire posee apres cette blanche
        private final int[] bOff = {1, 3, 6, 8, 10};
        StepKeys(Ui u) { super(u); }
        /**
         * Seven white keys over the width less 120 px: two 52 px octave zones plus an 8 px gap
         * beside each.
         */
        float ww() { return (r.width() - 120) / 7; }
        /**
         * Octave 3 gives base 60; the cap at 116 keeps base + 11 within 127.
         */
        int base() { return Math.min(116, (ui.octave + 2) * 12); }
        @Override public boolean down(int id, float x, float y) {
            // Only one finger plays at a time; a second touch is not consumed.
            if (pid >= 0) return false;
            // The outer 56 px on each side change the octave, within 0..7, without playing.
            if (x < r.left + 56) { ui.octave = Math.max(0, ui.octave - 1); return true; }
            if (x > r.right - 56) { ui.octave = Math.min(7, ui.octave + 1); return true; }
            float kx = r.left + 52 + 8, kw = ww();
            int off = -1;
            // In the top 55 %, black keys are tried first: a touch within 0.3 key widths of the
            // boundary after white key bAfter[i] picks that black key.
            if (y < r.top + r.height() * 0.55f)
                for (int i = 0; i < 5; i++)
                    if (Math.abs(x - (kx + (bAfter[i] + 1) * kw)) < kw * 0.3f) off = bOff[i];
            // Otherwise the white key under x is chosen, with the column clamped to 0..6.
            if (off < 0) off = wOff[Math.max(0, Math.min(6, (int) ((x - kx) / kw)))];
            int n = Math.max(0, Math.min(127, base() + off));
            pid = id; held = n;
            // The mapped note is what is stored as the last note, written to the selected step,
            // and auditioned.
            int play = ui.keyToNote(ui.track, n);   // touche -> note jouee sur la piste
            ui.lastNote[ui.track] = play;
            if (ui.step >= 0) ui.tp().note[ui.step] = (byte) play;
            ui.audition(ui.track, play, 105);
            return true;
        }
        @Override public void up(int id, float x, float y) {
            // Only the same pointer releases the key, which ends the audition.
            if (id == pid) { pid = -1; held = -1; ui.auditionOff(ui.track); }
        }
        @Override public void draw(Canvas c, Theme t) {
            float w = 52;
            t.fillRR(c, r.left, r.top, r.left + w, r.bottom, 8, Theme.SURF);
            t.text(c, "−", r.left + w / 2, r.centerY() - 10, 26, Theme.TEXT, false, 0);
            t.fillRR(c, r.right - w, r.top, r.right, r.bottom, 8, Theme.SURF);
            t.text(c, "+", r.right - w / 2, r.centerY() - 10, 26, Theme.TEXT, false, 0);
            t.text(c, "oct " + (ui.octave + 1), r.left + w / 2, r.bottom - 14, 12, Theme.DIM, false, 0);

            float kx = r.left + w + 8, kw = ww();
            int col = TrackType.COLORS[ui.track];
            // touche de reference du sample de la piste
            int refN = Ui.refNote(ui.sampleOf(ui.track));
            // touche de la note du pas selectionne
            int playing = ui.step >= 0 ? ui.tp().note[ui.step] - 60 + refN : -1;
            // Step notes are stored around 60 and shifted by the reference note into key space
            // (step note 62 with refN 48 lights key 50); the reference key gets a tint mixed with
            // the track colour.
            for (int i = 0; i < 7; i++) {
                int n = base() + wOff[i];
                boolean h = n == held || n == playing;
                int bg = n == refN ? Theme.mix(0xFFC9D2BC, col, 0.35f) : 0xFFC9D2BC;
                t.fillRR(c, kx + i * kw + 1, r.top, kx + (i + 1) * kw - 1, r.bottom, 5,
                    h ? col : bg);
                // Names are drawn only on the first key and on the reference key.
                if (i == 0 || n == refN)
                    t.text(c, Grid.NOTE[Math.min(127, n)], kx + (i + 0.5f) * kw, r.bottom - 14,
                        12, Theme.BG, false, 0);
            }
            for (int i = 0; i < 5; i++) {
                int n = base() + bOff[i];
                // Black keys are centred on the white-key boundary, 0.6 key widths wide and 55 %
                // tall, the same area the touch test uses.
                float hw = kw * 0.3f, cx = kx + (bAfter[i] + 1) * kw;
                boolean h = n == held || n == playing;
                t.fillRR(c, cx - hw, r.top, cx + hw, r.top + r.height() * 0.55f, 4,
                    h ? col : 0xFF141810);
            }
        }
    }
}
