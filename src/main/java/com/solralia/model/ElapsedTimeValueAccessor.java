package com.solralia.model;

import com.solralia.core.daccess.DataPoint;
import com.solralia.utils.ElapsedTimeSignal;

/**
 * Elapsed time value accessor class returns the elapsed time of the
 * underlying {@link com.solralia.utils.ElapsedTimeSignal ElapsedTimeSignal}
 * for the time of the current input observation.
 */
public class ElapsedTimeValueAccessor implements ValueAccessor 
{
	/**
	 * Underlying {@link com.solralia.utils.ElapsedTimeSignal ElapsedTimeSignal} object
	 */
	private ElapsedTimeSignal tsig = null;
	
	/**
	 * The cached input data point object used to read the <code>ElapsedTimeSignal</code> value
	 */
	private transient DataPoint obs = null;
	
	/**
	 * Creates an <code>ElapsedTimeValueAccessor</code> class for an input
	 * <code>ElapsedTimeSignal</code> object. This is a dummy accessor class that simply uses
	 * the value of the elapsed time signal for reading data. Does nothing as far as
	 * writing is concerned.
	 * 
	 * @param tsigIn Input signal to create the accessor class for. This argument cannot be null
	 */
	public ElapsedTimeValueAccessor(ElapsedTimeSignal tsigIn)
	{
		// The assert is checked only when assertions are enabled; otherwise a null signal is
		// accepted and fails later in getValue.
		assert tsigIn != null: "Attempting to initialize elapased time accessor using null argument";
		tsig = tsigIn;
	}
	
	public void setInputObs(DataPoint input)
	{
		// A null input is allowed; getValue then returns null.
		obs = input;
	}
	
	public Object getValue() 
	{
		assert tsig != null: "Elapsed Time Signal not initalized for the elapsed time accessor";
		
		Object ret = null;
		// The result is null when no observation is set or the observation has no time, so callers
		// must handle null.
		if(obs != null && obs.getTime() != null)
			ret = tsig.getElapsedTime(obs.getTime());
		
		return ret;
	}
}
