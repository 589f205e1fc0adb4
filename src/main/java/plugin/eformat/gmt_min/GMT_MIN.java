/*
 * Reports a minute unit whose scale of 60000 is 60 × 1000 milliseconds, inheriting all conversion
 * behaviour.
 */
package plugin.eformat.gmt_min;

import com.solralia.core.GMTEncodingFormatter;

public class GMT_MIN extends GMTEncodingFormatter
{
  public String getDescription()
  {
    return "GMT Minutes Date Formatter";
  }

  public long getTimeScale()
  {
    return 60000L;
  }

  public String getTimeUnit()
  {
    return "min";
  }
}
