/*
 * Applies a simulated fault to a numeric input whenever the time falls inside the inclusive window
 * from startTime to stopTime. simulate chooses one of four modes, each giving back a value of the
 * same Number subclass as the input. Outside the window the input passes through, except that
 * DRIFT keeps the offset it had reached at stopTime. toString renders source, mode, window and
 * magnitude, using an optional GMT formatter for the times.
 */
package com.solralia.utils;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.GMTFormatter;
import com.solralia.core.GMTTranslator;
import com.solralia.core.RTag;
import com.solralia.core.UserToolkit;

import java.util.Random;

public class FailSimulator {
	
	// FailSimulator stores the necessary simulation parameters to create a fail signal
	// source: reference to tag to simulate failure
	// failMode: type of fail mode to simulate (Shift, Drift, Noise, Flat)
	// startTime: start time of the fail event
	// stopTime: stop time of the fail event
	// magnitude: magnitude of the fail event
	
	public FailSimulator() {}
	
	private Object source = null;
	private FailMode failMode = FailMode.SHIFT;	
	/**
	 * Start and stop are compared as doubles, so any Number subclass works; both default to zero,
	 * so only time 0 falls inside the initial window.
	 */
	private Number startTime = new Long(0);
	private Number stopTime = new Long(0);
	/**
	 * Meaning depends on mode: added offset for SHIFT, rate per time unit for DRIFT, half-width of
	 * the noise range for NOISE, and the fixed output for FLAT.
	 */
	private double magnitude = 0;
	/**
	 * Replaceable so NOISE output can be made repeatable by supplying a seeded Random.
	 */
	private Random random = new Random();	
	
	public void setSource(Object val) {
		
		this.source = val; 
	}
	
	public Object getSource() { 
		
		return source; 
	}
	
	public void setFailMode(FailMode failModeIn) {
		
		failMode = failModeIn; 
	}
	
	public FailMode getFailMode() {
		
		return failMode; 
	}
	
	public void setStartTime(Number val) {
		 
		startTime = val; 
	}
	
	public Number getStartTime() {
		
		return startTime; 
	}
	
	public void setStopTime(Number val) {
		
		stopTime = val; 
	}
	
	public Number getStopTime() {
		
		return stopTime; 
	}
	
	public void setMagnitude(double val) {
		
		magnitude = val; 
	}
	
	public double getMagnitude() {
		
		return magnitude; 
	}
	
	public void setRandom(Random randomIn) {
		
		random = randomIn;		
	}
	
	public Random getRandom() {
		
		return random;		
	}
	
	public Number simulate(Number time, Number input) {
		
		// Both bounds are inclusive, so a time equal to stopTime is still affected.
		if (time.doubleValue() >= startTime.doubleValue() && 
			time.doubleValue() <= stopTime.doubleValue()) {
			
			switch (failMode) {
			
				case SHIFT:
					
					return shift(input);
					
				case DRIFT:
					
					return drift(time, input);					
					
				case NOISE:
					
					return noise(input);
									
				case FLAT:
					
					return flat(input);
			}
		}
		else if (time.doubleValue() > stopTime.doubleValue() && failMode == FailMode.DRIFT) {			
		
			return drift(stopTime, input);
		}
		
		return input;		
	}
	
	private Number shift(Number val) {
		
		return toNumber(val.getClass(), val.doubleValue() + magnitude);		
	}
	
	private Number drift(Number time, Number val) {
		
		// The offset grows linearly with time since startTime; at startTime itself the input is
		// unchanged.
		return toNumber(val.getClass(), val.doubleValue() + 
						magnitude*(time.doubleValue() - startTime.doubleValue()));				
	}
	
	private Number noise(Number val) {
		
		return toNumber(val.getClass(), val.doubleValue() + rand(magnitude));		
	}
	
	private Number flat(Number val) {
		
		// The input's value is ignored and only its type is kept, so the output is the magnitude.
		return toNumber(val.getClass(), magnitude);		
	}
	
	
	
	/**
	 * Example: with p = 2 and nextDouble 0.75, the result is 0.75*4 - 2 = 1.
	 */
	private double rand(double p) {

		// uniformly distributed value in [-p, p)
		return random.nextDouble()*2.0*p - p;
	}	
	
	static {
		
		UserToolkit.fixEnumPersistenceDelegate(FailMode.class);
	}
	
	
	
	@Override
	public String toString() {
		
		return toString(null);		
	}
	
	/**
	 * The source must be non-null, since its toString is called unconditionally.
	 */
	public String toString(EncodingFormatter tFormatter) {
		
		assert tFormatter == null ||
		(tFormatter instanceof GMTFormatter &&
		tFormatter instanceof GMTTranslator);
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(getSource().toString());
		sb.append(", ").append(getFailMode().toString());
		sb.append(", ").append(formatStartTime(tFormatter));
		sb.append(", ").append(formatStopTime(tFormatter));
		sb.append(", ").append(formatMagnitude(tFormatter));
		
		return sb.toString();		
	}
	
	/**
	 * Casts truncate toward zero, so an Integer 5 shifted by 2.7 gives 7; any Number type not
	 * listed here, such as BigDecimal, produces null.
	 */
	private Number toNumber(Class<? extends Number> clazz, double val) {
	
		if (clazz == Byte.class) {
			
			return new Byte((byte)val);
		}
		else if (clazz == Short.class) {
			
			return new Short((short)val);
		}
		else if (clazz == Integer.class) {
			
			return new Integer((int)val);
		}
		else if (clazz == Long.class) {
			
			return new Long((long)val);			
		}
		else if (clazz == Float.class) {
			
			return new Float((float)val);
		}
		else if (clazz == Double.class) {
			
			return new Double(val);
		}
		
		return null;		
	}
	
	/**
	 * The stored time is converted with toGMT, the reverse of fromGMT, before formatting; without
	 * a formatter the raw number is printed.
	 */
	private String formatStartTime(EncodingFormatter tFormatter) {
		
		if (startTime != null) {
			
			if (tFormatter != null) {
				
				return tFormatter.format(((GMTTranslator)tFormatter).toGMT(startTime));				
			}
			else {
				
				return startTime.toString();				
			}
		}
		
		return "";		
	}
	
	private String formatStopTime(EncodingFormatter tFormatter) {
		
		if (stopTime != null) {
			
			if (tFormatter != null) {
				
				return tFormatter.format(((GMTTranslator)tFormatter).toGMT(stopTime));				
			}
			else {
				
				return stopTime.toString();				
			}
		}
		
		return "";		
	}
	
	/**
	 * The unit comes from an RTag source, with "ND" dropped; DRIFT appends the formatter's time
	 * unit, e.g. "0.5 degC per " followed by that unit.
	 */
	private String formatMagnitude(EncodingFormatter tFormatter) {
		
		String suffix = 
			(source != null && source instanceof RTag) ? ((RTag)source).getUnit() : "";
		
		if ("ND".equals(suffix)) {
			
			suffix = "";
		}
		
		switch (failMode) {
			
			case DRIFT:
				
				if (tFormatter != null) {
					
					suffix = suffix + " per " + ((GMTFormatter)tFormatter).getTimeUnit();
				}
				
				break;
			
			default:
				
				break;			
		}
		
		return magnitude + " " + suffix;		
	}
	
	public enum FailMode {

		SHIFT, DRIFT, NOISE, FLAT;
	}

}
