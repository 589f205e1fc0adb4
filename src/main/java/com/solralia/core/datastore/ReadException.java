package com.solralia.core.datastore;

/**
 * Exception subclass thrown when problems in reading data occur.
 */
public class ReadException extends DStoreException {

    /**
     * Constructor that takes the source of this exception.
     * @param src Source of this exception
     */
    public ReadException(Object src) { super(src); }

    /**
     * Constructor that takes the source of this exception and message describing the
     * error that occurred.
     * @param src Source of this exception
     * @param message Message describing error
     */
    public ReadException(Object src, String message) { super(src, message); }

    /**
     * Constructor that takes the source of this exception and the exception that threw it.
     * @param src Source of this exception
     * @param cause Exception that threw this exception
     */
    public ReadException(Object src, Throwable cause) { super(src, cause); }

    /**
     * Constructor that takes the source of this exception, a message describing the
     * error that occurred, and the exception that threw this exception.
     * @param src Source of this exception
     * @param message Message describing error
     * @param cause Exception that threw this exception
     */
    public ReadException(Object src, String message, Throwable cause) {
        // Passes source, message and cause unchanged to DStoreException. Any handler for
        // DStoreException also catches read failures, so a handler specific to reads has to
        // precede the general one.
        super(src, message, cause);
    }

}
