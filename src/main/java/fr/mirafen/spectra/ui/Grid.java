/*
 * Shows one 16-step page of the edited pattern as a track-by-step grid and turns cell touches into
 * step edits. Each pointer id indexes parallel arrays: a down on a cell starts PENDING; moving to
 * another column turns it into PAINT, which flips the first cell and writes that same value over
 * every column crossed; staying put for 280 ms in hold() turns it into HOLD, which marks the step
 * as held for p-locks; a lift while still PENDING toggles the step. Touches above y 126 go through
 * Group to the page and follow buttons. draw() paints the header, beat bands and step numbers,
 * then each visible track row.
 */
package fr.mirafen.spectra.ui;

import android.graphics.Canvas;

import fr.mirafen.spectra.engine.ParamDef;
import fr.mirafen.spectra.engine.TrackPattern;
import fr.mirafen.spectra.engine.TrackType;

/** Grille de pas : pas peints au doigt par glissement, p-lock par appui long,
 *  bandeau de pages. */
final class Grid extends Group {

    /**
     * Per-pointer gesture states; M_NONE means the pointer is not on a cell and is routed to the
     * child buttons instead.
     */
    private static final int M_NONE = 0, M_PENDING = 1, M_PAINT = 2, M_HOLD = 3;

    /**
     * Indexed by pointer id, like the capture table in Group.
     */
    private final int[] mode = new int[64];
    /**
     * row is the touched track, stp the first step touched, last the column last reached while
     * dragging.
     */
    private final int[] row = new int[64], stp = new int[64], last = new int[64];
    private final long[] downT = new long[64];
    private final boolean[] paintOn = new boolean[64];

    static final String[] NOTE;
    static final String[] NUM;
    static {
        NOTE = new String[128];
        for (int i = 0; i < 128; i++) NOTE[i] = ParamDef.noteName(i);
        // Step labels are read as NUM[step + 1], so page 3 column 15 (step 63) reads "64".
        NUM = new String[66];
        for (int i = 0; i < NUM.length; i++) NUM[i] = String.valueOf(i);
    }

    Grid(Ui ui) {
        super(ui);
        // Widget bounds; cells start at y 126 and each track row is 62 high.
        at(240, 80, 1046, 870);

        // pages 1-4 (affichées seulement si le pattern dépasse 16 pas)
        for (int i = 0; i < 4; i++) {
            final int pg = i;
            add(new Btn(ui, String.valueOf(i + 1)) {
                @Override
                public boolean visible() {
                    // Shows button pg only while the pattern spans more than 16 steps and page pg
                    // exists, even partly; a length of 40 shows pages 0, 1 and 2.
                    return ui.pat().length > 16 && pg * 16 < ui.pat().length;
                }

                @Override
                public boolean on() {
                    return ui.page == pg;
                }

                @Override
                public boolean blink() {
                    // la page en cours de lecture clignote quand une autre page est affichée
                    return ui.editIsPlaying() && ui.page != pg
                            && ui.engine.uiGlobalStep / 16 == pg;
                }

                @Override
                public void tap() {
                    // Picking a page by hand turns follow off so the view stays on the chosen
                    // page.
                    ui.page = pg;
                    ui.follow = false;
                    ui.redraw();
                }
            }.size(17)).at(760 + i * 50, 78, 804 + i * 50, 112);
        }
        add(new Btn(ui, "SUIVRE") {
            @Override
            public boolean visible() {
                return ui.pat().length > 16;
            }

            @Override
            public boolean on() {
                return ui.follow;
            }

            @Override
            public void tap() {
                ui.follow = !ui.follow;
            }
        }.size(14)).at(964, 78, 1042, 112);
    }

    @Override
    public boolean visible() {
        return ui.gridVisible();
    }

    /** Vrai tant qu'un doigt est posé sur une cellule de la grille. */
    boolean busy() {
        // True while any pointer is pending, painting or holding a cell.
        for (int m : mode) if (m != M_NONE) return true;
        return false;
    }

    private int stepAt(float x) {
        // Column from x; outside the 16 columns gives -1, otherwise the step on the current page:
        // page 1, column 3 gives step 19.
        int cell = (int) ((x - Ui.GRID_L) / Ui.COL_W);
        if (cell < 0 || cell > 15) return -1;
        return cell + ui.page * 16;
    }

