/*
 * Holds a fixed colour palette and packs or blends ARGB colour ints through bit shifts. A Theme
 * instance owns two Paints: p draws shapes and symbols, and t draws text. Every drawing method
 * sets p's style, stroke width and colour itself before it draws, so no call depends on a setting
 * left behind by another. The overloads that take plain coordinates and the arc method write into
 * the one scratch RectF, and tri writes into the one scratch Path. Composite symbols such as the
 * gear, lock and chain are built from the primitive methods above them.
 */
package fr.mirafen.spectra.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Palette et primitives de dessin de l'UI (formes, texte, symboles).
 */
public final class Theme {

    /* Palette */
    public static final int BG     = 0xFF0A0C09;
    public static final int PANEL  = 0xFF0F120C;
    public static final int SURF   = 0xFF161B11;
    public static final int SURF2  = 0xFF20271A;
    public static final int LINE   = 0xFF252D1E;
    public static final int TEXT   = 0xFFDDE7CF;
    public static final int DIM    = 0xFF7D8A6B; // gris d'étiquette
    public static final int FAINT  = 0xFF343D2B;
    public static final int ACID   = 0xFFC8FF3A; // actif = lumière
    public static final int AMBER  = 0xFFFFB43A;
    public static final int CYAN   = 0xFF3AC8FF; // solo = lumière
    public static final int VIOLET = 0xFFAE95FF;
    public static final int MAGENTA= 0xFFFF52D9;
    public static final int RED    = 0xFFFF4D3A; // REC/danger = chaleur

    /** Assombrit les composantes RVB d'un facteur [f], alpha conservé. */
    public static int dim(int rgb, float f) {
        // Each RGB channel is multiplied by f and the fraction is dropped; shift binds tighter
        // than OR, so each channel lands in its own byte. For example, dim(0xFF808080, 0.5f) gives
        // 0xFF404040.
        return (rgb & 0xFF000000) | (int)(((rgb >> 16) & 255) * f) << 16
                | (int)(((rgb >> 8) & 255) * f) << 8 | (int)((rgb & 255) * f);
    }
    /** Mélange linéaire de [a] vers [b], résultat opaque. */
    public static int mix(int a, int b, float t) {
        // Each channel moves from a toward b by t, and the fraction is dropped; the alpha of both
        // inputs is discarded.
        int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        // For example, mixing 0x000000 and 0xFFFFFF at t=0.5 gives 127.5 per channel, truncated to
        // 0xFF7F7F7F.
        return 0xFF000000
                | ((int)(ar + (((b >> 16) & 255) - ar) * t) << 16)
                | ((int)(ag + (((b >> 8) & 255) - ag) * t) << 8)
                | (int)(ab + ((b & 255) - ab) * t);
    }
    /** Couleur translucide ([a] 0..255). */
    public static int alpha(int rgb, int a) { return ((a & 255) << 24) | (rgb & 0xFFFFFF); }

    public final Typeface display, label;
    /**
     * This paint is shared by all shape calls, and each call overwrites its style, width and
     * colour.
     */
    public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The text paint is fully reconfigured by prep before each text draw or measurement.
     */
    public final Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This scratch path is reset and reused by every tri call.
     */
    private final Path path = new Path();
    /**
     * This scratch rectangle is overwritten by the coordinate overloads and by arc, so its
     * contents are only valid inside one call.
     */
    private final RectF tmp = new RectF();

    public Theme(Typeface display, Typeface label) {
        this.display = display; this.label = label;
        // Round caps are set once here and never changed, which rounds the ends of line(), gear
        // spokes and burger bars.
        p.setStrokeCap(Paint.Cap.ROUND);
        t.setTypeface(label);
    }

    /* ---- éléments de base ---- */
    public void fillRect(Canvas c, float l, float t, float r, float b, int col) {
        p.setStyle(Paint.Style.FILL); p.setColor(col);
        c.drawRect(l, t, r, b, p);
    }

    public void fillRR(Canvas c, RectF r, float rad, int col) {
        p.setStyle(Paint.Style.FILL); p.setColor(col);
        c.drawRoundRect(r, rad, rad, p);
    }

