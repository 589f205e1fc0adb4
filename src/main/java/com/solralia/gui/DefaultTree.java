package com.solralia.gui;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Class that stores the view state of the tree. When the tree refreshes
 * with unknown new items, it also contains custom logic to programmatically
 * re-expand the tree to a persistent state.
 *
 */
public class DefaultTree extends JTree {

    /**
     * Hold the path-representation of an expanded Tree Node.
     */
    private List<Object> expandedTreeObjects;

    /**
     * Boolean that is used to keep track of when the expansion state of the
     * tree should be recorded. The presence of this boolean also keeps us
     * from 'recording' tree expansion events that are actually programmatically
     * executed.
     */
    private boolean supressExpansionEvent;

    /**
     * Creates a new default tree component with the specified root.
     *
     * @param     root   the specified root for the tree
     */
    public DefaultTree(DefaultMutableTreeNode root) {
        // Later code casts getModel() to DefaultTreeModel and the root to DefaultMutableTreeNode,
        // so a model or root of another type will fail in expandRoot and restoreExpansionState.
        setModel(new DefaultTreeModel(root));
        // Entries are TreePath.toString() strings, not node objects, so they still match after
        // reload() when nodes are rebuilt with the same path text.
        expandedTreeObjects = new LinkedList<Object>();

        // Both user expansions and programmatic ones arrive here; the suppress flag tells them
        // apart.
        addTreeExpansionListener(new TreeExpansionListener(){
			public void treeExpanded(TreeExpansionEvent event) {
				processTreeExpansion(event);
			}

			public void treeCollapsed(TreeExpansionEvent event) {
				processTreeCollapse(event);
			}
        });
    }

    /**
     * Expands the root node of this tree.
     */
    public void expandRoot() {
    	expandPath(new TreePath(((DefaultMutableTreeNode)((DefaultTreeModel) this.getModel()).getRoot()).getPath()));
    }

    /**
     * Private method that looks at all the nodes in the current tree,
     * starting from the specified TreePath, and restores the expansion
     * state to nodes that have equal paths to nodes in the <code>expandedTreeObjects</code>
     * list. Note that two nodes are considered "equal" if their paths are equal.
     *
     * @param tree the tree on which to operate (used for expanding nodes)
     * @param parent the path to start from
     * @param treeNode the leaf associated with the parent node
     */
    private void restoreTreeNode(JTree tree, TreePath parent, DefaultMutableTreeNode treeNode) {
        // "top-level nodes" are the the nodes contained in the (hidden) root node
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        DefaultMutableTreeNode dmTreeNode;
        TreePath path;

        // Children are handled before their parent. JTree.expandPath also expands a path's
        // ancestors, so a recorded child reopens its parents even if they were not recorded.
        if (node.getChildCount() >= 0) {
        	Enumeration<?> en = node.children();
            while (en.hasMoreElements()) {
                // Every child must be a DefaultMutableTreeNode; any other TreeNode type throws
                // ClassCastException.
                dmTreeNode = (DefaultMutableTreeNode)en.nextElement();
                // recurse into all "nested" nodes
                path = parent.pathByAddingChild(dmTreeNode);
                restoreTreeNode(tree, path, dmTreeNode);
            }
        }
        // treeNode is null only on the first call for the root, so the root's own expansion is
        // never restored from the list.
        if (treeNode != null) {
            // create a snapshot for this tree node
            String myString = new TreePath(treeNode.getPath()).toString();
            // Matching is by string only. Two different nodes whose paths print the same text
            // count as the same entry.
            if (expandedTreeObjects.contains(myString)) {
                tree.expandPath(parent);
            }
        }
    }

    /**
     * Method called whenever a path has been expanded
     * @param e the TreeExpansionEvent
     */
    private void processTreeExpansion(TreeExpansionEvent e) {
        // if expansion event occurred programmatically, ignore it
        if (!supressExpansionEvent) {
            TreePath p = e.getPath();
            // The path is stored as text because node objects may be replaced when the model
            // reloads.
            expandedTreeObjects.add(p.toString());
        }
    }

    /**
     * Method called whenever a path has been collapsed
     * @param e the TreeExpansionEvent
     */
    private void processTreeCollapse(TreeExpansionEvent e) {
        TreePath p = e.getPath();
        // Only this path's entry is removed. Entries for expanded descendants of the collapsed
        // node stay in the list.
        expandedTreeObjects.remove(p.toString());
    }

    /**
     * Method to restore the expansion state of all tree nodes according
     * to the previously recorded expansion state.
     */
    public void restoreExpansionState() {
        // The flag must be set before reload and restoreTreeNode. Otherwise every expansion the
        // restore performs would be added to the list again.
        supressExpansionEvent = true;
        ((DefaultTreeModel) getModel()).reload();
        // reload() drops the JTree's expansion state, so the restore has to come after it.
        restoreTreeNode(this, new TreePath(getModel().getRoot()), null);
        supressExpansionEvent = false;
    }

    /**
     * This clears the recorded state only. Paths that are currently expanded stay open until the
     * tree is reloaded.
     */
    public void resetExpansionState() {
    	expandedTreeObjects.clear();
    }

}
