/*
 * Contract for a plot panel that can show status-bar text and report whether a plot is running.
 */
package com.solralia.gui.utils;

public interface PlotPanelWithStatusBar {

	public void setStatusBarText(String text);
	
	public boolean isPlotRunning();
}
