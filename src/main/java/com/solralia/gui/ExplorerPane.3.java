package com.solralia.gui;
import com.solralia.core.Calibration;
import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedTag;
import com.solralia.core.Parentable;
import com.solralia.core.Pluggable;
import com.solralia.core.RULDescriptor;
import com.solralia.core.Treeable;
import com.solralia.core.UserToolkit;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.UCond;
import com.solralia.project.bnet.BNode;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.CalibrationDataReducer;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.LabelManager;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictedSignalManager;
import com.solralia.project.model.PredictedTagManager;
import com.solralia.project.model.ResidualSignalManager;
import com.solralia.project.utils.Manager;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.ElapsedTimeSignal;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Scrollable tree explorer of the design window. Tree updates are run on the EDT, and selected
 * nodes are shown in the property panel.
 */
public class ExplorerPane extends JScrollPane {
	private static final Logger log = Logger.getLogger(ExplorerPane.class.getName());
	
	private DefaultTree tree;
	private DesignWindow designWin;
	
    public TreeNode getParentTreeNode(TreePath tPath, Class<?> uClass) {
	// The search starts with the last node itself, so the deepest match is returned. The result is
	// null when no node on the path holds an instance of uClass.
	TreeNode tNode = (TreeNode) tPath.getLastPathComponent();
	// The last node of the path holds an element of the requested class.
	if ((tNode instanceof DefaultMutableTreeNode) &&
	    uClass.isInstance(((DefaultMutableTreeNode) tNode).getUserObject()))
	    return tNode;
	// Otherwise, search the ancestors of the last node.
	else if (tPath.getParentPath() != null)
	    return getParentTreeNode(tPath.getParentPath(), uClass);
	// Otherwise, there is no match.
	return null;
    }
    
    public void treeableChanged(Treeable treeable) {
	try {
	    // The method name and parameter types must match treeableChangedEDT exactly. A mismatch is
	    // swallowed below, so every refresh would silently do nothing.
	    Method m = ((Class) ExplorerPane.class).getDeclaredMethod(
		"treeableChangedEDT", new Class<?>[]{Treeable.class});
	    // Needed because treeableChangedEDT is private and is called through reflection.
	    m.setAccessible(true);
	    EDTExecThread.invokeOnEDT(this, m, new Object[]{treeable});
	}
	catch (NoSuchMethodException e) {
	    // This exception is not expected to be thrown.
	}
    }
    
    // Update the tree explorer node (if any) corresponding to the input treeable object.
    // This is performed on the EDT.
    private void treeableChangedEDT(Treeable treeable) {
	// Changes to these managers never refresh the explorer.
	if ((treeable instanceof LabelManager) || (treeable instanceof PredictedTagManager) ||
	    (treeable instanceof PredictedSignalManager) || (treeable instanceof ResidualSignalManager))
	    return;
	DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();	    
	DefaultMutableTreeNode tNode;
	try {
	    // A failure to build the node is logged and handled like having no node, so a faulty
	    // element never stops the refresh.
	    tNode = (DefaultMutableTreeNode) treeable.getMutableTreeNode();
	} catch (Throwable t) {
	    log.log(Level.WARNING, "Error refreshing tree node {0}",
		    UserToolkit.getDetailedErrorMessage(t));
	    tNode = null;
	}
	// If there is no tree node correspoding to this treeable object, then there is
	// nothing left to do here.
	if (tNode == null)
	    return;
	// If this treeable object is not an element of a hierarchy (and thus has no
	// parent object), then its node in the tree explorer is a root node.
	if (!(treeable instanceof Parentable)) {
	    DefaultMutableTreeNode rootNode = tNode;
	    // The node becomes the new root and is rebound to this object. The full reload then
	    // redraws the whole tree.
	    treeModel.setRoot(tNode); rootNode.setUserObject(treeable);
	    treeModel.reload();
	}
	// Otherwise, the treeable object is an element in a hierarchy of treeable objects.
	else {
	    // A node with no parent is not yet attached to the tree. The refresh is passed to the
	    // parent object, climbing until an attached node or a non-Parentable root is reached.
	    if (tNode.getParent() == null) {
		Object parent = ((Parentable) treeable).getParent();
		// If the parent of the treeable object is also treeable, then propagate
		// the action to the parent object.
		if (parent instanceof Treeable)
		    treeableChanged((Treeable) parent);
	    } else {
		treeable.getMutableTreeNode();
		treeModel.reload(tNode);
	    }
	}
    }
    
    public void restoreTreeState() {
	tree.restoreExpansionState();
    }
    
    public void updatePropertiesPanel() {
	TreePath path = tree.getSelectionPath();
	// With no selection the panel is left unchanged.
	if (path == null) return;
	TreeNode tNode = (TreeNode) path.getLastPathComponent();
	updatePropertiesPanel(tNode);
    }
    
