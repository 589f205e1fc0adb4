// Stand-in for the monitoring host's signal crossbar source interface (host API, not served).
package oracle.cha.util;

/** Marks an object that posts signal values on the crossbar. */
public interface SignalSource {
}
