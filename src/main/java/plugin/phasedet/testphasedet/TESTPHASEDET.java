/*
 * Maps the first value of each observation to one of three phase names by exact match: 0 gives
 * NORMAL, 1 gives IDLE and anything else GOLD_MODEL. The name lists are filled once in the static
 * block, and the getters return those shared static lists themselves, so a caller that changes one
 * changes it for every instance. It takes no configuration. verify only checks that the number of
 * bound input signals matches the single parameter, P0.
 */
package plugin.phasedet.testphasedet;

import com.solralia.core.MState;
import com.solralia.core.PhaseDetException;
import com.solralia.core.PhaseDeterminer;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

public class TESTPHASEDET extends PhaseDeterminer {

	private static final ArrayList<String> paramNames = new ArrayList<String>();
	private static final ArrayList<String> phaseNames = new ArrayList<String>();
	private static final ArrayList<String> typeNames = new ArrayList<String>();
	

	static{
		phaseNames.add("GOLD_MODEL");
		phaseNames.add("IDLE");
		phaseNames.add("NORMAL");
		phaseNames.trimToSize();
		paramNames.add("P0");
		paramNames.trimToSize();
		typeNames.add("Double");
		typeNames.trimToSize();
	}

	public TESTPHASEDET() {
		super.setName("TEST");
	}

	public String getDescription() {
		return "Test";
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
		return phaseNames;
	}

	public ArrayList<String> getInputParamNames() {
		return paramNames;
	}

	/**
	 * The parameter name is ignored; the result depends only on whether the type is Double or a
	 * subclass of it.
	 */
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		if(Double.class.isAssignableFrom(type)) {
			return true;
		} else {
			return false;
		}
	}

	public MState determine(DataPoint obs) throws PhaseDetException {
		Object[] vals = obs.getVals();
		// Only a Double value gets past this check; any other class, such as Integer, ends in
		// PhaseDetException.
		if(vals[0].getClass().isAssignableFrom(Double.class)) {
			// The unboxed value is compared with the int literal, so 0.0 and -0.0 both give
			// NORMAL, while 0.5 or NaN fall through to GOLD_MODEL.
			if((Double)vals[0]==0) {
				return new MState("NORMAL");
			} else if((Double)vals[0]==1) {
				return new MState("IDLE");
			} else {
				return new MState("GOLD_MODEL");
			}
		} else {
			throw new PhaseDetException(this,"Incompatible input object.");
		}
	}

	/**
	 * Verifies that all of the specified input parameters have been bound to
	 * input signals.
	 * 
	 * @throws VerifyException
	 *             if the TESTPHASEDET object is not verified
	 */
	public void verify() throws VerifyException {
		// Only the counts are compared, so with no signals bound against the one parameter this
		// throws.
		if (getInputSignals().size() != getInputParamNames().size()) {
			throw new SignalBindingVerifyException(this,
					"TESTPHASEDET:All input parameters are not bound");
		}
	}

}
