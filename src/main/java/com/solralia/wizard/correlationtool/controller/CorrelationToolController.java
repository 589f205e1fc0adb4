package com.solralia.wizard.correlationtool.controller;

import com.solralia.core.UserToolkit;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.EditorPanel;
import com.solralia.gui.HTMLViewer;
import com.solralia.gui.StatusPanel;
import com.solralia.model.CorrelationExec;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.ThreadCallBack;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.wizard.correlationtool.gui.CorrelationScreen;
import com.solralia.wizard.correlationtool.gui.CorrelationWizardPanel;
import com.solralia.wizard.correlationtool.gui.SelectDataSetScreen;
import com.solralia.wizard.correlationtool.validator.CorrelationValidator;
import com.solralia.wizard.gui.OptionDialog;
import com.solralia.wizard.util.Constants;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Controller for the two-step correlation wizard. It handles the navigation button commands and
 * follows project events, which reach it through CorrelationWizardPanel.
 */
public class CorrelationToolController implements ActionListener, ProjectAccessingListener {

    /**
     * Only one wizard is open at a time. startWizard reuses this instance, and closeWizard clears
     * it so the next start builds a fresh one.
     */
    private static CorrelationToolController controllerInstance;
    private Project model;
    /**
     * Instance of Correlation executor.
     *
     * @see CorrelationExec
     */
    private CorrelationExec corrExec = null;
    /**
     * List of data sets selected for correlation analysis.
     */
    private ArrayList<Object> corrDataSets = new ArrayList<Object>();
    /**
     * Indicates whether to filter data sets during correlation or not.
     */
    private boolean filter = false;
    /**
     * The main panel for the Correlation Tool wizard.
     */
    private CorrelationWizardPanel mainFrame;
    /**
     * To keep track of previous screen exist or not for navigation
     * functionality.
     */
    private boolean previousScreenExist = false;
    /**
     * Indicates whether finish button in wizard exist or not.
     */
    private boolean finishButtonExist = false;
    /**
     * Keeps track of the screen currently being accessed for navigation
     * functionality.
     *
     * @see ScreenType
     */
    private ScreenType currentScreen = null;
    /**
     * List of errors occurred.
     */
    private List<String> errors = null;
    /**
     * Current theme used by the Correlation Tool wizard
     *
     * @see COLOR_THEME
     */
    private Constants.COLOR_THEME theme = Constants.COLOR_THEME.GREEN;
    /**
     * The main program window instance.
     */
    private JFrame parent;
    /**
     * Instance to refer status panel for logging while correlation execution
     * runs.
     */
    private StatusPanel statusPanel;
    /**
     * To indicate if abort request is made while correlation execution is in
     * progress.
     */
    private transient boolean abortRequested = false;
    /**
     * Report file name of the Correlation report generated
     */
    private transient String reportFileName = "";

    /**
     * Indicates which screen is open or will be displayed.
     */
    public enum ScreenType {

        DataSetScreen,//indicates data set selection screen of Correlation Tool wizard
        CorrScreen//indicates correlation analysis screen of Correlation Tool wizard
    }

    /**
     * Opens on the data set screen. Back stays disabled because there is no earlier screen.
     */
    private CorrelationToolController(Project model, JFrame parent, Constants.COLOR_THEME theme) {
        this.model = model;
        this.parent = parent;
        this.theme = theme;
        mainFrame = new CorrelationWizardPanel(this, parent, theme);
        mainFrame.setBackEnabled(false);
        mainFrame.setNextEnabled(true);
        mainFrame.setVisible(true);
        showDataSetScreen();
    }

