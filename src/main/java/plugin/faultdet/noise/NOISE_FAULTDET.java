/*
 * Detects noise faults by delegating nearly every call to a NOISE kernel. The noise range comes
 * either from the Min/Max Noise parameters or, when Train is on, from calibration. Calibration
 * runs either as one batch calibrate call or as numbered passes. setConfigs writes the seven
 * parameters into the kernel and, while training is on, invalidates its calibration when Train is
 * turned on or when the window size, fit-line or fixed-window setting changes. calibrationBackup
 * and calibrationRollback keep a deep copy of the kernel so a calibration can be undone.
 */
package plugin.faultdet.noise;

import com.solralia.core.CalibrationException;
import com.solralia.core.CircularArray;
import com.solralia.core.FaultDetException;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.WindowSizeException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.NOISE;

/**
 * The NOISE fault detector compares the standard deviation of a window of input values
 * with a noise range computed from training data calibration. If the standard deviation
 * is outside the noise range for a specified number of consecutive windows, then a fault
 * is reported.
 */
public class NOISE_FAULTDET extends FaultDetector implements MultipassCalibration {
    private static final String DESCRIPTION = "A fault is reported if the standard deviation of a window of input data values " +
    		                                  "exceeds the specified noise limit for a specified number of consecutive windows.";
    private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
    private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();

    static {
        CONFIG_NAMES.add("Min Noise");
        CONFIG_NAMES.add("Max Noise");
        CONFIG_NAMES.add("Window Size");
        CONFIG_NAMES.add("Remove Fit Line");
        CONFIG_NAMES.add("Check Interval");
        CONFIG_NAMES.add("Use Fixed Window");
        CONFIG_NAMES.add("Train");

        CONFIG_TYPES.add(Double.class); // min noise
        CONFIG_TYPES.add(Double.class); // max noise
        CONFIG_TYPES.add(Integer.class); // window size
        CONFIG_TYPES.add(Boolean.class); // remove fit line
        CONFIG_TYPES.add(Integer.class); // check interval
        CONFIG_TYPES.add(Boolean.class); // use fixed window
        CONFIG_TYPES.add(Boolean.class); // train
    }
    
    /**
     * setNoiseKernel and calibrationRollback can replace this field, and every delegating method
     * reads it at call time.
     */
    private NOISE noiseKernel = new NOISE();
    /**
     * Only calibrationBackup fills this field, and being transient it is left out when the
     * detector is serialized.
     */
    private transient NOISE noiseKernelBk;

    /**
     * Creates a NOISE_FAULTDET with noise fault detection kernel, created 
     * with default constructor. 
     * 
     */
    public NOISE_FAULTDET() {
    	noiseKernel = new NOISE();
        super.setName(noiseKernel.getShortName());
        // Training mode is on by default, so setConfigs ignores Min/Max Noise until Train is set
        // to false.
        noiseKernel.setTrainingNoiseUsed(true);
    }
    
    /**
     * Gets NOISE kernel.
     * 
     * @return NOISE kernel
     */
    public NOISE getNoiseKernel() {
		return this.noiseKernel;
	}

    /**
     * Sets NOISE kernel.
     * 
     * @param noiseK NOISE kernel
     */
	public void setNoiseKernel(NOISE noiseK) {
		// The new kernel is used as given; its parent link is set again at the next calibration or
		// monitoring start.
		this.noiseKernel = noiseK;
	}
	
