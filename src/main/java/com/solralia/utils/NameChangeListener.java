/*
 * Callback told a name's old value, its new value and the object that changed.
 */
package com.solralia.utils;

public interface NameChangeListener {

    public void nameChanged(String oldName, String newName, Object source);

}
