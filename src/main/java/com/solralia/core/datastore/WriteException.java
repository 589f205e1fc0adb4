package com.solralia.core.datastore;

/**
 * Exception subclass thrown when problems in writing data occur.
 */
public class WriteException extends DStoreException {

    /**
     * Constructor that takes the source of this exception.
     * @param src Source of this exception
     */
    public WriteException(Object src) { super(src); }

    /**
     * Constructor that takes the source of this exception and message describing the
     * error that occurred.
     * @param src Source of this exception
     * @param message Message describing error
     */
    public WriteException(Object src, String message) { super(src, message); }

    /**
     * Constructor that takes the source of this exception and the exception that threw it.
     * @param src Source of this exception
     * @param cause Exception that threw this exception
     */
    public WriteException(Object src, Throwable cause) { super(src, cause); }

    /**
     * Constructor that takes the source of this exception, a message describing the
     * error that occurred, and the exception that threw this exception.
     * @param src Source of this exception
     * @param message Message describing error
     * @param cause Exception that threw this exception
     */
    public WriteException(Object src, String message, Throwable cause) {
        // Forwards source, message and cause to DStoreException without extra state. Write
        // failures reach any DStoreException handler, so a handler specific to writes must be
        // placed before the general one.
        super(src, message, cause);
    }

}
