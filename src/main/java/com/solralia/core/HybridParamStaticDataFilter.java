package com.solralia.core;

import java.util.ArrayList;

/**
 * This is the extension to <code>StaticDataFilter</code> for hybrid parametric
 * static data filter implementations. In this type of static data filter,
 * input should be from two different sets, one type of input signals will be
 * bound to the parameters during model construction and second type will be
 * unbound signals. All <code>HybridParamStaticDataFilter</code> models should
 * extend this class and provide the implementation.
 * @see com.solralia.core.StaticDataFilter
 */
public abstract class HybridParamStaticDataFilter extends StaticDataFilter implements HybridParamDataFilter {

    /**
     * Both lists start empty, but the setters may store null, which getInputSignals skips.
     */
    private ArrayList<Signal> unboundInputSignals = new ArrayList<>();
    private ArrayList<Signal> boundInputSignals = new ArrayList<>();

    /**
     * The setter keeps the given list without copying. Overrides may throw
     * SignalBindingVerifyException to refuse the signals.
     */
    @Override
    public void setUnboundInputSignals(ArrayList<Signal> unboundInputSignalsIn) throws SignalBindingVerifyException {
        unboundInputSignals = unboundInputSignalsIn;
    }

    @Override
    public final ArrayList<Signal> getUnboundInputSignals() {
        return unboundInputSignals;
    }

    @Override
    public void setBoundInputSignals(ArrayList<Signal> boundInputSignalsIn) throws SignalBindingVerifyException {
        boundInputSignals = boundInputSignalsIn;
    }

    @Override
    public final ArrayList<Signal> getBoundInputSignals() {
        return boundInputSignals;
    }

    @Override
    public final ArrayList<Signal> getInputSignals() {
        // Returns a fresh list, with bound signals first and then unbound ones. A null list is
        // ignored, so callers never get null.
        ArrayList<Signal> inSigs = new ArrayList<>();
        //add bound signals
        ArrayList<Signal> boundInSigs = getBoundInputSignals();
        if(boundInSigs != null)
            inSigs.addAll(boundInSigs);
        //add unbound signals
        ArrayList<Signal> unboundInSigs = getUnboundInputSignals();
        if(unboundInSigs != null)
            inSigs.addAll(unboundInSigs);
        return inSigs;
    }

    @Override
    public abstract boolean isCompatibleUnboundInputType(Class<?> type);

    @Override
    public abstract ArrayList<String> getBoundInputParamNames();

    @Override
    public abstract boolean isCompatibleBoundInputType(Class<?> type, String paramName);
}
