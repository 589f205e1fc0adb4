/*
 * Runs a one-screen wizard that calibrates the project's prognostic models on a background thread.
 * startWizard creates a single shared controller that holds the project, the panel and the list of
 * training data sets. actionPerformed dispatches on the button text. "Start Calibration" builds a
 * PrognosticModelTrainExec and starts it through the thread registry, "Stop Calibration" asks it
 * to stop, and "View Report" opens the last report. When the run ends, TrainThreadCallBackImpl
 * notifies listeners, saves the status log and writes a report unless the run was stopped.
 * resetNavigation then re-enables the buttons. projectChanged keeps the data-set list in step with
 * the project and closes the wizard when nothing is left to train or the correlation models are no
 * longer calibrated.
 */
package com.solralia.wizard.progtrain.controller;

import com.solralia.core.PrognosticModel;
import com.solralia.core.UserToolkit;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.EditorPanel;
import com.solralia.gui.HTMLViewer;
import com.solralia.gui.StatusPanel;
import com.solralia.model.HTMLReporter;
import com.solralia.model.PrognosticModelTrainExec;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.ThreadCallBack;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.OptionDialog;
import com.solralia.wizard.progtrain.gui.PrognosticModelTrainingWizardPanel;
import com.solralia.wizard.progtrain.gui.TrainScreen;
import com.solralia.wizard.util.Constants;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class PrognosticModelTrainingWizardController implements ActionListener, ProjectAccessingListener {

    private static final Logger log =
            Logger.getLogger(PrognosticModelTrainingWizardController.class.getName());

    public static enum ScreenType {

        TrainScreen
    };

    private PrognosticModelTrainingWizardPanel mainFrame;
    /**
     * The wizard counts as open exactly while this is non-null; startWizard sets it and
     * closeWizard clears it.
     */
    private static PrognosticModelTrainingWizardController controllerInstance;

    //Train execution variables
    private PrognosticModelTrainExec trainExec = null;
    /**
     * Starts as the keys of the project's training data-set map, is shrunk by projectChanged, and
     * is handed to both TrainScreen and PrognosticModelTrainExec.
     */
    private ArrayList<OfflineDataSet> trainDataSets = new ArrayList<OfflineDataSet>();
    private Project model;
    //General navigation variables
    private boolean previousScreenExist = false;
    private boolean finishButtonExist = false;
    private ScreenType currentScreen = null;
    /**
     * Errors from the action being handled; reset to null at the start of every action.
     */
    private List<String> errors = null;
    /**
     * Taken from TrainScreen by processTrainScreen, so it is null until calibration is first
     * started.
     */
    private StatusPanel statusPanel;
    private JFrame parent;
    private Constants.COLOR_THEME theme = Constants.COLOR_THEME.GREEN;
    // true indicates that we are in the process of sending a stop command to threads
    private transient boolean abortRequested = false;
    /**
     * Path of the report from the last run, or "" when none was written; View Report opens it.
     */
    private transient String reportFileName = "";

    /**
     * trainDataSets must be filled before showTrainScreen, because TrainScreen receives the list
     * when it is built.
     */
    private PrognosticModelTrainingWizardController(Project model, JFrame parent, Constants.COLOR_THEME theme) {
        this.model = model;
        this.parent = parent;
        this.theme = theme;

        mainFrame = new PrognosticModelTrainingWizardPanel(this, parent, theme);
        mainFrame.setBackEnabled(false);
        mainFrame.setNextEnabled(true);
        mainFrame.setVisible(true);

        trainDataSets = new ArrayList<OfflineDataSet>();
        this.trainDataSets.addAll(model.getProgModelManager().getProgTrainingDataSets().keySet());

        showTrainScreen();
        setNavigation();
    }

    /**
     * When the wizard is already open, the existing panel is returned and the new model, parent
     * and theme are ignored; parent is later cast back to DesignWindow in actionPerformed.
     */
    public static PrognosticModelTrainingWizardPanel startWizard(Project model,
            DesignWindow parent, Constants.COLOR_THEME theme) throws Exception {

        if (controllerInstance == null) {
            controllerInstance =
                    new PrognosticModelTrainingWizardController(model, parent, theme);
        }

        controllerInstance.abortRequested = false;

        return controllerInstance.mainFrame;
    }

    /**
     * Clearing the shared instance makes the next startWizard build a new controller.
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

    /**
     * Commands are matched ignoring case against the button text, and the Start/Stop and View
     * Report labels share one button.
     */
    public void actionPerformed(ActionEvent e) {
        errors = null;
        mainFrame.setNextEnabled(true);

        if (e.getActionCommand().equalsIgnoreCase("Cancel")) {
            closeWizard();
            return;
        } else if (e.getActionCommand().equalsIgnoreCase("Start Calibration")) {
            switch (currentScreen) {
                case TrainScreen:
                    try {
                        // A failure here becomes an error message, but processTrainScreen still
                        // runs, so statusPanel is set either way.
                        EditorPanel.elementChanged();
                    } catch (Exception ex) {
                        errors = new ArrayList<String>();
                        errors.add(ex.getMessage());
                    }

                    processTrainScreen();

                    // On error, focus goes back to the screen and control falls through to the
                    // error dialog below.
                    if (errors != null && !errors.isEmpty()) {
                        mainFrame.getCurrent().requestFocusInWindow();
                    } else {
                        statusPanel.clearStatus();
                        statusPanel.resetLog();
                        // Clearing the name before each run keeps a stale report from being
                        // offered when this run writes none.
                        reportFileName = "";

                        trainExec = new PrognosticModelTrainExec(model, trainDataSets, statusPanel, new TrainThreadCallBackImpl());

                        mainFrame.setNextToStop();
                        mainFrame.setBackEnabled(false);
                        mainFrame.setCancelEnabled(false);
                        ((DesignWindow) parent).getDisplayerPane().displayChanged();
                        // Returning here skips setNavigation, which would otherwise change the
                        // Stop button back to Start while the thread runs.
                        RunPHM.runphm.getThreadReg().start(trainExec);
                        return;
                    }
                    break;
            }
        } else if (e.getActionCommand().equalsIgnoreCase("Stop Calibration")) {
            switch (currentScreen) {
                case TrainScreen:
                    // Only the first click acts; further clicks while stopping, or with no run, do
                    // nothing, and the button stays disabled until resetNavigation.
                    if (trainExec != null && !trainExec.isStopping()) {
                        abortRequested = true;
                        trainExec.setStopping();
                        mainFrame.setNextEnabled(false);
                    }
                    return;
            }
        } else if (e.getActionCommand().equalsIgnoreCase("View Report")) {
            viewReport();
            return;
        }

        if (errors != null && !errors.isEmpty()) {
            OptionDialog.showErrorDialog(mainFrame, theme,
                    "Prognostic Model Calibration Wizard Error",
                    getString(errors));
        }

        setNavigation();
    }

    private void showTrainScreen() {
        mainFrame.setCurrent(new TrainScreen(model, trainDataSets, parent, theme));
        mainFrame.getCurrent().requestFocusInWindow();
        currentScreen = ScreenType.TrainScreen;
    }

    private void processTrainScreen() {
        // The cast holds because TrainScreen is the only screen ever set.
        statusPanel = ((TrainScreen) mainFrame.getCurrent()).getStatusPanel();
    }

    /**
     * Sets the navigation
     */
    private void setNavigation() {
        // currentScreen is only ever set to TrainScreen, and that happens before the first call,
        // so this branch is taken every time.
        if (currentScreen == ScreenType.TrainScreen) {
            mainFrame.setNextToStart();
            finishButtonExist = true;
        } else if (finishButtonExist) {
            mainFrame.setFinishToNext();
            finishButtonExist = false;
        }

        if (!previousScreenExist) {
            mainFrame.setBackEnabled(true);
            previousScreenExist = false;
        }
    }

    private void resetNavigation() {
        // The value is captured now because abortRequested is cleared below, before the Runnable
        // runs. reportFileName is empty unless this run wrote a report.
        final boolean enabled = !abortRequested && !"".equals(reportFileName);

        // The Swing buttons are changed on the event dispatch thread through invokeLater.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                mainFrame.setNextToViewReport();
                mainFrame.setBackEnabled(true);
                mainFrame.setNextEnabled(enabled);
                mainFrame.setCancelEnabled(true);
            }
        });

        abortRequested = false;
    }

    /**
     * Each message is followed by a newline, so ["a", "b"] becomes "a\nb\n".
     */
    private String getString(List<String> strings) {
        StringBuilder s = new StringBuilder();
        for (String str : strings) {
            s.append(str).append("\n");
        }

        return s.toString();
    }

    class TrainThreadCallBackImpl implements ThreadCallBack {

        /**
         * On error, or when calibration did not finish, everything but resetNavigation is skipped,
         * so the buttons are restored in every case.
         */
        public void doneRunningThread(boolean error) {
            if (!error && model.getProgModelManager().isCalibrated()) {
                //Notify the UI that the model changed
                try {
                    // Throwable is caught so that a failing listener cannot stop the log from
                    // being saved or the navigation from being reset.
                    RunPHM.runphm.projectChanged(model.getProgModelManager());
                } catch (Throwable t) {
                    log.warning("Error updating model in UI after prognostic model calibration");
                }

                statusPanel.statusReportingDone();

                try {
                    // generateReport looks for this file name in the default log directory, copies
                    // it beside the report as status.html and then deletes it.
                    statusPanel.copyLogTo("prognosticCalibStatus.html");
                } catch (Exception e) {
                    // swallow
                }


                statusPanel.resetLog();

                // A stopped run writes no report, so reportFileName stays "" and View Report stays
                // disabled.
                if (!abortRequested) {
                    generateReport();
                }
            }

            resetNavigation();
        }
    }

    private void generateReport() {
        // The status copy is placed in the folder of the file returned here.
        String fName = writeCalibrationReport();

        statusPanel.statusReportingDone();

        //Copy the tStatusFile to the report directory
        try {
            File tStatusFile =
                    new File(new File(ApplicOptions.getDefaultLogDir()),
                    "prognosticCalibStatus.html");

            UserToolkit.copyFile(
                    tStatusFile.getAbsolutePath(),
                    new File(new File(fName).getParentFile(),
                    "status.html").getAbsolutePath());

            // The log is deleted only after a successful copy; any failure on the way is logged
            // and skips the delete.
            tStatusFile.delete();

        } catch (Exception e) {
            log.log(Level.WARNING, "Error generating prognostic model calibration report. {0}",
                    UserToolkit.getDetailedErrorMessage(e));
        }

        statusPanel.resetLog();
    }

    /**
     * The path is both returned and kept in reportFileName for View Report.
     */
    private String writeCalibrationReport() {
        statusPanel.appendln("Generating calibration report...");

        // If writing fails, the name stays empty. The closing lines in finally are appended either
        // way.
        reportFileName = "";

        try {
            HTMLReporter htmlReporter =
                    HTMLReporter.getProgCalibrationReporterInstance(model);
            // The inner finally closes the reporter even when writing throws; the outer catch then
            // reports the failure in the status panel.
            try {
                reportFileName = htmlReporter.writeProgTrainingReport(null);
            } finally {
                htmlReporter.close();
            }
        } catch (Exception e) {
            statusPanel.appendln("Could not write report to file.\n" +
                    UserToolkit.getDetailedErrorMessage(e));
        } finally {
            statusPanel.appendln("");
            statusPanel.appendln("");
            statusPanel.appendln("Generated report");
        }
        return reportFileName;
    }

    private void viewReport() {
        HTMLViewer.viewInExternalBrowser(parent, reportFileName);
    }

    public void projectOpened(Project model) throws Exception {
    }

    /**
     * Closing the project always closes the wizard.
     */
    public void projectClosed(Project model) throws Exception {
        closeWizard();
    }

    public void projectChanged(Object source) throws Exception {
        if (isWizardClosed()) {
            return;
        }

        // This runs for any source, so any change made while the correlation models are
        // uncalibrated closes the wizard.
        if (!model.getCorrModelManager().isCalibrated()) {
            closeWizard();
            return;
        }

        if (source instanceof OfflineDataSet) {

            // The screen is refreshed only when the changed data set is one being trained.
            if (trainDataSets.contains(source)) {
                ((TrainScreen) mainFrame.getCurrent()).updateDataSets(trainDataSets);
            }
        } else if (source instanceof PrognosticModelManager ||
                source instanceof PrognosticModel) {
            Set<OfflineDataSet> dSets;
            Iterator<OfflineDataSet> dSetIter;

            // The enclosing PrognosticModelManager of the source is looked up, and the change is
            // ignored when there is none.
            PrognosticModelManager dSetMngr =
                    UserToolkit.getParent(PrognosticModelManager.class, source);

            if (dSetMngr == null) {
                return;
            }

            switch (currentScreen) {
                case TrainScreen:
                    // Data sets no longer in the manager's training map are dropped; for example,
                    // [D1, D2] with keys {D1} becomes [D1], and an empty result closes the wizard.
                    dSets = dSetMngr.getProgTrainingDataSets().keySet();
                    dSetIter = trainDataSets.iterator();

                    // Removing through the iterator allows deletion during the loop without a
                    // ConcurrentModificationException.
                    while (dSetIter.hasNext()) {
                        if (!dSets.contains(dSetIter.next())) {
                            dSetIter.remove();
                        }
                    }

                    if (trainDataSets.isEmpty()) {
                        closeWizard();
                        break;
                    }

                    ((TrainScreen) mainFrame.getCurrent()).updateDataSets(trainDataSets);
                    break;
            }
        }
    }
}
