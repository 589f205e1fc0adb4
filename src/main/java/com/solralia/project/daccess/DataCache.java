/*
 * Stores one run of cached data as a family of files that share a directory, a base name built
 * from id objects, and an extension, with one file per DataType. The openWriter methods write a
 * fixed-width binary info header of signal and phase names and open six DataSlice writers plus an
 * object stream for per-phase performance statistics. close writes those statistics and releases
 * every handle. openReader rebuilds the names and phases from the header, loads the statistics and
 * checks that slice widths and row counts agree. Both open paths refuse to run while isOpen() is
 * true, so a write session must be closed before reading.
 */
package com.solralia.project.daccess;

import com.solralia.core.ObservedSignal;
import com.solralia.core.UserToolkit;
import com.solralia.daccess.CachePhase;
import com.solralia.daccess.DataCacheAccessFile;
import com.solralia.daccess.DataSlice;
import com.solralia.model.AppException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class DataCache {

    /**
     * The constant order matters: getDataPath indexes dataPaths by ordinal and updatePaths walks
     * values() by position, so reordering or inserting constants shifts which stored path belongs
     * to which type.
     */
    public static enum DataType {

        /**
         * Each suffix sits between the id name and the extension; for example dirPath "/data", id
         * objects {"run", 7} and extension "bin" give "/data/run_7_obs.bin" for OBS.
         */
        INFO("_info"), PERF("_perf"), TIME("_time"), OBS("_obs"), PHASE("_phase"), PRED("_pred"), RES("_res"), FAULT("_fault");

        public final String ext;

        private DataType(String extIn) {
            ext = extIn;
        }
    }

    static {
        // Runs once when the class is initialised, before any instance exists.
        UserToolkit.fixEnumPersistenceDelegate(DataType.class);
    }
    /**
     * Leaves dirPath, idObjects and extension null; updatePaths throws a NullPointerException on
     * dirPath.trim() until a directory and an extension are set.
     */
    public DataCache() {
    }
    /**
     * dataPaths starts with every entry null, so updatePaths here fills each path fresh and
     * renames nothing. idObjects may be null, but dirPathIn and extensionIn may not.
     */
    public DataCache(String dirPathIn, Object[] idObjectsIn, String extensionIn) {
        dirPath = dirPathIn;
        idObjects = idObjectsIn;
        extension = extensionIn;
        updatePaths();
    }
    /**
     * Does not rebuild dataPaths; call updatePaths afterwards for the new directory to take
     * effect. The same holds for setIDObjects and setExtension.
     */
    public void setDirPath(String dirPathIn) {
        dirPath = dirPathIn;
    }
    public String getDirPath() {
        return dirPath;
    }
    public void setIDObjects(Object[] idObjectsIn) {
        idObjects = idObjectsIn;
    }
    public Object[] getIDObjects() {
        return idObjects;
    }
    public void setExtension(String extensionIn) {
        extension = extensionIn;
    }
    public String getExtension() {
        return extension;
    }
    /**
     * The array must hold at least DataType.values().length entries, because getDataPath and
     * updatePaths index it by ordinal up to that count.
     */
    public void setDataPaths(String[] dataPathsIn) {
        dataPaths = dataPathsIn;
    }
    public String[] getDataPaths() {
        return dataPaths;
    }
    public String getCanonicalDataPath(DataType dataType) {
        return UserToolkit.getCanonicalPath(getDataPath(dataType));
    }
    public File getCanonicalDataFile(DataType dataType) {
        return UserToolkit.getCanonicalFile(getDataPath(dataType));
    }
    public String getDataPath(DataType dataType) {
        return dataPaths[dataType.ordinal()];
    }
    /**
     * Returns null when no phases are loaded or the index is out of range; with three phases, both
     * -1 and 3 give null.
     */
    public CachePhase getCachePhase(int indx) {
        return (cachePhases != null && -1 < indx && indx < cachePhases.size()) ? cachePhases.get(indx) : null;
    }
    public ArrayList<CachePhase> getCachePhases() {
        return cachePhases;
    }
    public ArrayList<String> getObsSigNames() {
        return obsSigNames;
    }
    /**
     * The names list is rebuilt before delegating, so a null array means zero observed signals and
     * an obs slice of width zero.
     */
    public void openWriter(String[] obsSigs, ArrayList<CachePhase> cachePhasesIn, int blockingSize) throws AppException {
        if (isOpen()) {
            throw new AppException(this, "Data cache is already open for reading/writing");
        }
        obsSigNames = new ArrayList<>();
        if (obsSigs != null) {
            obsSigNames.addAll(Arrays.asList(obsSigs));
        }
        openWriter((cachePhasesIn == null) ? new ArrayList<CachePhase>() : cachePhasesIn, blockingSize);
    }
    /**
     * Same as the array overload, except that the names come from each ObservedSignal's getName().
     */
    public void openWriter(ArrayList<ObservedSignal> obsSigs, ArrayList<CachePhase> cachePhasesIn, int blockingSize) throws AppException {
        if (isOpen()) {
            throw new AppException(this, "Data cache is already open for reading/writing");
        }
        obsSigNames = new ArrayList<>();
        if (obsSigs != null) {
            for (ObservedSignal obsSig : obsSigs) {
                obsSigNames.add(obsSig.getName());
            }
        }
        openWriter((cachePhasesIn == null) ? new ArrayList<CachePhase>() : cachePhasesIn, blockingSize);
    }
    /**
     * The info file layout is: int observed-signal count, int phase count, three ints per phase
     * (predictor, residual and fault-detector counts), int name width, then every name padded to
     * that width. The names come in this order: observed signals first, then, for each phase, its
     * name followed by its predictor, residual and fault-detector names. For two signals and one
     * phase with 2/1/0 names, the ints are 2, 1, 2, 1, 0 and the width, which is 24 bytes before
     * the first name. readInfoFileHeader depends on this exact order.
     */
    private void openWriter(ArrayList<CachePhase> cachePhasesIn, int blockingSize) throws AppException {
        // Stays true until every file is open, so any exception, checked or not, reaches the
        // finally and close() releases whatever was opened so far. If the perf stream was already
        // open, close() also writes the statistics list.
        boolean closeReq = true;
        try {
            int maxStrgLen = UserToolkit.getMaxStrgByteLen(obsSigNames);
            cachePhases = cachePhasesIn;
            int maxNumPredSigs = 0, maxNumResSigs = 0, maxNumFaultDets = 0;
            // Mode "rw" creates the file if it is missing. Writing starts at offset 0; bytes
            // beyond the new header are not removed, but the reader stops after the counted names.
            infoAccess = new RandomAccessFile(getCanonicalDataPath(DataType.INFO), "rw");
            infoAccess.seek(0);
            infoAccess.writeInt(obsSigNames.size());
            infoAccess.writeInt(cachePhases.size());
            for (int i = 0; i < cachePhases.size(); i++) {
                CachePhase cachePhase = cachePhases.get(i);
                infoAccess.writeInt(cachePhase.getPredSigNames().size());
                infoAccess.writeInt(cachePhase.getResSigNames().size());
                infoAccess.writeInt(cachePhase.getFaultDetNames().size());
                // The widest phase sets the width of the pred, res and fault slices, so every row
                // has room for any phase. openReader recomputes the same maxima to validate the
                // slices.
                maxNumPredSigs = Math.max(cachePhase.getPredSigNames().size(), maxNumPredSigs);
                maxNumResSigs = Math.max(cachePhase.getResSigNames().size(), maxNumResSigs);
                maxNumFaultDets = Math.max(cachePhase.getFaultDetNames().size(), maxNumFaultDets);
                // One width covers observed-signal, phase, predictor, residual and fault-detector
                // names alike, so the reader can reuse a single buffer for every name.
                maxStrgLen = Math.max(cachePhase.getName().getBytes(StandardCharsets.UTF_8).length, maxStrgLen);
                maxStrgLen = Math.max(UserToolkit.getMaxStrgByteLen(cachePhase.getPredSigNames()), maxStrgLen);
                maxStrgLen = Math.max(UserToolkit.getMaxStrgByteLen(cachePhase.getResSigNames()), maxStrgLen);
                maxStrgLen = Math.max(UserToolkit.getMaxStrgByteLen(cachePhase.getFaultDetNames()), maxStrgLen);
            }
            // The width is written after the counts and before any name, so the reader knows the
            // buffer size before it reads the first name.
            infoAccess.writeInt(maxStrgLen);
            for (String obsSigName : obsSigNames) {
                infoAccess.write(UserToolkit.getPaddedStringBytes(obsSigName, maxStrgLen));
            }
            for (CachePhase cachePhase : cachePhases) {
                infoAccess.write(UserToolkit.getPaddedStringBytes(cachePhase.getName(), maxStrgLen));
                for (String predSigName : cachePhase.getPredSigNames()) {
                    infoAccess.write(UserToolkit.getPaddedStringBytes(predSigName, maxStrgLen));
                }
                for (String resSigName : cachePhase.getResSigNames()) {
                    infoAccess.write(UserToolkit.getPaddedStringBytes(resSigName, maxStrgLen));
                }
                for (String faultDetName : cachePhase.getFaultDetNames()) {
                    infoAccess.write(UserToolkit.getPaddedStringBytes(faultDetName, maxStrgLen));
                }
            }
            // Nothing is written to this stream here; close() writes one list of every phase's
            // getPerfStat(), so setPerfStat calls must happen before close.
            perfStatOutStream = new ObjectOutputStream(new FileOutputStream(getCanonicalDataPath(DataType.PERF)));
            // Time and phase slices carry one value per row, while the obs slice carries one value
            // per observed signal.
            timeSlice = new DataSlice(1);           //Time
            timeSlice.openWriter(getDataPath(DataType.TIME), blockingSize);
            obsSlice = new DataSlice(obsSigNames.size());       //Time Domain Data
            obsSlice.openWriter(getDataPath(DataType.OBS), blockingSize);
            phaseSlice = new DataSlice(1);          //Phase Indicator
            phaseSlice.openWriter(getDataPath(DataType.PHASE), blockingSize);
            predSlice = new DataSlice(maxNumPredSigs);          //Predicted Data
            predSlice.openWriter(getDataPath(DataType.PRED), blockingSize);
            resSlice = new DataSlice(maxNumResSigs);           //Residual Data
            resSlice.openWriter(getDataPath(DataType.RES), blockingSize);
            faultSlice = new DataSlice(maxNumFaultDets);          //Fault Detection Data
            faultSlice.openWriter(getDataPath(DataType.FAULT), blockingSize);
            closeReq = false; //No need to close
        } catch (FileNotFoundException e) {
            throw new AppException(this, "Unable to intialize data cache for writing", e);
        } catch (IOException t) {
            throw new AppException(this, "Unable to intialize data cache for writing", t);
        } finally {
            if (closeReq) {
                try {
                    close();
                } catch (Throwable t) {
                }
            }
        }
    }
    /**
     * The header is read first because the performance check and the slice width checks both need
     * cachePhases and obsSigNames. Every failure goes through the finally, which closes all
     * resources opened so far.
     */
    public void openReader(int blockingSize) throws AppException {
        if (isOpen()) {
            throw new AppException(this, "Unable to open data cache. Data cache is already open for reading/writing");
        }
        boolean closeReq = true;
        try {
            try {
                infoAccess = new RandomAccessFile(getCanonicalDataPath(DataType.INFO), "r");
            } catch (FileNotFoundException t) {
                throw new AppException(this, "Unable to open cached information file.", t);
            }
            readInfoFileHeader();
            try {
                perfStatInStream = new ObjectInputStream(new FileInputStream(getCanonicalDataPath(DataType.PERF)));
                // The file holds a single list with one entry per phase, in phase order, matching
                // what close() writes. A size mismatch is treated as corruption. Any other object
                // type fails the cast, and the finally then closes the cache.
                ArrayList<?> perfStats = (ArrayList<?>) perfStatInStream.readObject();
                if (perfStats.size() != cachePhases.size()) {
                    throw new AppException(this, "Performance statistics file is corrupted");
                }
                for (int i = 0; i < perfStats.size(); i++) {
                    cachePhases.get(i).setPerfStat(perfStats.get(i));
                }
            } catch (FileNotFoundException fe) {
                throw new AppException(this, "Unable to open cached performance file.", fe);
            } catch (IOException ioe) {
                throw new AppException(this, "Unable to open cached performance file.", ioe);
            } catch (ClassNotFoundException t) {
                throw new AppException(this, "Unable to open cached performance file.", t);
            }
            if (timeSlice == null) {
                timeSlice = new DataSlice();
                timeSlice.openReader(getDataPath(DataType.TIME), blockingSize);
            } else {
                timeSlice.openReader(blockingSize);
            }
            if (obsSlice == null) {
                obsSlice = new DataSlice();
                obsSlice.openReader(getDataPath(DataType.OBS), blockingSize);
            } else {
                obsSlice.openReader(blockingSize);
            }
            if (phaseSlice == null) {
                phaseSlice = new DataSlice();
                phaseSlice.openReader(getDataPath(DataType.PHASE), blockingSize);
            } else {
                phaseSlice.openReader(blockingSize);
            }
            if (predSlice == null) {
                predSlice = new DataSlice();
                predSlice.openReader(getDataPath(DataType.PRED), blockingSize);
            } else {
                predSlice.openReader(blockingSize);
            }
            if (resSlice == null) {
                resSlice = new DataSlice();
                resSlice.openReader(getDataPath(DataType.RES), blockingSize);
            } else {
                resSlice.openReader(blockingSize);
            }
            if (faultSlice == null) {
                faultSlice = new DataSlice();
                faultSlice.openReader(getDataPath(DataType.FAULT), blockingSize);
            } else {
                faultSlice.openReader(blockingSize);
            }
            // Recomputes the writer's maxima from the header just read, so the expected widths
            // match what openWriter gave each slice.
            int numObsSigs = obsSigNames.size();
            int maxNumPredSigs = 0, maxNumResSigs = 0, maxNumFaultDets = 0;
            for (int i = 0; i < cachePhases.size(); i++) {
                CachePhase cachePhase = cachePhases.get(i);
                maxNumPredSigs = Math.max(cachePhase.getPredSigNames().size(), maxNumPredSigs);
                maxNumResSigs = Math.max(cachePhase.getResSigNames().size(), maxNumResSigs);
                maxNumFaultDets = Math.max(cachePhase.getFaultDetNames().size(), maxNumFaultDets);
            }
            // The time slice's row count is the reference for the other slices. An empty slice
            // passes the check: with 100 time rows, a pred slice of 0 rows is accepted, but one of
            // 99 rows fails.
            int numSlices = timeSlice.getNumSlices();
            //Check dimensionality of data
            if (timeSlice.getNumParams() != 1
                    || obsSlice.getNumParams() != numObsSigs
                    || phaseSlice.getNumParams() != 1
                    || predSlice.getNumParams() != maxNumPredSigs
                    || resSlice.getNumParams() != maxNumResSigs
                    || faultSlice.getNumParams() != maxNumFaultDets
                    || (obsSlice.getNumSlices() > 0 && numSlices != obsSlice.getNumSlices())
                    || (phaseSlice.getNumSlices() > 0 && numSlices != phaseSlice.getNumSlices())
                    || (predSlice.getNumSlices() > 0 && numSlices != predSlice.getNumSlices())
                    || (resSlice.getNumSlices() > 0 && numSlices != resSlice.getNumSlices())
                    || (faultSlice.getNumSlices() > 0 && numSlices != faultSlice.getNumSlices())) {
                throw new AppException(this, "Unable to access data from cache. Data cache is corrupted.");
            }
            closeReq = false; //No need to close
        } finally {
            if (closeReq) {
                try {
                    close();
                } catch (Throwable t) {
                }
            }
        }
    }
    /**
     * True while any file handle or slice is held; cachePhases and obsSigNames are not checked, so
     * they can be non-null only between open and close.
     */
    public boolean isOpen() {
        return (infoAccess != null)
                || (perfStatInStream != null)
                || (perfStatOutStream != null)
                || (timeSlice != null)
                || (obsSlice != null)
                || (phaseSlice != null)
                || (predSlice != null)
                || (resSlice != null)
                || (faultSlice != null);
    }
    /**
     * When the cache is closed, this opens a reader with blocking size 1 and closes it in the
     * finally. Any open failure, such as a missing perf file, returns false for every type, INFO
     * included. When the cache is already open for writing, it inspects the live handles instead,
     * so PERF returns false because only the output stream exists.
     */
    public boolean isDataAvailable(DataType dataType) {
        boolean closingRequired = false;
        if (!isOpen()) {
            try {
                openReader(1);
                closingRequired = true;
            } catch (AppException t) {
                return false;
            }
        }
        try {
            switch (dataType) {
                case INFO:
                    return infoAccess != null;
                case PERF:
                    return perfStatInStream != null;
                case TIME:
                    // Slice types count as available only when they hold at least one row; an
                    // existing but empty file gives false.
                    return timeSlice != null && timeSlice.getNumSlices() > 0;
                case OBS:
                    return obsSlice != null && obsSlice.getNumSlices() > 0;
                case PHASE:
                    return phaseSlice != null && phaseSlice.getNumSlices() > 0;
                case PRED:
                    return predSlice != null && predSlice.getNumSlices() > 0;
                case RES:
                    return resSlice != null && resSlice.getNumSlices() > 0;
                case FAULT:
                    return faultSlice != null && faultSlice.getNumSlices() > 0;
                default:
                    return false;
            }
        } finally {
            if (closingRequired) {
                try {
                    close();
                } catch (Throwable t) {
                }
            }
        }
    }
    /**
     * Mirrors the layout written by openWriter. Each name is read into the shared buffer of
     * maxStrgLen bytes. trim() strips characters up to U+0020 from both ends, which removes
     * padding of such characters along with any edge whitespace in a name.
     */
    private void readInfoFileHeader() throws AppException {
        try {
            infoAccess.seek(0);
            int numObsSigs = infoAccess.readInt();
            int numPhases = infoAccess.readInt();
            int[] numPhasePredSigs = new int[numPhases];
            int[] numPhaseResSigs = new int[numPhases];
            int[] numPhaseFaultDets = new int[numPhases];
            for (int i = 0; i < numPhases; i++) {
                numPhasePredSigs[i] = infoAccess.readInt();
                numPhaseResSigs[i] = infoAccess.readInt();
                numPhaseFaultDets[i] = infoAccess.readInt();
            }
            int maxStrgLen = infoAccess.readInt();
            // A width of zero is accepted and yields empty names.
            if (maxStrgLen < 0) {
                throw new AppException(this, "Info file header is corrupted");
            }
            byte[] byteData = new byte[maxStrgLen];
            //Read the observed signal names
            obsSigNames = new ArrayList<>();
            for (int i = 0; i < numObsSigs; i++) {
                String sigName = new String();
                // At end of file the name stays empty, so each list still gets as many entries as
                // its header count.
                if (infoAccess.read(byteData) != -1) {
                    sigName = new String(byteData, "UTF-8").trim();
                }
                obsSigNames.add(sigName);
            }
            //Read the phase information and the predictor/residual/fault detector names
            cachePhases = new ArrayList<>();
            for (int i = 0; i < numPhases; i++) {
                CachePhase cachePhase = new CachePhase();
                String phaseName = new String();
                if (infoAccess.read(byteData) != -1) {
                    phaseName = new String(byteData, "UTF-8").trim();
                }
                cachePhase.setName(phaseName);
                ArrayList<String> predSigNames = new ArrayList<>();
                for (int j = 0; j < numPhasePredSigs[i]; j++) {
                    String predSigName = new String();
                    if (infoAccess.read(byteData) != -1) {
                        predSigName = new String(byteData, "UTF-8").trim();
                    }
                    predSigNames.add(predSigName);
                }
                cachePhase.setPredSigNames(predSigNames);
                ArrayList<String> resSigNames = new ArrayList<>();
                for (int j = 0; j < numPhaseResSigs[i]; j++) {
                    String resSigName = new String();
                    if (infoAccess.read(byteData) != -1) {
                        resSigName = new String(byteData, "UTF-8").trim();
                    }
                    resSigNames.add(resSigName);
                }
                cachePhase.setResSigNames(resSigNames);
                ArrayList<String> faultDetNames = new ArrayList<>();
                for (int j = 0; j < numPhaseFaultDets[i]; j++) {
                    String faultDetName = new String();
                    if (infoAccess.read(byteData) != -1) {
                        faultDetName = new String(byteData, "UTF-8").trim();
                    }
                    faultDetNames.add(faultDetName);
                }
                cachePhase.setFaultDetNames(faultDetNames);
                cachePhases.add(cachePhase);
            }
        } catch (IOException e) {
            throw new AppException(this, "Unable to read data cache header", e);
        }
    }
    /**
     * Refuses to delete while any handle is open. It removes the access file reported by
     * DataCacheAccessFile and one file per DataType, and it deletes only regular files, so
     * directories at those paths stay.
     */
    public void delete() throws AppException {
        if (isOpen()) {
            throw new AppException(this, "Cannot delete data cache, it is still in use");
        }
        File accessFile = DataCacheAccessFile.getFile(this);
        if (accessFile != null && accessFile.exists() && accessFile.isFile()) {
            accessFile.delete();
        }
        for (DataType dataType : DataType.values()) {
            File currFile = getCanonicalDataFile(dataType);
            if (currFile.exists() && currFile.isFile()) {
                currFile.delete();
            }
        }
    }
    /**
     * Closes in a fixed order: perf input, perf output, info file, then the six slices. Each field
     * is nulled before its close is attempted, so a close that throws cannot leave the field set.
     */
    public void close() throws AppException {
        try {
            if (perfStatInStream != null) {
                ObjectInputStream inStream = perfStatInStream;
                perfStatInStream = null;
                inStream.close();
            }
            if (perfStatOutStream != null) {
                ObjectOutputStream outStream = perfStatOutStream;
                perfStatOutStream = null;
                try {
                    // cachePhases is non-null here, because openWriter assigns it before it opens
                    // the perf output stream.
                    ArrayList<Object> perfStats = new ArrayList<>();
                    for (CachePhase cachePhase : cachePhases) {
                        perfStats.add(cachePhase.getPerfStat());
                    }
                    outStream.writeObject(perfStats);
                } finally {
                    outStream.close();
                }
            }
            if (infoAccess != null) {
                RandomAccessFile access = infoAccess;
                infoAccess = null;
                access.close();
            }
            if (timeSlice != null) {
                DataSlice slice = timeSlice;
                timeSlice = null;
                slice.close();
            }
            if (obsSlice != null) {
                DataSlice slice = obsSlice;
                obsSlice = null;
                slice.close();
            }
            if (phaseSlice != null) {
                DataSlice slice = phaseSlice;
                phaseSlice = null;
                slice.close();
            }
            if (predSlice != null) {
                DataSlice slice = predSlice;
                predSlice = null;
                slice.close();
            }
            if (resSlice != null) {
                DataSlice slice = resSlice;
                resSlice = null;
                slice.close();
            }
            if (faultSlice != null) {
                DataSlice slice = faultSlice;
                faultSlice = null;
                slice.close();
            }
        } catch (IOException t) {
            throw new AppException(this, "Error in closing data cache", t);
        } finally {
            // Cleared even when a close throws. Each resource is cleared before its close is
            // attempted, and any left after a failure are closed here, so isOpen() reports false.
            if (isOpen()) {
                try {
                    close();
                } catch (Throwable t) {
                }
            }
            // Phases and names are cleared last, so after close getCachePhases and getObsSigNames
            // return null and setPerfStat does nothing.
            cachePhases = null;
            obsSigNames = null;
        }
    }
    /**
     * Every phase whose name matches receives the value, so duplicate names all share it. Nothing
     * happens when no phases are loaded.
     */
    public void setPerfStat(Object perfStat, String phaseName) {
        if (cachePhases != null) {
            for (CachePhase cachePhase : cachePhases) {
                if (cachePhase.getName().equals(phaseName)) {
                    cachePhase.setPerfStat(perfStat);
                }
            }
        }
    }
    /**
     * Returns the first matching phase's value, or null when nothing matches or the cache is
     * closed.
     */
    public Object getPerfStat(String phaseName) {
        if (cachePhases != null) {
            for (CachePhase cachePhase : cachePhases) {
                if (cachePhase.getName().equals(phaseName)) {
                    return cachePhase.getPerfStat();
                }
            }
        }
        return null;
    }
    public DataSlice getTimeSlice() {
        return timeSlice;
    }
    public DataSlice getObsSlice() {
        return obsSlice;
    }
    public DataSlice getPhaseSlice() {
        return phaseSlice;
    }
    public DataSlice getPredSlice() {
        return predSlice;
    }
    public DataSlice getResSlice() {
        return resSlice;
    }
    public DataSlice getFaultSlice() {
        return faultSlice;
    }
    /**
     * Joins the id objects with underscores, skipping null entries and adding no separator when
     * the name is empty or already ends in '_'. For example {"run", null, 7} gives "run_7" and
     * {"a_", "b"} gives "a_b". A dot is prefixed to the extension when it is missing. Returns the
     * id name parsed from the first changed path that contains its type suffix, or the current id
     * name if no path changed.
     */
    public final String updatePaths() {
        String dirPathTmp = dirPath.trim();
        if (!dirPathTmp.endsWith(File.separator)) {
            dirPathTmp = dirPathTmp + File.separator;
        }
        String idName = "";
        if (idObjects != null) {
            for (Object idObject : idObjects) {
                if (idName.length() < 1 || idName.charAt(idName.length() - 1) == '_') {
                    idName += (idObject != null) ? idObject : "";
                } else {
                    idName += (idObject != null) ? "_" + idObject : "";
                }
            }
        }
        String extensionTmp = extension.trim();
        if (!extensionTmp.startsWith(".")) {
            extensionTmp = "." + extensionTmp;
        }
        DataType[] dataTypes = DataType.values();
        String oldIDName = null;
        for (int i = 0; i < dataTypes.length; i++) {
            String dataPathTmp = dirPathTmp + idName + dataTypes[i].ext + extensionTmp;
            // An unset entry simply takes the new path, and no file is moved.
            if (dataPaths[i] == null || dataPaths[i].equals("")) {
                dataPaths[i] = dataPathTmp;
            } else if (!dataPaths[i].equals(dataPathTmp)) {
                File currFile = UserToolkit.getCanonicalFile(dataPaths[i]);
                if (oldIDName == null) {
                    String currName = currFile.getName();
                    // For example, an existing file "run_7_obs.bin" with suffix "_obs" gives the
                    // old id "run_7".
                    int extIndx = currName.lastIndexOf(dataTypes[i].ext);
                    if (extIndx >= 0) {
                        oldIDName = currName.substring(0, extIndx);
                    }
                }
                // A missing file lets the path switch to the new name; an existing file must be
                // renamed there first.
                if (currFile.exists() && currFile.isFile()
                        && !currFile.renameTo(UserToolkit.getCanonicalFile(dataPathTmp))) {
                    // the file was not moved, so keep the path to the existing data
                    continue;
                }
                dataPaths[i] = dataPathTmp;
            }
        }
        if (oldIDName == null) {
            oldIDName = idName;
        }
        return oldIDName;
    }
    /**
     * Sized by the enum count and indexed by ordinal. Together with dirPath, idObjects and
     * extension it locates the files, while the transient fields below hold only one open session.
     */
    private String[] dataPaths = new String[DataType.values().length];
    private String dirPath;
    private Object[] idObjects;
    private String extension;
    //Non-persistent member variables
    private transient RandomAccessFile infoAccess;
    /**
     * Set by openWriter or readInfoFileHeader and cleared by close; its size sets the obs slice
     * width.
     */
    private transient ArrayList<String> obsSigNames;
    /**
     * Phase order here is the order of the header entries and of the performance statistics list.
     */
    private transient ArrayList<CachePhase> cachePhases;
    /**
     * Only one of the two perf streams is non-null at a time: the output stream while writing and
     * the input stream while reading.
     */
    private transient ObjectOutputStream perfStatOutStream;
    private transient ObjectInputStream perfStatInStream;
    //Six different data slices
    private transient DataSlice timeSlice;
    private transient DataSlice obsSlice;
    private transient DataSlice phaseSlice;
    private transient DataSlice predSlice;
    private transient DataSlice resSlice;
    private transient DataSlice faultSlice;
}
