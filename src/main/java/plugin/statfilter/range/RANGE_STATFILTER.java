/*
 * Wraps the RANGE validation kernel as a filter that screens input against a lower and an upper
 * bound. validateConfigs checks a three-element positional list (min range, max range, window
 * size), and setConfigs then stores it in the kernel, where the window size becomes the capacity
 * of a new CircularArray. getConfigs returns the same three values read back from the kernel,
 * which verify revalidates. isFiltered maps the kernel's state for each point to a screen-or-pass
 * decision, and the lifecycle calls forward straight to the kernel.
 */
package plugin.statfilter.range;

import com.solralia.core.BoundParamStaticDataFilter;
import com.solralia.core.CalibrationException;
import com.solralia.core.CircularArray;
import com.solralia.core.MState;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.VerifyException;
import com.solralia.core.WindowSizeException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.RANGE;

public class RANGE_STATFILTER extends BoundParamStaticDataFilter {

	private static final String DESCRIPTION = "A data value is screened if the value exceeds the specified range limit.";

	private static final ArrayList<String> INPUT_PARAM_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> INPUT_PARAM_TYPES = new ArrayList<Class<?>>();

	/**
	 * Positional schema shared by setConfigs, getConfigs and validateConfigs: index 0 is min
	 * range, index 1 is max range and index 2 is window size.
	 */
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
    private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
	
    static {

    	INPUT_PARAM_NAMES.add("Input");
    	INPUT_PARAM_TYPES.add(Number.class);

        CONFIG_NAMES.add("Min Range");
        CONFIG_NAMES.add("Max Range");
        CONFIG_NAMES.add("Window Size");
        
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Double.class);
        CONFIG_TYPES.add(Integer.class);
    }
	
    private RANGE rangeKernel = new RANGE();

	/**
	 * The filter takes its name from the kernel once; setRangeKernel does not rename it.
	 */
	public RANGE_STATFILTER() {
		rangeKernel = new RANGE();
        super.setName(rangeKernel.getShortName());
	}
	
	public RANGE getRangeKernel() {
		return rangeKernel;
	}

	public void setRangeKernel(RANGE kernel) {
		this.rangeKernel = kernel;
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
        // For example, Double with "Input" returns true because Number is assignable from Double;
        // any name other than "Input" returns false.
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
	
    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

    	// Validation runs first, so a bad list throws before any kernel value changes.
    	validateConfigs(configs);
    	
    	Double minRangeTmp = (Double)configs.get(0);
        Double maxRangeTmp = (Double)configs.get(1);
        
        rangeKernel.setMinRange(minRangeTmp);
        rangeKernel.setMaxRange(maxRangeTmp);

        Integer winSize = (Integer)configs.get(2);

        // validateConfigs has already ruled out a null window size, so the unboxing cannot throw
        // here.
        rangeKernel.setInWindow(new CircularArray(winSize.intValue()));
    }
	
	@Override
	public ArrayList<Object> getConfigs() {
		
		// Three values are added, so the list grows past its initial capacity of one as needed.
		ArrayList<Object> configList = new ArrayList<Object>(1);
    	
        configList.add(rangeKernel.getMinRange());
        configList.add(rangeKernel.getMaxRange());
        configList.add(rangeKernel.getWindowSize());
		
		return configList;
	}

	public boolean isCompatibleInputType(Class<?> type) {
		return rangeKernel.isCompatibleInputType(type);
	}

	@Override
	public int getWindowSize() {
		return rangeKernel.getWindowSize();
	}

    @Override
    public void calibrationStarted() throws CalibrationException {
    	// Calibration and monitoring prepare the kernel through the same call.
    	rangeKernel.validatingStarted();
    }

    @Override
    public void monitoringStarted() throws CalibrationException {
    	rangeKernel.validatingStarted();
    }

    @Override
    public void restart() {
    	rangeKernel.restart();
    }

	@Override
	public boolean isFiltered(DataPoint value) {

		boolean filtered = false;
		
		MState state = rangeKernel.detect(value);
		
		// NORMAL and UNDECIDED, compared by name, pass the point; every other state screens it.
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
            // Checks the kernel's current values and wraps a failure in VerifyException;
            // afterwards exactly one bound input signal is required.
            validateConfigs(getConfigs());
        } catch(PluginConfigurationException e) {
            throw new VerifyException(this, e);
        }

        // verify inputs
        if (getInputSignals().size() != 1) {
            throw new SignalBindingVerifyException(this, "No input signals specified");
        }
    }

    /**
     * For example, a min of -5.0, a max of 5.0 and a window of 10 pass. A min of 5.0 with a max of
     * -5.0 fails the ordering check, and a min equal to the max passes because only a strictly
     * greater min is rejected.
     */
    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

        if (configs == null || configs.size() != CONFIG_NAMES.size()) {
            throw new PluginConfigurationException(this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
        }

        Double minRangeTmp = (Double)configs.get(0);

        // NaN and infinity are rejected first; NaN compares false against every bound and would
        // otherwise pass the limit checks.
        if(minRangeTmp == null || Double.isNaN(minRangeTmp) || Double.isInfinite(minRangeTmp))
            throw new PluginConfigurationException(this, "Invalid min range value\nPlease specify a numeric value for min range");
        else if(minRangeTmp < RANGE.MIN_RANGE)
            throw new PluginConfigurationException(this, "Min range must be at least -1.0E10");

        Double maxRangeTmp = (Double)configs.get(1);

        if(maxRangeTmp == null || Double.isNaN(maxRangeTmp) || Double.isInfinite(maxRangeTmp))
        	throw new PluginConfigurationException(this, "Invalid max range value\nPlease specify a numeric value for max range");
        else if(maxRangeTmp > RANGE.MAX_RANGE)
        	throw new PluginConfigurationException(this, "Max range must be at most 1.0E10");
        else if(minRangeTmp > maxRangeTmp)
        	throw new PluginConfigurationException(this, "Min range must be less than max range");

        Integer winSize = (Integer)configs.get(2);

        // The window size must be non-null and within the kernel's bounds, because setConfigs uses
        // it as the window capacity.
        if(winSize == null)
            throw new WindowSizeException(this, "Invalid window size value\nPlease specify a numeric value for window size");
        else if(winSize < RANGE.MIN_WINDOW_SIZE)
            throw new WindowSizeException(this, "Window size must be at least 1");
        else if(winSize > RANGE.MAX_WINDOW_SIZE)
            throw new WindowSizeException(this, "Window size must be at most 1000");
    }
}
