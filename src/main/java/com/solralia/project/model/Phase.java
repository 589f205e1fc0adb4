package com.solralia.project.model;

import com.solralia.core.Calibration;
import com.solralia.core.CalibrationException;
import com.solralia.core.DataReducer;
import com.solralia.core.FaultDetector;
import com.solralia.core.FaultEvent;
import com.solralia.core.MEvent;
import com.solralia.core.MState;
import com.solralia.core.ManagerException;
import com.solralia.core.Namable;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.PHMException;
import com.solralia.core.Parentable;
import com.solralia.core.Pluggable;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ProjectProcessingHandler;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.Treeable;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStorage;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.DynamicDataFilterEventStorage;
import com.solralia.core.datastore.FaultEventStorage;
import com.solralia.core.datastore.PhaseDataStorage;
import com.solralia.datastore.CalibrationObsDataSet;
import com.solralia.datastore.CalibrationStoreObsReader;
import com.solralia.datastore.DummyCalibrationObsReader;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.model.AppException;
import com.solralia.model.DefaultCorrelationModelTraversal;
import com.solralia.model.DefaultPhaseTraversal;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.RunPHM;
import com.solralia.model.StaticDataFilterManager;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.StreamBinding;
import com.solralia.project.gui.StateDisplay;
import com.solralia.utils.FilterPoint;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * The Phase class implements an operating mode and controls the operation
 * of the operating mode. The phase class consists of the following parts:
 * <ol>
 * <li> A static data filter manager that filters valid data points.
 * <li> A dynamic data filter manager that manages dynamic data filters. Dynamic data filters depend on both data points
 * and predicted and residual values for corresponding data points.
 * <li> A calibration data reducer that reduces the good data points used for calibration.
 * <li> A predictive model manager.
 * <li> A fault detector manager.
 * </ol>
 */
public class Phase extends ProjectProcessingHandler implements Namable, Parentable, Treeable {

    private static final Logger log = Logger.getLogger(Phase.class.getName());

    private static final int NUM_MASKED_FEEDBACKS = 2;

    /** The name of the phase. */
    private String name;

    /** The parent of the phase. */
    private Object parent;

    /** Indicates if the phase is enabled. */
    private boolean enabled = true;

    /** Display warnings during monitoring. */
    private transient boolean displayWarnings = true;

    /** Display alarms during monitoring. */
    private transient boolean displayAlarms = true;

    /**
     * Indicates if validation is in progress, so that
     * the phase data store can be re-created if the
     * data set is changed.
     */
    private transient boolean validationInProcess = false;

    /** The names of observed signals, in order. */
    private transient ArrayList<String> obsSigNames = null;

    /** The data reducer. */
    private CalibrationDataReducer trainingDataReducer;

    /* The static data filter. */
    private StaticDataFilterManager staticDataFilterManager;

    /** The predictive model. */
    private PredictiveModelManager predModelManager;

    /** The fault detection module. */
    private FaultDetectorManager faultDetManager;

    /** The dynamic data filter manager. */
    private DynamicDataFilterManager dynamicDataFilterManager;

    /**
     * A data block containing the reduced points from the previous calibration, if training data
     * reduction is used.
     */
    private transient DataBlock oldReducedObsPts;

    /** Current tree node. */
    private transient DefaultMutableTreeNode currTNode;

    /** The displayedFaultStates. */
    private transient HashMap<FaultDetector, MState> displayedFaultStates;

    /** The assumedFaultStates. */
    private transient HashMap<FaultDetector, MState> assumedFaultStates;

    /** The enabledFaultDetsForMonitoring. */
    private transient ArrayList<FaultDetector> enabledFaultDetsForMonitoring;

    /** The obsSigsForMonitoring. */
    private transient ArrayList<ObservedSignal> obsSigsForMonitoring;

    /** The predSigsForMonitoring. */
    private transient ArrayList<PredictedSignal> predSigsForMonitoring;

    /** The resSigsForMonitoring. */
    private transient ArrayList<ResidualSignal> resSigsForMonitoring;

    /** The correlation model used during monitoring. */
    private transient CorrelationModel corrModelForMonitoring;

    /** Indicates if dynamic filtering needs to be ignored. */
    private transient boolean ignoreDynFiltering;

    /** Used to mask observed signals during prediction. */
    private transient BitSet maskedObsSigs;

    /** Indicates if the phase needs to be skipped during calibration. */
    private transient boolean skipCalibration = false;

    /** Stores good/bad/filtered data. */
    private transient CalibrationDataStorage goodBadDataStorage;

    /** Stores calibration data for the phase. */
    private transient CalibrationDataStorage calibrationDataStorage;

    /** Stores phase signal data during validation. */
    private transient PhaseDataStorage phaseDataStorage;

    /** Types of data passed to training algorithms. */
    public enum PassDataType {
        /**
         * OBS trains on observations only; PRED_RES also needs the predicted and residual values
         * for each point.
         */
        OBS,
        PRED_RES;
    };

    /**
     * Creates new Phase instance.
     */
    public Phase() {
        try {
            // The default reducer is "CLUSTER". Any failure here makes construction fail.
            DataReducer dReducer = CalibrationDataReducer.newInstance("CLUSTER");
            dReducer.setName(UserToolkit.getClassName(dReducer));
            trainingDataReducer = new CalibrationDataReducer(this, dReducer);
        } catch (Throwable t) {
            throw new RuntimeException("Unable to instantiate the default data reducer", t);
        }
        staticDataFilterManager = new StaticDataFilterManager(this);
        predModelManager = new PredictiveModelManager(this);
        faultDetManager = new FaultDetectorManager(this);
        dynamicDataFilterManager = new DynamicDataFilterManager(this);
    }

    /**
     * Set the name of the phase.
     *
     * @param nameIn The name of the phase.
     * @see Namable#setName(String)
     */
    public void setName(String nameIn) {
        name = nameIn;
    }

    /**
     * Gets the name of the phase.
     *
     * @return The name of the phase.
     * @see Namable#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * Set the parent of the phase.
     *
     * @param parentIn The parent of the phase.
     * @see Parentable#setParent(Object)
     */
    public void setParent(Object parentIn) {
        parent = parentIn;
    }

    /**
     * Gets the parent of the phase.
     *
     * @return The parent of the phase.
     * @see Parentable#getParent()
     */
    public Object getParent() {
        return parent;
    }

    /**
     * Sets whether the phase is enabled.
     *
     * @param enabledIn enabled to set
     */
    public void setEnabled(boolean enabledIn) {
        this.enabled = enabledIn;
    }

    /**
     * Determines if the phase is enabled.
     *
     * @return Returns true if enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the calibration data reducer for the phase.
     *
     * @param trainingDataReducerIn the trainingDataReducer to set
     */
    public void setTrainingDataReducer(CalibrationDataReducer trainingDataReducerIn) {
        this.trainingDataReducer = trainingDataReducerIn;
    }

    /**
     * Gets the calibration data reducer for the phase.
     *
     * @return The calibration data reducer.
     */
    public CalibrationDataReducer getTrainingDataReducer() {
        return trainingDataReducer;
    }

    /**
     * Sets the static data filter manager.
     * @param staticDataFilterManagerIn The static data filter manager.
     */
    public void setStaticDataFilterManager(StaticDataFilterManager staticDataFilterManagerIn) {
        this.staticDataFilterManager = staticDataFilterManagerIn;
    }

    /**
     * Gets the static data filter manager.
     * @return The static data filter manager.
     */
    public StaticDataFilterManager getStaticDataFilterManager() {
        return staticDataFilterManager;
    }

    /**
     * Sets the predictive model manager.
     * @param predModelManagerIn The predictive model manager.
     */
    public void setPredModelManager(PredictiveModelManager predModelManagerIn) {
        this.predModelManager = predModelManagerIn;
    }

    /**
     * Gets the predictive model manager.
     * @return The predictive model manager.
     */
    public PredictiveModelManager getPredModelManager() {
        return predModelManager;
    }

    /**
     * Sets the fault detector manager.
     * @param faultDetManagerIn The fault detector manager.
     */
    public void setFaultDetManager(FaultDetectorManager faultDetManagerIn) {
        this.faultDetManager = faultDetManagerIn;
    }

    /**
     * Gets the fault detector manager.
     * @return The fault detector manager.
     */
    public FaultDetectorManager getFaultDetManager() {
        return faultDetManager;
    }

    /**
     * Sets the dynamic data filter manager.
     * @param dynamicDataFilterManagerIn The dynamic data filter manager.
     */
    public void setDynamicDataFilterManager(DynamicDataFilterManager dynamicDataFilterManagerIn) {
        this.dynamicDataFilterManager = dynamicDataFilterManagerIn;
    }

    /**
     * Gets the dynamic data filter manager.
     * @return The dynamic data filter manager.
     */
    public DynamicDataFilterManager getDynamicDataFilterManager() {
        return dynamicDataFilterManager;
    }

    /**
     * Sets the skipCalibration field.
     *
     * @param skip whether to skip this phase during mass calibration
     */
    public void setSkipCalibration(boolean skip) {
        this.skipCalibration = skip;
    }

    /**
     * Return whether to skip this phase during mass calibration.
     *
     * @return true, if this phase will be skipped during the mass calibration operation, otherwise false
     */
    public boolean getSkipCalibration() {
        return this.skipCalibration;
    }

    /**
     * When required, this method returns a string representation of the object.
     *
     * @return String value of object.
     */
    public String toString() {
        return getName();
    }

    /**
     * When required, this method does a comparison of the name of the phase with the
     * name of the comparison phase.
     *
     * @param phase Phase to compare.
     * @return int Returns a negative, zero or positive value.
     *
     */
    public int compareTo(Phase phase) {
        // Orders phases by name. A null name on either side throws NullPointerException.
        return this.toString().compareTo(phase.toString());
    }

    /**
     * Provide tree node information to the GUI for display. After the first invocation, you must
     * call removeAllChildren to empty the children from the node, before populating again.
     * Otherwise the GUI will show duplicate copies of your children.
     *
     * @return MutableTreeNode
     * @see Treeable#getMutableTreeNode()
     */
    public MutableTreeNode getMutableTreeNode() {
        // The same node is kept across calls and only its children are rebuilt.
        if (currTNode == null) {
            currTNode = new DefaultMutableTreeNode(this);
        } else {
            currTNode.removeAllChildren();
        }
        // A disabled phase shows no children. The dynamic filter node appears only when dynamic
        // calibration is enabled.
        if (isEnabled()) {
            currTNode.add(trainingDataReducer.getMutableTreeNode());
            currTNode.add(getStaticDataFilterManager().getMutableTreeNode());
            currTNode.add(getPredModelManager().getMutableTreeNode());
            currTNode.add(getFaultDetManager().getMutableTreeNode());
            if (RunPHM.isDynCalibrationEnabled()) {
                currTNode.add(getDynamicDataFilterManager().getMutableTreeNode());
            }
        }
        return currTNode;
    }

    /**
     * The startStaticFiltering operation initializes static data filtering.
     * @param pStatus ProcessStatus.
     * @exception Exception An exception.
     */
    public void startStaticFiltering(ProcessStatus pStatus) throws Exception {
        staticDataFilterManager.restart();
        goodBadDataStorage.startWritingGoodBadData();
    }

