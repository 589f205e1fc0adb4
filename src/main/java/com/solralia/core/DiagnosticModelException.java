/*
 * A PHMException subtype whose constructors pass the source object and an optional message or
 * cause straight to the parent, so callers can catch this case separately.
 */
package com.solralia.core;

@SuppressWarnings("serial")
public class DiagnosticModelException extends PHMException {

	public DiagnosticModelException(Object src) {
		super(src);
	}

	public DiagnosticModelException(Object src, String message) {
		super(src, message);
	}

	public DiagnosticModelException(Object src, Throwable cause) {
		super(src, cause);
	}

	public DiagnosticModelException(Object src, String message, Throwable cause) {
		super(src, message, cause);
	}

}
