/*
 * Holds one excluded region: an inclusive time span, an inclusive value range and the tag it
 * applies to. dataInWindow tests a sample against those bounds, and compareTo orders windows by
 * start time, then stop time, which ExcludedDataPoints relies on for its binary-search inserts and
 * lookups.
 */
package com.solralia.project.daccess;

import com.solralia.core.Namable;
import com.solralia.core.ObservedTag;
import com.solralia.core.Parentable;

/**
 * Class to store excluded windows or scenarios
 *
 */
public class ExcludedDataWindow implements Comparable<ExcludedDataWindow>, Namable, Parentable {

	private String name = "ExcludedDataWindow";
	
	// The time of data exclusion
	public long startTime = Long.MAX_VALUE;
	/**
	 * Unset times stay at Long.MAX_VALUE, so such a window sorts after every window with an
	 * earlier start.
	 */
	public long stopTime  = Long.MAX_VALUE;

	// The value range to be excluded
	public double minVal = Double.MAX_VALUE;
	public double maxVal = Double.MAX_VALUE;

	// The reference to the signal to exclude (helpful on the JTree)
	public ObservedTag tag;

	// Parent for tree purposes
	private Object parent;
	
	public ExcludedDataWindow() {}

	public void setStartTime(long l) { startTime = l; }
	public long getStartTime() { return startTime; }
	public void setStopTime(long l) { stopTime = l; }
	public long getStopTime() { return stopTime; }
	public void setMinVal(double d) { minVal = d; }
	public double getMinVal() { return minVal; }
	public void setMaxVal(double d) { maxVal = d; }
	public double getMaxVal() { return maxVal; }
	public void setTag(ObservedTag t) { tag = t; }
	public ObservedTag getTag() { return tag; }
	
	public void setName(String nameIn) { name = nameIn; }
	public String getName() { return name; }
	public String toString() { return getName(); }
	
	public void setParent(Object parentIn) { parent = parentIn; }
	public Object getParent() { return parent; }
	
	/**
	 * All four bounds are inclusive: a window spanning times [100, 200] and values [1, 5] accepts
	 * (200, 5.0) but rejects (201, 3.0); a NaN value always fails.
	 */
	public boolean dataInWindow(long time, double val) {
		return time >= startTime && time <= stopTime &&
		               val >= minVal  && val  <= maxVal;

	}

	public int compareTo(ExcludedDataWindow w) {

		if (w == null)
			return -1;

		// On equal starts the earlier stop sorts first, so [10, 20] precedes [10, 30].
		if (w.startTime == startTime)
			return w.stopTime == stopTime ? 0 : w.stopTime > stopTime ? -1 : 1;

		return w.startTime > startTime ? -1 : 1;
	}
}
