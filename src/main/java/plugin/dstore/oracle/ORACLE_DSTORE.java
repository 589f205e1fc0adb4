package plugin.dstore.oracle;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.PHMException;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.UserToolkit;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.DecisionEventStorage;
import com.solralia.core.datastore.DetailDataStorage;
import com.solralia.core.datastore.DynamicDataFilterEventStorage;
import com.solralia.core.datastore.FaultEventStorage;
import com.solralia.core.datastore.PhaseDataStorage;
import com.solralia.core.datastore.PhaseEventStorage;
import com.solralia.core.datastore.PrognosticsDataStorage;
import com.solralia.core.datastore.ProjectHistory;
import com.solralia.core.datastore.ProjectStore;
import com.solralia.core.datastore.RULFaultEventStorage;
import com.solralia.core.datastore.ReadException;

import java.io.InputStream;
import java.io.PipedOutputStream;
import java.net.PasswordAuthentication;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import oracle.jdbc.OraclePreparedStatement;

/**
 * This class plugs into the PHM system to provide a implementation for storing data in a Oracle database using direct
 * JDBC calls.
 */
public class ORACLE_DSTORE extends DataStore implements ProjectStore {

    /**
     * Used for logging
     */
    public static final Logger log = Logger.getLogger(ORACLE_DSTORE.class.getName());
    /**
     * Cache for the project information.
     */
    private transient volatile ProjectMetaData projectIDCache = null;
    /**
     * Encapsulates the connection logic and provides shared JDBC resources
     */
    private transient OracleUtil util = null;
    /**
     * Holds the JDBC target URL for the database. The default comes from the setting phm.oracle.url
     * and names this machine.
     */
    private String url = System.getProperty("phm.oracle.url", "jdbc:oracle:thin:@127.0.0.1:1521:PHMDB");

    /**
     * Needed for persistence. Gets the JDBC target url for the database
     *
     * @return A JDBC target url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Needed for persistence. Sets the JDBC target url for the database
     *
     * @param url a JDBC target url
     */
    public void setUrl(String url) {
        this.url = url;
    }
    /**
     * Holds the user name with which to log into the database.
     */
    private String userName = null;

    /**
     * Needed for persistence
     *
     * @return the user's name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Needed for persistence. Does not update the login credentials or the encryptedPassword.
     *
     * @param UserName the name of the user that can connect to the database
     */
    public void setUserName(String UserName) {
        this.userName = UserName;
    }
    /**
     * Holds the encrypted password with which to log into the database.
     */
    private byte[] encryptedPassword = null;

    /**
     * Needed for persistence.
     *
     * @return the encrypted password with which to log into the database
     */
    public byte[] getEncryptedPassword() {
        return encryptedPassword;
    }

    /**
     * Needed for persistence. The password passed in should already be encrypted.
     *
     * @param encryptedPassword the encrypted password to store
     */
    public void setEncryptedPassword(byte[] encryptedPassword) {
        // A null argument is ignored, so a password once set cannot be cleared through this setter
        // and the previous value is kept.
        if (encryptedPassword != null) {
            this.encryptedPassword = encryptedPassword;
        }
    }
    /**
     * Login credentials for the database. Should not be serialized for persistence.
     */
    private transient PasswordAuthentication loginCredentials = null;

    /**
     * Gets the login credentials to be used with this Oracle instance
     *
     * @return the login credentials for this Oracle instance
     * @throws com.solralia.core.datastore.DStoreException If the credentials cannot be determined.
     */
    public PasswordAuthentication getLoginCredentials() throws DStoreException {
        try {
            if (loginCredentials == null) {
                // Built once and then cached. A null user name falls back to "username" and a null
                // stored password to "password". The decrypted bytes become a String through the
                // platform default charset.
                loginCredentials = new PasswordAuthentication((userName == null ? "username" : userName), (getEncryptedPassword() != null ? new String(decrypt(getEncryptedPassword())).toCharArray() : "password".toCharArray()));
            }
        } catch (PHMException pe) {
            throw new DStoreException(this, "Unable to set up login credentials", pe);
        }
        return loginCredentials;
    }

