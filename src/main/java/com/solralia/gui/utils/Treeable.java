package com.solralia.gui.utils;

import javax.swing.tree.MutableTreeNode;

/**
 * Interface definition for all classes that are to be viewed using a JTree.
 *
 */
public interface Treeable {

	/**
	 * Get the MutableTreeNode corresponding to the Treeable object.
	 * @return MutableTreeNode the MutableTreeNode of the Treeable object
	 */
	public MutableTreeNode getMutableTreeNode();
}
