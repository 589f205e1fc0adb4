package com.solralia.daccess;

import com.solralia.core.FaultDetector;
import com.solralia.core.FixableException;
import com.solralia.core.ObservedSignal;
import com.solralia.core.Parentable;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.daccess.DataSlice.DataType;
import com.solralia.project.daccess.DataCache;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * 
 * <p>Class for accessing the information stored in a
 * data cache access file. Each reader gives access to the values
 * of a single signal, fault detector, the time data or the phase data.
 *
 */
public class DataCacheAccessFile {
	
	/**
	 * Concrete subclass of ArrayList<String> so that arrays of name lists can be allocated. Java
	 * does not allow creating an array of a parameterized type such as ArrayList<String>[].
	 */
	private static class StringVector extends ArrayList<String> {

		private static final long serialVersionUID = 1L;
		
	}
	
	public enum ValueType {
		TIME,
		PHASE;
	}
	
	/**
	 * Fixed by the constructor: INT for fault detectors and phase data, LONG for time, DOUBLE for
	 * signals.
	 */
	private transient DataType dataType = null;

	private transient int blockSize = 1000;
	private transient int currIndex = -1;
	private transient int blockStartIndex = -1;
	private transient int blockStopIndex = -1;

	private transient RandomAccessFile rAccess;
	
	private transient ArrayList<String> obsSigNames;
	private transient ArrayList<CachePhase> cachePhases;

	private transient int numVals;
	
	private transient long startTimePointer;
	private transient long startPhasePointer;
	private transient long startObsPointer;
	private transient long startPredPointer;
	private transient long startResPointer;
	private transient long startFaultPointer;
	private transient long startAccessPointer;
	
	/**
	 * blockData() allocates only the array that matches dataType, and the other two stay null.
	 */
	private transient int[] intBlock;
	private transient long[] longBlock;
	private transient double[] doubleBlock;
	
	/**
	 * <p>Creates a reader for data cache access files.
	 * @param file the data cache access file.
	 * @param blockSizeIn the block size for data retrieved at a time.
	 * @param faultDet a fault detector contained in the data cache.
	 * @throws Exception if the data cache access file reader cannot be created.
	 */
	public <F extends FaultDetector> DataCacheAccessFile(File file,
			int blockSizeIn, F faultDet) throws Exception {
		try {
		init(file);
		dataType = DataType.INT;
		// Make sure the fault detector is in the data cache
		String phaseName = "";
		int phaseIndx = -1;
		// Starts at -1 and goes up once per name inspected, so a match on the first name of the
		// first phase yields 0. Each earlier phase adds its full detector count, which makes indx
		// a global column index in the order create() wrote the columns.
		int indx = -1;
		try {
			// The phase name comes from the detector's grandparent. A missing parent, or a parent
			// that is not Parentable, lands here and is rethrown as a FixableException.
			phaseName = ((Parentable) faultDet.getParent()).getParent().toString();
		} catch (Throwable t) {
			throw new FixableException("Unable to access phase information " +
					"for fault detector '"+faultDet+"'",this);
		}
		// Find the fault detector
		for (int i=0; i<cachePhases.size(); i++) {
			CachePhase cachePhase = cachePhases.get(i);
			ArrayList<String> phaseFaultDetNames = cachePhase.getFaultDetNames();
			if (phaseName.equals(cachePhase.getName())) {
				// Found the phase
				phaseIndx = i;
				boolean found = false;
				for (String phaseFaultDetName : phaseFaultDetNames) {
					indx++;
					if (faultDet.getName().equals(phaseFaultDetName)) {
						// Found the fault detector
						found = true;
						break;
					}
				}
				// The phase was found but the name was not. Resetting to the -1 sentinel makes the
				// check below report the detector rather than the phase.
				if (!found) {
					indx = -1;
				}
				break;
			}
			// Runs only for phases before the matching one, because the matching phase breaks out
			// first. Example: phase 0 holds 3 detectors and the target is the 2nd name of phase 1.
			// indx goes -1, then 2, then 3 and 4, so the column is 4.
			indx += phaseFaultDetNames.size();
		}
		if (phaseIndx == -1) {
			throw new FixableException("Invalid fault detector phase "+
					"'"+phaseName+"'",this);
		} else if (indx == -1) {
			throw new FixableException("Invalid fault detector '"+faultDet+"'",
					this);
		}
		// indx is the detector's position across all phases, so this offset skips one column of
		// numVals ints for each earlier detector. Example: numVals 100 and indx 4 give
		// startFaultPointer + 4*100*4 = 1600 bytes.
		startAccessPointer = startFaultPointer + indx*
				numVals*dataType.byteSize;
		blockData(blockSizeIn);
		} catch (Exception e) {
			closeQuietly();
			throw e;
		}
	}
	
