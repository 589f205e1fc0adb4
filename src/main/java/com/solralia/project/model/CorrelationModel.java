/*
 * Bundles an observed-signal manager, a phase manager and a predicted-tag manager into one named
 * model that sits in the project tree. Filtering, training, calibration checks and UA test-data
 * calls pass straight to the phase manager. validate() runs the phase manager on each observation,
 * then shows the surviving values and feeds them into the owning Project's testing or monitoring
 * report statistics. Lifecycle events (verify, data set change, calibration and monitoring
 * start/stop) go to the superclass and then each manager in a fixed order. Every step runs even if
 * an earlier one fails; failures are gathered into one ManagerException and thrown at the end.
 */
package com.solralia.project.model;

import com.solralia.core.CalibrationException;
import com.solralia.core.DataStatistic;
import com.solralia.core.ManagerException;
import com.solralia.core.Namable;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PHMException;
import com.solralia.core.Parentable;
import com.solralia.core.ProjectProcessingHandler;
import com.solralia.core.Treeable;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataReader;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.datastore.CalibrationObsDataSet;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.model.AppException;
import com.solralia.model.ReportDataStatistics;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.utils.FilterPoint;
import com.solralia.utils.NamableComparator;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * The name given by setName is what toString, compareTo and the tree node display; Project lookups
 * go through UserToolkit.getParent from this object.
 */
public class CorrelationModel extends ProjectProcessingHandler implements Namable, Parentable, Treeable {
	private String name;
	private Object parent;
	
	private ObservedSignalManager obsSignalManager;
	private PhaseManager phaseManager;
	private PredictedTagManager predTagManager;
	
	/**
	 * Data sets in use, taken from the Project's data set managers in changeDataSet and set to
	 * null when calibration or monitoring stops; marked transient, so Java serialization skips
	 * them.
	 */
	private transient OfflineDataSet currOfflineDSet;
	private transient OnlineDataSet currOnlineDSet;
	private transient DefaultMutableTreeNode currTNode;
	
	/**
	 * Last observation that got through validate, kept so displayValues can redraw it; reset to
	 * null when calibration or monitoring starts.
	 */
	private transient DataPoint lastObs;
	/**
	 * Snapshot of the observed signals; entry i is shown with value i of a DataPoint, so the order
	 * must match the data point layout.
	 */
	private transient ArrayList<ObservedSignal> obsSigs;
	
	/**
	 * Leaves all three managers null; they must be set through the setters before any delegating
	 * or lifecycle method is called, or a NullPointerException follows.
	 */
	public CorrelationModel() {
	}
	
	/**
	 * Each manager gets this model as its owner; only the phase manager uses the phase detection
	 * type name.
	 */
	public CorrelationModel(String phaseDetTypeName) {
		super();
		
		obsSignalManager = new ObservedSignalManager(this);
		phaseManager = new PhaseManager(this, phaseDetTypeName);
		predTagManager = new PredictedTagManager(this);
	}
	
	public void setName(String nameIn) {
		name = nameIn;
	}
	
	public String getName() {
		return name;
	}
	
	public void setParent(Object parentIn) {
		parent = parentIn;
	}
	
	public Object getParent() {
		return  parent;
	}

	public void setObsSignalManager(ObservedSignalManager obsSignalManagerIn) {
		obsSignalManager = obsSignalManagerIn;
	}
	
	public ObservedSignalManager getObsSignalManager() {
		return obsSignalManager;
	}

	public void setPhaseManager(PhaseManager phaseManagerIn) {
		phaseManager = phaseManagerIn;
	}
	
	public PhaseManager getPhaseManager() {
		return phaseManager;
	}
	
	public void setPredTagManager(PredictedTagManager predTagManagerIn) {
		predTagManager = predTagManagerIn;
	}
	
	public PredictedTagManager getPredTagManager() {
		return predTagManager;
	}

	public String toString() {
		return getName();
	}
	
	/**
	 * Orders models by name through toString, so both models need a non-null name.
	 */
	public int compareTo(CorrelationModel corrModel) {
		return toString().compareTo(corrModel.toString());
	}
	
