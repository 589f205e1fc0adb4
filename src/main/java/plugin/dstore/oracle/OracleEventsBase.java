/*
 * Writes time-stamped events for one data set into Oracle event tables and reads them back. Each
 * instance handles one event kind, chosen at construction, and every operation branches on it.
 * Writing starts with startWritingEvents, which clears earlier offline data. After that, each
 * storeEvent call opens the shared connection and an insert statement, binds and runs it, then
 * closes again through close. Reading starts with startReadingEvents, which counts the events,
 * resolves the source ID and object, and runs an ordered query. It keeps the cursor one row ahead
 * so getNextEvent and isEndOfEvents can answer, while getEventBlock and getNumEvents run their own
 * statements. The reading and writing flags, set under connectionLock, keep the two modes apart on
 * readWriteConnection.
 */
package plugin.dstore.oracle;

import com.solralia.core.BeliefEvent;
import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.DecisionEvent;
import com.solralia.core.DynamicDataFilterEvent;
import com.solralia.core.ExpertNode;
import com.solralia.core.FaultDetector;
import com.solralia.core.FaultEvent;
import com.solralia.core.MEvent;
import com.solralia.core.MState;
import com.solralia.core.ManagerException;
import com.solralia.core.Namable;
import com.solralia.core.PhaseEvent;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.SignalInspector;
import com.solralia.core.UserToolkit;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStoreBusyException;
import com.solralia.core.datastore.DataStoreInconsistencyException;
import com.solralia.core.datastore.DisconnectException;
import com.solralia.core.datastore.ReadException;
import com.solralia.core.datastore.WriteException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.NUMBER;
import oracle.sql.TIMESTAMP;

/**
 * Every instance is fixed by its constructor to one EVENT_TYPE, one data set and one project,
 * correlation model and phase. The same switch shape over storeType appears in every method that
 * touches SQL.
 */
public class OracleEventsBase {
  /**
   * Used only for FINE-level messages when closing a statement or result set fails.
   */
  private static final Logger log = ORACLE_DSTORE.log; 
  
  /**
   * RUL_FAULT never appears as a case label. Every switch in the class reaches it through its
   * default branch, so any constant added here would also be handled like RUL_FAULT.
   */
  public enum EVENT_TYPE {
    PHASE, FILTER, FAULT, DECISION, RUL_FAULT
  }

  /**
   * Parameter order is shared by all the insert statements. startWritingEventsPvt binds parameter
   * 1, and also 2 for phases, when the statement is prepared. storeEvent binds the timestamp at 3
   * and the current and previous state names at 4 and 5.
   */
  private static final String PHASE_EVENT_WRITE_SQL = 
    "INSERT INTO TBL_PHASE_EVENTS(DS_ID, CM_ID, EVENT_TIMESTAMP,"+
    "CURRENT_STATE,PREVIOUS_STATE) VALUES(?,?,?,?,?)";

  private static final String FAULT_EVENT_WRITE_SQL = 
    "INSERT INTO TBL_FD_EVENTS(DS_ID, FD_ID, EVENT_TIMESTAMP,"+
    "CURRENT_STATE,PREVIOUS_STATE) VALUES(?,?,?,?,?)";

  /**
   * Filter events store no states, so this insert has only data set, filter ID and timestamp.
   */
  private static final String FILTER_EVENT_WRITE_SQL = 
    "INSERT INTO TBL_DF_EVENTS(DS_ID, DF_ID," + 
    "EVENT_TIMESTAMP) VALUES(?,?,?)";

  /**
   * BELIEF at parameter 6 exists only for decision events and is filled from a BeliefEvent, or 0
   * otherwise.
   */
  private static final String DECISION_EVENT_WRITE_SQL = 
    "INSERT INTO TBL_DN_EVENTS(DS_ID, DN_ID, " + 
    "EVENT_TIMESTAMP,CURRENT_STATE,PREVIOUS_STATE,BELIEF) VALUES(?,?,?,?,?,?)";

  private static final String RUL_FAULT_EVENT_WRITE_SQL = 
    "INSERT INTO TBL_RUL_FD_EVENTS(DS_ID, FD_ID, EVENT_TIMESTAMP,CURRENT_STATE,PREVIOUS_STATE) VALUES(?,?,?,?,?)";

  /**
   * The table functions take four arguments: data set ID, source ID, signal ID and signal type,
   * bound by the setUp...ReadStatement helpers. ORDER BY TS is what makes getNextEvent hand out
   * events in time order.
   */
  private static final String PHASE_EVENT_READ_SQL = 
    "SELECT TS, CURRENT_STATE, PREVIOUS_STATE FROM " +
    "TABLE(PHM_EVENTS.GET_PHASE_EVENTS(?,?,?,?)) ORDER BY TS";

  private static final String FAULT_EVENT_READ_SQL = 
    "SELECT TS, CURRENT_STATE, PREVIOUS_STATE FROM " +
    "TABLE(PHM_EVENTS.GET_FAULT_EVENTS(?,?,?,?)) ORDER BY TS";

  /**
   * Filter events are read straight from their table and only the timestamp is selected, which is
   * why rebuilt filter events carry no states.
   */
  private static final String FILTER_EVENT_READ_SQL =  
    "SELECT EVENT_TIMESTAMP FROM TBL_DF_EVENTS WHERE DS_ID = ?" +
    " AND DF_ID=? ORDER BY EVENT_TIMESTAMP";

  /**
   * Unlike the other table functions, the decision one takes only the data set ID and the node ID.
   */
  private static final String DECISION_EVENT_READ_SQL = 
    "SELECT TS, CURRENT_STATE, PREVIOUS_STATE FROM " +
  "TABLE(PHM_EVENTS.GET_DECISION_EVENTS(?,?)) ORDER BY TS";

  private static final String RUL_FAULT_EVENT_READ_SQL = 
    "SELECT TS, CURRENT_STATE, PREVIOUS_STATE FROM " +
    "TABLE(PHM_EVENTS.GET_RUL_FAULT_EVENTS(?,?,?,?)) ORDER BY TS";

  /**
   * Each count query uses the same source and parameters as the matching read query, so numPts
   * equals the number of rows that query returns.
   */
  private static final String PHASE_EVENT_CNT_SQL = 
    "SELECT COUNT(*) FROM TABLE(PHM_EVENTS.GET_PHASE_EVENTS(?,?,?,?))";