    @Override
    public boolean down(int p, float x, float y) {
        if (y < 126) return super.down(p, x, y);   // bandeau de pages
        // Track from y in 62-high rows: y 250 gives (250 - 126) / 62 = 2.
        int track = (int) ((y - 126f) / 62f);
        int st = stepAt(x);
        // Returning false leaves the touch uncaptured when it misses every track or column.
        if (track < 0 || track >= TrackType.COUNT || st < 0) return false;
        // A cell past the track or pattern length still absorbs the touch but starts no gesture.
        if (st < ui.pat().t[track].length && st < ui.pat().length) {
            mode[p] = M_PENDING;
            row[p] = track;
            stp[p] = st;
            last[p] = st;
            downT[p] = ui.now;
        }
        return true;
    }

    @Override
    public void move(int p, float x, float y) {
        // Pointers not on a cell belong to the page buttons, so Group handles them.
        if (mode[p] == M_NONE) {
            super.move(p, x, y);
            return;
        }
        int st = stepAt(x);
        // Nothing happens until the finger crosses into a new column.
        if (st < 0 || st == last[p]) return;
        TrackPattern pat = ui.pat().t[row[p]];
        if (st >= pat.length) return;
        // The first column change fixes the paint value as the opposite of the first cell's state
        // and applies it to that cell.
        if (mode[p] == M_PENDING) {
            mode[p] = M_PAINT;
            paintOn[p] = !pat.on(stp[p]);
            ui.setStep(row[p], stp[p], paintOn[p]);
        }
        if (mode[p] == M_PAINT) {
            // Fills every column between the last and the current one so a fast swipe leaves no
            // gaps: last 3 and st 7 set steps 3 to 7.
            int a = Math.min(last[p], st), b = Math.max(last[p], st);
            for (int i = a; i <= b; i++) if (i < pat.length) ui.setStep(row[p], i, paintOn[p]);
            ui.redraw();
        }
        last[p] = st;
    }

    @Override
    public void up(int p, float x, float y) {
        int m = mode[p];
        // The state is cleared before handling, so the pointer is free even if a call below fails.
        mode[p] = M_NONE;
        if (m == 0) {
            super.up(p, x, y);
            return;
        }
        int track = row[p], st = stp[p];
        // A lift that never left its cell toggles the step; an x at or below -1e5 skips the
        // toggle.
        if (m == M_PENDING && x > -1e5f) {
            TrackPattern pat = ui.pat().t[track];
            boolean on = !pat.on(st);
            ui.setStep(track, st, on);
            ui.selectStep(track, st);
            // Only a step just switched on is auditioned, and only while the transport is stopped.
            if (on && !ui.playing()) ui.audition(track, pat.note[st], pat.vel[st]);
            ui.haptic();
        } else if (m == M_HOLD) {
            // The held marker is cleared only if it still names this finger's step and track, so
            // another finger's hold survives.
            if (ui.heldStep == st && ui.heldTrack == track) {
                ui.heldStep = -1;
                ui.heldTrack = -1;
            }
            ui.panel.refresh();
        }
        ui.redraw();
    }

    @Override
    public void cancel(int p) {
        // Like up(), this clears the hold only if it is still this finger's step and track.
        if (mode[p] == M_HOLD && ui.heldStep == stp[p] && ui.heldTrack == row[p]) {
            ui.heldStep = -1;
            ui.heldTrack = -1;
        }
        // Pointers that were not on a cell are cancelled in Group's capture table instead.
        if (mode[p] != M_NONE) mode[p] = M_NONE;
        else super.cancel(p);
    }

    @Override
    public void cancelAll() {
        // Cell gestures are cancelled first, then whatever the page buttons captured.
        for (int p = 0; p < mode.length; p++) if (mode[p] != 0) cancel(p);
        super.cancelAll();
    }

    @Override
    public void hold(long now) {
        super.hold(now);
        for (int p = 0; p < mode.length; p++) {
            // A press held 280 ms without a column change becomes a p-lock hold: down at 1000
            // switches at the first poll at 1280 or later.
            if (mode[p] == M_PENDING && now - downT[p] >= 280) {
                mode[p] = M_HOLD;
                ui.heldStep = stp[p];
                ui.heldTrack = row[p];
                ui.selectStep(row[p], stp[p]);
                ui.haptic();
                // Switches the panel to the sound tab unless the sound or step tab is already
                // showing.
                if (ui.tab != Ui.TAB_SOUND && ui.tab != Ui.TAB_STEP) ui.panel.setTab(Ui.TAB_SOUND);
                ui.toast("P-LOCK : tournez un potentiomètre pendant que le pas est tenu");
            }
        }
    }