    /**
     * It is called when the user opens correlation tool wizard screen.
     *
     * @param model The {@code Project} model instance.
     * @param parent The main parent window.
     * @param theme The chosen theme of color for wizard
     * @return The instance of {@code CorrelationWizardPanel}
     */
    public static CorrelationWizardPanel startWizard(Project model, DesignWindow parent, Constants.COLOR_THEME theme) throws Exception {
        // When a wizard is already open, the model, parent and theme passed in are ignored and the
        // existing panel is returned.
        if (controllerInstance == null) {
            controllerInstance = new CorrelationToolController(model, parent, theme);
        }
        // Clears an abort flag left over from an earlier run, so a new run does not start out
        // marked as aborted.
        controllerInstance.abortRequested = false;
        return controllerInstance.mainFrame;
    }

    /**
     * It is called when the user closes the correlation tool wizard.
     */
    public static void closeWizard() {
        // A second call does nothing, because the instance is already null.
        if (controllerInstance != null) {
            controllerInstance.mainFrame.closeWizard();
            controllerInstance = null;
        }
    }

    /**
     * Check if wizard is active or closed.
     *
     * @return true if wizard is closed else false.
     */
    private boolean isWizardClosed() {
        return controllerInstance == null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Errors are reset on every event, so errors from an earlier click are not shown again.
        errors = null;
        // Re-enables Next, which a stop request may have disabled.
        mainFrame.setNextEnabled(true);
        if (e.getActionCommand().equalsIgnoreCase("Cancel")) {
            closeWizard();
            return;
        } else if (e.getActionCommand().equalsIgnoreCase("Next")) {
            // Next is only acted on from the data set screen. On other screens the click falls
            // through to setNavigation.
            switch (currentScreen) {
                case DataSetScreen:
                    //Processing the data set screen.
                    processDataSetScreen();
                    //validating the data set screen processed.
                    errors = CorrelationValidator.validateDataSetScreen(corrDataSets);
                    // On validation errors the wizard stays on this screen, and the dialog further
                    // down lists the messages.
                    if (errors != null && !errors.isEmpty()) {
                        mainFrame.getCurrent().requestFocusInWindow();
                    } else {
                        //move over to correlation screen
                        showCorrScreen();
                    }
                    break;
            }
        } else if (e.getActionCommand().equalsIgnoreCase("Back")) {
            // processCorrScreen never sets errors, and errors was reset above, so Back always
            // returns to the data set screen.
            switch (currentScreen) {
                case CorrScreen:
                    //Processing the correlation screen.
                    processCorrScreen();
                    //validating the correlation screen processed.
                    if (errors != null && !errors.isEmpty()) {
                        mainFrame.getCurrent().requestFocusInWindow();
                    } else {
                        //move over to data set screen
                        showDataSetScreen();
                    }
                    break;
            }
        } //Request to start correlation for datasets has been made. 
        else if (e.getActionCommand().equalsIgnoreCase("Start Correlation Analysis")) {
            switch (currentScreen) {
                case CorrScreen:
                    try {
                        // Any exception message here becomes an error, and the run does not start.
                        EditorPanel.elementChanged();
                    } catch (Exception ex) {
                        errors = new ArrayList<String>();
                        errors.add(ex.getMessage());
                    }
                    //Processing the correlation screen.
                    processCorrScreen();
                    //validating the correlation screen processed.
                    if (errors != null && !errors.isEmpty()) {
                        mainFrame.getCurrent().requestFocusInWindow();
                    } else {
                        // The log is cleared before the executor is built, because the executor
                        // writes to this same status panel.
                        statusPanel.clearStatus();
                        statusPanel.resetLog();
                        reportFileName = "";
                        corrExec = new CorrelationExec(model, corrDataSets, statusPanel, filter, new CorrThreadCallBackImpl());
                        // While the run is going, the button becomes Stop, and Back and Cancel are
                        // disabled. The return below skips setNavigation, which would relabel the
                        // button back to Start.
                        mainFrame.setNextToStop();
                        mainFrame.setBackEnabled(false);
                        mainFrame.setCancelEnabled(false);
                        RunPHM.runphm.getThreadReg().start(corrExec);
                        return;
                    }
                    break;
            }
        } //Abort request has been made for the correlation analysis on going. 
        else if (e.getActionCommand().equalsIgnoreCase("Stop Correlation Analysis")) {
            switch (currentScreen) {
                case CorrScreen:
                    // Only the first Stop click has an effect. Next stays disabled until the
                    // thread callback runs resetNavigation.
                    if (corrExec != null && !corrExec.isStopping()) {
                        abortRequested = true;
                        corrExec.setStopping();
                        mainFrame.setNextEnabled(false);
                    }
                    return;
            }
        } else if (e.getActionCommand().equalsIgnoreCase("View Report")) {
            // Returning here skips setNavigation, so the View Report button keeps its label.
            viewReport();
            return;
        }
        if (errors != null && !errors.isEmpty()) {
            OptionDialog.showErrorDialog(mainFrame, theme, "Correlation Analysis Wizard Error", getString(errors));
        }
        //set navigation functionality depending on the current screen
        setNavigation();
    }

