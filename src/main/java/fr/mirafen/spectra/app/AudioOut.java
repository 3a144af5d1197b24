package fr.mirafen.spectra.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import fr.mirafen.spectra.engine.Engine;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Sortie audio : rendu du moteur par rafales vers un AudioTrack stéréo flottant,
 * mesure de la charge du rendu et auto-réglage de la mémoire tampon.
 *
 * <p>Le mode basse latence est demandé à la construction. La mémoire tampon démarre à
 * un multiple entier de la rafale ; un sous-dépassement constaté l'agrandit d'une rafale.
 * Une session ADPF (indication de performance) est ouverte si le système la propose.</p>
 */
final class AudioOut implements Runnable {

    /** Cadence réelle du périphérique, lue à la configuration. */
    final int sampleRate;
    /** Taille de rafale (trames). */
    final int burst;

    private final Context ctx;
    private Engine engine;

    private AudioTrack track;
    private Thread thread;
    private volatile boolean running;

    /** Charge lissée du rendu : part du créneau d'une rafale consacrée au rendu. */
    private volatile float load;

    /** Multiple de rafale de la mémoire tampon. */
    private int multiple = 2;

    /** Mode performance obtenu : 1 = basse latence accordée, 0 = refusée, -1 = inconnu. */
    private volatile int perfMode = -1;

    /** Taille maximale que le tampon peut prendre (setBufferSizeInFrames borne ici). */
    private volatile int capacityFrames;

    /** Taille de tampon appliquée (mesurée). L'auto-réglage peut l'agrandir à la volée. */
    private volatile int bufferFrames;

    private Method sizeMethod;         // AudioTrack.setBufferSizeInFrames(int), sinon null
    private Method underrunMethod;     // AudioTrack.getUnderrunCount(), sinon null

    /** Total cumulé des sous-dépassements des sessions closes. */
    private int underruns;
    /** Valeur brute du compteur au début de la session courante, -1 = à relever. */
    private int underrunBase = -1;
    /** Nombre d'agrandissements automatiques de la taille de tampon. */
    private volatile int tunes;
    /** Signalement ADPF actif ? */
    private volatile boolean hint;

    AudioOut(Context c) {
        ctx = c;
        int sr = 48000;
        int burst = 192;
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        try {
            String s = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            if (s != null) sr = Integer.parseInt(s);
        } catch (Exception ignored) { }
        try {
            String s = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            if (s != null) burst = Integer.parseInt(s);
        } catch (Exception ignored) { }
        // Values outside these ranges, or ones that could not be read, fall back to 192 frames and
        // 48000 Hz.
        if (burst < 32 || burst > 4096) burst = 192;
        if (sr < 22050 || sr > 192000) sr = 48000;
        sampleRate = sr;
        this.burst = burst;
    }

    void setEngine(Engine e) { engine = e; }

    void setMultiple(int m) {
        // The multiple is clamped to the range 1 to 8.
        multiple = Math.max(1, Math.min(8, m));
        // Changer la taille de la tampon demande de recréer l'AudioTrack.
        if (running) { stop(); start(); }
    }

    int multiple() { return multiple; }

    /** Charge lissée du rendu, en part du créneau audio. */
    float load()      { return load;      }

    /** Sous-dépassements cumulés : total des sessions closes + delta de la session courante. */
    synchronized int underruns()   {
        if (track == null || underrunMethod == null) return underruns;
        int raw = rawUnderruns(track);
        if (raw < 0) return underruns;                        // lecture impossible : on garde
        // start() reads the session's base; only if that reading failed does the first one here
        // become the base. Later readings count only what happened since then.
        if (underrunBase < 0) underrunBase = raw;             // (re)pointer sur cette session
        return underruns + Math.max(0, raw - underrunBase);
    }

    /** Lecture brute du compteur OS ; <0 = échec. Sert aussi depuis la boucle audio. */
    private int rawUnderruns(AudioTrack t) {
        if (underrunMethod == null) return -1;
        try { return (Integer) underrunMethod.invoke(t); }
        catch (Exception e) { return -1; }
    }

    /** Description lisible de l'état de la sortie. */
    String info() {
        float ms = bufferFrames * 1000.f / sampleRate;
        String perf = perfMode == 1 ? "basse latence accordée"
                : perfMode == 0 ? "basse latence refusée : mixeur standard" : "mixeur standard";
        return String.format(Locale.FRANCE,
                "%d Hz · rafale %d × %d → tampon %d trames (%.1f ms)%s · %s%s",
                sampleRate, burst, multiple, bufferFrames, ms,
                tunes > 0 ? ", +" + tunes + " auto" : "",
                perf,
                hint ? " · ADPF" : "");
    }

