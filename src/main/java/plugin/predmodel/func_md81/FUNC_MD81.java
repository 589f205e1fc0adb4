package plugin.predmodel.func_md81;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * Creates a  relation z = a + b*ln(x) + c*ln(y)
 * 
 */
public class FUNC_MD81 extends Relation {

	// Configurable parameters
	private double a;
	private double b;
	private double c;

	/**
	 * These are replaced on each predict call and keep only the latest values.
	 */
	private double x;
	private double y;
	private double z;

	/**
	 * Instantiates the prediction model by adding types, descriptions and parameters
	 */
	public FUNC_MD81() {
		// Set the type and other attributes
		setRelationType(10081);
		setName("Func_MD81");
		setDesc("z = a + b*ln(x) + c*ln(y)");
		setFilename("Func_MD81.c");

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
		configNames.trimToSize();
		// One Double.class entry per configNames entry, in matching order.
		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.trimToSize();

		// Set the default configuration values
		a = 1.0;
		b = 1.0;
		c = 1.0;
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

	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException {

		// Create a single-signal data point to store the prediction
		DataPoint dp = new DataPoint(1);
		// The output keeps the input observation's time.
		dp.setTime(obs.getTime());

		// Get the input value
		x = ((Number) obs.getVal(0)).doubleValue();
		y = ((Number) obs.getVal(1)).doubleValue();
		// Validate the input
		if (x > 0 && y > 0) {
			// With the defaults a=b=c=1, x=1 and y=1 give z = 1 + 0 + 0 = 1. Both x and y are
			// checked before the logs are taken.
			z = a + b*Math.log(x) + c*Math.log(y);

			// The input is positive, set the predicted value.
			dp.setVal(z, 0);
		} else {
			// The input was invalid - set the predicted value to NaN.
			dp.setVal(Double.NaN, 0);
		}

		return dp;
	}

	@Override
	public ArrayList<Object> getConfigs() {
		// The layout is the calibrate flag, then a, b and c. Adding a coefficient means updating
		// setConfigs, validateConfigs and the size check together.
		ArrayList<Object> configs = new ArrayList<Object>();
		configs.add(isDoCalibrate());
		configs.add(a);
		configs.add(b);
		configs.add(c);

		return configs;
	}

	@Override
	public void setConfigs(ArrayList<Object> configsIn)
			throws PluginConfigurationException {
		// Check the argument is non-null and matches the expected number of
		// configurations
		validateConfigs(configsIn);

		// Nothing is assigned until validateConfigs has accepted the whole list. Positions match
		// getConfigs.
		setDoCalibrate((Boolean) configsIn.get(0));
		a = (Double) configsIn.get(1);
		b = (Double) configsIn.get(2);
		c = (Double) configsIn.get(3);
	}

	/**
	 * This method checks for the supplied configuration argument being null or
	 * empty, or the correct size. It is also checked that each configuration is
	 * a valid, finite Double.
	 */
	private void validateConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {

		// The size is one flag plus three coefficients.
		if (configs == null || configs.size() != 4) {
			throw new PluginConfigurationException(this,
					"Please provide value for all '4' parameters");
		}
		
		// A non-Boolean element here throws ClassCastException, not PluginConfigurationException.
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

	}

	@Override
	public void verify() throws VerifyException {
		super.verify();

		try {
			// This revalidates the values as stored, including any set directly through setA, setB
			// or setC.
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
