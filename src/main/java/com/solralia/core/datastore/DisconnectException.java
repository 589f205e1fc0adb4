package com.solralia.core.datastore;

/**
 * Exception subclass thrown when the data storage cannot be disconnected.
 */
public class DisconnectException extends DStoreException {

    /**
     * Constructor that takes the source of this exception.
     * @param src Source of this exception
     */
    public DisconnectException(Object src) { super(src); }

    /**
     * Constructor that takes the source of this exception and message describing the
     * error that occurred.
     * @param src Source of this exception
     * @param message Message describing error
     */
    public DisconnectException(Object src, String message) { super(src, message); }

    /**
     * Constructor that takes the source of this exception and the exception that threw it.
     * @param src Source of this exception
     * @param cause Exception that threw this exception
     */
    public DisconnectException(Object src, Throwable cause) { super(src, cause); }

    /**
     * Constructor that takes the source of this exception, a message describing the
     * error that occurred, and the exception that threw this exception.
     * @param src Source of this exception
     * @param message Message describing error
     * @param cause Exception that threw this exception
     */
    public DisconnectException(Object src, String message, Throwable cause) {
        // Forwards all three arguments unchanged and adds no fields. Being a DStoreException, it
        // satisfies any DStoreException throws clause, and a general DStoreException handler also
        // catches it unless a handler for this type comes first.
        super(src, message, cause);
    }

}
