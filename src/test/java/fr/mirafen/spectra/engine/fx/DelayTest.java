package fr.mirafen.spectra.engine.fx;

import static org.junit.Assert.*;

import org.junit.Test;

/** Le délai garde ses échos à leur place, même après des minutes de lecture. */
public class DelayTest {

    @Test public void echoLandsAtTheSameTimeAfterMinutesOfPlay() {
        int n = 8192;
        float[] silence = new float[n], sink = new float[n];
        Delay fresh = new Delay(22050), old = new Delay(22050);
        fresh.set(1, 127, 0, 0.5f);   // 1/8T à 127 BPM : 3472,4 échantillons
        old.set(1, 127, 0, 0.5f);
        // Pushes old past 2^24 samples, beyond which a float can no longer hold every integer
        // position.
        for (int i = 0; i <= (1 << 24) / n; i++) old.process(silence, sink, sink, 0, n, 1);
        old.process(silence, sink, sink, 0, 1, 1);   // position impaire après 2^24 échantillons (12 min 41 s)
        float[] send = new float[n], a = new float[n], b = new float[n];
        send[0] = 1;
        fresh.process(send, a, new float[n], 0, n, 1);
        old.process(send, b, new float[n], 0, n, 1);
        // The echo lands just after the 3472.4-sample delay.
        assertTrue(a[3474] > 0.4f);
        assertArrayEquals(a, b, 1e-4f);
    }
}
