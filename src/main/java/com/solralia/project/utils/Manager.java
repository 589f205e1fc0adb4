/*
 * Generic container for named, parented project elements, shared by the concrete managers. Adding
 * an element rejects a case-insensitive name clash and makes the manager the element's parent;
 * removing it clears that link. A cached Swing tree node is rebuilt from a name-sorted copy of the
 * elements on each request. The verification, data-set, calibration and monitoring lifecycle calls
 * run on the manager itself first and then on each element. Failures are collected in a
 * ManagerException so that every element is still visited, and a single wrapping exception is
 * thrown at the end.
 */
package com.solralia.project.utils;

import com.solralia.core.CalibrationException;
import com.solralia.core.ManagerException;
import com.solralia.core.Namable;
import com.solralia.core.PHMException;
import com.solralia.core.Parentable;
import com.solralia.core.ProjectProcessingHandler;
import com.solralia.core.Treeable;
import com.solralia.core.VerifyException;
import com.solralia.model.AppException;
import com.solralia.utils.NamableComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public abstract class Manager<E extends ProjectProcessingHandler & Namable & Parentable & Treeable> extends ProjectProcessingHandler implements Parentable, Treeable {
	
	private static final Logger log = Logger.getLogger(Manager.class.getName());

	/**
	 * setElementVector swaps in the caller's list itself, so later changes to that list affect
	 * this manager.
	 */
	private ArrayList<E> elementVector = new ArrayList<E>();
	private Object parent;

	/**
	 * Transient cache, reused across calls so callers holding the node see it refreshed in place.
	 */
	private transient DefaultMutableTreeNode currTNode;

	public Manager() {
		super();
	}

	public Manager(Object parentIn) {
		super();
		this.parent = parentIn;
	}

	public void setParent(Object parentIn) {
		this.parent = parentIn;
	}

	public Object getParent() {
		return this.parent;
	}

	public void setElementVector(ArrayList<E> elementVectorIn) {
		this.elementVector = elementVectorIn;
	}

	public ArrayList<E> getElementVector() {
		return this.elementVector;
	}

	/**
	 * Appends an increasing suffix starting at 2: with "Alias" and "Alias 2" present, prefix
	 * "Alias" yields "Alias 3". The lookup ignores case.
	 */
	public synchronized String generateName(String prefix) {
		int i = 2;
		String gName = prefix;

		while (this.getElement(gName) != null) {
			gName = prefix + " " + i;
			i += 1;
		}

		return gName;
	}

	public synchronized boolean addElement(E element) {
		// A duplicate name, compared without case, leaves the list and the element's parent
		// unchanged.
		if (this.getElement(element.getName()) != null) return false;
		element.setParent(this);
		this.elementVector.add(element);
		return true;
	}

	public synchronized boolean removeElement(E element) {
		if (!this.elementVector.remove(element)) return false;
		// The parent is cleared only if it still points here, so an element already moved to
		// another parent keeps it.
		if (element.getParent() == this) element.setParent(null);
		return true;
	}

	public synchronized void removeAllElements() {
		// Removes the first element repeatedly until the list is empty, with each one unparented
		// through removeElement.
		while (this.elementVector.size() > 0) {
			this.removeElement(this.elementVector.get(0));
		}
	}

	/**
	 * Linear scan that returns the first case-insensitive name match, or null when none matches.
	 */
	public E getElement(String name) {
		for (E e : this.elementVector) {
			if (e.getName().equalsIgnoreCase(name))
				return e;
		}

		return null;
	}

	public ArrayList<E> getElements() {
		// Returns a copy, so callers can add or remove elements while looping over the result.
		return new ArrayList<E>(this.elementVector);
	}

	public boolean contains(E element) {
		return (this.elementVector.contains(element));
	}

	public MutableTreeNode getMutableTreeNode() {
		ArrayList<E> list = new ArrayList<E>();
		list.addAll(this.elementVector);
		// A sorted copy is used, so the stored insertion order is left as it is.
		Collections.sort(list, new NamableComparator());

		if (this.currTNode == null) {
			this.currTNode = new DefaultMutableTreeNode(this);
		} else {
			// Children are rebuilt from the current elements on every call.
			this.currTNode.removeAllChildren();
		}

		for (E e : list) {
			this.currTNode.add(e.getMutableTreeNode());
		}

		return this.currTNode;
	}

	public void verify() throws VerifyException {
		ManagerException me = new ManagerException(this);

		try {
			super.verify();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		for (E e : this.elementVector) {
			try {
				e.verify();
			} catch (Throwable t) {
				// Verification alone also logs each element failure before collecting it.
				log.log(Level.SEVERE, t.toString());
				log.log(Level.SEVERE, t.getMessage(), t);
				me.addException(t);
			}
		}

		// Failures from super and from the elements are reported together in one exception.
		if (me.isExceptionRaised()) {
			throw new VerifyException(this, me);
		}
	}

	public void dataSetChanged() throws PHMException {
		ManagerException me = new ManagerException(this);

		try {
			super.dataSetChanged();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		for (E e : this.elementVector) {
			try {
				e.dataSetChanged();
			} catch (Throwable t) {
				me.addException(t);
			}
		}

		if (me.isExceptionRaised()) {
			// Data-set and monitoring failures are wrapped in AppException, and calibration
			// failures in CalibrationException.
			throw new AppException(this, me);
		}
	}

	public void calibrationStarted() throws CalibrationException {
		ManagerException me = new ManagerException(this);

		try {
			super.calibrationStarted();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		for (E e : this.elementVector) {
			try {
				e.calibrationStarted();
			} catch (Throwable t) {
				me.addException(t);
			}
		}

		if (me.isExceptionRaised()) {
			throw new CalibrationException(this, me);
		}
	}

	public void calibrationStopped() throws CalibrationException {
		ManagerException me = new ManagerException(this);

		try {
			super.calibrationStopped();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		for (E e : this.elementVector) {
			try {
				e.calibrationStopped();
			} catch (Throwable t) {
				me.addException(t);
			}
		}

		if (me.isExceptionRaised()) {
			throw new CalibrationException(this, me);
		}
	}

	public void monitoringStarted() throws PHMException {
		ManagerException me = new ManagerException(this);

		try {
			super.monitoringStarted();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		for (E e : this.elementVector) {
			try {
				e.monitoringStarted();
			} catch (Throwable t) {
				me.addException(t);
			}
		}

		if (me.isExceptionRaised()) {
			throw new AppException(this, me);
		}
	}

	public void monitoringStopped() throws PHMException {
		ManagerException me = new ManagerException(this);

		try {
			super.monitoringStopped();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		for (E e : this.elementVector) {
			try {
				e.monitoringStopped();
			} catch (Throwable t) {
				me.addException(t);
			}
		}

		if (me.isExceptionRaised()) {
			throw new AppException(this, me);
		}
	}
}