    public void fillRR(Canvas c, float l, float t, float r, float b, float rad, int col) {
        // The edges are copied into tmp and passed to the RectF overload, so the caller needs no
        // rectangle of its own.
        tmp.set(l, t, r, b); fillRR(c, tmp, rad, col);
    }

    public void strokeRR(Canvas c, RectF r, float rad, float wPx, int col) {
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(wPx); p.setColor(col);
        c.drawRoundRect(r, rad, rad, p);
    }

    public void strokeRR(Canvas c, float l, float t, float r, float b, float rad, float wPx, int col) {
        tmp.set(l, t, r, b); strokeRR(c, tmp, rad, wPx, col);
    }

    public void fillCircle(Canvas c, float cx, float cy, float r, int col) {
        p.setStyle(Paint.Style.FILL); p.setColor(col);
        c.drawCircle(cx, cy, r, p);
    }

    public void strokeCircle(Canvas c, float cx, float cy, float r, float wPx, int col) {
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(wPx); p.setColor(col);
        c.drawCircle(cx, cy, r, p);
    }

    public void line(Canvas c, float x1, float y1, float x2, float y2, float wPx, int col) {
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(wPx); p.setColor(col);
        c.drawLine(x1, y1, x2, y2, p);
    }

    /** Arc sur anneau (start/sweep en degrés, 0° = droite, sens des aiguilles). */
    public void arc(Canvas c, float cx, float cy, float r, float startDeg, float sweepDeg, float wPx, int col) {
        // The arc's bounding box is the square around the circle; useCenter=false draws only the
        // curve and no pie wedge.
        tmp.set(cx - r, cy - r, cx + r, cy + r);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(wPx); p.setColor(col);
        c.drawArc(tmp, startDeg, sweepDeg, false, p);
    }

