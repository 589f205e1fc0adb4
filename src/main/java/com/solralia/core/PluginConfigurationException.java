package com.solralia.core;

/**
 * Exception class for <code>Pluggable</code> related config exceptions.
 *
 */
public class PluginConfigurationException extends PHMException {

    /**
     * Default exception constructor.
     * @param src the source of exception
     */
	public PluginConfigurationException(Pluggable src) {
		// The source is typed Pluggable, so it can never be the String that PHMException rejects.
		super(src);
	}

    /**
     * Exception constructor with message.
     * @param src the source of exception
     * @param message the exception message
     */
	public PluginConfigurationException(Pluggable src, String message) {
		super(src, message);
    }

    /**
     * Exception constructor with throwable.
     * @param src the source of exception
     * @param cause the exception caused by.
     */
	public PluginConfigurationException(Pluggable src, Throwable cause) {
        // The message stays empty rather than taking the cause's text, as set by PHMException.
        super(src, cause);
    }

    /**
     * Exception constructor with message and throwable.
     * @param src the source of exception
     * @param message the exception message
     * @param cause the exception caused by.
     */
	public PluginConfigurationException(Pluggable src, String message, Throwable cause) {
        super(src, message, cause);
    }

}
