package plugin.reader.txt;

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

public class TXT_READER extends OfflineDataReader implements DataFolderListener
{


	private final static int	MAX_NUM_STREAMS			= 40000;
    private static final String[] CONFIG_NAMES = new String[] { "Input File Path" };
    private static final Class<?>[] CONFIG_TYPES = new Class<?>[] { File.class };

	// Input data file
    private File		file;

    private transient EncodingFormatter timeFormatter = null;

	// Reader specific objects:
	private transient RandomAccessFile	source;
	/**
	 * These transient fields are rebuilt from the file by getMetaData and are not kept when the
	 * reader is serialized.
	 */
	private transient String			dataDesc;

	// true if time track exists
	private transient boolean			timePresent;
	// Data stream for given timestamp
	private transient ArrayList<DataStream>			dataStreams;
	// Total number of data points
	private transient int						numDataPts;
	// Offsets used to quickly get to the appropriate data point
	private transient long[]					dataPtOffsets;
	// Start time
	private transient Long			startTime;
	// Stop time
	private transient Long			stopTime;
	// last modification time of the file when the metadata was read
	private transient Long              lastModifiedTime;

	public TXT_READER()
	{
		super.setName( "TXT" );
	}

	public void setFile( File fileIn )
	{
	    file = fileIn;
	}

	public File getFile()
	{
	    return file;
	}

	public String getDescription()
	{
	    String readerDesc = "Reads data from a tab delimited (.txt) text file.  The file format is similar to the one required for CSV files. The difference is that txt files are tab delimited and not comma delimited.";
        readerDesc += ";  Filepath= " + (file != null ? file.getPath() : "Undef");
		return readerDesc;
	}

	//*************************************************************************************************
	// PlugInConfigurable methods
	//*************************************************************************************************
    /** Retrieve the descriptions for the configuration items.
     *
     * @return ArrayList<String> with the descriptions
     */
    public ArrayList<String> getConfigNames()
    {
        return new ArrayList<String>( Arrays.asList( CONFIG_NAMES ));
    }

    /** Retrieve the return types for the configuration items
     *
     * @return ArrayList<Class<?>> with class specification for the configuration items
     */
    public ArrayList<Class<?>> getConfigTypes()
    {
        return new ArrayList<Class<?>>( Arrays.asList( CONFIG_TYPES ));
    }

    /** Set the values of the configuration parameters
     * It validates the configurations and throw if there is an issue.
     *
     * @param configs ArrayList<Object> of configuration values
     */
    public void setConfigs( ArrayList<Object> configs )
        throws PluginConfigurationException
    {
        if ( configs.size() != CONFIG_NAMES.length )
        {
            // throw an exception with appropriate messages indicating which configuration value is not valid
            throw ( new PluginConfigurationException( this, "Please ensure you provide value for all '" + CONFIG_NAMES.length + "' parameters" ));
        }

        int indx = 0;
        File fileTmp = (File)configs.get( indx++ );

        super.setConfigs( configs );
        // Switching to a different file clears the cached modification time, so the metadata is
        // reread even if both files share a timestamp.
        if (file != null && !file.equals(fileTmp))
        {
            lastModifiedTime = null;
        }
        file = fileTmp;
    }

    /** Retrieve the values for the configuration items.
     *
     * @return ArrayList<Object> of configuration values.
     */
    public ArrayList<Object> getConfigs()
    {
        ArrayList<Object> configs = new ArrayList<Object>();

        // A null file is replaced in the field itself, so the returned list always holds one entry
        // for the single configuration name.
        if ( file == null )
        {
            file = new File( "" );
        }

        configs.add( file );

        return configs;
    }

	public MutableTreeNode getMutableTreeNode()
	{
	    DefaultMutableTreeNode readerTNode = new DefaultMutableTreeNode(this);
	    readerTNode.add(new DefaultMutableTreeNode("Input File= " + (file != null ? file.getPath() : "Undef")));
	    
	    return readerTNode;
	}

	public boolean isOpen()
	{
		return source != null;
	}

