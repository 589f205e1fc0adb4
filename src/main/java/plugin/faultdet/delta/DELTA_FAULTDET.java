/*
 * Wraps a DELTA validation kernel as a fault detector with multipass calibration. Detection,
 * calibration passes and state queries are passed to the kernel, while configuration, verification
 * and backup/rollback are handled here. Configuration is max delta, a train flag and a
 * positive-only test flag. When train is on, the max delta comes from training instead of the
 * configured value, and switching train on invalidates any existing calibration. calibrationBackup
 * copies the kernel so calibrationRollback can restore it, and calibration and monitoring starts
 * set this object as the kernel's parent first.
 */
package plugin.faultdet.delta;

import com.solralia.core.CalibrationException;
import com.solralia.core.FaultDetException;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.DELTA;

public class DELTA_FAULTDET extends FaultDetector implements
		MultipassCalibration {

	private static final String DESCRIPTION = "A fault is reported if the magnitude of the change in a " +
			"data value from the previous consecutive data value exceeds the specified delta limit.";
	/**
	 * Settings by position: 0 max delta, 1 train flag, 2 positive test flag; its size is the exact
	 * list length validateConfigs demands.
	 */
	private static final ArrayList<String> CONFIG_NAMES;

	private static final ArrayList<Class<?>> CONFIG_TYPES;

	static {
		CONFIG_NAMES = new ArrayList<String>();
		CONFIG_NAMES.add("Max Delta");
		CONFIG_NAMES.add("Train");
		CONFIG_NAMES.add("Positive (HIGH) Test");
		/* Specify the types in the order of name! */

		CONFIG_TYPES = new ArrayList<Class<?>>();
		// Types at the same indices as CONFIG_NAMES; setConfigs and validateConfigs cast by these
		// positions.
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Boolean.class);
		CONFIG_TYPES.add(Boolean.class);
	}

	/**
	 * Live kernel; setDeltaKernel and calibrationRollback replace it.
	 */
	private DELTA deltaKernel = new DELTA();

	public DELTA_FAULTDET() {
		this.deltaKernel = new DELTA();
		super.setName(this.deltaKernel.getShortName());
		// Train starts on, so a new detector uses a trained max delta until setConfigs turns
		// training off.
		this.deltaKernel.setTrainingMaxDeltaUsed(true);
	}

	public DELTA getDeltaKernel() {
		return this.deltaKernel;
	}

	public void setDeltaKernel(DELTA deltaK) {
		this.deltaKernel = deltaK;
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
		// Acts only when the train flag changes. Turning it on invalidates calibration so max
		// delta is learned again; turning it off keeps the calibration and the configured max
		// delta is written just below.
		if (this.deltaKernel.isTrainingMaxDeltaUsed() != (Boolean) configs.get(1)) {
			this.deltaKernel.setTrainingMaxDeltaUsed((Boolean) configs.get(1));
			if (this.deltaKernel.isTrainingMaxDeltaUsed()) {
				this.deltaKernel.invalidateCalibration();
			}
		}
		// With train on, the configured max delta is ignored and the kernel keeps its trained
		// value.
		if (!this.deltaKernel.isTrainingMaxDeltaUsed()) {
			Double maxDeltaTmp = (Double) configs.get(0);
			this.deltaKernel.setMaxDelta(maxDeltaTmp);
		}
		// The positive-test flag is applied whatever the train setting.
		Boolean posOnly = (Boolean) configs.get(2);
		this.deltaKernel.setPosTest(posOnly);
	}

	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configList = new ArrayList<Object>();

		// Reports the kernel's current max delta, which is the trained value when train is on, so
		// the list can go back through validateConfigs.
		configList.add(this.deltaKernel.getMaxDelta());
		configList.add(this.deltaKernel.isTrainingMaxDeltaUsed());
		configList.add(this.deltaKernel.getPosTest());
		return configList;
	}

	@Override
	public ArrayList<String> getStateNames() {
		return this.deltaKernel.getStateNames();
	}

	@Override
	public int getWindowSize() {
		return this.deltaKernel.getWindowSize();
	}

	@Override
	public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
		this.deltaKernel.setPreferredCalibrationMethod(tMethodIn);
	}

	@Override
	public CalibrationMethod getPreferredCalibrationMethod() {
		return this.deltaKernel.getPreferredCalibrationMethod();
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type) {
		return this.deltaKernel.isCompatibleInputType(type);
	}

	@Override
	public void calibrationStarted() throws CalibrationException {
		// The parent is set before trainingStarted so the kernel has its owner from the start.
		this.deltaKernel.setIdentifiableParent(this);
		this.deltaKernel.trainingStarted();
	}

	/**
	 * Copy made by calibrationBackup; transient, so it is skipped when this object is serialized.
	 */
	private transient DELTA deltaKernelBk;

	@Override
	public void calibrationBackup() throws CalibrationException {
		try {
			// Any failure from the copy is rethrown as CalibrationException with the cause kept.
			this.deltaKernelBk = (DELTA) UserToolkit
					.deepCopy(this.deltaKernel);
		} catch (Exception e) {
			throw new CalibrationException("unable to create backup", e);
		}
	}

	@Override
	public void calibrationRollback() throws CalibrationException {
		// Restores the saved copy as the live kernel, dropping calibration done since the backup.
		this.deltaKernel = this.deltaKernelBk;
	}

	@Override
	public void monitoringStarted() throws PHMException {
		this.deltaKernel.setIdentifiableParent(this);
		this.deltaKernel.validatingStarted();
	}

	@Override
	public void restart() {
		this.deltaKernel.restart();
	}

	@Override
	public boolean isCalibrated() {
		return this.deltaKernel.isCalibrated();
	}

	@Override
	public void invalidateCalibration() {
		this.deltaKernel.invalidateCalibration();
	}

	@Override
	public void calibrate(DataPoint[] values) throws CalibrationException {
		// Only the one-shot calibrate sets the parent; the per-pass methods rely on
		// calibrationStarted having set it.
		this.deltaKernel.setIdentifiableParent(this);
		this.deltaKernel.calibrate(values);
	}

	@Override
	public int getNumCalibrationPasses() {
		return this.deltaKernel.getNumCalibrationPasses();
	}

	@Override
	public void startCalibration(int pass) throws CalibrationException {
		this.deltaKernel.startCalibration(pass);
	}

	@Override
	public void calibrate(int pass, DataPoint value) throws CalibrationException {
		this.deltaKernel.calibrate(pass, value);
	}

	@Override
	public void stopCalibration(int pass) throws CalibrationException {
		this.deltaKernel.stopCalibration(pass);
	}

	@Override
	public MState detect(DataPoint value) throws FaultDetException {
		return this.deltaKernel.detect(value);
	}

	@Override
	public void verify() throws VerifyException {
		try {
			// Re-validates current values; with train on, the max delta range check is skipped, so
			// a trained value is never range-checked here.
			this.validateConfigs(this.getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}

		// A missing input signal is reported as a signal binding problem, separate from
		// configuration failures.
		if (super.getInputSignal() == null) {
			throw new SignalBindingVerifyException(this, "No input signal");
		}
	}

	private void validateConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
		// A null or wrong-length list is rejected before any index is read.
		if (configs == null || configs.size() != CONFIG_NAMES.size()) {
			throw new PluginConfigurationException(this,
					"Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
		}

		// The max delta is only checked when it is not taken from training
		if (!(Boolean) configs.get(1)) {
			Double maxDeltaTmp = (Double) configs.get(0);
			// When checked, max delta must be a finite number between DELTA.MIN_DELTA and
			// DELTA.MAX_DELTA inclusive; null, NaN and infinities fail first.
			if (maxDeltaTmp == null || Double.isNaN(maxDeltaTmp)
					|| Double.isInfinite(maxDeltaTmp)) {
				throw new PluginConfigurationException(this,
						"Invalid max delta value"
						+ "\nPlease specify a numeric value for max delta");
			}
			if (maxDeltaTmp < DELTA.MIN_DELTA) {
				throw new PluginConfigurationException(this,
						"Max delta must be at least 0.0");
			}
			if (maxDeltaTmp > DELTA.MAX_DELTA) {
				throw new PluginConfigurationException(this,
						"Max delta must be at most 1.0E10");
			}
		}
	}
}
