/*
 * Implements a single-input prediction relation that squares a + b/x for each observation, with
 * the coefficients a and b held as instance state. The constructor registers the relation
 * metadata, the input names and two Double configuration slots with the Relation base class.
 * getConfigs and setConfigs exchange a three-element list ordered as calibrate flag, a, b.
 * setConfigs and verify both run validateConfigs on that list. predict reads only the first value
 * of the observation and copies its timestamp into a one-value DataPoint.
 */
package plugin.predmodel.func_80;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.predmodel.Relation;

/**
 * This class provides the implementation of Func_80
 * Relation: y = (a+ b/x)^2
 */
public class FUNC_80 extends Relation 
{
	private double a;
	private double b;
	/**
	 * x and y hold the last input and result of predict. They are fields rather than locals, so
	 * every predict call on one instance writes to the same pair.
	 */
	private double x;
	private double y;

	public FUNC_80() 
	{
		setRelationType(80);
		setName("Func_80");
		setDesc("y = (a+ b/x)^2");
		setFilename("Func_80.c");

		// Initialize inputs
		ArrayList<String> inputParamNames = super.getInputParamNames();
		// Two input names are registered, but predict reads only value index 0.
		inputParamNames.add("x");inputParamNames.add("y");

		inputParamNames.trimToSize();

		ArrayList<Signal> inputSignals = super.getInputSignals();
		// Reserves one slot per input name without adding any signal.
		inputSignals.ensureCapacity(inputParamNames.size());

		// Initialize configuration parameters
		ArrayList<String> configNames = super.getConfigNames();
		String pname;
		pname = "a";configNames.add(pname);
		pname = "b";configNames.add(pname);
		configNames.trimToSize();

		ArrayList<Class<?>> configTypes = super.getConfigTypes();
		// One type per config name, in the same order as configNames.
		configTypes.add(Double.class);
		configTypes.add(Double.class);

		configTypes.trimToSize();

		// The defaults give y = (1 + 1/x)^2, so x = 2 yields 2.25.
		a = 1.0;
		b = 1.0;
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
	 * {@inheritDoc}
	 */
	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException 
	{
		// The cast to Number accepts any boxed numeric type, matching isCompatibleInputType.
		x = ((Number) obs.getVal(0)).doubleValue();

		// The square is taken as a product. For example, a = 1, b = 2, x = 4 gives (1 + 0.5)^2 =
		// 2.25. x is not guarded: x = 0 with nonzero b gives +Infinity, and with b = 0 gives NaN
		// from 0/0.
		y = (a + b/x) * (a + b/x);
		DataPoint dp = new DataPoint(1);
		dp.setTime(obs.getTime());
		dp.setVal(y, 0);

		return dp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ArrayList<Object> getConfigs() 
	{
		ArrayList<Object> configs = new ArrayList<Object>();
		// Index 0 is the calibrate flag, then a and b. setConfigs and validateConfigs read this
		// same order.
		configs.add(isDoCalibrate());
		configs.add(a);
		configs.add(b);
		return configs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setConfigs(ArrayList<Object> configsIn) throws PluginConfigurationException 
	{
		// Validation runs before any assignment, so a rejected list leaves the flag, a and b
		// unchanged.
		validateConfigs(configsIn);
		setDoCalibrate((Boolean) configsIn.get(0));
		a = (Double) configsIn.get(1);
		b = (Double) configsIn.get(2);
	}

	/**
	 * Verifies the provided configuration parameters for 
	 * {@linkplain #isDoCalibrate()},
	 * {@linkplain #getA()},
	 * {@linkplain #getB()}
	 * @param configs configurations to validate
	 * @throws PluginConfigurationException
	 */
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException 
	{
		// Exactly 3 entries are required: the flag plus one per coefficient.
		if(configs == null || configs.size() != 3)
		{
			throw new PluginConfigurationException(this,"Please provide value for all '"+3+"' parameters");
		}

		String msgSuffix = "Train parameter";
		// A non-Boolean entry fails here with ClassCastException rather than a configuration
		// exception.
		Boolean doTrain = (Boolean) configs.get(0);
		if(doTrain == null)
		{
			throw new PluginConfigurationException(this,"Please specify " + msgSuffix);
		}

		Double paramValue;
		msgSuffix = "parameter value for a";
		paramValue = (Double) configs.get(1);
		// Rejects null, NaN and ±Infinity. Zero is accepted for both a and b.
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

	}

	@Override
	public void verify() throws VerifyException 
	{
		super.verify();
		// Re-checks the current field values by routing getConfigs through the same validation,
		// wrapping any failure in a VerifyException.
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
