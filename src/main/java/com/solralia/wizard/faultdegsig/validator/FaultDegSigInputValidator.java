/*
 * Checks wizard input strings: checkNullEmptyString is false for null or "" and true otherwise, so
 * " " passes.
 */
package com.solralia.wizard.faultdegsig.validator;

import java.util.logging.Logger;

public class FaultDegSigInputValidator {

	final static Logger logger = Logger.getLogger("FaultDegSigInputValidator.class");

	public static boolean checkNullEmptyString(String value) {

		boolean validString = true;

		if (value == null || value.length() == 0)
			validString = false;

		return validString;
	}
}
