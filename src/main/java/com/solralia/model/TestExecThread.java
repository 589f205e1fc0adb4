/*
 * Runs one testing pass on a background thread. run() calls initRun() to verify the project, open
 * the selected data sets and map each failure simulation to an observation column, then hands over
 * to super.run(), which calls urun() step by step. Each step reads one observation, applies the
 * simulated failures and passes the observation through the correlation, decision expert and
 * prognostic managers before telling the callback. At each data set end, endDataSet() stops
 * monitoring, saves the simulated data, writes the reports, copies the log and may recalibrate.
 * shutDown() runs from run()'s finally and uses two flags, validateStoppingRequired and
 * dSetMngrClosingRequired, to know what to undo.
 */
package com.solralia.model;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.GMTTranslator;
import com.solralia.core.ObservedTag;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OfflineDataWriter;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.StatusPanel;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.gui.utils.StateDisplayUtil;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.utils.FailSimulator;
import com.solralia.utils.UserThread;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tests the project's models over the selected offline data sets, one observation per urun() so
 * that the run can be paused and stepped. The failure simulations are applied to the observations
 * before they are validated, and a Testing report is written for each data set.
 */
public class TestExecThread extends UserThread
{
    /**
     * Receives only FINE records of cleanup and log copy failures, which are swallowed rather than
     * shown on the status panel.
     */
    private static final Logger log = Logger.getLogger(TestExecThread.class.getName());

    /**
     * The testing thread calls back through this interface to refresh the display.
     */
    static public interface TestExecThreadCallBack extends ThreadCallBack
    {
        /**
         * Asked before each observation; true makes the managers handle signal values for display
         * and triggers displayValues with the observation time.
         */
        public boolean isSignalValueDisplayed();
        public void displayValues(long time);
        /**
         * Called once at the first observation of each data set, before its start message is
         * written.
         */
        public void changeDataSet(OfflineDataSet dSet);

        /**
         * Called after every processed observation, whether or not values are displayed.
         */
        public void validatedObs();
    }

    /**
     * Formats times in status messages and converts observation times for the failure simulations;
     * when it is null, times are printed as raw numbers and the simulations get the raw time.
     */
    private EncodingFormatter tFormatter = null;

    /**
     * Set right after the manager opens, so shutDown closes the data sets; it is cleared only by a
     * successful close.
     */
    private transient boolean dSetMngrClosingRequired = false;
    /**
     * True from the first observation of a data set until endDataSet. It tells urun that a data
     * set end still needs its reports and tells shutDown that monitoring must be stopped.
     */
    private transient boolean validateStoppingRequired = false;
    /**
     * The last failure caught by run or urun; a non-null value makes shutDown report an error to
     * the callback.
     */
    private transient Throwable testThrowable = null;
    /**
     * The data set being tested, used in messages; null until the first observation arrives.
     */
    private transient OfflineDataSet dSet = null;
    /**
     * Created once in initRun and reused for every data set through init and close.
     */
    private transient TestHTMLReporter htmlReporter = null;
    /**
     * Index of each failure simulation's tag in the observation, -1 when the tag is not observed.
     */
    private transient int[] simIndices = new int[0];
    /**
     * The column order of every observation; it locates the simulation sources and supplies the
     * columns of the saved CSV.
     */
    private transient ArrayList<ObservedTag> obsTagOrder = null;
    /**
     * Copies of the processed observations of the current data set, kept only when saveFile is set
     * and emptied after each save.
     */
    private transient ArrayList<DataPoint> simulatedObs = new ArrayList<DataPoint>();

    /**
     * Keyed by data set name, so a second data set with the same name replaces the earlier entry.
     */
    private transient HashMap<String, HTMLReporter.ModelRunSummary> dSetReportFiles =
        new HashMap<String, HTMLReporter.ModelRunSummary>();
    private transient HashMap<String, String> dSetDynTrainReportFiles = new HashMap<String, String>();

