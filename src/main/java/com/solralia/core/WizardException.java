/*
 * Adds nothing to PHMException. Every constructor forwards the source, message and cause unchanged
 * to the superclass.
 */
package com.solralia.core;

public class WizardException extends PHMException
{
  public WizardException(Object src)
  {
    super(src);
  }

  public WizardException(Object src, String message)
  {
    super(src, message);
  }

  public WizardException(Object src, Throwable cause)
  {
    super(src, cause);
  }

  public WizardException(Object src, String message, Throwable cause)
  {
    super(src, message, cause);
  }
}
