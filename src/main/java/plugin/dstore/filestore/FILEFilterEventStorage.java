package plugin.dstore.filestore;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.DynamicDataFilterEvent;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectFileCreatable;
import com.solralia.core.datastore.ConnectException;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStoreBusyException;
import com.solralia.core.datastore.DataStoreInconsistencyException;
import com.solralia.core.datastore.DisconnectException;
import com.solralia.core.datastore.DynamicDataFilterEventStorage;
import com.solralia.core.datastore.ReadException;
import com.solralia.core.datastore.WriteException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The filter event storage allows flat file storage of filter
 * events.  Events for each filter within a phase are stored in
 * their own file within the filestore directory of the current
 * model.
 */
public class FILEFilterEventStorage implements DynamicDataFilterEventStorage, ProjectFileCreatable {

    /**
     * The correlation model associated with this
     * filter storage.
     */
    private CorrelationModelTraversal corrModel;

    /**
     * The phase associated with this filter
     * storage.
     */
    private PhaseTraversal phase;

    /**
     * The model directory.
     */
    private File modelDir;

    /**
     * The filestore directory.
     */
    private File stoDir;

    /**
     * The model identifier.
     */
    private long modelIdentifier;

    /**
     * The data filter storage this event storage is associated with.
     *
	 * The <code>FILEFilterEventStorage.FilterFileStorage</code> objects within
	 * the list are indexed by filter <code>name</code>.
     */
    private HashMap<String,FilterFileStorage> fStorages;

    /**
     * In the case when events are being read by filter name,
     * this the data filter manager associated with the next 
     * event to read.
     */
    private transient String nextFilterName;

	/**
	 * The IO access mode.
	 */
	public static enum Mode {
		/**
		 * Indicates writing mode access.
		 */
		WRITING,
		/**
		 * Indicates reading mode access.
		 */
		READING
	}
    
	/**
	 * Creates an empty <code>FILEFilterEventStorage</code> object; the no-arg
	 * constructor must be used carefully as this storage is not in a valid state.
	 */
	public FILEFilterEventStorage() { }
    
    /**
     * Constructs a new data filter event storage for the specified
     * correlation model.
     *
     * @param corrModelIn The correlation model associated
     * with this data filter event storage.
     * @param phaseIn The phase associated with this data
     * filter storage.
     * @param dataSetName The data set storage name.
	 * @param corrModelDirIn The model directory where the filter storage will be located.
	 * @param modelIdentifierIn The correlation model identifier associated with this storage.
	 * @throws DStoreException Thrown if an error is found updating the underlying storage.
     */
    public FILEFilterEventStorage(CorrelationModelTraversal corrModelIn, PhaseTraversal phaseIn,
                String dataSetName, File corrModelDirIn, long modelIdentifierIn) throws DStoreException {
        phase = phaseIn;
        corrModel = corrModelIn;
        modelDir = corrModelDirIn;
		// A null model directory leaves stoDir null.
		stoDir = (modelDir != null) ? new File(modelDir, "filestore") : null;
        modelIdentifier = modelIdentifierIn;
        fStorages = new HashMap<String,FilterFileStorage>();
        FilterFileStorage fStorage;
        // corrModel, phase, stoDir and modelIdentifier must already be set, because each
        // FilterFileStorage builds its file path from them in its constructor. Only filters
        // enabled at this point get a storage.
        for (DynamicDataFilter filter : phase.traverseEnabledDynamicDataFilters()) {
            fStorage = new FilterFileStorage(filter, dataSetName);
            fStorages.put(filter.getName(),fStorage);
        }
    }

