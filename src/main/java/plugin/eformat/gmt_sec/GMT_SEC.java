/*
 * Reports a second unit whose scale of 1000 is the milliseconds in one second, inheriting all
 * conversion behaviour.
 */
package plugin.eformat.gmt_sec;

import com.solralia.core.GMTEncodingFormatter;

public class GMT_SEC extends GMTEncodingFormatter
{
  public String getDescription()
  {
    return "GMT Seconds Date Formatter";
  }

  public long getTimeScale()
  {
    return 1000L;
  }

  public String getTimeUnit()
  {
    return "sec";
  }
}
