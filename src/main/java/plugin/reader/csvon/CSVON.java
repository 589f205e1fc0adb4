package plugin.reader.csvon;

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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Reader that replays a comma separated data file as on-line data. The input
 * data file specified by the user must be organised in a specific way or the
 * reader will give an error while trying to open it.
 * <p>
 * <i>Description of the input data file:</i>
 * <ul>
 * <li>The first line contains the description of the dataset.</li>
 * <li>The second line should be "True" or "False" corresponding to whether
 * time is present in the dataset. If it is "True", the first entry of each
 * line in the <b>data</b> section holds the time value. Otherwise, the reader
 * simply uses the row number as the time.</li>
 * <li>The third line must contain the number of streams present in the
 * file.</li>
 * <li>The fourth line must contain the number of data-points in the
 * file.</li>
 * <li>The fifth line contains the names of all the streams. If time is
 * present, then the name of the time stream should be provided at the
 * beginning of the list.</li>
 * <li>The sixth line must contain the units of all the streams. If time is
 * present, its entry at the beginning of the list is the name of the time
 * format.</li>
 * <li>The seventh line must contain the description of all the streams. If
 * time is present, then the time stream description must also be
 * provided.</li>
 * <li>The following lines must contain all the data.</li>
 * </ul>
 */
public class CSVON extends OnlineDataReader implements DataFolderListener
{
   /**
    * delayMS starts at this value but is recomputed from delay on every open.
    */
   private static final int DATA_DELAY = 1; // response time for on-line data
                                            // acquisition to gather new data
   private static final int DATA_BLOCK_SIZE = 1000;
   private static final int MAX_NUM_STREAMS = 40000;
   /**
    * CONFIG_NAMES and CONFIG_TYPES are parallel and must keep the same order and length as
    * setConfigs and getConfigs.
    */
   private static final String[] CONFIG_NAMES = { "Input File Path", "InterObsDelay(seconds)",
                                                 "Use Source Timestamp" };

   private static final Class<?>[] CONFIG_TYPES = { File.class, Double.class, Boolean.class };
   private static final long GMT_OFFSET = determineGMTOffset();

   private transient EncodingFormatter timeFormatter = null;
   private double delay = 0.001;
   private boolean useSrcTimeStamp = false;

   private final Object lock = new Object();
   private transient long prevTS = -1L;
   private transient long delayMS = DATA_DELAY;

   private File file;
   private transient RandomAccessFile source;
   private transient String dataDesc;
   private transient boolean timePresent;
   private transient ArrayList<DataStream> dataStreams;
   private transient int numDataPts;
   private transient long[] dataPtOffsets;
   private transient Long startTime;
   private transient Long stopTime;
   private transient Long lastModifiedTime;

   public CSVON()
   {
      super.setName("CSVON");
   }

   public void setFile(File fileIn)
   {
      file = fileIn;
   }

   public File getFile()
   {
      return file;
   }

   public double getDelay()
   {
      return delay;
   }

   public void setDelay(double delay)
   {
      this.delay = delay;
   }

   public boolean isUseSrcTimeStamp()
   {
      return useSrcTimeStamp;
   }

   public void setUseSrcTimeStamp(boolean useSrcTimeStamp)
   {
      this.useSrcTimeStamp = useSrcTimeStamp;
   }

   @Override
   public String getDescription()
   {
      String readerDesc = "Reader Type= " + UserToolkit.getClassName(this);
      readerDesc += ";  Filepath= " + ((file != null) ? file.getPath() : "Undef");

      return readerDesc;
   }

   @Override
   public ArrayList<String> getConfigNames()
   {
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
      Double d;
      Boolean b;
      File fileTmp;
      int indx = 0;

      // Configs come in the order of CONFIG_NAMES: file, delay, flag. A wrong type fails with
      // ClassCastException.
      if (configs.size() != CONFIG_NAMES.length) throw new PluginConfigurationException(
            this, "Invalid number of configs");
      fileTmp = (File) configs.get(indx);
      indx++;
      // A different file clears the cache so the next getMetaData re-parses even if modification
      // times match.
      if (file != null && !file.equals(fileTmp))
         lastModifiedTime = null;
      file = fileTmp;
      d = (Double) configs.get(indx);
      // A non-positive, NaN or infinite delay is ignored and the previous delay kept.
      if (Double.isNaN(d) || Double.isInfinite(d) || d <= 0) ;
      else
         delay = d;
      indx++;
      b = (Boolean) configs.get(indx);
      useSrcTimeStamp = b;
   }

