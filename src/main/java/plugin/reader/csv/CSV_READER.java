package plugin.reader.csv;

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

/**
 * Reads a CSV file whose header lines are: description; a TRUE/FALSE time flag; stream count
 * (1..MAX_NUM_STREAMS); point count (at least 1); stream names; units; descriptions. Then one row
 * per data point follows. When time is present, every header row from names onward starts with a
 * time column, and the units row gives the time format there.
 */
public class CSV_READER extends OfflineDataReader implements DataFolderListener {
	private static final int MAX_NUM_STREAMS = 40000;

	private static final String[] CONFIG_NAMES = { "Input File Path" };
	private static final Class<?>[] CONFIG_TYPES = { File.class };

	private transient EncodingFormatter timeFormatter  = null;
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

	// constructor
	public CSV_READER() {
		super.setName("CSV");
	}

	public void setFile(File fileIn) {
		file = fileIn;
	}

	public File getFile() {
		return file;
	}

	@Override
	 public String getDescription() {
		String readerDesc = "Reads data from a comma separated value (CSV) text file.  The CSV file must be in the format specified for this reader.";		
		
		readerDesc += ";  Filepath= " + ((file != null) ? file.getPath() : "Undef");
		return readerDesc;	
	}

	@Override
	public ArrayList<String> getConfigNames() {
		return new ArrayList<String>(Arrays.asList(CONFIG_NAMES));
	}

	@Override
	public ArrayList<Class<?>> getConfigTypes() {
		return new ArrayList<Class<?>>(Arrays.asList(CONFIG_TYPES));
	}

	@Override
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		// throw an exception if all of the required configurations are
		// not present
		if (configs.size() != CONFIG_NAMES.length) {
			throw new PluginConfigurationException(this, "Please ensure you provide value for all '" + CONFIG_NAMES.length + "' parameters");
		}

		// the only configuration is the data file
		int indx = 0;
		File fileTmp = (File) configs.get(indx);
		indx++;
		super.setConfigs(configs);

		// a different file invalidates the cached meta data
		if (file != null && !file.equals(fileTmp)) {
			lastModifiedTime = null;
		}