  private static final String FAULT_EVENT_CNT_SQL = 
    "SELECT COUNT(*) FROM TABLE(PHM_EVENTS.GET_FAULT_EVENTS(?,?,?,?))";

  private static final String FILTER_EVENT_CNT_SQL =  
    "SELECT COUNT(*) FROM TBL_DF_EVENTS WHERE DS_ID = ?" +
    " AND DF_ID=?";

  private static final String DECISION_EVENT_CNT_SQL = 
    "SELECT COUNT(*) FROM " +
    "TABLE(PHM_EVENTS.GET_DECISION_EVENTS(?,?))";
  
private static final String RUL_FAULT_EVENT_CNT_SQL = 
    "SELECT COUNT(*) FROM " +
"TABLE(PHM_EVENTS.GET_RUL_FAULT_EVENTS(?,?,?,?))";

  /**
   * ROWNUM is assigned in the middle select over rows already sorted by TS, then filtered in the
   * outer select. Filtering ROWNUM directly with a lower bound above 1 returns nothing in Oracle.
   * Bounds are 1-based and inclusive, bound at parameters 5 and 6.
   */
  private static final String PHASE_EVENT_BLOCK_READ_SQL = 
    "SELECT ALLROWS.TS,ALLROWS.CURRENT_STATE, ALLROWS.PREVIOUS_STATE FROM (SELECT ROWNUM ROW_NUM, TS," +
    "CURRENT_STATE,PREVIOUS_STATE FROM (SELECT TS,CURRENT_STATE,PREVIOUS_STATE FROM TABLE(PHM_EVENTS.GET_PHASE_EVENTS(?,?,?,?)) ORDER BY TS))" +
    " ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=?";

  private static final String FAULT_EVENT_BLOCK_READ_SQL = 
    "SELECT ALLROWS.TS,ALLROWS.CURRENT_STATE, ALLROWS.PREVIOUS_STATE FROM (SELECT ROWNUM ROW_NUM, TS," +
    "CURRENT_STATE,PREVIOUS_STATE FROM (SELECT TS,CURRENT_STATE,PREVIOUS_STATE FROM TABLE(PHM_EVENTS.GET_FAULT_EVENTS(?,?,?,?)) ORDER BY TS))" +
    " ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=?";

  /**
   * With only two source parameters here, the row bounds sit at parameters 3 and 4.
   */
  private static final String FILTER_EVENT_BLOCK_READ_SQL =  
    "SELECT ALLROWS.EVENT_TIMESTAMP FROM (SELECT ROWNUM ROW_NUM, EVENT_TIMESTAMP FROM " + 
    "(SELECT EVENT_TIMESTAMP FROM TBL_DF_EVENTS WHERE DS_ID = ? AND DF_ID=? ORDER BY EVENT_TIMESTAMP))" +
    " ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=?";

  private static final String DECISION_EVENT_BLOCK_READ_SQL = 
    "SELECT ALLROWS.TS,ALLROWS.CURRENT_STATE, ALLROWS.PREVIOUS_STATE FROM (SELECT ROWNUM ROW_NUM, TS," +
    "CURRENT_STATE,PREVIOUS_STATE FROM (SELECT TS,CURRENT_STATE,PREVIOUS_STATE FROM TABLE(PHM_EVENTS.GET_DECISION_EVENTS(?,?)) ORDER BY TS))" +
    " ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=?";

  private static final String RUL_FAULT_EVENT_BLOCK_READ_SQL = 
    "SELECT ALLROWS.TS,ALLROWS.CURRENT_STATE, ALLROWS.PREVIOUS_STATE FROM (SELECT ROWNUM ROW_NUM, TS," +
    "CURRENT_STATE,PREVIOUS_STATE FROM (SELECT TS,CURRENT_STATE,PREVIOUS_STATE FROM TABLE(PHM_EVENTS.GET_RUL_FAULT_EVENTS(?,?,?,?)) ORDER BY TS))" +
    " ALLROWS WHERE ALLROWS.ROW_NUM >= ? AND ALLROWS.ROW_NUM<=?";

  /**
   * Delete scopes differ by kind. Phase events go by correlation model ID. Fault and filter events
   * go by phase through a subquery on their definition tables. Decision and RUL fault events go by
   * project ID.
   */
  private static final String DELETE_PHASE_EVENT_SQL = 
    "DELETE FROM TBL_PHASE_EVENTS WHERE DS_ID = ? AND CM_ID =? ";

  private static final String DELETE_FAULT_EVENT_SQL = 
    "DELETE FROM TBL_FD_EVENTS WHERE DS_ID = ? AND FD_ID IN (SELECT ID FROM TBL_CM_FAULT_DET WHERE PHASE_ID = ?)";

  private static final String DELETE_FILTER_EVENT_SQL =  
    "DELETE FROM TBL_DF_EVENTS WHERE DS_ID = ?" +
    " AND DF_ID IN (SELECT ID FROM TBL_CM_DYN_FILTER WHERE PHASE_ID = ?)";

  private static final String DELETE_DECISION_EVENT_SQL = 
    "DELETE FROM TBL_DN_EVENTS WHERE DS_ID = ? AND DN_ID IN (SELECT ID FROM TBL_DECISION_NODE WHERE PROJ_ID = ?)";

  private static final String DELETE_RUL_FAULT_EVENT_SQL = 
    "DELETE FROM TBL_RUL_FD_EVENTS WHERE DS_ID = ? AND FD_ID IN (SELECT ID FROM TBL_RUL_FAULT_DET WHERE PROJ_ID = ?)";