    /**
     * It shows the data set screen.
     */
    private void showDataSetScreen() {
        // The screen is rebuilt from the current selection and filter, so going Back shows what
        // was chosen before.
        mainFrame.setCurrent(new SelectDataSetScreen(model, corrDataSets, filter, parent, theme));
        mainFrame.getCurrent().requestFocusInWindow();
        currentScreen = ScreenType.DataSetScreen;
    }

    /**
     * It shows the correlation screen.
     */
    private void showCorrScreen() {
        mainFrame.setCurrent(new CorrelationScreen(model, corrDataSets, parent, theme));
        mainFrame.getCurrent().requestFocusInWindow();
        currentScreen = ScreenType.CorrScreen;
    }

    /**
     * It processes what user selected on the data set screen containing the
     * list of available data set to select for correlation. It is carried out
     * when user clicks next button on the data set screen.
     */
    private void processDataSetScreen() {
        // This replaces the list reference. Later project changes prune this new list.
        corrDataSets = ((SelectDataSetScreen) mainFrame.getCurrent()).getSelectedDataSets();
        filter = ((SelectDataSetScreen) mainFrame.getCurrent()).isApplyFilter();
    }

    /**
     * It processes what is displayed on correlation screen. It is carried out
     * when user clicks start correlation analysis on the correlation screen.
     */
    private void processCorrScreen() {
        statusPanel = ((CorrelationScreen) mainFrame.getCurrent()).getStatusPanel();
    }

    /**
     * It sets what navigation features from Next, Back, Finish, Cancel are
     * available based on the current screen.
     */
    private void setNavigation() {
        // The two flags make sure each relabel or enable is done only once per change of screen.
        if (currentScreen == ScreenType.CorrScreen) {
            mainFrame.setNextToStart();
            finishButtonExist = true;
        } else if (finishButtonExist) {
            mainFrame.setFinishToNext();
            finishButtonExist = false;
        }
        if (currentScreen == ScreenType.DataSetScreen) {
            mainFrame.setBackEnabled(false);
            previousScreenExist = false;
        } else if (!previousScreenExist) {
            mainFrame.setBackEnabled(true);
            previousScreenExist = true;
        }
    }