    /**
     * Used to configure the PasswordAuthentication object to point to a different set of login credentials. This method
     * will automatically set the internal username value and alter the encrypted password that is stored internally.
     * This method will make a test connection to ensure that the credentials work with this implementation.
     *
     * @param loginCredentials A set of login credentials that can connect to the Oracle implementation.
     * @throws com.solralia.core.datastore.DStoreException If the credentials cannot be determined.
     */
    private void setLoginCredentials(PasswordAuthentication loginCredentials) throws DStoreException {
        // The fields are assigned before OracleUtil is created so that the new user name and
        // password are already in place. If the test connection fails, these fields keep the new
        // values even though the exception is thrown.
        this.loginCredentials = loginCredentials;
        this.userName = loginCredentials.getUserName();
        try {
            // The password chars become bytes through the platform default charset, the same
            // charset getLoginCredentials uses to turn them back after decrypt.
            setEncryptedPassword(encrypt(new String(loginCredentials.getPassword()).getBytes()));
            initOracleUtil();
            // The connection is tested only after the encrypted password has been stored.
            util.testConnection();
        } catch (PHMException pe) {
            throw new DStoreException(this, "Unable to set up login credentials", pe);
        }
    }

    /**
     * Ensures that the OracleUtil object is not null.
     *
     * @throws com.solralia.core.datastore.DStoreException If the object was null and it cannot be initialized.
     */
    private void initOracleUtil() throws DStoreException {
        // Created lazily and only once per instance. close() does not reset this field, so a later
        // call reuses the same OracleUtil.
        if (util == null) {
            util = new OracleUtil(this);
        }
    }

    /**
     * Sets the project identifier cache.
     *
     * @param projectIDCacheIn Used to store information about the project ID and correlation model IDs
     */
    public void updateProjectIDCache(ProjectMetaData projectIDCacheIn) {
        projectIDCache = projectIDCacheIn;
    }

    @Override
    public void createStorages() throws DStoreException {
        ProjectTraversal pt = getProject();
        if (pt == null) {
            throw new DStoreException(this, "No project associated with the data store");
        }
        initOracleUtil();

        Connection con = util.connect();

        // The cache now describes the project that was just saved. Storage factories whose model
        // identifier matches it will not query the database again.
        ORACLE_DSTORE.this.projectIDCache = OracleProjectMetaData.saveInitialProject(con, pt);
    }