  /**
   * Source of the connections used for reading, writing, counting and deleting.
   */
  private OracleUtil oracleUtil = null;
  private EVENT_TYPE storeType = EVENT_TYPE.FAULT;
  /**
   * Maps a source name to its database ID for the current write. It is rebuilt by each
   * startWritingEventsPvt call and set to null again by close.
   */
  private HashMap<String, java.lang.Number> eventSourceIds = null;
  /**
   * ID of the source being read, set by startReadingEvents and cleared by stopReadingEventsPvt.
   */
  private Long eventSourceId = null;
  /**
   * Row count taken when reading starts; getEventBlock rejects a stop index above it.
   */
  private transient Integer numPts = null;
  /**
   * True while readRs sits on a row that getNextEvent has not yet returned.
   */
  private transient volatile boolean moreDataToRead = false;
  /**
   * Held while readWriteConnection is assigned together with its mode flag, and while close tears
   * a mode down, so the two never interleave.
   */
  private final Object connectionLock = new Object();
  /**
   * When true, startWritingEvents deletes nothing and storeEvent issues no commit.
   */
  private boolean onlineDataSet = false;
  private java.lang.Number dataSetID;
  private ProjectTraversal project;
  private CorrelationModelTraversal corrModel;
  private PhaseTraversal phase;
  private ProjectMetaData pm;
  /**
   * Model object attached as the source of every event rebuilt by getNextEvent and getEventBlock.
   */
  private Object eventSourceObj;

  /**
   * At most one of these is true. Both start methods refuse to run if either is set, and close
   * clears whichever is set.
   */
  private volatile boolean reading;
  private volatile boolean writing;

  /**
   * Shared by the read and write modes; getEventBlock also prepares its block query on it.
   */
  private Connection readWriteConnection;
  private transient OraclePreparedStatement readWriteSt;
  private transient OracleResultSet readRs;

  /**
   * The data set ID and online flag are looked up once by name here and used by every later
   * statement.
   */
  public OracleEventsBase(ProjectTraversal projectIn, CorrelationModelTraversal corrModelIn, PhaseTraversal phaseIn,
      String dataSetName, ProjectMetaData pmIn, EVENT_TYPE eventTypeIn, OracleUtil oracleUtilIn) throws DStoreException {
    project = projectIn;
    corrModel = corrModelIn;
    phase = phaseIn;
    pm = pmIn;
    storeType = eventTypeIn;
    oracleUtil = oracleUtilIn;
    
    dataSetID = pm.getDataSetID(dataSetName);
    onlineDataSet = pm.isOnlineDataSet(dataSetName, project);
  }

  /**
   * storeEvent runs each insert at once, so nothing is held back for this method to send.
   */
  public void flushEvents() throws DStoreException {
  }
  
  /**
   * Writes a single event in its own open-bind-execute-close cycle, so callers need not open a
   * write session first. It fails with DataStoreBusyException while a read is open.
   */
  public void storeEvent(MEvent event) throws DStoreException {
    // Events without a current state are dropped silently. So are events without a previous state,
    // except filter events, which store no states.
    if (event == null || event.getCurrState() == null ||
        (storeType != EVENT_TYPE.FILTER && event.getPrevState() == null))
      return;
    // Sets writing, connects, loads eventSourceIds and prepares the insert with its fixed
    // parameters. Anything bound below completes that statement.
    startWritingEventsPvt();
    Object source = event.getSource();
    java.lang.Number id = null;
    try {
      // The event time is taken as epoch milliseconds, for example 1000 becomes one second past
      // the epoch.
      readWriteSt.setTIMESTAMP(3, new TIMESTAMP(new Timestamp(event.getTime().longValue())));
      switch(storeType) {
      // The correlation model ID was bound at parameter 2 when the statement was prepared, so only
      // the states remain.
      case PHASE :
        readWriteSt.setString(4, event.getCurrState().getName());
        readWriteSt.setString(5, event.getPrevState().getName());
        break;
      case FILTER:
        // Every return inside this try still runs the finally block, so an event skipped for an
        // unknown source still releases the write state.
        if (source == null || !(source instanceof Namable))
          return;
        // The source is matched by name. A filter named "f1" is stored only if the map from pm
        // holds "f1"; otherwise the event is dropped without error.
        id = eventSourceIds.get(((Namable)source).getName());
        if (id == null)
          return;
        readWriteSt.setNUMBER(2, new NUMBER(id.longValue()));
        break;
      case FAULT:
        if (source == null || !(source instanceof Namable))
          return;
        id = eventSourceIds.get(((Namable)source).getName());
        if (id == null)
          return;
        readWriteSt.setNUMBER(1, new NUMBER(dataSetID));
        readWriteSt.setNUMBER(2, new NUMBER(id.longValue()));
        readWriteSt.setString(4, event.getCurrState().getName());
        readWriteSt.setString(5, event.getPrevState().getName());
        break;
      case DECISION :
        if (source == null || !(source instanceof Namable))
          return;
        // A plain event without belief information is stored with belief 0.
        float belief = 0.0f;
        if (event instanceof BeliefEvent) {
          BeliefEvent bEvent = (BeliefEvent)event;
          belief = bEvent.getCurrBelief();
        } else
          belief = 0f;
        id = eventSourceIds.get(((Namable)source).getName());
        if (id == null)
          return;
        readWriteSt.setNUMBER(1, new NUMBER(dataSetID));
        readWriteSt.setNUMBER(2, new NUMBER(id.longValue()));
        readWriteSt.setString(4, event.getCurrState().getName());
        readWriteSt.setString(5, event.getPrevState().getName());
        readWriteSt.setNUMBER(6, new NUMBER(belief));
        break;
      default:
        if (source == null || !(source instanceof Namable))
          return;
        id = eventSourceIds.get(((Namable)source).getName());
        if (id == null)
          return;
        readWriteSt.setNUMBER(2, new NUMBER(id.longValue()));
        readWriteSt.setString(4, event.getCurrState().getName());
        readWriteSt.setString(5, event.getPrevState().getName());
        break;
      }
      // Offline data sets commit each event at once; for online data sets this code leaves the
      // insert uncommitted.
      readWriteSt.executeUpdate();
      if (!onlineDataSet)
        readWriteConnection.commit();   
    }
    catch (SQLException se) {
      throw new WriteException(this,se);
    }       
    finally {
      // Closing after every event lets the next storeEvent pass the busy check, and frees the
      // statement and source map.
      close();
    }
  }

