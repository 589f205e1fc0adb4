package plugin.dstore.oracle;

import com.solralia.core.DataSetInspector;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStoreInconsistencyException;

import java.util.HashMap;

/**
 * Basic metadata information about a project, like the database ids for
 * data sets, phases, etc.
 */
public class ProjectMetaData {

	/**
	 * The unique identifier of the project that this metadata is for, or Long.MIN_VALUE
	 * if the metadata has not been loaded yet
	 */
	public long projectIdentifier = Long.MIN_VALUE;
	
	/**
	 * Map from the data set name to the database id for that data set, or null
	 */
	public HashMap<String, Number> dataSetIDs;
	/**
	 * Map from the correlation model name to the database id for that model, or null
	 */
	public HashMap<String, Number> corrModelIDs;
	/**
	 * Map from correlation model database id to a map from phase name to phase database id for
	 * that phase in that model, or null
	 */
	public HashMap<Number, HashMap<String, Number>> corrModelPhaseIds;
	/**
	 * Map from phase database id to a map from signal name to signal binding database id
	 * for that phase of that model, or null
	 */
	public HashMap<Number, HashMap<String, Number>> phaseSigIDs;
	/**
	 * Map from phase database id to a map from fault detection plugin instance name
	 * to fault detection plugin instance database id for that phase of that model,
	 * or null
	 */
	public HashMap<Number, HashMap<String, Number>> phaseFaultDetIDs;
	/**
	 * Map from phase database id to a map from dynamic filter plugin instance name
	 * to dynamic filter plugin instance database id for that phase of that model,
	 * or null
	 */
	public HashMap<Number, HashMap<String, Number>> phaseDynFilterIDs;
	/**
	 * Map from decision node name to decision node id, or null
	 */
	public HashMap<String, Number> decisionNodeIds;
	/**
	 * Map from RUL fault detection name to RUL fault detection database id, or null
	 */
	public HashMap<String, Number> rulFaultDetIds;
	/**
	 * Map from degradation signal name to degradation signal database id, or null
	 */
	public HashMap<String, Number> degSigIds;
	/**
	 * Map from RUL signal name to RUL signal database id, or null
	 */
	public HashMap<String, Number> rulSigIds;
	
	
	/**
	 * Resolves the names in order: model name to model id, then model id to that model's phase
	 * ids, then phase name to phase id. A null map at any of these steps is reported as an unknown
	 * name rather than a NullPointerException.
	 */
	public HashMap<String, Number> getSigIDs(String corrModel, String phase)
	throws DStoreException {
		Number corrModelID = corrModelIDs!=null?corrModelIDs.get(corrModel):null;
		if(corrModelID == null){
			throw new DataStoreInconsistencyException(this, "Correlation Model " + corrModel + " is not known to the data store");
		}

		HashMap<String, Number> phaseIDs = corrModelPhaseIds!=null?corrModelPhaseIds.get(corrModelID):null;
		if(phaseIDs == null){
			throw new DataStoreInconsistencyException(this, "No phases defined for correlation model " + corrModel + " in the data store");
		}
		Number phaseID = phaseIDs.get(phase);
		if(phaseID == null){
			throw new DataStoreInconsistencyException(this, "Phase " + phase + " in correlation model " + corrModel + " is not known to the data store");
		}
		// Returns an empty map only when no phase signal map is loaded at all. If that map exists
		// but has no entry for this phase id, the result is null.
		return phaseSigIDs!=null?phaseSigIDs.get(phaseID):new HashMap<String, Number>();
	}