	public void open() throws ReaderException
	{
		// Call parent to open streams
		super.open();

		// If the reader is already open nothing needs to be done
		if ( isOpen() )
		{
			// super.open() runs before this check, so the parent's streams are opened even when
			// the file is already open.
			return;
		}

		// Open Random File Access
		try
		{
			source = new RandomAccessFile( file, "r" );
		}
		catch ( FileNotFoundException fe )
		{
			throw new ReaderException( this,  "File not found", fe );
		}
	}
	/**
	 * Parses the seven header lines and records where every data line starts. The results are
	 * cached against the file's modification time, so the file is rescanned only after it changes
	 * or after setConfigs points at another file. lastModifiedTime is set only after a full
	 * successful scan, so a failed scan is retried on the next call.
	 */
	private synchronized void getMetaData() throws ReaderException
	{
	    boolean closingRequired = false;
        StringBuilder tmpStringBuffer = new StringBuilder(); // This object gets recycled for different strings
        try {
            long modifiedTime = file.lastModified();
            if ( lastModifiedTime != null && lastModifiedTime == modifiedTime ) {
                return;
            }
            // If the reader was closed, it is opened just for this scan and closed again in
            // finally. If it was open, the shared file position moves, which is why getDataBlock
            // seeks before it reads.
            if (!isOpen()) {
                open();
                closingRequired = true;
            }
            else {
                source.seek(0);
            }
            ArrayList<String> strgVec = null;

            // First line gives the data description
            strgVec = readDelimStrgs( 1, tmpStringBuffer );
            if ( strgVec.size() != 1 )
            {
                throw new ReaderException( this, "Invalid data description" );
            }
            dataDesc = strgVec.get( 0 );
            // Second line tells us if a timestamp track is present
            strgVec = readDelimStrgs( 1, tmpStringBuffer );
            if ( strgVec.size() != 1 )
            {
                throw new ReaderException( this, "Invalid time present flag" );
            }
            String strg = (strgVec.get( 0 )).trim();
            timePresent = false;
            if ( strg.equalsIgnoreCase( "TRUE" ) )
            {
                timePresent = true;
            }
            else if ( !strg.equalsIgnoreCase( "FALSE" ) )
            {
                throw new ReaderException( this, "Invalid time present flag" );
            }
            // Third line tells us how many datastreams
            strgVec = readDelimStrgs( 1, tmpStringBuffer );
            if ( strgVec.size() != 1 )
            {
                throw new ReaderException( this, "Invalid number of streams" );
            }
            strg = strgVec.get( 0 );
            int numStreams = Integer.parseInt( strg );
            if ( numStreams < 1 )
            {
                throw new ReaderException( this, "Number of streams< 1" );
            }
            // Caps the stream count so a bad header cannot build an unbounded stream list.
            if ( numStreams > MAX_NUM_STREAMS )
            {
                throw new ReaderException( this, "Number of streams > MAX_NUM_STREAMS" );
            }
            dataStreams = new ArrayList<DataStream>();
            for ( int i = 0; i < numStreams; i++ )
            {
                dataStreams.add( new DataStream() );
            }
            // Fourth line specifies number of datapoints
            strgVec = readDelimStrgs( 1, tmpStringBuffer );
            if ( strgVec.size() != 1 )
            {
                throw new ReaderException( this, "Number of data points not found" );
            }
            strg = strgVec.get( 0 );
            numDataPts = Integer.parseInt( strg );
            // At least one data point is needed because dataPtOffsets[0] is always written below.
            if ( numDataPts < 1 )
            {
                throw new ReaderException( this, "Number of data points< 1" );
            }
            // Fifth line gives data stream names
            strgVec = readDelimStrgs( (timePresent ? 1 : 0) + numStreams, tmpStringBuffer );
            // The name, unit and description lines carry one extra leading column when a time
            // track is present. With 3 streams and a time track, each of these lines holds 4
            // fields and stream i is at index i + 1.
            if ( strgVec.size() != (timePresent ? 1 : 0) + numStreams )
            {
                throw new ReaderException( this, "Error reading stream names" );
            }
            for ( int i = 0; i < dataStreams.size(); i++ )
            {
                dataStreams.get( i ).setName( (strgVec.get( (timePresent ? 1 : 0) + i )) );
            }
            // Sixth line gives units, including time stamp unit
            strgVec = readDelimStrgs( (timePresent ? 1 : 0) + numStreams, tmpStringBuffer );
            if ( strgVec.size() != (timePresent ? 1 : 0) + numStreams )
            {
                throw new ReaderException( this, "Error reading stream units" );
            }
            if ( timePresent )
            {
                // Get time unit
                try
                {
                    timeFormatter = EncodingFormatter.newInstance( strgVec.get(0).toUpperCase() );
                    if ( !(timeFormatter instanceof GMTTranslator) )
                    {
                        throw new Exception();
                    }
                }
                catch (Exception ex)
                {
                    throw new ReaderException( this, "Time format not supported : "+strgVec.get( 0 ).toUpperCase() );
                }
            }
            else
            {
                // Without a time track the row index is the time value, read through ABS_SEC.
                // getGMTTime casts the formatter, so both branches require a GMTTranslator.
                try {
                    timeFormatter = EncodingFormatter.newInstance( "ABS_SEC" );
                    if ( !(timeFormatter instanceof GMTTranslator) )
                    {
                        throw new Exception();
                    }
                }
                catch ( Exception ex ) {
                    throw new ReaderException(this, "Unable to set up default ABS_SEC time track");
                }
            }
            for ( int i = 0; i < dataStreams.size(); i++ )
            {
                dataStreams.get( i ).setUnit( (strgVec.get( (timePresent ? 1 : 0) + i )) );
            }
            // Seventh line gives stream descriptions
            strgVec = readDelimStrgs( (timePresent ? 1 : 0) + numStreams, tmpStringBuffer );
            if ( strgVec.size() != (timePresent ? 1 : 0) + numStreams )
            {
                throw new ReaderException( this, "Error reading stream descriptions" );
            }
            for ( int i = 0; i < dataStreams.size(); i++ )
            {
                dataStreams.get( i ).setDescription( (strgVec.get( (timePresent ? 1 : 0) + i )) );
            }
            // assume all streams are double - will try to convert other string values to double if necessary
            for ( int i = 0; i < dataStreams.size(); i++ )
            {
                dataStreams.get( i ).setDataType( Double.class );
            }
            //Set time fields
            dataPtOffsets = new long[numDataPts];
            dataPtOffsets[0] = source.getFilePointer();
            startTime = null;
            stopTime = null;
            // if no time points get GMT times for first and last datapoints (min time = 0)
            if ( !timePresent )
            {
                // With 100 data points, start and stop are the times for "0" and "99".
                startTime = getGMTTime( "0" );
                stopTime = getGMTTime( "" + (numDataPts - 1) );
            }
            // Scan the data lines, recording the offset of each data point
            int expectedDelimStrgs = (timePresent ? 1 : 0) + numStreams;
            for ( int i = 0; i < numDataPts; i++ )
            {
                strgVec = readDelimStrgs( expectedDelimStrgs, tmpStringBuffer );
                // Only a line with no fields is rejected. A line with fewer fields than expected
                // but at least one still passes.
                if ( strgVec.size() != expectedDelimStrgs && strgVec.isEmpty() )
                {
                    throw new ReaderException( this, "Empty line found: " + i );
                }
                if ( i < numDataPts - 1 )
                {
                    // The position after reading line i is where line i + 1 starts, so
                    // getDataBlock can seek straight to any row.
                    dataPtOffsets[i + 1] = source.getFilePointer();
                }
                // With a time track, start and stop come from the first field of the first and
                // last data lines.
                if ( startTime == null && i == 0 )
                {
                    startTime = getGMTTime( (strgVec.get( 0 )).trim() );
                }
                if ( stopTime == null && i == numDataPts - 1 )
                {
                    stopTime = getGMTTime( (strgVec.get( 0 )).trim() );
                }
            }
            lastModifiedTime = modifiedTime;
        }
        catch (IOException ioe) {
             throw new ReaderException(this, ioe);
         }
        finally {
            if (closingRequired) {
                close();
            }
        }

	}

