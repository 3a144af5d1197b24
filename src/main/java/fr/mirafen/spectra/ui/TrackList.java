/*
 * Builds the left column with one row per track type: a Name cell that selects the track, and M
 * and S buttons that toggle that track's mute and solo flags directly on ui.prj.tracks. Each Name
 * draws its own state on every frame: the selection tint, a trigger flash timed from ui.flash
 * against ui.now, the current sample label, and a level bar read from ui.engine.uiMeter. Layout
 * uses fixed pixel coordinates, with no measuring pass.
 */
package fr.mirafen.spectra.ui;

import android.graphics.Canvas;

import fr.mirafen.spectra.engine.Project;
import fr.mirafen.spectra.engine.Sample;
import fr.mirafen.spectra.engine.TrackType;

/**
 * Colonne gauche — les 12 pistes. Le NOM sélectionne la piste,
 * M / S sont les coupures tactiles (appui long sur S = solo exclusif).
 */
final class TrackList extends Group {

    TrackList(Ui ui) {
        super(ui);
        // Rows are 62 px tall from y=126, and each child is inset 3 px top and bottom, which gives
        // a 6 px gap. For example, row 1 spans 191 to 245.
        final float x0 = 8, y0 = 126, cellW = 224, cellH = 62;
        at(x0, y0, x0 + cellW, y0 + TrackType.COUNT * cellH);
        for (int i = 0; i < TrackType.COUNT; i++) {
            float ry = y0 + i * cellH + 3, rb = y0 + (i + 1) * cellH - 3;
            add(new Name(ui, i)).at(x0, ry, x0 + 142, rb);
            // The loop variable is copied into a final local so that the anonymous buttons can
            // capture it.
            final int trackIndex = i;
            add(new Btn(ui, "M") {
                @Override public boolean on() { return ui.prj.tracks[trackIndex].mute; }
                // A tap toggles only this track's mute, and other tracks are untouched.
                @Override public void tap() { ui.prj.tracks[trackIndex].mute = !ui.prj.tracks[trackIndex].mute; }
            }.color(Theme.AMBER).size(17)).at(x0 + 147, ry, x0 + 183, rb);
            add(new Btn(ui, "S") {
                @Override public boolean on() { return ui.prj.tracks[trackIndex].solo; }
                @Override public void tap() { ui.prj.tracks[trackIndex].solo = !ui.prj.tracks[trackIndex].solo; }
                // A long press clears the solo flag on every track and then sets it only on this
                // one.
                @Override public void longPress() {
                    // exclusif : seul le solo demandé reste actif
                    for (Project.Track t : ui.prj.tracks) t.solo = false;
                    ui.prj.tracks[trackIndex].solo = true;
                    ui.toast("Solo exclusif : " + ui.trackName(trackIndex));
                }
            }.color(Theme.CYAN).size(17)).at(x0 + 187, ry, x0 + 223, rb);
            ((Btn) kids.get(kids.size() - 1)).longMs = 500L;
        }
    }

    /** Nom de piste + pastille de déclenchement + échantillon courant + vu-mètre. */
    static final class Name extends Btn {
        final int trackIndex;
        Name(Ui ui, int t) { super(ui, null); this.trackIndex = t; }
        /**
         * The name cell stays lit while its track is the selected one.
         */
        @Override public boolean on() { return ui.track == trackIndex; }
        @Override public void tap() { ui.select(trackIndex); }

        @Override public void draw(Canvas c, Theme th) {
            boolean sel = ui.track == trackIndex;
            int col = TrackType.COLORS[trackIndex];
            Project.Track tk = ui.prj.tracks[trackIndex];

            // fond et contour selon la sélection
            th.fillRR(c, r, 8, sel ? Theme.alpha(col, 0x30) : Theme.SURF);
            th.strokeRR(c, r, 8, sel ? 2f : 1.2f, sel ? col : Theme.LINE);

            // pastille = flash de 160 ms au déclenchement
            long dt = ui.now - ui.flash[trackIndex];
            // dt is the number of ms since the last trigger. Within 160 ms the alpha fades
            // linearly from 255 to 0, so dt=40 gives k=0.75 and alpha 191. After that the pastille
            // rests at alpha 80.
            if (dt < 160) {
                float k = 1f - dt / 160f;
                th.fillRR(c, r.left + 3, r.top + 3, r.left + 11, r.bottom - 3, 3,
                        Theme.alpha(col, (int)(k * 255)));
            } else {
                th.fillRR(c, r.left + 3, r.top + 3, r.left + 11, r.bottom - 3, 3,
                        Theme.alpha(col, 80));
            }

            // A row dims when it is muted, or when some other track is soloed and this one is not.
            boolean dim = tk.mute || anySoloOther(ui, trackIndex);
            // nom et échantillon : une ligne chacun, taille auto-réduite
            float maxW = r.width() - 28;
            String name = tk.name;
            th.text(c, name, r.left + 20, r.top + 15,
                    th.fit(name, 17f, maxW, false), dim ? Theme.FAINT : (sel ? Theme.TEXT : Theme.DIM), false, -1);
            Sample s = ui.sampleOf(trackIndex);
            // A track with no sample shows a dash.
            String sub = s == null ? "—" : s.label;
            th.text(c, sub, r.left + 20, r.top + 33,
                    th.fit(sub, 11.5f, maxW, false), dim ? Theme.FAINT : Theme.alpha(col, 192), false, -1);

            // vu-mètre en bas (plage de 48 dB)
            float db = -60f;
            float lvl = ui.engine.uiMeter[trackIndex];
            // Levels at or below 1e-5 keep -60 dB, which avoids log10 of zero.
            if (lvl > 1e-5f) db = (float) Math.log10(lvl) * 20f;
            // The range -48..0 dB maps to 0..1, so -12 dB fills 0.75 of the bar. The fill turns
            // amber above -3 dB.
            float f = Math.max(0, Math.min(1, (db + 48) / 48f));
            float lx = r.left + 20, rx = r.right - 10, ry = r.bottom - 7;
            th.line(c, lx, ry, rx, ry, 4f, Theme.FAINT);
            if (f > 0) th.line(c, lx, ry, lx + (rx - lx) * f, ry, 4f, db > -3 ? Theme.AMBER : col);
        }

        private static boolean anySoloOther(Ui ui, int t) {
            boolean any = false;
            // This scans every track for a solo flag. It returns true only if some track is soloed
            // and track t is not.
            for (Project.Track x : ui.prj.tracks) any |= x.solo;
            return any && !ui.prj.tracks[t].solo;
        }
    }
}
