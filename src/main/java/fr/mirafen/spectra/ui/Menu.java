/*
 * Full-screen overlay menu with four sections: Projects, Export, Audio and Help. The navigation
 * buttons write the shared `sec` index, and each section's content Group is visible only when its
 * index equals `sec`. All widgets are built once in the constructor. Labels override text() so
 * that project, slot, export and host figures are recomputed each time they are drawn. Platform
 * work goes through ui.request with a Host request code, and project replacement goes through
 * ui.confirm. The menu shows after open(int) and hides after close().
 */
package fr.mirafen.spectra.ui;

import android.graphics.Canvas;

import fr.mirafen.spectra.engine.Exporter;
import fr.mirafen.spectra.engine.Presets;
import fr.mirafen.spectra.engine.Project;

import java.util.Locale;

/**
 * Le menu plein écran : 4 sections — Projets, Export audio, Audio, Aide.
 */
public final class Menu extends Group {

    /**
     * Panel edges in the 1600×1000 layout space that the constructor gives the menu. CL is the x
     * of the divider between navigation and content, and each content group spans CL..R by T..B.
     */
    static final float L = 40, T = 30, R = 1560, B = 970, CL = 330;

    /**
     * These indices must follow the order of SECS and of the build calls, because `sec`, `groups`
     * and the nav buttons all share one index.
     */
    public static final int SEC_PROJECTS = 0, SEC_EXPORT = 1, SEC_AUDIO = 2, SEC_HELP = 3;
    static final String[] SECS = {"PROJETS", "EXPORT", "AUDIO", "AIDE"};

    /** Avancement de l'export en cours (0..1) ; négatif = aucun export. */
    public volatile float exportProgress = -1;
    /**
     * Status text for the progress widget; it may hold several lines separated by "\n", and null
     * draws nothing.
     */
    public volatile String exportMsg;
    /** Durée choisie pour l'export : nombre de passages du morceau (1, 2, 4 ou 8). */
    int loops = 1;

    /**
     * Index of the shown section. Each nav button's on() and each content group's visible()
     * compare against it.
     */
    int sec;
    /** Page affichée dans la section AIDE (0 .. Help.PAGES.length-1). */
    int helpPage;
    /**
     * Visibility flag read by visible(), isOpen() and animating(); only open(int) sets it and
     * close() clears it.
     */
    private boolean open;
    /**
     * Content groups indexed by SEC_* and built in the constructor.
     */
    private final Group[] groups = new Group[SECS.length];

    /**
     * Nav buttons sit 74 px apart and are 62 px tall, so the buttons leave 12 px gaps. The content
     * groups exist before the build methods run, since each build method fills one of them.
     */
    Menu(Ui ui) {
        super(ui);
        at(0, 0, 1600, 1000);
        // panneau de navigation
        for (int i = 0; i < SECS.length; i++) {
            // A final copy of the loop index is needed because the anonymous Btn captures it;
            // without it every button would point to the same counter.
            final int k = i;
            add(new Btn(ui, SECS[i]) {
                public boolean on() { return sec == k; }
                public void tap() { sec = k; }
            }.size(19)).at(60, 120 + i * 74, 310, 182 + i * 74);
        }
        add(new Btn(ui, "FERMER") {
            public void tap() { close(); }
        }.icon(Btn.ICON_CLOSE).size(17)).at(1370, 46, 1540, 100);
        // un groupe de contenu par section (cloisonnement des Btn)
        for (int i = 0; i < SECS.length; i++) {
            final int k = i;
            // Each content group hides itself unless its section is selected, so the four
            // sections' buttons stay in separate groups.
            groups[i] = add(new Group(ui) { public boolean visible() { return sec == k; } });
            groups[i].at(CL, T, R, B);
        }
        buildProjects(groups[0]);
        buildExport(groups[1]);
        buildAudio(groups[2]);
        buildHelp(groups[3]);
    }

    /**
     * Sets the section before opening, so the first drawn frame already shows the requested
     * section.
     */
    void open(int s) { sec = s; open = true; }

