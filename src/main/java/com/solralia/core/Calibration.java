/*
 * Contract for objects calibrated from an array of data points, with a flag telling whether
 * calibration holds and a way to clear it.
 */
package com.solralia.core;

import com.solralia.core.daccess.DataPoint;

public interface Calibration {
    void calibrate(DataPoint[] points) throws CalibrationException;
    boolean isCalibrated();
    void invalidateCalibration();
}
