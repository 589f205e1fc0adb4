/*
 * Reads the current residual value of a composite residual signal, choosing the component signal
 * that belongs to whichever phase is current. The constructor records, for each component signal,
 * its parent phase and its position in that phase's residual signal order. getValue finds the
 * current phase among those phases and reads the last residual at the stored position. When
 * smoothing is on, it passes numeric results through a moving average whose state carries across
 * calls until reset.
 */
package com.solralia.model;

import com.solralia.core.ResidualSignal;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PhaseManager;
import com.solralia.utils.CompositeResidualSignal;
import plugin.tool.ExpWeightedMovingAvg;

import java.util.ArrayList;

public class ResidualValueAccessor implements ValueAccessor {
  
  private int[] indices = null; 
  private boolean smoothValues = false;
  private ExpWeightedMovingAvg ewma = new ExpWeightedMovingAvg();
  private ArrayList<Phase> phases;
  private transient PhaseManager phaseManager;
  
  /**
   * At least one component signal is needed, because the phase manager is taken from the parent of
   * the first one.
   */
  public ResidualValueAccessor(CompositeResidualSignal sig) {
    this.phaseManager = UserToolkit.getParent(PhaseManager.class, sig.getSignals().get(0));
    this.phases = new ArrayList<Phase>();
    for (ResidualSignal pSig: sig.getSignals()) {
      this.phases.add(UserToolkit.getParent(Phase.class, pSig));
    }
    this.phases.trimToSize();
        
    this.indices = new int[sig.getSignals().size()];
    for (int i = 0; i < this.indices.length; i++) {
      // An index is -1 when the signal is missing from that phase's residual order, and getValue
      // then returns null for that phase.
      this.indices[i] = this.phases.get(i).getPredModelManager().getResSignalOrder().indexOf(sig.getSignals().get(i));
    }
    
    this.smoothValues = sig.isSmoothingEnabled();
    if (this.smoothValues) ewma.setNumPts(sig.getSmoothingWindowSize());
  }
  
  public void reset() {
    ewma.reset();
  }
  
  @Override
  public Object getValue() {
    Object ret = null;
    // phases and indices are built in the same order, so pIndx selects both. If two component
    // signals share a phase, indexOf returns the first, so only that signal is read.
    int pIndx = this.phases.indexOf(this.phaseManager.getCurrPhase());
    if (pIndx != -1 && this.phases.get(pIndx).getPredModelManager().getLastResidual() != null &&
        this.indices[pIndx] != -1) {
        ret = this.phases.get(pIndx).getPredModelManager().getLastResidual().getVal(this.indices[pIndx]);  
    }
    
    if (this.smoothValues && ret != null) {
      // The cast requires a Number value whenever smoothing is enabled.
      ret = new Double(ewma.addData(((Number)ret).doubleValue()));
    }
   
    return ret;
  }
}
