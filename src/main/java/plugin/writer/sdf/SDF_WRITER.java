/*
 * Writes data points into a binary SDF file: a header of seven ints, the annotation bytes,
 * fixed-width space-padded ASCII blocks of names, units and descriptions, an optional time track
 * of doubles, then one column of doubles per stream. Callers set the path, streams, description
 * and expected point count, then call open, then write once per point, then close. open derives
 * the block offsets kept in shared fields and either creates a fresh file or rebuilds an existing
 * one in a temporary copy with room for the new rows. write seeks to those offsets plus the count
 * of rows already filled.
 */
package plugin.writer.sdf;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.GMTTranslator;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OfflineDataWriter;
import com.solralia.core.daccess.WriterException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class SDF_WRITER extends OfflineDataWriter {

    /**
     * Single configuration entry, paired by index with CONFIG_TYPES; setConfigs requires exactly
     * this many values.
     */
    private static final String[] CONFIG_NAMES = {"Output File Path"};

    private static final Class<?>[] CONFIG_TYPES = {File.class};

    /**
     * Seven header ints of four bytes each: stream count, point count, time flag, annotation
     * length and the three field widths, in the order open writes them.
     */
    private static final int HEADER_LENGTH = 4 * 7;
    private static final int DOUBLE_SIZE = 8;
    /**
     * Upper bound accepted for the stream count read from an existing file when appending.
     */
    private static final int MAX_NUM_STREAMS = 40000;

    private File outFile = null;

    /**
     * Written verbatim after the header; setDataDescription replaces null or empty text with ND,
     * but if it is never called the block is zero bytes long.
     */
    private transient String annotations = ""; // Data description
    private transient ArrayList<DataStream> dataStreams = null;
    /**
     * Points expected from the current session; numDataPtsTotal adds the points already in a file
     * being appended to, and numDataPtsWritten counts rows filled so far, copied ones included.
     */
    private transient int numDataPts = 0;
    private transient int numDataPtsWritten = 0;
    private transient int numDataPtsTotal = 0;
    /**
     * Decides whether a time column is laid out and written; no method in this class changes it.
     */
    private transient boolean timePresent = true;

    /**
     * Time of the most recent successful write; cleared by open, by a path change in setConfigs
     * and by a failed append, and reported by getLastWrittenTimePoint.
     */
    private transient Long lastWrittenTimePoint = null;
    private transient RandomAccessFile outRandFile = null;
    /**
     * Set only when appending with a time column, from the unit read out of the existing file;
     * write uses it to convert times, and a fresh open clears it so raw times are stored.
     */
    private transient EncodingFormatter timeFormatter = null;

    /**
     * Byte offsets of the units block, descriptions block, time track and first data column,
     * computed by open and used by write; timeTrackLocation is -1 when there is no time column.
     */
    private transient int unitsLocation;
    private transient int descsLocation;
    private transient int timeTrackLocation;
    private transient int dataTrackLocation;

    public SDF_WRITER() {
        // Registers the plugin name SDF with the base class.
        super.setName("SDF");
    }

    public void setFile(File fileIn) {
        // Sets the path directly, without the last-time reset that setConfigs applies on a path
        // change.
        outFile = fileIn;
    }

    public File getFile() {
        return outFile;
    }

    @Override
    public String getDescription() {

        String desc = "Writes data to a signal data format (SDF) binary file.";
        desc += ";  Filepath= " + (outFile != null ? outFile.getPath() : "Undef");
        return desc;

    }

    @Override
    public ArrayList<String> getConfigNames() {
        // Each call returns a new list, so callers may modify it without touching the constant.
        return new ArrayList<String>(Arrays.asList(CONFIG_NAMES));
    }

    @Override
    public ArrayList<Class<?>> getConfigTypes() {
        return new ArrayList<Class<?>>(Arrays.asList(CONFIG_TYPES));
    }

    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

        // Only the count is checked here; the single value is then cast to File.
        if (configs.size() != CONFIG_NAMES.length)
            throw new PluginConfigurationException(this, "Invalid configuration\nPlease provide values for all '"
                    + CONFIG_NAMES.length + "' configuration parameters");

        File outFileTmp = (File) configs.get(0);

        // A different path means the remembered last time point belongs to another file, so it is
        // dropped; the first configuration keeps it.
        if (outFile != null && !outFile.equals(outFileTmp)) {
            lastWrittenTimePoint = null;
        }

        outFile = outFileTmp;

    }

    @Override
    public ArrayList<Object> getConfigs() {

        ArrayList<Object> configs = new ArrayList<Object>();
        // Side effect: a missing path is replaced by an empty File so the returned list never
        // holds null.
        if (outFile == null)
            outFile = new File("");
        configs.add(outFile);
        return configs;
    }

    @Override
    public void setDataDescription(String annotationsIn) {
        if (annotationsIn != null && annotationsIn.length() > 0)
            annotations = annotationsIn;
        else
            annotations = "ND";
    }

    @Override
    public void setDataStreams(ArrayList<DataStream> dataStreamsIn) {
        if (dataStreamsIn == null || dataStreamsIn.isEmpty()) {
            dataStreams = null;
        }
        dataStreams = dataStreamsIn;
    }

    @Override
    public void setNumDataPoints(int numDataPtsIn) {
        // Negative counts are clamped to zero, which gives a fresh file with an empty body that
        // rejects every write.
        if (numDataPtsIn < 0)
            numDataPts = 0;
        else
            numDataPts = numDataPtsIn;
    }

    @Override
    public boolean isOpen() {
        return outRandFile != null;
    }

    @Override
    public void open(boolean appendedIn) throws WriterException {

        // setDataStreams must have been called with a list before open; an empty list closes the
        // writer and fails.
        int numStreams = dataStreams.size();
        if (numStreams <= 0) {
            close();
            throw new WriterException(this, "No data streams found.");
        }

        // Read in stream names, units and descriptions
        ArrayList<String> streamNames = new ArrayList<String>();
        ArrayList<String> streamUnits = new ArrayList<String>();
        ArrayList<String> streamDescs = new ArrayList<String>();
        for (int i = 0; i < numStreams; i++) {
            streamNames.add(dataStreams.get(i).getName());
            streamUnits.add(dataStreams.get(i).getUnit());
            streamDescs.add(dataStreams.get(i).getDescription());
        }
        String timeStreamName = "TIME";
        String timeStreamUnit = "ND";
        if (timePresent) {
            timeStreamUnit = "GMT_DATE";
        }
        String timeStreamDesc = "ND";

        byte[] timeStreamNameBytes;
        byte[] timeStreamUnitBytes;
        byte[] timeStreamDescBytes;
        byte[][] streamNamesBytes;
        byte[][] streamUnitsBytes;
        byte[][] streamDescsBytes;
        byte[] annotationBytes;
        int maxStreamNameBytesLen = 0;
        int maxStreamUnitBytesLen = 0;
        int maxStreamDescBytesLen = 0;
        int annotationBytesLen;
        try {

            // Seeding the maxima with the time column's strings keeps each field at least as wide
            // as TIME, its unit and ND; streams named A and B still get a name width of 4.
            maxStreamNameBytesLen = Math.max(maxStreamNameBytesLen, timeStreamName.getBytes("ASCII").length);
            maxStreamUnitBytesLen = Math.max(maxStreamUnitBytesLen, timeStreamUnit.getBytes("ASCII").length);
            maxStreamDescBytesLen = Math.max(maxStreamDescBytesLen, timeStreamDesc.getBytes("ASCII").length);

            // Find the max size of the stream names, descs and units
            for (int i = 0; i < numStreams; i++) {
                maxStreamNameBytesLen = Math.max(maxStreamNameBytesLen, streamNames.get(i).getBytes("ASCII").length);
                maxStreamUnitBytesLen = Math.max(maxStreamUnitBytesLen, streamUnits.get(i).getBytes("ASCII").length);
                maxStreamDescBytesLen = Math.max(maxStreamDescBytesLen, streamDescs.get(i).getBytes("ASCII").length);
            }

            if (maxStreamNameBytesLen < 1 || maxStreamUnitBytesLen < 1 || maxStreamDescBytesLen < 1) {
                close();
                throw new WriterException(this, "Name, unit or descr length ERROR");
            }

            // Allocate strings with the longest required size and initialize
            timeStreamNameBytes = new byte[maxStreamNameBytesLen];
            timeStreamUnitBytes = new byte[maxStreamUnitBytesLen];
            timeStreamDescBytes = new byte[maxStreamDescBytesLen];

            streamNamesBytes = new byte[numStreams][maxStreamNameBytesLen];
            streamUnitsBytes = new byte[numStreams][maxStreamUnitBytesLen];
            streamDescsBytes = new byte[numStreams][maxStreamDescBytesLen];

            // Fill all the string arrays with blanks first
            String blankStrg = " ";
            byte blankBytes = blankStrg.getBytes("ASCII")[0];
            for (int j = 0; j < maxStreamNameBytesLen; j++) {
                timeStreamNameBytes[j] = blankBytes;
            }
            for (int j = 0; j < maxStreamUnitBytesLen; j++) {
                timeStreamUnitBytes[j] = blankBytes;
            }
            for (int j = 0; j < maxStreamDescBytesLen; j++) {
                timeStreamDescBytes[j] = blankBytes;
            }
            for (int i = 0; i < numStreams; i++) {
                for (int j = 0; j < maxStreamNameBytesLen; j++) {
                    streamNamesBytes[i][j] = blankBytes;
                }
                for (int j = 0; j < maxStreamUnitBytesLen; j++) {
                    streamUnitsBytes[i][j] = blankBytes;
                }
                for (int j = 0; j < maxStreamDescBytesLen; j++) {
                    streamDescsBytes[i][j] = blankBytes;
                }
            }

            // Copy over relevant bytes for each string array
            byte[] strgBytes = timeStreamName.getBytes("ASCII");
            System.arraycopy(strgBytes, 0, timeStreamNameBytes, 0, strgBytes.length);
            strgBytes = timeStreamUnit.getBytes("ASCII");
            System.arraycopy(strgBytes, 0, timeStreamUnitBytes, 0, strgBytes.length);
            strgBytes = timeStreamDesc.getBytes("ASCII");
            System.arraycopy(strgBytes, 0, timeStreamDescBytes, 0, strgBytes.length);
            for (int i = 0; i < numStreams; i++) {
                strgBytes = streamNames.get(i).getBytes("ASCII");
                System.arraycopy(strgBytes, 0, streamNamesBytes[i], 0, strgBytes.length);
                strgBytes = streamUnits.get(i).getBytes("ASCII");
                System.arraycopy(strgBytes, 0, streamUnitsBytes[i], 0, strgBytes.length);
                strgBytes = streamDescs.get(i).getBytes("ASCII");
                System.arraycopy(strgBytes, 0, streamDescsBytes[i], 0, strgBytes.length);
            }
            annotationBytes = annotations.getBytes("ASCII");
            annotationBytesLen = annotationBytes.length;

        } catch (UnsupportedEncodingException ue) {
            throw new WriterException(this, "Unable to write", ue);
        }

        // Find an available temporary file name
        int indx = 0;
        String fileName = outFile.getPath();
        File inFile = new File(fileName);
        File outFileTmp = new File(fileName);
        while (outFileTmp.exists() && outFileTmp.isFile()) {
            outFileTmp = new File(fileName + indx + ".tmp");
            indx++;
        }

        outRandFile = null;
        RandomAccessFile inRandFile = null;

        // A fresh file is written when appending was not asked for or there is no existing file to
        // append to.
        if (!appendedIn || !inFile.exists() || !inFile.isFile()) {

            // Opened just to create a new well-formatted empty SDF file

            numDataPtsTotal = numDataPts;

            // Compute the locations of the various blocks of the file
            if (timePresent) {
                // indicate there is a time stream
                unitsLocation = HEADER_LENGTH + annotationBytesLen + ((numStreams + 1) * maxStreamNameBytesLen);
                descsLocation = unitsLocation + ((numStreams + 1) * maxStreamUnitBytesLen);
                timeTrackLocation = descsLocation + ((numStreams + 1) * maxStreamDescBytesLen);
                dataTrackLocation = timeTrackLocation + numDataPtsTotal * DOUBLE_SIZE;
            } else {
                // Without a time column each block holds one entry per stream and the data starts
                // straight after the descriptions.
                timeTrackLocation = -1;
                unitsLocation = HEADER_LENGTH + annotationBytesLen + (numStreams * maxStreamNameBytesLen);
                descsLocation = unitsLocation + (numStreams * maxStreamUnitBytesLen);
                dataTrackLocation = descsLocation + (numStreams * maxStreamDescBytesLen);
            }

            // The old file is deleted first, so a fresh open discards its contents.
            if (inFile.exists() && inFile.isFile()) {
                inFile.delete();
            }

            if (outFileTmp.exists() && outFileTmp.isFile()) {
                outFileTmp.renameTo(new File(fileName));
            }
            outFileTmp = new File(fileName);

            try {
                // Create file to write sdf data point to
                outRandFile = new RandomAccessFile(outFileTmp.getCanonicalFile(), "rw");

                // Write the headers and the file structure
                outRandFile.seek((long) 0);
                // RandomAccessFile writes ints big-endian, so the header is seven four-byte
                // big-endian values.
                outRandFile.writeInt(numStreams);
                outRandFile.writeInt(numDataPtsTotal);
                outRandFile.writeInt(timePresent ? 1 : 0);
                outRandFile.writeInt(annotationBytesLen);
                outRandFile.writeInt(maxStreamNameBytesLen);
                outRandFile.writeInt(maxStreamUnitBytesLen);
                outRandFile.writeInt(maxStreamDescBytesLen);
                outRandFile.write(annotationBytes);
                // Within each block the time column's entry comes first, then the streams in list
                // order, matching the +1 in the offset formulas.
                if (timePresent) {
                    outRandFile.write(timeStreamNameBytes, 0, maxStreamNameBytesLen);
                }
                for (int streamIdx = 0; streamIdx < numStreams; streamIdx++) { // info for each data stream
                    outRandFile.write(streamNamesBytes[streamIdx], 0, maxStreamNameBytesLen);
                }
                if (timePresent) {
                    outRandFile.write(timeStreamUnitBytes, 0, maxStreamUnitBytesLen);
                }
                for (int streamIdx = 0; streamIdx < numStreams; streamIdx++) {
                    outRandFile.write(streamUnitsBytes[streamIdx], 0, maxStreamUnitBytesLen);
                }
                if (timePresent) {
                    outRandFile.write(timeStreamDescBytes, 0, maxStreamDescBytesLen);
                }
                for (int streamIdx = 0; streamIdx < numStreams; streamIdx++) {
                    outRandFile.write(streamDescsBytes[streamIdx], 0, maxStreamDescBytesLen);
                }

            } catch (IOException ioe) {
                // On failure the half-written file is closed and the writer left unopened before
                // the error is raised.
                try {
                    if (outRandFile != null) {
                        outRandFile.close();
                    }
                } catch (IOException ioe2) {
                }
                outRandFile = null;
                throw new WriterException(this, "Unable to write", ioe);
            }

            // A fresh file has no rows yet, and clearing timeFormatter makes write store times
            // unconverted.
            lastWrittenTimePoint = null;
            numDataPtsWritten = 0;
            timeFormatter = null;
            return;
        }

        // Open the existing file for appending, creating a temporary in order to copy
        // over the old file and append to it.

        boolean inCloseReq = false;
        boolean outCloseReq = false;
        // keepTmp is set only when the rename fails, when the temporary file may hold the only
        // full copy of the data.
        boolean keepTmp = false;
        WriterException appendFailure = null;
        try {

            // Read in existing file
            inRandFile = new RandomAccessFile(inFile.getCanonicalFile(), "r");
            inCloseReq = true;

            // The existing header must have a stream count in 1..MAX_NUM_STREAMS equal to the
            // current one, at least one point, a time flag of 0 or 1 and a name width of at least
            // 1; each failure becomes an Unable to append error.
            inRandFile.seek((long) 0);
            int numStreamsTmp = inRandFile.readInt();
            if (numStreamsTmp < 1)
                throw new Exception("Number of streams < 1");
            if (numStreamsTmp > MAX_NUM_STREAMS)
                throw new Exception("Number of streams > MAX_NUM_STREAMS");
            if (numStreamsTmp != numStreams)
                throw new Exception("Incompatible # of streams");
            int numDataPtsTmp = inRandFile.readInt();
            if (numDataPtsTmp < 1)
                throw new Exception("Number of data points < 1");
            boolean timePresentTmp;
            int intVal = inRandFile.readInt();
            if (intVal == 0)
                timePresentTmp = false;
            else if (intVal == 1)
                timePresentTmp = true;
            else
                throw new Exception("Invalid time track flag");
            int annotationBytesLenTmp = inRandFile.readInt();
            int maxStreamNameBytesLenTmp = inRandFile.readInt();
            if (maxStreamNameBytesLenTmp < 1)
                throw new Exception("Stream name length < 1");
            int maxStreamUnitBytesLenTmp = inRandFile.readInt();
            int maxStreamDescBytesLenTmp = inRandFile.readInt();

            // Compute the locations of the various blocks of the input file
            int unitsLocationTmp;
            int timeTrackLocationTmp;
            int dataTrackLocationTmp;
            if (timePresentTmp) {
                unitsLocationTmp = HEADER_LENGTH + annotationBytesLenTmp + ((numStreamsTmp + 1) * maxStreamNameBytesLenTmp);
                int descsLocationTmp = unitsLocationTmp + ((numStreamsTmp + 1) * maxStreamUnitBytesLenTmp);
                timeTrackLocationTmp = descsLocationTmp + ((numStreamsTmp + 1) * maxStreamDescBytesLenTmp);
                dataTrackLocationTmp = timeTrackLocationTmp + numDataPtsTmp * DOUBLE_SIZE;
            } else {
                timeTrackLocationTmp = -1;
                unitsLocationTmp = HEADER_LENGTH + annotationBytesLenTmp + (numStreamsTmp * maxStreamNameBytesLenTmp);
                int descsLocationTmp = unitsLocationTmp + (numStreamsTmp * maxStreamUnitBytesLenTmp);
                dataTrackLocationTmp = descsLocationTmp + (numStreamsTmp * maxStreamDescBytesLenTmp);
            }

            // Check the time track unit of the existing file
            inRandFile.seek(unitsLocationTmp);
            byte[] streamUnitBytes = new byte[maxStreamUnitBytesLenTmp];
            int numReadBytes;
            for (int i = 0; i < (timePresent ? 1 : 0) + dataStreams.size(); i++) {
                Arrays.fill(streamUnitBytes, (byte) 0);
                // The fixed-width field is decoded as UTF-8 and trimmed of its space padding; an
                // empty result becomes ND.
                numReadBytes = inRandFile.read(streamUnitBytes);
                String streamUnit = "";
                if (numReadBytes > 0) {
                    streamUnit = (new String(streamUnitBytes, 0, numReadBytes, "UTF-8")).trim();
                }
                if (streamUnit.equals("")) {
                    streamUnit = "ND";
                }

                if (i == 0) { // Verify the time track unit
                    if (timePresent) {
                        try {
                            // The unit must yield a formatter that is a GMTTranslator; anything
                            // else, including a failure inside newInstance, is reported as an
                            // unsupported time format. The formatter found is kept for write.
                            timeFormatter = EncodingFormatter.newInstance(streamUnit.toUpperCase());
                            if (timeFormatter instanceof GMTTranslator)
                                break;
                            throw new Exception();
                        } catch (Exception ex) {
                            throw new WriterException(this, "Time format not supported : " + streamUnit.toUpperCase());
                        }
                    } else {
                        timeFormatter = null;
                        break;
                    }
                }
            }


            // The new file is sized for the old rows plus the points expected now; 10 existing and
            // 5 new give 15 rows per column, so the data offsets stride by 15.
            numDataPtsTotal = numDataPts + numDataPtsTmp;

            // Compute the locations of the various blocks of the file
            if (timePresent) {
                // indicate there is a time stream
                unitsLocation = HEADER_LENGTH + annotationBytesLen + ((numStreams + 1) * maxStreamNameBytesLen);
                descsLocation = unitsLocation + ((numStreams + 1) * maxStreamUnitBytesLen);
                timeTrackLocation = descsLocation + ((numStreams + 1) * maxStreamDescBytesLen);
                dataTrackLocation = timeTrackLocation + numDataPtsTotal * DOUBLE_SIZE;
            } else {
                timeTrackLocation = -1;
                unitsLocation = HEADER_LENGTH + annotationBytesLen + (numStreams * maxStreamNameBytesLen);
                descsLocation = unitsLocation + (numStreams * maxStreamUnitBytesLen);
                dataTrackLocation = descsLocation + (numStreams * maxStreamDescBytesLen);
            }

            // Open the output file
            outRandFile = new RandomAccessFile(outFileTmp.getCanonicalFile(), "rw");
            outCloseReq = true;

            // Write the headers and the file structure
            outRandFile.seek((long) 0);
            outRandFile.writeInt(numStreams);
            outRandFile.writeInt(numDataPtsTotal);
            outRandFile.writeInt(timePresent ? 1 : 0);
            outRandFile.writeInt(annotationBytesLen);
            outRandFile.writeInt(maxStreamNameBytesLen);
            outRandFile.writeInt(maxStreamUnitBytesLen);
            outRandFile.writeInt(maxStreamDescBytesLen);
            outRandFile.write(annotationBytes);
            if (timePresent) {
                outRandFile.write(timeStreamNameBytes, 0, maxStreamNameBytesLen);
            }
            for (int streamIdx = 0; streamIdx < numStreams; streamIdx++) { // info for each data stream
                outRandFile.write(streamNamesBytes[streamIdx], 0, maxStreamNameBytesLen);
            }
            if (timePresent) {
                outRandFile.write(timeStreamUnitBytes, 0, maxStreamUnitBytesLen);
            }
            for (int streamIdx = 0; streamIdx < numStreams; streamIdx++) {
                outRandFile.write(streamUnitsBytes[streamIdx], 0, maxStreamUnitBytesLen);
            }
            if (timePresent) {
                outRandFile.write(timeStreamDescBytes, 0, maxStreamDescBytesLen);
            }
            for (int streamIdx = 0; streamIdx < numStreams; streamIdx++) {
                outRandFile.write(streamDescsBytes[streamIdx], 0, maxStreamDescBytesLen);
            }

            // Old rows are copied eight raw bytes at a time, so no value is re-encoded.
            byte[] valBytes = new byte[DOUBLE_SIZE];

            // Write out all existing time points
            long pos = timeTrackLocationTmp;
            inRandFile.seek(pos);
            pos = timeTrackLocation;
            outRandFile.seek(pos);
            for (int j = 0; j < numDataPtsTmp; j++) {
                inRandFile.read(valBytes);
                outRandFile.write(valBytes);
            }

            // Write out all existing data points
            for (int streamIdx = 0; streamIdx < numStreamsTmp; streamIdx++) {
                pos = dataTrackLocationTmp + (long) streamIdx * numDataPtsTmp * DOUBLE_SIZE;
                inRandFile.seek(pos);
                pos = dataTrackLocation + (long) streamIdx * numDataPtsTotal * DOUBLE_SIZE;
                outRandFile.seek(pos);
                for (int j = 0; j < numDataPtsTmp; j++) {
                    inRandFile.read(valBytes);
                    outRandFile.write(valBytes);
                }
            }

            // Counting the copied rows as written makes the next write fill the row right after
            // the old data.
            numDataPtsWritten = numDataPtsTmp;

            // Close input file
            try {
                inRandFile.close();
            } catch (IOException e) {
            }
            inRandFile = null;
            inCloseReq = false;
            // The original is deleted only after the copy is complete and both handles are closed,
            // and then the temporary file takes its name.
            if (inFile.exists() && inFile.isFile()) {
                inFile.delete();
            }

            // Close output file
            try {
                outRandFile.close();
            } catch (Exception e) {
            }
            outRandFile = null;
            outCloseReq = false;
            if (outFileTmp.exists() && outFileTmp.isFile()) {
                if (!outFileTmp.renameTo(new File(fileName))) {
                    keepTmp = true;
                    throw new WriterException(this, "Unable to rename " + outFileTmp.getPath() + " to " + fileName);
                }
            }
            // Reopen the file for writing
            outRandFile = new RandomAccessFile(new File(fileName).getCanonicalFile(), "rw");

            lastWrittenTimePoint = null;

            // The finally block still runs on this return; both flags are false and the rename has
            // moved the temporary file, so its delete finds nothing there.
            return;
        } catch (Exception e) {
            // WriterExceptions pass through unchanged; other failures, the header checks included,
            // are wrapped.
            appendFailure = (e instanceof WriterException) ? (WriterException) e : new WriterException(this, "Unable to append", e);
        } finally {

            // Close input file
            if (inCloseReq) {
                try {
                    if (inRandFile != null) {
                        inRandFile.close();
                    }
                } catch (IOException ioe) {
                }
                inRandFile = null;
            }

            // Close output file
            if (outCloseReq) {
                try {
                    outRandFile.close();
                } catch (IOException ioe) {
                }
                outRandFile = null;
            }

            // Delete the temporary output file, unless a failed rename left the only copy in it
            if (!keepTmp) outFileTmp.delete();
        }

        // Appending failed, the writer is left unopened
        lastWrittenTimePoint = null;
        // The row count is reset along with the last time before the saved failure is rethrown.
        numDataPtsWritten = 0;
        throw appendFailure;

    }

    @Override
    public long getLastWrittenTimePoint() throws WriterException {

        // Only a successful write sets the value, so after open or a path change this throws until
        // a point is written.
        if (lastWrittenTimePoint == null)
            throw new WriterException(this, "No last time point");
        return lastWrittenTimePoint;
    }

    @Override
    public void write(DataPoint dataPtIn) throws WriterException {

        if (outRandFile == null)
            throw new WriterException(this, "SDF writer is not opened or ready.");

        // Rows are capped at numDataPtsTotal; with 15 total and 15 already written the next call
        // throws.
        if (numDataPtsWritten >= (numDataPtsTotal))
            throw new WriterException(this, "More than the specified number of points written.");

        DataPoint dp = dataPtIn;
        // A point needs a time and at least one value.
        if (dp == null || dp.getTime() == null || dp.getNumVals() < 1)
            throw new WriterException(this, "Invalid data point provided to SDF writer.");
        try {
            if (timePresent) {
                Long gmtTime = dp.getTime();
                Double outTime = 0.0;
                // Times pass through the GMTTranslator found when appending; otherwise the raw
                // long time is stored as a double.
                if (timeFormatter != null)
                    outTime = ((Number) ((GMTTranslator) timeFormatter).fromGMT(gmtTime)).doubleValue();
                else
                    outTime = gmtTime.doubleValue();
                // Row n of the time track is at timeTrackLocation + 8n; with the track at 72, the
                // third point (n = 2) goes to 88.
                outRandFile.seek(timeTrackLocation + numDataPtsWritten * DOUBLE_SIZE);
                outRandFile.writeDouble(outTime);
            }

            // Write values
            for (int i = 0; i < dp.getNumVals(); i++) {
                Object dataVal = dp.getVal(i);
                // Value i belongs to stream i: its column starts at dataTrackLocation +
                // i*numDataPtsTotal*8, then 8 bytes per row. With data at 152, 10 rows and n = 3,
                // stream 1 goes to 152 + 80 + 24 = 256.
                outRandFile.seek(dataTrackLocation + (long) i * numDataPtsTotal * DOUBLE_SIZE + (long) numDataPtsWritten * DOUBLE_SIZE);
                // A null value is stored as NaN so every row keeps its full width.
                outRandFile.writeDouble(dataVal != null ? ((Double) dataVal).doubleValue() : Double.NaN);
            }
        } catch (IOException e) {
            throw new WriterException(this, "Error writing to SDF file", e);
        }

        // The time and count advance only after all values are written; an IOException leaves them
        // unchanged.
        lastWrittenTimePoint = dp.getTime();
        numDataPtsWritten++;


    }

    @Override
    public void close() throws WriterException {
        try {
            // Any exception, including the one from calling close with no open handle, is
            // swallowed, so close can be called in any state and leaves the writer unopened.
            outRandFile.close();
        } catch (Exception e) {
        }
        outRandFile = null;
    }

}
