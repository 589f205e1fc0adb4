/*
 * Shows the second wizard step, where the user picks the correlation model whose residual signals
 * make up a composite residual degradation signal. The constructor lays out a title, a help icon
 * that opens a dialog, an explanatory text and a combo box, and then fills the combo box. Models
 * are sorted by their string form and kept only if some enabled phase holds at least one
 * prediction model, and one of them is preselected. The wizard reads the choice back through
 * getCorrModel once construction is done.
 */
package com.solralia.wizard.resdegsig.gui;

import com.solralia.core.ResidualSignal;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.CompositeResidualSignal;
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

public class ResDegSigCorrModelScreen extends JPanel {
	private JLabel title;
	private JLabel helpImage;
	private JTextArea educationalText;
	private JComboBox corrModelList;
	private JFrame parent;
	private DefaultComboBoxModel corrModelListModel;

	/**
	 * correlationModel is the model to preselect and may be null; in that case populate falls back
	 * to the parent correlation model of the composite's first signal.
	 */
	public ResDegSigCorrModelScreen(Project model,
			CorrelationModel correlationModel,
			CompositeResidualSignal compPredSig, JFrame parent, Constants.COLOR_THEME theme) {
		this.parent = parent;
		initComponents(theme);
		populate(model, correlationModel, compPredSig);
	}

	private void initComponents(final Constants.COLOR_THEME theme) {
		title = new JLabel();
		helpImage = new JLabel();
		corrModelList = new JComboBox();
		educationalText = new JTextArea();
		GridBagConstraints gbc = null;

		helpImage = new JLabel(
				new ImageIcon(
						getClass()
								.getResource(
										"/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		helpImage.setToolTipText("Help");
		final Constants.COLOR_THEME th = theme;
		// A new HelpDialog owned by the parent frame is built and shown on every mouse release
		// over the icon.
		helpImage.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				String helpText = "Correlation Model for Residual Degradation Signal: A residual degradation signal can contain residuals for an observed value from the same correlation model.";
				HelpDialog hlpDialog = new HelpDialog(parent, helpText, th);
				hlpDialog.setVisible(true);
			}
		});

		setLayout(new GridBagLayout());
		setBackground(theme.panelBackGround);
		setForeground(theme.panelForeGround);

		title.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Step 2 - Define Degradation Signal Correlation Model");
		title.setBorder(BorderFactory.createEtchedBorder());
		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
				new Insets(15, 50, 0, 50), 0, 0);
		add(title, gbc);

		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);

		// The icon shares the title's grid cell; the 480-pixel left inset pushes it to the right
		// of the centred title instead of giving it a column of its own.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
				new Insets(15, 480, 10, 10), 0, 0);
		add(helpImage, gbc);

		educationalText.setBackground(UIManager.getDefaults().getColor(
				"Button.background"));
		educationalText.setColumns(20);
		educationalText.setEditable(false);
		educationalText.setLineWrap(true);
		educationalText.setRows(2);
		// The sentence deliberately ends in "for " because populate appends the composite signal's
		// name to it; a null name would be appended as the text "null".
		educationalText
				.setText("Please select the correlation model to select residual signals for ");
		educationalText.setWrapStyleWord(true);
		educationalText.setAutoscrolls(false);
		educationalText.setBackground(theme.panelBackGround);
		educationalText.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(10, 50, 5, 20), 0, 0);
		add(educationalText, gbc);

		corrModelList.setBackground(theme.editableComponentBackGround);
		corrModelList.setForeground(theme.editableComponentForeGround);

		// Column 1 of row 2 with both weights 1, so spare panel space goes to this row and the box
		// stays anchored at its top; the 250-pixel right inset keeps it narrow.
		gbc = new GridBagConstraints(1, 2, 1, 1, 1, 1, GridBagConstraints.PAGE_START,
				GridBagConstraints.HORIZONTAL, new Insets(10, 50, 5, 250), 0, 2);
		add(corrModelList, gbc);

		// make the Enter key work like the TAB key
		Set<AWTKeyStroke> forwardKeys = this
				.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		// getFocusTraversalKeys returns an unmodifiable set, so the keys are copied before Enter
		// is added; descendants that set no keys of their own inherit the new set.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(
				forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		this.setFocusTraversalKeys(
				KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

	}

	/**
	 * Returns null when no model passed the filter. DefaultComboBoxModel selects the first entry
	 * as it is added, so with no preselection the alphabetically first offered model is returned.
	 * A preselected model stays selected even if the filter left it out, because the model does
	 * not check membership.
	 */
	public CorrelationModel getCorrModel() {
		return (CorrelationModel) corrModelListModel.getSelectedItem();
	}

	private void populate(Project model,
			final CorrelationModel correlationModel,
			final CompositeResidualSignal compResSig) {
		educationalText.setText(educationalText.getText()
				+ compResSig.getName());

		ArrayList<ResidualSignal> predSigs = compResSig.getSignals();
		// With no given model and a non-empty composite, the first signal's enclosing
		// CorrelationModel, as found by UserToolkit.getParent, becomes the preselection; an empty
		// composite keeps the default selection.
		CorrelationModel existingCorrModel = correlationModel;
		if (existingCorrModel == null && predSigs.size() > 0) {
			existingCorrModel = UserToolkit.getParent(
					CorrelationModel.class, predSigs.get(0));
		}

		ArrayList<CorrelationModel> corrModels = model
				.getCorrModelManager().getElements();
		// Orders by toString, so entries read alphabetically by their displayed label using
		// case-sensitive String ordering.
		Collections.sort(corrModels, new Comparator<CorrelationModel>() {
			public int compare(CorrelationModel cm1, CorrelationModel cm2) {
				return cm1.toString().compareTo(cm2.toString());
			}
		});

		// only offer correlation models with an enabled phase that has prediction models
		corrModelListModel = new DefaultComboBoxModel();
		// Example: a model with one disabled phase holding three prediction models and one enabled
		// phase holding none is skipped; adding one prediction model to the enabled phase makes it
		// appear. The inner loop keeps scanning after a match, which does not change the outcome.
		for (CorrelationModel corrModel : corrModels) {
			boolean predModelFound = false;

			for (Phase phase : corrModel.getPhaseManager()
					.getElements()) {
				if (!phase.isEnabled())
					continue;

				if (phase.getPredModelManager()
						.getElements().size() > 0) {
					predModelFound = true;
				}
			}
			if (predModelFound) {
				corrModelListModel.addElement(corrModel);
			}
		}

		if (existingCorrModel != null) {
			corrModelListModel.setSelectedItem(existingCorrModel);
		}

		// Attaching the filled model makes the combo box show its entries together with the
		// selection chosen above.
		corrModelList.setModel(corrModelListModel);
	}
}
