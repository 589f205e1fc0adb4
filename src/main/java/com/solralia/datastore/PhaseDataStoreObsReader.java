/*
 * Serves observed data from a phase data store as a calibration reader. The storage is found
 * through the nearest OfflineDataSet parent, which must be a CalibrationObsDataSet holding a
 * phase. initDataStoreRef creates that storage lazily and keeps it in pds. open starts a reading
 * session over every observed signal, and getNextDataPoint then walks it point by point until
 * close. The start and stop time queries read only the first observed signal and stop reading when
 * they finish. getDataBlock asks the phase for its own storage rather than using pds.
 */
package com.solralia.datastore;

import com.solralia.core.ObservedSignal;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.ReaderException;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.PhaseDataStorage;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reads the observed data from a phase data store.
 */
public class PhaseDataStoreObsReader extends CalibrationObsReader {
   /**
    * Set true only after startReadingData succeeds in open, and false only after stopReadingData
    * succeeds in close; getNextDataPoint returns null while it is false.
    */
   private boolean opened = false;
   /**
    * Stays null while no phase can be found, so the count reports 0 and open and the time queries
    * throw; once set, it is never replaced.
    */
   private PhaseDataStorage pds = null;
   /**
    * Passed to Phase.newPhaseDataStorage on each lookup; the constructor rejects null.
    */
   private OfflineDataSet phaseDataSet = null;

   public PhaseDataStoreObsReader(OfflineDataSet dSet) {
      if (dSet == null) {
         throw new IllegalArgumentException("Null data set for phase data store reader");
      }
      phaseDataSet = dSet;
   }

   public int getNumDataPts() throws ReaderException {
      initDataStoreRef();

      try {
         return pds == null ? 0 : pds.getNumDataPoints();
      } catch (DStoreException de) {
         throw new ReaderException(this, "Unable to query num data points", de);
      }
   }

   public Long getStartTime() throws ReaderException {
      initDataStoreRef();
      if (pds == null) {
         throw new ReaderException(this, "Unable to query start time");
      }

      // The loop breaks after the first element, so at most one signal name is collected; with no
      // observed signals an empty list is passed to startReadingData.
      ArrayList<String> sigs = new ArrayList<String>();
      for (Iterator iterator = getCorrModel().getObsSignalManager().getElements()
         .iterator(); iterator.hasNext();) {
         ObservedSignal obsSig = (ObservedSignal) iterator.next();
         sigs.add(obsSig.getName());
         break;
      }

      try {
         pds.startReadingData(sigs);
         // The first point of the session supplies the start time.
         DataPoint pt = pds.getNext();
         if (pt != null) {
            return pt.getTime();
         }
      } catch (DStoreException de) {
         throw new ReaderException(this, "Unable to query start time", de);
      } finally {
         try {
            // Runs on both success and failure; an error while stopping is swallowed so it cannot
            // hide the result or the original exception.
            pds.stopReadingData();
         } catch (DStoreException ignore) {
         }
      }
      // Reached when the store yields no first point.
      throw new ReaderException(this, "Unable to query start time");
   }

   public Long getStopTime() throws ReaderException {
      initDataStoreRef();
      if (pds == null) {
         throw new ReaderException(this, "Unable to query stop time");
      }

      ArrayList<String> sigs = new ArrayList<String>();
      for (Iterator iterator = getCorrModel().getObsSignalManager().getElements()
         .iterator(); iterator.hasNext();) {
         ObservedSignal obsSig = (ObservedSignal) iterator.next();
         sigs.add(obsSig.getName());
         break;
      }

      try {
         long numPts = pds.getNumDataPoints();
         pds.startReadingData(sigs);
         // Start and stop index are both the last index, so the block holds only the final point;
         // for example, 500 points gives getBlock(499, 499).
         DataBlock block = pds.getBlock((int) numPts - 1, (int) numPts - 1);
         // The time is returned only when the block has a non-null first point; otherwise control
         // falls through to the exception below.
         if ((block != null) && (block.getNumPts() > 0) && (block.getPt(0) != null)) {
            return block.getPt(0).getTime();
         }
      } catch (DStoreException de) {
         throw new ReaderException(this, "Unable to query stop time", de);
      } finally {
         try {
            pds.stopReadingData();
         } catch (DStoreException ignore) {
         }
      }
      throw new ReaderException(this, "Unable to query stop time");
   }

