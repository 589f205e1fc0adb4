package plugin.predmodel.func_4420;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * FUNC_4420.java
 *
 * 
 *         y = a + bx +cx^2 + dx^0.5 + e/x
 * 
 */
public class FUNC_4420 extends Relation {

	private double a;
	private double b;
	private double c;
	private double d;
	private double e;
	/**
	 * x and y are written on every predict call and keep the last input and result.
	 */
	private double x;
	private double y;

	/**
	 * Constructor.
	 */
	public FUNC_4420() {
		// Super constructor must ALWAYS be called.
		super();

		// Model info...
		setRelationType(4420);
		setName("Func_4420");
		setDesc("y = a + bx +cx^2 + dx^0.5 + e/x");
		setFilename("Func_4420.c");

		// Defining inputs
		// Input names
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.trimToSize();

		// Input signals
		ArrayList<Signal> inputSignals = super.getInputSignals();
		// Reserves room for one signal per input name without adding any entries.
		inputSignals.ensureCapacity(inputParamNames.size());

		// Defining configurations
		// Config names
		ArrayList<String> configNames = super.getConfigNames();
		// Only the five coefficients are named here. The calibrate flag that leads the getConfigs
		// list has no name or type entry.
		configNames.add("a");
		configNames.add("b");
		configNames.add("c");
		configNames.add("d");
		configNames.add("e");
		configNames.trimToSize();

		// Config types
		// These may be numeric values, boolean values, enumerations or text values
		// and must match types in the UI
		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.trimToSize();

		// Default configurations...
		// Can't provide a "proper" default here as that depends on the data. Provide
		// something that is correct.
		a = 1;
		b = 1;
		c = 1;
		d = 1;
		e = 1;
	}

	// Setters and Getters
	public void setA(double aIn) {
		a = aIn;
	}

	public double getA() {
		return a;
	}

	public void setB(double bIn) {
		b = bIn;
	}

	public double getB() {
		return b;
	}

	public void setC(double cIn) {
		c = cIn;
	}

	public double getC() {
		return c;
	}

	public void setD(double dIn) {
		d = dIn;
	}

	public double getD() {
		return d;
	}

	public void setE(double eIn) {
		e = eIn;
	}

	public double getE() {
		return e;
	}

	// ============================= FUNCTIONS FOR THE ALGORITHM CALLS
	// ==========================

	/**
	 * The runtime engine that will be making "predictions". Best practice is to do
	 * as much as possible in setConfigs so this can be pure computation
	 * 
	 */
	@Override
	public com.solralia.core.daccess.DataPoint predict(com.solralia.core.daccess.DataPoint obs) throws PredModelException {

		// One output value, stamped with the observation's time.
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());

		// Populate inputs
		x = (Double) (obs.getVal(0));

		// Check that x is positive (square root and division by x)
		if(x>0)
		{
			// Compute predictions
			y = a + b * x + c * x * x + d * Math.sqrt(x) + e / x;  // Append any additional explanations to the model here
			
			// With the default coefficients a..e = 1 and x = 4: 1 + 4 + 16 + 2 + 0.25 = 23.25.
			dp.setVal(y,0);
		}
		else {
			// x of zero or below lands here: the square root of a negative is NaN and e/x would
			// divide by zero. A NaN x also fails x > 0.
			dp.setVal(Double.NaN,0);
		}
		return dp;
	}

	@Override
	public ArrayList<Object> getConfigs() {

		ArrayList<Object> configs = new ArrayList<Object>();

		// Add configs in order
		configs.add(isDoCalibrate());
		// Index 0 is the calibrate flag, so a..e sit at 1..5. setConfigs and validateConfigs read
		// these same positions.
		configs.add(a);
		configs.add(b);
		configs.add(c);
		configs.add(d);
		configs.add(e);
		return configs;
	}

	/**
	 * Set the parameters (and implicitly have any predict-velocitizing code
	 * initialized within this call) that affect the prediction and fit of the model
	 * for a given 'run'
	 */
	@Override
	public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {

		// Validation runs before any field is assigned, so a rejected list leaves the flag and all
		// coefficients unchanged.
		this.validateConfigs(configsIn);
		// Load
		this.setDoCalibrate((Boolean) configsIn.get(0));
		this.a = (double) (configsIn.get(1));
		this.b = (double) (configsIn.get(2));
		this.c = (double) (configsIn.get(3));
		this.d = (double) (configsIn.get(4));
		this.e = (double) (configsIn.get(5));
	}

	/**
	 *
	 * @param configs The set of configs passed in (generally by the setConfigs
	 *                method in a Faultanalysis/plugin) that is to be validated.
	 * @throws PluginConfigurationException Thrown if configs fail validation.
	 */
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

		// The calibrate flag plus five coefficients. A null list or any other size is rejected.
		int parameters = 6;
		// Check each config value for null or invalids, throw message on fail.
		if (configs != null && configs.size() == parameters) {
			// false, true = 0,1, doCalibrate
			Boolean doTrain = (Boolean) configs.get(0);
			if (doTrain == null) {
				throw new PluginConfigurationException(this, "Please specify train parameter");
			}

			// a,b,c,d,e
			Double pval = (Double) configs.get(1);
			// Rejects null, NaN and both infinities, because such a coefficient would carry into
			// every prediction. Elements must be Double, since the cast accepts no other Number
			// type.
			if (pval != null && !Double.isNaN(pval) && !Double.isInfinite(pval)) {
			} else {
				throw new PluginConfigurationException(this, "Invalid parameter value for a");
			}
			
			pval = (Double) configs.get(2);
			if (pval != null && !Double.isNaN(pval) && !Double.isInfinite(pval)) {
			} else {
				throw new PluginConfigurationException(this, "Invalid parameter value for b");
			}
			
			pval = (Double) configs.get(3);
			if (pval != null && !Double.isNaN(pval) && !Double.isInfinite(pval)) {
			} else {
				throw new PluginConfigurationException(this, "Invalid parameter value for c");
			}
			
			pval = (Double) configs.get(4);
			if (pval != null && !Double.isNaN(pval) && !Double.isInfinite(pval)) {
			} else {
				throw new PluginConfigurationException(this, "Invalid parameter value for d");
			}
			
			pval = (Double) configs.get(5);
			if (pval != null && !Double.isNaN(pval) && !Double.isInfinite(pval)) {
			} else {
				throw new PluginConfigurationException(this, "Invalid parameter value for e");
			}

		} else {
			throw new PluginConfigurationException(this,
					"Please provide value for all \'" + parameters + "\' parameters");
		}

	}

	/**
	 * Perform validation of the parameters in the relation before execution.
	 */
	@Override
	public void verify() throws VerifyException {

		super.verify();

		try {
			// Re-checks the current fields, which also covers values set through setA..setE, since
			// those setters do no checks.
			this.validateConfigs(getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		// We can live with either numeric types
		return Number.class.isAssignableFrom(type);
	}
}
