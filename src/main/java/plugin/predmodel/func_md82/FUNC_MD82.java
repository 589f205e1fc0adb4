package plugin.predmodel.func_md82;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * Creates a relation z = a + b*ln(x) + c*ln(y) + d*(ln(y))^2
 *
 */
public class FUNC_MD82 extends Relation {

	// Configurable parameters
	private double a;
	private double b;
	private double c;
	private double d;

	/**
	 * These are reset on every predict call and reflect only the latest observation.
	 */
	private double x;
	private double y;
	private double z;

	/**
	 * Instantiates the prediction model by adding types, descriptions and parameters
	 */
	public FUNC_MD82() {
		// Set the type and other attributes
		setRelationType(10082);
		setName("Func_MD82");
		setDesc("z = a + b*ln(x) + c*ln(y) + d*(ln(y))^2");
		setFilename("Func_MD82.c");

		// Define the input parameters
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.add("z");
		inputParamNames.trimToSize();
		ArrayList<Signal> inputSignals = super.getInputSignals();
		inputSignals.ensureCapacity(inputParamNames.size());

		// Define (a)the configurable parameter names and (b)their types.
		ArrayList<String> configNames = super.getConfigNames();
		configNames.add("a");
		configNames.add("b");
		configNames.add("c");
		configNames.add("d");
		configNames.trimToSize();
		// Must stay parallel to configNames, with four names and four types.
		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.trimToSize();

		// Set the default configuration values
		a = 1.0;
		b = 1.0;
		c = 1.0;
		d = 1.0;
	}

	/**
	 * Sets the value for the parameter a
	 * 
	 * @param aIn
	 *            the parameter value
	 */
	public void setA(double aIn) {
		this.a = aIn;
	}

	/**
	 * Returns the value for the parameter a
	 * 
	 * @return the parameter value
	 */
	public double getA() {
		return a;
	}

	/**
	 * Sets the value for the parameter b
	 * 
	 * @param bIn
	 *            the parameter values
	 */
	public void setB(double bIn) {
		this.b = bIn;
	}

	/**
	 * Returns the value for the parameter b
	 * 
	 * @return the parameter value
	 */
	public double getB() {
		return b;
	}

	/**
	 * Sets the value for the parameter c
	 * 
	 * @param cIn
	 *            the parameter value
	 */
	public void setC(double cIn) {
		this.c = cIn;
	}

	/**
	 * Returns the value for the parameter c
	 * 
	 * @return the parameter value
	 */
	public double getC() {
		return c;
	}
	
	/**
	 * Sets the value for the parameter d
	 * 
	 * @param dIn
	 *            the parameter value
	 */
	public void setD(double dIn) {
		this.d = dIn;
	}

	/**
	 * Returns the value for the parameter d
	 * 
	 * @return the parameter value
	 */
	public double getD() {
		return d;
	}

	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException {

		// Create a single-signal data point to store the prediction
		DataPoint dp = new DataPoint(1);
		// The prediction reuses the observation's time stamp.
		dp.setTime(obs.getTime());

		// Get the input value
		x = ((Number) obs.getVal(0)).doubleValue();
		y = ((Number) obs.getVal(1)).doubleValue();
		
		// Validate the input
		if (x > 0 && y > 0) {
			// The last term multiplies ln(y) by itself for the square. With defaults of 1, x=1 and
			// y=e² (about 7.389) give ln(y)=2, so z = 1 + 0 + 2 + 4 = 7.
			z = a + b*Math.log(x) + c*Math.log(y) + d*Math.log(y)*Math.log(y);

			// The inputs are positive, set the predicted value.
			dp.setVal(z, 0);
		} else {
			// The input was invalid - set the predicted value to NaN.
			dp.setVal(Double.NaN, 0);
		}

		return dp;
	}

	@Override
	public ArrayList<Object> getConfigs() {
		// The order is the calibrate flag, then a, b, c and d. This gives five entries, matching
		// the size check in validateConfigs.
		ArrayList<Object> configs = new ArrayList<Object>();
		configs.add(isDoCalibrate());
		configs.add(a);
		configs.add(b);
		configs.add(c);
		configs.add(d);

		return configs;
	}

	@Override
	public void setConfigs(ArrayList<Object> configsIn)
			throws PluginConfigurationException {
		// Check the argument is non-null and matches the expected number of
		// configurations
		validateConfigs(configsIn);

		// Fields change only after the full list validates. Index 1 to 4 maps to a, b, c and d, as
		// in getConfigs.
		setDoCalibrate((Boolean) configsIn.get(0));
		a = (Double) configsIn.get(1);
		b = (Double) configsIn.get(2);
		c = (Double) configsIn.get(3);
		d = (Double) configsIn.get(4);
	}

	/**
	 * This method checks for the supplied configuration argument being null or
	 * empty, or the correct size. It is also checked that each configuration is
	 * a valid, finite Double.
	 */
	private void validateConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {

		// Five entries are needed: the flag plus four coefficients. A list sized for the
		// three-coefficient relations is rejected.
		if (configs == null || configs.size() != 5) {
			throw new PluginConfigurationException(this,
					"Please provide value for all '5' parameters");
		}
		
		// A wrongly typed element throws ClassCastException before any null check.
		Boolean doTrain = (Boolean) configs.get(0);
		if (doTrain == null) {
			throw new PluginConfigurationException(this,
					"Please specify Train parameter");
		}
		
		Double pval = (Double) configs.get(1);
		if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
			// The value passed is null, not a number, or infinite.
			throw new PluginConfigurationException(this,
					"Invalid parameter value for a");

		}
		
		pval = (Double) configs.get(2);
		if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
			// The value passed is null, not a number, or infinite.
			throw new PluginConfigurationException(this,
					"Invalid parameter value for b");

		}
		
		pval = (Double) configs.get(3);
		if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
			// The value passed is null, not a number, or infinite.
			throw new PluginConfigurationException(this,
					"Invalid parameter value for c");

		}
		
		// d gets the same finite check as the other coefficients.
		pval = (Double) configs.get(4);
		if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
			// The value passed is null, not a number, or infinite.
			throw new PluginConfigurationException(this,
					"Invalid parameter value for d");

		}

	}

	@Override
	public void verify() throws VerifyException {
		super.verify();

		try {
			// This checks the stored values, so values set through setA to setD are held to the
			// finite rule here.
			validateConfigs(getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		// This prediction model is only compatible with Numeric inputs.
		return Number.class.isAssignableFrom(type);
	}
}
