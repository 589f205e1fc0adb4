/*
 * Evaluates y = a + b·x³ as a two-coefficient relation of type 7. The constructor appends inputs x
 * and y and Double configs a and b (default 1.0) to the parent's lists. predict reads value 0 of
 * each observation. Settings move as a three-element list of calibrate flag, a and b, checked in
 * setConfigs and again in verify.
 */
package plugin.predmodel.func_7;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

public class FUNC_7 extends Relation {
	
	private double a, b, x, y;
	
	public FUNC_7() {
		super();
		setRelationType(7);
		setName("Func_7");
		setDesc("y = a + bx^3");
		setFilename("Func_7.c");
		ArrayList<String> inputParamNames = super.getInputParamNames();
		inputParamNames.add("x");
		inputParamNames.add("y");
		inputParamNames.trimToSize();
		ArrayList<Signal> inputSignals = super.getInputSignals();
		// Reserves capacity for one signal per input name, two here.
		inputSignals.ensureCapacity(inputParamNames.size());
		ArrayList<String> configNames = super.getConfigNames();
		configNames.add("a");
		configNames.add("b");
		configNames.trimToSize();
		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.trimToSize();
		// With these defaults, x = 2 predicts 1 + 8 = 9 and x = -2 predicts -7; the odd power
		// keeps the sign of x.
		a = 1.0;
		b = 1.0;
		
	}
	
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

	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException {
		// Any Number at index 0 is converted to double; isCompatibleInputType admits the same
		// types.
		x = ((Number) obs.getVal(0)).doubleValue();
		y = a + b * x * x * x;
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		dp.setVal(y, 0);

		return dp;
	}
	
	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
		// Position matters: the flag comes first, then a, then b.
		configs.add(isDoCalibrate());
		configs.add((Double)a);
		configs.add((Double)b);
		return configs;
	}
	
	@Override
	public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException {
		// Nothing is assigned until every check passes.
		validateConfigs(configsIn);
		setDoCalibrate(((Boolean)configsIn.get(0)));
		a = (Double)configsIn.get(1);
		b = (Double)configsIn.get(2);
	}	
	
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		// Rejecting null or any size other than three keeps the later get calls in range.
		if ((configs == null) || (configs.size() != 3)) {
			throw new PluginConfigurationException(this, "Please provide value for all '" + 3 + "' parameters");
		} else {
			Boolean doTrain = (Boolean)configs.get(0);
			if (doTrain == null) {
				throw new PluginConfigurationException(this, "Please specify Train parameter");
			}			
			Double pval = (Double)configs.get(1);
			if ((pval == null) || Double.isNaN(pval) || Double.isInfinite(pval)) {
				throw new PluginConfigurationException(this, "Invalid parameter value for a");
			}
			pval = (Double)configs.get(2);
			if ((pval == null) || Double.isNaN(pval) || Double.isInfinite(pval)) {
				throw new PluginConfigurationException(this, "Invalid parameter value for b");
			}
		}		
	}

	@Override
	public void verify() throws VerifyException {
		super.verify();
		try {
			// setA and setB accept NaN or infinities unchecked, so verify runs the checks again on
			// the current values and wraps any failure in a VerifyException.
			validateConfigs(getConfigs());
		} catch (PluginConfigurationException e) {
			throw new VerifyException(this, e);
		}
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		return Number.class.isAssignableFrom(type);
	}

}