    private DesignWindow designWin;
    private Project model;
    /**
     * Wraps the status panel so that timed messages get a time header; it is passed to the
     * managers and reporters.
     */
    private TestProcessStatus pStatus;
    private StatusPanel statusPanel;
    private ArrayList<OfflineDataSet> dSets;
    private ArrayList<FailSimulator> failSims;
    /**
     * When true, the simulated observations of each data set are written as CSV into saveFolder.
     */
    private boolean saveFile;
    private File saveFolder;
    private TestExecThreadCallBack callBack;

    public TestExecThread(DesignWindow designWinIn, StatusPanel statusPanelIn,
        ArrayList<OfflineDataSet> dSetsIn, ArrayList<FailSimulator> failSimsIn,
        boolean saveFileIn, File saveFolderIn, TestExecThreadCallBack cb)
    {
        model = designWinIn.getElement();
        designWin = designWinIn;
        pStatus = new TestProcessStatus(statusPanelIn);
        statusPanel = statusPanelIn;
        dSets = dSetsIn;
        // A null list counts as no simulations, which leaves simIndices empty in initRun.
        failSims = failSimsIn != null ? failSimsIn : new ArrayList<FailSimulator>();
        saveFile = saveFileIn;
        saveFolder = saveFolderIn;
        callBack = cb;
        try
        {
            // Any exception here leaves tFormatter null instead of failing the construction.
            tFormatter = EncodingFormatter.newInstance(model.getProjectSettings().getGMTDateFormatName());
        }
        catch (Exception e)
        {
            tFormatter = null;
        }
        setName("Test Exec Thread");
    }

    /**
     * @return the keys are the data set names and the values the summaries of their Testing reports
     */
    public HashMap<String, HTMLReporter.ModelRunSummary> getDSetReportFiles()
    {
        // The live map, filled by the thread as each data set ends.
        return dSetReportFiles;
    }

    /**
     * @return the keys are the data set names and the values the file names of the dynamic
     * calibration reports written after them
     */
    public HashMap<String, String> getDSetDynTrainReportFiles()
    {
        return dSetDynTrainReportFiles;
    }

    /**
     * Opens the data sets and runs urun() until the data ends or a stop is requested. The callback
     * is told at the end, with true when an error ended the run.
     */
    @Override
    public void run()
    {
        try
        {
            // When initRun throws, the urun loop never starts, but shutDown still runs.
            initRun();
            super.run();
        }
        catch (Throwable t)
        {
            // Recorded so that the callback is told an error ended the run.
            testThrowable = t;
            pStatus.appendln(UserToolkit.getDetailedErrorMessage(t));
        }
        finally
        {
            // Runs even when initRun failed before opening anything; the flags decide which steps
            // are undone.
            shutDown();
        }
    }

    private void initRun() throws Exception
    {
        OfflineDataSetManager dSetMngr = model.getOfflineDataSetManager();
        // Verification comes before the manager is touched, so an invalid project fails with
        // nothing opened.
        model.verify();
        // An already open manager is closed first; when it cannot be closed, the run ends with a
        // message asking to try again.
        if (dSetMngr.isOpen())
        {
            try
            {
                dSetMngr.close();
            }
            catch (Exception closeEx)
            {
                throw new Exception("Try again later.  Data set manager is currently busy...", closeEx);
            }
        }
        dSetMngr.setSelectedDataSets(dSets);
        String bindingWarnings = model.getObsTagBindingWarnings(dSetMngr.getSelectedDataSets());
        // Any non-empty warning text aborts the run before the data sets are opened.
        if (!bindingWarnings.equals(""))
            throw new Exception(bindingWarnings);

        pStatus.appendln("Opening the testing data sets...");
        dSetMngr.open();
        // Set immediately after open, so a failure later in initRun still gets the data sets
        // closed by shutDown.
        dSetMngrClosingRequired = true;

        obsTagOrder = dSetMngr.getObsTagOrder();
        // The correlation model manager gets the same column order the observations arrive in.
        model.getCorrModelManager().setInputSignalOrder(obsTagOrder);
        simIndices = new int[failSims.size()];
        // Example: with obsTagOrder [A, B, C] and simulations on C and X, simIndices becomes [2,
        // -1], and the X simulation is then skipped.
        for (int i = 0; i < simIndices.length; i++)
            simIndices[i] = obsTagOrder.indexOf(failSims.get(i).getSource());

        htmlReporter = TestHTMLReporter.getTestReporterInstance(model,
            model.getProjectSettings().isArchivedTestReport());
        htmlReporter.setProcessStatus(pStatus);
        // State displays are reset before the first observation so that no earlier values remain.
        StateDisplayUtil.resetStateDisplays(model);
        pStatus.appendln("\nStarting to test...");
    }

