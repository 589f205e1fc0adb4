/*
 * Writes data points as rows of a comma-separated text file that begins with a header block: the
 * annotations, a time flag, the stream count, the total point count, then a names row, a units row
 * and a descriptions row. The host configures the output file, description, streams and point
 * count, then calls open, write once per point, and close. open either starts a new file or
 * rebuilds an existing file's header into a temporary file, copies its data rows across, renames
 * it back and reopens it for appending. numDataPtsTotal and numDataPtsWritten are shared by open
 * and write to cap how many rows are written.
 */
package plugin.writer.csv;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.GMTTranslator;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OfflineDataWriter;
import com.solralia.core.daccess.WriterException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/** A writer plugin for writing comma separated values (CSV) text*/
public class CSV_WRITER extends OfflineDataWriter{
    /**
     * Index-aligned with CONFIG_TYPES: entry 0 of each describes the single output-file parameter
     * read by setConfigs and returned by getConfigs.
     */
    private static final String[] CONFIG_NAMES = {
        "Output File Path"};
    private static final Class<?>[] CONFIG_TYPES = {
        File.class};
    /**
     * Upper bound accepted for the stream count read from an existing file's header when
     * appending.
     */
    private static final int MAX_NUM_STREAMS = 40000;
    //
    private File outFile = null;
    /**
     * Written quoted as the first header line; setDataDescription replaces a null or empty value
     * with "ND".
     */
    private transient String annotations = ""; 
    private transient ArrayList<DataStream> dataStreams = null;
    private transient int numDataPts = 0;
    /**
     * Rows already in the file, including rows copied over when appending; write refuses once it
     * reaches numDataPtsTotal.
     */
    private transient int numDataPtsWritten = 0;
    /**
     * Header point count: numDataPts alone for a new file, or numDataPts plus the old header's
     * count when appending.
     */
    private transient int numDataPtsTotal = 0;
    private transient boolean timePresent = true;
    /**
     * Time of the most recent write since open; null means none, and getLastWrittenTimePoint then
     * throws.
     */
    private transient Long lastWrittenTimePoint = null;
    private transient DataOutputStream outDataFile = null;
    /**
     * Converts a point's time before it is written; set by open, to the appended file's time unit
     * or to "XLT" for a new file.
     */
    private transient EncodingFormatter timeFormatter = null;
    
    
    /** Constructor */
    public CSV_WRITER(){super.setName("CSV");}
    
/** Setter for file */
    public void setFile(File fileIn){
        outFile = fileIn;
    }
    
    /** Getter for file */
    public File getFile(){
        return outFile;
    }
    
    /** Getter for the description */
    @Override
    public String getDescription(){
        String desc = "Writes data to a comma separated value (CSV) text file.";
        // Add the file name/path
        desc += ";  Filepath= " + (outFile != null ? outFile.getPath() : "Undef");
        return desc;
    }
    
    /** Getter for the configurable parameter names */
    @Override
    public ArrayList<String> getConfigNames(){
        return new ArrayList<>(Arrays.asList(CONFIG_NAMES));
    }
    
    /** Getter for the types of configurable parameters */
    @Override
    public ArrayList<Class<?>> getConfigTypes(){
        return new ArrayList<>(Arrays.asList(CONFIG_TYPES));
    }
    
    /** Setter for the configurable parameters */
    @Override
    public void setConfigs(ArrayList<Object> configs)
            throws PluginConfigurationException {
        // Rejects a list of the wrong length before anything is read; element 0 must be a File or
        // the cast throws ClassCastException.
        if(configs.size() != CONFIG_NAMES.length)
            throw new PluginConfigurationException(this,
                    "Invalid configuration\nPlease provide values for all '" +
                            CONFIG_NAMES.length + "' configuration parameters");
        File outFileTmp = (File)configs.get(0);
        // Forgets the last written time only when an already set path changes, so write history
        // from one file is not reported for another.
        if (outFile != null && !outFile.equals(outFileTmp)) {
            // Reset
            lastWrittenTimePoint = null;
        }
        outFile = outFileTmp;
    } // End of setConfigs
    
