package com.solralia.model;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.project.model.ProjectSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the testing of a project model against a set of offline data sets
 * and writes the test reports.
 */
public final class UnattendedTestExec {
        
    private static final Logger log = Logger.getLogger
        (UnattendedTestExec.class.getName());

    private transient boolean reportGenerated = true;
    private transient Project model = null;
    private transient ArrayList<OfflineDataSet> testDSets = new ArrayList<OfflineDataSet>();
    private transient HashMap<String, HTMLReporter.ModelRunSummary> dSetReportFiles = new HashMap<String, HTMLReporter.ModelRunSummary>();
    private UnattendedTestProcessStatus pStatus;


    // data set time formatter
    private transient EncodingFormatter tFormatter;
    
    // for logging out report to sub dir in project dir
    private transient TestHTMLReporter htmlReporter;
    
    /**
     * Constructor.
     * 
     * @param modelIn The Project model to be tested.
     * @param dataSets Collection of data sets to be used during testing.
     * @param enabled Unused; test report archiving is always enabled.
     * @throws Exception if the model cannot be tested.
     */
    public UnattendedTestExec(Project modelIn,
                              ArrayList<OfflineDataSet> dataSets,
                              boolean enabled) throws Exception {
        
        this.model = modelIn;

        // force archiving
        if (log.isLoggable(Level.FINEST)) {
            // Enabling test report archiving
            log.log(Level.FINEST,
                "Enabling test report archiving for {0}", model.getName());
        }
        // Must be set before test() runs, because the reporter is created from this setting and
        // generateReports copies to the Testing folder only when it is true.
        this.model.getProjectSettings().setArchivedTestReport(true);
      
        this.testDSets = dataSets;

        // encoding formatter for timestamps
        try {
            this.tFormatter = EncodingFormatter.newInstance
                (model.getProjectSettings().getGMTDateFormatName());
        } catch (Throwable t) {
            // If both formatters fail, tFormatter stays null; it is read only by the timestamped
            // append overloads.
            try {
                this.tFormatter = EncodingFormatter.newInstance("NUMBER");
            } catch (Throwable e) {
                // no formatter available
            }
        }

        this.reportGenerated = true;

        // no reports files to start with
        this.dSetReportFiles.clear();
        
        // Must be created after model is assigned, because its constructor reads the model's
        // settings, and before test(), which reports through it.
        this.pStatus = new UnattendedTestProcessStatus();

        // log and test the model.
        if (log.isLoggable(Level.FINEST)) {
            // Testing
            log.log(Level.FINEST, "Testing {0}", model.getName());
        }
        String dir = test();

        // fail if no report folder or the status file path was returned
        if ( (null == dir) || (dir.endsWith("status.html")) ) {
            throw new Exception("Error in testing. " 
                + "Please refer status.htm for details.");
        }
        
    }


