package com.solralia.core.daccess;

import com.solralia.core.PluginConfigurationException;

import java.io.File;
import java.util.ArrayList;

/**
 * This class is the abstract implementation of data source readers for offline 
 * data source plugin reader implementations. It extends the base class for all 
 * DataReader implementations.
 * 
 * Unlike the superclass this class specializes the behaviour 
 * of all concrete implementations for offline data source readers. It captures
 * the variable definitions and behaviours of all other readers that read from
 * a flat source (whether the flat source is a physical (text or other) file or
 * is flat (streaming) data over any other transport).
 * 
 * Examples of offline data plugins include comma-separated values file readers
 * or XML file readers and the like. Data points are fetched from the 
 * implementation in blocks and buffered.
 * 
 */
abstract public class OfflineDataReader extends DataReader {

    /**
     * DIRECTORY resolves to "./plugin/reader/" where the separator is '/'. OnlineDataReader uses
     * the same values.
     */
    public final static String PACKAGE = "plugin.reader";
    public final static String DIRECTORY = "." + File.separator + 
        PACKAGE.replace('.', File.separatorChar) + File.separator;


    
    /** 
     * The preferred inclusion start time of the data points in the stream. 
     * This is the time from which the start time must take priority.
     */
    private Long prefStartTime = null;

    /** 
     * The preferred inclusion stop time of the data points in the stream. 
     * This is the time from which the stop time must take priority.
     */
    private Long prefStopTime = null;

    
    /**
     * The current number of available data points. 0 or less means none accessed.
     * This is made transient for serialization to save space.
     * 
     * NOTE: This value is not updated after it is once reset.
     */
    private transient int currNumDataPts = 0;

    /**
     * The current start (time point or date) of available data. null is none accessed.
     * This is made transient for serialization to save space.
     * 
     * NOTE: This value is not updated after it is once reset.
     */
    private transient Long currStartTime = null;

    /**
     * The current stop (time point or date) of available data. null is none accessed.
     * This is made transient for serialization to save space.
     * 
     * NOTE: This value is not updated after it is once reset.
     */
    private transient Long currStopTime = null;
    

    /**
     * The currently points index. -1 means not used.
     * This is made transient for serialization to save space.
     */
    private transient int dataPointIndx = -1; // indx before start
    /**
     * The window bounds are reader indices and both are inclusive. -1 means not yet looked up from
     * the used start and stop times.
     */
    private transient int dataPointStartIndx = -1; 
    private transient int dataPointStopIndx = -1; // indx to last point


    
    /** 
     * The max size of a data block during reading. 
     * The resulting value must be > 0. 
     * Default is 1000.
     */
    private int blockSize = 1000;
    

    /** 
     * The current start and stop indices of the dataBlock. 
     * -1 means unused.
     */
    private transient int dataBlockStartIndx = -1;
    /**
     * Bounds of the loaded block in reader indices, inclusive. Block slot 0 holds reader index
     * dataBlockStartIndx.
     */
    private transient int dataBlockStopIndx = -1;


    /**
     * The current set of data points being spooled.
     * This is made transient for serialization to save space.
     */
    private transient DataBlock dataBlock = null;
    

    
    /**
     * Sets the preferred (earliest) start time of data point returned. 
     * null indicates that a start time was not preset, in which case 
     * the start time of the available data is used.
     * 
     * @param prefStartTimeIn a calendrical date or time point value. 
     */
    public final void setPrefStartTime(Long prefStartTimeIn) {
        this.prefStartTime = prefStartTimeIn; 
        // Clearing the index makes the next getNextDataPoint recompute both window bounds and
        // restart iteration at the new start.
        this.dataPointStartIndx = -1; // because the start is being reset
        this.dataPointIndx = -1;
    }
    
    /**
     * Gets preferred (earliest) start of the time stamp or date of the points 
     * that could be returned.
     * 
     * NOTE: The first time stamp of the actual points returned may be newer 
     * than this time.
     * 
     * @return null if the starting time object is not explicitly set.
     */
    public final Long getPrefStartTime() {
        return this.prefStartTime;
    }


