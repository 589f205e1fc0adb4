/*
 * Reports a millisecond unit with scale 1, so encoded and GMT values share one unit, inheriting
 * all conversion behaviour.
 */
package plugin.eformat.gmt_msec;

import com.solralia.core.GMTEncodingFormatter;

public class GMT_MSEC extends GMTEncodingFormatter
{
  public String getDescription()
  {
    return "GMT Milliseconds Date Formatter";
  }

  public long getTimeScale()
  {
    return 1;
  }

  public String getTimeUnit()
  {
    return "msec";
  }
}
