// Part of the stand-in site and services server (SiteServer): its JSON writer and reader, plain Java.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Writes maps, lists, strings, numbers, booleans and null as JSON, and reads them back. */
final class Json {

    private Json() {}

    /** Builds an ordered map from key, value pairs. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(value, sb);
        return sb.toString();
    }

    private static void write(Object value, StringBuilder sb) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String) {
            sb.append('"');
            for (char ch : ((String) value).toCharArray()) {
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                // "<" is escaped so that the text can sit inside an HTML script element
                else if (ch < 0x20 || ch == '<') sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            sb.append('"');
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                write(String.valueOf(entry.getKey()), sb);
                sb.append(':');
                write(entry.getValue(), sb);
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object element : (List<?>) value) {
                if (!first) sb.append(',');
                first = false;
                write(element, sb);
            }
            sb.append(']');
        } else {
            sb.append(value);
        }
    }

    /** Reads one JSON value: objects become maps, arrays lists, numbers Long or Double. */
    static Object read(String text) {
        int[] pos = {0};
        Object value = read(text, pos);
        skipSpace(text, pos);
        if (pos[0] != text.length()) throw new IllegalArgumentException("trailing text at " + pos[0]);
        return value;
    }

    private static Object read(String s, int[] pos) {
        skipSpace(s, pos);
        if (pos[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
        char ch = s.charAt(pos[0]);
        if (ch == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos[0]++;
            skipSpace(s, pos);
            if (s.charAt(pos[0]) == '}') { pos[0]++; return map; }
            while (true) {
                Object key = read(s, pos);
                if (!(key instanceof String)) throw new IllegalArgumentException("key expected at " + pos[0]);
                expect(s, pos, ':');
                map.put((String) key, read(s, pos));
                skipSpace(s, pos);
                if (s.charAt(pos[0]++) == '}') return map;
                if (s.charAt(pos[0] - 1) != ',') throw new IllegalArgumentException("',' expected at " + pos[0]);
            }
        }
        if (ch == '[') {
            List<Object> list = new ArrayList<>();
            pos[0]++;
            skipSpace(s, pos);
            if (s.charAt(pos[0]) == ']') { pos[0]++; return list; }
            while (true) {
                list.add(read(s, pos));
                skipSpace(s, pos);
                if (s.charAt(pos[0]++) == ']') return list;
                if (s.charAt(pos[0] - 1) != ',') throw new IllegalArgumentException("',' expected at " + pos[0]);
            }
        }
        if (ch == '"') {
            StringBuilder sb = new StringBuilder();
            pos[0]++;
            while (true) {
                // Raw control characters inside a string are kept as they are, whereas standard
                // JSON requires them to be escaped.
                char c = s.charAt(pos[0]++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char esc = s.charAt(pos[0]++);
                switch (esc) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
                    // The default case covers \", \\ and \/ as standard JSON does, but it also
                    // turns any other escaped character into itself, where standard JSON rejects
                    // unknown escapes.
                    default: sb.append(esc);
                }
            }
        }
        int start = pos[0];
        while (pos[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
        String word = s.substring(start, pos[0]);
        if (word.equals("null")) return null;
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        // Leading zeros are accepted here ("007" gives 7), unlike standard JSON; an integer
        // outside the long range throws NumberFormatException, though the JSON grammar sets no
        // size limit on numbers.
        if (word.matches("-?\\d+")) return Long.valueOf(word);
        // Double.valueOf also takes forms standard JSON rejects, such as NaN, Infinity, a leading
        // plus sign or a trailing d or f.
        return Double.valueOf(word);
    }

    private static void expect(String s, int[] pos, char ch) {
        skipSpace(s, pos);
        if (s.charAt(pos[0]++) != ch) throw new IllegalArgumentException("'" + ch + "' expected at " + pos[0]);
    }

    private static void skipSpace(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
    }
}
