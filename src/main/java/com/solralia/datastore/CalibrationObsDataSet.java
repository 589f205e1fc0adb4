package com.solralia.datastore;

import com.solralia.core.daccess.DataPoint;
import com.solralia.daccess.DataSlice;
import com.solralia.model.AppException;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.Phase;

import java.io.File;

/**
                 *  Reader/writer of offline calibration training data.
                 * 
                 */
	
public class CalibrationObsDataSet extends OfflineDataSet 
{
                
                /**
                 * Flag for determining if reading time map
                 */
	
                private transient boolean readingMap = false;
                
                /**
                 * Data point index
                 */
	
                private transient int dpID = 0;
                        
                /**
                 * Time map slice.
                 */
                
                DataSlice timeMapSlice = null;
	
                /**
                 * Flag for enabling/disabling time map.
                 */
                
                private boolean enableTimeMap = false;
                
                /**
                 * Phase for which these data are acquired.
                 */
                
                private Phase phase;

                /**
                 * Default constructor.
                 */
	
                public CalibrationObsDataSet() 
                {
                                super();
                }
                
                /**
                 * Constructor with the phase. Sets time map slice to null
                 */
	
                public CalibrationObsDataSet(Phase phaseIn) 
                {
                                // The time map slice stays null until open() with the map enabled,
                                // or startReadingTimeMap(), creates one.
                                phase = phaseIn;
                                timeMapSlice = null;
                }
                
                /**
                 * Sets phase being modeled by this dataset.
                 * 
                 * @param phaseIn
                 *                 phase modeled by this dataset.
                 */
	
                public void setPhase(Phase phaseIn) 
                {
                                phase = phaseIn;
                }
                
                /**
                 * Gets phase being modeled by this dataset.
                 * 
                 * @return phase modeled by this dataset.
                 */
	
                public Phase getPhase() 
                {
                                return phase;
                }
                
                /**
                 * Appends a calibration observation reader to this data set.
                 * 
                 * @return <code>true</code> if successfully added; <P>
                 *                 <code>false</code> otherwise.
                 */
	
                public boolean addElement(CalibrationObsReader reader) 
                {
                                return super.addElement(reader);
                }
                
                /**
                 * Opens the data set and, if enabled, the time map for writing.
                 * 
                 * @throws Exception
                 *                 on error.
                 */
	
                public void open() throws Exception 
                {
                                super.open();
                                // The time map writer is created only when the flag is set, so
                                // with the map disabled no temporary file is written.
                                if (enableTimeMap) {
                                                initTimeMapWrite();
                                }
                }
	
                /**
                 * Retrieves next data point; if the time map is enabled its
                 * timestamp is recorded and replaced by the data point index.
                 * 
                 * @return next data point; <P>
                 *                 null if no further data point is available.
                 * @throws Exception
                 *                 on error.
                 */
	
                public DataPoint getNextObs() throws Exception 
                {
                                DataPoint dPt = super.getNextObs();
                                // With the map enabled, each original timestamp is appended as row
                                // dpID and the point's time is replaced by dpID. For example,
                                // times 1000, 1005 and 1010 leave as 0, 1 and 2, with map rows
                                // 1000, 1005 and 1010.
                                if (enableTimeMap && (dPt != null)) {
                                    long ts = dPt.getTime();
                                    timeMapSlice.addSlice(new long[] { ts });
                                    dPt.setTime((long) dpID);
                                    // The counter advances only for non-null points, so row n of
                                    // the map always belongs to the point handed out with time n.
                                    dpID++;
                                }
                                return dPt;
                }
                
                /**
                 * Open writer for recording timestamp mapping.
                 * 
                 * @see #getTimeMapFilePath()
                 * @throws AppException
                 *                 on error.
                 */
	
                void initTimeMapWrite() throws AppException 
                {
                                // initialize time map
                                timeMapSlice = new DataSlice(1);
                                try {
                                                timeMapSlice.openWriter(getTimeMapFilePath());
                                } catch (AppException ae) {
                                                throw new AppException(this, "Unable to create time map", ae);
                                }
                                // Restarts at 0 so that the returned indices match row positions
                                // in the newly written map file.
                                dpID = 0;
                }
                