    private void updatePropertiesPanel(TreeNode tNode) {
	// Nothing is refreshed while the property panel is hidden.
	if (!designWin.isPropertyPanelShown()) return;
	// Nodes that do not hold a user object are ignored.
	if (!(tNode instanceof DefaultMutableTreeNode)) return;
	DefaultMutableTreeNode uNode = (DefaultMutableTreeNode) tNode;
	Object element = uNode.getUserObject();
	// Any failure while displaying is swallowed, and the panel may keep showing the previous
	// element.
	try {
	    if (element instanceof Manager)
		designWin.displayProperties((Manager) element);
	    else if (element instanceof Pluggable)
		designWin.displayProperties((Pluggable) element);
	    else if (element instanceof CorrelationModel)
		designWin.displayProperties((CorrelationModel) element);
	    else if (element instanceof Phase)
		designWin.displayProperties((Phase) element);
	    else if (element instanceof CalibrationDataReducer)
		designWin.displayProperties((CalibrationDataReducer) element);
	    else if (element instanceof BNode)
		designWin.displayProperties((BNode) element);
	    else if (element instanceof UCond)
		designWin.displayProperties((UCond) element);
	    else if (element instanceof ObservedTag)
		designWin.displayProperties((ObservedTag) element);
	    else if (element instanceof MComponent)
		designWin.displayProperties((MComponent) element);
	    // The following item applies to the case when the selected node maps to a
	    // summary node in the tree explorer's observed tag element.
	    else if (element instanceof ObservedTagManager.SUMMARY_NODES) {
		// A summary node holds only a category. Its properties come from the observed tag in the
		// parent node. If the parent holds anything else, the panel is left as it was.
		TreeNode pNode = tNode.getParent();
		// This case is unexpected, and therefore, no further action is required.
		if (!(pNode instanceof DefaultMutableTreeNode)) return;
		Object pElement = ((DefaultMutableTreeNode) pNode).getUserObject();
		if (pElement instanceof ObservedTag) {
		    switch ((ObservedTagManager.SUMMARY_NODES) element) {
		    case STATIC_FILTERS:
			designWin.displayProperties(
			    (ObservedTag) pElement, ObservedTagManager.SUMMARY_NODES.STATIC_FILTERS);
			break;
		    case DYNAMIC_FILTERS:
			designWin.displayProperties(
			    (ObservedTag) pElement, ObservedTagManager.SUMMARY_NODES.DYNAMIC_FILTERS);
			break;
		    case PREDICTIVE_MODELS:
			designWin.displayProperties(
			    (ObservedTag) pElement, ObservedTagManager.SUMMARY_NODES.PREDICTIVE_MODELS);
			break;
		    case FAULT_DETECTORS:
			designWin.displayProperties(
			    (ObservedTag) pElement, ObservedTagManager.SUMMARY_NODES.FAULT_DETECTORS);
			break;
		    case DEGRADATION_SIGNALS:
			designWin.displayProperties(
			    (ObservedTag) pElement, ObservedTagManager.SUMMARY_NODES.DEGRADATION_SIGNALS);
			break;
		    }
		}
	    }
	    else if (element instanceof ElapsedTimeSignal)
		designWin.displayProperties((ElapsedTimeSignal) element);
	    else if (element instanceof CompositeObservedSignal)
		designWin.displayProperties((CompositeObservedSignal) element);
	    else if (element instanceof CompositePredictedSignal)
		designWin.displayProperties((CompositePredictedSignal) element);
	    else if (element instanceof CompositeResidualSignal)
		designWin.displayProperties((CompositeResidualSignal) element);
	    else if (element instanceof CompositeFaultDetector)
		designWin.displayProperties((CompositeFaultDetector) element);
	    else
		designWin.hideProperties();
	} catch (Throwable e) {
	    // Any error while displaying the properties is ignored.
	}
    }
    
    private ArrayList<String> getRULFaultDetTypeNames() {
	ArrayList<String> typeNames = designWin.getElement().
	    getProjectSettings().getEnabledFaultDetTypeNames();
	// Iterate backwards so that removing entry i does not shift the entries still to be checked.
	// Types that cannot be instantiated are dropped, as are calibration detectors and detectors
	// that do not accept RULDescriptor input.
	for (int i=typeNames.size()-1; i>=0; i--) {
	    try {
		FaultDetector fd = FaultDetectorManager.newInstance(typeNames.get(i));
		if ((fd instanceof Calibration) || !fd.isCompatibleInputType(RULDescriptor.class))
		    typeNames.remove(i);
	    } catch (Exception e) {
		typeNames.remove(i);
	    }
	}
	return typeNames;
    }
}
