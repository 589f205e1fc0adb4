/*
 * Groups four Oracle-backed stores for one project, correlation model, phase and data set: good,
 * bad, last-training and reduced. Each is an OracleDataBase built with a different STORE_TYPE, and
 * every calibration-storage call is forwarded to the matching one. Writes run as start, store,
 * stop, and reads as start reading, next point or block, end check, stop reading, each against a
 * single delegate. Calls that touch several stores at once (flush, close, and the good/bad start,
 * stop and delete) call each store in turn and collect any DStoreException in one
 * ManagerException. They then throw a single wrapped exception at the end, so one failing store
 * does not keep the others from being handled.
 */
package plugin.dstore.oracle;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.ManagerException;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DisconnectException;
import com.solralia.core.datastore.WriteException;

import java.util.ArrayList;

/**
 * Oracle implementation of calibration data stores. This class delegates all
 * data store actions to OracleDataBase.
 * 
 * @see OracleDataBase
 * @see CalibrationDataStorage
 */
public class OracleCalibrationData implements CalibrationDataStorage {

    /**
     * The good and bad stores are opened and closed together through the GoodBad start and stop
     * methods, while each point goes to only one of them, chosen by its quality flag.
     */
    private OracleDataBase goodDataStore;
    private OracleDataBase badDataStore;
    /**
     * Holds the last training run's observations and, when they are supplied, its predictions and
     * residuals for each point.
     */
    private OracleDataBase lastTrainDataStore;
    /**
     * Holds reduced data, written either point by point or from parallel arrays split into points.
     */
    private OracleDataBase reducedDataStore;

    /**
     * All four stores share the same project, model, phase, data set ID, metadata and connection
     * helper and differ only in store type. If any of the four constructors throws, the exception
     * propagates and no object is returned.
     */
    public OracleCalibrationData(ProjectTraversal projectIn, CorrelationModelTraversal corrModelIn,
                                 PhaseTraversal phaseIn, String dataSetIDIn, ProjectMetaData pmIn, OracleUtil oracleUtilIn)
    throws DStoreException {

        goodDataStore = new OracleDataBase(projectIn, corrModelIn, phaseIn, dataSetIDIn, pmIn, OracleDataBase.STORE_TYPE.GOOD,
                                           oracleUtilIn);
        badDataStore = new OracleDataBase(projectIn, corrModelIn, phaseIn, dataSetIDIn, pmIn, OracleDataBase.STORE_TYPE.BAD,
                                          oracleUtilIn);
        lastTrainDataStore =
        new OracleDataBase(projectIn, corrModelIn, phaseIn, dataSetIDIn, pmIn, OracleDataBase.STORE_TYPE.LAST_TRAIN, oracleUtilIn);
        reducedDataStore = new OracleDataBase(projectIn, corrModelIn, phaseIn, dataSetIDIn, pmIn, OracleDataBase.STORE_TYPE.REDUCED,
                                              oracleUtilIn);
    }

