/*
 * Shows the first wizard step: a combo box of candidate test data sets and a text field for the
 * iteration count, with a help icon that opens a dialog. The constructor builds the components and
 * then fills them through populate, which selects the earlier data set and iteration count when
 * they are given. The controller reads the choices back with getSelectedDataSet and
 * getNumIterations when Next is pressed. updataDataSets refills the list on the event thread after
 * a project change, calling populate by reflection.
 */
package com.solralia.wizard.ua.gui;

import com.solralia.core.TextFieldFocusListener;
import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.core.GUIToolkit.RegexFormatter;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Project;
import com.solralia.utils.NamableComparator;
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
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;

public class SelectTestDataSetScreen extends JPanel {
    private JLabel title;
    private JLabel helpImage;

    private JLabel usedDataSetsLabel, numIterLabel;

    private JFrame parent;
    private JComboBox usedDataSets;
    private JFormattedTextField numIterations;
    private DefaultComboBoxModel usedDataSetsListModel;
    /**
     * Input formatter for the iteration field, set up in initComponents.
     */
    RegexFormatter mf;

    public SelectTestDataSetScreen(Project model, OfflineDataSet dSet, int iter, JFrame parent, final Constants.COLOR_THEME theme) {
	this.parent = parent;
	initComponents(theme);
	populate(model, dSet, iter);
    }

