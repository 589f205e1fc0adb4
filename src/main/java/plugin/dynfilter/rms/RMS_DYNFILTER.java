package plugin.dynfilter.rms;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.UnboundParamDynamicDataFilter;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

/**
 * A dynamic filter that screens a whole data point by the RMS of all its signal values. The limit
 * is either configured or learned as the largest RMS seen in training.
 */
public class RMS_DYNFILTER extends UnboundParamDynamicDataFilter implements MultipassCalibration {
	private static final String DESCRIPTION = "An input data vector is screened if the root mean square (RMS) of the signal data values in the vector exceeds the specified RMS limit.";
	private static final ArrayList<String> INPUT_PARAM_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> INPUT_PARAM_TYPES = new ArrayList<Class<?>>();
	public static final double MAX_ALLOWED_RMS = 1.0E10;
	public static final double DEFAULT_ALLOWED_RMS = 10.0d;

	// Configs
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();

	/**
	 * By default the filter uses multipass training, and the limit is 10.0 until it is trained or
	 * configured.
	 */
	private CalibrationMethod preferredTrainingMethod = CalibrationMethod.MULTIPASS;
	private double allowedRMS = DEFAULT_ALLOWED_RMS;
	/**
	 * Training is on by default, so setConfigs invalidates calibration only when the flag changes
	 * from false to true.
	 */
	private boolean trainingRMSUsed = true;
	private boolean rmsTrained;

