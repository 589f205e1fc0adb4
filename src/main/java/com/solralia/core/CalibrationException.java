/*
 * Base exception for calibration errors, adding no state to PHMException and passing source,
 * message and cause straight through.
 */
package com.solralia.core;

public class CalibrationException extends PHMException{
    public CalibrationException(Object src){
        super(src);
    }

    public CalibrationException(Object src,String message){
        super(src,message);
    }

    public CalibrationException(Object src,Throwable cause){
        super(src,cause);
    }

    public CalibrationException(Object src,String message,Throwable cause){
        super(src,message,cause);
    }
}
