/*
 * Stores fault detector state-change events in one binary file per enabled fault detector and
 * reads them back one by one, by index range, or collated against phase signal data into temporary
 * cache files. Each file holds a header of state names, then an event count, then fixed 16-byte
 * records. Records pass through a 1000-record buffer that is flushed when full or on close. The
 * outer class routes each call to the per-detector FaultFileStorage chosen by detector name.
 * Writing runs startWritingEvents, storeEvent, then stopWritingEvents; reading runs
 * startReadingEvents, then getNextEvent or getEventBlock, then stopReadingEvents or close.
 */
package plugin.dstore.filestore;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.FaultDetector;
import com.solralia.core.FaultEvent;
import com.solralia.core.MState;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectFileCreatable;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.ConnectException;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStoreBusyException;
import com.solralia.core.datastore.DataStoreInconsistencyException;
import com.solralia.core.datastore.DisconnectException;
import com.solralia.core.datastore.FaultEventStorage;
import com.solralia.core.datastore.ReadException;
import com.solralia.core.datastore.WriteException;
import com.solralia.daccess.DataSlice;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File based fault event data storage.
 */
public class FILEFaultEventStorage implements FaultEventStorage, ProjectFileCreatable {

    private static final Logger log = Logger.getLogger(FILEFaultEventStorage.class.getName());
    /**
     * Static, so one lock is shared by every instance; it guards the check that both collated
     * cache files exist.
     */
    static final Object cacheLock = new Object();
    private PhaseTraversal phase;
    private CorrelationModelTraversal corrModel;
    private ProjectTraversal project;
    private File modelDir;
    private File stoDir;
    private long modelIdentifier;
    /**
     * Keyed by fault detector name and filled in the constructor with only the detectors enabled
     * in the phase at that time, so storeEvent and the read methods find storages by that name.
     */
    private HashMap<String, FaultFileStorage> fStorages;
    /**
     * Detector chosen by the last startReadingEvents call; getEventBlock needs it to reopen the
     * reader, and close clears it.
     */
    private transient String nextFaultDetName;
    private transient MState prevState;
    private String dataSetName;
    /**
     * Signal reader created while building the collated cache; kept so close can release it.
     */
    private transient FILEPhaseDataStorage sigDataStore;
    /**
     * Storage that getNextEvent, getEventBlock and isEndOfEvents read from; set by
     * startReadingEvents.
     */
    private transient FaultFileStorage readFS;
    private transient DataSlice alarmSliceForRead;
    private transient DataSlice timeSliceForRead;

    /**
     * Selects whether FaultFileStorage.open writes a fresh header or reads and checks an existing
     * one.
     */
    public static enum Mode {

        WRITING, READING
    }

    public FILEFaultEventStorage() {
    }

    /**
     * Without a model directory the store directory stays null, so File treats the parent as
     * absent and file names resolve against the working directory until setProjectFileDirectory
     * supplies one.
     */
    public FILEFaultEventStorage(ProjectTraversal projectIn, CorrelationModelTraversal corrModelIn, PhaseTraversal phaseIn, String dataSetNameIn, File modelDirIn, long modelIdentifierIn) throws DStoreException {
        phase = phaseIn;
        corrModel = corrModelIn;
        project = projectIn;
        dataSetName = dataSetNameIn;
        modelDir = modelDirIn;
        stoDir = modelDir != null ? new File(modelDir, "filestore") : null;
        modelIdentifier = modelIdentifierIn;

        fStorages = new HashMap<String, FaultFileStorage>();
        FaultFileStorage fStorage;
        // One storage per enabled detector; each works out its file path now but opens nothing.
        for (FaultDetector faultDet : phase.traverseEnabledFaultDetectors()) {
            fStorage = new FaultFileStorage(faultDet, dataSetName);
            fStorages.put(faultDet.getName(), fStorage);
        }
    }

