/*
 * Runs one offline data set through a project without user interaction and returns the summary of
 * the HTML report it writes, or null when a step fails. monitor checks its arguments, verifies the
 * project, closes the data set manager if open, selects the set and checks tag bindings. It then
 * opens the data, starts monitoring and feeds each observation to correlation models, decision
 * experts and, when prognostic models exist, prognosis. Messages go through a LogProcessStatus
 * wrapper. Flags let the finally block stop monitoring, close the data set and finalize the log
 * only when still pending.
 */
package com.solralia.model;

import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.utils.LogProcessStatus;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnattendedOfflineMonitoring {

	/**
	 * Log object to log execution details to log.
	 */
	private static final Logger log = Logger
			.getLogger(UnattendedOfflineMonitoring.class.getName());

	/**
	 * Bad arguments throw IllegalArgumentException, while every later failure is written to the
	 * status and ends in null. Being synchronized, one instance runs one pass at a time.
	 */
	public synchronized HTMLReporter.ModelRunSummary monitor(
			ProcessStatus status, Project project, String offlineDataSet) {

		if (project == null) {
			throw new IllegalArgumentException("Project reference cannot be null");
		}

		if (UserToolkit.isNullOrEmpty(offlineDataSet)) {
			throw new IllegalArgumentException(
					"At least one offline data set should be specified for offline monitoring");
		}

		// These flags drive the finally block: closing is needed after open, stopping after
		// monitoringStarted, and the log close is needed until the log is finalized ahead of
		// report writing.
		boolean dSetMngrClosingRequired = false, monitoringStopRequired = false, logCloseRequired = true;
		// Prognosis runs only when the project has prognostic models.
		boolean prognosisEnabled = !project.getProgModelManager().getElements()
				.isEmpty();

		OfflineDataSet dSet = project.getOfflineDataSetManager().getElement(offlineDataSet);

		if (dSet == null) {
			throw new IllegalArgumentException("Unknown data set: " + offlineDataSet
					+ " for project : " + project.getName());
		}

		// The caller's status is wrapped here, and writeReport later casts this wrapper back to
		// read its log file path.
		ProcessStatus statusWrapper = new LogProcessStatus(
				project.getProjectSettings(), status, project.getName());

		// Verify project
		try {
			// Early returns above the try below are not covered by its finally, so each one
			// finalizes the log itself.
			project.verify();
		} catch (VerifyException ex) {
			statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO,
					UserToolkit.getDetailedErrorMessage(ex));
			if (log.isLoggable(Level.FINE)) {
				log.log(Level.FINE, "Error in verification: ''{0}''", project.getName());
				log.fine(UserToolkit.getDetailedErrorMessage(ex,
						UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
			finalizeLog(statusWrapper);
			return null;
		}

		// Open data set
		OfflineDataSetManager dSetMngr = project.getOfflineDataSetManager();

		// An already-open manager is closed first so the selection made below takes effect on the
		// open that follows; if the close fails the run is refused as busy.
		if (dSetMngr.isOpen()) {
			try {
				dSetMngr.close();
			} catch (Exception closeEx) {
				statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO,
						"Unable to start monitoring for project '"
								+ project.getName() + "'");
				statusWrapper
						.appendln(
								ProcessStatus.STATUS_MSG_TYPE.INFO,
								"Try again later.  Data set manager is currently busy");
				statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO,
						UserToolkit.getDetailedErrorMessage(closeEx));
				if (log.isLoggable(Level.FINE)) {
					log.log(Level.FINE, "Unable to start monitoring for project: ''{0}''",
							project.getName());
					log.fine(UserToolkit.getDetailedErrorMessage(closeEx,
							UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
				finalizeLog(statusWrapper);
				return null;
			}
		}

		ArrayList<OfflineDataSet> selectedDataSets = new ArrayList<OfflineDataSet>();
		selectedDataSets.add(dSet);
		// Exactly one data set is selected, namely the named one.
		dSetMngr.setSelectedDataSets(selectedDataSets);

		String bindingWarnings = project.getObsTagBindingWarnings(selectedDataSets);

		// Any binding warning stops the run before the data set is opened.
		if (!bindingWarnings.equals("")) {
			statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO,
					"Unable to start monitoring for project '"
							+ project.getName() + "'");
			statusWrapper.appendln(ProcessStatus.STATUS_MSG_TYPE.INFO,
					bindingWarnings);
			finalizeLog(statusWrapper);
			return null;
		}
		
		// Alarm and decision display are turned off for the unattended run and are not restored in
		// this method.
		project.getProjectSettings().setDisplayAlarms(false);
		project.getProjectSettings().setDisplayDecisions(false);

		try {
			statusWrapper.appendln("Opening data set...");
			dSetMngr.open();
			dSetMngrClosingRequired = true;

			// The correlation models take their input order from the data set's observed tag
			// order.
			project.getCorrModelManager().setInputSignalOrder(
					dSetMngr.getObsTagOrder());

			statusWrapper.appendln("Monitoring started...");
			project.monitoringStarted();
			monitoringStopRequired = true;

			project.getDataStore().setSuspending(false);
			DataPoint obs = null;
			// Non-null observations are processed and the loop continues. A null one ends the loop
			// only at end of data set or data, and otherwise polls again. A failure on one
			// observation is reported and the loop carries on.
			while (statusWrapper.isProcessRequired()) {
				obs = dSetMngr.getNextObs();

				if (obs != null) {
					try {
						project.getCorrModelManager().validate(obs, statusWrapper,
								false, false);
						project.getDecisionExpertManager().validate(obs.getTime(),
								statusWrapper, false);
						if (prognosisEnabled) {
							project.getProgModelManager().prognose(obs, statusWrapper,
									false, true, false, false);
						}
					} catch (Throwable obsValidationEx) {
						statusWrapper.appendln("Error in validation '"
								+ project.getName() + "'");
						statusWrapper.appendln(UserToolkit
								.getDetailedErrorMessage(obsValidationEx));
						if (log.isLoggable(Level.FINE)) {
							log.log(Level.FINE, "Error in validation: ''{0}''",
									project.getName());
							log.fine(UserToolkit.getDetailedErrorMessage(obsValidationEx,
									UserToolkit.ERROR_DETAILS.STACK_TRACE));
						}
					}
					continue;
				}

				// Stop once no more data is left in the offline data set
				if (dSetMngr.isEndOfDataSet() || dSetMngr.isEndOfData()) {
					break;
				}
			}

			// If stopping fails, the flag stays true and the finally block tries once more.
			monitoringStopRequired = !stopMonitoring(project, statusWrapper);

			// The log is finalized before the report so the report gets the finished log file, and
			// the flag stops finally from finalizing it again.
			finalizeLog(statusWrapper);
			logCloseRequired = false;

			HTMLReporter.ModelRunSummary reportFile = writeReport(statusWrapper,
					project, dSet);
			statusWrapper.appendln("Monitoring report generated at - "
					+ reportFile);
			return reportFile;

		} catch (Throwable t) {
			statusWrapper.appendln("Monitoring error for project: '"
					+ project.getName() + "'");
			statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));
			if (log.isLoggable(Level.FINE)) {
				log.log(Level.FINE, "Monitoring error for project: ''{0}''",
						project.getName());
				log.fine(UserToolkit.getDetailedErrorMessage(t,
								UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
			return null;
		} finally {
			if (monitoringStopRequired) {
				stopMonitoring(project, statusWrapper);
			}
			if (dSetMngrClosingRequired) {
				try {
					dSetMngr.close();

				} catch (Throwable t) {
					statusWrapper.appendln("Error closing data set for: '"
							+ project.getName() + "'");
					statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));
					if (log.isLoggable(Level.FINE)) {
						log.log(Level.FINE, "Error closing data set for: ''{0}''",
								project.getName());
						log.fine(UserToolkit.getDetailedErrorMessage(t,
										UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}
				}
			}
			if (logCloseRequired) {
				finalizeLog(statusWrapper);
			}
		}
	}

	/**
	 * Returns true when monitoringStopped succeeds; otherwise it reports the error and returns
	 * false.
	 */
	private boolean stopMonitoring(Project project, ProcessStatus statusWrapper) {
		try {
			project.monitoringStopped();
			return true;
		} catch (Throwable t) {
			statusWrapper.appendln("Error stopping monitoring for: '"
					+ project.getName() + "'");
			statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));
			if (log.isLoggable(Level.FINE)) {
				log.log(Level.FINE, "Error stopping monitoring for: ''{0}''",
						project.getName());
				log.fine(UserToolkit.getDetailedErrorMessage(t,
								UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
			return false;
		}
	}

	/**
	 * Only a LogProcessStatus needs done, and the wrapper built in monitor is always one.
	 */
	private void finalizeLog(ProcessStatus statusWrapper) {
		if (statusWrapper instanceof LogProcessStatus) {
			((LogProcessStatus) statusWrapper).done();
		}
	}

	private HTMLReporter.ModelRunSummary writeReport(ProcessStatus statusWrapper, Project proj,
			OfflineDataSet dSet) throws Exception {
		// The cast holds because monitor always passes its LogProcessStatus wrapper here.
		String logFile = ((LogProcessStatus) statusWrapper).getLogFile();
		HTMLReporter htmlReporter = HTMLReporter
				.getOfflineMonitorReporterInstance(proj, dSet, logFile);
		htmlReporter.setProcessStatus(null);

		HTMLReporter.ModelRunSummary ms;
		try {
			ms = htmlReporter.writeModelOfflineMonitoringSummary(dSet);
		} finally {
			// The reporter is closed even when writing the summary throws, and the exception still
			// reaches monitor.
			htmlReporter.close();
		}
		
		return ms;
	}

}
