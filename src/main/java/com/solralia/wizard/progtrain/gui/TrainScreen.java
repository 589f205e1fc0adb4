/*
 * Shows the calibration step of the wizard: a title with a help icon above a split pane whose left
 * side lists the names of the data sets being calibrated and whose right side holds a StatusPanel
 * built from the project's settings. The constructor lays out every component first and only then
 * fills the list, so populate always finds the text area in place. Callers reach the status
 * display through getStatusPanel and refresh the list from any thread with updateDataSets, which
 * runs populate on the event dispatch thread.
 */
package com.solralia.wizard.progtrain.gui;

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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Prognostic Model Calibration local panel.
 * This panel contains resources for the Prognostic Model Calibration local panel.
 * 
 */
public class TrainScreen extends JPanel {
	
	/**
	 * Receives errors raised while filling the data set list; they are logged, not rethrown.
	 */
	private static final Logger log = Logger.getLogger(TrainScreen.class.getName());

	private JLabel title;
	
	private JLabel helpImage;

	private JLabel usedDataSetsLabel;
	private JTextArea usedDataSets;
	private JScrollPane usedDataSetsPane;
	
	/**
	 * The project passed to the constructor must not be null, because its settings are read when
	 * this panel is created.
	 */
	private StatusPanel statusPanel;
	
	/**
	 * Owner window for each help dialog opened from the help icon.
	 */
	private JFrame parent;

	public TrainScreen(Project model, ArrayList<OfflineDataSet> dSets, JFrame parent,
			Constants.COLOR_THEME th) {
		
		this.parent = parent;
		
		initComponents(model, th);
		// Runs on the constructing thread; later refreshes go through updateDataSets.
		populate(dSets);
	}

	private void initComponents(Project model, Constants.COLOR_THEME theme) {
		
		this.title = new JLabel();
		this.usedDataSetsLabel = new JLabel();
		this.usedDataSetsPane = new JScrollPane();
		this.usedDataSets = new JTextArea();
		this.statusPanel = new StatusPanel(theme, model.getProjectSettings(), true);
		
		helpImage = new JLabel(new ImageIcon(this.getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		helpImage.setToolTipText("Help");
		// The anonymous listener below reads the theme through this final copy.
		final Constants.COLOR_THEME th = theme;
		helpImage.addMouseListener(new MouseAdapter() {

			// A new help dialog is built on every mouse release over the icon, using the owner
			// window and the theme captured above.
			public void mouseReleased(MouseEvent e) {
				
				String helpText = "Click Start Calibration button to begin prognostic model calibration.\nClick Stop Calibration to abort prognostic model calibration.";
				(new HelpDialog(parent, helpText, th)).setVisible(true);
			}
		});
		
		GridBagConstraints gbc = null;
		
		setLayout(new GridBagLayout());
		
		setBackground(theme.panelBackGround);
		setForeground(theme.panelForeGround);
		
		title.setFont(new Font("Tahoma", Font.BOLD, 11));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Calibrate Prognostic Model(s)");
		title.setBorder(BorderFactory.createEtchedBorder());
		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);
		
		// The title takes all spare width in column 0, while the help icon in column 1 keeps its
		// natural size at the end of the row.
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
		
		splitPanel.setLeftComponent(leftPanel);
        splitPanel.setRightComponent(rightPanel);
        splitPanel.setOneTouchExpandable(true);
        splitPanel.setBorder(BorderFactory.createEmptyBorder());
        
        // The split pane spans both columns of row 1 and is the only child with vertical weight,
        // so it absorbs all extra height.
        gbc = new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0);
		add(splitPanel, gbc);
		
		usedDataSetsLabel.setText("Calibrate Data Sets");
		usedDataSetsLabel.getFont();
		usedDataSetsLabel.setBackground(theme.panelBackGround);
		usedDataSetsLabel.setForeground(theme.panelForeGround);
	
		gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
					new Insets(5, 10, 0, 5), 0, 0);
		leftPanel.add(usedDataSetsLabel, gbc);
		
		usedDataSets.setBackground(theme.panelBackGround);
		usedDataSets.setForeground(theme.panelForeGround);
		usedDataSets.setColumns(20);
		usedDataSets.setEditable(false);
		usedDataSets.setLineWrap(true);
		usedDataSets.setRows(5);
		usedDataSets.setText("");
		usedDataSets.setWrapStyleWord(true);
		usedDataSets.setAutoscrolls(false);
		// The text area becomes the scroll pane's view, so a long list scrolls instead of growing
		// the panel.
		usedDataSetsPane.getViewport().add(usedDataSets);
		usedDataSetsPane.setBackground(theme.panelBackGround);
		usedDataSetsPane.setForeground(theme.panelForeGround);
		usedDataSetsPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround,1));
		
		gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
					new Insets(0, 10, 5, 5), 0, 0);
				leftPanel.add(usedDataSetsPane, gbc);
				
		gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 5, 10, 10), 0, 0);
		rightPanel.add(statusPanel, gbc);
	
		// Enter also moves the focus forward
		Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
	    Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
	    newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
	    setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
	}
	
	/**
	 * Returns the calibration status panel.
	 */
	public StatusPanel getStatusPanel() {
		return statusPanel;
	}
	
	/**
	 * Fill data sets names text area.
	 */
	private void populate(ArrayList<OfflineDataSet> dSets) {
		try {
			StringBuilder sb = new StringBuilder();
			for (OfflineDataSet dSet : dSets) {
				sb.append(dSet.getName());
				sb.append("\n");
			}
			// Each name is followed by a newline and the last one is cut off: names A and B give
			// "A\nB\n", lastIndexOf returns 3, and the text becomes "A\nB". An empty list leaves
			// whatever text the area already showed.
			if (!dSets.isEmpty())
				usedDataSets.setText(sb.substring(0, sb.lastIndexOf("\n")));
		} catch (Exception ex) {
			// A null list or a failing getName ends up here, and the text area keeps its previous
			// contents.
			log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}
	}
	
	/**
	 * Fill data sets names text area on the EDT.
	 */
	public void updateDataSets(ArrayList<OfflineDataSet> trainDataSets) {
		try {
			// The private populate is looked up by name and opened with setAccessible so that
			// EDTExecThread can call it on the event dispatch thread; renaming populate or
			// changing its parameter type would make this lookup fail without any message.
			Method m = TrainScreen.class.getDeclaredMethod("populate", 
					new Class[] {ArrayList.class});
			m.setAccessible(true);
			
			EDTExecThread.invokeOnEDT(this, m, new Object[] {trainDataSets});
		}
		catch (NoSuchMethodException e) {
			// not possible, method exists
		}
	}
}
