/*
 * Checked exception that stores one data-point count, set at construction and read back unchanged.
 */
package com.solralia.embedded.process;

public class InsufficientDataPointsException extends Exception {
	
	private final int numDataPts;
	
	public InsufficientDataPointsException(int numDataPtsIn){
		numDataPts = numDataPtsIn;
	}
	
	public int getNumDataPoints(){
		return numDataPts;
	}
}
