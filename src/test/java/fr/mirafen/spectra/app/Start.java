package fr.mirafen.spectra.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fr.mirafen.spectra.engine.SampleBank;

/**
 * Lance l'application sous Robolectric (l'hôte Android ici), sur un écran de tablette 2560x1600 :
 * création, démarrage, reprise, chargement des sons, puis une image de l'écran dans
 * target/spectra.png. Hors des tests : {@code mvn -q test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void run() throws Exception {
        ActivityController<SpectraActivity> c = Robolectric.buildActivity(SpectraActivity.class).setup();
        // Waits at most 400 × 50 ms = 20 s for pinned samples to load, then goes on even if some
        // are still pending.
        for (int i = 0; i < 400 && SampleBank.pinnedPending() > 0; i++) Thread.sleep(50);
        // Runs queued main-thread work so the views show the loaded samples before the capture.
        shadowOf(Looper.getMainLooper()).idle();
        View v = ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        // createBitmap refuses a zero width or height, so the view must already be laid out here.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/spectra.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("SPECTRA-12 SAMPLER : " + c.get().ui.prj.name + ", " + v.getWidth() + "x" + v.getHeight()
                + " → target/spectra.png");
        // Takes the activity back through pause, stop and destroy so it releases what setup
        // started.
        c.pause().stop().destroy();
    }
}
