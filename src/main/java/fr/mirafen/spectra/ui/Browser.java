/*
 * Shows a modal drawer that assigns a tapped sample either to the current track or, when opened
 * for a step, to that step as a lock. The constructor builds pack buttons, up to twelve category
 * buttons, filter, preview and close buttons, and a Cells grid; the buttons read and write the
 * shared pack, cat, filter and autoPreview fields directly. Every draw first calls refresh(),
 * which rebuilds the shown ids for the current category and filter. Cells uses that same array
 * both to hit-test taps and to draw cells. open() fixes the target and category before the drawer
 * turns visible, and close() stops any preview.
 */
package fr.mirafen.spectra.ui;

import android.graphics.Canvas;

import fr.mirafen.spectra.engine.Sample;
import fr.mirafen.spectra.engine.SampleBank;
import fr.mirafen.spectra.engine.TrackType;

import java.util.Locale;

/**
 * Navigateur de samples. Mode piste (assigne le sample à la piste) et mode
 * sample-lock (assigne le sample à un pas qui surcharge la piste). La
 * librairie est filtrée par pack, par catégorie et par type (coup unique ou
 * boucle).
 */
public final class Browser extends Group {

    /** Zone du tiroir. */
    public static final float L = 238, R = 1596, T = 76, B = 874;

    /**
     * Only twelve category buttons exist, so a pack's categories past the twelfth get no button.
     */
    static final int COLS = 5, MAXC = 12;
    static final String[] FILTERS = {"TOUS", "1 COUP", "BOUCLES"};

    private final Btn[] catBtn = new Btn[MAXC];
    private final W cells;

    int pack, cat;
    private int browsed = -1;
    int filter;
    boolean autoPreview = true;
    int targetStep = -1;             // -1 = piste, sinon sample-lock de ce pas
    private boolean open;

    /**
     * Ids of the samples passing the current filter, valid in the first nShown slots and rebuilt
     * by refresh().
     */
    private final int[] shown = new int[2048];
    private int nShown;
    private final int[][] packCats = new int[SampleBank.PACKS.length][];
    private final boolean twoRows;
    private float catX0;

    Browser(final Ui ui) {
        super(ui);
        at(L, T, R, B);

        int n = packCats.length;
        for (int p = 0; p < n; p++) packCats[p] = SampleBank.catsOf(p);

        // les catégories passent sur deux rangées dès qu'un pack n'a plus
        // 118 px par bouton sur une seule ligne
        final float STEP = 104f + 6;
        // Width left for categories on the first row; with several packs it equals R - 12 - catX0.
        // With three packs it is 996 px: eight categories get (996 - 42) / 8 ≈ 119 px each and
        // stay on one row, while nine get about 105 px and switch every pack to two rows.
        float navW = (R - 12) - (n > 1 ? (n * STEP + 250f + 8) : 250f);
        boolean twoR = false;
        for (int p = 0; p < n; p++) {
            float btnW = (navW - (packCats[p].length - 1) * 6f) / Math.max(1, packCats[p].length);
            if (btnW < 118) twoR = true;
        }
        twoRows = twoR;
        float nav1Y = T + (twoR ? 56 : 60), nav2Y = T + (twoR ? 92 : 104);
        for (int p = 0; p < n; p++) {
            // Pack buttons appear only when there is more than one pack.
            if (n <= 1) break;
            final int p2 = p;
            add(new Btn(ui, SampleBank.PACKS[p] + " · " + SampleBank.PACK_TEMPI[p]) {
                public boolean on() { return pack == p2; }
                public void tap() { setPack(p2); }
            }.size(SampleBank.PACK_TEMPI[p].length() > 3 ? 11f : 13f).color(Theme.TEXT))
              .at(250 + p * STEP, nav1Y, 250 + p * STEP + 104, nav2Y);
        }

        catX0 = n > 1 ? 250 + n * STEP + 8 : 250;
        for (int i = 0; i < MAXC; i++) {
            final int id = i;
            // le libellé porte le nombre de samples de la catégorie
            catBtn[i] = add(new Btn(ui, null) {
                // Maps this slot to a category id of the current pack, or -1 past its list. Each
                // call reads pack afresh, so switching packs relabels and hides buttons without
                // rebuilding them.
                int k() { int[] cs = packCats[pack]; return id < cs.length ? cs[id] : -1; }
                public boolean visible() { return k() >= 0; }
                public boolean on() { return cat == k(); }
                public String text() {
                    int k = k(); return k < 0 ? "" : SampleBank.CATS[k] + "  " + SampleBank.inCat(k).length;
                }
                public void tap() { cat = k(); }
            }.size(packCats.length > 1 ? 13f : 15f));
        }
        layoutCats();
        for (int i = 0; i < FILTERS.length; i++) {
            final int id = i;
            add(new Btn(ui, FILTERS[i]) {
                public boolean on() { return filter == id; }
                public void tap() { filter = id; }
            }.size(14f).color(Theme.TEXT)).at(758 + i * 100, 84, 850 + i * 100, 126);
        }
        add(new Btn(ui, "PRÉÉCOUTE") {
            public boolean on() { return autoPreview; }
            // Turning preview off also stops the playing preview and drops any pending one.
            public void tap() { autoPreview = !autoPreview; if (!autoPreview) { ui.engine.preview(-1); ui.pendingPreview = -1; } }
        }.icon(Btn.ICON_PLAY).size(14f).color(Theme.ACID)).at(1068, 84, 1228, 126);
        add(new Btn(ui, null) {
            public boolean enabled() { return ui.engine.uiPreview >= 0; }
            public void tap() { ui.engine.preview(-1); ui.pendingPreview = -1; }
        }.icon(Btn.ICON_STOP)).at(1236, 84, 1288, 126);
        add(new Btn(ui, "FERMER") {
            public void tap() { Browser.this.close(); }
        }.icon(Btn.ICON_CLOSE).size(15f)).at(1426, 84, 1584, 126);

        // The grid starts lower when the categories take two rows.
        cells = add(new Cells(ui)).at(250, T + (twoRows ? 142 : 112), R - 12, B - 10);
    }

