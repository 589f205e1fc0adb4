// Stand-in for the monitoring host's utility class (host API, not served).
package oracle.cha.util;

public class CHAUtil {

    /**
     * @return the environment variable as an int, or the default when it is unset, not a number
     * or outside [min, max]
     */
    public static int getNumericEnv(String name, int min, int max, int defaultValue) {
        try {
            int v = Integer.parseInt(System.getenv(name).trim());
            return v < min || v > max ? defaultValue : v;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
