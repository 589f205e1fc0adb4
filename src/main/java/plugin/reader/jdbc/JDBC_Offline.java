/*
 * Reads time-stamped numeric signals from an Oracle database over JDBC for an offline reader
 * framework, taking every SQL text and stream name from the signal definition held in sigDef.
 * Connection settings arrive either through setConfigs or through the bean setters. connectDB then
 * opens one shared connection on first use, and later calls reuse it until close. The count,
 * start-time and stop-time queries and the main data query all bind their parameters through
 * setStatementParameters, so they cover the same time or KPI ranges. getDataBlock runs the main
 * query when needed, reads rows into DataPoints through the selection map built by
 * setSelectedStreams, and closes what it opened.
 */
package plugin.reader.jdbc;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SDKException;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.ReaderException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.client.KPI;
import oracle.cha.jdbc.ConnectionFactory;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Implements an offline data reader for signals stored in an Oracle database
 *
 */
public abstract class JDBC_Offline extends OfflineDataReader
{

    // Class fields
    private final static Logger logger = Logger.getLogger(JDBC_Offline.class.getName());
    /**
     * Rows the driver fetches per round trip for the main query; runQuery applies it just before
     * executing.
     */
    private static int fetchSize = 1000;

    // Configuration fields
    private final static String[] CONFIG_NAMES = new String[]
    {
        "username", "password", "sid", "host", "port", "beq connection", "target(node or instance)"
    };
    /**
     * Parallel to CONFIG_NAMES, entry by entry: only "beacon connection" is Boolean, every other
     * setting is a String, and getConfigs and setConfigs use this same seven-slot order.
     */
    private final static Class<?>[] CONFIG_TYPES = new Class<?>[]
    {
        String.class, String.class, String.class, String.class, String.class, Boolean.class,
        String.class
    };

    // Member fields
    protected SignalDef sigDef = null;
    private ArrayList<String> dStreamName = null;
    private ArrayList<String> dStreamDesc = null;
    private ArrayList<DataStream> DSTREAMS = null;
    /**
     * Entry j holds the position in DSTREAMS of the j-th selected stream; getDataBlock adds 2 to
     * it to get the result-set column.
     */
    private int selectedStreamDataStreamMap[] = null; // which DataStreams are selected
    // together with mapping
    private boolean setConfigsCalled = false;
    private boolean beanSetterCalled = false;
    private boolean sqlTrace = false; // Add SQL tracing for 10046 debugging
    private Timestamp timeFrom = null;
    private Timestamp timeTill = null;
    private String tableName;
    private String whereClause;
    private Connection conn = null;
    private Statement stmt = null;
    private PreparedStatement pstmt = null;
    private ResultSet rset = null;
    private String user = "";
    private String pass = "";
    private String sid = "";
    private String host = "";
    private String port = "";
    private boolean connectBeq = false;
    private String target = "";
    protected boolean inClusterMDB = false;
    private String oracleHome = null;
    private String oracleSID = null;
    private boolean opened = false;

    /**
     * Set the database user name
     */
    public void setUsername(String u)
    {
        user = u;
        // setUsername is the only setter that raises this flag, and the flag is what lets
        // getStartTime and getStopTime query the database.
        beanSetterCalled = true;
    }

    /**
     * Get the database user name
     */
    public String getUsername()
    {
        return user;
    }

    /**
     * Set the database password
     */
    public void setPassword(String p)
    {
        pass = p;
    }

    /**
     * Get the database password
     */
    public String getPassword()
    {
        return pass;
    }

    /**
     * Set the database sid
     */
    public void setSid(String s)
    {
        sid = s;
    }

    /**
     * Get the database sid
     */
    public String getSid()
    {
        return sid;
    }

    /**
     * Set the hostname of the database
     */
    public void setHost(String h)
    {
        host = h;
    }

    /**
     * Get the hostname of the database
     */
    public String getHost()
    {
        return host;
    }

    /**
     * Set the listener port of the database
     */
    public void setPort(String p)
    {
        port = p;
    }

    /**
     * Get the listener port of the database
     */
    public String getPort()
    {
        return port;
    }

