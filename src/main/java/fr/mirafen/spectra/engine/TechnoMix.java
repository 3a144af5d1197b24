package fr.mirafen.spectra.engine;

/**
 * Balances de mixage : corrections en dB par série ({@link #FIX}), ajustements ponctuels
 * ({@link #TRIM}) et loudness relative par série ({@link #LOUD}).
 */
final class TechnoMix {
    //une ligne par série, une colonne par type (dB) — KICK, DISTORT, BASS, SNARE, HH, PERC, DRUMS, HHLOOP, TOMLOOP, SYNTHS, FX, VOX
    static final float[][] FIX = {
        {0, -13.0f, -3.4f, -5.4f, -4.8f, -8.7f, -6.9f, -6.4f, -6.5f, -6.0f, -9.8f, -10.2f},
        {0, -5.1f, -6.1f, -7.2f, -9.1f, -10.3f, -10.3f, -5.4f, -13.4f, -11.2f, -2.8f, -9.3f},
        {0, -14.5f, 1.7f, -4.8f, -2.9f, -11.4f, -7.9f, 0.1f, -5.3f, -2.6f, -10.2f, -11.2f},
        {0, -16.8f, -5.4f, -8.4f, -10.9f, -13.4f, -9.4f, -5.5f, -9.3f, -16.7f, -11.9f, -14.5f},
        {0, -7.4f, -7.0f, -7.2f, -9.3f, -13.3f, -7.8f, -8.9f, -12.1f, -7.4f, -9.2f, -12.6f},
    };
    /**
     * Each row is {series, type column in FIX, third index, dB}.
     */
    static final float[][] TRIM = {
        {0, 1, 2, -1.5f}, {0, 4, 9, -3.3f}, {0, 5, 2, -1.5f}, {0, 5, 5, -0.4f}, {0, 7, 4, -4.9f},
        {1, 1, 1, -0.5f}, {1, 1, 2, -1.3f}, {1, 4, 10, -3.6f}, {1, 5, 2, -0.7f}, {1, 5, 5, -3.4f},
        {1, 7, 1, -5.8f},
        {2, 0, 2, -2.1f}, {2, 4, 8, -6.0f}, {2, 4, 9, -5.0f}, {2, 5, 2, -2.8f}, {2, 7, 4, -1.4f},
        {3, 1, 2, -1.2f}, {3, 4, 8, -3.4f}, {3, 5, 2, -0.3f}, {3, 7, 4, -3.4f},
        {4, 0, 2, -1.9f}, {4, 1, 1, -0.7f}, {4, 1, 2, -1.9f}, {4, 2, 8, -1.2f}, {4, 4, 8, -1.5f},
        {4, 5, 2, -1.6f}, {4, 7, 1, -0.8f}, {4, 7, 4, -1.3f}, {4, 7, 6, -1.0f},
    };
    /**
     * Indexed by series like the rows of FIX, so the two tables need the same number of series.
     */
    static final float[] LOUD = {0.803f, 0.996f, 0.857f, 1f, 0.956f}; //par série

    private TechnoMix() {}
}
