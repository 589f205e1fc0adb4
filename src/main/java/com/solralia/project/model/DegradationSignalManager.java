/*
 * Keeps the project's degradation signals, which are composites of observed, predicted or residual
 * signals, fault detectors, or elapsed-time signals, and keeps them in step with the correlation
 * models they draw from. Typed getters filter the stored elements by class. getMutableTreeNode
 * lists the elements sorted by name in a reused Swing tree node. As a project listener,
 * projectChanged looks at the change source: a correlation model manager, or an observed,
 * predicted or residual signal, a fault detector, or the manager of one of these, from the same
 * project. It then drops members that no longer belong to a correlation model or to the source
 * manager, removes composites left empty, and rebroadcasts through RunPHM when mngrChanged was
 * set.
 */
package com.solralia.project.model;

import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.UserToolkit;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.project.utils.Manager;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.CompositeSignal;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.utils.NamableComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class DegradationSignalManager extends
		Manager<DegradationSignal> implements ProjectAccessingListener {

	// cached tree node, reused and refilled on each call
	private transient DefaultMutableTreeNode currTNode;
	
	public DegradationSignalManager() {
		super();
	}

	public DegradationSignalManager(Object parentIn) {
		super(parentIn);
	}

	@Override
	public String toString() {
		return "Degradation Signals";
	}
	
	@Override
	public MutableTreeNode getMutableTreeNode() {
		// Reusing one root means a tree that already holds this node sees the refreshed children.
		// The children are rebuilt from scratch each time, so removed signals disappear from the
		// tree.
		if (currTNode == null){
			currTNode = new DefaultMutableTreeNode(this);
		} else{
			currTNode.removeAllChildren();
		}
			
		ArrayList<DegradationSignal> degSigs = getElements();
		// Sorts the list from getElements in place, in the order NamableComparator defines, so
		// children appear sorted by name rather than in insertion order.
		Collections.sort(degSigs, new NamableComparator());
		
		// Each signal becomes a leaf whose user object is the signal itself, so the tree displays
		// the signal's toString.
		for(DegradationSignal dsig : degSigs) currTNode.add(new DefaultMutableTreeNode(dsig));
		return currTNode;
	}
	
	/**
	 * Walks the stored vector in order and keeps only CompositeObservedSignal instances. When none
	 * match, it returns an empty list, not null. The four getters below repeat this pattern, each
	 * for its own type.
	 */
	public ArrayList<CompositeObservedSignal> getObservedDegradationSignals() {
		ArrayList<CompositeObservedSignal> sigs = new ArrayList<CompositeObservedSignal>();
		Iterator<DegradationSignal> itr = getElementVector().iterator();
		DegradationSignal sig = null;
		while (itr.hasNext()){
			sig = itr.next();
			if (sig instanceof CompositeObservedSignal)
				sigs.add((CompositeObservedSignal) sig);
		}
		
		// The list is built fresh on each call and trimmed to its size, so callers can change it
		// without touching the manager's own elements.
		sigs.trimToSize();
		return sigs;
	}
	public ArrayList<CompositePredictedSignal> getPredictedDegradationSignals(){
		ArrayList<CompositePredictedSignal> sigs = new ArrayList<CompositePredictedSignal>();
		Iterator<DegradationSignal> itr = getElementVector().iterator();
		DegradationSignal sig = null;
		while (itr.hasNext()){
			sig = itr.next();
			if (sig instanceof CompositePredictedSignal)
				sigs.add((CompositePredictedSignal) sig);
		}
		
		sigs.trimToSize();
		return sigs;
	}
	public ArrayList<CompositeResidualSignal> getResidualDegradationSignals(){
		ArrayList<CompositeResidualSignal> sigs = new ArrayList<CompositeResidualSignal>();
		Iterator<DegradationSignal> itr = getElementVector().iterator();
		DegradationSignal sig = null;
		while (itr.hasNext()){
			sig = itr.next();
			if (sig instanceof CompositeResidualSignal)
				sigs.add((CompositeResidualSignal) sig);
		}
		
		sigs.trimToSize();
		return sigs;
	}
	/**
	 * Returns the CompositeFaultDetector elements, even though the method name speaks of fault
	 * degradation signals.
	 */
	public ArrayList<CompositeFaultDetector> getFaultDegradationSignals(){
		ArrayList<CompositeFaultDetector> sigs = new ArrayList<CompositeFaultDetector>();
		Iterator<DegradationSignal> itr = getElementVector().iterator();
		DegradationSignal sig = null;
		while (itr.hasNext()){
			sig = itr.next();
			if (sig instanceof CompositeFaultDetector)
				sigs.add((CompositeFaultDetector) sig);
		}
		
		sigs.trimToSize();
		return sigs;
	}
	/**
	 * Elapsed-time signals are only read here; no branch of projectChanged prunes them.
	 */
	public ArrayList<ElapsedTimeSignal> getElapsedTimeSignals(){
		ArrayList<ElapsedTimeSignal> sigs = new ArrayList<ElapsedTimeSignal>();
		Iterator<DegradationSignal> itr = getElementVector().iterator();
		DegradationSignal sig = null;
		while (itr.hasNext()){
			sig = itr.next();
			if (sig instanceof ElapsedTimeSignal)
				sigs.add((ElapsedTimeSignal) sig);
		}
		
		sigs.trimToSize();
		return sigs;
	}
	/**
	 * Opening and closing a project need no work here; only projectChanged reacts to project
	 * events.
	 */
	@Override
	public void projectOpened(Project model) throws Exception {
	}

	@Override
	public void projectClosed(Project model) throws Exception {
	}

	/**
	 * Dispatches on the runtime type of source. Every branch first compares the Project ancestor
	 * of source with the Project ancestor of this manager, so changes from another project are
	 * ignored.
	 */
	@Override
	public void projectChanged(Object source) throws Exception {

		CorrelationModelManager corrModelMngr = null;
		boolean mngrChanged = false;
		
		if (source instanceof CorrelationModelManager){

			Project sourceModel = UserToolkit.getParent(Project.class, source);
			Project model = UserToolkit.getParent(Project.class, this);
			

			// A source with no Project ancestor, or one in a different project, ends the handler
			// with no changes and no rebroadcast.
			if (sourceModel == null || sourceModel != model) return;
			
			corrModelMngr = UserToolkit.getParent(CorrelationModelManager.class, source);

			if (corrModelMngr == null) return;
			
			// An explicit iterator is used so degIter.remove can drop whole composites from the
			// vector while it is being walked.
			Iterator<DegradationSignal> degIter = getElementVector().iterator();
			
			Iterator<PredictedSignal> predIter = null;
			Iterator<ResidualSignal> resIter = null;
			Iterator<FaultDetector> fdIter = null;
			
			DegradationSignal sig = null;
			
			while (degIter.hasNext()){
				sig = degIter.next();
				
				if (sig instanceof CompositeObservedSignal){
					// An observed composite is judged by its first member only: if that signal no
					// longer sits under a CorrelationModelManager, the whole composite is removed.
					if ( UserToolkit.getParent( CorrelationModelManager.class, 
												((CompositeObservedSignal) sig).getSignals().get(0) ) == null ){
						degIter.remove();
						mngrChanged = true;
					}
				
				}else if (sig instanceof CompositePredictedSignal){
					// This branch and the residual and fault-detector branches below prune member
					// by member: each member without a CorrelationModelManager ancestor is removed
					// through the inner iterator, and the composite itself is then dropped once
					// its list is empty.
					predIter = ((CompositePredictedSignal) sig).getSignals().iterator();
					while (predIter.hasNext()){
						if (UserToolkit.getParent(CorrelationModelManager.class, predIter.next()) == null){
							predIter.remove();
							mngrChanged = true;
						}
					}
					//remove unused degradation signal from manager
					if (((CompositePredictedSignal) sig).getSignals().isEmpty())
						degIter.remove();
				
				}else if (sig instanceof CompositeResidualSignal){
					resIter = ((CompositeResidualSignal) sig).getSignals().iterator();
					while (resIter.hasNext()){
						if (UserToolkit.getParent(CorrelationModelManager.class, resIter.next()) == null){
							resIter.remove();
							mngrChanged = true;
						}
					}
					//remove unused degradation signal from manager
					if (((CompositeResidualSignal) sig).getSignals().isEmpty())
						degIter.remove();
				
				}else if (sig instanceof CompositeFaultDetector){
					fdIter = ((CompositeFaultDetector) sig).getFaultDetectors().iterator();
					while(fdIter.hasNext()){
						if (UserToolkit.getParent(CorrelationModelManager.class, fdIter.next()) == null){
							fdIter.remove();
							mngrChanged = true;
						}
					}
					//remove unused degradation signal from manager
					if (((CompositeFaultDetector) sig).getFaultDetectors().isEmpty())
						degIter.remove();

				}
			}
	
			
			} else if
	
			((source instanceof ObservedSignalManager) || (source instanceof ObservedSignal)){
				Project sourceModel = UserToolkit.getParent(Project.class, source);
				Project model = UserToolkit.getParent(Project.class, this);
	
				if (sourceModel == null || sourceModel != model) return;
			
				// corrM is the correlation model the change came from and may be null. In that
				// case the test below only passes for composites whose first signal also has no
				// correlation model.
				ObservedSignalManager obsSigMngr = UserToolkit.getParent(ObservedSignalManager.class, source);
				CorrelationModel 	corrM 		 = UserToolkit.getParent(CorrelationModel.class, source);
				
				if (obsSigMngr == null) return;
				
				for (DegradationSignal degSig : getElements()){ 
					if (degSig instanceof CompositeObservedSignal){ // degSig represents composition of obsSignals
						CompositeObservedSignal cObsSig = (CompositeObservedSignal) degSig;
						
						
						if (cObsSig.getSignals().size() > 0){ //obsSignal list is not empty
							ObservedSignal obsSig = cObsSig.getSignals().get(0);

							CorrelationModel 	corrModel = UserToolkit.getParent(CorrelationModel.class, obsSig);
							
							if (corrModel == corrM || corrModel == null){ //if signal belongs to modified (@source) correlation model
								if (corrModel == null || !obsSigMngr.contains(obsSig)){ //and it does not belong to modified (@source) manager 
									// found becomes true only after a same-tag signal from another
									// correlation model has actually been added to the composite.
									boolean found = false;
									
									//search other correlation models for the same observed tag and update composite signal
									for (CorrelationModel cm : model.getCorrModelManager().getElements()){
										// Searches the project's other correlation models for one
										// whose observed signal manager lists this tag, and the
										// !found test skips every model after the first success.
										// Example: a composite holds A.T, A's manager drops it,
										// and model B also has tag T. A.T is then swapped for B.T
										// and the composite survives.
										if (!found && cm != corrModel && cm.getObsSignalManager().getTags().contains(obsSig.getTag())){
											cObsSig.removeSignal(obsSig);
											
											for (ObservedSignal sig : cm.getObsSignalManager().getElements()){
												// Tags are compared with ==, so only the very same
												// ObservedTag object counts as a match, not an equal
												// one.
												if (sig.getTag() == obsSig.getTag()){
													try {
														cObsSig.addSignal(sig);
														found = true;
													} catch (CompositeSignal.InvalidSignalException ise){
														cObsSig.addSignal(obsSig);
													}
												}
											}
										}
									}
									//observed tag was not found in any other correlation model
									if (!found) {
										// No other correlation model offers the tag, so the whole
										// composite is removed from this manager.
										removeElement(cObsSig);
										mngrChanged = true;
									}
								}
							}
						}
					}
				}
		} else if(
			(source instanceof PredictedSignalManager) || (source instanceof PredictedSignal)){
			
			Project sourceModel = UserToolkit.getParent(Project.class, source);
			Project model = UserToolkit.getParent(Project.class, this);

			if (sourceModel == null || sourceModel != model) return;
		
			PredictedSignalManager 	predSigMngr = UserToolkit.getParent(PredictedSignalManager.class, source);
			CorrelationModel 		corrM		= UserToolkit.getParent(CorrelationModel.class, source);
			// phase narrows the match. A predicted member is dropped when it has lost its
			// correlation model, or when it lives in the source's correlation model and phase but
			// is no longer in the source manager.
			Phase 					phase       = UserToolkit.getParent(Phase.class, source);
			
			
			if (predSigMngr == null) return;
			
			for (DegradationSignal degSig : getElements()){ 
				if (degSig instanceof CompositePredictedSignal){ // degSig represents composition of psignals
					CompositePredictedSignal cPredSig = (CompositePredictedSignal) degSig;

					Iterator<PredictedSignal> psigIterator = cPredSig.getSignals().iterator();
					PredictedSignal psig = null;
					
					while (psigIterator.hasNext()){
						psig = psigIterator.next();
						
						CorrelationModel 	corrModel = UserToolkit.getParent(CorrelationModel.class, psig);
						Phase 				ph	      = UserToolkit.getParent(Phase.class, psig);

						// A member detached from every correlation model is dropped whatever the
						// source was.
						if (corrModel == null){
							//no correlation model exists
							psigIterator.remove();
							mngrChanged = true;
						}else if (corrModel == corrM){
							if(ph==phase && !predSigMngr.contains(psig)){
								psigIterator.remove();
								mngrChanged = true;	
							}
						}
					}
					
					//remove unused degradation signal from manager
					if (cPredSig.getSignals().isEmpty())
						removeElement(cPredSig);
				}
			}
		}else if(
				(source instanceof ResidualSignalManager) || (source instanceof ResidualSignal)){
				
			Project sourceModel = UserToolkit.getParent(Project.class, source);
			Project model = UserToolkit.getParent(Project.class, this);
	
			if (sourceModel == null || sourceModel != model) return;
		
			// Applies the same rules as the predicted branch, to residual signals checked against
			// the source ResidualSignalManager.
			ResidualSignalManager 	resSigMngr = UserToolkit.getParent(ResidualSignalManager.class, source);
			CorrelationModel 		corrM	   = UserToolkit.getParent(CorrelationModel.class, source);
			Phase 					phase      = UserToolkit.getParent(Phase.class, source);	
			
			
			if (resSigMngr == null) return;
			
			for (DegradationSignal degSig : getElements()){ 
				if (degSig instanceof CompositeResidualSignal){ // degSig represents composition of rsignals
					CompositeResidualSignal cResSig = (CompositeResidualSignal) degSig;

					Iterator<ResidualSignal> rsigIterator = cResSig.getSignals().iterator();
					ResidualSignal rsig = null;
					
					while (rsigIterator.hasNext()){
						rsig = rsigIterator.next();
						
						CorrelationModel 	corrModel = UserToolkit.getParent(CorrelationModel.class, rsig);
						Phase 				ph	      = UserToolkit.getParent(Phase.class, rsig);
						
						if (corrModel == null){
							//no correlation model exists							
							rsigIterator.remove();
							mngrChanged = true;
						}else if (corrModel == corrM){
							if(ph==phase && !resSigMngr.contains(rsig)){
								rsigIterator.remove();
								mngrChanged = true;	
							}
						}
					}
					
					//remove unused degradation signal from manager
					if (cResSig.getSignals().isEmpty())
						removeElement(cResSig);
				}
			}
		
		} else if(
				(source instanceof FaultDetectorManager) || (source instanceof FaultDetector)){
			
			Project sourceModel = UserToolkit.getParent(Project.class, source);
			Project model = UserToolkit.getParent(Project.class, this);

			if (sourceModel == null || sourceModel != model) return;
		
			// Applies the same pruning to fault detectors. Here the detector's phase is looked up
			// only when it lives in the source correlation model.
			FaultDetectorManager 	faultDetMngr = UserToolkit.getParent(FaultDetectorManager.class, source);
			CorrelationModel 			corrM	     = UserToolkit.getParent(CorrelationModel.class, source);
			Phase						phase		= UserToolkit.getParent(Phase.class,source);
			
			
			if (faultDetMngr == null) return;
			
			for (DegradationSignal degSig : getElements()){ 
				if (degSig instanceof CompositeFaultDetector){ // degSig represents composition of fault detectors
					CompositeFaultDetector cFaultDet = (CompositeFaultDetector) degSig;

					Iterator<FaultDetector> fdIterator = cFaultDet.getFaultDetectors().iterator();
					FaultDetector fdet = null;
					
					while (fdIterator.hasNext()){
						fdet = fdIterator.next();
						
						CorrelationModel  corrModel = UserToolkit.getParent(CorrelationModel.class, fdet);
						
						if (corrModel == null) {
							fdIterator.remove();
							mngrChanged = true;
						}else if(corrModel==corrM){
							Phase ph = UserToolkit.getParent(Phase.class, fdet);
							if(ph==phase && !faultDetMngr.contains(fdet)){
								fdIterator.remove();
								mngrChanged = true;
							}
						}
					}
					
					//remove unused degradation signal from manager
					if (cFaultDet.getFaultDetectors().isEmpty())
						removeElement(cFaultDet);
				}
			}
			
		}
		
		// Rebroadcasts with this manager as the source, so the pruning of degradation signals
		// reaches listeners further along.
		if (mngrChanged)  
			RunPHM.runphm.projectChanged(this);
	}
}
