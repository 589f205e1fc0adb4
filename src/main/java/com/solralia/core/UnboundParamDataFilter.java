package com.solralia.core;

import java.util.ArrayList;

/**
 * Data filters implementing this interface let the caller set which signal(s) are bound
 * to the implementation, instead of having a fixed set of inputs.
 */
public interface UnboundParamDataFilter
{
	/**
	 * The implementations here store the list as given, without checking isCompatibleInputType.
	 */
	public void setInputSignals(ArrayList<Signal> signals) throws SignalBindingVerifyException;
	public boolean isCompatibleInputType(Class<?> cls);
}
