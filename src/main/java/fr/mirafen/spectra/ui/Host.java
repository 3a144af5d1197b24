package fr.mirafen.spectra.ui;

/**
 * Services fournis à l'interface par la plateforme.
 */
public interface Host {

    /** Mode d'affichage de l'écran. */
    static final int REQ_LAYOUT = 9;

    /** Taille du tampon audio. */
    static final int REQ_BUFFER = 7;

    /** Taille du tampon audio en multiples de la rafale. */
    int bufferMultiple();

    /** Part du temps de calcul audio utilisée. */
    float dspLoad();

    /** Ligne décrivant la sortie réelle du moteur audio. */
    String audioInfo();

    /** Nombre de décrochages de la sortie audio (manque de données). */
    int underruns();

    /**
     * Asks the platform to draw the interface again. This interface declares no threading or
     * timing rule for the call.
     */
    void redraw();

    /** Vibration courte de confirmation. */
    void haptic();

    /**
     * The request codes share one int space in request(), so each REQ_* value must stay distinct.
     * The values used run from 1 to 9, and 0 is not used. This one exports the mix as a single
     * file.
     */
    static final int REQ_EXPORT_MIX = 1;
    /**
     * Exports the mix together with separate stem files.
     */
    static final int REQ_EXPORT_STEMS = 2;

    /** Annuler l'export en cours. */
    static final int REQ_EXPORT_CANCEL = 3;

    /** Importer un projet .json. */
    static final int REQ_IMPORT = 4;

    /** Partager le projet courant. */
    static final int REQ_SHARE = 5;

    /** Renommer le projet courant. */
    static final int REQ_RENAME = 6;

    /** Renommer une piste. */
    static final int REQ_RENAME_TRACK = 8;

    /**
     * Demande une action à la plateforme (une des constantes REQ_*).
     */
    void request(int request, int target);
}
