package com.solralia.datastore;

import com.solralia.core.ObservedSignal;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.ReaderException;
import com.solralia.project.daccess.DataCache;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;

import java.util.ArrayList;

/**
                 * Implementation of CalibrationObsReader that uses the backup
                 * cache to read observed values.
                 * <P>
                 * 
                 */
				
public class CacheCalibrationObsReader extends CalibrationObsReader 
{
                /**
                 * Default blocking size to use with cache data reader FIXME
                 * get optimal value
                 */
                public static final int DEFAULT_BLOCKING_SIZE = 1000;
                
                /**
                 * Reference to the data cache.
                 */
                
                private DataCache dataCache;
                
                /**
                 * Default constructor.
                 * 
                 * @throws Exception
                 *                 on error.
                 */
                
                public CacheCalibrationObsReader() throws Exception 
                {
                                // No data cache is set here, so a cache must be in place before
                                // isOpen, open, close or any read is called, since each of them
                                // goes through it.
                                super();
                }
                
                /**
                 * Constructor with the data cache to read from.
                 * 
                 * @param dataCacheIn
                 *                 data cache to use as backing store
                 * @throws Exception
                 *                 on error.
                 */
                
                public CacheCalibrationObsReader(DataCache dataCacheIn) throws Exception 
                {
                                // This cache is the only backing store: isOpen, open, close and
                                // every read delegate to it, so it must be non-null before any of
                                // them is called.
                                dataCache = dataCacheIn;
                }

                /**
                 * Retrieves parent phase model.
                 * 
                 * @return parent phase; <P>
                 *                 null if parent is null or not a <code>CalibrationObsDataSet</code>.
                 */
                
                private Phase getPhase()	{
                                // The parent lookup succeeds only when this reader sits under a
                                // CalibrationObsDataSet, which is the only data set type that
                                // carries a phase.
                                OfflineDataSet dSet = UserToolkit.getParent(OfflineDataSet.class, this);
                                if (!(dSet instanceof CalibrationObsDataSet)) {
                                                // return null in case dSet is null
                                                return null;
                                }
                                return ((CalibrationObsDataSet) dSet).getPhase();
                }
                
                /**
                 * Retrieves parent {@link CorrelationModel} using
                 * {@link #getPhase()}.
                 * 
                 * @return parent correlation model; <P>
                 *                 null for none.
                 */
	
                private CorrelationModel getCorrModel() 
                {
                                // The phase may be null here. getDataStreams dereferences the
                                // result, so the reader must sit under a phase that belongs to a
                                // CorrelationModel.
                                return UserToolkit.getParent(CorrelationModel.class, getPhase());
                }
                
                /**
                 * Retrieves description of this entity.
                 * 
                 * @return description.
                 */
	
                public String getDescription() 
                {
                                return "Calibration observations from a data cache";
                }
                
                /**
                 * Retrieves names of configuration parameters as shown to the
                 * user.
                 * 
                 * @return configuration parameter names; <P>
                 *                 null to show no configuration.
                 */
	
                public ArrayList<String> getConfigNames() 
                {
                                return null;
                }
                
                /**
                 * Retrieves classes of configuration parameters.
                 * 
                 * @return configuration parameter classes.
                 */
	
                public ArrayList<Class<?>> getConfigTypes() 
                {
                                return null;
                }
                
                /**
                 * Sets and validates configuration parameters.
                 * 
                 * @param configs
                 *                 configuration parameters as returned in
                 *                 {@link #getConfigs()}.
                 * @throws PluginConfigurationException
                 *                 on invalid configuration.
                 */
	
                public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException 
                {
                                // do nothing
                }
                
                /**
                 * Retrieves (stored) configuration parameters.
                 * 
                 * @return configuration parameters.
                 */
	
                public ArrayList<Object> getConfigs() 
                {
                                return null;
                }
                
                /**
                 * Retrieves description of data series from which data is being
                 * read.
                 * 
                 * @return description.
                 * @throws ReaderException
                 *                 on error.
                 */
	
                public String getDataDescription() throws ReaderException 
                {
                                return "";
                }
                
                /**
                 * Retrieves descriptions for all available data streams.
                 * 
                 * @return all data streams.
                 * @throws ReaderException
                 *                 on error.
                 */
	
                public ArrayList<DataStream> getDataStreams() throws ReaderException 
                {
                                ArrayList<DataStream> obsStreams = new ArrayList<DataStream>();
                                // Streams come in the order of the correlation model's observed
                                // signals. getDataBlock uses this order as the reference list when
                                // it maps the selected streams.
                                for (ObservedSignal obsSig : getCorrModel().getObsSignalManager().getElements()) 
                                {
                                                obsStreams.add(obsSig.getTag());
                                }
                                return obsStreams;
                }
                
                /**
                 * Checks if data series from which this reader is reading is
                 * open.
                 * 
                 * @return <code>true</code> if data series is open,
                 *                 <code>false</code> otherwise.
                 */
	
