/*
 * Text label that the user can drag and resize on a display, handled the same way as ImageFigure
 * but without an image. FigureMouseHandler drives the inner LabelFigureHandler, which asks the
 * DisplayerListener about bounds only when one exists, applies the change and reports the old
 * bounds. The setSize, setLocation and setBounds overrides look up private setMy* methods by
 * reflection and pass them to EDTExecThread.invokeOnEDT. So every size or location change goes
 * through that call, including the moves ImageFigure makes on an attached label.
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

public class LabelFigure extends JLabel {

	private transient Display display;
	private transient DisplayerListener displayerListener;
	private transient FigureMouseHandler figureMouseHandler;

	public LabelFigure() {
		super();
		setOpaque(true);
		setBackground(Color.white);
		setForeground(Color.black);
		setAutoscrolls(true);
	}

	public LabelFigure(Display displayIn, DisplayerListener displayerListenerIn) {
		this();
		display = displayIn;
		displayerListener = displayerListenerIn;
		figureMouseHandler = new FigureMouseHandler(this, new LabelFigureHandler(), 
				display, displayerListener);
		addMouseListener(figureMouseHandler);
		addMouseMotionListener(figureMouseHandler);
		// A null listener is allowed here; the label then keeps the default font and the black
		// foreground set by the no-argument constructor.
		if (displayerListener != null) {
			setFont(displayerListener.getFont());
			setForeground(displayerListener.getForeground());
		}
	}

	@Override
	public void setSize(Dimension newSize) {
		try {
			// The string must match the private method's name exactly. After a rename,
			// NoSuchMethodException is swallowed and the resize silently does nothing.
			// setAccessible is needed because the target is private.
			Method m = LabelFigure.class.getDeclaredMethod("setMySize", Dimension.class);
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[]{newSize});
		} catch (NoSuchMethodException e) {}
	}
	private void setMySize(Dimension newSize) {
		// Calls JLabel's setSize directly, so the override does not take the call again.
		super.setSize(newSize);
	}
	@Override
	public void setBorder(Border newBorder) {
		super.setBorder(newBorder);
	}
	@Override
	public void setLocation(Point newLocation) {
		try {
			Method m = LabelFigure.class.getDeclaredMethod("setMyLocation", Point.class);
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[]{newLocation});
		} catch (NoSuchMethodException e) {}
	}
	private void setMyLocation(Point newLocation) {
		super.setLocation(newLocation);
	}
	@Override
	public void setBounds(Rectangle newBounds) {
		try {
			Method m = LabelFigure.class.getDeclaredMethod("setMyBounds", Rectangle.class);
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[]{newBounds});
		} catch (NoSuchMethodException e) {}	
	}
	private void setMyBounds(Rectangle newBounds) {
		// The size step calls the overridden setSize, so it again goes through reflection and
		// invokeOnEDT before the bounds are applied.
		super.setLocation(newBounds.getLocation());
		setSize(newBounds.getSize());
		super.setBounds(newBounds);
	}

	public void setSizeLocked(boolean locked) {
		if (figureMouseHandler != null) {
			figureMouseHandler.setSizeLocked(locked);
		}
	}
	public void setPositionLocked(boolean locked) {
		if (figureMouseHandler != null) {
			figureMouseHandler.setPositionLocked(locked);
		}
	}

	/**
	 * Each change checks the listener for null. Without one, moves and resizes are never
	 * bounds-checked and nothing is notified.
	 */
	class LabelFigureHandler implements FigureListener {
		@Override
		public void setLocation(Point newLoc) {
			if (displayerListener != null
					&& displayerListener.isOutOfBounds(new Rectangle(newLoc, LabelFigure.this.getSize()))) {
				return;
			}
			// Old bounds are copied before the change so that boundsChanged gets the earlier
			// value.
			Rectangle oldBounds = new Rectangle(LabelFigure.this.getBounds());
			LabelFigure.this.setLocation(newLoc);
			if (displayerListener != null) {
				displayerListener.boundsChanged(display, LabelFigure.this, oldBounds);
			}
		}
		@Override
		public Point getLocation() {
			return LabelFigure.this.getLocation();
		}
		@Override
		public void setSize(Dimension newSize) {
			if (displayerListener != null && displayerListener.isOutOfBounds(
					new Rectangle(LabelFigure.this.getLocation(), newSize))) {
				return;
			}
			Rectangle oldBounds = new Rectangle(LabelFigure.this.getBounds());
			LabelFigure.this.setSize(newSize);
			if (displayerListener != null) {
				displayerListener.boundsChanged(display, LabelFigure.this, oldBounds);
			}
		}
		@Override
		public Dimension getSize() {
			return LabelFigure.this.getSize();
		}
		@Override
		public void setBounds(Rectangle newBounds) {
			if (displayerListener != null && displayerListener.isOutOfBounds(newBounds)) {
				return;
			}
			Rectangle oldBounds = new Rectangle(LabelFigure.this.getBounds());
			LabelFigure.this.setBounds(newBounds);
			if (displayerListener != null) {
				displayerListener.boundsChanged(display, LabelFigure.this, oldBounds);
			}
		}
		@Override
		public Rectangle getBounds() {
			return LabelFigure.this.getBounds();
		}
		@Override
		public void setBorder(Border border) {
			LabelFigure.this.setBorder(border);
		}
		@Override
		public Border getBorder() {
			return LabelFigure.this.getBorder();
		}
	}
}
