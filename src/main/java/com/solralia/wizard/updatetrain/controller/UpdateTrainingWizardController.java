/*
 * Drives a two-screen calibration-update wizard: a data-set screen, then a training screen that
 * starts a background calibration, stops it and opens its report. One static instance is created
 * by startWizard and cleared by closeWizard, and a static map caches the observation data sets
 * built from each project's enabled phases. actionPerformed dispatches on the button command. When
 * the worker thread ends, the callback classes write the HTML report and restore the buttons
 * through resetNavigation. The status panel is taken from the training screen before a run and is
 * then shared by the callbacks and the report writer.
 */
package com.solralia.wizard.updatetrain.controller;

import com.solralia.core.UserToolkit;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.EditorPanel;
import com.solralia.gui.HTMLViewer;
import com.solralia.gui.StatusPanel;
import com.solralia.model.HTMLReporter;
import com.solralia.model.ProfileExecThread;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.ThreadCallBack;
import com.solralia.model.UpdateTrainExecThread;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.OptionDialog;
import com.solralia.wizard.updatetrain.gui.ExcludeDataScreen;
import com.solralia.wizard.updatetrain.gui.UpdateTrainScreen;
import com.solralia.wizard.updatetrain.gui.UpdateTrainingWizardPanel;
import com.solralia.wizard.updatetrain.validator.TrainValidator;
import com.solralia.wizard.util.Constants;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class UpdateTrainingWizardController implements ActionListener, ProjectAccessingListener {
  
  /**
   * Keyed by project; each call to initializeDStoreDataSets replaces the entry for the current
   * model.
   */
  private static HashMap<Project, ArrayList<OfflineDataSet>> modelTrainObsDataSets =
      new HashMap<Project, ArrayList<OfflineDataSet>>();

  /**
   * While this is non-null, startWizard returns the existing panel even if it is given a different
   * project.
   */
  private static UpdateTrainingWizardController controllerInstance = null;
  private UpdateTrainExecThread trainExec = null;
  private ProfileExecThread profileExec = null;
  private ArrayList<OfflineDataSet> trainDataSets = new ArrayList<OfflineDataSet>();

  /**
   * These two flags record whether Back has already been enabled and whether Next was relabelled
   * to Start, so setNavigation only changes buttons on a transition.
   */
  private boolean previousScreenExist = false;
  private boolean finishButtonExist = false;

  public enum ScreenType {
    TrainDataSetScreen, TrainScreen
  };

  private ScreenType currentScreen = null;
  private ArrayList<String> errors = null;

  private Constants.COLOR_THEME theme = Constants.COLOR_THEME.GREEN;

  /**
   * Set by the Stop command. The callbacks read it to skip the report and to keep View Report
   * disabled. resetNavigation and startWizard clear it.
   */
  private transient boolean abortRequested = false;
  /**
   * An empty name means no report was written, which leaves Next disabled once a run ends.
   */
  private transient String reportFileName = "";

  private Project model = null;
  private UpdateTrainingWizardPanel mainFrame = null;
  private StatusPanel statusPanel = null;
  private JFrame parent = null;

  /**
   * Throws when no phase yields a data set; startWizard then passes the exception on and leaves
   * controllerInstance null.
   */
  private UpdateTrainingWizardController(Project model, JFrame parent,
    Constants.COLOR_THEME theme) throws Exception {

    this.model = model;
    this.parent = parent;
    this.theme = theme;
    mainFrame = new UpdateTrainingWizardPanel(this, parent, theme);

    initializeDStoreDataSets();
    trainDataSets = modelTrainObsDataSets.get(model);
    if (trainDataSets.isEmpty()) {
      throw new Exception("Data unavailable for calibration update.");
    }

    mainFrame.setBackEnabled(false);
    mainFrame.setNextEnabled(true);
    mainFrame.setVisible(true);
    showDataSetScreen();
  }

  public static UpdateTrainingWizardPanel startWizard(Project model,
    DesignWindow parent, Constants.COLOR_THEME theme) throws Exception {

    if (controllerInstance == null) {
      controllerInstance =
          new UpdateTrainingWizardController(model, parent, theme);
    }

    controllerInstance.abortRequested = false;

    return controllerInstance.mainFrame;
  }

  /**
   * Clearing the instance makes isWizardClosed return true, so later projectChanged events are
   * ignored.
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

    // Every button event starts with no errors and with Next enabled.
    errors = null;
    mainFrame.setNextEnabled(true);

    if (e.getActionCommand().equalsIgnoreCase("Cancel")) {
      closeWizard();
      return;
    } else if (e.getActionCommand().equalsIgnoreCase("Next")) {
      // Next only acts on the data-set screen, where the validator checks the collected data sets
      // before moving to the training screen.
      switch (currentScreen) {
        case TrainDataSetScreen:
          processTrainDataSetScreen();
          errors = TrainValidator.validateTrainDataSetScreen(trainDataSets);
          if (errors != null && !errors.isEmpty()) {
            mainFrame.getCurrent().requestFocusInWindow();
          } else {
            showTrainScreen();
          }

          break;

        default:
          ; // do nothing
      }
    } else if (e.getActionCommand().equalsIgnoreCase("Back")) {
      switch (currentScreen) {
        case TrainScreen:
          // processTrainScreen only fetches the status panel and errors was cleared above, so Back
          // always returns to the data-set screen.
          processTrainScreen();
          if (errors != null && !errors.isEmpty()) {
             mainFrame.getCurrent().requestFocusInWindow();
          } else {
            showDataSetScreen();
          }

          break;

        default:
          ; // do nothing
      }
    } else if (e.getActionCommand().equalsIgnoreCase("Start Calibration")) {
      switch (currentScreen) {
        case TrainScreen:
          try {
            // If the editor change fails, its message becomes an error, which blocks the start and
            // is shown in the dialog below.
            EditorPanel.elementChanged();
          } catch (Exception ex) {
            errors = new ArrayList<String>();
            errors.add(ex.getMessage());
          }

          // Must run before the thread is built, because the thread and the callbacks use the
          // status panel fetched here.
          processTrainScreen();

          if (errors != null && !errors.isEmpty()) {
            mainFrame.getCurrent().requestFocusInWindow();
          } else {
            statusPanel.clearStatus();
            statusPanel.resetLog();
            reportFileName = "";

            trainExec =
                new UpdateTrainExecThread(model, trainDataSets, statusPanel,
                    new TrainThreadCallBackImpl());

            // Next turns into Stop, and Back and Cancel stay disabled until resetNavigation runs
            // after the thread finishes.
            mainFrame.setNextToStop();
            mainFrame.setBackEnabled(false);
            mainFrame.setCancelEnabled(false);

            RunPHM.runphm.getThreadReg().start(trainExec);

            // Returning skips setNavigation, which would otherwise relabel the button back to
            // Start.
            return;
          }

          break;
      }
    } else if (e.getActionCommand().equalsIgnoreCase("Stop Calibration")) {
      switch (currentScreen) {
        case TrainScreen:
          // Both running threads are asked to stop, and Next is disabled so Stop cannot be pressed
          // again; the return below leaves the labels alone.
          if (trainExec != null && !(trainExec.isStopping())) {
            abortRequested = true;
            trainExec.setStopping();
            mainFrame.setNextEnabled(false);
          }

          if (profileExec != null && !(profileExec.isStopping())) {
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

    // Messages are joined one per line by getString and shown in a single error dialog.
    if (errors != null && !errors.isEmpty()) {
      OptionDialog.showErrorDialog(mainFrame, theme,
        "Update Calibration Wizard Error", getString(errors));
    }

    setNavigation();
  }

  /**
   * For every enabled phase of every correlation model that has its training data reducer enabled
   * and at least one enabled dynamic filter, a new calibration store data set is added. Null
   * results are skipped, and the list replaces this project's map entry.
   */
  private void initializeDStoreDataSets() {
    ArrayList<OfflineDataSet> trainObsDataSets =
        modelTrainObsDataSets.get(model);

    trainObsDataSets = new ArrayList<OfflineDataSet>();

    for (CorrelationModel corrModel : model.getCorrModelManager()
        .getElements()) {

      for (Phase phase : corrModel.getPhaseManager().getEnabledPhases()) {
        if (phase.getTrainingDataReducer().isEnabled()
            && !phase.getDynamicDataFilterManager().getEnabledFilters()
                .isEmpty()) {
          OfflineDataSet dSet = phase.newCalibrationStoreObsDataSet();

          if (dSet != null) {
            trainObsDataSets.add(dSet);
          }
        }
      }
    }

    modelTrainObsDataSets.put(model, trainObsDataSets);
  }

  /**
   * A new screen is built on each visit, so its state always comes from the current trainDataSets.
   */
  private void showDataSetScreen() {
    mainFrame.setCurrent(new ExcludeDataScreen(model, trainDataSets, parent,
        theme));
    mainFrame.getCurrent().requestFocusInWindow();
    currentScreen = ScreenType.TrainDataSetScreen;
  }

  private void showTrainScreen() {
    mainFrame.setCurrent(new UpdateTrainScreen(model, trainDataSets, parent,
        theme));
    mainFrame.getCurrent().requestFocusInWindow();
    currentScreen = ScreenType.TrainScreen;
  }

  private void processTrainDataSetScreen() {

  }

  private void processTrainScreen() {
    statusPanel = ((UpdateTrainScreen) mainFrame.getCurrent()).getStatusPanel();
  }

  /**
   * Going from the data-set screen to the training screen relabels Next to Start and enables Back,
   * setting both flags. Going back restores Next and disables Back, clearing both flags.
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
      mainFrame.setBackEnabled(true);
      previousScreenExist = true;
    }
  }
  

  private void resetNavigation() {
    // Computed before scheduling, so clearing abortRequested below does not affect it; after a
    // Stop, for example, View Report stays disabled.
    final boolean enabled = !abortRequested && !"".equals(reportFileName);
    // The button changes are queued on the event dispatch thread, whichever thread calls this
    // method.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        mainFrame.setNextToViewReport();
        mainFrame.setBackEnabled(true);
        mainFrame.setNextEnabled(enabled);
        mainFrame.setCancelEnabled(true);
      }     
    });
    abortRequested = false;
  }

  private String getString(List<String> strings) {
    StringBuilder s = new StringBuilder();
    for (String message : strings) {
      s.append(message).append("\n");
    }
    return s.toString();
  }

  /**
   * With no error, a report is written only if the model is calibrated and no stop was requested.
   * On error, the status is closed and the log is shown if it was written to a file.
   */
  class TrainThreadCallBackImpl implements ThreadCallBack {

    @Override
    public void doneRunningThread(boolean error) {

      if (!error) {
        if (model.isCalibrated() && !abortRequested) {
          generateReport();
        }
      } else {
        statusPanel.statusReportingDone();

        if (statusPanel.isLoggedToFile()) {
          statusPanel.viewLog();
        }
      }

      resetNavigation();
    }
  }

  class ProfileThreadCallBackImpl implements ThreadCallBack {

    @Override
    public void doneRunningThread(boolean error) {

      // Writes a report whatever the error flag is.
      generateReport();
      resetNavigation();
    }
  }

  /**
   * Writes the report, then copies the status log into the report's folder and resets the log.
   * reportFileName is set last and stays empty if writing failed.
   */
  private void generateReport() {
    HashMap<String, String> profileReports = null;

    if (profileExec != null) {
      profileReports = profileExec.getCorrModelDSetReportFiles();
    }

    String fName = writeTrainingReport(profileReports);

    statusPanel.statusReportingDone();

    try {
      statusPanel.copyLogTo(new File(fName).getParentFile());
      statusPanel.resetLog();
    } catch (Exception ex) {
      statusPanel.appendln("Could not copy log.\n"
          + UserToolkit.getDetailedErrorMessage(ex));
    }

    reportFileName = fName;
  }

  /**
   * Returns the report path, or an empty string if writing failed. Signal reports are written only
   * when the project settings ask for them.
   */
  private String writeTrainingReport(HashMap<String, String> testFiles) {
    statusPanel.appendln("Generating calibration update report...");

    String reportFileNameTmp = "";

    try {
      HTMLReporter htmlReporter = HTMLReporter.getDynTrainReporterInstance(model,
        trainExec.getTmpDisabledPhases());

      reportFileNameTmp =
          htmlReporter.writeModelDynTrainingReport(false, false, "");

      htmlReporter.close();

      if (model.getProjectSettings().isCreateSignalReports()) {
        statusPanel.appendln("Generating calibration update signal reports...");

        try {
          htmlReporter.writeTrainingSignalReports();
        } catch (Exception ex) {
          statusPanel.appendln("Could not write signal reports.\n"
              + UserToolkit.getDetailedErrorMessage(ex));
        }
      }
    } catch (Exception e) {
      statusPanel.appendln("Could not write report to file.\n"
          + UserToolkit.getDetailedErrorMessage(e));
    } finally {
      statusPanel.appendln("");
      statusPanel.appendln("");
      ((DesignWindow) parent).getExplorerPane().treeableChanged(
        ((DesignWindow) parent).getElement());
      statusPanel.appendln("Generated report");
    }

    return reportFileNameTmp;
  }

  private void viewReport() {
    HTMLViewer.viewInExternalBrowser(parent, reportFileName);
  }

  @Override
  public void projectOpened(Project model) throws Exception {

  }

  @Override
  public void projectClosed(Project model) throws Exception {
    closeWizard();
  }

  /**
   * Reacts only to data-set changes. The wizard is closed if the source belongs to another
   * project, if the project has no offline data sets, or if the rebuilt list is empty; otherwise
   * the current screen is refreshed with the new list.
   */
  @Override
  public void projectChanged(Object source) throws Exception {
    if (isWizardClosed()) {
      return;
    }

    if (source instanceof OfflineDataSetManager
        || source instanceof OfflineDataSet) {

      OfflineDataSetManager dSetMngr =
          UserToolkit.getParent(OfflineDataSetManager.class, source);

      if (dSetMngr == null)
        return;

      if (model != UserToolkit.getParent(Project.class, source)
          || model.getOfflineDataSetManager().getElements().isEmpty()) {
        closeWizard();
        return;
      }

      initializeDStoreDataSets();

      trainDataSets = modelTrainObsDataSets.get(model);

      if (trainDataSets.isEmpty()) {
        closeWizard();
        return;
      }

      switch (currentScreen) {
        case TrainDataSetScreen:
          ((ExcludeDataScreen) mainFrame.getCurrent()).updataDataSets(model,
            trainDataSets);
          break;
        case TrainScreen:
          if (trainDataSets.isEmpty()) {
            showDataSetScreen();
            setNavigation();
          } else {
            ((UpdateTrainScreen) mainFrame.getCurrent())
                .updateDataSets(trainDataSets);
          }
          break;
      }
    }
  }

}
