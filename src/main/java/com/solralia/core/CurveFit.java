package com.solralia.core;

public class CurveFit{
    static {
	// Runs once when the class first loads. A missing library throws UnsatisfiedLinkError.
	System.loadLibrary("CurveFit");
    }

    //native curve fitting routine provided by the CurveFit library
    public static native int fit_relation(double[][] x, double[] y, int order, double[] coeffs, double[] stats);
}
