/*
 * Runs static checks for each wizard step. Each check returns a new list of user-facing messages,
 * which is empty when the step passes, and the caller decides what to show.
 */
package com.solralia.wizard.obsdegsig.validator;

import com.solralia.core.ObservedSignal;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositeObservedSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to validate various screens of Observed Degradation Signal Wizard.
 */
public class ObsDegSigValidator
{
	/**
	 * Fails with one message if the project has no correlation models, or if none of its models
	 * has any observed signal. The loop stops at the first model that has one.
	 */
	public static List<String> validateModelForWizard(Project model)
	{
		List<String> errors = new ArrayList<String>();
		
		if(!model.getCorrModelManager().getElements().isEmpty())
		{
			boolean obsSigPresent = false;
			for(CorrelationModel corrModel: model.getCorrModelManager().getElements())
			{
				if(corrModel.getObsSignalManager().getElements().size() > 0)
				{
					obsSigPresent = true;
					break;
				}
			}

			if(!obsSigPresent)
				errors.add("No Observed Signals defined on the model.");
		}
		else
			errors.add("No correlation models defined on the model.");
		
		return errors;
	}
	
	/**
	 * Both the duplicate-name and reserved-name messages can be added for the same name.
	 */
	public static List<String> validateNameScreen(Project model, CompositeObservedSignal compObsSig)
	{
		List<String> errors = new ArrayList<String>();
		
		String sigName = compObsSig.getName();
		
		if (!ObsDegSigInputValidator.checkNullEmptyString(sigName))
			errors.add("Please enter a valid name.");
		else if (sigName.equals("New Deg Signal"))
			errors.add("Please enter a valid name.");
		else
		{	
			DegradationSignal sig = model.getDegSignalManager().getElement(sigName);
			if(sig != null)
			{
				// The comparison is by identity, so re-validating a signal already registered
				// under this name does not flag it as its own duplicate.
				if(sig != compObsSig)
					errors.add("Degradation Signal with same name already exists, please enter new name.");
			}
			
			// The check ignores case, so "time" and "Time" are rejected too.
			if (sigName.equalsIgnoreCase("DATASET_MSG") || sigName.equalsIgnoreCase("FAILURE_USAGE_MSG") || sigName.equalsIgnoreCase("TIME"))
				errors.add("Specified name is reserved for internal use, please enter new name.");
		}
		
		return errors;
	}
	
	/**
	 * Fails only when no correlation model is selected.
	 */
	public static List<String> validateCorrModelScreen(Project model, CorrelationModel corrModel, CompositeObservedSignal compObsSig)
	{
		List<String> errors = new ArrayList<String>();
		
		if(corrModel == null)
			errors.add("A correlation model has to be selected");
		
		return errors;
	}
	
	public static List<String> validateObsSigScreen(Project model, CompositeObservedSignal compObsSig, ObservedSignal sig, boolean smoothingEnabled, Short windowSize)
	{
		List<String> errors = new ArrayList<String>();
		
		if(sig == null)
		{
			errors.add("Observed degradation signal must have one observed signal.");
		}
		
		// Another signal counts as equivalent when it contains the same observed signal and has
		// the same smoothing flag as the one stored on compObsSig. Only the first match is
		// reported.
		for(CompositeObservedSignal degSig: model.getDegSignalManager().getObservedDegradationSignals())
		{
			if(degSig != compObsSig)
			{
				if(degSig.getSignals().contains(sig))
				{
					if(degSig.isSmoothingEnabled() == compObsSig.isSmoothingEnabled())
					{
						errors.add("Degradation signal is equivalent to " + degSig.getName());
						break;
					}
				}
			}
		}
		
		// Checked only when smoothing is on. A size of 1 or null is rejected, and 2 is accepted.
		if(smoothingEnabled)
		{
			if(windowSize == null || windowSize.shortValue() < 2)
			{
				errors.add("Invalid smoothing window size");
			}
		}
		
		return errors;
	}
}
