/*
 * MEvent subtype that adds no members, so it only marks this event kind by type.
 */
package com.solralia.core;

public class DynamicDataFilterEvent extends MEvent implements Comparable<MEvent> {
}
