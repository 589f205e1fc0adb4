/*
 * Adapts the Oracle event base store to the filter-event storage interface. The constructor builds
 * one OracleEventsBase scoped to a project, correlation model, phase and data set and tagged with
 * the FILTER event type. Every interface method then forwards to that one object. The start/stop
 * pairs for reading and writing pass straight through, so the base store alone decides which
 * orders of calls are valid.
 */
package plugin.dstore.oracle;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.DynamicDataFilterEvent;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DynamicDataFilterEventStorage;

import java.util.ArrayList;

/**
 * Oracle filter-event store. Much of the work is delegated to the
 * DB-specific {@link OracleEventsBase}. This class is scoped down to
 * provide only the methods relevant to this interface.
 */
public class OracleFilterEvents implements DynamicDataFilterEventStorage {

    /**
     * The only delegate, assigned once in the constructor; all read, write and cursor state lives
     * in it, so this class keeps none of its own.
     */
    private OracleEventsBase eventStore;

    public OracleFilterEvents(
            ProjectTraversal projectIn, 
            CorrelationModelTraversal corrModelIn, 
            PhaseTraversal phaseIn,
            String dataSetName, 
            ProjectMetaData pmIn, 
            OracleUtil oracleUtilIn)
            throws DStoreException {

        // The FILTER type and the phase argument are what set this store apart from the
        // phase-event store, which builds the same base with PHASE and a null phase.
        this.eventStore = new OracleEventsBase(
                projectIn, 
                corrModelIn, 
                phaseIn, 
                dataSetName, 
                pmIn,
                OracleEventsBase.EVENT_TYPE.FILTER, 
                oracleUtilIn);
    }

    @Override
    public DynamicDataFilterEvent getNextEvent() throws DStoreException {
        // The cast relies on a FILTER-typed base returning filter events; an event of any other
        // class would raise ClassCastException here rather than in the base.
        return (DynamicDataFilterEvent)this.eventStore.getNextEvent();
    }

    @Override
    public ArrayList<DynamicDataFilterEvent> getEventBlock(int start, int stop)
            throws DStoreException {
        // The raw cast lets the base's list be returned under this interface's element type;
        // elements are not checked here, so a wrong element class would only show up where a
        // caller reads one.
        return (ArrayList)this.eventStore.getEventBlock(start, stop);
    }

    @Override
    public long getProjectIdentifier() {
        return eventStore.getProjectIdentifier();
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

    /**
     * Convenience method to write batches of events.
     *
     * @param events
     * @throws DStoreException
     */
    @Override
    public void storeEvents(ArrayList<DynamicDataFilterEvent> events)
            throws DStoreException {

        // Events go to the base one at a time in list order. An empty list does nothing, and a
        // null list throws NullPointerException. If one store call fails, the loop stops there:
        // earlier events have already reached the base and later ones have not.
        for(DynamicDataFilterEvent ev : events) {
            this.eventStore.storeEvent(ev);
        }
    }

    @Override
    public void flush() throws DStoreException {
        // The interface's flush maps to flushEvents on the base.
        this.eventStore.flushEvents();
    }
}
