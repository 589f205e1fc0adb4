/*
 * Extends a decision event with two lists of observed signals, one for the previous state and one
 * for the current state, and prints the state change with how many signals each list holds.
 */
package com.solralia.utils;

import com.solralia.core.DecisionEvent;
import com.solralia.core.MEvent;
import com.solralia.core.ObservedSignal;

import java.util.ArrayList;

public class UCondEvent extends DecisionEvent implements Comparable<MEvent>{

	private ArrayList<ObservedSignal> prevFaultedObsSigs;
	private ArrayList<ObservedSignal> currFaultedObsSigs;
	
	public void setPrevFaultedObsSigs(ArrayList<ObservedSignal> prevFaultedObsSigsIn) {
		prevFaultedObsSigs = prevFaultedObsSigsIn;
	}
	public ArrayList<ObservedSignal> getPrevFaultedObsSigs() {
		return prevFaultedObsSigs;
	}
	
	public void setCurrFaultedObsSigs(ArrayList<ObservedSignal> currFaultedObsSigsIn) {
		currFaultedObsSigs = currFaultedObsSigsIn;
	}
	public ArrayList<ObservedSignal> getCurrFaultedObsSigs() {
		return currFaultedObsSigs;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Both lists must be set before this is called, because a null list makes size() throw a
		// NullPointerException.
		sb.append(getSource()).append(" ").append(getPrevState()).append(" (Failed Obs Signals= ").append(prevFaultedObsSigs.size()).append(") --> ").append(getCurrState()).append(" (Failed Obs Signals= ").append(currFaultedObsSigs.size()).append(")");
		return sb.toString();
	}
	
}
