package com.solralia.core.datastore;

import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;

import java.util.ArrayList;

/**
 * Interface for defining methods that relate to storing and retrieving good and bad correlation model data.
 */
public interface GoodBadDataStorage {

    /**
     * Prepare for writing good/bad data to storage.
     */
    public void startWritingGoodBadData() throws DStoreException;

    /**
     * Store a correlation model data point to storage for good or bad data.
     * @param dpt Correlation model data point
     * @param bGood True if good data; false if bad data
     */
    public void storeGoodBadData(DataPoint dpt, boolean bGood) throws DStoreException;

    /**
     * Finish writing good/bad data to storage.
     */
    public void stopWritingGoodBadData() throws DStoreException;

    /**
     * Returns number of stored good data points.
     * @return Number good data points stored
     * @exception DStoreException If an error occurs during file I/O
     */
    public int getNumGoodDataPts() throws DStoreException;

    /**
     * Get timestamp of first good data point.
     * @return Start time
     */
    public Long getGoodStartTime() throws DStoreException;

    /**
     * Get timestamp of last good data point.
     * @return Stop time
     */
    public Long getGoodStopTime() throws DStoreException;

    /**
     * Prepare for reading good data from storage.
     * @param dsetNames Name(s) of data set(s) to read
     */
    public void startReadingGoodData(ArrayList<String> dsetNames) throws DStoreException;

    /**
     * Returns the next good data point.
     * @return Next stored good data point or null if no more data points are available
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataPoint getNextGoodDataPoint() throws DStoreException;

    /**
     * Returns a sequential block of good data points.  Requires that data points has been sequentially
     * read using getNextGoodDataPoint().
     * @param startIndex Index of first data point to get (before any getNextGoodDataPoint() calls)
     * @param endIndex Index of last data point to get
     * @return Block of good data points
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataBlock getGoodDataBlock(int startIndex, int endIndex) throws DStoreException;

    /**
     * Returns an indication whether all of the good data points in this correlation model have been retrieved.
     * @return True if read all good data points; false otherwise
     * @exception DStoreException If an error occurs retrieving data points
     */
    public boolean isEndOfGoodData() throws DStoreException;

    /**
     * Finish reading good data from storage.
     * @exception DStoreException If an error occurs retrieving data points
     */
    public void stopReadingGoodData() throws DStoreException;

    /**
     * Returns number of stored bad data points.
     * @return Number bad data points stored
     * @exception DStoreException If an error occurs during file I/O
     */
    public int getNumBadDataPts() throws DStoreException;

    /**
     * Get timestamp of first bad data point.
     * @return Start time
     */
    public Long getBadStartTime() throws DStoreException;

    /**
     * Get timestamp of last bad data point.
     * @return Stop time
     */
    public Long getBadStopTime() throws DStoreException;

    /**
     * Return data statistics for bad data.
     * @param dsetName Data set name to get data statistics for (correlation model for blank/null/empty)
     * @return Data statistics (or null if not available)
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataStatisticBase getBadDataStats(String dsetName) throws DStoreException;

    /**
     * Return data statistics for all good data.
     * @param dsetName Data set name to get data statistics for
     * @return Correlation model data statistics (or null if not available)
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataStatisticBase getGoodDataStats(String dsetName) throws DStoreException;

    /**
     * Prepare for reading bad data from storage.
     * @param dsetNames Name(s) of data set(s) to read
     */
    public void startReadingBadData(ArrayList<String> dsetNames) throws DStoreException;

    /**
     * Returns the next bad data point.
     * @return Next stored bad data point or null if no more data points are available
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataPoint getNextBadDataPoint() throws DStoreException;

    /**
     * Returns a sequential block of bad data points.  Requires that data points has been sequentially
     * read using getNextBadDataPoint().
     * @param startIndex Index of first data point to get (before any getNextBadDataPoint() calls)
     * @param endIndex Index of last data point to get
     * @return Block of bad data points
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataBlock getBadDataBlock(int startIndex, int endIndex) throws DStoreException;

    /**
     * Returns an indication whether all of the bad data points in this correlation model have been retrieved.
     * @return True if read all bad data points; false otherwise
     * @exception DStoreException If an error occurs retrieving data points
     */
    public boolean isEndOfBadData() throws DStoreException;

    /**
     * Finish reading bad data from storage.
     * @exception DStoreException If an error occurs retrieving data points
     */
    public void stopReadingBadData() throws DStoreException;

    /**
     * Delete the backing files(s) for this container.
     * @exception DStoreException If an error occurs during deletion
     */
    public void deleteGoodBadData() throws DStoreException;

}