	/** Return the data description
	 *
	 *	@return The data description
	 */
	public String getDataDescription() throws ReaderException
	{
	    getMetaData();
        return dataDesc;
	}

	/** Get a list with all the data streams in the file.
	 *
	 *	@return List of data streams
	 */
	public ArrayList<DataStream> getDataStreams() throws ReaderException
	{
	    getMetaData();
	    return dataStreams;
	}

	/** Get the number of data points
	 *
	 *	@return Number of data points
	 */
	public int getNumDataPts() throws ReaderException
	{
	    getMetaData();
	    return numDataPts ;
	}

	/** Retrieve the start time
	 *
	 *	@return Time of first data point
	 */
	public Long getStartTime() throws ReaderException
	{
	    getMetaData();
        return startTime;
	}

	/** Retrieve the stop time
	 *
	 *	@return Time of last data point
	 */
	public Long getStopTime() throws ReaderException
	{
	    getMetaData();
        return stopTime ;
	}

	/** Read a block of data points for the selected streams
	 *
	 * 	@param startIndx Index of first data point in block requested
	 * 	@param stopIndx Index of last data point in block requested
	 * 	@return DataBlock containing data
	 */
	public DataBlock getDataBlock( int startIndx, int stopIndx ) throws ReaderException
	{
	    try
		{
	        getMetaData();
	        ArrayList<DataStream> selStreams = getSelectedStreams();
	        StringBuilder tmpStrBuffer = new StringBuilder();

		if ( selStreams == null )
		{
		    throw ( new ReaderException( this, "No data stream has been bound" ) );
		}

		ArrayList<String> strgVec = null;

		// getMetaData runs first so dataPtOffsets is filled. startIndx and stopIndx are zero-based
		// and inclusive, giving stopIndx - startIndx + 1 points.
		DataBlock dataBlock = new DataBlock( stopIndx - startIndx + 1 );


		// Go to the starting offset:
		source.seek( dataPtOffsets[startIndx] );

		// Figure out number of strings we read each line:
        int numDelimStringsExpected = (timePresent ? 1 : 0) + dataStreams.size();
		int j = 0;

		for ( int i = startIndx; i <= stopIndx; i++ )
		{
		    strgVec = readDelimStrgs( numDelimStringsExpected, tmpStrBuffer );

		    if ( strgVec.size() != numDelimStringsExpected && strgVec.isEmpty() )
		    {
		        throw new ReaderException( this, "Empty line: " + (i + 1) + "' in the file");
		    }


			DataPoint dataPt = new DataPoint( selStreams.size() );
                        String strg = "";
                        try {
                            if ( timePresent ) {
                                strg = strgVec.get( 0 );
                                dataPt.setTime( getGMTTime( strg ) );
                            }
                            else {
                                // Without a time track the row index i is the time. Row numbers in
                                // messages are one-based.
                                dataPt.setTime( getGMTTime( "" + i ) );
                            }
                        } catch (ReaderException t ) {
                            throw new ReaderException( this, "Invalid time '" + strg + "' at row '" + (i+1) + "' in the file", t );
                        }

		    // Get val for each data block stream:
		    for ( j = 0; j < selStreams.size(); j++ )
		    {
			// A value is taken from the column of that stream in the full stream list, not from
			// its position in the selection.
			int col = (timePresent ? 1 : 0) + dataStreams.indexOf( selStreams.get( j ) );
			if ( col >= strgVec.size() )
			{
			    // a short line leaves the missing values null
			    continue;
			}
			strg = strgVec.get( col );
                        try {
                            // A value that does not parse as a double leaves that slot of the data
                            // point unset.
                            dataPt.setVal(new Double(strg),j);
                        }
                        catch (NumberFormatException e) {
                             // if we can't parse a string to double, we leave it null
                        }
		    }
		    dataBlock.addPt( dataPt );
		}

		return dataBlock;
		}
		catch (IOException ioe)
		{
		    throw new ReaderException( this, ioe );
		}
		catch (SDKException se) {
		    throw new ReaderException( this, se );
		}


	}

