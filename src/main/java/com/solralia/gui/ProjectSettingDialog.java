/*
 * A Swing dialog for viewing and editing the open project's ProjectSettings, reached through
 * designWin.getElement(). The constructor builds one tab per settings group, and initialize() then
 * copies the stored settings into the widgets. The Apply and OK buttons run apply(), which checks
 * the widgets and writes them back into the same ProjectSettings object. apply() ends by calling
 * update(), which reports the change through RunPHM.runphm.projectChanged. Closing the window,
 * Cancel and a successful OK all go through exit(), which runs update() again and then disposes
 * the dialog. All widget fields must be built before initialize() or apply() touch them, so every
 * panel builder runs in the constructor even when its tab is not shown.
 */
package com.solralia.gui;

import com.solralia.core.DefaultTable;
import com.solralia.core.FileField;
import com.solralia.core.GMTDateEncodingFormatter;
import com.solralia.core.GUIToolkit;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.EventFlagger;
import com.solralia.gui.utils.UIConstants;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.MonitorExecThread;
import com.solralia.model.RunPHM;
import com.solralia.model.StaticDataFilterManager;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.ProjectSettings;
import com.solralia.utils.Schedule;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.text.NumberFormatter;

import oracle.cha.impl.config.Attributes;

public class ProjectSettingDialog extends JDialog {
	private JButton applyButton;
	private JButton okButton;
	private JButton cancelButton;
	private JButton helpButton;
	private JCheckBox autoUpdateCheckBox;
	private JFormattedTextField maxNumDataBlockPointField;
	private JFormattedTextField dynQualityField;
	/**
	 * Enabled only while the project has at least one online data set, and initialize() attaches a
	 * "date" listener that keeps dynRecurrTypeComboBox in step with the chosen start date.
	 */
	private DateField dynStartTimeField;
	private JComboBox dynRecurrTypeComboBox;
	private JComboBox gmtDateFormatComboBox;
	private JFormattedTextField invalidValField;
	private JFormattedTextField thresholdObsField;
	private DefaultTable staticFilterTypeTable;
	private DefaultTable faultTypeTable;
	private DefaultTable dynamicFilterTypeTable;
	private DefaultTable propertyTable;
	private FileField reportDirPathField;
	private FileField dataDirPathField;
	private FileField imgDirPathField;
	private JCheckBox archiveTestReportCheckBox;
	/**
	 * Plot options: exactly one of no plots, all plots or faulty-signal plots only is selected,
	 * and apply() maps that choice to two boolean settings.
	 */
	private ButtonGroup reportOptionsButtonGroup;
	private JRadioButton noPlotRadioButton;
	private JRadioButton allPlotsRadioButton;
	private JRadioButton alarmPlotsRadioButton;
	/**
	 * Signal report options, mapped by apply() to two boolean settings in the same way as the plot
	 * options.
	 */
	private ButtonGroup signalReportOptionsButtonGroup;
	private JRadioButton noSignalReportRadioButton;
	private JRadioButton allSignalReportsRadioButton;
	private JRadioButton alarmSignalReportsRadioButton;
	private JTabbedPane settingTabbedPane;
	private JCheckBox reportPhaseChangesCheckBox;
	private JCheckBox reportAlarmsCheckBox;
	private JCheckBox reportWarningsCheckBox;
	private JCheckBox reportDecisionsCheckBox;
	private JCheckBox displayWarningsCheckBox;
	private JCheckBox displayAlarmsCheckBox;
	private JCheckBox displayUCondCheckBox;
	private JComboBox familyComboBox;
	private JComboBox styleComboBox;
	private JComboBox fgColorComboBox;
	private JSpinner szSpinner;
	/**
	 * Owning window whose getElement() supplies the project; initialize(), apply(), update() and
	 * refreshRecurrTypeComboBox all read settings through it.
	 */
	private DesignWindow designWin;
	/**
	 * Switched off for the whole of construction and switched back on in the constructor's finally
	 * block, and actionPerformed ignores any source for which it reports events as disabled.
	 */
	private EventFlagger eventFlagger;
	/**
	 * One shared handler serves as the button listener, the listener passed to several combo
	 * boxes, and the window listener that turns a close into exit().
	 */
	private ActionHandler actionHandler;

	/**
	 * The tab to select is derived from the ordinal, so constants follow the order in which tabs
	 * are added after the Property tab.
	 */
	public static enum SettingType { DESIGN, DYNAMIC_TRAINING, REPORT, DATA, DISPLAY };
	
	public ProjectSettingDialog(DesignWindow designWinIn, SettingType settingType) {
		super(designWinIn, "Project Settings");
		// Kept hidden while the tabs are built and filled, and the caller makes the dialog visible
		// afterwards.
		setVisible(false);
		designWin = designWinIn;
		// The flagger exists before any widget is built so that combo boxes refilled by
		// initialize() cannot fire handled actions while the dialog is still being set up.
		eventFlagger = new EventFlagger(this);
		actionHandler = new ActionHandler();
		try {
			eventFlagger.disableEvents();
			JPanel panel;
			UserGBConstraints gbc;
			add(panel = new JPanel(new GridBagLayout()));
			panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
			gbc = new UserGBConstraints(panel);

			settingTabbedPane = new JTabbedPane();
			settingTabbedPane.add(buildPropertyPanel());
			settingTabbedPane.add(buildDesignPanel());
			// The dynamic calibration tab joins the pane only when dynamic calibration is enabled,
			// so every later tab index moves down by one when it is absent.
			if( RunPHM.isDynCalibrationEnabled() )
				settingTabbedPane.add(buildDynamicTrainPanel());
			else
				// The fields are still read by initialize() and apply()
				buildDynamicTrainPanel();
			settingTabbedPane.add(buildReportPanel());
			settingTabbedPane.add(buildDataPanel());
			settingTabbedPane.add(buildDisplayPanel());
			// Adding one skips the Property tab at index 0: for example REPORT has ordinal 2,
			// which gives index 3 with the dynamic tab present.
			int selIndx = settingType.ordinal() + 1;
			// Without the dynamic tab, REPORT drops to index 2, where Report sits after Property
			// and Design. DYNAMIC_TRAINING itself drops to 1 and opens the Design tab.
			if( !RunPHM.isDynCalibrationEnabled() && settingType.compareTo(SettingType.DYNAMIC_TRAINING) >= 0 )
				selIndx--;
			settingTabbedPane.setSelectedIndex(selIndx);
			// Titles are assigned by running position, so this sequence must match the order of
			// the add calls above, including the conditional tab.
			int tabIndx = 0;
			settingTabbedPane.setTitleAt(tabIndx++, "Property");
			settingTabbedPane.setTitleAt(tabIndx++, "Design");
			if( RunPHM.isDynCalibrationEnabled() )
				settingTabbedPane.setTitleAt(tabIndx++, "Dynamic Calibration");
			settingTabbedPane.setTitleAt(tabIndx++, "Report");
			settingTabbedPane.setTitleAt(tabIndx++, "Data");
			settingTabbedPane.setTitleAt(tabIndx++, "Display");
			
			gbc.xSpanRem().add(settingTabbedPane).
				horizontalFilled().
				setWeight(1.0, 0.0).
			add(Box.createVerticalStrut(4)).
			add(buildButtonPanel());
			
			// The size is fixed here rather than taken from the preferred size of the packed tabs.
			setSize(477,380);
			
			// Runs only after every panel builder, because it writes into all the table and field
			// members those builders create.
			initialize();
			GUIToolkit.centerOnScreen(this);
			toFront();
			// The window listener is added last, so a close request during setup cannot reach
			// exit().
			addWindowListener(actionHandler);
		} finally {
			// Events come back on even if building or initialize() throws.
			eventFlagger.enableEvents();
		}
	}
	
