/*
 * Keeps the time-stamped numeric observed, predicted and residual values of one phase in a
 * file-backed DataCache. The cache is identified by the correlation-model name, the phase name and
 * a store-type name, and lives under a "filestore" folder, or under its "hist<id>" subfolder when
 * that folder exists. A write session runs through startWritingPhaseData, any number of
 * storePhaseData calls, and stopWritingPhaseData. A read session runs through
 * startReadingPhaseData, getNextDataPoint or getDataBlock calls, and stopReadingPhaseData. The
 * reading and writing flags guard each operation against the other mode. The transient per-session
 * maps link signal positions to stored slice positions, and they are rebuilt at each start and
 * dropped at each stop.
 */
package plugin.dstore.filestore;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.DataStatistic;
import com.solralia.core.PHMException;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.ProjectFileCreatable;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.SDKException;
import com.solralia.core.SignalInspector;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.datastore.ConnectException;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStoreBusyException;
import com.solralia.core.datastore.DataStoreInconsistencyException;
import com.solralia.core.datastore.DisconnectException;
import com.solralia.core.datastore.ReadException;
import com.solralia.core.datastore.WriteException;
import com.solralia.daccess.CachePhase;
import com.solralia.project.daccess.DataCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * One instance owns one DataCache for its whole life and reuses it across sessions, so a session
 * must be stopped before another of either kind is started.
 */
public class FILEPhaseDataStorageBase implements ProjectFileCreatable {
   /**
    * Becomes the third cache ID object and appears in log and exception text; it stays "all" when
    * the constructor is given null or an empty name.
    */
   private String storeTypeName="all";
  /* **
   * Constructors
   */
  public FILEPhaseDataStorageBase() {
  }
  public FILEPhaseDataStorageBase(
     final ProjectTraversal modelIn,
     final CorrelationModelTraversal corrModelIn,
     final PhaseTraversal phaseIn,
     final File modelDirIn,
     final long modelIdentifierIn,
     final String storeTypeNameIn
     ) throws DStoreException {
    model=modelIn;
    corrModel=corrModelIn;
    phase=phaseIn;
    modelDir=modelDirIn;
    // A null model directory leaves stoDir null, and getStorageDir then decides the directory from
    // that null.
    stoDir=(modelDir!=null)?new File(modelDir,"filestore"):null;
    modelIdentifier=modelIdentifierIn;
    storeTypeName=UserToolkit.isNullOrEmpty(storeTypeNameIn)?"all":storeTypeNameIn;
    try {
      // The cache is given the canonical storage path, the ID objects [correlation-model name,
      // phase name, store type] and the ".sto" suffix; an IOException while resolving the
      // canonical path surfaces as ConnectException.
      phaseDataStore=new DataCache(
       getStorageDir(stoDir).getCanonicalPath(),
       new Object[]{
        corrModel.getName(),
        phase.getName(),
        storeTypeName},
       ".sto");
    }catch(IOException ioe) {
      throw new ConnectException(this, ioe);
    }
  }

   /**
    * Looks for stoDir/hist<modelIdentifier> (for example filestore/hist42 when modelIdentifier is
    * 42) and returns it if it exists, otherwise returns sDir; the check always uses the field
    * stoDir, not the argument.
    */
   private File getStorageDir(File sDir) {
     final File fileTmp = new File(stoDir,"hist"+modelIdentifier);
     if(fileTmp.exists()) {
       return fileTmp;
     }
     return sDir;
   }

   @Override
   public void setProjectFileDirectory(final File modelDirIn) {
     modelDir=modelDirIn;
     stoDir=(modelDir!=null)?new File(modelDir,"filestore"):null;
     try {
       // Assumes the constructor with arguments ran; with the no-argument constructor
       // phaseDataStore is null, and the resulting exception is caught and only logged below.
       final Object[] idObjs = phaseDataStore.getIDObjects();
       if(idObjs!=null) {
         idObjs[0]=corrModel.getName();
         idObjs[1]=phase.getName();
       }
       phaseDataStore.setDirPath(getStorageDir(stoDir).getCanonicalPath());
       phaseDataStore.updatePaths();
     }catch(Exception ex) {
       if(FILESTORE.log.isLoggable(Level.INFO)) {
         FILESTORE.log.log(Level.INFO,"Unable to update {0} data store - {1} -{2}",
           new Object[]{storeTypeName,
                        getIdentityInfoForException(),
                        UserToolkit.getDetailedErrorMessage(ex,
                          UserToolkit.ERROR_DETAILS.CAUSE_TRACE)});
       }
     }
   }


