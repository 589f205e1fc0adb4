/*
 * Shows, for one selected tag, three tabbed trees of the degradation signals that reference it:
 * observed, predicted and residual. setElement resets each tree to a placeholder and starts a
 * SwingWorker, which scans the tag's project in the background and returns one node list per tab.
 * The worker's done() runs on the event thread, builds each tree, disables empty tabs, expands
 * every node and selects the first enabled tab. Only the worker held in popTask may apply its
 * result. Double-clicking a node whose user object is a DegradationSignal hands it to the
 * DesignWindow for editing.
 */
package com.solralia.gui;

import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.UserToolkit;
import com.solralia.model.RunPHM;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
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
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TagDegSignalsPanel extends JTabbedPane {
	
	JPanel			obsPanel;
	JPanel			predPanel;
	JPanel			resPanel;
	
	JTree			obsTree;
	DefaultTreeModel	obsModel;
	JScrollPane		obsPane;

	JTree			predTree;
	DefaultTreeModel	predModel;
	JScrollPane		predPane;

	JTree			resTree;
	DefaultTreeModel	resModel;
	JScrollPane		resPane;

	Constants.COLOR_THEME	theme;
	DesignWindow			designWin;
	/**
	 * Most recently started worker; done() compares itself against this field so that results from
	 * an older tag selection are dropped.
	 */
	private TreePopulationThread	popTask;

	public TagDegSignalsPanel(Constants.COLOR_THEME th, DesignWindow designWin) {		
		theme			= th;
		this.designWin = designWin;		

		initComponents(theme);

		// Listeners are attached only after initComponents, because the trees do not exist before
		// it runs.
		obsTree.addMouseListener(new MouseHandler(obsTree));
		predTree.addMouseListener(new MouseHandler(predTree));
		resTree.addMouseListener(new MouseHandler(resTree));
		
		this.setMinimumSize(new Dimension(270, 160));

	}
	
	/**
	 * Returns before the trees are filled, because populate only installs placeholders and starts
	 * the background worker.
	 */
	public void setElement(ObservedTag tag) {
		populate(tag);
		validate();
	}

	private void initComponents(Constants.COLOR_THEME theme) {

		obsPanel		= new JPanel();
		predPanel		= new JPanel();
		resPanel		= new JPanel();

		obsTree			= new JTree();
		obsPane			= new JScrollPane();

		predTree			= new JTree();
		predPane			= new JScrollPane();

		resTree			= new JTree();
		resPane			= new JScrollPane();

		obsPanel.setLayout(new GridBagLayout());
	    obsPanel.setBackground(theme.panelBackGround);
	    obsPanel.setForeground(theme.panelForeGround);

		predPanel.setLayout(new GridBagLayout());
	    predPanel.setBackground(theme.panelBackGround);
	    predPanel.setForeground(theme.panelForeGround);

		resPanel.setLayout(new GridBagLayout());
	    resPanel.setBackground(theme.panelBackGround);
	    resPanel.setForeground(theme.panelForeGround);

	    // Placeholder root shown until populate installs new models and the worker's done()
	    // replaces them.
	    obsModel	= new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));	
		obsTree.setModel(obsModel);
	    obsTree.setEditable(false);
	    obsTree.setBackground(theme.panelBackGround);
	    obsTree.setForeground(theme.panelForeGround);
	    obsTree.setCellRenderer(new ModelTreeRenderer());

	    obsPane.getViewport().add(obsTree);
	    obsPane.setBackground(theme.panelBackGround);
	    obsPane.setForeground(theme.panelForeGround);
	    obsPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
	    
		// Weights of 1.0 with BOTH fill let the scroll pane take the whole panel, leaving a
		// 1-pixel inset on each side.
		GridBagConstraints gbc	= new GridBagConstraints
		(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
		obsPanel.add(obsPane, gbc);		

	    predModel	= new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));	
		predTree.setModel(predModel);
	    predTree.setEditable(false);
	    predTree.setBackground(theme.panelBackGround);
	    predTree.setForeground(theme.panelForeGround);
	    predTree.setCellRenderer(new ModelTreeRenderer());

	    predPane.getViewport().add(predTree);
	    predPane.setBackground(theme.panelBackGround);
	    predPane.setForeground(theme.panelForeGround);
	    predPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
	    
		gbc	= new GridBagConstraints
		(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
		predPanel.add(predPane, gbc);		
		
	    resModel	= new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));	
		resTree.setModel(resModel);
	    resTree.setEditable(false);
	    resTree.setBackground(theme.panelBackGround);
	    resTree.setForeground(theme.panelForeGround);
	    resTree.setCellRenderer(new ModelTreeRenderer());

	    resPane.getViewport().add(resTree);
	    resPane.setBackground(theme.panelBackGround);
	    resPane.setForeground(theme.panelForeGround);
	    resPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
	    
		gbc	= new GridBagConstraints
		(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
		resPanel.add(resPane, gbc);		
		
		// Tabs are added in the order 0 observed, 1 predicted, 2 residual, which is the index
		// mapping populate and done rely on.
		add("Observed", obsPanel);
		add("Predicted", predPanel);
		add("Residual", resPanel);
		
	}

	/**
	 * Sets the non-selection background from the theme before each render, so unselected rows
	 * blend with the panel; the superclass then fills in text and icon, and the renderer itself is
	 * returned.
	 */
	@SuppressWarnings("serial")
	class ModelTreeRenderer extends DefaultTreeCellRenderer {

		public ModelTreeRenderer() {}

        public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {            
        	
        	this.setBackgroundNonSelectionColor(theme.panelBackGround);
        	
            super.getTreeCellRendererComponent(
            		tree, value, sel,
                    expanded, leaf, row,
                    hasFocus);

            return this;
        }
	}

	/**
	 * One instance per tree, so a click always resolves rows against the tree it came from.
	 */
	class MouseHandler extends MouseAdapter {

		JTree filtersTree;

		public MouseHandler(JTree tree) {
			this.filtersTree = tree;
		}

		public void mousePressed(MouseEvent e) {
			
			TreePath tPath;
			int rowIndx;

			// A press outside any row falls back to the current selection and does nothing if
			// there is none. A press on a row selects and expands it for any mouse button, before
			// the button check.
			if((rowIndx = filtersTree.getRowForLocation(e.getX(), e.getY())) == -1) {
				tPath = filtersTree.getSelectionPath();
				if(tPath == null) return;

			}
			else {
				tPath = filtersTree.getPathForRow(rowIndx);
				filtersTree.setSelectionRow(rowIndx);
				filtersTree.expandRow(rowIndx);
			}

			if (SwingUtilities.isLeftMouseButton(e)) {
				// Any left click with a count above one opens the editor, so a triple click does
				// so as well.
				if(e.getClickCount() > 1) {

					TreeNode tNode = (TreeNode)tPath.getLastPathComponent();
					// Placeholder and message roots hold strings, and the tag root holds an
					// ObservedTag, so only signal nodes reach the edit call.
					if(!(tNode instanceof DefaultMutableTreeNode)) return;

					DefaultMutableTreeNode uNode = (DefaultMutableTreeNode)tNode;
					Object element	= uNode.getUserObject();
					
					if(element instanceof DegradationSignal) {
						try {
							// setCursor resolves to the enclosing panel, since MouseAdapter has
							// none. The finally block restores the default cursor even if edit
							// throws.
							setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							designWin.edit((DegradationSignal)element);
						}finally {
							setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}
					}
				}
			}
		}
	}
	
	private void populate(ObservedTag tag) {
		
	    obsModel	= new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
		obsTree.setModel(obsModel);
	    
	    predModel	= new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
		predTree.setModel(predModel);
	    
	    resModel	= new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
		resTree.setModel(resModel);

		// The placeholder roots are shown and all tabs enabled until done() sets them per tab.
		for(int i = 0; i < 3; i++) {
			// Index 0 maps to obsTree, 1 to predTree and anything else to resTree, matching the
			// tab order.
			JTree degSigsTree = (i == 0 ? obsTree : (i == 1) ? predTree : resTree);
			degSigsTree.setRootVisible(true);
			degSigsTree.setShowsRootHandles(false);
			// Tabs are re-enabled here because a previous tag may have left some disabled.
			setEnabledAt(i, true);
		}
	    
		// Replacing popTask marks any worker that is still running as stale; its done() then
		// returns without touching the trees.
		popTask = new TreePopulationThread(tag);
		popTask.execute();

	}	
	
	/**
	 * The result is a list of three node lists in tab order.
	 */
	class TreePopulationThread extends SwingWorker<ArrayList<ArrayList<MutableTreeNode>>, MutableTreeNode> {

		private ObservedTag				tag;

		public TreePopulationThread(ObservedTag t) {
			this.tag		= t;
		}
		
		@Override
		protected void done() {
			// A cancelled worker leaves the trees as they are.
			if(isCancelled()) return;

			try {
				// A newer tag selection has started its own worker; this result is stale.
				if(this != popTask) return;

				// result lists come in tab order: observed, predicted, residual
				int tab = 0;
				// get() does not block here, because done() runs after doInBackground finishes. An
				// exception thrown in the background comes back as an ExecutionException and lands
				// in the catch block below.
				for(ArrayList<MutableTreeNode> nodes : get()) {

					DefaultMutableTreeNode	root			=	new DefaultMutableTreeNode();
					JTree		degSigsTree		=			(tab == 0 ? obsTree :(tab == 1) ? predTree : resTree);

					// With matches, the root holds the tag but stays hidden, and root handles give
					// each top-level signal node an expander. With none, a visible message root is
					// shown and the tab is disabled.
					if(nodes.size() > 0) {
						root.setUserObject(tag);
						for (MutableTreeNode node : nodes) root.add(node);
						degSigsTree.setRootVisible(false);
						degSigsTree.setShowsRootHandles(true);
						setEnabledAt(tab, true);
					}
					else {
						root.setUserObject("No Degradation Signals defined for " + tag.getName());
						degSigsTree.setRootVisible(true);
						degSigsTree.setShowsRootHandles(false);
						setEnabledAt(tab, false);
					}
					DefaultTreeModel		degSigsModel	= new DefaultTreeModel(root);
					degSigsTree.setModel(degSigsModel);

					// Expansion has to wait until the model is installed. getPathToRoot works
					// because each node was just added under the new root. An empty list expands
					// nothing.
					for (MutableTreeNode node : nodes) {
						expand(new TreePath(degSigsModel.getPathToRoot(node)), degSigsTree, degSigsModel);
					}
					tab++;

				}

				// Selects the first enabled tab; if all three are disabled, the current selection
				// is left unchanged.
				for(int i = 0; i < 3; i++) {
					if(isEnabledAt(i)) {
						setSelectedIndex(i);
						break;
					}
				}
				validate();
			}
			catch (Exception e) {
				e.printStackTrace();
				// On failure, all three trees show an error root, while the tab enabled states
				// keep whatever was set before the exception.
				for(JTree degSigsTree : new JTree[] {obsTree, predTree, resTree}) {
					degSigsTree.setRootVisible(true);
					degSigsTree.setShowsRootHandles(false);
					degSigsTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("Unable to load Degradation Signals")));
				}
			}
			finally {
				// Pairs with the register call in doInBackground, and also runs for a stale worker
				// that returns early inside the try.
				RunPHM.runphm.getUIThreadReg().unregister(this);
			}
		}

		/**
		 * Runs off the event thread and only builds detached nodes; nothing shown on screen is
		 * touched until done().
		 */
		protected ArrayList<ArrayList<MutableTreeNode>> doInBackground() {

			RunPHM.runphm.getUIThreadReg().register(this);

			ArrayList<MutableTreeNode>			onodes			= new ArrayList<MutableTreeNode>();
			ArrayList<MutableTreeNode>			pnodes			= new ArrayList<MutableTreeNode>();
			ArrayList<MutableTreeNode>			rnodes			= new ArrayList<MutableTreeNode>();
			ArrayList<ArrayList<MutableTreeNode>>			nodes			= new ArrayList<ArrayList<MutableTreeNode>>();

			Project			proj		= UserToolkit.getParent(Project.class, tag);
			
			// A composite is added once for each of its signals that uses the tag, so a composite
			// with two matching signals appears twice. Observed nodes are leaves with no signal
			// child.
			for (CompositeObservedSignal degSig : 
				proj.getDegSignalManager().getObservedDegradationSignals()) {
				for (ObservedSignal sig : degSig.getSignals()) {
					if (sig.getTag().equals(tag)) {
						onodes.add(new DefaultMutableTreeNode(degSig));
					}
				}
			}	

			for (CompositePredictedSignal degSig : 
				proj.getDegSignalManager().getPredictedDegradationSignals()) {
				for (PredictedSignal sig : degSig.getSignals()) {
					if (sig.getTag().equals(tag)) {
						// Predicted and residual nodes wrap the composite, with one child holding
						// the matched signal; double-clicking either can open the editor.
						DefaultMutableTreeNode degSigNode = new DefaultMutableTreeNode(degSig);
						degSigNode.add(new DefaultMutableTreeNode(sig));
						pnodes.add(degSigNode);
					}
				}
			}	

			for (CompositeResidualSignal degSig : 
				proj.getDegSignalManager().getResidualDegradationSignals()) {
				for (ResidualSignal sig : degSig.getSignals()) {
					if (sig.getTag().equals(tag)) {
						DefaultMutableTreeNode degSigNode = new DefaultMutableTreeNode(degSig);
						degSigNode.add(new DefaultMutableTreeNode(sig));
						rnodes.add(degSigNode);
					}
				}
			}	

			// This order must match the tab indices that done() assigns while walking the lists.
			nodes.add(onodes);
			nodes.add(pnodes);
			nodes.add(rnodes);

			return nodes;
		}
		
		/**
		 * Expands the given path, then recurses depth-first into each child. For example, a
		 * composite node with one signal child expands the composite, then the leaf path, which
		 * has no children.
		 */
		private void expand(TreePath tPath, JTree tree, DefaultTreeModel treeModel) {
			
			if(tPath == null) return;
			
	        tree.expandPath(tPath);
	        
	        Object comp = tPath.getLastPathComponent();
	        if(comp == null) return;
	        int childcount = treeModel.getChildCount(comp);
	        
	        for (int i = 0; i < childcount; i++ ) {
	        	expand(tPath.pathByAddingChild(treeModel.getChild(comp, i)), tree, treeModel);
	        }
	    }
	}

}
