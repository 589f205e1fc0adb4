// Stand-in for the monitoring host's signal crossbar exception (host API, not served).
package oracle.cha.util;

public class CrossbarSwitchException extends Exception {

    public CrossbarSwitchException(String message) {
        super(message);
    }
}
