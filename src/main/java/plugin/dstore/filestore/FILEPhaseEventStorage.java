package plugin.dstore.filestore;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.MState;
import com.solralia.core.PhaseDeterminer;
import com.solralia.core.PhaseEvent;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectFileCreatable;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.SignalInspector;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.ConnectException;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStoreBusyException;
import com.solralia.core.datastore.DataStoreInconsistencyException;
import com.solralia.core.datastore.DisconnectException;
import com.solralia.core.datastore.PhaseEventStorage;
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
import java.util.logging.Level;

/**
 * FILEPhaseEventStorage provides a file based storage mechanism for a
 * CorrelationModel's phase event history with respect to a given DataSet
 * 
 */
public class FILEPhaseEventStorage implements PhaseEventStorage,
		ProjectFileCreatable {

	/**
	 * Intermediate events in phases where multiple events are fired so as not
	 * to miss any state information the core PredictionModelRun object should
	 * be made aware of
	 */
	private transient ArrayList<PhaseEvent> intermediateEvents = new ArrayList<PhaseEvent>();

	private ProjectTraversal project;

	private CorrelationModelTraversal corrModel;

	/**
	 * The name of the active DataSet to query
	 */
	private String dataSetName;

	/**
	 * Directory where the project model (and hence the phase event store) is
	 * located
	 */
	private File modelDir;

	/**
	 * Directory containing the raw file storage for the project's phase events
	 */
	private File stoDir;

	/**
	 * The identifier of the MyProject the PhasePredictor affiliated with the
	 * PhaseEventStorage references
	 */
	private long modelIdentifier;

	/**
	 * Internal file based storage mechanism for the <code>PhaseEvent</code>
	 * objects
	 */
	private PhaseFileStorage fStorage;

	/**
	 * Internal data storage mechanism for the phase events signal data
	 */
	private transient FILEPhaseDataStorage sigDataStore;

	/**
	 * The last event fetched
	 */
	private transient PhaseEvent lastEvent;

	/**
	 * The internal phase storages used to hold signal data for the various
	 * phases associated with the persisted phase events
	 */
	private HashMap<String, FILEPhaseDataStorage> sigDataStores;

	/**
	 * Mode access modifiers
	 */
	public enum Mode {
		WRITING, READING
	};

	/**
	 * Constructs an initially empty object
	 */
	public FILEPhaseEventStorage() {
	}

	/**
	 * Constructor
	 * 
	 * @param projectIn
	 *            The project corresponding to the PhaseEventStorage
	 * @param corrModelIn
	 *            The root CorrelationModel the event storage should reference
	 * @param dataSetNameIn
	 *            The relevant DataSet the PhaseEventStorage should reference
	 * @param modelDirIn
	 *            The directory where the project corresponding to the
	 *            PhaseEventStorage is located
	 * @param modelIdentifierIn
	 *            The unique identifier of the MyProject the PhaseEventStorage
	 *            references
	 */
	public FILEPhaseEventStorage(ProjectTraversal projectIn,
			CorrelationModelTraversal corrModelIn, String dataSetNameIn,
			File modelDirIn, long modelIdentifierIn) throws DStoreException {
		project = projectIn;
		corrModel = corrModelIn;
		dataSetName = dataSetNameIn;
		modelDir = modelDirIn;
		stoDir = (modelDir != null) ? new File(modelDir, "filestore")
				: null;
		modelIdentifier = modelIdentifierIn;
		// stoDir, corrModel and dataSetName must be set before this call, because the
		// PhaseFileStorage constructor builds the file path from them.
		fStorage = new PhaseFileStorage(corrModel.getPhaseDeterminer(),
				dataSetName);
	}

	@Override
	public long getProjectIdentifier() {
		return this.modelIdentifier;
	}

	/**
	 * Sets the project directory the PhaseEventDataStore is located and updates
	 * paths accordingly
	 * 
	 * @param modelDirIn
	 *            The new model directory to set
	 */
	@Override
	public void setProjectFileDirectory(File modelDirIn) {
		this.modelDir = modelDirIn;
		this.stoDir = (this.modelDir != null) ? new File(this.modelDir,
				"filestore") : null;
		try {
			// Errors from moving the file are ignored, so a failed move leaves the file and the
			// path at the old location.
			this.fStorage.updatePaths(true);
		} catch (Throwable t) {
		}
	}

	@Override
	public void startWritingEvents() throws DStoreException {
		if (this.fStorage.isOpen()) {
			throw new DataStoreBusyException(this,
					"Event store already open for reading");
		}
		this.fStorage.open(Mode.WRITING);
	}

	@Override
	public void storeEvent(PhaseEvent event) throws DStoreException {
		this.fStorage.addEvent(event);
	}

	@Override
	public void stopWritingEvents() throws DStoreException {
		this.fStorage.close();
	}

	@Override
	public int getNumEvents(String corrModelName) throws DStoreException {
		// Uses its own file storage and temporary signal stores, so counting never moves the read
		// cursor or caches used by getNextEvent.
		PhaseFileStorage pStorage = new PhaseFileStorage(corrModel
				.getPhaseDeterminer(), dataSetName);
		int i = 0;
		pStorage.open(Mode.READING);
		HashMap<String, FILEPhaseDataStorage> sigDataStoresTmp = new HashMap<String, FILEPhaseDataStorage>();
		FILEPhaseDataStorage sigStoreTmp = null;
		try {
			pStorage.seek(0);
			PhaseEvent lev = null;
			PhaseEvent ev;
			int numEvents = 0;
			while (true) {
				ev = pStorage.getNextPhaseEvent();
				// Mirrors the interpolation in getNextEvent, so the count includes the
				// intermediate events that getNextEvent would synthesize, not only the stored
				// events.
				if (lev != null) {
					// No signal store could be found for the phase of the previous event, so
					// counting stops here.
					if (sigStoreTmp == null) {
						break;
					}
					while (true) { // pull new stuff from data source
						if (!sigStoreTmp.isEndOfData()) {
							DataPoint pt = sigStoreTmp.getNext();
							if (pt.getTime() > lev.getTime()
									&& (ev == null || pt.getTime() < ev
											.getTime())) {
								numEvents++; // only add one at a time
							}
							if (ev != null && pt.getTime() > ev.getTime()) {
								break; // if we are passed the next event
							}
						} else {
							break;
						}
					}
					if (ev == null) {
						break;
					}
				} else {
					if (ev == null) {
						break;
					}
				}
				lev = ev;
				// Counts the stored event itself; the signal points after it are counted on the
				// next pass.
				numEvents++;
				sigStoreTmp = this.resetDataStoreForNewPhase(lev,
						sigDataStoresTmp, sigStoreTmp);
			}
			i = numEvents; // return for success case
		} finally {
			try {
				pStorage.close();
			} catch (Exception e) {
			}
			closeSigDataStores(sigDataStoresTmp);
		}
		return i;
	}

	@Override
	public void startReadingEvents(String corrModelName) throws DStoreException {
		if (!this.fStorage.isOpen()) {
			this.fStorage.open(Mode.READING);
		} else {
			this.fStorage.seek(0);
		}
		// Discards queued intermediate events and cached signal stores, so reading always restarts
		// from the first event.
		closeSigDataStores(this.sigDataStores);
		this.intermediateEvents = new ArrayList<PhaseEvent>();
		this.sigDataStore = null;
		this.lastEvent = null;
		this.sigDataStores = new HashMap<String, FILEPhaseDataStorage>();
	}

	/**
	 * Resets the read/write cursor for the event store in addition to its
	 * internal pointers
	 * 
	 * @throws DStoreException if a problem occurs re-positioning the read/write
	 *        cursor
	 */
	public void reset() throws DStoreException {
		if (this.fStorage.isOpen()) {
			this.fStorage.seek(0);
			closeSigDataStores(this.sigDataStores);
			this.lastEvent = null;
			this.intermediateEvents = new ArrayList<PhaseEvent>();
			this.sigDataStore = null;
			this.sigDataStores = new HashMap<String, FILEPhaseDataStorage>();
		} else {
			throw new DStoreException(this,
					"Phase event store is not open for reading/writing");
		}
	}

	/**
	 * Stops and closes every phase signal store in the cache and empties it
	 */
	private static void closeSigDataStores(HashMap<String, FILEPhaseDataStorage> stores) {
		if (stores != null) {
			for (FILEPhaseDataStorage sigStore : stores.values()) {
				try {
					sigStore.stopReadingData();
					sigStore.close();
				} catch (Exception ex) {
					if (FILESTORE.log.isLoggable(Level.WARNING)) {
						FILESTORE.log
								.warning("Unable to close signal data store associcated with phase events");
						FILESTORE.log
								.warning(UserToolkit
										.getDetailedErrorMessage(ex));
					}
				}
			}
			stores.clear();
		}
	}

	@Override
	public PhaseEvent getNextEvent() throws DStoreException {
		if (this.intermediateEvents != null
				&& !this.intermediateEvents.isEmpty()) {
			return this.intermediateEvents.remove(0);
		}
		PhaseEvent ev = this.fStorage.getNextPhaseEvent();
		// read signal data store until it's time for the next event
		if (this.lastEvent != null) {
			boolean stateChange = true;
			// Each signal data point strictly between the last event and the next stored event
			// becomes an intermediate event in the last event's state. Only the first keeps the
			// real previous state; later ones report a change from the current state to itself.
			// Points at exactly an event time produce nothing.
			while (true) { // pull new stuff from data source
				if (this.sigDataStore != null && !this.sigDataStore.isEndOfData()) {
					DataPoint pt = this.sigDataStore.getNext();
					if (pt.getTime() > this.lastEvent.getTime()
							&& (ev == null || pt.getTime() < ev.getTime())) {
						PhaseEvent intermediateEvent = new PhaseEvent();
						intermediateEvent.setTime(pt.getTime());
						intermediateEvent
								.setCurrState(this.lastEvent.getCurrState());
						intermediateEvent
								.setPrevState((stateChange) ? this.lastEvent
										.getPrevState() : this.lastEvent
										.getCurrState());
						intermediateEvent.setSource(this.lastEvent.getSource());
						stateChange = false;
						this.intermediateEvents.add(intermediateEvent);
					}
					if (ev != null && pt.getTime() > ev.getTime()) {
						break; // if we are passed the next event
					}
				} else {
					break;
				}
			}
			// The real next event is queued behind its intermediate events and the signal store is
			// switched to its phase, so events are handed out in time order one per call.
			if (ev != null) {
				this.lastEvent = ev;
				this.intermediateEvents.add(this.lastEvent);
				this.sigDataStore = this.resetDataStoreForNewPhase(
						this.lastEvent, this.sigDataStores, this.sigDataStore);
			}
			return (!this.intermediateEvents.isEmpty()) ? this.intermediateEvents
					.remove(0)
					: null;
		} // sync signal data store to the first event
		else {
			// First call after starting to read: there is nothing to interpolate yet, so this only
			// syncs the signal data store to the first event's phase.
			this.lastEvent = ev;
			this.intermediateEvents.clear();
			if (this.lastEvent != null) {
				this.sigDataStore = this.resetDataStoreForNewPhase(this.lastEvent,
						this.sigDataStores, this.sigDataStore);
			}
			return this.lastEvent;
		}
	}

	/**
	 * Simply starts reading the appropriate data store corresponding the given
	 * phase
	 * 
	 * @param lastEvent
	 *            The last phase event fetched
	 * @param sigDataStoresIn
	 *            The current map of phase data stores
	 * @param sigDataStoreIn
	 *            The signal data store in use for the phase
	 * @return The signal data store to use for the phase of the given event
	 */
	private FILEPhaseDataStorage resetDataStoreForNewPhase(
			PhaseEvent lastEvent,
			HashMap<String, FILEPhaseDataStorage> sigDataStoresIn,
			FILEPhaseDataStorage sigDataStoreIn) throws DStoreException {
		// update the signal data store if necessary
		String phaseName = lastEvent.getCurrState().getName();
		PhaseTraversal phase = null;
		for (PhaseTraversal p : this.corrModel.traverseEnabledPhases()) {
			if (p.getName().equals(phaseName)) {
				phase = p;
				break;
			}
		}
		// When the phase is not among the enabled phases, the store passed in is returned
		// unchanged.
		if (phase != null) {
			// Signal stores are cached per phase name and opened only when a phase is first
			// reached, then reused when the phase recurs.
			FILEPhaseDataStorage sigStoreTmp = sigDataStoresIn.get(phaseName);
			if (sigStoreTmp == null) { // don't load until necessary
				sigStoreTmp = new FILEPhaseDataStorage(this.project,
						this.corrModel, phase, this.dataSetName, this.modelDir,
						this.modelIdentifier);
				ArrayList<String> sigNames = new ArrayList<String>();
				for (SignalInspector sig : phase.traverseObservedSignals()) {
					// Only signals with a numeric data type are read.
					if (Number.class.isAssignableFrom(sig.getDataType())) {
						sigNames.add(sig.getName());
						sigNames.trimToSize();
					}
				}
				// If startReadingData throws, the store is stopped and not cached and the
				// exception propagates; on success it is cached for the phase.
				boolean stopReq = true;
				try {
					sigStoreTmp.startReadingData(sigNames);
					stopReq = false;
					sigDataStoresIn.put(phaseName, sigStoreTmp);
				} finally {
					if (stopReq) {
						try {
							sigStoreTmp.stopReadingData();
						} catch (DStoreException dse) {
						}
					}
				}
			} // use something that's already been loaded
			sigDataStoreIn = sigStoreTmp;
		}
		return sigDataStoreIn;
	}

	@Override
	public ArrayList<PhaseEvent> getEventBlock(int startIndex, int stopIndex)
			throws DStoreException {
		ArrayList<PhaseEvent> phaseEvents = new ArrayList<PhaseEvent>();
		// Every call rewinds to the first event, so cost grows with startIndex. Indices count
		// events as getNextEvent returns them, intermediate events included, and stopIndex is
		// exclusive.
		this.startReadingEvents("");
		int eventsRead = 0;
		while (eventsRead < startIndex) {
			this.getNextEvent();
			eventsRead++;
		}
		while (!this.isEndOfEvents() && eventsRead < stopIndex) {
			phaseEvents.add(this.getNextEvent());
			eventsRead++;
		}
		return phaseEvents;
	}

	@Override
	public boolean isEndOfEvents() throws DStoreException {
		// Events remain while any intermediate event is queued, any stored event is unread, or the
		// current phase's signal store still has points that may become intermediate events.
		return (this.intermediateEvents == null || this.intermediateEvents
				.isEmpty())
				&& ((this.fStorage.allEventsRead()) && (this.sigDataStore == null || this.sigDataStore
						.isEndOfData()));
	}

	@Override
	public void stopReadingEvents() throws DStoreException {
		// Every cached phase store is stopped and closed. A failure on one is logged and the rest
		// are still closed.
		closeSigDataStores(this.sigDataStores);
		this.fStorage.close();
	}

	@Override
	public void close() throws DStoreException {
		this.fStorage.close();
		// Every cached phase signal store is stopped and closed here.
		closeSigDataStores(this.sigDataStores);
	}

	@Override
	public void flush() throws DStoreException {
		// nothing to do as yet
	}

	@Override
	public void deleteEvents() throws DStoreException {
		this.fStorage.delete();
	}

	/**
	 * Collection of flat file serialization methods for storing phase event
	 * information for a DataSet
	 * 
	 * The format of a Phase File is presently as follows:
	 * <p>
	 * <ol>
	 * <li>Number of possible machine states (formatted as an <code>int</code>)</li>
	 * <li>Maximum string length (formatted as an <code>int</code>) of each
	 * state description</li>
	 * <li>The next n bytes, where n is the number of possible machine states
	 * multiplied by the maximum string length .</li>
	 * <li>The number of events (formatted as an <code>int</code>) stored</li>
	 * <li>The time (formatted as a <code>long</code>), new state index
	 * (formatted as an <code>int</code>), old state index (formatted as an
	 * <code>int</code>) comprising the next 16 byte block</li>
	 * <li>Repeat step 5 until all data is represented</li>
	 * </ol>
	 * </p>
	 * 
	 */
	public class PhaseFileStorage {

		/**
		 * The character set name the files will use
		 */
		private static final String CHAR_SET_NAME = "UTF-8";

		/**
		 * The number of events read
		 */
		private transient int numEventsRead = 0;

		/**
		 * Points to save off before writing out a block of data to the file
		 * system
		 */
		private transient PhaseEventPoint[] blockedPts = null;

		/**
		 * Number of point currently blocked
		 */
		private transient int numBlockedPts;

		/**
		 * The size of a block of data to write out at one time
		 */
		private transient int blockingSize = 1000;

		/**
		 * Index of the next point to read within the current block
		 */
		private transient int blockIndx = 0;

		/**
		 * The internal phase determiner used so we can name each signal state
		 * uniquely in the file
		 */
		private PhaseDeterminer phaseDet;

		/**
		 * The name of the DataSet with respect to which the phase
		 * information is handled
		 */
		private String dataSetName;

		/**
		 * The file to which we need to serialize the event queue
		 */
		private File file;

		/**
		 * The maximum length of any state descriptor tag when serializing
		 * to the file
		 */
		private transient int maxStrgLen;

		/**
		 * Running tally of the number of events stored
		 */
		private transient int numEvents;

		/**
		 * Offset needed to seek to where event data is held
		 */
		private transient long eventOffset;

		/**
		 * RandomAccessFile for reading/writing to the file
		 */
		private transient RandomAccessFile randAccess;

		/**
		 * The mode of the storage
		 */
		private transient Mode mode;

		/**
		 * Constructs an initially empty file based storage mechanism;
		 * one of the initialization methods must be called before
		 * the file storage is ready for use
		 * 
		 * @param phaseDetIn The internal phase determiner used so
		 *                    we can name each signal state uniquely in
		 *                    the file
		 * @param dataSetNameIn The name of the DataSet with respect to which the phase
		 *                   information is handled
		 * @throws DStoreException when the storage file paths could not be set up
		 */
		public PhaseFileStorage(PhaseDeterminer phaseDetIn,
				String dataSetNameIn) throws DStoreException {
			this.phaseDet = phaseDetIn;
			this.dataSetName = dataSetNameIn;
			this.updatePaths(false);
		}

		/**
		 * Checks to see if a history directory is present
		 * in which case the file storage directory will be updated
		 * 
		 * @param sDir The default storage directory
		 * @return The correct storage directory to use
		 */
		private File getStorageDir(File sDir) {
			// A "hist" plus model identifier subdirectory takes priority over the default
			// directory whenever it exists.
			File fileTmp = new File(
					FILEPhaseEventStorage.this.stoDir,
					"hist"
							+ FILEPhaseEventStorage.this.modelIdentifier);
			if (fileTmp.exists()) {
				return fileTmp;
			}
			return sDir;
		}

		/**
		 * Getter
		 */
		public PhaseDeterminer getPhaseDet() {
			return this.phaseDet;
		}

		/**
		 * Regenerates the storage file path and name based on the current paths
		 * of the containing FILEPhaseEventStorage
		 * 
		 * @param renaming Whether the manager is to rename the persistence file on the file
		 *                  system based on the updated name
		 */
		public final void updatePaths(boolean renaming) throws DStoreException {
			// The file name combines the correlation model name, the phase determiner's toString,
			// and the DataSet name, so renaming any of these points to a different file.
			File fileTmp = new File(this.getStorageDir(FILEPhaseEventStorage.this.stoDir),
					FILEPhaseEventStorage.this.corrModel.getName() + "_"
					+ this.phaseDet + "_" + this.dataSetName
					+ "_pdevent" + ".sto");
			// The first call only records the path; later calls with renaming move an existing
			// file to the new path.
			if (this.file == null || this.file.getName().equals("")) {
				this.file = fileTmp;
			} else if (!this.file.equals(fileTmp)) { // may have been moved
				if (renaming) {
					try {
						File currFile = this.file.getCanonicalFile();
						if (currFile.exists() && currFile.isFile()) {
							if (!currFile.renameTo(fileTmp.getCanonicalFile())) {
								throw new IOException("Unable to move " + currFile
										+ " to " + fileTmp);
							}
						}
					} catch (IOException ioe) {
						throw new ConnectException(
								this,
								"Unable to update file paths for file based fault event store",
								ioe);
					}
				}
				this.file = fileTmp;
			}
		}

		/**
		 * Initializes the file storage for reading or writing phase event
		 * information
		 * 
		 * @throws DStoreException if the setup fails
		 */
		public void open(Mode modeIn) throws DStoreException {
			this.mode = modeIn;
			ArrayList<String> stateNames = this.phaseDet.getPhaseNames();
			// set up the raw data file to write to
			try {
				switch (this.mode) {
				case WRITING:
					// create the random access file and write out the number of states and the state names
					this.randAccess = new RandomAccessFile(this.file, "rw");
					this.randAccess.writeInt(stateNames.size()); // number of state descriptors
					this.maxStrgLen = UserToolkit.getMaxStrgByteLen(stateNames);
					this.randAccess.writeInt(this.maxStrgLen); // maximum string length of each state descriptor
					for (String stateName : stateNames) {
						this.randAccess.write(UserToolkit
								.getPaddedStringBytes(stateName, this.maxStrgLen)); // the state descriptors comprising the states
					}
					this.eventOffset = this.randAccess.getFilePointer(); // the event offset used to seek to tell the event count
					this.numEvents = 0;
					// Placeholder count of zero; close seeks back to eventOffset and overwrites it
					// with the real total.
					this.randAccess.writeInt(numEvents); // the to be populated count of events in the file
					break;
				case READING:
					this.randAccess = new RandomAccessFile(this.file, "r");
					// read in number of states and verify that caller is
					// dealing with correct data file
					int numReadStates = this.randAccess.readInt();
					// The header must match the phase determiner's current names in count and in
					// order, otherwise the file belongs to a different state set and is rejected.
					if (numReadStates != stateNames.size()) {
						throw new DataStoreInconsistencyException(
								this,
								"Invalid number of states:  "
										+ numReadStates);
					}
					// read in each state description and compare to each
					// state description held internally
					this.maxStrgLen = this.randAccess.readInt(); // get the state description string length
					String readStateName = "";
					byte[] byteData = new byte[this.maxStrgLen];
					for (String stateName : stateNames) {
						if (this.randAccess.read(byteData) != -1) {
							// Names are padded to maxStrgLen bytes when written, so trimming
							// recovers the original name.
							readStateName = (new String(byteData,
									CHAR_SET_NAME)).trim();
						}
						if (!readStateName.equals(stateName)) {
							throw new DataStoreInconsistencyException(
									this,
									"Invalid state name:  "
											+ readStateName);
						}
					}
					// obtain the number of events to read in
					this.eventOffset = this.randAccess.getFilePointer(); // just mark where we are this time
					this.numEvents = this.randAccess.readInt(); // get the number of events stored
					// The cursor now sits on the event count, so reading starts at event zero.
					this.numEventsRead = 0;
					break;
				}
			} catch (DataStoreInconsistencyException dsie) {
				try {
					this.randAccess.close();
				} catch (IOException ioe) {
				}
				this.randAccess = null;
				throw dsie;
			} catch (FileNotFoundException fnfe) {
				throw new ConnectException(this, fnfe);
			} catch (UnsupportedEncodingException use) {
				// Encoding and I/O failures are reported as read or write errors depending on the
				// mode in which the file was being opened.
				switch (this.mode) {
				case READING:
					throw new ReadException(this, use);
				default:
					throw new WriteException(this, use);
				}
			} catch (IOException ioe) {
				switch (this.mode) {
				case READING:
					throw new ReadException(this, ioe);
				default:
					throw new WriteException(this, ioe);
				}
			}
			// reset to fill up as needed
			this.resetBlocks();
		}
		
		/**
		 * Simply readies the blocks to be filled with data again
		 */
		private void resetBlocks() {
			this.numBlockedPts = 0;
			this.blockedPts = null;
			this.blockIndx = 0;
		}

		/**
		 * Adds a phase event to the file storage
		 * 
		 * @param event The PhaseEvent to write to the file storage
		 * @throws DStoreException if the write operation fails
		 */
		public void addEvent(PhaseEvent event) throws DStoreException {
			// The buffer is created lazily because open and seek discard it through resetBlocks.
			if (this.blockedPts == null) {
				this.blockedPts = new PhaseEventPoint[this.blockingSize];
				this.numBlockedPts = 0;
			}
			ArrayList<String> stateNames = this.phaseDet.getPhaseNames();
			PhaseEventPoint pt = new PhaseEventPoint(event.getTime(), stateNames
					.indexOf(event.getCurrState().toString()), stateNames.indexOf(event
					.getPrevState().toString()));
			this.blockedPts[this.numBlockedPts] = pt;
			this.numBlockedPts++;
			// Points are only written once 1000 have been buffered, and numEvents only counts
			// written points, so getNumEvents and the header lag behind addEvent until a full
			// block or close flushes the rest.
			if (this.numBlockedPts == this.blockingSize) {
				this.writeBlockData();
			}
		}
		
		/**
		 * Writes out all the blocks of data
		 */
		private void writeBlockData() throws DStoreException {
			try {
				for (int i = 0; i < this.numBlockedPts; i++) {
					this.randAccess.writeLong(blockedPts[i].time); // the time descriptor
					this.randAccess.writeInt(blockedPts[i].currState); // the current state
					this.randAccess.writeInt(blockedPts[i].prevState); // the previous state
					this.numEvents++;
				}
			} catch (IOException ioe) {
					throw new WriteException(this, ioe);
			}
			// On an I/O failure the buffer is not cleared, so those points stay buffered.
			this.numBlockedPts = 0;
		}
		
		/**
		 * Returns the next <code>PhaseEvent</code> from the event
		 * queue
		 * 
		 * @return The <code>PhaseEvent</code> from the event
		 *         queue
		 * @throws DStoreException if the query fails
		 */
		public PhaseEvent getNextPhaseEvent() throws DStoreException {
			PhaseEventPoint pt = null;
			if (this.numBlockedPts < 1) {
				if (this.blockedPts == null) {
					this.blockedPts = new PhaseEventPoint[this.blockingSize];
					this.numBlockedPts = 0;
				}
				try {
					// Refills the buffer with up to blockingSize fixed 16 byte records in one
					// pass. An EOF part way through a record drops that partial record.
					while (this.numBlockedPts < this.blockingSize) {
						this.blockedPts[this.numBlockedPts] = new PhaseEventPoint(this.randAccess.readLong(),
								this.randAccess.readInt(), this.randAccess.readInt());
						this.numBlockedPts++;
					}
					this.blockIndx = 0;
				} catch (EOFException e) { // reached end of file (later or unexpectedly)
					if (this.numBlockedPts < 1) { // end of the data stream
						return null;
					} // if
					this.blockIndx = 0; // a partial block was read
				} catch (IOException ioe) {
					throw new ReadException(this, ioe);
				}
			}
			// Checked after buffering: numEventsRead against the header count, not the end of the
			// file, decides when reading stops, so bytes past the counted events are never
			// returned.
			if (this.allEventsRead()) { // all events have been read
				return null;
			}
			// The record counts as read even when it is rejected below and null is returned.
			this.numEventsRead++;
			pt = this.blockedPts[this.blockIndx];
			this.blockIndx++;
			this.numBlockedPts--;
			
			// return the PhaseEvent corresponding to the read/write cursor
			ArrayList<String> stateNames = this.phaseDet.getPhaseNames();
			MState currState = new MState();
			// An index outside the current phase names, such as -1 stored by addEvent for an
			// unknown state, reads back as UNDECIDED.
			String currStateName = (stateNames.size() > pt.currState && pt.currState > -1) ? stateNames
					.get(pt.currState)
					: MState.State.UNDECIDED.toString();
			if (!currStateName.equals("")) {
				currState = new MState(currStateName);
			}
			MState prevState = new MState();
			String prevStateName = (stateNames.size() > pt.prevState && pt.prevState > -1) ? stateNames
					.get(pt.prevState)
					: MState.State.UNDECIDED.toString();
			if (!prevStateName.equals("")) {
				prevState = new MState(prevStateName);
			}
			if (!prevStateName.equals("")) {
				prevState = new MState(prevStateName);
			}
			// A record whose current and previous states are equal yields null instead of an
			// event.
			if (currState.equals(prevState)) {
				return null; // this is a bad record
			}
			// create the PhaseEvent
			PhaseEvent phaseEvent = new PhaseEvent();
			phaseEvent.setTime(new Long(pt.time));
			phaseEvent.setSource(this.phaseDet);
			phaseEvent.setPrevState(prevState);
			phaseEvent.setCurrState(currState);
			return phaseEvent;
		}
		
		/**
		 * Returns whether the file storage is set up
		 * 
		 * @return Whether the file storage is set up
		 */
		public boolean isOpen() {
			return (this.randAccess != null);
		}
		
		/**
		 * Returns the number of events stored
		 * 
		 * @return The number of events stored
		 * @throws DStoreException if the query fails
		 */
		public int getNumEvents() throws DStoreException {
			return numEvents;
		}
		
		/**
		 * Re-positions the read/write cursor according to a particular event
		 * 
		 * @param eventIndex The desired event pointer
		 * @throws DStoreException if there is a problem re-positioning the cursor
		 */
		public void seek(int eventIndex) throws DStoreException {
			// note:  32 is the bit size of the event count preceding the events
			//        128 is the bit size of an event
			if (this.mode == Mode.WRITING) {
				this.writeBlockData();
			}
			try {
				// eventOffset marks the event count, so the cursor skips that 4 byte int (32 bits)
				// plus 16 bytes (128 bits) per event: a long time and two int state indices. For
				// eventIndex 3 this is eventOffset + (32 + 384) / 8 = eventOffset + 52.
				this.randAccess.seek(this.eventOffset + (32 + eventIndex * 128) / 8);
			} catch (IOException ioe) {
				throw new ReadException(this, ioe);
			}
			if (this.mode != Mode.WRITING) { // assume READING
				// In read mode the read counter is set to the target index so allEventsRead stays
				// in step with the new cursor position.
				this.numEventsRead = eventIndex;
			}
			// Any points buffered from the old cursor position are discarded.
			resetBlocks();
		}
		
		/**
		 * Tears down the connection to the data store
		 * 
		 * @throws DStoreException if the disconnect operation can not occur
		 */
		public void close() throws DStoreException {
			if (this.randAccess != null) {
				IOException tryException = null;
				try {
					if (this.mode == Mode.WRITING) {
						this.writeBlockData();
						// Order matters: writeBlockData raises numEvents for each buffered point
						// it writes, so the count written back over the header placeholder must
						// come after it.
						this.randAccess.seek(this.eventOffset);
						this.randAccess.writeInt(this.numEvents); // write out the actual number of events
					}
				} catch (IOException ioe) {
					tryException = ioe;
				} finally {
					// The file is always closed and the handle cleared even if the flush failed. A
					// close failure carries the flush failure as its cause.
					try {
						this.randAccess.close();
					} catch (IOException ioe) {
						if (tryException != null) {
							ioe.initCause(tryException);
						}
						throw new DisconnectException(this, ioe);
					}
					this.randAccess = null;
				}
				if (tryException != null) {
					throw new DisconnectException(this, tryException);
				}
			}
		}

		/**
		 * Deletes the store located on the file system via the file system. All
		 * subsequent interaction with phase event data will be lost.
		 * 
		 * @throws DStoreException if a problem occurs deleting the event
		 *                          storage
		 */
		public void delete() throws DStoreException {
			// The file must be closed through close or stopReadingEvents before it can be deleted.
			if (this.isOpen()) {
				throw new DataStoreBusyException(this,
						"Cannot delete storage still in use");
			}
			try {
				File currFile = this.file.getCanonicalFile();
				if (currFile.exists() && currFile.isFile()) {
					currFile.delete();
				}
			} catch (IOException ioe) {
				throw new ReadException(this, ioe);
			}
		}

		/**
		 * Determines whether all of the events in the
		 * event queue have been read
		 * 
		 * @return Whether there are more events
		 */
		public boolean allEventsRead() {
			// numEvents is the header count in read mode but only the number of flushed events in
			// write mode.
			return this.numEvents == this.numEventsRead;
		}

		/**
		 * Aids adding phase events in a block process helper inner class representing
		 * phase event points comprising phase events
		 * 
		 */
		class PhaseEventPoint {
			
			/**
			 * The time the event was fired
			 */
			public long time;
			
			/**
			 * The index corresponding to the new state in the
			 * machine
			 */
			public int currState;
			
			/**
			 * The index corresponding to the previous state in the
			 * machine
			 */
			public int prevState;

			/**
			 * Constructs an initialized instance
			 * 
			 * @param timeIn The time the event was fired
			 * @param currStateIn The index corresponding to the new state in the
			 *              machine
			 * @param prevStateIn The index corresponding to the previous state in the
			 *               machine
			 */
			public PhaseEventPoint(long timeIn, int currStateIn, int prevStateIn) {
				this.time = timeIn;
				this.currState = currStateIn;
				this.prevState = prevStateIn;
			}

			/**
			 * Sets the time the event was fired
			 * 
			 * @param timeIn
			 *            The time the event was fired to set
			 */
			public void setTime(long timeIn) {
				this.time = timeIn;
			}

			/**
			 * Return the time the event was fired
			 * 
			 * @return The time the event was fired
			 */
			public long getTime() {
				return this.time;
			}

			/**
			 * Sets the index corresponding to the new state in the
			 * machine
			 * 
			 * @param currStateIn
			 *            The index corresponding to the new state in the machine
			 *            to set
			 */
			public void setCurrState(int currStateIn) {
				this.currState = currStateIn;
			}

			/**
			 * Return the index corresponding to the new state in the
			 * machine
			 * 
			 * @return The index corresponding to the new state in the machine
			 */
			public int getCurrState() {
				return this.currState;
			}

			/**
			 * Sets the index corresponding to the previous state in the
			 * machine
			 * 
			 * @param prevStateIn The index corresponding to the previous state in the
			 *               machine to set
			 */
			public void setPrevState(int prevStateIn) {
				this.prevState = prevStateIn;
			}

			/**
			 * Return the index corresponding to the previous state in the
			 * machine
			 * 
			 * @return The index corresponding to the previous state in the
			 *         machine
			 */
			public int getPrevState() {
				return this.prevState;
			}

		}

	}

}
