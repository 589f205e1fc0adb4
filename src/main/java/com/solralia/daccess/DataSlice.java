package com.solralia.daccess;

import com.solralia.core.UserToolkit;
import com.solralia.model.AppException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * File backed cache of fixed-width data slices (rows of int, long or double values)
 */
public class DataSlice
{
    /** Data type of the slice values with its size in bytes */
    public static enum DataType { INT(4), LONG(8), DOUBLE(8);
        /**
         * These sizes match the byte counts of RandomAccessFile writeInt, writeLong and
         * writeDouble, and every file offset is computed from them.
         */
        public final int byteSize;
        DataType(int byteSizeIn) { byteSize = byteSizeIn; }
    }
    
    static {
        UserToolkit.fixEnumPersistenceDelegate(DataType.class);
    }
    
    public static final int DEFAULT_BLOCKING_SIZE = 10000;
    /**
     * Only the first 16 bytes of the header are written: slice count, start offset, parameter
     * count and type ordinal. Slice data always starts at byte 32, so changing this breaks
     * existing files.
     */
    private static final int HEADER_SIZE = 32;
    
    /**
     * filePath is the only non-transient field. Everything else is rebuilt from the file header
     * when the cache is reopened.
     */
    private String filePath = null;     
    private transient int numSlices = -1;      
    private transient int startOffset = -1;    // file offset (relative to slice index)
    private transient int numParams = -1;  
    private transient DataType dataType = null;
    private transient boolean writingData = false;
    private transient int blockingSize = 0; 
    private transient int currentIndex = -1;
    private transient int startIndexBlockedData = -1;
    private transient int stopIndexBlockedData = -1;
    private transient int numSlicesWritten = 0;
    private transient RandomAccessFile sliceAccess;
    private transient File sliceAccessFile; 
    private transient int[][] intBlock;
    private transient long[][] longBlock;
    private transient double[][] doubleBlock;
  
    /** Constructor */
    public DataSlice()
    {
        // The -1 values mean unknown until a header is read. A reader can start this way, but a
        // writer needs numParams.
        numParams = -1; 
        numSlices = -1;        
        startOffset = -1;
        sliceAccess = null; 
    }
    
    /** 
     * Constructor
     * @param numParamsIn - number of parameters
     */
    public DataSlice(int numParamsIn)
    {
        // A new writer starts with zero slices, and -1 in startOffset means non-cyclic.
        numParams = numParamsIn; 
        numSlices = 0;        
        startOffset = -1;
        sliceAccess = null; 
    }
    
            
    /**
     * Set the file cache used to store data slices
     * @param filePathIn - file cache containing data
     */
    public void setFilePath(String filePathIn)
    {
        filePath = filePathIn;
    }
    
    /**
     * Get the file cache used to store data slices
     * @return filePath
     */
    public String getFilePath()
    {
        return filePath;
    }
    
    
    /**
     * Open a file cache for data slice writing
     * @param appended - If true, data will be appended to the current data cache if any
     * @throws AppException
     */
    public void openWriter(boolean appended) throws AppException
    {
        // Create/Open file cache
        try {               
            writingData = false;
            // A blocking size below 1 falls back to the default.
            if (blockingSize < 1) {
                blockingSize = DEFAULT_BLOCKING_SIZE;
            }
            sliceAccessFile = UserToolkit.getCanonicalFile(filePath);                
            if (appended && (sliceAccessFile.exists() && sliceAccessFile.isFile())) {                    
                sliceAccess = new RandomAccessFile(sliceAccessFile, "rw");                                       
                // readFileHeader overwrites numParams, numSlices, startOffset and dataType with
                // the stored values, so the requested width is saved first for the comparison.
                int numParamsTmp = numParams;
                readFileHeader();           
                // When appending, writes continue after the slices the file already holds.
                numSlicesWritten = numSlices;
                if (numParamsTmp != numParams) {
                    numParams = numParamsTmp;
                    // Incompatible params, reopen as new                       
                    sliceAccess.close();                    
                    appended = false;                        
                }
            }
            else {
                appended = false;
            }
            if (!appended) {
                // A new cache replaces any existing file. Opening is tried up to 5 times, 1 second
                // apart, and the fifth failure is rethrown.
                sliceAccessFile.delete();                
                long RETRY_WAIT_TIME = 1000;
                int retryCnt = 0;
                while (retryCnt < 5) {// wait and retry if open fails
                    try {                        
                        sliceAccess = new RandomAccessFile(sliceAccessFile, "rw");                          
                    } catch (FileNotFoundException fnfe) {
                        if (retryCnt == 4) {
                            throw fnfe;
                        }
                        synchronized (this) {
                            // The timed wait only serves as a pause between retries. An
                            // interruption is ignored and still counts as a retry.
                            try { wait(RETRY_WAIT_TIME); } catch (InterruptedException ie) {} 
                            ++retryCnt;
                            continue;
                        }
                    } 
                    break;
                }
                numSlices = 0; 
                numSlicesWritten = 0;
                startOffset = -1;
                dataType = null;
            }                      
            blockWriterData();// initializes block data
            writingData = true;                                            
         } 
         catch (FileNotFoundException fnfe) { throw new AppException(this, fnfe);
         } catch(UnsupportedEncodingException use) { throw new AppException(this, use);
         } catch(IOException ioe) { throw new AppException(this, ioe);
         } finally {               
            // writingData only becomes true once setup has fully succeeded. On any failure the
            // handle is closed here, so a half-opened file is not left behind.
            if (!writingData) {
                try { if (sliceAccess != null) { sliceAccess.close(); }} catch (IOException ioe) {}
            }
        }        
    }
    