    // cache de la ligne d'entête : réallouée seulement quand pattern/longueur changent
    private int headKey = -1;
    /**
     * Header text reused while the cache key is unchanged.
     */
    private String headCache;

    @Override
    public void draw(Canvas c, Theme t) {
        int pl = ui.pat().length;
        // Key packs the pattern index and length: pattern 2 of length 32 gives 232; it stays
        // unique while length is below 100.
        int key = ui.editPat * 100 + pl;
        if (key != headKey) {
            headKey = key;
            // Pattern index 0 is shown as letter A, 1 as B.
            headCache = "PATTERN " + (char) ('A' + ui.editPat) + " · " + pl + " PAS";
        }
        t.text(c, headCache, 244, 100, 19, Theme.TEXT, true, -1);
        if (pl > 16) {
            t.text(c, "PAGE", 752, 95, 13, Theme.DIM, false, 1);
        }
        super.draw(c, t);                               // bandeau de pages

        // First step shown on this page: page 2 starts at step 32.
        int base = ui.page * 16;
        boolean chasing = ui.editIsPlaying();
        int cg = ui.engine.uiGlobalStep;

        // repères temporels : blocs 4 par 4
        for (int i = 0; i < 16; i++) {
            float x = Ui.GRID_L + i * Ui.COL_W;
            int step = base + i;
            boolean beat = (i & 3) == 0;
            // Columns 0–3 and 8–11 get a darker band, marking groups of four steps.
            if ((i / 4) % 2 == 0)
                t.fillRect(c, x, 124, x + Ui.COL_W, 870, 0xFF0C0F0A);
            // The step number under the playhead turns acid; beat columns are brighter than the
            // rest.
            int col = chasing && cg == step ? Theme.ACID
                    : (beat ? Theme.DIM : Theme.FAINT);
            t.text(c, NUM[step + 1], x + Ui.COL_W / 2f, 120, 12, col, false, 0);
        }

        // Only tracks from rowFrom up to rowTo (exclusive) are drawn.
        for (int tr = ui.rowFrom; tr < ui.rowTo; tr++) drawRow(c, t, tr, base, chasing);
    }

