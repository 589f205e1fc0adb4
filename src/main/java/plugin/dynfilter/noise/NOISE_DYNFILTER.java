/*
 * A dynamic data filter that hands all detection and calibration to a NOISE kernel held in a
 * field, and screens a data point when the kernel's detect result is a state other than NORMAL or
 * UNDECIDED. Configuration arrives as a five-element list ordered as in CONFIG_NAMES and
 * CONFIG_TYPES. setConfigs validates the whole list first, then pushes the values into the kernel,
 * and invalidates calibration when a change affects trained limits. getConfigs reads the values
 * back from the kernel in the same order, so verify re-validates the kernel's current state. The
 * calibration and monitoring entry points set this filter as the kernel's identifiable parent
 * before delegating.
 */
package plugin.dynfilter.noise;

import com.solralia.core.BoundParamDynamicDataFilter;
import com.solralia.core.CalibrationException;
import com.solralia.core.CircularArray;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.VerifyException;
import com.solralia.core.WindowSizeException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.NOISE;

//DYNAMIC DATA FILTER PLUGIN: NOISE DETECTOR
/**
 * A window of input data values is screened if the standard deviation of the
 * values exceeds the specified noise limit.
 */
public class NOISE_DYNFILTER extends
	BoundParamDynamicDataFilter implements MultipassCalibration {
    private static final String DESCRIPTION = "A window of input data values is screened "
	    + "if the standard deviation of the values exceeds the specified noise limit.";

    // Define the input signal used by the DynamicFilter:
    private static final ArrayList<String> INPUT_PARAM_NAMES = new ArrayList<String>();
    static {
	INPUT_PARAM_NAMES.add("Input");
    }
    private static final ArrayList<Class<?>> INPUT_PARAM_TYPES = new ArrayList<Class<?>>();
    static {
	INPUT_PARAM_TYPES.add(Number.class);
    }

    // Define the configurable parameters for the NOISE_DYNFILTER.
    // This requires the name and java object class type of each
    // configuration parameter.
    // The number of elements in the following array lists must
    // match and elements from both arrays that are at the same index
    // describe a single configuration parameter
    private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
    static {
	// The position of each name is the index that setConfigs and validateConfigs read: 0 min
	// noise, 1 max noise, 2 window size, 3 remove fit line, 4 train.
	CONFIG_NAMES.add("Min Noise");
	CONFIG_NAMES.add("Max Noise");
	CONFIG_NAMES.add("Window Size");
	CONFIG_NAMES.add("Remove Fit Line");
	CONFIG_NAMES.add("Train");
    }
    private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
    static {
	CONFIG_TYPES.add(Double.class);
	CONFIG_TYPES.add(Double.class);
	CONFIG_TYPES.add(Integer.class);
	CONFIG_TYPES.add(Boolean.class);
	CONFIG_TYPES.add(Boolean.class);
    }

    // The NOISE validation tool plugin used as the kernel for this dynamic
    // filter
    private NOISE noiseKernel = new NOISE();

    /**
     * Creates a new dynamic filter
     */
    public NOISE_DYNFILTER() {
	// Set the name identifying the tool
	super.setName(noiseKernel.getShortName());

	// Set min and max noise to be trained from data (as a default)
	noiseKernel.setTrainingNoiseUsed(true);
    }

    /**
     * @return the noiseKernel
     */
    public NOISE getNoiseKernel() {
	return noiseKernel;
    }

    /**
     * @param noiseK the noiseKernel to set
     */
    public void setNoiseKernel(NOISE noiseK) {
	// Swapping the kernel brings in whatever limits, window and calibration the new kernel holds;
	// getConfigs and isCalibrated then report on the new one.
	this.noiseKernel = noiseK;
    }

    @Override
    public String getDescription() {
	return DESCRIPTION;
    }

    @Override
    public ArrayList<String> getInputParamNames() {
	return this.INPUT_PARAM_NAMES;
    }

    @Override
    public boolean isCompatibleInputType(Class<?> type, String paramName) {
	int indx = -1;
	// Only "Input" is found, at index 0, so the type must be assignable to Number: Integer or
	// Double returns true, String returns false, and any other name returns false.
	if ((indx = this.INPUT_PARAM_NAMES.indexOf(paramName)) != -1) {
	    return this.INPUT_PARAM_TYPES.get(indx).isAssignableFrom(type);
	}
	return false;
    }

    @Override
    public ArrayList<String> getConfigNames() {
	return this.CONFIG_NAMES;
    }

    @Override
    public ArrayList<Class<?>> getConfigTypes() {
	return this.CONFIG_TYPES;
    }

    @Override
    public void setConfigs(ArrayList<Object> configs)
	    throws PluginConfigurationException {
	// Validation throws before any field is touched, so a rejected list leaves the kernel
	// unchanged.
	this.validateConfigs(configs);

	// Now set configurations
	if (noiseKernel.isTrainingNoiseUsed() != (((Boolean) configs.get(4)))
		.booleanValue()) {
	    // The train flag is written only when it differs from the kernel's. Turning training on
	    // invalidates calibration; turning it off keeps it.
	    noiseKernel.setTrainingNoiseUsed((Boolean) configs.get(4));
	    if (noiseKernel.isTrainingNoiseUsed()) {
		// Training noise is being turned on, need to
		// invalidate calibration
		noiseKernel.invalidateCalibration();
	    }
	}
	// Manual limits are copied only when training is off; with training on, entries 0 and 1 are
	// ignored and were not validated.
	if (!noiseKernel.isTrainingNoiseUsed()) {
	    Double minNoiseTmp = (Double) configs.get(0);
	    Double maxNoiseTmp = (Double) configs.get(1);
	    noiseKernel.setMinNoise(minNoiseTmp);
	    noiseKernel.setMaxNoise(maxNoiseTmp);
	}

	Integer winSize = (Integer) configs.get(2);
	// The window is replaced only when its size changes, which discards buffered values.
	// Calibration is invalidated only under training, because manual limits do not depend on the
	// window.
	if (noiseKernel.getWindowSize() != winSize.intValue()) {

	    noiseKernel.setInWindow(new CircularArray(winSize
		    .intValue()));

	    if (noiseKernel.isTrainingNoiseUsed()) {
		noiseKernel.invalidateCalibration();
	    }
	}

	// As with the window, a changed fit-line flag invalidates calibration only when the limits are
	// trained.
	if (noiseKernel.isFitLineRemoved() != ((Boolean) configs.get(3))
		.booleanValue()) {
	    noiseKernel.setFitLineRemoved(((Boolean) configs.get(3)));
	    if (noiseKernel.isTrainingNoiseUsed()) {
		noiseKernel.invalidateCalibration();
	    }
	}

    }

    @Override
    public ArrayList<Object> getConfigs() {
	ArrayList<Object> v = new ArrayList<Object>();
	// The order must match CONFIG_NAMES, so this list can be passed straight back to setConfigs or
	// validateConfigs.
	v.add(noiseKernel.getMinNoise());
	v.add(noiseKernel.getMaxNoise());
	v.add(noiseKernel.getWindowSize());
	v.add(noiseKernel.isFitLineRemoved());
	v.add(noiseKernel.isTrainingNoiseUsed());
	return v;
    }

    @Override
    public void setPreferredCalibrationMethod(
	    CalibrationMethod tMethodIn) {
	noiseKernel.setPreferredCalibrationMethod(tMethodIn);
    }

    @Override
    public CalibrationMethod getPreferredCalibrationMethod() {
	return noiseKernel.getPreferredCalibrationMethod();
    }

    @Override
    public int getWindowSize() {
	return noiseKernel.getWindowSize();
    }

    public boolean isCompatibleInputType(Class<?> type) {
	return noiseKernel.isCompatibleInputType(type);
    }

    @Override
    public void calibrationStarted() throws CalibrationException {
	// The parent is set again on each start, as in monitoringStarted and calibrate, before the
	// kernel begins training.
	noiseKernel.setIdentifiableParent(this);
	noiseKernel.trainingStarted();
    }

    @Override
    public void monitoringStarted() throws PHMException {
	noiseKernel.setIdentifiableParent(this);
	noiseKernel.validatingStarted();
    }

    @Override
    public void restart() {
	noiseKernel.restart();
    }

    @Override
    public boolean isCalibrated() {
	return noiseKernel.isCalibrated();
    }

    @Override
    public void invalidateCalibration() {
	noiseKernel.invalidateCalibration();
    }

    @Override
    public void calibrate(DataPoint[] values) throws CalibrationException {
	noiseKernel.setIdentifiableParent(this);
	noiseKernel.calibrate(values);
    }

    @Override
    public int getNumCalibrationPasses() {
	return noiseKernel.getNumCalibrationPasses();
    }

    @Override
    public void startCalibration(int pass) throws CalibrationException {
	noiseKernel.startCalibration(pass);
    }

    @Override
    public void calibrate(int pass, DataPoint value)
	    throws CalibrationException {
	noiseKernel.calibrate(pass, value);
    }

    @Override
    public void stopCalibration(int pass) throws CalibrationException {
	noiseKernel.stopCalibration(pass);
    }

    @Override
    public boolean isFiltered(DataPoint value) {
	boolean filtered = false;

	// detect runs on every point, so the kernel's window advances with each call. A NORMAL or
	// UNDECIDED result returns false; any other state name returns true.
	final MState state = noiseKernel.detect(value);

	// If anomalous, filter out
	if (!state.getName().equals(MState.State.NORMAL.name())
		&& !state.getName().equals(MState.State.UNDECIDED.name())) {
	    // DataPoint is anomalous
	    filtered = true;
	}

	return filtered;
    }

    @Override
    public void verify() throws VerifyException {
	// Validate configurations
	try {
	    // This checks the kernel's current values as getConfigs reports them, not the last list
	    // given to setConfigs.
	    this.validateConfigs(getConfigs());
	} catch (PluginConfigurationException fe) {
	    throw new VerifyException(this, fe);
	}

	// Exactly one bound signal is required: zero signals and two or more both throw.
	if (super.getInputSignals().size() != 1) {
	    throw new SignalBindingVerifyException(this, "No input signals specified");
	}
    }

    private void validateConfigs(ArrayList<Object> configs)
	    throws PluginConfigurationException {
	// Validating null parameters
	if (configs == null || configs.size() != this.CONFIG_NAMES.size()) {
	    throw new PluginConfigurationException(this, "Please provide value"
		    + " for all '" + this.CONFIG_NAMES.size() + "' parameters");
	}

	// The train flag is checked for null first, because the next line unboxes it.
	if (configs.get(4) == null) {
	    throw new PluginConfigurationException(this, "Please specify " +
		    "'train' parameter");
	}

	// When training is on, neither noise limit is checked here.
	if (!(Boolean) configs.get(4)) {
	    final Double minNoiseTmp = (Double) configs.get(0);
	    if (minNoiseTmp == null || Double.isNaN(minNoiseTmp)
		    || Double.isInfinite(minNoiseTmp)) {
		throw new PluginConfigurationException(this,
			"Invalid min noise value\nPlease specify "
				+ "a numeric value for min noise");
	    }

	    // Min noise has only the NOISE.MIN_NOISE lower bound here; its upper limit comes from the
	    // range check against max noise below.
	    if (minNoiseTmp < NOISE.MIN_NOISE) {
		throw new PluginConfigurationException(this,
			"Min noise must be at least 0.0");
	    }

	    final Double maxNoiseTmp = (Double) configs.get(1);
	    if (maxNoiseTmp == null || Double.isNaN(maxNoiseTmp)
		    || Double.isInfinite(maxNoiseTmp)) {
		throw new PluginConfigurationException(this,
			"Invalid max noise value\nPlease specify "
				+ "a numeric value for max noise");
	    }
	    // Max noise gets a fixed upper bound; together with the range check this rejects, for
	    // example, min 5.0 with max 2.0.
	    if (maxNoiseTmp > 10000000000.0) {
		throw new PluginConfigurationException(this,
			"Max noise must be at most " + 10000000000.0);
	    }

	    // Validating range.
	    if (minNoiseTmp > maxNoiseTmp) {
		throw new PluginConfigurationException(this,
			"Min noise must be less than max noise");
	    }
	}

	final Integer winSize = (Integer) configs.get(2);
	// A null window size throws WindowSizeException rather than the general configuration
	// exception; the size must then lie within NOISE.MIN_WINDOW_SIZE and NOISE.MAX_WINDOW_SIZE
	// inclusive.
	if (winSize == null) {
	    throw new WindowSizeException(this, "Invalid window size value"
		    + "\nPlease specify a numeric value for window size");
	}
	if (winSize < NOISE.MIN_WINDOW_SIZE) {
	    throw new WindowSizeException(this, "Window size must be at least 2");
	}
	if (winSize > NOISE.MAX_WINDOW_SIZE) {
	    throw new WindowSizeException(this, "Window size must be at most 1000");
	}

	// The fit-line flag is checked last, so a bad window size is reported before a missing flag.
	if ((Boolean) configs.get(3) == null) {
	    throw new PluginConfigurationException(this, "Please specify " +
		    "'remove fit line' parameter");
	}
    }
}
