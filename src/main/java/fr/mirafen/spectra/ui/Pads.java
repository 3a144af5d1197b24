/*
 * Lays out a 4×3 grid of pads above a two-octave keyboard and turns multitouch pointer events into
 * auditions on the Ui. A touch on a pad plays that track's last note, and a touch on a key plays
 * the selected track through keyToNote; in both cases velocity rises toward the top of the area.
 * Arrays indexed by pointer id remember what each finger holds. This lets move glide between keys
 * and lets up stop a sound only when no other finger holds the same track or pad. Touches above
 * the pads go to the Group's octave buttons.
 */
package fr.mirafen.spectra.ui;

import android.graphics.Canvas;

import fr.mirafen.spectra.engine.Sample;
import fr.mirafen.spectra.engine.TrackType;

import java.util.Arrays;

/**
 * Panneau central : 12 pads et un clavier mélodique de deux octaves
 * (touches noires comprises). Chaque pad joue sa piste, le clavier joue
 * la piste sélectionnée.
 */
final class Pads extends Group {

    // zones verticales : pads puis clavier
    static final float PAD_T = 126, PAD_B = 596;
    static final float KEY_T = 606, KEY_B = 870;
    static final int WHITE = 14; // deux octaves
    /**
     * Semitone offsets of the seven white keys within an octave, indexed by white key position.
     */
    private static final int[] WHITE_OFF = {0, 2, 4, 5, 7, 9, 11};
    private static final int[] BLACK_AFTER = {0, 1, 3, 4, 5};  // entre blancs 0/1,1/2,3/4,4/5,5/6
    /**
     * Read alongside BLACK_AFTER: black key k sits on the right edge of white key BLACK_AFTER[k]
     * and plays semitone BLACK_OFF[k].
     */
    private static final int[] BLACK_OFF = {1, 3, 6, 8, 10};

    /**
     * Indexed by pointer id (0..63): the pad each pointer holds, or -1.
     */
    private final int[] padPid = new int[64];
    /**
     * Note of the key each pointer holds, or -1; isDown and draw read it to light keys.
     */
    private final int[] keyPid = new int[64];
    /**
     * Track captured at touch down, so later changes to ui.track don't redirect a glide or its
     * note-off.
     */
    private final int[] keyTrack = new int[64];
    // note jouée par chaque pointeur posé sur un pad
    private final int[] padHeldNote = new int[64];

    Pads(Ui ui) {
        super(ui);
        at(240, 80, 1046, KEY_B);
        Arrays.fill(padPid, -1);
        Arrays.fill(keyPid, -1);
        add(new Btn(ui, "OCT \u2212") {
            @Override
            public void tap() {
                // Octave stays in 0..7; with base (octave+1)*12 the highest key is 96+23 = 119,
                // inside the 0..127 note range.
                ui.octave = Math.max(0, ui.octave - 1);
            }
        }.size(15)).at(860, 82, 944, 118);
        add(new Btn(ui, "OCT +") {
            @Override
            public void tap() {
                ui.octave = Math.min(7, ui.octave + 1);
            }
        }.size(15)).at(954, 82, 1042, 118);
    }

    @Override public boolean visible() { return ui.padsVisible(); }

    /**
     * Four columns across 806 px with three 8 px gaps: (806−24)/4 = 195.5 px per pad.
     */
    private static float padW() { return (1046 - 240 - 8 * 3) / 4f; }
    /**
     * Three rows over 470 px with two gaps: (470−16)/3 ≈ 151.3 px.
     */
    private static float padH() { return (PAD_B - PAD_T - 8 * 2) / 3f; }

    private int padAt(float x, float y) {
        if (y < PAD_T || y > PAD_B) return -1;
        // Each cell spans a pad plus the gap after it, so a touch in a gap counts for the pad to
        // its left or above; x = 640 gives 400/203.5 = 1.96, column 1.
        int cx = (int) ((x - 240) / (padW() + 8));
        int cy = (int) ((y - PAD_T) / (padH() + 8));
        if (cx < 0 || cx > 3 || cy < 0 || cy > 2) return -1;
        return cy * 4 + cx;
    }

