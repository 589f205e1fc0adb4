/*
 * Runs a project's calibration. It checks the project, opens and binds the chosen offline data
 * sets, and streams each data point through static filtering. It then trains the correlation
 * models in five fixed stages and replays the prognostic training data sets through the
 * correlation models, the decision expert and the prognostic models. calibrate does a full or
 * dynamic run from named data sets, while updateCalibration recalibrates in place with phases that
 * lack an enabled training data reducer switched off for the run. Once either takes a history
 * snapshot, any failure before success is declared rolls the project back to the identifier it had
 * on entry, and finally blocks release models, data sets and the data store. calibrate,
 * updateCalibration and their training helpers are synchronized on the instance, and pauseIfNeeded
 * waits on that same monitor between correlation stages.
 */
package com.solralia.embedded.process;

import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.NoDataPointException;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.embedded.project.EProject;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.model.HTMLReporter;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.LogProcessStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Because the calibration methods are synchronized on the instance, two calibrations on one
 * ProjectCalibration run one after the other, except while a pause has released the monitor
 * through wait.
 */
public class ProjectCalibration {
    
    /**
     * Detailed messages and stack traces are only built and logged when FINE is enabled, so normal
     * runs report errors only through the status interface.
     */
    private static final Logger log = Logger.getLogger(ProjectCalibration.class.getName());
    /**
     * Trains and calibrates all correlation models and then the prognostic models. 
     * If HTML reporting is requested, a calibration report is generated as an HTML file.
     * Progressive updates are posted to the specified status interface.
     * @param proj project to be trained and calibrated
     * @param calibDataSets offline data sets to be used for this calibration
     * @param useLastCalibData if true and the project is already calibrated, a dynamic calibration is performed
     * @throws Throwable if there is any error in the execution of the calibration process.
    */
    public synchronized boolean  calibrate(ProcessControl controller, ProcessStatus status, EProject proj, List<String> calibDataSets, boolean useLastCalibData) throws Throwable {
        // None of these argument checks touch the project, so a bad call fails before any status
        // message or log file is produced.
        if (proj==null) throw new IllegalArgumentException("Project reference cannot be null");
        if (status==null) throw new IllegalArgumentException("Status cannot be null");
        if (controller==null) throw new IllegalArgumentException("Process controller cannot be null");
        if (calibDataSets==null || calibDataSets.isEmpty()) throw new IllegalArgumentException("At least one offline data set should be specified for calibration");
        Project project=proj.getProject();
        // Each flag records a step the finally block must undo: a rollback, a calibrationStopped
        // call, closing the data set manager, or finalizing the log. A flag is set right after its
        // step succeeds and cleared once the step has been undone normally.
        boolean storeRollBackReq=false, trainStoppingRequired=false, dSetMngrClosingRequired=false, logCloseRequired=true;
        ProcessStatus statusWrapper;
        boolean dynCalib=false;
        // The identifier is captured before any history snapshot is made, so a rollback always
        // returns the project to the state it had when calibrate was entered.
        long rollBackID=project.getIdentifier();
        // With HTML reporting requested, messages go through a LogProcessStatus that also writes
        // them to a log file. writeReport later casts the wrapper back to LogProcessStatus, which
        // only holds because this same condition chose it.
        statusWrapper= (controller.isHtmlReportReq())? new LogProcessStatus(project.getProjectSettings(), status, project.getName()): status;
        try {//Make sure the project is ready for correlation model calibration
            // A verification failure is reported and turned into a false return rather than an
            // exception. Nothing has been opened yet, so only the log needs finalizing.
            project.verifyForCorrelationModels();
        } catch(Exception ve) {
            statusWrapper.appendln("Unable to verify project: '"+project.getName()+"'");
            statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(ve));
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "Unable to verify roject: ''{0}''", project.getName());
                log.fine(UserToolkit.getDetailedErrorMessage(ve, UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }
            finalizeLog(statusWrapper);
            return false;
        }
        //process the given calibration data sets
        OfflineDataSetManager dSetMngr=project.getOfflineDataSetManager();
        ArrayList<OfflineDataSet> calibDSets=new ArrayList<OfflineDataSet>();
        OfflineDataSet dset=null;
        // Names are resolved in the given order, and the first unknown one ends the call with
        // false before the manager's selection is changed.
        for (String name:calibDataSets) {
            dset=dSetMngr.getElement(name);
            if (dset==null) {
                statusWrapper.appendln("Unknown data set: "+name);
                finalizeLog(statusWrapper);
                return false;
            }
            calibDSets.add(dset);
        }
        //Check if the data set manager is open, if so, close it
        if (dSetMngr.isOpen()) {
            try {
                dSetMngr.close();       //Clean up if already in progress
            } catch(Exception closeEx) {
                statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, "Unable to start calibration for project '"+project.getName()+"'");
                statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO,"Try again later.  Data set manager is currently busy");
                statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO,UserToolkit.getDetailedErrorMessage(closeEx));
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "Unable to start calibration for project: ''{0}''", project.getName());
                    log.fine(UserToolkit.getDetailedErrorMessage(closeEx, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
                finalizeLog(statusWrapper);
                return false;
            }
        } 
        dSetMngr.setSelectedDataSets(calibDSets);
        // An empty warning string means every observation tag is bound. Otherwise each data set
        // gets one automatic binding attempt against the project's tags, the check is repeated,
        // and any warnings that remain stop the calibration.
        String bindingWarnings=project.getObsTagBindingWarnings(calibDSets);
        if (!bindingWarnings.equals("")) {
            for (OfflineDataSet selDSet: calibDSets) {
                selDSet.autoBindTags(project.getObsTagManager().getElements());
            }
            //try again
            bindingWarnings=project.getObsTagBindingWarnings(calibDSets);
        }
        if (!bindingWarnings.equals("")) {
            statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, "Unable to start calibration for project '"+project.getName()+"'");
            statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, bindingWarnings);
            finalizeLog(statusWrapper);
            return false;
        }
        try { 
            statusWrapper.appendln("Opening the calibration data sets...");
            // From this point on, every exit, whether a return or an exception, passes through the
            // finally block below, which undoes whatever the flags record.
            dSetMngr.open();
            dSetMngrClosingRequired=true;
            statusWrapper.appendln("Setting the input signal order...");
            // The correlation models are told the tag order of the data sets just opened, so the
            // values in each DataPoint line up with their inputs.
            project.getCorrModelManager().setInputSignalOrder(dSetMngr.getObsTagOrder());
            statusWrapper.appendln("Starting to calibrate...");
            //Before starting an intensive modeling process, make sure the data store is ready
            statusWrapper.appendln("Initializing the calibration data store...");
            DataStore dStore=project.getDataStore();
            dStore.setSuspending(false);
            // Storages are created only when they do not exist yet, so existing calibration data
            // is kept.
            if (!dStore.existsStorages()) dStore.createStorages();
            // A full calibration with a history snapshot is chosen unless all of these hold: the
            // caller asked for the last calibration data, the project is already calibrated,
            // dynamic calibration is enabled, and the identifier is not Long.MIN_VALUE. For
            // example, useLastCalibData=true on a calibrated project with dynamic calibration
            // disabled still takes the full path. dynCalib only selects the dynamic report
            // variants later.
            if (!useLastCalibData ||!(project.isCalibrated() && RunPHM.isDynCalibrationEnabled()) || (project.getIdentifier()==Long.MIN_VALUE)) {
                project.makeHistoryForCurrentProject(new File(ApplicOptions.getDefaultTmpDir()));
                storeRollBackReq=true;
            } else  dynCalib=true;
            //reset all the model instances
            project.calibrationStarted();
            // Setting this flag right after calibrationStarted guarantees that calibrationStopped
            // is called on every exit, including the abort return just below.
            trainStoppingRequired=true;
            if (!statusWrapper.isProcessRequired()) {
                statusWrapper.appendln("Aborting calibration on demand..");
                return false;
            }
            // The controller is told the run is active only after the models have been reset and
            // the first abort check has passed.
            controller.running();
            //update the static filtering to recompute the filtered data
            statusWrapper.appendln("Starting to collect the filtered data...");
            // Static filtering is started here and always stopped in the inner finally, whether
            // the data loop ends normally, aborts or throws.
            project.getCorrModelManager().startStaticFiltering(statusWrapper);
            int numDataPts=0;
            try {
                // The loop pulls observations until the manager reports end of data. The abort
                // flag is checked before every pull, so a cancel request takes effect within one
                // data point.
                while(true) {
                    if (!statusWrapper.isProcessRequired()) {
                        statusWrapper.appendln("Aborting calibration on demand..");
                        return false;
                    }                    
                    DataPoint dPt=dSetMngr.getNextObs();
                    // A null point before the end of all data is skipped and the loop polls again.
                    // The loop ends only when the end-of-data flag is set.
                    if (dPt==null) {
                        if (dSetMngr.isEndOfData()) {
                            break;
                        }
                        continue;
                    }
                    // Only non-null points are counted, and this count is what the minimum below
                    // is checked against.
                    numDataPts++;
                    //disregard any warnings
                    project.getCorrModelManager().filterStaticData(dPt,  statusWrapper);
                }
            } catch(Throwable e) {
                // The whole cause chain is searched, so a NoDataPointException wrapped at any
                // depth becomes an InsufficientDataPointsException with a count of 0. Any other
                // failure is rethrown unchanged.
                Throwable t=e;
                while (t!=null){
                    if (t instanceof NoDataPointException) {
                        //no observations in any of the data columns
                        throw new InsufficientDataPointsException(0);
                    }
                    t=t.getCause();
                }
                throw(e);
            } finally {
                project.getCorrModelManager().stopStaticFiltering(statusWrapper);
            }
            // Fewer than 720 filtered points ends the run with the actual count. For example, 500
            // points throws InsufficientDataPointsException(500), which the outer catch reports
            // and rethrows after the rollback.
            if (numDataPts<720) throw new InsufficientDataPointsException(numDataPts);
            statusWrapper.appendln("Filtered data collection was successful.");
            if (!statusWrapper.isProcessRequired()) {
                statusWrapper.appendln("Aborting calibration on demand..");
                return false;
            }
            //mark the processing as an update
            project.makeHistoryForCurrentProject(new File(ApplicOptions.getDefaultTmpDir()));
            storeRollBackReq=true;
            // A false return means an abort. The finally block still stops training, closes the
            // data sets and rolls back.
            if (!calibrateCorrelationModels(project, statusWrapper, controller)) return false;
            //finalize the calibration of all models
            statusWrapper.appendln("Finalizing correlation model calibration...");
            try {
                // Errors from calibrationStopped are ignored here. trainStoppingRequired is
                // cleared only when the call succeeds, so after a failure the finally block calls
                // it once more.
                project.calibrationStopped();
                trainStoppingRequired=false;
            } catch(Throwable e) {}
            //=================================================================================================
            // Prognostic Model Calibration
            //=================================================================================================
            if (!statusWrapper.isProcessRequired()) {
                statusWrapper.appendln("Aborting calibration on demand..");
                return false;
            }
            //Lets start with prognostic models now
            dSetMngr.setStaticTrainingDataSets(calibDSets);
            if (!calibratePrognosticModels(project, statusWrapper, controller)) return false;
            //==========================================================================
            statusWrapper.appendln("Calibration successful.");
            // The rollback is cancelled as soon as both model families succeed. A later failure in
            // the report, verify or save is still reported and rethrown, but it no longer restores
            // the previous state.
            storeRollBackReq=false;
            if (controller.isHtmlReportReq()) {
                // The log is finished through done() before its file is handed to the reporters.
                // logCloseRequired is cleared so the finally block does not finalize it a second
                // time.
                finalizeLog(statusWrapper);
                logCloseRequired=false;
                String reportFile=writeReport(statusWrapper, project, dynCalib);
                statusWrapper.appendln("Calibration report generated at - "+reportFile);
            }
            //final verification of the calibrated project
            project.verify();
            // The project is saved only after the final verify passes; a verify failure goes to
            // the catch and is rethrown.
            proj.save();
            return true;
        } catch(Throwable t) {
            // Errors are reported to the status interface and rethrown, so callers get both the
            // message and the original Throwable. The finally block runs its cleanup before the
            // exception leaves.
            statusWrapper.appendln("Calibration error.");
            statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "Calibration error for project: ''{0}''", project.getName());
                log.fine(UserToolkit.getDetailedErrorMessage(t));
                log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }
            throw(t);
        } finally {
            // Cleanup runs in this order: stop model training, close the data sets, roll back if
            // still required, close the data store, and finalize the log. Each step guards its own
            // failure so that the later steps still run.
            if (trainStoppingRequired) {
                try {
                    project.calibrationStopped();
                } catch(Throwable e) {}
            }
            if (dSetMngrClosingRequired) {
                statusWrapper.appendln("Closing Data Sets...");
                try {
                    project.getOfflineDataSetManager().close();
                } catch(Throwable t) {
                    statusWrapper.appendln("Error finalizing calibration");
                    statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));
                    if (log.isLoggable(Level.FINE)) {
                        log.log(Level.FINE, "Error finalizing calibration for project: ''{0}''", project.getName());
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                } finally {
                    statusWrapper.appendln("Closed Data Sets");
                }
            }
            // The rollback restores the identifier captured on entry. If it fails, the message
            // shows the identifier the project has now, so the mismatch is visible.
            if (storeRollBackReq) {
                try { 
                    statusWrapper.appendln("Rolling back project to last calibrated state: "+rollBackID);
                    project.getProjectHistory().rollback(rollBackID);
                } catch(DStoreException ex) {
                    statusWrapper.appendln("Unable to rollback project. Current project identifier: "+project.getIdentifier());
                    statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(ex));
                    if (log.isLoggable(Level.FINE)) {
                        log.log(Level.FINE, "Unable to rollback project ''{0}''. Current project identifier: ''{1}''", new Object[]{project.getName(), project.getIdentifier()});
                        log.fine(UserToolkit.getDetailedErrorMessage(ex));
                        log.fine(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
            // The data store is closed on every exit that reached the main try, success included.
            // The earlier validation returns never opened it.
            try { //try to close if data store if available and anything was accessed
                project.getDataStore().close();
            } catch(Throwable t) {
                statusWrapper.appendln("Error closing data store for: '"+project.getName()+"'");
                statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "Error closing data store for: ''{0}''", project.getName());
                    log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
            }
            // The log is finalized here unless the report step already did it.
            if (logCloseRequired) finalizeLog(statusWrapper);
        }
    }
    
    /**
     * Trains the prognostic models by replaying their training data sets through the correlation
     * models and the decision expert for a configured number of passes. If there are no prognostic
     * models or no training data sets, it does nothing and returns true. All failures are reported
     * and turned into false instead of being thrown.
     */
    private synchronized boolean calibratePrognosticModels(Project project, ProcessStatus status, ProcessControl controller) {
        boolean dSetMngrClosingRequired=false, progTrainStoppingRequired=false;
        boolean cmMonitoringStopReq=false, dmMonitoringStopReq=false;
        // Suspending is switched on for the data store during this step and always switched back
        // off in the finally block, whatever the outcome.
        DataStore dStore=project.getDataStore();
        if (project.getProgModelManager().getElements().size()>0 
                && project.getProgModelManager().getProgTrainingDataSets().keySet().size()>0        ) {
            try {
                pauseIfNeeded(controller, status, project.getName());
                status.appendln("Updating prognostic models...");
                ArrayList<OfflineDataSet>progTrainDSets=new ArrayList<OfflineDataSet>();
                // The prognostic training data sets are taken from the key set of the manager's
                // map, and the manager's selection is replaced by them for this step.
                progTrainDSets.addAll(project.getProgModelManager().getProgTrainingDataSets().keySet());
                //We may change the information in the buffers and hence allow resetting datastorage
                dStore.setSuspending(true);
                project.verify();
                OfflineDataSetManager dSetMngr=project.getOfflineDataSetManager();
                //close the calibration data sets, else open() below keeps them and skips the data set change
                dSetMngr.close();
                dSetMngr.setSelectedDataSets(progTrainDSets);
                String bindingWarnings=project.getObsTagBindingWarnings(dSetMngr.getSelectedDataSets());
                // Unlike calibrate, no automatic tag binding is tried here; any binding warning
                // ends the step with false.
                if (!bindingWarnings.equals("")) {
                    status.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, "Unable to start prognostic model calibration for project '"+project.getName()+"'");
                    status.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, bindingWarnings);
                    return false;
                }
                if (!status.isProcessRequired()) {
                    status.appendln("Aborting calibration on demand..");
                    return false;
                }
                dSetMngr.open();
                dSetMngrClosingRequired=true;
                project.getCorrModelManager().setInputSignalOrder(dSetMngr.getObsTagOrder());
                //Start the monitoring of each individual correlation model
                project.getCorrModelManager().monitoringStarted(true, true, false, false);
                cmMonitoringStopReq=true;
                //Start monitoring decision expert
                project.getDecisionExpertManager().monitoringStarted();
                dmMonitoringStopReq=true;
                //reset all the prediction model values
                project.getProgModelManager().calibrationStarted();
                progTrainStoppingRequired=true;
                //===============================
                int numPasses=project.getProgModelManager().getNumTrainingPasses(), pass=0;
                for (pass=0;pass<numPasses;pass++) {
                    if (!status.isProcessRequired()) {
                        status.appendln("Aborting calibration on demand..");
                        return false;
                    }
                    try {
                        status.appendln("Starting calibration pass "+(pass+1)+" of "+numPasses);
                        project.getProgModelManager().startTraining(pass, status);
                        // The first pass reuses the open() made before the loop, so it opens
                        // nothing here.
                        if (pass>0) {
                            //start from begining
                            dSetMngr.open();
                            dSetMngrClosingRequired=true;
                        }
                        while(true) {                    
                            DataPoint dPt=dSetMngr.getNextObs();
                            // A null point marks a pause in the data: the end of one data set is
                            // reported, and the pass stops training only at the end of all data.
                            if (dPt==null) {
                                if (dSetMngr.isEndOfDataSet()) {
                                    status.appendln("Done processing data from "+dSetMngr.getCurrDataSet().getName()+" data set");
                                }
                                if (dSetMngr.isEndOfData()) {
                                    project.getProgModelManager().stopTraining(pass, status);
                                    //Close the offline data set manager here to release any locks on the database.
                                    //This will happen when the prognostic model saves its state and finishes training pass
                                    if (dSetMngrClosingRequired && pass+1<numPasses) {
                                        dSetMngr.close();
                                        dSetMngrClosingRequired=false;
                                    }
                                    break;      //Done with this data
                                }
                                continue;
                            }
                            // Each point is first validated by the correlation models, then the
                            // decision expert is run for the same timestamp, and finally the
                            // prognostic models train on that point. That order lets the
                            // prognostic models see the current results of both.
                            project.getCorrModelManager().validate(dPt, null, false, false, false, true, true, false);
                            //get results that were not produced from the decison expert, if required.
                            //update the prediction model with all validated results
                            project.getDecisionExpertManager().validate(dPt.getTime(), null, false);
                            //this function updates the progressive visuals
                            project.getProgModelManager().train(dPt, status);
                        }
                    } catch(Exception ex) {
                        // A failure inside a pass stops all remaining passes, and the method
                        // returns false. Release of the models and data sets is left to the
                        // finally block.
                        status.appendln("Error in prognostic model calibration");
                        status.appendln(UserToolkit.getDetailedErrorMessage(ex));
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, "Error in prognostic model calibration for project: ''{0}''", project.getName());
                            log.fine(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                        return false;
                    }
                }
                status.appendln("Updated prognostic models...");
                return true;
            } catch(Throwable t) {
                status.appendln("Prognostic model calibration error.");
                status.appendln(UserToolkit.getDetailedErrorMessage(t));
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "Error in prognostic model calibration for project: ''{0}''", project.getName());
                    log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
                return false;
            } finally {
                // Each release step has its own try, so a failure to stop one component does not
                // keep the others from being stopped or the data sets from being closed.
                if (progTrainStoppingRequired) {
                    try {
                        project.getProgModelManager().calibrationStopped();
                    } catch(Throwable t) {
                        status.appendln("Error finalizing prognostic model calibration");
                        status.appendln(UserToolkit.getDetailedErrorMessage(t));
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, "Error finalizing prognostic model calibration for project: ''{0}''", project.getName());
                            log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }
                if (cmMonitoringStopReq) {
                    try {
                        project.getCorrModelManager().monitoringStopped();
                    } catch(Throwable t) {
                        status.appendln("Error finalizing prognostic model calibration");
                        status.appendln(UserToolkit.getDetailedErrorMessage(t));
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, "Error finalizing prognostic model calibration for project: ''{0}''", project.getName());
                            log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }
                if (dmMonitoringStopReq) {
                    try {
                        project.getDecisionExpertManager().monitoringStopped();
                    } catch(Throwable t) {
                        status.appendln("Error finalizing prognostic model calibration");
                        status.appendln(UserToolkit.getDetailedErrorMessage(t));
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, "Error finalizing prognostic model calibration for project: ''{0}''", project.getName());
                            log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }
                if (dSetMngrClosingRequired) {
                    status.appendln("Closing Data Sets...");
                    try {
                        project.getOfflineDataSetManager().close();
                    } catch(Throwable t) {
                        status.appendln("Error finalizing prognostic model calibration");
                        status.appendln(UserToolkit.getDetailedErrorMessage(t));
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, "Error finalizing prognostic model calibration for project: ''{0}''", project.getName());
                            log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    } finally {
                        status.appendln("Closed Data Sets");
                    }
                }
                //Reset suspending to false
                dStore.setSuspending(false);
            }
        }
        return true;
    }
    
    /**
     * Runs the five correlation training stages in a fixed order: data reduction, one-pass and
     * multi-pass training on observations, then one-pass and multi-pass training on predictions
     * and residuals. Before each stage it gives the controller a chance to pause, and between
     * stages it returns false on an abort request. Exceptions from the stages are not caught here;
     * they reach the caller's catch and rollback.
     */
    private synchronized boolean calibrateCorrelationModels(Project project, ProcessStatus status, ProcessControl controller) throws Exception {
        if (!status.isProcessRequired()) {
            status.appendln("Aborting calibration on demand..");
            return false;
        }
        //dynamic signal training data reduction
        pauseIfNeeded(controller, status, project.getName());
        status.appendln("Starting to collect the reduced data...");
        project.getCorrModelManager().reduce(status);
        status.appendln("Reduced data collection was successful.");
        if (!status.isProcessRequired()) {
            status.appendln("Aborting calibration on demand..");
            return false;
        }
        //one pass calibration with observations
        pauseIfNeeded(controller, status, project.getName());
        status.appendln("Starting one-pass calibration with observations...");
        project.getCorrModelManager().trainOnePassObs(status);
        if (!status.isProcessRequired()) {
            status.appendln("Aborting calibration on demand..");
            return false;
        }
        //multi pass calibration with observations
        pauseIfNeeded(controller, status, project.getName());
        status.appendln("Starting multi-pass calibration with observations...");
        project.getCorrModelManager().trainMultiPassObs(status);
        if (!status.isProcessRequired()) {
            status.appendln("Aborting calibration on demand..");
            return false;
        }
        //one pass calibration with predictions and residuals
        pauseIfNeeded(controller, status, project.getName());
        status.appendln("Starting one-pass calibration with predictions and residuals...");
        project.getCorrModelManager().trainOnePassPredRes(status);
        if (!status.isProcessRequired()) {
            status.appendln("Aborting calibration on demand..");
            return false;
        }
        //multi pass calibration with predictions and residuals
        pauseIfNeeded(controller, status, project.getName());
        status.appendln("Starting multi-pass calibration with predictions and residual...");
        project.getCorrModelManager().trainMultiPassPredRes(status);
        // A reason why the project is not calibrated is only reported. The method still returns
        // true, and the caller goes on to the prognostic step.
        String notTrainedReason=project.getReasonNotCalibrated();
        if (notTrainedReason!=null && !notTrainedReason.isEmpty()) {
            status.appendln(notTrainedReason);
        }
        return true;
    }
    /**
     * Controls update of calibration
     * @param controller process controller
     * @param status status interface for progress messages
     * @param proj project to be updated
     * @return false if the update was aborted or failed, true otherwise
     */
    public synchronized boolean updateCalibration(final ProcessControl controller, ProcessStatus status, EProject proj) throws Throwable {
        if (proj==null) throw new IllegalArgumentException("Project reference cannot be null");
        if (status==null) throw new IllegalArgumentException("Status cannot be null");
        if (controller==null) throw new IllegalArgumentException("Process controller cannot be null");
        Project project=proj.getProject();
        ProcessStatus statusWrapper;
        // The status wrapper is chosen here exactly as in calibrate, which writeReport depends on
        // for its cast.
        statusWrapper= (controller.isHtmlReportReq())? new LogProcessStatus(project.getProjectSettings(), status, project.getName()): status;
        // A missing toolbox is only reported here; the update goes on with the steps below.
        if (!RunPHM.isDynCalibrationEnabled()) {
            statusWrapper.appendln("Cannot perform dynamic calibration. Adaptive model calibration tool box is not installed....");
        }        
        //Temporarily disable phases which are not update ready
        boolean storeRollBackReq=false, phaseReEnableRequired=false, trainStoppingRequired=false, dSetMngrClosingRequired=false, logCloseRequired=true;
        long rollBackID=project.getIdentifier();
        ArrayList<Phase> tmpDisabledPhases=new ArrayList<Phase>();
        ArrayList<CorrelationModel> corrModels=project.getCorrModelManager().getElements();
        // Enabled phases without an enabled training data reducer are switched off for this run
        // and remembered. They are switched back on after the correlation stage, or in the finally
        // block if the run ends first.
        for (CorrelationModel cm:corrModels) {
            for (Phase p:cm.getPhaseManager().getEnabledPhases()) {
                if (!p.getTrainingDataReducer().isEnabled()) {
                    p.setEnabled(false);
                    tmpDisabledPhases.add(p);
                }
            }
        }
        if (tmpDisabledPhases.size()>0) {
            statusWrapper.appendln("Dynamic Calibration requires that a calibration data reducer be defined and enabled in each phase in each correlation model.");
            statusWrapper.appendln("Dynamic Calibration will not be performed for the following phases");
            phaseReEnableRequired=true;
            for (Phase p:tmpDisabledPhases)statusWrapper.appendln(""+p.getName()+" phase in the "+UserToolkit.getParent(CorrelationModel.class, p).getName()+" correlation model");
        }
        try {
            //============================================================
            //Check if any phases are left to be updated
            boolean noUpdatePhases=true;
            // The check is made after the disabling above. For example, if every enabled phase
            // lacked a reducer, all are now disabled, and the method returns true without
            // training; the finally block still re-enables them and closes the data store.
            for (CorrelationModel cm:corrModels) noUpdatePhases=noUpdatePhases && cm.getPhaseManager().getEnabledPhases().isEmpty();
            if (noUpdatePhases) return true;
            if (!statusWrapper.isProcessRequired()) {
                statusWrapper.appendln("Aborting calibration on demand..");
                return false;
            }
            DataStore dStore=project.getDataStore();
            dStore.setSuspending(false);
            //=====================================================================
            // Correlation Model Calibration
            //=====================================================================
            statusWrapper.appendln("Starting to calibrate the correlation models...");
            //reset all the model instances
            project.calibrationStarted();
            trainStoppingRequired=true;
            //mark the processing as an update
            project.makeHistoryForCurrentProject(new File(ApplicOptions.getDefaultTmpDir()));
            storeRollBackReq=true;
            controller.running();
            if (!calibrateCorrelationModels(project, statusWrapper, controller)) return false;
            //finalize the calibration of all models
            statusWrapper.appendln("Finalizing correlation model calibration...");
            try {
                // Failures are ignored so the update can continue; when one occurs,
                // trainStoppingRequired stays true and the finally block calls calibrationStopped
                // again.
                project.calibrationStopped();           //Make sure updatable models are updated
                trainStoppingRequired=false;
            } catch(Throwable e) {}     //Not too serious an exception
            if (phaseReEnableRequired) {    //Enable all phases
                //renable all disabled phases
                for (Phase tmpDisPhase:tmpDisabledPhases)tmpDisPhase.setEnabled(true);
            }
            // The flag is cleared even when no phases were disabled, so the finally block never
            // re-enables phases twice.
            phaseReEnableRequired=false;
            if (!statusWrapper.isProcessRequired()) {
                statusWrapper.appendln("Aborting calibration on demand..");
                return false;
            }
            //=================================================================================================
            // Prognostic Model Calibration
            //=================================================================================================
            if (!calibratePrognosticModels(project, statusWrapper, controller)) return false;
            //================================================================================================
            if (tmpDisabledPhases.size()>0) {     //This is tricky
                //all the disabled phases should have the latest calibration data.
                statusWrapper.appendln("Updating last calibration data store...");
                //store a history of the current project
                long enabledPhaseProjVersion, disabledPhaseProjVersion;
                // Two versions are kept apart: the identifier reached after this update's
                // training, and rollBackID from entry, before the update. The snapshot taken next
                // adds a new history entry after both.
                enabledPhaseProjVersion=project.getIdentifier();
                disabledPhaseProjVersion=rollBackID;
                project.makeHistoryForCurrentProject(new File(ApplicOptions.getDefaultTmpDir()));
                //first let the disabled phases copy their latest rollback storage to current storage
                for (Phase p:tmpDisabledPhases){
                    // The phases skipped by this update take the calibration data of the version
                    // from before the update, so the current storage matches what they were last
                    // calibrated with.
                    p.copyCalibData(p.newCalibrationDataStorage(disabledPhaseProjVersion), p.newCalibrationDataStorage());
                }
                //Now let the rest of the phases copy from the temp storage
                for (CorrelationModel cm:corrModels) {
                    // Every other enabled phase, that is each one not in tmpDisabledPhases, takes
                    // its data from the version just produced by this update's training.
                    for (Phase p:cm.getPhaseManager().getEnabledPhases()) {
                        if (!tmpDisabledPhases.contains(p)) {//was enabled means would be available now
                            p.copyCalibData(p.newCalibrationDataStorage(enabledPhaseProjVersion), p.newCalibrationDataStorage());
                        }
                    }
                }
            }
            statusWrapper.appendln("Calibration successful.");
            // From here a failure in the report or save is still reported and rethrown, but the
            // project is not rolled back.
            storeRollBackReq=false;
            if (controller.isHtmlReportReq()) {
                finalizeLog(statusWrapper);
                logCloseRequired=false;
                String reportFile=writeReport(statusWrapper, project, true);
                statusWrapper.appendln("Calibration report generated at - "+reportFile);
            }
            proj.save();  
        } catch(Throwable t) {
            statusWrapper.appendln("Calibration error.");
            statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));
            throw(t);
        } finally {
            // Cleanup runs in this order: stop training, re-enable the skipped phases, close data
            // sets if flagged, roll back if still required, close the data store, and finalize the
            // log.
            if (trainStoppingRequired) {
                try {
                    project.calibrationStopped();
                } catch(Throwable e) {}
            }
            if (phaseReEnableRequired) {    //Enable all phases
                //renable all disabled phases
                for (Phase tmpDisPhase:tmpDisabledPhases)tmpDisPhase.setEnabled(true);
            }
            if (dSetMngrClosingRequired) {
                statusWrapper.appendln("Closing Data Sets...");
                try {
                    project.getOfflineDataSetManager().close();
                } catch(Throwable t) {
                    statusWrapper.appendln("Error finalizing prognostic model calibration");
                    statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));
                } finally {
                    statusWrapper.appendln("Closed Data Sets");
                }
            }
            // The rollback returns the project to the identifier captured before the phases were
            // disabled and the snapshot was taken.
            if (storeRollBackReq) {
                try { 
                    statusWrapper.appendln("Rolling back project to last calibrated state");
                    project.getProjectHistory().rollback(rollBackID);
                } catch(DStoreException ex) {
                    statusWrapper.appendln("Unable to rollback project");
                    statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(ex));
                }
            }
            try { //try to close if data store if available and anything was accessed
                project.getDataStore().close();
            } catch(Throwable t) {
                statusWrapper.appendln("Error closing data store for: '"+project.getName()+"'");
                statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "Error closing data store for: ''{0}''", project.getName());
                    log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
            }
            if (logCloseRequired) finalizeLog(statusWrapper);
        }
        return true;
    }

    /**
     * Asks the controller for a pause length. A value of -1 or below means no pause; otherwise the
     * thread waits on this instance's monitor for that many milliseconds, or indefinitely for 0,
     * until notified. Because the caller is synchronized on the same instance, wait releases the
     * monitor for that time, and an interruption simply ends the pause.
     */
    private synchronized void pauseIfNeeded(final ProcessControl controller, final ProcessStatus status, final String projName) {
        long pause=controller.pause();
        if (pause>-1) {
            status.appendln("Calibration paused for '"+projName+"'...");
            try {
                wait(pause);
            } catch(IllegalMonitorStateException | InterruptedException e) {}
            status.appendln("Calibration resumed for '"+projName+"'...");
        }
    }
    //=================================================================================================================//
    private void finalizeLog(final ProcessStatus statusWrapper) {
        // Only a LogProcessStatus has a log to finish; a plain status passed through unchanged is
        // left alone.
        if (statusWrapper instanceof LogProcessStatus) {
            ((LogProcessStatus)statusWrapper).done();
        }
    }
    //=================================================================================================================//
    private String writeReport(ProcessStatus statusWrapper, Project proj, boolean dynCalib) {            
        statusWrapper.appendln("Generating calibration report...");
        // If writing fails before any report name is returned, "." is kept. Its parent is null, so
        // the status copies below resolve against the working directory.
        String treportFileName=".";
        //write the training report
        boolean progCalibReq=proj.getProgModelManager().getElements().size()>0 && proj.getProgModelManager().getProgTrainingDataSets().keySet().size()>0   ;
        String logFile=((LogProcessStatus)statusWrapper).getLogFile();
        try {
            HTMLReporter htmlReporter;
            // dynCalib picks the dynamic or the static variant of each reporter. Each reporter is
            // closed in its own finally, even when writing fails.
            htmlReporter=(dynCalib)? HTMLReporter.getDynTrainReporterInstance(proj, logFile): HTMLReporter.getStaticTrainReporterInstance(proj, logFile);
            try {
                treportFileName=htmlReporter.writeModelTrainingReport(null);
            } finally {
                htmlReporter.close();
            }
            //still there is the prognostic training report to write
            if (progCalibReq) {
                htmlReporter=(dynCalib)? HTMLReporter.getProgDynCalibrationReporterInstance(proj, logFile): HTMLReporter.getProgCalibrationReporterInstance(proj, logFile);
                try {
                    htmlReporter.writeProgTrainingReport(null);
                } finally {
                    htmlReporter.close();
                }
                //write the overall report
                htmlReporter= (dynCalib)? HTMLReporter.getProjectDynCalibrationReporterInstance(proj): HTMLReporter.getProjectCalibrationReporterInstance(proj);
                try {
                    // When prognostic reports are written, the overall project report replaces the
                    // model training report as the returned path, so the status files are copied
                    // next to it.
                    treportFileName=htmlReporter.writeProjectTrainingReport();
                } finally {
                    htmlReporter.close();
                }
            }
        } catch(Exception e) {
            statusWrapper.appendln("Could not write report to file.\n");
            statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(e));
            if (log.isLoggable(Level.FINE)) {
                log.fine("Could not write report to file.");
                log.fine(UserToolkit.getDetailedErrorMessage(e));
                log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }
        } finally {
            statusWrapper.appendln("Generated report");
        }
        //lets copy the status file to the report folder
        try {
            // Status files left in the default log directory are copied into the report's folder
            // under new names, then deleted so a later run does not pick them up. Any failure
            // during copying is ignored, and the report path is still returned.
            File tStatusFile=new File(new File(ApplicOptions.getDefaultLogDir()), "trainStatus.html");
            if (tStatusFile.exists()) {
                UserToolkit.copyFile(tStatusFile.getAbsolutePath(), new File(new File(treportFileName).getParentFile(), "status.html").getAbsolutePath());
                tStatusFile.delete();
            }
            if (progCalibReq) {
                tStatusFile=new File(new File(ApplicOptions.getDefaultLogDir()), "ProgTrainStatus.html");
                if (tStatusFile.exists()) {
                    UserToolkit.copyFile(tStatusFile.getAbsolutePath(), new File(new File(treportFileName).getParentFile(), "progStatus.html").getAbsolutePath());
                    tStatusFile.delete();
                }
            }
        } catch(Exception e) {}
        return treportFileName;
    }
}
