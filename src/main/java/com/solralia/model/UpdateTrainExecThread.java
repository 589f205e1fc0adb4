/*
 * Updates correlation-model calibration for the phases of the given training data sets. run()
 * prepares: it disables every other enabled phase, builds one cache data set per training set,
 * opens the offline data set manager and sets the input signal order, and on failure undoes this
 * and calls back with error true instead of calling super.run(). urun() feeds observations to the
 * good-data update, reduces, trains in four stages, updates prognostic models and copies
 * calibration data, rolling the project back if it fails or stops after its first history
 * snapshot. The flags dSetMngrClosingRequired, trainStoppingRequired and phaseReEnableRequired
 * mark cleanup still due, so each cleanup step runs once.
 */
package com.solralia.model;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.datastore.CalibrationObsDataSet;
import com.solralia.datastore.DummyCalibrationObsReader;
import com.solralia.datastore.PhaseDataStoreObsReader;
import com.solralia.gui.StatusPanel;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.StreamBinding;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.UserThread;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateTrainExecThread extends UserThread {

	private static final Logger log = Logger.getLogger(UpdateTrainExecThread.class.getName());

	Project project;

	TrainProcessStatus statusReporter;

	/**
	 * Set true only at the very end of a complete urun; it picks the final status message and the
	 * error flag passed to the callback.
	 */
	boolean trainingSuccessful = false;

	/**
	 * True while the offline data set manager has been opened here and not yet closed; a failed
	 * close leaves it true.
	 */
	boolean dSetMngrClosingRequired = false;

	/**
	 * True between project.calibrationStarted() and a successful project.calibrationStopped().
	 */
	boolean trainStoppingRequired = false;

	String trainingErrorLogString = "";

	/**
	 * Written by CallBackForProgCalibUpdate and read by waitForProgCalibUpdate under this object's
	 * lock.
	 */
	boolean doneProgUpdate = false;

	boolean doneProgUpdateWithErr = false;

	ThreadCallBack callBack;

	ArrayList<OfflineDataSet> trainDSets;

	EncodingFormatter tFormatter = null;

	/**
	 * Enabled phases that are not being updated; they are disabled for the run and re-enabled
	 * afterwards.
	 */
	ArrayList<Phase> tmpDisabledPhases = new ArrayList<Phase>();

	/**
	 * True while the phases in tmpDisabledPhases are disabled and still need re-enabling.
	 */
	boolean phaseReEnableRequired = false;

	StatusPanel statusPanel;

	public UpdateTrainExecThread(Project model, ArrayList<OfflineDataSet> trainDSets, StatusPanel status, ThreadCallBack cb) {
		super();
		project = model;
		this.trainDSets = trainDSets;
		statusReporter = new TrainProcessStatus(status);
		callBack = cb;
		this.statusPanel = status;
		try {
			// If the formatter cannot be created, tFormatter stays null; it is used only for
			// timestamped status messages.
			tFormatter = EncodingFormatter.newInstance(model.getProjectSettings().getGMTDateFormatName());
		} catch (Exception ignore) {
		}
	}

	public ArrayList<Phase> getTmpDisabledPhases() {
		// Returns a copy, so callers cannot alter the list that this thread iterates.
		return tmpDisabledPhases == null ? new ArrayList<Phase>() : new ArrayList<Phase>(tmpDisabledPhases);
	}

	@Override
	public void run() {
		// warn if the adaptive calibration tool box is missing
		if (!RunPHM.isDynCalibrationEnabled()) {
			if (log.isLoggable(Level.SEVERE)) {
				log.severe("Cannot perform calibration update. Adaptive model calibration tool box is not installed....");
			}
		}
		
		OfflineDataSetManager dSetMngr = project.getOfflineDataSetManager();
		// collect the phases whose calibration is updated
		Phase pTmp = null;

		// Starts from every enabled phase of every correlation model; the next loop removes the
		// phases being updated, leaving those to disable.
		tmpDisabledPhases = new ArrayList<Phase>();
		for (CorrelationModel cm : project.getCorrModelManager().getElements()) {
			tmpDisabledPhases.addAll(cm.getPhaseManager().getEnabledPhases());
		}

		StringBuilder buffer = new StringBuilder();

		for (OfflineDataSet dSet : trainDSets) {
			pTmp = ((CalibrationObsDataSet) dSet).getPhase();
			// Each updated phase is listed as model name, colon, phase name, one per line.
			buffer.append(UserToolkit.getParent(CorrelationModel.class, pTmp).getName()).append(":").append(pTmp.getName()).append("\n");
			// remove the phase from temp phases to be disabled
			tmpDisabledPhases.remove(pTmp);
		}

		try {
			statusReporter.appendln("\nCalibration will be updated for the following phases...");
			statusReporter.appendln("\n" + buffer.toString());
			buffer = null;
			// disable all the phases that are not
			// being updated
			if (tmpDisabledPhases.size() > 0) {
				statusReporter.appendln("\nCalibration will not be updated for the other phases...");
				// Set before any phase is disabled, so a failure partway through the loop still
				// re-enables them through reEnableTmpDisabledPhases in the catch.
				phaseReEnableRequired = true;
				for (Phase p : tmpDisabledPhases) {
					p.setEnabled(false);
					RunPHM.runphm.projectChanged(p);
				}
			}

			// verify the validity of
			// charts and check if extrapolation is
			// required
			project.verifyForCorrelationModels();

			// make cache copies of the selected
			// dSets
			ArrayList<OfflineDataSet> cacheDSets = new ArrayList<OfflineDataSet>();
			statusPanel.appendln("\nCreating the update calibration data...");
			// Each cache set gets two readers: a PhaseDataStoreObsReader bound to the correlation
			// model's observed signals, and a DummyCalibrationObsReader bound to the streams that
			// UserToolkit.differ returns for all project tags against those signals.
			for (OfflineDataSet dSet : trainDSets) {

				// cache the original dSet plot data
				Plot.cachePlotData(project, dSet, false, false);

				CalibrationObsDataSet trainObsDSet = (CalibrationObsDataSet) dSet;
				Phase phase = trainObsDSet.getPhase();
				CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, phase);
				CalibrationObsDataSet cacheDSet = new CalibrationObsDataSet(phase);
				cacheDSet.setName("Update Calibration Set_" + phase);
				PhaseDataStoreObsReader reader = new PhaseDataStoreObsReader(trainObsDSet);
				reader.setName("Update Calibration Reader");
				cacheDSet.addElement(reader);
				ArrayList<DataStream> streams = new ArrayList<DataStream>();
				ArrayList<StreamBinding> streamBindings = new ArrayList<StreamBinding>();
				for (ObservedSignal obsSig : corrModel.getObsSignalManager().getElements()) {
					// Each tag serves as both the stream and the ObservedTag of its binding, so it
					// is bound to itself.
					streamBindings.add(new StreamBinding(obsSig.getTag(), (ObservedTag) obsSig.getTag()));
					streams.add(obsSig.getTag());
				}
				cacheDSet.setStreamBindings(streamBindings, reader);
				DummyCalibrationObsReader dummyReader = new DummyCalibrationObsReader(reader);
				dummyReader.setName("Dummy Cache Reader");
				cacheDSet.addElement(dummyReader);
				ArrayList<DataStream> allStreams = new ArrayList<DataStream>(project.getObsTagManager().getElements());
				ArrayList<DataStream> dummyStreams = UserToolkit.differ(allStreams, streams);
				ArrayList<StreamBinding> dummyStreamBindings = new ArrayList<StreamBinding>();
				for (DataStream dummyStream : dummyStreams) {
					dummyStreamBindings.add(new StreamBinding(dummyStream, (ObservedTag) dummyStream));
				}
				cacheDSet.setStreamBindings(dummyStreamBindings, dummyReader);
				cacheDSets.add(cacheDSet);
			}

			// activate the data
			// sources
			statusReporter.appendln("\nOpening the calibration data sets...");
			// The busy check comes before the manager's selection is replaced, so an open manager
			// keeps its data sets.
			if (dSetMngr.isOpen()) {
				throw new Exception("Try again later.  Data set manager is currently busy...");
			}

			dSetMngr.setSelectedDataSets(new ArrayList<OfflineDataSet>(cacheDSets));

			// check for warning in
			// obstag bindings again
			String bindingWarnings = project.getObsTagBindingWarnings(dSetMngr.getSelectedDataSets());
			// Any non-empty warning text aborts preparation through the catch below.
			if (!bindingWarnings.equals("")) {
				throw new Exception(bindingWarnings);
			}

			dSetMngr.open();
			// Set right after open so that any later failure in this block closes the manager.
			dSetMngrClosingRequired = true;
			// renew each cacheDSet
			// data store
			// references
			for (OfflineDataSet ds : cacheDSets) {
				// Only PhaseDataStoreObsReader instances have their data store references renewed;
				// the dummy readers are left as they are.
				for (OfflineDataReader dr : ds.getElements()) {
					if (dr instanceof PhaseDataStoreObsReader) {
						((PhaseDataStoreObsReader) dr).initDataStoreRef();
					}
				}
			}

			// sets the correlation
			// models signal order
			statusReporter.appendln("\nSetting the input signal order...");
			CorrelationModelManager corrModelMngr = project.getCorrModelManager();
			// The signal order comes from the manager after it has been opened with the cache
			// sets.
			corrModelMngr.setInputSignalOrder(dSetMngr.getObsTagOrder());
		} catch (Throwable t) {
			// On any failure: close the manager if it was opened, re-enable phases, report,
			// unregister the thread and call back with error true, returning so super.run() is
			// never reached.
			if (dSetMngrClosingRequired) {
				statusReporter.appendln("Closing data sets...");
				try {
					dSetMngr.close();
					dSetMngrClosingRequired = false;
				} catch (Throwable th) {
					// ignore
				} finally {
					statusReporter.appendln("Closed data sets");
				}
			}
			reEnableTmpDisabledPhases();
			statusReporter.appendln(UserToolkit.getDetailedErrorMessage(t));
			RunPHM.runphm.getThreadReg().stopping(this);
			if (callBack != null) {
				callBack.doneRunningThread(true);
			}
			return;
		}
		super.run();
	}

	@Override
	public void urun() {

		OfflineDataSetManager dSetMngr = project.getOfflineDataSetManager();
		boolean storeRollBackReq = false;
		// The identifier from before any change; finally rolls the project history back to it.
		long rollBackID = project.getIdentifier();
		try {

			statusReporter.appendln("\nStarting to update the correlation models...");
			if (isStopping()) {
				return;
			}

			// 1. reset the data store suspending flag
			DataStore dStore = project.getDataStore();
			dStore.setSuspending(false);
			// 1.b make a temp history for current project
			project.makeHistoryForCurrentProject(new File(ApplicOptions.getDefaultTmpDir()));
			// Set once the first history snapshot exists and cleared only after full success, so a
			// throw or an isStopping return from here on triggers rollback; for example a stop
			// seen after trainOnePassObs returns with this true and trainingSuccessful false, so
			// finally prints ABORTED and rolls back.
			storeRollBackReq = true;
			// set trainingstopping required to
			// true so that the safe shutdown might work properly
			project.calibrationStarted();
			// Tells finally to call calibrationStopped if the method is left before step 11.
			trainStoppingRequired = true;

			if (isStopping()) {
				return;
			}

			// 4. Starts model update
			statusReporter.appendln("\nStarting to update the calibration data...");
			CorrelationModelManager corrModelMngr = project.getCorrModelManager();
			corrModelMngr.startUpdatingGoodData(statusReporter);
			try {
				// A null observation ends the loop only when isEndOfData is true; otherwise the
				// manager is polled again, and each non-null point goes to updateGoodData.
				while (true) {
					if (isStopping()) {
						return;
					}

					DataPoint dPt = dSetMngr.getNextObs();

					if (dPt == null) {
						if (dSetMngr.isEndOfDataSet()) {
						}
						if (dSetMngr.isEndOfData()) {
							break;
						}
					} else {
						corrModelMngr.updateGoodData(dPt, statusReporter);
					}
				}
			} finally {
				// Runs even when the loop returns on a stop or throws, so good-data updating is
				// always closed once it was started.
				corrModelMngr.stopUpdatingGoodData(statusReporter);
			}

			statusReporter.appendln("\nUpdate successful.");

			if (isStopping()) {
				return;
			}

			project.makeHistoryForCurrentProject(new File(ApplicOptions.getDefaultTmpDir()));
			// 6. reduced data
			statusReporter.appendln("\nStarting to collect the reduced data...");
			corrModelMngr.reduce(statusReporter);
			statusReporter.appendln("\nReduced data collection was successful.");

			if (isStopping()) {
				return;
			}

			// 7. train with obs
			statusReporter.appendln("\nStarting one-pass calibration with observations...");
			corrModelMngr.trainOnePassObs(statusReporter);

			if (isStopping()) {
				return;
			}

			// 8. train with obs
			statusReporter.appendln("\nStarting multi-pass calibration with observations...");
			corrModelMngr.trainMultiPassObs(statusReporter);

			if (isStopping()) {
				return;
			}

			// 9. train with residual
			statusReporter.appendln("\nStarting one-pass calibration with predictions and residuals...");
			corrModelMngr.trainOnePassPredRes(statusReporter);

			if (isStopping()) {
				return;
			}

			// 10. train with residual
			statusReporter.appendln("\nStarting multi-pass calibration with predictions and residual...");
			corrModelMngr.trainMultiPassPredRes(statusReporter);

			if (isStopping()) {
				return;
			}

			// 11. finalize the calibration.
			statusReporter.appendln("\nFinalizing calibration...");
			try {
				// A failure is ignored and trainStoppingRequired stays true, so finally tries
				// again.
				project.calibrationStopped();
				trainStoppingRequired = false;
			} catch (Throwable t) {
				// ignore
			}

			if (isStopping()) {
				return;
			}

			// 12. close the offlinedataset manager
			try {
				project.getOfflineDataSetManager().close();
				dSetMngrClosingRequired = false;
			} catch (Throwable t) {
				// ignore
			}

			if (isStopping()) {
				return;
			}
			// 13. reenable the disabled phases
			if (phaseReEnableRequired) {
				for (Phase tmpDisPhase : tmpDisabledPhases) {
					tmpDisPhase.setEnabled(true);
					RunPHM.runphm.projectChanged(tmpDisPhase);
				}
			}
			phaseReEnableRequired = false;

			// 14. update the prognostic model
			// statistics
			if (project.getProgModelManager().getElements().size() > 0 && project.getProgModelManager().getProgTrainingDataSets().keySet().size() > 0) {
				statusReporter.appendln("\nUpdating prognostic models...");
				// Reset before the trainer starts so the wait below blocks until this trainer's
				// callback.
				doneProgUpdate = false;
				ArrayList<OfflineDataSet> progTrainDSets = new ArrayList<OfflineDataSet>();
				progTrainDSets.addAll(project.getProgModelManager().getProgTrainingDataSets().keySet());
				PrognosticModelTrainExec progTrainExec = new PrognosticModelTrainExec(project, progTrainDSets, statusReporter, new CallBackForProgCalibUpdate());
				RunPHM.runphm.getThreadReg().start(progTrainExec);
				// Blocks until CallBackForProgCalibUpdate reports; an error result becomes an
				// exception, which leads to rollback in finally.
				waitForProgCalibUpdate();
				if (doneProgUpdateWithErr) {
					throw new Exception("Unable to update prognostic model calibration");
				}
				statusReporter.appendln("\nUpdated prognostic models...");
			}

			// 15. Update last calibration data for
			// disabled phases
			if (tmpDisabledPhases.size() > 0) {
				statusReporter.appendln("\nUpdating last calibration data store...");
				// Read before the snapshot below; disabledPhaseProjVersion is the identifier from
				// before the update.
				long enabledPhaseProjVersion = project.getIdentifier();
				long disabledPhaseProjVersion = rollBackID;
				project.makeHistoryForCurrentProject(new File(ApplicOptions.getDefaultTmpDir()));
				// copy data for disabled
				// phases
				for (Phase p : tmpDisabledPhases) {
					// Phases left out of the update are paired with storage for the pre-update
					// version, while the loop below pairs updated phases with the version just
					// after the update.
					p.copyCalibData(p.newCalibrationDataStorage(disabledPhaseProjVersion), p.newCalibrationDataStorage());
				}
				// copy data for all the other
				// phases
				for (CorrelationModel cm : corrModelMngr.getElements()) {
					for (Phase p : cm.getPhaseManager().getEnabledPhases()) {
						if (!tmpDisabledPhases.contains(p)) {
							p.copyCalibData(p.newCalibrationDataStorage(enabledPhaseProjVersion), p.newCalibrationDataStorage());
						}
					}
				}
			}

			trainingSuccessful = true;
			statusReporter.appendln("\nCalibration successful.");
			storeRollBackReq = false;
		} catch (Throwable lastThrowable) {
			// The failure is only reported and logged here; whether to roll back is decided in
			// finally from storeRollBackReq.
			statusReporter.appendln(UserToolkit.getDetailedErrorMessage(lastThrowable));
			log.log(Level.WARNING, UserToolkit.getDetailedErrorMessage(lastThrowable));
			log.log(Level.FINE, UserToolkit.getDetailedErrorMessage(lastThrowable, UserToolkit.ERROR_DETAILS.STACK_TRACE));
		} finally {
			// safe shutdown
			if (trainStoppingRequired) {
				try {
					project.calibrationStopped();
					trainStoppingRequired = false;
				} catch (Throwable t) {
					// ignore
				}
			}
			// Closes the manager if an early return or failure left it open.
			if (dSetMngrClosingRequired) {
				statusReporter.appendln("Closing data sets...");
				try {
					project.getOfflineDataSetManager().close();
					dSetMngrClosingRequired = false;
				} catch (Throwable t) {
					// ignore
				} finally {
					statusReporter.appendln("Closed data sets");
				}
			}
			// Re-enables phases only if step 13 did not already do it.
			reEnableTmpDisabledPhases();

			if (!trainingSuccessful) {
				statusReporter.appendln("\nABORTED calibration");
			} else {
				statusReporter.appendln("\nCalibration was successful.");
			}
			if (storeRollBackReq) {
				try {
					statusReporter.appendln("\nRolling back project to last calibrated state");
					// rollback the project
					project.getProjectHistory().rollback(rollBackID);
					try {
						// notify rollback to application
						RunPHM.runphm.projectChanged(new ProjectRollBackEvent(project, project.getIdentifier(), rollBackID));
					} catch (Exception e) {
						// A failed rollback notification is logged only; the rollback itself has
						// already run.
						log.warning("Unable to notify application about project rollback");
						log.fine(UserToolkit.getDetailedErrorMessage(e));
						log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}
				} catch (DStoreException e) {
					statusReporter.appendln("\nUnable to rollback project");
				}

			}
			// The callback receives true unless the whole update succeeded.
			RunPHM.runphm.getThreadReg().stopping(this);
			if (callBack != null) {
				callBack.doneRunningThread(!trainingSuccessful);
			}

		}

	}

	/**
	 * Synchronized on this thread object; checking the flag before each wait means a callback that
	 * already fired does not block, and interrupts are ignored so waiting continues until the flag
	 * is set.
	 */
	private synchronized void waitForProgCalibUpdate() {
		while (!doneProgUpdate) {
			try {
				wait();
			} catch (InterruptedException ignore) {
			}
		}
	}

	private synchronized void notifyProgCalibUpdate() {
		notifyAll();
	}

	class CallBackForProgCalibUpdate implements ThreadCallBack {

		@Override
		public void doneRunningThread(boolean error) {
			// Both flags are written before notifyProgCalibUpdate takes the lock, so the woken
			// waiter reads the final error value.
			doneProgUpdate = true;
			doneProgUpdateWithErr = error;
			notifyProgCalibUpdate();
		}

	}

	/**
	 * Forwards status text to the status panel and groups timed messages under a timestamp line.
	 */
	class TrainProcessStatus implements ProcessStatus {

		private String tabStrg = "     ";
		private Long lastTime = null;
		StatusPanel status = null;

		public TrainProcessStatus(StatusPanel status) {
			this.status = status;
		}

		@Override
		public void append(STATUS_MSG_TYPE type, String strg) {
			// With no status panel, messages are dropped.
			if (status != null) {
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
			// A timestamp line is printed only when the time differs from the previous one; times
			// 5, 5, 7 give headers for 5 and 7 only, and a message without a time resets lastTime
			// so the next timed message prints its header again.
			if (time != null) {
				if ((lastTime == null) || !(lastTime.equals(time))) {
					appendln(type, tFormatter.format(time));
					lastTime = time;
				}
				append(type, tabStrg);
			} else {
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
			append(type, strg + "\n");
		}

		@Override
		public void appendln(Long time, String strg) {
			appendln(STATUS_MSG_TYPE.INFO, time, strg);
		}

		@Override
		public void appendln(STATUS_MSG_TYPE type, Long time, String strg) {
			append(type, time, strg + "\n");
		}

		@Override
		public boolean isProcessRequired() {
			// Reports false once this thread is stopping, which lets long-running callers abort.
			return !UpdateTrainExecThread.this.isStopping();
		}

	}

	/** Re-enables the phases that were disabled for the update, if they still need it. */
	private void reEnableTmpDisabledPhases() {
		// A failed change notification is reported for that phase and the loop continues; clearing
		// the flag makes repeat calls do nothing.
		if (phaseReEnableRequired) {
			for (Phase tmpDisPhase : tmpDisabledPhases) {
				tmpDisPhase.setEnabled(true);
				try {
					RunPHM.runphm.projectChanged(tmpDisPhase);
				} catch (Exception e) {
					statusReporter.appendln("\nUnable to re-enable phase " + UserToolkit.getParent(CorrelationModel.class, tmpDisPhase).getName() + ":"
							+ tmpDisPhase.getName());
				}
			}
		}
		phaseReEnableRequired = false;
	}

}