    private int keyAt(float x, float y) {
        if (y < KEY_T || y > KEY_B) return -1;
        // Lowest key's note: octave 3 gives 48.
        int base = (ui.octave + 1) * 12;
        // 806/14 ≈ 57.6 px per white key.
        float kw = (1046f - 240) / WHITE;
        // Black keys cover the upper 60% and overlap the whites, so they are tested first.
        if (y < KEY_T + (KEY_B - KEY_T) * 0.6f) { // zone noires (prioritaire)
            for (int o = 0; o < 2; o++)
                for (int k = 0; k < 5; k++) {
                    // Centre of the black key on the boundary after its white key: o=0, k=0 gives
                    // 240 + 57.6 ≈ 297.6; the key is 0.64 white keys wide.
                    float c = 240 + (o * 7 + BLACK_AFTER[k] + 1) * kw;
                    if (x >= c - kw * 0.32f && x <= c + kw * 0.32f) return base + o * 12 + BLACK_OFF[k];
                }
        }
        int w = (int) ((x - 240) / kw);
        if (w < 0 || w >= WHITE) return -1;
        // w/7 picks the octave and w%7 the white key: x = 500 gives w = 4, note base + 7.
        return base + (w / 7) * 12 + WHITE_OFF[w % 7];
    }

    private int velAt(float y, float t, float h) {
        // 127 at the top edge, falling by 80 over the height to 47 at the bottom, clamped to
        // 40..127; mid-height gives 87.
        return Math.max(40, Math.min(127, Math.round(127 - (y - t) / h * 80)));
    }

    @Override
    public boolean down(int pid, float x, float y) {
        if (y < PAD_T) return super.down(pid, x, y);
        int p = padAt(x, y);
        if (p >= 0) {
            // Top of the touched pad's row, so velocity is measured within that pad.
            float t = PAD_T + (p / 4) * (padH() + 8);
            int note = ui.lastNote[p];
            ui.audition(p, note, velAt(y, t, padH()));
            padPid[pid] = p;
            padHeldNote[pid] = note;
            ui.haptic();
            return true;
        }
        int k = keyAt(x, y);
        // Misses around the keys are still consumed rather than passed on.
        if (k < 0 || k >= 128) return y >= PAD_T;
        keyPid[pid] = k;
        keyTrack[pid] = ui.track;
        // The note is stored in lastNote so this track's pad replays it.
        int n = ui.keyToNote(ui.track, k);
        ui.lastNote[ui.track] = n;
        ui.audition(ui.track, n, velAt(y, KEY_T, KEY_B - KEY_T));
        return true;
    }

    @Override
    public void move(int pid, float x, float y) {
        if (keyPid[pid] >= 0) {
            // glissando : on passe de touche en touche
            int k = keyAt(x, y);
            // Only a change of key retriggers; a slide has no strike height, so velocity is fixed
            // at 100.
            if (k >= 0 && k != keyPid[pid] && k < 128) {
                keyPid[pid] = k;
                int n = ui.keyToNote(keyTrack[pid], k);
                ui.lastNote[keyTrack[pid]] = n;
                ui.audition(keyTrack[pid], n, 100);
                ui.redraw();
            }
        } else if (padPid[pid] < 0) super.move(pid, x, y);
    }

    @Override
    public void up(int pid, float x, float y) {
        if (keyPid[pid] >= 0) {
            int t = keyTrack[pid];
            keyPid[pid] = -1;
            boolean held = false;
            // Note-off is sent only when no other pointer still holds a key on the same track, so
            // lifting one finger of a chord keeps the rest sounding.
            for (int i = 0; i < keyPid.length; i++)
                held |= keyPid[i] >= 0 && keyTrack[i] == t;
            if (!held) ui.auditionOff(t);
        } else if (padPid[pid] >= 0) {
            int old = padPid[pid];
            padPid[pid] = -1;
            boolean held = false;
            // Same rule for pads: the pad stops only once no pointer holds it.
            for (int i = 0; i < padPid.length; i++) held |= padPid[i] == old;
            if (!held) ui.auditionOff(old);
        } else super.up(pid, x, y);
    }

    @Override
    public void cancelAll() {
        // Held keys and pads are released first, with a far-off point, so their sounds stop before
        // the children are cancelled.
        for (int i = 0; i < 64; i++) if (keyPid[i] >= 0 || padPid[i] >= 0) up(i, -1e6f, -1e6f);
        super.cancelAll();
    }

