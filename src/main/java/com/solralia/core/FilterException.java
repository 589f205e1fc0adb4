package com.solralia.core;

/**
 * Exception type for filter failures. Every constructor passes its arguments unchanged to
 * PHMException, so source, message and cause handling all come from there.
 */
public class FilterException extends PHMException {
	/**
	 * Create a new instance with the specified source.
	 * @param src The source of the new exception, which may be null.
	 */
	public FilterException(Object src) {
		super(src);
	}

	/**
	 * Create a new instance with the specified source and a detail message.
	 * @param src The source of the new exception, which may be null.
	 * @param message The message to be associated with the new exception, which may be null.
	 */
	public FilterException(Object src, String message) {
		super(src, message);
	}

	/**
	 * Create a new instance wrapping the specified exception.
	 * @param src The source of the new exception, which may be null.
	 * @param cause The cause of the exception, which may be null.
	 */
	public FilterException(Object src, Throwable cause) {
		super(src, cause);
	}

	/**
	 * Create a new instance with the specified source and detail message,
	 * wrapping the specified exception.
	 * @param src The source of the new exception, which may be null.
	 * @param message The message to be associated with the new exception, which may be null.
	 * @param cause The cause of the exception, which may be null.
	 */
	public FilterException(Object src, String message, Throwable cause) {
		super(src, message, cause);
	}
}
