package com.solralia.core;

import java.util.ArrayList;

/**
 * Collection of data member functions required by SDK clients to traverse PHM Projects.
 */
public interface ProjectTraversal
{
	/**
	 * Name and identifier describe the project. The other methods return its parts as lists for
	 * SDK clients.
	 */
	String getName();
	long getIdentifier();
	ArrayList<CorrelationModelTraversal> traverseEnabledCorrelationModels();
	ArrayList<ExpertNode> traverseDecisionNodes();
	ArrayList<String> getCorrelationModelsForDecisionExpert(String expertName);
	
	ArrayList<SignalInspector> traverseDegradationSignals();
	ArrayList<SignalInspector> traverseRULSignals();
	ArrayList<FaultDetector> traverseEnabledRULFaultDetectors();
	int getMaxDataBlockSize();
	ArrayList<DataSetInspector> traverseDataSets();
}
