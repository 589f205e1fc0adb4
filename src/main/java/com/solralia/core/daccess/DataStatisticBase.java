package com.solralia.core.daccess;

/**
 * This interface captures the methods implemented by all kinds of 
 * statistical objects in the SDK. Statistics are (data) values calculated 
 * over a period or subset of another data set. The other data set 
 * is called the base dataset. The statistical data holder (container) 
 * implements this interface to supply information about the base dataset. 
 * Note that a statistical data container may be incomplete (i.e. not have
 * all the methods and information of the interface implemented).
 * 
 * Examples of statistical measurements include time period min and max timestamps,
 * number of data points, observation values mean, standard deviations e.t.c.
 */

public interface DataStatisticBase {
    /**
     * The one member shared by every statistic type; the nominal, ordinal, interval and ratio
     * interfaces all inherit it.
     */
    public int getNumVals();
}