                public boolean isOpen() 
                {
                                return dataCache.isOpen();
                }
                
                /**
                 * Closes data series from which this reader is reading. Provided
                 * for implementations that require closing the data series.
                 * 
                 * @throws ReaderException
                 *                 on error.
                 */
	
                public void close() throws ReaderException 
                {
                                // Errors from both close steps are collected, so the cache is
                                // still closed when super.close() fails. The messages are joined
                                // with no separator.
                                StringBuilder err = new StringBuilder();
                                // When the cache is not open, nothing is closed, including the
                                // parent reader state.
                                if (!isOpen())	{
                                	return;
                                }
                                try {
                                    super.close();
                                } catch (Exception e) {
                                    // A null exception message is appended as the text "null", so
                                    // even a failure without a message makes the builder non-empty
                                    // and the error is still reported.
                                    err.append(e.getMessage());
                                }

                                try {
                	                dataCache.close();
                                } catch (Exception e) {
                                	err.append(e.getMessage());
                                }
	
                                // The call throws only if at least one step failed. The message
                                // carries every collected failure, not just the first.
                                if (!"".equals(err.toString())) {
                		                throw new ReaderException(this, "Cache calibration obs data reader Close Error\n" + err.toString());
                                }
                }
	
                /**
                 * Opens data series from which this reader is reading. Provided
                 * for implementations that require opening the data series.
                 * 
                 * @throws ReaderException
                 *                 on error.
                 */

	
                public void open() throws ReaderException	
                {
                                // Opening is skipped whenever the cache is already open. The cache
                                // state, not the parent state, decides whether this reader counts
                                // as open.
                                if (isOpen()) {
                                                return;
                                }
                                // The parent is opened before the cache. A cache failure below is
                                // rethrown as a ReaderException after super.open() has already
                                // run.
                                super.open();
                                try	{
                                                // Every open uses the fixed blocking size of 1000
                                                // for the cache reader.
                                                dataCache.openReader(CacheCalibrationObsReader.DEFAULT_BLOCKING_SIZE);
                                } catch (PHMException pe) {
                                                throw new ReaderException(this, "Error in opening reader", pe);
                                }
                }
	
                /**
                 * Retrieves number of data points in data series from which this
                 * reader is reading. 0 is returned if the series cannot be
                 * opened.
                 * 
                 * @return number of data points.
                 * @throws ReaderException
                 *                 on error.
                 */
	
                public int getNumDataPts() throws ReaderException 
                {
                                // Records whether this call opened the cache, so the finally block
                                // closes only what it opened and leaves a caller's open cache
                                // untouched.
                                boolean closingRequired = false;
                                if (!isOpen())
	                      	{
	                      			try {
	                      					open();
	                      					closingRequired = true;
	                      			} catch (Throwable t) {
	                      					try {
	                      							close();
	                      					} catch (Throwable e) {
	                      							// do nothing
	                      					}
	                      					return 0;
	                      			}
	                      	}
	                
	                	try 	{
	                				// The number of time slices is the number of data points, one
	                				// timestamp row per point.
	                				return dataCache.getTimeSlice().getNumSlices();
	                	}	
	                	finally 	{
	                				if (closingRequired)
		                			{
		                				try {
		                						close();
		                				} catch (Throwable e) {
		                						// do nothing
		                				}
		                			}
	                	}			
                }
                
                /**
                 * Provides the timestamp of the first data point in the series.
                 * This allows the client application to determine the minimum
                 * timestamps for models that are based on double representations
                 * of time.
                 * 
                 * @return timestamp (Unix time) of first data point or null if
                 *                 the series cannot be opened.
                 * @throws ReaderException
                 */
	
                public Long getStartTime() throws ReaderException 
                {
	                      // Same temporary open and close pattern as getNumDataPts, but an open
	                      // failure yields null instead of 0.
	                      boolean closingRequired = false;
	                      if (!isOpen())
	                      {
	                      			try {
	                      					open();
	                      					closingRequired = true;
	                      			} catch (Throwable t) {
	                      					try {
	                      							close();
	                      					} catch (Throwable e) {
	                      							// do nothing
	                      					}
	                      					return null;
	                      			}
	                      	}
	                
	                	try 	{
	                				// Row 0 is the first data point, and element 0 of a time row
	                				// holds its timestamp.
	                				long[] longArray = dataCache.getTimeSlice().getLongSlice(0);
	                				return new Long(longArray[0]);
	                	} catch (PHMException pe) {          
	                        	throw new ReaderException(this, pe);
	                  	} finally 	{
	                				if (closingRequired)
		                			{
		                				try {
		                						close();
		                				} catch (Throwable e) {
		                						// do nothing
		                				}
		                			}
	                    }			
                }
                
                /**
                 * Provides the timestamp of the last data point in the series.
                 * This allows the client application to determine the maximum
                 * timestamps for models that are based on double representations
                 * of time.
                 * 
                 * @return timestamp (Unix time) of last data point; <P>
                 *                 null if the series cannot be opened.
                 * @throws ReaderException
                 */
	