    @Override
    public void cancel(int pid) {
        // The −1e6 coordinates mark a cancel; Slider, for one, skips its double-tap check on such
        // an up.
        up(pid, -1e6f, -1e6f);
    }

    @Override
    public void draw(Canvas c, Theme th) {
        th.text(c, "PADS", 244, 100, 19, Theme.TEXT, true, -1);
        Sample s = ui.sampleOf(ui.track);
        // Shows where the selected sample's original pitch sits, or C4 when it has no root.
        String hint = "haut du pad = fort · clavier : " + ui.trackName(ui.track)
                + (s != null && s.root >= 0 ? " · hauteur d'origine sur " + Grid.NOTE[s.root]
                : " · hauteur d'origine sur C4");
        th.text(c, hint, 336, 100, th.fit(hint, 15, 750, false), Theme.DIM, false, -1);
        super.draw(c, th);

        float pw = padW(), ph = padH();
        for (int i = 0; i < TrackType.COUNT; i++) {
            int col = i % 4, row = i / 4;
            float l = 240 + col * (pw + 8), t = PAD_T + row * (ph + 8);
            int trackColor = TrackType.COLORS[i];
            // After a hit the pad fades while since < 180: alpha 144 at 0, 96 at 90, then the
            // plain surface.
            long since = ui.now - ui.flash[i];
            boolean held = false;
            for (int v : padPid) held |= v == i;
            int bg = held ? Theme.alpha(trackColor, 144) :
                    since < 180 ? Theme.alpha(trackColor, 48 + (int) (96 * (1 - since / 180f))) : Theme.SURF;
            th.fillRR(c, l, t, l + pw, t + ph, 12, bg);
            th.strokeRR(c, l, t, l + pw, t + ph, 12, i == ui.track ? 2.5f : 1.4f,
                    i == ui.track ? trackColor : Theme.alpha(trackColor, 128));
            String n = ui.trackName(i);
            th.text(c, n, l + 16, t + 26, th.fit(n, 22, pw - 90, false), held ? Theme.BG : trackColor, false, -1);
            Sample sm = ui.sampleOf(i);
            if (sm != null)
                th.text(c, sm.label, l + 16, t + 54, th.fit(sm.label, 14, pw - 30, false),
                        held ? Theme.BG : Theme.DIM, false, -1);
            th.line(c, l + 16, t + ph - 18, l + pw - 16, t + ph - 18, 3, Theme.alpha(trackColor, 64));
            if (ui.prj.tracks[i].mute)
                th.text(c, "MUTE", l + pw - 14, t + 26, 14, Theme.AMBER, false, 1);
        }
        int base = (ui.octave + 1) * 12;
        int acc = TrackType.COLORS[ui.track];
        float kw = (1046f - 240) / WHITE;
        for (int w = 0; w < WHITE; w++) {
            int n = base + (w / 7) * 12 + WHITE_OFF[w % 7];
            boolean d = isDown(n);
            float l = 240 + w * kw + 1.5f, r = l + kw - 3;
            // The key at Ui.refNote is tinted toward the track colour and always labelled.
            boolean ref = n == Ui.refNote(s);
            th.fillRR(c, l, KEY_T, r, KEY_B, 6,
                    d ? acc : (ref ? Theme.mix(0xFFC9D2BC, acc, 0.35f) : 0xFFC9D2BC));
            if (w % 7 == 0 || ref)
                th.text(c, Grid.NOTE[Math.min(127, n)], (l + r) / 2, KEY_T + 246, 14,
                        Theme.BG, false, 0);
        }
        for (int o = 0; o < 2; o++)
            for (int k = 0; k < 5; k++) {
                int n = o * 12 + base + BLACK_OFF[k];
                // Same geometry as keyAt, so drawn and touchable black keys match.
                float cx = 240 + (o * 7 + BLACK_AFTER[k] + 1) * kw;
                th.fillRR(c, cx - kw * 0.32f, KEY_T, cx + kw * 0.32f, KEY_T + (KEY_B - KEY_T) * 0.6f,
                        5, isDown(n) ? acc : 0xFF141810);
            }
    }

    private boolean isDown(int n) {
        for (int v : keyPid) if (v == n) return true;
        return false;
    }
}
