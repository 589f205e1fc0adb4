/*
 * Contract for receiving a named property value as an untyped Object.
 */
package com.solralia.wizard.util;

public interface PropertyUpdate {
    
    public void setProperty(String propName, Object property);
    
}