    /**
     * Points every detector file at the new directory and renames any existing file to match; a
     * failure for one storage is ignored so the others are still moved.
     */
    public void setProjectFileDirectory(File modelDirIn) {
        this.modelDir = modelDirIn;
        this.stoDir = modelDir != null ? new File(modelDir, "filestore") : null;
        FaultFileStorage fStorage;
        for (String fkey : fStorages.keySet()) {
            fStorage = fStorages.get(fkey);
            try {
                fStorage.updatePaths(true);
            } catch (Throwable ignore) {
            }
        }
    }

    public long getProjectIdentifier() {
        return modelIdentifier;
    }

    /**
     * Refuses to start if a storage is already open, then opens each for writing, which writes its
     * header and a zero event count. The collated cache files are deleted so a later cache build
     * won't reuse data from before these events.
     */
    public void startWritingEvents() throws DStoreException {
        FaultFileStorage fStorage;
        for (String fkey : fStorages.keySet()) {
            fStorage = fStorages.get(fkey);
            if (fStorage.isOpen()) {
                throw new DataStoreBusyException(this, "Event store already open for reading");
            }

            fStorage.open(Mode.WRITING);
        }

        getCollatedAlarmCacheFile().delete();
        getCollatedAlarmCacheTimeFile().delete();
    }

    /**
     * The event's source must be a FaultDetector; its name picks the storage, where the event is
     * buffered until 1000 are held or the store is closed.
     */
    public void storeEvent(FaultEvent event) throws DStoreException {
        FaultFileStorage fStorage = fStorages.get(((FaultDetector) event.getSource()).getName());
        fStorage.addEvent(event);
    }

    public void stopWritingEvents() throws DStoreException {
        close();
    }

    /**
     * A closed file is opened briefly for reading, so the count comes from its header; while a
     * storage is open for writing the count covers only records already flushed from the buffer.
     */
    public int getNumEvents(String faultDetName) throws DStoreException {
        FaultFileStorage fs = fStorages.get(faultDetName);
        boolean closeReq = !fs.isOpen();
        if (closeReq) {
            fs.open(Mode.READING);
        }
        int numEvents = fs.getNumEvents();
        if (closeReq) {
            fs.close();
        }
        return numEvents;
    }

    /**
     * Opens the named detector's file at its first record and remembers the name so getEventBlock
     * can reopen it later.
     */
    public void startReadingEvents(String faultDetName) throws DStoreException {
        readFS = fStorages.get(faultDetName);
        nextFaultDetName = faultDetName;
        readFS.open(Mode.READING);
    }

    private File getCollatedAlarmCacheFile() {
        // The name joins the project identifier with the correlation model and phase names, so
        // each model and phase pair gets its own file in the temp directory, removed when the JVM
        // exits.
        File f = new File(System.getProperty("java.io.tmpdir"), String.format("%d_%s_%s.alrm", modelIdentifier, corrModel.getName(), phase.getName()));
        f.deleteOnExit();
        return f;
    }

    private File getCollatedAlarmCacheTimeFile() {
        File f = new File(System.getProperty("java.io.tmpdir"), String.format("%d_%s_%s.time", modelIdentifier, corrModel.getName(), phase.getName()));
        f.deleteOnExit();
        return f;
    }

    /**
     * Data counts as cached only when both the alarm file and its time file exist.
     */
    private boolean isDataCached() {
        synchronized (cacheLock) {
            return getCollatedAlarmCacheFile().exists() && getCollatedAlarmCacheTimeFile().exists();
        }
    }

