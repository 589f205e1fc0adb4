package com.solralia.fileconverter;

/**
 * Receives the progress of a file conversion.
 */
public interface ConversionStatus {

	/** Adds one line of status text. */
	void appendln(String msg);

	/** Shows that done of total data points of the current file are converted. */
	void setProgress(int done, int total);
}
