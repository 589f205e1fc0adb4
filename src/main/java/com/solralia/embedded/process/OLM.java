package com.solralia.embedded.process;

import com.solralia.core.BeliefEvent;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStorage;
import com.solralia.core.datastore.EventStorage;
import com.solralia.embedded.project.EProject;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.gui.utils.ProcessStatus.STATUS_MSG_TYPE;
import com.solralia.licensing.LicenseManager;
import com.solralia.model.HTMLReporter;
import com.solralia.project.bnet.BNet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.OnlineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.LogProcessStatus;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.jdbc.ConnectionFactory;
import oracle.cha.server.EventPublisher;
import oracle.cha.target.Model;

/**
 * Runs online monitoring for one project per call. Both monitor methods are synchronized, so the
 * calling thread already holds the lock on this when it calls this.wait. Each wait releases that
 * lock, so another synchronized call on the same instance can run while the loop is idle.
 */
public class OLM {

	private static final Logger log = Logger.getLogger(OLM.class.getName());

	/**
	 * Used only when the caller passes zero or a negative interval.
	 */
	final static long DEF_WAIT_INTERVAL = 1000; // wait for a 1 second when no data
												// is available
	private String reportFile = "";

	/**
	 * Holds the path from the last run that wrote a report; a run without a report leaves the
	 * previous value.
	 */
	public String getReportFilePath() {
		return this.reportFile;
	}

	/**
	 * Starts online monitoring (fault detection/fault diagnosis/prognosis) for a <code>Model Project</code>. This is a blocking call that
	 * returns when the monitoring process ends or an Exception is thrown.
	 * 
	 * @param controller a <code>ProcessControl</code> object that can be used to control the monitoring process
	 * @param status a <code>ProcessStatus</code> object that can be used to track the monitoring process and access errors should such errors occur.
	 * @param proj a <code>EProject</code> object representing the <code>Model Project</code> being monitored.
	 * @param enableDynCalibration <code>boolean</code>, not supported yet in embedded API. Should be set to false.
	 * @param noDataWaitInterval <code>long</code>, the duration in milli-sec the monitor waits whenever no new data point is available.
	 *            If the monitored data set continues to grow, the subsequent data points are picked-up and processed.
	 * @return <code>boolean</code> - true if the monitoring completed without Exception.
	 */
	public synchronized boolean monitor(ProcessControl controller, ProcessStatus status, EProject proj, boolean enableDynCalibration,
			long noDataWaitInterval)
			throws Throwable {
		// A null data set name makes the other overload use the first Online DataSet.
		return monitor(controller, status, proj, null, enableDynCalibration, noDataWaitInterval);
	}

