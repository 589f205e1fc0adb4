/*
 * Reports whether a string counts as entered input: false for null or zero length, true otherwise,
 * so whitespace-only passes.
 */
package com.solralia.wizard.resdegsig.validator;

import java.util.logging.Logger;

public class ResDegSigInputValidator {
	static final Logger logger = Logger.getLogger("ResDegSigInputValidator.class");
	
	public static boolean checkNullEmptyString(String value){
		boolean validString = true;
		if ( value == null || value.length()==0){
			validString = false;
		}
		return validString;
	}

}
