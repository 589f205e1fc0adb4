/*
 * Checks incoming data points against a minimum and maximum range, passing each limit, window,
 * calibration and detection call on to a RANGE kernel that the detector owns. Five configuration
 * values arrive as a list ordered like CONFIG_NAMES: min, max, check interval (window size), train
 * flag and non-normal count. setConfigs validates the list and then applies it to the kernel. When
 * the train flag is on, the configured min and max are neither checked nor applied, so the
 * kernel's own calibration supplies the limits. Calibration can be snapshotted with
 * calibrationBackup and restored with calibrationRollback through a transient deep copy.
 */
package plugin.faultdet.range;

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

import plugin.tool.validation_kernel.RANGE;

public class RANGE_FAULTDET extends FaultDetector implements MultipassCalibration {
	private final static String DESCRIPTION = "A fault is reported if the input data value exceeds the specified range limit.";

	/**
	 * Holds all detector state (limits, window, non-normal count and calibration), so
	 * calibrationRollback swapping this reference restores every one of them.
	 */
	private RANGE rangeKernel = new RANGE();
	/**
	 * setConfigs, getConfigs and validateConfigs all read values by position, so indexes 0 to 4
	 * here must match that order in all three methods.
	 */
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();

	static {
		CONFIG_NAMES.add("Min Range");
		CONFIG_NAMES.add("Max Range");
		CONFIG_NAMES.add("Check Interval");
		CONFIG_NAMES.add("Train");
		CONFIG_NAMES.add("Check Count for non-normal");

		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.add(Boolean.class);
		CONFIG_TYPES.add(Integer.class);
	}

	public RANGE_FAULTDET() {
		super();
		rangeKernel = new RANGE();
		super.setName(rangeKernel.getShortName());
		// A new detector starts in training mode, so its limits come from calibration until a
		// config list with the train flag off is applied.
		rangeKernel.setTrainingRangeUsed(true);
	}
	
	public RANGE getRangeKernel() {
		return rangeKernel;
	}

	public void setRangeKernel(RANGE rangeK) {
		rangeKernel = rangeK;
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

		// The flag is only written when it changes. Switching into training mode clears any
		// calibration so old limits are not kept, while switching out of it keeps the calibration
		// and overwrites min and max just below.
		if (rangeKernel.isTrainingRangeUsed() != ((Boolean)configs.get(3)).booleanValue()) {
			rangeKernel.setTrainingRangeUsed((Boolean)configs.get(3));
			if (rangeKernel.isTrainingRangeUsed()) {
				rangeKernel.invalidateCalibration();
			}
		}
		// In training mode the configured min and max are ignored, so a list with placeholder
		// bounds and train=true still applies without error.
		if (!rangeKernel.isTrainingRangeUsed()) {
			Double minRangeTmp = (Double)configs.get(0);
			Double maxRangeTmp = (Double)configs.get(1);
			rangeKernel.setMinRange(minRangeTmp);
			rangeKernel.setMaxRange(maxRangeTmp);
		}

		Integer winSize = (Integer)configs.get(2);
		// A fresh CircularArray is built on every call, so window contents gathered before
		// reconfiguring are discarded even if the size is unchanged.
		rangeKernel.setInWindow(new CircularArray(winSize));
		
		Integer nonNormals = (Integer)configs.get(4);
		rangeKernel.setNonNormalCount(nonNormals);
	}