	/**
	 * Wraps the property table in a scroll pane, and keeps the table in propertyTable for
	 * initialize() and apply().
	 */
	private JPanel buildPropertyPanel() {
		JPanel panel;
		UserGBConstraints gbc;
		panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
		gbc = new UserGBConstraints(panel);
		
		JScrollPane propertyScrollPane;
		propertyScrollPane = GUIToolkit.getPrefScrollPane(propertyTable = buildPropertyTable());
		
		gbc.xSpanRem().add(propertyScrollPane);		

		return panel;
	}
	
	/**
	 * Stacks the static filter type table above the fault detector type table, and both tables are
	 * kept in fields for initialize() and apply().
	 */
	private JPanel buildDesignPanel() {
		JPanel panel;
		UserGBConstraints gbc;
		panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
		gbc = new UserGBConstraints(panel);
		
		JScrollPane staticFilterTypeScrollPane;
		staticFilterTypeScrollPane = GUIToolkit.getPrefScrollPane(staticFilterTypeTable = buildStaticFilterTypeTable());
		
		JScrollPane faultTypeScrollPane;
		faultTypeScrollPane = GUIToolkit.getPrefScrollPane(faultTypeTable = buildFaultTypeTable());
		
		gbc.xSpanRem().add(staticFilterTypeScrollPane).
		horizontalFilled().
		setWeight(1.0, 0.0).
		add(Box.createVerticalStrut(4)).
		
		resetFill().
		resetWeight().
		
		add(faultTypeScrollPane);		
		
		return panel;
	}	
	
	/**
	 * Combines the image directory chooser with the status options, system options and font
	 * sub-panels on one tab.
	 */
	private JPanel buildDisplayPanel() {
		JPanel panel;
		UserGBConstraints gbc;
		panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
		gbc = new UserGBConstraints(panel);
		
		gbc.horizontalFilled().
				setWeight(1.0, 0.0).
				setAnchor(GridBagConstraints.FIRST_LINE_START).
			xSpanRem().
				add(GUIToolkit.getPrefLabel("Image Directory")).
				add(imgDirPathField = new FileField(true, "Directory where images are kept")).
			resetSpan().
			
				add(buildStatusOptionsPanel()).
			xSpanRem().
				add(buildSystemOptionsPanel()).
				add(buildFontPanel()).
			horizontalFilled().
				setWeight(1.0, 0.0).
			add(Box.createVerticalStrut(4));
		
		return panel;
	}
	
	/**
	 * Two String columns hold a property name and its value as text. apply() casts both cells to
	 * String and turns the name back into an Attributes constant.
	 */
	private DefaultTable buildPropertyTable() {
		DefaultTable propertyTable;
		(propertyTable = GUIToolkit.getPrefTable(
				new String[] {"Property", "Value"},
				new Class[] {String.class, String.class},
				new boolean[] {false, true},
				new Dimension(200, 100),
				false)).
		getTableHeader().setReorderingAllowed(false);
		return propertyTable;
	}
	
	/**
	 * The second column is declared Boolean because apply() casts each cell of it to Boolean and
	 * calls booleanValue().
	 */
	private DefaultTable buildStaticFilterTypeTable() {
		DefaultTable staticFilterTypeTable;
		(staticFilterTypeTable = GUIToolkit.getPrefTable(
				new String[] {"Static Filter Type", "Enabled"},
				new Class[] {String.class, Boolean.class},
				new boolean[] {false, true},
				new Dimension(200, 100),
				false)).
		getTableHeader().setReorderingAllowed(false);
		return staticFilterTypeTable;
	}

	/**
	 * Uses the same name and Boolean layout as the static filter table, and apply() reads the
	 * unchecked rows back as disabled fault detector types.
	 */
	private DefaultTable buildFaultTypeTable() {
		DefaultTable faultTypeTable;
		(faultTypeTable = GUIToolkit.getPrefTable(
				new String[] {"Fault Detector Type", "Enabled"},
				new Class[] {String.class, Boolean.class},
				new boolean[] {false, true},
				new Dimension(200, 100),
				false)).
		getTableHeader().setReorderingAllowed(false);
		return faultTypeTable;
	}

	/**
	 * Builds the auto update check box, quality index field, start time chooser, recurrence combo
	 * box and dynamic filter table. The constructor calls it even when the tab is not added.
	 */
	private JPanel buildDynamicTrainPanel() {
		JPanel panel;
		UserGBConstraints gbc;
		panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
		gbc = new UserGBConstraints(panel);
		
		gbc.horizontalFilled();
		JScrollPane dynamicFilterTypeScrollPane;
		dynamicFilterTypeScrollPane = GUIToolkit.getPrefScrollPane(dynamicFilterTypeTable = buildDynamicFilterTypeTable());
		
		// The quality field is given a range of 0.0 to 1.0, and apply() checks the same [0, 1]
		// range again before storing the value.
		gbc.horizontalFilled().
			setWeight(1.0, 0.0).
			setAnchor(GridBagConstraints.FIRST_LINE_START).
		xSpanRem().
			add(autoUpdateCheckBox = GUIToolkit.getPrefCheckBox("Automatic Calibration Update", "Perform adaptive project calibration automatically")).
			add(Box.createVerticalStrut(4)).
			add(GUIToolkit.getPrefLabel("Quality Index")).
			add(dynQualityField = GUIToolkit.getDecimalTextField("Quality index required for dynamic calibration", 0.0, 1.0, false, "")).
			add(Box.createVerticalStrut(4)).
			add(GUIToolkit.getPrefLabel("Start Time")).
			add(dynStartTimeField = new DateField(DateField.DATE_SELECTION.DATE_TIME, "Starting date for dynamic calibration")).
			add(Box.createVerticalStrut(4)).
			add(GUIToolkit.getPrefLabel("Recurrence Type")).
			add(dynRecurrTypeComboBox = GUIToolkit.getPrefComboBox(false, "Dynamic Calibration Recurrence Type")).
			add(Box.createVerticalStrut(4)).
		
		resetFill().
		resetWeight().
		
			add(dynamicFilterTypeScrollPane);		
		
		return panel;
	}		
	/**
	 * Uses the same name and Boolean layout as the static filter table. The unchecked rows become
	 * the disabled dynamic filter types in apply().
	 */
	private DefaultTable buildDynamicFilterTypeTable() {
		DefaultTable dynamicFilterTypeTable;
		(dynamicFilterTypeTable = GUIToolkit.getPrefTable(
				new String[] {"Dynamic Filter Type", "Enabled"},
				new Class[] {String.class, Boolean.class},
				new boolean[] {false, true},
				new Dimension(200, 100),
				false)).
		getTableHeader().setReorderingAllowed(false);
		return dynamicFilterTypeTable;
	}
	
