/*
 * Shows, in three tabs, the dynamic data filters that take a given tag as input, grouped by
 * whether the matching input signal is observed, predicted or residual. setElement resets each
 * tree to a "Loading data..." placeholder and starts a SwingWorker. The worker walks every
 * correlation model, enabled phase and enabled filter of the tag's project and builds model, phase
 * and filter node branches for each category. On completion, done installs the branches, disables
 * tabs that have nothing to show, selects the first enabled tab and expands the new nodes. The
 * populationWorker field links populate and done, so only the latest worker's result is shown, and
 * double-clicking a filter node opens it in the design window.
 */
package com.solralia.gui;

import com.solralia.core.DynamicDataFilter;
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

/**
* A component for displaying the Dynamic Data Filters which directly operate on an ObservedTag, categorised as Observed, Predicted and Residual Dynamic Filters.
* <br>
* @see com.solralia.core.ObservedTag
* @see com.solralia.core.ObservedSignal
* @see com.solralia.core.PredictedSignal
* @see com.solralia.core.ResidualSignal
* @see com.solralia.core.DynamicDataFilter
* @see com.solralia.project.model.CorrelationModel
* @see com.solralia.project.model.Phase
*/

public class TagDynamicFiltersPanel extends JTabbedPane
{
	/**
	 * One panel per tab. Tab indices 0, 1 and 2 map to observed, predicted and residual, and
	 * populate and done both depend on that order.
	 */
	JPanel obsPanel;
	JPanel predPanel;
	JPanel resPanel;
	
	JTree obsFiltersTree;
	DefaultTreeModel obsFiltersModel;
	JScrollPane obsFiltersPane;
	
	JTree predFiltersTree;
	DefaultTreeModel predFiltersModel;
	JScrollPane predFiltersPane;

	JTree resFiltersTree;
	DefaultTreeModel resFiltersModel;
	JScrollPane resFiltersPane;
	
	Constants.COLOR_THEME theme;
	DesignWindow designWin;
	/**
	 * The most recently started worker. done compares itself to this field to drop results from a
	 * worker superseded by a later setElement.
	 */
	TreePopulationThread populationWorker;

	public TagDynamicFiltersPanel(Constants.COLOR_THEME color_theme, DesignWindow designWin)
	{
		super();
		
		theme = color_theme;
		this.designWin = designWin;
		
		// initComponents must run before the mouse listeners are attached, because it creates the
		// trees they are attached to.
		initComponents(theme);
		
		obsFiltersTree.addMouseListener(new MouseHandler(obsFiltersTree));
		predFiltersTree.addMouseListener(new MouseHandler(predFiltersTree));
		resFiltersTree.addMouseListener(new MouseHandler(resFiltersTree));
		
		setMinimumSize(new Dimension(270,160));
	}

	/**
	 * Returns before the trees are filled, because the real contents arrive later through the
	 * worker's done on the event thread.
	 */
	public void setElement(ObservedTag tag)
	{
		populate(tag);
		validate();
	}

