/*
 * Validates the data set selection of a calibration wizard screen, returning a list that holds one
 * error message when no data set is selected and is empty otherwise.
 */
package com.solralia.wizard.statictrain.validator;

import com.solralia.project.daccess.OfflineDataSet;

import java.util.ArrayList;
import java.util.List;

public class TrainValidator {
	
	public static List<String>  validateTrainDataSetScreen (ArrayList<OfflineDataSet> dSets){
		List<String> errors = new ArrayList<String>();
		
		if(dSets.size() == 0)
			errors.add("Please select at least one data set for calibration");
			
		return errors;
	}
}
