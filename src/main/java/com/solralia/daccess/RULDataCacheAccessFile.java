package com.solralia.daccess;

import com.solralia.core.FaultDetector;
import com.solralia.core.FixableException;
import com.solralia.core.RULSignal;
import com.solralia.core.UserToolkit;
import com.solralia.project.daccess.RULDataCache;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.ElapsedTimeSignal;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Reads one signal from a random-access cache file written by create(). The header holds seven
 * name counts and a maximum name length, then every name padded to that length, then numVals.
 * After the header come the time section (numVals longs) and then one section per signal kind.
 * Each signal's numVals values are stored contiguously, and values are served from an in-memory
 * block of at most blockSize entries.
 */
public class RULDataCacheAccessFile {
	
	private transient DataSlice.DataType dataType = null;
	private transient int blockSize = 1000;
	private transient int currIndex = -1;
	private transient int blockStartIndex = -1;
	private transient int blockStopIndex = -1;
	private transient RandomAccessFile rAccess;
	private transient ArrayList<String> obsSigNames;
	private transient ArrayList<String> faultDetNames;
	private transient ArrayList<String> obsDegNames;
	private transient ArrayList<String> predDegNames;
	private transient ArrayList<String> resDegNames;
	private transient ArrayList<String> faultDegNames;
	private transient ArrayList<String> timeDegNames;
	private transient int numVals;
	private transient long startTimePointer;
	private transient long startObsPointer; 
	private transient long startFaultPointer;
	private transient long startObsDegPointer;
	private transient long startPredDegPointer;
	private transient long startResDegPointer;
	private transient long startFaultDegPointer;
	private transient long startTimeDegPointer;
	private transient long startAccessPointer;
	private transient int[] intBlock;
	private transient long[] longBlock;
	private transient double[] doubleBlock;
	
    //  Value Types
	public static enum ValueType {TIME};
	
	public RULDataCacheAccessFile(File file, int blockSizeIn, CompositeFaultDetector faultDegSig) throws Exception {
		super();
		init(file);
		dataType = DataSlice.DataType.INT;
		//  Get location of signal index
		int indx = faultDegNames.indexOf(faultDegSig.getName());
		if (indx == -1) {
			closeQuietly();
			throw new FixableException("Invalid fault detector degradation signal '" + faultDegSig + "'");
		}
		// Each signal occupies numVals consecutive values in its section, so the index in the name
		// list selects its slice. For index 2 with numVals 500 and 4-byte ints, the slice starts
		// 4000 bytes after startFaultDegPointer.
		startAccessPointer = startFaultDegPointer + indx * numVals*dataType.byteSize;
		blockData(blockSizeIn);
	}

	public RULDataCacheAccessFile(File file, int blockSizeIn, CompositeObservedSignal obsDegSig) throws Exception {
		super();
		init(file);
		dataType = DataSlice.DataType.DOUBLE;
		//  Get location of signal index
		int indx = obsDegNames.indexOf(obsDegSig.getName());
		if (indx == -1) {
			closeQuietly();
			throw new FixableException("Invalid observed degradation signal '" + obsDegSig + "'");
		}
		startAccessPointer = startObsDegPointer + indx * numVals*dataType.byteSize;
		blockData(blockSizeIn);
	}

	public RULDataCacheAccessFile(File file, int blockSizeIn, CompositePredictedSignal predDegSig) throws Exception {
		super();
		init(file);
		dataType = DataSlice.DataType.DOUBLE;
		//  Get location of signal index
		int indx = predDegNames.indexOf(predDegSig.getName());
		if (indx == -1) {
			closeQuietly();
			throw new FixableException("Invalid predicted degradation signal '" + predDegSig + "'");
		}
		startAccessPointer = startPredDegPointer + indx * numVals*dataType.byteSize;
		blockData(blockSizeIn);
	}

	public RULDataCacheAccessFile(File file, int blockSizeIn, CompositeResidualSignal resDegSig) throws Exception {
		super();
		init(file);
		dataType = DataSlice.DataType.DOUBLE;
		//  Get location of signal index
		int indx = resDegNames.indexOf(resDegSig.getName());
		if (indx == -1) {
			closeQuietly();
			throw new FixableException("Invalid residual degradation signal '" + resDegSig + "'");
		}
		startAccessPointer = startResDegPointer + indx * numVals*dataType.byteSize;
		blockData(blockSizeIn);
	}

