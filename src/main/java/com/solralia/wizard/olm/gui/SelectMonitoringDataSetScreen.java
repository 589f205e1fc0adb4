/*
 * Builds one wizard screen: a combo box of the project's online data sets sorted by name, and a
 * check box for clearing the last session's data. The constructor lays out the components, fills
 * the list, then sets the check box, and the choices are read back through the two getters.
 * updataDataSets refills the list later through reflection with no data set given, so the first
 * one by name ends up selected.
 */
package com.solralia.wizard.olm.gui;

import com.solralia.gui.EDTExecThread;
import com.solralia.project.daccess.OnlineDataSet;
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Step 1 of the Online Monitoring Wizard: one online data set to monitor, and whether the data
 * stored by the last monitoring session is cleared.
 */
public class SelectMonitoringDataSetScreen extends JPanel {
	private JLabel title;
	private JLabel helpImage;
	private JLabel usedDataSetsLabel;
	/**
	 * Owner frame for the help dialog opened from the help icon.
	 */
	private JFrame parent;
	private JComboBox usedDataSets;
	private DefaultComboBoxModel usedDataSetsListModel;
	private JCheckBox clearData;

	/**
	 * initComponents must run first, since populate and the check box call use the fields it
	 * creates.
	 */
	public SelectMonitoringDataSetScreen(Project model, OnlineDataSet dSet, boolean clearLastData, JFrame parent,
			final Constants.COLOR_THEME theme) {
		this.parent = parent;
		initComponents(theme);
		populate(model, dSet);
		clearData.setSelected(clearLastData);
	}

	private void initComponents(final Constants.COLOR_THEME theme) {
		title = new JLabel();
		usedDataSetsLabel = new JLabel();
		usedDataSetsListModel = new DefaultComboBoxModel();
		usedDataSets = new JComboBox(usedDataSetsListModel);
		clearData = new JCheckBox();

		// The leading slash makes the image path start at the classpath root rather than at this
		// class's package.
		helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		final Constants.COLOR_THEME th = theme;
		helpImage.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				String helpText = "Monitoring Data Set:  The online data set that will be monitored by the model.\n"
						+ "Select the clear check box to delete the data stored by the last monitoring session.";
				new HelpDialog(parent, helpText, "Online Monitoring", th).setVisible(true);
			}
		});

		GridBagConstraints gbc = null;
		this.setLayout(new GridBagLayout());
		this.setBackground(theme.panelBackGround);
		this.setForeground(theme.panelForeGround);

		title.setFont(new Font("Tahoma", Font.BOLD, 11));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Step 1 - Select a Monitoring Data Set");
		title.setBorder(BorderFactory.createEtchedBorder());
		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);
		// Columns 0 to 2 hold the content and column 3 the help icon, so the title spans three
		// columns beside it.
		gbc = new GridBagConstraints(0, 0, 3, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(15, 10, 0, 0), 0, 0);
		this.add(title, gbc);

		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0);
		this.add(helpImage, gbc);

		usedDataSetsLabel.setText("Monitoring Data Set");
		usedDataSetsLabel.setBackground(theme.panelBackGround);
		usedDataSetsLabel.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 0), 0, 0);
		this.add(usedDataSetsLabel, gbc);

		usedDataSets.setBackground(theme.editableComponentBackGround);
		usedDataSets.setForeground(theme.editableComponentForeGround);
		gbc = new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0);
		this.add(usedDataSets, gbc);
		// This empty label in column 2 has the same x weight as the combo box, so the two share
		// the panel's extra width.
		gbc = new GridBagConstraints(2, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 0), 0, 0);
		this.add(new JLabel(), gbc);

		clearData.setText("Clear data of the last monitoring session");
		clearData.setBackground(theme.panelBackGround);
		clearData.setForeground(theme.panelForeGround);
		// The 80-pixel bottom inset adds empty space below the last row.
		gbc = new GridBagConstraints(0, 2, 3, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 80, 0), 0, 0);
		this.add(clearData, gbc);

		// Enter also moves the focus forward
		Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		// The panel's current keys are copied into a new set, so Tab and the other forward keys
		// keep working alongside Enter.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
	}

	/**
	 * The model holds only what populate added, so the cast matches every item.
	 */
	public OnlineDataSet getSelectedDataSet() {
		// Returns null when the list holds no data sets.
		return (OnlineDataSet) usedDataSetsListModel.getSelectedItem();
	}

	public boolean isClearDataSelected() {
		return clearData.isSelected();
	}

	/**
	 * Lists the project's online data sets, sorted by name; the first is selected unless dSet is given.
	 */
	private void populate(Project model, OnlineDataSet dSet) {
		ArrayList<OnlineDataSet> dSets = new ArrayList<OnlineDataSet>(model.getOnlineDataSetManager().getElements());
		Collections.sort(dSets, new NamableComparator());
		// Clearing first makes a refresh replace the list instead of appending to it; with no
		// selection left, DefaultComboBoxModel selects the first element added, which is the first
		// by name.
		usedDataSetsListModel.removeAllElements();
		for (OnlineDataSet ds : dSets) {
			usedDataSetsListModel.addElement(ds);
		}
		// A given dSet is selected after filling, replacing that default.
		if (dSet != null) {
			usedDataSetsListModel.setSelectedItem(dSet);
		}
	}

	public void updataDataSets(Project model) {
		try {
			// populate is private, so it is looked up by reflection and made accessible before
			// being passed to EDTExecThread.invokeOnEDT with this panel as target and the
			// arguments model and null.
			Method m = SelectMonitoringDataSetScreen.class.getDeclaredMethod("populate", Project.class, OnlineDataSet.class);
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[] { model, null });
		} catch (NoSuchMethodException e) {
			// not possible, method exists
		}
	}
}
