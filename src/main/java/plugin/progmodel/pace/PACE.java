/*
 * Implements a prognostic model that estimates remaining useful life (RUL) by comparing a device's
 * degradation with a library of paths learned during calibration. Signal index 0 is always usage,
 * and each later signal i feeds PACEState i-1. During calibration, the states accumulate usage and
 * observations relative to each dataset's start. When a dataset changes, or pass 0 stops,
 * PACEModel.updateMemory fits a curve per state and stores the paths, coefficients and lifetime.
 * During monitoring, each state keeps only its latest relative point. prognose evaluates every
 * stored path at that usage, asks PACEModel.calcRUL for an estimate, clamps it at zero and can
 * smooth it.
 */
package plugin.progmodel.pace;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.HybridParamPrognosticModel;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.RULDescriptor;
import com.solralia.core.ReadOnlyMessage;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import plugin.tool.ExpWeightedMovingAvg;
import plugin.tool.pathfit.DegradationPath;

/**
 * The actual PACE model
 * 
 */
public class PACE extends HybridParamPrognosticModel{
	public static Double INVALID_RUL = Double.NaN; 
	
	final static Logger paceLogger = Logger.getLogger("PACE.class");
	
	private static final String description = "The Path Classification and Estimation(PACE) prognostic model infers the RUL of a " +
			"device by classifying degradation then uses the result of the" +
			" classification to estimate the RUL";
	
	// Arraylists of calibration data. One element per unique degradation path in the training set.
	private ArrayList<DegradationPath[]> expectedPaths = new ArrayList<DegradationPath[]>(); // The set of possible R vectors
	/**
	 * Usage at the first calibration message of each dataset, appended on every updateMemory call
	 * and shown only in the tree view.
	 */
	private ArrayList<Double> pathStartUsages = new ArrayList<Double>();
	/**
	 * One entry per updateMemory call, holding the DATASET_MSG text or "N/A" when none was seen.
	 */
	private ArrayList<String> expectedPathNames = new ArrayList<String>(); // Path names (or dataset names)
	/**
	 * Each Object[] holds one double[] of fitted coefficients per state; prognose and the tree
	 * view cast them back to double[].
	 */
	private ArrayList<Object[]> expectedPathCoeffs = new ArrayList<Object[]>(); 
	/**
	 * Lifetimes are relative to the path's first usage: either the failure usage from the messages
	 * or the last observed relative usage.
	 */
	private ArrayList<Double> expectedLifetimes = new ArrayList<Double>();
	
	// ArrayList of states. One element per degradaion variable
	private ArrayList<PACEState> states = new ArrayList<PACEState>();
	
	/**
	 * Number of points for the EWMA; prognose smooths only when this exceeds 1.
	 */
	private int windowSize = 1;
	
	// Transient variables
	private transient boolean calibrating = false;
	/**
	 * Latest FAILURE_USAGE_MSG number, measured from firstUsageVal, or NaN when the current
	 * message has none.
	 */
	private transient double failUsageVal = Double.NaN;
	/**
	 * Not cleared between datasets, so a dataset without DATASET_MSG keeps the previous name.
	 */
	private transient String currCalibDSetName = "";
	/**
	 * First non-NaN usage of the current dataset; it is the baseline for failUsageVal.
	 */
	private transient double firstUsageVal = Double.NaN;
	/**
	 * Because the field is transient, it can be null after deserialization; monitoringStarted
	 * rebuilds it.
	 */
	private transient ExpWeightedMovingAvg ewma = new ExpWeightedMovingAvg();

	public PACE(){
		super();
		this.setName("PACE");
	}

	public void setExpectedPaths(ArrayList<DegradationPath[]> paths){
		this.expectedPaths = paths;
	}

	public ArrayList<DegradationPath[]> getExpectedPaths(){
		return expectedPaths;
	}

	public void setExpectedPathNames(ArrayList<String> paths){
		this.expectedPathNames = paths;
	}

	public ArrayList<String> getExpectedPathNames(){
		return expectedPathNames;
	}

	public void setExpectedLifetimes(ArrayList<Double> paths){
		this.expectedLifetimes = paths;
	}

	public ArrayList<Double> getExpectedLifetimes(){
		return expectedLifetimes;
	}

	public void setExpectedPathCoeffs(ArrayList<Object[]> paths){
		this.expectedPathCoeffs = paths;
	}

