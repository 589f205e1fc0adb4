package com.solralia.wizard.stattool.validator;

import java.util.ArrayList;
import java.util.List;

public class StatisticValidator {
    /**
     * Returns an empty list when at least one data set is given, and never returns null.
     */
    public static List<String> validateDataSetScreen(ArrayList<Object> dSets) {
	List<String> errors = new ArrayList<String>();

	// check if there is at least 1 data set
	if (dSets.isEmpty()) {
	    // An empty list of data sets gives exactly this one message.
	    errors.add("Please select at least one data set for statistical analysis");
	}

	return errors;
    }

}
