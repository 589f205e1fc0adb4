package com.solralia.datastore;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.ReaderException;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;

import java.util.ArrayList;

/**
                 * Dummy calibration obs reader implementation that provides no
                 * observations.
                 * <P>
                 * 
 */
	
public class DummyCalibrationObsReader extends CalibrationObsReader 
{
                
                /**
                 * Flag for indicating open state.
                 */
	
                private boolean opened;
	
	            /**
	             * Corresponding training observation reader.
	             */	

                private CalibrationObsReader trainObsReader;
	
                /**
                 * Default and only constructor.
                 * 
                 * @throws Exception
                 *                 on error.
                 */
	
                public DummyCalibrationObsReader(CalibrationObsReader trainObsReaderIn) throws Exception 
                {
                                super();
                                // The training reader is used only to compute the complementary
                                // stream set in getDataStreams.
                                trainObsReader = trainObsReaderIn;
                }
	
                /**
                 * Retrieves parent phase model.
                 * 
                 * @return parent phase; <P>
                 *                 null if parent is null or not a {@link CalibrationObsDataSet}.
                 */
	
                private Phase getPhase() 
                {
                                // The parent lookup succeeds only under a CalibrationObsDataSet,
                                // and getDataStreams relies on the resulting phase belonging to a
                                // Project.
                                OfflineDataSet dSet = UserToolkit.getParent(OfflineDataSet.class, this);
                                if (!(dSet instanceof CalibrationObsDataSet)) {
                                                // return null in case dSet is null
                                                return null;
                                }
                                return ((CalibrationObsDataSet) dSet).getPhase();
                }
	
                /**
                 * Retrieves description of this entity.
                 * 
                 * @return description.
                 */
	
                public String getDescription() 
                {
                                return "Dummy calibration observation reader";
                }
	
                /**
                 * Retrieves names of configuration parameters as shown to the user.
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
                                return "No observation available";
                }
	
                /**
                 * Retrieves descriptions for all available data streams.
                 * 
                 * @return all data streams.
                 * @throws ReaderException
                 *                 on error.
                 */
	
                public ArrayList<DataStream> getDataStreams() throws ReaderException	{
			
                                // find complementary of the obs readers
			
                                Project model = UserToolkit.getParent(Project.class, getPhase());
                                // Copies every observed tag of the project, so the complement
                                // below works on a separate list.
                                ArrayList<DataStream> allStreams = new ArrayList<DataStream>(model.getObsTagManager().getElements());
			
                                ArrayList<DataStream> streams = this.trainObsReader.getDataStreams();
                                // The result is the project's tags that the training reader does
                                // not cover, so the two readers together span all observed tags.
                                return UserToolkit.differ(allStreams, streams);
                }
	
                /**
                 * Checks if data series from which this reader is reading is open.
                 * 
                 * @return <code>true</code> if data series is open, <P>
                 *                 <code>false</code> otherwise.
                 */
	
                public boolean isOpen()	{
                		            return opened;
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
                                // Only the flag is cleared. There is no backing store to release,
                                // and the parent close is not invoked.
                                opened = false;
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
                                if (isOpen())
                                                return;
                                // The parent is opened before the flag is set, so a parent failure
                                // leaves this reader closed.
                                super.open();
                                opened = true;
                }
        
        /**
         * Retrieves number of data points in data series from which this
         * reader is reading; always 0.
         * 
         * @return number of data points.
         * @throws ReaderException
         *                on error.
         */
	
                public int getNumDataPts() throws ReaderException 
                {
                                // Always 0, whether or not the reader is open, because this reader
                                // never provides observations.
                                return 0;
                }
	
                /**
                 * Provides the timestamp of the first data point in the series.
                 * This allows the client application to determine the minimum
                 * timestamps for models that are based on double representations
                 * of time.
                 * 
                 * @return timestamp (Unix time) of first data point or null if
                 *                 the series is empty.
                 * @throws ReaderException
                 */

	
                public Long getStartTime() throws ReaderException 
                {
                                // Always null, consistent with an empty series.
                                return null;
                }
	
                /**
                 * Provides the timestamp of the last data point in the series.
                 * This allows the client application to determine the maximum
                 * timestamps for models that are based on double representations
                 * of time.
                 * 
                 * @return timestamp (Unix time) of last data point; <P>
                 *                 null if the series is empty.
                 * @throws ReaderException
                 */

	
                public Long getStopTime() throws ReaderException 
                {
                                return null;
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
                                // Returns null instead of an empty block for every index range, so
                                // callers must handle a null block.
                                return null;
                }
}