  /**
   * Returns the row under the cursor and then moves the cursor on. It needs an open read started
   * by startReadingEvents, and throws ReadException once isEndOfEvents would report true.
   */
  public MEvent getNextEvent() throws DStoreException {
    if (!reading)
      throw new ReadException(this,"Data store not open for reading");
    MEvent ev = null;
    if (moreDataToRead) {
      try {
        switch(storeType) {
        case PHASE :
          ev = new PhaseEvent();
          ev.setSource(eventSourceObj);
          // Database timestamps come back as epoch milliseconds, the same unit storeEvent wrote.
          ev.setTime(readRs.getTIMESTAMP(1).timestampValue().getTime());
          ev.setCurrState(new MState(readRs.getString(2)));
          ev.setPrevState(new MState(readRs.getString(3)));   
          break;
        // Filter rows hold only a timestamp, so no states are set.
        case FILTER: 
          ev = new DynamicDataFilterEvent();
          ev.setSource(eventSourceObj);
          ev.setTime(readRs.getTIMESTAMP(1).timestampValue().getTime());
          break;
        case FAULT:
          ev = new FaultEvent();
          ev.setSource(eventSourceObj);
          ev.setTime(readRs.getTIMESTAMP(1).timestampValue().getTime());
          ev.setCurrState(new MState(readRs.getString(2)));
          ev.setPrevState(new MState(readRs.getString(3)));
          break;
        case DECISION:
          // Only the timestamp and the two state names are selected, so the rebuilt DecisionEvent
          // carries no belief value.
          ev = new DecisionEvent();
          ev.setSource(eventSourceObj);
          ev.setTime(readRs.getTIMESTAMP(1).timestampValue().getTime());
          ev.setCurrState(new MState(readRs.getString(2)));
          ev.setPrevState(new MState(readRs.getString(3)));
          break;
        default:
          ev = new FaultEvent();
          ev.setSource(eventSourceObj);
          ev.setTime(readRs.getTIMESTAMP(1).timestampValue().getTime());
          ev.setCurrState(new MState(readRs.getString(2)));
          ev.setPrevState(new MState(readRs.getString(3)));
          break;
        }
        // Advancing after building the event keeps moreDataToRead true only if another row is
        // waiting.
        updateMoreEventsToRead();
      }
      catch (SQLException ex) {
        throw new ReadException(this,"Read error",ex);
      }      
    }
    else
      throw new ReadException(this,"No more events to read");     
    return ev;
  }

  /**
   * Returns the events in positions start to stop, counted from 0 and inclusive, as an ArrayList
   * of the kind's event class. It uses its own statement and result set, so the cursor of
   * getNextEvent is not moved.
   */
  public Object getEventBlock(int start, int stop) throws DStoreException {
    if (!reading)
      throw new ReadException(this,"Event store not open for reading");
    // stop equal to numPts passes this check; the query then simply finds no row at that extra
    // position.
    if (start < 0 || stop > numPts.intValue())
      throw new IndexOutOfBoundsException("Invalid start/stop index specified ");
    if (start > stop)
      throw new IllegalArgumentException("Start indx > Stop Indx");
    oracleUtil.connect();
    ArrayList<PhaseEvent> pevents = null;
    ArrayList<DynamicDataFilterEvent> dfevents = null;
    ArrayList<FaultEvent> fevents = null;
    ArrayList<DecisionEvent> devents = null;
    OraclePreparedStatement readSt = null;
    OracleResultSet readStRs = null;
    try {
      switch(storeType) {
      case PHASE :
        // The block query is prepared on readWriteConnection, which belongs to the read opened by
        // startReadingEvents.
        readSt = (OracleCallableStatement)readWriteConnection.prepareCall(PHASE_EVENT_BLOCK_READ_SQL);
        setUpPhaseEventReadStatement(readSt);
        pevents = new ArrayList<PhaseEvent>();
        break;
      case FILTER: 
        readSt = (OracleCallableStatement)readWriteConnection.prepareCall(FILTER_EVENT_BLOCK_READ_SQL);
        readSt.setNUMBER(1, new NUMBER(dataSetID));
        readSt.setNUMBER(2, new NUMBER(eventSourceId));
        dfevents = new ArrayList<DynamicDataFilterEvent>();
        break;
      case FAULT:
        readSt = (OracleCallableStatement)readWriteConnection.prepareCall(FAULT_EVENT_BLOCK_READ_SQL);
        // The cast to Namable and the name come from the source object found by
        // startReadingEvents.
        setUpFaultEventReadStatement(readSt,((Namable)eventSourceObj).getName(),eventSourceId);
        fevents = new ArrayList<FaultEvent>();
        break;
      case DECISION:
        readSt = (OracleCallableStatement)readWriteConnection.prepareCall(DECISION_EVENT_BLOCK_READ_SQL);
        readSt.setNUMBER(1, new NUMBER(dataSetID));
        readSt.setNUMBER(2, new NUMBER(eventSourceId));
        devents = new ArrayList<DecisionEvent>();
        break;
      default:
        readSt = (OracleCallableStatement)readWriteConnection.prepareCall(RUL_FAULT_EVENT_BLOCK_READ_SQL);
        setUpRULFaultEventReadStatement(readSt,((Namable)eventSourceObj).getName(),eventSourceId);
        fevents = new ArrayList<FaultEvent>();
        break;
      }
      // Rows are fetched from the database in batches of 1000 per round trip.
      readSt.setFetchSize(1000);
      // row bounds follow the event source parameters of the query
      int rowIdx = (storeType == EVENT_TYPE.FILTER || storeType == EVENT_TYPE.DECISION) ? 3 : 5;
      // The SQL row numbers start at 1, so start 0 and stop 9 become bounds 1 and 10, giving at
      // most ten events. They go to parameters 5 and 6, or 3 and 4 for filter and decision
      // queries.
      readSt.setInt(rowIdx,start+1);
      readSt.setInt(rowIdx+1,stop+1);
      readStRs = (OracleResultSet)readSt.executeQuery();
      MEvent ev = null;
      // The query already returns the rows in TS order, so each list keeps time order.
      while (readStRs.next()) {
        switch(storeType) {
        case PHASE :
          ev = new PhaseEvent();
          ev.setSource(eventSourceObj);
          ev.setTime(readStRs.getTIMESTAMP(1).timestampValue().getTime());
          ev.setCurrState(new MState(readStRs.getString(2)));
          ev.setPrevState(new MState(readStRs.getString(3)));   
          pevents.add((PhaseEvent)ev);
          break;
        case FILTER: 
          ev = new DynamicDataFilterEvent();
          ev.setSource(eventSourceObj);
          ev.setTime(readStRs.getTIMESTAMP(1).timestampValue().getTime());
          dfevents.add((DynamicDataFilterEvent)ev);
          break;
        case FAULT:
          ev = new FaultEvent();
          ev.setSource(eventSourceObj);
          ev.setTime(readStRs.getTIMESTAMP(1).timestampValue().getTime());
          ev.setCurrState(new MState(readStRs.getString(2)));
          ev.setPrevState(new MState(readStRs.getString(3)));
          fevents.add((FaultEvent)ev);   
          break;
        case DECISION:
          ev = new DecisionEvent();
          ev.setSource(eventSourceObj);
          ev.setTime(readStRs.getTIMESTAMP(1).timestampValue().getTime());
          ev.setCurrState(new MState(readStRs.getString(2)));
          ev.setPrevState(new MState(readStRs.getString(3)));
          devents.add((DecisionEvent)ev);
          break;
        default:
          ev = new FaultEvent();
          ev.setSource(eventSourceObj);
          ev.setTime(readStRs.getTIMESTAMP(1).timestampValue().getTime());
          ev.setCurrState(new MState(readStRs.getString(2)));
          ev.setPrevState(new MState(readStRs.getString(3)));
          fevents.add((FaultEvent)ev);
          break;
        }   
      }

      // RUL fault events are collected into the fault list by the default branch above, so that
      // list is returned for them too.
      switch(storeType) {
      case PHASE :
        return pevents;
      case FILTER: 
        return dfevents;
      case FAULT:
        return fevents;
      case DECISION:
        return devents;
      default:
        return fevents;
      }
    }
    catch (SQLException ex) {
      throw new ReadException(this,"Read error",ex);
    }
    finally {
      // Each close has its own try, so a failure closing the result set still lets the statement
      // be closed. Close failures are only logged and never replace the result or the original
      // exception.
      try {
        if (readStRs != null)
          readStRs.close();
      }
      catch (SQLException t) {
        if (log.isLoggable(Level.FINE)) {
          log.fine("Unable to close database connection");
          log.fine(UserToolkit.getDetailedErrorMessage(t));
          log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
        }
      }
      try {
        if (readSt != null)
          readSt.close();
      }
      catch (SQLException t) {
        if (log.isLoggable(Level.FINE)) {
          log.fine("Unable to close statement");
          log.fine(UserToolkit.getDetailedErrorMessage(t));
          log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
        }
      }
    }
  }

