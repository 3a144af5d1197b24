/*
 * Describes one sound parameter whose stored value is always normalised to 0..1. Factories turn a
 * natural default into that 0..1 value for the chosen kind. real() maps a stored value back to
 * natural units, exponentially for the time kinds and linearly otherwise. format() builds the knob
 * label from the kind, and index() and ofIndex() convert between stored values and integer steps
 * for choices.
 */
package fr.mirafen.spectra.engine;

import java.util.Locale;

import fr.mirafen.spectra.dsp.DspMath;

/**
 * Définition d'un paramètre de son : nom, échelle, défaut NORMALISÉ 0..1.
 * Types : 0 sample, 1 temps (exponentiel), 2 demi-tons, 3 linéaire, 4 choix, 5 pourcentage,
 * 6 temps dont le minimum vaut « aucun », 7 temps dont le maximum vaut « tenu », 8 filtre
 * bipolaire, 9 décibels.
 */
public final class ParamDef {
    private static final String[] NOTES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    public final String name;
    /**
     * Not final, because zeroMin() and holdMax() switch a time parameter to kind 6 or 7 after
     * sec() has built it.
     */
    public int kind;
    public final float min, max;
    public final float def;
    private final String unit;
    private final String[] choices;

    private ParamDef(String name, int kind, float min, float max, float def, String unit, String[] choices) {
        this.name = name;
        this.kind = kind;
        this.min = min;
        this.max = max;
        this.def = def;
        this.unit = unit;
        this.choices = choices;
    }

    public static ParamDef sample(String name) { return new ParamDef(name, 0, 0, 1, 0, "", null); }

    public static ParamDef semi(String name, int min, int max, int def) {
        // Example: semi(n, -12, 12, 0) stores 12 / 24 = 0.5.
        return new ParamDef(name, 2, min, max, (def - min) / (float) (max - min), "dt", null);
    }

    public static ParamDef lin(String name, float min, float max, float def, String unit) {
        return new ParamDef(name, 3, min, max, (def - min) / (max - min), unit, null);
    }

    public static ParamDef choice(String name, int defIndex, String... choices) {
        // The default is the index over the last index, so defIndex 1 of three choices gives 0.5.
        return new ParamDef(name, 4, 0, choices.length - 1, defIndex / (float) (choices.length - 1), "", choices);
    }

    public static ParamDef pct(String name, float def) { return new ParamDef(name, 5, 0, 1, def, "%", null); }

    public static ParamDef sec(String name, float min, float max, float def) {
        return new ParamDef(name, 1, min, max, inv(min, max, def), "s", null);
    }

    /** Le minimum du temps se lit « aucun » (attaque). */
    public ParamDef zeroMin() { kind = 6; return this; }

    /** Le maximum du temps se lit « tenu » (déclin infini). */
    public ParamDef holdMax() { kind = 7; return this; }

    public static ParamDef db(String name, float max, float def) {
        return new ParamDef(name, 9, 0, max, def / max, "dB", null);
    }

    /** Filtre bipolaire : sous 0.5 passe-bas, au-dessus passe-haut, 0.5 ouvert. */
    public static ParamDef filter(String name) { return new ParamDef(name, 8, 0, 1, 0.5f, "", null); }

    /** Valeur naturelle → 0..1 sur l'échelle exponentielle des temps. */
    public static float inv(float min, float max, float natural) {
        // natural is raised to min first, so smaller values give 0. With min 0.001, max 10 and
        // natural 0.1, the result is log(100) / log(10000) = 0.5.
        return (float) (Math.log(Math.max(min, natural) / min) / Math.log(max / min));
    }

    /** Échelle exponentielle des temps (types 1, 6, 7). */
    private boolean timeScale() { return kind == 1 || kind == 6 || kind == 7; }

    /** 0..1 → valeur naturelle. */
    public float real(float v) {
        return timeScale() ? DspMath.expMap(min, max, v) : min + v * (max - min);
    }

    public int index(float v) {
        // The value is rounded to the nearest step and clamped to 0..round(max - min). With three
        // choices, v = 0.6 gives round(1.2) = 1.
        return Math.max(0, Math.min(Math.round(max - min), Math.round(v * (max - min))));
    }

    /**
     * The inverse of index(): step 1 of three choices gives 1 / 2 = 0.5; a range with max not
     * above min gives 0.
     */
    public float ofIndex(int i) { return max > min ? i / (max - min) : 0f; }

    /**
     * An empty name marks an unused slot.
     */
    public boolean used() { return !name.isEmpty(); }

    /** Nombre de crans (0 = continu). */
    public int choices() { return choices == null ? 0 : choices.length; }

    /**
     * midi 60 gives NOTES[0] + (5 - 1) = "C4".
     */
    public static String noteName(int midi) { return NOTES[midi % 12] + (midi / 12 - 1); }

    /** Texte du potentiomètre. */
    public String format(float v) {
        switch (kind) {
            case 4: return choices[index(v)];
            case 5: return Math.round(v * 100) + " %";
            // Kinds 6 and 7 break out to the time formatting below unless they are at their end of
            // the range.
            case 6: if (v < 0.01f) return "AUCUNE"; break;
            case 7: if (v > 0.985f) return "TENU ∞"; break;
            case 8: {
                // Maps 0..1 to -1..1. Values within ±0.015 of the middle read as open; below that
                // the label is a low-pass (PB), above it a high-pass (PH).
                float f = v * 2f - 1f;
                if (f > -0.015f && f < 0.015f) return "OUVERT";
                float hz = f < 0 ? DspMath.expMap(20000f, 60f, -f) : DspMath.expMap(20f, 8000f, f);
                return (f < 0 ? "PB " : "PH ") + (hz < 1000 ? Math.round(hz) + " Hz" : String.format(Locale.FRANCE, "%.1f kHz", hz / 1000));
            }
            case 2: {
                int st = Math.round(real(v));
                return (st > 0 ? "+" : "") + st + " " + unit;
            }
            default: break;
        }
        float r = real(v);
        if (timeScale())
            return r < 1 ? Math.round(r * 1000) + " ms" : String.format(Locale.FRANCE, "%.2f s", r);
        // Signed, with one decimal for dB and none otherwise, e.g. "+3,5 dB".
        return String.format(Locale.FRANCE, unit.equals("dB") ? "%+.1f %s" : "%+.0f %s", r, unit);
    }
}