    /** Getter for the configurable parameters */
    @Override
    public ArrayList<Object> getConfigs(){
        ArrayList<Object> configs = new ArrayList<>();
        if (outFile == null) {
            // Stores a placeholder File in the field as well, so the returned list never holds
            // null and later calls see the same object.
            outFile = new File("");
        }
        configs.add(outFile);
        return configs;
    } // End of getConfigs
    
    /** Sets the data description */
    @Override
    public void setDataDescription(String annotationsIn){
        if (annotationsIn != null && annotationsIn.length() > 0) {
            annotations = annotationsIn;
        } else {
            annotations = "ND";
        }
    }
    
    /** Setter for data streams */
    @Override
    public void setDataStreams(ArrayList<DataStream> dataStreamsIn){
        if(dataStreamsIn == null || dataStreamsIn.isEmpty()){
            dataStreams = null;
        }
        dataStreams = dataStreamsIn;
    }// setDataStreams
    
    /** Sets the number of data points */
    @Override
    public void setNumDataPoints(int numDataPtsIn){
        // Negative counts are clamped to zero; the result feeds numDataPtsTotal in open.
        if (numDataPtsIn < 0) {
            numDataPts = 0;
        } else {
            numDataPts = numDataPtsIn;
        }
    }
    
    /** Checks whether the output file is open */
    @Override
    public boolean isOpen(){
        // Openness is tracked only by the stream reference, which close and failed opens set back
        // to null.
        return outDataFile != null;
    }
    
