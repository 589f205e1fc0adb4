/*
 * Maps one numeric input x through an arctangent curve, y = a + b*(atan((x-c)/d) + PI/2)/PI, whose
 * output lies between a and a+b and passes a + b/2 at x = c. The constructor registers the input
 * names, config names and config types with the Relation base and sets all four coefficients to
 * 1.0. getConfigs and setConfigs exchange a five-element list that holds the calibrate flag first
 * and then a, b, c, d, and validateConfigs checks it in that order. verify runs the same check on
 * the current state, so values stored through the plain setters are caught there. predict
 * evaluates the curve on value 0 of an observation and keeps its timestamp.
 */
package plugin.predmodel.func_8078;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * y = a + (b/PI) * (atan((x-c)/d + PI/2
 */
public class FUNC_8078 extends Relation {

	/** a**/
	private double a;
	/** b**/
	private double b;
	/** c**/
	private double c;
	/** d**/
	private double d;
	/**
	 * Hold the input and result of the latest predict call; no other method in this class reads
	 * them.
	 */
	private double x;
	private double y;

	public FUNC_8078() {

		setRelationType(8078);
		setName("Func_8078");
		setDesc("y = a + (b/PI) * (atan((x-c)/d + PI/2");
		setFilename("Func_8078.c");

		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.trimToSize();

		// Only reserves room for one signal per input name; no signal is added here.
		ArrayList<Signal> inputSignals = super.getInputSignals();
		inputSignals.ensureCapacity(inputParamNames.size());

		// initialize configuration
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

		// default values
		a = 1.0;
		b = 1.0;
		c = 1.0;
		d = 1.0;
	}

	public void setA(double a) {
		this.a = a;
	}

	public double getA() {
		return this.a;
	}

	public void setB(double b) {
		this.b = b;
	}

	public double getB() {
		return this.b;
	}

	public void setC(double c) {
		this.c = c;
	}

	public double getC() {
		return this.c;
	}

	public void setD(double d) {
		this.d = d;
	}

	public double getD() {
		return this.d;
	}

	/**
	 * Worked example with the defaults and x = 1: atan(0) is 0, adding PI/2 and dividing by PI
	 * gives 0.5, so y = 1 + 1*0.5 = 1.5.
	 */
	@Override
	public DataPoint predict(final DataPoint obs) throws PredModelException {
		/* no time support for these relations */
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		x = ((Number) obs.getVal(0)).doubleValue();
		// a zero d would divide by zero, so the result is NaN
		if (this.d != 0) {
			y = a + b * (Math.atan((x - c) / d) + Math.PI / 2) / Math.PI;
			dp.setVal(y, 0);
		} else {
			dp.setVal(Double.NaN, 0);
		}

		return dp;
	}

	@Override
	public ArrayList<Object> getConfigs() {
		// Index 0 is the calibrate flag, so the list has one more entry than configNames;
		// setConfigs reads the same positions back.
		ArrayList<Object> configs = new ArrayList<Object>();
		configs.add(isDoCalibrate());
		configs.add(a);
		configs.add(b);
		configs.add(c);
		configs.add(d);
		return configs;
	}

	@Override
	public void setConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
		// Validation runs before any field is assigned, so a rejected list leaves the previous
		// coefficients and calibrate flag in place.
		validateConfigs(configs);
		setDoCalibrate((Boolean) configs.get(0));
		a = ((Double) configs.get(1)).doubleValue();
		b = ((Double) configs.get(2)).doubleValue();
		c = ((Double) configs.get(3)).doubleValue();
		d = ((Double) configs.get(4)).doubleValue();
	}

	private void validateConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
		if (configs == null || configs.size() != 5) {
			throw new PluginConfigurationException(this,
					"Please provide value for all '5' parameters");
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
		value = (Double) configs.get(3);
		if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
			throw new PluginConfigurationException(this,
					"Invalid parameter value for c");
		}
		value = (Double) configs.get(4);
		if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
			throw new PluginConfigurationException(this,
					"Invalid parameter value for d");
		}
		// value still holds d at this point; zero is refused because predict divides by d.
		if (value == 0) {
			throw new PluginConfigurationException(this,
					"Parameter value for d should be non zero");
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
		// Any Number subtype is accepted whatever the parameter name, matching the Number cast in
		// predict.
		return Number.class.isAssignableFrom(inputType);
	}

}
