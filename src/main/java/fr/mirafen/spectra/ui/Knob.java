/*
 * A touch-driven rotary control that edits a Val, either in discrete steps or continuously, and
 * draws it as a 270° arc with a pointer, a label and value text. down claims a single pointer,
 * calls v.begin and grabs the knob in the ui. move turns drag distance into value changes. up
 * treats a short drag as a tap, then calls v.end and releases the grab. draw caches the label and
 * value text and refreshes them only when the position, the Val or a derived key changes.
 */
package fr.mirafen.spectra.ui;

import android.graphics.Canvas;

public class Knob extends W {

    public Val v;
    /**
     * -1 means no pointer holds the knob; while one does, down refuses every other pointer.
     */
    private int pid = -1;
    /**
     * acc carries fractional drag between moves; travel sums absolute movement so up can tell a
     * tap from a drag.
     */
    private float lastX, lastY, acc, travel;
    private long lastTap;
    /**
     * NaN never equals any position, so the first draw always fills the text cache.
     */
    private float cV = Float.NaN;
    private Val cVal;
    private int cKey;
    private String cText = "", cLabel = "";

    public Knob(Ui ui, Val v) { super(ui); this.v = v; }

    @Override public boolean visible() { return v != null && v.shown(); }

    public boolean active() { return pid >= 0; }

    @Override public boolean down(int id, float x, float y) {
        // a missing or disabled value still consumes the touch
        if(v == null || !v.enabled()) return true;
        if(pid >= 0) return false;
        pid = id; lastX = x; lastY = y; travel = 0; acc = 0;
        v.begin();
        ui.knobGrab(this, true);
        return true;
    }
    @Override public void move(int id, float x, float y) {
        if(id != pid) return;
        float dx = x - lastX, dy = y - lastY;
        lastX = x; lastY = y; travel += Math.abs(dx) + Math.abs(dy);
        float d = (dx - dy); // right / up = increase
        int steps = v.steps();
        if(steps > 0) {
            // Pixels of drag per step, 300/steps clamped to 14..42: 5 steps gives 60 → 42, 30
            // steps gives 10 → 14.
            float sens = Math.max(14f, Math.min(42f, 300f / steps));
            acc += d / sens;
            while(acc >= 1f) { acc -= 1f; stepBy(+1); }
            while(acc <= -1f) { acc += 1f; stepBy(-1); }
        } else {
            // What the value's rounding drops stays in acc, so slow drags add up as quick ones do.
            float want = Val.clamp(v.get() + acc + d / 300f);
            v.set(want);
            acc = want - v.get();
        }
        ui.redraw();
    }
    private void stepBy(int dir) {
        int n = v.steps();
        // A position of exactly 1.0 maps to n, so it is pulled back to the last step; e.g. n=4
        // gives 4 → 3.
        int idx = (int)(v.get() * n);
        if(idx >= n) idx = n - 1;
        idx = Math.max(0, Math.min(n - 1, idx + dir));
        v.set((idx + 0.5f) / n);
    }
    @Override public void up(int id, float x, float y) {
        if(id != pid) return;
        pid = -1;
        // Under 8 px of total travel counts as a tap; an x at or below -100000 skips tap handling.
        if(travel < 8f && x > -100000f) {
            // A second tap within 330 ms resets the value; clearing lastTap keeps a third tap from
            // resetting again.
            if(ui.now - lastTap < 330) { v.reset(); lastTap = 0; }
            else {
                lastTap = ui.now;
                int n = v.steps();
                if(n > 0) {
                    int idx = (int)(v.get() * n);
                    if(idx >= n) idx = n - 1;
                    // A single tap advances one step and wraps from the last step to the first.
                    v.set((((idx + 1) % n) + 0.5f) / n);
                }
            }
        }
        v.end();
        ui.knobGrab(this, false);
        ui.redraw();
    }

    @Override public void draw(Canvas c, Theme th) {
        if(v == null) return;
        boolean on = v.enabled();
        float pos = v.get();
        // The key folds in the track, lock state and textKey, so the text is refetched when these
        // change even if the position does not.
        int tk = ui.track * 31 + (v.locked() ? 1 : 0) + v.textKey() * 7919;
        if(pos != cV || v != cVal || tk != cKey) { cV = pos; cVal = v; cKey = tk; cText = v.text(); cLabel = v.label(); }

        int col = !on ? Theme.FAINT : (v.locked() ? Theme.AMBER : v.color());
        float cx = r.centerX(), cy;
        float lblH = 22, valH = 24;
        float arH = r.height() - lblH - valH;
        float rad = Math.min(r.width() * 0.5f - 8f, arH * 0.5f - 4f);
        cy = r.top + lblH + arH * 0.5f;

        if(pid >= 0) th.fillRR(c, r, 10, Theme.alpha(col, 22));

        // label (top)
        th.text(c, cLabel, cx, r.top + lblH * 0.5f + 2, th.fit(cLabel, 15, r.width() - 6, false),
                on ? (v.locked() ? Theme.AMBER : Theme.DIM) : Theme.FAINT, false, 0);

        // arc geometry: start 135° (7:30), sweep 270°
        final float START = 135f, SWEEP = 270f;
        float sw = Math.max(4f, rad * 0.16f);
        th.arc(c, cx, cy, rad, START, SWEEP, sw, Theme.FAINT);
        int steps = v.steps();
        float vAngle = START + SWEEP * pos;
        if(steps > 0) {
            // tick dots
            if(steps <= 24) {
                for(int i = 0; i < steps; i++) {
                    double a = Math.toRadians(START + SWEEP * (i + 0.5f) / steps);
                    th.fillCircle(c, cx + (float)Math.cos(a) * (rad + sw * 1.4f), cy + (float)Math.sin(a) * (rad + sw * 1.4f), 1.6f, Theme.LINE);
                }
            }
            float seg = SWEEP / steps;
            // Only the current step's segment is lit, inset 1° on each side and never narrower
            // than 2°.
            int idx = (int)(pos * steps); if(idx >= steps) idx = steps - 1;
            th.arc(c, cx, cy, rad, START + idx * seg + 1, Math.max(2f, seg - 2), sw, col);
        } else if(on) {
            // Bipolar values fill from the arc's middle (270°) toward the pointer.
            float from = v.bipolar() ? START + SWEEP * 0.5f : START;
            float toA = vAngle;
            // Arcs under half a degree are skipped.
            if(Math.abs(toA - from) > 0.5f) th.arc(c, cx, cy, rad, Math.min(from, toA), Math.abs(toA - from), sw, col);
        }
        // pointer
        double pa = Math.toRadians(vAngle);
        float px = cx + (float)Math.cos(pa) * rad * 0.62f, py = cy + (float)Math.sin(pa) * rad * 0.62f;
        th.fillCircle(c, cx, cy, rad * 0.74f, Theme.SURF2);
        th.line(c, cx, cy, px, py, Math.max(3f, rad * 0.12f), on ? Theme.TEXT : Theme.FAINT);

        if(v.locked()) th.lock(c, r.right - 13, r.top + 13, 16, Theme.AMBER);

        // value text (bottom)
        th.text(c, cText, cx, r.bottom - valH * 0.5f, th.fit(cText, 17, r.width() - 4, false),
                on ? Theme.TEXT : Theme.FAINT, false, 0);
    }
}
