/*
 * Drives a two-screen static calibration wizard: a data set selection screen, then a training
 * screen that shows progress. The "Start Calibration" command reads and validates the selection,
 * switches to the training screen and starts a calibration thread. When that thread finishes,
 * TrainThreadCallBackImpl may start a profiling thread and then writes an HTML report.
 * resetNavigation then turns the next button into "View Report". The steps share the controller's
 * fields trainDataSets, profile, statusPanel, abortRequested and reportFileName. As a project
 * listener, the controller closes the wizard when the project closes or its data sets change in a
 * way that breaks the selection.
 */
package com.solralia.wizard.statictrain.controller;

import com.solralia.core.UserToolkit;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.EditorPanel;
import com.solralia.gui.HTMLViewer;
import com.solralia.gui.StatusPanel;
import com.solralia.model.HTMLReporter;
import com.solralia.model.ProfileExecThread;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.StaticCalibrationExecThread;
import com.solralia.model.ThreadCallBack;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.OptionDialog;
import com.solralia.wizard.statictrain.gui.SelectTrainingDataSetScreen;
import com.solralia.wizard.statictrain.gui.StaticTrainingWizardPanel;
import com.solralia.wizard.statictrain.gui.TrainScreen;
import com.solralia.wizard.statictrain.validator.TrainValidator;
import com.solralia.wizard.util.Constants;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class StaticTrainingWizardController implements ActionListener, ProjectAccessingListener {
	
	private static final Logger log = Logger.getLogger(StaticTrainingWizardController.class.getName());

	public enum ScreenType {
		TrainDataSetScreen, TrainScreen
	}

	/**
	 * Single live controller used by the static startWizard and closeWizard; isWizardClosed treats
	 * null as closed.
	 */
	private static StaticTrainingWizardController controllerInstance = null;
	
	private Project model = null;
	private StaticCalibrationExecThread trainExec = null;
	private ProfileExecThread profileExec = null;
	private ArrayList<OfflineDataSet> trainDataSets = new ArrayList<OfflineDataSet>();
	private JFrame parent;
	private StaticTrainingWizardPanel mainFrame;
	private boolean profile = false;

	private boolean previousScreenExist = false;
	private boolean finishButtonExist = false;
	private ScreenType currentScreen = null;
	private List<String> errors = null;
	private StatusPanel statusPanel;
	private Constants.COLOR_THEME theme = Constants.COLOR_THEME.GREEN;
	
	/**
	 * Set by "Stop Calibration" and read by the callbacks to skip profiling and keep "View Report"
	 * disabled; cleared by resetNavigation and startWizard.
	 */
	private transient boolean abortRequested = false;
	
	/**
	 * An empty value means no report is available; resetNavigation enables "View Report" only when
	 * this is non-empty and no abort was requested.
	 */
	private transient String reportFileName = "";

	private StaticTrainingWizardController(Project model, JFrame parent, Constants.COLOR_THEME theme) {
		this.model = model;
		this.parent = parent;
		this.theme = theme;
		mainFrame = new StaticTrainingWizardPanel(this, parent, theme);
		mainFrame.setBackEnabled(false);
		mainFrame.setNextEnabled(true);
		mainFrame.setVisible(true);
		// The data set screen must be shown before setNavigation, because setNavigation chooses
		// the buttons from currentScreen.
		showDataSetScreen();
		setNavigation();
	}

	/**
	 * Start the wizard, creating the controller if needed.
	 */
	public static StaticTrainingWizardPanel startWizard(Project model, DesignWindow parent,Constants.COLOR_THEME theme)throws Exception {
		// Later calls reuse the existing controller, so the model, parent and theme passed in are
		// ignored until closeWizard clears the instance.
		if (controllerInstance == null) {
			controllerInstance = new StaticTrainingWizardController(model, parent, theme);
		}
		controllerInstance.abortRequested = false;
		return controllerInstance.mainFrame;
	}

	/**
	 * Cancel the wizard. 
	 */
	public static void closeWizard() {
		if (controllerInstance != null) {
			controllerInstance.mainFrame.closeWizard();
			controllerInstance = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {		
		// Reset on every event so that errors from a previous click are not shown again by the
		// dialog at the end.
		errors = null;
		mainFrame.setNextEnabled(true);
						
		if (e.getActionCommand().equalsIgnoreCase("Cancel")) {
			closeWizard();
			return;
		}
		else if (e.getActionCommand().equalsIgnoreCase("Start Calibration")) {
			switch (currentScreen) {
			case TrainDataSetScreen:
				processTrainDataSetScreen();
				// processTrainDataSetScreen must run first, because it replaces the trainDataSets
				// field that is validated here.
				errors = TrainValidator.validateTrainDataSetScreen(trainDataSets);
				if (errors != null && !errors.isEmpty()) {
					mainFrame.getCurrent().requestFocusInWindow();
					// Leaving the switch falls through to the error dialog and setNavigation at
					// the end of the method.
					break;
				}
				else {
					try{
						EditorPanel.elementChanged();
					}
					catch(Exception ex){
						errors = new ArrayList<String>();
						errors.add(ex.getMessage());
						break;
					}
				}
				// The order matters: processTrainScreen casts the current screen to TrainScreen to
				// get its status panel, and the calibration thread below needs that panel.
				showTrainScreen();
				processTrainScreen();
				this.statusPanel.clearStatus();
				statusPanel.resetLog();
				trainExec = new StaticCalibrationExecThread(model, trainDataSets, statusPanel, new TrainThreadCallBackImpl());
				mainFrame.setNextToStop();
				mainFrame.setBackEnabled(false);
				mainFrame.setCancelEnabled(false);
				
				((DesignWindow)parent).getDisplayerPane().displayChanged();
				
				RunPHM.runphm.getThreadReg().start(trainExec);
				// Returns early to skip setNavigation, because the buttons were already set for a
				// running calibration.
				return;
			case TrainScreen: 
				break;
			}
			
		}
		else if (e.getActionCommand().equalsIgnoreCase("Back")) {
			switch (currentScreen) {
			case TrainDataSetScreen:
				break;
			case TrainScreen:
				processTrainScreen();

				if(errors != null && !errors.isEmpty()) {
					mainFrame.getCurrent().requestFocusInWindow();
					break;
				} else {
					// The rebuilt selection screen is given the last trainDataSets and profile
					// flag.
					showDataSetScreen();
				}
				break;
			}
		}else if (e.getActionCommand().equalsIgnoreCase("Stop Calibration")) {
			switch (currentScreen) {
			case TrainDataSetScreen:
				break;
			case TrainScreen:
				// Each running thread is signalled only once, because isStopping guards it against
				// repeated clicks; Next stays disabled until resetNavigation runs.
				if (trainExec != null && !trainExec.isStopping()) {
					abortRequested = true;
					trainExec.setStopping();
					mainFrame.setNextEnabled(false);
				}
				if (profileExec != null && !profileExec.isStopping()) {
					abortRequested = true;
					profileExec.setStopping();
					mainFrame.setNextEnabled(false);
				}
				return;
			}
		} else if (e.getActionCommand().equalsIgnoreCase("View Report")) {
			viewReport();
			return;
		}

		// The messages are joined with getString into one dialog, and the navigation buttons are
		// then refreshed for the current screen.
		if(errors != null && !errors.isEmpty()) {
			OptionDialog.showErrorDialog(mainFrame, theme, "Static Calibration Wizard Error", getString(errors));
		}
		setNavigation();
	}
	
	private void showDataSetScreen() {
		mainFrame.setCurrent(new SelectTrainingDataSetScreen(model, trainDataSets, profile, parent, theme));
		mainFrame.getCurrent().requestFocusInWindow();
		currentScreen = ScreenType.TrainDataSetScreen;
	}

	private void showTrainScreen() {
		mainFrame.setCurrent(new TrainScreen(model, parent, theme));
		mainFrame.getCurrent().requestFocusInWindow();
		currentScreen = ScreenType.TrainScreen;
	}

	private void processTrainDataSetScreen() {
		trainDataSets = ((SelectTrainingDataSetScreen)mainFrame.getCurrent()).getSelectedDataSets();
		profile = ((SelectTrainingDataSetScreen)mainFrame.getCurrent()).isProfileSelected();
	}

	private void processTrainScreen() {
		statusPanel = ((TrainScreen) mainFrame.getCurrent()).getStatusPanel();
	}

	/**
	 * The two flags record which button changes are in effect, so each change is applied only on a
	 * transition. For example, on the training screen Next becomes Stop and finishButtonExist is
	 * set; on returning to the data set screen, setFinishToNext runs and Next becomes Start.
	 */
	private void setNavigation() {
		if (currentScreen == ScreenType.TrainScreen) {
			mainFrame.setNextToStop();			
			finishButtonExist = true;
		}
		else if (finishButtonExist) {
			mainFrame.setFinishToNext();
			finishButtonExist = false;
		}
		
		if (currentScreen == ScreenType.TrainDataSetScreen) {
			mainFrame.setNextToStart();
			mainFrame.setBackEnabled(false);
			previousScreenExist = false;
		}
		else if (!previousScreenExist) {
			mainFrame.setBackEnabled(true);
			previousScreenExist = true;
		}
	}
	
	private void resetNavigation() {	
		// Computed before queuing and before abortRequested is cleared below; reading the flag
		// inside the Runnable would see the cleared value.
		final boolean enabled = !abortRequested && !"".equals(reportFileName);
		// The button changes are queued onto the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mainFrame.setNextToViewReport();
				mainFrame.setBackEnabled(false);
				mainFrame.setNextEnabled(enabled);
				mainFrame.setCancelEnabled(true);
			}
		});
		abortRequested = false;
	}

	/**
	 * Appends a newline after each message; an empty list gives an empty string.
	 */
	private String getString(List<String> strings) {
		StringBuilder s = new StringBuilder();
		for(String str : strings) {
			s.append(str).append("\n");
		}
		return s.toString();
	}
	
	private void profileModel() {
		ProfileThreadCallBackImpl pCallBack = new ProfileThreadCallBackImpl();
		// Profiling reuses the status panel and data sets of the calibration that just finished.
		profileExec = new ProfileExecThread((DesignWindow)parent, statusPanel, trainDataSets, pCallBack);
		RunPHM.runphm.getThreadReg().start(profileExec);
	}
	
	private void generateReport() {
		HashMap<String, String> profileReports = null;
		// When no profiling thread exists, the report is written with a null map of profile
		// reports.
		if (profileExec != null) {
			profileReports = profileExec.getCorrModelDSetReportFiles();
		}		
		String fName = writeTrainingReport(profileReports);
		statusPanel.statusReportingDone();

		// Unlink temp. status file
		try {
			// Moves the calibration status log next to the report as status.html; any failure is
			// ignored, so the report name is still stored.
			File tStatusFile = new File(new File(ApplicOptions.getDefaultLogDir()), "trainStatus.html");
			UserToolkit.copyFile(tStatusFile.getAbsolutePath(), new File(new File(fName).getParentFile(), "status.html").getAbsolutePath());
			tStatusFile.delete();
		} catch (Exception e) {
		}
		// If writing failed, this is "." and is stored as empty, so resetNavigation sees no report.
		reportFileName = ".".equals(fName) ? "" : fName;
		statusPanel.resetLog();
	}
	
	private void viewReport() {
		HTMLViewer.viewInExternalBrowser(parent,reportFileName);
	}

	private String writeTrainingReport(HashMap<String, String> testFiles) {
		statusPanel.appendln("Generating calibration report...");
		// Returned unchanged when the report cannot be written; generateReport maps it to an empty
		// name.
		String treportFileName = ".";
		try {
			HTMLReporter htmlReporter = HTMLReporter.getStaticTrainReporterInstance(model);
			try {
				treportFileName = htmlReporter.writeModelTrainingReport(testFiles);
			} finally {
				htmlReporter.close();
			}

			if (model.getProjectSettings().isCreateSignalReports()) {
				statusPanel.appendln("Generating calibration signal reports...");
				try {
					htmlReporter.writeTrainingSignalReports();
				} catch (Exception e) {
					statusPanel.appendln("Could not write signal reports.\n"+ UserToolkit.getDetailedErrorMessage(e));
				}
			}			
			
		} catch (Exception e) {
			statusPanel.appendln("Could not write report to file.\n" + UserToolkit.getDetailedErrorMessage(e));
		} finally {
			statusPanel.appendln("");
			statusPanel.appendln("");
			((DesignWindow)parent).getExplorerPane().treeableChanged(((DesignWindow)parent).getElement());
			statusPanel.appendln("Generated report");
		}
		return treportFileName;
	}

	/**
	 * Do nothing. 
	 */
	public void projectOpened(Project model) throws Exception {
		
	}

	/**
	 * Cancel the wizard.
	 */
	public void projectClosed(Project model) throws Exception {
		closeWizard();		
	}

	/**
	 * project has changed.
	 * Check if it affects the (internal) model in the wizard.
	 */
	public void projectChanged(Object source) throws Exception {
		if (isWizardClosed()) {
			return;
		}
		
		// Only changes to offline data sets or their manager can affect this wizard.
		if (source instanceof OfflineDataSetManager || source instanceof OfflineDataSet) {
			OfflineDataSetManager dSetMngr = UserToolkit.getParent(OfflineDataSetManager.class, source);
			if (dSetMngr == null) {
				return;
			}
			
			// Closes the wizard when the change belongs to another project or leaves the project
			// with no data sets.
			if (model != UserToolkit.getParent(Project.class, source)
					|| model.getOfflineDataSetManager().getElements().isEmpty()) {
				closeWizard();
				return;
			}			
			
			switch(currentScreen) {
			case TrainDataSetScreen :
				// The selection is dropped and the screen reloaded, since earlier selections may
				// refer to changed or removed data sets.
				trainDataSets.clear();
				((SelectTrainingDataSetScreen)mainFrame.getCurrent()).updataDataSets(model);
				break;
			case TrainScreen :
				break;
			}			
		}
	}

	private boolean isWizardClosed() {
		return controllerInstance == null;
	}

	/**
	 * Runs when calibration ends. On success with a calibrated model, it refreshes the UI and
	 * saves the status log. It then profiles, notes skipped profiling, or writes the report. On
	 * error, it shows the log when it was logged to a file.
	 */
	class TrainThreadCallBackImpl implements ThreadCallBack {
		public void doneRunningThread(boolean error) {
			if (!error) {
				if (model.getCorrModelManager().isCalibrated()) {
					try {
						RunPHM.runphm.projectChanged(model.getCorrModelManager());
					} catch (Throwable t) {
						log.warning("Error updating model in UI after static calibration");
					}
					statusPanel.statusReportingDone();
					try {
						statusPanel.copyLogTo("trainStatus.html");
					} catch (Exception e) {
						log.warning("Error copying status log");
					}
					statusPanel.resetLog();
				
					if(!abortRequested && profile) {
						profileModel();
						// Returns without resetting navigation; ProfileThreadCallBackImpl does
						// that when profiling ends.
						return;
					}
					else if(abortRequested && profile){
						statusPanel.appendln("Profiling not performed");
					} 
					else if(!profile) {
						generateReport();
					}
				}
			}
			else {
				statusPanel.statusReportingDone();	
				if (statusPanel.isLoggedToFile()) {
					statusPanel.viewLog();
				}
			}

			resetNavigation();
		}
	}
	
	/**
	 * Writes the report after successful profiling; on error it clears reportFileName so "View
	 * Report" stays disabled.
	 */
	class ProfileThreadCallBackImpl implements ThreadCallBack {

		public void doneRunningThread(boolean error) {
			if (!error) {			
				generateReport();
			}else {
				reportFileName = "";
			}
			
			resetNavigation();
		}		
	}

	
}
