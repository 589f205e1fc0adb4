package com.solralia.model;

import com.solralia.core.Calibration;
import com.solralia.core.FaultDetector;
import com.solralia.core.FaultEvent;
import com.solralia.core.MState;
import com.solralia.core.ManagerException;
import com.solralia.core.PHMException;
import com.solralia.core.PrognosticModel;
import com.solralia.core.RULSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.RULFaultEventStorage;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.model.ProjectSettings;
import com.solralia.project.utils.Manager;
import com.solralia.utils.NamableComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Manager and controller of running fault detectors driven by RUL signals.
 */
public class RULFaultDetectorManager extends Manager<FaultDetector> implements ProjectAccessingListener {
    /**
     * Logger for fault event storage failures; write failures during detection are logged at INFO
     * and do not stop detection.
     */
    private static final Logger log = Logger.getLogger(RULFaultDetectorManager.class.getName());

    /**
     * One entry per enabled fault detector, in the order of getEnabledFaultDets(). The list is
     * rebuilt by monitoringStarted, so indices stay valid only while that order is unchanged.
     */
    private transient ArrayList<int[]> stateFreqs = new ArrayList<int[]>();
    private transient ArrayList<long[]> stateFirstOccurrence = new ArrayList<long[]>();
    /**
     * Indicates if the manager is currently in validation step or not. The value is set on when
     * {@link #monitoringStarted()} is called and reset to off when {@link #monitoringStopped()}
     * is called.
     */
    private transient boolean validationInProcess = false;

    /**
     * Indexed like getEnabledFaultDets(). An entry of -1 means the detector's input was not found
     * in the RUL signal order given to setInputSignalOrder.
     */
    private transient int[] inSigDataSigMaps;
    private transient Class<?>[] inSigTypes;
    private transient DataPoint[] currPoints;
    private transient MState[] currStates;
    private transient ArrayList<FaultEvent> lastEvents;

	private transient RULFaultEventStorage faultEventStorage;

    /**
     * Lazily built cache of enabled detectors. projectChanged resets it to null. Every index-based
     * array in this class depends on its order.
     */
    private transient ArrayList<FaultDetector> enabledFaultDets;

    private transient DefaultMutableTreeNode currTNode;

    public RULFaultDetectorManager() {

    }

    public RULFaultDetectorManager(Object parentIn) {
        super(parentIn);
    }

    public String toString() {
        // Name for managed fault detectors
        return "RUL Fault Detectors";
    }

    /**
     * Tries the bare prefix first, then the prefix followed by a space and 2, 3, and so on. Each
     * candidate is built from the prefix, not from the previous candidate. With "Det" and "Det 2"
     * taken, the result is "Det 3".
     */
    public synchronized String generateName(String prefix) {
        // generate unique name
        FaultDetector element;

        String gName = prefix;

        for (int i = 2; true; i++) {
            element = this.getElement(gName);
            if (element != null) {
                gName = prefix + " " + i;
            } else {
                return gName;
            }
        }
    }

    /**
     * Calibration detectors are never managed here; adding one returns false and the element is
     * not added.
     */
    public synchronized boolean addElement(FaultDetector e) {
        if (e instanceof Calibration)
            return false;
        return super.addElement(e);
    }

