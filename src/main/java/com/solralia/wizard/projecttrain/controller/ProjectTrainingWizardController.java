/*
 * Runs a two-screen calibration wizard. The user picks static calibration data sets on the first
 * screen, then picks options and starts a chain of background jobs on the second. A single
 * controller instance is created by startWizard and dropped by closeWizard. actionPerformed routes
 * each button command according to currentScreen. Start Calibration launches static calibration,
 * whose callback starts prognostic model calibration, whose callback either starts profiling or
 * writes the reports. The stage that finishes last restores the buttons on the Swing event thread.
 * projectChanged prunes the selected data sets after project edits, and it moves back to the first
 * screen or closes the wizard when too little is left.
 */
package com.solralia.wizard.projecttrain.controller;

import com.solralia.core.PrognosticModel;
import com.solralia.core.UserToolkit;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.EditorPanel;
import com.solralia.gui.HTMLViewer;
import com.solralia.gui.StatusPanel;
import com.solralia.model.HTMLReporter;
import com.solralia.model.ProfileExecThread;
import com.solralia.model.PrognosticModelTrainExec;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.StaticCalibrationExecThread;
import com.solralia.model.ThreadCallBack;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.OptionDialog;
import com.solralia.wizard.projecttrain.gui.ProjectTrainingWizardPanel;
import com.solralia.wizard.projecttrain.gui.SelectTrainingDataSetScreen;
import com.solralia.wizard.projecttrain.gui.TrainScreen;
import com.solralia.wizard.projecttrain.validator.TrainValidator;
import com.solralia.wizard.util.Constants;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Receives the wizard's button events as an ActionListener and project open, close and change
 * events as a ProjectAccessingListener.
 */
public class ProjectTrainingWizardController implements ActionListener, ProjectAccessingListener {
    private static final Logger log = Logger.getLogger(ProjectTrainingWizardController.class.getName());
    /**
     * The one live wizard. startWizard reuses it, closeWizard clears it, and isWizardClosed tests
     * it, so project events arriving after a close are ignored.
     */
    private static ProjectTrainingWizardController controllerInstance;

    /**
     * actionPerformed and projectChanged switch on this value to decide what a button or a project
     * change means.
     */
    public enum ScreenType {
        TrainDataSetScreen, //select calibration data sets 
        TrainScreen // select calibration options and process calibration
    }

    private Project model;
    private ProjectTrainingWizardPanel mainFrame;
    private StatusPanel statusPanel;
    /**
     * The three stage threads stay referenced after they finish, so Stop Calibration can reach
     * whichever is running and generateReport can read the profiling results.
     */
    private StaticCalibrationExecThread trainExec = null;
    private PrognosticModelTrainExec progTrainExec = null;
    private ProfileExecThread profileExec = null;
    /**
     * Replaced by the first screen's selection on Next. It feeds static calibration and, as a
     * copy, profiling, and projectChanged prunes it.
     */
    private ArrayList<OfflineDataSet> trainDataSets = new ArrayList<OfflineDataSet>();
    /**
     * Starts as every data set the prognostic model manager holds, and after that is only pruned
     * by projectChanged.
     */
    private ArrayList<OfflineDataSet> progTrainDataSets = new ArrayList<OfflineDataSet>();
    /**
     * Read from the train screen's checkbox. It decides whether profiling follows prognostic
     * calibration, and it is passed back when the train screen is rebuilt.
     */
    private boolean profile = false;
    /**
     * These two flags remember the current button state, so setNavigation changes the labels and
     * Back only on a transition between screens.
     */
    private boolean previousScreenExist = false;
    private boolean finishButtonExist = false;
    private ScreenType currentScreen = null;
    /**
     * Cleared at the start of every action. When it is non-empty at the end of actionPerformed,
     * its messages are shown in one error dialog.
     */
    private List<String> errors = null;
    private JFrame parent;
    private Constants.COLOR_THEME theme = Constants.COLOR_THEME.GREEN;
    /**
     * Set by Stop Calibration and cleared by resetNavigation and startWizard. While it is set, the
     * callbacks skip later stages, and View Report stays disabled.
     */
    private transient boolean abortRequested = false;
    /**
     * An empty value means no report is available; resetNavigation enables View Report only when
     * this is non-empty.
     */
    private transient String reportFileName = "";

