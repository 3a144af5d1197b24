package fr.mirafen.spectra.engine;

/** Contexte d'un déclenchement de pas. */
public final class Trig {
    public float vel;
    public int note = 60;
    public boolean accent, slide;
    public int chord; //type d'accord sampler du pas (TrackType.CHORDS), 0 = aucun
    /**
     * -1 is the value restored by reset().
     */
    public long gate = -1;
    public double songBeats, phaseBeats; //position dans le morceau / phase de boucle, en temps
    public long songStep;
    public float bpm = 158f;
    public boolean restart; //forcer un re-déclenchement (pas de reprise de la boucle en cours)
    /**
     * reset() returns every field to the constructor defaults except bpm, which is left as it was.
     */
    public double late;     //retard du déclenchement

    public void reset() {
        vel = 1f; note = 60; accent = false; slide = false; chord = 0; gate = -1;
        songBeats = 0; phaseBeats = 0; songStep = 0; restart = false; late = 0;
    }
}
