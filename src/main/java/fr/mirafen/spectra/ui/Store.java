/*
 * Saves and loads projects as JSON in one directory: SLOTS numbered files plus autosave.json. Each
 * write goes to a .tmp sibling, is synced to storage, then renamed over the target. info(i) builds
 * a slot's "name · date" label from the first bytes of its file. The label is cached until save
 * clears the known flag.
 */
package fr.mirafen.spectra.ui;

import fr.mirafen.spectra.engine.Project;
import fr.mirafen.spectra.engine.ProjectIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Persistance multi-projets + autosave.
 *
 *  - écriture atomique : fichier temporaire synchronisé puis renommage, un
 *    arrêt en plein enregistrement ne corrompt pas la sauvegarde précédente ;
 *  - emplacements numérotés + un autosave séparé.
 */
public final class Store {

    public static final int SLOTS = 8;
    private final File dir;
    private final String[] info = new String[SLOTS];
    /**
     * known[i] false makes the next info(i) reread the file; info[i] then holds the label, or null
     * for an empty slot.
     */
    private final boolean[] known = new boolean[SLOTS];

    public Store(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    private File slot(int i) {
        // Slot 0 is projet1.json.
        return new File(dir, "projet" + (i + 1) + ".json");
    }

    /** Résumé « nom · jj/MM HH:mm » lu en tête de fichier, null si l'emplacement est vide */
    public String info(int i) {
        if (!known[i]) {
            known[i] = true;
            File f = slot(i);
            if (!f.exists()) info[i] = null;
            else {
                String name = "?";
                try {
                    // Only the head is read, so the name is found only if it appears near the
                    // start of the JSON.
                    String head = read(f, 600);
                    int k = head.indexOf("\"name\"");
                    if (k >= 0) {
                        // Takes the first quoted string after the colon that follows "name"; a
                        // missing or unterminated value leaves "?".
                        int a = head.indexOf('"', head.indexOf(':', k) + 1);
                        int b = head.indexOf('"', a + 1);
                        if (a > 0 && b > a)
                            name = head.substring(a + 1, b);
                    }
                } catch (IOException ignored) {
                }
                // The date is the file's modification time; an unreadable file still gets "? ·
                // date".
                info[i] = name + " · "
                        + new SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE).format(new Date(f.lastModified()));
            }
        }
        return info[i];
    }

    public void save(int i, Project p) throws IOException {
        write(slot(i), ProjectIO.toJson(p));
        // Forces the next info(i) to pick up the new name and time.
        known[i] = false;
    }

    public Project load(int i) throws IOException {
        // Reads the whole file; read and parse errors reach the caller, whereas loadAutosave turns
        // any failure into null.
        return ProjectIO.fromJson(read(slot(i), Integer.MAX_VALUE));
    }

    public void autosave(Project p) throws IOException {
        write(new File(dir, "autosave.json"), ProjectIO.toJson(p));
    }

    public Project loadAutosave() {
        File f = new File(dir, "autosave.json");
        if (!f.exists()) return null;
        try {
            return ProjectIO.fromJson(read(f, Integer.MAX_VALUE));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lecture bornée en UTF-8 : s'arrête dès qu'au moins max octets ont été lus.
     */
    public static String readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int total = 0, r;
        // The read runs before the limit check, so each kept read can add up to 8192 bytes: max
        // 600 with one full read returns all 8192. A read made once total reaches max is dropped.
        while ((r = in.read(b)) > 0 && total < max) {
            bo.write(b, 0, r);
            total += r;
        }
        return new String(bo.toByteArray(), "UTF-8");
    }

    /** Écriture durcie : tmp + fsync + renommage */
    static void write(File f, String text) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        FileOutputStream fo = new FileOutputStream(tmp);
        try {
            fo.write(text.getBytes("UTF-8"));
            // Syncs before the rename so the renamed file already has its bytes on storage.
            fo.getFD().sync(); // flush noyau → support
        } finally {
            fo.close();
        }
        // If the rename fails, the target is deleted and the rename retried; a second failure
        // throws, leaving the .tmp file in place.
        if (!tmp.renameTo(f)) { // atomique si même dossier (même partition)
            f.delete();
            if (!tmp.renameTo(f))
                throw new IOException("renommage impossible : " + f);
        }
    }

    static String read(File f, int max) throws IOException {
        InputStream in = new FileInputStream(f);
        // The stream is closed even when readAll throws.
        try {
            return readAll(in, max);
        } finally {
            in.close();
        }
    }
}
