/*
 * Keeps the ABS_SEC behaviour as it is, changing only the description and reporting INDEXED as the
 * unit name.
 */
package plugin.eformat.indexed;

import plugin.eformat.abs_sec.ABS_SEC;

public class INDEXED extends ABS_SEC
{
  public String getDescription()
  {
    return ("Use this formatter when the data files don't have timestamps in them.");
  }

  public String getTimeUnit()
  {
    return "INDEXED";
  }
}