    /**
     * Sets the latest or last stop time timestamp or date for the data point.
     * null indicates that a stop time was not preset, in which case 
     * the stop time of the available data is used.
     * 
     * @param prefStopTimeIn a calendrical date or time point value. 
     */
    public final void setPrefStopTime(Long prefStopTimeIn) {
        this.prefStopTime = prefStopTimeIn; 
        // Clearing the index makes the next getNextDataPoint recompute both window bounds and
        // restart iteration.
        this.dataPointStopIndx = -1; // because the stop is being reset
        this.dataPointIndx = -1;
    }
    
    /**
     * Gets the time stamp of the end export window value limit of the points 
     * that could be returned.
     * @return null if the stop time object is not explicitly set.
     */
    public final Long getPrefStopTime() {
        return this.prefStopTime;
    }
    
    
        
    /**
     * Sets the number of data points to be copied into memory block for each
     * batched retrieval (getNextDataPoint) of 
     * data points from the reader block. This can be lesser than the 
     * maximum number of available points.
     * 
     * @param blockSizeIn the size of a data block to be batched reading
     * from the reader. This must be at least 1.
     */
    public final void setBlockSize(int blockSizeIn) {
        // Not checked here. A value of 0 makes getIndexDataPoint divide by zero, so callers must
        // pass at least 1.
        this.blockSize = blockSizeIn;
    }
    
    /**
     * Retrieves the (reader) data block size.
     * 
     * @return the maximum number of data points retrieved in a block. 
     */
    public final int getBlockSize() {
        return this.blockSize;
    }

    /**
     * Consumes the various configuration-specific 
     * construction parameters and resets the cached data source state.
     *  
     * @param configs a variable-length list of arguments for setting up the source reader.
     * For example, the filename if reading flat-file data.
     */
    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        
        /**
         * The current number of available data points. 0 or less means none.
         */
        currNumDataPts = 0;
    
        /**
         * The current start (time point or date) of available data. null is none.
         */
        currStartTime = null;

        /**
         * The current stop (time point or date) of available data. null is none.
         */
        currStopTime = null;
    