	public RULDataCacheAccessFile(File file, int blockSizeIn, ElapsedTimeSignal timeDegSig) throws Exception {
		super();
		init(file);
		dataType = DataSlice.DataType.DOUBLE;
		//  Get location of signal index
		int indx = timeDegNames.indexOf(timeDegSig.getName());
		if (indx == -1) {
			closeQuietly();
			throw new FixableException("Invalid elapsed time signal '" + timeDegSig + "'");
		}
		startAccessPointer = startTimeDegPointer + indx * numVals*dataType.byteSize;
		blockData(blockSizeIn);
	}
	
	/**
	 * Every constructor follows the same pattern: read the header, choose the section and element
	 * type, find the signal by name, then preload the first block. An unknown name throws before
	 * any data is read.
	 */
	public RULDataCacheAccessFile(File file, int blockSizeIn, FaultDetector fd) throws Exception {
		super();
		init(file);
		dataType = DataSlice.DataType.INT;
		//  Get location of fault detector index
		int indx = faultDetNames.indexOf(fd.getName());
		if (indx == -1) {
			closeQuietly();
			throw new FixableException("Invalid RUL Fault Detector '" + fd + "'");
		}
		startAccessPointer = startFaultPointer + indx*numVals*dataType.byteSize;
		blockData(blockSizeIn);
	}

	public RULDataCacheAccessFile(File file, int blockSizeIn, RULSignal sig) throws Exception {
		super();
		init(file);
		dataType = DataSlice.DataType.DOUBLE;
		//  Get location of signal index
		int indx = obsSigNames.indexOf(sig.getName());
		if (indx == -1) {
			closeQuietly();
			throw new FixableException("Invalid RUL signal '" + sig + "'");
		}
		startAccessPointer = startObsPointer + indx*numVals*dataType.byteSize;
		blockData(blockSizeIn);
	}

	/**
	 * TIME reads the single time column, which has no name list and starts right after the header.
	 */
	public RULDataCacheAccessFile(File file, int blockSizeIn, ValueType valType) throws Exception {
		super();
		init(file);
		if (valType == ValueType.TIME) {
			dataType = DataSlice.DataType.LONG;
		} else {
			throw new FixableException("Unable to create RUL data cache access file. Unknown value type " + valType, this);
		}
		startAccessPointer = startTimePointer;
		blockData(blockSizeIn);
	}
	
	public ArrayList<String> getObsSigNames() {
		return obsSigNames;
	}

	public ArrayList<String> getFaultDetNames() {
		return faultDetNames;
	}
	
	public ArrayList<String> getObsDegNames() {
		return obsDegNames;
	}

	public ArrayList<String> getPredDegNames() {
		return predDegNames;
	}

	public ArrayList<String> getResDegNames() {
		return resDegNames;
	}

	public ArrayList<String> getFaultDegNames() {
		return faultDegNames;
	}

	public ArrayList<String> getTimeDegNames() {
		return timeDegNames;
	}

