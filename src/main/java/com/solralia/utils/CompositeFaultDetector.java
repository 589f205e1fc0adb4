package com.solralia.utils;

import com.solralia.core.FaultDetector;
import com.solralia.project.utils.DegradationSignal;

import java.util.ArrayList;

/**
 * A degradation signal made of fault detectors, one per phase of a correlation model; its values
 * are fault states.
 */
@SuppressWarnings("serial")
public class CompositeFaultDetector extends DegradationSignal {

	private ArrayList<FaultDetector> faultDetectors = new ArrayList<FaultDetector>();

	public CompositeFaultDetector() {
		super();
	}

	/**
	 * The live list of members; changes to it change the composite.
	 */
	public ArrayList<FaultDetector> getFaultDetectors() {
		return faultDetectors;
	}

	public void setFaultDetectors(ArrayList<FaultDetector> faultDetectorsIn) {
		faultDetectors = faultDetectorsIn;
	}

	@Override
	public String getUnit() {
		return "Fault";
	}
}
