/*
 * Calibration failure caused by input data, optionally carrying the names of the signals at fault;
 * the list can be given at construction or set later, and stays null if neither happens.
 */
package com.solralia.core;

import java.util.List;

public class CalibrationDataException extends CalibrationException{
    private List<String> problemSignalNames=null;

    public CalibrationDataException(Object src){
        super(src);
    }

    public CalibrationDataException(Object src,String message){
        super(src,message);
    }

    public CalibrationDataException(Object src,Throwable cause){
        super(src,cause);
    }

    public CalibrationDataException(Object src,String message,Throwable cause){
        super(src,message,cause);
    }

    public CalibrationDataException(Object src,String message,Throwable cause,List<String> sigNames){
        super(src,message,cause);
        // The caller's list reference is kept, so later changes to that list show through
        // getProblemSignalNames.
        problemSignalNames=sigNames;
    }

    public void setProblemSignalNames(List<String> sigNames){
	problemSignalNames=sigNames;
    }


    public List<String> getProblemSignalNames(){
        return problemSignalNames;
    }

    
}