   public long getModelIdentifier() {
     return modelIdentifier;
   }

  /** **
   * Writing data
   */
  public void startWritingPhaseData() throws DStoreException {
    initSigMaps();
    final ArrayList<CachePhase> cachePhases = new ArrayList<>();
    // A single CachePhase named after the phase carries the predicted and residual names; the read
    // side later fetches it as getCachePhase(0).
    CachePhase cp= new CachePhase();
    cp.setName(phase.getName());
    cp.setPredSigNames(numericPred);
    cp.setResSigNames(numericRes);
    cp.setFaultDetNames(new ArrayList<String>());
    cachePhases.add(cp);
    try {
      phaseDataStore.openWriter(
       numericObs.toArray(new String[numericObs.size()]),
       cachePhases,
       model.getMaxDataBlockSize());
    }catch(PHMException ex) {
      throw new ReadException(this,ex);
    }
    // Every write session starts with circular mode off; enableCircularStore can switch it on
    // afterwards.
    circBufferMode=false;
    writing=true;
  }
  public void storePhaseData(final DataPoint obs) throws DStoreException {
    if(obs==null) return;
    storePhaseData(obs,null,null);
  }
  public void storePhaseData(
    final DataPoint obs,
    final DataPoint pred) throws DStoreException {
    if(obs==null&&pred==null) return;
    storePhaseData(obs,pred,null);
  }
  /**
   * The time comes from the first non-null point in the order obs, pred, res; for example, with
   * obs null and pred at time 1000, the row is stored at 1000 even if res carries another time.
   */
  public void storePhaseData(
    final DataPoint obs,
    final DataPoint pred,
    final DataPoint res) throws DStoreException {
    if(obs==null&&pred==null&&res==null) return;
    storePhaseData(
      (obs!=null)?obs.getTime():((pred!=null)?pred.getTime():res.getTime()),
      (obs!=null)?obs.getVals():null,
      (pred!=null)?pred.getVals():null,
      (res!=null)?res.getVals():null);
  }