                /**
                 * Provides path for storing time map.
                 * 
                 * @return path for storing time map.
                 */
	
                String getTimeMapFilePath() 
                {
                                // The file name comes from the data set name. For example, a set
                                // named "train" uses "train_timeMap.tmp" in the default temporary
                                // directory, so sets sharing a name share the file.
                                return new File(ApplicOptions.getDefaultTmpDir(), getName() + "_" + "timeMap.tmp").getAbsolutePath();
                }
	
                /**
                 * Flag for enabling/disabling time map
                 * @return <code>true</code> if time map is enabled.
                 */
	
                public boolean isEnableTimeMap() 
                {
                                return enableTimeMap;
                }
                                
                public void setEnableTimeMap(boolean enableTimeMap) 
                {
                                // Changes are ignored while the set is open, so the flag that
                                // decided whether a map writer exists stays fixed until close.
                                if (isOpen()) {
                                                return;
                                }
                                this.enableTimeMap = enableTimeMap;
                }
                                
                /**
                 * Start reading time map.
                 * 
                 * @throws AppException
                 *                 on error.
                 */
	
                public void startReadingTimeMap() throws AppException 
                {
                                // With the map disabled, no reader is opened and getMappedTime
                                // returns indices unchanged.
                                if (enableTimeMap) {
                                                initTimeMapRead();
                                }
                }	
                /**
                 * Stop reading time map.
                 * 
                 * @throws AppException
                 *                 on error.
                 */
	
                public void stopReadingTimeMap() throws AppException 
                {
                                readingMap = false;
                                if (enableTimeMap) {
                                                try {
                                                                // The slice may never have been created, for example
                                                                // when the map was enabled but reading never
                                                                // started.
                                                                if (timeMapSlice != null)	{
                                                                	timeMapSlice.close();
                                                                }
                                                } catch (AppException ae) {
                                                                throw new AppException(this, "Error closing time map", ae);
                                                }
                                }
                }
                                
                /**
                 * Retrieves mapped time for data points index
                 * 
                 * @param dataPtIndx
                 *                 data point index
                 * @return mapped time for provided data point index
                 * @throws AppException
                 */
	
                public long getMappedTime(long dataPtIndx) throws AppException 
                {
                                if (!enableTimeMap) {
                                                // A disabled map is the identity: index n maps to n.
                                                return dataPtIndx;
                                }
                                // Lookups are allowed only after initTimeMapRead has opened the
                                // map file successfully.
                                if (!readingMap) {
                                                throw new AppException(this, "Time map not intialized for reading");
                                }
                                // The index is narrowed to int, so it must fit in an int to
                                // address the intended row.
                                timeMapSlice.seek((int)dataPtIndx);
                                // A missing row means no point was recorded at that index, which
                                // is reported as an error instead of a default time.
                                if (!timeMapSlice.advanceSlice())	{
                                	throw new AppException(this, "Time map does not define map for : " + dataPtIndx);
                                }
                                return (timeMapSlice.getLongSlice()[0]);
                }
                                
                /**
                 * Open reader for reading timestamp mapping.
                 * 
                 * @see #getTimeMapFilePath()
                 * @throws AppException
                 *                 on error.
                 */
	
                void initTimeMapRead() throws AppException 
                {
                                // initialize time map
                                timeMapSlice = new DataSlice(1);
                                try {
                                                timeMapSlice.openReader(getTimeMapFilePath());
                                } catch (AppException ae) {
                                                throw new AppException(this, "Unable to read time map", ae);
                                }
                                // Set only after the reader opened without error, so a failed open
                                // leaves lookups refused.
                                readingMap = true;
                                dpID = 0;
                }
                /**
                 * Closes the time map, if enabled, and the data set.
                 * 
                 * @throws Exception
                 *                 on error.
                 */
	
                public void close() throws Exception
                {
                                // A failure closing the map is ignored so that super.close()
                                // always runs.
                                if (enableTimeMap) {
                                                try {
                                                                if (timeMapSlice != null)	{
                                                                	timeMapSlice.close();
                                                                }
                                                } catch (AppException ae)	{
                                                		// do nothing
                                                }
                                }
                                super.close();
                }
}