	private void init(File file) throws Exception {
		try{	
			rAccess = new RandomAccessFile(file, "r");
			//  Get info from header of existing data cache
			rAccess.seek(0);
			//  Get number of observed signals
			int numObsSigs = rAccess.readInt();
			//  Get number of fault detectors
			int numFaultDets = rAccess.readInt(); 
			//  Get number of observation degradation signals
			int numObsDegs = rAccess.readInt();
			//  Get number of prediction degradation signals
			int numPredDegs = rAccess.readInt();
			//  Get number of residual degradation signals
			int numResDegs = rAccess.readInt();
			//  Get number of fault degradation signals
			int numFaultDegs = rAccess.readInt();
			//  Get number of elapsed time signals
			int numTimeDegs = rAccess.readInt();
			//  Get max string size
			int maxStrgLen = rAccess.readInt();
			// The length check guards the array allocation below. The exception is wrapped by the
			// catch at the end of the method.
			if(maxStrgLen < 0) throw new Exception();
			//  Get observed signal names
			byte[] byteData = new byte[maxStrgLen];
			obsSigNames = new ArrayList<String>();
			for(int i = 0; i < numObsSigs; i++){
				String sigName = new String();
				// Each name occupies exactly maxStrgLen bytes, and trim() strips the padding that
				// create() wrote. At end of file the name stays empty, so the list still holds one
				// entry per count.
				if(rAccess.read(byteData) != -1) sigName = (new String(byteData, "UTF-8")).trim();
				obsSigNames.add(sigName);
			}
			//  Get fault detector names
			faultDetNames = new ArrayList<String>();
			for(int i = 0; i < numFaultDets; i++){
				String fdName = new String();
				if(rAccess.read(byteData) != -1) fdName = (new String(byteData, "UTF-8")).trim();
				faultDetNames.add(fdName);
			}
			//  Get observation degradation signal names
			obsDegNames = new ArrayList<String>();
			for(int i = 0; i < numObsDegs; i++){
				String obsDegName = new String();
				if(rAccess.read(byteData) != -1) obsDegName = (new String(byteData, "UTF-8")).trim();
				obsDegNames.add(obsDegName);
			}
			//  Get prediction degradation signal names
			predDegNames = new ArrayList<String>();
			for(int i = 0; i < numPredDegs; i++){
				String predDegName = new String();
				if(rAccess.read(byteData) != -1) predDegName = (new String(byteData, "UTF-8")).trim();
				predDegNames.add(predDegName);
			}
			//  Get residual degradation signal names
			resDegNames = new ArrayList<String>();
			for(int i = 0; i < numResDegs; i++){
				String resDegName = new String();
				if(rAccess.read(byteData) != -1) resDegName = (new String(byteData, "UTF-8")).trim();
				resDegNames.add(resDegName);
			}
			//  Get fault degradation signal names
			faultDegNames = new ArrayList<String>();
			for(int i = 0; i < numFaultDegs; i++){
				String faultDegName = new String();
				if(rAccess.read(byteData) != -1) faultDegName = (new String(byteData, "UTF-8")).trim();
				faultDegNames.add(faultDegName);
			}
			//  Get elapsed time signal names
			timeDegNames = new ArrayList<String>();
			for(int i = 0; i < numTimeDegs; i++){
				String timeDegName = new String();
				if(rAccess.read(byteData) != -1) timeDegName = (new String(byteData, "UTF-8")).trim();
				timeDegNames.add(timeDegName);
			}
			//  Get number of values per signal
			numVals = rAccess.readInt();
			//  Save initial time pointer
			startTimePointer = rAccess.getFilePointer();
			//  Save initial observed signal pointer
			startObsPointer = startTimePointer + numVals*DataSlice.DataType.LONG.byteSize;
			//  Save initial fault detection signal pointer
			startFaultPointer = startObsPointer + obsSigNames.size()*numVals*DataSlice.DataType.DOUBLE.byteSize;
			//  Save initial observation degradation signal pointer
			startObsDegPointer = startFaultPointer + faultDetNames.size()*numVals*DataSlice.DataType.INT.byteSize;
			//  Save initial prediction degradation signal pointer
			startPredDegPointer = startObsDegPointer + obsDegNames.size()*numVals*DataSlice.DataType.DOUBLE.byteSize;
			//  Save initial residual degradation signal pointer
			startResDegPointer = startPredDegPointer + predDegNames.size()*numVals*DataSlice.DataType.DOUBLE.byteSize;
			//  Save initial fault degradation signal pointer
			startFaultDegPointer = startResDegPointer + resDegNames.size()*numVals*DataSlice.DataType.DOUBLE.byteSize;
			//  Save initial elapsed time signal pointer
			startTimeDegPointer = startFaultDegPointer + faultDegNames.size()*numVals*DataSlice.DataType.INT.byteSize;
		} catch(Throwable t) {
			closeQuietly();
			throw new FixableException("Unable to initialize RUL data cache access file.", t, this, null);
		}
	}
	
	private void blockData(int blockSizeIn) throws Exception {
		try{
			intBlock = null;
			longBlock = null;
			doubleBlock = null;
			//  Set block size
			blockSize = Math.min(blockSizeIn, numVals);
			//  Initialize indices
			currIndex = -1;
			blockStartIndex = 0;
			blockStopIndex = blockSize - 1;
			switch(dataType) {
			case INT:
				intBlock = new int[blockSize];
				break;
			case LONG:
				longBlock = new long[blockSize];
				break;
			case DOUBLE:
				doubleBlock = new double[blockSize];
				break;
			}
			//  Set initial block
			rAccess.seek(startAccessPointer);
			int k = 0;
			for(int j = blockStartIndex; j <= blockStopIndex; j++){
				switch(dataType) {
				case INT:
					intBlock[k] = rAccess.readInt();
					break;
				case LONG:
					longBlock[k] = rAccess.readLong();
					break;
				case DOUBLE:
					doubleBlock[k] = rAccess.readDouble();
					break;
				}
				k++;
			}
		} catch(Throwable t) {
			closeQuietly();
			throw new FixableException("Unable to read RUL data cache access file. Error creating data block.", t, this, null);
		}
	}
	
