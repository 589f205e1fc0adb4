package com.solralia.core.datastore;

/**
 * Interface for storing and retrieving prognostics data.
 */
public interface PrognosticsDataStorage extends DataStorage {

    /**
     * Store one data item in storage.
     * @param tmstp Timestamp to store
     * @param daccessLabels Data labels for RUL data
     * @param rulData RUL data to store
     * @exception DStoreException If an error occurs during file I/O
     */
    public void storeData(long tmstp, Object[] daccessLabels, Object[] rulData) throws DStoreException;

}