    private void layoutCats() {
        int[] cs = packCats[Math.max(0, Math.min(packCats.length - 1, pack))];
        int n = Math.max(1, cs.length);
        if (!twoRows) {
            float w = (R - 12 - catX0 - (n - 1) * 6) / n;
            for (int i = 0; i < MAXC; i++) {
                if (i < cs.length) {
                    catBtn[i].at(catX0 + i * (w + 6), 136, catX0 + i * (w + 6) + w, 180);
                    catBtn[i].color = SampleBank.CAT_COLORS[cs[i]];
                } else catBtn[i].at(-100, -100, -90, -90);
            }
        } else {
            float w1 = R - 12 - catX0, w2 = R - 12 - 250;
            // Puts a share of categories on the first row in proportion to its share of the total
            // width, kept between 1 and n - 1. With catX0 588, w1 996, w2 1334 and ten categories,
            // ceil(10 × 996 / 2330) = 5, giving five buttons of 194.4 px above five of 262 px.
            int k1 = Math.max(1, Math.min(n - 1, (int) Math.ceil(n * w1 / (w1 + w2))));
            int k2 = Math.max(1, n - k1);
            float b1 = (w1 - (k1 - 1) * 6) / k1, b2 = (w2 - (k2 - 1) * 6) / k2;
            for (int i = 0; i < MAXC; i++) {
                if (i < cs.length) {
                    if (i < k1) catBtn[i].at(catX0 + i * (b1 + 6), 132, catX0 + i * (b1 + 6) + b1, 168);
                    else catBtn[i].at(250 + (i - k1) * (b2 + 6), 174, 250 + (i - k1) * (b2 + 6) + b2, 210);
                    catBtn[i].color = SampleBank.CAT_COLORS[cs[i]];
                } else catBtn[i].at(-100, -100, -90, -90);
            }
        }
    }

    /** Centre du bouton de catégorie à l'emplacement donné (borné à 0..11). */
    public float[] catCenter(int k) {
        Btn b = catBtn[Math.max(0, Math.min(MAXC - 1, k))];
        return new float[]{b.r.centerX(), b.r.centerY()};
    }

    /** Haut de la grille des samples. */
    public float gridTop() { return cells.r.top; }

    void setPack(int p) {
        if (p < 0 || p >= packCats.length) return;
        pack = p;
        // Keeps the category only if it belongs to the new pack; otherwise it selects the new
        // pack's first category.
        if (SampleBank.CAT_PACK[cat] != p && packCats[p].length > 0) cat = packCats[p][0];
        layoutCats();
        ui.redraw();
    }

    /** Ouvre sur la catégorie du sample de la cible ; le pas visé est fixé
     *  à l'ouverture. */
    public void open() {
        // The target step is read once here, and only trackChanged() clears it afterwards.
        targetStep = ui.lockStep();
        Sample s = ui.shownSample();
        if (s != null) cat = s.cat;
        // The pack follows the category, so the drawer opens on the pack holding the target's
        // sample.
        pack = Math.max(0, Math.min(packCats.length - 1, SampleBank.CAT_PACK[cat]));
        layoutCats();
        open = true;
        ui.grid.cancelAll();
        ui.redraw();
    }

