/*
 * Wraps an ADAPTIVE_VAR kernel as a bound-parameter dynamic data filter that supports multipass
 * calibration, and forwards almost every call to that kernel. Configuration arrives as an
 * eight-element list in CONFIG_NAMES order. It is validated, then pushed into the kernel, its EWMA
 * and its two BCP tests. Changing adaption, level, optimization or EWMA window invalidates the
 * kernel's calibration. During monitoring, isFiltered screens a point whenever the kernel's
 * detected state is neither NORMAL nor UNDECIDED.
 */
package plugin.dynfilter.adaptive_var;

import com.solralia.core.BoundParamDynamicDataFilter;
import com.solralia.core.CalibrationException;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.Selectable;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.VerifyException;
import com.solralia.core.WindowSizeException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.ADAPTIVE_VAR;

/**
 * Dynamic filter around Adaptive Variance kernel for detecting variance disturbances in a signal.
 *
 */
public class ADAPTIVE_VAR_DYNFILTER extends BoundParamDynamicDataFilter implements
        MultipassCalibration {

    private static final String DESCRIPTION = "A window of input data values is screened if the variance of the values disagrees with an adaptive distribution fit to the calibration data by the specified disturbance magnitude limit.";

    /**
     * Parallel to INPUT_PARAM_TYPES: the name at index i goes with the type at index i, which
     * isCompatibleInputType relies on. The getters return these same static list objects, shared
     * by every instance.
     */
    private static final ArrayList<String> INPUT_PARAM_NAMES = new ArrayList<String>();

    private static final ArrayList<Class<?>> INPUT_PARAM_TYPES = new ArrayList<Class<?>>();

    /**
     * Positional order of the configuration list used by setConfigs, getConfigs and
     * validateConfigs. Its size is also the exact list length validateConfigs demands, eight here.
     */
    private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();

    /**
     * Parallel to CONFIG_NAMES, so index 1 pairs "Num Adaption Levels" with Selectable.
     */
    private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();

    static {

        INPUT_PARAM_NAMES.add("Input");
        INPUT_PARAM_TYPES.add(Number.class);

        CONFIG_NAMES.add("Automatic Adaption");
        CONFIG_NAMES.add("Num Adaption Levels");
        CONFIG_NAMES.add("Optimize Model");
        CONFIG_NAMES.add("Disturbance Magnitude Factor");
        CONFIG_NAMES.add("EWMA Window Size");
        CONFIG_NAMES.add("MEF Series Length");
        CONFIG_NAMES.add("False Alarm Probability");
        CONFIG_NAMES.add("Missed Alarm Probability");

        CONFIG_TYPES.add(Boolean.class);
        CONFIG_TYPES.add(Selectable.class);
        CONFIG_TYPES.add(Boolean.class);
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Integer.class);
        CONFIG_TYPES.add(Integer.class);
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Double.class);
    }

    /**
     * Holds all calibration, detection and configuration state; this filter keeps none of its own.
     */
    private ADAPTIVE_VAR avKernel = new ADAPTIVE_VAR();


    /**
     * Construct the object with the appropriate name.
     */
    public ADAPTIVE_VAR_DYNFILTER() {
        // The name is taken from the kernel present at construction; a later setAvKernel does not
        // rename the filter.
        super.setName(avKernel.getShortName());
    }


    /**
     * Returns the Adaptive Variance kernel bound to this object.
     *
     * @return Validation kernel
     */
    public ADAPTIVE_VAR getAvKernel() {
        return avKernel;
    }


    /**
     * Sets the Adaptive Variance kernel used in this dynamic filter to the given value.
     *
     * @param kernel Adaptive Variance kernel
     */
    public void setAvKernel(ADAPTIVE_VAR kernel) {
        // Replaces the whole kernel, so its settings and calibration state come with it and
        // earlier setConfigs values are not reapplied.
        this.avKernel = kernel;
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

        int index = -1;

        // indexOf gives -1 for an unknown name, which falls through to false. For "Input" (index
        // 0), a Double or Integer type passes Number.isAssignableFrom and a String type fails.
        if((index = INPUT_PARAM_NAMES.indexOf(paramName)) != -1) {
            return INPUT_PARAM_TYPES.get(index).isAssignableFrom(type);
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

    @SuppressWarnings("unchecked")
    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

        // Validation runs before any kernel setter, so a rejected list leaves the kernel
        // unchanged. A wrong element type fails with ClassCastException at the casts inside
        // validateConfigs.
        validateConfigs(configs);
        Boolean autoAdapt = (Boolean) configs.get(0);
        // Only switching auto adaption from off to on invalidates here; switching it off can
        // invalidate below through the level comparison.
        boolean invalidateTrain = !avKernel.isAutoAdapt() && autoAdapt;

        avKernel.setAutoAdapt(autoAdapt);

        // The level selection is read only when auto adaption is off; otherwise configs.get(1) is
        // ignored and the kernel keeps its current term count.
        if(!autoAdapt) {

            Selectable<?> sel = (Selectable<String>) configs.get(1);
            // The selected index itself is the term count passed to the kernel, so choosing "Level
            // 3" gives index 2.
            invalidateTrain = invalidateTrain || (avKernel.getNumTerms() != sel.getSelectedIndex());

            avKernel.setNumTerms(sel.getSelectedIndex());
        }

        Boolean optimize = (Boolean) configs.get(2);
        invalidateTrain = invalidateTrain || (optimize != avKernel.isOptimized());

        avKernel.setOptimized(optimize);

        // A single invalidation covers any of the three changes above.
        if(invalidateTrain) {
            avKernel.invalidateCalibration();
        }

        Double distMagFactTmp = (Double) configs.get(3);

        // Changing the magnitude factor alone does not invalidate calibration.
        avKernel.setDistMagFact(distMagFactTmp);

        Integer winSize = (Integer) configs.get(4);

        // Resizing the EWMA window invalidates calibration; resubmitting the same size leaves it
        // intact.
        if(avKernel.getEWMA().getNumPts() != winSize) {
            avKernel.getEWMA().setNumPts(winSize);
            avKernel.invalidateCalibration();
        }

        // Series length and both probabilities are written identically to the inverse and nominal
        // tests, and none of them invalidates calibration.
        Integer seriesLen = (Integer) configs.get(5);
        avKernel.getInvTestBCP().setSeriesLen(seriesLen);
        avKernel.getNomTestBCP().setSeriesLen(seriesLen);

        Double faProbTmp = (Double) configs.get(6);
        avKernel.getInvTestBCP().setFAProb(faProbTmp);
        avKernel.getNomTestBCP().setFAProb(faProbTmp);

        Double maProbTmp = (Double) configs.get(7);
        avKernel.getInvTestBCP().setMAProb(maProbTmp);
        avKernel.getNomTestBCP().setMAProb(maProbTmp);
    }


    @Override
    public ArrayList<Object> getConfigs() {

        // Entries are added in CONFIG_NAMES order, so this list can be fed back to setConfigs or
        // validateConfigs.
        ArrayList<Object> result = new ArrayList<Object>();
        result.add(avKernel.isAutoAdapt());

        // A fresh five-choice selector is built on each call, with its selected index set to the
        // kernel's term count.
        Selectable<String> selections = new Selectable<String>();
        selections.addChoice("Level 1");
        selections.addChoice("Level 2");
        selections.addChoice("Level 3");
        selections.addChoice("Level 4");
        selections.addChoice("Level 5");
        selections.setSelectedIndex(avKernel.getNumTerms());

        result.add(selections);
        result.add(avKernel.isOptimized());
        result.add(avKernel.getDistMagFact());
        result.add(avKernel.getEWMA().getNumPts());
        // Only the inverse test is read back, because setConfigs writes the same series length and
        // probabilities to both tests.
        result.add(avKernel.getInvTestBCP().getDecSeries().getNumSlots());
        result.add(avKernel.getInvTestBCP().getFAProb());
        result.add(avKernel.getInvTestBCP().getMAProb());

        return result;
    }


    @Override
    public void setPreferredCalibrationMethod(CalibrationMethod method) {
        avKernel.setPreferredCalibrationMethod(method);
    }


    @Override
    public CalibrationMethod getPreferredCalibrationMethod() {
        return avKernel.getPreferredCalibrationMethod();
    }


    public ArrayList<String> getStateNames() {
        return avKernel.getStateNames();
    }


    @Override
    public int getWindowSize() {
        return avKernel.getWindowSize();
    }


    /**
     * This overload ignores parameter names and accepts any Number subtype.
     */
    public boolean isCompatibleInputType(Class<?> type) {
        return (Number.class.isAssignableFrom(type));
    }


    @Override
    public void calibrationStarted() throws CalibrationException {
        // The parent is set before training starts, so the kernel refers to this filter from the
        // first step.
        avKernel.setIdentifiableParent(this);
        avKernel.trainingStarted();
    }


    @Override
    public void monitoringStarted() throws PHMException {
        // Same ordering as calibrationStarted, applied before validation begins.
        avKernel.setIdentifiableParent(this);
        avKernel.validatingStarted();
    }


    @Override
    public void restart() {
        avKernel.restart();
    }


    @Override
    public boolean isCalibrated() {
        return avKernel.isCalibrated();
    }


    @Override
    public void invalidateCalibration() {
        avKernel.invalidateCalibration();
    }


    /**
     * The batch path sets the parent; the per-pass calibration methods below forward directly
     * without doing so.
     */
    @Override
    public void calibrate(DataPoint[] values) throws CalibrationException {
        avKernel.setIdentifiableParent(this);
        avKernel.calibrate(values);
    }


    @Override
    public int getNumCalibrationPasses() {
        return avKernel.getNumCalibrationPasses();
    }


    @Override
    public void startCalibration(int pass) throws CalibrationException {
        avKernel.startCalibration(pass);
    }


    @Override
    public void calibrate(int pass, DataPoint value) throws CalibrationException {
        avKernel.calibrate(pass, value);
    }


    @Override
    public void stopCalibration(int pass) throws CalibrationException {
        avKernel.stopCalibration(pass);
    }


    @Override
    public boolean isFiltered(DataPoint value) {

        boolean filtered = false;
        // One detection per incoming point; the kernel's window handling decides the returned
        // state.
        MState state = avKernel.detect(value);

        // States are compared by name string, so any state other than NORMAL or UNDECIDED,
        // including ones added later, marks the point filtered.
        if(!state.getName().equals(MState.State.NORMAL.name())
            && !state.getName().equals(MState.State.UNDECIDED.name())) {

            filtered = true;
        }

        return filtered;
    }


    @Override
    public void verify() throws VerifyException {

        try {
            // Re-validates the kernel's current settings by round-tripping them through
            // getConfigs. A configuration failure is rewrapped as a VerifyException.
            validateConfigs(getConfigs());
        }
        catch(PluginConfigurationException e) {
            throw new VerifyException(this, e);
        }

        // Requires exactly one bound input signal; both zero and two or more signals raise this
        // exception.
        if(super.getInputSignals().size() != 1) {
            throw new SignalBindingVerifyException(this, "No input signals");
        }
    }


    /**
     * Ensure any configurations are valid.
     *
     * @param configs Configurations
     * @throws PluginConfigurationException Exception thrown if any values are invalid
     */
    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

        // A null list or one whose length differs from CONFIG_NAMES, for example seven entries, is
        // rejected before any element is read.
        if(configs == null || configs.size() != CONFIG_NAMES.size()) {
            throw new PluginConfigurationException(this,
                "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
        }

        Boolean autoAdapt = (Boolean) configs.get(0);

        if(autoAdapt == null) {
            throw new PluginConfigurationException(this, "Auto adaption parameter not specified");
        }

        // The level selection is checked only when auto adaption is off, matching when setConfigs
        // reads it.
        if(!autoAdapt) {

            @SuppressWarnings("unchecked")
            Selectable<String> sel = (Selectable<String>) configs.get(1);

            // With five choices, valid indices are 0 to 4; a Selectable with no selection, giving
            // a negative index, also fails.
            if(sel == null || sel.getSelectedIndex() < 0
                || sel.getSelectedIndex() >= sel.getChoices().size()) {
                throw new PluginConfigurationException(this, "Invalid adaption level");
            }
        }

        Boolean optimize = (Boolean) configs.get(2);

        if(optimize == null) {
            throw new PluginConfigurationException(this, "Optimize model parameter not specified");
        }

        Double distMagFactTmp = (Double) configs.get(3);

        // NaN must be rejected here, because every comparison with NaN is false, so NaN would slip
        // past the range checks below.
        if((distMagFactTmp == null) || Double.isNaN(distMagFactTmp)
            || Double.isInfinite(distMagFactTmp)) {

            throw new PluginConfigurationException(this, "Invalid disturbance magnitude factor value\nPlease specify a numeric " + "value for the confidence parameter");
        }

        if(distMagFactTmp <= 0.0) {
            throw new PluginConfigurationException(this, "Disturbance magnitude factor must be greater than 0");
        }

        // Together with the check above, accepted factors lie in (0, MAX_DIST_MAG_FACT].
        if(distMagFactTmp > ADAPTIVE_VAR.MAX_DIST_MAG_FACT) {
            throw new PluginConfigurationException(this, "Disturbance magnitude factor must be at most 1000.0");
        }

        Integer winSize = (Integer) configs.get(4);

        if(winSize == null) {
            throw new WindowSizeException(this, "Invalid window size value\n"
                + "Please specify a numeric value for window size");
        }

        // The accepted window sizes run from MIN_WINDOW_SIZE to MAX_WINDOW_SIZE inclusive, and
        // null is rejected first to avoid an unboxing failure.
        if(winSize < ADAPTIVE_VAR.MIN_WINDOW_SIZE) {
            throw new WindowSizeException(this, "Window size must be at least 1");
        }

        if(winSize > ADAPTIVE_VAR.MAX_WINDOW_SIZE) {
            throw new WindowSizeException(this, "Window size must be at most 1000");
        }

        Integer seriesLen = (Integer) configs.get(5);

        if(seriesLen == null) {
            throw new PluginConfigurationException(this, "Invalid series length\n"
                + "Please specify a numeric value for series length");
        }

        // The inclusive range MIN_SERIES_LEN to MAX_SERIES_LEN applies, checked after the null
        // test.
        if(seriesLen < ADAPTIVE_VAR.MIN_SERIES_LEN) {
            throw new PluginConfigurationException(this, "Series length must be at least 1");
        }

        if(seriesLen > ADAPTIVE_VAR.MAX_SERIES_LEN) {
            throw new PluginConfigurationException(this, "Series length must be at most 1000");
        }

        Double faProbTmp = (Double) configs.get(6);

        if((faProbTmp == null) || Double.isNaN(faProbTmp) || Double.isInfinite(faProbTmp)) {

            throw new PluginConfigurationException(this, "Invalid false alarm probability value\n"
                + "Please specify a numeric value for the false alarm " + "probability parameter");
        }

        // False alarm probability must lie strictly inside (0, 1): 0.01 passes, while 0.0 and 1.0
        // are both rejected.
        if(faProbTmp <= 0.0) {
            throw new PluginConfigurationException(this, "False alarm probability must be greater than 0");
        }

        if(faProbTmp >= 1.0) {
            throw new PluginConfigurationException(this, "False alarm probability must be smaller than 1");
        }

        Double maProbTmp = (Double) configs.get(7);

        if((maProbTmp == null) || Double.isNaN(maProbTmp) || Double.isInfinite(maProbTmp)) {

            throw new PluginConfigurationException(this, "Invalid missed alarm probability value\n"
                + "Please specify a numeric value for the missed alarm " + "probability parameter");
        }

        // The same open interval (0, 1) applies to the missed alarm probability, with NaN and
        // infinities screened out first.
        if(maProbTmp <= 0.0) {
            throw new PluginConfigurationException(this, "Missed alarm probability must be greater than 0");
        }

        if(maProbTmp >= 1.0) {
            throw new PluginConfigurationException(this, "Missed alarm probability must be smaller than 1");
        }
    }
}
