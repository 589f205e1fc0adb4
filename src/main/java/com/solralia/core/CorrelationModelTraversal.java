/*
 * Read-only view of a correlation model: its name, phase determiner and the list of enabled phases
 * to traverse.
 */
package com.solralia.core;

import java.util.ArrayList;

public interface CorrelationModelTraversal{
    String getName();
    PhaseDeterminer getPhaseDeterminer();
    ArrayList<PhaseTraversal> traverseEnabledPhases();
}