    public void close() {
        // This guard makes repeated close calls do nothing.
        if (!open) return;
        open = false;
        cancelAll();
        ui.engine.preview(-1);
        ui.pendingPreview = -1;
        ui.redraw();
    }

    /** changement de piste pendant qu'il est ouvert : le sample-lock tombe,
     *  la cible redevient la piste. */
    void trackChanged() { targetStep = -1; }

    @Override public boolean visible() { return open; }
    /** rien ne passe au-dessus, le tiroir est modal. */
    @Override protected boolean swallow() { return true; }

    /**
     * Cells uses this to highlight the sample currently assigned to the target.
     */
    Sample current() { return targetStep >= 0 ? ui.stepSample(ui.track, targetStep) : ui.sampleOf(ui.track); }

    private void refresh() {
        // liste des samples de la catégorie courante passant le filtre
        int[] ids = SampleBank.inCat(cat);
        // SampleBank.browse runs only when the category differs from the last one refreshed, not
        // on every draw.
        if (browsed != cat) { browsed = cat; SampleBank.browse(ids); }

        nShown = 0;
        for (int id : ids) {
            Sample s = SampleBank.get(id);
            if (s == null) continue;
            // Filter 1 keeps one-shots, filter 2 keeps loops and 0 keeps everything; null entries
            // are always skipped.
            if (filter == 1 && s.loop) continue;
            if (filter == 2 && !s.loop) continue;
            shown[nShown++] = id;
        }
    }

    /** Description détaillée d'un sample. */
    static String describe(Sample s, int pad) {
        StringBuilder d = new StringBuilder();
        d.append(s.loop ? "BOUCLE" : "1 COUP").append(" · ").append(length(s)).append(" · ");
        d.append(String.format(Locale.FRANCE, "%.2f s", s.seconds()));
        if (s.channels == 1) d.append(" · mono");
        if (s.root >= 0) d.append(String.format(Locale.FRANCE, " · note mesurée %s (%.1f Hz)", Grid.NOTE[s.root], s.rootHz));
        if (s.tailMix) d.append(" · queue rejouée en boucle");
        return d.toString();
    }

    static String length(Sample s) {
        int beats = s.beats;
        // Beats divisible by four are shown as bars: 8 gives "2 MES" and 6 gives "6 TEMPS".
        return (beats % 4 == 0) ? (beats / 4) + " MES" : beats + " TEMPS";
    }

    @Override public void draw(Canvas c, Theme t) {
        // Refreshing first means the children and Cells draw the list for the current category and
        // filter.
        refresh();

        t.fillRR(c, L, T, R, B, 14, Theme.PANEL);
        t.strokeRR(c, L, T, R, B, 14, 2, Theme.CYAN);
        t.text(c, "SAMPLES", L + 24, T + 30, 22, Theme.TEXT, true, -1);
        String target = targetStep >= 0 ? "→ " + ui.trackName(ui.track) + " · SAMPLE-LOCK PAS " + (targetStep + 1)
                : "→ piste " + (ui.track + 1) + " · " + ui.trackName(ui.track);
        float tx = L + 24 + t.width("SAMPLES", 22, true) + 16;
        // The font size is fitted to the space that ends before the filter buttons.
        t.text(c, target, tx, T + 30, t.fit(target, 16, 746f - tx, false),
               targetStep >= 0 ? Theme.AMBER : TrackType.COLORS[ui.track], false, -1);
        if (SampleBank.busy()) t.text(c, "chargement…", R - 186, T + 30, 13, Theme.AMBER, false, 1);
        super.draw(c, t);
    }

    final class Cells extends W {
        /**
         * pid is the one pointer being followed, and downIdx is the cell it pressed.
         */
        private int pid = -1, downIdx = -1;
        Cells(Ui ui) { super(ui); }

        float cellW() { return (r.width() - (COLS - 1) * 8f) / COLS; }
        float cellH() {
            int rows = Math.max(1, (nShown + COLS - 1) / COLS);
            // Divides by at least nine rows and caps the result at 74 px, so short lists keep a
            // nine-row cell height. For example, twelve samples make three rows, yet each cell is
            // still (height - 12) / 9.
            return Math.min(74f, (r.height() - (rows - 1) * 6f) / Math.max(rows, 9));
        }

        int at(float x, float y) {
            float cw = cellW(), ch = cellH();
            // Gaps count toward the cell on their left or above, because the pitch includes them.
            int col = (int) ((x - r.left) / (cw + 8)), row = (int) ((y - r.top) / (ch + 6));
            if (col < 0 || col >= COLS || row < 0) return -1;
            int i = col + row * COLS;
            return i < nShown ? i : -1;
        }