  public long getProjectIdentifier() { return pm.projectIdentifier; }

  public void startWritingEvents() throws DStoreException {
    // For offline data sets, the stored events in this store's scope are deleted once, when
    // writing starts; storeEvent opens the write state again for every event.
    if (!onlineDataSet)
      deleteEvents();
  }
  
  /**
   * Opens the write state used by storeEvent. The busy check comes first, so a store that is
   * already reading or writing is left untouched.
   */
  private void startWritingEventsPvt() throws DStoreException {
    if (reading || writing)
      throw new DataStoreBusyException(this,"Oracle phase data store is busy");
    // Loaded before connecting; if the ID lookup throws, no connection or flag has been set yet.
    initEventSrcIDsWriting();
    // The connection and the writing flag are set together under the lock, so close sees both or
    // neither.
    synchronized(connectionLock) {
      readWriteConnection = oracleUtil.connect();
      writing = true;
    }
    try {
      switch(storeType) {
      case PHASE :
        readWriteSt = 
          (OracleCallableStatement)readWriteConnection.prepareCall(PHASE_EVENT_WRITE_SQL);
        readWriteSt.setNUMBER(1, new NUMBER(dataSetID));
        // Phase events always come from this store's correlation model, so its ID is bound once
        // here instead of in storeEvent.
        readWriteSt.setNUMBER(2, new NUMBER(pm.getCorrModelID(corrModel.getName())));
        break;
      case FILTER: 
        readWriteSt = 
          (OracleCallableStatement)readWriteConnection.prepareCall(FILTER_EVENT_WRITE_SQL);
        readWriteSt.setNUMBER(1, new NUMBER(dataSetID));
        break;
      case FAULT:
        readWriteSt = 
          (OracleCallableStatement)readWriteConnection.prepareCall(FAULT_EVENT_WRITE_SQL);
        readWriteSt.setNUMBER(1, new NUMBER(dataSetID));
        break;
      case DECISION:
        readWriteSt = 
          (OracleCallableStatement)readWriteConnection.prepareCall(DECISION_EVENT_WRITE_SQL);
        readWriteSt.setNUMBER(1, new NUMBER(dataSetID));
        break;
      default:
        readWriteSt = 
          (OracleCallableStatement)readWriteConnection.prepareCall(RUL_FAULT_EVENT_WRITE_SQL);
        readWriteSt.setNUMBER(1, new NUMBER(dataSetID));
        break;
      }       
    }
    catch (SQLException se) {
      // On failure writing is already true, so close releases whatever was opened. Close errors
      // are added to the same ManagerException before the WriteException is thrown.
      ManagerException me = new ManagerException(this);
      me.addException(se);
      try {
        close();
      } catch (DStoreException de) {
        me.addException(de);
      }     
      throw new WriteException(this,"Error initializing event write",me);
    }       
  }

  /**
   * storeEvent ends its own write state after each event, so no write state stays open for this
   * method to end.
   */
  public void stopWritingEvents() throws DStoreException { 
  }
  
  /**
   * Ends the write mode by closing the insert statement; the connection itself is left as it is.
   */
  private void stopWritingEventsPvt() throws DStoreException {
    if (writing) {
      // The flag is cleared before closing, so the store is free again even if the statement close
      // fails.
      writing = false;
      ManagerException me = new ManagerException(this);
      try {
        if (readWriteSt != null)
          readWriteSt.close();
      }
      catch (SQLException se) {
        me.addException(se);
      }     
      if (me.isExceptionRaised())
        throw new DisconnectException(this,me);
      // Reached only when closing succeeded, because the exception above leaves the method early.
      eventSourceIds = null;
    }
  }

