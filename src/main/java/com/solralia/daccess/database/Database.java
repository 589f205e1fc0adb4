/*
 * Wraps one JDBC connection to either a MySQL server or an embedded Derby database, and offers
 * table listing, column metadata, row counts, row queries, updates, dropping and Derby shutdown.
 * Constructors record the type, URL and credentials; only the one taking a DB_TYPE also opens at
 * once. Most query methods call open() first, which reconnects only when the held connection is
 * null or closed. executeQuery runs its statement on a QueryThread and waits on that thread's
 * monitor, and after a timeout it reconnects and retries. Loading the class sets Derby system
 * properties and configures the GMT date format that getGMTTime relies on.
 */
package com.solralia.daccess.database;

import com.solralia.core.UserToolkit;
import com.solralia.project.model.ApplicOptions;

import java.io.File;
import java.net.PasswordAuthentication;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TimeZone;

/**
 * <p>Title: Database</p>
 * <p>Description: Generic database functions required for the project</p>
 */
public final class Database {

    //32 bit integer
    public static final int MYSQL_BLOCK_SIZE = Integer.MIN_VALUE;
    /**
     * Seconds handed to Statement.setQueryTimeout in getStatement: 10 * 60 = 600 s.
     */
    public static final int QUERY_TIMEOUT = 10 * 60; //in seconds, 10 minutes
    /**
     * Milliseconds executeQuery waits for its QueryThread before treating the attempt as timed
     * out: 5 * 1000 * 60 = 300000 ms.
     */
    public static final int TIMEOUT = 5 * 1000 * 60; //miliseconds = 5 minutes
    /**
     * Pause in milliseconds between closing and reopening the connection after a timeout: 60000
     * ms.
     */
    public static final long SLEEP_TIME = 1 * 1000 * 60;   //60 secs

    /**
     * Static, so every instance and the static getGMTTime share one formatter; the pattern has no
     * time fields, so a format and parse round trip lands on midnight.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

    static {
        // With GMT set, the round trip in getGMTTime truncates to midnight GMT rather than to
        // midnight in the JVM's local zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Runs once when the class loads, so these properties are in place before any instance
        // opens a Derby connection.
        Properties prop = System.getProperties();

        prop.put("derby.stream.error.file", ApplicOptions.getDefaultLogDir() + "derby.log");
        prop.put("derby.storage.tempDirectory", ApplicOptions.getDefaultTmpDir());
        prop.put("derby.storage.fileSyncTransactionLog", "true");
        prop.put("derby.stream.error.logSeverityLevel", "50000");
    }

    //mysql jdbc connection
    //jdbc:mysql://mysql_host[:port]

    public enum DB_TYPE {

        MYSQL, DERBY
    }
    private DB_TYPE dbType = DB_TYPE.MYSQL;
    private String driverName = "org.gjt.mm.mysql.Driver";
    private String dburl = "jdbc:mysql://localhost/sjwd";
    private String dbName = "";
    /**
     * Stays null until open() succeeds, and close() resets it to null; isOpen() treats null as
     * closed.
     */
    private Connection connection = null;
    /**
     * May be null, in which case open() sends no user or password properties.
     */
    private PasswordAuthentication dbAuthentication;

    public Database() {
    }

    /**
     * Does not connect; the type stays MYSQL and dbName stays empty until the setters change them.
     */
    public Database(String driverIn, String dburlIn, PasswordAuthentication auth) {
        dbAuthentication = auth;
        driverName = driverIn;
        dburl = dburlIn;
    }

    /**
     * For DERBY with name "./db/test" and create true, the URL is "jdbc:derby:./db/test" and
     * open(true) connects to "jdbc:derby:./db/test;create=true". For MYSQL the name is appended
     * right after "jdbc:mysql:", so it must carry the "//host/db" part itself.
     */
    public Database(Database.DB_TYPE type, String name, boolean create, PasswordAuthentication auth) throws Exception {
        setDbType(type);
        setDbAuthentication(auth);
        setDbName(name);
        switch (type) {
            case MYSQL:
                setDburl("jdbc:mysql:" + name);
                break;
            default:
                setDburl("jdbc:derby:" + name);
                break;
        }
        open(create);
    }