	@Override
	public ArrayList<Object> getConfigs() {
		// Built in CONFIG_NAMES order so the list can go straight back into validateConfigs, as
		// verify does.
		ArrayList<Object> v = new ArrayList<Object>();
		v.add(Double.valueOf(rangeKernel.getMinRange()));
		v.add(Double.valueOf(rangeKernel.getMaxRange()));
		v.add(Integer.valueOf(rangeKernel.getWindowSize()));
		v.add(Boolean.valueOf(rangeKernel.isTrainingRangeUsed()));
		v.add(Integer.valueOf(rangeKernel.getNonNormalCount()));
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
	public ArrayList<String> getStateNames() {
		return rangeKernel.getStateNames();
	}

	@Override
	public int getWindowSize() {
		return rangeKernel.getWindowSize();
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type) {
		return rangeKernel.isCompatibleInputType(type);
	}

	/**
	 * Not serialized. Holds the snapshot taken by calibrationBackup, so a rollback needs a backup
	 * taken earlier to have anything to restore.
	 */
	private transient RANGE rangeKernelBk;

	@Override
	public void calibrationStarted() throws CalibrationException {
		rangeKernel.setIdentifiableParent(this);
		rangeKernel.trainingStarted();
	}

	@Override
	public void calibrationBackup() throws CalibrationException {
		try {
			// A deep copy is needed because calibration changes the live kernel in place, and a
			// shared reference would change the backup too.
			rangeKernelBk = (RANGE) UserToolkit.deepCopy(rangeKernel);
		} catch(Exception e) {
			throw new CalibrationException("unable to create backup", e);
		}
	}

	@Override
	public void calibrationRollback() throws CalibrationException {
		rangeKernel = rangeKernelBk;		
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

	@Override
	public boolean isCalibrated() {
		return rangeKernel.isCalibrated();		
	}

	@Override
	public void invalidateCalibration() {

		rangeKernel.invalidateCalibration();		
	}

	@Override
	public void calibrate(DataPoint[] values) throws CalibrationException {
		rangeKernel.setIdentifiableParent(this);
		rangeKernel.calibrate(values);		
	}

	@Override
	public int getNumCalibrationPasses() {
		return rangeKernel.getNumCalibrationPasses();
	}

	@Override
	public void startCalibration(int pass) throws CalibrationException{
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

	@Override
	public MState detect(DataPoint value) throws FaultDetException {
		return rangeKernel.detect(value);
	}
	
	
	@Override
	public void verify() throws VerifyException {
		try {
			// Re-checks the values the kernel currently holds and reports any configuration error
			// as a VerifyException instead.
			validateConfigs(getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}
		
		if (super.getInputSignal() == null) {
			throw new VerifyException(this, "RANGE:No input signal");
		}
	}

	/**
	 * Enforces the config rules. For example, train=false, min=-5.0, max=5.0, window=10 and
	 * non-normal=3 passes, while non-normal=11 fails because it exceeds the window of 10. Index 3
	 * must be a non-null Boolean, since it is cast and unboxed before any other check.
	 */
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		if (configs == null || configs.size() != CONFIG_NAMES.size()) {
			throw new PluginConfigurationException(this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
		}

		if (!((Boolean)configs.get(3)).booleanValue()) {
			Double minRangeTmp = (Double)configs.get(0);
			if (minRangeTmp == null || Double.isNaN(minRangeTmp.doubleValue()) || Double.isInfinite(minRangeTmp.doubleValue())) {
				throw new PluginConfigurationException(this, "Invalid min range value\nPlease specify a numeric value for min range");
			}
			// Each bound is checked for being finite before it is compared with the RANGE limits,
			// so NaN gets the "numeric value" message and not the bounds message.
			if (minRangeTmp < RANGE.MIN_RANGE) {
				throw new PluginConfigurationException(this, "Min range must be at least -1.0E10");
			}

			Double maxRangeTmp = (Double)configs.get(1);
			if (maxRangeTmp == null || Double.isNaN(maxRangeTmp.doubleValue()) || Double.isInfinite(maxRangeTmp.doubleValue())) {
				throw new PluginConfigurationException(this, "Invalid max range\nPlease specify a numeric value for max range");
			}
			if (maxRangeTmp > RANGE.MAX_RANGE) {
				throw new PluginConfigurationException(this, "Max range must be at most 1.0E10");
			}

			// Equal min and max pass this check, so a zero-width range is accepted.
			if (minRangeTmp > maxRangeTmp) {
				throw new PluginConfigurationException(this, "Min range must be less than max range");
			}
		}

		Integer winSize = (Integer)configs.get(2);
		if (winSize == null) {
			throw new WindowSizeException(this, "Invalid window size\nPlease specify a numeric value for window size");
		}
		if (winSize.intValue() < RANGE.MIN_WINDOW_SIZE) {
			throw new WindowSizeException(this, "Window size must be at least 1");
		}
		if (winSize.intValue() > RANGE.MAX_WINDOW_SIZE) {
			throw new WindowSizeException(this, "Window size must be at most 1000");
		}
		
		Integer nonNormals = (Integer)configs.get(4);
		if (nonNormals == null) {
			throw new WindowSizeException(this, "Invalid count for non-normal\nPlease specify a numeric value for the non-normal count");
		}
		
		// A count of 0 is exempt from the minimum, so only positive counts below
		// RANGE.MIN_NONNORM_COUNT are rejected.
		if (nonNormals.intValue() != 0 && nonNormals.intValue() < RANGE.MIN_NONNORM_COUNT) {
			throw new WindowSizeException(this, "Count for non-normal must be at least 2");
		}
		if (nonNormals.intValue() > winSize.intValue()) {
			throw new WindowSizeException(this, "Count for non-normal cannot be more than Window size " + winSize.intValue());
		}
		// With a window of 1 any positive count is rejected here, on top of the window-size limit
		// above.
		if (winSize.intValue() == 1 && nonNormals.intValue() > 0) {
			throw new WindowSizeException(this, "Count for non-normal cannot be non-zero for default window size " + winSize.intValue());
		}
	}
}