	/**
	 * Returns only currently enabled and globally enabled fault detectors.
	 * 
	 * @return the enabled fault detectors
	 */
	public ArrayList<FaultDetector> getEnabledFaultDets() {
		// A detector counts as enabled only if its own flag and the project-wide setting for its
		// class are both on. The list is built once and reused until projectChanged clears it.
		if (enabledFaultDets == null) {
			Project model = UserToolkit.getParent(Project.class, this);
			enabledFaultDets = new ArrayList<FaultDetector>();
			for (FaultDetector faultDet : getElements()) {
				if (faultDet.isEnabled() && model.getProjectSettings().isFaultDetEnabled(faultDet.getClass())) {
					enabledFaultDets.add(faultDet);
				}
			}
		}
		return enabledFaultDets;
	}
	
	
    public MutableTreeNode getMutableTreeNode() {
        // The node is reused; its children are cleared so that repeated calls do not duplicate
        // entries.
        if (currTNode == null) {
            currTNode = new DefaultMutableTreeNode(this);
        } else {
            currTNode.removeAllChildren();
        }
        Project model = UserToolkit.getParent(Project.class, this);
        NamableComparator comp = new NamableComparator();

        ArrayList<FaultDetector> enabledWarningfds = new ArrayList<FaultDetector>();
        ArrayList<FaultDetector> disabledWarningfds = new ArrayList<FaultDetector>();
        ArrayList<FaultDetector> enabledAlarmfds = new ArrayList<FaultDetector>();
        ArrayList<FaultDetector> disabledAlarmfds = new ArrayList<FaultDetector>();
        boolean globalEnable = false;
        for (FaultDetector e : getElementVector()) {
           	globalEnable = model.getProjectSettings().isFaultDetEnabled(e.getClass());
            // Any level other than WARNING is grouped with the alarms.
            if(e.getLevel().equals(FaultDetector.Level.WARNING))
            {
                if (e.isEnabled() && globalEnable) {
                    enabledWarningfds.add(e);
                }
                else
                {
                    disabledWarningfds.add(e);
                }
            }
            else
            {
                if (e.isEnabled() && globalEnable) {
                    enabledAlarmfds.add(e);
                }
                else
                {
                    disabledAlarmfds.add(e);
                }
            }
        }
        Collections.sort(enabledWarningfds, comp);
        Collections.sort(disabledWarningfds, comp);
        Collections.sort(enabledAlarmfds, comp);
        Collections.sort(disabledAlarmfds, comp);
        // Children are ordered as enabled alarms, enabled warnings, disabled alarms, then disabled
        // warnings, each group sorted by name.
        for (FaultDetector det : enabledAlarmfds)
        {
        	currTNode.add(new DefaultMutableTreeNode(det));
        }
        for (FaultDetector det : enabledWarningfds)
        {
        	currTNode.add(new DefaultMutableTreeNode(det));
        }
        for (FaultDetector det : disabledAlarmfds)
        {
        	currTNode.add(new DefaultMutableTreeNode(det));
        }
        for (FaultDetector det : disabledWarningfds)
        {
        	currTNode.add(new DefaultMutableTreeNode(det));
        }
        return currTNode;
    }

    @Override
    public void projectOpened(Project model) throws Exception {
    }


    @Override
    public void projectClosed(Project model) throws Exception {
    }

    @Override
    public void projectChanged(Object source) throws Exception {
        PrognosticModelManager sourceProgModelMngr = null;
        PrognosticModelManager progModelMngr = null;
        RULSignalManager rulSigMngr = null;
        ProjectSettings modelSettings = null;
        // Cleared before the source checks, so any notification, even one ignored below, forces
        // the enabled list to be rebuilt on next use.
        enabledFaultDets = null;

        if (source instanceof RULSignalManager || source instanceof RULSignal) {
            sourceProgModelMngr = UserToolkit.getParent(PrognosticModelManager.class, source);
            progModelMngr = UserToolkit.getParent(PrognosticModelManager.class, this);
            // Only RUL signal changes under this manager's own prognostic model manager are
            // relevant.
            if (sourceProgModelMngr == null || (sourceProgModelMngr != progModelMngr)) {
                return;
            }
            rulSigMngr = UserToolkit.getParent(RULSignalManager.class, source);
            if (rulSigMngr == null) {
                return;
            }
        } else if (source instanceof ProjectSettings) {
            Project sourceModel = UserToolkit.getParent(Project.class, source);
            Project model = UserToolkit.getParent(Project.class, this);
            if (sourceModel == null || sourceModel != model) {
                return;
            }
            modelSettings = (ProjectSettings) source;
        } else {
            return;
        }

        if (rulSigMngr != null) {
            Signal inSig;
            boolean elmtChanged;
            for (FaultDetector faultDet : getElements()) {
                elmtChanged = false;
                inSig = faultDet.getInputSignal();
                // A detector whose RUL input signal is no longer held by the RUL signal manager is
                // dropped. Listeners are notified once for each dropped detector.
                if (inSig instanceof RULSignal && !rulSigMngr.contains((RULSignal) inSig)) {
                    removeElement(faultDet);
                    elmtChanged = true;
                }
                if (elmtChanged) {
                    RunPHM.runphm.projectChanged(this);
                }
            }
        }

        // A settings change can enable or disable detector classes globally, so listeners are told
        // this manager's contents changed.
        if (modelSettings != null) {
            RunPHM.runphm.projectChanged(this);
        }
    }