   @Override
   public ArrayList<Object> getConfigs()
   {
      ArrayList<Object> configs = new ArrayList<Object>();
      // A null file is replaced in the field itself, so later calls see a non-null file.
      if (file == null) file = new File("");
      configs.add(file);
      configs.add(new Double(delay));
      configs.add(useSrcTimeStamp);
      return configs;
   }

   @Override
   public MutableTreeNode getMutableTreeNode()
   {
      // first add data reader
      DefaultMutableTreeNode readerTNode = new DefaultMutableTreeNode(this);
      readerTNode.add(new DefaultMutableTreeNode("Input File= "
                                                 + ((file != null) ? file.getPath() : "Undef")));
      return readerTNode;
   }

   @Override
   public boolean isOpen()
   {
      // Open means source is non-null; it is read under lock because close() clears it under lock.
      boolean open = false;
      synchronized (lock)
      {
         open = (source != null);
      }
      return open;
   }

   @Override
   public void open(BlockingQueue<DataPoint> dataQueue) throws ReaderException
   {
      if (isOpen()) return;

      prevTS = -1;
      // Truncated to whole milliseconds, e.g. 0.25 s gives 250 ms and anything below 0.001 s gives
      // 0.
      delayMS = (long) (delay * 1000);
      try
      {
         source = new RandomAccessFile(file, "r");
      }
      catch (FileNotFoundException fe)
      {
         // A missing file leaves the reader closed and is reported to the caller.
         throw new ReaderException(this, fe);
      }

      int dataBlockStartIndx = -1;
      int dataBlockStopIndx = -1;
      int currDataIndx = -1;
      DataBlock dataBlock = null;
      // Kept at least DATA_DELAY, since wait(0) in obsDelay would return only when close()
      // notifies the lock.
      long dataDelay = Math.max(DATA_DELAY, (long) (delay * 1000));
      boolean added = false;
      boolean waited = false;

      try
      {
         while (isOpen() == true)
         {
            // The index wraps, so the file is replayed endlessly. getNumDataPts re-runs
            // getMetaData on every point, which returns at once while the file's modification time
            // is unchanged.
            int indx = (currDataIndx + 1) % getNumDataPts();
            // get a new data block when we need it
            if ((dataBlock == null) || (dataBlockStartIndx == -1)
                || (dataBlockStopIndx == -1) || (indx < dataBlockStartIndx)
                || (indx > dataBlockStopIndx))
            {
               // find new block range
               dataBlockStartIndx = (indx / DATA_BLOCK_SIZE) * DATA_BLOCK_SIZE;
               // For example, index 2345 loads rows 2000..2999, clipped to 2499 when the file
               // holds 2500 points.
               dataBlockStopIndx = dataBlockStartIndx + DATA_BLOCK_SIZE - 1;
               if (dataBlockStopIndx >= getNumDataPts())
                  dataBlockStopIndx = getNumDataPts() - 1;
               // A null source means close() ran; continuing lets the loop condition end replay.
               if (source == null) continue;
               synchronized (lock)
               {
                  dataBlock = getDataBlock(dataBlockStartIndx, dataBlockStopIndx);
               }
            }
            int relIndx = indx - dataBlockStartIndx; // convert absolute index to
            // relative
            currDataIndx++;
            DataPoint pt = dataBlock.getPt(relIndx);
            if (!useSrcTimeStamp)
            {
               // The first point is stamped with wall-clock time shifted by GMT_OFFSET, and each
               // later one adds delayMS, e.g. 250 ms apart for a 0.25 s delay.
               if (prevTS == -1) prevTS = System.currentTimeMillis() + GMT_OFFSET;
               else
                  prevTS += delayMS;

               pt.setTime(prevTS);
            }
            added = false;
            waited = false;
            while ((isOpen() == true) && (added == false))
            {
               try
               {
                  // Each offer waits up to dataDelay; the loop retries until the point is accepted
                  // or the reader closes, so a full queue slows replay rather than dropping
                  // points.
                  added = dataQueue.offer(pt, dataDelay, TimeUnit.MILLISECONDS);
               }
               catch (InterruptedException ex)
               {
                  added = false;
               }
               if (added == false) waited = true;
               obsDelay(dataDelay);
            }

            if (waited == false) // a small delay to allow older data points to
               // be given out
               obsDelay(dataDelay);
         }
      }
      catch (Exception re)
      {
         throw new ReaderException(this, re);
      }
   }

