package com.solralia.core;

/**
 * This class provides the representation of a change in phase.
 */
public class PhaseEvent extends MEvent implements Comparable<MEvent> {

    /**
     * Default constructor.
     */
    public PhaseEvent() {
    }

    /**
     * Leaves out the source, so the compareTo inherited from MEvent orders phase events by
     * transition text only.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getPrevState()).append(" --> ").append(getCurrState());
        return sb.toString();
    }
}
