/*
 * PHMException subclass with the four usual constructors, each passing source, message and cause
 * straight through, so handlers can catch this kind apart from others.
 */
package com.solralia.core;

public class DExpertException extends PHMException{
    public DExpertException(Object src){
        super(src);
    }

    public DExpertException(Object src,String message){
        super(src,message);
    }

    public DExpertException(Object src,Throwable cause){
        super(src,cause);
    }

    public DExpertException(Object src,String message,Throwable cause){
        super(src,message,cause);
    }
}
