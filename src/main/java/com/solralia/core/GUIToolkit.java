/*
 * Builds Swing components with a common look (labels, buttons, text and formatted fields, combo
 * boxes, lists, tables, file choosers, editor panes, frames) and offers helpers for centering
 * windows, refilling combo boxes, ending table cell edits and turning configuration values into
 * report strings. The numeric fields share the static NumberFormat instances set up once in the
 * static block, so every field built here formats the same way. Lists and combo boxes built here
 * treat JSeparator items as group markers: each separator's foreground colours the items that
 * follow it. Printing flows through printContainer, printString and printStyledDocument. Each
 * obtains a PrinterJob, shows a page dialog when no PageFormat is given, attaches a Pageable and
 * prints only if the print dialog is confirmed. The text pageables lay out every glyph into
 * PageInfo pages when constructed, and print just replays those pages.
 */
package com.solralia.core;

import com.solralia.gui.utils.ComboBoxCheckBoxData;
import com.solralia.gui.utils.EncodingFormatterBasedFormatter;
import com.solralia.gui.utils.ProbabilityFormat;
import com.solralia.gui.utils.UserFileChooser;
import com.solralia.model.HTMLReporter;
import com.solralia.utils.ExtensionFileFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.math.RoundingMode;
import java.net.PasswordAuthentication;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;
import javax.swing.text.StyledDocument;

public class GUIToolkit {
	public static final String EMPTY_ELEMENT = "Empty Element";
	public static final String NEW_ELEMENT = "New Element";
	
	/**
	 * Inner padding in pixels (top 1, left 2, bottom 1, right 1), used as the empty inner border
	 * of text fields and as the cell border in SeparableListCellRenderer.
	 */
	public static final Insets PREF_TEXT_MARGIN = new Insets(1, 2, 1, 1);
	public static final double PREF_FRAME_SCREEN_RATIO = 2.0/3.0;
	public static final int PREF_BORDER_SIZE = 4;
	public static final Insets PREF_INSETS = new Insets(PREF_BORDER_SIZE, PREF_BORDER_SIZE, PREF_BORDER_SIZE, PREF_BORDER_SIZE);
	public static final int PREF_BROWSE_BUTTON_WIDTH = 16;
	/**
	 * Only a lower bound for text buttons: getPrefButton grows the size when the label's measured
	 * width or the font height is larger.
	 */
	public static final Dimension PREF_BUTTON_SIZE = new Dimension(80, 25);
	public static final Dimension PREF_TEXT_FIELD_SIZE = new Dimension(120, 25);
	public static final Dimension PREF_COMBO_BOX_SIZE = new Dimension(120, 25);
	/**
	 * Header height given to tables from getPrefTable; the header width follows the width passed
	 * in there.
	 */
	public static final int PREF_TABLE_HEADER_HEIGHT = 20;

	/**
	 * These formats are shared by every formatter built from them, so a change to one of them
	 * affects all fields of that kind.
	 */
	static final NumberFormat INT_FORMAT = NumberFormat.getIntegerInstance();
	static final NumberFormat DEC_FORMAT = NumberFormat.getNumberInstance();
	/**
	 * The static block casts this to DecimalFormat, so class initialisation would fail with a
	 * ClassCastException if ProbabilityFormat were not a DecimalFormat subclass.
	 */
	static final NumberFormat PROB_FORMAT = new ProbabilityFormat();
	/**
	 * Smallest value a probability field accepts; with the x100 display multiplier it shows as
	 * 0.001.
	 */
	static final double MIN_PROBABILITY = 0.00001;
	
	static {
		// Up to ten fraction digits are kept when decimal fields display a value.
		DEC_FORMAT.setMaximumFractionDigits(10);
		// For probabilities, grouping is off so digits stay plain. The x100 multiplier shows a
		// stored 0.25 as "25", and typing "25" parses back to 0.25. Six fraction digits with
		// HALF_EVEN rounding turn 0.123456789 into 12.345679.
		PROB_FORMAT.setGroupingUsed(false);
		((DecimalFormat)PROB_FORMAT).setMultiplier(100);
		PROB_FORMAT.setMaximumFractionDigits(6);
		PROB_FORMAT.setRoundingMode(RoundingMode.HALF_EVEN);
	}

	public static TitledBorder getPrefTitledBorder(String title) {
		TitledBorder returnValue = new TitledBorder(title);
		returnValue.setBorder(BorderFactory.createEtchedBorder());
		returnValue.setTitleColor(Color.black);
		returnValue.setTitleJustification(TitledBorder.LEFT);
		returnValue.setTitlePosition(TitledBorder.TOP);
		return returnValue;
	}
	public static BevelBorder getPrefBevelBorder() {
		return new BevelBorder(BevelBorder.RAISED);
	}
	