        /**
         * The currently used window indices. -1 means none.
         */
        dataPointStartIndx = -1; 
        // Only cached source facts and window bounds are cleared. The cursor and loaded block are
        // left for open or close to reset.
        dataPointStopIndx = -1; // indx to last point
    }

    /**
     * Retrieves the total number of data points available in the reader, cached.
     * @return the total number of data points reported or 0 if none.
     */
    public final int getCurrNumDataPts() {
        // Refreshed only while below 1, so an empty source is queried on every call. A positive
        // count is kept until setConfigs clears it.
        if (this.currNumDataPts < 1) {
            try {
                // A failure leaves the count at 0, which callers treat as no data.
                this.currNumDataPts = this.getNumDataPts();
            }
            catch (Exception e) {
                // ignored; the cached value is returned
            }
        }
        return this.currNumDataPts;
    }
    
    /**
     * Retrieves the earliest time stamp of all data points current 
     * available in the reader, cached.
     * 
     * @return the null if not set, else (copy of) time stamp.
     */
    public final Long getCurrStartTime() throws ReaderException {
        // A null from getStartTime is not cached, so the source is asked again on the next call.
        if (this.currStartTime == null) {
            this.currStartTime = this.getStartTime();
        }
        return this.currStartTime;
    }


    /**
     * Retrieves the max time stamp of all data points current 
     * available in the reader, cached.
     * 
     * @return null if not set, else (copy of) time stamp.
     */
    public final Long getCurrStopTime() throws ReaderException {
        if (this.currStopTime == null) {
            this.currStopTime = this.getStopTime();
        }
        return this.currStopTime;
    }
    
    /**
     * Retrieves the total number of data points available within the reader, 
     * considering filters (i.e. between the preferred start and stop times).
     * 
     * @return 0 if no start or stop time is available.
     */
    public int getUsedNumDataPts() throws ReaderException {
        final Long usedStartTime = this.getUsedStartTime();
        if (usedStartTime == null) {
            return 0;
        }
        final Long usedStopTime = this.getUsedStopTime();
        if (usedStopTime == null) {
            return 0;
        }
        // Each bound is looked up once and reused until a preferred time or setConfigs clears it.
        if (this.dataPointStopIndx == -1) {
            this.dataPointStopIndx = this.getClosestTimeIndex(usedStopTime);
        }
        if (this.dataPointStartIndx == -1) {
            this.dataPointStartIndx = this.getClosestTimeIndex(usedStartTime);
        }
        // Both bounds are inclusive. For example, start index 3 and stop index 7 give 5 points.
        return this.dataPointStopIndx - this.dataPointStartIndx + 1;
    }
    
    /**
     * Retrieves the preferred (correct) start of the time stamp or date or the 
     * set preferred start if it is set.
     * 
     * @return if this is not explicitly set, get start time without filters. 
     * @see: prefStartTime;
     */
    public Long getUsedStartTime() throws ReaderException { // ok to be overridable by plugin writer
        // A preferred time is returned even if it lies outside the data. getClosestTimeIndex
        // clamps it to the first or last index.
        return (this.prefStartTime != null) ? this.getPrefStartTime():this.getCurrStartTime();
    }

    /**
     * Retrieves the correct end-point (time stamp or date) of the retrieved 
     * points or the set preferred stop if it is set.
     * 
     * @return if this is not explicity set, get stop time without filters.
     * @see: prefStopTime;
     */
    public Long getUsedStopTime() throws ReaderException { // ok to be overridable by plugin writer
        return (this.prefStopTime != null) ? this.getPrefStopTime():this.getCurrStopTime();
    }
    
    
    /**
     * Retrieves the index of the data point whose time is closest to the 
     * timestamp or datepoint value specified.
     * 
     * @param time the time (or date) value specified. Must be non-null.
     * @return 0 if all values are newer than the value specified, the last 
     * index if all are older.
     * 
     * NOTE: If point value ties in terms of closeness, the earliest is returned.
     */
    private int getClosestTimeIndex(Long time) throws ReaderException { 
        // An empty reader cannot be searched, so a count of 0 throws NoDataPointException.
        final int maxIndx = this.getCurrNumDataPts() - 1;
        if (maxIndx < 0) {
            throw new NoDataPointException(this,
                    "Unable to look up data point. No time available.");
        }
        // Times are taken to rise with index. Only the two end points are checked, below.
        final Long minTime = this.getIndexDataPoint(0).getTime();
        final Long maxTime = this.getIndexDataPoint(maxIndx).getTime();
        if (minTime.compareTo(maxTime) > 0) {
            throw new ReaderException(this,
                "Unable to look up data point. Invalid minimum and maximum times.");
        }
        // Times at or outside either end are clamped. The recursive search only sees times
        // strictly between the end times.
        return (time.compareTo(minTime) <= 0) ? 0 : 
            (time.compareTo(maxTime) >= 0) ? maxIndx:
            this.getClosestTimeIndex(time, 0, minTime, maxIndx, maxTime);
    }
    
    /**
     * Retrieves the earliest position of the point closest to the 
     * timestamp or date value specified between the points specified 
     * by the indices lo and hi.
     * 
     * @param time the time (or date) value specified. Must be non-null.
     * @param lo the (reader) lower bound index of the data points (inclusive).
     * @param loTime the time value at the lower bound index.
     * @param hi the (reader) upper bound index of the data points (inclusive).
     * @param hiTime the time value at the upper bound index.
     * @return the index of the closest point.
     * 
     * NOTE: If point time value ties in terms of closeness, the earliest is returned.
     */
    private int getClosestTimeIndex(Long time, int lo, Long loTime, int hi, 
            Long hiTime) throws ReaderException {
        if (lo == hi) return hi; // base case
        // For example, loTime 10 and hiTime 20 with time 15 give 5 < 5, which is false, so lo is
        // chosen and ties go to the earlier index. Time 16 gives 4 < 6, so hi is chosen.
        if (hi - lo == 1) return hiTime - time < time - loTime ? hi : lo; // base case
        // binary search 
        final int mid = (hi + lo)/2;
        final DataPoint midDataPt = this.getIndexDataPoint(mid); 
        // A time equal to the mid time goes right. Both halves keep mid, so the time always stays
        // between the bounding times, and depth grows with the log of the span.
        return (time.compareTo(midDataPt.getTime()) < 0) ?
                this.getClosestTimeIndex(time, lo, loTime, mid, midDataPt.getTime()):
                    this.getClosestTimeIndex(time, mid, midDataPt.getTime(), hi, hiTime);
    }


    /**
     * Retrieves the data point at the next position in the reader stream
     * @return a non-null data point or null if no more data available.
     */
    public DataPoint getNextDataPoint() throws ReaderException {
        // Window bounds are looked up lazily, on the first call or after a preferred time changes.
        if (this.dataPointStartIndx == -1 || this.dataPointStopIndx == -1) {
            // the window indices are not known yet; look them up from the used times
            final Long usedStartTime = this.getUsedStartTime();
            if (usedStartTime == null) {
                return null;
            }
            final Long usedStopTime = this.getUsedStopTime();
            if (usedStopTime == null) {
                return null;
            }
            this.dataPointStartIndx = this.getClosestTimeIndex(usedStartTime);
            this.dataPointStopIndx = this.getClosestTimeIndex(usedStopTime);
            // One before the start, so the next step returns the start point itself.
            if (this.dataPointIndx == -1) {
                this.dataPointIndx = this.dataPointStartIndx - 1;
            }
        }
        // seek(0), rewind and negative seeks all leave -1, so they restart at the window start
        // rather than at reader index 0.
        if (this.dataPointIndx == -1 && this.dataPointStartIndx >= 0) {
            this.dataPointIndx = this.dataPointStartIndx - 1; // startindx points to first time, -1 points to initial state
        }
        // The stop is inclusive. With start 3 and stop 5, the cursor steps from 2 and returns 3, 4
        // and 5, then null. A seek to before the start returns points from there, because only the
        // stop bound and the count end iteration.
        if (this.dataPointIndx >= this.dataPointStartIndx && this.dataPointIndx >= this.dataPointStopIndx
                || this.dataPointIndx + 1 >= this.getCurrNumDataPts()) {
            return null;
        }
        // The read comes before the increment, so a failed read leaves the cursor where it was.
        final DataPoint dataPt = this.getIndexDataPoint(this.dataPointIndx + 1);
        this.dataPointIndx++;
        return dataPt;
    }
    
    /**
     * Retrieves the data point with the index value from the reader block data 
     * set obtained by the getDataBlock(int, int) methods, loading the block 
     * containing the index if it is not the current one.
     * 
     * @param indx the reader index of the data point desired.
     * @return the data point found at the index specified.
     */
    private DataPoint getIndexDataPoint(int indx) throws ReaderException {
        if (indx < 0 || this.getCurrNumDataPts() <= indx) {
            throw new ReaderException(this,
                    "Unable to look up data point. Index out of data bounds.");
        }
        // A block is fetched only when none is loaded or the index falls outside it.
        if (this.dataBlock == null || this.dataBlockStartIndx == -1 || this.dataBlockStopIndx == -1 ||
                (indx < this.dataBlockStartIndx || indx > this.dataBlockStopIndx)) {
            // Blocks align to multiples of the block size. With size 1000, index 2345 loads 2000
            // to 2999, clipped to count - 1, e.g. 2499 when there are 2500 points.
            this.dataBlockStartIndx = (indx/this.getBlockSize()) * this.getBlockSize();
            this.dataBlockStopIndx = this.dataBlockStartIndx + this.getBlockSize() - 1;
            if (this.dataBlockStopIndx >= this.getCurrNumDataPts()) {
                this.dataBlockStopIndx = this.getCurrNumDataPts() - 1;
            }
            this.dataBlock = this.getDataBlock(this.dataBlockStartIndx, this.dataBlockStopIndx);
        }
        // start and stop are inclusive
        final int relIndx = indx - this.dataBlockStartIndx;
        // DataBlock.getPt bounds-checks against the block's capacity, so getDataBlock must fill
        // every slot up to the stop index.
        return this.dataBlock.getPt(relIndx);
    }

    /**
     * Rewinds the reader to the first data point.
     */
    // extendable by plugin writers
    public void rewind() throws ReaderException {
        // seek(0) sets the cursor to -1, which getNextDataPoint then moves to the window start.
        seek(0);
    }
    
    /**
     * Points to the data point specified, so that the next call to 
     * getNextDataPoint returns the point at that index.
     * 
     *  @param index the index of the data point. Negative values reset the 
     *  position; values past the last point point beyond the end.
     */
    // extendable by plugin writers
    public void seek(int index) throws ReaderException {
        if (index < 0) {
            this.dataPointIndx = -1;
        }
        else if (index >= this.getCurrNumDataPts()) {
            // Past the end, the cursor sits on the last point so the next getNextDataPoint returns
            // null.
            this.dataPointIndx = this.getCurrNumDataPts() - 1;
        }
        else {
            // One before the index, so the next getNextDataPoint returns the point at the index.
            this.dataPointIndx = index - 1;
        }
    }
    
    /**
     * Signal the end of access to the data (i.e. field data) and release
     * any resources being used by this read operation. 
     * 
     * Release also makes the reader reusable for another data source.
     * 
     * @exception ReaderException
     */
    @Override
    public void close() throws ReaderException {
        // Clears the stream selection first. Cached counts, times and window bounds survive close;
        // only setConfigs clears them.
        super.close();
        this.initWorkingVars();
    }
    
    /**
     * Resets only the cursor and loaded block; the window bounds and cached source facts are kept.
     */
    private void initWorkingVars() {
        this.dataPointIndx = -1;
        this.dataBlockStartIndx = -1;
        this.dataBlockStopIndx = -1;
        this.dataBlock = null;
    }

    /**
     * Signals the beginning of access to the data (i.e. field data) 
     * source. Allows access prerequisites to be setup.
     * 
     * @exception ReaderException
     */
    // extendable by plugin writers
    public void open() throws ReaderException {
       this.initWorkingVars();
    }
    
    /**
     * Retrieves the number of data available in the reader.
     * 
     * @return the number of data points available.
     * @exception ReaderException if any internal problem occured reading 
     * the number of data points.
     */
    abstract public int getNumDataPts() throws ReaderException;

    /**
     * Retrieves the earliest data point time stamp or date available.
     * 
     * @return null if no value available (e.g. if no access was initiated).
     * @exception ReaderException if any internal problem occured reading 
     * the time stamp of a data point.
     */
    abstract public Long getStartTime() throws ReaderException;

    /**
     * Retrieves the latest data point time point or date available in the 
     * data source.
     * 
     * @return null if no value available (e.g. if no access was initiated).
     * @exception ReaderException if any internal problem occured reading 
     * data points.
     */
    abstract public Long getStopTime() throws ReaderException;

    /**
     * Retrieves the datapoints in the block specified from the reader.
     * The start indx is the position of the first point and the  
     * stop is the position of the last point.
     * 
     * @param startIndx the lower bound index of the data points (inclusive).
     * @param stopIndx the upper bound index of the data points (inclusive).
     * @return a data block holding the points in the range.
     * @exception ReaderException if any internal problem occured reading 
     * data points.
     */
    // extendable by plugin writers
    abstract public DataBlock getDataBlock(int startIndx, int stopIndx) 
        throws ReaderException;

}
