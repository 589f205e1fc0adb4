/*
 * Smooths a single numeric signal by returning, for each observation, the running exponentially
 * weighted average kept by an ExpWeightedMovingAvg whose series length is the only setting.
 * setConfigs validates the length and replaces the averager, monitoringStarted resets it, and
 * predict feeds it each non-NaN value. The averager's state carries across predict calls until the
 * next reset or reconfiguration. The one-signal rule is checked in setInputSignals,
 * monitoringStarted and verify.
 */
package plugin.predmodel.ewma;

import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Signal;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.UnboundParamPredictiveModel;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;

import java.util.ArrayList;

import plugin.tool.ExpWeightedMovingAvg;

public class EWMA extends UnboundParamPredictiveModel {

	/**
	 * The bound is exclusive, so validateConfigs accepts series lengths 1 through 9999.
	 */
	private final static int MAX_SERIES_LENGTH = 10000;
	private final static String DESC = "Exponentially weighted moving average (EWMA) is a univariate predictive model providing a smoothed value for an input variable";

	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>(
			1);
	private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>(
			1);

	static {
		CONFIG_NAMES.add("Series Length");
		CONFIG_TYPES.add(Integer.class);
	}

	/**
	 * numPts and the averager's length must match: setConfigs rebuilds the averager, but setNumPts
	 * alone does not, and verify reports that mismatch.
	 */
	private int numPts = 1;
	private ExpWeightedMovingAvg EWMA;

	public EWMA() {
		super();
		super.setName("EWMA");
		EWMA = new ExpWeightedMovingAvg(this.numPts);
	}

	public int getNumPts() {
		return numPts;
	}

	public void setNumPts(int numPtsIn) {
		this.numPts = numPtsIn;
	}

	public ExpWeightedMovingAvg getEWMA() {
		return EWMA;
	}

	public void setEWMA(ExpWeightedMovingAvg ewmaIn) {
		this.EWMA = ewmaIn;
	}

	@Override
	public ArrayList<String> getConfigNames() {
		return CONFIG_NAMES;
	}

	@Override
	public ArrayList<Class<?>> getConfigTypes() {
		return CONFIG_TYPES;
	}

	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
		configs.add(new Integer(numPts));
		return configs;

	}

	@Override
	public String getDescription() {
		return DESC;
	}

	@Override
	public void setInputSignals(ArrayList<Signal> sigs)
			throws SignalBindingVerifyException {
		// The signals are stored before the count check, so a wrong count is kept and then
		// reported by the exception.
		super.setInputSignals(sigs);
		if (sigs.size() != 1)    {
			throw new SignalBindingVerifyException(this,
					"EWMA can operate on one input signal only");
		}
	}

	@Override
	public ArrayList<DataStream> getDataStreams() {
		ArrayList<DataStream> streams = new ArrayList<DataStream>();

		// Returns one stream per input signal, taken from its tag, in signal order.
		for (Signal sig : this.getInputSignals())    {
			streams.add(sig.getTag());
		}
		streams.trimToSize();
		return streams;
	}

	@Override
	public boolean isCompatibleInputType(Class<?> c) {
		return UserToolkit.isNumber(c);
	}

	@Override
	public void setConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
		validateConfigs(configs);
		// Building a new averager discards any smoothing state from before the change.
		numPts = (Integer) configs.get(0);
		EWMA = new ExpWeightedMovingAvg(numPts);

	}

	@Override
	public void monitoringStarted() throws PHMException {
		if (this.getInputSignals().size() != 1) {
			throw new SignalBindingVerifyException(this,
					"EWMA can operate on one input signal only");
		}
		// Clears state carried over from an earlier run so smoothing starts fresh.
		EWMA.reset();
	}

	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException {
		// The result holds one value at the observation's time; a NaN input returns it without a
		// value and without touching the averager, so gaps do not shift the average.
		DataPoint predPoint = new DataPoint(1);
		predPoint.setTime(obs.getTime());

		// if this is not a NaN point, compute the model
		if (Double.isNaN(((Number) (obs.getVal(0))).doubleValue())) {
			return predPoint;
		} else    {
			double val = ((Number) (obs.getVal(0))).doubleValue();
			// addData folds the value in and its result becomes the predicted value.
			predPoint.setVal(EWMA.addData(val), 0);
		}

		return predPoint;

	}

	@Override
	public void verify() throws VerifyException {
		try {
			validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}
		if (getInputSignals().size() != 1)    {
			throw new SignalBindingVerifyException(this, "No input signals specified");
		}
		// Catches a series length changed through setNumPts without rebuilding the averager.
		if (EWMA.getNumPts() != numPts)    {
			throw new VerifyException(this, "Series length is incorrect");
		}

	}

	private void validateConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
		if ((configs == null) || configs.size() != CONFIG_NAMES.size())    { // error
			ArrayList<String> fixes = new ArrayList<String>();
			fixes.add("");
			fixes.trimToSize();
			throw new PluginConfigurationException(this,
					"Please provide a value for the series length parameter");
		}

		Integer np = (Integer) configs.get(0);
		// Accepts 1 to 9999; for example, 10000 is rejected by the upper check despite the message
		// naming only the lower bound.
		if ((np <= 0) || (np >= MAX_SERIES_LENGTH)) {
			throw new PluginConfigurationException(this,
					"Series length should be greater than 0");
		}

	}

}
