/*
 * Static data filter keeping the signals bound to its input parameters, position for position, and
 * rejecting the binding in verify unless every parameter has a non-null signal.
 */
package com.solralia.core;

import java.util.ArrayList;

public abstract class BoundParamStaticDataFilter extends StaticDataFilter implements BoundParamDataFilter{
    private ArrayList<Signal> inputSignals=new ArrayList<Signal>();

    @Override
    public void setInputSignals(ArrayList<Signal> inputSignalsIn) throws SignalBindingVerifyException {
        // No validation here, so even a null list is accepted and reported only by verify.
        inputSignals = inputSignalsIn;
    }
    
    @Override
    public final ArrayList<Signal> getInputSignals(){
        return inputSignals;
    }

    @Override
    abstract public ArrayList<String> getInputParamNames();

    @Override
    abstract public boolean isCompatibleInputType(Class<?> inputType,String paramName);

    @Override
    public void verify() throws VerifyException{
	// Parent checks run first, so their failures are reported before any binding error.
	super.verify();
        //verify if signal bindings are defined for all input params
        ArrayList<String> params = getInputParamNames();
        ArrayList<Signal> sigs = getInputSignals();
        if (params==null || sigs==null){
            throw new SignalBindingVerifyException(this,"Input Param and/or Input Signal list is empty");
        }
        // Exact size match is required: one parameter with one signal passes, one parameter with
        // none fails.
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
