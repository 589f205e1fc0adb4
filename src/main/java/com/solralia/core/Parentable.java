package com.solralia.core;

/**
 * This interface is used to define the capability of referring parent objects
 *
 */
public interface Parentable {
    
    /**
     * Sets the parent object to the child.
     * @param parentIn the parent object to be set.
     */
    public void setParent(Object parentIn);
    
    /**
     * Returns the parent object.
     * @return the parent object.
     */
    public Object getParent();
}
