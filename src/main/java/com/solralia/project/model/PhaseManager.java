package com.solralia.project.model;

import com.solralia.core.CalibrationException;
import com.solralia.core.DataReducer;
import com.solralia.core.FixableException;
import com.solralia.core.MState;
import com.solralia.core.ManagerException;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PHMException;
import com.solralia.core.PhaseDeterminer;
import com.solralia.core.PhaseEvent;
import com.solralia.core.Pluggable;
import com.solralia.core.PredictedSignal;
import com.solralia.core.PredictiveModel;
import com.solralia.core.RTag;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.PhaseEventStorage;
import com.solralia.datastore.CalibrationObsDataSet;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseUtil;
import com.solralia.licensing.LicensingException;
import com.solralia.model.DefaultCorrelationModelTraversal;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.gui.SignalDisplay;
import com.solralia.project.utils.Manager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/* todo: if a phase is disabled, it will not be trained upon. That means
 * the phase determiner may output that state and then back out again before the
 * phase is enabled.
 */

/**
 * Manages a set of Phase objects.
 * 
 * Needs a phase determiner and to create a Phase object for each phase.
 * 
 * Constrains a single phase determiner for all phases.
 * 
 * Converts between input signals & various input signal arrays used throughout
 * the Phase object.
 */
public class PhaseManager extends Manager<Phase> implements ProjectAccessingListener {
	private static final Logger log = Logger.getLogger(PhaseManager.class.getName());

	/**
	 * Only true when monitoringStarted() has been called and monitoringStopped()
	 * has not been called yet. Used by dataSetChanged() to reinitialize the phase
	 * event store for the new data set while monitoring.
	 */
	private transient boolean validationInProcess = false;

	// PARAMETERS
	private PhaseDeterminer phaseDet;

	// LIFCYCLE VARIABLES
	private transient MState currPhaseState;
	/**
	 * May be null or a disabled phase; the routing methods check both before forwarding a point.
	 */
	private transient Phase currPhase;
	private transient int inSigObsSigMaps[]; // maps input signal array to
												// observed signals

	// STOREAGE
	private transient PhaseEventStorage phaseEventStorage;

	// todo: remove this. use isEnabled() in every caller method
	/**
	 * Cached enabled phases; null indicates it needs to be recomputed when a
	 * project/phase/enabled event occurs.
	 */
	private transient ArrayList<Phase> enabledPhases;

	private transient DefaultMutableTreeNode currTNode;

	/**
	 * Default
	 */
	public PhaseManager() {
	}

	/**
	 * Reads in phase names from default phase determiner that is passed in.
	 * 
	 * @param parentIn
	 *          parent
	 * @param typeName
	 *          default phase determiner type name.
	 */
	public PhaseManager(Object parentIn, String typeName) {
		super(parentIn);

		try {
			// Unknown types, licensing failures and instantiation errors all surface as a
			// RuntimeException.
			phaseDet = newInstance(typeName);
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage(), t.getCause());
		}

