/*
 * Runs one offline monitoring pass of a project over a single named offline data set. Each
 * observation goes through correlation-model validation and decision validation, and also through
 * prognosis when the project has prognosis models. monitor checks its arguments and the project,
 * closes an already-open data set manager, then selects and binds the data set. It then opens the
 * data set and loops until the status stops asking for processing or the data runs out. Its
 * finally block undoes what was started: it stops monitoring, closes the data set manager, closes
 * the data store and finalizes the log. When an HTML report is requested, the status is wrapped in
 * a log-writing status whose log file writeReport reads, and the report path is kept for
 * getReportFilePath.
 */
package com.solralia.embedded.process;

import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.embedded.project.EProject;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.model.HTMLReporter;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.utils.LogProcessStatus;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class used to perform offline monitoring
 */
public class OfflineMonitoring {

    /**
     * Class logger
     */
    private static final Logger log = Logger.getLogger(OfflineMonitoring.class.getName());
    /**
     * Path to the report file
     */
    private String reportFile = "";
    /**
     * Name of the report
     */
    private String reportFileName;

    /**
     * Get the path to the generated report file
     *
     * @return File path
     */
    public String getReportFilePath() {
        // Holds the empty string until a run that requested an HTML report writes one; after that
        // it keeps the last written path.
        return reportFile;
    }

