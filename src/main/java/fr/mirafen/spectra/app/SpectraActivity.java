/*
 * Starts and hosts the whole sampler on Android, then serves the interface's requests through the
 * Host callbacks. onCreate reads the sample bank once per process and restores the autosaved
 * project, or builds preset 0 when there is none. It then starts the bank for the samples that
 * project uses, creates the audio output, builds the engine at its sample rate and the Ui, and
 * reapplies the saved buffer and layout preferences. Audio runs between onStart and onStop, and
 * onStop also autosaves. Import and save go through the system document picker and come back in
 * onActivityResult. Export renders WAV files on a background thread, which the UI thread can stop
 * through the cancelExport flag.
 */
package fr.mirafen.spectra.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.widget.EditText;

import fr.mirafen.spectra.engine.Engine;
import fr.mirafen.spectra.engine.Exporter;
import fr.mirafen.spectra.engine.Presets;
import fr.mirafen.spectra.engine.Project;
import fr.mirafen.spectra.engine.ProjectIO;
import fr.mirafen.spectra.engine.SampleBank;
import fr.mirafen.spectra.ui.Host;
import fr.mirafen.spectra.ui.Store;
import fr.mirafen.spectra.ui.Theme;
import fr.mirafen.spectra.ui.Ui;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * L'application : charge la banque, restaure l'autosave (sinon le premier preset), démarre
 * l'audio et affiche l'interface ; répond aux demandes de l'interface ({@link Host}).
 */
public final class SpectraActivity extends Activity implements Host {

    /** Dossier d'export, dans la Musique publique. */
    static final String EXPORT_DIR = "SPECTRA-12 SAMPLER";

