/*
 * Formats and parses time values that subclasses encode their own way, converting through GMT
 * milliseconds with toGMT and fromGMT. applyPattern chooses a display pattern whose precision
 * suits a time span, from milliseconds to whole days. The range unit getters report the matching
 * step size and unit name. parse tries every known pattern and keeps the one that reads furthest
 * into the text. All formatters use the GMT time zone, so no local offset is applied.
 */
package com.solralia.core;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * An class to format and parse time values
 * 
 */
public abstract class DateEncodingFormatter extends EncodingFormatter implements TimeFormatter, GMTTranslator {
	
	/**
	 * rangePatterns, rangeCutoffs, rangeUnitVals and rangeUnitNames are parallel arrays. Index i
	 * pairs a pattern with the largest span it is chosen for and with its unit.
	 */
	protected static final String[] rangePatterns = new String[]{"MM/dd/yyyy HH:mm:ss:SSS","MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy HH'h'", "MM/dd/yyyy"};
        /**
         * Accepts a dot before the milliseconds. This pattern is used only by parse.
         */
        protected static final String[] additionalPatterns = new String[]{"MM/dd/yyyy HH:mm:ss.SSS"};
	protected static final long[] rangeCutoffs = new long[]{1000,1000*60,1000*60*60,1000*60*60*24,Long.MAX_VALUE};
	protected static final long[] rangeUnitVals = new long[]{1, 1000, 60*1000, 60*60*1000, 24*60*60*1000};
	protected static final String[] rangeUnitNames = new String[]{"msec","sec","min","hr","day"};
	/**
	 * Static formatters shared by every instance for parsing. SimpleDateFormat is not thread-safe,
	 * so parse synchronizes on each one while using it.
	 */
	private static DateFormat[] dateFormatters = new DateFormat[rangePatterns.length];
        private static DateFormat[] additionalDateFormatters = new DateFormat[additionalPatterns.length];
	static {
		for (int i=0; i<rangePatterns.length; i++) {
			DateFormat df = new SimpleDateFormat(rangePatterns[i]);
			df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
			dateFormatters[i] = df;
		}
                for (int i=0; i<additionalPatterns.length; i++) {
			DateFormat df = new SimpleDateFormat(additionalPatterns[i]);
			df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
			additionalDateFormatters[i] = df;
		}
	}	// static block
	private transient int rangeIndex = 0;
	/**
	 * Per-instance formatter used by format. It starts with the millisecond pattern, and
	 * applyPattern changes its pattern in place.
	 */
	private transient SimpleDateFormat sdFormat = new SimpleDateFormat(rangePatterns[this.rangeIndex]);
	
	public DateEncodingFormatter() {
                this.sdFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        }
	
	public int getRangeIndex() {
		return this.rangeIndex;
	}
	
	public void setSDFormat(SimpleDateFormat sdFormatIn) {
		this.sdFormat = sdFormatIn;
	}
	
	public SimpleDateFormat getSDFormat() {
		return this.sdFormat;
	}
	
	public ArrayList<String> getConfigNames() {
		return null;
	}
	
	public ArrayList<Class<?>> getConfigTypes() {
		return null;
	}
	
	public void setConfigs(ArrayList<Object> configs) throws Exception {
	}
	
	public ArrayList<Object> getConfigs() {
		return null;
	}
	
	/**
	 * Picks the first cutoff at or above the span. For example, 90000 ms exceeds 60000 but not
	 * 3600000, so index 2 selects "MM/dd/yyyy HH:mm" with the unit "min" (60000 ms). If the table
	 * lengths differ, nothing changes.
	 */
	public void applyPattern(long range) {
		if ((rangePatterns != null ? rangePatterns.length : 0) != (rangeCutoffs != null ? rangeCutoffs.length : 0))
			return;
		int numPatterns = rangePatterns != null ? rangePatterns.length : 0;
		for (int i=0; i<numPatterns; i++ ) {
			if (range <= rangeCutoffs[i]) {
				this.rangeIndex = i;
				this.sdFormat.applyPattern(rangePatterns[this.rangeIndex]);
				return;
			}
		}
		if (numPatterns > 0) {
			this.rangeIndex = numPatterns-1;
			this.sdFormat.applyPattern(rangePatterns[this.rangeIndex]);
		}
	}	// applyPattern method
	
	/**
	 * Clamps rangeIndex into the table so an out-of-range index still yields the finest or
	 * coarsest unit.
	 */
	public long getRangeUnitVal() {
		if (this.rangeIndex < 0)
			return rangeUnitVals[0];
		else if (this.rangeIndex < rangeUnitVals.length)
			return rangeUnitVals[this.rangeIndex];
		else
			return rangeUnitVals[rangeUnitVals.length-1];
	}
	
	public String getRangeUnitName() {
		if (this.rangeIndex < 0)
			return rangeUnitNames[0];
		else if (this.rangeIndex < rangeUnitNames.length)
			return rangeUnitNames[this.rangeIndex];
		else
			return rangeUnitNames[rangeUnitNames.length-1];
	}
	
        @Override
	public abstract Object fromGMT(Long gmtTime);
        
        @Override
	public abstract Long toGMT(Object encTime);
        
        @Override
	public String format(Object encTimeVal) {
		// Any failure, including a null from toGMT, is turned into a null result instead of an
		// exception.
		try {
			Long gmtTimeVal = toGMT(encTimeVal);
			return this.sdFormat.format(new Date(gmtTimeVal.longValue()));
		} catch (Throwable t) {
			return null;
		}
	}
	
        @Override
	public Object parse(String encTimeStrg) {
		Date time = null;
		ParsePosition pp = new ParsePosition(0);
		Date timeBest = null;
		int maxPos = -1;
		// Each pattern parses from position 0, and a parse counts only if it reports no error
		// index. Among those, the parse that consumed the most characters wins. For example, text
		// with hours and minutes is read fully by the HH:mm pattern, while the date-only pattern
		// stops earlier.
		for (int i=0; i<rangePatterns.length; i++) {
			pp = new ParsePosition(0);
			synchronized (dateFormatters[i]) { time = dateFormatters[i].parse(encTimeStrg, pp); }
			if (pp.getErrorIndex() == -1 && pp.getIndex() > maxPos) {
				timeBest = time;
				maxPos = pp.getIndex();
			}
		}
                // The dot-millisecond pattern is tried only when the best parse stopped at least
                // two characters before the end. That happens when seconds are followed by a dot
                // and milliseconds.
                if (maxPos < encTimeStrg.length()-1)
                    for (DateFormat df : additionalDateFormatters) {
                        pp = new ParsePosition(0);
			synchronized (df) { time = df.parse(encTimeStrg, pp); }
			if (pp.getErrorIndex() == -1 && pp.getIndex() > maxPos) {
				timeBest = time;
				maxPos = pp.getIndex();
			}
                    }
		// Returns null when no pattern matched. Otherwise the milliseconds go through fromGMT into
		// the subclass's encoding.
		if(timeBest == null) {
			return null;
		} else
                    return fromGMT(new Long(timeBest.getTime()));
	}	// parse method
	
}