    /**
     * Set the target and pass it on to the signal definition
     */
    public void setTarget(String name)
    {
        target = name;
        // Forwards the target to the signal definition, so sigDef must already be set before this
        // or setConfigs runs.
        sigDef.setTarget(target);
    }

    /**
     * Get the node name on which the server is executing
     */
    public String getTarget()
    {
        return target;
    }

    /**
     * Set indicator for server-to-mgmtdb connection
     */
    public void setConnectBeq(boolean b)
    {
        connectBeq = b;
    }

    /**
     * Get indicator for server-to-MDB connection
     */
    public boolean getConnectBeq()
    {
        return connectBeq;
    }

    /**
     * Set $ORACLE_HOME for server-to-MDB beq connection
     */
    public void setBeqOracleHome(String oh)
    {
        oracleHome = oh;
    }

    /**
     * Set $ORACLE_SID for server-to-MDB beq connection
     */
    public void setBeqOracleSID(String sid)
    {
        oracleSID = sid;
    }

    String[] kpi_arr;
    double[] min_arr;
    double[] max_arr;

    /**
     * Set KPIs for KPI based loading
     */
    public void setKPIs(java.util.List<KPI> kpiList)
    {
        if (kpiList != null)
        {
            // The three arrays are parallel, so index i holds the name, minimum and maximum of the
            // same KPI; a null list leaves earlier arrays in place.
            kpi_arr = new String[kpiList.size()];
            min_arr = new double[kpiList.size()];
            max_arr = new double[kpiList.size()];
            for (int i = 0; i < kpiList.size(); ++i)
            {
                kpi_arr[i] = kpiList.get(i).getName();
                min_arr[i] = kpiList.get(i).getMin();
                max_arr[i] = kpiList.get(i).getMax();
            }
        }
    }

    List<Timestamp> startTime;
    List<Timestamp> stopTime;
    Timestamp minStartTime;
    Timestamp maxStopTime;

    /**
     * Sets time ranges for KPI based loading
     *
     * @param startTimeIn start times of the ranges
     * @param stopTimeIn stop times of the ranges
     */
    public void setTimeRanges(List<Timestamp> startTimeIn, List<Timestamp> stopTimeIn)
    {
        // Each list must hold at least one element when not null, because the first next() runs
        // without a hasNext check.
        startTime = startTimeIn;
        stopTime = stopTimeIn;
        if (startTime != null)
        {
            Iterator<Timestamp> it = startTime.iterator();
            // Keeps the earliest start; for starts 300, 100, 200 the loop ends with 100, which
            // setStatementParameters binds as the outer lower bound.
            minStartTime = it.next();
            while (it.hasNext())
            {
                Timestamp ts = it.next();
                if (ts.before(minStartTime))
                {
                    minStartTime = ts;
                }
            }
        }
        if (stopTime != null)
        {
            Iterator<Timestamp> it = stopTime.iterator();
            // Keeps the latest stop the same way, so the outer range spans every given range.
            maxStopTime = it.next();
            while (it.hasNext())
            {
                Timestamp ts = it.next();
                if (ts.after(maxStopTime))
                {
                    maxStopTime = ts;
                }
            }
        }
    }

    public JDBC_Offline()
    {
        // Default time range
        timeFrom = new Timestamp(0);
        // The default window runs from the epoch to now plus 1,000 times 1,000,000 ms, that is
        // 1,000,000,000 ms or about 11.6 days ahead; the product still fits in an int, whose limit
        // is about 2.1 billion.
        timeTill = new Timestamp(System.currentTimeMillis() + (1000 * 1000000));
    }

    /**
     * Returns the names of the configuration properties
     */
    @Override
    public ArrayList<String> getConfigNames()
    {
        // Returns a fresh copy, so callers cannot change the static array.
        return new ArrayList<>(Arrays.asList(CONFIG_NAMES));
    }

    /**
     * Returns the types of the configuration properties
     */
    @Override
    public ArrayList<Class<?>> getConfigTypes()
    {
        return new ArrayList<>(Arrays.asList(CONFIG_TYPES));
    }

