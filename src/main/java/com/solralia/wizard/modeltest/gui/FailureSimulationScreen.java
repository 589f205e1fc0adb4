package com.solralia.wizard.modeltest.gui;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.FileField;
import com.solralia.core.GMTTranslator;
import com.solralia.core.ObservedTag;
import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.gui.EncodingFormatterCellEditor;
import com.solralia.project.model.Project;
import com.solralia.utils.FailSimulator;
import com.solralia.utils.NamableComparator;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * FailureSimulationScreen.java
 * This class provides interface for users to specify failure simulations.
 */
public class FailureSimulationScreen extends JPanel {

	private final static Logger log = Logger.getLogger(FailureSimulationScreen.class.getName());

	/**
	 * Column indexes in the Failure Simulation table.
	 */
	public static enum FAILSIM_TABLE_COLUMN {
		/**
		 * Declaration order must match the model's column names, classes and editable flags.
		 * Ordinals are used as both model and view column indexes.
		 */
		OBS_TAG, TYPE, START_TIME, STOP_TIME, MAG
	}

	/** Row template added by the Add button. */
	private transient Object[] emptyRow = { null, FailSimulator.FailMode.values()[0], "", "", 0 };

	/*
	 * GUI Elements.
	 */
	private JLabel title;
	private JLabel helpImage;
	private JFrame parent; //for the helpdialog

	private JTable failSimTable;
	private DefaultTableModel failSimModel;
	private JScrollPane failSimPane;
	private JComboBox failObsComboBox;
	private JComboBox failModeComboBox;

	private JButton addButton;
	private JButton removeButton;

	private JCheckBox saveSimulationCheckBox;
	private FileField simulationDataFolderField;

	/*
	 * Data Elements
	 */
	private EncodingFormatter tFormatter;
	private Constants.COLOR_THEME colorTheme;
	private long minStartTimeGMT;
	private long maxStopTimeGMT;

	/**
	 * Creates a new instance of FailureSimulationScreen
	 * @param model the project in which failure simulation is supposed to be created
	 * @param minStartTime the minimum permissible start time for failure simulation. It is GMT epoch time in millisecond.
	 * @param maxStopTime the maximum permissible stop time for failure simulation. It is GMT epoch time in millisecond.
	 * @param failSims the existing failure simulations
	 * @param tf the time translator
	 * @param addEmptyRow indicator if an empty row is added
	 * @param saveFile indicator if simulation data is saved in a file
	 * @param saveFolder the folder in which the simulation data is saved
	 * @param parent the parent frame
	 * @param theme the color theme
	 */
	public FailureSimulationScreen(Project model, long minStartTime, long maxStopTime, ArrayList<FailSimulator> failSims,
			EncodingFormatter tf, boolean addEmptyRow, boolean saveFile, File saveFolder, JFrame parent, Constants.COLOR_THEME theme) {
		this.parent = parent;
		this.minStartTimeGMT = minStartTime;
		this.maxStopTimeGMT = maxStopTime;
		this.tFormatter = tf;

		// Must run before populate and before listener registration, because both use the table
		// model, combo boxes and buttons created here.
		initComponents(theme);

		//populate table with model data
		populate(model, failSims, addEmptyRow, saveFile, saveFolder);

		//register the action handler to the buttons
		ActionHandler ah = new ActionHandler();
		addButton.addActionListener(ah);
		removeButton.addActionListener(ah);
		saveSimulationCheckBox.addActionListener(ah);

	}

	/** Button actions */
	private static enum BUTTON_ACTION {
		ADD("Add"), REMOVE("Remove"), SAVE("Save");

		/**
		 * Class constructor
		 *
		 */
		private BUTTON_ACTION(String d) {
			desc = d;
		}

		String desc;

		/** Get button's description name.
		 * @return a string value for button description to display in GUI
		 */
		public String toString() {
			return desc;
		}
	}

	/**
	 * Action Handler for ADD,REMOVE buttons and the SAVE check box
	 */
	class ActionHandler implements ActionListener {

