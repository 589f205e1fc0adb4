package com.solralia.wizard.olm.validator;

import com.solralia.project.daccess.OnlineDataSet;

import java.util.ArrayList;
import java.util.List;

public class MonitoringValidator {

  /**
   * Returns an empty list when a data set is chosen.
   */
  public static List<String> validateTrainDataSetScreen(OnlineDataSet dSet) {
    List<String> errors = new ArrayList<String>();

    if (dSet == null) {
      errors.add("Please select a data set for online monitoring");
    }

    return errors;
  }
}