  /**
   * Counts the stored events of one named source. It takes its own connection and statement, so it
   * works while a read is open but refuses to run while writing.
   */
  public int getNumEvents(String eventSourceName) throws DStoreException {
    if (writing)
      throw new DataStoreBusyException(this,"Oracle event store is busy");
    // Throws DataStoreInconsistencyException if the name has no ID for this store's kind; element
    // 0 is the ID.
    Object[] evIDs = initEventSrcIDsReading(eventSourceName);
    Connection con = oracleUtil.connect();
    OraclePreparedStatement readSt = null;
    OracleResultSet rs = null;
    try {
      switch(storeType) {
      case PHASE :
        readSt = (OraclePreparedStatement)con.prepareStatement(PHASE_EVENT_CNT_SQL);
        setUpPhaseEventReadStatement(readSt);
        break;
      case FILTER: 
        readSt = (OraclePreparedStatement)con.prepareStatement(FILTER_EVENT_CNT_SQL);
        readSt.setNUMBER(1, new NUMBER(dataSetID));
        readSt.setNUMBER(2, new NUMBER(evIDs[0]));
        break;
      case FAULT:
        readSt = (OraclePreparedStatement)con.prepareStatement(FAULT_EVENT_CNT_SQL);
        setUpFaultEventReadStatement(readSt,eventSourceName,(Long)evIDs[0]);
        break;
      case DECISION:
        readSt = (OraclePreparedStatement)con.prepareStatement(DECISION_EVENT_CNT_SQL);
        readSt.setNUMBER(1, new NUMBER(dataSetID));
        readSt.setNUMBER(2, new NUMBER(evIDs[0]));
        break;
      default:
        readSt = (OraclePreparedStatement)con.prepareStatement(RUL_FAULT_EVENT_CNT_SQL);
        setUpRULFaultEventReadStatement(readSt, eventSourceName, (Long)evIDs[0]);
        break;
      }
      rs = (OracleResultSet)readSt.executeQuery();
      // COUNT(*) always gives one row, so the ReadException below is reached only if no row comes
      // back.
      if (rs.next())
        return rs.getInt(1);
      throw new ReadException(this,"Unable to query num events " + eventSourceName);
    }
    catch (SQLException se) { 
      throw new ReadException(this,"Error initializing event read",se);
    }
    finally {
      // The statement and the result set are closed in separate tries, so one failure does not
      // skip the other.
      try {
        if (readSt != null)
          readSt.close();
      }
      catch (SQLException t) {
        if (log.isLoggable(Level.FINE)) {
          log.fine("Unable to close statement");
          log.fine(UserToolkit.getDetailedErrorMessage(t));
          log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
        }
      }
      try {
        if (rs != null)
          rs.close();
      }
      catch (SQLException t) {
        if (log.isLoggable(Level.FINE)) {
          log.fine("Unable to close result set");
          log.fine(UserToolkit.getDetailedErrorMessage(t));
          log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
        }
      }
    }
  }

  /**
   * Same as the two-argument form with interpolate false.
   */
  public void startReadingEvents(String eventSourceName) throws DStoreException { 
    startReadingEvents(eventSourceName,false); 
  }

  /**
   * Opens a read of the events of one source. The events are then taken one by one with
   * getNextEvent and isEndOfEvents, and the read is ended by stopReadingEvents or close.
   */
  public void startReadingEvents(String eventSourceName, boolean interpolate) throws DStoreException {
    if (reading || writing)
      throw new DataStoreBusyException(this,"Oracle phase data store is busy");
    // The count runs first, before reading is set, because getNumEvents rejects only a store that
    // is writing.
    numPts = getNumEvents(eventSourceName);
    // Returns the source ID and model object, which are kept for getNextEvent and getEventBlock.
    Object[] evIDs = initEventSrcIDsReading(eventSourceName);
    eventSourceId = (Long)evIDs[0];
    eventSourceObj = evIDs[1];
    // Reading becomes true together with the connection, so a failure below can be undone by
    // close.
    synchronized(connectionLock) {
      readWriteConnection = oracleUtil.connect();
      reading = true; 
    }
    try {
      switch(storeType) {
      case PHASE :
        readWriteSt = (OracleCallableStatement)readWriteConnection.prepareCall(PHASE_EVENT_READ_SQL);
        setUpPhaseEventReadStatement(readWriteSt);
        break;
      case FILTER: 
        readWriteSt = (OracleCallableStatement)readWriteConnection.prepareCall(FILTER_EVENT_READ_SQL);
        readWriteSt.setNUMBER(1, new NUMBER(dataSetID));
        readWriteSt.setNUMBER(2, new NUMBER(eventSourceId));
        break;
      case FAULT:
        readWriteSt = (OracleCallableStatement)readWriteConnection.prepareCall(FAULT_EVENT_READ_SQL);
        setUpFaultEventReadStatement(readWriteSt,eventSourceName,eventSourceId);
        break;
      case DECISION:
        readWriteSt = (OracleCallableStatement)readWriteConnection.prepareCall(DECISION_EVENT_READ_SQL);
        readWriteSt.setNUMBER(1, new NUMBER(dataSetID));
        readWriteSt.setNUMBER(2, new NUMBER(eventSourceId));
        break;default:
        readWriteSt = (OracleCallableStatement)readWriteConnection.prepareCall(RUL_FAULT_EVENT_READ_SQL);
        setUpRULFaultEventReadStatement(readWriteSt, eventSourceName, eventSourceId);
        break;
      }
      // Moving to the first row right after the query puts the cursor one row ahead. An empty
      // result makes isEndOfEvents true at once.
      readRs = (OracleResultSet)readWriteSt.executeQuery();   
      updateMoreEventsToRead();       
    }
    catch (SQLException se) {
      // Undoes the partial start through close and reports the SQL and close errors together.
      ManagerException me = new ManagerException(this);
      me.addException(se);
      try {
        close();
      } catch (DStoreException de) {
        me.addException(de);
      }     
      throw new WriteException(this,"Error initializing event read",me);
    }   
  }

  /**
   * A failed next is treated as the end of the data rather than an error, so getNextEvent then
   * reports no more events.
   */
  private void updateMoreEventsToRead() {
    try {
      moreDataToRead = readRs.next();
    } catch (SQLException se) {
      moreDataToRead = false;
    }      
  }
  
