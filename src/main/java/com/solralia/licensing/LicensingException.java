/*
 * Licensing failure type whose four constructors forward the source object, an optional message
 * and an optional cause directly to PHMException.
 */
package com.solralia.licensing;

import com.solralia.core.PHMException;

public class LicensingException extends PHMException{

	public LicensingException(Object source) {
		super(source);
	}

	public LicensingException(Object source, String message) {
		super(source, message);
	}

	public LicensingException(Object source, Throwable exception) {
		super(source, exception);
	}

	public LicensingException(Object source, String message,
			Throwable exception) {
		super(source, message, exception);
	}
	
}
