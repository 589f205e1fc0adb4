package plugin.dstore.filestore;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.DecisionEvent;
import com.solralia.core.ExpertNode;
import com.solralia.core.MState;
import com.solralia.core.PhaseEvent;
import com.solralia.core.ProjectFileCreatable;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.UserToolkit;
import com.solralia.core.datastore.ConnectException;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStoreBusyException;
import com.solralia.core.datastore.DataStoreInconsistencyException;
import com.solralia.core.datastore.DecisionEventStorage;
import com.solralia.core.datastore.DisconnectException;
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

/**
 * Decision expert event storage implementation that contains 
 *   a separate event store for each decision expert node.
 * Only one decision expert node at a time may have a connection open for reading storage.
 */
public class FILEDecisionEventStorage implements DecisionEventStorage, ProjectFileCreatable {
	//model instance variables.
	/** Reference to the model for this data store. */
	private ProjectTraversal model;
	/** Directory for this model. */
	private File modelDir;
	/** Directory for this storage implementation. */
	private File stoDir;
	/** Identifier for this model - used when saving storage for uniqueness.*/
	private long modelIdentifier;
	
	//storage instance variables
	/** Map of file storages with decision node name keys.*/
	private HashMap<String, DecisionFileStorage> dStorages;
	/** Decision event data set name. */
	private String dataSetName;
	
	//read instance variables
	/** Name of decision expert being read. */
	transient private String nextDExpertName;
	/** Array list containing intermediate events. */
	transient private ArrayList<DecisionEvent> intermediateEvents = new ArrayList<DecisionEvent>();
	/**Reading storage required to validate associated decision events.*/
	transient private FILEPhaseEventStorage phaseEventStore;	
	/**Reading storage maintains last event for making comparisons with associated 
	 * decision events.
	 * */
	transient private DecisionEvent lastEvent;
	/**Phase event taken from storage past the last decision event, held for the next retrieval.*/
	transient private PhaseEvent pendingPhaseEvent;
	
	/**Access mode for a file storage.*/
	public static enum Mode {
		WRITING,
		READING}
	
	/**
	 * File storage for the events of a single decision expert node.
	 */
	public final class DecisionFileStorage {
		//constraints
		/** Character set name for implementation specific decision expert storage strings. */
		private static final String CHAR_SET_NAME = "UTF-8";

		//instance variables
		
		/**Expert decision node for these events.*/
		private ExpertNode dExpert;
		/** Decision event data set name. */
		private String dataSetName;
		/**File with most current data set for this storage.*/
		private File file;
		/* ---below are stream instance variables---*/
		/** Random access to decision event data.*/
		transient private RandomAccessFile randAccess;
		/**Monitors mode for this file storage.*/
		transient private Mode mode;

		//for writing	
		/**
		 * Number of events in this storage file.
		 * */
		transient private int numEvents;
		/** Offset where the events are written. */
		private transient long eventOffset;
		/**Maximum string length for for storing strings.*/
		private transient int maxStrgLen;
		
		//for reading
		/**
		 * Monitors the number of events read.
		 */
		private transient int numEventsRead = 0;
		/**
		 * Buffered block of event points.
		 */
		private transient DecisionEventPoint[] blockedPts = null;
		/**Current number of elements in the blocked points.*/
		private transient int numBlockedPts;
		/**Default value for amount of blocking.*/
		private transient int blockingSize = 1000;
		/**Current block index.*/
		private transient int blockIndx = 0;
		
		/**
		 * Creates file storage for a decision expert node.
		 * @param dExpertIn Reference to decision expert node. 
		 * @param dataSetNameIn Data set name.
		 * @throws DStoreException Description of problem.
		 */
		public DecisionFileStorage(ExpertNode dExpertIn, String dataSetNameIn)
		throws DStoreException {
			//initialize instance variables
			dExpert = dExpertIn;
			dataSetName = dataSetNameIn;
			updatePaths(false);
		}
	
		/**
		 * Use the model's identified history directory if it exists, otherwise the given directory.
		 * @param sDir Storage directory.
		 * @return File reference for model's file storage.
		 */
		private File getStorageDir(File sDir) {
			// A history directory named for the model identifier takes precedence over the given
			// directory.
			File fileTmp =
				new File(
					stoDir,
					"hist" + modelIdentifier);
			if (fileTmp.exists()) return fileTmp;
			return sDir;
		}
		