    /**
     * Sets the input signal order, mapping the input signal of each enabled
     * fault detector to its index in the given RUL signal order. The maps are
     * used to retrieve the required signal value from a DataPoint.
     * 
     * @param rulSigOrderIn
     *            array defining the signal order
     */
	public void setInputSignalOrder(ArrayList<RULSignal> rulSigOrderIn) {
		ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
		inSigDataSigMaps = new int[faultDets.size()];
		inSigTypes = new Class<?>[faultDets.size()];

		FaultDetector faultDet;
		Signal inSig;
		for (int i = 0; i < faultDets.size(); i++) {
			faultDet = faultDets.get(i);
			inSig = faultDet.getInputSignal();
			inSigDataSigMaps[i] = -1;
			for (int k = 0; k < rulSigOrderIn.size(); k++) {
				// Signals are matched by identity, not equality. With order [A, B, C] and a
				// detector reading B, the map entry is 1. An unmatched detector keeps -1 and a
				// null type, so detect skips it.
				if (inSig == rulSigOrderIn.get(k)) {
					inSigDataSigMaps[i] = k;
					inSigTypes[i] = RULSignal.class;
					break;
				}
			}
			if (inSigDataSigMaps[i] != -1) {
				continue;
			}
		}
	}

	@Override
	public void monitoringStarted() throws PHMException {
		super.monitoringStarted();
		ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
		// Counters and current states are rebuilt for the current enabled set. Long.MIN_VALUE
		// marks a state that has not occurred yet.
		stateFreqs = new ArrayList<int[]>();
		stateFirstOccurrence = new ArrayList<long[]>();
		currPoints = new DataPoint[faultDets.size()];
		currStates = new MState[faultDets.size()];
		FaultDetector faultDet;
		int[] freqs;
		long[] firstOccurrence;
		for (int i = 0; i < faultDets.size(); i++) {
			faultDet = faultDets.get(i);
			freqs = new int[faultDet.getStateNames().size()];
			firstOccurrence = new long[faultDet.getStateNames().size()];
			for (int j = 0; j < freqs.length; j++) {
				freqs[j] = 0;
				firstOccurrence[j] = Long.MIN_VALUE;
			}
			stateFreqs.add(freqs);
			stateFirstOccurrence.add(firstOccurrence);
			currPoints[i] = null;
			currStates[i] = new MState();
		}
		lastEvents = new ArrayList<FaultEvent>();
		// While this flag is set, dataSetChanged reopens the event storage for the new data set.
		validationInProcess = true;
		// Any earlier storage (left open by a stop while suspending) is stopped and closed.
		// Monitoring starts with no storage. initWritingToStore opens one only if a current data
		// set exists.
		closeLeftOpen(faultEventStorage, "RUL fault event store", log);
		faultEventStorage = null;
		initWritingToStore();
	}
    
    /**
     * Detects the state with respect to the input signals and updates
     * respective state variables for each fault detector.
     * 
     * @param rul
     *            data point holding the RUL signal values
     * @return the list of fault events
     * @throws Exception
     */
	public ArrayList<FaultEvent> detect(DataPoint rul) throws Exception {
		lastEvents = new ArrayList<FaultEvent>();
		DataPoint inPt;
		ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
		FaultDetector faultDet;
		Object inVal = null;

		
		for (int i = 0; i < faultDets.size(); i++) {
			faultDet = faultDets.get(i);
			inPt = new DataPoint(1);
			if (rul != null) {
				inPt.setTime(rul.getTime());
			}

			if (inSigTypes[i] == RULSignal.class ) {
				if (rul != null) {
					if ((inVal = rul.getVal(inSigDataSigMaps[i])) != null) {
						// currPoints is updated only when a value is present, so getCurrVal keeps
						// returning the last non-null value.
						currPoints[i] = inPt;
						inPt.setVal(inVal, 0);
					} else {
						inPt = null;
					}
				} else {
					inPt = null;
				}
			} else {
				inPt = null;
			}

			if (inPt != null) {
				MState nextState = faultDet.detect(inPt);
				ArrayList<String> stateNames = faultDet.getStateNames();
				int[] freqs = stateFreqs.get(i);
				long[] firstOccurrence = stateFirstOccurrence.get(i);
				int indx;
				// A state name outside the detector's state list is neither counted nor recorded.
				// It is replaced by a default state.
				if ((indx = stateNames.indexOf(nextState.getName())) != -1) {
					freqs[indx] += 1;
					if (firstOccurrence[indx] == Long.MIN_VALUE) {
						// Records the time of the first data point that produced this state.
						firstOccurrence[indx] = rul.getTime();
					}
				} else {
					nextState = new MState();
				}
				// Events are emitted only on a state change, not on every detection.
				if (!currStates[i].equals(nextState)) {
					PrognosticModel progModel  = ((RULSignal) faultDet.getInputSignal()).getPrognosticModel();
					// Only non-NORMAL states get a description naming the signal value and the
					// component.
					if (!nextState.getName().equals(MState.State.NORMAL.name())) {
						nextState.setDescription(faultDet.getInputSignal().toString() + " = " + inVal.toString()
                            + ", RUL Fault for " + progModel.getAssociatedComponent());
					}
					FaultEvent event = new FaultEvent();
					event.setSource(faultDet);
					event.setTime(rul.getTime());
					// The previous state must be captured before currStates[i] is overwritten.
					event.setPrevState(currStates[i]);
					currStates[i] = nextState;
					event.setCurrState(nextState);
					event.setFaultDetName(faultDet.getName());
					Project model = UserToolkit.getParent(Project.class, this);
					DataStore dStore = model.getDataStore();
					// No write is attempted while the data store is suspending or when no storage
					// was opened. The event is still returned to the caller.
					if (!dStore.isSuspending() && faultEventStorage != null) {
						try {
							// write the fault detector event
							faultEventStorage.storeEvent(event);
						} catch (Exception ex) {
							if (log.isLoggable(Level.INFO)) {
								log.log(Level.INFO,
										"Unable to write fault event to data store {0} : {1} - Reason : {2}",
										new Object[] { event.getSource(),
												event.getTime(),
												UserToolkit
														.getDetailedErrorMessage(
																ex,
																UserToolkit.ERROR_DETAILS.CAUSE_TRACE) });
							}
						}
					}					
					lastEvents.add(event);
				}
			}
		}

		return lastEvents;
	}