  /**
   * Allowed only while a read is open; outside one it throws instead of answering.
   */
  public boolean isEndOfEvents() throws DStoreException {
    if (!reading)
      throw new DataStoreBusyException(this,"Event Store busy");
    return !moreDataToRead;
  }

  public void stopReadingEvents() throws DStoreException { 
    close(); 
  }

  /**
   * Closes the result set and then the statement, collecting both errors. reading is cleared
   * first, so the store is free even when closing fails.
   */
  private void stopReadingEventsPvt() throws DStoreException {
    if (reading) {
      reading = false;
      ManagerException me = new ManagerException(this);
      try {
        if (readRs != null)
          readRs.close();
      }
      catch (SQLException se) {
        me.addException(se);
      }         
      try {
        if (readWriteSt != null)
          readWriteSt.close();
      }
      catch (SQLException se) {
        me.addException(se);
      }     
      if (me.isExceptionRaised())
        throw new DisconnectException(this,me);
      // Reached only when both closes succeeded.
      eventSourceId = null;
    }
  }

  /**
   * Works in any mode and does nothing harmful when none is open, because each stop runs only if
   * its flag is set. Holding connectionLock keeps it from interleaving with a start method setting
   * its connection and flag.
   */
  public void close() throws DStoreException {
    synchronized(connectionLock) {
      eventSourceIds = null;
      if (reading)
        stopReadingEventsPvt();
      if (writing)
        stopWritingEventsPvt();
    }
  }

  /**
   * Deletes on a separate connection from oracleUtil, so it does not depend on the read or write
   * mode.
   */
  public void deleteEvents() throws DStoreException {
    Connection con = oracleUtil.connect();
    deleteEventsPvt(con);
  }
  
  /**
   * Deletes every stored event of this store's kind in its scope for this data set, and always
   * commits, also for online data sets.
   */
  private void deleteEventsPvt(Connection con) throws DStoreException {
    OracleCallableStatement cs = null;
    try {
      switch (storeType) {
      case PHASE:
        cs = (OracleCallableStatement)con.prepareCall(DELETE_PHASE_EVENT_SQL);
        cs.setNUMBER(1, new NUMBER(dataSetID));
        cs.setNUMBER(2, new NUMBER(pm.getCorrModelID(corrModel.getName())));
        break;
      case FILTER:
        cs = (OracleCallableStatement)con.prepareCall(DELETE_FILTER_EVENT_SQL);
        cs.setNUMBER(1, new NUMBER(dataSetID));
        // The phase ID is resolved from the correlation model and phase names, then matched
        // against the phase of each definition row in the subquery.
        cs.setNUMBER(2, new NUMBER(pm.getPhaseID(corrModel.getName(), phase.getName())));
        break;
      case FAULT:
        cs = (OracleCallableStatement)con.prepareCall(DELETE_FAULT_EVENT_SQL);
        cs.setNUMBER(1,  new NUMBER(dataSetID));
        cs.setNUMBER(2,  new NUMBER(pm.getPhaseID(corrModel.getName(), phase.getName())));
        break;
      case DECISION:
        cs = (OracleCallableStatement)con.prepareCall(DELETE_DECISION_EVENT_SQL);
        cs.setNUMBER(1, new NUMBER(dataSetID));
        // Decision and RUL fault events are project-wide, so they are deleted by project ID.
        cs.setNUMBER(2, new NUMBER(pm.projectIdentifier));
        break;
      default:
        cs = (OracleCallableStatement)con.prepareCall(DELETE_RUL_FAULT_EVENT_SQL);
        cs.setNUMBER(1, new NUMBER(dataSetID));
        cs.setNUMBER(2, new NUMBER(pm.projectIdentifier));
        break;
      }
      cs.executeUpdate();
      con.commit();
    }
    catch (SQLException se) {
      throw new WriteException(this,"Unable to delete events",se);
    }       
    finally {
      if (cs != null)
        try {
          cs.close();
        }
      catch (SQLException t) {
        if (log.isLoggable(Level.FINE)) {
          log.fine("Unable to close statement");
          log.fine(UserToolkit.getDetailedErrorMessage(t));
          log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
        }
      }
    }
  }

  /**
   * Builds the name-to-ID map that storeEvent uses to find the database ID of each event source.
   */
  private void initEventSrcIDsWriting() throws DStoreException {
    switch(storeType) {
    case PHASE :
      // Phase events have one source, the correlation model, so the map gets exactly one entry
      // under its name.
      eventSourceIds = new HashMap<String,java.lang.Number>();
      eventSourceIds.put(corrModel.getName(), pm.getCorrModelID(corrModel.getName()));
      break;
    case FILTER: 
      eventSourceIds = pm.getDynFilterIDs(corrModel.getName(), phase.getName());
      break;
    case FAULT:
      eventSourceIds = pm.getFaultDetIDs(corrModel.getName(), phase.getName());
      break;
    case DECISION:
      eventSourceIds = new HashMap<String,java.lang.Number>();
      // The map from pm itself is used when present. If pm holds none, the map stays empty, and
      // storeEvent then drops every decision event because each lookup returns null.
      if (pm.decisionNodeIds != null)
        eventSourceIds = pm.decisionNodeIds;
      break;
    default:
      eventSourceIds = new HashMap<String,java.lang.Number>();
      // Same rule as decision nodes: without pm.rulFaultDetIds every RUL fault event is dropped.
      if (pm.rulFaultDetIds != null)
        eventSourceIds = pm.rulFaultDetIds;
    }
  }