	public int getNumVals() {
		return numVals;
	}

	/**
	 * advance() must be called before the first read so that currIndex is at least 0. The cached
	 * block is reread from disk only when currIndex falls outside it.
	 */
	public int getInt() throws Exception {
		if (dataType != DataSlice.DataType.INT) {
			throw new FixableException("Unable to read data from RUL data cache access file. Cannot get non-int value using getInt()", this);
		}
		//  Check whether data block is loaded
		if (blockStartIndex > currIndex || currIndex > blockStopIndex) {
			//  Calculate new block 
			blockStartIndex = (currIndex / blockSize)*blockSize;
			blockStopIndex = blockStartIndex + blockSize - 1;
			if (blockStopIndex >= numVals) {
				blockStopIndex = numVals-1;
			}
			//  Seek to correct position
			rAccess.seek(startAccessPointer + blockStartIndex * dataType.byteSize);
			//  Update int block
			int k = 0;
			for(int j = blockStartIndex; j <= blockStopIndex; j++){
				intBlock[k] = rAccess.readInt();
				k++;
			}	
		}
		//  Get int
		int relativeIndex = currIndex - blockStartIndex;
		return intBlock[relativeIndex];
	}
	
	public long getLong() throws Exception {
		// A type mismatch is thrown before the try, so it is not rewrapped as a FixableException.
		if (dataType != DataSlice.DataType.LONG) {
			throw new Exception("Cannot get non-long value using getLong()");
		}
		try{		
			//  Check whether data block is loaded
			if (blockStartIndex > currIndex || currIndex > blockStopIndex) {
				//  Calculate new block 
				blockStartIndex = (currIndex / blockSize)*blockSize;
				blockStopIndex = blockStartIndex + blockSize - 1;
				if (blockStopIndex >= numVals) {
					blockStopIndex = numVals-1;
				}
				//  Seek to correct position
				rAccess.seek(startAccessPointer + blockStartIndex * dataType.byteSize);
				//  Update long block
				int k = 0;
				for(int j = blockStartIndex; j <= blockStopIndex; j++){
					longBlock[k] = rAccess.readLong();
					k++;
				}	
			}
			//  Get long
			int relativeIndex = currIndex - blockStartIndex;
			return longBlock[relativeIndex];	
		} catch(Throwable t) {
			throw new FixableException("Unable to read data from RUL data cache access file.", t, this, null);
		}
	}
	
	public double getDouble() throws Exception {
		if (dataType != DataSlice.DataType.DOUBLE) {
			throw new FixableException("Unable to read data from data cache access file. Cannot get non-double value using getDouble()");
		}
		try{
			//  Check whether data block is loaded
			if (blockStartIndex > currIndex || currIndex > blockStopIndex) {
				//  Calculate new block 
				blockStartIndex = (currIndex / blockSize)*blockSize;
				blockStopIndex = blockStartIndex + blockSize - 1;
				if (blockStopIndex >= numVals) {
					blockStopIndex = numVals-1;
				}
				//  Seek to correct position
				rAccess.seek(startAccessPointer + blockStartIndex * dataType.byteSize);
				//  Update double block
				int k = 0;
				for(int j = blockStartIndex; j <= blockStopIndex; j++){
					doubleBlock[k] = rAccess.readDouble();
					k++;
				}	
			}
			//  Get double
			int relativeIndex = currIndex - blockStartIndex;
			return doubleBlock[relativeIndex];
		} catch(Throwable t) {
			throw new FixableException("Unable to read data from RUL data cache access file.", t, this, null);
		}
	}
	
	/**
	 * This returns false once past the last value, and currIndex keeps growing on further calls.
	 */
	public boolean advance() throws Exception {
		return ++currIndex < numVals;
	}

