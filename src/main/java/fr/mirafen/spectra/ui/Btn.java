/*
 * Draws a rounded button with an optional vector icon and a fitted label, and turns one captured
 * pointer into press, tap, long-press and release callbacks. down() claims a single pointer and
 * stamps its start time; move() marks the touch as outside once it strays more than 40 units past
 * the bounds; up() fires tap() only if the finger stayed near, lifts inside the hit area and no
 * long press fired, then calls release(). longPress() fires only if hold() is polled with the
 * current time while the pointer is down. Subclasses override the state hooks (on, enabled, text,
 * tint, dimmed, blink) that draw() reads on every frame.
 */
package fr.mirafen.spectra.ui;

import android.graphics.Canvas;

/** Bouton générique : icône vectorielle, relâchement hors-zone = annulation,
 *  état {@link #pressed()} pour le maintien. */
public class Btn extends W {

    // Icônes (tracées en vectoriel)
    public static final int ICON_NONE = 0, ICON_PLAY = 1, ICON_STOP = 2, ICON_REC = 3, ICON_MENU = 4,
            ICON_LOCK = 5, ICON_CHAIN = 6, ICON_LEFT = 7, ICON_RIGHT = 8, ICON_UP = 9,
            ICON_DOWN = 10, ICON_CLOSE = 11;

    public int icon = ICON_NONE;
    public String label;
    public int color = Theme.ACID;
    public float size = 18f;
    /** &gt; 0 : déclenche {@link #longPress()} au bout de {@code longMs} ms. */
    public long longMs;
    /**
     * Passed unchanged to the theme's fit() and text() calls for the label.
     */
    public boolean display;

    /**
     * Pointer id that owns this button, or -1 when free; pressed() and the hold timer both key off
     * it.
     */
    protected int pid = -1;
    protected boolean inside, longDone;
    /**
     * Value of ui.now at the last accepted down, the origin for the long-press delay.
     */
    protected long downAt;

    public Btn(Ui ui, String label) { super(ui); this.label = label; }

    public Btn icon(int i) { icon = i; return this; }
    public Btn color(int c) { color = c; return this; }
    public Btn size(float s) { size = s; return this; }

    /** État allumé (couleur d'accent). */
    public boolean on() { return false; }
    public boolean enabled() { return true; }
    /** Libellé affiché — peut être dynamique. */
    public String text() { return label; }
    /** Couleur d'accent selon l'état. */
    public int tint() { return color; }
    /** Texte atténué quand éteint (libellés informatifs). */
    public boolean dimmed() { return false; }
    /** Clignotement de l'état allumé. */
    public boolean blink() { return false; }

    /** Action déclenchée au relâchement dans la zone. */
    public void tap() {}
    /** Mise en doigt. */
    public void press() {}
    /** Tout relâchement (tap déclenché ou non). */
    public void release() {}
    public void longPress() {}

    public boolean pressed() { return pid >= 0; }

    @Override
    public boolean down(int pointer, float x, float y) {
        // un bouton désactivé absorbe quand même le toucher
        if (!enabled()) return true;
        // A second finger is refused while the first one still owns the button, so it cannot steal
        // the press.
        if (pid >= 0) return false;
        pid = pointer;
        downAt = ui.now;
        longDone = false;
        // Reset on each down; once move() clears it, it stays false until the next down, even if
        // the finger comes back.
        inside = true;
        press();
        ui.haptic();
        return true;
    }

    @Override
    public void move(int p, float x, float y) {
        if (p != pid) return;
        // The 40-unit slack keeps small drifts from cancelling the tap; a finger 41 units above
        // the top edge disarms it.
        if (x < r.left - 40 || x > r.right + 40
                || y < r.top - 40 || y > r.bottom + 40) inside = false;
    }

    @Override
    public void up(int p, float x, float y) {
        if (p != pid) return;
        pid = -1;
        // longDone suppresses the tap after a long press, and hit() demands the lift lands inside
        // the real bounds, not the slack zone.
        if (!longDone && inside && hit(x, y)) tap();
        release();
    }

    @Override
    public void hold(long now) {
        // Fires once per press: with longMs 500 and downAt 1000, the first poll at now >= 1500
        // triggers it and longDone blocks repeats.
        if (pid >= 0 && longMs > 0 && !longDone && now - downAt >= longMs) {
            longDone = true;
            longPress();
            ui.haptic();
        }
    }

