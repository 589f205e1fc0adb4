/*
 * Plays back a CSV file as a timed stream of data points. getMetaData parses the header, records
 * the byte offset of every data row and the first and last row times, and caches all of this by
 * the file's modification time. open pulls rows one at a time through getNextDataPoint, which
 * loads them in blocks through getDataBlock, and puts each row on the caller's queue after a wait
 * scaled so the data's whole time span lasts playbackIntervalMs of real time. The shared
 * RandomAccessFile source also serves as the open flag: it is guarded by lock, and close nulls it,
 * which ends the playback loop. open reads startTime and stopTime, so getMetaData must have run,
 * for example through getDataStreams, before open is called.
 */
package plugin.reader.csv_playback;

import com.solralia.core.DataFolderListener;
import com.solralia.core.EncodingFormatter;
import com.solralia.core.GMTTranslator;
import com.solralia.core.ManagerException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SDKException;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.daccess.ReaderException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

/**
 * Reads the data from a csv file and simulates playback over a user input time period
 */
public class CSV_PLAYBACK extends OnlineDataReader implements DataFolderListener
{
    /**
     * Upper bound on the stream count read from the header; getMetaData rejects a file that
     * declares more.
     */
    private static final int MAX_NUM_STREAMS = 40000;
    /**
     * Rows loaded per read by getNextDataPoint; blocks are aligned by row index, so block k covers
     * rows k*1000 to k*1000+999.
     */
    private static final int DATA_BLOCK_SIZE=1000;
    /**
     * Names and types are parallel arrays whose order is the order setConfigs reads and getConfigs
     * writes: the file first, then the playback time in minutes.
     */
    private static final String[] CONFIG_NAMES = {"Input File Path", "Playback time(minutes)"};
    private static final Class<?>[] CONFIG_TYPES = {File.class, Double.class};    

    private File file;                                                          
    /**
     * Real time over which the whole data set is played; the default of 600000 ms is ten minutes.
     */
    private long playbackIntervalMs = 600000;
    /**
     * Row indexes of the currently loaded dataBlock, both -1 when none is loaded; open resets them
     * so each playback starts again from the first row.
     */
    int dataBlockStartIndx = -1;
    int dataBlockStopIndx = -1;
    /**
     * Index of the last row handed out by getNextDataPoint; -1 means none yet.
     */
    int currDataIndx = -1;
    DataBlock dataBlock=null;
    /**
     * Guards reads and writes of source; close takes it before closing the file, so a block read
     * that holds it cannot have the file closed underneath it.
     */
    private final Object lock=new Object();
    /**
     * Built by getMetaData from the time format named in the header, and used by getGMTTime to
     * turn time fields into GMT values.
     */
    private transient EncodingFormatter timeFormatter = null;
    
    /**
     * Wall-clock time of the last queue put and the data time of that point; both are -1 until the
     * first point is queued.
     */
    private transient long prevTs;                                              
    private transient long prevDataTs;
    /**
     * Open file handle; a non-null value means the reader is open.
     */
    private transient RandomAccessFile source;
    private transient String dataDesc;
    private transient boolean timePresent;
    private transient ArrayList<DataStream> dataStreams;
    private transient int numDataPts;
    /**
     * Byte offset of the start of each data row, filled by getMetaData so getDataBlock can seek
     * straight to any row.
     */
    private transient long[] dataPtOffsets;
    /**
     * Times of the first and last data rows; their difference is the data span that open maps onto
     * playbackIntervalMs.
     */
    private transient /*GMT*/ Long startTime;
    private transient /*GMT*/ Long stopTime;
    /**
     * File modification time seen at the last successful header parse; getMetaData skips reparsing
     * while it matches, and setConfigs clears it when the file changes.
     */
    private transient Long lastModifiedTime;        
    
    public CSV_PLAYBACK()
    {
    	super.setName("CSV_PLAYBACK");
    }
    
    public File getFile()                                                       
    {
    	return file;
    }
    
    public void setFile(File file)
    {
    	this.file = file;
    }
    
    public long getPlaybackIntervalMs()
    {
    	return playbackIntervalMs;
    }
    
    public void setPlaybackIntervalMs(long playbackIntervalMs)
    {
    	this.playbackIntervalMs = playbackIntervalMs;
    }

