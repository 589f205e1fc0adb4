package plugin.predmodel;

import com.solralia.core.BoundParamPredictiveModel;
import com.solralia.core.Calibration;
import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.CurveFit;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.Signal;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * This class uses statistics gathered from the test data and creates a model
 * using the input params, output params, and a curve fit.
 */
public abstract class Relation extends BoundParamPredictiveModel implements
		Calibration {

	private ArrayList<String> inputParamNames = new ArrayList<String>();

	private ArrayList<String> configNames = new ArrayList<String>();

	private ArrayList<Class<?>> configTypes = new ArrayList<Class<?>>();

	private double chi2 = 0.0;

	private double coef_det = 0.0;

	private String desc = new String();

	private String filename = new String();

	private boolean calibrated = false;

	private Boolean doCalibrate = true;

	private int relationType;

	public Relation() {
		// Index 0 of the configs is the "Fit Coefficients" flag. calibrate therefore writes fitted
		// coefficients from index 1 onward.
		configNames.add(0, "Fit Coefficients");
		configTypes.add(0, Boolean.class);
	}

	public void setRelationType(int type) {
		this.relationType = type;
	}

	public int getRelationType() {
		return this.relationType;
	}

	public void setInputParamNames(ArrayList<String> paramNamesIn) {
		inputParamNames = paramNamesIn;
	}

	/**
	 * This function implements getInputParamNames by returning the
	 * inputParamNames list set for this relation.
	 */
	public ArrayList<String> getInputParamNames() {
		return inputParamNames;
	}

	/**
	 * Returns the data stream of the last input signal. The result is null if
	 * there are no input signals or parameter names, or if the number of input
	 * signals differs from the number of input parameter names.
	 */
	public ArrayList<DataStream> getDataStreams() {

		// Find input signals
		ArrayList<Signal> inSigs = this.getInputSignals();

		// Make sure there are inputs, input parameter names, and they are the
		// same size
		if (inSigs == null || inputParamNames == null || inSigs.isEmpty()
				|| inSigs.size() != inputParamNames.size()) {
			return null;
		}

		// Set up return list and take the data stream of the last signal
		ArrayList<DataStream> dStreams = new ArrayList<DataStream>();

		// The sizes were checked to be equal above, so this index is the last input signal.
		Signal insig = inSigs.get(inputParamNames.size() - 1);

		if (insig != null) {
			dStreams.add(insig.getTag());
		}
		return dStreams;
	}

	public void setConfigNames(ArrayList<String> configNamesIn) {
		configNames = configNamesIn;
	}

	public ArrayList<String> getConfigNames() {
		return configNames;
	}

	public void setConfigTypes(ArrayList<Class<?>> configTypesIn) {
		configTypes = configTypesIn;
	}

	public ArrayList<Class<?>> getConfigTypes() {
		return configTypes;
	}

	public void setDesc(String description) {
		desc = description;
	}

	public String getDesc() {
		return desc;
	}

	public String getDescription() {
		return desc;
	}

	public void setFilename(String filenameIn) {
		filename = filenameIn;
	}

	public String getFilename() {
		return filename;
	}

	public void setChi2(double fitStatIn) {
		this.chi2 = fitStatIn;
	}

	public double getChi2() {
		return this.chi2;
	}

	public void setCoef_det(double fitStatIn) {
		this.coef_det = fitStatIn;
	}

	public double getCoef_det() {
		return this.coef_det;
	}

	/**
	 * Sets Input signals for this predictive model.
	 * 
	 * @param inputSignalsIn
	 *            - The input signals for this predictive model to bind to
	 * @throws SignalBindingVerifyException
	 *             - When the signals cannot be bound
	 */
	public void setInputSignals(ArrayList<Signal> inputSignalsIn)
			throws SignalBindingVerifyException {
		super.setInputSignals(inputSignalsIn);
	}

	public void setDoCalibrate(boolean doCalibrateIn) {
		// Calibration is invalidated only when calibration is switched from off to on while the
		// relation is calibrated. Switching it off keeps the current calibration.
		if (calibrated && !doCalibrate && doCalibrateIn) {
			invalidateCalibration();
		}
		this.doCalibrate = doCalibrateIn;
	}

	public boolean isDoCalibrate() {
		return doCalibrate;
	}

	public void setCalibrated(boolean calibratedIn) {
		this.calibrated = calibratedIn;
	}

	public boolean isCalibrated() {
		return this.calibrated;
	}

	public MutableTreeNode getMutableTreeNode() {
		DefaultMutableTreeNode currTNode = (DefaultMutableTreeNode) super
				.getMutableTreeNode();

		DefaultMutableTreeNode fitStatNode;
		// A description node is added only for a non-blank description, and it holds the trimmed
		// text.
		if (desc != null && !"".equals(desc.trim()))
			currTNode.add(new DefaultMutableTreeNode(desc.trim()));
		currTNode.add(fitStatNode = new DefaultMutableTreeNode("Fit Statistics"));
		fitStatNode.add(new DefaultMutableTreeNode("Chi Squared: " + this.chi2));
		fitStatNode.add(new DefaultMutableTreeNode("Coefficient of Determination: "
				+ this.coef_det));

		return currTNode;
	}

	/**
	 * use fit_relation to fit coefficients to the data
	 * 
	 * @param trainingData
	 *            an array of DataPoint's to calibrate to
	 * @throws CalibrationException
	 *             if there is an errors while calibrating, most likely with the
	 *             data
	 */
	public void calibrate(DataPoint[] trainingData) throws CalibrationException {
		// With calibration off, the relation is marked calibrated without changing the configs or
		// the fit statistics.
		if (!doCalibrate) {
			calibrated = true;
			return;
		}
		try {
			ArrayList<Object> tempConfigs = getConfigs();
			// The first config is the flag, so there is one coefficient per remaining config. For
			// example, 4 configs give 3 coefficients, which are written back to indices 1 to 3.
			double[] coefs = new double[tempConfigs.size() - 1];

			// The last input parameter is the dependent value, so x has one column fewer than
			// there are names. For example, 3 names give 2 independent columns.
			double[][] x = new double[trainingData.length][inputParamNames
					.size() - 1];
			double[] y = new double[trainingData.length];

			double[] fitStatArray = new double[2];

			convertValues(trainingData, x, y);

			// fitStatArray[0] is stored as chi-squared and fitStatArray[1] as the coefficient of
			// determination.
			CurveFit.fit_relation(x, y, relationType, coefs, fitStatArray);

			for (int i = 0; i < coefs.length; i++) {
				tempConfigs.set(i + 1, new Double(coefs[i]));
			}
			tempConfigs.trimToSize();

			setConfigs(tempConfigs);
			this.setChi2(fitStatArray[0]);
			this.setCoef_det(fitStatArray[1]);

			calibrated = true;
		} catch (Throwable e) {
			calibrated = false;
			throw new CalibrationDataException(this,
					"Error fitting function to data", e);
		}
	}

	/**
	 * In each point, the last value is y and all earlier values form that point's row of x. Values
	 * must be numbers, and a null value is rejected.
	 */
	private void convertValues(DataPoint[] data, double[][] x, double[] y)
			throws Exception {
		int numInputParams = inputParamNames.size() - 1;
		int numPts = data.length;
		for (int i = 0; i < numPts; i++) {
			Object[] allVals = data[i].getVals();
			int numVals = allVals.length;

			double tempX[] = new double[numInputParams];
			for (int ii = 0; ii < numVals - 1; ii++) {
				if (allVals[ii] == null)
					throw new Exception(
							"null independent parameter value in calibration data["
									+ i + "][" + ii + "]");

				tempX[ii] = ((Number) allVals[ii]).doubleValue();
			}

			if (allVals[numVals - 1] == null)
				throw new Exception(
						"null dependent parameter value in calibration data[" + i
								+ "]");
			Double tempY = ((Number) allVals[numVals - 1]).doubleValue();

			x[i] = tempX;
			y[i] = tempY;
		}
	}

	public void invalidateCalibration() {
		calibrated = false;
	}

	/**
	 * Not serialized. With fitting on, calibrate replaces the configs (the fitted coefficients), the
	 * fit statistics and the calibrated flag; with fitting off, only the flag.
	 */
	private transient ArrayList<Object> configsBk;
	private transient double chi2Bk;
	private transient double coef_detBk;
	private transient boolean calibratedBk;

	public void calibrationBackup() throws CalibrationException {
		configsBk = getConfigs();
		chi2Bk = chi2;
		coef_detBk = coef_det;
		calibratedBk = calibrated;
	}

	public void calibrationRollback() throws CalibrationException {
		try {
			setConfigs(configsBk);
		} catch (PluginConfigurationException e) {
			throw new CalibrationException(this, e);
		}
		chi2 = chi2Bk;
		coef_det = coef_detBk;
		calibrated = calibratedBk;
	}

}
