/*
 * Checked exception that carries an optional source object and a list of suggested fixes, which
 * getMessage lists after the message text.
 */
package com.solralia.core;

import java.util.ArrayList;

public class FixableException extends Exception {
	private Object source = null;
	/**
	 * Never null: setSourceAndFixes copies the given fixes into this list, leaving it empty when
	 * none are given.
	 */
	private ArrayList<String> fixes = new ArrayList<String>();

	public FixableException() {
		super();
	}

	public FixableException(String msg) {
		this(msg, null);
	}

	public FixableException(String msg, Object source) {
		this(msg, source, null);
	}

	public FixableException(String msg, Object source, ArrayList<String> fixes) {
		super(msg);
		this.setSourceAndFixes(source, fixes);
	}

	public FixableException(String msg, Throwable cause, Object source, ArrayList<String> fixes) {
		super(msg, cause);
		this.setSourceAndFixes(source, fixes);
	}

	public Object getSource() {
		return this.source;
	}

	public ArrayList<String> getFixes() {
		return this.fixes;
	}

	/**
	 * The list is trimmed after copying because it is not grown later in this class.
	 */
	private void setSourceAndFixes(Object source, ArrayList<String> fixesIn) {
		this.source = source;

		if (fixesIn != null) {
			this.fixes.addAll(fixesIn);
		}
		this.fixes.trimToSize();
	}

	/**
	 * E.g. message "Bad file" with one fix "Check path" gives "Bad file\nPossible solutions
	 * are:\nCheck path"; with no fixes, only the message is returned.
	 */
	@Override
	public String getMessage() {
		StringBuilder buff = new StringBuilder();
		buff.append(super.getMessage());

		if (this.getFixes().size() > 0) {
			buff.append("\n").append("Possible solutions are:");
			for (String fix : this.getFixes()) {
				buff.append("\n").append(fix);
			}
		}

		return buff.toString();
	}
}
