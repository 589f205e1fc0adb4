/*
 * Wraps a THRESHOLD kernel as a fault detector with multipass calibration, handing detection,
 * calibration passes, state names, window size and input-type checks straight to that kernel. The
 * plugin's own logic is configuration: setConfigs validates a seven-element list, applies either a
 * fixed threshold or a standard-deviation multiple depending on the Train flag, and invalidates
 * the kernel's calibration when standard-deviation mode is switched on or the EWMA window changes
 * while that mode is on. calibrationBackup stores a deep copy of the kernel that
 * calibrationRollback later swaps back in. verify runs the same validation over the values
 * getConfigs reports.
 */
package plugin.faultdet.threshold;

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

import plugin.tool.validation_kernel.THRESHOLD;

public class THRESHOLD_FAULTDET extends FaultDetector
        implements MultipassCalibration {
    
    private static final String DESCRIPTION = 
            "A fault is reported if the value exceeds the specified threshold"
            + " limit.  The threshold limit can be selected automatically"
            + " during model calibration.";

    /**
     * CONFIG_NAMES and CONFIG_TYPES are parallel by index, and setConfigs, getConfigs and
     * validateConfigs all read positions 0 to 6 in this order, so reordering either list breaks
     * the casts in those methods.
     */
    private static final ArrayList<String> CONFIG_NAMES = new ArrayList<>();
    private static final ArrayList<Class<?>>  CONFIG_TYPES = new ArrayList<>();
    static {
        // current (user-set) configuration params
        CONFIG_NAMES.add("Threshold");
        CONFIG_NAMES.add("Standard Deviations");
        CONFIG_NAMES.add("Train");
        CONFIG_NAMES.add("EWMA Window Size");
        CONFIG_NAMES.add("MEF Series Length");
        CONFIG_NAMES.add("Positive (HIGH) Test");
        CONFIG_NAMES.add("Minimum Disturbance Magnitude");
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Boolean.class);
        CONFIG_TYPES.add(Integer.class);
        CONFIG_TYPES.add(Integer.class);
        CONFIG_TYPES.add(Boolean.class);
        CONFIG_TYPES.add(Double.class);
    }
    
    /** Detection logic. */
    private THRESHOLD thresholdKernel = new THRESHOLD();

    /**
     * Filled only by calibrationBackup and read only by calibrationRollback; being transient, it
     * is not written out when the plugin is serialized.
     */
    private transient THRESHOLD thresholdKernelBk;
    
    /** Default constructor. */
    public THRESHOLD_FAULTDET() {
        // Replaces the kernel built by the field initializer, then takes the plugin name from the
        // kernel and turns on standard-deviation mode, so a new detector starts in that mode.
        thresholdKernel = new THRESHOLD();
        super.setName(thresholdKernel.getShortName());
        thresholdKernel.setStdDevsUsed(true);
    }

    /** Kernel getter.
     * @return THRESHOLD FD kernel */
    public THRESHOLD getThresholdKernel() {
        return thresholdKernel;
    }

    public void setThresholdKernel(THRESHOLD thresholdK) {
        this.thresholdKernel = thresholdK;
    }

    /**
     * Get description for this plugin.
     * @return <CODE>String</CODE> description
     */
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Get configuration parameter names.
     * @return configuration parameter names
     */
    @Override
    public ArrayList<String> getConfigNames() {
        return CONFIG_NAMES;
    }

    /**
     * Get configuration parameter types as a {@code Class<?>}. The
     * {@code Objects} used with this plugin need to match these.
     *
     * @return configuration parameter types
     */
    @Override
    public ArrayList<Class<?>> getConfigTypes() {
        return CONFIG_TYPES;
    }

    /**
     * Set configuration.
     *
     * @param configs configuration parameter values
     * @throws PluginConfigurationException on invalid
     * {@code ConfigurationException}
     */
    @Override
    public void setConfigs(ArrayList<Object> configs)
            throws PluginConfigurationException {
        validateConfigs(configs);
        // The kernel is touched only when the Train flag actually changes; switching it on
        // invalidates calibration, while switching it off leaves the kernel's calibration state as
        // it was.
        if (thresholdKernel.isStdDevsUsed() != (Boolean)configs.get(2)) {
            thresholdKernel.setStdDevsUsed((Boolean)configs.get(2));
            if (thresholdKernel.isStdDevsUsed()) {
                thresholdKernel.invalidateCalibration();
            }
        }
        // Only the parameter for the active mode is applied: index 0 in fixed-threshold mode,
        // index 1 in standard-deviation mode; validateConfigs checks only the active one as well,
        // so the other value may be null.
        if (!thresholdKernel.isStdDevsUsed()) {
            Double thresholdTmp = (Double)configs.get(0);
            thresholdKernel.setThreshold(thresholdTmp);
        } else {
            Double distMagFactTmp = (Double)configs.get(1);
            thresholdKernel.setDistMagFact(distMagFactTmp);                
        }
        Integer winSize = (Integer)configs.get(3);
        // A new EWMA window forces recalibration only in standard-deviation mode; for example,
        // changing the window from 10 to 20 with Train true invalidates calibration, while with
        // Train false only the window size changes.
        if (thresholdKernel.getEWMA().getNumPts() != winSize) {
            thresholdKernel.getEWMA().setNumPts(winSize);
            if (thresholdKernel.isStdDevsUsed()) {
                thresholdKernel.invalidateCalibration();
            }
        }
        Integer seriesLen = (Integer)configs.get(4);
        // The same series length is given to both the negative and the positive test, but
        // getConfigs reads it back only from the negative test's series.
        thresholdKernel.getNegTestBCP().setSeriesLen(seriesLen);
        thresholdKernel.getPosTestBCP().setSeriesLen(seriesLen);
        // posTest
        Boolean posOnly = (Boolean)configs.get(5);
        thresholdKernel.setPosTest(posOnly);
        // minSigma
        Double minSigma = (Double)configs.get(6);
        thresholdKernel.setMinSigma(minSigma);
    }

    /**
     * Get configuration.
     *
     * @return configuration
     */
    @Override
    public ArrayList<Object> getConfigs() {
        ArrayList<Object> v = new ArrayList<>();
        // Values are added in CONFIG_NAMES order and use the kernel's "used" threshold and
        // multiple; verify validates exactly this list, so it must keep all seven entries.
        v.add(thresholdKernel.getUsedThreshold());
        v.add(thresholdKernel.getUsedDistMagFact());
        v.add(thresholdKernel.isStdDevsUsed());
        v.add(thresholdKernel.getEWMA().getNumPts());
        v.add(thresholdKernel.getNegTestBCP().getDecSeries().getNumSlots());
        v.add(thresholdKernel.getPosTest());
        v.add(thresholdKernel.getMinSigma());
        return v;
    }

    /**
     * Unlike some detectors, the calibration method is stored by the kernel, so the preferred
     * method and the pass count come from the kernel.
     */
    @Override
    public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
        thresholdKernel.setPreferredCalibrationMethod(tMethodIn);
    }

    @Override
    public CalibrationMethod getPreferredCalibrationMethod() {
        return thresholdKernel.getPreferredCalibrationMethod();
    }


    @Override
    public ArrayList<String> getStateNames() {
        return thresholdKernel.getStateNames();
    }

    @Override
    public int getWindowSize() {
        return thresholdKernel.getWindowSize();
    }

    @Override
    public boolean isCompatibleInputType(Class<?> type) {
        return thresholdKernel.isCompatibleInputType(type);
    }

    @Override
    public void calibrationStarted() throws CalibrationException {
        // The kernel's parent is set before training starts; calibrate(DataPoint[]) and
        // monitoringStarted repeat this step themselves before their own kernel calls.
        thresholdKernel.setIdentifiableParent(this);
        thresholdKernel.trainingStarted();
    }

    @Override
    public void calibrationBackup() throws CalibrationException {
        try {
            thresholdKernelBk = (THRESHOLD)UserToolkit.deepCopy(thresholdKernel);
        } catch (Exception e) {
            throw new CalibrationException("unable to create backup", e);
        }
    }

    /**
     * Rollback replaces the kernel object instead of restoring its fields, so a reference obtained
     * earlier through getThresholdKernel still points at the discarded kernel.
     */
    @Override
    public void calibrationRollback() throws CalibrationException {
        // restore previous model
        thresholdKernel = thresholdKernelBk;
    }

    @Override
    public void monitoringStarted() throws PHMException {
        thresholdKernel.setIdentifiableParent(this);
        thresholdKernel.validatingStarted();
    }

    @Override
    public void restart() {
        thresholdKernel.restart();
    }

    @Override
    public boolean isCalibrated() {
        return thresholdKernel.isCalibrated();
    }

    @Override
    public void invalidateCalibration() {
        thresholdKernel.invalidateCalibration();
    }

    @Override
    public void calibrate(DataPoint[] values) throws CalibrationException {
        // Single-call calibration over a whole array; the kernel runs its passes itself, with no
        // startCalibration or stopCalibration calls made from here.
        thresholdKernel.setIdentifiableParent(this);
        thresholdKernel.calibrate(values);
    }

    @Override
    public int getNumCalibrationPasses() {
        return thresholdKernel.getNumCalibrationPasses();
    }

    @Override
    public void startCalibration(int pass) throws CalibrationException {
        // Per-pass callbacks are forwarded unchanged, so the meaning of each pass number is
        // defined by the kernel.
        thresholdKernel.startCalibration(pass);
    }

    @Override
    public void calibrate(int pass, DataPoint value) throws CalibrationException {
        thresholdKernel.calibrate(pass, value);
    }

    @Override
    public void stopCalibration(int pass) throws CalibrationException {
        thresholdKernel.stopCalibration(pass);
    }

    @Override
    public MState detect(DataPoint value) throws FaultDetException {
        return thresholdKernel.detect(value);
    }

    /**
     * Verify this plugin's configuration and detector signal bindings.
     *
     * @throws VerifyException if verify fails
     */
    @Override
    public void verify() throws VerifyException {
        // check configs
        try {
            // Validates the values the kernel currently reports, so a kernel installed through
            // setThresholdKernel with out-of-range settings fails here, and the
            // PluginConfigurationException is wrapped in a VerifyException.
            validateConfigs(getConfigs());
        } catch (PluginConfigurationException fe) {
            throw new VerifyException(this, fe);
        }
        // check input signal
        if (getInputSignal() == null) {
            // A missing input signal is reported as a SignalBindingVerifyException, a different
            // type from the configuration failures above.
            throw new SignalBindingVerifyException(this, "No input signal specified");
        }
    }
    
    private void validateConfigs(ArrayList<Object> configs)
            throws PluginConfigurationException {
        // The list must have exactly as many entries as CONFIG_NAMES, seven; a six-element list,
        // for example, is rejected before any element is cast.
        if (configs == null
                || configs.size() != CONFIG_NAMES.size()) {
            throw new PluginConfigurationException(this,
                    "Please provide value for all '" + CONFIG_NAMES.size()
                    + "' parameters");
        }
        // check configs[?] depending on stdDevs used
        if (!(Boolean)configs.get(2)) {
            // threshold
            Double thresholdTmp = (Double)configs.get(0);
            // The fixed threshold must be finite and in the range (0, THRESHOLD.MAX_THRESHOLD];
            // for example, 0.5 passes while 0, a negative value or NaN is rejected.
            if (thresholdTmp == null
                    || Double.isNaN(thresholdTmp)
                    || Double.isInfinite(thresholdTmp)) {
                throw new PluginConfigurationException(this, 
                        "Invalid threshold value\n"
                        + "Please specify a numeric value for the threshold");
            } else if (thresholdTmp <= 0) {
                // threshold <= 0
                throw new PluginConfigurationException(this, 
                        "Threshold must be greater than 0");
            } else if (thresholdTmp > THRESHOLD.MAX_THRESHOLD) {
                // threshold > 1.0e10
                throw new PluginConfigurationException(this, 
                        "Threshold must be at most 1.0E10");
            }
        } else {
            // distMagFact
            Double distMagFactTmp = (Double)configs.get(1);
            // The standard-deviation multiple must be finite and in the range (0,
            // THRESHOLD.MAX_DIST_MAG_FACT]; the minimum sigma at index 6 is checked only in this
            // branch and only for being finite, with no range limit.
            if (distMagFactTmp == null
                    || Double.isNaN(distMagFactTmp)
                    || Double.isInfinite(distMagFactTmp)) {
                throw new PluginConfigurationException(this, 
                        "Invalid standard deviations\n"
                        + "Please specify a numeric value for number of standard deviations");
            } else if (distMagFactTmp <= 0) {
                // <= 0
                throw new PluginConfigurationException(this, 
                        "Standard deviations must be greater than 0");
            } else if (distMagFactTmp > THRESHOLD.MAX_DIST_MAG_FACT) {
                // > 1000
                throw new PluginConfigurationException(this, 
                        "Standard deviations must be at most 1000.0");
            }
            // minSigma
            Double minSigma = (Double)configs.get(6);
            if (minSigma == null
                    || Double.isNaN(minSigma)
                    || Double.isInfinite(minSigma)) {
                throw new PluginConfigurationException(this,
                   "Invalid minimum standard deviations\n"
                   + "Please specify a numeric value for number of minimum standard deviations");
            }
        }
        // check configs[3]: winSize : [1,1000]
        Integer winSize = (Integer)configs.get(3);
        // The window size is checked in both modes against THRESHOLD.MIN_WINDOW_SIZE and
        // THRESHOLD.MAX_WINDOW_SIZE and is reported with WindowSizeException rather than the
        // generic configuration exception.
        if (winSize == null) {
            throw new com.solralia.core.WindowSizeException(this, 
                    "Invalid window size\nPlease specify a numeric value for window size");
        } else if (winSize < THRESHOLD.MIN_WINDOW_SIZE) {
            throw new com.solralia.core.WindowSizeException(this, 
                    "Window size must be at least 1");
        } else if (winSize > THRESHOLD.MAX_WINDOW_SIZE) {
            // window size > 1000
            throw new com.solralia.core.WindowSizeException(this, 
                    "Window size must be at most 1000");
        }
        // seriesLen
        Integer seriesLen = (Integer)configs.get(4);
        if (seriesLen == null) {
            ArrayList<String> fixes = new ArrayList<>();
            fixes.add("Please specify a numeric value for series length");
            fixes.trimToSize();
            throw new PluginConfigurationException(this, 
                    "Invalid series length");
        } else if (seriesLen < THRESHOLD.MIN_SERIES_LEN) {
            // The series length must lie between THRESHOLD.MIN_SERIES_LEN and
            // THRESHOLD.MAX_SERIES_LEN; for example, 0 is rejected here, as is a null value above.
            throw new PluginConfigurationException(this, 
                    "Series length must be at least 1");
        } else if (seriesLen > THRESHOLD.MAX_SERIES_LEN) {
            throw new PluginConfigurationException(this, 
                    "Series length must be at most 1000");
        }
    }
}
