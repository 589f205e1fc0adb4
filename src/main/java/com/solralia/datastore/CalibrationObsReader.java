package com.solralia.datastore;

import com.solralia.core.daccess.OfflineDataReader;

/**
                 * Base class for all calibration observation readers to be used
                 * under {@link CalibrationObsDataSet}.
                 */
	
public abstract class CalibrationObsReader extends OfflineDataReader 
{

}
