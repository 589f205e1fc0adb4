package com.solralia.project.bnet;

import com.solralia.project.utils.Manager;

import java.util.ArrayList;

/**
 * Manager of belief nodes that also clears the parent and child links of a node when it is
 * removed.
 */
public class NodeManager<E extends BNode<?>> extends Manager<E> {

    public NodeManager() {
	super();
    }
    
    public NodeManager(Object parent) {
	super(parent);
    }

    /** Returns the text "Belief Nodes". */
    @Override
    public String toString() {
	return "Belief Nodes";
    }

    /**
     * Removes the specified element, <code>node</code>, from the 
     * <code>NodeManager</code>.
     * <p>
     * This will first remove the specified node as a parent of its respective
     * children nodes and then remove the specified node as a child of its 
     * respective parent nodes.
     * 
     * @param node the <code>BNode</code> that will be removed
     */
    @Override
    public synchronized boolean removeElement(E node) {
	// Works on copies, so the unlinking calls may change the node's own lists without disturbing
	// these loops.
	ArrayList<BNode<?>> childNodes = new ArrayList<BNode<?>>(
		node.getChildNodes());
	for (int i=0; i<childNodes.size(); i++) {
	    BNode<?> childNode = childNodes.get(i);
	    childNode.removeParentNode(node);
	}
	ArrayList<BNode<?>> parentNodes = new ArrayList<BNode<?>>(
		node.getParentNodes());
	for (int i=0; i<parentNodes.size(); i++) {
	    BNode<?> parentNode = parentNodes.get(i);
	    parentNode.removeChildNode(node);
	}
	// The node is dropped only after both sides are unlinked, so no remaining node still lists it.
	return super.removeElement(node);
    }

}
