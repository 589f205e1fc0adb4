package plugin.dstore.filestore;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectFileCreatable;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;

import java.io.File;
import java.util.ArrayList;

/**
 * This class represents a data model artifact used to store the good and bad calibration data.
 * 
 * @see FILEPhaseDataStorage
 * 
 */
public class FILETrainDataStorage implements CalibrationDataStorage, ProjectFileCreatable {
    /**
     * Share of the total cap that either store may reach alone, while the total is still under the
     * cap, before it goes circular. With the default cap this is Math.round(0.90 * 300000) =
     * 270000 points.
     */
    private static final double MAX_GOOD_BAD_PORTION = 0.90;
    /**
     * Cap on the good plus bad points counted in one writing session. Reaching it switches the
     * larger store to circular storage.
     */
    private static final int DEF_MAX_OBS = 300000;

    // Persistent data
    private FILEPhaseDataStorageBase goodDataStorage;
    private FILEPhaseDataStorageBase badDataStorage;
    private FILEPhaseDataStorageBase lastTrainDataStorage;
    private FILEPhaseDataStorageBase reducedDataStorage;

    // Transient data
    private transient int maxNumGoodBadObsPts;
    /**
     * These count points written while each store was not yet circular. Once a store goes circular
     * its counter stops, so they are not the stored sizes. They are only meaningful between
     * startWritingGoodBadData and the end of writing.
     */
    private transient int numGoodPts;
    private transient int numBadPts;

    /**
     * This constructor leaves all four stores null, and every other method dereferences them.
     * Calling any method on an instance built this way throws NullPointerException.
     */
    public FILETrainDataStorage() {
    } // end constructor

    /**
     * This method creates the objects used to store the good, bad, last calibration and reduced
     * observations of a model.
     * 
     * @param modelIn
     *            the model associated with this artifact
     * @param corrModelIn
     *            Correlation model for this Dataset
     * @param phaseIn
     *            Phase for this Dataset
     * @param modelIdentifierIn
     *            the identifier for the model iteration to use
     * @param modelDirIn
     *            the model file project directory
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    public FILETrainDataStorage(ProjectTraversal modelIn, CorrelationModelTraversal corrModelIn, PhaseTraversal phaseIn,
            File modelDirIn, long modelIdentifierIn) throws DStoreException {
        // Instantiate the stores
        this.goodDataStorage = new FILEPhaseDataStorageBase(modelIn, corrModelIn, phaseIn, modelDirIn,
                modelIdentifierIn, "good");
        // This takes the same arguments as the good store except the name. The name argument is
        // all that tells the good, bad, train and reduce datasets apart.
        this.badDataStorage = new FILEPhaseDataStorageBase(modelIn, corrModelIn, phaseIn, modelDirIn,
                modelIdentifierIn, "bad");
        this.lastTrainDataStorage = new FILEPhaseDataStorageBase(modelIn, corrModelIn, phaseIn, modelDirIn,
                modelIdentifierIn, "train");
        this.reducedDataStorage = new FILEPhaseDataStorageBase(modelIn, corrModelIn, phaseIn, modelDirIn,
                modelIdentifierIn, "reduce");
    } // end constructor

    /**
     * This method sets the location of project files for all of the underlying stores.
     * 
     * @param modelDirIn
     *            the model file directory
     * @throws DStoreException
     */
    @Override
    public void setProjectFileDirectory(File modelDirIn) throws DStoreException {
        // All four stores are moved together so they never point at different directories.
        this.goodDataStorage.setProjectFileDirectory(modelDirIn);
        this.badDataStorage.setProjectFileDirectory(modelDirIn);
        this.lastTrainDataStorage.setProjectFileDirectory(modelDirIn);
        this.reducedDataStorage.setProjectFileDirectory(modelDirIn);
    } // end setProjectFileDirectory

