package plugin.dstore.oracle;

import com.solralia.core.FaultEvent;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.RULFaultEventStorage;

import java.util.ArrayList;

/**
 * Adapter that forwards every RUL fault event operation to a single OracleEventsBase built for the
 * RUL_FAULT event type, so all storage and reading behaviour lives in that base.
 */
public class OracleRULFaultEvents implements RULFaultEventStorage {

	private OracleEventsBase eventStore;
	
	/**
	 * Creates the RUL fault events store in the specified data set
	 * @param projectIn  The project that the data store stores data for
	 * @param dataSetName  The name of the data set to store events in
	 * @param pmIn  The project metadata for the project that the data store stores data
	 * for.
	 * @param oracleUtilIn  The utility used to obtain database connections
	 * @throws DStoreException If there is any error creating the event store
	 */
	public OracleRULFaultEvents(ProjectTraversal projectIn, String dataSetName, ProjectMetaData pmIn,
			OracleUtil oracleUtilIn)
	throws DStoreException  {
		// The event type RUL_FAULT is the only type-specific argument here; the two null arguments
		// leave those positions of the base store unset.
		eventStore = new OracleEventsBase(projectIn, null, null, dataSetName, pmIn,
				OracleEventsBase.EVENT_TYPE.RUL_FAULT,
				oracleUtilIn);
	}
	
	/**
	 * Flushes any buffered data points or events to the data store
	 * @throws DStoreException If any buffered data points or events could not be written
	 * to the data store
	 */
	@Override
	public void flush()
	throws DStoreException {
		eventStore.flushEvents();
	}
	
	/**
	 * Stores a data set event in the event store
	 * @param event  The data set event to store
	 * @throws DStoreException If the event could not be stored
	 */
	@Override
	public void storeEvent(FaultEvent event) throws DStoreException {
		eventStore.storeEvent(event);
	}
	/**
	 * Gets the next event in sequence order
	 * @return  The next event, or null if there is no more events
	 * @throws DStoreException If the next event could not be read from the store
	 */
	@Override
	public FaultEvent getNextEvent()
	throws DStoreException {
		// A null from the base store passes through the cast, so the end of events still shows up
		// as null. Any non-null object that is not a FaultEvent throws ClassCastException here.
		return (FaultEvent) eventStore.getNextEvent();
	}
	/**
	 * Gets a block of consecutive events from the event store
	 * @param startSequenceNum  The starting index (zero-based, inclusive) for the
	 * block to be retrieved
	 * @param endSequenceNum  The ending index (zero-based, inclusive) for 
	 * the block to be retrieved
	 * @return  The requested block of consecutive events
	 * @throws DStoreException If the event block could not be retrieved
	 */
	@Override
	public ArrayList<FaultEvent> getEventBlock(
			int startSequenceNum,
			int endSequenceNum)
	throws DStoreException {
		// This raw cast only checks that the base returned an ArrayList. The elements are not
		// checked, so an element of another type fails only when the caller reads it as a
		// FaultEvent.
		return (ArrayList) eventStore.getEventBlock(startSequenceNum, endSequenceNum);
	}

	/**
	 * Identifies the database id of the project metadata for the project that
	 * this data store is for.
	 * @return  The database id of the project metadata for the project that
	 * this data store is for.
	 */
	@Override
	public long getProjectIdentifier() {
		return eventStore.getProjectIdentifier();
	}

	/**
	 * Starts writing event data to the event store
	 * @throws DStoreException If events are currently being written to this store
	 */
	@Override
	public void startWritingEvents()
	throws DStoreException {
		eventStore.startWritingEvents();
	}

	/**
	 * Stops writing event data to the event store
	 * @throws DStoreException If writing could not be stopped
	 */
	@Override
	public void stopWritingEvents()
	throws DStoreException {
		eventStore.stopWritingEvents();
	}

	/**
	 * Gets the number of events in this store
	 * @return  The number of events in this store
	 * @param dataSetName  The name of the data set to get the number of events in
	 * @throws DStoreException If the number of events could not be retrieved from
	 * the event store
	 */
	@Override
	public int getNumEvents(String dataSetName)
	throws DStoreException {
		// The data set name is passed per call, independently of the data set given to the
		// constructor.
		return eventStore.getNumEvents(dataSetName);
	}
	/**
	 * Starts reading event data from the event store
	 * @param dataSetName  The name of the data set to read events for
	 * @throws DStoreException
	 */
	@Override
	public void startReadingEvents(String dataSetName)
	throws DStoreException {
		// The data set name given here selects which events later getNextEvent calls return.
		eventStore.startReadingEvents(dataSetName);
	}

	/**
	 * Identifies if the end of events has been reached
	 * @return  True if the end of events has been reached
	 * @throws DStoreException If an error occurs while checking if the end of
	 * events has been reached
	 */
	@Override
	public boolean isEndOfEvents() throws DStoreException {
		return eventStore.isEndOfEvents();
	}
	
	/**
	 * Stops reading event data from the event store
	 * @throws DStoreException
	 */
	@Override
	public void stopReadingEvents()
	throws DStoreException {
		eventStore.stopReadingEvents();
	}
	/**
	 * Closes the event store
	 * @throws DStoreException If the event store could not be closed
	 */
	@Override
	public void close()
	throws DStoreException {
		eventStore.close();
	}

	/**
	 * Deletes all events from the data set
	 * @throws DStoreException If a data store error occurs while deleting the
	 * events
	 */
	@Override
	public void deleteEvents() throws DStoreException {
		eventStore.deleteEvents();
	}

}
