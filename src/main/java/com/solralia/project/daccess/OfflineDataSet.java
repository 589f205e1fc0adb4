package com.solralia.project.daccess;

import com.solralia.core.FixableException;
import com.solralia.core.PHMException;
import com.solralia.core.Pluggable;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseUtil;
import com.solralia.licensing.LicensingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents one ore many offline data sources, Accesses data from one or more
 * {@link com.solralia.core.daccess.OfflineDataReader}s
 *
 */
public class OfflineDataSet extends DataSet<OfflineDataReader> {

    /**
     * Reader points are aligned on the time stamps of the sync source reader. The transient arrays
     * hold one slot per reader, indexed like getElements(), and are rebuilt by open.
     */
    private ArrayList<Long> excludedTimes = new ArrayList<>();
    private ExcludedDataPoints excludedPoints = new ExcludedDataPoints(this);
    private boolean autoTimeRange = false;
    private transient boolean[] endOfPts = null;
    private transient DataPoint[] currPts = null;
    private transient DataPoint[] prevPts = null;
    private transient DataPoint[] ptsToUse = null;
    private transient int numWindowPts = 0;
    private transient HashMap<Object, DataCache> tmpDataCaches;
    private RULDataCache tmpProgCache;    

    /**
     * Create an empty OfflineDataSet
     */
    public OfflineDataSet() {
        super();
    }

    /**
     * @param excludedTimesIn the excluded times to set
     */    
    public void setExcludedTimes(ArrayList<Long> excludedTimesIn) {
        excludedTimes = excludedTimesIn;
    }

    /**
     * @return the excluded times
     */    
    public ArrayList<Long> getExcludedTimes() {
        return excludedTimes;
    }  
    
    /**
     * @param ePts the excluded data points to set
     */   
    public void setExcludedPoints(ExcludedDataPoints ePts) {
        excludedPoints = ePts;
    }

    /**
     * @return the excluded data points
     */
    public ExcludedDataPoints getExcludedPoints(){
        return excludedPoints;
    }     
    
    /**
     * @return the autoTimeRange
     * 
     * @see #setAutoTimeRange
     */
    public boolean isAutoTimeRange() {
        return autoTimeRange;
    }

    /**
     * @param autoRange set to <code>true</code> to mark this data set as using automatically determined time range
     */
    public void setAutoTimeRange(boolean autoRange) {
        autoTimeRange = autoRange;
    }

    /**
     * Set readers of this data set to automatically use all it's time range.
     * <p>
     * Set preferred start & stop times to null
     *
     * @param autoRange <code>true</code> if reader is supposed to use all of it's time range
     * @param resetReaders not used
     */
    public void setAutoTimeRange(boolean autoRange, boolean resetReaders) {
        setAutoTimeRange(autoRange);
        // Preferred start and stop times are cleared only when autoRange is true. Passing false
        // leaves each reader's preferences unchanged.
        if (autoRange) {
            for (OfflineDataReader reader : getElements()) {
                reader.setPrefStartTime(null);
                reader.setPrefStopTime(null);
            }
        }
    }

    /**
     * Set the readers to use a given size of blocks so that they will always load
     * a minimum buffer of data.
     *
     * @param blockSize size of blocks
     */
    public void setBlockSize(int blockSize) {
        ArrayList<OfflineDataReader> dReaders = getElements();
        for (int i = 0; i < dReaders.size(); i++) {
            OfflineDataReader dReader = dReaders.get(i);
            dReader.setBlockSize(blockSize);
        }
    }

    /**
     * Get the time stamp corresponding to earliest data available
     *
     * @return the earliest
     * @throws Exception if a reader's start time cannot be determined
     */
    public Long getStartTime() throws Exception {
        try {
            // Earliest non-null start time over all readers. Null when there are no readers or
            // none reports a start time. Any failure is rethrown as FixableException.
            Long startTime = null;
 
            ArrayList<OfflineDataReader> dReaders = getElements();
            for (int i = 0; i < dReaders.size(); i++) {
                OfflineDataReader dReader = dReaders.get(i);
                Long readerStartTime = dReader.getUsedStartTime();

                if (startTime == null) {
                    startTime = readerStartTime;
                } else if (readerStartTime != null) {
                    if (readerStartTime.compareTo(startTime) < 0) {
                        startTime = readerStartTime;
                    }
                }
            }

            return startTime;

         } catch (Throwable t) {
            throw new FixableException("Unable to get start time", t, this, null);
        }
    }

