/*
 * Loads the shipped sample bank once for the class and checks that every index line decodes. It
 * also checks that a failed file load is retried after init runs again, and that each factory
 * project makes sound through Engine. The bank is static state that all these tests share. The
 * retry test re-initialises it with its own source, then waits until every sample has loaded.
 */
package fr.mirafen.spectra.engine;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** La banque livrée (index.tsv + FLAC) et les 24 projets d'usine construits dessus. */
public class PresetsTest {
    /**
     * Resolves asset paths under src/main/assets. ProjectIOTest reuses this source too.
     */
    static final SampleBank.Source ASSETS = path -> new FileInputStream("src/main/assets/" + path);

    @BeforeClass public static void bank() throws Exception {
        SampleBank.init(ASSETS);
        SampleBank.loadAll(ASSETS);
    }

    @Test public void shippedBankReadsEveryLineAndDecodesEveryFile() throws Exception {
        // Counts index lines the way the bank is expected to, skipping lines that start with # and
        // blank lines.
        long lines = Files.readAllLines(Paths.get("src/main/assets/samples/index.tsv")).stream()
                .filter(l -> !l.startsWith("#") && !l.trim().isEmpty()).count();
        assertEquals(lines, SampleBank.count());
        assertNull(SampleBank.error());
        assertTrue(SampleBank.ready());
        for (int i = 0; i < SampleBank.count(); i++) assertNotNull(SampleBank.get(i).id, SampleBank.get(i).data);
        assertEquals("PACK 4", SampleBank.PACKS[3]);
        assertEquals("126/128", SampleBank.PACK_TEMPI[3]);   // chaque boucle garde son tempo
        Sample loop = SampleBank.get(SampleBank.indexOf("ak2_126_drums_02"));
        assertEquals(126f, loop.bpm, 0f);
        // For this loop sample, the loop length is its whole frame count.
        assertEquals(loop.frames, loop.loopFrames());
    }

    @Test public void reloadingTheIndexRetriesWhatFailedBefore() throws Exception {
        String file = SampleBank.get(0).file;
        boolean[] broken = {true};
        // Throws only for the first sample's file, and only while broken[0] is true. Every other
        // path is delegated to ASSETS.
        SampleBank.Source src = path -> {
            if (broken[0] && path.endsWith(file)) throw new IOException("illisible");
            return ASSETS.open(path);
        };
        SampleBank.init(src);
        SampleBank.start(src, new int[]{0}, 64L << 20);
        // The wait must fail, because sample 0 cannot be read through this source.
        assertFalse(SampleBank.awaitSamples(new int[]{0}, 5000));
        broken[0] = false;
        SampleBank.init(src);   // même nombre de samples : l'échec d'avant ne compte plus
        int[] every = new int[SampleBank.count()];
        for (int i = 0; i < every.length; i++) every[i] = i;
        assertTrue(SampleBank.awaitSamples(every, 10000));
    }

    @Test public void everyFactoryProjectBuildsAndSounds() {
        float[] l = new float[512], r = new float[512];
        for (int i = 0; i < Presets.NAMES.length; i++) {
            Project p = Presets.create(i);
            assertEquals(Presets.NAMES[i], p.name);
            Engine e = new Engine(22050, p);
            e.play();
            double energy = 0;
            // 22050 * 3 / 512 gives 129 blocks, about three seconds at 22050 Hz. Energy sums the
            // squares of both channels, and anything above 1 counts as not silent.
            for (int b = 0; b < 22050 * 3 / 512; b++) {
                e.render(l, r, 0, 512);
                for (int k = 0; k < 512; k++) energy += l[k] * l[k] + r[k] * r[k];
            }
            assertTrue(Presets.NAMES[i] + " est muet", energy > 1);
        }
    }
}
