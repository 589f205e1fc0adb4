package com.solralia.core.daccess;

import com.solralia.core.Pluggable;

import java.util.ArrayList;

/**
 * This is the base class to be implemented by all data writer implementations.
 * It exposes the methods for accessing the data source.
 * 
 * To illustrate a concrete extensible data writer plug-in, the OfflineDataWriter 
 * extends the DataWriter class. 
 * 
 */

public abstract class DataWriter extends Pluggable {

    /**
     * Hook for implementations to set a descriptive content for the data source.
     * 
     * @param description a description.
     */
    abstract public void setDataDescription(String description);

    /**
     * Setup and prepare the data source for data streams to be written into.
     * 
     * @param dataStreams the data streams to be streamed out.
     */
    abstract public void setDataStreams(ArrayList<DataStream> dataStreams);
    
    /**
     * Checks the availability of the data source (e.g. offline file, live 
     * data stream or database query) for writing.
     * 
     * @return true if and only if the data source is open for writing.
     */
    abstract public boolean isOpen();

    /**
     * Signal the end of writing out data to the data source and release
     * any resources being used by this write operation. 
     * 
     * Release also makes the writer reusable for another data source.
     * 
     * @exception WriterException
     */
    public abstract void close() throws WriterException;


    /**
     * Retrieve the time point for the last data point written by the 
     * writer.
     * @return the time value of the last written data point.
     */
    abstract public long getLastWrittenTimePoint() throws WriterException;

}