	/**
	 * Wheel scrolling is on, and the lowered bevel is set on the viewport rather than on the
	 * scroll pane itself.
	 */
	public static JScrollPane getPrefScrollPane(JComponent displayArea) {
		JScrollPane returnValue = new JScrollPane();
		returnValue.setWheelScrollingEnabled(true);
		returnValue.setViewportView(displayArea);
		returnValue.setViewportBorder(BorderFactory.createLoweredBevelBorder());
		return returnValue;
	}
	/**
	 * side names where c1 goes. "top" and "left" put c1 first, while "bottom" and "right" swap the
	 * two so c1 ends up second. Any other value, null included, gives a default JSplitPane and
	 * ignores both c1 and c2.
	 */
	public static JSplitPane getPrefSplitPane(String side, Component c1, Component c2) {
		JSplitPane splitPane;
		if ("top".equals(side)) {
			splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, c1, c2);
		}
		else if ("bottom".equals(side)) {
			splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, c2, c1);
		}
		else if ("left".equals(side)) {
			splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, c1, c2); 
		}
		else if ("right".equals(side)) {
			splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, c2, c1);
		}
		else {
			splitPane = new JSplitPane();
		}
		splitPane.setOneTouchExpandable(true);
		return splitPane;
	}
	public static JLabel getPrefLabel() {
		JLabel returnValue = new JLabel();
		returnValue.setHorizontalAlignment(SwingConstants.LEFT);
		returnValue.setForeground(Color.black);
		return returnValue;
	}
	public static JLabel getPrefLabel(String labelText) {
		JLabel returnValue = getPrefLabel();
		returnValue.setText(labelText);
		return returnValue;
	}
	
	public static JMenuItem getPrefMenuItem(String menuItemName, ActionListener actionHandler) {
		JMenuItem menuItem = new JMenuItem(menuItemName);
		menuItem.addActionListener(actionHandler);
		return menuItem;
	}
	
	public static JCheckBoxMenuItem getPrefCheckBoxMenuItem(String menuItemName, ActionListener actionHandler) {
		JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(menuItemName);
		menuItem.addActionListener(actionHandler);
		return menuItem;
	}
	
	public static JRadioButtonMenuItem getPrefRadioButtonMenuItem(String menuItemName, ActionListener actionHandler) {
		JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(menuItemName);
		menuItem.addActionListener(actionHandler);
		return menuItem;
	}
	
	/**
	 * The size is measured before the text is set. It is the sum of each character's width in the
	 * button font plus one space, and the font height, each raised to at least 80x25. For example,
	 * chars summing to 95 px plus a 4 px space give 99 px, so the size is 99x25 when the font
	 * height is at most 25. label must not be null.
	 */
	public static JButton getPrefButton(String label, String toolTip) {
		JButton returnValue = new JButton();
		returnValue.setHorizontalAlignment(SwingConstants.CENTER);
		returnValue.setBorder(BorderFactory.createRaisedBevelBorder());
		returnValue.setForeground(Color.black);
		
		FontMetrics fm = returnValue.getFontMetrics(returnValue.getFont());
		
		int width = 0;
		int height = fm.getHeight();
		for (int i = 0; i < label.length(); i++) {
			width += fm.charWidth(label.charAt(i));
		}
		width += fm.charWidth(' ');
		
		Dimension prefSize = new Dimension(Math.max(width, PREF_BUTTON_SIZE.width), 
				Math.max(height, PREF_BUTTON_SIZE.height));
		
		// Minimum, maximum and preferred are set to the same size, so layouts that honour these
		// hints keep the button at exactly this size.
		returnValue.setMinimumSize(prefSize);
		returnValue.setMaximumSize(prefSize);
		returnValue.setPreferredSize(prefSize);
		
		returnValue.setText(label);
		returnValue.setToolTipText(toolTip);
		return returnValue;
	}
	
	public static JButton getPrefButton(String label, String toolTip, ActionListener actionHandler) {
		JButton button = getPrefButton(label, toolTip);
		button.addActionListener(actionHandler);
		return button;
	}
	
	/**
	 * No size is set here, so the button's size comes from the icon and the border.
	 */
	public static JButton getPrefButton(ImageIcon imageIcon, String toolTip) {
		JButton returnValue = new JButton(imageIcon);
		returnValue.setHorizontalAlignment(SwingConstants.CENTER);
		returnValue.setBorder(BorderFactory.createRaisedBevelBorder());

		returnValue.setToolTipText(toolTip);
		return returnValue;
	}
	
	public static JButton getPrefButton(ImageIcon imageIcon, String toolTip, ActionListener actionHandler) {
		JButton button = getPrefButton(imageIcon, toolTip);
		button.addActionListener(actionHandler);
		return button;
	}
	
	public static JCheckBox getPrefCheckBox(String label, String toolTip) {
		JCheckBox returnValue = new JCheckBox();
		returnValue.setHorizontalAlignment(SwingConstants.LEFT);
		returnValue.setText(label);
		returnValue.setForeground(Color.black);
		returnValue.setToolTipText(toolTip);
		return returnValue;
	}
	
	public static JCheckBox getPrefCheckBox(String label, String toolTip, ActionListener actionHandler) {
		JCheckBox returnValue = getPrefCheckBox(label, toolTip);
		returnValue.addActionListener(actionHandler);
		return returnValue;
	}
	
	public static JRadioButton getPrefRadioButton(String label, String toolTip) {
		JRadioButton returnValue = new JRadioButton();
		returnValue.setHorizontalAlignment(SwingConstants.LEFT);
		returnValue.setBorder(BorderFactory.createRaisedBevelBorder());
		returnValue.setForeground(Color.black);
		returnValue.setText(label);
		returnValue.setToolTipText(toolTip);
		return returnValue;
	}
	public static JRadioButton getPrefRadioButton(String label, String toolTip, ActionListener actionHandler) {
		JRadioButton returnValue = getPrefRadioButton(label, toolTip);
		returnValue.addActionListener(actionHandler);
		return returnValue;
	}
	/**
	 * The compound border puts a lowered bevel outside and PREF_TEXT_MARGIN inside. The minimum
	 * and preferred sizes are fixed at 120x25, while the maximum is left to Swing.
	 */
	public static JTextField getPrefTextField(String toolTip) {
		JTextField returnValue = new JTextField();
		returnValue.setHorizontalAlignment(SwingConstants.LEFT);
		returnValue.setBackground(Color.white);
		returnValue.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(
						PREF_TEXT_MARGIN.top, PREF_TEXT_MARGIN.left, 
						PREF_TEXT_MARGIN.bottom, PREF_TEXT_MARGIN.right)));
		returnValue.setForeground(Color.black);
		returnValue.setMinimumSize(PREF_TEXT_FIELD_SIZE);
		returnValue.setPreferredSize(PREF_TEXT_FIELD_SIZE);
		returnValue.setToolTipText(toolTip);
		
		returnValue.addFocusListener(new TextFieldFocusListener(returnValue));
		return returnValue;
	}
	public static JTextField getPrefTextField(String toolTip, ActionListener actionHandler) {
		JTextField returnValue = getPrefTextField(toolTip);
		returnValue.addActionListener(actionHandler);
		return returnValue;
	}
	/**
	 * A read-only field gets a light grey background on top of the white one set by
	 * getPrefTextField.
	 */
	public static JTextField getPrefTextField(boolean editable, String toolTip) {
		JTextField returnValue = getPrefTextField(toolTip);
		if (!editable) {
			returnValue.setBackground(Color.lightGray);
		}
		returnValue.setEditable(editable);
		return returnValue;
	}
	public static JTextField getPrefTextField(boolean editable, String toolTip, ActionListener actionHandler) {
		JTextField returnValue = getPrefTextField(editable, toolTip);
		returnValue.addActionListener(actionHandler);
		return returnValue;
	}
	
	
	/**
	 * Creates and returns a {@link JFormattedTextField} instance for
	 * entry of <code>double</code> values.
	 * @param toolTip The tool tip text for the formatted text field.  If
	 * <code>toolTip</code> is <code>null</code> or empty, then no tool tip
	 * will automatically be set for the formatted text field.
	 * @param min The field of acceptable values for the field: Minimum.
	 * Only used if it does not exceed <code>max</code>. 
	 * @param max The field of acceptable values for the field: Maximum.
	 * Only used if it is not less that <code>min</code>.
	 * @param allowNullVal If <code>true</code> then entering <code>nullValTxt</code>
	 * is considered as entering <code>null</code>. 
	 * @param nullValTxt The text representing a <code>null</code> value
	 * in this field.  A <code>null</code> argument is treated as the empty string.
	 * @return A {@link JFormattedTextField} instance for entry of 
	 * <code>double</code> values. 
	 * 
	 * @see JFormattedTextField
	 * @see JFormattedTextField#setToolTipText(String)
	 * @see NumberFormatter
	 * @see JFormattedTextField.AbstractFormatterFactory
	 * @see InputVerifier
	 */
	public static JFormattedTextField getDecimalTextField(String toolTip, double min, double max,
			final boolean allowNullVal, final String nullValTxt) {
		// A null nullValTxt becomes "", so with allowNullVal an empty field commits null.
		final String nullValText = (nullValTxt == null) ? "" : nullValTxt;
		final NumberFormatter numFormatter = new NumberFormatter(DEC_FORMAT);
		numFormatter.setFormat(DEC_FORMAT);
		numFormatter.setValueClass(Double.class);
		numFormatter.setOverwriteMode(false);
		// Reversed bounds are not swapped. They fall back to 0 through Double.MAX_VALUE, so min=5,
		// max=1 accepts any non-negative value. setValueClass(Double) makes committed values
		// Doubles.
		if (min > max) {
			numFormatter.setMinimum(Double.valueOf(0));
			numFormatter.setMaximum(Double.valueOf(Double.MAX_VALUE));
		} else {
			numFormatter.setMinimum(Double.valueOf(min));
			numFormatter.setMaximum(Double.valueOf(max));
		}
		// Each field gets its own verifier. On the first rejection it keeps the field's border,
		// then shows a red line border while the edit is invalid. Returning false makes Swing
		// refuse the focus change, so the user stays in the field until the text parses and fits
		// the range.
		InputVerifier verifier = new InputVerifier(){
			Border bdr = null;
			public boolean verify(JComponent input) {
				if (!(input instanceof JFormattedTextField))
					return true;
				
				if (!((JFormattedTextField)input).isEditValid()){
					if (bdr == null) bdr=((JFormattedTextField)input).getBorder();
					((JFormattedTextField)input).setBorder(BorderFactory.createLineBorder(Color.red));
					return false;
				} else {
					// bdr is null until a rejection has happened, so a valid field that was never
					// flagged keeps its border untouched.
					if (bdr != null) ((JFormattedTextField)input).setBorder(bdr);
					return true;
				}

			}
		};
		JFormattedTextField decimalTextField = new JFormattedTextField();
		if ((toolTip != null) && !toolTip.isEmpty()) decimalTextField.setToolTipText(toolTip);
		// One formatter serves the default, edit and display roles. When allowNullVal is set, the
		// factory uses the extra null formatter while the field's value is null.
		DefaultFormatterFactory ff = new DefaultFormatterFactory();
		ff.setDefaultFormatter(numFormatter);
		ff.setEditFormatter(numFormatter);
		ff.setDisplayFormatter(numFormatter);
		if (allowNullVal) {
			ff.setNullFormatter(
					new DefaultFormatter() {

						/* (non-Javadoc)
						 * @see javax.swing.text.DefaultFormatter#stringToValue(java.lang.String)
						 */
						@Override
						public Object stringToValue(String s) throws ParseException {
							// The sentinel is compared exactly, so with nullValTxt "n/a" typing
							// "n/a" commits null, but " n/a" is parsed as a number and fails.
							if (nullValText.equals(s)) return null;
							return numFormatter.stringToValue(s);
						}

						/* (non-Javadoc)
						 * @see javax.swing.text.DefaultFormatter#valueToString(java.lang.Object)
						 */
						@Override
						public String valueToString(Object obj) throws ParseException {
							// A null value shows as the sentinel text; anything else is formatted
							// by the shared numeric formatter.
							if (obj == null)
								return nullValText;
							return numFormatter.valueToString(obj);
						}
						
					});
		}
		decimalTextField.setFormatterFactory(ff);
		// The starting value is an Integer 1 and shows as "1". getValue returns that Integer until
		// an edit is committed, after which the value is a Double.
		decimalTextField.setValue(Integer.valueOf(1));
		decimalTextField.setHorizontalAlignment(SwingConstants.LEADING);
		// On focus loss, valid text is committed and invalid text reverts to the last committed
		// value.
		decimalTextField.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
		decimalTextField.setInputVerifier(verifier);		
		decimalTextField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(
						PREF_TEXT_MARGIN.top, PREF_TEXT_MARGIN.left, 
						PREF_TEXT_MARGIN.bottom, PREF_TEXT_MARGIN.right)));
		
		TextFieldFocusListener eventHandler = new TextFieldFocusListener(decimalTextField);
		decimalTextField.addFocusListener(eventHandler);
		decimalTextField.addMouseListener(eventHandler);
		
		return decimalTextField;

	}	
	/**
	 * Values are Floats from 0.00001 to 1, entered and shown as percentages through PROB_FORMAT.
	 * Typing "50" commits 0.5f, and typing "150" is out of range.
	 */
	public static JFormattedTextField getProbabilityTextField(String toolTip) {
		final NumberFormatter numFormatter = new NumberFormatter(PROB_FORMAT);
		numFormatter.setFormat(PROB_FORMAT);
		numFormatter.setValueClass(Float.class);
		numFormatter.setMinimum(Float.valueOf((float)MIN_PROBABILITY));
		numFormatter.setMaximum(Float.valueOf(1.0f));
		numFormatter.setOverwriteMode(false);
		
		InputVerifier verifier = new InputVerifier(){
			Border bdr = null;
			public boolean verify(JComponent input) {
				if (!(input instanceof JFormattedTextField))
					return true;
				
				if (!((JFormattedTextField)input).isEditValid()){
					if (bdr == null) bdr=((JFormattedTextField)input).getBorder();
					((JFormattedTextField)input).setBorder(BorderFactory.createLineBorder(Color.red));
					return false;
				} else {
					if (bdr != null) ((JFormattedTextField)input).setBorder(bdr);
					return true;
				}

			}
		};
		
		JFormattedTextField decimalTextField = new JFormattedTextField();
		
		TextFieldFocusListener eventHandler = new TextFieldFocusListener(decimalTextField);
		decimalTextField.addFocusListener(eventHandler);
		decimalTextField.addMouseListener(eventHandler);
		
		if ((toolTip != null) && !toolTip.isEmpty()) decimalTextField.setToolTipText(toolTip);
		// The single-argument factory uses this one formatter for every state; there is no null
		// formatter, so the field cannot commit null.
		decimalTextField.setFormatterFactory(new DefaultFormatterFactory(numFormatter));
		// The Integer 1 starting value shows as "100" because of the x100 multiplier.
		decimalTextField.setValue(Integer.valueOf(1));
		decimalTextField.setHorizontalAlignment(SwingConstants.LEADING);
		decimalTextField.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
		decimalTextField.setInputVerifier(verifier);		
		decimalTextField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(
						PREF_TEXT_MARGIN.top, PREF_TEXT_MARGIN.left, 
						PREF_TEXT_MARGIN.bottom, PREF_TEXT_MARGIN.right)));
		return decimalTextField;

	}
	
	/**
	 * stringToValue accepts text only when the whole string matches the pattern, since matches()
	 * covers the entire input. valueToString can fall back to initVal when the superclass gives no
	 * text.
	 */
	public static class RegexFormatter extends DefaultFormatter {

		/**
		 * A null pattern turns validation off, and stringToValue then returns the text unchanged.
		 */
		private Pattern pat = null;
		/**
		 * Text shown in place of an empty or failed conversion; it stays null until setInitVal is
		 * called.
		 */
		private Object initVal;

		public enum PATTERNS {
			/**
			 * Predefined pattern and default value pairs. The IPv4 entry requires four
			 * dot-separated groups of one to three digits each.
			 */
			IPv4ADDRESS("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}", "10.0.0.1");
			public String pattern;
			public String defaultValue;
			PATTERNS(String patternIn, String defaultValueIn) {
				this.pattern = patternIn;
				this.defaultValue = defaultValueIn;
			}
		}

		public RegexFormatter(Pattern pattern) {
			pat = pattern;
		}

		public RegexFormatter(String regex) {
			pat = Pattern.compile(regex);
		}

		public void setInitVal(Object obj) {
			initVal = obj;
		}
		public Object stringToValue(String text) throws ParseException {
			// With a pattern, text that matches goes through DefaultFormatter's own conversion,
			// and text that does not match is rejected.
			if (pat != null) {
				Matcher matcher = pat.matcher(text);
				if (matcher.matches()) {
					return super.stringToValue(text);
				}
				// The error offset is always 0, since the match is tested as a whole and not
				// character by character.
				throw new ParseException("Pattern did not match", 0);
			} 
			return text;
		}

		/**
		 * Any exception from the superclass is swallowed and leaves "". Empty text is then
		 * replaced by initVal's string when initVal is set, so the field shows that placeholder
		 * instead of nothing.
		 */
		public String valueToString(Object value) throws ParseException {
			String s = "";
			try {
				s = super.valueToString(value);
			} catch (Exception e) { }
			if (s.equals("") && initVal != null) {
				s = initVal.toString();
			}
			return s;
		}
	}
	
	/**
	 * Creates and returns a {@link JFormattedTextField} instance for
	 * entry of <code>int</code> values.
	 * @param toolTip The tool tip text for the formatted text field.  If
	 * <code>toolTip</code> is <code>null</code> or empty, then no tool tip
	 * will automatically be set for the formatted text field.
	 * @param min The field of acceptable values for the field: Minimum.
	 * Only used if it does not exceed <code>max</code>. 
	 * @param max The field of acceptable values for the field: Maximum.
	 * Only used if it is not less that <code>min</code>.
	 * @return A {@link JFormattedTextField} instance for entry of 
	 * <code>int</code> values. 
	 * 
	 * @see JFormattedTextField
	 * @see JFormattedTextField#setToolTipText(String)
	 * @see NumberFormatter
	 * @see JFormattedTextField.AbstractFormatterFactory
	 * @see InputVerifier
	 */

	public static JFormattedTextField getIntegerTextField(String toolTip, int min, int max) {
		// An Integer counterpart of getDecimalTextField. Reversed bounds fall back to 0 through
		// Integer.MAX_VALUE, so min=10, max=0 accepts any non-negative int.
		final NumberFormatter numFormatter = new NumberFormatter(INT_FORMAT);
		numFormatter.setFormat(INT_FORMAT);
		numFormatter.setValueClass(Integer.class);
		numFormatter.setOverwriteMode(false);
		if (min > max) {
			numFormatter.setMinimum(Integer.valueOf(0));
			numFormatter.setMaximum(Integer.valueOf(Integer.MAX_VALUE));
		} else {
			numFormatter.setMinimum(Integer.valueOf(min));
			numFormatter.setMaximum(Integer.valueOf(max));
		}
		// With invalid edits disallowed, the formatter rejects keystrokes that would leave text it
		// cannot accept, rather than waiting for focus loss.
		numFormatter.setAllowsInvalid(false);

		InputVerifier verifier = new InputVerifier(){
			Border bdr = null;
			public boolean verify(JComponent input) {
				if (!(input instanceof JFormattedTextField))
					return true;

				String txt = ((JFormattedTextField)input).getText();
				// An integer-only format can stop parsing at the decimal point, so "12.5" could
				// pass isEditValid as 12. Text containing the locale's decimal separator is
				// therefore rejected outright.
				if (txt.indexOf(DecimalFormatSymbols.getInstance().getDecimalSeparator()) >= 0 || !((JFormattedTextField)input).isEditValid()){
					if (bdr == null) bdr=((JFormattedTextField)input).getBorder();
					((JFormattedTextField)input).setBorder(BorderFactory.createLineBorder(Color.red));
					return false;
				} else {
					if (bdr != null) ((JFormattedTextField)input).setBorder(bdr);
					return true;
				}

			}
		};
		JFormattedTextField integerTextField = new JFormattedTextField();
		if ((toolTip != null) && !toolTip.isEmpty()) integerTextField.setToolTipText(toolTip);
		integerTextField.setFormatterFactory(new DefaultFormatterFactory(numFormatter));
		// The field starts at 1 even when 1 lies outside min..max, because setValue does not pass
		// the formatter's range check.
		integerTextField.setValue(Integer.valueOf(1));
		integerTextField.setHorizontalAlignment(SwingConstants.LEADING);
		integerTextField.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
		integerTextField.setInputVerifier(verifier);		
		integerTextField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(
						PREF_TEXT_MARGIN.top, PREF_TEXT_MARGIN.left, 
						PREF_TEXT_MARGIN.bottom, PREF_TEXT_MARGIN.right)));

		TextFieldFocusListener eventHandler = new TextFieldFocusListener(integerTextField);
		integerTextField.addFocusListener(eventHandler);
		integerTextField.addMouseListener(eventHandler);

		return integerTextField;

	}	
 	/**
 	 * The caller's EncodingFormatter is wrapped in EncodingFormatterBasedFormatter and serves as
 	 * the only formatter. Unlike the numeric fields, no starting value is set, so the field starts
 	 * with a null value.
 	 */
 	public static JFormattedTextField getEncodingFormatterTextField(String toolTip, EncodingFormatter fmt) {
		EncodingFormatterBasedFormatter encFormatter = new EncodingFormatterBasedFormatter(fmt);
		encFormatter.setOverwriteMode(false);
		
		InputVerifier verifier = new InputVerifier(){
			Border bdr = null;
			public boolean verify(JComponent input) {
				if (!(input instanceof JFormattedTextField))
					return true;
				
				if (!((JFormattedTextField)input).isEditValid()){
					if (bdr == null) bdr=((JFormattedTextField)input).getBorder();
					((JFormattedTextField)input).setBorder(BorderFactory.createLineBorder(Color.red));
					return false;
				} else {
					if (bdr != null) ((JFormattedTextField)input).setBorder(bdr);
					return true;
				}

			}
		};
		
		JFormattedTextField encFmtTextField = new JFormattedTextField();
		
		if ((toolTip != null) && !toolTip.isEmpty()) encFmtTextField.setToolTipText(toolTip);
		// updatedEncodingFormatter later replaces this factory in place, keeping the verifier,
		// border and listeners installed here.
		encFmtTextField.setFormatterFactory(new DefaultFormatterFactory(encFormatter));
		encFmtTextField.setHorizontalAlignment(SwingConstants.LEADING);
		encFmtTextField.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
		encFmtTextField.setInputVerifier(verifier);		
		encFmtTextField.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(
						PREF_TEXT_MARGIN.top, PREF_TEXT_MARGIN.left, 
						PREF_TEXT_MARGIN.bottom, PREF_TEXT_MARGIN.right)));
		
		TextFieldFocusListener eventHandler = new TextFieldFocusListener(encFmtTextField);
		encFmtTextField.addFocusListener(eventHandler);
		encFmtTextField.addMouseListener(eventHandler);
		
		return encFmtTextField;

	}	
 	
 	
	public static void updatedEncodingFormatter(JFormattedTextField encFmtTextField, 
			EncodingFormatter fmt) {

		// The assert only runs when assertions are enabled. Otherwise a null field fails at the
		// setFormatterFactory call below.
		assert(encFmtTextField != null && fmt != null);
		
		EncodingFormatterBasedFormatter encFormatter = new EncodingFormatterBasedFormatter(fmt);
		encFormatter.setOverwriteMode(false);

		// Installing a new factory is enough to switch formats; the field's verifier, border and
		// listeners stay as they were.
		encFmtTextField.setFormatterFactory(new DefaultFormatterFactory(encFormatter));
	}
	
	/**
	 * Styled and sized like getPrefTextField, including the same border, 120x25 sizing and focus
	 * listener.
	 */
	public static JPasswordField getPrefPasswordField(String toolTip) {
		JPasswordField returnValue = new JPasswordField();
		returnValue.setHorizontalAlignment(SwingConstants.LEFT);
		returnValue.setBackground(Color.white);
		returnValue.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(
						PREF_TEXT_MARGIN.top, PREF_TEXT_MARGIN.left, 
						PREF_TEXT_MARGIN.bottom, PREF_TEXT_MARGIN.right)));
		returnValue.setForeground(Color.black);
		returnValue.setMinimumSize(PREF_TEXT_FIELD_SIZE);
		returnValue.setPreferredSize(PREF_TEXT_FIELD_SIZE);
		returnValue.setToolTipText(toolTip);
		
		returnValue.addFocusListener(new TextFieldFocusListener(returnValue));
		return returnValue;
	}
	public static JPasswordField getPrefPasswordField(String toolTip, ActionListener actionHandler) {
		JPasswordField returnValue = getPrefPasswordField(toolTip);
		returnValue.addActionListener(actionHandler);
		return returnValue;
	}
	/**
	 * PrefComboBox and SeparableListCellRenderer work together. JSeparator items draw as dividers,
	 * cannot be selected, and pass their foreground colour to the items below them.
	 */
	public static JComboBox getPrefComboBox(boolean editable, String toolTip) {
		JComboBox returnValue = new PrefComboBox();
		returnValue.setBackground(Color.white);
		returnValue.setEditable(editable);
		returnValue.setForeground(Color.black);
		returnValue.setMinimumSize(PREF_COMBO_BOX_SIZE);
		returnValue.setPreferredSize(PREF_COMBO_BOX_SIZE);
		returnValue.setToolTipText(toolTip);
		returnValue.setRenderer(new SeparableListCellRenderer());
		return returnValue;
	}
	public static JComboBox getPrefComboBox(boolean editable, String toolTip, 
			ActionListener actionHandler) {
		JComboBox returnValue = getPrefComboBox(editable, toolTip);
		returnValue.addActionListener(actionHandler);
		return returnValue;
	}
	/**
	 * The editor always shows the fixed name rather than the selected item. The checkbox renderer
	 * replaces the separator renderer installed by getPrefComboBox.
	 */
	public static JComboBox getPrefCheckBoxComboBox(String name, String toolTip, 
			boolean editable,
			ActionListener actionHandler) {
		JComboBox returnValue = getPrefComboBox(editable, toolTip);
		returnValue.setEditor(new CheckBoxComboBoxEditor(name, toolTip));
		returnValue.setRenderer(new CheckBoxListCellRenderer());
		returnValue.addActionListener(actionHandler);
		return returnValue;
	}
	public static JComboBox getPrefTextFieldComboBox(boolean editable, String toolTip,
			ActionListener actionHandler) {
		JComboBox returnValue = getPrefComboBox(editable, toolTip);
		// The flag was already applied by getPrefComboBox. This line only turns editing on, so the
		// combo box ends up editable either way.
		if (!editable) returnValue.setEditable(true);
		// TextFieldListCellRenderer casts each item to String, so items must be Strings or null.
		returnValue.setRenderer(new TextFieldListCellRenderer());
		returnValue.addActionListener(actionHandler);
		return returnValue;
	}
	public static JList getPrefList(String toolTip) {
		return getPrefList(null, toolTip);
	}
	/**
	 * A null model gives a JList with its own empty default model.
	 */
	public static JList getPrefList(DefaultListModel listModel, String toolTip) {
		JList returnValue;
		if (listModel != null) {
			returnValue = new JList(listModel);
		} else {
			returnValue = new JList();
		}
		returnValue.setToolTipText(toolTip);
		returnValue.setCellRenderer(new SeparableListCellRenderer());
		return returnValue;
	}
	/**
	 * Sizes from prefSize go to the minimum, preferred and scroll viewport sizes. The header is
	 * set to prefSize.width by PREF_TABLE_HEADER_HEIGHT. columnEditable must not be null because
	 * it is scanned below.
	 */
	public static DefaultTable getPrefTable(
			String[] columnNames,
			Class<?>[] types,
			boolean[] columnEditable,
			Dimension prefSize,
			boolean emptyRowAdded) {
		DefaultTable returnValue = new DefaultTable(columnNames, types, columnEditable, emptyRowAdded);
		returnValue.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		returnValue.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		returnValue.setGridColor(Color.black);
		returnValue.getColumnModel().setColumnMargin(2);
		returnValue.setBorder(BorderFactory.createLoweredBevelBorder());
		returnValue.setMinimumSize(prefSize);
		returnValue.setPreferredSize(prefSize);
		returnValue.setPreferredScrollableViewportSize(prefSize);
		
		returnValue.getTableHeader().setPreferredSize(
				new Dimension(prefSize.width, PREF_TABLE_HEADER_HEIGHT));

		
		// The table gets a grey background only when no column is editable. One editable column is
		// enough to keep the default background.
		boolean editable = false;
		for (int i = 0; i < columnEditable.length; i++) {
			if (columnEditable[i]) {
				editable = true;
				break;
			}
		}
		if (!editable) {
			returnValue.setBackground(Color.lightGray);
		}
		// Called last, after all the size and style settings above are in place.
		returnValue.updatePrefSize();
		return returnValue;
	}
	public static JTextArea getPrefTextArea(String toolTip) {
		JTextArea returnValue = new JTextArea();

		returnValue.setBackground(Color.white);
		returnValue.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(
						PREF_TEXT_MARGIN.top, PREF_TEXT_MARGIN.left, 
						PREF_TEXT_MARGIN.bottom, PREF_TEXT_MARGIN.right)));
		returnValue.setForeground(Color.black);
		returnValue.setToolTipText(toolTip);
		return returnValue;
	}
	public static UserFileChooser getPrefUserFileChooser(String dialogTitle) {
		return new UserFileChooser(dialogTitle);
	}
	public static UserFileChooser getPrefUserFileChooser(String dialogTitle, String extStrg, String extDesc) {
		return new UserFileChooser(dialogTitle, new ExtensionFileFilter(extStrg, extDesc));
	}
	public static UserFileChooser getPrefUserFileChooser(String dialogTitle, ArrayList<String> extStrgs, String extDesc) {
		return new UserFileChooser(dialogTitle, new ExtensionFileFilter(extStrgs, extDesc));
	}
	/**
	 * Builds one filter per description, pairing extStrgsVec[i] with extDescs[i]. extStrgsVec
	 * therefore needs at least as many entries as extDescs, and any extra entries are ignored. The
	 * first filter is preselected. An empty extDescs gives a chooser with no filters.
	 */
	public static UserFileChooser getPrefUserFileChooser(String dialogTitle, 
			ArrayList<ArrayList<String>> extStrgsVec, ArrayList<String> extDescs) {
		ArrayList<ExtensionFileFilter> extFileFilters = new ArrayList<ExtensionFileFilter>();
		for (int i = 0; i < extDescs.size(); i++) {
			extFileFilters.add(new ExtensionFileFilter(extStrgsVec.get(i), extDescs.get(i)));
		}
		if (extFileFilters.size() > 0) {
			UserFileChooser fileChooser = new UserFileChooser(dialogTitle, extFileFilters); 
			fileChooser.setFileFilter(extFileFilters.get(0));
			return fileChooser;
		}
		
		return new UserFileChooser(dialogTitle);
	}
	/**
	 * setPage treats fileName as a URL string, so a plain path without a scheme may fail to load.
	 */
	public static JEditorPane getPrefEditorPane(String fileName, boolean editable, HyperlinkListener actionHandler) {
		JEditorPane editorPane = new JEditorPane();
		editorPane.addHyperlinkListener(actionHandler);
		editorPane.setEditable(editable);
		try {

			editorPane.setPage(fileName);

		} catch (Throwable t) {  
			// Throwable is caught, so any failure while loading, Errors included, leaves this
			// message as the pane's text instead of propagating.
			editorPane.setText("Cannot display file " + fileName);
		}
		
		return editorPane;
	}
	/**
	 * Only the icon and resizability are set; size, location and contents are left to the caller.
	 */
	public static JFrame getEmptyFrame(Image iconImage) {
		JFrame returnValue = new JFrame();
		returnValue.setIconImage(iconImage);
		returnValue.setResizable(true);
		
		
		return returnValue;
	}
	public static void centerOnScreen(Component component) {

		//center
		Dimension screenSize =
			Toolkit.getDefaultToolkit().getScreenSize();
		// Uses the component's current size, so it belongs after pack or setSize. A 1920x1080
		// screen and an 800x600 window give (560, 240). A component larger than the screen gets
		// negative coordinates.
		component.setLocation(
			(screenSize.width - component.getSize().width) / 2,
			(screenSize.height - component.getSize().height) / 2);
	}
	/**
	 * getLocation is relative to the reference's parent, so this lines up with the screen only for
	 * top-level windows. A reference at (100,100) of size 600x400 and a 200x100 window give (300,
	 * 250).
	 */
	public static void centerOnComponent(Component toCenter, Component reference) {
		Point refLoc = reference.getLocation();
		Dimension refSize = reference.getSize();
		Dimension centerSize = toCenter.getSize();
		toCenter.setLocation(refLoc.x + (refSize.width - centerSize.width) / 2,
				refLoc.y + (refSize.height - centerSize.height) / 2);
	}
	/**
	 * Clears the combo box, then adds the items in list order. Listeners on the combo box may get
	 * events while items are removed and added, and the selection afterwards is whatever the model
	 * picks.
	 */
	@SuppressWarnings("unchecked")
	public static void refillComboBox(final JComboBox comboBox, 
			final AbstractList<?> selectionItems) {
		if (comboBox.getItemCount() > 0) {
			comboBox.removeAllItems();
		}
		for (int i = 0; i < selectionItems.size(); i++) {
			comboBox.addItem(selectionItems.get(i));
		}
	}
	/**
	 * Same refill as above, with lastChoice appended after every list item.
	 */
	@SuppressWarnings("unchecked")
	public static void refillComboBox(final JComboBox comboBox, 
			final AbstractList<?> selectionItems, final Object lastChoice) {
		if (comboBox.getItemCount() > 0) {
			comboBox.removeAllItems();
		}
		for (int i = 0; i < selectionItems.size(); i++) {
			comboBox.addItem(selectionItems.get(i));
		}
		comboBox.addItem(lastChoice);
	}
	/**
	 * Same refill, with firstChoice added before the list items.
	 */
	@SuppressWarnings(value="unchecked")
	public static void refillComboBox(final JComboBox comboBox, 
			final Object firstChoice, final AbstractList<?> selectionItems) {
		if (comboBox.getItemCount() > 0) {
			comboBox.removeAllItems();
		}
		comboBox.addItem(firstChoice);
		for (int i = 0; i < selectionItems.size(); i++) {
			comboBox.addItem(selectionItems.get(i));
		}
	}
	/**
	 * The array overloads below mirror the list overloads above step for step.
	 */
	@SuppressWarnings("unchecked")
	public static void refillComboBox(final JComboBox comboBox, 
			final Object[] selectionItems) {
		if (comboBox.getItemCount() > 0) {
			comboBox.removeAllItems();
		}
		for (int i = 0; i < selectionItems.length; i++) {
			comboBox.addItem(selectionItems[i]);
		}
	}
	@SuppressWarnings("unchecked")
	public static void refillComboBox(final JComboBox comboBox, 
			final Object[] selectionItems, final Object lastChoice) {
		if (comboBox.getItemCount() > 0) {
			comboBox.removeAllItems();
		}
		for (int i = 0; i < selectionItems.length; i++) {
			comboBox.addItem(selectionItems[i]);
		}
		comboBox.addItem(lastChoice);
	}
	@SuppressWarnings(value = "unchecked")
	public static void refillComboBox(final JComboBox comboBox, 
			final Object firstChoice, final Object[] selectionItems) {
		if (comboBox.getItemCount() > 0) {
			comboBox.removeAllItems();
		}
		comboBox.addItem(firstChoice);			
		for (int i = 0; i < selectionItems.length; i++) {
			comboBox.addItem(selectionItems[i]);
		}
	}
	/**
	 * The platform's array is copied into a new ArrayList so callers get a list they can modify.
	 */
	public static ArrayList<String> getAvailableFontFamilyNames() {
		String[] fontFamilyNames = GraphicsEnvironment
		.getLocalGraphicsEnvironment()
		.getAvailableFontFamilyNames();
		ArrayList<String> names = new ArrayList<String>();
		names.addAll(Arrays.asList(fontFamilyNames));
		return names;
	}
	/**
	 * Tries to stop editing of the cell currently being edited in the given table.
	 * If the cell editor refuses to stop editing, the indices of that cell are
	 * returned as an <code>int[2]</code>, where the first component contains the
	 * row index and the second component contains the column index.  If no cell
	 * editing was being done, or editing was stopped successfully, then
	 * <code>null</code> is returned.
	 * @param table The table for which cell editing is to be stopped.  May not be <code>null</code>.
	 * @return An <code>int[2]</code> with the row and column of the cell whose editing
	 * could not be stopped, or <code>null</code> otherwise.
	 */
	public static int[] stopCellEditing(JTable table) {

		// check for editing of values in tables with cellEditors
		int editingRow, editingCol;
		int[] editingIndices = null;
		// The conditions short-circuit, so editingCol is read only when a row is being edited. An
		// editor that refuses to stop, for example because its value is invalid, leaves the cell's
		// indices in the result.
		if (((editingRow = table.getEditingRow()) != -1)
				&& ((editingCol = table.getEditingColumn()) != -1)
				&& (table.getCellEditor(editingRow,editingCol) != null)) {
			if (!table.getCellEditor(editingRow,editingCol).stopCellEditing()) {
				editingIndices = new int[2];
				editingIndices[0] = editingRow;
				editingIndices[1] = editingCol;
			}
		} 
		return editingIndices;
	}
	/**
	 * Defaults: no page format, which brings up a page dialog, the container's current size as the
	 * area to fit, and aspect-ratio-preserving scaling.
	 */
	public static <T extends Container> void printContainer(T container) throws Exception {
		printContainer(container, null, container.getSize(), true);
	}
	public static <T extends Container> void printContainer(T container, PageFormat pf) throws Exception {
		printContainer(container, pf, container.getSize(), true);
	}
	public static <T extends Container> void printContainer(T container, Dimension printableSize) throws Exception {
		printContainer(container, null, printableSize, true);
	}
	/**
	 * Everything is printed on one page. printableSize is the area that gets scaled to the page's
	 * imageable area, and relativeScaling keeps width and height scaled by the same factor.
	 */
	public static <T extends Container> void printContainer(T container, PageFormat pf, 
			Dimension printableSize, boolean relativeScaling) throws Exception {
	   
		PrinterJob pj = PrinterJob.getPrinterJob();
	   
		// PrinterJob.pageDialog returns the very object it was given when the user cancels. The
		// identity test therefore detects a cancel and returns without printing.
		if (pf == null) {
			PageFormat pfTmp = pj.defaultPage();
			PageFormat pfTmp2 = pj.pageDialog(pfTmp);
			if (pfTmp == pfTmp2) {
				return;
			}
			pfTmp = pfTmp2;
			pj.setPageable(new ContainerPageable<T>(container, pfTmp, printableSize, relativeScaling));
		} else {
			pj.setPageable(new ContainerPageable<T>(container, pf, printableSize, relativeScaling));
		}
		// Nothing is printed unless the user confirms the print dialog.
		if (pj.printDialog()) {
			pj.print();
		}

	}
	
	/**
	 * pjOwnerIn supplies the font metrics used to lay out text into pages before the job starts.
	 * Its flow matches printContainer: a page dialog when no format is given, then the print
	 * dialog.
	 */
	public static void printString(String strgIn, Font strgFontIn, int numSpacesPerTabIn, Component pjOwnerIn) throws Exception {
		printString(strgIn, null, strgFontIn, numSpacesPerTabIn, pjOwnerIn);
	}
	public static void printString(String strgIn, PageFormat pf, Font strgFontIn, int numSpacesPerTabIn, Component pjOwnerIn) throws Exception {
	   
		PrinterJob pj = PrinterJob.getPrinterJob();
	   
		if (pf == null) {
			PageFormat pfTmp = pj.defaultPage();
			PageFormat pfTmp2 = pj.pageDialog(pfTmp);
			if (pfTmp == pfTmp2) {
				return;
			}
			pfTmp = pfTmp2;
			pj.setPageable(new StringPageable(strgIn, pfTmp, strgFontIn, numSpacesPerTabIn, pjOwnerIn));
		} else {
			pj.setPageable(new StringPageable(strgIn, pf, strgFontIn, numSpacesPerTabIn, pjOwnerIn));
		}
		if (pj.printDialog()) {
			pj.print();
		}

	}
	
	/**
	 * Same flow as printString, except that each character's font comes from the document's
	 * character attributes.
	 */
	public static void printStyledDocument(StyledDocument docIn, PageFormat pf,
			int numSpacesPerTabIn, Component pjOwnerIn) throws Exception {
		PrinterJob pj = PrinterJob.getPrinterJob();
		   
		if (pf == null) {
			PageFormat pfTmp = pj.defaultPage();
			PageFormat pfTmp2 = pj.pageDialog(pfTmp);
			if (pfTmp == pfTmp2) {
				return;
			}
			pfTmp = pfTmp2;
			pj.setPageable(new StyledDocumentPageable(docIn, pfTmp, numSpacesPerTabIn, pjOwnerIn));
		} else {
			pj.setPageable(new StyledDocumentPageable(docIn, pf, numSpacesPerTabIn, pjOwnerIn));
		}
		if (pj.printDialog()) {
			pj.print();
		}

	}
	
	 /** 
	  * Returns a list of strings useful for configuration reports, etc.
	  * given a list of <code>Object</code> instances.  If <code>configs</code>
	  * is <code>null</code>, then this method returns <code>null</code>.
	  * Otherwise, for each element in <code>configs</code>: a
	  * <code>PasswordAuthentication</code> contributes only its user name,
	  * a <code>Double</code> or <code>Float</code> is formatted with
	  * <code>HTMLReporter.NUM_FORMATTER</code>, a <code>null</code> element
	  * contributes an empty string <code>""</code>, and any other element
	  * contributes the result of its <code>toString()</code> method.
	  * @param configs A list of <code>Object</code> instances from 
	  * which to obtain the desired strings.
	  * @return A list of <code>String</code> instances appropriate
	  * for use in configuration reports, given the elements of 
	  * <code>configs</code>, unless <code>configs</code> is <code>null</code>, 
	  * in which case, method returns <code>null</code> instead.
	  */
	 public static List<String> getConfigStrings(List<Object> configs) {
		 
		 if (configs == null) return null;
		 
		 List<String> configStrings = new ArrayList<String>();
		 
		 for (Object configVal : configs) {
			 
			 // Only the user name is kept for password entries, so the password never reaches the
			 // report strings.
			 if (configVal instanceof PasswordAuthentication) {
				 configStrings.add(((PasswordAuthentication)configVal).getUserName());
			 }
			 else if (configVal instanceof Double || configVal instanceof Float) {
				 configStrings.add(HTMLReporter.NUM_FORMATTER.format(configVal));
			 }
			 else if (configVal != null) {
				 configStrings.add(configVal.toString());
			 }
			 else {
				 configStrings.add("");
			 }
			 
		 }
		 
		 return configStrings;

	 }
	
	/**
	 * @see javax.swing.JList
	 * @see javax.swing.ListModel
	 * @see javax.swing.ListCellRenderer
	 * @see javax.swing.JLabel
	 */
	public static class SeparableListCellRenderer extends JLabel implements ListCellRenderer {
		/**
		 * The list's original foreground colours, captured the first time this instance renders.
		 * They are restored for items that have no separator above them.
		 */
		private Color unseparatedSelectionFG = null;
		private Color unseparatedFG = null;

		public SeparableListCellRenderer() {
			setOpaque(true);
		}
		@SuppressWarnings("unchecked")
		public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean selected,
				boolean cellHasFocus) {

			// A separator is its own renderer component, so it draws as a divider line in the
			// list.
			if (value instanceof JSeparator) {
				return (JSeparator)value;
			}
			Color fg = null;
			ListModel listModel = list.getModel();
			// Scans from the top until the first element identical to value (==, not equals). fg
			// ends as the colour of the last separator seen before it. For [A, red separator, B,
			// C], rendering C gives red and rendering A gives no colour. A value not found in the
			// model takes the last separator's colour.
			for (int i = 0; i < listModel.getSize(); i++) {
				if (listModel.getElementAt(i) instanceof JSeparator) {
					JSeparator separator = (JSeparator)listModel.getElementAt(i);
					fg = separator.getForeground();
				} else if (listModel.getElementAt(i) == value) {
					break;
				}
			}
			// The list's own colours are changed so the selected and unselected branches below
			// pick up the group colour. The cached originals come from the first list this
			// instance renders.
			if (unseparatedSelectionFG == null) unseparatedSelectionFG = list.getSelectionForeground();
			list.setSelectionForeground(fg != null ? fg : unseparatedSelectionFG);
			if (unseparatedFG == null) unseparatedFG = list.getForeground();
			list.setForeground(fg != null ? fg : unseparatedFG);
			if (selected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			setFont(list.getFont());
			// A null item shows as empty text.
			setText((value == null) ? "" : value.toString());
			setBorder(BorderFactory.createEmptyBorder(
					GUIToolkit.PREF_TEXT_MARGIN.top, GUIToolkit.PREF_TEXT_MARGIN.left, 
					GUIToolkit.PREF_TEXT_MARGIN.bottom, GUIToolkit.PREF_TEXT_MARGIN.right));
			return this;
		}
	}
	/**
	 * @see javax.swing.JList
	 * @see javax.swing.ListModel
	 * @see javax.swing.ListCellRenderer
	 */
	public static class TextFieldListCellRenderer extends JTextField implements ListCellRenderer {

		/**
		 * A read-only text field used as a stamp: text is right-aligned for left-to-right layouts,
		 * and opaque so the background colours set during rendering are painted.
		 */
		public TextFieldListCellRenderer() {
			super();
			setEditable(false);
			this.setHorizontalAlignment(TRAILING);
			setOpaque(true);
		}

		public Component getListCellRendererComponent(
				JList list,
				Object val,
				int index,
				boolean selected,
				boolean cellHasFocus) {
			// set colors for the text field

			if (selected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			// The cast throws ClassCastException for any item that is not a String; null renders
			// as empty.
			setText((String)val);
			return this;
		}
	}
	/**
	 * @see javax.swing.JList
	 * @see javax.swing.ListModel
	 * @see javax.swing.ListCellRenderer
	 */
	public static class CheckBoxListCellRenderer extends JCheckBox implements ListCellRenderer {

		/**
		 * Opaque so the selection background set during rendering is actually painted.
		 */
		public CheckBoxListCellRenderer() {
			super();
			setOpaque(true);
			
		}

		public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean selected,
				boolean cellHasFocus) {

			if (selected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			// check values of cell and set properties of JCheckBox accordingly

			if (value instanceof ComboBoxCheckBoxData) {
				// Items that are not ComboBoxCheckBoxData keep whatever text and checked state the
				// previous call left on this reused component.
				ComboBoxCheckBoxData data = (ComboBoxCheckBoxData)value;
				setText(data.getText());
				setSelected(data.isSelected());
			}
			return this;
		}
	}
	/**
	 * @see javax.swing.ComboBoxEditor
	 * @see ComboBoxCheckBoxData
	 */
	public static class CheckBoxComboBoxEditor implements ComboBoxEditor, FocusListener {
		/**
		 * A read-only text field that only ever shows the fixed name given to the constructor.
		 */
		JTextField editor = new JTextField();
		String name;
		/**
		 * The last ComboBoxCheckBoxData passed to setItem. Other values leave it unchanged, and it
		 * stays null until one arrives.
		 */
		ComboBoxCheckBoxData lastSelectedData;
		public CheckBoxComboBoxEditor(String nameIn, String toolTip) {
			editor.setEditable(false);
			editor.setBorder(BorderFactory.createEtchedBorder());
			editor.setToolTipText(toolTip);
			name = nameIn;
		}
		public Component getEditorComponent() {
			return editor;
		}
		/**
		 * The shown text is always the name, whatever item is set; only checkbox data updates
		 * lastSelectedData.
		 */
		public void setItem(Object val) {
			editor.setText(name);
			if (val != null && val instanceof ComboBoxCheckBoxData) {
				lastSelectedData = (ComboBoxCheckBoxData)val;
			}	
		}
		/**
		 * Returns the last checkbox data seen rather than anything parsed from the editor text.
		 */
		public Object getItem() {
			return lastSelectedData;
		}
		/**
		 * There is no text to select in the read-only editor, so this only asks for focus.
		 */
		public void selectAll() {
			editor.requestFocus();
		}
		public void focusGained(FocusEvent e) { }
		public void focusLost(FocusEvent e) { }
		public void addActionListener(ActionListener l) {
			editor.addActionListener(l);
		}
		public void removeActionListener(ActionListener l) {
			editor.removeActionListener(l);
		}
		
	}
	
	public static class PrefComboBox extends JComboBox {
		private Color unseparatedFG = null;
		/**
		 * For -1, the selection is cleared when the box is not editable or when something is
		 * selected. Indices below -1 or at or past the item count throw. Other indices go through
		 * the overridden setSelectedItem, so the separator rules apply.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void setSelectedIndex(int anIndex) {
			int size = dataModel.getSize();
			if ( anIndex == -1) {
				if ( !isEditable() || getSelectedIndex() != -1  ) {
					setSelectedItem(null);
				} 
			} else if ( anIndex < -1 || anIndex >= size ) {
				throw new IllegalArgumentException("setSelectedIndex: " + anIndex + " out of bounds");
			} else {
				setSelectedItem(dataModel.getElementAt(anIndex));
			}
		}
		@Override
		public void setSelectedItem(Object selectedItem) {
			// Selecting a separator is ignored and the previous selection stays, which makes
			// separators unselectable.
			if (selectedItem instanceof JSeparator) {
				return;
			}
			Color fg = null;
			// Same scan as SeparableListCellRenderer: the combo box takes the colour of the last
			// separator above the first identical item. An item not found, null included, takes
			// the last separator's colour.
			for (int i = 0; i < getItemCount(); i++) {
				if (getItemAt(i) instanceof JSeparator) {
					JSeparator separator = (JSeparator)getItemAt(i);
					fg = separator.getForeground();
				} else if (getItemAt(i) == selectedItem) {
					break;
				}
			}
			// The original foreground is captured on the first selection and used again for items
			// outside any separator group.
			if (unseparatedFG == null) unseparatedFG = getForeground();
			setForeground(fg != null ? fg : unseparatedFG);
			super.setSelectedItem(selectedItem);
		}
	}
	
	/**
	 * A single-page Pageable that is also its own Printable. It scales the whole container from
	 * printableSize onto the page's imageable area.
	 */
	public static class ContainerPageable<T extends Container> implements Pageable, Printable {
		T container;
		PageFormat pf;
		Dimension printableSize;
		boolean relativeScaling;
		public ContainerPageable(T containerIn, PageFormat pfIn, 
				Dimension printableSizeIn,
				boolean relativeScalingIn) {
			container = containerIn;
			pf = pfIn;
			printableSize = printableSizeIn;
			relativeScaling = relativeScalingIn;
		}
		public int getNumberOfPages() {
			return 1;
		}

		public PageFormat getPageFormat(int pIndx) {
			return pf;
		}

		public Printable getPrintable(int pIndx) {
			return this;
		}

		public int print(Graphics g, PageFormat pf1In, int pIndx) throws PrinterException {
			// Only page index 0 exists; the print system stops asking once any other index returns
			// NO_SUCH_PAGE.
			if (pIndx != 0) return Printable.NO_SUCH_PAGE;
			Graphics2D g2 = (Graphics2D)g;
		    double tx = pf1In.getImageableX();
		    double ty = pf1In.getImageableY();
		    g2.translate(tx, ty);
		    // The scale factors map printableSize onto the imageable area. With an imageable area
		    // of 468x648 and a printable size of 936x648, sx is 0.5 and sy is 1.0, and relative
		    // scaling sets both to 0.5. A zero width or height in printableSize makes the factor
		    // infinite.
		    double sx = pf1In.getImageableWidth()/printableSize.getWidth(),
		    	sy = pf1In.getImageableHeight()/printableSize.getHeight();
		    if (relativeScaling) {
		    	sx = sy = Math.min(sx, sy);
		    }
		    g2.scale(sx, sy);
		    container.print(g2);
		    return Printable.PAGE_EXISTS;
		}
		
	}
	/**
	 * One laid-out page held as three parallel lists; index i in each describes one drawn run
	 * (characters, font and baseline point). currIndx is a cursor that print moves with reset and
	 * advance. The getters throw on an empty page, so the pageables store only pages that have at
	 * least one run.
	 */
	public static class PageInfo {
		/**
		 * A run is either one character or the whole shared tab array; the arrays are stored as
		 * given, not copied.
		 */
		ArrayList<char[]> charArrays = new ArrayList<char[]>();
		ArrayList<Font> fonts = new ArrayList<Font>();
		ArrayList<Point> points = new ArrayList<Point>();
		int currIndx = 0;
		/**
		 * posY is a baseline, because Graphics.drawChars draws at a baseline y.
		 */
		public void addChars(char[] charArray, Font font, int posX, int posY) {
			addChars(charArray, font, new Point(posX, posY));
		}
		public void addChars(char[] charArray, Font font, Point point) {
			charArrays.add(charArray);
			fonts.add(font);
			points.add(point);
		}
		public int getSize() {
			return charArrays.size();
		}
		public void reset() {
			currIndx = 0;
		}
		/**
		 * Moves the cursor forward and reports whether it still points at a run, which ends the
		 * print loop's do-while after the last run.
		 */
		public boolean advance() {
			return (++currIndx < charArrays.size());
		}
		public char[] getCharArray() {
			return charArrays.get(currIndx);
		}
		public Font getFont() {
			return fonts.get(currIndx);
		}
		public Point getPoint() {
			return points.get(currIndx);
		}
	}
	/**
	 * @see PageInfo
	 * @see Pageable
	 * @see Printable
	 */
	public static class StringPageable implements Pageable, Printable {
		/**
		 * Pages laid out once in the constructor; print only replays them.
		 */
		private ArrayList<PageInfo> pages = new ArrayList<PageInfo>();
		private PageFormat pf;
		
		/**
		 * Splits the text at '\n', wraps lines that are too wide, and starts a new page when the
		 * next line would pass the bottom. Layout uses pjOwner's font metrics and pfIn's imageable
		 * area, and each glyph's absolute position is stored. A trailing "\n" adds no blank line,
		 * because the text after it is empty.
		 */
		public StringPageable(String strgIn, PageFormat pfIn,
				Font strgFont, int numSpacesPerTab, Component pjOwner) {
			
			String strg = "";
			String strgFront = "";
			String strgEnd = strgIn;
			pf = pfIn;
			FontMetrics fontMetrics = pjOwner.getFontMetrics(strgFont);
			// Every tab becomes this one shared array of spaces and is measured and drawn as a
			// unit. A negative numSpacesPerTab throws, and zero makes tabs draw nothing.
			char[] tabSpaces = new char[numSpacesPerTab];
			int i;
			for (i = 0; i < numSpacesPerTab; i++) tabSpaces[i] = ' ';
			
			// The first baseline sits maxAscent below the top of the imageable area, so the
			// tallest glyph in the font still fits.
			int maxAscent = fontMetrics.getMaxAscent();
			int contentWidth =  (int)pf.getImageableWidth(), 
			contentHeight =  (int)pf.getImageableHeight(),
			contentUpperLeftX = (int)pf.getImageableX(),
			contentUpperLeftY = (int)pf.getImageableY();
			
			// Outer loop: one PageInfo per pass. It runs until both the unread text (strgEnd) and
			// the leftover part of a line split by a page break (strg) are empty.
			while (!(strgEnd.equals("") && strg.equals(""))) {
				PageInfo pageInfo = new PageInfo();
				boolean pageDone = false;
				
				int posX = contentUpperLeftX,
				posY = contentUpperLeftY + maxAscent,
				lengthX = 0,
				lengthY = 0;

				// Inner loop: one source line per pass, with wrapping. It leaves early when the
				// page fills, keeping the unprinted tail in strg for the next page.
				while (!(strgEnd.equals("") && strg.equals(""))) {
					
					// A new source line is read only when nothing is left over from the previous
					// page.
					if (strg.equals("")) {
						if ((i = strgEnd.indexOf((int)'\n')) != -1) {
							strgFront = strgEnd.substring(0, i);
							if (i + 1 < strgEnd.length()) strgEnd = strgEnd.substring(i+1, strgEnd.length());
							else strgEnd = "";
						}
						else {
							strgFront = strgEnd;
							strgEnd = "";
						}
						strg = strgFront;
					}
								
					// lengthX and lengthY are the offsets from the page's first line; posX and
					// posY are the absolute drawing coordinates.
					if (strg.length() > 0) {

						for (i = 0; i < strg.length(); i++) {
							char[] charArray;

							if (strg.charAt(i) == '\t') {
								charArray = tabSpaces;
							}
							else {
								charArray = new char[1];
								charArray[0] = strg.charAt(i);
							}
							int lengthChars = fontMetrics.charsWidth(charArray, 0, charArray.length);
							
							int lengthXTmp = lengthX + lengthChars;
							// A run that would pass the right edge moves to the next line before
							// it is placed, so each wrap adds one line height.
							if (lengthXTmp > contentWidth) {
								posX = contentUpperLeftX;
								posY += fontMetrics.getHeight();
								lengthX = 0;
								lengthY += fontMetrics.getHeight();
							}											
							// A page holds lines while lengthY is at most contentHeight -
							// maxAscent. With height 648, ascent 12 and line height 15, lines at
							// lengthY 0 through 630 fit, which is 43 lines, and the line at 645
							// moves to the next page.
							if (lengthY > contentHeight - maxAscent) {
								strg =  strg.substring(i, strg.length());
								pageDone = true;
								break;
							}
							
							pageInfo.addChars(charArray, strgFont, posX, posY);

							posX += lengthChars;
							lengthX += lengthChars;
						}
					}
					else {
						// An empty line is stored as a single space, so it still takes one line
						// height and keeps later lines in place.
						char[] charArray;

						charArray = new char[1];
						charArray[0] = ' ';
						int lengthChars = fontMetrics.charsWidth(charArray, 0, charArray.length);

						int lengthXTmp = lengthX + lengthChars;
						if (lengthXTmp > contentWidth) {
							posX = contentUpperLeftX;
							posY += fontMetrics.getHeight();
							lengthX = 0;
							lengthY += fontMetrics.getHeight();
						}

						if (lengthY > contentHeight - maxAscent) {
							strg =  strg.substring(i, strg.length());
							pageDone = true;
						}
						
						if (!pageDone) {

							pageInfo.addChars(charArray, strgFont, posX, posY);

							posX += lengthChars;
							lengthX += lengthChars;
						}
					}

					if (pageDone) {
						break;
					}

					// The line is done: clear the leftover and move to the start of the next line.
					strg = "";
					posX = contentUpperLeftX;
					lengthX = 0;
					posY += fontMetrics.getHeight();
					lengthY += fontMetrics.getHeight();
					
				}
				// Pages that got no runs are dropped, so getNumberOfPages counts only pages with
				// something to draw.
				if (pageInfo.getSize() > 0) pages.add(pageInfo);
			}
		}
		/* (non-Javadoc)
		 * @see java.awt.print.Pageable#getNumberOfPages()
		 */
		public int getNumberOfPages() {
			return pages.size();
		}

		/* (non-Javadoc)
		 * @see java.awt.print.Pageable#getPageFormat(int)
		 */
		public PageFormat getPageFormat(int pIndx) {
			return pf;
		}

		/* (non-Javadoc)
		 * @see java.awt.print.Pageable#getPrintable(int)
		 */
		public Printable getPrintable(int pIndx) {
			return this;
		}

		/* (non-Javadoc)
		 * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
		 */
		public int print(Graphics g, PageFormat pf1In, int pIndx) throws PrinterException {
			// Indices outside the laid-out pages return NO_SUCH_PAGE, which ends printing.
			if (pIndx < 0 || pIndx >= pages.size()) return Printable.NO_SUCH_PAGE;
			Graphics2D g2 = (Graphics2D)g;
			PageInfo pageInfo = pages.get(pIndx);
			// The cursor is reset so the same page can be printed more than once, for example when
			// the printing system asks for a page again.
			pageInfo.reset();
			do {
				char[] charArray = pageInfo.getCharArray();
				Font font = pageInfo.getFont();
				Point point = pageInfo.getPoint();
				g2.setFont(font);
				// pf1In is not used; positions were fixed from the constructor's page format and
				// already include the imageable offsets.
				g2.drawChars(charArray, 0, charArray.length, point.x, point.y);
			} while (pageInfo.advance()); 
					
			return Printable.PAGE_EXISTS;
		}
		
	}
	/**
	 * @see PageInfo
	 * @see Pageable
	 * @see Printable
	 * @see StyledDocument
	 */
	public static class StyledDocumentPageable implements Pageable, Printable {

		private ArrayList<PageInfo> pages = new ArrayList<PageInfo>();
		private PageFormat pf;
		
		/**
		 * Follows StringPageable's layout, but reads the document's text and asks, for every
		 * character, for the font of the document element at its offset. Line wraps and line
		 * advances use the height of the font measured last.
		 */
		public StyledDocumentPageable(StyledDocument docIn, PageFormat pfIn, int numSpacesPerTab, Component pjOwner) {
			
			Font strgFont;
			FontMetrics fontMetrics = null;
			String strg = "";
			String strgFront = null;
			String strgEnd;
			// If the text cannot be read, the document is treated as empty and no pages are made.
			try {
				strgEnd = docIn.getText(0, docIn.getLength());
			} catch (Throwable t) {
				strgEnd = "";
			}
			pf = pfIn;
			char[] tabSpaces = new char[numSpacesPerTab];
			int i;
			for (i = 0; i < numSpacesPerTab; i++) tabSpaces[i] = ' ';
			
			int contentWidth =  (int)pf.getImageableWidth(), 
			contentHeight =  (int)pf.getImageableHeight(),
			contentUpperLeftX = (int)pf.getImageableX(),
			contentUpperLeftY = (int)pf.getImageableY();
			
			int docOffset = 0; 

			while (!(strgEnd.equals("") && strg.equals(""))) {
				PageInfo pageInfo = new PageInfo();
				boolean pageDone = false;
				int j, maxAscent = 0;
				AttributeSet style;
				
				// Before each page, fonts are sampled from docOffset onward for as many characters
				// as the next line in strgEnd holds. The largest ascent found sets the first
				// baseline; for an empty line, the paragraph font at docOffset is used.
				i = strgEnd.indexOf((int)'\n');
				if (i == -1) i = strgEnd.length();
				if (i > 0) {
					for (j = 0; j < i; j++) {
						style = docIn.getCharacterElement(docOffset + j).getAttributes();
						strgFont = docIn.getFont(style);
						fontMetrics = pjOwner.getFontMetrics(strgFont);
						maxAscent = Math.max(maxAscent, fontMetrics.getMaxAscent());
					}
				}
				else {
					style = docIn.getParagraphElement(docOffset).getAttributes();
					strgFont = docIn.getFont(style);
					fontMetrics = pjOwner.getFontMetrics(strgFont);
					maxAscent = Math.max(maxAscent, fontMetrics.getMaxAscent());
				}
				
				int posX = contentUpperLeftX,
				posY = contentUpperLeftY + maxAscent,
				lengthX = 0,
				lengthY = 0;

				while (!(strgEnd.equals("") && strg.equals(""))) {

					if (strg.equals("")) {
						// docOffset is the document offset of strgFront's first character. Moving
						// to the next line adds the previous line's length plus one for the '\n'.
						// The offset is not advanced before the first line is read, so the first
						// line keeps offset 0.
						if (strgFront != null) docOffset += strgFront.length() + 1;
						if ((i = strgEnd.indexOf((int)'\n')) != -1) {
							strgFront = strgEnd.substring(0, i);
							if (i + 1 < strgEnd.length()) strgEnd = strgEnd.substring(i+1, strgEnd.length());
							else strgEnd = "";
						}
						else {
							strgFront = strgEnd;
							strgEnd = "";
						}
						strg = strgFront;
					}

					if (strg.length() > 0) {

						for (i = 0; i < strg.length(); i++) {
							
							// strg can be the tail of strgFront left over from a page break, so
							// the skipped prefix length is added. With docOffset 40, strgFront
							// "hello world" and strg "world", i=0 maps to 40 + 11 - 5 + 0 = 46,
							// the 'w'.
							style = docIn.getCharacterElement(docOffset + strgFront.length() - strg.length() + i).getAttributes();
							strgFont = docIn.getFont(style);
							fontMetrics = pjOwner.getFontMetrics(strgFont);
							
							char[] charArray;

							if (strg.charAt(i) == '\t') {
								charArray = tabSpaces;
							}
							else {
								charArray = new char[1];
								charArray[0] = strg.charAt(i);
							}
							int lengthChars = fontMetrics.charsWidth(charArray, 0, charArray.length);
							
							int lengthXTmp = lengthX + lengthChars;
							if (lengthXTmp > contentWidth) {
								posX = contentUpperLeftX;
								posY += fontMetrics.getHeight();
								lengthX = 0;
								lengthY += fontMetrics.getHeight();
							}											
							if (lengthY > contentHeight - maxAscent) {
								strg =  strg.substring(i, strg.length());
								pageDone = true;
								break;
							}
							
							pageInfo.addChars(charArray, strgFont, posX, posY);

							posX += lengthChars;
							lengthX += lengthChars;
						}
					}
					else {
						// An empty line has no characters, so the placeholder space is measured in
						// the paragraph's font at docOffset.
						style = docIn.getParagraphElement(docOffset).getAttributes();
						strgFont = docIn.getFont(style);
						fontMetrics = pjOwner.getFontMetrics(strgFont);
						char[] charArray;

						charArray = new char[1];
						charArray[0] = ' ';
						int lengthChars = fontMetrics.charsWidth(charArray, 0, charArray.length);

						int lengthXTmp = lengthX + lengthChars;
						if (lengthXTmp > contentWidth) {
							posX = contentUpperLeftX;
							posY += fontMetrics.getHeight();
							lengthX = 0;
							lengthY += fontMetrics.getHeight();
						}

						if (lengthY > contentHeight - maxAscent) {
							strg =  strg.substring(i, strg.length());
							pageDone = true;
							break;
						}
						
						if (!pageDone) {

							pageInfo.addChars(charArray, strgFont, posX, posY);

							posX += lengthChars;
							lengthX += lengthChars;
						}
					}

					if (pageDone) {
						break;
					}

					strg = "";
					posX = contentUpperLeftX;
					lengthX = 0;
					// The line advance uses the last font measured, which is the font of the
					// line's last character. fontMetrics is null only while nothing has been
					// measured.
					if (fontMetrics != null) {
						posY += fontMetrics.getHeight();
						lengthY += fontMetrics.getHeight();
					}
					
				}
				// As in StringPageable, only pages holding at least one run are kept.
				if (pageInfo.getSize() > 0) pages.add(pageInfo);
			}
		}
		/* (non-Javadoc)
		 * @see java.awt.print.Pageable#getNumberOfPages()
		 */
		public int getNumberOfPages() {
			return pages.size();
		}

		/* (non-Javadoc)
		 * @see java.awt.print.Pageable#getPageFormat(int)
		 */
		public PageFormat getPageFormat(int pIndx) {
			return pf;
		}

		/* (non-Javadoc)
		 * @see java.awt.print.Pageable#getPrintable(int)
		 */
		public Printable getPrintable(int pIndx) {
			return this;
		}

		/* (non-Javadoc)
		 * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
		 */
		public int print(Graphics g, PageFormat pf1In, int pIndx) throws PrinterException {
			// Replays the stored runs as StringPageable does; each run carries its own font, so
			// mixed styles print as laid out.
			if (pIndx < 0 || pIndx >= pages.size()) return Printable.NO_SUCH_PAGE;
			Graphics2D g2 = (Graphics2D)g;
			PageInfo pageInfo = pages.get(pIndx);
			pageInfo.reset();
			do {
				char[] charArray = pageInfo.getCharArray();
				Font font = pageInfo.getFont();
				Point point = pageInfo.getPoint();
				g2.setFont(font);
				g2.drawChars(charArray, 0, charArray.length, point.x, point.y);
			} while (pageInfo.advance()); 
			
			return Printable.PAGE_EXISTS;
		}
		
	}
}
