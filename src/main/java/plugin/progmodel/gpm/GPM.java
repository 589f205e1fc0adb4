package plugin.progmodel.gpm;

import com.solralia.core.BoundParamPrognosticModel;
import com.solralia.core.CalibrationException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.RULDescriptor;
import com.solralia.core.ReadOnlyMessage;
import com.solralia.core.Selectable;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import plugin.tool.ExpWeightedMovingAvg;
import plugin.tool.pathfit.DegradationPath;
import plugin.tool.pathfit.FitResult;
import plugin.tool.pathfit.ProjectionResult;
import plugin.tool.pathlibrary.Linear;
import plugin.tool.pathlibrary.SimpleCubic;
import plugin.tool.pathlibrary.SimpleQuadratic;

/**
 * Fits y = a + b*x^k (k = 1, 2 or 3) to the latest window of (usage, degradation) points, projects
 * the fitted path to degradationLimit, and reports RUL as the projected usage minus the last
 * observed usage. The model has no calibration step.
 */
public class GPM extends BoundParamPrognosticModel {
	/** The class logger. */

	private final static Logger log = Logger.getLogger(GPM.class.getName());

	/** The static names of the parameters shown in the GUI. */
	private static final String[] configNames = { "Path Function Type", "Smooth Path Fit Coefficients",
			"Degradation Limit", "Number of Lookback Points" };

	/** The static classes (types) of the parameters shown in the GUI. */
	private static final Class<?>[] configTypes = { Selectable.class, Boolean.class, Double.class, Integer.class };

	/**
	 * The order must match the case numbers in prognose: 0 Linear, 1 Quadratic, 2 Cubic. A
	 * selection only counts when its text matches one of these strings exactly.
	 */
	private static final String[] pathTypes = { "Linear : a + bx" , "Quadratic : a + bx2" , "Cubic : a + bx3"};

	private static final String description = "The General Path Model (GPM) infers the RUL of an asset "
			+ "by fitting a degradation path function"
			+ "of the form y=a+bx^k to observed data in order to estimate the value of the usage parameter (x)"
			+ " at which the path will exceed an end-of-life degradation threshold value for the degradation parameter (y)."
			+ " The exponent k= 1 ,2 or 3.";

	/**
	 * Lowest window size that validateConfigs accepts. It also guarantees the two points that
	 * prognose reads for the usage step.
	 */
	public static int MIN_PATH_DATA_POINTS = 15;

	/**
	 * Number of points the coefficient moving averages use when smoothing is on.
	 */
	public static int NUM_SMOOTH_POINTS = 15;

	public static int DEFAULT_LOOKBACK_POINTS = 100;
	
	public static Double INVALID_RUL = Double.NaN;

	/** True to smooth the path fit coefficients. */
	private boolean smoothFitCoefs = true;

	/** Stores the path function index. */
	private int pathFuncIndex = 0;

	/** Stores the degradation limit value. */
	private Double degradationLimit = new Double(1e6);

	/** Stores the number of lookback points */
	private int numLookbackPts = DEFAULT_LOOKBACK_POINTS;

	private Double pctDevCoefA = new Double(1.0);

	private Double pctDevCoefB = new Double(1.0);

	/** True when the model is being trained (and calibrated) */
	private transient boolean training = false;
	
	/** Holds the model's current state information */
	private GPMState state = new GPMState(numLookbackPts, false);
	

	/**
	 * Only setConfigs changes this. It takes effect only when monitoringStarted next builds the
	 * averages.
	 */
	private transient int numCoefSmoothPts = NUM_SMOOTH_POINTS;

	// ewma results for fit coefficients
	private transient ExpWeightedMovingAvg[] coeffEwma = null;


	public GPM() {
		// Set the name.
		super.setName("GPM");
	}

	public void setPathFuncIndex(int index) {
		pathFuncIndex = index;
	}

	public int getPathFuncIndex() {
		return this.pathFuncIndex;
	}

