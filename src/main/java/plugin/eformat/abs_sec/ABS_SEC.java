/*
 * Converts GMT milliseconds held as a Long to and from a numeric XLT value through GMTToolkit, and
 * reuses NUMBER's formatting for text. format and parse swallow any Throwable and return null, for
 * example on a non-Long value or an unparsable string.
 */
package plugin.eformat.abs_sec;

import com.solralia.core.GMTFormatter;
import com.solralia.core.GMTToolkit;
import com.solralia.core.GMTTranslator;

import plugin.eformat.number.NUMBER;

public class ABS_SEC extends NUMBER implements GMTFormatter, GMTTranslator {
	public String getDescription() {
		return "ABS Seconds Date Formatter";
	}

	public long getTimeScale() {
		return 1000;
	}

	public String getTimeUnit() {
		return "sec";
	}

	public String format(Object encTimeVal) {
		String timeStrg = null;

		try {
			Double timeVal = GMTToolkit.toXLT(((Long)encTimeVal));
			timeStrg = super.format(timeVal);
		}
		catch (Throwable t) {
		}

		return timeStrg;
	}

	public Object parse(String encTimeStrg) {
		Object parsedTime = null;
		try {
			parsedTime = GMTToolkit.fromXLT(Double.parseDouble(encTimeStrg));
		}
		catch (Throwable t) {
		}

		return parsedTime;
	}

	public Object fromGMT(Long gmtTimeVal) { return GMTToolkit.toXLT(gmtTimeVal); }

	/**
	 * Any Number is accepted and read as a double; a non-Number, including null, gives null.
	 */
	public Long toGMT(Object encTimeVal) {
		// Convert to GMT time in milliseconds
		return (encTimeVal instanceof Number) ? GMTToolkit.fromXLT(((Number)encTimeVal).doubleValue()) : null;
	}
}
