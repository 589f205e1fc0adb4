package com.solralia.project.model;

import com.solralia.core.BoundParamPrognosticModel;
import com.solralia.core.Calibration;
import com.solralia.core.CalibrationException;
import com.solralia.core.DataStatistic;
import com.solralia.core.EncodingFormatter;
import com.solralia.core.FaultDetector;
import com.solralia.core.FaultEvent;
import com.solralia.core.GMTTranslator;
import com.solralia.core.MEvent;
import com.solralia.core.MState;
import com.solralia.core.ManagerException;
import com.solralia.core.PHMException;
import com.solralia.core.Pluggable;
import com.solralia.core.PredictedSignal;
import com.solralia.core.PredictiveModel;
import com.solralia.core.PrognosticModel;
import com.solralia.core.RULDescriptor;
import com.solralia.core.RULSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataReader;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStorage;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.FaultEventStorage;
import com.solralia.core.datastore.PrognosticsDataStorage;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseUtil;
import com.solralia.licensing.LicensingException;
import com.solralia.model.AppException;
import com.solralia.model.ElapsedTimeValueAccessor;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.FaultValueAccessor;
import com.solralia.model.ObservedValueAccessor;
import com.solralia.model.PredictedValueAccessor;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RULFaultDetectorManager;
import com.solralia.model.RULSignalManager;
import com.solralia.model.ResidualValueAccessor;
import com.solralia.model.RunPHM;
import com.solralia.model.StaticDataFilterManager;
import com.solralia.model.ValueAccessor;
import com.solralia.project.bnet.BNet;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.DecisionNodeManager;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.gui.MComponent;
import com.solralia.project.gui.StateDisplay;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.project.utils.Manager;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.utils.Message;
import com.solralia.utils.NamableComparator;
import com.solralia.utils.NameChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * This class is a manager that keeps track of all prognostic model elements. 
 */

