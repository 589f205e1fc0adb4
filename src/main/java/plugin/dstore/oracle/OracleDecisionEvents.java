/*
 * Stores and reads decision events for one project and data set by forwarding every call to a
 * single OracleEventsBase created with the DECISION event type. Apart from forwarding, this class
 * only casts the delegate's results back to decision-event types. The write, read, count, delete
 * and close steps follow the delegate's own start and stop sequences.
 */
package plugin.dstore.oracle;

import com.solralia.core.DecisionEvent;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DecisionEventStorage;

import java.util.ArrayList;

/**
 * Oracle implementation of DecisionEventStorage. This object uses OracleEventsBase
 * as delegate for reading and writing decision events to database.
 * 
 * @see DecisionEventStorage
 * @see OracleEventsBase
 */
public class OracleDecisionEvents implements DecisionEventStorage {
    private OracleEventsBase eventStore;

    public OracleDecisionEvents(ProjectTraversal projectIn, String dataSetName, ProjectMetaData pmIn,
                                OracleUtil oracleUtilIn)
    throws DStoreException {
        // Null is passed for the correlation model and phase, unlike the fault event store, which
        // passes both.
        eventStore =
        new OracleEventsBase(projectIn, null, null, dataSetName, pmIn, OracleEventsBase.EVENT_TYPE.DECISION, oracleUtilIn);
    }

    public void flush() throws DStoreException {
        eventStore.flushEvents();
    }

    public void storeEvent(DecisionEvent event) throws DStoreException {
        eventStore.storeEvent(event);
    }

    public DecisionEvent getNextEvent() throws DStoreException {
        // The delegate returns a general event. The cast expects a decision event, since the
        // delegate was built with the DECISION type, and throws ClassCastException otherwise.
        return (DecisionEvent) eventStore.getNextEvent();
    }

    public ArrayList<DecisionEvent> getEventBlock(int start, int stop) throws DStoreException {
        // The raw ArrayList cast gives the delegate's list the declared type without checking its
        // elements, so a wrong element would fail only when a caller reads it.
        return (ArrayList) eventStore.getEventBlock(start, stop);
    }

    public long getProjectIdentifier() {
        return eventStore.getProjectIdentifier();
    }

    public void startWritingEvents() throws DStoreException {
        eventStore.startWritingEvents();
    }

    public void stopWritingEvents() throws DStoreException {
        eventStore.stopWritingEvents();
    }

    public int getNumEvents(String eventSourceName) throws DStoreException {
        return eventStore.getNumEvents(eventSourceName);
    }

    public void startReadingEvents(String eventSourceName) throws DStoreException {
        eventStore.startReadingEvents(eventSourceName);
    }

    public boolean isEndOfEvents() throws DStoreException {
        return eventStore.isEndOfEvents();
    }

    public void stopReadingEvents() throws DStoreException {
        eventStore.stopReadingEvents();
    }

    public void close() throws DStoreException {
        eventStore.close();
    }

    public void deleteEvents() throws DStoreException {
        eventStore.deleteEvents();
    }
}
