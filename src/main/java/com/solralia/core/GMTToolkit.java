package com.solralia.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class represents a utility for evaluating time formats and
 * converting encoded times to and from GMT (i.e., UCT).
 * @see Date
 * @see GMTFormatter
 * @see GMTTranslator
 */
public class GMTToolkit {
	//------------------------------ Public Functions ---------------------------------

	/**
	 * Translates an Excel 1900 encoded time to an epoch time (GMT 1970).
	 * @param timeIn Excel 1900 encoded time.
	 * @return Equivalent GMT (1970) encoded time.
	 */
	public static Long fromXLT(Double timeIn) {
		// determine offset in milliseconds of the origin from the GMT epoch origin
		GregorianCalendar gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// clear() zeroes the time of day and milliseconds so both calendars sit at exact midnight
		// and the offset is whole days.
		gmtCal.clear();
		gmtCal.set(1970, Calendar.JANUARY, 1);
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		// Dec 31, 1899 is the origin; the non-existent 1900/02/29 is corrected in the conversion formula
		cal.set(1899, Calendar.DECEMBER, 31); // year, month, day
		// Negative: the origin lies 25568 days before the epoch.
		long offset = cal.getTimeInMillis() - gmtCal.getTimeInMillis();
		// account for discrepancy of non-existent leap day in Excel respective to the date where the discrepancy exists
		double time = timeIn;
		// Serial days count from 1899-12-31, so 1 is 1900-01-01. Serials of 60 and above move back a day,
		// e.g. 61.5 becomes 60.5 days, noon on 1900-03-01. Sub-millisecond fractions are
		// truncated.
		long gmtTime = (long)((time-((time>=60.0)?1:0))*(24.0*3600*1000)) + offset;
		return new Long(gmtTime);
	}

	/**
	 * Translates an epoch time (GMT 1970) to an Excel 1900 encoded time.
	 * @param gmtTimeIn Equivalent GMT (1970) encoded time.
	 * @return Excel 1900 encoded time.
	 */
	public static Double toXLT(Long gmtTimeIn) {
		// determine offset in milliseconds of the origin from the GMT epoch origin
		GregorianCalendar gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		gmtCal.clear();
		gmtCal.set(1970, Calendar.JANUARY, 1);
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		// Dec 31, 1899 is the origin; the non-existent 1900/02/29 is corrected in the conversion formula
		cal.set(1899, Calendar.DECEMBER, 31); // year, month, day
		long offset = gmtCal.getTimeInMillis() - cal.getTimeInMillis();
		// account for discrepancy of non-existent leap day in Excel respective to the date where the discrepancy exists
		long gmtTime = gmtTimeIn;
		// 86400000 ms per day turns the millisecond difference into fractional days.
		double time = (gmtTime + offset)/(24.0*3600*1000);
		// Mirrors the shift in fromXLT, so 60.5 days after the origin comes back as 61.5.
		time = time + ((time>=60.0)?1:0);
		return new Double(time);
	}

	/**
	 * Translates a Microsoft SQL 1900 encoded time to an epoch time (GMT 1970).
	 * @param timeIn Microsoft SQL encoded time.
	 * @return Equivalent GMT (1970) encoded time.
	 */
	public static Long fromMSQL(Double timeIn) {
		// determine offset in milliseconds of the origin from the GMT epoch origin
		GregorianCalendar gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		gmtCal.clear();
		gmtCal.set(1970, Calendar.JANUARY, 1);
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.set(1900, Calendar.JANUARY, 1); // year, month, day
		long offset = cal.getTimeInMillis() - gmtCal.getTimeInMillis();
		double time = timeIn;
		// No leap-day correction here: day 0 is 1900-01-01, so 1.5 is noon on 1900-01-02.
		long gmtTime = (long)(time*(24.0*3600*1000)) + offset;
		return new Long(gmtTime);
	}