    /**
     * Perform an offline monitoring run
     *
     * @param controller             Process controller that handle user interactions
     * @param status                 Status indicator
     * @param proj                   Project
     * @param enableDynCalibration   Enable dynamic calibration (not supported)
     * @param offlineDataSet         Offline data set  that need to be monitored offline
     * @param reportFileNameIn Report name
     * @return Monitoring run status
     */
    public synchronized boolean monitor(ProcessControl controller, ProcessStatus status,
                                        EProject proj, boolean enableDynCalibration, String offlineDataSet,
                                        String reportFileNameIn) {

        // This is stored for writeReport. A concurrent run on this instance may replace it while
        // this run waits in a pause, so it is stored again just before the report is written.
        reportFileName = reportFileNameIn;

        // Argument errors are thrown before any status wrapper or log exists, so nothing has to be
        // released on these paths.
        if (proj == null) {
            throw new IllegalArgumentException("Project reference cannot be null");
        }

        if (status == null) {
            throw new IllegalArgumentException("Status cannot be null");
        }

        if (controller == null) {
            throw new IllegalArgumentException("Process controller cannot be null");
        }

        if (enableDynCalibration) {
            throw new UnsupportedOperationException("Automatic dynamic calibration not supported yet in embedded API");
        }

        if (UserToolkit.isNullOrEmpty(offlineDataSet)) {
            throw new IllegalArgumentException("At least one offline data set should be specified for offline monitoring");
        }

        // These flags tell the finally block which cleanup steps to perform. logCloseRequired
        // starts true because the log wrapper is created before the try, and it is cleared once
        // the log is finalized ahead of report writing, so the log is not finalized twice.
        boolean dSetMngrClosingRequired = false, monitoringStopRequired = false, logCloseRequired = true;

        Project project = proj.getProject();
        // This is decided once, before the loop: prognosis runs only if the project has at least
        // one prognosis model.
        boolean prognosisEnabled = !project.getProgModelManager().getElements().isEmpty();
        OfflineDataSet dSet = project.getOfflineDataSetManager().getElement(offlineDataSet);

        // An unknown data set name raises an exception rather than returning false, so the caller
        // sees it as a usage error.
        if (dSet == null) {
            throw new IllegalArgumentException("Unknown data set: " +
                    offlineDataSet + " for project : " + project.getName());
        }

        // -- Log status wrapper
        ProcessStatus statusWrapper = controller.isHtmlReportReq() ? new LogProcessStatus(project.getProjectSettings()
                , status, project.getName()) : status;

        // -- verify project
        try {
            // Early returns here and below come before the try, so its finally block does not run;
            // each of them calls finalizeLog itself.
            project.verify();
        } catch (VerifyException ex) {
            statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, UserToolkit.getDetailedErrorMessage(ex));
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "Error in verification: ''{0}''", project.getName());
                log.fine(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }
            finalizeLog(statusWrapper);
            return false;
        }

        // -- offline data set manager
        OfflineDataSetManager dSetMngr = project.getOfflineDataSetManager();
        // A manager that is still open is closed first, so that the open call below is made on a
        // closed manager. If it cannot be closed, the run is refused and reported as busy.
        if (dSetMngr.isOpen()) {
            try {
                dSetMngr.close();
            } catch (Exception closeEx) {
                statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, "Unable to start monitoring for project '" +
                        project.getName() + "'");
                statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO,
                        "Try again later.  Data set manager is currently busy");
                statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, UserToolkit.getDetailedErrorMessage(closeEx));
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "Unable to start monitoring for project: ''{0}''", project.getName());
                    log.fine(UserToolkit.getDetailedErrorMessage(closeEx, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
                finalizeLog(statusWrapper);
                return false;
            }
        }

        // select data sets
        ArrayList<OfflineDataSet> selectedDataSets = new ArrayList<>();
        selectedDataSets.add(dSet);
        // Exactly one data set is selected, and the binding check and the open both act on this
        // selection.
        dSetMngr.setSelectedDataSets(selectedDataSets);

        // -- check tag bindings
        String bindingWarnings = project.getObsTagBindingWarnings(selectedDataSets);
        // Auto-binding against the project's observation tags is tried only once. The warnings are
        // then recomputed, and any remaining warning aborts the run.
        if (!bindingWarnings.equals("")) {
            // try tag auto binding
            dSet.autoBindTags(project.getObsTagManager().getElements());
            bindingWarnings = project.getObsTagBindingWarnings(selectedDataSets);
        }

        if (!bindingWarnings.equals("")) {
            statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, "Unable to start monitoring for project '" +
                    project.getName() + "'");
            statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, bindingWarnings);
            finalizeLog(statusWrapper);
            return false;
        }

        // These report-related settings are changed on the project itself and are not restored by
        // this method, so they remain after the run.
        project.getProjectSettings().setDisplayAlarms(false);
        project.getProjectSettings().setDisplayDecisions(false);
        project.getProjectSettings().setIncludePlotInReport(true);
        project.getProjectSettings().setIncludeOnlyAlarmPlotInReport(true);

        try {
            statusWrapper.appendln("Opening data set...");
            dSetMngr.open();
            // The flag is set only after open succeeds, so the finally block never closes a
            // manager this run failed to open.
            dSetMngrClosingRequired = true;
            // The correlation models take their input order from the tag order of the data set
            // that was just opened.
            project.getCorrModelManager().setInputSignalOrder(dSetMngr.getObsTagOrder());
            project.getDataStore().setSuspending(false);

            // -- start monitoring
            DataPoint obs;
            statusWrapper.appendln("Monitoring started...");
            project.monitoringStarted();
            // The flag is set right after monitoringStarted, so any later exception still leads to
            // monitoringStopped in the finally block.
            monitoringStopRequired = true;
            while (statusWrapper.isProcessRequired()) {
                // A return of -1 means no pause. Otherwise the thread waits on this instance for
                // up to that many milliseconds; for example, 500 waits at most half a second. wait
                // releases the lock, so another monitor call on the same instance can run
                // meanwhile.
                long pause = controller.pause();

                if (pause > -1) {
                    statusWrapper.appendln("Monitoring paused for '" + project.getName() + "'...");
                    try {
                        this.wait(pause);
                    } catch (IllegalMonitorStateException | InterruptedException ignore) {
                    }
                    statusWrapper.appendln("Monitoring resumed for '" + project.getName() + "'...");
                }

                // A null observation ends the loop only when the manager reports the end of the
                // data set or the end of the data. Otherwise the loop polls again.
                obs = dSetMngr.getNextObs();

                if (obs != null) {
                    try {
                        project.getCorrModelManager().validate(obs, statusWrapper,
                                false, false);
                        project.getDecisionExpertManager().validate(obs.getTime(), statusWrapper,
                                false);

                        if (prognosisEnabled) {
                            project.getProgModelManager().prognose(obs, statusWrapper, false,
                                    true, false, false);
                        }
                    } catch (Throwable obsValidationEx) {
                        statusWrapper.appendln("Error in validation '" + project.getName() + "'");
                        statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(obsValidationEx));
                        if (log.isLoggable(Level.FINE)) {
                            log.log(Level.FINE, "Error in validation: ''{0}''", project.getName());
                            log.fine(UserToolkit.getDetailedErrorMessage(obsValidationEx, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                } else if (dSetMngr.isEndOfDataSet() || dSetMngr.isEndOfData()) {
                    break;
                }
            }

            // -- write report
            if (controller.isHtmlReportReq()) {
                // Monitoring is stopped before the report is built. If stopping fails, the flag
                // stays true and the finally block tries once more.
                monitoringStopRequired = !stopMonitoring(project, statusWrapper);
                // The log is finalized before writeReport runs, because writeReport hands the log
                // file to the reporter.
                finalizeLog(statusWrapper);
                logCloseRequired = false;
                reportFileName = reportFileNameIn;
                // The parameter is stored again here, as the comment above the first assignment
                // explains, because a concurrent run may have replaced it during a pause.
                reportFile = writeReport(statusWrapper, project, dSet);
                statusWrapper.appendln("Monitoring report generated at - " + reportFile);
            }

            // The method returns true whether or not a report was requested. A failure while
            // writing the report is handled by the catch below and gives false.
            return true;

        } catch (Throwable t) {
            statusWrapper.appendln("Monitoring error for project: '" +
                    project.getName() + "'");
            statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "Monitoring error for project: ''{0}''", project.getName());
                log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }
            return false;

        } finally {
            // Each cleanup step catches its own failure, so a failing step does not keep the later
            // ones from running.
            if (monitoringStopRequired) {
                stopMonitoring(project, statusWrapper);
            }

            if (dSetMngrClosingRequired) {
                try {
                    dSetMngr.close();
                } catch (Throwable t) {
                    statusWrapper.appendln("Error closing data set for: '" +
                            project.getName() + "'");
                    statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));
                    if (log.isLoggable(Level.FINE)) {
                        log.log(Level.FINE, "Error closing data set for: ''{0}''", project.getName());
                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }
            }

            try {
                // The data store is closed on every path that reaches this try, including runs
                // where the data set failed to open.
                project.getDataStore().close();
            } catch (Throwable t) {
                statusWrapper.appendln("Error closing data store for: '" +
                        project.getName() + "'");
                statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "Error closing data store for: ''{0}''", project.getName());
                    log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
            }

            if (logCloseRequired) {
                // --  stop logging to file
                finalizeLog(statusWrapper);
            }
        }
    }

    /**
     * Helper method that stop offline monitoring
     *
     * @param project       Project
     * @param statusWrapper Status indicator
     * @return Offline monitoring flow status
     */
    private boolean stopMonitoring(Project project, ProcessStatus statusWrapper) {
        // Returns false instead of throwing, so the call made before report writing can leave the
        // retry to monitor's finally block.
        try {
            project.monitoringStopped();
            return true;
        } catch (Throwable t) {
            statusWrapper.appendln("Error stopping monitoring for: '" +
                    project.getName() + "'");
            statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "Error stopping monitoring for: ''{0}''", project.getName());
                log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }
            return false;
        }
    }

    /**
     * Helper method that closes the log file
     *
     * @param statusWrapper Status indicator
     */
    private void finalizeLog(ProcessStatus statusWrapper) {
        // Does nothing when no HTML report was requested, because the status is then the caller's
        // own object and not a log wrapper.
        if (statusWrapper instanceof LogProcessStatus) {
            ((LogProcessStatus) statusWrapper).done();
        }
    }

    /**
     * Helper method that generate the offline monitoring report
     *
     * @param statusWrapper Status indicator
     * @param proj          PHM project
     * @param dSet          Offline data set
     * @return Return report file path
     * @throws Exception if the report cannot be written
     */
    private String writeReport(ProcessStatus statusWrapper, Project proj, OfflineDataSet dSet) throws Exception {
        // Expects a LogProcessStatus, which monitor creates when the controller asks for an HTML
        // report. The report is named with the value last stored in reportFileName.
        String logFile = ((LogProcessStatus) statusWrapper).getLogFile();
        HTMLReporter htmlReporter = HTMLReporter.getOfflineMonitorReporterInstance(proj, dSet, logFile, reportFileName);

        // detach the status indicator from the reporter
        htmlReporter.setProcessStatus(null);
        HTMLReporter.ModelRunSummary ms;
        // The reporter is closed even if writing the summary throws, and that exception then
        // reaches monitor's catch.
        try {
            ms = htmlReporter.writeModelOfflineMonitoringSummary(dSet);
        } finally {
            htmlReporter.close();
        }

        // The returned path is the one recorded by the summary writer, not one built here.
        return ms.reportFileName;
    }
}