    /**
     * Builds the collated cache by walking the phase signal data point by point alongside each
     * detector's events. For each point it writes one alarm row holding, per detector, the state
     * index of the latest event reached, or Integer.MIN_VALUE when the point has no value for that
     * signal, and writes the point time to the time file. It also counts per detector the points
     * with a value and appends those counts as the last alarm row.
     */
    private void generateCollatedAlarmCacheFile() throws Exception {
        if (log.isLoggable(Level.FINE)) {
            log.fine(String.format("Generating cache file for %s %s", corrModel.getName(), phase.getName()));
        }
        List<FaultDetector> fds = phase.traverseEnabledFaultDetectors();
        DataSlice alarmSlice = new DataSlice(fds.size());
        alarmSlice.openWriter(getCollatedAlarmCacheFile().getCanonicalPath());


        DataSlice timeSlice = new DataSlice(1);
        timeSlice.openWriter(getCollatedAlarmCacheTimeFile().getCanonicalPath());

        // Closing then reopening every storage for reading restarts each file at its first event,
        // whatever state the storages were in.
        for (FaultFileStorage s : fStorages.values()) {
            s.close();
        }

        for (FaultFileStorage s : fStorages.values()) {
            s.open(FILEFaultEventStorage.Mode.READING);
        }

        ArrayList<String> sigNames = new ArrayList<String>();
        List<FaultEvent> levList = new LinkedList<FaultEvent>();
        List<FaultEvent> evList = new LinkedList<FaultEvent>();
        // Index i of sigNames, levList, evList and the arrays below belongs to fds.get(i), and
        // pt.getVal(i) is read with that same index.
        for (FaultDetector fd : fds) {
            sigNames.add(fd.getInputSignal().getName());
            levList.add(null);
            evList.add(null);
        }
        // processedFaultDets marks detectors whose first read gave no event, which are then left
        // out; processedFaultDetsLoop marks detectors whose current event has been reached and
        // whose next event must be read.
        BitSet processedFaultDets = new BitSet();
        BitSet processedFaultDetsLoop = new BitSet();
        // Per detector, counts points with a value from its first event onward; written as the
        // final alarm row.
        int[] eventCountArray = new int[fds.size()];
        Arrays.fill(eventCountArray, 0);
        // alarmArray holds the state index of the latest event reached; tmpAlarmArray is the row
        // written for the current point, where Integer.MIN_VALUE means no state.
        int[] alarmArray = new int[fds.size()];
        Arrays.fill(alarmArray, Integer.MIN_VALUE);
        int[] tmpAlarmArray = new int[fds.size()];
        Arrays.fill(tmpAlarmArray, Integer.MIN_VALUE);
        long[] times = new long[1];
        int indx;
        long ptTS;
        long evTS;
        long levTS;
        // read signal data and events alternately and compare to determine
        // number of occurrences
        sigDataStore = new FILEPhaseDataStorage(project, corrModel, phase, dataSetName, modelDir, modelIdentifier);
        sigDataStore.startReadingPhaseData(sigNames);
        // Every bit starts set and one clears only when a point lands exactly on that detector's
        // first event time; rows are recorded only after at least one bit has cleared.
        BitSet firstEvent = new BitSet();
        for (indx = 0; indx < fds.size(); indx++) {
            processedFaultDetsLoop.set(indx);
            firstEvent.set(indx);
        }
        ptTS = 0;
        evTS = 0;
        levTS = 0;
        while (!sigDataStore.isEndOfData()) {
            // Reads a new event only for flagged detectors, which at the start is all of them. The
            // first event read becomes both the last and the current event; if that first read is
            // null the detector is marked done.
            for (indx = 0; indx < fds.size(); indx++) { // GET NEXT EVENT
                if (processedFaultDetsLoop.get(indx)) {
                    FaultEvent ev;
                    evList.set(indx, ev = fStorages.get(fds.get(indx).getName()).getNextFaultEvent());
                    if (levList.get(indx) == null) {
                        if (ev == null) {
                            processedFaultDets.set(indx);
                        } else {
                            levList.set(indx, ev);
                        }
                    }
                    processedFaultDetsLoop.clear(indx);
                }
            }

            // get next signal data point
            DataPoint pt = sigDataStore.getNext();
            ptTS = pt.getTime();

            for (indx = 0; indx < fds.size(); indx++) { // NOW COMPARE EVENT TO DATA POINT
                // Detectors whose current event was reached at this point wait until their next
                // event is read on the following pass.
                if (!processedFaultDets.get(indx) && !processedFaultDetsLoop.get(indx)) {
                    FaultEvent lev = levList.get(indx);
                    FaultEvent ev = evList.get(indx);
                    evTS = (ev != null ? ev.getTime() : 0);
                    levTS = (lev != null ? lev.getTime() : 0);
                    // Holds only while the detector's first event is still its current one, so the
                    // bit clears at most once, when a point falls exactly on that event's time.
                    if (lev == ev && firstEvent.get(indx) && levTS == ptTS) {
                        firstEvent.clear(indx);
                    }
                    // data point lies after the last event and before the
                    // current event timestamp
                    if (ptTS > levTS && (ev == null || ptTS < evTS)) {
                        if (pt.getVal(indx) != null) {
                            eventCountArray[indx]++;
                            tmpAlarmArray[indx] = alarmArray[indx];
                        } else {
                            tmpAlarmArray[indx] = Integer.MIN_VALUE;
                        }
                    }
                    // if at or past the current event,
                    // update lev with current event
                    if (ev != null && ptTS >= evTS) {
                        processedFaultDetsLoop.set(indx);
                        levList.set(indx, ev);
                        alarmArray[indx] = fds.get(indx).getStateNames().indexOf(ev.getCurrState().getName());
                        if (pt.getVal(indx) == null) {
                            tmpAlarmArray[indx] = Integer.MIN_VALUE;
                        } else {
                            eventCountArray[indx]++;
                            tmpAlarmArray[indx] = alarmArray[indx];
                        }
                    }
                }
            }

            // record data
            times[0] = ptTS;
            // Leading points before any first event coincides with a point are dropped, and the
            // alarm and time files gain rows together.
            if (firstEvent.cardinality() < fds.size()) {
                alarmSlice.addSlice(tmpAlarmArray);
                timeSlice.addSlice(times);
            }

            // Stops before the end of the signal data only when every detector had no events at
            // all.
            if (processedFaultDets.cardinality() == fds.size()) {
                break;
            }
        }
        sigDataStore.stopReadingData();

        timeSlice.close();

        // The count row is added after the time file is closed, so the alarm file ends up with one
        // more row than the time file.
        alarmSlice.addSlice(eventCountArray);
        alarmSlice.close();

        for (FaultFileStorage s : fStorages.values()) {
            s.close();
        }
        if (log.isLoggable(Level.FINE)) {
            log.fine(String.format("Generated cache file for %s %s", corrModel.getName(), phase.getName()));
        }
    }

