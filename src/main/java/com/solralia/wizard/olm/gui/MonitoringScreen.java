/*
 * Shows the monitoring step of the online wizard: a title with a help icon, three caption and
 * value rows for data set name, time and observation count, a two-column table pairing each
 * correlation model with its phase, and a StatusPanel on the right. The constructor builds every
 * component in initComponents and then fills them through populate, which needs those components
 * to exist. Later, update refills the data set name and table rows, and updateCorrModelPhase
 * refreshes the phase column of rows already present. updateTime and updateCumObs set their value
 * labels directly, while the two reflective paths hand their work to EDTExecThread.invokeOnEDT.
 */
package com.solralia.wizard.olm.gui;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.gui.StatusPanel;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.GridBagConstraints;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class MonitoringScreen extends JPanel {

	private static final Logger log = Logger.getLogger(MonitoringScreen.class
			.getName());

	/**
	 * Shared by every instance and built for the default locale, so grouping separators follow
	 * that locale.
	 */
	private static NumberFormat nf = NumberFormat.getNumberInstance();

	private JFrame parent;

	private JLabel title;

	private JLabel helpImage;

	private JLabel currDataSetLabel;

	private JLabel currTimeLabel;

	private JLabel cumObsLabel;

	private JLabel currDataSet;

	private JLabel currTime;

	private JLabel cumObs;

	private JTable corrModelPhaseTable;

	/**
	 * Rows hold a correlation model name at PHASE_TABLE_COLUMN.CM and its phase name at PHASE;
	 * updateCorrModelPhaseInEDT finds models again by the name in the first column.
	 */
	private DefaultTableModel corrModelPhaseModel;

	private JScrollPane corrModelPhasePane;

	/**
	 * Exposed through getStatusPanel so code outside this class can work with the status area
	 * directly.
	 */
	private StatusPanel statusPanel;

	/** Creates new form MonitoringScreen */
	public MonitoringScreen(Project model, OnlineDataSet dSet,
			EncodingFormatter tf, JFrame parent, Constants.COLOR_THEME theme) {
		// The help icon listener reads this field each time it fires, so every help dialog is
		// given this frame.
		this.parent = parent;
		initComponents(model, theme);
		// populate must follow initComponents because it writes into currDataSet and
		// corrModelPhaseModel, which initComponents creates; otherwise the NullPointerException
		// would only be logged by populate's catch.
		populate(dSet, model, tf);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents(Project model, final Constants.COLOR_THEME theme) {

		title = new JLabel();
		currDataSetLabel = new JLabel();
		currTimeLabel = new JLabel();
		cumObsLabel = new JLabel();
		currDataSet = new JLabel();
		currTime = new JLabel();
		cumObs = new JLabel();
		corrModelPhaseTable = new JTable();
		corrModelPhasePane = new JScrollPane();
		// Built from the project's settings, so model must be non-null when the screen is
		// constructed.
		statusPanel = new StatusPanel(theme, model.getProjectSettings(), true);

		helpImage = new JLabel(new ImageIcon(getClass().getResource(
				"/com/solralia/wizard/gui/images/help_logo.gif")));

		helpImage.setToolTipText("Help");

		helpImage.setToolTipText("Help");

		final Constants.COLOR_THEME th = theme;
		// A new HelpDialog is built and shown on each mouse release over the icon, always with the
		// same fixed help text.
		helpImage.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				String helpText = "Click Start Monitoring button to begin online monitoring.\n"
						+ "Click Stop Monitoring to abort model testing.\n";

				new HelpDialog(parent, helpText, "Online Monitoring", th)
						.setVisible(true);
			}
		});

		// Grid plan: column 0 holds captions, column 1 the bordered values and the table, column 2
		// the status panel spanning rows 1 to 4, and column 3 the help icon beside the title,
		// which spans columns 0 to 2.
		setLayout(new java.awt.GridBagLayout());
		GridBagConstraints gridBagConstraints = null;

		setBackground(theme.panelBackGround);
		setForeground(theme.panelForeGround);

		title.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Step 2 - Monitor Model using the Selected Data Set");
		title.setBorder(javax.swing.BorderFactory.createEtchedBorder());
		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);
		gridBagConstraints = new java.awt.GridBagConstraints(0, 0, 3, 1, 0.0,
				0.0, java.awt.GridBagConstraints.PAGE_START,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(15,
						10, 0, 0), 0, 0);
		add(title, gridBagConstraints);

		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);
		gridBagConstraints = new java.awt.GridBagConstraints(3, 0, 1, 1, 0.0,
				0.0, java.awt.GridBagConstraints.PAGE_START,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(15,
						0, 0, 0), 0, 0);
		add(helpImage, gridBagConstraints);

		currDataSetLabel.setText("Current Data Set");
		currDataSetLabel.setBackground(theme.panelBackGround);
		currDataSetLabel.setForeground(theme.panelForeGround);
		gridBagConstraints = new java.awt.GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, java.awt.GridBagConstraints.PAGE_START,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(5,
						10, 5, 0), 0, 0);
		add(currDataSetLabel, gridBagConstraints);

		// A few spaces instead of empty text give the bordered value label the height of a text
		// line before the first value arrives.
		currDataSet.setText("      ");
		currDataSet.setBorder(BorderFactory.createLineBorder(
				theme.panelForeGround, 1));
		currDataSet.setBackground(theme.panelBackGround);
		currDataSet.setForeground(theme.panelForeGround);
		// Weight 0.5 lets the value column grow with extra width, at half the weight of the status
		// panel's 1.0.
		gridBagConstraints = new java.awt.GridBagConstraints(1, 1, 1, 1, 0.5,
				0.0, java.awt.GridBagConstraints.PAGE_START,
				java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(5, 2, 5, 0), 0, 0);
		add(currDataSet, gridBagConstraints);

		currTimeLabel.setText("Current Time");
		currTimeLabel.setBackground(theme.panelBackGround);
		currTimeLabel.setForeground(theme.panelForeGround);
		gridBagConstraints = new java.awt.GridBagConstraints(0, 2, 1, 1, 0.0,
				0.0, java.awt.GridBagConstraints.PAGE_START,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						10, 5, 0), 0, 0);
		add(currTimeLabel, gridBagConstraints);

		currTime.setText("      ");
		currTime.setBorder(BorderFactory.createLineBorder(theme.panelForeGround,
				1));
		currTime.setBackground(theme.panelBackGround);
		currTime.setForeground(theme.panelForeGround);
		gridBagConstraints = new java.awt.GridBagConstraints(1, 2, 1, 1, 0.5,
				0.0, java.awt.GridBagConstraints.PAGE_START,
				java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 2, 5, 0), 0, 0);
		add(currTime, gridBagConstraints);

		cumObsLabel.setText("Num Obs");
		cumObsLabel.setBackground(theme.panelBackGround);
		cumObsLabel.setForeground(theme.panelForeGround);
		gridBagConstraints = new java.awt.GridBagConstraints(0, 3, 1, 1, 0.0,
				0.0, java.awt.GridBagConstraints.PAGE_START,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						10, 5, 0), 0, 0);
		add(cumObsLabel, gridBagConstraints);

		cumObs.setText("      ");
		cumObs
				.setBorder(BorderFactory.createLineBorder(theme.panelForeGround,
						1));
		cumObs.setBackground(theme.panelBackGround);
		cumObs.setForeground(theme.panelForeGround);
		gridBagConstraints = new java.awt.GridBagConstraints(1, 3, 1, 1, 0.5,
				0.0, java.awt.GridBagConstraints.PAGE_START,
				java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 2, 5, 0), 0, 0);
		add(cumObs, gridBagConstraints);

		// Both columns report String and are read-only, so cells change only through addRow and
		// setValueAt in this class.
		corrModelPhaseModel = new DefaultTableModel(new Object[][] {},
				new String[] { "Corr Model", "Phase" }) {
			Class[] types = new Class[] { String.class, String.class };

			boolean[] canEdit = new boolean[] { false, false };

			public Class getColumnClass(int columnIndex) {
				return types[columnIndex];
			}

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit[columnIndex];
			}
		};

		corrModelPhaseTable.setModel(corrModelPhaseModel);
		// getColumn below takes view indices; with reordering off they stay equal to the model
		// indices given by PHASE_TABLE_COLUMN ordinals.
		corrModelPhaseTable.getTableHeader().setReorderingAllowed(false);
		corrModelPhaseTable.setBackground(theme.panelBackGround);
		corrModelPhaseTable.setForeground(theme.componentForeGround);
		corrModelPhaseTable.setGridColor(theme.editableComponentForeGround);

		CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
		TableHeaderRenderer tr = new TableHeaderRenderer(theme);

		corrModelPhaseTable.getColumnModel().getColumn(
				PHASE_TABLE_COLUMN.CM.ordinal()).setCellRenderer(cr);
		corrModelPhaseTable.getColumnModel().getColumn(
				PHASE_TABLE_COLUMN.PHASE.ordinal()).setCellRenderer(cr);

		corrModelPhaseTable.getColumnModel().getColumn(
				PHASE_TABLE_COLUMN.CM.ordinal()).setHeaderRenderer(tr);
		corrModelPhaseTable.getColumnModel().getColumn(
				PHASE_TABLE_COLUMN.PHASE.ordinal()).setHeaderRenderer(tr);

		corrModelPhaseTable.setRowSelectionAllowed(true);
		corrModelPhaseTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		corrModelPhaseTable.setSelectionBackground(theme.selectionBackGround);
		corrModelPhaseTable.setSelectionForeground(theme.selectionForeGround);

		corrModelPhasePane.setBackground(theme.panelBackGround);
		corrModelPhasePane.setForeground(theme.panelForeGround);
		corrModelPhasePane.getViewport().setBackground(theme.panelBackGround);
		corrModelPhasePane.getViewport().setForeground(theme.panelForeGround);
		corrModelPhasePane.setViewportView(corrModelPhaseTable);
		corrModelPhasePane.setViewportBorder(BorderFactory.createLineBorder(
				theme.panelForeGround, 1));
		corrModelPhasePane.setBorder(javax.swing.BorderFactory
				.createEmptyBorder());
		// Of the components in columns 0 and 1, only the table has weighty 1.0, so it takes the
		// extra height below the three value rows.
		gridBagConstraints = new java.awt.GridBagConstraints(0, 4, 2, 1, 0.5,
				1.0, java.awt.GridBagConstraints.PAGE_START,
				java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0,
						10, 5, 0), 0, 0);
		add(corrModelPhasePane, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints(2, 1, 1, 4, 1.0,
				1.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.BOTH, new java.awt.Insets(5, 1,
						5, 5), 0, 0);
		add(statusPanel, gridBagConstraints);

		// let the Enter key move focus forward like Tab
		Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		// Copied because the set returned by getFocusTraversalKeys cannot be changed in place.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(
				forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
				newForwardKeys);

	}

	/**
	 * Ordinals serve as column indices: CM is 0 and PHASE is 1, matching the header order "Corr
	 * Model", "Phase".
	 */
	private enum PHASE_TABLE_COLUMN {
		CM, PHASE
	}

	public StatusPanel getStatusPanel() {
		return statusPanel;
	}

	/**
	 * Formats through the shared nf, so 1234567 shows as 1,234,567 in an English locale.
	 */
	public void updateCumObs(long num) {
		cumObs.setText(nf.format(num));
	}

	public void updateTime(String time) {
		currTime.setText(time);
	}

	/**
	 * The method is looked up with getMethod, which finds only public methods, so
	 * updateCorrModelPhaseInEDT has to stay public; a failed lookup is logged only at FINEST.
	 */
	public void updateCorrModelPhase(Project model) {
		try {
			EDTExecThread.invokeOnEDT(this, MonitoringScreen.class.getMethod(
					"updateCorrModelPhaseInEDT", new Class[] { Project.class }),
					new Object[] { model });

		} catch (NoSuchMethodException ne) {
			if (log.isLoggable(Level.FINEST)) {
				log.finest(UserToolkit.getDetailedErrorMessage(ne));
			}
		}
	}

	/**
	 * Walks the existing rows, looks each model up by the name in the CM column and writes its
	 * current phase name into the PHASE column. Rows whose name finds no model, or whose model has
	 * no current phase, keep their old text, which stays the empty string from populate until a
	 * phase is first seen. An exception stops the walk at that row and is logged at SEVERE.
	 */
	public void updateCorrModelPhaseInEDT(Project model) {
		CorrelationModel cm = null;

		try {
			for (int i = 0; i < corrModelPhaseModel.getRowCount(); i++) {
				cm = model.getCorrModelManager().getElement(
						(String) corrModelPhaseModel.getValueAt(i,
								PHASE_TABLE_COLUMN.CM.ordinal()));
				if (cm != null) {
					if (cm.getPhaseManager().getCurrPhase() != null) {
						corrModelPhaseModel.setValueAt(cm.getPhaseManager()
								.getCurrPhase().getName(), i,
								PHASE_TABLE_COLUMN.PHASE.ordinal());
					}
				}
			}
		} catch (Exception ex) {
			log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}
	}

	/**
	 * Replaces the data set name and rebuilds the table with one row per correlation model, each
	 * starting with an empty phase for updateCorrModelPhaseInEDT to fill; tf is not used here.
	 */
	private void populate(OnlineDataSet dSet, Project model, EncodingFormatter tf) {

		try {
			// populate current data set
			currDataSet.setText(dSet.getName());

			// clear correlation model table
			int numRows = corrModelPhaseModel.getRowCount();
			// The count is read once before the loop because each removeRow(0) shrinks the table;
			// comparing i against a live getRowCount would stop early, e.g. with 4 rows it would
			// remove only 2.
			for (int i = 0; i < numRows; i++) {
				corrModelPhaseModel.removeRow(0);
			}

			// add one row per correlation model with an empty phase
			for (CorrelationModel cm : model.getCorrModelManager().getElements()) {
				corrModelPhaseModel.addRow(new Object[] { cm.getName(), "" });
			}
		} catch (Exception ex) {
			// Steps already done stay in place, e.g. with a failing model lookup the name is set
			// but the table is left empty.
			log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}
	}

	/**
	 * Runs populate through EDTExecThread.invokeOnEDT; getDeclaredMethod with setAccessible is
	 * needed because populate is private. Renaming populate or changing its parameter types makes
	 * the lookup throw, and update then does nothing.
	 */
	public void update(OnlineDataSet monitorDataSet, Project model,
			EncodingFormatter tf) {
		try {
			Method m = MonitoringScreen.class.getDeclaredMethod("populate",
					new Class[] { OnlineDataSet.class, Project.class,
							EncodingFormatter.class });
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[] { monitorDataSet, model, tf });
		} catch (NoSuchMethodException e) {
		}
	}
}
