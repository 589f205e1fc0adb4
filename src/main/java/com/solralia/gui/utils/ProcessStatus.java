/*
 * Receiver for status text from running processes. Each message may carry a message type and a
 * process id, and append and appendln each come in all four combinations.
 */
package com.solralia.gui.utils;

public interface ProcessStatus {

	/**
	 * Categories a caller can attach to a message.
	 */
	public enum STATUS_MSG_TYPE {
		ALARM,
		WARNING,
		RETURN_TO_NORMAL,
		PHASE_CHANGE,
		DECISION,
		INFO
	}

	public void append(String str);
	public void append(STATUS_MSG_TYPE type, String str);
	public void append(Long prcsID, String str);
	public void append(STATUS_MSG_TYPE type, Long prcsID, String str);
	public void appendln(String str);
	public void appendln(STATUS_MSG_TYPE type, String str);
	public void appendln(Long prcsID, String str);
	public void appendln(STATUS_MSG_TYPE type, Long prcsID, String str);
	public boolean isProcessRequired();
}
