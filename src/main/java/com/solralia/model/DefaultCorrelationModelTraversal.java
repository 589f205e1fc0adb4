/*
 * Wraps one correlation model to expose its name, its enabled phases and its phase determiner,
 * reading the model afresh on every call.
 */
package com.solralia.model;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.PhaseDeterminer;
import com.solralia.core.PhaseTraversal;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;

import java.util.ArrayList;

public class DefaultCorrelationModelTraversal implements CorrelationModelTraversal {

	/**
	 * Excluded from Java serialization.
	 */
	private transient CorrelationModel corrModel = null;
	
	/**
	 * A null model is rejected at once, so later calls never see a null reference.
	 */
	public DefaultCorrelationModelTraversal(CorrelationModel cm) {
		if(cm == null) {
			throw new IllegalArgumentException("null correlation model reference");
		}
		this.corrModel = cm;
	}
	
	@Override
	public String getName() {
		return this.corrModel.getName();
	}

	@Override
	public ArrayList<PhaseTraversal> traverseEnabledPhases() {
		ArrayList<PhaseTraversal> phaseTraversals = new ArrayList<PhaseTraversal>();
		// Builds a new list on each call, in enabled-phase order, with a fresh
		// DefaultPhaseTraversal for each phase.
		for(Phase p:this.corrModel.getPhaseManager().getEnabledPhases()) {
			phaseTraversals.add(new DefaultPhaseTraversal(p));
		}
		return phaseTraversals;
	}

	@Override
	public PhaseDeterminer getPhaseDeterminer() {
		return this.corrModel.getPhaseManager().getPhaseDet();
	}

}