		phaseDet.setName(UserToolkit.getClassName(phaseDet));
		// Makes this manager the determiner's parent so parent lookups from the determiner reach
		// this manager and its correlation model.
		phaseDet.setParent(this);
		ArrayList<String> phaseNames = phaseDet.getPhaseNames();
		// One Phase is created per determiner phase name, in the determiner's order. These names
		// are later used to look up phases from each MState name.
		for(int i = 0; i < phaseNames.size(); ++i) {
			Phase phase = new Phase();
			phase.setName(phaseNames.get(i));
			this.addElement(phase);
		}
	}

	public void setPhaseDet(PhaseDeterminer phaseDetIn) {
		phaseDet = phaseDetIn;
	}

	public PhaseDeterminer getPhaseDet() {
		return phaseDet;
	}

	@Override
	public String toString() {
		return "Phases";
	}

	/**
	 * Gets enabled phases. Maintained for performance.
	 * 
	 * @return enabled phases.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Phase> getEnabledPhases() {
		if (null == enabledPhases) {
			enabledPhases = new ArrayList<Phase>();
			for (Phase phase : this.getElements()) {
				if (!phase.isEnabled())
					continue;
				enabledPhases.add(phase);
			}
		}
		// Returns a copy, so callers cannot alter the cache. The cache is rebuilt only after
		// projectChanged clears it.
		return new ArrayList<Phase>(enabledPhases);
	}

	@Override
	public MutableTreeNode getMutableTreeNode() {
		if(null == this.currTNode) {
			this.currTNode = new DefaultMutableTreeNode("Phase Determiner");
		} else {
			// The same root node is reused and only its children are rebuilt, so the node identity
			// stays stable between calls.
			this.currTNode.removeAllChildren();
		}

		MutableTreeNode phaseDetNode = phaseDet.getMutableTreeNode();
		if (null == phaseDetNode) {
			phaseDetNode = new DefaultMutableTreeNode(phaseDet);
		}
		this.currTNode.add(phaseDetNode);

		DefaultMutableTreeNode enabledNode = new DefaultMutableTreeNode("Enabled Phases");
		DefaultMutableTreeNode disabledNode = new DefaultMutableTreeNode("Disabled Phases");

		for (Phase p : this.getElementVector()) {
			MutableTreeNode pNode = p.getMutableTreeNode();

			if (p.isEnabled())
				enabledNode.add(pNode);
			else
				disabledNode.add(pNode);
		}

		// The enabled and disabled groups are added only when there is at least one phase, and
		// empty groups get a placeholder child.
		if ((enabledNode.getChildCount() + disabledNode.getChildCount()) > 0) {
			this.currTNode.add(enabledNode);
			this.currTNode.add(disabledNode);
			if (0 == enabledNode.getChildCount())
				enabledNode.add(new DefaultMutableTreeNode("No Phases Enabled"));
			if (0 == disabledNode.getChildCount())
				disabledNode.add(new DefaultMutableTreeNode("No Phases Disabled"));
		}
		if(this.currTNode.getChildCount() < 1) {
			this.currTNode.add(new DefaultMutableTreeNode("No Element Defined"));
		}
		return this.currTNode;
	}

	/**
	 * Looks thru all the phases and returns the first signal display of a
	 * predicted signal for the given predictive model & tag.
	 * 
	 * @param tag
	 *          Tag of predicted signal.
	 * @param predModel
	 *          Predictive model of predicted signal.
	 * @return Sharable signal display for the predicted signal defined by given
	 *         fields.
	 */
	@SuppressWarnings("unchecked")
	public SignalDisplay getSharablePredSignalDisplay(RTag tag, PredictiveModel predModel) {
		// phases; model s; checks.. quit when 1 found.

		ArrayList<Phase> phases = this.getElements();

		for (Phase phase : phases) {
			ArrayList<PredictedSignal> predSigs = phase.getPredModelManager().getPredSignalOrder();
			for (PredictedSignal predSig : predSigs) {
				// Models are matched by class name, then by input signals, then by tag identity.
				// The first match in phase order wins.
				if (!predModel.getClass().getName()
						.equals(predSig.getPredictiveModel().getClass().getName()))
					continue;
				// must have same input signals
				if (!UserToolkit
						.differ(predModel.getInputSignals(), predSig.getPredictiveModel()
								.getInputSignals()).isEmpty())
					continue;
				if (predSig.getTag() != tag)
					continue;
				return predSig.getSignalDisplay();
			}
		}
		return null;
	}

	// Project Listening --------------------------

	@Override
	public void projectOpened(Project project) throws Exception {
	}

	@Override
	public void projectClosed(Project project) throws Exception {
	}

	/**
	 * Phase manager must update the input signals of the phase determiner after an
	 * observed signal is deleted.
	 * <P>
	 * Input signals of the phase determiner that no longer exist in the observed
	 * signal manager are replaced by null. If the phase determiner rejects the new
	 * input signals, a fixable exception is thrown.
	 */
	// todo: This can be generalized so that the parent is checked against the
	// source.
	@SuppressWarnings({ "null", "unused" })
	@Override
	public void projectChanged(Object source) throws Exception {
		// invalidate enabledPhases.. cheap to recompute/initialize.
		this.enabledPhases = null;
		
		if( ! (source instanceof ObservedSignalManager || source instanceof ObservedSignal) )
			return;

		CorrelationModel sourceCorrModel = UserToolkit.getParent(CorrelationModel.class,
				source);
		CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, this);

		// if project item changed is not within the same model as this, then return.
		if (null == sourceCorrModel || sourceCorrModel != corrModel) {
			return;
		}

		// if project item changed is not within an observed signal manager, then
		// return.
		ObservedSignalManager obsSigMngr = UserToolkit.getParent(
				ObservedSignalManager.class, source);
		if (null == obsSigMngr)
			return;

		// haven't yet handled the case of a user (and input) associated with an
		// observed signal
		// changing.

		boolean elmtChanged = false;

		// checks for ObservedSignal only in ObservedSignalManager; otherwise, can't
		// tell, deleted or not.
		ArrayList<Signal> inSigs = this.phaseDet.getInputSignals();
		if (null == inSigs)
			return;

		for (int i = 0; i < inSigs.size(); i++) { // loop thru input signals
			Signal inSig = inSigs.get(i);
			if (!(inSig instanceof ObservedSignal)) // if not an observed signal,
																							// then skip
				continue;

			if (obsSigMngr.contains((ObservedSignal) inSig)) // if the signal
																										// exists,
																										// then skip
				continue;

			// comes here when the observed signl has been deleted.
			inSigs.set(i, null);
			elmtChanged = true;
		}
		if (!elmtChanged)
			return;

		try {
			this.phaseDet.setInputSignals(inSigs);
		} catch (Throwable t) {
			// Any rejection by the determiner, including unchecked errors, is reported as fixable
			// with the attempted signal list.
			throw new FixableException("Invalid input signals " + inSigs.toString(), t, this, null);
		}
		RunPHM.runphm.projectChanged(phaseDet);
	}

	// Lifecycle methods (these only affect enabled phases)
	// -----------------------------------------

	/**
	 * Examines input signals to create array that maps observed signals to input
	 * signals for the phase determiner. Each enabled phase is given this order.
	 * <P>
	 * Example: if obsSigOrderIn = [TAG0 IS1 TAG3 TAG1 IS2 IS3] and
	 * inSigs = [IS1 IS2 IS3 TAG1] then inSigObsSigMaps = [1 4 5 3]. Input
	 * signals not found in obsSigOrderIn map to -1.
	 */
	public void setInputSignalOrder(ArrayList<ObservedSignal> obsSigOrderIn) {
		ArrayList<Signal> inSigs = phaseDet.getInputSignals();

		inSigObsSigMaps = new int[inSigs.size()];

		for (int j = 0; j < inSigs.size(); ++j) {
			inSigObsSigMaps[j] = -1; // do this in case not found in obsSigOrderIn
			for (int k = 0; k < obsSigOrderIn.size(); k++) {
				// Signals are matched by reference, not equals, so only the same ObservedSignal
				// instances map. The break keeps the first match if a signal appears twice.
				if (inSigs.get(j) == obsSigOrderIn.get(k)) {
					inSigObsSigMaps[j] = k;
					break;
				}
			}
		}

		ArrayList<Phase> phases = this.getEnabledPhases();
		for (int i = 0; i < phases.size(); ++i) {
			Phase phase = phases.get(i);
			try {
				// todo: why getTrainingDataReducer() and not getDataReducer()?
				for (Signal obsSig : obsSigOrderIn) {
					DataReducer dReducer = phase.getTrainingDataReducer()
																			.getDataReducer();
					if (!dReducer.isCompatibleInputType(obsSig.getTag().getDataType()))
						throw new Exception("Incompatible data type for data reducer "
								+ dReducer);
				}
				phase.getTrainingDataReducer()
						.getDataReducer()
						.setInputSignals(new ArrayList<Signal>(obsSigOrderIn));
			} catch (Throwable t) {
				throw new RuntimeException(
						"Error setting input signal order for correlation model '" + this.getParent()
								+ "'", t);
			}

			// The predictive model manager is set up before the fault detection and dynamic filter
			// managers because both read its predicted and residual signal order.
			phase.getStaticDataFilterManager().setInputSignalOrder(obsSigOrderIn);
			phase.getPredModelManager().setInputSignalOrder(obsSigOrderIn);
			phase.getFaultDetManager().setInputSignalOrder(obsSigOrderIn,
					phase.getPredModelManager().getPredSignalOrder(),
					phase.getPredModelManager().getResSignalOrder());

			phase.getDynamicDataFilterManager().setInputSignalOrder(obsSigOrderIn,
					phase.getPredModelManager().getPredSignalOrder(),
					phase.getPredModelManager().getResSignalOrder());
		}
	}

	/**
	 * Simply routes based on enabled phases.
	 */
	public void startStaticFiltering(ProcessStatus pStatus) throws Exception {
		for (Phase phase : this.getEnabledPhases())
			phase.startStaticFiltering(pStatus);

		// A fresh empty MState makes the first determined state that differs from it count as a
		// transition, so that phase is restarted.
		currPhaseState = new MState();
		currPhase = null;
	}

	/**
	 * Filters out the data into the matching phase object based on the phase
	 * determiner implementation.
	 * <P>
	 * Routes based on enabled phases.
	 */
	public void filterStaticData(DataPoint obs, ProcessStatus pStatus) throws Exception {
		// this allows us to avoid 'partial data'.
		DataPoint inputPoint = new DataPoint(inSigObsSigMaps.length);
		inputPoint.setTime(obs.getTime());
		// inSigObsSigMaps must already be built by setInputSignalOrder; until then it is null and
		// reading its length throws. Each value is picked by its mapped index, e.g. map [1 4 5 3]
		// takes obs values 1, 4, 5 and 3 in that order.
		for (int j = 0; j < inSigObsSigMaps.length; j++)
			inputPoint.setVal(obs.getVal(inSigObsSigMaps[j]), j);

		MState nextPhaseState = phaseDet.determine(inputPoint);

		if (nextPhaseState == null)
			nextPhaseState = new MState();

		// A null result from the determiner becomes an empty MState, so it is compared by equals
		// like any named state. Restart happens only on a change of state; while the state is
		// unchanged, points go straight to the current phase.
		if (!currPhaseState.equals(nextPhaseState)) {
			currPhaseState = nextPhaseState;

			// currPhase is assigned before the enabled check. An unknown or disabled phase
			// therefore stays current, and later points in the same state are dropped by the else
			// branch below until the state changes.
			if (null == (currPhase = this.getElement(currPhaseState.getName())))
				return;
			if (!currPhase.isEnabled())
				return;
			currPhase.restart();
		} else if (null == currPhase || !currPhase.isEnabled())
			return;

		currPhase.filterStaticData(obs, pStatus);
	}

	/**
	 * Routes based on enabled phases.
	 */
	public void stopStaticFiltering(ProcessStatus pStatus) throws Exception {
		for (Phase phase : this.getEnabledPhases())
			phase.stopStaticFiltering(pStatus);
	}

	/**
	 * Routes based on enabled phases.
	 */
	public void startUpdatingGoodData(ProcessStatus pStatus) throws Exception {
		for (Phase phase : this.getEnabledPhases())
			phase.startUpdatingGoodData(pStatus);

		currPhaseState = new MState();
		currPhase = null;
	}

	/**
	 * Updates the good data into the matching phase object based on the phase
	 * determiner implementation.
	 * <P>
	 * Routes based on enabled phases.
	 */
	@SuppressWarnings("unchecked")
	public void updateGoodData(DataPoint obs, ProcessStatus pStatus) throws Exception {

		// this allows us to avoid 'partial data'.
		DataPoint inputPoint = new DataPoint(inSigObsSigMaps.length);
		inputPoint.setTime(obs.getTime());
		for (int j = 0; j < inSigObsSigMaps.length; j++)
			inputPoint.setVal(obs.getVal(inSigObsSigMaps[j]), j);

		MState nextPhaseState = phaseDet.determine(inputPoint);

		if (nextPhaseState == null)
			nextPhaseState = new MState();

		if (!currPhaseState.equals(nextPhaseState)) {
			currPhaseState = nextPhaseState;

			if (null == (currPhase = this.getElement(currPhaseState.getName())))
				return;
			if (!currPhase.isEnabled())
				return;
			// The cast assumes the current data set is a CalibrationObsDataSet; any other type
			// throws ClassCastException. Only the phase that data set belongs to is restarted
			// here.
			CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class,
					this);
			CalibrationObsDataSet trainObsDataSet = (CalibrationObsDataSet) corrModel.getCurrDataSet();
			if (trainObsDataSet.getPhase() != currPhase)
				return;
			currPhase.restart(); // in case this is the 2nd go rnd

		} else if (null == currPhase || !currPhase.isEnabled())
			return;
		currPhase.updateGoodData(obs, pStatus);
	}

	/**
	 * Routes based on enabled phases.
	 */
	public void stopUpdatingGoodData(ProcessStatus pStatus) throws Exception {
		for (Phase phase : this.getEnabledPhases())
			phase.stopUpdatingGoodData(pStatus);
	}

	/**
	 * Routes based on enabled phases.
	 */
	public void reduce(ProcessStatus pStatus) throws Exception {
		for (Phase phase : this.getEnabledPhases())
			phase.reduce(pStatus);
	}

	private String getCorrModelName() {
		return UserToolkit.getParent(CorrelationModel.class, this).getName();
	}

	/**
	 * Routes based on enabled phases.
	 */
	public void trainOnePassObs(ProcessStatus pStatus) throws Exception {
		for (Phase phase : this.getEnabledPhases()) {
			try {
				if (phase.getSkipCalibration()) {
					continue;
				}
				pStatus.appendln("  corr model: " + getCorrModelName() + " phase: " + phase);
				phase.trainOnePassObs(pStatus);
			} catch (PHMException e) {
				phase.setSkipCalibration(true);
				pStatus.appendln(e.toString());
				pStatus.appendln("skipping calibration: corr model: " + getCorrModelName()
						+ " phase: " + phase);
			}
		}
	}

	/**
	 * Routes based on enabled phases.
	 */
	public void trainMultiPassObs(ProcessStatus pStatus) throws Exception {
		for (Phase phase : this.getEnabledPhases()) {
			try {
				if (phase.getSkipCalibration()) {
					continue;
				}
				pStatus.appendln("  corr model: " + getCorrModelName() + " phase: " + phase);
				phase.trainMultiPassObs(pStatus);
			} catch (PHMException e) {
				phase.setSkipCalibration(true);
				pStatus.appendln(e.toString());
				pStatus.appendln("skipping calibration: corr model: " + getCorrModelName()
						+ " phase: " + phase);
			}
		}
	}

	/**
	 * Routes based on enabled phases.
	 */
	public void trainOnePassPredRes(ProcessStatus pStatus) throws Exception {
		for (Phase phase : this.getEnabledPhases()) {
			try {
				if (phase.getSkipCalibration()) {
					continue;
				}
				pStatus.appendln("  corr model: " + getCorrModelName() + " phase: " + phase);
				phase.trainOnePassPredRes(pStatus);
			} catch (PHMException e) {
				phase.setSkipCalibration(true);
				pStatus.appendln(e.toString());
				pStatus.appendln("skipping calibration: corr model: " + getCorrModelName()
						+ " phase: " + phase);
			}
		}
	}

	/**
	 * Routes based on enabled phases.
	 */
	public void trainMultiPassPredRes(ProcessStatus pStatus) throws Exception {
		for (Phase phase : this.getEnabledPhases()) {
			try {
				if (phase.getSkipCalibration()) {
					continue;
				}
				pStatus.appendln("  corr model: " + getCorrModelName() + " phase: " + phase);
				phase.trainMultiPassPredRes(pStatus);
			} catch (PHMException e) {
				phase.setSkipCalibration(true);
				pStatus.appendln(e.toString());
				pStatus.appendln("skipping calibration: corr model: " + getCorrModelName()
						+ " phase: " + phase);
			}
		}
	}

	/**
	 * Averages the quality indices of the enabled phases, weighted by the number
	 * of good points in each phase.
	 * 
	 * @param tds
	 *          Calibration data storage.
	 * @return Weighted quality index, or 0 if there are no good points.
	 */
	public double getWeightedQualityIndex(CalibrationDataStorage tds) {
		double weightedQualitySum = 0;
		int numGoodPts = 0;
		for (Phase phase : this.getEnabledPhases()) {
			// Weighted by good points, e.g. quality 0.8 over 100 points and 0.5 over 300 points
			// gives (80 + 150) / 400 = 0.575.
			weightedQualitySum += phase.getQualityIndex(tds) * phase.getNumGoodPts();
			numGoodPts += phase.getNumGoodPts();
		}
		// No good points in any enabled phase, or no enabled phases, returns 0 instead of dividing
		// by zero.
		if (0 == numGoodPts)
			return 0;
		return weightedQualitySum / numGoodPts;
	}

	/** Routes to all phases. */
	public void abortDynamicTraining() {
		for (Phase phase : this.getEnabledPhases()) {
			phase.abortDynamicTraining();
		}
	}

	/**
	 * @return true if all enabled phases are calibrated.
	 */
	public boolean isCalibrated() {
		for (Phase phase : this.getEnabledPhases()) {
			if (!phase.isCalibrated()) {
				return false;
			}
		}
		return true;
	}

	public String getReasonNotCalibrated() {
		StringBuilder buff = new StringBuilder();
		for (Phase phase : this.getEnabledPhases()) {
			String s = phase.getReasonNotCalibrated();
			// An empty reason means the phase is calibrated, so only phases with a reason appear.
			if (!"".equals(s)) {
				buff.append("In phase: ").append(phase.getName()).append(":\n");
				buff.append(s).append('\n');
			}
		}
		return buff.toString();
	}

	/**
	 * Determines the phase of the given data point without changing the current
	 * phase.
	 * 
	 * @param obs
	 *          Given data point.
	 * @return Phase determined by the data point.
	 * @throws Exception
	 *           If an error occurs during phase determination.
	 */
	public Phase determinePhase(DataPoint obs) throws Exception {
		DataPoint inputPoint = new DataPoint(inSigObsSigMaps.length);
		inputPoint.setTime(obs.getTime());
		for (int j = 0; j < inSigObsSigMaps.length; j++)
			inputPoint.setVal(obs.getVal(inSigObsSigMaps[j]), j);

		MState nextPhaseState = phaseDet.determine(inputPoint);

		// Unlike the routing methods, this leaves currPhaseState and currPhase untouched, and a
		// null state gives null rather than an empty MState.
		return (nextPhaseState != null) ? this.getElement(nextPhaseState.getName()) : null;
	}

	/**
	 * Determine if we have transitioned phase -- if so send to phase algorithm
	 * that matches this phase. Subsequently validate data with the determined
	 * phase.
	 * 
	 * @param obs
	 *          Data point to process.
	 * @param pStatus
	 *          Process status.
	 * @param displayEnabled
	 *          Enable display.
	 * @param statFilterEnabled
	 *          Enable static filter.
	 * @param predictEnabled
	 *          Enable prediction.
	 * @param detectEnabled
	 *          Enable detection.
	 * @param dynFilterEnabled
	 *          Enable dynamic filter.
	 * @throws Exception
	 *           If an error occurred while start validation.
	 */
	@SuppressWarnings("unchecked")
	public void validate(DataPoint obs, ProcessStatus pStatus, boolean displayEnabled,
			boolean statFilterEnabled, boolean predictEnabled, boolean detectEnabled,
			boolean dynFilterEnabled) throws Exception {
		DataPoint inputPoint = new DataPoint(inSigObsSigMaps.length);
		inputPoint.setTime(obs.getTime());
		for (int j = 0; j < inSigObsSigMaps.length; j++)
			inputPoint.setVal(obs.getVal(inSigObsSigMaps[j]), j);

		MState nextPhaseState = phaseDet.determine(inputPoint);

		if (nextPhaseState == null)
			nextPhaseState = new MState();

		if (!currPhaseState.equals(nextPhaseState)) {
			PhaseEvent phaseEvent = new PhaseEvent();
			phaseEvent.setSource(phaseDet);
			phaseEvent.setTime(obs.getTime());
			// The previous state is recorded before currPhaseState is overwritten; swapping these
			// lines would make the event's previous and current states the same.
			phaseEvent.setPrevState(currPhaseState);
			currPhaseState = nextPhaseState;
			phaseEvent.setCurrState(nextPhaseState);

			/* Store the Phase Event Event */
			Project model = UserToolkit.getParent(Project.class, this);
			DataStore dStore = model.getDataStore();
			// The event is dropped while the store is suspending or no storage exists (not
			// monitoring, not latest, or creation failed).
			if (!dStore.isSuspending() && null != phaseEventStorage)
				phaseEventStorage.storeEvent(phaseEvent);

			CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, this);

			// report the phase change
			if (null != pStatus)
				pStatus.appendln(ProcessStatus.STATUS_MSG_TYPE.PHASE_CHANGE, obs.getTime(),
						"Changed phase " + phaseEvent + " (CorrModel= " + corrModel + ")");

			if (null == (currPhase = this.getElement(currPhaseState.getName())))
				return;
			if (!currPhase.isEnabled())
				return;

			// todo phase issue/... any object with an on/off should be a module i.e. a
			// plugin!!
			// as this logic/code will exist in UI stuff, and you don't want general
			// modules e.g. CorrelationModel to be aware of this!!
			if (corrModel.getCurrDataSet() instanceof CalibrationObsDataSet) {
				// if CorrelationModel.newDataSetId changed before this block of code gets
				// called, we can't tell.
				// If that occured, the Phase waiting for the calibration to do a
				// Phase.restart() may or may not get one.
				// TODO: run update of model in an event dispatch thread.
				CalibrationObsDataSet trainObsDataSet = (CalibrationObsDataSet) corrModel.getCurrDataSet();
				// During calibration only the phase being calibrated is restarted and validated.
				// Other phases are skipped even when enabled.
				if (trainObsDataSet.getPhase() != currPhase)
					return;
			}
			currPhase.restart(statFilterEnabled, detectEnabled, dynFilterEnabled);
		} else if (null == currPhase || !currPhase.isEnabled())
			return;
		currPhase.validate(obs, pStatus, displayEnabled, statFilterEnabled, predictEnabled,
				detectEnabled, dynFilterEnabled);
	}

	/**
	 * Gets current phase.
	 * 
	 * @return Current phase.
	 */
	public Phase getCurrPhase() {
		return currPhase;
	}

	// Phase event storage methods ------------------------------------

	/**
	 * Gets phase event storage.
	 * 
	 * @return Phase event storage.
	 */
	public PhaseEventStorage getPhaseEventStorage() {
		return phaseEventStorage;
	}

	/**
	 * Creates & returns a new phase event storage instance.
	 * <P>
	 * Classes that use it should check for possible null return without raising
	 * exception.
	 * 
	 * @param dSet
	 *          Data set currently used for phase event.
	 * @return Returns the new phase event storage instance and null if it failed
	 *         to create the instance.
	 */
	public PhaseEventStorage newPhaseEventStorage(DataSet<?> dSet) {
		// Any failure, including a missing project, yields null instead of an exception.
		try {
			Project model = UserToolkit.getParent(Project.class, this);
			return newPhaseEventStoragePvt(model, model.getDataStore(), dSet);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Creates & returns a new phase event storage object.
	 * 
	 * @param project
	 *          Parent project.
	 * @param dStore
	 *          Data store of the parent project.
	 * @param dSet
	 *          Data set.
	 * @return Phase event storage, or null if it could not be created.
	 */
	private PhaseEventStorage newPhaseEventStoragePvt(Project project, DataStore dStore,
			DataSet<?> dSet) {
		try {
			// ensure the storage exists.
			project.ensureStoragesExist();
			CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, this);
			return dStore.newPhaseEventStorage(new DefaultCorrelationModelTraversal(corrModel), dSet
					.getName(), project.getIdentifier());
		} catch (Throwable e) {
			log.log(Level.SEVERE, "Data Set " + dSet + ", unable to create phase event store", e);
			return null;
		}
	}

	// Verification methods ---------------------------------------------
	@Override
	public void verify() throws VerifyException {
		ManagerException me = new ManagerException(this);
		try {
			// Both the phases and the determiner are checked so that all problems are reported at
			// once.
			super.verify();
		} catch (Throwable t) {
			me.addException(t);
		}

		try {
			phaseDet.verify();
		} catch (Throwable t) {
			me.addException(t);
		}

		if (me.isExceptionRaised())
			throw new VerifyException(this, me);
	}

	// Lifecycle methods (these only affect enabled phases)
	// ---------------------------------------------------------

	@Override
	public void dataSetChanged() throws PHMException {
		ManagerException me = new ManagerException(this);

		// while monitoring, reopen the phase event store for the new data set
		if (this.validationInProcess)
			this.initWritingToStore();

		try {
			super.dataSetChanged();
		} catch (Throwable t) {
			me.addException(t);
		}

		try {
			phaseDet.dataSetChanged();
		} catch (Throwable t) {
			me.addException(t);
		}

		// Collected failures from both steps are reported together.
		if (me.isExceptionRaised())
			throw new VerifyException(this, me);
	}

	@Override
	public void calibrationStarted() throws CalibrationException {
		ManagerException me = new ManagerException(this);

		for (Phase p : this.getEnabledPhases()) {
			try {
				p.calibrationStarted();
			} catch (Throwable t) {
				me.addException(t);
			}
		}
		try {
			phaseDet.calibrationStarted();
		} catch (Throwable t) {
			me.addException(t);
		}
		// State is reset only when every phase and the determiner started without error.
		if (me.isExceptionRaised()) {
			throw new CalibrationException(this, me);
		}

		currPhaseState = new MState();
		currPhase = null;
	}

	@Override
	public void calibrationStopped() throws CalibrationException {
		ManagerException me = new ManagerException(this);

		for (Phase p : this.getEnabledPhases()) {
			try {
				p.calibrationStopped();
			} catch (Throwable t) {
				me.addException(t);
			}
		}
		try {
			phaseDet.calibrationStopped();
		} catch (Throwable t) {
			me.addException(t);
		}
		if (me.isExceptionRaised()) {
			throw new CalibrationException(this, me);
		}
	}

	@Override
	public void monitoringStarted() throws PHMException {
		monitoringStarted(true, true, true);
	}

	@Override
	public void monitoringStopped() throws PHMException {
		monitoringStopped(true, true, true);
	}

	public void monitoringStarted(boolean predictEnabled, boolean detectEnabled,
			boolean dynFilterEnabled) throws PHMException {
		ManagerException me = new ManagerException(this);

		for (Phase phase : this.getEnabledPhases()) {
			try {
				phase.monitoringStarted(predictEnabled, detectEnabled, dynFilterEnabled);
			} catch (Throwable t) {
				me.addException(t);
			}
		}
		// Phase failures stop the start before the determiner starts and before
		// validationInProcess is set, so dataSetChanged will not reopen the store.
		if (me.isExceptionRaised())
			throw me;
		phaseDet.monitoringStarted();

		currPhaseState = new MState();
		currPhase = null;

		this.validationInProcess = true;

		/* Create Phase Event Storage */
		// phases really have no say in phase events.
		closeLeftOpen(phaseEventStorage, "phase event store", log);
		phaseEventStorage = null;

		this.initWritingToStore();
	}

	private void initWritingToStore() {
		DataSet<?> dSet = null;

		try {
			Project model = UserToolkit.getParent(Project.class, this);
			// The offline data set is preferred; the online one is used only when no offline set
			// is current. With neither, the existing storage is left as is.
			dSet = model.getOfflineDataSetManager().getCurrDataSet();
			if (null == dSet)
				dSet = model.getOnlineDataSetManager().getCurrDataSet();
			if (null == dSet) {
				return;
			}

			DataStore dStore = model.getDataStore();
			/* Create Phase Event Storage */
			if (!dStore.isSuspending()) {
				if (null != phaseEventStorage) {
					try {
						phaseEventStorage.close();
					} catch (DStoreException de) {
						if (log.isLoggable(Level.WARNING)) {
							log.warning("Unable to close phase event store for previous data set");
							log.warning(UserToolkit.getDetailedErrorMessage(de));
							log.warning(UserToolkit.getDetailedErrorMessage(de, UserToolkit.ERROR_DETAILS.STACK_TRACE));
						}
					}
				}
				// Storage is created only for the latest model; otherwise events are not stored.
				phaseEventStorage = (model.isLatest()) ? newPhaseEventStoragePvt(model, dStore, dSet)
						: null;

				/* Start Phase Event Writing */
				if (null != phaseEventStorage) {
					phaseEventStorage.startWritingEvents();
				}
			}
		} catch (Exception ex) {
			if (log.isLoggable(Level.SEVERE)) {
				log.log(Level.SEVERE,
						"Data Set {0}, unable to initialize dynamic calibration filter event store for writing {1}",
						new Object[] { dSet, UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.CAUSE_TRACE) });
			}
		}
	}

	public void monitoringStopped(boolean predictEnabled, boolean detectEnabled,
			boolean dynFilterEnabled) throws PHMException {
		ManagerException me = new ManagerException(this);

		Project model = UserToolkit.getParent(Project.class, this);
		DataStore dStore = model.getDataStore();
		// Cleared first so that a data set change arriving during shutdown does not reopen the
		// store.
		validationInProcess = false;

		// While suspending, the store is left open and still referenced.
		if (!dStore.isSuspending()) {
			try {
				// Close the phase event store.
				if (null != phaseEventStorage) {
					try {
						phaseEventStorage.stopWritingEvents();
					} finally {
						phaseEventStorage.close();
						phaseEventStorage = null;
					}
				}
			} catch (Throwable t) {
				me.addException(t);
			}
		}
		// Every step is attempted even after a failure; all errors are collected and thrown
		// together.
		for (Phase phase : this.getEnabledPhases()) {
			try {
				phase.monitoringStopped(predictEnabled, detectEnabled, dynFilterEnabled);
			} catch (Throwable t) {
				me.addException(t);
			}
		}

		try {
			phaseDet.monitoringStopped();
		} catch (Throwable t) {
			me.addException(t);
		}
		if (me.isExceptionRaised())
			throw me;
	}

	public void resetPhase() {
	}

	// Uncertainty calibration
	// ---------------------------------------------------

	// -- Lifecycle routes for uncertainty analysis
	// ------------------------------------------
	public void startUA() {
		for (Phase phase : this.getEnabledPhases())
			phase.startUA();
	}

	public void startStoreUATestData() {
		for (Phase phase : this.getEnabledPhases())
			phase.startStoreUATestData();
	}

	public void storeUATestData(DataPoint obs) throws Exception {
		// this allows us to avoid 'partial data'.
		DataPoint inputPoint = new DataPoint(inSigObsSigMaps.length);
		inputPoint.setTime(obs.getTime());
		for (int j = 0; j < inSigObsSigMaps.length; j++)
			inputPoint.setVal(obs.getVal(inSigObsSigMaps[j]), j);

		MState nextPhaseState;
		try {
			nextPhaseState = phaseDet.determine(inputPoint);
		} catch (Exception e) {
			// Failures of the determiner are wrapped as fixable so the user can correct its
			// configuration.
			throw new FixableException("Error determining phase", e, this, null);
		}

		if (nextPhaseState != null) {
			// currPhase follows every point with no restart on a phase change. Points in an
			// unknown or disabled phase are dropped.
			currPhase = this.getElement(nextPhaseState.getName());
			if (null != currPhase && currPhase.isEnabled())
				currPhase.storeUATestData(obs);
		}
	}

	public void stopStoreUATestData() {
		for (Phase phase : this.getEnabledPhases())
			phase.stopStoreUATestData();
	}

	public void stopUA() {
		for (Phase phase : this.getEnabledPhases())
			phase.stopUA();
	}
	
	public static PhaseDeterminer newInstance(String typeName) throws ClassNotFoundException, InstantiationException, IllegalAccessException,
			LicensingException {
		// Trialware licenses may load only built-in determiners; the check runs before the class
		// is loaded.
		if (LicenseManager.getLicenseManager().getLicense().isTrialware())
			LicenseUtil.validatePluginForTrialware(typeName, Pluggable
					.getInbuiltTypes(Pluggable.PLUGINS.PHASEDET), true);
		// Type names are upper-cased before lookup, so names are case-insensitive.
		Class<?> clas = UserToolkit.getClass(PhaseDeterminer.PACKAGE,typeName.toUpperCase());
		PhaseDeterminer phaseDet = (PhaseDeterminer) clas.newInstance();
		return phaseDet;
	}

	public static ArrayList<String> getTypeNames() {
		ArrayList<String> typeNames = UserToolkit.toUpper(UserToolkit.getDirNames(PhaseDeterminer.DIRECTORY));

		// If licensed, then display all type names, not just the inbuilt ones.
		ArrayList<String> inBuiltTypeNames = Pluggable.getInbuiltTypes(Pluggable.PLUGINS.PHASEDET);
		// typeNames may contain inbuilt type names which is why, if not trialware,
		// then only add type names that don't exist yet.
		if (!LicenseManager.getLicenseManager().getLicense().isTrialware()) {
			// Without trialware, directory names not already present are appended after the
			// built-in ones, so no name appears twice.
			for (String name : typeNames) {
				if (!inBuiltTypeNames.contains(name))
					inBuiltTypeNames.add(name);
			}
		}

		// drop type names that cannot be instantiated
		for (Iterator<String> iter = inBuiltTypeNames.iterator(); iter.hasNext();) {
			String typeName = iter.next();
			try {
				// Each type is instantiated, with a license check, on every call. Types that fail
				// are dropped from the result.
				PhaseDeterminer phaseDet = newInstance(typeName);
				if (null == phaseDet)
					throw new Exception();
			} catch (Throwable t) {
				iter.remove();
			}
		}
		return inBuiltTypeNames;
	}
} // class
