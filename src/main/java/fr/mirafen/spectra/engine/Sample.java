package fr.mirafen.spectra.engine;

/** Un son du pack et ses métadonnées ; le PCM est chargé à part. */
public final class Sample {

    /** Résolution de la courbe d'affichage. */
    public static final int WAVE = 256;

    /** Tempo de référence du pack, utilisé par défaut. */
    public static final float PACK_BPM = 158f;

    public final int index;
    public final String file;       // nom du fichier source
    /** Identité stable : nom de fichier sans son extension .wav ou .flac. */
    public final String id;
    public final int cat;
    public final String label;
    public final int root;
    public final float rootHz;
    public final String nameNote;
    public final boolean loop;
    public final int beats;         // au moins 1
    public final boolean tailMix;
    public final int frames;
    public final int channels;
    public final int rate;
    public final int pack;          // 0 par défaut

    /** PCM 16 bits. Null tant que le son n'est pas chargé. */
    public volatile short[] data;
    /** Courbe d'affichage. */
    public volatile float[] wave;

    /** Tempo du son ; PACK_BPM si la valeur fournie sort de 20..400. */
    public final float bpm;

    Sample(int index, String file, int cat, String label, int root, float rootHz, String nameNote, boolean loop,
            int beats, boolean tailMix, int frames, int channels, int rate) {
        this(index, file, cat, label, root, rootHz, nameNote, loop, beats, tailMix, frames, channels, rate,
                0, PACK_BPM);
    }

    Sample(int index, String file, int cat, String label, int root, float rootHz, String nameNote, boolean loop,
            int beats, boolean tailMix, int frames, int channels, int rate, int pack, float bpm) {
        this.pack = pack;
        // The bounds are exclusive: 20 and 400 themselves fall back to PACK_BPM.
        this.bpm = bpm > 20f && bpm < 400f ? bpm : PACK_BPM;
        this.index = index;
        this.file = file;
        int dot = file.lastIndexOf('.');
        // Only the .wav and .flac extensions are stripped; any other name, or one that starts with
        // a dot, stays whole. ProjectIO saves and looks up sounds by this id.
        this.id = dot > 0 && (file.endsWith(".wav") || file.endsWith(".flac")) ? file.substring(0, dot) : file;
        this.cat = cat;
        this.label = label;
        this.root = root;
        this.rootHz = rootHz;
        this.nameNote = nameNote;
        this.loop = loop;
        // At least one beat, so loopFrames never works from zero beats.
        this.beats = Math.max(1, beats);
        this.tailMix = tailMix;
        this.frames = frames;
        this.channels = channels;
        this.rate = rate;
    }

    /** Frames par temps au tempo du son. */
    public double framesPerBeat() { return rate * 60d / bpm; }

    /** Frames d'une boucle de {@link #beats} temps, arrondies. */
    public long loopFrames() { return Math.max(1L, Math.round(beats * framesPerBeat())); }

    public double seconds() { return frames / (double) rate; }

    public boolean loaded() { return data != null; }

    @Override public String toString() { return label; }
}
