package plugin.predmodel.func_md21;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * Prediction model computing z = a + b*x + c*(x^2) + d*ln(y) from the inputs x and y.
 */
public class FUNC_MD21 extends Relation {

	private double a;//parameter a in co-efficient
	private double b;//parameter b in co-efficient
	private double c;
	private double d;
	private double x;
	private double y;
	private double z;

	/**
	 * Registers x, y and z as parameter names and a to d as Double configs. The seeds of 1 are
	 * finite, so verify passes on a fresh instance.
	 */
	public FUNC_MD21() {
		setRelationType(10021);
		setName("Func_MD21");
		setDesc("z = a + b*x + c*(x^2) + d*ln(y)");
		setFilename("Func_MD21.c");
		

		// methods from super that setup IO from our model
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.add("z");
		inputParamNames.trimToSize();

		ArrayList<Signal> inputSignals = super.getInputSignals();
		// Reserves room only; no signals are added here.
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
		
		// The first two values must be Numbers. Another type makes the cast throw
		// ClassCastException, and null throws NullPointerException.
		x = ((Number)obs.getVal(0)).doubleValue();
		y = ((Number)obs.getVal(1)).doubleValue();

		// A NaN y fails this test and yields NaN. A y of 0 also fails, since its log is not
		// finite.
		if (y>0){
		

		// Example with all coefficients 1, x = 2, y = 1: z = 1 + 2 + 4 + 0 = 7.
		z = a + b*x + c*x*x + d * Math.log(y);
		
		dp.setVal(z, 0);
		}
		else {
			dp.setVal(Double.NaN, 0); // could not be calculated because of invalid log argument
		}

		return dp;

	}

	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();

		// Order must match setConfigs: index 0 is the calibrate flag, then a to d, five entries in
		// all.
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
		// Runs before any assignment, so a rejected list leaves the flag and coefficients
		// unchanged.
		this.validateConfigs(configsIn);

		this.setDoCalibrate((boolean)configsIn.get(0));
		this.a = (double)configsIn.get(1);
		this.b = (double)configsIn.get(2);
		this.c = (double)configsIn.get(3);
		this.d = (double)configsIn.get(4);
	}

	/**
	 * Rejects null or wrong-sized lists, a null flag, and null, NaN or infinite coefficients. An
	 * entry of the wrong type throws ClassCastException instead.
	 */
	private void validateConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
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
		
		
		value = (Double) configs.get(4);
		if (value == null || value.isNaN() || value.isInfinite())
			throw new PluginConfigurationException(this,
			"Invalid parameter value for d");
	}

	@Override
	public void verify() throws VerifyException {
		super.verify();

		try {
			// The setters skip validation, so this checks the values currently held.
			this.validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException pce) {
			throw new VerifyException(this, pce);
		}
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		// we can work with any numerical data, but will produce double type
		return Number.class.isAssignableFrom(type);
	}
}
