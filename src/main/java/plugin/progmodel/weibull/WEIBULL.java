package plugin.progmodel.weibull;

import com.solralia.core.BoundParamPrognosticModel;
import com.solralia.core.CalibrationException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.RULDescriptor;
import com.solralia.core.ReadOnlyMessage;
import com.solralia.core.VerifyException;

import java.util.ArrayList;

import plugin.tool.weibull.WEIBULL_MRL;
import plugin.tool.weibull.WEIBULL_POF;

/**
 * Class defining a Weibull failure probability distribution prognostic model.
 * The basic assumption of the WEIBULL plugin is that the remaining life (or 
 * time to failure, TTF) of an asset can be treated as a random variable that
 * follows a Weibull distribution.
 *
 */
public class WEIBULL extends BoundParamPrognosticModel {
	/**
	 * Not read anywhere in this class; prognose signals an unusable input by returning null
	 * instead.
	 */
	public static Double INVALID_RUL = Double.NaN;

	/* The default value for shape parameter */
	private static final double DEFAULT_SHAPE_PARAM = 1.0;
	
    /* The minimum value for shape parameter. */
	private static final double MIN_SHAPE_PARAM = 0.0;
    
	/* The maximum value for shape parameter */
	private static final double MAX_SHAPE_PARAM = 1000000.0;
	
	/* The default value for scale parameter */
	private static final double DEFAULT_SCALE_PARAM = 1.0;
    
    /* The minimum value for scale parameter. */
	private static final double MIN_SCALE_PARAM = 0.0;
    
	/* The maximum value for scale parameter */
	private static final double MAX_SCALE_PARAM = 1000000.0;

	/* The default value for location parameter */
	private static final double DEFAULT_LOCATION_PARAM = 0.0;

    /* The minimum value for location parameter. */
	private static final double MIN_LOCATION_PARAM = -1000000.0;
    
	/* The maximum value for location parameter */
	private static final double MAX_LOCATION_PARAM = 1000000.0;
	
    /* Survival probability at which upper confidence bound is computed */
	private static final double UPPER_SURVIVAL_PROBABILITY = 0.95;

	/* Survival probability at which lower confidence bound is computed */
	private static final double LOWER_SURVIVAL_PROBABILITY = 0.05;
	
	/**
	 * The setters below store values without the range checks in validateConfigs, so out-of-range
	 * values can reach prognose until verify() runs.
	 */
	private double shapeParam = DEFAULT_SHAPE_PARAM;
	private double scaleParam = DEFAULT_SCALE_PARAM;
	private double locationParam = DEFAULT_LOCATION_PARAM;

	//  Weibull Cumulative Probability of Failure utility class
	private transient WEIBULL_POF WPOF 	= new WEIBULL_POF();

	//  Weibull Mean Residual Life utility class
	private transient WEIBULL_MRL WMRL 	= new WEIBULL_MRL();

	/**
	 * Index order here must match configTypes and the indices used in validateConfigs, setConfigs
	 * and getConfigs: 0 shape, 1 scale, 2 location.
	 */
	private static final String[] configNames = {
		  "Shape Parameter", 
		  "Scale Parameter", 
		  "Location Parameter"
	};
	
	private static final Class<?>[] configTypes = { 
		Double.class, /* Shape Parameter       */ 
		Double.class, /* Scale Parameter       */ 
		Double.class  /* Location Parameter    */ 
	};
	
	public WEIBULL() {
		super();
		super.setName("WEIBULL");
	}
	
	
	public void setShapeParam(double shapeParamIn) {
		shapeParam	= shapeParamIn;
	}
	
	public double getShapeParam() {
		return shapeParam;
	}
	
	
	public void setScaleParam(double scaleParamIn) {
		scaleParam = scaleParamIn;
	}
	
	public double getScaleParam() {
		return scaleParam;
	}
	
	
	public void setLocationParam(double locationParamIn) {
		locationParam = locationParamIn;
	}
	
	public double getLocationParam() {
		return locationParam;
	}
	
	private static final String description =
		  "The Weibull prognoser computes the RUL of an asset as "
		+ "the Weibull mean residual life based on a a usage value "
		+ "such as time or cycles and the three classical Weibull "
		+ "parameters.";
	
	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public ArrayList<String> getConfigNames() {
		ArrayList<String> names = new ArrayList<String>();
		int numConfigs = configNames.length;
		for (int i=0; i<numConfigs; i++) {
			String currentName = configNames[i];
			names.add(currentName);
		}
		return names;
	}