	/**
	 * Builds the same setup three times. Each tree starts with a placeholder root and sits in a
	 * bordered scroll pane inside its panel.
	 */
	private void initComponents(Constants.COLOR_THEME color)
	{
		obsPanel = new JPanel();
		predPanel = new JPanel();
		resPanel = new JPanel();
		
		obsFiltersTree = new JTree();
		obsFiltersPane = new JScrollPane();
		
		predFiltersTree = new JTree();
		predFiltersPane = new JScrollPane();
		
		resFiltersTree = new JTree();
		resFiltersPane = new JScrollPane();

		obsPanel.setLayout(new GridBagLayout());
		obsPanel.setBackground(color.panelBackGround);
		obsPanel.setForeground(color.panelForeGround);
		
		predPanel.setLayout(new GridBagLayout());
		predPanel.setBackground(color.panelBackGround);
		predPanel.setForeground(color.panelForeGround);
		
		resPanel.setLayout(new GridBagLayout());
		resPanel.setBackground(color.panelBackGround);
		resPanel.setForeground(color.panelForeGround);

		obsFiltersModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
		obsFiltersTree.setModel(obsFiltersModel);
		obsFiltersTree.setEditable(false);
		obsFiltersTree.setBackground(color.panelBackGround);
		obsFiltersTree.setForeground(color.panelForeGround);
		obsFiltersTree.setCellRenderer(new ModelTreeRenderer());
		obsFiltersPane.getViewport().add(obsFiltersTree);
		// The tree must be registered with the tooltip manager for the renderer's tooltip text to
		// appear.
		ToolTipManager.sharedInstance().registerComponent(obsFiltersTree);

		obsFiltersPane.setBackground(color.panelBackGround);
		obsFiltersPane.setForeground(color.panelForeGround);
		obsFiltersPane.setBorder(BorderFactory.createLineBorder(color.componentForeGround, 1));
		// Weights of 1.0 with BOTH fill let the scroll pane take the whole panel as the tab is
		// resized.
		GridBagConstraints gbc = new GridBagConstraints(0,0,1,1,1.0,1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0);
		obsPanel.add(obsFiltersPane, gbc);
		
		predFiltersModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
		predFiltersTree.setModel(predFiltersModel);
		predFiltersTree.setEditable(false);
		predFiltersTree.setBackground(color.panelBackGround);
		predFiltersTree.setForeground(color.panelForeGround);
		predFiltersTree.setCellRenderer(new ModelTreeRenderer());
		predFiltersPane.getViewport().add(predFiltersTree);
		ToolTipManager.sharedInstance().registerComponent(predFiltersTree);

		predFiltersPane.setBackground(color.panelBackGround);
		predFiltersPane.setForeground(color.panelForeGround);
		predFiltersPane.setBorder(BorderFactory.createLineBorder(color.componentForeGround, 1));
		gbc = new GridBagConstraints(0,0,1,1,1.0,1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0);
		predPanel.add(predFiltersPane, gbc);

		resFiltersModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
		resFiltersTree.setModel(resFiltersModel);
		resFiltersTree.setEditable(false);
		resFiltersTree.setBackground(color.panelBackGround);
		resFiltersTree.setForeground(color.panelForeGround);
		resFiltersTree.setCellRenderer(new ModelTreeRenderer());
		resFiltersPane.getViewport().add(resFiltersTree);
		ToolTipManager.sharedInstance().registerComponent(resFiltersTree);

		resFiltersPane.setBackground(color.panelBackGround);
		resFiltersPane.setForeground(color.panelForeGround);
		resFiltersPane.setBorder(BorderFactory.createLineBorder(color.componentForeGround, 1));
		gbc = new GridBagConstraints(0,0,1,1,1.0,1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(1,1,1,1),0,0);
		resPanel.add(resFiltersPane, gbc);
		
		// The order of these calls fixes the tab indices that populate and done use.
		add("Observed", obsPanel);
		add("Predicted", predPanel);
		add("Residual", resPanel);
	}

	/**
	 * Installs fresh placeholder models with the root visible, so the loading text shows while the
	 * worker runs.
	 */
	private void populate(ObservedTag tag) 
	{
		obsFiltersModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
		obsFiltersTree.setModel(obsFiltersModel);
		obsFiltersTree.setRootVisible(true);
		obsFiltersTree.setShowsRootHandles(false);

		predFiltersModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
		predFiltersTree.setModel(predFiltersModel);
		predFiltersTree.setRootVisible(true);
		predFiltersTree.setShowsRootHandles(false);

		resFiltersModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
		resFiltersTree.setModel(resFiltersModel);
		resFiltersTree.setRootVisible(true);
		resFiltersTree.setShowsRootHandles(false);

		// Re-enables all three tabs, since a previous result may have disabled some of them.
		for(int i = 0; i < 3; i ++)
		{
			setEnabledAt(i, true);
		}
		
		// The earlier worker is not cancelled here. Its result is ignored in done because it no
		// longer matches this field.
		populationWorker = new TreePopulationThread(tag);
		populationWorker.execute();
	}
	
	/**
	 * Sets the non-selection background from the theme on every call, before the superclass
	 * paints. Any leaf gets the double-click hint, including a placeholder or message root.
	 */
	class ModelTreeRenderer extends DefaultTreeCellRenderer
	{
		public ModelTreeRenderer()
		{
			super();
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, 
				boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) 
		{
			setBackgroundNonSelectionColor(theme.panelBackGround);
			
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			
			if(leaf)
			{
				setToolTipText("Double Click to View/Edit");
			}
			else
			{
				setToolTipText(null);
			}
			
			return this;
		}
	}
	
