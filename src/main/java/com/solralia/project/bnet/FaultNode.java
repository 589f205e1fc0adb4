/*
 * A belief network node wrapping a FaultDetector. It takes its name from the detector, and its
 * tree node adds a "Parents" branch listing the parent nodes, or a placeholder when there are
 * none.
 */
package com.solralia.project.bnet;

import com.solralia.core.FaultDetector;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class FaultNode extends BNode<FaultDetector>
{
    /**
     * Delegates to the detector, so the node's name follows any rename of the detector.
     */
    public String getName()
    {
        return getAssocElement().getName();
    }
    
    public MutableTreeNode getMutableTreeNode()
    {
        // Builds on the base class tree node and then appends the parent group to it.
        DefaultMutableTreeNode currTNode = (DefaultMutableTreeNode)super.getMutableTreeNode();

        DefaultMutableTreeNode parentTNode = new DefaultMutableTreeNode("Parents");
        currTNode.add(parentTNode);
        ArrayList<BNode<?>> parentNodes = getParentNodes();
        for(BNode<?> parentNode : parentNodes)
        {
            parentTNode.add(new DefaultMutableTreeNode(parentNode));
         }
        // The placeholder keeps the Parents branch from showing as an empty leaf.
        if(parentTNode.getChildCount()<1)
            parentTNode.add(new DefaultMutableTreeNode("No Element Defined"));
        return currTNode;
    }
}