    @Override
    public void draw(Canvas c, Theme t) {
        boolean en = enabled();
        boolean lit = on();
        int tint = tint();
        // Inverts the lit state on even 220-unit slices of ui.now, so a blinking button flips
        // every 220 ms: 0–219 inverted, 220–439 normal.
        if (blink() && (ui.now / 220 & 1) == 0) lit = !lit;
        // Corner radius is 20% of the height, capped at 9: a 34-high button gets 6.8, a 60-high
        // one gets 9.
        float rad = Math.min(9, r.height() * 0.2f);
        // Lit buttons fill with the tint at alpha 112 while pressed and 58 otherwise; unlit ones
        // use the two surface shades.
        int bg = lit ? Theme.alpha(tint, pressed() ? 112 : 58)
                : (pressed() ? Theme.SURF2 : Theme.SURF);
        t.fillRR(c, r, rad, bg);
        t.strokeRR(c, r, rad, lit ? 2f : 1.2f, lit ? tint : (pressed() ? Theme.DIM : Theme.LINE));

        // Priority for the foreground: disabled beats lit, lit beats dimmed.
        int fg = !en ? Theme.FAINT : lit ? tint : (dimmed() ? Theme.DIM : Theme.TEXT);
        float cx = r.centerX(), cy = r.centerY();
        String txt = text();
        if (icon != ICON_NONE) {
            // With a label, the icon moves to the left edge: a 200×44 button gives isz 18.48 and
            // cx = left + 17.6.
            float isz = Math.min(r.height(), r.width()) * 0.42f;
            if (txt != null && txt.length() > 0) cx = r.left + isz * 0.95f;
            drawIcon(c, t, icon, cx, cy, isz, fg);
            if (txt != null && txt.length() > 0) {
                // The label is centred in the span from just right of the icon to 6 units before
                // the right edge, shrunk by fit() to that width.
                float tx = cx + isz * 0.8f;
                float w = r.right - tx - 6;
                t.text(c, txt, tx + w / 2f, cy, t.fit(txt, size, w, display), fg, display, 0);
            }
        } else if (txt != null) {
            t.text(c, txt, cx, cy, t.fit(txt, size, r.width() - 10, display), fg, display, 0);
        }
    }

    /** Icône vectorielle tracée dans un carré (cx, cy) de taille s. */
    static void drawIcon(Canvas c, Theme t, int icon, float cx, float cy, float s, int color) {
        switch (icon) {
            case ICON_PLAY:
                // The play triangle is nudged right by 6% of the icon size; the last argument of
                // tri() picks the direction, 0 right, 1 left, 2 up, 3 down, as the arrow cases
                // below use it.
                t.tri(c, cx + s * 0.06f, cy, s, 0, color);
                break;
            case ICON_STOP:
                t.stop(c, cx, cy, s, color);
                break;
            case ICON_REC:
                t.fillCircle(c, cx, cy, s * 0.38f, color);
                break;
            case ICON_MENU:
                t.burger(c, cx, cy, s, color);
                break;
            case ICON_LOCK:
                t.lock(c, cx, cy, s, color);
                break;
            case ICON_CHAIN:
                t.chain(c, cx, cy, s, color);
                break;
            case ICON_LEFT:
                t.tri(c, cx, cy, s * 0.8f, 1, color);
                break;
            case ICON_RIGHT:
                t.tri(c, cx, cy, s * 0.8f, 0, color);
                break;
            case ICON_UP:
                t.tri(c, cx, cy, s * 0.8f, 2, color);
                break;
            case ICON_DOWN:
                t.tri(c, cx, cy, s * 0.8f, 3, color);
                break;
            case ICON_CLOSE:
                // Two diagonals, each spanning 0.68 of the icon size with a stroke of 0.12 of it,
                // form the close cross.
                t.line(c, cx - s * 0.34f, cy - s * 0.34f, cx + s * 0.34f, cy + s * 0.34f, s * 0.12f, color);
                t.line(c, cx - s * 0.34f, cy + s * 0.34f, cx + s * 0.34f, cy - s * 0.34f, s * 0.12f, color);
                break;
            default:
                break;
        }
    }
}