    /**
     * Flushes every store even when an earlier one fails. The failures are gathered and rethrown
     * as one WriteException, so the caller gets the collected failures rather than only the first.
     */
    public void flush() throws DStoreException {
        ManagerException me = new ManagerException(this);
        try {
            goodDataStore.flushData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            badDataStore.flushData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            lastTrainDataStore.flushData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            reducedDataStore.flushData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        if (me.isExceptionRaised())
            throw new WriteException(this, me);
    }

    /**
     * Closes the four stores in the same order as flush and gathers failures the same way, but
     * reports them as a DisconnectException. A failure to close one store still lets the rest be
     * closed.
     */
    public void close() throws DStoreException {
        ManagerException me = new ManagerException(this);
        try {
            goodDataStore.close();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            badDataStore.close();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            lastTrainDataStore.close();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            reducedDataStore.close();
        } catch (DStoreException de) {
            me.addException(de);
        }
        if (me.isExceptionRaised()) {
            throw new DisconnectException(this, me);
        }
    }

    /*************************
     * Data Store Methods
     *************************/

    /*********
     * Good/Bad Data
     *********/
    public void startWritingGoodBadData() throws DStoreException {
        // Opens both the good and the bad store for writing. If the good store's start fails, the
        // bad store's start is still attempted before the combined WriteException is thrown.
        ManagerException me = new ManagerException(this);
        try {
            goodDataStore.startWritingData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            badDataStore.startWritingData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        if (me.isExceptionRaised()) {
            throw new WriteException(this, me);
        }
    }

    /**
     * Routes one point by its quality flag: true goes to the good store and false to the bad
     * store. Prediction and residual are passed as null, so only the observation is kept. Call it
     * between startWritingGoodBadData and stopWritingGoodBadData.
     */
    public void storeGoodBadData(DataPoint pt, boolean quality) throws DStoreException {
        if (quality == true) {
            goodDataStore.storeData(pt, null, null);
        } else {
            badDataStore.storeData(pt, null, null);
        }
    }

    /**
     * Stops both writers, still attempting the bad store if the good one fails, and reports any
     * failures together as a WriteException.
     */
    public void stopWritingGoodBadData() throws DStoreException {
        ManagerException me = new ManagerException(this);
        try {
            goodDataStore.stopWritingData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            badDataStore.stopWritingData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        if (me.isExceptionRaised()) {
            throw new WriteException(this, me);
        }
    }

    public int getNumGoodDataPts() throws DStoreException {
        return goodDataStore.getNumDataPoints();
    }

    public Long getGoodStartTime() throws DStoreException {
        return goodDataStore.getStartTime();
    }

    public Long getGoodStopTime() throws DStoreException {
        return goodDataStore.getStopTime();
    }

    /**
     * Begins a read of the good store limited to the given signal names. The next-point, block,
     * end-check and stop methods that follow act on that same read, and the bad, last-calibration
     * and reduced stores have a matching set.
     */
    public void startReadingGoodData(ArrayList<String> obsSigNames) throws DStoreException {
        goodDataStore.startReadingData(obsSigNames);
    }

    public DataPoint getNextGoodDataPoint() throws DStoreException {
        return goodDataStore.getNext();
    }

    public DataBlock getGoodDataBlock(int start, int stop) throws DStoreException {
        return goodDataStore.getBlock(start, stop);
    }

    public boolean isEndOfGoodData() throws DStoreException {
        return goodDataStore.isEndOfData();
    }

    public void stopReadingGoodData() throws DStoreException {
        goodDataStore.stopReadingData();
    }

    public int getNumBadDataPts() throws DStoreException {
        return badDataStore.getNumDataPoints();
    }

    public Long getBadStartTime() throws DStoreException {
        return badDataStore.getStartTime();
    }

    public Long getBadStopTime() throws DStoreException {
        return badDataStore.getStopTime();
    }

    public DataStatisticBase getBadDataStats(String signalName) throws DStoreException {
        return badDataStore.getStats(signalName);
    }

    public DataStatisticBase getGoodDataStats(String signalName) throws DStoreException {
        return goodDataStore.getStats(signalName);
    }

    public void startReadingBadData(ArrayList<String> obsSigNames) throws DStoreException {
        badDataStore.startReadingData(obsSigNames);
    }

    public DataPoint getNextBadDataPoint() throws DStoreException {
        return badDataStore.getNext();
    }

    public DataBlock getBadDataBlock(int start, int stop) throws DStoreException {
        return badDataStore.getBlock(start, stop);
    }

    public boolean isEndOfBadData() throws DStoreException {
        return badDataStore.isEndOfData();
    }

    public void stopReadingBadData() throws DStoreException {
        badDataStore.stopReadingData();
    }

    /**
     * Deletes good and bad data together and tries the bad store even when the good delete fails.
     * Unlike flush and close, the collected failures are thrown as a plain DStoreException.
     */
    public void deleteGoodBadData() throws DStoreException {
        ManagerException me = new ManagerException(this);
        try {
            goodDataStore.deleteData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        try {
            badDataStore.deleteData();
        } catch (DStoreException de) {
            me.addException(de);
        }
        if (me.isExceptionRaised()) {
            throw new DStoreException(this, me);
        }
    }

    /*
     * This store stores the last training data with observations, predictions
     * and residuals. Note that predictions and residuals can be omitted, and in
     * that case only observations will be stored.
     */

    public void startWritingLastCalibrationData() throws DStoreException {
        // Unlike the good/bad pair, this store is opened on its own, and its failure reaches the
        // caller directly rather than being gathered.
        lastTrainDataStore.startWritingData();
    }

    /**
     * Stores only the observation; the prediction and residual slots are passed as null.
     */
    public void storeLastCalibrationData(DataPoint obs) throws DStoreException {
        lastTrainDataStore.storeData(obs, null, null);
    }

    /**
     * Keeps the observation and prediction and leaves the residual null.
     */
    public void storeLastCalibrationData(DataPoint obs, DataPoint pred) throws DStoreException {
        lastTrainDataStore.storeData(obs, pred, null);
    }

    public void storeLastCalibrationData(DataPoint obs, DataPoint pred, DataPoint res) throws DStoreException {
        lastTrainDataStore.storeData(obs, pred, res);
    }

    public void stopWritingLastCalibrationData() throws DStoreException {
        lastTrainDataStore.stopWritingData();
    }

    public int getNumLastCalibrationDataPts() throws DStoreException {
        return lastTrainDataStore.getNumDataPoints();
    }

    public DataStatisticBase getLastCalibrationStats(String signalName) throws DStoreException {
        return lastTrainDataStore.getStats(signalName);
    }

    public Long getLastCalibrationStartTime() throws DStoreException {
        return lastTrainDataStore.getStartTime();
    }

    public Long getLastCalibrationStopTime() throws DStoreException {
        return lastTrainDataStore.getStopTime();
    }

    public void startReadingLastCalibrationData(ArrayList<String> sigNames) throws DStoreException {
        lastTrainDataStore.startReadingData(sigNames);
    }

    public DataPoint getNextLastCalibrationDataPoint() throws DStoreException {
        return lastTrainDataStore.getNext();
    }

    public DataBlock getLastCalibrationDataBlock(int start, int stop) throws DStoreException {
        return lastTrainDataStore.getBlock(start, stop);
    }

    public boolean isEndOfLastCalibrationData() throws DStoreException {
        return lastTrainDataStore.isEndOfData();
    }

    public void stopReadingLastCalibrationData() throws DStoreException {
        lastTrainDataStore.stopReadingData();
    }

    /**
     * Deletes only the last-calibration data; a failure propagates straight from the delegate.
     */
    public void deleteLastCalibrationData() throws DStoreException {
        lastTrainDataStore.deleteData();
    }

    /*
     * This store stores reduced data. Note that predictions and
     * residuals can be omitted, and in that case only observations will be
     * stored.
     */
    public void startWritingReducedData() throws DStoreException {
        // Pairs with stopWritingReducedData; the single-point and array store methods below write
        // into the reduced store between these two calls.
        reducedDataStore.startWritingData();
    }

    public void storeReducedData(DataPoint obs) throws DStoreException {
        reducedDataStore.storeData(obs, null, null);
    }

    public void storeReducedData(DataPoint obs, DataPoint pred) throws DStoreException {
        reducedDataStore.storeData(obs, pred, null);
    }

    public void storeReducedData(DataPoint obs, DataPoint pred, DataPoint res)
    throws DStoreException {
        reducedDataStore.storeData(obs, pred, res);
    }

    /**
     * Array form with observations only; it forwards to the three-array version with null
     * predictions and residuals.
     */
    public void storeReducedData(DataPoint[] obs) throws DStoreException {
        storeReducedData(obs, null, null);
    }

    /**
     * Array form with observations and predictions; residuals are passed as null.
     */
    public void storeReducedData(DataPoint[] obs, DataPoint[] pred) throws DStoreException {
        storeReducedData(obs, pred, null);
    }

    /**
     * Splits parallel arrays into one single-point store call per index, so element i of each
     * array is written together as one point.
     */
    public void storeReducedData(DataPoint[] obsArray, DataPoint[] predArray, DataPoint[] resArray)
    throws DStoreException {
        // When all three arrays are null there is nothing to store, so the method returns without
        // touching the store.
        if ((obsArray == null) && (predArray == null) && (resArray == null)) {
            return;
        }

        // The loop bound is the length of the longest non-null array, and a null array counts as
        // length 0. For example, obs of length 3, pred of length 2 and res null give max(3, max(2,
        // 0)) = 3.
        int minNumPts =
            Math.max((obsArray != null) ? obsArray.length : 0,
                     Math.max((predArray != null) ? predArray.length : 0, (resArray != null) ? resArray.length : 0));

        // An index past the end of a shorter or null array yields null for that slot. In the
        // example above, index 2 stores obs[2] with pred and res null.
        for (int i = 0; i < minNumPts; i++) {
            DataPoint obs = null;
            if ((obsArray != null) && (i < obsArray.length)) {
                obs = obsArray[i];
            }
            DataPoint pred = null;
            if ((predArray != null) && (i < predArray.length)) {
                pred = predArray[i];
            }
            DataPoint res = null;
            if ((resArray != null) && (i < resArray.length)) {
                res = resArray[i];
            }
            // Each index becomes one point write. An exception at index i ends the loop, leaving
            // the later indices unwritten.
            storeReducedData(obs, pred, res);
        }
    }

    /**
     * Closes the reduced writer opened by startWritingReducedData.
     */
    public void stopWritingReducedData() throws DStoreException {
        reducedDataStore.stopWritingData();
    }

    public int getNumReducedDataPts() throws DStoreException {
        return reducedDataStore.getNumDataPoints();
    }

    public Long getReducedStartTime() throws DStoreException {
        return reducedDataStore.getStartTime();
    }

    public Long getReducedStopTime() throws DStoreException {
        return reducedDataStore.getStopTime();
    }

    public DataStatisticBase getReducedDataStats(String signalName) throws DStoreException {
        return reducedDataStore.getStats(signalName);
    }

    public void startReadingReducedData(ArrayList<String> sigNames) throws DStoreException {
        reducedDataStore.startReadingData(sigNames);
    }

    public DataPoint getNextReducedDataPoint() throws DStoreException {
        return reducedDataStore.getNext();
    }

    public DataBlock getReducedDataBlock(int start, int stop) throws DStoreException {
        return reducedDataStore.getBlock(start, stop);
    }

    public boolean isEndOfReducedData() throws DStoreException {
        return reducedDataStore.isEndOfData();
    }

    public void stopReadingReducedData() throws DStoreException {
        reducedDataStore.stopReadingData();
    }

    /**
     * Deletes only the reduced data; a failure propagates straight from the delegate.
     */
    public void deleteReducedData() throws DStoreException {
        reducedDataStore.deleteData();
    }

}
