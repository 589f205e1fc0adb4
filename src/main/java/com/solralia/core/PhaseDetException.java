/*
 * Checked exception for phase determination failures; every constructor forwards to PHMException,
 * which refuses a String source by throwing IllegalArgumentException.
 */
package com.solralia.core;

/**
 * Exception class for phase determination exceptions
 *
 */
public class PhaseDetException extends PHMException {

	public PhaseDetException(Object src) {
		super(src);
	}

	public PhaseDetException(Object src, String message) {
		super(src, message);
	}

	public PhaseDetException(Object src, Throwable cause) {
		super(src, cause);
	}

	public PhaseDetException(Object src, String message, Throwable cause) {
		super(src, message, cause);
	}
}
