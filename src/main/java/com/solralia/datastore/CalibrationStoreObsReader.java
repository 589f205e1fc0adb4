package com.solralia.datastore;

import com.solralia.core.ObservedSignal;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.ReaderException;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.model.DefaultCorrelationModelTraversal;
import com.solralia.model.DefaultPhaseTraversal;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;

import java.util.ArrayList;
import java.util.Arrays;

/**
                 * Implementation of CalibrationObsReader that uses the training
                 * data store to read observed values.
                 * <P>
                 * 
 */
	
public class CalibrationStoreObsReader extends CalibrationObsReader 
{
    /**
     *  List of possible observation data types.
     */
	
    public enum ObsType
    {             
                        /**
                         * Each constant selects its own series in the calibration data storage,
                         * with its own start, stop, count, time and read methods.
                         */
                        GOOD,
                        BAD,
                        LAST,
                        REDUCE
    }
                
    /**
     * Configuration names; if modified update method {@link #getConfigs()}.
     */

	
    private static final String[] CONFIG_NAMES = { "Obs Type (GOOD/BAD/LAST/REDUCE)" };
                
    /**
     * Configuration types; if modified update method {@link #getConfigs()}.
     */
 
    private static final Class<?>[] CONFIG_TYPES = { String.class };
                
    /**
     * Type of data records.
     * 
     * @see #setObsType(ObsType)
     */
	
    private ObsType obsType = ObsType.GOOD;
                
    /**
     * Reference to training data storage manager.
     */
	
    private transient CalibrationDataStorage trainDataStorage = null;

    // register persistence delegate for the enum
    static {
                                // Runs once when the class is loaded, so it is in place before any
                                // instance exists.
                                UserToolkit.fixEnumPersistenceDelegate(ObsType.class);
    }

    /**
     * Default constructor.
     * 
     * @throws Exception
     *                 on error.
     */
	
    public CalibrationStoreObsReader() throws Exception 	{
          super();
    }
                
    /**
     * Sets type of observation to be read by this class.
     * 
     * @param obsTypeIn
     *                Type of observation to read. This is only effective if data
     *            series from which this reader is reading is close.
     * @see #rewind()
     */
	
	public void setObsType(ObsType obsTypeIn) 	{
	                // close() and every read dispatch on the current value, so it must match the
	                // type used by open(). Change it only while the reader is closed.
	                obsType = obsTypeIn;
	}
    
	/**
	 * Provides type of observation being read by this class.
	 * 
	 * @return type of observation being read; <P>
	 *                null if not defined.
	 */
	
	public ObsType getObsType() 	{
	                return obsType;
	}

    /**
     * Retrieves parent phase model.
     * 
     * @return parent phase; <P>
     *                 null if parent is null or not a
     *                 {@link CalibrationObsDataSet}.
     */
	
	private Phase getPhase() 	{
			            OfflineDataSet dSet = UserToolkit.getParent(OfflineDataSet.class, this);
			            if (!(dSet instanceof CalibrationObsDataSet)) {
			                    // return null in case dSet is null
			                    return null;
			            }
			            return ((CalibrationObsDataSet) dSet).getPhase();
	}

    /**
     * Retrieves parent {@link CorrelationModel} using {@link #getPhase()}.
     * 
     * @return parent correlation model; <P>
     *                 null for none.
     */
	
	private CorrelationModel getCorrModel() 	{
			             return UserToolkit.getParent(CorrelationModel.class, getPhase());
	}

    /**
     * Provides data store to read from.
     * 
     * @return data store to read from.
     */
	
	private DataStore getDataStore() 	{
			            Project model = UserToolkit.getParent(Project.class, getPhase());
			            // The phase must belong to a Project, because the result is dereferenced
			            // without a check.
			            return model.getDataStore();                  
	}

    /**
     * Retrieves description of this entity.
     * 
     * @return description.
     */
	
	public String getDescription() 	{
			            return "Calibration observations from a data store";
	}

