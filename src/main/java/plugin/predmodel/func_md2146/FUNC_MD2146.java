/*
 * Predicts one output z from numeric inputs x and y as an offset a plus b times two exponential
 * decays, exp(-x/c) and exp(-y/d), with all four coefficients starting at 1. The constructor
 * registers the input names, config names and config types with the superclass lists. getConfigs
 * and setConfigs exchange a five-entry list with the calibrate flag at index 0 and a to d at
 * indexes 1 to 4. validateConfigs enforces that layout and also rejects zero for c and d, both in
 * setConfigs and from verify. predict does its own zero check, which matters since setC and setD
 * skip validation.
 */
package plugin.predmodel.func_md2146;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * Prediction model computing z = a + b*exp(-x/c)*exp(-y/d) from the inputs x and y.
 */
public class FUNC_MD2146 extends Relation {

	private double a;//parameter a in co-efficient
	private double b;//parameter b in co-efficient
	private double c;
	private double d;
	/**
	 * Overwritten on every predict call, x, y and z hold only the latest inputs and result.
	 */
	private double x;
	private double y;
	private double z;

	public FUNC_MD2146() {
		setRelationType(12146);
		setName("Func_MD2146");
		setDesc("z = a + b*exp(-x/c)* exp(-y/d)");
		setFilename("Func_MD2146.c");
		

		// methods from super that setup IO from our model
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.add("z");
		inputParamNames.trimToSize();

		ArrayList<Signal> inputSignals = super.getInputSignals();
		inputSignals.ensureCapacity(inputParamNames.size());

		// setup our configuration fields
		ArrayList<String> configNames = super.getConfigNames();
		configNames.add("a");
		configNames.add("b");
		configNames.add("c");
		configNames.add("d");
		configNames.trimToSize();

		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.trimToSize();

		//we make certain they have default/seed values.
		this.a = 1;
		this.b = 1;
		this.c = 1;
		this.d = 1;

	}

	public void setA(double aIn){
		this.a = aIn;
	}

	public double getA(){
		return this.a;
	}

	public void setB(double bIn){
		this.b = bIn;
	}

	public double getB(){
		return this.b;
	}

	public void setC(double cIn){
		this.c = cIn;
	}

	public double getC(){
		return this.c;
	}
	
	public void setD(double dIn){
		this.d = dIn;
	}

	public double getD(){
		return this.d;
	}

	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException {

		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		
		// The first two values must be numbers. Null throws NullPointerException.
		x = ((Number) obs.getVal(0)).doubleValue();
		y = ((Number) obs.getVal(1)).doubleValue();

		// Only an exact zero is caught; a negative exponent can still overflow, so x=-1000 with
		// c=1 gives exp(1000), which is infinite.
		if (c !=0 && d !=0 ){
		
		z = a + b*Math.exp(-x/c)* Math.exp(-y/d);
		
		dp.setVal(z, 0);
		}
		else {
			dp.setVal(Double.NaN, 0); // could not be calculated because of division by zero
		}

		return dp;

	}

	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();

		configs.add(this.isDoCalibrate());
		configs.add(this.a);
		configs.add(this.b);
		configs.add(this.c);
		configs.add(this.d);

		return configs;
	}

	@Override
	public void setConfigs(ArrayList<Object> configsIn)
			throws PluginConfigurationException {
		// All checks run before any assignment, so a rejected list leaves the flag and
		// coefficients unchanged.
		this.validateConfigs(configsIn);

		this.setDoCalibrate((boolean)configsIn.get(0));
		this.a = (double)configsIn.get(1);
		this.b = (double)configsIn.get(2);
		this.c = (double)configsIn.get(3);
		this.d = (double)configsIn.get(4);
	}

	private void validateConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
		// Entry types are checked only by casts, so an Integer at indexes 1 to 4 throws
		// ClassCastException rather than PluginConfigurationException.
		if (configs == null || configs.size() != 5)
			throw new PluginConfigurationException(this,
			"Please provide value for all '5' parameters");

		Boolean doTrain = (Boolean) configs.get(0);
		if (doTrain == null)
			throw new PluginConfigurationException(this,
			"Please specify Train parameter");

		Double value = (Double) configs.get(1);
		if (value == null || value.isNaN() || value.isInfinite())
			throw new PluginConfigurationException(this,
			"Invalid parameter value for a");

		value = (Double) configs.get(2);
		if (value == null || value.isNaN() || value.isInfinite())
			throw new PluginConfigurationException(this,
			"Invalid parameter value for b");
		
		value = (Double) configs.get(3);
		if (value == null || value.isNaN() || value.isInfinite())
			throw new PluginConfigurationException(this,
			"Invalid parameter value for c");
		// The value is unboxed here, and -0.0 == 0 holds, so negative zero is rejected too.
		if (value == 0) // Exception for Zero value
				throw new PluginConfigurationException(this, 
				"Parameter value for c must be non zero");
		
		value = (Double) configs.get(4);
		if (value == null || value.isNaN() || value.isInfinite())
			throw new PluginConfigurationException(this,
			"Invalid parameter value for d");
		if (value == 0) // Exception for Zero value
			throw new PluginConfigurationException(this, 
			"Parameter value for d must be non zero");
	}

	@Override
	public void verify() throws VerifyException {
		super.verify();

		try {
			// Sends the current state through the same checks, catching zero, NaN or infinite
			// values set through setA to setD.
			this.validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException pce) {
			throw new VerifyException(this, pce);
		}
	}

	/**
	 * paramName is ignored, so any Number subtype is accepted for every input and predict converts
	 * it with doubleValue.
	 */
	@Override
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		// we can work with any numerical data, but will produce double type
		return Number.class.isAssignableFrom(type);
	}
}
