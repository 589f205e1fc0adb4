/*
 * Drives a three-screen wizard that tests a calibrated project model against offline data sets:
 * the user chooses data sets, optionally defines failure simulations, then runs the test.
 * startWizard creates a single static instance and reuses it until closeWizard clears it. Button
 * commands arrive through actionPerformed, which reads the current screen's inputs into controller
 * fields, validates them and swaps screens. Starting a test passes the collected data sets and
 * simulations to a TestExecThread. The inner callback class receives progress, pauses the run
 * while stepping, and at the end writes an HTML summary report and restores the buttons. Project
 * change events either refresh the open screen or close the wizard.
 */
package com.solralia.wizard.modeltest.controller;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.FaultDetector;
import com.solralia.core.GMTTranslator;
import com.solralia.core.UserToolkit;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.EditorPanel;
import com.solralia.gui.HTMLViewer;
import com.solralia.gui.StatusPanel;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.gui.utils.UserOptionPane;
import com.solralia.model.HTMLReporter;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.TestExecThread;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.project.model.ProjectSettings;
import com.solralia.utils.FailSimulator;
import com.solralia.wizard.gui.OptionDialog;
import com.solralia.wizard.modeltest.gui.FailureSimulationScreen;
import com.solralia.wizard.modeltest.gui.ModelTestingWizardPanel;
import com.solralia.wizard.modeltest.gui.SelectTestingDataSetScreen;
import com.solralia.wizard.modeltest.gui.TestingScreen;
import com.solralia.wizard.modeltest.validator.TestValidator;
import com.solralia.wizard.util.Constants;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * ModelTestingWizardController - controller class for Model testing wizard
 * 
 */
