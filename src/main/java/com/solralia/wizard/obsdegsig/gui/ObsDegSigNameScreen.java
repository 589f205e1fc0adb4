/*
 * Builds the first wizard step: a text field for the observed degradation signal's name, and a
 * list of the names of the project's other degradation signals. The constructor runs
 * initComponents to create and lay out the widgets, then populate to fill them. populate prefills
 * the field with the composite signal's current name and fills the list with every other
 * degradation signal name in sorted order. When no names remain, the list and its label are
 * hidden. Pressing ENTER moves focus forward like TAB, and focus given to the panel goes to the
 * name field. getSigName returns the typed name with its ends trimmed.
 */
package com.solralia.wizard.obsdegsig.gui;

import com.solralia.core.TextFieldFocusListener;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Wizard screen for naming an observed degradation signal.
 */
public class ObsDegSigNameScreen extends JPanel {

	private JLabel title;

	private JLabel helpImage;

	private JLabel sigNameLabel;

	private JLabel existingSigsLabel;

	private JTextArea educationalText;

	private JTextField sigName;

	/**
	 * Owner frame passed to each HelpDialog opened from the help icon.
	 */
	private JFrame parent;

	private JList existingSigs;

	private JScrollPane exisitingSigsPane;

	/**
	 * Backs the existingSigs list, so names added in populateExistingSigList show up without
	 * rebuilding the list.
	 */
	private DefaultListModel existingSigsListModel;

	public ObsDegSigNameScreen(Project model, CompositeObservedSignal cos, JFrame parent, Constants.COLOR_THEME theme) {

		super();

		this.parent = parent;

		initComponents(theme);

		populate(model, cos);
	}

	/**
	 * Initialize UI components.
	 *
	 * @param theme the theme
	 */
	private void initComponents(Constants.COLOR_THEME theme) {

		title = new JLabel();

		helpImage = new JLabel();

		sigNameLabel = new JLabel();

		existingSigsLabel = new JLabel();

		sigName = new JTextField();
		sigName.addFocusListener(new TextFieldFocusListener(sigName));

		educationalText = new JTextArea();

		existingSigsListModel = new DefaultListModel();

		existingSigs = new JList(existingSigsListModel);

		exisitingSigsPane = new JScrollPane();

		helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		helpImage.setToolTipText("Help");

		// A final local lets the anonymous mouse listener below use the theme.
		final Constants.COLOR_THEME helpTheme = theme;
		helpImage.addMouseListener(new MouseAdapter() {

			public void mouseReleased(MouseEvent e) {
				String helpText = "Observed Degradation Signal:  An observed value that can be used as a degradation indicator to be used by a prognostic model.";
				(new HelpDialog(parent, helpText, helpTheme)).setVisible(true);
			}
		});

		GridBagConstraints gbc = null;

		//
		// Initialize the panel
		//
		setLayout(new GridBagLayout());
		
		setBackground(theme.panelBackGround);
		setForeground(theme.panelForeGround);

		//
		// Add components
		//
		title.setFont(new Font("Tahoma", Font.BOLD, 11));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Step 1 - Define Degradation Signal Name");
		title.setBorder(BorderFactory.createEtchedBorder());

		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);

		// Title and help icon share cell (0,0); the help icon's 480-pixel left inset places it to
		// the right of the centred title.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 50, 0, 75), 0, 0);
		add(title, gbc);

		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 480, 0, 10), 0, 0);
		add(helpImage, gbc);

		educationalText.setBackground(theme.panelBackGround);
		educationalText.setForeground(theme.panelForeGround);
		educationalText.setColumns(20);
		educationalText.setEditable(false);
		educationalText.setLineWrap(true);
		educationalText.setRows(2);
		educationalText.setText("Please specify a unique name for the observed degradation signal");
		educationalText.setWrapStyleWord(true);
		educationalText.setAutoscrolls(false);
		gbc = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(10, 50, 5, 20), 0, 0);
		add(educationalText, gbc);

		sigNameLabel.setText("Degradation Signal Name");
		sigNameLabel.setBackground(theme.panelBackGround);
		sigNameLabel.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 50, 5, 10), 0, 0);
		add(sigNameLabel, gbc);

		sigName.setBackground(theme.editableComponentBackGround);
		sigName.setForeground(theme.editableComponentForeGround);

		// Row weights of 0.025 here and 0.5 for the list pane split spare height 1:20; with 210
		// extra pixels, the name row gets 10 and the list row gets 200.
		gbc = new GridBagConstraints(1, 2, 1, 1, 0.0, 0.025, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 50), 0, 0);
		add(sigName, gbc);

		existingSigsLabel.setText("Existing Signals");
		existingSigsLabel.setBackground(theme.panelBackGround);
		existingSigsLabel.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 50, 5, 10), 0, 0);
		add(existingSigsLabel, gbc);

		// Adding the list to the viewport makes it the scrolled view of the pane.
		exisitingSigsPane.getViewport().add(existingSigs);
		existingSigs.setBackground(theme.componentBackGround);
		existingSigs.setForeground(theme.componentForeGround);

		// BOTH fill lets the list pane grow in both directions to take most of the spare space.
		gbc = new GridBagConstraints(1, 3, 1, 1, 0.0, 0.5, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 0, 10, 50), 0, 0);
		add(exisitingSigsPane, gbc);

		//
		// Make 'ENTER' key do same as TAB key
		// Captures ENTER Key in forward keys Set
		//
		Set<AWTKeyStroke> forwardKeys = this.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		// The set returned by getFocusTraversalKeys cannot be modified, so a copy gains ENTER and
		// then replaces it.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

		// KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS as the 1st argument.
		this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

		// When the panel itself receives focus, focus moves to the name field and its text is
		// selected, so typing replaces the prefilled name.
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				sigName.requestFocus();
				sigName.selectAll();
			}
		});
	}

	/**
	 * Gets the signal name.
	 *
	 * @return the signal name
	 */
	public String getSigName() {
		// Surrounding spaces are dropped, so "  Pump A " becomes "Pump A" and an all-blank entry
		// becomes the empty string.
		return sigName.getText().trim();
	}

	/**
	 * Populate UI panel components with the values.
	 *
	 * @param model the model
	 * @param compPredSig the comp pred sig
	 */
	private void populate(Project model, CompositeObservedSignal compPredSig) {

		String name = compPredSig.getName();

		// A null name leaves the field empty.
		if (name != null) {
			sigName.setText(name);
		}

		populateExistingSigList(model, compPredSig);

		// Hides both the label and the pane when the list is empty, for example in a project with
		// no other degradation signals.
		if (existingSigsListModel.getSize() == 0) {

			existingSigsLabel.setVisible(false);

			exisitingSigsPane.setVisible(false);
		}
	}

	/**
	 * Populate existing sig list.
	 *
	 * @param model the model
	 * @param compPredSig the comp pred sig
	 */
	private void populateExistingSigList(Project model, CompositeObservedSignal compPredSig) {

		ArrayList<String> names = new ArrayList<String>();

		//
		// Make a list of all degradation signals
		//
		for (DegradationSignal sig : model.getDegSignalManager().getElements()) {
			names.add(sig.getName());
		}

		// ArrayList.remove(Object) drops only the first equal entry, so the signal's own name is
		// left out of the list when it is being renamed; if two signals share that name, one copy
		// stays.
		names.remove(compPredSig.getName());
		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(names);

		for (String name : names) {

			existingSigsListModel.addElement(name);
		}
	}
}
