package com.solralia.core.daccess;

import com.solralia.core.PHMException;

/**
 * This exception represents internal or external errors occuring within 
 * (or encountered by) instances of DataWriters.
 * 
 * 
 */
@SuppressWarnings("serial")
public class WriterException extends PHMException {

    /**
     * Each constructor passes src on unchanged to PHMException. The documented forms require src
     * to be non-null.
     */
    public WriterException(Object src) {
        super(src);
    }

    /**
     * Creates a new instance of <code>WriterException</code> with
     * the detail message specified.
     * @param src source creating/throwing the exception (non-null)
     * @param message the detail message.
     */
    public WriterException(Object src, String message) {
        super(src, message);
    }
    
    public WriterException(Object src, Throwable cause) {
        super(src, cause);
    }

    public WriterException(Object src, String message, Throwable cause) {
        super(src, message, cause);
    }


}