    /**
     * Open a file cache for data slice writing
     * @param filePathIn - file cache location
     * @throws AppException
     */
    public void openWriter(String filePathIn) throws AppException
    {
        filePath = filePathIn;
        openWriter(false);
    }
    
    /**
     * Open a file cache for data slice writing
     * @param filePathIn - file cache location
     * @param appendedIn - If true, data will be appended to the current data cache if any
     * @throws AppException
     */
    public void openWriter(String filePathIn, boolean appendedIn) throws AppException
    {
        filePath = filePathIn;
        openWriter(appendedIn);
    }
    
    /**
     * Open a file cache for data slice writing
     * @param filePathIn - file cache location
     * @param blockingSizeIn - size of data page cache
     * @throws AppException
     */
    public void openWriter(String filePathIn, int blockingSizeIn) throws AppException
    {
        filePath = filePathIn;
        blockingSize = blockingSizeIn;
        openWriter(false);
    }
    
    /**
     * Open a file cache for data slice writing
     * @param filePathIn - file cache location
     * @param blockingSizeIn - size of data page cache
     * @param appendedIn - If true, data will be appended to the current data cache if any
     * @throws AppException
     */
    public void openWriter(String filePathIn, int blockingSizeIn, boolean appendedIn) throws AppException
    {        
        filePath = filePathIn;
        blockingSize = blockingSizeIn;
        openWriter(appendedIn); 
    }
    
    
    /**
     * Apply a static file offset to data in the cache file (allows the number of added slices to be be treated as if it is unknown)
     * @throws AppException
     */
    public void fixNumSlices() throws AppException
    {   
        if (startOffset != -1) {
            throw new AppException(this, "Number of slices is already fixed");
        }
        if (numSlices < 1) {
            throw new AppException(this, "Number of slices added must be greater than 0 to fix it");
        }        
        // The slot for the next write is the count of slices already flushed, wrapped by the slice
        // count. For example, 12 slices written with numSlices at 5 gives startOffset 2. From then
        // on the file is treated as a ring that is overwritten in place.
        startOffset = numSlicesWritten % numSlices;
    }
    
    /**
     * Check whether or not the number of entries cache file is considered unknown/cycled
     * @return true, if number of slices is fixed (not dynamically updated)
     */
    public boolean isNumSlicesFixed()
    {
        return startOffset != -1;
    }
 
    
    /**
     * Initialize writer block data
     */
    private void blockWriterData()
    {
        startIndexBlockedData = -1;       
        stopIndexBlockedData = -1;          
        intBlock = null;
        longBlock = null;
        doubleBlock = null;
    }
        
    
    /**
     * Add slice of integer data
     * @param vals - slice values
     * @throws AppException
     */
    public void addSlice(int[] vals) throws AppException
    {
        if (dataType == null) { dataType = DataType.INT; }
        else if (dataType != DataType.INT) {
            throw new AppException(this, "Unable to update data cache. Incomptible data slice type. Expecting integer type.");
        }
                
        if (intBlock == null) {            
            // Rows are preallocated with numParams columns, so numParams must be set through the
            // DataSlice(int) constructor before slices are added.
            intBlock = new int[blockingSize][numParams];
        } 
        
        // add data to block
        if (stopIndexBlockedData == -1) {
            // initialize indices
            startIndexBlockedData++;
            // stopIndexBlockedData == -1 means the buffer is empty. startIndexBlockedData then
            // moves one past the last flushed index, or from -1 to 0 on the first add.
            stopIndexBlockedData = (startIndexBlockedData);
        }
        else {
            ++stopIndexBlockedData;
        }
        
        // Buffer row of this slice. For example, with blockingSize 3 the rows 0, 1 and 2 fill the
        // block, and the add that reaches row 2 flushes it.
        int relativeIndex = (stopIndexBlockedData - startIndexBlockedData);
        int[] valsTmp = intBlock[relativeIndex];                
        // The rows of this block are reused between flushes. Refilling with the sentinel keeps a
        // short input from inheriting the previous slice's values, and values past numParams are
        // dropped.
        Arrays.fill(valsTmp, Integer.MIN_VALUE);

        for(int i=0; i<vals.length; ++i) {
            if (i < numParams) {
                valsTmp[i] = vals[i];
            }
        }   
                
        if (startOffset == -1) {
            ++numSlices;
        }
                
        // block writes if needed
        if (relativeIndex == (blockingSize-1)) {
            writeBlockData();
        }       
    }    
    
