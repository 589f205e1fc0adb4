/*
 * Contract for filters whose named input parameters are bound to signals and that can say whether
 * an input type fits a given parameter.
 */
package com.solralia.core;

import java.util.ArrayList;

public interface BoundParamDataFilter{
    public void setInputSignals(ArrayList<Signal> inputSignalsIn) throws SignalBindingVerifyException;
    public ArrayList<String> getInputParamNames();
    public boolean isCompatibleInputType(Class<?> inputType, String paramName);
}