	static {
		INPUT_PARAM_NAMES.add("Input");
		INPUT_PARAM_TYPES.add(Number.class);

		CONFIG_NAMES.add("Allowed RMS");
		CONFIG_NAMES.add("Train");

		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Boolean.class);
	}

	public RMS_DYNFILTER() {
		rmsTrained = false;
		super.setName("RMS");
	}

	@Override
	public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
		this.preferredTrainingMethod = tMethodIn;
	}

	@Override
	public CalibrationMethod getPreferredCalibrationMethod() {
		return this.preferredTrainingMethod;
	}

	/**
	 * Sets the allowed RMS for this filter
	 * 
	 * @param allowedRMSIn the allowed RMS for this filter
	 */
	public void setAllowedRMS(double allowedRMSIn) {
		this.allowedRMS = allowedRMSIn;
	}

	/**
	 * Gets the allowed RMS for this filter
	 * 
	 * @return the allowedRMS
	 */
	public double getAllowedRMS() {
		return this.allowedRMS;
	}

	/**
	 * Sets the RMS trained flag for this filter
	 * 
	 * @param rmsTrainedIn the RMS trained flag for this filter
	 */
	public void setRMSTrained(boolean rmsTrainedIn) {
		this.rmsTrained = rmsTrainedIn;
	}

	/**
	 * Gets the RMS trained flag for this filter
	 * 
	 * @return the RMS trained flag
	 */
	public boolean isRMSTrained() {
		return this.rmsTrained;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	public ArrayList<String> getInputParamNames() {
		return INPUT_PARAM_NAMES;
	}

	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		int indx = -1;
		if ((indx = INPUT_PARAM_NAMES.indexOf(paramName)) != -1) {
			return INPUT_PARAM_TYPES.get(indx).isAssignableFrom(type);
		}
		return false;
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
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		validateConfigs(configs);

		if (trainingRMSUsed != ((Boolean) configs.get(1))) {
			trainingRMSUsed = (Boolean) configs.get(1);
			if (trainingRMSUsed) {
				invalidateCalibration();
			}
		}
		// The configured limit is applied only when training is off. Otherwise the trained limit
		// is kept.
		if (!trainingRMSUsed) {
			Double allowedRMSTmp = (Double) configs.get(0);
			allowedRMS = allowedRMSTmp;
		}
	}

	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> v = new ArrayList<Object>();
		v.add(this.allowedRMS);
		v.add(this.trainingRMSUsed);
		return v;
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type) {
		return Number.class.isAssignableFrom(type);
	}

	@Override
	public int getWindowSize() {
		// Each data point is judged on its own, with no history.
		return 1;
	}

	/**
	 * @return true if training is not used, otherwise whether the RMS has been
	 *         trained.
	 */
	@Override
	public boolean isCalibrated() {
		if (!trainingRMSUsed) {
			return true;
		}
		// A NaN limit means a training pass started but has not completed.
		return rmsTrained && !Double.isNaN(allowedRMS);
	}

	/**
	 * Marks the RMS as not trained.
	 */
	@Override
	public void invalidateCalibration() {
		rmsTrained = false;
	}

	@Override
	public int getNumCalibrationPasses() {
		// With training off there are no passes, so calibrate(DataPoint[]) does nothing.
		return trainingRMSUsed ? 1 : 0;
	}

	@Override
	public void startCalibration(int pass) throws CalibrationException {
		if (!trainingRMSUsed) {
			return;
		}
		switch (pass) {
		case 0:
			// NaN marks that no RMS has been seen yet, so the first usable point sets the limit.
			allowedRMS = Double.NaN;
			rmsTrained = false;
			break;
		}

	}

	@Override
	public void calibrate(DataPoint[] values) throws CalibrationException {
		// Each pass runs in order: start, then every point, then stop.
		for (int pIndx = 0; pIndx < getNumCalibrationPasses(); pIndx++) {
			startCalibration(pIndx);
			for (DataPoint value : values) {
				calibrate(pIndx, value);
			}
			stopCalibration(pIndx);
		}
	}

	@Override
	public void calibrate(int pass, DataPoint value) throws CalibrationException {
		if (!trainingRMSUsed) {
			return;
		}
		switch (pass) {
		case 0:
			double s2 = 0;
			for (int i = 0; i < value.getNumVals(); ++i) {
				double val = ((Number) value.getVal(i)).doubleValue();
				// A point that holds any NaN value is skipped entirely rather than counted with a
				// smaller RMS.
				if (Double.isNaN(val)) {
					return;
				}
				s2 += val * val;
			}
			// For example, values 3 and 4 give s2 = 25 and an RMS of sqrt(25 / 2), about 3.54. An
			// empty point gives NaN and is skipped.
			double rms = (value.getNumVals() > 0) ? Math.sqrt(s2 / value.getNumVals()) : Double.NaN;
			if (Double.isNaN(rms)) {
				return;
			} else if (Double.isNaN(allowedRMS)) {
				allowedRMS = rms;
			} else if (rms > allowedRMS) {
				allowedRMS = rms;
			}
			break;
		}
	}

	@Override
	public void stopCalibration(int pass) throws CalibrationException {
		if (!trainingRMSUsed) {
			return;
		}
		switch (pass) {
		case 0:
			// This is thrown when no point gave a usable RMS, for example when every point was
			// empty or held NaN.
			if (Double.isNaN(allowedRMS)) {
				throw new CalibrationDataException(this, "Training requires at least 1 point");
			}
			rmsTrained = true;
			break;
		}
	}

	/**
	 * <br>
	 * Notice:<br>
	 * A value is filtered out if the RMS of its signal values exceeds the
	 * allowed RMS
	 */
	@Override
	public boolean isFiltered(DataPoint value) {

		// Compute sum of squares
		double s2 = 0;
		for (int i = 0; i < value.getNumVals(); ++i) {
			double val = ((Number) value.getVal(i)).doubleValue();
			s2 += val * val;
		}
		// An empty point gives NaN, and a comparison with NaN is false, so it is never filtered.
		// The same holds for every point while the limit is NaN during training.
		double rms = (value.getNumVals() > 0) ? Math.sqrt(s2 / value.getNumVals()) : Double.NaN;
		// Filter out values above the allowed RMS
		if (rms > allowedRMS) {
			return true;
		}
		return false;
	}

	/**
	 * Restarts this component.
	 */
	@Override
	public void restart() {
		// Nothing to do here
	}

	/**
	 * Validates the configuration and checks that input signals are bound
	 */
	@Override
	public void verify() throws VerifyException {
		// Validate the configs
		try {
			validateConfigs(getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}

		// One or more bound signals are accepted; the RMS covers all of them.
		if (super.getInputSignals().isEmpty()) {
			throw new SignalBindingVerifyException(this, "No input signals");
		}
	}

	/**
	 * Verify the configs are valid and if not an exception is thrown.
	 * 
	 * @param configs the configs to validate
	 * @throws PluginConfigurationException if the configs are not valid
	 */
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		if (configs == null || configs.size() != CONFIG_NAMES.size()) {
			throw new PluginConfigurationException(this,
					"Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
		}

		// The limit is checked only when training is off and must lie between 0 and 1.0E10
		// inclusive.
		if (!((Boolean) configs.get(1))) {
			Double allowedRMSTmp = (Double) configs.get(0);
			// NaN is rejected first because the range comparisons below would let it through.
			if (allowedRMSTmp == null || Double.isNaN(allowedRMSTmp) || Double.isInfinite(allowedRMSTmp)) {
				throw new PluginConfigurationException(this,
						"Invalid allowed RMS value\nPlease specify a numeric value for the allowed RMS value");
			} else if (allowedRMSTmp < 0) {
				throw new PluginConfigurationException(this, "Allowed RMS must be at least 0");
			} else if (allowedRMSTmp > RMS_DYNFILTER.MAX_ALLOWED_RMS) {
				throw new PluginConfigurationException(this, "Allowed RMS must be at most 1.0E10");
			}
		}
	}
}
