/*
 * Anything that can report its current name as a string.
 */
package com.solralia.utils;

public interface NameListener {

    public String getName();

}