    /**
     * Add slice of integer data
     * @param vals - slice values
     * @param bindings - parameter indices the values correspond to
     * @throws AppException
     */
     public void addSlice(int[] vals, int[] bindings) throws AppException
    {
        if (dataType == null) { dataType = DataType.INT; }
        else if (dataType != DataType.INT) {
            throw new AppException(this, "Unable to update data cache. Incomptible data slice type. Expecting integer.");
        }
        
        // Every slot not named in bindings keeps the MIN_VALUE sentinel. Bindings outside
        // 0..numParams-1 are skipped, and vals must be at least as long as bindings.
        int[] valsTmp = new int[numParams];
        for (int i=0; i<numParams; ++i) {
            valsTmp[i] = Integer.MIN_VALUE;
        }
        for(int i=0; i<bindings.length; ++i) {
            if (bindings[i] >=0 && bindings[i] < numParams) {
                valsTmp[bindings[i]] = vals[i];
            }
        }        
        
        // add data to block
        if (stopIndexBlockedData == -1) {
            // initialize indices
            startIndexBlockedData++;
            stopIndexBlockedData = (startIndexBlockedData);
        }
        else {
            ++stopIndexBlockedData;
        }
        int relativeIndex = (stopIndexBlockedData - startIndexBlockedData);
        
        if (intBlock == null) {            
            // In the bindings variants the outer array is allocated without rows, and each add
            // stores its own fresh row array.
            intBlock = new int[blockingSize][];
        }        
        intBlock[relativeIndex] = valsTmp;
        
        if (startOffset == -1) {
            ++numSlices;
        }
                
        // block writes if needed
        if (relativeIndex == (blockingSize-1)) {
            writeBlockData();
        }       
    }    
    
    /**
     * Add slice of long integer data
     * @param vals - slice values
     * @throws AppException
     */
    public void addSlice(long[] vals) throws AppException
    {
        if (dataType == null) { dataType = DataType.LONG; }
        else if (dataType != DataType.LONG) {
            throw new AppException(this, "Unable to update data cache. Incomptible data slice type. Expecting long.");
        }
        
        if (longBlock == null) {            
            longBlock = new long[blockingSize][numParams];
        }
        
        // add data to block
        if (stopIndexBlockedData == -1) {
            // initialize indices
            startIndexBlockedData++;
            stopIndexBlockedData = (startIndexBlockedData);
        }
        else {
            ++stopIndexBlockedData;
        }
        
        int relativeIndex = (stopIndexBlockedData - startIndexBlockedData);
        long[] valsTmp = longBlock[relativeIndex];      
        Arrays.fill(valsTmp, Long.MIN_VALUE);

        for(int i=0; i<vals.length; ++i) {
            if (i < numParams) {
                valsTmp[i] = vals[i];
            }
        }   
                
        if (startOffset == -1) {
            ++numSlices;
        }
                
        // block writes if needed
        if (relativeIndex == (blockingSize-1)) {
            writeBlockData();
        }       
    }    
    
    /**
     * Add slice of long integer data
     * @param vals - slice values
     * @param bindings - parameter indices the values correspond to
     * @throws AppException
     */
     public void addSlice(long[] vals, int[] bindings) throws AppException
    {
        if (dataType == null) { dataType = DataType.LONG; }
        else if (dataType != DataType.LONG) {
            throw new AppException(this, "Unable to update data cache. Incomptible data slice type. Expecting long.");
        }
        
        long[] valsTmp = new long[numParams];
        for (int i=0; i<numParams; ++i) {
            valsTmp[i] = Long.MIN_VALUE;
        }
        for(int i=0; i<bindings.length; ++i) {
            if (bindings[i] >=0 && bindings[i] < numParams) {
                valsTmp[bindings[i]] = vals[i];
            }
        }        
        
        // add data to block
        if (stopIndexBlockedData == -1) {
            // initialize indices
            startIndexBlockedData++;
            stopIndexBlockedData = (startIndexBlockedData);
        }
        else {
            ++stopIndexBlockedData;
        }
        int relativeIndex = (stopIndexBlockedData - startIndexBlockedData);
        
        if (longBlock == null) {            
            longBlock = new long[blockingSize][];
        }
        
        longBlock[relativeIndex] = valsTmp;
        
        if (startOffset == -1) {
            ++numSlices;
        }
                
        // block writes if needed
        if (relativeIndex == (blockingSize-1)) {
            writeBlockData();
        }       
    }    
    