	public void setSmoothFitCoefs(boolean smooth) {
		smoothFitCoefs = smooth;
	}

	public boolean isSmoothFitCoefs() {
		return smoothFitCoefs;
	}

	public void setDegradationLimit(Double limit) {
		degradationLimit = limit;
	}

	public Double getDegradationLimit() {
		return degradationLimit;
	}

	public void setNumLookbackPts(int numPts) {
		numLookbackPts = numPts;
	}

	public int getNumLookbackPts() {
		return numLookbackPts;
	}

	public void setPctDevCoefA(Double pctdev) {
		pctDevCoefA = pctdev;
	}

	public Double getPctDevCoefA() {
		return pctDevCoefA;
	}

	public void setPctDevCoefB(Double pctdev) {
		pctDevCoefB = pctdev;
	}

	public Double getPctDevCoefB() {
		return pctDevCoefB;
	}

	public void setState(GPMState stateTmp) {
		state = stateTmp;
	}

	public GPMState getState() {
		return state;
	}

	@Override
	public MutableTreeNode getMutableTreeNode() {

		DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);

		ArrayList<String> sigNames = getCalibrationDegradationSignals();

		if (sigNames.size() > 0) {
			DefaultMutableTreeNode pNode = new DefaultMutableTreeNode("General Path ");
			node.add(pNode);
			pNode.add(new DefaultMutableTreeNode(sigNames.get(0)));
		}
		return node;
	}

	/**
	 * No special action needed on restart. */
	@Override
	public void restart() {}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public ArrayList<String> getConfigNames() {
		ArrayList<String> names = new ArrayList<String>();
		final int numConfigs = configNames.length;
		for (int i = 0; i < numConfigs; i++) {
			String currentName = configNames[i];
			names.add(currentName);
		}
		return names;
	}

	@Override
	public ArrayList<Class<?>> getConfigTypes() {
		ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		final int numConfigs = configTypes.length;
		for (int i = 0; i < numConfigs; i++) {
			Class<?> currentType = configTypes[i];
			types.add(currentType);
		}
		return types;
	}


	@SuppressWarnings("unchecked")
	@Override
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

		// Validation runs before any field is assigned, so a rejected list leaves the current
		// settings untouched.
		validateConfigs(configs);

		@SuppressWarnings("rawtypes")
		Selectable sel = (Selectable) configs.get(0);
		String pathFuncTypeTmp = (String) sel.getSelection();
		// An unmatched selection would leave Linear, but validateConfigs has already rejected that
		// case.
		pathFuncIndex = 0;
		for (int i = 0; i < pathTypes.length; i++) {
			if (pathFuncTypeTmp.equals(pathTypes[i]))
				pathFuncIndex = i;
		}

		smoothFitCoefs = ((Boolean) configs.get(1)).booleanValue();
		// With smoothing off the window shrinks to one point.
		if(smoothFitCoefs)
			numCoefSmoothPts = NUM_SMOOTH_POINTS;
		else
			numCoefSmoothPts = 1;

		degradationLimit = (Double) configs.get(2);

		numLookbackPts = (Integer) configs.get(3);

		// update the state to reference the latest numLookbackPts value
		state = new GPMState(numLookbackPts, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
		@SuppressWarnings("rawtypes")
		Selectable<String> sel = new Selectable();
		for (String type: pathTypes) {
			sel.addChoice(type);
		}

		// An index set through setPathFuncIndex outside 0..2 is shown as the first choice.
		if (pathFuncIndex >= 0 && pathFuncIndex < pathTypes.length) {
			sel.setSelectedIndex(pathFuncIndex);
		} else { 
			sel.setSelectedIndex(0); 
		}

		configs.add(sel);
		configs.add(new Boolean(smoothFitCoefs));
		configs.add(degradationLimit);
		configs.add(new Integer(numLookbackPts));

		return configs;
	}

	void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException{

		// The list must hold exactly four entries, in order: a Selectable, a Boolean, a Double and
		// an Integer.
		if (!(configs == null || configs.size() != configNames.length)) {

			/* Check the path function type */
			@SuppressWarnings("rawtypes")
			Selectable sel = (Selectable) configs.get(0);
			String pathFuncTypeTmp = (String) sel.getSelection();
			int pindx =-1;
			for (int i = 0; i < pathTypes.length; i++) {
				if (pathTypes[i].equals(pathFuncTypeTmp))
				{
					pindx = i;
				}
			}

			if (pathFuncTypeTmp == null || pathFuncTypeTmp.isEmpty() || pindx == -1)
				throw new PluginConfigurationException(this,
						"Invalid path function type\nPlease specify the path function as one of the following : "
								+ Arrays.toString(pathTypes));

			/* Check the smooth path fit coefficients option */
			Boolean sFitCoefTmp = (Boolean) configs.get(1);
			if (sFitCoefTmp == null) 
				throw new PluginConfigurationException(this,
						"Please specify the smoothing parameter for fit coeffecients");

			/* Check the degradation limit */
			Double degradationLimitTmp = (Double) configs.get(2);

			// Any finite value is accepted, including zero and negative values.
			if (degradationLimitTmp == null || Double.isNaN(degradationLimitTmp) || Double.isInfinite(degradationLimitTmp))
				throw new PluginConfigurationException(this,
						"Invalid degradation limit\nPlease specify a numeric value for the degradation limit");

			/* Check the number of lookback points */
			Integer numLookbackPtsTmp = (Integer) configs.get(3);
			// The accepted range is 15 to 10000, both ends included.
			if (numLookbackPtsTmp == null || numLookbackPtsTmp < MIN_PATH_DATA_POINTS || numLookbackPtsTmp > 10000)
				throw new PluginConfigurationException(this,
						"Invalid number of lookback points" + "\n"
								+ "Please specify a value greater than " + MIN_PATH_DATA_POINTS
								+ " and lesser than " + 10000
								+ " for the number of lookback points");

		}
		else{

			throw new PluginConfigurationException(this,
					"Please provide valid configuration values");}
	}


	@Override
	public int getNumCalibrationPasses() {
		// With no passes, the calibration hooks do nothing and isCalibrated always returns true.
		return 0;
	}

	@Override
	public void startCalibration(int passIndex) throws CalibrationException {
	}

	@Override
	public void calibrate(ReadOnlyMessage data) throws CalibrationException {
	}

	@Override
	public void stopCalibration(int passIndex) throws CalibrationException {
	}

	@Override
	public boolean isCalibrated() {
		return true;
	}

	@Override
	public void invalidateCalibration() {
	}

	/**
	 * Resets the state and marks the model as training. */
	@Override
	public void calibrationStarted() {
		// The state is cleared before training is flagged, so training starts from an empty
		// window.
		invalidateCalibration();
		state.reset();
		training = true;
	}

	/**
	 * Clears the training flag and resets the state. */
	@Override
	public void calibrationStopped() {
		training = false;
		state.reset();
	}

	@Override
	public void dataSetChanged() {
		// A data set change clears the window only while training.
		if (training) {
			state.reset();
		}
	}
	
	/**
	 * No model parameters to calibrate */
	@Override
	public ArrayList<String> getCalibrationParamNames() {
		return null;
	}

	/**
	 * This model derives its inputs from both bound and unbound signals. The unbound inputs for this model are the "usage" and "degradation" signals.  
	 *
	 * @return a list of model signal names */
	@Override
	public ArrayList<String> getMonitoringParamNames() {
		ArrayList<String> names = new ArrayList<String>();
		names.add("Usage");
		names.add("Degradation");
		return names;
	}
	
	@Override
	public void setCalibrationDegradationSignals(ArrayList<String> sigs) {
		super.setCalibrationDegradationSignals(sigs);
		if (sigs != null) {
			// Setting new signals discards the collected observations. A null list keeps them.
			state = new GPMState(numLookbackPts, false);
		}
	}

	@Override
	public void verify() throws VerifyException {
		super.verify();
		try {
			// This checks the current fields through getConfigs. An out-of-range path index has
			// already been mapped to 0 there, so it passes.
			validateConfigs(getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}
	}

	/**
	 * Returns the name of the signal input for usage. 
	 *
	 * @return the name of the signal input chosen to represent usage, or null if this prognostic model has no usage input.
	 */
	@Override
	public String getUsageSignal() {
		// Usage is the first degradation signal. prognose reads index 0 as usage and index 1 as
		// degradation.
		ArrayList<String> sigs = getMonitoringDegradationSignals();
		if (sigs != null) {
			if(sigs.size() > 0)
				return sigs.get(0);
		}
		return null;
	}

	/**
	 * Check for compatible unbound models.
	 *
	 * @param type to check compatibility between this model and
	 * @return true if the passed in type is a compatible input for this model, otherwise false
	 */
	@Override
	public boolean isCompatibleInputType(Class<?> type) {
		// The valid return type is <code>java.lang.Number</code> and all its subclasses
		boolean isCompatible = false;
		// Accepts Number and every subclass, such as Integer or Double.
		if(Number.class.isAssignableFrom(type))
			isCompatible = true;
		return isCompatible;
	}
	
	/**
	 * Check for compatible bound models.
	 *
	 * @param type to check compatibility between this model and
	 * @param paramName parameter
	 * @return true if the passed in type is a compatible input for this model, otherwise false
	 */
	@Override
	public boolean isCompatibleBoundInputType(Class<?> type, String paramName) {
		// The valid return type is <code>java.lang.Number</code> and all its subclasses
		boolean isCompatible = false;
		if(Number.class.isAssignableFrom(type))
			isCompatible = true;
		return isCompatible;
	}
	
	
	@Override
	public RULDescriptor prognose(ReadOnlyMessage message) {

		ArrayList<String> signalNames = getMonitoringDegradationSignals();
		
		// If either input is missing, the method returns null without touching the state, so the
		// window does not advance.
		if(message.getData(signalNames.get(0))==null){
			return null;}
		if(message.getData(signalNames.get(1))==null){
			return null;}
		
		state.update(message, signalNames);

		DataPoint[] pathDataPoints = state.getPathDataPoints(false);

		// Returns null until the window is full. With 100 lookback points, the first 99 accepted
		// messages yield no estimate.
		if (pathDataPoints == null || pathDataPoints.length < numLookbackPts)
			return null;

		double last_usage = state.getLastUsageObs();
		// Usage step between the last two points, e.g. 120.0 - 118.5 = 1.5.
		double delta = ((Number)pathDataPoints[pathDataPoints.length - 1].getVal(0)).doubleValue() - ((Number)pathDataPoints[pathDataPoints.length - 2].getVal(0)).doubleValue();

		double ddelta = 0.0;

		DegradationPath fittedPath = null;

		FitResult frslt = null;

		double[] coeffs = null;

		ProjectionResult prslt = null;

		StringBuilder coeffStr = new StringBuilder();

		switch (pathFuncIndex) {

		case 0: // Linear:  a + bx 

			fittedPath = new Linear();
			frslt = fittedPath.FitToDegradationData(pathDataPoints);

			if (frslt != null) {

				coeffs = frslt.getPathCoeffecients();

				// With smoothing on, the averaged coefficients replace the raw ones before the
				// direction check and the projection. Only then are they written to the detail
				// string.
				if (smoothFitCoefs)
				{
					// Apply smoothing to the coefficients
					coeffEwma[0].addData(coeffs[0]);
					coeffEwma[1].addData(coeffs[1]);

					coeffs[0] = coeffEwma[0].getValue();
					coeffs[1] = coeffEwma[1].getValue();
					coeffStr.append("a : ").append(coeffs[0]).append(", b: ").append(coeffs[1]);
				}

				// Compute the change in fitted degradation between the 1st and last points
				// to decide the path direction.
				double firstValEst = fittedPath.ComputeDegradation(new double[] {((Number)pathDataPoints[0].getVal(0)).doubleValue()}, coeffs);
				double lastValEst = fittedPath.ComputeDegradation(new double[] {((Number)pathDataPoints[pathDataPoints.length-1].getVal(0)).doubleValue()}, coeffs);
				ddelta = lastValEst - firstValEst;

				prslt = fittedPath.ProjectTo(degradationLimit, last_usage, delta,
						ddelta > 0.0 ? DegradationPath.PATH_DIRECTION.INCREASING : DegradationPath.PATH_DIRECTION.DECREASING,
								coeffs, null);
			}
			break;

		case 1: // Quadratic:   a + bx^2

			fittedPath = new SimpleQuadratic();
			frslt = fittedPath.FitToDegradationData(pathDataPoints);

			if (frslt != null) {


				coeffs = frslt.getPathCoeffecients();


				if (smoothFitCoefs)
				{
					// Apply smoothing to the coefficients
					coeffEwma[0].addData(coeffs[0]);
					coeffEwma[1].addData(coeffs[1]);

					coeffs[0] = coeffEwma[0].getValue();
					coeffs[1] = coeffEwma[1].getValue();
					coeffStr.append("a : ").append(coeffs[0]).append(", b: ").append(coeffs[1]);
				}

				// Compute the change in fitted degradation between the 1st and last points
				// to decide the path direction.
				double firstValEst = fittedPath.ComputeDegradation(new double[] {((Number)pathDataPoints[0].getVal(0)).doubleValue()}, coeffs);
				double lastValEst = fittedPath.ComputeDegradation(new double[] {((Number)pathDataPoints[pathDataPoints.length-1].getVal(0)).doubleValue()}, coeffs);
				ddelta = lastValEst - firstValEst;

				prslt = fittedPath.ProjectTo(degradationLimit, last_usage, delta,
						ddelta > 0.0 ? DegradationPath.PATH_DIRECTION.INCREASING : DegradationPath.PATH_DIRECTION.DECREASING,
								coeffs, null);

			}
			break;

		case 2: // Cubic:   a + bx^3

			fittedPath = new SimpleCubic();
			frslt = fittedPath.FitToDegradationData(pathDataPoints);

			if (frslt != null) {

				coeffs = frslt.getPathCoeffecients();

				if (smoothFitCoefs)
				{
					// Apply smoothing to the coefficients
					coeffEwma[0].addData(coeffs[0]);
					coeffEwma[1].addData(coeffs[1]);

					coeffs[0] = coeffEwma[0].getValue();
					coeffs[1] = coeffEwma[1].getValue();
					coeffStr.append("a : ").append(coeffs[0]).append(", b: ").append(coeffs[1]);
				}

				// Compute the change in fitted degradation between the 1st and last points
				// to decide the path direction.
				double firstValEst = fittedPath.ComputeDegradation(new double[] {((Number)pathDataPoints[0].getVal(0)).doubleValue()}, coeffs);
				double lastValEst = fittedPath.ComputeDegradation(new double[] {((Number)pathDataPoints[pathDataPoints.length-1].getVal(0)).doubleValue()}, coeffs);
				ddelta = lastValEst - firstValEst;       

				prslt = fittedPath.ProjectTo(degradationLimit, last_usage, delta,
						ddelta > 0.0 ? DegradationPath.PATH_DIRECTION.INCREASING : DegradationPath.PATH_DIRECTION.DECREASING,
								coeffs, null);

			}
			break;

		// A path index outside 0..2 is fitted as Linear.
		default:

			fittedPath = new Linear();
			frslt = fittedPath.FitToDegradationData(pathDataPoints);

			if (frslt != null) {

				coeffs = frslt.getPathCoeffecients();

				if (smoothFitCoefs)
				{
					// Apply smoothing to the coefficients
					coeffEwma[0].addData(coeffs[0]);
					coeffEwma[1].addData(coeffs[1]);

					coeffs[0] = coeffEwma[0].getValue();
					coeffs[1] = coeffEwma[1].getValue();
					coeffStr.append("a : ").append(coeffs[0]).append(", b: ").append(coeffs[1]);
				}

				// Compute the change in fitted degradation between the 1st and last points
				// to decide the path direction.
				double firstValEst = fittedPath.ComputeDegradation(new double[] {((Number)pathDataPoints[0].getVal(0)).doubleValue()}, coeffs);
				double lastValEst = fittedPath.ComputeDegradation(new double[] {((Number)pathDataPoints[pathDataPoints.length-1].getVal(0)).doubleValue()}, coeffs);
				ddelta = lastValEst - firstValEst;

				prslt = fittedPath.ProjectTo(degradationLimit, last_usage, delta,
						ddelta > 0.0 ? DegradationPath.PATH_DIRECTION.INCREASING : DegradationPath.PATH_DIRECTION.DECREASING,
								coeffs, null);
			}
			break;

		}

		// Derive the RUL from the projected target usage
		if (frslt != null && prslt != null) {


			// An infinite target usage means the projection never reaches the limit, so no
			// estimate is returned.
			if (Double.isInfinite(prslt.getTargetUsage())) {
				log.fine("GPM : target usage is infinity");
				return null;
			}

			// For example, a target of 500 with last usage 420 gives an RUL of 80. A target of 400
			// would give -20, which becomes 0 below.
			double rulEstimate = prslt.getTargetUsage() - state.getLastUsageObs();

			if (rulEstimate < 0)
				rulEstimate = 0;

			coeffStr.append(", ");
			coeffStr.append("Chi Square : ").append(frslt.getFitMetric()).append(", ");

			coeffStr.append("Num Points: ").append(pathDataPoints.length);
			coeffStr.append(", ");
			coeffStr.append("eolEst : ").append(rulEstimate).append(", ");

			coeffStr.append("Usage : ").append(state.getLastUsageObs());

			// The single estimate fills the first three slots and the fourth is NaN. The string
			// carries the fit details.
			return new RULDescriptor(rulEstimate, rulEstimate, rulEstimate, Double.NaN, coeffStr.toString());
		}
		
		return null;

	}

	@Override
	public void monitoringStarted() {
		state.reset();
		// Every path type builds the same pair of averages, one for a and one for b.
		switch (pathFuncIndex) {

		case 0: // Linear:  a + bx 
			coeffEwma = new ExpWeightedMovingAvg[2];
			coeffEwma[0] = new ExpWeightedMovingAvg(numCoefSmoothPts);
			coeffEwma[1] = new ExpWeightedMovingAvg(numCoefSmoothPts);
			break;

		case 1: // Quadratic:   a + bx^2
			coeffEwma = new ExpWeightedMovingAvg[2];
			coeffEwma[0] = new ExpWeightedMovingAvg(numCoefSmoothPts);
			coeffEwma[1] = new ExpWeightedMovingAvg(numCoefSmoothPts);
			break;

		case 2:// Cubic:   a + bx^3
			coeffEwma = new ExpWeightedMovingAvg[2];
			coeffEwma[0] = new ExpWeightedMovingAvg(numCoefSmoothPts);
			coeffEwma[1] = new ExpWeightedMovingAvg(numCoefSmoothPts);
			break;

		default:
			coeffEwma = new ExpWeightedMovingAvg[2];
			coeffEwma[0] = new ExpWeightedMovingAvg(numCoefSmoothPts);
			coeffEwma[1] = new ExpWeightedMovingAvg(numCoefSmoothPts);
			break;
		}


	}

	@Override
	public void monitoringStopped() {
		state.reset();
		// Dropping the averages means the next monitoring run starts smoothing from scratch.
		coeffEwma = null;		
	}
}
