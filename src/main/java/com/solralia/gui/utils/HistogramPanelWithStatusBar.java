/*
 * Contract for components whose status bar text callers can set.
 */
package com.solralia.gui.utils;

public interface HistogramPanelWithStatusBar {
	
	public void setStatusBarText(String t);	
}
