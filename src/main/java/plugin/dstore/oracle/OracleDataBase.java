/*
 * Stores and reads time-stamped signal values in Oracle tables for one kind of store. Training
 * data comes in four kinds, each keyed by a type code, while monitoring and prognostic data are
 * keyed by a data set ID. Numeric values go to the NUM tables; every other value is XML-encoded
 * and goes to the CUSTOM tables, chosen per signal by its SigIDType. A write session runs
 * startWritingData, then storeData once per point, then stopWritingData; a read session runs
 * startReadingData, then getNext or getBlock, then stopReadingData. Both kinds of session use the
 * readWriteConnection field and the reading and writing flags, so only one session can be open at
 * a time. Count, time range, statistics and delete queries get their connection from
 * OracleUtil.connect instead.
 */
package plugin.dstore.oracle;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.ManagerException;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.SDKException;
import com.solralia.core.SignalInspector;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStoreBusyException;
import com.solralia.core.datastore.DataStoreInconsistencyException;
import com.solralia.core.datastore.DisconnectException;
import com.solralia.core.datastore.ReadException;
import com.solralia.core.datastore.WriteException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;

public class OracleDataBase {

    /**
     * Logger for this store. Failures to close statements and result sets are logged here, and
     * only at FINE level.
     */
    private static final Logger log = ORACLE_DSTORE.log;
    /**
     * Codes written to and matched against the TRAIN_DATA_TYPE column. The constructor maps GOOD,
     * BAD, LAST_TRAIN and REDUCED to 0, 1, 2 and 3, so these values must stay in step with rows
     * already stored.
     */
    private static final short TRAIN_DATA_TYPE_GOOD = 0;
    private static final short TRAIN_DATA_TYPE_BAD = 1;
    private static final short TRAIN_DATA_TYPE_LAST_TRAIN = 2;
    private static final short TRAIN_DATA_TYPE_REDUCED=3;
    //NON PROGNOSTIC DATA SQL
    private static final String NUM_TRAIN_WRITE_SQL = "INSERT INTO TBL_NUM_TRAIN_DATA(TRAIN_DATA_TYPE, SIG_ID,VAL_TIMESTAMP,SIG_VAL, DP_ID, MUID) VALUES(?,?,?,?,?,?)";
    /**
     * All insert statements bind parameter 1 to the train type code or the data set ID, 2 to the
     * signal ID, 3 to the timestamp and 4 to the value. Training inserts add DP_ID as parameter 5.
     * Only the numeric training insert has a sixth parameter, MUID, which storeData fills with the
     * project identifier.
     */
    private static final String CUSTOM_TRAIN_WRITE_SQL = "INSERT INTO TBL_CUSTOM_TRAIN_DATA(TRAIN_DATA_TYPE, SIG_ID,VAL_TIMESTAMP,SIG_VAL, DP_ID) VALUES(?,?,?,?,?)";
    private static final String NUM_MONITOR_WRITE_SQL = "INSERT INTO TBL_NUM_PHASE_DATA(DS_ID,SIG_ID,VAL_TIMESTAMP,SIG_VAL) VALUES(?,?,?,?)";
    private static final String CUSTOM_MONITOR_WRITE_SQL = "INSERT INTO TBL_CUSTOM_PHASE_DATA(DS_ID,SIG_ID,VAL_TIMESTAMP,SIG_VAL) VALUES(?,?,?,?)";
    //PROGNOSTIC DATA SQL
    private static final String NUM_MONITOR_PROG_WRITE_SQL = "INSERT INTO TBL_NUM_PROGNOSTIC_DATA(DS_ID,SIG_ID,VAL_TIMESTAMP,SIG_VAL) VALUES(?,?,?,?)";
    private static final String CUSTOM_MONITOR_PROG_WRITE_SQL = "INSERT INTO TBL_CUSTOM_PROGNOSTIC_DATA(DS_ID,SIG_ID,VAL_TIMESTAMP,SIG_VAL) VALUES(?,?,?,?)";
    //NON PROGNOSTIC DATA Read SQL
    private static final String NUM_TRAIN_READ_SQL = "SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=? ORDER BY DP_ID";
    /**
     * Sequential reads order training rows by DP_ID, the write counter, and monitoring or
     * prognostic rows by timestamp. getNext takes row n of each signal's result set as one point,
     * so every signal must come back in the same order.
     */
    private static final String CUSTOM_TRAIN_READ_SQL = "SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_CUSTOM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=? ORDER BY DP_ID";
    private static final String NUM_MONITOR_READ_SQL = "SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_NUM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID=? ORDER BY VAL_TIMESTAMP";
    private static final String CUSTOM_MONITOR_READ_SQL = "SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_CUSTOM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID=? ORDER BY VAL_TIMESTAMP";
    //PROGNOSTIC DATA Read SQL
    private static final String NUM_MONITOR_PROG_READ_SQL = "SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID=? ORDER BY VAL_TIMESTAMP";
    private static final String CUSTOM_MONITOR_PROG_READ_SQL = "SELECT VAL_TIMESTAMP,SIG_VAL FROM TBL_CUSTOM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID=? ORDER BY VAL_TIMESTAMP";

    //NON PROGNOSTIC DATA Block Read SQL
    private static final String NUM_MONITOR_BLOCK_READ_SQL = "SELECT  ALLROWS.VAL_TIMESTAMP,ALLROWS.SIG_VAL FROM (SELECT ROW_NUMBER() OVER (ORDER BY VAL_TIMESTAMP) ROW_NUM, VAL_TIMESTAMP,SIG_VAL FROM TBL_NUM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID=?) ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=? ORDER BY ALLROWS.ROW_NUM";
    /**
     * Block reads number each signal's rows with ROW_NUMBER, in the same order as the sequential
     * reads. They then keep the rows between bounds 3 and 4, inclusive, so a block index addresses
     * the same point getNext would return at that position.
     */
    private static final String CUSTOM_MONITOR_BLOCK_READ_SQL = "SELECT ALLROWS.VAL_TIMESTAMP,ALLROWS.SIG_VAL FROM (SELECT ROW_NUMBER() OVER (ORDER BY VAL_TIMESTAMP) ROW_NUM, VAL_TIMESTAMP,SIG_VAL FROM TBL_CUSTOM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID=?) ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=? ORDER BY ALLROWS.ROW_NUM";
    //PROGNOSTIC DATA Block Read SQL
    private static final String NUM_MONITOR_PROG_BLOCK_READ_SQL = "SELECT ALLROWS.VAL_TIMESTAMP,ALLROWS.SIG_VAL FROM (SELECT ROW_NUMBER() OVER (ORDER BY VAL_TIMESTAMP) ROW_NUM, VAL_TIMESTAMP,SIG_VAL FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID=?) ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=? ORDER BY ALLROWS.ROW_NUM";
    private static final String CUSTOM_MONITOR_PROG_BLOCK_READ_SQL = "SELECT ALLROWS.VAL_TIMESTAMP,ALLROWS.SIG_VAL FROM (SELECT ROW_NUMBER() OVER (ORDER BY VAL_TIMESTAMP) ROW_NUM, VAL_TIMESTAMP,SIG_VAL FROM TBL_CUSTOM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID=?) ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=? ORDER BY ALLROWS.ROW_NUM";

    //NON PROGNOSTIC TRAIN DATA Block Read SQL
    private static final String NUM_TRAIN_BLOCK_READ_SQL = "SELECT ALLROWS.VAL_TIMESTAMP,ALLROWS.SIG_VAL FROM (SELECT ROW_NUMBER() OVER (ORDER BY DP_ID) ROW_NUM, VAL_TIMESTAMP,SIG_VAL FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?) ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=? ORDER BY ALLROWS.ROW_NUM";
    /**
     * Training blocks number their rows by DP_ID rather than by timestamp, which matches the order
     * of the training sequential reads.
     */
    private static final String CUSTOM_TRAIN_BLOCK_READ_SQL = "SELECT ALLROWS.VAL_TIMESTAMP,ALLROWS.SIG_VAL FROM (SELECT ROW_NUMBER() OVER (ORDER BY DP_ID) ROW_NUM, VAL_TIMESTAMP,SIG_VAL FROM TBL_CUSTOM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?) ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=? ORDER BY ALLROWS.ROW_NUM";
    //Delete Data SQL
    private static final String DELETE_TRAIN_DATA_SQL = "DECLARE TYPE_ID SMALLINT;PH_ID NUMBER;BEGIN TYPE_ID := ?;PH_ID := ?;DELETE FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = TYPE_ID AND SIG_ID IN (SELECT ID FROM TBL_CM_SIGNAL WHERE PHASE_ID = PH_ID);"
            + "DELETE FROM TBL_CUSTOM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = TYPE_ID AND SIG_ID IN (SELECT ID FROM TBL_CM_SIGNAL WHERE PHASE_ID = PH_ID);END;";
    /**
     * These anonymous PL/SQL blocks clear both the numeric table and the custom table in one call.
     * Parameter 1 is the data set ID or the train type code. Parameter 2 is the phase ID, which
     * limits deletion to signals whose TBL_CM_SIGNAL row belongs to that phase.
     */
    private static final String DELETE_MONITOR_DATA_SQL = "DECLARE DSET_ID NUMBER;PH_ID NUMBER;BEGIN DSET_ID := ?;PH_ID := ?;DELETE FROM TBL_NUM_PHASE_DATA WHERE DS_ID = DSET_ID AND SIG_ID IN (SELECT ID FROM TBL_CM_SIGNAL WHERE PHASE_ID = PH_ID);"
            + "DELETE FROM TBL_CUSTOM_PHASE_DATA WHERE DS_ID = DSET_ID AND SIG_ID IN (SELECT ID FROM TBL_CM_SIGNAL WHERE PHASE_ID = PH_ID);END;";
    /**
     * The prognostic delete takes only the data set ID and removes the rows of every signal in
     * that set, so deleteDataPvt binds no second parameter for MONITOR_PROG.
     */
    private static final String DELETE_MONITOR_PROG_DATA_SQL = "DECLARE DSET_ID NUMBER;BEGIN DSET_ID := ?;DELETE FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = DSET_ID;"
            + "DELETE FROM TBL_CUSTOM_PROGNOSTIC_DATA WHERE DS_ID = DSET_ID;END;";

