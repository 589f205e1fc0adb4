package plugin.dstore.oracle;

import com.solralia.core.UserToolkit;
import com.solralia.core.datastore.DStoreException;
import com.solralia.project.model.Project;

import java.net.PasswordAuthentication;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

import oracle.cha.target.Model;

public class OracleUtil{

	/**
	 * Shares the data store plugin's logger, so messages from this class appear under that
	 * logger's name.
	 */
	private static final Logger log = ORACLE_DSTORE.log;

	static final int      NUM_CON_RETRIES            	= 5;
	static final int      LOGIN_TIMEOUT_SEC          	= 5;
	static final long     RETRY_WAIT                 	= 1000;

	private ORACLE_DSTORE dstore;

	private Connection conn;

	private boolean ownsConn;

	public OracleUtil(ORACLE_DSTORE ds){
		dstore = ds;
	}

	public void testConnection() throws DStoreException{
		
	}

	/**
	 * Opens a connection on first use and reuses it afterwards. A new one is requested only when
	 * the cached connection is null or already closed.
	 */
	public Connection connect() throws DStoreException{
		try {
			if (conn == null || conn.isClosed()){
				// The project is looked up as a parent of the dstore on every reconnect, so a
				// dstore with no Project ancestor cannot connect.
				Project project = UserToolkit.getParent(Project.class, dstore);
				if (project == null){
					throw new DStoreException("project for dstore is not set");
				}
				conn = Model.getConnectionForProject(project.getName());
				ownsConn = false;
				if (conn == null){
					// No connection registered by a host: use the data store's URL and login.
					PasswordAuthentication login = dstore.getLoginCredentials();
					conn = DriverManager.getConnection(dstore.getUrl(), login.getUserName(), new String(login.getPassword()));
					ownsConn = true;
					conn.setAutoCommit(false);
				}
			}
		} catch (SQLException e) {
			// SQL failures, including the isClosed check itself, reach callers only as
			// DStoreException.
			throw new DStoreException(e);
		}
		return conn;
	}

	public void close(){
		if (ownsConn && conn != null){
			try {
				conn.close();
			} catch (SQLException e) {
				log.warning("could not close connection: " + e.getMessage());
			}
			conn = null;
			ownsConn = false;
		}
	}
	
	/**
	 * An injected connection is returned by connect() for as long as it stays open. Passing null
	 * makes the next connect() open a fresh one.
	 */
	public void setConnection(Connection connIn){
		conn = connIn;
		ownsConn = false;
	}

	/**
	 * Rolls back the connection's open transaction after a failed write; a failure to roll back is
	 * ignored, so the write's own error is the one reported.
	 */
	static void rollbackQuietly(Connection con) {
		try {
			con.rollback();
		} catch (SQLException se) {
			// ignore if we cant roll back
		}
	}
}
