/*
 * Routes touches to child widgets and remembers, for each pointer id up to 64, which child took
 * the down so that later move, up, cancel and hold reach that child alone. Children are tried from
 * last added to first and drawn in the order added, so later children paint on top and win
 * overlapping hits.
 */
package fr.mirafen.spectra.ui;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Arrays;

/** Conteneur : route les événements tactiles vers les enfants, capture le pointeur entre down et up. */
public class Group extends W {

    protected final ArrayList<W> kids = new ArrayList<>();
    /**
     * Child that captured each pointer id, or null.
     */
    private final W[] cap = new W[64];

    public Group(Ui ui) { super(ui); }

    public <T extends W> T add(T w) { kids.add(w); return w; }
    public void clear() { kids.clear(); Arrays.fill(cap, null); }

    /** Vrai : un down sur fond de groupe est absorbé même si aucun enfant ne le prend. */
    protected boolean swallow() { return false; }

    @Override
    public boolean down(int p, float x, float y) {
        // Last-added children are tried first, matching the drawing order.
        for (int i = kids.size() - 1; i >= 0; i--) {
            W k = kids.get(i);
            if (k.visible() && k.hit(x, y) && k.down(p, x, y)) {
                cap[p] = k;
                return true;
            }
        }
        // No child took the touch; subclasses may absorb it anyway.
        return swallow();
    }

    @Override
    public void move(int p, float x, float y) {
        W k = cap[p];
        if (k != null) k.move(p, x, y);
    }

    @Override
    public void up(int p, float x, float y) {
        W k = cap[p];
        // The slot is cleared before the child's up runs.
        cap[p] = null;
        if (k != null) k.up(p, x, y);
    }

    @Override
    public void cancel(int p) {
        W k = cap[p];
        cap[p] = null;
        if (k != null) k.cancel(p);
    }

    @Override
    public void hold(long now) {
        // Only children holding a pointer receive hold polls, so a button's long-press timer runs
        // only while it is pressed.
        for (int i = 0; i < cap.length; i++)
            if (cap[i] != null) cap[i].hold(now);
    }

    /** Annule tous les pointeurs capturés. */
    public void cancelAll() {
        for (int i = 0; i < cap.length; i++)
            if (cap[i] != null) {
                W k = cap[i];
                // The slot is cleared before the child's cancel runs.
                cap[i] = null;
                k.cancel(i);
            }
    }

    @Override
    public void draw(Canvas c, Theme t) {
        for (int i = 0; i < kids.size(); i++) {
            W k = kids.get(i);
            if (k.visible()) k.draw(c, t);
        }
    }
}