	/**
	 * Translates an epoch time (GMT 1970) to a Microsoft SQL 1900 encoded time.
	 * @param gmtTimeIn Equivalent GMT (1970) encoded time.
	 * @return Microsoft SQL encoded time.
	 */
	public static Double toMSQL(Long gmtTimeIn) {
		// determine offset in milliseconds of the origin from the GMT epoch origin
		GregorianCalendar gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		gmtCal.clear();
		gmtCal.set(1970, Calendar.JANUARY, 1);
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.set(1900, Calendar.JANUARY, 1); // year, month, day
		long offset = gmtCal.getTimeInMillis() - cal.getTimeInMillis();
		long gmtTime = gmtTimeIn;
		double time = (gmtTime + offset)/(24.0*3600*1000);
		return new Double(time);
	}

	/**
	 * Translates a DataWatch TIME 1995 encoded time to an epoch time (GMT 1970).
	 * @param timeIn DataWatch TIME encoded time.
	 * @return Equivalent GMT (1970) encoded time.
	 */
	public static Long fromDWTIME(Double timeIn) {
		// determine offset in milliseconds of the origin from the GMT epoch origin
		GregorianCalendar gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		gmtCal.clear();
		gmtCal.set(1970, Calendar.JANUARY, 1);
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.set(1995, Calendar.JANUARY, 1); // year, month, day
		long offset = cal.getTimeInMillis() - gmtCal.getTimeInMillis();
		double time = timeIn;
		// Counts seconds from 1995-01-01 GMT; below a millisecond is truncated, so 1.0005 gives
		// 1000 ms past the origin.
		long gmtTime = (long)(time*1000) + offset;
		return new Long(gmtTime);
	}

	/**
	 * Translates an epoch time (GMT 1970) to a DataWatch TIME 1995 encoded time.
	 * @param gmtTimeIn Equivalent GMT (1970) encoded time.
	 * @return DataWatch TIME encoded time.
	 */
	public static Double toDWTIME(Long gmtTimeIn) {
		// determine offset in milliseconds of the origin from the GMT epoch origin
		GregorianCalendar gmtCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		gmtCal.clear();
		gmtCal.set(1970, Calendar.JANUARY, 1);
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.set(1995, Calendar.JANUARY, 1); // year, month, day
		long offset = gmtCal.getTimeInMillis() - cal.getTimeInMillis();
		long gmtTime = gmtTimeIn;
		double time = (gmtTime + offset)/(1.0*1000);
		return new Double(time);
	}

	/**
	 * Translates an epoch time string (formated as "MM/dd/yyyy HH:mm:ss:SSS" or a shorter
	 * form of that pattern, down to "MM/dd/yyyy") to an epoch time (GMT 1970).
	 * @param timeIn Epoch time string.
	 * @return Equivalent GMT (1970) encoded time, or {@code null} if the string cannot be parsed.
	 */
	public static Long fromTXTT(String timeIn) {
		String pattern = "MM/dd/yyyy HH:mm:ss:SSS";
		Date time = null;
		// Longest pattern first, because parse ignores trailing text and a short pattern would
		// drop fields. "01/02/2000 10:30" fails twice, then parses with "MM/dd/yyyy HH:mm".
		do {
			DateFormat df = new SimpleDateFormat(pattern);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				time = df.parse(timeIn);
			} catch (ParseException e) {
				// drop the last pattern field and retry
				int indx = -1;
				// Once "MM/dd/yyyy" also fails no ':' or ' ' remains and the result is null. A
				// null string throws, as only ParseException is caught.
				if (((indx=pattern.lastIndexOf(':')) != -1) ||
						((indx=pattern.lastIndexOf(' ')) != -1)) {
					pattern = pattern.substring(0, indx);
				} else {
					break;
				}
			}
		} while (time == null);
		if (time == null) {
			return null;
		}

		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.setTime(time);
		long gmtTime = cal.getTimeInMillis();
		return new Long(gmtTime);
	}

	/**
	 * Translates an epoch time (GMT 1970) to an epoch time string (formated as "MM/dd/yyyy HH:mm:ss:SSS").
	 * @param gmtTimeIn Equivalent GMT (1970) encoded time.
	 * @return Epoch time string.
	 */
	public static String toTXTT(Long gmtTimeIn) {
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Unboxed before the try, so a null argument throws instead of returning null.
		long gmtTime = gmtTimeIn;
		try {
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			cal.clear();
			cal.setTimeInMillis(gmtTime);
			return df.format(cal.getTime());
		} catch (Throwable e) {
			return null;
		}
	}
}
