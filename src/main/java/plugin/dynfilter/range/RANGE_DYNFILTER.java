/*
 * Adapts a RANGE kernel into a bound-parameter dynamic data filter. Four positional configs (min,
 * max, window size, train flag) are checked by validateConfigs and then pushed into the kernel.
 * Calibration and monitoring calls are forwarded to the kernel, and several of them first register
 * this plugin as the kernel's identifiable parent. isFiltered asks the kernel to detect a state
 * and screens any point that is neither NORMAL nor UNDECIDED.
 */
package plugin.dynfilter.range;

import com.solralia.core.BoundParamDynamicDataFilter;
import com.solralia.core.CalibrationException;
import com.solralia.core.CircularArray;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.VerifyException;
import com.solralia.core.WindowSizeException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.RANGE;

/**
 * Implementation of RANGE interpreted as a dynamic filter plug-in. Specific
 * implementation details are explained in the RANGE.java class.
 */
public class RANGE_DYNFILTER extends BoundParamDynamicDataFilter implements MultipassCalibration {
	private static final String DESCRIPTION = "A data value is screened if the value exceeds the specified range limit.";
	private static final ArrayList<String> INPUT_PARAM_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> INPUT_PARAM_TYPES = new ArrayList<Class<?>>();

	/**
	 * Holds every range, window and calibration value, so getConfigs reads its answers back from
	 * here rather than from fields of this class.
	 */
	private RANGE rangeKernel;

	static {
		INPUT_PARAM_NAMES.add("Input");
		INPUT_PARAM_TYPES.add(Number.class);
	}

	// Configs
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();

	static {
		// The order here fixes the config indices that setConfigs, getConfigs and validateConfigs
		// use: 0 min, 1 max, 2 window size, 3 train.
		CONFIG_NAMES.add("Min Range");
		CONFIG_NAMES.add("Max Range");
		CONFIG_NAMES.add("Window Size");
		CONFIG_NAMES.add("Train");

		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.add(Boolean.class);
	}

	public RANGE_DYNFILTER() {
		this.rangeKernel = new RANGE();
		super.setName(rangeKernel.getShortName());
		// A new instance starts in training mode, so min and max come from calibration until a
		// config with Train false is applied.
		rangeKernel.setTrainingRangeUsed(true);
	}

	/**
	 * Gets the RANGE object
	 * 
	 * @return the RANGE instance
	 */
	public RANGE getRangeKernel() {
		return rangeKernel;
	}

	/**
	 * Sets the RANGE kernel associated with this plugin
	 * 
	 * @param rangeK the RANGE kernel associated with this plugin
	 */
	public void setRangeKernel(RANGE rangeK) {
		this.rangeKernel = rangeK;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public ArrayList<String> getInputParamNames() {
		return INPUT_PARAM_NAMES;
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		int indx = -1;
		// Unknown parameter names give false; isAssignableFrom accepts Number subclasses such as
		// Integer or Double.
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
		// Validation runs before any kernel field changes, so a rejected config list leaves the
		// kernel untouched.
		validateConfigs(configs);

		// Calibration is invalidated only when training is switched on; switching it off keeps the
		// calibrated state, and the manual min and max below then overwrite the range.
		if (rangeKernel.isTrainingRangeUsed() != ((Boolean) configs.get(3))) {
			rangeKernel.setTrainingRangeUsed((Boolean) configs.get(3));
			if (rangeKernel.isTrainingRangeUsed()) {
				rangeKernel.invalidateCalibration();
			}
		}
		// In training mode the supplied min and max are ignored, so a later getConfigs reports the
		// kernel's trained or prior range instead.
		if (!rangeKernel.isTrainingRangeUsed()) {
			Double minRangeTmp = (Double) configs.get(0);
			Double maxRangeTmp = (Double) configs.get(1);
			rangeKernel.setMinRange(minRangeTmp);
			rangeKernel.setMaxRange(maxRangeTmp);
		}

		Integer winSize = (Integer) configs.get(2);
		// Each call installs a fresh CircularArray, so buffered values are dropped even when the
		// window size has not changed.
		rangeKernel.setInWindow(new CircularArray(winSize));
	}

	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> v = new ArrayList<Object>();
		// Values are added in CONFIG_NAMES order so the list can be fed straight back into
		// validateConfigs by verify.
		v.add(rangeKernel.getMinRange());
		v.add(rangeKernel.getMaxRange());
		v.add(rangeKernel.getWindowSize());
		v.add(rangeKernel.isTrainingRangeUsed());

		return v;
	}

