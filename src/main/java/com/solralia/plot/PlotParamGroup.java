/*
 * Collects the plot trace indices and signals that belong to one data set. Subclasses decide how
 * entries are added and removed. getSignals sets the signal order, and getMappedTraceData uses
 * that order to pick entries from a caller-supplied trace data list. It then builds one new
 * XYTraceData per grouped trace.
 */
package com.solralia.plot;

import com.solralia.core.UserToolkit;
import com.solralia.model.Plot;
import com.solralia.project.utils.PlotInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * base class for grouping plot traces together
 *
 */
public abstract class PlotParamGroup<K> {
  /**
   * Package-visible so the grouper can read them. An index repeats once for each signal its trace
   * added.
   */
  List<Integer> traceIndices;
  List<K> signals;
  private Object dataSet;

  public PlotParamGroup(Object dSet) {
    dataSet = dSet;
    traceIndices = new ArrayList<>();
    signals = new ArrayList<>();
  }

  public Object getDataSet() {
    return dataSet;
  }

  public boolean containsTrace(Integer tIndx) {
    return traceIndices.contains(tIndx);
  }

  public int getNumSignals() {
    return getSignals().size();
  }

  public List<K> getSignals() {
    // The list is built through UserToolkit.withoutDuplicates on each call. Positions in this
    // list, not in the raw field, are what traceDataList must follow.
    return UserToolkit.withoutDuplicates(signals);
  }

  public abstract void removeTrace(Integer tIndx);

  public Map<Integer, XYTraceData> getMappedTraceData(List<? extends XYTraceData> traceDataList,
          PlotInfo plotInfo) {
    List<K> sigs = this.getSignals();
    List<Integer> groupedTraceIndices = UserToolkit.withoutDuplicates(this.traceIndices);
    // traceDataList needs one entry per signal in getSignals order. For example, signals [A, B]
    // need a two-element list with A's data first.
    if (traceDataList == null || traceDataList.size() != sigs.size()) {
      throw new IllegalArgumentException();
    }

    Map<Integer, XYTraceData> mappedTraceData = new LinkedHashMap<>();
    for (Integer traceIndex : groupedTraceIndices) {
      Object depParam = plotInfo.getTraceDataParam(traceIndex, Plot.DEP);
      Object indepParam = plotInfo.getTraceDataParam(traceIndex, Plot.INDEP);
      boolean xTime = "Time".equals(indepParam);
      boolean yTime = "Time".equals(depParam);
      // td2 is created fresh for every trace, so map entries never share one target object.
      XYTraceData td1, td2 = new XYTraceData();

      if (yTime || xTime) {
        // With Time on X, the dep signal's x arrays become Y and its y arrays become X.
        if (xTime) {
          int sigIndx = sigs.indexOf(depParam);
          if (sigIndx != -1) {
            td1 = traceDataList.get(sigIndx);
            td1.copyXYData(td2);
            td1.copyYXData(td2);
            mappedTraceData.put(traceIndex, td2);
          }
        } else if (yTime) {
          int sigIndx = sigs.indexOf(indepParam);
          if (sigIndx != -1) {
            td1 = traceDataList.get(sigIndx);
            td1.copyXXData(td2);
            td1.copyYYData(td2);
            mappedTraceData.put(traceIndex, td2);
          }
        }
      } else {
        // With neither axis Time, Y comes from the dep signal's x arrays and X from the indep
        // signal's x arrays. If either signal is absent from the group, the trace is left out of
        // the map.
        int sigIndx = sigs.indexOf(depParam);
        if (sigIndx != -1) {
          td1 = traceDataList.get(sigIndx);
          td1.copyXYData(td2);

          sigIndx = sigs.indexOf(indepParam);
          if (sigIndx != -1) {
            td1 = traceDataList.get(sigIndx);
            td1.copyXXData(td2);
            mappedTraceData.put(traceIndex, td2);
          }
        }
      }
    }
    return mappedTraceData;
  }
}
