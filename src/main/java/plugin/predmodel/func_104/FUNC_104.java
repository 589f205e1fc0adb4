/*
 * Implements y = (a + b/x²)^0.5, with coefficients a and b defaulting to 1.0. Settings are a
 * three-entry list of calibrate flag, a and b. setConfigs runs validateConfigs on the list before
 * assigning anything, getConfigs rebuilds it from the fields, and verify runs the same validation
 * on the current state after the superclass checks. predict converts the first observation value
 * to double and emits one result at the observation's time.
 */
package plugin.predmodel.func_104;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_104 extends Relation {

	private double a;
	private double b;
	private double x;
	/**
	 * x and y are overwritten by each predict call and keep only the latest input and output.
	 */
	private double y;

	public FUNC_104() {
		setRelationType(104);
		setName("Func_104");
		setDesc("y = (a+ b/x^2)^0.5");
		setFilename("Func_104.c");
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.trimToSize();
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
	 * No check is made here; a non-finite value set through setA or setB is caught only by verify.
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
	public DataPoint predict(DataPoint obs)	throws PredModelException {
		x = ((Number) obs.getVal(0)).doubleValue();
		// With a = 1, b = 3 and x = 1 the result is sqrt(4) = 2. With x = 0 and b > 0, b/0.0 is
		// infinite and so is the result. If a + b/x² is negative, as with a = -2, b = 1, x = 1,
		// Math.sqrt returns NaN.
		y = Math.sqrt(a+b/(x*x));
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		dp.setVal(y, 0);
		return dp;

	}

	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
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

		// The flag is at index 0, a at 1 and b at 2. The finite checks cover only the
		// coefficients, not the x values later passed to predict.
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
			// Rebuilding the list from the fields applies the setConfigs checks to values set
			// directly, wrapping any failure in a VerifyException.
			this.validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException e) {
			throw new VerifyException(this, e);
		}
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type, String inputParamName) {
		// Any Number subtype is accepted for every parameter name; the value is converted with
		// doubleValue in predict.
		return Number.class.isAssignableFrom(type);
	}



}
