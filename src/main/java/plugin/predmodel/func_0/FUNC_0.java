/*
 * Produces the identity prediction y = x by copying the first value and the timestamp of an
 * observation into a new one-value DataPoint. With no tunable parameters, the config getters
 * return fresh empty lists and setConfigs ignores its input. For the same reason the constructor
 * switches calibration off and marks the relation as already calibrated.
 */
package plugin.predmodel.func_0;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_0 extends Relation {

	public FUNC_0() {
		setRelationType(0);
		setName("Func_0");
		setDesc("y = x");
		setFilename("Func_0.c");
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.trimToSize();
		ArrayList<Signal> inputSignals = super.getInputSignals();
		// Only reserves capacity for the two parameter names; the signal list gains no elements
		// here.
		inputSignals.ensureCapacity(inputParamNames.size());
		
		setDoCalibrate(false);
		
		setCalibrated(true);
	}
	
	/* (non-Javadoc)
	 * @see plugin.predmodel.Relation#getConfigNames()
	 */
	@Override
	public ArrayList<String> getConfigNames() {
		return new ArrayList<String>();
	}

	/* (non-Javadoc)
	 * @see plugin.predmodel.Relation#getConfigTypes()
	 */
	@Override
	public ArrayList<Class<?>> getConfigTypes() {
		return new ArrayList<Class<?>>();
	}

	@Override
	public ArrayList<Object> getConfigs() {
		return new ArrayList<Object>();
	}

	@Override
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type, String inputParamName) {
		// Accepts any Number subtype, such as Integer or Double, for every parameter name, and
		// rejects types such as String.
		return Number.class.isAssignableFrom(type);
	}


	@Override
	public DataPoint predict(DataPoint obs)
			throws PredModelException {
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		// Only index 0 is read, so an observation holding 3 at time t yields a result holding 3 at
		// time t.
		dp.setVal(obs.getVal(0), 0);
		return dp;

	}

}
