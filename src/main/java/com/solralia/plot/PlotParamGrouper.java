/*
 * Splits a plot's traces into groups that can be evaluated together, and returns every other trace
 * as sorted ungrouped indices. groupTraces builds an instance and makes one pass over every trace
 * index. A trace joins a group only when both axes share the same model object and the same phase
 * object, and each parameter is a signal of the kind that model accepts or Time. Groups are found
 * through a nested map keyed by data set, then model, then phase, and are listed in traceGroups in
 * creation order. A final pass moves groups holding a single entry back to the ungrouped list.
 */
package com.solralia.plot;

import com.solralia.core.PrognosticModel;
import com.solralia.core.RULSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.model.Plot;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.project.utils.PlotInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * class that groups plot traces by data set, phase and Correlation Model or
 * Prognostic Model compatibility
 *
 */
public class PlotParamGrouper {
  List<PlotParamGroup<?>> traceGroups;
  List<Integer> ungroupedTraces;

  private PlotParamGrouper() {
    traceGroups = new ArrayList<>();
    ungroupedTraces = new ArrayList<>();
  }

  /**
   * This is the only way to build an instance, so the lists are already filled when it returns.
   * Null plot info is rejected.
   */
  public static PlotParamGrouper groupTraces(PlotInfo pinfo) {
    if (pinfo == null) {
      throw new IllegalArgumentException("No plot traces");
    }

    PlotParamGrouper pg = new PlotParamGrouper();
    pg.groupTracesNow(pinfo);
    return pg;
  }

  public List<PlotParamGroup<?>> getTraceGroups() {
    return traceGroups;
  }

  public List<Integer> getUngroupedTraces() {
    return ungroupedTraces;
  }

