/*
 * Calibrates the project's prognostic models by streaming observations from the selected offline
 * data sets through the correlation models, the decision expert and the prognostic model manager,
 * once for each training pass the prognostic model manager asks for. run() does the setup: it
 * verifies the project, requires calibrated correlation models, opens the data set manager and
 * sets the input signal order; if any of this fails it reports the error, closes what it opened
 * and returns. It then calls super.run(), or urun() directly if the thread is already stopping.
 * urun() runs the passes, reopens and closes the data sets between passes, and in its finally
 * block ends calibration, resumes the data store and reports success or abort through the status
 * reporter and the callback. TrainProcessStatus forwards status text to a StatusPanel and writes a
 * formatted time line whenever the message time changes.
 */
package com.solralia.model;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.gui.StatusPanel;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.utils.UserThread;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PrognosticModelTrainExec extends UserThread{
    private static final Logger log = Logger.getLogger(PrognosticModelTrainExec.class.getName());

    //Flags
    boolean trainingSuccessful      = false;
    /**
     * Set right after the data set manager is opened and cleared after a successful close, so the
     * error paths close the manager only when it is still open.
     */
    boolean dSetMngrClosingRequired = false;
    /**
     * Set only after every start notification in urun() has returned, so the finally block sends
     * calibrationStopped and monitoringStopped only for a calibration that really started.
     */
    boolean trainStoppingRequired   = false;
    String  trainingErrorLogString  = "";

    //Model String formatting parameters
    EncodingFormatter tFormatter = null;//for formatting times

    //Context data
    Project model;//the model
    ArrayList<OfflineDataSet> trainDSets;//the selected training data sets
    ProcessStatus statusReporter;//a way to report status
    ThreadCallBack callBack;

    /**
     * Shared by both public constructors, which must each set statusReporter. If the project's
     * date format name can't be turned into a formatter, tFormatter stays null.
     */
    private PrognosticModelTrainExec(Project model, ArrayList<OfflineDataSet> trainDSets, ThreadCallBack cb){
        this.model = model;
        this.trainDSets = trainDSets;
        this.callBack = cb;

        //Initialize formatting parameters
        try{tFormatter = EncodingFormatter.newInstance(model.getProjectSettings().getGMTDateFormatName());}catch(Exception e){
            //tFormatter remains null
        }
    }

    /**
     * The given ProcessStatus is used as it is, so time formatting and isProcessRequired follow
     * the caller's implementation.
     */
    public PrognosticModelTrainExec(Project model, ArrayList<OfflineDataSet> trainDSets, ProcessStatus status, ThreadCallBack cb){
        this(model, trainDSets, cb);
        this.statusReporter = status;
    }
    
    /**
     * Wraps the panel in TrainProcessStatus, whose isProcessRequired turns false once this thread
     * is stopping.
     */
    public PrognosticModelTrainExec(Project model, ArrayList<OfflineDataSet> trainDSets, StatusPanel status, ThreadCallBack cb){
        this(model, trainDSets, cb);
        this.statusReporter = new TrainProcessStatus(status);
    }
    
    @Override
    public void run(){
        OfflineDataSetManager dSetMngr = model.getOfflineDataSetManager();
        //Kick off the training
        try{
            model.verify();

            //Make certain the correlation models are calibrated first
            if (!model.getCorrModelManager().isCalibrated()){
                statusReporter.appendln("Cannot calibrate prognostic models. Correlation Models are not calibrated.");
                if (callBack != null){
                    callBack.doneRunningThread(true);
                }
                return;
            }

            //Open the data sets for training purposes
            statusReporter.appendln("\nOpening the calibration data sets...");
            // An open manager is left as it is; setup fails with this message instead of taking it
            // over.
            if (dSetMngr.isOpen()){
                throw new Exception("Try again later.  Data set manager is currently busy...");
            }
            dSetMngr.setSelectedDataSets(trainDSets);
            // Any non-empty warning text aborts setup before the data sets are opened.
            String bindingWarnings = model.getObsTagBindingWarnings(dSetMngr.getSelectedDataSets());
            if (!bindingWarnings.equals("")){
                throw new Exception(bindingWarnings);
            }

            //Get observations to calibrate the prognostic models
            dSetMngr.open();
            // Set immediately after open() so that the catch block below closes the manager if a
            // later setup step throws.
            dSetMngrClosingRequired = true;

            //Store the observation tag lineup for monitoring
            statusReporter.appendln("\nSetting the input signal order...");
            CorrelationModelManager corrModelMngr = model.getCorrModelManager();
            corrModelMngr.setInputSignalOrder(dSetMngr.getObsTagOrder());
        }catch(Throwable t){
            //something went wrong during initialization, log the error
            if (dSetMngrClosingRequired){
                statusReporter.appendln("Closing data sets...");
                try{
                    dSetMngr.close();
                    dSetMngrClosingRequired = false;
                }catch(Throwable t1){
                    if (log.isLoggable(Level.FINE)){
                        log.fine("Error closing data sets");
                        log.fine(UserToolkit.getDetailedErrorMessage(t1));
                        log.fine(UserToolkit.getDetailedErrorMessage(t1, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }finally{
                    statusReporter.appendln("Closed data sets");
                }
            }
            statusReporter.appendln(UserToolkit.getDetailedErrorMessage(t));
            RunPHM.runphm.getThreadReg().stopping(this);
            if (callBack != null){
                callBack.doneRunningThread(true);
            }
            return;
        }

        // When the thread is already stopping, urun() still runs on this path. Its loop returns at
        // the first stop check, but its finally block still closes the data sets, resumes the data
        // store and notifies the callback.
        if (!isStopping()){
            super.run();
        }else{
            urun();
        }
    }

    @Override
    public void urun(){
        OfflineDataSetManager dSetMngr = model.getOfflineDataSetManager();
        try{
            statusReporter.appendln("\nStarting to calibrate the prognostic models...");
            //Notify model that training is beginning
            model.getDataStore().setSuspending(true);
            model.getCorrModelManager().monitoringStarted(true, true, false, false);
            model.getDecisionExpertManager().monitoringStarted();
            model.getProgModelManager().calibrationStarted();
            trainStoppingRequired = true;

            //Train the model
            int numPasses = model.getProgModelManager().getNumTrainingPasses();
            // Declared outside the loop so that its final value can be compared with numPasses
            // after the loop.
            int pass=0;
            // Example with numPasses = 3: pass 0 reads from the manager opened in run(); passes 1
            // and 2 reopen it. The inner finally closes it after passes 0 and 1 only. After pass 2
            // it stays open and the outer finally closes it.
            for (pass=0;pass<numPasses;pass++){
                try{
                    statusReporter.appendln("Starting calibration pass "+(pass+1)+" of "+numPasses);

                    //start the training pass
                    model.getProgModelManager().startTraining(pass, statusReporter);

                    //Reopen the data set if required
                    if (pass>0){
                        dSetMngr.open();
                        dSetMngrClosingRequired = true;
                    }

                    // getNextObs() returns null at the boundary between data sets; the loop keeps
                    // reading until the manager reports the end of all data.
                    while (true){
                        //Abort calibration if the thread is stopping
                        if (isStopping()){
                            // Returning here still runs both finally blocks, but
                            // trainingSuccessful stays false, so calibration is reported as
                            // aborted.
                            return;
                        }

                        DataPoint dPt = dSetMngr.getNextObs();
                        if (dPt == null){
                            //check if we are done with current data set
                            if (dSetMngr.isEndOfDataSet()){
                                statusReporter.appendln("Done processing data from "+dSetMngr.getCurrDataSet().getName()+" data set");
                            }
                            if (dSetMngr.isEndOfData()){
                                break;
                            }
                        }else{
                            //Train the model with the current observation
                            //we need to update both the calibration as well as the decision expert manager
                            model.getCorrModelManager().validate(dPt, null, false, false, false, true, true, false);
                            model.getDecisionExpertManager().validate(dPt.getTime(), null, false);

                            model.getProgModelManager().train(dPt, statusReporter);
                        }
                    }
                }catch(Exception ex){
                    // One failed pass ends the whole calibration; the remaining passes are
                    // skipped.
                    statusReporter.appendln("Error in calibration : "+UserToolkit.getDetailedErrorMessage(ex));
                    return;
                }finally{
                    //Stop the training pass
                    model.getProgModelManager().stopTraining(pass, statusReporter);

                    //close the data set manager
                    if (dSetMngrClosingRequired && pass+1<numPasses){//dont close if we need to process one more pass
                        dSetMngr.close();
                        dSetMngrClosingRequired = false;
                    }
                }
            }

            // A count of zero passes skips the loop and still counts as success.
            if (numPasses == 0 || pass == numPasses){
                trainingSuccessful = true;
            }
            RunPHM.runphm.getThreadReg().stopping(this, false);
        }catch(Throwable t){
            statusReporter.appendln(UserToolkit.getDetailedErrorMessage(t));
            RunPHM.runphm.getThreadReg().stopping(this, false);
            return;
        }finally{
            //Notify the gui that calibration is complete
            if (trainStoppingRequired){
                try{
                    model.getProgModelManager().calibrationStopped();
                }catch(Throwable t){
                    if (log.isLoggable(Level.FINE)){
                        log.fine("Error stopping calibration");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
                try{
                    model.getCorrModelManager().monitoringStopped();
                }catch(Throwable t){
                    if (log.isLoggable(Level.FINE)){
                        log.fine("Error stopping monitoring");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
            if (dSetMngrClosingRequired){//ensure that the data set manager is closed.
                statusReporter.appendln("Closing Data Sets...");
                try{
                    model.getOfflineDataSetManager().close();
                    dSetMngrClosingRequired = false;
                }catch(Throwable t){
                    if (log.isLoggable(Level.FINE)){
                        log.fine("Error closing data sets");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }finally{
                    statusReporter.appendln("Closed Data Sets");
                }
            }
            // trainingSuccessful is set only when the pass loop ends without a return, so a stop
            // request or an error reports ABORTED.
            if (!trainingSuccessful){
                statusReporter.appendln("\nABORTED calibration");
            }else{
                statusReporter.appendln("\nCalibration was successful.");
            }
            model.getDataStore().setSuspending(false);
            RunPHM.runphm.getThreadReg().stopping(this);
            if (callBack != null){
                // The callback gets true when training did not succeed, as in the early failures
                // in run().
                callBack.doneRunningThread(!trainingSuccessful);
            }
        }
    }
    
    
    /**
     * Routes status messages to an optional StatusPanel; with a null panel every message is
     * dropped. isProcessRequired lets callers see that this thread is stopping.
     */
    class TrainProcessStatus implements com.solralia.gui.utils.ProcessStatus{
        private String tabStrg = "     ";
        private Long lastTime = null;
        StatusPanel status = null;
        
        public TrainProcessStatus(StatusPanel status){
            this.status = status;
        }
        
        @Override
        public void append(STATUS_MSG_TYPE type, String strg) {
            if (status != null){
                status.append(type, strg);
            }
        }

        @Override
        public void append(String strg) {
            append(STATUS_MSG_TYPE.INFO, strg);
        }

        @Override
        public void append(Long time, String strg) {
            append(STATUS_MSG_TYPE.INFO, time, strg);
        }

        /**
         * For times 1000, 1000, 2000, the formatted time line is written before the first and
         * third messages only, and each timed message is indented by tabStrg. A null time resets
         * lastTime, so the next timed message prints its time line again.
         */
        @Override
        public void append(STATUS_MSG_TYPE type, Long time, String strg) {
            if (time != null){
                if (lastTime == null || !lastTime.equals(time)){
                    appendln(type, tFormatter.format(time));
                    lastTime = time;
                }
                append(type, tabStrg);
            }else{
                lastTime = null;
            }
            append(type, strg);
        }
        
        @Override
        public void appendln(String strg) {
            appendln(STATUS_MSG_TYPE.INFO, strg);
        }

        @Override
        public void appendln(STATUS_MSG_TYPE type, String strg) {
            append(type, strg+"\n");
        }

        @Override
        public void appendln(Long time, String strg) {
            appendln(STATUS_MSG_TYPE.INFO, time, strg);
        }

        @Override
        public void appendln(STATUS_MSG_TYPE type, Long time, String strg) {
            append(type, time, strg+"\n");
        }

        @Override
        public boolean isProcessRequired() {
            // Turns false once the thread is stopping, so code that checks it can stop its work
            // early.
            return !isStopping();
        }

    }//End-TrainProcessStatus
}
