/*
 * VerifyException subtype for signal binding problems, declared by setInputSignals; each
 * constructor passes source, message and cause straight to the parent.
 */
package com.solralia.core;

@SuppressWarnings("serial")
public class SignalBindingVerifyException extends VerifyException
{
	public SignalBindingVerifyException(Object src)
	{
		super(src);
	}

	public SignalBindingVerifyException(Object src, String message)
	{
		super(src, message);
	}

	public SignalBindingVerifyException(Object src, Throwable cause)
	{
		super(src, cause);
	}

	public SignalBindingVerifyException(Object src, String message, Throwable cause)
	{
		super(src, message, cause);
	}
	
}
