/*
 * Read-only view of a data set's name, online state and calibration-store flag.
 */
package com.solralia.core;

public interface DataSetInspector {
    public String getName();
    public boolean isOnline();
    public boolean isCalibrationStoreObsDataSet();
}
