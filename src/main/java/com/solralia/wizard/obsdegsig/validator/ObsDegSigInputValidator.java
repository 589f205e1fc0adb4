/*
 * Supplies a static null-or-empty string check used by the wizard's screen validators.
 */
package com.solralia.wizard.obsdegsig.validator;

import java.util.logging.Logger;

/**
 * Observed Degradation Signal Wizard Input validator class.
 */
public class ObsDegSigInputValidator
{
	@SuppressWarnings("unused")
	final static Logger logger = Logger.getLogger("ObsDegSigInputValidator.class");
	
	
	/**
	 * Returns false for null or zero length; a string of spaces counts as valid.
	 */
	public static boolean checkNullEmptyString(String s)
	{
		boolean validString = true;
		if (s == null || s.length() == 0)
			validString = false;
		return validString;
	}
}