	/**
	 * This becomes true only after advance() has moved past the last value.
	 */
	public boolean isStalled() throws Exception {
		return currIndex >= numVals;
	}

	/**
	 * The next advance() returns to index 0. The cached block is kept and reloaded only if needed.
	 */
	public void rewind() {
		currIndex = -1;
	}

	/**
	 * currIndex is set one before the target so that the next advance() lands on indx. Indices
	 * outside 0..numVals-1 are ignored and the position is left unchanged.
	 */
	public void seek(int indx) {
		if (-1 < indx && indx < numVals) {
			currIndex = indx-1;
		}
	}
	
	/**
	 * The name lists become null, so the getters return null after closing. A second call skips
	 * the file close because rAccess is already null.
	 */
	public void close() throws Exception {
		intBlock = null;
		longBlock = null;
		doubleBlock = null;
		obsSigNames = null;
		faultDetNames = null;
		obsDegNames = null;
		predDegNames = null;
		resDegNames = null;
		faultDegNames = null;
		timeDegNames = null;
		try{
			if(rAccess != null){
				rAccess.close();
				rAccess = null;
			}
		} catch (Exception e) {
			throw new FixableException("Unable to close RUL data cache access file.", e, this, null);
		}
	}
	
	private void closeQuietly() {
		try {
			close();
		} catch (Throwable t) {
			//  Not a fatal error.
		}
	}
	
	public static File getFile(RULDataCache dCache) {
		//  Modify directory path for file
		String dirPathTmp = dCache.getDirPath().trim();
		if(!dirPathTmp.endsWith(File.separator)) dirPathTmp += File.separator;
		//  Get identification internal fields (data cache specific information)
		Object[] idObjects = dCache.getIDObjects();
		String idName ="";
		if(idObjects != null){
			for (Object idObject: idObjects){
				// Parts are joined with '_' only when the name so far is non-empty and does not
				// already end in '_'. Null parts are skipped. For parts {"pump", null, 3} the
				// result is "pump_3", and the file is "<dir>/pump_3_dcaf.<ext>".
				if (idName.length() < 1 || idName.charAt(idName.length()-1) == '_') {
					idName += idObject != null ? idObject : ""; 
				} else {
					idName += idObject != null ? "_" + idObject : ""; 
				}
			}
		}
		//  Modify extension to file
		String extensionTmp = dCache.getExtension().trim();
		// A bare extension such as "dat" becomes ".dat". An extension that already has the dot is
		// kept as is.
		if(!extensionTmp.startsWith(".")) extensionTmp = ".".concat(extensionTmp);
		//  Create file location (full path)
		String dataPathTmp = dirPathTmp + idName +  "_dcaf" + extensionTmp;
		return UserToolkit.getCanonicalFile(dataPathTmp);
	}	
	
	/**
	 * This builds the path with the same rules as getFile(), but the caller supplies the
	 * identification name instead of building it from the cache's ID objects.
	 */
	public static File getOldFile(RULDataCache dCache, String oldIDName) {
		//  Modify directory path for file
		String dirPathTmp = dCache.getDirPath().trim();
		if(!dirPathTmp.endsWith(File.separator)) dirPathTmp += File.separator;
		//  Modify extension to file
		String extensionTmp = dCache.getExtension().trim();
		if(!extensionTmp.startsWith(".")) extensionTmp = ".".concat(extensionTmp);
		//  Create file location (full path)
		String dataPathTmp = dirPathTmp + oldIDName +  "_dcaf" + extensionTmp;
		return UserToolkit.getCanonicalFile(dataPathTmp);
	}
	