		/**
		 * Handles Add/Remove/Save button actions in GUI
		 * @param actionEvent the action event to process
		 */
		public void actionPerformed(ActionEvent actionEvent) {
			if (actionEvent.getActionCommand().equals(BUTTON_ACTION.ADD.toString())) {
				// addRow copies the array into a new row, so the shared emptyRow template is not
				// changed by later edits.
				failSimModel.addRow(emptyRow);

			}
			else if (actionEvent.getActionCommand().equals(BUTTON_ACTION.REMOVE.toString())) {
				int row = failSimTable.getSelectedRow();
				// getSelectedRow returns -1 when nothing is selected, and then nothing is removed.
				if ( (row >= 0) && (row < failSimModel.getRowCount())) {
					failSimModel.removeRow(row);
				}

			}
			else if (actionEvent.getActionCommand().equals(BUTTON_ACTION.SAVE.toString())) {
				// The folder field is only editable while saving is selected.
				simulationDataFolderField.setEnabled(saveSimulationCheckBox.isSelected());
			}
		}
	}

	//GUI Initialization
	private void initComponents(Constants.COLOR_THEME theme) {
		colorTheme = theme;
		title = new JLabel();
		helpImage = new JLabel();
		failSimTable = new JTable();
		failSimPane = new JScrollPane();
		failModeComboBox = new JComboBox();
		failObsComboBox = new JComboBox();
		addButton = new JButton();
		removeButton = new JButton();
		saveSimulationCheckBox = new JCheckBox();
		simulationDataFolderField = new FileField(true, "Select Folder to Save Failure Simulation Data File");

		// The image must be on the classpath at this absolute path.
		helpImage = new JLabel(new ImageIcon(
				getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		helpImage.setToolTipText("Help");
		// Final copy so the anonymous listener can capture the theme.
		final Constants.COLOR_THEME th = theme;
		helpImage.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {

					String helpText =
					    "Failure Simulations enable you to insert simulated failures for specific signals in the selected data sets.\n" +
					    "A new failure simulation can be added by clicking the Add button.\n" +
					    "A failure simulation can be deleted by selecting the corresponding row and clicking the Remove button.";

					HelpDialog hd = new HelpDialog(parent, helpText, "Testing Project Models", th);
					hd.setVisible(true);
				}

			});

		GridBagConstraints gbc = null;
		//main panel layout
		setLayout(new GridBagLayout());
		setBackground(theme.panelBackGround);
		setForeground(theme.panelForeGround);

		title.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Step 2 - Specify Failure Simulations");
		title.setBorder(BorderFactory.createEtchedBorder());
		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.PAGE_START, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(15, 10, 0, 0), 0, 0);
		add(title, gbc);

		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.PAGE_START, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(15, 0, 0, 0), 0, 0);
		add(helpImage, gbc);

		//failure simulation table model and layout
		failSimModel = new DefaultTableModel(new Object[][] { },
				new String[] { "Obs Tag", "Type", "Start Time", "Stop Time", "Magnitude" }) {
			// Times use Object so the custom editors receive the stored Long unchanged. Double for
			// magnitude lets the table fall back to its default number editor, as no editor is set
			// for that column.
			Class[] types = new Class[] { ObservedTag.class, FailSimulator.FailMode.class, Object.class, Object.class, Double.class	};
			boolean[] canEdit = new boolean[] { true, true, true, true, true };

			@Override
			public Class getColumnClass(int columnIndex) {
				return types[columnIndex];
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit[columnIndex];
			}
		};
		failSimTable.setModel(failSimModel);
		// Column reordering stays off so the view column index always equals the model index. All
		// ordinal lookups, through the column model and through the table model, depend on that.
		failSimTable.getTableHeader().setReorderingAllowed(false);

		failSimTable.setBackground(theme.panelBackGround);
		failSimTable.setForeground(theme.componentForeGround);
		failSimTable.setGridColor(theme.editableComponentForeGround);
		
		SuffixedCellRenderer cr = new SuffixedCellRenderer(tFormatter, theme, true);
		TableHeaderRenderer tr = new TableHeaderRenderer(theme);
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.OBS_TAG.ordinal()).setCellRenderer(cr);
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.TYPE.ordinal()).setCellRenderer(cr);
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.START_TIME.ordinal()).setCellRenderer(cr);
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.STOP_TIME.ordinal()).setCellRenderer(cr);
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.MAG.ordinal()).setCellRenderer(cr);
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.OBS_TAG.ordinal()).setHeaderRenderer(tr);
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.TYPE.ordinal()).setHeaderRenderer(tr);
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.START_TIME.ordinal()).setHeaderRenderer(tr);
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.STOP_TIME.ordinal()).setHeaderRenderer(tr);
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.MAG.ordinal()).setHeaderRenderer(tr);


		// These editors share the combo boxes that populate fills, so the choices offered follow
		// the current project.
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.OBS_TAG.ordinal()).setCellEditor(new DefaultCellEditor(failObsComboBox));
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.TYPE.ordinal()).setCellEditor(new DefaultCellEditor(failModeComboBox));
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.START_TIME.ordinal()).setCellEditor(new EncodingFormatterCellEditor(tFormatter));
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.STOP_TIME.ordinal()).setCellEditor(new EncodingFormatterCellEditor(tFormatter));

		failSimTable.setRowSelectionAllowed(true);
		failSimTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		failSimTable.setSelectionBackground(theme.selectionBackGround);
		failSimTable.setSelectionForeground(theme.selectionForeGround);

		failSimPane.setBackground(theme.panelBackGround);
		failSimPane.setForeground(theme.panelForeGround);
		failSimPane.getViewport().setBackground(theme.panelBackGround);
		failSimPane.getViewport().setForeground(theme.panelForeGround);
		failSimPane.setViewportView(failSimTable);
		failSimPane.setViewportBorder(BorderFactory.createLineBorder(theme.panelForeGround));
		failSimPane.setBorder(BorderFactory.createEmptyBorder());
		
		gbc = new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
				java.awt.GridBagConstraints.PAGE_START, java.awt.GridBagConstraints.BOTH,
				new java.awt.Insets(0, 10, 5, 0), 0, 0);
		add(failSimPane, gbc);

		//action buttons panel layout.
		//add button
		addButton.setActionCommand(BUTTON_ACTION.ADD.toString());
		addButton.setText(BUTTON_ACTION.ADD.toString());
		addButton.setBackground(theme.componentBackGround);
		addButton.setForeground(theme.componentForeGround);
		gbc = new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
				java.awt.GridBagConstraints.PAGE_START, java.awt.GridBagConstraints.BOTH,
				new java.awt.Insets(0, 10, 10, 10), 0, 0);
		add(addButton, gbc);

		//remove button
		removeButton.setActionCommand(BUTTON_ACTION.REMOVE.toString());
		removeButton.setText(BUTTON_ACTION.REMOVE.toString());
		removeButton.setBackground(theme.componentBackGround);
		removeButton.setForeground(theme.componentForeGround);
		gbc = new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
				java.awt.GridBagConstraints.PAGE_START, java.awt.GridBagConstraints.BOTH,
				new java.awt.Insets(0, 0, 10, 10), 0, 0);
		add(removeButton, gbc);

		//save simulated data panel layout.
		JPanel saveSimPanel = new JPanel(new GridBagLayout());
		saveSimulationCheckBox.setText("Save Failure Simulation Data");
		saveSimulationCheckBox.setToolTipText("Save Failure Simulation Data to File");
		saveSimulationCheckBox.setSelected(true);
		saveSimulationCheckBox.setActionCommand(BUTTON_ACTION.SAVE.toString());
		gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				java.awt.GridBagConstraints.FIRST_LINE_START, java.awt.GridBagConstraints.NONE,
				new java.awt.Insets(0, 1, 1, 0), 0, 0);
		saveSimPanel.add(saveSimulationCheckBox, gbc);

		gbc = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				java.awt.GridBagConstraints.FIRST_LINE_START, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 10, 5, 0), 0, 0);
		saveSimPanel.add(simulationDataFolderField, gbc);

		//add panel with components to main screen
		gbc = new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
				java.awt.GridBagConstraints.FIRST_LINE_START, java.awt.GridBagConstraints.HORIZONTAL,
				new java.awt.Insets(0, 10, 5, 0), 0, 0);
		add(saveSimPanel, gbc);

		//key stroke registry for table: pressing ENTER commits edit.
		Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		setFocusTraversalKeys (KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

	}

	/**
	 * Retrieves table data (failure simulations) in the panel. This method will be called from external classes.
	 * @return an ArrayList of failure simulations
	 */
	public ArrayList<FailSimulator> getFailureSimulations() {

		ArrayList<FailSimulator> failSims = new ArrayList<FailSimulator>();
		FailSimulator failSim = null;
		int numRows = failSimModel.getRowCount();
		Long gmtTime = null;
		Long gmtTime2 = null;

		//commit a cell edit still in progress
		int col = failSimTable.getEditingColumn();
		int row = failSimTable.getEditingRow();
		if ( row != -1 && col != -1 && row < numRows ) {
			if ( failSimTable.getCellEditor(row, col) != null ) {
				failSimTable.getCellEditor(row, col).stopCellEditing();
			}
		}

		for ( int i = 0; i < numRows; i++) {

			failSim = new FailSimulator();
			failSim.setSource(failSimModel.getValueAt(i, FAILSIM_TABLE_COLUMN.OBS_TAG.ordinal()));
			failSim.setFailMode((FailSimulator.FailMode) failSimModel.getValueAt(i, FAILSIM_TABLE_COLUMN.TYPE.ordinal()));
			// Start and stop cells must hold a Long (GMT epoch milliseconds) or null. This cast
			// sits outside the try blocks, so any other type ends the whole call with
			// ClassCastException.
			gmtTime = (Long) failSimModel.getValueAt(i, FAILSIM_TABLE_COLUMN.START_TIME.ordinal());
			gmtTime2 = (Long) failSimModel.getValueAt(i, FAILSIM_TABLE_COLUMN.STOP_TIME.ordinal());
			try {
				// The formatter must be a GMTTranslator. A non-Number result falls back to the raw
				// GMT value, and any exception, for example on a null cell, leaves the start time
				// null.
				Object obj = ((GMTTranslator) tFormatter).fromGMT(gmtTime);
				if (obj instanceof Number) {
					failSim.setStartTime((Number) obj);
				}
				else {
					failSim.setStartTime(gmtTime);
				}
			}
			catch (Exception e) {
				failSim.setStartTime(null);
			}

			try {
				Object obj = ((GMTTranslator) tFormatter).fromGMT(gmtTime2);
				if (obj instanceof Number) {
					failSim.setStopTime((Number) obj);
				}
				else {
					failSim.setStopTime(gmtTime2);
				}
			}
			catch (Exception e) {
				failSim.setStopTime(null);
			}

			try {
				// The cell is parsed through its string form. The default Integer 0 becomes "0"
				// and then 0.0, while null becomes "null" and ends as NaN.
				failSim.setMagnitude(Double.parseDouble(failSimModel.getValueAt(i, FAILSIM_TABLE_COLUMN.MAG.ordinal()) + ""));
			}
			catch (Exception e) {
				failSim.setMagnitude(Double.NaN);
			}

			failSims.add(failSim);
		}

		//memory consideration
		failSims.trimToSize();

		return failSims;
	}

	/**
	 * Checks if the users specified the simulation data to be saved in a file.
	 * This method will be called from external classes.
	 * @return a boolean value indicating if the simulation data is to be saved.
	 */
	public boolean isSaveFile() {
		return saveSimulationCheckBox.isSelected();
	}

	/**
	 *Retrieves the folder in which the simulation data is to be saved.
	 *@return a File that points to the folder containing saved simulation data.
	 */
	public File getSaveFolder() {
		return simulationDataFolderField.getFile();
	}

	private void populate(Project model, ArrayList<FailSimulator> failSims, boolean addEmptyRow, boolean saveFile, File saveFolder) {

		// Editors and renderers are recreated here because updateEDT may have replaced tFormatter
		// since initComponents.
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.START_TIME.ordinal()).setCellEditor(new EncodingFormatterCellEditor(tFormatter));
		failSimTable.getColumnModel().getColumn(FAILSIM_TABLE_COLUMN.STOP_TIME.ordinal()).setCellEditor(new EncodingFormatterCellEditor(tFormatter));
		SuffixedCellRenderer cr = new SuffixedCellRenderer(tFormatter, colorTheme, true);
		for ( FAILSIM_TABLE_COLUMN c : FAILSIM_TABLE_COLUMN.values() ) {
			failSimTable.getColumnModel().getColumn(c.ordinal()).setCellRenderer(cr);
		}

		// empty table
		int numRows = failSimModel.getRowCount();
		// Rows are removed from the last index down so the indexes still to be removed stay valid.
		for ( int i = numRows - 1; i >= 0; i-- ) {
			failSimModel.removeRow(i);
		}

		// fill table with column options based on observed tags data types
		// filter for numeric observed tags
		failModeComboBox.removeAllItems();
		for ( FailSimulator.FailMode m : FailSimulator.FailMode.values() ) {
			failModeComboBox.addItem(m);
		}

		failObsComboBox.removeAllItems();
		ArrayList<ObservedTag> obsTags = model.getObsTagManager().getElements();
		ArrayList<ObservedTag> simObsTags = new ArrayList<ObservedTag>();
		for ( ObservedTag obsTag : obsTags ) {
			// Only tags whose data type is a Number subtype are offered, since magnitudes apply to
			// numeric signals only.
			if ( Number.class.isAssignableFrom(obsTag.getDataType()) ) {
				simObsTags.add(obsTag);
			}
		}
		// Sorting decides both the drop-down order and which tag the default row picks.
		Collections.sort(simObsTags, new NamableComparator());
		for ( ObservedTag obsTag : simObsTags ) {
			failObsComboBox.addItem(obsTag);
		}

		// put existing failure simulations into table
		for ( FailSimulator sim : failSims ) {
			// Stored times are converted to GMT milliseconds for the table. getFailureSimulations
			// converts them back with fromGMT.
			failSimModel.addRow( new Object[] { sim.getSource(), sim.getFailMode(),
					((GMTTranslator) tFormatter).toGMT(sim.getStartTime()),
					((GMTTranslator) tFormatter).toGMT(sim.getStopTime()), sim.getMagnitude() } );
		}

		// Rebuilt on every populate so Add uses the current time bounds and tag list. The tag is
		// the first numeric tag after sorting, or null when there are none.
		emptyRow = new Object[] { simObsTags.isEmpty() ? null : simObsTags.get(0), FailSimulator.FailMode.values()[0], minStartTimeGMT,
				maxStopTimeGMT, 0 };

		// The blank row is added only when there are no existing simulations and the caller asks
		// for it. updateEDT always passes false.
		if ( failSims.isEmpty() && addEmptyRow ) {
			failSimModel.addRow(emptyRow);
		}

		saveSimulationCheckBox.setSelected(saveFile);
		simulationDataFolderField.setFile(saveFolder);
		simulationDataFolderField.setEnabled(saveFile);
	}

	/**
	 * Repopulates panel GUI with new failure simulation data. This is useful when the model changes
	 * This method will call private updateEDT method to update GUI in the event dispatcher thread.
	 * @param model the project for which failure simulation will be done
	 * @param minStartTime the minimum permissible start time for failure simulation. It is GMT epoch time in millisecond.
	 * @param maxStopTime the maximum permissible stop time for failure simulation. It is GMT epoch time in millisecond.
	 * @param tf the time translator
	 * @param failSims the existing failure simulations
	 * @param saveFile indicator if simulation data will be saved in file
	 * @param saveFolder the folder to which the simulation data will be saved
	 */
	public void update(Project model, long minStartTime, long maxStopTime, EncodingFormatter tf,
			ArrayList<FailSimulator> failSims, boolean saveFile, File saveFolder) {
		try {
			// The parameter types must match updateEDT exactly. If the name or signature changes,
			// NoSuchMethodException is swallowed below and update silently does nothing.
			Method m = FailureSimulationScreen.class.getDeclaredMethod("updateEDT", new Class<?>[] { Project.class, long.class, long.class,
					EncodingFormatter.class, ArrayList.class, boolean.class, File.class });
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT( this, m, new Object[] { model, minStartTime, maxStopTime,
					tf, failSims, saveFile, saveFolder } );
		}
		catch (NoSuchMethodException e) { }
	}

	/**
	 * This method is called by update method. It provides mechanism to update GUI in event dispatcher thread.
	 * @param model the project for which failure simulation will be done
	 * @param minStartTime the minimum permissible start time for failure simulation. It is GMT epoch time in millisecond.
	 * @param maxStopTime the maximum permissible stop time for failure simulation. It is GMT epoch time in millisecond.
	 * @param tf the time translator
	 * @param failSims the existing failure simulations
	 * @param saveFile indicator if simulation data will be saved in file
	 * @param saveFolder the folder to which the simulation data will be saved
	 */
	private void updateEDT(Project model, long minStartTime, long maxStopTime, EncodingFormatter tf,
			ArrayList<FailSimulator> failSims, boolean saveFile, File saveFolder) {

		try {
			// Fields are assigned before populate because populate reads tFormatter and the time
			// bounds.
			this.minStartTimeGMT = minStartTime;
			this.maxStopTimeGMT = maxStopTime;
			this.tFormatter = tf;
			populate(model, failSims, false, saveFile, saveFolder);
		}
		catch (Exception ex) {
			// Failures are logged rather than thrown, since this runs on the event dispatch
			// thread.
			log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}
	}

}
