/*
 * A belief network node tied to a Decidable element. It carries the probability threshold that
 * BNet.validate uses to accept a state, and it builds a Swing tree node listing its children.
 */
package com.solralia.project.bnet;

import com.solralia.core.ExpertNode;
import com.solralia.utils.Decidable;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class DecisionNode extends BNode<Decidable> implements ExpertNode
{
    /**
     * Default threshold for new nodes; a state's belief must be at least this value to qualify.
     */
    public static final float DEFAULT_THRESHOLD = 0.5f;

    private float threshold = DEFAULT_THRESHOLD;
    public void setThreshold(float thresholdIn)
    {
        this.threshold = thresholdIn;
    }
    public float getThreshold()
    {
        return threshold;
    }

    private transient DefaultMutableTreeNode currTNode;
    /**
     * Reuses the cached tree node, clearing and rebuilding its children on each call, so a tree
     * node returned earlier shows the refreshed children.
     */
    public MutableTreeNode getMutableTreeNode()
    {
        if(currTNode == null)
            currTNode = new DefaultMutableTreeNode(this);
        else
            currTNode.removeAllChildren();
        ArrayList<BNode<?>> childNodes = getChildNodes();
        for(BNode<?> childNode : childNodes)
        {
            currTNode.add(new DefaultMutableTreeNode(childNode));
        }
        return currTNode;
    }
}