	/**
	 * Starts online monitoring (fault detection/fault diagnosis/prognosis) for a <code>Model Project</code>. This is a blocking call that
	 * returns when the monitoring process ends or an Exception is thrown.
	 * 
	 * @param controller a <code>ProcessControl</code> object that can be used to control the monitoring process
	 * @param status a <code>ProcessStatus</code> object that can be used to track the monitoring process and access errors should such errors occur.
	 * @param proj a <code>EProject</code> object representing the <code>Model Project</code> being monitored.
	 * @param onlineDataSet <code>String</code> representing the name of the <code>Online DataSet</code>. If <code>null</code> then the first <code>Online DataSet</code> defined for the project is used by default.
	 * @param enableDynCalibration <code>boolean</code>, not supported yet in embedded API. Should be set to false.
	 * @param noDataWaitInterval <code>long</code>, the duration in milli-sec the monitor waits whenever no new data point is available.
	 *            If the monitored data set continues to grow, the subsequent data points are picked-up and processed.
	 * @return <code>boolean</code> - true if the monitoring completed without Exception.
	 */
	public synchronized boolean monitor(ProcessControl controller, ProcessStatus status, EProject proj, String onlineDataSet, boolean enableDynCalibration,
			long noDataWaitInterval)
			throws Throwable {
		// //////////////////////////////////////////////////////////////
		// Variable and capability setup
		// //////////////////////////////////////////////////////////////
		if (proj == null) {
			// Argument checks come before any resource is acquired, so failing here needs no
			// cleanup.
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
		// Read once per run; the remaining session time is checked again on every loop pass.
		boolean trialware = LicenseManager.getLicenseManager().getLicense().isTrialware();

		// For example, 0 or -5 gives 1000 ms, and 250 gives 250 ms.
		long waitInterval = (noDataWaitInterval <= 0 ? DEF_WAIT_INTERVAL : noDataWaitInterval);
		// Variable initialization
		boolean dSetMngrClosingRequired = false;
		// These flags tell the finally block which steps succeeded. Each is set only after its
		// step completes, so cleanup never undoes a step that did not happen.
		boolean monitoringStopRequired = false;
		// Starts true because finalizeLog does nothing unless the wrapper is a LogProcessStatus.
		boolean logCloseRequired = true;
		Project project = proj.getProject();
		// Fixed for the whole run: prognosis runs on each observation only if prognostic models
		// exist now.
		boolean prognosisEnabled = !project.getProgModelManager().getElements().isEmpty();
		// //////////////////////////////////////////////////////////////
		// Setup the status monitoring object(s)
		// //////////////////////////////////////////////////////////////
		ProcessStatus statusWrapper = status;
		// Create a logging wrapper around the passed-in status object if the controller
		// requests an HTML report
		if (controller.isHtmlReportReq()) {
			// writeReport casts the wrapper to LogProcessStatus. It works only if isHtmlReportReq
			// also returned true here.
			statusWrapper = new LogProcessStatus(project.getProjectSettings(), status, project.getName());
		}

		// //////////////////////////////////////////////////////////////
		// Project Verification
		// //////////////////////////////////////////////////////////////
		try {
			// Verification runs before the data set or a connection is touched, so rethrowing
			// needs no cleanup.
			project.verify();
		} catch (VerifyException ex) {
			statusWrapper.appendln(STATUS_MSG_TYPE.INFO, UserToolkit.getDetailedErrorMessage(ex));

			if (log.isLoggable(Level.FINE)) {
				log.log(Level.FINE, "Error in verification: ''{0}''", project.getName());
				log.fine(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}

			throw ex;
		}

		// //////////////////////////////////////////////////////////////
		// Setup OnlineDataSets, tag bindings etc.
		// //////////////////////////////////////////////////////////////
		OnlineDataSetManager dSetMngr = project.getOnlineDataSetManager();
		ArrayList<OnlineDataSet> dSets = dSetMngr.getElements();
		// With no data set there is nothing to select, so monitoring cannot start.
		if (dSets.isEmpty()) { // No datasets defined
			String str = "Project '" + project.getName() + "' does not define an Online DataSet";
			statusWrapper.appendln(STATUS_MSG_TYPE.INFO, str);
			throw new Exception(str);
		} else {
			// A manager left open is closed before this run reopens it. If that close fails, the
			// start is aborted and nothing else has been acquired.
			if (dSetMngr.isOpen()) {
				try {
					dSetMngr.close();
				} catch (Exception closeEx) {
					statusWrapper.appendln(STATUS_MSG_TYPE.INFO, "Unable to start monitoring for project '" + project.getName() + "'");
					statusWrapper.appendln(STATUS_MSG_TYPE.INFO, "Try again later.  Data set manager is currently busy");
					statusWrapper.appendln(STATUS_MSG_TYPE.INFO, UserToolkit.getDetailedErrorMessage(closeEx));

					if (log.isLoggable(Level.FINE)) {
						log.log(Level.FINE, "Unable to start monitoring for project: ''{0}''", project.getName());
						log.fine(UserToolkit.getDetailedErrorMessage(closeEx, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}

					throw closeEx;
				}
			}
			// Select the requested data set, defaulting to the first one
			OnlineDataSet selDSet = dSets.get(0);
			// A name match ignores case and the first match wins. An unknown name silently keeps
			// the first data set.
			if (!UserToolkit.isNullOrEmpty(onlineDataSet)) {
				for (OnlineDataSet dset : dSets) {
					if (dset.getName().equalsIgnoreCase(onlineDataSet)) {
						selDSet = dset;
						break;
					}
				}
			}
			// The selected and the monitored data set are always the same one.
			dSetMngr.setSelectedDataSet(selDSet);
			dSetMngr.setMonitoringDataSet(selDSet);
			ArrayList<OnlineDataSet> selectedDataSets = new ArrayList<OnlineDataSet>();
			selectedDataSets.add(dSetMngr.getSelectedDataSet());

			// Check for tag - binding warnings
			String bindingWarnings = project.getObsTagBindingWarnings(selectedDataSets);
			// Rebinding is tried once. Only warnings that remain after it abort the start.
			if (!bindingWarnings.equals("")) {
				// Rebinding
				selDSet.autoBindTags(project.getObsTagManager().getElements());
				bindingWarnings = project.getObsTagBindingWarnings(selectedDataSets);

			}
			// Check for any remaining binding warnings
			if (!bindingWarnings.equals("")) {
				// There are still issues with tag rebinding
				statusWrapper.appendln(STATUS_MSG_TYPE.INFO, "Unable to start monitoring for project '" + project.getName() + "'");
				statusWrapper.appendln(STATUS_MSG_TYPE.INFO, bindingWarnings);
				throw new Exception(bindingWarnings);
			}

		}

		// //////////////////////////////////////////////////////////////
		// Project Settings
		// //////////////////////////////////////////////////////////////
		project.getProjectSettings().setDisplayAlarms(false);
		// These display and report settings are changed on the project itself and are not restored
		// when monitoring ends.
		project.getProjectSettings().setDisplayDecisions(false);
		// Disabling all plots
		project.getProjectSettings().setIncludePlotInReport(false);
		// Only alarm plots are included in reports
		project.getProjectSettings().setIncludeOnlyAlarmPlotInReport(true);
		// Keeps the first failure only. Later cleanup errors are reported but never replace it.
		Throwable throwableSaved = null;
		Connection conn = null;
		try {
			// This connection serves only the setup steps. It is committed and closed before the
			// loop, which opens its own connection per observation.
			conn = ConnectionFactory.getInstance().getConnection(true);
			Model.setConnectionForProject(project.getName(), conn);
			statusWrapper.appendln("Opening data set...");
			dSetMngr.open();
			dSetMngrClosingRequired = true;
			project.getCorrModelManager().setInputSignalOrder(dSetMngr.getObsTagOrder());
			statusWrapper.appendln("Monitoring started...");
			project.monitoringStarted();
			monitoringStopRequired = true;
			// flushDataAndEventsToStore skips all flushing while the store is suspending. Clearing
			// the flag lets a pause flush buffered results.
			project.getDataStore().setSuspending(false);
			// Notify that monitoring has just started
			controller.started();
			conn.commit();

			try {
				conn.close();
			} catch (SQLException e) {
				log.log(Level.WARNING, e.toString(), e);
			}

			// ////////////////////////////////////////////////////////////////////
			// Main Monitoring Loop
			// ////////////////////////////////////////////////////////////////////
			boolean sessionTimedOut = false;
			// The status object decides when the loop ends. An empty data set only causes waiting.
			while (statusWrapper.isProcessRequired()) {
				// Handle pause/resume
				long pause = controller.pause();
				// A negative value means no pause. Because Object.wait(0) waits until notified, a
				// value of 0 blocks until a notify or an interrupt.
				if (pause > -1) {
					statusWrapper.appendln("Monitoring paused for '" + project.getName() + "'...");
					// Buffered results are written before the thread goes idle. A runtime error
					// from this call is not caught per observation and ends the whole run.
					flushDataAndEventsToStore(project, statusWrapper);
					// An interrupt is swallowed and the loop continues. The interrupt flag is left
					// cleared.
					try {
						this.wait(pause);
					} catch (IllegalMonitorStateException ex) {
						// Ignore for now
					} catch (InterruptedException e) {
						// ignore for now
					}
					statusWrapper.appendln("Monitoring resumed for '" + project.getName() + "'...");
				}
				// Check for trialware session timeout
				if (trialware) {
					// Checked before each fetch. Breaking still goes on to the report step and
					// returns true.
					sessionTimedOut = LicenseManager.getLicenseManager().getLicense().getSessionTimeRemainingMS() <= 0;
					if (sessionTimedOut) {
						// Time has run out
						statusWrapper.appendln(String.format("Aborting monitoring for '%s'. Session timeout due to licensing restrictions.",
								project.getName()));
						break;
					}
				}
				// Null means no point is available yet. It does not mean the data set has ended.
				DataPoint obs = dSetMngr.getNextObs();
				if (obs == null) {
					// No data available
					try {
						// pause for a while
						if (log.isLoggable(Level.FINEST)) {
							log.finest(String.format("No data. Waiting for %d ms", waitInterval));
						}
						// Polls at the configured interval until a point arrives.
						this.wait(waitInterval);
					} catch (IllegalMonitorStateException ex) {
						// Ignore for now
					} catch (InterruptedException e) {
						// Keep the interrupt status and end the monitoring loop
						Thread.currentThread().interrupt();
						break;
					}
					// Skip to processing of next data point
					continue;
				}

				// ///////////////////////////////////////////////////////////
				// Validation of the latest data point and related activities
				// ///////////////////////////////////////////////////////////
				try {
					// One connection per observation. It is committed on success and always closed
					// in the finally below.
					conn = ConnectionFactory.getInstance().getConnection(true);
					Model.setConnectionForProject(project.getName(), conn);

					project.getCorrModelManager().validate(obs, statusWrapper, /* enableDynCalibration */false, /*
																																						 * notifyObservers
																																						 */false);

					// We always enable fault diagnosis
					project.getDecisionExpertManager().validate(obs, statusWrapper, /* notifyObservers */false);
					// Decision events are published before the commit below. They are not
					// withdrawn if the commit fails.
					publishDecisionEvents(project.getDecisionExpertManager().getBNet());
					if (prognosisEnabled) {
						project.getProgModelManager()
								.prognose(obs, statusWrapper, /* enableAutoStart */false, /* enableDynamicCals */true, /* enableRUL */false, /*
																																																										 * enableEstimates
																																																										 */false);
					}
					// End of this iteration. Committing changes
					conn.commit();
				} catch (Throwable obsValidationEx) {
					// A failing observation is reported and skipped. Because Throwable is caught,
					// even Errors do not stop the loop.
					statusWrapper.appendln("Error in validation '" + project.getName() + "'");
					statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(obsValidationEx));

					log.log(Level.WARNING, "Error in validation: ''{0}''", project.getName());
					log.warning(UserToolkit.getDetailedErrorMessage(obsValidationEx, UserToolkit.ERROR_DETAILS.STACK_TRACE));

				} finally {
					// After this the controller is told about the observation whether or not
					// validation succeeded.
					closeConnection(conn);
				}
				// Notify the controller that an observation has been processed


				controller.obsReturned();
			}

			// Writing report as needed
			if (controller.isHtmlReportReq()) {
				// Monitoring is stopped and the log finalized before the report is written, since
				// the report reads the log file. A failed stop leaves the flag set so the finally
				// block tries again.
				monitoringStopRequired = !stopMonitoring(project, statusWrapper);
				finalizeLog(statusWrapper);
				logCloseRequired = false;
				// The log was already finalized above, and the cleared flag stops the finally
				// block from doing it twice.
				this.reportFile = writeReport(statusWrapper, project);
				statusWrapper.appendln("Monitoring report generated at - " + this.reportFile);
			}

			// Returning here still runs the finally block. Cleanup errors after a normal end are
			// then only reported and never thrown, because the return value is already set.
			return true;
		} catch (Throwable t) {
			// The failure is held, not rethrown, so all cleanup runs first.
			throwableSaved = t;
			statusWrapper.appendln("Monitoring error for project: '" + project.getName() + "'");
			statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));

			if (log.isLoggable(Level.FINE)) {
				log.log(Level.FINE, "Monitoring error for project: ''{0}''", project.getName());
				log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
		} finally {
			// Closing all services as needed
			if (monitoringStopRequired) {
				// Cleanup order is stop, data set close, data store close, log finalize, then
				// connection close. Each step reports its own failure and the next one still runs.
				stopMonitoring(project, statusWrapper);
			}

			if (dSetMngrClosingRequired) {
				try {
					dSetMngr.close();
				} catch (Throwable t) {
					if (throwableSaved == null) {
						throwableSaved = t;
					}
					statusWrapper.appendln("Error closing online data set for: '" + project.getName() + "'");
					statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));

					if (log.isLoggable(Level.FINE)) {
						log.log(Level.FINE, "Error closing online data set for: ''{0}''", project.getName());
						log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}
				}
			}
			try {
				// Runs even if the store was never used in this run.
				project.getDataStore().close();
			} catch (Throwable t) {
				if (throwableSaved == null) {
					throwableSaved = t;
				}
				statusWrapper.appendln("Error closing data store for: '" + project.getName() + "'");
				statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));

				if (log.isLoggable(Level.FINE)) {
					log.log(Level.FINE, "Error closing data store for: ''{0}''", project.getName());
					log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
			}
			if (logCloseRequired) {
				finalizeLog(statusWrapper);
			}
			// This may be a connection that is already closed. Under JDBC, closing a closed
			// connection has no effect.
			closeConnection(conn);
		}
		// Rethrows the first failure seen in the main block or in cleanup.
		if (throwableSaved != null) {
			throw throwableSaved;
		}
		return false;
	}

	/**
	 * Private utility method to stop the monitoring service
	 * @param project the monitored <code>Model Project</code>
	 * @param statusWrapper a <code>ProcessStatus</code> object that can be used to track the monitoring process and access errors should such errors occur
	 * @return true if monitoring was stopped without error
	 */
	private boolean stopMonitoring(Project project, ProcessStatus statusWrapper) {
		// Never throws. A false result lets the caller retry the stop.
		try {
			project.monitoringStopped();
			return true;
		} catch (Throwable t) {
			statusWrapper.appendln("Error stopping monitoring for: '" + project.getName() + "'");
			statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(t));

			log.log(Level.WARNING, "Error stopping monitoring for: ''{0}''", project.getName());
			log.warning(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
		}
		return false;

	}

	/**
	 * Private utility method to finalize the log
	 * @param statusWrapper a <code>ProcessStatus</code> object that can be used to track the monitoring process and access errors should such errors occur
	 */
	private void finalizeLog(ProcessStatus statusWrapper) {
		// Does nothing for a plain status object, so it can be called on any wrapper.
		if (statusWrapper instanceof LogProcessStatus) {
			((LogProcessStatus) statusWrapper).done();
		}
	}

	/**
	 * The wrapper must be a LogProcessStatus, or the cast throws ClassCastException.
	 */
	private String writeReport(ProcessStatus statusWrapper, Project proj) throws Exception {
		// Generating web report

		String logFile = ((LogProcessStatus) statusWrapper).getLogFile();
		HTMLReporter htmlReporter = HTMLReporter.getMonitorReporterInstance(proj, logFile);
		// Start writing the report

		htmlReporter.setProcessStatus(null); // Disabling process status monitoring for the time being

		// Returns the summary file name, which becomes the reported path.
		HTMLReporter.ModelRunSummary ms;
		try {
			ms = htmlReporter.writeModelMonitoringSummary();
		} finally {
			htmlReporter.close();
		}

		return ms.reportFileName;
	}


	/**
	 * Private utility method to flush prediction and diagnosis results to the datastore
	 * @param project the monitored <code>Model Project</code>
	 * @param statusWrapper a <code>ProcessStatus</code> object that can be used to track the monitoring process and access errors should such errors occur
	 */
	private void flushDataAndEventsToStore(Project project, ProcessStatus statusWrapper) {
		// ////////////////////////////////////////////////////////////
		// Flushing Buffered Data
		// ///////////////////////////////////////////////////////////
		if (project.getDataStore().isSuspending()) {
			// Nothing is flushed while the store is suspending.
			return;
		}

		// Individual Fault Detectors
		for (CorrelationModel cm : project.getCorrModelManager().getElements()) {
			// For each correlation model, every enabled phase flushes fault events, filter events
			// and phase data, then the model flushes its phase change events. Project-level stores
			// follow. A missing store is skipped. Only DStoreException is caught, so one failed
			// flush does not stop the rest.
			for (Phase p : cm.getPhaseManager().getEnabledPhases()) {
				EventStorage es = p.getFaultDetManager().getFaultEventStorage();
				if (es != null) {
					try {
						es.flush();
					} catch (DStoreException faultEventFlushEx) {
						if (statusWrapper != null) {
							statusWrapper.appendln("Unable to flush fault detector events to the event store.");
							statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(faultEventFlushEx));
						}
						if (log.isLoggable(Level.FINE)) {
							log.fine(UserToolkit.getDetailedErrorMessage(faultEventFlushEx));
							log.fine(UserToolkit.getDetailedErrorMessage(faultEventFlushEx, UserToolkit.ERROR_DETAILS.STACK_TRACE));
						}
					}

				}

				// The same variable is reused for the filter store. The null check applies to this
				// new value.
				es = p.getDynamicDataFilterManager().getDynamicDataFilterEventStorage();
				if (es != null) {
					try {
						es.flush();
					} catch (DStoreException filterEventFlushEx) {
						if (statusWrapper != null) {
							statusWrapper.appendln("Unable to flush dynamic data filtering events to the event store.");
							statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(filterEventFlushEx));
						}
						if (log.isLoggable(Level.FINE)) {
							log.fine(UserToolkit.getDetailedErrorMessage(filterEventFlushEx));
							log.fine(UserToolkit.getDetailedErrorMessage(filterEventFlushEx, UserToolkit.ERROR_DETAILS.STACK_TRACE));
						}
					}
				}

				// Phase data is flushed after both event stores of the phase.
				DataStorage ds = p.getPhaseDataStorage();
				if (ds != null) {
					try {
						ds.flush();
					} catch (DStoreException phaseDataFlushEx) {
						if (statusWrapper != null) {
							statusWrapper.appendln("Unable to flush data for phase: " + p.getName());
							statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(phaseDataFlushEx));
						}
						if (log.isLoggable(Level.FINE)) {
							log.fine(UserToolkit.getDetailedErrorMessage(phaseDataFlushEx));
							log.fine(UserToolkit.getDetailedErrorMessage(phaseDataFlushEx, UserToolkit.ERROR_DETAILS.STACK_TRACE));
						}
					}
				}
			}

			// Phase Manager
			EventStorage es = cm.getPhaseManager().getPhaseEventStorage();
			if (es != null) {
				try {
					es.flush();
				} catch (DStoreException phaseChangeEventFlushEx) {
					if (statusWrapper != null) {
						statusWrapper.appendln("Unable to flush phase change events to the event store.");
						statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(phaseChangeEventFlushEx));
					}
					if (log.isLoggable(Level.FINE)) {
						log.fine(UserToolkit.getDetailedErrorMessage(phaseChangeEventFlushEx));
						log.fine(UserToolkit.getDetailedErrorMessage(phaseChangeEventFlushEx, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}
				}
			}
		}


		// Fault Diagnosis Events
		EventStorage es = project.getDecisionExpertManager().getDecisionEventStorage();
		// Diagnosis, RUL and prognostic stores are flushed once per call, after all correlation
		// models.
		if (es != null) {
			try {
				es.flush();
			} catch (DStoreException diagnosticEventFlushEx) {
				if (statusWrapper != null) {
					statusWrapper.appendln("Unable to flush fault diagnosis events to the event store.");
					statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(diagnosticEventFlushEx));
				}
				if (log.isLoggable(Level.FINE)) {
					log.fine(UserToolkit.getDetailedErrorMessage(diagnosticEventFlushEx));
					log.fine(UserToolkit.getDetailedErrorMessage(diagnosticEventFlushEx, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
			}
		}

		// RUL Events
		es = project.getProgModelManager().getFaultDetManager().getFaultEventStorage();
		if (es != null) {
			try {
				es.flush();
			} catch (DStoreException faultEventFlushEx) {
				if (statusWrapper != null) {
					statusWrapper.appendln("Unable to flush RUL fault events to the event store.");
					statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(faultEventFlushEx));
				}
				if (log.isLoggable(Level.FINE)) {
					log.fine(UserToolkit.getDetailedErrorMessage(faultEventFlushEx));
					log.fine(UserToolkit.getDetailedErrorMessage(faultEventFlushEx, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
			}
		}

		// Prognostic data
		DataStorage ds = project.getProgModelManager().getPrognosticDataStorage();
		if (ds != null) {
			try {
				ds.flush();
			} catch (DStoreException prognosticDataFlushEx) {
				if (statusWrapper != null) {
					statusWrapper.appendln("Unable to flush prognostic data");
					statusWrapper.appendln(UserToolkit.getDetailedErrorMessage(prognosticDataFlushEx));
				}
				if (log.isLoggable(Level.FINE)) {
					log.fine(UserToolkit.getDetailedErrorMessage(prognosticDataFlushEx));
					log.fine(UserToolkit.getDetailedErrorMessage(prognosticDataFlushEx, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
			}
		}

	}

	/**
	 * Closes the given connection, logging any error
	 * 
	 */
	private void closeConnection(Connection conn) {
		// Null is allowed. A close failure is logged only, so the surrounding cleanup goes on.
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				log.log(Level.WARNING, e.toString(), e);
			}
		}
	}

	private void publishDecisionEvents(BNet bNet) {
		// Publishes the belief events from the latest decision validation, once for each
		// observation.
		for (BeliefEvent bEvent : bNet.getLastEvents()) {
			EventPublisher.putEventRequest(bEvent);
		}
	}

}