		// set the new configurations
		file = fileTmp;
	}

	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> configs = new ArrayList<Object>();
		// A null file is replaced in the field by a File with an empty path.
		if (file == null) {
			file = new File("");
		}
		configs.add(file);
		return configs;
	}

	// display the input file for this data reader
	@Override
	 public MutableTreeNode getMutableTreeNode() {
		DefaultMutableTreeNode readerTNode = new DefaultMutableTreeNode(this);

		readerTNode.add(new DefaultMutableTreeNode("Input File= " + ((file != null) ? file.getPath() : "Undef")));

		return readerTNode;
	}

	@Override
	public boolean isOpen() {
		return (source != null);
	}

	@Override
	public void open() throws ReaderException {
		super.open();
		if (isOpen()) // if already open
			return;
		try {
			this.source = new RandomAccessFile(this.file, "r");
		} catch (FileNotFoundException fe) {
			throw new ReaderException(this, "File not found", fe);
		}
	}

	/**
	 * Parsed metadata is cached against the file's last-modified time. lastModifiedTime is set
	 * only after a full parse, so a failed parse is retried on the next call. A closed file is
	 * opened here and closed in finally; an open one is rewound, which moves its read position.
	 */
	private synchronized void getMetaData() throws ReaderException {
		// This method uses the file to extract the data stream
		// and time meta data

		boolean closingRequired = false;

		// used to extract data stream names, units, and descriptions
		StringBuilder tmpStringBuffer = new StringBuilder();

		try {
			long modifiedTime = file.lastModified();
			if (lastModifiedTime != null && (lastModifiedTime.longValue() == modifiedTime)) {
				return;
			}

			// if open already just set to top of file, otherwise open file
			if (!isOpen()) {
				open();
				closingRequired = true;
			} else {
				source.seek(0);
			}

			// first line must contain the data description
			ArrayList<String> strgVec = readDelimStrgs(1, tmpStringBuffer);
			if (strgVec.size() != 1) {
				throw new ReaderException(this, "Invalid data description");
			}
			dataDesc = strgVec.get(0);

			// is a time stamp present?
			strgVec = readDelimStrgs(1, tmpStringBuffer);
			if (strgVec.size() != 1) {
				throw new ReaderException(this, "Invalid time present flag");
			}
			String strg = strgVec.get(0).trim();
			timePresent = false;
			if (strg.equalsIgnoreCase("TRUE")) {
				timePresent = true;
			} else if (!strg.equalsIgnoreCase("FALSE")) {
				throw new ReaderException(this, "Invalid time present flag");
			}

			// find the number of data streams
			// ensure there is at least one
			strgVec = readDelimStrgs(1, tmpStringBuffer);
			if (strgVec.size() != 1) {
				throw new ReaderException(this, "Invalid number of streams");
			}
			strg = strgVec.get(0);
			int numStreams = Integer.parseInt(strg);
			if (numStreams < 1) {
				throw new ReaderException(this, "Number of streams< 1");
			} else if (numStreams > MAX_NUM_STREAMS) {
				throw new ReaderException(this, "Number of streams > MAX_NUM_STREAMS");
			}

			dataStreams = new ArrayList<DataStream>();
			for (int i = 0; i < numStreams; i++)
				dataStreams.add(new DataStream());

			// extract the number of data points
			strgVec = readDelimStrgs(1, tmpStringBuffer);
			if (strgVec.size() != 1) {
				throw new ReaderException(this, "Number of data points not found");
			}
			strg = strgVec.get(0);
			numDataPts = Integer.parseInt(strg);
			if (numDataPts < 1) {
				throw new ReaderException(this, "Number of data points< 1");
			}

			// get the data stream names
			// the number of streams delimeters in this line should equal
			// the number of streams plus one if time is present
			strgVec = readDelimStrgs(numStreams + (timePresent ? 1 : 0), tmpStringBuffer);
			if (strgVec.size() != numStreams + (timePresent ? 1 : 0)) {
				throw new ReaderException(this, "Error reading stream names");
			}

			for (int i = 0; i < dataStreams.size(); i++) {
				dataStreams.get(i).setName(strgVec.get((timePresent ? 1 : 0) + i));
			}

			// get the data stream units

			strgVec = readDelimStrgs(numStreams + (timePresent ? 1 : 0), tmpStringBuffer);
			if (strgVec.size() != numStreams + (timePresent ? 1 : 0)) {
				throw new ReaderException(this, "Error reading stream units");
			}

			// get the time format
			if (timePresent) {
				try {
					// getGMTTime casts the formatter to GMTTranslator, so any other formatter type
					// is refused here.
					timeFormatter = EncodingFormatter.newInstance(strgVec.get(0).toUpperCase());
					if( ! (timeFormatter instanceof GMTTranslator)) throw new Exception();
				} catch (Exception t) {
					throw new ReaderException(this, "Time format not supported : " + strgVec.get(0).toUpperCase());
				}
			}else{
				try {
					timeFormatter = EncodingFormatter.newInstance("ABS_SEC");
					if( ! (timeFormatter instanceof GMTTranslator)) throw new Exception();
				} catch (Exception t) {
					throw new ReaderException(this, "Unable to set up default ABS_SEC time track");
				}
				
			}

			for (int i = 0; i < dataStreams.size(); i++) {
				dataStreams.get(i).setUnit(strgVec.get((timePresent ? 1 : 0) + i));
			}

			// get the stream descriptions

			strgVec = readDelimStrgs(numStreams + (timePresent ? 1 : 0), tmpStringBuffer);
			if (strgVec.size() != numStreams + (timePresent ? 1 : 0)) {
				throw new ReaderException(this, "Error reading stream descriptions");
			}

			for (int i = 0; i < dataStreams.size(); i++) {
				dataStreams.get(i).setDescription(strgVec.get((timePresent ? 1 : 0) + i));
			}

			// make sure that the data type of each data stream is set to double
			for (int i = 0; i < dataStreams.size(); i++) {
				dataStreams.get(i).setDataType(Double.class);
			}

			// now loop through the rest of the file to determine the file
			// offset of the start of each row
			dataPtOffsets = new long[numDataPts];
			// dataPtOffsets[i] is where row i starts; row i+1's offset is taken after row i is
			// read. With 3 rows, offset 0 is the position after the header, and offsets 1 and 2
			// follow rows 0 and 1.
			dataPtOffsets[0] = source.getFilePointer();
			startTime = null;
			stopTime = null;

			// if time values aren't present then time values run
			// from abs time sec 0 to numDataPts-1
			if (!timePresent) {
				// Without a time column rows are timed by index through ABS_SEC, so 100 rows run
				// from 0 to 99.
				startTime = getGMTTime("0");
				stopTime = getGMTTime("" + (numDataPts - 1));
			}
			int expectedDelimStrgs = numStreams + (timePresent ? 1 : 0);
			for (int i = 0; i < numDataPts; i++) {
				strgVec = readDelimStrgs(expectedDelimStrgs, tmpStringBuffer);
				// A short row is accepted here; only a row yielding no strings is rejected.
				if (strgVec.size() != expectedDelimStrgs) {
					if (strgVec.isEmpty()) {
						throw new ReaderException(this, "Empty line found: " + i);
					}
				}
				if (i < (numDataPts - 1)) {
					dataPtOffsets[i + 1] = source.getFilePointer();
				}

				// get the start and stop times
				if ((startTime == null) && (i == 0)) {
					startTime = getGMTTime(strgVec.get(0).trim());
				}
				if ((stopTime == null) && (i == (numDataPts - 1))) {
					stopTime = getGMTTime(strgVec.get(0).trim());
				}
			}

			lastModifiedTime = Long.valueOf(modifiedTime);
		} catch (IOException ioe) {
			throw new ReaderException(this, ioe);
		} finally {
			if (closingRequired) {
				close();
			}
		}

	}

	@Override
	public String getDataDescription() throws ReaderException {
		getMetaData();
		return dataDesc;
	}

	@Override
	public ArrayList<DataStream> getDataStreams() throws ReaderException {
		getMetaData();
		return dataStreams;
	}

	@Override
	public int getNumDataPts() throws ReaderException {
		getMetaData();
		return numDataPts;
	}

	@Override
	public Long getStartTime() throws ReaderException {
		getMetaData();
		return startTime;
	}

	@Override
	public Long getStopTime() throws ReaderException {
		getMetaData();
		return stopTime;
	}

	@Override
	public DataBlock getDataBlock(int startIndx, int stopIndx) throws ReaderException {

		try {
			getMetaData();

			ArrayList<DataStream> selStreams = getSelectedStreams();
			StringBuilder tmpStrBuffer = new StringBuilder();

			// selStreams is null until a stream from a chart has been bound
			// and the chart configuration has been updated
			if (selStreams == null) {
				throw new ReaderException(this, "No data stream has been bound");
			}

			ArrayList<String> strgVec = null;

			// Indices are inclusive: 5..9 gives 5 points.
			DataBlock dataBlock = new DataBlock(stopIndx - startIndx + 1);

			// go to the position of the next data point
			source.seek(dataPtOffsets[startIndx]);
			// extract the data points and time
			String strg;

			int numDelimStringsExpected = (timePresent ? 1 : 0) + dataStreams.size();
			int j = 0;
			for (int i = startIndx; i <= stopIndx; i++) {
				strgVec = readDelimStrgs(numDelimStringsExpected, tmpStrBuffer);
				if (strgVec.size() != numDelimStringsExpected) {
					if (strgVec.isEmpty()) {
						throw new ReaderException(this, "Empty line: " + (i + 1) + "' in the file");
					}
				}
				DataPoint dataPt = new DataPoint(selStreams.size());

				// time value and vector of double values
				strg = "";
				try {
					if (timePresent) {
						strg = strgVec.get(0);
						dataPt.setTime(getGMTTime(strg));
					} else {
						dataPt.setTime(getGMTTime("" + i));
					}
				} catch (ReaderException t) {
					throw new ReaderException(this, "Invalid time '" + strg + "' at row '" + (i + 1) + "' in the file", t);
				}

				for (j = 0; j < selStreams.size(); j++) {
					// A selected stream's column is its position in dataStreams, shifted by one
					// when a time column leads the row.
					int col = (timePresent ? 1 : 0) + dataStreams.indexOf(selStreams.get(j));
					// A field missing from a short row leaves that slot of the point unset.
					if (col >= strgVec.size()) {
						continue;
					}
					strg = strgVec.get(col);
					try {
						// A non-numeric or blank value leaves that slot of the point unset.
						dataPt.setVal(new Double(strg), j);
					} catch (NumberFormatException e) { /*
														 * might be false boolean
														 * val, other non-numeric
														 * values, or blank
														 * element
														 */
					}
				}
				dataBlock.addPt(dataPt);
			}
			return dataBlock;
		} catch (IOException ioe) {
			throw new ReaderException(this, ioe);
		} catch (SDKException se) {
			throw new ReaderException(this, se);
		}
	}

	/**
	 * Reads one line from the current position, splitting on commas outside double quotes. At most
	 * maxNumStrgs strings are kept; further fields on the line are read but dropped.
	 */
	private ArrayList<String> readDelimStrgs(final int maxNumStrgs, StringBuilder delimStrgBuff) throws IOException {

		boolean delimited = false;
		boolean quoted = false;
		boolean escaped = false;
		char ch = '\n'; // current char
		char prevNonBlankStrgDelim = '\n'; // the most recent delimiter at the
											// end of a nonblank string
		int inByte = 0;
		String delimStrg = "";

		ArrayList<String> delimStrgs = new ArrayList<String>(maxNumStrgs);

		// if this error occurs then getMetaData wrongly initialized
		if (maxNumStrgs == 0) {
			throw new IllegalArgumentException("Num strings to read should be greater than 0");
		}

		while (inByte != -1) {
			char prevCh = ch;
			inByte = source.read();
			if (inByte != -1) {
				ch = (char) inByte;
				delimited = (ch == ',') || endOfLineChar(ch);
				// Unescaped quote characters only toggle quoting and are not copied into the
				// value.
				if (!escaped && (ch == '"')) { // toggle the quoted flag
					quoted = !quoted;
					continue;
				}
			} else {
				delimited = true;
			}

			// only builds as many strings as requested
			if (delimStrgs.size() < maxNumStrgs) {
				if (delimited && !quoted && !(escaped && ch == ',')) { // found a string
					delimStrg = delimStrgBuff.toString();
					// An empty field between delimiters becomes " " so later columns keep their
					// positions: "a,,b" yields "a", " ", "b". An empty buffer at end of file adds
					// nothing.
					if (delimStrg.equals("")) {
						// fill a blank with a space in the case
						//   where a delimeter follows another
						//   delimeter e.g. "star,,com"
						if( inByte!=-1 && (ch == ',' || endOfLine(ch,prevCh))){
							delimStrg = " ";
						}
					}
					// only collect the string if it's not an empty string
					if (!delimStrg.equals("")) {
						delimStrgs.add(delimStrg);
						prevNonBlankStrgDelim = ch;
					}
					delimStrg = "";
					delimStrgBuff.setLength(0);
				} else if (!escaped && (ch == '\\')) { // determining if
														// non-delim char is
														// escaped
					escaped = true;
				} else if (escaped && (prevCh == '\\')) { // extract escaped
															// char
					delimStrgBuff.append((ch == ',') ? "," : (ch == 'r') ? "\r" : (ch == 'f') ? "\f" : (ch == 'n') ? "\n" : (ch == '"') ? "\"" : (ch == '\\') ? "\\" : "");
					escaped = false;
				} else { // part of a non-delim string
					delimStrgBuff.append(ch);
				}
			}

			// A line ends at the first end-of-line character that follows a non-end-of-line one.
			// In "\r\n" the '\n' is left for the next call, where it is skipped as a blank,
			// because prevCh starts as '\n'.
			if (endOfLine(ch,prevCh))
				break; // end of line found
		}

		return delimStrgs;
	}

	private boolean endOfLine(char c, char p){
		return( endOfLineChar(c) && !endOfLineChar(p));
	}
	private boolean endOfLineChar(char c){
		return ( c=='\r' || c=='\n' || c=='\f');
	}
	
	@Override
	public void close() throws ReaderException {
		// Errors from both closes are collected and thrown together. source is cleared only when
		// the file closed without error.
		ManagerException me = new ManagerException(this);
		if (!isOpen()) {
			return;
		}
		try {
			super.close();
		} catch (ReaderException e) {
			me.addException(e);
		}

		try {
			source.close();
			source = null;
		} catch (IOException e) {
			me.addException(e);
		}

		if (me.isExceptionRaised()) {
			throw new ReaderException(this, "Error when closing reader", me);
		}

	}

	@Override
	public void verify() throws VerifyException {
		ManagerException me = new ManagerException(this);
		try {
			super.verify();
		} catch (VerifyException t) {
			me.addException(t);
		}
		if ((file == null) || !file.exists()) {
			me.addException(new FileNotFoundException("File " + ((file != null) ? file.getPath() : "Undef") + " doesn't exist\n"));
		}
		if (me.isExceptionRaised()) {
			throw new VerifyException(this, me);
		}

	}

	@Override
	public void dataFolderChanged(File dir) {
		// The file is relocated only when the current path no longer exists; if the search finds
		// nothing, the old path stays.
		if (this.file == null || this.file.exists())
			return;
		File f = UserToolkit.searchFile(this.file, dir);
		if (f != null)
			this.file = f;
	}
	
	private long getGMTTime(String timeString) throws ReaderException {
		try {
			// Numeric text goes to the translator as a number; anything else is parsed by the
			// formatter first.
			Double d = Double.parseDouble(timeString);
			Long gmt = ((GMTTranslator) timeFormatter).toGMT(d);
			if (gmt == null)
				throw new ReaderException(this, "Invalid timestamp : " + timeString);
			return gmt.longValue();
		} catch (NumberFormatException ex) {
			Long gmt = ((GMTTranslator) timeFormatter).toGMT(timeFormatter.parse(timeString));
			if (gmt == null)
				throw new ReaderException(this, "Invalid timestamp : " + timeString);
			return gmt.longValue();
		}
	}

}