    /**
     * Builds and shows the panel with Back disabled, copies the prognostic training data sets,
     * then shows the data set screen, which sets currentScreen.
     */
    private ProjectTrainingWizardController(Project model, JFrame parent, Constants.COLOR_THEME theme) {
        this.model = model;
        this.parent = parent;
        this.theme = theme;
        mainFrame = new ProjectTrainingWizardPanel(this, parent, theme);
        mainFrame.setBackEnabled(false);
        mainFrame.setNextEnabled(true);
        mainFrame.setVisible(true);

        progTrainDataSets = new ArrayList<OfflineDataSet>();
        progTrainDataSets.addAll(model.getProgModelManager().getProgTrainingDataSets().keySet());

        showDataSetScreen();
    }

    /**
     * When a wizard is already open, the existing panel is returned, and the new model, parent and
     * theme are ignored. The parent is stored as a JFrame and cast back to DesignWindow where
     * needed.
     */
    public static ProjectTrainingWizardPanel startWizard(Project model, DesignWindow parent, Constants.COLOR_THEME theme) throws Exception {
        if (controllerInstance == null) {
            controllerInstance = new ProjectTrainingWizardController(model, parent, theme);
        }
        controllerInstance.abortRequested = false;
        return controllerInstance.mainFrame;
    }

