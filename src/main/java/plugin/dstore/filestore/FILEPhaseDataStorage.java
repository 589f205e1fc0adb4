package plugin.dstore.filestore;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.PhaseDataStorage;

import java.io.File;
import java.util.ArrayList;

/**
 * Provides an FILE implementation of PhaseDataStorage controls access to the underlying FILE
 * database where a phase's time history data points are stored
 * 
 * See the base class notes for details on the structure of the flow files used
 * to store the data
 */
public class FILEPhaseDataStorage extends FILEPhaseDataStorageBase
		implements PhaseDataStorage {

	/**
	 * Default constructor
	 */
	public FILEPhaseDataStorage() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param modelIn
	 *            Model the data is associated with
	 * @param corrModelIn
	 *            Correlation Model the data is associated with
	 * @param phaseIn
	 *            Phase the data is associated with
	 * @param dataSetNameIn
	 *            The user-specified name of the dataset
	 * @param modelDirIn
	 *            File pointing to the directory where the model is stored
	 * @param modelIdentifierIn
	 *            The ID for the model
	 */
	public FILEPhaseDataStorage(ProjectTraversal modelIn,
			CorrelationModelTraversal corrModelIn, PhaseTraversal phaseIn,
			String dataSetNameIn, File modelDirIn, long modelIdentifierIn)
			throws DStoreException {

		// The base constructor takes the directory and identifier before the name, and the name
		// gets a "_phase" suffix, so dataset "run1" is stored under "run1_phase". Both
		// constructors must keep that suffix for this class to find the same files.
		super(modelIn, corrModelIn, phaseIn, modelDirIn,
				modelIdentifierIn, dataSetNameIn + "_phase");
	}

	/**
	 * @return The ID of the parent project
	 */
	@Override
	public long getProjectIdentifier() {
		// The project identifier is the model identifier given to the constructor; this class
		// keeps no separate value.
		return super.getModelIdentifier();
	}

	/**
	 * Opens one or more data storage files for writing
	 * 
	 * @throws DStoreException
	 */
	@Override
	public void startWritingData() throws DStoreException {
		super.startWritingPhaseData();
	}

	/**
	 * Write a row of data to the flow file, which represents a set actual,
	 * predicted, and residual values for the model signals
	 * 
	 * @param signalObservations
	 *            A vector containing the observed (actual) values of the model
	 *            signals at a point in time
	 * @param signalEstimates
	 *            A vector containing the estimated (predicted) values of the
	 *            model signals at a point in time
	 * @param signalResiduals
	 *            A vector containing the residuals (actual - predicted) of the
	 *            model signals at a point in time
	 * 
	 * @throws DStoreException
	 */
	@Override
	public void storeData(DataPoint signalObservations,
			DataPoint signalEstimates, DataPoint signalResiduals)
			throws DStoreException {
		// The three vectors pass through in the order observed, estimated, residual. Swapping
		// arguments here would store values under the wrong role with no error.
		super.storePhaseData(signalObservations, signalEstimates,
				signalResiduals);
	}

	/**
	 * Close out the current data staging file for writing
	 * 
	 * @throws DStoreException
	 */
	@Override
	public void stopWritingData() throws DStoreException {
		super.stopWritingPhaseData();
	}

	/**
	 * This method does nothing in this class, so calling it between storeData calls has no effect
	 * here.
	 */
	@Override
	public void flush() throws DStoreException {
	}

	/**
	 * Gets the number of data points available for the phase
	 * 
	 * @return The number of data points available for the phase
	 * 
	 * @throws DStoreException
	 */
	@Override
	public int getNumDataPoints() throws DStoreException {
		return super.getNumDataPts();
	}

	/**
	 * Gets the statistics for a signal in this phase
	 * 
	 * @param signalName
	 *            The signal name to retrieve statistics for
	 * @return The statistics for the signal
	 * @throws DStoreException
	 */
	@Override
	public DataStatisticBase getStats(String signalName)
			throws DStoreException {
		return super.getSignalStats(signalName);
	}

	/**
	 * Open one or more data storage files for reading
	 * 
	 * @param sigNames
	 *            The names of signals to load data for
	 * 
	 * @throws DStoreException
	 */
	@Override
	public void startReadingData(ArrayList<String> sigNames)
			throws DStoreException {
		super.startReadingPhaseData(sigNames);
	}

	/**
	 * Get the next available data point in the set
	 * 
	 * @return A set of datapoints representing actual, predicted, and residual
	 *         values for selected signals in a selected phase
	 * 
	 * @throws DStoreException
	 */
	@Override
	public DataPoint getNext() throws DStoreException {
		return super.getNextDataPoint();
	}

	/**
	 * Retrieves a logical block of data from the phase
	 * 
	 * @param start
	 *            The first point to retrieve
	 * @param stop
	 *            The last point to retrieve
	 * @return A block of data from a phase
	 * @throws DStoreException
	 */
	@Override
	public DataBlock getBlock(int start, int stop) throws DStoreException {
		// Both bounds pass through unchanged, with no check or adjustment in this class.
		return super.getDataBlock(start, stop);
	}

	/**
	 * Indicates whether or not the end of the data set has been reached
	 * 
	 * @return True if and only if there are no data points left in the set
	 * @throws DStoreException
	 */
	@Override
	public boolean isEndOfData() throws DStoreException {
		return super.isEndOfPhaseData();
	}

	/**
	 * Close out the data storage file opened for reading
	 * 
	 * @throws DStoreException
	 */
	@Override
	public void stopReadingData() throws DStoreException {
		super.stopReadingPhaseData();
	}

	/**
	 * Close out file pointers and other resources, leaving the files ready for
	 * re-opening
	 * 
	 * @exception DStoreException
	 */
	@Override
	public void close() throws DStoreException {
		// Every public method here hands off to the base class; this class holds no state or
		// resources of its own to release.
		super.close();
	}

	@Override
	public void deleteData() throws DStoreException {
		// The base call is the phase-specific delete, matching the "_phase" name set in the
		// constructor.
		super.deletePhaseData();
	}

}
