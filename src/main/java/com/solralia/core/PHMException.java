package com.solralia.core;

/**
 * This is the base class all system related exceptions should be extending.
 *
 */
public abstract class PHMException extends Exception {

	private Object source = null;

	public PHMException(Object src) {
		setSource(src);
	}

	public PHMException(Object src, String message) {
		super(message);
		setSource(src);
	}

	public PHMException(Object src, Throwable cause) {
		// Passes an empty message, where Exception(Throwable) would use the cause's toString.
		super("", cause);
		setSource(src);
	}

	public PHMException(Object src, String message, Throwable cause) {
		super(message, cause);
		setSource(src);
	}

	/**
	 * Get source that raised the exception
	 * @return the source of exception
	 */
	public Object getExceptionSource() {
		return source;
	}

	/**
	 * A String source is rejected so it cannot be confused with the message. null is allowed.
	 */
	private void setSource(Object src) {
		if (src != null && src instanceof String) {
			throw new IllegalArgumentException(
					"Source property for PHMException cannot be a String");
		} else {
			source = src;
		}
	}
}
