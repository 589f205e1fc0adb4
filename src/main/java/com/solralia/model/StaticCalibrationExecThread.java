package com.solralia.model;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.gui.StatusPanel;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.utils.UserThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class create a sub-thread to handle the training.
 */
public class StaticCalibrationExecThread extends UserThread {

// ------------------------------------------------------
// Instance
// ------------------------------------------------------
boolean trainingSuccessful = false;
/**
 * Set only after the data sets are opened. Both run's catch and urun's finally test it, so the
 * sets are closed once and only if they were opened.
 */
boolean dSetMngrClosingRequired = false;
/**
 * Set only after calibrationStarted, so calibrationStopped is never called for a calibration that
 * never started.
 */
boolean trainStoppingRequired = false;
String trainingErrorLogString = "";
EncodingFormatter tFormatter = null;
Project project;
ArrayList<OfflineDataSet> trainDSets;
TrainProcessStatus statusReporter;
ThreadCallBack callBack;
StatusPanel statusPanel;

/**
 * This is an extension of the ProcessStatus interface that relies upon
 * the application status panel.
 */
class TrainProcessStatus implements ProcessStatus {

  /**
   * Indentation written before each time-stamped line under its time header.
   */
  private String tabStrg = "     ";
  private Long lastTime = null;
  StatusPanel status = null;

  /**
   * Constructor
   * @param status the status panel to write to
   */
  public TrainProcessStatus (StatusPanel status) {
    this.status = status;
  }
  /**
   * Append a status
   * @param type the msg type
   * @param strg the string to append
   */
  @Override
  public void append (STATUS_MSG_TYPE type, String strg) {
    if (this.status != null) {
      status.append (type, strg);
    }
  }

  @Override
  public void append (String strg) {
    this.append (STATUS_MSG_TYPE.INFO, strg);
  }

  @Override
  public void append (Long time, String strg) {
    this.append (STATUS_MSG_TYPE.INFO, time, strg);
  }

  @Override
  public void append (STATUS_MSG_TYPE type, Long time, String strg) {
    if (time != null) {
      // If the time has changed write it out before any status line is
      // written with that time.
      if (this.lastTime == null || !this.lastTime.equals (time)) {
        appendln (type, tFormatter.format (time));
        this.lastTime = time;
      }
      // For each time stamped line, insert a tab at the start
      append (type, tabStrg);
    }
    else {
      // Set lastTime to null so that the next time stamp will be written
      // before any status line.  This is to ensure that readable blocks of
      // time stamped lines are interupted by new lines that have no time
      // stamp.
      this.lastTime = null;
    }
    // Write out the status line.
    append(type, strg);
  }

  @Override
  public void appendln (String strg) {
    this.appendln (STATUS_MSG_TYPE.INFO, strg);
  }

  @Override
  public void appendln (STATUS_MSG_TYPE type, String strg) {
    append (type, strg + "\n");
  }

  @Override
  public void appendln (Long time, String strg) {
    this.appendln (STATUS_MSG_TYPE.INFO, time, strg);
  }

  @Override
  public void appendln (STATUS_MSG_TYPE type, Long time, String strg) {
    append (type, time, strg + "\n");
  }

