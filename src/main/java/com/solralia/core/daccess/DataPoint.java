package com.solralia.core.daccess;

import oracle.cha.target.DetailStore;
import oracle.cha.target.DetailStoreImpl;

/** 
 * 
 * The DataPoint captures the way that the storage of data is made 
 * across the SDK.
 *
 */

public class DataPoint {

    /** 
     * The time at which the signal data was collected.
     */
	private Long time;

	/** 
     * The available values for the signal at the time point. 
     */
	private Object[] vals;

	/**
     * The object used to store specialized details about the data point. 
     * Details (or annotations) are multi-valued objects that hold 
     * additional information from tools interacting (including the user)
     * with SDK data at the data point level.
     */
    private final DetailStore detailStore = new DetailStoreImpl();
    
    /**
     * Leaves time and vals null. getNumVals then reports 0, and setVal or getVal throw
     * NullPointerException.
     */
    public DataPoint() {
    }

    /**
     * Constructor for restricting the length of the signal value 
     * time series.
     * 
     * @param numVals the number of values in the signal value time series.
     */
    public DataPoint(int numVals) {
        this.time = null;
        // Every slot starts as null until setVal fills it.
        this.vals = new Object[numVals];
    }

    public void setTime(Long timeIn) {
        // OfflineDataReader calls compareTo on point times, so points it serves need a non-null
        // time.
        this.time = timeIn;
    }

    /**
     * Returns the time at which the signal data was collected.
     * @return the time point.
     */
    public Long getTime() {
        return this.time;
    }

    /**
     * Resets the signal data values time series to those specified.
     * 
     * @param valsIn the array of signal values.
     */
    public void setVals(Object[] valsIn) {
        // The array is kept as given, so later changes the caller makes to it show through this
        // point.
        this.vals = valsIn;
    }

    /**
     * Returns the available values for the signal.
     * 
     * @return the array of values.
     */
    public Object[] getVals() {
        return this.vals;
    }
    
    /**
     * Returns the number of values in the value array.
     * 
     * @return 0 if the array is null.
     */
    public int getNumVals() {
        return (this.vals != null) ? this.vals.length : 0;
    }

    /**
     * Resets the value at the position specified.
     * 
     * @param val the value set.
     * @param indx the index position in the signal value time series.
     * @exception IndexOutOfBoundsException if indx is outside the  
     * signal value time series.
     */
    public void setVal(Object val, int indx) 
    	throws IndexOutOfBoundsException {
        // The index is not checked here; out of range gives ArrayIndexOutOfBoundsException, a
        // subclass of the declared exception.
        this.vals[indx] = val;
    }

    /**
     * Gets the value at the position specified.
     * 
     * @param indx the position of the value in the signal value time series.
     * @exception IndexOutOfBoundsException if indx is outside the  
     * signal value time series.
     * @return the value at the specified position in the time series.
     */
    public Object getVal(int indx) throws IndexOutOfBoundsException {
        return this.vals[indx];
    }
    
    /**
     * Returns the details storage object of the data point.
     * @return a non-null DetailStoreImpl object.
     */
    public DetailStore getDetailStore() {
        // One store per point, created with the point and never replaced.
        return this.detailStore;
    }

}
