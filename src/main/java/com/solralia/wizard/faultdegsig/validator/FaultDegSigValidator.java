/*
 * Holds static checks for the degradation signal wizard, each returning a list of error messages
 * where an empty list means the input passed. They keep no state and only read the project and the
 * detector. One check guards the wizard's start, and the others check the name, correlation model
 * and fault detector screens.
 */
package com.solralia.wizard.faultdegsig.validator;

import com.solralia.core.FaultDetector;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositeFaultDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FaultDegSigValidator {
	
	/**
	 * Starting the wizard needs at least one correlation model, and some correlation model must
	 * hold an enabled phase with at least one fault detector.
	 */
	public static List<String> validateModelForWizard(Project model) {
		List<String> errors = new ArrayList<String>();
		if(model.getCorrModelManager().getElements().isEmpty()) {
			errors.add("No correlation models defined on the model.");
		} else {
			boolean faultDetPresent = false;
			for(CorrelationModel corrModel : model.getCorrModelManager().getElements()) {
				for(Phase p : corrModel.getPhaseManager().getElements()) {
					if(p.isEnabled() && p.getFaultDetManager().getElements().size() > 0) {
						faultDetPresent = true;
						break;
					}
				}
			}
			if(! faultDetPresent) errors.add("No Fault Detectors defined in the enabled phases.");
		}
		
		return errors;
	}
	
	
	/**
	 * Reads the name stored on compFaultDet, not the text in the name screen.
	 */
	public static List<String> validateNameScreen(Project model, CompositeFaultDetector compFaultDet) {
		List<String> errors = new ArrayList<String>();
		
		String sigName = compFaultDet.getName();
		if( ! FaultDegSigInputValidator.checkNullEmptyString(sigName)) {
			errors.add("Please enter a valid name.");
		} else if(sigName.equals("New Deg Signal")) {
			errors.add("Please enter a valid name.");
		} else {
			DegradationSignal sig = model.getDegSignalManager().getElement(sigName); 
			// The identity comparison lets the signal being edited keep its own name while still
			// rejecting another signal that already uses it.
			if(sig != null && sig != compFaultDet) {
				errors.add("Degradation Signal with same name already exists, please enter new name.");
			}
			
			// The comparison ignores case, so "time" and "Time" are both rejected, and this
			// message can be added alongside the duplicate-name one.
			if (sigName.equalsIgnoreCase("DATASET_MSG")||sigName.equalsIgnoreCase("FAILURE_USAGE_MSG")||sigName.equalsIgnoreCase("TIME")) { 
				errors.add("Specified name is reserved for internal use, please enter new name.");
            }
		}
	
		return errors;
	}
	
	public static List<String> validateCorrModelScreen(Project model, CorrelationModel corrModel, CompositeFaultDetector compFaultDet) {
		List<String> errors = new ArrayList<String>();
		
		if(corrModel == null) errors.add("A correlation model has to be selected");
		
		return errors;
	}
	
	/**
	 * The map links each phase to the detector chosen for it, and a null value means that phase
	 * has no detector.
	 */
	public static List<String> validateFaultDetScreen(Project model, CompositeFaultDetector compFaultDet, Map<Phase, FaultDetector> map) {
		List<String> errors = new ArrayList<String>();
		
		// At least one fault detector in the map must be set
        boolean found = false;
        for(FaultDetector sig : map.values()) {
        	if(sig != null) {found = true; break;}
        }	                
		if(found == false) errors.add("Fault degradation signal must atleast have one fault detector.");
			
		// Check if the new degradation sig is equivalent to an existing sig
		// Equivalence is defined as: both signals hold the same fault detectors
		boolean diff = false;
		// Two signals count as equivalent when every non-null detector in the map is in degSig and
		// every detector in degSig is among the map's values. With the map {P1:A, P2:null}, an
		// existing signal holding {A} is equivalent, but one holding {A,B} is not, because B is
		// not in the map.
		for(CompositeFaultDetector degSig : model.getDegSignalManager().getFaultDegradationSignals()) {
			if(degSig == compFaultDet) continue; //compFaultDet is allowed to equal itself.
			diff = false;
			for (FaultDetector sig : map.values()) {
				if(sig != null && ! degSig.getFaultDetectors().contains(sig)) {
					diff = true;
					break;
				}
			}
			if( ! diff && ! map.values().containsAll(degSig.getFaultDetectors())) diff = true;
			if( ! diff) {
				errors.add("Degradation signal is equivalent to "+degSig.getName());
				// The check returns at the first equivalent signal, so at most one equivalence
				// message is reported.
				return errors;
			}
		}		
		return errors;
	}
}
