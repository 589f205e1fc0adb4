/*
 * Builds the wizard's opening panel: a bordered title, an introductory paragraph and three rows,
 * each pairing a bold step label with a read-only wrapping text area, all coloured from the theme
 * given to the constructor. The constructor runs initComponents once. That method creates every
 * component and places it on a two-column GridBagLayout, then widens the panel's forward focus
 * keys. Nothing changes after construction, and the panel keeps no state beyond its children.
 */
package com.solralia.fileconverter.wizard.gui;

import com.solralia.fileconverter.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class FileConverterWelcomeScreen extends JPanel {

	private JLabel title;
	private JTextArea educationalText;
	private JLabel step1;
	private JLabel step2;
	private JLabel step3;
	private JTextArea step1Details;
	private JTextArea step2Details;
	private JTextArea step3Details;

	/**
	 * Lays out all children before the panel is shown; the repaint that follows only requests a
	 * fresh paint and does not alter the layout.
	 */
	public FileConverterWelcomeScreen(Constants.COLOR_THEME theme) {
		initComponents(theme);
		repaint();
	}

	private void initComponents(Constants.COLOR_THEME theme) {

		title = new JLabel();
		educationalText = new JTextArea();
		step1 = new JLabel();
		step2 = new JLabel();
		step3 = new JLabel();
		step1Details = new JTextArea();
		step2Details = new JTextArea();
		step3Details = new JTextArea();

		// Reused for every add call, but each call gets a newly built constraints object, so
		// settings from one cell never carry into the next.
		GridBagConstraints gbc = null;

		setLayout(new GridBagLayout());

		// The panel and every child share one background and foreground, so the read-only text
		// areas match the panel around them.
		setBackground(theme.panelBackGround);
		setForeground(theme.panelForeGround);

		// The step labels use the same bold 11-point font.
		title.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Welcome to the File Conversion Wizard");
		title.setBorder(BorderFactory.createEtchedBorder());
		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);

		// The title sits in row 0 across both columns. Its weightx of .25 is the only nonzero
		// horizontal weight in the grid, so it is what lets the columns take extra width. Every
		// weighty is zero, so the rows keep their preferred heights.
		gbc = new GridBagConstraints(0, 0, 2, 1, .25, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 20, 0, 20), 0, 0);
		add(title, gbc);

		educationalText.setBackground(theme.panelBackGround);
		educationalText.setForeground(theme.panelForeGround);
		// Fifty columns by five rows sets the preferred size GridBagLayout works from, and word
		// wrapping keeps long sentences inside that width.
		educationalText.setColumns(50);
		educationalText.setEditable(false);
		educationalText.setLineWrap(true);
		educationalText.setRows(5);
		educationalText.setText("This wizard walks you step-by-step to convert files from one format to another. In this wizard you will:");
		educationalText.setWrapStyleWord(true);
		educationalText.setAutoscrolls(false);

		// Row 1 also spans both columns; rows 2 to 4 then split into a step label in column 0 and
		// its details in column 1.
		gbc = new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 20), 0, 0);
		add(educationalText, gbc);

		step1.setBackground(theme.panelBackGround);
		step1.setForeground(theme.panelForeGround);
		step1.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		step1.setText("* Step 1 - ");

		gbc = new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 20), 0, 0);
		add(step1, gbc);

		step1Details.setBackground(theme.panelBackGround);
		step1Details.setForeground(theme.panelForeGround);
		step1Details.setColumns(50);
		step1Details.setEditable(false);
		step1Details.setLineWrap(true);
		step1Details.setRows(5);
		step1Details.setText("Select the files to be converted");
		step1Details.setWrapStyleWord(true);
		step1Details.setAutoscrolls(false);

		gbc = new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 20), 0, 0);
		add(step1Details, gbc);

		step2.setBackground(theme.panelBackGround);
		step2.setForeground(theme.panelForeGround);
		step2.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		step2.setText("* Step 2 -");

		gbc = new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 20), 0, 0);
		add(step2, gbc);

		step2Details.setBackground(theme.panelBackGround);
		step2Details.setForeground(theme.panelForeGround);
		step2Details.setColumns(50);
		step2Details.setEditable(false);
		step2Details.setLineWrap(true);
		step2Details.setRows(5);
		step2Details.setText("Select the file format and the directory for the converted files");
		step2Details.setWrapStyleWord(true);
		step2Details.setAutoscrolls(false);

		gbc = new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 20), 0, 0);
		add(step2Details, gbc);

		step3.setBackground(theme.panelBackGround);
		step3.setForeground(theme.panelForeGround);
		step3.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		step3.setText("* Step 3 -");

		// Only the last row gets a bottom inset of 10, leaving a margin under the final step.
		gbc = new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 10, 20), 0, 0);
		add(step3, gbc);

		step3Details.setBackground(theme.panelBackGround);
		step3Details.setForeground(theme.panelForeGround);
		step3Details.setColumns(50);
		step3Details.setEditable(false);
		step3Details.setLineWrap(true);
		step3Details.setRows(5);
		step3Details.setText("Instruct the file converter to convert selected files to the selected format and save them in the selected directory");
		step3Details.setWrapStyleWord(true);
		step3Details.setAutoscrolls(false);

		gbc = new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 10, 20), 0, 0);
		add(step3Details, gbc);

		// Enter also moves focus forward
		Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		// The set returned for the panel cannot be changed in place, so it is copied. Tab and the
		// other existing keys stay in the copy, and plain Enter with no modifiers is added.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		// The new set applies to this panel and to any child that has not set its own forward
		// keys.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

	}
}