    /**
     * Returns the state frequency array for the given fault detector.
     * 
     * @param faultDet
     *            the fault detector
     * @return the state frequency array, the state with index <i>j</i> corresponds to the <i>j</i><sup>th</sup> entry in the array
     */
    public int[] getStateFreqs(FaultDetector faultDet) {
        // Returns the stored array itself, so later detections and resetStateFreqs are visible to
        // the caller. Returns null for a detector that is not enabled.
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        int indx = faultDets.indexOf(faultDet);
        if (indx != -1) {
            return stateFreqs.get(indx);
        }
        return null;
    }

    /**
     * Returns the first occurrence array holding times of first occurrence of
     * each state for the given fault detector. A state that has not occurred
     * yet holds {@link Long#MIN_VALUE}.
     * 
     * @param faultDet
     *            the fault detector
     * @return the first occurrence times of each state, the state with index <i>j</i> corresponds to the <i>j</i><sup>th</sup> entry in the array
     */
    public long[] getStateFirstOccurrences(FaultDetector faultDet) {
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        int indx = faultDets.indexOf(faultDet);
        if (indx != -1) {
            return stateFirstOccurrence.get(indx);
        }
        return null;
    }

    /**
     * Returns the current state for the given fault detector.
     * 
     * @param faultDet
     *            the fault detector
     * @return the current state, or a new default state if the fault detector is not enabled
     */
    public MState getCurrState(FaultDetector faultDet) {
        // Uses the cached list, rebuilding it if it was cleared. Indices match the arrays built by
        // monitoringStarted.
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        int indx = faultDets.indexOf(faultDet);
        if (indx != -1) {
            return currStates[indx];
        }
        return new MState();
    }

    /**
     * Returns the current value for the given fault detector of the last detect call.
     * 
     * @param faultDet
     *            the fault detector
     * @return the current value, or null if none
     */
    public Object getCurrVal(FaultDetector faultDet) {
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        int indx = faultDets.indexOf(faultDet);
        if (indx != -1 && currPoints[indx] != null) {
            return currPoints[indx].getVal(0);
        }
        return null;
    }

    /**
     * Returns the list of fault events for the last detection call.
     * 
     * @return the last fault events
     */
    public ArrayList<FaultEvent> getLastEvents() {
        return lastEvents;
    }

    /**
     * Restart all enabled fault detectors through an explicit call
     * {@link FaultDetector#restart()}
     */
    public void restart() {
        for (FaultDetector faultDet : getEnabledFaultDets()) {
            faultDet.restart();
        }
    }

    /** Reset state frequencies for each managed fault detector */
    public void resetStateFreqs() {
        // Only the counts are reset; first-occurrence times are kept.
        for (int[] freqs : stateFreqs) {
            for (int j = 0; j < freqs.length; j++) {
                freqs[j] = 0;
            }
        }
    }



