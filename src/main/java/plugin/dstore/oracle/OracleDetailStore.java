/*
 * Writes each point's detail maps to the CHA_FTE_DETAILS table as JSON rows, one row per detail
 * key, each tagged with the data set ID and the point's timestamp. Every read, count, statistics
 * and delete call throws. For an offline data set, startWritingData opens a connection and
 * prepared statement once, storeData batches and commits each point, and stopWritingData closes
 * the statement. For an online set, start and stop do nothing, and storeData sets up and closes
 * its own writer around each point without committing. The writing flag, checked and set under
 * connectionLock, allows only one writer at a time.
 */
package plugin.dstore.oracle;

import com.solralia.core.ManagerException;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStoreBusyException;
import com.solralia.core.datastore.DetailDataStorage;
import com.solralia.core.datastore.DisconnectException;
import com.solralia.core.datastore.WriteException;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import oracle.cha.json.JsonGenerationException;
import oracle.cha.json.JsonGenerator;
import oracle.cha.target.DetailStore;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;

/**
 * Oracle implementation of {@linkplain DetailDataStorage detail stores}.
 * This class writes the details of each data point as JSON to the
 * database; reading is not supported.
 */
public class OracleDetailStore implements DetailDataStorage {
    private static final Logger log = ORACLE_DSTORE.log;

    /**
     * The parameters, in order, are data set ID, detail key, point timestamp and JSON text;
     * storeData binds them at these positions.
     */
    private static final String MONITOR_DETAIL_WRITE_SQL =
            "INSERT INTO CHA_FTE_DETAILS(DS_ID,DETAIL_KEY,DETAIL_TIMESTAMP,JSON) VALUES(?,?,?,?)";

    private final Number              dataSetID;
    /**
     * Fixed at construction from the metadata, this decides whether storeData sets up a writer for
     * each point or uses the one opened by startWritingData.
     */
    private final boolean             onlineDataSet;

    /**
     * The writing flag is volatile, so every read of it sees the latest value.
     */
    private volatile boolean          writing;

    private final ProjectMetaData     pm;
    private final OracleUtil          oracleUtil;

    /**
     * Prepared once per writer session in startWritingDataPvt and set to null when the writer
     * stops, so storeData depends on a session being open.
     */
    private transient OraclePreparedStatement writeStmt;

    /**
     * Guards the check and set of the writing flag and the connection swap, so two threads cannot
     * both start a writer.
     */
    private final Object              connectionLock = new Object();
    private Connection                connection;
    
    public OracleDetailStore(ProjectTraversal projectIn, String dataSetName, ProjectMetaData pmIn,
                               OracleUtil oracleUtilIn)
    throws DStoreException
    {
        pm = pmIn;
        oracleUtil = oracleUtilIn;
        dataSetID = pm.getDataSetID(dataSetName);
        onlineDataSet  = pm.isOnlineDataSet(dataSetName, projectIn);
    }

    public long getProjectIdentifier() {
        // Long.MIN_VALUE is returned when there is no metadata.
        return (pm != null) ? pm.projectIdentifier : Long.MIN_VALUE;
    }

    /**
     * For online data sets this does nothing, because storeData opens and closes a writer around
     * each point.
     */
    public void startWritingData() throws DStoreException {
        if (!onlineDataSet) {
            startWritingDataPvt();
        }
    }

    private void startWritingDataPvt() throws DStoreException {
        synchronized (connectionLock) {
            // A second start while a writer is open fails with DataStoreBusyException rather than
            // replacing the connection. In online mode this also applies to overlapping storeData
            // calls.
            if (writing) {
                throw new DataStoreBusyException(this, "Oracle phase data store is busy");
            }
            // The flag is set only after connect returns, so a failed connect leaves the store
            // free to start again.
            connection = oracleUtil.connect();
            writing = true;
        }

        try {
            writeStmt = (OraclePreparedStatement)connection.prepareStatement(MONITOR_DETAIL_WRITE_SQL);
        } catch (SQLException se) {
            // If preparing the statement fails, close resets the writing flag so the store is not
            // left busy. The SQL error and any close error are reported together in one
            // WriteException.
            ManagerException me = new ManagerException(this);
            me.addException(se);
            try {
                close();
            } catch (DStoreException de) {
              me.addException(de);
            }
            throw new WriteException(this,
                "Error initializing data write",
                me);
        }
    }