    /**
     * Clears the flag, calls cancelAll() and asks the Ui for a redraw so the hidden menu is
     * repainted away.
     */
    void close() { open = false; cancelAll(); ui.redraw(); }

    public boolean isOpen() { return open; }

    /** Vrai tant que le menu doit se redessiner en continu : export en cours ou section AUDIO affichée. */
    boolean animating() { return open && (exportProgress >= 0 || sec == SEC_AUDIO); }

    /**
     * The menu's visibility depends on the open flag alone; the section groups inside it add their
     * own checks on `sec`.
     */
    @Override public boolean visible() { return open; }

    @Override protected boolean swallow() { return true; }

    // ---- projets ----

    private void buildProjects(Group g) {
        // The label has no fixed text; text() rebuilds the name on each draw, so a rename or load
        // is shown without rebuilding the widget.
        g.add(new Panel.Label(ui, null) {
            String text() { return "Projet en cours : " + ui.prj.name; }
        }.style(22, Theme.TEXT, -1)).at(CL + 20, 50, R - 220, 100);
        g.add(new Panel.Section(ui, "PROJETS D'USINE (remplacent le projet en cours)"))
                .at(CL + 20, 126, R - 30, 148);
        int preset = Presets.NAMES.length;
        // The column count grows with the number of presets: up to 8 gives 4 columns, 9–12 give 5,
        // and more than 12 give 6.
        int cols = preset > 12 ? 6 : preset > 8 ? 5 : 4;
        // The content width is R−30−CL−20 = 1180. For 10 presets, cols = 5, so bw = (1180 −
        // 4·12)/5 = 226.4.
        float gap = 12, bw = (R - 30 - CL - 20 - gap * (cols - 1)) / cols;
        for (int i = 0; i < preset; i++) {
            // Preset i goes to column i % cols and row i / cols, and rows are 66 px apart for 56
            // px buttons.
            float x = CL + 20 + i % cols * (bw + gap), y = 158 + i / cols * 66;
            final int k = i;
            // The font size shrinks as the columns narrow: 13 for 6 columns, 15 for 5 and 17 for
            // 4.
            g.add(new Btn(ui, Presets.NAMES[i]) {
                public void tap() {
                    ui.confirm("Charger « " + Presets.NAMES[k] + " » ?\nLe projet en cours "
                            + "sera remplacé (pensez à le sauvegarder).", new Runnable() {
                        public void run() {
                            // A new project is created only after confirmation, so cancelling
                            // leaves the current project untouched.
                            Project p = Presets.create(k);
                            ui.setProject(p);
                            close();
                            ui.toast("« " + Presets.NAMES[k] + " » chargé · ► pour jouer"
                                    + (p.chainOn ? " (morceau complet : chaîne active)" : ""));
                        }
                    });
                }
            }.size(cols > 5 ? 13 : cols > 4 ? 15 : 17).color(Theme.ACID)).at(x, y, x + bw, y + 56);
        }
        // This skips ceil(preset/cols) rows. For example, 10 presets in 5 columns give (10+4)/5 =
        // 2 rows, so y = 158 + 132 + 24 = 314.
        float y = 158 + (preset + cols - 1) / cols * 66 + 24;
        g.add(new Panel.Section(ui, "MES PROJETS (stockage de l'appli)")).at(CL + 20, y, R - 30, y + 22);
        y += 32;
        int perCol = 4;
        // Two card columns with a 20 px gap: cardW = (1180 − 20)/2 = 580.
        float rowH = 66, cardW = (R - 30 - CL - 20 - 20) / 2;
        for (int i = 0; i < Store.SLOTS; i++) {
            // Slots fill downward. Slots 0–3 make the first column at rows 0–3, and slot 4 starts
            // the second column.
            float x = CL + 20 + i / perCol * (cardW + 20), ry = y + i % perCol * rowH;
            final int k = i;
            g.add(new Panel.Label(ui, null) {
                String text() {
                    String info = ui.store.info(k);
                    // A null info means an empty slot. Slots are shown 1-based, so slot 0 reads
                    // "1. …".
                    return (k + 1) + ". " + (info == null ? "— vide —" : info);
                }
            }.style(17, Theme.TEXT, -1)).at(x, ry, x + cardW - 250, ry + 56);
            g.add(new Btn(ui, "SAUVER") {
                public void tap() {
                    // The save is wrapped in a Runnable so the same code runs either directly or
                    // after confirmation. A failure becomes a toast with the exception message.
                    Runnable save = new Runnable() { public void run() {
                        try {
                            ui.store.save(k, ui.prj);
                            ui.toast("Projet « " + ui.prj.name + " » sauvé dans l'emplacement " + (k + 1));
                        } catch (Exception ex) {
                            ui.toast("Échec de la sauvegarde : " + ex.getMessage());
                        }
                    }};
                    // Confirmation is asked only when the slot already holds a project; an empty
                    // slot is written at once.
                    if (ui.store.info(k) != null)
                        ui.confirm("Écraser l'emplacement " + (k + 1) + " ?\n" + ui.store.info(k), save);
                    else save.run();
                }
            }.size(16)).at(x + cardW - 240, ry + 4, x + cardW - 124, ry + 52);
            g.add(new Btn(ui, "CHARGER") {
                // Loading is possible only from an occupied slot.
                public boolean enabled() { return ui.store.info(k) != null; }
                public void tap() {
                    ui.confirm("Charger l'emplacement " + (k + 1) + " ?\nLe projet en cours "
                            + "sera remplacé.", new Runnable() { public void run() {
                        try {
                            // setProject runs before the toast, so ui.prj.name is already the
                            // loaded project's name. If load throws, the project is not replaced
                            // and the menu stays open.
                            ui.setProject(ui.store.load(k));
                            close();
                            ui.toast("Projet « " + ui.prj.name + " » chargé");
                        } catch (Exception ex) {
                            ui.toast("Lecture impossible : " + ex.getMessage());
                        }
                    }});
                }
            }.size(16).color(Theme.CYAN)).at(x + cardW - 116, ry + 4, x + cardW, ry + 52);
        }
        // Four buttons with three 12 px gaps share the 1180 px width: bb = (1180 − 36)/4 = 286.
        float by = y + perCol * rowH + 20, bgap = 12, bb = (R - 30 - CL - 20 - 3 * bgap) / 4;
        g.add(new Btn(ui, "RENOMMER") {
            public void tap() { ui.request(Host.REQ_RENAME, 0); }
        }.size(17)).at(CL + 20, by, CL + 20 + bb, by + 56);
        g.add(new Btn(ui, "IMPORTER .json") {
            public void tap() { ui.request(Host.REQ_IMPORT, 0); }
        }.size(17)).at(CL + 20 + bb + bgap, by, CL + 20 + 2 * bb + bgap, by + 56);
        g.add(new Btn(ui, "ENREGISTRER .json") {
            public void tap() { ui.request(Host.REQ_SHARE, 0); }
        }.size(17)).at(CL + 20 + 2 * (bb + bgap), by, CL + 20 + 3 * bb + 2 * bgap, by + 56);
        g.add(new Btn(ui, "PROJET VIDE") {
            public void tap() {
                // The project is built from the last index of Presets.NAMES, the same entry that
                // the factory grid shows last.
                ui.confirm("Repartir d'un projet vide ?\nLe projet en cours sera remplacé.",
                        new Runnable() { public void run() { ui.setProject(Presets.create(Presets.NAMES.length - 1)); close(); } });
            }
        }.size(17)).at(CL + 20 + 3 * (bb + bgap), by, R - 30, by + 56);
    }