	/**
	 * initReportButtonGroup() must run first because the radio buttons it creates are placed
	 * directly into this layout.
	 */
	private JPanel buildReportPanel() {
		JPanel panel;
		UserGBConstraints gbc;

		panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
		gbc = new UserGBConstraints(panel);
		
		initReportButtonGroup();

		gbc.horizontalFilled().
				setWeight(1.0, 0.0).
				setAnchor(GridBagConstraints.FIRST_LINE_START).
			xSpanRem().
				add(GUIToolkit.getPrefLabel("Report Directory")).
				add(reportDirPathField = new FileField(true, "Directory where reports are kept")).
			add(Box.createVerticalStrut(4)).
				add(archiveTestReportCheckBox = GUIToolkit.getPrefCheckBox(" Archive Test Report", " Archive test reports. The test reports will be saved archive in the TestArchive folder.")).
			add(Box.createVerticalStrut(4)).
				add(GUIToolkit.getPrefLabel("Monitoring Reporting Interval (between 10 and 300,000)")).
				add(thresholdObsField = GUIToolkit.getIntegerTextField("<html><body>If the number of observations processed in the current reporting period exceeds this threshold <BR> an intermediate report will also be generated.</body></html>", 10, 300000)).
			add(Box.createVerticalStrut(4)).
			resetSpan().
				add(GUIToolkit.getPrefLabel("Report Plot Options")).
			xSpanRem().
				add(GUIToolkit.getPrefLabel("Signal Report Options")).
			resetSpan().
				add(noPlotRadioButton).
			xSpanRem().
				add(noSignalReportRadioButton).
			resetSpan().
				add(allPlotsRadioButton).
			xSpanRem().
				add(allSignalReportsRadioButton).
			resetSpan().
				add(alarmPlotsRadioButton).
			xSpanRem().
				add(alarmSignalReportsRadioButton).

		resetWeight().
		resetFill().
			add(Box.createGlue());
		
		return panel;
	}
	/**
	 * Creates both radio groups and preselects "no" in each, so a group always has a selected
	 * button before initialize() overwrites it.
	 */
	private void initReportButtonGroup() {
		reportOptionsButtonGroup = new ButtonGroup();
		reportOptionsButtonGroup.add(noPlotRadioButton = new JRadioButton("No Plots"));
		reportOptionsButtonGroup.add(allPlotsRadioButton = new JRadioButton("Include All Plots"));
		reportOptionsButtonGroup.add(alarmPlotsRadioButton = new JRadioButton("For Faulty Signals Only"));
		noPlotRadioButton.setSelected(true);
		
		signalReportOptionsButtonGroup = new ButtonGroup();
		signalReportOptionsButtonGroup.add(noSignalReportRadioButton = new JRadioButton("No Signal Reports"));
		signalReportOptionsButtonGroup.add(allSignalReportsRadioButton = new JRadioButton("Include All Signal Reports"));
		signalReportOptionsButtonGroup.add(alarmSignalReportsRadioButton = new JRadioButton("For Faulty Signals Only"));
		noSignalReportRadioButton.setSelected(true);
	}
	
	/**
	 * Holds the data directory, the maximum block size (1 to Integer.MAX_VALUE), the GMT date
	 * format choice and the invalid-value field.
	 */
	private JPanel buildDataPanel() {
		JPanel panel;
		UserGBConstraints gbc;

		panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
		gbc = new UserGBConstraints(panel);
		
		gbc.horizontalFilled().
				setWeight(1.0, 0.0).
				setAnchor(GridBagConstraints.FIRST_LINE_START).
			xSpanRem().
				add(GUIToolkit.getPrefLabel("Data Directory")).
				add(dataDirPathField = new FileField(true, "Directory where data are kept")).
				add(Box.createVerticalStrut(4)).
				add(GUIToolkit.getPrefLabel("Maximum Data Block Points")).
				add(maxNumDataBlockPointField = GUIToolkit.getIntegerTextField("Maximum # of points in a data block", 1, Integer.MAX_VALUE)).
				add(Box.createVerticalStrut(4)).
				add(GUIToolkit.getPrefLabel("GMT Date Format")).
				add(gmtDateFormatComboBox = GUIToolkit.getPrefComboBox(false, "Date format", actionHandler)).
				add(Box.createVerticalStrut(4)).
				add(GUIToolkit.getPrefLabel("Invalid Value")).
				add(invalidValField = GUIToolkit.getDecimalTextField("Invalid value", -1.0e11, 1.0e11, true, "")).
		
			resetWeight().
			resetFill().
			add(Box.createGlue());
		
		return panel;
	}
	