    /**
     * Returns the data stream descriptions + their associated classes
     * e.g. CPU, class:Double.class; Instruction Retired class:Double.class,
     */
    @Override
    public ArrayList<DataStream> getDataStreams() throws ReaderException
    {
        // Builds the stream list lazily on first request from the signal definition.
        if (DSTREAMS == null)
        {
            setDataStreams();
        }

        return DSTREAMS;
    }

    /**
     * Returns the configurable signal reader property values
     */
    @Override
    public ArrayList<Object> getConfigs()
    {
        ArrayList<Object> configs = new ArrayList<>();
        configs.add(user);
        configs.add(pass);
        configs.add(sid);
        configs.add(host);
        configs.add(port);
        configs.add(connectBeq);
        configs.add(target);

        return configs;
    }

    /**
     * Sets the values of the configuration properties (order like config name)
     */
    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException
    {
        // Rejects lists that are not exactly seven long; a wrong element type fails at the cast,
        // and a null Boolean fails when unboxed.
        if (configs.size() != CONFIG_NAMES.length)
        {
            throw new PluginConfigurationException(this, "Invalid number of configs");
        }
        setConfigsCalled = true;
        user = (String) configs.get(0);
        pass = (String) configs.get(1);
        sid = (String) configs.get(2);
        host = (String) configs.get(3);
        port = (String) configs.get(4);
        connectBeq = ((Boolean) configs.get(5)).booleanValue();
        // Goes through setTarget rather than plain assignment so the signal definition also
        // receives the target.
        setTarget((String) configs.get(6));
    }

    /**
     * Build the data stream list from the signal definition's names and
     * descriptions.
     */
    private void setDataStreams() throws ReaderException
    {
        // Names and descriptions are read as parallel lists, so the description list must be at
        // least as long as the name list.
        dStreamName = sigDef.getDataStreamNames();
        dStreamDesc = sigDef.getDataStreamDescs();
        DSTREAMS = new ArrayList<>();

        for (int i = 0; i < dStreamName.size(); i++)
        {
            DataStream dStream = new DataStream();
            dStream.setName(dStreamName.get(i));
            dStream.setDescription(dStreamDesc.get(i));
            // Every stream is typed Double, matching the getDouble reads in getDataBlock.
            dStream.setDataType(Double.class);
            DSTREAMS.add(dStream);
        }

        DSTREAMS.trimToSize();
    }

    /**
     * this method is called before the getDataBlock and is being notified of
     * those streams that have been selected
     */
    @Override
    public void setSelectedStreams(ArrayList<DataStream> selectedStreamsIn)
            throws ReaderException
    {
        // Builds DSTREAMS first so the index lookups below have a list to search.
        if (DSTREAMS == null)
        {
            setDataStreams();
        }

        // Xref each selected dataStream with the ordered dataStreams
        selectedStreamDataStreamMap = new int[selectedStreamsIn.size()];
        for (int i = 0; i < selectedStreamsIn.size(); i++)
        {
            // Uses List.indexOf, so a match depends on how DataStream defines equality, and a
            // stream that is not found maps to -1.
            selectedStreamDataStreamMap[i] = DSTREAMS.indexOf(selectedStreamsIn.get(i));
        }
        super.setSelectedStreams(selectedStreamsIn);
    }

    /**
     * Close the statements and the database connection
     */
    @Override
    public void close() throws ReaderException
    {
        try
        {
            if (sqlTrace)
            {
                // Turns tracing off through stmt before stmt is closed below, since the closed
                // statement could no longer run it.
                stmt.execute("ALTER SESSION SET events '10046 trace name context off'");
            }
            if (stmt != null)
            {
                stmt.close();
                // Nulling each handle makes the next getDataBlock re-run the query, and the next
                // connectDB reconnect, instead of reusing closed objects.
                stmt = null;
            }
            if (pstmt != null)
            {
                pstmt.close();
                pstmt = null;
            }
            if (conn != null)
            {
                conn.close();
                conn = null;
            }
        }
        catch (SQLException e)
        {
            logger.log(Level.SEVERE, e.toString(), e);
            throw new ReaderException(this, e);
        }
    }

