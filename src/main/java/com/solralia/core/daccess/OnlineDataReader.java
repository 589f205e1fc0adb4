package com.solralia.core.daccess;

import java.io.File;
import java.util.concurrent.BlockingQueue;

/**
 * This is the broad category of continuous (or flat) data source readers 
 * which read data from online channels. A typical example is continuous 
 * access to interesting non-persistent data from a data stream in an instance 
 * of a jms-listening stream engine.
 * 
 *
 */
abstract public class OnlineDataReader extends DataReader {

    /**
     * Same package and directory as OfflineDataReader, so online and offline reader plugins share
     * one location.
     */
    public final static String PACKAGE = "plugin.reader";
    public final static String DIRECTORY = "." + File.separator + 
        PACKAGE.replace('.', File.separatorChar) + File.separator;
    /**
     * Signal the beginning of access to the data source and prepare for data 
     * points to be piped into the specified data queue.
     * 
     * @param dataQueue a non-null queue to be plugged into . 
     * This a blocking queue because this class is the producer while another 
     * class is the consumer and data may be available faster or slower than 
     * it is being consumed. There may be more than one instance of consumers 
     * at any given time (assuming that queue implementation is concurrent).
     * @exception ReaderException
     */
    abstract public void open(BlockingQueue<DataPoint> dataQueue) 
        throws ReaderException;

}
