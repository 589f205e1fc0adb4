/*
 * PHMException subclass with the four usual constructors, each passing source, message and cause
 * straight through, so handlers can catch this kind apart from others.
 */
package com.solralia.core;

public class DReducerException extends PHMException{
    public DReducerException(Object src){
        super(src);
    }

    public DReducerException(Object src,String message){
        super(src,message);
    }

    public DReducerException(Object src,Throwable cause){
        super(src,cause);
    }

    public DReducerException(Object src,String message,Throwable cause){
        super(src,message,cause);
    }
}
