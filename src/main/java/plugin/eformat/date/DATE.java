/*
 * Takes no configuration: the config getters return null and setConfigs ignores its argument.
 * toGMT returns null for anything that is not a Date, including null.
 */
package plugin.eformat.date;

import com.solralia.core.DateEncodingFormatter;

import java.util.ArrayList;

/**
 * <p>Title: DATE</p>
 * <p>Description: Date Encoding Formatter that translates java.util.Date values to and from GMT milliseconds</p>
 */
public class DATE extends DateEncodingFormatter {
	public String getDescription() { return "Date Formatter"; }

	public ArrayList<String> getConfigNames() { return null; }
	public ArrayList<Class<?>> getConfigTypes() { return null; }

	public void setConfigs(ArrayList<Object> configs) throws Exception {
	}

	public ArrayList<Object> getConfigs() {
		return null;
	}

	public Long toGMT(Object encodedVal) {
		return (!(encodedVal instanceof java.util.Date)) ? null : new Long(((java.util.Date)encodedVal).getTime());
	}

	/**
	 * The argument is unboxed, so a null value throws NullPointerException rather than returning
	 * null.
	 */
	public Object fromGMT(Long gmtTimeVal) {
		return new java.util.Date(gmtTimeVal.longValue());
	}
}
