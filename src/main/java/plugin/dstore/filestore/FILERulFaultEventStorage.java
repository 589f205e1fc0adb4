/*
 * Stores fault events for each enabled RUL fault detector in its own binary .sto file, using a map
 * keyed by detector name, and replays them merged with that detector's input signal. Writing runs
 * startWritingEvents, then storeEvent for each event (routed by the name of the event's source
 * into a buffer of up to 1000 records), then stopWritingEvents, which flushes the buffers and
 * writes each file's event count. Reading handles one detector at a time. startReadingEvents opens
 * its file and a FILEPrognosticsDataStorage for its input signal, and getNextEvent returns the
 * stored events with a synthetic event inserted for every signal point that falls strictly between
 * two stored ones. stopReadingEvents releases both, and getNumEvents counts that same merged
 * stream without building the events.
 */
package plugin.dstore.filestore;

import com.solralia.core.FaultDetector;
import com.solralia.core.FaultEvent;
import com.solralia.core.MState;
import com.solralia.core.ProjectFileCreatable;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.ConnectException;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStoreBusyException;
import com.solralia.core.datastore.DataStoreInconsistencyException;
import com.solralia.core.datastore.DisconnectException;
import com.solralia.core.datastore.RULFaultEventStorage;
import com.solralia.core.datastore.ReadException;
import com.solralia.core.datastore.WriteException;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class FILERulFaultEventStorage implements RULFaultEventStorage, ProjectFileCreatable {

	public static enum Mode {
		WRITING, READING
	};

	/**
	 * Events already built by getNextEvent but not yet returned; drained first on each call,
	 * replaced by a new list in startReadingEvents and set to null by stopReadingEvents.
	 */
	transient private ArrayList<FaultEvent> intermediateEvents = new ArrayList<FaultEvent>();

	private ProjectTraversal project;
	private String dataSetName;
	private File modelDir, stoDir;
	private long modelIdentifier;
	/**
	 * Built once in the constructor from the detectors enabled at that time, so a detector enabled
	 * later has no entry and lookups for it yield null.
	 */
	private HashMap<String, RULEventFileStorage> fStorages;

	/**
	 * Name of the detector being read; getNextEvent, getEventBlock and isEndOfEvents use it to
	 * pick the file, and it is null outside a reading session.
	 */
	transient private String nextFaultDetName;
	transient private FILEPrognosticsDataStorage sigDataStore;
	/**
	 * Last stored (not synthetic) event; synthetic events are generated only for signal points
	 * after its time.
	 */
	transient private FaultEvent lastEvent;

	public FILERulFaultEventStorage() {
		super();
	}

	public FILERulFaultEventStorage(ProjectTraversal modelIn, String dataSetNameIn, File modelDirIn,
			long modelIdentifierIn) throws DStoreException {
		super();
		project = modelIn;
		dataSetName = dataSetNameIn;
		modelDir = modelDirIn;
		// Files live in a 'filestore' subdirectory of the project directory; a null directory
		// leaves stoDir null.
		stoDir = modelDir != null ? new File(modelDir, "filestore") : null;
		modelIdentifier = modelIdentifierIn;

		fStorages = new HashMap<String, RULEventFileStorage>();
		for (FaultDetector faultDet : project.traverseEnabledRULFaultDetectors()) {
			RULEventFileStorage dStorage = new RULEventFileStorage(faultDet, dataSetName);
			fStorages.put(faultDet.getName(), dStorage);
		}
	}

	/**
	 * Moves every event file to the new directory; a failure for one file is discarded and the
	 * loop goes on with the next.
	 */
	@Override
	public void setProjectFileDirectory(File modelDirIn) {
		modelDir = modelDirIn;
		stoDir = modelDir != null ? new File(modelDir, "filestore") : null;
		for (String fkey : fStorages.keySet()) {
			RULEventFileStorage fStorage = fStorages.get(fkey);
			try {
				fStorage.updatePaths(true);
			} catch (Throwable t) {
			}
		}
	}

	@Override
	public long getProjectIdentifier() {
		return modelIdentifier;
	}

	//------------------------
	// Write fault events
	//------------------------

	@Override
	public void startWritingEvents() throws DStoreException {
		// Opening for writing truncates each file; if a store is found already open, the stores
		// visited before it in the loop stay open for writing.
		for (String fkey : fStorages.keySet()) {
			RULEventFileStorage fStorage = fStorages.get(fkey);
			if(fStorage.isOpen())
				throw new DataStoreBusyException(this, "Event store already open for reading");
			fStorage.open(Mode.WRITING);
		}
	}

	/**
	 * The event source must be a FaultDetector; records reach disk only when a block of 1000 fills
	 * or at close.
	 */
	@Override
	public void storeEvent(FaultEvent event) throws DStoreException {
		RULEventFileStorage fStorage = fStorages.get(((FaultDetector)event.getSource()).getName());
		fStorage.addEvent(event);
	}

	@Override
	public void stopWritingEvents() throws DStoreException {
		// close flushes the buffered records and rewrites the event count in each file header.
		close();
	}

	/**
	 * Counts the events that getNextEvent would deliver. Example: stored events at times 10 and 40
	 * with signal points 5, 10, 20, 30, 40, 50 give 1 (event 10) + 2 (points 20, 30) + 1 (event
	 * 40) + 1 (point 50) = 5.
	 */
	@Override
	public int getNumEvents(String faultDetName) throws DStoreException {
		RULEventFileStorage fStorage = fStorages.get(faultDetName);
		boolean closingRequired = false;
		// A file that cannot be opened counts as zero events. A file opened here is closed in the
		// finally block; one already open is rewound and left open.
		if(!fStorage.isOpen()) {
			try {
				fStorage.open(Mode.READING);
				closingRequired = true;
			} catch (Throwable t) {
				return 0;
			}
		}
		fStorage.seek(0);
		int numEvents = 0;
		FILEPrognosticsDataStorage sigStore = null;
		try {
			sigStore = new FILEPrognosticsDataStorage(project, dataSetName, modelDir, modelIdentifier);
			String fdInputSignal = "";
			for (FaultDetector fd : project.traverseEnabledRULFaultDetectors())
				if (fd.getName().equals(faultDetName)) {
					fdInputSignal = fd.getInputSignal().getName();
					break;
				}
			// Only a null signal name throws; when no enabled detector matches, the name stays
			// empty.
			if (!(fdInputSignal != null))
				throw new DataStoreInconsistencyException(this, "Unknown fault detector input signal:  " + fdInputSignal);

			ArrayList<String> sigNames = new ArrayList<String>();
			sigNames.add(fdInputSignal);
			sigNames.trimToSize();
			sigStore.startReadingData(sigNames);
			FaultEvent lev = null, ev = null;
			// The first event only sets lev; signal points at or before its time are read later
			// and skipped.
			while (true) {
				ev = fStorage.getNextFaultEvent();
				if(lev != null) {
					DataPoint pt = null;
					while (!sigStore.isEndOfData()) {
						pt = sigStore.getNext();
						// The point that reaches ev's time ends the inner loop and is consumed
						// uncounted; once ev is null, every remaining point is counted.
						if (pt.getTime() > lev.getTime() &&
								(ev == null || pt.getTime() < ev.getTime()))
							numEvents++;
						if (ev != null && pt.getTime() >= ev.getTime())
							break;
					}
					if (ev != null) {
						lev = ev;
						numEvents++;
					}
					if (ev == null)
						break;
				} else if(ev != null) {
					lev = ev;
					numEvents++;
				} else {
					break;
				}
			}
			sigStore.stopReadingData();
			// Nulling sigStore keeps the finally block from closing it a second time.
			sigStore = null;
		} finally {
			try {
				if(sigStore != null)
					sigStore.close();
			} finally {
				if(closingRequired)
					fStorage.close();
			}
		}
		return numEvents;
	}

	//------------------------
	// Read fault events
	//------------------------

	@Override
	public void startReadingEvents(String faultDetName) throws DStoreException {
		// Restarting the detector already being read rewinds both the signal store and the event
		// file instead of reopening them.
		RULEventFileStorage fStorage = fStorages.get(faultDetName);
		if(fStorage == null)
			throw new DataStoreInconsistencyException(this, "Unknown fault detector:  " + faultDetName);
		boolean alreadyOpen = false;
		if(fStorage.isOpen()) {
			alreadyOpen = true;
			// An open file that is not being read under this name, such as one open for writing,
			// is reported as busy.
			if (!faultDetName.equals(nextFaultDetName))
				throw new DataStoreBusyException(this, "Event store already open for reading");
		}
		if(!alreadyOpen) {
			sigDataStore = new FILEPrognosticsDataStorage(project, dataSetName, modelDir, modelIdentifier);
			String fdInputSignal = "";
			for (FaultDetector fd : project.traverseEnabledRULFaultDetectors())
				if (fd.getName().equals(faultDetName)) {
					fdInputSignal = fd.getInputSignal().getName();
					break;
				}
			if (!(fdInputSignal != null))
				throw new DataStoreInconsistencyException(this, "Unknown fault detector input signal:  " + fdInputSignal);

			ArrayList<String> sigNames = new ArrayList<String>();
			sigNames.add(fdInputSignal);
			sigNames.trimToSize();
			sigDataStore.startReadingData(sigNames);
			
			fStorage.open(Mode.READING);
			nextFaultDetName = faultDetName;
		} else {
			sigDataStore.reset();
			fStorage.seek(0);
		}
		// With lastEvent cleared, the next getNextEvent returns the first stored event without
		// scanning signal points.
		lastEvent = null;
		intermediateEvents = new ArrayList<FaultEvent>();
	}

	@Override
	public FaultEvent getNextEvent() throws DStoreException {
		// Queued events from an earlier scan are handed out one per call before the file is read
		// again.
		if(intermediateEvents != null && !intermediateEvents.isEmpty())
			return intermediateEvents.remove(0);
		RULEventFileStorage fStorage = fStorages.get(nextFaultDetName);
		FaultEvent ev = fStorage.getNextFaultEvent(), ev2 = null;
		if(lastEvent != null) {
			DataPoint pt = null;
			// The first synthetic event after a stored event keeps that event's previous state.
			// Later ones use the current state for both, so only the first shows the transition.
			boolean stateChange = true;
			while (!sigDataStore.isEndOfData()) {
				pt = sigDataStore.getNext();
				if (pt.getTime() > lastEvent.getTime() &&
						(ev == null || pt.getTime() < ev.getTime())) {
					// Synthetic events carry only their time and states; no source or detector
					// name is set.
					ev2 = new FaultEvent();
					ev2.setTime(pt.getTime());
					ev2.setCurrState(lastEvent.getCurrState());
					ev2.setPrevState(stateChange?lastEvent.getPrevState():lastEvent.getCurrState());
					stateChange = false;
					intermediateEvents.add(ev2);
				}
				if (ev != null && pt.getTime() >= ev.getTime())
					break;
			}
			// The stored event is queued after the synthetic ones to keep time order, and it
			// becomes the reference for the next scan.
			if (ev != null) {
				lastEvent = ev;
				intermediateEvents.add(ev);
			}
			if (!intermediateEvents.isEmpty())
				return intermediateEvents.remove(0);
			else
				return null;
		} else if(ev != null) {
			// Signal points up to this first event's time are read and skipped on the next call.
			lastEvent = ev;
			return lastEvent;
		} else {
			return null;
		}
	}

	/**
	 * Indexes are positions in the merged stream, start inclusive and stop exclusive, and each
	 * call starts over from the beginning. A session started by startReadingEvents must be active,
	 * because its detector name is reused. Example: start 2, stop 5 skips two events and returns
	 * up to three.
	 */
	@Override
	public ArrayList<FaultEvent> getEventBlock(int startIndex, int stopIndex) throws DStoreException {
		ArrayList<FaultEvent> faultEvents = new ArrayList<FaultEvent>();
		startReadingEvents(nextFaultDetName);
		int eventsRead = 0;
		while(eventsRead < startIndex) {
			getNextEvent();
			eventsRead++;
		}
		while(!isEndOfEvents() && eventsRead < stopIndex) {
			faultEvents.add(getNextEvent());
			eventsRead++;
		}
		return faultEvents;
	}

	@Override
	public boolean isEndOfEvents() throws DStoreException {
		RULEventFileStorage fStorage = fStorages.get(nextFaultDetName);
		// Requires that no queued events remain, that the consumed record count equals the header
		// count, and that the signal data is exhausted.
		return (intermediateEvents == null || intermediateEvents.isEmpty()) && fStorage.allEventsRead() && sigDataStore.isEndOfData();
	}

	@Override
	public void stopReadingEvents() throws DStoreException {
		// Does nothing unless a detector is being read.
		if(nextFaultDetName != null) {
			RULEventFileStorage fStorage = fStorages.get(nextFaultDetName);
			fStorage.close();
			nextFaultDetName = null;
			intermediateEvents = null;
			lastEvent = null;
			sigDataStore.close();
			sigDataStore = null;
		}
	}

	//------------------------
	// Housekeeping
	//------------------------

	@Override
	public void close() throws DStoreException {
		// Ends both writing and reading sessions, because every file store is closed.
		for (String fkey : fStorages.keySet()) {
			RULEventFileStorage fStorage = fStorages.get(fkey);
			fStorage.close();
		}
		if(sigDataStore != null)
			sigDataStore.close();
		if(nextFaultDetName != null)
			nextFaultDetName = null;
	}

	/**
	 * Buffered records reach disk only when a block fills, on a seek in writing mode, or on close.
	 */
	@Override
	public void flush() throws DStoreException {
	}

	/**
	 * Stops with a busy exception at the first store still open; files of the stores visited
	 * before it are already deleted.
	 */
	@Override
	public void deleteEvents() throws DStoreException {
		for (String fkey : fStorages.keySet()) {
			RULEventFileStorage fStorage = fStorages.get(fkey);
			fStorage.delete();
		}
	}

	//-------------------------------
	// Inner class : RULEventFileStorage
	//-------------------------------

	public final class RULEventFileStorage {

		/**
		 * Charset used to decode the padded state names in the file header.
		 */
		private static final String CHAR_SET_NAME = "UTF-8";

		/**
		 * Records consumed since open or seek; allEventsRead compares this with numEvents.
		 */
		private transient int numEventsRead = 0;
		private transient FaultEventPoint[] blockedPts = null;
		/**
		 * Holds up to blockingSize records as a write buffer or a read-ahead buffer. numBlockedPts
		 * is the number pending, and blockIndx is the next one handed out when reading.
		 */
		private transient int numBlockedPts, blockingSize = 1000, blockIndx = 0;

		private FaultDetector faultDet;
		private String dataSetName;
		private File file;

		//Instance specific variables
		private transient int maxStrgLen;
		/**
		 * Read from the header when reading; counted up for each record written when writing.
		 */
		private transient int numEvents;
		/**
		 * File position of the event count; the records start 4 bytes after it.
		 */
		private transient long eventOffset;
		private transient RandomAccessFile randAccess;
		private transient Mode mode;

		public RULEventFileStorage(FaultDetector faultDetIn, String dataSetNameIn) throws DStoreException {
			faultDet = faultDetIn;
			dataSetName = dataSetNameIn;
			updatePaths(false);
		}

		public FaultDetector getFaultDet() {
			return faultDet;
		}

		/**
		 * Returns the converted storage directory ('hist[id]') if it exists, otherwise sDir.
		 */
		private File getStorageDir(File sDir) {
			File fileTmp = new File(FILERulFaultEventStorage.this.stoDir, "hist" + FILERulFaultEventStorage.this.modelIdentifier);
			if (fileTmp.exists())
				return fileTmp;
			else
				return sDir;
		}

		public void updatePaths(boolean renaming) throws DStoreException {
			// The name is <detector>_<dataset>_rulevent.sto. The first call only records it. Later
			// calls with renaming move an existing file there and throw ConnectException if the
			// move fails; a missing file is not an error.
			File fileTmp = new File(getStorageDir(stoDir), faultDet.getName() + "_" + dataSetName + "_rulevent" + ".sto");
			if(file != null && !file.getName().equals("")) {
				if(!file.equals(fileTmp)) {
					if(renaming) {
						try {
							File currFile = file.getCanonicalFile();
							if(currFile.exists() && currFile.isFile()
									&& !currFile.renameTo(fileTmp.getCanonicalFile()))
								throw new IOException("Unable to move " + currFile + " to " + fileTmp);
						} catch (IOException ioe) {
							throw new ConnectException(this, "Unable to update file paths for file based decision event store", ioe);
						}
					}
					file = fileTmp;
				}
			} else
				file = fileTmp;
		}

		/**
		 * Writing truncates the file and writes the header: state count, padded name length, each
		 * state name padded to that length, then an event count of 0 that close overwrites.
		 * Reading requires the count and the names to match the detector's current states.
		 */
		public void open(final Mode modeIn) throws DStoreException {
			mode = modeIn;
			ArrayList<String> stateNames = faultDet.getStateNames();
			try {
				switch(mode) {
				case WRITING:
					randAccess = new RandomAccessFile(file, "rw");
					randAccess.setLength(0);
					randAccess.writeInt(stateNames.size());
					maxStrgLen = UserToolkit.getMaxStrgByteLen(stateNames);
					randAccess.writeInt(maxStrgLen);
					for(String stateName : stateNames)
						randAccess.write(UserToolkit.getPaddedStringBytes(stateName, maxStrgLen));
					eventOffset = randAccess.getFilePointer();
					numEvents = 0;
					randAccess.writeInt(numEvents);
					break;
				case READING:
					randAccess = new RandomAccessFile(file, "r");
					int numReadStates = randAccess.readInt();
					if(numReadStates != stateNames.size())
						throw new DataStoreInconsistencyException(this, "Invalid number of states:  " + numReadStates);
					maxStrgLen = randAccess.readInt();
					String readStateName = "";
					byte[] byteData = new byte[maxStrgLen];
					for(String stateName : stateNames) {
						if(randAccess.read(byteData) != -1)
							readStateName = new String(byteData, CHAR_SET_NAME).trim();
						if(!readStateName.equals(stateName))
							throw new DataStoreInconsistencyException(this, "Invalid state name:  " + readStateName);
					}
					eventOffset = randAccess.getFilePointer();
					numEvents = randAccess.readInt();
					numEventsRead = 0;
					break;
				}
			} catch (DataStoreInconsistencyException dsie) {
				close();
				throw dsie;
			} catch (FileNotFoundException fnfe) {
				throw new ConnectException(this, fnfe);
			} catch (UnsupportedEncodingException use) {
				switch(mode) {
				case READING:
					throw new ReadException(this, use);
				default:
					throw new WriteException(this, use);
				}
			} catch (IOException ioe) {
				switch(mode) {
				case READING:
					throw new ReadException(this, ioe);
				default:
					throw new WriteException(this, ioe);
				}
			}
			// Any buffer left from earlier use is dropped, so reads start from the current file
			// position.
			resetBlocks();
		}

		private void resetBlocks() {
			numBlockedPts = 0;
			blockedPts = null;
			blockIndx = 0;
		}

		/**
		 * States are stored as their index in the detector's state names, matched on string form.
		 * A state not in the list is stored as -1 and reads back as UNDECIDED.
		 */
		public void addEvent(FaultEvent event) throws DStoreException {
			if(blockedPts == null) {
				blockedPts = new FaultEventPoint[blockingSize];
				numBlockedPts = 0;
			}
			ArrayList<String> stateNames = faultDet.getStateNames();
			FaultEventPoint pt = new FaultEventPoint(event.getTime(), stateNames.indexOf("" +
					event.getCurrState()), stateNames.indexOf("" + event.getPrevState()));
			blockedPts[numBlockedPts] = pt;
			numBlockedPts++;
			if(numBlockedPts == blockingSize)
				writeBlockData();
		}

		/**
		 * Each record is 16 bytes: long time, int current state index, int previous state index.
		 * The buffer is emptied only after all its records are written.
		 */
		private void writeBlockData() throws DStoreException {
			try {
				for(int i = 0; i < numBlockedPts; i++) {
					randAccess.writeLong(blockedPts[i].time);
					randAccess.writeInt(blockedPts[i].currState);
					randAccess.writeInt(blockedPts[i].prevState);
					numEvents++;
				}
			} catch (IOException ioe) {
				throw new WriteException(this, ioe);
			}
			numBlockedPts = 0;
		}

		/**
		 * Refills the buffer with up to 1000 records when it is empty. A partial block at end of
		 * file is kept, and null is returned when nothing is left. Null is also returned for a
		 * record whose two states are equal, which the outer readers treat as end of events; that
		 * record still counts in numEventsRead.
		 */
		public FaultEvent getNextFaultEvent() throws DStoreException {
			FaultEventPoint pt = null;
			if(numBlockedPts < 1) {
				if(blockedPts == null) {
					blockedPts = new FaultEventPoint[blockingSize];
					numBlockedPts = 0;
				}
				try {
					while(numBlockedPts < blockingSize) {
						blockedPts[numBlockedPts] = new FaultEventPoint(randAccess.readLong(), randAccess.readInt(), randAccess.readInt());
						numBlockedPts++;
					}
					blockIndx = 0;
				} catch (EOFException e) {
					blockIndx = 0;
					if(numBlockedPts < 1)
						return null;
				} catch (IOException ioe) {
					throw new ReadException(this, ioe);
				}
			}
			numEventsRead++;
			pt = blockedPts[blockIndx];
			blockIndx++;
			numBlockedPts--;
			ArrayList<String> stateNames = faultDet.getStateNames();
			MState currState = new MState();
			// Indexes outside the state list, including -1, map to UNDECIDED.
			String currStateName = (stateNames.size() <= pt.currState || pt.currState <= -1?MState.State.UNDECIDED.toString() : stateNames.get(pt.currState));
			if(!currStateName.equals(""))
				currState = new MState(currStateName);
			MState prevState = new MState();
			String prevStateName = (stateNames.size() <= pt.prevState || pt.prevState <= -1?MState.State.UNDECIDED.toString() : stateNames.get(pt.prevState));
			if(!prevStateName.equals(""))
				prevState = new MState(prevStateName);
			if(currState.equals(prevState))
				return null;
			FaultEvent faultEvent = new FaultEvent();
			faultEvent.setTime(new Long(pt.time));
			faultEvent.setSource(faultDet);
			faultEvent.setPrevState(prevState);
			faultEvent.setCurrState(currState);
			faultEvent.setFaultDetName(faultDet.getName());
			return faultEvent;
		}

		public boolean isOpen() {
			return randAccess != null;
		}

		public int getNumEvents() throws DStoreException {
			return numEvents;
		}

		public void seek(final int eventIndex) throws DStoreException {
			// In writing mode the buffered points are written before the seek.
			if(mode == Mode.WRITING)
				writeBlockData();
			// The offset (32 + eventIndex*128)/8 is bits converted to bytes: 4 for the count plus
			// 16 per record. Index 0 lands right after the count, and index 2 lands at eventOffset
			// + 36. The int product overflows from index 16,777,216.
			try {
				randAccess.seek(eventOffset + (32 + eventIndex*2*4*16) / 8);
			} catch (IOException ioe) {
				throw new ReadException(this, ioe);
			}
			// Only reading tracks the consumed count.
			if(mode != Mode.WRITING)
				numEventsRead = eventIndex;
			resetBlocks();
		}

		/**
		 * In writing mode, flushes the buffer and rewrites the header count at eventOffset. The
		 * file is always closed. A close failure carries the earlier failure as its cause and
		 * leaves randAccess set, so isOpen stays true.
		 */
		public void close() throws DStoreException {
			if(randAccess != null) {
				IOException tryException = null;
				try {
					if(mode == Mode.WRITING) {
						writeBlockData();
						randAccess.seek(eventOffset);
						randAccess.writeInt(numEvents);
					}
				} catch(IOException ioe) {
					tryException = ioe;
				} finally {
					try {
						randAccess.close();
					} catch (IOException ioe) {
						if(tryException != null)
							ioe.initCause(tryException);
						throw new DisconnectException(this, ioe);
					}
					randAccess = null;
				}
				if(tryException != null)
					throw new DisconnectException(this, tryException);
			}
		}

		/**
		 * Refuses while open; a missing file is ignored.
		 */
		public void delete() throws DStoreException {
			if(isOpen())
				throw new DataStoreBusyException(this, "Cannot delete storage still in use");
			try {
				File currFile = file.getCanonicalFile();
				if(currFile.exists() && currFile.isFile())
					currFile.delete();
			} catch (IOException ioe) {
				throw new ReadException(this, ioe);
			}
		}

		/**
		 * Meaningful after opening for reading, when numEvents holds the header count.
		 */
		public boolean allEventsRead() {
			return numEvents == numEventsRead;
		}

		/**
		 * In-memory form of one 16-byte record, with state indexes as they are stored on disk.
		 */
		class FaultEventPoint {
			public long time;
			public int currState;
			public int prevState;

			public FaultEventPoint(long timeIn, int currStateIn, int prevStateIn) {
				time = timeIn;
				currState = currStateIn;
				prevState = prevStateIn;
			}

			public void setTime(long timeIn) {
				time = timeIn;
			}

			public long getTime() {
				return time;
			}

			public void setCurrState(int currStateIn) {
				currState = currStateIn;
			}

			public int getCurrState() {
				return currState;
			}

			public void setPrevState(int prevStateIn) {
				prevState = prevStateIn;
			}

			public int getPrevState() {
				return prevState;
			}
		}

	}

}
