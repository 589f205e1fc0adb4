/*
 * Static checks for the screens of the predicted degradation signal wizard, each returning a list
 * of error messages that is empty when the input passes. validateModelForWizard checks that the
 * project has what the wizard needs before it starts. The other three methods each check one
 * screen: the signal name, the chosen correlation model, and the chosen predicted signals with
 * their smoothing options. No method keeps state, so they can be called in any order and as often
 * as needed.
 */
package com.solralia.wizard.preddegsig.validator;

import com.solralia.core.PredictedSignal;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositePredictedSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PredDegSigValidator {


    /**
     * An error is reported when the project has no correlation models at all, or when no enabled
     * phase in any of them holds a predictive model; a disabled phase is ignored even if it holds
     * models.
     */
    public static List<String> validateModelForWizard(Project model) {

        List<String> errors = new ArrayList<String>();

        //Check correlation models are present
        if (model.getCorrModelManager().getElements().isEmpty()) {
            errors.add("No correlation models defined on the model.");
        } else {
            //Check atleast one predictive model is present
            boolean predModelPresent = false;

            // One qualifying phase in any correlation model is enough to set the flag, so the
            // error is added only when every enabled phase of every model has no predictive
            // models.
            for (CorrelationModel corrModel : model.getCorrModelManager().getElements()) {
                for (Phase p : corrModel.getPhaseManager().getElements()) {
                    if (p.isEnabled() && p.getPredModelManager().getElements().size() > 0) {
                        predModelPresent = true;
                        break;
                    }
                }
            }

            if (!predModelPresent) {
                errors.add("No Predictive Models defined in the enabled phases.");
            }
        }

        return errors;
    }

    public static List<String> validateNameScreen(Project model,
            CompositePredictedSignal compPredSig) {

        List<String> errors = new ArrayList<String>();

        String sigName = compPredSig.getName();

        if (!PredDegSigInputValidator.checkNullEmptyString(sigName)) {
            errors.add("Please enter a valid name.");
        } else {

            // The placeholder name is rejected only on an exact, case-sensitive match, while the
            // reserved names below are matched ignoring case, so "time" is rejected as well as
            // "TIME".
            if (sigName.equals("New Deg Signal")) {
                errors.add("Please enter a valid name.");
            } else {

                DegradationSignal sig = model.getDegSignalManager().getElement(sigName);

                // The comparison is by identity, so finding the signal being edited under its own
                // name is not a clash and keeping the current name passes.
                if (sig != null && sig != compPredSig) {
                    errors.add("Degradation Signal with same name already exists, please enter new name.");
                }

                // This check runs even after a duplicate was found, so one name can produce both
                // messages.
                if (sigName.equalsIgnoreCase("DATASET_MSG") ||
                        sigName.equalsIgnoreCase("FAILURE_USAGE_MSG") ||
                        sigName.equalsIgnoreCase("TIME")) {
                    errors.add("Specified name is reserved for internal use, please enter new name.");
                }
            }
        }

        return errors;
    }


    public static List<String> validateCorrModelScreen(Project model,
            CorrelationModel corrModel, CompositePredictedSignal compPredSig) {

        List<String> errors = new ArrayList<String>();

        // The only rule on this screen is that some correlation model is selected.
        if (corrModel == null) {
            errors.add("A correlation model has to be selected");
        }

        return errors;
    }

    /**
     * predSigInfo maps phases to their chosen signals, and its values may be null; only the
     * non-null values count as selected.
     */
    public static List<String> validatePredSigScreen(Project model,
            CompositePredictedSignal compPredSig,
            Map<Phase, PredictedSignal> predSigInfo,
            boolean smoothingEnabled,
            Short windowSize) {

        List<String> errors = new ArrayList<String>();

        //Atleast one predicted signal has to be selected
        boolean found = false;

        for (PredictedSignal sig : predSigInfo.values()) {
            if (sig != null) {
                found = true;
                break;
            }
        }

        if (!found) {
            errors.add("Predicted degradation signal must atleast have one predicted signal.");
        }

        //Check duplicate signals selected
        boolean diff = false;

        for (CompositePredictedSignal degSig : model.getDegSignalManager().getPredictedDegradationSignals()) {

            //don't compare to self
            if (degSig == compPredSig) {
                continue;
            }

            diff = false;

            // The match goes both ways. The other signal is equivalent if it contains every
            // selected signal and holds no signal that is not selected.
            for (PredictedSignal sig : predSigInfo.values()) {
                // For example, if A and B are selected and the other signal holds A, B and C, this
                // loop finds no gap, but the next loop finds C unselected, so the two signals
                // differ.
                if (sig != null && !degSig.getSignals().contains(sig)) {
                    diff = true;
                    break;
                }
            }

            if (!diff) {
                for (Object other : degSig.getSignals()) {
                    if (!predSigInfo.containsValue(other)) {
                        diff = true;
                        break;
                    }
                }
            }

            if (!diff) {
                //Last check for smoothing
                if (degSig.isSmoothingEnabled() == smoothingEnabled) {
                    errors.add("Degradation signal is equivalent to " + degSig.getName());
                    break;
                }
            }
        }

        //Check Smoothing Options
        if (smoothingEnabled) {
            // The window is checked only when smoothing is on: null or 1 is rejected, and 2
            // passes.
            if (windowSize == null || windowSize < 2) {
                errors.add("Invalid smoothing window size");
            }
        }

        return errors;
    }
}
