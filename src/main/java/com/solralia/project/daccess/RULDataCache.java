package com.solralia.project.daccess;

import com.solralia.core.FaultDetector;
import com.solralia.core.RULSignal;
import com.solralia.core.UserToolkit;
import com.solralia.daccess.DataSlice;
import com.solralia.daccess.RULDataCacheAccessFile;
import com.solralia.model.AppException;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.ElapsedTimeSignal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The remaining useful life (RUL) data cache offers access for writing and
 * reading RUL prediction data. Besides the RUL signal data it stores fault
 * detector data and the composite degradation signal data (observed,
 * predicted, residual, fault and elapsed time) on a common time basis.
 */
public final class RULDataCache {

	/**
	 * The different data types for inserting into the RUL data cache
	 */
	public enum DataType {
		/**
		 * Each constant's suffix is appended to the cache's id name to form one file name. The
		 * constant order matters: dataPaths is indexed by ordinal, so reordering or inserting
		 * constants shifts every stored path onto a different data type.
		 */
		INFO("_info"), TIME("_time"), RUL("_rul"), FAULT("_rul_fault"), OBS_DEG(
				"_obsdeg"), PRED_DEG("_preddeg"), RES_DEG("_resdeg"), FAULT_DEG(
				"_faultdeg"), ELAPSED_TIME_DEG("_timedeg");

		public final String ext;

		private DataType(final String extIn) {
			ext = extIn;
		}
	}

	/**
	 * Fix the persistence delegate for the enum.
	 */
	static {
		// Runs once when the class loads, so the DataType enum is registered with UserToolkit
		// before any cache instance is used.
		UserToolkit.fixEnumPersistenceDelegate(DataType.class);
	}

	/**
	 * The file extension, e.g., <code>.dat</code>. If this parameter does not
	 * start with a "." this "." character is prepended when the data paths are
	 * updated.
	 */
	private String extension;

	/**
	 * The directory path containing the cache files
	 */
	private String dirPath;

	/**
	 * An evaluation context is identified by a set of unique identifier
	 * objects, e.g., &lt; originalFileID, modelID, stageID, version id &gt;.
	 * The number and types of the identifier objects is free.
	 */
	private Object[] idObjects;

	/**
	 * The actual data paths of all required data file types
	 */
	private String[] dataPaths = new String[DataType.values().length];

	/**
	 * The slices and infoAccess are null whenever the cache is closed. isOpen() and close() rely
	 * on this.
	 */
	private transient DataSlice timeSlice;

	private transient DataSlice rulSlice;

	private transient DataSlice faultSlice;

	private transient DataSlice obsDegSlice;

	private transient DataSlice predDegSlice;

	private transient DataSlice resDegSlice;

	private transient DataSlice faultDegSlice;

	private transient DataSlice timeDegSlice;

	/**
	 * Binary access file to the info file of the RUL data cache.
	 */
	private transient RandomAccessFile infoAccess;

	/**
	 * The array of RUL signal identifiers in the order as they appear in the
	 * data cache.
	 */
	private transient ArrayList<String> rulSigNames;

	/**
	 * The array of fault detector identifiers in the order as they appear in
	 * the data cache.
	 */
	private transient ArrayList<String> faultDetNames;

	/**
	 * The array of degradation signal identifiers for RUL observed degradation
	 * signal set in the order as they appear in the data cache.
	 */
	private transient ArrayList<String> obsDegNames;

	/**
	 * The array of degradation signal identifiers for RUL predicted degradation
	 * signal set in the order as they appear in the data cache.
	 */
	private transient ArrayList<String> predDegNames;

	/**
	 * The array of degradation signal identifiers for RUL residual degradation
	 * signal set in the order as they appear in the data cache.
	 */
	private transient ArrayList<String> resDegNames;

	/**
	 * The array of degradation signal identifiers for RUL fault degradation
	 * signal set in the order as they appear in the data cache.
	 */
	private transient ArrayList<String> faultDegNames;

	/**
	 * The array of degradation signal identifiers for RUL elapsed time degradation
	 * signal set in the order as they appear in the data cache.
	 */
	private transient ArrayList<String> timeDegNames;