  /**
   * Does nothing unless a write session is open. Each accepted call appends one time slice, but a
   * category slice is appended only when its array is non-null and non-empty, so categories can
   * end up with fewer slices than the time stream.
   */
  private void storePhaseData(
    final long gmtTime,
    final Object[] obs,
    final Object[] pred,
    final Object[] res) throws DStoreException {
    if(writing) {
      if(obs==null&&pred==null&&res==null) return;
      try {
        // Each time slice is a one-element long array; getStartTime and getStopTime read element 0
        // of it.
        phaseDataStore.getTimeSlice().addSlice(new long[]{gmtTime});
        int mapIndx=-1;
        Object obj=null;
        if(obs!=null&&obs.length>0) {
          // The buffer is reset to NaN on every row so that non-numeric or null source values are
          // stored as NaN rather than the previous row's value.
          Arrays.fill(numericObsValues,Double.NaN);
          for(int i=0; i<numericObsValues.length; i++) {
            // The map converts a numeric position into a position in the phase's full signal list;
            // for example, signals [temp(Double), state(String), rpm(Integer)] give the map [0,2],
            // so obs {20.5,"ON",null} is stored as {20.5, NaN}.
            mapIndx=numericObsMap.get(i);
            obj=obs[mapIndx];
            if(obj!=null&&obj instanceof Number) {
              numericObsValues[i]=((Number)obj).doubleValue();
            }
          }
          phaseDataStore.getObsSlice().addSlice(numericObsValues);
        }
        if(pred!=null&&pred.length>0) {
          Arrays.fill(numericPredValues,Double.NaN);
          for(int i=0; i<numericPredValues.length; i++) {
            mapIndx=numericPredMap.get(i);
            obj=pred[mapIndx];
            if(obj!=null&&obj instanceof Number) {
              numericPredValues[i]=((Number)obj).doubleValue();
            }
          }
          phaseDataStore.getPredSlice().addSlice(numericPredValues);
        }
        if(res!=null&&res.length>0) {
          Arrays.fill(numericResValues,Double.NaN);
          for(int i=0; i<numericResValues.length; i++) {
            mapIndx=numericResMap.get(i);
            obj=res[mapIndx];
            if(obj!=null&&obj instanceof Number) {
              numericResValues[i]=((Number)obj).doubleValue();
            }
          }
          phaseDataStore.getResSlice().addSlice(numericResValues);
        }
      }catch(Exception ex) {
        throw new WriteException(this,
         "Error storing data - "+getIdentityInfoForException(), ex);
      }
    }
  }
  public void storePhaseData(final DataPoint[] obs) throws DStoreException {
    if(obs==null) return;
    storePhaseData(obs,null,null);
  }
  public void storePhaseData(
    final DataPoint[] obs,
    final DataPoint[] pred) throws DStoreException {
    if(obs==null&&pred==null) return;
    storePhaseData(obs,pred,null);
  }
  /**
   * Stores the arrays row by row, pairing elements at the same index.
   */
  public void storePhaseData(
    final DataPoint[] obsArray,
    final DataPoint[] predArray,
    final DataPoint[] resArray) throws DStoreException {
    if(obsArray==null&&predArray==null&&resArray==null) return;
    // minNumPts holds the longest of the three lengths; a shorter array yields null past its end.
    // For example, obs of length 3 and pred of length 1 give 3 rows, and rows 2 and 3 carry only
    // obs.
    final int minNumPts=Math.max(
      (obsArray!=null)?obsArray.length:0,
      Math.max(
        (predArray!=null)?predArray.length:0,
        (resArray!=null)?resArray.length:0));
    for(int i=0; i<minNumPts; i++) {
      DataPoint obs=null;
      if(obsArray!=null&&i<obsArray.length) {
        obs=obsArray[i];
      }
      DataPoint pred=null;
      if(predArray!=null&&i<predArray.length) {
        pred=predArray[i];
      }
      DataPoint res=null;
      if(resArray!=null&&i<resArray.length) {
        res=resArray[i];
      }
      storePhaseData(obs,pred,res);
    }
  }
  /**
   * Fixes the slice count of each stream that already has slices and is not yet fixed, so an empty
   * store is left unchanged. circBufferMode is set only when the time stream is fixed by this
   * call.
   */
  public void enableCircularStore() {
    try {
      if(phaseDataStore.getTimeSlice().getNumSlices()>0&&
         !phaseDataStore.getTimeSlice().isNumSlicesFixed()) {
        phaseDataStore.getTimeSlice().fixNumSlices();
        circBufferMode=true;
      }
      if(phaseDataStore.getObsSlice().getNumSlices()>0&&
         !phaseDataStore.getObsSlice().isNumSlicesFixed()) {
        phaseDataStore.getObsSlice().fixNumSlices();
      }
      if(phaseDataStore.getPredSlice().getNumSlices()>0&&
         !phaseDataStore.getPredSlice().isNumSlicesFixed()) {
        phaseDataStore.getPredSlice().fixNumSlices();
      }
      if(phaseDataStore.getResSlice().getNumSlices()>0&&
         !phaseDataStore.getResSlice().isNumSlicesFixed()) {
        phaseDataStore.getResSlice().fixNumSlices();
      }
    }catch(PHMException e) {
    }
  }
  public boolean isCircularStoreEnabled() {
    return circBufferMode;
  }
  /**
   * Does nothing unless writing. The finally block clears the flag and the maps even if close
   * fails, so the instance always leaves write mode.
   */
  public void stopWritingPhaseData() throws DStoreException {
    if(writing) {
      try {
        phaseDataStore.close();
      }catch(PHMException ex) {
        throw new DisconnectException(this,
          "Unable to flush buffered data", ex);
      }finally {
        writing=false;
        destroySigMaps();
      }
    }
  }

