package com.solralia.core.datastore;

/**
 * Exception subclass thrown when the project cannot be retrieved from the data storage.
 */
public class ProjectNotFoundException extends DStoreException {

    /**
     * Constructor that takes the source of this exception.
     * @param src Source of this exception
     */
    public ProjectNotFoundException(Object src) { super(src); }

    /**
     * Constructor that takes the source of this exception and message describing the
     * error that occurred.
     * @param src Source of this exception
     * @param message Message describing error
     */
    public ProjectNotFoundException(Object src, String message) { super(src, message); }

    /**
     * Constructor that takes the source of this exception and the exception that threw it.
     * @param src Source of this exception
     * @param cause Exception that threw this exception
     */
    public ProjectNotFoundException(Object src, Throwable cause) { super(src, cause); }

    /**
     * Constructor that takes the source of this exception, a message describing the
     * error that occurred, and the exception that threw this exception.
     * @param src Source of this exception
     * @param message Message describing error
     * @param cause Exception that threw this exception
     */
    public ProjectNotFoundException(Object src, String message, Throwable cause) {
        // Forwards source, message and cause to DStoreException and stores nothing else. A caller
        // can catch this type before DStoreException to treat a missing project apart from other
        // failures; otherwise the general handler receives it.
        super(src, message, cause);
    }

}
