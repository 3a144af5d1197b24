/*
 * Turns project data, held as Map, List, String and number values, into JSON text and back,
 * without any library. Writing walks the value recursively and emits keys in the map's own
 * iteration order. Reading is a recursive descent over the text s, with pos as the cursor; each
 * parse gets its own instance. Numbers are returned as Num, which keeps the text so the caller
 * chooses int or float. Any syntax error becomes an IllegalArgumentException that gives the cursor
 * position.
 */
package fr.mirafen.spectra.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON minimal des projets : écriture ordonnée, lecture en Map/List/String/Num/Boolean. */
public final class Json {

    /** Nombre lu, gardé en texte jusqu'à sa conversion. */
    public static final class Num {
        private final String text;
        Num(String text) { this.text = text; }
        /**
         * Parsed as a double and then truncated, so "3.7" gives 3 and "1e2" gives 100.
         */
        public int i() { return (int) Double.parseDouble(text); }
        public float f() { return Float.parseFloat(text); }
    }

    /**
     * s is the text being parsed and pos the next character to read; both belong to one parse()
     * call.
     */
    private final String s;
    private int pos;

    private Json(String s) { this.s = s; }

    // ---------- écriture ----------

    public static String write(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Keys go through String.valueOf, so a non-String key is written as its text form.
                string(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object v : (List<?>) o) {
                if (!first) sb.append(',');
                first = false;
                write(sb, v);
            }
            sb.append(']');
        } else if (o instanceof String) {
            string(sb, (String) o);
        } else if (o instanceof Float) {
            // Float.toString relit exactement la même valeur ; NaN et infinis n'existent pas en JSON
            float f = (Float) o;
            // Float.toString can produce an exponent form such as "1.0E-5", which is still valid
            // JSON.
            sb.append(Float.isNaN(f) || Float.isInfinite(f) ? "0" : Float.toString(f));
        } else {
            sb.append(o);   // Integer, Boolean, null
        }
    }

    private static void string(StringBuilder sb, String v) {
        sb.append('"');
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    // ---------- lecture ----------

    public static Object parse(String text) {
        Json p = new Json(text);
        Object o = p.value();
        p.space();
        // Trailing whitespace is allowed, but anything else fails: for "1 2" the error points at
        // position 2.
        if (p.pos < text.length()) throw p.error("texte en trop");
        return o;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON invalide : " + what + " (caractère " + pos + ")");
    }

    private void space() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private char peek() {
        // peek() skips whitespace and fails at the end of the text, so every read below gets a
        // bounds check from it.
        space();
        if (pos >= s.length()) throw error("fin inattendue");
        return s.charAt(pos);
    }

    private void expect(char c) {
        if (peek() != c) throw error("« " + c + " » attendu");
        pos++;
    }

    private Object value() {
        char c = peek();
        if (c == '{') {
            pos++;
            Map<String, Object> m = new LinkedHashMap<>();
            if (peek() == '}') { pos++; return m; }
            while (true) {
                // A trailing comma, as in {"a":1,}, fails here with "clé attendue".
                if (peek() != '"') throw error("clé attendue");
                String k = str();
                expect(':');
                // Map.put keeps the last value when a key appears twice.
                m.put(k, value());
                if (peek() == ',') { pos++; continue; }
                expect('}');
                return m;
            }
        }
        if (c == '[') {
            pos++;
            List<Object> l = new ArrayList<>();
            if (peek() == ']') { pos++; return l; }
            while (true) {
                l.add(value());
                if (peek() == ',') { pos++; continue; }
                expect(']');
                return l;
            }
        }
        if (c == '"') return str();
        // Keywords are matched by prefix only; "truex" reads true, and the "x" then fails as extra
        // text or as a missing separator.
        if (s.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
        if (s.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
        if (s.startsWith("null", pos)) { pos += 4; return null; }
        int start = pos;
        while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
        String n = s.substring(start, pos);
        try {
            Double.parseDouble(n);
        } catch (NumberFormatException e) {
            // The cursor is moved back so the error reports where the value started.
            pos = start;
            throw error("valeur inattendue");
        }
        return new Num(n);
    }

    private String str() {
        // Callers call this with pos on the opening quote.
        pos++;   // guillemet ouvrant
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= s.length()) throw error("texte non terminé");
            char c = s.charAt(pos++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            if (pos >= s.length()) throw error("texte non terminé");
            char e = s.charAt(pos++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (pos + 4 > s.length()) throw error("échappement invalide");
                    try {
                        sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException x) {
                        throw error("échappement invalide");
                    }
                    pos += 4;
                    break;
                // Any other escaped character is kept as it is, so "\q" gives "q".
                default: sb.append(e);   // \" \\ \/
            }
        }
    }
}
