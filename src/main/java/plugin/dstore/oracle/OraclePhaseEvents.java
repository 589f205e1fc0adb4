/*
 * Adapts OracleEventsBase to phase-event storage. The base is built with the PHASE event type and
 * a null phase, so these events are scoped by project, correlation model and data set only. Every
 * method forwards to that one object, and reads and writes follow the start/stop pairs the base
 * defines. Unlike the filter-event store, writes go one event at a time through storeEvent, with
 * no batch method.
 */
package plugin.dstore.oracle;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.PhaseEvent;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.PhaseEventStorage;

import java.util.ArrayList;

public class OraclePhaseEvents implements PhaseEventStorage{

    /**
     * The only delegate, set once in the constructor; it carries all read and write state.
     */
    private OracleEventsBase eventStore;

    public OraclePhaseEvents(
            ProjectTraversal projectIn, 
            CorrelationModelTraversal corrModelIn,
            String dataSetName, 
            ProjectMetaData pmIn, 
            OracleUtil oracleUtilIn)
            throws DStoreException {

        // The phase argument is left null because phase events sit above any single phase; the
        // filter store passes a real phase here.
        this.eventStore = new OracleEventsBase(
                projectIn, 
                corrModelIn, 
                null,   // no phase-level scoping
                dataSetName, 
                pmIn,
                OracleEventsBase.EVENT_TYPE.PHASE, 
                oracleUtilIn);
    }

    @Override
    public void flush() throws DStoreException {
        this.eventStore.flushEvents();
    }

    @Override
    public void storeEvent(PhaseEvent event) throws DStoreException {
        this.eventStore.storeEvent(event);
    }

    @Override
    public PhaseEvent getNextEvent() throws DStoreException {
        // The cast relies on a PHASE-typed base returning PhaseEvent objects; any other class
        // would raise ClassCastException at this line.
        return (PhaseEvent)this.eventStore.getNextEvent();
    }

    @Override
    public ArrayList<PhaseEvent> getEventBlock(int start, int stop)
            throws DStoreException {
        // The raw cast adapts the base's list to the PhaseEvent element type without checking each
        // element; a mismatch would only surface where a caller reads one.
        return (ArrayList)this.eventStore.getEventBlock(start, stop);
    }

    @Override
    public long getProjectIdentifier() {
       return this.eventStore.getProjectIdentifier();
    }

    @Override
    public void startWritingEvents() throws DStoreException {
        this.eventStore.startWritingEvents();
    }

    @Override
    public void stopWritingEvents() throws DStoreException {
        this.eventStore.stopWritingEvents();
    }

    @Override
    public int getNumEvents(String eventSourceName) throws DStoreException {
        return this.eventStore.getNumEvents(eventSourceName);
    }

    @Override
    public void startReadingEvents(String eventSourceName) throws DStoreException {
        this.eventStore.startReadingEvents(eventSourceName);
    }

    @Override
    public boolean isEndOfEvents() throws DStoreException {
        return this.eventStore.isEndOfEvents();
    }

    @Override
    public void stopReadingEvents() throws DStoreException {
        this.eventStore.stopReadingEvents();
    }

    @Override
    public void close() throws DStoreException {
        this.eventStore.close();
    }

    @Override
    public void deleteEvents() throws DStoreException {
        this.eventStore.deleteEvents();
    }
}
