package com.solralia.core.daccess;

import com.solralia.core.PHMException;

/**
 * This exception represents internal or external errors occuring within 
 * (or encountered by) instances of DataReaders.
 * 
 * 
 */
@SuppressWarnings("serial")
public class ReaderException extends PHMException {

    /**
     * Each constructor passes src on unchanged to PHMException. The documented forms require src
     * to be non-null.
     */
    public ReaderException(Object src) {
        super(src);
    }

    /**
     * Creates a new instance of <code>ReaderException</code> with
     * the detail message specified.
     * @param src source creating/throwing the exception (non-null)
     * @param message the detail message.
     */
    public ReaderException(Object src, String message) {
        super(src, message);
    }
    
    public ReaderException(Object src, Throwable cause) {
        super(src, cause);
    }

    public ReaderException(Object src, String message, Throwable cause) {
        super(src, message, cause);
    }

    
    
}
