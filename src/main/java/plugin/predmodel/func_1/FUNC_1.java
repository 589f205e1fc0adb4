/*
 * Implements the linear relation y = a + b·x, with both coefficients defaulting to 1.0. Settings
 * travel as a three-entry list of calibrate flag, a and b. getConfigs builds that list from the
 * fields, setConfigs checks it with validateConfigs before assigning, and verify reruns the same
 * check on the live values. predict reads the first observation value as a Number and returns one
 * value stamped with the observation's time.
 */
package plugin.predmodel.func_1;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_1 extends Relation {

	private double a;
	private double b;
	/**
	 * Scratch values for predict, overwritten on every call, so they hold only the most recent
	 * input and result.
	 */
	private double x;
	private double y;


	public FUNC_1() {
		setRelationType(1);
		setName("Func_1");
		setDesc("y = a + bx");
		super.setFilename("Func_1.c");
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.trimToSize();
		setInputParamNames(inputParamNames);
		ArrayList<Signal> inputSignals = super.getInputSignals();
		inputSignals.ensureCapacity(inputParamNames.size());
		ArrayList<String> configNames = super.getConfigNames();
		configNames.add("a");
		configNames.add("b");
		configNames.trimToSize();
		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.trimToSize();
		a = 1.0;
		b = 1.0;
		
	}

	/**
	 * setA and setB store any double without the finite check applied by setConfigs; verify is
	 * where a NaN or infinite coefficient set this way is reported.
	 */
	public void setA(double a) {
		this.a = a;
	}

	public double getA() {
		return a;
	}

	public void setB(double b) {
		this.b = b;
	}

	public double getB() {
		return b;
	}

	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
		// Entry 0 is the calibrate flag, so a and b sit at indexes 1 and 2 and the list has one
		// more entry than configNames.
		configs.add(super.isDoCalibrate());
		configs.add(Double.valueOf(a));
		configs.add(Double.valueOf(b));
		return configs;
	}

	@Override
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		validateConfigs(configs);
		this.setDoCalibrate((Boolean) configs.get(0)); 

		this.a = ((Double) configs.get(1)).doubleValue();
		this.b = ((Double) configs.get(2)).doubleValue();
	}

	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		Double pval;

		// Exactly three entries are required, and each check throws before any field changes. An
		// entry of the wrong class fails its cast with ClassCastException instead.
		if ((configs == null)||(configs.size() != 3)) throw new PluginConfigurationException(this, "Please provide value for all '3' parameters");
		Boolean doCalibrate = (Boolean) configs.get(0);
		if (doCalibrate == null) throw new PluginConfigurationException(this, "Please specify Train parameter");

		pval = ((Double) configs.get(1));
		if ((pval == null)||Double.isNaN(pval)||Double.isInfinite(pval)) throw new PluginConfigurationException(this, "Invalid parameter value for a");
		pval = ((Double) configs.get(2));
		if ((pval == null)||Double.isNaN(pval)||Double.isInfinite(pval)) throw new PluginConfigurationException(this, "Invalid parameter value for b");
	}

	/* (non-Javadoc)
	 * @see plugin.predmodel.Relation#verify()
	 */
	@Override
	public void verify() throws VerifyException {
		super.verify();
		try {
			// Routing the current fields through getConfigs subjects values set via setA or setB
			// to the same checks, so a = NaN ends up as a VerifyException.
			this.validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException e) {
			throw new VerifyException(this, e);
		}
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type, String inputParamName) {
		return Number.class.isAssignableFrom(type);
	}


	@Override
	public DataPoint predict(DataPoint obs)	throws PredModelException {
		x = ((Number) obs.getVal(0)).doubleValue();
		// With a = 2 and b = 0.5, an input of 4 gives 2 + 0.5·4 = 4.0.
		y = a + b*x;
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		dp.setVal(y, 0);
		return dp;
	}

}
