/*
 * Adds nothing to PHMException. Each constructor passes the source object, and any message and
 * cause, unchanged to the matching superclass constructor.
 */
package com.solralia.core;

public class VerifyException extends PHMException
{
  public VerifyException(Object src)
  {
    super(src);
  }

  public VerifyException(Object src, String message)
  {
    super(src, message);
  }

  public VerifyException(Object src, Throwable cause)
  {
    super(src, cause);
  }

  public VerifyException(Object src, String message, Throwable cause)
  {
    super(src, message, cause);
  }
}
