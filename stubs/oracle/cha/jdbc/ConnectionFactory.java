// Stand-in for the monitoring host's connection factory to its management database (host API,
// not served). It connects through DriverManager to the URL of the setting cha.jdbc.url (user
// cha.jdbc.user, password cha.jdbc.password; Java system properties), by default an in-process
// H2 database on this machine.
package oracle.cha.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionFactory {

    public static final String DEFAULT_URL = "jdbc:h2:mem:cha;DB_CLOSE_DELAY=-1";

    private static final ConnectionFactory INSTANCE = new ConnectionFactory();

    public static ConnectionFactory getInstance() {
        return INSTANCE;
    }

    /** @return a new auto-commit connection */
    public Connection getConnection() throws SQLException {
        return getConnection(false);
    }

    /**
     * @param transactional true gives a connection with auto-commit off, which the caller commits
     * @return a new connection
     */
    public Connection getConnection(boolean transactional) throws SQLException {
        Connection conn = DriverManager.getConnection(System.getProperty("cha.jdbc.url", DEFAULT_URL),
                System.getProperty("cha.jdbc.user", "sa"), System.getProperty("cha.jdbc.password", ""));
        conn.setAutoCommit(!transactional);
        return conn;
    }
}
