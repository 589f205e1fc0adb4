/*
 * Computes how much time has passed since a stored service start time, expressed in a selectable
 * unit. resetDateTimeFormatter converts the raw start time through a GMT formatter into an encoded
 * number. getElapsedTime converts the current time the same way, subtracts the two and scales the
 * difference. resetDateTimeFormatter must therefore run after setServiceStartTime and before
 * getElapsedTime; otherwise the result is NaN, or an AssertionError is thrown when assertions are
 * enabled. getUnit names the unit and, for OTHER, borrows the time unit from the formatter.
 */
package com.solralia.utils;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.GMTFormatter;
import com.solralia.core.GMTTranslator;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;

@SuppressWarnings("serial")
public class ElapsedTimeSignal extends DegradationSignal {
	
	/**
	 * Each constant carries a short label returned by toString; OTHER has no fixed scale and
	 * defers to the formatter's own unit.
	 */
	public static enum ELAPSED_TIME_UNITS {
		
		MS("MSEC"),
		S("SEC"),
		MIN("MIN"),
		HOUR("HOUR"),
		DAY("DAY"),
		WEEK("WEEK"),
		MONTH("MONTH"),
		YEAR("YEAR"),
		OTHER("N/A");
		
		ELAPSED_TIME_UNITS(String nameIn) {			
			name = nameIn;			
		}		
		
		@Override
		public String toString() {			
			return name;			
		}
		
		String name = "";		
	}
	
	private ELAPSED_TIME_UNITS selectedUnit = ELAPSED_TIME_UNITS.MS;		
	/**
	 * Raw start time handed to the formatter; changing it has no effect on elapsed time until
	 * resetDateTimeFormatter is called again.
	 */
	private long serviceStartTime = 0L;
	/**
	 * Transient, so both formatter and encoded start are dropped by Java serialization and must be
	 * rebuilt with resetDateTimeFormatter after loading.
	 */
	private transient EncodingFormatter tFormatter;	
	private transient Number encodedStartTime;	
	
	public ElapsedTimeSignal() {
		
		super();		
	}
	
	public ELAPSED_TIME_UNITS getSelectedUnit() {
		
		return selectedUnit;		
	}
	
	public void setSelectedUnit(ELAPSED_TIME_UNITS selUnitIn) {
		
		selectedUnit = selUnitIn;		
	}
	
	public long getServiceStartTime() {
		
		return serviceStartTime;		
	}
	
	public void setServiceStartTime(long startTimeIn) {
		
		serviceStartTime = startTimeIn;		
	}
	
	/**
	 * Both times are passed through the same fromGMT call, so the difference is in the formatter's
	 * encoded scale, which the divisors below treat as milliseconds.
	 */
	public double getElapsedTime(long currentTime) {
		
		assert tFormatter != null: "Date Time Formatter not initialized for ElapsedTimeSignal  : " + getName();		
		assert encodedStartTime != null: "Service start time not initialized for ElapsedTimeSignal  : " + getName();
		
		if (tFormatter == null || encodedStartTime == null) {
			
			return Double.NaN;
		}		
		
		// A formatter that yields a non-Number for the current time gives NaN rather than an
		// exception.
		Object obj = ((GMTTranslator)tFormatter).fromGMT(currentTime);
		
		if (obj == null || !(obj instanceof Number)) {
			
			return Double.NaN;
		}
		
		double encDiff = ((Number)obj).doubleValue() - encodedStartTime.doubleValue();
		
		// Example: an encoded difference of 90000 with MIN gives 90000/60000 = 1.5.
		switch (selectedUnit) {
			
			case S:
				return encDiff/1e3;
				
			case MIN:
				return encDiff/60e3;
				
			case HOUR:
				return encDiff/3600e3;
				
			case DAY:
				return encDiff/86400e3;
				
			case WEEK:
				return encDiff/604800e3;
			
			// Months are fixed at 30 days and years, below, at 365 days, so these results are
			// approximate calendar spans.
			case MONTH:
				return encDiff/2592000e3;
				
			case YEAR:
				return encDiff/31536000e3;
				
			// OTHER also lands here and returns the unscaled encoded difference.
			case MS:				
			default:
				return encDiff;		
		}		
	}
	
	public void resetDateTimeFormatter(EncodingFormatter tf) {
			
		// The formatter must implement both GMTFormatter and GMTTranslator, because later code
		// casts it to each.
		if (tf == null || !(tf instanceof GMTFormatter && tf instanceof GMTTranslator)) {
			
			throw new IllegalArgumentException("Elapsed time can only use GMT Formatters");
		}
		
		tFormatter = tf;
		
		if (tFormatter == null) {
			
			encodedStartTime = serviceStartTime;			
		}
		else {
			
			// The start time is encoded once here and cached, so getElapsedTime only has to encode
			// the current time.
			Object obj = ((GMTTranslator)tFormatter).fromGMT(serviceStartTime);
			
			if (obj instanceof Number) {
				
				encodedStartTime = (Number)obj;
			}
			else {
				
				// If encoding does not give a Number, the raw start time is used unchanged.
				encodedStartTime = serviceStartTime;
			}
		}		
	}
	
	@Override
	public String getUnit() {
		
		switch (selectedUnit) {
		
			case S:
				return "seconds";
				
			case MIN:
				return "minutes";
				
			case HOUR:
				return "hours";
				
			case DAY:
				return "days";
				
			case WEEK:
				return "weeks";
				
			case MONTH:
				return "months";
				
			case YEAR:
				return "years";
			
			case MS:
				return "milliseconds";
				
			// For OTHER with no formatter set yet, the GMT formatter is taken from the enclosing
			// Project's settings and kept in the field; with no Project found the unit is an empty
			// string.
			default:
				if (tFormatter == null) {
					
					Project proj = UserToolkit.getParent(Project.class, this);
					
					if (proj != null) {
						
						tFormatter = proj.getProjectSettings().getGMTDataFormatter();
					}
				}
				
				if (tFormatter != null) {
					
					return ((GMTFormatter)tFormatter).getTimeUnit();
				}
				else {
					
					return "";
				}					
		}
	}
}
