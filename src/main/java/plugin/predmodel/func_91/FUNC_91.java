/*
 * Computes y = sqrt(a + b/x^3) for one numeric input, with configurable a and b that both default
 * to 1.0. Construction registers the input names and two Double config slots with the Relation
 * base. Configs travel as a three-element list with the calibrate flag first, and validateConfigs
 * checks that list in setConfigs and, through getConfigs, in verify. predict reads value 0 of an
 * observation, keeps its time and returns a one-value DataPoint.
 */
package plugin.predmodel.func_91;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * This relation is calculated as y = (a+ b/x^3)^0.5 where a, b are parameter
 * values which should be configured and x is the input value.
 *
 */
public class FUNC_91 extends Relation {
	/** a**/
	private double a;
	/** b**/
	private double b;
	/**
	 * Hold the input and result of the latest predict call; no other method here reads them.
	 */
	private double x;
	private double y;

	public FUNC_91() {

		setRelationType(91);
		setName("Func_91");
		setDesc("y = (a+ b/x^3)^0.5");
		setFilename("Func_91.c");

		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.trimToSize();

		ArrayList<Signal> inputSignals = super.getInputSignals();
		inputSignals.ensureCapacity(inputParamNames.size());

		// initialize configuration
		ArrayList<String> configNames = super.getConfigNames();
		configNames.add("a");
		configNames.add("b");
		configNames.trimToSize();

		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.trimToSize();

		// default values
		a = 1.0;
		b = 1.0;
	}

	public void setA(double a) {
		this.a = a;
	}

	public double getA() {
		return a;
	}

	public void setB(double b) {
		this.b = b;
	}

	public double getB() {
		return b;
	}

	@Override
	public DataPoint predict(final DataPoint obs) throws PredModelException {
		/* no time support for these relations */
		x = ((Number) obs.getVal(0)).doubleValue();
		// With the defaults, x = 1 gives sqrt(2), about 1.414, and x = -1 gives sqrt(0) = 0.
		// Because x^3 keeps the sign of x, the value under the root can be negative, and Math.sqrt
		// then yields NaN. At x = 0, a positive b gives positive infinity and any other b gives
		// NaN.
		y = Math.sqrt(a + b / (x * x * x));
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
	public void setConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
		// Validation throws before any state changes, so a rejected list keeps the old a, b and
		// calibrate flag.
		validateConfigs(configs);
		setDoCalibrate((Boolean) configs.get(0));
		a = ((Double) configs.get(1)).doubleValue();
		b = ((Double) configs.get(2)).doubleValue();
	}

	private void validateConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
		// Three entries: the calibrate flag, then a and b in configNames order.
		if (configs == null || configs.size() != 3) {
			throw new PluginConfigurationException(this,
					"Please provide value for all '3' parameters");
		}

		Boolean doTrain = (Boolean) configs.get(0);
		if (doTrain == null) {
			throw new PluginConfigurationException(this,
					"Please specify Train parameter");
		}

		Double value = (Double) configs.get(1);
		if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
			throw new PluginConfigurationException(this,
					"Invalid parameter value for a");
		}

		value = (Double) configs.get(2);
		if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
			throw new PluginConfigurationException(this,
					"Invalid parameter value for b");
		}
	}

	@Override
	public void verify() throws VerifyException {
		super.verify();
		try {
			validateConfigs(getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}
	}

	@Override
	public boolean isCompatibleInputType(Class<?> inputType, String paramName) {
		// Any Number subtype passes whatever the parameter name, matching the Number cast in
		// predict.
		return Number.class.isAssignableFrom(inputType);
	}

}
