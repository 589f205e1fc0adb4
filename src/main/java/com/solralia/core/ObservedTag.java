package com.solralia.core;

/**
 * Tag class for those signals that are part of data file coming from upper  
 * level system/devices under observation.
 *
 */
public class ObservedTag extends RTag {
}
