/*
 * Collects the signals plotted for one correlation model and phase, pairing each signal with the
 * index of the trace that shows it. The constructor rejects a null model or phase, and add and
 * removeTrace keep the inherited signal and trace-index lists aligned entry for entry.
 */
package com.solralia.plot;

import com.solralia.core.Signal;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;

import java.util.Objects;

public final class CorrModelPlotParamGroup
    extends PlotParamGroup<Signal>
{
    private CorrelationModel corrModel;
    private Phase phase;

    public CorrModelPlotParamGroup(Object dSet, CorrelationModel cm, Phase p)
    {
        super(dSet);

        if (cm == null || p == null) {
            throw new IllegalArgumentException();
        }

        corrModel = cm;
        phase = p;
    }

    public void add(Signal sig, int traceIndx)
    {
        if (sig == null || traceIndx < 0) {
            throw new IllegalArgumentException();
        }
        signals.add(sig);
        traceIndices.add(traceIndx);
    }

    public CorrelationModel getCorrModel()
    {
        return corrModel;
    }

    public Phase getPhase()
    {
        return phase;
    }

    @Override
    public void removeTrace(Integer tIndx)
    {
        int indx;

        // Walks backward so a removal never shifts an entry still to be checked; every entry with
        // the given trace index is removed.
        for (indx = traceIndices.size() - 1; indx >= 0; -- indx) {
            if (Objects.equals(traceIndices.get(indx), tIndx)) {
                traceIndices.remove(indx);
                signals.remove(indx);
            }
        }
    }
}
