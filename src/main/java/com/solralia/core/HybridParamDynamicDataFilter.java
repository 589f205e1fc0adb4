package com.solralia.core;

import java.util.ArrayList;

/**
 * This is the extension to <code>DynamicDataFilter</code> for hybrid parametric
 * dynamic data filter implementations. In this type of dynamic data filter,
 * input should be from two different sets, one type of input signals will be
 * bound to the parameters during model construction and second type will be
 * unbound signals. All <code>HybridParamDynamicDataFilter</code> models should
 * extend this class and provide the implementation.
 * @see com.solralia.core.DynamicDataFilter
 */
public abstract class HybridParamDynamicDataFilter extends DynamicDataFilter implements HybridParamDataFilter {

    /**
     * Both lists start empty rather than null, but the setters may still store null.
     * getInputSignals tolerates that.
     */
    private ArrayList<Signal> unboundInputSignals = new ArrayList<>();
    private ArrayList<Signal> boundInputSignals = new ArrayList<>();

    /**
     * Keeps the caller's list itself, not a copy. Subclasses may override the setter to reject a
     * binding with SignalBindingVerifyException.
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
        // Builds a new list on every call, with bound signals first and unbound after. A null list
        // is skipped, so the result is never null.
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