    /**
     * Returns a new {@linkplain RULFaultEventStorage event storage} associated with the given metadata
     * {@linkplain DataSet data set}.
     * 
     * @param dSet
     *            the data set the storage is created for
     * @return the {@linkplain RULFaultEventStorage event storage} associated with the given metadata
	 *         {@linkplain DataSet data set}, or null if it could not be created
	 */
	public RULFaultEventStorage newFaultEventStorage(DataSet<?> dSet) {
        try {
            Project model = UserToolkit.getParent(Project.class, this);
            return newFaultEventStoragePvt(model, model.getDataStore(), dSet);
        } catch (Throwable e) {
            return null;
        }
    }

	/**
	 * Returns a new RUL {@linkplain RULFaultEventStorage event storage} associated
	 * with the given metadata {@linkplain DataSet data set}.
	 * 
	 * @param model
	 *            the project
	 * 
	 * @param dStore
	 *            the project data store
	 * 
	 * @param dSet
	 *            the data set
	 * 
	 * @return the {@linkplain RULFaultEventStorage event storage} associated
	 *         with the given metadata {@linkplain DataSet data set}, or null if
	 *         it could not be created
	 */
	private RULFaultEventStorage newFaultEventStoragePvt(Project model, DataStore dStore, DataSet<?> dSet) {
        try {
            // Storages must exist in the data store before a fault event storage can be created
            // under the project identifier.
            model.ensureStoragesExist();
            return dStore.newRULFaultEventStorage(dSet.getName(), model.getIdentifier());
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Data Set " + dSet + ", unable to create RUL fault event store", e);
            return null;
        }
    }
    
    /**
     * Returns the fault event store.
     * 
     * @return the fault event store
     */
    public RULFaultEventStorage getFaultEventStorage() {
        return faultEventStorage;
    }

    /**
	 * Initializes storing fault events in data store
	 * when {@link #validationInProcess}. If no data set was created yet, then
	 * no storage is initialized.
	 * 
	 */
	private void initWritingToStore() {
		DataSet<?> dSet = null;
		try {
			Project model = UserToolkit.getParent(Project.class, this);
            // The offline data set takes precedence; the online one is used only when no offline
            // data set is current.
            dSet = model.getOfflineDataSetManager().getCurrDataSet();
			if (dSet == null) {
                dSet = model.getOnlineDataSetManager().getCurrDataSet();
			}
			if (dSet == null) {
                return;
            }
            DataStore dStore = model.getDataStore();;

			// if the data store is suspending -> no storing is possible
            if (!dStore.isSuspending()) {
				// The previous storage is closed before it is replaced. A close failure is logged
				// and the replacement still proceeds.
				if (faultEventStorage != null) {
					try {
						// close last storage
						faultEventStorage.close();
					} catch (DStoreException de) {
						if (log.isLoggable(Level.WARNING)) {
							log.warning("Unable to close RUL fault event data store for previous data set");
							log.warning(UserToolkit.getDetailedErrorMessage(de));
							log.warning(UserToolkit.getDetailedErrorMessage(de, UserToolkit.ERROR_DETAILS.STACK_TRACE));
						}
					}
				}
				// init a new one
				faultEventStorage = (model.isLatest() ? newFaultEventStoragePvt(model, dStore, dSet) : null);
				if (faultEventStorage != null) {
					faultEventStorage.startWritingEvents();
				}
			}
		} catch (Exception ex) {
			if (log.isLoggable(Level.SEVERE)) {
				log.log(Level.SEVERE, "Data Set {0}, unable to initialize RUL fault event store for writing {1}", new Object[] {
						dSet, UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.CAUSE_TRACE) });
			}
		}
	}

	@Override
	public void dataSetChanged() throws PHMException {
		// Storage is switched only while monitoring is running.
		if (validationInProcess) {
			initWritingToStore();
		}
	}

	@Override
    public void monitoringStopped() throws PHMException {
    	// Collects failures so that super.monitoringStopped still runs after a storage failure.
    	// All failures are then raised together.
    	ManagerException me = new ManagerException(this);
        Project model = UserToolkit.getParent(Project.class, this);
        DataStore dStore = model.getDataStore();
        // Cleared first, so a data set change arriving from here on no longer reopens the storage.
        validationInProcess = false; // validation has stopped
        // if the data store is suspending no store is active
        if (!dStore.isSuspending()) {
            try {
				if (faultEventStorage != null) {
					// Writing is stopped before the storage is closed.
					try {
						faultEventStorage.stopWritingEvents();
					} finally {
						faultEventStorage.close();
						faultEventStorage = null;
					}
				}
            } catch (Throwable t) {
                me.addException(t);
            }
        }
        
    	try {
    		super.monitoringStopped();
    	} catch (Throwable t) {
    		me.addException(t);
    	}
        
        if (me.isExceptionRaised()) {
            throw new AppException(this, me); 
        }

    }}