    /**
     * Add slice of double precision floating point data
     * @param vals - slice values
     * @throws AppException
     */
    public void addSlice(double[] vals) throws AppException
    {
        if (dataType == null) { dataType = DataType.DOUBLE; }
        else if (dataType != DataType.DOUBLE) {
            throw new AppException(this, "Unable to update data cache. Incomptible data slice type. Expecting double.");
        }
        
        if (doubleBlock == null) {
            doubleBlock = new double[blockingSize][numParams];
        }
        
        // add data to block
        if (stopIndexBlockedData == -1) {
            // initialize indices
            startIndexBlockedData++;
            stopIndexBlockedData = (startIndexBlockedData);
        }
        else {
            ++stopIndexBlockedData;
        }
        
        int relativeIndex = (stopIndexBlockedData - startIndexBlockedData);
        double[] valsTmp = doubleBlock[relativeIndex];                 
        // NaN marks parameters that were not supplied, like MIN_VALUE for the integer types.
        Arrays.fill(valsTmp, Double.NaN);

        for(int i=0; i<vals.length; ++i) {
            if (i < numParams) {
                valsTmp[i] = vals[i];
            }
        }     
                
        if (startOffset == -1) {
            ++numSlices;
        }
                
        // block writes if needed
        if (relativeIndex == (blockingSize-1)) {
            writeBlockData();
        }      
    }    
    
    /**
     * Add slice of double-precision floating point data
     * @param vals - slice values
     * @param bindings - parameter indices the values correspond to
     * @throws AppException
     */
     public void addSlice(double[] vals, int[] bindings) throws AppException
    {
        if (dataType == null) { dataType = DataType.DOUBLE; }
        else if (dataType != DataType.DOUBLE) {
            throw new AppException(this, "Unable to update data cache. Incomptible data slice type. Expecting double.");
        }
        
        double[] valsTmp = new double[numParams];
        for (int i=0; i<numParams; ++i) {
            valsTmp[i] = Double.NaN;
        }
        for(int i=0; i<bindings.length; ++i) {
            if (bindings[i] >=0 && bindings[i] < numParams) {
                valsTmp[bindings[i]] = vals[i];
            }
        }        
        
        // add data to block
        if (stopIndexBlockedData == -1) {
            // initialize indices
            startIndexBlockedData++;
            stopIndexBlockedData = (startIndexBlockedData);
        }
        else {
            ++stopIndexBlockedData;
        }
        int relativeIndex = (stopIndexBlockedData - startIndexBlockedData);
        
        if (doubleBlock == null) {            
            doubleBlock = new double[blockingSize][];
        }        
        doubleBlock[relativeIndex] = valsTmp;
        
        if (startOffset == -1) {
            ++numSlices;
        }
                
        // block writes if needed
        if (relativeIndex == (blockingSize-1)) {
            writeBlockData();
        }       
    }    
    