public class ModelTestingWizardController implements ActionListener,
		ProjectAccessingListener {

	/**
	 * Shared instance. startWizard creates it only when it is null, and closeWizard resets it to
	 * null, so the next startWizard builds a fresh controller with fresh screens.
	 */
	private static ModelTestingWizardController controllerInstance = null;

	private Project model;
	private ModelTestingWizardPanel mainFrame;
	private TestExecThread testExec = null;
	/**
	 * Set from the project's GMT date format name, falling back to "NUMBER". actionPerformed casts
	 * it to GMTTranslator, so whatever the formatter factory returns must also implement that
	 * interface or the cast throws.
	 */
	private EncodingFormatter tf; // time formatter

	// data collected from different panels start here
	private ArrayList<OfflineDataSet> testDataSets = new ArrayList<OfflineDataSet>();
	/**
	 * Decides whether Next on the data set screen goes to the failure simulation screen or
	 * straight to the test screen, and whether Back from the test screen returns to it.
	 */
	private boolean simFail = false;
	private ArrayList<FailSimulator> failSims = new ArrayList<FailSimulator>();
	/**
	 * The folder starts as the project's data directory and is replaced by whatever the failure
	 * simulation screen reports.
	 */
	private boolean saveFile = false;
	private File saveFolder = null;
	/**
	 * Taken from the TestingScreen in processTestScreen, so it stays null until the test screen
	 * has been processed; the report code and the callback both write to it.
	 */
	private StatusPanel statusPanel;
	private JFrame parent;

	// data collected from different panels end here

	private boolean previousScreenExist = false;
	private boolean finishButtonExist = false;
	private ScreenType currentScreen = null; // current wizard screen

	/**
	 * Reset to null at the start of every actionPerformed; null or empty means the current step
	 * passed.
	 */
	private List<String> errors = null;

	private Constants.COLOR_THEME theme = Constants.COLOR_THEME.GREEN;

	/**
	 * Set by Stop Testing and read by the callback, which then skips the report; cleared again in
	 * resetNavigation.
	 */
	private transient boolean abortRequested = false;
	/**
	 * True after Pause or Step. While it is set, the callback re-pauses the worker after each
	 * validated observation and always reports values as displayed.
	 */
	private transient boolean stepping = false;
	/**
	 * Once the write password has matched, it is not asked for again while this controller
	 * instance lives.
	 */
	private transient boolean writePwdVerified = false;
	/**
	 * Sentinels, recomputed in processTestDataSetScreen as the earliest start and latest stop over
	 * the chosen data sets; they keep these extreme values if no bound could be read.
	 */
	private transient long minStartTime = Long.MAX_VALUE;
	private transient long maxStopTime = Long.MIN_VALUE;
	/**
	 * An empty string means no report exists; resetNavigation uses this to decide whether View
	 * Report is enabled.
	 */
	private transient String reportFileName = "";

	/*
	 * Screen Types
	 */
	public enum ScreenType {
		TestDataSetScreen, FailSimScreen, TestScreen
	}

	/**
	 * The model, formatter and save folder are set before the panel and the first screen are
	 * built, because those screens are constructed from these fields. Back starts disabled because
	 * the data set screen is the first step.
	 */
	private ModelTestingWizardController(Project model, JFrame parent,
			Constants.COLOR_THEME theme) {
		this.model = model;
		this.parent = parent;
		this.theme = theme;
		updateTimeFormatter();
		saveFolder = new File(model.getProjectSettings().getDataDirPath());
		mainFrame = new ModelTestingWizardPanel(this, this.parent, theme);
		mainFrame.setBackEnabled(false);
		mainFrame.setNextEnabled(true);
		mainFrame.setVisible(true);
		showDataSetScreen();
	}

	/**
	 * Any Throwable from the project's format falls back to "NUMBER". If that also fails, tf keeps
	 * its previous value, which is null on the first call.
	 */
	private void updateTimeFormatter() {
		try {
			tf = EncodingFormatter.newInstance(model.getProjectSettings()
					.getGMTDateFormatName());
		} catch (Throwable t) {
			try {
				tf = EncodingFormatter.newInstance("NUMBER");
			} catch (Throwable e) {
				// should never happen
			}
		}
	}

	/**
	 * Repeated calls while the wizard is open return the same panel without rebuilding screens;
	 * only the abort and stepping flags are reset. The parent is kept as a JFrame and cast back to
	 * DesignWindow wherever project saving or display is needed.
	 */
	public static ModelTestingWizardPanel startWizard(Project model,
			DesignWindow parent, Constants.COLOR_THEME theme) throws Exception {
		if (controllerInstance == null) {
			controllerInstance = new ModelTestingWizardController(model,
					parent, theme);
		}
		controllerInstance.abortRequested = false;
		controllerInstance.stepping = false;
		return controllerInstance.mainFrame;
	}

	/**
	 * Static, so project listeners and the Cancel button share it; the null instance is what
	 * isWizardClosed reports as closed.
	 */
	public static void closeWizard() {
		if (controllerInstance != null) {
			controllerInstance.mainFrame.closeWizard();
			controllerInstance = null;
		}
	}

	private boolean isWizardClosed() {
		return controllerInstance == null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Next is re-enabled on every command, so a failed validation never leaves the user unable
		// to retry.
		errors = null;
		mainFrame.setNextEnabled(true);

		// Commands are matched case-insensitively against the button labels. The same buttons are
		// relabelled during a run (Next becomes Start Testing, Resume Testing or View Report; Back
		// becomes Pause or Step; Cancel becomes Stop Testing), so the label alone selects the
		// action.
		if (e.getActionCommand().equalsIgnoreCase("Cancel")) {
			closeWizard();
			return;
		} else if (e.getActionCommand().equalsIgnoreCase("Next")) {
			switch (currentScreen) {
			case TestDataSetScreen:
				processTestDataSetScreen();
				// Validation sees the selections just read, so errors refer to what is on screen
				// now.
				errors = TestValidator.validateTestDataSetScreen(testDataSets,
						simFail);
				if (errors == null || errors.isEmpty()) {
					if (simFail) {
						showFailSimScreen(true);
					} else {
						this.showTestScreen();
					}
				} else {
					mainFrame.getCurrent().requestFocusInWindow();
				}
				break;
			case FailSimScreen:
				processFailSimScreen();
				// The data set time range is converted through fromGMT into the formatter's units
				// when the result is a Number; otherwise the raw long values are passed to the
				// validator unchanged.
				Number minTime = minStartTime;
				Number maxTime = maxStopTime;
				Object obj = ((GMTTranslator) tf).fromGMT(minStartTime);
				if (obj instanceof Number) {
					minTime = (Number) obj;
				}
				obj = ((GMTTranslator) tf).fromGMT(maxStopTime);
				if (obj instanceof Number) {
					maxTime = (Number) obj;
				}
				errors = TestValidator.validateFailSimScreen(failSims, minTime,
						maxTime, tf, saveFile, saveFolder);
				if (errors == null || errors.isEmpty()) {
					showTestScreen();
				} else {
					mainFrame.getCurrent().requestFocusInWindow();
				}
				break;
			}
		} else if (e.getActionCommand().equalsIgnoreCase("Back")) {
			// Leaving the failure screen backwards is validated the same way as going forwards, so
			// invalid simulation entries block both directions.
			switch (currentScreen) {
			case FailSimScreen:
				processFailSimScreen();
				Number minTime = minStartTime;
				Number maxTime = maxStopTime;
				Object obj = ((GMTTranslator) tf).fromGMT(minStartTime);
				if (obj instanceof Number) {
					minTime = (Number) obj;
				}
				obj = ((GMTTranslator) tf).fromGMT(maxStopTime);
				if (obj instanceof Number) {
					maxTime = (Number) obj;
				}
				errors = TestValidator.validateFailSimScreen(failSims, minTime,
						maxTime, tf, saveFile, saveFolder);
				if (errors == null || errors.isEmpty()) {
					showDataSetScreen();
				} else {
					mainFrame.getCurrent().requestFocusInWindow();
				}
				break;
			// processTestScreen only fetches the status panel and never sets errors, so Back from
			// the test screen always proceeds.
			case TestScreen:
				processTestScreen();
				if (errors == null || errors.isEmpty()) {
					if (simFail) {
						showFailSimScreen(false);
					} else {
						showDataSetScreen();
					}
				} else {
					mainFrame.getCurrent().requestFocusInWindow();
				}
				break;
			}
		} else if (e.getActionCommand()
				.equalsIgnoreCase("Start Testing")) {
			switch (currentScreen) {
			case TestScreen:
				processTestScreen();
				try {
					/*
					 * Apply any pending editor changes to the project
					 */
					EditorPanel.elementChanged();
				} catch (Exception ex) {
					errors = new ArrayList<String>();
					errors.add(ex.getMessage());
				}
				// Each failing check replaces errors with a new list, so when several checks fail
				// only the messages of the last one are shown.
				if (!model.isCalibrated()) {
					errors = new ArrayList<String>();
					errors.add("Model is not calibrated. Please calibrate the"
							+ " model before model testing.");
				}
				try {
					((DesignWindow) parent).saveExistingModelIfChanged();
				} catch (Exception se) {
					errors = new ArrayList<String>();
					errors.add("Unable to save model changes before testing");
					errors.add(se.getMessage());
				}
				/*
				 * Validation for dynamic calibration.
				 */
				if (errors == null
						&& model.getProjectSettings()
								.isAutoModelCalibrationUpdate()
						&& ((DesignWindow) parent).isReadOnlyElement()) {
					// This check runs only when every earlier check passed, automatic calibration
					// update is on and the element is read-only. If a write password exists, the
					// user is prompted once per controller; otherwise the project is treated as
					// write-protected and the run is refused.
					if (((DesignWindow) parent).isWritePwdRequired()) {
						if (!this.writePwdVerified) {
							char[] pwd = UserOptionPane.showPasswordPane(parent,
									"Enter password:",
									"Project Write Password");
							// A null result means the dialog was cancelled; the entered characters
							// are compared with the stored password array element by element.
							if (pwd == null
									|| !Arrays.equals(pwd,
											model.getWritePassword())) {
								errors = new ArrayList<String>();
								errors.add("Invalid Write Password");
								errors.add("Write Password is required to save"
										+ " model after dynamic calibration");
								errors.add("If you want to disable dynamic"
										+ " calibration please edit the Project"
										+ " Settings by selecting Project->"
										+ "Project Settings from the"
										+ " application menu.");
							} else {
								writePwdVerified = true;
							}
						}
					} else {
						errors = new ArrayList<String>();
						errors.add("Project file is write-protected.");
						errors.add("Dynamic calibration requires project file to"
								+ " be writeable.");
						errors.add("Please disable dynamic calibration using the"
								+ " Project Settings Dialog OR");
						errors.add("Make project file writable");
					}
				}
				if (errors == null || errors.isEmpty()) {
					statusPanel.clearStatus();
					statusPanel.resetLog();
					// The status and log are cleared first so the new run starts from an empty
					// display; the thread receives the collected selections and a new callback.
					testExec = new TestExecThread((DesignWindow) parent,
							statusPanel, testDataSets, failSims, saveFile,
							saveFolder, new TestThreadCallBackImpl());
					/*
					 * Switch the buttons to the pause/resume/stop controls
					 * while the test runs.
					 */
					mainFrame.setBackToPause();
					mainFrame.setStartToResume();
					mainFrame.setNextEnabled(false);
					mainFrame.setCancelToStop();
					((DesignWindow) parent).getDisplayerPane().displayChanged();
					// Spawn off thread
					RunPHM.runphm.getThreadReg().start(testExec);
					// Returning here skips setNavigation, which would otherwise relabel Next back
					// to Start and undo the running-state buttons set above.
					return;
				} else {
					mainFrame.getCurrent().requestFocusInWindow();
				}
				break; // end case TestScreen

			}// end switch

		} else if (e.getActionCommand().equalsIgnoreCase("Stop Testing")) {
			switch (currentScreen) {
			case TestScreen:
				// Ignored when no run exists or a stop is already in progress, so repeated clicks
				// neither log twice nor re-signal the thread.
				if (testExec == null || testExec.isStopping()) {
					return;
				}
				// All three buttons stay disabled until the callback's resetNavigation re-enables
				// them after the worker finishes.
				abortRequested = true;
				statusPanel.appendln("Aborting Model Testing...");
				testExec.setStopping();
				mainFrame.setBackEnabled(false);
				mainFrame.setNextEnabled(false);
				mainFrame.setCancelEnabled(false); // user should not close the
													// wizard
				return; // end case TestScreen
			}// end switch
		} else if (e.getActionCommand().equalsIgnoreCase("Pause")) {
			switch (currentScreen) {
			case TestScreen:
				if (testExec == null || testExec.isStopping()) {
					return;
				}
				// The worker is told to wait. Next is re-enabled, now acting as Resume Testing,
				// and Back becomes Step.
				stepping = true;
				testExec.setWaiting(true);
				mainFrame.setNextEnabled(true);
				mainFrame.setBackToStep();
				return; // end case TestScreen
			}// end switch

		} else if (e.getActionCommand().equalsIgnoreCase("Step")) {
			switch (currentScreen) {
			case TestScreen:
				if (testExec == null || testExec.isStopping()) {
					return;
				}
				// Releases the worker once. Because stepping stays true, validatedObs makes it
				// wait again after the next validated observation.
				stepping = true;
				testExec.setWaiting(false);// signal Worker thread
				return; // end case TestScreen
			}// end switch

		} else if (e.getActionCommand().equalsIgnoreCase("Resume Testing")) {
			switch (currentScreen) {
			case TestScreen:
				if (testExec == null || testExec.isStopping()) {
					return;
				}
				// Clearing stepping stops validatedObs from re-pausing the worker; the buttons
				// return to the running layout.
				stepping = false;
				testExec.setWaiting(false);// signal Worker thread
				mainFrame.setBackToPause();
				mainFrame.setStartToResume();
				mainFrame.setNextEnabled(false);
				mainFrame.setCancelToStop();
				return; // end case TestScreen
			}// end switch
		} else if (e.getActionCommand().equalsIgnoreCase(
				"View Report")) {
			// reportFileName is empty unless the last run produced a report, and resetNavigation
			// enables this button only in that case.
			viewReport();
			return;
		}

		// Commands that did not return earlier end here: an error dialog is shown if needed, then
		// the buttons are adjusted for whichever screen is now current.
		if (errors != null && !errors.isEmpty()) {
			OptionDialog.showErrorDialog(mainFrame, theme,
					"Model Testing Wizard Error", getString(errors));
		}
		setNavigation();
	}// end actionPerformed(ActionEvent e)

	/**
	 * A new screen is built each time, seeded with the current selections, so returning to it
	 * keeps the earlier choices.
	 */
	private void showDataSetScreen() {
		mainFrame.setCurrent(new SelectTestingDataSetScreen(model, testDataSets,
				simFail, parent, theme));
		mainFrame.getCurrent().requestFocusInWindow();
		currentScreen = ScreenType.TestDataSetScreen;
	}

	/**
	 * addEmptyRow is true when the screen is reached forwards with Next and false when returning
	 * from the test screen.
	 */
	private void showFailSimScreen(boolean addEmptyRow) {
		mainFrame.setCurrent(new FailureSimulationScreen(model, minStartTime,
				maxStopTime, failSims, tf, addEmptyRow, saveFile, saveFolder,
				parent, theme));
		mainFrame.getCurrent().requestFocusInWindow();
		currentScreen = ScreenType.FailSimScreen;
	}

	private void showTestScreen() {
		mainFrame.setCurrent(new TestingScreen(model, failSims, tf, parent,
				theme));
		mainFrame.getCurrent().requestFocusInWindow();
		currentScreen = ScreenType.TestScreen;
	}

	/**
	 * Turning simulation off drops all failure simulations, so stale ones never reach the test
	 * thread. The bounds are then rebuilt; a data set whose start or stop time throws is skipped
	 * for that bound. For example, sets spanning 100–200 and 150–300 give a minimum of 100 and a
	 * maximum of 300.
	 */
	private void processTestDataSetScreen() {
		testDataSets = ((SelectTestingDataSetScreen) mainFrame.getCurrent())
				.getSelectedDataSets();
		simFail = ((SelectTestingDataSetScreen) mainFrame.getCurrent())
				.isSimulateFailure();
		if (!simFail) {
			failSims.clear();
		}
		minStartTime = Long.MAX_VALUE;
		maxStopTime = Long.MIN_VALUE;
		for (OfflineDataSet dSet : testDataSets) {
			try {
				long time = dSet.getStartTime();
				minStartTime = Math.min(minStartTime, time);
			} catch (Throwable e) {
				// Ignore
			}
			try {
				long time = dSet.getStopTime();
				maxStopTime = Math.max(maxStopTime, time);
			} catch (Throwable e) {
				// Ignore
			}
		}
	}

	/**
	 * Must only be called while a FailureSimulationScreen is current, or the casts throw.
	 */
	private void processFailSimScreen() {
		failSims = ((FailureSimulationScreen) mainFrame.getCurrent())
				.getFailureSimulations();
		saveFile = ((FailureSimulationScreen) mainFrame.getCurrent())
				.isSaveFile();
		saveFolder = ((FailureSimulationScreen) mainFrame.getCurrent())
				.getSaveFolder();
	}

	private void processTestScreen() {
		statusPanel = ((TestingScreen) mainFrame.getCurrent()).getStatusPanel();
	}

	/**
	 * On the test screen, Next becomes Start and finishButtonExist is set; leaving it restores
	 * Back, Next and Cancel once. Back is disabled only on the first screen. For example, going
	 * from the data set screen to the test screen relabels Next and enables Back.
	 */
	private void setNavigation() {

		if (currentScreen == ScreenType.TestScreen) {
			mainFrame.setNextToStart();
			finishButtonExist = true; // is existing
		} else if (finishButtonExist) {
			mainFrame.setStepToBack();
			mainFrame.setResumeToNext();
			mainFrame.setStopToCancel();
			finishButtonExist = false;
		}

		if (currentScreen == ScreenType.TestDataSetScreen) {
			mainFrame.setBackEnabled(false);
			previousScreenExist = false;
		} else if (!previousScreenExist) {
			mainFrame.setBackEnabled(true);
			previousScreenExist = true;
		}
	}// end setNavigation()

	/**
	 * The enabled state is captured in a final local before abortRequested is cleared, because the
	 * queued runnable runs later on the Swing event thread. Next (now View Report) is enabled only
	 * for a run that was not aborted and produced a report.
	 */
	private void resetNavigation() {
		final boolean enabled = (!abortRequested)
				&& (!ModelTestingWizardController.this.reportFileName
						.equals(""));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mainFrame.setBackEnabled(true);
				mainFrame.setNextEnabled(enabled);
				mainFrame.setNextToViewReport();
				mainFrame.setCancelEnabled(true);
				mainFrame.setStepToBack();
				mainFrame.setStopToCancel();
			}
		});
		abortRequested = false;
	}

	/**
	 * Every entry is followed by a newline; an empty list yields an empty string.
	 */
	private String getString(List<String> strings) {
		StringBuilder s = new StringBuilder();
		for (String str : strings) {
			s.append(str).append("\n");
		}
		return s.toString();
	}

	/**
	 * The report directory is the grandparent of the first data set report found; for example,
	 * /x/reports/run1/ds.html gives /x/reports. Only data sets with a report file are listed. Each
	 * one is linked by a path relative to that directory, and its heading style follows its fault
	 * level.
	 */
	private void generateReport() {
		String reportDir = "";
		ArrayList<String> dSetNames = new ArrayList<String>();
		for (OfflineDataSet dSet : testDataSets) {
			dSetNames.add(dSet.getName());
		}
		boolean reportable = false;
		// check if atleast one data set run was successful
		for (String dSetName : dSetNames) {
			HTMLReporter.ModelRunSummary ms = testExec
					.getDSetReportFiles().get(dSetName);
			if (ms != null && (ms.reportFileName != null)) {
				reportDir = (new File(ms.reportFileName)).getParentFile()
						.getParentFile().getPath();
				reportable = true;
				break; // assume reportDir is same for all
						// data set runs
			}
		}
		// No data set produced a report, so View Report stays disabled.
		if (!reportable) {
			reportFileName = "";
			return;
		}

		statusPanel.appendln("Generating report...");
		if (!reportDir.endsWith(File.separator)) {
			reportDir += File.separator;
		}
		String fName = reportDir + "Testing.html";
		try {
			// start creating html page for all data sets
			PrintWriter pwr = new PrintWriter(new FileOutputStream(fName));
			pwr.println(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());

			// Display summary of testing
			pwr.println(HTMLHelper.getH1("Testing Summary"));
			String fileName = "";
			for (String dSetName : dSetNames) {
				HTMLReporter.ModelRunSummary ms = testExec
						.getDSetReportFiles().get(dSetName);
				if (ms != null && ms.reportFileName != null) {
					fileName = UserToolkit.getRelativePath(ms.reportFileName,
							reportDir, "");
					// WARNING and ALARM get their own heading styles; a null level and any other
					// level get the plain heading.
					if (ms.faultLevel == null) {
						pwr.println(HTMLHelper.getH3("Data Set : "
								+ HTMLHelper.getHyperLink(fileName, dSetName)));
					} else if (ms.faultLevel == FaultDetector.Level.WARNING) {
						pwr.println(HTMLHelper.getWarnH3("Data Set : "
								+ HTMLHelper.getHyperLink(fileName, dSetName)));
					} else if (ms.faultLevel == FaultDetector.Level.ALARM) {
						pwr.println(HTMLHelper.getAlarmH3("Data Set : "
								+ HTMLHelper.getHyperLink(fileName, dSetName)));
					} else {
						pwr.println(HTMLHelper.getH3("Data Set : "
								+ HTMLHelper.getHyperLink(fileName, dSetName)));
					}
				}
			}

			// Display summary of dynamic calibration

			boolean dynTrainReportPresent = false;
			// The dynamic calibration heading is written only when automatic calibration update is
			// on and at least one data set has such a report. The links below are written for
			// every data set that has one.
			for (String dSetName : dSetNames) {
				fileName = testExec.getDSetDynTrainReportFiles().get(dSetName);
				if (fileName != null) {
					dynTrainReportPresent = true;
					break;
				}
			}

			if (model.getProjectSettings().isAutoModelCalibrationUpdate()
					&& dynTrainReportPresent) {
				pwr.println(HTMLHelper
						.getH1("Dynamic Calibration Summary"));
			}
			for (String dSetName : dSetNames) {
				fileName = testExec.getDSetDynTrainReportFiles().get(dSetName);
				if (fileName != null) {
					fileName = UserToolkit.getRelativePath(fileName, reportDir,
							"");
					pwr.println(HTMLHelper.getH3("Data Set : "
							+ HTMLHelper.getHyperLink(fileName, dSetName)));
				}
			}

			pwr.println("</Body></html>");
			pwr.close();

			// Copy Archived reports to Last Testing Directory
			if (model.getProjectSettings().isArchivedTestReport()) {
				statusPanel
						.appendln("Copying archived reports to Last Testing directory...");
				try {
					File dstDir = new File(
							HTMLReporter
									.getReportPath(
											model,
											HTMLReporter.REPORT_DATASET.TESTING));
					if (UserToolkit.copyDirectory((new File(reportDir)),
							dstDir)) {
						/*
						 * Copying Dynamic Training Summary to archived reports
						 */
						if (model.getProjectSettings()
								.isAutoModelCalibrationUpdate()) {
							// With automatic calibration on, the copied Testing.html is rewritten.
							// It is first copied to a temporary file named from the current
							// milliseconds in the working directory, then read back line by line.
							// The dynamic calibration links are rebuilt relative to the
							// destination directory.
							File fileCopy = new File(
									System.currentTimeMillis() + ".tmpDT");
							fName = HTMLReporter.getReportPath(model,
									HTMLReporter.REPORT_DATASET.TESTING)
									+ "Testing.html";
							UserToolkit.copyFile((new File(fName))
									.getAbsolutePath(), fileCopy
									.getAbsolutePath());
							BufferedReader bfr = new BufferedReader(
									new InputStreamReader(
											new FileInputStream(fileCopy)));
							PrintWriter copyWr = new PrintWriter(fName);
							String line = "";
							// Lines before the dynamic calibration heading are kept, and
							// everything from the heading on is replaced by the new section; if
							// the heading is missing, the whole file is kept and the section
							// follows it.
							while (((line = bfr.readLine()) != null)) {
								if (line.trim().startsWith(
										HTMLHelper
												.getH1("Dynamic Calibration Summary"))) {
									break;
								}
								copyWr.println(line);
							}
							bfr.close();
							// Write Summary links
							copyWr.println(HTMLHelper
									.getH1("Dynamic Calibration Summary"));
							for (String dSetName : dSetNames) {
								fileName = testExec.getDSetDynTrainReportFiles()
										.get(dSetName);
								if (fileName != null) {
									fileName = UserToolkit.getRelativePath(
											(new File(fileName))
													.getAbsolutePath(), dstDir
													.getAbsolutePath(), "");
									copyWr.println(HTMLHelper.getH3("Data Set : "
											+ HTMLHelper
													.getHyperLink(fileName,
															dSetName)));
								}
							}
							copyWr.println("</html>");
							copyWr.close();
							fileCopy.delete();
						}
						statusPanel
								.appendln("Finished copying archived reports to"
										+ " Last Testing directory...");
					} else {
						statusPanel
								.appendln("Error copying archived reports"
										+ " to Last Testing directory...");
					}
				} catch (Throwable t) {
					statusPanel
							.appendln("Error copying archived reports to"
									+ " Last Testing directory...");
					statusPanel.appendln(UserToolkit
							.getDetailedErrorMessage(t));
				}
			} // end if(model.getProjectSettings().isArchivedTestReport())

			statusPanel.appendln("Generated report");
			// The path used by View Report is the Testing.html under the TESTING report path.
			reportFileName = HTMLReporter.getReportPath(model,
					HTMLReporter.REPORT_DATASET.TESTING)
					+ "Testing.html";
		} catch (Throwable ex) {
			// Any failure while writing leaves no report, so View Report stays disabled.
			statusPanel.appendln("Error Generating Report \n"
					+ UserToolkit.getDetailedErrorMessage(ex));
			reportFileName = "";
		}
	}

	private void viewReport() {
		HTMLViewer.viewInExternalBrowser(parent, reportFileName);
	}

	/**
	 * Only the model reference is swapped; the open screens are not rebuilt.
	 */
	@Override
	public void projectOpened(Project model) throws Exception {
		this.model = model;
	}

	@Override
	public void projectClosed(Project model) throws Exception {
		closeWizard();
	}

	/**
	 * Events are ignored while the wizard is closed or a run is active; testExec is null when
	 * idle. An uncalibrated model closes the wizard. The formatter is refreshed first so every
	 * screen updated below shows the current time format.
	 */
	@Override
	public void projectChanged(Object source) throws Exception {
		if (isWizardClosed()) {
			return;
		}
		/*
		 * ignore changes while a test run is in progress
		 */
		if (testExec != null && !testExec.isStopping()) {
			return;
		}
		if (!model.isCalibrated()) {
			// close the wizard
			closeWizard();
			return;
		}

		updateTimeFormatter();

		// A data set change closes the wizard if the source belongs to another project or no data
		// sets remain. On the first screen the selection is cleared and the list reloaded. On
		// later screens, selections that no longer exist are removed, and an empty selection
		// returns the user to the first screen.
		if (source instanceof OfflineDataSetManager
				|| source instanceof OfflineDataSet) { // data sets changed
			OfflineDataSetManager dSetMngr = UserToolkit
					.getParent(OfflineDataSetManager.class, source);
			if (dSetMngr == null) {
				// no owning data set manager; nothing to update
				return;
			}
			if ((model != UserToolkit.getParent(Project.class, source))
					|| model.getOfflineDataSetManager().getElements().isEmpty()) {
				// close the wizard
				closeWizard();
				return;
			}
			switch (currentScreen) {
			case TestDataSetScreen:
				testDataSets.clear();
				((SelectTestingDataSetScreen) mainFrame.getCurrent())
						.updataDataSets(model);
				break;
			case FailSimScreen:
				// reset fail simulations
				failSims.clear();
				ArrayList<OfflineDataSet> dSets = model
						.getOfflineDataSetManager().getElements();
				Iterator<OfflineDataSet> dSetIter = testDataSets.iterator();
				while (dSetIter.hasNext()) {
					// indexOf compares with equals, so a removed data set no longer matches any
					// element in the manager.
					if (dSets.indexOf(dSetIter.next()) == -1) {
						dSetIter.remove();
					}
				}
				if (testDataSets.isEmpty()) {
					showDataSetScreen();
					setNavigation();
					break;
				}
				((FailureSimulationScreen) mainFrame.getCurrent()).update(
						model, minStartTime, maxStopTime, tf, failSims,
						saveFile, saveFolder);
				break;
			case TestScreen:
				// check if all test data sets exist
				dSets = model.getOfflineDataSetManager().getElements();
				dSetIter = testDataSets.iterator();
				while (dSetIter.hasNext()) {
					if (dSets.indexOf(dSetIter.next()) == -1) {
						dSetIter.remove();
					}
				}
				if (testDataSets.isEmpty()) {
					showDataSetScreen();
					setNavigation();
					break;
				}
				((TestingScreen) mainFrame.getCurrent()).update(failSims,
						model, tf);
				break;
			}
		} else if (source instanceof ObservedTagManager) {
			// Observed Tags changed

			ObservedTagManager obsTagMngr = UserToolkit.getParent(
					ObservedTagManager.class, source);
			if (obsTagMngr == null) {
				// no owning tag manager; nothing to update
				return;
			}
			if (model != UserToolkit.getParent(Project.class, source)) {
				// close the wizard
				closeWizard();
				return;
			}

			// remove any fail simulations that have non-existant observed tags
			Iterator<FailSimulator> fsIter = failSims.iterator();
			FailSimulator sim;
			while (fsIter.hasNext()) {
				sim = fsIter.next();
				if (obsTagMngr.getElement(sim.getSource().toString()) == null) {
					fsIter.remove();
				}
			}

			switch (currentScreen) {
			case FailSimScreen:
				((FailureSimulationScreen) mainFrame.getCurrent()).update(
						model, minStartTime, maxStopTime, tf, failSims,
						saveFile, saveFolder);
				break;
			case TestScreen:
				((TestingScreen) mainFrame.getCurrent()).update(failSims, model,
						tf);
				break;
			}
		} else if (source instanceof ProjectSettings) {
			ProjectSettings modelSettings = (ProjectSettings) source;
			if (model != UserToolkit.getParent(Project.class, source)) {
				// close the wizard
				closeWizard();
				return;
			}
			// change time formatter
			try {
				// Rebuilt from the settings object that raised the event, with the same fallback
				// to "NUMBER" as updateTimeFormatter.
				tf = EncodingFormatter.newInstance(modelSettings
						.getGMTDateFormatName());
			} catch (Throwable t) {
				try {
					tf = EncodingFormatter.newInstance("NUMBER");
				} catch (Throwable e) {
					// should never happen
				}
			}
			switch (currentScreen) {
			case FailSimScreen:
				((FailureSimulationScreen) mainFrame.getCurrent()).update(
						model, minStartTime, maxStopTime, tf, failSims,
						saveFile, saveFolder);
				break;
			case TestScreen:
				((TestingScreen) mainFrame.getCurrent()).update(failSims, model,
						tf);
				break;
			}
		}

	}// end projectChanged(Object source)

	/**
	 * Runs the test thread's callbacks against the outer controller's state: abortRequested,
	 * stepping, testExec, reportFileName and the current TestingScreen.
	 */
	class TestThreadCallBackImpl implements TestExecThread.TestExecThreadCallBack {
		/**
		 * Time of the last display outside stepping; MIN_VALUE means nothing has been displayed
		 * yet, which makes the first isSignalValueDisplayed return true.
		 */
		private long lastTime = Long.MIN_VALUE;

		/**
		 * An error or abort skips the report. Clearing testExec afterwards lets projectChanged
		 * handle events again and makes later Stop, Pause, Step and Resume commands no-ops.
		 */
		public void doneRunningThread(boolean error) {
			if (error || abortRequested) {
				reportFileName = "";
			} else {
				generateReport();
			}
			if (abortRequested || error) {
				statusPanel.appendln("Model Testing aborted");
			}
			resetNavigation();
			testExec = null;
		}

		@Override
		public void displayValues(long time) {
			if (!stepping) {
				lastTime = System.currentTimeMillis();
			}
			TestingScreen screen = ((TestingScreen) mainFrame.getCurrent());
			screen.updateTime(tf.format(time));
			screen.updateCorrModelPhase(model);
		}

		public void changeDataSet(OfflineDataSet dSet) {
			TestingScreen screen = ((TestingScreen) mainFrame.getCurrent());
			screen.updateDataSet(dSet);
		}

		/**
		 * While stepping, the worker is put back into waiting after every validated observation,
		 * giving one observation per Step.
		 */
		public void validatedObs() {
			if (stepping) {
				testExec.setWaiting(true);
			}
		}

		/**
		 * Always true while stepping. Otherwise it is true on the first call or once the refresh
		 * interval, in seconds, has elapsed since the last display. For example, with a 2-second
		 * interval and a last display at 10000 ms, a call at 11500 ms returns false and one at
		 * 12000 ms returns true.
		 */
		@Override
		public boolean isSignalValueDisplayed() {
			long currTimeMillis = System.currentTimeMillis();
			boolean sigValDisplayed = false;
			if (stepping) {
				sigValDisplayed = true;
			} else if (lastTime == Long.MIN_VALUE
					|| ((currTimeMillis - lastTime) >= ApplicOptions
							.getRefreshInterval() * 1000.0)) {
				sigValDisplayed = true;
			}
			return sigValDisplayed;
		}
	}// end class TestThreadCallBackImpl

}// end class ModelTestingWizardController
