/*
 * Maps a count of steps onto a JProgressBar: each step adds incr units, and the bar's range is
 * start to start + floor(maxNumIncrs * incr). The constructor that takes another handler splits
 * one parent step into finer steps. It starts at the bar's current value and leaves the bar's
 * range alone. E.g. 4 steps of 1000000 give a range of 0..4000000; after one step the value is
 * 1000000; a sub-handler of 3 then has incr 333333.33 and, after 2 sub-steps, sets 1666666.
 */
package com.solralia.gui.utils;

import javax.swing.JProgressBar;

public class ProgressBarHandler {

	private static final int DEFAULT_MIN = 0;
	/**
	 * A large default step leaves room for sub-handlers' fractional steps to land on distinct
	 * integer bar values.
	 */
	private static final int DEFAULT_INCR = 1000000;
	private int start, maxNumIncrs, numIncrs;
	private double incr;
	private JProgressBar pBar;

	public ProgressBarHandler(int maxNumIncrsIn, JProgressBar pBarIn) {
		this(maxNumIncrsIn, DEFAULT_INCR, pBarIn);
	}
	public ProgressBarHandler(int maxNumSubIncrs, ProgressBarHandler prgrss) {
		start = prgrss.getPBar().getValue();
		maxNumIncrs = maxNumSubIncrs;
		numIncrs = 0;
		// The division is done in double, so maxNumSubIncrs of 0 gives an infinite incr.
		incr = prgrss.getIncr() / maxNumIncrs;
		pBar = prgrss.getPBar();
	}
	public ProgressBarHandler(int maxNumIncrsIn, int incrIn, JProgressBar pBarIn) {
		this(DEFAULT_MIN, maxNumIncrsIn, incrIn, pBarIn);
	}
	public ProgressBarHandler(int min, int maxNumIncrsIn, int incrIn, JProgressBar pBarIn) {
		start = min;
		maxNumIncrs = maxNumIncrsIn;
		numIncrs = 0;
		incr = incrIn;
		pBar = pBarIn;
		pBar.setMinimum(start);
		pBar.setMaximum(start + (int) java.lang.Math.floor(maxNumIncrs * incr));
		pBar.setValue(start);
	}
	public int getStart() {
		return start;
	}
	public int getMaxNumIncrs() {
		return maxNumIncrs;
	}
	public int getNumIncrs() {
		return numIncrs;
	}
	public double getIncr() {
		return incr;
	}
	public JProgressBar getPBar() {
		return pBar;
	}
	public void increment() {
		// The count stops at maxNumIncrs, so extra calls only set the same final value again.
		if (numIncrs < maxNumIncrs) {
			numIncrs++;
		}
		pBar.setValue(start + (int) java.lang.Math.floor(numIncrs * incr));
	}
	public void incrementToCompletion() {
		numIncrs = maxNumIncrs;
		pBar.setValue(start + (int) java.lang.Math.floor(numIncrs * incr));
	}
}
