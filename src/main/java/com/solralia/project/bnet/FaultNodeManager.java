/*
 * Keeps a belief network's fault nodes in step with the fault detectors of the project that
 * contains it. A change event from a fault detector, a phase, a correlation model or one of their
 * managers in the same project first drops nodes whose associated element has no Project ancestor.
 * It then adds a node for each enabled detector that has none and whose states include NORMAL.
 * When anything changed, RunPHM is notified, first for this manager and then for the project's
 * decision node manager.
 */
package com.solralia.project.bnet;

import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.UserToolkit;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PhaseManager;
import com.solralia.project.model.Project;

public class FaultNodeManager extends NodeManager<FaultNode> 
implements ProjectAccessingListener {
    
    /** Constructs the <code>FaultNodeManager</code>. */
    public FaultNodeManager() {
	super();
    }
    
    /** Constructs a <code>FaultNodeManager</code>. */
    public FaultNodeManager(Object parent) {
	super(parent);
    }

    /** Returns the text "Fault Nodes". */
    @Override
    public String toString() {
	return "Fault Nodes";
    }
    
    @Override
    public void projectOpened(Project  model) throws Exception {}
    
    @Override
    public void projectClosed(Project model) throws Exception {}
    
    /**
     * Responds to all interesting changes in the <code>Project</code> model.
     */
    @Override
    public void projectChanged(Object source) throws Exception {
	// Each accepted kind of source sets exactly one of the three manager locals; the others stay
	// null and decide which pass runs below.
	Project sourceModel = null, model = null;
	FaultDetectorManager faultDetMngr = null;
	PhaseManager phaseMngr = null;
	CorrelationModelManager corrModelMngr = null;
	if (!(source instanceof FaultDetectorManager) &&
			!(source instanceof FaultDetector)) {
	    if (!(source instanceof PhaseManager) &&
			    !(source instanceof Phase)) {
		if (!(source instanceof CorrelationModelManager) &&
				!(source instanceof CorrelationModel))
		    return;
		else {
		    sourceModel = UserToolkit.getParent(
			    Project.class, source);
		    model = UserToolkit.getParent(
			    Project.class, this);
		    // Events from another project, or from a source with no Project ancestor, end here
		    // without changes.
		    if (sourceModel==null || sourceModel!=model)
			return;
		    // A correlation change sets only corrModelMngr, so it runs the removal pass alone and
		    // never adds nodes.
		    corrModelMngr = UserToolkit
			    .getParent(CorrelationModelManager.class, source);
		    if (corrModelMngr==null)
			return;
		}
	    }
	    else {
		sourceModel = UserToolkit.getParent(Project.class, source);
		model = UserToolkit.getParent(Project.class, this);
		if (sourceModel==null || sourceModel!=model)
		    return;
		phaseMngr = UserToolkit.getParent(PhaseManager.class, source);
		if (phaseMngr==null)
		    return;
	    }
	}
	else {
	    sourceModel = UserToolkit.getParent(Project.class, source);
	    model = UserToolkit.getParent(Project.class, this);
	    if (sourceModel==null || sourceModel!=model)
		return;
	    faultDetMngr = UserToolkit.getParent(
		    FaultDetectorManager.class, source);
	    if (faultDetMngr==null)
		return;
	}
	boolean mngrChanged = false;
	if (corrModelMngr!=null || phaseMngr!=null || faultDetMngr!=null) {
	    // Removal goes through NodeManager.removeElement, which first detaches the node from its
	    // children and parents.
	    for (FaultNode faultNode : getElements()) {
		Project faultNodeModel = UserToolkit.getParent(
			Project.class, faultNode.getAssocElement());
		if (faultNodeModel==null) {
		    removeElement(faultNode);
		    mngrChanged = true;
		}
	    }
	    if (faultDetMngr!=null) {
		for (FaultDetector faultDet : faultDetMngr.getEnabledFaultDets()) {
		    Phase faultDetPhase = UserToolkit.getParent(
			    Phase.class, faultDet);
		    // Detectors whose enclosing phase is disabled get no node even when the detector
		    // itself is enabled.
		    if (!faultDetPhase.isEnabled())
			continue;
		    // Matching is by object identity, so repeated events never give one detector a second
		    // node.
		    boolean found = false;
		    for (FaultNode faultNode : getElements()) {
			if (faultNode.getAssocElement()==faultDet) {
			    found = true;
			    break;
			}
		    }
		    // Detectors without a NORMAL state are skipped; for the rest, NORMAL is passed to
		    // setStateNames along with the detector's full list of states.
		    if (!found && faultDet.getStateNames().indexOf(
			    MState.State.NORMAL.name())!=-1) {
			FaultNode newFaultNode = new FaultNode();
			newFaultNode.setAssocElement(faultDet);
			newFaultNode.setStateNames(faultDet.getStateNames(), 
				MState.State.NORMAL.name());
			addElement(newFaultNode);
			mngrChanged = true;
		    }
		}
	    }
	    if (phaseMngr!=null) {
		// A phase event rescans every enabled phase, not only the one that changed, and adds nodes
		// for the enabled detectors of each.
		for (Phase phase : phaseMngr.getEnabledPhases()) {
		    FaultDetectorManager phaseFaultDetMngr = 
			    phase.getFaultDetManager();
		    for (FaultDetector faultDet : phaseFaultDetMngr.getEnabledFaultDets()) {
			boolean found = false;
			for (FaultNode faultNode : getElements()) {
			    if (faultNode.getAssocElement()==faultDet) {
				found = true;
				break;
			    }
			}
			if (!found && faultDet.getStateNames().indexOf(
				MState.State.NORMAL.name())!=-1) {
			    FaultNode newFaultNode = new FaultNode();
			    newFaultNode.setAssocElement(faultDet);
			    newFaultNode.setStateNames(faultDet.getStateNames(), 
				    MState.State.NORMAL+"");
			    addElement(newFaultNode);
			    mngrChanged = true;
			}
		    }
		}
	    }
	}
	// Listeners hear of the change only when a node was actually added or removed.
	if (mngrChanged) {
	    RunPHM.runphm.projectChanged(this);
	    if (model!=null)
		RunPHM.runphm.projectChanged(model.getDecisionExpertManager()
			.getBNet().getDecisionNodeManager());
	}
    }
}
