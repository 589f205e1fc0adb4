// Stand-in for the monitoring host's native sample record (host API, not served).
package oracle.cha.impl.nativesystem;

import java.util.Map;

public class SampleRecord {

    private final Map<String, Double> fteSignals;
    private final Map<String, Double> statistics;
    private final Map<String, Map<String, Object>> details;

    public SampleRecord(Map<String, Double> fteSignals, Map<String, Double> statistics,
            Map<String, Map<String, Object>> details) {
        this.fteSignals = fteSignals;
        this.statistics = statistics;
        this.details = details;
    }

    /** @return signal values of the sample (the OS sampler adds "tstamp" in epoch seconds) */
    public Map<String, Double> getFTESignals() {
        return fteSignals;
    }

    public Map<String, Double> getStatistics() {
        return statistics;
    }

    public Map<String, Map<String, Object>> getDetails() {
        return details;
    }
}
