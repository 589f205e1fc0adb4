package com.solralia.core;

/**
 * This interface is used to name an entity in the system.
 *
 */
public interface Namable {
    
    /**
     * Sets the name to the entity.
     * @param name the name to be set.
     */
    public void setName(String name);
    
    /**
     * Returns the name of the entity.
     * @return the name of the entity.
     */
    public String getName();
}
