/*
 * Wraps the DELTA validation kernel as a data filter that screens single numeric points. A
 * one-element config list is checked by validateConfigs, and its max delta is then pushed into the
 * kernel; getConfigs reads that value back from the kernel. Each point goes through isFiltered,
 * which turns the kernel's state into a screen-or-pass answer, while the lifecycle methods forward
 * straight to the kernel.
 */
package plugin.statfilter.delta;

import com.solralia.core.BoundParamStaticDataFilter;
import com.solralia.core.CalibrationException;
import com.solralia.core.MState;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.DELTA;

public class DELTA_STATFILTER extends BoundParamStaticDataFilter {

	private static final String DESCRIPTION = "A data value is screened if the magnitude of the change in the value from the previous consecutive data value exceeds the specified delta limit.";

	/**
	 * Parallel lists: the type at an index is the accepted type for the name at the same index.
	 * Both are filled once in the static block and shared by every instance.
	 */
	private static final ArrayList<String> INPUT_PARAM_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> INPUT_PARAM_TYPES = new ArrayList<Class<?>>();

	/**
	 * Config values are positional, so index 0 of any list passed to setConfigs or returned by
	 * getConfigs is the max delta.
	 */
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>(1);
    private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>(1);
	
    static {

    	INPUT_PARAM_NAMES.add("Input");
    	INPUT_PARAM_TYPES.add(Number.class);

        CONFIG_NAMES.add("Max Delta");
        CONFIG_TYPES.add(Double.class);
    }
	
    private DELTA deltaKernel = new DELTA();

	/**
	 * The filter takes its name from the kernel once, here; replacing the kernel later through
	 * setDeltaKernel does not rename the filter.
	 */
	public DELTA_STATFILTER() {
        super.setName(deltaKernel.getShortName());
	}
	
	public DELTA getDeltaKernel() {
		return deltaKernel;
	}

	public void setDeltaKernel(DELTA kernel) {
		this.deltaKernel = kernel;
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
        // Finds the parameter's slot by name. For example, a Double bound to "Input" passes
        // because Number is assignable from Double, while any other name returns false.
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

    	// Validation runs before the kernel is touched, so an invalid list throws and leaves the
    	// old max delta in place.
    	validateConfigs(configs);
    	
    	Double maxDeltaTmp = (Double)configs.get(0);

        deltaKernel.setMaxDelta(maxDeltaTmp);
    }
	
	@Override
	public ArrayList<Object> getConfigs() {
		
		ArrayList<Object> configList = new ArrayList<Object>(1);
    	
        configList.add(deltaKernel.getMaxDelta());
		
		return configList;
	}

	public boolean isCompatibleInputType(Class<?> type) {
		return deltaKernel.isCompatibleInputType(type);
	}

	@Override
	public int getWindowSize() {
		return deltaKernel.getWindowSize();
	}

    @Override
    public void calibrationStarted() throws CalibrationException {
    	// Calibration and monitoring both start the same kernel routine, so the kernel is prepared
    	// the same way for either phase.
    	deltaKernel.validatingStarted();
    }

    @Override
    public void monitoringStarted() throws PHMException {
    	deltaKernel.validatingStarted();
    }

    @Override
    public void restart() {
    	deltaKernel.restart();
    }

	@Override
	public boolean isFiltered(DataPoint value) {

		boolean filtered = false;
		
		MState state = deltaKernel.detect(value);
		
		// States are compared by name: NORMAL and UNDECIDED let the point through, and any other
		// state screens it.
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
            // Checks the values the kernel currently holds rather than anything passed in, and
            // wraps a failure in VerifyException.
            validateConfigs(getConfigs());
        } catch(PluginConfigurationException e) {
            throw new VerifyException(this, e);
        }

        // verify inputs
        if (getInputSignals().size() != 1) {
            throw new SignalBindingVerifyException(this, "No input signals specified");
        }
    }

    void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

        if (configs == null || configs.size() != CONFIG_NAMES.size()) {
            throw new PluginConfigurationException(this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
        }

        Double maxDeltaTmp = (Double)configs.get(0);

        // NaN is rejected before the bound checks because every comparison with NaN is false, so
        // it would pass both limits.
        if(maxDeltaTmp == null || Double.isNaN(maxDeltaTmp) || Double.isInfinite(maxDeltaTmp))
            throw new PluginConfigurationException(this, "Invalid max delta value\nPlease specify a numeric value for max delta");
        else if(maxDeltaTmp < DELTA.MIN_DELTA)
        	throw new PluginConfigurationException(this, "Max delta must be at least 0.0");
        else if(maxDeltaTmp > DELTA.MAX_DELTA)
        	throw new PluginConfigurationException(this, "Max delta must be at most 1.0E10");
    }	
}
