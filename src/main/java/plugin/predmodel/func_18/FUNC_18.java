/*
 * Computes y = a + b / x^1.5 from the first value of each observation, with coefficients a and b
 * defaulting to 1.0. The constructor records the relation's type code, description and parameter
 * names in lists held by the Relation base class, along with the names and Double types of its
 * coefficients. Configuration travels as a positional list of calibrate flag, a and b. setConfigs
 * validates that list before storing anything, and verify rechecks the current fields the same
 * way.
 */
package plugin.predmodel.func_18;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * A relation with formula : y = a + b/(x^(1.5)).
 * @see Relation#Relation().
 *
 */
public class FUNC_18 extends Relation{
	/**
	 * A configuration parameter
	 */
	private double a;
	/**
	 * A configuration parameter
	 */
	private double b;
	
	/**
	 * Input signal
	 */
	private double x;
	/**
	 * Output signal
	 */
	private double y;
	
	/**
	 * @see Relation#Relation().
	 */
	public FUNC_18() {
		super();
		setRelationType(18);
		setName("Func_18");
		setDesc("y = a + b/x^1.5");
		setFilename("Func_18.c");
		
		// Both x and y are registered as parameter names, while predict reads only the
		// observation's first value; trimToSize just drops spare capacity.
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.trimToSize();
		ArrayList<Signal> inputSignals = super.getInputSignals();
		// Only reserves room for one signal per parameter name; no signals are added here.
		inputSignals.ensureCapacity(inputParamNames.size());
		
		ArrayList<String> configNames = super.getConfigNames();
		configNames.add("a");
		configNames.add("b");
		configNames.trimToSize();
		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.trimToSize();
		
		// With the defaults, x = 4 gives y = 1 + 1/8 = 1.125.
		a = 1.0;
		b = 1.0;
	}
	
	/**
	 * Mutator for 'a'
	 * @see #a
	 * @param aIn
	 */
	public void setA(double aIn) {
		a = aIn;
	}
	
	/**
	 * Accessor for 'a'
	 * @see #a
	 * @return
	 */
	public double getA() {
		return a;
	}
	
	/**
	 * Mutator for 'b'
	 * @see #b
	 * @param bIn
	 */
	public void setB(double bIn) {
		b = bIn;
	}
	
	/**
	 * Accessor for 'b'
	 * @see #b
	 * @return
	 */
	public double getB() {
		return b;
	}
	
	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException {
		// Going through Number accepts any boxed numeric type, as isCompatibleInputType allows; a
		// non-numeric value throws ClassCastException.
		x = ((Number) obs.getVal(0)).doubleValue();
		
		// x * sqrt(x) equals x^1.5, e.g. 4 * 2 = 8. At x = 0 the division yields an infinity for
		// nonzero b or NaN for b = 0, and a negative x gives NaN through sqrt.
		y = a + b/(x*Math.sqrt(x));
		
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		dp.setVal(y, 0);
		
		return dp;
	}
	
	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
		configs.add(isDoCalibrate());
		configs.add(a);
		configs.add(b);
		return configs;
	}
	
	@Override
	public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
		// Validating first means a rejected list leaves the flag and both coefficients unchanged.
		validateConfigs(configsIn);
		setDoCalibrate((Boolean)configsIn.get(0));
		a = (double)(Double)configsIn.get(1);
		b = (double)(Double)configsIn.get(2);
	}
	
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		if((configs == null) || (configs.size() != 3)) {
			throw new PluginConfigurationException(this, "Please provide value for all '" + 3 + "' parameters");
		}
		Boolean doTrain = (Boolean) configs.get(0);
		if(doTrain == null) {
			throw new PluginConfigurationException(this, "Please specify Train parameter");
		}
		Double pval = (Double) configs.get(1);
		if(pval == null || Double.isNaN((double)pval) || Double.isInfinite((double)pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for a");
		}
		pval = (Double) configs.get(2);
		if(pval == null || Double.isNaN((double)pval) || Double.isInfinite((double)pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for b");
		}
	}
	
	@Override
	public void verify() throws VerifyException {
		super.verify();
		try {
			validateConfigs(getConfigs());
		} catch (PluginConfigurationException e) {
			throw new VerifyException(this, e);
		}
	}
	
	@Override
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		return (Number.class.isAssignableFrom(type));
	}
	
}