	/**
	 * This writes the file that the constructors read. The header order and each section's element
	 * type must match init() exactly. Returns the file on success.
	 */
	public static File create(RULDataCache dCache, int blockSizeIn) throws Exception {
		//  Get dca file 
		File file = RULDataCacheAccessFile.getFile(dCache);
		RandomAccessFile rAccess = null; 
		int offset = 0; //  Current offset
		boolean done = false; 
		try {
            //  Create or open file
            rAccess = new RandomAccessFile(file, "rw");
            //  Open dca
            dCache.openReader(blockSizeIn);
			//  Get dca information
			ArrayList<String> rulSigNames = dCache.getRulSigNames();
			ArrayList<String> faultDetNames = dCache.getFaultDetNames();
			ArrayList<String> obsDegNames = dCache.getObsDegNames();
			ArrayList<String> predDegNames = dCache.getPredDegNames();
			ArrayList<String> resDegNames = dCache.getResDegNames();
			ArrayList<String> faultDegNames = dCache.getFaultDegNames();
			ArrayList<String> timeDegNames = dCache.getTimeDegNames();
			//  Find largest string length
			int maxStrgLen = Math.max(UserToolkit.getMaxStrgByteLen(rulSigNames), 
					UserToolkit.getMaxStrgByteLen(faultDetNames));
			maxStrgLen = Math.max(maxStrgLen, UserToolkit.getMaxStrgByteLen(obsDegNames));
			maxStrgLen = Math.max(maxStrgLen, UserToolkit.getMaxStrgByteLen(obsDegNames));
			maxStrgLen = Math.max(maxStrgLen, UserToolkit.getMaxStrgByteLen(predDegNames));
			maxStrgLen = Math.max(maxStrgLen, UserToolkit.getMaxStrgByteLen(resDegNames));
			maxStrgLen = Math.max(maxStrgLen, UserToolkit.getMaxStrgByteLen(faultDegNames));
			maxStrgLen = Math.max(maxStrgLen, UserToolkit.getMaxStrgByteLen(timeDegNames));
			//  Write header to file 
			rAccess.seek(0);
			//  Write number of observed signals
			rAccess.writeInt(rulSigNames.size());
			//  Write number of fault detectors
			rAccess.writeInt(faultDetNames.size());
			//  Write number of observation degradation signals
			rAccess.writeInt(obsDegNames.size());
			//  Write number of prediction degradation signals
			rAccess.writeInt(predDegNames.size());
			//  Write number of residual degradation signals
			rAccess.writeInt(resDegNames.size());
			//  Write number of fault degradation signals
			rAccess.writeInt(faultDegNames.size());
			//  Write number of elapsed time signals
			rAccess.writeInt(timeDegNames.size());
			//  Write maximum string length
			rAccess.writeInt(maxStrgLen);
			//  Write observed signal names
			for(String obsSigName : rulSigNames){
				rAccess.write(UserToolkit.getPaddedStringBytes(obsSigName, maxStrgLen));
			}
			//  Write fault detector names
			for(String fdName : faultDetNames){
				rAccess.write(UserToolkit.getPaddedStringBytes(fdName, maxStrgLen));
			}			
			//  Write observation degradation signal names
			for(String fdName : obsDegNames){
				rAccess.write(UserToolkit.getPaddedStringBytes(fdName, maxStrgLen));
			}	
			//  Write prediction degradation signal names
			for(String fdName : predDegNames){
				rAccess.write(UserToolkit.getPaddedStringBytes(fdName, maxStrgLen));
			}	
			//  Write residual degradation signal names
			for(String fdName : resDegNames){
				rAccess.write(UserToolkit.getPaddedStringBytes(fdName, maxStrgLen));
			}	
			//  Write fault degradation signal names
			for(String fdName : faultDegNames){
				rAccess.write(UserToolkit.getPaddedStringBytes(fdName, maxStrgLen));
			}	
			//  Write elapsed time signal names
			for(String fdName : timeDegNames){
				rAccess.write(UserToolkit.getPaddedStringBytes(fdName, maxStrgLen));
			}	
			//  Write number of values per signal
			int numVals = dCache.getTimeSlice().getNumSlices();
			rAccess.writeInt(numVals);
			//  Read and write time values
			done = false;
			while (!done) {
				//  Advance to valid time slice or check for end of time slices
				while(!(done = dCache.getTimeSlice().isStalled()) && !dCache.getTimeSlice().advanceSlice());
				//  Check whether we are done reading time slices
				if(done) break;
				//  Read and write time
				long[] timeSlice = dCache.getTimeSlice().getLongSlice();
				// Only the first element of each time slice is stored as the time value.
				rAccess.writeLong(timeSlice[0]);
			}
			//  Save initial observed signal pointer
			long startObsPointer = rAccess.getFilePointer();
			//  Read and write observed signal values
			for (int obsBlockOffset = 0; obsBlockOffset < numVals; obsBlockOffset += blockSizeIn) {
				for(int i = 0; i < rulSigNames.size(); i++){
					//  Seek dca to block offset
					dCache.getRULSlice().seek(obsBlockOffset);
					//  Seek data cache access file pointer to correct location
					rAccess.seek(startObsPointer + (i*numVals + obsBlockOffset)*DataSlice.DataType.DOUBLE.byteSize);
					//  Read and write observed signal data	
					done = false;
					// The block ends after blockSizeIn values or when the slice is exhausted,
					// whichever comes first. The last block may be shorter.
					for (offset = 0; !done && offset < blockSizeIn; offset++) {
				   		//  Advance to valid slice or check if we are done reading observed signal
						while(!(done = dCache.getRULSlice().isStalled()) && !dCache.getRULSlice().advanceSlice());
						//  Check whether we are done reading slices
						if(done) break;
						//  Read and write observed signal value
						double[] obsSlice = dCache.getRULSlice().getDoubleSlice();
						rAccess.writeDouble(obsSlice[i]);
					}
				}
			}	
			//  Save initial fault detection signal pointer
			long startFaultPointer = rAccess.getFilePointer();
			//  Read and write fault detector values
			for (int fdBlockOffset = 0; fdBlockOffset < numVals; fdBlockOffset += blockSizeIn) {
				for(int i = 0; i < faultDetNames.size(); i++){
					//  Seek dca to block offset
					dCache.getFaultSlice().seek(fdBlockOffset);
					//  Seek data cache access file pointer to correct location
					rAccess.seek(startFaultPointer + (i*numVals + fdBlockOffset)*DataSlice.DataType.INT.byteSize);
					//  Read and write fault detector data	
					done = false;
					for (offset = 0; !done && offset < blockSizeIn; offset++) {
				   		//  Advance to valid slice or check if we are done reading fault detector
						while(!(done = dCache.getFaultSlice().isStalled()) && !dCache.getFaultSlice().advanceSlice());
						//  Check whether we are done reading slices
						if(done) break;
						//  Read and write fault detector value
						int[] fdSlice = dCache.getFaultSlice().getIntSlice();
						rAccess.writeInt(fdSlice[i]);
					}
				}
			}			
			//  Save initial observed degradation pointer
			long startObsDegPointer = rAccess.getFilePointer();
			//  Read and write observed degradation values
			for (int obsDegBlockOffset = 0; obsDegBlockOffset < numVals; obsDegBlockOffset += blockSizeIn) {
				for(int i = 0; i < obsDegNames.size(); i++){
					//  Seek dca to block offset
					dCache.getObsDegSlice().seek(obsDegBlockOffset);
					//  Seek data cache access file pointer to correct location
					rAccess.seek(startObsDegPointer + (i*numVals + obsDegBlockOffset)*DataSlice.DataType.DOUBLE.byteSize);
					//  Read and write observation degradation data	
					done = false;
					for (offset = 0; !done && offset < blockSizeIn; offset++) {
				   		//  Advance to valid slice or check if we are done reading observation degradation signal
						while(!(done = dCache.getObsDegSlice().isStalled()) && !dCache.getObsDegSlice().advanceSlice());
						//  Check whether we are done reading slices
						if(done) break;
						//  Read and write observation degradation value
						double[] obsDegSlice = dCache.getObsDegSlice().getDoubleSlice();
						rAccess.writeDouble(obsDegSlice[i]);
					}
				}
			}	
			//  Save initial prediction degradation pointer
			long startPredDegPointer = rAccess.getFilePointer();
			//  Read and write prediction degradation values
			for (int predDegBlockOffset = 0; predDegBlockOffset < numVals; predDegBlockOffset += blockSizeIn) {
				for(int i = 0; i < predDegNames.size(); i++){
					//  Seek dca to block offset
					dCache.getPredDegSlice().seek(predDegBlockOffset);
					//  Seek data cache access file pointer to correct location
					rAccess.seek(startPredDegPointer + (i*numVals + predDegBlockOffset)*DataSlice.DataType.DOUBLE.byteSize);
					//  Read and write prediction degradation data	
					done = false;
					for (offset = 0; !done && offset < blockSizeIn; offset++) {
				   		//  Advance to valid slice or check if we are done reading prediction degradation signal
						while(!(done = dCache.getPredDegSlice().isStalled()) && !dCache.getPredDegSlice().advanceSlice());
						//  Check whether we are done reading slices
						if(done) break;
						//  Read and write prediction degradation value
						double[] predDegSlice = dCache.getPredDegSlice().getDoubleSlice();
						rAccess.writeDouble(predDegSlice[i]);
					}
				}
			}		
			//  Save initial residual degradation pointer
			long startResDegPointer = rAccess.getFilePointer();
			//  Read and write residual degradation values
			for (int resDegBlockOffset = 0; resDegBlockOffset < numVals; resDegBlockOffset += blockSizeIn) {
				for(int i = 0; i < resDegNames.size(); i++){
					//  Seek dca to block offset
					dCache.getResDegSlice().seek(resDegBlockOffset);
					//  Seek data cache access file pointer to correct location
					rAccess.seek(startResDegPointer + (i*numVals + resDegBlockOffset)*DataSlice.DataType.DOUBLE.byteSize);
					//  Read and write residual degradation data	
					done = false;
					for (offset = 0; !done && offset < blockSizeIn; offset++) {
				   		//  Advance to valid slice or check if we are done reading residual degradation signal
						while(!(done = dCache.getResDegSlice().isStalled()) && !dCache.getResDegSlice().advanceSlice());
						//  Check whether we are done reading slices
						if(done) break;
						//  Read and write residual degradation value
						double[] resDegSlice = dCache.getResDegSlice().getDoubleSlice();
						rAccess.writeDouble(resDegSlice[i]);
					}
				}
			}	
			//  Save initial fault degradation pointer
			long startFaultDegPointer = rAccess.getFilePointer();
			//  Read and write fault degradation values
			for (int faultDegBlockOffset = 0; faultDegBlockOffset < numVals; faultDegBlockOffset += blockSizeIn) {
				for(int i = 0; i < faultDegNames.size(); i++){
					//  Seek dca to block offset
					dCache.getFaultDegSlice().seek(faultDegBlockOffset);
					//  Seek data cache access file pointer to correct location
					rAccess.seek(startFaultDegPointer + (i*numVals + faultDegBlockOffset)*DataSlice.DataType.INT.byteSize);
					//  Read and write fault degradation data	
					done = false;
					for (offset = 0; !done && offset < blockSizeIn; offset++) {
				   		//  Advance to valid slice or check if we are done reading fault degradation signal
						while(!(done = dCache.getFaultDegSlice().isStalled()) && !dCache.getFaultDegSlice().advanceSlice());
						//  Check whether we are done reading slices
						if(done) break;
						//  Read and write fault degradation value
						int[] faultDegSlice = dCache.getFaultDegSlice().getIntSlice();
						rAccess.writeInt(faultDegSlice[i]);
					}
				}
			}		
			//  Save initial elapsed time pointer
			long startTimeDegPointer = rAccess.getFilePointer();
			//  Read and write elapsed time values
			for (int timeDegBlockOffset = 0; timeDegBlockOffset < numVals; timeDegBlockOffset += blockSizeIn) {
				for(int i = 0; i < timeDegNames.size(); i++){
					//  Seek dca to block offset
					dCache.getTimeDegSlice().seek(timeDegBlockOffset);
					//  Seek data cache access file pointer to correct location
					rAccess.seek(startTimeDegPointer + (i*numVals + timeDegBlockOffset)*DataSlice.DataType.DOUBLE.byteSize);
					//  Read and write elapsed time signal data	
					done = false;
					for (offset = 0; !done && offset < blockSizeIn; offset++) {
				   		//  Advance to valid slice or check if we are done reading elapsed time signal
						while(!(done = dCache.getTimeDegSlice().isStalled()) && !dCache.getTimeDegSlice().advanceSlice());
						//  Check whether we are done reading slices
						if(done) break;
						//  Read and write elapsed time value
						double[] timeDegSlice = dCache.getTimeDegSlice().getDoubleSlice();
						rAccess.writeDouble(timeDegSlice[i]);
					}
				}
			}		    
			//  Success 
			return file;
		} catch(Throwable lastThrowable) {
			throw new Exception("Unable to create RUL data cache access file ", lastThrowable);
		} finally {
			//  Close dca
			if(dCache.isOpen()){
				try {
					dCache.close();
				} catch(Throwable t) {
					//  Not a fatal error.
				}
			}
			if(rAccess != null){
				try{
					rAccess.close();
				} catch(Throwable t) {
					//  Not a fatal error.
				}
			}
		}
	}
}
