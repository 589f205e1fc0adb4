/*
 * Classifies an observation as Operating when its first value lies within a configurable closed
 * interval, and as Non-operating otherwise. The interval starts at the field defaults and is
 * replaced through setConfigs, which checks a two-element list of numbers before touching either
 * bound. getConfigs returns the current pair in the same order. Static lists hold the fixed names,
 * and the getters hand out copies so callers cannot change the shared lists. main runs a console
 * check of failing and passing configurations and of determine on several kinds of data point.
 */
package plugin.phasedet.range;

import com.solralia.core.MState;
import com.solralia.core.PhaseDetException;
import com.solralia.core.PhaseDeterminer;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

/**
 * Range phase determiner
 *
 */
public class RANGE extends PhaseDeterminer {
	static final String DESC = "Operating phase is defined as the condition between the minimum "
			+ "and maximum value specified for the range configuration parameters.";
	static final ArrayList<String> PHASE_NAMES = new ArrayList<String>();
	static final ArrayList<String> PARAM_NAMES = new ArrayList<String>();
	static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
	static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
	
	static {
		// Order matters: determine returns entry 0 for in-range values and entry 1 for
		// out-of-range ones.
		PHASE_NAMES.add("Operating");
		PHASE_NAMES.add("Non-operating");
		
		PARAM_NAMES.add("Range Input");
		
		// These names and the types below are positional and match what setConfigs expects: min
		// first, then max.
		CONFIG_NAMES.add("Min Range");
		CONFIG_NAMES.add("Max Range");
		
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Double.class);
	}
	
	// min and max value in range
	double minRange = -1e-10; 
	/**
	 * These defaults apply until a successful setConfigs call or a setter replaces them.
	 */
	double maxRange = 1e10; 
	
	public RANGE () {
		setName("RANGE_PHASEDET");
	}
	
	public double getMinRange () { return minRange; }
	public void setMinRange (double minRange) {	this.minRange = minRange; }
	public double getMaxRange () { return maxRange; }
	public void setMaxRange (double maxRange) {	this.maxRange = maxRange; }
	public ArrayList<String> getPhaseNames() { return new ArrayList<String>(PHASE_NAMES); }
	public ArrayList<String> getInputParamNames() { return new ArrayList<String>(PARAM_NAMES); }
	public boolean isCompatibleInputType(Class<?> type, String paramName) {
		return UserToolkit.isNumber(type);
	}
	public MState determine (DataPoint obs) throws PhaseDetException {
		// basic data checks
		if (obs == null || obs.getNumVals() < 1)  return null;
		// Only the first value is examined. A missing point, an empty point or a non-numeric first
		// value yields null instead of a phase.
		Object val = obs.getVal(0);
		if (val == null || !(val instanceof Number))  return null; // null value
		
		// It's operating phase if min <= value <= max
		double d = ((Number)val).doubleValue();
		// Both ends are inclusive, and a NaN fails both comparisons, so it counts as
		// Non-operating. With a range of 10 to 11, both 10 and 10.5 are Operating and 9.5 is
		// Non-operating.
		if (!(d <= maxRange && d >= minRange))  return new MState(PHASE_NAMES.get(1)); // Not in range
		return new MState(PHASE_NAMES.get(0)); // In range
	}
	
	@Override
	public String getDescription() {
		return DESC;
	}
	
	public ArrayList<String> getConfigNames() {
		return new ArrayList<String>(CONFIG_NAMES);
	}
	
	public ArrayList<Class<?>> getConfigTypes() {
		return new ArrayList<Class<?>>(CONFIG_TYPES);
	}

	/**
	 * Checks run in sequence, and each is skipped once an error is set, so only the first problem
	 * is reported. Both bounds are stored together at the end, so a rejected list leaves the
	 * previous range unchanged.
	 */
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		String msg = "";
		boolean error = false;
		
		// checks
		if (configs == null || configs.size() != 2) {
			msg = "Please specify values for min range and max range parameters";
			error = true;
		}
		
		if (!error) {
			Object min = configs.get(0);
			Object max = configs.get(1);
			// Any Number subclass is accepted, so an Integer such as 9 is turned into 9.0.
			if (min == null || !(min instanceof Number)) {
				msg = "Please specify numeric value for min range parameter";
				error = true;
			}
			if (!error && (max == null || !(max instanceof Number))) {
				msg = "Please specify numeric value for max range parameter";
				error = true;
			}
			
			// Check numbers
			if (!error) {
				double minVal = ((Number)min).doubleValue();
				double maxVal = ((Number)max).doubleValue();
				
				// Infinities pass these checks; only NaN is rejected.
				if (Double.isNaN(minVal)) {
					msg = "Please specify valid numeric value for min range parameter";
					error = true;
				} else if (Double.isNaN(maxVal)) {
					msg = "Please specify valid numeric value for max range parameter";
					error = true;
				}
				
				// Equal bounds are allowed and make a single-value range: 10 to 10 accepts only
				// 10.
				if (!error && minVal > maxVal) {
					msg = "Min range value cannont be greater than max range value";
					error = true;
				}
				
				// Set
				if (!error) {
					minRange = minVal;
					maxRange = maxVal;
				}
			}
		}
		
		if (error) {
			throw new PluginConfigurationException(this, msg);
		}
	}
	
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configVals = new ArrayList<Object>();
		configVals.add(minRange);
		configVals.add(maxRange);
		return configVals;
	}
	
	// ************ TESTS **************
	public static void main(String[] args) throws Exception {
		// Config inputs
		ArrayList<Object> NULL_CONFIGS = null;
		ArrayList<Object> EMPTY_CONFIGS = new ArrayList<Object>();
		ArrayList<Object> ONE_CONFIG = new ArrayList<Object>();
		ONE_CONFIG.add(10.0);
		ArrayList<Object> TWO_CONFIGS = new ArrayList<Object>();
		TWO_CONFIGS.add(10.0);
		TWO_CONFIGS.add(11.0);
		ArrayList<Object> BAD_CONFIGS = new ArrayList<Object>();
		BAD_CONFIGS.add(10.0);
		BAD_CONFIGS.add("");
		ArrayList<Object> MIN_MORE_THAN_MAX_CONFIGS = new ArrayList<Object>();
		MIN_MORE_THAN_MAX_CONFIGS.add(10.0);
		MIN_MORE_THAN_MAX_CONFIGS.add(9);
		ArrayList<Object> MIN_EQUAL_MAX_CONFIGS = new ArrayList<Object>();
		MIN_EQUAL_MAX_CONFIGS.add(10.0);
		MIN_EQUAL_MAX_CONFIGS.add(10.0);
		
		// Each failing case below is expected to throw PluginConfigurationException, and printing
		// the stack trace lets the run go on. For example, 10.0 and 9 fail the min-over-max check,
		// and a String in the max slot fails the numeric check.
		RANGE r = new RANGE();
		
		// Fail configs
		try {
			System.out.println("Null configs");
			r.setConfigs(NULL_CONFIGS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			System.out.println("Empty configs");
			r.setConfigs(EMPTY_CONFIGS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			System.out.println("One param configs");
			r.setConfigs(ONE_CONFIG);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			System.out.println("Min >  Max");
			r.setConfigs(MIN_MORE_THAN_MAX_CONFIGS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			System.out.println("Non numeric configs");
			r.setConfigs(BAD_CONFIGS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		

		// Pass configs: min < max
		System.out.println("Min Range: " + TWO_CONFIGS.get(0) + 
				", max range " + TWO_CONFIGS.get(1));
		r.setConfigs(TWO_CONFIGS);

		DataPoint pt = null;

		// A null point returns null, so this prints "null".
		System.out.println(r.determine(pt));
		
		// Get phases
		pt = getEmptyDataPoint();
		System.out.println("Phase for  : " + r.determine(pt));
		pt = getNullValDataPoint();
		System.out.println("Phase for " + pt.getVal(0) + " : " + r.determine(pt));
		pt = getDataPoint(10.5);
		System.out.println("Phase for " + pt.getVal(0) + " : " + r.determine(pt));
		pt = getDataPoint(10);
		System.out.println("Phase for " + pt.getVal(0) + " : " + r.determine(pt));
		pt = getDataPoint(9.5);
		System.out.println("Phase for " + pt.getVal(0) + " : " + r.determine(pt));
		
		// Pass configs: min == max
		System.out.println("Min Range: " + MIN_EQUAL_MAX_CONFIGS.get(0) + 
				", max range " + MIN_EQUAL_MAX_CONFIGS.get(1));
		r.setConfigs(MIN_EQUAL_MAX_CONFIGS);

		pt = null;

		System.out.println(r.determine(pt));
		
		// Get phases
		pt = getEmptyDataPoint();
		System.out.println("Phase for  : " + r.determine(pt));
		pt = getNullValDataPoint();
		System.out.println("Phase for " + pt.getVal(0) + " : " + r.determine(pt));
		// With min and max both 10, the values 10.5 and 9.5 print Non-operating and only 10 prints
		// Operating.
		pt = getDataPoint(10.5);
		System.out.println("Phase for " + pt.getVal(0) + " : " + r.determine(pt));
		pt = getDataPoint(10);
		System.out.println("Phase for " + pt.getVal(0) + " : " + r.determine(pt));
		pt = getDataPoint(9.5);
		System.out.println("Phase for " + pt.getVal(0) + " : " + r.determine(pt));
	}
	static DataPoint getDataPoint(double val) {
		DataPoint pt = new DataPoint(1);
		pt.setVal(val, 0);
		return pt;
	}
	static DataPoint getEmptyDataPoint() {
		return new DataPoint(0);
	}
	/**
	 * Creates one slot without setting it, to exercise the unset-value branch of determine.
	 */
	static DataPoint getNullValDataPoint() {
		return new DataPoint(1);
	}
}
