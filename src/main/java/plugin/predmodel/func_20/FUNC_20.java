/*
 * Computes y = a + b / x^2 from the first value of each observation, with coefficients a and b
 * defaulting to 1.0. The constructor fills the Relation base class's lists with the type code,
 * parameter names and Double-typed coefficient names. getConfigs and setConfigs exchange the
 * calibrate flag followed by a and b at fixed positions. Both setConfigs and verify go through
 * validateConfigs, which refuses a wrong length, a null flag, or a coefficient that is null, NaN
 * or infinite.
 */
package plugin.predmodel.func_20;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * A relation with formula : y = a + b/(x^2).
 * @see Relation#Relation().
 *
 */
public class FUNC_20 extends Relation{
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
	public FUNC_20() {
		super();
		setRelationType(20);
		setName("Func_20");
		setDesc("y = a + b/x^2");
		setFilename("Func_20.c");
		
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.trimToSize();
		ArrayList<Signal> inputSignals = super.getInputSignals();
		inputSignals.ensureCapacity(inputParamNames.size());
		
		// Coefficient names and types are parallel lists, and coefficient i appears at position i
		// + 1 of the getConfigs list because the flag comes first.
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
		x = ((Number) obs.getVal(0)).doubleValue();
		
		// Squaring by multiplication makes the sign of x irrelevant: x = 2 and x = -2 both give a
		// + b/4, so with the defaults y = 1.25. At x = 0 the result is an infinity, or NaN if b is
		// 0.
		y = a + b/(x*x);
		
		DataPoint dp = new DataPoint(1);
		// The result keeps the observation's timestamp and holds a single value at index 0.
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
		validateConfigs(configsIn);
		setDoCalibrate((Boolean)configsIn.get(0));
		// The element must be a Double; for other numeric types, the cast in validateConfigs has
		// already thrown ClassCastException.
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
		// Base-class checks come first; values stored through setA or setB are validated only
		// here.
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
