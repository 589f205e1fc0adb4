/*
 * Reports a day unit whose scale of 86400000 is the milliseconds in 24 hours, inheriting all
 * conversion behaviour.
 */
package plugin.eformat.gmt_day;

import com.solralia.core.GMTEncodingFormatter;

public class GMT_DAY extends GMTEncodingFormatter
{
  public String getDescription()
  {
    return "GMT Days Date Formatter";
  }

  public long getTimeScale()
  {
    return 86400000L;
  }

  public String getTimeUnit()
  {
    return "day";
  }
}
