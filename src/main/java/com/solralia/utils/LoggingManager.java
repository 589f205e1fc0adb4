/*
 * Sets up java.util.logging for the whole JVM so that records at or above the given level go to a
 * file in the given folder. The settings are gathered in a Properties object. A producer thread
 * writes them into a pipe, and LogManager reads them on a consumer thread. The call returns once
 * the consumer thread ends.
 */
package com.solralia.utils;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;

public class LoggingManager {

    public static void enableFileLogging(final Level level,
                                         final String logFolder) {
        final Properties logProps = new Properties();

        logProps.setProperty(".level", level.getName());

        // Don't send to the default console.
        logProps.setProperty("handlers", "java.util.logging.ConsoleHandler");

        logProps.setProperty("java.util.logging.ConsoleHandler.formatter",
                             "java.util.logging.SimpleFormatter");
        logProps.setProperty("java.util.logging.ConsoleHandler.filter",
                             "com.solralia.core.LogFilterImpl");
        // This OFF value is replaced further down by the requested level, for the same
        // one-value-per-key reason.
        logProps.setProperty("java.util.logging.ConsoleHandler.level",
                             Level.OFF.getName());

        // Send to the project log folder.
        logProps.setProperty("handlers", "java.util.logging.FileHandler");
        logProps.setProperty("java.util.logging.FileHandler.formatter",
                             "java.util.logging.SimpleFormatter");
        logProps.setProperty("java.util.logging.FileHandler.filter",
                             "com.solralia.core.LogFilterImpl");
        logProps.setProperty("java.util.logging.FileHandler.count", "10");
        // The log path is the folder, then the platform separator, then applic.log; for example,
        // folder /tmp/logs on a Unix-like system gives /tmp/logs/applic.log.
        logProps.setProperty("java.util.logging.FileHandler.pattern",
                             String.format("%s%sapplic.log", logFolder,
                                           File.separator));
        logProps.setProperty("java.util.logging.ConsoleHandler.level",
                             level.getName());

        try {
            // Feed the logging properties to the log manager through a pipe.
            final PipedOutputStream pos = new PipedOutputStream();
            // Building the input on the output connects the two ends, so no separate connect call
            // is needed.
            final PipedInputStream pis = new PipedInputStream(pos);

            // Writing and reading run on separate threads because a pipe holds only a small fixed
            // buffer, and writing all the properties before reading on one thread could block once
            // it fills.
            final Thread producer = new Thread() {
                @Override public void run() {
                    try {
                        logProps.store(pos, "logger properpties");
                        // Closing the output marks end of stream, which lets readConfiguration
                        // finish reading and return.
                        pos.close();
                    } catch (IOException ioe) {
                        System.err.println(String.format("Unable to set up logging: %s",
                                                         ioe.getMessage()));
                    }
                }
            };

            final Thread consumer = new Thread() {
                @Override public void run() {
                    try {

                        // readConfiguration resets the LogManager and then applies these
                        // properties.
                        LogManager.getLogManager().readConfiguration(pis);
                        pis.close();
                    } catch (IOException ioe) {
                        System.err.println(String.format("Unable to set up logging: %s",
                                                         ioe.getMessage()));
                    }
                }
            };

            producer.start();
            consumer.start();
            // Only the consumer is joined, because it cannot finish reading until the producer has
            // closed the pipe.
            consumer.join();
        } catch (final Exception ioe) {
            System.err.println(String.format("Unable to set up logging: %s",
                                             ioe.getMessage()));
        }
    }

}