	/**
	 * The same node is reused: on later calls its children are removed and rebuilt, so the tree
	 * reflects the phases' current enabled state.
	 */
	public MutableTreeNode getMutableTreeNode() {
		if (currTNode == null) {
			currTNode = new DefaultMutableTreeNode(this);
		} else {
			currTNode.removeAllChildren();
		}
		
		// Phases are split by enabled flag, and each list is sorted with NamableComparator
		// separately, so sorting never mixes the two groups.
		ArrayList<Phase> enabledPhases = new ArrayList<Phase>();
		ArrayList<Phase> disabledPhases = new ArrayList<Phase>();
    	NamableComparator comp = new NamableComparator();
		for (Phase p : getPhaseManager().getElements()) {
			if (p.isEnabled()) {
				enabledPhases.add(p);
			} else {
				disabledPhases.add(p);
			}
		}
		Collections.sort(enabledPhases, comp);
		Collections.sort(disabledPhases, comp);
    	for (Phase p : enabledPhases) {
			currTNode.add(p.getMutableTreeNode());
    	}
    	// Disabled phases are listed after the enabled ones
    	for (Phase p : disabledPhases) {
			currTNode.add(p.getMutableTreeNode());
    	}
		
		return currTNode;
	}
	
	/**
	 * Static filtering, good-data updates, reduction and training are handed unchanged to the
	 * phase manager; any needed start/per-point/stop order is enforced there.
	 */
	public void startStaticFiltering(ProcessStatus pStatus) throws Exception {
		phaseManager.startStaticFiltering(pStatus);
	}
	
	public void filterStaticData(DataPoint obs, ProcessStatus pStatus) throws Exception {
		phaseManager.filterStaticData(obs, pStatus);
	}
	
	public void stopStaticFiltering(ProcessStatus pStatus) throws Exception {
		phaseManager.stopStaticFiltering(pStatus);
	}
	
	public void startUpdatingGoodData(ProcessStatus pStatus) throws Exception {
		phaseManager.startUpdatingGoodData(pStatus);
	}
	
	public void updateGoodData(DataPoint obs, ProcessStatus pStatus) throws Exception {
		phaseManager.updateGoodData(obs, pStatus);
	}
	
	public void stopUpdatingGoodData(ProcessStatus pStatus) throws Exception {
		phaseManager.stopUpdatingGoodData(pStatus);
	}
	
	public void reduce(ProcessStatus pStatus) throws Exception {
		phaseManager.reduce(pStatus);
	}
	
	public void trainOnePassObs(ProcessStatus pStatus) throws Exception {
		phaseManager.trainOnePassObs(pStatus);
	}
	
	public void trainMultiPassObs(ProcessStatus pStatus) throws Exception {
		phaseManager.trainMultiPassObs(pStatus);
	}
	
	public void trainOnePassPredRes(ProcessStatus pStatus) throws Exception {
		phaseManager.trainOnePassPredRes(pStatus);
	}
	
	public void trainMultiPassPredRes(ProcessStatus pStatus) throws Exception {
		phaseManager.trainMultiPassPredRes(pStatus);
	}
	
	public double getWeightedQualityIndex(CalibrationDataStorage tds) {
		return phaseManager.getWeightedQualityIndex(tds);
	}
	
	public void abortDynamicTraining() {
		phaseManager.abortDynamicTraining();
	}
	
	public boolean isCalibrated() {
		return phaseManager.isCalibrated();
	}
	
	public String getReasonNotCalibrated() {
		return phaseManager.getReasonNotCalibrated();
	}
	
