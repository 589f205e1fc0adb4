/*
 * Reports a week unit whose scale of 604800000 is 7 × 86400000 milliseconds, inheriting all
 * conversion behaviour.
 */
package plugin.eformat.gmt_wk;

import com.solralia.core.GMTEncodingFormatter;

public class GMT_WK extends GMTEncodingFormatter
{
  public String getDescription()
  {
    return "GMT Weeks Date Formatter";
  }

  public long getTimeScale()
  {
    return 604800000L;
  }

  public String getTimeUnit()
  {
    return "wk";
  }
}