    /**
     * Retrieves names of configuration parameters as shown to the user.
     * 
     * @return configuration parameter names; <P>
     *                 null to show no configuration.
     */
	
	public ArrayList<String> getConfigNames() 	{
			            // Returns a new list each time, so callers may modify it without touching
			            // the constant array.
			            return new ArrayList<String>(Arrays.asList(CalibrationStoreObsReader.CONFIG_NAMES));
	}

    /**
     * Retrieves classes of configuration parameters.
     * 
     * @return configuration parameter classes.
     */
	
	public ArrayList<Class<?>> getConfigTypes() 	{
			            return new ArrayList<Class<?>>(Arrays.asList(CalibrationStoreObsReader.CONFIG_TYPES));
	}

	/**
	 * Sets and validates configuration parameters.
	 * 
	 * @param configs
	 *                configuration parameters as returned in {@link #getConfigs()}.
	 * @throws PluginConfigurationException
	 *                on invalid configuration.
	 */
	
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException 	{
	                // Exactly one entry is expected, matching CONFIG_NAMES.
	                if (configs.size() != CONFIG_NAMES.length) {
	                                throw new PluginConfigurationException(this, "Invalid number of configs");
	                }
	                
	                int indx = 0;
	                
	                ObsType obsTypeTmp = null;
	                // Trimmed and uppercased, so " good " matches GOOD. A non-String entry fails
	                // the cast with a ClassCastException.
	                String obsTypeStrg = ((String) configs.get(indx)).trim().toUpperCase();
	                for (ObsType value : ObsType.values()) {
	                                if (obsTypeStrg.equals(value.name())) {
	                                                obsTypeTmp = value;
	                                                break;
	                                }
	                }
	                // An unknown name throws and leaves the current observation type unchanged.
	                if (obsTypeTmp == null) {
	                                throw new PluginConfigurationException(this, "Unable to find observation type " + obsTypeStrg);
	                }
	                indx++;
	
	                // Assigned only after validation passes, so a failed call never leaves a
	                // partial state.
	                obsType = obsTypeTmp;
	}

    /**
     * Retrieves (stored) configuration parameters.
     * 
     * @return configuration parameters.
     */
	
	public ArrayList<Object> getConfigs() 	{
	            ArrayList<Object> configs = new ArrayList<Object>();
	            // Stores the constant name, which setConfigs parses back to the same value.
	            configs.add(obsType.name());
	            return configs;
    }
    
	/**
	 * Retrieves description of data series from which data is being read.
	 * 
	 * @return description.
	 * @throws ReaderException
	 *                on error.
	 */
	
	public String getDataDescription() throws ReaderException 	{
			            // call data store manager
	            return getDataStore().getDescription();
	}

    /**
     * Retrieves descriptions for all available data streams.
     * 
     * @return all data streams.
     * @throws ReaderException
     *                on error.
     */
	
	public ArrayList<DataStream> getDataStreams() throws ReaderException 	{
            ArrayList<DataStream> obsStreams = new ArrayList<DataStream>();
            for (ObservedSignal obsSig : getCorrModel().getObsSignalManager().getElements())
            {
                                obsStreams.add(obsSig.getTag());
            }
            return obsStreams;
	}

    /**
     * Checks if data series from which this reader is reading is open.
     * 
     * @return <code>true</code> if data series is open, <P>
     *                <code>false</code> otherwise.
     */
	
	public boolean isOpen() 	{
                // Open state depends only on whether a storage handle exists, so close() must
                // clear it.
                return (trainDataStorage != null);
	}

    /**
     * Closes data series from which this reader is reading. Provided for
     * implementations that require closing the data series.
     * 
     * @throws ReaderException
     *                on error.
     */
	
