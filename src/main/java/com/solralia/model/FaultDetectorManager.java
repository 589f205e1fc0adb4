/*
 * Manages one phase's fault detectors. It builds the tree node that lists them, prunes or
 * invalidates them when the project changes, calibrates them in one or several passes, and during
 * monitoring runs each enabled detector on each point, turning state changes into fault events.
 * The list from getEnabledFaultDets sets the index order that every per-detector array shares:
 * inSigDataSigMaps and inSigTypes from setInputSignalOrder, and stateFreqs, stateFirstOccurrence,
 * currPoints and currStates from monitoringStarted. So setInputSignalOrder must run before any
 * training or detection, and monitoringStarted before detect, with the enabled list unchanged
 * between them. Events are written to a FaultEventStorage opened per data set unless the data
 * store is suspending.
 */
package com.solralia.model;

import com.solralia.core.Calibration;
import com.solralia.core.CalibrationException;
import com.solralia.core.FaultDetector;
import com.solralia.core.FaultEvent;
import com.solralia.core.FixableException;
import com.solralia.core.MState;
import com.solralia.core.ManagerException;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PHMException;
import com.solralia.core.Pluggable;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.FaultEventStorage;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseUtil;
import com.solralia.licensing.LicensingException;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictedSignalManager;
import com.solralia.project.model.Project;
import com.solralia.project.model.ProjectSettings;
import com.solralia.project.model.ResidualSignalManager;
import com.solralia.project.utils.Manager;
import com.solralia.utils.NamableComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class FaultDetectorManager extends Manager<FaultDetector> implements ProjectAccessingListener {

    /**
     * The fixed label is what the tree shows for the node built in getMutableTreeNode, because a
     * DefaultMutableTreeNode is displayed through its user object's toString.
     */
    @Override    
    public String toString() {
        return "Fault Detectors";
    }    
    
    /**
     * Lazily built cache of enabled detectors; null means it must be rebuilt. projectChanged
     * clears it on every call, and monitoringStarted replaces it with a copy, so positions in it
     * are the indices of all per-detector arrays.
     */
    private transient ArrayList<FaultDetector> enabledFaultDets;
    
    /**
     * A detector counts only when its own flag is on and the project settings enable its class.
     * The order follows getElements, and callers get a copy, so changing the returned list leaves
     * the cache alone. The cache itself is rebuilt only after it has been cleared.
     */
    public ArrayList<FaultDetector> getEnabledFaultDets() {
        if (enabledFaultDets == null) {
            // Needs a Project ancestor; the lookup only happens when the cache is rebuilt.
            final Project model = UserToolkit.getParent(Project.class, this);
            
            enabledFaultDets = new ArrayList<FaultDetector>();
            
            for (FaultDetector faultDet:getElements()) {
                if (faultDet.isEnabled() && model.getProjectSettings().isFaultDetEnabled(faultDet.getClass())) {
                    enabledFaultDets.add(faultDet);
                }
            }
        }
        
        return new ArrayList<FaultDetector>(enabledFaultDets);
    }
    
    /**
     * Kept across calls so the tree keeps one node object for this manager; its children are
     * removed and rebuilt on each call.
     */
    private transient DefaultMutableTreeNode currTNode;
    
    /**
     * Children are ordered enabled alarms, enabled warnings, disabled alarms, disabled warnings.
     * Inside each enabled group come detectors without calibration, then one-pass, then
     * multi-pass, each subgroup sorted by NamableComparator. Example: enabled warnings A
     * (multi-pass), B (no Calibration) and C (plain Calibration) appear as B, C, A.
     */
    @Override
    public MutableTreeNode getMutableTreeNode() {
        if (currTNode == null) {
            currTNode = new DefaultMutableTreeNode(this);
        } else {
            currTNode.removeAllChildren();
        }
        
        final Project model = UserToolkit.getParent(Project.class, this);
        
        final NamableComparator comp = new NamableComparator();
        
        final ArrayList<FaultDetector> enabledWarningfds = new ArrayList<FaultDetector>();
        final ArrayList<FaultDetector> disabledWarningfds = new ArrayList<FaultDetector>();
        final ArrayList<FaultDetector> noTrainfdsW = new ArrayList<FaultDetector>();
        final ArrayList<FaultDetector> onePassTrainfdsW = new ArrayList<FaultDetector>();
        final ArrayList<FaultDetector> multiPassTrainfdsW = new ArrayList<FaultDetector>();
        
        final ArrayList<FaultDetector> enabledAlarmfds = new ArrayList<FaultDetector>();
        final ArrayList<FaultDetector> disabledAlarmfds = new ArrayList<FaultDetector>();
        final ArrayList<FaultDetector> noTrainfdsA = new ArrayList<FaultDetector>();
        final ArrayList<FaultDetector> onePassTrainfdsA = new ArrayList<FaultDetector>();
        final ArrayList<FaultDetector> multiPassTrainfdsA = new ArrayList<FaultDetector>();
        
        // Recomputed for each detector, since the project setting is per detector class.
        boolean globalEnable = false;
        
        for (FaultDetector e:getElementVector()) {
            globalEnable = model.getProjectSettings().isFaultDetEnabled(e.getClass());
            
            // Any level other than WARNING is placed in the alarm groups.
            if (e.getLevel().equals(FaultDetector.Level.WARNING)) {
                if (e.isEnabled() && globalEnable) {
                    if (e instanceof MultipassCalibration) {
                        // A multi-pass-capable detector whose preferred method is not MULTIPASS is
                        // listed with the one-pass group, which matches how train calibrates it in
                        // a single batch.
                        if (((MultipassCalibration)e).getPreferredCalibrationMethod().toString().equals(MultipassCalibration.CalibrationMethod.MULTIPASS.toString())) {
                            multiPassTrainfdsW.add(e);
                        } else {
                            onePassTrainfdsW.add(e);
                        }
                    } else if (e instanceof Calibration) {
                        onePassTrainfdsW.add(e);
                    } else {
                        noTrainfdsW.add(e);
                    }
                } else {
                    disabledWarningfds.add(e);
                }
            } else {
                if (e.isEnabled() && globalEnable) {
                    if (e instanceof MultipassCalibration) {
                        if (((MultipassCalibration)e).getPreferredCalibrationMethod().toString().equals(MultipassCalibration.CalibrationMethod.MULTIPASS.toString())) {
                            multiPassTrainfdsA.add(e);
                        } else {
                            onePassTrainfdsA.add(e);
                        }
                    } else if (e instanceof Calibration) {
                        onePassTrainfdsA.add(e);
                    } else {
                        noTrainfdsA.add(e);
                    }
                } else {
                    disabledAlarmfds.add(e);
                }
            }
        }
        
        // Sorting happens inside each subgroup only; the addAll order below then fixes which
        // subgroup comes first.
        Collections.sort(disabledWarningfds, comp);
        Collections.sort(noTrainfdsW, comp);
        Collections.sort(onePassTrainfdsW, comp);
        Collections.sort(multiPassTrainfdsW, comp);

        enabledWarningfds.addAll(noTrainfdsW);
        enabledWarningfds.addAll(onePassTrainfdsW);
        enabledWarningfds.addAll(multiPassTrainfdsW);
        
        Collections.sort(disabledAlarmfds, comp);
        Collections.sort(noTrainfdsA, comp);
        Collections.sort(onePassTrainfdsA, comp);
        Collections.sort(multiPassTrainfdsA, comp);
        
        enabledAlarmfds.addAll(noTrainfdsA);
        enabledAlarmfds.addAll(onePassTrainfdsA);
        enabledAlarmfds.addAll(multiPassTrainfdsA);
        
        // Alarms are added before warnings, and enabled groups before disabled ones.
        for (FaultDetector det : enabledAlarmfds) {
            currTNode.add(new DefaultMutableTreeNode(det));
        }
        
        for (FaultDetector det : enabledWarningfds) {
            currTNode.add(new DefaultMutableTreeNode(det));
        }
        
        for (FaultDetector det : disabledAlarmfds) {
            currTNode.add(new DefaultMutableTreeNode(det));
        }
        
        for (FaultDetector det : disabledWarningfds) {
            currTNode.add(new DefaultMutableTreeNode(det));
        }
        
        return currTNode;
    }
    
    /**
     * A name must be unique across the fault detector managers of every phase in every correlation
     * model of the project, not just this one. The bare prefix is tried first, then numbering
     * starts at 2. Example: "Limit" and "Limit 2" both taken gives "Limit 3". The loop ends
     * because only finitely many names exist.
     */
    @Override
    public String generateName(String prefix) {
        final Project model = UserToolkit.getParent(Project.class, this);
        
        final ArrayList<FaultDetectorManager> faultDetMngrs = new ArrayList<FaultDetectorManager>();
        for (CorrelationModel corrModel:model.getCorrModelManager().getElements()) {
            for (Phase phase:corrModel.getPhaseManager().getElements()) {
                faultDetMngrs.add(phase.getFaultDetManager());
            }
        }
        
        // Starting at 2 makes the first suffixed name read as the second instance of the prefix.
        int i = 2;
        String gName = prefix;
        while (true) {
            boolean found = false;
            for (FaultDetectorManager faultDetMngr: faultDetMngrs) {
                FaultDetector element = faultDetMngr.getElement(gName);
                if (element != null) {
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                return gName;
            } else {
                gName = prefix + " " + i;
                i++;
            }
        }
    }
    
    @Override
    public void projectOpened(Project model) throws Exception {
       
    }
    
    @Override
    public void projectClosed(Project model) throws Exception {
        
    }    
    
    /**
     * First classifies the source and returns early unless it lies in scope: observed signals must
     * share this manager's correlation model, predicted or residual signals its phase, and offline
     * data sets or settings its project, all compared by identity. Filter changes pass with no
     * scope check. It then removes detectors whose input signal vanished, invalidates calibrations
     * when the training data became obsolete, and re-notifies for settings changes.
     */
    @Override
    public void projectChanged(Object source) throws Exception {
        OfflineDataSetManager offlineDSetMngr = null;
        OfflineDataSet offlineDSet = null;
        
        ObservedSignalManager obsSigMngr = null;
        PredictedSignalManager predSigMngr = null;
        ResidualSignalManager resSigMngr = null;
        
        ProjectSettings modelSettings = null;
        
        // Cleared before any early return, so every notification, even from an unrelated source,
        // forces getEnabledFaultDets to rebuild on its next call.
        enabledFaultDets = null;
        
        if (source instanceof ObservedSignalManager || source instanceof ObservedSignal) {
            final CorrelationModel sourceCorrModel = UserToolkit.getParent(CorrelationModel.class, source);
            final CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, this);
            // A source with no CorrelationModel ancestor is ignored, as is one from another
            // correlation model.
            if (sourceCorrModel != null && sourceCorrModel == corrModel) {
                obsSigMngr = UserToolkit.getParent(ObservedSignalManager.class, source);
                if (obsSigMngr == null) return;
            } else {
                return;
            }
        } else if (source instanceof PredictedSignalManager || source instanceof PredictedSignal ||
                source instanceof ResidualSignalManager || source instanceof ResidualSignal) {
            
            final Phase sourcePhase = UserToolkit.getParent(Phase.class, source);
            final Phase phase = UserToolkit.getParent(Phase.class, this);
            if (sourcePhase != null && sourcePhase == phase) {
                // Predicted and residual sources share the phase check and differ only in which
                // manager is looked up.
                if (source instanceof PredictedSignalManager || source instanceof PredictedSignal) {
                    predSigMngr = UserToolkit.getParent(PredictedSignalManager.class, source);
                    if (predSigMngr == null) return;
                }                
                else {
                    resSigMngr = UserToolkit.getParent(ResidualSignalManager.class, source);
                    if (resSigMngr == null) return;
                }                
            } else {
                return;
            }
        } else if (source instanceof OfflineDataSetManager || source instanceof OfflineDataSet) {
            final Project sourceModel = UserToolkit.getParent(Project.class, source);
            final Project model = UserToolkit.getParent(Project.class, this);
            
            if (sourceModel != null && sourceModel == model) {
                offlineDSetMngr = UserToolkit.getParent(OfflineDataSetManager.class, source);
                if (offlineDSetMngr == null) return;
                
                // Stays null when the source is the data set manager itself, so the obsolescence
                // test below then depends only on whether training sets are still present.
                if (source instanceof OfflineDataSet) {
                    offlineDSet = (OfflineDataSet)source;
                }
            } else {
                return;
            }
        } else if (source instanceof ProjectSettings) {
            final Project sourceModel = UserToolkit.getParent(Project.class, source);
            final Project model = UserToolkit.getParent(Project.class, this);
            
            if (sourceModel != null && sourceModel == model) {
                modelSettings = (ProjectSettings)source;
            } else {
                return;
            }
        } else if (source instanceof StaticDataFilterManager || source instanceof StaticDataFilter) {
            // Filter changes invalidate the calibration further below.
        } else {
            return;
        }
        
        // Only the manager of the changed kind is checked, and a detector fed by another kind of
        // signal is not touched by that check.
        if (obsSigMngr != null) {
            for (FaultDetector faultDet:getElements()) {
                boolean elmtChanged = false;
                
                Signal inSig = faultDet.getInputSignal();
                // Signals are matched by containment in the current manager; a detector whose
                // observed input was deleted is removed.
                if (inSig instanceof ObservedSignal && !obsSigMngr.contains((ObservedSignal)inSig)) {
                    removeElement(faultDet);
                    elmtChanged = true;
                }
                
                if (elmtChanged) {
                    // One notification is sent per removed detector, with this manager as the
                    // source.
                    RunPHM.runphm.projectChanged(this);
                }
            }
        }
        
        if (predSigMngr != null) {
            for (FaultDetector faultDet:getElements()) {
                boolean elmtChanged = false;
                
                Signal inSig = faultDet.getInputSignal();
                if (inSig instanceof PredictedSignal && !predSigMngr.contains((PredictedSignal)inSig)) {
                    removeElement(faultDet);
                    elmtChanged = true;
                }
                
                if (elmtChanged) {
                    RunPHM.runphm.projectChanged(this);
                }
            }
        }
        
        if (resSigMngr != null) {
            for (FaultDetector faultDet:getElements()) {
                boolean elmtChanged = false;
                
                Signal inSig = faultDet.getInputSignal();
                if (inSig instanceof ResidualSignal && !resSigMngr.contains((ResidualSignal)inSig)) {
                    removeElement(faultDet);
                    elmtChanged = true;
                }
                
                if (elmtChanged) {
                    RunPHM.runphm.projectChanged(this);
                }
            }
        }
        
        // Example: training sets {D1} and D2 changes while D1 still exists, so nothing is
        // invalidated. If D1 itself changes, or there are no training sets, the calibration is
        // marked obsolete. With training sets that exclude the changed set, it is also obsolete
        // once any of them has left the manager.
        boolean trainingObsolete = false; 
        if (offlineDSetMngr != null) {
            final ArrayList<OfflineDataSet> trainingDSets = offlineDSetMngr.getStaticTrainingDataSets();
            if (trainingDSets.size() >= 1 && !trainingDSets.contains(offlineDSet)) {
                for (OfflineDataSet dSet:trainingDSets) {
                    if (!offlineDSetMngr.contains(dSet)) {
                        trainingObsolete = true;
                    }
                }
            } else {
                trainingObsolete = true;
            }
        } 
        
        // Any change to static data filters makes existing calibrations obsolete, because
        // filtering changes the training data.
        if (source instanceof StaticDataFilterManager || source instanceof StaticDataFilter) {
            trainingObsolete = true;
        }
        
        // Only detectors that are calibrated now are invalidated and re-announced. A failure from
        // invalidation or from the notification is swallowed, so the remaining detectors are still
        // processed.
        if (trainingObsolete) {
            for (FaultDetector faultDet:getElements()) {
                if (faultDet instanceof Calibration) {
                    Calibration tFaultDet = (Calibration)faultDet;
                    if (tFaultDet.isCalibrated()) {
                        try {
                            tFaultDet.invalidateCalibration();
                            RunPHM.runphm.projectChanged(faultDet);
                        } catch (Throwable t) {
                            // Just ignore any exception.
                        }
                    }
                }
            }
        }
        
        // Settings decide which detector classes are enabled, so a settings change is passed on
        // with this manager as the source.
        if (modelSettings != null) {
            RunPHM.runphm.projectChanged(this);
        }
    }

    /**
     * For each enabled detector, looks up its input signal by identity in the observed order, then
     * the predicted order, then the residual order, and stores the position and the signal class.
     * Example: input is the second predicted signal and not observed, giving map 1 and type
     * PredictedSignal. A signal found nowhere keeps -1 and a null type, which the training and
     * detect loops skip.
     */
    public void setInputSignalOrder(ArrayList<ObservedSignal> obsSigOrderIn, 
            ArrayList<PredictedSignal> predSigOrderIn, ArrayList<ResidualSignal> resSigOrderIn) {
        
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        
        // Both arrays are sized to, and indexed like, the enabled list at the time of this call.
        inSigDataSigMaps = new int[faultDets.size()];
        
        inSigTypes = new Class<?>[faultDets.size()];
        
        for (int i=0; i<faultDets.size(); i++) {
            FaultDetector faultDet = faultDets.get(i);
            Signal inSig = faultDet.getInputSignal();
            
            // -1 marks not found yet and decides whether the next list is searched.
            inSigDataSigMaps[i] = -1;
            for (int k=0; k<obsSigOrderIn.size(); k++) {
                if (inSig == obsSigOrderIn.get(k)) {
                    inSigDataSigMaps[i] = k;
                    
                    inSigTypes[i] = ObservedSignal.class;
                    
                    break;
                }
            }
            
            if (inSigDataSigMaps[i] == -1) {
                for (int k=0; k<predSigOrderIn.size(); k++) {
                    if (inSig == predSigOrderIn.get(k)) {
                        inSigDataSigMaps[i] = k;
                        
                        inSigTypes[i] = PredictedSignal.class;
                        
                        break;
                    }
                }
                
                if (inSigDataSigMaps[i] == -1) {
                    for (int k=0; k<resSigOrderIn.size(); k++) {
                        if (inSig == resSigOrderIn.get(k)) {
                            inSigDataSigMaps[i] = k;
                            
                            inSigTypes[i] = ResidualSignal.class;
                            
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Per enabled detector, a count for each state name, indexed like that detector's
     * getStateNames.
     */
    private transient ArrayList<int[]> stateFreqs = new ArrayList<int[]>();
    /**
     * Per enabled detector, the observation time each state was first seen; Long.MIN_VALUE means
     * not seen yet.
     */
    private transient ArrayList<long[]> stateFirstOccurrence = new ArrayList<long[]>();
    /**
     * True from monitoringStarted until monitoringStopped; dataSetChanged only reopens the store
     * while it is set.
     */
    private transient boolean validationInProcess = false;
    
    private transient int[] inSigDataSigMaps;
    private transient Class<?>[] inSigTypes;
    /**
     * Last single-value input point handed to each detector; null until detect feeds one.
     */
    private transient DataPoint[] currPoints;
    /**
     * Last state of each detector; starts as a default MState so the first differing state
     * produces an event.
     */
    private transient MState[] currStates;
    private transient ArrayList<FaultEvent> lastEvents; 
    
    /**
     * Store for the current data set's events, or null when none is open.
     */
    private transient FaultEventStorage faultEventStorage;

    /**
     * Public entry that returns null on any failure, including a missing Project ancestor, instead
     * of throwing.
     */
    public FaultEventStorage newFaultEventStorage(DataSet<?> dSet) { 
        try {
            Project model = UserToolkit.getParent(Project.class, this);
            return newFaultEventStoragePvt(model, model.getDataStore(), dSet);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Makes sure the project's storages exist, then keys the new store by correlation model,
     * phase, data set name and project identifier. A failure is logged and turned into null, which
     * callers treat as no store.
     */
    private FaultEventStorage newFaultEventStoragePvt(Project model, DataStore dStore, DataSet<?> dSet) {
        try {
            model.ensureStoragesExist();
            
            CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, this);
            Phase phase = UserToolkit.getParent(Phase.class, this);
        
            return dStore.newFaultEventStorage(new DefaultCorrelationModelTraversal(corrModel), new DefaultPhaseTraversal(phase), dSet.getName(), model.getIdentifier());
        } catch (Throwable t) {
            if (log.isLoggable(Level.SEVERE)) {
                log.log(Level.SEVERE, "Data Set " + dSet + ", unable to create fault event store", t);
            }
            return null;
        }
    }
    
    public FaultEventStorage getFaultEventStorage() {
        return faultEventStorage;
    }

    /**
     * Snapshots the enabled list, then resets all per-detector arrays to its size and order and
     * starts each detector. If a detector's monitoringStarted throws, later detectors are not
     * started and no store is opened, and validationInProcess stays as it was.
     */
    @Override
    public void monitoringStarted() throws PHMException {
        enabledFaultDets = getEnabledFaultDets();
        
        stateFreqs = new ArrayList<int[]>();
        stateFirstOccurrence = new ArrayList<long[]>();

        currPoints = new DataPoint[enabledFaultDets.size()];
        currStates = new MState[enabledFaultDets.size()];
        
        for (int i=0; i<enabledFaultDets.size(); i++) {
            FaultDetector faultDet = enabledFaultDets.get(i);
            
            faultDet.monitoringStarted();
            
            // One slot per state name, so the indexOf results in detect can index these arrays
            // directly.
            int[] freqs = new int [faultDet.getStateNames().size()];
            long[] firstOccurrence = new long [faultDet.getStateNames().size()];
            // Java zero-fills new arrays already; the loop matters for the Long.MIN_VALUE marker.
            for (int j=0; j<freqs.length; j++) {
                freqs[j] = 0;
                firstOccurrence[j] = Long.MIN_VALUE;
            }
            
            stateFreqs.add(freqs);
            stateFirstOccurrence.add(firstOccurrence);
            
            currPoints[i] = null;
            currStates[i] = new MState();
        }
        
        lastEvents = new ArrayList<FaultEvent>();
        
        // Set before the store is opened, so data set changes from here on reopen it.
        validationInProcess = true;
        
        // Any earlier storage (left open by a stop while suspending) is stopped and closed, and
        // the field cleared, so initWritingToStore opens a fresh storage.
        closeLeftOpen(faultEventStorage, "fault event store", log);
        faultEventStorage = null;
        
        initWritingToStore();
    }

    /**
     * Ignored outside monitoring, so a data set switch then opens nothing.
     */
    @Override
    public void dataSetChanged() throws PHMException {
        if (validationInProcess) {
            initWritingToStore();
        }
    }
    
    private static final Logger log = Logger.getLogger(FaultDetectorManager.class.getName());
    
    /**
     * Uses the current offline data set, or else the online one; with neither it returns and
     * leaves the store as it is. While the data store is suspending, nothing is closed or opened.
     * Otherwise the previous store is closed, with a failed close only logged, and a new one is
     * opened and started. Any other exception is logged with the data set name.
     */
    private void initWritingToStore() {
        DataSet<?> dSet = null;
        try {
            Project model = UserToolkit.getParent(Project.class, this);
            
            dSet = model.getOfflineDataSetManager().getCurrDataSet();
            if (dSet == null) {
                dSet = model.getOnlineDataSetManager().getCurrDataSet();
            }
            if (dSet == null) return;
            
            DataStore dStore = model.getDataStore();
            
            if (!dStore.isSuspending()) {                
                if (faultEventStorage != null) {
                    try {                        
                        faultEventStorage.close();
                    } catch (DStoreException de) {
                        if (log.isLoggable(Level.WARNING)) {
                            log.warning("Unable to close fault event data store for previous data set");
                            log.warning(UserToolkit.getDetailedErrorMessage(de));
                            log.warning(UserToolkit.getDetailedErrorMessage(de, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }
                
                // A new store is opened only when the project reports isLatest; otherwise the
                // field becomes null and detect writes no events.
                faultEventStorage = model.isLatest() ? newFaultEventStoragePvt(model, dStore, dSet) : null;
                if (faultEventStorage != null) {
                    faultEventStorage.startWritingEvents();
                }
            }
        } catch (Exception ex) {
            if (log.isLoggable(Level.SEVERE)) {
                log.log(Level.SEVERE, "Data Set {0}, unable to initialize fault event store for writing {1}", 
                        new Object[]{
                        dSet,
                        UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.CAUSE_TRACE)
                });
            }
        }
    }

    /**
     * Failures are collected instead of stopping at the first, so every enabled detector still
     * gets monitoringStopped even when closing the store failed. Everything is then thrown as one
     * AppException. While the store is suspending, the store is left open for monitoringStarted to
     * close later.
     */
    @Override
    public void monitoringStopped() throws PHMException {
        ManagerException me = new ManagerException(this);
        
        Project model = UserToolkit.getParent(Project.class, this);
        
        DataStore dStore = model.getDataStore();
        
        // Cleared first, so a data set change arriving during shutdown does not reopen the store.
        validationInProcess = false;
        
        if (!dStore.isSuspending()) {        
            try {
                // The finally block closes the store and clears the field even when
                // stopWritingEvents throws; an exception from close reaches the outer catch.
                if (faultEventStorage != null) {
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
        
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();

        for (FaultDetector fd : faultDets) {
            try {
                fd.monitoringStopped();
            } catch (Throwable t) {
                me.addException(t);
            }
        }
    
        if (me.isExceptionRaised()) {
            throw new AppException(this, me);
        }
    }
    
    /**
     * True when some enabled calibrating detector that trains in one batch (plain Calibration, or
     * multi-pass preferring ONEPASS) reads a signal kind that needs this pass data type. It reads
     * inSigTypes by position, so setInputSignalOrder must have run on the same enabled list.
     */
    public boolean isOnePassTrainingRequired(Phase.PassDataType passDataType) {
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        
        for (int i=0; i<faultDets.size(); i++) {
            FaultDetector faultDet = faultDets.get(i);
            if (faultDet instanceof Calibration) {
                if (faultDet instanceof MultipassCalibration) {
                    if (((MultipassCalibration)faultDet).getPreferredCalibrationMethod()
                            == MultipassCalibration.CalibrationMethod.ONEPASS) {
                    
                        if (passDataType == Phase.getRequiredPassDataType(inSigTypes[i])) {
                        
                            return true;
                        }
                    }
                } else {
                    if (passDataType == Phase.getRequiredPassDataType(inSigTypes[i])) {
                    
                        return true;
                    }                    
                }
            }
        }
        
        return false;
    }
    
    /**
     * Observed-only form: with null predicted and residual arrays, detectors fed by those signals
     * drop every point and are not calibrated.
     */
    public void train(DataPoint obsPts[], ProcessStatus pStatus) throws Exception {
        train(obsPts, null, null, pStatus);
    }
    
    /**
     * For each one-pass detector, pulls its mapped column out of every point into single-value
     * points and skips points where the value is missing. calibrate is called only when at least
     * one point remains. If the detector is still not calibrated afterwards, a FixableException
     * ends the loop and later detectors are not trained. predPts and resPts are read at the same
     * index k as obsPts.
     */
    public void train(DataPoint obsPts[], DataPoint[] predPts, DataPoint[] resPts, ProcessStatus pStatus) throws Exception {
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        
        if (obsPts == null) return;
        
        for (int i=0; i<faultDets.size(); i++) {
            FaultDetector faultDet = faultDets.get(i);
            if (faultDet instanceof Calibration) {
                if (!(faultDet instanceof MultipassCalibration) ||
                        (((MultipassCalibration)faultDet).getPreferredCalibrationMethod()
                        == MultipassCalibration.CalibrationMethod.ONEPASS)) {            
                    
                    ArrayList<DataPoint> dPts = new ArrayList<DataPoint>();
                    
                    for (int k=0; k<obsPts.length; k++) {
                        // A one-slot point carries only the detector's input, at slot 0, stamped
                        // with the observation time.
                        DataPoint inPt = new DataPoint(1);
                        inPt.setTime(obsPts[k].getTime());
                        
                        Object inVal = null;
                        if (inSigTypes[i] == ObservedSignal.class) {
                            if ((inVal = obsPts[k].getVal(inSigDataSigMaps[i])) == null) {
                                inPt = null;
                            }
                        } else if (inSigTypes[i] == PredictedSignal.class) {
                            if (predPts == null || (inVal = predPts[k].getVal(inSigDataSigMaps[i])) == null) {
                                inPt = null;
                            }
                        } else if (inSigTypes[i] == ResidualSignal.class) {
                            // Residual points are also dropped when isZeroResForExPred finds the
                            // example-based residual group all zero.
                            if (resPts == null || (inVal = resPts[k].getVal(inSigDataSigMaps[i])) == null ||
                                    isZeroResForExPred(inSigDataSigMaps[i], resPts[k])) {
                                inPt = null;
                            }
                        } else {
                            inPt = null;
                        }
                        
                        if (inPt != null) {
                            inPt.setVal(inVal, 0);
                            
                            dPts.add(inPt);
                        }
                    }
    
                    // With no usable points, calibrate is not called and no exception is thrown,
                    // so the detector keeps its previous calibration state.
                    if (dPts.size() > 0) {
                        ((Calibration)faultDet).calibrate(dPts.toArray(new DataPoint[0]));

                        if (!((Calibration)faultDet).isCalibrated()) {
                            throw new FixableException("Unable to calibrate fault detector '"+faultDet+"'", this);
                        } else {
                            RunPHM.runphm.projectChanged(faultDet);
                        }
                    }
                }
           }
        }
    }
    
    // Per residual: example-based flag, first and end index of the related residuals.
    private transient int exBasedRes[][];
    
    /**
     * True only when the residual is flagged example-based (column 0 not 0), both bounds are set
     * (not -1), and every value in [min, max) is exactly 0. Example: row {1, 3, 6} checks indices
     * 3, 4 and 5. Values must be Numbers. exBasedRes is filled by calibrationStarted and cleared
     * by calibrationStopped, so residual-fed training must run between them.
     */
    private boolean isZeroResForExPred(int resIndx, DataPoint resPt) {
        if (exBasedRes[resIndx][0] == 0) {
            return false;
        } else {
            final int min, max;
            
            min = exBasedRes[resIndx][1];
            max = exBasedRes[resIndx][2];
            
            if ((min != -1) && (max != -1)) {
                for (int i=min; i<max; i++) {
                    if (((Number)resPt.getVal(i)).doubleValue() != 0d) {
                        return false;
                    }
                }
                
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Returns the largest pass count among enabled multi-pass detectors whose input needs this
     * pass data type. Example: counts 2 and 3 give 3; with no such detector the result is 0.
     */
    public int getNumTrainingPasses(Phase.PassDataType passDataType) {
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        
        int maxNumPasses = 0;
        
        for (int i=0; i<faultDets.size(); i++) {
            FaultDetector faultDet = faultDets.get(i);
            if (faultDet instanceof MultipassCalibration) {
                if (((MultipassCalibration)faultDet).getPreferredCalibrationMethod()
                        == MultipassCalibration.CalibrationMethod.MULTIPASS) {                    
            
                    if (passDataType == Phase.getRequiredPassDataType(inSigTypes[i])) {
                        maxNumPasses = Math.max(maxNumPasses, ((MultipassCalibration)faultDet).getNumCalibrationPasses());
                    }
                }
            }
        }
        
        return maxNumPasses;
    }

    /**
     * Starts calibration for this pass only on multi-pass detectors whose input needs the given
     * pass data type; inSigTypes must be set by setInputSignalOrder.
     */
    public void startTraining(int passIndex, Phase.PassDataType passDataType, ProcessStatus pStatus) throws Exception {
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        
        for (int i=0; i<faultDets.size(); i++) {
            FaultDetector faultDet = faultDets.get(i);
            if (faultDet instanceof MultipassCalibration) {
                if (((MultipassCalibration)faultDet).getPreferredCalibrationMethod()
                        == MultipassCalibration.CalibrationMethod.MULTIPASS) {              
        
                    if (passDataType == Phase.getRequiredPassDataType(inSigTypes[i])) {
                        ((MultipassCalibration)faultDet).startCalibration(passIndex);
                    }
                }
            }
        }
    }
    
    public void train(int passIndex, DataPoint obs, ProcessStatus pStatus) throws Exception {
        train(passIndex, obs, null, null, pStatus);
    }
    
    /**
     * Feeds one point to every enabled multi-pass detector that has a value for its mapped column.
     * Unlike startTraining and stopTraining it does not filter by pass data type, and a detector
     * with no mapped type is skipped by continue.
     */
    public void train(int passIndex, DataPoint obs, DataPoint pred, DataPoint res, ProcessStatus pStatus) throws Exception {
        if (obs == null) return;
        
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        
        for (int i=0; i<faultDets.size(); i++) {
            FaultDetector faultDet = faultDets.get(i);
            if (faultDet instanceof MultipassCalibration) {
                if (((MultipassCalibration)faultDet).getPreferredCalibrationMethod()
                        == MultipassCalibration.CalibrationMethod.MULTIPASS) {              
        
                    DataPoint inPt = new DataPoint(1);
                    inPt.setTime(obs.getTime());
                    
                    Object inVal = null;
                    if (inSigTypes[i] == ObservedSignal.class) {
                        if ((inVal = obs.getVal(inSigDataSigMaps[i])) == null) {
                            inPt = null;
                        }
                    } else if (inSigTypes[i] == PredictedSignal.class) {
                        if (pred == null || (inVal = pred.getVal(inSigDataSigMaps[i])) == null) {
                            inPt = null;
                        }
                    } else if (inSigTypes[i] == ResidualSignal.class) {
                        if (res == null || (inVal = res.getVal(inSigDataSigMaps[i])) == null ||
                                isZeroResForExPred(inSigDataSigMaps[i], res)) {
                            inPt = null;
                        }                            
                    } else {
                        continue;
                    }
                    
                    if (inPt != null) {
                        inPt.setVal(inVal, 0);
                        
                        ((MultipassCalibration)faultDet).calibrate(passIndex, inPt);
                    }
                }
            }
        }
    }
    
    /**
     * After stopCalibration, the calibrated check happens only on a detector's own last pass.
     * Example: 3 passes means passIndex 2. Failure throws FixableException, so detectors after it
     * are not stopped for this pass.
     */
    public void stopTraining(int passIndex, Phase.PassDataType passDataType, ProcessStatus pStatus) throws Exception {
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        
        for (int i=0; i<faultDets.size(); i++) {
            FaultDetector faultDet = faultDets.get(i);
            if (faultDet instanceof MultipassCalibration) {
                if (((MultipassCalibration)faultDet).getPreferredCalibrationMethod()
                        == MultipassCalibration.CalibrationMethod.MULTIPASS) {              
        
                    if (passDataType == Phase.getRequiredPassDataType(inSigTypes[i])) {
                        MultipassCalibration tFaultDet = (MultipassCalibration)faultDet; 
                        tFaultDet.stopCalibration(passIndex);
                        if (passIndex == tFaultDet.getNumCalibrationPasses() - 1) {
                            if (!tFaultDet.isCalibrated()) {
                                throw new FixableException("Unable to calibrate fault detector '"+faultDet+"'", this);
                            } else {
                                RunPHM.runphm.projectChanged(faultDet);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Only enabled detectors that calibrate are checked; with none, or only non-calibrating ones,
     * the result is true.
     */
    public boolean isCalibrated() {
        for (FaultDetector faultDet:getEnabledFaultDets()) {
            if (faultDet instanceof Calibration) {
                if (!((Calibration)faultDet).isCalibrated()) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Covers all elements, disabled ones included and marked, with one line each. Example:
     * "(disabled) Limit fault detector not calibrated." followed by a newline. The result is empty
     * when every calibrating detector is calibrated.
     */
    public String getReasonNotCalibrated() {
        StringBuilder buff = new StringBuilder();
        
        for (FaultDetector faultDet:getElements()) {
            if (faultDet instanceof Calibration) {
                if (!((Calibration)faultDet).isCalibrated()) {
                    if (!faultDet.isEnabled()) {
                        buff.append("(disabled)");
                        buff.append(' ');
                    }
                    buff.append(faultDet.getName());
                    buff.append(' ');
                    buff.append("fault detector not calibrated.");
                    buff.append('\n');
                }
            }
        }
        
        return buff.toString();
    }
    
    /**
     * Runs each enabled detector on its mapped value and returns an event for each detector whose
     * state changed at this time. A detector with no value in this point is skipped, so its
     * current point and state stay as before. Requires monitoringStarted and setInputSignalOrder
     * on the same enabled list.
     */
    public ArrayList<FaultEvent> detect(DataPoint obs, DataPoint pred, DataPoint res) throws Exception{
        // A fresh list on each call, so getLastEvents only reflects the latest point; a null
        // observation returns it empty.
        lastEvents = new ArrayList<FaultEvent>();
        
        if (obs == null) return lastEvents;
        
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        
        for (int i=0; i<faultDets.size(); i++) {
            FaultDetector faultDet = faultDets.get(i);
            
            DataPoint inPt = new DataPoint(1);
            inPt.setTime(obs.getTime());
            
            Object inVal = null;
            if (inSigTypes[i] == ObservedSignal.class) {
                if ((inVal = obs.getVal(inSigDataSigMaps[i])) == null) {
                    continue;
                }
            } else if (inSigTypes[i] == PredictedSignal.class) {
                if (pred == null || (inVal = pred.getVal(inSigDataSigMaps[i])) == null) {
                    continue;
                }
            } else if (inSigTypes[i] == ResidualSignal.class) {
                if (res == null || (inVal = res.getVal(inSigDataSigMaps[i])) == null) {
                    continue;
                }                
            } else {
                inPt = null;
                continue;
            }
            
            // Stored before the value is set; it is the same object, so getCurrVal sees the value.
            currPoints[i] = inPt;
            
            inPt.setVal(inVal, 0);
            
            MState nextState = faultDet.detect(inPt);

            ArrayList<String> stateNames = faultDet.getStateNames();
            int[] freqs = stateFreqs.get(i);
            long[] firstOccurrence = stateFirstOccurrence.get(i);
            
            // A state unknown to the detector falls back to the default state.
            int indx;
            // Counts and first times are kept only for states the detector names.
            if ((indx = stateNames.indexOf(nextState.getName())) != -1) {
                freqs[indx]++;
                
                if (firstOccurrence[indx] == Long.MIN_VALUE) {
                    firstOccurrence[indx] = obs.getTime();
                }
            } else {
                nextState = new MState();
            }
            
            // An event is made only when the state differs by MState.equals. A non-NORMAL state
            // gets a description such as "<signal> = <value>", with numbers formatted by
            // HTMLReporter.NUM_FORMATTER.
            if (!currStates[i].equals(nextState)) {
                if (!nextState.getName().equals(MState.State.NORMAL.name())) {
                    StringBuilder buff = new StringBuilder();
                    buff.append(faultDet.getInputSignal().toString());
                    buff.append(" = ");
                    buff.append((inVal instanceof Number) ? HTMLReporter.NUM_FORMATTER.format(inVal) : inVal.toString());
                    nextState.setDescription(buff.toString());
                }
                
                FaultEvent event = new FaultEvent();
                event.setSource(faultDet);
                event.setTime(obs.getTime());
                // The previous state is read before currStates is overwritten on the next line.
                event.setPrevState(currStates[i]);
            
                currStates[i] = nextState;
                event.setCurrState(nextState);
                
                event.setFaultDetName(faultDet.getName());

                Project model = UserToolkit.getParent(Project.class, this);
                DataStore dStore = model.getDataStore();
                // A failed write is only logged at INFO; detection goes on and the event is still
                // returned.
                if (!dStore.isSuspending() && faultEventStorage != null) {
                    try {
                        faultEventStorage.storeEvent(event);
                    } catch (Exception ex) {
                        if (log.isLoggable(Level.INFO)) {
                            log.log(Level.INFO, "Unable to write fault event to data store {0} : {1} - Reason : {2}",
                                    new Object[]{
                                    event.getSource(), event.getTime(),
                                    UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.CAUSE_TRACE)
                                    
                            });                            
                        }
                    }
                }
                
                lastEvents.add(event);
            }
            
        }
        
        return lastEvents;
    }
    
    /**
     * Returns the live array, so later detect calls keep changing it; null for a detector not in
     * the enabled list.
     */
    public int[] getStateFreqs(FaultDetector faultDet) {
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        
        int indx;
        if ((indx = faultDets.indexOf(faultDet)) != -1) {
            return stateFreqs.get(indx);
        } else {
            return null;
        }
    }
    
    /**
     * The live array as well; Long.MIN_VALUE entries mean that state has not been seen since
     * monitoring started.
     */
    public long[] getStateFirstOccurrences(FaultDetector faultDet) {
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        
        int indx;
        if ((indx = faultDets.indexOf(faultDet)) != -1) {
            return stateFirstOccurrence.get(indx);
        } else {
            return null;
        }
    }
    
    /**
     * Rebuilds the enabled list if it was cleared; monitoringStarted must have run. A detector
     * not in the list gets a default state.
     */
    public MState getCurrState(FaultDetector faultDet) {
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        
        int indx;
        if ((indx = faultDets.indexOf(faultDet)) != -1) {
            return currStates[indx];
        } else {
            return new MState();
        }
    }
 
    /**
     * Value of the last point handed to this detector, or null when none has arrived or the
     * detector is not enabled.
     */
    public Object getCurrVal(FaultDetector faultDet) {
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        
        int indx;
        if ((indx = faultDets.indexOf(faultDet)) != -1 && currPoints[indx] != null) {            
            return currPoints[indx].getVal(0);
        } else {
            return null;
        }
    }
    
    public ArrayList<FaultEvent> getLastEvents() {
        return lastEvents;
    }
    
    /**
     * Calibrating detectors that are not calibrated are skipped; all others, including
     * non-calibrating ones, are restarted.
     */
    public void restart() {
        for (FaultDetector faultDet:getEnabledFaultDets()) {
            if (faultDet instanceof Calibration) {
                if (!((Calibration)faultDet).isCalibrated()) {
                    continue;
                }
            }
            
            faultDet.restart();
        }
    }
    
    /**
     * Only counts are reset, in place, so arrays already handed out by getStateFreqs show the
     * zeros; first occurrences are kept.
     */
    public void resetStateFreqs() {
        for (int[] freqs:stateFreqs) {
            for (int j=0; j<freqs.length; j++) {
                freqs[j] = 0;
            }
        }
    }
    
    /**
     * Notifies every enabled detector and collects failures. If any failed it throws before
     * exBasedRes is loaded, leaving the residual table unset. The parent must be a Phase for the
     * cast.
     */
    @Override
    public void calibrationStarted() throws CalibrationException {
        ManagerException me = new ManagerException(this);
        
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        
        for (FaultDetector fd : faultDets) {
            try {
                fd.calibrationStarted();
            } catch (Throwable t) {
                me.addException(t);
            }
        }

        if (me.isExceptionRaised()) {
            throw new CalibrationException(this, me);
        }
        
        exBasedRes = ((Phase)getParent()).getPredModelManager().getExampleBasedModelResidualsArray();
    }
    
    /**
     * The residual table is cleared first, so it is gone even if a detector then fails.
     */
    @Override
    public void calibrationStopped() throws CalibrationException {
        exBasedRes = null;
        
        ManagerException me = new ManagerException(this);
        
        ArrayList<FaultDetector> faultDets = getEnabledFaultDets();
        
        for (FaultDetector fd : faultDets) {
            try {
                fd.calibrationStopped();
            } catch (Throwable t) {
                me.addException(t);
            }
        }

        if (me.isExceptionRaised()) {
            throw new CalibrationException(this, me);
        }
    }

    /**
     * On a trialware license the type is checked against the inbuilt fault detector types first.
     * The class is looked up under "plugin.faultdet" with the upper-cased name, so "limit"
     * resolves as "LIMIT". Instantiation needs an accessible no-argument constructor.
     */
    public static FaultDetector newInstance(String typeName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, LicensingException {
        if (LicenseManager.getLicenseManager().getLicense().isTrialware()) {
            LicenseUtil.validatePluginForTrialware(typeName, Pluggable.getInbuiltTypes(Pluggable.PLUGINS.FAULTDET), true);
        }
        
        Class<?> clas;
        clas = UserToolkit.getClass("plugin.faultdet", typeName.toUpperCase());
        return (FaultDetector)clas.newInstance();
    }
    
    /**
     * Starts from the inbuilt types and, without a trialware license, adds upper-cased directory
     * names not already listed. It then drops every name that newInstance cannot build, so only
     * loadable types are returned.
     */
    public static ArrayList<String> getTypeNames() {
        ArrayList<String> typeNames = UserToolkit.toUpper(UserToolkit.getDirNames(FaultDetector.DIRECTORY));
        
        ArrayList<String> inBuiltTypeNames = Pluggable.getInbuiltTypes(Pluggable.PLUGINS.FAULTDET);
        
        if (!LicenseManager.getLicenseManager().getLicense().isTrialware()) {
            for (String name : typeNames) {
                if (!inBuiltTypeNames.contains(name)) {
                    inBuiltTypeNames.add(name);
                }
            }
        }
        
        Iterator<String> iter = inBuiltTypeNames.iterator();
        while (iter.hasNext()) {
            String typeName = iter.next();
            
            try {
                FaultDetector faultDetector = FaultDetectorManager.newInstance(typeName);
                // A null instance is turned into an exception, so the catch below removes it like
                // any other failure.
                if (faultDetector == null) {
                    throw new Exception();
                }
            } catch (Throwable t) {
                iter.remove();
            }
        }
        
        return inBuiltTypeNames;
    }

    public FaultDetectorManager() {
    }
    
    /**
     * The parent is handed to Manager; the ancestor lookups through UserToolkit.getParent
     * throughout this class start from this object.
     */
    public FaultDetectorManager(Object parent) {
        super(parent);
    }
}