	@Override
	public String getDescription() {
        return DESCRIPTION;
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
	 * Each setting is written only when it differs from the kernel's current value, and
	 * calibration is invalidated only while training is on. Example: with Train true, changing
	 * Window Size from 10 to 20 swaps the window and invalidates calibration, while changing only
	 * Check Interval keeps the calibration.
	 */
	@Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

        this.validateConfigs(configs);

        // Turning training on discards any calibration. Turning it off does not, but the fixed
        // Min/Max Noise values are then applied just below.
        if (this.noiseKernel.isTrainingNoiseUsed() != (Boolean)configs.get(6) ) {
            this.noiseKernel.setTrainingNoiseUsed  ( (Boolean)configs.get(6) );
            if (this.noiseKernel.isTrainingNoiseUsed())
                this.noiseKernel.invalidateCalibration();
        }
        
        // With training on, the Min/Max Noise entries are ignored, which matches validateConfigs
        // skipping them in that case.
        if(!this.noiseKernel.isTrainingNoiseUsed() ){
        	Double minNoiseTmp = (Double)configs.get(0);
        	Double maxNoiseTmp = (Double)configs.get(1);
        	this.noiseKernel.setMinNoise(minNoiseTmp);
        	this.noiseKernel.setMaxNoise(maxNoiseTmp);

        }
        
        Integer winSize = (Integer)configs.get(2);
        // The kernel's int is compared with the unboxed Integer, so an equal size keeps the
        // window. A different size creates a new window, which discards the buffered values.
        if (this.noiseKernel.getWindowSize() != winSize ) {
            this.noiseKernel.setInWindow(new CircularArray(winSize));
            if (this.noiseKernel.isTrainingNoiseUsed())
                this.noiseKernel.invalidateCalibration();
        }
        
        if (this.noiseKernel.isFitLineRemoved() != (Boolean)configs.get(3) ) {
            this.noiseKernel.setFitLineRemoved ( (Boolean)configs.get(3) );
            if (this.noiseKernel.isTrainingNoiseUsed())
                this.noiseKernel.invalidateCalibration();
        }
        
        // The check interval is always written and never invalidates calibration.
        Integer checkInterval = (Integer)configs.get(4);
        this.noiseKernel.setCheckInterval(checkInterval);

        if (this.noiseKernel.isFixedWindow() != (Boolean)configs.get(5) ) {
            this.noiseKernel.setFixedWindow ( (Boolean)configs.get(5) );
            if (this.noiseKernel.isTrainingNoiseUsed())
                this.noiseKernel.invalidateCalibration();
        }
    }

	/**
	 * Entries follow CONFIG_NAMES order. With training on, Min and Max Noise report whatever the
	 * kernel currently holds.
	 */
	@Override
    public ArrayList<Object> getConfigs() {

        ArrayList<Object> v = new ArrayList<Object>();
        v.add (Double.valueOf( this.noiseKernel.getMinNoise()) );
        v.add (Double.valueOf( this.noiseKernel.getMaxNoise()) );
        v.add (this.noiseKernel.getWindowSize() );
        v.add (this.noiseKernel.isFitLineRemoved() );
        v.add (this.noiseKernel.getCheckInterval() );
        v.add (this.noiseKernel.isFixedWindow() );
        v.add (this.noiseKernel.isTrainingNoiseUsed() );

        return v;
    }

	@Override
    public ArrayList<String> getStateNames() {
        return this.noiseKernel.getStateNames();
    }

	@Override
    public int getWindowSize() {
        return this.noiseKernel.getWindowSize();
    }

	@Override
    public boolean isCompatibleInputType(Class<?> type) {
        return this.noiseKernel.isCompatibleInputType(type);
    }

