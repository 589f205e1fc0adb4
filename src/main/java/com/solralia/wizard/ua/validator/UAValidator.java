/*
 * Checks the uncertainty-analysis step inputs and returns one message for a missing data set and
 * one for an iteration count below 1; an empty list means both inputs passed.
 */
package com.solralia.wizard.ua.validator;

import com.solralia.project.daccess.OfflineDataSet;

import java.util.ArrayList;
import java.util.List;

public class UAValidator {

  public static List<String> validateTestDataSetScreen(OfflineDataSet dSet,
    int numIterations) {
    List<String> errors = new ArrayList<String>();

    if (dSet == null) {
      errors.add("Please select a data set for uncertainty analysis");
    }

    if (numIterations < 1) {
      errors.add("Number of iterations should be a number greater than 1");
    }

    return errors;
  }
}