    /**
     * Returns null at the end of the events and also for a record whose previous and current
     * states match; isEndOfEvents tells the two apart.
     */
    public FaultEvent getNextEvent() throws DStoreException {
        return readFS.getNextFaultEvent();
    }

    /**
     * Reopens the reader for the detector given to startReadingEvents, seeks to startIndex and
     * reads through stopIndex inclusive; e.g. 10 to 12 returns at most three entries, fewer near
     * the end, and an entry can be null as getNextEvent allows.
     */
    public ArrayList<FaultEvent> getEventBlock(int startIndex, int stopIndex) throws DStoreException {
        ArrayList<FaultEvent> faultEvents = new ArrayList<FaultEvent>();
        if (nextFaultDetName == null) {
            throw new DStoreException("Cannot read fault events without opening the event store.");
        }
        stopReadingEvents();
        startReadingEvents(nextFaultDetName);
        readFS.seek(startIndex);

        int eventsRead = startIndex;
        while (eventsRead <= stopIndex && !isEndOfEvents()) {
            faultEvents.add(getNextEvent());
            eventsRead++;
        }
        return faultEvents;
    }

    /**
     * True when no detector has been chosen for reading, or when as many records have been
     * consumed as the header counts.
     */
    public boolean isEndOfEvents() throws DStoreException {
        return (readFS == null || readFS.allEventsRead());
    }

    public void stopReadingEvents() throws DStoreException {
        if (readFS != null) {
            readFS.close();
        }
    }

    /**
     * Closing a storage open for writing flushes its buffer and event count; forgetting the
     * reading detector makes getEventBlock refuse until startReadingEvents is called again.
     */
    public void close() throws DStoreException {
        FaultFileStorage fStorage;
        for (String fkey : fStorages.keySet()) {
            fStorage = fStorages.get(fkey);
            fStorage.close();
        }
        if (sigDataStore != null) {
            sigDataStore.close();
        }
        if (nextFaultDetName != null) {
            nextFaultDetName = null;
        }
    }

