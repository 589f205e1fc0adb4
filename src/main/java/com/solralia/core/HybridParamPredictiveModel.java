package com.solralia.core;

import java.util.ArrayList;

/**
 * This is the extension to <code>Predictive Model</code> for Hybrid
 * parametric(both bound and unbound parameter types) predictive model implementations. In this type of
 * predictive model, there are two kinds of input; one from bound signals corresponding to
 * each bound input parameter and the other from signals other than the bound signals.
 * All <code>HybridParamPredictive</code>
 * models should extend this class and provide the implementation.
 * @see com.solralia.core.PredictiveModel
 */
public abstract class HybridParamPredictiveModel extends PredictiveModel {

    /**
     * Both lists start empty. The setters keep the given reference, and subclasses may override
     * them to check the binding.
     */
    private ArrayList<Signal> unboundInputSignals = new ArrayList<>();
    private ArrayList<Signal> boundInputSignals = new ArrayList<>();

    public void setUnboundInputSignals(ArrayList<Signal> unboundInputSignalsIn) throws SignalBindingVerifyException {
        unboundInputSignals = unboundInputSignalsIn;
    }

    public final ArrayList<Signal> getUnboundInputSignals() {
        return unboundInputSignals;
    }

    public void setBoundInputSignals(ArrayList<Signal> boundInputSignalsIn) throws SignalBindingVerifyException {
        boundInputSignals = boundInputSignalsIn;
    }

    public final ArrayList<Signal> getBoundInputSignals() {
        return boundInputSignals;
    }

    @Override
    public final ArrayList<Signal> getInputSignals() {
        // Bound signals come first, so index i lines up with bound parameter i in verify. A null
        // list is not skipped here, and addAll throws NullPointerException on it.
        ArrayList<Signal> inSigs = new ArrayList<>();
        //add bound signals
        ArrayList<Signal> boundInSigs = getBoundInputSignals();
        inSigs.addAll(boundInSigs);
        //add unbound signals
        ArrayList<Signal> unboundInSigs = getUnboundInputSignals();
        inSigs.addAll(unboundInSigs);
        return inSigs;
    }

   /**
     * Checks whether the given class is compatible with the model's parameter type.
     * This method is used to check the specification of unbound input which will be
     * brought into the model during runtime. So this is different from normal
     * case of specification of input model parameter type
     *
     * @param type the class type for which compatibility needs to be tested.
     * @return a boolean indicating the compatibility of the input.
     */
    public abstract boolean isCompatibleUnboundInputType(Class<?> type);

    /**
     * Returns the list of bound input parameter names of this model.
     * 
     * @return the list of input parameter names.
     */
    public abstract ArrayList<String> getBoundInputParamNames();

    /**
     * Checks whether the given class is compatible with the model's parameter
     * type, for a particular input parameter.
     *
     * @param type the class type for which compatibility needs to be tested.
     * @param paramName the name of parameter.
     * @return a boolean indicating the compatible or not.
     */
    public abstract boolean isCompatibleBoundInputType(Class<?> type, String paramName);

    /**
     * Passes when there are at least as many signals as bound parameters and the first
     * params.size() signals are non-null. For example, 2 params with signals [a, null, c] fail on
     * the second parameter.
     */
    @Override
    public void verify() throws VerifyException {
        //check whether all the model's parameters have been mapped to signals
        //and if not throw an exception
        ArrayList<String> params = getBoundInputParamNames();
        ArrayList<Signal> sigs = getInputSignals();
        // sigs can never be null, because getInputSignals always returns a new list or throws.
        assert(params != null && sigs != null) : "Input Param and/or Input Signal list is empty";
        // Extra signals are allowed, since the unbound signals follow the bound ones in the list.
        if(params.size() > sigs.size()){
            throw new SignalBindingVerifyException(this, "Mapping not specified for all input parameters");
        }
        for(int indx = 0; indx < params.size(); indx++){
            if(sigs.get(indx) == null){
                throw new SignalBindingVerifyException(this, "Mapping not specified for input parameter : " + params.get(indx));
            }
        }
    }
}
