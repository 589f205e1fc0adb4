/*
 * An MEvent subtype that adds no state or behaviour of its own.
 */
package com.solralia.core;

public class DecisionEvent extends MEvent {


    public DecisionEvent() {
    }
}