	@Override
    public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
        this.noiseKernel.setPreferredCalibrationMethod(tMethodIn);
    }

	@Override
    public CalibrationMethod getPreferredCalibrationMethod() {
        return this.noiseKernel.getPreferredCalibrationMethod();
    }

	/**
	 * The parent link is set before the kernel starts training. monitoringStarted and the batch
	 * calibrate do the same before their kernel calls.
	 */
	@Override
    public void calibrationStarted() throws CalibrationException {
        this.noiseKernel.setIdentifiableParent(this);
        this.noiseKernel.trainingStarted();
    }

	@Override
    public void calibrationBackup() throws CalibrationException {
        try {
            // A deep copy, so later calibration changes to the live kernel do not alter the
            // backup.
            this.noiseKernelBk = (NOISE) UserToolkit.deepCopy(this.noiseKernel);
        } catch (Exception e) {
            throw new CalibrationException("unable to create backup", e);
        }
    }

	@Override
    public void calibrationRollback() throws CalibrationException {
        // Restores the kernel captured by the last calibrationBackup, so a backup must have been
        // taken first.
        this.noiseKernel = this.noiseKernelBk;
    }

	@Override
    public void monitoringStarted() throws PHMException {
        this.noiseKernel.setIdentifiableParent(this);
        this.noiseKernel.validatingStarted();
    }

	@Override
    public void restart() {
        this.noiseKernel.restart();
    }

	@Override
    public boolean isCalibrated() {
        return this.noiseKernel.isCalibrated();
    }

	@Override
    public void invalidateCalibration() {
        this.noiseKernel.invalidateCalibration();
    }

	@Override
    public void calibrate(DataPoint[] values) throws CalibrationException {
        this.noiseKernel.setIdentifiableParent(this);
        this.noiseKernel.calibrate(values);
    }

	@Override
    public int getNumCalibrationPasses() {
        return this.noiseKernel.getNumCalibrationPasses();
    }

	/**
	 * The pass number is passed straight through. These multipass calls do not set the parent link
	 * themselves, so the link comes from an earlier calibrationStarted or batch calibrate.
	 */
	@Override
    public void startCalibration(int pass) throws CalibrationException {
        this.noiseKernel.startCalibration(pass);
    }

	@Override
    public void calibrate(int pass, DataPoint value) throws CalibrationException {
        this.noiseKernel.calibrate(pass, value);
    }

	@Override
    public void stopCalibration(int pass) throws CalibrationException {
        this.noiseKernel.stopCalibration(pass);
    }

	@Override
    public MState detect(DataPoint value) throws FaultDetException {
        // The kernel's state is returned unchanged, which is why getStateNames also reports the
        // kernel's names.
        return this.noiseKernel.detect(value);
    }

	@Override
    public void verify() throws VerifyException {

        try {
            this.validateConfigs(this.getConfigs());
        } catch (PluginConfigurationException fe) {
            throw new VerifyException(this, fe);
        }

        if (super.getInputSignal() == null)
            throw new SignalBindingVerifyException(this, "No input signals specified");
    }

    /**
     * Expects the same seven entries, in CONFIG_NAMES order, that setConfigs reads.
     */
    private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

        if (configs == null || configs.size() != CONFIG_NAMES.size()) {
            throw new PluginConfigurationException(this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
        }

        // Train is checked before the noise limits because its value decides whether those limits
        // are checked at all.
        if ((Boolean)configs.get(6) == null)
            throw new PluginConfigurationException(this, "Please specify 'train' parameter");

        // Fixed limits must be non-null, non-NaN, at least NOISE.MIN_NOISE and at most
        // NOISE.MAX_NOISE, with min not above max; equal values pass. Example: min 0.5 with max
        // 0.2 fails the last check.
        if( (Boolean)configs.get(6) == false ){
        	Double minNoiseTmp = (Double)configs.get(0);
        	if (minNoiseTmp == null || Double.isNaN(minNoiseTmp))
        		throw new PluginConfigurationException(this, "Invalid min noise value\nPlease specify a numeric value for min noise");

	        if( minNoiseTmp < NOISE.MIN_NOISE )
	        	throw new PluginConfigurationException(this, "Min noise must be at least 0.0");
	        
	        Double maxNoiseTmp = (Double)configs.get(1);
	        if (maxNoiseTmp == null || Double.isNaN(maxNoiseTmp))
	        	throw new PluginConfigurationException(this, "Invalid max noise value\nPlease specify a numeric value for max noise");
	        
	        if( maxNoiseTmp > NOISE.MAX_NOISE )
	        	throw new PluginConfigurationException(this, "Max noise must be at most 1.0E10");
	        
	        if( minNoiseTmp > maxNoiseTmp )
	        	throw new PluginConfigurationException(this, "Min noise must be less than max noise");
        
        }
        
        // A null window size, or one outside NOISE.MIN_WINDOW_SIZE to NOISE.MAX_WINDOW_SIZE
        // inclusive, throws WindowSizeException rather than the general configuration exception.
        Integer winSize = (Integer)configs.get(2);
        if (winSize == null)
            throw new WindowSizeException(this, "Invalid window size value\nPlease specify a numeric value for window size");
        else if (winSize < NOISE.MIN_WINDOW_SIZE)
            throw new WindowSizeException(this, "Window size must be at least 2");
        else if (winSize > NOISE.MAX_WINDOW_SIZE)
            throw new WindowSizeException(this, "Window size must be at most 1000");

        if ((Boolean)configs.get(3) == null)
            throw new PluginConfigurationException(this, "Please specify 'remove fit line' parameter");

        // The check interval has only a lower bound; no upper limit is enforced.
        Integer checkInterval = (Integer) configs.get(4);
        if (checkInterval == null)
            throw new PluginConfigurationException(this, "Invalid minimum check interval value\nPlease specify a numeric value for minimum check interval");
        else if (checkInterval < NOISE.MIN_CHECK_INTERVAL_SIZE)
            throw new PluginConfigurationException(this, "Minimum check interval must be at least 1");
       
        // With the flags at indexes 3, 5 and 6 all required non-null, the unboxing comparisons in
        // setConfigs never see a null.
        if ((Boolean) configs.get(5) == null)
            throw new PluginConfigurationException(this, "Please specify 'use fixed window' parameter");
    }
}
