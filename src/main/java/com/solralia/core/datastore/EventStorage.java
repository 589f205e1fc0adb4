package com.solralia.core.datastore;

/**
 * Interface implemented for storing and retrieving events.
 */
public interface EventStorage {

    /**
     * Returns the project identifier used to create this event storage.
     * @return Project identifier for event storage containers
     */
    public long getProjectIdentifier();

    /**
     * Prepare to write events.  Must be invoked once before storing any events.
     * @exception DStoreException If an error occurs during configuration
     */
    public void startWritingEvents() throws DStoreException;

    /**
     * Finish writing events.  Must be invoked once after storing all events.
     * @exception DStoreException If an error occurs during configuration
     */
    public void stopWritingEvents() throws DStoreException;

    /**
     * Returns number of events that have been written for the data set.
     * @param dsetName Name of data set
     * @return Number of events written
     * @exception DStoreException If an error occurs during file I/O
     */
    public int getNumEvents(String dsetName) throws DStoreException;

    /**
     * Prepare to read events.  Must be invoked before retrieving any stored events.
     * Must be invoked before reading.
     * @param dsetName Name of data set to read (ignored for live data)
     * @exception DStoreException If an error occurs reading data
     */
    public void startReadingEvents(String dsetName) throws DStoreException;

    /**
     * Returns an indication whether all of the events in this storage have been retrieved.
     * @return True if read all events; false otherwise
     * @exception DStoreException If an error occurs retrieving events
     */
    public boolean isEndOfEvents() throws DStoreException;

    /**
     * Finish reading events.  Must be invoked once after retrieving all stored events.
     * Must be invoked after reading.
     * @exception DStoreException If an error occurs reading data
     */
    public void stopReadingEvents() throws DStoreException;

    /**
     * Close the storage file.
     * @exception DStoreException If an error occurs during closing
     */
    public void close() throws DStoreException;

    /**
     * Flush any cached events to the storage file.
     * @exception DStoreException If an error occurs during flushing
     */
    public void flush() throws DStoreException;

    /**
     * Delete this container along with any files.
     * @exception DStoreException If an error occurs during deletion
     */
    public void deleteEvents() throws DStoreException;

}
