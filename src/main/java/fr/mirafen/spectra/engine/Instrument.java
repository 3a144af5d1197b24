package fr.mirafen.spectra.engine;

/**
 * A rendering voice.
 */
public abstract class Instrument
{
    protected final float sr;

    /** Dernier tempo applique. */
    protected float bpm = 160f;

    protected Instrument(float sampleRate)
    {
        this.sr = sampleRate;
    }

    /** Applique le tempo courant. */
    public void setTempo(float bpm)
    {
        this.bpm = bpm;
    }

    /** Renvoie true si la voix joue en stereo. */
    public boolean stereo()
    {
        return false;
    }

    /** Relache la note en cours (par defaut : rien). */
    public void noteOff()
    {
    }

    /** Coupe net la voix en cours (par defaut : rien). */
    public void choke()
    {
    }

    /** Renvoie true while the voice keeps rendering. */
    public abstract boolean active();

    /** Adds the voice into the buffers. */
    public abstract void render(float[] left, float[] right, float[] send, int offset, int frames);

    /** Resets the voice state. */
    public abstract void reset();

    /** Starts a note. */
    public abstract void trigger(float[] sample, float velocity, int start, boolean open, boolean hold, int delay, int target);

    /** Tire un index de variation (0..size-1) depuis un nombre aleatoire dans [0,1). */
    protected static int choice(float random01, int size)
    {
        // The clamp covers a value of exactly 1 or a negative input; size 4 with 0.999 gives 3.
        int i = (int) (size * random01);
        if (i < 0) {
            i = 0;
        } else if (i >= size) {
            i = size - 1;
        }
        return i;
    }

    /** Pas par echantillon d'un fondu lineaire de 3 ms. */
    protected float fadeStep()
    {
        // At 48 kHz a fade lasts 144 samples, with a step of about 0.00694.
        return 1f / (0.003f * sr);
    }
}
