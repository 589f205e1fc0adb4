package com.solralia.core;

/**
 * This interface represents a design contract for formatters of times expressed in terms of
 * GMT (i.e., UCT) as a base epoch with varying time scales.
 * Functions are provided to get the varying time scale.
 * @see EncodingFormatter
 */
public interface GMTFormatter extends TimeFormatter {
	//--------------------------------- Interface Definition ----------------------------

	/**
	 * Gets the resolution of this encoding format relative to GMT (i.e., UCT),
	 * expressed as the number of GMT milliseconds per unit of this encoding.
	 * @return Number of milliseconds per encoded unit.
	 */
	public long getTimeScale();

	/**
	 * Gets the time unit identifier for this encoding formatter.
	 * This may be any arbitrary string; however, it is suggested that standard time identifiers be used,
	 * such as "s" for second, "ms" for millisecond, "min" for minute, "hr" for hour, etc.
	 * @return Time unit name for this encoding formatter.
	 */
	public String getTimeUnit();
}
