/*
 * Wraps an adaptive-mean validation kernel as a fault detector with multipass calibration, and
 * keeps all model state in that one kernel instance. Ten positional configuration values are
 * validated and then pushed into the kernel; changes that alter the fitted model invalidate its
 * calibration. Calibration, monitoring and detection calls are forwarded to the kernel, with this
 * detector set as the kernel's identifiable parent before training, calibrating or monitoring
 * begins. A deep copy taken by calibrationBackup is what calibrationRollback restores.
 */
package plugin.faultdet.adaptive_mean;

import com.solralia.core.CalibrationException;
import com.solralia.core.FaultDetException;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.Selectable;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.WindowSizeException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.ADAPTIVE_MEAN;

public class ADAPTIVE_MEAN_FAULTDET extends FaultDetector implements
		MultipassCalibration {

	private static final String DESCRIPTION = "A fault is reported if the mean of a series of input data values disagrees with an adaptive distribution fit to the calibration data by the specified disturbance magnitude limit.";
	/**
	 * CONFIG_NAMES and CONFIG_TYPES are parallel lists: position i names and types the value at
	 * position i of the lists used by setConfigs, validateConfigs and getConfigs. The getters
	 * return these shared static instances directly.
	 */
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
	/**
	 * Holds the detector's whole model and settings; the constructor replaces this initial
	 * instance with another fresh kernel.
	 */
	private ADAPTIVE_MEAN amKernel = new ADAPTIVE_MEAN();
	/**
	 * Transient, so it is not serialized with the detector; it only holds the copy made by
	 * calibrationBackup.
	 */
	private transient ADAPTIVE_MEAN amKernelBk;

	static {
		CONFIG_NAMES.add("Automatic Adaption");
		CONFIG_NAMES.add("Num Adaption Levels");
		CONFIG_NAMES.add("Optimize Model");
		CONFIG_NAMES.add("Disturbance Magnitude Factor");
		CONFIG_NAMES.add("EWMA Window Size");
		CONFIG_NAMES.add("MEF Series Length");
		CONFIG_NAMES.add("False Alarm Probability");
		CONFIG_NAMES.add("Missed Alarm Probability");
		CONFIG_NAMES.add("Positive ( HIGH ) Only Test");
                CONFIG_NAMES.add("Disturbance Magnitude Sigma");

		CONFIG_TYPES.add(Boolean.class);
		CONFIG_TYPES.add(Selectable.class);
		CONFIG_TYPES.add(Boolean.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Boolean.class);
                CONFIG_TYPES.add(Double.class);
	}

	public ADAPTIVE_MEAN_FAULTDET() {
		amKernel = new ADAPTIVE_MEAN();
		// The detector's name is taken from the kernel's short name.
		super.setName(amKernel.getShortName());
	}

	public ADAPTIVE_MEAN getAmKernel() {
		return amKernel;
	}

	public void setAmKernel(ADAPTIVE_MEAN amK) {
		// Swapping the kernel replaces every setting and any calibration along with it.
		this.amKernel = amK;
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

		// All ten values are checked before any kernel setting is changed.
		validateConfigs(configs);

		boolean invalidateTrain = false;

		Boolean autoAdapt = (Boolean) configs.get(0);
		// Calibration is invalidated when auto adaption goes from off to on. Going from on to off
		// invalidates it only if the chosen level also differs from the kernel's current term
		// count.
		invalidateTrain = !amKernel.isAutoAdapt() && autoAdapt;
		amKernel.setAutoAdapt(autoAdapt);

		// When auto adaption is on, the level at index 1 is ignored and the kernel's term count is
		// left as it is.
		if (!autoAdapt) {
			Selectable<?> sel = (Selectable<?>) configs.get(1);
			invalidateTrain = invalidateTrain
					|| amKernel.getNumTerms() != sel.getSelectedIndex();
			// The term count is the zero-based choice index, so "Level 1" maps to 0. getConfigs
			// maps it back with setSelectedIndex.
			amKernel.setNumTerms(sel.getSelectedIndex());
		}

		Boolean optimize = (Boolean) configs.get(2);
		invalidateTrain = invalidateTrain
				|| optimize.booleanValue() != amKernel.isOptimized();
		amKernel.setOptimized(optimize);

		// Adaption, level and optimize changes are collected into one flag, so calibration is
		// invalidated at most once for them.
		if (invalidateTrain) {
			amKernel.invalidateCalibration();
		}

		Double distMagFactTmp = (Double) configs.get(3);
		// The disturbance factor, the alarm probabilities, the positive-only flag and the sigma
		// are applied without invalidating calibration.
		amKernel.setDistMagFact(distMagFactTmp);

		Integer winSize = (Integer) configs.get(4);
		// A window size only invalidates calibration when it actually changes; for example,
		// setting 10 when the window is already 10 keeps the calibration.
		if (amKernel.getEWMA().getNumPts() != winSize.intValue()) {
			amKernel.getEWMA().setNumPts(winSize);
			amKernel.invalidateCalibration();
		}

		Integer seriesLen = (Integer) configs.get(5);
		// The negative and positive tests get the same series length, and any failure is rethrown
		// as a configuration exception.
		try {
			amKernel.getNegTestBCP().setSeriesLen(seriesLen);
			amKernel.getPosTestBCP().setSeriesLen(seriesLen);
		} catch (Exception ex) {
			throw new PluginConfigurationException(this, ex);
		}

		Double faProbTmp = (Double) configs.get(6);
		// Both tests are kept equal because getConfigs reads these values back from the negative
		// test only.
		amKernel.getNegTestBCP().setFAProb(faProbTmp);
		amKernel.getPosTestBCP().setFAProb(faProbTmp);

		Double maProbTmp = (Double) configs.get(7);
		amKernel.getNegTestBCP().setMAProb(maProbTmp);
		amKernel.getPosTestBCP().setMAProb(maProbTmp);

		Boolean posOnly = (Boolean) configs.get(8);
		amKernel.setPosTest(posOnly);

                Double sigmaSDM = (Double) configs.get(9);
		amKernel.setSigmaSDM(sigmaSDM);                

	}

	private void validateConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {

		// The list must hold exactly as many values as CONFIG_NAMES (ten); a null list fails here
		// too.
		if (configs == null || configs.size() != CONFIG_NAMES.size()) {
			throw new PluginConfigurationException(this, "Please provide value for all '"
					+ CONFIG_NAMES.size() + "' parameters");
		}

		Boolean autoAdapt = (Boolean) configs.get(0);
		if (autoAdapt == null) {
			throw new PluginConfigurationException(this, "Auto adaption parameter not specified");
		}
		// The level is only checked when auto adaption is off, because only then does setConfigs
		// read it.
		if (!autoAdapt) {

			Selectable<?> sel = (Selectable<?>) configs.get(1);
			// The selected index must lie in the range from 0 up to, but not including, the number
			// of choices.
			if (sel == null || sel.getSelectedIndex() < 0
					|| sel.getSelectedIndex() >= sel.getChoices().size()) {
				throw new PluginConfigurationException(this, "Invalid adaption level");
			}
		}

		Boolean optimize = (Boolean) configs.get(2);
		if (optimize == null) {
			throw new PluginConfigurationException(this, "Optimize model parameter not specified");
		}

		Double distMagFactTmp = (Double) configs.get(3);
		if (distMagFactTmp == null || Double.isNaN(distMagFactTmp)
				|| Double.isInfinite(distMagFactTmp)) {
			throw new PluginConfigurationException(this, "Invalid disturbance magnitude factor value\n"
					+ "Please specify a numeric value for the confidence parameter");
		}

		// Accepted factors are greater than 0 and no larger than ADAPTIVE_MEAN.MAX_DIST_MAG_FACT.
		if (distMagFactTmp <= 0) {
			throw new PluginConfigurationException(this, "Disturbance magnitude factor must be greater than 0");
		} else if (distMagFactTmp > ADAPTIVE_MEAN.MAX_DIST_MAG_FACT) {
			throw new PluginConfigurationException(this, "Disturbance magnitude factor must be at most 1000.0");
		}

		Integer winSize = (Integer) configs.get(4);

		if (winSize == null) {
			ArrayList<String> fixes = new ArrayList<String>();
			fixes.add("Please specify a numeric value for window size");
			fixes.trimToSize();
			throw new WindowSizeException(this, "Invalid window size value\n"
					+ "Please specify a numeric value for window size");
		}

		// The window size must lie between MIN_WINDOW_SIZE and MAX_WINDOW_SIZE, inclusive at both
		// ends.
		if (winSize.intValue() < ADAPTIVE_MEAN.MIN_WINDOW_SIZE) {
			throw new WindowSizeException(this, "Window size must be at least 1");
		} else if (winSize.intValue() > ADAPTIVE_MEAN.MAX_WINDOW_SIZE) {
			throw new WindowSizeException(this, "Window size must be at most 1000");
		}

		Integer seriesLen = (Integer) configs.get(5);
		if (seriesLen == null) {
			throw new PluginConfigurationException(this, "Invalid series length\n"
					+ "Please specify a numeric value for series length");
		}

		// The series length must lie between MIN_SERIES_LEN and MAX_SERIES_LEN, inclusive.
		if (seriesLen.intValue() < ADAPTIVE_MEAN.MIN_SERIES_LEN) {
			throw new PluginConfigurationException(this, "Series length must be at least 1");
		} else if (seriesLen.intValue() > ADAPTIVE_MEAN.MAX_SERIES_LEN) {
			throw new PluginConfigurationException(this, "Series length must be at most 1000");
		}

		// Both probabilities must lie strictly between 0 and 1, so 0.0 and 1.0 are each rejected.
		Double faProbTmp = (Double) configs.get(6);
		if (faProbTmp == null || Double.isNaN(faProbTmp)
				|| Double.isInfinite(faProbTmp)) {
			throw new PluginConfigurationException(this, "Invalid false alarm probability value\n"
					+ "Please specify a numeric value for the false alarm probability parameter");
		} else if (faProbTmp <= 0) {
			throw new PluginConfigurationException(this, "False alarm probability must be greater than 0");
		} else if (faProbTmp >= 1) {
			throw new PluginConfigurationException(this, "False alarm probability must be smaller than 1");
		}

		Double maProbTmp = (Double) configs.get(7);
		if (maProbTmp == null || Double.isNaN(maProbTmp)
				|| Double.isInfinite(maProbTmp)) {
			throw new PluginConfigurationException(this, "Invalid missed alarm probability value\n"
					+ "Please specify a numeric value for the missed alarm probability parameter");
		} else if (maProbTmp <= 0) {
			throw new PluginConfigurationException(this, "Missed alarm probability must be greater than 0");
		} else if (maProbTmp >= 1) {
			throw new PluginConfigurationException(this, "Missed alarm probability must be smaller than 1");
		}

		Boolean posOnly = (Boolean) configs.get(8);
		if (posOnly == null) {
			throw new PluginConfigurationException(this, "Positive only test parameter not specified");
		}

                // The sigma only has to be a finite number; its sign and size are not checked.
                Double sigmaSDMTmp = (Double) configs.get(9);
                if (sigmaSDMTmp == null || Double.isNaN(sigmaSDMTmp)
                || Double.isInfinite(sigmaSDMTmp)) {
                       throw new PluginConfigurationException(this, "Invalid Sigma Disturbance Magnitude\n"
                                        + "Please specify a numeric value for the Minimum Sigma Disturbance Magnitude parameter");
                }

	}

	@Override
	public ArrayList<Object> getConfigs() {
		// Builds a new list on each call, in the same order as CONFIG_NAMES, so the result can be
		// passed straight back to setConfigs.
		ArrayList<Object> v = new ArrayList<Object>();

		v.add(Boolean.valueOf(amKernel.isAutoAdapt()));
		// The five-level choice list is rebuilt on every call, so the kernel's term count must be
		// between 0 and 4 to be shown as a selection.
		Selectable<String> selections = new Selectable<String>();
		selections.addChoice("Level 1");
		selections.addChoice("Level 2");
		selections.addChoice("Level 3");
		selections.addChoice("Level 4");
		selections.addChoice("Level 5");
		selections.setSelectedIndex(amKernel.getNumTerms());
		v.add(selections);
		v.add(Boolean.valueOf(amKernel.isOptimized()));
		v.add(Double.valueOf(amKernel.getDistMagFact()));
		v.add(Integer.valueOf(amKernel.getEWMA().getNumPts()));
		// The series length is reported as the slot count of the negative test's decision series.
		v.add(Integer.valueOf(amKernel.getNegTestBCP().getDecSeries()
				.getNumSlots()));
		v.add(Double.valueOf(amKernel.getNegTestBCP().getFAProb()));
		v.add(Double.valueOf(amKernel.getNegTestBCP().getMAProb()));
                v.add(Boolean.valueOf(amKernel.getPosTest()));
                v.add(Double.valueOf(amKernel.getSigmaSDM()));


		return v;
	}

	@Override
	public void setPreferredCalibrationMethod(
			CalibrationMethod tMethodIn) {
		amKernel.setPreferredCalibrationMethod(tMethodIn);
	}

	@Override
	public CalibrationMethod getPreferredCalibrationMethod() {
		return amKernel.getPreferredCalibrationMethod();
	}

	@Override
	public ArrayList<String> getStateNames() {
		return amKernel.getStateNames();
	}

	@Override
	public int getWindowSize() {
		return amKernel.getWindowSize();
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type) {
		// Any Number subtype, such as Integer or Double, is accepted as an input.
		return Number.class.isAssignableFrom(type);
	}

	@Override
	public void calibrationStarted() throws CalibrationException {
		// The parent is set before training starts; calibrate and monitoringStarted set it the
		// same way before forwarding.
		amKernel.setIdentifiableParent(this);
		amKernel.trainingStarted();
	}

	@Override
	public void calibrationBackup() throws CalibrationException {
		try {
			// The deep copy keeps the backup apart from later calibration changes to the live
			// kernel.
			amKernelBk = (ADAPTIVE_MEAN) UserToolkit.deepCopy(amKernel);
		} catch (Exception e) {
			throw new CalibrationException("unable to create backup", e);
		}
	}

	@Override
	public void calibrationRollback() throws CalibrationException {
		// The backup object itself becomes the live kernel. Later calibration then changes that
		// object, so take a new backup before relying on another rollback.
		amKernel = amKernelBk;
	}

	@Override
	public void monitoringStarted() throws PHMException {
		amKernel.setIdentifiableParent(this);
		amKernel.validatingStarted();
	}

	@Override
	public void restart() {
		amKernel.restart();
	}

	@Override
	public boolean isCalibrated() {
		return amKernel.isCalibrated();
	}

	@Override
	public void invalidateCalibration() {
		amKernel.invalidateCalibration();
	}

	@Override
	public void calibrate(DataPoint[] values) throws CalibrationException {

		amKernel.setIdentifiableParent(this);
		amKernel.calibrate(values);
	}

	@Override
	public int getNumCalibrationPasses() {
		// The kernel decides how many passes are needed. The pass methods below forward the pass
		// index unchanged.
		return amKernel.getNumCalibrationPasses();
	}

	@Override
	public void startCalibration(int pass) throws CalibrationException {
		amKernel.startCalibration(pass);
	}

	@Override
	public void calibrate(int pass, DataPoint value)
			throws CalibrationException {
		amKernel.calibrate(pass, value);
	}

	@Override
	public void stopCalibration(int pass) throws CalibrationException {
		amKernel.stopCalibration(pass);
	}

	@Override
	public MState detect(DataPoint value) throws FaultDetException {
		// The monitoring state for each point comes entirely from the kernel.
		return amKernel.detect(value);
	}

	@Override
	public void verify() throws VerifyException {

		try {
			// Re-checks the kernel's current settings by reading them back through getConfigs. Any
			// configuration error is wrapped as a verification failure, and then a bound input
			// signal is also required.
			validateConfigs(getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}

		if (super.getInputSignal() == null) {
			throw new SignalBindingVerifyException(this, "No input signal");
		}
	}
}
