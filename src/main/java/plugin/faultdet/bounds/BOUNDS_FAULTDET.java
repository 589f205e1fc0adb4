/*
 * Wraps a BOUNDS validation kernel as a fault detector with multipass calibration. Detection,
 * calibration passes and state queries are all passed straight to the kernel; this class itself
 * handles configuration, verification and backup/rollback. Configuration is a three-element list
 * (lower bound, upper bound, check interval) that validateConfigs checks before setConfigs applies
 * it. The bounds reach the kernel only while its training-bounds flag is off, and the constructor
 * turns that flag off. calibrationBackup stores a copy of the kernel that calibrationRollback
 * later swaps back in.
 */
package plugin.faultdet.bounds;

import com.solralia.core.CalibrationException;
import com.solralia.core.CircularArray;
import com.solralia.core.FaultDetException;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.WindowSizeException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.BOUNDS;

public class BOUNDS_FAULTDET extends FaultDetector implements
		MultipassCalibration {

	private static final String DESCRIPTION = "A fault is reported if the input data value is between the specified boundary values.";
	/**
	 * Settings by position, as read by setConfigs, getConfigs and validateConfigs: 0 lower bound,
	 * 1 upper bound, 2 check interval; its size is also the exact list length validateConfigs
	 * demands.
	 */
	private static final ArrayList<String> CONFIG_NAMES;

	/**
	 * Type of each setting at the same index as CONFIG_NAMES; the casts in setConfigs and
	 * validateConfigs assume these types.
	 */
	private static final ArrayList<Class<?>> CONFIG_TYPES;

	static {
		CONFIG_NAMES = new ArrayList<String>();
		CONFIG_NAMES.add("Lower Bound");
		CONFIG_NAMES.add("Upper Bound");
		CONFIG_NAMES.add("Check Interval");

		/* Specify the types in the order of name! */

		CONFIG_TYPES = new ArrayList<Class<?>>();
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Integer.class);

	}

	/**
	 * Live kernel that does the work; setBoundsKernel and calibrationRollback replace it, so a
	 * reference taken from getBoundsKernel can stop being the live one.
	 */
	private BOUNDS boundsKernel = new BOUNDS();

	public BOUNDS_FAULTDET() {
		this.boundsKernel = new BOUNDS();
		super.setName(this.boundsKernel.getShortName());
		// With trained bounds off, setConfigs writes the configured lower and upper bounds into
		// the kernel.
		this.boundsKernel.setTrainingBoundsUsed(false);
	}

	public BOUNDS getBoundsKernel() {
		return this.boundsKernel;
	}

	public void setBoundsKernel(BOUNDS boundsK) {
		this.boundsKernel = boundsK;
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
		this.validateConfigs(configs);
		// Bounds are validated either way but written only when the kernel is not using trained
		// bounds, so trained values are not overwritten.
		if (!this.boundsKernel.isTrainingBoundsUsed()) {
			Double lowerBoundTmp = (Double) configs.get(0);
			Double upperBoundTmp = (Double) configs.get(1);

			this.boundsKernel.setLowerBound(lowerBoundTmp);
			this.boundsKernel.setUpperBound(upperBoundTmp);
		}
		Integer winSize = (Integer) configs.get(2);
		// The window is always rebuilt as a new CircularArray of the configured size, e.g. a check
		// interval of 5 gives a 5-slot array.
		this.boundsKernel.setInWindow(new CircularArray(winSize));
	}

	@Override
	public ArrayList<Object> getConfigs() {
		// Built in CONFIG_NAMES order so it can go back through validateConfigs, as verify does.
		ArrayList<Object> configList = new ArrayList<Object>();

		configList.add(this.boundsKernel.getLowerBound());
		configList.add(this.boundsKernel.getUpperBound());
		configList.add(this.boundsKernel.getWindowSize());
		configList.trimToSize();

		return configList;
	}

	@Override
	public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
		this.boundsKernel.setPreferredCalibrationMethod(tMethodIn);
	}

	@Override
	public CalibrationMethod getPreferredCalibrationMethod() {
		return this.boundsKernel.getPreferredCalibrationMethod();
	}

	@Override
	public ArrayList<String> getStateNames() {
		return this.boundsKernel.getStateNames();
	}

	@Override
	public int getWindowSize() {
		return this.boundsKernel.getWindowSize();
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type) {
		return this.boundsKernel.isCompatibleInputType(type);
	}

	@Override
	public void calibrationStarted() throws CalibrationException {
		// The parent is set before trainingStarted so the kernel has its owner from the first
		// calibration step.
		this.boundsKernel.setIdentifiableParent(this);
		this.boundsKernel.trainingStarted();
	}

	/**
	 * Copy made by calibrationBackup; transient, so it is skipped when this object is serialized.
	 */
	private transient BOUNDS boundsKernelBk;

	@Override
	public void calibrationBackup() throws CalibrationException {
		try {
			// Any failure from the copy is rethrown as CalibrationException with the cause kept.
			this.boundsKernelBk = (BOUNDS) UserToolkit
					.deepCopy(this.boundsKernel);
		} catch (Exception e) {
			throw new CalibrationException("unable to create backup", e);
		}
	}

	@Override
	public void calibrationRollback() throws CalibrationException {
		// Puts the saved copy back as the live kernel, dropping calibration done since
		// calibrationBackup.
		this.boundsKernel = this.boundsKernelBk;
	}

	@Override
	public void monitoringStarted() throws PHMException {
		this.boundsKernel.setIdentifiableParent(this);
		this.boundsKernel.validatingStarted();
	}

	@Override
	public void restart() {
		this.boundsKernel.restart();
	}

	@Override
	public boolean isCalibrated() {
		return this.boundsKernel.isCalibrated();
	}

	@Override
	public void invalidateCalibration() {
		this.boundsKernel.invalidateCalibration();
	}

	@Override
	public void calibrate(DataPoint[] values) throws CalibrationException {
		// Unlike the per-pass methods below, the one-shot calibrate sets the parent itself; those
		// leave it as calibrationStarted set it.
		this.boundsKernel.setIdentifiableParent(this);
		this.boundsKernel.calibrate(values);
	}

	@Override
	public int getNumCalibrationPasses() {
		return this.boundsKernel.getNumCalibrationPasses();
	}

	@Override
	public void startCalibration(int pass) throws CalibrationException {
		this.boundsKernel.startCalibration(pass);
	}

	@Override
	public void calibrate(int pass, DataPoint value) throws CalibrationException {
		this.boundsKernel.calibrate(pass, value);
	}

	@Override
	public void stopCalibration(int pass) throws CalibrationException {
		this.boundsKernel.stopCalibration(pass);
	}

	@Override
	public MState detect(DataPoint value) throws FaultDetException {
		return this.boundsKernel.detect(value);
	}

	@Override
	public void verify() throws VerifyException {
		try {
			// Re-checks the kernel's current values with the same rules setConfigs uses and
			// reports a failure as a VerifyException.
			this.validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}

		if (super.getInputSignal() == null) {
			throw new VerifyException(this, "BOUNDS: No input signal");
		}
	}

	private void validateConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
		// A null or wrong-length list is rejected before any get(index), e.g. a two-element list
		// fails because three are required.
		if (configs == null || configs.size() != CONFIG_NAMES.size()) {
			throw new PluginConfigurationException(this,
					String.format(
							"Please provide value for all '%d' parameters",
							CONFIG_NAMES.size()));
		}

		// Each bound must be a finite number within the kernel's limit constants; null, NaN and
		// infinities are rejected first.
		Double lowerBoundTmp = (Double) configs.get(0);
		if (lowerBoundTmp == null || Double.isNaN(lowerBoundTmp)
				|| Double.isInfinite(lowerBoundTmp)) {
			throw new PluginConfigurationException(this,
					"Invalid lower bound value"
					+ "\nPlease specify a numeric value for lower bound");
		}
		if (lowerBoundTmp < BOUNDS.LOWER_BOUND_LIMIT) {
			throw new PluginConfigurationException(this,
					"Lower bound must be at least -1.0E10");
		}

		Double upperBoundTmp = (Double) configs.get(1);
		if (upperBoundTmp == null || Double.isNaN(upperBoundTmp)
				|| Double.isInfinite(upperBoundTmp)) {
			throw new PluginConfigurationException(this,
					"Invalid upper bound"
					+ "\nPlease specify a numeric value for upper bound");
		}
		if (upperBoundTmp > BOUNDS.UPPER_BOUND_LIMIT) {
			throw new PluginConfigurationException(this,
					"Upper bound must be at most 1.0E10");
		}
		// Lower must be strictly below upper, so 2.0 and 2.0 is rejected, as is 3.0 with 2.0.
		if (lowerBoundTmp >= upperBoundTmp) {
			throw new PluginConfigurationException(this,
					"Lower bound must be less than upper bound");
		}

		// The window size must lie between the kernel's MIN_WINDOW_SIZE and MAX_WINDOW_SIZE
		// inclusive; size failures use WindowSizeException instead of the plain configuration
		// exception.
		Integer winSize = (Integer) configs.get(2);
		if (winSize == null) {
			throw new WindowSizeException(
					this,
					"Invalid window size"
					+ "\nPlease specify a numeric value for window size");
		}
		if (winSize < BOUNDS.MIN_WINDOW_SIZE) {
			throw new WindowSizeException(this, "Window size must be at least 1");
		}
		if (winSize > BOUNDS.MAX_WINDOW_SIZE) {
			throw new WindowSizeException(this, "Window size must be at most 1000");
		}
	}
}
