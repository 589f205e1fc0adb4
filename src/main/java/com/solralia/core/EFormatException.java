/*
 * Constructors forward the source object, message and cause unchanged to PHMException, so callers
 * can tell these failures apart from other PHMException cases.
 */
package com.solralia.core;

/**
 * EncodingFormatter Exception
 * 
 */
@SuppressWarnings("serial")
public class EFormatException extends PHMException {

	public EFormatException(Object src) {
		super(src);
	}

	public EFormatException(Object src, String message) {
		super(src, message);
	}

	public EFormatException(Object src, Throwable cause) {
		super(src, cause);
	}

	public EFormatException(Object src, String message, Throwable cause) {
		super(src, message, cause);
	}

}
