package fr.mirafen.spectra.ui;

/** Valeur réglable : valeur normée 0..1, libellé, texte et réglages d'affichage. */
public abstract class Val {
    /** Valeur courante, normée 0..1. */
    public abstract float get();
    /** Applique une valeur normée. */
    public abstract void set(float v);
    /** Libellé. */
    public abstract String label();
    /** Texte de la valeur. */
    public abstract String text();
    /** Faux : la valeur n'est pas affichée. */
    public boolean shown() { return true; }
    /** Remplissage depuis le centre. */
    public boolean bipolar() { return false; }
    /** Couleur (ACID par défaut). */
    public int color() { return Theme.ACID; }
    /** Valeur verrouillée. */
    public boolean locked() { return false; }
    /**
     * The base class locks, enables and colours nothing.
     */
    public boolean enabled() { return true; }
    /** Nombre de crans. */
    public int steps() { return 0; }
    /** Valeur par défaut. */
    public float def() { return 0; }
    /** Remet la valeur par défaut. */
    public void reset() { set(def()); }
    public void begin() { }
    public void end() { }
    /**
     * Zero unless overridden.
     */
    public int textKey() { return 0; }

    /**
     * Clamps to 0..1. A NaN fails both comparisons and is returned as it is.
     */
    public static float clamp(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }
}
