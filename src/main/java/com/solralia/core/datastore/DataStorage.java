package com.solralia.core.datastore;

import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;

import java.util.ArrayList;

/**
 * Interface for storing and retrieving raw or live correlation model data.
 */
public interface DataStorage {

    /**
     * Returns the project identifier used to create this data storage.
     * @return Project identifier for data storage containers
     */
    public long getProjectIdentifier();

    /**
     * Prepare to write data.  Must be invoked once before storing any data.
     * @exception DStoreException If an error occurs during configuration
     */
    public void startWritingData() throws DStoreException;

    /**
     * Finish writing data.  Must be invoked once after storing all data.
     * @exception DStoreException If an error occurs during configuration
     */
    public void stopWritingData() throws DStoreException;

    /**
     * Returns number of data points that have been written.
     * @return Number of data points written
     * @exception DStoreException If an error occurs during file I/O
     */
    public int getNumDataPoints() throws DStoreException;

    /**
     * Return data statistics for a data set.
     * @param dsetName Data set name to get data statistics for or blank/null/empty string to get correlation model statistics
     * @return Data statistics (or null if not available)
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataStatisticBase getStats(String dsetName) throws DStoreException;

    /**
     * Prepare to read data.  Must be invoked before retrieving any stored data.
     * Must be invoked before reading.
     * @param dsetNames Name(s) of data set(s) to read (from first for first pass)
     * @exception DStoreException If an error occurs reading data
     */
    public void startReadingData(ArrayList<String> dsetNames) throws DStoreException;

    /**
     * Returns the next data point.  Must not be called until startReadingData has been called.
     * @return Next stored data point or null if no more data points are available
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataPoint getNext() throws DStoreException;

    /**
     * Returns a sequential block of data values.  Requires that data has been sequentially read using
     * getNext().
     * @param startIndex Index of first data value to get (before any getNext() calls)
     * @param endIndex Index of last data value to get
     * @return Block of data points
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataBlock getBlock(int startIndex, int endIndex) throws DStoreException;

    /**
     * Returns an indication whether all of the data in this data object has been retrieved.
     * @return True if read all data; false otherwise
     * @exception DStoreException If an error occurs during file I/O
     */
    public boolean isEndOfData() throws DStoreException;

    /**
     * Finish reading data.  Must be invoked once after retrieving all stored data.
     * Must be invoked after reading.
     * @exception DStoreException If an error occurs reading data
     */
    public void stopReadingData() throws DStoreException;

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

    /**
     * Delete this container along with any files.
     * @exception DStoreException If an error occurs during deletion
     */
    public void deleteData() throws DStoreException;

}
