/*
 * ProcessStatus that also drives a progress indicator through a maximum and single-step
 * increments.
 */
package com.solralia.gui.utils;

public interface ProgressProcessStatus extends ProcessStatus {

	void setMaxProgress(int max);
	void incrementProgress();
}