		/**
		 * Reference to this strategy's decision expert node.
		 * @return Decision expert node.
		 */
		public ExpertNode getDecisionNode() {
			return dExpert;
		}
		
		/**
		 * Update paths for this decision storage. Calculated from current model instance variables.
		 * @param renaming True if renaming, so relocate new file to location from old file.
		 * @throws DStoreException Description of failure.
		 */
		public void updatePaths(boolean renaming) throws DStoreException {
			// The file name combines node and data set names, so each pair has its own file.
			File fileTmp = new File(getStorageDir(stoDir), dExpert.getName() + "_"
					+ dataSetName + "_deevent" + ".sto");
			// update paths
			if (file == null || file.getName().equals("")) {
				file = fileTmp;
			}else if (!file.equals(fileTmp)) {
				try {
					// Only a relocation moves the existing file; otherwise just the path changes.
					if (renaming){
						File currFile = file.getCanonicalFile();
						if (currFile.exists() && currFile.isFile()) {
							if (!currFile.renameTo(fileTmp.getCanonicalFile()))
								throw new IOException("Unable to relocate " + currFile);
						}
					}
					file = fileTmp;
				}catch (IOException ioe) {
					throw new ConnectException(FILEDecisionEventStorage.this,
							"Unable to update file paths for file based decision event store", ioe);
				}
			}
		}
		

		/** Connect to the appropriated file structure. */
		public void open(Mode modeIn) throws DStoreException {
			mode = modeIn;
			ArrayList<String> stateNames = dExpert.getStateNames();
			try {
				switch (mode) {
					case WRITING:
						// Header is the state count, the padded name length, then each state name
						// padded to that length, so a reader can check the file against the node's
						// current states.
						randAccess = new RandomAccessFile(file, "rw");
						//write out number of event states
						randAccess.writeInt(stateNames.size());
						//write out maximum string length for projects
						maxStrgLen = UserToolkit.getMaxStrgByteLen(stateNames);
						randAccess.writeInt(maxStrgLen);
						//write out event states as fixed length strings 
						for (String stateName : stateNames){
							randAccess.write(UserToolkit.getPaddedStringBytes(stateName, maxStrgLen));
						}
						// eventOffset marks the event count int, not the first event; seek and
						// close both depend on this.
						eventOffset = randAccess.getFilePointer();
						//initialize number of events storage
						numEvents = 0;
						randAccess.writeInt(numEvents);
						break;
					case READING:
						randAccess = new RandomAccessFile(file, "r");
						//Verify read identifiers
						//read for number of states
						int numReadStates = randAccess.readInt();
						// A file written for a different number of states is rejected rather than
						// decoded with the wrong indices.
						if (numReadStates != stateNames.size()) {
							closeRejected();
							throw new DataStoreInconsistencyException(this, "Invalid number of states:  " + numReadStates);
						}
						//read for maximum string length for decision event states 
						maxStrgLen = randAccess.readInt();
        				String readStateName = "";
        				byte[] byteData = new byte[maxStrgLen];
    					for (String stateName : stateNames) {						
    						// At end of file read returns -1 and the previously read name is the
    						// one compared.
    						if (randAccess.read(byteData) != -1) {
    							readStateName = new String(byteData, CHAR_SET_NAME).trim();
    						}
    						if (!readStateName.equals(stateName)) {
    							closeRejected();
    							throw new DataStoreInconsistencyException(this, "Invalid state name:  " + readStateName);
    						}
    					}
						// Recorded before the count is read so it matches the offset used when
						// writing.
						eventOffset = randAccess.getFilePointer();
						numEvents = randAccess.readInt();
						// Reset point data
						numEventsRead = 0;
						break;
				}
			} catch (FileNotFoundException fnfe) {
				throw new ConnectException(this, fnfe);
			} catch (UnsupportedEncodingException use) {
				switch (mode) {
					case READING:
						throw new ReadException(this, use);
					default:
						throw new WriteException(this, use);
				}
			}catch (IOException ioe) {
				switch (mode) {
					case READING:
						throw new ReadException(this, ioe);
					default:
						throw new WriteException(this, ioe);
				}
			}	
			//create instances when needed
			resetBlocks();
		}
		
