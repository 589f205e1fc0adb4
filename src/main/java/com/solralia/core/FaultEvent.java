/*
 * Fault-flavoured event that also records the name of its detector.
 */
package com.solralia.core;

public class FaultEvent extends MEvent implements Comparable<MEvent> {
	private String faultDetName;

	public String getFaultDetName() {
		return this.faultDetName;
	}
	public void setFaultDetName(String name) {
		this.faultDetName = name;
	}
}