    /** Démarre la sortie (idempotent). */
    synchronized void start() {
        // Does nothing if the output is already running or there is no engine. In both cases no
        // thread is created.
        if (running || engine == null) return;
        track = build();
        if (track == null) return;
        // The session's base is read before it plays, so its first underruns are counted too.
        underrunBase = rawUnderruns(track);
        running = true;
        thread = new Thread(this, "SPECTRA-audio");
        thread.start();
    }

    /** Arrête et libère. */
    synchronized void stop() {
        // Must run before track is cleared and the base is reset. Otherwise the current session's
        // delta would be lost from the cumulative total.
        underruns = underruns();   // fin de session : verse le delta au total cumulé
        // Forces the next session to take its base from a fresh reading, because a new AudioTrack
        // restarts its own counter.
        underrunBase = -1;
        running = false;
        Thread t = thread;
        thread = null;
        // The wait is capped at 800 ms so that stop cannot block indefinitely on the audio thread.
        if (t != null) { try { t.join(800); } catch (InterruptedException ignored) { } }
        AudioTrack tr = track;
        track = null;
        if (tr != null) {
            try { tr.pause(); tr.flush(); tr.stop(); } catch (Exception ignored) { }
            tr.release();
        }
    }

    /** Construit la sortie à bas temps de réponse, mémoire tampon à un multiple de la rafale. */
    private AudioTrack build() {
        int minTracked = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT);
        // getMinBufferSize returns bytes, and a stereo float frame is 2 channels × 4 bytes = 8
        // bytes. For example, 15360 bytes gives 1920 frames. The floor never drops below one
        // burst.
        int minFrames = Math.max(burst, minTracked / 8);   // plancher en trames (8 octets/trame)
        // Capacité ≥ 2 planchers et ≥ 32 rafales : marge pour l'auto-réglage.
        int cap = Math.max(minFrames * 2, burst * 32);

        AudioTrack.Builder b = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(cap * 8);
        // Demande du mode basse latence, par réflexion.
        try {
            AudioTrack.Builder.class.getMethod("setPerformanceMode", int.class)
                    .invoke(b, AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
        } catch (Exception ignored) { }

        AudioTrack t;
        try {
            t = b.build();
        } catch (Exception e) {
            return null;
        }

        // Reset on every build so that a refused mode does not keep the previous track's value.
        perfMode = -1;   // relevé du mode effectivement obtenu
        try {
            Object pm = AudioTrack.class.getMethod("getPerformanceMode").invoke(t);
            if (pm instanceof Integer)
                perfMode = (Integer) pm == AudioTrack.PERFORMANCE_MODE_LOW_LATENCY ? 1 : 0;
        } catch (Exception ignored) { }

        try {
            Object cf = AudioTrack.class.getMethod("getBufferCapacityInFrames").invoke(t);
            // If the capacity cannot be read, the size requested from the builder serves as the
            // upper bound.
            capacityFrames = (cf instanceof Integer && (Integer) cf > 0) ? (Integer) cf : cap;
        } catch (Exception e) { capacityFrames = cap; }
        sizeMethod = lookup("setBufferSizeInFrames", int.class);

        // Taille de départ : multiple de la rafale ; hors basse latence, au moins le
        // plancher arrondi au multiple de rafale supérieur.
        int target = burst * multiple;
        // Rounds the floor up to a whole number of bursts. For example, with burst 192 and floor
        // 1000, (192+1000-1)/192 = 6, giving 1152 frames. In low-latency mode the burst multiple
        // alone is kept.
        if (perfMode != 1) target = Math.max(target, (burst + minFrames - 1) / burst * burst);
        tunes = 0;
        bufferFrames = sizeMethod != null ? setSize(t, target) : capacityFrames;
        underrunMethod = lookup("getUnderrunCount");
        return t;
    }

    /** Méthode optionnelle d'AudioTrack ou null. */
    private static Method lookup(String name, Class<?>... params) {
        try { return AudioTrack.class.getMethod(name, params); }
        catch (Exception e) { return null; }
    }

    /** Fixe la taille de tampon (bornée [rafale, capacité]) et renvoie la valeur appliquée. */
    private int setSize(AudioTrack t, int frames) {
        int f = Math.max(burst, Math.min(capacityFrames, frames));
        try {
            Object r = sizeMethod.invoke(t, f);
            // The system may grant a different size than requested, so the returned value takes
            // precedence when it is positive.
            if (r instanceof Integer && (Integer) r > 0) f = (Integer) r;
        } catch (Exception ignored) { }
        return f;
    }