	/**
	 * One handler per tree. It selects and expands on press and opens filters on double click.
	 */
	class MouseHandler extends MouseAdapter 
	{
		JTree filtersTree;
		
		public MouseHandler(JTree tree)
		{
			filtersTree = tree;
		}
		
		@Override
		public void mousePressed(MouseEvent e) 
		{
			int rowIndx;
			TreePath tPath;
			// A press outside any row falls back to the current selection. With no selection the
			// event is ignored.
			if( (rowIndx = filtersTree.getRowForLocation(e.getX(), e.getY()) ) == -1)
			{
				tPath = filtersTree.getSelectionPath();
				
				if(tPath == null)
				{
					return;
				}
			}
			else
			{
				// Pressing on a row selects and expands it, so a single press opens a model or
				// phase node.
				tPath = filtersTree.getPathForRow(rowIndx);
				filtersTree.setSelectionRow(rowIndx);
				filtersTree.expandRow(rowIndx);
			}
			
			// The node opened is the one resolved above. A double click on empty space therefore
			// edits the currently selected node.
			if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() > 1))
			{
				TreeNode tNode = (TreeNode)tPath.getLastPathComponent();

				if(!(tNode instanceof DefaultMutableTreeNode))
				{
					return;
				}

				DefaultMutableTreeNode uNode = (DefaultMutableTreeNode)tNode;

				Object element = uNode.getUserObject();

				// Only nodes holding a filter are opened. Model, phase, tag and message nodes do
				// nothing.
				if(element instanceof DynamicDataFilter)
				{
					try
					{
						// The wait cursor covers the synchronous edit call, and finally restores
						// it even if edit throws.
						TagDynamicFiltersPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						designWin.edit((DynamicDataFilter)element);
					}
					finally
					{
						TagDynamicFiltersPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				}
			}
		}
	}
	
	/**
	 * The result holds three lists in tab order, each with correlation-model nodes whose children
	 * are phase nodes and then filter nodes.
	 */
	class TreePopulationThread extends SwingWorker<ArrayList<ArrayList<MutableTreeNode>>, MutableTreeNode>
	{
		private ObservedTag tag;
		
		public TreePopulationThread(ObservedTag t)
		{
			tag = t;
		}
		
		@Override
		protected void done()
		{
			// A cancelled worker leaves the trees unchanged.
			if (isCancelled())
			{
				return;
			}
			try 
			{
				// A result from a worker superseded by a later call is discarded.
				if(populationWorker != this)
				{
					return;
				}
				// Counts the lists as they come, choosing the matching tree and tab index.
				int tab = 0;
				for(ArrayList<MutableTreeNode> nodes :  get())
				{
					DefaultMutableTreeNode root = new DefaultMutableTreeNode();

					JTree filtersTree = tab == 0 ? obsFiltersTree : tab == 1 ? predFiltersTree : resFiltersTree;

					// With filters, the root holds the tag but stays hidden and handles are shown,
					// so the model nodes look like top-level rows. With none, the root shows a
					// message and the tab is disabled.
					if(nodes.size() > 0)
					{
						root.setUserObject(tag);

						for(MutableTreeNode node : nodes)
						{
							root.add(node);
						}

						filtersTree.setRootVisible(false);
						filtersTree.setShowsRootHandles(true);
						setEnabledAt(tab, true);
					}
					else
					{
						root.setUserObject("No Dynamic Data Filters defined for " + tag.getName());
						filtersTree.setRootVisible(true);
						filtersTree.setShowsRootHandles(false);
						setEnabledAt(tab, false);
					}

					DefaultTreeModel filtersModel = new DefaultTreeModel(root);
					filtersTree.setModel(filtersModel);

					// Expansion runs after setModel, because the paths must belong to the model
					// the tree now uses.
					for(MutableTreeNode node : nodes)
					{
						expand(new TreePath(filtersModel.getPathToRoot(node)),filtersTree, filtersModel);
					}
					
					tab ++;
				}
				
				// Selects the first enabled tab. If all three are disabled, the selection is left
				// as it was.
				for(int i = 0; i < 3; i ++)
				{
					if(isEnabledAt(i))
					{
						setSelectedIndex(i);
						break;
					}
				}

				TagDynamicFiltersPanel.this.validate();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				for(JTree filtersTree : new JTree[] {obsFiltersTree, predFiltersTree, resFiltersTree})
				{
					filtersTree.setRootVisible(true);
					filtersTree.setShowsRootHandles(false);
					filtersTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("Unable to load Dynamic Data Filters")));
				}
			}
			finally
			{
				RunPHM.runphm.getUIThreadReg().unregister(this);
			}
		}

		/**
		 * Runs off the event thread and builds detached nodes only, which done later attaches to
		 * the trees.
		 */
		@Override
		protected ArrayList<ArrayList<MutableTreeNode>> doInBackground()
		{
			RunPHM.runphm.getUIThreadReg().register(this);

			ArrayList<MutableTreeNode> onodes = new ArrayList<MutableTreeNode>();
			ArrayList<MutableTreeNode> pnodes = new ArrayList<MutableTreeNode>();
			ArrayList<MutableTreeNode> rnodes = new ArrayList<MutableTreeNode>();
			ArrayList<ArrayList<MutableTreeNode>> nodes = new ArrayList<ArrayList<MutableTreeNode>>();

			// The project is found from the tag's ancestors, and every correlation model of that
			// project is scanned.
			Project proj = UserToolkit.getParent(Project.class, tag);
			for(CorrelationModel cm : proj.getCorrModelManager().getElements())
			{
				// Separate nodes are made for each category because a tree node can have only one
				// parent. The phase nodes below are split the same way.
				DefaultMutableTreeNode ocmNode = new DefaultMutableTreeNode(cm);
				DefaultMutableTreeNode pcmNode = new DefaultMutableTreeNode(cm);
				DefaultMutableTreeNode rcmNode = new DefaultMutableTreeNode(cm);
				
				for(Phase phase : cm.getPhaseManager().getEnabledPhases())
				{
					DefaultMutableTreeNode ophNode = new DefaultMutableTreeNode(phase);
					DefaultMutableTreeNode pphNode = new DefaultMutableTreeNode(phase);
					DefaultMutableTreeNode rphNode = new DefaultMutableTreeNode(phase);

					for(DynamicDataFilter filter : phase.getDynamicDataFilterManager().getEnabledFilters())
					{
						// Only the first input signal that refers to the tag counts, because the
						// loop breaks after it. For inputs [predicted(tag), observed(tag)], the
						// filter appears only under Predicted.
						for(Signal sig : filter.getInputSignals())
						{
							// Cancellation is checked once per signal. The partial result returned
							// is never shown, because done returns early for a cancelled worker.
							if(isCancelled())
							{
								return nodes;
							}

							if(sig.getTag().equals(tag))
							{
								if(sig instanceof ObservedSignal)
								{
									ophNode.add(new DefaultMutableTreeNode(filter));
								}
								else if(sig instanceof PredictedSignal)
								{
									pphNode.add(new DefaultMutableTreeNode(filter));
								}
								else if(sig instanceof ResidualSignal)
								{
									rphNode.add(new DefaultMutableTreeNode(filter));
								}
								
								break;
							}
						}
					}

					// Phase nodes with no matching filter are dropped, and model nodes likewise
					// below, so every branch ends in a filter.
					if(ophNode.getChildCount() > 0)
					{
						ocmNode.add(ophNode);
					}

					if(pphNode.getChildCount() > 0)
					{
						pcmNode.add(pphNode);
					}
					
					if(rphNode.getChildCount() > 0)
					{
						rcmNode.add(rphNode);
					}
				}

				if(ocmNode.getChildCount() > 0)
				{
					onodes.add(ocmNode);
				}
				
				if(pcmNode.getChildCount() > 0)
				{
					pnodes.add(pcmNode);
				}
				
				if(rcmNode.getChildCount() > 0)
				{
					rnodes.add(rcmNode);
				}
			}

			nodes.add(onodes);
			nodes.add(pnodes);
			nodes.add(rnodes);
			
			return nodes;
		}

		/**
		 * Depth-first: expands the path, then recurses into each child path given by the model.
		 * Leaves have no children and end the recursion.
		 */
		private void expand(TreePath tPath, JTree filtersTree, DefaultTreeModel filtersModel) 
		{
			if(tPath == null)
			{
				return;
			}

			filtersTree.expandPath(tPath);

			Object comp = tPath.getLastPathComponent();

			if(comp == null)
			{
				return;
			}

			for(int i = 0; i < filtersModel.getChildCount(comp); i ++)
			{
				expand(tPath.pathByAddingChild(filtersModel.getChild(comp, i)), filtersTree, filtersModel);
			}
		}
	}
}
