/*
 * Shows a signal as two Swing figures, the state label from StateDisplay and a value box beside
 * it, and updates their text, tool tips and state colors. createFigures must run first, because
 * until then the figure fields are null and the setters and display calls only store bounds or
 * skip the figure. The layout centers both figures on one shared line and then moves the label off
 * the value box if they overlap. The display methods hand their work to private EDT methods
 * through reflection, and the state path copies the label's new background onto the value box.
 */
package com.solralia.project.gui;

import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.gui.utils.DisplayerListener;
import com.solralia.gui.utils.LabelFigure;
import com.solralia.gui.utils.ValueFigure;
import com.solralia.utils.NameListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingConstants;

public class SignalDisplay extends StateDisplay {

	private static final Logger log = Logger.getLogger(SignalDisplay.class
			.getName());

	/**
	 * Set as the first text before sizing, so it fixes the initial width; values longer than its
	 * 12 characters also get a tool tip.
	 */
	private static final String DEFAULT_TEXT = "000000.00000";

	private ArrayList<Signal> signals;

	private NameListener nameListener = null;

	private Rectangle valueBounds = new Rectangle();

	private transient ValueFigure valueFigure;

	public void setSignals(ArrayList<Signal> signalsIn) {
		this.signals = signalsIn;
	}

	public ArrayList<Signal> getSignals() {
		return signals;
	}

	public void setNameListener(NameListener nameListenerIn) {
		nameListener = nameListenerIn;
	}

	public NameListener getNameListener() {
		return nameListener;
	}

	public void setValueBounds(Rectangle valueBoundsIn) {
		if (valueFigure != null) {
			valueFigure.setBounds(valueBoundsIn);
		}
		valueBounds = valueBoundsIn;
	}

	/**
	 * Once the figure exists, its current bounds take priority, so a box that was moved or resized
	 * on screen is what gets reported.
	 */
	public Rectangle getValueBounds() {
		if (valueFigure != null) {
			return valueFigure.getBounds();
		}
		return valueBounds;
	}

	@Override
	public void setSizeLocked(boolean sizeLocked) {
		super.setSizeLocked(sizeLocked);
		if (valueFigure != null) {
			valueFigure.setSizeLocked(isSizeLocked());
		}
		if (getLabelFigure() != null) {
			getLabelFigure().setSizeLocked(isSizeLocked());
		}
	}

	@Override
	public void setPositionLocked(boolean positionLocked) {
		super.setPositionLocked(positionLocked);
		if (getLabelFigure() != null) {
			getLabelFigure().setPositionLocked(isPositionLocked());
		}
		if (valueFigure != null) {
			valueFigure.setPositionLocked(isPositionLocked());
		}
	}

	/**
	 * The first signal's name keeps only the text before its first dot and from its last dot on,
	 * so "plant.area.unit.temp" becomes "plant.temp".
	 */
	@Override
	public String getLabelText() {
		if (nameListener != null) {
			return nameListener.getName();
		} else {
			if (signals != null && signals.size() >= 1) {
				String name = signals.get(0).getName();
				name = name.substring(0, name.indexOf('.'))
						+ name.substring(name.lastIndexOf('.'), name.length());
				return name;
			} else {
				return "";
			}
		}
	}

	@Override
	public ArrayList<Component> createFigures(
			DisplayerListener displayerListenerIn) {
		super.createFigures(displayerListenerIn);

		// This is read before the new figure is assigned, so it returns the stored bounds or, on a
		// rebuild, the old figure's bounds.
		Rectangle prefBounds = getValueBounds();
		valueFigure = new ValueFigure(this, displayerListenerIn,
				getLabelFigure());
		valueFigure.setText(DEFAULT_TEXT);
		valueFigure.setBackground(Color.WHITE);
		// check if it is already positioned
		if (prefBounds.isEmpty()) {
			// An empty rectangle (zero width or height) means there is no saved layout, so the box
			// takes its preferred size at the saved x and y.
			Point prefLoc = new Point(prefBounds.x, prefBounds.y);
			Dimension prefSize = valueFigure.getPreferredSize();
			prefBounds = new Rectangle(prefBounds.x, prefBounds.y,
					prefSize.width, prefSize.height);

			// value back first then label
			int yLineup = 0, xGap = 15;
			ArrayList<Component> comps = this.getFigures();
			Collections.reverse(comps);
			Dimension size = null;
			// yLineup ends as half the tallest figure's height, with the label measured by its set
			// bounds and the value by its preferred size; heights 20 and 24 give 12.
			for (Component comp : comps) {
				if (comp instanceof LabelFigure) {
					size = comp.getBounds().getSize();
				} else {
					size = comp.getPreferredSize();
				}
				// get the larger, it will take care of both label and value
				if (size.height / 2 > yLineup) {
					yLineup = size.height / 2;
				}
			}

			Component labelFigure = getLabelFigure();
			// widen the value to fit its text, then place the label right of it
			FontMetrics fm = valueFigure
					.getFontMetrics(valueFigure.getFont());
			int w = fm.stringWidth(valueFigure.getText());
			if (prefBounds.width < w + 10) {
				prefBounds.width = w + 10;
			}
			Dimension vSize = valueFigure.getPreferredSize();
			Dimension lSize = labelFigure.getBounds().getSize();
			// The label goes 15 pixels right of the widened box, and both are centered on yLineup:
			// with yLineup 12, a 20-high label sits at y+2 and a 24-high box at y.
			labelFigure.setLocation(prefLoc.x + prefBounds.width + xGap, prefLoc.y
					+ yLineup - lSize.height / 2);
			prefBounds.x = prefLoc.x;
			prefBounds.y = prefLoc.y + yLineup - vSize.height / 2;

		}
		// make sure the value bounds fit the text
		FontMetrics fm = valueFigure.getFontMetrics(valueFigure.getFont());
		// This runs on every path, so saved bounds still get 10 pixels of width and 5 of height
		// beyond the text; 80-pixel text forces a width of at least 90.
		int w = fm.stringWidth(valueFigure.getText());
		if (prefBounds.width < w + 10) {
			prefBounds.width = w + 10;
		}
		int ht = fm.getHeight();
		if (prefBounds.height < ht + 5) {
			prefBounds.height = ht + 5;
		}

		setValueBounds(prefBounds);

		// check label overlapping label and value
		Rectangle lb = getLabelBounds();
		// After setValueBounds, vb is the live figure's bounds. A moved label keeps its y and
		// size, so with value x 0 and width 100 it lands at x 110.
		Rectangle vb = getValueBounds();
		if (lb.intersects(vb)) {
			if (lb.x < vb.x + vb.width && lb.x + lb.width > vb.x + vb.width) {
				// set label to right
				lb.x = vb.x + vb.width + 10;
			} else if (lb.x < vb.x && lb.x + lb.width > vb.x + vb.width) {
				lb.x = vb.x - lb.width - 10;
			} else {
				lb.x = vb.x + vb.width + 10;
			}
			setLabelBounds(new Rectangle(lb.x, lb.y, lb.width, lb.height));
		}

		this.getLabelFigure().setSizeLocked(isSizeLocked());
		this.getLabelFigure().setPositionLocked(isPositionLocked());
		valueFigure.setSizeLocked(isSizeLocked());
		valueFigure.setPositionLocked(isPositionLocked());
		valueFigure.setHorizontalAlignment(SwingConstants.CENTER);
		return getFigures();
	}