    /**
     * {@inheritDoc}
     */
	public void setProjectFileDirectory(File corrModelDirIn) {
        modelDir = corrModelDirIn;
		// stoDir must be updated before the loop below, since updatePaths resolves the new
		// location from it.
		stoDir = (corrModelDirIn != null) ? new File(corrModelDirIn, "filestore") : null;
        // we also have to rename all of the files in this storage
        FilterFileStorage fStorage;
        for (String filterKey : fStorages.keySet()) {
            fStorage = fStorages.get(filterKey);
            // A failure for one filter leaves that storage pointing at its old path and does not
            // stop the others.
            try { fStorage.updatePaths(true); }
            catch (Throwable t) { }
        }
	}

    /**
     * {@inheritDoc}
     */
	public long getProjectIdentifier() {
		return modelIdentifier; 
	}

    /**
     * Open this <code>EventStoreManager</code> instance in write mode.
     *
     * @exception DStoreException Thrown if the filter store is already open in read mode,
     * or a connection error exists.
     */
    public void startWritingEvents() throws DStoreException {
        FilterFileStorage fStorage;
        ArrayList<FilterFileStorage> opened = new ArrayList<FilterFileStorage>();
        try {
        for (String filterKey : fStorages.keySet()) {
			fStorage = fStorages.get(filterKey);
			// isOpen is true in either mode, so a storage left open for reading or for writing
			// aborts the call.
			if (fStorage.isOpen()) throw new DataStoreBusyException(this,
							"Event store already open for reading");
			fStorage.open(Mode.WRITING);
			opened.add(fStorage);
        }
        } catch (DStoreException e) {
            for (FilterFileStorage o : opened) { try { o.close(); } catch (Throwable t) { } }
            throw e;
        }
    }

    /**
     * Store all of the events in the specified ArrayList.
     *
     * @param events The ArrayList of <code>DynamicDataFilterEvent</code>
     * objects.
     *
     * @exception DStoreException Thrown if the events could not be stored due to
     * a connection or write error.
     */
    public void storeEvents(ArrayList<DynamicDataFilterEvent> events) throws DStoreException {
        for (DynamicDataFilterEvent event : events) { storeEvent(event); }
    }

    /**
     * Stores the specified event and returns its associated
     * index.
     *
     * @param event The event to store.
     * @return The index associated with the stored event.  This index
     * will be used to retrieve the same event during reading.
     * 
     * @exception DStoreException Thrown if the event could not be stored due to
     * a connection or write error.
     */
    public Long storeEvent(DynamicDataFilterEvent event) throws DStoreException {
        FilterFileStorage fStorage = fStorages.get(((DynamicDataFilter)event.getSource()).getName());
        // The returned value packs the file index and the event's position, as built in addEvent.
        return new Long(fStorage.addEvent(event));
    }

    /**
     * This notifies the <code>EventStoreManager</code> that
     * the correlate is finished storing measurements, and
     * closes the storage.
     *
     * @exception DStoreException Thrown if a disconnect error
     * occurs.
     */
    public void stopWritingEvents() throws DStoreException {
        // Closing flushes each storage's buffered points and writes its final event count into the
        // header.
        close();
    }

    /**
     * Gets the number of events store in the specified
     * filter storage.
     *
     * @param filterName The name of the data filter to
     * get the event count for.
     * @exception DStoreException Thrown if an error occurs
     * retrieving the event count.
     */
    public int getNumEvents(String filterName) throws DStoreException {
		FilterFileStorage fStorage = fStorages.get(filterName);
        boolean closingRequired = false;
		// A closed storage is opened just long enough to read the count from its header. A file
		// that cannot be opened counts as 0 events.
		if (!fStorage.isOpen()) {
            try {
			    fStorage.open(Mode.READING);
                closingRequired = true;
            }
            catch (Throwable t) { return 0; }
        }
		// While writing, this count covers only flushed points, not those still in the buffer.
		try { return fStorage.getNumEvents(); }
        finally { if (closingRequired) fStorage.close(); }
    }