    //Count Data Rows SQL
    private static final String CNT_NUM_MONITOR_DATA_SQL = "SELECT COUNT(*) FROM TBL_NUM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID = ?";
    /**
     * Each count query takes the key as parameter 1 and a single signal ID as parameter 2. Callers
     * pass the ID of one reference signal, so the count describes that signal alone.
     */
    private static final String CNT_CUSTOM_MONITOR_DATA_SQL = "SELECT COUNT(*) FROM TBL_CUSTOM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID = ?";
    private static final String CNT_NUM_MONITOR_PROG_DATA_SQL = "SELECT COUNT(*) FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID = ?";
    private static final String CNT_CUSTOM_MONITOR_PROG_DATA_SQL = "SELECT COUNT(*) FROM TBL_CUSTOM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID = ?";
    private static final String CNT_NUM_TRAIN_DATA_SQL = "SELECT COUNT(*) FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";
    private static final String CNT_CUSTOM_TRAIN_DATA_SQL = "SELECT COUNT(*) FROM TBL_CUSTOM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";

    //Start Time SQL
    private static final String START_TIME_NUM_MONITOR_DATA_SQL = "SELECT MIN(VAL_TIMESTAMP) FROM TBL_NUM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID = ?";
    /**
     * MIN and MAX always return one row, holding NULL when no rows match. getStartTime and
     * getStopTime turn that NULL into a Data Not Found error.
     */
    private static final String START_TIME_CUSTOM_MONITOR_DATA_SQL = "SELECT MIN(VAL_TIMESTAMP) FROM TBL_CUSTOM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID = ?";
    private static final String START_TIME_NUM_MONITOR_PROG_DATA_SQL = "SELECT MIN(VAL_TIMESTAMP) FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID = ?";
    private static final String START_TIME_CUSTOM_MONITOR_PROG_DATA_SQL = "SELECT MIN(VAL_TIMESTAMP) FROM TBL_CUSTOM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID = ?";
    private static final String START_TIME_NUM_TRAIN_DATA_SQL = "SELECT MIN(VAL_TIMESTAMP) FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";
    private static final String START_TIME_CUSTOM_TRAIN_DATA_SQL = "SELECT MIN(VAL_TIMESTAMP) FROM TBL_CUSTOM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";

    //Stop Time SQL
    private static final String STOP_TIME_NUM_MONITOR_DATA_SQL = "SELECT MAX(VAL_TIMESTAMP) FROM TBL_NUM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID = ?";
    private static final String STOP_TIME_CUSTOM_MONITOR_DATA_SQL = "SELECT MAX(VAL_TIMESTAMP) FROM TBL_CUSTOM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID = ?";
    private static final String STOP_TIME_NUM_MONITOR_PROG_DATA_SQL = "SELECT MAX(VAL_TIMESTAMP) FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID = ?";
    private static final String STOP_TIME_CUSTOM_MONITOR_PROG_DATA_SQL = "SELECT MAX(VAL_TIMESTAMP) FROM TBL_CUSTOM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID = ?";
    private static final String STOP_TIME_NUM_TRAIN_DATA_SQL = "SELECT MAX(VAL_TIMESTAMP) FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";
    private static final String STOP_TIME_CUSTOM_TRAIN_DATA_SQL = "SELECT MAX(VAL_TIMESTAMP) FROM TBL_CUSTOM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";

    //Get Statistics SQL