        @Override public boolean down(int id, float x, float y) {
            // A second pointer is refused while one is tracked, and the refresh keeps indices in
            // line with the drawn list.
            if (pid >= 0) return false;
            refresh();
            pid = id; downIdx = at(x, y);
            return true;
        }
        @Override public void up(int id, float x, float y) {
            if (id != pid) return;
            pid = -1;
            int i = at(x, y);
            // Assignment needs the press and the release on the same cell, so dragging off cancels
            // it.
            if (i < 0 || i != downIdx) return;
            if (x < CANCEL) return;
            int sid = shown[i];
            // A targetStep of -1 assigns the sample to the track; otherwise it locks the sample on
            // that step.
            ui.assignSample(ui.track, targetStep, sid);
            if (autoPreview) ui.previewSample(sid);
            ui.haptic();
        }

        @Override public void draw(Canvas c, Theme t) {
            float cw = cellW(), ch = cellH();
            Sample cur = current();
            int tc = TrackType.COLORS[ui.track];
            for (int i = 0; i < nShown; i++) {
                Sample s = SampleBank.get(shown[i]);
                float x = r.left + (i % COLS) * (cw + 8), y = r.top + (i / COLS) * (ch + 6);
                float x1 = x + cw, y1 = y + ch;
                // Selection is matched on the sample index.
                boolean sel = cur != null && cur.index == s.index;
                boolean down = pid >= 0 && downIdx == i;
                int cc = SampleBank.CAT_COLORS[s.cat];
                t.fillRR(c, x, y, x1, y1, 8, sel ? Theme.alpha(tc, 56) : (down ? Theme.SURF2 : Theme.SURF));
                t.strokeRR(c, x, y, x1, y1, 8, sel ? 2.2f : 1f, sel ? (targetStep >= 0 ? Theme.AMBER : tc) : Theme.LINE);
                // bande de couleur de la catégorie, atténuée pour les coups uniques
                t.fillRR(c, x + 3, y + 5, x + 8, y1 - 5, 2, s.loop ? cc : Theme.alpha(cc, 112));

                t.text(c, s.label, x + 15, y + ch * .3f, t.fit(s.label, 16, cw - 22, false), Theme.TEXT, false, -1);
                t.text(c, (s.loop ? "BOUCLE " + length(s) : "1 COUP " + String.format(Locale.FRANCE, "%.2f s", s.seconds()))
                        + (s.root >= 0 ? " · " + Grid.NOTE[s.root] : ""),
                        x + 15, y + ch * .62f, t.fit((s.loop ? "BOUCLE " + length(s) : "1 COUP " + String.format(Locale.FRANCE, "%.2f s", s.seconds())) + (s.root >= 0 ? " · " + Grid.NOTE[s.root] : ""), 12, cw * .55f, false), Theme.DIM, false, -1);

                float wx0 = x + cw * .58f, wx1 = x1 - 8, wm = y + ch * .64f, ww = ch * .22f;
                float[] wave = s.wave;
                if (wave == null) {
                    t.line(c, wx0, wm, wx1, wm, 1.2f, Theme.alpha(cc, 64));
                } else {
                    final int BARS = 28;
                    for (int b = 0; b < BARS; b++) {
                        // Each of the 28 bars samples wave at its centre: with 100 values, bar 0
                        // reads index 1 and bar 27 reads index 98.
                        float v = wave[Math.min(wave.length - 1, (int) ((b + .5f) / BARS * wave.length))];
                        float bx = wx0 + (wx1 - wx0) * (b + .5f) / BARS;
                        // A floor of 0.8 px leaves a visible mark on silent parts.
                        float h = Math.max(.8f, v * ww);
                        t.line(c, bx, wm - h, bx, wm + h, 2f, Theme.alpha(cc, sel ? 224 : 144));
                    }
                }
                if (ui.engine.uiPreview == s.index && ui.engine.uiPreviewPos >= 0) {
                    // uiPreviewPos is used as a fraction of the waveform width to place the
                    // playhead.
                    float px = wx0 + (wx1 - wx0) * ui.engine.uiPreviewPos;
                    t.line(c, px, wm - ww - 3, px, wm + ww + 3, 2f, Theme.TEXT);
                }
            }
            if (nShown == 0) {
                t.text(c, "aucun sample pour ce filtre", r.centerX(), r.top + 60, 16, Theme.DIM, false, 0);
            }
        }
    }

    /**
     * Cells.up() ignores a release whose x is below this value.
     */
    private static final float CANCEL = -100000f;
}
