/*
 * Predictive model whose inputs are set from outside and whose output streams are the tags of
 * those inputs.
 */
package com.solralia.core;

import com.solralia.core.daccess.DataStream;

import java.util.ArrayList;

/**
 * A PredictiveModel implementation with a variable number of inputs.
 * @see UnboundParamDataFilter
 */
public abstract class UnboundParamPredictiveModel extends PredictiveModel
{
	private ArrayList<Signal> inputSignals = new ArrayList<Signal>();
	
	public void setInputSignals(ArrayList<Signal> inputSignalsIn) throws SignalBindingVerifyException 
	{
		inputSignals = inputSignalsIn;
	}

	@Override
	public final ArrayList<Signal> getInputSignals()
	{
		return inputSignals;
	}
	
	@Override
	public ArrayList<DataStream> getDataStreams()
	{
		ArrayList<DataStream> dStreams = new ArrayList<DataStream>();
		// Builds one stream per input, in input order, so three signals give three streams; an
		// untagged signal contributes null, which the tree shows as "N/A".
		for(Signal s : getInputSignals())
			dStreams.add(s.getTag());
		return dStreams;
	}

	public abstract boolean isCompatibleInputType(Class<?> cls);	
}
