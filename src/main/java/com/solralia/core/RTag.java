package com.solralia.core;

import com.solralia.core.daccess.DataStream;
import com.solralia.project.utils.AliasManager;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * RTags provide for the implementation of properties applicable to all extensions of an RTag.
 * The things defined in this class are strictly for the PHM framework and not for specific
 * implementations of RTags. Implementation specific data should go in user defined subclasses.
 */
public abstract class RTag extends DataStream
{
	
	public RTag()
	{
		super();
	}

	/**
	 * Created with this tag as its owner. setAliasManager swaps it without checking who the new
	 * manager's owner is.
	 */
	private AliasManager aliasManager = new AliasManager(this);
	public void setAliasManager(AliasManager aliasManagerIn)
	{
		aliasManager = aliasManagerIn;
	}
	public AliasManager getAliasManager()
	{
		return aliasManager;
	}

	/**
	 * Adds the alias subtree under DataStream's node. The cast needs a DefaultMutableTreeNode, and
	 * a null alias manager throws here.
	 */
	@Override
	public MutableTreeNode getMutableTreeNode() {
		DefaultMutableTreeNode currTNode = (DefaultMutableTreeNode)super.getMutableTreeNode();
		currTNode.add(aliasManager.getMutableTreeNode());
		return currTNode;
	}
}
