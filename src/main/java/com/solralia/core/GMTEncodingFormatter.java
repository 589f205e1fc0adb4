package com.solralia.core;

import java.text.NumberFormat;

/**
 * This class represents the default formatter for encoded times.
 * This is equivalent to the Java Epoch time scale.
 * @see Date
 * @see GMTToolkit
 */
public class GMTEncodingFormatter extends EncodingFormatter implements GMTFormatter, GMTTranslator {
	// Variables
	private NumberFormat ndFormat = NumberFormat.getNumberInstance();

	//--------------------------------- Constructors -----------------------------------

	/** Create a new instance. */
	public GMTEncodingFormatter() {
		super();
		// With no grouping and up to five fraction digits, 1234567 formats as "1234567" rather
		// than "1,234,567", which parse can read back.
		this.ndFormat.setGroupingUsed(false);
		this.ndFormat.setMaximumFractionDigits(5);
	}

	//----------------------------- Interface EncodingFormatter --------------------------

	/**
	 * Gets the string representation of the encoded time.
	 * @param encTimeVal An encoded time value in the native scale defined by this encoding formatter.
	 * @return String representation of the designated encoded time in the native scale,
	 * or {@code null} if there is an error in producing the formatted string.
	 */
	@Override
	public String format(Object encTimeVal) {
		try {
			if (!(encTimeVal instanceof Number)) {
				return null;
			}

			// The value is cut to a long before scaling, so fractions are lost; with scale 1, 1500
			// becomes "1500 ms".
			double timeVal = ((double)((Number)encTimeVal).longValue())/this.getTimeScale();
			String timeUnitName = this.getTimeUnit();
			return this.ndFormat.format(timeVal) + " " + timeUnitName;
		} catch (Throwable t) {
			// Non-numbers and any failure give null rather than an exception.
			return null;
		}
	}

	/**
	 * Parses the string representation of the encoded time.
	 * @param encTimeStrg String representation of the encoded time in the native scale.
	 * @return Encoded time value in the native scale defined by this encoding formatter,
	 * or {@code null} if there is an error in producing the parsed value.
	 */
	@Override
	public Object parse(String encTimeStrg) {
		try {
			// The unit suffix is optional: "1500 ms" and "1500" both give 1500, since parseDouble
			// trims the space. The result is rounded, so "2.6" gives 3.
			int indx = encTimeStrg.lastIndexOf(this.getTimeUnit());
			return Math.round(
					Double.parseDouble((indx != -1) ?
							encTimeStrg.substring(0, indx) : encTimeStrg)
					*this.getTimeScale());
		} catch (Throwable t) {
			// A null string or unparsable number gives null.
			return null;
		}
	}

	//-------------------------------- Interface GMTFormatter --------------------------------

	/**
	 * Gets the resolution of this encoding format relative to GMT (i.e., UCT),
	 * expressed as the number of GMT milliseconds per unit of this encoding.
	 * @return Number of milliseconds per encoded unit (1, since GMT uses milliseconds).
	 */
	@Override
	public long getTimeScale() {
		return 1;
	}

	/**
	 * Gets the time unit identifier for this encoding formatter.
	 * This may be any arbitrary string; however, it is suggested that standard time identifiers be used,
	 * such as "s" for second, "ms" for millisecond, "min" for minute, "hr" for hour, etc.
	 * GMT uses milliseconds ('ms').
	 * @return Time unit name for this encoding formatter.
	 */
	@Override
	public String getTimeUnit() {
		return "ms";
	}

	//-------------------------------- Interface GMTTranslator --------------------------------

	/**
	 * Translates a time value from GMT (i.e., UCT) to the encoding defined by this translator.
	 * @param gmtTimeVal Epoch time value to be translated.
	 * @return Equivalent translated value.
	 */
	@Override
	public Object fromGMT(Long gmtTimeVal) {
		// Returns a Double, e.g. 1500 gives 1500.0; a null argument throws NullPointerException on
		// unboxing.
		return gmtTimeVal.longValue()/(1.0*this.getTimeScale());
	}

	/**
	 * Translates a time value from the encoding defined by this translator to the GMT (epoch) equivalent.
	 * @param encTimeVal Encoded time value in the scale defined by this translator.
	 * @return Equivalent epoch time value, or {@code null} if the translation cannot be made.
	 */
	@Override
	public Long toGMT(Object encTimeVal) {
		if (encTimeVal instanceof Number) {
			// Truncates toward zero after scaling, so 1500.9 gives 1500; null and non-numbers give
			// null.
			return new Double(((Number)encTimeVal).doubleValue()*this.getTimeScale()).longValue();
		}
		return null;
	}
}