    /**
     * Dropping the instance means the next startWizard builds a fresh controller with empty
     * selections.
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
        errors = null;
        mainFrame.setNextEnabled(true);
        if (e.getActionCommand().equalsIgnoreCase("Cancel")) {
            closeWizard();
            return;
        } else if (e.getActionCommand().equalsIgnoreCase("Next")) {
            switch (currentScreen) {
                case TrainDataSetScreen:
                    processTrainDataSetScreen();
                    // The selection is copied before validation. On errors the wizard stays on the
                    // data set screen.
                    errors = TrainValidator.validateTrainDataSetScreen(trainDataSets);
                    if (errors == null || errors.isEmpty()) {
                        showTrainScreen();
                    } else {
                        mainFrame.getCurrent().requestFocusInWindow();
                    }
                    break;
                default:
            }
        } else if (e.getActionCommand().equalsIgnoreCase("Back")) {
            switch (currentScreen) {
                case TrainScreen:
                    // Saves the profile choice and status panel before leaving. errors was cleared
                    // at the top and processTrainScreen does not set it, so this branch returns to
                    // the data set screen.
                    processTrainScreen();
                    if (errors == null || errors.isEmpty()) {
                        showDataSetScreen();
                    } else {
                        mainFrame.getCurrent().requestFocusInWindow();
                    }
                    break;
                default:
            }
        } else if (e.getActionCommand().equalsIgnoreCase("Start Calibration")) {
            switch (currentScreen) {
                case TrainScreen:
                    try {
                        // Any exception thrown here becomes an error message that blocks the
                        // start.
                        EditorPanel.elementChanged();
                    } catch (Exception ex) {
                        errors = new ArrayList<String>();
                        errors.add(ex.getMessage());
                    }
                    processTrainScreen();
                    if (errors == null || errors.isEmpty()) {
                        // Clearing profileExec and reportFileName keeps an earlier run's profile
                        // reports and report file out of this run.
                        statusPanel.clearStatus();
                        statusPanel.resetLog();
                        profileExec = null;
                        reportFileName = "";
                        // The callback created here starts the next stage when static calibration
                        // finishes.
                        trainExec = new StaticCalibrationExecThread(model, trainDataSets, statusPanel, new TrainThreadCallBackImpl());
                        // Next becomes Stop, and the other controls are locked until
                        // resetNavigation runs at the end of the chain. The return below keeps
                        // setNavigation from undoing this.
                        mainFrame.setNextToStop();
                        disableProfileControl();
                        mainFrame.setBackEnabled(false);
                        mainFrame.setCancelEnabled(false);
                        ((DesignWindow) parent).getDisplayerPane().displayChanged();
                        RunPHM.runphm.getThreadReg().start(trainExec);
                        return;
                    } else {
                        mainFrame.getCurrent().requestFocusInWindow();
                    }
                    break;
                default:
            }
        } else if (e.getActionCommand().equalsIgnoreCase("Stop Calibration")) {
            switch (currentScreen) {
                case TrainScreen:
                    // Each stage thread that exists and is not already stopping is asked to stop.
                    // abortRequested makes the callbacks skip the stages that would follow, and
                    // Next stays disabled until resetNavigation.
                    if (trainExec != null && !trainExec.isStopping()) {
                        abortRequested = true;
                        trainExec.setStopping();
                        mainFrame.setNextEnabled(false);
                    }
                    if (progTrainExec != null && !progTrainExec.isStopping()) {
                        abortRequested = true;
                        progTrainExec.setStopping();
                        mainFrame.setNextEnabled(false);
                    }
                    if (profileExec != null && !profileExec.isStopping()) {
                        abortRequested = true;
                        profileExec.setStopping();
                        mainFrame.setNextEnabled(false);
                    }
                    return; //don't call setNavigation
                default:
            }
        } else if (e.getActionCommand().equalsIgnoreCase("View Report")) {
            // Opens the file named by reportFileName, the project report from the last completed
            // run.
            viewReport();
            return;
        }
        if (errors != null && !errors.isEmpty()) {
            OptionDialog.showErrorDialog(mainFrame, theme, "Static Calibration Wizard Error", getString(errors));
        }
        setNavigation();
    }

    private void showDataSetScreen() {
        // A new screen is built each time from trainDataSets, so returning with Back shows the
        // previous selection.
        mainFrame.setCurrent(new SelectTrainingDataSetScreen(model, trainDataSets, parent, theme));
        mainFrame.getCurrent().requestFocusInWindow();
        currentScreen = ScreenType.TrainDataSetScreen;
    }

    private void showTrainScreen() {
        // Passing profile keeps the checkbox state across a Back and Next round trip.
        mainFrame.setCurrent(new TrainScreen(model, trainDataSets, progTrainDataSets, profile, parent, theme));
        mainFrame.getCurrent().requestFocusInWindow();
        currentScreen = ScreenType.TrainScreen;
    }

    private void processTrainDataSetScreen() {
        // The cast depends on currentScreen being TrainDataSetScreen, which the callers check
        // first.
        trainDataSets = ((SelectTrainingDataSetScreen) mainFrame.getCurrent()).getSelectedDataSets();
    }

    private void processTrainScreen() {
        profile = ((TrainScreen) mainFrame.getCurrent()).isProfileSelected();
        // The exec threads and callbacks write to this panel, so it must be read from the screen
        // before a run starts.
        statusPanel = ((TrainScreen) mainFrame.getCurrent()).getStatusPanel();
    }

    private void disableProfileControl() {
        ((TrainScreen) mainFrame.getCurrent()).disableProfileControl();
    }

    private void enableProfileControl() {
        ((TrainScreen) mainFrame.getCurrent()).enableProfileControl();
    }

    /**
     * On the train screen, Next becomes Start. Leaving that screen swaps the label back once. Back
     * is disabled on the first screen and enabled on the other.
     */
    private void setNavigation() {
        if (currentScreen == ScreenType.TrainScreen) {
            mainFrame.setNextToStart();
            finishButtonExist = true;
        } else if (finishButtonExist) {
            mainFrame.setFinishToNext();
            finishButtonExist = false;
        }

        if (currentScreen == ScreenType.TrainDataSetScreen) {
            mainFrame.setBackEnabled(false);
            previousScreenExist = false;
        } else if (!previousScreenExist) {
            mainFrame.setBackEnabled(true); //set back to true if it wasn't exist before
            previousScreenExist = true;
        }
    }

