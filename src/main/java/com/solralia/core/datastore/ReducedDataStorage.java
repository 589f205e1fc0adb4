package com.solralia.core.datastore;

import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;

import java.util.ArrayList;

/**
 * Interface for defining methods that relate to storing and retrieving reduced correlation model data.
 */
public interface ReducedDataStorage {

    /**
     * Prepare for writing reduced data to storage.
     */
    public void startWritingReducedData() throws DStoreException;

    /**
     * Store a correlation model data point to storage for reduced data.
     * @param dpt Correlation model data point for reduced data
     */
    public void storeReducedData(DataPoint dpt) throws DStoreException;

    /**
     * Store correlation model data points to storage for reduced data.
     * @param dpt Correlation model data point for reduced data average signal value
     * @param dptStdDev Correlation model data point for reduced data average standard deviation
     */
    public void storeReducedData(DataPoint dpt, DataPoint dptStdDev) throws DStoreException;

    /**
     * Store correlation model data points to storage for reduced data and Hotelling T2.
     * @param dpt Correlation model data point for reduced data average signal value
     * @param dptStdDev Correlation model data point for reduced data average standard deviation
     * @param dptT2 Correlation model data point for reduced data Hotelling T2
     */
    public void storeReducedData(DataPoint dpt, DataPoint dptStdDev, DataPoint dptT2) throws DStoreException;

    /**
     * Store an array of correlation model data points to storage for reduced data.
     * @param dptArray Correlation model data points for reduced data
     */
    public void storeReducedData(DataPoint[] dptArray) throws DStoreException;

    /**
     * Store arrays of correlation model data points to storage for reduced data.
     * @param dptArray Correlation model data points for reduced data average signal value
     * @param dptStdDev Correlation model data points for reduced data average standard deviation
     */
    public void storeReducedData(DataPoint[] dptArray, DataPoint[] dptStdDev) throws DStoreException;

    /**
     * Store arrays of correlation model data points to storage for reduced data and Hotelling T2.
     * @param dptArray Correlation model data points for reduced data average signal value
     * @param dptStdDev Correlation model data points for reduced data average standard deviation
     * @param dptT2 Correlation model data points for reduced data Hotelling T2
     */
    public void storeReducedData(DataPoint[] dptArray, DataPoint[] dptStdDev, DataPoint[] dptT2) throws DStoreException;

    /**
     * Finish writing reduced data to storage.
     */
    public void stopWritingReducedData() throws DStoreException;

    /**
     * Returns number of stored reduced data points.
     * @return Number reduced data points stored
     * @exception DStoreException If an error occurs during file I/O
     */
    public int getNumReducedDataPts() throws DStoreException;

    /**
     * Get timestamp of first reduced data point.
     * @return Start time
     */
    public Long getReducedStartTime() throws DStoreException;

    /**
     * Get timestamp of last reduced data point.
     * @return Stop time
     */
    public Long getReducedStopTime() throws DStoreException;

    /**
     * Return data statistics for reduced data.
     * @param dsetName Data set name to get data statistics for correlation model
     * @return Correlation model data statistics (or null if not available)
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataStatisticBase getReducedDataStats(String dsetName) throws DStoreException;

    /**
     * Prepare for reading reduced data from storage.
     * @param dsetNames Name(s) of data set(s) to read
     */
    public void startReadingReducedData(ArrayList<String> dsetNames) throws DStoreException;

    /**
     * Returns the next reduced data point.
     * @return Next stored reduced data point or null if no more data points are available
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataPoint getNextReducedDataPoint() throws DStoreException;

    /**
     * Returns a sequential block of reduced data points.  Requires that data points has been sequentially
     * read using getNextReducedDataPoint().
     * @param startIndex Index of first data point to get (before any getNextReducedDataPoint() calls)
     * @param endIndex Index of last data point to get
     * @return Block of reduced data points
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataBlock getReducedDataBlock(int startIndex, int endIndex) throws DStoreException;

    /**
     * Returns an indication whether all of the reduced data points in this correlation model have been retrieved.
     * @return True if read all reduced data points; false otherwise
     * @exception DStoreException If an error occurs retrieving data points
     */
    public boolean isEndOfReducedData() throws DStoreException;

    /**
     * Finish reading reduced data from storage.
     * @exception DStoreException If an error occurs retrieving data points
     */
    public void stopReadingReducedData() throws DStoreException;

    /**
     * Delete the backing files(s) for this container.
     * @exception DStoreException If an error occurs during deletion
     */
    public void deleteReducedData() throws DStoreException;

}