    /** Opens the CSV file for recording the data stream */
    @Override
    public void open(boolean appendedIn)
            throws WriterException{
        // setDataStreams must have been called with a list before open; an empty list closes any
        // stream and throws.
        int numStreams = dataStreams.size();
        if(numStreams <= 0){
            close();
            throw new WriterException(this, "No data streams found.");
        }
        ArrayList<String> streamNames = new ArrayList<>();
        ArrayList<String> streamUnits = new ArrayList<>();
        ArrayList<String> streamDescs = new ArrayList<>();
        for(int i = 0; i < numStreams; ++i) {
            streamNames.add(dataStreams.get(i).getName());
            streamUnits.add(dataStreams.get(i).getUnit());
            streamDescs.add(dataStreams.get(i).getDescription());
        }
	// Picks a temporary name by adding a counter until the name is free, e.g. if "data.csv" and
	// "data.csv0.tmp" exist the result is "data.csv1.tmp"; if the target does not exist its own
	// name is used.
	int indx = 0;
	String fileName = outFile.getPath();
	File inFile = new File(fileName);
	File outFileTmp = new File(fileName);
	// Get a name for a temporary output file
	while(outFileTmp.exists() && outFileTmp.isFile()){
	    outFileTmp = new File(fileName + indx + ".tmp");
	    ++indx;
	}
	// Start writing data
	String timeunit = "";
	outDataFile = null;
	DataInputStream inDataFile = null;
	BufferedInputStream buffStream = null;
	FileInputStream fs = null;
	BufferedOutputStream buffOutStream = null;
	FileOutputStream fos = null;
	
	// Appending happens only when requested and the target is an existing regular file; any other
	// case falls to the branch that creates the file anew.
	if(appendedIn && inFile.exists() && inFile.isFile()){
	    // Append the data to an existing file
	    boolean inCloseReq = false;
	    boolean outCloseReq = false;
	    boolean keepTmp = false;
	    try {
		fs = new FileInputStream(inFile.getCanonicalFile());
		inCloseReq = true;
		buffStream = new BufferedInputStream(fs);
		inDataFile = new DataInputStream(buffStream);
		ArrayList<String> strgVec;
		String strg;
		// Try to get the annotations, time flag and the streams from the target file
		strgVec = readDelimStrgs(inDataFile,1);
		if(strgVec.size() < 1){
		    throw new WriterException(this, "Annotations not found.");
		}
		strgVec = readDelimStrgs(inDataFile,1);
		if(strgVec.size() < 1){
		    throw new WriterException(this, "Time track flag not found.");
		}
		// Only TRUE or FALSE, in any case and with surrounding spaces, is accepted; the flag
		// decides whether the three label rows carry an extra time column.
		strg =  strgVec.get(0).trim().toUpperCase();
		boolean timePresentTmp;
		if(strg.equals("TRUE")){
		    timePresentTmp = true;
		} else if(strg.equals("FALSE")){
		    timePresentTmp = false;
		} else {
		    throw new WriterException(this, "Invalid time track flag.");
		}
		strgVec = readDelimStrgs(inDataFile,1);
		if(strgVec.size() < 1){
		    throw new WriterException(this, "Number of streams not found.");
		}
		strg =  strgVec.get(0);
		// A non-numeric count makes parseInt throw NumberFormatException, which is not caught
		// here.
		int numStreamsTmp = Integer.parseInt(strg);
		if(numStreamsTmp < 1){
		    throw new WriterException(this, "Number of streams < 1");
		}
		if(numStreamsTmp > MAX_NUM_STREAMS){
		    throw new WriterException(this, "Number of streams > MAX_NUM_STREAMS");
		}
		// The file's stream count must equal the configured count so the old rows and the new rows
		// have the same columns.
		if(numStreamsTmp != numStreams){
		    throw new WriterException(this, "Incompatible # of streams");
		}
		strgVec = readDelimStrgs(inDataFile,1);
		if(strgVec.size() < 1){
		    throw new WriterException(this, "Number of data points not found.");
		}
		strg =  strgVec.get(0);
		int numDataPtsTmp = Integer.parseInt(strg);
		if(numDataPtsTmp < 1){
		    throw new WriterException(this, "Number of data points < 1");
		}
		// Get the stream names
		if(timePresentTmp){
		    // Names are read only to check the header's shape; the rewritten header uses the
		    // configured names instead.
		    strgVec = readDelimStrgs(inDataFile,numStreamsTmp+1);
		    if(strgVec.size() != numStreamsTmp+1){
			throw new WriterException(this, "Error reading stream names.");
		    }
		} else {
		    strgVec = readDelimStrgs(inDataFile,numStreamsTmp);
		    if(strgVec.size() != numStreamsTmp){
			throw new WriterException(this, "Error reading stream names.");
		    }
		}
		// Get stream units
		if(timePresentTmp){
		    strgVec = readDelimStrgs(inDataFile,numStreamsTmp+1);
		    if(strgVec.size() != numStreamsTmp+1){
			throw new WriterException(this, "Error reading stream units.");
		    }
		    // The first unit is the time unit, and it must yield a GMTTranslator so write can
		    // convert times with fromGMT; anything else ends the open.
		    timeunit =  strgVec.get(0);
		    try{
			timeFormatter = EncodingFormatter.newInstance(timeunit.toUpperCase());
			if(timeFormatter instanceof GMTTranslator == false) throw new Exception();
		    } catch(Exception ex){
			throw new WriterException(this, "Unable to set up time track");
		    }
		} else {
		    strgVec = readDelimStrgs(inDataFile,numStreamsTmp);
		    if(strgVec.size() != numStreamsTmp){
			throw new WriterException(this, "Error reading stream units.");
		    }
		}
		// Get stream descriptions
		if(timePresentTmp){
		    strgVec = readDelimStrgs(inDataFile,numStreamsTmp+1);
		    if(strgVec.size() != numStreamsTmp+1){
			throw new WriterException(this, "Error reading stream descriptions.");
		    }
		} else {
		    strgVec = readDelimStrgs(inDataFile,numStreamsTmp);
		    if(strgVec.size() != numStreamsTmp){
			throw new WriterException(this, "Error reading stream descriptions.");
		    }
		}
		// Example: old header says 100 points and setNumDataPoints(20) was called, so the new
		// header says 120 and write allows 20 more rows.
		numDataPtsTotal = numDataPts + numDataPtsTmp;
		// Start writing to a temporary output file (should be renamed later)
		fos = new FileOutputStream(outFileTmp.getCanonicalFile());
		outCloseReq = true;
		buffOutStream = new BufferedOutputStream(fos);
		outDataFile = new DataOutputStream(buffOutStream);
		outDataFile.writeBytes(quoteDelim(annotations) + "\n");
		// Header values come from this writer's fields and configured streams, not from the values
		// parsed from the old header.
		outDataFile.writeBytes(timePresent + "\n");
		outDataFile.writeBytes(numStreams + "\n");
		outDataFile.writeBytes(numDataPtsTotal + "\n");
		if(timePresent) outDataFile.writeBytes("TIME,");
		for(int i=0; i<numStreams; ++i){
		    if(i<(numStreams-1)){
			outDataFile.writeBytes(streamNames.get(i) + ",");
		    } else {
			outDataFile.writeBytes(streamNames.get(i) + "\n");
		    }
		}
		if(timePresent){
		    if(timeunit.isEmpty()) throw new WriterException("Time unit not specified");
		    outDataFile.writeBytes(timeunit.toUpperCase() + ",");
		}
		for(int i=0; i<numStreams; ++i){
		    if(i<(numStreams-1)){
			outDataFile.writeBytes(streamUnits.get(i) + ",");
		    } else {
			outDataFile.writeBytes(streamUnits.get(i) + "\n");
		    }
		}
		if(timePresent) outDataFile.writeBytes("ND,");
		for(int i=0; i<numStreams; ++i){
		    if(i<(numStreams-1)){
			outDataFile.writeBytes(streamDescs.get(i) + ",");
		    } else {
			outDataFile.writeBytes(streamDescs.get(i) + "\n");
		    }
		}
		// The input is now positioned just after the descriptions row, so the remaining bytes are
		// the existing data rows, copied byte by byte.
		while(inDataFile.available() > 0){
		    outDataFile.writeByte(inDataFile.readByte());
		}
		// Counts the copied rows toward the cap in write.
		numDataPtsWritten = numDataPtsTmp;
		// Close the data file
		try {
		    inDataFile.close();
		} catch (Exception e) {}
		inDataFile = null;
		inCloseReq = false;
		//
		// Delete the target file, if any
		if(inFile.exists() && inFile.isFile()) inFile.delete();
		//
		// Close output the data file and rename the file
		try {
		    // Closing flushes the buffered copy so the temporary file is complete before it
		    // replaces the deleted original.
		    outDataFile.close();
		} catch (Exception e) {}
		outDataFile = null;
		outCloseReq = false;
		// Append the remaining of the data to the target file
		if(outFileTmp.exists() && outFileTmp.isFile()){
		    // On a failed rename keepTmp stops the finally block from deleting the only remaining
		    // copy of the data.
		    if(!outFileTmp.renameTo(new File(fileName))){
			keepTmp = true;
			throw new WriterException(this, "Unable to rename " + outFileTmp.getPath() + " to " + fileName);
		    }
		}
		// Reopens the final file in append mode; outCloseReq is already false, so finally leaves
		// this stream open for write.
		outDataFile = new DataOutputStream(new BufferedOutputStream(
			new FileOutputStream(UserToolkit.getCanonicalPath(fileName), true)));
		// Reset
		lastWrittenTimePoint = null;
	    } catch(IOException e){
		throw new WriterException(this, "Unable to write data", e);
	    } finally {
		// inCloseReq is true only when a failure happened while the input was open; the outermost
		// non-null wrapper is closed because closing it closes the layers beneath.
		if (inCloseReq) {
		    try {
			if (inDataFile != null) {
			    inDataFile.close();
			} else if (buffStream != null) {
			    buffStream.close();
			} else if (fs != null) {
			    fs.close();
			}
		    } catch (IOException e1) {}
		    inDataFile = null;
		}
		if (outCloseReq) {
		    try {
			if (outDataFile != null) {
			    outDataFile.close();
			} else if (buffOutStream != null) {
			    buffOutStream.close();
			} else if (fos != null) {
			    fos.close();
			}
		    } catch (IOException e1) {}
		    outDataFile = null;
		}
		// Removes the temporary file if it is still there, e.g. after a failure before the rename.
		// After a failed rename it holds the only copy of the data and is kept.
		if (!keepTmp) outFileTmp.delete();
		// Reset
		lastWrittenTimePoint = null;
		// A null stream means the append failed, so the written count is cleared along with the
		// stream.
		if (outDataFile == null) numDataPtsWritten = 0;
	    }
	} else {
	    // Create a new file
	    numDataPtsTotal = numDataPts;
	    // Any existing target is deleted, so a new file always starts with only the header.
	    try {
		if(inFile.exists() && inFile.isFile()) inFile.delete();
		if(outFileTmp.exists() && outFileTmp.isFile()){
		    outFileTmp.renameTo(new File(fileName));
		}
		outFileTmp = new File(fileName);
		outDataFile = new DataOutputStream(new BufferedOutputStream(
			new FileOutputStream(outFileTmp.getCanonicalFile())));
		// Same header layout as the append branch, but the time column's unit and description are
		// both "XLT".
		outDataFile.writeBytes(quoteDelim(annotations) + "\n");
		outDataFile.writeBytes(timePresent + "\n");
		outDataFile.writeBytes(numStreams + "\n");
		outDataFile.writeBytes(numDataPtsTotal + "\n");
		if(timePresent) outDataFile.writeBytes("TIME,");
		for(int i=0; i<numStreams; ++i){
		    if(i<(numStreams-1)){
			outDataFile.writeBytes(streamNames.get(i) + ",");
		    } else {
			outDataFile.writeBytes(streamNames.get(i) + "\n");
		    }
		}
		if(timePresent) outDataFile.writeBytes("XLT,");
		for(int i=0; i<numStreams; ++i){
		    if(i<(numStreams-1)){
			outDataFile.writeBytes(streamUnits.get(i) + ",");
		    } else {
			outDataFile.writeBytes(streamUnits.get(i) + "\n");
		    }
		}
		if(timePresent) outDataFile.writeBytes("XLT,");
		for(int i=0; i<numStreams; ++i){
		    if(i<(numStreams-1)){
			outDataFile.writeBytes(streamDescs.get(i) + ",");
		    } else {
			outDataFile.writeBytes(streamDescs.get(i) + "\n");
		    }
		}
		// The formatter is created only after the header is written; a failure here throws without
		// closing the stream, which stays assigned.
		if (timePresent) {
		    try {
			timeFormatter = EncodingFormatter.newInstance("XLT");
		    } catch (Exception ex) {
			throw new WriterException(this, "Unable to set up time track. XLT time formatter not found");
		    }
		}
		// Reset
		lastWrittenTimePoint = null;
		numDataPtsWritten = 0;
	    } catch(IOException ioe){
		try{
		    if (outDataFile != null) {
			outDataFile.close();
		    }
		} catch (IOException e) {}
		throw new WriterException(this, "Unable to write", ioe);
	    }
	}
    }
    
