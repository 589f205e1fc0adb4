/*
 * Computes z = a + b*x + c*y from two numeric inputs, a linear model with offset a and
 * coefficients b and c. The constructor registers the input names x, y and z and the config names
 * a, b and c, and sets every coefficient to 1. getConfigs and setConfigs exchange a four-entry
 * list ordered as calibrate flag, a, b, c. validateConfigs checks that list on setConfigs and
 * again on verify.
 */
package plugin.predmodel.func_md1;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_MD1 extends Relation {

	
	// Configs
	public FUNC_MD1() {
		
		setRelationType(10001);
		setName("Func_MD1");
		setDesc("z = a + b*x + c*y");
		setFilename("Func_MD1.c");
		
		// Parameters names
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.add("z");
		inputParamNames.trimToSize();
		
		// One signal slot per parameter name
		ArrayList<Signal> inputSignals = super.getInputSignals();
		// ensureCapacity reserves space only, and the signal list remains empty.
		inputSignals.ensureCapacity(inputParamNames.size());	
		
		// Model parameters names and types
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
		
		// These finite defaults satisfy validateConfigs, so verify passes on a new instance.
		a = 1;
		b = 1;
		c = 1;
	}

	// Model parameters
	private double a;
	private double b;
	private double c;

	public void setA(double aIn) {
		this.a = aIn;
	}

	public double getA() {
		return this.a;
	}

	public void setB(double bIn) {
		this.b = bIn;
	}

	public double getB() {
		return this.b;
	}

	public void setC(double cIn) {
		this.c = cIn;
	}

	public double getC() {
		return this.c;
	}
	
	// Model code
	private double x;
	private double y;
	private double z;
	
	/**
	 * x is read from value 0 and y from value 1 of obs, and both must be Numbers or the cast
	 * throws ClassCastException. No input value is rejected, and a NaN input gives a NaN result.
	 * Example: a=1, b=2, c=3, x=4, y=5 gives 1 + 8 + 15 = 24.
	 */
	public DataPoint predict(DataPoint obs) throws PredModelException {
		
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		
		x = ((Number) obs.getVal(0)).doubleValue();
		y = ((Number) obs.getVal(1)).doubleValue();
		z = a + (b * x) + (c * y);
		
		dp.setVal(z,0);

		return dp;
	}

	public ArrayList<Object> getConfigs() {

		ArrayList<Object> configs = new ArrayList<Object>();
		configs.add(isDoCalibrate());
		configs.add(a);
		configs.add(b);
		configs.add(c);
		return configs;
	}

	/**
	 * All checks pass before any field is written, so a bad list leaves the current flag and
	 * coefficients in place. Entries 1 to 3 must be Double objects.
	 */
	@SuppressWarnings("unchecked")
	public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {

		this.validateConfigs(configsIn);
		
		this.setDoCalibrate((Boolean)configsIn.get(0));
		this.a = (double) configsIn.get(1);
		this.b = (double) configsIn.get(2);
		this.c = (double) configsIn.get(3);
	}
	
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException{

		// Four entries are required because the list holds the calibrate flag ahead of a, b and c,
		// although configNames lists only three.
		if(configs == null || configs.size() !=  4)
			throw new PluginConfigurationException(this, "Please provide value for all '4' parameters");

		Boolean doCalibrate = (Boolean)configs.get(0);
		if(doCalibrate == null){
			throw new PluginConfigurationException(this, "Please specify Train parameter");
		}

		Double pval = (Double)configs.get(1);
		if(pval == null || Double.isNaN(pval) || Double.isInfinite(pval))
		throw new PluginConfigurationException(this, "Invalid parameter value for a");

		pval = (Double)configs.get(2);
		if(pval == null || Double.isNaN(pval) || Double.isInfinite(pval))
		throw new PluginConfigurationException(this, "Invalid parameter value for b");

		pval = (Double)configs.get(3);
		if(pval == null || Double.isNaN(pval) || Double.isInfinite(pval))
		throw new PluginConfigurationException(this, "Invalid parameter value for c");
   }

	/**
	 * Revalidates the current values, since setA, setB and setC store NaN or infinite numbers
	 * unchecked, and turns a failure into VerifyException.
	 */
	public void verify() throws VerifyException{

		super.verify();

		try {
			this.validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}
	}
	
	/**
	 * Every parameter accepts any Number subtype, and paramName is ignored.
	 */
	public boolean isCompatibleInputType(Class<?> type, String paramName){
		
		return Number.class.isAssignableFrom(type);
	}
}