   private void obsDelay(long dataDelay)
   {
      // a small delay to allow older data points to be given out
      synchronized (lock)
      {
         try
         {
            // Waiting on lock lets close()'s notifyAll end the pause early; an interrupt also just
            // ends the pause.
            lock.wait(dataDelay);
         }
         catch (InterruptedException e)
         {
         }
      }
   }

   /**
    * Parses the header and records where each data row starts. The file layout is described in the
    * class comment.
    */
   private synchronized void getMetaData() throws ReaderException
   {
      boolean closingRequired = false;
      ArrayList<String> strgVec;
      StringBuilder tmpStringBuffer = new StringBuilder();
      String strg;
      int numStreams;
      try
      {
         long modifiedTime = file.lastModified();
         // Parsing is skipped while the modification time matches the last successful parse;
         // lastModifiedTime is set only after everything succeeds, so a bad file is re-parsed on
         // every call.
         if (lastModifiedTime != null && lastModifiedTime.longValue() == modifiedTime) return;
         // A closed reader opens the file only for this parse and closes it in finally. An open
         // one is rewound, which moves the shared file pointer, so readers must seek before
         // reading.
         if (isOpen() == false)
         {
            source = new RandomAccessFile(file, "r");
            closingRequired = true;
         }
         else
            source.seek(0);
         // get description
         strgVec = readDelimStrgs(1, tmpStringBuffer);
         if (strgVec.size() != 1) throw new ReaderException(this,
               "Invalid data description");
         dataDesc = strgVec.get(0);

         // get time present flag
         strgVec = readDelimStrgs(1, tmpStringBuffer);
         if (strgVec.size() != 1) throw new ReaderException(this,
               "Invalid time present flag");
         strg = strgVec.get(0).trim();
         timePresent = false;
         if (strg.equalsIgnoreCase("TRUE")) timePresent = true;
         else
         {
            if (strg.equalsIgnoreCase("FALSE") == false) throw new ReaderException(
                  this, "Invalid time present flag");
         }

         // get number of streams
         strgVec = readDelimStrgs(1, tmpStringBuffer);
         if (strgVec.size() != 1) throw new ReaderException(this,
               "Invalid number of streams");
         strg = strgVec.get(0);
         // A non-numeric count throws NumberFormatException, which is not an IOException and
         // leaves this method unwrapped; getDataDescription and getDataStreams wrap any exception.
         numStreams = Integer.parseInt(strg);
         if (numStreams < 1) throw new ReaderException(this, "Number of streams< 1");
         if (numStreams > MAX_NUM_STREAMS) throw new ReaderException(this,
               "Number of streams > MAX_NUM_STREAMS");

         // create streams
         dataStreams = new ArrayList<DataStream>();
         for (int i = 0; i < numStreams; i++)
            dataStreams.add(new DataStream());

         // get number of data-points
         strgVec = readDelimStrgs(1, tmpStringBuffer);
         if (strgVec.size() != 1) throw new ReaderException(this,
               "Number of data points not found");
         strg = strgVec.get(0);
         numDataPts = Integer.parseInt(strg);
         if (numDataPts < 1) throw new ReaderException(this,
               "Number of data points< 1");

         // retrieve names of streams
         strgVec = readDelimStrgs(((timePresent == true) ? 1 : 0) + numStreams,
                                  tmpStringBuffer);
         // Each header line must have exactly timePresent + numStreams fields. With a time column,
         // its entry comes first, so stream i reads entry i + 1.
         if (strgVec.size() != ((timePresent == true) ? 1 : 0) + numStreams)
            throw new ReaderException(this, "Error reading stream names");
         for (int i = 0; i < dataStreams.size(); i++)
            dataStreams.get(i).setName(strgVec.get(((timePresent == true) ? 1 : 0) + i));

         // retrieve unit of streams
         strgVec = readDelimStrgs(((timePresent == true) ? 1 : 0) + numStreams,
                                  tmpStringBuffer);
         if (strgVec.size() != ((timePresent == true) ? 1 : 0) + numStreams)
            throw new ReaderException(this, "Error reading stream units");
         if (timePresent == true)
         {
            // since the time units needs to be converted into an absolute
            // time, we need to create time formatter
            try
            {
               // The time column's unit names the formatter, which must be a GMTTranslator because
               // getGMTTime casts to it.
               timeFormatter = EncodingFormatter.newInstance(strgVec.get(0).toUpperCase());
               if (!(timeFormatter instanceof GMTTranslator))
                  throw new Exception();
            }
            catch (Exception ex)
            {
               throw new ReaderException(this, "Time format not supported : "
                                               + strgVec.get(0).toUpperCase());
            }
         }
         else
         {
            // since the time track is not present but in order to regenerate
            // the
            // same, we always store time was absolute in sec
            try
            {
               // Without a time column, row numbers are the times and go through the ABS_SEC
               // formatter.
               timeFormatter = EncodingFormatter.newInstance("ABS_SEC");
               if (!(timeFormatter instanceof GMTTranslator))
                  throw new Exception();
            }
            catch (Exception ex)
            {
               throw new ReaderException(this, "Unable to set up default ABS_SEC time track");
            }
         }
         for (int i = 0; i < dataStreams.size(); i++)
            dataStreams.get(i).setUnit(strgVec.get(((timePresent == true) ? 1 : 0) + i));

         // retrieve descriptions of streams as given in the file
         strgVec = readDelimStrgs(((timePresent == true) ? 1 : 0) + numStreams,
                                  tmpStringBuffer);
         if (strgVec.size() != ((timePresent == true) ? 1 : 0) + numStreams)
            throw new ReaderException(this, "Error reading stream descriptions");
         for (int i = 0; i < dataStreams.size(); i++)
            dataStreams.get(i).setDescription(strgVec.get(((timePresent == true) ? 1 : 0) + i));

         // assume that the data-type of all the streams is a double
         for (int i = 0; i < dataStreams.size(); i++)
            dataStreams.get(i).setDataType(Double.class);
         // now collect offset positions for each data point in the dataset
         // so that it will be quicker to read the dataset afterwards
         dataPtOffsets = new long[numDataPts];
         // dataPtOffsets[i] is the byte position where data row i starts, so getDataBlock can seek
         // straight to any row.
         dataPtOffsets[0] = source.getFilePointer();
         startTime = null;
         stopTime = null;
         if (timePresent == false)
         {
            // given that the time track is absent then we just need to
            // retrieve the start time and stop time
            startTime = getGMTTime("0");
            // Without a time column, start and stop are rows 0 and numDataPts - 1.
            stopTime = getGMTTime("" + (numDataPts - 1));
         }
         int expectedDelimStrgs = ((timePresent == true) ? 1 : 0) + numStreams;
         // READ EACH LINE
         for (int i = 0; i < numDataPts; i++)
         {
            strgVec = readDelimStrgs(expectedDelimStrgs, tmpStringBuffer);
            // Only an empty row is rejected; a row with fewer fields passes this check.
            if (((strgVec.size() != expectedDelimStrgs)) && strgVec.isEmpty())
               throw new ReaderException(this, "Empty line found: " + i);
            if (i < numDataPts - 1)
               dataPtOffsets[i + 1] = source.getFilePointer();

            // With a time column, start and stop come from the first field of the first and last
            // rows.
            if (startTime == null && i == 0)
               startTime = getGMTTime(strgVec.get(0).trim());
            else if (stopTime == null && i == numDataPts - 1)
               stopTime = getGMTTime(strgVec.get(0).trim());
         }
         lastModifiedTime = modifiedTime;
      }
      catch (IOException ioe)
      {
         throw new ReaderException(this, ioe);
      }
      finally
      {
         if (closingRequired) close();
      }
   }

