/*
 * Persists and reloads the database identifiers of a project's model elements in Oracle tables,
 * and returns them as name-to-ID maps inside a ProjectMetaData. Saving walks the project traversal
 * from the top down: data sets and enabled correlation models come first. Then, for each model,
 * its enabled phases are saved, and their generated IDs become the keys for the signal, fault
 * detector and dynamic filter rows. Decision nodes follow, then prognostic signals and RUL fault
 * detectors. Fault detector IDs collected across all models are handed to the decision-node step,
 * so that step has to run after them. Loading runs the same sequence as SELECTs by project,
 * correlation model or phase ID, and a sentinel identifier either creates the project's first
 * history row or resolves to its newest one.
 */
package plugin.dstore.oracle;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.DataSetInspector;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.ExpertNode;
import com.solralia.core.FaultDetector;
import com.solralia.core.Namable;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.SignalInspector;
import com.solralia.core.UserToolkit;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.ReadException;
import com.solralia.core.datastore.WriteException;
import com.solralia.model.UCond;
import com.solralia.project.bnet.BNode;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.FaultNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;

public class OracleProjectMetaData {
	
	/**
	 * Shares the logger of ORACLE_DSTORE, so messages from this class show up under that data
	 * store's logging settings.
	 */
	private static final Logger log = ORACLE_DSTORE.log;

	/**
	 * Sentinel project identifier. When it is passed to loadProjectMetaData, the project's history
	 * row is found by name instead of by ID. It is rejected by saveProjectMetaData, so it is never
	 * written as a PROJ_ID.
	 */
	public static final long APP_INITIAL_PROJECT_ID = Long.MIN_VALUE; 

	/**
	 * Values stored in TBL_CM_SIGNAL.SIG_TYPE to record whether a phase signal came from the
	 * observed, predicted or residual traversal.
	 */
	private static final short SIG_TYPE_OBSERVED = 0;
	private static final short SIG_TYPE_PREDICTED = 1;
	private static final short SIG_TYPE_RESIDUAL = 2;
	/**
	 * Values stored in TBL_PROGNOSTIC_SIGNAL.SIG_TYPE. Degradation and RUL signals share that
	 * table, and the load queries filter on this column to tell them apart.
	 */
	private static final short PROG_SIG_TYPE_DEG = 0;
	private static final short PROG_SIG_TYPE_RUL = 1;

	/**
	 * SIG_DATA_TYPE flag: 0 when the signal's data type is a Number subclass, 1 for any other
	 * type.
	 */
	private static final short SIG_DATA_TYPE_NUM = 0;
	private static final short SIG_DATA_TYPE_CUSTOM = 1;
	

	/**
	 * One row per parent-child edge of the decision hierarchy. The parameters are project ID,
	 * parent ID, child ID, parent name, child name and the child's node type.
	 */
	private static final String BN_STRUCT_SQL = "INSERT INTO TBL_DECISION_NETWORK(PROJ_ID, PARENT_ID, CHILD_ID, PARENT_NAME, CHILD_NAME, NODE_TYPE )VALUES(?,?,?,?,?,?)";
	