    /**
     * we will try to read count number of data points from the Oracle table
     */
    @Override
    public DataBlock getDataBlock(int startIndx, int stopIndx) throws ReaderException
    {
        logger.log(Level.FINE, "start:{0} stop:{1}",
                new Object[]
                {
                    startIndx, stopIndx
                });

        // setSelectedStreams must be called before any block is read.
        if (selectedStreamDataStreamMap == null)
        {
            throw new ReaderException(this, "No data stream has been bound");
        }

        boolean closeRequired = false;

        // Capacity is inclusive of both ends; for indexes 5 through 9 that gives 5 points.
        DataBlock dataBlock =
                new DataBlock(stopIndx - startIndx + 1);
        try
        {
            if (pstmt == null)
            {
                runQuery();
                // When this call started the query itself, the finally block closes the statements
                // and the connection again, so each such block read re-executes the SQL.
                closeRequired = true;
            }

            if (startIndx == 0)
            {
                // Index 0 means the first row, so the cursor goes before it and the first next()
                // lands on it.
                rset.beforeFirst();
            }
            else if (!rset.absolute(startIndx))
            {
                // rset is incorrectly positioned;
                throw new ReaderException(this,
                        "getDataBlock: cursor not on result set");
            }

            // absolute(startIndx) leaves the cursor on 1-based row startIndx, so the next() inside
            // this loop reads the row at zero-based index startIndx; for startIndx 5 the cursor
            // sits on row 5 and the first read is row 6. This seeking needs the scroll-insensitive
            // result set created in runQuery.
            for (int i = startIndx; i <= stopIndx; i++)
            {
                DataPoint dataPt =
                        new DataPoint(selectedStreamDataStreamMap.length);
                if (rset.next())
                {
                    // Set time from field 0 from SQL query
                    dataPt.setTime(rset.getTimestamp(1).getTime());

                    // Set data values from selected fields in SQL query
                    for (int j = 0; j < selectedStreamDataStreamMap.length; j++)
                    {
                        // Column 1 holds the timestamp, so stream k sits in column k plus 2; a map
                        // entry of 0 reads column 2, and an entry of 3 reads column 5.
                        dataPt.setVal(rset.getDouble(selectedStreamDataStreamMap[j] + 2), j);
                    }

                    dataBlock.addPt(dataPt);
                }
                else
                {
                    // Fewer rows than expected
                    throw new ReaderException(this,
                            "getDataBlock: rows fewer than requested " + i);
                }
            }
        }
        catch (SQLException | SDKException e)
        {
            logger.log(Level.SEVERE, e.toString(), e);
            throw new ReaderException(this, e);
        }
        finally
        {
            if (closeRequired)
            {
                // Runs even after a failure; if close itself fails, its ReaderException replaces
                // the original one.
                close();
            }
        }

        return dataBlock;
    }

    /**
     * Get the number of rows in the SQL result set
     */
    @Override
    public int getNumDataPts() throws ReaderException
    {
        int n;
        try
        {
            // Opens the connection or reuses the shared one, and leaves it open for the data query
            // that follows.
            connectDB();
            String sql = sigDef.getSQLNumRows();
            logger.log(Level.FINE, "SQL statement:\n{0}", sql);
            try (PreparedStatement pst = conn.prepareStatement(sql))
            {
                // Binds the same ranges as the main query, so the count matches the rows
                // getDataBlock can read.
                setStatementParameters(pst);

                try (ResultSet rs = pst.executeQuery())
                {
                    // Assumes the count query always returns one row; the result is not checked.
                    rs.next();

                    n = rs.getInt(1);
                }
            }
        }
        catch (SQLException e)
        {
            logger.log(Level.SEVERE, e.toString(), e);
            throw new ReaderException(this, e);
        }
        logger.log(Level.FINE, "return: {0}", n);
        return n;
    }

