/*
 * Base for displays that show a state as a colored label: subclasses supply the label text,
 * createFigures builds and sizes the label, and displayState passes the state to displayStateEDT
 * through EDTExecThread. displayStateEDT keeps the most severe state seen since resetState and
 * shows it as the label's border, solid when it is also the current state and dashed when the
 * current one is milder. The background always takes the current state's color.
 */
package com.solralia.project.gui;

import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.gui.utils.DashBorder;
import com.solralia.gui.utils.DisplayerListener;
import com.solralia.gui.utils.LabelFigure;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public abstract class StateDisplay extends Display {

	private static final Logger log = Logger.getLogger(StateDisplay.class
			.getName());

	static {
		UserToolkit.fixEnumPersistenceDelegate(State.class);
	}

	/**
	 * Severity follows declaration order through ordinal, so reordering the constants changes
	 * which state wins; WARNING and EXPLAINING share a color but differ in rank.
	 */
	public enum State {
		UNDECIDED(null), NORMAL(Color.WHITE), WARNING(Color.ORANGE), EXPLAINING(
				Color.ORANGE), ALARMING(Color.RED), DECIDING(Color.RED);
		public final Color color;

		private State(Color colorIn) {
			color = colorIn;
		}
	}

	private Rectangle labelBounds = new Rectangle();

	/**
	 * This holds the most severe state since the last resetState; UNDECIDED ranks lowest, so any
	 * real state replaces it.
	 */
	private transient State highestState = State.UNDECIDED;

	private transient LabelFigure labelFigure;

	public void resetState() {
		highestState = State.UNDECIDED;
	}

	public void setLabelBounds(Rectangle labelBoundsIn) {
		if (labelFigure != null) {
			labelFigure.setBounds(labelBoundsIn);
		}
		labelBounds = labelBoundsIn;
	}

	public Rectangle getLabelBounds() {
		if (labelFigure != null) {
			return labelFigure.getBounds();
		}
		return labelBounds;
	}

	public LabelFigure getLabelFigure() {
		return labelFigure;
	}

	public abstract String getLabelText();

	@Override
	public ArrayList<Component> createFigures(
			DisplayerListener displayerListenerIn) {
		Rectangle prefBounds = getLabelBounds();
		labelFigure = new LabelFigure(this, displayerListenerIn);
		labelFigure.setText(getLabelText());
		labelFigure.setBorder(new EmptyBorder(0, 0, 0, 0));
		labelFigure.setBackground(Color.WHITE);
		if (prefBounds.isEmpty()) {
			Dimension prefSize = labelFigure.getPreferredSize();
			prefBounds = new Rectangle(prefBounds.x, prefBounds.y,
					prefSize.width, prefSize.height);
		}

		// shift to edges of text
		FontMetrics fm = labelFigure.getFontMetrics(labelFigure.getFont());
		int w = fm.stringWidth(this.getLabelText());
		int ht = fm.getHeight();
		// Only the saved x and y survive here, because width and height are reset to the text size
		// plus 5, so 60-pixel text gives a 65-pixel label.
		prefBounds.width = w + 5;
		prefBounds.height = ht + 5;

		setLabelBounds(prefBounds);
		return getFigures();
	}

	@Override
	public ArrayList<Component> getFigures() {
		ArrayList<Component> figures = new ArrayList<Component>();
		if (labelFigure != null) {
			figures.add(labelFigure);
		}

		return figures;
	}

	public void displayState(State nextState) {
		// run displayStateEDT on the event dispatch thread
		try {
			Method m = StateDisplay.class.getDeclaredMethod("displayStateEDT",
					State.class);
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[] { nextState });
		} catch (NoSuchMethodException ignore) {
			if (log.isLoggable(Level.FINEST)) {
				log.finest(UserToolkit.getDetailedErrorMessage(ignore));
			}
		}
	}

	@SuppressWarnings("unused")
	protected void displayStateEDT(State nextState) {
		try {
			// UNDECIDED leaves both the border and the background as they were.
			if (nextState == State.UNDECIDED) {
				return;
			} else {
				if (highestState.ordinal() <= nextState.ordinal()) {
					highestState = nextState;
				}
			}
			if (labelFigure != null) {
				// After ALARMING and then NORMAL, the highest state stays ALARMING, so the label
				// gets a dashed red border over a white background.
				if (nextState.ordinal() != highestState.ordinal()) {
					labelFigure.setBorder(new DashBorder(highestState.color));
				} else {
					labelFigure.setBorder(new LineBorder(highestState.color));
				}
				labelFigure.setBackground(nextState.color);
			}
		} catch (Exception ex) {
			log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}
	}
}