	/**
	 * Four check boxes that apply() copies into the settings' report flags for the status window.
	 */
	private JPanel buildStatusOptionsPanel() {
		JPanel panel;
		UserGBConstraints gbc;
		panel = new JPanel(new GridBagLayout());
		panel.setBorder(GUIToolkit.getPrefTitledBorder("Status Reporting Options"));
		gbc = new UserGBConstraints(panel);
		
		gbc.horizontalFilled().
				setWeight(1.0, 0.0).
				setAnchor(GridBagConstraints.FIRST_LINE_START).
			xSpanRem().
				add(reportPhaseChangesCheckBox = GUIToolkit.getPrefCheckBox("Report Phase Changes", "Report Phase Changes to the Status Window")).
				add(reportWarningsCheckBox = GUIToolkit.getPrefCheckBox("Report Warnings", "Report events from Warning level Fault Detector to the Status Window")).
				add(reportAlarmsCheckBox = GUIToolkit.getPrefCheckBox("Report Alarms", "Report events from Alarm level Fault Detector to the Status Window")).
				add(reportDecisionsCheckBox = GUIToolkit.getPrefCheckBox("Report Decisions", "Report Belief Net Decisions to the Status Window")).
			resetWeight().
			resetFill().
			add(Box.createGlue());

		return panel;
	}
	/**
	 * Three check boxes that apply() copies into the settings' display flags for the system
	 * window.
	 */
	private JPanel buildSystemOptionsPanel() {
		JPanel panel;
		UserGBConstraints gbc;
		panel = new JPanel(new GridBagLayout());
		panel.setBorder(GUIToolkit.getPrefTitledBorder("System Options"));
		gbc = new UserGBConstraints(panel);
		
		gbc.horizontalFilled().
				setWeight(1.0, 0.0).
				setAnchor(GridBagConstraints.FIRST_LINE_START).
			xSpanRem().
				add(displayWarningsCheckBox = GUIToolkit.getPrefCheckBox("Display Warnings", "Display Fault Detector Warnings in the System Window")).
				add(displayAlarmsCheckBox = GUIToolkit.getPrefCheckBox("Display Alarms", "Display Fault Detector Alarms in the System Window")).
				add(displayUCondCheckBox = GUIToolkit.getPrefCheckBox("Display UCond Decisions", "Display Unmodeled Condition in the System Window")).
			resetWeight().
			resetFill().
			add(Box.createGlue());

		return panel;
	}
	
	/**
	 * The spinner starts at 50 within 1 to 100, and initialize() replaces that value with the size
	 * of the stored display font.
	 */
	private JPanel buildFontPanel() {
		JPanel panel;
		UserGBConstraints gbc;
		panel = new JPanel(new GridBagLayout());
		panel.setBorder(GUIToolkit.getPrefTitledBorder("Display Font"));
		gbc = new UserGBConstraints(panel);
		
		final Integer value = new Integer(50);
		final Integer min = new Integer(1);
		final Integer max = new Integer(100);
		final Integer step = new Integer(1);
		szSpinner = new JSpinner(new SpinnerNumberModel(value, min, max, step));
		
		
		gbc.horizontalFilled().
				setWeight(1.0, 0.0).
			resetSpan().
				add(GUIToolkit.getPrefLabel("Font")).
				setWeight(0.0).
				add(Box.createHorizontalStrut(4)).
				setWeight(1.0, 0.0).
			xSpanRem().
				add(GUIToolkit.getPrefLabel("Style")).
			resetSpan().
				add(familyComboBox = GUIToolkit.getPrefComboBox(false, "Font family", actionHandler)).
			setWeight(0.0).add(Box.createHorizontalStrut(4)). setWeight(1.0, 0.0).

			xSpanRem().
				add(styleComboBox = GUIToolkit.getPrefComboBox(false, "Font style", actionHandler)).
			add(Box.createVerticalStrut(4)).
			resetSpan().
				add(GUIToolkit.getPrefLabel("Foreground Color")).
				setWeight(0.0).add(Box.createHorizontalStrut(4)). setWeight(1.0, 0.0).
			xSpanRem().
				add(GUIToolkit.getPrefLabel("Size")).
			resetSpan().
				add(fgColorComboBox = GUIToolkit.getPrefComboBox(false, "Foreground color", actionHandler)).
				setWeight(0.0).add(Box.createHorizontalStrut(4)). setWeight(1.0, 0.0).
			xSpanRem().
				add(szSpinner).
		resetFill().
		resetWeight().
			add(Box.createGlue());
		
		return panel;
	}

	/**
	 * Apply, OK and Cancel go to actionHandler. Help has no action listener and is wired
	 * separately by HTMLHelp.
	 */
	private JPanel buildButtonPanel() {
		JPanel panel;
		UserGBConstraints gbc;
		panel = new JPanel(new GridBagLayout());
		gbc = new UserGBConstraints(panel);
		
		gbc.noneFilled().
			setWeight(0.0).
			add(applyButton = GUIToolkit.getPrefButton("Apply", "Apply changes", actionHandler)).
			add(Box.createHorizontalStrut(4)).
			add(okButton = GUIToolkit.getPrefButton("OK", "Apply changes and close window", actionHandler)).
			add(Box.createHorizontalStrut(4)).
			add(cancelButton = GUIToolkit.getPrefButton("Cancel", "Close window without applying changes", actionHandler)).
			add(Box.createHorizontalStrut(4)).
			add(helpButton = GUIToolkit.getPrefButton("Help", "Open help window"));
		HTMLHelp.enableHelpOnButton(helpButton, "Configuring Project Settings");
		
		return panel;
	}
	
