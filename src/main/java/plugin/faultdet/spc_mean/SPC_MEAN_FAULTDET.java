/*
 * Detects faults from the windowed mean of numeric input through an SPC kernel, with the sample
 * size as the only setting. Calibration is one pass: pass 0 resets the kernel limits, feeds each
 * non-NaN value to updateLimit and calls updateFinished at the end. The detector's own limitsSet
 * flag, not the kernel, tells whether it is calibrated. The batch calibrate runs the same pass 0
 * sequence over an array. NaN input is skipped during calibration and gives UNDECIDED during
 * detection.
 */
package plugin.faultdet.spc_mean;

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

public class SPC_MEAN_FAULTDET extends FaultDetector implements MultipassCalibration {
	
	private static final String DESC="A fault is reported if the mean of a window of input data values exceeds the specified statistical process control mean limit.";
	
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
    private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
	private static final ArrayList<String> STATE_NAMES = new ArrayList<String>();	// NORMAL, LOW, HIGH

	private SPC spc = new SPC();
	/**
	 * Set only by stopCalibration(0) and cleared by startCalibration(0) and invalidateCalibration.
	 * isCalibrated returns it directly.
	 */
	private boolean limitsSet=false;
	/**
	 * Not serialized. A deep copy of spc and the flag as they were before calibration.
	 */
	private transient SPC spcBk;
	private transient boolean limitsSetBk;
	
	static {
		CONFIG_NAMES.add("Sample Size");
		CONFIG_NAMES.trimToSize();
		
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.trimToSize();
		
		STATE_NAMES.add(MState.State.NORMAL.name());
		STATE_NAMES.add(MState.State.LOW.name());
		STATE_NAMES.add(MState.State.HIGH.name());
		STATE_NAMES.trimToSize();
	}

	public SPC getSpc() {
		return spc;
	}
	
	public void setSpc(SPC spc) {
		this.spc = spc;
	}
	
	public boolean isLimitsSet() {
		return limitsSet;
	}
	
	public void setLimitsSet(boolean b) {
		this.limitsSet = b;
	}
	
	@Override
    public void monitoringStarted() throws PHMException  {
		spc.setIdentifiableParent(this);
		// The kernel is reset here and in restart, so monitoring begins without leftover detection
		// state.
		spc.reset();
	}
	
	@Override
    public MState detect(DataPoint value) throws FaultDetException {
		// The first value must be a Number, since the cast throws otherwise. A NaN returns
		// UNDECIDED without reaching the kernel.
		if (Double.isNaN(((Number)value.getVal(0)).doubleValue())) {
			 return new MState(MState.State.UNDECIDED.name());
		}
		
		final MState.State st = spc.detectMean(((Number)value.getVal(0)).doubleValue());
		return new MState(st.name());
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
		ArrayList<Object> configs = new ArrayList<Object>();
		configs.add(Integer.valueOf(spc.getSampleSize()));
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
		// Any Number subtype is accepted, which matches the Number casts in detect and calibrate.
		return (Number.class.isAssignableFrom(c));
	}

	@Override
	public void restart() {
		spc.reset();
	}

	@Override
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		validateConfigs(configs);
		// The value is validated first, so sizes outside 2 to 25 never reach the kernel. Both
		// checks use intValue, so a Double of 25.9 passes as 25.
		spc.setSampleSize(((Number)configs.get(0)).intValue());
	}

	@Override
	public void setPreferredCalibrationMethod(CalibrationMethod trainingMethod) { }
			
	@Override
	public CalibrationMethod getPreferredCalibrationMethod() {
		return CalibrationMethod.MULTIPASS;
	}
	
	@Override
	public int getNumCalibrationPasses() {
		// Only pass 0 has cases in the switches, so any other pass number does nothing.
		return 1;
	}

	@Override
	public void calibrationStarted() throws CalibrationException {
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
		// The flag is saved with the kernel so that rollback restores both together.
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
			case 0: {
				spc.resetLimits();
				limitsSet=false;
				break;
			}
		}
	}

	@Override
	public void calibrate(int pass, DataPoint value) throws CalibrationException {
		// Missing samples are dropped before the switch, so NaN values never affect the limits.
		if (Double.isNaN(((Number)value.getVal(0)).doubleValue())) {
			return;	// skip if not defined
		}
		
		switch (pass) {
			case 0: {
				final double val = ((Number)value.getVal(0)).doubleValue();
				spc.updateLimit(val);
				break;
			}
		}
	}

	@Override
	public void stopCalibration(int pass) throws CalibrationException {
		switch (pass) {
			case 0: {
				spc.updateFinished();
				limitsSet=true;
				break;
			} 
		}
	}

	@Override
	public void calibrate(DataPoint[] dataPointArray) throws CalibrationException {
		spc.setIdentifiableParent(this);
		// No backup is taken on this path, so a failure here leaves the kernel partly calibrated
		// and limitsSet false.
		startCalibration(0);
		for (final DataPoint pt : dataPointArray) 
		{
			calibrate(0, pt);
		}
		stopCalibration(0);
	}
	
	@Override
	public boolean isCalibrated() {
		return limitsSet;
	}

	@Override
	public void invalidateCalibration() {
		limitsSet=false;
		// The flag is cleared along with the kernel limits, so isCalibrated turns false at once.
		spc.resetLimits();
	}
	

	@Override
    public void verify() throws VerifyException {
        try {
        	validateConfigs(getConfigs());
		} catch (PluginConfigurationException e) {
			throw new VerifyException(this, e);
		}
        
        if (super.getInputSignal() == null) {
            throw new VerifyException(this, "No input signal");
        }
    }

	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		if (configs == null || configs.isEmpty()) {
			throw new PluginConfigurationException(this, "Please specify the sample size");
		}
		
		final Object obj = configs.get(0);
		if (obj == null || !(obj instanceof Number)) {
			throw new PluginConfigurationException(this, "Please specify the sample size as numeric value");
		}
		
		final int sz = ((Number)obj).intValue();
		// For example, 1 and 26 are rejected, while 2 and 25 are accepted.
		if (sz < 2 || sz > 25) {
			throw new PluginConfigurationException(this, "Specify sample size between 2 and 25");
		}
	}
}
