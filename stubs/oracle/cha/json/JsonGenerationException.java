// Stand-in for the monitoring host's JSON generation exception (host API, not served).
package oracle.cha.json;

public class JsonGenerationException extends Exception {

    public JsonGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