	// throws IOException if it can't read strings
	private ArrayList<String> readDelimStrgs( int maxNumStrgs, StringBuilder delimStrgBuff ) throws IOException
	{
		// Reads one line of up to maxNumStrgs tab-separated fields and returns them in order.
		// Fields past maxNumStrgs are dropped, but the rest of the line is still consumed. Each
		// byte becomes one char, so multi-byte text is not decoded.
		boolean delimited = false;
		boolean quoted = false;
        boolean escaped = false;

		// ch starts as a line-end char, so line-end characters at the start of a read never end
		// it. The "\n" left over from a "\r\n" pair, and blank lines, are skipped rather than
		// returned as an empty line.
		char ch = 0x0a;			// Current character
		int inByte = 0x0000;	// Current Unicode Byte (input)
		String delimStrg = "";	// Delimited String


		// Intialize vector to store strings:
		ArrayList<String> delimStrgs = new ArrayList<String>( maxNumStrgs );
		
        if (maxNumStrgs == 0) {
            throw new IllegalArgumentException("Num strings to read should be greater than 0");
        }

		while ( inByte != -1 )
		{
			char prevCh = ch;
			inByte = source.read();
		    if ( inByte != -1 )
		    {
		        ch = (char)inByte;
		        // Set new delimitter:
		        delimited = ((ch == '\t') || endOfLineChar(ch));
		        // A double quote toggles quoting and is itself dropped. While quoted, tabs and
		        // line ends are kept as field text. A quote after a backslash is kept as a literal
		        // character.
		        if (!escaped && ch == '\"') 
		        {
		        	quoted = !quoted;
		        	continue;
		        }
		    }
		    else
		    {
		        delimited = true;
		    }

			if (delimStrgs.size() < maxNumStrgs )
			{
			    if ( delimited && !quoted )
			    {
					delimStrg = delimStrgBuff.toString();
					// An empty field between two tabs, or before the line end, becomes a single
					// space so later fields keep their column positions; "a\t\tb" gives "a", " ",
					// "b".
					if ( delimStrg.equals( "" ) && inByte != -1 && (ch == '\t' || endOfLine(ch, prevCh)) )
					{
						delimStrg = " ";
					}
					if ( !(delimStrg.equals( "" )) )
					{
						delimStrgs.add( delimStrg );
					}
					delimStrg = "";
					delimStrgBuff.setLength( 0 );
			    }
			    else {
			    	// The backslash itself is not stored. The next char is translated: t, r, f, n,
			    	// a quote or a backslash give that character, and any other char is dropped.
			    	if (!escaped && ch == '\\') {
			    		escaped = true;
			    	}
			    	else {
			    		if (escaped && prevCh == '\\') {
			    			delimStrgBuff.append((ch =='t')?"\t":(ch=='r')?"\r":(ch=='f')?"\f":(ch=='n')?"\n":(ch=='\"')?"\"":(ch=='\\')?"\\":"");
			    			escaped = false;
			    		}
			    		else {
			    			delimStrgBuff.append( ch );
			    		}
			    	}
			    }
			}

		    // Only the first line-end char of a run ends the line, as decided by endOfLine.
		    if ( endOfLine(ch, prevCh)) {
					break;
				}
		}
		return delimStrgs;
	}

