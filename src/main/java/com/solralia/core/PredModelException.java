package com.solralia.core;

/**
 * Exception class for <code>Predictive model</code> related exceptions.
 *
 */
public class PredModelException extends PHMException {

    /**
     * Default exception constructor.
     * @param src the source of exception
     */
	public PredModelException(Object src) {
		// Accepts any source except a String, which PHMException rejects with
		// IllegalArgumentException.
		super(src);
	}

    /**
     * Exception constructor with message.
     * @param src the source of exception
     * @param message the exception message
     */
	public PredModelException(Object src, String message) {
		super(src, message);
    }

    /**
     * Exception constructor with throwable.
     * @param src the source of exception
     * @param cause the exception caused by.
     */
	public PredModelException(Object src, Throwable cause) {
        // The message stays empty, and the cause's text is reachable only through getCause.
        super(src, cause);
    }

    /**
     * Exception constructor with message and throwable.
     * @param src the source of exception
     * @param message the exception message
     * @param cause the exception caused by.
     */
	public PredModelException(Object src, String message, Throwable cause) {
        super(src, message, cause);
    }

}
