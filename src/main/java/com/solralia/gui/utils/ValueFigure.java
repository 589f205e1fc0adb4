/*
 * A JLabel figure that the user drags and resizes through a FigureMouseHandler, optionally
 * carrying a LabelFigure that moves with it. Mouse changes arrive in the inner ValueFigureHandler,
 * which asks the DisplayerListener whether the new rectangle is out of bounds, moves the label by
 * the same offset, applies the change to the figure and then reports the old bounds through
 * boundsChanged. The public size, location, bounds and border setters look up private counterparts
 * by reflection and run them through EDTExecThread; setBounds uses invokeEDTandWait where the
 * others use invokeOnEDT.
 */
package com.solralia.gui.utils;

import com.solralia.gui.EDTExecThread;
import com.solralia.project.gui.Display;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * ValueFigure is a JLabel that can be moved and resized with the mouse and whose
 * size, location, bounds and border are changed on the EDT.
 *
 */
public class ValueFigure extends JLabel {
	
	/**
	 * Passed to the mouse handler and to boundsChanged as the display the figure belongs to.
	 */
	private transient Display display;
	private transient DisplayerListener displayerListener;
	/**
	 * Null when no label is attached; then only the figure itself is moved.
	 */
	private transient LabelFigure labelFigure;
	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private transient FigureMouseHandler figureMouseHandler;

	/**
	 * Default constructor.
	 */
	public ValueFigure() {
		super();
		setOpaque(true);
		setBackground(Color.white);
		setForeground(Color.black);
		// This call already goes through the overridden setBorder and its EDTExecThread path.
		setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		setAutoscrolls(true);
	}
	
	/**
	 * @param displayIn Display that contains this ValueFigure
	 * @param displayerListenerIn DisplayerListener
	 */
	public ValueFigure(Display displayIn, DisplayerListener displayerListenerIn) {
		this(displayIn, displayerListenerIn, null);
	}
	
	/**
	 * @param displayIn Display that contains this ValueFigure
	 * @param displayerListenerIn DisplayerListener
	 * @param labelFigureIn Associated LabelFigure or null. It is the LabelFigure
	 * 		whose location is to be changed as this ValueFigure's location is changed.
	 */	
	public ValueFigure(Display displayIn, DisplayerListener displayerListenerIn, LabelFigure labelFigureIn) {
		// Calls the default constructor first so the colours and border are set before listeners
		// are attached.
		this();
		display = displayIn;
		displayerListener = displayerListenerIn;
		labelFigure = labelFigureIn;
		// The handler gets the inner ValueFigureHandler, so every mouse move or resize goes
		// through its bounds checks.
		figureMouseHandler = new FigureMouseHandler(this, new ValueFigureHandler(),
				display, displayerListener);
		addMouseListener(figureMouseHandler);
		addMouseMotionListener(figureMouseHandler);
		// Overrides the black default foreground and the font with the listener's values.
		if (displayerListener != null) {
			setFont(displayerListener.getFont());
			setForeground(displayerListener.getForeground());
		}
	}
	