    /**
     * Write data blocked in memory to file cache
     * @throws AppException
     */
    private void writeBlockData() throws AppException
    {
        // Nothing is buffered, for example straight after a flush or on a fresh writer.
        if (startIndexBlockedData == -1 || stopIndexBlockedData == -1) {
            return;
        }
        int numBlockedPts = (stopIndexBlockedData - startIndexBlockedData + 1);        
        if (numBlockedPts < 1) {
            return;
        }   
        if (dataType == null) {
            throw new AppException(this, "Unable to update data cache. Invalid block data type");
        }
        
        // write data to file access
        try {
            if (startOffset == -1) {                
                // Non-cyclic rows are appended after everything flushed so far. For example, with
                // INT, numParams 3 and 10 slices written, the offset is 32 + 10*3*4 = 152.
                sliceAccess.seek(HEADER_SIZE + (numSlicesWritten * numParams * dataType.byteSize));
                for(int j=0; j<numBlockedPts;++j) {                      
                    for(int i=0; i<numParams; ++i) {                        
                        switch(dataType) { 
                            case INT:
                                sliceAccess.writeInt(intBlock[j][i]); 
                                break;
                            case LONG:
                                sliceAccess.writeLong(longBlock[j][i]); 
                                break;
                            case DOUBLE:
                                sliceAccess.writeDouble(doubleBlock[j][i]); 
                                break;
                        }
                    }    
                    ++numSlicesWritten;
                }            
            }
            else {  
                // cyclic writing: wrap to the first slice after the last one
                sliceAccess.seek(HEADER_SIZE + (startOffset * numParams * dataType.byteSize));
                for(int j=0; j<numBlockedPts;++j) {                      
                    for(int i=0; i<numParams; ++i) {                        
                        switch(dataType) { 
                            case INT:
                                sliceAccess.writeInt(intBlock[j][i]); 
                                break;
                            case LONG:
                                sliceAccess.writeLong(longBlock[j][i]); 
                                break;
                            case DOUBLE:
                                sliceAccess.writeDouble(doubleBlock[j][i]); 
                                break;
                        }
                    }
                    // In cyclic mode startOffset is the physical slot for the next row. After the
                    // last slot it wraps to 0, and the file pointer has to move back to just after
                    // the header, because sequential writes would otherwise run past the ring.
                    startOffset = ((startOffset+1) % numSlices);
                    if (startOffset == 0) {
                        sliceAccess.seek(HEADER_SIZE + (startOffset * numParams * dataType.byteSize));                        
                    }
                }
            }
            // After a flush start holds the last flushed index and stop is -1. The next add then
            // increments start and begins again at buffer row 0.
            startIndexBlockedData = stopIndexBlockedData;
            stopIndexBlockedData = -1;
        }
        catch (IOException t) {
            throw new AppException(this, "Unable to update data cache", t);
        }        
    }
        
                
    /**
     * Write file header information
     */
    private void writeFileHeader() throws AppException
    {
        try {
            sliceAccess.seek(0);
            // The header is only written from close(). A file that was never closed does not get
            // its counts updated.
            sliceAccess.writeInt(numSlices);
            sliceAccess.writeInt(startOffset);
            sliceAccess.writeInt(numParams);
            sliceAccess.writeInt(dataType != null ? dataType.ordinal() : -1);    
         } catch (IOException t) {
            throw new AppException(this, "Unable to intialize data cache header", t);
        }        
    }
    
    /**
     * Read file header information
     */
    private void readFileHeader() throws AppException
    {
        try {
            sliceAccess.seek(0);
            numSlices = sliceAccess.readInt();
            startOffset = sliceAccess.readInt();
            numParams = sliceAccess.readInt();
            int ordinal = sliceAccess.readInt();
            DataType[] dataTypes = DataType.values();
            // The header stores the enum ordinal, so the order of the DataType constants is part
            // of the file format. Reordering them would misread existing files. An out-of-range
            // ordinal becomes null.
            dataType = (-1 < ordinal && ordinal < dataTypes.length) ? dataTypes[ordinal] : null;
        } catch (IOException t) {
            throw new AppException(this, "Error reading cache file header.", t);
        }
        // A null type is only accepted for an empty cache. A file that has slices but no readable
        // type is rejected.
        if (numSlices > 0 && dataType == null) {
            throw new AppException(this, "Error reading cache file header. Data cache file is corrupted");
        }
    }
    
            
    
    /**
     * Open a file cache for data slice reading
     * @throws AppException
     */
    public void openReader() throws AppException
    {
        // Same default as the writer when no positive blocking size was given.
        if (blockingSize < 1) {
            blockingSize = DEFAULT_BLOCKING_SIZE;
        }
        // A blank path is rejected before any file access.
        if (filePath == null || filePath.trim().equals("")) {
            throw new AppException(this, "Data cache file name is invalid");
        }
        
        boolean reading = false;
        
        // Create/Open file cache
        try {                
            sliceAccessFile = UserToolkit.getCanonicalFile(filePath);                                
            sliceAccess = new RandomAccessFile(sliceAccessFile,"r");

            writingData = false;
            readFileHeader();              
            blockReaderData();          
            currentIndex = -1; 
            
            reading = true;
        } 
        catch (IOException e) { throw new AppException(this, "Unable to access data from cache", e);
        } finally {
            if (!reading) {
                try { if (sliceAccess != null) { sliceAccess.close(); }} catch (IOException ioe) {}
            }
        }                 
    }
    
    /**
     * Open a file cache for data slice reading
     * @param blockingSizeIn - size of data page cache
     * @throws AppException
     */
    public void openReader(int blockingSizeIn) throws AppException
    {
        blockingSize = blockingSizeIn;
        openReader();
    }
    
    /**
     * Open a file cache for data slice reading
     * @param fileNameIn - file cache location
     * @throws AppException
     */
    public void openReader(String fileNameIn) throws AppException
    {       
        if (fileNameIn == null || fileNameIn.trim().equals("")) {
            throw new AppException(this, "Unable to access data from cache. Data cache file name is invalid");
        }
        filePath = fileNameIn;
        openReader();
    }
    
    /**
     * Open a file cache for data slice reading
     * @param fileNameIn - file cache location
     * @param blockingSizeIn - size of data page cache
     * @throws AppException
     */
    public void openReader(String fileNameIn, int blockingSizeIn) throws AppException
    {
        blockingSize = blockingSizeIn;
        openReader(fileNameIn);
    }
    
