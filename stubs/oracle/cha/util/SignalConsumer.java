// Stand-in for the monitoring host's signal crossbar consumer interface (host API, not served).
package oracle.cha.util;

public interface SignalConsumer {

    /** The source of the signal for this configuration has left the crossbar. */
    void masterFailed(String signal, int config);

    /** The source posted a new value of the signal for this configuration. */
    void signalValueChanged(String signal, int config, Object value);
}
