/*
 * Sorts each observation into one of two operating phases by comparing the first value of the data
 * point with 75. It declares a single numeric input parameter, S0, and takes no configuration: the
 * config getters return null and setConfigs ignores its argument. getPhaseNames and
 * getInputParamNames return new lists built from the static arrays.
 */
package plugin.phasedet.standardphasedeterminer;

import com.solralia.core.MState;
import com.solralia.core.PhaseDetException;
import com.solralia.core.PhaseDeterminer;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;
import java.util.Arrays;

public class STANDARDPHASEDETERMINER extends PhaseDeterminer {
	
	private static final String[] phaseNames = {"OPERATING_100","OPERATING_50"};
	private static final String[] paramNames = {"S0"};
	
	public STANDARDPHASEDETERMINER(){
		super.setName("STANDARDPHASEDETERMINER");
	}
	
	public String getDescription() {
		return "Phase Determiner for Standard V&V Test";
	}


	public ArrayList<String> getConfigNames() {
		return null;
	}


	public ArrayList<Class<?>> getConfigTypes() {
		return null;
	}


	public ArrayList<Object> getConfigs() {
		return null;
	}


	public void setConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
	}


	public ArrayList<String> getPhaseNames() {
		ArrayList<String> phaseNameList = new ArrayList<String>();
		phaseNameList.addAll(Arrays.asList(phaseNames));
		return phaseNameList;
	}


	public ArrayList<String> getInputParamNames() {
		ArrayList<String> paramNameList = new ArrayList<String>();
		paramNameList.addAll(Arrays.asList(paramNames));
		return paramNameList;
	}


	/**
	 * Only a parameter named S0 with a non-Number type is rejected; any other parameter name
	 * returns true whatever its type.
	 */
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		for(int i=0;i<paramNames.length;i++) {
			if(paramName.equals(paramNames[i])) {
				if(! Number.class.isAssignableFrom(type)) {
					return false;
				}
			}
		}
		return true;
	}


	public MState determine(DataPoint obs) throws PhaseDetException {
		Object[] vals = obs.getVals();
		// Passes only when the runtime class is Double, so an Integer value, though accepted by
		// isCompatibleInputType, ends in PhaseDetException.
		if(vals[0].getClass().isAssignableFrom(Double.class)) {
			// For example, 75.0 gives OPERATING_100 and 74.9 gives OPERATING_50; NaN fails the
			// comparison and also gives OPERATING_50.
			if((Double)vals[0] >= 75) {
				return new MState(phaseNames[0]);
			} else {
				return new MState(phaseNames[1]);	
			}
		} else {
			throw new PhaseDetException(this,"Incompatible input object.");
		}
	}


}
