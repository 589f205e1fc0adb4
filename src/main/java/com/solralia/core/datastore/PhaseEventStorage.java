package com.solralia.core.datastore;

import com.solralia.core.PhaseEvent;

import java.util.ArrayList;

/**
 * Interface for storing and retrieving phase events.
 */
public interface PhaseEventStorage extends EventStorage {

    /**
     * Store one phase event in storage.
     * @param evt Phase event to store
     * @exception DStoreException If an error occurs during file I/O
     */
    public void storeEvent(PhaseEvent evt) throws DStoreException;

    /**
     * Returns next phase event.
     * @return Next phase event or null if none left
     */
    public PhaseEvent getNextEvent() throws DStoreException;

    /**
     * Returns a block of events.
     * @param startIndex First event to get
     * @param endIndex Last event to get
     * @return ArrayList of PhaseEvent starting at startIndex and ending at endIndex
     */
    public ArrayList<PhaseEvent> getEventBlock(int startIndex, int endIndex) throws DStoreException;

}
