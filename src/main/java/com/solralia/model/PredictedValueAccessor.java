/*
 * Supplies one predicted signal's value from the last prediction of whichever phase is current,
 * optionally smoothed. The constructor records, for each signal in the composite, its parent phase
 * and its position in that phase's prediction-signal order, in index-aligned structures; getValue
 * finds the current phase and reads the last prediction at the matching position.
 */
package com.solralia.model;

import com.solralia.core.PredictedSignal;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PhaseManager;
import com.solralia.utils.CompositePredictedSignal;
import plugin.tool.ExpWeightedMovingAvg;

import java.util.ArrayList;

public class PredictedValueAccessor implements ValueAccessor {

	private int[] indices = null;
	private boolean smoothValues = false;

	private ExpWeightedMovingAvg ewma = new ExpWeightedMovingAvg();
	private ArrayList<Phase> phases;
	private transient PhaseManager phaseManager;

	public PredictedValueAccessor(CompositePredictedSignal sig) {
		phaseManager = UserToolkit.getParent(PhaseManager.class, sig.getSignals().get(0));
		phases = new ArrayList<Phase>();
		for (PredictedSignal pSig : sig.getSignals()) {
			phases.add(UserToolkit.getParent(Phase.class, pSig));
		}
		phases.trimToSize();
		indices = new int[sig.getSignals().size()];
		for (int i = 0; i < indices.length; i++) {
			// Stays -1 when the signal is absent from its phase's order; getValue then returns
			// null while that phase is current.
			indices[i] = phases.get(i).getPredModelManager().getPredSignalOrder().indexOf(sig.getSignals().get(i));
		}
		smoothValues = sig.isSmoothingEnabled();
		if (smoothValues)
			ewma.setNumPts(sig.getSmoothingWindowSize());
	}

	public void reset() {
		ewma.reset();
	}

	public Object getValue() {
		Object ret = null;
		int pIndx = phases.indexOf(phaseManager.getCurrPhase());
		if (pIndx != -1) {
			if (phases.get(pIndx).getPredModelManager().getLastPrediction() != null) {
				if (indices[pIndx] != -1)
					ret = phases.get(pIndx).getPredModelManager().getLastPrediction().getVal(indices[pIndx]);
			}
		}
		// Each non-null value updates the smoothing state, so repeated calls on one prediction
		// count it again; reset clears it.
		if (smoothValues && ret != null)
			ret = new Double(ewma.addData(((Number) ret).doubleValue()));
		return ret;
	}

}
