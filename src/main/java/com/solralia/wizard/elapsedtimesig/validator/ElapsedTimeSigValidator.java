/*
 * Each static check builds a new list of user-facing messages and returns it empty when the input
 * passes, so one call can report several problems at once.
 */
package com.solralia.wizard.elapsedtimesig.validator;

import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.ElapsedTimeSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to validate the screens of the Elapsed Time Signal Wizard.
 */
public class ElapsedTimeSigValidator
{
	/**
	 * An elapsed time signal needs nothing else from the project, so the list is always empty.
	 */
	public static List<String> validateModelForWizard(Project model)
	{
		return new ArrayList<String>();
	}

	public static List<String> validateNameScreen(Project model, ElapsedTimeSignal timeSig)
	{
		List<String> errors = new ArrayList<String>();

		String sigName = timeSig.getName();

		// A name equal to the placeholder "New Deg Signal" counts as not entered; the duplicate
		// and reserved-name checks run only for names that pass this test.
		if (sigName == null || sigName.length() == 0 || sigName.equals("New Deg Signal"))
			errors.add("Please enter a valid name.");
		else
		{
			DegradationSignal sig = model.getDegSignalManager().getElement(sigName);
			// Finding the edited signal itself under this name is no clash, so keeping a signal's
			// own name passes.
			if (sig != null && sig != timeSig)
				errors.add("Degradation Signal with same name already exists, please enter new name.");

			if (sigName.equalsIgnoreCase("DATASET_MSG") || sigName.equalsIgnoreCase("FAILURE_USAGE_MSG") || sigName.equalsIgnoreCase("TIME"))
				errors.add("Specified name is reserved for internal use, please enter new name.");
		}

		return errors;
	}

	public static List<String> validateUnitsScreen(Project model, ElapsedTimeSignal timeSig, Object selectedUnit, Long epoch)
	{
		List<String> errors = new ArrayList<String>();

		// Both checks always run, so a missing unit and a missing start time give two messages.
		if (selectedUnit == null)
			errors.add("Please select RUL reporting units");

		if (epoch == null)
			errors.add("Invalid service start time");

		return errors;
	}
}
