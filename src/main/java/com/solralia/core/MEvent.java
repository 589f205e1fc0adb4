/*
 * Mutable record of one state transition, built with the no-argument constructor and then filled
 * through setters with an optional source, a time, and the previous and current MState.
 */
package com.solralia.core;

/**
 * Generic representation of information about each phase transition happened in
 * a time-line.
 *
 */
public class MEvent implements Comparable<MEvent> {

    private Object source;
    private Long time;
    private MState prevState;
    private MState currState;

	/**
	 * Default constructor
	 */
    public MEvent() {
    }

    public Object getSource() {
        return source;
    }

    public void setSource(Object sourceIn) {
        source = sourceIn;
    }

    public void setTime(Long timeIn) {
        time = timeIn;
    }

    public Long getTime() {
        return time;
    }

    public void setPrevState(MState prevStateIn) {
        prevState = prevStateIn;
    }

    public MState getPrevState() {
        return prevState;
    }

    public void setCurrState(MState currStateIn) {
        currState = currStateIn;
    }

    public MState getCurrState() {
        return currState;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A null field prints as "null"; for example, source S moving from LOW to HIGH gives "S
        // LOW --> HIGH".
        sb.append(source).append(" ").append(prevState).append(" --> ").append(currState);
        return sb.toString();
    }

    @Override
    public int compareTo(MEvent event) {
        // Ordering compares the toString text, so the time is ignored, and subclasses that
        // override toString sort by their own text.
        return this.toString().compareTo(event.toString());
    }
}
