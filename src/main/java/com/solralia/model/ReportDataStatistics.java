package com.solralia.model;

import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.utils.NumberDataStatistic;
import com.solralia.utils.ObjectDataStatistic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds statistics for the observed, predicted and residual signals of each enabled phase. The
 * outer list is indexed by the position of the phase among the enabled phases, and each array is
 * indexed like that phase's signal order. Every field stays null until init runs.
 */
public class ReportDataStatistics {

  // Static ////////////////////////////////////////////////////////////////////

  /** Static logger */
  private static final Logger log = Logger.getLogger(
      ReportDataStatistics.class.getName());

  /** Generic version of the add val method for ObjectDataStatistic */
  static Method OBJ_STAT_ADD_VAL_METHOD = null;

  /** Generic version of the add val method for NumberDataStatistic */
  static Method NUM_STAT_ADD_VAL_METHOD = null;

  /**
   * Static initialization of the method reflection that is used to get the add
   * value methods for each ObjectDataStatistic.
   */
  static {
    // If either lookup fails, its method stays null and addVal drops every value of that kind,
    // with only this warning as a trace.
    try {
      // Values arrive as Object and the statistics are held with wildcard types, so addVal is
      // reached through reflection. A value of the wrong type then surfaces as
      // IllegalArgumentException, which addVal logs.
      OBJ_STAT_ADD_VAL_METHOD = ObjectDataStatistic.class.getMethod(
          "addVal", new Class<?>[]{Comparable.class});
    } catch (SecurityException ex) {
      log.warning("AddVal method not accessible");
    } catch (NoSuchMethodException ex) {
      log.warning("AddVal method not found");
    }

    try {
      NUM_STAT_ADD_VAL_METHOD = NumberDataStatistic.class.getMethod(
          "addVal", new Class<?>[]{Number.class});
    } catch (SecurityException ex) {
      log.warning("AddVal method not accessible");
    } catch (NoSuchMethodException ex) {
      log.warning("AddVal method not found");
    }
  }

  // Instance //////////////////////////////////////////////////////////////////

  /** Observation data statistics, one for each phase */
  private transient ArrayList<ObjectDataStatistic<?>[]> obsStats;

  /** The observation signal list */
  private transient ArrayList<ObservedSignal> obsSignals;

  /** The prediction signal lists, one for each phase */
  private transient ArrayList<ArrayList<PredictedSignal>> predSignals;

  /** The residual signal lists, one for each phase */
  private transient ArrayList<ArrayList<ResidualSignal>> resSignals;

  /** Prediction data statistics, one for each phase */
  private transient ArrayList<ObjectDataStatistic<?>[]> predStats;

  /** Residual data statistics, one for each phase */
  private transient ArrayList<ObjectDataStatistic<?>[]> resStats;

  /** The fault detector lists, one each phase */
  private transient ArrayList<ArrayList<FaultDetector>> faultDets;

  // Operations ////////////////////////////////////////////////////////////////

  /**
   * Returns true if previously initialized
   * @return true if initialized
   */
  public boolean isInitialized() {
    // Only init assigns obsStats, and it assigns all the other fields in the same call.
    return this.obsStats != null;
  }

