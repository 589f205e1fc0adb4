/*
 * Formats and parses plain numbers with no configuration. format sends whole-number types to a
 * locale integer format and all other Numbers to numFormat, a UserDecimalFormat by default. parse
 * reads with that same numFormat, so a format set through setNumFormat changes parsing and decimal
 * formatting but not integer output.
 */
package plugin.eformat.number;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.UserDecimalFormat;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;

public class NUMBER extends EncodingFormatter
{
  private NumberFormat numFormat;
  private NumberFormat intFormat;

  public NUMBER()
  {
    numFormat = new UserDecimalFormat();

    // The integer instance uses locale grouping, so 1234567 formats as 1,234,567 in an English
    // locale.
    intFormat = NumberFormat.getIntegerInstance();

    ((UserDecimalFormat)numFormat).setFixedBigPattern( "#####0.0000#", true );
    ((UserDecimalFormat)numFormat).setFixedSmallPattern( "0.0000#", true );
    ((UserDecimalFormat)numFormat).setScientificPattern( "0.0####E00", true );
  }

  public void setNumFormat(NumberFormat numFormatIn)
  {
    numFormat = numFormatIn;
  }

  public NumberFormat getNumFormat()
  {
    return numFormat;
  }

  public String getDescription()
  {
    return "Number Formatter";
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

  public String format(Object encodedVal)
  {
    if ( !(encodedVal instanceof Number) )
      return null;

    // Byte, Float, Double, BigInteger and other Number types fall through to the decimal path and
    // go through doubleValue.
    if ( (encodedVal instanceof Integer) || (encodedVal instanceof Short) ||
         (encodedVal instanceof Long) )
    {
      try
      {
        return intFormat.format( encodedVal );
      }
      catch (Throwable t)
      {
        return null;
      }
    }
    else
    {
      try
      {
        return numFormat.format( ((Number)encodedVal).doubleValue() );
      }
      catch (Throwable t)
      {
        return null;
      }
    }
  }

  public Object parse(String encodedStrg)
  {
    try
    {
      ParsePosition ppos = new ParsePosition(0);
      Object num = numFormat.parse( encodedStrg, ppos );

      // A number must use up the string or be followed only by whitespace, so "12 " parses but
      // "12abc" returns null. A failed parse leaves the index at 0, so non-empty text fails this
      // check and returns null.
      if ( (ppos.getIndex() == encodedStrg.length()) ||
           (encodedStrg.substring(ppos.getIndex(), encodedStrg.length())).trim().equals("") )
      {
        return num;
      }
    }
    catch (Throwable t)
    {
    }

    return null;
  }
}
