/*
 * Shows, for one tag, which enabled static data filters read a signal from that tag, grouped as a
 * tree of correlation models and their enabled phases. setElement calls populate, which puts up a
 * "Loading data..." placeholder, cancels any earlier worker and starts a SwingWorker that is
 * registered with the application's UI thread registry. doInBackground builds the node tree off
 * the event thread. done() then installs a new model on the event thread, expands it and
 * unregisters the worker. Double-clicking a filter node passes that filter to the design window's
 * edit method.
 */
package com.solralia.gui;

import com.solralia.core.ObservedTag;
import com.solralia.core.Signal;
import com.solralia.core.StaticDataFilter;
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
 * A tabbed pane with a single "Properties" tab that holds the scrolled filter tree; the event
 * thread and the worker's done() both replace the tree model.
 */
public class TagStaticFiltersPanel extends JTabbedPane {

    JPanel propertiesPanel;
    JTree filtersTree;
    DefaultTreeModel filtersModel;
    JScrollPane filtersPane;
    Constants.COLOR_THEME theme;
    DesignWindow designWin;
    /**
     * The worker most recently started by populate, kept so the next populate call can cancel it.
     */
    TreePopulationThread populationThread;

    public TagStaticFiltersPanel(Constants.COLOR_THEME th, DesignWindow designWin) {
        this.theme = th;
        this.designWin = designWin;
        initComponents(this.theme);
        this.filtersTree.addMouseListener(new MouseHandler());
        this.setMinimumSize(new Dimension(270, 160));
    }

    /**
     * Returns before the data is loaded; the tree fills in later, when the worker's done() runs.
     */
    public void setElement(ObservedTag tag) {
        populate(tag);
        this.validate();
    }