    /**
     * Block data in memory from file access 
     */
    private void blockReaderData() throws AppException
    {
        // A null type means an empty cache, so there is nothing to preload.
        if (dataType == null) {
            return;
        }
        
        try {
            // The block never exceeds the slice count. For an empty cache this sets blockingSize
            // to 0, and the next open resets it to the default.
            blockingSize = Math.min(blockingSize, numSlices);
            startIndexBlockedData = 0;
            stopIndexBlockedData = (blockingSize - 1);
            
            switch(dataType) { 
                case INT:
                    intBlock = new int[blockingSize][numParams];
                    break;
                case LONG:
                    longBlock = new long[blockingSize][numParams];
                    break;
                case DOUBLE:
                    doubleBlock = new double[blockingSize][numParams];
                    break;
            }                        
            if (startOffset == -1) {                
                sliceAccess.seek(HEADER_SIZE);                                 
            }
            else { 
                switch(dataType) { 
                    case INT:
                        sliceAccess.seek(HEADER_SIZE + (startOffset * numParams * DataType.INT.byteSize));
                        break;
                    case LONG:
                        sliceAccess.seek(HEADER_SIZE + (startOffset * numParams * DataType.LONG.byteSize));
                        break;
                    case DOUBLE:
                        sliceAccess.seek(HEADER_SIZE + (startOffset * numParams * DataType.DOUBLE.byteSize));
                        break;
                }
            }
            // The first block is preloaded at open, so getXxxSlice() with indexes
            // 0..blockingSize-1 does not seek.
            for(int j=startIndexBlockedData, k=0; j<=stopIndexBlockedData; ++j, ++k) {  
                // Wrapping past the last physical slot continues reading at the first slot after
                // the header.
                if (startOffset != -1 && ((j+startOffset) % numSlices) == 0 ) {
                    // seek to top of file
                    sliceAccess.seek(HEADER_SIZE);
                }                
                for(int i=0; i<numParams; ++i) {                    
                    switch(dataType) { 
                        case INT:
                            intBlock[k][i] = sliceAccess.readInt();
                            break;
                        case LONG:
                            longBlock[k][i] = sliceAccess.readLong();
                            break;
                        case DOUBLE:
                            doubleBlock[k][i] = sliceAccess.readDouble();
                            break;
                    }
                }
            }
        }
        catch (IOException t) { throw new AppException(this, "Unable to access data from cache", t); }           
    }
     
   
    /**
     * Retrieve integer data slice from blocked cache
     * @return integer array
     */
    public int[] getIntSlice() throws AppException
    {
        if (dataType != DataType.INT) {
            throw new AppException(this, "Unable to access data from cache. Cannot get non-int slice using getIntSlice()");
        }        
        try {
            // currentIndex starts at -1, so advanceSlice must be called before the first get.
            // Otherwise relativeIndex is negative.
            if (startIndexBlockedData > currentIndex || currentIndex > stopIndexBlockedData) {
                   // Blocks are aligned to multiples of blockingSize. For example, with
                   // blockingSize 100 and currentIndex 250 the block covers 200..299, and the last
                   // block is clipped to numSlices - 1.
                   startIndexBlockedData = ((currentIndex/blockingSize) * blockingSize);
                   stopIndexBlockedData = (startIndexBlockedData+blockingSize-1);
                   if (stopIndexBlockedData >= numSlices) {
                       stopIndexBlockedData = (numSlices-1);
                   }                                     
                   if (startOffset == -1) {
                       sliceAccess.seek(HEADER_SIZE+(startIndexBlockedData*numParams*DataType.INT.byteSize));                                                      
                   }
                   else {
                       // Logical index i is stored in physical slot (i + startOffset) % numSlices,
                       // so the oldest slice comes first. The % binds before the multiplication
                       // only because it is written first, and both operators have the same
                       // precedence.
                       sliceAccess.seek(HEADER_SIZE+((startIndexBlockedData+startOffset)%numSlices*numParams*DataType.INT.byteSize));                         
                   }
                   for(int j=startIndexBlockedData, k=0; j<=stopIndexBlockedData; ++j, ++k) {
                       if (startOffset != -1 && ((j+startOffset) % numSlices) == 0 ) {
                            // seek to top of file
                            sliceAccess.seek(HEADER_SIZE);
                        }      
                        for(int i=0; i<numParams; ++i) {
                            intBlock[k][i] = sliceAccess.readInt();
                        }
                   }
            }            
            int relativeIndex = (currentIndex - startIndexBlockedData);
            // This returns the block's own row array, not a copy, and the next block reload
            // overwrites it. Callers that keep a slice must copy it.
            return intBlock[relativeIndex];
        }        
        catch (IOException t) { throw new AppException(this, "Unable to access data from cache", t); }   
    }
    