    /**
     * Open this <code>EventStoreManager</code> instance in read mode.
     *
     * @param filterName The storage name of the data filter
     * to read results for.
     * @exception DStoreException Thrown if the filter store is already open in write mode,
     * or a connection error exists.  Another exception that could be
     * thrown is if the correlation model associated with this 
     * store does not have a filter with the specified filter
     * <code>name</code>, and this exception would be a 
     * <code>DataStoreInconsistencyException</code>.
     */
    public void startReadingEvents(String filterName) throws DStoreException {
		FilterFileStorage fStorage = fStorages.get(filterName);
        if (fStorage == null) throw new DataStoreInconsistencyException(this,
                        "Unknown data filter :  "+filterName);
        if (fStorage.isOpen()) throw new DataStoreBusyException(this,
                        "Event store already open for reading");
        fStorage.open(Mode.READING);
        // getNextEvent, getEventBlock and isEndOfEvents all act on the storage named here, so they
        // are only valid between this call and stopReadingEvents.
        nextFilterName = filterName;
    }

    /**
     * Get the next <code>DynamicDataFilterEvent</code>
     * from the underlying storage.
     *
     * @exception DStoreException Thrown if the data filter event
     * cannot be retrieved due to an error.
     */
    public DynamicDataFilterEvent getNextEvent() throws DStoreException {
		FilterFileStorage fStorage = fStorages.get(nextFilterName);
        return fStorage.getNextFilterEvent();
    }

    /**
     * Get a block of <code>DynamicDataFilterEvent</code>
     * objects from the underlying storage.
     *
	 * @param startIndex The start index of the first <code>DynamicDataFilterEvent</code>
	 * to return.
	 * @param stopIndex The stop index of the last <code>DynamicDataFilterEvent</code>
	 * to return.
     * @exception DStoreException Thrown if the filter events
     * cannot be retrieved due to an error.
     */
    public ArrayList<DynamicDataFilterEvent> getEventBlock(int startIndex,
			int stopIndex) throws DStoreException {
		FilterFileStorage fStorage = fStorages.get(nextFilterName);
        // Both bounds are inclusive, so 10 to 19 returns 10 events. Slots past the last stored
        // event hold null.
        fStorage.seek(startIndex);
		ArrayList<DynamicDataFilterEvent> filterEvents = new ArrayList<DynamicDataFilterEvent>();
		for (int i = startIndex; i <= stopIndex; i++)
			filterEvents.add(fStorage.getNextFilterEvent());
		return filterEvents;
    }

    /**
     * A convenience API that returns <code>true</code>
     * if the last event that can be retrieved from the
     * underlying storage has been retrieved.  Return
     * <code>false</code>, otherwise.
     *
     * @exception DStoreException Thrown if the validity of
     * the current event cannot be retrieved due to an error.
     */
    public boolean isEndOfEvents() throws DStoreException {
		FilterFileStorage fStorage = fStorages.get(nextFilterName);
        return fStorage.allEventsRead();
    }