	/**
	 * Leaves dirPath, idObjects and extension null. dirPath and extension must be set before
	 * updatePaths() is called.
	 */
	public RULDataCache() {
	}

	/**
	 * Derives all data paths immediately, so dirPathIn and extensionIn must not be null.
	 */
	public RULDataCache(final String dirPathIn, final Object[] idObjectsIn,
			final String extensionIn) {
		this.dirPath = dirPathIn;
		this.idObjects = idObjectsIn;
		this.extension = extensionIn;
		updatePaths();
	}

	/**
	 * Changing the directory, id objects or extension does not touch dataPaths until updatePaths()
	 * is called.
	 */
	public void setDirPath(final String dirPathIn) {
		this.dirPath = dirPathIn;
	}

	public String getDirPath() {
		return dirPath;
	}

	public void setIDObjects(final Object[] idObjectsIn) {
		idObjects = idObjectsIn;
	}

	public Object[] getIDObjects() {
		return idObjects;
	}

	public void setExtension(final String extensionIn) {
		this.extension = extensionIn;
	}

	public String getExtension() {
		return extension;
	}

	/**
	 * The array is indexed by DataType ordinal, so it needs one slot per DataType constant.
	 */
	public void setDataPaths(final String[] dataPathsIn) {
		this.dataPaths = dataPathsIn;
	}

	public String[] getDataPaths() {
		return dataPaths;
	}

	public String getCanonicalDataPath(final DataType dataType) {
		return UserToolkit.getCanonicalPath(getDataPath(dataType));
	}

	public File getCanonicalDataFile(final DataType dataType) {
		return UserToolkit.getCanonicalFile(getDataPath(dataType));
	}

	public String getDataPath(final DataType dataType) {
		return dataPaths[dataType.ordinal()];
	}

