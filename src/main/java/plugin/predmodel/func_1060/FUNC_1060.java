/*
 * Implements the relation y = a + b*x^2 + c*x^3 as a prediction model. The constructor registers
 * the type number, names and config layout with the Relation base, and predict turns each
 * observation's first value into a new DataPoint holding y at index 0 with the same timestamp.
 * Config lists hold the calibrate flag at index 0, then a, b and c. setConfigs validates before
 * storing, and verify reruns those checks on the stored values.
 */
package plugin.predmodel.func_1060;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_1060 extends Relation {
	/**
	 * Configuration parameters
	 */
	private double a, b, c;
	
	/**
	 * Input parameter
	 */
	private double x;
	
	/**
	 * Computed value, also the output value. y = a + b*(x^2) + c*(x^3)
	 */
	private double y;
	
	/**
	 * Coefficients start at 1.0, so an input of x = 2 predicts 1 + 4 + 8 = 13 until setConfigs
	 * runs.
	 */
	public FUNC_1060() {
		setRelationType(1060);
		setName("Func_1060");
		setDesc("y = a + bx^2 +cx^3");
		setFilename("Func_1060.c");
		
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.trimToSize();
		ArrayList<Signal> inputSignals = super.getInputSignals();
		inputSignals.ensureCapacity(inputParamNames.size());
		
		ArrayList<String> configNames = super.getConfigNames();
		configNames.add("a");
		configNames.add("b");
		configNames.add("c");
		configNames.trimToSize();
		
		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.trimToSize();
		
		// Initialize configuration parameters
		a = b = c = 1.0;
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
	public void setC(double cIn){
		c = cIn;
	}
	public double getC(){
		return c;
	}

	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException {
		// Any Number in slot 0 is widened to double; x and y keep the last call's values between
		// calls.
		x = ((Number) obs.getVal(0)).doubleValue();

		// predict y
		y = a + b*x*x + c*x*x*x;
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
		configs.add(c);
		return configs;
	}

	@Override
	public void setConfigs(ArrayList<Object> configsIn)throws PluginConfigurationException  {
		// Validation runs before any field is written, so a rejected list leaves the flag and all
		// coefficients unchanged.
		validateConfigs(configsIn);
		setDoCalibrate((Boolean)configsIn.get(0));
		a = (double)configsIn.get(1);
		b = (double)configsIn.get(2);
		c = (double)configsIn.get(3);
	}

	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException{
		Double pval;

		// Only a list of exactly four entries passes this check; the later checks report the first
		// bad slot.
		if (configs == null || configs.size() != 4) {
			throw new PluginConfigurationException(this, "Please provide value for all '4' parameters");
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

		pval = (Double)configs.get(3);
		if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for c");
		}
	}

	@Override
	public void verify() throws VerifyException{
		super.verify();

		try {
			// The setters skip validation, so this catches a NaN or infinite coefficient stored
			// through them and wraps it as a verify failure.
			validateConfigs(getConfigs());
		} catch(PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}
	}


	@Override
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		// Any Number subtype is accepted whatever the parameter name, which matches predict's cast
		// to Number.
		return Number.class.isAssignableFrom(type);
	}
}