    /**
     * Buffered events reach the file only when a block of 1000 fills, on seek while writing, or on
     * close.
     */
    public void flush() throws DStoreException {
    }

    /**
     * Each storage throws DataStoreBusyException while open, so the store must be closed before
     * deleting.
     */
    public void deleteEvents() throws DStoreException {
        FaultFileStorage fStorage;
        for (String fkey : fStorages.keySet()) {
            fStorage = fStorages.get(fkey);
            fStorage.delete();
        }
    }

    /**
     * File based storage of the events of one fault detector.
     */
    public final class FaultFileStorage {

        /**
         * Charset used to decode state names read from the header.
         */
        private static final String CHAR_SET_NAME = "UTF-8";
        /**
         * Counts records consumed while reading; compared with numEvents to detect the end.
         */
        private transient int numEventsRead = 0;
        /**
         * Holds up to blockingSize records: pending writes in WRITING mode, or records read ahead
         * in READING mode. numBlockedPts is how many remain, and blockIndx is the next one to
         * return when reading.
         */
        private transient FaultEventPoint[] blockedPts = null;
        private transient int numBlockedPts;
        private transient int blockingSize = 1000;
        private transient int blockIndx = 0;
        private FaultDetector faultDet;
        private String dataSetName;
        private File file;
        /**
         * Byte width every state name is padded to in the header.
         */
        private transient int maxStrgLen;
        /**
         * In WRITING mode the number of records flushed so far; in READING mode the count read
         * from the header.
         */
        private transient int numEvents;
        /**
         * File position of the event count, just after the state name table; close writes the
         * final count back here and seek measures records from here.
         */
        private transient long eventOffset;
        private transient RandomAccessFile randAccess;
        private transient Mode mode;

        public FaultFileStorage(FaultDetector faultDetIn, String dataSetNameIn) throws DStoreException {
            faultDet = faultDetIn;
            dataSetName = dataSetNameIn;
            updatePaths(false);
        }
        
        /**
         * Uses a hist subdirectory named with the project identifier under the store directory
         * when it exists; otherwise the given directory.
         */
        private File getStorageDir(File sDir) {
            File fileTmp = new File(stoDir, "hist" + FILEFaultEventStorage.this.modelIdentifier);
            if (fileTmp.exists()) {
                return fileTmp;
            }

            return sDir;
        }

        public FaultDetector getFaultDet() {
            return faultDet;
        }

        /**
         * The path is built from the correlation model, phase, detector and data set names plus a
         * fixed fdevent suffix. The first call only records it; later calls with renaming set move
         * an existing file to the new path before switching to it.
         */
        public void updatePaths(boolean renaming) throws DStoreException {
            File fileTmp = new File(getStorageDir(stoDir), corrModel.getName()
                    + "_" + phase.getName() + "_" + faultDet.getName()
                    + "_" + dataSetName + "_" + "fdevent"
                    + ".sto");

            if (file == null || file.getName().equals("")) {
                file = fileTmp;
                return;
            }

            if (file.equals(fileTmp)) {
                return;
            }

            if (renaming) {
                // rename the old file, if there is one
                try {
                    File currFile = file.getCanonicalFile();
                    if (currFile.exists() && currFile.isFile()) {
                        currFile.renameTo(fileTmp.getCanonicalFile());
                    }
                    //else don't need to worry, no file to rename
                } catch (IOException ioe) {
                    throw new ConnectException(FILEFaultEventStorage.this, "Unable to update file paths for file based fault event store", ioe);
                }
            }
            file = fileTmp;
        }