  /**
   * Initializes the statistics holder
   * @param corrModel correlation model used to create the statistics elements
   */
  public void init(CorrelationModel corrModel) {
    // Phase indices here and in every getter and add method count only enabled phases. A disabled
    // phase gets no slot.
    int numPhases = corrModel.getPhaseManager().getEnabledPhases().size();
    // Observation signals are common to all phases, so every phase gets an observation array of
    // this same length.
    this.obsSignals = corrModel.getObsSignalManager().getElements();
    this.obsStats = new ArrayList<ObjectDataStatistic<?>[]>(numPhases);
    this.predSignals = new ArrayList<ArrayList<PredictedSignal>>();
    this.predStats = new ArrayList<ObjectDataStatistic<?>[]>(numPhases);
    this.resSignals = new ArrayList<ArrayList<ResidualSignal>>();
    this.resStats = new ArrayList<ObjectDataStatistic<?>[]>(numPhases);
    this.faultDets = new ArrayList<ArrayList<FaultDetector>>(numPhases);

    // Allocate arrays for data statistics
    for (int i = 0; i < numPhases; i++) {
      // Entries start as null and are filled by the second loop.
      this.obsStats.add(new ObjectDataStatistic<?>[obsSignals.size()]);

      this.predSignals.add(corrModel.getPhaseManager().getEnabledPhases().get(
          i).getPredModelManager().getPredSignalOrder());
      this.predStats.add(new ObjectDataStatistic<?>[predSignals.get(i).size()]);

      this.resSignals.add(corrModel.getPhaseManager().getEnabledPhases().get(
          i).getPredModelManager().getResSignalOrder());
      this.resStats.add(new ObjectDataStatistic<?>[resSignals.get(i).size()]);

      this.faultDets.add(corrModel.getPhaseManager().getEnabledPhases().get(
          i).getFaultDetManager().getEnabledFaultDets());
    }

    Class<?> c = null;
    ObjectDataStatistic<?>[] objStatArr = null;
    int j = 0;

    // Initialize observation, prediction and residual statistics per phase
    for (int i = 0; i < numPhases; i++) {
      objStatArr = this.obsStats.get(i);
      for (j = 0; j < objStatArr.length; j++) {
        // Slot j belongs to observation signal j, so incoming observation rows must use the same
        // column order.
        c = this.obsSignals.get(j).getTag().getDataType();

        // Numbers are tested first because boxed numbers such as Double are also Comparable and
        // would otherwise get the generic statistic. A type that is neither keeps a null slot: the
        // add methods skip it and the getters return null for it.
        if (UserToolkit.isNumber(c)) {
          objStatArr[j] = new NumberDataStatistic();
        } else if (Comparable.class.isAssignableFrom(c)) {
          objStatArr[j] = new ObjectDataStatistic(true);
        }
      }

      objStatArr = this.predStats.get(i);
      for (j = 0; j < objStatArr.length; j++) {
        c = this.predSignals.get(i).get(j).getTag().getDataType();

        if (UserToolkit.isNumber(c)) {
          objStatArr[j] = new NumberDataStatistic();
        } else if (Comparable.class.isAssignableFrom(c)) {
          objStatArr[j] = new ObjectDataStatistic(true);
        }
      }

      objStatArr = this.resStats.get(i);
      for (j = 0; j < objStatArr.length; j++) {
        c = this.resSignals.get(i).get(j).getTag().getDataType();

        if (UserToolkit.isNumber(c)) {
          objStatArr[j] = new NumberDataStatistic();
        } else if (Comparable.class.isAssignableFrom(c)) {
          objStatArr[j] = new ObjectDataStatistic(true);
        }
      }
    }
  }

  /**
   * Retrieves the observation statistics of a signal
   * @param signal the signal for which to retrieve stats
   * @param phaseIndx the phase from which to retrieve
   * @return the observation statistics, or null if the signal is unknown
   */
  public ObjectDataStatistic<?> getObsStats(
      ObservedSignal signal, int phaseIndx) {
    // This returns null both for an unknown signal and for a known signal whose type got no
    // statistic. A phase index outside the enabled phases throws IndexOutOfBoundsException.
    int indx = this.obsSignals.indexOf(signal);
    if (indx != -1) {
      return this.obsStats.get(phaseIndx)[indx];
    } else {
      return null;
    }
  }

  /**
   * Retrieves the prediction statistics of a signal
   * @param signal the signal for which to retrieve stats
   * @param phaseIndx the phase from which to retrieve
   * @return prediction statistics, or null if the signal is unknown
   */
  public ObjectDataStatistic<?> getPredStats(
      PredictedSignal signal, int phaseIndx) {
    int indx = this.predSignals.get(phaseIndx).indexOf(signal);
    if (indx != -1) {
      return this.predStats.get(phaseIndx)[indx];
    } else {
      return null;
    }
  }