    /**
     * Get the time stamp corresponding to latest data available
     *
     * @return the latest
     * @throws Exception if a reader's stop time cannot be determined
     */
    public Long getStopTime() throws Exception {
        try {
            // Latest non-null stop time over all readers. Null when there are no readers or none
            // reports a stop time.
            Long stopTime = null;

            ArrayList<OfflineDataReader> dReaders = getElements();
            for (int i = 0; i < dReaders.size(); i++) {
                OfflineDataReader dReader = dReaders.get(i);
                Long readerStopTime = dReader.getUsedStopTime();

                if (stopTime == null) {
                    stopTime = readerStopTime;
                } else if (readerStopTime != null) {
                    if (readerStopTime.compareTo(stopTime) > 0) {
                        stopTime = readerStopTime;
                    }
                }
            }

            return stopTime;

        } catch (Throwable t) {
            throw new FixableException("Unable to get stop time", t, this, null);
        }
    }

    @Override
    public boolean isOpen() {
        ArrayList<OfflineDataReader> dReaders = getElements();
        for (int i = 0; i < dReaders.size(); i++) {
            OfflineDataReader dReader = dReaders.get(i);
            if (!dReader.isOpen()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Open all the data readers, with their settings
     *
     * @throws Exception if a reader cannot be opened
     *
     * @see com.solralia.core.daccess.OfflineDataReader
     * @see #close()
     */
    @Override
    public void open() throws Exception {
        try {
            // Returns at once when every reader is already open, which includes a set with no
            // readers. In that case the sync buffers below are not rebuilt.
            if (isOpen()) {
                return;
            }
    
            ArrayList<OfflineDataReader> dReaders = getElements();
    
            endOfPts = new boolean[dReaders.size()];
            currPts = new DataPoint[dReaders.size()];
            prevPts = new DataPoint[dReaders.size()];
            ptsToUse = new DataPoint[dReaders.size()];
            for (int i = 0; i < dReaders.size(); i++) {
                endOfPts[i] = false;
                currPts[i] = null;
                prevPts[i] = null;
                ptsToUse[i] = null;
    
                OfflineDataReader dReader = dReaders.get(i);

                dReader.open();
            }
            numWindowPts = 0;
    
            // A period below 1 is raised to 1, so every synchronized point is returned and seek
            // never multiplies an index by zero or a negative.
            if (samplePeriod < 1) {
                samplePeriod = 1;
            }

        } catch (Throwable t) {
            throw new FixableException("Unable to open data set", t, this, null);
        }
    }

    /**
     * Get the next available data observation from the offline readers,
     * skipping excluded times and excluded data points
     *
     * @return the next observation, or <code>null</code> at the end of the data
     * @throws Exception if there is an error reading data
     *
     * @see #open()
     * @see #getNextSampledObs()
     */
    @Override
    public DataPoint getNextObs() throws Exception {
        try {
            DataPoint dPt = null;

            // Exclusion is applied after sampling, so dropping an excluded point does not shift
            // which points are sampled; the next sampled point is taken instead. Times are matched
            // by value against excludedTimes.
            do {
               dPt = getNextSampledObs();
         
            } while ( ( dPt != null ) && 
                          ( ( excludedTimes.indexOf(dPt.getTime()) != -1 ) ||
                                      ( excludedPoints.isExcludedDataPoint(dPt) ) ) );
               
            return dPt;

        } catch (Throwable t) {
            throw new FixableException("Unable to get next observation", t, this, null);
        }
    }

    /**
     * Same sampling as getNextObs, but excluded times and excluded points are not removed.
     */
    public DataPoint getNextInclusiveObs() throws Exception {
        return getNextSampledObs();
    }

    /**
     * A null point counts as filtered. Otherwise only excluded data points count, not excluded
     * times.
     */
    public boolean isPlotFilteredData(DataPoint dPt) {

        if (dPt == null) {
            return true;
        }
        
        return (excludedPoints.isExcludedDataPoint(dPt));
    }
    /**
     * Get the next sampled observation from the offline readers. Data pulled from 1 or more OfflineDataReaders is
     * syncronized by time stamp. The resulting synchronized data set is then sampled using the sample period.
     *
     * @return the next sampled observation, or <code>null</code> at the end of the data
     * @throws Exception if there is an error reading data
     *
     * @see #open()
     * @see #getNextObs()
     */
    public DataPoint getNextSampledObs() throws Exception {
        // Returns one of every samplePeriod synchronized points. Right after open with
        // samplePeriod 3, the 3rd, 6th, 9th... points are returned. A null from the readers ends
        // the loop and is returned at once.
        try {
            DataPoint dPt = null;

            do {
                dPt = getNextDataReaderObs();
                numWindowPts++;
                if (numWindowPts >= samplePeriod) {
                    numWindowPts = 0;
                    return dPt;
                }
            } 
            while (dPt != null);
      
            return dPt;

        } catch (Throwable t) {
            throw new FixableException("Unable to get next observation", t, this, null);
        }
    }
    
    /**
     * Get the next data reader observation. Data pulled from 1 or more OfflineDataReaders is
     * syncronized by time stamp against the sync source reader.
     *
     * @return the next observation, or <code>null</code> at the end of the data
     * @throws Exception if there is an error reading data
     *
     * @see #open()
     * @see #getNextObs()
     */
    public DataPoint getNextDataReaderObs() throws Exception {

        try {
            ArrayList<OfflineDataReader> dReaders = getElements();

            boolean endOfAllPts = true;
        
            // Get the sync point
            int i = syncSourceIndx;
        
            // The sync source reader sets the time of every observation. Its point stays in
            // currPts until it is used below, and once it runs out the whole data set ends.
            OfflineDataReader dReader = dReaders.get(i);

            DataPoint dPt;
            if (currPts[i] == null) {
               dPt = dReader.getNextDataPoint();
               if (dPt != null) {
                   currPts[i] = dPt;
               } else {
                   endOfPts[i] = true;
               }
            }

            if (endOfPts[i]) {
               return null;
            } else {
               endOfAllPts = endOfAllPts && endOfPts[i];
            }

            DataPoint syncPt = currPts[i];

            // Move up to the sync point for the other readers
            for (i = 0; i < dReaders.size(); i++) {
                if (i == syncSourceIndx) {
                    continue;
                }
              
                // Advance this reader until its current point is at or after the sync time. The
                // point it replaces is kept in prevPts. The loop stops as soon as the reader
                // returns null.
                dReader = dReaders.get(i);

                // Get the data reader pt
                while ((currPts[i] == null) || (currPts[i].getTime() < syncPt.getTime())) {
                   dPt = dReader.getNextDataPoint();

                   if (currPts[i] != null) {
                       prevPts[i] = currPts[i];
                    }
                   
                   if (dPt != null) {
                       currPts[i] = dPt;
                   } else {
                       endOfPts[i] = true;
                   }

                   if (endOfPts[i]) {
                      break;
                   }
                }

                endOfAllPts = endOfAllPts && endOfPts[i];
            }

            if (endOfAllPts) {
               return null;
            }

            // Syncronize the point
            long syncTime = syncPt.getTime();

            // For each non-sync reader, a point stamped exactly at the sync time is consumed, a
            // later point is held back and the last earlier one is reused, and an exhausted reader
            // keeps supplying its last point. Example: sync times 10, 20, 30 and another reader at
            // 15, 20 give no value at 10, the 20 point at 20, and that same point again at 30.
            Arrays.fill(ptsToUse, null);
            for (i = 0; i < currPts.length; i++) {
                if (i == syncSourceIndx) {
                   ptsToUse[i] = currPts[i];
                   currPts[i] = null;

                } else if ( ( endOfPts[i] ? prevPts[i] : currPts[i] ) == null ) {
                   continue;
                } else {
                    if ( ( endOfPts[i] ? prevPts[i] : currPts[i] ).getTime() <= syncTime) {
                       ptsToUse[i] = endOfPts[i] ? prevPts[i] : currPts[i];

                       if (endOfPts[i] == false) {
                          prevPts[i] = currPts[i];
                          currPts[i] = null;
                       }

                    } else if (!endOfPts[i]) {
                       ptsToUse[i] = prevPts[i];
                    }
                }
            }
 
            // Pull the values together
            int[] obsTagReaderMaps = getObsTagReaderMaps();
            // Output tag i takes value obsTagStreamMaps[i] from the point chosen for reader
            // obsTagReaderMaps[i]. Tags whose reader has no point for this time get no setVal
            // call.
            int[] obsTagStreamMaps = getObsTagStreamMaps();

            DataPoint obs = new DataPoint(obsTagReaderMaps.length);

            obs.setTime(syncTime);

            for (i = 0; i < obsTagReaderMaps.length; i++) {
                int pIndx = obsTagReaderMaps[i];
                
                DataPoint dPti;
                dPti = ptsToUse[pIndx];
           
                if (dPti != null) {
                   obs.setVal(dPti.getVal(obsTagStreamMaps[i]), i);
                }
            }

            return obs;

        } catch (Throwable t) {
            throw new FixableException("Unable to get next observation", t, this, null);
        }
    }
    
    /**
     * Go to the beginning of the data.
     *
     * @throws PHMException if a reader cannot seek
     *
     * @see com.solralia.core.daccess.OfflineDataReader
     */
    public void rewind() throws PHMException {
        seek(0);   
    }

    /**
     * Seek a new index of data.
     * @param index the sampled observation index
     * @throws PHMException if a reader cannot seek
     */
    public void seek(int index) throws PHMException {
        // Does nothing unless every reader is open.
        if (!isOpen()) {
            return;
        }

        // Readers are positioned in unsampled points. With samplePeriod 3, seek(4) moves each
        // reader to point 12.
        index *= samplePeriod;
                
        ArrayList<OfflineDataReader> dReaders = getElements();
    
        endOfPts = new boolean[dReaders.size()];
        currPts = new DataPoint[dReaders.size()];
        prevPts = new DataPoint[dReaders.size()];
        for (int i = 0; i < dReaders.size(); i++) {
            endOfPts[i] = false;
            currPts[i] = null;
            prevPts[i] = null;
    
            OfflineDataReader dReader = dReaders.get(i);
              
            dReader.seek(index);
        }

        // Filling the window makes the next sampled read return the first point reached, instead
        // of first skipping samplePeriod - 1 points.
        numWindowPts = samplePeriod;
    }
    
    /**
     * Close all data readers
     *
     * @throws Exception if a reader cannot be closed
     *
     * @see com.solralia.core.daccess.OfflineDataReader
     * @see #open()
     */
    @Override
    public void close() throws Exception {
        try {
            // Nothing is closed unless at least one reader reports open. Otherwise the buffers are
            // dropped before the open readers close, and open rebuilds them.
            if (!isAnyOpen()) {
                return;
            }
    
            endOfPts = null;
            currPts = null;
            prevPts = null;
            ptsToUse = null;
    
            super.close();      
               
            ArrayList<OfflineDataReader> dReaders = getElements();
            for (int i = 0; i < dReaders.size(); i++) {
                OfflineDataReader dReader = dReaders.get(i);
                if (dReader.isOpen()) {
                    dReader.close();
                }
            }

        } catch (Throwable t) {
            throw new FixableException("Unable to close data set", t, this, null);
        }
    }

    private boolean isAnyOpen() {
        for (OfflineDataReader dReader : getElements()) {
            if (dReader.isOpen()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create a new instance of the plugin based on the type provided.
     * In either cases it looks for the class in the corresponding subfolder under 
     * "plugin" directory and then creates a new instance of it.
     *
     * @param typeName the reader type name
     *
     * @see OfflineDataReader
     * @see OfflineDataSet
     *
     */
    public static OfflineDataReader newInstance(
            String typeName) throws 
                ClassNotFoundException, 
                InstantiationException, 
                IllegalAccessException,
                LicensingException {
                
        // Under a trial license the type must pass trial validation against the built-in offline
        // reader types before any class is loaded. A LicensingException is thrown otherwise.
        if (LicenseManager.getLicenseManager().getLicense().isTrialware()) {
            // Throws licensing exception if not valid
            LicenseUtil.validatePluginForTrialware(typeName, Pluggable.getInbuiltTypes(Pluggable.PLUGINS.OFFLINEREADER), true);
        }
        
        // Reader classes are looked up under plugin.reader by the upper-cased type name.
        Class<?> clas = UserToolkit.getClass(OfflineDataReader.PACKAGE, typeName.toUpperCase());
        OfflineDataReader reader = (OfflineDataReader) clas.newInstance();

        return reader;
    }
    
    /**
     * Get the type names of offline readers currently available. Scans plugin folder and returns a list of recognized
     * plugins for OfflineDataReader.
     *
     * @return a list of names
     *
     * @see #newInstance(java.lang.String)
     */
    static public ArrayList<String> getTypeNames() {
        ArrayList<String> typeNames = UserToolkit.toUpper(UserToolkit.getDirNames(OfflineDataReader.DIRECTORY));        
        ArrayList<String> inBuiltTypeNames = Pluggable.getInbuiltTypes(Pluggable.PLUGINS.OFFLINEREADER);
                
        // Only a non-trial license adds plugin directory names that are not built in, so trial
        // users see built-in types only.
        if (!LicenseManager.getLicenseManager().getLicense().isTrialware()) {
            // Add plugin names that are not built in to the list
            for (String name : typeNames) {
                if (!inBuiltTypeNames.contains(name)) {
                    inBuiltTypeNames.add(name);
                }
            }
        }
                               
        // Each candidate is instantiated once as a probe. A name whose instantiation throws or
        // yields null is dropped from the returned list.
        Iterator<String> iter = inBuiltTypeNames.iterator();
        while (iter.hasNext()) {
            String typeName = iter.next();
            try {
                OfflineDataReader reader = newInstance(typeName);
                if (reader == null) {
                    throw new Exception();
                } 
            } catch (Throwable t) {
                iter.remove(); // This type is not available
            }            
        }

        return inBuiltTypeNames;
    }
}
