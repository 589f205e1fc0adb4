package com.solralia.core;

import com.solralia.core.daccess.DataPoint;

/**
 * This interface provides methods required for multi-pass calibration
 *
 * @see com.solralia.core.Calibration
 */
public interface MultipassCalibration extends Calibration {

    /**
     * Sets the calibration method. This gives an indication to the plugins
     * whether single pass (ONEPASS) or multi-pass(MULTIPASS) is needed while
     * implementing the calibration.
     * @param method the method to be set.
     */
    public void setPreferredCalibrationMethod(CalibrationMethod method);

    /**
     * Returns the calibration method.
     *
     * @return the method of calibration.
     */
    public CalibrationMethod getPreferredCalibrationMethod();

    /**
     * Returns the maximum number of passes required.
     * @return the number of calibration passes.
     */
    public int getNumCalibrationPasses();

    /**
     * Starts the specified pass calibration.
     * @param ind the pass index.
     */
    public void startCalibration(int ind) throws CalibrationException;

    /**
     * Calibrates with the current datapoint for the pass index.
     *
     * @param ind the pass index.
     * @param curr the current datapoint.
     */
    public void calibrate(int ind, DataPoint curr) throws CalibrationException;

    /**
     * Ends calibration for the pass index.
     * @param ind the pass index.
     */
    public void stopCalibration(int ind) throws CalibrationException;
    /**
     * pass indicator for the calibration method
     */
    public static enum CalibrationMethod {

        /**
         * This is only a preference handed to plugins. Pluggable registers this enum for
         * persistence, so a saved preference survives reloading. The pass count comes from
         * getNumCalibrationPasses.
         */
        ONEPASS, MULTIPASS
    };
}