    /**
     * Retrieve long integer data slice from blocked cache
     * @return long integer array
     */
    public long[] getLongSlice() throws AppException
    {
        if (dataType != DataType.LONG) {
            throw new AppException(this, "Unable to access data from cache. Cannot get non-long slice using getLongSlice()");
        }        
        try {
            if (startIndexBlockedData > currentIndex || currentIndex > stopIndexBlockedData) {
                   startIndexBlockedData = ((currentIndex/blockingSize) * blockingSize);
                   stopIndexBlockedData = (startIndexBlockedData+blockingSize-1);
                   if (stopIndexBlockedData >= numSlices) {
                       stopIndexBlockedData = (numSlices-1);
                   }   
                   if (startOffset == -1) {
                       sliceAccess.seek(HEADER_SIZE+(startIndexBlockedData*numParams*DataType.LONG.byteSize));                                                      
                   }
                   else {
                       sliceAccess.seek(HEADER_SIZE+((startIndexBlockedData+startOffset)%numSlices*numParams*DataType.LONG.byteSize));                         
                   }
                   for(int j=startIndexBlockedData, k=0; j<=stopIndexBlockedData; ++j, ++k) {
                       if (startOffset != -1 && ((j+startOffset) % numSlices) == 0 ) {
                            // seek to top of file
                            sliceAccess.seek(HEADER_SIZE);
                        }      
                        for(int i=0; i<numParams; ++i) {
                            longBlock[k][i] = sliceAccess.readLong();
                        }
                   }
            }
                        
            int relativeIndex = (currentIndex - startIndexBlockedData);
            return longBlock[relativeIndex];
        }        
        catch (IOException t) { throw new AppException(this, "Unable to access data from cache", t); }   
    }
    
    /**
     * Retrieve double-precision floating point data slice from blocked cache
     * @return double array
     */
    public double[] getDoubleSlice() throws AppException
    {
        if (dataType != DataType.DOUBLE) {
            throw new AppException(this, "Unable to access data from cache. Cannot get non-double slice using getDoubleSlice()");
        }        
        try {
            if (startIndexBlockedData > currentIndex || currentIndex > stopIndexBlockedData) {
                   startIndexBlockedData = ((currentIndex/blockingSize) * blockingSize);
                   stopIndexBlockedData = (startIndexBlockedData+blockingSize-1);
                   if (stopIndexBlockedData >= numSlices) {
                       stopIndexBlockedData = (numSlices-1);
                   }               
                   if (startOffset == -1) {
                       sliceAccess.seek(HEADER_SIZE+(startIndexBlockedData*numParams*DataType.DOUBLE.byteSize));                                                      
                   }
                   else {
                       sliceAccess.seek(HEADER_SIZE+((startIndexBlockedData+startOffset)%numSlices*numParams*DataType.DOUBLE.byteSize));                         
                   }
                   for(int j=startIndexBlockedData, k=0; j<=stopIndexBlockedData; ++j, ++k) {
                       if (startOffset != -1 && ((j+startOffset) % numSlices) == 0 ) {
                            // seek to top of file
                            sliceAccess.seek(HEADER_SIZE);
                        }   
                        for(int i=0; i<numParams; ++i) {
                            doubleBlock[k][i] = sliceAccess.readDouble();
                        }
                   }
            }            
            int relativeIndex = (currentIndex - startIndexBlockedData);
            return doubleBlock[relativeIndex];
        }        
        catch (IOException t) {  throw new AppException(this, "Unable to access data from cache", t); }   
    }
    
   
    /**
     * Advance to the next data slice
     * @return true, if further data is available
     */
    public boolean advanceSlice()
    {  
        // advance to next slice
        ++currentIndex;
        // The index is incremented even past the end, so isStalled stays true after the last
        // slice.
        return (currentIndex < numSlices);
    }
       
    /**
     * Check whether the current index has passed the last slice
     * @return true, if no further data is available
     */
    public boolean isStalled()
    {
        return (currentIndex >= numSlices);
    }
    
   
    /**
     * Retrieve integer data slice from cache
     * @return integer array
     * @throws AppException
     */
    public int[] getIntSlice(int index) throws AppException
    {
        if (dataType != DataType.INT) {
            throw new AppException(this, "Unable to access data from cache. Cannot get non-int slice using getIntSlice()");
        }        
        try {           
            if (startOffset == -1) {
                sliceAccess.seek(HEADER_SIZE+(index*numParams*DataType.INT.byteSize));                                                      
            }
            else {
                // Random access reads a fresh array and does not touch the block buffer. index
                // must lie in 0..numSlices-1, and the file pointer is left after the slice that
                // was read.
                sliceAccess.seek(HEADER_SIZE+((index+startOffset)%numSlices*numParams*DataType.INT.byteSize));                         
            }
            int[] intArray = new int[numParams];
            for(int i=0; i<numParams; ++i) {
                intArray[i] = sliceAccess.readInt();
            }                   
            return intArray;
        }        
        catch (IOException t) { throw new AppException(this, "Unable to access data from cache", t); }   
    }
    
