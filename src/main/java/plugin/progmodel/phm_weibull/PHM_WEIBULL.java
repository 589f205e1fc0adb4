package plugin.progmodel.phm_weibull;

import com.solralia.core.CalibrationException;
import com.solralia.core.ConfigPanel;
import com.solralia.core.HybridParamPrognosticModel;
import com.solralia.core.Pluggable;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.RULDescriptor;
import com.solralia.core.ReadOnlyMessage;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.VerifyException;

import java.util.ArrayList;

import plugin.tool.weibull.WEIBULL_MRL;

/**
 * Defines the Prognoser API for use in determining RUL Estimates
 *
 * The plugin estimates the remaining useful life (RUL) based on a predetermined model and signal set.
 * It is required only to implement the {@link #verify()} and {@link #prognose(com.solralia.core.ReadOnlyMessage)} method(s).
 * The remaining methods are stubs that can be optionally implemented based on the tools requirements.
 *
 */
public class PHM_WEIBULL extends HybridParamPrognosticModel {

    // RUL Value for Model Data not Available
    public static Double INVALID_RUL = Double.NaN;

    // model parameters
    /** Default value for hazard coefficient */
    public static final double DEFAULT_HAZARD_COEFF = 1.0;
    /** Default value for shape parameter */
    public static final double DEFAULT_SHAPE_PARAM = 1.0;
    /** Min value for shape parameter */
    public static final double MIN_SHAPE_PARAM = 0;
    /** Max value for shape parameter */
    public static final double MAX_SHAPE_PARAM = 1E6;
    /** Default value for scale parameter */
    public static final double DEFAULT_SCALE_PARAM = 1.0;
    /** Min value for scale parameter */
    public static final double MIN_SCALE_PARAM = 0;
    /** Max value for scale parameter */
    public static final double MAX_SCALE_PARAM = 1E6;
    /** Default value for location parameter */
    public static final double DEFAULT_LOCATION_PARAM = 0.0;
    /** Min value for location parameter */
    public static final double MIN_LOCATION_PARAM = -1E6;
    /** Max value for location parameter */
    public static final double MAX_LOCATION_PARAM = 1E6;
    /** Default value for hazard coefficients */
    public static final double DEFAULT_HAZARD_COEF = 0.0;
    /** Min value for hazard coefficients */
    public static final double MIN_HAZARD_COEF = -1E6;
    /** Max value for hazard coefficients */
    public static final double MAX_HAZARD_COEF = 1E6;
    /** Survival probability used for the upper RUL bound */
    private static final double UPPER_SURVIVAL_PROBABILITY = 0.95;
    /** Survival probability used for the lower RUL bound */
    private static final double LOWER_SURVIVAL_PROBABILITY = 0.05;
    /** String describing what the plugin does */
    private static final String description = "The PHM-Weibull prognoser computes the RUL of an asset as the Weibull mean residual life "
            + "based on a a usage value such as time or cycles and the three Weibull parameters in combination with an exponential "
            + "hazard function having up to three"
            + "hazard parameters.";
    
    // Weibull Specific Settings
    private double shapeParam = DEFAULT_SHAPE_PARAM;
    private double scaleParam = DEFAULT_SCALE_PARAM;
    private double locationParam = DEFAULT_LOCATION_PARAM;
    private transient WEIBULL_MRL wmrl = new WEIBULL_MRL();
    // User Interface Notification Object
    private transient Object signalListener = null;
    // Monitoring values
    private transient double[] stressors = null;
    /**
     * One coefficient per degradation signal, in list order after the usage signal. It is null
     * until set, and validateConfigs rejects null.
     */
    private double[] hazardCoeffs;

    /**
     * Constructs the PHM-Weibull prognostic model interface and sets the name
     *
     */
    public PHM_WEIBULL() {
        super.setName("PHM_WEIBULL");
    }

