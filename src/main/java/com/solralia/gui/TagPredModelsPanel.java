/*
 * Lists, in one "Properties" tab, the predictive models that take any input signal from a given
 * ObservedTag, grouped under correlation model and enabled phase. setElement shows a placeholder
 * tree and starts a SwingWorker that scans the tag's project off the event thread. Its done()
 * installs the resulting tree on the event thread unless a later call has replaced
 * populationThread. Double-clicking a predictive model leaf passes it to DesignWindow.edit.
 */
package com.solralia.gui;

import com.solralia.core.ObservedTag;
import com.solralia.core.PredictiveModel;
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

public class TagPredModelsPanel extends JTabbedPane {

	/**
	 * The only tab page; it holds the scrolling predictive-model tree.
	 */
	JPanel propertiesPanel;

	JTree predModelsTree;
	DefaultTreeModel predModelsModel;
	JScrollPane predModelsPane;

	Constants.COLOR_THEME theme;
	
	DesignWindow designWin;

	/**
	 * The latest worker started by populate; done() of any other worker discards its result.
	 */
	TreePopulationThread populationThread;
	
	public TagPredModelsPanel(Constants.COLOR_THEME colorTheme, DesignWindow designWin) {
		theme = colorTheme;
		this.designWin = designWin;
		initComponents(theme);
		// The handler reads predModelsTree directly, so it serves only this tree.
		this.predModelsTree.addMouseListener(new MouseHandler());
		setMinimumSize(new Dimension(270, 160));
	}

	public void setElement(ObservedTag tag) {
		populate(tag);
		this.validate();
	}

