package com.solralia.core.datastore;

import com.solralia.core.daccess.DataPoint;

/**
 * Interface for storing and retrieving detail data.
 */
public interface DetailDataStorage extends DataStorage {

    /**
     * Store one data point in storage.
     * @param pt Data point to store
     * @exception DStoreException If an error occurs during file I/O
     */
    public void storeData(DataPoint pt) throws DStoreException;

}
