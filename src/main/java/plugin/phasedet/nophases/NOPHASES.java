/*
 * Assigns a single "Operating" phase to every observation without reading any input or
 * configuration. The two private enums supply the phase and input-parameter names that the host
 * gets through getPhaseNames and getInputParamNames. determine returns that one phase whatever the
 * data point holds.
 */
package plugin.phasedet.nophases;

import com.solralia.core.MState;
import com.solralia.core.PhaseDetException;
import com.solralia.core.PhaseDeterminer;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class NOPHASES extends PhaseDeterminer {
	public NOPHASES () {
		super.setName("NoPhases");
	}
	
	/**
	 * Declares no constants, so names() yields an empty array and the determiner asks for no
	 * inputs.
	 */
	private enum InputParam {
		;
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
		OPERATING("Operating");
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
	public String getDescription() { return "Returns OPERATING for all input data observations."; }
	/**
	 * The configuration accessors return null and setConfigs accepts anything without effect,
	 * because there is nothing to configure.
	 */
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
	 * With no InputParam constants the loop never runs, so every type is reported incompatible for
	 * every parameter name.
	 */
	public boolean isCompatibleInputType (Class<?> type, String paramName) {
		InputParam[] inputParams = InputParam.values();
		for (int i=0; i<inputParams.length; i++) {
			if (paramName.equals(inputParams[i].name))  return inputParams[i].type.isAssignableFrom(type);
		}
		return false;
	}
	/**
	 * The observation is not inspected, so even a null obs yields Operating.
	 */
	public MState determine(DataPoint obs) throws PhaseDetException {
		return new MState(Phase.OPERATING.name);
	}
}
