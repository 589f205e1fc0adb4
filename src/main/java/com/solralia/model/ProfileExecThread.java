package com.solralia.model;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.StatusPanel;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.utils.UserThread;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
     Profiles the project's models over the selected offline data sets
     and writes a report for each data set

 */
public class ProfileExecThread extends UserThread {
    /**
     * Instances run as a UserThread: urun() profiles each selected data set in turn and writes one
     * report per data set.
     */
    private static final Logger log = Logger.getLogger(ProfileExecThread.class.getName());

    //Flags
    private boolean         profileProgModels = false;

    //Time formatting related
    private EncodingFormatter tFormatter = null;

    //Reporting Stores
    private transient HashMap<String, String> dSetCorrReportFiles = new HashMap<String, String>();
    private transient HashMap<String, String> dSetProgReportFiles = new HashMap<String, String>();
    private transient int progDataSetStartIndx = -1;

    //Utilities
    private DesignWindow          designWin;//used for reporting purposes
    private Project model;//Faster Alias to designWin.getElement() (the model)
    private ProfileProcessStatus  pStatus;
    private StatusPanel           statusPanel;
    private ArrayList<OfflineDataSet> dSets;

    private ThreadCallBack callBack;
    
    /**
     * Convenience form that profiles only the given data sets, with no prognostic data sets
     * appended.
     */
    public ProfileExecThread(DesignWindow designWinIn, StatusPanel statusPanelIn, ArrayList<OfflineDataSet> dSetsIn, ThreadCallBack cb){
        this(designWinIn, statusPanelIn, dSetsIn, cb, false);
    }
    /**
     * cb must not be null: profile() calls it unconditionally when it finishes.
     */
    public ProfileExecThread(DesignWindow designWinIn, StatusPanel statusPanelIn, ArrayList<OfflineDataSet> dSetsIn, ThreadCallBack cb, boolean profileProgModelsIn){
        model           = designWinIn.getElement();
        designWin       = designWinIn;
        this.profileProgModels = profileProgModelsIn;
        pStatus         = new ProfileProcessStatus(statusPanelIn);
        statusPanel     = statusPanelIn;
        dSets = dSetsIn;
        if (profileProgModels){
            //keep track of the index of the data set we start the prog profiling data sets
            progDataSetStartIndx = dSets.size();
            // This appends to the caller's list itself. With 3 selected sets, progDataSetStartIndx
            // is 3, so data sets 0 to 2 are correlation runs and 3 onward are prognostic runs.
            dSets.addAll(model.getProgModelManager().getProgTrainingDataSets().keySet());
        }
        callBack = cb;
        // If the format name cannot be resolved, the exception is dropped and tFormatter stays
        // null.
        try{ tFormatter = EncodingFormatter.newInstance(model.getProjectSettings().getGMTDateFormatName()); }catch(Exception e){}
    }