	public void setSize(Dimension newSize) {
		try {
			// The private method is found by name and parameter type; if it is renamed, the
			// exception is swallowed and the size is left unchanged.
			Method m = ValueFigure.class.getDeclaredMethod("setMySize", new Class[]{Dimension.class});
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[] {newSize});
		} catch (NoSuchMethodException e) {}
	}
	
	private void setMySize(Dimension newSize) {
		super.setSize(newSize);
	}
	
	public final void setBorder(Border newBorder) {
		try {
			Method m = ValueFigure.class.getDeclaredMethod("setMyBorder", new Class[]{Border.class});
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[] {newBorder});
		} catch (NoSuchMethodException e) {}
	}
	
	private void setMyBorder(Border newBorder) {
		super.setBorder(newBorder);
	}
	
	
	public void setLocation(Point newLocation) {
		try {
			Method m = ValueFigure.class.getDeclaredMethod("setMyLocation", new Class[]{Point.class});
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[] {newLocation});
		} catch (NoSuchMethodException e) {}		
	}
	
	private void setMyLocation(Point newLocation) {
		super.setLocation(newLocation);
	}
	
	public void setBounds(Rectangle newBounds) {
		try {
			Method m = ValueFigure.class.getDeclaredMethod("setMyBounds", new Class[]{Rectangle.class});
			m.setAccessible(true);
			EDTExecThread.invokeEDTandWait(this, m, new Object[] {newBounds});
		} catch (NoSuchMethodException e) {}		
	}
	
	/**
	 * The setSize call here is the overridden public one, so that size change is dispatched
	 * through EDTExecThread again.
	 */
	private void setMyBounds(Rectangle newBounds) {
		super.setLocation(newBounds.getLocation());
		setSize(newBounds.getSize());
		super.setBounds(newBounds);
	}
	
	/**
	 * Does nothing on figures built with the no-argument constructor, since they have no mouse
	 * handler.
	 */
	public void setSizeLocked(boolean b) {
		if (figureMouseHandler != null)
			figureMouseHandler.setSizeLocked(b);
	}
	
	public void setPositionLocked(boolean b) {
		if (figureMouseHandler != null)
			figureMouseHandler.setPositionLocked(b);
	}
	
	class ValueFigureHandler implements FigureListener {
		
		/**
		 * Example: figure at (10,10), label at (10,30), newLoc (50,40) gives offset (0,20) and the
		 * label goes to (50,60). If either the figure's or the label's new rectangle is out of
		 * bounds, neither one moves.
		 */
		public void setLocation(Point newLoc) {
			if (displayerListener.isOutOfBounds(new Rectangle(newLoc, getSize())))
				return;
			Point loc = getLocation();
			if (labelFigure != null) {
				Point labelLoc = labelFigure.getLocation();
				Point labelLocOffset = new Point(labelLoc.x-loc.x, labelLoc.y-loc.y);
				Point newLabelLoc = new Point(newLoc.x+labelLocOffset.x,
						newLoc.y+labelLocOffset.y);
				if (displayerListener.isOutOfBounds(new Rectangle(newLabelLoc,
						labelFigure.getSize())))
					return;
				labelFigure.setLocation(newLabelLoc);				
			}
			// Copied before the move so boundsChanged receives the rectangle from before the
			// change.
			Rectangle oldBounds = new Rectangle(getBounds());
			ValueFigure.this.setLocation(newLoc);
			displayerListener.boundsChanged(display, ValueFigure.this, oldBounds);
		}
		public Point getLocation() {
			return ValueFigure.this.getLocation();
		}
		/**
		 * Resizing leaves the label where it is; only the figure's own rectangle is checked.
		 */
		public void setSize(Dimension newSize) {
			if (displayerListener.isOutOfBounds(new Rectangle(getLocation(), newSize)))
				return;
			Rectangle oldBounds = new Rectangle(ValueFigure.this.getBounds());
			ValueFigure.this.setSize(newSize);
			displayerListener.boundsChanged(display, ValueFigure.this, oldBounds);
		}
		public Dimension getSize() {
			return ValueFigure.this.getSize();
		}
		public void setBounds(Rectangle newBounds) {
			if (displayerListener.isOutOfBounds(newBounds))
				return;
			if (labelFigure != null) {
				Point loc = getLocation();
				Point labelLoc = labelFigure.getLocation();
				// The label shifts by the same amount as the figure's top-left corner, whatever
				// the new size.
				Point newLabelLoc = new Point(labelLoc.x + (newBounds.x - loc.x),
						labelLoc.y + (newBounds.y - loc.y));
				if (displayerListener.isOutOfBounds(new Rectangle(newLabelLoc,
						labelFigure.getSize())))
					return;
				labelFigure.setLocation(newLabelLoc);
			}
			Rectangle oldBounds = new Rectangle(ValueFigure.this.getBounds());
			ValueFigure.this.setBounds(newBounds);
			displayerListener.boundsChanged(display, ValueFigure.this, oldBounds);			
		}
		public Rectangle getBounds() {
			return ValueFigure.this.getBounds();
		}
		public void setBorder(Border border) {
			ValueFigure.this.setBorder(border);
		}
		public Border getBorder() {
			return ValueFigure.this.getBorder();
		}		
	}
}