	public ArrayList<Object[]> getExpectedPathCoeffs(){
		return expectedPathCoeffs;
	}
	
	public void setStates(ArrayList<PACEState> s){
		this.states = s;
	}
	
	public ArrayList<PACEState> getStates(){
		return this.states;
	}
	
	public int getWindowSize(){
		return windowSize;
	}
	
	public void setWindowSize(int ws){
		// Zero and negative sizes become 1, which turns smoothing off.
		if (ws < 1){
			this.windowSize = 1;
		}else{
			this.windowSize = ws;
		}
	}
	
	/**
	 * Used to display the internals
	 */
	@Override
	public MutableTreeNode getMutableTreeNode() {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);
		node.add(new DefaultMutableTreeNode("Smoothing Window = "+this.windowSize));
		
		// Requires calibration signals, because signal names are looked up per state; index i+1
		// below skips the usage signal.
		if (expectedPaths != null && expectedPaths.size() > 0 && getCalibrationDegradationSignals().size() > 0){
			int indx = 0;
			String usageUnit = this.getDegradationSignalUnit(getUsageSignal());
			if (UserToolkit.isNullOrEmpty(usageUnit)){
				usageUnit = "";
			} else {
				usageUnit = " "+usageUnit;
			}
			for (DegradationPath[] rels : expectedPaths){
				// The dataset name is appended only if a name exists at this path index.
				DefaultMutableTreeNode pNode = new DefaultMutableTreeNode("Path "+(indx+1)+ ((expectedPathNames != null && expectedPathNames.size() > indx) ? (" : "+expectedPathNames.get(indx)) : ""));
				node.add(pNode);
				if (pathStartUsages != null && pathStartUsages.size() > indx){
					pNode.add(new DefaultMutableTreeNode("Degradation starts at : "+pathStartUsages.get(indx)+usageUnit));
				}
				pNode.add(new DefaultMutableTreeNode("Expected Life : "+this.getExpectedLifetimes().get(indx)+usageUnit));
				ArrayList<String> sigNames = this.getCalibrationDegradationSignals();
				for (int i=0; i < rels.length; i++){
					DefaultMutableTreeNode nd = new DefaultMutableTreeNode(sigNames.get(i+1));
					nd.add(new DefaultMutableTreeNode(rels[i].GetDescription()));
					double[] coeffs = (double[])this.expectedPathCoeffs.get(indx)[i];
					if (coeffs != null && coeffs.length > 0){
						StringBuilder sb = new StringBuilder();
						sb.append("Coefficients : ");
						// Joins all but the last coefficient with ", "; for {1.0, 2.0, 3.0} this
						// gives "Coefficients : 1.0, 2.0, 3.0".
						for (int j=0; j < coeffs.length-1; j++){
							sb.append(coeffs[j]).append(", ");
						}
						sb.append(coeffs[coeffs.length-1]);
						nd.add(new DefaultMutableTreeNode(sb.toString()));
					}
					
					pNode.add(nd);
				}
				indx++;
			}
		}
		
