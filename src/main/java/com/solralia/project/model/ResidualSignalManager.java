/*
 * Keeps a list of residual signals in step with the predictive models under the same
 * predictive-model manager as this one. A change event from a predictive-model manager or a
 * predictive model under that shared manager first removes residuals whose model that manager no
 * longer holds. For a changed model, it then compares the model's data streams with the tags of
 * that model's residuals. Residuals for streams that went away are detached from their display and
 * removed. Streams that match an observed-signal tag of the enclosing correlation model get a new
 * residual that shares the observed signal's display. Any change is reported once through
 * RunPHM.runphm.projectChanged.
 */
package com.solralia.project.model;

import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictiveModel;
import com.solralia.core.RTag;
import com.solralia.core.ResidualSignal;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataStream;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.SignalManager;
import com.solralia.project.gui.ResidualSignalName;

import java.util.ArrayList;

public class ResidualSignalManager extends SignalManager<ResidualSignal>
		implements ProjectAccessingListener {

	public ResidualSignalManager() {
		super();
	}

	public ResidualSignalManager(Object parentIn) {
		super(parentIn);
	}
	
	public String toString() {
		return "Residual Signals";
	}
	
	public void projectOpened(Project model) throws Exception {}
	public void projectClosed(Project model) throws Exception {}
	
	public void projectChanged(Object source) throws Exception {
		PredictiveModelManager sourcePredModelMngr = null;
		PredictiveModelManager predModelMngr = null;
		PredictiveModel predModel = null;
		CorrelationModel corrModel = null;
		ObservedSignalManager obsSigMngr = null;
		
		// Events from any other kind of source are ignored.
		if ((!(source instanceof PredictiveModelManager)) && (!(source instanceof PredictiveModel))) {
			return;
		}

		sourcePredModelMngr = UserToolkit.getParent(PredictiveModelManager.class, source);
		// Both managers are found by walking parents, and they are compared by reference, so
		// changes from a model tree other than this one stop at the check below.
		predModelMngr = UserToolkit.getParent(PredictiveModelManager.class, this);
		
		if (sourcePredModelMngr == null) {
			return;
		}
		
		if (sourcePredModelMngr != predModelMngr) {
			return;
		}

		if (source instanceof PredictiveModel) {
			predModel = (PredictiveModel)source;
		}

		// The correlation model is looked up from the event source, not from this manager.
		corrModel = UserToolkit.getParent(CorrelationModel.class, source);
		
		if (corrModel == null) {
			return;
		}
		
		obsSigMngr = corrModel.getObsSignalManager();
		
		if (obsSigMngr == null) {
			return;
		}
		
		boolean mngrChanged = false;
		ArrayList<ResidualSignal> resSigs = null;
		
		if (predModelMngr != null) {
			resSigs = getElements();

			// getElements returns a copy, so removeElement inside this loop does not disturb the
			// iteration.
			for (ResidualSignal resSig : resSigs) {
				// Every residual's name listener must be a ResidualSignalName; any other listener
				// type fails this cast.
				ResidualSignalName resSigName = (ResidualSignalName) resSig.getNameListener();
				
				if (! predModelMngr.contains(resSigName.getPredModel())) {
					// The display is cleared before the signal leaves the manager.
					resSig.setSignalDisplay(null, true);
					removeElement(resSig);
					mngrChanged = true;
				}
			}
			
			if (predModel != null) {
				ArrayList<DataStream> removedDStreams = null;
				ArrayList<DataStream> addedDStreams = null;
				ArrayList<RTag> oldDStreams = new ArrayList<>();
				ArrayList<DataStream> newDStreams = null;
				resSigs = getElements();
				
				for (ResidualSignal resSig : resSigs) {
					if (resSig.getPredictiveModel() == predModel) {
						oldDStreams.add(resSig.getTag());
					}
				}

				newDStreams = predModel.getDataStreams();
				// The two results are handled below as the streams to drop and the streams to add
				// for this model.
				removedDStreams = UserToolkit.differ(oldDStreams, newDStreams);
				addedDStreams = UserToolkit.differ(newDStreams, oldDStreams);
				
				for (DataStream dStream : removedDStreams) {
					resSigs = getElements();
					for (ResidualSignal resSig : resSigs) {
						// Matching is by composed name: correlation "C1", model "P1" and stream
						// "T1" give "C1.P1.T1_R".
						if (resSig.getName().equals(corrModel.getName() + "." + predModel.getName() +"." + dStream.getName() + "_R")) {
							resSig.setSignalDisplay(null, true);
							removeElement(resSig);
							mngrChanged = true;
						}
					}
				}
				
				ArrayList<ObservedSignal> obsSigs =  obsSigMngr.getElements();
				ArrayList<RTag> obsSigTags = obsSigMngr.getTags();
				
				for (DataStream dStream : addedDStreams) {
					RTag mObsSigTag = null;
					ObservedSignal mObsSig = null;
					int indx = -1;
					
					// The tag and signal lists are read at the same index, which relies on getTags
					// listing tags in the same order as getElements.
					if ((indx = obsSigTags.indexOf(dStream)) != -1) {
						mObsSigTag = obsSigTags.get(indx);
						mObsSig = obsSigs.get(indx);
					}
					
					if ((mObsSigTag != null) && (mObsSig != null)) {
						ResidualSignal newResSig = new ResidualSignal();
						
						newResSig.setPredictiveModel(predModel);
						newResSig.setTag(mObsSigTag);
						newResSig.setNameListener(new ResidualSignalName(predModel, newResSig.getTag()));
						newResSig.setSignalDisplay(mObsSig.getSignalDisplay(), true);
						
						// addElement returns false and adds nothing when a case-insensitive name
						// match already exists; mngrChanged is set either way.
						addElement(newResSig);
						
						mngrChanged = true;
					}
				}
			}
		}
		
		// Listeners are notified only when at least one residual was added or removed.
		if (mngrChanged) {
			RunPHM.runphm.projectChanged(this);
		}
	}
}
