/*
 * Keeps the predictive models of one correlation model and drives them through calibration,
 * monitoring and uncertainty analysis, turning each observation into flat rows of predictions and
 * residuals. setInputSignalOrder builds per-model index maps from the observed-signal order.
 * monitoringStarted sizes the output buffers from those maps, and predict reads both, so the maps
 * must be built first, and every per-model array is indexed in getElements() order. Training runs
 * either in one pass over a whole array of points, or as startTraining, train and stopTraining
 * repeated for each pass index. A fault-masking bit set, indexed by model position, chooses which
 * models feed predictions of alarming inputs back into themselves; it is realigned when models are
 * added or removed. projectChanged reacts to signal, dataset and filter edits by pruning inputs
 * and invalidating calibrations.
 */
package com.solralia.project.model;

import com.solralia.core.BoundParamPredictiveModel;
import com.solralia.core.Calibration;
import com.solralia.core.CalibrationException;
import com.solralia.core.ExampleBasedPredictiveModel;
import com.solralia.core.FaultMask;
import com.solralia.core.HybridParamPredictiveModel;
import com.solralia.core.ManagerException;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PHMException;
import com.solralia.core.Pluggable;
import com.solralia.core.PredictedSignal;
import com.solralia.core.PredictiveModel;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.UnboundParamPredictiveModel;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseUtil;
import com.solralia.licensing.LicensingException;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.StaticDataFilterManager;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.utils.Manager;
import com.solralia.project.utils.PersistentBitSet;
import com.solralia.utils.NamableComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import plugin.predmodel.Relation;

/**
 * Acts both as the container of the models and as a project listener, so edits elsewhere in the
 * project reach the models through projectChanged.
 */
public class PredictiveModelManager extends Manager<PredictiveModel> implements ProjectAccessingListener
{
    private static final Logger log = Logger.getLogger(PredictiveModelManager.class.getName());

    /**
     * Caps how many times predictions are fed back as inputs when masking; with 2 a masked model
     * is predicted at most three times per observation.
     */
    private static final int NUM_MASKED_FEEDBACKS = 2;

    /**
     * Total number of output values over all models, computed in monitoringStarted; it sizes
     * lastPrediction.
     */
    private transient int numPredVals = 0;
    /**
     * Number of outputs that match an observed signal, computed in monitoringStarted; it sizes
     * lastResidual.
     */
    private transient int numResVals = 0;
    
    // bit mask to indicate which predictive models have
    // fault masking enabled
    private PersistentBitSet errorMasking;
    
    /**
     * Holds the predicted signals that getPredSignalOrder looks up by their generated "_P" names;
     * the no-argument constructor leaves it null until the setter is used.
     */
    private PredictedSignalManager predSignalManager;
    /**
     * Holds the residual signals that getResSignalOrder and getExampleBasedModelResidualsArray
     * look up by their generated "_R" names.
     */
    private ResidualSignalManager resSignalManager;

    // The following parameters are only used while monitoring
    private transient int[][] inSigObsSigMaps;
    
    /** Output signal maps list, for each output signal, the index of the
      * corresponding input signal of the same predictive model. If an output
      * signal is not found among the input signals of the predictive model,
      * it is marked with a negative one.
      */
    private transient int[][] outSigInSigMaps;
    /**
     * Per model and per output stream, the index of the observed signal whose tag equals the
     * stream, or -1; only mapped outputs produce residuals.
     */
    private transient int[][] outSigObsSigMaps;

    /**
     * Rebuilt on every predict call and cleared when calibration or monitoring starts, so it may
     * be null before the first prediction.
     */
    private transient DataPoint lastPrediction;
    private transient DataPoint lastResidual;
    /**
     * One row per model, one slot per data stream, reused across predict calls; a null array means
     * monitoring is not running and predict refuses to run.
     */
    private transient Object[][] outputVals;
    
    // Indicates if the predictive models tied to the index numbers
    // have fault masking enabled by default; used when no explicit
    // error masking has been set
    private transient BitSet maskingPredModels;

    /**
     * One list per model of input-reduced observations kept for uncertainty analysis; these lists
     * exist only between startUA and stopUA.
     */
    private transient ArrayList<ArrayList<DataPoint>> uaTestStore;
    private transient ArrayList<ArrayList<DataPoint>> uaReducedTrainStore;

    /**
     * Lazily built caches of the signal orders, reset to null by every projectChanged call so the
     * next read rebuilds them.
     */
    private transient ArrayList<PredictedSignal> predSigOrder;
    private transient ArrayList<ResidualSignal> resSigOrder;
    /**
     * The tree node is kept and refilled on each getMutableTreeNode call, so any tree holding it
     * sees the new children.
     */
    private transient DefaultMutableTreeNode currTNode;
    
    /**
     * Leaves both signal managers null; callers must set them before verify, the lifecycle hooks
     * or the signal-order methods are used.
     */
    public PredictiveModelManager()
    {
        super();
    }
    
    /**
     * Creates fresh signal managers that point back to this manager as their parent.
     */
    public PredictiveModelManager(Object parentIn)
    {
        super(parentIn);
        predSignalManager = new PredictedSignalManager(this);
        resSignalManager = new ResidualSignalManager(this);
    }
    
    public void setPredSignalManager(PredictedSignalManager predSignalManagerIn)
    {
        predSignalManager = predSignalManagerIn;
    }
    
    public PredictedSignalManager getPredSignalManager()
    {
        return predSignalManager;
    }

    public void setResSignalManager(ResidualSignalManager resSignalManagerIn)
    {
        resSignalManager = resSignalManagerIn;
    }

    public ResidualSignalManager getResSignalManager()
    {
        return resSignalManager;
    }
    
    
    @Override
    public String toString()
    {
        return "Predictive Models";
    }
    