  /** **
   * Reading data
   */
  public int getNumDataPts() throws DStoreException {
    if(writing) {
      throw new DataStoreBusyException(this,
        "Data store is open for writing");
    }
    boolean closeReq=false;
    try {
      if(!reading) {
        phaseDataStore.openReader(1);
        closeReq=true;
      }
    }catch(PHMException ex) {
      // A reader that cannot be opened, for example because nothing was stored yet, is reported as
      // 0 points rather than an error.
      return 0;
    }
    try {
      return phaseDataStore.getTimeSlice().getNumSlices();
    }finally {
      if(closeReq) {
        try {
          phaseDataStore.close();
        }catch(Exception ex) {
          throw new DisconnectException(this,
            "Data store is open for writing",ex);
        }
      }
    }
  }
  /**
   * Returns the time of the first stored row, or null when there are none, opening and closing a
   * temporary reader unless a read session is open.
   */
  public Long getStartTime() throws DStoreException {
    if(writing) {
      throw new DataStoreBusyException(this,
        "Data store is open for writing - "+getIdentityInfoForException());
    }
    boolean closeReq=false;
    try {
      if(!reading) {
        phaseDataStore.openReader(1);
        closeReq=true;
      }
      try {
        final int numSlices=phaseDataStore.getTimeSlice().getNumSlices();
        if(numSlices>0) {
          return new Long(phaseDataStore.getTimeSlice().getLongSlice(0)[0]);
        }else {
          return null;
        }
      }finally {
        if(closeReq) {
          phaseDataStore.close();
        }
      }
    }catch(PHMException pe) {
      throw new ReadException(this,
         "Unable to query start time from data source : "+
         getIdentityInfoForException(), pe);
    }
  }
  /**
   * Reads the time of the last stored row at index numSlices-1; for example, 5 slices give index
   * 4. It returns null when the store is empty.
   */
  public Long getStopTime() throws DStoreException {
    if(writing) {
      throw new DataStoreBusyException(this,
        "Data store is open for writing - "+getIdentityInfoForException());
    }
    boolean closeReq=false;
    try {
      if(!reading) {
        phaseDataStore.openReader(1);
        closeReq=true;
      }
      try {
        final int numSlices=phaseDataStore.getTimeSlice().getNumSlices();
        if(numSlices>0) {
          return new Long(
           phaseDataStore.getTimeSlice().getLongSlice(numSlices-1)[0]);
        }else {
          return null;
        }
      }finally {
        if(closeReq) {
          phaseDataStore.close();
        }
      }
    }catch(PHMException pe) {
      throw new ReadException(this,
         "Unable to query stop time from data source : "+
         getIdentityInfoForException(), pe);
    }
  }

  /**
   * Starts a read session that requests every stored signal, in the order observed, predicted,
   * residual, and returns those names so that DataPoint positions line up with them; no position
   * is left without a category.
   */
  private List<String> startReadingPhaseDataForStats() throws DStoreException {
    if(writing) {
      throw new DataStoreBusyException(this,
        "Data store is open for writing - "+getIdentityInfoForException());
    }
    if(reading) {
      throw new DataStoreBusyException(this,
        "Data store is open for reading - "+getIdentityInfoForException());
    }
    try {
      phaseDataStore.openReader(model.getMaxDataBlockSize());
    }catch(PHMException pe) {
      throw new ConnectException(this, pe);
    }
    final ArrayList<String> sigNames = new ArrayList<>();
    sigNames.addAll(phaseDataStore.getObsSigNames());
    sigNames.addAll(phaseDataStore.getCachePhase(0).getPredSigNames());
    sigNames.addAll(phaseDataStore.getCachePhase(0).getResSigNames());
    sigNames.trimToSize();
    initReadSigMaps(
      phaseDataStore.getObsSigNames(),
      phaseDataStore.getCachePhase(0).getPredSigNames(),
      phaseDataStore.getCachePhase(0).getResSigNames(),
      sigNames);
    // The read loop takes the current slice and then advances, so each stream is advanced once
    // here to make the first row current. A category stream is touched only if at least one
    // requested signal comes from it.
    phaseDataStore.getTimeSlice().advanceSlice();
    if(numericObsMap.size()>0) {
      phaseDataStore.getObsSlice().advanceSlice();
    }
    if(numericPredMap.size()>0) {
      phaseDataStore.getPredSlice().advanceSlice();
    }
    if(numericResMap.size()>0) {
      phaseDataStore.getResSlice().advanceSlice();
    }
    reading=true;
    return sigNames;
  }
  /**
   * The order of sigNames fixes the order of values in each returned DataPoint; a name found in no
   * category gets a null type and always reads as null.
   */
  public void startReadingPhaseData(
    final ArrayList<String> sigNames) throws DStoreException {
    if(writing) {
      throw new DataStoreBusyException(this,
        "Data store is open for writing - "+getIdentityInfoForException());
    }
    if(reading) {
      throw new DataStoreBusyException(this,
        "Data store is open for reading - "+getIdentityInfoForException());
    }
    try {
      phaseDataStore.openReader(model.getMaxDataBlockSize());
    }catch(PHMException pe) {
      throw new ConnectException(this, pe);
    }
    initReadSigMaps(
      phaseDataStore.getObsSigNames(),
      phaseDataStore.getCachePhase(0).getPredSigNames(),
      phaseDataStore.getCachePhase(0).getResSigNames(),
      sigNames);
    phaseDataStore.getTimeSlice().advanceSlice();
    if(numericObsMap.size()>0) {
      phaseDataStore.getObsSlice().advanceSlice();
    }
    if(numericPredMap.size()>0) {
      phaseDataStore.getPredSlice().advanceSlice();
    }
    if(numericResMap.size()>0) {
      phaseDataStore.getResSlice().advanceSlice();
    }
    reading=true;
  }

