package com.solralia.core.datastore;

/**
 * Exception subclass thrown when the data storage cannot be connected to.
 */
public class ConnectException extends DStoreException {

    /**
     * Constructor that takes the source of this exception.
     * @param src Source of this exception
     */
    public ConnectException(Object src) { super(src); }

    /**
     * Constructor that takes the source of this exception and message describing the
     * error that occurred.
     * @param src Source of this exception
     * @param message Message describing error
     */
    public ConnectException(Object src, String message) { super(src, message); }

    /**
     * Constructor that takes the source of this exception and the exception that threw it.
     * @param src Source of this exception
     * @param cause Exception that threw this exception
     */
    public ConnectException(Object src, Throwable cause) { super(src, cause); }

    /**
     * Constructor that takes the source of this exception, a message describing the
     * error that occurred, and the exception that threw this exception.
     * @param src Source of this exception
     * @param message Message describing error
     * @param cause Exception that threw this exception
     */
    public ConnectException(Object src, String message, Throwable cause) {
        // Forwards source, message and cause unchanged and adds no state. As a DStoreException
        // subclass, any DStoreException handler also catches it, so connection-specific handling
        // must catch this type before the general one.
        super(src, message, cause);
    }

}
