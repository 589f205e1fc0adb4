/*
 * Implements the relation y = a + b/sqrt(x) as a prediction model. The constructor registers the
 * type number, names and a two-coefficient config layout with the Relation base, and predict turns
 * each observation's first value into a new DataPoint holding y at index 0 with the same
 * timestamp. Config lists carry the calibrate flag at index 0, then a and b. setConfigs validates
 * before storing, and verify repeats the checks on the stored values.
 */
package plugin.predmodel.func_15;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_15 extends Relation {
	/**
	 * Configuration parameters
	 */
	private double a, b;
	
	/**
	 * Input parameter
	 */
	private double x;
	
	/**
	 * Computed value, also the output value. y = a + b/(sqrt(x))
	 */
	private double y;
	
	/**
	 * Coefficients start at 1.0, so x = 4 predicts 1 + 1/2 = 1.5 until setConfigs runs.
	 */
	public FUNC_15() {
		setRelationType(15);
		setName("Func_15");
		setDesc("y = a + b/x^0.5");
		setFilename("Func_15.c");
		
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
		
		// Initialize configuration parameters
		a = b = 1.0;
	}

	public void setA(double aIn) {
		a = aIn;
	}
	public double getA() {
		return a;
	}
	public void setB(double bIn){
		b = bIn;
	}
	public double getB(){
		return b;
	}

	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException {
		// Only positive x gives a real root: x = 0 divides by zero, giving an infinite prediction
		// for nonzero b and NaN when b is 0, and negative x makes Math.sqrt return NaN.
		x = ((Number) obs.getVal(0)).doubleValue();

		// predict y
		y = a + (b/Math.sqrt(x));
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		dp.setVal(y, 0);
		return dp;
	}

	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
		configs.add(super.isDoCalibrate());
		configs.add(a);
		configs.add(b);
		return configs;
	}

	@Override
	public void setConfigs(ArrayList<Object> configsIn)throws PluginConfigurationException  {
		// Validation precedes every assignment, so a rejected list changes neither the flag nor
		// the coefficients.
		validateConfigs(configsIn);
		setDoCalibrate((Boolean)configsIn.get(0));
		a = (double)configsIn.get(1);
		b = (double)configsIn.get(2);
	}

	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException{
		Double pval;

		// Requires exactly three entries: the flag, a and b.
		if (configs == null || configs.size() != 3) {
			throw new PluginConfigurationException(this, "Please provide value for all '3' parameters");
		}

		Boolean doTrain2 = (Boolean)configs.get(0);
		if (doTrain2 == null) {
			throw new PluginConfigurationException(this, "Please specify Train parameter");
		}

		pval = (Double)configs.get(1);
		if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for a");
		}

		pval = (Double)configs.get(2);
		if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for b");
		}
	}

	@Override
	public void verify() throws VerifyException{
		super.verify();

		try {
			// Values stored through setA or setB are never checked on the way in, so this is where
			// a NaN or infinite coefficient is reported.
			validateConfigs(getConfigs());
		} catch(PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}
	}


	@Override
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		// Any Number subtype is accepted whatever the parameter name, matching predict's cast to
		// Number.
		return Number.class.isAssignableFrom(type);
	}
}
