/*
 * Application-level exception whose four constructors forward the source object, an optional
 * message and an optional cause directly to PHMException.
 */
package com.solralia.model;

import com.solralia.core.PHMException;

public class AppException extends PHMException{

	public AppException(Object source) {
		super(source);
	}

	public AppException(Object source, String message) {
		super(source, message);
	}

	public AppException(Object source, Throwable exception) {
		super(source, exception);
	}

	public AppException(Object source, String message, Throwable exception) {
		super(source, message, exception);
	}

}
