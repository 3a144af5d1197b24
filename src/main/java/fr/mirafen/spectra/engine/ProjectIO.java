/*
 * Converts a Project to and from readable JSON made of ordered maps and lists, which are handed to
 * Json.write and taken back from Json.parse. Writing walks the song settings, chain, effects,
 * LFOs, routes, tracks and patterns in turn. Sounds are stored by Sample id, and pattern steps
 * equal to their default are left out. Reading starts from a fresh Project and overwrites only
 * what the file supplies, with numbers clamped or checked through the small
 * str/flt/integer/list/map helpers, so absent or wrongly typed entries keep the new project's
 * values. Sounds whose id no longer resolves are counted into lastMissing after each successful
 * read.
 */
package fr.mirafen.spectra.engine;

import fr.mirafen.spectra.engine.fx.Delay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sauvegarde / chargement d'un projet en JSON lisible. Un son est enregistré par
 * l'identifiant {@code id} de son {@link Sample} dans le pack, pas par son index.
 */
public final class ProjectIO {

    /**
     * Written as the "format" key and compared exactly on load; any other value makes fromJson
     * throw.
     */
    public  static final String FORMAT = "SPECTRA-12 SAMPLER";
    /**
     * Written into every file, but fromJson never reads it back.
     */
    public  static final int VERSION = 1;

    private ProjectIO() { }

    /**
     * Nombre de sons du dernier projet lu introuvables dans le pack : les pistes
     * concernées gardent leur son, les verrous concernés sont abandonnés.
     */
    public static volatile int lastMissing;

    // ---------- écriture ----------

    public static String toJson(Project p) {
        // LinkedHashMap keeps keys in insertion order, so the JSON text lists fields in the order
        // they are put here.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("format", FORMAT);
        root.put("version", VERSION);
        root.put("name", p.name);
        root.put("bpm", p.bpm);
        root.put("swing", p.swing);
        root.put("chainOn", p.chainOn);
        root.put("current", p.current);
        // Each chain link is a two-element array [pattern index, repeat count], for example [2,
        // 4], and only the first chainLength() entries are written.
        List<Object> chain = new ArrayList<>();
        for (int i = 0; i < p.chainLength(); i++) {
            List<Object> link = new ArrayList<>();
            link.add(p.chain[i]);
            link.add(p.rep(i));
            chain.add(link);
        }
        root.put("chain", chain);
        root.put("fx", fx(p.fx));

        List<Object> lfos = new ArrayList<>();
        for (Project.Lfo l : p.lfos) {
            Map<String, Object> m = new LinkedHashMap<>();
            // The stored shape and rate are clamped into their name tables before lookup, so an
            // out-of-range index still writes a valid name instead of throwing; fromJson maps the
            // name back to its index.
            m.put("shape", Project.Lfo.SHAPES[Math.max(0, Math.min(Project.Lfo.SHAPES.length - 1, l.shape))]);
            m.put("rate",  Project.Lfo.RATES[Math.max(0, Math.min(Project.Lfo.RATES.length - 1, l.rate))]);
            m.put("free",  l.free);
            lfos.add(m);
        }
        root.put("lfos", lfos);

        List<Object> routes = new ArrayList<>();
        for (Project.Route r : p.routes) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("src", r.src);
            // Tracks are written 1-based, so track 0 becomes 1, and any track at or above GLOBAL
            // becomes the string "MASTER"; fromJson subtracts 1 again.
            m.put("track", r.track < Project.Route.GLOBAL ? r.track + 1 : "MASTER");
            m.put("param", routeParamName(r.track, r.param));
            m.put("amount", r.amount);
            routes.add(m);
        }
        root.put("routes", routes);

        List<Object> tracks = new ArrayList<>();
        for (int t = 0; t < TrackType.COUNT; t++) {
            Project.Track tk = p.tracks[t];
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", tk.name);
            // The sound parameter is saved as the sample id rather than its numeric value, so the
            // project still points to the same sound if the pack order changes.
            m.put("sample", sampleId(tk.p[TrackType.SAMPLE]));
            Map<String, Object> ps = new LinkedHashMap<>();
            // Only the first 16 parameters are saved by name; index 0 is the sound and is covered
            // by the "sample" key above.
            for (int i = 0; i < 16; i++)
                if (i != 0) ps.put(TrackType.DEFS[i].name, tk.p[i]);   // [0] géré à part
            m.put("params", ps);
            m.put("level", tk.level);
            m.put("pan", tk.pan);
            m.put("rev", tk.rev);
            m.put("dly", tk.dly);
            m.put("pump", tk.pump);
            m.put("mute", tk.mute);
            m.put("solo", tk.solo);
            tracks.add(m);
        }
        root.put("tracks", tracks);

