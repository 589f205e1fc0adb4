// Stand-in for the monitoring host's client KPI value (host API, not served): a signal name with
// the range of values of interest.
package oracle.cha.client;

public class KPI {

    private final String name;
    private final double min;
    private final double max;

    public KPI(String name, double min, double max) {
        this.name = name;
        this.min = min;
        this.max = max;
    }

    public String getName() {
        return name;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }
}
