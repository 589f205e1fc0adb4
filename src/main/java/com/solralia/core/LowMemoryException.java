/*
 * Checked exception for low-memory conditions; each constructor passes its arguments straight to
 * PHMException, which rejects a String source with IllegalArgumentException.
 */
package com.solralia.core;

/**
 * Exception class for System's low memory situation
 */
public class LowMemoryException extends PHMException {

	public LowMemoryException(Object src) {
		super(src);
	}

	public LowMemoryException(Object src, String message) {
		super(src, message);
	}

	public LowMemoryException(Object src, Throwable cause) {
		super(src, cause);
	}

	public LowMemoryException(Object src, String message, Throwable cause) {
		super(src, message, cause);
	}
}
