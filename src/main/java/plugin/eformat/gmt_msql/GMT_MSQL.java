/*
 * Formats and parses GMT times as fractional MSQL day counts through GMTToolkit, followed by a day
 * suffix. format converts a Long with toMSQL and appends the unit, parse cuts off the last unit
 * occurrence and converts back with fromMSQL, and both return null on any failure.
 */
package plugin.eformat.gmt_msql;

import com.solralia.core.GMTEncodingFormatter;
import com.solralia.core.GMTToolkit;

import java.text.NumberFormat;

public class GMT_MSQL extends GMTEncodingFormatter
{
  private NumberFormat ndFormat;

  public GMT_MSQL()
  {
    ndFormat = NumberFormat.getNumberInstance();
    // Grouping is off so parse can read format's output with Double.parseDouble, which rejects
    // separators; five fraction digits of a day keep roughly 0.864 second steps.
    ndFormat.setGroupingUsed( false );
    ndFormat.setMaximumFractionDigits( 5 );
  }

  public String getDescription()
  {
    return "GMT MSQL Date Formatter";
  }

  public long getTimeScale()
  {
    return 86400000L;
  }

  public String getTimeUnit()
  {
    return "day";
  }

  public String format(Object encTimeVal)
  {
    try
    {
      // A non-Long argument throws ClassCastException here, which the catch turns into null.
      double msqlTimeVal = GMTToolkit.toMSQL((Long)encTimeVal).doubleValue();
      String timeUnitName = getTimeUnit();

      return (ndFormat.format(msqlTimeVal) + " " + timeUnitName);
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  public Object parse(String encTimeStrg)
  {
    try
    {
      int indx = -1;
      // lastIndexOf finds the final unit, so "45000.5 day" splits at index 8 and parseDouble trims
      // the leftover space; text without "day" returns null.
      if ((indx = encTimeStrg.lastIndexOf( getTimeUnit() )) == -1)
        return null;

      double msqlTimeVal = Double.parseDouble(encTimeStrg.substring(0, indx));

      return GMTToolkit.fromMSQL( Double.valueOf(msqlTimeVal) );
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  public Object fromGMT(Long gmtTimeVal)
  {
    return GMTToolkit.toMSQL( gmtTimeVal );
  }

  public Long toGMT(Object encTimeVal)
  {
    // Any Number is accepted and widened to double, and anything else yields null.
    if ( encTimeVal instanceof Number )
      return GMTToolkit.fromMSQL( ((Number)encTimeVal).doubleValue() );
    return null;
  }
}
