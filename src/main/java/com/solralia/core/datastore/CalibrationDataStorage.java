package com.solralia.core.datastore;

/**
 * Interface for storing and retrieving summarized correlation model data used for self-calibration.  This interface combines the interfaces for reduced, good / bad, and
 * last calibration data.
 */
public interface CalibrationDataStorage extends GoodBadDataStorage, LastCalibrationDataStorage, ReducedDataStorage {

    /**
     * Flush any cached data to the storage file.
     * @exception DStoreException If an error occurs during flushing
     */
    public void flush() throws DStoreException;

    /**
     * Close the storage file.
     * @exception DStoreException If an error occurs during closing
     */
    public void close() throws DStoreException;

}
