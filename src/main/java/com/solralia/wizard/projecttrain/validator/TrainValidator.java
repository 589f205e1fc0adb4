package com.solralia.wizard.projecttrain.validator;

/**
 * Project calibration takes the same correlation calibration data set rules as the static
 * calibration wizard.
 */
public class TrainValidator extends com.solralia.wizard.statictrain.validator.TrainValidator {
}