    @Override
    public boolean existsStorages() throws DStoreException {
        ProjectTraversal pt = getProject();
        if (pt == null) {
            throw new DStoreException(this, "No project associated with the data store");
        }
        // Connect
        initOracleUtil();
        Connection con = util.connect();
        OraclePreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = (OraclePreparedStatement) con.prepareStatement("SELECT COUNT(*) FROM TBL_PROJECT_HISTORY WHERE NAME = ?");
            ps.setString(1, pt.getName());
            rs = ps.executeQuery();
            // COUNT(*) always yields exactly one row, so the result of next() need not be checked.
            rs.next();

            // Any positive count means at least one history row carries this project's name.
            return (rs.getInt(1) > 0);
        } catch (SQLException ex) {
            throw new DStoreException(this, "Unable to query data store for : " + getProject().getName());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException t) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Unable to close result set");
                    log.fine(UserToolkit.getDetailedErrorMessage(t));
                    log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
            }

            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException t) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Unable to close statement");
                    log.fine(UserToolkit.getDetailedErrorMessage(t));
                    log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
            }
        }
    }

    @Override
    public void deleteStorages() throws DStoreException {
        // Connect
        initOracleUtil();
        Connection con = util.connect();
        OraclePreparedStatement ps = null;
        try {
            ps = (OraclePreparedStatement) con.prepareStatement("DELETE FROM TBL_PROJECT_HISTORY WHERE NAME = ?");
            ps.setString(1, getProject().getName());
            // Every history row with the project's name is removed. No matching row is not treated
            // as an error.
            ps.executeUpdate();
            // The commit is issued before the statement is closed in the finally block.
            con.commit();
        } catch (SQLException ex) {
            throw new DStoreException(this, "Unable to delete data store for : " + getProject().getName());
        } finally {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException t) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Unable to close statement");
                    log.fine(UserToolkit.getDetailedErrorMessage(t));
                    log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
            }
        }
    }

    @Override
    public ProjectHistory newProjectHistory() throws DStoreException {
        initOracleUtil();
        // Unlike the other storages, the history gets this data store itself and does not use the
        // project meta data cache.
        return new OracleProjectHistory(util, super.getProject(), ORACLE_DSTORE.this);
    }

    @Override
    public CalibrationDataStorage newCalibrationDataStorage(CorrelationModelTraversal corrModel, PhaseTraversal phase, long modelIdentifier) throws DStoreException {
        initOracleUtil();
        // This may replace projectIDCache, so the field is read only after the load. Every factory
        // below follows the same order.
        loadProjectMetaDataCache(modelIdentifier, util);
        // Calibration data is stored without a data set name, so an empty string is passed.
        return new OracleCalibrationData(getProject(), corrModel, phase, "", projectIDCache, util);
    }

    @Override
    public PhaseDataStorage newPhaseDataStorage(CorrelationModelTraversal corrModel, PhaseTraversal phase, String dataSetName, long modelIdentifier) throws DStoreException {
        initOracleUtil();
        loadProjectMetaDataCache(modelIdentifier, util);
        return new OraclePhaseData(getProject(), corrModel, phase, dataSetName, projectIDCache, util);
    }

    @Override
    public PhaseEventStorage newPhaseEventStorage(CorrelationModelTraversal corrModel, String dataSetName, long modelIdentifier) throws DStoreException {
        initOracleUtil();
        loadProjectMetaDataCache(modelIdentifier, util);
        return new OraclePhaseEvents(getProject(), corrModel, dataSetName, projectIDCache, util);
    }

    @Override
    public FaultEventStorage newFaultEventStorage(CorrelationModelTraversal corrModel, PhaseTraversal phase, String dataSetName, long modelIdentifier) throws DStoreException {
        initOracleUtil();
        loadProjectMetaDataCache(modelIdentifier, util);
        return new OracleFaultEvents(getProject(), corrModel, phase, dataSetName, projectIDCache, util);
    }

    @Override
    public DynamicDataFilterEventStorage newDynamicDataFilterEventStorage(CorrelationModelTraversal corrModel, PhaseTraversal phase, String dataSetName, long modelIdentifier) throws DStoreException {
        initOracleUtil();
        loadProjectMetaDataCache(modelIdentifier, util);
        return new OracleFilterEvents(getProject(), corrModel, phase, dataSetName, projectIDCache, util);
    }

    @Override
    public DecisionEventStorage newDecisionEventStorage(String dataSetName, long modelIdentifier) throws DStoreException {
        initOracleUtil();
        loadProjectMetaDataCache(modelIdentifier, util);
        return new OracleDecisionEvents(getProject(), dataSetName, projectIDCache, util);
    }

    @Override
    public PrognosticsDataStorage newPrognosticsDataStorage(String dataSetName, long modelIdentifier) throws DStoreException {
        initOracleUtil();
        loadProjectMetaDataCache(modelIdentifier, util);
        return new OraclePrognosticsData(getProject(), dataSetName, projectIDCache, util);
    }

    @Override
    public RULFaultEventStorage newRULFaultEventStorage(String dataSetName, long modelIdentifier) throws DStoreException {
        initOracleUtil();
        loadProjectMetaDataCache(modelIdentifier, util);
        return new OracleRULFaultEvents(getProject(), dataSetName, projectIDCache, util);
    }

    @Override
    public DetailDataStorage newDetailDataStorage(String dataSetName, long modelIdentifier) throws DStoreException {
        initOracleUtil();
        loadProjectMetaDataCache(modelIdentifier, util);
        return new OracleDetailStore(getProject(), dataSetName, projectIDCache, util);
    }

    @Override
    public String getDescription() {
        return "Stores project data in an Oracle Database";
    }

    @Override
    public ArrayList<String> getConfigNames() {
        // The names must stay index-aligned with getConfigTypes and getConfigs: 0 is the URL and 1
        // is the credentials.
        ArrayList<String> names = new ArrayList<String>();
        names.add("URL");
        names.add("Login Credentials");
        names.trimToSize();

        return names;
    }

    @Override
    public ArrayList<Class<?>> getConfigTypes() {
        ArrayList<Class<?>> types = new ArrayList<Class<?>>();
        types.add(String.class);
        types.add(PasswordAuthentication.class);
        types.trimToSize();

        return types;
    }

    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        // Ensure we have valid values
        validateConfigs(configs);

        // Ensure that the OracleUtil object is ready
        try {
            initOracleUtil();
        } catch (DStoreException e) {
            throw new PluginConfigurationException(this, e);
        }

        if (configs.size() == 2) {
            // URL and login, as getConfigs gives them; OracleUtil connects with them.
            setUrl((String) configs.get(0));
            try {
                setLoginCredentials((PasswordAuthentication) configs.get(1));
            } catch (DStoreException e) {
                throw new PluginConfigurationException(this, e);
            }
            return;
        }
        // validateConfigs has already ensured that element 0 is a non-null Connection, so this
        // cast cannot fail.
        util.setConnection((Connection) configs.get(0));
    }

    public void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        // Either a URL and login credentials, as getConfigNames names them, or one Connection.
        if (configs != null && configs.size() == 2 && configs.get(0) instanceof String
                && configs.get(1) instanceof PasswordAuthentication) {
            return;
        }
        if (configs != null && configs.size() == 1) {
            Object obj = null;

            // Validate connection.
            obj = configs.get(0);
            // instanceof is already false for null, so the null check adds no case of its own.
            if (obj == null || !(obj instanceof Connection)) {
                throw new PluginConfigurationException(this, "not a Connection");
            }
            return;
        }
        throw new PluginConfigurationException(this, "Invalid configuration parameter values");
    }

    @Override
    public ArrayList<Object> getConfigs() {
        ArrayList<Object> configs = new ArrayList<Object>();

        // Add the url
        configs.add(getUrl());

        // Add the credentials
        try {
            // On success this returns the cached credentials, including the decrypted password.
            configs.add(getLoginCredentials());
        } catch (DStoreException ignoreDe) {
            // If the credentials cannot be built, a placeholder pair is returned. It keeps a
            // cached user name when there is one and never holds the real password.
            configs.add(new PasswordAuthentication((loginCredentials != null ? loginCredentials.getUserName() : "username"), "password".toCharArray()));
        }

        configs.trimToSize();
        return configs;
    }

    /**
     * Used to load the project history ID as well as the correlation model ID from the database getting needed
     * connection and query information from the OracleUtil object.
     *
     * @param modelIdentifier Identifies a model
     * @param oracleUtil Provides the connection and query information
     * @throws com.solralia.core.datastore.DStoreException If the meta data cannot be loaded.
     */
    private void loadProjectMetaDataCache(long modelIdentifier, OracleUtil oracleUtil) throws DStoreException {
        // Retrieve the meta data needed for the project in general
        if (projectIDCache == null || projectIDCache.projectIdentifier != modelIdentifier) {
            // The meta data is reloaded only when nothing is cached or when the cached identifier
            // differs from the requested one. A SQLException is reported as a ReadException.
            try {
                projectIDCache = OracleProjectMetaData.loadProjectMetaData(modelIdentifier, getProject(), oracleUtil);
            } catch (SQLException se) {
                throw new ReadException(ORACLE_DSTORE.this, "Unable to load project meta data", se);
            }
        }
    }

    @Override
    public void close() {
        // Nothing has to be released when no storage or connection was ever requested.
        if (util != null) {
            util.close();
        }
    }

    @Override
    public List<String> getStoredProjects() throws DStoreException {
        initOracleUtil();
        // Each project-store operation makes sure OracleUtil exists first, because it may be the
        // first call on this instance.
        return OracleProjectStore.getStoredProjects(util);
    }

    @Override
    public void downloadProject(String projectName, PipedOutputStream pipe) throws DStoreException {
        initOracleUtil();
        OracleProjectStore.loadProject(projectName, util, pipe);

    }

    @Override
    public long uploadProject(ProjectTraversal proj, InputStream pipe) throws DStoreException {
        initOracleUtil();
        return OracleProjectStore.saveProject(proj, util, pipe);
    }

    @Override
    public void removeProject(String projectName) throws DStoreException {
        initOracleUtil();
        OracleProjectStore.removeProject(projectName, util);
    }

    @Override
    public MutableTreeNode getMutableTreeNode() {
        // The root node holds the data store object itself. Its children show only the URL and the
        // user name and never show the password.
        DefaultMutableTreeNode currTNode = new DefaultMutableTreeNode(ORACLE_DSTORE.this);

        // Add the url
        currTNode.add(new DefaultMutableTreeNode("Database URL: " + url));

        // Add the credentials' user name
        currTNode.add(new DefaultMutableTreeNode("Login username: " + (userName != null ? userName : "<not defined>")));
        // A user name that has never been set is displayed as "<not defined>" rather than the
        // "username" fallback used for login.
        return currTNode;
    }
}
