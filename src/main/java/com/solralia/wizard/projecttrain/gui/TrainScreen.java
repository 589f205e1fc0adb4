/*
 * Shows the data sets and profile option for a project calibration run, with a status panel beside
 * them. The constructor builds every component in initComponents, then fills the two read-only
 * name lists and sets the profile check box, so those fields exist before they are written. Later
 * list changes go through updateDataSets, which calls the private populate by reflection through
 * EDTExecThread. A help icon opens a HelpDialog with fixed instructions, and the profile control
 * can be locked or unlocked from outside while calibration runs.
 */
package com.solralia.wizard.projecttrain.gui;

import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.gui.StatusPanel;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Project;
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
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Project calibration panel: the correlation and prognostic calibration data sets, the profile
 * option and the calibration status.
 */
public class TrainScreen extends JPanel {

	private static final Logger log = Logger.getLogger(TrainScreen.class.getName());

	private JLabel title;
	private JLabel helpImage;
	private JTextArea corrDataSets;
	private JTextArea progDataSets;
	private JCheckBox profile;
	private StatusPanel statusPanel;
	private JFrame parent;

	public TrainScreen(Project model, ArrayList<OfflineDataSet> corrDSets, ArrayList<OfflineDataSet> progDSets,
			boolean doProfile, JFrame parent, Constants.COLOR_THEME th) {
		this.parent = parent;
		// Must come first: populate and setSelected use fields that are only created here.
		initComponents(model, th);
		populate(corrDSets, progDSets);
		profile.setSelected(doProfile);
	}

	private void initComponents(Project model, Constants.COLOR_THEME theme) {
		title = new JLabel();
		corrDataSets = new JTextArea();
		progDataSets = new JTextArea();
		profile = new JCheckBox();
		statusPanel = new StatusPanel(theme, model.getProjectSettings(), true);

		helpImage = new JLabel(new ImageIcon(this.getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		final Constants.COLOR_THEME th = theme;
		// Reads the parent field at click time, so the dialog uses whatever frame the constructor
		// stored.
		helpImage.addMouseListener(new MouseAdapter() {

			public void mouseReleased(MouseEvent e) {
				String helpText = "The correlation models are calibrated first, then the prognostic models.\n"
						+ "Select Profile check box if you desire to profile the model(s) after calibration.\n"
						+ "Click Start Calibration button to begin project calibration.\n"
						+ "Click Stop Calibration to abort project calibration.";
				(new HelpDialog(parent, helpText, "Calibrating Project Models", th)).setVisible(true);
			}
		});

		GridBagConstraints gbc = null;
		setLayout(new GridBagLayout());
		setBackground(theme.panelBackGround);
		setForeground(theme.panelForeGround);

		title.setFont(new Font("Tahoma", Font.BOLD, 11));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Step 2 - Calibrate Project Models");
		title.setBorder(BorderFactory.createEtchedBorder());
		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);
		// The title has weightx 1 and the help icon in column 1 has weightx 0, so the title takes
		// all spare width and the icon stays at the right edge.
		gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
				new Insets(15, 10, 0, 0), 0, 0);
		add(title, gbc);

		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.LINE_END, GridBagConstraints.NONE,
				new Insets(15, 0, 0, 0), 0, 0);
		add(helpImage, gbc);