	@Override
	public ArrayList<Class<?>> getConfigTypes() {
		ArrayList<Class<?>> types = new ArrayList<Class<?>>();
		int numConfigs = configTypes.length;
		for (int i=0; i<numConfigs; i++) {
			Class<?> currentType = configTypes[i];
			types.add(currentType);
		}
		return types;
	}

	/**
	 * Check the given configuration values are valid. A valid configuration 
	 * has non-null and non-NaN values for shape, scale and location parameters
     * satisfying all required constraints on these parameters.
	 * 
	 * @param configs list of configuration objects
	 * @throws PluginConfigurationException thrown if any configuration value 
	 *           is invalid
	 */
	void validateConfigs(ArrayList<Object> configs) 
			throws PluginConfigurationException {
		if (configs == null)
			throw new PluginConfigurationException(this, 
						"Please provide values for all "
					  + configNames.length + " Weibull parameters");
		if (configs.size() != configNames.length)
			throw new PluginConfigurationException(this, 
						"Please provide values for all "
					  + configNames.length + " Weibull parameters");


	 	// The casts assume Double entries; an entry of another type fails with ClassCastException
	 	// before any range check.
	 	Double shapeParamTmp 	= (Double)configs.get(0);
	 	if (shapeParamTmp == null || Double.isNaN(shapeParamTmp))
			throw new PluginConfigurationException(this, 
						"Invalid shape parameter\n" 
					  + "Please specify a numeric value for the shape parameter");
		// Zero is rejected, so the valid shape range is (0, 1000000]. Scale uses the same open
		// lower bound.
		if (shapeParamTmp <= MIN_SHAPE_PARAM)
			throw new PluginConfigurationException(this, 
						"Shape parameter must be greater than " 
						+ MIN_SHAPE_PARAM);
		if (shapeParamTmp > MAX_SHAPE_PARAM)
			throw new PluginConfigurationException(this, 
						"Shape parameter cannot exceed " 
						+ MAX_SHAPE_PARAM);
			
		 Double scaleParamTmp	= (Double)configs.get(1);
		 if (scaleParamTmp == null || Double.isNaN(scaleParamTmp))
				throw new PluginConfigurationException(this, 
						"Invalid scale parameter\n" 
					  + "Please specify a numeric value for the scale parameter");
		 if (scaleParamTmp <= MIN_SCALE_PARAM)
			throw new PluginConfigurationException(this,
						"Scale parameter must be greater than " 
						+ MIN_SCALE_PARAM);
		 if (scaleParamTmp > MAX_SCALE_PARAM)
			 throw new PluginConfigurationException(this,
						"Scale parameter cannot exceed " 
						+ MAX_SCALE_PARAM);
		 
		 Double locationParamTmp	= (Double)configs.get(2);
		 if (locationParamTmp == null || Double.isNaN(locationParamTmp))
			throw new PluginConfigurationException(this, 
						"Invalid location parameter\n" 
					  + "Please specify a numeric value for the location parameter");
		 // Both ends are inclusive: -1000000 and 1000000 are accepted.
		 if (locationParamTmp < MIN_LOCATION_PARAM)
			throw new PluginConfigurationException(this,
						"Location parameter cannot be less than " 
						+ MIN_LOCATION_PARAM);
		 if (locationParamTmp > MAX_LOCATION_PARAM)
			 throw new PluginConfigurationException(this,
						"Location parameter cannot be more than " 
						+ MAX_LOCATION_PARAM);
 
	}
	
	
	@Override
	public void setConfigs(ArrayList<Object> configs)
			throws PluginConfigurationException {
		// Validation runs before any assignment, so a rejected list leaves all three parameters
		// unchanged.
		validateConfigs(configs);
		this.shapeParam 	= ((Double)configs.get(0)).doubleValue();
		this.scaleParam 	= ((Double)configs.get(1)).doubleValue();
		this.locationParam 	= ((Double)configs.get(2)).doubleValue();

	}