        /**
         * Header layout: int state count, int padded name width, each name padded to that width,
         * then an int event count followed by 16-byte records.
         */
        public void open(Mode modeIn) throws DStoreException {
            mode = modeIn;

            ArrayList<String> stateNames = faultDet.getStateNames();
            boolean opened = false;
            try {
                switch (mode) {
                    case WRITING:
                        randAccess = new RandomAccessFile(file, "rw");
                        // Write state header and length for round padding
                        randAccess.writeInt(stateNames.size());
                        maxStrgLen = UserToolkit.getMaxStrgByteLen(stateNames);
                        randAccess.writeInt(maxStrgLen);
                        for (String stateName : stateNames) {
                            randAccess.write(UserToolkit.getPaddedStringBytes(stateName, maxStrgLen));
                        }
                        // Record index for the number of events, needed when
                        // updating number of events on close due to unknown
                        // number of saved events.
                        eventOffset = randAccess.getFilePointer();
                        numEvents = 0;
                        randAccess.writeInt(numEvents);
                        break;
                    // Reading checks that the header's state count and names match the detector's
                    // current states, so a file written with other states fails with
                    // DataStoreInconsistencyException.
                    case READING:
                        randAccess = new RandomAccessFile(file, "r");
                        // Read in the state header
                        int numReadStates = randAccess.readInt();
                        if (numReadStates != stateNames.size()) {
                            throw new DataStoreInconsistencyException(this, "Invalid number of states:  " + numReadStates);
                        }
                        maxStrgLen = randAccess.readInt();
                        String readStateName = "";
                        byte[] byteData = new byte[maxStrgLen];
                        for (String stateName : stateNames) {
                            if (randAccess.read(byteData) != -1) {
                                // Padding is removed with trim before the name is compared.
                                readStateName = new String(byteData, CHAR_SET_NAME).trim();
                            }
                            if (!readStateName.equals(stateName)) {
                                throw new DataStoreInconsistencyException(this, "Invalid state name:  " + readStateName);
                            }
                        }
                        // Read total number of events
                        eventOffset = randAccess.getFilePointer();
                        numEvents = randAccess.readInt();
                        numEventsRead = 0;
                        break;
                }
                opened = true;
            } catch (FileNotFoundException fnfe) {
                throw new ConnectException(this, fnfe);
            } catch (UnsupportedEncodingException use) {
                switch (mode) {
                    case READING:
                        throw new ReadException(this, use);
                    default:
                        throw new WriteException(this, use);
                }
            } catch (IOException ioe) {
                switch (mode) {
                    case READING:
                        throw new ReadException(this, ioe);
                    default:
                        throw new WriteException(this, ioe);
                }
            } finally {
                // On any failure the file is closed and randAccess reset to null, so isOpen stays
                // false.
                if (!opened && randAccess != null) {
                    try {
                        randAccess.close();
                    } catch (IOException ignore) {
                    }
                    randAccess = null;
                }
            }
            // Both modes start with an empty buffer.
            resetBlocks();
        }

        private void resetBlocks() {
            numBlockedPts = 0;
            blockedPts = null;
            blockIndx = 0;
        }

        /**
         * States are stored as indexes into the detector's state list, found from each state's
         * string form; a state not in the list is stored as -1. Records go to disk only once 1000
         * are buffered.
         */
        public void addEvent(FaultEvent event) throws DStoreException {
            if (blockedPts == null) {
                blockedPts = new FaultEventPoint[blockingSize];
                numBlockedPts = 0;
            }
            ArrayList<String> stateNames = faultDet.getStateNames();
            FaultEventPoint pt = new FaultEventPoint(event.getTime(), stateNames.indexOf("" + (event.getCurrState())), stateNames.indexOf("" + (event.getPrevState())));
            blockedPts[numBlockedPts] = pt;
            numBlockedPts++;

            if (numBlockedPts == blockingSize) {
                writeBlockData();
            }
        }

