/*
 * Provides the second statistics wizard step: a read-only text listing of the chosen data sets on
 * the left of a split pane, with a StatusPanel built from the project settings on the right. The
 * constructor lays out the widgets and then fills the text. updateDataSets rerenders the text on
 * the event dispatch thread, and getStatusPanel lets callers reach the progress display.
 */
package com.solralia.wizard.stattool.gui;

import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.gui.StatusPanel;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class StatisticsScreen extends JPanel  {
	private static final Logger log = Logger.getLogger(StatisticsScreen.class.getName());

	private JLabel title;
	private JLabel helpImage;
	private JLabel usedDataSetsLabel;

	private JTextArea usedDataSets;
	private JScrollPane usedDataSetsPane;
	private StatusPanel statusPanel;
	private JFrame parent;

	public StatisticsScreen(Project model, ArrayList<Object> dSets, JFrame parent, Constants.COLOR_THEME theme) {
		this.parent = parent;
		initComponents(model, theme);
		populate(dSets);
	}

	/**
	 * The title takes all horizontal weight in column 0, and the help icon stays at the line end
	 * of column 1. The split pane in row 1 spans both columns and takes all the extra space.
	 */
	private void initComponents(Project model, final Constants.COLOR_THEME theme) {
		title = new javax.swing.JLabel();
		usedDataSetsLabel = new javax.swing.JLabel();
		usedDataSetsPane = new JScrollPane();
		usedDataSets = new JTextArea();

		// The StatusPanel is created from the project's settings, so the model passed in must not
		// be null.
		statusPanel = new StatusPanel(theme, model.getProjectSettings(), true);

		helpImage = new JLabel(new ImageIcon((this.getClass()).getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		helpImage.setToolTipText("Help"); 
		final Constants.COLOR_THEME helpTheme = theme;
		helpImage.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e) {
				String helpText = "Click Start Statistical Analysis button to begin statistical analysis of the data.\n" +
				"Click Stop Statistical Analysis to abort statistical analysis.";			
				new HelpDialog(parent, helpText, "Statistical Analysis", helpTheme).setVisible(true);		
			}
		});

		GridBagConstraints gbc =  null;

		setLayout(new GridBagLayout());

		setBackground(theme.panelBackGround);
		setForeground(theme.panelForeGround);

		title.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11)); 
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Step 2 - Compute Data Statistics");
		title.setBorder(BorderFactory.createEtchedBorder());
		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new java.awt.Insets(15, 10, 0, 0), 0, 0);

		add(title, gbc);

		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.LINE_END, GridBagConstraints.NONE, new java.awt.Insets(15, 0, 0, 0), 0, 0);
		add(helpImage, gbc);

		JSplitPane splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		JPanel leftPanel = new JPanel();
		JPanel rightPanel = new JPanel();

		leftPanel.setLayout(new GridBagLayout());
		rightPanel.setLayout(new GridBagLayout());

		splitPanel.setLeftComponent(leftPanel);
		splitPanel.setRightComponent(rightPanel);
		// One-touch expandable arrows let the user collapse either side: the data set listing or
		// the status panel.
		splitPanel.setOneTouchExpandable(true);
		splitPanel.setBorder(BorderFactory.createEmptyBorder());

		gbc = new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0);
		add(splitPanel, gbc);

		usedDataSetsLabel.setText("Statistics Data Sets");
		usedDataSetsLabel.getFont();

		usedDataSetsLabel.setBackground(theme.panelBackGround);
		usedDataSetsLabel.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new java.awt.Insets(5, 10, 0, 5), 0, 0);
		leftPanel.add(usedDataSetsLabel, gbc);

		usedDataSets.setBackground(theme.panelBackGround);
		usedDataSets.setForeground(theme.panelForeGround);
		// Twenty columns by five rows sets only the preferred size; the enclosing scroll pane
		// provides scrolling when the listing is longer.
		usedDataSets.setColumns(20);
		// The area only displays the chosen data sets, so editing is turned off and its text comes
		// only from populate.
		usedDataSets.setEditable(false);
		usedDataSets.setRows(5);
		usedDataSets.setText("");
		usedDataSets.setAutoscrolls(false);
		usedDataSetsPane.getViewport().add(usedDataSets);

		usedDataSetsPane.setBackground(theme.panelBackGround);
		usedDataSetsPane.setForeground(theme.panelForeGround);
		usedDataSetsPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));

		gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new java.awt.Insets(0, 10, 5, 5), 0, 0);
		leftPanel.add(usedDataSetsPane, gbc);

		gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new java.awt.Insets(5, 5, 10, 10), 0, 0);
		rightPanel.add(statusPanel, gbc);

		// The existing forward traversal keys are copied and Enter is added, so Enter moves focus
		// forward as Tab does.
		Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
	}

	/**
	 * Returns the same StatusPanel instance that is placed in the right half of the split pane, so
	 * a caller's updates to it show on this screen.
	 */
	public StatusPanel getStatusPanel() {
		return statusPanel;
	}

	/**
	 * Joins each data set's toString() with newlines and drops the last newline. For example,
	 * ["A", "B"] gives "A\nB". An empty list gives empty text. An exception from a null element
	 * is logged and the text area keeps its previous text.
	 */
	private void populate(ArrayList<Object> dSets) {
		try {
			StringBuilder sb = new StringBuilder();
			for (Object dSet : dSets) {
				sb.append(dSet.toString()); sb.append("\n");
			}

			usedDataSets.setText(sb.length() == 0 ? "" : sb.substring(0, sb.lastIndexOf("\n")));
		} catch (Exception ex) {
			log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}
	}

	/**
	 * The reflective lookup names populate with ArrayList.class, which must match the private
	 * method's declared parameter type exactly. If the two no longer match, the
	 * NoSuchMethodException is swallowed and the text is not refreshed.
	 */
	public void updateDataSets(ArrayList<Object> corrDataSets) {
		try {
			Method m = StatisticsScreen.class.getDeclaredMethod("populate", ArrayList.class);
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[]{corrDataSets});
		} catch (NoSuchMethodException e) {}
	}
}