public class PrognosticModelManager extends Manager<PrognosticModel> implements ProjectAccessingListener, 
																				NameChangeListener
{

    /** ANY ABNORMAL constant**/
    public static final String TRIGGER_STATE_ALL = "ANY ABNORMAL";

    private static final Logger log = Logger.getLogger(PrognosticModelManager.class.getName());

    private transient EncodingFormatter tFormatter = null;
    /**
     * Refreshed from project settings at each monitoring start.
     */
    private transient boolean displayWarnings = true;
    private transient boolean displayAlarms = true;
    
    // these maps hold the calibration datasets for each prognostic model
    // the sub map is a map of prognostic models to the failure usage times
    private TreeMap<OfflineDataSet, HashMap<PrognosticModel, Object>> progTrainingDataSets 
        = new TreeMap<OfflineDataSet, HashMap<PrognosticModel, Object>>();
    
    // these two maps hold the decision nodes/fault detectors used as strobes for each prognostic model
    private HashMap<PrognosticModel, ArrayList<Object>> progModelTriggers 
        = new HashMap<PrognosticModel, ArrayList<Object>>();
    private HashMap<PrognosticModel, HashMap<Object, String>> progModelTriggerStates 
        = new HashMap<PrognosticModel, HashMap<Object,String>>();
    
    // array parallel to getElements(); element i is true if getElements().get(i) is triggered for the first time
    private transient boolean[] resetProgModels = null;	
    
    // array parallel to getElements(); element i is true if getElements().get(i) was triggered this time step, false otherwise
    private transient boolean[] triggeredProgModels = null;
    
    // holds a list of progModels calibrated on the current dataset
    private transient ArrayList<PrognosticModel> calibProgModels = null;
    
    // flag is true if in calibration
    private transient boolean calibrating = false;
    
    /**
     * Per data set, the model's usage signal value at its first trigger during calibration.
     */
    private HashMap<OfflineDataSet, HashMap<PrognosticModel, Object>> calibTriggerStartTimes 
        = new HashMap<OfflineDataSet, HashMap<PrognosticModel, Object>>();
    
    // flag is true if in validation
    private transient boolean validationInProcess = false;
    
    // holds associated RUL Signal Manager object
    private RULSignalManager RULSigManager;
    
    // holds managed fault detector manager object
    private RULFaultDetectorManager faultDetManager;
    
	// transient map holding data necessary for prognostic model
	private transient Message degradationData; 
	
	// transient structure holding RUL/EOL calculated on last time step
	private transient ArrayList<RULDescriptor> RULs;

	// map of value accessors for obtaining degradation signal objects
	private transient Map<String,ValueAccessor> valueAccessors; 
	
	// holds the currently active tree node
    private transient DefaultMutableTreeNode currTNode;
    
    // holds the current offline dataset
    private transient OfflineDataSet currOfflineDSet;
    
    // onlineDSet used to get obs names
    private transient OnlineDataSet currOnlineDSet;
    
    // holds the current latest displayed fault detector states
    private transient HashMap<FaultDetector, MState> displayedFaultStates;
    
    // holds the current latest assumed fault detector states
    private transient HashMap<FaultDetector, MState> assumedFaultStates;
    
    /** Holds the prognostics data storage object where the prognostics 
     * data would be stored
     */
    private transient PrognosticsDataStorage prognosticsDataStorage;
    
    /**
     * data statistics for testing prognostic models
     */
    private transient HashMap<Object, DataStatistic> testingDataStats;

    
    
	/**
	 * Default constructor.
	 */
	public PrognosticModelManager() {
		// This constructor leaves the RUL signal and fault detector managers null.
		super();
	}

	/**
	 * Constructor that initializes a parent object for the prognostic model manager.
	 * 
	 * @param parentIn The parent Object for the prognostic model manger.
	 */
	public PrognosticModelManager(Object parentIn) {
		super(parentIn);
		// Both sub-managers receive this manager as their parent.
		RULSigManager = new RULSignalManager(this);
		faultDetManager = new RULFaultDetectorManager(this);
	}
	
	/**
	 * Returns the {@link RULSignalManager} for this
	 * <code>PrognosticModelManager</code>
	 * 
	 * @return {@link RULSignalManager}
	 */
	public RULSignalManager getRULSigManager() {
        return RULSigManager;
    }

    /**
     * Sets the <code>RULSignalManager</code> for this
     * <code>PrognosticModelManager</code>
     * 
     * @param signalManager
     *            The {@link RULSignalManager} to set.
     */
    public void setRULSigManager(RULSignalManager signalManager) {
        RULSigManager = signalManager;
    }

    /**
     * Returns the {@link RULFaultDetectorManager} for this
     * <code>PrognosticModelManager</code>
     * 
     * @return {@link RULFaultDetectorManager}
     */
    public RULFaultDetectorManager getFaultDetManager() {
        return faultDetManager;
    }

    /**
     * Sets the <code>RULFaultDetectorManager</code> for this
     * <code>PrognosticModelManager</code>
     * 
     * @param faultDetManager
     *            The {@link RULFaultDetectorManager} to set.
     */
    public void setFaultDetManager(RULFaultDetectorManager faultDetManager) {
        this.faultDetManager = faultDetManager;
    }
    
    public void setProgTrainingDataSets(TreeMap<OfflineDataSet, HashMap<PrognosticModel, Object>> progTrainingDataSetsIn) {
        progTrainingDataSets = progTrainingDataSetsIn;
    }
       
    public TreeMap<OfflineDataSet, HashMap<PrognosticModel, Object>> getProgTrainingDataSets() {
        return progTrainingDataSets;
    }

    public void setProgModelTriggers(HashMap<PrognosticModel, ArrayList<Object>> triggers) {
        progModelTriggers = triggers;
    }
       
    public HashMap<PrognosticModel, ArrayList<Object>> getProgModelTriggers() {
        return progModelTriggers;
    }

    public void setProgModelTriggerStates(HashMap<PrognosticModel, HashMap<Object, String>> triggers) {
        progModelTriggerStates = triggers;
    }
            
    public HashMap<PrognosticModel, HashMap<Object,String>> getProgModelTriggerStates() {
        return progModelTriggerStates;
    }

	@Override
	public String toString() {
		return "Prognostic Models";
	}

    /**
     * Method to remove a prognostic model from this PrognosticModelManager 
     * object 
     * 
     * 
     * @param pm 
     *            The prognostic model to be removed from this 
     *            PrognosticModelManager object
     * 
     */
    @Override
    public synchronized boolean removeElement(PrognosticModel pm) {
        // Data sets and triggers are cleared even if the base removal did nothing, and true is
        // always returned.
        super.removeElement(pm);
        // if the prognostic model is removed, clear the training datasets
        // and triggers
        clearPrognosticCalibrationDataSets(pm);
        clearPrognosticTriggers(pm);
        return true;
    }

	@Override
	public MutableTreeNode getMutableTreeNode() {
        // The tree node is reused across calls; its children are rebuilt each time.
        if (currTNode == null) {
            currTNode = new DefaultMutableTreeNode(this);
        }
        else {
            currTNode.removeAllChildren();
        }
        ArrayList<PrognosticModel> progModels = getElements();
        // The element list is sorted by name before the child nodes are added.
        Collections.sort(progModels, new NamableComparator());
        for (PrognosticModel pm : progModels) {
            currTNode.add(new DefaultMutableTreeNode(pm));
        }
        // The fault detector subtree is shown only when there is at least one model.
        if (progModels.size() > 0) {
            currTNode.add(faultDetManager.getMutableTreeNode());
        }
		return currTNode;
	}
	
	/**
	 * This method will return a vector of the prognostic model associated with
	 * the given component.
	 * 
	 * @param component The component to check
	 * 
	 * @return The vector of prognostic models associated with the component.
	 */
	public ArrayList<PrognosticModel> getPrognosticModels(String component) {
		ArrayList<PrognosticModel> progModels = new ArrayList<PrognosticModel>();

		// A null component gives an empty list.
		if (component != null) {
			for (PrognosticModel progModel : getElements()) {
				if (component.equals(progModel.getAssociatedComponent())) {
					progModels.add(progModel);
				}
			}
		}

		progModels.trimToSize();
		return progModels;
	}
	
	public RULDescriptor getLatestRULEstimate(PrognosticModel progModel){
		if (RULs != null) {
			// RULs is parallel to getElements(), so the model's position is its RUL slot.
			int index = getElements().indexOf(progModel);
			return RULs.get(index);
		}
		return null;
	}

    public void train(DataPoint obsData, ProcessStatus pStatus) throws Exception {

        // Performance Note: this method gets called for a large number of data points
        // during the calibration phase, be sure to make any changes performance-aware

        Project model = UserToolkit.getParent(Project.class, this);
        // The current offline data set keys both the failure usage lookup and the trigger start
        // time map.
        OfflineDataSet dset = model.getOfflineDataSetManager().getCurrDataSet();
        setUpDegradationDataMessage(obsData, true);
        evaluateTriggers(true);
        // calibProgModels is null when calibration started with no current data set; then no model
        // is calibrated.
        if (calibProgModels != null) {
            for (int i = 0; i < getElementVector().size(); i++) {
                PrognosticModel progModel = getElementVector().get(i);
    
                // Only models that list the current data set for calibration are calibrated, and
                // only on steps where they are triggered.
                if (triggeredProgModels[i] && calibProgModels.contains(progModel)) {
                    // The message is shared by all models, so the failure usage and data set name
                    // are reset for each model before its calibrate call.
                    degradationData.setData("FAILURE_USAGE_MSG", 
                            getFailureUsage(dset, progModel));
                    degradationData.setData("DATASET_MSG", dset.getName());

					progModel.calibrate(degradationData);
					
                    // here add the time to the calibTriggerStartTimes, but only first time
                    if (resetProgModels[i]) {
                        HashMap<PrognosticModel, Object> map = calibTriggerStartTimes.get(dset);
                        if (map == null) {
                            map = new HashMap<PrognosticModel, Object>();
                            calibTriggerStartTimes.put(dset, map);
                        }
                        if (map.get(progModel) == null) {
                            map.put(progModel, degradationData.getData(progModel.getUsageSignal()));
                        }
                    }
                }
            }
        }
	}

    /**
     * The result is the largest pass count of any model, or 0 when there are no models.
     */
    public int getNumTrainingPasses() {
        ArrayList<PrognosticModel> progModels = getElements();
        int maxNumPasses= 0;
        for (int i = 0; i < progModels.size(); i++) {
			PrognosticModel progModel = progModels.get(i);
            maxNumPasses = Math.max(maxNumPasses, progModel.getNumCalibrationPasses());
        }
        return maxNumPasses;
    }

	public void startTraining(int passIndex, ProcessStatus pStatus) 
            throws Exception 
    {
        ArrayList<PrognosticModel> progModels = getElements();
        // The maps and accessors are built only on the first pass. Later passes reuse them and
        // only reset the accessors.
        if (passIndex == 0) {
            setUpTrainMaps();
        }
        resetAccessors();
        for (PrognosticModel progModel : progModels) {
            // Models that need no calibration passes are not started.
            if (progModel.getNumCalibrationPasses() == 0) {
                continue;
            }
            progModel.startCalibration(passIndex);
        }
	}
	
	public void stopTraining(int passIndex, ProcessStatus pStatus) 
            throws Exception 
    {
        ArrayList<PrognosticModel> progModels = getElements();
        for (PrognosticModel progModel : progModels) {
            // stopCalibration is called on every model. The calibrated check applies only on a
            // model's own last pass, so a model needing zero passes is never checked.
            progModel.stopCalibration(passIndex);
            if (passIndex == progModel.getNumCalibrationPasses() - 1) {
                if (!progModel.isCalibrated()) {
                    // Failing the last pass aborts with an exception. Models later in the list are
                    // then not stopped for this pass.
                    throw new Exception("Unable to calibrate prognostic model " 
                                        + progModel);
				}
				RunPHM.runphm.projectChanged(progModel);
			}
		}
	}

	/**
	 * Are all prognostic models calibrated?
	 * 
	 * @return true if every prognostic model is calibrated
	 */
	public boolean isCalibrated() {
		for (PrognosticModel progModel : getElements()) {
			if (!progModel.isCalibrated()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the reason the prognostic models are not calibrated
	 * 
	 * @return The reason as a string.
	 */
	public String getReasonNotCalibrated(){
		StringBuilder buff = new StringBuilder();
		for(PrognosticModel progModel: getElements()){
			if(progModel.getNumCalibrationPasses() > 0 &&
                    !progModel.isCalibrated()){
                buff.append(progModel.getName()).append(
                    " prognostic model not calibrated.\n");
			}
		}
		return buff.toString();
	}
	
	/**
	 * Method that will display any values obtained in train.
	 */
	public void displayValues(){
	    for (RULSignal sig : getRULSigManager().getElementVector()) {
	        // trasnfer over the latest RUL values from the RULs array to the RUL Signal
	        RULDescriptor r = getLatestRULEstimate(sig.getPrognosticModel());
	        if (r != null) {
	            sig.displayValue(r);
	        }
	    }
	    
	    // also possibly display (or create state on screen)
        // any RUL Fault events by going through the latest state on the
        // fault detectors and getting relevant data
        ArrayList<FaultEvent> events = faultDetManager.getLastEvents();
        // Events are replayed in sorted order so that abnormal states are drawn last.
        for (FaultEvent event : sortEvents(events)) {
            
            FaultDetector faultDet = (FaultDetector)event.getSource();
            Signal sig = faultDet.getInputSignal();
            
            // displayValues replays the last detected events for display only. It runs no
            // detection and leaves displayedFaultStates as it was.
            if (event.getCurrState().getName().equals("" + MState.State.UNDECIDED)) {
                // do nothing
            }
            else {
                MState displayedFaultState = displayedFaultStates.get(faultDet);
                FaultDetector.Level level = faultDet.getLevel();

                // nobody else last displayed
                if (displayedFaultState == null) {
                    
                    if (event.getCurrState().getName().equals("" + MState.State.NORMAL)) {
                        // do nothing
                    }
                    else {
                        switch (level) {
                            case WARNING:
                                if (displayWarnings) {
                                    sig.displayState(StateDisplay.State.WARNING);
                                }
                                break;
                            case ALARM:
                            default:
                                if (displayAlarms) {
                                    sig.displayState(StateDisplay.State.ALARMING);
                                }
                                break;
                        }
                    }
                }
                
                // someone else last displayed
                else {
    
                    if (event.getCurrState().getName().equals(displayedFaultState.getName())) {
                        // this state was displayed last time - no need to redisplay
                    }
                    else {
                        if (event.getCurrState().getName().equals("" + MState.State.NORMAL)) {
                            if (displayAlarms || displayWarnings) {
                                sig.displayState(StateDisplay.State.NORMAL);
                            }
                        }
                        else {
                            switch (level) {
                                case WARNING:
                                    if (displayWarnings) {
                                        sig.displayState(StateDisplay.State.WARNING);
                                    }
                                    break;
                                case ALARM:
                                default:
                                    if (displayAlarms) {
                                        sig.displayState(StateDisplay.State.ALARMING);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }
	}
	
	/**
	 * Method that will prognose.
	 */
	public void prognose(DataPoint obsData, ProcessStatus pStatus, boolean simulateEnabled, 
	    boolean detectEnabled, boolean displayEnabled, boolean callForPlot) throws Exception{
	    
	    // Performance Note: this method gets called for a large number of data points
	    // during the validation phase, and for every data point during the regular
	    // monitoring phase, careful to make any changes performance-aware
	    
	    evaluateTriggers(detectEnabled);
		
		//  update time or any other data accessor necessary for calibration from values
        setUpDegradationDataMessage(obsData, detectEnabled);
		
		// calling prognose() on all RUL models
		
        for (int i = 0; i < getElementVector().size(); i++) {
		
		    PrognosticModel progModel = getElementVector().get(i);
            
            // restart all models with the reset flag
            if (resetProgModels[i]) {
                progModel.restart();
            }
            
            if (triggeredProgModels[i]) {
                RULDescriptor rul = progModel.prognose(degradationData);
			    // A null estimate keeps the previous RUL for this model instead of clearing it.
			    if (rul != null) {
			        // RULs must already hold one entry per model. setUpMonitorMaps pads it with
			        // nulls, so set() has a slot to replace.
			        RULs.set(i, rul);
			    }
		    }
            // An untriggered model always ends the step with a null RUL, which is written as NaN
            // further down.
            if (!triggeredProgModels[i]) {
                RULs.set(i, null);
            }
		}
		
		if (displayEnabled) {
		// transfer over the latest RUL values from the RULs array to the RUl Signal
    		for (RULSignal sig : getRULSigManager().getElementVector()) {
    		    RULDescriptor r = getLatestRULEstimate(sig.getPrognosticModel());
    			sig.displayValue(r);
    		}
		}
		
		// call the fault detectors on the latest state
		if (detectEnabled) {
            
            // for the fault event detectors to do their job we need to construct a
		    // datapoint with rul values for all the rul signals
            DataPoint RULpt = new DataPoint(RULs.size());
            RULpt.setTime(obsData.getTime()); // if we call for plot or display, need the time
            for (int i = 0; i < RULs.size(); i++) {
                // A null entry is passed as is, for a model that is not triggered or has not yet
                // produced an estimate.
                RULpt.setVal(RULs.get(i), i);
            }
            ArrayList<FaultEvent> events = faultDetManager.detect(RULpt);
            
            // only record the events in assumedFaultState, 
            // don't record the NORMAL/UNDECIDEDs for clarity
            for (FaultEvent event : events) {
                
                FaultDetector faultDet = (FaultDetector)event.getSource();
                if (event.getCurrState().getName().equals("" + MState.State.UNDECIDED)) {
                    // do nothing
                }
                else {
                    // Only the first abnormal state creates an entry. Once an entry exists, every
                    // later decided state, NORMAL included, overwrites it.
                    MState assumedFaultState = assumedFaultStates.get(faultDet);

                    // nobody else last displayed
                    if (assumedFaultState == null) {
                        
                        if (event.getCurrState().getName().equals("" + MState.State.NORMAL)) {
                            // do nothing
                        }
                        else {
                            assumedFaultStates.put(faultDet, event.getCurrState());
                        }
                    }
                    
                    // someone else last displayed
                    else {
                        // but always update remember what it is
                        assumedFaultStates.put(faultDet, event.getCurrState());
                    }
                }
            }
            
            // following lines of code are not necessary except if we were displaying / generating error log entries
            if (displayEnabled || pStatus != null) {
                for (FaultEvent event : sortEvents(events)) {

                    FaultDetector faultDet = (FaultDetector)event.getSource();
                    Signal sig = faultDet.getInputSignal();

                    // The state is recorded as displayed for WARNING and ALARM even when the
                    // matching display flag is off. A NORMAL state is recorded only when at least
                    // one flag is on.
                    boolean eventDisplayed = false;
                    
                    if (event.getCurrState().getName().equals("" + MState.State.UNDECIDED)) {
                        // do nothing
                    }
                    else {
                        MState displayedFaultState = displayedFaultStates.get(faultDet);
                        FaultDetector.Level level = faultDet.getLevel();

                        // nobody else last displayed
                        if (displayedFaultState == null) {
                            
                            if (event.getCurrState().getName().equals("" + MState.State.NORMAL)) {
                                // do nothing
                            }
                            else {
                            
                                switch (level) {
                                    case WARNING:
                                        if (displayWarnings) {
                                            sig.displayState(StateDisplay.State.WARNING);
                                        }
                                        break;
                                    case ALARM:
                                    default:
                                        if (displayAlarms) {
                                            sig.displayState(StateDisplay.State.ALARMING);
                                        }
                                        break;
                                }
                                eventDisplayed = true;
                            }
                        }
                        
                        // someone else last displayed
                        else {
            
                            // A repeat of the last displayed state is skipped, so signals are
                            // redrawn only on a change of state.
                            if (event.getCurrState().getName().equals(displayedFaultState.getName())) {
                                // this state was displayed last time - no need to redisplay
                            }
                            else {
                                if (event.getCurrState().getName().equals("" + MState.State.NORMAL)) {
                                    if (displayAlarms || displayWarnings) {
                                        sig.displayState(StateDisplay.State.NORMAL);
                                        eventDisplayed = true;
                                    }
                                }
                                else {
                                    switch (level) {
                                        case WARNING:
                                            if (displayWarnings) {
                                                sig.displayState(StateDisplay.State.WARNING);
                                            }
                                            break;
                                        case ALARM:
                                        default:
                                            if (displayAlarms) {
                                                sig.displayState(StateDisplay.State.ALARMING);
                                            }
                                            break;
                                    }
                                    eventDisplayed = true;
                                }
                            }
                        }
                    }
                    
                    // remember what it is
                    if (eventDisplayed) {
                        displayedFaultStates.put(faultDet, event.getCurrState());
                        if (pStatus != null) {
                            // Warnings and any level other than ALARM are logged as WARNING
                            // messages.
                            pStatus.appendln(
                                faultDet.getLevel().equals(FaultDetector.Level.ALARM) ?
                                ProcessStatus.STATUS_MSG_TYPE.ALARM :
                                ProcessStatus.STATUS_MSG_TYPE.WARNING,
                                event.getTime(),
                                "Detected " + event + " (" +
                                    (event.getCurrState().getDescription() != null && 
                                    !event.getCurrState().getDescription().equals("") ?
                                    " " + event.getCurrState().getDescription() : "") +
                                ")");
                        }
                    }
                }
            }
		}
		
		Object[] rulVals = new Object[RULs.size()];
        double val = Double.NaN;
		Arrays.fill(rulVals, Double.NaN);
		// NaN marks a missing RUL, so the stored row always has one entry per model.
		for (int i = 0; i < RULs.size(); i++) {
            val = RULs.get(i) == null ? Double.NaN : RULs.get(i).getRUL();
            
            // if we are not simulating we also update the stats on the prognosed value
            if (!simulateEnabled && !callForPlot) {
                if (!Double.isNaN(val) && !Double.isInfinite(val)) {
                    getTestingStat(getRULSigManager().getRULSignal(getElementVector().get(i))).addVal(val);
                }
            }
            
			rulVals[i] = val;
		}

		// also store off the degradation signals test stats
		ArrayList<DegradationSignal> degSigs = UserToolkit.getParent(
		    Project.class, this).getDegSignalManager().getElements();
		Object[] degVals = new Object[degSigs.size()];
        val = Double.NaN;
		for (int i = 0; i < degSigs.size(); i++) {
			// Raw values are stored whatever their type, but only numbers feed the statistics.
			degVals[i] = degradationData.getData(degSigs.get(i).getName());
			if (degVals[i] != null && degVals[i] instanceof Number) {
				val = ((Number)degVals[i]).doubleValue();
                if (!simulateEnabled && !callForPlot) {
                    if (!Double.isNaN(val) && !Double.isInfinite(val)) {
                        getTestingStat(degSigs.get(i)).addVal(val);
                    }
                }
			}
		}

		// storing off the test data values
		if (prognosticsDataStorage != null) {

		    // A storage failure is reported at INFO and to the status, and is not rethrown, so
		    // prognosis continues without the stored row.
		    try {
                prognosticsDataStorage.storeData(
                    obsData.getTime(), // need the base time (in case its a cycle dset)
                    degVals, 
                    rulVals);
            } catch (Exception storageException) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error storing prognostics data. ").
                   append(UserToolkit.getDetailedErrorMessage(
                    storageException, UserToolkit.ERROR_DETAILS.CAUSE_TRACE));
                if (log.isLoggable(Level.INFO)) {
                    log.info(sb.toString());
                }
                if (pStatus != null) {
                    pStatus.append(ProcessStatus.STATUS_MSG_TYPE.INFO, 
                        sb.toString());
                }
            }
        }
	}
	
	/**
	 * Method that will return the current dataset.
	 * 
	 * @return the current dataset
	 */
	public DataSet<? extends DataReader> getCurrDataSet() {
	    // The offline data set takes precedence over the online one.
	    return currOfflineDSet != null ? currOfflineDSet : currOnlineDSet;
	}
	
	/**
     * This method will verify that the prognostic models are setup
     * correctly.
     * 
     * @exception VerifyException
     *                If there is an error in the model
     */
    @Override
    public void verify() throws VerifyException {

        ManagerException me = new ManagerException(this);
        
        // Every check runs and all failures are collected before one exception is thrown.
        try {
            super.verify();
        } 
        catch (Throwable t) {
            me.addException(t);
        }
        try {
            RULSigManager.verify();
        } 
        catch (Throwable t) {
            me.addException(t);
        }
        try {
            faultDetManager.verify();
        } 
        catch (Throwable t) {
            me.addException(t);
        }

        // A model that needs calibration must have at least one calibration data set.
        for (PrognosticModel pm : getElements()) {
            if (pm.getNumCalibrationPasses() > 0 &&
                getPrognosticCalibrationDataSets(pm).isEmpty()) {
                me.addException(new AppException(pm,
                    "Calibration data sets not defined"));
            }
        }

        if (me.isExceptionRaised()) {
            throw new VerifyException(this, me);
        }
    }

	@Override
	public void dataSetChanged() throws PHMException{
	    // Each step's failure is collected rather than thrown at once, so every later step still
	    // runs; all failures are thrown together at the end.
	    ManagerException me = new ManagerException(this);
		// The base data set handling is skipped while calibrating. The sub-managers and
		// changeDataSet still run.
		if(!calibrating)
		{
		    try {
	            super.dataSetChanged();
		    }
		    catch (Throwable t) {
                me.addException(t);
		    }
		}
        try {
            RULSigManager.dataSetChanged();
        }
        catch (Throwable t) {
            me.addException(t);
        }
        try {
            faultDetManager.dataSetChanged();
        }
        catch (Throwable t) {
            me.addException(t);
        }
        try {
            changeDataSet();
        }
        catch (Throwable t) {
            me.addException(t);
        }
            
		
		// if calibrating, inform the calibrated prognostic models that the dataset is changing
		if (calibrating) {
		    for (PrognosticModel pm: calibProgModels) {
		        try {
		            pm.dataSetChanged();
		        }
		        catch (Throwable t) {
		            me.addException(t);
		        }
		    }
		}
			
		// if calibrating, restart the phase fault detectors and reset the value accessors
		if(calibrating)
		{
		    // During calibration each new data set is a separate run. Phase fault detectors and
		    // accessors must start over so state does not carry across data sets.
		    Project mdl = UserToolkit.getParent(Project.class, this);
		    for (CorrelationModel cm : mdl.getCorrModelManager().getElements()) {
		        for (Phase p : cm.getPhaseManager().getEnabledPhases()) {
		            for (FaultDetector fd : p.getFaultDetManager().getElements()) {
		                fd.restart();
		            }
		        }
		    }
			resetAccessors();
			// The reset flags are cleared. Together with the triggered flags cleared in
			// changeDataSet, the first trigger on the new data set is seen as a rising edge.
			if(resetProgModels != null) {
				Arrays.fill(resetProgModels, false);
			}
		}
		if (me.isExceptionRaised()) {
		    throw me;
		}
	}

	@Override
	public void calibrationStarted() throws CalibrationException {
        
        ManagerException me = new ManagerException(this);
        try {
            super.calibrationStarted();
        } 
        catch (Throwable t) {
            me.addException(t);
        }
        try {
            RULSigManager.calibrationStarted();
        }
        catch (Throwable t) {
            me.addException(t);
        }
        try {
            faultDetManager.calibrationStarted();
        }
        catch (Throwable t) {
            me.addException(t);
        }
        
		// get time formatter for elapsed time signals
        Project model = UserToolkit.getParent(Project.class, this);
        if (tFormatter == null) {
            try {
                tFormatter = EncodingFormatter.newInstance(model.getProjectSettings().getGMTDateFormatName());
            }
            catch (Exception e) {
            }
        }
        for (ElapsedTimeSignal sig : model.getDegSignalManager().getElapsedTimeSignals()) {
            sig.resetDateTimeFormatter(tFormatter);
        }
        // Sub-manager failures abort here, before calibrating is set and before the flag arrays
        // exist.
        if (me.isExceptionRaised()) {
            throw new CalibrationException(this, me);
        }

		calibrating = true;
		// get the active dataset; the models to calibrate are only known once there is one
		OfflineDataSet dset = model.getOfflineDataSetManager().getCurrDataSet();
		// With no current data set, calibProgModels keeps its previous value, which is null after
		// calibrationStopped.
		if(dset != null)
		{
			calibProgModels = getCalibrationProgModels(dset);
		}
		resetProgModels = new boolean[getElements().size()];
		triggeredProgModels = new boolean[getElements().size()];
		Arrays.fill(resetProgModels, false);
		Arrays.fill(triggeredProgModels, false);
		// Start times are per calibration run; earlier runs are discarded.
		calibTriggerStartTimes = new HashMap<OfflineDataSet, HashMap<PrognosticModel, Object>>();
	}

	@Override
	public void calibrationStopped() throws CalibrationException {
        
        ManagerException me = new ManagerException(this);
		// The flag and model list are cleared before the sub-managers are told. A failure there
		// still leaves calibration marked as stopped.
		calibrating = false;
		calibProgModels = null;

        try {
            super.calibrationStopped();
        } 
        catch (Throwable t) {
            me.addException(t);
        }
        try {
            RULSigManager.calibrationStopped();
        } 
        catch (Throwable t) {
            me.addException(t);
        }
        try {
            faultDetManager.calibrationStopped();
        }
        catch (Throwable t) {
            me.addException(t);
        }
        resetProgModels = null;
		triggeredProgModels = null;
        
        if (me.isExceptionRaised()) {
            throw new CalibrationException(this, me);
        }
	}

    @Override
    public void monitoringStarted() throws PHMException {
        monitoringStarted(true, false);
    }


	public void monitoringStarted(boolean detectEnabled, boolean callForPlot) throws PHMException{
	    
	    ManagerException me = new ManagerException(this);

	    try {
	        super.monitoringStarted();
		}
	    catch (Throwable t) {
            me.addException(t);
		}
	    try {
            RULSigManager.monitoringStarted();
	    }
        catch (Throwable t) {
            me.addException(t);
        }
	    try {
            faultDetManager.monitoringStarted();
	    }
	    catch (Throwable t) {
            me.addException(t);
        }
	    try {
	        setUpMonitorMaps();
	    }
        catch (Throwable t) {
            me.addException(t);
        }
	     
	    // On failure the method exits before the fault state maps and flag arrays are created.
	    // prognose needs both.
	    if (me.isExceptionRaised()) {
	        throw me;
	    }
	    
	    displayedFaultStates = new HashMap<FaultDetector, MState>();
	    assumedFaultStates = new HashMap<FaultDetector, MState>();

        resetProgModels = new boolean[getElements().size()];
        triggeredProgModels = new boolean[getElements().size()];
        Arrays.fill(resetProgModels, false);
        Arrays.fill(triggeredProgModels, false);
        
        Project model = UserToolkit.getParent(Project.class, this);
        displayWarnings = model.getProjectSettings().isDisplayWarnings();
        displayAlarms = model.getProjectSettings().isDisplayAlarms();
        
        if (tFormatter == null) {
            try {
                tFormatter = EncodingFormatter.newInstance(model.getProjectSettings().getGMTDateFormatName());
            }
            catch (Exception e) {
            }
        }
        // get time formatter for elapsed time signals
        for (ElapsedTimeSignal sig : model.getDegSignalManager().getElapsedTimeSignals()) {
            sig.resetDateTimeFormatter(tFormatter);
        }
        resetTestingStats();
        validationInProcess = true;
        // Any earlier storage is stopped and closed, and the field cleared, so
        // initWritingToStore opens a new storage.
        closeLeftOpen(prognosticsDataStorage, "prognostics data store", log);
        prognosticsDataStorage = null;
        initWritingToStore();
	}
	
    @Override
    public void monitoringStopped() throws PHMException {
        monitoringStopped(true, false);
    }

    public void monitoringStopped(boolean detectEnabled, boolean callForPlot) throws PHMException{
		
	    ManagerException me = new ManagerException(this);
	    
	    Project model = UserToolkit.getParent(Project.class, this);
	    DataStore dStore = model.getDataStore();        
	    validationInProcess = false;
	    // While the data store is suspending, the storage is neither stopped nor closed.
	    if (!dStore.isSuspending()) {
	        try {
                if (prognosticsDataStorage != null) {
                    prognosticsDataStorage.stopWritingData();
                    prognosticsDataStorage.close();
                    prognosticsDataStorage = null;
                }
            } 
	             
	        catch (Throwable t) {
	            me.addException(t);
            }
	    }
            
        try {
            super.monitoringStopped();
        } 
        catch (Throwable t) {
            me.addException(t);
        }
        try {
            RULSigManager.monitoringStopped();
        } 
        catch (Throwable t) {
            me.addException(t);
        }
        try {
            faultDetManager.monitoringStopped();
        }
        catch (Throwable t) {
            me.addException(t);
        }
        // These fields are null again once monitoring stops; only a new monitoringStarted makes
        // displayValues and prognose usable.
        displayedFaultStates = null;
        assumedFaultStates = null;
		resetProgModels = null;
		triggeredProgModels = null;
		
        if (me.isExceptionRaised()) {
            throw me;
        }
	}
		
	/**
	 * @see com.solralia.model.ProjectAccessingListener#projectChanged(java.lang.Object)
	 */
	@Override
	public void projectChanged(Object source) throws Exception {
		if (source instanceof DegradationSignalManager || source instanceof DegradationSignal) {
			Project sourceModel = UserToolkit.getParent(Project.class, source);
			Project model = UserToolkit.getParent(Project.class, this);
			if (sourceModel == null || sourceModel != model) {
				return;
			}
			DegradationSignalManager degSigMngr = UserToolkit.getParent(DegradationSignalManager.class, source);
			if (degSigMngr == null) {
				return;
			}
			
			for (DegradationSignal ds : degSigMngr.getElements()) {
			    // Registering on every signal each time makes sure signals added since the last
			    // change also report renames.
			    ds.setNameListener(this);
			}
			
			    ArrayList<PrognosticModel> removedProgModels = new ArrayList<PrognosticModel>();
				for (PrognosticModel p : getElements()) {
					boolean elmtChanged = false; // any changes necessary save in project, set to true
					boolean invalidateTraining = false;
					if (p instanceof BoundParamPrognosticModel) {
					 // this code makes sure that any deleted input signals are handled for future parameters
					    BoundParamPrognosticModel bp = (BoundParamPrognosticModel)p;
					    
					    boolean inSigChanged = false;
					    
					    // Bound-parameter models keep signals aligned by position with their
					    // parameter names. Slots below the parameter count are nulled rather than
					    // removed, and slots beyond it are removed.
					    if (bp.getNumCalibrationPasses() > 0) {
    					    ArrayList<String> oldInSigs = bp.getCalibrationDegradationSignals();
    					    ArrayList<String> inParams = bp.getCalibrationParamNames();
    					    
    					    ArrayList<String> newInSigs = new ArrayList<String>(oldInSigs);	
    					    int pindx = inParams.size();
    					    // Example: parameters [a, b] and signals [s1, s2, s3], with s1 and s3
    					    // deleted, give [null, s2, s3] after this loop and [null, s2] after
    					    // the next.
    					    for (int i = 0; i < oldInSigs.size() && i < pindx; i++) {
    							if (degSigMngr.getElement(oldInSigs.get(i)) == null) {
    							    newInSigs.set(i, null);
    								inSigChanged = true;
    							}
    						}
                            if (!invalidateTraining && source instanceof DegradationSignal) {
                                // Training is invalidated only when the signal that changed is one
                                // this model calibrates on.
                                invalidateTraining = oldInSigs.contains(((DegradationSignal) source).getName());
                            }
							for (int i = pindx; i < oldInSigs.size(); i++) {
								if (degSigMngr.getElement(oldInSigs.get(i)) == null) {
									newInSigs.remove(oldInSigs.get(i));
									inSigChanged = true;
								}
							}
					    
					        // A failure to set the new list is only logged at FINE. The model is
					        // still marked changed.
					        if (inSigChanged) {
					            try {
						            bp.setCalibrationDegradationSignals(newInSigs);
					            }
					            catch (Throwable t) {
					                if (log.isLoggable(Level.FINE)) {
                                        log.fine("Error setting input signals for prognostic model");
                                        log.fine(UserToolkit.getDetailedErrorMessage(t));
                                        log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                                    }					                
					            }
						        elmtChanged = true;
					        }
					    }
					    
					    // do the same for monitoring signals
					    ArrayList<String> oldInSigs = bp.getMonitoringDegradationSignals();
					    // inSigChanged still holds the result of the calibration check, so the
					    // monitoring list is written back whenever either list changed.
					    ArrayList<String> newInSigs = new ArrayList<String>();
					    newInSigs.addAll(oldInSigs);
					    ArrayList<String> inParams = bp.getMonitoringParamNames();
					    int pindx = inParams.size();
					    for (int i = 0; i < oldInSigs.size() && i < pindx; i++) {
							if (degSigMngr.getElement(oldInSigs.get(i)) == null) {
							    newInSigs.set(i, null);
								inSigChanged = true;
							}
						}
						for (int i = pindx; i < oldInSigs.size(); i++) {
							if (degSigMngr.getElement(oldInSigs.get(i)) == null) {
								newInSigs.remove(oldInSigs.get(i));
								inSigChanged = true;
							}
						}
					    
					    if (inSigChanged) {
					        try {
						        bp.setMonitoringDegradationSignals(newInSigs);
					        }
			                catch (Throwable t) {
		                        if (log.isLoggable(Level.FINE)) {
		                            log.fine("Error setting input signals for prognostic model");
		                            log.fine(UserToolkit.getDetailedErrorMessage(t));
		                            log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
		                        }                                               
			                }
					        elmtChanged = true;
					    }
					    
					    
					}
					else {
						boolean inSigChanged = false;
						ArrayList<String> oldInSigs = p.getCalibrationDegradationSignals();
						ArrayList<String> newInSigs = new ArrayList<String>(oldInSigs);
						// drop any input signals no longer present in the degradation signal manager
						for (int i = 0; i < oldInSigs.size(); i++) {
							if (degSigMngr.getElement(oldInSigs.get(i)) == null) {
								// remove takes a String here, so it drops the first entry equal to
								// the name and not an index.
								newInSigs.remove(oldInSigs.get(i));
								inSigChanged = true;
							}
						} 
                        if (!invalidateTraining && source instanceof DegradationSignal) {
                            invalidateTraining = oldInSigs.contains(((DegradationSignal) source).getName());
                        }
						if (inSigChanged) {
						    try {
							    p.setCalibrationDegradationSignals(newInSigs);
						    }
	                        catch (Throwable t) {
                                if (log.isLoggable(Level.FINE)) {
                                    log.fine("Error setting input signals for prognostic model");
                                    log.fine(UserToolkit.getDetailedErrorMessage(t));
                                    log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                                }                                   
	                        }					    
							elmtChanged = true;
						}
						
						// do the same for monitoring signals
						oldInSigs = p.getMonitoringDegradationSignals();
						// newInSigs is reused: cleared and refilled with the monitoring list.
						newInSigs.clear();
						newInSigs.addAll(oldInSigs);
						for (int i = 0; i < oldInSigs.size(); i++) {
							if (degSigMngr.getElement(oldInSigs.get(i)) == null) {
								newInSigs.remove(oldInSigs.get(i));
								inSigChanged = true;
							}
						}
						if (inSigChanged) {
						    try {
							    p.setMonitoringDegradationSignals(newInSigs);
						    }
	                        catch (Throwable t) {
                                if (log.isLoggable(Level.FINE)) {
                                    log.fine("Error setting input signals for prognostic model");
                                    log.fine(UserToolkit.getDetailedErrorMessage(t));
                                    log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                                }                                   
	                        }					    
							elmtChanged = true;
						}
					}
	
                    // Changing an elapsed time signal that a model calibrates on always
                    // invalidates that model's training.
                    if (source instanceof ElapsedTimeSignal &&
                        p.getNumCalibrationPasses() > 0 &&
                        p.getCalibrationDegradationSignals().contains(((DegradationSignal)source).getName())) {
                        invalidateTraining = true;
                    }
					
					if (invalidateTraining) {
						//changed in calibrate mode, so need to invalidate training
						p.invalidateCalibration();
					} 
					
					// RULs are reset after a model change, so no estimate computed under the old
					// setup is reported.
					if (invalidateTraining || elmtChanged) {
					    RunPHM.runphm.projectChanged(p);
						resetRULs();
					}
				}
				
				for (PrognosticModel pm : removedProgModels) {
				    removeElement(pm);
				}
		}
		else if (source instanceof PredictiveModel) {
			Project sourceModel = UserToolkit.getParent(Project.class, source);
			Project model = UserToolkit.getParent(Project.class, this);
			if (sourceModel == null || sourceModel != model) {
				return;
			}
			PredictiveModel pm = (PredictiveModel)source;
			for (PrognosticModel progModel : getElements()) {
				// we need to invalidate trainings if predictive model is being calibrated because the underlying model has changed
			    boolean invalidateTrain = false;
				// Only calibration signals are searched. A predicted or residual signal built on
				// the changed predictive model invalidates the model.
				for (String name : progModel.getCalibrationDegradationSignals()) {
					DegradationSignal sig = model.getDegSignalManager().getElement(name);
					if (sig instanceof CompositePredictedSignal) {
						for (PredictedSignal ps : ((CompositePredictedSignal)sig).getSignals()) {
							if (ps.getPredictiveModel() == pm) {
								invalidateTrain = true;
								break;
							}
						}
					}
					else if (sig instanceof CompositeResidualSignal) {
						for (ResidualSignal rs : ((CompositeResidualSignal)sig).getSignals()) {
							if (rs.getPredictiveModel() == pm) {
								invalidateTrain = true;
								break;
							}
						}
					}
					if (invalidateTrain) {
					    break;
					}
				}
				if (invalidateTrain) {
					progModel.invalidateCalibration();
					resetRULs();
				    RunPHM.runphm.projectChanged(progModel);
				}
			}
		}
		else if (source instanceof FaultDetector) {
			Project sourceModel = UserToolkit.getParent(Project.class, source);
			Project model = UserToolkit.getParent(Project.class, this);
			if (sourceModel == null || sourceModel != model) {
				return;
			}
			FaultDetector fd = (FaultDetector)source;
			// Detectors on RUL signals are this manager's own output and do not feed calibration,
			// so they cause no invalidation.
			if (fd.getInputSignal() instanceof RULSignal) {
			    // this fault detector belongs to prognostics
			    return;
			}
			for (PrognosticModel progModel : getElements()) {
				// we need to invalidate trainings if fault detector settings are modified or time series are modified because the some underlying model has changed
			    boolean invalidateTrain = false;
				for (String name : progModel.getCalibrationDegradationSignals()) {
					DegradationSignal sig = model.getDegSignalManager().getElement(name);
					if (sig instanceof CompositeFaultDetector) {
						if (((CompositeFaultDetector)sig).getFaultDetectors().contains(fd)) {
							invalidateTrain = true;
							break;
						}
					}
				}
				if (!invalidateTrain) {
					// A detector used as a trigger also invalidates calibration, since it decides
					// which steps are calibrated.
					invalidateTrain = getPrognosticTriggers(progModel).contains(fd);
				}
				if (invalidateTrain) {
					progModel.invalidateCalibration();
					resetRULs();
				    RunPHM.runphm.projectChanged(progModel);					
				}
			}
		}
        // !!!!!!!!!!!!!!! THIS CONDITION MUST ALWAYS BE BEFORE DATASETMANAGER 
        // AND DATASET !!!!!!!!!!!!!!!!!!
		else if (source instanceof StaticDataFilterManager || source instanceof StaticDataFilter) {
		    // whenever there's a change to the staticfilter we need to invalidate all calibrations!
		    // reason: static filters are used in degradation signal accessors - modified static filters result in the degradation signal being substantially modified as well - hence any prognostic models taking this as input need to be retrained
            for (PrognosticModel p : getElements()) {
                p.invalidateCalibration();
                RunPHM.runphm.projectChanged(p);
            } 
			resetRULs();
		} 
        else if (source instanceof OfflineDataSetManager || source instanceof OfflineDataSet) {
			OfflineDataSetManager offlineDSetMngr = source instanceof OfflineDataSetManager ? 
					(OfflineDataSetManager)source:
					UserToolkit.getParent(OfflineDataSetManager.class, source);
			// offlineDSet is null when the manager itself is the source, so only the empty-set and
			// missing-set tests apply then.
			OfflineDataSet offlineDSet = source instanceof OfflineDataSet ? (OfflineDataSet)source : null;
			
			boolean trainingObsolete = false;
            if (offlineDSetMngr != null) {
				ArrayList<OfflineDataSet> trainingDSets = new ArrayList<OfflineDataSet>();
				trainingDSets.addAll(progTrainingDataSets.keySet());
                // No training data sets at all, or a change to one of them, makes training
                // obsolete for every model.
                if (trainingDSets.size() < 1 || trainingDSets.contains(offlineDSet)) {
					// either training dataset is empty or it is itself being modified
					// either way training is obsolete!
                    trainingObsolete = true;
				}
				else {
					// The loop runs over a copy, so entries for data sets the manager no longer
					// holds can be removed from the map during it.
					for (OfflineDataSet dSet : trainingDSets) {
                        if (!offlineDSetMngr.contains(dSet)) {
							trainingObsolete = true;
							progTrainingDataSets.remove(dSet);
						}
					}
				}
			}
			if (trainingObsolete) {
				for (PrognosticModel progModel : getElements()) {
				    // Models that need no calibration are never invalidated here.
				    if (progModel.getNumCalibrationPasses() == 0) {
				        continue;
				    }
					if (progModel.isCalibrated()) {
	                    try {
                            progModel.invalidateCalibration();
                            RunPHM.runphm.projectChanged(progModel);	    
                        }
	                    catch (Throwable t) {
                            log.log(Level.FINE, "Error invalidating calibration for prognostic model : {0}\n{1}", 
                            new Object[] { 
                                UserToolkit.getDetailedErrorMessage(t),
                                UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE)});
                        }
					}
				}
			}
		}
		else if (source instanceof FaultDetectorManager) {
			FaultDetectorManager faultDetMngr = (FaultDetectorManager)source;
			ArrayList<FaultDetector> fds = faultDetMngr.getElements();
            // Any fault detector trigger not held by the sending manager is dropped. Decision node
            // triggers are left as they are.
            for (ArrayList<Object> triggers : progModelTriggers.values()) {
				Iterator<Object> triggersIter = triggers.iterator();
				while (triggersIter.hasNext()) {
					Object trigger = triggersIter.next();
					if (trigger instanceof FaultDetector) {
						if (!fds.contains((FaultDetector)trigger)) {
							triggersIter.remove();
						}
					} 
				}
			}
            // The stored trigger states are pruned in the same way, so the trigger list and state
            // map stay in step.
            for (HashMap<Object,String> fdStates : progModelTriggerStates.values()) {
				Iterator<Object> fdIter = fdStates.keySet().iterator();
				while (fdIter.hasNext()) {
					Object fd = fdIter.next();
					if (fd instanceof FaultDetector) {
						if (!fds.contains((FaultDetector)fd)) {
							fdIter.remove();
						}
					} 
				}
			}
		}
		else if (source instanceof DecisionNodeManager) {
		    DecisionNodeManager dnodeMngr = (DecisionNodeManager)source;
		    ArrayList<DecisionNode> dnodes = dnodeMngr.getElements();
            for (ArrayList<Object> triggers : progModelTriggers.values()) {
		        Iterator<Object> triggersIter = triggers.iterator();
		        while (triggersIter.hasNext()) {
		            Object trigger = triggersIter.next();
		            if (trigger instanceof DecisionNode) {
		                if (!dnodes.contains(trigger)) {
		                    triggersIter.remove();
		                }		                
		            }
		        }
		    }
            for (HashMap<Object,String> fdStates : progModelTriggerStates.values()) {
		        Iterator<Object> fdIter = fdStates.keySet().iterator();
		        while (fdIter.hasNext()) {
		            Object fd = fdIter.next();
		            if (fd instanceof DecisionNode) {
		                if (!dnodes.contains((DecisionNode)fd)) {
		                    fdIter.remove();
		                }
		            }
		        }
		    }
		}
		else if (source instanceof ComponentManager || source instanceof MComponent) {
			ComponentManager mngr = UserToolkit.getParent(ComponentManager.class, source);
			if (mngr != null) {
				boolean mngrChanged = false;
				Project proj = UserToolkit.getParent(Project.class, source);
				for (PrognosticModel pm : getElements()) {
					// Models whose associated component is gone are removed, along with their data
					// sets and triggers.
					if (proj.getCompManager().getElement(pm.getAssociatedComponent()) == null) {
						removeElement(pm);
						mngrChanged = true;
					}
				}
				if (mngrChanged) {
					RunPHM.runphm.projectChanged(this);
				}
			}
		}
		// otherwise don't care
	}

	@Override
	public void projectClosed(Project model) throws Exception {
		// nothing to do here yet
	}

	@Override
	public void projectOpened(Project model) throws Exception {
		// nothing to do here yet
	}

    /**
     * Method called by DegradationSignalManager whenever a name change occurs on 
     * any DegradationSignal managed by that manager.
     * 
     * @param oldName The old name of the modified signal.
     * @param newName The new name of the modified signal.
     * @param namedObject The signal which is changing names.
     * 
     * @see NameChangeListener#nameChanged(String, String, Object)
     */
    @Override
    public void nameChanged(String oldName, String newName, Object namedObject) {
        if (namedObject instanceof DegradationSignal) {
            // change the input signals used in the prognostic models, if need be
            for (PrognosticModel pm: getElements()) {
                
                boolean tChanged = false;
                boolean mChanged = false;
                
                // Calibration signals are renamed only for models that calibrate. Monitoring
                // signals are always renamed.
                if (pm.getNumCalibrationPasses() > 0) {
                    ArrayList<String> tsigs = pm.getCalibrationDegradationSignals();
                    int indx = tsigs.indexOf(oldName);
                    if (indx > -1) {
                        // Only the first occurrence of the old name is renamed.
                        tsigs.set(indx, newName);
                        tChanged = true;
                    }
                    if (tChanged) {
                        pm.setCalibrationDegradationSignals(tsigs);
                    }
                }
                
                ArrayList<String> msigs = pm.getMonitoringDegradationSignals();
                int indx = msigs.indexOf(oldName);
                if (indx > -1) {
                    msigs.set(indx, newName);
                    mChanged = true;
                }
                if (mChanged) {
                    pm.setMonitoringDegradationSignals(msigs);
                }
                if (tChanged || mChanged) {
                    // A failed change notice is ignored so the rename still reaches the remaining
                    // models.
                    try {
                        RunPHM.runphm.projectChanged(pm);
                    }
                    catch (Exception e) {
                        // nothing to do
                    }
                }
            }
        }
        // no other types needed, for now
    }


    /**
     * This method returns boolean if PredictiveModel is used in one of the 
     * calibration Degradation Signals of this PrognosticModelManager or not.
     * 
     * @param pm The {@link PredictiveModel} in concern.
     * 
     * @return true if {@link PredictiveModel} is used
     * 
     */
    public boolean isPredModelUsed(PredictiveModel pm) {
        Project model = UserToolkit.getParent(Project.class, this);
        Project sourceModel = UserToolkit.getParent(Project.class, pm);
        if (sourceModel != null && sourceModel == model) {
            for (PrognosticModel progModel : getElements()) {
                for (String name : progModel.getCalibrationDegradationSignals()) {
                    DegradationSignal sig = model.getDegSignalManager().getElement(name);
                    if (sig instanceof CompositePredictedSignal) {
                        for (PredictedSignal ps : ((CompositePredictedSignal)sig).getSignals()) {
                            if (ps.getPredictiveModel() == pm) {
                                return true;
                            }
                        }
                    }
                    else if (sig instanceof CompositeResidualSignal) {
                        for (ResidualSignal rs : ((CompositeResidualSignal)sig).getSignals()) {
                            if (rs.getPredictiveModel() == pm) {
                                return true;
                            }
                        }
                    }
                }
            }
        } else {
            return false;
        }
        return false;
    }
	
    /**
     * This method returns boolean if FaultDetector is used 
     * in one of the Degradation Signals of this PrognosticModelManager or not.
     * 
     * @param fd The {@link FaultDetector} in concern.
     * 
     * @return true if {@link FaultDetector} is used
     */
    public boolean isFaultDetectorUsed(FaultDetector fd) {
        Project model = UserToolkit.getParent(Project.class, this);
        Project sourceModel = UserToolkit.getParent(Project.class, fd);
        if (sourceModel != null && sourceModel == model) {
            for (PrognosticModel progModel : getElements()) {
                // Only models that need calibration count, both for their signals and for their
                // triggers.
                if (progModel.getNumCalibrationPasses() > 0) {
                    for (String name : progModel.getCalibrationDegradationSignals()) {
                        DegradationSignal sig = model.getDegSignalManager().getElement(name);
                        if (sig instanceof CompositeFaultDetector) {
                            if (((CompositeFaultDetector)sig).getFaultDetectors().contains(fd)) {
                                return true;
                            }
                        }
                    }
                    ArrayList<Object> triggers = progModelTriggers.get(progModel);
                    if (triggers != null && triggers.contains(fd)) {
                        return true;
                    }
                }
            }
        } else {
            return false;
        }
        return false;
    }

	/**
	 * This method will determine whether the given degradation 
     * signal is used in any calibration of models of this 
     * PrognosticModelManager
	 * 
	 * @param sig The {@link DegradationSignal} in concern.
	 * 
	 * @return True if the degradation signal is used in calibration of prognostic models.
	 */
	public boolean isDegSigUsedForCalibration(DegradationSignal sig) {
		for (PrognosticModel pm : getElements()) {
		    if (pm.getNumCalibrationPasses() > 0) {
	            if (pm.getCalibrationDegradationSignals().contains(sig.getName())) {
	                return true;
	            }
		    }
		}
		return false;
	}

	/**
	 * This method will get all degradation signals in this PrognosticModelManager
	 * to train model with.
	 * 
	 * @return The {@link ArrayList} of training {@link DegradationSignal}s.
	 */
	public ArrayList<DegradationSignal> getTrainingSignals() {
		ArrayList<DegradationSignal> trainSigs = new ArrayList<DegradationSignal>();
		
		ArrayList<String> tnames = new ArrayList<String>();
		for (PrognosticModel p : getElements()) {
			for (String name : p.getCalibrationDegradationSignals()) {
				// Names are de-duplicated and kept in first-seen order across models.
				if (!tnames.contains(name)) {
					tnames.add(name);
				}
			}
		}
		
		Project model = (Project)getParent();
		for (String tname : tnames) {
			trainSigs.add(model.getDegSignalManager().getElement(tname));			
		}
		trainSigs.trimToSize();
		return trainSigs;
	}
	
	/**
	 * This method will return all degradation signals that needs 
     * be monitored for the purpose of running prognosis. 
	 * 
	 * @return The {@link ArrayList} of monitoring {@link DegradationSignal}s.
	 */
	public ArrayList<DegradationSignal> getMonitoringSignals() {
		ArrayList<DegradationSignal> monitorSigs = new ArrayList<DegradationSignal>();
		
		ArrayList<String> tnames = new ArrayList<String>();
		for (PrognosticModel p : getElements()) {
			for (String name : p.getMonitoringDegradationSignals()) {
				if (!tnames.contains(name)) {
					tnames.add(name);
				}
			}
		}
		
		Project model = (Project)getParent();
		for (String tname : tnames) {
			monitorSigs.add(model.getDegSignalManager().getElement(tname));			
		}
		monitorSigs.trimToSize();
		return monitorSigs;
	}

	private void resetRULs(){
		// The capacity does not add entries; the list starts empty. setUpMonitorMaps pads it with
		// one null per model.
		RULs = new ArrayList<RULDescriptor>(getElements().size());

	}
		
	private void setUpTrainMaps() throws Exception{
		if(degradationData == null){
			degradationData = new Message();
		}
		degradationData.clearMessage();
		resetRULs();
		
		Project model = (Project)getParent();
		valueAccessors = new HashMap<String, ValueAccessor>();
		
		for (DegradationSignal dSig : model.getDegSignalManager().getElements()) {
			
			if (dSig instanceof CompositeObservedSignal) {
				ObservedValueAccessor accessor = new ObservedValueAccessor((CompositeObservedSignal)dSig);
	            // Observed accessors take the tag order from the offline manager when it is open,
	            // else from the online manager.
	            accessor.setInputTagOrder(model.getOfflineDataSetManager().isOpen() ? 
	                model.getOfflineDataSetManager().getObsTagOrder() :
	                model.getOnlineDataSetManager().getObsTagOrder());
				valueAccessors.put(dSig.getName(), accessor);
			}
			else if (dSig instanceof CompositePredictedSignal) {
				PredictedValueAccessor accessor = new PredictedValueAccessor((CompositePredictedSignal)dSig);
				valueAccessors.put(dSig.getName(), accessor);

			}
			else if (dSig instanceof CompositeResidualSignal) {
				ResidualValueAccessor accessor = new ResidualValueAccessor((CompositeResidualSignal)dSig);
				valueAccessors.put(dSig.getName(), accessor);
			}
			else if (dSig instanceof CompositeFaultDetector) {
				FaultValueAccessor accessor = new FaultValueAccessor((CompositeFaultDetector)dSig);
				valueAccessors.put(dSig.getName(), accessor);

			}
			else if (dSig instanceof ElapsedTimeSignal) {
				ElapsedTimeValueAccessor accessor = new ElapsedTimeValueAccessor((ElapsedTimeSignal)dSig);
				valueAccessors.put(dSig.getName(), accessor);
			}
			
		}
	}
	
	private void setUpMonitorMaps() throws PHMException{
		if(degradationData == null){
			degradationData = new Message();
		}
		degradationData.clearMessage();
		resetRULs();
        for (int i = 0; i < getElements().size(); i++) {
        	RULs.add(null);
        }
		valueAccessors = new HashMap<String, ValueAccessor>();
		ArrayList<RULSignal> rulSigOrder = new ArrayList<RULSignal>();
		Project model = (Project)getParent();
        for (PrognosticModel p : getElements()) {
            rulSigOrder.add(RULSigManager.getRULSignal(p));
        }
		
		for (DegradationSignal dSig : model.getDegSignalManager().getElements()) {
			
			if (dSig instanceof CompositeObservedSignal) {
				ObservedValueAccessor accessor = new ObservedValueAccessor((CompositeObservedSignal)dSig);
	            accessor.setInputTagOrder(
	                model.getOfflineDataSetManager().isOpen() ? 
	                model.getOfflineDataSetManager().getObsTagOrder() :
	                model.getOnlineDataSetManager().getObsTagOrder());
				valueAccessors.put(dSig.getName(), accessor);
			}
			else if (dSig instanceof CompositePredictedSignal) {
				PredictedValueAccessor accessor = new PredictedValueAccessor((CompositePredictedSignal)dSig);
				valueAccessors.put(dSig.getName(), accessor);

			}
			else if (dSig instanceof CompositeResidualSignal) {
				ResidualValueAccessor accessor = new ResidualValueAccessor((CompositeResidualSignal)dSig);
				valueAccessors.put(dSig.getName(), accessor);
			}
			else if (dSig instanceof CompositeFaultDetector) {
				FaultValueAccessor accessor = new FaultValueAccessor((CompositeFaultDetector)dSig);
				valueAccessors.put(dSig.getName(), accessor);

			}
			else if (dSig instanceof ElapsedTimeSignal) {
				ElapsedTimeValueAccessor accessor = new ElapsedTimeValueAccessor((ElapsedTimeSignal)dSig);
				valueAccessors.put(dSig.getName(), accessor);
			}
			
		}
		// setup the order of signal names to ensure that the fault detectors run correctly
		faultDetManager.setInputSignalOrder(rulSigOrder);
		resetAccessors();
	}
	
	private void setUpDegradationDataMessage(DataPoint obs, boolean detectEnabled){
		// TIME is the observation time converted from GMT, or null when there is no observation.
		degradationData.setData("TIME", obs != null ? 
		    convertTimeFromGMT(obs.getTime()) : null);
		
		for (String name : valueAccessors.keySet()) {
			ValueAccessor va = valueAccessors.get(name);
			
			if(va instanceof ObservedValueAccessor){
				((ObservedValueAccessor)va).setInputObs(obs);
			}
			else if(va instanceof ElapsedTimeValueAccessor){
				((ElapsedTimeValueAccessor)va).setInputObs(obs);
			}
			else if(va instanceof FaultValueAccessor){
			    // With detection off, fault accessors are not read and their entry keeps the
			    // previous value.
			    if (!detectEnabled) {
			        continue;
			    }
			}
			degradationData.setData(name, va != null ? va.getValue() : null);	
		}
	}
	
	private void resetAccessors(){
		for (String name : valueAccessors.keySet()) {
			ValueAccessor va = valueAccessors.get(name);
			// Only residual, predicted and observed accessors hold state to reset. Fault and
			// elapsed time accessors are left as they are.
			if(va instanceof ResidualValueAccessor){
				((ResidualValueAccessor)va).reset();
			}
			else if(va instanceof PredictedValueAccessor){
				((PredictedValueAccessor)va).reset();
			}
			else if(va instanceof ObservedValueAccessor){
				((ObservedValueAccessor)va).reset();
			}
		}
	}
	
    private Number convertTimeFromGMT(Long gmtTime) {
        if (gmtTime == null) {
            return null;
        }
        // The formatter is created on first use. A failure is ignored and the raw GMT time is
        // used.
        if (tFormatter == null) {
            Project model = UserToolkit.getParent(Project.class, this);
            if (model != null) {
                try {
                    tFormatter = EncodingFormatter.newInstance(model.getProjectSettings().getGMTDateFormatName());
                }
                catch (Exception e) {
                }
            }
        }
        if (tFormatter != null) {
            // The formatter must implement GMTTranslator for this cast to hold.
            Object obj = ((GMTTranslator)tFormatter).fromGMT(gmtTime);
            if (obj instanceof Number) {
                return (Number)obj;
            }
        }
        // The GMT time is returned unchanged when there is no formatter or when the result is not
        // a number.
        return gmtTime;
    }
    
	private void changeDataSet() throws Exception{
		
	    Project model = UserToolkit.getParent(Project.class, this);
		
		OfflineDataSetManager offlineDSetMngr = model.getOfflineDataSetManager();
		OfflineDataSet newOfflineDSet = offlineDSetMngr.getCurrDataSet();
		
		OnlineDataSetManager onlineDSetMngr = model.getOnlineDataSetManager();
		currOnlineDSet = onlineDSetMngr.getCurrDataSet();

		if (currOfflineDSet != newOfflineDSet) {
		    currOfflineDSet = newOfflineDSet;
		    // The set of models to calibrate depends on the data set, so it is rebuilt on every
		    // change.
		    if (calibrating) {
                calibProgModels = getCalibrationProgModels(currOfflineDSet);
                if (triggeredProgModels != null) {
                    // Clearing the triggered flags makes the first trigger on the new data set
                    // count as a first trigger.
                    Arrays.fill(triggeredProgModels, false);
                }
            }
		    // if not calibrating, that means that the dataset was changed in 
		    // the middle of prognosing (simulation mode)
            // we should reset the testing statistics (for results compilation)
		    if (!calibrating) {
		        // Outside calibration a change of data set restarts the testing statistics, so
		        // results are gathered per data set.
		        resetTestingStats();
		    }
		}
		
		// we need to recreate the storage (whether offline or online)
		if (validationInProcess) {
            initWritingToStore();
		}
	
	}
	
	private static<T extends MEvent> ArrayList<T> sortEvents(ArrayList<T> eventsIn) {
	    
	    // The events are copied, so the caller's list keeps its order.
	    ArrayList<T> events = new ArrayList<T>(eventsIn);
	    
        // Sorting is by time first. At equal times UNDECIDED events come first, then NORMAL, then
        // abnormal events by level ordinal. Abnormal states are therefore handled last, so their
        // display call is the final one for a signal.
        Collections.sort(events, new Comparator<T>() {
            @Override
            public int compare(T e1, T e2) {
                
                if (e1.getTime() < e2.getTime()) {
                    return -1;
                }
                else if (e1.getTime() > e2.getTime()) {
                    return 1;
                }
                else {
                    // Equal-time events from this manager have FaultDetector sources; the cast in
                    // the final tie-break relies on that.
                    if (e1.getCurrState().getName().equals(MState.State.UNDECIDED.name()) && 
                        !e2.getCurrState().getName().equals(MState.State.UNDECIDED.name())) {
                        return -1;
                    }
                    else if (!e1.getCurrState().getName().equals(MState.State.UNDECIDED.name()) && 
                        e2.getCurrState().getName().equals(MState.State.UNDECIDED.name())) {
                        return 1;
                    }
                    else {
                        if (e1.getCurrState().getName().equals(MState.State.NORMAL.name()) && 
                            !e2.getCurrState().getName().equals(MState.State.NORMAL.name())) {
                            return -1;
                        }
                        else if (!e1.getCurrState().getName().equals(MState.State.NORMAL.name()) && 
                            e2.getCurrState().getName().equals(MState.State.NORMAL.name())) {
                            return 1;
                        }
                        else {
                            FaultDetector fd1 = (FaultDetector)e1.getSource();
                            FaultDetector fd2 = (FaultDetector)e2.getSource();
                            
                            // then orders by alarm level
                            if (fd1.getLevel().ordinal() < fd2.getLevel().ordinal()) {
                                return -1;
                            }
                            else if (fd1.getLevel().ordinal() > fd2.getLevel().ordinal()) {
                                return 1;
                            }
                        }
                        return 0;
                    }
                }
            }
        });
	    
        return new ArrayList<T>(events);
	}
	
	/**
	 * This will return a list of the data sets that are used for calibration of
	 * the given prognostic model.
	 * 
	 * @param pm The prognostic model to be in concern.
	 * 
	 * @return list of Offline data sets.
	 */
	public ArrayList<OfflineDataSet> getPrognosticCalibrationDataSets(PrognosticModel pm) {
		ArrayList<OfflineDataSet> dSets = new ArrayList<OfflineDataSet>();
		// A data set is listed when its map has an entry for the model, even one with a null
		// failure usage.
		for (OfflineDataSet dset : progTrainingDataSets.keySet()) {
			if (progTrainingDataSets.get(dset).containsKey(pm)) {
				dSets.add(dset);
			}
		}
		return dSets;
	}
	
	private ArrayList<PrognosticModel>  getCalibrationProgModels(OfflineDataSet dset) {
		HashMap<PrognosticModel, Object> pmft = progTrainingDataSets.get(dset);
		ArrayList<PrognosticModel>  progModels = new ArrayList<PrognosticModel>();
		// No entry for the data set gives an empty list, so no model is calibrated on it.
		if (pmft != null) {
			Iterator<PrognosticModel> pmIter = pmft.keySet().iterator();
			while (pmIter.hasNext()) {
				progModels.add(pmIter.next());
			}
		}
		    
		return progModels;
	}
    
	/**
	 * This will return the failure usage time for the training data set of
	 * a prognostic model.
	 * 
	 * @param dset The data set to be in concern.
	 * @param pm The prognostic model to be in concern.
	 * 
	 * @return The failure usage, or null if none is set
	 */
    public Object getFailureUsage(OfflineDataSet dset, PrognosticModel pm) {
        HashMap<PrognosticModel, Object> pmft = progTrainingDataSets.get(dset);
		if (pmft != null) {
			return pmft.get(pm);
		}
		return null;
	}
    
    /**
     * Returns the fault state that should be associated with the specified 
     * trigger for the specified progModel.
     * 
     * @param pm The prognostic model to be in concern.
     * @param trigger A Decision instance
     * 
     * @return The fault state.
     */
    public String getTriggerState(PrognosticModel pm, Object trigger) 
    {
        HashMap<Object, String> triggers
            = progModelTriggerStates.get(pm);
        if (triggers != null) {
        	return triggers.get(trigger);
        }
        return null;
    }

	/**
	 * This method will add a data set that is used for calibration of a
	 * prognostic model along with the failure usage time.
	 * 
	 * @param pm 		 The prognostic model to be in concern.
	 * @param dset  	 Data set to be added to PrognosticModelManager.
	 * @param failUsage  The failure usage time.
	 */
    public synchronized void addPrognosticCalibrationDataSet(PrognosticModel pm, OfflineDataSet dset, Object failUsage) {
        HashMap<PrognosticModel, Object> pmft = progTrainingDataSets.get(dset);
        if (pmft == null) {
        	pmft = new HashMap<PrognosticModel, Object>();
        	progTrainingDataSets.put(dset,  pmft);
        }
        pmft.put(pm, failUsage);
    }
	
	/**
	 * This method will clear out all data sets used in the
	 * calibration of the prognostic model for this 
	 * PrognosticModelManager
	 * 
	 * @param pm The prognostic model to be in concern.
	 */
    public synchronized void clearPrognosticCalibrationDataSets(PrognosticModel pm) {
    	// used to remove training data from the prognostic training datasets
        ArrayList<OfflineDataSet> dSets = new ArrayList<OfflineDataSet>();
        // The keys are copied so empty data set entries can be removed during the loop.
        dSets.addAll(progTrainingDataSets.keySet());
        for (OfflineDataSet dset : dSets) {
            HashMap<PrognosticModel, Object> pmft = progTrainingDataSets.get(dset);
            pmft.remove(pm);
            if (pmft.isEmpty()) {
                progTrainingDataSets.remove(dset);
            }
        }
    }
    
    /**
     * This method will add a single trigger, e.g DecisionNode, 
     * that is used for calibration of a prognostic model.
     * 
     * @param pm  	 The prognostic model to be in concern.
     * @param dnode  The Decision node to be added.
     */
    public synchronized void addPrognosticTrigger(PrognosticModel pm, DecisionNode dnode) {
        addPrognosticTriggerObj(pm, dnode);
    }

    /**
     * This method will add a trigger, e.g FaultDetector, to the calibration of
     * a prognostic model.
     * 
     * @param pm The prognostic model to be in concern.
     * @param faultDet The Fault detector to be applied as a trigger
     */
    public synchronized void addPrognosticTrigger(PrognosticModel pm, FaultDetector faultDet) {
        addPrognosticTriggerObj(pm, faultDet);
    }
    
    /**
     * This method will get the entire list of BNodes/Fault Detectors 
     * used in training and predicting progModel.
     *
     * @param pm The prognostic model to be in concern.
     *
     * @return List of used trigger
     */
    public ArrayList<Object> getPrognosticTriggers(PrognosticModel pm) {
    	ArrayList<Object> triggers = new ArrayList<Object>();
        ArrayList<Object> pTriggers = progModelTriggers.get(pm);
        if (pTriggers != null) {
            // A copy is returned; changing it does not alter the stored triggers.
            triggers.addAll(pTriggers);
        }
        return triggers;
    }
    
    private synchronized void addPrognosticTriggerObj(PrognosticModel pm, Object triggerObj) {
        ArrayList<Object> triggers = progModelTriggers.get(pm);
        if (triggers == null) {
            triggers = new ArrayList<Object>();
            progModelTriggers.put(pm, triggers);
        }
        // The same trigger can be added more than once.
        triggers.add(triggerObj);
    }
    
    /**
     * This method will clear all the set triggers and trigger states associated to the 
     * prognostic model.
     * 
     * @param pm The prognostic model to be in concern.
     */
    public synchronized void clearPrognosticTriggers(PrognosticModel pm) {
        progModelTriggers.remove(pm);
        progModelTriggerStates.remove(pm);
    }
    
    /**
     * This method will add end state associated with a BNode trigger to a prognostic model trigger setup.
     * 
     * @param pm  		The prognostic model to be in concern.
     * @param dnode  	BNode associated with a new trigger state.
     * @param state 	The end state of the new trigger state. Note: the string state
     *               	must be valid for the underlying Bayesian Net node passed in.
     */
    public synchronized void addPrognosticTriggerState(PrognosticModel pm, DecisionNode dnode, String state) {
        addPrognosticTriggerStateObj(pm, dnode, state);
    }

    /**
     * This method will add an end state associated with a FaultDetector trigger 
     * to a prognostic model trigger setup.
     * 
     * @param pm        The prognostic model to be in concern.
     * @param faultDet  FaultDetector associated with a new 
     *                  trigger state.
     * @param state     The state to be added to the trigger 
     *                  states. Note: the string state must be 
     *                  valid for the underlying FaultDetector
     *                  passed in.
     */
    public synchronized void addPrognosticTriggerState(PrognosticModel pm, FaultDetector faultDet, String state) {
        addPrognosticTriggerStateObj(pm, faultDet, state);
    }

    /**
     * This method will get the usage value recorded the first time a prognostic
     * model was triggered during calibration on the given data set.
     * 
     * @param pm The prognostic model.
     * @param dSet The data set to get the calibration time for.
     * 
     * @return The usage value at the first trigger, or null.
     */
    public Object getFirstTriggerCalibration(PrognosticModel pm, OfflineDataSet dSet){
    	// Start times exist only once calibration has begun on the data set and the model has
    	// fired.
    	if (calibTriggerStartTimes == null) {
    		return null;
    	}
    	HashMap<PrognosticModel, Object> map = calibTriggerStartTimes.get(dSet);
    	if (map == null) {
    		return null;
    	}
        return map.get(pm);
    }

    private synchronized void addPrognosticTriggerStateObj(PrognosticModel pm, Object triggerObj, String state) {
        HashMap<Object,String> triggers = progModelTriggerStates.get(pm);
        if (triggers == null) {
            triggers = new HashMap<Object,String>();
            progModelTriggerStates.put(pm, triggers);
        }
        // Each trigger holds one state; a later call replaces the earlier one.
        triggers.put(triggerObj, state);
    }

	/**
	 * This method will evaluate the prognostic model triggers and set whether
	 * the information will be used in a calibration or prediction step.
	 */
	private void evaluateTriggers(boolean detectEnabled){
		int indx = 0;
		for(PrognosticModel pm: getElements()){
			boolean trig = isPrognosticModelTriggered(pm, detectEnabled);
			// The reset flag marks a rising edge: it is true only when the model is triggered now
			// but was not on the previous step. For the trigger sequence false, true, true, false,
			// true the reset flags are false, true, false, false, true.
			resetProgModels[indx] = trig && !triggeredProgModels[indx];
			// This must be stored after the reset flag is computed, because the reset test reads
			// the previous step's value from this same slot.
			triggeredProgModels[indx] = trig;
			indx++;
		}
	}

	/**
	 * This method will determin if a prognostic model is triggered by a
	 * decision node or fault detector.
	 * 
	 * @param pm The prognostic model.
	 * @param detectEnabled Whether detection is enabled.
	 * 
	 * @return Boolean value if the model is triggered or not.
	 */
    private boolean isPrognosticModelTriggered(PrognosticModel pm, boolean detectEnabled) {
        // A model with no triggers counts as always triggered, even when detection is disabled.
        ArrayList<Object> triggers = progModelTriggers.get(pm);
        if (triggers == null || triggers.isEmpty()) {
            return true;
        }
        HashMap<Object,String> triggerStates = progModelTriggerStates.get(pm);
        // When detection is disabled, a model that has triggers is never triggered.
        if (detectEnabled) {
            MState currSt = null;
            int disabledCnt = 0;
            for (Object trigger : triggers) {
                if (trigger instanceof FaultDetector) {
                    // a disabled fault detector gives no state; if all triggers are disabled the model counts as triggered
                    if (!((FaultDetector)trigger).isEnabled()) {
                        // The state is cleared so that a disabled detector never fires the trigger
                        // on its own.
                        currSt = null;
                        disabledCnt++;
                    }
                    else {
                        currSt = UserToolkit.getParent(FaultDetectorManager.class, trigger).
                            getCurrState((FaultDetector)trigger);
                    }
                }
                if (trigger instanceof DecisionNode) {
                    currSt = UserToolkit.getParent(BNet.class, trigger).
                    getCurrState((DecisionNode)trigger);
                }
    
                // A trigger that is neither a fault detector nor a decision node leaves currSt as
                // it was on the previous trigger.
                String currState = currSt == null ? null : currSt.getName();
                if (currState == null) {
                    continue;
                }
    
                // only abnormal states fire the trigger; NORMAL and UNDECIDED 
                // (the detector is still changing states) do not
                if (currState.equalsIgnoreCase(MState.State.NORMAL.toString()) ||
                        currState.equalsIgnoreCase(MState.State.UNDECIDED.toString())) {
                    continue;
                }
                // With no state map for the model, any abnormal state on any trigger fires it.
                if (triggerStates != null) {
                    String tState = triggerStates.get(trigger);
                    // A trigger with no stored state, or with TRIGGER_STATE_ALL, fires on any
                    // abnormal state.
                    if(tState == null || TRIGGER_STATE_ALL.equals(tState)){
                        return true;
                    }
                    // Otherwise the stored state must match the current state name, ignoring case.
                    if(tState.equalsIgnoreCase(currState)){
                        return true;
                    }
                }
                else {
                    return true;
                }
                
            }
            // Only disabled fault detectors add to this count. A list that holds any decision node
            // can therefore never reach this return.
            if (disabledCnt == triggers.size()) {
                return true;
            }
        }
        return false;
    }
    
    public DataStatistic getTestingStat(RULSignal rulSig) {
        return getTestingStatObj(rulSig);
    }
    
    public DataStatistic getTestingStat(DegradationSignal degSig) {
        return getTestingStatObj(degSig.getName());
    }
    
    public DataStatistic getTestingStat(String degSig) {
        return getTestingStatObj(degSig);
    }
    
    private DataStatistic getTestingStatObj(Object rulSig) {
        if (testingDataStats == null) {
            testingDataStats = new HashMap<Object, DataStatistic>();
        }
        // Statistics are created on demand. RUL signals are keyed by object and degradation
        // signals by name, so the String and DegradationSignal overloads share entries.
        DataStatistic stat = testingDataStats.get(rulSig);
        if (stat == null) {
            stat = new DataStatistic();
        }
        testingDataStats.put(rulSig, stat);
        return stat;
    }
    
    private void resetTestingStats() {
        if (testingDataStats == null) {
            testingDataStats = new HashMap<Object, DataStatistic>();
        }
        // Existing statistics are reset but their keys are kept.
        for (DataStatistic stat : testingDataStats.values()) {
            stat.reset();
        }
    }
    
    private void initWritingToStore() {
        DataSet<?> dSet = null;
        try {
            Project model = UserToolkit.getParent(Project.class, this);
            // The offline data set is preferred. With neither data set, nothing is opened.
            dSet = model.getOfflineDataSetManager().getCurrDataSet();
            if (dSet == null) {
                dSet = model.getOnlineDataSetManager().getCurrDataSet();
            }
            if (dSet == null) {
                return;
            }
            DataStore dStore = model.getDataStore();
            if (!dStore.isSuspending()) {
                if (prognosticsDataStorage != null) {
                    try {
                        prognosticsDataStorage.close();
                    } catch (DStoreException de) {
                        if (log.isLoggable(Level.WARNING)) {
                            log.warning("Unable to close prognostics data store for previous data set");
                            log.warning(UserToolkit.getDetailedErrorMessage(de));
                            log.warning(UserToolkit.getDetailedErrorMessage(de, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }                        
                    }
                }

                // only initialize if current version is active, not if we are stepping through versions
                prognosticsDataStorage = model.isLatest() ?             
                    newPrognosticsDataStoragePvt(model, dStore, dSet) : 
                    null;
                if (prognosticsDataStorage != null) {
                    prognosticsDataStorage.startWritingData();
                }
            }
        } catch (Exception ex) {
            // Errors are logged and not thrown, so monitoring goes on without storage.
            if (log.isLoggable(Level.SEVERE)) {
                log.log(Level.SEVERE, 
                    "Data Set {0}, unable to initialize dynamic calibration filter event store for writing {1}", 
                    new Object[] {
                        dSet, 
                        UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.CAUSE_TRACE)});
            }
        }
    }

    public PrognosticsDataStorage newPrognosticsDataStorage(DataSet<?> dSet) {
        try {
            Project model = UserToolkit.getParent(Project.class, this);
            // Any failure yields null instead of an exception.
            return newPrognosticsDataStoragePvt(model, model.getDataStore(), dSet);
        } catch (Throwable e) {
            // no op
        }
        return null;
    }

    private PrognosticsDataStorage newPrognosticsDataStoragePvt(Project model, 
        DataStore dStore, DataSet<?> dSet) 
    {
        try {
            // Storages are ensured first, since the store is looked up by data set name and model
            // identifier.
            model.ensureStoragesExist();
            return dStore.newPrognosticsDataStorage(
                dSet.getName(), 
                model.getIdentifier());
        } catch (Throwable e) {
            if (log.isLoggable(Level.WARNING)) {
                log.warning("Unable to create prognostics data storage");
                log.warning(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.CAUSE_TRACE));
            }
        }
        return null;
    }
    
    public void invalidateDataStoreForDSet(DataSet<?> dSet) throws PHMException {
        ManagerException me = new ManagerException(this);
        // Both deletions are tried even if the first fails; errors are collected and thrown
        // together.
        try {
            PrognosticsDataStorage pds = newPrognosticsDataStorage(dSet);
            if (pds != null) {
                pds.deleteData();
            }
        }
        catch (DStoreException de) {
            me.addException(de);
        }
        try {
            FaultEventStorage fes = getFaultDetManager().newFaultEventStorage(dSet);
            if (fes != null) {
                fes.deleteEvents();
            }
        }
        catch (DStoreException de) {
            me.addException(de);
        }
        if (me.isExceptionRaised()) {
            throw me;
        }
    }

    public DataStorage getPrognosticDataStorage() {
        return prognosticsDataStorage;
    }
 
	/**
	 * This method will create a new prognostic model depending on the type name passed in.
	 * 
	 * @param typeName  The model to be created will be the type of model specified by this typeName. 
     *                  
	 * @return The new prognostic model if properly configured.
	 * 
	 * @exception ClassNotFoundException
	 *                 The model does not exist in the model
	 *                 configuration directory.
	 * @exception InstantiationException
     * @exception IllegalAccessException 
     * 
     * @exception LicensingException
     *                 In case of any error validating License
	 */
	public static PrognosticModel newInstance(String typeName) throws ClassNotFoundException, 
	InstantiationException, IllegalAccessException, LicensingException {
	    
	    // licensing trialware check
	    if (LicenseManager.getLicenseManager().getLicense().isTrialware()) {
	        LicenseUtil.validatePluginForTrialware(typeName, Pluggable.getInbuiltTypes(Pluggable.PLUGINS.PROGMODEL), true);
	    }
	    
	    // strip anything after ':' from the type name
	    if (typeName.contains(":")) {
	        // Only the part before ':' names the type, trimmed; for example "ABC : x" becomes
	        // "ABC".
	        typeName = typeName.substring(0, typeName.indexOf(":")).trim();
	    }
	    
		// Lookup uses the upper-cased name, so type names are case-insensitive here.
		Class<?> clas = UserToolkit.getClass(PrognosticModel.PACKAGE, typeName.toUpperCase());
		PrognosticModel progModel = (PrognosticModel)clas.newInstance();
	    return progModel;
	}

	/**
	 * This method will return the directory of model types available.
	 * 
	 * @return directory of model types
	 */
    public static ArrayList<String> getTypeNames() {
        
        ArrayList<String> typeNames = UserToolkit.toUpper(UserToolkit.getDirNames(PrognosticModel.DIRECTORY));
        ArrayList<String> inBuiltTypeNames = 
            Pluggable.getInbuiltTypes(Pluggable.PLUGINS.PROGMODEL); 
        
        // add any new models that are available
        if (!LicenseManager.getLicenseManager().getLicense().isTrialware()) {
            for (String name : typeNames) {
                if (!inBuiltTypeNames.contains(name)) {
                    inBuiltTypeNames.add(name);
                }
            }
        }
        // remove those models that cannot be instantiated
        Iterator<String> iter = inBuiltTypeNames.iterator();
        while (iter.hasNext()) {
            String typeName = iter.next();
            try {
                PrognosticModel progModel = PrognosticModelManager.newInstance(typeName);
                if (progModel == null) {
                    throw new Exception();
                }
            }
            catch (Throwable t) {
                iter.remove();
            }
        }
        return inBuiltTypeNames;
    }
}
