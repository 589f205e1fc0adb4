/*
 * Implements the cubic relation y = a + b·x + c·x³, with a, b and c all defaulting to 1.0.
 * Settings move as a four-entry list of calibrate flag, a, b and c. setConfigs validates the whole
 * list before assigning, and getConfigs rebuilds the list from the fields. After the superclass
 * checks, verify reapplies the validation to those rebuilt values. predict converts the first
 * observation value to double and returns a single-value DataPoint carrying the observation's
 * time.
 */
package plugin.predmodel.func_1006;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_1006 extends Relation {

	private double a;
	private double b;
	private double c;
	private double x;
	/**
	 * Scratch values for predict, replaced on each call; the result never depends on what they
	 * held before.
	 */
	private double y;

	public FUNC_1006() {
		setRelationType(1006);
		setName("Func_1006");
		setDesc("y = a + bx +cx^3");
		setFilename("Func_1006.c");
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.trimToSize();
		ArrayList<Signal> inputSignals = super.getInputSignals();
		inputSignals.ensureCapacity(inputParamNames.size());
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
		a = 1.0;
		b = 1.0;
		c = 1.0;
		
	}

	/**
	 * These setters skip validation, so a non-finite coefficient set here surfaces only when
	 * verify runs.
	 */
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

	public void setC(double c) {
		this.c = c;
	}

	public double getC() {
		return c;
	}

	@Override
	public DataPoint predict(DataPoint obs)	throws PredModelException {
		x = ((Number) obs.getVal(0)).doubleValue();
		// The cube is written as x*x*x and keeps the sign of x. With the defaults, x = 2 gives 1 +
		// 2 + 8 = 11, while x = -2 gives 1 - 2 - 8 = -9.
		y = a + b*x + c*x*x*x;
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		dp.setVal(y, 0);
		return dp;

	}

	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
		configs.add(super.isDoCalibrate());
		configs.add(Double.valueOf(a));
		configs.add(Double.valueOf(b));
		configs.add(Double.valueOf(c));
		return configs;
	}

	@Override
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		validateConfigs(configs);
		this.setDoCalibrate((Boolean) configs.get(0)); 

		this.a = ((Double) configs.get(1)).doubleValue();
		this.b = ((Double) configs.get(2)).doubleValue();
		this.c = ((Double) configs.get(3)).doubleValue();
	}

	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		Double pval;

		// The size must be exactly four, one flag plus three coefficients, matching the layout
		// getConfigs produces.
		if ((configs == null)||(configs.size() != 4)) throw new PluginConfigurationException(this, "Please provide value for all '4' parameters");
		Boolean doCalibrate = (Boolean) configs.get(0);
		if (doCalibrate == null) throw new PluginConfigurationException(this, "Please specify Train parameter");

		pval = ((Double) configs.get(1));
		if ((pval == null)||Double.isNaN(pval)||Double.isInfinite(pval)) throw new PluginConfigurationException(this, "Invalid parameter value for a");
		pval = ((Double) configs.get(2));
		if ((pval == null)||Double.isNaN(pval)||Double.isInfinite(pval)) throw new PluginConfigurationException(this, "Invalid parameter value for b");
		// Null, NaN and both infinities are rejected for c as for a and b, so a call that returns
		// means all three coefficients are finite.
		pval = ((Double) configs.get(3));
		if ((pval == null)||Double.isNaN(pval)||Double.isInfinite(pval)) throw new PluginConfigurationException(this, "Invalid parameter value for c");
	}

	/* (non-Javadoc)
	 * @see plugin.predmodel.Relation#verify()
	 */
	@Override
	public void verify() throws VerifyException {
		super.verify();
		try {
			this.validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException e) {
			throw new VerifyException(this, e);
		}
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type, String inputParamName) {
		return Number.class.isAssignableFrom(type);
	}



}
