package com.solralia.wizard.preddegsig.validator;

import java.util.logging.Logger;

public class PredDegSigInputValidator {

    final static Logger logger =
            Logger.getLogger("PredDegSigInputValidator.class");


    /**
     * Returns false if the string value is null or empty
     *
     * @param value the string to check
     * @return false if the string value is null or empty, true otherwise
     */
    public static boolean checkNullEmptyString(String value) {
        boolean validString = true;

        // Only null and zero-length strings are rejected; a whitespace-only name such as " "
        // passes this check.
        if (value == null || value.length() == 0) {
            validString = false;
        }

        return validString;
    }
}