    /* ---- texte ---- */
    private void prep(float size, int col, boolean disp, int align) {
        t.setTypeface(disp ? display : label);
        t.setTextSize(size);
        t.setColor(col);
        // A negative align maps to LEFT, zero to CENTER and a positive value to RIGHT, so the sign
        // alone matters.
        t.setTextAlign(align == 0 ? Paint.Align.CENTER : align < 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
    }

    /** Texte centré verticalement sur [midY] ; [align] &lt;0 gauche, 0 centre, &gt;0 droite. */
    public void text(Canvas c, String s, float x, float midY, float size, int col, boolean disp, int align) {
        if (s == null) return;
        prep(size, col, disp, align);
        // ascent is negative and descent positive, so half their sum is the offset from the
        // baseline to the glyph box's middle. For example, ascent -14 and descent 4 give -5, so
        // the baseline sits 5 px below midY.
        float base = midY - (t.ascent() + t.descent()) / 2f;
        c.drawText(s, x, base, t);
    }

    public float width(String s, float size, boolean disp) {
        // Measuring goes through prep, so it changes t's colour and alignment; any later text call
        // sets them again.
        prep(size, 0xFFFFFFFF, disp, 0);
        return t.measureText(s);
    }

    /** Taille auto-réduite pour tenir dans [maxW]. */
    public float fit(String s, float size, float maxW, boolean disp) {
        if (s == null) return size;
        float w = width(s, size, disp);
        // Text width scales linearly with size, so the size is scaled by maxW/w. For example, 200
        // px wide at 17 with maxW 100 gives 8.5. The size is never enlarged.
        return (w > maxW) ? size * maxW / w : size;
    }

    /* ---- symboles ---- */
    /** Flèche pleine, [dir] 0=droite 1=gauche 2=haut, autre=bas. */
    public void tri(Canvas c, float cx, float cy, float s, int dir, int col) {
        // w is the half-extent along the pointing axis (0.9s in total) and h is the half-extent
        // across it (s in total).
        float w = s * 0.45f, h = s / 2f;
        path.reset();
        switch (dir) {
            // The tip is at cx+w; the other two cases mirror this on the other axes.
            case 0: path.moveTo(cx - w, cy - h); path.lineTo(cx + w, cy); path.lineTo(cx - w, cy + h); break;
            case 1: path.moveTo(cx + w, cy - h); path.lineTo(cx - w, cy); path.lineTo(cx + w, cy + h); break;
            case 2: path.moveTo(cx - h, cy + w); path.lineTo(cx, cy - w); path.lineTo(cx + h, cy + w); break;
            // dir 3 and any other unlisted value draw a downward arrow.
            default: path.moveTo(cx - h, cy - w); path.lineTo(cx, cy + w); path.lineTo(cx + h, cy - w); break;
        }
        path.close();
        p.setStyle(Paint.Style.FILL); p.setColor(col); c.drawPath(path, p);
    }

    /** Lecture / pause combinées (PLAY·PAUSE). */
    public void playPause(Canvas c, float cx, float cy, float s, int col) {
        float h = s / 2f;
        // The triangle is shifted 0.42s left of centre, and two bars of width 0.16s start 0.22s
        // right of centre. The second bar begins 1.9 bar widths after the first, which leaves a
        // 0.9-width gap.
        tri(c, cx - s * 0.42f, cy, s, 0, col);
        float bw = s * 0.16f, bx = cx + s * 0.22f;
        fillRect(c, bx, cy - h, bx + bw, cy + h, col);
        fillRect(c, bx + bw * 1.9f, cy - h, bx + bw * 2.9f, cy + h, col);
    }

    /** Engrenage : 8 crans tracés autour d'un anneau. */
    public void gear(Canvas c, float cx, float cy, float s, int col) {
        int n = 8;
        for (int i = 0; i < n; i++) {
            // The eight spokes are spaced 45° apart and run from radius 0.62s out to s. The ring
            // drawn afterwards at 0.62s covers their inner ends.
            double ang = Math.PI * 2 * i / n;
            float x1 = (float)(cx + Math.cos(ang) * s * 0.62f), y1 = (float)(cy + Math.sin(ang) * s * 0.62f);
            float x2 = (float)(cx + Math.cos(ang) * s), y2 = (float)(cy + Math.sin(ang) * s);
            line(c, x1, y1, x2, y2, s * 0.32f, col);
        }
        strokeCircle(c, cx, cy, s * 0.62f, s * 0.26f, col);
    }

    /** Carré plein (STOP). */
    public void stop(Canvas c, float cx, float cy, float s, int col) {
        float h = s * 0.4f;
        // The square is 0.8s wide with a slight corner rounding.
        fillRR(c, cx - h, cy - h, cx + h, cy + h, s * 0.06f, col);
    }

    /** Trois barres (menu). */
    public void burger(Canvas c, float cx, float cy, float s, int col) {
        // The three bars sit at cy-g, cy and cy+g, and each is s wide.
        float w = s * 0.5f, g = s * 0.3f, th = s * 0.11f;
        for (int i = -1; i <= 1; i++)
            line(c, cx - w, cy + i * g, cx + w, cy + i * g, th, col);
    }

    /** Cadenas : anse + corps. */
    public void lock(Canvas c, float cx, float cy, float s, int col) {
        float bw = s * 0.36f, by = cy;
        // anse (demi-anneau du haut)
        arc(c, cx, by - s * 0.08f, bw * 0.68f, 180, 180, s * 0.10f, col);
        // The arc from 180° sweeping 180° clockwise is the upper half. These legs drop from its
        // ends to just below cy, so they overlap the body's top edge.
        line(c, cx - bw * 0.68f, by - s * 0.08f, cx - bw * 0.68f, by + s * 0.02f, s * 0.10f, col);
        line(c, cx + bw * 0.68f, by - s * 0.08f, cx + bw * 0.68f, by + s * 0.02f, s * 0.10f, col);
        // corps
        fillRR(c, cx - bw, by, cx + bw, cy + s * 0.42f, s * 0.06f, col);
    }

    /** Chaîne de deux anneaux. */
    public void chain(Canvas c, float cx, float cy, float s, int col) {
        float r = s * 0.30f, rad = s * 0.16f, th = s * 0.09f;
        // Both rings have a corner radius equal to their half-height, which makes each a stadium.
        // They overlap over 0.6r around cx so the links appear joined.
        strokeRR(c, cx - r * 1.9f, cy - rad, cx + r * 0.3f, cy + rad, rad, th, col);
        strokeRR(c, cx - r * 0.3f, cy - rad, cx + r * 1.9f, cy + rad, rad, th, col);
    }
}