   /**
    * Returns the description of this data set. A brief description about
    * particular data set might be added in the input csv file by the supplier of
    * that data.
    */
   @Override
   public String getDataDescription() throws ReaderException
   {
      try
      {
         getMetaData();
      }
      catch (Exception ex)
      {
         throw new ReaderException(this, "Unable to retrieve description", ex);
      }
      return dataDesc;
   }

   /**
    * Returns all the available streams in this dataset.
    */
   @Override
   public ArrayList<DataStream> getDataStreams() throws ReaderException
   {
      try
      {
         getMetaData();
      }
      catch (Exception ex)
      {
         throw new ReaderException(this,
               "Unable to retrieve data stream information", ex);
      }
      return dataStreams;
   }

   private int getNumDataPts() throws Exception
   {
      getMetaData();
      return numDataPts;
   }

   /**
    * Reads rows startIndx..stopIndx inclusive, e.g. 0..999 gives 1000 points; both must lie within
    * 0..numDataPts - 1.
    */
   public DataBlock getDataBlock(int startIndx, int stopIndx)
         throws ReaderException
   {
      try
      {
         DataPoint dataPt;
         String strg;

         getMetaData();

         ArrayList<DataStream> selStreams = getSelectedStreams();
         StringBuilder tmpStrBuffer = new StringBuilder();
         if (selStreams == null) throw new ReaderException(this,
               "No data stream has been bound");
         ArrayList<String> strgVec = null;
         // allocate the space
         DataBlock dataBlock = new DataBlock(stopIndx - startIndx + 1);
         // find offset for starting point in data block
         source.seek(dataPtOffsets[startIndx]);
         // READ EACH LINE AND STORE THE POINTS IN THE DATA BLOCK
         int numDelimStringsExpected = ((timePresent == true) ? 1 : 0) + dataStreams.size();
         int j = 0;
         for (int i = startIndx; i <= stopIndx; i++)
         {
            strgVec = readDelimStrgs(numDelimStringsExpected, tmpStrBuffer);

            if (((strgVec.size() != numDelimStringsExpected)) && strgVec.isEmpty())
               throw new ReaderException(this, "Empty line: " + (i + 1)
                                               + "' in the file");

            // Values are stored by position among the selected streams, not by file column.
            dataPt = new DataPoint(selStreams.size());
            strg = "";
            try
            {
               if (timePresent == true)
               {
                  strg = strgVec.get(0);
                  dataPt.setTime(getGMTTime(strg));
               }
               else
               {
                  // assume the time from the row number
                  dataPt.setTime(getGMTTime("" + i));
               }
            }
            catch (ReaderException t)
            {
               throw new ReaderException(this, "Invalid time '" + strg
                                               + "' at row '" + (i + 1) + "' in the file", t);
            }
            for (j = 0; j < selStreams.size(); j++)
            {
               // The file column is the stream's position in dataStreams, shifted by one when a
               // time column is present.
               int col = ((timePresent == true) ? 1 : 0) + dataStreams.indexOf(selStreams.get(j));
               // A field missing from a short row leaves that value unset.
               if (col >= strgVec.size()) continue;
               strg = strgVec.get(col);
               try
               {
                  // An unparsable value, including the single space stored for an empty field,
                  // leaves that value unset.
                  dataPt.setVal(new Double(strg), j);
               }
               catch (NumberFormatException e)
               {
               }
            }
            dataBlock.addPt(dataPt);
         }
         return dataBlock;
      }
      catch (IOException ioe)
      {
         throw new ReaderException(this, ioe);
      }
      catch (SDKException ioe)
      {
         throw new ReaderException(this, ioe);
      }
   }