    @Override public void run() {
        // Falls back to the standard audio priority if the urgent one is refused.
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); }
        catch (Exception e) { try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO); } catch (Exception ignored) { } }

        AudioTrack t = track;
        if (t == null) return;
        final float[] L = new float[burst];
        final float[] R = new float[burst];
        final float[] pcm = new float[burst * 2];     // rafale entrelacée gauche/droite
        // For example, 192 frames at 48000 Hz gives 4,000,000 ns, which is 4 ms per burst.
        final double burstNs = burst * 1_000_000_000.0 / sampleRate;   // durée d'une rafale

        // ADPF : session d'indication de performance, par réflexion, si le service existe.
        Object hintSession = null;
        Method reportMethod = null;
        try {
            Object svc = ctx.getSystemService(Context.PERFORMANCE_HINT_SERVICE);
            if (svc != null) {
                Method create = svc.getClass().getMethod("createHintSession",
                        int[].class, long.class);
                hintSession = create.invoke(svc,
                        new int[]{ android.os.Process.myTid() }, (long) (0.5 * burstNs));
                if (hintSession != null)
                    reportMethod = hintSession.getClass()
                            .getMethod("reportActualWorkDuration", long.class);
            }
        } catch (Throwable ignored) { hintSession = null; }
        hint = reportMethod != null;

        // Number of bursts between underrun checks. For example, 0.25 × 48000 / 192 = 62.5,
        // rounded to 63 bursts, about 252 ms. It is at least 1 even for very large bursts.
        final int checkEvery = Math.max(1, Math.round(0.25f * sampleRate / burst)); // ≈ 250 ms
        int sinceCheck = 0;
        int rawLast = rawUnderruns(t);
        int hintAccum = 0;
        long maxWorkNs = 0;
        float loadEma = 0;

        // If play fails, running becomes false and the loop is never entered, but the hint session
        // is still closed below. The track stays held until stop.
        try { t.play(); } catch (Exception e) { running = false; }

        while (running) {
            // Rendu des deux voies, chronométré.
            long w0 = System.nanoTime();
            engine.render(L, R, 0, burst);
            long workNs = System.nanoTime() - w0;
            // AudioTrack expects interleaved frames, left then right, so pcm holds 2 × burst
            // values.
            for (int i = 0, j = 0; i < burst; i++, j += 2) {
                pcm[j] = L[i]; pcm[j + 1] = R[i];
            }

            // Exponential average with weight 0.02, so it responds over roughly 50 bursts. A value
            // of 1 means rendering takes the whole slot of a burst.
            loadEma += ((float) (workNs / burstNs) - loadEma) * 0.02f;   // moyenne exponentielle
            load = loadEma;

            if (reportMethod != null) {              // ADPF : pire durée toutes les 4 rafales
                if (workNs > maxWorkNs) maxWorkNs = workNs;
                if (++hintAccum >= 4) {
                    hintAccum = 0;
                    try { reportMethod.invoke(hintSession, maxWorkNs); }
                    catch (Throwable e) { reportMethod = null; hint = false; }
                    maxWorkNs = 0;
                }
            }

            // Sous-dépassement constaté depuis le dernier relevé : agrandir le tampon d'une rafale.
            if (++sinceCheck >= checkEvery) {
                sinceCheck = 0;
                int rawNow = rawUnderruns(t);
                // Requires two valid readings from the same track. A value of -1 means the reading
                // failed and must not trigger an increase.
                if (rawNow >= 0 && rawLast >= 0 && rawNow > rawLast && sizeMethod != null
                        && bufferFrames < capacityFrames) {
                    // setSize clamps the value to the capacity and keeps whatever size the system
                    // actually applied, so bufferFrames reflects the real buffer.
                    bufferFrames = setSize(t, bufferFrames + burst);
                    tunes++;
                }
                rawLast = rawNow;
            }

            // Écriture bloquante de la rafale entrelacée.
            for (int off = 0; off < pcm.length && running; ) {
                int wrote = t.write(pcm, off, pcm.length - off, AudioTrack.WRITE_BLOCKING);
                // A zero or negative return (an error code) abandons the rest of this burst, and
                // the next burst is rendered.
                if (wrote <= 0) break;
                off += wrote;
            }
        }

        // The hint session is closed here so it does not outlive the audio thread.
        if (hintSession != null) {
            try { hintSession.getClass().getMethod("close").invoke(hintSession); }
            catch (Throwable ignored) { }
        }
    }
}
