/*
 * Adapts OracleDataBase to prognostics data storage. The base is built with MONITOR_PROG and no
 * correlation model or phase, so the data is scoped by project and data set only. Every method
 * forwards unchanged except storeData. That method packs a degradation array and a RUL array,
 * sharing one timestamp, into two DataPoints. It then hands them to the base's three-point write
 * as the first two arguments, with the third null.
 */
package plugin.dstore.oracle;

import com.solralia.core.ProjectTraversal;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.PrognosticsDataStorage;

import java.util.ArrayList;

public class OraclePrognosticsData implements PrognosticsDataStorage {

    private OracleDataBase dataStore;

    public OraclePrognosticsData(
            ProjectTraversal projectIn, 
            String dataSetName, 
            ProjectMetaData pmIn, 
            OracleUtil oracleUtilIn)
            throws DStoreException {

        // Both traversal arguments are null, so the base store receives only project and data-set
        // scoping for this store type.
        this.dataStore = new OracleDataBase(
                projectIn, 
                null,  // there is no corr model traversal for prognostics data
                null,  // there is no phase traversal either
                dataSetName, 
                pmIn,
                OracleDataBase.STORE_TYPE.MONITOR_PROG, 
                oracleUtilIn);
    }

    @Override
    public long getProjectIdentifier() {
        return this.dataStore.getProjectIdentifier();
    }

    @Override
    public void startWritingData() throws DStoreException {
        this.dataStore.startWritingData();
    }

    @Override
    public void stopWritingData() throws DStoreException {
        this.dataStore.stopWritingData();
    }

    @Override
    public int getNumDataPoints() throws DStoreException {
        return this.dataStore.getNumDataPoints();
    }

    @Override
    public DataStatisticBase getStats(String signalName) throws DStoreException {
        return this.dataStore.getStats(signalName);
    }

    @Override
    public void startReadingData(ArrayList<String> sigNames) throws DStoreException {
        this.dataStore.startReadingData(sigNames);
    }

    @Override
    public DataPoint getNext() throws DStoreException {
        return this.dataStore.getNext();
    }

    @Override
    public DataBlock getBlock(int start, int stop) throws DStoreException {
        return this.dataStore.getBlock(start, stop);
    }

    @Override
    public boolean isEndOfData() throws DStoreException {
        return this.dataStore.isEndOfData();
    }

    @Override
    public void stopReadingData() throws DStoreException {
        this.dataStore.stopReadingData();
    }

    @Override
    public void close() throws DStoreException {
        this.dataStore.close();
    }

    @Override
    public void deleteData() throws DStoreException {
        this.dataStore.deleteData();
    }

    @Override
    public void flush() throws DStoreException {
        this.dataStore.flushData();
    }

    @Override
    public void storeData(long gmtTime, Object[] degVals, Object[] RULvals)
            throws DStoreException {

        // Both points start null, so a missing or empty array reaches the base as a null point
        // rather than as an empty one.
        DataPoint degPt = null;
        DataPoint rulPt = null;

        // A null array and a zero-length array are treated the same. For example, three
        // degradation values with a null RUL array give degPt holding three values at gmtTime,
        // rulPt stays null, and the call becomes storeData(degPt, null, null).
        if (degVals != null && degVals.length > 0) {
            // The point is sized from the array length so that setVals can fill every slot.
            degPt = new DataPoint(degVals.length);
            degPt.setTime(gmtTime);
            degPt.setVals(degVals);
        }
        if (RULvals != null && RULvals.length > 0) {
            rulPt = new DataPoint(RULvals.length);
            rulPt.setTime(gmtTime);
            rulPt.setVals(RULvals);
        }

        // When both arrays are null or empty, all three arguments are null; this method does not
        // decide how the base handles that case.
        this.dataStore.storeData(degPt, rulPt, null);
    }
}
