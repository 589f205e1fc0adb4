/*
 * Builds the wizard step panel where the user names a fault degradation signal and sees the names
 * of the project's other degradation signals. The constructor lays out every component first and
 * then fills the name field and the list from the detector and the project. getSigName hands the
 * trimmed field text to callers. Clicking the help icon opens a HelpDialog owned by the wizard
 * frame, and focusing the panel moves the caret into the name field.
 */
package com.solralia.wizard.faultdegsig.gui;

import com.solralia.core.TextFieldFocusListener;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants.COLOR_THEME;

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

public class FaultDegSigNameScreen extends JPanel {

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
	
	/**
	 * Layout has to come first, because populate writes into sigName and existingSigsListModel,
	 * which only exist once initComponents has run.
	 */
	public FaultDegSigNameScreen(Project model, CompositeFaultDetector compFaultDet, JFrame parent, COLOR_THEME theme) {
		this.parent = parent;
		initComponents(theme);
		populate(model, compFaultDet);
	}

	private void initComponents(final COLOR_THEME theme) {
		this.title = new JLabel();
		this.helpImage = new JLabel();
		this.sigNameLabel = new JLabel();
		this.existingSigsLabel = new JLabel();
		this.sigName = new JTextField();
		sigName.addFocusListener(new TextFieldFocusListener(sigName));
		this.educationalText = new JTextArea();
		this.existingSigsListModel=new DefaultListModel();
		this.existingSigs = new JList(existingSigsListModel);
        this.exisitingSigsPane=new JScrollPane();
		
		// This second helpImage assignment replaces the blank label created above with one that
		// carries the icon loaded from the classpath, so the listener and layout below act on the
		// icon label.
		this.helpImage = new JLabel(new ImageIcon(this.getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		helpImage.setToolTipText("Help");
		final COLOR_THEME th = theme;
		helpImage.addMouseListener(new MouseAdapter() {

            // A new dialog is built on every mouse release and is owned by the wizard frame passed
            // to the constructor.
            public void mouseReleased(MouseEvent e) {
            	String helpText = "Fault Degradation Signal:  An aggregate of fault detectors for an observed/predicted/residual value that can be used as a degradation indicator to be used by a prognostic model.";
				HelpDialog faultDegsigHelp = new HelpDialog(parent, helpText, th);
				faultDegsigHelp.setVisible(true);
            }
        });		

		GridBagConstraints gbc = null;

		this.setLayout(new GridBagLayout());
		this.setBackground(theme.panelBackGround);
		this.setForeground(theme.panelForeGround);

		title.setFont(new Font("Tahoma", Font.BOLD, 11));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Step 1 - Define Degradation Signal Name");
		title.setBorder(BorderFactory.createEtchedBorder());
		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);
		// Title and help icon both sit in grid cell (0,0), spanning two columns.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 50, 0, 75), 0, 0);
		this.add(title, gbc);

		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);
		// Same cell as the title; the 480-pixel left inset pushes the icon past the title so both
		// appear on one row.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 480, 0, 10), 0, 0);
		this.add(helpImage, gbc);
		
		educationalText.setBackground(theme.panelBackGround);
		educationalText.setForeground(theme.panelForeGround);
		educationalText.setColumns(20);
		educationalText.setEditable(false);
		educationalText.setLineWrap(true);
		educationalText.setRows(2);
		educationalText.setText("Please specify a unique name for the fault degradation signal");
		educationalText.setWrapStyleWord(true);
		educationalText.setAutoscrolls(false);
		gbc = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 50, 5, 20), 0, 0);
		this.add(educationalText, gbc);

		sigNameLabel.setText("Degradation Signal Name");
		sigNameLabel.setBackground(theme.panelBackGround);
		sigNameLabel.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 50, 5, 10), 0, 0);
		this.add(sigNameLabel, gbc);

		sigName.setBackground(theme.editableComponentBackGround);
		sigName.setForeground(theme.editableComponentForeGround);
		// The small weighty of 0.025 against the list's 0.5 means almost all spare vertical space
		// goes to the list pane.
		gbc = new GridBagConstraints(1, 2, 1, 1, 0.0, 0.025, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(
				0, 0, 5, 50), 0, 0);
		this.add(sigName, gbc);

		existingSigsLabel.setText("Existing Signals");
		existingSigsLabel.setBackground(theme.panelBackGround);
		existingSigsLabel.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 50, 5, 10), 0, 0);
		this.add(existingSigsLabel, gbc);

		exisitingSigsPane.getViewport().add(existingSigs);
		existingSigs.setBackground(theme.componentBackGround);
		existingSigs.setForeground(theme.componentForeGround);
		// BOTH fill with weighty 0.5 lets the list pane grow in both directions as the panel
		// resizes.
		gbc = new GridBagConstraints(1, 3, 1, 1, 0.0, 0.5, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,	new Insets(0, 0, 10, 50), 0, 0);
		this.add(exisitingSigsPane, gbc);		
		

		// Pressing enter anywhere on this screen moves the focus forward,
		// by adding the enter key to the forward focus traversal keys
		Set<AWTKeyStroke> forwardKeys = this.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		// The set from getFocusTraversalKeys can't be modified, so it is copied before Enter is
		// added to it.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

		// Automatically, focusing on this Panel should request focus in the
		// sigNameTextField, and as a result select all the text in it
		this.addFocusListener(new FocusAdapter() {

			// Selecting all text means a prefilled name is replaced as soon as the user types.
			public void focusGained(FocusEvent e) {
				sigName.requestFocus();
				sigName.selectAll();
			}
		});
	}

	/**
	 * Leading and trailing blanks are removed: "  Pump A " gives "Pump A", and a blank-only field
	 * gives "".
	 */
	public String getSigName() {
		return sigName.getText().trim();
	}
	
	private void populate(Project model, CompositeFaultDetector compFaultDet) {
		//Step 1 - Populate the name of the degradation signal, if it has one
		String name = compFaultDet.getName();
		// A null name leaves the field empty rather than writing "null" into it.
		if(name != null) sigName.setText(name);
		
		//Step 2 - Populate the existing signals list 
		populateExistingSigList(model, compFaultDet);
		// With no other signals, for example a project holding only the one being edited, the
		// label and pane are hidden and nothing else takes their space.
		if(existingSigsListModel.getSize() == 0) {
			existingSigsLabel.setVisible(false);
			exisitingSigsPane.setVisible(false);
		}	
	}
		
	/**
	 * Fills the list model with every degradation signal name in the project except the current
	 * detector's name, sorted.
	 */
	private void populateExistingSigList(Project model, CompositeFaultDetector compFaultDet) {
		ArrayList<String> names = new ArrayList<String>();
		
		for (DegradationSignal sig : model.getDegSignalManager().getElements()) {
			names.add(sig.getName());
		}
		
		//The current name is removed after the previous loop since it may not be an element on the model yet.
		names.remove(compFaultDet.getName());
		
		// Natural String order compares char values, so "Zeta" sorts before "alpha".
		Collections.sort(names);
		for(String name : names) {
			existingSigsListModel.addElement(name);
		}
	}
	
}
