/*
 * Keeps a phase's predicted signals in step with its predictive models by reacting to
 * project-change events. When the predictive model manager that owns this manager, or one of its
 * models, changes, it drops signals whose model is gone. For a changed model, it also removes
 * signals for data streams the model no longer has and adds signals for new ones. A new signal
 * reuses a matching observed tag and its display, or else an existing predicted tag, or else a new
 * tag registered with the correlation model's PredictedTagManager. Changes are announced through
 * RunPHM.runphm.projectChanged, which is what lets PredictedTagManager prune unused tags.
 */
package com.solralia.project.model;

import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.PredictedSignal;
import com.solralia.core.PredictedTag;
import com.solralia.core.PredictiveModel;
import com.solralia.core.RTag;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataStream;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.SignalManager;
import com.solralia.project.gui.PredictedSignalName;
import com.solralia.project.gui.SignalDisplay;

import java.awt.Component;
import java.util.ArrayList;

public class PredictedSignalManager extends SignalManager<PredictedSignal> implements ProjectAccessingListener {

	public PredictedSignalManager() {
		super();
	}

	public PredictedSignalManager(Object parentIn) {
		super(parentIn);
	}
	
	@Override
	public String toString() {
		return "Predicted Signals";
	}
	
	@Override
	public void projectOpened(Project model) throws Exception {
	}

	@Override
	public void projectClosed(Project model) throws Exception {
	}

