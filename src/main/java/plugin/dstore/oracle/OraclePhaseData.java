/*
 * Adapts OracleDataBase to the phase data storage interface. The constructor builds one base store
 * scoped to a project, correlation model, phase and data set with the MONITOR store type, and each
 * interface method forwards to it unchanged. Writes take observed, predicted and residual points
 * together. Reads go through startReadingData with a list of signal names, then getNext or
 * getBlock, and end with stopReadingData. The base store decides which orders of calls are valid.
 */
package plugin.dstore.oracle;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.PhaseDataStorage;

import java.util.ArrayList;

/**
 * Oracle phase data store. Much of the work is delegated to the
 * DB-specific {@link OracleDataBase}. This class primarily provides the
 * opportunity to scope the store to the phase level.
 */
public class OraclePhaseData implements PhaseDataStorage {

    /**
     * The single delegate, assigned once in the constructor; it holds all connection and cursor
     * state.
     */
    private OracleDataBase dataStore;

    public OraclePhaseData(
            ProjectTraversal projectIn, 
            CorrelationModelTraversal corrModelIn, 
            PhaseTraversal phaseIn,
            String dataSetName, 
            ProjectMetaData pmIn, 
            OracleUtil oracleUtilIn)
            throws DStoreException {

        // MONITOR scopes this store to a phase; the prognostics store instead uses MONITOR_PROG
        // and passes null for both the correlation model and the phase.
        this.dataStore = new OracleDataBase(
                projectIn, 
                corrModelIn, 
                phaseIn, 
                dataSetName, 
                pmIn,
                OracleDataBase.STORE_TYPE.MONITOR,
                oracleUtilIn);
    }

    @Override
    public void flush() throws DStoreException {
        // The interface's flush maps to flushData on the base.
        this.dataStore.flushData();
    }

    @Override
    public void storeData(DataPoint obs, DataPoint pred, DataPoint res) throws DStoreException {
        // The three points are passed through in this order; the prognostics store reuses the same
        // base call, with degradation and RUL points in the first two slots and null in the third.
        this.dataStore.storeData(obs, pred, res);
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
}