	public void close() throws ReaderException 	{
                try 	{
	                    if (!isOpen()) {
	                                return;
	                    }
	                    try {
	                    // The stop call must match the series that open() started for the same
	                    // observation type.
	                    switch (obsType) {
	                        case GOOD:
	                                    trainDataStorage.stopReadingGoodData();
	                                    break;
	                        case BAD:
	                                    trainDataStorage.stopReadingBadData();
	                                    break;
	                        case LAST:
	                                    trainDataStorage.stopReadingLastCalibrationData();
	                                    break;
	                        case REDUCE:
	                                    trainDataStorage.stopReadingReducedData();
	                                    break;
	                        default:
	                                    break;
	                    }
	                   
	                    } finally {
	                    trainDataStorage.close();
	                    // Cleared only after a successful close. If a DStoreException is thrown,
	                    // the handle stays and isOpen() still reports true.
	                    trainDataStorage = null;
	                    }
                	
                } catch (DStoreException pe) {
	                      throw new ReaderException(this, pe);
	            }
	}

    /**
     * Opens data series from which this reader is reading. Provided for
     * implementations that require opening the data series.
     * 
     * @throws ReaderException
     *                on error.
     */
	
	public void open() throws ReaderException 	{
	                if (isOpen()) 	{
                		return;
	                }
	                // The parent is opened before the storage is created. A storage failure is
	                // rethrown after super.open() has run.
	                super.open();
	                boolean started = false;
	                try	{
	                                      // The storage is scoped by the correlation model, the
	                                      // phase and the project identifier, so all three parents
	                                      // must be reachable.
	                                      trainDataStorage = getDataStore().newCalibrationDataStorage(
	                                                      new DefaultCorrelationModelTraversal(getCorrModel()),
	                                                      new DefaultPhaseTraversal(getPhase()),
	                                                      UserToolkit.getParent(Project.class, getPhase()).getIdentifier());
	                                      ArrayList<String> obsSigNames = new ArrayList<String>();
	                                	                                                       	                                	  
	                                	  // restrict reading of data points to streams that are configured
	                                	  if ((getSelectedStreams() != null) && (getSelectedStreams().size() >= 1)) {
	                                	                  for (DataStream dStream : getSelectedStreams()) 	{
	                                	                                  for (ObservedSignal obsSig : getCorrModel().getObsSignalManager().getElements()) 	{
                                	                                                    if (obsSig.getTag().equals(dStream)) {
                                	                                                                    obsSigNames.add(obsSig.getName());
                                	                                                    }
                                	                                  }
	                                	                  }
	                                	  } 	else {	                                	                  
		                                	                  for (ObservedSignal obsSig : getCorrModel().getObsSignalManager().getElements()) 	{
		                                	                                  obsSigNames.add(obsSig.getName());
		                                	                 }
	                                	  }
	                
	                                      // Starts exactly one series, chosen by the current
	                                      // observation type, with the collected signal names.
	                                      switch (obsType) {
	                                          case GOOD:
	                                                      trainDataStorage.startReadingGoodData(obsSigNames);
	                                                      break;
	                                          case BAD:
	                                                      trainDataStorage.startReadingBadData(obsSigNames);
	                                                      break;
	                                          case LAST:
	                                                      trainDataStorage.startReadingLastCalibrationData(obsSigNames);
	                                                      break;
	                                          case REDUCE:
	                                                      trainDataStorage.startReadingReducedData(obsSigNames);
	                                                      break;
	                                          default:
	                                                      break;
	                                      }
	                  
		                      started = true;
		           } catch (DStoreException pe) 	{
		                      throw new ReaderException(this, pe);
		           } finally {
		                      if (!started && trainDataStorage != null) {
		                                  try {
		                                              trainDataStorage.close();
		                                  } catch (Exception e) {
		                                              // do nothing
		                                  }
		                                  trainDataStorage = null;
		                      }
		           }
   	}

    /**
     * Retrieves number of data points in data series from which this reader is
     * reading. 0 is returned if the series cannot be opened.
     * 
     * @return number of data points.
     * @throws ReaderException
     *                on error.
     */
	
