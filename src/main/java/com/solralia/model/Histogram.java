/*
 * Builds histogram plot data for a project and supplies the lists a user picks a histogram trace
 * from. Each Histogram keeps its trace and label settings in a HistogramInfo. getData turns one
 * trace's data set, phase and signal into a phase data store and takes the signal's min and max
 * from the stored statistics. It then streams the values in blocks into a
 * QuantitativeHistogramBuilder and writes the bins and frequencies into the caller's arrays. When
 * an offline data set has no stored data, the user can confirm a run through cacheHistogramData,
 * and the store is read again afterwards. The static selection methods narrow data set,
 * correlation model, phase and parameter step by step, all using isDataAvailable, and each returns
 * the UNDEF placeholder alone when nothing qualifies.
 */
package com.solralia.model;

import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.RULSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.daccess.OrdinalDataStatistic;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.PhaseDataStorage;
import com.solralia.datastore.CalibrationObsDataSet;
import com.solralia.datastore.CalibrationStoreObsReader;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Class to define a histogram visualization.
 *
 */
public class Histogram {
  /**
   * Used only for FINE-level messages when a data store cannot report its point count.
   */
  private static final Logger log = Logger.getLogger(Histogram.class.getName());

  /**
   * Index values for the two trace parameters and the two axis labels: BIN selects the bin (x)
   * side and FREQ the frequency (y) side, as passed to getTraceDataParam and
   * setHistogramAttribXLabel.
   */
  public static final int HISTOGRAM_BIN = 0;
  public static final int HISTOGRAM_FREQ = 1;
  //Histogram parameter undefined
  public static final String UNDEF = "UNDEF";
  //Histogram uses data contained in last correlation model training.
  public static final String LAST_CALIBRATION = "Last Calibration";
  //Histogram uses data contained in last correlation model testing.
  public static final String LAST_TESTING = "Last Test";
  //Histogram uses data contained in last correlation model monitoring.
  public static final String LAST_MONITORING = "Last Monitor";
  //Histogram trace is enabled in all phases (phase is irrelevant).
  public static final String ALL_PHASES = "All Phases";
  private String name;
  /**
   * Data store for histogram attributes
   */
  private HistogramInfo histogramInfo;
  /**
   * Project this histogram belongs to
   */
  private transient Project model;

  /**
   * Constructs an instance with default attributes.
   *
   * @param modelIn Project
   */
  public Histogram(Project modelIn) {
    // The project field is transient, so it is excluded from default Java serialization of a
    // histogram.
    model = modelIn;
    histogramInfo = new HistogramInfo();
    // Default settings are combined bin attributes and zero grid lines on the frequency axis.
    histogramInfo.setBinAttribCombined(true);
    histogramInfo.setFreqAttribNumGrids(0);
    // Every axis label slot up to getMaxNumParams starts as the UNDEF marker, the same value
    // autoLabelHistogram restores when no trace is defined.
    for (int pIndx = 0; pIndx < histogramInfo.getMaxNumParams(); pIndx++) {
      histogramInfo.setHistogramAttribXLabel(UNDEF, pIndx);
    }
    // The legend is shown and auto-labelling is on, so the first autoLabelHistogram call with a
    // defined trace replaces the UNDEF title set below.
    histogramInfo.setHistogramAttribLegendShowed(true);
    histogramInfo.setHistogramAttribLabelAuto(true);
    histogramInfo.setHistogramAttribHistogramLabel(UNDEF);
  }

  /**
   * Sets the histogram name
   *
   * @param val Histogram name
   */
  public void setName(String val) {
    name = val;
  }

  /**
   * Returns the histogram name.
   *
   * @return Histogram name
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the settings object held in the field, not a copy, so changes made through it alter
   * this histogram's traces and labels directly.
   */
  public HistogramInfo getHistogramInfo() {
    return histogramInfo;
  }

  /**
   * Fills plot data for a given trace.
   *
   * @param tIndx Trace index
   * @throws Exception
   */
  public void getData(int tIndx, Object[] xData, Class<?>[] xDataType, String[] xEncoding, Object[] yData, Component dialogParent) throws Exception {
    // Reads trace tIndx's data set, phase, bin-side signal and bin count from histogramInfo and
    // delegates to the private overload; results land in xData[0] and yData[0].
    getData(xData, xDataType, xEncoding, yData, histogramInfo.getTraceDataSet(tIndx), histogramInfo.getTraceDataCorrModel(tIndx), histogramInfo.getTraceDataPhase(tIndx),
            histogramInfo.getTraceDataParam(tIndx, HISTOGRAM_BIN), histogramInfo.getNumBins(tIndx), dialogParent);
  }

