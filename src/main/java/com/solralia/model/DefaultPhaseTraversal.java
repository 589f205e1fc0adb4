package com.solralia.model;

import com.solralia.core.DynamicDataFilter;
import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.SignalInspector;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;

import java.util.ArrayList;

/**
 * DefaultPhaseTraversal provides basic traversal functionality at the 
 * {@link com.solralia.project.model.Phase Phase} level. This class is responsible for 
 * traversing the observed, predicted and residual signals, the enabled fault
 * detectors and the enabled dynamic data filters of a
 * {@link com.solralia.project.model.Phase Phase}.
 */
public class DefaultPhaseTraversal implements PhaseTraversal 
{

	
	/**
	 * Underlying phase that is being traversed.
	 */
	private transient Phase p = null;
	
	/**
	 * Creates a default phase traversal class for the given phase element.
	 * 
	 * @param pIn input phase for traversal operations.
	 */
	public DefaultPhaseTraversal(Phase pIn)
	{
		// Rejecting null here lets every other method dereference the phase without a check.
		if(pIn == null)
			throw new IllegalArgumentException("null phase reference");
		p = pIn;
	}

	public String getName() 
	{
		return p.getName();
	}
	
	public ArrayList<SignalInspector> traverseObservedSignals() 
	{
		ArrayList<SignalInspector> sigs= new ArrayList<SignalInspector>();
		// Observed signals come from the parent correlation model, not the phase, so every phase
		// of one model returns the same set of signals.
		CorrelationModel cm = UserToolkit.getParent(CorrelationModel.class, p);
		for(ObservedSignal sig : cm.getObsSignalManager().getElements())
		{
			sigs.add(new DefaultSignalInspector(sig));
		}
		return sigs;
	}

	public ArrayList<SignalInspector> traversePredictedSignals() 
	{
		ArrayList<SignalInspector> sigs= new ArrayList<SignalInspector>();
		// Predicted and residual signals follow the prediction manager's order lists, and each
		// call builds a new list of new inspectors.
		for(PredictedSignal sig : p.getPredModelManager().getPredSignalOrder())
		{
			sigs.add(new DefaultSignalInspector(sig));
		}
		return sigs;
	}

	public ArrayList<SignalInspector> traverseResidualSignals() 
	{
		ArrayList<SignalInspector> sigs= new ArrayList<SignalInspector>();
		for(ResidualSignal sig : p.getPredModelManager().getResSignalOrder())
		{
			sigs.add(new DefaultSignalInspector(sig));
		}
		return sigs;
	}

	public ArrayList<FaultDetector> traverseEnabledFaultDetectors() 
	{
		return p.getFaultDetManager().getEnabledFaultDets();
	}
	
	public ArrayList<DynamicDataFilter> traverseEnabledDynamicDataFilters() 
	{
		return p.getDynamicDataFilterManager().getEnabledFilters();
	}

	
	
}