  /**
   * Rewinds every active stream to row 0 and makes that row current again; it needs an open
   * session of either kind.
   */
  public void reset() throws DStoreException {
    if(!reading&&!writing) {
      throw new DStoreException(this,
        "Prognostics data store not open for reading/writing");
    }
    try {
      final int start = 0;
      phaseDataStore.getTimeSlice().seek(start);
      phaseDataStore.getTimeSlice().advanceSlice();
      if(numericObsMap.size()>0) {
        phaseDataStore.getObsSlice().seek(start);
        phaseDataStore.getObsSlice().advanceSlice();
      }
      if(numericPredMap.size()>0) {
        phaseDataStore.getPredSlice().seek(start);
        phaseDataStore.getPredSlice().advanceSlice();
      }
      if(numericResMap.size()>0) {
        phaseDataStore.getResSlice().seek(start);
        phaseDataStore.getResSlice().advanceSlice();
      }
    }catch(PHMException pe) {
      throw new ReadException(this,
       "Phase data store reset error- " + getIdentityInfoForException(), pe);
    }
  }
  /**
   * Builds one DataPoint from the current row and advances. Category slices are paired with time
   * slices by position only, so a category that was stored on fewer rows runs out (stalls) before
   * the time stream does.
   */
  public DataPoint getNextDataPoint() throws DStoreException {
    if(!reading) {
      throw new ReadException(this,
        "Data store not opened for reading - "+getIdentityInfoForException());
    }
    if(writing) {
      throw new DataStoreBusyException(this,
        "Data store is open for writing - "+getIdentityInfoForException());
    }
    if(phaseDataStore.getTimeSlice().isStalled()) {
      throw new ReadException(this,
        "No more data in data store - "+getIdentityInfoForException());
    }else {
      // The point holds one value per requested signal, not per stored signal.
      final DataPoint pt=new DataPoint(readSigTypes.length);
      double[] obs=null;
      double[] pred=null;
      double[] res=null;
      try {
        pt.setTime(phaseDataStore.getTimeSlice().getLongSlice()[0]);
        // A stalled category yields null here, and its positions in the point are then left as the
        // new DataPoint holds them.
        if(numericObsMap.size()>0&&!phaseDataStore.getObsSlice().isStalled()) {
          obs=phaseDataStore.getObsSlice().getDoubleSlice();
          phaseDataStore.getObsSlice().advanceSlice();
        }
        if(numericPredMap.size()>0&&
           !phaseDataStore.getPredSlice().isStalled()) {
          pred=phaseDataStore.getPredSlice().getDoubleSlice();
          phaseDataStore.getPredSlice().advanceSlice();
        }
        if(numericResMap.size()>0&&!phaseDataStore.getResSlice().isStalled()) {
          res=phaseDataStore.getResSlice().getDoubleSlice();
          phaseDataStore.getResSlice().advanceSlice();
        }
      }catch(PHMException pe) {
        throw new ReadException(this,
         "Error reading data - "+getIdentityInfoForException(), pe);
      }
      int obsIndx=0;
      int predIndx=0;
      int resIndx=0;
      int sigIndx=0;
      // Each category keeps its own counter, so the k-th OBS entry uses numericObsMap.get(k). For
      // example, requesting [rpm, x, temp] from stored obs [temp, rpm] gives types [OBS, null,
      // OBS] and the map [1,0], so the slice {20.5, 3000} becomes {3000, null, 20.5}.
      for(final DataCache.DataType type:readSigTypes) {
        if(type==null) {
          pt.setVal(null, sigIndx);
          sigIndx++;
          continue;
        }
        switch(type) {
          case OBS: {
            if(obs!=null) {
              pt.setVal(obs[numericObsMap.get(obsIndx)], sigIndx);
              obsIndx++;
            }
          }break;
          case PRED: {
            if(pred!=null) {
              pt.setVal(pred[numericPredMap.get(predIndx)], sigIndx);
              predIndx++;
            }
          }break;
          case RES: {
            if(res!=null) {
              pt.setVal(res[numericResMap.get(resIndx)], sigIndx);
              resIndx++;
            }
          }break;
          default: {
            pt.setVal(null, sigIndx);
          }
        }
        sigIndx++;
      }
      // The time stream is advanced last, so its stall state tells whether another row remains.
      phaseDataStore.getTimeSlice().advanceSlice();
      return pt;
    }
  }
  /**
   * Returns rows start..stop inclusive and needs 0 <= start <= stop < number of rows. It moves the
   * read cursor, so a following getNextDataPoint continues at stop+1.
   */
  public DataBlock getDataBlock(
    final int start, final int stop) throws DStoreException {
    if(!reading) {
      throw new ReadException(this,
        "Data store not opened for reading - "+getIdentityInfoForException());
    }
    if(writing) {
      throw new DataStoreBusyException(this,
        "Data store is open for writing - "+getIdentityInfoForException());
    }
    // While reading, getNumDataPts uses the open reader and does not close it.
    final int numPts=getNumDataPts();
    if(start<0||stop>=numPts||start>stop) {
      throw new ReadException(this,
        "Invalid start and stop indices: "+start+", "+stop+"- "+
         getIdentityInfoForException());
    }else {
      int numSlices=0;
      try {
        phaseDataStore.getTimeSlice().seek(start);
        phaseDataStore.getTimeSlice().advanceSlice();
        if(numericObsMap.size()>0) {
          numSlices=phaseDataStore.getObsSlice().getNumSlices();
          // A category with more slices than start is positioned on row start; otherwise it is
          // pushed past its end so that it reads as stalled.
          if(numSlices>start) {
            phaseDataStore.getObsSlice().seek(start);
            phaseDataStore.getObsSlice().advanceSlice();
          }else {
            if(numSlices==0) {
              phaseDataStore.getObsSlice().seek(0);
              phaseDataStore.getObsSlice().advanceSlice();
            }else {
              // Seeking to the last slice and advancing twice makes that slice current and then
              // moves past it; for example, 3 slices with start 5 seek to index 2 and end stalled,
              // so the block carries no values for that category.
              phaseDataStore.getObsSlice().seek(numSlices-1);
              phaseDataStore.getObsSlice().advanceSlice();
              phaseDataStore.getObsSlice().advanceSlice();
            }
          }
        }
        if(numericPredMap.size()>0) {
          numSlices=phaseDataStore.getPredSlice().getNumSlices();
          if(numSlices>start) {
            phaseDataStore.getPredSlice().seek(start);
            phaseDataStore.getPredSlice().advanceSlice();
          }else {
            if(numSlices==0) {
              phaseDataStore.getPredSlice().seek(0);
              phaseDataStore.getPredSlice().advanceSlice();
            }else {
              phaseDataStore.getPredSlice().seek(numSlices-1);
              phaseDataStore.getPredSlice().advanceSlice();
              phaseDataStore.getPredSlice().advanceSlice();
            }
          }
        }
        if(numericResMap.size()>0) {
          numSlices=phaseDataStore.getResSlice().getNumSlices();
          if(numSlices>start) {
            phaseDataStore.getResSlice().seek(start);
            phaseDataStore.getResSlice().advanceSlice();
          }else {
            if(numSlices==0) {
              phaseDataStore.getResSlice().seek(0);
              phaseDataStore.getResSlice().advanceSlice();
            }else {
              phaseDataStore.getResSlice().seek(numSlices-1);
              phaseDataStore.getResSlice().advanceSlice();
              phaseDataStore.getResSlice().advanceSlice();
            }
          }
        }
      }catch(PHMException pe) {
        throw new ReadException(this,
         "Error reading data - "+getIdentityInfoForException(), pe);
      }
      // Sized for stop-start+1 points; for example, start 2 and stop 4 give 3 points.
      final DataBlock dBlock=new DataBlock(stop-start+1);
      DataPoint dPt=null;
      int indx=start;
      while(start<=indx&&indx<=stop) {
        dPt=getNextDataPoint();
        try {
          dBlock.addPt(dPt);
          indx++;
        }catch(SDKException ignoreSE) {
          throw new ReadException(this,ignoreSE);
        }
      }
      return dBlock;
    }
  }
  /**
   * Only the time stream decides the end, because category streams can hold fewer slices and may
   * stall earlier.
   */
  public boolean isEndOfPhaseData() throws DStoreException {
    if(!reading) {
      throw new ReadException(this,
        "Data store not opened for reading - "+getIdentityInfoForException());
    }
    boolean noData=false;
    noData=noData||phaseDataStore.getTimeSlice().isStalled();
    if(noData) return noData;
    //If either one of obs/predicted/residuals is supplied, then not all
    //end conditions have to be satisfied as the other signals will not be
    //stalled
    return noData;
  }
  /**
   * Mirrors stopWritingPhaseData: the flag and the maps are cleared even when close throws.
   */
  public void stopReadingPhaseData() throws DStoreException {
    if(reading) {
      try {
        phaseDataStore.close();
      }catch(PHMException pe) {
        throw new DisconnectException(this, pe);
      }finally {
        reading=false;
        destroySigMaps();
      }
    }
  }
  /**
   * Ends whichever session is open, reading first, and does nothing when the instance is idle.
   */
  public void close() throws DStoreException {
    if(reading) {
      stopReadingPhaseData();
    }
    if(writing) {
      stopWritingPhaseData();
    }
  }