	/**
	 * The phase manager validates first, which runs filtering, prediction and detection for the
	 * point; this method then only handles display and statistics.
	 */
	public void validate(DataPoint obsIn, ProcessStatus pStatus, boolean displayEnabled, boolean simulateEnabled, 
		boolean statFilterEnabled, boolean predictEnabled, boolean detectEnabled, boolean dynFilterEnabled, boolean callForPlot) throws Exception {
		
		obsSigs = obsSignalManager.getElements();

		phaseManager.validate(obsIn, pStatus, displayEnabled, statFilterEnabled, predictEnabled, detectEnabled, dynFilterEnabled); 
						
		DataPoint obs = obsIn;
		// Returned observation is the filtered one if static filter is enabled
		if (statFilterEnabled && phaseManager.getCurrPhase() != null) {

			// With static filtering on, no filtered point yet, or a point the filter rejected,
			// ends the call without touching lastObs, the display or the statistics; otherwise the
			// filter's output replaces obsIn.
			FilterPoint fObs = phaseManager.getCurrPhase().getStaticDataFilterManager().getLastFilteredObs();
			if (fObs != null) {
				if (fObs.isFiltered()) {
					return; // No display, validation was already done in phaseManager.validate()
				} else {
					obs = fObs.getDataPoint();
				}
			} else {
				return;
			}
		}

		// Set only after the filter check, so displayValues never redraws a rejected observation.
		lastObs = obs;

		if (displayEnabled) {
			// Loops over the signal list size, so the observation must carry at least that many
			// values.
			for (int i=0; i<obsSigs.size(); i++) {
				obsSigs.get(i).displayValue(obs.getVal(i));
			}
		}
		
		/*
		 * Observed signal statistics calculation.
		 * Statistics are not calculated for plotting or for a calibration data set.
		 */
		
		// Offline test data set statistics
		if (currOfflineDSet != null && phaseManager.getCurrPhase() != null && 
			!callForPlot && !(currOfflineDSet instanceof CalibrationObsDataSet)) {
			// The offline branch is skipped when plotting or when the offline set is a calibration
			// data set, and it writes to the testing statistics.
			Project model = UserToolkit.getParent(Project.class, this);
			updateReportDataStatistics(obs, model.getTestingDataStat(this), 
								phaseManager.getCurrPhase(), predictEnabled, detectEnabled);
		}	
		
		// Online data set statistics
		if (currOnlineDSet != null && phaseManager.getCurrPhase() != null) {
			// The online branch has no plotting check and writes to the monitoring statistics; if
			// both data sets are set, the observation is counted in both.
			Project model = UserToolkit.getParent(Project.class, this);
			updateReportDataStatistics(obs, model.getMonitoringDataStat(this), 
									   phaseManager.getCurrPhase(), predictEnabled, detectEnabled);
		}
	}
	
	/**
	 * Redraws the last accepted values, for example when a hidden screen is shown again; before
	 * any validation, or after a reset, it does nothing.
	 */
	public void displayValues() {
		if (lastObs != null && obsSigs != null) { // validation done, screen was hidden
			for (int i=0; i<obsSigs.size(); i++) {
				obsSigs.get(i).displayValue(lastObs.getVal(i));
			}
		}
	}

	public void updateReportDataStatistics(DataPoint obs, ReportDataStatistics stats, Phase currPhase,
			boolean predictEnabled, boolean detectEnabled) {
		// To be collected for statistics only enabled phases
		if (!currPhase.isEnabled()) {
			return;
		}
		// The statistics slot is the phase's position among the enabled phases: with enabled
		// phases [P1, P2] and current phase P2, indx is 1. A phase missing from that list records
		// nothing.
		int indx = phaseManager.getEnabledPhases().indexOf(currPhase);
		if (indx == -1) {
			return;
		}
		stats.addObs(obs.getVals(), indx);

		Project model = UserToolkit.getParent(Project.class, this);

		// Predictions and residuals are recorded only with prediction on, and each is skipped when
		// the prediction model has none yet.
		if (predictEnabled) {
			DataPoint pred = currPhase.getPredModelManager().getLastPrediction();
			if (pred != null) {
				stats.addPred(pred.getVals(), indx);
			}
			DataPoint res = currPhase.getPredModelManager().getLastResidual();
			if (res != null) {
				stats.addRes(res.getVals(), indx);

					// Accumulating residual statistics only for real residual -> when prediction calculated
					DataStatistic resStat = model.getResidualStat();
					// Only numeric, non-NaN residual values reach the project-wide residual
					// statistic: residuals [0.5, NaN, "x"] add just 0.5.
					for (Object obj : res.getVals()) {					
						if (obj instanceof Number) {
							double resVal = ((Number) obj).doubleValue();
							if (!Double.isNaN(resVal)) {
								resStat.addVal(resVal);
							}
						}
					}
			}
		}
	}
	