    /**
     * The filterStaticData operation performs static data filtering.
     * @param obs DataPoint.
     * @param pStatus ProcessStatus.
     * @exception Exception An exception.
     */
    public void filterStaticData(DataPoint obs, ProcessStatus pStatus) throws Exception {
        FilterPoint fObs = staticDataFilterManager.filter(obs);
        // A null result stores nothing for this call. Points left in the window are written by
        // processStaticFilterWindow.
        if (fObs != null) {
            goodBadDataStorage.storeGoodBadData(fObs.getDataPoint(), !fObs.isFiltered());
        }
    }

    /**
     * The processStaticFilterWindow operation processes the filter window for the static data filter manager.
     * @exception Exception An exception.
     */
    public void processStaticFilterWindow() throws Exception {
        for (FilterPoint fObs : staticDataFilterManager.getUnprocessedFilterWindow()) {
            // A null storage is tolerated because restart calls this outside calibration too.
            if (fObs != null && goodBadDataStorage != null) {
                goodBadDataStorage.storeGoodBadData(fObs.getDataPoint(), !fObs.isFiltered());
            }
        }
    }

    /**
     * The stopStaticFiltering operation processes the filter window and stops writing to the data store.
     * @param pStatus ProcessStatus.
     * @exception Exception An exception.
     */
    public void stopStaticFiltering(ProcessStatus pStatus) throws Exception {
        // The window is flushed before writing stops so held points are stored.
        processStaticFilterWindow();
        goodBadDataStorage.stopWritingGoodBadData();
    }

    /**
     * The startUpdatingGoodData operation starts writing good data to the data store.
     * @param pStatus ProcessStatus.
     * @exception Exception An exception.
     */
    public void startUpdatingGoodData(ProcessStatus pStatus) throws Exception {
        goodBadDataStorage.startWritingGoodBadData();
    }

    /**
     * The updateGoodData operation stores a good data point in the data store.
     * @param obs DataPoint.
     * @param pStatus ProcessStatus.
     * @exception Exception An exception.
     */
    public void updateGoodData(DataPoint obs, ProcessStatus pStatus) throws Exception {
        // Stored as good without passing through any filter.
        goodBadDataStorage.storeGoodBadData(obs, true);
    }

    /**
     * The stopUpdatingGoodData operation stops writing good data to the data store.
     * @param pStatus ProcessStatus.
     * @exception Exception An exception.
     */
    public void stopUpdatingGoodData(ProcessStatus pStatus) throws Exception {
        goodBadDataStorage.stopWritingGoodBadData();
    }

    /**
     * The startDynamicFiltering operation initializes dynamic filtering.
     * @exception PHMException An exception.
     */
    private void startDynamicFiltering() throws PHMException {
        dynamicDataFilterManager.restart();
        Project project = UserToolkit.getParent(Project.class, this);
        DataStore dStore = project.getDataStore();
        // Nothing is written while the data store is suspending.
        if (!dStore.isSuspending()) {
            if (goodBadDataStorage != null) {
                goodBadDataStorage.startWritingGoodBadData();
            }
        }
    }

    /**
     * The stopDynamicFiltering operation processes the filter window and stops writing to the data store.
     * @exception Exception An exception.
     */
    private void stopDynamicFiltering() throws Exception {
        Project project = UserToolkit.getParent(Project.class, this);
        DataStore dStore = project.getDataStore();
        if (!dStore.isSuspending()) {
            if (goodBadDataStorage != null) {
                // Points still in the dynamic filter window are written before the storage stops.
                for (FilterPoint fObs : dynamicDataFilterManager.getUnprocessedFilterWindow()) {
                    if (fObs != null) {
                        goodBadDataStorage.storeGoodBadData(fObs.getDataPoint(), !fObs.isFiltered());
                    }
                }
                goodBadDataStorage.stopWritingGoodBadData();
            }
        }
    }