    // ---- export ----

    private void buildExport(Group g) {
        g.add(new Panel.Label(ui, "EXPORT AUDIO").style(24, Theme.TEXT, -1))
                .at(CL + 20, 50, R - 220, 100);
        String[] explain = {
                "MIX : WAV stéréo 24 bits à la fréquence de la tablette, exactement ce que vous entendez (master compris).",
                "MIX + STEMS : en plus, 13 fichiers WAV 32 bits flottants — les 12 pistes (après niveau, pan et pompe,",
                "avant master, nommées comme les pistes) et le retour d'effets — ils démarrent tous ensemble.",
                "Dossier : Music/SPECTRA-12 SAMPLER (application Fichiers → Musique). L'export tourne en fond, la lecture continue."};
        // Each explanation line is its own label, 30 px below the previous one.
        for (int i = 0; i < explain.length; i++) {
            g.add(new Panel.Label(ui, explain[i]).style(16, Theme.DIM, -1))
                    .at(CL + 20, 122 + i * 30, R - 30, 148 + i * 30);
        }
        float y = 260;
        g.add(new Panel.Section(ui, "DURÉE : NOMBRE DE PASSAGES")).at(CL + 20, y, R - 30, y + 22);
        // Allowed pass counts; tapping one sets `loops`, which both the duration label and the
        // export requests read.
        int[] choices = {1, 2, 4, 8};
        float cy = y + 30;
        for (int i = 0; i < choices.length; i++) {
            final int k = choices[i];
            g.add(new Btn(ui, "×" + k) {
                public boolean on() { return loops == k; }
                public void tap() { loops = k; }
            }.size(19)).at(CL + 20 + i * 110, cy,
                    CL + 20 + i * 110 + 100, cy + 56);
        }
        g.add(new Panel.Label(ui, null) {
            String text() {
                Project p = ui.prj;
                // The duration shown always uses 48000 Hz. For example, 4 320 000 frames give 90.0
                // s, shown as "1:30".
                long frames = Exporter.musicFrames(p, loops, 48000);
                double sec = frames / 48000.0;
                // « morceau » seulement si la chaîne est active et non vide, sinon le pattern courant
                String target = p.chainOn && p.chainLength() > 0
                        ? "le morceau (" + p.chainLength() + " cases)"
                        : "le pattern " + (char) ('A' + p.current);
                return String.format(Locale.FRANCE, "%d passage%s de %s : %d:%02d + 2 s de queue",
                        loops, loops > 1 ? "s" : "", target, (int) sec / 60, (int) sec % 60);
            }
        }.style(17, Theme.TEXT, -1)).at(CL + 480, cy, R - 30, cy + 56);
        y = cy + 90;
        g.add(new Btn(ui, "EXPORTER LE MIX") {
            // Both export buttons are disabled while exportProgress ≥ 0, so a second export cannot
            // be requested during one.
            public boolean enabled() { return exportProgress < 0; }
            public void tap() { ui.request(Host.REQ_EXPORT_MIX, loops); }
        }.size(20).color(Theme.ACID)).at(CL + 20, y, CL + 400, y + 70);
        g.add(new Btn(ui, "MIX + 13 STEMS") {
            public boolean enabled() { return exportProgress < 0; }
            public void tap() { ui.request(Host.REQ_EXPORT_STEMS, loops); }
        }.size(20).color(Theme.CYAN)).at(CL + 420, y, CL + 800, y + 70);
        g.add(new Btn(ui, "ANNULER") {
            // The cancel button shows only while an export is running, the reverse of the export
            // buttons' enabled state.
            public boolean visible() { return exportProgress >= 0; }
            public void tap() { ui.request(Host.REQ_EXPORT_CANCEL, 0); }
        }.size(18).color(Theme.RED)).at(CL + 820, y, CL + 1020, y + 70);
        y += 100;
        g.add(new W(ui) {
            public void draw(Canvas c, Theme t) {
                // The volatile progress is read once, so the bar and its percentage agree within
                // one frame. Math.min caps the bar at full width, and 0.426 is shown as "43 %".
                float ph = exportProgress;
                if (ph >= 0) {
                    t.fillRR(c, r.left, r.top, r.right, r.top + 26, 8, Theme.SURF);
                    t.fillRR(c, r.left, r.top, r.left + r.width() * Math.min(1, ph),
                            r.top + 26, 8, Theme.ACID);
                    t.text(c, Math.round(ph * 100) + " %", r.centerX(), r.top + 13,
                            15, Theme.BG, false, 0);
                }
                // The message is also copied once before its null check, so a concurrent reset to
                // null cannot slip between the check and split().
                String msg = exportMsg;
                if (msg != null) {
                    String[] rows = msg.split("\n");
                    // Message lines start 60 px below the widget's top, under the bar, and are 28
                    // px apart.
                    for (int i = 0; i < rows.length; i++)
                        t.text(c, rows[i], r.left, r.top + 60 + i * 28, 17, Theme.TEXT, false, -1);
                }
            }
        }).at(CL + 20, y, R - 30, y + 200);
    }