	/**
	 * Refreshes both data set fields from the Project's managers, so the branches in validate, the
	 * stats setup and getCurrDataSet follow the current selection.
	 */
	private void changeDataSet() throws Exception {
		Project model = UserToolkit.getParent(Project.class, this);
		
		OfflineDataSetManager offlineDSetMngr = model.getOfflineDataSetManager();
		OfflineDataSet newOfflineDSet = offlineDSetMngr.getCurrDataSet();
		
		OnlineDataSetManager onlineDSetMngr = model.getOnlineDataSetManager();
		currOnlineDSet = onlineDSetMngr.getCurrDataSet();
		
		
		if (currOfflineDSet != newOfflineDSet) {
			this.currOfflineDSet = newOfflineDSet;	
		}		
	}
	
	public DataSet<? extends DataReader> getCurrDataSet() {
		// The offline data set wins when both are set; with neither set the result is null.
		return (currOfflineDSet != null) ? currOfflineDSet : currOnlineDSet; 
	}
	
	/**
	 * Called from calibrationStarted only after every manager started, so it never runs after a
	 * failed start.
	 */
	private void initCalibrationStats() throws AppException {
		Project project = UserToolkit.getParent(Project.class, this);
		ReportDataStatistics stats = project.getTrainingDataStat(this);
		stats.init(this);
	}
	
	/**
	 * Offline data sets reset the testing statistics, online ones the monitoring statistics; the
	 * caller skips this for plotting and for calibration data sets.
	 */
	private void initMonitoringStats() throws Exception {

		if (currOfflineDSet != null) {
			Project model = UserToolkit.getParent(Project.class, this);
			ReportDataStatistics stats = model.getTestingDataStat(this);
			stats.init(this);
		}

		if (currOnlineDSet != null) {
			Project model = UserToolkit.getParent(Project.class, this);
			ReportDataStatistics stats = model.getMonitoringDataStat(this);
			stats.init(this);
		}
	}
	
	/**
	 * A true flag skips finalizing testing statistics, matching validate(), which never fills them
	 * in that case; monitoring statistics of an online data set are always finalized.
	 */
	private void finalizeMonitoringStats(boolean callForPlot) throws Exception {
		if (currOfflineDSet != null) { // Also true if currOfflineDSet is instanceof CalibrationObsDataSet
			Project model = UserToolkit.getParent(Project.class, this);
			
			// Offline testing data set statistics are calculated in validate(),
			// but not when callForPlot is true
			if (!callForPlot) {
				ReportDataStatistics rStat = model.getTestingDataStat(this);
				rStat.doneReporting();
			}
		}
		
		if (currOnlineDSet != null) {
			Project model = UserToolkit.getParent(Project.class, this);
				ReportDataStatistics rStat = model.getMonitoringDataStat(this);
				rStat.doneReporting();
		}
	}
	
	@Override
	public void verify() throws VerifyException {
		// Superclass, signals, phases and tags are checked in that order; all run even after a
		// failure, and every failure goes into one VerifyException.
		ManagerException me = new ManagerException(this);
		try {
			super.verify();
		} catch (Throwable t) {
			me.addException(t);
		}

		try {
			obsSignalManager.verify();
		} catch (Throwable t) {
			me.addException(t);
		}

		try {
			phaseManager.verify();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			predTagManager.verify();
		} catch (Throwable t) {
			me.addException(t);
		}

		if (me.isExceptionRaised()) {
			throw new VerifyException(this, me);
		}
	}
	
