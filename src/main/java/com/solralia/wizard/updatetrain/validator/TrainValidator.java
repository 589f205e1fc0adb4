/*
 * Checks the data set selection for calibration, returning one error message when the list is
 * empty and an empty list otherwise; null input throws.
 */
package com.solralia.wizard.updatetrain.validator;

import com.solralia.project.daccess.OfflineDataSet;

import java.util.ArrayList;

public class TrainValidator {

    public static ArrayList<String> validateTrainDataSetScreen(ArrayList<OfflineDataSet> dSets) {
        ArrayList<String> errors = new ArrayList<String>();
        if (dSets.isEmpty()) {
            errors.add("Please select atleast one data set for calibration");
        }
        return errors;
    }
}