        /**
         * Each record is 16 bytes: an 8-byte time and two 4-byte state indexes. numEvents grows
         * only here, so it counts records actually written.
         */
        private void writeBlockData() throws DStoreException {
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
         * Refills the buffer with up to 1000 records once it is empty; reaching the end of file
         * after at least one record keeps the partial block. The header count, through
         * allEventsRead, ends reading rather than the file length.
         */
        public FaultEvent getNextFaultEvent() throws DStoreException {
            FaultEventPoint pt = null;
            if (numBlockedPts < 1) {
                if (blockedPts == null) {
                    blockedPts = new FaultEventPoint[blockingSize];
                    numBlockedPts = 0;
                }

                try {
                    blockIndx = 0;
                    while (numBlockedPts < blockingSize) {
                        blockedPts[numBlockedPts] = new FaultEventPoint(randAccess.readLong(), randAccess.readInt(), randAccess.readInt());
                        numBlockedPts++;
                    }
                    blockIndx = 0;
                } catch (EOFException e) {
                    if (numBlockedPts < 1) { //ok to read less than blocking size
                        return null;
                    }
                } catch (IOException ioe) {
                    throw new ReadException(this, ioe);
                }
            }
            if (allEventsRead()) {
                return null;
            }
            numEventsRead++;
            pt = blockedPts[blockIndx];
            blockIndx++;
            numBlockedPts--;
            ArrayList<String> stateNames = faultDet.getStateNames();
            MState currState = new MState();
            // Indexes outside the detector's state list, such as -1, become the UNDECIDED state
            // name.
            String currStateName = stateNames.size() > pt.currState && pt.currState > -1 ? stateNames.get(pt.currState) : MState.State.UNDECIDED.toString();
            if (!currStateName.equals("")) {
                currState = new MState(currStateName);
            }
            MState prevState = new MState();
            String prevStateName = stateNames.size() > pt.prevState && pt.prevState > -1 ? stateNames.get(pt.prevState) : MState.State.UNDECIDED.toString();
            if (!prevStateName.equals("")) {
                prevState = new MState(prevStateName);
            }
            // A record whose two states are equal is consumed but yields null.
            if (currState.equals(prevState)) {
                return null;
            }
            FaultEvent faultEvent = new FaultEvent();
            faultEvent.setTime(pt.time);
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

        /**
         * Position is eventOffset plus (32 + eventIndex*128) bits turned into bytes; e.g.
         * eventIndex 3 gives eventOffset + 52, the 4-byte count plus three 16-byte records. In
         * WRITING mode the buffer is flushed first so pending records land before the move; in
         * READING mode numEventsRead moves to the index so the end check still matches the header
         * count.
         */
        public void seek(int eventIndex) throws DStoreException {
            try {
                // skip the 4 byte (32 bit) total number of events, then
                // 16 bytes (128 bits) per event record
                if (mode == Mode.WRITING) {
                    writeBlockData();
                }
                randAccess.seek(eventOffset + (32 + eventIndex * 128) / 8);
            } catch (IOException ioe) {
                throw new ReadException(this, ioe);
            }
            if (mode == Mode.WRITING) {
                writeBlockData();
            } else {
                numEventsRead = eventIndex;
            }
            resetBlocks();
        }

        /**
         * In WRITING mode flushes the buffer and writes the final count at eventOffset. The file
         * is closed even if that fails; a close error carries the flush error as its cause,
         * otherwise the flush error is thrown after closing.
         */
        public void close() throws DStoreException {
            if (randAccess != null) {
                IOException tryException = null;
                try {
                    if (mode == Mode.WRITING) {
                        writeBlockData();
                        randAccess.seek(eventOffset);
                        randAccess.writeInt(numEvents);
                    }
                } catch (IOException ioe) {
                    tryException = ioe;
                } finally {
                    try {
                        randAccess.close();
                    } catch (IOException ioe) {
                        if (tryException != null) {
                            ioe.initCause(tryException);
                        }
                        throw new DisconnectException(this, ioe);
                    }
                    randAccess = null;
                }
                if (tryException != null) {
                    throw new DisconnectException(this, tryException);
                }
            }
        }

        /**
         * Only removes a regular file at the path, and refuses while the file is open.
         */
        public void delete() throws DStoreException {
            if (this.isOpen()) {
                throw new DataStoreBusyException(this, "Cannot delete storage still in use");
            }

            try {
                File currFile = file.getCanonicalFile();
                if (currFile.exists() && currFile.isFile()) {
                    currFile.delete();
                }
            } catch (IOException ioe) {
                throw new ReadException(this, ioe);
            }
        }

        public boolean allEventsRead() {
            return numEvents == numEventsRead;
        }

        /**
         * In-memory form of one 16-byte record; the state fields are indexes into the detector's
         * state names.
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