  @Override
  public boolean isProcessRequired () {
    // Uses the enclosing thread's stop state, so the calibration steps can see a stop request.
    return !isStopping ();
  }
}

/**
 * The Training Constructor.
 */
public StaticCalibrationExecThread(
    Project model,
    ArrayList<OfflineDataSet> trainDSets,
    StatusPanel status,
    ThreadCallBack cb) {
  this.project = model;
  this.trainDSets = trainDSets;
  this.statusReporter = new TrainProcessStatus(status);
  this.callBack = cb;
  this.statusPanel = status;

  // try to create a time stamp formatter based on the project time zone.
  try {
    // A failure is ignored and tFormatter stays null.
    this.tFormatter = EncodingFormatter.newInstance(
        model.getProjectSettings().getGMTDateFormatName());
  }
  catch (Exception e) {
  }
}

@Override
public void run() {

  OfflineDataSetManager dSetMngr = this.project.getOfflineDataSetManager();

  try {

    this.project.verifyForCorrelationModels();

    statusReporter.appendln ("\nOpening the calibration data sets...");
    // Close the data set manager first if it is still open
    if (dSetMngr.isOpen()) {
      try {
        dSetMngr.close();
      }
      catch (Exception closeEx) {
        throw new Exception(
            "Try again later.  Data set manager is currently busy...",
            closeEx);
      }
    }
    dSetMngr.setSelectedDataSets(trainDSets);
    // ----------------------------------------------------
    // Verify that the observation tags cover all that we need
    // in the models.
    // ----------------------------------------------------
    String bindingWarnings = this.project.getObsTagBindingWarnings(
        dSetMngr.getSelectedDataSets());
    // This check runs before open, so nothing needs closing when it fails.
    if (!bindingWarnings.equals("")) {
      throw new Exception(bindingWarnings);
    }
    dSetMngr.open();
    // Set right after open succeeds, so the catch closes only sets that were really opened.
    dSetMngrClosingRequired = true;

    // Set the input order to the observation tag order of the data sets
    statusReporter.appendln ("\nSetting the input signal order...");
    CorrelationModelManager corrModelMngr =
        this.project.getCorrModelManager();
    // Each DataPoint's values must map onto the models' input signals, so the input order follows
    // the data sets' tag order.
    corrModelMngr.setInputSignalOrder(dSetMngr.getObsTagOrder());
  }
  catch(Throwable lastThrowable){
    // clean up any resources
    if (dSetMngrClosingRequired) {
      statusReporter.appendln("Closing data sets...");
      try {
        dSetMngr.close();
        dSetMngrClosingRequired = false;
      }
      catch (Throwable e) {
      }
      finally {
        statusReporter.appendln("Closed data sets");
      }
    }
    statusReporter.appendln(
        UserToolkit.getDetailedErrorMessage(lastThrowable));
    // deregister the thread and notify the callback
    RunPHM.runphm.getThreadReg().stopping (this);
    if (callBack != null) {
      callBack.doneRunningThread(true);
    }
    return;
  }
  if (!this.isStopping()) {
    super.run();
  }
  else {
    urun();
  }
}

@Override
public void urun() {
  OfflineDataSetManager dSetMngr = this.project.getOfflineDataSetManager();
  // track if we need to restore the data store in case of an error
  boolean storeRollBackReq = false;
  // get the current project id so that we can use it to roll back
  // the data store in case of an error
  long rollBackID = this.project.getIdentifier();
  try {
    statusReporter.appendln ("\nStarting to calibrate...");

    if (this.isStopping()) {
      return;
    }

    statusReporter.appendln ("Initializing the calibration data store...");
    DataStore dStore = project.getDataStore();
    dStore.setSuspending(false);
    if (!dStore.existsStorages()) {
      dStore.createStorages();
    }

    // store a history of the current project in the temporary directory
    project.makeHistoryForCurrentProject(new File(ApplicOptions.getDefaultTmpDir()));

    // Rollback is armed only after the history is saved. Every early return on a stop below leaves
    // it set, so a stopped calibration is rolled back just like a failed one.
    storeRollBackReq = true;

    this.project.calibrationStarted();

    // the calibration must be stopped when leaving
    trainStoppingRequired = true;

    // --------------------------------------------
    // Allow an early stop, if necessary.
    // --------------------------------------------
    if (this.isStopping()) {
      return;
    }

    // FILTER DATA
    statusReporter.appendln ("\nStarting to collect the filtered data...");

    CorrelationModelManager corrModelMngr =
        this.project.getCorrModelManager();

    // start filtering
    corrModelMngr.startStaticFiltering(statusReporter);

    // The finally block ensures stopStaticFiltering runs on a stop return or an exception as well
    // as on normal completion.
    try {
      // run filtering
      while (true) {
        // --------------------------------------------
        // Allow an early stop.
      // --------------------------------------------
      if (this.isStopping()) {
        return;
      }

      // ------------------------------------------------------------------
      // The next lines are to retrieve the next observation set and work
        // with it.
      // ------------------------------------------------------------------
      DataPoint dPt = dSetMngr.getNextObs();
      // A null point may only mark the boundary between two data sets. The loop keeps reading
      // until the end of all data.
      if (dPt == null) {
        if (dSetMngr.isEndOfDataSet()) {
          // nothing to do at the end of a single data set
        }
        // stop once all data has been read
        if (dSetMngr.isEndOfData()) {
          break;
        }

        continue;
      }

        corrModelMngr.filterStaticData(dPt, statusReporter);
      }
    }
    finally {
      corrModelMngr.stopStaticFiltering(statusReporter);
    }

    statusReporter.appendln (
        "\nFiltered data collection was successful.");

    // --------------------------------------------
    // Allow an early stop, if necessary.
    // --------------------------------------------
    if (this.isStopping()) {
      return;
    }


    // store a history of the current project in the temporary directory
    this.project.makeHistoryForCurrentProject(
        new File(ApplicOptions.getDefaultTmpDir()));

    // REDUCE DATA
    statusReporter.appendln ("\nStarting to collect the reduced data...");

      corrModelMngr.reduce (statusReporter);

    statusReporter.appendln (
        "\nReduced data collection was successful.");

    // --------------------------------------------
    // Allow an early stop, if necessary.
    // --------------------------------------------
    if (this.isStopping()) {
      return;
    }

    // one-pass train correlation models with observations
    statusReporter.appendln (
        "\nStarting one-pass calibration with observations...");

      corrModelMngr.trainOnePassObs (statusReporter);

    // --------------------------------------------
    // Allow an early stop, if necessary.
    // --------------------------------------------
    if (this.isStopping()) {
      return;
    }


    // multi-pass train correlation models with observations
    statusReporter.appendln (
        "\nStarting multi-pass calibration with observations...");

      corrModelMngr.trainMultiPassObs (statusReporter);

    // --------------------------------------------
    // Allow an early stop, if necessary.
    // --------------------------------------------
    if (this.isStopping()) {
      return;
    }

    // one-pass train correlation models with predictions and residuals
    statusReporter.appendln (
        "\nStarting one-pass calibration with predictions and residuals...");

      corrModelMngr.trainOnePassPredRes (statusReporter);


    // --------------------------------------------
    // Allow an early stop, if necessary.
    // --------------------------------------------
    if (this.isStopping()) {
      return;
    }

    // multi-pass train correlation models with predictions and residuals
    statusReporter.appendln (
        "\nStarting multi-pass calibration with predictions and residual...");

      corrModelMngr.trainMultiPassPredRes (statusReporter);


    // --------------------------------------------
    // Allow an early stop, if necessary.
    // --------------------------------------------
    if (this.isStopping()) {
      return;
    }

      // Inform the data set manager of the calibration data sets used
      dSetMngr.setStaticTrainingDataSets(trainDSets);

          // --------------------------------------------
    // Allow an early stop, if necessary.
    // --------------------------------------------
    if (this.isStopping()) {
      return;
    }

    // FINALIZE THE TRAINING
    statusReporter.appendln ("\nFinalizing calibration...");

    // --------------------------------------------
    // Allow an early stop, if necessary.
    // --------------------------------------------
    if (this.isStopping()) {
      return;
    }
    // finalize the training.
    trainingSuccessful = project.getCorrModelManager().isCalibrated();
    // set the application status
    if (trainingSuccessful) {
      statusReporter.appendln(
          "\nCalibration successful.");
    }
    else {
      statusReporter.appendln(
          "\nCalibration not successful.\n");
    }

    String notTrainedReason =
      this.project.getReasonNotCalibrated();
    if (notTrainedReason != null && notTrainedReason.length() > 0) {
      statusReporter.appendln(
          "\n" + notTrainedReason);
    }

    this.project.verify();

    // clear the roll back request as everything is good
    storeRollBackReq = false;
  } catch(Throwable lastThrowable){
    trainingSuccessful = false;
    // report the error
    statusReporter.appendln(
        UserToolkit.getDetailedErrorMessage(lastThrowable));
  }
  finally {
    // Cleanup order: stop the calibration, close the data sets, report, roll back, then deregister
    // and call back last. The callback therefore sees closed data sets and the restored project.
    if (trainStoppingRequired) {
      try {
        project.calibrationStopped();
        trainStoppingRequired = false;
      }
      catch (Throwable e) {
      }
    }
    // make sure the dset mngr is closed as well
    if (dSetMngrClosingRequired) {
      statusReporter.appendln("Closing data sets...");
      try {
        this.project.getOfflineDataSetManager().close();
        dSetMngrClosingRequired = false;
      }
      catch (Throwable e) {
      }
      finally {
        statusReporter.appendln("Closed data sets");
      }
    }
    // print the final status
    if (!trainingSuccessful) {
      statusReporter.appendln("\nABORTED calibration");
    }
    else {
      statusReporter.appendln(
          "\nCorrelation Model Calibration successful - " +
          new Date(System.currentTimeMillis()).toString());
    }
    // roll back the data store as necessary
    if (storeRollBackReq) {
      try {
        statusReporter.appendln(
            "\nRolling back project to last saved state");
        // Restores the project identifier captured at the start of urun.
        this.project.getProjectHistory().rollback(rollBackID);
        // notify that we have changed the project
        try {
          RunPHM.runphm.projectChanged( new
            ProjectRollBackEvent(this.project, this.project.getIdentifier(),
                rollBackID));
        }
        catch (Exception ex) {
          statusReporter.appendln(
              "Unable to notify application about project rollback");
        }
      }
      catch (DStoreException ex) {
        statusReporter.appendln(
            "\nUnable to rollback project");
      }
    }
    // deregister the thread and notify the callback
    RunPHM.runphm.getThreadReg().stopping (this);
    if (callBack != null) {
      // The callback receives true when calibration was not successful.
      callBack.doneRunningThread(!trainingSuccessful);
    }
  }

  return;
}

}
