package com.solralia.core.datastore;

import com.solralia.core.PHMException;

/**
 * Exception subclass thrown by DataStore implementations.
 */
public class DStoreException extends PHMException {

    /**
     * Create a DStoreException with no message or exception chain.
     * @param src Source of this exception
     */
    public DStoreException(Object src) { super(src); }

    /**
     * Creates a DStoreException with a message.
     * @param src Source of this exception
     * @param message Message describing error
     */
    public DStoreException(Object src, String message) { super(src, message); }

    /**
     * Creates a DStoreException that was caused by another exception and has no message.
     * @param src Source of this exception
     * @param cause Exception that threw this exception
     */
    public DStoreException(Object src, Throwable cause) { super(src, cause); }

    /**
     * Creates a DStoreException that was caused by another exception and has a message.
     * @param src Source of this exception
     * @param message Message describing error that occurred
     * @param cause Exception that threw this exception
     */
    public DStoreException(Object src, String message, Throwable cause) { super(src, message, cause); }

}