  /*****
   * Modification/deletion of data
   */
  public void deletePhaseData() throws DStoreException {
    if(reading||writing) {
      throw new DataStoreBusyException(this,
        "Cannot delete data. Data store is open for reading/writing - "+
         getIdentityInfoForException());
    }else {
      try {
        phaseDataStore.delete();
      }catch(PHMException pe) {
        throw new DStoreException(this, pe);
      }
    }
  }

  /******
   * Data statistics
   */
  public DataStatisticBase getSignalStats(
    final String signalName)throws DStoreException {
    if(reading) {
      throw new DataStoreBusyException(this,
       "Data store already open for reading  - "+getIdentityInfoForException());
    }
    if(writing) {
      throw new DataStoreBusyException(this,
       "Data store already open for writing  - "+getIdentityInfoForException());
    }
    if(StatsCache==null) {
      final HashMap<String,DataStatisticBase> cache=new HashMap<>();
      // Opening the stats session sets reading, which is why the checks above must come first.
      final List<String> sigNames = startReadingPhaseDataForStats();
      final List<DataStatistic> stats=new ArrayList<>();
      for(int i=0; i<sigNames.size(); i++) {
        stats.add(new DataStatistic());
      }
      DataPoint pt=null;
      int indx=0;
      Object obj=null;
      try {
      while(!isEndOfPhaseData()) {
        pt=getNextDataPoint();
        for(indx=0; indx<sigNames.size(); indx++) {
          // Values missing from a row were stored as NaN, which is a non-null Double, so NaN
          // values are passed to addVal here.
          obj=pt.getVal(indx);
          if(obj!=null) {
            stats.get(indx).addVal(((Number)obj).doubleValue());
          }
        }
      }
      }finally {
        // The reader is closed even when reading fails; StatsCache is then left null, so the next
        // call tries again.
        stopReadingPhaseData();
      }
      for(indx=0; indx<sigNames.size(); indx++) {
        cache.put(
           sigNames.get(indx),
           new FILERatioDataStatistic(stats.get(indx)));
      }
      StatsCache=cache;
    }
    // A signal that is not among the stored names gives DataStoreInconsistencyException rather
    // than null.
    final DataStatisticBase stat=StatsCache.get(signalName);
    if(stat==null) {
      throw new DataStoreInconsistencyException(this,
        "Unknown signal "+signalName+" : "+getIdentityInfoForException());
    }else {
      return stat;
    }
  }