    /**
     *  Opens the file and puts the data points on the queue one by one until the reader is closed
     *  or the data runs out. The time between data points is scaled so that the whole
     *  data set plays back over the configured playback interval.
     */
    @Override
    public void open(BlockingQueue<DataPoint> messageQueue) throws ReaderException
    {
        if (isOpen())
        {   
            return;
        }
 
        // Resetting the block state makes every call replay from row 0 rather than resume where a
        // previous playback stopped.
        dataBlockStartIndx = -1;
        dataBlockStopIndx = -1;
        currDataIndx = -1;
        dataBlock=null;

        // Example: a data span of 6,000,000 time units with the default 600000 ms playback gives
        // scale 0.1, so each data unit lasts 0.1 ms of real time. A span of zero or less leaves
        // scale at 0, which turns off the waits below.
        long timeRange = stopTime-startTime;
        double scale = (timeRange>0) ? (playbackIntervalMs/(1.0*timeRange)) : 0;            //conversion from workspace time to real-time 

        prevTs = -1;
        prevDataTs = -1;
        DataPoint prevPt = null, pt = null;
        
        try 
        {
            // Assigning source is what makes isOpen true, and the loop below runs until close
            // nulls it again.
            source = new RandomAccessFile(file, "r");                           
        } 
        catch (FileNotFoundException fe) {
            // A missing file leaves the reader closed and is reported to the caller.
            throw new ReaderException(this, fe);
        }
        
        try
        {
            while(isOpen())
            {
            	long currentTime = System.currentTimeMillis();
                // On the first pass prevTs and prevDataTs are both -1, so this value goes unused:
                // the skip loop and the delay both test prevDataTs first.
                long scaledElapsedTime = currentTime - prevTs;                  // elapsed real time
                if (scale>0) 
                {
                    // Dividing by scale turns real elapsed ms into data time; with scale 0.1, 50
                    // ms of real time is 500 data units.
                    scaledElapsedTime = (long)(scaledElapsedTime/scale);        // elapsed scaled time
                }
                pt = getNextDataPoint();                                        //new data point

                // Running past the last row, or failing to load a block, ends playback by
                // returning.
                if (pt==null /*EOF*/) {
                    return;
                }
                
                // A point whose gap from the previously queued point is smaller than the data time
                // already elapsed is late and is skipped, so playback keeps pace instead of
                // drifting; if the rows run out, the last point read is queued instead.
                while (prevDataTs!=-1 && (pt.getTime()-prevDataTs<scaledElapsedTime)) 
                {
                    prevPt = pt;
                    pt = getNextDataPoint();
                    if (pt==null){
                        pt = prevPt;prevPt=null;
                        break;
                    }
                }

                if (prevDataTs!=-1) 
                {
                    // simulate inter observation delay
                    long simulateInterObsDelay = (long)(((pt.getTime() - prevDataTs) - scaledElapsedTime)*scale);
                    if (simulateInterObsDelay>0) 
                    {
                        System.out.printf(getName() + " waiting for %f seconds\n", (simulateInterObsDelay/1000.0));
                        obsDelay(simulateInterObsDelay);
                    }
                }

                // Both timestamps are taken just before the put, so the next pass measures elapsed
                // time from this point on.
                prevDataTs = pt.getTime();
                prevTs = System.currentTimeMillis();
                try
                {
                	System.out.println(getName() + " putting data at " + String.format("%1$tH:%1$tM:%1$tS:%1$tL", System.currentTimeMillis()));
                    // put blocks while the queue is full, and because prevTs was set before it,
                    // that waiting counts as elapsed time on the next pass.
                    messageQueue.put(pt);
                    System.out.println(getName() + " put data at " + String.format("%1$tH:%1$tM:%1$tS:%1$tL", System.currentTimeMillis()));
                }
                catch (InterruptedException ex)
                {
                    // The interrupt status is restored and this point is not queued; playback
                    // ends here.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } 
        catch (Exception re) {
            // Any other failure inside the loop is rethrown wrapped in a ReaderException.
            throw new ReaderException(this, re);
        }
    }

    /**
     *  Getting data points from data block
     */
    private DataPoint getNextDataPoint()
    {
        // The requested row is one past the last one handed out; a value equal to numDataPts means
        // every row has already been returned.
        int indx = currDataIndx+1;        
        if (indx == numDataPts)
        { 
            return null;
        }
        // A new block is loaded when none is held or when the row falls outside the held range.
        if(dataBlock==null || dataBlockStartIndx==-1 || dataBlockStopIndx==-1 || indx < dataBlockStartIndx || indx > dataBlockStopIndx)
        {
            // Rounding down to the block boundary: row 2345 gives rows 2000 to 2999, and with 2500
            // rows in the file the stop is clipped to 2499.
            dataBlockStartIndx = (indx/DATA_BLOCK_SIZE)*DATA_BLOCK_SIZE;
            dataBlockStopIndx = dataBlockStartIndx + DATA_BLOCK_SIZE - 1;
            if (dataBlockStopIndx >= numDataPts)
            {
                dataBlockStopIndx = (numDataPts-1);
            }
            if (source == null) return null;
            // Holding this keeps the synchronized getMetaData, which may seek the same file, from
            // running during the read, and holding lock keeps close out; the monitors are taken in
            // the order this, then lock.
            synchronized(this)
            {
            synchronized(lock)
            {
                try{
                dataBlock = getDataBlock(dataBlockStartIndx, dataBlockStopIndx);
                }
                catch(ReaderException ex)
                {
                    // A failed block load is reported as null, which open treats as the end of the
                    // data.
                    return null;
                }
            }
            }
        }
        
        int relIndx = indx - dataBlockStartIndx;
        // The index advances only once the point is available, so a null return leaves the
        // position where it was.
        currDataIndx++;
        return dataBlock.getPt(relIndx);
    }

    private void obsDelay(long dataDelay) 
    {
        try {
            // An interrupt cuts the sleep short, and the interrupt flag is restored so the caller
            // can still see it.
            Thread.sleep(dataDelay);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
    
    @Override
    public String getDataDescription() throws ReaderException
    {
        try {
            // The header is parsed again only if the file changed since the last parse; the cached
            // value is then returned.
            getMetaData();
        } catch (Exception ex) {
            throw new ReaderException(this, "Unable to retrieve description", ex);
        }
        return dataDesc;
    }
    
    @Override
    public ArrayList<DataStream> getDataStreams() throws ReaderException
    {
        try {
            // This uses the same lazy header parse as getDataDescription and returns the cached
            // field itself.
            getMetaData();
        } catch (Exception ex) {
            throw new ReaderException(this, "Unable to retrieve data stream information", ex);
        }
        return dataStreams;
    }
    
    @Override
    public boolean isOpen() 
    {
        boolean open = false;
        synchronized(lock)
        {
            // The reader counts as open exactly when source is non-null; the read is done under
            // lock so it sees the update made by close.
            open = source!=null;
        }
        return open;
    }
    
    @Override
    public String getDescription()
    {
        String readerDesc = "Reader Type= "+UserToolkit.getClassName(this);
        readerDesc += ";  Filepath= "+ (file!=null ? file.getPath() : "Undef");                        
        return readerDesc;
    }
    
    @Override
    public ArrayList<String> getConfigNames()
    {
        // Each call returns a new list, so callers may change it without touching the constants.
        return new ArrayList<String>(Arrays.asList(CONFIG_NAMES));
    }
    
    @Override
    public ArrayList<Class<?>> getConfigTypes()
    {
        return new ArrayList<Class<?>>(Arrays.asList(CONFIG_TYPES));
    }
    
    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException
    {
        // Configs must arrive in CONFIG_NAMES order: a File, then the playback time in minutes as
        // a Double.
        if (configs.size() != CONFIG_NAMES.length)
        {
            throw new PluginConfigurationException(this, "Invalid number of configs");
        }
        int indx=0;
        File fileTmp = (File)configs.get(indx);
        indx++;
        // Switching to a different file clears the cached modification time, so the next metadata
        // request reparses the new file's header.
        if (file!=null && !file.equals(fileTmp))
        {
        	lastModifiedTime = null;
        }
        file = fileTmp;                    
        Double d = (Double) configs.get(indx);
        // A NaN, infinite, zero or negative time is rejected; by this point the file field has
        // already been replaced.
        if (Double.isNaN(d) || Double.isInfinite(d) || d <= 0) {
            throw new PluginConfigurationException(this, "Invalid playback time");
        }
        // For example, 2.5 minutes becomes 2.5 * 60 * 1000 = 150000 ms; fractions of a millisecond
        // are truncated.
        playbackIntervalMs = (long) (d * 60 *1000);			//CONVERTING MINUTES TO MILLISECONDS
    }
    
    @Override
    public ArrayList<Object> getConfigs() 
    {
        ArrayList<Object> configs = new ArrayList<Object>(2);
        
        // Substituting a File keeps the first entry non-null; the substitute is also stored in the
        // field.
        if (file==null) 
        {
        	file= new File("");
        }
        configs.add(file);                                                      
        // This is the inverse of setConfigs: 600000 ms is reported as 10.0 minutes.
        configs.add(playbackIntervalMs/ 60000.0);		//converting from milliseconds to minutes
        return configs;
    }

    /**
     * A field that parses as a number is converted directly; any other text goes through the
     * formatter's own parse first. A null from either path means an invalid timestamp.
     */
    private long getGMTTime(String timeString) throws ReaderException 
    {
        try 
        {
            Double d = Double.parseDouble(timeString);
            Long gmt = ((GMTTranslator) timeFormatter).toGMT(d);
            if (gmt == null) 
            {
                throw new ReaderException(this, "Invalid timestamp : "+ timeString);
            }
            return gmt;
        } catch (NumberFormatException ex) {
            Long gmt = ((GMTTranslator) timeFormatter).toGMT(timeFormatter.parse(timeString));
            if (gmt == null) {
                throw new ReaderException(this, "Invalid timestamp : " + timeString);
            }
            return gmt;
        }
    }

    /**
     * Reads one line byte by byte from the current file position and splits it into fields at
     * commas, keeping at most maxNumStrgs fields; any further fields on the line are consumed but
     * dropped. For example, a,,b followed by a newline yields "a", " ", "b". The caller's buffer
     * is reused and is cleared after each field.
     */
    private ArrayList<String> readDelimStrgs(int maxNumStrgs, StringBuilder delimStrgBuff) throws IOException 
    {
        boolean delimited = false,
                quoted = false,
                escaped = false;
        // Starting ch as a line-end character makes leading line-end bytes, such as the \n of a
        // \r\n pair, count as blank rather than as a line end, so they are skipped.
        char ch = '\n', 
                prevNonBlankStrgDelim = '\n';
        int inByte = 0;
        String delimStrg = "";
        ArrayList<String> delimStrgs = new ArrayList<String>(maxNumStrgs);                                          

        if (maxNumStrgs == 0) throw new IllegalArgumentException("Num strings to read should be greater than 0");
        while (inByte != -1) 
        {
            char prevCh = ch;
            inByte = source.read();
            if (inByte != -1) {
                ch = (char) inByte;
                delimited = ch == ',' || endOfLineChar(ch);
                // An unescaped double quote toggles quoted mode and is itself dropped; while
                // quoted, commas are kept as text.
                if (!escaped && ch == '"') 
                {
                    quoted = !quoted;
                    continue;
                }
            }
            else
            {
                // End of file closes the last field.
                delimited = true;
            }
            if (delimStrgs.size() < maxNumStrgs) 
            {
                // An escaped comma is not a delimiter; it falls through to the escape branch.
                if (delimited && !quoted && !(escaped && ch == ',')) 
                {
                    delimStrg = delimStrgBuff.toString();
                    // An empty field between delimiters becomes a single space so later fields
                    // keep their column positions; an empty buffer at end of file or on a repeated
                    // line-end byte is dropped instead.
                    if (delimStrg.equals("") && inByte != -1 && (ch == ',' || endOfLine(ch, prevCh))) 
                    {
                        delimStrg = " ";
                    }
                    if (!delimStrg.equals("")) 
                    {
                        delimStrgs.add(delimStrg);
                        prevNonBlankStrgDelim = ch;
                    }
                    delimStrg = "";
                    delimStrgBuff.setLength(0);
                } 
                else if (!escaped && ch == '\\') 
                {
                    escaped = true;
                } 
                else if (escaped && prevCh == '\\') 
                {
                    // After a backslash, the known escapes map to their characters and any other
                    // character is dropped.
                    delimStrgBuff.append(
                            ch == ',' ? "," :
                            ch == 'r' ? "\r" :
                            ch == 'f' ? "\f" :
                            ch == 'n' ? "\n" :
                            ch == '"' ? "\"" :
                            ch == '\\' ? "\\" :
                            "");

                    escaped = false;
                } 
                else 
                {
                    delimStrgBuff.append(ch);
                }
            }
            // Reading stops at the first line-end byte that follows a non-line-end byte; this
            // check applies whether or not the field limit has been reached.
            if (endOfLine(ch, prevCh)) 
            {
                break;
            }
        }
        return delimStrgs;
    }

    private boolean endOfLine(char c, char p) 
    {
        // A run of line-end characters counts as one line end, placed at its first character.
        return endOfLineChar(c) && !endOfLineChar(p);
    }

    private boolean endOfLineChar(char c) 
    {
        return c == '\r' || c == '\n' || c == '\f';
    }

    /**
     * Parses the header rows in order: description, TRUE/FALSE time flag, stream count, data point
     * count, stream names, units and descriptions, then scans every data row. When a time column
     * is present, it is the first field of each row from the names row on, and its units entry
     * names the time format.
     */
    private synchronized void getMetaData() throws ReaderException {
        boolean closingRequired = false;
        StringBuilder tmpStringBuffer = new StringBuilder();

        try {
            long modifiedTime = file.lastModified();
            // Reparsing is skipped while the file's modification time matches the one recorded at
            // the last successful parse.
            if (lastModifiedTime != null && lastModifiedTime == modifiedTime) 
            {
                return;
            }

            // If the reader is closed, the file is opened only for this parse and closed again in
            // the finally block; if it is open, the shared handle is rewound, so callers that read
            // rows must seek again afterwards, as getDataBlock does.
            if (!isOpen()) 
            {
                source = new RandomAccessFile(file, "r");                       //parse the header of the CSV file
                closingRequired = true;
            } 
            else 
            {
                source.seek(0);
            }
                                                                                // 1 Get data description
            ArrayList<String> strgVec = readDelimStrgs(1, tmpStringBuffer);
            if (strgVec.size() != 1) 
            {
                throw new ReaderException(this, "Invalid data description");
            }
            dataDesc = strgVec.get(0);

                                                                                // 2 Get time flag: includes or omits time tracks 
            strgVec = readDelimStrgs(1, tmpStringBuffer);
            if (strgVec.size() != 1) 
            {
                throw new ReaderException(this, "Invalid time present flag");
            }
            String strg = strgVec.get(0).trim();
            timePresent = false;
            if (strg.equalsIgnoreCase("TRUE")) 
            {
                timePresent = true;
            } 
            else if (!strg.equalsIgnoreCase("FALSE")) 
            {
                throw new ReaderException(this, "Invalid time present flag");
            }
            strgVec = readDelimStrgs(1, tmpStringBuffer);
                                                                                // 3 Get number of streams
            if (strgVec.size() != 1) 
            {
                throw new ReaderException(this, "Invalid number of streams");
            }
            strg = strgVec.get(0);
            int numStreams = Integer.parseInt(strg);

            if (numStreams < 1) {
                throw new ReaderException(this, "Number of streams< 1");
            }
            if (numStreams > MAX_NUM_STREAMS) {
                throw new ReaderException(this, "Number of streams > MAX_NUM_STREAMS");
            }
            dataStreams = new ArrayList<DataStream>();                         // 4 Add dataStreams
            for (int i = 0; i < numStreams; i++) {
                dataStreams.add(new DataStream());
            }

            strgVec = readDelimStrgs(1, tmpStringBuffer);                       // 5 Get number of data points 
            if (strgVec.size() != 1) {
                throw new ReaderException(this, "Number of data points not found");
            }
            strg = strgVec.get(0);
            numDataPts = Integer.parseInt(strg);
            if (numDataPts < 1) {
                throw new ReaderException(this, "Number of data points< 1");
            }
                                                                                // 6 Get stream names
            strgVec = readDelimStrgs((timePresent ? 1 : 0) + numStreams, tmpStringBuffer);
            if (strgVec.size() != (timePresent ? 1 : 0) + numStreams) {
                throw new ReaderException(this, "Error reading stream names");
            }
            for (int i = 0; i < dataStreams.size(); i++) {
                // Names skip the time column when it is present.
                dataStreams.get(i).setName(strgVec.get((timePresent ? 1 : 0) + i));
            }

                                                                                // 7 Get stream units
            strgVec = readDelimStrgs((timePresent ? 1 : 0) + numStreams, tmpStringBuffer);
            if (strgVec.size() != (timePresent ? 1 : 0) + numStreams) {
                throw new ReaderException(this, "Error reading stream units");
            }

            //set up time track
            if (timePresent) {
                try {
                    // The time format comes from the time column's units entry; it must yield a
                    // GMTTranslator because getGMTTime casts to one.
                    timeFormatter = EncodingFormatter.newInstance(strgVec.get(0).toUpperCase());
                    if (!(timeFormatter instanceof GMTTranslator)) {
                        throw new Exception();
                    }
                } catch (Exception ex) {
                    throw new ReaderException(this, "Time format not supported : " + strgVec.get(0).toUpperCase());
                }
            } else {
                try {
                    // set up default time track
                    timeFormatter = EncodingFormatter.newInstance("ABS_SEC");
                    if (!(timeFormatter instanceof GMTTranslator)) {
                        throw new Exception();
                    }
                } catch (Exception ex) {
                    throw new ReaderException(this, "Unable to set up default ABS_SEC time track");
                }
            }

            for (int i = 0; i < dataStreams.size(); i++) {
                dataStreams.get(i).setUnit(strgVec.get((timePresent ? 1 : 0) + i));
            }

            // 8 Get stream descriptions
            strgVec = readDelimStrgs((timePresent ? 1 : 0) + numStreams, tmpStringBuffer);
            if (strgVec.size() != (timePresent ? 1 : 0) + numStreams) {
                throw new ReaderException(this, "Error reading stream descriptions");
            }
            for (int i = 0; i < dataStreams.size(); i++) {
                dataStreams.get(i).setDescription(strgVec.get((timePresent ? 1 : 0) + i));
            }

            for (int i = 0; i < dataStreams.size(); i++) {
                // Every stream is numeric; getDataBlock parses each value as a Double.
                dataStreams.get(i).setDataType(Double.class);
            }

            // find data points
            dataPtOffsets = new long[numDataPts];
            // The first data row starts where the header ends.
            dataPtOffsets[0] = source.getFilePointer();
            startTime = null;
            stopTime = null;
            if (!timePresent) {
                // Without a time column the span runs from row 0 to row numDataPts - 1.
                startTime = getGMTTime("0");
                stopTime = getGMTTime("" + (numDataPts - 1));
            }
            // traverse the data points and find start/stop of every data point
            int expectedDelimStrgs = ((timePresent ? 1 : 0) + numStreams);
            for (int i = 0; i < numDataPts; i++) {
                // Each row is read in full to find where the next one begins; only the first
                // field's text is used, for the start and stop times.
                strgVec = readDelimStrgs(expectedDelimStrgs, tmpStringBuffer);
                if (strgVec.size() != expectedDelimStrgs && strgVec.isEmpty()) {
                    throw new ReaderException(this, "Empty line found: " + i);
                }

                if (i < numDataPts - 1) {
                    dataPtOffsets[i + 1] = source.getFilePointer();
                }

                if (startTime == null && i == 0) {
                    startTime = getGMTTime(strgVec.get(0).trim());
                }
                if (stopTime == null && i == numDataPts - 1) {
                    stopTime = getGMTTime(strgVec.get(0).trim());
                }
            }
            // The cache key is recorded only after a full successful parse, so a failed parse is
            // retried on the next call.
            lastModifiedTime = modifiedTime;
        } catch (IOException ioe) {
            throw new ReaderException(this, ioe);
        } finally {
            if (closingRequired) {
                close();
            }
        }
    }


    /**
     * Retrieve a block of data points for the start and stop indexes
     * @return DataBlock Object
     * @throws ReaderException
     */
    public DataBlock getDataBlock(int startIndx, int stopIndx) throws ReaderException 
    {
        try 
        {
            getMetaData();

            // Values are read only for the streams selected through the superclass; having none
            // bound is an error.
            ArrayList<DataStream> selStreams = getSelectedStreams();
            StringBuilder tmpStrBuffer = new StringBuilder();
            if (selStreams == null) 
            {
                throw new ReaderException(this, "No data stream has been bound");
            }
            DataBlock tmpDataBlock = new DataBlock(stopIndx - startIndx + 1);

            // Seeking here is needed because getMetaData may have moved the shared file pointer.
            source.seek(dataPtOffsets[startIndx]);

            int numDelimStringsExpected = (timePresent ? 1 : 0) + dataStreams.size();
            int j = 0;
            for (int i = startIndx; i <= stopIndx; i++) 
            {
                ArrayList<String> strgVec = readDelimStrgs(numDelimStringsExpected, tmpStrBuffer);
                if (strgVec.size() != numDelimStringsExpected && strgVec.isEmpty()) 
                {
                    throw new ReaderException(this, "Empty line: " + (i + 1) + "' in the file");
                }

                DataPoint dataPt = new DataPoint(selStreams.size());
                String strg = "";

                try {
                    if (timePresent) 
                    {
                        strg = strgVec.get(0);
                        dataPt.setTime(getGMTTime(strg));
                    } 
                    else 
                    {
                        // Without a time column the row index is the time, matching the start and
                        // stop times that getMetaData set.
                        dataPt.setTime(getGMTTime(i + ""));
                    }
                } 
                catch (ReaderException t) 
                {
                    throw new ReaderException(this, "Invalid time '" + strg + "' at row '" + (i + 1) + "' in the file", t);
                }

                for (j = 0; j < selStreams.size(); j++) 
                {
                    // This is the stream's column in the row, counted past the time column; value
                    // j in the point belongs to the j-th selected stream.
                    int col = (timePresent ? 1 : 0) + dataStreams.indexOf(selStreams.get(j));
                    // A field missing from a short row leaves that value unset.
                    if (col >= strgVec.size())
                    {
                        continue;
                    }
                    strg = strgVec.get(col);
                    try {
                            // A value that does not parse as a number, such as the single space
                            // that stands for an empty field, leaves that value unset.
                            dataPt.setVal(new Double(strg), j);
                    }
                    catch (NumberFormatException e) {
                    }
                }
                tmpDataBlock.addPt(dataPt);
            }
            return tmpDataBlock;
        } catch (IOException | SDKException ioe) {
            throw new ReaderException(this, ioe);
        }
    }

    @Override
    public void close() throws ReaderException {
        // Closing a reader that is already closed does nothing.
        if (!isOpen()) {
            return;
        }

        if (source != null) 
        {
            synchronized(lock)
            {
                try{
                    source.close();
                    source = null;
                    // Nulling source under lock is what makes isOpen false and ends open's loop;
                    // threads waiting on either monitor are woken.
                    lock.notifyAll();
                }    
                catch (IOException ioe) 
                {
                    throw new ReaderException(this, "Unable to close", ioe);
                }
            }
        }
        synchronized (this) 
        {
            try
            {            
                notifyAll();
            }
            catch (IllegalMonitorStateException e){}
    	}
    }
    
    @Override
    public void verify() throws VerifyException
    {
        // Failures from the superclass check, the file check and the playback check are collected
        // and thrown together as one VerifyException.
        ManagerException me = new ManagerException(this);
        try
        {
            super.verify();
        }
        catch (VerifyException t)
        {
            me.addException(t);
        }
        if (file == null || !file.exists()) 
        {
            me.addException(new FileNotFoundException("File" + (file != null ? file.getPath() : "Undef") + " doesn't exist\n"));
        }
        if (Double.isNaN(playbackIntervalMs) || Double.isInfinite(playbackIntervalMs) || playbackIntervalMs<=0)
        {
            me.addException(new PluginConfigurationException(this, "Invalid playback time"));
        }
        if (me.isExceptionRaised())
        {
            throw new VerifyException(this, me);
        }
    }

	@Override
	public void dataFolderChanged(File dir)
	{
		// Only a configured file that no longer exists is searched for; when the search finds it
		// under dir, the reader switches to the found copy.
		if (file == null || file.exists()) return;
		// Search the folder hierarchy for the file
		File f = UserToolkit.searchFile(file, dir);    
		if (f!=null)
		{
			file = f;
		}
	}
}