    /**
     * Package-private: the tests read out.sampleRate and ui directly.
     */
    AudioOut out;
    private Store store;
    Ui ui;
    private SpectraView view;
    private SharedPreferences prefs;
    /**
     * Set by the UI thread in request() and read by the export thread in its progress callback;
     * volatile lets the running render see the change.
     */
    private volatile boolean cancelExport;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // One asset-backed source serves both the one-time init and the start of loading below.
        SampleBank.Source source = path -> getAssets().open(path);
        try {
            if (!SampleBank.initialized()) SampleBank.init(source);   // déjà lue si le processus a survécu
        } catch (IOException e) {
            throw new IllegalStateException("banque de samples illisible : " + e.getMessage(), e);
        }
        // Autosave and project files live in the app-private "projets" folder.
        store = new Store(new File(getFilesDir(), "projets"));
        Project project = store.loadAutosave();
        if (project == null) project = Presets.create(0);
        // Started only once the project is known, because it receives the set of samples that
        // project uses.
        SampleBank.start(source, SampleBank.usedBy(project), SampleBank.defaultBudget());
        // AudioOut must exist before the Engine, which is built at out.sampleRate; the engine is
        // attached only afterwards.
        out = new AudioOut(this);
        Engine engine = new Engine(out.sampleRate, project);
        out.setEngine(engine);
        Theme theme = new Theme(Typeface.create("sans-serif-condensed", Typeface.BOLD),
                Typeface.create("sans-serif", Typeface.NORMAL));
        ui = new Ui(theme, engine, project, store);
        ui.setHost(this);
        prefs = getSharedPreferences("spectra", MODE_PRIVATE);
        // Without a stored value, the current multiple is written back unchanged.
        out.setMultiple(prefs.getInt("buffer", out.multiple()));
        ui.setLayoutPref(prefs.getInt("layout", Ui.LAYOUT_AUTO));
        view = new SpectraView(this, ui);
        setContentView(view);
    }

    @Override protected void onStart() {
        super.onStart();
        out.start();
    }

    /**
     * Audio is stopped before the project is saved, and ui.prj is saved rather than the project
     * from onCreate, so an imported project is what persists.
     */
    @Override protected void onStop() {
        out.stop();
        try {
            store.autosave(ui.prj);
        } catch (IOException ignored) {
            // la sauvegarde précédente reste intacte (écriture par fichier temporaire)
        }
        super.onStop();
    }

    @Override public void onBackPressed() {
        // ui.back() returns false once there is nothing left to close; only then does the default
        // back end the activity.
        if (!ui.back()) super.onBackPressed();
    }

    // ------------------------------------------------------------------ Host

    @Override public int bufferMultiple() { return out.multiple(); }

    @Override public float dspLoad() { return out.load(); }

    @Override public String audioInfo() { return out.info(); }

    @Override public int underruns() { return out.underruns(); }

    /**
     * redraw() is also called from the export thread, so the frame request is posted to the UI
     * thread.
     */
    @Override public void redraw() { runOnUiThread(view::requestFrame); }

    @Override public void haptic() { view.haptic(); }

    /**
     * The meaning of target depends on the request: loop count for exports, track index for a
     * track rename, buffer multiple, or layout value.
     */
    @Override public void request(int request, int target) {
        switch (request) {
            case REQ_EXPORT_MIX: case REQ_EXPORT_STEMS:
                export(target, request == REQ_EXPORT_STEMS);
                break;
            case REQ_EXPORT_CANCEL:
                cancelExport = true;
                break;
            case REQ_IMPORT:
                // The request code is reused as the result code, so onActivityResult can tell
                // import from save.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_IMPORT);
                break;
            case REQ_SHARE:
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, ui.prj.name + ".json"), REQ_SHARE);
                break;
            case REQ_RENAME:
                rename("Nom du projet", ui.prj.name, 40, -1);
                break;
            case REQ_RENAME_TRACK:
                rename("Nom de la piste " + (target + 1), ui.prj.tracks[target].name, 16, target);
                break;
            case REQ_BUFFER:
                out.setMultiple(target);
                // Stores out.multiple() rather than target, so the saved value is the one AudioOut
                // actually kept.
                prefs.edit().putInt("buffer", out.multiple()).apply();
                break;
            case REQ_LAYOUT:
                // Only the preference is written here; the layout itself is applied by the Ui.
                prefs.edit().putInt("layout", target).apply();
                break;
            default:
                break;
        }
    }

    /** Dialogue de saisie : OK renomme le projet (track -1) ou la piste ; vide = inchangé. */
    private void rename(String title, String current, int max, int track) {
        // The LengthFilter caps typed and preset text alike, and selectAll lets the first
        // keystroke replace the old name.
        EditText edit = new EditText(this);
        edit.setSingleLine();
        edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max)});
        edit.setText(current);
        edit.selectAll();
        new AlertDialog.Builder(this).setTitle(title).setView(edit)
                .setPositiveButton("OK", (d, w) -> {
                    // Whitespace is trimmed first, so "  " counts as empty and the name stays
                    // unchanged.
                    String name = edit.getText().toString().trim();
                    if (name.isEmpty()) return;
                    if (track < 0) ui.prj.name = name;
                    else ui.prj.tracks[track].name = name;
                    ui.redraw();
                })
                .setNegativeButton("ANNULER", null)
                .show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or a result without a Uri is ignored.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            if (request == REQ_IMPORT) {
                String text;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    // 16 << 20 is 16,777,216 (16 MiB).
                    text = Store.readAll(in, 16 << 20);
                }
                // Parsing happens before setProject, so a broken file throws into the catch and
                // the current project stays in place.
                Project p = ProjectIO.fromJson(text);
                ui.setProject(p);
                // Read right after fromJson, which leaves the count there. For example, 1 gives "
                // · 1 son introuvable" and 2 gives " · 2 sons introuvables".
                int missing = ProjectIO.lastMissing;
                ui.toast("Projet « " + p.name + " » importé"
                        + (missing > 0 ? " · " + missing + " son" + (missing > 1 ? "s" : "") + " introuvable"
                        + (missing > 1 ? "s" : "") : ""));
            } else if (request == REQ_SHARE) {
                try (OutputStream o = getContentResolver().openOutputStream(uri)) {
                    o.write(ProjectIO.toJson(ui.prj).getBytes("UTF-8"));
                }
                ui.toast("Projet « " + ui.prj.name + " » enregistré");
            }
        } catch (Exception e) {
            // Every failure from either branch ends up as a toast, worded by the request code.
            ui.toast((request == REQ_SHARE ? "Écriture impossible : " : "Lecture impossible : ") + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ export

    /** Rendu du morceau en tâche de fond : le mix WAV 24 bits, plus les 13 stems si demandé. */
    private void export(int loops, boolean stems) {
        // Before API 29, writing to public Music needs the storage permission. The export is
        // abandoned and the user must start it again after granting it.
        if (Build.VERSION.SDK_INT < 29
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            ui.toast("Autorisez l'accès au stockage, puis relancez l'export");
            return;
        }
        // p is captured here, so importing another project during the render does not change what
        // is being written.
        final Project p = ui.prj;
        // Characters that file systems reject become "_", so "A/B:C" gives "A_B_C".
        final String base = p.name.replaceAll("[/\\\\:*?\"<>|]", "_");
        final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), EXPORT_DIR);
        // The flag and progress are reset before the thread starts, so a cancel left over from an
        // earlier export has no effect.
        cancelExport = false;
        ui.menu.exportMsg = null;
        ui.menu.exportProgress = 0;
        ui.redraw();
        new Thread(() -> {
            List<File> files = new ArrayList<>();
            List<OutputStream> streams = new ArrayList<>();
            String msg;
            boolean done = false;
            try {
                // The mkdirs result is ignored; a missing folder shows up as an IOException when
                // the first file is opened.
                dir.mkdirs();
                OutputStream mix = open(new File(dir, base + ".wav"), files, streams);
                OutputStream[] st = null;
                if (stems) {
                    st = new OutputStream[Exporter.STEMS];
                    for (int i = 0; i < st.length; i++)
                        st[i] = open(new File(dir, stemFile(base, p, i)), files, streams);
                }
                // The callback stores the progress and requests a frame; returning false stops the
                // render, which then returns false.
                done = Exporter.render(p, loops, out.sampleRate, 2f, mix, st, f -> {
                    ui.menu.exportProgress = f;
                    ui.redraw();
                    return !cancelExport;
                });
                msg = done ? "Exporté dans Music/" + EXPORT_DIR + " :\n" + base + ".wav"
                        + (stems ? "\n+ " + Exporter.STEMS + " stems " + stemFile(base, p, 0)
                        + " … " + stemFile(base, p, Exporter.STEMS - 1) : "") : "Export annulé";
            } catch (IOException | RuntimeException e) {
                msg = "Échec de l'export : " + e.getMessage();
            } finally {
                // Every opened stream is closed, even after a failure partway through opening.
                for (OutputStream o : streams) try { o.close(); } catch (IOException ignored) { }
            }
            // On cancel or failure, all files touched (the mix and any stems) are deleted, so
            // nothing partial is left.
            if (!done) for (File f : files) f.delete();
            ui.menu.exportMsg = msg;
            // -1 marks the export as finished, and exportMsg carries the result to show.
            ui.menu.exportProgress = -1;
            ui.redraw();
        }, "SPECTRA-export").start();
    }

    /** Nom du fichier du stem i : numéroté, pour que deux pistes de même nom ne s'écrasent pas. */
    private static String stemFile(String base, Project p, int i) {
        // For example, i = 0 gives base_01_<name>.wav and i = 12 gives base_13_<name>.wav.
        return String.format("%s_%02d_%s.wav", base, i + 1, Exporter.stemName(p, i));
    }

    private static OutputStream open(File f, List<File> files, List<OutputStream> streams) throws IOException {
        // The file is recorded before its stream is opened, so it is deleted on failure even when
        // opening throws. The buffer is 65,536 bytes.
        files.add(f);
        OutputStream o = new BufferedOutputStream(new FileOutputStream(f), 1 << 16);
        streams.add(o);
        return o;
    }
}
