package com.solralia.core.datastore;

import com.solralia.core.FaultEvent;

import java.util.ArrayList;

/**
 * Interface for storing and retrieving fault events.
 */
public interface FaultEventStorage extends EventStorage {

    /**
     * Store one fault event in storage.
     * @param evt Fault event to store
     * @exception DStoreException If an error occurs during file I/O
     */
    public void storeEvent(FaultEvent evt) throws DStoreException;

    /**
     * Returns next fault event.
     * @return Next fault event or null if none left
     */
    public FaultEvent getNextEvent() throws DStoreException;

    /**
     * Returns a block of events.
     * @param startIndex First event to get
     * @param endIndex Last event to get
     * @return ArrayList of FaultEvent starting at startIndex and ending at endIndex
     */
    public ArrayList<FaultEvent> getEventBlock(int startIndex, int endIndex) throws DStoreException;

}
