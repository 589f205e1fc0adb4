package com.solralia.project.gui;

import com.solralia.core.ProjectProcessingHandler;
import com.solralia.gui.utils.DisplayerListener;

import java.awt.Component;
import java.util.ArrayList;

/** A convenient base class defines functions common to all displays.
 
 */
public abstract class Display extends ProjectProcessingHandler {
	/** Define if the size of the figure is locked.
	 
	 */
	private boolean sizeLocked = false;
	/** Define if the position of the figure is locked.
	 
	 */
	private boolean positionLocked = false;
	/** Defines whether the size of the figure is locked.
	 * @return true if the size of the figure is locked.
	 * 
	 * @see #setSizeLocked
	 
	 */
	public boolean isSizeLocked() {
		return sizeLocked;
	}
	/** Locks the size of the figure.  A locked figure cannot be resized
	 * by the mouse or keyboard.
	 * @param sizeLockedIn if true, the size of the figure is locked (set to pinned).
	 * @see #isSizeLocked
	 
	 */
	public void setSizeLocked(boolean sizeLockedIn) {
		// Only stores the flag. Subclasses override this to push it to their figures, calling
		// super first so that isSizeLocked() already returns the new value.
		sizeLocked = sizeLockedIn;
	}
	/** Defines whether the position of the figure is locked.
	 * @return true if the position of the figure is locked.
	 * 
	 * @see #setPositionLocked
	 
	 */
	public boolean isPositionLocked() {
		return positionLocked;
	}
	/** Locks the position of the figure.  A locked figure cannot be moved by
	 * the mouse or keyboard.
	 * @param positionLockedIn if true, the position of the figure is locked (set
	 * to pinned).
	 * @see #isPositionLocked
	 
	 */
	public void setPositionLocked(boolean positionLockedIn) {
		// Same pattern as setSizeLocked. Subclass overrides call this first and then read
		// isPositionLocked() for their figures.
		positionLocked = positionLockedIn;
	}
	/** Instantiates the graphical figures representing this display.
	 * @param displayerListener the optional listener that will
	 * 			receive displayer events.
	 * @return an array list of graphical figures representing this display.
	 * 
	 * @see #getFigures
	 
	 */
	public abstract ArrayList<Component> createFigures(DisplayerListener displayerListener);
	/** Returns an array list of component figures.
	 * @return an array list of component figures.
	 * @see #createFigures
	 
	 */
	public abstract ArrayList<Component> getFigures();
}
