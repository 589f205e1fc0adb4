// Stand-in for the monitoring host's exception telling that a signal already has a source on the
// crossbar (host API, not served).
package oracle.cha.util;

public class CrossbarMasterExistsException extends Exception {

    public CrossbarMasterExistsException(String message) {
        super(message);
    }
}
