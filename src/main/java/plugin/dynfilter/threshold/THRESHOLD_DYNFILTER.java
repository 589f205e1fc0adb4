/*
 * Screens a single numeric input by passing each data point to a THRESHOLD kernel and rejecting it
 * when the detected state is neither NORMAL nor UNDECIDED. The kernel holds all detection and
 * calibration state, and this class forwards calibration, monitoring and restart calls to it. Five
 * configuration values arrive as a positional list. The boolean "Train" value chooses the kernel's
 * mode: a fixed threshold, or a standard-deviation factor that needs calibration. Changing the
 * mode into standard deviations, or changing the EWMA window while in that mode, invalidates any
 * earlier calibration.
 */
package plugin.dynfilter.threshold;

import com.solralia.core.BoundParamDynamicDataFilter;
import com.solralia.core.CalibrationException;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.VerifyException;
import com.solralia.core.WindowSizeException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.THRESHOLD;

public class THRESHOLD_DYNFILTER extends BoundParamDynamicDataFilter implements MultipassCalibration {
	private static final String DESCRIPTION = "A data value is screened if the value exceeds the specified threshold limit.  The threshold limit can be selected automatically during model calibration.";

	/**
	 * Each list runs in parallel with its type list, so the entry at index i of a names list pairs
	 * with index i of the matching types list; the getters return these shared static lists
	 * directly.
	 */
	private static final ArrayList<String> INPUT_PARAM_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> INPUT_PARAM_TYPES = new ArrayList<Class<?>>();
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
	static {
		INPUT_PARAM_NAMES.add("Input");

		INPUT_PARAM_TYPES.add(Number.class);

		// This order sets the positions used by setConfigs, getConfigs and validateConfigs: 0
		// threshold, 1 standard deviations, 2 Train flag, 3 EWMA window, 4 series length.
		CONFIG_NAMES.add("Threshold");
		CONFIG_NAMES.add("Standard Deviations");
		CONFIG_NAMES.add("Train");
		CONFIG_NAMES.add("EWMA Window Size");
		CONFIG_NAMES.add("MEF Series Length");

		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Boolean.class);
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.add(Integer.class);
	}

	private THRESHOLD thresholdKernel = new THRESHOLD();

	public THRESHOLD_DYNFILTER() {
		// The name is read once, here, so a kernel later swapped in through setThresholdKernel
		// does not rename the filter.
		super.setName(thresholdKernel.getShortName());

		// set up default configuration
		thresholdKernel.setStdDevsUsed(true);
	}

	public THRESHOLD getThresholdKernel() {
		return thresholdKernel;
	}

	public void setThresholdKernel(THRESHOLD thresholdK) {
		thresholdKernel = thresholdK;
	}

	public String getDescription() { return DESCRIPTION; }

	public ArrayList<String> getInputParamNames() { return INPUT_PARAM_NAMES; }

	/**
	 * The name picks the expected type by position; for example "Input" with Integer.class gives
	 * true because Number is assignable from Integer, and an unknown name gives false.
	 */
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		int indx = -1;
		if ((indx = INPUT_PARAM_NAMES.indexOf(paramName)) != -1)
			return INPUT_PARAM_TYPES.get(indx).isAssignableFrom(type);
		return false;
	}
	
	public ArrayList<String> getConfigNames() { return CONFIG_NAMES; }

	public ArrayList<Class<?>> getConfigTypes() { return CONFIG_TYPES; }

	/**
	 * Validation runs before any kernel setter, so a rejected list leaves the kernel unchanged.
	 */
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		// Verify configurations
		validateConfigs(configs);

		// Change STDDEV flag
		if (thresholdKernel.isStdDevsUsed() != ((Boolean)configs.get(2))) {
			thresholdKernel.setStdDevsUsed((Boolean)configs.get(2));
			if (thresholdKernel.isStdDevsUsed()) {
				thresholdKernel.invalidateCalibration();
			}
		}

		// Store the configurations
		if (!thresholdKernel.isStdDevsUsed()) {
			Double thresholdTmp = (Double)configs.get(0);
			thresholdKernel.setThreshold(thresholdTmp);
		}
		else {
			Double distMagFactTmp = (Double)configs.get(1);
			thresholdKernel.setDistMagFact(distMagFactTmp);
		}

		// EWMA Window Size
		Integer winSize = (Integer)configs.get(3);
		// A new window size changes the smoothing, so an existing standard-deviation calibration
		// no longer holds; in fixed-threshold mode nothing is invalidated.
		if (thresholdKernel.getEWMA().getNumPts() != winSize) {
			thresholdKernel.getEWMA().setNumPts(winSize);
			if (thresholdKernel.isStdDevsUsed()) {
				thresholdKernel.invalidateCalibration();
			}
		}

		// MEF Series Length
		Integer seriesLen = (Integer)configs.get(4);
		// One length drives both the negative and the positive test, and getConfigs reads it back
		// from the negative test's decreasing series slot count.
		thresholdKernel.getNegTestBCP().setSeriesLen(seriesLen);
		thresholdKernel.getPosTestBCP().setSeriesLen(seriesLen);
	}

	/**
	 * A new list is built on every call, in the same order as CONFIG_NAMES, so it can be passed
	 * straight back to setConfigs or validateConfigs.
	 */
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configValues = new ArrayList<Object>();
		configValues.add(Double.valueOf(thresholdKernel.getUsedThreshold()));
		configValues.add(Double.valueOf(thresholdKernel.getUsedDistMagFact()));
		configValues.add(Boolean.valueOf(thresholdKernel.isStdDevsUsed()));
		configValues.add(Integer.valueOf(thresholdKernel.getEWMA().getNumPts()));
		configValues.add(Integer.valueOf(thresholdKernel.getNegTestBCP().getDecSeries().getNumSlots()));

		return configValues;
	}

	public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
		thresholdKernel.setPreferredCalibrationMethod(tMethodIn);
	}

	public CalibrationMethod getPreferredCalibrationMethod() {
		return thresholdKernel.getPreferredCalibrationMethod();
	}

	public int getWindowSize() {
		return thresholdKernel.getWindowSize();
	}

	public boolean isCompatibleInputType(Class<?> type) {
		return thresholdKernel.isCompatibleInputType(type);
	}

	public void calibrationStarted() throws CalibrationException {
		// lazy binding of identifiable's parent
		thresholdKernel.setIdentifiableParent(this);
		thresholdKernel.trainingStarted();
	}

	public void monitoringStarted() throws PHMException {
		// lazy binding of identifiable's parent
		thresholdKernel.setIdentifiableParent(this);
		thresholdKernel.validatingStarted();
	}

	public void restart() {
		thresholdKernel.restart();
	}

	public boolean isCalibrated() {
		return thresholdKernel.isCalibrated();
	}

	public void invalidateCalibration() {
		thresholdKernel.invalidateCalibration();
	}
	
	/**
	 * This single-pass calibration binds the parent itself, but the multipass methods below
	 * forward pass numbers to the kernel without binding it.
	 */
	public void calibrate(DataPoint[] values) throws CalibrationException {
		// lazy binding of identifiable's parent
		thresholdKernel.setIdentifiableParent(this);
		thresholdKernel.calibrate(values);
	}

	public int getNumCalibrationPasses() {
		return thresholdKernel.getNumCalibrationPasses();
	}

	public void startCalibration(int pass) throws CalibrationException {
		thresholdKernel.startCalibration(pass);
	}

	public void calibrate(int pass, DataPoint value) throws CalibrationException {
		thresholdKernel.calibrate(pass, value);
	}

	public void stopCalibration(int pass) throws CalibrationException {
		thresholdKernel.stopCalibration(pass);
	}

	public boolean isFiltered(DataPoint value) {
		boolean filtered = false;

		MState state = thresholdKernel.detect(value);
		// States are compared by name against the enum constants' names; any other state, such as
		// an alarm, marks the point as filtered.
		if (!state.getName().equals(MState.State.NORMAL.name()) &&
				!state.getName().equals(MState.State.UNDECIDED.name())) {
			filtered = true;
		}

		return filtered;
	}

	/**
	 * The configuration is read back from the kernel and checked again, and a configuration error
	 * is rewrapped as a VerifyException.
	 */
	public void verify() throws VerifyException {
		try {
			validateConfigs(getConfigs());
		}
		catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}

		// Any bound signal count other than exactly one fails, including two or more.
		if (getInputSignals().size() != 1)
			throw new SignalBindingVerifyException(this, "No input signals specified");
	}

	private  void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		// The size check runs before the casts, so a short or null list cannot cause an index
		// error below.
		if (configs == null || configs.size() != CONFIG_NAMES.size())
			throw new PluginConfigurationException(this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");

		// Threshold or StdDevs
		if (!(Boolean)configs.get(2)) {
			Double thresholdTmp = (Double)configs.get(0);
			if (thresholdTmp == null || Double.isNaN(thresholdTmp) || Double.isInfinite(thresholdTmp))
				throw new PluginConfigurationException(this, "Invalid threshold value\nPlease specify a numeric value for the threshold");
			// The bounds exclude zero and include the maximum: 0.0 fails, while any finite value
			// up to MAX_THRESHOLD passes.
			if (thresholdTmp <= 0.0) {
				throw new PluginConfigurationException(this, "Threshold must be greater than 0");
			}
			if (thresholdTmp > THRESHOLD.MAX_THRESHOLD) {
				throw new PluginConfigurationException(this, "Threshold must be at most 1.0E10");
			}
		}
		else {
			Double distMagFactTmp = (Double)configs.get(1);
			if (distMagFactTmp == null || Double.isNaN(distMagFactTmp) || Double.isInfinite(distMagFactTmp))
				throw new PluginConfigurationException(this, "Invalid standard deviations\nPlease specify a numeric value for number of standard deviations");
			if (distMagFactTmp <= 0.0) {
				throw new PluginConfigurationException(this, "Standard deviations must be greater than 0");
			}
			if (distMagFactTmp > THRESHOLD.MAX_DIST_MAG_FACT) {
				throw new PluginConfigurationException(this, "Standard deviations must be at most 1000.0" );
			}
		}

		// EWMA Window Size
		Integer winSize = (Integer)configs.get(3);
		// Window errors use WindowSizeException, a separate type from the other configuration
		// errors, and the range from MIN_WINDOW_SIZE to MAX_WINDOW_SIZE includes both ends.
		if (winSize == null)
			throw new WindowSizeException(this, "Invalid window size\nPlease specify a numeric value for window size");
		if (winSize < THRESHOLD.MIN_WINDOW_SIZE)
			throw new WindowSizeException(this, "Window size must be at least 1");
		if (winSize > THRESHOLD.MAX_WINDOW_SIZE)
			throw new WindowSizeException(this, "Window size must be at most 1000");

		// MEF Series Length
		Integer seriesLen = (Integer)configs.get(4);
		if (seriesLen == null) {
			ArrayList<String> fixes = new ArrayList<String>();
			fixes.add("Please specify a numeric value for series length");
			fixes.trimToSize();

			throw new PluginConfigurationException(this, "Invalid series length");
		}
		// Both limits are inclusive, so a length equal to MIN_SERIES_LEN or MAX_SERIES_LEN is
		// accepted.
		if (seriesLen < THRESHOLD.MIN_SERIES_LEN)
			throw new PluginConfigurationException(this, "Series length must be at least 1");
		if (seriesLen > THRESHOLD.MAX_SERIES_LEN)
			throw new PluginConfigurationException(this, "Series length must be at most 1000");
	}
}
