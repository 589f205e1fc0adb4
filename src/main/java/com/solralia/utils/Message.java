/*
 * Adds synchronized writers to the map from getMap: set a value by name, clear every entry, or set
 * one name's value to null.
 */
package com.solralia.utils;

import com.solralia.core.ReadOnlyMessage;

public class Message extends ReadOnlyMessage {

    public synchronized void setData(final String name, final Object value) {
        getMap().put(name, value);
    }

    public synchronized void clearMessage() {
        getMap().clear();
    }

    public synchronized void reset(final String name) {
        getMap().put(name, null);
    }
}
