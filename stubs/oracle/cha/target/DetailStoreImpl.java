// Stand-in for the monitoring host's detail store implementation (host API, not served).
package oracle.cha.target;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Map-backed detail store. Every data point makes one, so the map is only created on the first
 * detail added.
 */
public class DetailStoreImpl implements DetailStore {

    private Map<String, Map<String, Object>> details;

    @Override
    public synchronized void addDetails(Map<String, Map<String, Object>> in) {
        if (in == null || in.isEmpty()) {
            return;
        }
        if (details == null) {
            details = new HashMap<>();
        }
        for (Map.Entry<String, Map<String, Object>> e : in.entrySet()) {
            Map<String, Object> attrs = details.computeIfAbsent(e.getKey(), k -> new HashMap<>());
            if (e.getValue() != null) {
                attrs.putAll(e.getValue());
            }
        }
    }

    @Override
    public synchronized Map<String, Map<String, Object>> allDetails() {
        return details == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(details));
    }
}
