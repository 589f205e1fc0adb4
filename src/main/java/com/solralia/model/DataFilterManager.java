/*
 * Holds data filters of one type under a Manager, optionally attached to a parent object, and
 * shows itself as "Data Filters" in text.
 */
package com.solralia.model;

import com.solralia.core.DataFilter;
import com.solralia.project.utils.Manager;

import java.util.ArrayList;

public class DataFilterManager <E extends DataFilter> extends Manager<E>{

	public DataFilterManager() {
		super();
	}

	public DataFilterManager(Object parentIn) {
		super(parentIn);
	}
	
	@Override
	public String toString() {
		return "Data Filters";
	}
	
	public ArrayList<E> getEnabledFilters(){
		return new ArrayList<E>();
	}
}