    /**
     * Gets the start time
     */
    @Override
    public Long getStartTime() throws ReaderException
    {
        // Set start time == null, if set configs has not been called
        //  or no bean setter has been called
        if (!setConfigsCalled && !beanSetterCalled)
        {
            // Reports no start time until some configuration has arrived, so no connection is
            // tried with empty credentials.
            return null;
        }

        Long time;
        try
        {
            connectDB();
            String sql = sigDef.getSQLStartTime();
            logger.log(Level.FINE, "SQL statement:\n{0}", sql);
            try (PreparedStatement pst = conn.prepareStatement(sql))
            {
                setStatementParameters(pst);

                try (ResultSet rs = pst.executeQuery())
                {
                    rs.next();

                    // Reads the first column of the single row as milliseconds since the epoch; a
                    // SQL NULL there would fail at getTime.
                    time = rs.getTimestamp(1).getTime();
                }
            }
        }
        catch (SQLException e)
        {
            logger.log(Level.SEVERE, e.toString(), e);
            throw new ReaderException(this, e);
        }
        return time;
    }

    /**
     * Gets the stop time
     */
    @Override
    public Long getStopTime() throws ReaderException
    {
        // Set stop time == null, if set configs has not been called
        //  or no bean setter has been called
        if (!setConfigsCalled && !beanSetterCalled)
        {
            // Same guard as getStartTime, for the same reason.
            return null;
        }

        Long time;
        try
        {
            connectDB();
            String sql = sigDef.getSQLStopTime();
            logger.log(Level.FINE, "SQL statement:\n{0}", sql);
            try (PreparedStatement pst = conn.prepareStatement(sql))
            {
                setStatementParameters(pst);

                try (ResultSet rs = pst.executeQuery())
                {
                    rs.next();

                    // The result is again taken from the first column of the first row.
                    time = rs.getTimestamp(1).getTime();
                }
            }
        }
        catch (SQLException e)
        {
            logger.log(Level.SEVERE, e.toString(), e);
            throw new ReaderException(this, e);
        }
        return time;
    }

    /**
     * checks to see it is open or not
     */
    @Override
    public boolean isOpen()
    {
        return opened;
    }

    /**
     * Connects to the MGMTDB or MGMTDB RAC
     * @throws com.solralia.core.daccess.ReaderException
     */
    private void connectDB() throws ReaderException
    {
        // Check for existing SQL Connection
        if (conn != null)
        {
            // One connection serves every query of this reader until close sets conn back to null.
            return;
        }

        // Build the SQL Connection
        Properties props = new Properties();
        try
        {
            if (inClusterMDB)
            {
                // In-cluster mode takes its connection from the factory and skips both URL forms
                // below.
                conn = ConnectionFactory.getInstance().getConnection();
            }
            else
            {
                String connstr;
                if (connectBeq)
                {
                    // The bequeath form starts a local server process from oracleHome and
                    // oracleSID, so setBeqOracleHome and setBeqOracleSID must be called before
                    // connecting this way.
                    connstr =
                            "jdbc:oracle:oci:@(DESCRIPTION="
                            + "(ADDRESS=(PROTOCOL=beq)(PROGRAM=" + oracleHome
                            + "/bin/oracle)"
                            + "(ARGV0=oracle" + oracleSID + ")"
                            + "(ENVS=\"ORACLE_HOME=" + oracleHome + ",ORACLE_SID="
                            + oracleSID + "\")"
                            + "(ARGS='(DESCRIPTION=(LOCAL=YES)(ADDRESS=(PROTOCOL=beq)))')"
                            + ")" + "(CONNECT_DATA=(SID=-MGMTDB)" + ")" + ")";
                    props.put("user", "sys");
                    props.put("password", "sys");
                    props.put("internal_logon", "sysdba");
                }
                else
                {
                    // The thin form is host:port:sid built from the configured strings; port stays
                    // text and is never checked as a number.
                    connstr = "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
                    props.put("user", user);
                    props.put("password", pass);
                }
                // Loads the driver class so DriverManager can resolve the URL.
                Class.forName("oracle.jdbc.driver.OracleDriver");
                conn = DriverManager.getConnection(connstr, props);
                logger.log(Level.INFO, "Connected to MGMTDB");
            }
        }
        catch (ClassNotFoundException | SQLException e)
        {
            throw new ReaderException(this, e);
        }
    }

