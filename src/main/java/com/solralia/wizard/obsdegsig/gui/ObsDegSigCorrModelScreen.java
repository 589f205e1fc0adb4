/*
 * Builds the panel where the user picks one correlation model for a composite observed signal. The
 * constructor stores the parent frame, then calls initComponents to build and lay out the widgets,
 * then calls populate to fill them. That order is required because populate appends to the
 * educational text and installs a new combo model on the combo box that initComponents created.
 * The combo lists only correlation models that own at least one observed signal, sorted by their
 * toString text. getCorrModel reads the current selection back from that model.
 */
package com.solralia.wizard.obsdegsig.gui;

import com.solralia.core.ObservedSignal;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Project;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Wizard screen for selecting the correlation model of an observed degradation signal.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ObsDegSigCorrModelScreen extends JPanel {

	private JLabel title;

	private JLabel helpImage;

	private JTextArea educationalText;

	private JComboBox corrModelList;
	
	// Owner frame passed to each HelpDialog opened from the help icon.
	private JFrame parent;

    // Created in populate rather than initComponents; getCorrModel reads the selection from it.
    private DefaultComboBoxModel corrModelListModel;
    
	public ObsDegSigCorrModelScreen(Project model, CorrelationModel dos, CompositeObservedSignal cos, JFrame parent, Constants.COLOR_THEME theme) {

		super();
		
		this.parent = parent;

		initComponents(theme);

		populate(model, dos, cos);
	}

	/**
	 * Initialize UI components.
	 *
	 * @param theme the theme
	 */
	private void initComponents(Constants.COLOR_THEME theme) {

		title = new JLabel();

		helpImage = new JLabel();

		corrModelList = new JComboBox();

		educationalText = new JTextArea();

        helpImage = new JLabel (new ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
        helpImage.setToolTipText("Help");
        helpImage.setToolTipText("Help");
        // A final local lets the anonymous mouse listener below use the theme.
        final Constants.COLOR_THEME helpTheme = theme;
		helpImage.addMouseListener(new MouseAdapter() {

        	// Each mouse release on the help icon opens a new HelpDialog owned by the parent
        	// frame.
        	public void mouseReleased(MouseEvent e) {
        		String helpText = "Correlation Model for Observed Degradation Signal: An observed degradation signal can contain an observed value from one correlation model.";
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
		title.setText("Step 2 - Define Degradation Signal Correlation Model");
		title.setBorder(BorderFactory.createEtchedBorder());
		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);
		// Title and help icon both take cell (0,0) across two columns; the title's side insets of
		// 50 keep it centred.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 50, 0, 50), 0, 0);
		add(title, gbc);

		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);
		// The 480-pixel left inset pushes the help icon to the right of the shared first cell, so
		// it sits beside the title instead of on its own row.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 480, 10, 10), 0, 0);
		add(helpImage, gbc);

		educationalText.setBackground(UIManager.getDefaults().getColor("Button.background"));
		educationalText.setColumns(20);
		educationalText.setEditable(false);
		educationalText.setLineWrap(true);
		educationalText.setRows(2);
		// This is only a prefix: populate appends the signal's name, which is why it ends with a
		// space.
		educationalText.setText("Please select the correlation model to select observed signal for ");
		educationalText.setWrapStyleWord(true);
		educationalText.setAutoscrolls(false);
		educationalText.setBackground(theme.panelBackGround);
		educationalText.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(10, 50, 5, 20), 0, 0);
		add(educationalText, gbc);

		corrModelList.setBackground(theme.editableComponentBackGround);
		corrModelList.setForeground(theme.editableComponentForeGround);
		// Weights of 1.0 make this row and column absorb spare space; the 250-pixel right inset
		// keeps the combo narrow.
		gbc = new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 50, 5, 250), 0, 2);
		add(corrModelList, gbc);

		//
		// Make 'ENTER' key do same as TAB key
		// Captures ENTER Key in forward keys Set
		//
		Set<AWTKeyStroke> forwardKeys = this.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		// The set returned by getFocusTraversalKeys cannot be modified, so a copy is extended and
		// installed instead.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		// KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS as the 1st argument.
		this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
	}

	/**
	 * Gets the correlation model.
	 *
	 * @return the corr model
	 */
    public CorrelationModel getCorrModel() {
    	// Returns null only when the model holds no element and nothing was preselected.
    	return ((CorrelationModel) corrModelListModel.getSelectedItem());
    }
	
	/**
	 * Populate UI panel components with the values.
	 *
	 * @param model the model
	 * @param dos the preselected correlation model, may be null
	 * @param cos the composite observed signal
	 */
	private void populate(Project model, CorrelationModel dos, CompositeObservedSignal cos) {

		educationalText.setText(educationalText.getText() + cos.getName());

		ArrayList<ObservedSignal> signals = cos.getSignals();

		// A model passed in by the caller takes priority over one derived from the signal.
		CorrelationModel selectedCorrModel = dos;

		//
		// Select the correlation model in the list
		//
		if (selectedCorrModel == null && signals.size() > 0) {

			// With no preselection, the model that owns the first observed signal already in the
			// composite is used; an empty signal list leaves the selection null.
			selectedCorrModel = UserToolkit.getParent(CorrelationModel.class, signals.get(0));
		}

		ArrayList<CorrelationModel> corrModels = model.getCorrModelManager().getElements();

		// Sorts by toString, so the combo shows models in alphabetical order of their display
		// text.
		Collections.sort(corrModels, new Comparator<CorrelationModel>() {

			public int compare(CorrelationModel cm1, CorrelationModel cm2) {
				return cm1.toString().compareTo(cm2.toString());
			}
		});

        corrModelListModel = new DefaultComboBoxModel();

		for (CorrelationModel corrModel : corrModels) {

			//
			// Use only those correlation models that have one or more observed signals
			//
			if (corrModel.getObsSignalManager().getElements().size() > 0) {

				// When no model was chosen, DefaultComboBoxModel selects the first element added;
				// for models Alpha (0 signals), Beta (2) and Gamma (1), only Beta and Gamma are
				// added, and Beta becomes the default.
				corrModelListModel.addElement(corrModel);
			}
		}

		if (selectedCorrModel != null) {
			// Replaces the first-added default selection with the preselected or derived model.
			corrModelListModel.setSelectedItem(selectedCorrModel);
		}
		// The model is installed only after it is filled and its selection is set.
		corrModelList.setModel(corrModelListModel);
	}
}
