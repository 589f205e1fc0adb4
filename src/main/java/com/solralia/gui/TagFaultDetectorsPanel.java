/*
 * Shows, in three tabs, the enabled fault detectors whose input signal belongs to a given
 * ObservedTag, grouped under correlation model and then enabled phase. setElement puts "Loading
 * data..." placeholders in all three trees and starts a SwingWorker. The worker's doInBackground
 * scans the tag's project off the event thread and sorts each matching detector by signal kind:
 * observed, predicted or residual. Its done() then installs one tree per tab, disables the tabs
 * that have no detectors and selects the first enabled tab. The populationThread field marks the
 * latest worker, so results from earlier workers are dropped. Double-clicking a detector leaf
 * passes it to DesignWindow.edit.
 */
package com.solralia.gui;

import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.model.RunPHM;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.wizard.util.Constants;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TagFaultDetectorsPanel extends JTabbedPane {

	JPanel obsPanel;
	JPanel predPanel;
	JPanel resPanel;

	JTree obsFaultDetsTree;
	/**
	 * populate replaces these model fields, but done() builds local models and does not write them
	 * back here.
	 */
	DefaultTreeModel obsFaultDetsModel;
	JScrollPane obsFaultDetsPane;

	JTree predFaultDetsTree;
	DefaultTreeModel predFaultDetsModel;
	JScrollPane predFaultDetsPane;

	JTree resFaultDetsTree;
	DefaultTreeModel resFaultDetsModel;
	JScrollPane resFaultDetsPane;

	Constants.COLOR_THEME theme;
	
	DesignWindow designWin;

	/**
	 * Set by populate just before execute; done() compares itself against this field so that only
	 * the newest worker's result is shown.
	 */
	TreePopulationThread populationThread;
	
	public TagFaultDetectorsPanel(Constants.COLOR_THEME colorTheme, DesignWindow designWin) {
		theme = colorTheme;
		this.designWin = designWin;
		initComponents(theme);
		// Each tree gets its own MouseHandler, so row lookups and selection act on the tree that
		// was clicked.
		this.obsFaultDetsTree.addMouseListener(new MouseHandler(obsFaultDetsTree));
		this.predFaultDetsTree.addMouseListener(new MouseHandler(predFaultDetsTree));
		this.resFaultDetsTree.addMouseListener(new MouseHandler(resFaultDetsTree));
		// A JTree shows the renderer's tooltips only while it is registered with the shared
		// ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(obsFaultDetsTree);
		ToolTipManager.sharedInstance().registerComponent(predFaultDetsTree);
		ToolTipManager.sharedInstance().registerComponent(resFaultDetsTree);
		setMinimumSize(new Dimension(270, 160));
	}

	/**
	 * Returns before any detectors are loaded; this validate only lays out the placeholder trees.
	 */
	public void setElement(ObservedTag tag) {
		populate(tag);
		this.validate();
	}

	private void initComponents(Constants.COLOR_THEME colorTheme) {

		obsPanel = new JPanel();
		predPanel = new JPanel();
		resPanel = new JPanel();

		obsFaultDetsTree = new JTree();
		obsFaultDetsPane = new JScrollPane();
		predFaultDetsTree = new JTree();
		predFaultDetsPane = new JScrollPane();
		resFaultDetsTree = new JTree();
		resFaultDetsPane = new JScrollPane();

		{
			// All three tab panels use a GridBagLayout with the theme colours so that the scroll
			// pane can stretch.
			this.obsPanel.setLayout(new GridBagLayout());
			this.obsPanel.setBackground(colorTheme.panelBackGround);
			this.obsPanel.setForeground(colorTheme.panelForeGround);
			this.predPanel.setLayout(new GridBagLayout());
			this.predPanel.setBackground(colorTheme.panelBackGround);
			this.predPanel.setForeground(colorTheme.panelForeGround);
			this.resPanel.setLayout(new GridBagLayout());
			this.resPanel.setBackground(colorTheme.panelBackGround);
			this.resPanel.setForeground(colorTheme.panelForeGround);
			
			//-- Tree
			this.obsFaultDetsModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
			// This placeholder stays until the first worker's done() replaces the model.
			this.obsFaultDetsTree.setModel(this.obsFaultDetsModel);
			this.obsFaultDetsTree.setEditable(false);
			this.obsFaultDetsTree.setBackground(colorTheme.panelBackGround);
			this.obsFaultDetsTree.setForeground(colorTheme.panelForeGround);
			this.obsFaultDetsTree.setCellRenderer(new ModelTreeRenderer());
			// The tree becomes the viewport's view, so it scrolls inside the bordered pane.
			this.obsFaultDetsPane.getViewport().add(this.obsFaultDetsTree);
			this.obsFaultDetsPane.setBackground(colorTheme.panelBackGround);
			this.obsFaultDetsPane.setForeground(colorTheme.panelForeGround);
			this.obsFaultDetsPane.setBorder(BorderFactory.createLineBorder(colorTheme.componentForeGround, 1));
			// With weights of 1.0, the scroll pane fills the whole tab.
			GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0,
					0);
			this.obsPanel.add(this.obsFaultDetsPane, gbc);

			//-- Tree
			this.predFaultDetsModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
			this.predFaultDetsTree.setModel(this.predFaultDetsModel);
			this.predFaultDetsTree.setEditable(false);
			this.predFaultDetsTree.setBackground(colorTheme.panelBackGround);
			this.predFaultDetsTree.setForeground(colorTheme.panelForeGround);
			this.predFaultDetsTree.setCellRenderer(new ModelTreeRenderer());
			this.predFaultDetsPane.getViewport().add(this.predFaultDetsTree);
			this.predFaultDetsPane.setBackground(colorTheme.panelBackGround);
			this.predFaultDetsPane.setForeground(colorTheme.panelForeGround);
			this.predFaultDetsPane.setBorder(BorderFactory.createLineBorder(colorTheme.componentForeGround, 1));
			gbc = new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0,
					0);
			this.predPanel.add(this.predFaultDetsPane, gbc);

			//-- Tree
			this.resFaultDetsModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
			this.resFaultDetsTree.setModel(this.resFaultDetsModel);
			this.resFaultDetsTree.setEditable(false);
			this.resFaultDetsTree.setBackground(colorTheme.panelBackGround);
			this.resFaultDetsTree.setForeground(colorTheme.panelForeGround);
			this.resFaultDetsTree.setCellRenderer(new ModelTreeRenderer());
			this.resFaultDetsPane.getViewport().add(this.resFaultDetsTree);
			this.resFaultDetsPane.setBackground(colorTheme.panelBackGround);
			this.resFaultDetsPane.setForeground(colorTheme.panelForeGround);
			this.resFaultDetsPane.setBorder(BorderFactory.createLineBorder(colorTheme.componentForeGround, 1));
			gbc = new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0,
					0);
			this.resPanel.add(this.resFaultDetsPane, gbc);

			// The order of these adds fixes tab indices 0, 1 and 2, which populate and done() use
			// to pair each tab with its tree.
			add("Observed", this.obsPanel);
			add("Predicted", this.predPanel);
			add("Residual", this.resPanel);
		}
	}

	/**
	 * Each call swaps in fresh "Loading data..." models so the previous tag's detectors are not
	 * shown while the worker runs. The real trees are installed later by the latest worker's
	 * TreePopulationThread.done() on the event thread.
	 */
	private void populate(ObservedTag tag) {
		this.obsFaultDetsModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
		this.obsFaultDetsTree.setModel(this.obsFaultDetsModel);
		this.predFaultDetsModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
		this.predFaultDetsTree.setModel(this.predFaultDetsModel);
		this.resFaultDetsModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
		this.resFaultDetsTree.setModel(this.resFaultDetsModel);
		// done() may have disabled a tab for the previous tag. For example, a tag with no residual
		// detectors leaves tab 2 disabled, so every tab is re-enabled here to show its
		// placeholder.
		JTree[] trees = { obsFaultDetsTree, predFaultDetsTree, resFaultDetsTree };
		for (int i = 0; i < trees.length; i++) {
			trees[i].setRootVisible(true);
			trees[i].setShowsRootHandles(false);
			setEnabledAt(i, true);
		}
		// The earlier worker is not cancelled; it keeps running, and its done() returns without
		// effect because this field no longer refers to it.
		populationThread = new TreePopulationThread(tag);
		populationThread.execute();
	}

	/**
	 * Phase and correlation-model nodes are only added when they have children, so in a filled
	 * tree every leaf is a detector node. A lone placeholder root also counts as a leaf and gets
	 * the tooltip.
	 */
	class ModelTreeRenderer extends DefaultTreeCellRenderer {
		public ModelTreeRenderer() {
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {

			// This is set before calling super so that the theme background is in effect when
			// super configures the label.
			setBackgroundNonSelectionColor(theme.panelBackGround);
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			if (leaf)
				setToolTipText("Double Click to View/Edit");
			else
				setToolTipText(null);

			return this;
		}
	}

	class MouseHandler extends MouseAdapter {
		JTree filtersTree;
		
		public MouseHandler(JTree tree) {
			this.filtersTree = tree;
		}
		
		public void mousePressed(MouseEvent e) {
			int rowIndx = -1;

			TreePath tPath = null;
			
			// A press outside every row falls back to the current selection, so a double-click on
			// empty space below the rows still opens the selected detector.
			if ((rowIndx = this.filtersTree.getRowForLocation(e.getX(), e.getY())) == -1) {
				tPath = this.filtersTree.getSelectionPath();
				if (tPath == null)
					return;
			} else {
				tPath = this.filtersTree.getPathForRow(rowIndx);
				// A press on a row selects and expands it before any double-click check.
				this.filtersTree.setSelectionRow(rowIndx);
				this.filtersTree.expandRow(rowIndx);
			}

			// mousePressed fires on each press; the second press of a double-click has a click
			// count of 2.
			if ((SwingUtilities.isLeftMouseButton(e)) && (e.getClickCount() > 1)) { // Allow editing only on doubleclick
				TreeNode tNode = (TreeNode) tPath.getLastPathComponent();
				if (!(tNode instanceof DefaultMutableTreeNode))
					return;

				DefaultMutableTreeNode uNode = (DefaultMutableTreeNode) tNode;
				Object element = uNode.getUserObject();
				// Root, correlation-model, phase and placeholder nodes carry other user objects,
				// so a double-click on them is ignored.
				if (!(element instanceof FaultDetector))
					return;
				
				try {
					// This is the enclosing tab pane's cursor. The finally block restores it even
					// if edit throws.
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					designWin.edit((FaultDetector)element);
				}
				finally {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}
	}

	/**
	 * This thread obtains all Fault Detectors associated with the passed {@link ObservedTag}
	 * 
	 * Returns a {@link List} of three lists (observed, predicted, residual) of {@link MutableTreeNode MutableTreeNodes} to be inserted in the {@link JTree JTrees}
	 * */
	class TreePopulationThread extends SwingWorker<List<List<MutableTreeNode>>, MutableTreeNode> {
		private ObservedTag tag;

		public TreePopulationThread(ObservedTag t) { tag = t; }

		@Override
		protected List<List<MutableTreeNode>> doInBackground() {
			// Paired with the unregister in done()'s finally block, which also runs when a
			// superseded worker returns early.
			RunPHM.runphm.getUIThreadReg().register(this);
			List<MutableTreeNode> onodes = new ArrayList<MutableTreeNode>();
			List<MutableTreeNode> pnodes = new ArrayList<MutableTreeNode>();
			List<MutableTreeNode> rnodes = new ArrayList<MutableTreeNode>();
			List<List<MutableTreeNode>> nodes = new ArrayList<List<MutableTreeNode>>();
			// The project is found as an ancestor of the tag, and every one of its correlation
			// models is scanned.
			Project proj = UserToolkit.getParent(Project.class, tag);
			for (CorrelationModel cm : proj.getCorrModelManager().getElements()) {
				// Create Nodes for all Phases containing any Fault Detectors
				// associated to current assetTag
				DefaultMutableTreeNode ocmNode = new DefaultMutableTreeNode(cm);
				// Three parallel node sets wrap the same model object, one for each signal kind
				// and so one for each tab.
				DefaultMutableTreeNode pcmNode = new DefaultMutableTreeNode(cm);
				DefaultMutableTreeNode rcmNode = new DefaultMutableTreeNode(cm);
				
				for (Phase phase : cm.getPhaseManager().getEnabledPhases()) {
					// Create Nodes for all Fault Detectors in a single Phase
					DefaultMutableTreeNode ophNode = new DefaultMutableTreeNode(phase);
					DefaultMutableTreeNode pphNode = new DefaultMutableTreeNode(phase);
					DefaultMutableTreeNode rphNode = new DefaultMutableTreeNode(phase);
					// Only enabled detectors in enabled phases are considered; any other kind of
					// signal with a matching tag is skipped.
					for (FaultDetector faultDet : phase.getFaultDetManager().getEnabledFaultDets()) {
						Signal sig = faultDet.getInputSignal();
						// The outer list is only filled at the end, so a cancelled scan returns an
						// empty list; done() skips it anyway when cancelled.
						if (isCancelled())
							return nodes;
						if (sig.getTag().equals(tag)) {
							if (sig instanceof ObservedSignal)
								ophNode.add(new DefaultMutableTreeNode(faultDet));
							else if (sig instanceof PredictedSignal)
								pphNode.add(new DefaultMutableTreeNode(faultDet));
							else if (sig instanceof ResidualSignal)
								rphNode.add(new DefaultMutableTreeNode(faultDet));
						}
					}

					// A phase node is kept only if at least one detector of that kind matched.
					if (ophNode.getChildCount() > 0)
						ocmNode.add(ophNode);
					if (pphNode.getChildCount() > 0)
						pcmNode.add(pphNode);
					if (rphNode.getChildCount() > 0)
						rcmNode.add(rphNode);
				}

				// Add current Correlation Model Node only if it has children; this is to
				// avoid displaying Correlation Models without any Fault Detectors
				if (ocmNode.getChildCount() > 0)
					onodes.add(ocmNode);
				if (pcmNode.getChildCount() > 0)
					pnodes.add(pcmNode);
				if (rcmNode.getChildCount() > 0)
					rnodes.add(rcmNode);
			}
			// The list order must match the tab order, because done() maps position 0, 1 and 2 to
			// the observed, predicted and residual trees.
			nodes.add(onodes);
			nodes.add(pnodes);
			nodes.add(rnodes);
			return nodes;
		}

		/**
		 * Runs on the event thread after doInBackground finishes or is cancelled.
		 */
		protected void done() {
			if (isCancelled())
				return;

			try {
				// A result from a worker superseded by a later call is discarded.
				if (this != populationThread)
					return;
				int tab = 0;
				// get() returns the doInBackground result; an exception thrown there arrives
				// wrapped in an ExecutionException and is handled by the catch below.
				for (List<MutableTreeNode> nodes : get()) {
					DefaultMutableTreeNode root = new DefaultMutableTreeNode();
					JTree faultDetsTree = tab == 0 ? obsFaultDetsTree : tab == 1 ? predFaultDetsTree : resFaultDetsTree;
					// If two correlation models have observed detectors, the hidden root holds the
					// tag and shows those two nodes with handles, and the tab stays enabled. An
					// empty list instead shows a visible message root and disables the tab.
					if (nodes.size() > 0) {
						root.setUserObject(tag);
						for (MutableTreeNode node : nodes) root.add(node);
						faultDetsTree.setRootVisible(false);
						faultDetsTree.setShowsRootHandles(true);
						TagFaultDetectorsPanel.this.setEnabledAt(tab, true);
					} else {
						root.setUserObject("No Fault Detectors defined for " + tag.getName());
						faultDetsTree.setRootVisible(true);
						faultDetsTree.setShowsRootHandles(false);
						TagFaultDetectorsPanel.this.setEnabledAt(tab, false);
					}
					DefaultTreeModel faultDetsModel = new DefaultTreeModel(root);
					faultDetsTree.setModel(faultDetsModel);
					// Expansion runs after setModel so that each path resolves in the installed
					// model.
					for (MutableTreeNode node : nodes)
						expand(new TreePath(faultDetsModel.getPathToRoot(node)), faultDetsTree, faultDetsModel);
					tab++;
				}
				// Selects the first tab that has detectors; if all three are disabled the
				// selection is left as it was.
				for (int i = 0; i < 3; i++) {
					if (isEnabledAt(i)) {
						setSelectedIndex(i);
						break;
					}
				}
				TagFaultDetectorsPanel.this.validate();
			} catch (Exception e) {
				e.printStackTrace();
				// On failure every tree shows the error text, and all tabs are enabled so the
				// message can be seen.
				JTree[] trees = { obsFaultDetsTree, predFaultDetsTree, resFaultDetsTree };
				for (int i = 0; i < trees.length; i++) {
					trees[i].setModel(new DefaultTreeModel(new DefaultMutableTreeNode("Error loading Fault Detectors")));
					trees[i].setRootVisible(true);
					trees[i].setShowsRootHandles(false);
					TagFaultDetectorsPanel.this.setEnabledAt(i, true);
				}
				TagFaultDetectorsPanel.this.validate();
			}
			finally {
				RunPHM.runphm.getUIThreadReg().unregister(this);
			}
		}

		// ******************************************************************************************************************************
		// * This is a recursive method to expand a JTree completely
		// ******************************************************************************************************************************

		private void expand(TreePath tPath, JTree faultDetsTree, DefaultTreeModel faultDetsModel) {
			// Expands depth-first: each path is expanded, then the method recurses into every
			// child, so the whole subtree below the starting node opens.
			if (tPath == null)
				return;

			faultDetsTree.expandPath(tPath);
			Object comp = tPath.getLastPathComponent();
			if (comp == null)
				return;

			for (int i = 0; i < faultDetsModel.getChildCount(comp); i++)
				expand(tPath.pathByAddingChild(faultDetsModel.getChild(comp, i)), faultDetsTree, faultDetsModel);
		}
	}
}