		/**
		 * Restores block count and cleans storage instances.
		 */
		private void resetBlocks(){
			numBlockedPts = 0;
			blockedPts = null;
			blockIndx = 0;
		}

		/**
		 * Close a reading file that failed verification.
		 */
		private void closeRejected() {
			try {
				randAccess.close();
			} catch (IOException ioe) {
				//verification already failed
			}
			randAccess = null;
		}

		/**
		 * Add event to this decision event store.
		 * @param event Decision expert event to be stored.
		 * @throws DStoreException Description of problem.
		 */
		public void addEvent(DecisionEvent event) throws DStoreException {
			if (blockedPts == null) {
				blockedPts = new DecisionEventPoint[blockingSize];
				numBlockedPts = 0;
			}
			
			//create point to store
			DecisionEventPoint pt;
			
			ArrayList<String> stateNames = dExpert.getStateNames();
			// indexOf gives -1 for a state missing from the node's list.
			pt =
				new DecisionEventPoint(
					event.getTime(),
					stateNames.indexOf("" + event.getCurrState()), stateNames.indexOf("" + event.getPrevState()));
			// Points are only buffered here; they reach the file when the block fills, on seek or
			// on close.
			blockedPts[numBlockedPts] = pt;
			numBlockedPts++;

			// Write data when a block is filled
			if (numBlockedPts == blockingSize)
				writeBlockData();
		}

