/*
 * Turns a remaining-useful-life input into a fault state by wrapping a RANGE validation kernel,
 * with a configured lower bound and RANGE.MAX_RANGE as its upper bound. setConfigs validates the
 * two parameters, pushes them into the kernel and gives it a new window, and getConfigs reads them
 * back in the same order. detect unwraps each RULDescriptor into a plain number before the kernel
 * sees it, and reports the kernel's HIGH result as NORMAL. The kernel is the only mutable state,
 * and every method reads it.
 */
package plugin.faultdet.minrul;

import com.solralia.core.CircularArray;
import com.solralia.core.FaultDetException;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.RULDescriptor;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.VerifyException;
import com.solralia.core.WindowSizeException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.RANGE;

/**
 * MINRUL fault detector triggers a fault if the RUL goes 
 * below the specified lower limit.
 */
public class MINRUL_FAULTDET extends FaultDetector {
    private static final String DESCRIPTION = "MINRUL fault detector triggers a fault if the RUL goes below the specified lower limit.";
    private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
    private static final ArrayList<String> STATE_NAMES = new ArrayList<String>();
    private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();

    static {
        // Only LOW and NORMAL are listed because detect reports HIGH as NORMAL.
        STATE_NAMES.add("" + MState.State.LOW);
        STATE_NAMES.add("" + MState.State.NORMAL);

        CONFIG_NAMES.add("Min RUL");
        CONFIG_NAMES.add("Window Size");

        CONFIG_TYPES.add(Double.class); // min rul
        CONFIG_TYPES.add(Integer.class); // window size
    }
    
    /**
     * Holds the limits and the sliding window, and setRangeKernel can replace it, so later calls
     * act on whichever kernel was set last.
     */
    private RANGE rangeKernel = new RANGE();

    public MINRUL_FAULTDET() {
        rangeKernel = new RANGE();
        super.setName("MINRUL");
        // The training range is switched off here; the limits are set directly in setConfigs
        // instead.
        rangeKernel.setTrainingRangeUsed(false);
    }

    public RANGE getRangeKernel() {
		return rangeKernel;
	}

	public void setRangeKernel(RANGE rangeK) {
		this.rangeKernel = rangeK;
	}

	public String getDescription() {
        return DESCRIPTION;
    }

    public ArrayList<String> getConfigNames() {
        return CONFIG_NAMES;
    }

    public ArrayList<Class<?>> getConfigTypes() {
        return CONFIG_TYPES;
    }

    /**
     * Validation runs first, so any bad value throws before the kernel is touched and the previous
     * settings stay in place.
     */
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException{

        this.validateConfigs(configs);

        Double minRangeTmp = (Double)configs.get(0);
        // The upper bound is always RANGE.MAX_RANGE, so only the lower limit comes from the
        // configuration.
        Double maxRangeTmp = RANGE.MAX_RANGE;
        this.rangeKernel.setMinRange(minRangeTmp);
        this.rangeKernel.setMaxRange(maxRangeTmp);
        
        Integer winSize = (Integer)configs.get(1);
        // A new window replaces the old one on every call, which discards any values already
        // buffered.
        this.rangeKernel.setInWindow(new CircularArray(winSize));
    }

    /**
     * The order matches CONFIG_NAMES, so verify can pass the result straight back into
     * validateConfigs.
     */
    public ArrayList<Object> getConfigs() {

        ArrayList<Object> v = new ArrayList<Object>();
        v.add(Double.valueOf(this.rangeKernel.getMinRange()));
        v.add(Integer.valueOf(this.rangeKernel.getWindowSize()));

        return v;
    }

    public ArrayList<String> getStateNames() {
        return STATE_NAMES;
    }

    public int getWindowSize() {
        return this.rangeKernel.getWindowSize();
    }

    public boolean isCompatibleInputType(Class<?> type) {
        return RULDescriptor.class.equals(type);
    }

    public void monitoringStarted() throws PHMException {
        this.rangeKernel.validatingStarted();
    }

    public void restart() {
        this.rangeKernel.restart();
    }

    /**
     * An input that is not a RULDescriptor yields UNDECIDED without touching the kernel. Otherwise
     * the RUL number overwrites slot 0 of the caller's DataPoint, so after this call the point no
     * longer holds the descriptor.
     */
    public MState detect(DataPoint value) throws FaultDetException {

        MState state = new MState("" + MState.State.UNDECIDED);

        Object r = value.getVal(0);
        if (!(r instanceof RULDescriptor))
            return state;
        RULDescriptor rul = (RULDescriptor)r;
        value.setVal(rul.getRUL(), 0);
        state =  this.rangeKernel.detect(value);
        
        // With the upper bound fixed at RANGE.MAX_RANGE, a HIGH result from the kernel comes back
        // to the caller as NORMAL, so HIGH is never returned.
        if( state.toString().equals(MState.State.HIGH.toString()) ){
        	return new MState("" + MState.State.NORMAL);
        }

        return state;
    }

    /**
     * Rechecks the values the kernel currently holds and wraps any configuration error as a
     * VerifyException. It then requires an input signal to be bound.
     */
    public void verify() throws VerifyException {

        try {
            this.validateConfigs(this.getConfigs());
        } catch (PluginConfigurationException fe) {
            throw new VerifyException(this, fe);
        }

        if (super.getInputSignal() == null)
            throw new SignalBindingVerifyException(this, "No input signals specified");
    }

    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

        // The size is checked first so that get(0) and get(1) below cannot go out of bounds.
        if (configs == null || configs.size() != CONFIG_NAMES.size()) {
            throw new PluginConfigurationException(this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
        }

        Double minRangeTmp = (Double)configs.get(0);
        // NaN must be rejected here because the lower-bound comparison below is false for NaN and
        // would let it through.
        if (minRangeTmp == null || Double.isNaN(minRangeTmp) || Double.isInfinite(minRangeTmp))
            throw new PluginConfigurationException(this, "Invalid min RUL value\nPlease specify a numeric value for min RUL");
        
        if( minRangeTmp < RANGE.MIN_RANGE )
        	throw new PluginConfigurationException(this, "Min RUL must be at least -1.0E10");
        
        Integer winSize = (Integer)configs.get(1);
        // A null window size, or one outside RANGE.MIN_WINDOW_SIZE to RANGE.MAX_WINDOW_SIZE
        // inclusive, throws WindowSizeException.
        if (winSize == null)
            throw new WindowSizeException(this, "Invalid window size value\nPlease specify a numeric value for window size");
        else if (winSize < RANGE.MIN_WINDOW_SIZE)
            throw new WindowSizeException(this, "Window size must be at least 1");
        else if (winSize > RANGE.MAX_WINDOW_SIZE)
            throw new WindowSizeException(this, "Window size must be at most 1000");
    }
}
