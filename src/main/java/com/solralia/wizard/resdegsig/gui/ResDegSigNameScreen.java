/*
 * Shows the first wizard step, where the user names a composite residual degradation signal. The
 * constructor lays out a title, a help icon, an explanatory text, a name field and a scrollable
 * list of the project's other degradation signal names. It then fills the field with the signal's
 * current name and the list with the remaining names in sorted order, hiding the label and the
 * list when there are none. The wizard reads the trimmed entry through getSigName. When the panel
 * itself gains focus, focus moves into the name field with its text selected.
 */
package com.solralia.wizard.resdegsig.gui;

import com.solralia.core.TextFieldFocusListener;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositeResidualSignal;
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

public class ResDegSigNameScreen extends JPanel {
	private JLabel title;
	private JLabel helpImage;
	private JLabel sigNameLabel;
	private JLabel existingSigsLabel;
	private JTextArea educationalText;
	private JTextField sigName;
	private JFrame parent;
	private JList existingSigs;
	private JScrollPane exisitingSigsPane;
	private DefaultListModel existingSigsListModel;

	public ResDegSigNameScreen(Project model,
			CompositeResidualSignal compResSig, JFrame parent, Constants.COLOR_THEME theme) {
		this.parent = parent;
		initComponents(theme);
		populate(model, compResSig);
	}

	private void initComponents(final Constants.COLOR_THEME theme) {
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
				String helpText = "Residual Degradation Signal:  An aggregate of residuals for an observed value that can be used as a degradation indicator to be used by a prognostic model.";
				HelpDialog hlpDialog = new HelpDialog(parent, helpText, th);
				hlpDialog.setVisible(true);
			}
		});

		setLayout(new GridBagLayout());
		setBackground(theme.panelBackGround);
		setForeground(theme.panelForeGround);

		title.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Step 1 - Define Degradation Signal Name");
		title.setBorder(BorderFactory.createEtchedBorder());
		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
				new Insets(15, 50, 0, 75), 0, 0);
		add(title, gbc);

		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);

		// Same grid cell as the title; the 480-pixel left inset moves the icon to the right of the
		// title instead of giving it its own column.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
				new Insets(15, 480, 0, 10), 0, 0);
		add(helpImage, gbc);

		educationalText.setBackground(theme.panelBackGround);
		educationalText.setForeground(theme.panelForeGround);
		educationalText.setColumns(20);
		educationalText.setEditable(false);
		educationalText.setLineWrap(true);
		educationalText.setRows(2);
		educationalText
				.setText("Please specify a unique name for the residual degradation signal");
		educationalText.setWrapStyleWord(true);
		educationalText.setAutoscrolls(false);
		gbc = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(10, 50, 5, 20), 0, 0);
		add(educationalText, gbc);

		sigNameLabel.setText("Degradation Signal Name");
		sigNameLabel.setBackground(theme.panelBackGround);
		sigNameLabel.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE,
				new Insets(0, 50, 5, 10), 0, 0);
		add(sigNameLabel, gbc);

		sigName.setBackground(theme.editableComponentBackGround);
		sigName.setForeground(theme.editableComponentForeGround);
		// The small vertical weight of 0.025 lets the name row grow only slightly, leaving most
		// spare height to the list row, whose weight is 0.5.
		gbc = new GridBagConstraints(1, 2, 1, 1, 0.0, 0.025,
				GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 50), 0, 0);
		add(sigName, gbc);

		existingSigsLabel.setText("Existing Signals");
		existingSigsLabel.setBackground(theme.panelBackGround);
		existingSigsLabel.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
				new Insets(5, 50, 5, 10), 0, 0);
		add(existingSigsLabel, gbc);

		// Adding to the viewport makes the list the scroll pane's view, so a long list of names
		// scrolls instead of stretching the panel.
		exisitingSigsPane.getViewport().add(existingSigs);

		existingSigs.setBackground(theme.componentBackGround);
		existingSigs.setForeground(theme.componentForeGround);

		// Fill BOTH together with the larger vertical weight lets the list area take most of the
		// extra space below the name field.
		gbc = new GridBagConstraints(1, 3, 1, 1, 0, 0.5,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0,
						0, 10, 50), 0, 0);
		add(exisitingSigsPane, gbc);

		// make the Enter key work like the TAB key
		Set<AWTKeyStroke> forwardKeys = this
				.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		// getFocusTraversalKeys returns an unmodifiable set, so it is copied before Enter is
		// added; children that set no keys of their own inherit the result.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(
				forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		this.setFocusTraversalKeys(
				KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

		// when this gains focus, make sure the child textfield also gains
		// focus.
		this.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				sigName.requestFocus();
				// Selecting all the text means typing replaces the prefilled name instead of
				// appending to it.
				sigName.selectAll();
			}
		});
	}

	/**
	 * Surrounding whitespace is dropped, so "  Wear  " comes back as "Wear" and a blank field
	 * yields an empty string; this method does not compare the name with the existing ones.
	 */
	public String getSigName() {
		return sigName.getText().trim();
	}

	private void populate(Project model,
			final CompositeResidualSignal compResSig) {
		String name = compResSig.getName();
		// A null name leaves the field empty; otherwise the current name is shown for editing.
		if (name != null) {
			sigName.setText(name);
		}

		populateExistingSigList(model, compResSig);

		// GridBagLayout lays out only visible components, so hiding both collapses row 3 when the
		// project has no other signal names.
		if (existingSigsListModel.getSize() == 0) {
			existingSigsLabel.setVisible(false);
			exisitingSigsPane.setVisible(false);
		}
	}

	/**
	 * The unchecked warning comes from adding Strings to the raw DefaultListModel.
	 */
	@SuppressWarnings("unchecked")
	private void populateExistingSigList(Project model,
			CompositeResidualSignal compResSig) {
		ArrayList<String> names = new ArrayList<String>();
		// Collects the name of every degradation signal managed by the project, including the one
		// being edited until it is removed just below.
		for (DegradationSignal sig : model.getDegSignalManager()
				.getElements()) {
			names.add(sig.getName());
		}
		// remove the names of the residual degradation signal which is being
		// edited
		names.remove(compResSig.getName());

		// ArrayList.remove drops only the first equal entry, so if two signals carry the edited
		// name, one copy stays listed. Sorting then uses natural String order, which is
		// case-sensitive, so "Zeta" comes before "alpha".
		Collections.sort(names);

		// Copies the names in sorted order into the model shown by the existingSigs list.
		for (String name : names) {
			existingSigsListModel.addElement(name);
		}
	}
}