	@Override
	public void verify() throws VerifyException {
		super.verify();
		try {
			// Checks the current field values, which catches values stored through the setters
			// that skip validation.
			validateConfigs(getConfigs());
		}
		catch(PluginConfigurationException e) {
			throw new VerifyException(this, e);
		}

	}
	
	
	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
		configs.add(shapeParam);
		configs.add(scaleParam);
		configs.add(locationParam);
		return configs;
	}

	
	@Override
	public ArrayList<String> getCalibrationParamNames() {
		// Returns null rather than an empty list; callers must handle null.
		return null;
	}

	@Override
	public ArrayList<String> getMonitoringParamNames() {
		ArrayList<String> names = new ArrayList<String>();
		names.add("Usage");
		return names;
	}

	/**
	 * There is no calibration step, so the model always reports itself calibrated and the
	 * calibration hooks do nothing.
	 */
	@Override
	public int getNumCalibrationPasses() {
		return 0;
	}

	@Override
	public void startCalibration(int passIndex) throws CalibrationException {
	}

	@Override
	public void calibrate(ReadOnlyMessage data) throws CalibrationException {
	}


	@Override
	public void stopCalibration(int passIndex) throws CalibrationException {
	}

	@Override
	public boolean isCalibrated() {
		return true;
	}

	@Override
	public void invalidateCalibration() {
	}

	@Override
	public RULDescriptor prognose(ReadOnlyMessage message) {

		// Exactly one usage signal is required; with none or several there is no estimate.
		ArrayList<String> usageVars = getMonitoringDegradationSignals();
		if (usageVars.size() != 1)
			return null;
		
		Object usageData 			= message.getData(usageVars.get(0));
		Double usageValue 			= (usageData == null) ? null : Double.valueOf(((Number)usageData).doubleValue());
		if (usageValue == null || Double.isNaN(usageValue))
			return null;
		double usage 				= (double)usageValue;
		
		// An unusable failure probability becomes -1.0 so it still appears in the message without
		// stopping the estimate.
		Double pFailure				= WPOF.getWeibullCumPOF(shapeParam, scaleParam, locationParam, usage);
		if (pFailure == null || Double.isNaN(pFailure)) {
			pFailure = -1.0;
		}

		// The mean residual life is the RUL itself; without it no descriptor is built.
		Double rulEstimate 				= WMRL.getWeibullMRL(shapeParam, scaleParam, locationParam, usage);
		if (rulEstimate == null || Double.isNaN(rulEstimate))
			return null;
		
		// Each bound is turned into an offset from the estimate, e.g. a bound of 120 with an
		// estimate of 100 gives 20. A NaN bound is passed on unchanged.
		double upperConfBound   	= WMRL.getWeibullRRLBound(shapeParam, scaleParam, locationParam, usage, UPPER_SURVIVAL_PROBABILITY);
		if (!Double.isNaN(upperConfBound)) {
			upperConfBound 			-= rulEstimate;
		}
		double lowerConfBound		= WMRL.getWeibullRRLBound(shapeParam, scaleParam, locationParam, usage, LOWER_SURVIVAL_PROBABILITY);
		if (!Double.isNaN(lowerConfBound)) {
			lowerConfBound   		-= rulEstimate;
		}
		
		String msg 					= new String();
		msg = "CumProb(Failure)= " 		+ pFailure.toString()  + 
			       " for Usage= " 				+ usageValue.toString() + 
				   "with +"						+ upperConfBound + "and -" + lowerConfBound + "5-to-95% Confidence Bounds";
		
		return new RULDescriptor(rulEstimate.doubleValue(), 
								 upperConfBound,
								 lowerConfBound,
								 Double.NaN, 
								 msg);
	}

	@Override
	public String getUsageSignal() {
		// The first monitoring signal is taken as the usage signal; with none this returns null.
		ArrayList<String> sigs = getMonitoringDegradationSignals();
		if (sigs != null && sigs.size() > 0)
			return sigs.get(0);
		return null;
	}

	/**
	 * Any Number subtype is accepted.
	 */
	@Override
	public boolean isCompatibleInputType(Class<?> type) {
		/* Requires monitoring input to be a number. */
		return Number.class.isAssignableFrom(type);
	}

	@Override
	public boolean isCompatibleBoundInputType(Class<?> type, String paramName) {
		/* Requires bound input to be a number. */
		return Number.class.isAssignableFrom(type);
	}
	
	@Override
	public void restart() {
	}
}