	@Override
	public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
		rangeKernel.setPreferredCalibrationMethod(tMethodIn);
	}

	@Override
	public CalibrationMethod getPreferredCalibrationMethod() {
		return rangeKernel.getPreferredCalibrationMethod();
	}

	@Override
	public int getWindowSize() {
		return rangeKernel.getWindowSize();
	}

	/**
	 * Unlike the named overload, this one defers to the kernel's own type check instead of
	 * INPUT_PARAM_TYPES.
	 */
	public boolean isCompatibleInputType(Class<?> type) {
		return rangeKernel.isCompatibleInputType(type);
	}

	@Override
	public void calibrationStarted() throws CalibrationException {
		// The parent is set before the kernel phase starts, so the kernel is tied to this plugin
		// for the whole training or monitoring run.
		rangeKernel.setIdentifiableParent(this);
		rangeKernel.trainingStarted();
	}

	@Override
	public void monitoringStarted() throws PHMException {
		rangeKernel.setIdentifiableParent(this);
		rangeKernel.validatingStarted();
	}

	@Override
	public void restart() {
		rangeKernel.restart();
	}

	/**
	 * @return whether the range kernel is calibrated.
	 */
	@Override
	public boolean isCalibrated() {
		return rangeKernel.isCalibrated();
	}

	/**
	 * Invalidates the calibration of the range kernel.
	 */
	@Override
	public void invalidateCalibration() {
		rangeKernel.invalidateCalibration();
	}

	/**
	 * The range kernel will be calibrated on the given data points.
	 * 
	 * @param values Training data points.
	 * @throws CalibrationException if the data is not valid for training.
	 */
	@Override
	public void calibrate(DataPoint[] values) throws CalibrationException {
		// The per-pass methods below forward straight to the kernel without setting the parent;
		// the parent is assigned only in calibrationStarted, monitoringStarted and this bulk
		// calibrate.
		rangeKernel.setIdentifiableParent(this);
		rangeKernel.calibrate(values);
	}

	@Override
	public int getNumCalibrationPasses() {
		return rangeKernel.getNumCalibrationPasses();
	}

	@Override
	public void startCalibration(int pass) throws CalibrationException {
		rangeKernel.startCalibration(pass);
	}

	@Override
	public void calibrate(int pass, DataPoint value) throws CalibrationException {
		rangeKernel.calibrate(pass, value);
	}

	@Override
	public void stopCalibration(int pass) throws CalibrationException {
		rangeKernel.stopCalibration(pass);
	}

	/**
	 * <br>
	 * Notice:<br>
	 * A value is filtered out if the state detected by the range kernel is
	 * neither NORMAL nor UNDECIDED
	 */
	@Override
	public boolean isFiltered(DataPoint value) {
		boolean filtered = false;
		// States are compared by name, so a detected state named, for example, neither NORMAL nor
		// UNDECIDED makes this return true, while either of those two leaves the point unfiltered.
		MState state = rangeKernel.detect(value);
		if (!state.getName().equals(MState.State.NORMAL.name())
				&& !state.getName().equals(MState.State.UNDECIDED.name())) {
			filtered = true;
		}
		return filtered;
	}

	/**
	 * Validates the configuration and checks that exactly one input signal is
	 * bound
	 */
	@Override
	public void verify() throws VerifyException {
		try {
			// Revalidates the kernel's current values; with Train true the min and max checks are
			// skipped, so only the window size is re-examined.
			validateConfigs(getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}

		// Both zero bound signals and more than one bound signal throw here.
		if (super.getInputSignals().size() != 1) {
			throw new VerifyException(this, "RANGE:No input signals");
		}
	}

	/**
	 * Verify the configs are valid and if not an exception is thrown.
	 * 
	 * @param configs the configs to validate
	 * @throws PluginConfigurationException if the configs are not valid
	 */
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		// A null list or a wrong count is rejected before any positional cast is attempted.
		if (configs == null || configs.size() != CONFIG_NAMES.size()) {
			throw new PluginConfigurationException(this,
					"Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
		}

		// Range limits are checked only when Train is false, because in training mode they come
		// from calibration.
		if (!((Boolean) configs.get(3))) {
			Double minRangeTmp = (Double) configs.get(0);
			if (minRangeTmp == null || Double.isNaN(minRangeTmp) || Double.isInfinite(minRangeTmp)) {
				throw new PluginConfigurationException(this,
						"Invalid min range value\nPlease specify a numeric value for min range");
			} else if (minRangeTmp < RANGE.MIN_RANGE) {
				throw new PluginConfigurationException(this, "Min range must be at least -1.0E10");
			}

			Double maxRangeTmp = (Double) configs.get(1);
			if (maxRangeTmp == null || Double.isNaN(maxRangeTmp) || Double.isInfinite(maxRangeTmp)) {
				throw new PluginConfigurationException(this,
						"Invalid max range\nPlease specify a numeric value for max range");
			} else if (maxRangeTmp > RANGE.MAX_RANGE) {
				throw new PluginConfigurationException(this, "Max range must be at most 1.0E10");
			}
			// Equal limits pass; for example min 5.0 with max 2.0 is rejected, while min 2.0 with
			// max 2.0 is accepted.
			if (minRangeTmp > maxRangeTmp) {
				throw new PluginConfigurationException(this, "Min range must be less than max range");
			}
		}

		// The window size is checked in both modes, and the bounds RANGE.MIN_WINDOW_SIZE and
		// RANGE.MAX_WINDOW_SIZE are inclusive.
		Integer winSize = (Integer) configs.get(2);
		if (winSize == null) {
			throw new WindowSizeException(this, "Invalid window size\nPlease specify a numeric value for window size");
		} else if (winSize < RANGE.MIN_WINDOW_SIZE) {
			throw new WindowSizeException(this, "Window size must be at least 1");
		} else if (winSize > RANGE.MAX_WINDOW_SIZE) {
			throw new WindowSizeException(this, "Window size must be at most 1000");
		}
	}
}
