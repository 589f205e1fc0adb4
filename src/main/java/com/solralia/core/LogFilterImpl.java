/*
 * Logging filter that rejects records whose logger name starts with java., javax., org. or sun.; a
 * record with a null logger name passes.
 */
package com.solralia.core;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Filters system related log messages from logging.
 */
public class LogFilterImpl implements Filter {

    @Override
    public boolean isLoggable(LogRecord record) {
		String ln = record.getLoggerName();
		return ln == null
				|| !(ln.startsWith("java.")
						|| ln.startsWith("javax.")
						|| ln.startsWith("org.") || ln
							.startsWith("sun."));
    }
}
