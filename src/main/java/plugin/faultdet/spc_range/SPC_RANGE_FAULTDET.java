package plugin.faultdet.spc_range;

import com.solralia.core.CalibrationException;
import com.solralia.core.FaultDetException;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.SPC;

/**
 * Fault detector that detects faults based on whether the range of a window of input data values exceeds
 * the statistical process control range limit learned during calibration.
 *
 * The SampleSize configuration parameter selects the window size.
 *
 */
public class SPC_RANGE_FAULTDET extends FaultDetector
        implements MultipassCalibration {
    
    /**
     * This text is returned unchanged by getDescription().
     */
    private static final String DESC = 
            "A fault is reported if the range of a window of input data"
            + " values exceeds the specified statistical process control"
            + " range limit.";
    
    /**
     * Index 0 is the sample size. The lists are static and shared by every instance, and the
     * getters return them as they are, so callers must not modify them.
     */
    private static final ArrayList<String> CONFIG_NAMES = new ArrayList<>();
    private static final ArrayList<Class<?>>  CONFIG_TYPES = new ArrayList<>();
    static {
        // current configuration (set by user) parameters
        CONFIG_NAMES.add("Sample Size");
        CONFIG_NAMES.trimToSize();
        CONFIG_TYPES.add(Integer.class);
        CONFIG_TYPES.trimToSize();
    }
    
    private static final ArrayList<String>  STATE_NAMES = new ArrayList<>();
    static {
        // The detector reports one of these three states once data is present. NaN input gives
        // UNDECIDED, which is not listed here.
        STATE_NAMES.add(MState.State.NORMAL.name());
        STATE_NAMES.add(MState.State.LOW.name());
        STATE_NAMES.add(MState.State.HIGH.name());
        STATE_NAMES.trimToSize();
    }

    /** Kernel for implementing control limits. */
    private SPC     spc = new SPC();
    
    /** Set to <CODE>true</CODE> if the control limits are finalized. */
    private boolean limitsSet = false;

    /** Not serialized. A deep copy of spc and the flag as they were before calibration. */
    private transient SPC     spcBk;
    private transient boolean limitsSetBk;

    /** Kernel getter.
     * @return SPC kernel */
    public SPC getSpc() {
        return spc;
    }

    /** Kernel setter.
     * @param spc SPC kernel */
    public void setSpc(SPC spc) {
        this.spc = spc;
    }

    /** Limits set getter.
     * @return limits set */
    public boolean isLimitsSet() {
        return limitsSet;
    }

    /** Limits set setter.
     * @param b limits set */
    public void setLimitsSet(boolean b) {
        limitsSet = b;
    }

    @Override
    public void monitoringStarted() throws PHMException {
        // Monitoring clears the kernel with reset(). Learned limits are cleared only by
        // resetLimits(), which calibration and invalidateCalibration use.
        spc.setIdentifiableParent(this);
        spc.reset();
    }

    @Override
    public MState detect(DataPoint value) throws FaultDetException {
        // NaN marks suspended data. It gives UNDECIDED and is never passed to detectRange.
        if (Double.isNaN(((Number)value.getVal(0)).doubleValue())) {
            // suspended
            return new MState(MState.State.UNDECIDED.name());
        } else {
            // The cast holds because isCompatibleInputType admits only Number subclasses.
            MState.State st = spc.detectRange(((Number)value.getVal(0)).doubleValue());
            return new MState(st.name());
        }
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
    public ArrayList<Object> getConfigs() {
        ArrayList<Object> configs = new ArrayList<>();
        configs.add(spc.getSampleSize());
        configs.trimToSize();
        return configs;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public ArrayList<String> getStateNames() {
        return STATE_NAMES;
    }

    @Override
    public int getWindowSize() {
        return spc.getSampleSize();
    }

    @Override
    public boolean isCompatibleInputType(Class<?> c) {
        return Number.class.isAssignableFrom(c);
    }

    @Override
    public void restart() {
        spc.reset();
    }

    @Override
    public void setConfigs(ArrayList<Object> configs)
            throws PluginConfigurationException {
        validateConfigs(configs);
        // Validation runs first, so index 0 is a Number in [2,25]. intValue truncates, so 5.9
        // becomes 5.
        spc.setSampleSize(((Number)configs.get(0)).intValue());
    }

    /** {@inheritDoc}
     * Note that this plugin supports only a single preferred method,
     * the {@code CalibrationMethod.MULTIPASS}, so the input parameter is ignored. */
    @Override
    public void setPreferredCalibrationMethod(
            CalibrationMethod trainingMethod) {
        // trivial
    }

    @Override
    public CalibrationMethod getPreferredCalibrationMethod() {
        return CalibrationMethod.MULTIPASS;
    }

    @Override
    public int getNumCalibrationPasses() {
        // There is one pass, matching the single case 0 in startCalibration, calibrate and
        // stopCalibration. Any other pass number does nothing.
        return 1;
    }

    @Override
    public void calibrationStarted() throws CalibrationException {
        // attach SPC kernel to this plugin
        spc.setIdentifiableParent(this);
    }

    @Override
    public void calibrationBackup() throws CalibrationException {
        try {
            // A deep copy, since pass 0 resets the limits of the live kernel in place.
            spcBk = (SPC) UserToolkit.deepCopy(spc);
        } catch (Exception e) {
            throw new CalibrationException("unable to create backup", e);
        }
        limitsSetBk = limitsSet;
    }

    @Override
    public void calibrationRollback() throws CalibrationException {
        spc = spcBk;
        limitsSet = limitsSetBk;
    }

    @Override
    public void startCalibration(int pass) throws CalibrationException {
        switch (pass) {
            case 0 :
                // pass 0 is for control limits
                spc.resetLimits();
                // This is cleared at the start, so a pass that never reaches stopCalibration
                // leaves isCalibrated false.
                limitsSet = false;
                break;
            default : /* trivial */ break;
        }
    }

    @Override
    public void calibrate(int pass, DataPoint value)
            throws CalibrationException {
        // Suspended points are skipped so they never reach updateLimit.
        if (Double.isNaN(((Number)value.getVal(0)).doubleValue())) {
            /** Suspended */
            return;
        }
        switch (pass) {
            case 0 :
                {
                /** Limits */
                double val = ((Number)value.getVal(0)).doubleValue();
                spc.updateLimit(val);
                break;
                }
            default : /* trivial */ break;
        }
    }

    @Override
    public void stopCalibration(int pass) throws CalibrationException {
        switch (pass) {
            case 0 :
                // pass 0 is for control limits
                spc.updateFinished();
                // Only this line marks the detector as calibrated after pass 0.
                limitsSet = true;
                break;
            default : /* trivial */ break;
        }
    }

    @Override
    public void calibrate(DataPoint[] dataPointArray)
            throws CalibrationException {
        // initialize
        spc.setIdentifiableParent(this);
        // Batch calibration runs the same pass 0 sequence: reset the limits, feed every point,
        // then finalize.
        startCalibration(0);
        // limits
        for (DataPoint pt : dataPointArray) {
            calibrate(0, pt);
        }
        // finish
        stopCalibration(0);
    }

    @Override
    public boolean isCalibrated() {
        return limitsSet;
    }

    @Override
    public void invalidateCalibration() {
        limitsSet = false;
        spc.resetLimits();
    }

    /**
     * Verify this plugin's configuration and detector signal bindings.
     *
     * @throws VerifyException if any verify test fails
     */
    @Override
    public void verify() throws VerifyException {
        // check configs
        try {
            // This re-checks the live sample size, which setSpc can replace without validation.
            validateConfigs(getConfigs());
        } catch (PluginConfigurationException fe) {
            throw new VerifyException(this, fe);
        }
        // check input signal
        if (super.getInputSignal() == null) {
            throw new VerifyException(this, "No input signal");
        }
    }
    
    private void validateConfigs(ArrayList<Object> configs)
            throws PluginConfigurationException {
        // A null or empty list is rejected before get(0). Entries after index 0 are ignored.
        if (configs == null || configs.isEmpty()) {
            throw new PluginConfigurationException(this, 
                    "Please specify the sample size");
        }
        // check configs[0]: sampleSize : [2,25]
        Object obj = configs.get(0);
        if (obj == null || !(obj instanceof Number)) {
            throw new PluginConfigurationException(this, 
                    "Please specify the sample size as numeric value");
        } else {
            int sz = ((Number)obj).intValue();
            // The bounds are inclusive and are tested after intValue truncation, so 1.5 fails and
            // 25.9 passes as 25.
            if (sz < 2 || sz > 25) {
                throw new PluginConfigurationException(this, 
                        "Specify sample size between 2 and 25");
            }
        }
    }
}