		JSplitPane splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		JPanel leftPanel = new JPanel();
		JPanel rightPanel = new JPanel();
		leftPanel.setLayout(new GridBagLayout());
		rightPanel.setLayout(new GridBagLayout());
		leftPanel.setBackground(theme.panelBackGround);
		splitPanel.setLeftComponent(leftPanel);
		splitPanel.setRightComponent(rightPanel);
		splitPanel.setOneTouchExpandable(true);
		splitPanel.setBorder(BorderFactory.createEmptyBorder());
		// Spans both columns with weighty 1, so the split pane takes all height below the title
		// row.
		gbc = new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0);
		add(splitPanel, gbc);

		// Each list uses two grid rows, label then scroll pane, so rows 0 and 2 leave row 4 free
		// for the profile check box.
		addDataSetList(leftPanel, 0, "Correlation Model Calibration Data Sets", corrDataSets, theme);
		addDataSetList(leftPanel, 2, "Prognostic Model Calibration Data Sets", progDataSets, theme);

		profile.setText("Profile Model(s) After Calibration");
		profile.setBackground(theme.panelBackGround);
		profile.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
					new Insets(0, 10, 5, 5), 0, 0);
		leftPanel.add(profile, gbc);

		gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 5, 10, 10), 0, 0);
		rightPanel.add(statusPanel, gbc);

		// Enter also moves the focus forward
		Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		// The set returned for the traversal keys cannot be modified, so a copy is extended and
		// set back.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
	}

	/**
	 * Adds a label at the given row and a scrolled text area at row + 1 on the same panel; the
	 * area is read-only and wraps at word boundaries, with 5 rows and 20 columns as its preferred
	 * size.
	 */
	private void addDataSetList(JPanel panel, int row, String label, JTextArea area, Constants.COLOR_THEME theme) {
		JLabel l = new JLabel(label);
		l.setBackground(theme.panelBackGround);
		l.setForeground(theme.panelForeGround);
		panel.add(l, new GridBagConstraints(0, row, 1, 1, 1.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
					new Insets(5, 10, 0, 5), 0, 0));

		area.setBackground(theme.panelBackGround);
		area.setForeground(theme.panelForeGround);
		area.setColumns(20);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setRows(5);
		area.setWrapStyleWord(true);
		JScrollPane pane = new JScrollPane(area);
		pane.setBackground(theme.panelBackGround);
		pane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
		panel.add(pane, new GridBagConstraints(0, row + 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
					new Insets(0, 10, 5, 5), 0, 0));
	}

	/**
	 * Returns the calibration status panel.
	 */
	public StatusPanel getStatusPanel() {
		return statusPanel;
	}

	public boolean isProfileSelected() {
		return profile.isSelected();
	}

	public void disableProfileControl() {
		profile.setEnabled(false);
	}

	public void enableProfileControl() {
		profile.setEnabled(true);
	}

	/**
	 * Fill both data set name text areas, one name a line.
	 */
	private void populate(ArrayList<OfflineDataSet> corrDSets, ArrayList<OfflineDataSet> progDSets) {
		// A failure in either list, such as a null list, is logged, not thrown; if the correlation
		// list fails, the prognostic list is left as it was.
		try {
			corrDataSets.setText(names(corrDSets));
			progDataSets.setText(names(progDSets));
		} catch (Exception ex) {
			log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}
	}

	/**
	 * Joins the data set names with a newline between each pair and none after the last. For names
	 * A and B the result is "A\nB"; an empty list gives an empty string, and a null list throws a
	 * NullPointerException that populate logs.
	 */
	private static String names(ArrayList<OfflineDataSet> dSets) {
		StringBuilder sb = new StringBuilder();
		for (OfflineDataSet dSet : dSets) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(dSet.getName());
		}
		return sb.toString();
	}

	/**
	 * Fill data sets names text areas on the EDT.
	 */
	public void updateDataSets(ArrayList<OfflineDataSet> corrDSets, ArrayList<OfflineDataSet> progDSets) {
		try {
			// The lookup depends on the exact name "populate" and its two ArrayList parameter
			// types. If either changes, NoSuchMethodException is caught below and neither list is
			// updated.
			Method m = TrainScreen.class.getDeclaredMethod("populate",
					new Class[] {ArrayList.class, ArrayList.class});
			m.setAccessible(true);
			// The arguments are passed in the same order as populate's parameters: correlation
			// sets first, then prognostic sets.
			EDTExecThread.invokeOnEDT(this, m, new Object[] {corrDSets, progDSets});
		}
		catch (NoSuchMethodException e) {
			// not possible, method exists
		}
	}
}
