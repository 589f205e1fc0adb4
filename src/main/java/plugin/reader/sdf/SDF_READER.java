/*
 * Reads a binary sensor data file, laid out as a fixed header followed by column-major double
 * values, and exposes it as an offline data reader. getMetaData parses the header once per file
 * modification time, filling the stream list, point count, description and start and stop times.
 * Each public getter calls it first, so callers never need a separate parse step. getDataBlock
 * then seeks directly to the requested rows of the time column, if present, and of each selected
 * stream. The optional first column holds GMT-convertible times; without it, row indices are
 * passed through an ABS_SEC formatter instead.
 */
package plugin.reader.sdf;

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
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.ReaderException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class SDF_READER extends OfflineDataReader implements DataFolderListener {
	
    /**
     * Bytes per stored value; each value is read with readDouble, so row r of a column sits r*8
     * bytes into it.
     */
    private static final int DATA_LENGTH= 8;
    /**
     * Upper bound on the stream count read from the header, checked before any per-stream reading.
     */
    private static final int MAX_NUM_STREAMS= 40000;
	
	// Configuration names
    private static final String[] CONFIG_NAMES= {"Input File Path"};
    
    // Configuration types
    private static final Class<?>[] CONFIG_TYPES= {File.class};
    
    // For converting GMT time tracks, which are read from sensor data file
    // (SDF formatted) in native units, to GMT times
    private transient EncodingFormatter timeFormatter= null;
    
    private File file;
    
    /**
     * Null whenever the reader is closed; isOpen tests exactly this.
     */
    private transient RandomAccessFile source;
    
    /**
     * Rows per column, shared by every stream and by the time column.
     */
    private transient int numDataPts;
    
    private transient boolean timePresent;
    
    private transient int dataDescSize;
    
    private transient int maxStreamNameSize;
    
    private transient int maxStreamUnitSize;
    
    private transient int maxStreamDescSize;
    
    /**
     * Byte position right after the header strings, where the first column begins (the time column
     * when present).
     */
    private transient long dataPointOffset;
    
    private transient ArrayList<DataStream> dataStreams;
    
    private transient String dataDesc;
    
    private transient Long startTime;
    
    private transient Long stopTime;
    
    /**
     * Modification time of the file when the header was last parsed; null forces the next
     * getMetaData to parse again.
     */
    private transient Long lastModifiedTime;
    
    public SDF_READER() {super.setName("SDF");}
    
    public void setFile(File fileIn) {
    	
    	file= fileIn;
    }
    
    public File getFile() {return file;}
    
    public String getDescription() {
    	
    	String readerDesc= "Reads data from a sensor data file (SDF) binary file. " +
    	" The SDF file must be in the format specified for this reader.";
    	readerDesc += ";  Filepath= " + (file!=null? file.getPath() : "Undef");
    	return readerDesc;
    }
    
    public ArrayList<String> getConfigNames()
    
    {return (new ArrayList<String>(Arrays.asList(CONFIG_NAMES)));}
    
    public ArrayList<Class<?>> getConfigTypes() {
    	
    	return (new ArrayList<Class<?>>(Arrays.asList(CONFIG_TYPES)));
    }
    
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
    	
    	if (configs.size() != CONFIG_NAMES.length) {
    
    		throw new PluginConfigurationException(this,"Invalid configurations"+
    		"\nPlease ensure you provide value for all '"+CONFIG_NAMES.length+"' parameters");
    	}
    	
    	int indx=0;
    	File fileTmp = (File)(configs.get(indx++));
    	super.setConfigs(configs);
    	// Switching to a different file clears the cached modification time, so the new file's
    	// header is parsed even if both files share a timestamp.
    	if((file != null) && (!file.equals(fileTmp))) lastModifiedTime=null;
    	this.file = fileTmp;
    	
    
    }
    
    public ArrayList<Object> getConfigs() {
    	
    	ArrayList<Object> configs = new ArrayList<Object>();
    	
    	// A placeholder File is stored in the field when none is set, so the returned list always
    	// holds one non-null entry.
    	if (file == null) file = new File("");
    	configs.add(file);
    	
    	return configs;
    }
    
    public MutableTreeNode getMutableTreeNode() {
    	
    	DefaultMutableTreeNode readerTNode = new DefaultMutableTreeNode(this);
    	
    	readerTNode.add(new DefaultMutableTreeNode("Input File= "+(file!=null? file.getPath():"Undef")));
    	
    	return readerTNode;
    }
    
    public boolean isOpen() {return (source != null);}
    
    public void open() throws ReaderException {
    	
    	// The superclass open runs on every call, even when the file is already open; only the
    	// RandomAccessFile creation is skipped then.
    	super.open();
    	if(isOpen()) return;    	
    	try {
    		// The file is opened read-only, and a missing file surfaces as a ReaderException
    		// carrying the original cause.
    		source = new RandomAccessFile(file,"r");
		}
    	catch (FileNotFoundException fe) {
    		
    		throw new ReaderException(this,"File not found",fe);
		}
    }
    
    /**
     * Synchronized because it both seeks the shared source and rewrites the cached fields that the
     * getters return.
     */
    private synchronized void getMetaData() throws ReaderException {    	    	
    	
    	boolean closingRequired= false;
    	try {
	    	long modifiedTime = file.lastModified();
	    	
	    	// Skip re-reading the header when the file hasn't changed since the last read
	    	if((lastModifiedTime!=null) &&
	    			(lastModifiedTime.longValue()==modifiedTime)) return;

	    	// If this method opens the file itself, the finally block closes it again; an already
	    	// open reader stays open and is rewound to byte 0.
	    	if (!isOpen()) {
	    		
	    		open(); // May throw a ReaderException
	    		closingRequired = true;
	    	}
	    	else source.seek(0);
	    	
	    	// The header is seven big-endian ints in this order: stream count, point count, time
	    	// flag, description size, then the fixed byte widths of each name, unit and
	    	// description field.
	    	int numStreams = source.readInt();
	    	if(numStreams<1) 
	    	{throw new ReaderException(this,"Number of streams< 1");}
	    	if(numStreams>MAX_NUM_STREAMS) 
	        {throw new ReaderException(this,
	        		"Number of streams> MAX_NUM_STREAMS");}
	    	numDataPts = source.readInt();
	    	if(numDataPts<1) 
	    	{throw new ReaderException(this,"Number of data points< 1");}
	    	int tmpInt=source.readInt();
	    	timePresent= false;
	    	if(tmpInt==1) timePresent= true;
	    	else if(tmpInt!=0)
	    	{throw new ReaderException(this,"Invalid time present flag");}
	    	// Negative sizes are clamped to zero so the byte arrays below can be allocated; only
	    	// the name width must be at least 1.
	    	dataDescSize = Math.max(0,source.readInt());
	    	maxStreamNameSize= Math.max(0,source.readInt());
	    	if(maxStreamNameSize<1) 
	    	{throw new ReaderException(this,"Stream name size< 1");}
	    	maxStreamUnitSize= Math.max(0,source.readInt());
	    	
	    	maxStreamDescSize= Math.max(0,source.readInt());
	    	
	    	// Each size is compared on its own with the bytes left after the header, which stops a
	    	// corrupt size from causing a huge allocation.
	    	long remainingBytes= source.length() - source.getFilePointer();
	    	if(dataDescSize>remainingBytes)
	    	{throw new ReaderException(this,"Data description size exceeds file length");}
	    	if(maxStreamNameSize>remainingBytes)
	    	{throw new ReaderException(this,"Stream name size exceeds file length");}
	    	if(maxStreamUnitSize>remainingBytes)
	    	{throw new ReaderException(this,"Stream unit size exceeds file length");}
	    	if(maxStreamDescSize>remainingBytes)
	    	{throw new ReaderException(this,"Stream description size exceeds file length");}
	    	
	    	byte[] dataDescBytes = new byte[dataDescSize];
	    	
	    	// read may return fewer bytes than asked, or -1 at end of file; only the bytes
	    	// actually read are decoded, and a non-positive count leaves dataDesc at its previous
	    	// value.
	    	int numReadBytes= source.read(dataDescBytes); 
	    	if (numReadBytes > 0) {
	    	
	    		dataDesc= new String(dataDescBytes,0,numReadBytes,"UTF-8").trim();
	    	}
	    	dataStreams= new ArrayList<DataStream>();
	    	
	    	byte[] streamNameBytes= new byte[maxStreamNameSize];
	    	// There is one fixed-width name slot per column. When a time column exists, its name
	    	// comes first and is read only to advance the file position, so stream i is stored at
	    	// list index i-1.
	    	for(int i=0;i<(timePresent?1:0)+numStreams;i++) {
	    	
	    		Arrays.fill(streamNameBytes,(byte)'\0');
	    		numReadBytes= source.read(streamNameBytes);
	    		String streamName= "";
	    		if (numReadBytes > 0) {
	    			
	        		streamName= new String(streamNameBytes,0, numReadBytes,"UTF-8").trim();
	        	}
	        	
	       	// A name that is blank after trimming is rejected, including the time column's name.
	       	if(streamName.equals(""))
	        	{throw new ReaderException(this,"Stream name length< 1");}
	        	if(i==0 && timePresent);
	        	else {
	        		dataStreams.add(new DataStream());
	        		dataStreams.get(i-(timePresent?1:0)).setName(streamName);
	        	}
	        }
	        byte[] streamUnitBytes= new byte[maxStreamUnitSize];
	        // The loop bound uses dataStreams.size(), which equals numStreams here because every
	        // non-time name produced one stream.
	        for(int i=0;i<(timePresent?1:0)+dataStreams.size();i++) {
	        
	        	Arrays.fill(streamUnitBytes,(byte)'\0');
	        	numReadBytes = source.read(streamUnitBytes);
	        	String streamUnit= "";
	        	if (numReadBytes > 0) {
	        	
	        		streamUnit= new String(streamUnitBytes,0,numReadBytes,"UTF-8").trim();
	        	}
	        	// Blank units become ND.
	        	if (streamUnit.equals("")) streamUnit= "ND";
	        	// Need to ensure that time unit maps to valid EncodingFormatter
	        	if(i==0){
	        		// The time column's unit selects the formatter after upper-casing, e.g.
	        		// abs_sec becomes ABS_SEC. Anything that is not a GMTTranslator is rejected,
	        		// because getGMTTime casts to that type.
	        		if (timePresent) {
	        			try
	        			{timeFormatter= EncodingFormatter.newInstance(
	        	        // Assumes timestamp in first column of SDF file is GMT	
	        			streamUnit.toUpperCase());
	        			if (!(timeFormatter instanceof GMTTranslator))
	        			{throw new Exception();}
	        			}
	        			catch (Exception ex)
	        			{throw new ReaderException(this, 
	        					"Time format not supported : " + streamUnit.toUpperCase());}
	        		}
	        		else {
	        			// Even without a time column a formatter is required, because row indices
	        			// become times through it.
	        			try
	        			{
	        			// Set the EncodingFormatter accordingly
	        			timeFormatter= EncodingFormatter.newInstance(
	        	        // Use seconds as time track unit
	        			"ABS_SEC");
	        			if (!(timeFormatter instanceof GMTTranslator))
	        			{throw new Exception();}
	        			}
	        			catch (Exception ex)
	        			{throw new ReaderException(this, "Unable to set up time track");}
	        		}        		
	        	}
	        	// With no time column, column 0 is a stream, so its unit is stored as well.
	        	if (i > 0 || !timePresent)
	        	{dataStreams.get(i-(timePresent?1:0)).setUnit(streamUnit);}
	        }
	        byte[] streamDescBytes= new byte[maxStreamDescSize];
	        // Descriptions follow the same slot order, and blank ones become ND.
	        for(int i=0;i<(timePresent?1:0)+dataStreams.size();i++) {
	        	
	        	Arrays.fill(streamDescBytes,(byte)'\0');
	        	numReadBytes = source.read(streamDescBytes);
	        	String streamDesc= "";
	        	if (numReadBytes > 0) {
	        
	        		streamDesc= new String(streamDescBytes,0,numReadBytes,"UTF-8").trim();
	        	}
	        	if (streamDesc.equals("")) streamDesc= "ND";
	            if(i==0 && timePresent);
	        	else
	        	{dataStreams.get(i-(timePresent?1:0)).setDescription(streamDesc);}
	        }
	
	    	// Here, using DOUBLE precision as data type for all streams
	    	for(int i=0; i< dataStreams.size(); i++)
	    	{dataStreams.get(i).setDataType(Double.class);}
	    	
	    	// After the three string tables, the pointer sits at the first value, which
	    	// getDataBlock uses as the base of every seek.
	    	dataPointOffset= source.getFilePointer();
	    	
	    	// Without a time column, rows 0 and numDataPts-1 give the start and stop. With one,
	    	// the first and last doubles of the time column do; e.g. 100 points put the last time
	    	// at dataPointOffset+792.
	    	if (!timePresent)
	    	{startTime= getGMTTime(new Double(0));
	    	stopTime= getGMTTime(new Double(numDataPts-1));}
	        else {
	        	source.seek(dataPointOffset);
	        	startTime = getGMTTime(new Double(source.readDouble()));
	        	// Take handle to last data point in time track
	        	source.seek(dataPointOffset+(numDataPts-1)*DATA_LENGTH);
	        	stopTime = getGMTTime(new Double(source.readDouble()));
	        }
	        // This is recorded only after a full successful parse, so any failure leaves it
	        // unequal to the file's time and the next call parses again.
	        lastModifiedTime= new Long(modifiedTime);
    	}

    	catch(IOException ioe) {
    	
    		throw new ReaderException(this,ioe);
    	}
    	finally {
    	
    		// Close errors are swallowed so they do not replace the parse result or its exception.
    		if (closingRequired)
    			try {close();}catch (ReaderException e) {}
    	}    	
    }
    
    public String getDataDescription() throws ReaderException {
    	
    	getMetaData();
    	return dataDesc;
    }
    
    public ArrayList<DataStream> getDataStreams() throws ReaderException {
    	
    	getMetaData();
    	return dataStreams;
    }
    
    public int getNumDataPts() throws ReaderException {

    	getMetaData();
    	return numDataPts;
    }
    
    public Long getStartTime() throws ReaderException {

    	getMetaData();
    	return startTime;
    }
    
    public Long getStopTime() throws ReaderException {

    	getMetaData();
    	return stopTime;
    }
    
    public DataBlock getDataBlock(int startIndx, int stopIndx)
    	throws ReaderException {
    	
    	try {
    	
	    	getMetaData();
	    	ArrayList<DataStream> selStreams = getSelectedStreams();
	    	if(selStreams==null) {
	    		throw new ReaderException(this,"No data stream has been bound");
	    	}
	    	
	    	// The block holds stopIndx-startIndx+1 points, with both indices inclusive; e.g. 10 to
	    	// 19 gives 10 points.
	    	DataBlock dataBlock = new DataBlock(stopIndx-startIndx+1);
	    	int i;
	    	// Points are created first with their times, then each selected stream fills its value
	    	// slot in a second pass.
	    	if (timePresent) {
	    		// The time column is column 0, so row startIndx lies startIndx*8 bytes past
	    		// dataPointOffset.
	    		source.seek(dataPointOffset+startIndx*DATA_LENGTH);
	    		for(i=0;i<stopIndx-startIndx+1;i++) {
	    		
	    			DataPoint dataPt = new DataPoint(selStreams.size());
	    			try {dataPt.setTime(getGMTTime(source.readDouble()));}
	    			catch(Throwable t) {
	    			
	    				throw new ReaderException(this,"Invalid time at index "+(startIndx+i));
	    			}
	    			dataBlock.addPt(dataPt);
	    		}
	    	}
	    	else {
	    		// Without a time column, the row index itself is the native time.
	    		for(i=startIndx;i<=stopIndx;i++) {
	    		
	    			DataPoint dataPt = new DataPoint(selStreams.size());
	    			dataPt.setTime(getGMTTime(new Double(i)));
	    			dataBlock.addPt(dataPt);
	    		}
	    	}
	    	
	    	for(int j=0;j<selStreams.size();j++) {
	    		
	    		// A stream's column is its position in dataStreams, plus one when a time column
	    		// precedes it. E.g. 100 points, a time column, stream index 2 and startIndx 10
	    		// seek to dataPointOffset+100*8*3+10*8, that is dataPointOffset+2480.
	    		source.seek(
	    			dataPointOffset +
	    			(long) numDataPts*DATA_LENGTH*((timePresent?1:0) + 
	    			dataStreams.indexOf(selStreams.get(j))) +
	    			startIndx*DATA_LENGTH
	    		);
	    		for(i=0; i<stopIndx-startIndx+1; i++) {
	    			
	    			DataPoint dataPt = dataBlock.getPt(i);
	    			try {
	    			        // Value slot j follows the order of the selected streams, not their
	    			        // order in the file.
	    			        dataPt.setVal(source.readDouble(),j);
	    			}
	    			catch(Throwable t) {
	    			
	    				throw new ReaderException(this,"Invalid stream value at index "+(startIndx+i));
	    			}
	    		}
	    	}
	    	return dataBlock;
    	}
    	catch(IOException ioe) {
    		
    		throw new ReaderException(this,"Unable to retrieve data block",ioe);
    	}
    	catch(SDKException se) {
    		
    		throw new ReaderException(this,"Unable to retrieve data block",se);
    	}
    }
    
    public void close() throws ReaderException {

    	// Failures from the superclass close and from closing the file are collected, so both
    	// closes are attempted before one ReaderException reports them.
    	ManagerException me = new ManagerException(this);
    	
    	if(!isOpen()) return;
    	try {super.close();}
    	catch(ReaderException re) {me.addException(re);}
    	// source becomes null only after a successful close; if close throws, isOpen still reports
    	// true.
    	try {source.close();source=null;}
    	catch(IOException ioe) {me.addException(ioe);}
    	if(me.isExceptionRaised()) {
    		
    		throw new ReaderException(this,"Unable to close reader",me);
    	}
    }

	public void verify() throws VerifyException {
		
		ManagerException me = new ManagerException(this);
		
		// The superclass failures and a missing file are gathered into one VerifyException.
		try {super.verify();}
		catch(VerifyException t) {me.addException(t);}
		
		if(file==null || !file.exists())
			me.addException(new FileNotFoundException(
					"File "+(file!=null? file.getPath() : "Undef")+" doesn't exist\n"));
		if(me.isExceptionRaised())
			throw new VerifyException(this,me);
	}
	
	public void dataFolderChanged(File dir) {
		
		// Only a file that is set but no longer exists is searched for in the new folder; when the
		// search returns null, the old path is kept.
		if(file == null || file.exists()) return;
		File f = UserToolkit.searchFile(file,dir);
		if(f!=null) file=f;
	}
	
	/**
	 * Returns GMT count at current native time value
	 * given by 'value'. 
	 * @param value  Current native time value 
	 * @return  GMT count at that time.
	 */
	private long getGMTTime(double value)
	{return ((GMTTranslator)timeFormatter).toGMT(value);}
}
