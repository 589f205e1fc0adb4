package com.solralia.core.daccess;

import com.solralia.core.Pluggable;
import com.solralia.core.UserToolkit;

import java.util.ArrayList;

/**
 * This is the base class to be implemented by any concrete data
 * source readers. These include offline data file data readers
 * and online data readers obtaining their data from continuous 
 * data (stream) feeding processes.
 * 
 * To illustrate a concrete extensible data source reader plug-in, 
 * the OfflineDataReader class extends the DataReader class. 
 * 
 */

abstract public class DataReader extends Pluggable {
    
    static {
        // Runs once, when DataReader is initialized, and registers the "transient" descriptor for
        // this class.
        UserToolkit.setPropertyDescriptor(DataReader.class,
                "transient", Boolean.TRUE);
    }
    
    
    /** 
     * The set of streams currently selected for access via 
     * this reader.
     */
    private transient ArrayList<DataStream> selectedStreams = null;

    
    


    /** 
     * Resets the streams selected for retrieval from the data source
     * to the list of streams specified. A data source can have many streams
     * of the same instance but of different content.
     * 
     * All data streams not selected by using this method are filtered out of the set
     * of signals that can be retrived from the stream.
     * 
     * @param selectedStreamsIn a non-repeating ordered list of data streams.
     * @exception ReaderException if any of the data streams specified cannot be found 
     * in the current set of streams obtainable from the source.
     */
    public void setSelectedStreams(ArrayList<DataStream> selectedStreamsIn)
    throws ReaderException {
        // Matching below uses indexOf, so DataStream equality decides which requested streams are
        // found.
        final ArrayList<DataStream> dStreams = this.getDataStreams();
        final ArrayList<DataStream> selectedStreamsTmp = new ArrayList<DataStream>();
        for (DataStream selDStream : selectedStreamsIn) {
            int indx = -1;
            if ((indx = dStreams.indexOf(selDStream)) != -1) {
                // The reader's own stream instance is stored, not the one the caller passed in.
                selectedStreamsTmp.add(dStreams.get(indx));
            }
            // The first unknown stream aborts the call. The earlier selection is kept because the
            // field is only assigned after the loop.
            if (indx == -1) {
                final StringBuilder buff = new StringBuilder();
                buff.append("Unable to set selected streams.\n");
                buff.append("Invalid data stream specified. ");
                buff.append("Data stream '").append(selDStream).append("' not available.");
                throw new ReaderException(this, buff.toString());
            }
        }
        // Duplicates are kept as given. An empty input gives an empty selection, not null. A null
        // input throws NullPointerException in the loop.
        this.selectedStreams = selectedStreamsTmp;
    }

    /**
     * Retrieves the selected set of streams from which the reader is reading its data.
     * 
     * @return the order list of data streams from which the reader will read 
     * data points. null if no selection was specified.
     */
    final public ArrayList<DataStream> getSelectedStreams() {
        // Returns the stored list itself, not a copy.
        return this.selectedStreams;
    }
    
    
    
    /**
     * Retrieves a description of the data source. This depends on the 
     * individual data source i.e. it is data source specific.
     * 
     * @return a textual, human readable description of the data source.
     * @exception ReaderException if description not available--e.g. if data source 
     * unavailable.
     */
    abstract public String getDataDescription() throws ReaderException;
    
    /**
     * Returns the list of data streams available for reading from 
     * the data source.
     * @return the available data streams.
     */
    abstract public ArrayList<DataStream> getDataStreams() throws ReaderException;
    
    /**
     * Checks the availability of the data source (e.g. offline file, live 
     * data stream or database query) for reading.
     * 
     * @return true if and only if the data source is readable.
     */
    abstract public boolean isOpen();

    /**
     * Signal the end of access to the data source and release
     * any resources being used by this read operation. 
     * 
     * Release also makes the reader reusable for another data source.
     * 
     * @exception ReaderException
     */
    public void close() throws ReaderException {
        // Back to null, meaning no selection.
        this.selectedStreams = null;
    }

}
