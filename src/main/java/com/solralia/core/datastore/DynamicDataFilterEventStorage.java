package com.solralia.core.datastore;

import com.solralia.core.DynamicDataFilterEvent;

import java.util.ArrayList;

/**
 * Interface for storing and retrieving dynamic data filter events.
 */
public interface DynamicDataFilterEventStorage extends EventStorage {

    /**
     * Store dynamic data filter events in storage.
     * @param evtArray Dynamic data filter events to store
     * @exception DStoreException If an error occurs during file I/O
     */
    public void storeEvents(ArrayList<DynamicDataFilterEvent> evtArray) throws DStoreException;

    /**
     * Returns next dynamic data filter event.
     * @return Next dynamic data filter event or null if none left
     */
    public DynamicDataFilterEvent getNextEvent() throws DStoreException;

    /**
     * Returns a block of dynamic data filter events.
     * @param startIndex First event to get
     * @param endIndex Last event to get
     * @return ArrayList of DynamicDataFilterEvent starting at startIndex and ending at endIndex
     */
    public ArrayList<DynamicDataFilterEvent> getEventBlock(int startIndex, int endIndex) throws DStoreException;

}
