/*
 * Wraps a name-to-value map that getData reads by key, returning null for an absent key; setMap
 * replaces the map with the caller's own instance.
 */
package com.solralia.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides read only access to ProjectRTag data.
 */
public abstract class ReadOnlyMessage 
{
    private Map<String,Object> map = new HashMap<String,Object>();
    public final void setMap(Map<String,Object> m)
    {
        this.map = m;
    }
    public final Map<String,Object> getMap()
    {
        return this.map;
    }
    

    public Object getData(String name)
    {
        return this.map.get(name);
    }
                            
}
