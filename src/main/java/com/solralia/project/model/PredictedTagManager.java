/*
 * Prunes a correlation model's predicted tags so that only tags still used by some predicted
 * signal remain. It reacts to change events from a predicted signal manager or predicted signal in
 * the same correlation model and scans the signal manager of every phase in that model's
 * PhaseManager. It then announces its own change through RunPHM.runphm.projectChanged.
 */
package com.solralia.project.model;

import com.solralia.core.PredictedSignal;
import com.solralia.core.PredictedTag;
import com.solralia.core.UserToolkit;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.utils.Manager;

public class PredictedTagManager extends Manager<PredictedTag> implements ProjectAccessingListener {
	public PredictedTagManager() {
		super();
	}

	public PredictedTagManager(Object parentIn) {
		super(parentIn);
	}
	
	@Override
	public String toString() {
		return "Predicted Tags";
	}

	@Override
	public void projectOpened(Project model) throws Exception {
	}

	@Override
	public void projectClosed(Project model) throws Exception {
	}

	@Override
	public void projectChanged(Object source) throws Exception {
		CorrelationModel sourceCorrModel = null;
		CorrelationModel corrModel = null;
		PredictedSignalManager predSigMngr = null;
		
		if (!((source instanceof PredictedSignalManager) ||
			  (source instanceof PredictedSignal))) {
			return;
		}
		
		sourceCorrModel = UserToolkit.getParent(CorrelationModel.class, source);
		corrModel = UserToolkit.getParent(CorrelationModel.class, this);
		// Only the tag manager of the source's own correlation model reacts; a null result means
		// the source lies outside any correlation model.
		if (sourceCorrModel == null || sourceCorrModel != corrModel) {return;}
		predSigMngr = UserToolkit.getParent(PredictedSignalManager.class, source);
		if (predSigMngr == null) {return;}
		
		boolean mngrChanged = false;
		PhaseManager phaseMngr = corrModel.getPhaseManager();
		// remove predicted tags that are not associated with any predicted signal in any phase
		for (PredictedTag predTag : this.getElements()) {
			boolean found = false;
			for (Phase phase : phaseMngr.getElements()) {
				PredictedSignalManager pSigMngr = phase.getPredModelManager().getPredSignalManager();
				for (PredictedSignal predSig : pSigMngr.getElements()) {
					// Tags are matched by identity, so an equal but distinct tag object does not
					// keep a tag alive.
					if (predTag == predSig.getTag()) {
						found = true;
						break;
					}
				}
				if (found) {break;}
			}
			if (!found) {
				this.removeElement(predTag);
				mngrChanged = true;
			}
		}
		
		if (mngrChanged)
			RunPHM.runphm.projectChanged(this);
	}
}
