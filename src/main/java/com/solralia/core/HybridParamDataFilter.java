/*
 * Contract for filters with two input sets: unbound signals and bound signals tied to named
 * parameters, each type-checked before binding, which may be rejected with an exception.
 */
package com.solralia.core;

import java.util.ArrayList;

public interface HybridParamDataFilter {
	public void setUnboundInputSignals(ArrayList<Signal> signals) throws SignalBindingVerifyException;
	public ArrayList<Signal> getUnboundInputSignals();
	public void setBoundInputSignals(ArrayList<Signal> signals) throws SignalBindingVerifyException;
	public ArrayList<Signal> getBoundInputSignals();
	public boolean isCompatibleUnboundInputType(Class<?> inputType);
	public ArrayList<String> getBoundInputParamNames();
	/**
	 * Bound inputs are checked per parameter name, so each may accept different types.
	 */
	public boolean isCompatibleBoundInputType(Class<?> inputType, String paramName);
}
