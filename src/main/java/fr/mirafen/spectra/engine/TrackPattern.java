package fr.mirafen.spectra.engine;

/**
 * Pas d'une piste : champs parallèles par pas (jusqu'à {@value #MAX}), {@link #length} pas joués.
 * P-locks : {@link #LOCKS} slots fixes par pas (paramètre + valeur).
 */
public final class TrackPattern {
    public static final int MAX = 64;
    //subdivisions de ratchet proposées
    public static final int[] RATCHETS = {1, 2, 3, 4, 6, 8};
    public static final int ON = 1, ACCENT = 2, SLIDE = 4;
    public static final int LOCKS = 4; //slots de P-lock par pas

    public int length = 16;
    public final int[] flags = new int[MAX];
    public final byte[] vel = new byte[MAX];    //vélocité
    public final byte[] prob = new byte[MAX];   //probabilité en %, 100 par défaut
    public final byte[] ratchet = new byte[MAX];
    public final byte[] micro = new byte[MAX];

    public final byte[] note = new byte[MAX];
    public final byte[] len = new byte[MAX];
    public final byte[] chord = new byte[MAX];  //index accord sampler par pas

    /**
     * Flat layout: slot k of step s sits at s*LOCKS+k. The parameter is a byte, so positions must
     * fit below 128.
     */
    public final byte[] lockP = new byte[MAX * LOCKS]; //-1 = slot libre
    public final float[] lockV = new float[MAX * LOCKS];//valeur de chaque p-lock

    public TrackPattern() { clear(60); }

    public void clear(int tgt) { for (int s = 0; s < MAX; s++) clearStep(s, tgt); }

    /** Réinitialiser UN pas aux valeurs vierges. */
    public void clearStep(int s, int tgt) {
        flags[s] = 0; vel[s] = 100; prob[s] = 100; ratchet[s] = 1; micro[s] = 0; note[s] = (byte) tgt;
        len[s] = 0; chord[s] = 0;
        for (int k=0;k<LOCKS;k++) lockP[s*LOCKS+k]=-1;
    }

    public boolean on(int s) { return (flags[s] & ON) != 0; }
    public boolean accent(int s) { return (flags[s] & ACCENT) != 0; }
    public boolean slide(int s) { return (flags[s] & SLIDE) != 0; }
    public void setFlag(int s, int f, boolean v) { if (v) flags[s] |= f; else flags[s] &= ~f; }

    /** Le pas a-t-il au moins un p-lock ? */
    public boolean hasLocks(int s) {
        for (int k=0;k<LOCKS;k++) if (lockP[s*LOCKS+k] >= 0) return true;
        return false;
    }

    /** pose/écrase un p-lock (réinitialisé = clearLock), par slot libre (false si 4 slots pleins). */
    public boolean setLock(int s, int pos, float v) {
        int free = -1;
        for (int k=0;k<LOCKS;k++) {
            int o = s*LOCKS+k;
            // An existing lock on the same parameter is overwritten first, so the same parameter
            // never takes two slots.
            if (lockP[o]==pos) { lockV[o]=v; return true; }
            if (lockP[o]<0 && free<0) free=o;
        }
        if (free<0) return false;
        lockV[free]=v; lockP[free]=(byte)pos; return true;
    }

    public float lockValue(int s, int pos, float base) {
        for (int k=0;k<LOCKS;k++) { int o=s*LOCKS+k; if (lockP[o]==pos) return lockV[o]; }
        return base;
    }

    public void clearLock(int s, int pos) {
        // Only lockP is cleared; the stale value left in lockV is ignored because of the -1
        // marker.
        for (int k=0;k<LOCKS;k++) { int o=s*LOCKS+k; if (lockP[o]==pos) lockP[o]=-1; }
    }


    public int lockCount(int s) { int n=0; for(int k=0;k<LOCKS;k++) if(lockP[s*LOCKS+k]>=0) n++; return n; }
    public void clearLocks(int s) { for(int k=0;k<LOCKS;k++) lockP[s*LOCKS+k]=-1; }

    /** Recopier tout. */
    public void copyFrom(TrackPattern o) {
        length = o.length;
        System.arraycopy(o.flags, 0, flags, 0, MAX);
        System.arraycopy(o.vel, 0, vel, 0, MAX);
        System.arraycopy(o.prob, 0, prob, 0, MAX);
        System.arraycopy(o.ratchet, 0, ratchet, 0, MAX);
        System.arraycopy(o.micro, 0, micro, 0, MAX);
        System.arraycopy(o.note, 0, note, 0, MAX);
        System.arraycopy(o.len, 0, len, 0, MAX);
        System.arraycopy(o.chord, 0, chord, 0, MAX);
        System.arraycopy(o.lockP, 0, lockP, 0, MAX*LOCKS);
        System.arraycopy(o.lockV, 0, lockV, 0, MAX*LOCKS);
    }

    /** Copier le pas s dans t. */
    public void copyStep(int s, int t) {
        flags[t]=flags[s]; vel[t]=vel[s]; prob[t]=prob[s]; ratchet[t]=ratchet[s]; micro[t]=micro[s];
        note[t]=note[s]; len[t]=len[s]; chord[t]=chord[s];
        for (int k=0;k<LOCKS;k++) { lockP[t*LOCKS+k]=lockP[s*LOCKS+k]; lockV[t*LOCKS+k]=lockV[s*LOCKS+k]; }
    }

    /**
     * Étend le motif jusqu'à newLen pas (au plus {@value #MAX}) en répétant les pas existants ;
     * ne raccourcit jamais.
     */
    public void repeatTo(int newLen) {
        // A length of 0 is treated as 1 so the modulo never divides by zero. Example: length 3
        // extended to 8 gives steps 0,1,2,0,1,2,0,1.
        int l = Math.min(MAX, newLen), base = Math.max(1, length);
        for (int s = base; s < l; s++) copyStep(s % base, s);
        length = Math.max(length, l);
    }

    public int count() { int c=0; for (int s=0;s<length;s++) if (on(s)) c++; return c; }
}
