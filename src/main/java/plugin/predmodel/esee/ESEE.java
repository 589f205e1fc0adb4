/*
 * Configures, trains and runs a multivariable estimator that maps each observed input vector to an
 * estimated vector through an ESEEModel kernel. calibrate passes the training points, reducer type
 * and target size to ESEEModel.train. It keeps the per-signal statistics and a reduced reference
 * matrix, and a non-null selPts is what marks the model as calibrated. initilizePredictor runs
 * from calibrate or monitoringStarted and must precede predict. It hands the kernel a flattened
 * copy of the matrix and per-signal scale factors, and sizes the scratch arrays that predict
 * reuses. Changing the target size or reducer through setConfigs clears the matrix, so the model
 * needs training again.
 */
package plugin.predmodel.esee;

import com.solralia.core.Calibration;
import com.solralia.core.CalibrationException;
import com.solralia.core.DataReducer;
import com.solralia.core.DataStatistic;
import com.solralia.core.ExampleBasedPredictiveModel;
import com.solralia.core.FaultMask;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.PredModelException;
import com.solralia.core.Selectable;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.UnboundParamPredictiveModel;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.prediction_kernel.ESEEModel;

public class ESEE extends UnboundParamPredictiveModel implements
		Calibration,
		ExampleBasedPredictiveModel, FaultMask {
	private static final String DESCRIPTION = "Expert State Estimation Engine (ESEE) takes a vector of input data values and computes a corresponding vector of estimated data values using a multivariable regression method."
			+ "  Signals used as inputs should be well correlated to one another.";
	/**
	 * CONFIG_NAMES and CONFIG_TYPES are parallel and positional: index 0 is the cluster param, 1
	 * the target size, 2 the reducer, and setConfigs and validateConfigs read configs by these
	 * same indexes.
	 */
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
	/**
	 * Filled once in the static block from DataReducer and offered as the choices of the reducer
	 * Selectable in getConfigs.
	 */
	private static final ArrayList<String> REDUCER_TYPES = new ArrayList<String>();

	private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();

	/**
	 * validateConfigs accepts a cluster param from 0 to 1 inclusive, so the default of 0.8 is in
	 * range.
	 */
	private static final double MAX_CLUSTER_PARAM = 1;
	private static final double MIN_CLUSTER_PARAM = 0;
	private static final double DEFAULT_CLUSTER_PARAM = 0.8;
	private String REDUCER_TYPE = "CLUSTER";
	private double clusterParam = DEFAULT_CLUSTER_PARAM;
	private int targetSize = 100; // default target matrix size
	private double rangeExt = 0; // fraction that the normalization range should be extended to allow prediction value to go beyond the normalization limits

	private boolean normalized = true;

	private DataStatistic[] dStats = null; // mean and range of signals from training period
	/**
	 * Both scratch arrays are reallocated with one slot per reference row in initilizePredictor
	 * and passed into every predict call.
	 */
	private transient double[] simValsArray = null; // output used to calculate similarities from distances from input
	private transient boolean[] selObsFlagArray = null;
	private double[][] selPts; // array with selected training data points
	private transient ESEEModel eseeModel;
	/**
	 * Backups hold the same array references as dStats and selPts, so a rollback restores exactly
	 * the arrays in place at calibrationBackup.
	 */
	private transient DataStatistic[] dStatsBk;
	private transient double[][] selPtsBk;
	
	// Parameters passed to the ESEE model on initialization:
	private transient double[] R;
	/**
	 * R and scaleArray are built lazily by getR and getScaleArray; calibrate and
	 * calibrationRollback set them to null so they are rebuilt for the current matrix.
	 */
	private transient double[] scaleArray;

	static {
		CONFIG_NAMES.add("Cluster Param");
		CONFIG_NAMES.add("Preferred Reference Matrix Size");
		CONFIG_NAMES.add("Data Reducer");
		REDUCER_TYPES.addAll(DataReducer.getTypeNames());
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.add(Selectable.class);
	}

	public ESEE() {
		super();
		super.setName("ESEE");
	}

	public void setClusterParam(double clusterParamIn) {
		this.clusterParam = clusterParamIn;
	}

	public double getClusterParam() {
		return clusterParam;
	}

	public void setTargetSize(int targetSizeIn) {
		this.targetSize = targetSizeIn;
	}

	public int getTargetSize() {
		return targetSize;
	}

	public void setRangeExt(double rangeExtIn) {
		this.rangeExt = rangeExtIn;
	}

	public double getRangeExt() {
		return rangeExt;
	}

	public void setNormalized(boolean normalizedIn) {
		this.normalized = normalizedIn;
	}

	public boolean isNormalized() {
		return normalized;
	}

	public void setDStats(DataStatistic[] dStatsIn) {
		this.dStats = dStatsIn;
	}

	public DataStatistic[] getDStats() {
		return dStats;
	}

	public void setSelPts(double[][] setPtsIn) {
		this.selPts = setPtsIn;
	}

	public double[][] getSelPts() {
		return selPts;
	}

	public String getREDUCER_TYPE() {
		return REDUCER_TYPE;
	}

	public void setREDUCER_TYPE(String REDUCER_TYPE) {
		this.REDUCER_TYPE = REDUCER_TYPE;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public ArrayList<String> getConfigNames() {
		return CONFIG_NAMES;
	}

	@Override
	public ArrayList<Class<?>> getConfigTypes() {
		return CONFIG_TYPES;
	}

	@Override
	public void setConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
		validateConfigs(configs);
		Double clusterParamTmp = (Double) configs.get(0);
		this.clusterParam = clusterParamTmp.doubleValue();
		Integer targetSizeTmp = (Integer) configs.get(1);
		// A new target size discards training only if it differs from both the stored target and
		// the row count of an existing trained matrix; for example, with target 100 and a trained
		// matrix of 87 rows, resubmitting the 87 that getConfigs reported keeps the calibration.
		if (this.targetSize != targetSizeTmp.intValue()
				&& !(this.isCalibrated() && this.selPts.length == targetSizeTmp.intValue())) {
			this.targetSize = targetSizeTmp.intValue();
			invalidateCalibration();
		}
		//For the Data Reducer configuration parameter
		Selectable<?> sel = (Selectable<?>) configs.get(2);
		// The reducer names are compared ignoring case, and any real change clears the trained
		// matrix.
		String currREDUCER_TYPE = REDUCER_TYPE;
		REDUCER_TYPE = (String) sel.getSelection();
		if (!REDUCER_TYPE.equalsIgnoreCase(currREDUCER_TYPE)) {
			invalidateCalibration();
		}

	}

	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> v = new ArrayList<Object>(2);
		v.add(this.clusterParam);
		// When calibrated, the actual reference row count is reported in place of the requested
		// target size.
		if (this.isCalibrated())    {
			v.add(this.selPts.length);
		} else    {
			v.add(this.targetSize);
		}
		Selectable<String> sel = new Selectable<String>();
		for (String type : REDUCER_TYPES) {
			sel.addChoice(type);
		}
		// A reducer name not found in REDUCER_TYPES leaves the selection index unset.
		if ((this.REDUCER_TYPE != null)
				&& REDUCER_TYPES.contains(this.REDUCER_TYPE)) {
			sel.setSelectedIndex(REDUCER_TYPES.indexOf(this.REDUCER_TYPE));
		}
		v.add(sel);

		return v;
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type) {
		return Number.class.isAssignableFrom(type);
	}

	/**
	 * Creates the kernel once and reuses it, but re-initializes it each call with the signal
	 * count, the reference row count, the flattened matrix and the scale factors; without a
	 * trained matrix it throws.
	 */
	private void initilizePredictor() throws PredModelException {

		if (this.selPts != null) {
			if(eseeModel == null) {
				eseeModel = new ESEEModel();
			}
			eseeModel.setIdentifiableParent(this);
			eseeModel.initialize(dStats.length, selPts.length,getR(),getScaleArray());
			selObsFlagArray = new boolean[this.selPts.length];
			simValsArray = new double[this.selPts.length];
		} else {
			throw new PredModelException(this,
					"No Reference Matrix defined\n"
							+ "Please train the predictive model");
		}

	}

	@Override
	public void monitoringStarted() throws PHMException {
		initilizePredictor();
	}

	@Override
	public boolean isCalibrated() {
		return this.selPts != null;
	}

	@Override
	public void calibrationStarted() throws CalibrationException {
		// Clearing the matrix first makes isCalibrated false while training runs.
		invalidateCalibration();
	}

	@Override
	public void calibrationBackup() {
		dStatsBk = this.dStats;
		selPtsBk = this.selPts;
	}

	@Override
	public void calibrationRollback() {
		dStats = dStatsBk;
		selPts = selPtsBk;
		// The restored matrix may differ from the one the caches were built for, so both are
		// dropped.
		R = null;
		scaleArray = null;
	}

	@Override
	public void invalidateCalibration() {

		// Clearing selPts alone is enough for isCalibrated to return false and for
		// initilizePredictor to refuse to run.
		this.selPts = null;
		
	}

	@Override
	public void calibrate(DataPoint[] dataPoints) throws CalibrationException {

		//Start of calibration (training).
		Object[] retVals = ESEEModel.train(this, dataPoints,this.REDUCER_TYPE, this.targetSize,
				 this.getInputSignals());
		
		// train returns the per-signal statistics at index 0 and the selected reference rows at
		// index 1.
		dStats = (DataStatistic[]) retVals[0];
		selPts = (double[][]) retVals[1];
		R = null;
		scaleArray = null;
		simValsArray = null;
		selObsFlagArray = null;
		

		// If the kernel cannot be initialized, the new matrix is discarded so the model never
		// reports calibrated without a ready kernel.
		try {
			initilizePredictor();
		} catch (PredModelException e) {
			invalidateCalibration();
			throw new CalibrationException(this, e);
		}
		
		
		
	}

	@Override
	public DataPoint predict(DataPoint obs) throws PredModelException {

		// Requires initilizePredictor to have run, since it sets eseeModel and the two scratch
		// arrays used here.
		return eseeModel.predict(obs, dStats, clusterParam,
				selObsFlagArray, simValsArray, getInputSignals());
		
		
	}

	@Override
	public void verify() throws VerifyException {
		try {
			validateConfigs(getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}

		// At least two signals are required, consistent with the description's need for correlated
		// inputs.
		if (getInputSignals().size() < 2) {
			throw new SignalBindingVerifyException(this,
					"Atleast 2 input signals required");
		}

	}

	private void validateConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
		String paramName = "";

		// Exactly three values are required, matching CONFIG_NAMES.
		if ((configs == null) || configs.size() != CONFIG_NAMES.size()) {

			throw new PluginConfigurationException(this,
					"Please provide value for all '" + CONFIG_NAMES.size()
							+ "' parameters");
		}

		Double clusterParamTmp = (Double) configs.get(0);

		// NaN and infinity are rejected before the range checks, since comparisons with NaN are
		// always false and would let it pass.
		if ((clusterParamTmp == null) || clusterParamTmp.isNaN()
				|| clusterParamTmp.isInfinite()) {
			throw new PluginConfigurationException(this,
					"Invalid cluster param value"
							+ "\nPlease specify a numeric value for the cluster param");
		}
		if (clusterParamTmp < MIN_CLUSTER_PARAM) {
			throw new PluginConfigurationException(this,
					"Cluster param must be at least " + MIN_CLUSTER_PARAM);
		}
		if (clusterParamTmp > MAX_CLUSTER_PARAM) {

			throw new PluginConfigurationException(this,
					"Cluster param must be at most " + MAX_CLUSTER_PARAM);
		}

		Integer targetSizeTmp = (Integer) configs.get(1);
		if (targetSizeTmp == null) {
			throw new PluginConfigurationException(this,
					"Invalid reference matrix size"
							+ "\nPlease specify a numeric value for the reference matrix size");
		}
		// Only a lower bound applies; there is no maximum reference size.
		if (targetSizeTmp.intValue() < 1) {

			throw new PluginConfigurationException(this,
					"Target size must be at least 1");
		}

		Selectable<?> sel = (Selectable<?>) configs.get(2);
		paramName = (String) sel.getSelection();
		if (paramName == null) {
			throw new PluginConfigurationException(this,
					"Please select a training data reducer");
		}

	}

	/**
	 * Flattens the reference matrix column-major, one signal after another: with 3 rows and 2
	 * signals, selPts[1][1] lands at 1*3+1 = 4, giving R = [s00, s10, s20, s01, s11, s21].
	 */
	private double[] getR() {

		if (this.selPts == null) {
			return null;
		}
		if (R == null) {
			R = new double[selPts.length * dStats.length];
			for (int i = 0; i < selPts.length; i++) {
				for (int j = 0; j < dStats.length; j++) {
					R[j * selPts.length + i] = selPts[i][j];
				}
			}
		}
		return R;

	}

	/**
	 * Each signal's normalization limits are widened by rangeExt times its range on both sides,
	 * then divided by pi; for min 0, max 10, range 10 and rangeExt 0.1, this gives (11 - (-1)) /
	 * pi ≈ 3.82.
	 */
	private double[] getScaleArray() {

		if (this.selPts == null) {
			return null;
		}
		// Cached. Only calibrate and calibrationRollback clear it, so a later rangeExt change takes
		// effect after retraining.
		if (scaleArray == null) {
			scaleArray = new double[dStats.length];
			for (int j = 0; j < dStats.length; j++) {
				double range = dStats[j].getNormRange();
				double dmin = dStats[j].getNormMinVal() - this.rangeExt * range;
				double dmax = dStats[j].getNormMaxVal() + this.rangeExt * range;
				scaleArray[j] = (dmax - dmin) / Math.PI;
			}
		}
		return scaleArray;

	}

	@Override
	public boolean isMaskEnabled() {
		
		// Masking is reported as enabled unconditionally.
		return true;
	}

}
