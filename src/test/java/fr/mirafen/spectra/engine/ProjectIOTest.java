/*
 * Round-trips a factory project through ProjectIO's JSON text. It also checks that malformed or
 * non-project input throws IllegalArgumentException, with a message starting with the expected
 * prefix. Setup only initialises the bank index and loads no audio.
 */
package fr.mirafen.spectra.engine;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Les fichiers de projet passent par Json : aller-retour exact, refus des fichiers invalides. */
public class ProjectIOTest {

    @BeforeClass public static void bank() throws Exception {
        SampleBank.init(PresetsTest.ASSETS);
    }

    @Test public void factoryProjectComesBackTheSame() {
        Project p = Presets.create(3);
        // The name mixes accents, guillemets, quotes, a backslash and a tab, so that escaping on
        // write and unescaping on read are both exercised.
        p.name = "ÉTÉ « spécial » \"1\" \\ 2\t3";
        p.tracks[2].name = "BASSE à l'été";
        String text = ProjectIO.toJson(p);
        Project back = ProjectIO.fromJson(text);
        assertEquals(p.name, back.name);
        assertEquals("BASSE à l'été", back.tracks[2].name);
        assertEquals(p.bpm, back.bpm, 0f);
        assertEquals(p.chainLength(), back.chainLength());
        assertArrayEquals(p.tracks[5].p, back.tracks[5].p, 0f);
        assertArrayEquals(p.patterns[1].t[1].lockV, back.patterns[1].t[1].lockV, 0f);
        // Serialising the read-back project must give the same text, so equal projects produce
        // identical output.
        assertEquals(text, ProjectIO.toJson(back));
        // lastMissing must be 0 after the read-back.
        assertEquals(0, ProjectIO.lastMissing);
    }

    @Test public void brokenOrForeignFilesAreRefused() {
        String[][] cases = {
            {"{\"format\": \"SPECTRA-12 SAMPLER\", ", "JSON invalide"},
            {"{\"format\": \"SPECTRA-12 SAMPLER\"} x", "JSON invalide"},
            {"{\"name\": \"a\\u00\"}", "JSON invalide"},
            {"[1, 2]", "Ce fichier n'est pas un projet"},
            {"{\"format\": \"AUTRE\"}", "Format inconnu"},
        };
        for (String[] c : cases) {
            try {
                ProjectIO.fromJson(c[0]);
                fail(c[0]);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
            }
        }
    }
}