  /*****
   * Impl
   */
  private String getIdentityInfoForException() {
    final StringBuilder sb=new StringBuilder();
    sb.append(storeTypeName)
      .append(" for phase ").append(phase.getName())
      .append(" in correlation model ").append(corrModel.getName());
    return sb.toString();
  }
  /**
   * Drops every per-session map and buffer. It is called only when a session stops, so read and
   * write calls that depend on these fields would fail with NullPointerException outside a
   * session.
   */
  private void destroySigMaps() {
    numericObs=null;
    numericPred=null;
    numericRes=null;
    numericObsMap=null;
    numericPredMap=null;
    numericResMap=null;
    numericObsValues=null;
    numericPredValues=null;
    numericResValues=null;
    readSigTypes=null;
  }
  /**
   * For each category, walks the phase's signals, keeps those whose type is a Number subtype, and
   * records each one's position in the full list. The position counts non-numeric signals too, so
   * the maps index the raw value arrays handed to storePhaseData.
   */
  private void initSigMaps() {
    ArrayList<String> sigNames = new ArrayList<>();
    ArrayList<Integer> map= new ArrayList<>();
    int indx=0;
    for(final SignalInspector sig:
        phase.traverseObservedSignals()) {
      if(Number.class.isAssignableFrom(
            sig.getDataType())) {
        sigNames.add(sig.getName());
        map.add(indx);
      }
      indx++;
    }
    numericObs=sigNames;
    numericObsMap=map;
    // The value buffers are sized to the numeric counts and reused for every stored row.
    numericObsValues=new double[numericObs.size()];
    sigNames = new ArrayList<>();
    map= new ArrayList<>();
    indx=0;
    for(final SignalInspector sig:
        phase.traversePredictedSignals()) {
      if(Number.class.isAssignableFrom(
            sig.getDataType())) {
          sigNames.add(sig.getName());
          map.add(indx);
      }
      indx++;
    }
    numericPred=sigNames;
    numericPredMap=map;
    numericPredValues=new double[numericPred.size()];

    sigNames = new ArrayList<>();
    map= new ArrayList<>();
    indx=0;
    for(final SignalInspector sig:
        phase.traverseResidualSignals()) {
      if(Number.class.isAssignableFrom(
            sig.getDataType())) {
          sigNames.add(sig.getName());
          map.add(indx);
      }
      indx++;
    }
    numericRes=sigNames;
    numericResMap=map;
    numericResValues=new double[numericRes.size()];
  }
  /**
   * Looks up each requested name in the observed, then predicted, then residual stored names, so a
   * name present in more than one category is read as observed. Each category map receives
   * stored-slice indices in the order of the request, which matches the per-category counters in
   * getNextDataPoint.
   */
  private void initReadSigMaps(
    final ArrayList<String> obsSigs,
    final ArrayList<String> predSigs,
    final ArrayList<String> resSigs,
    final ArrayList<String> sigs) {
    int indx=-1;
    numericObsMap=new ArrayList<>();
    numericPredMap=new ArrayList<>();
    numericResMap=new ArrayList<>();
    // One entry per requested signal; null marks a name that is not stored.
    readSigTypes=new DataCache.DataType[sigs.size()];
    int sigIndx=0;
    for(final String sig:sigs) {
      indx=obsSigs.indexOf(sig);
      if(indx!=-1) {
        numericObsMap.add(indx);
        readSigTypes[sigIndx]=DataCache.DataType.OBS;
      }else {
        indx=predSigs.indexOf(sig);
        if(indx!=-1) {
          numericPredMap.add(indx);
          readSigTypes[sigIndx]=DataCache.DataType.PRED;
        }else {
          indx=resSigs.indexOf(sig);
          if(indx!=-1) {
            numericResMap.add(indx);
            readSigTypes[sigIndx]=DataCache.DataType.RES;
          }else {
            readSigTypes[sigIndx]=null;
          }
        }
      }
      sigIndx++;
    }
  }

