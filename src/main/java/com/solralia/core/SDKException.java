/*
 * Exception for errors passed through the SDK API; all four constructors hand the source, and any
 * message or cause, straight to PHMException.
 */
package com.solralia.core;

/**
 * Exceptions propagated through SDK API.
 */
@SuppressWarnings("serial")
public class SDKException extends PHMException
{
	public SDKException(Object src)
	{
		super(src);
	}

	public SDKException(Object src, String message)
	{
		super(src, message);
	}

	public SDKException(Object src, Throwable cause)
	{
		super(src, cause);
	}

	public SDKException(Object src, String message, Throwable cause)
	{
		super(src, message, cause);
	}
}