	@Override
	public ArrayList<Component> getFigures() {
		ArrayList<Component> figures = new ArrayList<Component>();
		figures.addAll(super.getFigures());
		if (valueFigure != null) {
			figures.add(valueFigure);
		}
		return figures;
	}

	/**
	 * A failed method lookup is logged only at FINE, and the value update is then dropped.
	 */
	public void displayValue(final String value) {

		// run displayValueEDT on the event dispatch thread
		try {
			Method m = SignalDisplay.class.getDeclaredMethod("displayValueEDT",
					String.class);
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[] { value });
		} catch (NoSuchMethodException e) {
			if (log.isLoggable(Level.FINE)) {
				log.fine("Error displaying state");
				log.fine(UserToolkit.getDetailedErrorMessage(e));
				log.fine(UserToolkit.getDetailedErrorMessage(e,
						UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
		}
	}

	@SuppressWarnings("unused")
	private void displayValueEDT(final String value) {
		try {
			if (valueFigure != null) {
				valueFigure.setText(value);
				// A null value clears the tip; "1234567.123456" (14 characters) gets one, while
				// "12.5" does not.
				if (value != null && value.length() > DEFAULT_TEXT.length()) {
					// values longer than the default text may be truncated,
					// so show them in full in the tool tip
					valueFigure.setToolTipText(value);
				} else {
					valueFigure.setToolTipText(null);
				}
			}
		} catch (Exception ex) {
			log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}
	}

	/**
	 * The description replaces the tool tip, so the next displayValue call overwrites it by
	 * setting or clearing the tip.
	 */
	public void displayDesc(final String desc) {
		// run displayDescEDT on the event dispatch thread
		try {
			Method m = SignalDisplay.class.getDeclaredMethod("displayDescEDT",
					String.class);
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[] { desc });
		} catch (NoSuchMethodException e) {
			if (log.isLoggable(Level.FINE)) {
				log.fine("Error displaying state");
				log.fine(UserToolkit.getDetailedErrorMessage(e));
				log.fine(UserToolkit.getDetailedErrorMessage(e,
						UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
		}
	}

	@SuppressWarnings("unused")
	private void displayDescEDT(final String value) {
		try {
			if (valueFigure != null) {
				valueFigure.setToolTipText(value);
			}
		} catch (Exception ex) {
			log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}
	}

	@Override
	public void displayState(State nextState) {
		// run displayStateEDT on the event dispatch thread
		try {
			Method m = SignalDisplay.class.getDeclaredMethod("displayStateEDT",
					State.class);
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[] { nextState });
		} catch (NoSuchMethodException e) {
			if (log.isLoggable(Level.FINE)) {
				log.fine("Error displaying state");
				log.fine(UserToolkit.getDetailedErrorMessage(e));
				log.fine(UserToolkit.getDetailedErrorMessage(e,
						UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected void displayStateEDT(State nextState) {
		super.displayStateEDT(nextState);
		// The superclass has just set the label background, so copying it keeps both figures the
		// same color, and ALARMING makes both red.
		if (valueFigure != null && getLabelFigure() != null) {
			// refresh value figure with current color
			Color bgColor = getLabelFigure().getBackground();
			if (!bgColor.equals(valueFigure.getBackground())) {
				valueFigure.setBackground(bgColor);
			}
		}

	}

}
