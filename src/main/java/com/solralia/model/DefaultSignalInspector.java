package com.solralia.model;

import com.solralia.core.MState;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.RULSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.SignalInspector;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.CompositeSignal;
import com.solralia.utils.ElapsedTimeSignal;

/**
 * DefaultSignalInspector class provides default signal inspection functionality
 * for signals and degradation signals. It reports the name, the data type
 * and the signal type of the inspected signal.
 */
public class DefaultSignalInspector implements SignalInspector 
{

	/**
	 * Underlying input signal that is being inspected.
	 */
	Signal sig = null;
	
	/**
	 * Underlying degradation signal that is being inspected.
	 */
	DegradationSignal degSig = null;
	
	/**
	 * Creates a default signal inspector class for degradation signals.
	 * @param degSigIn input degradation signal to create signal inspector.
	 */
	public DefaultSignalInspector(DegradationSignal degSigIn)
	{
		// Exactly one of sig and degSig is set per instance, so the getters branch on which one is
		// non-null.
		if(degSigIn == null)
			throw new IllegalArgumentException("null degradation signal reference");
		if(degSigIn instanceof CompositeSignal)
		{
			// An empty composite is rejected because getDataType reads its first component signal.
			if(((CompositeSignal)degSigIn).getSignals().isEmpty())
			{
				throw new IllegalArgumentException("invalid degradation signal. No correlation model signals used.");
			}
		}
		degSig = degSigIn;
	}
	
	/**
	 * Creates a default signal inspector class for signals other than degradation signals.
	 * @param sigIn input signal to create signal inspector.
	 */
	public DefaultSignalInspector(Signal sigIn)
	{
		if(sigIn == null)
			throw new IllegalArgumentException("null signal reference");
		sig = sigIn;
	}

	public String getName() 
	{
		if(sig != null)
			return sig.getName();
		else
			return degSig.getName();
	}
	
	public Class< ? >  getDataType() 
	{
		// For a composite degradation signal, the data type is taken from the tag of its first
		// component, which must be a Signal.
		if(sig != null)
			return sig.getTag().getDataType();
		else if(degSig instanceof CompositeSignal)
			return ((Signal)((CompositeSignal)degSig).getSignals().get(0)).getTag().getDataType();
		else if(degSig instanceof ElapsedTimeSignal)
			return Double.class;
		else //return default
			return MState.class;
	}

	public SIGNAL_TYPE getType() 
	{
		if(sig != null)
		{
			if(sig instanceof ObservedSignal)
				return SIGNAL_TYPE.OBS;
			else if(sig instanceof PredictedSignal)
				return SIGNAL_TYPE.PRED;
			else if(sig instanceof ResidualSignal)
				return SIGNAL_TYPE.RES;
			else if(sig instanceof RULSignal)
				return SIGNAL_TYPE.RUL;
		}
		// A plain signal of none of the four kinds falls through to UNDEF, because degSig is null
		// in that case.
		if(degSig != null)
		{
			if(degSig instanceof CompositeObservedSignal)
				return SIGNAL_TYPE.OBS_DEG;
			else if(degSig instanceof CompositePredictedSignal )
				return SIGNAL_TYPE.PRED_DEG;
			else if(degSig instanceof CompositeResidualSignal )
				return SIGNAL_TYPE.RES_DEG;
			else if(degSig instanceof CompositeFaultDetector )
				return SIGNAL_TYPE.FAULT_DEG;
			else if(degSig instanceof ElapsedTimeSignal)
				return SIGNAL_TYPE.ELAPSED_TIME;
		}
		return SIGNAL_TYPE.UNDEF;
	}
	
}
