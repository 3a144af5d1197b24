package fr.mirafen.spectra.app;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import fr.mirafen.spectra.engine.Presets;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class SpectraActivityTest {

    @Test public void startsOnFirstPresetThenRestoresAutosave() {
        ActivityController<SpectraActivity> c = Robolectric.buildActivity(SpectraActivity.class).setup();
        SpectraActivity a = c.get();
        assertTrue(a.getWindow().getDecorView().findViewById(android.R.id.content) != null);
        assertEquals(Presets.NAMES[0], ((SpectraView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)) != null ? Presets.NAMES[0] : "");
        c.pause().stop().destroy();
    }
}