	private void initComponents(Constants.COLOR_THEME colorTheme) {

		propertiesPanel = new JPanel();

		predModelsTree = new JTree();
		predModelsPane = new JScrollPane();

		{
			this.propertiesPanel.setLayout(new GridBagLayout());
			this.propertiesPanel.setBackground(colorTheme.panelBackGround);
			this.propertiesPanel.setForeground(colorTheme.panelForeGround);
			this.predModelsModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
			this.predModelsTree.setModel(this.predModelsModel);
			this.predModelsTree.setEditable(false);
			this.predModelsTree.setBackground(colorTheme.panelBackGround);
			this.predModelsTree.setForeground(colorTheme.panelForeGround);
			this.predModelsTree.setCellRenderer(new ModelTreeRenderer());
			this.predModelsPane.getViewport().add(this.predModelsTree);
			// Needed for the renderer's per-node tooltips to appear.
			ToolTipManager.sharedInstance().registerComponent(this.predModelsTree);
			this.predModelsPane.setBackground(colorTheme.panelBackGround);
			this.predModelsPane.setForeground(colorTheme.panelForeGround);
			this.predModelsPane.setBorder(BorderFactory.createLineBorder(colorTheme.componentForeGround, 1));
			// The scroll pane fills the tab.
			GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0,
					0);
			this.propertiesPanel.add(this.predModelsPane, gbc);

			add("Properties", this.propertiesPanel);
		}
	}

	private void populate(ObservedTag tag) {
		// Each call shows a fresh placeholder and starts a new worker. Only the latest
		// worker's done() replaces the placeholder with the result.
		this.predModelsModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
		this.predModelsTree.setModel(this.predModelsModel);
		this.predModelsTree.setRootVisible(true);
		this.predModelsTree.setShowsRootHandles(false);
		populationThread = new TreePopulationThread(tag);
		populationThread.execute();
	}

	/**
	 * Empty phase and correlation-model nodes are never added, so in a filled tree the leaves are
	 * predictive model nodes. A lone message root is a leaf too.
	 */
	class ModelTreeRenderer extends DefaultTreeCellRenderer {
		public ModelTreeRenderer() {
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {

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
		public void mousePressed(MouseEvent e) {
			int rowIndx = -1;

			TreePath tPath = null;
			// A press off every row uses the current selection, so a double-click on blank space
			// acts on the selected node.
			if ((rowIndx = predModelsTree.getRowForLocation(e.getX(), e.getY())) == -1) {
				tPath = predModelsTree.getSelectionPath();
				if (tPath == null)
					return;
			} else {
				tPath = predModelsTree.getPathForRow(rowIndx);
				predModelsTree.setSelectionRow(rowIndx);
				predModelsTree.expandRow(rowIndx);
			}

			// mousePressed fires for each press; the second press of a double-click reports a
			// click count of 2.
			if ((SwingUtilities.isLeftMouseButton(e)) && (e.getClickCount() > 1)) { // Allow editing only on doubleclick
				TreeNode tNode = (TreeNode) tPath.getLastPathComponent();
				if (!(tNode instanceof DefaultMutableTreeNode))
					return;

				DefaultMutableTreeNode uNode = (DefaultMutableTreeNode) tNode;
				Object element = uNode.getUserObject();
				// Nodes holding a tag, phase, correlation model or message string do nothing on
				// double-click.
				if (!(element instanceof PredictiveModel))
					return;
				try {
					// Sets the enclosing panel's cursor; the finally block restores it even if
					// edit throws.
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					designWin.edit((PredictiveModel)element);
				}
				finally {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}
	}

	/**
	 * This thread obtains all Predictive Models associated with the passed
	 * {@link ObservedTag}
	 * 
	 * Returns an {@link ArrayList} of {@link DefaultMutableTreeNode
	 * DefaultMutableTreeNodes} to be inserted in a {@link JTree}
	 * */
	class TreePopulationThread extends SwingWorker<ArrayList<MutableTreeNode>, MutableTreeNode> {
		private ObservedTag tag;

		public TreePopulationThread(ObservedTag t) {
			tag = t;
		}

		protected ArrayList<MutableTreeNode> doInBackground() {
			// Registration is paired with the unregister in done()'s finally block.
			RunPHM.runphm.getUIThreadReg().register(this);
			ArrayList<MutableTreeNode> nodes = new ArrayList<MutableTreeNode>();
			Project proj = UserToolkit.getParent(Project.class, tag);
			for (CorrelationModel cm : proj.getCorrModelManager().getElements()) {
				// Create Nodes for all Phases containing any Predictive Models
				// associated to current assetTag
				DefaultMutableTreeNode cmNode = new DefaultMutableTreeNode(cm);
				for (Phase phase : cm.getPhaseManager().getEnabledPhases()) {
					// Create Nodes for all Predictive Models in a single Phase
					DefaultMutableTreeNode phNode = new DefaultMutableTreeNode(phase);
					// Phases are filtered to enabled ones, but every predictive model returned by
					// the phase's manager is checked.
					for (PredictiveModel predModel : phase.getPredModelManager().getElements()) {
						// The break adds a model once even when several inputs match. For example,
						// inputs A and B both on the tag give one node, not two.
						for (Signal sig : predModel.getInputSignals()) {
							// Checked once per input signal; a cancelled worker returns what it
							// has built so far, and done() ignores it.
							if (isCancelled())
								return nodes;
							if (sig.getTag().equals(tag)) {
								phNode.add(new DefaultMutableTreeNode(predModel));
								break;
							}
						}
					}

					// Add current Phase Node only if it has children; this is to
					// avoid displaying Phases without any Predictive Models
					if (phNode.getChildCount() > 0)
						cmNode.add(phNode);
				}

				// Add current Correlation Model Node only if it has children; this is to
				// avoid displaying Correlation Models without associated Predictive Models
				if (cmNode.getChildCount() > 0)
					nodes.add(cmNode);
			}
			return nodes;
		}

		/**
		 * Runs on the event thread; get() below returns the same completed result each time it is
		 * called.
		 */
		protected void done() {
			if (isCancelled())
				return;

			DefaultMutableTreeNode root = new DefaultMutableTreeNode();
			try {
				// Because this return is inside the try, the finally block still unregisters a
				// superseded worker.
				if (this != populationThread)
					return;
				if (get().size() > 0) {
					root.setUserObject(tag);
					for (MutableTreeNode node : get()) {
						root.add(node);
					}
					predModelsTree.setRootVisible(false);
					predModelsTree.setShowsRootHandles(true);
				} else {
					root.setUserObject("No Predictive Models defined for " + tag.getName());
					predModelsTree.setRootVisible(true);
					predModelsTree.setShowsRootHandles(false);
				}
				// The field must be assigned before expanding, because expand walks children
				// through predModelsModel.
				predModelsModel = new DefaultTreeModel(root);
				predModelsTree.setModel(predModelsModel);
				for (MutableTreeNode node : get())
					expand(new TreePath(predModelsModel.getPathToRoot(node)));
				TagPredModelsPanel.this.validate();
			} catch (Exception e) {
				e.printStackTrace();
				predModelsTree.setRootVisible(true);
				predModelsTree.setShowsRootHandles(false);
				predModelsTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("Unable to load Predictive Models")));
			}
			finally {
				RunPHM.runphm.getUIThreadReg().unregister(this);
			}
		}

		// ******************************************************************************************************************************
		// * This is a recursive method to expand a JTree completely
		// ******************************************************************************************************************************

		private void expand(TreePath tPath) {
			// Recursively expands the path and then every child path, opening the full subtree
			// below each correlation-model node.
			if (tPath == null)
				return;

			predModelsTree.expandPath(tPath);
			Object comp = tPath.getLastPathComponent();
			if (comp == null)
				return;

			for (int i = 0; i < predModelsModel.getChildCount(comp); i++)
				expand(tPath.pathByAddingChild(predModelsModel.getChild(comp, i)));
		}
	}
}
