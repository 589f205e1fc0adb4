/*
 * Groups traces tied to one prognostic model. RUL and degradation signals sit in one list, each
 * beside the trace index it came from.
 */
package com.solralia.plot;

import com.solralia.core.Namable;
import com.solralia.core.PrognosticModel;
import com.solralia.core.RULSignal;
import com.solralia.project.utils.DegradationSignal;

import java.util.Objects;

/**
 * class for grouping plot traces with same prognostic models
 *
 */
public final class ProgModelPlotParamGroup extends PlotParamGroup<Namable> {
  private PrognosticModel progModel;

  public ProgModelPlotParamGroup(Object dSet, PrognosticModel pm) {
    super(dSet);
    if (pm == null) {
      throw new IllegalArgumentException();
    }
    this.progModel = pm;
  }

  /**
   * The signal and its index are appended together, so both lists stay aligned by position.
   */
  public void add(RULSignal sig, int traceIndx) {
    if ((sig == null) || (traceIndx < 0)) {
      throw new IllegalArgumentException();
    }

    signals.add(sig);
    traceIndices.add(traceIndx);
  }

  public void add(DegradationSignal sig, int traceIndx) {
    if ((sig == null) || (traceIndx < 0)) {
      throw new IllegalArgumentException();
    }

    signals.add(sig);
    traceIndices.add(traceIndx);
  }

  @Override
  public void removeTrace(Integer tIndx) {
    // Walks backward so a removal doesn't shift entries not yet checked. Every entry for the trace
    // goes, such as the signals from both axes.
    for (int indx = traceIndices.size() - 1; indx >= 0; indx--) {
      // Objects.equals compares Integer values, not boxed object identity.
      if (Objects.equals(traceIndices.get(indx), tIndx)) {
        traceIndices.remove(indx);
        signals.remove(indx);
      }
    }
  }

  public PrognosticModel getProgModel() {
    return progModel;
  }
}