	// Releases the file handle when construction fails
	private void closeQuietly() {
		try {
			close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * <p>Creates a reader for data cache access files.
	 * @param file the data cache access file.
	 * @param blockSizeIn the block size for data retrieved at a time.
	 * @param sig a signal contained in the data cache.
	 * @throws Exception if the data cache access file reader cannot be created.
	 */
	public <S extends Signal> DataCacheAccessFile(File file,
			int blockSizeIn, S sig) throws Exception {
		try {
		init(file);
		dataType = DataType.DOUBLE;
		int indx;
		// Observed signals belong to no phase, so their column is simply their position in the
		// header's name list.
		if (sig instanceof ObservedSignal) {
			// Make sure the observed signal is in the data cache
			ObservedSignal obsSig = (ObservedSignal) sig;
			indx = obsSigNames.indexOf(obsSig.getName());
			if (indx == -1) {
				throw new FixableException("Invalid observed signal '"+sig+"'");
			}
			startAccessPointer = startObsPointer + 
					indx*numVals*dataType.byteSize;
		} else if (sig instanceof PredictedSignal) {
			// Make sure the predicted signal is in the data cache
			PredictedSignal predSig = (PredictedSignal) sig;
			// Find the predicted signal
			String phaseName = "";
			int phaseIndx = -1;
			indx = -1;
			try {
				// Uses the same global indexing as for fault detectors, but the phase sits three
				// levels above a predicted signal.
				phaseName = ((Parentable) ((Parentable) predSig
						.getParent()).getParent()).getParent().toString();
			} catch (Throwable t) {
				throw new FixableException("Unable to access phase information" +
						" for predicted signal '"+predSig+"'",this);
			}
			for (int i=0; i<cachePhases.size(); i++) {
				CachePhase cachePhase = cachePhases.get(i);
				ArrayList<String> phasePredSigNames = cachePhase.getPredSigNames();
				if (phaseName.equals(cachePhase.getName())) {
					// Found the phase
					phaseIndx = i;
					boolean found = false;
					for (String phasePredSigName : phasePredSigNames) {
						indx++;
						if (predSig.getName().equals(phasePredSigName)) {
							// Found the predicted signal
							found = true;
							break;
						}
					}
					if (!found) {
						indx = -1;
					}
					break;
				}
				indx += phasePredSigNames.size();
			}
			if (phaseIndx == -1) {
				throw new FixableException("Invalid predicted signal phase "+
						"'"+phaseName+"'",this);
			} else if (indx == -1) {
				throw new FixableException("Invalid predicted signal '"+predSig+"'",
						this);
			}
			startAccessPointer = startPredPointer + 
					indx*numVals*dataType.byteSize;
		} else if (sig instanceof ResidualSignal) {
			// Make sure the residual signal is in the data cache
			ResidualSignal resSig = (ResidualSignal) sig;
			// Find the signal
			String phaseName = "";
			int phaseIndx = -1;
			indx = -1;
			try {
				phaseName = ((Parentable) ((Parentable) resSig.getParent()).
						getParent()).getParent().toString();
			} catch (Throwable t) {
				throw new FixableException("Unable to access phase information" +
						" for residual signal '"+sig+"'",this);
			}
			for (int i=0; i<cachePhases.size(); i++) {
				CachePhase cachePhase = cachePhases.get(i);
				ArrayList<String> phaseResSigNames = cachePhase.getResSigNames();
				if (phaseName.equals(cachePhase.getName())) {
					// Found the phase
					phaseIndx = i;
					boolean found = false;
					for (String phaseResSigName : phaseResSigNames) {
						indx++;
						if (resSig.getName().equals(phaseResSigName)) {
							// Found the residual signal
							found = true;
							break;
						}
					}
					if (!found) {
						indx = -1;
					}
					break;
				}
				indx += phaseResSigNames.size();
			}
			if (phaseIndx == -1) {
				throw new FixableException("Invalid residual signal phase "+
						"'"+phaseName+"'");
			} else if (indx == -1) {
				throw new FixableException("Invalid residual signal '"+resSig+"'",
						this);
			}
			startAccessPointer = startResPointer + 
					indx*numVals*dataType.byteSize;
		} else {
			throw new FixableException("Unknown signal '"+sig+"'",this);
		}
		blockData(blockSizeIn);
		} catch (Exception e) {
			closeQuietly();
			throw e;
		}
	}

	/**
	 * <p>Creates a reader for data cache access files.
	 * @param file the data cache access file.
	 * @param blockSizeIn the block size for data retrieved at a time.
	 * @param valType the type of value requested.
	 * @throws Exception if the data cache access file reader cannot be created.
	 */
	public DataCacheAccessFile(File file, 
			int blockSizeIn, ValueType valType) throws Exception {
		try {
		init(file);
		if (valType == ValueType.TIME) {
			dataType = DataType.LONG;
			startAccessPointer = startTimePointer;
		} else if (valType == ValueType.PHASE) {
			dataType = DataType.INT;
			startAccessPointer = startPhasePointer;
		} else {
			// Reached only when valType is null, since TIME and PHASE are both handled above.
			throw new FixableException("Unable to create data cache access file." +
					" Unknown value type "+valType,this);
		}
		blockData(blockSizeIn);
		} catch (Exception e) {
			closeQuietly();
			throw e;
		}
	}
	
	public ArrayList<String> getObsSigNames() {
		return obsSigNames;
	}

	
	// Initialize the data cache access file reader
	private void init(File file) throws Exception {
		try {
			rAccess = new RandomAccessFile(file, "r");
			// Read the header information
			rAccess.seek(0);
			// The header order read here must match the write order in create(): counts, per-phase
			// triples, name width, then names.
			int numObsSigs = rAccess.readInt();
			int numPhases = rAccess.readInt();
			int[] numPhasePredSigs = new int[numPhases];
			int[] numPhaseResSigs = new int[numPhases];
			int[] numPhaseFaultDets = new int[numPhases];
			for (int i=0; i<numPhases; i++) {
				numPhasePredSigs[i] = rAccess.readInt();
				numPhaseResSigs[i] = rAccess.readInt();
				numPhaseFaultDets[i] = rAccess.readInt();
			}
			int maxStrgLen = rAccess.readInt();
			if (maxStrgLen < 0) throw new Exception();
			// Every name occupies exactly maxStrgLen bytes. Names are padded on write and trimmed
			// here. A read at end of file leaves the name empty instead of failing.
			byte[] byteData = new byte[maxStrgLen];
			// Get the observed signal names
			obsSigNames = new ArrayList<String>();
			for (int i=0; i<numObsSigs; i++) {
				String sigName = new String();
				if (rAccess.read(byteData) != -1) {
					sigName = new String(byteData, "UTF-8").trim();
				}
				obsSigNames.add(sigName);
			}
			// Get the cache phase information
			StringVector[] predSigNames = new StringVector[numPhases];
			StringVector[] resSigNames = new StringVector[numPhases];
			StringVector[] faultDetNames = new StringVector[numPhases];
			cachePhases = new ArrayList<CachePhase>();
			for (int i=0; i<numPhases; i++) {
				CachePhase cachePhase = new CachePhase();
				String phaseName = new String();
				if (rAccess.read(byteData) != -1) {
					phaseName = new String(byteData, "UTF-8").trim();
				}
				cachePhase.setName(phaseName);
				StringVector phasePredSigNames = new StringVector();
				for (int j=0; j<numPhasePredSigs[i]; j++) {
					String predSigName = new String();
					if (rAccess.read(byteData) != -1) {
						predSigName = new String(byteData, "UTF-8").trim();
					}
					phasePredSigNames.add(predSigName);
				}
				cachePhase.setPredSigNames(phasePredSigNames);
				predSigNames[i] = phasePredSigNames;
				StringVector phaseResSigNames = new StringVector();
				for (int j=0; j<numPhaseResSigs[i]; j++) {
					String resSigName = new String();
					if (rAccess.read(byteData) != -1) {
						resSigName = new String(byteData, "UTF-8").trim();
					}
					phaseResSigNames.add(resSigName);
				}
				cachePhase.setResSigNames(phaseResSigNames);
				resSigNames[i] = phaseResSigNames;
				StringVector phaseFaultDetNames = new StringVector();
				for (int j=0; j<numPhaseFaultDets[i]; j++) {
					String faultDetName = new String();
					if (rAccess.read(byteData) != -1) {
						faultDetName = new String(byteData, "UTF-8").trim();
					}
					phaseFaultDetNames.add(faultDetName);
				}
				cachePhase.setFaultDetNames(phaseFaultDetNames);
				faultDetNames[i] = phaseFaultDetNames;
				cachePhases.add(cachePhase);
			}
			// Get the number of values per signal
			numVals = rAccess.readInt();
			// Get the start of the time data and saved signals
			startTimePointer = rAccess.getFilePointer();
			// Region offsets are derived from counts rather than stored. Example: with numVals
			// 100, phase data starts 800 bytes after the time data, and observed data starts 400
			// bytes after that.
			startPhasePointer = startTimePointer + 
					numVals*DataType.LONG.byteSize;
			startObsPointer = startPhasePointer +
					numVals*DataType.INT.byteSize;
			startPredPointer = startObsPointer +
					obsSigNames.size()*numVals*DataType.DOUBLE.byteSize;
			int numPredSigs = 0;
			for (StringVector phasePredSigNames : predSigNames) {
				if (phasePredSigNames != null) {
					numPredSigs += phasePredSigNames.size();
				}
			}
			startResPointer = startPredPointer +
					numPredSigs*numVals*DataType.DOUBLE.byteSize;
			int numResSigs = 0;
			for (StringVector phaseResSigNames : resSigNames) {
				if (phaseResSigNames != null) {
					numResSigs += phaseResSigNames.size();
				}
			}
			startFaultPointer = startResPointer +
					numResSigs*numVals*DataType.DOUBLE.byteSize;
		} catch (Throwable t) {
			// Any failure while reading the header, including a negative count or name width, is
			// reported as one FixableException.
			throw new FixableException("Unable to initialize data cache access file.",
					t,this,null);
		}
	}
	
	// Block the data
	private void blockData(int blockSizeIn) throws Exception {
		try {
			// Make sure all block data arrays are null
			intBlock = null;
			longBlock = null;
			doubleBlock = null;
			// Block the data and create the correctly-typed block array
			blockSize = Math.min(blockSizeIn, numVals);
			// The first block (indices 0 to blockSize-1) is preloaded, but the cursor sits before
			// it. advance() must be called before the first get. At index -1 a get reloads block 0
			// and then indexes its buffer at -1.
			currIndex = -1;
			blockStartIndex = 0;
			blockStopIndex = blockSize-1;
			switch (dataType) {
			case INT:
				intBlock = new int[blockSize];
				break;
			case LONG:
				longBlock = new long[blockSize];
				break;
			case DOUBLE:
				doubleBlock = new double[blockSize];
				break;
			default: break;
			}
			rAccess.seek(startAccessPointer);
			for (int j=blockStartIndex, k=0; j<=blockStopIndex; j++, k++) {
				// Get the byte data for the signal value
				switch (dataType) {
				case INT:
					intBlock[k] = rAccess.readInt();
					break;
				case LONG:
					longBlock[k] = rAccess.readLong();
					break;
				case DOUBLE:
					doubleBlock[k] = rAccess.readDouble();
					break;
				default: break;
				}
			}
		} catch (Throwable t) {
			throw new FixableException("Unable to create data cache access file." +
					" Error creating data block.",t,this,null);
		}
	}
	
	/**
	 * @return the cache phase information.
	 */
	public ArrayList<CachePhase> getCachePhases() {
		return cachePhases;
	}

	/**
	 * @param indx a phase index.
	 * @return the cache phase information for a desired phase.
	 */
	public CachePhase getCachePhase(int indx) {
		return (cachePhases != null && -1<indx && indx<cachePhases.size()) ?
				cachePhases.get(indx) : null;
	}
	
	/**
	 * @return the number of data values in the current signal.
	 */
	public int getNumVals() {
		return numVals;
	}

	/**
	 * <p>Gets an int data value.
	 * @return the next data value.
	 * @throws Exception if the next data value cannot be obtained.
	 */
	public int getInt() throws Exception {
		if (dataType != DataType.INT) {
			throw new FixableException("Unable to read data from data cache "+
					"access file. Cannot get non-int value using getInt()",this);
		}
		// Reloads only when the cursor has left the buffered window, so sequential reads touch the
		// file once per block. Read errors here propagate as they are, whereas getLong() and
		// getDouble() wrap them.
		if (blockStartIndex>currIndex || currIndex>blockStopIndex) {
			// Integer division rounds the cursor down to the start of its block. Example:
			// blockSize 1000 and currIndex 2345 give the window 2000..2999. With numVals 2500 that
			// window is clipped to 2000..2499.
			blockStartIndex = (currIndex/blockSize)*blockSize;
			blockStopIndex = blockStartIndex+blockSize-1;
			if (blockStopIndex >= numVals) {
				blockStopIndex = numVals-1;
			}
			// The file offset is the column start plus blockStartIndex values of 4 bytes each.
			rAccess.seek(startAccessPointer+
					(blockStartIndex*dataType.byteSize));
			for (int j=blockStartIndex, k=0; j<=blockStopIndex; j++, k++) {
				intBlock[k] = rAccess.readInt();
			}
		}
		int relativeIndex = currIndex-blockStartIndex;
		return intBlock[relativeIndex];
	}
	
	/**
	 * <p>Gets a long data value;
	 * @return the next data value.
	 * @throws Exception if the next data value cannot be obtained.
	 */
	public long getLong() throws Exception {
		if (dataType != DataType.LONG) {
			throw new Exception("Cannot get non-long value using getLong()");
		}
		try {
			if (blockStartIndex>currIndex || currIndex>blockStopIndex) {
				blockStartIndex = (currIndex/blockSize)*blockSize;
				blockStopIndex = blockStartIndex+blockSize-1;
				if (blockStopIndex >= numVals) {
					blockStopIndex = numVals-1;
				}
				rAccess.seek(startAccessPointer+
						(blockStartIndex*dataType.byteSize));
				for (int j=blockStartIndex, k=0; j<=blockStopIndex; j++, k++) {
					longBlock[k] = rAccess.readLong();
				}
			}
			int relativeIndex = currIndex-blockStartIndex;
			return longBlock[relativeIndex];
		} catch (Throwable t) {
			throw new FixableException("Unable to read data from data cache access file.",t,this,null);
		}
	}
	
	/**
	 * <p>Gets a double data value.
	 * @return the next data value.
	 * @throws Exception if the next data value cannot be obtained.
	 */
	public double getDouble() throws Exception {
		if (dataType != DataType.DOUBLE) {
			throw new FixableException("Unable to read data from data cache "+
					"access file. Cannot get non-double value using getDouble()");
		}
		try {
			if (blockStartIndex>currIndex || currIndex>blockStopIndex) {
				blockStartIndex = (currIndex/blockSize)*blockSize;
				blockStopIndex = blockStartIndex+blockSize-1;
				if (blockStopIndex >= numVals) {
					blockStopIndex = numVals-1;
				}
				rAccess.seek(startAccessPointer+
						(blockStartIndex*dataType.byteSize));
				for (int j=blockStartIndex, k=0; j<=blockStopIndex; j++, k++) {
					doubleBlock[k] = rAccess.readDouble();
				}
			}
			int relativeIndex = currIndex-blockStartIndex;
			return doubleBlock[relativeIndex];
		} catch (Throwable t) {
			throw new FixableException("Unable to read data from data cache access file.",t,this,null);
		}
	}

	/**
	 * <p>Advances to the next data value.
	 * @return true if the next data value exists, false if not.
	 * @throws Exception if the next data value cannot be obtained.
	 */
	public boolean advance() throws Exception {
		// A get is valid only while this returns true. Past the end the cursor keeps growing,
		// isStalled() becomes true and no buffered value matches the cursor.
		return (++currIndex < numVals);
	}

	/**
	 * @return the check to see if the data has stalled.
	 * @throws Exception if the data stall check fails.
	 */
	public boolean isStalled() throws Exception {
		return (currIndex >= numVals);
	}

	/**
	 * <p>Rewinds the reader back to its starting position.
	 */
	public void rewind() {
		// The buffered block is kept. A later get reloads only if the cursor falls outside it.
		currIndex = -1;
	}
	
	/**
	 * <p>Seeks to a desired index.
	 * @param indx an index to seek to.
	 */
	public void seek(int indx) {
		// Stores indx-1 so that the next advance() lands on indx. Out-of-range indexes are ignored
		// and leave the cursor unchanged.
		if (-1<indx && indx<numVals) {
			currIndex = indx-1;
		}
	}

	/**
	 * <p>Closes the reader and cleans up
	 * all resources.
	 * @throws Exception if the reader cannot be closed.
	 */
	public void close() throws Exception {
		// After close the buffers and name lists are null, so this reader cannot be used again.
		intBlock = null;
		longBlock = null;
		doubleBlock = null;
		cachePhases = null;
		obsSigNames = null;
		try {
			if (rAccess != null) {
				rAccess.close();
				rAccess = null;
			}
		} catch (Exception e) {
			throw new FixableException("Unable to close data cache access file.",
					e,this,null);
		}
	}
	
	public static File getFile(DataCache dCache) {
		String dirPathTmp = dCache.getDirPath().trim();
		if (!dirPathTmp.endsWith(File.separator)) {
			dirPathTmp += File.separator;
		}
		Object[] idObjects = dCache.getIDObjects();
		String idName = "";
		if (idObjects != null) {
			for (Object idObject : idObjects) {
				// Ids are joined with '_' and null ids are skipped. No separator is added at the
				// start or after an id that already ends in '_'. Example: {"a", null, "b_", "c"}
				// gives "a_b_c".
				if (idName.length()<1 || idName.charAt(idName.length()-1)=='_')
					idName += (idObject != null) ? idObject : "";
				else idName += (idObject != null) ? "_"+idObject : "";
			}
		}
		String extensionTmp = dCache.getExtension().trim();
		if (!extensionTmp.startsWith(".")) {
			extensionTmp = "." + extensionTmp;
		}
		// Example: directory "data", ids {"a","b"} and extension "bin" give data/a_b_dcaf.bin
		// (with '/' as separator) before canonicalization.
		String dataPathTmp = dirPathTmp +idName+"_dcaf"+extensionTmp;
		return UserToolkit.getCanonicalFile(dataPathTmp);
	}
	
	/**
	 * Applies the same directory and extension rules as getFile(), but uses the given id name
	 * verbatim.
	 */
	public static File getOldFile(DataCache dCache, String oldIDName) {
		String dirPathTmp = dCache.getDirPath().trim();
		if (!dirPathTmp.endsWith(File.separator)) {
			dirPathTmp += File.separator;
		}
		String extensionTmp = dCache.getExtension().trim();
		if (!extensionTmp.startsWith(".")) {
			extensionTmp = "." + extensionTmp;
		}
		String dataPathTmp = dirPathTmp + oldIDName + "_dcaf" + extensionTmp;
		return UserToolkit.getCanonicalFile(dataPathTmp);
	}

	/**
	 * <p>Creates a data cache access file object.
	 * @param dCache the data cache.
	 * @param blockSizeIn the block size for data retrieved at a time.
	 * @return a handle to the created data cache access file.
	 * @throws Exception if the file cannot be created.
	 */
	public static File create(DataCache dCache, int blockSizeIn) throws Exception {
		// Writes the layout that init() reads back. Any change to the order or widths here must be
		// mirrored there.
		File file = getFile(dCache);
		RandomAccessFile rAccess = null;
		try {
			rAccess = new RandomAccessFile(file,"rw");
			dCache.openReader(blockSizeIn);
			// Write the header information
			ArrayList<CachePhase> cachePhases = dCache.getCachePhases();
			ArrayList<String> obsSigNames = dCache.getObsSigNames();
			// The name width must cover the longest of all names written below, because the reader
			// uses one fixed width for every name.
			int maxStrgLen = UserToolkit.getMaxStrgByteLen(obsSigNames);
			rAccess.seek(0);
			rAccess.writeInt(obsSigNames.size());
			rAccess.writeInt(cachePhases.size());
			for (int i=0; i<cachePhases.size(); i++) {
				CachePhase cachePhase = cachePhases.get(i);
				rAccess.writeInt(cachePhase.getPredSigNames().size());
				rAccess.writeInt(cachePhase.getResSigNames().size());
				rAccess.writeInt(cachePhase.getFaultDetNames().size());
				maxStrgLen = Math.max(cachePhase.getName().getBytes("UTF-8").length, maxStrgLen);
				maxStrgLen = Math.max(UserToolkit.getMaxStrgByteLen(
						cachePhase.getPredSigNames()),maxStrgLen);
				maxStrgLen = Math.max(UserToolkit.getMaxStrgByteLen(
						cachePhase.getResSigNames()),maxStrgLen);
				maxStrgLen = Math.max(UserToolkit.getMaxStrgByteLen(
						cachePhase.getFaultDetNames()), maxStrgLen);
			}
			rAccess.writeInt(maxStrgLen);
			for (String obsSigName : obsSigNames) {
				rAccess.write(UserToolkit.getPaddedStringBytes(obsSigName,maxStrgLen));
			}
			StringVector[] predSigNames = new StringVector[cachePhases.size()];
			StringVector[] resSigNames = new StringVector[cachePhases.size()];
			StringVector[] faultDetNames = new StringVector[cachePhases.size()];
			for (int i=0; i<cachePhases.size(); i++) {
				CachePhase cachePhase = cachePhases.get(i);
				predSigNames[i] = new StringVector();
				rAccess.write(UserToolkit.getPaddedStringBytes(cachePhase.getName(),maxStrgLen));
				for (String predSigName : cachePhase.getPredSigNames()) {
					predSigNames[i].add(predSigName);
					rAccess.write(UserToolkit.getPaddedStringBytes(predSigName, maxStrgLen));
				}
				resSigNames[i] = new StringVector();
				for (String resSigName : cachePhase.getResSigNames()) {
					resSigNames[i].add(resSigName);
					rAccess.write(UserToolkit.getPaddedStringBytes(resSigName, maxStrgLen));
				}
				faultDetNames[i] = new StringVector();
				for (String faultDetName : cachePhase.getFaultDetNames()) {
					faultDetNames[i].add(faultDetName);
					rAccess.write(UserToolkit.getPaddedStringBytes(faultDetName, maxStrgLen));
				}
			}
			// Get the number of data values
			int numVals = dCache.getTimeSlice().getNumSlices();
			// Write the number of data values
			rAccess.writeInt(numVals);
			// Write the time data
			boolean done = false;
			while (!done) {
				// Skips slices for which advanceSlice() returns false. One value is written per
				// accepted slice until the source stalls.
				while ((done=dCache.getTimeSlice().isStalled())==false &&
						dCache.getTimeSlice().advanceSlice() == false);
				if (done) break;
				long[] timeSlice = dCache.getTimeSlice().getLongSlice();
				rAccess.writeLong(timeSlice[0]);
			}
			// Write the phase data
			done = false;
			while (!done) {
				while ((done=dCache.getPhaseSlice().isStalled())==false &&
						dCache.getPhaseSlice().advanceSlice() == false);
				if (done) break;
				int[] phaseSlice = dCache.getPhaseSlice().getIntSlice();
				rAccess.writeInt(phaseSlice[0]);
			}
			// Write the observed signal data
			long startObsPointer = rAccess.getFilePointer();
			// The source is walked one block at a time. Within each block, every signal re-seeks
			// the source to the block start and writes into its own column, so each signal's
			// values stay contiguous in the file.
			for (int obsBlockOffset=0; obsBlockOffset<numVals;
					obsBlockOffset+=blockSizeIn) {
				for (int i=0; i<obsSigNames.size(); i++) {
					dCache.getObsSlice().seek(obsBlockOffset);
					// Each signal's column starts i*numVals doubles into the region. Example:
					// numVals 2500, block offset 2000 and signal 2 give (2*2500+2000)*8 = 56000
					// bytes past startObsPointer.
					rAccess.seek(startObsPointer+(i*numVals + obsBlockOffset)*
							DataType.DOUBLE.byteSize);
					done = false;
					for (int offset=0; !done && offset<blockSizeIn; offset++) {
						while ((done=dCache.getObsSlice().isStalled())==false &&
								dCache.getObsSlice().advanceSlice() == false);
						if (done) break;
						double[] obsSlice = dCache.getObsSlice().getDoubleSlice();
						rAccess.writeDouble(obsSlice[i]);
					}
				}
			}
			// Write the predicted signal data
			long startPredPointer = rAccess.getFilePointer();
			for (int predBlockOffset=0; predBlockOffset<numVals;
					predBlockOffset+=blockSizeIn) {
				// Running sum of the earlier phases' signal counts. It gives the same global
				// column index that the reader's constructors compute.
				int startPredSigIndx = 0;
				for (int phaseIndx=0; phaseIndx<predSigNames.length; phaseIndx++) {
					if (phaseIndx>0) 
						startPredSigIndx += predSigNames[phaseIndx-1].size();
					for (int i=0; i<predSigNames[phaseIndx].size(); i++) {
						// The phase and predicted slices are seeked to the same offset and
						// advanced in step. This lets each predicted row be checked against the
						// phase value of the same row.
						dCache.getPhaseSlice().seek(predBlockOffset);
						dCache.getPredSlice().seek(predBlockOffset);
						rAccess.seek(startPredPointer+
								((startPredSigIndx+i)*numVals + predBlockOffset)*
								DataType.DOUBLE.byteSize);
						done = false;
						for (int offset=0; !done && offset<blockSizeIn; offset++){
							while ((done=dCache.getPhaseSlice().isStalled())==
									false && dCache.getPhaseSlice().advanceSlice()==
									false);
							if (done) break;
							while ((done=dCache.getPredSlice().isStalled())==false &&
									dCache.getPredSlice().advanceSlice() == false);
							if (done) break;
							int[] phaseSlice = dCache.getPhaseSlice().getIntSlice();
							// The phase data holds the index of the active phase. Only rows that
							// fall in this signal's own phase carry a value, and every other row
							// is written as NaN.
							if (phaseSlice[0] == phaseIndx) {
								double[] predSlice = dCache.getPredSlice().getDoubleSlice();
								rAccess.writeDouble(predSlice[i]);
							} else {
								rAccess.writeDouble(Double.NaN);
							}
						}
					}
				}
			}
			// Write the residual signal data
			long startResPointer = rAccess.getFilePointer();
			for (int resBlockOffset=0; resBlockOffset<numVals;
					resBlockOffset+=blockSizeIn) {
				int startResSigIndx = 0;
				for (int phaseIndx=0; phaseIndx<resSigNames.length; phaseIndx++) {
					if (phaseIndx>0) 
						startResSigIndx += resSigNames[phaseIndx-1].size();
					for (int i=0; i<resSigNames[phaseIndx].size(); i++) {
						dCache.getPhaseSlice().seek(resBlockOffset);
						dCache.getResSlice().seek(resBlockOffset);
						rAccess.seek(startResPointer+
								((startResSigIndx+i)*numVals + resBlockOffset)*
								DataType.DOUBLE.byteSize);
						done = false;
						for (int offset=0; !done && offset<blockSizeIn; offset++){
							while ((done=dCache.getPhaseSlice().isStalled())==false &&
									dCache.getPhaseSlice().advanceSlice() == false);
							if (done) break;
							while ((done=dCache.getResSlice().isStalled())==false &&
									dCache.getResSlice().advanceSlice() == false);
							if (done) break;
							int[] phaseSlice = dCache.getPhaseSlice().getIntSlice();
							if (phaseSlice[0] == phaseIndx) {
								double[] resSlice = dCache.getResSlice().getDoubleSlice();
								rAccess.writeDouble(resSlice[i]);
							} else {
								rAccess.writeDouble(Double.NaN);
							}
						}
					}
				}
			}
			// Write the fault detector data
			long startFaultPointer = rAccess.getFilePointer();
			for (int faultBlockOffset=0; faultBlockOffset<numVals;
					faultBlockOffset+=blockSizeIn) {
				int startFaultIndx = 0;
				for (int phaseIndx=0; phaseIndx<faultDetNames.length; phaseIndx++) {
					if (phaseIndx>0) 
						startFaultIndx += faultDetNames[phaseIndx-1].size();
					for (int i=0; i<faultDetNames[phaseIndx].size(); i++) {
						dCache.getPhaseSlice().seek(faultBlockOffset);
						dCache.getFaultSlice().seek(faultBlockOffset);
						rAccess.seek(startFaultPointer+
								((startFaultIndx+i)*numVals + faultBlockOffset)*
								DataType.INT.byteSize);
						done = false;
						for (int offset=0; !done && offset<blockSizeIn; offset++){
							while ((done=dCache.getPhaseSlice().isStalled())==false &&
									dCache.getPhaseSlice().advanceSlice() == false);
							if (done) break;
							while ((done=dCache.getFaultSlice().isStalled())==false &&
									dCache.getFaultSlice().advanceSlice() == false);
							if (done) break;
							int[] phaseSlice = dCache.getPhaseSlice().getIntSlice();
							if (phaseSlice[0] == phaseIndx) {
								int[] faultSlice = dCache.getFaultSlice().getIntSlice();
								rAccess.writeInt(faultSlice[i]);
							} else {
								// Fault detector rows outside their phase get -1 instead of NaN,
								// because this region holds ints.
								rAccess.writeInt(-1);
							}
						}
					}
				}
			}
		} catch (Throwable lastThrowable) {
			// Every failure, including one raised by the data cache, is rethrown as a plain
			// Exception with the cause attached.
			throw new Exception("Unable to create data cache access "
					+"file ",lastThrowable);
		} finally {
			// Cleanup errors are swallowed so they cannot replace the exception thrown from the
			// catch above. The data cache is closed whether or not writing succeeded.
			if (dCache.isOpen()) {
				try {dCache.close();} catch (Throwable t) {}
			}
			if (rAccess != null) {try {rAccess.close();} catch (Throwable t) {}}
		}
		// Return the handle to the file
		return file;
	}
	
}
