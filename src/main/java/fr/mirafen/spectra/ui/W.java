package fr.mirafen.spectra.ui;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Élément d'interface : rectangle, dessin et interaction multi-doigt.
 */
public abstract class W {
    /**
     * Each widget keeps its own RectF, set by at(), and the draw methods read it directly.
     */
    public final RectF r = new RectF();
    /** Marge de touche (px). */
    public float slop = 3f;
    protected final Ui ui;

    protected W(Ui ui) { this.ui = ui; }

    /** Rectangle d'un coup — pas de layout, on positionne tout à la main. */
    public W at(float l, float t, float r, float b) {
        // Returns this so the call can be chained after add(...).
        this.r.set(l, t, r, b); return this;
    }

    public abstract void draw(Canvas c, Theme th);

    public boolean visible() { return true; }

    public boolean hit(float x, float y) {
        // The zone is widened by slop on every side, and the edges count as inside.
        return x >= r.left - slop && x <= r.right + slop
                && y >= r.top - slop && y <= r.bottom + slop;
    }

    /** Appui. Retourner true capture le pointeur. */
    public boolean down(int id, float x, float y) { return false; }
    /**
     * These are called only for a pointer already captured by down, under the identifier id.
     */
    public void move(int id, float x, float y) { }
    public void up(int id, float x, float y) { }
    /** Interruption sans relâchement réel : relâche hors de toute zone. */
    public void cancel(int id) { up(id, -1e6f, -1e6f); }

    /**
     * Called on a timer with the current time, for example to detect a long press. By default it
     * does nothing.
     */
    public void hold(long now) { }
}