  /*****
   * Fields
   */
  private DataCache phaseDataStore;
  /**
   * Supplies getMaxDataBlockSize, which is used as the block size for the writer and for full read
   * sessions.
   */
  private ProjectTraversal model;
  private CorrelationModelTraversal corrModel;
  private PhaseTraversal phase;
  private File modelDir;
  private File stoDir;
  /**
   * Used only to choose the hist<id> storage subfolder.
   */
  private long modelIdentifier;
  /**
   * The reading and writing flags are the session flags checked at the start of nearly every
   * public operation.
   */
  private volatile boolean reading;
  private volatile boolean writing;
  /**
   * The names of the numeric signals, in phase order; they are set only by initSigMaps, that is,
   * in write sessions.
   */
  private transient ArrayList<String> numericObs;
  private transient ArrayList<String> numericPred;
  private transient ArrayList<String> numericRes;

  /**
   * During writing these maps go from numeric position to source position; during reading they go
   * from request order to stored-slice index.
   */
  private transient ArrayList<Integer> numericObsMap;
  private transient ArrayList<Integer> numericPredMap;
  private transient ArrayList<Integer> numericResMap;

  /**
   * Per-row scratch buffers used only while writing.
   */
  private transient double[] numericObsValues;
  private transient double[] numericPredValues;
  private transient double[] numericResValues;
  /**
   * The category of each requested signal during a read session.
   */
  private transient DataCache.DataType[] readSigTypes;
  /**
   * True only after enableCircularStore fixed the time stream in the current write session.
   */
  private transient volatile boolean circBufferMode=false;

  /**
   * Null until the first getSignalStats call; nothing in this class sets it back to null.
   */
  private transient HashMap<String,DataStatisticBase> StatsCache=null;
}