   /**
    * Reads one line and returns up to "maxNumStrgs" of the strings between
    * commas in an array list.
    */
   private ArrayList<String> readDelimStrgs(int maxNumStrgs, StringBuilder delimStrgBuff) throws IOException
   {
      boolean delimited = false;
      boolean quoted = false;
      boolean escaped = false;

      // Starting ch as '\n' makes prevCh an end-of-line char on the first read, so a leading '\n'
      // (the second half of "\r\n" left by the previous call) or a blank line is consumed without
      // producing a field or ending the read.
      char ch = '\n';
      char prevNonBlankStrgDelim = '\n';
      int inByte = 0;
      String delimStrg = "";
      // make sure that the array list has an initial capacity
      ArrayList<String> delimStrgs = new ArrayList<String>(maxNumStrgs);

      if (maxNumStrgs == 0) throw new IllegalArgumentException(
            "Num strings to read should be greater than 0");
      while (inByte != -1)
      {
         char prevCh = ch;
         inByte = source.read();
         if (inByte != -1)
         {
            ch = (char) inByte;
            delimited = ch == ',' || endOfLineChar(ch);
            // A double quote only toggles quoted mode and is never stored; while quoted, commas
            // and line ends are kept as text.
            if (!escaped && ch == '"')
            {
               quoted = !quoted;
               continue;
            }
         }
         else
            delimited = true;

         // at this point, ch is a normal token/separator
         if (delimStrgs.size() < maxNumStrgs) // only add up to the desired
            // number
         {
            // Fields past maxNumStrgs are still read to the end of the line but dropped, so the
            // file pointer always ends at the next row.
            if (delimited && !quoted && !(escaped && ch == ',')) // comma or end of line when not in quoted
               // block
            {
               delimStrg = delimStrgBuff.toString();
               // An empty field between commas or before the line end is stored as a single space
               // so it still counts toward the field total; an empty line yields no fields at all.
               if (delimStrg.equals("") && inByte != -1 &&
                   (ch == ',' || endOfLine(ch, prevCh)))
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
            else if (!escaped && ch == '\\') // escape character
               escaped = true;
            else if (escaped && prevCh == '\\') // escaped sequence
            {
               // Only these escapes are recognised; a backslash followed by any other character
               // adds nothing.
               delimStrgBuff.append(ch == ',' ? "," :
                                    ch == 'r' ? "\r" :
                                    ch == 'f' ? "\f" :
                                    ch == 'n' ? "\n" :
                                    ch == '"' ? "\"" :
                                    ch == '\\' ? "\\" :
                                    "");
               escaped = false;
            }
            else
            // normal character
               delimStrgBuff.append(ch);
         }

         // Stops at the first line terminator that follows a non-terminator; any further
         // terminators stay in the file and the next call skips them as described above.
         if (endOfLine(ch, prevCh)) // we stop only at the end to prevent
            // leaving dangling tokens in the buffer
            break;
      }
      return delimStrgs;
   }

   private boolean endOfLine(char c, char p)
   {
      return endOfLineChar(c) && !endOfLineChar(p);
   }

   private boolean endOfLineChar(char c)
   {
      return c == '\r' || c == '\n' || c == '\f';
   }

   @Override
   public void close() throws ReaderException
   {
      if (isOpen() == false) return;
      if (source != null)
         synchronized (lock)
         {
            try
            {
               source.close();
               // Clearing source ends the replay loop in open, and notifyAll wakes a pending
               // obsDelay.
               source = null;
               lock.notifyAll();
            }
            catch (IOException ioe)
            {
               throw new ReaderException(this, "Unable to close", ioe);
            }
         }
      synchronized (this)
      {
         try
         {
            notifyAll();
         }
         catch (IllegalMonitorStateException e)
         {
         }
      }
   }

   /**
    * Checks for parameter initialization. In particular data file must be set
    * and respective file should exist.
    */
   @Override
   public void verify() throws VerifyException
   {
      // All problems are collected and reported together in one VerifyException.
      ManagerException me = new ManagerException(this);
      try
      {
         super.verify();
      }
      catch (VerifyException t)
      {
         me.addException(t);
      }

      if ((file == null) || (file.exists() == false))
         me.addException(new FileNotFoundException("File" + ((file != null) ? file.getPath() : "")
                                                   + " doesn't exist\n"));

      if ((Double.isNaN(delay)) || (Double.isInfinite(delay)) || (delay <= 0))
         me.addException(new PluginConfigurationException(this,
               "Invalid delay value"));

      if (me.isExceptionRaised())
         throw new VerifyException(this, me);
   }

   @Override
   public void dataFolderChanged(File dir)
   {
      // check if able to resolve source file
      if (file == null || file.exists())
         return;

      // Searched only when the file is missing; the old path is kept if no match is found.
      File f = UserToolkit.searchFile(file, dir);
      if (f != null) file = f;
   }

   /**
    * Offset of the default time zone from GMT in ms, e.g. about 3,600,000 for one hour ahead. It
    * is computed once when the class loads, so later zone or daylight-saving changes are not
    * reflected.
    */
   private static long determineGMTOffset()
   {
      Date dt = new Date();
      long time = dt.getTime();
      SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      sd.setTimeZone(TimeZone.getDefault());
      SimpleDateFormat sdGMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      sdGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
      try
      {
         sd.format(dt);
         dt = sdGMT.parse(sd.format(dt));
      }
      catch (ParseException pe)
      {
         throw new AssertionError(pe);
      }
      long gmtTime = dt.getTime();
      return gmtTime - time;
   }

   private long getGMTTime(String timeString) throws ReaderException
   {
      // the time string is handled in two different ways, based on:
      // 1) whether it can be parsed into a Double;
      // 2) if not, whether the time formatter can parse it.

      Long gmt;
      try
      {
         // Numeric strings go straight to toGMT; anything else is parsed by the formatter first. A
         // null result from either path is a ReaderException.
         Double d = Double.parseDouble(timeString);
         gmt = ((GMTTranslator) timeFormatter).toGMT(d);
         if (gmt == null) // time parsed, but unable to map to absolute time
            throw new ReaderException(this, "Invalid timestamp : "
                                            + timeString);
      }
      catch (NumberFormatException ex)
      {
         // the time formatter was checked to be a GMTTranslator when it was
         // set up
         gmt = ((GMTTranslator) timeFormatter).toGMT(timeFormatter.parse(timeString));
         if (gmt == null)
            throw new ReaderException(this, "Invalid timestamp : "
                                            + timeString);
      }
      return gmt;
   }
}