    private void drawRow(Canvas c, Theme t, int tr, int base, boolean chasing) {
        TrackPattern pat = ui.pat().t[tr];
        int col = TrackType.COLORS[tr];
        // Cells are inset 3 units from the row edges to leave a gap between tracks.
        float y0 = 126f + tr * 62f + 3f, y1 = 126f + (tr + 1) * 62f - 3f;

        // piste sélectionnée : fond teinté
        if (tr == ui.track)
            t.fillRect(c, 240, y0 - 3, 1046, y1 + 3, Theme.alpha(col, 16));

        int play = chasing ? ui.engine.uiStep[tr] : -1;
        int locked = ui.lockStep();

        for (int i = 0; i < 16; i++) {
            int step = base + i;
            float x0 = Ui.GRID_L + i * Ui.COL_W + 2f, x1 = x0 + Ui.COL_W - 4f;
            // Steps past this track's own length are drawn as dark cells crossed by a diagonal
            // line.
            if (step >= pat.length) {
                t.fillRR(c, x0, y0, x1, y1, 5, 0xFF0B0D09);
                t.line(c, x0 + 8, y1 - 8, x1 - 8, y0 + 8, 1f, Theme.LINE);
                continue;
            }
            boolean on = pat.on(step);
            if (on) {
                // opacité selon la vélocité
                int fa = 88 + pat.vel[step] * 167 / 127;
                // Micro-timing shifts the marker by 1/26 of the cell width per unit: a value of 13
                // moves it half a cell to the right.
                float shift = pat.micro[step] * (x1 - x0) / 26f;
                float mx = (x0 + x1) / 2f + shift;
                int prob = pat.prob[step];
                if (prob >= 100) t.fillRR(c, x0, y0, x1, y1, 5, Theme.alpha(col, fa));
                else {
                    // probabilité : remplissage par le bas au prorata
                    t.fillRR(c, x0, y0, x1, y1, 5, Theme.alpha(col, 48));
                    // Probability fills from the bottom in proportion, at least 12%: prob 50 fills
                    // half the height, prob 5 fills 12%.
                    float lift = (y1 - y0) * Math.max(0.12f, prob / 100f);
                    t.fillRR(c, x0, y1 - lift, x1, y1, 5, Theme.alpha(col, fa));
                }
                // accent : barre claire en haut
                if (pat.accent(step))
                    t.fillRR(c, x0 + 4, y0 + 3, x1 - 4, y0 + 7, 2, Theme.TEXT);
                // ratchet : sous-subdivisions en bas
                int rat = pat.ratchet[step];
                if (rat > 1) {
                    float dx0 = x0 + 5;
                    // The width, minus 5 units of margin on each side, is split into rat equal
                    // segments separated by small gaps.
                    float w = (x1 - x0 - 10) / rat;
                    for (int r = 0; r < rat; r++)
                        t.fillRect(c, dx0 + r * w + 1, y1 - 8, dx0 + (r + 1) * w - 1, y1 - 4,
                                Theme.BG);
                }
                // micro-timing : repère décalé par rapport au centre
                int mt = pat.micro[step];
                if (mt != 0)
                    t.line(c, mx, y1 - 14, mx, y1 - 3, 2.5f, Theme.BG);

                // note (hors do central) et accord au milieu de la cellule
                int noteV = pat.note[step] & 0x7F, ch = pat.chord[step];
                // The masked note (0–127) is printed only when it differs from 60, and the chord
                // name only when a chord is set.
                if (noteV != 60 || ch > 0) {
                    String nztxt = noteV != 60
                            ? Ui.noteText(ui.stepSample(tr, step), noteV) : null;
                    if (nztxt != null)
                        t.text(c, nztxt, (x0 + x1) / 2f, (y0 + y1) / 2f - (ch > 0 ? 7f : 0f),
                                t.fit(nztxt, 13f, x1 - x0 - 4f, false), Theme.BG, false, 0);
                    // Chord names are drawn only for indexes inside the names table.
                    if (ch > 0 && ch < TrackType.CHORD_NAMES.length)
                        t.text(c, TrackType.CHORD_NAMES[ch], (x0 + x1) / 2f,
                                (y0 + y1) / 2f + (nztxt != null ? 9f : 0f), 11f, Theme.BG, false, 0);
                }
                // longueur : barre prolongée vers la droite
                if (pat.len[step] > 1) {
                    // The length bar reaches (len - 1) columns further, capped at x 1044: len 3
                    // extends two columns.
                    float e = Math.min(1044, x1 + (pat.len[step] - 1) * Ui.COL_W);
                    t.fillRR(c, x1 - 4, y1 - 9, e, y1 - 4, 2, Theme.alpha(col, 176));
                }
                // slide : trait vers la cellule suivante
                if (pat.slide(step))
                    t.line(c, x1 - 6, (y0 + y1) / 2f + 10, x1 + 10, (y0 + y1) / 2f + 10, 3f, Theme.TEXT);
            } else {
                t.fillRR(c, x0, y0, x1, y1, 5,
                        (i & 3) == 0 ? Theme.SURF2 : Theme.SURF);
            }
            if (pat.hasLocks(step)) {
                // point p-lock
                t.fillCircle(c, x1 - 6, y0 + 6, 3.5f, Theme.AMBER);
                // verrou posé sur le paramètre 0 : petite barre bleue
                if (pat.lockValue(step, 0, -1f) >= 0f)
                    t.fillRR(c, x0 + 3, y0 + 3, x0 + 11, y0 + 7, 2, Theme.CYAN);
            }
            // Play position of this track is outlined, brighter when the step is on.
            if (step == play)
                t.strokeRR(c, x0 - 1, y0 - 1, x1 + 1, y1 + 1, 6, 2.5f,
                        on ? Theme.TEXT : Theme.DIM);
            // The selected step gets a thicker outline while held and turns amber when it matches
            // the locked step.
            if (tr == ui.track && step == ui.step) {
                boolean firm = ui.heldStep == step && ui.heldTrack == tr;
                t.strokeRR(c, x0 - 2, y0 - 2, x1 + 2, y1 + 2, 7, firm ? 3.5f : 2f,
                        locked == step ? Theme.AMBER : Theme.TEXT);
            }
        }
        // fin de la piste si elle est plus courte que le pattern et tombe dans la page
        if (pat.length < ui.pat().length
                && pat.length > base && pat.length <= base + 16) {
            float x = Ui.GRID_L + (pat.length - base) * Ui.COL_W;
            t.line(c, x, y0 - 2, x, y1 + 2, 2f, Theme.AMBER);
        }
    }
}
