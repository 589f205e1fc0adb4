/*
 * Drives a two-step uncertainty analysis wizard: one step picks a test data set and an iteration
 * count, and the next runs the analysis and shows its status. A single controller lives in the
 * static controllerInstance. The UAWizardPanel it builds sends each navigation button press to
 * actionPerformed, which branches on the button's action command. Choices are copied from the
 * current screen into testDataSet and numIterations before each move, so rebuilt screens start
 * from the last choice. A run executes on UncertaintyAnalysisExecThread, and its callback stores
 * the report file name and re-enables the buttons, while project change events can send the wizard
 * back to step one or close it.
 */
package com.solralia.wizard.ua.controller;

import com.solralia.core.UserToolkit;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.EditorPanel;
import com.solralia.gui.HTMLViewer;
import com.solralia.gui.StatusPanel;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.ThreadCallBack;
import com.solralia.model.UncertaintyAnalysisExecThread;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.OptionDialog;
import com.solralia.wizard.ua.gui.SelectTestDataSetScreen;
import com.solralia.wizard.ua.gui.UAScreen;
import com.solralia.wizard.ua.gui.UAWizardPanel;
import com.solralia.wizard.ua.validator.UAValidator;
import com.solralia.wizard.util.Constants;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class UAWizardController implements ActionListener, ProjectAccessingListener {
    public enum ScreenType {
	TestDataSetScreen, UAScreen
    }

    /**
     * Shared single instance; null means no wizard is open, which isWizardClosed relies on.
     */
    private static UAWizardController controllerInstance;

    private Project model;
    private UAWizardPanel mainFrame;
    /**
     * Non-null only while a run is active; the completion callback clears it after reading the
     * report name.
     */
    private UncertaintyAnalysisExecThread uaExec = null;
    private OfflineDataSet testDataSet = null;
    private int numIterations = 10;
    private boolean previousScreenExist = false;
    private boolean finishButtonExist = false;
    private ScreenType currentScreen = null;
    private List<String> errors = null;
    private StatusPanel statusPanel;
    private Constants.COLOR_THEME theme = Constants.COLOR_THEME.GREEN;
    private JFrame parent;
    /**
     * Set by Stop and read by resetNavigation, so an aborted run never enables View Report even if
     * a report name came back.
     */
    private transient boolean abortRequested = false;
    /**
     * An empty string means no report is available.
     */
    private transient String reportFileName = "";

    private UAWizardController(Project model, JFrame parent, Constants.COLOR_THEME theme) {
	this.model = model;
	this.parent = parent;
	this.theme = theme;
	mainFrame = new UAWizardPanel(this, parent, theme);
	mainFrame.setBackEnabled(false);
	mainFrame.setNextEnabled(true);
	mainFrame.setVisible(true);
	showDataSetScreen();
    }

    /**
     * Reuses an open wizard rather than building a second one; a call with another project while
     * one is open still returns the existing panel bound to the first project.
     */
    public static UAWizardPanel startWizard(Project model, DesignWindow parent, Constants.COLOR_THEME theme) throws Exception {
	if (controllerInstance == null) {
	    controllerInstance = new UAWizardController(model, parent, theme);
	}
	controllerInstance.abortRequested = false;
	return controllerInstance.mainFrame;
    }

    /**
     * Clearing the static field after closing the panel lets the next startWizard build a fresh
     * controller.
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
	// Errors are per event; starting from null means only this event's checks can raise the error
	// dialog below.
	errors = null;

	// Re-enabled on every event; the Stop branch turns it off again while stopping.
	mainFrame.setNextEnabled(true);

	if (e.getActionCommand().equalsIgnoreCase("Cancel")) {
	    closeWizard();
	    return;
	} else if (e.getActionCommand().equalsIgnoreCase("Next")) {

	    // Next only carries this command on the data set step, because setNavigation relabels it
	    // on the analysis step.
	    switch (currentScreen) {
	    case TestDataSetScreen:
		processMonitoringDataSetScreen();
		// The values are stored before validation, so going back to step one later shows what was
		// entered even if it failed.
		errors = UAValidator.validateTestDataSetScreen(testDataSet, numIterations);

		if (errors == null || errors.size() == 0) {
		    showUAScreen();
		} else {
		    mainFrame.getCurrent().requestFocusInWindow();
		}
		break;
	    }

	} else if (e.getActionCommand().equalsIgnoreCase("Back")) {

	    switch (currentScreen) {
	    case UAScreen:
		// errors was cleared at the top and processMonitoringScreen adds none, so Back always
		// reaches the data set step.
		processMonitoringScreen();

		if (errors == null || errors.size() == 0) {
		    showDataSetScreen();
		} else {
		    mainFrame.getCurrent().requestFocusInWindow();
		}
		break;
	    }

	} else if (e.getActionCommand().equalsIgnoreCase("Start Uncertainty Analysis")) {

	    switch (currentScreen) {
	    case UAScreen:
		try {
		    // An exception here becomes an error message, which blocks the run and appears in the
		    // error dialog.
		    EditorPanel.elementChanged();
		} catch (Exception ex) {
		    errors = new ArrayList<String>();
		    errors.add(ex.getMessage());
		}

		processMonitoringScreen();

		if (errors == null || errors.size() == 0) {

		    statusPanel.clearStatus();
		    statusPanel.resetLog();

		    // Returning right after the start skips setNavigation, so Next keeps the Stop label
		    // set here and Back and Cancel stay disabled until the callback.
		    uaExec = new UncertaintyAnalysisExecThread(model, testDataSet, numIterations, statusPanel, new UAThreadCallBackImpl());
		    mainFrame.setNextToStop();
		    mainFrame.setBackEnabled(false);
		    mainFrame.setCancelEnabled(false);
		    RunPHM.runphm.getThreadReg().start(uaExec);
		    return;
		} else {
		    mainFrame.getCurrent().requestFocusInWindow();
		}
		break;
	    }// switch

	} else if (e.getActionCommand().equalsIgnoreCase("Stop Uncertainty Analysis")) {

	    switch (currentScreen) {
	    case UAScreen:
		// The isStopping check makes a second Stop press do nothing.
		if (uaExec != null && !uaExec.isStopping()) {
		    abortRequested = true;
		    uaExec.setStopping();
		    mainFrame.setNextEnabled(false);
		}
		return;
	    }

	} else if (e.getActionCommand().equalsIgnoreCase("View Report")) {
	    // Returns before setNavigation so the View Report label stays on the button.
	    viewReport();
	    return;
	}

	if (errors != null && errors.size() != 0) {
	    OptionDialog.showErrorDialog(mainFrame, theme, "Online Monitoring Wizard Error", getString(errors));
	}

	// Example: Next from step one with valid input leaves currentScreen at UAScreen, so this turns
	// Next into Start and enables Back.
	setNavigation();

    }

    public void viewReport() {
	HTMLViewer.viewInExternalBrowser(parent, reportFileName);
    }

    private void showDataSetScreen() {
	mainFrame.setCurrent(new SelectTestDataSetScreen(model, testDataSet, numIterations, parent, theme));
	mainFrame.getCurrent().requestFocusInWindow();
	currentScreen = ScreenType.TestDataSetScreen;
    }

    private void showUAScreen() {
	mainFrame.setCurrent(new UAScreen(model, testDataSet, numIterations, parent, theme));
	mainFrame.getCurrent().requestFocusInWindow();
	currentScreen = ScreenType.UAScreen;
    }

    private void processMonitoringDataSetScreen() {
	testDataSet = ((SelectTestDataSetScreen) mainFrame.getCurrent()).getSelectedDataSet();
	numIterations = ((SelectTestDataSetScreen) mainFrame.getCurrent()).getNumIterations();
    }

    private void processMonitoringScreen() {
	statusPanel = ((UAScreen) mainFrame.getCurrent()).getStatusPanel();
    }

    /**
     * finishButtonExist and previousScreenExist record what was already changed, so the label and
     * Back are only touched when the step changes; e.g. Back from the analysis step restores the
     * Next label once.
     */
    private void setNavigation() {
	if (currentScreen == ScreenType.UAScreen) {
	    mainFrame.setNextToStart();
	    finishButtonExist = true;
	} else {
	    if (finishButtonExist) {
		mainFrame.setFinishToNext();
		finishButtonExist = false;
	    }
	}

	if (currentScreen == ScreenType.TestDataSetScreen) {
	    mainFrame.setBackEnabled(false);
	    previousScreenExist = false;
	} else if (!previousScreenExist) {
	    mainFrame.setBackEnabled(true);
	    previousScreenExist = true;
	}
    }

    private void resetNavigation() {
	// enabled is captured before the deferred update and abortRequested is cleared after it, so
	// the Runnable sees this run's outcome: an aborted run or an empty report name leaves View
	// Report disabled.
	final boolean enabled = !abortRequested && !"".equals(reportFileName);
	// Going through invokeLater puts the button changes on the Swing event thread, whichever
	// thread calls the callback.
	SwingUtilities.invokeLater(new Runnable() {
	    @Override
	    public void run() {
		mainFrame.setNextToViewReport();
		mainFrame.setNextEnabled(enabled);
		mainFrame.setBackEnabled(true);
		mainFrame.setCancelEnabled(true);
	    }
	});
	abortRequested = false;
    }

    /**
     * Adds a newline after each message, e.g. "a" and "b" give "a", newline, "b", newline.
     */
    private String getString(List<String> strings) {
	StringBuilder s = new StringBuilder();
	for (String str : strings) {
	    s.append(str).append("\n");
	}
	return s.toString();
    }

    @Override
    public void projectOpened(Project model) throws Exception {

    }

    @Override
    public void projectClosed(Project model) throws Exception {
	closeWizard();
    }

    @Override
    public void projectChanged(Object source) throws Exception {
	if (isWizardClosed()) {
	    return;
	}

	// An uncalibrated project closes the wizard whatever changed.
	if (!model.isCalibrated()) {
	    closeWizard();
	    return;
	}

	if (source instanceof OfflineDataSetManager || source instanceof OfflineDataSet) {

	    // Changes outside an OfflineDataSetManager tree are ignored.
	    OfflineDataSetManager dSetMngr = UserToolkit.getParent(OfflineDataSetManager.class, source);
	    if (dSetMngr == null) {
		return;
	    }

	    // validate model
	    if (model != UserToolkit.getParent(Project.class, source) || model.getOfflineDataSetManager().getElements().size() == 0
		    || UserToolkit.differ(model.getOfflineDataSetManager().getElements(), model.getOfflineDataSetManager().getStaticTrainingDataSets()).size() == 0) {
		// Closes when the change comes from another project, the project has no data sets, or
		// UserToolkit.differ of all data sets and the static training sets is empty, leaving
		// nothing to pick on step one.
		closeWizard();
		return;
	    }

	    switch (currentScreen) {
	    case UAScreen:
		ArrayList<OfflineDataSet> dSets = model.getOfflineDataSetManager().getElements();

		if (dSets.indexOf(testDataSet) == -1) { // data set has been removed
		    testDataSet = null;
		}
		// With no test data set the analysis step cannot run, so the user goes back to step one
		// and the buttons are reset for it.
		if (testDataSet == null) {
		    showDataSetScreen();
		    setNavigation();
		}
		break;
	    case TestDataSetScreen:
		// On step one the selection is dropped and the combo box refilled from the project.
		testDataSet = null;
		((SelectTestDataSetScreen) mainFrame.getCurrent()).updataDataSets(model);
		break;
	    }
	}

    }

    /**
     * Completion callback given to each analysis thread; uaExec is nulled last because the success
     * branch reads the report name from it.
     */
    class UAThreadCallBackImpl implements ThreadCallBack {
	@Override
	public void doneRunningThread(boolean error) {
	    if (!error) {
		// A run that ends with an error sets reportFileName to "", so View Report stays
		// disabled for that run.
		reportFileName = uaExec.getReportFileName();
	    } else {
		reportFileName = "";
	    }
	    resetNavigation();
	    uaExec = null;
	}
    }
}
