/*
 * Stores and reads fault events for one project, correlation model, phase and data set by
 * forwarding every call to a single OracleEventsBase created with the FAULT event type. Apart from
 * forwarding, this class only casts the delegate's results back to fault-event types. The write,
 * read, count, delete and close steps follow the delegate's own start and stop sequences.
 */
package plugin.dstore.oracle;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.FaultEvent;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.FaultEventStorage;

import java.util.ArrayList;

/**
 * Oracle implementation of FaultEventStorage. This object uses
 * OracleEventsBase as delegate for reading and writing fault events to
 * database.
 * 
 * @see FaultEventStorage
 * @see OracleEventsBase
 */
public class OracleFaultEvents implements FaultEventStorage {
    private OracleEventsBase eventStore;

    public OracleFaultEvents(ProjectTraversal projectIn, CorrelationModelTraversal corrModelIn,
                             PhaseTraversal phaseIn, String dataSetName, ProjectMetaData pmIn, OracleUtil oracleUtilIn)
    throws DStoreException {
        // Unlike the decision event store, the correlation model and phase are passed on to the
        // delegate together with the project and data set name.
        eventStore =
        new OracleEventsBase(projectIn, corrModelIn, phaseIn, dataSetName, pmIn, OracleEventsBase.EVENT_TYPE.FAULT, oracleUtilIn);
    }

    public void flush() throws DStoreException {
        eventStore.flushEvents();
    }

    public void storeEvent(FaultEvent event) throws DStoreException {
        eventStore.storeEvent(event);
    }

    public FaultEvent getNextEvent() throws DStoreException {
        // The delegate returns a general event. The cast expects a fault event, since the delegate
        // was built with the FAULT type, and throws ClassCastException otherwise.
        return (FaultEvent) eventStore.getNextEvent();
    }

    public ArrayList<FaultEvent> getEventBlock(int start, int stop) throws DStoreException {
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