  /**
   * Fills plot data for a given trace based on specified parameters instead of
   * histogram attributes.
   *
   * @param traceDataSet Data set
   * @param traceDataPhase Phase
   * @param traceDataParam Parameter
   * @throws Exception
   */
  private void getData(Object[] xData, Class<?>[] xDataType, String[] dataEncoding, Object[] yData,
          Object traceDataSet, Object traceDataCorrModel, Object traceDataPhase, Object traceDataParam, int numBins, Component dialogParent) throws Exception {
    // A Signal whose tag type is not a Number subclass returns here before any other check,
    // leaving xData and yData as the caller passed them.
    if (traceDataParam instanceof Signal && !Number.class.isAssignableFrom(((Signal) traceDataParam).getTag().getDataType())) {
      return;
    }
    // RUL, fault-detector and degradation parameters are rejected with an exception rather than
    // plotted.
    if (traceDataParam instanceof RULSignal || traceDataParam instanceof FaultDetector || traceDataParam instanceof DegradationSignal) {
      throw new Exception("Unsupoorted trace parameter. Only observed, predicted and residual signals may be used in a histogram");
    } else {
      //Grab data
      PhaseDataStorage pds = null;
      Phase p = (Phase) traceDataPhase;
      double min = Double.MAX_VALUE;
      double max = Double.MIN_VALUE;
      int numPoints = 0;
      boolean noData;
      // traceDataSet must be non-null, because equals is called on it here and again below.
      boolean isTrainDSet = traceDataSet.equals(Histogram.LAST_CALIBRATION);
      if (isTrainDSet) {
        // The LAST_CALIBRATION marker is replaced by a data set over the phase's last calibration
        // observations; with no phase or no such data the method throws. That data set then takes
        // the offline branch below, because it is not LAST_MONITORING.
        traceDataSet = p != null ? p.newCalibrationStoreObsDataSet(CalibrationStoreObsReader.ObsType.LAST) : null;
        if (traceDataSet == null) {
          throw new Exception("Calibration data is unavailable.");
        }
      }
      // noData is reused: here it first means the trace uses the online monitoring set, then
      // whether that set lacks a phase or has no points.
      noData = traceDataSet.equals(Histogram.LAST_MONITORING);
      if (noData) {
        noData = p == null;
        if (!noData) {
          pds = p.newPhaseDataStorage(model.getOnlineDataSetManager().getMonitoringDataSet());
          // A null store counts as zero points.
          numPoints = pds == null ? 0 : pds.getNumDataPoints();
          noData = numPoints == 0;
          if (!noData) {
            boolean statsDefined = false;
            // The bin range comes from the store's ordinal statistics for this signal; both the
            // min and the max must be Numbers, otherwise the method throws, because the histogram
            // range cannot be set without them.
            DataStatisticBase stat = pds.getStats(((Signal) traceDataParam).getName());
            if (stat != null && stat instanceof OrdinalDataStatistic) {
              Object minVal = ((OrdinalDataStatistic) stat).getMinVal();
              Object maxVal = ((OrdinalDataStatistic) stat).getMaxVal();
              if (minVal != null && maxVal != null && minVal instanceof Number && maxVal instanceof Number) {
                min = ((Number) minVal).doubleValue();
                max = ((Number) maxVal).doubleValue();
                statsDefined = true;
              }
            }
            if (!statsDefined) {
              throw new AppException(pds, "Monitoring data statistics are unavailable.");
            }
          }
        }
        if (noData) {
          throw new Exception("Monitoring data is unavailable.");
        }
      } else {
        // Every data set other than LAST_MONITORING, including the calibration set built above, is
        // handled as an OfflineDataSet.
        OfflineDataSet offlineDSet = (OfflineDataSet) traceDataSet;
        boolean runTrainingDSet;
        noData = p == null;
        if (!noData) {
          pds = p.newPhaseDataStorage(offlineDSet);
          // A store that fails to report its size is treated as empty, which leads to the run
          // prompt below instead of an error.
          try {
            numPoints = pds == null ? 0 : pds.getNumDataPoints();
          } catch (Exception ex) {
            numPoints = 0;
          }
          noData = numPoints == 0;
          if (!noData) {
            boolean statsDefined = false;
            DataStatisticBase stat = pds.getStats(((Signal) traceDataParam).getName());
            if (stat != null && stat instanceof OrdinalDataStatistic) {
              Object minVal = ((OrdinalDataStatistic) stat).getMinVal();
              Object maxVal = ((OrdinalDataStatistic) stat).getMaxVal();
              if (minVal != null && maxVal != null && minVal instanceof Number && maxVal instanceof Number) {
                min = ((Number) minVal).doubleValue();
                max = ((Number) maxVal).doubleValue();
                statsDefined = true;
              }
            }
            if (!statsDefined) {
              throw new AppException(pds, "Data statistics are unavailable.");
            }
          }
        }
        if (noData) {
          // Prediction and detection are switched on for the run only when the parameter is a
          // predicted or residual signal; an observed signal needs only the data stored.
          runTrainingDSet = (traceDataParam instanceof PredictedSignal) || (traceDataParam instanceof ResidualSignal);
          // showConfirmDialog is modal and blocks until the user answers; answering No ends the
          // method with an exception that has an empty message.
          int selection = JOptionPane.showConfirmDialog(dialogParent,
                  "Run data set to obtain plot data?",
                  "Run Data Set Confirmation",
                  JOptionPane.YES_NO_OPTION,
                  JOptionPane.WARNING_MESSAGE);
          if (selection == JOptionPane.YES_OPTION) {
            // Runs the whole data set through the correlation models, then opens a fresh phase
            // store so the new data and statistics are read; the same statistics check as above
            // follows.
            cacheHistogramData(model, offlineDSet, runTrainingDSet, runTrainingDSet);
            pds = p.newPhaseDataStorage(offlineDSet);
            numPoints = pds == null ? 0 : pds.getNumDataPoints();
            noData = numPoints == 0;
            if (!noData) {
              boolean statsDefined = false;
              DataStatisticBase stat = pds.getStats(((Signal) traceDataParam).getName());
              if (stat != null && stat instanceof OrdinalDataStatistic) {
                Object minVal = ((OrdinalDataStatistic) stat).getMinVal();
                Object maxVal = ((OrdinalDataStatistic) stat).getMaxVal();
                if (minVal != null && maxVal != null && minVal instanceof Number && maxVal instanceof Number) {
                  min = ((Number) minVal).doubleValue();
                  max = ((Number) maxVal).doubleValue();
                  statsDefined = true;
                }
              }
              if (!statsDefined) {
                throw new AppException(pds, "Monitoring Data statistics are unavailable.");
              }
            }
          } else {
            throw new Exception("");
          }
        }
        if (noData) {
          throw new Exception("Data set is unavailable or corrupted.");
        }
      }
      // When execution reaches this point, min and max come from stored statistics, because every
      // path without them has already thrown; NaN or infinite bounds are refused before the
      // builder receives them.
      if (Double.isNaN(max) || Double.isNaN(min)) {
        throw new Exception("Histogram cannot be defined with an invalid min/max value");
      }
      if (Double.isInfinite(max) || Double.isInfinite(min)) {
        throw new Exception("Histogram cannot be defined with an infinite min/max value");
      }
      // Bins span the statistics' min to max and are split into the numBins set for the trace.
      QuantitativeHistogramBuilder histo = new QuantitativeHistogramBuilder(numBins, min, max);
      // Points are read in blocks of at most this many, so only one block is held at a time.
      int blockSize = model.getProjectSettings().getMaxNumDataBlockPoints();
      int numPointsLeft = numPoints;
      int startIndx = 0;
      int stopIndx = numPointsLeft;
      DataBlock block;
      DataPoint pt;
      Object dataVal;
      String sigName = ((Signal) traceDataParam).getName();
      ArrayList<String> names = new ArrayList<>();
      names.add(sigName);
      names.trimToSize();
      // Only this one signal is requested, which is why each point's value is read at index 0
      // below.
      pds.startReadingData(names);
      while (numPointsLeft > 0) {
        //Get time series data block from phase data store
        stopIndx = startIndx + ((numPointsLeft > blockSize) ? blockSize : numPointsLeft);
        stopIndx--;
        block = null;
        // A null block is skipped, but its range still counts as read.
        block = pds.getBlock(startIndx, stopIndx);
        if (block != null) {
          for (int i = 0; i < block.getNumPts(); i++) {
            pt = block.getPt(i);
            if (pt != null && pt.getNumVals() > 0) {
              dataVal = pt.getVal(0);
              // Null and non-numeric values are dropped and do not add to any bin.
              if (dataVal != null && dataVal instanceof Number) {
                histo.add(((Number) dataVal).doubleValue());
              }
            }
          }
        }
        startIndx = stopIndx + 1;
        // The count left is recomputed from the fixed total and the next start index, so the last
        // block is shortened to fit exactly.
        numPointsLeft = numPoints - startIndx;
      }
      // Results go into element 0 of the caller's arrays; xDataType and the encoding array are not
      // filled here.
      xData[0] = histo.getBins();
      yData[0] = histo.getFreq();
    }
  }
//
// Auto-labeling methods
//