   public DataBlock getDataBlock(int startIndx, int stopIndx) throws ReaderException {
      Phase p = getPhase();
      if (p == null) {
         return null;
      }

      // Storage is requested from the phase on every call. A missing phase or storage returns null
      // instead of throwing.
      PhaseDataStorage pdsTmp = p.newPhaseDataStorage(phaseDataSet);
      if (pdsTmp == null) {
         return null;
      }

      ArrayList<String> sigs = new ArrayList<String>();
      // Unlike the time queries, every observed signal is read here.
      for (ObservedSignal obsSig : getCorrModel().getObsSignalManager().getElements()) {
         sigs.add(obsSig.getName());
      }

      try {
         pdsTmp.startReadingData(sigs);
         return pdsTmp.getBlock(startIndx, stopIndx);
      } catch (DStoreException de) {
         throw new ReaderException(this, "Unable to query data block ", de);
      } finally {
         try {
            pdsTmp.stopReadingData();
         } catch (DStoreException ignore) {
         } finally {
            pdsTmp = null;
         }
      }
   }

   public void open() throws ReaderException {
      initDataStoreRef();
      if (pds == null) {
         throw new ReaderException(this, "Unable to open reader");
      }

      ArrayList<String> sigs = new ArrayList<String>();
      for (ObservedSignal obsSig : getCorrModel().getObsSignalManager().getElements()) {
         sigs.add(obsSig.getName());
      }

      try {
         pds.startReadingData(sigs);
         opened = true;
      } catch (DStoreException de) {
         // The session is stopped before the exception is rethrown, undoing a partial start;
         // opened stays false.
         try {
            pds.stopReadingData();
         } catch (DStoreException ignore) {
         }
         throw new ReaderException(this, "Unable to open reader", de);
      }
   }

   public void close() throws ReaderException {
      // With no store this does nothing and opened is left unchanged.
      initDataStoreRef();
      if (pds == null) {
         return;
      }
      try {
         pds.stopReadingData();
         opened = false;
      } catch (DStoreException de) {
         throw new ReaderException(this, "Unable to close reader", de);
      }
   }

   public DataPoint getNextDataPoint() throws ReaderException {
      try {
         // The checks short-circuit in order (no store, not open, end of data), so getNext is
         // called only during an open session that still has data.
         return (pds == null) || !isOpen() || pds.isEndOfData() ? null : pds.getNext();
      } catch (DStoreException de) {
         throw new ReaderException(this, "Unable to read data", de);
      }
   }

   public String getDataDescription() throws ReaderException {
      return "phase data";
   }

   public ArrayList<DataStream> getDataStreams() throws ReaderException {
      ArrayList<DataStream> obsStreams = new ArrayList<DataStream>();

      for (ObservedSignal obsSig : getCorrModel().getObsSignalManager().getElements()) {
         // Adds one stream per observed signal, taken from the signal's tag, in the order the
         // signal manager lists them.
         obsStreams.add(obsSig.getTag());
      }
      return obsStreams;
   }

   public boolean isOpen() {
      return opened;
   }

   public String getDescription() {
      return "phase data";
   }

   /**
    * These three methods return null rather than an empty list, so callers must handle null.
    */
   public ArrayList<String> getConfigNames() {
      return null;
   }

   public ArrayList<Class<?>> getConfigTypes() {
      return null;
   }

   public ArrayList<Object> getConfigs() {
      return null;
   }

   public void initDataStoreRef() {
      // Returns early once a store exists; if no phase is found, pds stays null and the next call
      // tries again.
      if (pds != null) {
         return;
      }

      Phase p = getPhase();
      if (p == null) {
         return;
      }

      pds = p.newPhaseDataStorage(phaseDataSet);
   }

   private Phase getPhase() {
      OfflineDataSet dSet = UserToolkit.getParent(OfflineDataSet.class, this);
      // Any other kind of parent data set yields no phase, and the reader then behaves as if it
      // holds no data.
      if (!(dSet instanceof CalibrationObsDataSet)) {
         return null;
      }
      return ((CalibrationObsDataSet) dSet).getPhase();
   }

   private CorrelationModel getCorrModel() {
      return UserToolkit.getParent(CorrelationModel.class, getPhase());
   }
}
