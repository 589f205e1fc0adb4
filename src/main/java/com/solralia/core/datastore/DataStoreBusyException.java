package com.solralia.core.datastore;

/**
 * Exception subclass thrown when an attempt is made to start using a data store when another attempt is in progress.
 */
public class DataStoreBusyException extends DStoreException {

    /**
     * Constructor that takes the source of this exception.
     * @param src Source of this exception
     */
    public DataStoreBusyException(Object src) { super(src); }

    /**
     * Constructor that takes the source of this exception and message describing the
     * error that occurred.
     * @param src Source of this exception
     * @param message Message describing error
     */
    public DataStoreBusyException(Object src, String message) { super(src, message); }

    /**
     * Constructor that takes the source of this exception and the exception that threw it.
     * @param src Source of this exception
     * @param cause Exception that threw this exception
     */
    public DataStoreBusyException(Object src, Throwable cause) { super(src, cause); }

    /**
     * Constructor that takes the source of this exception, a message describing the
     * error that occurred, and the exception that threw this exception.
     * @param src Source of this exception
     * @param message Message describing error
     * @param cause Exception that threw this exception
     */
    public DataStoreBusyException(Object src, String message, Throwable cause) {
        // Passes all three arguments to DStoreException and keeps nothing of its own. The type
        // alone marks a store that is already in use, letting callers catch it separately from
        // other DStoreException failures listed in a method's throws clause.
        super(src, message, cause);
    }

}