    /**
     * Set the Weibull shape parameter.
     *
     * @param shapeParamIn the value of shape parameter
     */
    public void setShapeParam(double shapeParamIn) {
        shapeParam = shapeParamIn;
    }

    /**
     * Get the Weibull shape parameter.
     *
     * @return the value of the shape parameter
     */
    public double getShapeParam() {
        return shapeParam;
    }

    /**
     * Set the Weibull scale parameter.
     *
     * @param scaleParamIn the value of scale parameter
     */
    public void setScaleParam(double scaleParamIn) {
        scaleParam = scaleParamIn;
    }

    /**
     * Get the Weibull scale parameter.
     *
     * @return the value of the scale parameter
     */
    public double getScaleParam() {
        return scaleParam;
    }

    /**
     * Set the Weibull location parameter.
     *
     * @param locationParamIn the value of location parameter
     */
    public void setLocationParam(double locationParamIn) {
        locationParam = locationParamIn;
    }

    /**
     * Get the Weibull location parameter.
     *
     * @return the value of the location parameter
     */
    public double getLocationParam() {
        return locationParam;
    }

    /**
     * Set the hazard coefficients.
     *
     * @param coeffs the hazard coefficients
     */
    public void setHazardCoeffs(double[] coeffs) {
        // The array is stored as given, not copied, so later writes by the caller show up in
        // prognose.
        hazardCoeffs = coeffs;
    }

    /**
     * Get the hazard coefficients.
     *
     * @return the hazard coefficients
     */
    public double[] getHazardCoeffs() {
        return hazardCoeffs;
    }

