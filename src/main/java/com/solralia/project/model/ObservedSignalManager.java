/*
 * Holds a correlation model's observed signals and keeps them in step with the observed tags. When
 * an ObservedTagManager or ObservedTag of the same project changes, projectChanged removes every
 * signal whose tag the tag manager no longer contains, then rebroadcasts through RunPHM.
 * createObservedSignal returns the signal already registered under the correlation model's name, a
 * dot and the tag name, or builds a new one wired to a name listener and a signal display.
 */
package com.solralia.project.model;

import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.UserToolkit;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.SignalManager;
import com.solralia.project.gui.ObservedSignalName;
import com.solralia.project.gui.SignalDisplay;

public class ObservedSignalManager extends
		SignalManager<ObservedSignal> implements ProjectAccessingListener {

	public ObservedSignalManager() {
		super();
	}

	public ObservedSignalManager(Object parentIn) {
		super(parentIn);
	}

	@Override
	public String toString() {
		return "Observed Signals";
	}

	@Override
	public void projectOpened(Project project) throws Exception {
	}

	@Override
	public void projectClosed(Project project) throws Exception {
	}

	@Override
	public void projectChanged(Object source) throws Exception {
		Project sourceModel;
		Project model;

		ObservedTagManager obsTagMngr = null;

			if (source instanceof ObservedTagManager || source instanceof ObservedTag){

				sourceModel = UserToolkit.getParent(Project.class, source);
				model = UserToolkit.getParent(Project.class, this);
	
				if (sourceModel == null || sourceModel != model) return;
	
				obsTagMngr = UserToolkit.getParent(ObservedTagManager.class,source);
				if (obsTagMngr == null) return;
	
				//remove signals whose tag is no longer in the tag manager
				boolean mngrChanged = false;
				// Removal happens per signal inside the loop, and mngrChanged makes sure only one
				// rebroadcast follows, however many signals were removed.
				for (ObservedSignal obsSig: getElements()){
					if (!obsTagMngr.contains((ObservedTag)obsSig.getTag())){
						removeElement(obsSig);
						mngrChanged = true;
					}
				}
	
				if (mngrChanged)  {
					RunPHM.runphm.projectChanged(this);
				}
			}
	}

	public ObservedSignal createObservedSignal(ObservedTag obsTag){
		// Requires the parent to be a CorrelationModel; any other parent makes this cast throw
		// ClassCastException.
		CorrelationModel corrModel = ((CorrelationModel) getParent());
		// Lookup key is the model name, a dot and the tag name, e.g. model "M1" and tag "Temp"
		// give "M1.Temp".
		ObservedSignal obsSig = getElement(corrModel.getName() + "." + obsTag.getName()), newObsSig;
		if (obsSig != null){
			return obsSig;
		}
		// The new signal is returned without being added to this manager, so a second call before
		// registration builds another instance.
		newObsSig = new ObservedSignal(); //create new obs signal instance
		newObsSig.setTag(obsTag); //set tag
		newObsSig.setNameListener(new ObservedSignalName(corrModel,obsTag));

		SignalDisplay sigDisplay = new SignalDisplay();
		// The display and the signal share one name listener object, tied to this correlation
		// model and tag.
		sigDisplay.setNameListener(newObsSig.getNameListener());
		newObsSig.setSignalDisplay(sigDisplay, true);

		return newObsSig;
	}
}