    /** Getter for the time point for the last data point written */
    @Override
    public long getLastWrittenTimePoint() throws WriterException{
        // Throws rather than return a default so callers can tell that nothing was written since
        // the last open or path change.
        if (lastWrittenTimePoint == null) throw new WriterException(this, "No last time point");
        return lastWrittenTimePoint;
    }
    
    /** Record the data */
    @Override
    public void write(DataPoint dataPtIn)
            throws WriterException {
        // The cap is checked before the point, so a rejected call changes neither the file nor the
        // counters.
        if (outDataFile == null) throw new WriterException(this, "CSV writer is not opened or ready.");
        // Compares the points in the file, copied rows included when appending, against the total
        // in the header.
        if (numDataPtsWritten >= numDataPtsTotal) throw new WriterException(this, "More than the specified number of points written.");
        // Get the data point
        DataPoint dp = dataPtIn;
        // A point needs a time and at least one value; the value count is not compared with the
        // stream count.
        if (dp == null || dp.getTime() == null || dp.getNumVals() < 1) throw new WriterException(this, "Invalid data point provided to CSV writer.");
        // Get the time, convert it and log it
        try {
            if (timePresent) {
		Double outTime = 0d;
                if (timeFormatter != null) {
		    // With a formatter the GMT time is converted and widened to double; without one the
		    // raw long is written as a double, e.g. 1000 becomes "1000.0".
		    outTime = ((Number)((GMTTranslator)timeFormatter).fromGMT(dp.getTime())).doubleValue();
		} else {
		    Long gmtTime = dp.getTime();
		    outTime = gmtTime.doubleValue();
                }
                outDataFile.writeBytes(outTime + ",");
            }
            // Get and log the data values
            for (int i=0; i<dp.getNumVals(); ++i) {
                Object dataVal = dp.getVal(i);
                if (i < dp.getNumVals() - 1) {
                    // Values must be Double or the cast throws ClassCastException; a null value is
                    // written as "NaN" so every row keeps its column count.
                    outDataFile.writeBytes((dataVal != null ? ((Double)dataVal).doubleValue() : Double.NaN) + ",");
                } else {
                    outDataFile.writeBytes((dataVal != null ? ((Double)dataVal).doubleValue() : Double.NaN) + "\n");
                }
            }
        } catch (IOException e) {
            throw new WriterException(this, "Error writing to CSV file", e);
        }
        // Updated only after the whole row is written; an IOException leaves the time and count
        // unchanged.
        lastWrittenTimePoint = dp.getTime();
        ++numDataPtsWritten;
    } // End of write
    