	@Override
	public void dataSetChanged() throws PHMException {
		// changeDataSet runs last and still runs when a manager fails, so the data set fields are
		// refreshed either way; gathered failures are wrapped in an AppException.
		ManagerException me = new ManagerException(this);
		try {
			super.dataSetChanged();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			obsSignalManager.dataSetChanged();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			phaseManager.dataSetChanged();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			predTagManager.dataSetChanged();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			changeDataSet();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		if (me.isExceptionRaised()) {
			throw new AppException(this, me);
		}
	}
	
	@Override
	public void calibrationStarted() throws CalibrationException {
		// Manager failures are thrown before the training statistics are reset, and lastObs is
		// cleared only when everything succeeded.
		ManagerException me = new ManagerException(this);
		try {
			super.calibrationStarted();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			obsSignalManager.calibrationStarted();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			phaseManager.calibrationStarted();
		} catch (Throwable t) {
			me.addException(t);
		} 
		
		try {
			predTagManager.calibrationStarted();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		if (me.isExceptionRaised()) {
			throw new CalibrationException(this, me);
		}
		
		// Only calibration statistics are initialized here
		try {
			initCalibrationStats();
		} catch (Throwable t) {
			throw new CalibrationException(this, t);
		}
		
		lastObs = null;
	}
	
	@Override
	public void calibrationStopped() throws CalibrationException {
		ManagerException me = new ManagerException(this);
		try {
			super.calibrationStopped();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			obsSignalManager.calibrationStopped();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			phaseManager.calibrationStopped();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			predTagManager.calibrationStopped();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		// Cleared before the gathered failures are thrown, so the model lets go of its data sets
		// even when a manager fails to stop.
		currOfflineDSet = null;
		currOnlineDSet = null;
		
		if (me.isExceptionRaised()) {
			throw new CalibrationException(this, me);
		}
	}
	
	@Override
	public void monitoringStarted() throws PHMException {
		// Default start: prediction and detection on, dynamic filter at the manager-wide default,
		// and not a plotting run.
		monitoringStarted(true, true, CorrelationModelManager.dynFilterEnabledDefault, false);
	}
	
	@Override
	public void monitoringStopped() throws PHMException {
		monitoringStopped(true, true, true, false);
	}
	
	/**
	 * Here the gathered ManagerException is thrown as it is, not wrapped.
	 */
	public void monitoringStarted(boolean predictEnabled, boolean detectEnabled, boolean dynFilterEnabled, boolean callForPlot) throws PHMException {
		ManagerException me = new ManagerException(this);
		try {
			super.monitoringStarted();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			obsSignalManager.monitoringStarted();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			phaseManager.monitoringStarted(predictEnabled, detectEnabled, dynFilterEnabled);
		} catch (Throwable t) {
			me.addException(t);
		}

		try {
			predTagManager.monitoringStarted();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		// Throw (potential) exceptions raised by the managers first,
		// otherwise an exception from initMonitoringStats() would mask them
		if (me.isExceptionRaised()) {
			// Stops here so that the statistics setup below never runs on a partly started model.
			throw me;
		}
		
		// instanceof is false for null, so a missing offline data set does not block setting up
		// online monitoring statistics.
		if (!callForPlot && !(currOfflineDSet instanceof CalibrationObsDataSet)) {
			try { // Current data set must be set to offline or online data set, never calibration data set
				initMonitoringStats();
			} catch (Throwable t) {
				throw new AppException(this, t);
			}
		}
		
		// The signal list is taken again so later validate and displayValues calls use the current
		// signals.
		obsSigs = getObsSignalManager().getElements();
		
		lastObs = null;
	}
	
	public void monitoringStopped(boolean predictEnabled, boolean detectEnabled, boolean dynFilterEnabled, boolean callForPlot) throws PHMException {
		ManagerException me = new ManagerException(this);
		// Testing statistics are not finalized for plotting or for a calibration data set
		try {
			// Statistics are finalized before any manager stops. The flag is true when plotting or
			// when the offline set is a calibration data set: with callForPlot false and a
			// CalibrationObsDataSet, testing statistics are still not finalized.
			finalizeMonitoringStats(callForPlot || currOfflineDSet instanceof CalibrationObsDataSet);
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			super.monitoringStopped();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			obsSignalManager.monitoringStopped();
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			phaseManager.monitoringStopped(predictEnabled, detectEnabled, dynFilterEnabled);
		} catch (Throwable t) {
			me.addException(t);
		}
		
		try {
			predTagManager.monitoringStopped();
		} catch (Throwable t) {
			me.addException(t);
		}

		// Cleared before throwing, as in calibrationStopped, so a failed stop still drops the data
		// sets.
		currOfflineDSet = null;
		currOnlineDSet = null;
		
		if (me.isExceptionRaised()) {
			throw me;
		}
	}
	
	/**
	 * UA start, test-data storage and stop are passed unchanged to the phase manager, which owns
	 * the UA state.
	 */
	public void startUA() {
		phaseManager.startUA();
	}
	
	public void startStoreUATestData() {
		phaseManager.startStoreUATestData();
	}
	
	public void storeUATestData(DataPoint obs) throws Exception {
		phaseManager.storeUATestData(obs);
	}
	
	public void stopStoreUATestData() {
		phaseManager.stopStoreUATestData();
	}
	
	public void stopUA() {
		phaseManager.stopUA();
	}
	
}
