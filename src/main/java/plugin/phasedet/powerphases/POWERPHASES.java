/*
 * Sorts each observation into one of three power-level phases from a single numeric input, the
 * reactor electric power. determine copies the observation's numeric values into a double array
 * aligned with the signals from getInputSignals. It then compares the value in the REP slot
 * against two fixed windows. The configuration methods do nothing, so the windows cannot be
 * changed at runtime.
 */
package plugin.phasedet.powerphases;

import com.solralia.core.MState;
import com.solralia.core.PhaseDetException;
import com.solralia.core.PhaseDeterminer;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.Signal;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class POWERPHASES extends PhaseDeterminer {
	public POWERPHASES () {
		super.setName("NPP");
	}
	
	/**
	 * REP's ordinal, 0, is also the array index that determine reads, so the order of constants
	 * has to follow the order of the input signals.
	 */
	private enum InputParam {
		REP("Reactor Electric Power",Number.class);
		public final String name;
		public final Class<?> type;
		InputParam (String nameIn, Class<?> typeIn) { name=nameIn; type=typeIn; }
		public String toString() { return name; }
		public static String[] names () {
			InputParam[] inParams = InputParam.values();
			String[] names = new String[inParams.length];
			for (int i=0; i<inParams.length; i++)  names[i] = inParams[i].name;
			return names;
		}
	}
	
	private enum Phase {
		OPERATING_100("Operating 100"),
		OPERATING_80("Operating 80"),
		OPERATING_OTHER("Operating Other");
		public final String name;
		Phase(String nameIn) { name=nameIn; }
		public String toString() { return name; }
		public static String[] names () {
			Phase[] phases = Phase.values();
			String[] names = new String[phases.length];
			for (int i=0; i<phases.length; i++)  names[i] = phases[i].name;
			return names;
		}
	}
	
	@Override
	public String getDescription() { return "Returns OPERATING_(POWERLEVEL) based on the electric power "
			+ "tag value in the input data vector.  This phase determiner is used in the sample projects."; }
	public ArrayList<String> getConfigNames() { return null; }
	public ArrayList<Class<?>> getConfigTypes() { return null; }
	public void setConfigs (ArrayList<Object> configs) throws PluginConfigurationException { }
	public ArrayList<Object> getConfigs() { return null; }
	public MutableTreeNode getMutableTreeNode() { 
		DefaultMutableTreeNode tNode = new DefaultMutableTreeNode(this); return tNode;
	}
	public ArrayList<String> getPhaseNames() { return new ArrayList<String>(Arrays.asList(Phase.names())); }
	public ArrayList<String> getInputParamNames() { 
		return new ArrayList<String>(Arrays.asList(InputParam.names()));
	}
	/**
	 * Returns true only when paramName is "Reactor Electric Power" and type is Number or a
	 * subclass such as Double. Any other name returns false.
	 */
	public boolean isCompatibleInputType (Class<?> type, String paramName) {
		InputParam[] inputParams = InputParam.values();
		for (int i=0; i<inputParams.length; i++) {
			if (paramName.equals(inputParams[i].name))  return inputParams[i].type.isAssignableFrom(type);
		}
		return false;
	}
	public MState determine(DataPoint obs) throws PhaseDetException {
		// get inputs as doubles into array and do checks
		ArrayList<Signal> inSigs = getInputSignals();
		double[] inputs = new double[inSigs.size()];
		// Observation slot i is taken to match signal i. Slots whose tag type is not numeric keep
		// 0.0 and so fall into Operating Other.
		for (int i=0; i<inSigs.size(); i++) {
			Signal inSig = inSigs.get(i);		
			if (Number.class.isAssignableFrom(inSig.getTag().getDataType())) {
				if (obs.getVal(i) == null)  throw new PhaseDetException(this, "Null input value is not allowed");
				inputs[i] = ((Number)obs.getVal(i)).doubleValue();
			}
		}
		
		// Both bounds are exclusive: 1000 gives Operating 100, 800 gives Operating 80, and exactly
		// 997 or 810 gives Operating Other. At least one input signal is needed, since index 0 is
		// always read.
		if (inputs[InputParam.REP.ordinal()] > 997 && inputs[InputParam.REP.ordinal()] < 1010) {
			return new MState(Phase.OPERATING_100.name);
		} else if (inputs[InputParam.REP.ordinal()] > 790 && inputs[InputParam.REP.ordinal()] < 810) {
			return new MState(Phase.OPERATING_80.name);
		}
		return new MState(Phase.OPERATING_OTHER.name);
	}
}