	public int getNumDataPts() throws ReaderException 
	{
                // Records whether this call opened the storage, so only a storage opened here is
                // closed again in finally.
                boolean closingRequired = false;
                if (!isOpen()) {
                                try {
                                                open();
                                                closingRequired = true;
                                } catch (Throwable t) {
                                                try {
                                                                close();
                                                } catch (Throwable e) {
                                                                // do nothing
                                                }
                                                // If the storage cannot be opened, the count is 0
                                                // instead of an error.
                                                return   0;
                                }
                }

                try 	{
                      switch (obsType) {
                          case GOOD:
                                      return trainDataStorage.getNumGoodDataPts();
                          case BAD:
                                      return trainDataStorage.getNumBadDataPts();
                          case LAST:
                                      return trainDataStorage.getNumLastCalibrationDataPts();
                          case REDUCE:
                                      return trainDataStorage.getNumReducedDataPts();
                          default:
                                      // Reached only by constants added to ObsType later, since
                                      // all four current values are handled.
                                      return   0;
                      }
                } catch (DStoreException pe) {                      
                      throw new ReaderException(this, pe);
                } finally {
                                if (closingRequired) {
                                                try {
                                                                close();
                                                } catch (Throwable e) {
                                                                // do nothing
                                                }
                                }
                }
	}

    /**
     * Provides the timestamp of the first data point in the series. This allows
     * the client application to determine the minimum timestamps for models that
     * are based on double representations of time.
     * 
     * @return timestamp (Unix time) of first data point or null if the series is
     *                empty.
     * @throws ReaderException
     */

	
	public Long getStartTime() throws ReaderException 
	{
                // Same temporary open and close pattern as getNumDataPts, but an open failure
                // yields null.
                boolean closingRequired = false;
                if (!isOpen()) 
                {
                                try 
                                {
                                                open();
                                                closingRequired = true;
                                } catch (Throwable t) 
                                {
                                                try {
                                                                close();
                                                } catch (Throwable e) 
                                                {
                                                                // do nothing
                                                }
                                                return null;
                                }
                }

                try 
                {
                                switch (obsType) 
                                {
                                    case GOOD:
                                                return trainDataStorage.getGoodStartTime();
                                    case BAD:
                                                return trainDataStorage.getBadStartTime();
                                    case LAST:
                                                return trainDataStorage.getLastCalibrationStartTime();
                                    case REDUCE:
                                                return trainDataStorage.getReducedStartTime();
                                    default:
                                                return null;
                                }
                } catch (DStoreException pe) 
                {
                                throw new ReaderException(this, pe);
                } finally 
                {
                                if (closingRequired) 
                                {
                                                try 
                                                {
                                                                close();
                                                } catch (Throwable e) 
                                                {
                                                                // do nothing
                                                }
                                }
                }
	}

    /**
     * Provides the timestamp of the last data point in the series. This allows
     * the client application to determine the maximum timestamps for models that
     * are based on double representations of time.
     * 
     * @return timestamp (Unix time) of last data point; <P>
     *                null if the series is empty.
     * @throws ReaderException
     */

	
	public Long getStopTime() throws ReaderException 
	{
                // Same temporary open and close pattern as getStartTime. An open failure yields
                // null.
                boolean closingRequired = false;
                if (!isOpen()) 
                {
                                try 
                                {
                                                open();
                                                closingRequired = true;
                                } catch (Throwable t) 
                                {
                                                try 
                                                {
                                                                close();
                                                } catch (Throwable e) 
                                                {
                                                                // do nothing
                                                }
                                                return null;
                                }
                }

                try 
                {
                                switch (obsType) 
                                {
                                    case GOOD:
                                                return trainDataStorage.getGoodStopTime();
                                    case BAD:
                                                return trainDataStorage.getBadStopTime();
                                    case LAST:
                                                return trainDataStorage.getLastCalibrationStopTime();
                                    case REDUCE:
                                                return trainDataStorage.getReducedStopTime();
                                    default:
                                                return null;
                                }
                } catch (DStoreException pe) 
                {
                                throw new ReaderException(this, pe);
                } finally 
                {
                                if (closingRequired) 
                                {
                                                try 
                                                {
                                                                close();
                                                } catch (Throwable e) 
                                                {
                                                                // do nothing
                                                }
                                }
                }
	}

