/*
 * Checks the scales in TrackType.DEFS. For the time parameters, real and inv must undo each other.
 * Each stepped parameter must map every index to a normalized value and back. A few defaults and
 * ends are fixed values. The texts that format gives at the extremes, and MIDI note names, are
 * checked too.
 */
package fr.mirafen.spectra.engine;

import static org.junit.Assert.*;

import org.junit.Test;

/** Les échelles des 16 paramètres de son, telles que Presets, Voice et le panneau les lisent. */
public class ParamDefTest {
    static final ParamDef[] D = TrackType.DEFS;

    @Test public void scalesRoundTrip() {
        for (int p : new int[] {TrackType.ATTACK, TrackType.DECAY, TrackType.RELEASE}) {
            // At normalized 0, the real value must equal min.
            assertEquals(0f, D[p].real(0f) - D[p].min, 1e-6f);
            // x grows by 1.7 each step from min to max, so this loop advances only when min is
            // positive. The tolerance scales with x.
            for (float x = D[p].min; x <= D[p].max; x *= 1.7f)
                assertEquals(x, D[p].real(ParamDef.inv(D[p].min, D[p].max, x)), x * 1e-4f);
        }
        for (int p : new int[] {TrackType.MODE, TrackType.REVERSE, TrackType.SLICE, TrackType.VOICES}) {
            for (int i = 0; i < D[p].choices(); i++) {
                assertEquals(i, D[p].index(D[p].ofIndex(i)));
                // With min 0 and max 2, for example, index 1 must map to 0.5.
                assertEquals((i - D[p].min) / (D[p].max - D[p].min), D[p].ofIndex(i), 1e-6f);
            }
        }
        assertEquals(TrackType.V_MONO, D[TrackType.VOICES].index(D[TrackType.VOICES].def));
        assertEquals(-24f, D[TrackType.GAIN].real(0f), 1e-6f);
        assertEquals(0f, D[TrackType.TUNE].real(D[TrackType.TUNE].def), 1e-6f);
        // FINE reports 0 choices, marking it as a continuous parameter with no steps.
        assertEquals(0, D[TrackType.FINE].choices());
    }

    @Test public void textsAtTheSpecialEnds() {
        assertEquals("AUCUNE", D[TrackType.ATTACK].format(0.005f));
        assertEquals("TENU ∞", D[TrackType.DECAY].format(0.99f));
        assertTrue(D[TrackType.ATTACK].format(0.02f).endsWith(" ms"));
        assertTrue(D[TrackType.DECAY].format(0.98f).endsWith(" s"));
        assertEquals("40 ms", D[TrackType.RELEASE].format(D[TrackType.RELEASE].def));
        assertEquals("OUVERT", D[TrackType.P_FILTER].format(0.5f));
        assertEquals("PB 60 Hz", D[TrackType.P_FILTER].format(0f));
        assertEquals("PH 8,0 kHz", D[TrackType.P_FILTER].format(1f));
        // The mode text is reached through ofIndex, so the test does not hard-code the normalized
        // value of M_LOOP.
        assertEquals("BOUCLE", D[TrackType.MODE].format(D[TrackType.MODE].ofIndex(TrackType.M_LOOP)));
        assertEquals("C4", ParamDef.noteName(60));
        assertEquals("G9", ParamDef.noteName(127));
        // noteName puts 60 at C4, so note 0 falls in octave -1 and 127 is G9.
        assertEquals("C-1", ParamDef.noteName(0));
    }
}