    /**
     * shutdown() only has an effect for Derby. The MySQL branch runs through executeUpdate, which
     * does not call open(), so it needs a connection that is already open; any failure there is
     * swallowed.
     */
    public void dropDatabase() {
        this.shutdown();
        switch (dbType) {
            case MYSQL:
                try {
                    this.executeUpdate("drop database " + dbName);
                } catch (Exception e) {
                    //ignore
                }
                break;
            case DERBY:
                // For Derby, dbName is the same path that the constructor put into the URL, so the
                // database directory is resolved against the working directory.
                File rootDir = new File(dbName);
                UserToolkit.delDirectoryTree(rootDir);
                // File.delete removes a directory only when it is empty, so it has to come after
                // the tree below it has been removed.
                rootDir.delete();
                break;
            default:
                break;
        }
    }

    public void shutdown() {
        switch (dbType) {
            case DERBY:
                try {
                    // Derby reports a successful shutdown by throwing an SQLException, which is
                    // why the exception is ignored here. The held connection field is left as it
                    // is.
                    DriverManager.getConnection(dburl + ";shutdown=true");
                } catch (SQLException ex) {
                    //ignore
                }
                break;
            default:
                break;
        }
    }

    /**
     * @return the dbType
     */
    public DB_TYPE getDbType() {
        return dbType;
    }

    /**
     * @param type the dbType to set
     */
    public void setDbType(DB_TYPE type) {
        this.dbType = type;
    }

    /**
     * @return the driverName
     */
    public String getDriverName() {
        return driverName;
    }

    /**
     * @param name the driverName to set
     */
    public void setDriverName(String name) {
        this.driverName = name;
    }

    /**
     * @return the dburl
     */
    public String getDburl() {
        return dburl;
    }

    /**
     * @param url the dburl to set
     */
    public void setDburl(String url) {
        this.dburl = url;
    }

    /**
     * @return the dbName
     */
    public String getDbName() {
        return dbName;
    }

    /**
     * @param name the dbName to set
     */
    public void setDbName(String name) {
        this.dbName = name;
    }

    /**
     * @return the connection
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * @param con the connection to set
     */
    public void setConnection(Connection con) {
        this.connection = con;
    }

    /**
     * @return the dbAuthentication
     */
    public PasswordAuthentication getDbAuthentication() {
        return dbAuthentication;
    }

    /**
     * @param dbAuth the dbAuthentication to set
     */
    public void setDbAuthentication(PasswordAuthentication dbAuth) {
        this.dbAuthentication = dbAuth;
    }

    /**
     * Create the connection object
     *
     * @throws Exception
     */
    public void open() throws Exception {
        //Open an existing database
        open(false);
    }

    /**
     * Returns at once when a live connection exists, so callers can invoke it before every query.
     * The create flag only changes the URL for Derby, where it appends ";create=true"; both MySQL
     * branches use dburl unchanged. A null password array becomes an empty password string.
     */
    private void open(boolean create) throws Exception {
        if (isOpen()) {
            return;
        }

        String connectionURL = "";
        Properties prop = new Properties();
        switch (dbType) {
            case MYSQL:
                if (create) {
                    connectionURL = dburl;
                } else {
                    connectionURL = dburl;
                }
                if (dbAuthentication != null) {
                    prop.put("user", dbAuthentication.getUserName());
                    prop.put("password", (dbAuthentication.getPassword() != null ? new String(dbAuthentication.getPassword()) : ""));
                }
                break;
            default:
                if (create) {
                    connectionURL = dburl + ";create=true";
                } else {
                    connectionURL = dburl;
                }
                if (dbAuthentication != null) {
                    prop.put("user", dbAuthentication.getUserName());
                    prop.put("password", (dbAuthentication.getPassword() != null ? new String(dbAuthentication.getPassword()) : ""));
                }
                break;
        }
        try {
            connection = DriverManager.getConnection(connectionURL, prop);
        } catch (SQLException ex) {
            // The SQLException is kept as the cause, so the driver's message survives the
            // wrapping.
            throw new Exception("Unable to connect to the database", ex);
        }
    }