    /**
     * Describe what the plugin does
     *
     * @return A String description of this plugin
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Sets the plugin's configuration objects. Config objects are defined by the plugin's creator and can be changed by the
     * user via the plugin's {@link #createConfigPanel()} method.
     *
     * @param configs Objects used to configure the plugin
     * @throws PluginConfigurationException -- Not a recognized {@code Pluggable} pluggable
     * @see #createConfigPanel() {@link com.solralia.core.Pluggable}
     */
    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
    }

    /**
     * Gets an ordered Collection of configuration objects stored and used by this plugin.
     *
     *
     * @return ArrayList of objects because the plugin manager does not what the type of object is.
     */
    @Override
    public ArrayList<Object> getConfigs() {
        // No generic config list is returned. The editor panel sets parameters through the typed
        // setters instead.
        return null;
    }

    /**
     * Returns a list of names that describe the user configurable plugin parameters in the same order as the array resulting from getConfigs()
     *
     * @return list of name of config parameters
     */
    @Override
    public ArrayList<String> getConfigNames() {
        return null;
    }

    /**
     * Gets an ordered collection of classes used by the plugin providing the class for what object each of the contained configuration parameters.
     *
     * @return Collection of Collection objects that either describe the types required by the plugin.
     */
    @Override
    public ArrayList<Class<?>> getConfigTypes() {
        return null;
    }

    /**
     * Creates a ConfigPanel for this plugin so that the user can change the configurable parameters.
     *
     * @return An instance of a {@code ConfigPanel} for the plugin.
     *      <b>Note: ConfigPanel has generic type to match the type of {@code Pluggable}</b>
     * @see #setConfigs(java.util.ArrayList) {@link com.solralia.core.ConfigPanel}
     */
    @Override
    public ConfigPanel<? extends Pluggable> createConfigPanel() {
        PHM_WeibullEditorPanel ep = new PHM_WeibullEditorPanel(this);
        // Kept so setMonitoringDegradationSignals can make the panel resize its coefficient rows.
        signalListener = ep;
        return ep;
    }

    /**
     * Verifies that the usage signal, at least one degradation signal and valid model parameters are configured.
     *
     * @throws VerifyException if the signal bindings or configuration parameters are invalid
     * @see com.solralia.core.VerifyException
     */
    @Override
    public void verify() throws VerifyException {
        super.verify();
        ArrayList<String> sigs = getMonitoringDegradationSignals();
        // Index 0 is the usage signal, so two entries are the minimum for one stressor.
        if (sigs == null || sigs.size() < 2) {
            throw new SignalBindingVerifyException(this, "Please specify the usage signal "
                    + "and at least one degradation signal");
        }
        try {
            validateConfigs();
        } catch (PluginConfigurationException fe) {
            throw new VerifyException(this, fe);
        }
        if (hazardCoeffs.length < sigs.size() - 1) {
            throw new SignalBindingVerifyException(this, "Please specify a hazard coefficient "
                    + "for each degradation signal");
        }
    }

    /**
     * Validate configuration parameters.
     *
     * @throws PluginConfigurationException
     */
    void validateConfigs() throws PluginConfigurationException {
        // NaN is rejected first. Every comparison with NaN is false, so NaN would pass the range
        // checks below.
        if (Double.isNaN(shapeParam)) {
            throw new PluginConfigurationException(this, "Invalid shape parameter"
                    + "\nPlease specify a numeric value for the shape parameter");
        }
        if (shapeParam <= MIN_SHAPE_PARAM) {
            throw new PluginConfigurationException(this, "Shape parameter must be greater than "
                    + MIN_SHAPE_PARAM);
        }
        if (shapeParam > MAX_SHAPE_PARAM) {
            throw new PluginConfigurationException(this, "Shape parameter cannot exceed "
                    + MAX_SHAPE_PARAM);
        }
        if (Double.isNaN(scaleParam)) {
            throw new PluginConfigurationException(this, "Invalid scale parameter"
                    + "\nPlease specify a numeric value for the scale parameter");
        }
        if (scaleParam <= MIN_SCALE_PARAM) {
            throw new PluginConfigurationException(this, "Scale parameter must be greater than "
                    + MIN_SCALE_PARAM);
        }
        if (scaleParam > MAX_SCALE_PARAM) {
            throw new PluginConfigurationException(this, "Scale parameter cannot exceed "
                    + MAX_SCALE_PARAM);
        }
        if (Double.isNaN(locationParam)) {
            throw new PluginConfigurationException(this, "Invalid location parameter"
                    + "\nPlease specify a numeric value for the location parameter");
        }
        // Both limits act as exclusive at the low end: a value equal to the minimum is rejected.
        if (locationParam <= MIN_LOCATION_PARAM) {
            throw new PluginConfigurationException(this, "Location parameter must be greater than "
                    + MIN_LOCATION_PARAM);
        }
        if (locationParam > MAX_LOCATION_PARAM) {
            throw new PluginConfigurationException(this, "Location parameter cannot exceed "
                    + MAX_LOCATION_PARAM);
        }
        // Only presence and value range are checked here. The count against the signal list is
        // checked in verify.
        if (hazardCoeffs == null) {
            throw new PluginConfigurationException(this, "Hazard coefficients not specified");
        } else {
            for (double coeff : hazardCoeffs) {
                if (Double.isNaN(coeff)) {
                    throw new PluginConfigurationException(this, "Invalid hazard coefficient specified for degradation signal");
                }
                if (coeff < MIN_HAZARD_COEF) {
                    throw new PluginConfigurationException(this, "Hazard coefficient cannot be less than "
                            + MIN_HAZARD_COEF);
                }
                if (coeff > MAX_HAZARD_COEF) {
                    throw new PluginConfigurationException(this, "Hazard coefficient cannot exceed "
                            + MAX_HAZARD_COEF);
                }
            }
        }
    }

    /**
     * Returns the name of the parameters that need to be calibrated. If null is returned, then no calibration is necessary and supported.
     *
     * @return Name of the potential dimensions
     */
    @Override
    public ArrayList<String> getCalibrationParamNames() {
        // Null means the model takes no calibration; isCalibrated always reports true.
        return null;
    }

    /**
     * Returns the name of the parameters that will be used to monitor the progression of the asset. If null is returned, then monitoring
     * is not supported.
     *
     * @return array of name of monitoring params
     */
    @Override
    public ArrayList<String> getMonitoringParamNames() {
        ArrayList<String> names = new ArrayList<>();
        names.add("Usage");
        return names;
    }

    /**
     * Indicates the usage index for uncorrelated failure.
     *
     * @return String with usage name
     */
    @Override
    public String getUsageSignal() {
        // The first bound signal is the usage value. Returns null when no signals are bound.
        ArrayList<String> sigs = getMonitoringDegradationSignals();
        if (sigs != null && sigs.size() > 0) {
            return sigs.get(0);
        } else {
            return null;
        }
    }

    /**
     * Determines if the given class type matches the allowed type of signal as output by the user interface.
     *
     * @param type Class to determine whether or not is it an allowed type
     * @return True if the class can be used by the plugin to compute the prognosed data, false otherwise
     * @see #isCompatibleBoundInputType(java.lang.Class, java.lang.String)
     */
    @Override
    public boolean isCompatibleInputType(Class<?> type) {
        // Number and its subclasses are accepted because prognose casts every bound value to
        // Number.
        return (Number.class.isAssignableFrom(type));
    }

    /**
     * Determines if the given type is compatible with the serialized type as defined by the user.
     *
     * @param name Input that is trying to be bound as an input.
     * @param type Serialized type to determine compatibility
     * @return False if the type is incompatible
     * @see #isCompatibleInputType(java.lang.Class)
     */
    @Override
    public boolean isCompatibleBoundInputType(Class<?> type, String name) {
        return (Number.class.isAssignableFrom(type));
    }

    /**
     * Define list of usage and stressor signal names.
     *
     * @param sigs list of usage and stressor signal names
     */
    @Override
    public void setMonitoringDegradationSignals(ArrayList<String> sigs) {
        // A list with fewer than two entries is ignored and the previous list stays.
        if (sigs != null && sigs.size() > 1) {
            String usage = sigs.get(0);
            // verify not same as usage
            for (int i = 1; i < sigs.size(); i++) {
                // If any stressor repeats the usage name, the whole list is dropped without error.
                // Stressors are not compared with each other.
                if (sigs.get(i).equals(usage)) {
                    return;
                }
            }
            super.setMonitoringDegradationSignals(sigs);
            // Lets an open editor panel add or remove coefficient rows to match the new count.
            if ((signalListener != null) && (signalListener instanceof PHM_WeibullEditorPanel)) {
                ((PHM_WeibullEditorPanel) signalListener).signalsChanged();
            }
        }
    }

    /**
     * Defines the number of calibration passes to use --- currently not used
     *
     * @return 0
     */
    @Override
    public int getNumCalibrationPasses() {
        return 0;
    }

    /**
     * Starts a calibration. -- not used.
     *
     * @param currentPass The calibration pass being executed.
     */
    @Override
    public void startCalibration(int currentPass) throws CalibrationException {
    }

    /**
     * Performs the calibration. -- not used.
     *
     * @param message The message data used to calibrate.
     */
    @Override
    public void calibrate(ReadOnlyMessage message) throws CalibrationException {
    }

    /**
     * Stops a calibration. -- not used.
     *
     * @param currentPass The calibration pass being executed.
     */
    @Override
    public void stopCalibration(int currentPass) throws CalibrationException {
    }

    /**
     * Whether the prognoser is calibrated. -- the model is assumed to be calibrated.
     *
     * @return true if ready to begin monitoring
     */
    @Override
    public boolean isCalibrated() {
        return true;
    }

    /**
     * This method should reinitialize the algorithm to a state of knowledge that it cannot determine the RUL of the device. Normally, this
     * method can be left empty -- of when nothing to reset.
     */
    @Override
    public void invalidateCalibration() {
    }

    /**
     * The prognosed asset is about to begin monitoring events. Normally, a prognosticModel can be initialized and be ready to go.
     */
    @Override
    public void monitoringStarted() {
        // set stressors
        assert hazardCoeffs.length == getMonitoringDegradationSignals().size() - 1;
        // Must run before prognose, which writes into this array. If more signals are bound than
        // there are coefficients, prognose indexes past the end. A null hazardCoeffs throws here.
        stressors = new double[hazardCoeffs.length];
    }

    /**
     * Called when a new data event occurs. Returns a RULDescriptor to compute results.
     *
     * @param message
     * @return RUL estimate
     */
    @Override
    public RULDescriptor prognose(ReadOnlyMessage message) {
        // check for data
        ArrayList<String> signalNames = getMonitoringDegradationSignals();
        // One missing signal yields a NaN descriptor with a message instead of an exception.
        for (int i = 0; i < signalNames.size(); i++) {
            if (message.getData(signalNames.get(i)) == null) {
                return new RULDescriptor(INVALID_RUL.doubleValue(), Double.NaN, Double.NaN, Double.NaN, "Data not available.");
            }
        }
        // required data is available  
        double elapsedTime = ((Number) message.getData(signalNames.get(0))).doubleValue(); // usage value
        // collect stressors for hazard function
        for (int indx = 1; indx < signalNames.size(); indx++) {
            // Signal indx maps to stressor indx - 1, because index 0 is usage.
            stressors[indx - 1] = ((Number) message.getData(signalNames.get(indx))).doubleValue();
        }
        // compute Weibull RUL 
        Double rulWeibull = wmrl.getWeibullMRL(shapeParam, scaleParam, locationParam, elapsedTime);
        // A null or NaN Weibull result skips to the null return below. This is distinct from the
        // NaN descriptor for missing data.
        if (rulWeibull != null && !Double.isNaN(rulWeibull)) {
            // compute hazard adjustment
            double hazard = 0.0;
            // hazard = exp(sum of coeff × stressor). For example, coefficients [0.5, -0.2] with
            // stressors [2, 5] give exp(1.0 - 1.0) = 1, which leaves the RUL unchanged.
            for (int indx = 0; indx < stressors.length; indx++) {
                hazard += (hazardCoeffs[indx] * stressors[indx]);
            }
            // The RUL is divided by this factor, so a positive sum shortens it. A sum above
            // about 709.8 overflows to infinity, and a NaN sum stays NaN.
            hazard = Math.exp(hazard);
            // check for valid hazard adjustment
            if (Double.isNaN(hazard) || hazard == Double.NEGATIVE_INFINITY || hazard == Double.POSITIVE_INFINITY) {
                // Falls back to the unadjusted Weibull RUL.
                hazard = 1.0;
            }
            // adjust RUL
            Double rulEstimate = rulWeibull / hazard;
            // compute survival bounds
            double upperRULBound = wmrl.getWeibullRRLBound(shapeParam, scaleParam, locationParam, elapsedTime, UPPER_SURVIVAL_PROBABILITY);
            // Both bounds come from the Weibull parameters alone. The hazard factor scales only
            // the point estimate.
            double lowerRULBound = wmrl.getWeibullRRLBound(shapeParam, scaleParam, locationParam, elapsedTime, LOWER_SURVIVAL_PROBABILITY);
            // provide appropriate message
            StringBuilder msg = new StringBuilder();
            msg.append("Usage= ").append(elapsedTime).append(" with ").append(upperRULBound).append(" and ").append(lowerRULBound)
                    .append(" 5-to-95% Survival Bounds");
            // Order is estimate, upper bound, lower bound, then an unused NaN slot.
            return new RULDescriptor(rulEstimate.doubleValue(), upperRULBound, lowerRULBound, Double.NaN, msg.toString());
        }
        // Reached only when the Weibull result is null or NaN.
        return null;
    }

    /**
     * Called to restart the prognoser. Expected behavior is to invalidate knowledge of the asset.
     */
    @Override
    public void restart() {
    }
}
