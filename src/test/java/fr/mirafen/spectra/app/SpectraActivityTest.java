/*
 * Runs SpectraActivity under Robolectric on a large landscape screen and checks what a user would
 * see. launch() stops the previous instance before building a new one, and that stop triggers the
 * autosave, so a second launch sees the first one's changes. The tests cover restoring the
 * autosave, back handling, remembered preferences, WAV export with cancel, saving and importing
 * through document intents, rename dialogs, and slow versus quick drags. Exports run on a real
 * thread, so await() polls the progress value.
 */
package fr.mirafen.spectra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.mirafen.spectra.engine.Exporter;
import fr.mirafen.spectra.engine.Presets;
import fr.mirafen.spectra.engine.Project;
import fr.mirafen.spectra.engine.ProjectIO;
import fr.mirafen.spectra.ui.Host;
import fr.mirafen.spectra.ui.Ui;

/** L'application telle qu'Android la lance : démarrage, arrière-plan, retour, demandes de l'interface. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-xhdpi")
public class SpectraActivityTest {
    /**
     * At most one activity is alive at a time; close() destroys it after each test.
     */
    private ActivityController<SpectraActivity> running;

    private SpectraActivity launch() {
        if (running != null) running.pause().stop();
        running = Robolectric.buildActivity(SpectraActivity.class).setup();
        // Runs any work posted to the main thread, such as frame requests.
        shadowOf(Looper.getMainLooper()).idle();
        return running.get();
    }

    @After public void close() {
        if (running != null) running.pause().stop().destroy();
    }

    @Test public void startsOnFirstPresetThenRestoresTheAutosave() {
        SpectraActivity a = launch();
        assertTrue(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0) instanceof SpectraView);
        assertEquals(Presets.NAMES[0], a.ui.prj.name);
        // On this wide screen the automatic layout is not compact.
        assertFalse(a.ui.compact);
        a.ui.prj.name = "MON PROJET";
        a.ui.prj.tracks[0].level = 0.5f;
        // Launching again stops a, and its onStop autosave is what b loads.
        SpectraActivity b = launch();     // la première passe en arrière-plan : autosave
        assertEquals("MON PROJET", b.ui.prj.name);
        assertEquals(0.5f, b.ui.prj.tracks[0].level, 0f);
    }

    @Test public void backClosesTheMenuBeforeLeaving() {
        SpectraActivity a = launch();
        a.ui.openMenu(0);
        a.onBackPressed();
        assertFalse(a.ui.menu.isOpen());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void bufferAndScreenModeAreRemembered() {
        SpectraActivity a = launch();
        a.request(Host.REQ_BUFFER, 5);
        // request(REQ_LAYOUT) only stores the preference, so the Ui is set directly as well.
        a.ui.setLayoutPref(2);
        a.request(Host.REQ_LAYOUT, 2);
        SpectraActivity b = launch();
        assertEquals(5, b.bufferMultiple());
        assertEquals(2, b.ui.layoutPref);
        assertTrue(b.ui.compact);
    }

    private static void await(SpectraActivity a) throws InterruptedException {
        // Waits up to 1200 × 50 ms = 60 s for exportProgress to become negative, which marks the
        // end.
        for (int i = 0; i < 1200 && a.ui.menu.exportProgress >= 0; i++) Thread.sleep(50);
        assertTrue(a.ui.menu.exportProgress < 0);
    }

    @Test public void exportsMixAndStemsAndCancels() throws Exception {
        SpectraActivity a = launch();
        Project p = Presets.create(1);
        p.chainOn = false;
        a.ui.setProject(p);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "SPECTRA-12 SAMPLER");

        a.request(Host.REQ_EXPORT_MIX, 1);
        await(a);
        File mix = new File(dir, "TRIBE 158.wav");
        assertTrue(a.ui.menu.exportMsg, mix.exists());
        assertTrue(a.ui.menu.exportMsg.contains("TRIBE 158.wav"));
        // A 44-byte header plus 6 bytes per frame, i.e. two 3-byte samples.
        assertEquals(44 + Exporter.totalFrames(p, 1, a.out.sampleRate, 2f) * 6, mix.length());
        byte[] b = new byte[60000];
        try (RandomAccessFile f = new RandomAccessFile(mix, "r")) { f.seek(44); f.readFully(b); }
        int loud = 0;
        // More than 100 bytes beyond ±16 in the first 60,000 audio bytes shows the mix is not
        // silent.
        for (byte x : b) if (x > 16 || x < -16) loud++;
        assertTrue(loud > 100);

        a.request(Host.REQ_EXPORT_STEMS, 1);
        await(a);
        // The stem export writes the mix again under the same name, so the folder holds one mix
        // plus STEMS stems.
        assertEquals(1 + Exporter.STEMS, dir.list().length);
        // The last stem is index 12, so the file number is _13_.
        assertTrue(new File(dir, "TRIBE 158_13_RETOUR_FX.wav").exists());

        for (File f : dir.listFiles()) f.delete();
        p.chainOn = true;
        // Eight loops with chainOn back on keep the render running long enough to be cancelled
        // after 300 ms.
        a.request(Host.REQ_EXPORT_STEMS, 8);
        Thread.sleep(300);
        a.request(Host.REQ_EXPORT_CANCEL, 0);
        await(a);
        assertEquals("Export annulé", a.ui.menu.exportMsg);
        // Cancelling deletes every file the export opened, so the folder is empty.
        assertEquals(0, dir.list().length);
    }

    @Test public void savesImportsAndRefusesABrokenFile() throws Exception {
        SpectraActivity a = launch();
        a.ui.prj.name = "À SAUVER";
        File saved = File.createTempFile("projet", ".json");
        a.request(Host.REQ_SHARE, 0);
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("À SAUVER.json", create.getStringExtra(Intent.EXTRA_TITLE));
        // Uri.fromFile lets the content resolver write to the temporary file as if it came from
        // the picker.
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertEquals("À SAUVER", ProjectIO.fromJson(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)).name);
        // The toast field is private, so it is read by reflection.
        java.lang.reflect.Field toast = Ui.class.getDeclaredField("toast");
        toast.setAccessible(true);
        assertEquals("Projet « À SAUVER » enregistré", toast.get(a.ui));

        a.ui.prj.name = "AUTRE";
        a.request(Host.REQ_IMPORT, 0);
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        assertEquals("À SAUVER", a.ui.prj.name);

        Project kept = a.ui.prj;
        // A document with an unknown format must fail to import and leave the very same project
        // instance in place.
        Files.write(saved.toPath(), "{\"format\": \"AUTRE\"}".getBytes(StandardCharsets.UTF_8));
        a.request(Host.REQ_IMPORT, 0);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(saved)));
        assertSame(kept, a.ui.prj);
    }

    private static void answer(String text) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void renameDialogsChangeNamesButNotToEmpty() {
        SpectraActivity a = launch();
        a.request(Host.REQ_RENAME, 0);
        answer("NOUVEAU NOM");
        assertEquals("NOUVEAU NOM", a.ui.prj.name);
        a.request(Host.REQ_RENAME, 0);
        answer("  ");
        assertEquals("NOUVEAU NOM", a.ui.prj.name);
        a.request(Host.REQ_RENAME_TRACK, 2);
        answer("ABCDEFGHIJKLMNOPQRST");
        // Twenty letters are cut to the track limit of 16 by the LengthFilter.
        assertEquals("ABCDEFGHIJKLMNOP", a.ui.prj.tracks[2].name);
    }

    /** Glisse du point (x, y) du dessin de dx, dy en `moves` petits déplacements, sur la vue de l'application. */
    private static void drag(SpectraActivity a, float x, float y, float dx, float dy, int moves) {
        android.view.View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Sends one DOWN at the start, then moves that reach k = 1, then one UP at the end point
        // (k is capped at 1), with event times 0, 1, 2 ….
        for (int i = 0; i <= moves + 1; i++) {
            float k = Math.min(i, moves) / (float) moves;
            float[] p = a.ui.screenOf(x + dx * k, y + dy * k);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(0, i, action, p[0], p[1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test public void slowDragsMoveFilterAndVelocityLikeQuickOnes() {
        SpectraActivity a = launch();
        drag(a, 610, 937, 100, 0, 1);
        float quick = a.ui.prj.fx.filter;
        assertTrue(quick > 0.3f);
        a.ui.prj.fx.filter = 0;
        drag(a, 610, 937, 100, 0, 40);
        // The same total distance in 1 or 40 steps must give the same filter, within 0.001.
        assertEquals(quick, a.ui.prj.fx.filter, 0.001f);

        a.ui.setTab(Ui.TAB_STEP);
        a.ui.selectStep(a.ui.track, 0);
        int before = a.ui.tp().vel[0];
        drag(a, 1129, 331, -40, 0, 80);
        // Eighty small moves to the left must lower the first step's velocity by more than 10.
        assertTrue(a.ui.tp().vel[0] < before - 10);
    }
}