  /**
   * Automatically populates labels for the plot, axes and legend based on the
   * presence/absence of traces. Does nothing if label auto-assignment is
   * disabled.
   */
  public void autoLabelHistogram() {
    boolean strgFound;
    int numDefinedTraces = 0;
    String indepParamName = "";
    String indepParamUnit = "";
    String depParamUnit = "";
    String tmpHistogramTitle = "";
    String tmpIndepHistogramLabel = "";
    String tmpDepHistogramLabel = "";
    // A trace counts as defined only when its data set, correlation model and both parameters are
    // set; undefined traces add nothing to any label.
    for (int i = 0; i < histogramInfo.getMaxNumTraces(); i++) {
      if (!histogramInfo.getTraceDataSet(i).equals(Histogram.UNDEF)
              && !histogramInfo.getTraceDataCorrModel(i).equals(Histogram.UNDEF)
              && !histogramInfo.getTraceDataCorrModel(i).equals(Histogram.UNDEF)
              && !histogramInfo.getTraceDataParam(i, Histogram.HISTOGRAM_BIN).equals(Histogram.UNDEF)
              && !histogramInfo.getTraceDataParam(i, Histogram.HISTOGRAM_FREQ).equals(Histogram.UNDEF)) {
        numDefinedTraces++;
        //Units
        indepParamName = "" + histogramInfo.getTraceDataParam(i, Histogram.HISTOGRAM_BIN);
        if (histogramInfo.getTraceDataParam(i, Histogram.HISTOGRAM_BIN) instanceof Signal) {
          indepParamUnit = ((Signal) histogramInfo.getTraceDataParam(i, Histogram.HISTOGRAM_BIN)).getTag().getUnit();
          if (indepParamUnit == null) {
            indepParamUnit = "";
          }
        }
        if (histogramInfo.getTraceDataParam(i, Histogram.HISTOGRAM_FREQ) instanceof Signal) {
          depParamUnit = ((Signal) histogramInfo.getTraceDataParam(i, Histogram.HISTOGRAM_FREQ)).getTag().getUnit();
          if (depParamUnit == null) {
            depParamUnit = "";
          }
        }
        if (histogramInfo.isHistogramAttribLabelAuto()) {
          // Title fragments work as follows: last calibration names the project's static training
          // data sets, last monitoring names the monitoring data set in brackets, and offline sets
          // are named directly. LAST_TESTING adds no fragment.
          if (histogramInfo.getTraceDataSet(i).equals(Histogram.LAST_CALIBRATION)
                  || histogramInfo.getTraceDataSet(i).equals(Histogram.LAST_TESTING)
                  || histogramInfo.getTraceDataSet(i).equals(Histogram.LAST_MONITORING)) {
            if (histogramInfo.getTraceDataSet(i).equals(Histogram.LAST_CALIBRATION)) {
              if (histogramInfo.isHistogramAttribLabelAuto()) {
                String strg = model.getName() + ": " + Histogram.LAST_CALIBRATION
                        + model.getOfflineDataSetManager().getStaticTrainingDataSets()
                        + "; ";
                // Each fragment ends in "; " and is appended only if it is not already in the
                // string, so two traces on the same data set give one fragment; for project P and
                // data set D the title here is "P: D; ".
                strgFound = tmpHistogramTitle.indexOf(strg) != -1;
                if (!strgFound) {
                  tmpHistogramTitle = tmpHistogramTitle + strg;
                }
              }
            } else if (histogramInfo.getTraceDataSet(i).equals(Histogram.LAST_MONITORING)) {
              if (histogramInfo.isHistogramAttribLabelAuto()) {
                String strg = model.getName() + ": " + Histogram.LAST_MONITORING + "["
                        + model.getOnlineDataSetManager().getMonitoringDataSet() + "]; ";
                strgFound = tmpHistogramTitle.indexOf(strg) != -1;
                if (!strgFound) {
                  tmpHistogramTitle = tmpHistogramTitle + strg;
                }
              }
            }
          } else if (histogramInfo.isHistogramAttribLabelAuto()) {
            String strg = model.getName() + ": " + histogramInfo.getTraceDataSet(i) + "; ";
            strgFound = tmpHistogramTitle.indexOf(strg) != -1;
            if (!strgFound) {
              tmpHistogramTitle = tmpHistogramTitle + strg;
            }
          }
          // The x label is "Class Interval", with the unit in parentheses when one is known, for
          // example "Class Interval (V); ".
          String strg = "Class Interval";
          if (!indepParamUnit.equals("")) {
            strg = strg + " (" + indepParamUnit + ")";
          }
          strg = strg + "; ";
          strgFound = tmpIndepHistogramLabel.indexOf(strg) != -1;
          if (!strgFound) {
            tmpIndepHistogramLabel = tmpIndepHistogramLabel + strg;
          }
          // The y label names the kind of the frequency-side parameter through getTypeName, such
          // as "Prediction", again followed by its unit when one is known.
          strg = getTypeName(histogramInfo.getTraceDataParam(i, Histogram.HISTOGRAM_FREQ));
          if (!depParamUnit.equals("")) {
            strg = strg + " (" + depParamUnit + ")";
          }
          strg = strg + "; ";
          strgFound = tmpDepHistogramLabel.indexOf(strg) != -1;
          if (!strgFound) {
            tmpDepHistogramLabel = tmpDepHistogramLabel + strg;
          }
        }
        // Legend labels depend on each trace's own auto flag, separate from the histogram-level
        // flag; parameter X on data set D in phase Q gives "X Histogram:D in phase Q".
        if (histogramInfo.isTraceAttribLabelAuto(i)) {
          String strg = indepParamName;
          strg = strg + " Histogram";
          strg = strg + ":" + histogramInfo.getTraceDataSet(i);
          if (histogramInfo.getTraceDataPhase(i) == Histogram.ALL_PHASES) {
            strg = strg + " in all enabled phases";
          } else {
            strg = strg + " in phase " + histogramInfo.getTraceDataPhase(i);
          }
          histogramInfo.setTraceAttribLegendLabel(strg, i);
        }
      }
    }
    if (histogramInfo.isHistogramAttribLabelAuto()) {
      if (numDefinedTraces > 0) {
        // The last "; " separator is cut off, so "P: D; " becomes "P: D"; with no defined traces
        // the labels fall back to UNDEF instead.
        tmpHistogramTitle = tmpHistogramTitle.substring(0, tmpHistogramTitle.lastIndexOf("; "));
        histogramInfo.setHistogramAttribHistogramLabel(tmpHistogramTitle);
        tmpIndepHistogramLabel = tmpIndepHistogramLabel.substring(0, tmpIndepHistogramLabel.lastIndexOf("; "));
        histogramInfo.setHistogramAttribXLabel(tmpIndepHistogramLabel, Histogram.HISTOGRAM_BIN);
        tmpDepHistogramLabel = tmpDepHistogramLabel.substring(0, tmpDepHistogramLabel.lastIndexOf("; "));
        histogramInfo.setHistogramAttribXLabel(tmpDepHistogramLabel, Histogram.HISTOGRAM_FREQ);
      } else {
        histogramInfo.setHistogramAttribHistogramLabel(UNDEF);
        histogramInfo.setHistogramAttribXLabel(UNDEF, Histogram.HISTOGRAM_BIN);
        histogramInfo.setHistogramAttribXLabel(UNDEF, Histogram.HISTOGRAM_FREQ);
      }
    }
  }