    /**
     * Retrieve long integer data slice from cache
     * @return long integer array
     * @throws AppException
     */
    public long[] getLongSlice(int index) throws AppException
    {
        if (dataType != DataType.LONG) {
            throw new AppException(this, "Unable to access data from cache. Cannot get non-long slice using getLongSlice()");
        }        
        try {            
            if (startOffset == -1) {
                sliceAccess.seek(HEADER_SIZE+(index*numParams*DataType.LONG.byteSize));                                                      
            }
            else {
                sliceAccess.seek(HEADER_SIZE+((index+startOffset)%numSlices*numParams*DataType.LONG.byteSize));                         
            }
            long[] longArray = new long[numParams];
            for(int i=0; i<numParams; ++i) {
                longArray[i] = sliceAccess.readLong();
            }                   
            return longArray;
        }        
        catch (IOException t) { throw new AppException(this, "Unable to access data from cache", t); }   
    }
    
    /**
     * Retrieve double precision floating point data slice from cache
     * @return double array
     * @throws AppException
     */
    public double[] getDoubleSlice(int index) throws AppException
    {
        if (dataType != DataType.DOUBLE) {
            throw new AppException("Unable to access data from cache. Cannot get non-double slice using getDoubleSlice()");
        }        
        try {            
            if (startOffset == -1) {
                sliceAccess.seek(HEADER_SIZE+(index*numParams*DataType.DOUBLE.byteSize));                                                      
            }
            else {
                sliceAccess.seek(HEADER_SIZE+((index+startOffset)%numSlices*numParams*DataType.DOUBLE.byteSize));                         
            }
            double[] doubleArray = new double[numParams];
            for(int i=0; i<numParams; ++i) {
                doubleArray[i] = sliceAccess.readDouble();
            }                   
            return doubleArray;
        }        
        catch (IOException t) {  throw new AppException(this, "Unable to access data from cache ", t); }   
    }
      
    
    /**
     * Rewind to the beginning of the data slice file cache
     */
    public void rewind() throws AppException
    {       
        // currentIndex becomes -1, so advanceSlice must be called before reading slice 0.
        seek(0);
    }    
    
    
    /**
     * Jump to a specified index within the file cache
     * @param indx - relative index to jump
     */
    public void seek(int indx) throws AppException
    {
        if (indx < 0) {
            throw new AppException(this, "Invalid seek index '" + indx + "'");
        }
        else if (indx < numSlices) {
            // One before the target, so the next advanceSlice lands on indx. On an empty cache any
            // non-negative index resets to -1.
            currentIndex = (indx - 1);
        }
        else if (numSlices != 0) {
            throw new AppException(this, "Invalid seek index '" + indx + "'. Expected it to be less than '" + numSlices +"'");
        }
        else {
            currentIndex = -1;
        }         
        // While writing, rows still buffered are flushed before the block indices are reset. The
        // next added slice is then numbered indx in the block bookkeeping.
        if (writingData) { // update internal data
            writeBlockData();
            startIndexBlockedData = (currentIndex);
            stopIndexBlockedData = -1;
        }        
    }
    
    /**
     * Get number of slices
     * @return numSlices
     */
    public int getNumSlices()
    {
        return numSlices;
    }
    
    /**
     * Get number of parameters
     * @return numParams
     */
    public int getNumParams()
    {
        return numParams;
    }
    
    /**
     * Close reader/writer access to the file cache
     * @throws AppException
     */
    public void close() throws AppException
    {
        try {
            if (sliceAccess != null) {
                if (writingData) {
                    // The block must be flushed before the header is written, so that the stored
                    // counts cover every row on disk.
                    writeBlockData();
                    writeFileHeader();
                    writingData = false;
                } 
                sliceAccess.close(); 
             }
             sliceAccess = null;
             // An empty file holds no header and no data, so it is removed.
             if (sliceAccessFile.length() < 1) {
                sliceAccessFile.delete();
            }
        } catch (IOException t) {
            throw new AppException(this, "Unable to close data cache", t);
        } finally {
            if (sliceAccess != null) {
                try { sliceAccess.close(); } catch (IOException ioe) {}
                sliceAccess = null;
                writingData = false;
            }
            sliceAccessFile = null;
            intBlock = null;            
            longBlock = null;
            doubleBlock = null;
        } 
    }
    
    
    /**
     * Check if the file cache is currently open
     * @return true, if file cache is open
     */
    public boolean isOpen()
    {
        return (sliceAccess != null);
    }
    
                
}
