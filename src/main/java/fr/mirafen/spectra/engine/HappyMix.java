/*
 * Holds two constant mixing tables and no behaviour: LOUD gives one level per row, and FIX gives a
 * row of 12 corrections per row, with as many rows as LOUD has entries.
 */
package fr.mirafen.spectra.engine;

/**
 * Tables de réglage du mix : LOUD (un niveau par ligne) et FIX (corrections par ligne).
 */
final class HappyMix
{
    /**
     * Ten entries, one per row, all between 0.65 and 0.80.
     */
    static final float[] LOUD =
            {0.65f, 0.80f, 0.785f, 0.685f, 0.80f, 0.739f, 0.80f, 0.75f, 0.80f, 0.80f};

    /**
     * Ten rows of 12 values each, matching LOUD's ten entries; the first column is 0 in every row.
     */
    static final float[][] FIX =
            {
                    {0f, -4.0f, 5.3f, -0.2f, -3.8f, -4.7f, 0.4f, -1.9f, 1.4f, -4.2f, -7.0f, -5.9f},
                    {0f, -8.4f, 2.8f, -1.4f, -5.0f, -1.4f, -3.3f, -3.3f, -3.6f, -0.2f, -8.2f, -7.1f},
                    {0f, 0.4f, 4.4f, -1.1f, -4.6f, -5.4f, -0.3f, -2.8f, 2.9f, -3.0f, -4.7f, -2.2f},
                    {0f, -5.2f, 4.0f, -6.6f, -4.2f, -0.4f, 0.2f, -2.3f, 3.9f, -4.0f, -7.3f, -6.1f},
                    {0f, -6.2f, 1.1f, -2.6f, -5.2f, -2.2f, -2.4f, -3.5f, -4.4f, -0.2f, -8.3f, -7.1f},
                    {0f, -6.0f, 3.5f, -0.9f, -3.3f, -5.1f, -0.1f, -2.8f, 4.2f, -3.9f, -7.7f, -6.4f},
                    {0f, 4.8f, 1.4f, -2.0f, -5.0f, -3.3f, -7.2f, -3.4f, 0.7f, -0.0f, -8.2f, -5.1f},
                    {0f, 1.3f, 4.4f, -1.4f, -4.8f, -5.8f, -0.9f, 0.2f, 2.0f, -5.2f, -7.8f, -6.9f},
                    {0f, 5.5f, 2.8f, -1.5f, -5.1f, -6.0f, 1.2f, -0.3f, -5.7f, -0.2f, -8.1f, -7.1f},
                    {0f, -7.2f, 2.8f, -7.8f, -5.4f, -6.2f, 1.2f, -0.5f, 1.1f, -4.3f, -8.4f, -7.3f},
            };

    /**
     * Private, so the class is only a holder for its static tables.
     */
    private HappyMix()
    {
    }
}
