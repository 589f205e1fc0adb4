package plugin.dynfilter.delta;

import com.solralia.core.BoundParamDynamicDataFilter;
import com.solralia.core.CalibrationException;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.DELTA;

//DYNAMIC DATA FILTER PLUGIN: DELTA DETECTOR
/**
 * A data value is screened if the magnitude of the change in the value from
 * the previous consecutive data value exceeds the specified delta limit.
 */
public class DELTA_DYNFILTER extends
	BoundParamDynamicDataFilter implements MultipassCalibration {
    private static final String DESCRIPTION = "A data value is screened if the magnitude "
	    + "of the change in the value from the previous consecutive data value "
	    + "exceeds the specified delta limit.";

    // Define the input signal used by the DynamicFilter:
    private static final ArrayList<String> INPUT_PARAM_NAMES = new ArrayList<String>();
    static {
	INPUT_PARAM_NAMES.add("Input");
    }
    private static final ArrayList<Class<?>> INPUT_PARAM_TYPES = new ArrayList<Class<?>>();
    static {
	// Each entry pairs by index with INPUT_PARAM_NAMES. Number accepts any numeric wrapper, such
	// as Integer or Double.
	INPUT_PARAM_TYPES.add(Number.class);
    }

    // Define the configurable parameters for the DELTA_DYNFILTER.
    // This requires the name and java object class type of each
    // configuration parameter.
    // The number of elements in the following array lists must
    // match and elements from both arrays that are at the same index
    // describe a single configuration parameter
    private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
    static {
	CONFIG_NAMES.add("Max Delta");
	CONFIG_NAMES.add("Train");
    }
    private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
    static {
	// Index 0 is the max delta and index 1 the training flag. setConfigs, getConfigs and
	// validateConfigs all read the list by these indices.
	CONFIG_TYPES.add(Double.class);
	CONFIG_TYPES.add(Boolean.class);
    }

    // The DELTA validation tool plugin to use as the kernel for this dynamic
    // filter
    private DELTA deltaKernel = new DELTA();

    /**
     * Creates a new dynamic filter
     */
    public DELTA_DYNFILTER() {
	// Name the filter after its delta kernel
	super.setName(deltaKernel.getShortName());

	// Set the max delta to be trained from data (as a default)
	deltaKernel.setTrainingMaxDeltaUsed(true);
    }

    /**
     * @return the deltaKernel
     */
    public DELTA getDeltaKernel() {
	return deltaKernel;
    }

    /**
     * @param deltaK
     *            the deltaKernel to set
     */
    public void setDeltaKernel(DELTA deltaK) {
	// The filter name set in the constructor is not changed here, and the new kernel keeps
	// whatever training setting it already has.
	this.deltaKernel = deltaK;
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
	if ((indx = this.INPUT_PARAM_NAMES.indexOf(paramName)) != -1) {
	    // The name's index picks its type, so both input lists must stay in the same order. An
	    // unknown name, or a type that is not a Number, gives false.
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
	// Validation runs before anything is set, so a rejected list leaves the kernel as it was.
	this.validateConfigs(configs);

	// Now set configurations
	if (deltaKernel.isTrainingMaxDeltaUsed() != ((Boolean) configs.get(1))
		.booleanValue()) {
	    // Only turning training on drops the calibration. Turning it off keeps it, and the fixed
	    // max delta below takes over.
	    this.deltaKernel.setTrainingMaxDeltaUsed(((Boolean) configs.get(1)));
	    if (deltaKernel.isTrainingMaxDeltaUsed()) {
		// Training max delta is being turned on, need to
		// invalidate calibration
		deltaKernel.invalidateCalibration();
	    }
	}
	// While training is on, the configured max delta is ignored and the trained value is kept,
	// which getConfigs then reports.
	if (!deltaKernel.isTrainingMaxDeltaUsed()) {
	    Double maxDeltaTmp = (Double) configs.get(0);
	    deltaKernel.setMaxDelta(maxDeltaTmp);
	}
    }

    @Override
    public ArrayList<Object> getConfigs() {
	ArrayList<Object> v = new ArrayList<Object>();
	// The order must match CONFIG_NAMES, since verify validates this list by index.
	v.add(deltaKernel.getMaxDelta());
	v.add(deltaKernel.isTrainingMaxDeltaUsed());
	return v;
    }

    @Override
    public void setPreferredCalibrationMethod(
	    CalibrationMethod tMethodIn) {
	deltaKernel.setPreferredCalibrationMethod(tMethodIn);
    }

    @Override
    public CalibrationMethod getPreferredCalibrationMethod() {
	return deltaKernel.getPreferredCalibrationMethod();
    }

    @Override
    public int getWindowSize() {
	return deltaKernel.getWindowSize();
    }

    public boolean isCompatibleInputType(Class<?> type) {
	return deltaKernel.isCompatibleInputType(type);
    }

    @Override
    public void calibrationStarted() throws CalibrationException {
	// The parent is set again at every start so the kernel reports against this filter, including
	// after setDeltaKernel swapped it.
	deltaKernel.setIdentifiableParent(this);
	deltaKernel.trainingStarted();
    }

    @Override
    public void monitoringStarted() throws CalibrationException {
	deltaKernel.setIdentifiableParent(this);
	deltaKernel.validatingStarted();
    }

    @Override
    public void restart() {
	deltaKernel.restart();
    }

    @Override
    public boolean isCalibrated() {
	return deltaKernel.isCalibrated();
    }

    @Override
    public void invalidateCalibration() {
	deltaKernel.invalidateCalibration();
    }

    @Override
    public void calibrate(DataPoint[] values) throws CalibrationException {
	deltaKernel.setIdentifiableParent(this);
	deltaKernel.calibrate(values);
    }

    @Override
    public int getNumCalibrationPasses() {
	return deltaKernel.getNumCalibrationPasses();
    }

    @Override
    public void startCalibration(int pass) throws CalibrationException {
	deltaKernel.startCalibration(pass);
    }

    @Override
    public void calibrate(int pass, DataPoint value)
	    throws CalibrationException {
	deltaKernel.calibrate(pass, value);
    }

    @Override
    public void stopCalibration(int pass) throws CalibrationException {
	deltaKernel.stopCalibration(pass);
    }

    @Override
    public boolean isFiltered(final DataPoint value) {
	boolean filtered = false;
	// Only NORMAL and UNDECIDED let the point through; any other state filters it out. States are
	// matched by name.
	final MState state = deltaKernel.detect(value);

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
	    // This checks the kernel's current values. While training is on, the max delta is not
	    // range-checked.
	    this.validateConfigs(this.getConfigs());
	} catch (PluginConfigurationException fe) {
	    throw new VerifyException(this, fe);
	}

	// Exactly one input must be bound. Two or more are rejected with the same message as none.
	if (super.getInputSignals().size() != 1) {
	    throw new SignalBindingVerifyException(this, "No input signals");
	}

    }

    private void validateConfigs(ArrayList<Object> configs)
	    throws PluginConfigurationException {
	// Validate null parameters
	if (configs == null || configs.size() != this.CONFIG_NAMES.size()) {
	    throw new PluginConfigurationException(this, "Please provide value"
		    + " for all '" + this.CONFIG_NAMES.size() + "' parameters");
	}

	// Range limits apply only to a fixed max delta, and the bounds 0.0 and 1.0E10 themselves are
	// accepted.
	if (!(Boolean) configs.get(1)) {
	    final Double maxDeltaTmp = (Double) configs.get(0);
	    if (maxDeltaTmp == null || Double.isNaN(maxDeltaTmp)
		    || Double.isInfinite(maxDeltaTmp)) {
		throw new PluginConfigurationException(this,
			"Invalid max delta value\nPlease specify "
				+ "a numeric value for max delta");
	    }
	    if (maxDeltaTmp < DELTA.MIN_DELTA) {
		throw new PluginConfigurationException(this,
			"Max delta must be at least 0.0");
	    }
	    if (maxDeltaTmp > DELTA.MAX_DELTA) {
		throw new PluginConfigurationException(this,
			"Max delta must be at most " + DELTA.MAX_DELTA);
	    }
	}
    }
}
