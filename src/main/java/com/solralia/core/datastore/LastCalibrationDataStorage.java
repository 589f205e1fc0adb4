package com.solralia.core.datastore;

import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;

import java.util.ArrayList;

/**
 * Interface for defining methods that relate to storing and retrieving correlation model calibration data.
 */
public interface LastCalibrationDataStorage {

    /**
     * Prepare for writing last calibration data to storage.
     */
    public void startWritingLastCalibrationData() throws DStoreException;

    /**
     * Store a correlation model data point to storage for last calibration data.
     * @param dpt Correlation model data point for last calibration data
     */
    public void storeLastCalibrationData(DataPoint dpt) throws DStoreException;

    /**
     * Store correlation model data points to storage for last calibration and ranking test.
     * @param dpt Correlation model data point for last calibration data
     * @param dptRank Correlation model data point for last calibration ranking test
     */
    public void storeLastCalibrationData(DataPoint dpt, DataPoint dptRank) throws DStoreException;

    /**
     * Store correlation model data points to storage for last calibration, ranking test and reduced data.
     * @param dpt Correlation model data point for last calibration data
     * @param dptRank Correlation model data point for last calibration ranking test
     * @param dptReduce Correlation model data point for reduced data
     */
    public void storeLastCalibrationData(DataPoint dpt, DataPoint dptRank, DataPoint dptReduce) throws DStoreException;

    /**
     * Finish writing last calibration data to storage.
     */
    public void stopWritingLastCalibrationData() throws DStoreException;

    /**
     * Returns number of stored last calibration data points.
     * @return Number last calibration data points stored
     * @exception DStoreException If an error occurs during file I/O
     */
    public int getNumLastCalibrationDataPts() throws DStoreException;

    /**
     * Get timestamp of first last calibration data point.
     * @return Start time
     */
    public Long getLastCalibrationStartTime() throws DStoreException;

    /**
     * Get timestamp of last last calibration data point.
     * @return Stop time
     */
    public Long getLastCalibrationStopTime() throws DStoreException;

    /**
     * Return data statistics for last calibration signal data.
     * @param dsetName Data set name to get data statistics for
     * @return Correlation model data statistics (or null if not available)
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataStatisticBase getLastCalibrationStats(String dsetName) throws DStoreException;

    /**
     * Prepare for reading last calibration data from storage.
     * @param dsetNames Name(s) of data set(s) to read
     */
    public void startReadingLastCalibrationData(ArrayList<String> dsetNames) throws DStoreException;

    /**
     * Returns the next last calibration data point.
     * @return Next stored last calibration data point or null if no more data points are available
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataPoint getNextLastCalibrationDataPoint() throws DStoreException;

    /**
     * Returns a sequential block of last calibration data points.  Requires that data points has been sequentially
     * read using getNextLastCalibrationDataPoint().
     * @param startIndex Index of first data point to get (before any getNextLastCalibrationDataPoint() calls)
     * @param endIndex Index of last data point to get
     * @return Block of last calibration data points
     * @exception DStoreException If an error occurs during file I/O
     */
    public DataBlock getLastCalibrationDataBlock(int startIndex, int endIndex) throws DStoreException;
    
    /**
     * Returns an indication whether all of the last calibration data points in this correlation model have been retrieved.
     * @return True if read all last calibration data points; false otherwise
     * @exception DStoreException If an error occurs retrieving data points
     */
    public boolean isEndOfLastCalibrationData() throws DStoreException;

    /**
     * Finish reading last calibration data from storage.
     * @exception DStoreException If an error occurs retrieving data points
     */
    public void stopReadingLastCalibrationData() throws DStoreException;

    /**
     * Delete the last calibration data.
     * @exception DStoreException If an error occurs during deletion
     */
    public void deleteLastCalibrationData() throws DStoreException;

}
