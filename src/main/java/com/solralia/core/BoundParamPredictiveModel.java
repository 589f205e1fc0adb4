/*
 * Predictive model whose input parameters are bound by position to a list of signals; it exposes
 * the signals' tags as its data streams and verifies the binding.
 */
package com.solralia.core;

import com.solralia.core.daccess.DataStream;

import java.util.ArrayList;

public abstract class BoundParamPredictiveModel extends PredictiveModel{
    private ArrayList<Signal> inputSignals=new ArrayList<Signal>();

    public BoundParamPredictiveModel() {
        super();
    }

    /**
     * Stored as given; checking is left to verify.
     */
    public void setInputSignals(ArrayList<Signal> inputSignalsIn) throws SignalBindingVerifyException {
        inputSignals = inputSignalsIn;
    }
    
    @Override
    public final ArrayList<Signal> getInputSignals(){
        return inputSignals;
    }    

    @Override
    public ArrayList<DataStream> getDataStreams(){
        ArrayList<Signal> inSigs=getInputSignals();
        // A null or empty signal list gives null rather than an empty list, so callers must test
        // for null; otherwise each signal contributes its tag, in list order.
        if (inSigs !=null && !inSigs.isEmpty()){
            ArrayList<DataStream> dStreams=new ArrayList<DataStream>();
            for (Signal sig: inSigs){
                dStreams.add(sig.getTag());
            }
            return dStreams;
        }
        return null;
    }

    abstract public ArrayList<String> getInputParamNames();
    abstract public boolean isCompatibleInputType(Class<?> inputType, String paramName);

    @Override
    public void verify() throws VerifyException{
	super.verify();
        //verify if signal bindings are defined for all input params
        ArrayList<String> params = getInputParamNames();
        ArrayList<Signal> sigs = getInputSignals();
        if (params==null || sigs==null){
            throw new SignalBindingVerifyException(this,"Input Param and/or Input Signal list is empty");
        }
        // After the parent checks, every parameter needs a non-null signal: sizes must be equal,
        // then each position is checked.
        if (params.size() != sigs.size()){
            throw new SignalBindingVerifyException(this, "Mapping not specified for all input parameters");
        }
        for (int indx=0;indx<params.size();indx++){
            if (sigs.get(indx)==null){
                throw new SignalBindingVerifyException(this, "Mapping not specified for input parameter : "+params.get(indx));
            }
        }
    }


}
