/*
 * Evaluates the fixed-form model z = a + b*x + c*y + d*y^2 + e*y^3 + f*y^4 + g*y^5 as a plugin
 * relation. The constructor registers input and coefficient names with the Relation base and marks
 * the relation uncalibrated. getConfigs and setConfigs exchange an eight-entry list: the calibrate
 * flag, then a through g. predict turns each observation into a single output point.
 * validateConfigs protects both setConfigs and verify, so values stored through the unchecked
 * setters are only rejected when verify runs.
 */
package plugin.predmodel.func_md5;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_MD5 extends Relation {

	/**
	 * Polynomial coefficients, one per power of y plus a and b; each must be finite to pass
	 * validateConfigs.
	 */
	private double a;
	private double b;
	private double c;
	private double d;
	private double e;
	private double f;
	private double g;

	/**
	 * Scratch fields for the latest predict call; each call overwrites them, so concurrent calls
	 * on one instance share them.
	 */
	private double x;
	private double y;
	private double z;

	public FUNC_MD5() {

		this.setRelationType(10005);
		this.setName("Func_MD5");
		this.setDesc("z = a + b*x + c*y + d*y^2 + e*y^3 + f*y^4 + g*y^5");
		this.setFilename("Func_MD5.c");

		// Names are appended to lists owned by the base class; trimToSize only trims spare
		// capacity.
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.add("z");
		inputParamNames.trimToSize();

		ArrayList<Signal> inputSignals = super.getInputSignals();
		inputSignals.ensureCapacity(inputParamNames.size());

		// Only the seven coefficients are named here, while getConfigs prepends the calibrate
		// flag, giving eight entries.
		ArrayList<String> configNames = super.getConfigNames();
		configNames.add("a");
		configNames.add("b");
		configNames.add("c");
		configNames.add("d");
		configNames.add("e");
		configNames.add("f");
		configNames.add("g");
		configNames.trimToSize();

		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.trimToSize();

		// With these defaults, x = 2 and y = 3 give z = 1 + 2 + 3 + 9 + 27 + 81 + 243 = 366.
		a = 1.0;
		b = 1.0;
		c = 1.0;
		d = 1.0;
		e = 1.0;
		f = 1.0;
		g = 1.0;
		this.setCalibrated(false);

	}

	/**
	 * No range checks happen in the setters; NaN or infinity is stored as given and surfaces only
	 * in verify.
	 */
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

	public void setF(double fIn) {
		f = fIn;
	}

	public double getF() {
		return f;
	}

	public void setG(double gIn) {
		g = gIn;
	}

	public double getG() {
		return g;
	}

	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException {

		// The output carries one value at index 0 and copies the observation's time.
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		// Only values 0 and 1 of obs are read, as x and y; a non-numeric value throws
		// ClassCastException at the cast.
		x = ((Number) obs.getVal(0)).doubleValue();
		y = ((Number) obs.getVal(1)).doubleValue();

		// Powers of y are built by repeated multiplication, so large y can overflow to infinity in
		// the result.
		z = a + b * x + c * y + d * y * y + e * y * y * y + f * y * y * y * y + g * y * y * y * y * y;
		dp.setVal(z, 0);
		return dp;
	}

	@Override
	public ArrayList<Object> getConfigs() {

		// Index order must match setConfigs and validateConfigs: flag at 0, coefficients a to g at
		// 1 to 7.
		ArrayList<Object> configs = new ArrayList<Object>();

		configs.add(this.isDoCalibrate());
		configs.add(a);
		configs.add(b);
		configs.add(c);
		configs.add(d);
		configs.add(e);
		configs.add(f);
		configs.add(g);

		return configs;
	}

	@Override
	public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {

		// Checking the whole list first means a bad entry leaves every field untouched rather than
		// half-updated.
		this.validateConfigs(configsIn);

		this.setDoCalibrate((Boolean) configsIn.get(0));
		a = (Double) configsIn.get(1);
		b = (Double) configsIn.get(2);
		c = (Double) configsIn.get(3);
		d = (Double) configsIn.get(4);
		e = (Double) configsIn.get(5);
		f = (Double) configsIn.get(6);
		g = (Double) configsIn.get(7);
	}

	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

		// Null or a list of any length other than eight is rejected before indexing, which keeps
		// the get calls in range.
		if (configs == null || configs.size() != 8) {
			throw new PluginConfigurationException(this, "Please provide value for all '8' parameters");
		}

		// Elements are cast before the null check, so an entry of the wrong type throws
		// ClassCastException instead of a configuration error.
		Boolean doTrain = (Boolean) configs.get(0);
		if (doTrain == null) {
			throw new PluginConfigurationException(this, "Please specify Train parameter");
		}

		Double pval = (Double) configs.get(1);
		// Each coefficient must be non-null and finite; an infinite value at index 7, for example,
		// is reported as an invalid g.
		if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for a");
		}

		pval = (Double) configs.get(2);
		if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for b");
		}

		pval = (Double) configs.get(3);
		if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for c");
		}

		pval = (Double) configs.get(4);
		if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for d");
		}

		pval = (Double) configs.get(5);
		if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for e");
		}

		pval = (Double) configs.get(6);
		if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for f");
		}

		pval = (Double) configs.get(7);
		if (pval == null || Double.isNaN(pval) || Double.isInfinite(pval)) {
			throw new PluginConfigurationException(this, "Invalid parameter value for g");
		}
	}

	@Override
	public void verify() throws VerifyException {

		super.verify();

		try {

			// The list is rebuilt from the live fields, so this catches bad values stored through
			// the setters; the configuration error becomes the cause of a VerifyException.
			this.validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		// Any Number subtype is allowed for every parameter name, in line with the Number casts in
		// predict.
		return Number.class.isAssignableFrom(type);
	}

}
