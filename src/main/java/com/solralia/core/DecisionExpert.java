/*
 * Abstract named, parented element that subclasses fill with expert nodes. It sorts and prints by
 * name and presents itself as a Swing tree node. getMutableTreeNode caches one node per instance
 * and clears that node's children on every later call, so children must be added again after each
 * request.
 */
package com.solralia.core;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public abstract class DecisionExpert extends ProjectProcessingHandler implements Namable, Parentable, Comparable<DecisionExpert>, Treeable {

    private String name;
    private Object parent;
    private transient DefaultMutableTreeNode currTNode;
    
    public void setName(String nameIn) {
        this.name = nameIn;
    }
    public String getName() {
        return this.name;
    }
    
    public void setParent(Object parentIn) {
        this.parent = parentIn;
    }
    public Object getParent() {
        return this.parent;
    }
    
    public String toString() {
        return getName();
    }
    
    public int compareTo(DecisionExpert dExpert) {
        // Ordering uses toString, which is the name. A null name makes toString return null, and
        // this comparison then throws a NullPointerException.
        return toString().compareTo(dExpert.toString());
    }
    
    public abstract ArrayList<ExpertNode> getExpertNodes();
    
    public MutableTreeNode getMutableTreeNode() {
        if (currTNode == null)
            currTNode = new DefaultMutableTreeNode(this);
        else
            currTNode.removeAllChildren();
        return currTNode;
    }
    
}