    /**
    Used to profile the various classes that function in offline mode
    in GUI context
     */
    @Override
    public void urun(){
        // Any failure is only logged here; profile() does its own cleanup and callback in its
        // finally block.
        try{profile();}
        catch(Throwable t){
            log.log(Level.WARNING, "Error in profiling {0}\n{1}", new Object[]{
                UserToolkit.getDetailedErrorMessage(t),
                UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE)});
        }
    }

    /**
    Used to profile the various classes that function in offline mode in offline context
    @exception Exception if a fatal error issues
     */
    private void profile() throws Exception {
        //Profiling working copies
        DataPoint prevObs=null, currObs=null;
        boolean newDataSet = true;//will be true when a new data set is found in the data set manager

        //Close flags
        boolean dSetMngrClosingRequired=false;
        boolean validateStoppingRequired=false;

        //Profiling version fields
        OfflineDataSetManager dSetMngr              = model.getOfflineDataSetManager();
        Throwable profileThrowable               = null;
        OfflineDataSet dSet                     = null;//the initial data set name
        int dataSetIndx = -1;

        try{
            //Open the data set manager so we have access to the data
            pStatus.appendln("\nOpening the profiling data sets...");
            // An already open manager is closed first. If that fails, the run aborts before
            // touching the selection.
            if (dSetMngr.isOpen()){
                try{dSetMngr.close();}catch(Exception closeEx){
                    throw new Exception("Try again later.  Data set manager is currently busy...", closeEx);
                }
            }
            // Binding warnings abort before open(), so dSetMngrClosingRequired is still false and
            // finally closes nothing.
            dSetMngr.setSelectedDataSets(dSets);
            String bindingWarnings = model.getObsTagBindingWarnings(dSetMngr.getSelectedDataSets());
            if (!bindingWarnings.equals("")){
                throw new Exception(bindingWarnings);
            }
            dSetMngr.open();
            // Set only after open() succeeds, so finally never closes a manager this run did not
            // open.
            dSetMngrClosingRequired = true;

            //Store the observation tag lineup for monitoring
            pStatus.appendln("\nSetting the input signal order...");
            CorrelationModelManager corrModelMngr = model.getCorrModelManager();
            // The input order must be set before the first validate() call so observations line up
            // with model inputs.
            corrModelMngr.setInputSignalOrder(dSetMngr.getObsTagOrder());

            //Monitor
            pStatus.appendln("\nStarting to profile...");
            while (!isStopping()){//Outer loop is data set iteration
                // After a data set ends, currObs is null. On the next pass prevObs becomes null
                // while currObs is the first point of the next set, which is what the prevObs ==
                // null test below relies on.
                prevObs = currObs;
                currObs = dSetMngr.getNextObs();

                // dataSetIndx starts at -1, so the first data set gets index 0, matching its
                // position in dSets.
                if (newDataSet){//Track the beginning of a new data set
                    dSet = dSetMngr.getCurrDataSet();
                    newDataSet = false;
                    dataSetIndx++;
                }

                // A null with neither end flag set is simply polled again on the next pass.
                if (currObs == null){//at the end of a data set; the next observation is unavailable
                    if (dSetMngr.isEndOfDataSet()){
                        //stop monitoring
                        try{
                            model.monitoringStopped();
                            // Cleared only when monitoringStopped() succeeds; otherwise finally
                            // tries once more.
                            validateStoppingRequired = false;
                        }catch(Throwable t){
                            if (log.isLoggable(Level.FINE)){
                                log.fine("Error stopping monitoring");
                                log.fine(UserToolkit.getDetailedErrorMessage(t));
                                log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                            }
                        }
                        //write matrix to a report
                        pStatus.appendln(com.solralia.gui.utils.ProcessStatus.STATUS_MSG_TYPE.INFO, prevObs == null ? null : prevObs.getTime(), "Profiling is successful for data set "+dSet);
                        // The prognostic/correlation split is by position: an index at or past
                        // progDataSetStartIndx selects RUL reporting and the prognostic report
                        // map.
                        String fName = writeReport(dSet, dataSetIndx >= progDataSetStartIndx && progDataSetStartIndx >= 0);
                        statusPanel.statusReportingDone();
                        // writeReport returns null when no report was produced. new File(null)
                        // then throws, and the catch skips the log copy.
                        try{statusPanel.copyLogTo(new File(fName).getParentFile());}catch(Exception e){
                            if (log.isLoggable(Level.FINE)){
                                log.fine("Error copying log file");
                                log.fine(UserToolkit.getDetailedErrorMessage(e));
                                log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                            }
                        }
                        // Resetting after each copy keeps each data set's copied log limited to
                        // that data set's messages.
                        statusPanel.resetLog();

                        //Next data set signals the start of another data set
                        newDataSet = true;
                    }
                    if (dSetMngr.isEndOfData()){
                        pStatus.appendln("\nProfiling successful.");
                        break;//End of all iterations; profiling complete...
                    }
                }else{
                    if (prevObs == null){
                        pStatus.appendln(com.solralia.gui.utils.ProcessStatus.STATUS_MSG_TYPE.INFO, currObs.getTime(), "Starting to profile data set "+dSet+"...");
                        //Notify model of monitoring beginning
                        validateStoppingRequired = true;
                        // validateStoppingRequired is set before the call, so finally stops
                        // monitoring even if monitoringStarted() throws.
                        model.monitoringStarted();
                    }
                    //Validate one observation at a time
                    try{
                        // Errors are caught per observation: a bad point is reported and the data
                        // set carries on with the next one.
                        corrModelMngr.validate(currObs, pStatus, false, false);

                        //decision expert, might log a warning or error in the status if required
                        DecisionExpertManager dExpertMngr = model.getDecisionExpertManager();
                        dExpertMngr.validate(currObs.getTime(), pStatus, false);

                        //fault prognosis, only for the prognostic profiling data sets
                        if (profileProgModels && dataSetIndx >= progDataSetStartIndx
                                && progDataSetStartIndx >= 0/*begin prognosis*/){
                            // Runs only for the appended prognostic data sets;
                            // progDataSetStartIndx stays -1 when they were not requested.
                            model.getProgModelManager().prognose(currObs, pStatus, false, true, false, false);
                        }
                    }catch(Throwable t){
                        pStatus.appendln("Error validating observation");
                        pStatus.appendln(UserToolkit.getDetailedErrorMessage(t));
                        if (log.isLoggable(Level.FINE)){
                            log.fine("Error validating observation");
                            log.fine(UserToolkit.getDetailedErrorMessage(t));
                            log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }
            }//end-while, profiling a data set

        }catch(Throwable t){
            // A recorded failure suppresses the final report in finally.
            profileThrowable = t;
            pStatus.appendln(UserToolkit.getDetailedErrorMessage(t));
        }finally{
            //Make sure monitoring stopped
            if (validateStoppingRequired){
                try{
                    model.monitoringStopped();
                    validateStoppingRequired = false;
                }catch(Throwable t){
                    if (log.isLoggable(Level.FINE)){
                        log.fine("Error stopping monitoring");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }
            //write matrix to a report; profiling was successful only if thread is not stopping
            if (!dSetMngr.isEndOfDataSet() && profileThrowable == null && !isStopping()){
                // Covers a data set the loop did not finish. When the last set ended normally, its
                // report was already written in the loop, and isEndOfDataSet() prevents a second
                // one.
                String fName = writeReport(dSet, dataSetIndx >= progDataSetStartIndx && progDataSetStartIndx >= 0);
                statusPanel.statusReportingDone();
                try{statusPanel.copyLogTo(new File(fName).getParentFile());}catch(Exception e){
                    if (log.isLoggable(Level.FINE)){
                        log.fine("Error copying log file");
                        log.fine(UserToolkit.getDetailedErrorMessage(e));
                        log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
                statusPanel.resetLog();
            }
            if (dSetMngrClosingRequired){//ensure that the data set manager is closed.
                pStatus.appendln("Closing data sets...");
                try{
                    dSetMngr.close();
                    dSetMngrClosingRequired = false;
                }catch(Throwable t){
                    if (log.isLoggable(Level.FINE)){
                        log.fine("Error closing data sets");
                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }finally{
                    pStatus.appendln("Closed data sets");
                }
            }

            // Runs on every outcome; the callback always gets false here, whether profiling
            // succeeded or failed.
            RunPHM.runphm.getThreadReg().stopping(this);
            callBack.doneRunningThread(false);
        }
    }

    /**
     * 
     * @return  the keys are the name of the data sets and the values are the file names of 
     * the generated reports of the data set
     */
    public HashMap<String, String> getCorrModelDSetReportFiles(){
        // Returns the live map, not a copy; it fills in as each correlation report is written.
        return dSetCorrReportFiles;
    }
    
    /**
     * 
     * @return  the keys are the name of the prog data sets and the values are the file names of 
     * the generated reports of the data set
     */
    public HashMap<String, String> getProgModelDSetReportFiles(){
        // Live map, filled as each prognostic report is written.
        return dSetProgReportFiles;
    }
    
    /**
     * Writes the profiling report for a data set and returns the report file path, or null
     */
    private String writeReport(OfflineDataSet dSet, boolean reportRUL){
        String filePath = null;

        pStatus.appendln("Writing Profiling Report for data set "+dSet+"...");
        try{
            HTMLReporter htmlReporter = HTMLReporter.getProfileReporterInstance(designWin.getElement());
            HTMLReporter.ModelRunSummary ms = htmlReporter.writeModelTestSummary(dSet.getName(), reportRUL);
            htmlReporter.close();
            if (ms.reportFileName != null){
                if (reportRUL){
                    // A second report for the same data set name replaces the earlier entry.
                    dSetProgReportFiles.put(dSet.getName(), ms.reportFileName);
                }else{
                    dSetCorrReportFiles.put(dSet.getName(), ms.reportFileName);
                }
                filePath = ms.reportFileName;
            }

            //Write the testing signal reports if required
            if (model.getProjectSettings().isCreateSignalReports()){
                pStatus.appendln("Writing Profiling Signal Reports for data set "+dSet+"...");
                try{
                    htmlReporter.writeTestingSignalReports();
                }catch(Exception e){
                    pStatus.appendln("Could not write signal reports.\n"+UserToolkit.getDetailedErrorMessage(e));
                }
            }
        }catch(Throwable t){
            pStatus.appendln("Could not write report to file.\n"+UserToolkit.getDetailedErrorMessage(t));
        }
        return filePath;
    }

    /**
     * Prints a time header only when the time changes. Two messages at time t give one header and
     * two tab-indented lines; a null time clears lastTime so the next timed message prints its
     * header again.
     */
    class ProfileProcessStatus implements com.solralia.gui.utils.ProcessStatus{
        private String tabStrg = "     ";
        private Long lastTime = null;
        StatusPanel status = null;
        
        public ProfileProcessStatus(StatusPanel status){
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

        @Override
        public void append(STATUS_MSG_TYPE type, Long time, String strg) {
            if (time != null){
                if (lastTime == null || !lastTime.equals(time)){
                    appendln(type, tFormatter != null ? tFormatter.format(time) : String.valueOf(time));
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
            // Turns false once the thread is stopping, letting the validators skip further work.
            return !isStopping();
        }

    }
}
