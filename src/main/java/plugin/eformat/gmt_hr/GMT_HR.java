/*
 * Reports an hour unit whose scale of 3600000 is 60 × 60 × 1000 milliseconds, inheriting all
 * conversion behaviour.
 */
package plugin.eformat.gmt_hr;

import com.solralia.core.GMTEncodingFormatter;

public class GMT_HR extends GMTEncodingFormatter
{
  public String getDescription()
  {
    return "GMT Hours Date Formatter";
  }

  public long getTimeScale()
  {
    return 3600000L;
  }

  public String getTimeUnit()
  {
    return "hr";
  }
}