	@Override
	public void projectChanged(Object source) throws Exception {
		PredictiveModelManager sourcePredModelMngr = null;
		PredictiveModelManager predModelMngr = null;
		PredictiveModel predModel = null;
		CorrelationModel corrModel = null;
		ObservedSignalManager obsSigMngr = null;
		
		// Events from other sources are ignored, including this manager's own notifications, so
		// announcing a change here does not re-enter this method.
		if (!((source instanceof PredictiveModelManager) ||
				(source instanceof PredictiveModel))) {return;}
		
		sourcePredModelMngr = UserToolkit.getParent(PredictiveModelManager.class, source);
		predModelMngr = UserToolkit.getParent(PredictiveModelManager.class, this);
		// Only changes inside the same predictive model manager as this signal manager count; a
		// null result means the source sits outside any such manager.
		if (sourcePredModelMngr == null || sourcePredModelMngr != predModelMngr) {return;}
		
		// predModel stays null when the whole manager changed, so only the stale-signal sweep
		// below runs.
		if (source instanceof PredictiveModel)
			predModel = (PredictiveModel) source;
		corrModel = UserToolkit.getParent(CorrelationModel.class, source);
		// The correlation model and its observed signal manager supply tag lookup and naming;
		// without either, nothing is changed.
		if (corrModel == null) {return;}
		obsSigMngr = corrModel.getObsSignalManager();
		if (obsSigMngr == null) {return;}
		
		boolean mngrChanged = false;
		if (predModelMngr != null) {
			ArrayList<PredictedSignal> predSigs = this.getElements();
			PredictedSignalName predSigName;
			// A signal is stale when the model held by its PredictedSignalName is no longer in the
			// manager; its display is detached before the signal is removed.
			for (PredictedSignal predSig : predSigs) {
				// remove invalid predicted signals
				predSigName = (PredictedSignalName) predSig.getNameListener();
				if (!predModelMngr.contains(predSigName.getPredModel())) {
					predSig.setSignalDisplay(null, true);
					this.removeElement(predSig);
					mngrChanged = true;
				}
			}
			
			if (predModel != null) {
				// The tags of the signals already bound to this model stand for its old data
				// streams; UserToolkit.differ, called with its arguments swapped, yields the
				// removed streams and the added streams.
				ArrayList<RTag> oldDStreams = new ArrayList<RTag>();
				predSigs = this.getElements();
				for (PredictedSignal predSig : predSigs) {
					if (predSig.getPredictiveModel() == predModel) {
						oldDStreams.add(predSig.getTag());
					}
				}
				
				ArrayList<DataStream> newDStreams = predModel.getDataStreams();
				ArrayList<DataStream> removedDStreams = UserToolkit.differ(oldDStreams, newDStreams);
				ArrayList<DataStream> addedDStreams = UserToolkit.differ(newDStreams, oldDStreams);
				
				boolean predTagMngrChanged = false;
				// remove predicted signals associated with data streams removed from predictive model
				for (DataStream dStream : removedDStreams) {
					predSigs = this.getElements();
					for (PredictedSignal predSig : predSigs) {
						// Signals are matched by the correlation model, predictive model and
						// stream names joined with dots plus a _P suffix, e.g. C1, M and T give
						// C1.M.T_P.
						if (predSig.getName().equals(corrModel.getName()+"."+predModel.getName()+"."+dStream.getName()+"_P")) {
							predSig.setSignalDisplay(null, true);
							this.removeElement(predSig);
							mngrChanged = true;
						}
					}
				}
				
				// add predicted signals associated with new data streams in predictive model
				ArrayList<ObservedSignal> obsSigs = obsSigMngr.getElements();
				// obsSigs and obsSigTags are read below at the same index, so both lists must be
				// in the same order.
				ArrayList<RTag> obsSigTags = obsSigMngr.getTags();
				PredictedTagManager predTagMngr = corrModel.getPredTagManager();
				PhaseManager phaseMngr = UserToolkit.getParent(PhaseManager.class, this);
				Project m = UserToolkit.getParent(Project.class, this);
				final int DEFAULT_BORDER_SPACING = 15;
				// maxY tracks the lowest bottom edge so far; each freshly created display is
				// placed below it and then pushes it down.
				int maxY = this.getMaxY(m);
				
				for (DataStream dStream : addedDStreams) {
					int indx;
					RTag mObsSigTag = null;
					ObservedSignal mObsSig = null;
					// check if tag associated with added data stream already exists, then create a predicted signal
					// associated with that tag
					if ((indx = obsSigTags.indexOf(dStream)) != -1 && dStream instanceof ObservedTag) {
						mObsSigTag = obsSigTags.get(indx);
						mObsSig = obsSigs.get(indx);
					}
					PredictedSignal newPredSig = new PredictedSignal();
					newPredSig.setPredictiveModel(predModel);
					if (mObsSigTag != null && mObsSig != null) {
						newPredSig.setTag(mObsSigTag);
						newPredSig.setNameListener(new PredictedSignalName(predModel, newPredSig.getTag()));
						newPredSig.setSignalDisplay(mObsSig.getSignalDisplay(), true);
					}
					else {
						// check if predicted signal associated with added data stream already exists, then create a new 
						// predicted signal associated with that predicted tag
						RTag mPredSigTag = predTagMngr.getElement(dStream.getName());
						SignalDisplay sDisplay = null;
						if (mPredSigTag != null) {
							newPredSig.setTag(mPredSigTag);
							// An existing tag may already have a display; a null result here leads
							// to a fresh display being created below.
							sDisplay = phaseMngr.getSharablePredSignalDisplay(mPredSigTag, predModel);
						}
						else {
							// create a new predicted tag, add it into predicted tag manager and 
							// create a new predicted signal associated with that predicted tag
							PredictedTag newPredSigTag = new PredictedTag();
							newPredSigTag.setName(dStream.getName());
							newPredSigTag.setDescription(dStream.getDescription());
							newPredSigTag.setUnit(dStream.getUnit());
							newPredSigTag.setDataType(dStream.getDataType());
							predTagMngr.addElement(newPredSigTag);
							// The tag manager is announced only once, after the loop.
							predTagMngrChanged = true;
							newPredSig.setTag(newPredSigTag);
						}
						newPredSig.setNameListener(new PredictedSignalName(predModel, newPredSig.getTag()));
						if (sDisplay != null) {
							newPredSig.setSignalDisplay(sDisplay, true);
						}
						else {
							SignalDisplay sigDisplay = new SignalDisplay();
							sigDisplay.setNameListener(newPredSig.getNameListener());
							newPredSig.setSignalDisplay(sigDisplay, true);
							// With maxY 200 the display starts at y 215; if its figures reach down
							// to 255, the next new display starts at 270.
							newPredSig.getSignalDisplay().getValueBounds().y = maxY+DEFAULT_BORDER_SPACING;
							for (Component c : newPredSig.getSignalDisplay().createFigures(null)) {
								maxY = Math.max((c.getY()+c.getHeight()), maxY);
							}
						}
					}
					// Each added stream yields exactly one new signal, whichever branch supplied
					// its tag.
					this.addElement(newPredSig);
					mngrChanged = true;
				}
				// The tag-manager notice comes first and PredictedTagManager ignores it; the later
				// notice about this manager makes it prune, and by then the new signals already
				// hold their tags, so those tags are kept.
				if (predTagMngrChanged)
					RunPHM.runphm.projectChanged(predTagMngr);
			}
		}
		// This also covers removals from the first sweep when no single model was given.
		if (mngrChanged) {
			RunPHM.runphm.projectChanged(this);
		}
	}
}
