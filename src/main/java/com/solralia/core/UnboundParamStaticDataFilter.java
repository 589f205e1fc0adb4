/*
 * Static data filter whose input signals are set by the caller; the setter stores the given list
 * itself, and the final getter returns that same list.
 */
package com.solralia.core;

import java.util.ArrayList;

public abstract class UnboundParamStaticDataFilter extends StaticDataFilter implements UnboundParamDataFilter
{
	private ArrayList<Signal> inputSignals = new ArrayList<Signal>();
	
	@Override
	public void setInputSignals(ArrayList<Signal> inputSignalsIn) throws SignalBindingVerifyException
	{
		this.inputSignals = inputSignalsIn;
	}

	@Override
	public final ArrayList<Signal> getInputSignals()
	{
		return this.inputSignals;
	}
	
	public abstract boolean isCompatibleInputType(Class<?> cls);	
}
