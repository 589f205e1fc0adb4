package com.solralia.project.gui;

import com.solralia.gui.utils.DisplayerListener;
import com.solralia.gui.utils.LabelFigure;
import com.solralia.gui.utils.UIConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Defines the graphical representation of a label.  The label display
 * defined in this class stores the display information, in contrast to
 * the label figure defined in the gui utilities package that is
 * used to display the label.
 
 */
public class LabelDisplay extends Display {
	/** Define the logger for this class.
	 
	 */
	private static final Logger log = Logger.getLogger(LabelDisplay.class.getName());
	/** Define the boundaries of the label.
	 
	 */
	private Rectangle labelBounds = new Rectangle();
	/** Define the font of the label text.
	 
	 */
	private Font font = UIConstants.PREF_FONT;
	/** Define the foreground color of the label text.
	 
	 */
	private Color foreground = Color.black;
	/** Define the background color of the label text.
	 
	 */
	private Color background = Color.white;
	/** Define the label associated with this label display.
	 
	 */
	private MLabel label;
	/** Define the text of the label.
	 
	 */
	private String text;
	/** Define the graphical figure used to display the label.
	 
	 */
	private transient LabelFigure labelFigure;
	/** Sets the label associated with this label display.
	 * @param labelIn the label associated with this label display.
	 * @see #getLabel
	 
	 */
	public void setLabel(MLabel labelIn) {
		label = labelIn;
	}
	/** Returns the label associated with this label display.
	 * @return the label associated with this label display.
	 * @see #setLabel
	 
	 */
	public MLabel getLabel() {
		return label;
	}
	/** Sets the boundaries of the label.
	 * @param labelBoundsIn the boundaries of the label.
	 * @see #getLabelBounds
	 * 
	 */
	public void setLabelBounds(Rectangle labelBoundsIn) {
		if (labelFigure != null) labelFigure.setBounds(labelBoundsIn);
		// The figure is transient, so the field keeps the value that is serialized and that
		// createFigures starts from.
		labelBounds = labelBoundsIn;
	}
	/** Returns the boundaries of the label.
	 * @return the boundaries of the label.
	 * @see #setLabelBounds
	 * 
	 */
	public Rectangle getLabelBounds() {
		// Once the figure exists, these getters read from it and ignore the stored fields.
		if (labelFigure != null) return labelFigure.getBounds();
		return labelBounds;
	}
	/** Sets the text of the label.
	 * @param textIn the text of the label.
	 * @see #getText
	 * 
	 */
	public void setText(String textIn) {
		if (labelFigure != null) labelFigure.setText(textIn);
		text = textIn;
	}
	/** Returns the text of the label.
	 * @return the text of the label.
	 * @see #setText
	 * 
	 */
	public String getText() {
		if (labelFigure != null) return labelFigure.getText();
		return text;
	}
	/** Sets the font of the label text.
	 * @param fontIn the font of the label text.
	 * @see #getFont
	 * 
	 */
	public void setFont(Font fontIn) {
		if (labelFigure != null) labelFigure.setFont(fontIn);
		font = fontIn;
	}
	/** Returns the font of the label text.
	 * @return the font of the label text.
	 * @see #setFont
	 * 
	 */
	public Font getFont() {
		if (labelFigure != null) return labelFigure.getFont();
		return font;
	}
	/** Sets the foreground color of the label text.
	 * @param foregroundIn the foreground color of the label text.
	 * @see #getForeground
	 * 
	 */
	public void setForeground(Color foregroundIn) {
		if (labelFigure != null) labelFigure.setForeground(foregroundIn);
		foreground = foregroundIn;
	}
	/** Returns the foreground color of the label text.
	 * @return the foreground color of the label text.
	 * @see #setForeground
	 * 
	 */
	public Color getForeground() {
		if (labelFigure != null) return labelFigure.getForeground();
		return foreground;
	}
	/** Sets the background color of the label text.
	 * @param backgroundIn the background color of the label text.
	 * @see #getBackground
	 * 
	 */
	public void setBackground(Color backgroundIn) {
		if (labelFigure != null) labelFigure.setBackground(backgroundIn);
		background = backgroundIn;
	}
	/** Returns the background color of the label text.
	 * @return the background color of the label text.
	 * @see #setBackground
	 * 
	 */
	public Color getBackground() {
		if (labelFigure != null) return labelFigure.getBackground();
		return background;
	}
	/** Locks the size of the figure.  A locked figure cannot be resized
	 * by the mouse or keyboard.
	 * @param sizeLockedIn if true, the size of the figure is locked (set to pinned).
	 
	 */
	@Override public void setSizeLocked(boolean sizeLockedIn) {
		super.setSizeLocked(sizeLockedIn);
		if (labelFigure != null) labelFigure.setSizeLocked(isSizeLocked());
	}
	/** Locks the position of the figure.  A locked figure cannot be moved by
	 * the mouse or keyboard.
	 * @param positionLockedIn if true, the position of the figure is locked (set
	 * to pinned).
	 
	 */
	@Override public void setPositionLocked(boolean positionLockedIn) {
		super.setPositionLocked(positionLockedIn);
		if (labelFigure != null) labelFigure.setPositionLocked(isPositionLocked());
	}
	/** Instantiates the graphical figures representing this display.
	 * @param displayerListener the optional listener that will
	 * 			receive displayer events.
	 * @return an array list of graphical figures representing this display.
	 * 
	 * @see #getFigures
	 
	 */
	 @Override public ArrayList<Component> createFigures(DisplayerListener displayerListener) {
		// Read before labelFigure is replaced. On a rebuild this returns the old figure's bounds,
		// not the stored field.
		Rectangle prefBounds = getLabelBounds();
		labelFigure = new LabelFigure(this,displayerListener);
		// Falls back to the label's name when no text is set. Throws NullPointerException if
		// neither text nor label is set.
		labelFigure.setText(text != null ? text : label.getName());
		labelFigure.setFont(font);
		labelFigure.setForeground(foreground);
		labelFigure.setBackground(background);
		// Empty bounds take the figure's preferred size but keep the stored x and y.
		if (prefBounds.isEmpty()) {
			Dimension prefSize = labelFigure.getPreferredSize();
			prefBounds = new Rectangle(prefBounds.x,prefBounds.y,prefSize.width,prefSize.height);
		}
		FontMetrics metrics = labelFigure.getFontMetrics(labelFigure.getFont());
		int textWidth = metrics.stringWidth(labelFigure.getText());
		int whiteSpace = 5;
		// Width is at least the text width plus 5 pixels. For example, text 60 wide needs 65, so a
		// stored width of 50 becomes 65, while larger widths are kept.
		if (prefBounds.width < (textWidth + whiteSpace)) prefBounds.width = textWidth + whiteSpace;
		int textHeight = metrics.getHeight();
		whiteSpace = 5;
		// Height is at least the font's line height plus 5. For example, a line height of 15 gives
		// a minimum of 20.
		if (prefBounds.height < (textHeight + whiteSpace)) prefBounds.height = textHeight + whiteSpace;
		setLabelBounds(prefBounds);
		// Logs the stored text field, which is null when the label's name was used instead.
		if (log.isLoggable(Level.FINEST) && prefBounds.x == 0)
			log.log(Level.FINEST,"Label ''{0}'' x pos is 0",text);
		// Applies lock flags that were set before the figure existed, because the setters skip a
		// null figure.
		labelFigure.setSizeLocked(isSizeLocked());
		labelFigure.setPositionLocked(isPositionLocked());
		return getFigures();
	}
	/** Returns an array list of component figures.
	 * @return an array list of component figures.
	 
	 */
	@Override public ArrayList<Component> getFigures() {
		ArrayList<Component> figures = new ArrayList<Component>();
		// The list is empty until createFigures has run.
		if (labelFigure == null) return figures;
		figures.add(labelFigure);
		return figures;
	}
}