    /**
     * It resets the navigation after the correlation analysis has finished
     * or has been stopped.
     */
    private void resetNavigation() {
        // The flag is captured before it is cleared below, because the runnable runs later on the
        // EDT. After an abort or a failed run there is no report, so View Report stays disabled.
        final boolean enabled = !abortRequested && reportFileName != null && !reportFileName.isEmpty();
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
     * It returns content in strings from a list of string.
     *
     * @param strings the list of strings.
     * @return String of error messages available from a list of strings.
     */
    private String getString(List<String> strings) {
        // Every message ends with a newline, including the last one. For example, ["a", "b"]
        // becomes "a\nb\n".
        StringBuilder builder = new StringBuilder();
        for (String message : strings) {
            builder.append(message).append("\n");
        }
        return builder.toString();
    }

    /**
     * It generates a local status report for correlation analysis which is
     * being carried out for selected data sets.
     */
    private void generateReport() {
        //It is called when correlation analysis is over.
        reportFileName = corrExec.getReportFileName();
        statusPanel.statusReportingDone();
        try {
            // The log is copied next to the report as status.html. Any failure is ignored, and the
            // report is still viewable.
            UserToolkit.copyFile("correlationStatus.html", new File(new File(reportFileName).getParentFile(), "status.html").getAbsolutePath());
            new File("correlationStatus.html").delete();
        } catch (Exception ex) {
        }
        statusPanel.resetLog();
    }

    /**
     * It opens the correlation report in extern browser.
     */
    private void viewReport() {
        HTMLViewer.viewInExternalBrowser(parent, reportFileName);
    }

    /**
     * It is called when user open the project in PHM studio.
     *
     * @param project the {@code Project} instance to which the listener
     * receives event
     */
    @Override
    public void projectOpened(Project project) throws Exception {
    }

    /**
     * It is called when user close the project in PHM Studio.
     *
     * @param project the {@code Project} instance to which the listener
     * receives event
     */
    @Override
    public void projectClosed(Project project) throws Exception {
        closeWizard();
    }

    /**
     * It is called when the project changes. Keeps the wizard's data sets in
     * line with the data sets of the project.
     *
     * @param changedObject the modified object
     */
    @Override
    public void projectChanged(Object changedObject) throws Exception {
        if (isWizardClosed()) {
            return;
        }

        // Only changes to data sets concern this wizard.
        if (changedObject instanceof OfflineDataSetManager || changedObject instanceof OfflineDataSet) {
            OfflineDataSetManager dSetMngr = UserToolkit.getParent(OfflineDataSetManager.class, changedObject);
            if (dSetMngr == null) {
                return;
            }
            // The wizard closes if the change belongs to another project or the project has no
            // data sets left.
            if (model != UserToolkit.getParent(Project.class, changedObject) || model.getOfflineDataSetManager().getElements().isEmpty()) {
                closeWizard();
                return;
            }

            switch (currentScreen) {
                case DataSetScreen:
                    // On the selection screen, the selection is dropped and the list is reloaded
                    // from the project.
                    corrDataSets.clear();
                    ((SelectDataSetScreen) mainFrame.getCurrent()).updataDataSets(model);
                    break;
                case CorrScreen:
                    ArrayList<OfflineDataSet> dSets = model.getOfflineDataSetManager().getElements();

                    //Get to know if any of the data sets deleted
                    Iterator<Object> dSetIter = corrDataSets.iterator();
                    // Data sets that are no longer in the project are removed through the
                    // iterator. Matching uses equals, via indexOf.
                    while (dSetIter.hasNext()) {
                        if (dSets.indexOf(dSetIter.next()) == -1) {
                            dSetIter.remove();
                        }
                    }
                    // If every selected set is gone, the wizard returns to step 1 and navigation
                    // is reset to match.
                    if (corrDataSets.isEmpty()) {
                        showDataSetScreen();
                        setNavigation();
                    } else {
                        ((CorrelationScreen) mainFrame.getCurrent()).updateDataSets(corrDataSets);
                    }
            }
        }
    }

    /**
     * Called when the correlation thread ends. Only resetNavigation is passed to the EDT.
     */
    class CorrThreadCallBackImpl implements ThreadCallBack {

        @Override
        public void doneRunningThread(boolean error) {
            // If the run failed, no log or report is produced. Only the navigation is reset.
            if (!error) {
                statusPanel.statusReportingDone();
                if (abortRequested) {
                    statusPanel.appendln("Correlation analysis aborted");
                } else {
                    try {
                        // The order matters. The log is copied to the working directory and
                        // renamed before generateReport, which reads correlationStatus.html.
                        statusPanel.copyLogTo(new File("."));
                        new File("status.html").renameTo(new File("correlationStatus.html"));
                    } catch (Exception ex) {
                    }
                    generateReport();
                }
                statusPanel.resetLog();
            }
            resetNavigation();
        }
    }
}