    /** Quotes a string that contains delimiters or quotes */
    private static String quoteDelim(String s) {
        // Quotes only when a comma, tab, CR, LF or quote is present, doubling inner quotes, e.g.
        // say "hi" becomes "say ""hi""" wrapped in quotes; readDelimStrgs reverses this.
        if (s.indexOf(',') < 0 && s.indexOf('\t') < 0 && s.indexOf('\r') < 0
                && s.indexOf('\n') < 0 && s.indexOf('"') < 0) return s;
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }
    
    /** Reads delimited strings from a data input stream */
    public ArrayList<String> readDelimStrgs(DataInputStream source, int maxNumStrgs)
            throws IOException{
	// Splits on comma, tab, CR or LF outside quotes and stops after maxNumStrgs non-empty fields
	// or at end of stream, so a call may stop mid-line and leave the rest for the next call.
	boolean quoted = false;
	char ch = '\n', prevCh = '\n', prevDelimOfNonEmptyStrg = '\n';
	int inByte = 0;
	ArrayList<String> dStrgVec = new ArrayList<String>(maxNumStrgs);
	String dStrg = new String();
	// ch starts as LF, so the first character is treated as following a line break.
	while(inByte != -1 && dStrgVec.size() < maxNumStrgs) {
	    prevCh = ch;
	    // Get the next character
	    inByte = source.read();
	    if(inByte != -1) {
		ch = (char) inByte;
	    }
	    if(inByte != -1 && ((ch != ',' && ch != '\t' && ch != '\r' && ch != '\n') || quoted)){
		// Quote marks toggle quoting and are dropped; a quote right after a closing quote reopens
		// quoting and is kept, so "x""y" yields x"y.
		if(ch == '"'){
		    quoted = !quoted;
		    // Add " to the string if the previous character was also a quote
		    if(quoted && prevCh == '"'){
			dStrg += ch;
		    }
		} else {
		    dStrg += ch;
		}
	    } else {
		// Trim the string
		dStrg = dStrg.trim();
		// An empty string between two commas is a missing value
		if(dStrg.equals("") &&
			dStrgVec.size() > 0 &&
			inByte != -1 &&
			prevDelimOfNonEmptyStrg == ',' &&
			ch == ','){
		    // A single space marks the missing value so it survives the empty-field skip below,
		    // e.g. a,,b yields a, space, b, while leading or repeated line breaks yield nothing.
		    dStrg = " ";
		}
		// Skip consecutive delimiters
		if(!dStrg.equals("")){
		    // prevDelimOfNonEmptyStrg records the delimiter that ended this field, so the
		    // missing-value rule applies only between two commas.
		    dStrgVec.add(dStrg);
		    prevDelimOfNonEmptyStrg = ch;
		}
		// Reset the delimited string
		dStrg = "";
	    }
	}
	// Fields are trimmed, and a shorter list than requested means the stream ended early; callers
	// check the size.
	return dStrgVec;
    }
    
    /** Close the data file */
    @Override
    public void close(){
        // Errors from closing are swallowed, including when nothing is open, and the reference is
        // cleared either way so isOpen reports false.
        try {
            outDataFile.close();
        } catch (Exception e) {}
        outDataFile = null;
    }
    
} // End of class