    // ---- audio ----

    private void buildAudio(Group g) {
        g.add(new Panel.Label(ui, "SORTIE AUDIO").style(24, Theme.TEXT, -1))
                .at(CL + 20, 50, R - 220, 100);
        g.add(new Panel.Label(ui, null) {
            String text() {
                // With no host, the label shows an empty string instead of reading host stats.
                Host h = ui.host();
                return h == null ? "" : h.audioInfo();
            }
        }.style(18, Theme.TEXT, -1)).at(CL + 20, 126, R - 30, 156);
        g.add(new Panel.Label(ui, null) {
            String text() {
                Host h = ui.host();
                // The load fraction is scaled to a percentage with no decimals, so 0.374 becomes
                // "37 %"; "%%" prints a literal percent sign.
                return h == null ? "" : String.format(Locale.FRANCE,
                        "Charge DSP : %.0f %%  ·  décrochages depuis le lancement : %d",
                        h.dspLoad() * 100, h.underruns());
            }
        }.style(18, Theme.TEXT, -1)).at(CL + 20, 166, R - 30, 196);

        float y = 230;
        g.add(new Panel.Section(ui, "TAMPON (multiple de la rafale matérielle)"))
                .at(CL + 20, y, R - 30, y + 22);
        int[] mults = {1, 2, 3, 4, 6, 8};
        float my = y + 30;
        for (int i = 0; i < mults.length; i++) {
            final int k = mults[i];
            g.add(new Btn(ui, "×" + k) {
                // The highlight comes from the host's current multiple rather than a local field,
                // so it reflects the value actually applied.
                public boolean on() {
                    Host h = ui.host();
                    return h != null && h.bufferMultiple() == k;
                }
                public void tap() { ui.request(Host.REQ_BUFFER, k); }
            }.size(19)).at(CL + 20 + i * 110, my,
                    CL + 20 + i * 110 + 100, my + 56);
        }
        String[] help = {
                "Petit tampon : pads et clavier plus réactifs. Grand tampon : plus de marge contre les craquements.",
                "Le séquenceur reste précis à l'échantillon quel que soit le réglage : seul le jeu live est concerné.",
                "Si « décroch. » apparaît en haut de l'écran, montez d'un cran (le tampon grandit aussi tout seul : « auto »).",
                "Samsung et autres : si la basse latence est refusée, couper les effets du système (Dolby Atmos…) peut l'obtenir.",
                "Le réglage est mémorisé."};
        for (int i = 0; i < help.length; i++) {
            g.add(new Panel.Label(ui, help[i]).style(16, Theme.DIM, -1))
                    .at(CL + 20, my + 90 + i * 30, R - 30, my + 116 + i * 30);
        }
        // The section follows the five help lines. With my = 260, ay = 260 + 90 + 150 + 26 = 526.
        float ay = my + 90 + help.length * 30 + 26;
        g.add(new Panel.Section(ui, "ÉCRAN : PLAN ENTIER (TABLETTE) OU PAGES (TÉLÉPHONE, PETITE TABLETTE)"))
                .at(CL + 20, ay, R - 30, ay + 22);
        String[] lays = {"AUTO", "TABLETTE", "TÉLÉPHONE"};
        for (int i = 0; i < lays.length; i++) {
            final int k = i;
            g.add(new Btn(ui, lays[i]) {
                public boolean on() { return ui.layoutPref == k; }
                // The preference is stored in the Ui first and then passed to the host with the
                // same index; 0 is AUTO, 1 is TABLETTE and 2 is TÉLÉPHONE.
                public void tap() { ui.setLayoutPref(k); ui.request(Host.REQ_LAYOUT, k); }
            }.size(17)).at(CL + 20 + i * 190, ay + 34, CL + 20 + i * 190 + 180, ay + 90);
        }
        g.add(new Panel.Label(ui, null) {
            // Reports the layout currently in effect, which under AUTO may differ from the chosen
            // button.
            String text() { return ui.compact ? "affichage actuel : pages" : "affichage actuel : plan entier"; }
        }.style(16, Theme.DIM, -1)).at(CL + 610, ay + 34, R - 30, ay + 90);
    }

