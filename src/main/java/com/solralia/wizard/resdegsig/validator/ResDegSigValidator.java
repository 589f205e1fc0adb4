package com.solralia.wizard.resdegsig.validator;

import com.solralia.core.ResidualSignal;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositeResidualSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResDegSigValidator {
	
	public static List<String> validateModelForWizard(Project model){
		List<String> errors = new ArrayList<String>();
		// check if any correlation model exists
		if(model.getCorrModelManager().getElements().isEmpty()){
			errors.add("No correlation models defined on the model.");
		}else{
			// there is at least one corr model defined. Check if there is at least one predictive model
			// defined in the enabled phases
			boolean predModelPresent = false;
			for (CorrelationModel corrModel : model.getCorrModelManager().getElements()) {
				for (Phase p : corrModel.getPhaseManager().getElements()) {
					if(p.isEnabled()){
						if(p.getPredModelManager().getElements().size() >0){
							predModelPresent = true;
							// This break leaves only the phase loop; later correlation models are
							// still scanned, which does not change the result.
							break;
						}
					}
				}
			}
			if(!predModelPresent){
				errors.add("No Predictive Models defined in the enabled phases.");
			}
		}
		return errors;
	}
	
	public static List<String> validateNameScreen(Project model, CompositeResidualSignal compResSig){
		List<String> errors = new ArrayList<String>();
		String sigName = compResSig.getName();
		if(!ResDegSigInputValidator.checkNullEmptyString(sigName)){
			errors.add("Please enter a valid name.");
		}
		else if (sigName.equals("New Deg Signal")){
			errors.add("Please enter a valid name.");
		} else{
			// check for any existing deg signal with same name
			DegradationSignal sig = model.getDegSignalManager().getElement(sigName);
			// The identity check lets a signal keep its own name when it is edited again.
			if(sig != null && sig != compResSig){
				errors.add("Degradation Signal with same name already exists, please enter new name.");
			}
			//check if name is reserved. 
			if(sigName.equalsIgnoreCase("DATASET_MSG") ||
					sigName.equalsIgnoreCase("FAILURE_USAGE_MSG") ||
					sigName.equalsIgnoreCase("TIME")){
				errors.add("Specified name is reserved for internal use, please enter new name.");
			}
		}
		return errors;
	}
	
	public static List<String> validateCorrModelScreen(Project model, CorrelationModel corrModel, CompositeResidualSignal compResSig){
		List<String> errors = new ArrayList<String>();
		if(corrModel == null){
			errors.add("A correlation model has to be selected");
		}
		return errors;
	}
	
	public static List<String> validateResSigScreen(Project model, CompositeResidualSignal compResSig, Map<Phase, ResidualSignal> map, boolean smoothingEnabled, Short windowSize){
		List<String> errors = new ArrayList<String>();
		
		//Atleast one residual signal has to be selected
		boolean found = false;
		// A null value means that phase has no residual signal selected.
		for(ResidualSignal sig : map.values()){
			if(sig != null){
				found = true;
				break;
			}
		}
		if(!found){
			errors.add("Residual degradation signal must atleast have one residual signal.");
		}
		
		// No equal residual degradation signals
		boolean diff = false;
		for (CompositeResidualSignal degSig : model.getDegSignalManager().getResidualDegradationSignals()) {
			if(degSig == compResSig){
				//skip checking with itself
				continue;
			}
			// Reset for each candidate, so one signal's result does not carry over to the next.
			diff = false;
			// Equivalent here means every non-null map value is in the other signal's list, every
			// signal in that list is a map value, and the smoothing flags match.
			for(ResidualSignal sig : map.values()){
				if(sig != null && !degSig.getSignals().contains(sig)){
					diff = true;
					break;
				}
			}
			if(!diff && !map.values().containsAll(degSig.getSignals())){
				diff = true;
			}
			if(!diff){
				// deg sig has the exact same res signals
				if(degSig.isSmoothingEnabled() == smoothingEnabled){
					errors.add("Degradation signal is equivalent to " + degSig.getName());
					// Only the first equivalent signal is reported.
					break;
				}
			}
		}
		if(smoothingEnabled){
			// The null test must come first, because the comparison unboxes the Short.
			if(windowSize == null || windowSize < 2){
				errors.add("Invalid smoothing window size");
			}
		}
		return errors;
	}

}