    /**
     * Checks if the database connection is open
     */
    public boolean isOpen() {
        // If isClosed() itself throws, the connection counts as closed, so the next open()
        // replaces it.
        try {
            return (connection != null && !connection.isClosed());
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Close the database connection
     *
     * @throws Exception
     */
    public void close() throws Exception {
        if (connection != null) {
            connection.close();
            // Resetting to null makes isOpen() false, so the next open() builds a fresh
            // connection.
            connection = null;
        }
    }

    /**
     * Return the names of all the tables defined in the Database
     *
     * @return
     * @throws Exception
     */
    public ArrayList<String> getTableNames() throws Exception {
        // MySQL's "show tables" returns the name in column 1. The Derby catalog query joins tables
        // to schemas, keeps only the APP schema, and reads TABLENAME from column 2. Any other type
        // yields an empty list.
        open();
        ArrayList<String> tabs = new ArrayList<String>();
        String sql = "";
        switch (dbType) {
            case MYSQL:
                sql = "show tables";
                Statement sm = connection.createStatement();
                ResultSet rs = sm.executeQuery(sql);
                while (rs.next()) {
                    tabs.add(rs.getString(1));
                }
                rs.close();
                sm.close();
                tabs.trimToSize();
                break;
            case DERBY:
                sql = "select SCHEMANAME, TABLENAME from SYS.SYSTABLES, SYS.SYSSCHEMAS where SYS.SYSTABLES.SCHEMAID = SYS.SYSSCHEMAS.SCHEMAID AND SCHEMANAME = 'APP'";
                sm = connection.createStatement();
                rs = sm.executeQuery(sql);
                while (rs.next()) {
                    tabs.add(rs.getString(2));
                }
                rs.close();
                sm.close();
                tabs.trimToSize();
                break;
            default:
                break;
        }
        return tabs;
    }

    /**
     * Return the meta data for the given table name
     *
     * @param tableName
     * @return
     * @throws Exception
     */
    public synchronized ArrayList<ColumnMetaData> getAttributes(String tableName) throws Exception {
        // Runs "select *" only to read the result's metadata; no rows are fetched. On MySQL the
        // streaming fetch size keeps the driver from buffering the whole table first.
        open();
        String sql = "select * from " + tableName;

        Statement sm = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        if (dbType == DB_TYPE.MYSQL) {
            sm.setFetchSize(Database.MYSQL_BLOCK_SIZE);
        }
        ResultSet rs = sm.executeQuery(sql);
        ResultSetMetaData rsmd = rs.getMetaData();
        int numberOfColumns = rsmd.getColumnCount();

        ArrayList<ColumnMetaData> attributes = new ArrayList<ColumnMetaData>(numberOfColumns);
        ColumnMetaData metaData = null;
        for (int i = 0; i < numberOfColumns; i++) {
            metaData = new ColumnMetaData();
            metaData.setTableName(tableName);
            // JDBC column indexes start at 1, hence i + 1; a table with 3 columns is read at
            // indexes 1, 2 and 3.
            metaData.setColumnName(rsmd.getColumnName(i + 1));
            metaData.setColumnClass(rsmd.getColumnClassName(i + 1));
            attributes.add(metaData);
        }
        rs.close();
        sm.close();

        return attributes;
    }

    /**
     * Execute a sql query. A return means you get the Resultset, not ALL rows
     *
     * @param sql
     * @return
     * @throws Exception
     */
    public ResultSet executeQuery(String sql) throws Exception {
        return executeQuery(sql, false);
    }

    /**
     * The loop has no retry limit, so it repeats until a QueryThread returns in time. blockedData
     * chooses the streaming statement built in getStatement.
     */
    public ResultSet executeQuery(String sql, boolean blockedData) throws Exception {
        open();
        ResultSet rs = null;
        boolean success = false;
        QueryThread qThread = null;
        Statement sm = null;
        while (!success) {
            sm = getStatement(blockedData);
            qThread = new QueryThread(sm, sql);
            qThread.start();
            // queryReturned is checked under the thread's monitor before waiting. The worker also
            // takes that monitor to call notifyAll, so a query that finishes early cannot slip its
            // notification in between the check and the wait.
            synchronized (qThread) {
                if (!qThread.isQueryReturned()) {
                    try {
                        qThread.wait(Database.TIMEOUT);
                    } catch (Exception e) {
                    }
                }
            }
            if (qThread.isQueryReturned()) {
                success = true;
            }
            rs = qThread.getQueryResult();
            // An empty error text means the query succeeded. On failure the statement is closed
            // before the message is thrown.
            if (qThread.getQueryError().length() > 0) {
                String err = qThread.getQueryError();
                qThread = null;
                sm.close();
                throw new Exception(err);
            }
            qThread = null;
            // After a timeout the connection is closed, and the loop sleeps SLEEP_TIME and reopens
            // before building a new statement, so each retry runs on a fresh connection.
            if (!success) {
                System.out.println("Timed out");
                try {
                    this.close();
                } catch (Exception e) {
                }
                Thread.sleep(Database.SLEEP_TIME);
                open();
            }
        }
        // The Statement behind rs is left open, because closing a Statement also closes its
        // ResultSet.
        return rs;
    }

    /**
     * Uses whatever connection is held without calling open(). The statement is closed in finally,
     * even when the update throws.
     */
    public void executeUpdate(String updateQuery) throws SQLException {
        Statement sm = getConnection().createStatement();
        try {
            sm.executeUpdate(updateQuery);
        } finally {
            sm.close();
        }
    }

    /**
     * Get the total number of records in the given table
     *
     * @param tableName
     * @return
     * @throws Exception
     */
    public int getNumRows(String tableName) throws Exception {
        // COUNT(*) always yields exactly one row, so a single next() positions on the value in
        // column 1.
        open();
        Statement sm = null;
        ResultSet rs = null;
        try {
            String sql = "select COUNT(*) from " + tableName;
            sm = connection.createStatement();
            rs = sm.executeQuery(sql);
            rs.next();
            return rs.getInt(1);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (sm != null) {
                sm.close();
            }
        }
    }

    public ResultSet getRows(String tableName) throws Exception {
        return getRows(tableName, null);
    }

    public ResultSet getRows(String tableName, boolean blockedData, int fetchDir) throws Exception {
        return getRows(tableName, null, blockedData, fetchDir);
    }

    public ResultSet getRows(String tableName, ArrayList<String> columnNames) throws Exception {
        // The simpler overloads use no streaming and pass FETCH_REVERSE as the fetch-direction
        // hint.
        return getRows(tableName, columnNames, false, ResultSet.FETCH_REVERSE);
    }

    public ResultSet getRows(String tableName, ArrayList<String> columnNames, boolean blockedData, int fetchDir) throws Exception {
        open();
        String sql = "";
        // Null or an empty list selects every column; ["id","name"] for table t builds "select
        // id,name from t", with a comma added after every name except the last.
        if (columnNames == null || columnNames.isEmpty()) {
            sql = "select * from " + tableName;
        } else {
            sql = "select ";
            String s = "";
            for (int i = 0; i < columnNames.size(); i++) {
                s = columnNames.get(i);
                sql += s;
                if (i < columnNames.size() - 1) {
                    sql += ",";
                }
            }
            sql += " from " + tableName;
        }
        Statement sm = null;
        // Both branches create a default statement, which in JDBC is forward-only and read-only;
        // blockedData only adds the streaming fetch size. Unlike getStatement, no query timeout is
        // set here.
        if (blockedData) {
            sm = connection.createStatement();
            sm.setFetchSize(Database.MYSQL_BLOCK_SIZE);
        } else {
            sm = connection.createStatement();
        }
        sm.setFetchDirection(fetchDir);
        return sm.executeQuery(sql);
    }

    /**
     * Everything stored in the DB is assumed to be in UTC GMT +0.
     * Combines the date part of dtGMT (with the time set to zero) with the
     * time of timeGMT.
     *
     * @param dtGMT
     * @param timeGMT
     * @return
     */
    public static long getGMTTime(Date dtGMT, Time timeGMT) {
        // If dtGMT falls at 15:20 GMT on some day, formatting drops the time and parsing returns
        // that day's 00:00 GMT in milliseconds. A timeGMT worth 5400000 ms (01:30 on the epoch
        // day, GMT) then yields 01:30 GMT on that day. On a parse failure the base stays 0, so
        // only the time value is returned.
        String dateWithTimeZero = Database.sdf.format(dtGMT);
        long dateNoTimeGMT = 0;
        try {
            dateNoTimeGMT = Database.sdf.parse(dateWithTimeZero).getTime();
        } catch (ParseException e) {
            //do nothing
        }
        return (dateNoTimeGMT + timeGMT.getTime());
    }

    /**
     * Opens a Derby database at ./db/test, creating it if needed, and ignores any failure. It then
     * closes and shuts down whatever was opened.
     */
    public static void main(String[] args) throws Exception {
        Database db = null;
        try {
            db = new Database(Database.DB_TYPE.DERBY, "./db/test", true, null);
        } catch (Throwable e) {
            //ignore
        } finally {
            if (db != null) {
                db.close();
                db.shutdown();
            }
        }
    }

    /**
     * The streaming variant is forward-only and read-only with the Integer.MIN_VALUE fetch size,
     * which MySQL's driver takes as a request to stream rows. Both variants get the 600 s driver
     * timeout, which is separate from the 5-minute wait in executeQuery.
     */
    private Statement getStatement(boolean blockedData) throws Exception {
        Statement sm = null;
        if (blockedData) {
            sm = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            sm.setFetchSize(Database.MYSQL_BLOCK_SIZE);
        } else {
            sm = connection.createStatement();
        }
        sm.setQueryTimeout(Database.QUERY_TIMEOUT);

        return sm;
    }

    /**
     * Inner class bound to its Database. It runs one query on its own thread while executeQuery
     * waits on this object's monitor. The result fields are volatile so the waiting thread sees
     * the worker's writes.
     */
    class QueryThread extends Thread {

        Statement sm = null;
        String query = "";
        volatile ResultSet rs = null;
        volatile boolean queryReturned = false;
        StringBuffer queryError = new StringBuffer();

        public QueryThread(Statement sm, String query) {
            this.sm = sm;
            this.query = query;
        }

        @Override
        public void run() {
            try {
                // rs is assigned before the volatile queryReturned, so a reader that sees true
                // also sees the result.
                rs = sm.executeQuery(query);
                queryReturned = true;
            } catch (Exception e) {
                // queryReturned means the attempt finished, success or failure; the failure shows
                // up as a non-empty queryError.
                queryReturned = true;
                queryError.append("Unable to execute query \n").append(query).append('\n').append(e.getMessage());
            }
            // notifyAll must be called while holding this object's monitor, which is the same
            // monitor executeQuery waits on.
            synchronized (this) {
                notifyAll();
            }
        }

        public ResultSet getQueryResult() {
            return rs;
        }

        public boolean isQueryReturned() {
            return queryReturned;
        }

        public String getQueryError() {
            return queryError.toString();
        }
    }
}
