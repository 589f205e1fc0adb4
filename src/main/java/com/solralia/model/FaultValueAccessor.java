/*
 * Reports the state of one of several fault detectors, chosen by the phase that is current. The
 * constructor fills two index-aligned lists, each detector's parent phase and the detector itself;
 * getValue finds the current phase's position and asks that phase's fault-detector manager about
 * the detector at that position.
 */
package com.solralia.model;

import com.solralia.core.FaultDetector;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PhaseManager;
import com.solralia.utils.CompositeFaultDetector;

import java.util.ArrayList;

public class FaultValueAccessor implements ValueAccessor {

	private transient ArrayList<FaultDetector> faultDets = null;
	private transient ArrayList<Phase> phases;
	private transient PhaseManager phaseManager;

	public FaultValueAccessor(CompositeFaultDetector sig) {
		// Needs at least one detector; the phase manager comes from the first one's parent.
		phaseManager = UserToolkit.getParent(PhaseManager.class, sig.getFaultDetectors().get(0));
		phases = new ArrayList<Phase>();
		for (FaultDetector pSig : sig.getFaultDetectors()) {
			phases.add(UserToolkit.getParent(Phase.class, pSig));
		}
		phases.trimToSize();
		faultDets = new ArrayList<FaultDetector>();
		faultDets.addAll(sig.getFaultDetectors());
	}

	public Object getValue() {
		Object ret = null;
		// Gives -1 when no detector belongs to the current phase, and getValue then returns null.
		int pIndx = phases.indexOf(phaseManager.getCurrPhase());
		if (pIndx != -1) {
			ret = phases.get(pIndx).getFaultDetManager().getCurrState(faultDets.get(pIndx));
		}
		return ret;
	}

}