    /**
     * The reduce method runs the data reduction algorithm.  Start by getting
     * the good data points from the good/bad data store.  Apply all the user-specified
     * data reduction passes to the good data pts.  Finally, store all the reduced points
     * in the reduced data store.
     *
     * @param pStatus A status display object.
     * @exception Exception If there is an error in reduction or writing to the data store.
     */
    public void reduce(ProcessStatus pStatus) throws Exception {
        DataPoint obs;
        // Cleared first so a block left from an earlier calibration never reaches multi-pass
        // training when this run has no previously reduced points.
        oldReducedObsPts = null;
        calibrationDataStorage = newCalibrationDataStorage();
        if (trainingDataReducer.isEnabled()) {
            log.info("Data Reducer enabled");
            int numReducedDataPts = goodBadDataStorage.getNumReducedDataPts();
            int numGoodPts = goodBadDataStorage.getNumGoodDataPts();
            int numBadPts = goodBadDataStorage.getNumBadDataPts();
            CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, this);
            log.info("corrModel:" + corrModel
                    + " good:" + numGoodPts
                    + " bad:" + numBadPts
                    + " reduced:" + numReducedDataPts);
            log.info("reduction target:" + trainingDataReducer.getCalibrationBlockSize());
            // Reduction runs only when the new good points plus the points kept from the previous
            // reduction exceed the calibration block size. Example: block size 1000 with 300
            // previously reduced and 500 new good points gives 800, so all 800 are copied
            // unchanged into the calibration store. With 900 good points the sum is 1200 and the
            // reducer runs instead.
            if (numGoodPts + numReducedDataPts <= trainingDataReducer.getCalibrationBlockSize()) {
                try {
                    calibrationDataStorage.startWritingReducedData();
                    if (numReducedDataPts > 0) {
                        goodBadDataStorage.startReadingReducedData(obsSigNames);
                        try {
                            // The range 0 to n-1 covers all n previously reduced points.
                            oldReducedObsPts = goodBadDataStorage.getReducedDataBlock(0, numReducedDataPts - 1);
                        } finally {
                            goodBadDataStorage.stopReadingReducedData();
                        }
                        if (oldReducedObsPts != null) {
                            for (DataPoint obs0 : oldReducedObsPts.getPts()) {
                                calibrationDataStorage.storeReducedData(obs0);
                            }
                        }
                    }
                    if (numGoodPts > 0) {
                        goodBadDataStorage.startReadingGoodData(obsSigNames);
                        try {
                            while (!goodBadDataStorage.isEndOfGoodData()) {
                                obs = goodBadDataStorage.getNextGoodDataPoint();
                                calibrationDataStorage.storeReducedData(obs);
                            }
                        } finally {
                            goodBadDataStorage.stopReadingGoodData();
                        }
                    }
                } finally {
                    calibrationDataStorage.stopWritingReducedData();
                }
            } else {
                if (numReducedDataPts < 1) {
                    oldReducedObsPts = null;
                } else {
                    goodBadDataStorage.startReadingReducedData(obsSigNames);
                    try {
                        oldReducedObsPts = goodBadDataStorage.getReducedDataBlock(0, numReducedDataPts - 1);
                    } finally {
                        goodBadDataStorage.stopReadingReducedData();
                    }
                }
                // Every pass first receives the previously reduced points between
                // startOldReduction and stopOldReduction. Only after all passes have done so are
                // the new good points fed pass by pass. The stop calls sit in finally blocks so a
                // failing pass still closes its phase.
                for (int passIndex = 0; passIndex < trainingDataReducer.getNumPasses(); passIndex++) {
                    try {
                        trainingDataReducer.startOldReduction(passIndex);
                        if (oldReducedObsPts != null) {
                            for (DataPoint obs0 : oldReducedObsPts.getPts()) {
                                trainingDataReducer.reduce(passIndex, obs0);
                            }
                        }
                    } finally {
                        trainingDataReducer.stopOldReduction(passIndex);
                    }
                }
                for (int passIndex = 0; passIndex < trainingDataReducer.getNumPasses(); passIndex++) {
                    try {
                        trainingDataReducer.startNewReduction(passIndex);
                        if (numGoodPts > 0) {
                            goodBadDataStorage.startReadingGoodData(obsSigNames);
                            try {
                                while (!goodBadDataStorage.isEndOfGoodData()) {
                                    obs = goodBadDataStorage.getNextGoodDataPoint();
                                    trainingDataReducer.reduce(passIndex, obs);
                                }
                            } finally {
                                goodBadDataStorage.stopReadingGoodData();
                            }
                        }
                    } finally {
                        trainingDataReducer.stopNewReduction(passIndex);
                    }
                }
                // The reduced result stays in the reducer's memory as well. The one-pass training
                // methods read it back before the store, and calibrationStopped clears it.
                DataPoint[] reducedPts = trainingDataReducer.getReducedDataPoints();
                if (reducedPts != null) {
                    try {
                        calibrationDataStorage.startWritingReducedData();
                        calibrationDataStorage.storeReducedData(reducedPts);
                    } finally {
                        calibrationDataStorage.stopWritingReducedData();
                    }
                }
            }
        } else {
            log.info("Data Reducer disabled");
            try {
                // With the reducer off nothing is dropped. The store receives the last calibration
                // points first, then every new good point.
                calibrationDataStorage.startWritingReducedData();
                // First store all points from last calibration
                int numLastTrainPts = goodBadDataStorage.getNumLastCalibrationDataPts();
                if (numLastTrainPts > 0) {
                    goodBadDataStorage.startReadingLastCalibrationData(obsSigNames);
                    try {
                        while (!goodBadDataStorage.isEndOfLastCalibrationData()) {
                            DataPoint dPt = goodBadDataStorage.getNextLastCalibrationDataPoint();
                            calibrationDataStorage.storeReducedData(dPt);
                        }
                    } finally {
                        goodBadDataStorage.stopReadingLastCalibrationData();
                    }
                }
                // Now store new data points from good/bad store.
                int numGoodPts = goodBadDataStorage.getNumGoodDataPts();
                if (numGoodPts > 0) {
                    goodBadDataStorage.startReadingGoodData(obsSigNames);
                    try {
                        while (!goodBadDataStorage.isEndOfGoodData()) {
                            obs = goodBadDataStorage.getNextGoodDataPoint();
                            calibrationDataStorage.storeReducedData(obs);
                        }
                    } finally {
                        goodBadDataStorage.stopReadingGoodData();
                    }
                }
            } finally {
                calibrationDataStorage.stopWritingReducedData();
            }
        }
    }

    /**
     * The deleteUnnecessaryDataStorages operation currently does nothing.
     * @exception Exception An exception.
     */
    public void deleteUnnecessaryDataStorages() throws Exception {
    }

    /**
     * The trainOnePassObs operation performs one-pass training on observation data for the
     * predictive model, fault detectors and dynamic filters. The operation uses the reduced data
     * points from the data reducer if enabled, else it reads the reduced data from the calibration
     * data store.
     * @param pStatus ProcessStatus.
     * @exception Exception An exception.
     */
    public void trainOnePassObs(ProcessStatus pStatus) throws Exception {
        DataPoint[] reducedPts = null;
        // The reducer's in-memory result is preferred. An empty array counts as no result, so the
        // stored reduced points are read instead.
        if (trainingDataReducer.isEnabled()) {
            reducedPts = trainingDataReducer.getReducedDataPoints();
            if (reducedPts == null || reducedPts.length == 0) {
                reducedPts = null;
            }
        }
        if (reducedPts == null) {
            int numReducedPts = calibrationDataStorage.getNumReducedDataPts();
            if (numReducedPts > 0) {
                calibrationDataStorage.startReadingReducedData(obsSigNames);
                try {
                    DataBlock dBlock = calibrationDataStorage.getReducedDataBlock(0, numReducedPts - 1);
                    reducedPts = dBlock.getPts();
                } finally {
                    calibrationDataStorage.stopReadingReducedData();
                }
            }
        }
        // With no reduced points anywhere, no manager is trained.
        if (reducedPts == null) {
            return;
        }
        // Model, detectors and filters each train on the same array, in this order.
        if (predModelManager.isOnePassTrainingRequired()) {
            predModelManager.train(reducedPts, pStatus);
        }
        if (faultDetManager.isOnePassTrainingRequired(PassDataType.OBS)) {
            faultDetManager.train(reducedPts, pStatus);
        }
        if (dynamicDataFilterManager.isOnePassTrainingRequired(PassDataType.OBS)) {
            dynamicDataFilterManager.train(reducedPts, pStatus);
        }
    }

    /**
     * The trainMultiPassObs operation performs multi-pass training on observation data. On the
     * first pass the training data is also written as last calibration data.
     * @param pStatus ProcessStatus.
     * @exception Exception An exception.
     */
    public void trainMultiPassObs(ProcessStatus pStatus) throws Exception {

        // Runs as many passes as the most demanding manager needs. Example: model 1, detectors 3,
        // filters 0 gives three passes. Every manager is still started, fed and stopped on each
        // pass, including passes beyond its own count.
        int numTrainingPasses = Math.max(predModelManager.getNumTrainingPasses(),
                Math.max(faultDetManager.getNumTrainingPasses(PassDataType.OBS),
                        dynamicDataFilterManager.getNumTrainingPasses(PassDataType.OBS)));

        for (int passIndex = 0; passIndex < numTrainingPasses; passIndex++) {
            try {
                predModelManager.startTraining(passIndex, pStatus);
                faultDetManager.startTraining(passIndex, PassDataType.OBS, pStatus);
                dynamicDataFilterManager.startTraining(passIndex, PassDataType.OBS, pStatus);

                try {
                    // Last calibration data is written only during pass 0, so each point is stored
                    // once however many passes run.
                    if (passIndex == 0) {
                        calibrationDataStorage.startWritingLastCalibrationData();
                    }
                    // With the reducer on, training uses the previous reduced block plus every
                    // current good point, not the reduced output. With it off, the reduced store
                    // is the source.
                    if (trainingDataReducer.isEnabled()) {
                        if (oldReducedObsPts != null) {
                            for (DataPoint obs : oldReducedObsPts.getPts()) {
                                predModelManager.train(passIndex, obs, pStatus);
                                faultDetManager.train(passIndex, obs, pStatus);
                                dynamicDataFilterManager.train(passIndex, obs, pStatus);
                                if (passIndex == 0) {
                                    calibrationDataStorage.storeLastCalibrationData(obs);
                                }
                            }
                        }
                        int numGoodPts = goodBadDataStorage.getNumGoodDataPts();
                        if (numGoodPts > 0) {
                            goodBadDataStorage.startReadingGoodData(obsSigNames);
                            try {
                                while (!goodBadDataStorage.isEndOfGoodData()) {
                                    DataPoint obs = goodBadDataStorage.getNextGoodDataPoint();
                                    predModelManager.train(passIndex, obs, pStatus);
                                    faultDetManager.train(passIndex, obs, pStatus);
                                    dynamicDataFilterManager.train(passIndex, obs, pStatus);
                                    if (passIndex == 0) {
                                        calibrationDataStorage.storeLastCalibrationData(obs);
                                    }
                                }
                            } finally {
                                goodBadDataStorage.stopReadingGoodData();
                            }
                        }
                    } else {
                        int numReducedPts = calibrationDataStorage.getNumReducedDataPts();
                        if (numReducedPts > 0) {
                            calibrationDataStorage.startReadingReducedData(obsSigNames);
                            try {
                                while (!calibrationDataStorage.isEndOfReducedData()) {
                                    DataPoint dPt = calibrationDataStorage.getNextReducedDataPoint();
                                    predModelManager.train(passIndex, dPt, pStatus);
                                    faultDetManager.train(passIndex, dPt, pStatus);
                                    dynamicDataFilterManager.train(passIndex, dPt, pStatus);
                                    if (passIndex == 0) {
                                        calibrationDataStorage.storeLastCalibrationData(dPt);
                                    }
                                }
                            } finally {
                                calibrationDataStorage.stopReadingReducedData();
                            }
                        }
                    }
                } finally {
                    if (passIndex == 0) {
                        calibrationDataStorage.stopWritingLastCalibrationData();
                    }
                }

            } finally {
                // Managers are stopped in reverse start order and in a finally block, so each
                // started manager is stopped even when training throws.
                dynamicDataFilterManager.stopTraining(passIndex, PassDataType.OBS, pStatus);
                faultDetManager.stopTraining(passIndex, PassDataType.OBS, pStatus);
                predModelManager.stopTraining(passIndex, pStatus);
            }
        }
    }

    /**
     * The trainOnePassPredRes operation performs one-pass training of the fault detectors and
     * dynamic filters using predicted and residual values computed by the predictive model for
     * the reduced data points. The reduced observations, predictions and residuals are then
     * written to the calibration data store.
     *
     * @param pStatus ProcessStatus.
     * @exception Exception An exception.
     */
    public void trainOnePassPredRes(ProcessStatus pStatus) throws Exception {
        DataPoint[] reducedPts = null;
        if (trainingDataReducer.isEnabled()) {
            reducedPts = trainingDataReducer.getReducedDataPoints();
            if (reducedPts == null || reducedPts.length == 0) {
                reducedPts = null;
            }
        }
        if (reducedPts == null) {
            int numReducedPts = calibrationDataStorage.getNumReducedDataPts();
            if (numReducedPts > 0) {
                calibrationDataStorage.startReadingReducedData(obsSigNames);
                try {
                    DataBlock dBlock = calibrationDataStorage.getReducedDataBlock(0, numReducedPts - 1);
                    reducedPts = dBlock.getPts();
                } finally {
                    calibrationDataStorage.stopReadingReducedData();
                }
            }
        }
        if (reducedPts == null) {
            return;
        }
        // Prediction is skipped entirely when neither detectors nor filters need predicted or
        // residual data.
        if (!faultDetManager.isOnePassTrainingRequired(PassDataType.PRED_RES)
                && !dynamicDataFilterManager.isOnePassTrainingRequired(PassDataType.PRED_RES)) {
            return;
        }
        // The arrays are index-aligned: predPts[i] and resPts[i] belong to reducedPts[i].
        DataPoint[] predPts = new DataPoint[reducedPts.length];
        DataPoint[] resPts = new DataPoint[reducedPts.length];
        try {
            // Predictions are made with the model manager in monitoring mode, which is always left
            // again in the finally block. Each residual is read right after its predict call so it
            // pairs with that prediction.
            predModelManager.monitoringStarted();
            for (int i = 0; i < reducedPts.length; i++) {
                predPts[i] = predModelManager.predict(reducedPts[i]);
                resPts[i] = predModelManager.getLastResidual();
            }
        } finally {
            predModelManager.monitoringStopped();
        }
        if (faultDetManager.isOnePassTrainingRequired(PassDataType.PRED_RES)) {
            faultDetManager.train(reducedPts, predPts, resPts, pStatus);
        }
        if (dynamicDataFilterManager.isOnePassTrainingRequired(PassDataType.PRED_RES)) {
            dynamicDataFilterManager.train(reducedPts, predPts, resPts, pStatus);
        }
        // The reduced store is rewritten with observations, predictions and residuals together.
        try {
            calibrationDataStorage.startWritingReducedData();
            calibrationDataStorage.storeReducedData(reducedPts, predPts, resPts);
        } finally {
            calibrationDataStorage.stopWritingReducedData();
        }
    }

    /**
     * The trainMultiPassPredRes operation trains multi-pass predictive and residual data.
     * @param pStatus ProcessStatus.
     * @exception Exception An exception.
     */
    public void trainMultiPassPredRes(ProcessStatus pStatus) throws Exception {
        int numTrainingPasses = Math.max(faultDetManager.getNumTrainingPasses(PassDataType.PRED_RES),
                dynamicDataFilterManager.getNumTrainingPasses(PassDataType.PRED_RES));
        // With no multi-pass trainer, the reduced points are copied to the last calibration store
        // only if that store is still empty. Existing last calibration data is kept as is.
        if (numTrainingPasses == 0) { // If there are no multi-pass trainers, save all calib data
            int numCalibObs = calibrationDataStorage.getNumLastCalibrationDataPts();
            if (numCalibObs == 0) {
                try {
                    calibrationDataStorage.startWritingLastCalibrationData();
                    int numReducedPts = calibrationDataStorage.getNumReducedDataPts();
                    if (numReducedPts > 0) {
                        calibrationDataStorage.startReadingReducedData(obsSigNames);
                        try {
                            while (!calibrationDataStorage.isEndOfReducedData()) {
                                DataPoint dPt = calibrationDataStorage.getNextReducedDataPoint();
                                calibrationDataStorage.storeLastCalibrationData(dPt);
                            }
                        } finally {
                            calibrationDataStorage.stopReadingReducedData();
                        }
                    }
                } catch (DStoreException ex) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Unable to write last calibration data to data store. ");
                    sb.append("Reduced data might be available. Phase:").append(this.getName())
                            .append(", CorrelationModel: ").append(UserToolkit.getParent(CorrelationModel.class, this).getName())
                            .append("- ").append(UserToolkit.getDetailedErrorMessage(ex));
                    // Reported to the status window when one is given, otherwise logged.
                    // Calibration continues, and the reduced data already written stays.
                    if (pStatus != null) {
                        pStatus.appendln(sb.toString());
                    } else {
                        log.warning(sb.toString());
                    }
                } finally {
                    calibrationDataStorage.stopWritingLastCalibrationData();
                }
            }
        }
        try {
            // The model manager stays in monitoring mode across all passes so predict and
            // getLastResidual work for every point.
            predModelManager.monitoringStarted();
            for (int passIndex = 0; passIndex < numTrainingPasses; passIndex++) {
                try {
                    faultDetManager.startTraining(passIndex, PassDataType.PRED_RES, pStatus);
                    dynamicDataFilterManager.startTraining(passIndex, PassDataType.PRED_RES, pStatus);

                    try {
                        // Pass 0 also stores each point with its prediction and residual as last
                        // calibration data.
                        if (passIndex == 0) {
                            calibrationDataStorage.startWritingLastCalibrationData();
                        }
                        if (trainingDataReducer.isEnabled()) {
                            if (oldReducedObsPts != null) {
                                for (DataPoint obs : oldReducedObsPts.getPtBlock()) {
                                    DataPoint pred = predModelManager.predict(obs);
                                    DataPoint res = predModelManager.getLastResidual();
                                    faultDetManager.train(passIndex, obs, pred, res, pStatus);
                                    dynamicDataFilterManager.train(passIndex, obs, pred, res, pStatus);
                                    if (passIndex == 0) {
                                        calibrationDataStorage.storeLastCalibrationData(obs, pred, res);
                                    }
                                }
                            }
                            int numGoodPts = goodBadDataStorage.getNumGoodDataPts();
                            if (numGoodPts > 0) {
                                goodBadDataStorage.startReadingGoodData(obsSigNames);
                                try {
                                    while (!goodBadDataStorage.isEndOfGoodData()) {
                                        DataPoint obs = goodBadDataStorage.getNextGoodDataPoint();
                                        DataPoint pred = predModelManager.predict(obs);
                                        DataPoint res = predModelManager.getLastResidual();
                                        faultDetManager.train(passIndex, obs, pred, res, pStatus);
                                        dynamicDataFilterManager.train(passIndex, obs, pred, res, pStatus);
                                        if (passIndex == 0) {
                                            calibrationDataStorage.storeLastCalibrationData(obs, pred, res);
                                        }
                                    }
                                } catch (Throwable t) {
                                    // A failure while streaming good points is logged and passed
                                    // on. The reading is closed and the managers are stopped as
                                    // usual.
                                    log.log(Level.WARNING,
                                            "Error in multipass calibration for fault detectors/dynamic calibration filters using pred/res data : {0}\n{1}",
                                            new Object[]{UserToolkit.getDetailedErrorMessage(t), UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE)});
                                    if (t instanceof Error) {
                                        throw (Error) t;
                                    }
                                    throw (Exception) t;
                                } finally {
                                    goodBadDataStorage.stopReadingGoodData();
                                }
                            }
                        } else {
                            int numReducedPts = calibrationDataStorage.getNumReducedDataPts();
                            if (numReducedPts > 0) {
                                calibrationDataStorage.startReadingReducedData(obsSigNames);
                                try {
                                    while (!calibrationDataStorage.isEndOfReducedData()) {
                                        DataPoint dPt = calibrationDataStorage.getNextReducedDataPoint();
                                        DataPoint pred = predModelManager.predict(dPt);
                                        DataPoint res = predModelManager.getLastResidual();
                                        faultDetManager.train(passIndex, dPt, pred, res, pStatus);
                                        dynamicDataFilterManager.train(passIndex, dPt, pred, res, pStatus);
                                        if (passIndex == 0) {
                                            calibrationDataStorage.storeLastCalibrationData(dPt, pred, res);
                                        }
                                    }
                                } finally {
                                    calibrationDataStorage.stopReadingReducedData();
                                }
                            }
                        }
                    } finally {
                        if (passIndex == 0) {
                            calibrationDataStorage.stopWritingLastCalibrationData();
                        }
                    }

                } finally {
                    faultDetManager.stopTraining(passIndex, PassDataType.PRED_RES, pStatus);
                    dynamicDataFilterManager.stopTraining(passIndex, PassDataType.PRED_RES, pStatus);
                }
            }
        } finally {
            predModelManager.monitoringStopped();
        }
    }

    /**
     * The isOnePassPredResCalibrationReq operation determines whether one pass predictive and residual
     * (ignoring the predictive model) calibration is required.
     * @return Returns true if calibration is required, else false.
     */
    public boolean isOnePassPredResCalibrationReq() {
        return faultDetManager.isOnePassTrainingRequired(PassDataType.PRED_RES)
                || dynamicDataFilterManager.isOnePassTrainingRequired(PassDataType.PRED_RES);
    }

    /**
     * The isOnePassObsCalibrationReq operation determines whether one pass observation (including
     * the predictive model) calibration is required.
     * @return Returns true if calibration is required, else false.
     */
    public boolean isOnePassObsCalibrationReq() {
        return faultDetManager.isOnePassTrainingRequired(PassDataType.OBS)
                || dynamicDataFilterManager.isOnePassTrainingRequired(PassDataType.OBS)
                || predModelManager.isOnePassTrainingRequired();
    }

    /**
     * The isMultiPassObsCalibrationReq operation determines whether multi-pass observation
     * data calibration is required.
     * @return Returns true if calibration is required, else false.
     */
    public boolean isMultiPassObsCalibrationReq() {
        int numTrainingPasses = Math
                .max(predModelManager.getNumTrainingPasses(), Math.max(faultDetManager.getNumTrainingPasses(PassDataType.OBS),
                        dynamicDataFilterManager.getNumTrainingPasses(PassDataType.OBS)));
        return (numTrainingPasses > 0);
    }

    /**
     * The isMultiPassPredResCalibrationReq operation determines whether multi-pass predictive
     * and residual data calibration is required.
     * @return Returns true if calibration is required, else false.
     */
    public boolean isMultiPassPredResCalibrationReq() {
        int numTrainingPasses = Math.max(faultDetManager.getNumTrainingPasses(PassDataType.PRED_RES),
                dynamicDataFilterManager.getNumTrainingPasses(PassDataType.PRED_RES));
        return (numTrainingPasses > 0);
    }

    /**
     * Creates a new calibration data storage for the given project identifier.
     */
    public CalibrationDataStorage newCalibrationDataStorage(long prevProjectID) {
        // Same as the no-argument form, but for the given project identifier instead of the
        // current one.
        try {
            Project project = UserToolkit.getParent(Project.class, this);
            DataStore dStore = project.getDataStore();
            // Storages are created if missing before a calibration storage is requested.
            project.ensureStoragesExist();
            CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, this);
            return dStore.newCalibrationDataStorage(new DefaultCorrelationModelTraversal(corrModel),
                    new DefaultPhaseTraversal(this), prevProjectID);
        } catch (Throwable e) {
            // Any failure, including a missing project or correlation model parent, yields null,
            // and callers must check for it.
            return null;
        }
    }

    /**
     * Creates a new calibration data storage for the current project.
     */
    public CalibrationDataStorage newCalibrationDataStorage() {
        try {
            Project project = UserToolkit.getParent(Project.class, this);
            DataStore dStore = project.getDataStore();
            project.ensureStoragesExist();
            CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, this);
            return dStore.newCalibrationDataStorage(new DefaultCorrelationModelTraversal(corrModel),
                    new DefaultPhaseTraversal(this), project.getIdentifier());
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Method to return the dataset name for the observations
     * that are read from the calibration data store.
     */
    public String getCalibStoreObsDataSetName(CalibrationStoreObsReader.ObsType obsType) {
        CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, this);
        // Example: REDUCE type, model "M1", phase "P1" gives "Reduced_Calibration_M1_P1". Without
        // a correlation model parent the name is "Reduced_Calibration_P1". GOOD and any other type
        // use the "Filtered_" prefix.
        StringBuilder dsetName = new StringBuilder();
        switch (obsType) {
            case BAD:
                dsetName.append("Bad_Calibration_"); break;
            case LAST:
                dsetName.append("Last_Calibration_"); break;
            case REDUCE:
                dsetName.append("Reduced_Calibration_"); break;
            default:
                dsetName.append("Filtered_"); break;
        }
        if (corrModel != null) {
            dsetName.append(corrModel.getName()).append("_");
        }
        dsetName.append(this.getName());
        return dsetName.toString();
    }

    /**
     * Method to return a dataset containing the observations
     * that are read from the calibration data store.
     */
    public CalibrationObsDataSet newCalibrationStoreObsDataSet() {
        return newCalibrationStoreObsDataSet(CalibrationStoreObsReader.ObsType.GOOD);
    }

    /**
     * Method to return a dataset containing the observations
     * that are read from the calibration data store.
     */
    public CalibrationObsDataSet newCalibrationStoreObsDataSet(CalibrationStoreObsReader.ObsType obsType) {
        CalibrationDataStorage dSetTrainDataStorage = null;
        try {
            dSetTrainDataStorage = newCalibrationDataStorage();
            if (dSetTrainDataStorage == null) {
                return null;
            }
            // No data set is built when the chosen category has no points. GOOD and any other type
            // test the good-point count.
            switch (obsType) {
                case BAD:
                    if (dSetTrainDataStorage.getNumBadDataPts() < 1) {
                        return null;
                    }
                    break;
                case LAST:
                    if (dSetTrainDataStorage.getNumLastCalibrationDataPts() < 1) {
                        return null;
                    }
                    break;
                case REDUCE:
                    if (dSetTrainDataStorage.getNumReducedDataPts() < 1) {
                        return null;
                    }
                    break;
                default:
                    if (dSetTrainDataStorage.getNumGoodDataPts() < 1) {
                        return null;
                    }
                    break;
            }
            CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, this);
            CalibrationObsDataSet dSet = new CalibrationObsDataSet(this);
            dSet.setName(getCalibStoreObsDataSetName(obsType));
            CalibrationStoreObsReader reader = new CalibrationStoreObsReader();
            reader.setObsType(obsType);
            reader.setName("Store Reader");
            dSet.addElement(reader);

            // The store reader serves the correlation model's observed tags. Every other project
            // tag is bound to the dummy reader, so the data set covers all project tags.
            ArrayList<DataStream> streams = new ArrayList<DataStream>();
            ArrayList<StreamBinding> streamBindings = new ArrayList<StreamBinding>();
            for (ObservedSignal obsSig : corrModel.getObsSignalManager().getElements()) {
                StreamBinding sb = new StreamBinding(obsSig.getTag(), (ObservedTag) obsSig.getTag());
                streamBindings.add(sb);
                streams.add(obsSig.getTag());
            }
            dSet.setStreamBindings(streamBindings, reader);

            DummyCalibrationObsReader dummyReader = new DummyCalibrationObsReader(reader);
            dummyReader.setName("Dummy Store Reader");
            dSet.addElement(dummyReader);
            Project project = UserToolkit.getParent(Project.class, this);
            ArrayList<DataStream> allStreams = new ArrayList<DataStream>(project.getObsTagManager().getElements());
            ArrayList<DataStream> dummyStreams = UserToolkit.differ(allStreams, streams);
            ArrayList<StreamBinding> dummyStreamBindings = new ArrayList<StreamBinding>();
            for (DataStream dummyStream : dummyStreams) {
                StreamBinding sb = new StreamBinding(dummyStream, (ObservedTag) dummyStream);
                dummyStreamBindings.add(sb);
            }
            dSet.setStreamBindings(dummyStreamBindings, dummyReader);
            return dSet;
        } catch (Throwable t) {
            return null;
        } finally {
            // The storage was opened only to count points, so it is always closed here, and close
            // failures are ignored.
            try {
                if (dSetTrainDataStorage != null) {
                    dSetTrainDataStorage.close();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Get the calibration data storage for the phase.
     */
    public CalibrationDataStorage getCalibrationDataStorage() {
        return calibrationDataStorage;
    }

    /**
     * Gets the quality index.
     * @param tds Training data storage.
     * @return The quality index.
     */
    public double getQualityIndex(CalibrationDataStorage tds) {
        // Asserts are checked only when enabled. Otherwise a null argument ends in the catch and
        // returns 0.0.
        assert tds != null;
        int numGoodPts, numPts;
        try {
            numGoodPts = tds.getNumGoodDataPts();
            int numBadPts = tds.getNumBadDataPts();
            numPts = numGoodPts + numBadPts;
            if (numPts == 0) {
                return (0.0);
            }
        } catch (Throwable t) {
            return (0.0);
        }
        // Fraction of good points among good plus bad. Example: 90 good and 10 bad gives 0.9. No
        // points or a store error gives 0.0.
        return ((double) numGoodPts / (double) numPts);
    }

    /**
     * Gets the number of good points.
     * @return The number of good points.
     */
    public int getNumGoodPts() {
        try {
            // Also returns 0 outside calibration, where the storage is null and the catch covers
            // it.
            return goodBadDataStorage.getNumGoodDataPts();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     *  Aborts dynamic training. Currently does nothing.
     */
    public void abortDynamicTraining() {
    }

    /**
     * The isCalibrated operation determines if the required modules are calibrated.
     * @return Returns true if required modules are calibrated, else false.
     */
    public boolean isCalibrated() {
        Project project = UserToolkit.getParent(Project.class, this);
        DataStore dStore = project.getDataStore();
        boolean storeExisted = false;
        try {
            // A failure checking storages counts as missing, so the phase is then reported as not
            // calibrated.
            storeExisted = dStore.existsStorages();
        } catch (Throwable ignore) {
            // ignore
        }
        return (predModelManager.isCalibrated() && faultDetManager.isCalibrated() && dynamicDataFilterManager.isCalibrated() && storeExisted);
    }

    /**
     * The getReasonNotCalibrated operation gets the reason why the phase is not calibrated.
     * @return The reason for invalid calibration.
     */
    public String getReasonNotCalibrated() {
        StringBuilder buff = new StringBuilder();
        buff.append(predModelManager.getReasonNotCalibrated()).append(faultDetManager.getReasonNotCalibrated()).append(
                dynamicDataFilterManager.getReasonNotCalibrated());

        boolean storeExisted = false;
        Project project = UserToolkit.getParent(Project.class, this);
        DataStore dStore = project.getDataStore();
        try {
            storeExisted = dStore.existsStorages();
        } catch (Throwable ignore) {
            // ignore
        }
        if (!storeExisted) {
            buff.append("DataStore does not exist.").append('\n');
        } else {
            // The good-point check needs an open good/bad storage, so it applies only during
            // calibration or dynamic filtering.
            if (goodBadDataStorage != null) {
                try {
                    if (goodBadDataStorage.getNumGoodDataPts() == 0) {
                        buff.append("No calibration data. Possibly all data got filtered by calibration filters").append('\n');
                    }
                } catch (Exception e) {
                    log.warning("Unable to query calibration data store");
                }
            }
        }
        return (buff.toString());
    }

    /**
     * Validates and processes an incoming observation.
     * @param obsIn The incoming observation.
     * @param pStatus Status of the validation.
     * @param displayEnabled Indicates if display is enabled.
     * @param statFilterEnabled Indicates if static filtering is enabled.
     * @param predictEnabled Indicates if prediction is enabled.
     * @param detectEnabled Indicates if fault detection is enabled.
     * @param dynFilterEnabled Indicates if dynamic filtering is enabled.
     * @throws Exception Throws exceptions as needed. The caller will handle the exception.
     */
    public void validate(DataPoint obsIn,
            ProcessStatus pStatus,
            boolean displayEnabled,
            boolean statFilterEnabled,
            boolean predictEnabled,
            boolean detectEnabled,
            boolean dynFilterEnabled) throws Exception {
        DataPoint obs = obsIn;
        // A null or filtered result from the static filter ends processing of this point. It then
        // gets no prediction, detection, dynamic filtering or storage.
        if (statFilterEnabled) {
            FilterPoint fObs = staticDataFilterManager.filter(obs);
            if (fObs == null || fObs.isFiltered()) {
                return;
            }
            obs = fObs.getDataPoint();
        }
        DataPoint pred = null;
        DataPoint res = null;
        // These cached fields are filled by monitoringStarted and cleared by monitoringStopped, so
        // validate only works between the two.
        CorrelationModel corrModel = corrModelForMonitoring;
        if (predictEnabled) {
            ArrayList<ObservedSignal> obsSigs = obsSigsForMonitoring;
            // Mask observed signals whose alarm-level fault detectors are in a non-normal state
            maskedObsSigs.clear();
            // Bit i refers to index i of obsSigsForMonitoring, the order the model manager
            // receives. A signal is masked only when detection is on, an enabled ALARM-level
            // detector reads the same tag (compared by identity), and that detector's assumed
            // state is not NORMAL. WARNING-level detectors never mask a signal.
            for (int i = 0; i < obsSigs.size(); i++) {
                ObservedSignal obsSig = obsSigs.get(i);
                if (detectEnabled) {
                    for (FaultDetector faultDet : enabledFaultDetsForMonitoring) {
                        if (faultDet.getLevel() == FaultDetector.Level.ALARM
                                && faultDet.getInputSignal().getTag() == obsSig.getTag()) {
                            MState assumedFaultState = assumedFaultStates.get(faultDet);
                            if (assumedFaultState != null && !assumedFaultState.getName().equals(MState.State.NORMAL.name())) {
                                maskedObsSigs.set(i);
                            }
                        }
                    }
                }
            }
            ArrayList<PredictedSignal> predSigs = predSigsForMonitoring;
            // Masks come from assumed states set by earlier points only. Fault detection for this
            // point runs after the prediction, so a fault first seen now affects masking from the
            // next point on.
            pred = predModelManager.predict(obs, maskedObsSigs);
            res = predModelManager.getLastResidual();
            if (displayEnabled) {
                for (int i = 0; i < predSigs.size(); i++) {
                    // Value i of the prediction and residual points is shown on signal i of the
                    // cached signal order.
                    predSigs.get(i).displayValue(pred.getVal(i));
                }
                ArrayList<ResidualSignal> resSigs = resSigsForMonitoring;
                for (int i = 0; i < resSigs.size(); i++) {
                    resSigs.get(i).displayValue(res.getVal(i));
                }
            }
        }
        if (detectEnabled) {
            // Detection receives null prediction and residual when prediction is off.
            ArrayList<FaultEvent> events = faultDetManager.detect(obs, pred, res);
            for (FaultEvent event : events) {
                FaultDetector faultDet = (FaultDetector) event.getSource();
                // UNDECIDED events never change assumed or displayed states.
                if (!(event.getCurrState().getName().equals("" + MState.State.UNDECIDED))) {
                    MState assumedFaultState = assumedFaultStates.get(faultDet);
                    // No display of warning/alarms occurs at this point.
                    // Only track the best estimate of each fault detector's state.
                    if (assumedFaultState == null) {
                        // First time, just set the fault state
                        if (!event.getCurrState().getName().equals("" + MState.State.NORMAL)) {
                            // A detector's first decided event is recorded only if it is not
                            // NORMAL. A detector that has only reported NORMAL stays absent from
                            // the map and therefore never masks its signal.
                            assumedFaultStates.put(faultDet, event.getCurrState());
                        }
                    } else {
                        // Always set the curr fault state on all other events
                        assumedFaultStates.put(faultDet, event.getCurrState());
                    }
                }
            }
            // Assumed states for all events of this point are updated before any display, so the
            // return-to-normal scan below already sees this point's states.
            if (displayEnabled || pStatus != null) {
                // Sorted by time, then with UNDECIDED and NORMAL events ahead of the others, so a
                // non-normal state for a signal at the same time is applied after its return to
                // normal.
                for (FaultEvent event : sortEvents(events)) {
                    FaultDetector faultDet = (FaultDetector) event.getSource();
                    Signal sig = faultDet.getInputSignal();
                    boolean eventDisplayed = false;
                    if (!(event.getCurrState().getName().equals("" + MState.State.UNDECIDED))) {
                        MState displayedFaultState = displayedFaultStates.get(faultDet);
                        FaultDetector.Level level = faultDet.getLevel();
                        // A detector gets a displayed state only once something is displayed, so a
                        // first NORMAL event shows nothing and leaves it absent.
                        if (displayedFaultState == null) {
                            if (!event.getCurrState().getName().equals("" + MState.State.NORMAL)) {
                                switch (level) {
                                    case WARNING:
                                        if (displayWarnings) {
                                            sig.displayState(StateDisplay.State.WARNING);
                                        }
                                        break;
                                    default:
                                        if (displayAlarms) {
                                            sig.displayState(StateDisplay.State.ALARMING);
                                        }
                                        break;
                                }
                                // Counts as displayed even when warnings or alarms are switched
                                // off, so displayedFaultStates and the status message still
                                // update.
                                eventDisplayed = true;
                            }
                        } else {
                            // A repeat of the already displayed state changes nothing.
                            if (!event.getCurrState().getName().equals(displayedFaultState.getName())) {
                                if (!event.getCurrState().getName().equals("" + MState.State.NORMAL)) {
                                    switch (level) {
                                        case WARNING:
                                            if (displayWarnings) {
                                                sig.displayState(StateDisplay.State.WARNING);
                                            }
                                            break;
                                        default:
                                            if (displayAlarms) {
                                                sig.displayState(StateDisplay.State.ALARMING);
                                            }
                                            break;
                                    }
                                    eventDisplayed = true;
                                } else {
                                    // Skip when neither alarms nor warnings are displayed
                                    if (displayAlarms || displayWarnings) {
                                        // On a return to normal, the signal's shown state is
                                        // rebuilt from every detector on the same tag. Any
                                        // non-normal detector whose level is not WARNING gives
                                        // alarm. Otherwise any non-normal WARNING-level detector
                                        // gives warning, else NORMAL. Example: warning detector A
                                        // still non-normal and alarm detector B just back to
                                        // normal gives WARNING.
                                        boolean alarm = false;
                                        boolean normal = true;
                                        for (FaultDetector fd : assumedFaultStates.keySet()) {
                                            if (fd.getInputSignal().getTag() == sig.getTag()) {
                                                if (!assumedFaultStates.get(fd).getName().equals(MState.State.NORMAL.toString())) {
                                                    if (fd.getLevel() != FaultDetector.Level.WARNING) {
                                                        normal = false;
                                                        alarm = true;
                                                        break;
                                                    } else {
                                                        normal = false;
                                                    }
                                                }
                                            }
                                        }
                                        if (normal) {
                                            sig.displayState(StateDisplay.State.NORMAL);
                                        } else if (alarm) {
                                            if (displayAlarms) {
                                                sig.displayState(StateDisplay.State.ALARMING);
                                            }
                                        } else {
                                            if (displayWarnings) {
                                                sig.displayState(StateDisplay.State.WARNING);
                                            }
                                        }
                                        // Counts as displayed even when the chosen warning or
                                        // alarm is not shown.
                                        eventDisplayed = true;
                                    }
                                }
                            }
                        }
                    }
                    if (eventDisplayed) {
                        displayedFaultStates.put(faultDet, event.getCurrState());
                        if (pStatus != null) {
                            // The message type is return-to-normal for NORMAL, alarm for
                            // ALARM-level detectors, and warning for any other level. The state
                            // description is appended only when it is non-empty.
                            pStatus.appendln(event.getCurrState().getName().equals(MState.State.NORMAL.toString()) ? ProcessStatus.STATUS_MSG_TYPE.RETURN_TO_NORMAL
                                    : faultDet.getLevel().equals(FaultDetector.Level.ALARM) ? ProcessStatus.STATUS_MSG_TYPE.ALARM : ProcessStatus.STATUS_MSG_TYPE.WARNING,
                                    event.getTime(), "Detected " + event + " (CorrModel= " + corrModel
                                            + ((event.getCurrState().getDescription() != null
                                                    && !event.getCurrState().getDescription().equals("")) ? "; "
                                                    + event.getCurrState().getDescription() : "") + ")");
                        }
                    }
                }
            }
        }
        Project project = UserToolkit.getParent(Project.class, this);

        // Dynamic filtering sees the static-filtered point with this point's prediction and
        // residual. Results are stored only while the data store is not suspending and a good/bad
        // storage is open.
        if (dynFilterEnabled && !ignoreDynFiltering) {
            FilterPoint fObs = dynamicDataFilterManager.filter(obs, pred, res);
            if (fObs != null) {
                DataStore dStore = project.getDataStore();
                if (!dStore.isSuspending() && goodBadDataStorage != null) {
                    goodBadDataStorage.storeGoodBadData(fObs.getDataPoint(), !fObs.isFiltered());
                }
            }
        }
        // A storage error is logged and reported but never stops validation of later points.
        if (phaseDataStorage != null) {
            try {
                phaseDataStorage.storeData(obs, pred, res);
            } catch (Exception storageException) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error storing phase signal data for correlation model").append(corrModel.getName())
                        .append(" and phase ").append(this.getName())
                        .append(UserToolkit.getDetailedErrorMessage(storageException, UserToolkit.ERROR_DETAILS.CAUSE_TRACE));
                log.severe(sb.toString());
                if (pStatus != null) {
                    pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, sb.toString());
                }
            }
        }
    }

    /**
     * Sets the output signal values in all the monitoring engines associated with the phase.
     */
    public void displayValues() {
        if (!enabled) { // The phase is disabled
            return;
        }

        // Shows the model manager's latest results without predicting again. Null results or
        // signal lists are skipped.
        DataPoint res = predModelManager.getLastResidual();
        DataPoint pred = predModelManager.getLastPrediction();

        ArrayList<ResidualSignal> resSigs = predModelManager.getResSignalOrder();
        ArrayList<PredictedSignal> predSigs = predModelManager.getPredSignalOrder();

        if (predSigs != null && pred != null) {
            for (int i = 0; i < predSigs.size(); i++) {
                predSigs.get(i).displayValue(pred.getVal(i));
            }
        }

        if (resSigs != null && res != null) {
            for (int i = 0; i < resSigs.size(); i++) {
                resSigs.get(i).displayValue(res.getVal(i));
            }
        }

        ArrayList<FaultEvent> events = faultDetManager.getLastEvents();
        // Same event ordering as in validate: per time, UNDECIDED and NORMAL before the others.
        for (FaultEvent event : sortEvents(events)) {
            FaultDetector faultDet = (FaultDetector) event.getSource();
            Signal sig = faultDet.getInputSignal();

            if (!(event.getCurrState().getName().equals("" + MState.State.UNDECIDED))) {
                // it is not an undecided state

                MState displayedFaultState = displayedFaultStates.get(faultDet);
                FaultDetector.Level level = faultDet.getLevel();

                if (displayedFaultState == null) {
                    // There has been no warning or alarm so far
                    if (!(event.getCurrState().getName().equals("" + MState.State.NORMAL))) {
                        // The event is also not normal state
                        switch (level) {
                            case WARNING:
                                if (displayWarnings) {
                                    sig.displayState(StateDisplay.State.WARNING);
                                }
                                break;
                            default:
                                if (displayAlarms) {
                                    sig.displayState(StateDisplay.State.ALARMING);
                                }
                                break;
                        }
                    }
                } else if (!(event.getCurrState().getName().equals(displayedFaultState.getName()))) {
                    // the new state is not the old state
                    if (!(event.getCurrState().getName().equals("" + MState.State.NORMAL))) {
                        // and it is not normal state
                        switch (level) {
                            case WARNING:
                                if (displayWarnings) {
                                    sig.displayState(StateDisplay.State.WARNING);
                                }
                                break;
                            default:
                                if (displayAlarms) {
                                    sig.displayState(StateDisplay.State.ALARMING);
                                }
                                break;
                        }
                    } else { // the event is normal state.

                        // Back to normal state; other detectors on the same signal
                        // may still report a warning or alarm
                        if (displayAlarms || displayWarnings) {
                            // check warnings & alarms.
                            sig.displayState(StateDisplay.State.NORMAL);

                            // The signal is first set to NORMAL. The first non-normal detector on
                            // the same tag found in the map then sets its level's state. HashMap
                            // iteration order decides which detector is met first when several are
                            // non-normal.
                            for (FaultDetector fd : assumedFaultStates.keySet()) {
                                if (fd.getInputSignal().getTag() == sig.getTag()) {
                                    if (!assumedFaultStates.get(fd).getName().equals(MState.State.NORMAL.toString())) {
                                        if (fd.getLevel() == FaultDetector.Level.WARNING) {
                                            sig.displayState(StateDisplay.State.WARNING);
                                            break;
                                        } else {
                                            sig.displayState(StateDisplay.State.ALARMING);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }


    /**
     * The verify operation ensures that the phase is configured correctly.
     * @exception VerifyException Thrown on invalid configuration.
     */
    @Override
    public void verify() throws VerifyException {
        ManagerException me = new ManagerException(this);

        // Every check runs even after earlier ones fail, and all failures are thrown together.
        try {
            super.verify();
        } catch (Throwable t) {
            me.addException(t);
        }

        // A missing reducer is reported on its own and ends verification at once. The manager
        // checks are then not run.
        if (trainingDataReducer == null) {
            StringBuilder message = new StringBuilder();
            message.append("Invalid calibration data reducer\n")
                    .append("First check if the calibration data reducer plugin is available\n")
                    .append("Next contact tech support to check if the calibration data reducer plugin is corrrupted\n");
            throw new VerifyException(this, message.toString());
        }

        try {
            staticDataFilterManager.verify();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            predModelManager.verify();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            faultDetManager.verify();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            dynamicDataFilterManager.verify();
        } catch (Throwable t) {
            me.addException(t);
        }

        if (me.isExceptionRaised()) {
            throw new VerifyException(this, me);
        }
    }


    /**
     * The dataSetChanged operation manages the changing of the data set.
     * @exception PHMException An exception.
     */
    @Override
    public void dataSetChanged() throws PHMException {
        ManagerException me = new ManagerException(this);

        try {
            super.dataSetChanged();
        } catch (Throwable t) {
            me.addException(t);
        }

        // Each manager is notified even when an earlier one failed, and all failures are thrown
        // together.
        try {
            staticDataFilterManager.dataSetChanged();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            predModelManager.dataSetChanged();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            faultDetManager.dataSetChanged();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            dynamicDataFilterManager.dataSetChanged();
        } catch (Throwable t) {
            me.addException(t);
        }

        if (me.isExceptionRaised()) {
            throw new AppException(this, me);
        }

        // The phase data store is reopened only while validation runs, because phase storages are
        // created per data set name.
        if (validationInProcess) {
            initWritingToStore();
        }
    }

    /**
     * The calibrationStarted operation initializes the data sets for calibration.
     * @exception CalibrationException An exception.
     */
    @Override
    public void calibrationStarted() throws CalibrationException {
        ManagerException me = new ManagerException(this);

        // Backups are taken before any manager starts calibrating, so calibrationStopped can roll
        // back elements that end uncalibrated.
        backup();

        try {
            super.calibrationStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            staticDataFilterManager.calibrationStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            predModelManager.calibrationStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            faultDetManager.calibrationStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            dynamicDataFilterManager.calibrationStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        // Manager failures abort before the good/bad storage is created.
        if (me.isExceptionRaised()) {
            throw new CalibrationException(this, me);
        }

        // Create the new good bad data store for the current dataset
        Project project = UserToolkit.getParent(Project.class, this);
        // The good/bad storage exists only for the latest project. Otherwise calibration cannot
        // start.
        goodBadDataStorage = project.isLatest() ? newCalibrationDataStorage() : null;
        if (goodBadDataStorage == null) {
            throw new CalibrationException(this, "Unable to create filtered data store");
        }
        CorrelationModel cm = UserToolkit.getParent(CorrelationModel.class, this);
        // Names follow the correlation model's signal order. Every store read during this
        // calibration uses this order for its columns.
        obsSigNames = new ArrayList<String>();
        for (ObservedSignal sig : cm.getObsSignalManager().getElements()) {
            obsSigNames.add(sig.getName());
        }
    }
    
    /**
     * The calibrationStopped operation terminates calibration of the data set.
     * @exception CalibrationException An exception.
     */
    @Override
    public void calibrationStopped() throws CalibrationException {
        ManagerException me = new ManagerException(this);

        // The skipCalibration flag is reset here.
        skipCalibration = false;

        // Uncalibrated elements are rolled back before the managers are told calibration has
        // stopped.
        rollbackUncalibratedElements();
        
        try {
            super.calibrationStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        // Drops the in-memory reduced points so a later one-pass training cannot reuse them.
        trainingDataReducer.resetReducedDataPoints();

        try {
            staticDataFilterManager.calibrationStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            predModelManager.calibrationStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            faultDetManager.calibrationStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            dynamicDataFilterManager.calibrationStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        // Storages are nulled even when close fails, and the failure is reported with the others.
        try {
            if (goodBadDataStorage != null) {
                goodBadDataStorage.close();
            }
        } catch (Throwable t) {
            me.addException(t);
        } finally {
            goodBadDataStorage = null;
        }
        
        try {
            if (calibrationDataStorage != null) {
                calibrationDataStorage.close();
            }
        } catch (Throwable t) {
            me.addException(t);
        } finally {
            calibrationDataStorage = null;
        }

        // Further store reads need calibrationStarted again to rebuild the names.
        obsSigNames = null;
        if (me.isExceptionRaised()) {
            throw new CalibrationException(this, me);
        }
    }

    /**
     * Provide backup for all predictors and fault detectors.
     * @throws CalibrationException the cal exception
     */
    private void backup() throws CalibrationException {
        // Only predictive models and fault detectors are backed up and rolled back. Filters and
        // the reducer are not.
        for (Pluggable elem : predModelManager.getElements()) {
            if (elem instanceof Calibration) {
                elem.calibrationBackup();
            }
        }
        for (Pluggable elem : faultDetManager.getElements()) {
            if (elem instanceof Calibration) {
                elem.calibrationBackup();
            }
        }
    }

    /**
     * Roll back un calibrated elements.
     *
     * @throws CalibrationException the cal exception
     */
    private void rollbackUncalibratedElements() throws CalibrationException {
        // Check for uncalibrated elements
        for (Pluggable elem : predModelManager.getElements()) {
            rollbackIfNotCalibrated(elem);
        }
        for (Pluggable elem : faultDetManager.getElements()) {
            rollbackIfNotCalibrated(elem);
        }
    }

    /**
     * Roll back if not calibrated.
     *
     * @param elem Pluggable object, i.e. plugin.
     * @throws CalibrationException the cal exception
     */
    private void rollbackIfNotCalibrated(Pluggable elem) throws CalibrationException {
        if (elem instanceof Calibration) {
            // Elements that report themselves calibrated keep their new state.
            if (((Calibration) elem).isCalibrated() == false) {
                String corrModel = UserToolkit.getParent(CorrelationModel.class, this).getName();
                log.log(Level.INFO, "rollback model:{0}, element:{1}", new Object[]{corrModel, elem.getName()});
                elem.calibrationRollback();
            }
        }
    }

    /**
     * The monitoringStarted operation starts monitoring all observed signals. Must
     * be called before the first observed signal's value is received.
     *
     * @exception PHMException An exception.
     */
    public void monitoringStarted() throws PHMException {
        monitoringStarted(true, true, true);
    }

    /**
     * The monitoringStopped operation stops monitoring all observed signals. It should not
     * be called before all observed points have been processed.
     * Note that the monitoringStarted and monitoringStopped operations in each individual manager
     * won't be called if they are disabled.
     *
     * @exception PHMException An exception.
     */
    public void monitoringStopped() throws PHMException {
        monitoringStopped(true, true, true);
    }
    
    /**
     * The monitoringStarted operation starts monitoring all observed signals. Must
     * be called before the first observed signal's value is received.
     *
     * @param predictEnabled If predict is enabled.
     * @param detectEnabled If fault detection is enabled.
     * @param dynFilterEnabled if dynamic filter is enabled.
     *
     * @exception PHMException An exception.
     */
    public void monitoringStarted(boolean predictEnabled, boolean detectEnabled, boolean dynFilterEnabled)
            throws PHMException {
        
        ManagerException me = new ManagerException(this);

        try {
            super.monitoringStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        try {
            staticDataFilterManager.monitoringStarted();
        } catch (Throwable t) {
            me.addException(t);
        }

        if (predictEnabled) {
            try {
                predModelManager.monitoringStarted();
            } catch (Throwable t) {
                me.addException(t);
            }
        }

        if (detectEnabled) {
            try {
                faultDetManager.monitoringStarted();
            } catch (Throwable t) {
                me.addException(t);
            }
        }

        // Dynamic filtering is ignored when no filter is enabled or the caller turns it off. The
        // same flag decides teardown in monitoringStopped.
        ignoreDynFiltering = false;
        if (dynamicDataFilterManager.getEnabledFilters().isEmpty() || !dynFilterEnabled) {
            ignoreDynFiltering = true;
        }

        if (!ignoreDynFiltering) {
            try {
                dynamicDataFilterManager.monitoringStarted();
            } catch (Throwable t) {
                me.addException(t);
            }
        }

        // Manager failures are thrown together before any monitoring state is set up.
        if (me.isExceptionRaised()) {
            throw me;
        }

        // New maps, so masking and display start from nothing at each monitoring run.
        displayedFaultStates = new HashMap<FaultDetector, MState>();
        assumedFaultStates = new HashMap<FaultDetector, MState>();

        Project project = UserToolkit.getParent(Project.class, this);
        displayWarnings = project.getProjectSettings().isDisplayWarnings();
        displayAlarms = project.getProjectSettings().isDisplayAlarms();
        validationInProcess = true;
        // Any earlier phase store (left open by a stop while suspending) is stopped and closed,
        // and the field cleared, so initWritingToStore opens a new store.
        closeLeftOpen(phaseDataStorage, "phase data store", log);
        phaseDataStorage = null; // unset the phase data store
        initWritingToStore();

        if (!ignoreDynFiltering) {
            DataStore dStore = project.getDataStore();
            if (!dStore.isSuspending()) {
                // Replaces any open good/bad storage with a new one. While the store is suspending
                // none is opened, and filter results are then not stored.
                goodBadDataStorage = project.isLatest() ? newCalibrationDataStorage() : null;
                if (goodBadDataStorage == null) {
                    StringBuilder message = new StringBuilder();
                    message.append("Unable to create dynamic calibration data store\n");
                    throw new AppException(this, message.toString());
                }
            }

            startDynamicFiltering();
        }

        enabledFaultDetsForMonitoring = faultDetManager.getEnabledFaultDets();
        corrModelForMonitoring = UserToolkit.getParent(CorrelationModel.class, this);
        obsSigsForMonitoring = corrModelForMonitoring.getObsSignalManager().getElements();
        // The bit set grows as bits are set and is cleared for each point.
        maskedObsSigs = new BitSet();
        predSigsForMonitoring = predModelManager.getPredSignalOrder();
        resSigsForMonitoring = predModelManager.getResSignalOrder();
    }

    /**
     * The initWritingToStore operation opens the phase data store for the current data set
     * and starts writing to it, closing any previously opened phase data store.
     */
    private void initWritingToStore() {
        DataSet<?> dSet = null;
        try {
            Project project = UserToolkit.getParent(Project.class, this);
            // An offline data set takes precedence over an online one. With neither, no phase
            // storage is opened.
            dSet = project.getOfflineDataSetManager().getCurrDataSet();
            if (dSet == null) {
                dSet = project.getOnlineDataSetManager().getCurrDataSet();
            }
            if (dSet == null) {
                return;
            }
            DataStore dStore = project.getDataStore();
            // While the store is suspending, any earlier phase storage stays open and no new one
            // is opened.
            if (!dStore.isSuspending()) {
                if (phaseDataStorage != null) {
                    try {
                        phaseDataStorage.close();
                    } catch (DStoreException de) {
                        if (log.isLoggable(Level.WARNING)) {
                            log.warning("Unable to close phase data store for previous data set");
                            log.warning(UserToolkit.getDetailedErrorMessage(de));
                            log.warning(UserToolkit.getDetailedErrorMessage(de, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                }
                // Null for a non-latest project, in which case validate stores nothing.
                phaseDataStorage = project.isLatest() ? newPhaseDataStoragePvt(project, dStore, dSet) : null;
                if (phaseDataStorage != null) {
                    phaseDataStorage.startWritingData();
                }
            }
        } catch (Exception ex) {
            // Failures are only logged, and validation continues without a phase storage.
            if (log.isLoggable(Level.SEVERE)) {
                log.log(Level.SEVERE, "Data Set {0}, unable to initialize dynamic calibration filter event store for writing {1}",
                        new Object[]{dSet, UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.CAUSE_TRACE)});
            }
        }
    }

    /**
     *
     * @param dSet DataSet
     * @return FaultEventStorage
     */
    public FaultEventStorage newFaultEventStorage(DataSet<?> dSet) {
        return getFaultDetManager().newFaultEventStorage(dSet);
    }

    /**
     *
     * @param dSet DataSet
     * @return PhaseDataStorage
     */
    public PhaseDataStorage newPhaseDataStorage(DataSet<?> dSet) {
        try {
            Project project = UserToolkit.getParent(Project.class, this);
            // Null on any failure, including a missing project parent.
            return newPhaseDataStoragePvt(project, project.getDataStore(), dSet);
        } catch (Throwable e) {
            return null;
        }
    }

    private PhaseDataStorage newPhaseDataStoragePvt(Project project, DataStore dStore, DataSet<?> dSet) {
        try {
            project.ensureStoragesExist();
            CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, this);
            Phase phase = UserToolkit.getParent(Phase.class, this);
            return dStore.newPhaseDataStorage(new DefaultCorrelationModelTraversal(corrModel),
                    new DefaultPhaseTraversal(phase), dSet.getName(), project.getIdentifier());
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Delete data store for data set if validation has been run on it.
     * @param dSet input dataset.
     * @throws PHMException If delete data store fails.
     */
    public void invalidateDataStoreForDSet(DataSet<?> dSet) throws PHMException {
        // Each deletion is tried even when an earlier one failed, and all failures are thrown
        // together. A storage that cannot be created is null and skipped.
        ManagerException me = new ManagerException(this);
        try {
            PhaseDataStorage pds = newPhaseDataStorage(dSet);
            if (pds != null) {
                pds.deleteData();
            }
        } catch (DStoreException ignore) {
            me.addException(ignore);
        }
        try {
            FaultEventStorage fes = newFaultEventStorage(dSet);
            if (fes != null) {
                fes.deleteEvents();
            }
        } catch (DStoreException ignore) {
            me.addException(ignore);
        }
        try {
            DynamicDataFilterEventStorage fes = getDynamicDataFilterManager().newDynamicDataFilterEventStorage(dSet);
            if (fes != null) {
                fes.deleteEvents();
            }
        } catch (DStoreException ignore) {
            me.addException(ignore);
        }

        if (me.isExceptionRaised()) {
            throw me;
        }
    }

    /**
     * The monitoringStopped operation stops monitoring all observed signals. It should not
     * be called before all observed points have been processed.
     *
     * Note that the monitoringStarted and monitoringStopped operations in each individual manager
     * won't be called if they are disabled.
     *
     * @param predictEnabled If predict is enabled.
     * @param detectEnabled If detection is enabled.
     * @param dynFilterEnabled If dynamic filter is enabled.
     * @exception PHMException An exception.
     */
    public void monitoringStopped(boolean predictEnabled, boolean detectEnabled, boolean dynFilterEnabled)
            throws PHMException {
        ManagerException me = new ManagerException(this);

        Project project = UserToolkit.getParent(Project.class, this);
        DataStore dStore = project.getDataStore();
        // Cleared first so a data set change during teardown does not reopen the phase store.
        validationInProcess = false;

        // Phase data is closed before the managers stop. While suspending, the phase storage is
        // left as is.
        if (!dStore.isSuspending()) {
            try {
                if (phaseDataStorage != null) {
                    phaseDataStorage.stopWritingData();
                    phaseDataStorage.close();
                    phaseDataStorage = null;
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

        try {
            staticDataFilterManager.monitoringStopped();
        } catch (Throwable t) {
            me.addException(t);
        }

        if (predictEnabled) {
            try {
                predModelManager.monitoringStopped();
            } catch (Throwable t) {
                me.addException(t);
            }
        }

        if (detectEnabled) {
            try {
                faultDetManager.monitoringStopped();
            } catch (Throwable t) {
                me.addException(t);
            }
        }

        // stopDynamicFiltering first writes the points still held in the dynamic filter window.
        if (dynFilterEnabled) {
            try {
                stopDynamicFiltering();
            } catch (Throwable t) {
                me.addException(t);
            }

            // The good/bad storage is closed only when dynamic filtering was active and not
            // suspending, matching where monitoringStarted opened it.
            if (!dStore.isSuspending()) {
                if (!ignoreDynFiltering) {
                    try {
                        goodBadDataStorage.close();
                    } catch (Throwable t) {
                        me.addException(t);
                    } finally {
                        goodBadDataStorage = null;
                    }
                }
            }

            if (!ignoreDynFiltering) {
                try {
                    dynamicDataFilterManager.monitoringStopped();
                } catch (Throwable t) {
                    me.addException(t);
                }
            }
        }

        // Cached monitoring state is dropped, so validate must not run again before
        // monitoringStarted.
        enabledFaultDetsForMonitoring = null;
        obsSigsForMonitoring = null;
        predSigsForMonitoring = null;
        resSigsForMonitoring = null;
        corrModelForMonitoring = null;

        if (me.isExceptionRaised()) {
            throw me;
        }
    }

    /**
     * The restart operation flushes and restarts the static filter window for this phase.
     */
    public void restart() {
        // By default only the static filter window is flushed and restarted.
        restart(true, false, false);
    }

    /**
     * Restart operation of the phase.
     * @param staticFilterEnabled if static filter is enabled.
     * @param detectEnabled if fault detection is enabled.
     * @param dynFilterEnabled if dynamic is enabled.
     */
    public void restart(boolean staticFilterEnabled, boolean detectEnabled, boolean dynFilterEnabled) {
        if (staticFilterEnabled) {
            try {
                // Points still held in the window are written before the filter restarts. A write
                // failure is logged and the restart still happens.
                processStaticFilterWindow();
            } catch (Exception ex) {
                if (log.isLoggable(Level.WARNING)) {
                    log.warning("Unable to flush filter window to good/bad data store.");
                    log.warning(UserToolkit.getDetailedErrorMessage(ex));
                    log.warning(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
            }
            staticDataFilterManager.restart();
        }
        
        if (detectEnabled) {
            faultDetManager.restart();
        }
        
        if (dynFilterEnabled) {
            dynamicDataFilterManager.restart();
        }
    }

    /**
     * The startUA operation starts uncertainty analysis.
     */
    public void startUA() {
        predModelManager.startUA();
    }

    /**
     * The startStoreUATestData operation currently does nothing.
     */
    public void startStoreUATestData() {
    }

    /**
     * The storeUATestData operation stores observation data for uncertainty analysis.
     * @param obs DataPoint.
     * @exception Exception An exception.
     */
    public void storeUATestData(DataPoint obs) throws Exception {
        predModelManager.storeUATestData(obs);
    }

    /**
     * The stopStoreUATestData operation stops storing uncertainty analysis test data.
     */
    public void stopStoreUATestData() {
        predModelManager.stopStoreUATestData();
    }

    /**
     * The stopUA operation stops uncertainty analysis.
     */
    public void stopUA() {
        predModelManager.stopUA();
    }

    // Sorts events by time, then by state (undecided, normal, others), then by detector level
    private static <T extends MEvent> ArrayList<T> sortEvents(ArrayList<T> eventsIn) {
        // Sorts a copy, so the caller's list is unchanged.
        ArrayList<T> events = new ArrayList<T>(eventsIn);
        Collections.sort(events, new Comparator<T>() {
            public int compare(T e1, T e2) {
                // Order: earlier time first. At equal time UNDECIDED comes first, then NORMAL,
                // then the rest by detector level ordinal. Example at one time stamp: alarm,
                // NORMAL, UNDECIDED sorts to UNDECIDED, NORMAL, alarm. Collections.sort is stable,
                // so otherwise equal events keep their input order.
                if (e1.getTime() < e2.getTime()) {
                    return -1;
                } else if (e1.getTime() > e2.getTime()) {
                    return 1;
                }
                if (e1.getCurrState().getName().equals(MState.State.UNDECIDED.name())
                        && !e2.getCurrState().getName().equals(MState.State.UNDECIDED.name())) {
                    return -1;
                }
                if (!e1.getCurrState().getName().equals(MState.State.UNDECIDED.name())
                        && e2.getCurrState().getName().equals(MState.State.UNDECIDED.name())) {
                    return 1;
                }
                if (e1.getCurrState().getName().equals(MState.State.NORMAL.name())
                        && !e2.getCurrState().getName().equals(MState.State.NORMAL.name())) {
                    return -1;
                }
                if (!e1.getCurrState().getName().equals(MState.State.NORMAL.name())
                        && e2.getCurrState().getName().equals(MState.State.NORMAL.name())) {
                    return 1;
                }
                // Event sources are cast to FaultDetector, so only fault detector events may be
                // sorted.
                FaultDetector fd1 = (FaultDetector) e1.getSource();
                FaultDetector fd2 = (FaultDetector) e2.getSource();
                if (fd1.getLevel().ordinal() < fd2.getLevel().ordinal()) {
                    return -1;
                } else if (fd1.getLevel().ordinal() > fd2.getLevel().ordinal()) {
                    return 1;
                }
                return 0;
            }
        });
        return new ArrayList<T>(events);
    }

    /**
     * Gets the required pass data type.
     * @param inSigType Input signal type.
     * @return The pass data type.
     */
    public static PassDataType getRequiredPassDataType(Class<?> inSigType) {
        Class<?>[] inSigTypes = new Class[1];
        inSigTypes[0] = inSigType;
        return getRequiredPassDataType(inSigTypes);
    }

    /**
     * Gets the required pass data type.
     * @param inSigTypes Input signal types.
     * @return The pass data type.
     */
    public static PassDataType getRequiredPassDataType(Class<?>[] inSigTypes) {
        // PRED_RES wins: one predicted or residual type anywhere gives PRED_RES, and only observed
        // types give OBS. An empty array or no matching type gives null. Example: ObservedSignal
        // with ResidualSignal gives PRED_RES. Classes are compared exactly, so subclasses do not
        // match.
        PassDataType passDataType = null;
        for (int i = 0; i < inSigTypes.length; i++) {
            if (inSigTypes[i] == ObservedSignal.class) {
                if (passDataType == null) {
                    passDataType = PassDataType.OBS;
                }
            } else if (inSigTypes[i] == PredictedSignal.class || inSigTypes[i] == ResidualSignal.class) {
                passDataType = PassDataType.PRED_RES;
            }
        }
        return passDataType;
    }

    /**
     * The copyCalibData operation copies last calibration data and reduced data.
     * The phase signals (observations, and predictions and residuals if available) are copied over.
     *
     * @param src CalibrationDataStorage.
     * @param dest CalibrationDataStorage
     * @exception DStoreException An exception.
     */
    public void copyCalibData(CalibrationDataStorage src, CalibrationDataStorage dest) throws DStoreException {
        CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, this);

        ArrayList<String> sigs = new ArrayList<String>();
        DataStatisticBase stat = null;
        int pindx = -1;
        int rindx = -1;
        DataPoint pt = null;

        // Column layout for reading: observed signals first, then predicted signals, then residual
        // signals. Predicted and residual signals are included only when the source holds values
        // for them. Example: 3 observed, 2 predicted with values and no residuals with values
        // gives pindx 3 and rindx 5 with 5 columns, so res is null.
        for (Namable n : corrModel.getObsSignalManager().getElements()) {
            sigs.add(n.getName());
        }
        pindx = sigs.size();

        for (Namable n : getPredModelManager().getPredSignalOrder()) {
            try {
                stat = src.getLastCalibrationStats(n.getName());
                // A signal whose statistics cannot be read is left out of the columns.
                if (stat.getNumVals() > 0) {
                    sigs.add(n.getName());
                }
            } catch (DStoreException e) {
            }
        }
        rindx = sigs.size();

        for (Namable n : getPredModelManager().getResSignalOrder()) {
            try {
                stat = src.getLastCalibrationStats(n.getName());
                if (stat.getNumVals() > 0) {
                    sigs.add(n.getName());
                }
            } catch (DStoreException e) {
            }
        }

        dest.startWritingLastCalibrationData();
        // The same obs, pred and res objects are refilled for every row before being stored.
        DataPoint obs = new DataPoint(pindx);
        // pred is null when no predicted column was added; res is null when no residual column was
        // added.
        DataPoint pred = (pindx == rindx) ? null : new DataPoint(rindx - pindx);
        DataPoint res = (rindx == sigs.size()) ? null : new DataPoint(sigs.size() - rindx);
        try {
            src.startReadingLastCalibrationData(sigs);
            try {
                while (!src.isEndOfLastCalibrationData()) {
                    pt =  src.getNextLastCalibrationDataPoint();
                    obs.setTime(pt.getTime());
                    System.arraycopy(pt.getVals(), 0, obs.getVals(), 0, pindx);
                    if (pred != null) {
                        pred.setTime(pt.getTime());
                        System.arraycopy(pt.getVals(), pindx, pred.getVals(), 0, pred.getNumVals());
                    }
                    if (res != null) {
                        res.setTime(pt.getTime());
                        System.arraycopy(pt.getVals(), rindx, res.getVals(), 0, res.getNumVals());
                    }
                    dest.storeLastCalibrationData(obs, pred, res);
                }
            } finally {
                src.stopReadingLastCalibrationData();
            }
        } finally {
            dest.stopWritingLastCalibrationData();
        }

        // The layout is rebuilt from the reduced data statistics, which can hold different
        // predicted or residual columns than the last calibration data.
        sigs.clear();
        for (Namable n : corrModel.getObsSignalManager().getElements()) {
            sigs.add(n.getName());
        }
        pindx = sigs.size();

        for (Namable n : getPredModelManager().getPredSignalOrder()) {
            try {
                stat = src.getReducedDataStats(n.getName());
                if (stat.getNumVals() > 0) {
                    sigs.add(n.getName());
                }
            } catch (DStoreException e) {
            }
        }
        rindx = sigs.size();

        for (Namable n : getPredModelManager().getResSignalOrder()) {
            try {
                stat = src.getReducedDataStats(n.getName());
                if (stat.getNumVals() > 0) {
                    sigs.add(n.getName());
                }
            } catch (DStoreException e) {
            }
        }

        dest.startWritingReducedData();
        obs = new DataPoint(pindx);
        pred = (pindx == rindx) ? null : new DataPoint(rindx - pindx);
        res = (rindx == sigs.size()) ? null : new DataPoint(sigs.size() - rindx);
        try {
            src.startReadingReducedData(sigs);
            try {
                while (!src.isEndOfReducedData()) {
                    pt =  src.getNextReducedDataPoint();
                    obs.setTime(pt.getTime());
                    System.arraycopy(pt.getVals(), 0, obs.getVals(), 0, pindx);
                    if (pred != null) {
                        pred.setTime(pt.getTime());
                        System.arraycopy(pt.getVals(), pindx, pred.getVals(), 0, pred.getNumVals());
                    }
                    if (res != null) {
                        res.setTime(pt.getTime());
                        System.arraycopy(pt.getVals(), rindx, res.getVals(), 0, res.getNumVals());
                    }
                    dest.storeReducedData(obs, pred, res);
                }
            } finally {
                src.stopReadingReducedData();
            }
        } finally {
            dest.stopWritingReducedData();
        }
    }

    /**
     * Getter for phase data store.
     *
     * @return the phaseDataStorage
     */
    public DataStorage getPhaseDataStorage() {
        return phaseDataStorage;
    }
}
