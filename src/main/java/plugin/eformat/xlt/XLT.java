/*
 * Converts between GMT Long values and the XLT encoding through GMTToolkit, with no configuration:
 * the config getters return null and setConfigs ignores its input.
 */
package plugin.eformat.xlt;

import com.solralia.core.DateEncodingFormatter;
import com.solralia.core.GMTToolkit;

import java.util.ArrayList;

public class XLT extends DateEncodingFormatter
{
  public String getDescription()
  {
    return "XLT Date Formatter";
  }

  public ArrayList<String> getConfigNames()
  {
    return null;
  }

  public ArrayList<Class<?>> getConfigTypes()
  {
    return null;
  }

  public void setConfigs(ArrayList<Object> configs) throws Exception
  {
    return;
  }

  public ArrayList<Object> getConfigs()
  {
    return null;
  }

  public Long toGMT(Object encodedVal)
  {
    // Only a Double converts; a Float, Long or other Number returns null, whereas GMT_XLT accepts
    // any Number.
    if ( !(encodedVal instanceof Double) )
      return null;

    return GMTToolkit.fromXLT( ((Double)encodedVal) );
  }

  public Object fromGMT(Long gmtTimeVal)
  {
    return GMTToolkit.toXLT( gmtTimeVal );
  }
}