  /**
   * Retrieves the residual statistics of a signal
   * @param signal the signal for which to retrieve stats
   * @param phaseIndx the phase from which to retrieve
   * @return residual statistics, or null if the signal is unknown
   */
  public ObjectDataStatistic<?> getResStats(
      ResidualSignal signal, int phaseIndx) {
    int indx = this.resSignals.get(phaseIndx).indexOf(signal);
    if (indx != -1) {
      return this.resStats.get(phaseIndx)[indx];
    } else {
      return null;
    }
  }

  /**
   * Adds observation data to the statistics holder
   * @param obj observation data, must match the size of the current statistics
   * @param phaseIndx phase index for which to add the data
   */
  public void addObs(Object[] obj, int phaseIndx) {
    ObjectDataStatistic<?>[] objStats = this.obsStats.get(phaseIndx);
    if (objStats != null) {
      // obj[i] must line up with slot i. A longer row throws ArrayIndexOutOfBoundsException, and a
      // shorter row leaves the trailing statistics unchanged.
      for (int i = 0; i < obj.length; i++) {
        if (objStats[i] != null) {
          addVal(objStats[i], obj[i]);
        }
      }
    }
  }

  /**
   * Adds prediction data to the statistics holder
   * @param obj prediction data, must match the size of the current statistics
   * @param phaseIndx phase index for which to add the data
   */
  public void addPred(Object[] obj, int phaseIndx) {
    ObjectDataStatistic<?>[] objStats = this.predStats.get(phaseIndx);
    if (objStats != null) {
      for (int i = 0; i < obj.length; i++) {
        if (objStats[i] != null) {
          addVal(objStats[i], obj[i]);
        }
      }
    }
  }

  /**
   * Adds residual data to the statistics holder
   * @param obj residual data, must match the size of the current statistics
   * @param phaseIndx phase index for which to add the data
   */
  public void addRes(Object[] obj, int phaseIndx) {
    ObjectDataStatistic<?>[] objStats = this.resStats.get(phaseIndx);
    if (objStats != null) {
      for (int i = 0; i < obj.length; i++) {
        if (objStats[i] != null) {
          addVal(objStats[i], obj[i]);
        }
      }
    }
  }

    /**
   * General method for adding a value to the statistics element
   * @param stat the statistics element
   * @param val the value to add
   */
  @SuppressWarnings("unchecked")
  private void addVal(ObjectDataStatistic<?> stat, Object val) {
    try {
      // NumberDataStatistic is a subclass of ObjectDataStatistic, so it must be tested first to
      // reach the Number overload.
      if (stat instanceof NumberDataStatistic<?>) {
        if (NUM_STAT_ADD_VAL_METHOD != null) {
          NUM_STAT_ADD_VAL_METHOD.invoke(
              (NumberDataStatistic) stat, val);
        }
      } else {
        if (OBJ_STAT_ADD_VAL_METHOD != null) {
          OBJ_STAT_ADD_VAL_METHOD.invoke(
              (ObjectDataStatistic) stat, val);
        }
      }
    } catch (SecurityException ex) {
      log.log(Level.WARNING, "Unable to add value {0} : {1}",
              new Object[]{val, UserToolkit.getErrorMessage(ex)});
    } catch (IllegalArgumentException ex) {
      log.log(Level.WARNING, "Unable to add value {0} : {1}",
              new Object[]{val, UserToolkit.getErrorMessage(ex)});
    } catch (IllegalAccessException ex) {
      log.log(Level.WARNING, "Unable to add value {0} : {1}",
              new Object[]{val, UserToolkit.getErrorMessage(ex)});
    } catch (InvocationTargetException ex) {
      log.log(Level.WARNING, "Unable to add value {0} : {1}",
              new Object[]{val, UserToolkit.getErrorMessage(ex)});
    }
  }

  /**
   * Notifies when the report calculation is done.
   */
  public void doneReporting() {
  }
}