		return node;
	}
		
	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
		// A single entry whose position matches getConfigNames and getConfigTypes.
		configs.add(new Integer(windowSize));
		return configs;
	}
	
	@Override
	public ArrayList<String> getConfigNames() {
		ArrayList<String> configNames = new ArrayList<String>();
		configNames.add("Smoothing Window");
		return configNames;
	}

	@Override
	public ArrayList<Class<?>> getConfigTypes() {
		ArrayList<Class<?>> configTypes = new ArrayList<Class<?>>();
		configTypes.add(Integer.class);
		return configTypes;
	}
		
	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException{
		// A null list or a list of the wrong size is ignored, and a non-Integer entry throws.
		if (configs != null && configs.size() == 1){
			Object config = configs.get(0);
			if (config instanceof Integer){
				this.setWindowSize(((Integer)config).intValue());
			} else {
				throw new PluginConfigurationException(this, "Window size should be an integer value");
			}
		}
	}

	@Override
	public int getNumCalibrationPasses() {
		// One pass, so stopCalibration acts only when passIndex is 0.
		return 1;
	}

	@Override
	public void invalidateCalibration() {
		// Zero out all the memories
		expectedPaths = new ArrayList<DegradationPath[]>();
		// The lists are replaced rather than cleared, so lists obtained earlier from the getters
		// keep their old contents.
		pathStartUsages = new ArrayList<Double>();
		expectedPathNames = new ArrayList<String>();
		expectedPathCoeffs = new ArrayList<Object[]>();
		expectedLifetimes = new ArrayList<Double>();
		
		for (PACEState state : states){
			state.reset();
		}
		
	}
	
	@Override
	public boolean isCalibrated(){
		int numPaths = expectedPaths.size();
		int numLifetimes = expectedLifetimes.size();
		int numCoeffs = expectedPathCoeffs.size();
		// The shortest of the three lists decides; for example 3 paths, 3 lifetimes and 2
		// coefficient sets give 2, which counts as calibrated.
		int numExamples = Math.min(Math.min(numPaths, numLifetimes), numCoeffs);
		if (2 <= numExamples){
			// We have enough paths in the library ( >= 2)
			return true;
		}
		return false;
	}

	@Override
	public void startCalibration(int passIndex) {
		// Nothing to do yet
		// We have infinite memory (we don't cull old training data)
	}

	@Override
	public void stopCalibration(int passIndex) throws CalibrationException {
		if (passIndex == 0){
			// Stores the dataset still in progress before the states are reset, then rejects a
			// library with fewer than two complete paths.
			updateMemory();
			
			for (PACEState state : states){
				state.reset();
			}
			
			if (!isCalibrated()){
				throw new CalibrationDataException(this, "Not enough degradation data. PACE requires atleast two degradation paths.");
			}
		}
	}

	@Override
	public void calibrate(ReadOnlyMessage message) {
		ArrayList<String> signalNames = this.getCalibrationDegradationSignals();
		for (String sig : signalNames){
			// A message missing any bound signal is skipped entirely, so all states stay in step.
			if (message.getData(sig) == null){
				return;
			}
		}

		int indx = 0;
		
		double usageVal = ((Number)message.getData(signalNames.get(0))).doubleValue();
		Object failUsageObj = message.getData("FAILURE_USAGE_MSG");
		Object dsetObj = message.getData("DATASET_MSG");
    	if (dsetObj != null){
    		currCalibDSetName = dsetObj.toString();
    	}
		
    	if (Double.isNaN(firstUsageVal) && !Double.isNaN(usageVal)){
    		firstUsageVal = usageVal;
    	}
    	
    	boolean updateState = true;
    	// With firstUsage 100 and failUsage 50, usages up to 150 update the states and 151 does
    	// not; NaN usage is always excluded.
    	if (failUsageObj != null && failUsageObj instanceof Number){
			failUsageVal = ((Number)failUsageObj).doubleValue();
			// Update state only if the current usage is less than the failure usage
			updateState = !Double.isNaN(usageVal) && ((failUsageVal + firstUsageVal) >= usageVal);
		} else {
			// With no failure number, updateMemory falls back to the last observed relative usage
			// as the lifetime.
			failUsageVal = Double.NaN;
		}
		
    	if (updateState){
    		for (PACEState state : states){
    			// indx is incremented first, so state k reads signal k+1 and usage stays at index
    			// 0.
    			indx++;
    			state.update(usageVal, message, signalNames.get(indx));
    		}
    	}
		
	}
	
	@Override
	public void calibrationStarted(){
		// Clears the library, and turns accumulation on so each update appends a point instead of
		// overwriting one.
		invalidateCalibration();
		for (PACEState state : states){
			state.reset();
			state.enableAccumulation();
		}
		
		calibrating = true;
		failUsageVal = Double.NaN;
		firstUsageVal = Double.NaN;
	}
	
	@Override
	public void calibrationStopped(){
		calibrating = false;
		for (PACEState state : states){
			state.reset();
			// Turns accumulation off, so that states used for monitoring keep only their latest
			// point.
			state.disableAccumulation();
		}
		
	}
	
	@Override
	public void dataSetChanged(){
		if (calibrating){
			// During calibration a dataset change ends a path, so it is stored before the baseline
			// is reset.
			updateMemory();
			// reset the baseline
			for (PACEState state : states){
				state.reset();
			}
			failUsageVal = Double.NaN;
		} else {
			for (PACEState state : states){
				state.reset();
			}
		}
		// Cleared in both branches, so the next dataset takes a fresh usage baseline.
		firstUsageVal = Double.NaN;
	}

	@Override
	public void monitoringStarted() {
		// reset the baseline
		for (PACEState state : states){
			state.reset();
			// With accumulation off, each state holds a single relative point that every message
			// overwrites.
			state.disableAccumulation();
		}
		
		if (ewma == null){
			ewma = new ExpWeightedMovingAvg(windowSize);
		}
		
		// Applies the current window and clears history left over from an earlier monitoring run.
		ewma.setNumPts(windowSize);
		ewma.reset();
		
	}

	@Override
	public void monitoringStopped() {
		for (PACEState state: states){
			state.reset();
		}
	}

	@Override
	public RULDescriptor prognose(ReadOnlyMessage message) {
		ArrayList<String> signalNames = this.getMonitoringDegradationSignals();
		for (int i=0; i < signalNames.size(); i++){
			// All monitoring signals must be present; otherwise no estimate is made.
			if (message.getData(signalNames.get(i)) == null){
				// Cant make a prediction without all the required information
				return null;
			}
		}

		// Absolute usage; each state subtracts the offset captured at its first update after a
		// reset.
		double elapsedTime = ((Number)message.getData((signalNames.get(0)))).doubleValue();
			
		for (int i = 1; i < signalNames.size(); i++){
			states.get(i-1).update(elapsedTime, message, signalNames.get(i));
		}
				
		int numExamplePaths = expectedPaths.size(); 
		
		
		// The feature vector. One element per degradation variable
		double[][] expectedPathObs = new double[numExamplePaths][states.size()];
		double[][] expectedRULs = new double[numExamplePaths][1];
		
		double[] lastPathObs = new double[states.size()];
		double[] usage = new double[1];
		
		// Get the last observed value of each state
		for (int s = 0; s < states.size(); s++){
			// This stays NaN until every state has received a non-NaN observation since the last
			// reset.
			lastPathObs[s] = states.get(s).getLastPathObs();
			if (Double.isNaN(lastPathObs[s])){
				// Need a valid value to continue
				return null;
			}
		}
		
		// Structure of expectedPathObs:
		// one row per example path (dataset), one column per degradation variable
		
		for (int i = 0; i < numExamplePaths; i++){
			DegradationPath[] currentPath = expectedPaths.get(i);
			// What was the previous state of this component in this degradation run?
			usage[0] = states.get(0).getLastPathTime();
			
			// Need to determine what the node states are for that example
			// at the current usage
			for (int s = 0; s < states.size(); s++){
				try{
					
					// Evaluates the stored path with its coefficients at state 0's relative usage,
					// which is shared by all states; any failure abandons the whole estimate.
					expectedPathObs[i][s] = currentPath[s].ComputeDegradation(usage, (double[])expectedPathCoeffs.get(i)[s]);
				
				}catch(Exception estEx){
					return null;
				}
			}
			
			// Remaining life of this exemplar at the current usage; lifetime 500 and usage 120
			// give 380, and the value is negative once the usage passes the lifetime.
			expectedRULs[i][0] = expectedLifetimes.get(i) - usage[0];
		}
			
		// Trains NFIS on one row per path and predicts from the current observations; it returns
		// null if prediction throws.
		Double rulEstimate = this.calcRUL(expectedPathObs, expectedRULs, lastPathObs);
			
		if (rulEstimate == null){
			// No valid RUL could be estimated
			return null;
		}
        // Clamped before smoothing, so negative values never enter the EWMA.
        if (rulEstimate < 0){ 
        	rulEstimate = 0.0;
        }
        
        
        if (windowSize > 1){
			rulEstimate = ewma.addData(rulEstimate);
		} 
        
        // The second clamp applies to the smoothed value.
        return new RULDescriptor((rulEstimate < 0) ? 0 : rulEstimate, Double.NaN, Double.NaN, Double.NaN, "");
	}


	@Override
	public void restart() {
		// Reset the paths
		for (PACEState state : states){
			// Discards the current path and offsets, so the next message sets a new baseline.
			state.reset();
		}
	}

	@Override
	public ArrayList<String> getCalibrationParamNames(){
		ArrayList<String> names = new ArrayList<String>();
		names.add("Usage");
		names.trimToSize();
		return names;
	}
	
	@Override
	public ArrayList<String> getMonitoringParamNames(){
		ArrayList<String> names = new ArrayList<String>();
		names.add("Usage");
		names.trimToSize();
		return names;
	}
	
	@Override
	public void setCalibrationDegradationSignals(ArrayList<String> sigs) {
		if (sigs != null && sigs.size() > 0){
			// The first signal is always the usage signal
			// Make sure that we dont have multiple usage signals
			String usage = sigs.get(0);
			
			// Walks backwards so removals don't shift entries not yet checked; for example, [u, a,
			// u, b] becomes [u, a, b]. This changes the caller's list.
			for (int i = sigs.size()-1; i >= 1 ; i--){
				if (sigs.get(i).equals(usage)){
					sigs.remove(i);
				}
			}	
		} else {
			sigs = new ArrayList<String>();
		}
		
		ArrayList<String> oldInputSignals = this.getCalibrationDegradationSignals();
		// Any change in length or order of names invalidates the learned library, because paths
		// are stored per signal position.
		if (sigs != null && oldInputSignals != sigs){
			if (oldInputSignals.size() == sigs.size()){			
				for (int i = 0; i < oldInputSignals.size(); i++){
					if (!oldInputSignals.get(i).equals(sigs.get(i))) {
						this.invalidateCalibration();
						break;
					}
				}
			} else {
				this.invalidateCalibration();
			}
		}
		
		super.setCalibrationDegradationSignals(sigs);
		// States are rebuilt one per non-usage signal, which drops any accumulated data.
		states = new ArrayList<PACEState>();
		if (sigs != null){
			for (int i=1; i < sigs.size(); i++){
				states.add(new PACEState());
			}
		}
		

	}
	
	@Override
	public void verify() throws VerifyException{
		super.verify();
		ArrayList<String> tsigs = this.getCalibrationDegradationSignals();
		ArrayList<String> msigs = this.getMonitoringDegradationSignals();
		// Each list needs usage plus at least one degradation signal, and both lists must match
		// name for name.
		if (tsigs.size() < 2){
			throw new SignalBindingVerifyException(this, "insufficient number of degradation signals");
		}
		if (msigs.size() < 2){
			throw new SignalBindingVerifyException(this, "Insufficient number of degradation signals");
		}
		if (tsigs.size() != msigs.size()){
			throw new SignalBindingVerifyException(this, "Degradation signals for calibration and monitoring should be identical");
		}
		
		for (int i=0; i < tsigs.size(); i++){
			if (!tsigs.get(i).equals(msigs.get(i))){
				throw new SignalBindingVerifyException(this, "Degradation signals for calibration and monitoring should be identical");
			}
		}
	}
	
	@Override
	public String getUsageSignal(){
		// Taken from the monitoring list; null when no signals are bound.
		ArrayList<String> sigs = this.getMonitoringDegradationSignals();
		if (sigs != null && sigs.size() > 0){
			return sigs.get(0);
		}
		return null;
	}
	
	@Override
	public boolean isCompatibleInputType(Class<?> type){
		// Accepts Number and any of its subclasses.
		return Number.class.isAssignableFrom(type);
	}
	@Override
	public boolean isCompatibleBoundInputType(Class<?> type, String paramName){
		return Number.class.isAssignableFrom(type);
	}

	/**
	 * Estimates the RUL.
	 * @param exemplarPathObs: the training example. Should be a 2D array. One example per row, with a column per variable. The number of columns should match pathObs in length
	 * @param exemplarRULs: the remaining life for each example at each time-step. Should be a 2D one example per row, with a single column
	 * @param pathObs: the current state of the system, one column per state variable
	 * @return the RUL, the time remaining before the system achieves its failure threshold
	 */
	private Double calcRUL(double[][] exemplarPathObs, double[][] exemplarRULs,
			double[] pathObs) {
		return PACEModel.calcRUL(exemplarPathObs, exemplarRULs, pathObs);
	} // end CalcRUL()
	
	/**
	 * Add the degradation path info to memory
	 */
	private void updateMemory(){
		// The start usage and name are appended on every call, whether or not PACEModel stores a
		// path.
		pathStartUsages.add(firstUsageVal);
		if (!UserToolkit.isNullOrEmpty(currCalibDSetName)){
			expectedPathNames.add(currCalibDSetName);
		} else {
			expectedPathNames.add("N/A");
		}
		// Adds nothing when any state has no observations, so paths, coefficients and lifetimes
		// grow only for datasets where every state has data.
		PACEModel.updateMemory(expectedPaths, expectedPathCoeffs, expectedLifetimes, states, failUsageVal);
	}
	
}
