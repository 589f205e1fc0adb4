/*
 * Adds nothing to PluginConfigurationException except requiring a Pluggable source. Each
 * constructor forwards its arguments unchanged to the superclass.
 */
package com.solralia.core;

public class WindowSizeException extends PluginConfigurationException
{
  public WindowSizeException(Pluggable src)
  {
    super(src);
  }

  public WindowSizeException(Pluggable src, String message)
  {
    super(src, message);
  }

  public WindowSizeException(Pluggable src, Throwable cause)
  {
    super(src, cause);
  }

  public WindowSizeException(Pluggable src, String message, Throwable cause)
  {
    super(src, message, cause);
  }
}