	public HashMap<String, Number> getFaultDetIDs(String corrModel, String phase)
	throws DStoreException {
		Number corrModelID = corrModelIDs!=null?corrModelIDs.get(corrModel):null;
		if(corrModelID == null){
			throw new DataStoreInconsistencyException(this, "Correlation Model " + corrModel + " is not known to the data store");
		}

		HashMap<String, Number> phaseIDs = corrModelPhaseIds!=null?corrModelPhaseIds.get(corrModelID):null;
		if(phaseIDs == null){
			throw new DataStoreInconsistencyException(this, "No phases defined for correlation model " + corrModel + " in the data store");
		}
		Number phaseID = phaseIDs.get(phase);
		if(phaseID == null){
			throw new DataStoreInconsistencyException(this, "Phase " + phase + " in correlation model " + corrModel + " is not known to the data store");
		}
		// Same rule as for signal ids: empty map if the whole map is null, null if only this phase
		// has no entry.
		return phaseFaultDetIDs!=null?phaseFaultDetIDs.get(phaseID):new HashMap<String, Number>();
	}

	public HashMap<String, Number> getDynFilterIDs(String corrModel, String phase)
	throws DStoreException {
		Number corrModelID = corrModelIDs!=null?corrModelIDs.get(corrModel):null;
		if(corrModelID == null){
			throw new DataStoreInconsistencyException(this, "Correlation Model " + corrModel + " is not known to the data store");
		}

		HashMap<String, Number> phaseIDs = corrModelPhaseIds!=null?corrModelPhaseIds.get(corrModelID):null;
		if(phaseIDs == null){
			throw new DataStoreInconsistencyException(this, "No phases defined for correlation model " + corrModel + " in the data store");
		}
		Number phaseID = phaseIDs.get(phase);
		if(phaseID == null){
			throw new DataStoreInconsistencyException(this, "Phase " + phase + " in correlation model " + corrModel + " is not known to the data store");
		}
		// Same rule as for signal ids: empty map if the whole map is null, null if only this phase
		// has no entry.
		return phaseDynFilterIDs!=null?phaseDynFilterIDs.get(phaseID):new HashMap<String, Number>();
	}


	public long getDataSetID(String dataSetName) throws DStoreException {
		Number dataSetID = dataSetIDs!=null?dataSetIDs.get(dataSetName):null;
		if(dataSetID == null){
			throw new DataStoreInconsistencyException(this, "Data set " + dataSetName + " is not known to the data store");
		}
		// The stored Number may be any numeric type; longValue() converts it. A Double id would be
		// truncated.
		return dataSetID.longValue();
	}


	/**
	 * Unlike the other lookups, this one consults the live project's data sets rather than the
	 * cached id maps.
	 */
	public boolean isOnlineDataSet(String dataSetName, ProjectTraversal project) throws DStoreException {
		if(dataSetName == null){
			throw new IllegalArgumentException("Null data set name");
		}
		
		// The first data set with an exactly equal, case-sensitive name decides the answer.
		for(DataSetInspector ds: project.traverseDataSets()){
			if(ds.getName().equals(dataSetName)){
				return ds.isOnline();
			}
		}
		
		throw new DataStoreInconsistencyException(this, "Data set " + dataSetName + " is not known to the data store");
	}

	public long getPhaseID(String corrModel, String phase) throws DStoreException {
		Number corrModelID = corrModelIDs!=null?corrModelIDs.get(corrModel):null;
		if(corrModelID == null){
			throw new DataStoreInconsistencyException(this, "Correlation Model " + corrModel + " is not known to the data store");
		}
		HashMap<String, Number> phaseIDs = corrModelPhaseIds!=null?corrModelPhaseIds.get(corrModelID):null;
		if(phaseIDs == null){
			throw new DataStoreInconsistencyException(this, "No phases defined for correlation model " + corrModel + " in the data store");
		}
		Number phaseID = phaseIDs.get(phase);
		if(phaseID == null){
			throw new DataStoreInconsistencyException(this, "Phase " + phase + " in correlation model " + corrModel + " is not known to the data store");
		}
		return phaseID.longValue();
	}

	public long getCorrModelID(String corrModel) throws DStoreException {
		Number corrModelID = corrModelIDs!=null?corrModelIDs.get(corrModel):null;
		if(corrModelID == null){
			throw new DataStoreInconsistencyException(this, "Correlation Model " + corrModel + " is not known to the data store");
		}
		return corrModelID.longValue();
	}
}
