package com.solralia.core.datastore;

import com.solralia.core.daccess.DataPoint;

/**
 * Interface for storing and retrieving phase data.
 */
public interface PhaseDataStorage extends DataStorage {

    /**
     * Store one data item in storage.
     * @param pt Data point to store
     * @param targetPt Target data point to store
     * @param residualPt Residual data point to store
     * @exception DStoreException If an error occurs during file I/O
     */
    public void storeData(DataPoint pt, DataPoint targetPt, DataPoint residualPt) throws DStoreException;

}
