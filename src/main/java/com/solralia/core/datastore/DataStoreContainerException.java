package com.solralia.core.datastore;

/**
 * Exception subclass thrown when problems in the management of containers occur.
 */
public class DataStoreContainerException extends DStoreException {
    
    /**
     * Constructor that takes the source of this exception.
     * @param src Source of this exception
     */
    public DataStoreContainerException(Object src) { super(src); }

    /**
     * Constructor that takes the source of this exception and message describing the
     * error that occurred.
     * @param src Source of this exception
     * @param message Message describing error
     */
    public DataStoreContainerException(Object src, String message) { super(src, message); }

    /**
     * Constructor that takes the source of this exception and the exception that threw it.
     * @param src Source of this exception
     * @param cause Exception that threw this exception
     */
    public DataStoreContainerException(Object src, Throwable cause) { super(src, cause); }

    /**
     * Constructor that takes the source of this exception, a message describing the
     * error that occurred, and the exception that threw this exception.
     * @param src Source of this exception
     * @param message Message describing error
     * @param cause Exception that threw this exception
     */
    public DataStoreContainerException(Object src, String message, Throwable cause) {
        // Forwards source, message and cause to DStoreException without adding state. Because it
        // extends DStoreException, methods declaring DStoreException may throw it, and a handler
        // for the general type also receives container failures unless this one is caught first.
        super(src, message, cause);
    }

}
