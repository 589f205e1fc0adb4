/*
 * Adapts a file-backed RULDataCache to the PrognosticsDataStorage interface, keeping one time
 * column plus numeric observed, predicted, residual, elapsed-time and RUL columns for one project
 * data set. Writing runs startWritingData, then storeData for each time step, then
 * stopWritingData; the first call builds name lists and index maps from the project's signals, and
 * each storeData copies values from the caller's arrays into per-category slices. Reading runs
 * startReadingData, then getNext, getBlock or isEndOfData, then stopReadingData; these move the
 * time cursor and every requested category cursor forward together. The reading and writing flags
 * guard the read calls, and the transient lists are rebuilt at the start of each session.
 */
package plugin.dstore.filestore;

import com.solralia.core.DataStatistic;
import com.solralia.core.PHMException;
import com.solralia.core.ProjectFileCreatable;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.SDKException;
import com.solralia.core.SignalInspector;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.ConnectException;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStoreBusyException;
import com.solralia.core.datastore.DisconnectException;
import com.solralia.core.datastore.PrognosticsDataStorage;
import com.solralia.core.datastore.ReadException;
import com.solralia.core.datastore.WriteException;
import com.solralia.project.daccess.RULDataCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

public class FILEPrognosticsDataStorage implements PrognosticsDataStorage,
        ProjectFileCreatable
{
    /**
     * File cache holding every signal category and the time column; the data constructor creates
     * it and setProjectFileDirectory re-points it, while the no-argument constructor leaves it
     * null.
     */
    private RULDataCache progDataStore;
    /**
     * Passed to the cache together with the project name when the cache is created, and also used
     * to build every exception message.
     */
    private String dataSetName;
    private ProjectTraversal model;
    private File modelDir;
    /**
     * The "filestore" folder under modelDir, or null when modelDir is null.
     */
    private File stoDir;
    /**
     * Returned as the project identifier and also used to name the optional "hist" storage folder
     * picked by getStorageDir.
     */
    private long modelIdentifier;
    /**
     * True from a successful startReadingData until stopReadingData; getNext, getBlock and
     * isEndOfData refuse to run without it.
     */
    private boolean reading;
    /**
     * True from a successful startWritingData until stopWritingData; storeData does nothing at all
     * while it is false.
     */
    private boolean writing;

    /**Transient variables subject to re-initialization when reading/writing
     * data.*/
    private transient ArrayList<String> numericObs;
    private transient ArrayList<String> numericPred;
    private transient ArrayList<String> numericRes;
    private transient ArrayList<String> numericET;
    private transient ArrayList<String> numericRUL;

    /**Maps numeric indices for the above arrays to indices in a data point
     * corresponding to the same signal.*/
    private transient ArrayList<Integer> numericObsMap;
    private transient ArrayList<Integer> numericPredMap;
    private transient ArrayList<Integer> numericResMap;
    private transient ArrayList<Integer> numericETMap;
    private transient ArrayList<Integer> numericRULMap;

    /**Holds the values of one time slice written to the data store. Length
     * is equal to the corresponding numeric name list above.*/
    private transient double[] numericObsValues;
    private transient double[] numericPredValues;
    private transient double[] numericResValues;
    private transient double[] numericETValues;
    private transient double[] numericRULValues;

    /**
     * One entry per requested signal, in request order, naming the category it was found in, or
     * null when no category holds that name; getNext uses it to route each value.
     */
    private  transient RULDataCache.DataType[] readSigTypes;

    public FILEPrognosticsDataStorage()
    {
        //no op
    }

    /**
     * Creates the cache for this project and data set at once, so the data store can be used
     * without a later call to setProjectFileDirectory.
     */
    public FILEPrognosticsDataStorage(ProjectTraversal modelIn,
            String dataSetNameIn, File modelDirIn, long modelIdentifierIn)
        throws DStoreException
    {
        this.model = modelIn;
        this.dataSetName = dataSetNameIn;
        this.modelDir = modelDirIn;
        this.stoDir =
                modelDir != null ? new File(modelDir, "filestore") : null;
        this.modelIdentifier = modelIdentifierIn;
        try
        {
            // The cache directory is the canonical path chosen by getStorageDir, and the cache is
            // keyed by the project name and data set name with a ".sto" suffix.
            this.progDataStore = new RULDataCache(
                    getStorageDir(stoDir).getCanonicalPath(),
                    new Object[]
                    {
                        model.getName(), dataSetName
                    }, ".sto");
        }
        catch (IOException ioe)
        {
            // An IOException from resolving the canonical path becomes a ConnectException.
            throw new ConnectException(this, ioe);
        }
    }

    /**
     * Prefers a "hist" + modelIdentifier folder under stoDir when it exists; for example,
     * identifier 42 checks "filestore/hist42". The history path is always built from the stoDir
     * field, and the parameter is used only as the fallback.
     */
    private File getStorageDir(File sDir)
    {
        File fileTmp = new File(stoDir, "hist" + modelIdentifier);
        if (fileTmp.exists())
        {
            return fileTmp;
        }
        return sDir;
    }

    @Override
    public long getProjectIdentifier()
    {
        return modelIdentifier;
    }

    /**Opens the data store for writing the numeric degradation and RUL
     * signals of the project.
     * 
     * @throws DStoreException Indicates the data store could not be opened
     * for writing.
     */
    @Override
    public void startWritingData() throws DStoreException
    {
        // The name lists must exist before openWriter runs because they give its column names, and
        // storeData depends on the maps and value rows built here.
        initNumericSigs();
        try
        {
            // Argument order is RUL names, an empty array, observed, predicted, residual, another
            // empty array, elapsed-time names, then the block size. This class writes nothing into
            // the two positions given empty arrays.
            progDataStore.openWriter(
                numericRUL.toArray(new String[numericRUL.size()]),
                new String[]{},
                numericObs.toArray(new String[numericObs.size()]),
                numericPred.toArray(new String[numericPred.size()]),
                numericRes.toArray(new String[numericRes.size()]),
                new String[]{},
                numericET.toArray(new String[numericET.size()]),
                model.getMaxDataBlockSize());
        }
        catch (PHMException ex)
        {
            throw new WriteException(this,
                    "Error opening data store for writing - " +
                    getIdentityInfoForException(), ex);
        }
        // Set only after openWriter succeeds, so a failed open leaves storeData as a no-op.
        writing = true;
    }

    /**
     * Appends one row: the time goes in first, then each category's values. degVals is indexed by
     * position in the project's degradation signal order and RULvals by position in its RUL signal
     * order, which are the positions initNumericSigs stored in the maps.
     */
    @Override
    public void storeData(long gmtTime, Object[] degVals, Object[] RULvals)
        throws DStoreException
    {
        if (writing)
        {
            try
            {
                progDataStore.getTimeSlice().addSlice(new long[]
                        {
                            gmtTime
                        });

                int mapIndx = -1;
                Object obj = null;
                // The NaN prefill means null or non-numeric inputs are stored as NaN. For example,
                // with map [0, 2] and degVals {1.5, "x", null}, the observed row becomes [1.5,
                // NaN].
                Arrays.fill(numericObsValues, Double.NaN);
                for (int i = 0; i < this.numericObsValues.length; i++)
                {
                    mapIndx = numericObsMap.get(i);
                    obj = degVals[mapIndx];
                    if ((obj == null) || !(obj instanceof Number))
                    {
                        continue;
                    }
                    numericObsValues[i] = ((Number) obj).doubleValue();
                }

                Arrays.fill(numericPredValues, Double.NaN);
                for (int i = 0; i < this.numericPredValues.length; i++)
                {
                    mapIndx = numericPredMap.get(i);
                    obj = degVals[mapIndx];
                    if ((obj == null) || !(obj instanceof Number))
                    {
                        continue;
                    }
                    numericPredValues[i] = ((Number) obj).doubleValue();
                }

                Arrays.fill(numericResValues, Double.NaN);
                for (int i = 0; i < this.numericResValues.length; i++)
                {
                    mapIndx = numericResMap.get(i);
                    obj = degVals[mapIndx];
                    if ((obj == null) || !(obj instanceof Number))
                    {
                        continue;
                    }
                    numericResValues[i] = ((Number) obj).doubleValue();
                }

                Arrays.fill(numericETValues, Double.NaN);
                for (int i = 0; i < this.numericETValues.length; i++)
                {
                    mapIndx = numericETMap.get(i);
                    obj = degVals[mapIndx];
                    if ((obj == null) || !(obj instanceof Number))
                    {
                        continue;
                    }
                    numericETValues[i] = ((Number) obj).doubleValue();
                }

                Arrays.fill(numericRULValues, Double.NaN);
                for (int i = 0; i < this.numericRULValues.length; i++)
                {
                    mapIndx = numericRULMap.get(i);
                    obj = RULvals[mapIndx];
                    if ((obj == null) || !(obj instanceof Number))
                    {
                        continue;
                    }
                    numericRULValues[i] = ((Number) obj).doubleValue();
                }
                // A category with no numeric columns gets no slice at all. The read side matches
                // this by touching only the categories that are mapped.
                if (numericObsValues.length > 0)
                {
                    progDataStore.getObsDegSlice().addSlice(numericObsValues);
                }
                if (numericPredValues.length > 0)
                {
                    progDataStore.getPredDegSlice().addSlice(
                            numericPredValues);
                }

                if (numericResValues.length > 0)
                {
                    progDataStore.getResDegSlice().addSlice(numericResValues);
                }
                if (numericETValues.length > 0)
                {
                    progDataStore.getTimeDegSlice().addSlice(
                            numericETValues);
                }

                if (numericRULValues.length > 0)
                {
                    progDataStore.getRULSlice().addSlice(numericRULValues);
                }
            }
            catch (Exception ex)
            {
                // Any failure, including an index error when a caller's array is shorter than the
                // project's signal list, is reported as a WriteException.
                throw new WriteException(this,
                        "Error storing data - " + getIdentityInfoForException(),
                        ex);
            }
        }
    }

    /**
     * Closing the cache flushes the buffered rows. Calling this when no write session is open does
     * nothing.
     */
    @Override
    public void stopWritingData() throws DStoreException
    {
        if (writing)
        {
            try
            {
                progDataStore.close();
            }
            catch (PHMException ex)
            {
                throw new DisconnectException(this,
                        "Unable to flush buffered data", ex);
            }
            finally
            {
                // Runs in finally, so the instance can start a new session even when close fails.
                writing = false;
                destroyNumericSigs();
            }
        }
    }

    /**
     * Counts the stored time rows. If a read session is already open it uses that reader;
     * otherwise it opens a short-lived reader with block size 1 and closes it again.
     */
    @Override
    public int getNumDataPoints() throws DStoreException
    {
        if (writing)
        {
            throw new DataStoreBusyException(this,
                "Prognostics data store is open for writing");
        }

        boolean noOpenReadCall = false;

        try
        {
            if (!reading)
            {
                progDataStore.openReader(1);
                noOpenReadCall = true;
            }
        }
        catch (PHMException ex)
        {
            // Any failure to open the reader is reported as zero points rather than as an
            // exception.
            return 0;
        }

        try
        {
            return progDataStore.getTimeSlice().getNumSlices();
        }
        finally
        {
            // Only a reader opened by this call is closed, so a caller's read session survives;
            // getBlock depends on this.
            if (noOpenReadCall)
            {
                try
                {
                    progDataStore.close();
                }
                catch (Exception ex)
                {
                    throw new DisconnectException(this,
                        "Prognostics data store is open for writing", ex);
                }
            }
        }
    }

    /**
     * Runs a full read session over one signal and gathers its numeric values. It therefore
     * refuses to run while any session is open.
     */
    @Override
    public DataStatisticBase getStats(String signalName) throws DStoreException
    {
        if (reading)
        {
            throw new DataStoreBusyException(this,
                "Data store already open for reading " +
                " - " + getIdentityInfoForException());
        }
        if (writing)
        {
            throw new DataStoreBusyException(this,
                "Data store already open for writing " +
                " - " + getIdentityInfoForException());
        }

        DataStatistic dstat = new DataStatistic();

        ArrayList<String> sigNames = new ArrayList<String>();
        sigNames.add(signalName);
        sigNames.trimToSize();
        // An unknown signal name gives null values, and those are skipped below, so the result is
        // an empty statistic.
        startReadingData(sigNames);
        try
        {
            DataPoint pt = null;
            while (!isEndOfData())
            {
                pt = getNext();
                Object val = pt.getVal(0);
                if (val instanceof Number)
                {
                    dstat.addVal(((Number) val).doubleValue());
                }
            }
        }
        finally
        {
            // The reader is closed even when reading fails, leaving the instance free for other
            // sessions.
            stopReadingData();
        }
        return new FILERatioDataStatistic(dstat);
    }

    /**
     * Opens a reader, works out which category and column each requested name lives in, then loads
     * the first row of every cursor in use.
     */
    @Override
    public void startReadingData(ArrayList<String> sigNames)
            throws DStoreException
    {
        if (writing)
        {
            throw new DataStoreBusyException(this,
                "Prognostics data store is open for writing - "
                + getIdentityInfoForException());
        }
        if (reading)
        {
            throw new DataStoreBusyException(this,
                "Prognostics data store is open for reading - "
                + getIdentityInfoForException());
        }
        try
        {
            // A ConnectException here leaves reading false, so nothing else needs to be undone.
            progDataStore.openReader(model.getMaxDataBlockSize());
        }
        catch (PHMException pe)
        {
            throw new ConnectException(this, pe);
        }
        initReadSigMaps(progDataStore.getObsDegNames(),
                progDataStore.getPredDegNames(),
                progDataStore.getResDegNames(),
                progDataStore.getTimeDegNames(),
                progDataStore.getRulSigNames(),
                sigNames);
        // Loads row 0 into each cursor; getNext reads the current row before it advances. Only
        // categories with at least one requested signal are advanced, the same rule getNext and
        // reset use, so all cursors stay on the same row.
        progDataStore.getTimeSlice().advanceSlice();
        if (numericObsMap.size() > 0)
        {
            progDataStore.getObsDegSlice().advanceSlice();
        }
        if (numericPredMap.size() > 0)
        {
            progDataStore.getPredDegSlice().advanceSlice();
        }
        if (numericResMap.size() > 0)
        {
            progDataStore.getResDegSlice().advanceSlice();
        }
        if (numericETMap.size() > 0)
        {
            progDataStore.getTimeDegSlice().advanceSlice();
        }
        if (numericRULMap.size() > 0)
        {
            progDataStore.getRULSlice().advanceSlice();
        }
        // Set last, so a failure in any earlier step leaves the instance marked as not reading.
        reading = true;
    }

    /**
     * Builds a DataPoint from the current row of each active cursor and then moves every cursor
     * one row forward.
     */
    @Override
    public DataPoint getNext() throws DStoreException
    {
        if (!reading)
        {
            throw new ReadException(this,
                "Prognostics data store not opened for reading - "
                + getIdentityInfoForException());
        }

        if (writing)
        {
            throw new DataStoreBusyException(this,
                "Prognostics data store is open for writing - " +
                getIdentityInfoForException());
        }
        // Only the time cursor is checked for end of data; the category cursors are read without
        // their own checks.
        if (!progDataStore.getTimeSlice().isStalled())
        {
            DataPoint pt = new DataPoint(readSigTypes.length);
            double[] obs = null;
            double[] pred = null;
            double[] res = null;
            double[] et = null;
            double[] rul = null;
            try
            {
                // The row time is the first element of the time slice.
                pt.setTime(progDataStore.getTimeSlice().getLongSlice()[0]);
                if (numericObsMap.size() > 0)
                {
                    obs = progDataStore.getObsDegSlice().getDoubleSlice();
                    progDataStore.getObsDegSlice().advanceSlice();
                }
                if (numericPredMap.size() > 0)
                {
                    pred = progDataStore.getPredDegSlice().getDoubleSlice();
                    progDataStore.getPredDegSlice().advanceSlice();
                }
                if (numericResMap.size() > 0)
                {
                    res = progDataStore.getResDegSlice().getDoubleSlice();
                    progDataStore.getResDegSlice().advanceSlice();
                }
                if (numericETMap.size() > 0)
                {
                    et = progDataStore.getTimeDegSlice().getDoubleSlice();
                    progDataStore.getTimeDegSlice().advanceSlice();
                }
                if (numericRULMap.size() > 0)
                {
                    rul = progDataStore.getRULSlice().getDoubleSlice();
                    progDataStore.getRULSlice().advanceSlice();
                }
            }
            catch (PHMException pe)
            {
                throw new ReadException(this,
                        "Error reading data - " +
                        getIdentityInfoForException(),
                pe);
            }
            // Per-category counters pair the k-th requested signal of a category with map entry k,
            // because initReadSigMaps filled the maps in request order. Example: stored observed
            // names ["a","b"] and request ["b","x","a"] give types [OBS, null, OBS] and map [1,
            // 0], so the point is [obs[1], null, obs[0]].
            int obsIndx = 0;
            int predIndx = 0;
            int resIndx = 0;
            int etIndx = 0;
            int rulIndx = 0;
            int sigIndx = 0;
            for (RULDataCache.DataType type : readSigTypes)
            {
                if (type == null)
                {
                    //signal not found in the data store
                    pt.setVal(null, sigIndx);
                    sigIndx++;
                    continue;
                }
                switch (type)
                {
                    case OBS_DEG:
                        {
                            if (obs != null)
                            {
                                pt.setVal(obs[numericObsMap.get(obsIndx)], sigIndx);
                            }
                            obsIndx++;
                            break;
                        }
                    case PRED_DEG:
                        {
                            if (pred != null)
                            {
                                pt.setVal(pred[numericPredMap.get(predIndx)], sigIndx);
                            }
                            predIndx++;
                            break;
                        }
                    case RES_DEG:
                        {
                            if (res != null)
                            {
                                pt.setVal(res[numericResMap.get(resIndx)], sigIndx);
                            }
                            resIndx++;
                            break;
                        }
                    case ELAPSED_TIME_DEG:
                        {
                            if (et != null)
                            {
                                pt.setVal(et[numericETMap.get(etIndx)], sigIndx);
                            }
                            etIndx++;
                            break;
                        }
                    case RUL:
                        {
                            if (rul != null)
                            {
                                pt.setVal(rul[numericRULMap.get(rulIndx)], sigIndx);
                            }
                            rulIndx++;
                            break;
                        }
                    // initReadSigMaps only ever stores the five handled types or null, so this
                    // branch only guards against other enum values.
                    default:
                        {
                            pt.setVal(null, sigIndx);
                            break;
                        }
                }//switch
                sigIndx++;
            }//for each signal type

            // The time cursor moves last, so the next isEndOfData call reflects whether another
            // row was loaded.
            progDataStore.getTimeSlice().advanceSlice();
            return pt;
        }//if no more data
        else
        {
            // Reading past the last row throws rather than returning null, so callers should check
            // isEndOfData first.
            throw new ReadException(this,
                "No more data in prognostics data store - "
                + getIdentityInfoForException());
        }
    }

    /**
     * Moves every active cursor back to row 0 and reloads it, using the same seek-then-advance
     * priming as getBlock.
     */
    public void reset() throws DStoreException
    {
        if (reading || writing)
        {
            try
            {
                int start = 0;
                progDataStore.getTimeSlice().seek(start);
                progDataStore.getTimeSlice().advanceSlice();
                if (numericObsMap.size() > 0)
                {
                    progDataStore.getObsDegSlice().seek(start);
                    progDataStore.getObsDegSlice().advanceSlice();
                }
                if (numericPredMap.size() > 0)
                {
                    progDataStore.getPredDegSlice().seek(start);
                    progDataStore.getPredDegSlice().advanceSlice();
                }
                if (numericResMap.size() > 0)
                {
                    progDataStore.getResDegSlice().seek(start);
                    progDataStore.getResDegSlice().advanceSlice();
                }
                if (numericETMap.size() > 0)
                {
                    progDataStore.getTimeDegSlice().seek(start);
                    progDataStore.getTimeDegSlice().advanceSlice();
                }
                if (numericRULMap.size() > 0)
                {
                    progDataStore.getRULSlice().seek(start);
                    progDataStore.getRULSlice().advanceSlice();
                }
            }
            catch (PHMException pe)
            {
                throw new ReadException(this,
                    "Prognostics data store reset error- " +
                    getIdentityInfoForException(), pe);
            }
        }
        else
        {
            // Thrown when neither a read session nor a write session is open.
            throw new DStoreException(this,
                "Prognostics data store not open for reading/writing");
        }
    }

    /**
     * Returns rows start through stop, both inclusive, and leaves the cursors just after stop, so
     * a following getNext continues from stop + 1.
     */
    @Override
    public DataBlock getBlock(int start, int stop) throws DStoreException
    {
        if (!reading)
        {
            throw new ReadException(this,
                    "Cannot read data. Prognostics data store not open " +
                     "for reading - " + getIdentityInfoForException());
        }
        if (writing)
        {
            throw new DataStoreBusyException(this,
                    "Cannot read data. Prognostics data store is open for " +
                    "writing - " + getIdentityInfoForException());
        }

        // Since reading is true, this reuses the open reader instead of opening a second one.
        int numPts = getNumDataPoints();
        // stop must be below the row count. With 10 rows, (2, 9) is accepted, while (2, 10) and
        // (5, 4) are rejected.
        if ((start < 0) || (stop >= numPts) || (start > stop))
        {
            throw new ReadException(this,
                    "Invalid start and stop indices: " + start + ", " + stop +
                    "- " + getIdentityInfoForException());
        }

        try
        {
            // Seeking and then advancing loads row start as the current row, which the first
            // getNext call below returns.
            progDataStore.getTimeSlice().seek(start);
            progDataStore.getTimeSlice().advanceSlice();
            if (numericObsMap.size() > 0)
            {
                progDataStore.getObsDegSlice().seek(start);
                progDataStore.getObsDegSlice().advanceSlice();
            }
            if (numericPredMap.size() > 0)
            {
                progDataStore.getPredDegSlice().seek(start);
                progDataStore.getPredDegSlice().advanceSlice();
            }
            if (numericResMap.size() > 0)
            {
                progDataStore.getResDegSlice().seek(start);
                progDataStore.getResDegSlice().advanceSlice();
            }
            if (numericETMap.size() > 0)
            {
                progDataStore.getTimeDegSlice().seek(start);
                progDataStore.getTimeDegSlice().advanceSlice();
            }
            if (numericRULMap.size() > 0)
            {
                progDataStore.getRULSlice().seek(start);
                progDataStore.getRULSlice().advanceSlice();
            }
        }
        catch (PHMException pe)
        {
            throw new ReadException(this,
                    "Error reading data - " +
                    getIdentityInfoForException(), pe);
        }

        // Sized for the inclusive range; for example, (2, 9) gives 8 points.
        DataBlock dBlock = new DataBlock(stop - start + 1);
        DataPoint dPt = null;
        int indx = start;
        while ((start <= indx) && (indx <= stop))
        {
            dPt = getNext();
            try
            {
                dBlock.addPt(dPt);
                indx++;
            }
            catch (SDKException ignoreSE)
            {
                // A failure to add a point is reported as a ReadException.
                throw new ReadException(this, ignoreSE);
            }
        }
        return dBlock;
    }

    @Override
    public boolean isEndOfData() throws DStoreException
    {
        if (!reading)
        {
            throw new ReadException(this,
                    "Cannot query end of data. Prognostics data store not open "
                    + "for reading - " + getIdentityInfoForException());
        }
        // The time cursor alone decides end of data, matching the check in getNext.
        return progDataStore.getTimeSlice().isStalled();
    }

    /**
     * Does nothing when no read session is open. destroyNumericSigs clears the maps, but
     * readSigTypes keeps its entries until the next startReadingData.
     */
    @Override
    public void stopReadingData() throws DStoreException
    {
        if (reading)
        {
            try
            {
                progDataStore.close();
            }
            catch (PHMException pe)
            {
                throw new DisconnectException(this, pe);
            }
            finally
            {
                // Runs in finally, so the flag is cleared even when closing the cache fails.
                reading = false;
                destroyNumericSigs();
            }
        }
    }

    /**
     * Ends whichever session is open, the read session first; when none is open it does nothing.
     */
    @Override
    public void close() throws DStoreException
    {
        if (reading)
        {
            stopReadingData();
        }
        if (writing)
        {
            stopWritingData();
        }
    }

    /**
     * Does nothing; buffered rows are only written out when stopWritingData closes the cache.
     */
    @Override
    public void flush() throws DStoreException
    {
        //not supported
    }

    /**
     * Refuses while a session is open, then leaves deletion of the stored data to the cache.
     */
    @Override
    public void deleteData() throws DStoreException
    {
        if (reading || writing)
        {
            throw new DataStoreBusyException(this,
                "Cannot delete data. Prognostics data store is open for " +
                "reading/writing - " + getIdentityInfoForException());
        }
        try
        {
            progDataStore.delete();
        }
        catch (PHMException pe)
        {
            throw new DStoreException(this, pe);
        }
    }

    /**
     * Recomputes the storage folders for a new project directory, including the optional history
     * folder, and points the cache at the result.
     */
    @Override
    public void setProjectFileDirectory(File modelDirIn) throws DStoreException
    {
        this.modelDir = modelDirIn;
        this.stoDir =
            modelDir != null ? new File(modelDir, "filestore") : null;
        try
        {
            progDataStore.setDirPath(
                    getStorageDir(stoDir).getCanonicalPath());
            // setDirPath comes first so that updatePaths works from the new directory.
            progDataStore.updatePaths();
        }
        catch (Exception ex)
        {
            // Failures are logged at INFO and not thrown, so the cache may keep its previous
            // paths.
            if (FILESTORE.log.isLoggable(Level.INFO))
            {
                FILESTORE.log.log(Level.INFO,
                    "Unable to update prognostics data store - {0} -{1}",
                    new Object[]{getIdentityInfoForException(),
                            UserToolkit.getDetailedErrorMessage(ex,
                                    UserToolkit.ERROR_DETAILS.CAUSE_TRACE)});
            }
        }
    }

    /**
     * Produces text such as "data set " followed by the data set name, which is appended to every
     * exception message.
     */
    private String getIdentityInfoForException()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("data set ").append(dataSetName);
        return sb.toString();
    }

    /**
     * Clears the name lists and maps so the next session has to rebuild them.
     */
    private void destroyNumericSigs()
    {
        numericObs = null;
        numericObsMap = null;
        numericPred = null;
        numericPredMap = null;
        numericRes = null;
        numericResMap = null;
        numericET = null;
        numericETMap = null;
        numericRUL = null;
        numericRULMap = null;
    }

    /**
     * Builds the write-side lists from the project's signals; only signals whose data type is a
     * Number subtype are kept.
     */
    private void initNumericSigs()
    {
        numericObs = new ArrayList<String>();
        numericObsMap = new ArrayList<Integer>();
        numericPred = new ArrayList<String>();
        numericPredMap = new ArrayList<Integer>();
        numericRes = new ArrayList<String>();
        numericResMap = new ArrayList<Integer>();
        numericET = new ArrayList<String>();
        numericETMap = new ArrayList<Integer>();
        numericRUL = new ArrayList<String>();
        numericRULMap = new ArrayList<Integer>();

        // The index counts every degradation signal, including skipped ones, so each map entry is
        // a position in degVals. Example: [A observed Double, B observed String, C predicted
        // Double] gives observed [A] with map [0] and predicted [C] with map [2].
        int indx = 0;
        for (SignalInspector sig : model.traverseDegradationSignals())
        {
            if (Number.class.isAssignableFrom(sig.getDataType()))
            {
                switch (sig.getType())
                {
                    case OBS_DEG:
                        {
                            numericObs.add(sig.getName());
                            numericObsMap.add(indx);
                            break;
                        }
                    case PRED_DEG:
                        {
                            numericPred.add(sig.getName());
                            numericPredMap.add(indx);
                            break;
                        }
                    case RES_DEG:
                        {
                            numericRes.add(sig.getName());
                            numericResMap.add(indx);
                            break;
                        }
                    case ELAPSED_TIME:
                        {
                            numericET.add(sig.getName());
                            numericETMap.add(indx);
                            break;
                        }
                    // Signal types other than the four above are left out of the cache.
                    default:
                        {
                            //other data types are not supported by the cache.
                            break;
                        }
                }//switch
            }//if signal supported
            indx++;
        }
        // RUL positions start again at 0 because storeData reads them from the separate RULvals
        // array.
        indx = 0;
        numericRUL = new ArrayList<String>();
        for (SignalInspector sig : model.traverseRULSignals())
        {
            if (Number.class.isAssignableFrom(sig.getDataType()))
            {
                numericRUL.add(sig.getName());
                numericRULMap.add(indx);
            }
            indx++;
        }
        // Each value row is exactly as long as its name list, which the length checks in storeData
        // rely on.
        numericObsValues = new double[numericObs.size()];
        numericPredValues = new double[numericPred.size()];
        numericResValues = new double[numericRes.size()];
        numericETValues = new double[numericET.size()];
        numericRULValues = new double[numericRUL.size()];
    }

    /**
     * Matches each requested name against the stored name lists in a fixed order: observed,
     * predicted, residual, elapsed-time, then RUL. The first match wins, so a name stored in two
     * categories is read from the earlier one. A repeated request gets its own entry each time.
     */
    private void initReadSigMaps(ArrayList<String> obsSigs,
            ArrayList<String> predSigs,
            ArrayList<String> resSigs,
            ArrayList<String> etSigs,
            ArrayList<String> rulSigs,
            ArrayList<String> sigs)
    {
        int indx = -1;
        numericObsMap = new ArrayList<Integer>();
        numericPredMap = new ArrayList<Integer>();
        numericResMap = new ArrayList<Integer>();
        numericETMap = new ArrayList<Integer>();
        numericRULMap = new ArrayList<Integer>();
        // One slot per requested signal, so the DataPoint built by getNext has the same width as
        // the request.
        readSigTypes = new RULDataCache.DataType[sigs.size()];
        int sigIndx = 0;
        for (String sig : sigs)
        {
            indx = obsSigs.indexOf(sig);
            if (indx != -1)
            {
                numericObsMap.add(indx);
                readSigTypes[sigIndx] = RULDataCache.DataType.OBS_DEG;
            }
            else
            {
                indx = predSigs.indexOf(sig);
                if (indx != -1)
                {
                    numericPredMap.add(indx);
                    readSigTypes[sigIndx] = RULDataCache.DataType.PRED_DEG;
                }
                else
                {
                    indx = resSigs.indexOf(sig);
                    if (indx != -1)
                    {
                        numericResMap.add(indx);
                        readSigTypes[sigIndx] = RULDataCache.DataType.RES_DEG;
                    }
                    else
                    {
                        indx = etSigs.indexOf(sig);
                        if (indx != -1)
                        {
                            numericETMap.add(indx);
                            readSigTypes[sigIndx] =
                                RULDataCache.DataType.ELAPSED_TIME_DEG;
                        }
                        else
                        {
                            indx = rulSigs.indexOf(sig);
                            if (indx != -1)
                            {
                                numericRULMap.add(indx);
                                readSigTypes[sigIndx] =
                                        RULDataCache.DataType.RUL;
                            }
                            else
                            {
                                // A name found in no category is marked null, and getNext then
                                // returns a null value for it.
                                readSigTypes[sigIndx] = null;
                            }
                        }
                    }
                }
            }
            sigIndx++;
        }
    }
}