  /**
   * Maps the parameter's kind to the word used in the y-axis label; a String passes through
   * unchanged and any other object gives an empty string.
   */
  private String getTypeName(Object obj) {
    if (obj instanceof ObservedSignal) {
      return "Observation";
    } else if (obj instanceof PredictedSignal) {
      return "Prediction";
    } else if (obj instanceof ResidualSignal) {
      return "Residual";
    } else if (obj instanceof FaultDetector) {
      return "Fault";
    } else if (obj instanceof String) {
      return (String) obj;
    } else {
      return "";
    }
  }

  /**
   * Finds and returns available data sets from which to get data to generate
   * histogram traces.
   *
   * @param model Asset model
   * @return Full list of data sets
   */
  public static ArrayList<Object> getTraceDataSets(Project model) {
    // UNDEF is added first so the list is never empty, and it is removed at the end once a real
    // choice exists.
    ArrayList<Object> dataSetObjs = new ArrayList<>();
    boolean dataSetAdded;
    dataSetObjs.add(Histogram.UNDEF);
    ArrayList<CorrelationModel> corrModels = model.getCorrModelManager().getElements();
    dataSetAdded = false;
    // LAST_CALIBRATION is offered at most once, as soon as any enabled phase of any correlation
    // model holds last calibration points; the outer break stops the search there.
    for (CorrelationModel corrModel : corrModels) {
      if (dataSetAdded) {
        break;
      }
      for (Phase p : corrModel.getPhaseManager().getEnabledPhases()) {
        if (isDataAvailable(model, LAST_CALIBRATION, corrModel, p)) {
          dataSetObjs.add(LAST_CALIBRATION);
          dataSetAdded = true;
          break;
        }
      }
    }
    dataSetAdded = false;
    // LAST_MONITORING is considered only when the project has online data sets, and then only if
    // some enabled phase has monitoring points.
    if (model.getOnlineDataSetManager().getElements().size() > 0) {
      for (CorrelationModel corrModel : corrModels) {
        if (dataSetAdded) {
          break;
        }
        for (Phase p : corrModel.getPhaseManager().getEnabledPhases()) {
          if (isDataAvailable(model, LAST_MONITORING, corrModel, p)) {
            dataSetObjs.add(LAST_MONITORING);
            dataSetAdded = true;
            break;
          }
        }
      }
    }
    // Offline data sets are always offered, with no data check; LAST_TESTING is never added here.
    dataSetObjs.addAll(model.getOfflineDataSetManager().getElements());
    if (dataSetObjs.size() > 1) {
      // With a String argument, remove(Object) is chosen, so the UNDEF entry is removed by value
      // rather than by index.
      dataSetObjs.remove(Histogram.UNDEF);
    }
    return dataSetObjs;
  }

