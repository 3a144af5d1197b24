/*
 * A modal panel that points one routing slot at a track or MASTER and one of its parameters.
 * open() stores the route index and preselects its current track. The left buttons change
 * pickTrack, and the right column's NP buttons map slots to parameter indices through paramIndex;
 * slots that map to −1 are hidden. Tapping a parameter writes track and param into
 * ui.prj.routes[route], fills in a default source and amount, and closes. route −1 means closed.
 */
package fr.mirafen.spectra.ui;

import android.graphics.Canvas;

import fr.mirafen.spectra.engine.Project;
import fr.mirafen.spectra.engine.ProjectIO;
import fr.mirafen.spectra.engine.TrackType;

/**
 * Sélecteur de cible d'un routage : 13 pistes (colonne gauche) et
 * les paramètres de la piste choisie (colonne droite).
 */
final class Picker extends Group {

    static final int NP = 17;
    /**
     * Index into ui.prj.routes being edited, or −1 while closed.
     */
    private int route = -1, pickTrack;

    int paramIndex(int slot) {
        // For indices at or past Route.GLOBAL, slots map one to one onto GLOBAL_PARAMS and the
        // extra slots hide. For tracks, slot s maps to parameter s+1, so parameter 0 is never
        // offered.
        if (pickTrack >= Project.Route.GLOBAL) return slot >= ProjectIO.GLOBAL_PARAMS.length ? -1 : slot;
        if (slot < 15) return slot + 1;
        return slot == 15 ? 16 : 17;
    }

    Picker(Ui ui) {
        super(ui);
        at(1056, 80, 1592, 870);
        // 13 rows over 660 px, about 50.8 px each, with a 4 px gap below each.
        float th = (800 - 140) / 13f;
        for (int t = 0; t <= 12; t++) {
            int tt = t;
            add(new Btn(ui, null) {
                @Override public String text() {
                    // Tracks are shown 1-based with their names; other indices read MASTER.
                    return tt < Project.Route.GLOBAL ? (tt + 1) + " " + ui.trackName(tt) : "MASTER"; }
                @Override public boolean on() { return pickTrack == tt; }
                @Override public void tap() { pickTrack = tt; }
            }.size(15).color(t < Project.Route.GLOBAL ? TrackType.COLORS[t] : Theme.TEXT))
                    .at(1066, 140 + t * th, 1246, 140 + (t + 1) * th - 4);
        }
        float ph = (800 - 140) / (float) NP;
        for (int p = 0; p < NP; p++) {
            int pr = p;
            add(new Btn(ui, null) {
                @Override public boolean visible() { return paramIndex(pr) >= 0; }
                @Override public boolean on() {
                    // While closed, route is −1, so routes[0] is read instead to keep the index in
                    // range.
                    Project.Route r = ui.prj.routes[route < 0 ? 0 : route];
                    return r.track == pickTrack && r.param == paramIndex(pr);
                }
                @Override public String text() {
                    int pi = paramIndex(pr);
                    return pi < 0 ? "" : ProjectIO.routeParamName(pickTrack, pi);
                }
                @Override public void tap() {
                    int pi = paramIndex(pr);
                    // Ignores hidden slots and taps while closed.
                    if (pi < 0 || route < 0) return;
                    Project.Route r = ui.prj.routes[route];
                    r.track = pickTrack;
                    r.param = pi;
                    // A route without a source gets source 0, and a zero amount becomes 0.5, so a
                    // newly targeted route acts at once.
                    if (r.src < 0) r.src = 0;
                    if (r.amount == 0) r.amount = 0.5f;
                    close();
                    ui.redraw();
                }
            }.size(15).color(Theme.VIOLET)).at(1260, 140 + p * ph, 1582, 140 + (p + 1) * ph - 4);
        }
        add(new Btn(ui, "ANNULER") {
            @Override public void tap() { close(); }
        }.size(16)).at(1392, 812, 1582, 862);
    }

    void open(int r) {
        route = r;
        // Clamps the stored track to the buttons 0..12; an unset negative track preselects track
        // 0.
        pickTrack = Math.max(0, Math.min(12, ui.prj.routes[r].track));
        ui.redraw();
    }

    void close() {
        route = -1;
        ui.redraw();
    }

    @Override public boolean visible() { return route >= 0; }
    @Override protected boolean swallow() { return true; }

    @Override
    public void draw(Canvas c, Theme th) {
        // fond presque opaque : les panneaux dessous ne transparaissent guère
        th.fillRR(c, r, 12, 0xF80F120C);
        th.strokeRR(c, r, 12, 2, Theme.VIOLET);
        th.text(c, "CIBLE DU ROUTAGE " + (route + 1), r.left + 16, r.top + 30,
                20, Theme.TEXT, true, -1);
        super.draw(c, th);
    }
}