  /**
   * Returns a two-element array: the source ID as a Long, then the matching model object. For
   * phase events the name argument is ignored and the correlation model is used.
   */
  @SuppressWarnings("boxing")
  private Object[] initEventSrcIDsReading(String eventSource) throws DStoreException {
    java.lang.Number id = null; Long evSrcID = null; Object eventSrcObj = null;
    switch(storeType) {
    case PHASE :
      evSrcID = pm.getCorrModelID(corrModel.getName());
      eventSrcObj = corrModel;
      break;
    case FILTER: 
      // The name must be known to pm, or DataStoreInconsistencyException is thrown. The object
      // search below only covers enabled filters, and if none matches, element 1 stays null.
      id = pm.getDynFilterIDs(corrModel.getName(), phase.getName()).get(eventSource);
      if (id == null)
        throw new DataStoreInconsistencyException(this,"Data filter " + eventSource + " not known to event store");
      evSrcID = id.longValue();
      // Every element is checked without stopping, so if names repeat, the last match wins.
      for(Namable n : phase.traverseEnabledDynamicDataFilters()) {
        if (n.getName().equals(eventSource))
          eventSrcObj = n;
      }
      break;
    case FAULT:
      id = pm.getFaultDetIDs(corrModel.getName(), phase.getName()).get(eventSource);
      if (id == null)
        throw new DataStoreInconsistencyException(this,"Fault detector " + eventSource + " not known to event store");
      evSrcID = id.longValue();
      for(Namable n : phase.traverseEnabledFaultDetectors()) {
        if (n.getName().equals(eventSource))
          eventSrcObj = n;
      }
      break;
    case DECISION:
      // Decision nodes are searched in the whole project, not only enabled ones, unlike the other
      // kinds.
      if (pm.decisionNodeIds != null)
        id = pm.decisionNodeIds.get(eventSource);
      if (id == null)
        throw new DataStoreInconsistencyException(this,"Decision node " + eventSource + " not known to event store");
      evSrcID = id.longValue();
      for(ExpertNode n : project.traverseDecisionNodes()) {
        if (n.getName().equals(eventSource))
          eventSrcObj = n;
      }
      break;
    default:
      if (pm.rulFaultDetIds != null)
        id = pm.rulFaultDetIds.get(eventSource);
      if (id == null)
        throw new DataStoreInconsistencyException(this,"Fault detector " + eventSource + " not known to event store");
      evSrcID = id.longValue();
      for(Namable n : project.traverseEnabledRULFaultDetectors()) {
        if (n.getName().equals(eventSource))
          eventSrcObj = n;
      }
      break;
    }
    return new Object[]{evSrcID,eventSrcObj};
  }

  /**
   * Binds all four arguments of the RUL fault table function: data set, detector ID, and the ID
   * and type of the detector's input signal. It throws DataStoreInconsistencyException if the
   * detector or its signal cannot be found.
   */
  private void setUpRULFaultEventReadStatement(OraclePreparedStatement readSt, String eventSourceName, long fdID) 
      throws SQLException, DStoreException {
    readSt.setNUMBER(1,new NUMBER(dataSetID));
    readSt.setNUMBER(2,new NUMBER(fdID));
    OracleDataBase.SigIDType st = null;
    FaultDetector src = null;
    // Only enabled RUL fault detectors of the project are searched; with repeated names the last
    // one wins.
    for(FaultDetector fd : project.traverseEnabledRULFaultDetectors()) {
      if (fd.getName().equals(eventSourceName))
        src = fd;
    }
   
    if (src == null)
      throw new DataStoreInconsistencyException(this,"RUL Fault detector not defined in the data store");
    // The input signal is found by name among the project's RUL signals, and the first match ends
    // the search.
    for (SignalInspector sig : project.traverseRULSignals()) {
      if (sig.getName().equals(src.getInputSignal().getName())) {
        st = new OracleDataBase.SigIDType(pm.rulSigIds.get(sig.getName()),sig.getDataType());
        break;
      }
    }
    if (st == null)
      throw new DataStoreInconsistencyException(this,"RUL Fault detector input signal not defined in the data store");
    // Signal ID and type together select the signal table that the table function reads.
    readSt.setNUMBER(3, new NUMBER(st.getID()));
    readSt.setShort(4, st.getType());      
  }
  
  /**
   * Same four bindings as the RUL form, but the detector is found among the enabled detectors of
   * this phase, and signal IDs come from pm for this correlation model and phase.
   */
  private void setUpFaultEventReadStatement(OraclePreparedStatement readSt, String eventSourceName, long fdID) 
    throws SQLException, DStoreException {
    readSt.setNUMBER(1,new NUMBER(dataSetID));
    readSt.setNUMBER(2,new NUMBER(fdID));
    OracleDataBase.SigIDType st = null;
    FaultDetector src = null;
    for(FaultDetector fd : phase.traverseEnabledFaultDetectors()) {
      if (fd.getName().equals(eventSourceName))
        src = fd;
    }
   
    if (src == null)
      throw new DataStoreInconsistencyException(this,"Fault detector not defined in the data store");
    // Observed, predicted and residual signals are searched in that order, and the first name
    // match is used.
    ArrayList<SignalInspector> sigs = new ArrayList<SignalInspector>();
    sigs.addAll(phase.traverseObservedSignals());
    sigs.addAll(phase.traversePredictedSignals());
    sigs.addAll(phase.traverseResidualSignals());
    for (SignalInspector sig : sigs) {
      if (sig.getName().equals(src.getInputSignal().getName())) {
        st = new OracleDataBase.SigIDType(pm.getSigIDs(corrModel.getName(), phase.getName()).get(sig.getName()),sig.getDataType());
        break;
      }
    }
    if (st == null)
      throw new DataStoreInconsistencyException(this,"Fault detector input signal not defined in the data store");
    readSt.setNUMBER(3, new NUMBER(st.getID()));
    readSt.setShort(4, st.getType());      
  }

  /**
   * Phase events are read through the correlation model's reference observed signal, so this binds
   * the model ID and that signal's ID and type.
   */
  private void setUpPhaseEventReadStatement(OraclePreparedStatement readSt) 
    throws SQLException, DStoreException {
    readSt.setNUMBER(1,new NUMBER(dataSetID));
    readSt.setNUMBER(2,new NUMBER(pm.getCorrModelID(corrModel.getName())));
    // If no reference observed signal is defined, this yields null and both counting and reading
    // fail with DataStoreInconsistencyException.
    OracleDataBase.SigIDType st = OracleDataBase.getRefObsSigID(corrModel,pm);
    if (st == null)
      throw new DataStoreInconsistencyException(this,"Unable to query num events. Data Store does not define identification " + 
          "information for observed signal");
    readSt.setNUMBER(3, new NUMBER(st.getID()));
    readSt.setShort(4, st.getType());
  }
}
