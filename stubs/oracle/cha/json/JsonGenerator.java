// Stand-in for the monitoring host's JSON generator (host API, not served): writes a map of
// strings, numbers, booleans, nulls, nested maps and collections as UTF-8 JSON.
package oracle.cha.json;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class JsonGenerator {

    private final Map<?, ?> map;

    public JsonGenerator(Map<?, ?> map) {
        this.map = map;
    }

    public void generate(OutputStream out) throws JsonGenerationException {
        StringBuilder sb = new StringBuilder();
        write(sb, map);
        try {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new JsonGenerationException("JSON output failed", e);
        }
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            boolean finite = !(v instanceof Double || v instanceof Float) || Double.isFinite(((Number) v).doubleValue());
            sb.append(finite ? String.valueOf(v) : "null");
        } else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Iterable) {
            sb.append('[');
            String sep = "";
            for (Object o : (Iterable<?>) v) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else {
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }
}