	            public Long getStopTime() throws ReaderException 
	            {
	            	// Same temporary open and close pattern as getStartTime. An open failure
	            	// yields null.
	            	boolean closingRequired = false;
	                if (!isOpen()) 	{
	                      			try {
	                      					open();
	                      					closingRequired = true;
	                      			} catch (Throwable t) {
	                      					try {
	                      							close();
	                      					} catch (Throwable e) {
	                      							// do nothing
	                      					}
	                      					return null;
	                      		}
	            	}    
	                
	                try {
	                				// The last row is at numSlices - 1. For example, with 500
	                				// slices this reads row 499.
	                				long[] longArray = dataCache.getTimeSlice().getLongSlice(dataCache.getTimeSlice().getNumSlices() - 1);
	                				return new Long(longArray[0]);
	                } catch (PHMException pe)
	            	{
	                			throw new ReaderException(this, pe);
	                } finally	{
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
                 * Retrieves a data block of specified size that starts at
                 * specified index.
                 * 
                 * @param startIndx
                 *                 index of start point.
                 * @param stopIndx
                 *                 index of stop point.
                 * @return read data block.
                 * @throws ReaderException
                 *                 on error; Likely reasons of error include
                 *                 <UL>
                 *                 <LI>series size less than requested block size
                 *                 <LI>series index out of bounds
                 *                 </UL>
                 */
	
                public DataBlock getDataBlock(int startIndx, int stopIndx) throws ReaderException 
                {
	                          try 
	                          {
	                                
	                                    // Both slices seek to the same index so that time rows and
	                                    // observation rows stay paired point by point.
	                                    dataCache.getTimeSlice().seek(startIndx);
	                                    dataCache.getObsSlice().seek(startIndx);
		
	                                	// The range is inclusive at both ends. For example,
	                                	// startIndx 10 and stopIndx 19 gives room for 10 points.
	                                	DataBlock dBlock = new DataBlock(stopIndx - startIndx + 1);
		
	                                	int[] maps = null;
		
	                                	// create map
	                                    ArrayList<DataStream> streams = getDataStreams();
	                                	// With no stream selection, every stream of the
	                                	// correlation model is read.
	                                	ArrayList<DataStream> mapStreams = (getSelectedStreams() != null) ? getSelectedStreams() : streams;
		
	                                	// There is one entry per stream in mapStreams. Its length
	                                	// fixes how many values each point gets.
	                                	maps = new int[mapStreams.size()];
	                                	for (int i = 0; i < mapStreams.size(); i++) {
	                                	                // This is the position of the selected stream within
	                                	                // the full stream list. indexOf gives -1 for a
	                                	                // stream that is not in that list.
	                                	                maps[i] = streams.indexOf(mapStreams.get(i));
	                                	}
		
	                                	for (int i = 0; i < (stopIndx - startIndx + 1); i++) 
	                                	{
	                                	                boolean done = false;
	                                	                // Tries to advance the time slice until it either
	                                	                // advances or stalls. A stall ends the block early,
	                                	                // so the returned block can hold fewer points than
	                                	                // requested.
	                                	                while (!(done = dataCache.getTimeSlice().isStalled()) && !dataCache.getTimeSlice().advanceSlice())
	                                	                                // read time points from time slice
	                                                ;
	                                    	
	                                	                // stalled return
	                                	                if (done) {
	                                	                                return dBlock;
	                                	                }
		
	                                	                // The observation slice is advanced only after its
	                                	                // time row has been obtained, so each point gets a
	                                	                // matching time row and value row.
	                                	                while (!(done = dataCache.getObsSlice().isStalled()) && !dataCache.getObsSlice().advanceSlice())
	                                	                                // read from observations slice
	                                                ;
		
	                                	                // stalled return
	                                	                if (done) {
	                                	                                return dBlock;
	                                	                }
	                                    
	                                	                // Element 0 of the current time row is the timestamp
	                                	                // for this point.
	                                	                long[] longArray = dataCache.getTimeSlice().getLongSlice();
	                                	                double[] doubleArray = dataCache.getObsSlice().getDoubleSlice();

	                                	                DataPoint dPt = new DataPoint(maps.length);
	                                	                for (int j = 0; j < maps.length; j++) {
	                                	                                dPt.setTime(new Long(longArray[0]));
	                                	                                // Value j comes from position maps[j] of the observation
	                                	                                // row and is cast to the declared data type of the
	                                	                                // j-th mapped stream.
	                                	                                dPt.setVal(UserToolkit.cast(new Double(doubleArray[maps[j]]), mapStreams.get(j).getDataType()), j);

	                                	                }
	                                	                dBlock.addPt(dPt);
	                                	}
	                                	return dBlock;
	                          } catch (PHMException pe) {
	                       		 			// Only PHMException is wrapped here. Other runtime
	                       		 			// failures pass through unchanged.
	                       		 			throw new ReaderException(this, "Error retrieving data block", pe);
	                          }
                }
                
}