    /**
     * Stop reading events from this 
     * <code>DynamicDataFilterEventStorage</code>.  This
     * means that no more events will be reserved from 
     * this storage until a 
     * <code>startReadingEvents(...)</code> API is called
     * again.
     * 
     * @exception DStoreException Thrown if an error occurs while
     * ending the event reading.
     */
    public void stopReadingEvents() throws DStoreException {
        // Only the storage being read is closed.
        if (nextFilterName != null) {
			FilterFileStorage fStorage = fStorages.get(nextFilterName);
            fStorage.close(); nextFilterName = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void deleteEvents() throws DStoreException {
        FilterFileStorage fStorage;
        for (String filterKey : fStorages.keySet()) {
			fStorage = fStorages.get(filterKey);
            // Each storage must already be closed, or delete throws DataStoreBusyException.
            fStorage.delete();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws DStoreException {
        FilterFileStorage fStorage;
        for (String filterKey : fStorages.keySet()) {
			fStorage = fStorages.get(filterKey);
            fStorage.close();
        }
        if (nextFilterName != null) nextFilterName = null;
    }

    /**
     * {@inheritDoc}
     */
    public void flush() throws DStoreException { }

	/**
	 * File-based storage of the events of a single data filter.
	 */
	public final class FilterFileStorage {

		/**
		 * The transient variable is used to store the number of events that have been
		 * read by the reader.
		 */
		private transient int numEventsRead = 0;

		/**
		 * The transient variable is used as a buffer block allowing for quick
		 * writing, rather than writing individual events to disk during filter execution.
		 */
		private transient FilterEventPoint[] blockedPts = null;

		/**
		 * The transient variable is used as the number of buffered
		 * event points that exist.
		 */
		private transient int numBlockedPts;

		/**
		 * The transient variable is used as the buffer position of the next event point to read.
		 */
		private transient int blockReadPos;

		/**
		 * The blocking size is the number of associated filter event points buffered
		 * before they are written to disk.
		 */
		private transient int blockingSize = 1000;

		/**
		 * Filter manager associated with the storage.
		 */
		private DynamicDataFilter filter;

        /**
         * Name of the dataSet for which this filter is associated.
         */
        private String dataSetName;

        /**
         * The entry file.
         */
        private File file;

        /**
         * The filter index.
         */
        private transient int fileIndex;

		/**
		 * Number of filter events.
		 */
		private transient int numEvents;

		/**
		 * The byte offset of the events within the event file.
		 */
		private transient long eventOffset;

		/**
		 * A reference to the location currently being read from within the file.
		 */
		private transient RandomAccessFile randAccess;

		/**
		 * The current IO mode.
		 */
		private transient Mode mode;
	
		/**
		 * Creates a new instance of <code>FilterFileStorage</code>.
		 *
		 * @param filterIn The data filter manager associated with this storage.
         * @param dataSetNameIn The data set associated with this filter storage.
		 * @throws DStoreException Thrown if an error occurs.
		 */
		public FilterFileStorage(DynamicDataFilter filterIn, String dataSetNameIn)
							throws DStoreException {
			filter = filterIn;
            dataSetName = dataSetNameIn;
            // fileIndex is still 0 here, so the initial file name carries index 0. open(WRITING)
            // on a new file takes a fresh index from the info file but keeps this name.
            updatePaths(false);
		}

        /**
         * Gets a filter storage directory based on the specified underlying
         * storage directory, and checks to see if its 'historical' versions exist.
         *
         * @param sDir The storage dir.
         * @return Either the historical storage directory, or the internal storage 
         * directory.
         */
        private File getStorageDir(File sDir) {
            // A hist<modelIdentifier> directory, as made by FILEModelHistory.saveProject, takes
            // precedence over sDir whenever it exists.
            File fileTmp = new File(stoDir,"hist"+modelIdentifier);
            if (fileTmp.exists()) { return fileTmp; }
			else { return sDir; }
        }

		/**
		 * Gets the associated <code>DynamicDataFilter</code> manager.
		 *
		 * @return Gets the associated filter manager.
		 */
		public DynamicDataFilter getFilterManager() { return filter; }

		/**
         * @return the file index associated with this storage.
		 */
		public long getFileIndex() { return fileIndex; }

        /**
         * Updates the current file paths.
         *
         * @param renaming <code>true</code> if the files are to be renamed,
         * if their paths have changed, Passing in <code>false</code> will cause files
         * not to be renamed.
         * @throws DStoreException Thrown if a connection error occurs while the
         * file path for the storage is updated.
         */
        public void updatePaths(boolean renaming) throws DStoreException {
            // Model M, phase P, filter F, data set D and index 0 give M_P_F_D_0_dfevent.sto.
            File fileTmp = new File(getStorageDir(stoDir),corrModel.getName()+"_"+
                phase.getName()+"_"+filter.getName()+"_"+dataSetName+"_"+fileIndex+
                "_dfevent"+".sto");
            // The first call only sets the path. Later calls move the file when the path has
            // changed.
            if ((file == null) || file.getName().equals("")) { file = fileTmp; }
            else if (!file.equals(fileTmp)) {
                if (renaming) {
                    try {
                        File currFile = file.getCanonicalFile();
                        // Only an existing regular file is moved. Otherwise the storage is just
                        // repointed.
                        if (currFile.exists() && currFile.isFile()) {
                            if (!currFile.renameTo(fileTmp.getCanonicalFile())) throw new java.io.IOException(
                                    "Unable to rename "+currFile);
                        }
                    }
                    catch (java.io.IOException ioe) { throw new ConnectException(this,
                                    "Unable to update file paths for file based data filter event store",ioe); }
                }
                file = fileTmp;
            }
        }

		/**
		 * Create and open the filter file storage for read or write.
		 *
		 * @param modeIn The mode to open the file storage for.
		 * @throws DStoreException Thrown if there is a input/output error during
		 * file creation or opening.
		 */
	 	public void open(Mode modeIn) throws DStoreException {
			// File layout: an int file index (bytes 0-3), an int input signal count (4-7), an int
			// event count (8-11), then one 8-byte time per event from byte 12.
			mode = modeIn;
			try {
				switch (mode) {
				case WRITING: {
					// An existing file keeps its stored index. The header is then rewritten from
					// byte 4 and the count restarts at 0, so new events overwrite the old ones
					// from the first slot. The file is not truncated.
					if (file.exists()) { randAccess = new RandomAccessFile(file, "rw"); fileIndex = randAccess.readInt(); }
					else {
						fileIndex = -1;
						// Figure out the index of the file to write and create one if needed
						RandomAccessFile infoAccess = null;
						try {
							int maxFileIndex = -1;
							// The info file holds the highest file index handed out in this
							// filestore directory, shared by every filter. With 4 stored, this
							// file gets 5 and 5 is written back. With no info file, the first
							// index is 0.
							File infoFile = new File(stoDir, "gobal_filter_info.sto");
							if (infoFile.exists()) {
								infoAccess = new RandomAccessFile(infoFile, "rw");
								maxFileIndex = infoAccess.readInt();
							}
							else infoAccess = new RandomAccessFile(infoFile, "rw");
							fileIndex = maxFileIndex + 1;
							maxFileIndex = fileIndex;
							// readInt moved the pointer to byte 4, so seek back before overwriting
							// the counter.
							infoAccess.seek(0); infoAccess.writeInt(maxFileIndex);
						}
						finally {
							if (infoAccess != null) { infoAccess.close(); infoAccess = null; }
						}
						// Open the raw data format file
						randAccess = new RandomAccessFile(file, "rw");
						randAccess.writeInt(fileIndex);
					}
					// The signal count is stored so that reading can detect a filter whose inputs
					// have changed.
					randAccess.writeInt(filter.getInputSignals().size());
					// eventOffset (byte 8) is kept so that close can return to it and write the
					// final count.
					eventOffset = randAccess.getFilePointer(); numEvents = 0;
					randAccess.writeInt(numEvents);
				} break;
				case READING: {
					randAccess = new RandomAccessFile(file, "r"); fileIndex = randAccess.readInt();
					int numVals = randAccess.readInt();
					if (numVals != filter.getInputSignals().size()) { discardAccess(); throw new DataStoreInconsistencyException(this,
							"Invalid number of values:  "+numVals); }
					// This is the count written by close, so a file never closed after writing
					// reports 0.
					eventOffset = randAccess.getFilePointer(); numEvents = randAccess.readInt();
					numEventsRead = 0;					
				} break;
				}
			} catch (java.io.FileNotFoundException fnfe) { throw new ConnectException(this, fnfe); }
			catch (java.io.UnsupportedEncodingException use) {
				// UnsupportedEncodingException is an IOException. Both map to ReadException when
				// reading and to WriteException otherwise.
				switch (mode) { case READING: throw new ReadException(this, use); default: throw new WriteException(this, use); }
			} catch (java.io.IOException ioe) {
				discardAccess();
				switch (mode) { case READING: throw new ReadException(this, ioe); default: throw new WriteException(this, ioe); }
			}
			// Any points buffered in a previous session are discarded.
			resetBlocks();
		}

		/**
		 * Clears the event point buffer.
		 */
		private void resetBlocks() { numBlockedPts = 0; blockedPts = null; }

		/**
		 * Closes the file handle without writing, after a failed open.
		 */
		private void discardAccess() {
			try { if (randAccess != null) randAccess.close(); } catch (java.io.IOException e) { }
			randAccess = null;
		}

		/**
		 * Add a <code>DynamicDataFilterEvent</code> instance to the file storage.
		 *
		 * @param event An event to add.
         * @return The event index.
		 * @throws DStoreException Thrown if there is a input/output error during
		 * adding the event.
		 */
		public long addEvent(DynamicDataFilterEvent event) throws DStoreException {
			if (blockedPts == null) { 
				blockedPts = new FilterEventPoint[blockingSize];
				numBlockedPts = 0;
			}
			FilterEventPoint pt = new FilterEventPoint(event.getTime());
			blockedPts[numBlockedPts] = pt;	numBlockedPts++;
            // The identifier puts the file index in the high 32 bits and the event's one-based
            // position in the low 32 bits. File 2 with 1000 points flushed and 499 buffered gives
            // the new event (2 << 32) | 1500 = 8589936092.
            long eventIdentifier = (((long)fileIndex) << (long)32) | (numEvents+numBlockedPts);
			// A full buffer is written at once, so at most blockingSize points are held in memory.
			if (numBlockedPts == blockingSize) { writeBlockData(); }
            return eventIdentifier;
		}

		/**
		 * Once the block ready point size is reached, output the data to disk.
		 *
		 * @throws DStoreException Thrown if there is a input/output error during
		 * writing of an event point.
		 */
		private void writeBlockData() throws DStoreException {
			try {
				// write time data
				for (int i = 0; i < numBlockedPts; i++) {
					// numEvents grows with each point actually written, so it matches the times on
					// disk.
					randAccess.writeLong(blockedPts[i].time); numEvents++;
				} 
			} catch (java.io.IOException ioe) { throw new WriteException(this, ioe); }
			numBlockedPts = 0;

		}

		/**
		 * Get the <code>DynamicDataFilterEvent</code> object contained in the file
		 * storage.
		 * 
		 * @return A data filter event.
		 * @throws DStoreException Thrown if there is a input/output error during
		 * retrieval of the event point.
		 */
		 public DynamicDataFilterEvent getNextFilterEvent() throws DStoreException {
			FilterEventPoint pt = null;
			// The buffer is refilled only when it is empty, reading up to blockingSize times in
			// one pass.
			if (numBlockedPts < 1) {
				if (blockedPts == null) { 
					blockedPts = new FilterEventPoint[blockingSize];
					numBlockedPts = 0;
				}
				blockReadPos = 0;
				try {
					// fill the buffer with as many events as can be read
					while (numBlockedPts < blockingSize && numEventsRead + numBlockedPts < numEvents) {
						// Reading stops at numEvents or end of file. A short final block is
						// kept, and null is returned only when nothing at all was read.
						blockedPts[numBlockedPts] = new FilterEventPoint(randAccess.readLong());
						numBlockedPts++;
					}
				} catch (java.io.EOFException e) { if (numBlockedPts < 1) return null; } // can't fill block 
					catch (java.io.IOException ioe) { throw new ReadException(this, ioe); }
				if (numBlockedPts < 1) return null;
			}
			// numEventsRead counts the events handed out and is compared with numEvents by
			// allEventsRead.
			numEventsRead++;
			numBlockedPts--;
			pt = blockedPts[blockReadPos++];
			// make the DataFilterEvent to return
			DynamicDataFilterEvent filterEvent = new DynamicDataFilterEvent();
			filterEvent.setTime(new Long(pt.time));
			filterEvent.setSource(filter);
			return filterEvent;
		 }

		/**
		 * @return Gets the <code>open</code> status of this file storage.  Storage
		 * is opened by calling the <code>open(...)</code> API.
		 */
		public boolean isOpen() { return randAccess != null; }

		/**
		 * Gets the number of events within the file.
		 *
		 * @return The number of events contained within the file storage.
		 * @throws DStoreException Thrown if there is an error during retrieval
		 * of the number of events.
		 */
		public int getNumEvents() throws DStoreException { return numEvents; }

		/**
		 * Moves the read or write position to the specified index.
		 *
		 * @param eventIndex The index to move to.
		 * @throws DStoreException Thrown if there is an error changing the progress of
		 * the read/write operations.
		 */
		public void seek(int eventIndex) throws DStoreException {
			try {
				// Point to the proper raw data
				randAccess.seek(eventOffset + ((32 + eventIndex * 64) / 8));
			} catch (java.io.IOException ioe) { throw new ReadException(this, ioe); }
			// When reading, the read counter jumps to eventIndex so that allEventsRead stays in
			// step.
			if (mode == Mode.WRITING) { writeBlockData(); }
			else { numEventsRead = eventIndex; }
			// The buffer is dropped so that the next read refills from the new position.
			resetBlocks();
		}

		/**
		 * Closes the file storage.
		 * 
		 * @throws DStoreException Thrown if a disconnect error occurs.
		 */
		public void close() throws DStoreException {
			if (randAccess != null) {
				IOException tryException = null;
				try {
					if (mode == Mode.WRITING) {
						// Buffered points are written first, then the count is stored back at
						// eventOffset. This is the only place the header count is updated.
						writeBlockData(); randAccess.seek(eventOffset); randAccess.writeInt(numEvents);
					}
				} catch (java.io.IOException tryEx) { tryException = tryEx; }
				finally {
					try { randAccess.close(); }
					catch (java.io.IOException ioe) {
						// An earlier write failure is kept as the cause of the close failure.
						if (tryException != null) ioe.initCause(tryException);
						throw new DisconnectException(this, ioe);
					}
					// This is reached only when closing the file succeeds. isOpen turns false
					// here.
					randAccess = null;
				}
				// A write failure is reported only after the file has been closed.
				if (tryException != null) throw new DisconnectException(this, tryException);
			}
		}

		/**
		 * Deletes the file storage.
		 * 
		 * @throws DStoreException Thrown if an error occurs while removing the storage.
		 */
		public void delete() throws DStoreException {
			if (isOpen()) throw new DataStoreBusyException(this,
							"Cannot delete storage still in use");
			try {
				File currFile = file.getCanonicalFile();
				if (currFile.exists() && currFile.isFile()) {
					currFile.delete();
				}
			}
			catch (java.io.IOException ioe) { throw new DataStoreInconsistencyException(this,ioe); }
		}

		/**
		 * Returns <code>true</code> only if all events that exist in this
		 * storage have been read.  Return <code>false</code>, otherwise.
		 */
		public boolean allEventsRead() {
			return ((numEvents == numEventsRead) ? true : false);
		}

		/**
		 * The event point which is stored is the minimum amount of data that 
		 * is ready for each event within a data filter manager. 
		 */
		class FilterEventPoint {

			/**
			 * The time value for the corresponding event point.
			 */
			public long time;

			/** 
			 * Constructor which creates a new instance. 
			 *
			 * @param timeIn The event's corresponding time.
			 */
			public FilterEventPoint(long timeIn) {
				time = timeIn;
			}

			/**
			 * Sets the time.
			 * 
			 * @param timeIn The event time.
			 */
			public void setTime(long timeIn) {
				time = timeIn;
			}

			/**
			 * @return Gets the time.
			 */
			public long getTime() { return time; }
		}
	}
}