    private static final String NUM_STAT_TRAIN_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL),  AVG(SIG_VAL), STDDEV(SIG_VAL), MEDIAN(SIG_VAL) FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";
    /**
     * The integer and string statistics return only count, mode, minimum and maximum. The numeric
     * form adds mean, standard deviation and median as columns 5 to 7. STATS_MODE yields the most
     * frequent value.
     */
    private static final String INT_STAT_TRAIN_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL) FROM TBL_NUM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";
    private static final String STRING_STAT_TRAIN_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL) FROM TBL_CUSTOM_TRAIN_DATA WHERE TRAIN_DATA_TYPE = ? AND SIG_ID=?";

    private static final String NUM_STAT_MONITOR_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL),  AVG(SIG_VAL), STDDEV(SIG_VAL), MEDIAN(SIG_VAL) FROM TBL_NUM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID=?";
    private static final String INT_STAT_MONITOR_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL) FROM TBL_NUM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID=?";
    private static final String STRING_STAT_MONITOR_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL) FROM TBL_CUSTOM_PHASE_DATA WHERE DS_ID = ? AND SIG_ID=?";

    private static final String NUM_STAT_MONITOR_PROG_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL),  AVG(SIG_VAL), STDDEV(SIG_VAL), MEDIAN(SIG_VAL) FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID=?";
    private static final String INT_STAT_MONITOR_PROG_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL) FROM TBL_NUM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID=?";
    private static final String STRING_STAT_MONITOR_PROG_READ_SQL = "SELECT COUNT(SIG_VAL), STATS_MODE(SIG_VAL), MIN(SIG_VAL), MAX(SIG_VAL) FROM TBL_CUSTOM_PROGNOSTIC_DATA WHERE DS_ID = ? AND SIG_ID=?";
    //objects
    private OracleUtil oracleUtil = null;
    /**
     * Decides which tables and which key column every query uses. It is set once, in the
     * constructor.
     */
    private STORE_TYPE storeType = STORE_TYPE.MONITOR;
    /**
     * Row count cached by getNumDataPoints. startWritingDataPvt resets it once a write session's
     * statements are prepared.
     */
    private transient Integer numPts = null;
    /**
     * True while every open read result set sits on a row. updateMoreDataToRead recomputes it
     * after each advance, and isEndOfData returns its negation.
     */
    private transient volatile boolean moreDataToRead = false;
    /**
     * Guards the pairing of readWriteConnection with the reading or writing flag, and also guards
     * close, so a session start and a teardown cannot interleave.
     */
    private final Object connectionLock = new Object();
    /**
     * True only for MONITOR and MONITOR_PROG data sets that the project metadata reports as
     * online. For these, storeData opens and closes a write session on every call, keeps earlier
     * rows instead of deleting them, and issues no explicit commit.
     */
    private boolean onlineDataSet = false;
    /**
     * Value written to DP_ID on training rows. It is reset to 0 when a write session starts and
     * goes up by one after each stored point, so it numbers points in the order they were written
     * during that session.
     */
    private int train_dp_id = 0;
    /**
     * Key for monitoring and prognostic rows, looked up from the data set name in the constructor.
     * It is not assigned for the training kinds.
     */
    private Number dataSetID;
    /**
     * One of the TRAIN_DATA_TYPE codes, set only for the four training kinds.
     */
    private short trainDataType;
    private ProjectTraversal project;
    private CorrelationModelTraversal corrModel;
    private PhaseTraversal phase;
    private ProjectMetaData pm;
    /**
     * Store the signal Ids mapped to data type
     */
    private transient ArrayList<ArrayList<SigIDType>> sigIDs;
    /**
     * Read enabled
     */
    private volatile boolean reading;
    /**
     * Write enabled
     */
    private volatile boolean writing;
    /**
     * Read write connection that retains the state
     * The connection is retained for the life of the read/write
     * Operation
     */
    private Connection readWriteConnection;
    /**
     * Read write prepared statement that retains the state of the statement
     * This for handling data
     */
    private transient OraclePreparedStatement readWriteSt;
    /**
     * Read write Text prepared statement
     * This is for handling text data
     */
    private transient OraclePreparedStatement readWriteStTxt;
    /**
     * List of read prepared statements
     * This is for handling read operations
     */
    private transient ArrayList<OraclePreparedStatement> readStList;
    /**
     * List of result sets corresponding to the read prepared statements
     * This is for handling read operations
     */
    private transient ArrayList<OracleResultSet> readRsList;

    //enums
    public enum STORE_TYPE {

        /**
         * GOOD, BAD, LAST_TRAIN and REDUCED all address the training tables, told apart by a type
         * code. MONITOR uses the phase tables and MONITOR_PROG the prognostic tables, both keyed
         * by a data set ID.
         */
        GOOD, BAD, LAST_TRAIN, REDUCED, MONITOR, MONITOR_PROG
    }

    /**
     *
     * @param projIn the project
     * @param corrModelIn the correlation model
     * @param phaseIn the phase
     * @param dataSetName the data set name
     * @param pmIn the project meta data
     * @param dataTypeIn the store type
     * @param oracleUtilIn the Oracle Util Object
     * @throws DStoreException when we cannot look up a dataset.
     */
    public OracleDataBase(ProjectTraversal projIn,
            CorrelationModelTraversal corrModelIn,
            PhaseTraversal phaseIn,
            String dataSetName,
            ProjectMetaData pmIn,
            STORE_TYPE dataTypeIn,
            OracleUtil oracleUtilIn) throws DStoreException {
        // The fields are assigned before the switch because the data set lookup needs pm and
        // project. Training kinds ignore dataSetName and only pick their type code.
        pm = pmIn;
        project = projIn;
        corrModel = corrModelIn;
        phase = phaseIn;
        storeType = dataTypeIn;
        oracleUtil = oracleUtilIn;
        onlineDataSet = false;
        switch (storeType) {
            case MONITOR:
            case MONITOR_PROG:
                dataSetID = pm.getDataSetID(dataSetName);
                // The online flag is looked up only for monitoring kinds, so training stores
                // always take the offline write path.
                onlineDataSet = pm.isOnlineDataSet(dataSetName, project);
                break;
            case BAD:
                trainDataType = TRAIN_DATA_TYPE_BAD;
                break;
            case GOOD:
                trainDataType = TRAIN_DATA_TYPE_GOOD;
                break;
            case LAST_TRAIN:
                trainDataType = TRAIN_DATA_TYPE_LAST_TRAIN;
                break;
            case REDUCED:
                trainDataType = TRAIN_DATA_TYPE_REDUCED;
                break;
            default:
                dataSetID = null;
                break;
        }
    }
    /*
     * No cached I/O operation, so there is nothing to flush
     */

    public void flushData()
            throws DStoreException {
    }
    /**
     * storeData             Stores the given data points
     * in the database.
     * @param obs the observed data point
     * @param pred the predicted data point
     * @param res the residue data point
     * @throws DStoreException if error writing observation
     */
    public void storeData( DataPoint obs,  DataPoint pred,  DataPoint res) throws DStoreException {
        // Online sets open a fresh write session around each point, which rebuilds the signal
        // lists and statements; the finally block closes that session again. Offline sets rely on
        // the session opened by startWritingData, which must run first because sigIDs and both
        // statements are created there.
        if (onlineDataSet) {
            startWritingDataPvt();
        }
        try {
            ArrayList<SigIDType> sigIDsForType = null;
            DataPoint pt = null;
            Object val = null;
            boolean wroteDataPt = false;
            // The outer list index picks the source point: 0 uses obs, 1 uses pred, and 2 or
            // higher uses res. For MONITOR_PROG the groups are degradation signals then RUL
            // signals, so obs carries the degradation values and pred the RUL values.
            for (int sigTypeIndx = 0; sigTypeIndx < sigIDs.size(); sigTypeIndx++) {
                sigIDsForType = sigIDs.get(sigTypeIndx);
                val = null;
                if (sigTypeIndx == 0) {
                    pt = obs;
                } else if (sigTypeIndx == 1) {
                    pt = pred;
                } else {
                    pt = res;
                }
                // A point is written only when it is present and its value count equals the number
                // of signal IDs in its group; otherwise it is skipped silently. For example, a
                // phase with three observed signals accepts obs only when getNumVals returns 3.
                if (pt != null && pt.getNumVals() == sigIDsForType.size()) {
                    SigIDType st = null;
                    int sigIndx = 0;
                    // The timestamp is bound once per group on both statements. Parameter 3 keeps
                    // its value across addBatch calls, so it is shared by every signal of the
                    // point.
                    readWriteSt.setTIMESTAMP(3, new TIMESTAMP(new Timestamp(pt.getTime().longValue())));
                    readWriteStTxt.setTIMESTAMP(3, new TIMESTAMP(new Timestamp(pt.getTime().longValue())));
                    for (sigIndx = 0; sigIndx < pt.getNumVals(); sigIndx++) {
                        st = sigIDsForType.get(sigIndx);
                        val = pt.getVal(sigIndx);
                        // Numeric signals are queued on the NUM statement; all other types go to
                        // the CUSTOM statement.
                        if (st.getType() == SigIDType.NUMBER) {
                            readWriteSt.setNUMBER(2, new NUMBER(st.getID()));
                            // A null or NaN value is stored as SQL NULL, which getNext maps back
                            // to NaN. Any other value is narrowed to float before binding, so a
                            // double keeps only float precision.
                            if ((val != null) && (!Double.isNaN(((Number) (val)).doubleValue()))) {
                                readWriteSt.setNUMBER(4, new NUMBER(((Number) val).floatValue()));
                            } else {
                                readWriteSt.setNull(4, Types.NUMERIC);
                            }
                            // Only parameters 1, 5 and 6 depend on the store kind. Training rows
                            // carry the type code, the current DP_ID and the project identifier;
                            // monitoring and prognostic rows carry the data set ID.
                            switch (storeType) {
                                case BAD:
                                case GOOD:
                                case LAST_TRAIN:
                                case REDUCED:
                                    readWriteSt.setShort(1, trainDataType);
                                    readWriteSt.setNUMBER(5, new NUMBER(train_dp_id));
                                    // DP_ID here is the counter value before this point's
                                    // increment, so every signal of one point shares the same
                                    // DP_ID.
                                    readWriteSt.setNUMBER(6, new NUMBER(getProjectIdentifier()));
                                    break;
                                case MONITOR:
                                case MONITOR_PROG:
                                    readWriteSt.setNUMBER(1, new NUMBER(dataSetID));
                                    break;
                            }
                            readWriteSt.addBatch();
                            wroteDataPt = true;
                        } else {
                            readWriteStTxt.setNUMBER(2, new NUMBER(st.getID()));
                            // Non-numeric values are stored as XML text produced by
                            // UserToolkit.encodeXMLDoc, which getNext and getBlock reverse with
                            // decodeXMLDoc.
                            if (val == null) {
                                readWriteStTxt.setNull(4, Types.VARCHAR);
                            } else {
                                readWriteStTxt.setString(4, UserToolkit.encodeXMLDoc(val));
                            }
                            switch (storeType) {
                                case BAD:
                                case GOOD:
                                case LAST_TRAIN:
                                case REDUCED:
                                    // The custom training insert has no MUID column, so only the
                                    // type code and DP_ID are bound here.
                                    readWriteStTxt.setShort(1, trainDataType);
                                    readWriteStTxt.setNUMBER(5, new NUMBER(train_dp_id));
                                    break;
                                case MONITOR:
                                case MONITOR_PROG:
                                    readWriteStTxt.setNUMBER(1, new NUMBER(dataSetID));
                                    break;
                            }
                            readWriteStTxt.addBatch();
                            wroteDataPt = true;
                        }
                    }
                }
            }
            // The batches run, and DP_ID advances, only if at least one value was queued, so a
            // call that skips every group uses up no DP_ID. Offline sessions commit after each
            // point; online sets issue no commit here.
            if (wroteDataPt) {
                readWriteSt.executeBatch();
                readWriteStTxt.executeBatch();
                train_dp_id++;
                if (!onlineDataSet) {
                    readWriteConnection.commit();
                }
            }
        } catch (SQLException se) {
            // Any SQL failure during binding or batch execution becomes a WriteException. An
            // online session is still closed by the finally block.
            throw new WriteException(this, se);
        } finally {
            if (onlineDataSet) {
                close();
            }
        }
    }

    /**
     * Returns the metadata's project identifier, which is written as MUID on numeric training
     * rows, or Long.MIN_VALUE when no metadata was supplied.
     */
    public long getProjectIdentifier() {
        return pm != null ? pm.projectIdentifier : Long.MIN_VALUE;
    }

    /**
     * Enables the store to write the data points
     * @throws DStoreException throws this exception if either reading or writing is
     * already enable
     */
    public void startWritingData()
            throws DStoreException {
        // Online sets open their sessions inside storeData, so this call does nothing for them.
        // Offline sets open one session here, lasting until stopWritingData.
        if (!onlineDataSet) {
            startWritingDataPvt();
        }
    }

    /**
     * Opens a write session. It refuses if a read or write session is open, resolves the signal
     * IDs, resets DP_ID, connects, deletes earlier rows for offline sets, and prepares one numeric
     * and one custom insert statement.
     */
    private void startWritingDataPvt()
            throws DStoreException {
        // check if other reading or writing is in progress
        if ((reading) || (writing)) {
            throw new DataStoreBusyException(this, "Oracle phase data store is busy");
        }
        // Signals are resolved before connecting, so an undefined signal fails before any
        // connection is opened or any row is deleted.
        initSigMapsWriting();
        train_dp_id = 0;
        //get connection
        //we use a common connection for all reading and writing for the life of the operation
        synchronized (connectionLock) {
            // Setting the connection and the writing flag under the lock lets close tear down a
            // consistent pair.
            readWriteConnection = oracleUtil.connect();
            writing = true;
        }

        try {
            //delete previous data if offline since mode is overwrite
            if (!onlineDataSet) {
                // Offline sets overwrite: earlier rows for this data set, or for this training
                // type and phase, are deleted and committed before any insert.
                deleteDataPvt(readWriteConnection);
            }
            //create statement
            switch (storeType) {
                case MONITOR:
                    readWriteSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(NUM_MONITOR_WRITE_SQL);
                    readWriteStTxt = (OraclePreparedStatement) readWriteConnection.prepareStatement(CUSTOM_MONITOR_WRITE_SQL);
                    break;
                case BAD:
                    readWriteSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(NUM_TRAIN_WRITE_SQL);
                    readWriteStTxt = (OraclePreparedStatement) readWriteConnection.prepareStatement(CUSTOM_TRAIN_WRITE_SQL);
                    break;
                case GOOD:
                    readWriteSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(NUM_TRAIN_WRITE_SQL);
                    readWriteStTxt = (OraclePreparedStatement) readWriteConnection.prepareStatement(CUSTOM_TRAIN_WRITE_SQL);
                    break;
                case LAST_TRAIN:
                    readWriteSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(NUM_TRAIN_WRITE_SQL);
                    readWriteStTxt = (OraclePreparedStatement) readWriteConnection.prepareStatement(CUSTOM_TRAIN_WRITE_SQL);
                    break;
                case REDUCED:
                    readWriteSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(NUM_TRAIN_WRITE_SQL);
                    readWriteStTxt = (OraclePreparedStatement) readWriteConnection.prepareStatement(CUSTOM_TRAIN_WRITE_SQL);
                    break;
                case MONITOR_PROG:
                default:
                    readWriteSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(NUM_MONITOR_PROG_WRITE_SQL);
                    readWriteStTxt = (OraclePreparedStatement) readWriteConnection.prepareStatement(CUSTOM_MONITOR_PROG_WRITE_SQL);
                    break;
            }
            //some cleanup
            numPts = null;
        } catch (SQLException se) {
            //unable to store  statement or delete previous data
            ManagerException me = new ManagerException(this);
            // The SQL error and any failure while closing the half-open session are both
            // collected, so neither is lost from the thrown WriteException.
            me.addException(se);
            try {
                close();
            } catch (DStoreException de) {
                me.addException(de);
            }
            throw new WriteException(this, "Error initializing data write", me);
        }
    }

    /**
     * Offline sets end their session here through close, which also clears sigIDs. Online sets
     * close after every storeData, so there is nothing left to stop.
     */
    public void stopWritingData() throws DStoreException {
        if (!onlineDataSet) {
            close();
        }
    }

    /**
     * Ends a write session. The writing flag is cleared first, so the store is released even if
     * closing fails.
     */
    private void stopWritingDataPvt() throws DStoreException {
        if (writing) {
            writing = false;
            ManagerException me = new ManagerException(this);
            try {
                // Each statement is closed in its own try block, so a failure on the first still
                // lets the second close. Failures are gathered into one DisconnectException.
                if (readWriteSt != null) {
                    readWriteSt.close();
                }
            } catch (SQLException se) {
                me.addException(se);
            }
            try {
                if (readWriteStTxt != null) {
                    readWriteStTxt.close();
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
     * Counts the stored rows of one reference signal and caches the result in numPts. It throws
     * DataStoreBusyException while a write session is open.
     */
    public int getNumDataPoints() throws DStoreException {
        if (writing) {
            throw new DataStoreBusyException(this, "Oracle data store is busy writing. Cannot query number of data points");
        }
        ArrayList<ArrayList<SigIDType>> sigIDList = null;
        // Outside a read session the reference signal is the phase's first observed signal, or the
        // first degradation signal for MONITOR_PROG. The traversed list must not be empty, or
        // get(0) fails.
        if (!reading) {
            ArrayList<String> sigs = null;
            switch (storeType) {
                case MONITOR:
                case GOOD:
                case BAD:
                case LAST_TRAIN:
                case REDUCED:
                    sigs = new ArrayList<String>();
                    sigs.add(phase.traverseObservedSignals().get(0).getName());
                    sigIDList = initSigMapsReading(sigs);
                    break;
                case MONITOR_PROG:
                    sigs = new ArrayList<String>();
                    sigs.add(project.traverseDegradationSignals().get(0).getName());
                    sigIDList = initSigMapsReading(sigs);
                    break;
            }
        } else {
            // During a read the current signal list is copied, so the count refers to the first
            // signal being read. getBlock relies on this count as its upper bound.
            sigIDList = new ArrayList<ArrayList<SigIDType>>();
            sigIDList.addAll(sigIDs);
        }
        // The query runs on a connection from OracleUtil.connect, not on the session connection
        // field.
        Connection con = oracleUtil.connect();
        SigIDType st = sigIDList.get(0).get(0);
        OraclePreparedStatement sm = null;
        try {
            // The type of the reference signal chooses between the numeric and the custom table.
            // The key is the data set ID or the training type code.
            switch (storeType) {
                case MONITOR:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? CNT_NUM_MONITOR_DATA_SQL : CNT_CUSTOM_MONITOR_DATA_SQL);
                    sm.setNUMBER(1, new NUMBER(dataSetID));
                    break;
                case BAD:

                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? CNT_NUM_TRAIN_DATA_SQL : CNT_CUSTOM_TRAIN_DATA_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_BAD);
                    break;
                case GOOD:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? CNT_NUM_TRAIN_DATA_SQL : CNT_CUSTOM_TRAIN_DATA_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_GOOD);
                    break;
                case LAST_TRAIN:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? CNT_NUM_TRAIN_DATA_SQL : CNT_CUSTOM_TRAIN_DATA_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_LAST_TRAIN);
                    break;
                case REDUCED:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? CNT_NUM_TRAIN_DATA_SQL : CNT_CUSTOM_TRAIN_DATA_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_REDUCED);
                    break;
                default:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? CNT_NUM_MONITOR_PROG_DATA_SQL : CNT_CUSTOM_MONITOR_PROG_DATA_SQL);
                    sm.setNUMBER(1, new NUMBER(dataSetID));
                    break;
            }
            sm.setNUMBER(2, new NUMBER(st.getID()));
            ResultSet rs = sm.executeQuery();
            // COUNT(*) returns one row, holding 0 for an empty set, so numPts is normally set
            // here.
            if (rs.next()) {
                numPts = new Integer(rs.getInt(1));
            }
            rs.close();
            // Reached only if no row came back; the error is reported as a ReadException.
            if (numPts == null) {
                throw new SQLException("Data Not Found");
            }

        } catch (SQLException se) {
            throw new ReadException(this, "Error querying number of data points", se);
        } finally {
            if (sm != null) {
                try {
                    sm.close();
                } catch (SQLException t) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Unable to close statement");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
        }
        return numPts.intValue();
    }

    /**
     * Returns the earliest timestamp of the reference signal, in epoch milliseconds. Unlike
     * getNumDataPoints, it always resolves the first observed signal, or the first degradation
     * signal for MONITOR_PROG, even during a read.
     */
    public long getStartTime() throws DStoreException {
        if (writing) {
            throw new DataStoreBusyException(this, "Oracle data store is busy writing. Cannot query start time");
        }
        ArrayList<ArrayList<SigIDType>> sigIDList = null;

        ArrayList<String> sigs = null;
        // Like getNumDataPoints, this needs a phase or project whose signal list is not empty,
        // since get(0) is taken.
        switch (storeType) {
            case MONITOR:
            case GOOD:
            case BAD:
            case LAST_TRAIN:
            case REDUCED:
                sigs = new ArrayList<String>();
                sigs.add(phase.traverseObservedSignals().get(0).getName());
                sigIDList = initSigMapsReading(sigs);
                break;
            case MONITOR_PROG:
                sigs = new ArrayList<String>();
                sigs.add(project.traverseDegradationSignals().get(0).getName());
                sigIDList = initSigMapsReading(sigs);
                break;
        }

        Connection con = oracleUtil.connect();
        SigIDType st = sigIDList.get(0).get(0);
        OraclePreparedStatement sm = null;
        OracleResultSet rs = null;
        try {
            switch (storeType) {
                case MONITOR:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? START_TIME_NUM_MONITOR_DATA_SQL : START_TIME_CUSTOM_MONITOR_DATA_SQL);
                    sm.setNUMBER(1, new NUMBER(dataSetID));
                    break;
                case BAD:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? START_TIME_NUM_TRAIN_DATA_SQL : START_TIME_CUSTOM_TRAIN_DATA_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_BAD);
                    break;
                case GOOD:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? START_TIME_NUM_TRAIN_DATA_SQL : START_TIME_CUSTOM_TRAIN_DATA_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_GOOD);
                    break;
                case LAST_TRAIN:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? START_TIME_NUM_TRAIN_DATA_SQL : START_TIME_CUSTOM_TRAIN_DATA_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_LAST_TRAIN);
                    break;
                case REDUCED:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? START_TIME_NUM_TRAIN_DATA_SQL : START_TIME_CUSTOM_TRAIN_DATA_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_REDUCED);
                    break;
                default:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? START_TIME_NUM_MONITOR_PROG_DATA_SQL : START_TIME_CUSTOM_MONITOR_PROG_DATA_SQL);
                    sm.setNUMBER(1, new NUMBER(dataSetID));
                    break;
            }
            sm.setNUMBER(2, new NUMBER(st.getID()));
            rs = (OracleResultSet) sm.executeQuery();
            if (rs.next()) {
                TIMESTAMP ts = rs.getTIMESTAMP(1);
                // wasNull tells the NULL minimum of an empty set apart from a real timestamp.
                if (!rs.wasNull()) {
                    // The value is converted through java.sql.Timestamp to epoch milliseconds, the
                    // same unit storeData writes from the point's time.
                    return ts.timestampValue().getTime();
                }
            }
            // Both an empty set and a missing row end here and become a ReadException.
            throw new SQLException("Data Not Found");
        } catch (SQLException se) {
            throw new ReadException(this, "Error querying start time", se);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException t) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Unable to close statement");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
            if (sm != null) {
                try {
                    sm.close();
                } catch (SQLException t) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Unable to close statement");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
        }
    }

    /**
     * Mirror of getStartTime using MAX. It returns the latest timestamp of the same reference
     * signal in epoch milliseconds, and an empty set gives a ReadException.
     */
    public long getStopTime() throws DStoreException {
        if (writing) {
            throw new DataStoreBusyException(this, "Oracle data store is busy writing. Cannot query stop time");
        }
        ArrayList<ArrayList<SigIDType>> sigIDList = null;
        ArrayList<String> sigs = null;
        switch (storeType) {
            case MONITOR:
            case GOOD:
            case BAD:
            case LAST_TRAIN:
            case REDUCED:
                sigs = new ArrayList<String>();
                sigs.add(phase.traverseObservedSignals().get(0).getName());
                sigIDList = initSigMapsReading(sigs);
                break;
            case MONITOR_PROG:
                sigs = new ArrayList<String>();
                sigs.add(project.traverseDegradationSignals().get(0).getName());
                sigIDList = initSigMapsReading(sigs);
                break;
        }
        Connection con = oracleUtil.connect();
        SigIDType st = sigIDList.get(0).get(0);
        OraclePreparedStatement sm = null;
        OracleResultSet rs = null;
        try {
            switch (storeType) {
                case MONITOR:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? STOP_TIME_NUM_MONITOR_DATA_SQL : STOP_TIME_CUSTOM_MONITOR_DATA_SQL);
                    sm.setNUMBER(1, new NUMBER(dataSetID));
                    break;
                case BAD:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? STOP_TIME_NUM_TRAIN_DATA_SQL : STOP_TIME_CUSTOM_TRAIN_DATA_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_BAD);
                    break;
                case GOOD:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? STOP_TIME_NUM_TRAIN_DATA_SQL : STOP_TIME_CUSTOM_TRAIN_DATA_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_GOOD);
                    break;
                case LAST_TRAIN:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? STOP_TIME_NUM_TRAIN_DATA_SQL : STOP_TIME_CUSTOM_TRAIN_DATA_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_LAST_TRAIN);
                    break;
                case REDUCED:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? STOP_TIME_NUM_TRAIN_DATA_SQL : STOP_TIME_CUSTOM_TRAIN_DATA_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_REDUCED);
                    break;
                default:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? STOP_TIME_NUM_MONITOR_PROG_DATA_SQL : STOP_TIME_CUSTOM_MONITOR_PROG_DATA_SQL);
                    sm.setNUMBER(1, new NUMBER(dataSetID));
                    break;
            }
            sm.setNUMBER(2, new NUMBER(st.getID()));
            rs = (OracleResultSet) sm.executeQuery();
            if (rs.next()) {
                TIMESTAMP ts = rs.getTIMESTAMP(1);
                // A NULL maximum means no rows matched.
                if (!rs.wasNull()) {
                    return ts.timestampValue().getTime();
                }
            }
            throw new SQLException("Data Not Found");
        } catch (SQLException se) {
            throw new ReadException(this, "Error querying stop time", se);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException t) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Unable to close result set");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
            if (sm != null) {
                try {
                    sm.close();
                } catch (SQLException t) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Unable to close statement");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
        }
    }

    /**
     * Computes statistics for one named signal inside the database and packs them into a statistic
     * object chosen by the signal's type. It throws DataStoreBusyException while writing.
     */
    public DataStatisticBase getStats(String signalName) throws DStoreException {
        if (writing) {
            throw new DataStoreBusyException(this, "Oracle data store is busy writing. Cannot compute data statistics");
        }
        ArrayList<ArrayList<SigIDType>> sigIDList = null;

        ArrayList<String> sigs = new ArrayList<String>();
        sigs.add(signalName);
        sigs.trimToSize();
        // A name that matches no signal keeps the placeholder ID Long.MIN_VALUE and type NUMBER,
        // so the query simply finds no rows for it.
        sigIDList = initSigMapsReading(sigs);
        Connection con = oracleUtil.connect();
        SigIDType st = sigIDList.get(0).get(0);
        OraclePreparedStatement sm = null;
        OracleResultSet rs = null;
        try {
            switch (storeType) {
                case MONITOR:
                    // The nested choice maps type to query: NUMBER to the full numeric statistics,
                    // TEXT to a plain row count, STRING to the custom table's statistics, and
                    // anything else to count, mode, minimum and maximum from the numeric table.
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_STAT_MONITOR_READ_SQL : st.getType() == SigIDType.TEXT ? CNT_CUSTOM_MONITOR_DATA_SQL : st.getType() == SigIDType.STRING ? STRING_STAT_MONITOR_READ_SQL : INT_STAT_MONITOR_READ_SQL);
                    sm.setNUMBER(1, new NUMBER(dataSetID));
                    break;
                case BAD:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_STAT_TRAIN_READ_SQL : st.getType() == SigIDType.TEXT ? CNT_CUSTOM_TRAIN_DATA_SQL : st.getType() == SigIDType.STRING ? STRING_STAT_TRAIN_READ_SQL : INT_STAT_TRAIN_READ_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_BAD);
                    break;
                case GOOD:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_STAT_TRAIN_READ_SQL : st.getType() == SigIDType.TEXT ? CNT_CUSTOM_TRAIN_DATA_SQL : st.getType() == SigIDType.STRING ? STRING_STAT_TRAIN_READ_SQL : INT_STAT_TRAIN_READ_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_GOOD);
                    break;
                case LAST_TRAIN:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_STAT_TRAIN_READ_SQL : st.getType() == SigIDType.TEXT ? CNT_CUSTOM_TRAIN_DATA_SQL : st.getType() == SigIDType.STRING ? STRING_STAT_TRAIN_READ_SQL : INT_STAT_TRAIN_READ_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_LAST_TRAIN);
                    break;
                case REDUCED:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_STAT_TRAIN_READ_SQL : st.getType() == SigIDType.TEXT ? CNT_CUSTOM_TRAIN_DATA_SQL : st.getType() == SigIDType.STRING ? STRING_STAT_TRAIN_READ_SQL : INT_STAT_TRAIN_READ_SQL);
                    sm.setShort(1, TRAIN_DATA_TYPE_REDUCED);
                    break;
                default:
                    sm = (OraclePreparedStatement) con.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_STAT_MONITOR_PROG_READ_SQL : st.getType() == SigIDType.TEXT ? CNT_CUSTOM_MONITOR_PROG_DATA_SQL : st.getType() == SigIDType.STRING ? STRING_STAT_MONITOR_PROG_READ_SQL : INT_STAT_MONITOR_PROG_READ_SQL);
                    sm.setNUMBER(1, new NUMBER(dataSetID));
                    break;
            }
            sm.setNUMBER(2, new NUMBER(st.getID()));

            rs = (OracleResultSet) sm.executeQuery();
            if (rs.next()) {
                // Column 1 is the count in every variant, including the TEXT count query, which
                // has no other columns.
                int numVals = new Integer(rs.getInt(1));
                Object minVal = null;
                Object maxVal = null;
                Object modeVal = null;
                double meanVal = Double.NaN;
                double medianVal = Double.NaN;
                double stdevVal = Double.NaN;
                // Mode, minimum and maximum are read only for types other than TEXT, because the
                // TEXT query returns a single column.
                if (st.getType() != SigIDType.TEXT) {
                    if (st.getType() == SigIDType.STRING) {
                        modeVal = rs.getString(2);
                        minVal = rs.getString(3);
                        maxVal = rs.getString(4);
                    } else {
                        // Numeric aggregates arrive as Oracle NUMBER. They are turned into Double
                        // for NUMBER signals and into Integer for other numeric types.
                        modeVal = rs.getNUMBER(2);
                        minVal = rs.getNUMBER(3);
                        maxVal = rs.getNUMBER(4);
                        if (st.getType() == SigIDType.NUMBER) {
                            minVal = (minVal != null) ? new Double(((NUMBER) minVal).doubleValue()) : null;
                            maxVal = (maxVal != null) ? new Double(((NUMBER) maxVal).doubleValue()) : null;
                            modeVal = (modeVal != null) ? new Double(((NUMBER) modeVal).doubleValue()) : null;
                            // getDouble returns 0 for SQL NULL, so each wasNull check turns a
                            // missing aggregate, as from an empty set, into NaN.
                            meanVal = rs.getDouble(5);
                            if (rs.wasNull()) {
                                meanVal = Double.NaN;
                            }
                            stdevVal = rs.getDouble(6);
                            if (rs.wasNull()) {
                                stdevVal = Double.NaN;
                            }
                            medianVal = rs.getDouble(7);
                            if (rs.wasNull()) {
                                medianVal = Double.NaN;
                            }
                        } else {
                            minVal = (minVal != null) ? new Integer(((NUMBER) minVal).intValue()) : null;
                            maxVal = (maxVal != null) ? new Integer(((NUMBER) maxVal).intValue()) : null;
                            modeVal = (modeVal != null) ? new Integer(((NUMBER) modeVal).intValue()) : null;
                        }
                    }
                }
                // NUMBER signals get every value, STRING and INTEGER get count, minimum, maximum
                // and mode, and TEXT or any other type gets only the count.
                switch (st.getType()) {
                    case SigIDType.NUMBER:
                        OracleRatioDataStatistic stat = new OracleRatioDataStatistic();
                        stat.setNumVals(numVals);
                        stat.setMinVal(minVal);
                        stat.setMaxVal(maxVal);
                        stat.setModeVal(modeVal);
                        stat.setMeanVal(meanVal);
                        stat.setStdDevVal(stdevVal);
                        stat.setMedianVal(medianVal);
                        return stat;
                    case SigIDType.STRING:
                    case SigIDType.INTEGER:
                        OracleOrdinalDataStatistic stat1 = new OracleOrdinalDataStatistic();
                        stat1.setNumVals(numVals);
                        stat1.setMinVal(minVal);
                        stat1.setMaxVal(maxVal);
                        stat1.setModeVal(modeVal);
                        return stat1;
                    case SigIDType.TEXT:
                    default:
                        OracleDataStatisticsBase stat2 = new OracleDataStatisticsBase();
                        stat2.setNumVals(numVals);
                        return stat2;
                }
            }
            // Reached only if the aggregate query returns no row.
            throw new SQLException("Data Not Found");
        } catch (SQLException se) {
            throw new ReadException(this, "Error querying number of data points", se);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException t) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Unable to close result set");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
            if (sm != null) {
                try {
                    sm.close();
                } catch (SQLException t) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Unable to close statement");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
        }
    }

    /**
     * Opens a read session over the named signals, in the given order, with one query and one
     * result set per signal on the session connection. A point is assembled by taking the same row
     * position from all of the result sets.
     */
    public void startReadingData(ArrayList<String> sigNames)
            throws DStoreException {
        // check if other reading or writing is in progress
        if ((reading) || writing) {
            throw new DataStoreBusyException(this, "Oracle phase data store is busy");
        }
        //initSignal Maps
        sigIDs = initSigMapsReading(sigNames);
        // get a connection for reading
        //we use a common connection for all reading and writing for the duration of the read
        synchronized (connectionLock) {
            // The connection and the reading flag are set together under connectionLock, so close
            // sees both or neither.
            readWriteConnection = oracleUtil.connect();
            reading = true;
        }
        //create statement
        try {
            OraclePreparedStatement readSt = null;
            readStList = new ArrayList<OraclePreparedStatement>();
            // Only the first inner list is used; initSigMapsReading returns exactly one list, in
            // sigNames order.
            for (SigIDType st : sigIDs.get(0)) {
                //create a prepared statement for each signal
                switch (storeType) {
                    case MONITOR:
                        readSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_MONITOR_READ_SQL : CUSTOM_MONITOR_READ_SQL);
                        readSt.setNUMBER(1, new NUMBER(dataSetID));
                        break;
                    case BAD:
                        readSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_TRAIN_READ_SQL : CUSTOM_TRAIN_READ_SQL);
                        readSt.setShort(1, TRAIN_DATA_TYPE_BAD);
                        break;
                    case GOOD:
                        readSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_TRAIN_READ_SQL : CUSTOM_TRAIN_READ_SQL);
                        readSt.setShort(1, TRAIN_DATA_TYPE_GOOD);
                        break;
                    case LAST_TRAIN:
                        readSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_TRAIN_READ_SQL : CUSTOM_TRAIN_READ_SQL);
                        readSt.setShort(1, TRAIN_DATA_TYPE_LAST_TRAIN);
                        break;
                    case REDUCED:
                        readSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_TRAIN_READ_SQL : CUSTOM_TRAIN_READ_SQL);
                        readSt.setShort(1, TRAIN_DATA_TYPE_REDUCED);
                        break;
                    case MONITOR_PROG:
                    default:
                        readSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_MONITOR_PROG_READ_SQL : CUSTOM_MONITOR_PROG_READ_SQL);
                        readSt.setNUMBER(1, new NUMBER(dataSetID));
                        break;
                }
                // The signal ID is parameter 2 in every read query; parameter 1 was bound to the
                // key by kind.
                readSt.setNUMBER(2, new NUMBER(st.getID()));
                readStList.add(readSt);
            }
            //now execute the statement
            readRsList = new ArrayList<OracleResultSet>();
            // All queries run before any row is consumed, so the result sets can later be advanced
            // in lockstep.
            for (OraclePreparedStatement st : readStList) {
                //execute the statement of each signal
                readRsList.add((OracleResultSet) st.executeQuery());
            }
            //Check if there is more data, so that we don't loop through sequentially to check for more data
            updateMoreDataToRead();
        } catch (SQLException se) {
            // On SQL failure the partial session is closed, and both that error and any close
            // error are wrapped in a ReadException.
            ManagerException me = new ManagerException(this);
            me.addException(se);
            try {
                close();
            } catch (DStoreException de) {
                me.addException(de);
            }
            throw new ReadException(this, "Error initializing data read", me);

        }
    }

    /**
     * Advances each open result set by one row and leaves moreDataToRead true only if all of them
     * reached a row. It stops at the first exhausted set, so later sets are not advanced. For
     * example, with signals of 5, 5 and 4 rows, the fifth advance fails on the third set and the
     * read ends after four points.
     */
    private void updateMoreDataToRead() throws SQLException {
        //quick check to verify more data

        try {
            // Starting at true means the AND over the result sets gives true only when every
            // advance succeeds.
            moreDataToRead = true;
            OracleResultSet rs;
            for (Iterator<OracleResultSet> it = readRsList.iterator(); it.hasNext();) {
                rs = it.next();
                moreDataToRead &= rs.next();
                if (!moreDataToRead) {
                    break;  //optimization, if more data is false we don't bother calling next
                }
            }
        } catch (SQLException se) {
            //problem with quick check: assume there is no more data and pass the error on
            moreDataToRead = false;
            throw se;
        }
    }

    /**
     * This defines the API for reading the data point sequentially.
     * @return The data point
     * @throws DStoreException if the store is not open for reading or no more data is available
     */
    public DataPoint getNext() throws DStoreException {
        // getNext requires an open read session and throws ReadException otherwise.
        if (!reading) {
            throw new ReadException(this, "Data store not open for reading");
        }

        if (moreDataToRead) {
            try {
                // The point has one slot per requested signal, in the order passed to
                // startReadingData.
                DataPoint pt = new DataPoint(sigIDs.get(0).size());
                OracleResultSet rs = readRsList.get(0);
                SigIDType st = null;
                // The time comes only from the first signal's current row; the other signals'
                // timestamps are not compared.
                pt.setTime(rs.getTIMESTAMP(1).timestampValue().getTime());
                NUMBER val = null;
                String valTxt = null;
                for (int i = 0; i < sigIDs.get(0).size(); i++) {
                    rs = readRsList.get(i);
                    st = sigIDs.get(0).get(i);
                    switch (st.getType()) {
                        case SigIDType.NUMBER:
                            val = rs.getNUMBER(2);
                            // A NULL numeric value becomes NaN.
                            pt.setVal(!rs.wasNull() ? val.doubleValue() : Double.NaN, i);
                            break;
                        case SigIDType.TEXT:
                        default:
                            valTxt = rs.getString(2);
                            // NULL text skips setVal, so the slot keeps DataPoint's default. Text
                            // that fails to decode stores null.
                            if (valTxt != null) {
                                try {
                                    pt.setVal(rs.wasNull() ? null : UserToolkit.decodeXMLDoc(valTxt), i);
                                } catch (Exception ex) {
                                    pt.setVal(null, i);
                                }
                            }
                            break;
                    }
                }
                // Advancing after the point is built leaves every result set on the next row, so
                // moreDataToRead already answers isEndOfData for the following call.
                updateMoreDataToRead();
                return pt;
            } catch (SQLException ex) {
                throw new ReadException(this, "Read error", ex);
            }

        }
        // Reached when the previous advance found no more rows, so callers should check
        // isEndOfData first.
        throw new ReadException(this, "No more data to read");
    }

    /**
     * Reads points start to stop, zero-based and inclusive, during a read session without moving
     * the sequential position of getNext. Points are assembled row by row, the same way getNext
     * builds them.
     */
    public DataBlock getBlock(int start, int stop) throws DStoreException {
        if (!reading) {
            throw new ReadException(this, "Data store not open for reading");
        }
        // The upper bound comes from getNumDataPoints, which during a read counts the first
        // signal. For example, with 100 rows stop may be at most 99.
        if ((start < 0) || (stop >= getNumDataPoints())) {
            throw new IndexOutOfBoundsException("Invalid start/stop index specified ");
        }
        if (start > stop) {
            throw new IllegalArgumentException("Start indx > Stop Indx");
        }
        ArrayList<OraclePreparedStatement> readStListTmp = new ArrayList<OraclePreparedStatement>();
        ArrayList<OracleResultSet> readRsListTmp = new ArrayList< OracleResultSet>();
        oracleUtil.connect();
        OraclePreparedStatement readSt;
        readSt = null;
        try {
            // These statements are separate from readStList, though they run on the same session
            // connection, so getNext's result sets keep their position.
            for (SigIDType st : sigIDs.get(0)) {
                //create a prepared statement for each signal
                switch (storeType) {
                    case MONITOR:
                        readSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_MONITOR_BLOCK_READ_SQL : CUSTOM_MONITOR_BLOCK_READ_SQL);
                        readSt.setNUMBER(1, new NUMBER(dataSetID));
                        break;
                    case BAD:
                        readSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_TRAIN_BLOCK_READ_SQL : CUSTOM_TRAIN_BLOCK_READ_SQL);
                        readSt.setShort(1, TRAIN_DATA_TYPE_BAD);
                        break;
                    case GOOD:
                        readSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_TRAIN_BLOCK_READ_SQL : CUSTOM_TRAIN_BLOCK_READ_SQL);
                        readSt.setShort(1, TRAIN_DATA_TYPE_GOOD);
                        break;
                    case LAST_TRAIN:
                        readSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_TRAIN_BLOCK_READ_SQL : CUSTOM_TRAIN_BLOCK_READ_SQL);
                        readSt.setShort(1, TRAIN_DATA_TYPE_LAST_TRAIN);
                        break;
                    case REDUCED:
                        readSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_TRAIN_BLOCK_READ_SQL : CUSTOM_TRAIN_BLOCK_READ_SQL);
                        readSt.setShort(1, TRAIN_DATA_TYPE_REDUCED);
                        break;
                    case MONITOR_PROG:
                    default:
                        readSt = (OraclePreparedStatement) readWriteConnection.prepareStatement(st.getType() == SigIDType.NUMBER ? NUM_MONITOR_PROG_BLOCK_READ_SQL : CUSTOM_MONITOR_PROG_BLOCK_READ_SQL);
                        readSt.setNUMBER(1, new NUMBER(dataSetID));
                        break;
                }
                readSt.setNUMBER(2, new NUMBER(st.getID()));
                // ROW_NUM is 1-based and the SQL bounds are inclusive. For example, start 0 and
                // stop 9 become rows 1 to 10, and the block capacity is 9 - 0 + 1 = 10 points.
                readSt.setInt(3, start + 1);
                readSt.setInt(4, stop + 1);
                readStListTmp.add(readSt);
            }

            //now execute the statement
            for (OraclePreparedStatement st : readStListTmp) {
                //execute the statement of each signal
                readRsListTmp.add((OracleResultSet) st.executeQuery());
            }
            // The block's capacity equals the number of requested points.
            DataBlock block = new DataBlock(stop - start + 1);
            boolean moreData = true;
            DataPoint pt = null;
            int indx = 0;
            NUMBER val = null;
            String valTxt = null;
            boolean timeSet = false;
            do {
                pt = new DataPoint(readRsListTmp.size());
                timeSet = false;
                indx = 0;
                for (OracleResultSet rs : readRsListTmp) {
                    // Once any signal runs out, moreData stays false, so that partial row is
                    // dropped and the loop ends.
                    moreData &= rs.next();
                    if (!moreData) {
                        break;
                    }
                    // As in getNext, the time comes from the first signal's row.
                    if (!timeSet) {
                        pt.setTime(rs.getTIMESTAMP(1).timestampValue().getTime());
                        timeSet = true;
                    }
                    switch (sigIDs.get(0).get(indx).getType()) {
                        case SigIDType.NUMBER:
                            val = rs.getNUMBER(2);
                            pt.setVal(!rs.wasNull() ? val.doubleValue() : Double.NaN, indx);
                            break;
                        case SigIDType.TEXT:
                        default:
                            valTxt = rs.getString(2);
                            if (valTxt != null) {
                                try {
                                    pt.setVal(rs.wasNull() ? null : UserToolkit.decodeXMLDoc(valTxt), indx);
                                } catch (Exception ex) {
                                    pt.setVal(null, indx);
                                }
                            }
                            break;
                    }
                    indx++;
                }
                if (moreData) {
                    block.addPt(pt);
                }
            } while (moreData && (block.getNumPts() < block.getMaxNumPts()));
            return block;
        } catch (SDKException blockOverFlow) {
            throw new ReadException(this, "Read error. Block overflow", blockOverFlow);
        } catch (SQLException ex) {
            throw new ReadException(this, "Read error", ex);
        } finally {
            //cleanup ensure cleanup even when exceptions occur
            for (OraclePreparedStatement ps : readStListTmp) {
                // Statements are closed before their result sets. Each close failure is only
                // logged at FINE, so the remaining objects still get closed.
                try {
                    ps.close();
                } catch (SQLException t) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Unable to close statement");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
            for (OracleResultSet rs : readRsListTmp) {
                try {
                    rs.close();
                } catch (SQLException t) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Unable to close result set");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
        }
    }

    /**
     * Reports whether the sequential read is exhausted. Outside a read session it throws
     * DataStoreBusyException instead of answering.
     */
    public boolean isEndOfData()
            throws DStoreException {
        if (reading) {
            return !moreDataToRead;
        } else {
            throw new DataStoreBusyException(this, "Data Store busy");
        }
    }

    /**
     * Stop reading the data store
     */
    public void stopReadingData()
            throws DStoreException {
        // Delegates to close, which also ends any write session and clears sigIDs.
        close();
    }

    /**
     * Ends a read session. It clears the flag first, closes every statement and then every result
     * set, gathers the failures so that every close is attempted, and drops both lists.
     */
    private void stopReadingDataPvt()
            throws DStoreException {
        if (reading) {
            reading = false;
            ManagerException me = new ManagerException(this);
            if (readStList != null) {
                for (OraclePreparedStatement ps : readStList) {
                    try {
                        ps.close();
                    } catch (SQLException se) {
                        me.addException(se);
                    }
                }
                readStList = null;
            }
            if (readRsList != null) {
                for (OracleResultSet rs : readRsList) {
                    try {
                        rs.close();
                    } catch (SQLException se) {
                        me.addException(se);
                    }
                }
                readRsList = null;
            }
            if (me.isExceptionRaised()) {
                throw new DisconnectException(this, me);
            }
        }
    }

    /**
     * Close any outstanding I/O operations
     */
    public void close()
            throws DStoreException {
        // Runs under connectionLock, so it cannot interleave with a session start. sigIDs is
        // cleared first, so any later storeData or getNext needs a new session. Each stop runs
        // only when its flag is set, so a repeated close does nothing more.
        synchronized (connectionLock) {
            sigIDs = null;
            if (reading) {
                stopReadingDataPvt();
            }
            if (writing) {
                stopWritingDataPvt();
            }
        }
    }

    /**
     * Deletes data from the data base.
     */
    public void deleteData() throws DStoreException {
        // Deletes on a connection from OracleUtil.connect, independent of any open session, using
        // the same delete logic as the overwrite at the start of a write session.
        Connection con = oracleUtil.connect();
        deleteDataPvt(con);
    }

    /**
     * Runs the PL/SQL delete for the store kind on the given connection and commits it. A failing
     * statement becomes a WriteException, and the statement is closed in every case.
     */
    private void deleteDataPvt(Connection con)
            throws DStoreException {
        OracleCallableStatement cs = null;
        try {
            // The first switch picks the block and binds the key; the second binds the phase ID
            // only for the phase-scoped kinds.
            switch (storeType) {
                case MONITOR:
                    cs = (OracleCallableStatement) con.prepareCall(DELETE_MONITOR_DATA_SQL);
                    cs.setNUMBER(1, new NUMBER(dataSetID));
                    break;
                case BAD:
                    cs = (OracleCallableStatement) con.prepareCall(DELETE_TRAIN_DATA_SQL);
                    cs.setShort(1, TRAIN_DATA_TYPE_BAD);
                    break;
                case GOOD:
                    cs = (OracleCallableStatement) con.prepareCall(DELETE_TRAIN_DATA_SQL);
                    cs.setShort(1, TRAIN_DATA_TYPE_GOOD);
                    break;
                case LAST_TRAIN:
                    cs = (OracleCallableStatement) con.prepareCall(DELETE_TRAIN_DATA_SQL);
                    cs.setShort(1, TRAIN_DATA_TYPE_LAST_TRAIN);
                    break;
                case REDUCED:
                    cs = (OracleCallableStatement) con.prepareCall(DELETE_TRAIN_DATA_SQL);
                    cs.setShort(1, TRAIN_DATA_TYPE_REDUCED);
                    break;
                case MONITOR_PROG:
                default:
                    cs = (OracleCallableStatement) con.prepareCall(DELETE_MONITOR_PROG_DATA_SQL);
                    cs.setNUMBER(1, new NUMBER(dataSetID));
                    break;
            }
            switch (storeType) {
                case MONITOR:
                case GOOD:
                case BAD:
                case LAST_TRAIN:
                case REDUCED:

                    // The phase ID is looked up from the correlation model name and the phase
                    // name.
                    cs.setNUMBER(2, new NUMBER(pm.getPhaseID(corrModel.getName(), phase.getName())));
                    break;
                case MONITOR_PROG:
                    break;
            }


            // The value returned by executeUpdate is logged at INFO. The commit is made on the
            // given connection, which during a write session is the same connection the later
            // inserts use.
            log.log(Level.INFO, "rows deleted:" + cs.executeUpdate());
            con.commit();
        } catch (SQLException se) {
            throw new WriteException(this, "Unable to delete data", se);
        } finally {
            if (cs != null) {
                try {
                    cs.close();
                } catch (SQLException t) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("Unable to close statement");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
        }
    }

    /**
     * Put the signal and their corresponding signal IDs to a map.
     * @throws DStoreException if we cannot map all signals
     */
    private void initSigMapsWriting() throws DStoreException {
        // Builds sigIDs as ordered groups that storeData indexes by position. MONITOR_PROG gets
        // degradation then RUL signals; the other kinds get the phase's observed, predicted and
        // residual signals, each group in traversal order.
        SigIDType st = null;
        switch (storeType) {
            case MONITOR_PROG:
                sigIDs = new ArrayList<ArrayList<SigIDType>>();
                ArrayList<SigIDType> degList = new ArrayList<SigIDType>();
                for (SignalInspector sig : project.traverseDegradationSignals()) {
                    // A name missing from the map gives a null ID, which setID turns into
                    // Long.MIN_VALUE. That sentinel is how every check in this method detects an
                    // undefined signal.
                    st = new SigIDType(pm.degSigIds.get(sig.getName()), sig.getDataType());
                    if (st.getID() == Long.MIN_VALUE) {
                        throw new DataStoreInconsistencyException(this, "Degradation signal " + sig.getName() + " is not defined in the data store");
                    }
                    degList.add(st);
                }
                // The degradation group is added before the RUL signals are checked, so a missing
                // RUL signal leaves a partly filled sigIDs.
                sigIDs.add(degList);

                ArrayList<SigIDType> rulList = new ArrayList<SigIDType>();
                for (SignalInspector sig : project.traverseRULSignals()) {
                    st = new SigIDType(pm.rulSigIds.get(sig.getName()), sig.getDataType());
                    if (st.getID() == Long.MIN_VALUE) {
                        throw new DataStoreInconsistencyException(this, "RUL signal " + sig.getName() + " is not defined in the data store");
                    }
                    rulList.add(st);
                }
                sigIDs.add(rulList);
                break;
            case MONITOR:
            case BAD:
            case GOOD:
            case LAST_TRAIN:
            case REDUCED:
                // One lookup supplies the IDs for all three groups of this correlation model and
                // phase.
                HashMap<String, Number> obsPredResSigIds = pm.getSigIDs(corrModel.getName(), phase.getName());
                ArrayList<SigIDType> obsList = new ArrayList<SigIDType>();
                for (SignalInspector sig : phase.traverseObservedSignals()) {
                    st = new SigIDType(obsPredResSigIds.get(sig.getName()), sig.getDataType());
                    if (st.getID() == Long.MIN_VALUE) {
                        throw new DataStoreInconsistencyException(this, "Obs signal " + sig.getName() + " is not defined in the data store");
                    }
                    obsList.add(st);
                }
                ArrayList<SigIDType> predList = new ArrayList<SigIDType>();
                for (SignalInspector sig : phase.traversePredictedSignals()) {
                    st = new SigIDType(obsPredResSigIds.get(sig.getName()), sig.getDataType());
                    if (st.getID() == Long.MIN_VALUE) {
                        throw new DataStoreInconsistencyException(this, "Pred signal " + sig.getName() + " is not defined in the data store");
                    }
                    predList.add(st);
                }
                ArrayList<SigIDType> resList = new ArrayList<SigIDType>();
                for (SignalInspector sig : phase.traverseResidualSignals()) {
                    st = new SigIDType(obsPredResSigIds.get(sig.getName()), sig.getDataType());
                    if (st.getID() == Long.MIN_VALUE) {
                        throw new DataStoreInconsistencyException(this, "Res signal " + sig.getName() + " is not defined in the data store");
                    }
                    resList.add(st);
                }
                // In this branch sigIDs is replaced only after all three lists are built, so a
                // missing signal leaves the previous value in place.
                sigIDs = new ArrayList<ArrayList<SigIDType>>();
                sigIDs.add(obsList);
                sigIDs.add(predList);
                sigIDs.add(resList);
                break;
        }
    }

    /**
     * Put the signal and their corresponding signal IDs to list
     * @param sigNames list of signal names to get
     * @throws DStoreException if we cannot map all signals
     */
    private ArrayList<ArrayList<SigIDType>> initSigMapsReading(ArrayList<String> sigNames) throws DStoreException {
        // Fills one placeholder per requested name, with ID Long.MIN_VALUE and type NUMBER, so the
        // result keeps the caller's order and size.
        ArrayList<SigIDType> sigList = new ArrayList<SigIDType>();
        for (int i = 0; i < sigNames.size(); i++) {
            sigList.add(new SigIDType(null, Number.class));
        }
        SigIDType st = null;
        ArrayList<ArrayList<SigIDType>> sigIDsTmp = null;
        // A requested name that matches no signal of this kind raises no error and keeps its
        // placeholder. Only a matched name without a stored ID is rejected.
        switch (storeType) {
            case MONITOR_PROG:
                for (SignalInspector sig : project.traverseDegradationSignals()) {
                    // indexOf returns the first match, so for a duplicated name only the first
                    // slot is filled. For example, names [a, b] with observed signal b and
                    // predicted signal a give [ID of a, ID of b].
                    int indx = sigNames.indexOf(sig.getName());
                    if (indx >= 0) {
                        st = sigList.get(indx);
                        st.setID(pm.degSigIds.get(sig.getName()));
                        st.setType(sig.getDataType());
                        if (st.getID() == Long.MIN_VALUE) {
                            throw new DataStoreInconsistencyException(this, "Degradation signal " + sig.getName() + " is not defined in the data store");
                        }
                    }
                }
                for (SignalInspector sig : project.traverseRULSignals()) {
                    int indx = sigNames.indexOf(sig.getName());
                    if (indx >= 0) {
                        st = sigList.get(indx);
                        st.setID(pm.rulSigIds.get(sig.getName()));
                        st.setType(sig.getDataType());
                        if (st.getID() == Long.MIN_VALUE) {
                            throw new DataStoreInconsistencyException(this, "RUL signal " + sig.getName() + " is not defined in the data store");
                        }
                    }
                }
                break;
            case MONITOR:
            case BAD:
            case GOOD:
            case LAST_TRAIN:
            case REDUCED:
                // The same map serves the observed, predicted and residual lookups below.
                HashMap<String, Number> obsPredResSigIds = pm.getSigIDs(corrModel.getName(), phase.getName());
                for (SignalInspector sig : phase.traverseObservedSignals()) {
                    int indx = sigNames.indexOf(sig.getName());
                    if (indx >= 0) {
                        st = sigList.get(indx);
                        st.setID(obsPredResSigIds.get(sig.getName()));
                        st.setType(sig.getDataType());
                        if (st.getID() == Long.MIN_VALUE) {
                            throw new DataStoreInconsistencyException(this, "Obs signal " + sig.getName() + " is not defined in the data store");
                        }
                    }
                }
                for (SignalInspector sig : phase.traversePredictedSignals()) {
                    int indx = sigNames.indexOf(sig.getName());
                    if (indx >= 0) {
                        st = sigList.get(indx);
                        st.setID(obsPredResSigIds.get(sig.getName()));
                        st.setType(sig.getDataType());
                        if (st.getID() == Long.MIN_VALUE) {
                            throw new DataStoreInconsistencyException(this, "Pred signal " + sig.getName() + " is not defined in the data store");
                        }
                    }
                }
                for (SignalInspector sig : phase.traverseResidualSignals()) {
                    int indx = sigNames.indexOf(sig.getName());
                    if (indx >= 0) {
                        st = sigList.get(indx);
                        st.setID(obsPredResSigIds.get(sig.getName()));
                        st.setType(sig.getDataType());
                        if (st.getID() == Long.MIN_VALUE) {
                            throw new DataStoreInconsistencyException(this, "Res signal " + sig.getName() + " is not defined in the data store");
                        }
                    }
                }
                break;
        }
        // The list is wrapped in an outer list so callers use the same get(0) shape as sigIDs.
        sigIDsTmp = new ArrayList<ArrayList<SigIDType>>();
        sigIDsTmp.add(sigList);
        return sigIDsTmp;
    }

    /**
     * Get the reference observation signal ID if a relation exists
     * @param cm the correlation model
     * @param pm the project meta data
     * @return the signal or {null} if there is no relation model or none of the phases have a
     * signal associated to it
     * @throws DStoreException if the data store is broken
     */
    public static SigIDType getRefObsSigID(CorrelationModelTraversal cm, ProjectMetaData pm) throws DStoreException {
        // Returns the first observed signal of the first enabled phase that has one, with its ID
        // taken from that phase's signal map; the inner loop returns on its first element. Null
        // inputs, or no enabled phase with observed signals, give null.
        if ((cm != null) && (pm != null)) {
            for (PhaseTraversal ph : cm.traverseEnabledPhases()) {
                for (Iterator i = ph.traverseObservedSignals().iterator(); i.hasNext();) {
                    SignalInspector sig = (SignalInspector) i.next();
                    return new SigIDType(pm.getSigIDs(cm.getName(), ph.getName()).get(sig.getName()), sig.getDataType());
                }
            }
        }
        return null;
    }

    /**
     * Defines a tuple consisting of the signal id and the data type
     */
    public static class SigIDType {

        /**
         * Database ID of the signal, or Long.MIN_VALUE when no ID is known.
         */
        public long ID;
        /**
         * Store the data type. Please do
         * not change the order or values.
         */
        public short type;

        /**
         * NUMBER data type whose values lend themselves to algebraic calculation
         */
        public static final short NUMBER = 0;
        /**
         * CUSTOM type not used for calculations
         */
        public static final short TEXT = 1;
        /**
         * Integer or string type
         */
        public static final short STRING = 2;
        /**
         * Integer type
         */
        public static final short INTEGER = 3;

        /**
         * Leaves ID at 0 and type at 0, which is NUMBER, the field defaults.
         */
        public SigIDType() {
        }

        /**
         * Both values go through the setters, so a null ID becomes Long.MIN_VALUE.
         */
        public SigIDType(Number idIn, Class<?> typeIn) {
            setID(idIn);
            setType(typeIn);
        }

        public long getID() {
            return ID;
        }

        /**
         * Long.MIN_VALUE is the missing-ID sentinel that the map-building methods check before
         * using an ID.
         */
        public final void setID(Number IDin) {
            ID = (IDin == null) ? Long.MIN_VALUE : IDin.longValue();
        }

        public short getType() {
            return type;
        }

        /**
         * Any Number subclass, Integer and Long included, maps to NUMBER because that test comes
         * first. String maps to STRING, and anything else, such as Boolean, maps to TEXT. For
         * example, Double.class gives 0 and String.class gives 2. A null class throws
         * NullPointerException from isAssignableFrom.
         */
        public final void setType(Class<?> type) {
            this.type = (Number.class.isAssignableFrom(type)) ? NUMBER : (String.class == type) ? STRING : (Integer.class == type || Short.class == type || Long.class == type) ? STRING : TEXT;
        }
    }
}
