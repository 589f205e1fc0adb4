/*
 * Converts between raw double arrays and DataPoint objects in both directions, one point per row,
 * with an optional parallel array of timestamps. The array overloads hand each row to the
 * single-point methods, so a row of length n becomes a DataPoint whose values sit at indices 0 to
 * n-1. Converting back requires that every stored value is a Double.
 */
package com.solralia.core;

import com.solralia.core.daccess.DataPoint;

public class DataPointConverter {

    public static DataPoint dataPointValue(double[] x) {
        DataPoint dataPoint = new DataPoint(x.length);
        for (int i = 0; i<x.length; i++)
            dataPoint.setVal(new Double(x[i]), i);
        return dataPoint;        
    }
    
    public static DataPoint dataPointValue(long time, double[] x) {
        DataPoint dataPoint = new DataPoint(x.length);
        dataPoint.setTime(time);
        for (int i = 0; i<x.length; i++)
            dataPoint.setVal(new Double(x[i]), i);
        return dataPoint;        
    }
    
    public static DataPoint[] dataPointValue(double[][] x) {
        DataPoint[] dataPoint = new DataPoint[x.length];        
        for (int i = 0; i<x.length; i++)
            dataPoint[i] = dataPointValue(x[i]);
        return dataPoint;        
    }
    
    /**
     * time must have at least x.length entries, and time[i] is paired with row x[i].
     */
    public static DataPoint[] dataPointValue(long[] time, double[][] x) {
        DataPoint[] dataPoint = new DataPoint[x.length];        
        for (int i = 0; i<x.length; i++)
            dataPoint[i] = dataPointValue(time[i], x[i]);
        return dataPoint;        
    }
    
    public static double[] doubleValue(DataPoint dataPoint) {
        Object[] values = dataPoint.getVals();
        double[] x = new double[values.length];
        for (int i = 0; i<x.length; i++) {
            // Each value is cast to Double, so a point holding any other object type fails here
            // with a ClassCastException.
            x[i] = ((Double)values[i]).doubleValue();
        }
        return x;        
    }
    
    public static double[][] doubleValue(DataPoint[] dataPoint) {
        // The inner size taken from the first point only preallocates rows. Each row is then
        // replaced by its own converted array, so rows may differ in length. An empty input array
        // throws at dataPoint[0].
        double[][] x = new double[dataPoint.length][dataPoint[0].getNumVals()];        
        for (int i = 0; i<x.length; i++) {
            x[i] = doubleValue(dataPoint[i]);
        }
        return x;        
    }   
    
}