    // ---- aide ----

    private void buildHelp(Group g) {
        g.add(new W(ui) {   // page d'aide dessinée à la main
            public void draw(Canvas c, Theme t) {
                // Index 0 of a help page is its title and the following entries are body lines;
                // helpPage must stay within Help.PAGES.
                String[] page = Help.PAGES[helpPage];
                t.text(c, page[0], r.left, r.top + 20, 24, Theme.ACID, true, -1);
                // The page counter is placed at a fixed y of 916, between the PRÉCÉDENTE and
                // SUIVANTE buttons that span 886..946.
                t.text(c, "page " + (helpPage + 1) + " / " + Help.PAGES.length,
                        r.centerX(), 916, 16, Theme.DIM, false, 0);
                // corps réduit si la ligne ne tient pas dans la largeur
                float size = 18.5f;
                // Body line i is drawn at top + 50 + 40·i, so the first line starts 90 px below
                // the title's area top.
                for (int i = 1; i < page.length; i++)
                    t.text(c, page[i], r.left, r.top + 50 + i * 40,
                            t.fit(page[i], size, r.width(), false), Theme.TEXT, false, -1);
            }
        }).at(CL + 20, 50, R - 30, 870);
        g.add(new Btn(ui, "PRÉCÉDENTE") {
            public boolean enabled() { return helpPage > 0; }
            // The index is clamped as well as disabled at the first page, so it cannot go below 0.
            public void tap() { helpPage = Math.max(0, helpPage - 1); }
        }.icon(Btn.ICON_LEFT).size(17)).at(CL + 20, 886, CL + 260, 946);
        g.add(new Btn(ui, "SUIVANTE") {
            public boolean enabled() { return helpPage < Help.PAGES.length - 1; }
            // The clamp keeps helpPage at the last page even if a tap arrives there.
            public void tap() { helpPage = Math.min(Help.PAGES.length - 1, helpPage + 1); }
        }.icon(Btn.ICON_RIGHT).size(17)).at(R - 30 - 240, 886, R - 30, 946);
    }

    @Override public void draw(Canvas c, Theme t) {
        // Covers the whole layout area under the panel before anything else is drawn.
        t.fillRect(c, 0, 0, 1600, 1000, 0xE6050604);
        t.fillRR(c, L, T, R, B, 18, Theme.PANEL);
        t.strokeRR(c, L, T, R, B, 18, 2, Theme.LINE);
        t.text(c, "SPECTRA", L + 24, T + 44, 30, Theme.TEXT, true, -1);
        // "12" starts 8 px after the measured width of "SPECTRA" at the same size and weight, so
        // it follows the name whatever the font.
        t.text(c, "12", L + 24 + t.width("SPECTRA", 30, true) + 8, T + 44, 30, Theme.ACID, true, -1);
        t.text(c, "SAMPLER", L + 26, T + 74, 15, Theme.DIM, true, -1);
        t.line(c, CL, T + 90, CL, B - 20, 1, Theme.LINE);
        // Children are drawn last so the navigation and the visible section appear above the
        // panel, the title and the divider.
        super.draw(c, t);   // nav + contenu de la section
    }
}
