package com.solralia.model;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.DataSetInspector;
import com.solralia.core.DecisionExpert;
import com.solralia.core.ExpertNode;
import com.solralia.core.FaultDetector;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.RULSignal;
import com.solralia.core.SignalInspector;
import com.solralia.core.UserToolkit;
import com.solralia.datastore.CalibrationStoreObsReader;
import com.solralia.project.bnet.BNode;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;

import java.util.ArrayList;

/**
 * DefaultProjectTraversal is the default implementation of the 
 * {@link com.solralia.core.ProjectTraversal ProjectTraversal} interface. This class 
 * is responsible for traversing a {@link com.solralia.project.model.Project Project}
 * at the uppermost level.
 * Traversal functions include methods that are used to inspect all enabled 
 * {@link com.solralia.project.model.CorrelationModel CorrelationModel} classes,
 * {@link com.solralia.project.utils.DegradationSignal DegradationSignal} classes,
 * RUL signals and fault detectors of the prognostic models,
 * and all {@link com.solralia.project.daccess.DataSet DataSet} classes.
 */
public class DefaultProjectTraversal implements ProjectTraversal 
{

	/**
	 * Underlying project being traversed.
	 */
	private transient Project project = null;
	
	/**
	 * Creates a default project traversal class for the given project element.
	 * 
	 * @param proj input project for traversal operations.
	 */
	public DefaultProjectTraversal(Project proj)
	{
		// Rejecting null here lets every other method dereference the project without a check.
		if(proj == null)
			throw new IllegalArgumentException("null project reference!!");
		project = proj;
	}

	public String getName() 
	{
		return project.getName();
	}
	
	
	public ArrayList<CorrelationModelTraversal> traverseEnabledCorrelationModels() 
	{
		ArrayList<CorrelationModelTraversal> cmTraversals = new ArrayList<CorrelationModelTraversal>();
		for(CorrelationModel cm : project.getCorrModelManager().getElements() )
		{
			// A correlation model with no enabled phases is left out; the fallback in
			// getCorrelationModelsForDecisionExpert uses the same rule.
			if(cm.getPhaseManager().getEnabledPhases().size() > 0)
				cmTraversals.add(new DefaultCorrelationModelTraversal(cm));
		}
		return cmTraversals;
	}


	public ArrayList<ExpertNode> traverseDecisionNodes() 
	{
		ArrayList<ExpertNode> expertNodes = new ArrayList<ExpertNode>();
		for(DecisionExpert expert : project.getDecisionExpertManager().getElements())
		{
			// Nodes from all experts are concatenated in manager order, and duplicates are kept.
			expertNodes.addAll(expert.getExpertNodes());
		}
		return expertNodes;
	}

	public ArrayList<SignalInspector> traverseDegradationSignals() 
	{
		ArrayList<SignalInspector> sigs= new ArrayList<SignalInspector>();
		for(DegradationSignal sig : project.getDegSignalManager().getElements())
		{
			sigs.add(new DefaultSignalInspector(sig));
		}
		return sigs;
	}

	public ArrayList<SignalInspector> traverseRULSignals() 
	{
		ArrayList<SignalInspector> sigs= new ArrayList<SignalInspector>();
		for(RULSignal sig : project.getProgModelManager().getRULSigManager().getElements())
		{
			sigs.add(new DefaultSignalInspector(sig));
		}
		return sigs;
	}

	public ArrayList<FaultDetector> traverseEnabledRULFaultDetectors() 
	{
		return project.getProgModelManager().getFaultDetManager().getEnabledFaultDets();
	}
	
	public int getMaxDataBlockSize() 
	{
		return project.getProjectSettings().getMaxNumDataBlockPoints();
	}

