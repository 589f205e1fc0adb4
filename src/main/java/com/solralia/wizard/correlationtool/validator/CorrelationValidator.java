/*
 * Checks the data-set selection of the correlation wizard and returns its error messages, where an
 * empty list means the selection passes.
 */
package com.solralia.wizard.correlationtool.validator;

import java.util.ArrayList;
import java.util.List;

public class CorrelationValidator {

	public static List<String> validateDataSetScreen(ArrayList<Object> dSets)
	{
		List<String> errors = new ArrayList<String>();
		if(dSets.isEmpty())
			errors.add("Please select at least one data set for correlation analysis");
		
		return errors;

	}
}
