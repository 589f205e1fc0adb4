/*
 * Abstract base for project signals that stores a name, a parent object and an optional
 * name-change listener. These are reached through final "my"-prefixed accessors and through the
 * Namable and Parentable methods, which delegate to them. Subclasses supply the unit and may
 * replace the default tree node, which is null.
 */
package com.solralia.project.utils;

import com.solralia.core.Namable;
import com.solralia.core.Parentable;
import com.solralia.core.ProjectProcessingHandler;
import com.solralia.core.Treeable;
import com.solralia.utils.NameChangeListener;

import javax.swing.tree.MutableTreeNode;

public abstract class DegradationSignal extends ProjectProcessingHandler implements Namable, Parentable, Treeable {
	
	public enum DEG_SIG_TYPE {
		OBSERVED, PREDICTED, RESIDUAL, FAULT, ELAPSED_TIME;
	}
	
	private String myName;
	private Object myParent;
	private NameChangeListener myNameListener;
	
	public abstract String getUnit();

	public final String getMyName() {
		return this.myName;
	}

	public final void setMyName(String name) {
		this.myName = name;
	}

	public final Object getMyParent() {
		return this.myParent;
	}

	public final void setMyParent(Object parent) {
		this.myParent = parent;
	}

	public final NameChangeListener getMyNameListener() {
		return this.myNameListener;
	}

	public final void setMyNameListener(NameChangeListener ncl) {
		this.myNameListener = ncl;
	}

	/**
	 * Only this method notifies the listener, passing the old and new names; setMyName changes the
	 * name silently.
	 */
	public final void setName(String name) {
		String oldName = this.myName;
		
		this.setMyName(name);
		
		if (this.myNameListener != null) this.myNameListener.nameChanged(oldName, this.myName, this);
	}

	public String getName() {
		return this.getMyName();
	}

	public void setParent(Object parent) {
		this.setMyParent(parent);
	}

	public Object getParent() {
		return this.getMyParent();
	}

	public final NameChangeListener getNameListener() {
		return this.getMyNameListener();
	}
	
	public final void setNameListener(NameChangeListener ncl) {
		this.setMyNameListener(ncl);
	}

	/**
	 * Being final, it always shows the stored name, and gives null when no name has been set.
	 */
	public final String toString() {
		return this.getMyName();
	}

	public MutableTreeNode getMutableTreeNode() {
		return null;
	}

}