		/**
		 * Write the data associated with the current block of data entries.
		 * @throws DStoreException Storage exception when writing.
		 */
		private void writeBlockData() throws DStoreException {
			//write data
			try {
				for (int i = 0; i < numBlockedPts; i++) {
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
		 * Retrieve the next event of this decision expert.
		 * Null is returned when all events have been read. 
		 * @return Decision expert event or null.
		 * @throws DStoreException
		 */
		public DecisionEvent getNextDecisionEvent() throws DStoreException {
			DecisionEventPoint pt = null;

			// Refill only when the buffer is empty. An EOFException partway through keeps the
			// short block; only an empty block returns null.
			if (numBlockedPts < 1) {
				if (blockedPts == null) {
					blockedPts = new DecisionEventPoint[blockingSize];
					numBlockedPts = 0;
				}
				try {
					blockIndx = 0;
					while(numBlockedPts < blockingSize){
						blockedPts[numBlockedPts] =
							new DecisionEventPoint(
								randAccess.readLong(), randAccess.readInt(),
								randAccess.readInt());
						numBlockedPts++;
					}
				} catch (EOFException e) {
					//prevent return without delivering all events
					if (numBlockedPts < 1) {
						return null;
					}
				} catch (IOException ioe) {
					throw new ReadException(this, ioe);
				}
			}

			// numEvents comes from the header, so points beyond the stored count are never
			// delivered even when buffered.
			if (allEventsRead()) return null;
			numEventsRead++;
			pt = blockedPts[blockIndx];
			blockIndx++;
			numBlockedPts--;

			ArrayList<String> stateNames = dExpert.getStateNames();

			//derive state logical state name from supported state definitions
			MState currState = new MState();
			// Indices outside the node's current states, including the -1 stored for an unknown
			// state, decode as UNDECIDED.
			String currStateName =
				(stateNames.size() > pt.currState && pt.currState > -1)
					? stateNames.get(pt.currState)
					: MState.State.UNDECIDED.toString();
			// An empty name keeps the default MState.
			if (!currStateName.equals("")) {
				currState = new MState(currStateName);
			}
			
			//derive state logical state name from supported state definitions
			MState prevState = new MState();
			String prevStateName =
				(stateNames.size() > pt.prevState && pt.prevState > -1)
					? stateNames.get(pt.prevState)
					: MState.State.UNDECIDED.toString();
			if (!prevStateName.equals("")) {
				prevState = new MState(prevStateName);
			}	
			
			// Equal decoded states yield null, so null from here does not always mean the data is
			// exhausted; allEventsRead tells the two apart.
			if (currState.equals(prevState)) return null;

			DecisionEvent faultEvent = new DecisionEvent();
			faultEvent.setTime(new Long(pt.time));
			faultEvent.setSource(dExpert);
			faultEvent.setPrevState(prevState);
			faultEvent.setCurrState(currState);

			return faultEvent;
		}
		
		/**Identifies whether a data set associated with this storage is open.
		 * 
		 * @return True if open.
		 */
		public boolean isOpen(){
			return (randAccess != null);
		}
		
		/**
		 * Retrieve the number of event associated with this storage.
		 * @return Total number of events
		 * @throws DStoreException Description of problem.
		 */
		public int getNumEvents() throws DStoreException{
	 		return numEvents;
		}
		
		/**
		 * Move the file pointer to the position of the next event of the store.
		 * @param eventIndex Index of position to move to.
		 * @throws DStoreException Description of failure.
		 */
		public void seek(int eventIndex) throws DStoreException {
			 // Each event is a long and two ints, 16 bytes, so index 3 lands at eventOffset + (32
			 // + 384) / 8 = eventOffset + 52, just past the 4-byte count and three events. In
			 // writing mode any buffered points are written before the seek.
			 if (mode == Mode.WRITING) {
				 writeBlockData();
			 }
			 try {
				//skip the event count int, then 128 bits per event, converted to bytes
				randAccess.seek(
					 eventOffset + (32 + eventIndex * 128) / 8);  
			 }catch (IOException ioe) {
				  throw new ReadException(this, ioe);
			 }
			 //anticipate next position
			 if (mode != Mode.WRITING) {
				 numEventsRead = eventIndex;
			 }
			 //restart bloking
			 resetBlocks();
		}


		/**
		 * Disconnect any connections to model storage synchronization.
		 * @throws DStoreException 
		 */
		public void close() throws DStoreException {
			if (randAccess != null){
				 // A write failure is held so the stream is still closed; if closing also fails,
				 // the write failure becomes its cause.
				 IOException tryException = null;
				 try {
					 switch (mode){
						 case WRITING:
							 // The pending block must reach the file before the count is written,
							 // because numEvents only grows as points are flushed; writing the
							 // count first would leave out the last partial block.
							 writeBlockData();
							 // eventOffset points at the count placeholder written as zero in
							 // open, so the final count overwrites it in place.
							 randAccess.seek(eventOffset);
							 randAccess.writeInt(numEvents);
							 break;
						 case READING:
							 break;
					 }
				 }catch (IOException ioe){
					tryException = ioe;
				 }finally {
					 try {
						//close stream
						 randAccess.close();
						//reset storage references
						 randAccess = null;
					 }catch (IOException ioe) {
						 if (tryException != null) ioe.initCause(tryException);
						throw new DisconnectException(this, ioe);
					}
				 }
				 if (tryException != null) 
					 throw new DisconnectException(this, tryException);
			}
		}

		/**
		 * Delete the storage file. 
		 * @throws DStoreException Description of failure.
		 */
		public void delete() throws DStoreException {
			// An open file cannot be deleted; it must be closed first.
			if (isOpen()) throw new DataStoreBusyException(this, "Cannot delete storage still in use");
			try {
				File currFile = file.getCanonicalFile();
				if (currFile.exists() && currFile.isFile()) {
					currFile.delete();
				}
			}catch (IOException ioe) {
				throw new ReadException(this, ioe);
			}
		}
		
		/**
		 * Identifies whether a reading data set has all of its events read.
		 * Useful for deciding when a storage reading has reached the end of its events.
		 * Note that read internally buffers so when this returns true, there may still be events to be delivered
		 * by getNextEvent.
		 * @return True when all events have been read.
		 * */
		public boolean allEventsRead(){
			return (numEvents == numEventsRead);
		}		
	
		/**
		 * Contains time and state indices for a decision event.
		 * Used for intermediate storage.
		 */
		class DecisionEventPoint {
			public long time;
			public int currState;
			public int prevState;
			
			/**
			 * Create container for a decision event.
			 * @param timeIn Event time.
			 * @param currStateIn Current state.
			 * @param prevStateIn Previous state.
			 */
			public DecisionEventPoint(long timeIn, int currStateIn, int prevStateIn) {
				time = timeIn;
				currState = currStateIn;
				prevState = prevStateIn;
			}
			
			/** Setup the time for the decision event. */
			public void setTime(long timeIn) {
				time = timeIn;
			}
			/** Retrieve the time for this decision event. */
			public long getTime() {
				return time;
			}
			/** Setup the index stored for the current state for the decision event. */
			public void setCurrState(int currStateIn) {
				currState = currStateIn;
			}
			/** Retrieve the current state index stored for the decision event. */
			public int getCurrState() {
				return currState;
			}
			/** Setup the index stored for the previous state for the decision event. */
			public void setPrevState(int prevStateIn) {
				prevState = prevStateIn;
			}
			/** Retrieve the previous state index stored for the decision event. */
			public int getPrevState() {
				return prevState;
			}
		}
	}
	

	/**
	 * Empty constructor for auto-generated usage.
	 * Only use when setting-up project before this storage has been setup.
	 */
	public FILEDecisionEventStorage() {}

	/**
	 * Construct the decision event store and associate it with all possible decision experts.
	 * @param modelIn Model to which this decision event store applies.
	 * @param dataSetNameIn Name of data set to which this decision event store applies.
	 * @param modelDirIn Project storage directory. Can be null if you do not want file create. 
	 * @param modelIdentifierIn Project identifier.
	 * @throws DStoreException Description of failure.
	 */
	public FILEDecisionEventStorage(ProjectTraversal modelIn, String dataSetNameIn, File modelDirIn, long modelIdentifierIn)
		throws DStoreException {
		this.model = modelIn;
		this.dataSetName = dataSetNameIn;
		this.modelDir = modelDirIn;
		// With no project directory stoDir is null, and file names resolve relative to the working
		// directory.
		this.stoDir = (modelDir != null ? new File(modelDir, "filestore") : null) ;
		this.modelIdentifier = modelIdentifierIn;

		//Initialize
		dStorages = new HashMap<String, DecisionFileStorage>();
		//create access for all of the storage strategies
		for (ExpertNode dExpert : model.traverseDecisionNodes()){
			DecisionFileStorage dStorage = 
				new DecisionFileStorage(dExpert, dataSetName);
			dStorages.put(dExpert.getName(), dStorage);
		}
	}
	
	/**
	 * Resets file directory for this storage.
	 * Implemented by the decision storage strategies to support project changes.
	 * @param modelDirIn Project directory.
	 */
	public void setProjectFileDirectory(File modelDirIn) {
		modelDir = modelDirIn;
		this.stoDir = (modelDir != null ? new File(modelDir, "filestore") : null) ;
		for (String fkey : dStorages.keySet()) {
			DecisionFileStorage dStorage = dStorages.get(fkey);
			try {
				// Failures are ignored per storage so one failed relocation does not stop the
				// rest.
				dStorage.updatePaths(true);
			}catch (Throwable e) {}
		}
	}
	

	/**
	 * Identify the identifier for the project to which these events are associated.
	 * @return Long identifier for the associated project.
	 */
	public long getProjectIdentifier(){
		return modelIdentifier;
	}
	
	/**
	 * Initiates connection for writing events to be stored to the data store.
	 * @throws DStoreException Generic exception to cover possible errors
	 */
	public void startWritingEvents() throws DStoreException {
		for (String fkey : dStorages.keySet()) {
			DecisionFileStorage dStorage = dStorages.get(fkey);
			// Every node's file is opened for writing together; an already open one stops the loop
			// with a busy error.
			if (dStorage.isOpen()) throw new DataStoreBusyException(this, "Event store already open for reading");
			dStorage.open(Mode.WRITING);
		}
	}

	/**
	 * Store a decision expert event in the data store.
	 * Store event - the event to be store with the data store.
	 * @throws DStoreException Generic exception to cover possible errors
	 */
	public void storeEvent(DecisionEvent event) throws DStoreException {
		//Get source from event - based on model expert node hierarchy find the file storage
		ExpertNode dExpert = 
			UserToolkit.getParent(ExpertNode.class, event.getSource());
		// The ExpertNode resolved from the event source supplies the name that selects the
		// storage.
		DecisionFileStorage dStorage = dStorages.get(dExpert.getName());
		dStorage.addEvent(event);
	}


	/**
	 * Conclude connection for writing events to be stored to the data store.
	 * @throws DStoreException Generic exception to cover possible errors
	 */
	public void stopWritingEvents() throws DStoreException {
		close();
	}

	
	/**
	 * Get the total number of events associated with this event storage.
	 * Result takes into account time consistence with associated phase events.
	 * Decision nodes that do not have any enabled fault nodes enabled defined are considered inconsistent.
	 * @param expertNodeName the name of the decision expert node
	 * @throws DStoreException Generic exception to cover possible errors.
	 */
	public int getNumEvents(String expertNodeName) throws DStoreException {		
		DecisionFileStorage fStorage = dStorages.get(expertNodeName);
		//No such internal decision expert.
		if (fStorage == null) {
			throw new DataStoreInconsistencyException(this, "Unknown decision node :  " + expertNodeName);
		}
		
		boolean closingRequired = false;
		int readPos = fStorage.numEventsRead;
		if (!fStorage.isOpen()) {
			try {
				fStorage.open(FILEDecisionEventStorage.Mode.READING);
				closingRequired = true;
			}catch (Throwable t) {
				//No file:
				return 0;
			}
		}
		// Counting always starts from the first event, whether the store was just opened or was
		// already being read.
		fStorage.seek(0);	
		//Get a correlation model associated with the decision expert (assume any will do).
		CorrelationModelTraversal corrModel = null;
		// The first listed correlation model that is also enabled supplies the phase events.
		for (String name : model.getCorrelationModelsForDecisionExpert(expertNodeName)) {
			for (CorrelationModelTraversal cm : model.traverseEnabledCorrelationModels()) {
				if (cm.getName().equals(name)) {
					corrModel = cm;
					break;
				}
			}
			if (corrModel != null) {
				break;
			}
		}
		
		if (corrModel != null) {
			try {
				FILEPhaseEventStorage peventStore = 
					new FILEPhaseEventStorage(model, corrModel, dataSetName, this.modelDir, this.modelIdentifier);
				peventStore.startReadingEvents(corrModel.getName());

				DecisionEvent lev = null;
				PhaseEvent pendingPt = null;
				int numEvents = 0;
				// Counting starts at the first decision event. After it, every decision event is
				// counted, plus each phase event later than the previous decision event and earlier
				// than the decision event just read.
				while (true) {
					DecisionEvent ev = fStorage.getNextDecisionEvent();
					if (lev == null && ev == null){
						// An empty store counts zero, as does a first decoded event whose states
						// are equal.
						peventStore.stopReadingEvents();
						return 0;
					}else if (lev != null) {
						while(pendingPt != null || !peventStore.isEndOfEvents()) {
							//Build retrieval for intermediate events
							PhaseEvent pt = (pendingPt != null) ? pendingPt : peventStore.getNextEvent();
							pendingPt = null;
		
							if (pt.getTime() > lev.getTime() && (ev == null || pt.getTime() < ev.getTime())) {
								numEvents++;
							}
							if (ev != null && pt.getTime() > ev.getTime()) {
								pendingPt = pt;
								break;
							}
						}
						//intermediate step complete.  
						if (ev != null) {
							lev = ev;
							numEvents++;
						}
						if (pendingPt != null || !peventStore.isEndOfEvents() || !fStorage.allEventsRead()) continue; 
						//Finished break.
						break;
					}
					lev = ev;
					numEvents++;
				}
				peventStore.stopReadingEvents();
				return numEvents;
			}finally {
				// Only a store opened here is closed; one already open for reading stays open and
				// returns to its read position.
				if (closingRequired) {
					fStorage.close();
				}else if (fStorage.mode == Mode.READING) {
					fStorage.seek(readPos);
				}
			}
		}else {
			throw new DStoreException(this, "Decision node does not have any enabled fault nodes:  " + expertNodeName);
		}
	}

	/**
	 * Initiates connection for reading events to be stored from the data store for analysis or viewing.
	 * @param dExpertName Name of decision source node. 
	 * @throws DStoreException Generic exception to cover possible errors
	 */
	public void startReadingEvents(String dExpertName) throws DStoreException {
		DecisionFileStorage dStorage = dStorages.get(dExpertName);
		//No such internal decision expert.
		if (dStorage == null) {
			throw new DataStoreInconsistencyException(this, "Unknown decsion node :  " + dExpertName);
		}

		// Only one decision node can be read at a time; starting the node already being read
		// restarts it instead.
		boolean alreadyOpen = false;
		if (dStorage.isOpen()) {
			alreadyOpen = true;
			if (!dExpertName.equals(nextDExpertName)) {
				throw new DataStoreBusyException(this, "Event store already open for reading");
			}
		}
		if (!alreadyOpen) {
			//Get correlation model associated with the decision expert.
			//Get a correlation model associated with the decision expert (assume any will do).
			CorrelationModelTraversal corrModel = null;
			for (String name : model.getCorrelationModelsForDecisionExpert(dExpertName)) {
				for (CorrelationModelTraversal cm : model.traverseEnabledCorrelationModels()) {
					if (cm.getName().equals(name)) {
						corrModel = cm;
						break;
					}
				}
				if (corrModel != null) {
					break;
				}
			}
			
			if (corrModel != null) {
				//Connect phase event storage.
				phaseEventStore = 
					new FILEPhaseEventStorage(model, corrModel, dataSetName, this.modelDir, this.modelIdentifier);
				phaseEventStore.startReadingEvents(corrModel.getName());
				dStorage.open(FILEDecisionEventStorage.Mode.READING);
				nextDExpertName = dExpertName;
			}else {
				throw new ReadException(this, "No correlation model associated with decision expert node");
			}
		}else {
			//rest interior storage.
			phaseEventStore.reset();
			dStorage.seek(0);
		}
		// Cleared on every start so state from an earlier pass is not reused.
		lastEvent = null;
		pendingPhaseEvent = null;
		intermediateEvents = new ArrayList<DecisionEvent>(); 
	}

	
	/**
	 * Retrieve the next event that is either used to describe an intermediate point or 
	 * provide the next valid point.
	 * @return Next decision expert event from the data store associated with project.
	 * @throws DStoreException Generic exception to cover possible errors
	 */
	public DecisionEvent getNextEvent() throws DStoreException {
		//retrieve all intermediate events accumulated intil a null is returned. 
		if (intermediateEvents != null && !intermediateEvents.isEmpty()){
			return intermediateEvents.remove(0);
		}
		
		DecisionFileStorage dStorage = dStorages.get(nextDExpertName);
		DecisionEvent ev = dStorage.getNextDecisionEvent();
		
		if (lastEvent == null && ev == null){
			throw new ReadException(this, "No more events");
		}else if (lastEvent != null) {
			//reverse formulate state change for intermediate events
			boolean stateChange = true;
			// Each phase event strictly between lastEvent and ev becomes an intermediate event
			// holding lastEvent's current state. Only the first keeps lastEvent's previous state;
			// later ones repeat the current state as previous. For decision events at 10 (A to B)
			// and 50 (B to C) and phase events at 20 and 30, successive calls yield 10, then 20 (A
			// to B), 30 (B to B) and 50.
			while(pendingPhaseEvent != null || !phaseEventStore.isEndOfEvents()) {
				//Build retrieval for intermediate events
				PhaseEvent pt = (pendingPhaseEvent != null) ? pendingPhaseEvent : phaseEventStore.getNextEvent();
				pendingPhaseEvent = null;

				if (pt.getTime() > lastEvent.getTime() && (ev == null || pt.getTime() < ev.getTime())) {
					DecisionEvent ev2 = new DecisionEvent();
					ev2.setTime(pt.getTime());
					ev2.setCurrState(lastEvent.getCurrState());
					ev2.setPrevState(stateChange ? lastEvent.getPrevState() : lastEvent.getCurrState());
					ev2.setSource(lastEvent.getSource());
					stateChange = false;
					intermediateEvents.add(ev2);
				}
				// A phase event later than ev ends the scan and is held for the next call.
				if (ev != null && pt.getTime() > ev.getTime()) {
					pendingPhaseEvent = pt;
					break;
				}
			}
			//intermediate step complete.  
			if (ev != null) {
				lastEvent = ev;
				intermediateEvents.add(lastEvent);
			}
			//If defined return intermediate events
			if (!intermediateEvents.isEmpty()) return intermediateEvents.remove(0);
			return null;
		}else if (ev != null){
			lastEvent = ev;
			return lastEvent;
		}
		return null;
	}
	
	/**
	 * Retrieve a list of decision events from a data store for analysis or viewing.
	 * Returned events are subject to any constraints that applied to getNextEvent().
	 * Restarts reading for the current decision expert and stops reading when done.
	 * @param startIndex Starting index for events desired in list. 
	 * @param stopIndex Index for the event that is not desired in list.
	 * @return An array list of decision expert events.
	 * @throws DStoreException Generic exception to cover possible errors
	 */
	public ArrayList<DecisionEvent> getEventBlock(int startIndex, int stopIndex)
	throws DStoreException {
		ArrayList<DecisionEvent> dEvents = new ArrayList<DecisionEvent>();
		// Must follow startReadingEvents, since it restarts the node currently being read; reading
		// is stopped on return. Indices count every getNextEvent result, intermediate events and
		// nulls included.
		startReadingEvents(nextDExpertName);
		try {
			int eventsRead = 0;
			//Skip events to start index
			while (eventsRead < startIndex) {
				getNextEvent();
				eventsRead++;
			}
			//Accumulate request data
			while (!isEndOfEvents() && eventsRead < stopIndex) {
				dEvents.add(getNextEvent());
				eventsRead++;
			}
		}finally {
			try {
				stopReadingEvents();
			}catch (DStoreException ex){
				//Swallow any exceptions for clean-up here to keep close from breaking transition on getEventBlock.
			}
		}
		return dEvents;
	}

	
	/**
	 * Tests whether all events, including intermediate ones, have been retrieved.
	 *  @return True when the last event has been retrieved.
	 *  @throws DStoreException Description of problem.
	 *  */
	public boolean isEndOfEvents() throws DStoreException{	
		DecisionFileStorage dStorage = dStorages.get(nextDExpertName);
        // Reading has ended only when the queue is empty, the header count is reached and the
        // phase store is exhausted with no phase event held; no one of these alone is enough.
        return (intermediateEvents == null || intermediateEvents.isEmpty()) &&
        	dStorage.allEventsRead() && phaseEventStore.isEndOfEvents() && pendingPhaseEvent == null;
	}
	
	/**
	 * Conclude connection for reading events to be stored to the data store.
	 * @throws DStoreException Generic exception to cover possible errors
	 */
	public void stopReadingEvents() throws DStoreException {
		if (nextDExpertName != null){
			DecisionFileStorage dStorage = dStorages.get(nextDExpertName);
			dStorage.close();
			nextDExpertName = null;
			// Left null here, which is why getNextEvent and isEndOfEvents check for null.
			intermediateEvents = null;
			lastEvent = null;
			pendingPhaseEvent = null;
			phaseEventStore.close();
			phaseEventStore = null;
		}
	}

	/**
	 * Close all decision file storages and the phase event store.
	 * @throws DStoreException Generic exception to cover possible errors
	 */
	public void close() throws DStoreException {
		for (String fkey : dStorages.keySet()) {
			DecisionFileStorage dStorage = dStorages.get(fkey);
			dStorage.close();
		}
		if (phaseEventStore != null) {
			phaseEventStore.close();
		}
		if (nextDExpertName != null) {
			nextDExpertName = null;
		}
	}
	
	
	/**
	 * Ensure any lingering changes associated with connections to storage are stored to the model project.
	 * @throws DStoreException Generic exception to cover possible errors
	 */
	public void flush() throws DStoreException {
		//intentionally do nothing	
	}
	
	/**
	 * Delete events in the storage for the associated dataset name and retain storage for new events to be added.
	 * @throws DStoreException Generic exception to cover possible errors
	 */
	public void deleteEvents() throws DStoreException {
		// Deletion stops at the first open storage; storages earlier in the loop are already
		// deleted.
		for (String fkey : dStorages.keySet()) {
			DecisionFileStorage dStorage = dStorages.get(fkey);
			dStorage.delete();
		}
	}

}