    private void initComponents(final Constants.COLOR_THEME theme) {
	title = new JLabel();
	helpImage = new JLabel();

	usedDataSetsLabel = new JLabel();
	numIterLabel = new JLabel();

	usedDataSetsListModel = new DefaultComboBoxModel();
	usedDataSets = new JComboBox(usedDataSetsListModel);

	numIterations = new JFormattedTextField();
	// One TextFieldFocusListener handles both focus and mouse events for the field.
	TextFieldFocusListener eventHandler = new TextFieldFocusListener(numIterations);
	numIterations.addFocusListener(eventHandler);
	numIterations.addMouseListener(eventHandler);

	// The pattern accepts empty text, one digit, or two or three digits with no leading zero, so a
	// complete value lies from 0 to 999; a blank field is reported as -1 by getNumIterations.
	mf = new RegexFormatter(".{0}|[0-9]|[1-9][0-9]{1,2}");
	mf.setOverwriteMode(false);

	helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
	helpImage.setToolTipText("Help");
	helpImage.setToolTipText("Help");
	final Constants.COLOR_THEME th = theme;
	helpImage.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mouseReleased(MouseEvent e) {
		String helpText = "Test Data Set:  The Data Set will be used to perform uncertainty analysis on the model.\nA Test Data Set is a data set that has not been used to calibrate the model.";
		new HelpDialog(parent, helpText, "Uncertainty Analysis", th).setVisible(true);
	    }
	});

	GridBagConstraints gbc = null;

	this.setLayout(new GridBagLayout());
	this.setBackground(theme.panelBackGround);
	this.setForeground(theme.panelForeGround);

	title.setFont(new Font("Tahoma", Font.BOLD, 11));
	title.setHorizontalAlignment(SwingConstants.CENTER);
	title.setText("Step 1 - Select a Test Data Set");
	title.setBorder(BorderFactory.createEtchedBorder());
	title.setBackground(theme.panelBackGround);
	title.setForeground(theme.panelForeGround);
	// Row 0 holds the title across three columns with the help icon in column 3; rows 1 and 2 hold
	// a label, an input and an empty filler label, and the 80-pixel bottom inset under row 2
	// leaves space below the combo box.
	gbc = new GridBagConstraints(0, 0, 3, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(15, 10, 0, 0), 0, 0);
	this.add(title, gbc);

	helpImage.setBackground(theme.panelBackGround);
	helpImage.setForeground(theme.panelForeGround);
	gbc = new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0);
	this.add(helpImage, gbc);

	numIterLabel.setText("Num Iterations");
	numIterLabel.setHorizontalAlignment(SwingConstants.LEFT);
	numIterLabel.setHorizontalTextPosition(SwingConstants.LEFT);
	numIterLabel.setBackground(theme.panelBackGround);
	numIterLabel.setForeground(theme.panelForeGround);
	gbc = new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 0), 0, 0);
	this.add(numIterLabel, gbc);

	// setAllowsInvalid(false) has the formatter reject edits whose text does not match, rather
	// than keep them until commit.
	mf.setAllowsInvalid(false);
	numIterations.setFormatterFactory(new DefaultFormatterFactory(mf));
	numIterations.setBackground(theme.editableComponentBackGround);
	numIterations.setForeground(theme.editableComponentForeGround);
	gbc = new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0);
	this.add(numIterations, gbc);
	gbc = new GridBagConstraints(2, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 0), 0, 0);
	this.add(new JLabel(), gbc);

	usedDataSetsLabel.setText("Test Data Set");
	usedDataSetsLabel.setHorizontalAlignment(SwingConstants.LEFT);
	usedDataSetsLabel.setHorizontalTextPosition(SwingConstants.LEFT);
	usedDataSetsLabel.setBackground(theme.panelBackGround);
	usedDataSetsLabel.setForeground(theme.panelForeGround);
	gbc = new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 10, 80, 0), 0, 0);
	this.add(usedDataSetsLabel, gbc);

	usedDataSets.setBackground(theme.editableComponentBackGround);
	usedDataSets.setForeground(theme.editableComponentForeGround);
	gbc = new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 80, 0), 0, 0);
	this.add(usedDataSets, gbc);
	gbc = new GridBagConstraints(2, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 80, 0), 0, 0);
	this.add(new JLabel(), gbc);

	// Enter also moves the focus forward
	Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
	// getFocusTraversalKeys returns an unmodifiable set, so Enter is added to a copy that then
	// replaces the panel's forward keys.
	Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
	newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
	setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
    }

    public OfflineDataSet getSelectedDataSet() {
	// Returns null when the combo box is empty or nothing is selected.
	return (OfflineDataSet) usedDataSetsListModel.getSelectedItem();
    }

    public int getNumIterations() {
	// Blank or unparsable text yields -1; e.g. "12" gives 12 and "" gives -1.
	int n = -1;
	try {
	    n = Integer.parseInt(numIterations.getText());
	} catch (Exception e) {
	}
	return n;
    }

    private void populate(Project model, OfflineDataSet dSet, int iter) {
	NamableComparator comp = new NamableComparator(); // used for sorting
	ArrayList<OfflineDataSet> dSets = new ArrayList<OfflineDataSet>();

	// Candidates are the list UserToolkit.differ returns for the project's data sets and its
	// static training data sets, sorted with NamableComparator.
	dSets.addAll(UserToolkit.differ(model.getOfflineDataSetManager().getElements(), model.getOfflineDataSetManager().getStaticTrainingDataSets()));
	Collections.sort(dSets, comp);

	// Clearing first makes repeated calls from updataDataSets replace the list instead of
	// appending to it.
	usedDataSetsListModel.removeAllElements();

	for (OfflineDataSet ds : dSets) {
	    usedDataSetsListModel.addElement(ds);
	}
	// Adding to the emptied model selects the first entry, so a null dSet leaves that entry
	// selected.
	if (dSet != null) {
	    usedDataSetsListModel.setSelectedItem(dSet);
	}

	// A non-positive iter keeps whatever text the field already holds; updataDataSets passes -1
	// for this.
	if (iter > 0) {
	    numIterations.setText(iter + "");
	}
    }

    public void updataDataSets(Project model) {
	try {
	    // The lookup names populate's exact parameter types; a signature change raises
	    // NoSuchMethodException, which is caught, and the list is then not refreshed.
	    Method m = SelectTestDataSetScreen.class.getDeclaredMethod("populate", Project.class, OfflineDataSet.class, int.class);
	    m.setAccessible(true);
	    // Passing null and -1 drops the chosen data set, leaving the first entry selected, and
	    // keeps the typed iteration count.
	    EDTExecThread.invokeOnEDT(this, m, new Object[] { model, null, -1 });
	} catch (NoSuchMethodException e) {

	}
    }
}