    private void resetNavigation() {
        // Computed on the calling worker thread before abortRequested is cleared below. For
        // example, an aborted run, or a report name of "", leaves View Report disabled.
        final boolean enabled = !abortRequested && !"".equals(reportFileName);
        // The button changes run on the Swing event thread, because the callbacks that call this
        // method run on the stage threads.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mainFrame.setNextToViewReport();
                mainFrame.setBackEnabled(true);
                mainFrame.setNextEnabled(enabled);
                mainFrame.setCancelEnabled(true);
                enableProfileControl();
            }
        });
        abortRequested = false;
    }

    private String getString(List<String> strings) {
        // Each message is followed by a newline; ["a", "b"] gives "a\nb\n".
        StringBuilder s = new StringBuilder();
        for (String str : strings) {
            s.append(str).append("\n");
        }
        return s.toString();
    }

    private void profileModel() {
        ProfileThreadCallBackImpl pCallBack = new ProfileThreadCallBackImpl();
        // A copy, because profiling appends the prognostic sets to the list it is given, and this
        // list became the project's static calibration data sets.
        profileExec = new ProfileExecThread((DesignWindow) parent, statusPanel, new ArrayList<OfflineDataSet>(trainDataSets), pCallBack, true);
        // Profiling is the last stage; its callback writes the report and restores the buttons.
        RunPHM.runphm.getThreadReg().start(profileExec);
    }
    
    private void calibrateProgModels() {
        ProgTrainThreadCallBackImpl pCallBack = new ProgTrainThreadCallBackImpl();
        // Uses progTrainDataSets as pruned so far, so data sets that were removed from the project
        // are not calibrated.
        progTrainExec = new PrognosticModelTrainExec(model, progTrainDataSets, statusPanel, pCallBack);
        RunPHM.runphm.getThreadReg().start(progTrainExec);
    }

    private void generateReport() {
        HashMap<String, String> corrModelProfileReports = null;
        HashMap<String, String> progModelProfileReports = null;
        // Profile reports are included only when profiling ran in this run, because the start
        // clears profileExec.
        if (profileExec != null) {
            corrModelProfileReports = profileExec.getCorrModelDSetReportFiles();
            progModelProfileReports = profileExec.getProgModelDSetReportFiles();
        }

        String fName = writeTrainingReport(corrModelProfileReports, progModelProfileReports);
        statusPanel.statusReportingDone();
        try {
            // Moves the logs that the two calibration callbacks saved next to the report. Both
            // copies share one try, so a failure in the first also skips the second.
            File tStatusFile = new File(new File(ApplicOptions.getDefaultLogDir()), "trainStatus.html");
            UserToolkit.copyFile(tStatusFile.getAbsolutePath(), new File(new File(fName).getParentFile(), "status.html").getAbsolutePath());
            tStatusFile.delete();
            
            tStatusFile = new File(new File(ApplicOptions.getDefaultLogDir()), "ProgTrainStatus.html");
            UserToolkit.copyFile(tStatusFile.getAbsolutePath(), new File(new File(fName).getParentFile(), "progStatus.html").getAbsolutePath());
            tStatusFile.delete();
        } catch (Exception e) {
        }
        // Stored even when report writing returned "", in which case resetNavigation keeps View
        // Report disabled.
        reportFileName = fName;
        statusPanel.resetLog();
    }
    
    private void viewReport() {
        HTMLViewer.viewInExternalBrowser(parent, reportFileName);
    }

    private String writeTrainingReport(HashMap<String, String> corrTestFiles, HashMap<String, String> progTestFiles) {
        // Three reporters run in order, each closed in its own finally: static training,
        // prognostic, then project.
        statusPanel.appendln("Generating calibration report...");
        // The project report's file is returned. It stays empty when the first reporter fails.
        String treportFileName = "";
        try {
            HTMLReporter htmlReporter = HTMLReporter.getStaticTrainReporterInstance(model);
            try {
                treportFileName = htmlReporter.writeModelTrainingReport(corrTestFiles);
                // The signal reports use the statistics that the correlation model report gathered.
                if (model.getProjectSettings().isCreateSignalReports()) {
                    statusPanel.appendln("Generating calibration signal reports...");
                    // A failure in the signal reports is logged to the status panel and does not
                    // stop the other reports.
                    try {htmlReporter.writeTrainingSignalReports();} catch (Exception e) {
                        statusPanel.appendln("Could not write signal reports.\n"+UserToolkit.getDetailedErrorMessage(e));
                    }
                }
            } finally {
                htmlReporter.close();
            }
            htmlReporter = HTMLReporter.getProgCalibrationReporterInstance(model);
            try {
                reportFileName = htmlReporter.writeProgTrainingReport(progTestFiles);
            } finally {
                htmlReporter.close();
            }
            htmlReporter = HTMLReporter.getProjectCalibrationReporterInstance(model);
            try {
                treportFileName = htmlReporter.writeProjectTrainingReport();
            } finally {
                htmlReporter.close();
            }
        } catch (Exception e) {
            statusPanel.appendln("Could not write report to file.\n"+UserToolkit.getDetailedErrorMessage(e));
            return treportFileName;
        } finally {
            statusPanel.appendln("");
            statusPanel.appendln("");
            statusPanel.appendln("Generated report");
        }
        return treportFileName;
    }

    // callbacks
    @Override
    public void projectOpened(Project model) throws Exception {
    }

    @Override
    public void projectClosed(Project model) throws Exception {
        // Closing the project ends the wizard, along with its selections.
        closeWizard();
    }

    @Override
    public void projectChanged(Object source) throws Exception {
        // Prognostic changes matter only on the train screen, where the prognostic data sets are
        // shown. When no PrognosticModelManager is found for the source, the event is ignored.
        if (isWizardClosed()) {
            return;
        } else if (source instanceof PrognosticModelManager || source instanceof PrognosticModel) {
            PrognosticModelManager dSetMngr = UserToolkit.getParent(PrognosticModelManager.class, source);
            if (dSetMngr == null) {
                return;
            }
            switch (currentScreen) {
                case TrainScreen:
                    Set<OfflineDataSet> dSets = dSetMngr.getProgTrainingDataSets().keySet();
                    // Removes, through the iterator, each prognostic data set the manager no
                    // longer holds, which avoids a concurrent modification error.
                    Iterator<OfflineDataSet> dSetIter = progTrainDataSets.iterator();
                    while (dSetIter.hasNext()) {
                        if (!dSets.contains(dSetIter.next())) {
                            dSetIter.remove();
                        }
                    }
                    // When no static data sets remain, the wizard is closed; otherwise the screen
                    // shows the pruned lists.
                    if (trainDataSets.isEmpty()) {
                        closeWizard();
                    } else {
                        ((TrainScreen) mainFrame.getCurrent()).updateDataSets(trainDataSets, progTrainDataSets);
                    }
                    break;
                default:
            }
        } else if (source instanceof OfflineDataSetManager || source instanceof OfflineDataSet) {
            OfflineDataSetManager dSetMngr = UserToolkit.getParent(OfflineDataSetManager.class, source);
            if (dSetMngr == null) {
                return;
            } else if (model != UserToolkit.getParent(Project.class, source) || model.getOfflineDataSetManager().getElements().isEmpty()) {
                closeWizard();
                return;
            }

            switch (currentScreen) {
                case TrainDataSetScreen:
                    // On the first screen, the selection is cleared and the screen reloads its
                    // list from the project.
                    trainDataSets.clear();
                    ((SelectTrainingDataSetScreen) mainFrame.getCurrent()).updataDataSets(model);
                    break;
                case TrainScreen:
                    // Both lists are pruned against the project's current data sets, with
                    // membership decided by indexOf, which compares using equals.
                    ArrayList<OfflineDataSet> dSets = model.getOfflineDataSetManager().getElements();
                    Iterator<OfflineDataSet> dSetIter = trainDataSets.iterator();
                    while (dSetIter.hasNext()) {
                        if (dSets.indexOf(dSetIter.next()) == -1) {
                            dSetIter.remove();
                        }
                    }

                    dSetIter = progTrainDataSets.iterator();
                    while (dSetIter.hasNext()) {
                        if (dSets.indexOf(dSetIter.next()) == -1) {
                            dSetIter.remove();
                        }
                    }

                    if (trainDataSets.isEmpty()) {
                        // When no static data sets remain, the wizard returns to the first screen.
                        // setNavigation is called here because this path does not go through
                        // actionPerformed.
                        showDataSetScreen();
                        setNavigation();
                    } else {
                        if (progTrainDataSets.isEmpty()) {
                            // When no prognostic data sets remain, the static selection is
                            // validated again, and validation errors close the wizard.
                            List<String> dsetErrors = TrainValidator.validateTrainDataSetScreen(trainDataSets);
                            if (dsetErrors != null && dsetErrors.size() > 0) {
                                log.warning("Calibration Data Sets not defined for Prognostic Model(s)");
                                closeWizard();
                                return;
                            }
                        }
                        ((TrainScreen) mainFrame.getCurrent()).updateDataSets(trainDataSets, progTrainDataSets);
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Ends the chain when profiling was chosen. A failed profile clears the report name, so View
     * Report stays disabled.
     */
    class ProfileThreadCallBackImpl implements ThreadCallBack {

        @Override
        public void doneRunningThread(boolean error) {
            if (!error) {
                generateReport();
            } else {
                reportFileName = "";
            }
            resetNavigation();
        }
    }
    
    /**
     * Runs after prognostic calibration. On success it refreshes the UI and saves the log as
     * ProgTrainStatus.html, which generateReport later moves next to the report. On error, only
     * the buttons are restored.
     */
    class ProgTrainThreadCallBackImpl implements ThreadCallBack {

        @Override
        public void doneRunningThread(boolean error) {
            if (!error && model.getProgModelManager().isCalibrated()) {
                try {
                    RunPHM.runphm.projectChanged(model.getProgModelManager());
                } catch (Throwable t) {
                    log.warning("Error updating model in UI after static calibration");
                }
                statusPanel.statusReportingDone();
                try {
                    statusPanel.copyLogTo("ProgTrainStatus.html");
                } catch (Exception e) {
                    log.warning("Error copying status log");
                }
                statusPanel.resetLog();

                // Profiling returns early, because its own callback restores the buttons. After an
                // abort with profile off, the report is still written, but the abort flag keeps
                // View Report disabled.
                if (!abortRequested && profile) {
                    profileModel();
                    return;
                } else if (abortRequested && profile) {
                    statusPanel.appendln("Profiling not performed");
                } else if (!profile) {
                    generateReport();
                }
            }
            resetNavigation();
        }
    }    

    /**
     * The first stage's callback. On success it saves the log as trainStatus.html and starts
     * prognostic calibration unless a stop was requested.
     */
    class TrainThreadCallBackImpl implements ThreadCallBack {

        @Override
        public void doneRunningThread(boolean error) {
            if (!error && model.getCorrModelManager().isCalibrated()) {
                try {
                    RunPHM.runphm.projectChanged(model.getCorrModelManager());
                } catch (Throwable t) {
                    log.warning("Error updating model in UI after correlation model calibration");
                }
                statusPanel.statusReportingDone();
                try {
                    statusPanel.copyLogTo("trainStatus.html");
                } catch (Exception e) {
                    log.warning("Error copying status log");
                }
                statusPanel.resetLog();

                // The return skips resetNavigation, because the prognostic stage's callback will
                // call it.
                if (!abortRequested) {
                    calibrateProgModels();
                    return;
                } else if (abortRequested) {
                    // An abort ends the chain here without a report, so reportFileName stays ""
                    // from the start of the run.
                    statusPanel.appendln("Prognostic Model calibration not performed");
                    if (profile) {
                        statusPanel.appendln("Profiling not performed");
                    }
                }
            }
            resetNavigation();
        }
    }
}