	public ArrayList<DataSetInspector> traverseDataSets() 
	{
		ArrayList<DataSetInspector> dsets = new ArrayList<DataSetInspector>();
		// The order is offline data sets, then online ones, then four calibration-store data sets
		// per enabled phase. For example, two enabled phases add eight entries after the offline
		// and online sets.
		for(DataSet< ? > n : project.getOfflineDataSetManager().getElements())
			dsets.add(new DefaultDataSetInspector(n));
		for(DataSet< ? > n : project.getOnlineDataSetManager().getElements())
			dsets.add(new DefaultDataSetInspector(n));
		
		for(CorrelationModel cm : project.getCorrModelManager().getElements())
		{
			for(Phase p : cm.getPhaseManager().getEnabledPhases())
			{
				// Each enabled phase contributes its LAST, GOOD, REDUCE and BAD data sets, in that
				// order, built from data set names.
				dsets.add(new DefaultDataSetInspector(p.getCalibStoreObsDataSetName(CalibrationStoreObsReader.ObsType.LAST),false));
				dsets.add(new DefaultDataSetInspector(p.getCalibStoreObsDataSetName(CalibrationStoreObsReader.ObsType.GOOD), false));
				dsets.add(new DefaultDataSetInspector(p.getCalibStoreObsDataSetName(CalibrationStoreObsReader.ObsType.REDUCE), false));
				dsets.add(new DefaultDataSetInspector(p.getCalibStoreObsDataSetName(CalibrationStoreObsReader.ObsType.BAD), false));
			}
		}
		
		return dsets;
	}
	
	public long getIdentifier()
	{
		return project.getIdentifier();
	}

	public ArrayList<String> getCorrelationModelsForDecisionExpert(String decisionNode) 
	{
		ArrayList<String> corrModels = new ArrayList<String>();
		ExpertNode expertForCorrModel = null;
		//STEP1: First get the expert node object for the decision node string
		for(DecisionExpert expert : project.getDecisionExpertManager().getElements())
		{
			// The break leaves only this inner loop. The first match within an expert is kept, but
			// a match in a later expert replaces it.
			for(ExpertNode node : expert.getExpertNodes())
			{
				if(node.getName().equals(decisionNode))
				{
					expertForCorrModel = node;
					break;
				}
			}
		}
		// An unknown name is rejected rather than yielding an empty list.
		if(expertForCorrModel == null)
		{
			throw new IllegalArgumentException("Invalid decision node type");
		}
		else
		{
			//STEP2: If decision node, collect all correlation models associated with the
			//child fault nodes.
			if(expertForCorrModel instanceof DecisionNode)
			{
				// The leaf fault nodes give their parent correlation models, named once each in
				// first-seen order. A fault whose element has no parent correlation model is
				// skipped.
				ArrayList<FaultNode> leaves = new ArrayList<FaultNode>();
				getFaultNodes((DecisionNode)expertForCorrModel, leaves);
				CorrelationModel mdl = null;
				for(FaultNode fn : leaves )
				{
					mdl = UserToolkit.getParent(CorrelationModel.class, fn.getAssocElement());
					if(mdl != null && !corrModels.contains(mdl.getName()))
					{
						corrModels.add(mdl.getName());
					}
				}
			}
			else
			{
				//Otherwise, all enabled correlation models.
				for(CorrelationModel mdl : project.getCorrModelManager().getElements() )
				{
					// Any other expert node maps to every correlation model with at least one
					// enabled phase.
					if(mdl.getPhaseManager().getEnabledPhases().size() > 0)
						corrModels.add(mdl.getName());
				}
			}
		}
		return corrModels;
	}
	
	/**
	 * Method to recursively get all fault nodes from a given decision node class.
	 * Once the fault nodes are collected, fault nodes can be queried to get correlation
	 * model information.
	 * 
	 * @param nd input decision node for getting children fault nodes
	 * @param nodes list of all fault nodes.
	 */
	private void getFaultNodes(DecisionNode nd, ArrayList<FaultNode> nodes)
	{
		// Every child must be a FaultNode or a DecisionNode, or the cast throws
		// ClassCastException. Leaves are appended depth-first in child order.
		for(BNode<?> n : nd.getChildNodes())
		{
			if(n instanceof FaultNode)
				nodes.add((FaultNode)n);
			else
				getFaultNodes((DecisionNode)n, nodes);
		}
	}
	
}
