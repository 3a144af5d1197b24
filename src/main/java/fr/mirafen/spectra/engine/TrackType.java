package fr.mirafen.spectra.engine;

/**
 * Les 12 types de piste SAMPLER : même moteur, même jeu de paramètres
 * généré depuis ces définitions.
 */
public final class TrackType {
    //indices de paramètres communs
    public static final int SAMPLE=0, TUNE=1, FINE=2, GAIN=3, MODE=4, REVERSE=5, START=6, LENGTH=7,
            SLICE=8, VOICES=9, ATTACK=10, DECAY=11, RELEASE=12;
    /**
     * Parameter indices run 0..15; DRIVE, P_FILTER and P_RESO sit after RELEASE, and DEFS must
     * follow this order.
     */
    public static final int NPARAM = 16;
    public static final int P_FILTER=14, P_RESO=15; //filtre par piste
    /**
     * COUNT is the number of track types (NAMES), not a parameter index, even though it equals 12.
     */
    public static final int DRIVE=13, COUNT=12;

    //modes de lecture
    public static final int M_ONE=0, M_ONE_ST=1, M_LOOP=2, M_LOOP_ST=3, M_SLICE=4;
    public static final String[] MODES = {"1 COUP", "1 COUP ÉT.", "BOUCLE", "BOUCLE ÉT.", "TRANCHES"};
    //libellés détaillés des modes
    public static final String[] MODES_LONG = {
        "un coup, vitesse d'origine",
        "un coup étiré au tempo",
        "boucle calée sur le morceau (vitesse = tempo)",
        "boucle calée, hauteur conservée (étirement)",
        "une tranche de la boucle par pas" };
    //modes de voix : 0 = polyphonique, 1 = MONO,
    //2..4 = groupes de coupe : une frappe coupe celles du MÊME groupe
    public static final String[] VOICE_MODES = {"POLY", "MONO", "COUPE A", "COUPE B", "COUPE C"};

    //valeurs discrètes
    public static final String[] SLICES = new String[65];
    static { SLICES[0]="AUTO"; for (int i=1;i<SLICES.length;i++) SLICES[i]=String.valueOf(i); }

    /** Types d'ACCORDS du sampler : un pas déclenche l'accord indexé (demi-tons depuis la tonique),
     *  PLAFONNÉ à la place de polyphonie. 0 = une seule note. */
    public static final String[] CHORD_NAMES = {"—", "m", "M", "m7", "M7", "sus2", "sus4", "5", "8va", "m9"};
    /**
     * Each row holds semitone offsets from the root; index 0 is a single note, and SamplerTrack
     * treats an out-of-range index as 0.
     */
    public static final int[][] CHORDS = {
        {0}, {0,3,7}, {0,4,7}, {0,3,7,10}, {0,4,7,11},
        {0,2,7}, {0,5,7}, {0,7}, {0,12}, {0,3,7,14} };

    public static final String[] NAMES = {"KICK","DISTORT","BASS","SNARE","HH","PERC","DRUMS","HH LOOP","TOM LOOP","SYNTH","FX","VOX"};
    //échantillon par défaut de chaque type, cherché dans la banque
    public static final String[] DEFAULT_SAMPLES = {
        "kick_01_kick_gs2","distort_01_distort","bass_06_bass","rhythms_19_snare",
        "rhythms_04_hh","rhythms_09_percussion","rhythms_19_drum_loop","rhythms_04_hh_loop",
        "rhythms_16_tom_loop","synth_03_synth_loop_f1","effect_02_fx","vocal_04_vox"};
    /** Couleur de chaque type (ARGB). */
    public static final int[] COLORS = {
        0xFFC8FF3A,0xFFFF6A3A,0xFFFF52D9,0xFFE4FF7A,0xFF7CF0D0,
        0xFFFFC23A,0xFF3AC8FF,0xFF4FD8C0,0xFFFF9F3A,
        0xFF6A8BFF,0xFFFFE45A,0xFFAE95FF };

    //définitions des paramètres, indexées par les constantes ci-dessus
    public static final ParamDef[] DEFS = {
        ParamDef.sample("SAMPLE"),
        ParamDef.semi("TUNE", -24, 24, 0),
        ParamDef.lin("FINE", -50, 50, 0, "ct"),
        ParamDef.lin("GAIN", -24, 18, 0, "dB"),
        ParamDef.choice("LECTURE", M_ONE, MODES),
        ParamDef.choice("INVERSE", 0, "NON", "OUI"),
        ParamDef.pct("DÉPART", 0f),
        ParamDef.pct("LONGUEUR", 1f),
        ParamDef.choice("TRANCHE", 0, SLICES),
        ParamDef.choice("VOIX", TrackType.V_MONO, VOICE_MODES),
        ParamDef.sec("ATTAQUE", 0.001f, 2f, 0.001f).zeroMin(),
        ParamDef.sec("DÉCLIN", 0.02f, 12f, 12f).holdMax(),
        ParamDef.sec("RELÂCHE", 0.005f, 4f, 0.04f),
        ParamDef.db("DRIVE", 24f, 0f),
        ParamDef.filter("FILTRE"),
        ParamDef.pct("RÉSO", 0.15f)
    };

    //0 = POLYPHONIQUE ; 1 = MONO (2..4 = groupes de coupe)
    public static final int V_POLY=0, V_MONO=1;

    //paramètres par type : tous identiques
    public static final ParamDef[][] PARAMS = new ParamDef[COUNT][];
    static { for (int i=0;i<COUNT;i++) PARAMS[i] = DEFS; }

    private TrackType() {}

    /** Valeurs par défaut d'un type : défauts des paramètres + son par défaut du type. */
    public static float[] defaults(int t) {
        float[] v = new float[NPARAM];
        for (int i=0;i<v.length;i++) v[i] = DEFS[i].def;
        // If the default sample is not in the bank, SAMPLE keeps its parameter default.
        int si = SampleBank.indexOf(DEFAULT_SAMPLES[t]);
        if (si >= 0) setSample(v, si, true);
        return v;
    }

    /** Changer de son : mémorise l'index et AJUSTE le mode (boucle vs 1 coup). */
    public static void setSample(float[] values, int sampleIndex, boolean adjustMode) {
        values[SAMPLE] = SampleBank.value(sampleIndex);
        if (adjustMode) {
            Sample s = SampleBank.get(sampleIndex);
            if (s != null) {
                int m = mode(values);
                // Switching to a looping sample moves a one-shot mode to BOUCLE, and a one-shot
                // sample moves any loop mode, TRANCHES included, back to 1 COUP.
                if (s.loop && (m == M_ONE || m == M_ONE_ST)) values[MODE] = DEFS[MODE].ofIndex(M_LOOP);
                else if (!s.loop && m >= M_LOOP) values[MODE] = DEFS[MODE].ofIndex(M_ONE);
            }
        }
    }

    public static int mode(float[] v) { return DEFS[MODE].index(v[MODE]); }
    /**
     * TRANCHES counts as a loop mode, so it plays alone and responds to release().
     */
    public static boolean loopMode(int m) { return m == M_LOOP || m == M_LOOP_ST || m == M_SLICE; }

    /** Note naturelle du type (la même, 60, pour tous les types). */
    public static int defaultNote(int t) {
        return 60;
    }
}
