/*
 * View of a signal used in project traversal, giving its name, data type and one SIGNAL_TYPE
 * category.
 */
package com.solralia.core;

/**
 * Component inspected during PHM project traversals.
 */
public interface SignalInspector
{
	public enum SIGNAL_TYPE
	{
		OBS,
		PRED,
		RES,
		OBS_DEG,
		PRED_DEG,
		RES_DEG,
		ELAPSED_TIME,
        FAULT_DEG,
        RUL,
        UNDEF
	};

	java.lang.String getName();
	
	Class<?> getDataType();

	SIGNAL_TYPE getType();
}
