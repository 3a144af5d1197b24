package fr.mirafen.spectra.ui;

import android.graphics.Canvas;

/**
 * Glissière horizontale : un glissement déplace la valeur, un double appui
 * la remet à sa valeur par défaut.
 */
public class Slider extends W {

    public Val v;
    private int pid = -1;
    private float lastX, travel, rest;
    private long lastTap;
    private float cachedValue = Float.NaN;
    private String cText = "";

    public Slider(Ui ui, Val v) {
        super(ui);
        this.v = v;
    }

    @Override
    public boolean down(int id, float x, float y) {
        // Only one pointer at a time; a second finger is refused.
        if (pid >= 0) return false;
        pid = id;
        lastX = x;
        travel = 0;
        rest = 0;
        v.begin();
        return true;
    }

    @Override
    public void move(int id, float x, float y) {
        if (id != pid) return;
        float dx = x - lastX;
        lastX = x;
        travel += Math.abs(dx);
        // Sliding across 85% of the slider's width moves the value across its whole range, so the
        // value runs from 0 to 1. What the value's dead zone or rounding drops stays in rest, so
        // slow drags add up as quick ones do.
        float want = Val.clamp(v.get() + rest + dx / (r.width() * 0.85f));
        v.set(want);
        rest = want - v.get();
        ui.redraw();
    }

    @Override
    public void up(int id, float x, float y) {
        if (id != pid) return;
        pid = -1;
        // x vaut -1e6 lors d'une annulation : ce n'est pas un vrai appui
        if (travel < 8 && x > -100000) {
            if (ui.now - lastTap < 330) {
                v.set(v.def());
                lastTap = 0;
            } else
                lastTap = ui.now;
        }
        v.end();
        ui.redraw();
    }

    @Override
    public void draw(Canvas c, Theme th) {
        float cur = v.get();
        // The label is rebuilt only when the value changes, so text() is not called on every
        // frame.
        if (cur != cachedValue) {
            cachedValue = cur;
            cText = v.text();
        }
        int col = v.color();
        th.fillRR(c, r, 9, pid >= 0 ? Theme.SURF2 : Theme.SURF);
        th.strokeRR(c, r, 9, 1.2f, pid >= 0 ? col : Theme.LINE);
        float x0 = r.left + 14, x1 = r.right - 14, cy = r.top + r.height() * 0.68f;
        th.line(c, x0, cy, x1, cy, 6, Theme.FAINT);
        // px assumes a value between 0 and 1. A bipolar value is filled from the centre instead of
        // the left edge.
        float px = x0 + (x1 - x0) * cur;
        float from = v.bipolar() ? (x0 + x1) * 0.5f : x0;
        th.line(c, Math.min(from, px), cy, Math.max(from, px), cy, 6, col);
        if (v.bipolar())
            th.line(c, (x0 + x1) * 0.5f, cy - 9, (x0 + x1) * 0.5f, cy + 9, 2, Theme.DIM);
        th.fillRR(c, px - 7, cy - 13, px + 7, cy + 13, 4, Theme.TEXT);
        float ty = r.top + r.height() * 0.30f;
        th.text(c, v.label(), x0, ty, 15, Theme.DIM, false, -1);
        th.text(c, cText, x1, ty, 16, Theme.TEXT, false, 1);
    }
}
