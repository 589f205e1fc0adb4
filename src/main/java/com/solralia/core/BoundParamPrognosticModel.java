/*
 * Prognostic model whose calibration and monitoring parameter names are bound by position to
 * degradation signal name lists, checked in verify. Unlike the filters, a signal list may be
 * longer than its parameter list; only the first entries, one per parameter, must be non-null.
 */
package com.solralia.core;

import java.util.ArrayList;

public abstract class BoundParamPrognosticModel extends PrognosticModel{

    abstract public ArrayList<String> getCalibrationParamNames();
    abstract public ArrayList<String> getMonitoringParamNames();    
    abstract public boolean isCompatibleBoundInputType(Class<?> inputType, String paramName);

    @Override
    public void verify() throws VerifyException{
	super.verify();
        //verify if calibration signal bindings are defined for all calibration params
        if (getNumCalibrationPasses() > 0){
            ArrayList<String> params = getCalibrationParamNames();
            ArrayList<String> sigs = getCalibrationDegradationSignals();
            if (params == null || sigs == null) {
                throw new SignalBindingVerifyException(this,"Calibration Param and/or Calibration Signal list is empty");
            }
            // Example: two parameters with three signals pass, two with one signal fail; trailing
            // extra signals are never inspected.
            if (params.size() > sigs.size()) {
                throw new SignalBindingVerifyException(this, "Mapping not specified for all calibration parameters");
            }
            for (int indx = 0; indx < params.size(); indx++) {
                if (sigs.get(indx) == null) {
                    throw new SignalBindingVerifyException(this, "Mapping not specified for calibration parameter : " + params.get(indx));
                }
            }
        }

        //verify if monitoring signal bindings are defined for monitoring params
        ArrayList<String> params = getMonitoringParamNames();
        ArrayList<String> sigs = getMonitoringDegradationSignals();
        if (params==null || sigs==null){
            throw new SignalBindingVerifyException(this,"Monitoring Param and/or Monitoring Signal list is empty");
        }
        if (params.size() > sigs.size()){
            throw new SignalBindingVerifyException(this, "Mapping not specified for all monitoring parameters");
        }
        for (int indx=0;indx<params.size();indx++){
            if (sigs.get(indx)==null){
                throw new SignalBindingVerifyException(this, "Mapping not specified for monitoring parameter : "+params.get(indx));
            }
        }
    }

}