    /**
     * Rewinds reading index so reading starts from the start of data series.
     * 
     * @throws ReaderException
     *                on error.
     */
	
	public void rewind() throws ReaderException 	{
		                  // This goes through seek, which closes and reopens the storage and so
		                  // restarts the series.
		                  seek(0);
	}

    /**
     * Assumes data series is open.
     * 
     * @see com.solralia.core.daccess.OfflineDataReader#seek(int)
     */
	
	public void seek(int index) throws ReaderException 
	{
                // implemented through close and open
                close();
                // The storage is reopened, and then the first index points are read and discarded
                // one by one. The cost grows with the target index: seek(1000) reads and drops
                // 1000 points.
                open();
                int indx = 0;
                while (indx < index) 	{
                      	try 		{
                                      switch (obsType) {
                                          case GOOD:
                                                      trainDataStorage.getNextGoodDataPoint();
                                                      break;
                                          case BAD:
                                                      trainDataStorage.getNextBadDataPoint();
                                                      break;
                                          case LAST:
                                                      trainDataStorage.getNextLastCalibrationDataPoint();
                                                      break;
                                          case REDUCE:
                                                      trainDataStorage.getNextReducedDataPoint();
                                                      break;
                                          default:
                                                      break;
                                      }
                         } catch (DStoreException de) {
                                        // Failure partway through leaves the storage open at
                                        // whatever position was reached.
                                        throw new ReaderException(this, "Unable to seek to requested data point", de);
                         }
								
		             indx++;
                }
	}

    /**
     * Assumes data series is open.
     * 
     * @return next data point; <P>
     *                null if no further data point is available.
     */
	
	 public DataPoint getNextDataPoint() throws ReaderException 
	 {
                 try 
                 {
                                 switch (obsType) {
                                     case GOOD:
                                                 // The end check runs first, so an exhausted series
                                                 // returns null instead of requesting another point.
                                                 return (trainDataStorage.isEndOfGoodData() ? null : trainDataStorage.getNextGoodDataPoint());
                                     case BAD:
                                                 return (trainDataStorage.isEndOfBadData() ? null : trainDataStorage.getNextBadDataPoint());
                                     case LAST:
                                                 return (trainDataStorage.isEndOfLastCalibrationData() ? null : trainDataStorage.getNextLastCalibrationDataPoint());
                                     case REDUCE:
                                                 return (trainDataStorage.isEndOfReducedData() ? null : trainDataStorage.getNextReducedDataPoint());
                                     default:
                                                 return null;
                                 }
                } catch (DStoreException de) {
                                 throw new ReaderException(this, "Unable to retrieve next data point", de);
                 }     
	}

    /**
     * Retrieves a data block of specified size that starts at specified index.
     * 
     * @param startIndx
     *                index of start point.
     * @param stopIndx
     *                index of end point.
     * @return read data block.
     * @throws ReaderException
     *                on error; Likely reasons of error include
     *                <UL>
     *                <LI>series size less than requested block size
     *                <LI>series index out of bounds
     *                </UL>
     */
	
	public DataBlock getDataBlock(int startIndx, int stopIndx) throws ReaderException 
	{
                try 
                {
                      	switch (obsType) {
                      	    case GOOD:
                      		        // The range semantics of startIndx and stopIndx are left
                      		        // entirely to the storage implementation.
                      		        return trainDataStorage.getGoodDataBlock(startIndx, stopIndx);
                      	    case BAD:
                              	    return trainDataStorage.getBadDataBlock(startIndx, stopIndx);
                      	    case LAST:
                        		    return trainDataStorage.getLastCalibrationDataBlock(startIndx, stopIndx);
                      	    case REDUCE:
                        		    return trainDataStorage.getReducedDataBlock(startIndx, stopIndx);
                      	    default:
                      	            return null;
                      	}
                } catch (DStoreException de) {
                				throw new ReaderException(this, "Unable to retrieve data block", de);
                }
	}
}
