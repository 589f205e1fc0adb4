/*
 * Pairs a DataPoint with a flag telling whether it was filtered; a mutable holder with bean-style
 * accessors, built empty or with both values.
 */
package com.solralia.utils;

import com.solralia.core.daccess.DataPoint;

public class FilterPoint {
	
	public FilterPoint() {}
	
	public FilterPoint(DataPoint dataPointIn, boolean filteredIn) {
		
		dataPoint = dataPointIn;
		filtered = filteredIn;		
	}
	
	private DataPoint dataPoint;
	private boolean filtered;
	
	public void setDataPoint(DataPoint dataPointIn) {
		
		dataPoint = dataPointIn;		
	}
	
	public DataPoint getDataPoint() {
		
		return dataPoint;		
	}
	
	public void setFiltered(boolean filteredIn) {
		
		filtered = filteredIn;		
	}
	
	public boolean isFiltered() {
		
		return filtered;		
	}

}