	private boolean endOfLine(char c, char p) {

	 return (endOfLineChar(c) && !endOfLineChar(p));
	}
	
	private boolean endOfLineChar(char c) {
		return  ((c == '\r' || c == '\n' || c == '\f'));
		
	}

	/** Close the reader
	 *
	 */
	public void close() throws ReaderException
	{
	    ManagerException me = new ManagerException( this );

		// Do nothing if the file is already closed
		if ( !isOpen() )
		{
			return;
		}

		// Both the parent's close and the file close are attempted, and their failures are
		// collected and thrown together. source is cleared only when the file closed without
		// error.
		try
		{
			// First close data streams
			super.close();
		}
		catch ( ReaderException e )
		{
			me.addException( e );
		}

		try
		{
			// Close input file
			source.close();
			source = null;
		}
		catch ( IOException e )
		{
		    me.addException( e );
		}

		if (me.isExceptionRaised()) {
		    throw new ReaderException(this,"Error when closing reader",me);
		}
	}

    /**
     * Verify that the plugin has been configured properly to read data so calls can be completed successfully.
     * It should be called after the plugin has been configured with all of the required repositories and parameters.
     *
     * @throws VerifyException
     */
    @Override
    public void verify() throws VerifyException
    {
        ManagerException me = new ManagerException( this );

        try
        {
            // verify data streams it reads data from
            super.verify();
        }
        catch ( VerifyException t )
        {
            me.addException( t );
        }


        // Verifies our own configuration
        if ( (file == null) || !file.exists())
        {
            // A parent verify failure and a missing file are both collected before a single
            // VerifyException is thrown.
            me.addException( new FileNotFoundException( "File " + (file != null ? file.getPath() : "Undef") + " doesn't exist\n" ) );
        }

        // Any exceptions so far are fatal... 
        if ( me.isExceptionRaised() )
        {
            throw new VerifyException( this, me );
        }
    }


    public void dataFolderChanged(File dir)
    {
        // The new folder is searched only when the current file is missing. If the search finds
        // nothing, the old path is kept.
        if (file == null || file.exists())
        {
            return;
        }
        else
        {
            File f = UserToolkit.searchFile(file, dir);
            if (f != null)
            {
                this.file = f;
            }
        }
    }



    private long getGMTTime(String timeString) throws ReaderException {
        try
        {
            // see if we have a time string that is numeric, if so, we don't parse it with the encoding format
            Double d = Double.parseDouble(timeString);
            // A numeric string goes straight to toGMT without the time format, so "12.5" becomes
            // toGMT(12.5). Any other string is parsed with the time format first. In both cases a
            // null result is an error.
            Long gmt = ((GMTTranslator)timeFormatter).toGMT(d);
            if (gmt == null) {
                throw new ReaderException(this, "Invalid timestamp : " + timeString);
            }
            return gmt;
        }
        catch (NumberFormatException ex)
        {
            Long gmt =  ((GMTTranslator)timeFormatter).toGMT(timeFormatter.parse(timeString));
            if (gmt==null) {
                throw new ReaderException(this, "Invalid timestamp : "+timeString);
            }
            return gmt;
        }
    }
}