    /**
     * Instruct the module to open any required input streams or database
     * connections
     */
    @Override
    public void open() throws ReaderException
    {
        // Repeated opens are ignored; close never clears the flag, so the superclass open runs at
        // most once per instance.
        if (!opened)
        {
            super.open();
            opened = true;
        }
    }

    private void setStatementParameters(PreparedStatement pst)
            throws SQLException
    {
        // Placeholders are numbered from 1 in the order the SQL text from the signal definition
        // expects them.
        int i = 1;
        if (sigDef.kpiEnabled())
        {
            // In KPI mode the order is the outer start, the outer stop, the three KPI arrays, then
            // one start and stop pair per range; with two ranges that is 2 + 3 + 4 = 9 parameters.
            pst.setTimestamp(i++, minStartTime);
            pst.setTimestamp(i++, maxStopTime);
            if (kpi_arr == null)
            {
                // Typed nulls keep the placeholder count unchanged when no KPIs were given, so the
                // later range pairs still line up.
                pst.setNull(i++, java.sql.Types.ARRAY, "ARR_STR");
                pst.setNull(i++, java.sql.Types.ARRAY, "ARR_NUM");
                pst.setNull(i++, java.sql.Types.ARRAY, "ARR_NUM");
            }
            else
            {
                // Array descriptors are looked up on the live connection, so conn must already be
                // open here, as it is in every caller.
                ArrayDescriptor oracleNumCollection = ArrayDescriptor.createDescriptor("ARR_NUM", conn);
                ArrayDescriptor oracleStrCollection = ArrayDescriptor.createDescriptor("ARR_STR", conn);
                pst.setArray(i++, new ARRAY(oracleStrCollection, conn, kpi_arr));
                pst.setArray(i++, new ARRAY(oracleNumCollection, conn, min_arr));
                pst.setArray(i++, new ARRAY(oracleNumCollection, conn, max_arr));
            }
            if (startTime != null && stopTime != null)
            {
                Iterator<Timestamp> itStart = startTime.iterator();
                Iterator<Timestamp> itStop = stopTime.iterator();
                // Stops at the shorter list, so extra starts or stops are never bound.
                while (itStart.hasNext() && itStop.hasNext())
                {
                    pst.setTimestamp(i++, itStart.next());
                    pst.setTimestamp(i++, itStop.next());
                }
            }
        }
        else
        {
            if (getPrefStartTime() != null)
            {
                // Writes into the shared Timestamp objects, so a preferred time stays in effect
                // for later calls even after the preference is cleared.
                timeFrom.setTime(getPrefStartTime().longValue());
            }
            if (getPrefStopTime() != null)
            {
                timeTill.setTime(getPrefStopTime().longValue());
            }
            pst.setTimestamp(i++, timeFrom);
            pst.setTimestamp(i++, timeTill);
        }
    }

    /**
     * Run the query to start the reader.
     */
    private void runQuery() throws ReaderException
    {
        try
        {
            connectDB();
            if (DSTREAMS == null)
            {
                setDataStreams();
            }
            String sql = sigDef.getSQLQuery(false);
            logger.log(Level.FINE, "SQL statement:\n{0}", sql);

            // Enable session SQL tracing (event 10046, level 12)
            if (sqlTrace)
            {
                stmt = conn.createStatement();
                stmt.execute("ALTER SESSION SET events '10046 trace name context forever, level 12'");
            }

            // Scroll-insensitive and read-only, because getDataBlock repositions the cursor with
            // beforeFirst and absolute.
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            setStatementParameters(pstmt);

            pstmt.setFetchSize(fetchSize);
            rset = pstmt.executeQuery();
        }
        catch (SQLException e)
        {
            logger.log(Level.SEVERE, e.toString(), e);
            try
            {
                // Releases the statements of a failed start but leaves the connection open for
                // reuse, and drops any error from the cleanup so the original SQL error is the one
                // reported.
                if (stmt != null)
                {
                    stmt.close();
                    stmt = null;
                }
                if (pstmt != null)
                {
                    pstmt.close();
                    pstmt = null;
                }
            }
            catch (SQLException e2)
            {
            }
            throw new ReaderException(this, e);
        }
    }
}
