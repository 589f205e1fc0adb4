/*
 * Runs online monitoring as a background thread: it opens the chosen online data set, then handles
 * one observation per call to urun, passing it through correlation-model validation,
 * decision-expert diagnosis and prognostics, and reports progress to a callback and a status
 * panel. After each maxObs observations it pauses the model, writes an HTML monitoring report if
 * an enabled fault detector left its normal state, and restarts. When the calibration schedule is
 * due it pauses instead, writes a report, runs a dynamic calibration and rolls the project back if
 * that fails. initRun must succeed before urun is driven, and the flags dSetMngrClosingRequired
 * and validateStoppingRequired record what the stopping path in urun's finally block still has to
 * undo. setWaiting flushes the project's event and data storages before the thread waits, except
 * while the data store is suspended for report writing.
 */
package com.solralia.model;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStorage;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.EventStorage;
import com.solralia.datastore.ProjectHistoryReader;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.ErrorDialog;
import com.solralia.gui.StatusPanel;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.gui.utils.StateDisplayUtil;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.OnlineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.UserThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MonitorExecThread extends UserThread
{
    private static final Logger log = 
        Logger.getLogger(MonitorExecThread.class.getName());

    /**
     * Callback the thread reports to; doneRunningThread, inherited from ThreadCallBack, is called
     * with true when initRun fails and with false when a running monitor shuts down.
     */
    static public interface MonitorExecThreadCallBack extends ThreadCallBack
    {
        /**
         * Checked once per observation; when false the per-observation display calls are skipped,
         * though validatedObs is still called.
         */
        public boolean isSignalValueDisplayed();
        /**
         * Receives the time of the observation just validated, or of the last one read when the
         * thread stops.
         */
        public void displayValues(long time);
        /**
         * Receives cumNumObs, the count since run began, not the count within the current
         * reporting period.
         */
        public void displayObs(long numObs);
        
        /**
         * Called after each observation that gets through fault detection, diagnosis and
         * prognostics without throwing.
         */
        public void validatedObs();
    }
    /**
     * Formats observation times for the timestamp lines written by MonitorProcessStatus; left null
     * when it can't be built from the project's GMT date format name.
     */
    private EncodingFormatter tFormatter = null;

    /**
     * True from a successful open in initRun until a close succeeds; it guards the close in
     * initRun's failure path and in urun's stopping path.
     */
    private transient boolean dSetMngrClosingRequired = false;
    /**
     * True while model.monitoringStarted is in effect, so the stopping path calls
     * monitoringStopped only when a reporting period or calibration has not already paused
     * monitoring.
     */
    private transient boolean validateStoppingRequired = false;
    /**
     * Error caught by urun; a non-null value suppresses the final report written when the thread
     * stops, and neither run nor initRun clears it.
     */
    private transient Throwable testThrowable = null;
    /**
     * Set when initRun fails on a restart, since it has already deregistered the thread and told
     * the callback.
     */
    private transient boolean restartFailed = false;
    
    /**
     * Observations per reporting period; this default is replaced from the project settings by
     * each initRun.
     */
    private transient int maxObs = 10;
    /**
     * Observations validated in the current reporting period; reset to 0 by initRun, at each
     * period boundary and after a successful calibration.
     */
    private transient long numObs = 0;
    /**
     * Observations validated since run began, counted across reporting periods and calibrations.
     */
    private transient long cumNumObs = 0;
    /**
     * Latest observation read; displayValues uses its time when the thread stops.
     */
    private transient DataPoint obs = null;
    
    private DesignWindow designWin;
    /**
     * Current project; replaced when a failed calibration reopens it from its history, and re-read
     * from designWin by initRun.
     */
    private Project model;
    /**
     * Wraps statusPanel so that messages carrying a time get a timestamp header.
     */
    private MonitorProcessStatus pStatus;
    private StatusPanel statusPanel;
    private OnlineDataSet dSet;
    private MonitorExecThreadCallBack callBack;

    /**
     * Takes the project from the design window and builds the timestamp formatter; nothing is
     * opened until run calls initRun.
     */
    public MonitorExecThread(DesignWindow designWinIn,
        StatusPanel statusPanelIn, OnlineDataSet dSetIn, 
        MonitorExecThreadCallBack cb)
    {
        model = designWinIn.getElement();
        designWin = designWinIn;
        pStatus = new MonitorProcessStatus(statusPanelIn);
        statusPanel = statusPanelIn;
        dSet = dSetIn;
        this.callBack = cb;
        
        try
        {
            tFormatter = EncodingFormatter.newInstance(
                model.getProjectSettings().getGMTDateFormatName());
        }
        catch (Exception e)
        {
            // Any exception while building the formatter is swallowed so construction still
            // succeeds.
            tFormatter = null;
        }

        setName("Monitor Exec Thread");
        designWin.getDisplayerPane().displayChanged();
    }

    @Override
    public void run()
    {
        try
        {
            // cumNumObs counts from zero for each run, while numObs is reset inside initRun.
            cumNumObs = 0;
            // When initRun returns false it has already shown the error, deregistered the thread
            // and told the callback, so nothing more is done here.
            if (initRun())
            {
                // If a stop was requested during start-up, urun is called once directly: it
                // returns at its first check and its finally block does the shutdown, final report
                // and data-set close.
                if (!isStopping())
                    super.run();
                else
                    urun();
            }
        }
        catch (Throwable t)
        {
            // Only errors escaping initRun or super.run reach here; they are logged with message
            // and stack trace, not shown in a dialog.
            log.log(
                Level.WARNING,
                "Error in monitoring {0}\n{1}",
                new Object[] { UserToolkit.getDetailedErrorMessage(t),
                    UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE) });
        }
    }

    private boolean initRun() throws Exception
    {
        // Re-read because a failed calibration replaces the project through designWin.openModel,
        // and a restart must use the reloaded project.
        model = designWin.getElement();
        maxObs = model.getProjectSettings().getMaxMonitoringObs();
        // Stays true unless every start-up step finishes, so the finally block deregisters the
        // thread on any failure, including one thrown while the error is being reported.
        boolean failed = true;

        OnlineDataSetManager dSetMngr =
            designWin.getElement().getOnlineDataSetManager();
        try
        {
            // The project is verified before any data set is touched, so a failure here leaves the
            // manager as it was.
            model.verify();

            // A manager left open is closed first; a close failure is rethrown with a message
            // asking the user to try again.
            if (dSetMngr.isOpen())
            {
                try
                {
                    dSetMngr.close();
                }
                catch (Exception closeEx)
                {
                    throw new Exception(
                        "Try again later.  Data set manager is currently busy...",
                        closeEx);
                }
            }
            // The same data set becomes both the selected and the monitoring one; the selected one
            // is then read back for the binding check.
            dSetMngr.setSelectedDataSet(dSet);
            dSetMngr.setMonitoringDataSet(dSet);

            ArrayList<OnlineDataSet> selectedDataSets = new ArrayList<OnlineDataSet>();
            selectedDataSets.add(dSetMngr.getSelectedDataSet());
            String bindingWarnings = designWin.getElement().getObsTagBindingWarnings(
                selectedDataSets);
            // Any binding warning text aborts start-up, and that text becomes the error shown in
            // the dialog.
            if (!bindingWarnings.equals(""))
                throw new Exception(bindingWarnings);

            // Open the data set.
            log.fine("Opening data set for online monitoring");
            pStatus.appendln("Opening data set...");
            dSetMngr.open();
            // Set only after open returns, so the failure path below never closes a manager this
            // call did not open.
            dSetMngrClosingRequired = true;
            if (log.isLoggable(Level.FINEST))
                log.log(Level.FINEST, "Online data set open status {0}", dSetMngr.isOpen());

            // Until the open happens, the input/target signal lists can't be
            // set up.  Set them now.
            CorrelationModelManager corrModelMngr = model.getCorrModelManager();
            if (log.isLoggable(Level.FINEST))
                log.log(Level.FINEST, "Data Set Manger class {0}", dSetMngr.getClass().getName());
            // The tag order comes from the opened manager, which is why this step follows open.
            corrModelMngr.setInputSignalOrder(dSetMngr.getObsTagOrder());
            
            //control statements for data source
            numObs = 0;
            dynTrainReportFileName = null;
            dSetReportFileName = null;
            
            // The calibration schedule is started only when automatic calibration updates are
            // enabled; urun then polls it with isTimeToSchedule.
            if (model.getProjectSettings().isAutoModelCalibrationUpdate())
                model.getProjectSettings().getDynamicTrainingSchedule().startScheduler();
            
            StateDisplayUtil.resetStateDisplays(model);
            pStatus.appendln("\nStarting monitoring...");
            designWin.getElement().monitoringStarted();
            // Set after monitoringStarted, so if that call throws no matching monitoringStopped is
            // attempted later.
            validateStoppingRequired = true;

            failed = false;
            return true;
        }
        catch (Throwable lastThrowable)
        {
            // Only a manager this call opened is closed; a close error is ignored so the original
            // error is the one reported.
            if (dSetMngrClosingRequired)
            {
                try
                {
                    dSetMngr.close();
                    dSetMngrClosingRequired = false;
                }
                catch (Throwable t)
                {

                }
            }
            pStatus.appendln(UserToolkit.getDetailedErrorMessage(lastThrowable));
            ErrorDialog.showErrorDialog(designWin, "Online Monitoring Error",
                lastThrowable);
        }
        finally
        {
            // On any failure the thread is deregistered and the callback told with true; urun
            // checks restartFailed so this is not repeated when the failure happens on a restart.
            if (failed)
            {
                RunPHM.runphm.getThreadReg().stopping(this);
                callBack.doneRunningThread(true);
                pStatus.appendln("Shut down Monitoring");
            }
        }
        // Reached only after the catch block, since success returns inside the try.
        return false;
    }

    /**
     * Handles one observation per call: closes a reporting period if due, reads the next
     * observation, polling until one arrives or a stop is requested, runs a scheduled calibration
     * if due, then validates the observation. Its finally block does all shutdown work, but only
     * once isStopping is true.
     */
    @Override
    public void urun()
    {
        // Fetched from model at the start of each call, since a rollback can replace model.
        OnlineDataSetManager dSetMngr = model.getOnlineDataSetManager();

        DataStore dStore = model.getDataStore();
                
        try
        {
            // A stop requested between calls skips all work and leaves the shutdown to the finally
            // block.
            if(isStopping()) {
                return;
            }
            // The period closes on the call after the maxObs-th observation: with maxObs 10, calls
            // 1 to 10 validate and call 11 handles the report before reading. A maxObs of 0 makes
            // every call close a period, and a negative one never matches.
            if (numObs == maxObs)
            {
                // The data store stays suspended until the report and restart finish; setWaiting
                // skips flushing while it is suspended.
                try
                {
                    //Suspend until report is done being written
                    dStore.setSuspending(true);

                    pStatus.appendln("Max Num Obs Threshold Reached...");
                    // A name from an earlier period must not drive this period's summary.
                    dSetReportFileName = null;
                    // Stop monitoring
                    
                    try
                    {
                        // Monitoring is paused before reporting; an error while pausing or
                        // reporting skips the report, but the finally block still restarts
                        // monitoring.
                        model.monitoringStopped();
                        validateStoppingRequired = false;

                        // Only write a report if an alarm occurred
                        if (isAnyFaultDetAlarmed())
                        {
                            pStatus.appendln("Generating Report...");
                            dSetReportFileName = null;

                            // A report is written only when a fault detector left its normal state
                            // during the period; writeReport also stores the name itself.
                            String fName = writeReport();
                            dSetReportFileName = fName;
                            statusPanel.statusReportingDone(); // update status
                                                               // panel
                            try
                            {
                                // The status log is copied beside the report; a failure here is
                                // ignored and the report still counts as written.
                                statusPanel.copyLogTo(new File(fName).getParentFile());
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        else {
                            pStatus.appendln("No Alarms in this reporting period. Not Generating Report...");
                        }
                    }
                    catch (Throwable t)
                    {
                        pStatus.appendln("Error pausing monitoring. Not Generating Report...");
                    }
                }
                finally{

                    // If a report has been written, generate the summary
                    if (dSetReportFileName != null)
                    {
                        // generateReports places Monitoring.html in the report's directory; with
                        // no alarm there is no report and so no summary page.
                        String fName = generateReports();
                        pStatus.appendln("Generated Report "
                            + (fName != null ? "at location " + fName : ""));
                    }
                    // The log is cleared whether or not a report was written, so each period's log
                    // starts empty.
                    statusPanel.resetLog(); // clear the log

                    // restart monitoring
                    numObs = 0;
                    try
                    {
                        // Restarting runs even when pausing or reporting failed; if it throws, the
                        // thread is asked to stop and this call returns, so the outer finally does
                        // the shutdown.
                        model.monitoringStarted();
                        validateStoppingRequired = true;
                    }
                    catch (Throwable t)
                    {
                        pStatus.appendln("Error resuming reporting."
                            + UserToolkit.getDetailedErrorMessage(t));
                        pStatus.appendln("Shutting down online monitoring...");
                        setStopping();
                        return;
                    }
                    
                    //Allow to re-save
                    dStore.setSuspending(false);
                }
            }
            //***  Read Data ***********/
            obs = dSetMngr.getNextObs();

            // Poll until an observation is available or the thread is
            // stopping.
            if (obs == null)
            {
                // Busy-polls with Thread.yield until getNextObs returns an observation or a stop
                // is requested; the break test is the negation of no observation while still
                // running.
                do
                {
                    
                    obs = dSetMngr.getNextObs();
                    if (!(obs == null && !isStopping()))
                        break;
                    Thread.yield();
                } while (true);
                // When stopping, the observation is dropped even if one arrived, and the
                // monitoring data set is set again with the extra true flag before returning to
                // the shutdown in the finally block.
                if (obs != null || isStopping())
                {
                    if (isStopping())
                    {
                        dSetMngr.setMonitoringDataSet(dSet, true);
                        return;
                    }
                }
            }
            
            
            //Dynamic Calibration Run
            if (RunPHM.isDynCalibrationEnabled() 
              && model.getProjectSettings().isAutoModelCalibrationUpdate() 
              && model.isLatest()
              && model.getProjectSettings().getDynamicTrainingSchedule().isTimeToSchedule())
            {
              // Pause monitoring
              pStatus.appendln("Monitoring is being paused for dynamic calibration");
              // Calibration runs only when the global switch, the auto-update setting, the
              // latest-version flag and the schedule all agree. A failure to pause monitoring is
              // only logged at FINE, and calibration still goes ahead.
              try
              {
                designWin.getElement().monitoringStopped();
                validateStoppingRequired = false;
              }
              catch (Throwable t)
              {
                if (log.isLoggable(Level.FINE))
                {
                  log.fine("Error stopping monitoring");
                  log.fine(UserToolkit.getDetailedErrorMessage(t));
                  log.fine(UserToolkit.getDetailedErrorMessage(t,
                      UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
              }
              // Write the report
              pStatus.appendln("Generating report...");
              dSetReportFileName = null;

              // writeReport writes the monitoring summary report and the
              // monitoring signal reports
              String fName = writeReport();
              // Unlike the period report, this one is written with or without alarms; if
              // writeReport throws, the error reaches the outer catch and calibration is skipped
              // for this call.
              dSetReportFileName = fName;
              
              statusPanel.statusReportingDone();
              
              try
              {
                // A null report name makes new File throw, which is caught here together with any
                // copy error.
                statusPanel.copyLogTo(new File(fName).getParentFile());
              }
              catch (Exception e)
              {
                if (log.isLoggable(Level.FINE))
                {
                  log.fine("Error generating log");
                  log.fine(UserToolkit.getDetailedErrorMessage(e));
                  log.fine(UserToolkit.getDetailedErrorMessage(e,
                      UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
              }
              pStatus.appendln("Generated report.");
              // Clear the log

              statusPanel.resetLog();

              // Initialize calibration run on newly acquired data
              DynamicCalibrationExecThread<OfflineDataSet> dTrainExec =
                new DynamicCalibrationExecThread<OfflineDataSet>(designWin,
                    pStatus, this);

              // Calibration returns whether it succeeded
              
              boolean dynTrain = dTrainExec.train();
              
              // train is called directly, so this thread waits for the calibration result. The
              // calibration report is written only when a monitoring report name exists, and both
              // flags passed to it are true when calibration failed.
              if (fName != null)
              {
                HTMLReporter reporter =
                  HTMLReporter.getDynTrainReporterInstance(designWin
                      .getElement(), dTrainExec.getTmpDisabledPhases());
                reporter.setProcessStatus(pStatus);
                fName =
                  reporter.writeModelDynTrainingReport(!dynTrain, !dynTrain, "");
                // Kept for generateReports, which links it in the summary; only initRun clears it.
                dynTrainReportFileName = fName;
                
                
                
                // Signal report errors are shown in the status panel and do not stop the rollback
                // or restart steps.
                if (model.getProjectSettings().isCreateSignalReports())
                {
                  pStatus.appendln("Generating calibration signal reports...");
                  try
                  {
                    reporter.writeTrainingSignalReports();
                  }
                  
                  catch (Exception e)
                  {
                    pStatus.appendln("Could not write signal reports.\n"
                        + UserToolkit.getDetailedErrorMessage(e));
                  }
                }
              }
              
              if (!dynTrain)
              {
                // Roll back the project to the most recent calibrated version
                pStatus.appendln("Dynamic Calibration not successful. Rolling back the model to its last calibrated state.");
                
                try
                {
                  // The project is restored from its history: the latest identifier is rolled
                  // back, that version's file is read out and copied over the open project file,
                  // and the project is reopened, replacing model.
                  long id = model.getLatestIdentifier();
                  model.newProjectHistory().rollback(id);
                  File modelFile =
                    ProjectHistoryReader.readProjectFile(model
                        .getProjectHistory(), id);
                  if (modelFile != null)
                    try
                    {
                      UserToolkit.copyFile(modelFile.getCanonicalPath(),
                          designWin.getCurrFile().getCanonicalPath());
                      model =
                        designWin.openModel(designWin.getCurrFile(), model
                            .getWritePassword(), false);
                    }
                    finally
                    {
                      // The file read from history is deleted after the copy whether or not
                      // reopening succeeds.
                      modelFile.delete();
                    }
                }
                catch (Throwable rE)
                {
                  pStatus.appendln("Unable to rollback model.");
                  pStatus.append(UserToolkit.getDetailedErrorMessage(rE));
                  // If any rollback step throws, the thread is asked to stop rather than resume
                  // monitoring.
                  setStopping();
                }
              }
              // The log is copied and cleared again so the calibration messages go beside the
              // report and the next period starts with an empty log.
              statusPanel.statusReportingDone();
                      
              try
              {
                statusPanel.copyLogTo(new File(fName).getParentFile());
              }
              catch (Exception e)
              {
                if (log.isLoggable(Level.FINE))
                {
                  log.fine("Error copying log");
                  log.fine(UserToolkit.getDetailedErrorMessage(e));
                  log.fine(UserToolkit.getDetailedErrorMessage(e,
                      UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
              }
              // Clear the log
              statusPanel.resetLog();
              
              // Deal with aborting
              if (isStopping())
              {
                // A stop requested here or by a failed rollback returns now and leaves the
                // shutdown to the finally block; while a report name is held, no second final
                // report is written then.
                return;
              }
              
              //If a monitoring report exists generate a report
              if (dSetReportFileName != null)
              {
                // The summary links the monitoring report and, through dynTrainReportFileName, the
                // calibration report.
                fName = generateReports();
                pStatus.appendln("Generated Report "
                    + (fName != null ? "at location " + fName : ""));
              }
              // After a failed calibration, restart monitoring on the
              // reloaded model
              if(!dynTrain){
                // After a failed calibration the project was reloaded, so initRun reopens the data
                // set and resets counters and report names; the observation already read is not
                // validated in this call.
                if(initRun())
                { 
                  pStatus.appendln("Monitoring is being resumed after dynamic calibration"); 
                }
                else
                {
                  // initRun already deregistered the thread and told the callback, so
                  // restartFailed keeps the stopping path from doing it a second time.
                  restartFailed = true;
                  setStopping();
                }
                return;
              }
              
              // After a successful calibration the schedule is advanced and the period restarts,
              // and the observation read before calibration is validated below.
              model.getProjectSettings().getDynamicTrainingSchedule().progressSchedule();
              numObs = 0;
              pStatus.appendln("Monitoring is being resumed after dynamic calibration");
              try
              {
                // The flag is set before monitoringStarted here, unlike in initRun, so if starting
                // throws, shutdown still calls monitoringStopped.
                validateStoppingRequired = true;
                designWin.getElement().monitoringStarted();
              }
              catch (Throwable t)
              {
                if (log.isLoggable(Level.FINE))
                {
                  log.fine("Error generating report");
                  log.fine(UserToolkit.getDetailedErrorMessage(t));
                  log.fine(UserToolkit.getDetailedErrorMessage(t,
                      UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
              }
            }
          
            //*** Fault Detection ***/
            
            boolean displaySigValues = callBack.isSignalValueDisplayed();
            // Each observation goes through correlation-model validation, then decision-expert
            // diagnosis at the observation time, then prognostics, in that order.
            CorrelationModelManager corrModelMngr = model.getCorrModelManager();
            corrModelMngr.validate(obs, pStatus, displaySigValues, false);

            //*** Diagnose Fault or Process Normal
            DecisionExpertManager dExpertMngr = model.getDecisionExpertManager();
            dExpertMngr.validate(obs.getTime(), pStatus, displaySigValues);
            //*** Prognostics
            model.getProgModelManager().prognose(obs, pStatus,false,true, displaySigValues, false);
            
            //*** Increment Observation and Display values       

            numObs++;
            // numObs drives the reporting period, while cumNumObs is the running total shown to
            // the user.
            cumNumObs++;
            if (displaySigValues)
            {
                callBack.displayValues(obs.getTime());
                callBack.displayObs(cumNumObs);
            }
            
            // Signalled for each validated observation, whether or not values are displayed.
            callBack.validatedObs();
        }
        catch (InterruptedException e)
        {
        }
        catch (Throwable lastThrowable)
        {
            // A recorded error later suppresses the final report but does not request a stop here;
            // an InterruptedException is ignored and not recorded.
            testThrowable = lastThrowable;
            pStatus.appendln(UserToolkit.getDetailedErrorMessage(lastThrowable));
        }
        finally
        {
            // All shutdown work happens here, and only once the thread is stopping, whichever path
            // led to it.
            if (isStopping())
            {
                if (validateStoppingRequired)
                {
                    // Displays are refreshed with the final values before monitoring is paused.
                    displayValues();
                    try
                    {
                        model.monitoringStopped();
                        validateStoppingRequired = false;
                    }
                    catch (Throwable t)
                    {
                        if (log.isLoggable(Level.FINE))
                        {
                            log.fine("Error stopping monitoring");
                            log.fine(UserToolkit.getDetailedErrorMessage(t));
                            log.fine(UserToolkit.getDetailedErrorMessage(t,
                                UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }

                // The final report is written only when no error was recorded during the run and
                // no report name is still held. dSetReportFileName is cleared only by initRun, at
                // each reporting period and just before each writeReport.
                if (testThrowable == null && dSetReportFileName == null)
                {
                    try
                    {
                        String fName = writeReport();
                        dSetReportFileName = fName;

                        statusPanel.statusReportingDone();

                        try
                        {
                            statusPanel.copyLogTo(new File(fName)
                                .getParentFile());
                        }
                        catch (Exception e)
                        {
                            if (log.isLoggable(Level.FINE))
                            {
                                log.fine("Error copying log file");
                                log.fine(UserToolkit.getDetailedErrorMessage(e));
                                log.fine(UserToolkit.getDetailedErrorMessage(e,
                                    UserToolkit.ERROR_DETAILS.STACK_TRACE));
                            }
                        }

                        if (!UserToolkit.isNullOrEmpty(fName))
                        {
                            pStatus.appendln(String.format(
                                "Monitoring report generated at %s", fName));
                        }

                    }
                    catch (Throwable rT)
                    {
                        pStatus
                            .appendln("An error occurred while generating the report. ");
                        pStatus.appendln(UserToolkit.getDetailedErrorMessage(rT));

                    }
                    statusPanel.resetLog();
                }

                // Only a manager opened by initRun and not yet closed is closed; a close error is
                // logged at FINE and Closed data sets is still reported.
                if (dSetMngrClosingRequired)
                {
                    pStatus.appendln("Closing data sets...");
                    try
                    {
                        dSetMngr.close();
                        dSetMngrClosingRequired = false;
                    }
                    catch (Throwable t)
                    {
                        if (log.isLoggable(Level.FINE))
                        {
                            log.fine("Error closing data sets");
                            log.fine(UserToolkit.getDetailedErrorMessage(t));
                            log.fine(UserToolkit.getDetailedErrorMessage(t,
                                UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                    finally
                    {
                        pStatus.appendln("Closed data sets");
                    }
                }

                // Skipped when a restart's initRun already deregistered the thread and called
                // doneRunningThread with true.
                if (!restartFailed)
                {
                    RunPHM.runphm.getThreadReg().stopping(this);
                    callBack.doneRunningThread(false);
                    pStatus.appendln("Shut down Monitoring");
                }
                statusPanel.statusReportingDone();
            }
        }
    }

    /**
     * While the thread is about to wait and no report is being written, flushes storages so
     * buffered data reaches the store first: per correlation model, the fault-event, filter-event
     * and data storages of each enabled phase, then that model's phase-change event storage,
     * followed by the project's decision-event, prognostic fault-event and prognostic data
     * storages. A flush failure goes to the status panel, if there is one, and the FINE log, and
     * the remaining flushes still run.
     */
    @Override
    public synchronized void setWaiting(boolean waiting)
    {
        // Nothing is flushed while the data store is suspended, as urun does during a reporting
        // period, and leaving the waiting state never flushes.
        if (waiting == true && !(model.getDataStore().isSuspending()))
        {

            EventStorage es;
            // Flush all event and data storages
            for (CorrelationModel cm : model.getCorrModelManager().getElements())
            {
                for (Phase p : cm.getPhaseManager().getEnabledPhases())
                {
                    es = p.getFaultDetManager().getFaultEventStorage();
                    // A missing storage is skipped; the storages below are checked for null in the
                    // same way.
                    if (es != null)
                    {
                        try
                        {
                            es.flush();
                        }
                        catch (DStoreException faultEventFlushEx)
                        {
                            if (statusPanel != null)
                            {
                                statusPanel
                                    .appendln("Unable to flush fault detector events to the event store.");
                                statusPanel
                                    .appendln(UserToolkit
                                        .getDetailedErrorMessage(faultEventFlushEx));
                            }
                            if (log.isLoggable(Level.FINE))
                            {
                                log.fine(UserToolkit
                                    .getDetailedErrorMessage(faultEventFlushEx));
                                log.fine(UserToolkit.getDetailedErrorMessage(
                                    faultEventFlushEx,
                                    UserToolkit.ERROR_DETAILS.STACK_TRACE));
                            }
                        }
                    }

                    es =
                        p.getDynamicDataFilterManager()
                            .getDynamicDataFilterEventStorage();
                    if (es != null)
                    {
                        try
                        {
                            es.flush();
                        }

                        catch (DStoreException filterEventFlushEx)
                        {
                            if (statusPanel != null)
                            {
                                statusPanel
                                    .appendln("Unable to flush dynamic data filtering events to the event store.");
                                statusPanel
                                    .appendln(UserToolkit
                                        .getDetailedErrorMessage(filterEventFlushEx));
                            }
                            if (log.isLoggable(Level.FINE))
                            {
                                log.fine(UserToolkit
                                    .getDetailedErrorMessage(filterEventFlushEx));
                                log.fine(UserToolkit.getDetailedErrorMessage(
                                    filterEventFlushEx,
                                    UserToolkit.ERROR_DETAILS.STACK_TRACE));
                            }
                        }
                    }

                    DataStorage ds = p.getPhaseDataStorage();
                    if (ds != null)
                    {
                        try
                        {
                            ds.flush();
                        }

                        catch (DStoreException phaseDataFlushEx)
                        {
                            if (statusPanel != null)
                            {
                                statusPanel.appendln("Unable to flush data for phase: "
                                    + p.getName());
                                statusPanel.appendln(UserToolkit
                                    .getDetailedErrorMessage(phaseDataFlushEx));
                            }
                            if (log.isLoggable(Level.FINE))
                            {
                                log.fine(UserToolkit
                                    .getDetailedErrorMessage(phaseDataFlushEx));
                                log.fine(UserToolkit.getDetailedErrorMessage(
                                    phaseDataFlushEx,
                                    UserToolkit.ERROR_DETAILS.STACK_TRACE));
                            }
                        }
                    }
                }

                es = cm.getPhaseManager().getPhaseEventStorage();
                if (es != null)
                {
                    try
                    {
                        es.flush();
                    }
                    catch (DStoreException phaseChangeEventFlushEx)
                    {
                        if (statusPanel != null)
                        {
                            statusPanel
                                .appendln("Unable to flush phase change events to the event store.");
                            statusPanel.appendln(UserToolkit
                                .getDetailedErrorMessage(phaseChangeEventFlushEx));
                        }
                        if (log.isLoggable(Level.FINE))
                        {
                            log.fine(UserToolkit
                                .getDetailedErrorMessage(phaseChangeEventFlushEx));
                            log.fine(UserToolkit.getDetailedErrorMessage(
                                phaseChangeEventFlushEx,
                                UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }
            }

            es = model.getDecisionExpertManager().getDecisionEventStorage();
            if (es != null)
            {
                try
                {
                    es.flush();
                }
                catch (DStoreException diagnosticEventFlushEx)
                {
                    if (statusPanel != null)
                    {
                        statusPanel
                            .appendln("Unable to flush fault diagnosis events to the event store.");
                        statusPanel.appendln(UserToolkit
                            .getDetailedErrorMessage(diagnosticEventFlushEx));
                    }
                    if (log.isLoggable(Level.FINE))
                    {
                        log.fine(UserToolkit
                            .getDetailedErrorMessage(diagnosticEventFlushEx));
                        log.fine(UserToolkit.getDetailedErrorMessage(
                            diagnosticEventFlushEx,
                            UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }

            es =
                model.getProgModelManager().getFaultDetManager()
                    .getFaultEventStorage();
            if (es != null)
            {
                try
                {
                    es.flush();
                }
                catch (DStoreException faultEventFlushEx)
                {
                    if (statusPanel != null)
                    {
                        statusPanel
                            .appendln("Unable to flush RUL fault events to the event store.");
                        statusPanel.appendln(UserToolkit
                            .getDetailedErrorMessage(faultEventFlushEx));
                    }
                    if (log.isLoggable(Level.FINE))
                    {
                        log.fine(UserToolkit
                            .getDetailedErrorMessage(faultEventFlushEx));
                        log.fine(UserToolkit.getDetailedErrorMessage(
                            faultEventFlushEx, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }

            DataStorage ds = model.getProgModelManager().getPrognosticDataStorage();
            if (ds != null)
            {
                try
                {
                    ds.flush();
                }

                catch (DStoreException prognosticDataFlushEx)
                {
                    if (statusPanel != null)
                    {
                        statusPanel.appendln("Unable to flush prognostic data");
                        statusPanel.appendln(UserToolkit
                            .getDetailedErrorMessage(prognosticDataFlushEx));
                    }
                    if (log.isLoggable(Level.FINE))
                    {
                        log.fine(UserToolkit
                            .getDetailedErrorMessage(prognosticDataFlushEx));
                        log.fine(UserToolkit.getDetailedErrorMessage(
                            prognosticDataFlushEx,
                            UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
        }
        // The base class is updated after the flushes, whatever their outcome.
        super.setWaiting(waiting);
    }

    /**
     * dSetReportFileName holds the latest monitoring summary path set by writeReport, and
     * dynTrainReportFileName the latest calibration report path; initRun clears both.
     */
    private transient String dynTrainReportFileName, dSetReportFileName;


    /**
     * Writes Monitoring.html into the directory of dSetReportFileName, linking the monitoring and
     * calibration reports, and returns its path, or null if writing fails. For a report at
     * reports/p1/summary.html the page goes to reports/p1/Monitoring.html, with links made
     * relative to reports/p1/.
     */
    private String generateReports()
    {
        String reportDir = "";
        String fileName = dSetReportFileName;
        if (fileName != null)
            reportDir = new File(fileName).getParentFile().getPath();
        // With no report name the directory is empty, so it becomes File.separator alone and the
        // page is written there.
        if (!reportDir.endsWith(File.separator))
            reportDir += File.separator;

        String fName = reportDir + "Monitoring.html";
        try
        {
            PrintWriter pwr =
                new PrintWriter(new FileOutputStream(fName));
            pwr.println(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
            pwr.println(HTMLHelper.getH1("Monitoring Summary"));

            fileName = dSetReportFileName;
            if (fileName != null)
            {
                fileName =
                    UserToolkit.getRelativePath(fileName, reportDir, "");
                pwr
                    .println(HTMLHelper.getH3("Data Set : "
                        + HTMLHelper.getHyperLink(fileName, dSet.getName())));
            }

            // The calibration heading appears only with automatic calibration enabled, but the
            // calibration link is written whenever a name is held, using the data set's name as
            // its text.
            if (designWin.getElement().getProjectSettings()
            .isAutoModelCalibrationUpdate())
                if (dynTrainReportFileName != null)
                    pwr.println(HTMLHelper.getH1("Dynamic Calibration Summary"));
            fileName = dynTrainReportFileName;
            if (fileName != null)
            {
                fileName =
                    UserToolkit.getRelativePath(fileName, reportDir, "");
                pwr
                    .println(HTMLHelper.getH3("Data Set : "
                        + HTMLHelper.getHyperLink(fileName, dSet.getName())));
            }

            pwr.println("</Body></html>");
            pwr.close();
        }
        catch (Throwable t)
        {
            // Any error, including a failure to create the file, is shown in the status panel and
            // yields null.
            pStatus.appendln("Error Generating Report \n"
                + UserToolkit.getDetailedErrorMessage(t));
            fName = null;
        }
        return fName;
    }

    /**
     * Refreshes each correlation model, each of its enabled phases and the prognostic models, then
     * passes the last observation's time and the total count to the callback; errors are logged as
     * warnings so shutdown continues.
     */
    private void displayValues()
    {
        try
        {
            CorrelationModel cm;
            Phase p;

            for (CorrelationModel nextCM : model.getCorrModelManager().getElements())
            {
                cm = nextCM;
                cm.displayValues();
                for (Phase nextP : cm.getPhaseManager().getEnabledPhases())
                {
                    p = nextP;
                    p.displayValues();
                }
            }
            model.getProgModelManager().displayValues();

            if (callBack != null)
            {
                if (obs != null)
                    callBack.displayValues(obs.getTime());

                callBack.displayObs(cumNumObs);
            }
        }
        catch (Throwable t)
        {
            log.log(Level.WARNING,
                "Error refreshing data values at end of model test {0}",
                UserToolkit.getDetailedErrorMessage(t));
        }
    }

    /**
     * Writes the monitoring summary, closing the reporter even if that throws, then the optional
     * signal reports, and returns the summary path, which is also stored in dSetReportFileName.
     * Progress goes to the status panel only while the thread isn't stopping, since
     * isProcessRequired is false after that.
     */
    private String writeReport() throws Exception
    {
        // HTMLReporting
        HTMLReporter htmlReporter =
            HTMLReporter.getMonitorReporterInstance(designWin
                .getElement());
        htmlReporter.setProcessStatus((pStatus.isProcessRequired() ? pStatus
            : null));
        HTMLReporter.ModelRunSummary ms;
        try {
            ms = htmlReporter.writeModelMonitoringSummary();
        } finally {
            htmlReporter.close();
        }
        dSetReportFileName = ms.reportFileName;

        // Write the signal reports if the project is configured to do so.
        if (designWin.getElement().getProjectSettings()
            .isCreateSignalReports())
        {
            pStatus.appendln("Generating monitoring signal reports...");
            try
            {
                // A signal report failure is reported but not thrown, so the summary path is still
                // returned.
                htmlReporter.writeMonitoringSignalReports();
            }
            catch (Exception e)
            {
                pStatus
                    .appendln("Could not write monitoring signal reports. \n"
                        + UserToolkit.getDetailedErrorMessage(e));
            }
        }
        return ms.reportFileName;
    }

    /**
     * @return true if any enabled fault detector has a non-normal state count
     */
    private boolean isAnyFaultDetAlarmed()
    {
        FaultDetectorManager faultDetMngr;
        int[] stateFreqs;
        int normIndx = 0;
        int indx = 0;

        for (CorrelationModel corrModel : model.getCorrModelManager()
            .getElements())
        {
            for (Phase phase : corrModel.getPhaseManager().getEnabledPhases())
            {
                faultDetMngr = phase.getFaultDetManager();
                for (FaultDetector faultDet : faultDetMngr.getEnabledFaultDets())
                {
                    stateFreqs = faultDetMngr.getStateFreqs(faultDet);
                    // The normal state is found by name; if a detector has no state named NORMAL,
                    // indexOf gives -1 and every state counts. For names NORMAL, WARN, ALARM with
                    // counts 10, 0, 2, index 2 returns true.
                    normIndx =
                        faultDet.getStateNames().indexOf(MState.State.NORMAL.toString());

                    for (indx = 0; indx < stateFreqs.length; indx++)
                    {
                        if (indx != normIndx && stateFreqs[indx] > 0)
                            return true;
                    }
                }
            }
        }
        // Also false when there are no enabled fault detectors.
        return false;
    }

    /**
     * Adapts the status panel to ProcessStatus: messages carrying a time are grouped under one
     * timestamp line per distinct time and indented, and nothing is written when there is no
     * panel.
     */
    class MonitorProcessStatus implements ProcessStatus
    {
        private String tabStrg = "     ";
        private Long lastTime = null;
        StatusPanel status = null;

        public MonitorProcessStatus(StatusPanel status)
        {
            this.status = status;
        }

        @Override
        public void append(STATUS_MSG_TYPE type, String strg)
        {
            // A null panel turns every append into a no-op.
            if (status != null)
                status.append(type, strg);
        }

        @Override
        public void append(String strg)
        {
            append(STATUS_MSG_TYPE.INFO, strg);
        }

        @Override
        public void append(Long time, String strg)
        {
            append(STATUS_MSG_TYPE.INFO, time, strg);
        }

        /**
         * For two calls with time 100, the first writes the formatted time on its own line and
         * then the indented text, the second only the indented text. A call with a null time
         * clears lastTime, so the next timed message repeats its timestamp.
         */
        @Override
        public void append(STATUS_MSG_TYPE type, Long time, String strg)
        {
            if (time != null)
            {
                // lastTime is compared with equals because both values are boxed Longs.
                if (lastTime == null || lastTime.equals(time) == false)
                {
                    appendln(type, tFormatter.format(time));
                    lastTime = time;
                }

                append(type, tabStrg);
            }
            else
            {
                lastTime = null;
            }
            append(type, strg);
        }

        @Override
        public void appendln(String strg)
        {
            appendln(STATUS_MSG_TYPE.INFO, strg);
        }

        @Override
        public void appendln(STATUS_MSG_TYPE type, String strg)
        {
            append(type, strg + "\n");
        }

        @Override
        public void appendln(Long time, String strg)
        {
            appendln(STATUS_MSG_TYPE.INFO, time, strg);
        }

        @Override
        public void appendln(STATUS_MSG_TYPE type, Long time, String strg)
        {
            // The newline follows the text, so a timestamp header, when the time changes, still
            // comes before it.
            append(type, time, strg + '\n');
        }

        @Override
        public boolean isProcessRequired()
        {
            // False once a stop is requested, which makes writeReport pass no process status to
            // the reporter.
            return !isStopping();
        }
    }
}