    private void initComponents(Constants.COLOR_THEME theme) {
        this.propertiesPanel = new JPanel();
        this.filtersTree = new JTree();
        this.filtersPane = new JScrollPane();

        this.propertiesPanel.setLayout(new GridBagLayout());
        this.propertiesPanel.setBackground(theme.panelBackGround);
        this.propertiesPanel.setForeground(theme.panelForeGround);

        // The placeholder root stays visible until the first populate result replaces this model.
        this.filtersModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));

        this.filtersTree.setModel(this.filtersModel);
        this.filtersTree.setEditable(false);
        this.filtersTree.setBackground(theme.panelBackGround);
        this.filtersTree.setForeground(theme.panelForeGround);
        this.filtersTree.setCellRenderer(new ModelTreeRenderer());

        this.filtersPane.getViewport().add(this.filtersTree);
        ToolTipManager.sharedInstance().registerComponent(this.filtersTree);
        this.filtersPane.setBackground(theme.panelBackGround);
        this.filtersPane.setForeground(theme.panelForeGround);
        this.filtersPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));

        // A weight of 1.0 in both directions with BOTH fill makes the scroll pane take up the
        // whole panel.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.PAGE_START,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
        this.propertiesPanel.add(this.filtersPane, gbc);
        this.add("Properties", this.propertiesPanel);
    }

    private void populate(ObservedTag tag) {
        // A fresh placeholder model replaces the previous tree, so the previous tag's filters are
        // not shown while the new tag's data loads.
        this.filtersModel = new DefaultTreeModel(new DefaultMutableTreeNode("Loading data..."));
        this.filtersTree.setModel(this.filtersModel);
        this.filtersTree.setRootVisible(true);
        this.filtersTree.setShowsRootHandles(false);

        // A previous worker still running is cancelled and unregistered here.
        if (this.populationThread != null && this.populationThread.cancel(true)) {
            // The unregister is needed here because done() returns early for a cancelled worker
            // and so skips its own unregister; when cancel returns false the worker has already
            // finished and unregisters itself in done().
            RunPHM.runphm.getUIThreadReg().unregister(this.populationThread);
        }

        //populating on a background worker
        TreePopulationThread thread = new TreePopulationThread(tag);
        // The field is set before execute so that any later populate call can find and cancel this
        // worker.
        this.populationThread = thread;
        RunPHM.runphm.getUIThreadReg().register(thread);
        thread.execute();
    }

    class ModelTreeRenderer extends DefaultTreeCellRenderer {

        public ModelTreeRenderer() {
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            // This is set before the super call so that unselected cells are painted with the
            // theme background.
            this.setBackgroundNonSelectionColor(theme.panelBackGround);
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (leaf) {
                this.setToolTipText("Double Click to View/Edit");
            } else {
                this.setToolTipText(null);
            }
            return this;
        }
    }

    class MouseHandler extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            TreePath tPath;
            int rowIndex;
            // A press outside every row falls back to the current selection and does nothing when
            // there is none. A press on a row selects and expands it, so double-clicking a model
            // or phase node just expands it.
            if ((rowIndex = filtersTree.getRowForLocation(e.getX(), e.getY())) == -1) {
                tPath = filtersTree.getSelectionPath();
                if (tPath == null) {
                    return;
                }
            } else {
                tPath = filtersTree.getPathForRow(rowIndex);
                filtersTree.setSelectionRow(rowIndex);
                filtersTree.expandRow(rowIndex);
            }

            //Execute edit/view action for the node
            if (SwingUtilities.isLeftMouseButton(e)) {
                // Only a left double click acts, and only when the node's user object is a
                // StaticDataFilter; model, phase and message nodes are ignored.
                if (e.getClickCount() > 1) {
                    TreeNode tNode = (TreeNode) tPath.getLastPathComponent();
                    if (!(tNode instanceof DefaultMutableTreeNode)) {
                        return;
                    }
                    DefaultMutableTreeNode uNode = (DefaultMutableTreeNode) tNode;
                    Object element = uNode.getUserObject();
                    if (element instanceof StaticDataFilter) {
                        try {
                            // edit runs synchronously on the event thread under a wait cursor, and
                            // the finally block restores the default cursor even if edit throws.
                            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            designWin.edit((StaticDataFilter) element);
                        } finally {
                            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        }
                    }
                }
            }
        }
    }

    /**
     * Populates the tree on a separate worker thread.
     */
    class TreePopulationThread extends SwingWorker<ArrayList<MutableTreeNode>, MutableTreeNode> {

        /**
         * The tag whose signals the filters are matched against; on success it also becomes the
         * hidden root's user object.
         */
        private ObservedTag tag;

        public TreePopulationThread(ObservedTag observedTag) {
            this.tag = observedTag;
        }

        /**
         * Executed on the Swing Worker Thread.
         */
        @Override
        protected ArrayList<MutableTreeNode> doInBackground() {

            // The list holds only model nodes that have at least one phase with a matching filter.
            ArrayList<MutableTreeNode> nodes = new ArrayList<>();
            Project proj = UserToolkit.getParent(Project.class, tag);
            //go through all correlation models
            for (CorrelationModel cm : proj.getCorrModelManager().getElements()) {
                //create model node
                DefaultMutableTreeNode cmNode = new DefaultMutableTreeNode(cm);
                //go through all phases 
                for (Phase phase : cm.getPhaseManager().getEnabledPhases()) {
                    //create phase node
                    DefaultMutableTreeNode phNode = new DefaultMutableTreeNode(phase);

                    //go through all phase's filter
                    for (StaticDataFilter filter : phase.getStaticDataFilterManager().getEnabledFilters()) {
                        //go through all input signals
                        for (Signal sig : filter.getInputSignals()) {
                            // Cancellation is checked once per signal, and the partial list
                            // returned here is discarded, because done() checks isCancelled.
                            if (this.isCancelled()) {
                                return nodes;
                            }
                            //if this signal belongs to the tag than add it to phase node
                            if (sig.getTag().equals(this.tag)) {
                                phNode.add(new DefaultMutableTreeNode(filter));
                                break;
                            }
                        }
                    }
                    //if phase node have children than add it to the model node.
                    if (phNode.getChildCount() > 0) {
                        cmNode.add(phNode);
                    }
                }
                //if model node have children than add it to the collection.
                if (cmNode.getChildCount() > 0) {
                    nodes.add(cmNode);
                }
            }
            return nodes;
        }

        /**
         * Executed on the Event Dispatching Thread after the doInBackground()
         * is finished.
         */
        @Override
        protected void done() {
            if (this.isCancelled()) {
                return;
            }
            DefaultMutableTreeNode root = new DefaultMutableTreeNode();
            try {
                // By the time done() runs, get() does not block; if doInBackground threw an
                // exception, for example because no project was found, get() throws and the catch
                // branch shows the error message instead.
                if (this.get().size() > 0) {
                    root.setUserObject(this.tag);
                    for (MutableTreeNode node : this.get()) {
                        root.add(node);
                    }
                    // The root is hidden and handles are shown, so each model node looks like a
                    // top-level entry.
                    filtersTree.setRootVisible(false);
                    filtersTree.setShowsRootHandles(true);
                } else {
                    root.setUserObject("No Static Data Filters defined for " + tag.getName());
                    // With no matches, the message text becomes a visible root that has no
                    // handles.
                    filtersTree.setRootVisible(true);
                    filtersTree.setShowsRootHandles(false);
                }
                // The field must be reassigned before the expand loop, because expand walks
                // children through filtersModel.
                filtersModel = new DefaultTreeModel(root);
                filtersTree.setModel(filtersModel);

                //expand tree nodes
                for (MutableTreeNode node : this.get()) {
                    // getPathToRoot resolves here because each model node is now attached to the
                    // new root.
                    expand(new TreePath(filtersModel.getPathToRoot(node)));
                }
                validate();
            } catch (Exception e) {
                root = new DefaultMutableTreeNode("Unable to load Static Data Filters");
                filtersTree.setRootVisible(true);
                filtersTree.setShowsRootHandles(false);
                filtersModel = new DefaultTreeModel(root);
                filtersTree.setModel(filtersModel);
                validate();
            } finally {
                // The worker is unregistered on both the success path and the error path.
                RunPHM.runphm.getUIThreadReg().unregister(this);
            }
        }

        /**
         * Expands the given path, then recurses depth-first into every child reported by the
         * model, so the whole subtree below each model node opens.
         */
        private void expand(TreePath tPath) {
            if (tPath == null) {
                return;
            }
            filtersTree.expandPath(tPath);
            Object comp = tPath.getLastPathComponent();
            if (comp == null) {
                return;
            }

            for (int i = 0; i < filtersModel.getChildCount(comp); i++) {
                expand(tPath.pathByAddingChild(filtersModel.getChild(comp, i)));
            }
        }
    }

}