  /**
   * Returns the correlation models available for a given data set.
   *
   * @param model Asset model this histogram object is part of
   * @param dSetObj Histogram data set.
   * @return List of correlation models that can be used to populate the graph
   * for traces using the specified data set.
   */
  public static ArrayList<Object> getTraceDataCorrModels(Project model, Object dSetObj) {
    ArrayList<Object> corrModelObjs = new ArrayList<>();
    corrModelObjs.add(Histogram.UNDEF);
    // For last calibration, a correlation model is listed when any of its enabled phases has last
    // calibration points; the break skips its remaining phases once it is added.
    if (dSetObj.equals(LAST_CALIBRATION)) {
      boolean dataAvail;
      ArrayList<CorrelationModel> corrModels = model.getCorrModelManager().getElements();
      for (CorrelationModel corrModel : corrModels) {
        for (Phase p : corrModel.getPhaseManager().getEnabledPhases()) {
          CalibrationDataStorage pds = p.newCalibrationDataStorage();
          try {
            dataAvail = pds != null && pds.getNumLastCalibrationDataPts() > 0;
            // The contains check keeps each correlation model in the list only once.
            if (dataAvail && !corrModelObjs.contains(corrModel)) {
              corrModelObjs.add(corrModel);
              break;
            }
          } catch (Exception ex) {
            // A phase whose store fails is logged at FINE and skipped, so the search continues
            // with the other phases and models.
            if (log.isLoggable(Level.FINE)) {
              log.log(Level.FINE,
                      "Unable to query num points from last train data store for correlation model {0} and phase {1}",
                      new Object[]{corrModel, p});
            }
          }
        }
      }
    }
    if (dSetObj.equals(LAST_MONITORING)) {
      boolean dataAvail;
      if (model.getOnlineDataSetManager().getElements().size() > 0) {
        for (CorrelationModel corrModel : model.getCorrModelManager().getElements()) {
          for (Phase p : corrModel.getPhaseManager().getEnabledPhases()) {
            // For monitoring, the same test runs against each phase's store for the online
            // monitoring data set.
            PhaseDataStorage pds = p.newPhaseDataStorage(model.getOnlineDataSetManager().getMonitoringDataSet());
            try {
              dataAvail = pds.getNumDataPoints() > 0;
              if (dataAvail && !corrModelObjs.contains(corrModel)) {
                corrModelObjs.add(corrModel);
                break;
              }
            } catch (Exception ex) {
              if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE,
                        "Unable to query num points from data store for correlation model {0} and phase {1} for online monitoring data set",
                        new Object[]{corrModel, p});
              }
            }
          }
        }
      }
    }
    // An offline data set lists every correlation model, with no data check.
    if (dSetObj instanceof OfflineDataSet) {
      ArrayList<CorrelationModel> corrModels = model.getCorrModelManager().getElements();
      for (CorrelationModel corrModel : corrModels) {
        if (!corrModelObjs.contains(corrModel)) {
          corrModelObjs.add(corrModel);
        }
      }
    }
    // Same placeholder rule as above: UNDEF is returned alone only when no model qualifies.
    if (corrModelObjs.size() > 1) {
      corrModelObjs.remove(Histogram.UNDEF);
    }
    return corrModelObjs;
  }

  /**
   * Returns the list of enabled phases (i.e. having data available) available
   * for a combination of data set and correlation model.
   *
   * @param model Asset model in context
   * @param dSetObj Histogram data set
   * @param corrModelObj Correlation model
   * @return List of phases with data available.
   */
  public static ArrayList<Object> getTraceDataPhases(Project model, Object dSetObj, Object corrModelObj) {
    ArrayList<Object> phaseObjs = new ArrayList<>();
    boolean dataAvail;
    phaseObjs.add(Histogram.UNDEF);
    // Phases are listed only once both a data set and a real CorrelationModel are chosen; for an
    // offline DataSet every enabled phase qualifies, because isDataAvailable returns true for any
    // DataSet.
    if (!dSetObj.equals(Histogram.UNDEF)
            && !corrModelObj.equals(Histogram.UNDEF)
            && (corrModelObj instanceof CorrelationModel)) {
      CorrelationModel corrModel = (CorrelationModel) corrModelObj;
      for (Phase p : corrModel.getPhaseManager().getEnabledPhases()) {
        dataAvail = isDataAvailable(model, dSetObj, corrModelObj, p);
        if (dataAvail) {
          phaseObjs.add(p);
        }
      }
      if (phaseObjs.size() > 1) {
        phaseObjs.remove(Histogram.UNDEF);
      }
      return phaseObjs;
    } else {
      return phaseObjs;
    }
  }

  /**
   * Returns description of why a given parameter is not available for a plot
   * trace.
   *
   * @param model Asset model
   * @param dSetObj Histogram data set
   * @param corrModelObj Correlation model
   * @param phaseObj Phase
   * @param param Histogram parameter
   * @return Description of why parameter is not available
   */
  public static String getReasonParamNotAvailable(Project model, Object dSetObj, Object corrModelObj, Object phaseObj, Object param) {
    boolean calibrated = model.isCalibrated();
    StringBuilder reason = new StringBuilder();
    // Checks run in selection order and the first missing choice ends the chain; an empty result
    // means no reason was found.
    if (dSetObj.equals(Histogram.UNDEF)) {
      reason.append("No data set selected");
    } else if (corrModelObj.equals(Histogram.UNDEF)
            || !(corrModelObj instanceof CorrelationModel)) {
      reason.append("No correlation model selected");
    } else if (phaseObj.equals(Histogram.UNDEF)) {
      reason.append("No phase selected");
    } else if (param instanceof Signal) {
      Signal obsSig = (Signal) param;
      if (!Number.class.isAssignableFrom(obsSig.getTag().getDataType())) {
        reason.append("Only histograms for numeric data are currently supported.\n");
        reason.append(obsSig.getName()).append(" is of type '").append(obsSig.getTag().getDataType().getSimpleName()).append("'");
      } else if (dSetObj.equals(Histogram.LAST_CALIBRATION)) {
        if (!isDataAvailable(model, dSetObj, corrModelObj, phaseObj)) {
          reason.append("Last calibration data is not available. Please recalibrate the model.");
        }
      } else if (dSetObj.equals(Histogram.LAST_MONITORING)) {
        if (!isDataAvailable(model, dSetObj, corrModelObj, phaseObj)) {
          reason.append("Last monitoring data is not available. Please run online monitoring again.");
        }
      }
    }
    // This check runs separately from the chain above, so its message can follow an earlier one.
    // For example, a predicted signal with no data set selected, on an uncalibrated project,
    // yields "No data set selected" followed by the calibration message.
    if (param instanceof PredictedSignal
            || param instanceof ResidualSignal) {
      if (!calibrated) {
        reason.append("Histograms for predicted/residual signals can be generated only for calibrated models. Please calibrate the model.");
      } else if (dSetObj instanceof CalibrationObsDataSet) {
        reason.append("Histograms for predicted/residual signals are not available for dynamic calibration data.");
      }
    }
    return reason.toString();
  }

  /**
   * Returns if data is available for a combination of data set/correlation
   * model/phase.
   *
   * @param model Asset model in context
   * @param dSetObj Histogram data set
   * @param corrModelObj Correlation model
   * @param phaseObj Phase
   * @return Boolean value of data availability
   */
  private static boolean isDataAvailable(Project model, Object dSetObj, Object corrModelObj, Object phaseObj) {
    // Anything other than a Phase, including UNDEF, means no data; corrModelObj is used only in
    // log messages.
    if (!(phaseObj instanceof Phase)) {
      return false;
    }
    Phase p = (Phase) phaseObj;

    if (dSetObj.equals(LAST_CALIBRATION)) {
      CalibrationDataStorage pds = p.newCalibrationDataStorage();
      try {
        // A null store, or an exception from the count, counts as no data rather than being passed
        // to the caller.
        return pds != null && pds.getNumLastCalibrationDataPts() > 0;
      } catch (Exception ex) {
        if (log.isLoggable(Level.FINE)) {
          log.log(Level.FINE,
                  "Unable to query num points from last train data store for correlation model {0} and phase {1}",
                  new Object[]{corrModelObj, p});
        }
        return false;
      }
    }
    if (dSetObj.equals(LAST_MONITORING)) {
      PhaseDataStorage pds = p.newPhaseDataStorage(model.getOnlineDataSetManager().getMonitoringDataSet());
      try {
        return pds != null && pds.getNumDataPoints() > 0;
      } catch (Exception ex) {
        if (log.isLoggable(Level.FINE)) {
          log.log(Level.FINE,
                  "Unable to query num points from phase data store for correlation model {0} and phase {1}",
                  new Object[]{corrModelObj, p});
        }
        return false;
      }
    }
    // Any other DataSet counts as available without checking its points; marker strings such as
    // LAST_TESTING fall through to false.
    if (dSetObj instanceof DataSet) {
      return true;
    }
    return false;
  }

  /**
   * Gets the list of plottable parameters for a combination of data set,
   * correlation model and phase.
   *
   * @param model Asset model in context
   * @param dSetObj Histogram data set
   * @param corrModelObj Correlation model
   * @param phaseObj Phase
   * @return Plottable parameters
   */
  public static ArrayList<Object> getTraceDataParams(Project model, Object dSetObj, Object corrModelObj, Object phaseObj) {
    ArrayList<Object> params = new ArrayList<>();
    ArrayList<ObservedSignal> plottableObsSigs;
    CorrelationModel corrModel;
    boolean dataAvail;
    params.add(Histogram.UNDEF);
    if (!dSetObj.equals(Histogram.UNDEF)
            && !corrModelObj.equals(Histogram.UNDEF)
            && (corrModelObj instanceof CorrelationModel)
            && !phaseObj.equals(Histogram.UNDEF)) {
      // Parameters are listed only when all three choices are set and the combination has data.
      dataAvail = isDataAvailable(model, dSetObj, corrModelObj, phaseObj);
      if (dataAvail) {
        corrModel = (CorrelationModel) corrModelObj;
        plottableObsSigs = new ArrayList<>();
        // Observed signals come from the correlation model, filtered to numeric tag types and
        // sorted by their natural order.
        for (ObservedSignal obsSig : corrModel.getObsSignalManager().getElements()) {
          if (Number.class.isAssignableFrom(obsSig.getTag().getDataType())) {
            plottableObsSigs.add(obsSig);
          }
        }
        Collections.sort(plottableObsSigs);
        params.addAll(plottableObsSigs);


        boolean calibrated = model.isCalibrated();
        Phase phase = (Phase) phaseObj;
        // Predicted and residual signals come from the chosen phase's predictive models. They are
        // added only for a calibrated project and a data set that is not a CalibrationObsDataSet,
        // matching the reasons getReasonParamNotAvailable gives.
        PredictiveModelManager predModelMngr = phase.getPredModelManager();
        for (PredictedSignal predSig : predModelMngr.getPredSignalManager().getElements()) {
          if (!params.contains(predSig)
                  && Number.class.isAssignableFrom(predSig.getTag().getDataType())
                  && !(dSetObj instanceof CalibrationObsDataSet)
                  && calibrated) {
            params.add(predSig);
          }
        }
        for (ResidualSignal resSig : predModelMngr.getResSignalManager().getElements()) {
          if (!params.contains(resSig)
                  && Number.class.isAssignableFrom(resSig.getTag().getDataType())
                  && !(dSetObj instanceof CalibrationObsDataSet)
                  && calibrated) {
            params.add(resSig);
          }
        }
      }
      // UNDEF stays as the only entry when no parameter qualifies.
      if (params.size() > 1) {
        params.remove(Histogram.UNDEF);
      }
      return params;
    } else {
      return params;
    }
  }

  /**
   * Caches data required for histogram generation by running the model with a
   * given data set.
   *
   * @param model Model
   * @param dSet Data set
   * @throws Exception
   */
  public static void cacheHistogramData(Project model, OfflineDataSet dSet, boolean predictEnabled, boolean detectEnabled) throws Exception {
    DataPoint obs;
    OfflineDataSetManager dSetMngr = model.getOfflineDataSetManager();
    CorrelationModelManager corrModelMngr = model.getCorrModelManager();
    try {
      // The manager is narrowed to this one data set before it is opened, so the run reads only
      // that set's observations.
      ArrayList<OfflineDataSet> cacheDSets = new ArrayList<>();
      cacheDSets.add(dSet);
      dSetMngr.setSelectedDataSets(cacheDSets);
      dSetMngr.open();
      // The models take inputs in the data set's tag order, and monitoring is started before any
      // observation is validated.
      corrModelMngr.setInputSignalOrder(dSetMngr.getObsTagOrder());
      corrModelMngr.monitoringStarted(predictEnabled, detectEnabled, false, true);
      try {
        while (true) {
          // A null observation ends the loop only at the end of all data; at the end of one data
          // set the loop moves on to the next.
          obs = dSetMngr.getNextObs();
          if (obs == null) {
            if (dSetMngr.isEndOfData()) {
              break;
            } else if (dSetMngr.isEndOfDataSet()) {
              continue;
            }
          } else {
            // Each observation is validated by the correlation models, with prediction and
            // detection switched on or off as requested.
            corrModelMngr.validate(obs, null, false, false, false, predictEnabled, detectEnabled, false, true);
          }
        }
      } finally {
        try {
          // Monitoring is stopped even when the loop fails, and any failure while stopping is
          // swallowed so the loop's own error is the one that propagates.
          corrModelMngr.monitoringStopped(predictEnabled, detectEnabled, false, true);
        } catch (Throwable t) {
        }
      }
    } catch (Throwable t) {
      // Any failure, including an Error, is rethrown as an Exception naming the data set, with the
      // cause attached.
      throw new Exception("Unable to run data set '" + dSet + "'", t);
    } finally {
      // Close the data set
      if (dSetMngr.isOpen()) {
        // The manager is closed whenever it was left open, and a failure while closing is ignored.
        try {
          dSetMngr.close();
        } catch (Throwable t1) {
        }
      }
    }
  }
}
