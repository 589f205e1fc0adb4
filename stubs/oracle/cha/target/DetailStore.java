// Stand-in for the monitoring host's per-data-point detail store interface (host API, not served).
package oracle.cha.target;

import java.util.Map;

/**
 * Details (annotations) of one data point: detail key to attribute name to value.
 */
public interface DetailStore {

    /** Merges the given details into this store, key by key; null adds nothing. */
    void addDetails(Map<String, Map<String, Object>> details);

    /** @return all details held, never null */
    Map<String, Map<String, Object>> allDetails();
}