  private void groupTracesNow(PlotInfo plotInfo) {
    // This map is used only for lookup. Inner maps are created on first use, so each data set,
    // model and phase triple gets exactly one group.
    HashMap<Object, HashMap<Object, HashMap<Object, PlotParamGroup>>> groups = new LinkedHashMap<>();
    HashMap<Object, HashMap<Object, PlotParamGroup>> level1Map;
    HashMap<Object, PlotParamGroup> level2Map;
    PlotParamGroup<?> grp;
    Object traceParam, traceParam2, phase, corrModel, dSet;
    boolean addToGroup;

    for (int i = 0; i < plotInfo.getMaxNumTraces(); i++) {
      addToGroup = false;
      dSet = plotInfo.getTraceDataSet(i);

      // Models and phases are compared with ==, so equal but distinct objects take separate paths.
      // corrModel is assigned here even when the test fails, and the prognostic test below reuses
      // it.
      if ((corrModel = plotInfo.getTraceDataCorrModel(i, Plot.DEP)) instanceof CorrelationModel &&
              (corrModel == plotInfo.getTraceDataCorrModel(i, Plot.INDEP))) {
        if ((phase = plotInfo.getTraceDataPhase(i, Plot.DEP)) == plotInfo.getTraceDataPhase(i, Plot.INDEP)) {
          traceParam = plotInfo.getTraceDataParam(i, Plot.DEP);
          traceParam2 = plotInfo.getTraceDataParam(i, Plot.INDEP);
          addToGroup = true;

          // Each axis must be a Signal or "Time", and at least one axis must be a Signal. For
          // example, Time against a signal passes, but Time against Time fails.
          if (!(traceParam instanceof Signal) && !("Time".equals(traceParam))) {
            addToGroup = false;
          }

          if (!(traceParam2 instanceof Signal) && !("Time".equals(traceParam2))) {
            addToGroup = false;
          }

          if (!(traceParam instanceof Signal) && !(traceParam2 instanceof Signal)) {
            addToGroup = false;
          }

          if (addToGroup) {
            level1Map = groups.get(dSet);
            if (level1Map == null) {
              level1Map = new HashMap<>();
              groups.put(dSet, level1Map);
            }
            level2Map = level1Map.get(corrModel);
            if (level2Map == null) {
              level2Map = new HashMap<>();
              level1Map.put(corrModel, level2Map);
            }
            grp = level2Map.get(phase);
            if (grp == null) {
              grp = new CorrModelPlotParamGroup(dSet, (CorrelationModel) corrModel, (Phase) phase);
              level2Map.put(phase, grp);
              traceGroups.add(grp);
            }
            if (traceParam instanceof Signal) {
              ((CorrModelPlotParamGroup) grp).add((Signal) traceParam, i);
            }
            if (traceParam2 instanceof Signal) {
              ((CorrModelPlotParamGroup) grp).add((Signal) traceParam2, i);
            }

          }
        }
      } else if ((corrModel instanceof PrognosticModel) && (corrModel == plotInfo.getTraceDataCorrModel(i, Plot.INDEP))) {
        if ((phase = plotInfo.getTraceDataPhase(i, Plot.DEP)) == plotInfo.getTraceDataPhase(i, Plot.INDEP)) {
          traceParam = plotInfo.getTraceDataParam(i, Plot.DEP);
          traceParam2 = plotInfo.getTraceDataParam(i, Plot.INDEP);
          addToGroup = true;

          // Prognostic traces accept RUL signals, degradation signals or Time on each axis, but
          // not Time on both.
          if (!(traceParam instanceof RULSignal) && !(traceParam instanceof DegradationSignal) &&
                  !("Time".equals(traceParam))) {
            addToGroup = false;
          }

          if (!(traceParam2 instanceof RULSignal) && !(traceParam2 instanceof DegradationSignal) &&
                  !("Time".equals(traceParam2))) {
            addToGroup = false;
          }

          if ("Time".equals(traceParam) && "Time".equals(traceParam2)) {
            addToGroup = false;
          }

          if (addToGroup) {
            level1Map = groups.get(dSet);
            if (level1Map == null) {
              level1Map = new HashMap<>();
              groups.put(dSet, level1Map);
            }
            level2Map = level1Map.get(corrModel);
            if (level2Map == null) {
              level2Map = new HashMap<>();
              level1Map.put(corrModel, level2Map);
            }
            grp = level2Map.get(phase);
            if (grp == null) {
              // The phase is not passed to this group, but it still keys the map, so each phase
              // gets its own group.
              grp = new ProgModelPlotParamGroup(dSet, (PrognosticModel) corrModel);
              level2Map.put(phase, grp);
              traceGroups.add(grp);
            }
            // Each matching axis adds its own entry, so a trace with two signals adds its index
            // twice.
            if (traceParam instanceof RULSignal) {
              ((ProgModelPlotParamGroup) grp).add((RULSignal) traceParam, i);
            }
            if (traceParam2 instanceof RULSignal) {
              ((ProgModelPlotParamGroup) grp).add((RULSignal) traceParam2, i);
            }
            if (traceParam instanceof DegradationSignal) {
              ((ProgModelPlotParamGroup) grp).add((DegradationSignal) traceParam, i);
            }
            if (traceParam2 instanceof DegradationSignal) {
              ((ProgModelPlotParamGroup) grp).add((DegradationSignal) traceParam2, i);
            }
          }
        }
      }

      if (!addToGroup) {
        ungroupedTraces.add(new Integer(i));
      }
    }

    Iterator<PlotParamGroup<?>> groupIterator = traceGroups.iterator();
    while (groupIterator.hasNext()) {
      grp = groupIterator.next();
      // Size counts entries, not distinct traces. A single Time-versus-signal trace gives size 1
      // and is moved out. A single trace with two signals gives size 2 and stays.
      if (grp.traceIndices.size() == 1) {
        ungroupedTraces.add(grp.traceIndices.get(0));
        groupIterator.remove();
      }
    }
    ungroupedTraces = UserToolkit.withoutDuplicates(ungroupedTraces);
    // Indices from removed groups are appended after the main loop, so sorting restores ascending
    // order.
    Collections.sort(ungroupedTraces);
  }
}
