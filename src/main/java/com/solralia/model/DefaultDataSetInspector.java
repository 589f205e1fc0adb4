/*
 * Records a data set's name, whether it is online and whether it comes from the calibration store.
 * One constructor reads these from a data set object via instanceof checks; the other takes a name
 * and online flag and infers the calibration-store flag from name prefixes.
 */
package com.solralia.model;

import com.solralia.core.DataSetInspector;
import com.solralia.datastore.CalibrationObsDataSet;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OnlineDataSet;

public class DefaultDataSetInspector implements DataSetInspector {
	
	String dset = null;
	boolean online = false;
	boolean  calibDataStoreDSet = false;

	public DefaultDataSetInspector(DataSet<?> dsetIn) {

		if (dsetIn == null) {
			throw new IllegalArgumentException("Null data set");
		}

		dset = dsetIn.getName();
		online = dsetIn instanceof OnlineDataSet;
		calibDataStoreDSet = dsetIn instanceof CalibrationObsDataSet;
	}	
	
	/**
	 * Null, empty or all-blank names are rejected.
	 */
	public DefaultDataSetInspector(String name, boolean on) {
		if(name == null || name.trim().isEmpty()) {
			throw new IllegalArgumentException("Empty data set");
		}
		dset = name;
		online = on;
		
		if(name != null) {
			// Names starting with any of these four prefixes count as calibration-store data sets;
			// all others do not.
			calibDataStoreDSet = name.startsWith("Bad_Calibration_") || 
			name.startsWith("Last_Calibration_") ||
			name.startsWith("Reduced_Calibration_") || 
			name.startsWith("Filtered_");
		}
	}
	
	@Override
	public String getName() {
		return this.dset;
	}

	@Override
	public boolean isOnline() {
		return this.online ;
	}


	@Override
	public boolean isCalibrationStoreObsDataSet() {
		return this.calibDataStoreDSet;
	}

}