    /**
     * Get the test reports.
     * @return An empty HashMap if no reports have been generated.
     */
    public HashMap<String, HTMLReporter.ModelRunSummary> getDetReportFiles() {
        // Returns the live map. It holds only data sets whose report file name was not null, keyed
        // by data set name.
        return this.dSetReportFiles;
    }

    
    /**
     * Perform testing of model.
     * 
     * @return Path to the test reports, the status file path if testing
     *         failed, or null if testing could not be started.
     */
    public String test() {
        DataPoint currObs = null;
        DataPoint prevObs = null;
        boolean newDataSet = true;
        boolean dSetMngrClosingRequired = false;
        boolean validateStoppingRequired = false;
        boolean validationError = false;
        boolean stopTesting = false;
        String dir= null;
                
        final OfflineDataSetManager dSetMngr = model.getOfflineDataSetManager();

        CorrelationModelManager corrModelMngr;
        DecisionExpertManager dExpertMngr;
        
        try {
            
            // verify model
            if (log.isLoggable(Level.FINEST)) {
                // Verifying {0}
                log.log(Level.FINEST, "Verifying {0}", model.getName());
            }
            model.verify();

            // verify data set manager is not busy
            if (log.isLoggable(Level.FINEST)) {
                // Opening data set
                log.log(Level.FINEST, "Opening data set");
            }
            // A manager that is already open belongs to another run; it is left open because the
            // closing flag is still false.
            if (dSetMngr.isOpen()) {
                throw new Exception
                    ("Try again later.  Data set manager is currently busy...");
            }
            
            dSetMngr.setSelectedDataSets(testDSets);

            // verify data bindings of selected data sets
            String bindingWarnings =
                model.getObsTagBindingWarnings(dSetMngr.getSelectedDataSets());
            if (!bindingWarnings.equals("")) {
                throw new Exception(bindingWarnings);
            }

            // open current data sets
            pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, "Opening data sets...");
            dSetMngr.open();
            // Set only after open() succeeds, so the catch below never closes a manager this run
            // did not open.
            dSetMngrClosingRequired = true;

            // set signal ordering
            corrModelMngr = model.getCorrModelManager();
            // Inputs must follow the column order of the opened data sets before any observation
            // is validated.
            corrModelMngr.setInputSignalOrder(dSetMngr.getObsTagOrder());

            // set up report writing machinery for this model.
            htmlReporter = TestHTMLReporter.getTestReporterInstance
                (model, model.getProjectSettings().isArchivedTestReport());

        } catch (Throwable t) {
            // could not open/validate before checking data sets.
            // log any exceptions (INFO) to the status trail.
            // gracefully attempt to close the data set (!).
            if (dSetMngrClosingRequired) {
                try {
                    dSetMngr.close();
                    dSetMngrClosingRequired = false;
                } catch (Throwable t2) {}
            }
            pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO,
                UserToolkit.getDetailedErrorMessage(t));
            log.finest(UserToolkit.getDetailedErrorMessage(t));
            // dir is still null here, which tells the constructor that testing never started.
            return dir;
        }

        if (log.isLoggable(Level.FINEST)) {
            log.log(Level.FINEST, "Reading data ....");
        }

        // process single monitoring cycle, inject data sequentially
        do {
            try {
                
                // After a data set ends, currObs was null, so prevObs is null again for the first
                // observation of the next data set; monitoring is therefore started once per data
                // set, not once per run.
                prevObs = currObs;
                currObs = dSetMngr.getNextObs();
                OfflineDataSet dSet = dSetMngr.getCurrDataSet();
                    
                // detect new data set, after new data set is opened.
                if (newDataSet) {
                    newDataSet = false;        
                }
                
                // no current observation ...
                if (currObs == null) {
                    // All observations read of the current data set.
                    if (dSetMngr.isEndOfDataSet()) {

                        // de-activate this OK data set
                        model.monitoringStopped();
                        // monitoringStopped was just called for this data set; clearing the flag
                        // keeps the finally block from calling it a second time.
                        validateStoppingRequired = false;

                        pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, "Testing is successful for data set "+dSet);

                        // write report for this data set
                        writeReport (dSetMngr.getCurrDataSet());

                        newDataSet = true;

                    }

                    // No more data sets will follow
                    if (dSetMngr.isEndOfData()) {

                        // generate reports and necessary report files
                        if (reportGenerated) {
                            dir = generateReports();
                        }
                        dSetMngr.setTestingDataSets(testDSets);
                        // stop here. all observations have been exhausted.
                        stopTesting = true;
                        
                        // stopTesting is set before this return, so the finally block still stops
                        // monitoring and closes the data set manager.
                        return dir;
                        
                    }
                    else {
                        // continue reading
                        continue;
                    }
                }

                // new obs, first run
                if (prevObs == null) {
                    pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO,
                        "\nStarting to test the correlation models for data set "+dSet+"...");
                    validateStoppingRequired = true;
                    model.monitoringStarted();
                }

                // validate this observation against the correlation models
                corrModelMngr = model.getCorrModelManager();
                // Per observation the order is correlation models, then decision experts at the
                // observation time, then prognosis.
                corrModelMngr.validate(currObs, pStatus, false, false);

                // perform decision logic
                dExpertMngr = model.getDecisionExpertManager();
                dExpertMngr.validate(currObs.getTime(), pStatus, false);

                // run prognosis on this observation
                model.getProgModelManager().prognose
                    (currObs, pStatus, false, true, false, false);


            } catch (Throwable t) {
                
                // exception of any kind: report it (INFO), set error to true
                pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, 
                     "An Exception occured in the Testing Process");
                pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, 
                    UserToolkit.getDetailedErrorMessage(t));
                validationError = true;
                stopTesting = true;
                

                // The caller recognises a failed run by the status.html suffix on this path. The
                // finally block below runs first, stops monitoring, closes the data sets and
                // creates the Testing folder.
                return HTMLReporter.getReportPath
                   (model, HTMLReporter.REPORT_DATASET.TESTING) + "status.html";
                                
            } finally {
                                
                if (stopTesting) {

                    if (validateStoppingRequired) {
                        try {
                            model.monitoringStopped();
                            validateStoppingRequired = false;
                        } catch (Throwable ignore) {
                            // do nothing
                        }
                    }

                    if (dSetMngrClosingRequired) {
                        pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, "Closing data sets...");
                        try {
                            dSetMngr.close();
                            dSetMngrClosingRequired = false;
                        } catch(Throwable t2) {
                            // do nothing, if this fails there is nothing we
                            // can really do......
                        } finally {
                            pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO,"Closed data sets");
                        }
                    }
                    
                    // final logging
                    if (validationError) {
                        pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, "Aborted Testing");
                    } else { 
                        pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, "Finished Testing");
                    }
                    
                    // make sure the Testing report folder exists
                    File f = new File(HTMLReporter.getReportPath
                        (model, HTMLReporter.REPORT_DATASET.TESTING));
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                        
                }
            }
            
        } while (true);
    }


    private String generateReports() {
        String reportDir = "";
        ArrayList<String> dSetNames = new ArrayList<String>();
        String reportFullName;

        // report dir based on the first generated report file.
        for (OfflineDataSet dSet : testDSets) {
            dSetNames.add(dSet.getName());
        }
        for (String dSetName : dSetNames) {
            // get summary of model run
            final HTMLReporter.ModelRunSummary ms = dSetReportFiles.get(dSetName);
            if (ms != null && ms.reportFileName != null) {
                // The report folder is the grandparent of the first report file found in testDSets
                // order; for a/b/c/x.html it is a/b.
                reportDir = new File(ms.reportFileName).
                    getParentFile().getParentFile().getPath();
                break;
            }
        }
        // If no data set has a report file, no summary is written and the status file path is returned.
        if (reportDir.length() == 0) {
            pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO,
                "Error Generating Report \nNo data set report file was written");
            return HTMLReporter.getReportPath
                (model, HTMLReporter.REPORT_DATASET.TESTING) + "status.html";
        }
        if (!reportDir.endsWith(File.separator)) {
            reportDir += File.separator;
        }
        reportFullName = reportDir + "Testing.html";
        try {
            PrintWriter pwr = new PrintWriter
                (new FileOutputStream(reportFullName));
            pwr.println(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
            pwr.println(HTMLHelper.getH1("Testing Summary"));
            String fileName = "";
            for (String dSetName : dSetNames) {
                // get summary of model run
                final HTMLReporter.ModelRunSummary ms = dSetReportFiles.get(dSetName);
                if (ms != null && ms.reportFileName != null) {
                    // Links are relative to reportDir, so the summary still resolves after the
                    // folder is copied.
                    fileName = UserToolkit.getRelativePath
                        (ms.reportFileName, reportDir, "");
                    pwr.println(HTMLHelper.getH3("Data Set : "
                        + HTMLHelper.getHyperLink(fileName, dSetName)));
                }
            }
            pwr.println("</html>");
            pwr.close();

            // copy reports to final archive folder if requested.
            if (model.getProjectSettings().isArchivedTestReport()) {
                pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO,
                    "Copying archived reports to Last Testing directory...");
                try {
                    File dstDir = new File(HTMLReporter.getReportPath
                        (model, HTMLReporter.REPORT_DATASET.TESTING));

                    // A failed copy is only reported; the summary in reportDir is kept and its
                    // path is still returned.
                    if (UserToolkit.copyDirectory
                        (new File(reportDir), dstDir)) {
                        pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO,
                            "Finished copying archived reports"
                            + " to Last Testing directory...");
                    } else {
                        pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO,
                            "Error copying archived reports"
                            + " to Last Testing directory...");
                    }
                } catch (Throwable t) {
                    pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO,
                        "Error copying archived reports"
                        + " to Last Testing directory...");
                    pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO,
                        UserToolkit.getDetailedErrorMessage(t));
                }
            }

            pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, "Generated report");
        } catch(Throwable ex) {
            pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO,
                "Error Generating Report \n" + UserToolkit.getDetailedErrorMessage(ex));
            return HTMLReporter.getReportPath
                (model, HTMLReporter.REPORT_DATASET.TESTING) + "status.html";
        }
        // Returned only when the summary was written.
        return reportDir;
    }

    // This is Testing Report Generation Code
    private String writeReport (DataSet<?> dSet) {
        
        pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, 
            "Writing Testing Report for data set " + dSet + "...");

        try {
            // The summary is written between init and close; signal reports are written after
            // close.
            htmlReporter.init(dSet);
            HTMLReporter.ModelRunSummary ms;
            try {
                ms = htmlReporter.writeModelTestSummary(dSet.getName());
            } finally {
                htmlReporter.close();
            }

            if (ms.reportFileName != null) {
                // Keyed by name, so a later data set with the same name replaces the earlier
                // entry.
                dSetReportFiles.put(dSet.getName(), ms);
            }
            
            // write signal plot reports, if the option is set in the
            // project's settings
            if (model.getProjectSettings().isCreateSignalReports()) {
                pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, 
                    "Writing Testing Signal Reports "
                    + "for data set " + dSet + "...");
                try {
                    htmlReporter.writeTestingSignalReports();
                } catch (Exception e) {
                    pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, 
                        "Could not write signal reports.\n"
                        + UserToolkit.getDetailedErrorMessage(e));
                } 
            }
            
            return ms.reportFileName;
            
        } catch (Throwable t) {
            pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, 
                "Could not write report to file.\n"
                + UserToolkit.getDetailedErrorMessage(t));
        } finally {
            // Always appends an empty status message, whether or not the report was written.
            pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, "");
         }
        // Reached only on failure; the data set then has no entry in dSetReportFiles.
        return null;
    }

    // applications status log.
    // Supports status reporting of type ProcessStatus.STATUS_MSG_TYPE
    // and applies filters based on the project settings.
    // writes the reported messages to the logger.
    class UnattendedTestProcessStatus implements ProcessStatus {

        private String tabStrg = "     ";
        private Long lastTime = null;
        private ProjectSettings settings = null;

        /**
         * Constructor
         */
        public UnattendedTestProcessStatus() {
            settings = model.getProjectSettings();
        }

        /**
         * Only alarms, warnings, phase changes and decisions can be filtered out by the settings;
         * every other type, and every type when settings are null, is reported.
         */
        public boolean isReported(ProcessStatus.STATUS_MSG_TYPE type) {
            if (settings != null) {
                switch (type) {
                    case ALARM:
                        return settings.isReportAlarms();
                    case WARNING:
                        return settings.isReportWarnings();
                    case PHASE_CHANGE:
                        return settings.isReportPhaseChanges();
                    case DECISION:
                        return settings.isReportDecisions();
                    default:
                        return true;
                }
            }
            return true;
        }

        public void append(STATUS_MSG_TYPE type, String strg) {
            if (isReported(type)) {
                // Every reported message is logged at INFO, whatever its type.
                log.log(Level.INFO, strg);
            }
        }

        public void append(String strg) {
            append(ProcessStatus.STATUS_MSG_TYPE.INFO, strg);
        }

        public void append(Long time, String strg) {
            append(ProcessStatus.STATUS_MSG_TYPE.INFO, time, strg);
        }

        public void append(STATUS_MSG_TYPE type, Long time, String strg) {
            if (time != null) {
                // The time header is logged only when the time changes.
                if (lastTime == null || !lastTime.equals(time)) {
                    appendln(type, tFormatter.format(time));
                    if (isReported(type)) {
                        // lastTime moves only for reported types, so a suppressed message does not
                        // hide the header from the next reported one.
                        lastTime = time;
                    }
                }
                // The indent is logged as its own message ahead of the text.
                append(type, tabStrg);
            } else {
                // A message without a time resets lastTime, so the next timed message logs its
                // header again.
                lastTime = null;
            }
            append(type, strg);
        }

        public void appendln(String strg) {
            appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, strg);
        }

        public void appendln(STATUS_MSG_TYPE type, String strg) {
            append(type, (strg+"\n"));
        }

        public void appendln(Long time, String strg) {
            appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, time, strg);
        }

        public void appendln(STATUS_MSG_TYPE type, Long time, String strg) {
            append(type, time, (strg+"\n"));
        }

        public boolean isProcessRequired() {
            return true;
        }

    }
}
