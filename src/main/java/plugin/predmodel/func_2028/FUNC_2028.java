/*
 * Computes y = a + b*x + c*x^1.5 + d*x^0.5 from the first value of each observation, with four
 * coefficients that all default to 1.0. The constructor records the type code, description,
 * parameter names and the four Double-typed coefficient names in lists held by the Relation base
 * class. Configuration moves as a five-entry positional list: the calibrate flag first, then a to
 * d. setConfigs validates the whole list before assigning any field, and verify applies the same
 * checks to the current values after the base-class checks.
 */
package plugin.predmodel.func_2028;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * A relation with formula : y = a + bx + cx(x^.5) + d(x^.5).
 * @see Relation#Relation().
 *
 */
public class FUNC_2028 extends Relation{
	/**
	 * A configuration parameter
	 */
	private double a;
	/**
	 * A configuration parameter
	 */
	private double b;
	/**
	 * A configuration parameter
	 */
	private double c;
	/**
	 * A configuration parameter
	 */
	private double d;
	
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
	public FUNC_2028() {
		super();
		setRelationType(2028);
		setName("Func_2028");
		setDesc("y = a + bx +cx^1.5 + dx^0.5");
		setFilename("Func_2028.c");
		
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.trimToSize();
		ArrayList<Signal> inputSignals = super.getInputSignals();
		// ensureCapacity reserves space for two signals without adding any.
		inputSignals.ensureCapacity(inputParamNames.size());
		
		ArrayList<String> configNames = super.getConfigNames();
		configNames.add("a");
		configNames.add("b");
		configNames.add("c");
		configNames.add("d");
		configNames.trimToSize();
		// Types line up with configNames by index, one Double per coefficient.
		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.trimToSize();
		
		// With these defaults, x = 4 gives 1 + 4 + 8 + 2 = 15.
		a = 1.0;
		b = 1.0;
		c = 1.0;
		d = 1.0;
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
	
	/**
	 * Mutator for 'c'
	 * @see #c
	 * @param cIn
	 */
	public void setC(double cIn) {
		c = cIn;
	}
	
	/**
	 * Accessor for 'c'
	 * @see #c
	 * @return
	 */
	public double getC() {
		return c;
	}
	
	/**
	 * Mutator for 'd'
	 * @see #d
	 * @param dIn
	 */
	public void setD(double dIn) {
		d = dIn;
	}
	
	/**
	 * Accessor for 'd'
	 * @see #d
	 * @return
	 */
	public double getD() {
		return d;
	}
	
	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException {
		x = ((Number) obs.getVal(0)).doubleValue();
		
		// sqrt(x) is computed twice, once inside x^1.5 = x*sqrt(x) and once for the d term. Any
		// negative x makes sqrt NaN, so y is NaN; x = 0 leaves just a.
		y = a + b*x + c*x*Math.sqrt(x) + d*Math.sqrt(x);
		
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		dp.setVal(y, 0);
		
		return dp;
	}
	
	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
		// This order must match the indices that setConfigs and validateConfigs read: 0 flag, 1 a,
		// 2 b, 3 c, 4 d.
		configs.add(isDoCalibrate());
		configs.add(a);
		configs.add(b);
		configs.add(c);
		configs.add(d);
		return configs;
	}
	
	@Override
	public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
		// A failed check throws before setDoCalibrate, so a bad list changes nothing.
		validateConfigs(configsIn);
		setDoCalibrate((Boolean)configsIn.get(0));
		a = (double)(Double)configsIn.get(1);
		b = (double)(Double)configsIn.get(2);
		c = (double)(Double)configsIn.get(3);
		d = (double)(Double)configsIn.get(4);
	}
	
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		// The length is checked before any get, so a short list fails here rather than with
		// IndexOutOfBoundsException.
		if((configs == null) || (configs.size() != 5)) {
			throw new PluginConfigurationException(this, "Please provide value for all '" + 5 + "' parameters");
		}
		Boolean doTrain = (Boolean) configs.get(0);
		if(doTrain == null) {
			throw new PluginConfigurationException(this, "Please specify Train parameter");
		}
		Double pval = (Double) configs.get(1);
		// Each coefficient must be a finite Double; the first failing index decides the message.
		if(pval == null || Double.isNaN((double)pval) || Double.isInfinite((double)pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for a");
		}
		pval = (Double) configs.get(2);
		if(pval == null || Double.isNaN((double)pval) || Double.isInfinite((double)pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for b");
		}
		pval = (Double) configs.get(3);
		if(pval == null || Double.isNaN((double)pval) || Double.isInfinite((double)pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for c");
		}
		pval = (Double) configs.get(4);
		if(pval == null || Double.isNaN((double)pval) || Double.isInfinite((double)pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for d");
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
		// paramName is ignored: every parameter accepts any Number subtype, which predict's cast
		// through Number depends on.
		return (Number.class.isAssignableFrom(type));
	}
	
}
