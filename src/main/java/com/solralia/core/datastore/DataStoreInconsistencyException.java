package com.solralia.core.datastore;

/**
 * Exception subclass thrown when there is an inconsistency between reduced, good, bad or detail data.
 */
public class DataStoreInconsistencyException extends DStoreException {

    /**
     * Constructor that takes the source of this exception.
     * @param src Source of this exception
     */
    public DataStoreInconsistencyException(Object src) { super(src); }

    /**
     * Constructor that takes the source of this exception and message describing the
     * error that occurred.
     * @param src Source of this exception
     * @param message Message describing error
     */
    public DataStoreInconsistencyException(Object src, String message) { super(src, message); }

    /**
     * Constructor that takes the source of this exception and the exception that threw it.
     * @param src Source of this exception
     * @param cause Exception that threw this exception
     */
    public DataStoreInconsistencyException(Object src, Throwable cause) { super(src, cause); }

    /**
     * Constructor that takes the source of this exception, a message describing the
     * error that occurred, and the exception that threw this exception.
     * @param src Source of this exception
     * @param message Message describing error
     * @param cause Exception that threw this exception
     */
    public DataStoreInconsistencyException(Object src, String message, Throwable cause) {
        // Passes source, message and cause straight through to DStoreException. The type alone
        // marks a mismatch between reduced, good, bad or detail data, so a caller can tell it
        // apart from read or write failures by catching it first.
        super(src, message, cause);
    }

}