    /**
     * Reads and validates one observation. At the end of a data set its report is written; at the
     * end of the data the thread stops.
     */
    @Override
    public void urun()
    {
        OfflineDataSetManager dSetMngr = model.getOfflineDataSetManager();
        try
        {
            // A stop requested between steps returns before reading, so no observation is consumed
            // after stopping.
            if (isStopping())
                return;
            // Null comes back both at the end of a data set and at the end of all data.
            DataPoint obs = dSetMngr.getNextObs();
            if (obs == null)
            {
                // The current data set is still the one that just ended.
                if (dSetMngr.isEndOfDataSet() && validateStoppingRequired)
                    endDataSet(dSetMngr.getCurrDataSet());
                // The end of all data ends the loop through setStopping, after which run's finally
                // shuts down.
                if (dSetMngr.isEndOfData())
                {
                    pStatus.appendln("\nTesting successful.");
                    setStopping();
                }
                return;
            }
            // The flag being false marks the first observation of a data set: monitoring starts
            // and the set is announced, and endDataSet clears the flag again for the next set.
            if (!validateStoppingRequired)
            {
                dSet = dSetMngr.getCurrDataSet();
                callBack.changeDataSet(dSet);
                pStatus.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, obs.getTime(),
                    "Starting to test data set " + dSet + "...");
                validateStoppingRequired = true;
                model.monitoringStarted();
            }
            // Failures are applied before validation, so the managers see the altered values.
            simulateFailures(obs);

            boolean displaySigValues = callBack.isSignalValueDisplayed();
            // The three managers work on the same altered observation in this order; the decision
            // expert manager receives only its time.
            model.getCorrModelManager().validate(obs, pStatus, displaySigValues, false);
            model.getDecisionExpertManager().validate(obs.getTime(), pStatus, displaySigValues);
            model.getProgModelManager().prognose(obs, pStatus, false, true, displaySigValues, false);
            if (displaySigValues)
                callBack.displayValues(obs.getTime());
            callBack.validatedObs();
        }
        catch (Throwable t)
        {
            // Any error, including one raised while writing reports at a data set end, stops the
            // whole run; if it happened during an observation the flag is still set, so shutDown
            // stops monitoring.
            testThrowable = t;
            pStatus.appendln("Error testing data set " + dSet);
            pStatus.appendln(UserToolkit.getDetailedErrorMessage(t));
            setStopping();
        }
    }

    /**
     * Applies the failure simulations to the observation in place. Their start and stop times are
     * in the project's time encoding, so the observation time is encoded the same way.
     */
    private void simulateFailures(DataPoint obs)
    {
        if (simIndices.length > 0)
        {
            Number time = obs.getTime();
            // Only a GMTTranslator formatter converts the time; with any other formatter, or when
            // fromGMT gives no Number, the simulations get the raw observation time.
            if (tFormatter instanceof GMTTranslator)
            {
                Object encTime = ((GMTTranslator)tFormatter).fromGMT(obs.getTime());
                if (encTime instanceof Number)
                    time = (Number)encTime;
            }
            for (int i = 0; i < simIndices.length; i++)
            {
                // Unobserved tags and non-numeric values are left alone. Example: simIndices[0] =
                // 2 with 5.0 in column 2 puts failSims[0].simulate(time, 5.0) back into column 2.
                if (simIndices[i] != -1 && obs.getVal(simIndices[i]) instanceof Number)
                    obs.setVal(failSims.get(i).simulate(time, (Number)obs.getVal(simIndices[i])), simIndices[i]);
            }
        }
        // The copy is taken after simulation, so the CSV holds the altered values; the values
        // array is cloned so that later changes to obs do not reach the copy.
        if (saveFile)
        {
            DataPoint copy = new DataPoint(obs.getNumVals());
            copy.setTime(obs.getTime());
            copy.setVals(obs.getVals().clone());
            simulatedObs.add(copy);
        }
    }

    private void endDataSet(OfflineDataSet endedDSet) throws Exception
    {
        // Monitoring stops and the flag clears before the reports are written, so the next
        // observation starts the next data set.
        model.monitoringStopped();
        validateStoppingRequired = false;
        pStatus.appendln("Testing is successful for data set " + endedDSet);
        if (saveFile)
            saveSimulatedData(endedDSet);

        // When writeReport returns null, the File constructor below throws, the catch logs it and
        // the log is not copied.
        String fName = writeReport(endedDSet);
        statusPanel.statusReportingDone();
        try
        {
            statusPanel.copyLogTo(new File(fName).getParentFile());
        }
        catch (Exception e)
        {
            log.log(Level.FINE, "Error copying log file", e);
        }
        // The log is reset after each data set, so each report folder receives the log of that set
        // only.
        statusPanel.resetLog();

        // Recalibration needs both the application-wide switch and the project setting.
        if (RunPHM.isDynCalibrationEnabled() && model.getProjectSettings().isAutoModelCalibrationUpdate())
            dynCalibrate(endedDSet);
    }

    /**
     * Writes the observations of the data set, failures included, to a CSV file in the save
     * folder.
     */
    private void saveSimulatedData(OfflineDataSet endedDSet)
    {
        // For a data set named Run1 the file is Run1_Simulated.csv.
        File file = new File(saveFolder, endedDSet.getName() + "_Simulated.csv");
        pStatus.appendln("Saving the simulated data to " + file.getPath() + "...");
        try
        {
            OfflineDataWriter writer = OfflineDataWriter.newInstance("CSV");
            ArrayList<Object> configs = new ArrayList<Object>();
            configs.add(file);
            writer.setConfigs(configs);
            writer.setDataDescription("Simulated data of " + endedDSet.getName());
            // The columns follow obsTagOrder, the same order the copied values were taken in.
            writer.setDataStreams(new ArrayList<DataStream>(obsTagOrder));
            writer.setNumDataPoints(simulatedObs.size());
            writer.open(false);
            try
            {
                for (DataPoint pt : simulatedObs)
                    writer.write(pt);
            }
            finally
            {
                writer.close();
            }
        }
        catch (Throwable t)
        {
            // A save failure is reported but does not stop testing.
            pStatus.appendln("Could not save the simulated data.\n" + UserToolkit.getDetailedErrorMessage(t));
        }
        // Cleared even after a failure, so the next data set starts with an empty list.
        simulatedObs.clear();
    }

    /**
     * Writes the Testing report of a data set and returns its file name, or null
     */
    private String writeReport(OfflineDataSet endedDSet)
    {
        pStatus.appendln("Writing Testing Report for data set " + endedDSet + "...");
        try
        {
            // The reporter is initialised for each data set and closed in the finally, even when
            // the summary fails.
            htmlReporter.init(endedDSet);
            HTMLReporter.ModelRunSummary ms;
            try
            {
                ms = htmlReporter.writeModelTestSummary(endedDSet.getName());
            }
            finally
            {
                htmlReporter.close();
            }
            // Only a summary that carries a file name is stored for getDSetReportFiles.
            if (ms.reportFileName != null)
                dSetReportFiles.put(endedDSet.getName(), ms);
            if (model.getProjectSettings().isCreateSignalReports())
            {
                pStatus.appendln("Writing Testing Signal Reports for data set " + endedDSet + "...");
                try
                {
                    htmlReporter.writeTestingSignalReports();
                }
                catch (Exception e)
                {
                    // A signal report failure is reported, and the summary's file name is still
                    // returned.
                    pStatus.appendln("Could not write signal reports.\n" + UserToolkit.getDetailedErrorMessage(e));
                }
            }
            return ms.reportFileName;
        }
        catch (Throwable t)
        {
            // Any other failure is reported and leads to the null return below, so testing goes
            // on.
            pStatus.appendln("Could not write report to file.\n" + UserToolkit.getDetailedErrorMessage(t));
        }
        return null;
    }

    /**
     * Recalibrates on the data the data set left in the calibration stores, writes the dynamic
     * calibration report and saves the project. A failed calibration is rolled back by the
     * calibration itself.
     */
    private void dynCalibrate(OfflineDataSet endedDSet) throws Exception
    {
        pStatus.appendln("Dynamic calibration after data set " + endedDSet + "...");
        DynamicCalibrationExecThread<OfflineDataSet> dTrainExec =
            new DynamicCalibrationExecThread<OfflineDataSet>(designWin, pStatus, this);
        // True when the calibration succeeded.
        boolean dynTrain = dTrainExec.train();

        HTMLReporter reporter = HTMLReporter.getDynTrainReporterInstance(model, dTrainExec.getTmpDisabledPhases());
        reporter.setProcessStatus(pStatus);
        // The report is written whether or not the calibration succeeded; both flags receive the
        // failure state.
        String fName = reporter.writeModelDynTrainingReport(!dynTrain, !dynTrain, "");
        reporter.close();
        if (fName != null)
            dSetDynTrainReportFiles.put(endedDSet.getName(), fName);
        if (model.getProjectSettings().isCreateSignalReports())
        {
            try
            {
                reporter.writeTrainingSignalReports();
            }
            catch (Exception e)
            {
                pStatus.appendln("Could not write signal reports.\n" + UserToolkit.getDetailedErrorMessage(e));
            }
        }
        // The project is saved only after a successful calibration.
        if (dynTrain)
            designWin.saveExistingModel();
        else
            pStatus.appendln("Dynamic Calibration not successful.");
        statusPanel.statusReportingDone();
        try
        {
            // As in endDataSet, a null report name makes the File constructor throw into the
            // catch, and the log is not copied.
            statusPanel.copyLogTo(new File(fName).getParentFile());
        }
        catch (Exception e)
        {
            log.log(Level.FINE, "Error copying log file", e);
        }
        statusPanel.resetLog();
    }

    private void shutDown()
    {
        OfflineDataSetManager dSetMngr = model.getOfflineDataSetManager();
        // Each cleanup step catches its own errors, so the thread registry and the callback are
        // always reached.
        if (validateStoppingRequired)
        {
            try
            {
                model.monitoringStopped();
                validateStoppingRequired = false;
            }
            catch (Throwable t)
            {
                log.log(Level.FINE, "Error stopping monitoring", t);
            }
        }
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
                log.log(Level.FINE, "Error closing data sets", t);
            }
            finally
            {
                // Printed even when the close failed.
                pStatus.appendln("Closed data sets");
            }
        }
        RunPHM.runphm.getThreadReg().stopping(this);
        // Passes true when run or urun recorded an error.
        callBack.doneRunningThread(testThrowable != null);
        pStatus.appendln("Shut down Testing");
    }

    /**
     * Prefixes timed messages with the formatted time and passes everything to the status panel.
     */
    class TestProcessStatus implements ProcessStatus
    {
        /**
         * Indents each timed message under its time header.
         */
        private String tabStrg = "     ";
        /**
         * The time of the last header printed. Example: messages at 100, 100 and 200 print header
         * 100 once above two indented lines, then header 200.
         */
        private Long lastTime = null;
        StatusPanel status = null;

        public TestProcessStatus(StatusPanel status)
        {
            this.status = status;
        }

        @Override
        public void append(STATUS_MSG_TYPE type, String strg)
        {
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

        @Override
        public void append(STATUS_MSG_TYPE type, Long time, String strg)
        {
            if (time != null)
            {
                if (lastTime == null || !lastTime.equals(time))
                {
                    // The header goes through the untimed appendln, so it does not call this
                    // method again.
                    appendln(type, tFormatter != null ? tFormatter.format(time) : String.valueOf(time));
                    lastTime = time;
                }
                append(type, tabStrg);
            }
            else
            {
                // An untimed message clears lastTime, so the next timed message prints its header
                // again even for the same time.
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
            append(type, time, strg + "\n");
        }

        @Override
        public boolean isProcessRequired()
        {
            // Returns false once a stop has been requested.
            return !isStopping();
        }
    }
}
