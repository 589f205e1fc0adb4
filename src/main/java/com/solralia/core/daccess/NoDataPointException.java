package com.solralia.core.daccess;

/**
 * This exception represents the no availability of a requested data point.
 * This situation could arise from running out of data points.
 * 
 * 
 */
@SuppressWarnings("serial")
public class NoDataPointException extends ReaderException {
    
    /**
     * Creates a new instance of <code>NoDataPointException</code> with
     * the detail message specified.
     * @param src source creating/throwing the exception (non-null)
     * @param message the detail message.
     */
    public NoDataPointException(Object src, String message) {
        // A subclass of ReaderException, so handlers for ReaderException also catch it.
        // OfflineDataReader throws it when the reader reports no points.
        super(src, message);
    }
    

}
