package com.solralia.core;

import java.util.ArrayList;

/**
 * This is a visitor pattern which allows the traversal of homogeneous entities
 * in composites (phase).
 */
public interface PhaseTraversal {

    /**
     * Get phase name
     *
     * @return name of the phase
     */
    public String getName();

    /**
     * Helps to traverse observed signals.
     *
     * @return list of signal inspectors.
     */
    public ArrayList<SignalInspector> traverseObservedSignals();

    /**
     * Helps to traverse Predicted signals.
     *
     * @return list of signal inspectors.
     */
    public ArrayList<SignalInspector> traversePredictedSignals();

    /**
     * Helps to traverse residual signals.
     *
     * @return list of signal inspectors.
     */
    public ArrayList<SignalInspector> traverseResidualSignals();

    /**
     * Helps to traverse enabled fault detectors.
     *
     * @return list of fault detectors.
     */
    public ArrayList<FaultDetector> traverseEnabledFaultDetectors();

    /**
     * Helps to traverse enabled input filter chain of dynamic data filters.
     *
     * @return list of dynamic data filters.
     */
    public ArrayList<DynamicDataFilter> traverseEnabledDynamicDataFilters();
}
