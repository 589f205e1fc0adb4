/*
 * Signal labelled after its predictive model with an "_R" suffix, whose displayValue shows
 * nothing.
 */
package com.solralia.core;

/**
 * Residual signal of a predictive model.
 */
public class ResidualSignal extends Signal
{

	private PredictiveModel predictiveModel;

	public void setPredictiveModel(PredictiveModel predictiveModelIn)
	{
		predictiveModel = predictiveModelIn;
		
	}

	public PredictiveModel getPredictiveModel()
	{
		return predictiveModel;
	}

	public String toString() 
	{
				
		String strg = super.toString();
		// With model "PM" and tag string "T" this yields "PM.T_R", and with no model "T_R"; with
		// no tag and no model it is "null_R".
		return (getPredictiveModel() != null ? getPredictiveModel() + "." + strg : strg) + "_R";
	}

	@Override
	public void displayValue(Object value) {
		
	}
}