    /**
     * Builds the three index maps predict and training rely on. Inputs match observed signals by
     * identity, outputs match observed signals by tag equality, and outputs match inputs by tag.
     * Example: observed order [A,B,C], inputs [C,A], streams with tags A and D give
     * inSigObsSigMaps [2,0], outSigObsSigMaps [0,-1] and outSigInSigMaps [1,-1]. A null order
     * still allocates the outer arrays but leaves every row null.
     */
    public void setInputSignalOrder(ArrayList<ObservedSignal> obsSigOrderIn)
    {
        ArrayList<PredictiveModel> predModels = getElements();
        inSigObsSigMaps = new int[predModels.size()][];
        outSigObsSigMaps = new int[predModels.size()][];
        outSigInSigMaps = new int[predModels.size()][];
        // Returning here after allocation replaces any previous maps with rows of null, so stale
        // maps from an earlier order are never reused.
        if (obsSigOrderIn == null) return;
        
        for (int i = 0; i < predModels.size(); i++)
        {
            // Assign each input signal an index number
            PredictiveModel predModel = predModels.get(i);
            ArrayList<Signal> inSigs = predModel.getInputSignals();
            // A model with no input list gets an empty map, so it is given a zero-length input
            // point later.
            int[] maps = new int[inSigs != null ? inSigs.size() : 0];
            for (int j = 0; j < (inSigs != null ? inSigs.size() : 0); j++) 
            {
                // -1 marks an input absent from the observed order; the first match wins when an
                // observed signal appears twice.
                maps[j] = -1;
                for (int k = 0; k < obsSigOrderIn.size(); k++)
                {
                    if (inSigs.get(j) == obsSigOrderIn.get(k))
                    {
                        maps[j] = k;
                        break;
                    }
                }
            }
            inSigObsSigMaps[i] = maps;
            
            // Assign those output signals present in the input signals the
            // index number of the input signal, and indicate with a -1 those
            // not present
            ArrayList<DataStream> dStreams = predModel.getDataStreams();
            // Each output row is sized to the model's data streams, the same count
            // monitoringStarted uses for the model's output buffer.
            maps = new int[dStreams.size()];
            outSigInSigMaps[i] = new int[dStreams.size()];
            Arrays.fill(outSigInSigMaps[i], -1);
            for (int j = 0; j < dStreams.size(); j++) 
            {
                maps[j] = -1;
                for (int k = 0; k < obsSigOrderIn.size(); k++)
                {
                    if (dStreams.get(j).equals(obsSigOrderIn.get(k).getTag()))
                    {
                        maps[j] = k;
                        break;
                    }
                }

                // Find if the output signal is present in the input signals
                if (inSigs != null)
                {
                    // k counts positions in the input list, so the stored value is an input index,
                    // not an observed-signal index.
                    int k = 0;
                    Iterator<Signal> iter = inSigs.iterator();
                    while (iter.hasNext())
                    {
                        Signal sig = iter.next();
                        if (sig.getTag().equals(dStreams.get(j)))
                        {
                            outSigInSigMaps[i][j] = k;
                            break;
                        }
                        
                        k++;
                    }
                }
            }
            outSigObsSigMaps[i] = maps;
        }
    }
    
