package fr.mirafen.spectra.engine;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Rendu offline : rejoue le morceau (hors temps réel) dans un flux WAV,
 * avec en option un flux par stem.
 */
public final class Exporter
{
    /** Callback de progression ; retourner {@code false} interrompt le rendu. */
    public interface Progress
    {
        boolean update(float fraction);
    }

    private Exporter()
    {
    }

    /** Nombre de flux stems : 12 pistes dans l'ordre du projet, puis les retours FX. */
    public static final int STEMS = 13;

    /** Nom de fichier d'un stem (les retours FX sont agrégés dans "RETOUR_FX"). */
    public static String stemName(Project project, int index)
    {
        // Indices 12 and above all map to the single FX-return stem, so any index from 12 up gives
        // the same name.
        if (index >= TrackType.COUNT) {
            return "RETOUR_FX";
        }
        // Each run of characters other than ASCII letters, digits, '+' and '-' becomes one
        // underscore, so "Lead  #2" gives "Lead_2".
        String name = project.tracks[index].name.replaceAll("[^A-Za-z0-9+\\-]+", "_");
        // A name that is empty falls back to a 1-based number, so index 0 gives "PISTE_1".
        return name.length() == 0 ? "PISTE_" + (index + 1) : name;
    }

    /** Nombre de pas rendus : le morceau répété au moins une fois. */
    public static int steps(Project project, int repeats)
    {
        // A repeat count of zero or less still renders the song once.
        return project.songSteps() * Math.max(1, repeats);
    }

    public static float bpm(Project project)
    {
        // The tempo is clamped to 40..300 BPM, so the frame counts below stay finite and bounded.
        return Math.max(40f, Math.min(300f, project.bpm));
    }

    /** Taille en trames audio de la partie musicale (quatre pas par temps). */
    public static long musicFrames(Project project, int repeats, int sampleRate)
    {
        // With four steps per beat, 44100 Hz at 120 BPM gives 44100*60/480 = 5512.5 frames per
        // step, and 16 steps give 88200 frames.
        double stepFrames = sampleRate * 60.0 / (bpm(project) * 4);
        return Math.round(steps(project, repeats) * stepFrames);
    }

    /** Taille totale du rendu : partie musicale plus queue. */
    public static long totalFrames(Project project, int repeats, int sampleRate, float tailSeconds)
    {
        // A negative tail counts as zero, and fractional tail frames are truncated.
        return musicFrames(project, repeats, sampleRate)
                + (long) (Math.max(0, tailSeconds) * sampleRate);
    }

    /**
     * Écrit le morceau dans {@code out} (WAV). Si {@code stems} contient
     * {@link #STEMS} flux, y écrit en même temps les stems WAV float de chaque
     * piste et des retours FX, pour un export en multipistes.
     */
    public static boolean render(Project project, int repeats, int sampleRate, float tailSeconds,
                                 OutputStream out, OutputStream[] stems, Progress progress) throws IOException
    {
        // Les samples du morceau doivent être décodés (attente bornée à deux minutes).
        if (!SampleBank.awaitSamples(SampleBank.usedBy(project), 120000L)) {
            throw new IOException("samples non chargés"
                    + (SampleBank.error() != null ? " : " + SampleBank.error() : ""));
        }
        // Rendering uses a copy, so changes to the live project during export do not affect the
        // result.
        Project copy = project.copy();
        Engine engine = new Engine(sampleRate, copy);

        long musicTotal = musicFrames(copy, repeats, sampleRate);
        long total = totalFrames(copy, repeats, sampleRate, tailSeconds);
        if (out != null) {
            // The header is written before any audio, so it must already carry the final frame
            // count.
            WavWriter.header(out, total, 2, sampleRate);
        }

        byte[] scratch = new byte[512];
        // A one-element array lets the anonymous sink record an error it cannot throw; the render
        // loop rethrows it.
        final IOException[] ioFailure = new IOException[1]; // erreur de stem, levée dans la boucle
        if (stems != null) {
            if (stems.length != STEMS) {
                throw new IllegalArgumentException(STEMS + " flux de stems attendus");
            }
            for (OutputStream f : stems) {
                // Every stem header also declares the full total, tail included.
                WavWriter.headerFloat(f, total, 2, sampleRate);
            }
            engine.setStemSink(new Engine.StemSink()
            {
                @Override
                public void stems(float[][] tl, float[][] tr, float[] fl, float[] fr, int n)
                {
                    // After the first write failure, later blocks are ignored until the loop
                    // rethrows the error.
                    if (ioFailure[0] != null) {
                        return;
                    }
                    try {
                        for (int i = 0; i < TrackType.COUNT; i++) {
                            WavWriter.writeFloat(stems[i], tl[i], tr[i], 0, n, scratch);
                        }
                        WavWriter.writeFloat(stems[TrackType.COUNT], fl, fr, 0, n, scratch);
                    } catch (IOException e) {
                        ioFailure[0] = e;
                    }
                }
            });
        }
        engine.play();
        float[] l = new float[256];
        float[] r = new float[256];
        byte[] bytes = new byte[1536];

        long rendered = 0;
        long lastProgress = 0;
        boolean stopped = false;
        while (rendered < total) {
            // Blocks are at most 256 frames, the size of l and r.
            int frames = (int) Math.min(256, total - rendered);
            if (!stopped) {
                // Playback is stopped only once, at the first block that starts at or after the
                // end of the music.
                if (rendered >= musicTotal) {
                    // queue : arrêt de la lecture, le rendu continue
                    engine.stop();
                    stopped = true;
                } else if (rendered + frames > musicTotal) {
                    // dernier bloc tronqué à la fin exacte de la partie musicale
                    frames = (int) (musicTotal - rendered);
                }
            }
            engine.render(l, r, 0, frames);
            if (ioFailure[0] != null) {
                // A stem error from the sink is rethrown here, on the calling thread.
                throw ioFailure[0];
            }
            if (out != null) {
                WavWriter.write(out, l, r, 0, frames, bytes);
            }
            rendered += frames;
            // Progress is reported at most every quarter second of audio, e.g. every 12000 frames
            // at 48 kHz.
            if (progress != null && rendered - lastProgress >= sampleRate / 4) {
                if (!progress.update((float) rendered / total)) {
                    // On cancel the streams are returned without a flush, and their headers still
                    // declare the full length.
                    return false;
                }
                lastProgress = rendered;
            }
        }
        if (out != null) {
            out.flush();
        }
        if (stems != null) {
            for (OutputStream f : stems) {
                f.flush();
            }
        }
        if (progress != null) {
            // The final call always reports completion, and its return value is ignored.
            progress.update(1f);
        }
        return true;
    }
}