	/**
	 * Copies every setting into its widget. Each table is cleared first so its rows come only from
	 * the current type lists.
	 */
	private void initialize() {
		ProjectSettings modelSettings = designWin.getElement().getProjectSettings();		
		// getProperties
		propertyTable.clearData();
		// The row counter moves only for attributes settable in the GUI, so rows stay contiguous
		// while skipping the others. A missing map entry leaves a null value cell.
		int idx = 0;
		Map<Attributes, String> properties = modelSettings.getProperties();
		for ( Attributes attr : Attributes.values() ) {
			if( attr.isSettableInGUI() ) {
				propertyTable.setValueAt(attr.name(), idx, 0);
				propertyTable.setValueAt(properties.get(attr), idx, 1);
				idx++;
			}
		}
		
		// getStaticDataFilterManagerProperties
		staticFilterTypeTable.clearData();
		// One row per registered static filter type, in the order getTypeNames() returns them,
		// with the enabled flag taken from the settings.
		ArrayList<String> staticFilterTypeNames = StaticDataFilterManager.getTypeNames();
		for (int i = 0; i < staticFilterTypeNames.size(); i++) {
			staticFilterTypeTable.setValueAt(staticFilterTypeNames.get(i), i, 0);
			staticFilterTypeTable.setValueAt( modelSettings.isStaticDataFilterEnabled(staticFilterTypeNames.get(i)),i,1);
		}

		// getFaultDetManagerProperties
		faultTypeTable.clearData();
		ArrayList<String> faultTypeNames = FaultDetectorManager.getTypeNames();
		for (int i = 0; i < faultTypeNames.size(); i++) {
			faultTypeTable.setValueAt(faultTypeNames.get(i), i, 0);
			faultTypeTable.setValueAt(modelSettings.isFaultDetEnabled(faultTypeNames.get(i)),i,1);
		}

		// Auto Dynamic Calibration
		autoUpdateCheckBox.setSelected(modelSettings.isAutoModelCalibrationUpdate());
		
		// Dynamic Calibration Quality Index
		dynQualityField.setValue(modelSettings.getDynamicTrainingQualityIndex());
		
		// The scheduler widgets are live only when at least one online data set exists, and
		// apply() uses the same test before it writes a schedule.
		if( designWin.getElement().getOnlineDataSetManager().getElements().size() > 0 ) {
			dynStartTimeField.setEnabled(true);
			dynRecurrTypeComboBox.setEnabled(true);
			// Only the first registered MonitorExecThread is checked: if none exists or it is no
			// longer alive, the stored schedule's scheduler is started here.
			ArrayList<Thread> execThreads = RunPHM.runphm.getThreadReg().getElements(MonitorExecThread.class);
			if (execThreads.isEmpty() || !execThreads.get(0).isAlive()) {
				modelSettings.getDynamicTrainingSchedule().startScheduler();
			}
			Date dt = new Date();
			// The field shows the next scheduled run, while setMinDate(now) keeps the user from
			// choosing a start in the past.
			Date nxtSchedule = new Date (modelSettings.getDynamicTrainingSchedule().getNextScheduleTime());
			dynStartTimeField.setDate(nxtSchedule);
			dynStartTimeField.setMinDate(dt);
			// The recurrence list is built from the stored start time, not from the next run shown
			// above.
			refreshRecurrTypeComboBox( modelSettings.getDynamicTrainingSchedule().getStartTime() );
			// Picking a new date rebuilds the recurrence list, so LAST_DAY_OF_MONTH appears and
			// disappears as the date moves on or off a month's final day.
			dynStartTimeField.addPropertyChangeListener("date", new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					refreshRecurrTypeComboBox(dynStartTimeField.getDate().getTime() );
				}
			});
			dynStartTimeField.setToolTipText("Starting date for dynamic calibration");
		}
		else {
			dynStartTimeField.setToolTipText("An online data set is required to activate the scheduler");
			dynStartTimeField.setEnabled(false);
			dynRecurrTypeComboBox.setEnabled(false);
		}
		
		// getDynamicDataFilterManagerProperties
		dynamicFilterTypeTable.clearData();
		ArrayList<String> dynamicFilterTypeNames = DynamicDataFilterManager.getTypeNames();
		for (int i = 0; i < dynamicFilterTypeNames.size(); i++) {
			dynamicFilterTypeTable.setValueAt(dynamicFilterTypeNames.get(i), i, 0);
			dynamicFilterTypeTable.setValueAt( modelSettings.isDynamicDataFilterEnabled(dynamicFilterTypeNames.get(i)),i,1);
		}
		
		// Report Directory
		reportDirPathField.setFile(new File(modelSettings.getReportDirPath()));
		
		// Archive Test Report
		archiveTestReportCheckBox.setSelected(modelSettings.isArchivedTestReport());
				
		// Monitoring Reporting Interval
		thresholdObsField.setValue(new Integer(modelSettings.getMaxMonitoringObs()));
		
		// Include plots in report
		noPlotRadioButton.setSelected(!modelSettings.isIncludePlotInReport());
		// In a ButtonGroup a setSelected(false) call cannot clear the selected button, so the last
		// call passing true wins. For example, include-plots true and only-alarm true ends with
		// the faulty-signals button selected.
		allPlotsRadioButton.setSelected(modelSettings.isIncludePlotInReport());
		alarmPlotsRadioButton.setSelected(modelSettings.isIncludeOnlyAlarmPlotInReport());
		
		// Create signal reports
		noSignalReportRadioButton.setSelected(!modelSettings.isCreateSignalReports());
		// Follows the same last-true-wins rule as the plot buttons, driven by the create and
		// only-alarm signal report flags.
		allSignalReportsRadioButton.setSelected(modelSettings.isCreateSignalReports());
		alarmSignalReportsRadioButton.setSelected(modelSettings.isCreateOnlyAlarmSignalReports());
		
		// Data Directory
		dataDirPathField.setFile(new File(modelSettings.getDataDirPath()));
		
		// Maximum # of points in a data block
		maxNumDataBlockPointField.setValue(new Integer(modelSettings.getMaxNumDataBlockPoints()));
		
		// GMT Date & Time
		GUIToolkit.refillComboBox(gmtDateFormatComboBox, GMTDateEncodingFormatter.getTypeNames());
		// The list is refilled before the stored format name is selected, so the name must match
		// one of GMTDateEncodingFormatter's type names.
		gmtDateFormatComboBox.setSelectedItem(modelSettings.getGMTDateFormatName());
		
		// Invalid value 
		NumberFormat nf = (NumberFormat) ((NumberFormatter) invalidValField.getFormatter()).getFormat();
		// Grouping is turned off because apply() stores the field's text and not its parsed value.
		// For example, 1000000 would otherwise show as "1,000,000" in a grouping locale, and that
		// text would be saved.
		if (nf instanceof DecimalFormat) {
			DecimalFormat df = (DecimalFormat) nf;
			df.setGroupingUsed(false);
		}
		// A stored value that does not parse as a double leaves the field empty instead of
		// stopping initialization.
		try {
			invalidValField.setValue(Double.parseDouble(modelSettings.getInvalidVal()));
		}
		catch( Exception e ) {
			invalidValField.setValue(null);
		}
		
		// Image Directory
		imgDirPathField.setFile(new File(modelSettings.getImageDirPath()));
		
		// Status settings
		reportAlarmsCheckBox.setSelected(modelSettings.isReportAlarms());
		reportDecisionsCheckBox.setSelected(modelSettings.isReportDecisions());
		reportPhaseChangesCheckBox.setSelected(modelSettings.isReportPhaseChanges());
		reportWarningsCheckBox.setSelected(modelSettings.isReportWarnings());
		displayWarningsCheckBox.setSelected(modelSettings.isDisplayWarnings());
		displayAlarmsCheckBox.setSelected(modelSettings.isDisplayAlarms());
		displayUCondCheckBox.setSelected(modelSettings.isDisplayUCond());
		Font font = modelSettings.getDisplayFont();
				
		// Set Font Family
		ArrayList<String> familyNames = GUIToolkit.getAvailableFontFamilyNames();
		// The names are sorted before the combo is filled, so a position in familyNames is also a
		// position in the combo.
		Collections.sort(familyNames);
		GUIToolkit.refillComboBox(familyComboBox, familyNames);
		int indx;
		// The family is matched exactly first. After that, the lower-cased family, font name and
		// logical name are tried against the list from UserToolkit.toLower, and index 0 is used
		// when all of them miss.
		if ((indx = familyNames.indexOf(font.getFamily())) == -1) {
			ArrayList<String> v = UserToolkit.toLower(familyNames);
			// This fallback takes a position from the toLower list and uses it on the combo, so
			// that list must keep the sorted order.
			if (((indx = v.indexOf(font.getFamily().toLowerCase())) == -1)
				 && ((indx = v.indexOf(font.getFontName().toLowerCase())) == -1)
				 && ((indx = v.indexOf(font.getName().toLowerCase())) == -1)) {
				indx = 0;
			}
		}
		familyComboBox.setSelectedIndex(indx);
		
		// Set Font Style
		int[] styleMasks = UIConstants.UserFontStyle.masks();
		// The index of the font's style in masks() selects the combo entry, so masks() and
		// values() must be in the same order. An unknown style falls back to the first entry.
		GUIToolkit.refillComboBox(styleComboBox, UIConstants.UserFontStyle.values());
		if ((indx = UserToolkit.indexOf(styleMasks, font.getStyle())) == -1) {
			indx = 0;
		}
		styleComboBox.setSelectedIndex(indx);
		
		// Set Foreground Color
		Color[] colors = UIConstants.UserColor.colors();
		GUIToolkit.refillComboBox(fgColorComboBox, UIConstants.UserColor.values());
		// Colors are matched the same way: a position in colors() selects the same position in the
		// UserColor values, and index 0 is used when nothing matches.
		if ((indx = UserToolkit.indexOf(colors, modelSettings.getDisplayForeground())) == -1) {
			indx = 0;
		}
		fgColorComboBox.setSelectedIndex(indx);
		
		// Set Font Size
		szSpinner.setValue(new Integer(font.getSize()));
	}
	
	/**
	 * Returns true only when every field checks out and update() succeeds. Each setting is written
	 * as soon as it is read, so a later failure leaves the earlier ones already changed.
	 */
	private boolean apply() {
		try {
			// The element is marked changed before anything is written. If that throws, the error
			// is shown and nothing is applied.
			EditorPanel.elementChanged();
		} catch (Exception e1) {
			ErrorDialog.showErrorDialog(this, "Cannot update Project Settings", e1);
			return false;
		}
		boolean update;
		try {
			// The wait cursor covers the whole apply, and the outer finally restores it even after
			// an early return.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// Each table's active cell edit is committed first. Non-null indices mean a cell value
			// was rejected, and apply() stops before changing any setting.
			int[] eIndices;
			
			// Stop Editing
			if ((eIndices = GUIToolkit.stopCellEditing(propertyTable)) != null) {			 
				ErrorDialog.showErrorDialog(this, "Apply Error", 
						"Invalid property table value at row " + eIndices[0] +
						", column " + eIndices[1]);
				return false;
			}
			if ((eIndices = GUIToolkit.stopCellEditing(staticFilterTypeTable)) != null) {			 
				ErrorDialog.showErrorDialog(this, "Apply Error", 
						"Invalid static filter type table value at row " + eIndices[0] +
						", column " + eIndices[1]);
				return false;
			}
			if ((eIndices = GUIToolkit.stopCellEditing(faultTypeTable)) != null) {			 
				ErrorDialog.showErrorDialog(this, "Apply Error", 
						"Invalid fault detector type table value at row " + eIndices[0] +
						", column " + eIndices[1]);
				return false;
			}
			if ((eIndices = GUIToolkit.stopCellEditing(dynamicFilterTypeTable)) != null) {			 
				ErrorDialog.showErrorDialog(this, "Apply Error", 
						"Invalid dynamic filter type table value at row " + eIndices[0] +
						", column " + eIndices[1]);
				return false;
			}
			boolean updateSettings;
			ProjectSettings modelSettings = designWin.getElement().getProjectSettings();
			// Ends up holding the filter manager of the first phase found using a changed filter
			// type. That manager is what gets passed to projectChanged when calibration is
			// invalidated.
			StaticDataFilterManager fmngr = null;
			try {
				// The row names came from Attributes.name() in initialize(), so valueOf turns them
				// back into the same constants.
				for (int i = 0; i < propertyTable.getRowCount(); i++) {
					String prop = (String) propertyTable.getValueAt(i, 0);
					String value = (String) propertyTable.getValueAt(i, 1);
					modelSettings.getProperties().put(Attributes.valueOf(prop), value);
				}
				ArrayList<String> disabledStaticFilterTypeNames = new ArrayList<String>();
				String typeName;
				Boolean enabled;
				// Collects the types whose table flag differs from the stored flag, since only a
				// change can affect calibration.
				ArrayList<String> changedTypes = new ArrayList<String>();
				for (int i = 0; i < staticFilterTypeTable.getRowCount(); i++) {
					typeName = (String) staticFilterTypeTable.getValueAt(i, 0);
					enabled = (Boolean) staticFilterTypeTable.getValueAt(i, 1);
					if (!enabled.booleanValue()) {
						disabledStaticFilterTypeNames.add(typeName);
					}
					if( modelSettings.isStaticDataFilterEnabled(typeName) != enabled ) {
						changedTypes.add(typeName);
					}
				}
				boolean trainChanges;
				StaticDataFilter f;
				trainChanges = false;
				// The check only matters for a calibrated project. A changed type that cannot be
				// instantiated is skipped.
				if (designWin.getElement().isCalibrated()) {
					for (String t : changedTypes) {
						f = null;
						try {
							f = StaticDataFilterManager.newInstance(t);
						} catch (Exception exc) {}
						if( f==null )
							continue;
						// Every correlation model's enabled phases are searched for a filter of
						// the same class. The first match ends all loops, so at most one manager
						// is recorded.
						for (CorrelationModel cm : designWin.getElement().getCorrModelManager().getElements()) {
							for (Phase p : cm.getPhaseManager().getEnabledPhases()) {
								for( StaticDataFilter sf : p.getStaticDataFilterManager().getElements() ) {
									if( sf.getClass().equals(f.getClass()) ) {
										trainChanges = true;
										fmngr = p.getStaticDataFilterManager();
										break;
									}
								}
								if( trainChanges ) break;
							}
							if( trainChanges )
								break;
						}
						if( trainChanges )
							break;
					}
				}
				updateSettings = true;
				// Any answer other than Yes, including No, Cancel or closing the prompt, skips
				// only the static filter update, and the rest of apply() still runs.
				if ((trainChanges) && (JOptionPane.showConfirmDialog(this, 
					       "Changing global enable/disable flags for static calibration filters will invalidate project calibration. Do you want to continue?") != JOptionPane.YES_OPTION)) {
					
					updateSettings = false;
				}
				// When the user confirms a calibration-affecting change, the disabled list is
				// stored and the recorded phase manager is reported.
				if ((updateSettings)) {
					modelSettings.setDisabledStaticDataFilterTypeNames(disabledStaticFilterTypeNames);
					if( trainChanges ) {
						RunPHM.runphm.projectChanged(fmngr);
					}
				}
				
				// Fault detector types need no confirmation, so the disabled list is rebuilt from
				// the table and stored every time.
				ArrayList<String> disabledFaultTypeNames = new ArrayList<String>();
				for (int i = 0; i < faultTypeTable.getRowCount(); i++) {
					typeName = (String) faultTypeTable.getValueAt(i, 0);
					enabled = (Boolean) faultTypeTable.getValueAt(i, 1);
					if (!enabled.booleanValue()) {
						disabledFaultTypeNames.add(typeName);
					}
				}
				modelSettings.setDisabledFaultDetTypeNames(disabledFaultTypeNames);
				
				// Automatic Calibration Update
				modelSettings.setAutoModelCalibrationUpdate(autoUpdateCheckBox.isSelected());
				
				// Dynamic Calibration Quality Index
				if( !dynQualityField.isEditValid() )
					throw new Exception("Invalid value for data quality index. Data quality index must be in [0, 1]");
				// The quality value is checked three ways: the field must hold a valid edit, the
				// value must be a Double, and it must lie in [0, 1]. Any failure throws, which the
				// catch below turns into an error dialog.
				Object nobj = dynQualityField.getValue();
				if( ( nobj==null ) || ( !(nobj instanceof Double) ) )
					throw new Exception("Invalid value for data quality index");
				double quality = (Double) nobj;
				if( (quality<0) || (quality>1) )
					throw new Exception("Data quality index must be in [0, 1]");
				modelSettings.setDynamicTrainingQualityIndex(quality);
				
				// Dynamic Calibration Schedule
				if( designWin.getElement().getOnlineDataSetManager().getElements().size() > 0 ) {
					// The new schedule is built from the chosen start time and recurrence, and
					// nothing is written when no online data set exists.
					Long startTime = dynStartTimeField.getDate().getTime();
					Schedule.RECURRENCE_TYPE recurrType = (Schedule.RECURRENCE_TYPE) dynRecurrTypeComboBox.getSelectedItem();
					Schedule s = new Schedule(startTime, recurrType);
					// Declining the month-length warning returns false without an error dialog and
					// before the old scheduler is stopped.
					if( !confirmScheduleOK(s) )
						return false;
					// The old schedule's scheduler is stopped before it is replaced in the
					// settings.
					modelSettings.getDynamicTrainingSchedule().stopScheduler();
					modelSettings.setDynamicTrainingSchedule(s);
				}
				
				ArrayList<String> disabledDynamicFilterTypeNames = new ArrayList<String>();
				for (int i = 0; i < dynamicFilterTypeTable.getRowCount(); i++) {
					typeName = (String) dynamicFilterTypeTable.getValueAt(i, 0);
					enabled = (Boolean) dynamicFilterTypeTable.getValueAt(i, 1);
					if (!enabled.booleanValue()) {
						disabledDynamicFilterTypeNames.add(typeName);
					}
				}
				modelSettings.setDisabledDynamicDataFilterTypeNames(disabledDynamicFilterTypeNames);
				
				// Report Directory
				File reportDir = reportDirPathField.getFile();
				// An empty chooser is stored as the empty path "".
				if (reportDir == null) {
					reportDir = new File("");
				}
				modelSettings.setReportDirPath(reportDir.getPath());
				
				// Archive Test Report
				modelSettings.setArchivedTestReport(archiveTestReportCheckBox.isSelected());
				
				// Monitoring Reporting Interval
				if( !thresholdObsField.isEditValid() )
					throw new Exception("Invalid value for reporting interval & max data store size");
				// Only isEditValid and the Integer type are checked here, with no range test of
				// its own.
				nobj = thresholdObsField.getValue();
				if( ( nobj==null ) || ( !(nobj instanceof Integer) ) )
					throw new Exception("Invalid value for reporting interval & max data store size");
				int mObs = ((Integer) nobj).intValue();
				modelSettings.setMaxMonitoringObs(mObs);
				
				// Include plots in report
				if( noPlotRadioButton.isSelected() ) {
					// No-plots clears both flags. Otherwise include-plots is set and only-alarm
					// follows the faulty-signals button, so "Include All Plots" gives (true,
					// false) and "For Faulty Signals Only" gives (true, true).
					modelSettings.setIncludePlotInReport(false);
					modelSettings.setIncludeOnlyAlarmPlotInReport(false);
				}
				else {
					modelSettings.setIncludePlotInReport(true);
					modelSettings.setIncludeOnlyAlarmPlotInReport(alarmPlotsRadioButton.isSelected());
				}
				
				// Create Signal Reports
				if( noSignalReportRadioButton.isSelected() ) {
					// The signal report flags are mapped from the three radio buttons in the same
					// way as the plot flags.
					modelSettings.setCreateSignalReports(false);
					modelSettings.setCreateOnlyAlarmSignalReports(false);
				}
				else {
					modelSettings.setCreateSignalReports(true);
					modelSettings.setCreateOnlyAlarmSignalReports(alarmSignalReportsRadioButton.isSelected());
				}
				
				// Data Directory
				File dataDir = dataDirPathField.getFile();
				// The change is detected by comparing the new File with the stored path before the
				// setter runs, because after setDataDirPath the two would always match.
				boolean dataFolderChanged = false;
				if (dataDir == null) {
					dataDir = new File("");
				}
				// File.equals compares pathnames, not the directories they resolve to, so a
				// different spelling of the same directory still counts as a change.
				if( !dataDir.equals(new File(modelSettings.getDataDirPath())) ) { 
					dataFolderChanged = true;
				}
				modelSettings.setDataDirPath(dataDir.getPath());
				
				// Image Directory
				File imgDir = imgDirPathField.getFile();
				boolean imgFolderChanged = false;
				if (imgDir == null) {
					imgDir = new File("");
				}
				// The image directory uses the same change test as the data directory, made before
				// the stored path is overwritten.
				if( !imgDir.equals(new File(modelSettings.getImageDirPath())) )
					imgFolderChanged = true;
				modelSettings.setImageDirPath(imgDir.getPath());
				
				// Maximum # of points in a data block
				if( !maxNumDataBlockPointField.isEditValid() )
					throw new Exception("Invalid value for maximum data block points");
				nobj = maxNumDataBlockPointField.getValue();
				if( ( nobj==null ) || ( !(nobj instanceof Integer) ) )
					throw new Exception("Invalid value for maximum data block points");
				int numPts = ((Integer) nobj).intValue();
				modelSettings.setMaxNumDataBlockPoints(numPts);
				
				// GMT Date Format
				modelSettings.setGMTDateFormatName((String) gmtDateFormatComboBox.getSelectedItem());
				
				// Invalid value
				if( !invalidValField.isEditValid() )
					throw new Exception("Please specify a numeric value for Invalid Value");
				// A null value passes this check, so an empty field is accepted.
				nobj = invalidValField.getValue();
				if( ( nobj != null ) && ( !(nobj instanceof Number) ) )
					throw new Exception("Please specify a numeric value for Invalid Value");
				// The raw text is stored, not the parsed number, which is why initialize() turns
				// off grouping.
				modelSettings.setInvalidVal(invalidValField.getText());
				
				// Status Options
				modelSettings.setReportAlarms(reportAlarmsCheckBox.isSelected());
				modelSettings.setReportDecisions(reportDecisionsCheckBox.isSelected());
				modelSettings.setReportPhaseChanges(reportPhaseChangesCheckBox.isSelected());
				modelSettings.setReportWarnings(reportWarningsCheckBox.isSelected());
				
				modelSettings.setDisplayWarnings(displayWarningsCheckBox.isSelected());
				modelSettings.setDisplayAlarms(displayAlarmsCheckBox.isSelected());
				modelSettings.setDisplayUCond(displayUCondCheckBox.isSelected());
				
				// Font settings
				String family = (String) familyComboBox.getSelectedItem();
				// The style mask and color come from the selected UserFontStyle and UserColor
				// entries. The family name and spinner size complete the new Font.
				int style = ((UIConstants.UserFontStyle) styleComboBox.getSelectedItem()).mask;
				modelSettings.setDisplayForeground(((UIConstants.UserColor) fgColorComboBox.getSelectedItem()).color);
				modelSettings.setDisplayFont(new Font(family, style, ((Integer) szSpinner.getValue()).intValue()));
				
				// The folder notifications run only after every setting has been written, and they
				// pass the path as now stored in the settings.
				if( dataFolderChanged ) {
					designWin.getElement().dataFolderChanged(new File(modelSettings.getDataDirPath()));
				}
				if( imgFolderChanged ) {
					designWin.getElement().imageFolderChanged(new File(modelSettings.getImageDirPath()));
				}
				// The result of apply() is the result of update(), so OK closes the dialog only if
				// the model update also succeeds.
				update = update();
			}
			catch (Throwable lastThrowable) {
				// Every validation exception thrown above ends here with its message shown, and
				// apply() reports failure.
				ErrorDialog.showErrorDialog(this, "Unable to apply changes", lastThrowable);
				return false;
			}
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		return update;
	}

	/**
	 * Marks the element changed and then passes the settings to RunPHM.runphm.projectChanged. A
	 * failure in the first step returns false silently, while a failure in the second shows a
	 * dialog.
	 */
	private boolean update() {
		ProjectSettings modelSettings = designWin.getElement().getProjectSettings();
		try {
			EditorPanel.elementChanged();
		} catch (Exception e1) {
			return false;
		}
		try {
			RunPHM.runphm.projectChanged(modelSettings);
		} catch (Throwable tt) {
			// exit() hides the dialog before calling update(), so errors raised then are shown
			// over designWin instead of the hidden dialog.
			ErrorDialog.showErrorDialog((isVisible()) ? this : designWin, "Unable to update model", tt);
			return false;
		}
		return true;
	}

	/**
	 * Hides, updates and then disposes. Because Cancel and the window close also come here,
	 * projectChanged runs even when nothing was applied.
	 */
	private void exit() {
		setVisible(false);
		update();
		dispose();
	}
	/**
	 * Rebuilds the recurrence choices for the given start time and then selects the recurrence
	 * type stored in the settings.
	 */
	private void refreshRecurrTypeComboBox(long scheduleStartTime) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(scheduleStartTime);
		
		dynRecurrTypeComboBox.removeAllItems();
		dynRecurrTypeComboBox.addItem(Schedule.RECURRENCE_TYPE.DAILY);
		dynRecurrTypeComboBox.addItem(Schedule.RECURRENCE_TYPE.WEEKLY);
		dynRecurrTypeComboBox.addItem(Schedule.RECURRENCE_TYPE.MONTHLY);
		// LAST_DAY_OF_MONTH is offered only when the start falls on the last day of its month. For
		// example, 30 April or 28 February in a non-leap year qualifies, but 29 April does not.
		if (cal.get(GregorianCalendar.DAY_OF_MONTH) == cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH))
			dynRecurrTypeComboBox.addItem(Schedule.RECURRENCE_TYPE.LAST_DAY_OF_MONTH);
		dynRecurrTypeComboBox.setSelectedItem(designWin.getElement().getProjectSettings().getDynamicTrainingSchedule().getRecurrType());
	}
	/**
	 * Returns true except when a MONTHLY schedule starts after day 28 and the user cancels the
	 * warning. For example, a start on the 31st asks for confirmation, while any start on day 28
	 * or earlier passes.
	 */
	private boolean confirmScheduleOK(Schedule s) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(s.getStartTime());
		int days = cal.get(GregorianCalendar.DAY_OF_MONTH);
		if (days > 28) {
			Schedule.RECURRENCE_TYPE type = s.getRecurrType();
			// Only MONTHLY has a case, so every other recurrence type falls through to return
			// true.
			switch (type) {
			case MONTHLY:
				return JOptionPane.showConfirmDialog(
					this,
				    "Some months do not have " + days + " days. \n" +
				    "Dynamic Calibration will be scheduled to run on the last day of the " +
				    "month for these months. \n" + "Is this OK?",
				    "Please Confirm",
				    JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
			}
		}
		return true;
	}
	
	/**
	 * Joins the buttons and the window close to the dialog's flow: Apply keeps the dialog open, OK
	 * applies and then exits, and Cancel or a close exits without applying.
	 */
	class ActionHandler extends WindowAdapter implements ActionListener {
		 @Override
		public void windowClosing(WindowEvent event) {
			exit();
		}

		 @Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			// Actions arriving while eventFlagger reports events disabled for this source, such as
			// during construction, are dropped.
			if (!eventFlagger.isEventsEnabled(source))
				return;
			if (source == applyButton) {
				apply();
			} else if (source == okButton) {
				// OK closes the dialog only when apply() succeeds, so validation errors leave it
				// open for correction.
				if( apply() )
					exit();
			} else if (source == cancelButton) {
				exit();
			}
		}
	}
}