    /**
     * Builds the order once by walking models and their streams in list order and keeping only the
     * predicted signals that exist under the name "correlationModel.model.stream_P". A copy is
     * returned so callers cannot change the cache. Without a parent correlation model the cached
     * empty list itself is returned.
     */
    public ArrayList<PredictedSignal> getPredSignalOrder()
    {
        if (predSigOrder == null)
        {
            predSigOrder = new ArrayList<PredictedSignal>();
            CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class,this);
            if (corrModel == null) return predSigOrder;
            
            Iterator<PredictiveModel> iter = getElements().iterator();
            while (iter.hasNext())
            {
                PredictiveModel predModel = iter.next();
                ArrayList<DataStream> dStreams = predModel.getDataStreams();
                Iterator<DataStream> dstreamiter = dStreams.iterator();
                while (dstreamiter.hasNext())
                {
                    DataStream dStream = dstreamiter.next();
                    String sigName = corrModel.getName()+"."+predModel.getName()+"."+dStream.getName()+"_P";
                    PredictedSignal predSig = predSignalManager.getElement(sigName);
                    if (predSig != null) predSigOrder.add(predSig);
                }
            }
        }
        return new ArrayList<PredictedSignal>(predSigOrder);
    }

    /**
     * Same walk as getPredSignalOrder, but for "_R" residual signals; models whose residual signal
     * is missing simply contribute nothing, so positions here can differ from stream positions.
     */
    public ArrayList<ResidualSignal> getResSignalOrder()
    {
        if (resSigOrder == null)
        {
            resSigOrder = new ArrayList<ResidualSignal>();
            CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class,this);
            if (corrModel == null) return resSigOrder;
        
            Iterator<PredictiveModel> iter = getElements().iterator();
            while (iter.hasNext())
            {
                PredictiveModel predModel = iter.next();
                ArrayList<DataStream> dStreams = predModel.getDataStreams();
                Iterator<DataStream> dstreamiter = dStreams.iterator();
                while (dstreamiter.hasNext())
                {
                    DataStream dStream = dstreamiter.next();
                    String sigName = corrModel.getName()+"."+predModel.getName()+"."+dStream.getName()+"_R";
                    ResidualSignal resSig = resSignalManager.getElement(sigName);
                    if (resSig != null) resSigOrder.add(resSig);
                }
            }
        }
        return new ArrayList<ResidualSignal>(resSigOrder);
    }

    //Return 2d array of minimum and maximum model's array offsets
    public int[][] getExampleBasedModelResidualsArray()
    {
    	// One row per residual signal: column 0 is 1 when the owning model is example-based and 0
    	// otherwise, and columns 1 and 2 are the start and end offsets of that model's residuals
    	// in the residual order. Example: an example-based model with two residuals followed by
    	// another model with one gives rows [1,0,2], [1,0,2] and [0,2,3].
    	int[][] groupMinMaxArray = new int[getResSignalOrder().size()][3];

        CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class,this);

        // Without a parent correlation model, the rows stay all zero.
        if (corrModel == null) return groupMinMaxArray;

        int indx = 0;
		int max = 0;
		
        Iterator<PredictiveModel> iter = getElements().iterator();
        while (iter.hasNext())
        {
            // min takes the running total before this model's residuals are counted, so each model
            // covers the half-open range from min to max.
            int min = max;
            PredictiveModel predModel = iter.next();

            boolean b = predModel instanceof ExampleBasedPredictiveModel;
            
            ArrayList<DataStream> dStreams = predModel.getDataStreams();
            // count the residual signals of this prediction model
           
            	Iterator<DataStream> dstreamiter = dStreams.iterator();
                while (dstreamiter.hasNext())
                {
                    DataStream dStream = dstreamiter.next();
                    String sigName = corrModel.getName()+"."+predModel.getName()+"."+dStream.getName()+"_R";
                    ResidualSignal resSig = resSignalManager.getElement(sigName);
                    if (resSig != null) {
                    	max++;
                    }
                }
                
                Iterator<DataStream> dstreamiter2 = dStreams.iterator();
                while (dstreamiter2.hasNext())
                {
                    DataStream dStream = dstreamiter2.next();
                    String sigName = corrModel.getName()+"."+predModel.getName()+"."+dStream.getName()+"_R";
                    ResidualSignal resSig = resSignalManager.getElement(sigName);
                    if (resSig != null) 
                    { 
                    	if (b) {
                    		groupMinMaxArray[indx][0] = 1;
                    	} else {
                    		groupMinMaxArray[indx][0] = 0;
                    	}
                    	groupMinMaxArray[indx][1] = min;
                    	groupMinMaxArray[indx][2] = max;
                    	indx++;
                    }
                }
            
        }
        
        return groupMinMaxArray;
    }
    
    public int[][] getInSigObsSigMaps()
    {
        return inSigObsSigMaps;
    }
    
	@Override
	public MutableTreeNode getMutableTreeNode()
	{
	    // The first call creates the node; later calls clear its children and rebuild them.
	    if (currTNode == null)
	    {
	        currTNode = new DefaultMutableTreeNode(this);
	    }
	    else
	    {
	        currTNode.removeAllChildren();
	    }

	    NamableComparator comp = new NamableComparator();
	    ArrayList<PredictiveModel> pms = new ArrayList<PredictiveModel>(); 
	    ArrayList<PredictiveModel> noTrainpms = new ArrayList<PredictiveModel>(); 
	    ArrayList<PredictiveModel> onePassTrainpms = new ArrayList<PredictiveModel>(); 
	    ArrayList<PredictiveModel> multiPassTrainpms = new ArrayList<PredictiveModel>();  
	    
	    // Groups the models into three groups: no calibration; one-pass calibration, which covers
	    // every Calibration model that is not multipass and every multipass-capable model that
	    // prefers another method; and models preferring MULTIPASS. Each group is sorted by name
	    // and the groups are shown in that order.
	    for (PredictiveModel e : this.getElementVector()) {
			if (e instanceof MultipassCalibration){
				
				// The preferred method is compared through its string form, so only a method named
				// MULTIPASS lands in the last group.
				if(((MultipassCalibration)e).getPreferredCalibrationMethod().toString().equals(MultipassCalibration.CalibrationMethod.MULTIPASS.toString())){
					multiPassTrainpms.add(e);
					continue;
				}
				onePassTrainpms.add(e);
				continue;
			}
			if (e instanceof Calibration) {
				onePassTrainpms.add(e);
				continue;
			}
			noTrainpms.add(e);
	    }
	    
		// Sort each group separately
		Collections.sort(noTrainpms,comp);
		Collections.sort(onePassTrainpms,comp);
		Collections.sort(multiPassTrainpms,comp);
		
		// Add each group in order
		pms.addAll(noTrainpms);
		pms.addAll(onePassTrainpms);
		pms.addAll(multiPassTrainpms);
		
	    for (PredictiveModel pm : pms)
	    {
	        currTNode.add(new DefaultMutableTreeNode(pm));
	    }
	    return currTNode;
	}
	
    /**
     * Opening and closing a project need no work here; only projectChanged reacts to edits.
     */
    @Override
    public void projectOpened(Project model) throws Exception
    {}
    
    @Override
    public void projectClosed(Project model) throws Exception
    {}
    
    /**
     * Reacts to edits of observed signals, offline datasets and static data filters and ignores
     * every other source. Missing input signals are pruned from models when observed signals
     * change, and calibrations are invalidated when the training data or the filters change. The
     * cached signal orders are reset before any check, so even an ignored source forces them to be
     * rebuilt.
     */
    @Override
    public void projectChanged(Object source) throws Exception
    {
        OfflineDataSetManager offlineDSetMngr = null;
        OfflineDataSet offlineDSet = null;
        ObservedSignalManager obsSigMngr = null;
        predSigOrder = null;
        resSigOrder = null;
        
        // First determine if we are concerned by the source project
        if ((source instanceof ObservedSignalManager)||(source instanceof ObservedSignal))
        {
            CorrelationModel sourceCorrModel = UserToolkit.getParent(CorrelationModel.class, source);
            CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, this);
            // Ensure the source corrModel exists and is the same as the corrModel owning this
            // predictive model manager
            if (sourceCorrModel == null || sourceCorrModel != corrModel) return;

            obsSigMngr = UserToolkit.getParent(ObservedSignalManager.class, source);
            if (obsSigMngr == null) return;
        }
        else if ((source instanceof OfflineDataSetManager)||(source instanceof OfflineDataSet))
        {
            // Ensure the source project exists and is the same as the project owning this
            Project sourceModel = UserToolkit.getParent(Project.class, source);
            Project model = UserToolkit.getParent(Project.class, this);
            // Dataset edits are checked against the owning project rather than the correlation
            // model, since datasets sit at the project level.
            if (sourceModel == null || sourceModel != model) return;

            offlineDSetMngr = UserToolkit.getParent(OfflineDataSetManager.class, source);
            if (offlineDSetMngr == null) return;
            
            if (source instanceof OfflineDataSet)
                offlineDSet = (OfflineDataSet) source;
        }
        else if ((source instanceof StaticDataFilterManager)||(source instanceof StaticDataFilter))
        {
        }
        else
            return;

        // Go through all the predictive models and see if they need to be updated
        if (obsSigMngr != null)
        {
            // For each model, any input no longer held by the observed-signal manager is dropped,
            // and the model is reported changed even if setting the new inputs failed.
            Iterator<PredictiveModel> iter = getElements().iterator();
            while (iter.hasNext())
            {
                boolean elmtChanged = false;
                PredictiveModel predModel = iter.next();
                if (predModel instanceof UnboundParamPredictiveModel)
                {
                    UnboundParamPredictiveModel unboundPredModel = (UnboundParamPredictiveModel) predModel;
                    boolean inSigChanged = false;
                    ArrayList<Signal> oldInSigs = unboundPredModel.getInputSignals();
                    // Unbound inputs form a plain list, so missing signals are removed and the
                    // remaining ones shift up.
                    ArrayList<Signal> newInSigs = new ArrayList<Signal>(oldInSigs);
                    for (int i = 0; i < oldInSigs.size(); i++)
                    {
                        if (!obsSigMngr.contains((ObservedSignal) oldInSigs.get(i)))
                        {
                            newInSigs.remove(oldInSigs.get(i));
                            inSigChanged = true;
                        }
                    }
                    if (inSigChanged)
                    {
                        try
                        {
                            unboundPredModel.setInputSignals(newInSigs);
                        } catch (Throwable t)
                        {
                            // Failures are only logged at FINE level and then swallowed, so one
                            // bad model does not stop the others from being updated.
                            if (log.isLoggable(Level.FINE))
                            {
                                log.fine("Error setting input signals for predictive model");
                                log.fine(UserToolkit.getDetailedErrorMessage(t));
                                log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                            }
                        }
                        elmtChanged = true;
                    }
                } else if (predModel instanceof BoundParamPredictiveModel)
                {
                    BoundParamPredictiveModel boundPredModel = (BoundParamPredictiveModel) predModel;
                    boolean inSigChanged = false;
                    ArrayList<Signal> oldInSigs = boundPredModel.getInputSignals();
                    // Bound inputs keep their positions: a missing signal becomes a null slot
                    // instead of being removed, so parameter positions stay fixed.
                    ArrayList<Signal> newInSigs = new ArrayList<Signal>(oldInSigs);
                    for (int i = 0; i < oldInSigs.size(); i++)
                    {
                        if (!obsSigMngr.contains((ObservedSignal) oldInSigs.get(i)))
                        {
                            newInSigs.set(i, null);
                            inSigChanged = true;
                        }
                    }
                    if (inSigChanged)
                    {
                        try
                        {
                            boundPredModel.setInputSignals(newInSigs);
                        } catch (Throwable t)
                        {
                            if (log.isLoggable(Level.FINE))
                            {
                                log.fine("Error setting input signals for predictive model");
                                log.fine(UserToolkit.getDetailedErrorMessage(t));
                                log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                            }
                        }
                        elmtChanged = true;
                    }
                }
                else if (predModel instanceof HybridParamPredictiveModel)
                {
                    // Hybrid models get both treatments: unbound inputs are removed, and bound
                    // inputs are set to null in place.
                    HybridParamPredictiveModel hybridPredModel = (HybridParamPredictiveModel) predModel;
                    boolean inSigChanged = false;
                    ArrayList<Signal> oldInSigs = hybridPredModel.getUnboundInputSignals();
                    ArrayList<Signal> newInSigs = new ArrayList<Signal>(oldInSigs);
                    for (int i = 0; i < oldInSigs.size(); i++)
                    {
                        if (!obsSigMngr.contains((ObservedSignal) oldInSigs.get(i)))
                        {
                            newInSigs.remove(oldInSigs.get(i));
                            inSigChanged = true;
                        }
                    }
                    if (inSigChanged)
                    {
                        try
                        {
                            hybridPredModel.setUnboundInputSignals(newInSigs);
                        } catch (Throwable t)
                        {
                            if (log.isLoggable(Level.FINE))
                            {
                                log.fine("Error setting input signals for predictive model");
                                log.fine(UserToolkit.getDetailedErrorMessage(t));
                                log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                            }
                        }
                        elmtChanged = true;
                    }
                    
                    inSigChanged = false;
                    oldInSigs = hybridPredModel.getBoundInputSignals();
                    newInSigs = new ArrayList<Signal>(oldInSigs);
                    for (int i = 0; i < oldInSigs.size(); i++)
                    {
                        if (!obsSigMngr.contains((ObservedSignal) oldInSigs.get(i)))
                        {
                            newInSigs.set(i,null);
                            inSigChanged = true;
                        }
                    }
                    if (inSigChanged)
                    {
                        try
                        {
                            hybridPredModel.setBoundInputSignals(newInSigs);
                        } catch (Throwable t)
                        {
                            if (log.isLoggable(Level.FINE))
                            {
                                log.fine("Error setting input signals for predictive model");
                                log.fine(UserToolkit.getDetailedErrorMessage(t));
                                log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                            }
                        }
                        elmtChanged = true;
                    }

                }
                // Notifies the application so that views and dependents see the pruned inputs.
                if (elmtChanged) RunPHM.runphm.projectChanged(predModel);
            }
        }

        // If there is a new offline dataset manager to set the training data for calibration then
        // invalidate previous calibrations
        boolean trainingObsolete = false;
        // Training becomes obsolete in three cases: no training datasets are left; the changed
        // dataset is itself a training set; or some training set is no longer in the manager. When
        // the source is the manager itself, offlineDSet stays null, so only the first and last
        // checks can apply.
        if (offlineDSetMngr != null)
        {
            ArrayList<OfflineDataSet> trainingDSets = offlineDSetMngr.getStaticTrainingDataSets();
            if( trainingDSets.size() >= 1 && !trainingDSets.contains(offlineDSet))
            {
                Iterator<OfflineDataSet> iter = trainingDSets.iterator();
                while (iter.hasNext())
                {
                    OfflineDataSet dSet = iter.next();
                    if (!offlineDSetMngr.contains(dSet)) trainingObsolete = true;
                }
            }
            else
                trainingObsolete = true;
        }
        // Any filter change makes calibrations obsolete, since filters alter the data the models
        // were trained on.
        if (source instanceof StaticDataFilterManager || source instanceof StaticDataFilter)
            trainingObsolete = true;

        // Only models that are currently calibrated are invalidated and announced; failures are
        // logged at FINE level and the loop goes on.
        if (trainingObsolete)
        {
            Iterator<PredictiveModel> iter = getElements().iterator();
            while (iter.hasNext())
            {
                PredictiveModel predModel = iter.next();
                if (predModel instanceof Calibration)
                {
                    Calibration tPredModel = (Calibration) predModel;
                    if (tPredModel.isCalibrated())
                    {
                        try
                        {
                            tPredModel.invalidateCalibration();
                            RunPHM.runphm.projectChanged(predModel);
                        } catch (Throwable t)
                        {
                            if (log.isLoggable(Level.FINE))
                            {
                                log.fine("Error updating project after invalidating predictive model calibration");
                                log.fine(UserToolkit.getDetailedErrorMessage(t));
                                log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * True as soon as one Calibration model is found that is either not multipass-capable or
     * prefers ONEPASS; this is the same test the array-based train uses to pick its models.
     */
    public boolean isOnePassTrainingRequired()
    {
        ArrayList<PredictiveModel> predModels = getElements();
        for (int i = 0; i < predModels.size(); i++)
        {
            PredictiveModel predModel = predModels.get(i);
            if (predModel instanceof Calibration)
            {
                if (!(predModel instanceof MultipassCalibration)
                    ||((MultipassCalibration)predModel).getPreferredCalibrationMethod() == MultipassCalibration.CalibrationMethod.ONEPASS)
                    return true;
            }
        }
        return false;
    }

    //-------------------------------------------------------------------\\
    // Handle the training of the predictive models when its done onepass
    public void train(DataPoint[] dataPoints, ProcessStatus pStatus) throws Exception
    {
    	
        // Requires setInputSignalOrder, because each point is cut down to the model's inputs
        // through inSigObsSigMaps at the same index as the model.
        ArrayList<PredictiveModel> predModels = getElements();
        for (int i = 0; i < predModels.size(); i++)
        {
                PredictiveModel predModel = predModels.get(i);
                if (predModel instanceof Calibration)
                {
                    if (!(predModel instanceof MultipassCalibration)
                        ||((MultipassCalibration)predModel).getPreferredCalibrationMethod() == MultipassCalibration.CalibrationMethod.ONEPASS)
                        {
                        ArrayList<DataPoint> reducedBPts = new ArrayList<DataPoint>();
                        for (int j = 0; j < dataPoints.length; j++)
                        {
                            // Reduce each data point to this model's inputs
                            DataPoint newDataPoint = new DataPoint(inSigObsSigMaps[i].length);
                            newDataPoint.setTime(dataPoints[j].getTime());
                            for (int k = 0; k < inSigObsSigMaps[i].length; k++)
                            {
                                Object val = dataPoints[j].getVal(inSigObsSigMaps[i][k]);
                                if (val != null) newDataPoint.setVal(val,k);
                            }

                            reducedBPts.add(newDataPoint);
                        }
                        // An empty input array skips calibration for every model, leaving their
                        // state unchanged.
                        if (reducedBPts.size() > 0)
                        {
                            ((Calibration)predModel).calibrate(reducedBPts.toArray(new DataPoint[0]));
                            // The first model that fails to calibrate aborts the loop; models
                            // earlier in the list stay calibrated and have already been announced.
                            if (!((Calibration)predModel).isCalibrated())
                                throw new Exception("Unable to calibrate predictive model "+predModel);
                            RunPHM.runphm.projectChanged(predModel);
                        }
                    }
                }
        }           
    }
    //Exit handling one pass training.
    //-------------------------------------------------------------------\\

    
    //-------------------------------------------------------------------\\
    // Handle training of the predictive models when its done multipass
    public int getNumTrainingPasses()
    {
        // Returns the largest pass count among models preferring MULTIPASS, or 0 when there are
        // none. Example: models needing 3 and 5 passes give 5. The caller is expected to loop the
        // pass index from 0 to this value minus one, calling startTraining, then train for each
        // observation, then stopTraining.
        ArrayList<PredictiveModel> predModels = getElements();
        int maxNumPasses = 0;
        for (int i = 0; i < predModels.size(); i++)
        {
            PredictiveModel predModel = predModels.get(i);
            if (predModel instanceof MultipassCalibration)
            {
                if (((MultipassCalibration)predModel).getPreferredCalibrationMethod() == MultipassCalibration.CalibrationMethod.MULTIPASS)
                    maxNumPasses = Math.max(maxNumPasses,((MultipassCalibration)predModel).getNumCalibrationPasses()); 
            }
        }
        return maxNumPasses;
    }
    
    /**
     * Every MULTIPASS model is started for every pass index the caller drives; a model's own pass
     * count is not checked here.
     */
    public void startTraining(int passIndex, ProcessStatus pStatus) throws Exception
    {
        ArrayList<PredictiveModel> predModels = getElements();
        for (int i = 0; i < predModels.size(); i++)
        {
            PredictiveModel predModel = predModels.get(i);
            if (predModel instanceof MultipassCalibration)
            {
                if (((MultipassCalibration)predModel).getPreferredCalibrationMethod() == MultipassCalibration.CalibrationMethod.MULTIPASS)
                    ((MultipassCalibration)predModel).startCalibration(passIndex);
            }
        }       
    }

    /**
     * Cuts the observation down to each multipass model's inputs and feeds it to the current pass.
     * Unlike the one-pass train, null values are copied as they are.
     */
    public void train(int passIndex, DataPoint obs, ProcessStatus pStatus) throws Exception
    {
        ArrayList<PredictiveModel> predModels = getElements();
        for (int i = 0; i < predModels.size(); i++)
        {
            PredictiveModel predModel = predModels.get(i);
            if (predModel instanceof MultipassCalibration)
            {
                if (((MultipassCalibration)predModel).getPreferredCalibrationMethod() == MultipassCalibration.CalibrationMethod.MULTIPASS)
                {
                    MultipassCalibration tPredModel = (MultipassCalibration)predModel;
                    DataPoint inputPoint = new DataPoint(inSigObsSigMaps[i].length);
                    inputPoint.setTime(obs.getTime());
                    for (int j = 0; j < inSigObsSigMaps[i].length; j++)
                    {
                        inputPoint.setVal(obs.getVal(inSigObsSigMaps[i][j]),j);
                    }
                    tPredModel.calibrate(passIndex,inputPoint);
                }
            }
        }       
    }
    
    /**
     * A model's calibration is checked only at its own last pass. Example: a model with 3 passes
     * is checked when passIndex is 2, even if other models run to pass 4.
     */
    public void stopTraining(int passIndex, ProcessStatus pStatus) throws Exception
    {
        ArrayList<PredictiveModel> predModels = getElements();
        for (int i = 0; i < predModels.size(); i++)
        {
            PredictiveModel predModel = predModels.get(i);
            if (predModel instanceof MultipassCalibration)
            {
                if (((MultipassCalibration)predModel).getPreferredCalibrationMethod() == MultipassCalibration.CalibrationMethod.MULTIPASS)
                {
                    MultipassCalibration tPredModel = (MultipassCalibration)predModel;
                    tPredModel.stopCalibration(passIndex);
                    if (passIndex == tPredModel.getNumCalibrationPasses()-1)
                    {
                        if (!tPredModel.isCalibrated()) throw new Exception("Unable to calibrate predictive model "+predModel);
                        RunPHM.runphm.projectChanged(predModel);
                    }
                }
            }
        }       
    }    
    //Handle training when predictive models are done multipass.
    //-------------------------------------------------------------------\\
    
    public boolean isCalibrated()
    {
        // Vacuously true when no model needs calibration.
        Iterator<PredictiveModel> iter = getElements().iterator();
        while (iter.hasNext())
        {
            PredictiveModel predModel = iter.next();
            if (predModel instanceof Calibration)
            {
                if (!((Calibration)predModel).isCalibrated()) return false;
            }
        }
        return true;
    }

    public String getReasonNotCalibrated()
    {
        // Returns one line per uncalibrated model, or an empty string when all are calibrated, so
        // an empty result agrees with isCalibrated returning true.
        StringBuilder buff = new StringBuilder();
        Iterator<PredictiveModel> iter = getElements().iterator();
        while (iter.hasNext())
        {
            PredictiveModel predModel = iter.next();
            if (predModel instanceof Calibration)
            {
                if (!((Calibration)predModel).isCalibrated())
                {
                    buff.append(predModel.getName()).append(" predictive model not calibrated.\n");
                }
            }
        }
        return buff.toString();
    }
    
    /**
     * These overloads use the same observation for inputs and residuals when only one is given,
     * and pass no alarm set when none is given, which turns masking off.
     */
    public DataPoint predict(DataPoint obs) throws Exception
    {
        return predict(obs,obs,null);
    }

    public DataPoint predict(DataPoint obs, BitSet alarmingSigs) throws Exception
    {
        return predict(obs,obs,alarmingSigs);
    }

    public DataPoint predict(DataPoint predObs, DataPoint resObs) throws Exception
    {
        return predict(predObs,resObs,null);
    }
    
    /**
     * Needs both monitoringStarted (for outputVals and the default masks) and setInputSignalOrder
     * (for the maps). Each model's prediction goes into its buffer row, the rows are then
     * flattened in model order into lastPrediction, and residuals are taken as resObs minus the
     * prediction. predObs supplies the inputs and the timestamps.
     */
    public DataPoint predict(DataPoint predObs, DataPoint resObs, BitSet alarmingSigs) throws Exception
    {
        ArrayList<PredictiveModel> predModels = getElements();
        if (outputVals == null)
            throw new Exception("Monitoring not initialized for predictive models");
        
        for (int i = 0; i < predModels.size(); i++)
        {
            PredictiveModel predModel = predModels.get(i);
            DataPoint inputPoint = new DataPoint(inSigObsSigMaps[i].length);
            inputPoint.setTime(predObs.getTime());
            for (int j = 0; j < inSigObsSigMaps[i].length; j++)
            {
                inputPoint.setVal(predObs.getVal(inSigObsSigMaps[i][j]),j);
            }

            DataPoint pred;
            // Clearing the row first means a model that returns nothing, or a row of the wrong
            // length, leaves nulls instead of the previous observation's values.
            Arrays.fill(outputVals[i], null);
            
            // Determine if this model will need error masking - only true if
            // model has masking enabled and one of its inputs is alarming
            boolean mask = ((errorMasking != null) ? errorMasking.get(i) : maskingPredModels.get(i)) && alarmingSigs != null;
            if (mask)
            {
                mask = false;
                if (alarmingSigs != null)
                {
                    // Masking is kept only if at least one of this model's inputs maps to an
                    // alarming observed signal.
                    for (int sigIndx : inSigObsSigMaps[i])
                    {
                        if (alarmingSigs.get(sigIndx))
                        {
                            mask = true;
                            break;
                        }
                    }
                }
            }

            // Feed predictions of alarming signals back as inputs a limited number of times
            int maskIter = -1;
            do
            {
            	pred = predModel.predict(inputPoint);                
                if (pred != null && mask)
                {
                    for (int j = 0; j < outSigObsSigMaps[i].length; j++)
                    {
                        // First determine if this output signal is 
                        // also an input to this predictive model
                        int predObsSigIndx = outSigInSigMaps[i][j];
                        // Only outputs that are also inputs of this model, and whose observed
                        // signal is alarming, have their input slot replaced by the predicted
                        // value.
                        if (predObsSigIndx != -1 &&
                            alarmingSigs.get(inSigObsSigMaps[i][predObsSigIndx]))
                        {
                            inputPoint.setVal(pred.getVal(j),predObsSigIndx);
                        }
                        // An output that is not an input of the model turns masking off, so the
                        // loop stops after this prediction.
                        if (predObsSigIndx == -1)
                        {
                            mask = false;
                        }
                    }
                }
                maskIter++;
            }
            while (pred != null && mask && maskIter < NUM_MASKED_FEEDBACKS);

            if (pred != null && pred.getVals() != null)
            {
                // A prediction whose length differs from the model's stream count is dropped, and
                // its row stays null.
                if (pred.getVals().length == outputVals[i].length)
                    System.arraycopy(pred.getVals(),0,outputVals[i],0,outputVals[i].length);
            }
        }
        
        int pIndx = 0;
        int rIndx = 0;
        // Predictions hold every output of every model in order. Example: models with 2 and 3
        // streams fill positions 0–1 and 2–4.
        lastPrediction = new DataPoint(numPredVals);
        lastPrediction.setTime(predObs.getTime());
        lastResidual = new DataPoint(numResVals);
        lastResidual.setTime(predObs.getTime());
        for (int i = 0; i < outputVals.length; i++)
        {
            for (int j = 0; j < outputVals[i].length; j++)
            {
                lastPrediction.setVal(outputVals[i][j],pIndx);
                pIndx++;
            }
            for (int j = 0; j < outputVals[i].length; j++)
            {
                // Only produce residuals where the predicted signal shares
                // the same name as an observed signal
                if (outSigObsSigMaps[i][j] != -1)
                {
                    Object outObj = outputVals[i][j];
                    Object inObj = resObs.getVal(outSigObsSigMaps[i][j]);
                    // Both values must be numbers; otherwise the residual slot stays empty.
                    // Example: observed 10.0 and predicted 9.5 give 0.5.
                    if (outObj != null && outObj instanceof Number && inObj instanceof Number)
                        lastResidual.setVal(new Double(((Number)inObj).doubleValue()-((Number)outObj).doubleValue()),rIndx);
                    rIndx++;
                }
            }
        }
        
        return lastPrediction;
    }
    
    public DataPoint getLastPrediction()
    {
        return lastPrediction;
    }

    public DataPoint getLastResidual()
    {
        return lastResidual;
    }
    
    /**
     * Runs all three verifications even if one throws, and collects every failure into one
     * ManagerException so the report covers them all.
     */
    @Override
    public void verify() throws VerifyException
    {
        ManagerException me = new ManagerException(this);
        try { super.verify(); } catch (Throwable t) { me.addException(t); }
        try { predSignalManager.verify(); } catch (Throwable t) { me.addException(t); }
        try { resSignalManager.verify(); } catch (Throwable t) { me.addException(t); }
        if (me.isExceptionRaised()) throw new VerifyException(this,me);
    }

    /**
     * Same collect-then-throw pattern, so both signal managers hear about the dataset change even
     * if the base class fails.
     */
    @Override
    public void dataSetChanged() throws PHMException
    {
        ManagerException me = new ManagerException(this);
        try { super.dataSetChanged(); } catch (Throwable t) { me.addException(t); }
        try { predSignalManager.dataSetChanged(); } catch (Throwable t) { me.addException(t); }
        try { resSignalManager.dataSetChanged(); } catch (Throwable t) { me.addException(t); }
        if (me.isExceptionRaised()) throw me;
    }

    @Override
    public void calibrationStarted() throws CalibrationException
    {
        ManagerException me = new ManagerException(this);
        try { super.calibrationStarted(); } catch (Throwable t) { me.addException(t); }
        try { predSignalManager.calibrationStarted(); } catch (Throwable t) { me.addException(t); }
        try { resSignalManager.calibrationStarted(); } catch (Throwable t) { me.addException(t); }
        // The last prediction and residual are cleared only when no child threw.
        if (me.isExceptionRaised()) throw new CalibrationException(this,me);
        lastPrediction = null;
        lastResidual = null;
    }

    @Override
    public void calibrationStopped() throws CalibrationException
    {
        ManagerException me = new ManagerException(this);
        try { super.calibrationStopped(); } catch (Throwable t) { me.addException(t); }
        try { predSignalManager.calibrationStopped(); } catch (Throwable t) { me.addException(t); }
        try { resSignalManager.calibrationStopped(); } catch (Throwable t) { me.addException(t); }
        if (me.isExceptionRaised()) throw new CalibrationException(this,me);
    }

    @Override
    public void monitoringStarted() throws PHMException
    {
        // Sizes the per-model output buffers and counts prediction and residual slots.
        // outSigObsSigMaps must already have been built by setInputSignalOrder with a non-null
        // order. Example: two models with 2 and 3 streams, of which 1 and 3 match observed
        // signals, give numPredVals 5 and numResVals 4.
        ManagerException me = new ManagerException(this);
        try { super.monitoringStarted(); } catch (Throwable t) { me.addException(t); }
        try { predSignalManager.monitoringStarted(); } catch (Throwable t) { me.addException(t); }
        try { resSignalManager.monitoringStarted(); } catch (Throwable t) { me.addException(t); }
        if (me.isExceptionRaised()) throw me;
        lastPrediction = null;
        lastResidual = null;
        ArrayList<PredictiveModel> predModels = getElements();
        outputVals = new Object[predModels.size()][];
        numPredVals = 0;
        // Default masking is read fresh from each model at every start; it is used whenever no
        // explicit errorMasking has been set.
        maskingPredModels = new BitSet();
        for (int i = 0; i < predModels.size(); i++)
        {
            outputVals[i] = new Object[predModels.get(i).getDataStreams().size()];
            numPredVals += outputVals[i].length;
            if (predModels.get(i) instanceof FaultMask && ((FaultMask)predModels.get(i)).isMaskEnabled())
                maskingPredModels.set(i);
        }
        numResVals = 0;
        for (int i = 0; i < outSigObsSigMaps.length; i++)
        {
            for (int j = 0; j < outSigObsSigMaps[i].length; j++)
            {
                if (outSigObsSigMaps[i][j] != -1)
                  numResVals++;
            }
        }
    }

    @Override
    public void monitoringStopped() throws PHMException
    {
        ManagerException me = new ManagerException(this);
        try { super.monitoringStopped(); } catch (Throwable t) { me.addException(t); }
        try { predSignalManager.monitoringStopped(); } catch (Throwable t) { me.addException(t); }
        try { resSignalManager.monitoringStopped(); } catch (Throwable t) { me.addException(t); }
        // outputVals is cleared before any collected error is rethrown, so predict refuses to run
        // after a stop even when stopping failed.
        outputVals = null;
        if (me.isExceptionRaised()) throw me;
    }
    
    /**
     * Creates one empty test list and one empty training list per model, indexed like
     * getElements(); the store methods below need this call first.
     */
    public void startUA()
    {
        // Setup the uncertainty analysis test and training data stores for each predictive model
        uaTestStore = new ArrayList<ArrayList<DataPoint>>();
        uaReducedTrainStore = new ArrayList<ArrayList<DataPoint>>();
        int numPredModels = getElements().size();
        for (int i=0; i<numPredModels; i++)
        {
            uaTestStore.add(new ArrayList<DataPoint>());
            uaReducedTrainStore.add(new ArrayList<DataPoint>());
        }
    }
    
    public void startStoreUATestData()
    {
    }

    /**
     * Cuts the observation down to each model's inputs. A model whose inputs include a null or NaN
     * value skips the point, so one observation can reach some models' stores and not others.
     */
    public void storeUATestData(DataPoint obs) throws Exception
    {
        int numPredMods = getElements().size();
        for (int i=0; i<numPredMods; i++)
        {
            DataPoint predModObs = new DataPoint(inSigObsSigMaps[i].length);
            predModObs.setTime(obs.getTime());
            // Determine if any one of the inputs are missing
            boolean badObs = false;
            for (int j=0; j<inSigObsSigMaps[i].length; j++)
            {
                Object val = obs.getVal(inSigObsSigMaps[i][j]);
                if ((val == null)||(UserToolkit.isNumber(val)&&Double.isNaN(((Number)val).doubleValue())))
                {
                    badObs = true;
                    break;
                }
                predModObs.setVal(val,j);
            }
            if (!badObs)
            {
                uaTestStore.get(i).add(predModObs);
            }
        }
    }

    /**
     * Trimming frees unused list capacity once collection has finished.
     */
    public void stopStoreUATestData()
    {
        uaTestStore.trimToSize();
        for (int i=0; i<uaTestStore.size(); i++)
        {
            uaTestStore.get(i).trimToSize();
        }
    }

    public void startStoreUAReducedTrainData()
    {
    }

    /**
     * The index selects the model's store; an index above the last model gives a message naming
     * both values, while a negative one fails in the list lookup.
     */
    public void storeUAReducedTrainData(int i, DataPoint obs) throws Exception
    {
        int numPredMods = getElements().size();
        if (i > numPredMods-1) throw new Exception("No Data Store found. "+i+" > "+(numPredMods-1));
        uaReducedTrainStore.get(i).add(obs);
    }

    /**
     * Returns the stored list itself, so callers see and share the same data.
     */
    public ArrayList<DataPoint> getUATestData(int i)
    {
        return uaTestStore.get(i);
    }

    public ArrayList<DataPoint> getUAReducedTrainData(int i)
    {
        return uaReducedTrainStore.get(i);
    }

    public void stopStoreUAReducedTrainData()
    {
        uaTestStore.trimToSize();
        for (int i=0; i<uaTestStore.size(); i++)
        {
            uaReducedTrainStore.get(i).trimToSize();
        }
    }

    /**
     * Drops both stores; the getters fail until startUA runs again.
     */
    public void stopUA()
    {
        uaTestStore = null;
        uaReducedTrainStore = null;
    }
    
    /**
     * Accepts either a plain type name or a "NAME: description" entry as built by getTypeNames,
     * keeping only the part before the colon. It loads the class by the upper-cased name and
     * instantiates it. Under a trialware license, non-Relation types must also pass the built-in
     * plugin check, which can throw LicensingException.
     */
    public static PredictiveModel newInstance(String typeName) throws ClassNotFoundException,
                                                                      InstantiationException,
                                                                      IllegalAccessException,
                                                                      LicensingException
    {
        if (typeName.contains(":")) typeName = typeName.substring(0,typeName.indexOf(":")).trim();
        Class<?> clas = UserToolkit.getClass(PredictiveModel.PACKAGE,typeName.toUpperCase());
        PredictiveModel predModel = (PredictiveModel) clas.newInstance();
        if (!(predModel instanceof Relation) && LicenseManager.getLicenseManager().getLicense().isTrialware())
        {
            // then check if this predmodel is built in
            LicenseUtil.validatePluginForTrialware(typeName,
                                                   Pluggable.getInbuiltTypes(Pluggable.PLUGINS.PREDMODEL),
                                                   true);
        }
        return predModel;
    }
    
    public static ArrayList<String> getTypeNames()
    {
        // Starts from the built-in types and adds the plugin directory names only for a full
        // license, skipping names already present.
        ArrayList<String> typeNames =
            UserToolkit.toUpper(UserToolkit.getDirNames(PredictiveModel.DIRECTORY));
        ArrayList<String> inBuiltTypeNames =
            Pluggable.getInbuiltTypes(Pluggable.PLUGINS.PREDMODEL);
        if (!LicenseManager.getLicenseManager().getLicense().isTrialware())
        {
            // add additional plugins only if not trialware
            for (String name : typeNames)
            {
                if (!inBuiltTypeNames.contains(name)) inBuiltTypeNames.add(name);
            }
        }
        // Go through and add description to names
        int indx = 0;
        // Each name is instantiated as a license and loadability test. Names that fail are removed
        // without advancing indx, so the element that shifts into that slot is checked next.
        while(indx < inBuiltTypeNames.size())
        {
            String typeName = inBuiltTypeNames.get(indx);
            try
            {
                // ensure that predModel is licensed for this instance
                PredictiveModel predModel = newInstance(typeName);
                if (predModel == null) throw new Exception();
                if (predModel instanceof Relation)
                {
                    // display some description exists to help user
                    String desc = predModel.getDescription().trim();
                    // The description is appended only when it is not empty and not already part
                    // of the name. Example: a name NAME with description "text" becomes "NAME:
                    // text".
                    if( (desc.length() > 0) && (typeName.indexOf(desc) == -1) )
                        inBuiltTypeNames.set(indx, typeName + ": " + desc);
                }
            } catch (Throwable t)
            {
                inBuiltTypeNames.remove(indx);
                continue;
            }
            indx ++;
        }
        typeNames = new ArrayList<String>();
        // Duplicates are removed while first-seen order is kept.
        for (String name : inBuiltTypeNames) if (!typeNames.contains(name)) typeNames.add(name);
        typeNames.trimToSize();
        return typeNames;
    }
    
    // -----------------------------------------------------------------------------------------------------------
    // FaultMasking - Code that handles "Fault Masking" to help isolate faults. These methods are called by fault analysis to 
    // track which models are masked in their monitoring and which ones are not.
    public synchronized void enableFaultMasking(PredictiveModel predModel)
    {
        // Turns masking on for one model. The first explicit change copies the defaults into a new
        // bit set so that other models keep their current masking. A model not in the list is
        // ignored and leaves errorMasking unchanged.
        List<PredictiveModel> predModels = getElements();
        int indx = predModels.indexOf(predModel);
        
        if (indx >= 0)
        {
            // The first explicit change starts from the defaults gathered in monitoringStarted (or,
            // before monitoring has started, each model's own setting), so enabling one model keeps
            // the others' default masking.
            if (errorMasking == null)
            {
                // if the bitset is not yet initialized, start from the models masked by default
                errorMasking = new PersistentBitSet();
                errorMasking.set(indx);//first lets switch on this particular model on within the bitset
                // Now lets pass on all the model indexes that are actually switched on
                // where ever the bit is set within the maskingPredModels bitset
                // we set the associated bit on the errorMasking bitset so that all models that are iniiated an on
                // are also switched on in the errormasking bitset.
                for (int i = 0; i < predModels.size(); i++)
                {
                    // The defaults from monitoringStarted are used when present; before
                    // monitoring, each model's own mask flag is read.
                    if (i!=indx && (maskingPredModels != null ? maskingPredModels.get(i)
                            : predModels.get(i) instanceof FaultMask && ((FaultMask)predModels.get(i)).isMaskEnabled()))
                    {
                        errorMasking.set(i);
                    }
                }
            }
            else
            {
                errorMasking.set(indx);
            }
        }
    }

    /**
     * Turns masking off for one model. If no explicit set exists yet, one is seeded from each
     * model's own mask flag, not from the defaults gathered in monitoringStarted. The set is
     * created even when the model is not found, and then stays otherwise unchanged.
     */
    public synchronized void disableFaultMasking(PredictiveModel predModel)
    {
        // If no masking has been set yet, start from the models that have masking enabled
        List<PredictiveModel> predModels = getElements();
        int indx = predModels.indexOf(predModel);
        if (errorMasking == null)
        {
            errorMasking = new PersistentBitSet();
            for (int i = 0; i < predModels.size(); i++)
            {
                if (i!=indx && predModels.get(i) instanceof FaultMask && ((FaultMask)predModels.get(i)).isMaskEnabled())
                    errorMasking.set(i);
            }
        }
        if (indx >= 0)
            errorMasking.clear(indx);
    }

    /**
     * Without explicit settings the model's own flag decides; with them, a model not in the list
     * reports false.
     */
    public boolean isFaultMaskingEnabled(PredictiveModel predModel)
    {
        if (errorMasking == null)
        {
            return predModel instanceof FaultMask && ((FaultMask)predModel).isMaskEnabled();
        }
        else
        {
            int indx = getElements().indexOf(predModel);
            if (indx >= 0)
                return errorMasking.get(indx);
            return false;
        }
    }
    
    /**
     * Keeps only the type names whose instances are Relation models; names with descriptions still
     * load because newInstance removes the suffix.
     */
    public static ArrayList<String> getRelationTypeNames()
    {
        ArrayList<String> typeNames = PredictiveModelManager.getTypeNames();
        Iterator<String> iter = typeNames.iterator();
        while (iter.hasNext())
        {
            String typeName = iter.next();
            try
            {
                PredictiveModel predModel = PredictiveModelManager.newInstance(typeName);
                if (!(predModel instanceof Relation)) iter.remove();
            } catch (Throwable t)
            {
                iter.remove();
            }
        }
        return typeNames;
    }
    
    /**
     * Exposed so the bit set can be saved with the project and restored; null means no explicit
     * masking has been set.
     */
    public PersistentBitSet getErrorMasking()
    {
        return errorMasking;
    }

    public void setErrorMasking(PersistentBitSet errorMasking)
    {
        this.errorMasking = errorMasking;
    }

    /**
     * Retained functionality of {@link Manager#removeElement(Object)} method,
     * but additionally, in case of existence of an error-masking, it ensures that correct masking (or lack
     * thereof) is maintained for the remaining PMs
     * 
     * @see Manager#removeElement(Object)
     */
    @Override
    public synchronized boolean removeElement(PredictiveModel predModel)
    {
        // Without explicit masking there are no bits to realign, so plain removal is enough.
        if (errorMasking != null)
        {
            List<PredictiveModel> predModels = getElements();
            int indx = predModels.indexOf(predModel);
            
            // The index is read before removal because it is the position whose bit must be
            // dropped.
            boolean status = super.removeElement(predModel);
            if (status && indx >= 0 && errorMasking.cardinality() > 0)
            {
                // A copy is taken so that shifting bits down reads the original values and not
                // ones already moved. Bits above the removed index move down by one, and the top
                // bit is then cleared, so each remaining model keeps its own flag.
                BitSet setTmp = new BitSet();
                setTmp.clear();
                setTmp.or(errorMasking);
            
                // shift the masks of the following models down by one
                int i;
                for (i = indx + 1; i < predModels.size(); i++)
                    errorMasking.set(i - 1, setTmp.get(i));
                errorMasking.clear(predModels.size() - 1);
            }
            return status;
        }
        else
        {
            return super.removeElement(predModel);
        }
    }

    /**
     * This method retains the functionality of previous implemented {@link Manager#addElement(Object)}, but also ensures that
     * any existing fault masking is properly maintained when a new element is added.
     * 
     * @see Manager#addElement(Object)
     */
    @Override
    public synchronized boolean addElement(PredictiveModel predModel)
    {
        // The new model takes the next index with no bit set. Its bit is turned on only if
        // explicit masking already exists and the model enables masking by default; without
        // explicit masking, its default is read later anyway.
        boolean status = super.addElement(predModel);
        if ((errorMasking != null) && 
            (predModel instanceof FaultMask) &&
            (((FaultMask)predModel).isMaskEnabled()))
            enableFaultMasking(predModel);
        
        return status;
    }
}
