/*
 * Implements a single-input prediction relation computing a + b·exp(−x/c) for each observation,
 * with coefficients a, b and c as instance state. The constructor registers metadata, input names
 * and three Double configuration slots with Relation. getConfigs and setConfigs exchange a
 * four-element list ordered as calibrate flag, a, b, c, and validateConfigs checks it in both
 * setConfigs and verify. Validation rejects c = 0. predict also checks c, so a zero set through
 * setC produces NaN rather than a division by zero.
 */
package plugin.predmodel.func_8002;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * This class provides the implementation of Func_8002
 * Relation: y = a +b*exp(-(x/c))
 */
public class FUNC_8002 extends Relation 
{
	private double a;
	private double b;
	private double c;
	private double x;
	/**
	 * x and y are fields overwritten by each predict call, shared by all calls on one instance.
	 */
	private double y;

	public FUNC_8002() 
	{
		setRelationType(8002);
		setName("Func_8002");
		setDesc("y = a + b*exp(-(x/c))");
		setFilename("Func_8002.c");

		// Initialize inputs
		ArrayList<String> inputParamNames = super.getInputParamNames();
		// Two input names are registered, yet predict reads only value index 0.
		inputParamNames.add("x");inputParamNames.add("y");

		inputParamNames.trimToSize();

		ArrayList<Signal> inputSignals = super.getInputSignals();
		// Only capacity is reserved here; no signals are added.
		inputSignals.ensureCapacity(inputParamNames.size());

		// Initialize configuration parameters
		ArrayList<String> configNames = super.getConfigNames();
		String pname;
		pname = "a";configNames.add(pname);
		pname = "b";configNames.add(pname);
		pname = "c";configNames.add(pname);
		configNames.trimToSize();

		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		// One Double type per config name, in the order a, b, c.
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);

		configTypes.trimToSize();

		// The defaults give y = 1 + exp(−x), so x = 0 yields 2.
		a = 1.0;
		b = 1.0;
		c = 1.0;
	}

	/**
	 * @see {@link #a}
	 */
	public void setA(double aIn)
	{
		a = aIn;
	}

	/**
	 * @see {@link #a}
	 */
	public double getA()
	{
		return a;
	}

	/**
	 * @see {@link #b}
	 */
	public void setB(double bIn)
	{
		b = bIn;
	}

	/**
	 * @see {@link #b}
	 */
	public double getB()
	{
		return b;
	}

	/**
	 * @see {@link #c}
	 */
	public void setC(double cIn)
	{
		c = cIn;
	}

	/**
	 * @see {@link #c}
	 */
	public double getC()
	{
		return c;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException 
	{
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		// The timestamp is copied before the value is read, so both branches below return a point
		// carrying the observation's time.
		x = ((Number) obs.getVal(0)).doubleValue();
		// setC bypasses validateConfigs, so c can still be zero here. In that case NaN is emitted
		// instead of computing x/0.
		if(c != 0)
		{
			// For example, a = 2, b = 3, c = 2, x = 4 gives 2 + 3·exp(−2) ≈ 2.406. exp overflows
			// to Infinity once −(x/c) exceeds about 709.
			y = a + b*Math.exp(-(x/c));
			dp.setVal(y, 0);
		}
		else
		{
			dp.setVal(Double.NaN, 0);
		}

		return dp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArrayList<Object> getConfigs() 
	{
		ArrayList<Object> configs = new ArrayList<Object>();
		// The order is flag, a, b, c, which is what setConfigs and validateConfigs index by.
		configs.add(isDoCalibrate());
		configs.add(a);
		configs.add(b);
		configs.add(c);
		return configs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException 
	{
		// Validation precedes assignment, so a rejected list changes nothing.
		validateConfigs(configsIn);
		setDoCalibrate((Boolean) configsIn.get(0));
		a = (Double) configsIn.get(1);
		b = (Double) configsIn.get(2);
		c = (Double) configsIn.get(3);
	}

	/**
	 * Verifies the provided configuration parameters for 
	 * {@linkplain #isDoCalibrate()},
	 * {@linkplain #getA()},
	 * {@linkplain #getB()},
	 * {@linkplain #getC()}
	 * @param configs configurations to validate
	 * @throws PluginConfigurationException
	 */
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException 
	{
		// Exactly 4 entries are required: the flag plus three coefficients.
		if(configs == null || configs.size() != 4)
		{
			throw new PluginConfigurationException(this,"Please provide value for all '"+4+"' parameters");
		}

		String msgSuffix = "Train parameter";
		// A non-Boolean entry throws ClassCastException rather than a configuration exception.
		Boolean doTrain = (Boolean) configs.get(0);
		if(doTrain == null)
		{
			throw new PluginConfigurationException(this,"Please specify " + msgSuffix);
		}

		Double paramValue;
		msgSuffix = "parameter value for a";
		paramValue = (Double) configs.get(1);
		// Rejects null, NaN and ±Infinity. a and b may be zero or negative.
		if(paramValue == null || Double.isNaN(paramValue) || Double.isInfinite(paramValue))
		{
			throw new PluginConfigurationException(this,"Invalid " + msgSuffix);
		}

		msgSuffix = "parameter value for b";
		paramValue = (Double) configs.get(2);
		if(paramValue == null || Double.isNaN(paramValue) || Double.isInfinite(paramValue))
		{
			throw new PluginConfigurationException(this,"Invalid " + msgSuffix);
		}

		msgSuffix = "parameter value for c";
		paramValue = (Double) configs.get(3);
		if(paramValue == null || Double.isNaN(paramValue) || Double.isInfinite(paramValue))
		{
			throw new PluginConfigurationException(this,"Invalid " + msgSuffix);
		}
		else
		{
			// c must also be nonzero because predict divides by it. The comparison unboxes to
			// double, so −0.0 is rejected as well.
			if(paramValue == 0)
			{
				throw new PluginConfigurationException(this,"Parameter value for c should be non zero");
			}
		}

	}

	@Override
	public void verify() throws VerifyException 
	{
		super.verify();
		// Runs the base checks first, then validates the current field values, wrapping a
		// configuration failure in a VerifyException.
		try
		{
			// validate configurations
			validateConfigs(getConfigs());
		}
		catch(PluginConfigurationException fe)
		{
			throw new VerifyException(this,fe);
		}
	}

			/**
			 * Any Number subtype is accepted for any input name, matching the Number cast in
			 * predict.
			 */
			@Override
			public boolean isCompatibleInputType(Class<?> type, String paramName) 
			{
				return Number.class.isAssignableFrom(type);
			}

	}
