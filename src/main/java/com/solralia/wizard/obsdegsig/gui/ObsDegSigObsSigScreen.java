/*
 * Builds the third wizard step: choosing one observed signal from a given correlation model, and
 * optionally turning on smoothing with a window size. The constructor runs initComponents to
 * create the widgets and the checkbox listener, then populate to load the values from the
 * composite signal. The listener keeps the window field enabled only while the checkbox is ticked.
 * populate sets the checkbox and the field from the composite signal and fills the combo with the
 * model's observed signals, sorted by toString. The getters read the choices back, and
 * getSmoothingWindowSize commits the field's text and returns it as a Short or null.
 */
package com.solralia.wizard.obsdegsig.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedSignal;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Project;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.text.NumberFormatter;

/**
 * The Class ObsDegSigObsSigScreen.
 */
@SuppressWarnings("serial")
public class ObsDegSigObsSigScreen extends JPanel {

	/** The title. */
	private JLabel title;

	/** The help image. */
	private JLabel helpImage;

	private JCheckBox enableSmoothingCheckBox;

	private JFormattedTextField smoothingWindowField;

	/** The educational text. */
	private JTextArea educationalText;

	/** The obs sig list editor. */
	private JComboBox obsSigListEditor;
	
	/**
	 * Owner frame passed to each HelpDialog opened from the help icon.
	 */
	private JFrame parent;

	public ObsDegSigObsSigScreen(Project model, CompositeObservedSignal cos, CorrelationModel corrModel, JFrame parent, Constants.COLOR_THEME theme) {

		super();

		this.parent = parent;

		initComponents(theme);

		populate(model, cos, corrModel);
	}

	/**
	 * Initialize UI components.
	 *
	 * @param theme the theme
	 */
	private void initComponents(Constants.COLOR_THEME theme) {

		title = new JLabel();

		helpImage = new JLabel();

		obsSigListEditor = new JComboBox();

		educationalText = new JTextArea();

		// Integer field bounded to 2 through 10000; its NumberFormatter is then set to allow
		// invalid edits, so bad text stays in the field and getSmoothingWindowSize screens it with
		// isEditValid.
		smoothingWindowField = GUIToolkit.getIntegerTextField("Window size between 2 and 10000", 2, 10000);
		
		((NumberFormatter) smoothingWindowField.getFormatter()).setAllowsInvalid(true);

		// The action listener keeps the window field enabled exactly when the checkbox is ticked.
		enableSmoothingCheckBox = GUIToolkit.getPrefCheckBox("Smooth Observations", "Smooth observed signal values", 
				new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (enableSmoothingCheckBox.isSelected()) {
					smoothingWindowField.setEnabled(true);
				}
				else {
					smoothingWindowField.setEnabled(false);
				}
			}
		});

		helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		helpImage.setToolTipText("Help");
		// A final local lets the anonymous mouse listener below use the theme.
		final Constants.COLOR_THEME helpTheme = theme;
		helpImage.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				String helpText = "Observed Signal for Observed Degradation Signal: An observed degradation signal can contain one observed signal";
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
		title.setText("Step 3 - Define Degradation Signal Observed Signal");
		title.setBorder(BorderFactory.createEtchedBorder());
		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 20, 0, 75), 0, 0);
		add(title, gbc);

		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);
		// Shares cell (0,0) with the title; the 480-pixel left inset places the help icon at the
		// right of that cell.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 480, 10, 10), 0, 0);
		add(helpImage, gbc);

		educationalText.setBackground(theme.panelBackGround);
		educationalText.setForeground(theme.panelForeGround);
		educationalText.setColumns(20);
		educationalText.setEditable(false);
		educationalText.setLineWrap(true);
		educationalText.setRows(2);
		educationalText.setText("Please select an observed signal for ");
		educationalText.setWrapStyleWord(true);
		educationalText.setAutoscrolls(false);
		gbc = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(10, 20, 5, 20), 0, 0);
		add(educationalText, gbc);

		obsSigListEditor.setBackground(theme.editableComponentBackGround);
		obsSigListEditor.setForeground(theme.editableComponentForeGround);
		// This row and the glue row at row 5 both have weighty 1.0, so spare height is split
		// evenly between them; PAGE_START keeps the combo at the top of its half.
		gbc = new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 50), 0, 2);
		add(obsSigListEditor, gbc);

		gbc = new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 50), 0, 0);
		add(enableSmoothingCheckBox, gbc);

		gbc = new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 350), 0, 0);
		// The 350-pixel right inset keeps the window field short next to the full-width combo.
		add(smoothingWindowField, gbc);

		gbc = new GridBagConstraints(1, 5, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		add(Box.createVerticalGlue(), gbc);
	}

	/**
	 * Gets the selected obs sig.
	 *
	 * @return the selected obs sig
	 */
	public ObservedSignal getObservedSignal() {
		// Returns null only when the model has no observed signals.
		return (ObservedSignal) obsSigListEditor.getSelectedItem();
	}

	public boolean isSmoothingEnabled() {
		return enableSmoothingCheckBox.isSelected();
	}

	/**
	 * Reads the window size whether or not the field is enabled; callers are expected to check
	 * isSmoothingEnabled first.
	 */
	public Short getSmoothingWindowSize() {

		// Text that does not parse as valid gives null before any commit is tried.
		if (!smoothingWindowField.isEditValid()) {
			return null;
		}

		try {
			// Commits the text to the field's value, so "250" becomes the value 250 and is
			// returned as (short) 250; the upper bound of 10000 fits in a short.
			smoothingWindowField.commitEdit();
		}
		catch (ParseException e) {
			return null;
		}

		Object nobj = smoothingWindowField.getValue();

		if (nobj != null && nobj instanceof Number) {
			return ((Number) nobj).shortValue();
		}

		return null;
	}

	/**
	 * Populate UI panel components with the values.
	 * 
	 * @param model
	 *            the model
	 * @param cos
	 *            the composite observed signal
	 * @param corrModel
	 *            the corr model
	 */
	private void populate(Project model, CompositeObservedSignal cos, CorrelationModel corrModel) {

		educationalText.setText(educationalText.getText() + cos.getName());

		enableSmoothingCheckBox.setSelected(cos.isSmoothingEnabled());

		// The stored window size is loaded only when smoothing is on; otherwise the field keeps
		// whatever initial value GUIToolkit gave it and stays disabled.
		if (cos.isSmoothingEnabled()) {

			smoothingWindowField.setEnabled(true);
			smoothingWindowField.setValue(new Integer(cos.getSmoothingWindowSize()));
		}
		else {
			smoothingWindowField.setEnabled(false);
		}

		ArrayList<ObservedSignal> obsSigs = corrModel.getObsSignalManager().getElements();

		// Sorts by toString, so signals appear in alphabetical order of their display text.
		Collections.sort(obsSigs, new Comparator<ObservedSignal>() {

			public int compare(ObservedSignal s1, ObservedSignal s2) {
				return s1.toString().compareTo(s2.toString());
			}
		});
		// A DefaultComboBoxModel built from a non-empty Vector selects its first element, so the
		// first sorted signal is the default choice.
		obsSigListEditor.setModel(new DefaultComboBoxModel(new Vector<ObservedSignal>(obsSigs)));

		if (cos.getSignals().size() > 0) {

			// The composite's first signal is preselected only if it belongs to this correlation
			// model; otherwise the first sorted signal stays selected.
			if (obsSigs.contains(cos.getSignals().get(0))) {

				obsSigListEditor.setSelectedItem(cos.getSignals().get(0));
			}
		}
	}
}