    /**
     * This method will start writing calibration data segregated as good or bad by the status of
     * the signal quality.
     * 
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void startWritingGoodBadData() throws DStoreException {
        // A value of -1 here turns off the circular switching in storeGoodBadData. Every session
        // starts at the 300000 default.
        this.maxNumGoodBadObsPts = DEF_MAX_OBS;
        this.goodDataStorage.startWritingPhaseData();
        this.badDataStorage.startWritingPhaseData();
        // Counts restart for each session, after both stores have started writing.
        this.numGoodPts = 0;
        this.numBadPts = 0;
    } // end startWritingGoodBadData

    /**
     * This method stores a single observation into the appropriate dataset (good or bad) based on
     * the quality of the data provided.
     * <P>
     * Note: Once the total number of stored points reaches the maximum, circular storage is enabled
     * for the larger store. Before that, a store holding 90% of the maximum is switched to circular
     * storage.
     * 
     * @param obs
     *            an observation
     * @param goodSigQuality
     *            the quality of the signal
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void storeGoodBadData(DataPoint obs, boolean goodSigQuality) throws DStoreException {
        // Store the data for good and bad
        if (goodSigQuality) {
            // The point is stored even when the store is already circular; only the counter below
            // stops.
            this.goodDataStorage.storePhaseData(obs);

            // Check for circular buffering
            if (!this.goodDataStorage.isCircularStoreEnabled()) {
                // Once the store is circular, this count freezes at the value it had when the
                // switch happened.
                this.numGoodPts++;
            } // end if
        } else {
            this.badDataStorage.storePhaseData(obs);

            // Check for circular buffering
            if (!this.badDataStorage.isCircularStoreEnabled()) {
                this.numBadPts++;
            } // end if
        } // end if

        // Enable circular store if necessary
        if ((this.maxNumGoodBadObsPts != -1)
                && ((!this.goodDataStorage.isCircularStoreEnabled()) || (!this.badDataStorage.isCircularStoreEnabled()))) {
            // See if we hit the max total obs first
            if (this.numGoodPts + this.numBadPts >= this.maxNumGoodBadObsPts) {
                // Go circular on whichever store holds more points (both when equal)
                if ((this.numGoodPts >= this.numBadPts) && (!this.goodDataStorage.isCircularStoreEnabled())) {
                    // At 300000 total with good 200000 and bad 100000, only good goes circular; at
                    // 150000 each, both do. Once both stores are circular, the outer condition is
                    // false and no further checks run.
                    this.goodDataStorage.enableCircularStore();
                } // end if
                // After good freezes at 200000, bad keeps counting. Since the total stays at or
                // above the cap, bad goes circular only when it also reaches 200000, so the
                // counted points can exceed 300000.
                if ((this.numGoodPts <= this.numBadPts) && (!this.badDataStorage.isCircularStoreEnabled())) {
                    this.badDataStorage.enableCircularStore();
                } // end if
            } // end if
            else {
                // If we hit 90% of the max then we can no longer add, we can circle rewrite
                if ((this.numGoodPts >= Math.round(MAX_GOOD_BAD_PORTION * this.maxNumGoodBadObsPts))
                        && (!this.goodDataStorage.isCircularStoreEnabled())) {
                    // This is reached only while the total is under the cap. For example, good
                    // reaching 270000 while bad is under 30000 switches good. The good check comes
                    // first, so at most one store switches per call in this branch.
                    this.goodDataStorage.enableCircularStore();
                } // end if
                else if ((this.numBadPts >= Math.round(MAX_GOOD_BAD_PORTION * this.maxNumGoodBadObsPts))
                        && (!this.badDataStorage.isCircularStoreEnabled())) {
                    // Bad switches here when it alone reaches 270000 before the total cap. Because
                    // of the else, bad is tested only when good did not just switch; a good store
                    // that is already circular is passed over.
                    this.badDataStorage.enableCircularStore();
                } // end else if
            } // end else
        } // end if
    } // end storeGoodBadData

    /**
     * This method stops writing to the good and bad dataset. This method should be always be called
     * after all of the observations have been stored.
     * 
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void stopWritingGoodBadData() throws DStoreException {
        // The good and bad stores are closed here. The last-calibration and reduced stores use
        // stopWritingPhaseData in their stop methods instead.
        this.goodDataStorage.close();
        this.badDataStorage.close();
    } // end stopWritingGoodBadData

    /**
     * This method returns the good data size
     * 
     * @return the good data size
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public int getNumGoodDataPts() throws DStoreException {
        // This count comes from the store itself, so it can differ from numGoodPts, which stops
        // counting once the store is circular.
        return this.goodDataStorage.getNumDataPts();
    } // end getNumGoodDataPts
    
    @Override
    public Long getGoodStartTime() throws DStoreException {
    	return goodDataStorage.getStartTime();
    }
    
    @Override
    public Long getGoodStopTime() throws DStoreException {
    	return goodDataStorage.getStopTime();
    }
    
    @Override
    public DataStatisticBase getGoodDataStats(String signalName) throws DStoreException {
    	return goodDataStorage.getSignalStats(signalName);
    }

    /**
     * This method starts reading the good data.
     * 
     * @param selObsSigNames
     *            the selected signal names used
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void startReadingGoodData(ArrayList<String> selObsSigNames) throws DStoreException {
        this.goodDataStorage.startReadingPhaseData(selObsSigNames);
    } // end startReadingGoodData

    /**
     * This method gets the next observation of the good data.
     * 
     * @return the next observation
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public DataPoint getNextGoodDataPoint() throws DStoreException {
        return this.goodDataStorage.getNextDataPoint();
    } // end getNextGoodDataPoint
    
    @Override
    public DataBlock getGoodDataBlock(int start, int stop) throws DStoreException {
        // start and stop are passed through unchanged and are interpreted by the store.
        return this.goodDataStorage.getDataBlock(start, stop);
    }

    /**
     * This method returns whether or not the end of the good data has been reached.
     * 
     * @return True if the end of data has been reached else False
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public boolean isEndOfGoodData() throws DStoreException {
        return this.goodDataStorage.isEndOfPhaseData();
    } // end isEndOfGoodData

    /**
     * This method stops reading from the good dataset.
     * 
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void stopReadingGoodData() throws DStoreException {
        this.goodDataStorage.stopReadingPhaseData();
    } // end stopReadingGoodData
    
    // Bad Data Access
    @Override
    public int getNumBadDataPts() throws DStoreException {
    	// This count comes from the store, not from numBadPts, so the two can differ once the bad
    	// store is circular.
    	return badDataStorage.getNumDataPts();
    }
    
    @Override
    public Long getBadStartTime() throws DStoreException {
    	return badDataStorage.getStartTime();
    }
    
    @Override
    public Long getBadStopTime() throws DStoreException {
    	return badDataStorage.getStopTime();
    }
    
    @Override
    public DataStatisticBase getBadDataStats(String signalName) throws DStoreException {
    	return badDataStorage.getSignalStats(signalName);
    }
    
    @Override
    public void startReadingBadData(ArrayList<String> selObsSigNames) throws DStoreException {
    	 this.badDataStorage.startReadingPhaseData(selObsSigNames);
    }
    
    @Override
    public DataPoint getNextBadDataPoint() throws DStoreException {
    	return badDataStorage.getNextDataPoint();
    }
    
    @Override
    public DataBlock getBadDataBlock(int start, int stop) throws DStoreException {
    	return badDataStorage.getDataBlock(start, stop);
    }
    
    @Override
    public boolean isEndOfBadData() throws DStoreException {
    	return badDataStorage.isEndOfPhaseData();
    }
    
    @Override
    public void stopReadingBadData() throws DStoreException {
    	badDataStorage.stopReadingPhaseData();
    }

    /**
     * This method deletes the good and bad dataset.
     * 
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void deleteGoodBadData() throws DStoreException {
        // If deleting the good data throws, the bad data is left in place.
        this.goodDataStorage.deletePhaseData();
        this.badDataStorage.deletePhaseData();
    } // end deleteGoodBadData

    /**
     * This method starts the writing of the of the last calibration data.
     * 
     * @see #storeLastCalibrationData
     * 
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void startWritingLastCalibrationData() throws DStoreException {
        // Last-calibration data has no cap and no circular switching; only the good and bad stores
        // have them.
        this.lastTrainDataStorage.startWritingPhaseData();
    } // end startWritingLastCalibrationData

    /**
     * This method stores a single observation into the dataset.
     * 
     * @param obs
     *            the observation to store
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void storeLastCalibrationData(DataPoint obs) throws DStoreException {
        this.lastTrainDataStorage.storePhaseData(obs);
    } // end storeLastCalibrationData

    /**
     * This method stores a single observation into the dataset.
     * 
     * @param obs
     *            an observation
     * @param inf
     *            the information about an observation
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void storeLastCalibrationData(DataPoint obs, DataPoint inf) throws DStoreException {
        this.lastTrainDataStorage.storePhaseData(obs, inf);
    } // end storeLastCalibrationData

    /**
     * This method stores a single observation into the dataset.
     * 
     * @param obs
     *            an observation
     * @param inf
     *            the information about an observation
     * @param adj
     *            an adjustment to an observation
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void storeLastCalibrationData(DataPoint obs, DataPoint inf, DataPoint adj) throws DStoreException {
        this.lastTrainDataStorage.storePhaseData(obs, inf, adj);
    } // end storeLastCalibrationData

    /**
     * This method stops writing to the last calibration dataset. This method should be always be
     * called after all of the observations have been stored.
     * 
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void stopWritingLastCalibrationData() throws DStoreException {
        this.lastTrainDataStorage.stopWritingPhaseData();
    } // end stopWritingLastCalibrationData

    /**
     * This method returns the last data size from the last training run.
     * 
     * @return the last training data size.
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public int getNumLastCalibrationDataPts() throws DStoreException {
        return this.lastTrainDataStorage.getNumDataPts();
    } // end getNumLastCalibrationDataPts
    
    @Override
    public Long getLastCalibrationStartTime() throws DStoreException {
    	return lastTrainDataStorage.getStartTime();
    }
    
    @Override
    public Long getLastCalibrationStopTime() throws DStoreException {
    	return lastTrainDataStorage.getStopTime();
    }
    
    @Override
    public DataStatisticBase getLastCalibrationStats(String signalName) throws DStoreException {
    	return lastTrainDataStorage.getSignalStats(signalName);
    }

    /**
     * This method starts reading the last calibration data.
     * 
     * @param selObsSigNames
     *            the selected signal names used
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void startReadingLastCalibrationData(ArrayList<String> selObsSigNames) throws DStoreException {
        this.lastTrainDataStorage.startReadingPhaseData(selObsSigNames);
    } // end startReadingLastCalibrationData

    /**
     * This method gets the next observation of the last calibration data.
     * 
     * @return the next observation
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public DataPoint getNextLastCalibrationDataPoint() throws DStoreException {
        return this.lastTrainDataStorage.getNextDataPoint();
    } // end getNextLastCalibrationDataPoint
    
    @Override
    public DataBlock getLastCalibrationDataBlock(int start, int stop) throws DStoreException {
        return this.lastTrainDataStorage.getDataBlock(start, stop);
    }

    /**
     * This method returns whether or not the end of the last calibration data has been reached.
     * 
     * @return True if the end of data has been reached else False
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public boolean isEndOfLastCalibrationData() throws DStoreException {
        return this.lastTrainDataStorage.isEndOfPhaseData();
    } // end isEndOfLastCalibrationData

    /**
     * This method stops reading from the last calibration dataset.
     * 
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void stopReadingLastCalibrationData() throws DStoreException {
        this.lastTrainDataStorage.stopReadingPhaseData();
    } // end stopReadingLastCalibrationData

    /**
     * This method deletes the last calibration dataset.
     * 
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void deleteLastCalibrationData() throws DStoreException {
        this.lastTrainDataStorage.deletePhaseData();
    } // end deleteLastCalibrationData

    /**
     * This method starts the writing of the reduced calibration dataset.
     * 
     * @see #storeReducedData
     * 
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void startWritingReducedData() throws DStoreException {
        // Reduced data, like last-calibration data, is written without any cap or circular
        // switching.
        this.reducedDataStorage.startWritingPhaseData();
    } // end startWritingReducedData

    /**
     * This method stores a single observation into the dataset.
     * 
     * @param obs
     *            the observation to store
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void storeReducedData(DataPoint obs) throws DStoreException {
        this.reducedDataStorage.storePhaseData(obs);
    } // end storeReducedData

    /**
     * This method stores a single observation into the dataset.
     * 
     * @param obs
     *            an observation
     * @param inf
     *            the information about an observation
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void storeReducedData(DataPoint obs, DataPoint inf) throws DStoreException {
        this.reducedDataStorage.storePhaseData(obs, inf);
    } // end storeReducedData

    /**
     * This method stores a single observation into the dataset.
     * 
     * @param obs
     *            an observation
     * @param inf
     *            the information about an observation
     * @param adj
     *            an adjustment to an observation
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void storeReducedData(DataPoint obs, DataPoint inf, DataPoint adj) throws DStoreException {
        this.reducedDataStorage.storePhaseData(obs, inf, adj);
    } // end storeReducedData

    /**
     * This method stores an array of observations into the dataset.
     * 
     * @param obsData
     *            an array of observations
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void storeReducedData(DataPoint[] obsData) throws DStoreException {
        // The array forms hand a whole batch to the reduced store in one call instead of one
        // observation at a time.
        this.reducedDataStorage.storePhaseData(obsData);
    } // end storeReducedData

    /**
     * This method stores an array of observations into the dataset.
     * 
     * @param obsData
     *            an array of observations
     * @param infData
     *            an array of information about the observations
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void storeReducedData(DataPoint[] obsData, DataPoint[] infData) throws DStoreException {
        this.reducedDataStorage.storePhaseData(obsData, infData);
    } // end storeReducedData

    /**
     * This method stores an array of observations into the dataset.
     * 
     * @param obsData
     *            an array of observations
     * @param infData
     *            an array of information about the observations
     * @param metaData
     *            an array of meta data about an observation
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void storeReducedData(DataPoint[] obsData, DataPoint[] infData, DataPoint[] metaData)
            throws DStoreException {
        this.reducedDataStorage.storePhaseData(obsData, infData, metaData);
    } // end storeReducedData

    /**
     * This method stops writing to the reduced dataset. This method should be always be called
     * after all of the observations have been stored.
     * 
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void stopWritingReducedData() throws DStoreException {
        this.reducedDataStorage.stopWritingPhaseData();
    } // end stopWritingReducedData

    /**
     * This method returns the reduced data size from the last training run.
     * 
     * @return the reduced training data size.
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public int getNumReducedDataPts() throws DStoreException {
        return this.reducedDataStorage.getNumDataPts();
    } // end getNumReducedDataPts
    
    @Override
    public Long getReducedStartTime() throws DStoreException {
    	return reducedDataStorage.getStartTime();
    }
    
    @Override
    public Long getReducedStopTime() throws DStoreException {
    	return reducedDataStorage.getStopTime();
    }
    
    @Override
    public DataStatisticBase getReducedDataStats(String signalName) throws DStoreException {
    	return reducedDataStorage.getSignalStats(signalName);
    }

    /**
     * This method starts reading the reduced data.
     * 
     * @param selObsSigNames
     *            the selected signal names used
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void startReadingReducedData(ArrayList<String> selObsSigNames) throws DStoreException {
        this.reducedDataStorage.startReadingPhaseData(selObsSigNames);
    } // end startReadingReducedData

    /**
     * This method gets the next observation of the reduced data.
     * 
     * @return the next observation
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public DataPoint getNextReducedDataPoint() throws DStoreException {
        return this.reducedDataStorage.getNextDataPoint();
    } // end getNextReducedDataPoint
    
    @Override
    public DataBlock getReducedDataBlock(int start, int stop) throws DStoreException {
        return this.reducedDataStorage.getDataBlock(start, stop);
    }

    /**
     * This method returns whether or not the end of the reduced data has been reached.
     * 
     * @return True if the end of data has been reached else False
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public boolean isEndOfReducedData() throws DStoreException {
        return this.reducedDataStorage.isEndOfPhaseData();
    } // end isEndOfReducedData

    /**
     * This method stops reading from the reduced dataset.
     * 
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void stopReadingReducedData() throws DStoreException {
        this.reducedDataStorage.stopReadingPhaseData();
    } // end stopReadingReducedData

    /**
     * This method deletes the reduced dataset.
     * 
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void deleteReducedData() throws DStoreException {
        this.reducedDataStorage.deletePhaseData();
    } // end deleteReducedData

    /**
     * This method closes all of the underlying stores.
     * 
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void close() throws DStoreException {
        // Stores close in this order. An exception from one close skips the stores after it.
        this.goodDataStorage.close();
        this.badDataStorage.close();
        this.lastTrainDataStorage.close();
        this.reducedDataStorage.close();
    } // end close

    /**
     * This method flushes pending data.
     * <P>
     * Nothing required for FILESTORE
     * 
     * @throws DStoreException
     *             A base class exception indicating a problem occurred
     */
    @Override
    public void flush() throws DStoreException {
    } // end flush
} // end FILETrainDataStorage
