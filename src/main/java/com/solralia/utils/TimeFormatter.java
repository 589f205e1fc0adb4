package com.solralia.utils;

/**
 * Marker interface for time formatter classes.
 */
public interface TimeFormatter {

}
