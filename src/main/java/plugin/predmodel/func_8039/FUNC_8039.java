/*
 * Implements a single-input prediction relation computing a + b·exp(−0.5·(|x−c|/d)^e) for each
 * observation, with coefficients a to e as instance state. The constructor registers metadata,
 * input names and five Double configuration slots with Relation. getConfigs and setConfigs
 * exchange a six-element list ordered as calibrate flag, a, b, c, d, e. setConfigs and verify both
 * pass that list through validateConfigs, which requires d to be nonzero. predict repeats the d
 * check so that a zero set through setD yields NaN.
 */
package plugin.predmodel.func_8039;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * This class provides the implementation of Func_8039
 * Relation: y = a +b*exp (-0.5 *((abs(x-c)/d)^e)
 */
public class FUNC_8039 extends Relation 
{
	private double a;
	private double b;
	private double c;
	private double d;
	private double e;
	private double x;
	/**
	 * x and y are fields rewritten by each predict call, so calls on one instance share them.
	 */
	private double y;

	public FUNC_8039() 
	{
		setRelationType(8039);
		setName("Func_8039");
		setDesc("y = a + b*exp(-0.5*(abs(x - c)/d)^e)");
		setFilename("Func_8039.c");

		// Initialize inputs
		ArrayList<String> inputParamNames = super.getInputParamNames();
		// Two input names are registered, but predict uses only value index 0.
		inputParamNames.add("x");inputParamNames.add("y");

		inputParamNames.trimToSize();

		ArrayList<Signal> inputSignals = super.getInputSignals();
		// Capacity is reserved for one signal per input name; none is added.
		inputSignals.ensureCapacity(inputParamNames.size());

		// Initialize configuration parameters
		ArrayList<String> configNames = super.getConfigNames();
		String pname;
		pname = "a";configNames.add(pname);
		pname = "b";configNames.add(pname);
		pname = "c";configNames.add(pname);
		pname = "d";configNames.add(pname);
		pname = "e";configNames.add(pname);
		configNames.trimToSize();

		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		// Five Double types, one per config name, in the order a to e.
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);
		configTypes.add(Double.class);

		configTypes.trimToSize();

		// With these defaults, x = 1 gives |0|/1 = 0, 0^1 = 0 and exp(0) = 1, so y = 2.
		a = 1.0;
		b = 1.0;
		c = 1.0;
		d = 1.0;
		e = 1.0;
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
	 * @see {@link #d}
	 */
	public void setD(double dIn)
	{
		d = dIn;
	}

	/**
	 * @see {@link #d}
	 */
	public double getD()
	{
		return d;
	}

	/**
	 * @see {@link #e}
	 */
	public void setE(double eIn)
	{
		e = eIn;
	}

	/**
	 * @see {@link #e}
	 */
	public double getE()
	{
		return e;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException 
	{
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		// The value is read after the timestamp is copied, so the NaN branch still returns a timed
		// point.
		x = ((Number) obs.getVal(0)).doubleValue();
		// setD bypasses validation, so d may be zero here. NaN is emitted instead of dividing by
		// it.
		if(d != 0)
		{
			// For example, a = 0, b = 1, c = 2, d = 2, e = 2, x = 4 gives (2/2)^2 = 1, and
			// exp(−0.5) ≈ 0.607. With e < 0 and x = c, pow(0, e) is Infinity, so y = a. With e =
			// 0, pow returns 1, so y = a + b·exp(−0.5). A negative d with non-integer e makes pow
			// return NaN.
			y = a + b*Math.exp(-0.5 *Math.pow((Math.abs(x-c)/d),e));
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
		// The list order is flag, a, b, c, d, e, matching the indexes used by setConfigs and
		// validateConfigs.
		configs.add(isDoCalibrate());
		configs.add(a);
		configs.add(b);
		configs.add(c);
		configs.add(d);
		configs.add(e);
		return configs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException 
	{
		// Validation runs first, so a rejected list leaves every field unchanged.
		validateConfigs(configsIn);
		setDoCalibrate((Boolean) configsIn.get(0));
		a = (Double) configsIn.get(1);
		b = (Double) configsIn.get(2);
		c = (Double) configsIn.get(3);
		d = (Double) configsIn.get(4);
		e = (Double) configsIn.get(5);
	}

	/**
	 * Verifies the provided configuration parameters for 
	 * {@linkplain #isDoCalibrate()},
	 * {@linkplain #getA()},
	 * {@linkplain #getB()},
	 * {@linkplain #getC()},
	 * {@linkplain #getD()},
	 * {@linkplain #getE()}
	 * @param configs configurations to validate
	 * @throws PluginConfigurationException
	 */
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException 
	{
		// Exactly 6 entries are required: the flag plus five coefficients.
		if(configs == null || configs.size() != 6)
		{
			throw new PluginConfigurationException(this,"Please provide value for all '"+6+"' parameters");
		}

		String msgSuffix = "Train parameter";
		// A non-Boolean entry throws ClassCastException here, not a configuration exception.
		Boolean doTrain = (Boolean) configs.get(0);
		if(doTrain == null)
		{
			throw new PluginConfigurationException(this,"Please specify " + msgSuffix);
		}

		Double paramValue;
		msgSuffix = "parameter value for a";
		paramValue = (Double) configs.get(1);
		// Each coefficient check rejects null, NaN and ±Infinity.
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

		msgSuffix = "parameter value for d";
		paramValue = (Double) configs.get(4);
		if(paramValue == null || Double.isNaN(paramValue) || Double.isInfinite(paramValue))
		{
			throw new PluginConfigurationException(this,"Invalid " + msgSuffix);
		}
		else
		{
			// d is the divisor in predict. The unboxed comparison also treats −0.0 as zero.
			if(paramValue == 0)
			{
				throw new PluginConfigurationException(this,"Parameter value for d should be non zero");
			}
		}

		msgSuffix = "parameter value for e";
		paramValue = (Double) configs.get(5);
		// Only d is checked for zero. e may be any finite value, including zero or negative, and d
		// may be negative.
		if(paramValue == null || Double.isNaN(paramValue) || Double.isInfinite(paramValue))
		{
			throw new PluginConfigurationException(this,"Invalid " + msgSuffix);
		}

	}

	@Override
	public void verify() throws VerifyException 
	{
		super.verify();
		// Runs the base checks, then revalidates the current fields through getConfigs, wrapping a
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
			 * Any Number subtype is accepted for every input name, since predict converts through
			 * Number.doubleValue.
			 */
			@Override
			public boolean isCompatibleInputType(Class<?> type, String paramName) 
			{
				return Number.class.isAssignableFrom(type);
			}

	}
