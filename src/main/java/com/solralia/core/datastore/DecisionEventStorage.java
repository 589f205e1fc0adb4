package com.solralia.core.datastore;

import com.solralia.core.DecisionEvent;

import java.util.ArrayList;

/**
 * Interface for storing and retrieving decision events.
 */
public interface DecisionEventStorage extends EventStorage {

    /**
     * Store one decision event in storage.
     * @param evt Decision event to store
     * @exception DStoreException If an error occurs during file I/O
     */
    public void storeEvent(DecisionEvent evt) throws DStoreException;

    /**
     * Returns next decision event.
     * @return Next decision event or null if none left
     */
    public DecisionEvent getNextEvent() throws DStoreException;

    /**
     * Returns a block of decision events.
     * @param startIndex First event to get
     * @param endIndex Last event to get
     * @return ArrayList of decision events starting at startIndex and ending at endIndex
     */
    public ArrayList<DecisionEvent> getEventBlock(int startIndex, int endIndex) throws DStoreException;

}
