// Stand-in for the monitoring host's target model, of which only its per-project JDBC connection
// registry is used (host API, not served).
package oracle.cha.target;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Model {

    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();

    public static void setConnectionForProject(String project, Connection conn) {
        if (conn == null) {
            CONNECTIONS.remove(project);
        } else {
            CONNECTIONS.put(project, conn);
        }
    }

    /** @return the connection last set for the project, or null */
    public static Connection getConnectionForProject(String project) {
        return CONNECTIONS.get(project);
    }
}
