/*
 * Treats an encoded value as already being a GMT long, so toGMT and fromGMT only convert between
 * Number and Long, while scale and unit come from the inherited range unit settings.
 */
package plugin.eformat.gmt_date;

import com.solralia.core.DateEncodingFormatter;
import com.solralia.core.GMTFormatter;

public class GMT_DATE extends DateEncodingFormatter implements GMTFormatter
{
  public String getDescription()
  {
    return "GMT Date Formatter";
  }

  public long getTimeScale()
  {
    return getRangeUnitVal();
  }

  public String getTimeUnit()
  {
    return getRangeUnitName();
  }

  public Long toGMT(Object encodedVal)
  {
    if ( !(encodedVal instanceof Number) )
      return null;
    // longValue drops any fraction, so an encoded 12.7 becomes 12 and non-Number input returns
    // null.
    return Long.valueOf( ((Number)encodedVal).longValue() );
  }

  public Object fromGMT(Long gmtTimeVal)
  {
    return Long.valueOf( gmtTimeVal.longValue() );
  }
}