    /**
     * Online sets have no long-lived writer to stop, since each storeData call closes its own.
     */
    public void stopWritingData() throws DStoreException {
        if (!onlineDataSet) {
            close();
        }
    }

    /**
     * Acts only while a writer is open, so repeated close calls do nothing. The flag is cleared
     * before the statement is closed, so even a failed close leaves the store able to start again.
     */
    private void stopWritingDataPvt() throws DStoreException {
        if (writing) {
            writing = false;
            ManagerException me = new ManagerException(this);
            try {
                if (writeStmt != null) {
                    writeStmt.close();
                    writeStmt = null;
                }
            } catch (SQLException se) {
                me.addException(se);
            }
            if (me.isExceptionRaised()) {
                throw new DisconnectException(this, me);
            }
        }
    }

    /**
     * Reading is not supported: this and the other read, statistics and delete methods always
     * throw.
     */
    public int getNumDataPoints() throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }

    public DataStatisticBase getStats(String signalName) throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }

    public void startReadingData(ArrayList<String> sigNames) throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }

    public DataPoint getNext() throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }

    public DataBlock getBlock(int start, int stop) throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }

    public boolean isEndOfData() throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }

    public void stopReadingData() throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }

    /**
     * Takes connectionLock so that stopping cannot interleave with another thread's start check.
     */
    public void close() throws DStoreException {
        synchronized(connectionLock) {
          stopWritingDataPvt();
        }
    }

    public void deleteData() throws DStoreException {
        throw new DStoreException("Operation not supported.");
    }

    /**
     * Empty because storeData sends its rows with executeBatch within the same call, leaving
     * nothing pending here.
     */
    public void flush() throws DStoreException {
    }

    /**
     * Each detail key of the point becomes one batched row, and nothing is sent unless at least
     * one row was added.
     */
    public void storeData(DataPoint obs) throws DStoreException {
        boolean wroteDetails = false;

        // Online sets open a fresh writer for each point, and the finally block below closes it
        // even if the write fails.
        if (onlineDataSet) {
            startWritingDataPvt();
        }

        try {
            if (obs != null) {
                DetailStore details = obs.getDetailStore();
                if (details != null) {
                    Map<String, Map<String, Object>> map = details.allDetails();
                    // For example, a point with keys A and B yields two rows that share the data
                    // set ID and timestamp, one per key, each with its own JSON.
                    for (Map.Entry<String, Map<String, Object>> e : map.entrySet()) {
        
                        try {
                            String json = mapToJson(e.getValue());
                            writeStmt.setNUMBER(1, new NUMBER(dataSetID));
                            writeStmt.setString(2, e.getKey());
                            writeStmt.setTIMESTAMP(3, new TIMESTAMP(new Timestamp(obs.getTime())));
                            writeStmt.setString(4, json);
                            writeStmt.addBatch();
                            wroteDetails = true;
                        } catch (JsonGenerationException ex) {
                            log.severe("Failed to convert map to JSON.");
                        }
                    }
                } else {
                    log.severe("Detail store is null.");
                }
    
                // Skips the database round trip when the point had no details or every conversion
                // failed.
                if (wroteDetails) {
                    writeStmt.executeBatch();
                    // Only offline writes are committed here; online writes are sent with
                    // executeBatch but not committed by this class.
                    if (!onlineDataSet) {
                        connection.commit();
                    }
                }
            }
        } catch (SQLException se) {
            // SQL failures are wrapped as a WriteException; in online mode the finally block still
            // stops the writer.
            throw new WriteException(this, se);
        } finally {
            if (onlineDataSet) {
                close();
            }
        }
    }

    /**
     * Serialises the map into an in-memory byte buffer and decodes it with the platform default
     * charset.
     */
    private String mapToJson(Map map) throws JsonGenerationException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonGenerator generator = new JsonGenerator(map);
        generator.generate(out);
        return out.toString();
    }
    
}