	/**
	 * The name lists are null until the cache is opened for reading or writing, and are reset to
	 * null by close().
	 */
	public ArrayList<String> getRulSigNames() {
		return rulSigNames;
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

	/**
	 * Open RUL data cache for writing data. Opening the RUL data cache for
	 * writing stores the names of the individual signals in the order and
	 * aligned to their indices.
	 * 
	 * @param rulSigs
	 *            the names of the RUL signals
	 * @param faultDets
	 *            the names of the fault detectors
	 * @param obsDegSigs
	 *            the names of the observed degradation signals
	 * @param predDegSigs
	 *            the names of the predicted degradation signals
	 * @param resDegSigs
	 *            the names of the residual degradation signals
	 * @param faultDegSigs
	 *            the names of the fault degradation signals
	 * @param timeDegSigs
	 *            the names of the elapsed time degradation signals
	 * @param blockingSize
	 *            the I/O blocking size for reading/writing
	 * @throws AppException
	 *             if the cache is already open or in case of I/O errors
	 */
	public void openWriter(final String[] rulSigs, final String[] faultDets,
			final String[] obsDegSigs, final String[] predDegSigs,
			final String[] resDegSigs, final String[] faultDegSigs,
			final String[] timeDegSigs, final int blockingSize)
			throws AppException {
		// A cache that is already open, even partially, is rejected rather than reopened.
		if (isOpen()) {
			throw new AppException(this,
					"Data cache is already open for reading/writing");
		}
		// A null array gives an empty list. That group is then written with count 0 and a
		// zero-width slice.
		rulSigNames = new ArrayList<String>();
		if (rulSigs != null) {
			rulSigNames.addAll(Arrays.asList(rulSigs));
		}
		faultDetNames = new ArrayList<String>();
		if (faultDets != null) {
			faultDetNames.addAll(Arrays.asList(faultDets));
		}
		faultDetNames = new ArrayList<String>();
		if (faultDets != null) {
			faultDetNames.addAll(Arrays.asList(faultDets));
		}
		obsDegNames = new ArrayList<String>();
		if (obsDegSigs != null) {
			obsDegNames.addAll(Arrays.asList(obsDegSigs));
		}
		predDegNames = new ArrayList<String>();
		if (predDegSigs != null) {
			predDegNames.addAll(Arrays.asList(predDegSigs));
		}
		resDegNames = new ArrayList<String>();
		if (resDegSigs != null) {
			resDegNames.addAll(Arrays.asList(resDegSigs));
		}
		faultDegNames = new ArrayList<String>();
		if (faultDegSigs != null) {
			faultDegNames.addAll(Arrays.asList(faultDegSigs));
		}
		timeDegNames = new ArrayList<String>();
		if (timeDegSigs != null) {
			timeDegNames.addAll(Arrays.asList(timeDegSigs));
		}
		// The name lists must all be filled before this call, because it writes them to the info
		// file.
		openWriter(blockingSize);
	}

	/**
	 * Open RUL data cache for writing data. Opening the RUL data cache for
	 * writing stores the names of the individual signals in the order and
	 * aligned to their indices.
	 * 
	 * @param rulSigs
	 *            the RUL signals
	 * @param faultDets
	 *            the fault detectors
	 * @param degSigs
	 *            the degradation signals in one list
	 * @param blockingSize
	 *            the I/O blocking size for reading/writing
	 * @throws AppException
	 *             if the cache is already open or in case of I/O errors
	 */
	public void openWriter(final ArrayList<RULSignal> rulSigs,
			final ArrayList<FaultDetector> faultDets,
			final ArrayList<DegradationSignal> degSigs, final int blockingSize)
			throws AppException {
		if (isOpen()) {
			throw new AppException(this,
					"Data cache is already open for reading/writing");
		}
		rulSigNames = new ArrayList<String>();
		String sigName = null;
		// Unlike faultDets and degSigs, rulSigs must not be null here.
		for (final RULSignal obsSig : rulSigs) {
			sigName = obsSig.getName();
			rulSigNames.add(sigName);
		}
		faultDetNames = new ArrayList<String>();
		String fdName = null;
		if (faultDets != null) {
			for (final FaultDetector fd : faultDets) {
				fdName = fd.getName();
				faultDetNames.add(fdName);
			}
		}
		obsDegNames = new ArrayList<String>();
		predDegNames = new ArrayList<String>();
		resDegNames = new ArrayList<String>();
		faultDegNames = new ArrayList<String>();
		timeDegNames = new ArrayList<String>();
		String degSigName = null;
		if (degSigs != null) {
			for (final DegradationSignal ds : degSigs) {
				degSigName = ds.getName();
				// The first matching type wins. A signal that matches none of these types is not
				// stored, so it gets no column.
				if (ds instanceof CompositeObservedSignal) {
					obsDegNames.add(degSigName);
				} else if (ds instanceof CompositePredictedSignal) {
					predDegNames.add(degSigName);
				} else if (ds instanceof CompositeResidualSignal) {
					resDegNames.add(degSigName);
				} else if (ds instanceof CompositeFaultDetector) {
					faultDegNames.add(degSigName);
				} else if (ds instanceof ElapsedTimeSignal) {
					timeDegNames.add(degSigName);
				}
			}
		}
		openWriter(blockingSize);
	}

	/**
	 * Open RUL data cache for writing data. The internal signal, fault detector
	 * and degradation signal names must be set before. This method writes the
	 * info file and opens the underlying data slices for further writing.
	 * 
	 * @param blockingSize
	 *            the I/O blocking size for reading/writing
	 * @throws AppException
	 *             in case of I/O errors
	 */
	private void openWriter(final int blockingSize) throws AppException {
		// Stays true on any failure, including runtime exceptions, so the finally block closes
		// every file opened so far. It is cleared only after all slices are open.
		boolean closeReq = true;
		try {
			// get string format as maximum signal name length over all signals
			int maxStrgLen = Math.max(
					UserToolkit.getMaxStrgByteLen(rulSigNames),
					UserToolkit.getMaxStrgByteLen(faultDetNames));
			maxStrgLen = Math.max(maxStrgLen,
					UserToolkit.getMaxStrgByteLen(obsDegNames));
			maxStrgLen = Math.max(maxStrgLen,
					UserToolkit.getMaxStrgByteLen(obsDegNames));
			maxStrgLen = Math.max(maxStrgLen,
					UserToolkit.getMaxStrgByteLen(predDegNames));
			maxStrgLen = Math.max(maxStrgLen,
					UserToolkit.getMaxStrgByteLen(resDegNames));
			maxStrgLen = Math.max(maxStrgLen,
					UserToolkit.getMaxStrgByteLen(faultDegNames));
			maxStrgLen = Math.max(maxStrgLen,
					UserToolkit.getMaxStrgByteLen(timeDegNames));

			// access info file for reading / writing
			infoAccess = new RandomAccessFile(
					getCanonicalDataPath(DataType.INFO), "rw");
			infoAccess.seek(0l);
			// Header layout: seven int counts in this fixed order, then the record width.
			// readInfoFileHeader reads the same order, so any change here must be mirrored there.
			infoAccess.writeInt(rulSigNames.size());
			infoAccess.writeInt(faultDetNames.size());
			infoAccess.writeInt(obsDegNames.size());
			infoAccess.writeInt(predDegNames.size());
			infoAccess.writeInt(resDegNames.size());
			infoAccess.writeInt(faultDegNames.size());
			infoAccess.writeInt(timeDegNames.size());
			infoAccess.writeInt(maxStrgLen);

			// write out the individual strings
			for (final String obsSigName : rulSigNames) {
				infoAccess.write(UserToolkit.getPaddedStringBytes(obsSigName,
						maxStrgLen));
			}
			for (final String fdName : faultDetNames) {
				infoAccess
						.write(UserToolkit.getPaddedStringBytes(fdName, maxStrgLen));
			}
			// second degradation collection
			for (final String obsDegName : obsDegNames) {
				infoAccess.write(UserToolkit.getPaddedStringBytes(obsDegName,
						maxStrgLen));
			}
			for (final String predDegName : predDegNames) {
				infoAccess.write(UserToolkit.getPaddedStringBytes(predDegName,
						maxStrgLen));
			}
			for (final String resDegName : resDegNames) {
				infoAccess.write(UserToolkit.getPaddedStringBytes(resDegName,
						maxStrgLen));
			}
			for (final String faultDegName : faultDegNames) {
				infoAccess.write(UserToolkit.getPaddedStringBytes(faultDegName,
						maxStrgLen));
			}
			for (final String timeDegName : timeDegNames) {
				infoAccess.write(UserToolkit.getPaddedStringBytes(timeDegName,
						maxStrgLen));
			}

			// finally open the data slices
			timeSlice = new DataSlice(1);
			timeSlice.openWriter(getDataPath(DataType.TIME), blockingSize);

			rulSlice = new DataSlice(rulSigNames.size());
			rulSlice.openWriter(getDataPath(DataType.RUL), blockingSize);

			faultSlice = new DataSlice(faultDetNames.size());
			faultSlice.openWriter(getDataPath(DataType.FAULT), blockingSize);

			// second degradation collection
			obsDegSlice = new DataSlice(obsDegNames.size());
			obsDegSlice.openWriter(getDataPath(DataType.OBS_DEG), blockingSize);

			predDegSlice = new DataSlice(predDegNames.size());
			predDegSlice.openWriter(getDataPath(DataType.PRED_DEG), blockingSize);
			
			resDegSlice = new DataSlice(resDegNames.size());
			resDegSlice.openWriter(getDataPath(DataType.RES_DEG), blockingSize);
			
			faultDegSlice = new DataSlice(faultDegNames.size());
			faultDegSlice.openWriter(getDataPath(DataType.FAULT_DEG),blockingSize);

			timeDegSlice = new DataSlice(timeDegNames.size());
			timeDegSlice.openWriter(getDataPath(DataType.ELAPSED_TIME_DEG),
					blockingSize);

			closeReq = false;
		} catch (final FileNotFoundException e) {
			throw new AppException(this,
					"Unable to intialize data cache for writing", e);
		} catch (final IOException t) {
			throw new AppException(this,
					"Unable to intialize data cache for writing", t);
		} finally {
			if (closeReq) {
				try {
					close();
				} catch (final Throwable e) {
					// ignore all exceptions and errors
				}
			}
		}
	}

	/**
	 * Opens the info file and all slices for reading and checks them against each other. On any
	 * failure everything opened so far is closed again.
	 */
	public void openReader(final int blockingSize) throws AppException {
		if (isOpen()) {
			throw new AppException(
					this,
					"Unable to open data cache. Data cache is already open for reading/writing");
		}
		boolean closeReq = true;
		try {
			try {
				infoAccess = new RandomAccessFile(
						getCanonicalDataPath(DataType.INFO), "r");
			} catch (final FileNotFoundException t) {
				throw new AppException(this,
						"Unable to open cached information file.", t);
			}

			// The header must be read first, because its counts are the expected widths checked
			// below.
			readInfoFileHeader();

			if (timeSlice == null) {
				timeSlice = new DataSlice();
				timeSlice.openReader(getDataPath(DataType.TIME), blockingSize);
			} else {
				timeSlice.openReader(blockingSize);
			}

			if (rulSlice == null) {
				rulSlice = new DataSlice();
				rulSlice.openReader(getDataPath(DataType.RUL), blockingSize);
			} else {
				rulSlice.openReader(blockingSize);
			}

			if (faultSlice == null) {
				faultSlice = new DataSlice();
				faultSlice.openReader(getDataPath(DataType.FAULT), blockingSize);
			} else {
				faultSlice.openReader(blockingSize);
			}

			// second degradation collection
			if (obsDegSlice == null) {
				obsDegSlice = new DataSlice();
				obsDegSlice
						.openReader(getDataPath(DataType.OBS_DEG), blockingSize);
			} else {
				obsDegSlice.openReader(blockingSize);
			}

			if (predDegSlice == null) {
				predDegSlice = new DataSlice();
				predDegSlice.openReader(getDataPath(DataType.PRED_DEG),
						blockingSize);
			} else {
				predDegSlice.openReader(blockingSize);
			}

			if (resDegSlice == null) {
				resDegSlice = new DataSlice();
				resDegSlice
						.openReader(getDataPath(DataType.RES_DEG), blockingSize);
			} else {
				resDegSlice.openReader(blockingSize);
			}

			if (faultDegSlice == null) {
				faultDegSlice = new DataSlice();
				faultDegSlice.openReader(getDataPath(DataType.FAULT_DEG),
						blockingSize);
			} else {
				faultDegSlice.openReader(blockingSize);
			}

			if (timeDegSlice == null) {
				timeDegSlice = new DataSlice();
				timeDegSlice.openReader(
						getDataPath(DataType.ELAPSED_TIME_DEG), blockingSize);
			} else {
				timeDegSlice.openReader(blockingSize);
			}

			// Each slice's width must equal its name count. Each slice's row count must equal the
			// time slice's, unless the slice has no rows yet. For example, with 100 time rows, a
			// RUL slice of 100 rows and an empty fault slice pass, but a RUL slice of 99 rows is
			// reported as corrupted.
			final int numObsSigs = rulSigNames.size();
			final int numFaultDets = faultDetNames.size();
			final int numObsDegs = obsDegNames.size();
			final int numPredDegs = predDegNames.size();
			final int numResDegs = resDegNames.size();
			final int numFaultDegs = faultDegNames.size();
			final int numTimeDegs = timeDegNames.size();
			final int numSlices = timeSlice.getNumSlices();
			if (timeSlice.getNumParams() != 1
					|| rulSlice.getNumParams() != numObsSigs
					|| faultSlice.getNumParams() != numFaultDets
					|| obsDegSlice.getNumParams() != numObsDegs
					|| predDegSlice.getNumParams() != numPredDegs
					|| resDegSlice.getNumParams() != numResDegs
					|| faultDegSlice.getNumParams() != numFaultDegs
					|| timeDegSlice.getNumParams() != numTimeDegs
					|| (rulSlice.getNumSlices() > 0 && numSlices != rulSlice
							.getNumSlices())
					|| (faultSlice.getNumSlices() > 0 && numSlices != faultSlice
							.getNumSlices())
					// second degradation collection
					|| (obsDegSlice.getNumSlices() > 0 && numSlices != obsDegSlice
							.getNumSlices())
					|| (predDegSlice.getNumSlices() > 0 && numSlices != predDegSlice
							.getNumSlices())
					|| (resDegSlice.getNumSlices() > 0 && numSlices != resDegSlice
							.getNumSlices())
					|| (faultDegSlice.getNumSlices() > 0 && numSlices != faultDegSlice
							.getNumSlices())
					|| (timeDegSlice.getNumSlices() > 0 && numSlices != timeDegSlice
							.getNumSlices())) {
				throw new AppException(this,
						"Unable to access data from cache. RUL Data cache is corrupted.");
			}
			closeReq = false;
		} finally {
			if (closeReq) {
				try {
					close();
				} catch (final Throwable e) {
					// ignore all exceptions and errors
				}
			}
		}
	}

	/**
	 * True as soon as any single handle is set, so a partly opened cache counts as open.
	 */
	public boolean isOpen() {
		return infoAccess != null || timeSlice != null || rulSlice != null
				|| faultSlice != null || obsDegSlice != null
				|| predDegSlice != null || resDegSlice != null
				|| faultDegSlice != null || timeDegSlice != null;
	}

	/**
	 * If the cache is closed, it is opened briefly with blocking size 1 and closed again after the
	 * result is computed. A cache that cannot be opened, because it is missing or fails the
	 * consistency check, reports false for every type. An already open cache is left open.
	 */
	public boolean isDataAvailable(final DataType dataType) {
		boolean closingRequired = false;
		if (!isOpen()) {
			try {
				openReader(1);
				closingRequired = true;
			} catch (final AppException t) {
				return false;
			}
		}
		try {
			switch (dataType) {
			case INFO:
				return infoAccess != null;
			case TIME:
				return timeSlice != null && timeSlice.getNumSlices() > 0;
			case RUL:
				return rulSlice != null && rulSlice.getNumSlices() > 0;
			case FAULT:
				return faultSlice != null && faultSlice.getNumSlices() > 0;
			case OBS_DEG:
				return obsDegSlice != null && obsDegSlice.getNumSlices() > 0;
			case PRED_DEG:
				return predDegSlice != null && predDegSlice.getNumSlices() > 0;
			case RES_DEG:
				return resDegSlice != null && resDegSlice.getNumSlices() > 0;
			case FAULT_DEG:
				return faultDegSlice != null && faultDegSlice.getNumSlices() > 0;
			case ELAPSED_TIME_DEG:
				return timeDegSlice != null && timeDegSlice.getNumSlices() > 0;
			default:
				return false;
			}
		} finally {
			if (closingRequired) {
				try {
					close();
				} catch (final Throwable e) {
					// ignore all exceptions and errors
				}
			}
		}
	}

	/**
	 * The cache must be closed first. The access file is removed before the data files, and paths
	 * that do not exist or are not regular files are skipped.
	 */
	public void delete() throws AppException {
		if (isOpen()) {
			throw new AppException(this,
					"Cannot delete data cache, it is still in use");
		}
		// delete the cache access file
		final File accessFile = RULDataCacheAccessFile.getFile(this);
		if (accessFile != null && accessFile.exists() && accessFile.isFile()) {
			accessFile.delete();
		}
		// delete all data files of this cache
		for (final DataType dataType : DataType.values()) {
			final File currFile = getCanonicalDataFile(dataType);
			if (currFile.exists() && currFile.isFile()) {
				currFile.delete();
			}
		}
	}

	/**
	 * Each handle is nulled before it is closed, so isOpen() becomes false even when a close
	 * fails.
	 */
	public void close() throws AppException {
		try {
			if (infoAccess != null) {
				final RandomAccessFile info = infoAccess;
				infoAccess = null;
				info.close();
			}
			if (timeSlice != null) {
				final DataSlice slice = timeSlice;
				timeSlice = null;
				slice.close();
			}
			if (rulSlice != null) {
				final DataSlice slice = rulSlice;
				rulSlice = null;
				slice.close();
			}
			if (faultSlice != null) {
				final DataSlice slice = faultSlice;
				faultSlice = null;
				slice.close();
			}
			if (obsDegSlice != null) {
				final DataSlice slice = obsDegSlice;
				obsDegSlice = null;
				slice.close();
			}
			if (predDegSlice != null) {
				final DataSlice slice = predDegSlice;
				predDegSlice = null;
				slice.close();
			}
			if (resDegSlice != null) {
				final DataSlice slice = resDegSlice;
				resDegSlice = null;
				slice.close();
			}
			if (faultDegSlice != null) {
				final DataSlice slice = faultDegSlice;
				faultDegSlice = null;
				slice.close();
			}
			if (timeDegSlice != null) {
				final DataSlice slice = timeDegSlice;
				timeDegSlice = null;
				slice.close();
			}

			rulSigNames = null;
			faultDetNames = null;
			obsDegNames = null;
			predDegNames = null;
			resDegNames = null;
			faultDegNames = null;
			timeDegNames = null;

		} catch (final IOException t) {
			throw new AppException(this, "Error in closing RUL data cache", t);
		} finally {
			faultDetNames = null;
			rulSigNames = null;
			if (isOpen()) {
				// release the handles that remain; the first error is the one reported
				try {
					close();
				} catch (final AppException e) {
					// ignore, the first error is already reported
				}
			}
		}
	}

	public DataSlice getTimeSlice() {
		return timeSlice;
	}

	/**
	 * Reads the layout written by openWriter: seven counts, the record width, then one fixed-width
	 * record per name. A negative width is rejected. A negative count simply yields an empty list.
	 */
	private void readInfoFileHeader() throws AppException {
		try {
			infoAccess.seek(0l);
			final int numObsSigs = infoAccess.readInt();
			final int numFaultDets = infoAccess.readInt();
			final int numObsDegs = infoAccess.readInt();
			final int numPredDegs = infoAccess.readInt();
			final int numResDegs = infoAccess.readInt();
			final int numFaultDegs = infoAccess.readInt();
			final int numTimeDegs = infoAccess.readInt();

			final int maxStrgLen = infoAccess.readInt();
			if (maxStrgLen < 0) {
				throw new AppException(this, "Info file header is corrupted");
			}
			// One buffer is reused for all names, and each read overwrites it. At end of file,
			// read returns -1 and the name becomes empty. Otherwise trim() strips padding and
			// control characters up to U+0020 at both ends.
			final byte[] byteData = new byte[maxStrgLen];
			rulSigNames = new ArrayList<String>();
			String sigName = null;
			for (int i = 0; i < numObsSigs; i++) {
				sigName = new String();
				if (infoAccess.read(byteData) != -1) {
					sigName = new String(byteData, "UTF-8").trim();
				}
				rulSigNames.add(sigName);
			}
			faultDetNames = new ArrayList<String>();
			String fdName = null;
			for (int i = 0; i < numFaultDets; i++) {
				fdName = new String();
				if (infoAccess.read(byteData) != -1) {
					fdName = new String(byteData, "UTF-8").trim();
				}
				faultDetNames.add(fdName);
			}
			// second degradation collection
			obsDegNames = new ArrayList<String>();
			String obsDegName = null;
			for (int i = 0; i < numObsDegs; i++) {
				obsDegName = new String();
				if (infoAccess.read(byteData) != -1) {
					obsDegName = new String(byteData, "UTF-8").trim();
				}
				obsDegNames.add(obsDegName);
			}
			predDegNames = new ArrayList<String>();
			String predDegName = null;
			for (int i = 0; i < numPredDegs; i++) {
				predDegName = new String();
				if (infoAccess.read(byteData) != -1) {
					predDegName = new String(byteData, "UTF-8").trim();
				}
				predDegNames.add(predDegName);
			}
			resDegNames = new ArrayList<String>();
			String resDegName = null;
			for (int i = 0; i < numResDegs; i++) {
				resDegName = new String();
				if (infoAccess.read(byteData) != -1) {
					resDegName = new String(byteData, "UTF-8").trim();
				}
				resDegNames.add(resDegName);
			}
			faultDegNames = new ArrayList<String>();
			String faultDegName = null;
			for (int i = 0; i < numFaultDegs; i++) {
				faultDegName = new String();
				if (infoAccess.read(byteData) != -1) {
					faultDegName = new String(byteData, "UTF-8").trim();
				}
				faultDegNames.add(faultDegName);
			}
			timeDegNames = new ArrayList<String>();
			String timeDegName = null;
			for (int i = 0; i < numTimeDegs; i++) {
				timeDegName = new String();
				if (infoAccess.read(byteData) != -1) {
					timeDegName = new String(byteData, "UTF-8").trim();
				}
				timeDegNames.add(timeDegName);
			}
		} catch (final IOException e) {
			throw new AppException(this,
					"Unable to read data cache header", e);
		}
	}

	public DataSlice getRULSlice() {
		return rulSlice;
	}

	public DataSlice getFaultSlice() {
		return faultSlice;
	}

	public DataSlice getObsDegSlice() {
		return obsDegSlice;
	}

	public DataSlice getPredDegSlice() {
		return predDegSlice;
	}

	public DataSlice getResDegSlice() {
		return resDegSlice;
	}

	public DataSlice getFaultDegSlice() {
		return faultDegSlice;
	}

	public DataSlice getTimeDegSlice() {
		return timeDegSlice;
	}

	/**
	 * Builds each path as directory + separator + id name + type suffix + extension. For example,
	 * dirPath "/data", idObjects {"f1", null, 3} and extension "dat" give "/data/f1_3_rul.dat" for
	 * RUL. Null ids are skipped, and no "_" is added after an id that already ends with one.
	 */
	public String updatePaths() {
		String dirPathTmp = this.dirPath.trim();
		if (!dirPathTmp.endsWith(File.separator)) {
			dirPathTmp += File.separator;
		}
		String idName = "";
		if (this.idObjects != null) {
			String delimString = "";
			for (final Object idObject : this.idObjects) {
				if (idName.length() < 1
						|| idName.charAt(idName.length() - 1) == '_') {
					delimString = "";
				} else {
					delimString = "_";
				}
				idName += idObject != null ? delimString + idObject : "";
			}
		}
		String extensionTmp = this.extension.trim();
		if (!extensionTmp.startsWith(".")) {
			extensionTmp = "." + extensionTmp;
		}

		final DataType[] dataTypes = DataType.values();
		String oldIDName = null;
		for (int i = 0; i < dataTypes.length; i++) {
			final String dataPathTmp = dirPathTmp + idName
					+ dataTypes[i].ext + extensionTmp;
			// An empty slot just takes the new path. A differing non-empty path means the id,
			// directory or extension changed, so an existing file is renamed to the new path.
			if (dataPaths[i] == null || dataPaths[i].equals("")) {
				dataPaths[i] = dataPathTmp;
			} else if (!dataPaths[i].equals(dataPathTmp)) {
				final File currFile = UserToolkit.getCanonicalFile(dataPaths[i]);
				// Taken from the first differing path: its file name up to the data type's suffix.
				// For example, "old_info.dat" gives "old". A name without that suffix gives none.
				if (oldIDName == null) { // determine oldIDName only once
					final String currName = currFile.getName();
					// get old ID name
					final int extIndx = currName.lastIndexOf(dataTypes[i].ext);
					if (extIndx >= 0) {
						oldIDName = currName.substring(0, extIndx);
					}
				}
				if (currFile.exists() && currFile.isFile()
						&& !currFile.renameTo(UserToolkit.getCanonicalFile(dataPathTmp))) {
					// the file was not moved, so keep the path to the existing data
					continue;
				}
				// The path is updated even when there was no file to rename.
				dataPaths[i] = dataPathTmp;
			}
		}
		// When nothing changed, the current id name is returned as the old one.
		if (oldIDName == null) {
			oldIDName = idName;
		}
		return oldIDName;
	}
}
