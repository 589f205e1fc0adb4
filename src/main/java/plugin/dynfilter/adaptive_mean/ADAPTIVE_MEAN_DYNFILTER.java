package plugin.dynfilter.adaptive_mean;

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

import plugin.tool.validation_kernel.ADAPTIVE_MEAN;

/**
 * Dynamic filter that screens a window of values by delegating calibration, detection and
 * configuration to one ADAPTIVE_MEAN kernel. Calibration runs in several passes over the
 * calibration data.
 */
public class ADAPTIVE_MEAN_DYNFILTER extends
                                     BoundParamDynamicDataFilter implements
                                                                            MultipassCalibration {

    private static final String DESCRIPTION =
        "A window of input data values is screened if the mean of the values disagrees with an adaptive distribution fit " +
        "to the calibration data by the specified disturbance magnitude limit.";
    private static final ArrayList<String> INPUT_PARAM_NAMES =
        new ArrayList<String>();
    private static final ArrayList<Class<?>> INPUT_PARAM_TYPES =
        new ArrayList<Class<?>>();
    private static final ArrayList<String> CONFIG_NAMES =
        new ArrayList<String>();
    private static final ArrayList<Class<?>> CONFIG_TYPES =
        new ArrayList<Class<?>>();


    static {
        // Index positions matter: the position of each name must match the same position in the
        // types list. setConfigs, getConfigs and validateConfigs read the config list by these
        // fixed indexes 0 to 7.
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

    private ADAPTIVE_MEAN amKernel = new ADAPTIVE_MEAN();

    public ADAPTIVE_MEAN_DYNFILTER() {
        amKernel = new ADAPTIVE_MEAN();
        // The filter's name comes from the kernel created in this constructor. Replacing the
        // kernel later through setAmKernel does not rename the filter.
        super.setName(amKernel.getShortName());
    }

    public ADAPTIVE_MEAN getAmKernel() {
        return amKernel;
    }

    /**
     * The new kernel becomes the source of every config value and calibration state. Nothing is
     * copied over from the previous kernel.
     */
    public void setAmKernel(ADAPTIVE_MEAN amK) {
        this.amKernel = amK;
    }

    /**
     * Gets a brief description of what this dynamic data filter plugin implementation does.  The
     * string returned by this method is shown to the end-user as the description of this
     * dynamic data filter type, so it should be kept brief
     * @return  A brief description of what this dynamic data filter plugin
     * implementation does.
     */
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Gets the ordered list of names of the input parameters to this dynamic filter.
     * @return  The ordered list of names of the input parameters to this
     * dynamic filter.  Each name must be unique amongst the list of input
     * parameter names.
     */
    @Override
    public ArrayList<String> getInputParamNames() {
        // Returns the shared static list itself, so any change a caller makes to it affects every
        // instance of this filter.
        return INPUT_PARAM_NAMES;
    }

    /**
     * Identifies if the specified class is an acceptable input type for the
     * specified input parameter
     * @param type  The class for the input parameter
     * @param paramName  The name of an input parameter
     * @return  True if the specified class is an acceptable input type for the
     * specified input parameter, or false otherwise.
     */
    @Override
    public boolean isCompatibleInputType(Class<?> type, String paramName) {
        int indx = -1;
        // The lookup is by exact name. For the single "Input" parameter, Number or any subclass
        // such as Integer.class is accepted, and String.class is rejected.
        if ((indx = INPUT_PARAM_NAMES.indexOf(paramName)) != -1) {
            return INPUT_PARAM_TYPES.get(indx).isAssignableFrom(type);
        } else {
            return false;
        }
    }

    /**
     * Gets the ordered list of names of the configuration parameters for this
     * dynamic filter, or an empty array list if no configuration parameters exist
     * @return  The ordered list of names of the configuration parameters for this
     * dynamic filter, or an empty array list if no configuration parameters exist
     */
    @Override
    public ArrayList<String> getConfigNames() {
        // Shared static list; changing it alters the expected config count checked in
        // validateConfigs for every instance.
        return CONFIG_NAMES;
    }

    /**
     * Gets an ordered list of the types for each configuration parameter of this
     * dynamic filter, or a zero-length ArrayList if this filter has no configuration
     * parameters.  If any of the configuration parameters are boolean values,
     * then the returned ArrayList should contain the Boolean.class instead of
     * boolean.class (same for Integer, Float, etc.).
     * @return  An ordered list of the types for each configuration parameter of this
     * dynamic filter, or a zero-length ArrayList if this filter has no configuration
     * parameters.   The order of the types should correspond to the order of
     * the configuration parameter names returned by the getConfigNames()
     * method
     */
    @Override
    public ArrayList<Class<?>> getConfigTypes() {
        // Shared static list, in the same order as CONFIG_NAMES.
        return CONFIG_TYPES;
    }

    /**
     * Sets the configuration parameters for this dynamic filter.
     * @param configs  The configuration parameters for this
     * dynamic filter
     * @precondition configs != null
     * @postcondition The configuration parameters for this
     * dynamic filter have been set to the given values
     * @throws PluginConfigurationException  If the configuration parameters could not be set,
     * either because they are invalid or for some other reason.
     */
    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        // Validation runs first, so a list with a missing or out-of-range value throws before the
        // kernel is touched. A value of the wrong type throws ClassCastException instead of
        // PluginConfigurationException.
        validateConfigs(configs);
        Boolean autoAdapt = (Boolean)configs.get(0);
        // Calibration is invalidated when auto adaption is switched from off to on. Switching it
        // off invalidates only if the chosen level also differs.
        boolean invalidateTrain = !amKernel.isAutoAdapt() && autoAdapt;
        amKernel.setAutoAdapt(autoAdapt);
        // The adaption level at index 1 is read only when auto adaption is off. Otherwise it is
        // ignored and the kernel keeps its current term count.
        if (!autoAdapt) {
            Selectable<?> sel = (Selectable<?>)configs.get(1);
            // The selected index, 0 to 4 for "Level 1" to "Level 5", is stored directly as the
            // kernel's number of terms.
            invalidateTrain = invalidateTrain || amKernel.getNumTerms() != sel.getSelectedIndex();
            amKernel.setNumTerms(sel.getSelectedIndex());
        }
        Boolean optimize = (Boolean)configs.get(2);
        invalidateTrain = invalidateTrain || optimize != amKernel.isOptimized();
        amKernel.setOptimized(optimize);
        // A single invalidation covers any change to auto adaption, level or optimisation.
        if (invalidateTrain) { amKernel.invalidateCalibration(); }
        Double distMagFactTmp = (Double)configs.get(3);
        // Changing the disturbance magnitude factor keeps the existing calibration.
        amKernel.setDistMagFact(distMagFactTmp);
        Integer winSize = (Integer)configs.get(4);
        // Only a different EWMA window size invalidates calibration. Re-applying the same size
        // keeps it.
        if (amKernel.getEWMA().getNumPts() != winSize) {
            amKernel.getEWMA().setNumPts(winSize);
            amKernel.invalidateCalibration();
        }
        Integer seriesLen = (Integer)configs.get(5);
        try {
            // Any exception from setting the series length is reported as a configuration error
            // for this filter.
            amKernel.getNegTestBCP().setSeriesLen(seriesLen);
            amKernel.getPosTestBCP().setSeriesLen(seriesLen);
        } catch(Exception ex) { throw new PluginConfigurationException(this, ex); }
        Double faProbTmp = (Double)configs.get(6);
        // Both the negative and positive tests always get the same probabilities. getConfigs reads
        // them back from the negative test only.
        amKernel.getNegTestBCP().setFAProb(faProbTmp);
        amKernel.getPosTestBCP().setFAProb(faProbTmp);
        Double maProbTmp = (Double)configs.get(7);
        amKernel.getNegTestBCP().setMAProb(maProbTmp);
        amKernel.getPosTestBCP().setMAProb(maProbTmp);
    }

    /**
     * Gets the configuration parameters for this dynamic filter.
     * @return  The configuration parameters for this dynamic filter
     */
    @Override
    public ArrayList<Object> getConfigs() {
        // The list order must match CONFIG_NAMES, because verify() feeds this result straight back
        // into validateConfigs.
        ArrayList<Object> result = new ArrayList<Object>();
        result.add(amKernel.isAutoAdapt());
        // The choices are rebuilt on every call. The selected index is the kernel's term count,
        // e.g. 2 selects "Level 3".
        Selectable<String> selections = new Selectable<String>();
        selections.addChoice("Level 1");
        selections.addChoice("Level 2");
        selections.addChoice("Level 3");
        selections.addChoice("Level 4");
        selections.addChoice("Level 5");
        selections.setSelectedIndex(amKernel.getNumTerms());
        result.add(selections);
        result.add(amKernel.isOptimized());
        result.add(amKernel.getDistMagFact());
        result.add(amKernel.getEWMA().getNumPts());
        // The series length is reported as the slot count of the negative test's decision series,
        // not as a stored copy of the configured value.
        result.add(amKernel.getNegTestBCP().getDecSeries().getNumSlots());
        result.add(amKernel.getNegTestBCP().getFAProb());
        result.add(amKernel.getNegTestBCP().getMAProb());
        return result;
    }

    /**
     * Sets the calibration method that the user prefers to use to calibrate
     * this model.  This calibration method should be used if a correlation model
     * containing this model element is executed during training.  If the
     * model cannot be calibrated with the preferred method at that time, then
     * the correlation model execution will terminate.  If this model
     * element cannot be calibrated with that method, then this method should
     * throw an IllegalArgumentException.
     * @param tMethodIn  The calibration method that the user prefers to use
     * @precondition tMethodIn!=null && isCompatibleCalibrationMethod(tMethodIn)
     * @postcondition If a user leaves the preferred calibration method set
     * at null, then whatever calibration method is tried first should be used
     * as the preferred calibration method.
     * @throws IllegalArgumentException If the calibration is invalid for this model element
     */
    @Override
    public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
        amKernel.setPreferredCalibrationMethod(tMethodIn);
    }

    /**
     * Identifies the prefered calibration method, or null if no preferred
     * method is set or the user has left the method up to any possible
     * calibration method.  The prefered method is not
     * necessarily the default method for a model element, it's the method
     * the user has previously indicated that they would like to use
     * @return  The prefered calibration method, or null if no preferred
     * method is set or the user has left the method up to any possible
     * calibration method
     */
    @Override
    public CalibrationMethod getPreferredCalibrationMethod() {
        return amKernel.getPreferredCalibrationMethod();
    }

    /**
     * Gets the ordered list of the names of the states that are produced by this model element type.
     * @return  The ordered list of the names of the states that are produced by this model
     * element type, as they would be used for the state class names in calls to the
     * MState constructor.
     */
    public ArrayList<String> getStateNames() {
        return amKernel.getStateNames();
    }

    /**
     * Gets the required window size for the input parameter of this dynamic filter
     * @return  The required window size of this input parameter, or -1 if no input
     * window is required
     */
    @Override
    public int getWindowSize() {
        return amKernel.getWindowSize();
    }

    /**
     * Identifies if the specified class is an acceptable input type for this
     * parameter
     * @param type  The input parameter type
     * @return  True if the class is an acceptable input type for the specified input parameter,
     * or false otherwise.
     */
    public boolean isCompatibleInputType(Class<?> type) {
        return Number.class.isAssignableFrom(type);
    }

    /**
     * Notifies this plugin model element that calibration has started, which consists of zero
     * or more calls to calibrate(), followed by a call to validatingStarted()
     * @throws CalibrationException  If any error occurs while notifying the model element
     * that calibration has started
     */
    @Override
    public void calibrationStarted() throws CalibrationException {
        // Each of these entry points binds the kernel's parent to this filter before delegating,
        // so a kernel installed by setAmKernel is bound as well.
        amKernel.setIdentifiableParent(this);
        amKernel.trainingStarted();
    }

    /**
     * Notification that validation for this model element has started, which consists of zero
     * or more calls to validate().
     * @throws PHMException  If any error occurs while notifying the model element that
     * validation has started
     */
    @Override
    public void monitoringStarted() throws PHMException {
        amKernel.setIdentifiableParent(this);
        amKernel.validatingStarted();
    }

    /**
     * Restarts this model element, so that it could be used on a new data set
     */
    @Override
    public void restart() {
        amKernel.restart();
    }

    /**
     * Identifies if this signal dynamic filter is calibrated
     * @return  True if this signal dynamic filter is calibrated, or false
     * otherwise.
     */
    @Override
    public boolean isCalibrated() {
        return amKernel.isCalibrated();
    }

    /**
     * Invalidates calibrations on this validation kernel
     */
    @Override
    public void invalidateCalibration() {
        amKernel.invalidateCalibration();
    }

    /**
     * Method which calibrates this model element using the whole calibration
     * data set at one time and not as a steady state data stream.
     * @param values  The calibration data for this model element
     * @throws CalibrationException  If any error occurs during calibration of this model element
     */
    @Override
    public void calibrate(DataPoint[] values) throws CalibrationException {
        amKernel.setIdentifiableParent(this);
        amKernel.calibrate(values);
    }

    /**
     * Gets the number of passes over the calibration data that are required
     * to calibrate this MultipassCalibration model element
     * @return  The number of passes over the calibration data that are required
     * to calibrate this MultipassCalibration model element
     */
    @Override
    public int getNumCalibrationPasses() {
        return amKernel.getNumCalibrationPasses();
    }

    /**
     * Starts a new calibration pass for this model element
     * @param pass indicates which pass this model element is requested to be trained at
     * @throws CalibrationException if training is finalized
     */
    @Override
    public void startCalibration(int pass) throws CalibrationException {
        amKernel.startCalibration(pass);
    }

    /**
     * Receives the next set of calibration data for this model element's
     * current calibration pass
     * @param pass indicates which pass this model element is requested to be trained at
     * @param value  The calibration data for this model element's
     * current calibration pass
     * @throws CalibrationException if pass value is incorrect
     */
    @Override
    public void calibrate(int pass, DataPoint value) throws CalibrationException {
        amKernel.calibrate(pass, value);
    }

    /**
     * Stops the calibration pass for this model element, then calibrateComplete
     * for this model element will be indicated when all MultipassCalibration
     * model have been calibrated for this pass
     * @param pass indicates which pass this model element is requested to be trained at
     * @throws CalibrationException if pass value is incorrect
     */
    @Override
    public void stopCalibration(int pass) throws CalibrationException {
        amKernel.stopCalibration(pass);
    }

    /**
     * Identifies if the input value belongs to any non-normal category of
     * data.
     * @param value  An input value for which categorization is desired.
     * @precondition value != null
     * @return  True if the input value belongs to any non-normal category of
     * data, or false otherwise.
     */
    @Override
    public boolean isFiltered(DataPoint value) {
        boolean filtered = false;
        MState state = amKernel.detect(value);
        // States are compared by name. NORMAL and UNDECIDED both let the value through; every
        // other state filters it.
        if (!state.getName().equals(MState.State.NORMAL.name()) && !state.getName().equals(MState.State.UNDECIDED.name())) {
            filtered = true;
        }
        return filtered;
    }

    /**
     * Verifies that this binding is in a valid physical state.
     * This method should be called whenever the configuration of
     * a binding changes to check if it is currently in a plausible state.
     * If the binding has not been set up correctly, then a verification
     * exception is thrown.  The exception contains correction instructions
     * for the problems found, so that they may be be presented to the user
     * to guide them into fixing the issues.
     * @throws VerifyException If any verification problems are found
     */
    @Override
    public void verify() throws VerifyException {
        try {
            // Re-validates the kernel's current values by passing them through the same checks
            // used for user input.
            validateConfigs(getConfigs());
        } catch (PluginConfigurationException fe) { throw new VerifyException(this, fe); }
        // Exactly one bound input signal is required. The same exception is thrown for zero
        // signals and for two or more.
        if (super.getInputSignals().size() != 1) {
            throw new SignalBindingVerifyException(this, "No input signals");
        }
    }

    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        // The list must hold exactly 8 values, one per entry in CONFIG_NAMES, and in that order.
        if (configs == null || configs.size() != CONFIG_NAMES.size()) {
            throw new PluginConfigurationException(this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
        }
        Boolean autoAdapt = (Boolean)configs.get(0);
        if (autoAdapt == null) {
            throw new PluginConfigurationException(this, "Auto adaption parameter not specified");
        }
        // The level bound is checked only when auto adaption is off, which matches when setConfigs
        // reads it. The index must be below the number of choices.
        if (!autoAdapt) {
            @SuppressWarnings("unchecked")
            Selectable<String> sel = (Selectable<String>)configs.get(1);
            if (sel == null || sel.getSelectedIndex() < 0
                || sel.getSelectedIndex() >= sel.getChoices().size())
                throw new PluginConfigurationException(this, "Invalid adaption level");
        }
        Boolean optimize = (Boolean)configs.get(2);
        if (optimize == null) {
            throw new PluginConfigurationException(this, "Optimize model parameter not specified");
        }
        Double distMagFactTmp = (Double)configs.get(3);
        // The factor must be finite and lie in (0, 1000]. For example, 1000.0 is accepted and 0.0
        // is rejected.
        if (distMagFactTmp == null || Double.isNaN(distMagFactTmp) || Double.isInfinite(distMagFactTmp))
            throw new PluginConfigurationException(this, "Invalid disturbance magnitude factor value\n" +
                "Please specify a numeric value for the confidence parameter");
        if (distMagFactTmp <= 0.0)
            throw new PluginConfigurationException(this, "Disturbance magnitude factor must be greater than 0");
        if (distMagFactTmp > ADAPTIVE_MEAN.MAX_DIST_MAG_FACT)
            throw new PluginConfigurationException(this, "Disturbance magnitude factor must be at most 1000.0");
        // The window size must lie in 1 to 1000 inclusive.
        Integer winSize = (Integer)configs.get(4);
        if (winSize == null) {
            ArrayList<String> fixes = new ArrayList<String>();
            fixes.add("Please specify a numeric value for window size");
            fixes.trimToSize();
            throw new WindowSizeException(this, "Invalid window size value\n" +
                "Please specify a numeric value for window size");
        } else if (winSize < ADAPTIVE_MEAN.MIN_WINDOW_SIZE) {
            throw new WindowSizeException(this, "Window size must be at least 1");
        } else if (winSize > ADAPTIVE_MEAN.MAX_WINDOW_SIZE) {
            throw new WindowSizeException(this, "Window size must be at most 1000");
        }
        // The series length must lie in 1 to 1000 inclusive.
        Integer seriesLen = (Integer)configs.get(5);
        if (seriesLen == null) {
            throw new PluginConfigurationException(this, "Invalid series length\n" +
                "Please specify a numeric value for series length");
        } else if (seriesLen.intValue() < ADAPTIVE_MEAN.MIN_SERIES_LEN) {
            throw new PluginConfigurationException(this, "Series length must be at least 1");
        } else if (seriesLen.intValue() > ADAPTIVE_MEAN.MAX_SERIES_LEN) {
            throw new PluginConfigurationException(this, "Series length must be at most 1000");
        }
        // The false alarm probability must be finite and strictly between 0 and 1. Both 0.0 and
        // 1.0 are rejected.
        Double faProbTmp = (Double)configs.get(6);
        if (faProbTmp == null || Double.isNaN(faProbTmp) || Double.isInfinite(faProbTmp))
            throw new PluginConfigurationException(this, "Invalid false alarm probability value\n" +
                "Please specify a numeric value for the false alarm probability parameter");
        if (faProbTmp <= 0.0)
            throw new PluginConfigurationException(this, "False alarm probability must be greater than 0");
        if (faProbTmp >= 1.0)
            throw new PluginConfigurationException(this, "False alarm probability must be smaller than 1");
        // The missed alarm probability follows the same open interval (0, 1) as the false alarm
        // probability.
        Double maProbTmp = (Double)configs.get(7);
        if (maProbTmp == null || Double.isNaN(maProbTmp) || Double.isInfinite(maProbTmp))
            throw new PluginConfigurationException(this, "Invalid missed alarm probability value\n" +
                "Please specify a numeric value for the missed alarm probability parameter");
        if (maProbTmp <= 0.0)
            throw new PluginConfigurationException(this, "Missed alarm probability must be greater than 0");
        if (maProbTmp >= 1.0)
            throw new PluginConfigurationException(this, "Missed alarm probability must be smaller than 1");
    }
}