        List<Object> patterns = new ArrayList<>();
        for (int index = 0; index < Project.PATTERNS; index++) {
            Project.Pattern src = p.patterns[index];
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("length", src.length);
            List<Object> trs = new ArrayList<>();
            for (int t = 0; t < TrackType.COUNT; t++) {
                TrackPattern pt = src.t[t];
                Map<String, Object> tp = new LinkedHashMap<>();
                tp.put("len", pt.length);
                int defNote = TrackType.defaultNote(t);
                List<Object> steps = new ArrayList<>();
                // All 64 step slots are scanned whatever pt.length is, so steps beyond the track
                // length that hold edits are still saved.
                for (int s = 0; s < 64; s++) {
                    // Skipping default steps works only because readTrackPattern clears the track
                    // to these same defaults before applying the listed steps.
                    if (isDefault(pt, s, defNote)) continue;
                    // Step layout is positional: [index, flags, vel, prob, ratchet, micro, note,
                    // len, chord] plus an optional fifth-through-ninth-free locks map at position
                    // 9; the reader requires at least the first nine.
                    List<Object> sj = new ArrayList<>();
                    sj.add(s);
                    sj.add(pt.flags[s]);
                    sj.add((int) pt.vel[s]);
                    sj.add((int) pt.prob[s]);
                    sj.add((int) pt.ratchet[s]);
                    sj.add((int) pt.micro[s]);
                    sj.add((int) pt.note[s]);
                    sj.add((int) pt.len[s]);
                    sj.add((int) pt.chord[s]);
                    if (pt.hasLocks(s)) {
                        Map<String, Object> locks = new LinkedHashMap<>();
                        for (int k = 0; k < TrackPattern.LOCKS; k++) {
                            // Locks are stored flat, with LOCKS slots per step, so slot k of step
                            // s sits at s * LOCKS + k.
                            int li = s * TrackPattern.LOCKS + k;
                            byte pi = pt.lockP[li];
                            // Slots whose parameter index falls outside 0..NPARAM-1 hold no usable
                            // lock and are not written.
                            if (pi < 0 || pi >= TrackType.NPARAM) continue;
                            float v = pt.lockV[li];
                            // le son se désigne par son ID, pas par sa valeur de paramètre
                            locks.put(TrackType.DEFS[pi].name, pi == TrackType.SAMPLE ? sampleId(v) : (Object) v);
                        }
                        sj.add(locks);
                    }
                    steps.add(sj);
                }
                tp.put("steps", steps);
                trs.add(tp);
            }
            m.put("tracks", trs);
            patterns.add(m);
        }
        root.put("patterns", patterns);
        // The ordered map tree is serialised to text only here, after every section has been
        // added.
        return Json.write(root);
    }

    /** Identifiant du son désigné par une valeur de paramètre ; vide si aucun. */
    static String sampleId(float value) {
        // The float parameter is mapped to a bank index and then to a Sample; if no sample exists
        // there, the result is the empty string, which never matches an id on load and so counts
        // as missing.
        Sample sample = SampleBank.get(SampleBank.index(value));
        return sample == null ? "" : sample.id;
    }

    private static Map<String, Object> fx(Project.Fx x) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("revSize", x.revSize);
        m.put("revDecay", x.revDecay);
        m.put("revDamp", x.revDamp);
        m.put("revPre", x.revPre);
        m.put("revLevel", x.revLevel);
        m.put("dlyDiv", x.dlyDiv);
        m.put("dlyFb", x.dlyFb);
        m.put("dlyTone", x.dlyTone);
        m.put("dlyLevel", x.dlyLevel);
        m.put("pumpDepth", x.pumpDepth);
        m.put("pumpRelease", x.pumpRelease);
        m.put("pumpShape", x.pumpShape);
        m.put("pumpSource", x.pumpSource);
        m.put("filter", x.filter);
        m.put("comp", x.comp);
        m.put("drive", x.drive);
        m.put("loud", x.loud);
        m.put("volume", x.volume);
        return m;
    }

    /**
     * Étape au défaut (aucun réglage modifié, aucun verrou) : seules les étapes
     * qui diffèrent de ce défaut sont écrites, ce qui garde les fichiers légers.
     */
    static boolean isDefault(TrackPattern pt, int s, int defNote) {
        // The defaults checked are flags 0, velocity 100, probability 100, ratchet 1, micro 0, the
        // track's default note, length 0, chord 0 and no locks; a step differing in any one of
        // these is written.
        return pt.flags[s] == 0 && pt.vel[s] == 100 && pt.prob[s] == 100 && pt.ratchet[s] == 1
                && pt.micro[s] == 0 && pt.note[s] == defNote && pt.len[s] == 0 && pt.chord[s] == 0
                && !pt.hasLocks(s);
    }

    // ---------- lecture ----------

    public static Project fromJson(String text) {
        // The parsed root must be a JSON object; arrays or scalars are rejected with a format
        // message.
        Object o = Json.parse(text);
        if (!(o instanceof Map))
            throw new IllegalArgumentException("Ce fichier n'est pas un projet " + FORMAT);
        @SuppressWarnings("unchecked") Map<String, Object> root = (Map<String, Object>) o;
        String fmt = str(root, "format", "");
        // The plain "SPECTRA-12" format gets its own message, distinct from the unknown-format
        // one, because its synthesis sounds cannot be loaded by this sampler.
        if ("SPECTRA-12".equals(fmt))
            throw new IllegalArgumentException(
                    "Projet du SPECTRA-12 synthé : ses sons de synthèse n'existent pas dans le sampler");
        if (!FORMAT.equals(fmt))
            throw new IllegalArgumentException("Format inconnu : « " + fmt + " » (attendu " + FORMAT + ")");

        // A new Project supplies the defaults for every field the file omits or gets wrong.
        Project p = new Project();
        p.name = str(root, "name", "SANS NOM");
        // Names longer than 40 characters are cut to their first 40.
        if (p.name.length() > 40) p.name = p.name.substring(0, 40);
        p.bpm = flt(root, "bpm", 158f, 40f, 300f);
        p.swing = flt(root, "swing", 0f, 0f, 1f);
        p.chainOn = bool(root, "chainOn", false);
        p.current = integer(root, "current", 0, 0, 7);
        // The whole chain is reset to -1 with repeat 1, so slots after the last valid link stay
        // empty.
        Arrays.fill(p.chain, -1);
        Arrays.fill(p.chainRep, 1);
        int n = 0;
        List<Object> chain = list(root, "chain");
        if (chain != null) {
            for (Object co : chain) {
                // At most 64 links are kept; later ones are ignored.
                if (n >= 64) break;
                int pi; int rep;
                // Two link forms are accepted: a bare number such as 3 means pattern 3 played
                // once, and a list such as [3, 40] gives pattern 3 with its repeat clamped to 32;
                // empty lists and other values are skipped.
                if (co instanceof Json.Num) {                 // index seul : répétition 1
                    pi = ((Json.Num) co).i();
                    rep = 1;
                } else if (co instanceof List && !((List<?>) co).isEmpty()) {
                    @SuppressWarnings("unchecked") List<Object> link = (List<Object>) co;
                    pi = num(link.get(0), -1);
                    rep = link.size() > 1 ? num(link.get(1), 1) : 1;
                } else continue;
                if (pi < 0 || pi >= Project.PATTERNS) continue;
                p.chain[n] = pi;
                p.chainRep[n] = clampI(rep, 1, 32);
                n++;
            }
        }
        // If no link survived, the chain falls back to pattern 0, so it is never empty.
        if (n == 0) p.chain[0] = 0;

        Map<String, Object> fx = map(root, "fx");
        if (fx != null) readFx(fx, p.fx);

        List<Object> lfos = list(root, "lfos");
        if (lfos != null) {
            // Only the first two LFO entries are read; an unknown shape or rate name keeps the
            // LFO's current index.
            for (int i = 0; i < Math.min(2, lfos.size()); i++) {
                if (!(lfos.get(i) instanceof Map)) continue;
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) lfos.get(i);
                Project.Lfo l = p.lfos[i];
                l.shape = indexOf(Project.Lfo.SHAPES, str(m, "shape", ""), l.shape);
                l.rate  = indexOf(Project.Lfo.RATES,  str(m, "rate", ""),  l.rate);
                l.free  = bool(m, "free", false);
            }
        }

        List<Object> routes = list(root, "routes");
        if (routes != null) {
            // Up to eight routes are read, each into the route slot at the same position.
            for (int i = 0; i < Math.min(8, routes.size()); i++) {
                if (!(routes.get(i) instanceof Map)) continue;
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) routes.get(i);
                Project.Route r = p.routes[i];
                r.src = integer(m, "src", -1, -1, 1);
                Object tv = m.get("track");
                // "MASTER" selects GLOBAL; a number n selects track n - 1 if that lies in
                // 0..GLOBAL-1. Any other value yields -1, which makes the route invalid below.
                if ("MASTER".equals(tv)) r.track = Project.Route.GLOBAL;
                else if (tv instanceof Json.Num) {
                    int tt = ((Json.Num) tv).i() - 1;
                    r.track = (tt >= 0 && tt < Project.Route.GLOBAL) ? tt : -1;
                } else r.track = -1;
                r.param = routeParamIndex(r.track, str(m, "param", ""));
                r.amount = flt(m, "amount", 0.5f, -1f, 1f);
                // A route with an unusable track or parameter is reset to src -1, track 0, param 1
                // instead of keeping partial data.
                if (r.track < 0 || r.param < 0) { r.src = -1; r.track = 0; r.param = 1; }
            }
        }

        int missing = 0;   // sons introuvables dans le pack
        List<Object> tracks = list(root, "tracks");
        if (tracks != null) {
            // At most 12 track entries are read; tracks past the end of the list keep the new
            // project's settings.
            for (int t = 0; t < Math.min(12, tracks.size()); t++) {
                if (!(tracks.get(t) instanceof Map)) continue;
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) tracks.get(t);
                Project.Track tk = p.tracks[t];
                String nm = str(m, "name", tk.name).trim();
                // A blank name keeps the existing one, and longer names are cut to 16 characters.
                if (nm.length() > 0) tk.name = nm.length() > 16 ? nm.substring(0, 16) : nm;
                String id = str(m, "sample", null);
                if (id != null) {
                    // An unknown id leaves the track's default sound in place but adds one to the
                    // missing count.
                    int si = SampleBank.indexOf(id);    // id inconnu → son d'origine conservé
                    if (si >= 0) tk.p[TrackType.SAMPLE] = SampleBank.value(si);
                    else missing++;
                }
                Map<String, Object> ps = map(m, "params");
                if (ps != null)
                    for (int i = 0; i < 16; i++)
                        if (i != 0) tk.p[i] = flt(ps, TrackType.DEFS[i].name, tk.p[i], 0f, 1f);
                // Each mix value falls back to the track's current value and is clamped to its
                // range; pan alone allows -1..1.
                tk.level = flt(m, "level", tk.level, 0f, 1f);
                tk.pan   = flt(m, "pan",   tk.pan,   -1f, 1f);
                tk.rev   = flt(m, "rev",   tk.rev,   0f, 1f);
                tk.dly   = flt(m, "dly",   tk.dly,   0f, 1f);
                tk.pump  = flt(m, "pump",  tk.pump,  0f, 1f);
                tk.mute  = bool(m, "mute", false);
                tk.solo  = bool(m, "solo", false);
            }
        }

        List<Object> patterns = list(root, "patterns");
        if (patterns != null) {
            for (int pi = 0; pi < Math.min(Project.PATTERNS, patterns.size()); pi++) {
                if (!(patterns.get(pi) instanceof Map)) continue;
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) patterns.get(pi);
                Project.Pattern pat = p.patterns[pi];
                // Pattern length is clamped to 16..64 and then rounded up to a multiple of 16. For
                // example, 20 becomes (20 + 15) / 16 * 16 = 32, while an absent length gives 16.
                pat.length = Math.max(16, Math.min(64, (integer(m, "length", 16, 16, 64) + 15) / 16 * 16));
                List<Object> trs = list(m, "tracks");
                if (trs == null) continue;
                for (int t = 0; t < Math.min(12, trs.size()); t++) {
                    if (!(trs.get(t) instanceof Map)) continue;
                    @SuppressWarnings("unchecked") Map<String, Object> tp = (Map<String, Object>) trs.get(t);
                    // Unresolved sound locks from each track pattern are added to the same missing
                    // count as the track sounds.
                    missing += readTrackPattern(tp, pat.t[t], t);
                }
            }
        }
        // lastMissing is set only when the read completes; a thrown format error leaves the
        // previous value.
        lastMissing = missing;
        return p;
    }

    /** @return nombre de verrous de son introuvables dans le pack */
    private static int readTrackPattern(Map<String, Object> m, TrackPattern pt, int t) {
        int missing = 0;
        int defNote = TrackType.defaultNote(t);
        // Clearing first restores every step to the defaults that toJson skips, so omitted steps
        // come back as defaults.
        pt.clear(defNote);
        pt.length = integer(m, "len", 16, 1, 64);
        List<Object> steps = list(m, "steps");
        if (steps == null) return 0;
        for (Object so : steps) {
            if (!(so instanceof List)) continue;
            List<?> s = (List<?>) so;
            // Steps with fewer than nine fields are dropped whole. A step index repeated in the
            // file is applied again, so the later entry overwrites the earlier one.
            if (s.size() < 9) continue;
            int idx = num(s.get(0), -1);
            if (idx < 0 || idx >= 64) continue;
            // Only the low three bits of flags are kept; for example, 13 becomes 5.
            pt.flags[idx]  = num(s.get(1), 0) & 7;
            pt.vel[idx]    = (byte) clampI(num(s.get(2), 100), 1, 127);
            pt.prob[idx]   = (byte) clampI(num(s.get(3), 100), 0, 100);
            int rc = num(s.get(4), 1);
            boolean ok = false;
            // The ratchet must equal one of the values in RATCHETS exactly; anything else falls
            // back to 1.
            for (int r : TrackPattern.RATCHETS) ok |= (r == rc);
            pt.ratchet[idx] = (byte) (ok ? rc : 1);
            pt.micro[idx] = (byte) clampI(num(s.get(5), 0), -11, 11);
            pt.note[idx]  = (byte) clampI(num(s.get(6), defNote), 0, 127);
            pt.len[idx]   = (byte) clampI(num(s.get(7), 0), 0, 64);
            pt.chord[idx] = (byte) clampI(num(s.get(8), 0), 0, TrackType.CHORDS.length - 1);
            if (s.size() > 9 && s.get(9) instanceof Map) {
                @SuppressWarnings("unchecked") Map<String, Object> locks = (Map<String, Object>) s.get(9);
                for (Map.Entry<String, Object> e : locks.entrySet()) {
                    int pi = paramIndex(e.getKey());
                    if (pi < 0) continue;
                    // Index 0 is the sound lock, whose value must be a sample id string; any other
                    // value type, or an unknown id, drops the lock and counts as missing.
                    if (pi == 0) {
                        int si = (e.getValue() instanceof String) ? SampleBank.indexOf((String) e.getValue()) : -1;
                        if (si >= 0) pt.setLock(idx, pi, SampleBank.value(si));
                        else missing++;                    // son inconnu : verrou abandonné
                        continue;
                    }
                    // Other locks need a numeric value, which is clamped to 0..1.
                    if (!(e.getValue() instanceof Json.Num)) continue;
                    pt.setLock(idx, pi, Math.max(0f, Math.min(1f, ((Json.Num) e.getValue()).f())));
                }
            }
        }
        return missing;
    }

    private static void readFx(Map<String, Object> m, Project.Fx fx) {
        fx.revSize = flt(m, "revSize", fx.revSize, 0f, 1f);
        fx.revDecay = flt(m, "revDecay", fx.revDecay, 0f, 1f);
        fx.revDamp = flt(m, "revDamp", fx.revDamp, 0f, 1f);
        fx.revPre = flt(m, "revPre", fx.revPre, 0f, 1f);
        fx.revLevel = flt(m, "revLevel", fx.revLevel, 0f, 1f);
        // The delay division is stored as an index and is clamped to the entries of Delay.DIVS.
        fx.dlyDiv = integer(m, "dlyDiv", fx.dlyDiv, 0, Delay.DIVS.length - 1);
        fx.dlyFb = flt(m, "dlyFb", fx.dlyFb, 0f, 1f);
        fx.dlyTone = flt(m, "dlyTone", fx.dlyTone, 0f, 1f);
        fx.dlyLevel = flt(m, "dlyLevel", fx.dlyLevel, 0f, 1f);
        fx.pumpDepth = flt(m, "pumpDepth", fx.pumpDepth, 0f, 1f);
        fx.pumpRelease = flt(m, "pumpRelease", fx.pumpRelease, 0f, 1f);
        fx.pumpShape = flt(m, "pumpShape", fx.pumpShape, 0f, 1f);
        fx.pumpSource = integer(m, "pumpSource", fx.pumpSource, 0, 1);
        // Unlike the other effect fields, filter falls back to 0, the middle of its -1..1 range,
        // rather than to the current value.
        fx.filter = flt(m, "filter", 0f, -1f, 1f);
        fx.comp = flt(m, "comp", fx.comp, 0f, 1f);
        fx.drive = flt(m, "drive", fx.drive, 0f, 1f);
        fx.loud = flt(m, "loud", fx.loud, 0f, 1f);
        fx.volume = flt(m, "volume", fx.volume, 0f, 1f);
    }

    // ---------- helpers ----------

    /** Paramètres ciblables par un routage global (track == 12, MASTER). */
    public static final String[] GLOBAL_PARAMS = { "FILTRE", "POMPE" };

    /**
     * Parameters are named by track kind: MASTER routes use GLOBAL_PARAMS, P_LEVEL and P_PAN use
     * fixed names, and other indices use the track definition name. Any out-of-range index gives
     * the empty string, which routeParamIndex cannot resolve.
     */
    public static String routeParamName(int track, int param) {
        if (track >= Project.Route.GLOBAL) return param >= 0 && param < GLOBAL_PARAMS.length ? GLOBAL_PARAMS[param] : "";
        if (param == Project.Route.P_LEVEL) return "NIVEAU";
        if (param == Project.Route.P_PAN) return "PAN";
        return param >= 0 && param < TrackType.NPARAM ? TrackType.DEFS[param].name : "";
    }

    /**
     * This reverses routeParamName. A negative track or an unknown name gives -1, which makes
     * fromJson reset the route.
     */
    static int routeParamIndex(int track, String name) {
        if (track < 0) return -1;
        if (track >= Project.Route.GLOBAL) return indexOf(GLOBAL_PARAMS, name, -1);
        // NIVEAU and PAN resolve to the fixed indices 16 and 17, just past the 16 named
        // parameters.
        if ("NIVEAU".equals(name)) return 16;
        if ("PAN".equals(name)) return 17;
        int i = paramIndex(name);
        return i == 0 ? -1 : i;            // 0 = son : jamais une cible de routage
    }

    /**
     * This is a linear search that returns the first exact match, or fallback when nothing
     * matches.
     */
    static int indexOf(String[] arr, String s, int fallback) {
        for (int i = 0; i < arr.length; i++) if (arr[i].equals(s)) return i;
        return fallback;
    }

    /**
     * Only the first 16 definitions are searched, so index 0, the sound, can be returned; callers
     * decide whether it is allowed.
     */
    static int paramIndex(String name) {
        for (int i = 0; i < 16; i++) if (TrackType.DEFS[i].name.equals(name)) return i;
        return -1;
    }

    private static int clampI(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /**
     * Json.Num values are converted through i(); any other type, including null for a missing
     * entry, gives the fallback.
     */
    private static int num(Object o, int fb) { return o instanceof Json.Num ? ((Json.Num) o).i() : fb; }

    private static String str(Map<String, Object> m, String k, String fb) {
        Object o = m.get(k);
        return o instanceof String ? (String) o : fb;
    }

    private static boolean bool(Map<String, Object> m, String k, boolean fb) {
        Object o = m.get(k);
        return o instanceof Boolean ? (Boolean) o : fb;
    }

    /**
     * A missing, non-numeric or NaN value returns the fallback unclamped; any other number is
     * clamped into lo..hi.
     */
    private static float flt(Map<String, Object> m, String k, float fb, float lo, float hi) {
        Object o = m.get(k);
        if (!(o instanceof Json.Num)) return fb;
        float v = ((Json.Num) o).f();
        if (Float.isNaN(v)) return fb;
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Unlike flt, there is no NaN check here, because the value goes through i() and then clampI.
     */
    private static int integer(Map<String, Object> m, String k, int fb, int lo, int hi) {
        Object o = m.get(k);
        return o instanceof Json.Num ? clampI(((Json.Num) o).i(), lo, hi) : fb;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String k) {
        Object o = m.get(k);
        return o instanceof List ? (List<Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> m, String k) {
        Object o = m.get(k);
        return o instanceof Map ? (Map<String, Object>) o : null;
    }
}
