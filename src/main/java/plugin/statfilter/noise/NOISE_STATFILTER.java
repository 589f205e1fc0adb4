/*
 * Wraps the NOISE validation kernel as a filter that screens input by the spread of a window of
 * values. setConfigs validates a four-element positional list (min noise, max noise, window size,
 * remove-fit-line flag) and then pushes each value into the kernel, giving it a new CircularArray
 * of the chosen size as its window. getConfigs reads the same four values back from the kernel in
 * the same order, and verify revalidates them. isFiltered turns the kernel's state for each point
 * into a screen-or-pass answer.
 */
package plugin.statfilter.noise;

import com.solralia.core.BoundParamStaticDataFilter;
import com.solralia.core.CalibrationException;
import com.solralia.core.CircularArray;
import com.solralia.core.MState;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.VerifyException;
import com.solralia.core.WindowSizeException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.NOISE;

public class NOISE_STATFILTER extends BoundParamStaticDataFilter {

	private static final String DESCRIPTION = "A window of input data values is screened if the standard deviation of the values exceeds the specified noise limit.";

	private static final ArrayList<String> INPUT_PARAM_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> INPUT_PARAM_TYPES = new ArrayList<Class<?>>();

	/**
	 * Positional config schema: the names and types at the same index belong together. setConfigs,
	 * getConfigs and validateConfigs all depend on this order.
	 */
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
    private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
	
    static {

    	INPUT_PARAM_NAMES.add("Input");
    	INPUT_PARAM_TYPES.add(Number.class);

    	CONFIG_NAMES.add("Min Noise");
        CONFIG_NAMES.add("Max Noise");
        CONFIG_NAMES.add("Window Size");
        CONFIG_NAMES.add("Remove Fit Line");
        
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Integer.class);
        CONFIG_TYPES.add(Boolean.class);
    }
	
    private NOISE noiseKernel = new NOISE();

	/**
	 * The filter takes its name from the kernel once, here; later setNoiseKernel calls do not
	 * rename it.
	 */
	public NOISE_STATFILTER() {
		noiseKernel = new NOISE();
        super.setName(noiseKernel.getShortName());
	}
	
	public NOISE getNoiseKernel() {
		return noiseKernel;
	}

	public void setNoiseKernel(NOISE kernel) {
		this.noiseKernel = kernel;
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
		
		int indx = -1;
        // For example, Integer with "Input" returns true because Number is assignable from
        // Integer; an unknown parameter name returns false.
        if( (indx = INPUT_PARAM_NAMES.indexOf(paramName)) != -1 ) {
            return INPUT_PARAM_TYPES.get(indx).isAssignableFrom(type);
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
	
    /**
     * Checks run in list order and the first failure throws. For example, a min of 0.5 with a max
     * of 0.2 fails the ordering check, while equal values pass because only a strict greater-than
     * is rejected.
     */
    void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

    	if (configs == null || configs.size() != CONFIG_NAMES.size()) {
            throw new PluginConfigurationException(this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
        }

        Double minNoiseTmp = (Double)configs.get(0);

        // NaN is caught explicitly because it compares false against every bound and would
        // otherwise slip through.
        if(minNoiseTmp == null || Double.isNaN(minNoiseTmp))
            throw new PluginConfigurationException(this, "Invalid min noise value\nPlease specify a numeric value for min noise");
        else if(minNoiseTmp < NOISE.MIN_NOISE)
            throw new PluginConfigurationException(this, "Min noise must be at least 0.0");

        Double maxNoiseTmp = (Double)configs.get(1);

        if(maxNoiseTmp == null || Double.isNaN(maxNoiseTmp))
        	throw new PluginConfigurationException(this, "Invalid max noise value\nPlease specify a numeric value for max noise");
        else if(maxNoiseTmp > NOISE.MAX_NOISE)
        	throw new PluginConfigurationException(this, "Max noise must be at most 1.0E10");
        else if(minNoiseTmp > maxNoiseTmp)
        	throw new PluginConfigurationException(this, "Min noise must be less than max noise");

        Integer winSize = (Integer)configs.get(2);

        // The window size is range-checked here because setConfigs uses it directly as the
        // CircularArray capacity.
        if(winSize == null)
            throw new WindowSizeException(this, "Invalid window size value\nPlease specify a numeric value for window size");
        else if(winSize < NOISE.MIN_WINDOW_SIZE)
            throw new WindowSizeException(this, "Window size must be at least 2");
        else if(winSize > NOISE.MAX_WINDOW_SIZE)
            throw new WindowSizeException(this, "Window size must be at most 1000");
        else if((Boolean)configs.get(3) == null)
            throw new PluginConfigurationException(this, "Please specify 'remove fit line' parameter");
    }
	
    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

    	// Validating before any setter runs keeps the kernel from ending up with a mix of new and
    	// old values when the list is bad.
    	validateConfigs(configs);
    	
    	Double minNoiseTmp = (Double)configs.get(0);
    	Double maxNoiseTmp = (Double)configs.get(1);

        noiseKernel.setMinNoise(minNoiseTmp);
        noiseKernel.setMaxNoise(maxNoiseTmp);

        Integer winSize = (Integer)configs.get(2);

        // Each call hands the kernel a newly built CircularArray, sized by the validated window
        // size.
        noiseKernel.setInWindow(new CircularArray(winSize));
        noiseKernel.setFitLineRemoved((Boolean)configs.get(3));
    }
	
	@Override
	public ArrayList<Object> getConfigs() {
		
		ArrayList<Object> configList = new ArrayList<Object>();
    	
        configList.add(noiseKernel.getMinNoise());
        configList.add(noiseKernel.getMaxNoise());
        configList.add(noiseKernel.getWindowSize());
        configList.add(noiseKernel.isFitLineRemoved());
		
		return configList;
	}

	public boolean isCompatibleInputType(Class<?> type) {
		return noiseKernel.isCompatibleInputType(type);
	}

	@Override
	public int getWindowSize() {
		return noiseKernel.getWindowSize();
	}

    @Override
    public void calibrationStarted() throws CalibrationException {
    	// Calibration and monitoring start the same kernel routine.
    	noiseKernel.validatingStarted();
    }

    @Override
    public void monitoringStarted() throws PHMException {
    	noiseKernel.validatingStarted();
    }

    @Override
    public void restart() {
    	noiseKernel.restart();
    }

	@Override
	public boolean isFiltered(DataPoint value) {

		boolean filtered = false;
		
		MState state = noiseKernel.detect(value);
		
		// NORMAL and UNDECIDED, compared by name, let the value through; every other kernel state
		// screens it.
		if(state.getName().equals(MState.State.NORMAL.name()) || state.getName().equals(MState.State.UNDECIDED.name())) {
			filtered = false;
		}
		else {
			filtered = true;
		}

		return filtered;
	}
	
    @Override
    public void verify() throws VerifyException {

        // verify configs
        try {
            // Revalidates what the kernel now holds and wraps any configuration failure in
            // VerifyException; then exactly one bound input signal is required.
            validateConfigs(getConfigs());
        } catch(PluginConfigurationException e) {
            throw new VerifyException(this, e);
        }

        // verify inputs
        if (getInputSignals().size() != 1) {
            throw new SignalBindingVerifyException(this, "No input signals specified");
        }
    }
}
