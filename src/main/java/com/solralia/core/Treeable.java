package com.solralia.core;

import javax.swing.tree.MutableTreeNode;

/**
 * Interface for any data structure that has a component that that can be represented within a JTree.
 */
public interface Treeable
{
	/**
	 * Signal returns the same node on every call after clearing its children.
	 */
	public abstract MutableTreeNode getMutableTreeNode();
}
