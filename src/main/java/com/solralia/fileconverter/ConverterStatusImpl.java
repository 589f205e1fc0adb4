package com.solralia.fileconverter;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows conversion status in a text area and a progress bar. Calls may come from the converting
 * thread, so the components are changed on the event dispatch thread.
 */
public class ConverterStatusImpl implements ConversionStatus {

	private final JTextArea statusArea;
	private final JProgressBar bar;

	public ConverterStatusImpl(JTextArea statusArea, JProgressBar bar) {
		this.statusArea = statusArea;
		this.bar = bar;
	}

	@Override
	public void appendln(final String msg) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				statusArea.append(msg + "\n");
			}
		});
	}

	@Override
	public void setProgress(final int done, final int total) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				bar.setMaximum(total);
				bar.setValue(done);
			}
		});
	}
}
