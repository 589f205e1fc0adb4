/*
 * Signals prognostic model execution errors; each of the four constructors passes the source
 * object, plus any message and cause, straight to PHMException.
 */
package com.solralia.core;

/**
 * Thrown in the event of ProgModel execution errors.
 */
@SuppressWarnings("serial")
public class ProgModelException extends PHMException
{
	public ProgModelException(Object src)
	{
		super(src);
	}

	public ProgModelException(Object src, String message)
	{
		super(src, message);
	}

	public ProgModelException(Object src, Throwable cause)
	{
		super(src, cause);
	}

	public ProgModelException(Object src, String message, Throwable cause)
	{
		super(src, message, cause);
	}
}