	// 1. CRud MetaData
	public static ProjectMetaData loadProjectMetaData(long projectIdentifierIn, ProjectTraversal project, OracleUtil oracleUtil) throws DStoreException, SQLException {
        // Copied into a local so the sentinel can be replaced by the newest stored identifier
        // below.
        long projectIdentifier = projectIdentifierIn;
		Connection con = oracleUtil.connect();
		// Sentinel case. With no history row for the project name, a new one is created and its
		// freshly saved IDs are returned straight away. Otherwise the newest existing row is used.
		if(projectIdentifier == OracleProjectMetaData.APP_INITIAL_PROJECT_ID){
			//setup the initial record, if required
			if(!existsInitialProject(con, project)){
				return saveInitialProject(con, project);
			} else {
				// Load latest project identifier
				projectIdentifier = getLatestProjectIdentifier(con, project);
			}
		}

		// Result container that is filled field by field with name-to-ID maps read from the
		// tables.
		ProjectMetaData md = new ProjectMetaData();
		md.projectIdentifier = projectIdentifier;
		//Initilise the ids for this project

		long mappedProjectIdentifier = 
				(projectIdentifier==Long.MIN_VALUE) ? getLatestProjectIdentifier(con, project) :  projectIdentifier;
		
		//Datasets
		md.dataSetIDs = LoadDataSets(mappedProjectIdentifier, con);
		//Correlation Models
		md.corrModelIDs = LoadCorrelationModels(mappedProjectIdentifier, con);
		// These maps are keyed by generated phase ID or correlation model ID. Because those IDs
		// are distinct across models, each model's results can be merged with putAll without
		// clashing.
		md.phaseSigIDs = new HashMap<Number, HashMap<String,Number>>();
		md.phaseFaultDetIDs = new HashMap<Number, HashMap<String,Number>>();
		md.phaseDynFilterIDs = new HashMap<Number, HashMap<String,Number>>();
		md.corrModelPhaseIds = new HashMap<Number, HashMap<String,Number>>();
		Long cmID = null;
		// Per-model tables are only reachable through the correlation model IDs just loaded, so
		// phases, signals, fault detectors and filters are read inside this loop.
		for(String corrModel : md.corrModelIDs.keySet()){
			cmID = md.corrModelIDs.get(corrModel).longValue();
			//Phases
			md.corrModelPhaseIds.put(cmID, LoadPhases(cmID, con));
			//Signals
			md.phaseSigIDs.putAll(LoadSignals(cmID, con));
			//Fault Detectors
			md.phaseFaultDetIDs.putAll(LoadFaultDetectors(cmID, con));
			//Dynamic Filters
			md.phaseDynFilterIDs.putAll(LoadDynamicFilters(cmID, con));
		}
		//Decision Nodes
		md.decisionNodeIds = LoadDecisionNodes(mappedProjectIdentifier, con);
		//Degradation Signals
		md.degSigIds = LoadDegSigs(mappedProjectIdentifier, con);
		//RUL Signals
		md.rulSigIds = LoadRULSigs(mappedProjectIdentifier, con);
		//RUL Fault detectors
		md.rulFaultDetIds = LoadRULFaultDets(mappedProjectIdentifier, con);
		
		return md;
	}
	/**
	 * Returns the largest MUID stored under the project's name. The history keys are generated on
	 * insert, and this method treats the largest one as the newest record.
	 */
	private static long getLatestProjectIdentifier(Connection con, ProjectTraversal project) throws ReadException{
		OraclePreparedStatement sm = null;
		OracleResultSet rs = null;
		try{
			sm = (OraclePreparedStatement) con.prepareStatement(
							"SELECT MAX(MUID) FROM TBL_PROJECT_HISTORY "+
							"WHERE NAME=?");
			sm.setString(1, project.getName());
			rs = (OracleResultSet) sm.executeQuery();
			// An aggregate query yields one row even when nothing matches, so this branch guards
			// against an empty result set.
			if(rs.next()){
				return rs.getNUMBER(1).longValue();
			} else {
				throw new ReadException(project, "Unable to determine latest project identifier");
			}	
		} catch (SQLException ex) {
			throw new ReadException(project, "Unable to query initial project data store", ex);
		}finally{
			if(rs!=null){
				try{rs.close();}catch(SQLException t){
					if (log.isLoggable(Level.FINE)) {
						log.fine("Unable to close result set");
						log.fine(UserToolkit.getDetailedErrorMessage(t));
						log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}					
				}
			}
			if(sm!=null){
				try{sm.close();}catch(SQLException t){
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
	 * Counts history rows with the project's name. COUNT(*) returns exactly one row, which is why
	 * next() is called without checking its result.
	 */
	private static boolean existsInitialProject(Connection con, ProjectTraversal project) throws ReadException{
		PreparedStatement sm = null;
		ResultSet rs = null;
		try{
			sm = con.prepareStatement(
							"SELECT COUNT(*) FROM TBL_PROJECT_HISTORY "+
							"WHERE NAME=?");
			sm.setString(1, project.getName());
			rs = sm.executeQuery();
			rs.next();
			return rs.getInt(1)>0;			
		} catch (SQLException ex) {
			throw new ReadException(project, "Unable to query initial project data store", ex);
		}finally{
			if(rs!=null){
				try{rs.close();}catch(SQLException t){
					if (log.isLoggable(Level.FINE)) {
						log.fine("Unable to close result set");
						log.fine(UserToolkit.getDetailedErrorMessage(t));
						log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}					
				}
			}
			if(sm!=null){
				try{sm.close();}catch(SQLException t){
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
	 * Inserts a TBL_PROJECT_HISTORY row for the project name and reads back its generated MUID. It
	 * then stores the project's metadata under that ID on the same connection. Every failure, SQL
	 * or data store, is reported as a WriteException on the project.
	 */
	public static ProjectMetaData saveInitialProject(Connection con, ProjectTraversal project) throws DStoreException {
		try {
			// Overwritten by the generated key. The -1 is never used, because both paths that fail
			// to obtain a key throw.
			long id = -1;
			OraclePreparedStatement ps = (OraclePreparedStatement) con.prepareStatement(
					"INSERT INTO TBL_PROJECT_HISTORY(NAME,PROJ_CONFIG) VALUES(?,?)", new String[] { "MUID" });
			try {
				ps.setString(1, project.getName());
				// PROJ_CONFIG starts as an empty Oracle LOB locator instead of NULL.
				ps.setBLOB(2, BLOB.getEmptyBLOB());
				if(ps.executeUpdate()>0){
					OracleResultSet rs = (OracleResultSet) ps.getGeneratedKeys();
					if(rs.next()){
						id = rs.getNUMBER(1).longValue();
						rs.close();
					} else {
						rs.close();
						throw new WriteException(project, "Unable to create storages for un saved project to database");
					}
				} else {
					throw new WriteException(project, "Unable to create storages for un saved project to database");
				}
			} finally {
				try {
					ps.close();
				} catch (SQLException e) {/*N/A*/
				}
			}
			
			try{
				// The Connection overload is used, so any commit depends on how the caller
				// configured con.
				return saveProjectMetaData(id, project, con);
			} catch(DStoreException ex){
				throw new WriteException(project, "Unable to create storages for un saved project to database",ex);
			}
		} catch (SQLException ex) {
			throw new WriteException(project, "Unable to create storages for un saved project to database",ex);
		} 
		
		
	}
	/**
	 * Save project meta data for the model and commit it.
	 * 
	 * @param projectIdentifier	- project identifier
	 * @param model		- project traversal
	 * @param oracleUtil- connection manager
	 * @return			- saved meta-data
	 * @throws DStoreException	
	 * @throws SQLException	
	 */
	public static ProjectMetaData saveProjectMetaData(long projectIdentifier, ProjectTraversal model, OracleUtil oracleUtil) throws DStoreException, SQLException {
		// Auto-commit is switched off so that every insert made across all tables by the overload
		// below becomes visible in one commit. If any step throws, the commit is not reached.
		Connection con = oracleUtil.connect();
		con.setAutoCommit(false);
		ProjectMetaData pm = saveProjectMetaData(projectIdentifier, model, con);
		con.commit();
		return pm;
	}

	/**
	 * Writes every element of the model and returns the generated IDs keyed by name. Order
	 * matters: correlation model IDs are needed for phases, phase IDs for signals, fault detectors
	 * and filters, and faultDetIdsAll must be complete before decision nodes are saved.
	 */
	public static ProjectMetaData saveProjectMetaData(long projectIdentifier, ProjectTraversal model, Connection con) throws DStoreException, SQLException {
		ProjectMetaData md = new ProjectMetaData();
		// Checked after the container is allocated but before any insert, so a sentinel ID writes
		// nothing.
		if (projectIdentifier == OracleProjectMetaData.APP_INITIAL_PROJECT_ID) {
			throw new IllegalArgumentException("Invalid project identifier");
		}
		// Accumulates fault detector IDs from every correlation model, keyed only by detector
		// name. SaveDecisionNodes uses it to resolve FaultNode children.
		HashMap<String, Number> faultDetIdsAll = new HashMap<String, Number>();
		md.projectIdentifier = projectIdentifier;
		long mappedProjectIdentifier = projectIdentifier;
		// Datasets
		md.dataSetIDs = SaveDataSets(mappedProjectIdentifier, model, con);
		// correlation Models
		md.corrModelIDs = SaveCorrelationModels(mappedProjectIdentifier, model, con);

		md.corrModelPhaseIds = new HashMap<Number, HashMap<String, Number>>();
		md.phaseSigIDs = new HashMap<Number, HashMap<String, Number>>();
		md.phaseFaultDetIDs = new HashMap<Number, HashMap<String, Number>>();
		md.phaseDynFilterIDs = new HashMap<Number, HashMap<String, Number>>();
		// Iterates the same enabled models that SaveCorrelationModels inserted, so the name lookup
		// below relies on that method having stored every one of them.
		for (CorrelationModelTraversal cm : model.traverseEnabledCorrelationModels()) {
			Long cmID = md.corrModelIDs.get(cm.getName()).longValue();
			// Phases
			md.corrModelPhaseIds.put(cmID, SavePhases(cmID, cm, con));
			// Signals
			md.phaseSigIDs.putAll(SaveSignals(md.corrModelPhaseIds.get(cmID), cm, con));
			// Fault Detectors
			md.phaseFaultDetIDs.putAll(SaveFaultDetectors(md.corrModelPhaseIds.get(cmID), cm, con, faultDetIdsAll));
			// dynamic Filters
			md.phaseDynFilterIDs.putAll(SaveDynamicFilters(md.corrModelPhaseIds.get(cmID), cm, con));
		}

		// Decision Nodes
		md.decisionNodeIds = SaveDecisionNodes(mappedProjectIdentifier, model, con, faultDetIdsAll);
		// Degradation Signals
		md.degSigIds = SaveDegSigs(mappedProjectIdentifier, model, con);
		// RUL Signals
		md.rulSigIds = SaveRULSigs(mappedProjectIdentifier, model, con);
		// RUL Fault detectors
		md.rulFaultDetIds = SaveRULFaultDets(mappedProjectIdentifier, model, con);

		return md;
	}
	
	// 2. Meta data loading sequence
	// 2.0 SQL DataSets
	private static HashMap<String, Number> SaveDataSets(long projectIdentifier, ProjectTraversal model, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"INSERT INTO TBL_DATA_SET(NAME, PROJ_ID) VALUES(?,?)", new String[] { "ID" });
			// PROJ_ID is bound once outside the loop. JDBC keeps a bound parameter until it is set
			// again, so only NAME changes per row.
			ps.setNUMBER(2, new NUMBER(projectIdentifier));
		} catch (SQLException se) {
			throw new WriteException(model, "Unable to save data set information", se);
		}
		HashMap<String, Number> dsetIds = new HashMap<String, Number>();
		try {
			for (DataSetInspector dSet : model.traverseDataSets()) {
				ps.setString(1, dSet.getName());
				// Zero affected rows is treated as a failure, just like an SQLException.
				if (ps.executeUpdate() == 0) {
					throw new WriteException(model, "Unable to save data set information");
				}
				// Generated keys are read after each executeUpdate, because every execution
				// replaces the previous key set.
				OracleResultSet rs = (OracleResultSet) ps.getGeneratedKeys();
				if (rs.next()) {
					dsetIds.put(dSet.getName(), rs.getNUMBER(1).longValue());
				} else {
					throw new WriteException(model, "Unable to save data set information. Data Set ID not generated");
				}
				rs.close();
			}
		} catch (SQLException se) {
			throw new WriteException(model, "Unable to save data set information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return dsetIds;
	}

	/**
	 * Reads every data set row of the project into a name-to-ID map. A project with no rows yields
	 * an empty map, not an exception.
	 */
	private static HashMap<String, Number> LoadDataSets(long projectIdentifier, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"SELECT NAME, ID FROM TBL_DATA_SET WHERE PROJ_ID = ? ");
			ps.setNUMBER(1, new NUMBER(projectIdentifier));
		} catch (SQLException se) {
			// No model object is available while loading, so the exception carries null as its
			// source.
			throw new ReadException(null, "Unable to load data set information", se);
		}
		HashMap<String, Number> dsetIds = new HashMap<String, Number>();
		try {
			OracleResultSet rs = (OracleResultSet) ps.executeQuery();
			while (rs.next()) {
				dsetIds.put(rs.getString(1), rs.getNUMBER(2).longValue());
			}
			rs.close();
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load data set information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return dsetIds;
	}

	// 2.1 SQL CorrelationModel
	private static HashMap<String, Number> SaveCorrelationModels(long projectIdentifier, ProjectTraversal model, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"INSERT INTO TBL_CORR_MODEL(NAME, PROJ_ID) VALUES(?,?)", new String[] { "ID" });
			ps.setNUMBER(2, new NUMBER(projectIdentifier));
		} catch (SQLException se) {
			throw new WriteException(model, "Unable to save correlation model information", se);
		}
		HashMap<String, Number> corrModelIds = new HashMap<String, Number>();
		try {
			for (CorrelationModelTraversal cm : model.traverseEnabledCorrelationModels()) {
				String corrModel = cm.getName();
				ps.setString(1, corrModel);
				if (ps.executeUpdate() == 0) {
					throw new WriteException(model, "Unable to save correlation model information");
				}
				OracleResultSet rs = (OracleResultSet) ps.getGeneratedKeys();
				if (rs.next()) {
					corrModelIds.put(corrModel, rs.getNUMBER(1).longValue());
				} else {
					throw new WriteException(model, "Unable to save correlation model information. Correlation Model ID not generated");
				}
				rs.close();
			}
		} catch (SQLException se) {
			throw new WriteException(model, "Unable to save correlation model information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return corrModelIds;
	}

	/**
	 * Name-to-ID map of the project's correlation models. loadProjectMetaData iterates its values
	 * to reach every per-model table.
	 */
	private static HashMap<String, Number> LoadCorrelationModels(long projectIdentifier, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"SELECT NAME, ID FROM TBL_CORR_MODEL WHERE PROJ_ID = ?");
			ps.setNUMBER(1, new NUMBER(projectIdentifier));
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load correlation model information", se);
		}
		HashMap<String, Number> corrModelIds = new HashMap<String, Number>();
		try {
			OracleResultSet rs = (OracleResultSet) ps.executeQuery();
			while (rs.next()) {
				corrModelIds.put(rs.getString(1), rs.getNUMBER(2).longValue());
			}
			rs.close();
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load correlation model information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return corrModelIds;
	}
	// 2.2 SQL phase
	private static HashMap<String, Number> SavePhases(long corrModelIdentifier, CorrelationModelTraversal corrModel, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"INSERT INTO TBL_PHASE(NAME, CM_ID) VALUES(?,?)", new String[] { "ID" });
			ps.setNUMBER(2, new NUMBER(corrModelIdentifier));
		} catch (SQLException se) {
			throw new WriteException(corrModel, "Unable to save phase information", se);
		}
		HashMap<String, Number> phaseIds = new HashMap<String, Number>();
		try {
			for (PhaseTraversal ph : corrModel.traverseEnabledPhases()) {
				String phase = ph.getName();
				ps.setString(1, phase);
				if (ps.executeUpdate() == 0) {
					throw new WriteException(corrModel, "Unable to save phase information");
				}
				OracleResultSet rs = (OracleResultSet) ps.getGeneratedKeys();
				if (rs.next()) {
					phaseIds.put(phase, rs.getNUMBER(1).longValue());
				} else {
					throw new WriteException(corrModel, "Unable to save phase information. Phase ID not generated");
				}
				rs.close();
			}
		} catch (SQLException se) {
			throw new WriteException(corrModel, "Unable to save phase information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return phaseIds;
	}

	/**
	 * Reads the phases belonging to one correlation model, keyed by name.
	 */
	private static HashMap<String, Number> LoadPhases(long corrModelIdentifier, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"SELECT NAME, ID FROM TBL_PHASE WHERE CM_ID = ?");
			ps.setNUMBER(1, new NUMBER(corrModelIdentifier));
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load phase information", se);
		}
		HashMap<String, Number> phaseIds = new HashMap<String, Number>();
		try {
			OracleResultSet rs = (OracleResultSet) ps.executeQuery();
			while (rs.next()) {
				phaseIds.put(rs.getString(1), rs.getNUMBER(2).longValue());
			}
			rs.close();
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load phase information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return phaseIds;
	}
	
	// 2.4 SQL Fault Detectors
	private static HashMap<Number, HashMap<String, Number>> SaveFaultDetectors(HashMap<String, Number> phaseIDs, CorrelationModelTraversal corrModel,
			Connection con, HashMap<String, Number> faultDetIdsAll) throws DStoreException {
		// Inserts each enabled fault detector of each enabled phase, together with the name of its
		// input signal. The IDs go both into a per-phase map keyed by phase ID and into the shared
		// faultDetIdsAll map.
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"INSERT INTO TBL_CM_FAULT_DET(NAME, PHASE_ID, SIG_NAME) VALUES(?,?,?)", new String[] { "ID" });
		} catch (SQLException se) {
			throw new WriteException(corrModel, "Unable to save fault detector information", se);
		}

		HashMap<Number, HashMap<String, Number>> phaseFaultDetIds = new HashMap<Number, HashMap<String, Number>>();
		HashMap<String, Number> faultDetIds = null;
		try {
			for (PhaseTraversal p : corrModel.traverseEnabledPhases()) {
				// Every enabled phase gets a map, even one with no enabled detectors. For example,
				// a phase with ID 42 and no detectors ends up as 42 -> {}.
				faultDetIds = new HashMap<String, Number>();
				phaseFaultDetIds.put(phaseIDs.get(p.getName()), faultDetIds);
				// PHASE_ID is bound once per phase. Name and signal name are rebound for each
				// detector.
				ps.setNUMBER(2, new NUMBER(phaseIDs.get(p.getName())));
				for (FaultDetector fd : p.traverseEnabledFaultDetectors()) {
					ps.setString(1, fd.getName());
					String inSigName = fd.getInputSignal().getName();
					ps.setString(3, inSigName);
					if (ps.executeUpdate() == 0) {
						throw new WriteException(corrModel, "Unable to save fault detector information");
					}
					OracleResultSet rs = (OracleResultSet) ps.getGeneratedKeys();
					if (rs.next()) {
						faultDetIds.put(fd.getName(), rs.getNUMBER(1).longValue());
						// faultDetIdsAll is keyed by name alone, so detectors with the same name
						// in different phases or models leave only the ID saved last.
						faultDetIdsAll.put(fd.getName(), rs.getNUMBER(1).longValue());
					} else {
						throw new WriteException(corrModel, "Unable to save fault detector information. FD ID not generated");
					}
					rs.close();
				}
			}
		} catch (SQLException se) {
			throw new WriteException(corrModel, "Unable to save fault detector information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return phaseFaultDetIds;
	}

	/**
	 * Uses a subquery over TBL_PHASE to fetch every detector of one correlation model in one
	 * query, then groups the rows by their PHASE_ID column.
	 */
	private static HashMap<Number, HashMap<String, Number>> LoadFaultDetectors(long corrModelIdentifier, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"SELECT ID, NAME, PHASE_ID FROM TBL_CM_FAULT_DET WHERE PHASE_ID IN (SELECT P.ID FROM TBL_PHASE P WHERE P.CM_ID=?)");
			ps.setNUMBER(1, new NUMBER(corrModelIdentifier));
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load signal information", se);
		}
		HashMap<Number, HashMap<String, Number>> phaseFaultDetIds = new HashMap<Number, HashMap<String, Number>>();
		HashMap<String, Number> faultDetIds = null;
		try {
			OracleResultSet rs = (OracleResultSet) ps.executeQuery();
			while (rs.next()) {
				Long pid = rs.getNUMBER(3).longValue();
				// A phase's map is created on its first row only. Phases without detectors are
				// therefore absent here, whereas the save method stores an empty map for them.
				faultDetIds = phaseFaultDetIds.get(pid);
				if (faultDetIds == null) {
					faultDetIds = new HashMap<String, Number>();
					phaseFaultDetIds.put(pid, faultDetIds);
				}
				faultDetIds.put(rs.getString(2), rs.getNUMBER(1).longValue());
			}
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load fault detector information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return phaseFaultDetIds;
	}
	
	// 2.5 SQL dynamic filters
	private static HashMap<Number, HashMap<String, Number>> SaveDynamicFilters(HashMap<String, Number> phaseIDs, CorrelationModelTraversal corrModel, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"INSERT INTO TBL_CM_DYN_FILTER(NAME,  PHASE_ID) VALUES(?,?)", new String[] { "ID" });
		} catch (SQLException se) {
			throw new WriteException(corrModel, "Unable to save dynamic data filter information", se);
		}
		HashMap<Number, HashMap<String, Number>> phaseFaultDetIds = new HashMap<Number, HashMap<String, Number>>();
		HashMap<String, Number> faultDetIds = null;
		try {
			for (PhaseTraversal p : corrModel.traverseEnabledPhases()) {
				faultDetIds = new HashMap<String, Number>();
				phaseFaultDetIds.put(phaseIDs.get(p.getName()), faultDetIds);
				ps.setNUMBER(2, new NUMBER(phaseIDs.get(p.getName())));
				for (DynamicDataFilter df : p.traverseEnabledDynamicDataFilters()) {
					ps.setString(1, df.getName());
					if (ps.executeUpdate() == 0) {
						throw new WriteException(corrModel, "Unable to save dynamic data filter information");
					}
					OracleResultSet rs = (OracleResultSet) ps.getGeneratedKeys();
					if (rs.next()) {
						faultDetIds.put(df.getName(), rs.getNUMBER(1).longValue());
					} else {
						throw new WriteException(corrModel, "Unable to save dynamic data filter information. DF ID not generated");
					}
					rs.close();
				}
			}
		} catch (SQLException se) {
			throw new WriteException(corrModel, "Unable to save dynamic data filter information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return phaseFaultDetIds;
	}

	/**
	 * Groups the filters of one correlation model by phase ID. Phases with no filters get no
	 * entry.
	 */
	private static HashMap<Number, HashMap<String, Number>> LoadDynamicFilters(long corrModelIdentifier, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"SELECT ID, NAME, PHASE_ID FROM TBL_CM_DYN_FILTER WHERE PHASE_ID IN (SELECT P.ID FROM TBL_PHASE P WHERE P.CM_ID=?)");
			ps.setNUMBER(1, new NUMBER(corrModelIdentifier));
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load dynamic data filter information", se);
		}
		HashMap<Number, HashMap<String, Number>> phaseFilterIds = new HashMap<Number, HashMap<String, Number>>();
		HashMap<String, Number> filterIds = null;
		try {
			OracleResultSet rs = (OracleResultSet) ps.executeQuery();
			while (rs.next()) {
				Long pid = rs.getNUMBER(3).longValue();
				filterIds = phaseFilterIds.get(pid);
				if (filterIds == null) {
					filterIds = new HashMap<String, Number>();
					phaseFilterIds.put(pid, filterIds);
				}
				filterIds.put(rs.getString(2), rs.getNUMBER(1).longValue());
			}
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load dynamic data filter information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return phaseFilterIds;
	}
		
	// 2.6 SQL signals
	private static HashMap<Number, HashMap<String, Number>> SaveSignals(HashMap<String, Number> phaseIDs, CorrelationModelTraversal corrModel, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
							"INSERT INTO TBL_CM_SIGNAL(NAME,  PHASE_ID, SIG_TYPE, SIG_DATA_TYPE) VALUES(?,?,?,?)", 
							new String[] { "ID" });
		} catch (SQLException se) {
			throw new WriteException(corrModel, "Unable to save signal information", se);
		}
		HashMap<Number, HashMap<String, Number>> phaseSigIds = new HashMap<Number, HashMap<String, Number>>();
		HashMap<String, Number> sigIds = null;
		try {
			for (PhaseTraversal p : corrModel.traverseEnabledPhases()) {
				sigIds = new HashMap<String, Number>();
				phaseSigIds.put(phaseIDs.get(p.getName()), sigIds);
				// Converted once per phase and rebound for every row, because all four parameters
				// are set before each execution.
				NUMBER pid = new NUMBER(phaseIDs.get(p.getName()));
				for (SignalInspector s : p.traverseObservedSignals()) {
					String sig = s.getName();
					ps.setString(1, sig);
					ps.setNUMBER(2, pid);
					ps.setShort(3, SIG_TYPE_OBSERVED);
					// For example, a Double-typed signal stores SIG_DATA_TYPE_NUM (0) and a
					// String-typed one stores SIG_DATA_TYPE_CUSTOM (1).
					ps.setShort(4, Number.class.isAssignableFrom(s.getDataType()) ? SIG_DATA_TYPE_NUM : SIG_DATA_TYPE_CUSTOM);
					if (ps.executeUpdate() == 0) {
						throw new WriteException(corrModel, "Unable to save obs sig information");
					}
					OracleResultSet rs = (OracleResultSet) ps.getGeneratedKeys();
					if (rs.next()) {
						sigIds.put(sig, rs.getNUMBER(1).longValue());
					} else {
						throw new WriteException(corrModel, "Unable to save obs sig information. Sig ID not generated");
					}
					rs.close();
				}
				// Shares the phase's map with observed signals. A predicted signal named like an
				// observed one replaces that entry's ID.
				for (SignalInspector s : p.traversePredictedSignals()) {
					String sig = s.getName();
					ps.setString(1, sig);
					ps.setNUMBER(2, pid);
					ps.setShort(3, SIG_TYPE_PREDICTED);
					ps.setShort(4, Number.class.isAssignableFrom(s.getDataType()) ? SIG_DATA_TYPE_NUM : SIG_DATA_TYPE_CUSTOM);
					if (ps.executeUpdate() == 0) {
						throw new WriteException(corrModel, "Unable to save pred sig information");
					}
					OracleResultSet rs = (OracleResultSet) ps.getGeneratedKeys();
					if (rs.next()) {
						sigIds.put(sig, rs.getNUMBER(1).longValue());
					} else {
						throw new WriteException(corrModel, "Unable to save pred sig information. Sig ID not generated");
					}
					rs.close();
				}
				// Inserted last, so a residual signal's ID wins over any earlier signal of the
				// same name in this phase.
				for (SignalInspector s : p.traverseResidualSignals()) {
					String sig = s.getName();
					ps.setString(1, sig);
					ps.setNUMBER(2, pid);
					ps.setShort(3, SIG_TYPE_RESIDUAL);
					ps.setShort(4, Number.class.isAssignableFrom(s.getDataType()) ? SIG_DATA_TYPE_NUM : SIG_DATA_TYPE_CUSTOM);
					if (ps.executeUpdate() == 0) {
						throw new WriteException(corrModel, "Unable to save res sig information");
					}
					OracleResultSet rs = (OracleResultSet) ps.getGeneratedKeys();
					if (rs.next()) {
						sigIds.put(sig, rs.getNUMBER(1).longValue());
					} else {
						throw new WriteException(corrModel, "Unable to save res sig information. Sig ID not generated");
					}
					rs.close();
				}
			}
		} catch (SQLException se) {
			throw new WriteException(corrModel, "Unable to save signal information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return phaseSigIds;
	}

	/**
	 * SIG_TYPE is not selected, so observed, predicted and residual signals of a phase are merged
	 * into one map by name, as the save method does.
	 */
	private static HashMap<Number, HashMap<String, Number>> LoadSignals(long corrModelIdentifier, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"SELECT ID, NAME, PHASE_ID FROM TBL_CM_SIGNAL WHERE PHASE_ID IN (SELECT P.ID FROM TBL_PHASE P WHERE P.CM_ID=?)");
			ps.setNUMBER(1, new NUMBER(corrModelIdentifier));
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load signal information", se);
		}
		HashMap<Number, HashMap<String, Number>> phaseSigIds = new HashMap<Number, HashMap<String, Number>>();
		HashMap<String, Number> sigIds = null;
		try {
			OracleResultSet rs = (OracleResultSet) ps.executeQuery();
			while (rs.next()) {
				Long pid = rs.getNUMBER(3).longValue();
				sigIds = phaseSigIds.get(pid);
				if (sigIds == null) {
					sigIds = new HashMap<String, Number>();
					phaseSigIds.put(pid, sigIds);
				}
				sigIds.put(rs.getString(2), rs.getNUMBER(1).longValue());
			}
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load signal information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return phaseSigIds;
	}

	// 2.7 SQL Degradation Signals
	private static HashMap<String, Number> SaveDegSigs(long projectIdentifier, ProjectTraversal model, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"INSERT INTO TBL_PROGNOSTIC_SIGNAL(NAME, SIG_TYPE,SIG_DATA_TYPE, PROJ_ID) VALUES(?,?,?,?)", new String[] { "ID" });
			ps.setNUMBER(4, new NUMBER(projectIdentifier));
		} catch (SQLException se) {
			throw new WriteException(model, "Unable to save degradation signal information", se);
		}
		HashMap<String, Number> sigIDs = new HashMap<String, Number>();
		try {
			for (SignalInspector sig : model.traverseDegradationSignals()) {
				String sigName = sig.getName();
				ps.setString(1, sigName);
				ps.setShort(2, PROG_SIG_TYPE_DEG);
				// Same data-type rule as phase signals: Number subclasses store 0, anything else
				// stores 1.
				if (Number.class.isAssignableFrom(sig.getDataType())) {
					ps.setShort(3, SIG_DATA_TYPE_NUM);
				} else {
					ps.setShort(3, SIG_DATA_TYPE_CUSTOM);
				}
				if (ps.executeUpdate() == 0) {
					throw new WriteException(model, "Unable to save degradation signal information");
				}
				OracleResultSet rs = (OracleResultSet) ps.getGeneratedKeys();
				if (rs.next()) {
					sigIDs.put(sigName, rs.getNUMBER(1).longValue());
				}else{
					throw new WriteException(model, "Unable to save degradation signal information. Degradation Signal ID not generated");
				}
				rs.close();
			}
		} catch (SQLException se) {
			throw new WriteException(model, "Unable to save degradation signal information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return sigIDs;
	}

	/**
	 * Filtering on PROG_SIG_TYPE_DEG keeps RUL signals, which share this table and project ID, out
	 * of the result.
	 */
	private static HashMap<String, Number> LoadDegSigs(long projectIdentifier, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"SELECT NAME, ID FROM TBL_PROGNOSTIC_SIGNAL WHERE SIG_TYPE= ? AND PROJ_ID = ?");
			ps.setShort(1, PROG_SIG_TYPE_DEG);
			ps.setNUMBER(2, new NUMBER(projectIdentifier));
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load degradation signal information", se);
		}
		HashMap<String, Number> sigIDs = new HashMap<String, Number>();
		try {
			OracleResultSet rs = (OracleResultSet) ps.executeQuery();
			while (rs.next()) {
				sigIDs.put(rs.getString(1), rs.getNUMBER(2).longValue());
			}
			rs.close();
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load degradation signal information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return sigIDs;
	}

	// 2.8 SQL RUL Signals
	private static HashMap<String, Number> SaveRULSigs(long projectIdentifier, ProjectTraversal model, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"INSERT INTO TBL_PROGNOSTIC_SIGNAL(NAME, SIG_TYPE,SIG_DATA_TYPE, PROJ_ID) VALUES(?,?,?,?)", new String[] { "ID" });
			ps.setNUMBER(4, new NUMBER(projectIdentifier));
		} catch (SQLException se) {
			throw new WriteException(model, "Unable to save degradation signal information", se);
		}
		HashMap<String, Number> sigIDs = new HashMap<String, Number>();
		try {
			for (SignalInspector sig : model.traverseRULSignals()) {
				String sigName = sig.getName();
				ps.setString(1, sigName);
				ps.setShort(2, PROG_SIG_TYPE_RUL);
				if (Number.class.isAssignableFrom(sig.getDataType())) {
					ps.setShort(3, SIG_DATA_TYPE_NUM);
				} else {
					ps.setShort(3, SIG_DATA_TYPE_CUSTOM);
				}
				if (ps.executeUpdate() == 0) {
					throw new WriteException(model, "Unable to save RUL signal information");
				}
				OracleResultSet rs = (OracleResultSet) ps.getGeneratedKeys();
				if (rs.next()) {
					sigIDs.put(sigName, rs.getNUMBER(1).longValue());
				}else{
					throw new WriteException(model, "Unable to save RUL signal information. RUL Signal ID not generated");
				}
				rs.close();
			}
		} catch (SQLException se) {
			throw new WriteException(model, "Unable to save RUL signal information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return sigIDs;
	}

	/**
	 * Returns only rows whose SIG_TYPE is PROG_SIG_TYPE_RUL for the project.
	 */
	private static HashMap<String, Number> LoadRULSigs(long projectIdentifier, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con
					.prepareStatement("SELECT NAME, ID FROM TBL_PROGNOSTIC_SIGNAL WHERE SIG_TYPE= ? AND PROJ_ID = ?");
			ps.setShort(1, PROG_SIG_TYPE_RUL);
			ps.setNUMBER(2, new NUMBER(projectIdentifier));
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load RUL signal information", se);
		}
		HashMap<String, Number> sigIDs = new HashMap<String, Number>();
		try {
			OracleResultSet rs = (OracleResultSet) ps.executeQuery();
			while (rs.next()) {
				sigIDs.put(rs.getString(1), rs.getNUMBER(2).longValue());
			}
			rs.close();
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load RUL signal information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return sigIDs;
	}
													  
	// 2.9 SQL Decision Nodes and Network
	private static HashMap<String, Number> SaveDecisionNodes(long projectIdentifier, ProjectTraversal model, Connection con, HashMap<String, Number> faultDetIdsAll) throws DStoreException {
		OraclePreparedStatement ps = null;
		OraclePreparedStatement psChild = null;
		try {
			ps = (OraclePreparedStatement) con
					.prepareStatement("INSERT INTO TBL_DECISION_NODE(NAME, PROJ_ID,NODE_TYPE) VALUES(?,?,?)",
									new String[] { "ID" });
			// PROJ_ID is bound once for node inserts. The edge statement rebinds all six
			// parameters per row, including the project ID.
			ps.setNUMBER(2, new NUMBER(projectIdentifier));

			//Insert the decision hierarchy
			psChild = (OraclePreparedStatement) con.prepareStatement(BN_STRUCT_SQL);
			psChild.setNUMBER(1, new NUMBER(projectIdentifier));
			
		} catch (SQLException se) {
			throw new WriteException(model, "Unable to save decision node information", se);
		}
		
		HashMap<String, Number> nodeIDs = new HashMap<String, Number>();
		String type = null;
		
		// Collects the DecisionNode instances from the first pass so that only they are visited
		// when edges are written.
		ArrayList<DecisionNode> dNodes = new ArrayList<DecisionNode>();
		ArrayList<BNode<?>>   dChildNodes = new ArrayList<BNode<?>>();
		
		try {
			for (ExpertNode dn : model.traverseDecisionNodes()) {
				String node = dn.getName();
				// UCond nodes are stored with type UCOND and have no edges written for them.
				if (dn instanceof UCond) {
					type = "UCOND";
				} else if(dn instanceof DecisionNode){
					DecisionNode dNode = (DecisionNode)dn;
					// The parent test comes first. A node with no parents is ROOT even when it
					// also has no children. A node with parents but no children is LEAF, and one
					// with both is INTERMEDIATE.
					if(!dNode.hasParentNodes()){
						type = "ROOT";
					} else if(!dNode.hasChildNodes()){
						type = "LEAF";
					} else {
						type = "INTERMEDIATE";
					}
					dNodes.add(dNode);
				}				
				ps.setString(3, type);
				ps.setString(1, node);

				if (ps.executeUpdate() == 0) {
					throw new WriteException(model, "Unable to save decision node information");
				}
				OracleResultSet rs = (OracleResultSet) ps.getGeneratedKeys();
				if (rs.next()) {
					nodeIDs.put(node, rs.getNUMBER(1).longValue());
				} else {
					throw new WriteException(model, "Unable to save decision node information. Decision node ID not generated");
				}
				rs.close();
			}
			
			String parentNode = null;
			Number childId = null, parentId = null;
	     	String  nodeType = null;

			// Second pass, run after every node ID is known. Each decision node contributes its
			// own edges, and those edges are sent as one batch.
			for( int i=0; i < dNodes.size(); i++ ){
				DecisionNode dNode = dNodes.get(i);
				parentNode = dNode.getName();
			    parentId = nodeIDs.get(parentNode);
			    
			    // A root gets an extra row with a NULL parent, naming itself as the child with
			    // type ROOT, so the top of the hierarchy is stored as an edge too.
			    if(!dNode.hasParentNodes()){
			    	psChild.setNUMBER(1, new NUMBER(projectIdentifier));
			    	psChild.setNull(2, Types.NUMERIC);    
			    	psChild.setNUMBER(3, new NUMBER(parentId));
			    	psChild.setNull(4, Types.VARCHAR);  
			    	psChild.setString(5, parentNode);
					psChild.setString(6, new String("ROOT"));
					psChild.addBatch();
			    }
			    dChildNodes = dNode.getChildNodes();
			    for(BNode childN: dChildNodes) {
			    	// FaultNode children take their ID from the fault detector IDs gathered while
			    	// saving correlation models, and are typed FAULT. Every other child is looked
			    	// up among the decision nodes just saved and typed DECISION.
			    	if(childN instanceof FaultNode){
			    		childId =  faultDetIdsAll.get(childN.getName());
			    		nodeType = "FAULT";
			    	} else {
			    		childId = nodeIDs.get(childN.getName());
			    		nodeType =	"DECISION";
			    	}
			    	psChild.setNUMBER(1, new NUMBER(projectIdentifier));
			    	psChild.setNUMBER(2, new NUMBER(parentId));
			    	psChild.setNUMBER(3, new NUMBER(childId));
			    	psChild.setString(4, parentNode);
			    	psChild.setString(5, childN.getName());
					psChild.setString(6, nodeType);			    	
					psChild.addBatch();
			    }
			  // Sends the batch for this parent. A JDBC batch is cleared after executeBatch, so
			  // the next parent starts with an empty batch.
			  psChild.executeBatch();
			}			
		} catch (SQLException se) {
			throw new WriteException(model, "Unable to save decision node information", se);
		} finally {
			try {
				ps.close();
				psChild.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return nodeIDs;
	}

	/**
	 * Returns name-to-ID entries for every stored node of the project, whatever its NODE_TYPE. The
	 * edge table is not read back.
	 */
	private static HashMap<String, Number> LoadDecisionNodes(long projectIdentifier, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"SELECT NAME, ID FROM TBL_DECISION_NODE WHERE PROJ_ID = ?");
			ps.setNUMBER(1, new NUMBER(projectIdentifier));
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load decision node information", se);
		}
		HashMap<String, Number> nodeIDs = new HashMap<String, Number>();
		try {
			OracleResultSet rs = (OracleResultSet) ps.executeQuery();
			while (rs.next()) {
				nodeIDs.put(rs.getString(1), rs.getNUMBER(2).longValue());
			}
			rs.close();
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load decision node information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return nodeIDs;
	}

	// 2.10 SQL RUL Fault Detectors
	private static HashMap<String, Number> SaveRULFaultDets(long projectIdentifier, ProjectTraversal model, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con.prepareStatement(
					"INSERT INTO TBL_RUL_FAULT_DET(NAME, PROJ_ID) VALUES(?,?)", new String[] { "ID" });
			ps.setNUMBER(2, new NUMBER(projectIdentifier));
		} catch (SQLException se) {
			throw new WriteException(model, "Unable to save RUL fault detector information", se);
		}
		HashMap<String, Number> faultDetIDs = new HashMap<String, Number>();
		try {
			for (Namable fd : model.traverseEnabledRULFaultDetectors()) {
				String fdName = fd.getName();
				ps.setString(1, fdName);
				if (ps.executeUpdate() == 0) {
					throw new WriteException(model, "Unable to save RUL fault detector information");
				}
				OracleResultSet rs = (OracleResultSet) ps.getGeneratedKeys();
				if (rs.next()) {
					faultDetIDs.put(fdName, rs.getNUMBER(1).longValue());
				}else{
					throw new WriteException(model, "Unable to save RUL fault detector information. RUL fault detector ID not generated");
				}
				rs.close();
			}
		} catch (SQLException se) {
			throw new WriteException(model, "Unable to save RUL fault detector information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return faultDetIDs;
	}

	/**
	 * Reads the RUL fault detectors stored under the project ID into a name-to-ID map, which is
	 * empty when the project has none.
	 */
	private static HashMap<String, Number> LoadRULFaultDets(long projectIdentifier, Connection con) throws DStoreException {
		OraclePreparedStatement ps = null;
		try {
			ps = (OraclePreparedStatement) con
					.prepareStatement("SELECT NAME, ID FROM TBL_RUL_FAULT_DET WHERE PROJ_ID = ?");
			ps.setNUMBER(1, new NUMBER(projectIdentifier));
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load RUL fault detector information", se);
		}
		HashMap<String, Number> fdIDs = new HashMap<String, Number>();
		try {
			OracleResultSet rs = (OracleResultSet) ps.executeQuery();
			while (rs.next()) {
				fdIDs.put(rs.getString(1), rs.getNUMBER(2).longValue());
			}
			rs.close();
		} catch (SQLException se) {
			throw new ReadException(null, "Unable to load RUL fault detector information", se);
		} finally {
			try {
				ps.close();
			} catch (SQLException e) {/*N/A*/
			}
		}
		return fdIDs;
	}

}
