package com.solralia.core;

import com.solralia.core.daccess.DataPoint;

import java.io.File;
import java.util.ArrayList;

/**
 * This is the generic abstraction of <code>PhaseDeterminer</code> plugins used by the system
 * to identify various phases possible for the current application under observation.
 *
 */
public abstract class PhaseDeterminer extends Pluggable {

    /**
     * Starts empty. The setter keeps the caller's list, and subclasses may override it to reject a
     * binding.
     */
    private ArrayList<Signal> inputSignals = new ArrayList<>();

    /**
     * Sets the input signals, which are required by the phase determiner models.
     * @param inputSignalsIn the list of signals to be set as input.
     * @throws SignalBindingVerifyException
     */
    public void setInputSignals(ArrayList<Signal> inputSignalsIn) throws SignalBindingVerifyException {
        inputSignals = inputSignalsIn;
    }

    /**
     * Returns the list of signals under question.
     * @return the input signals.
     */
    public final ArrayList<Signal> getInputSignals() {
        return inputSignals;
    }

    /**
     * Returns the list of possible phases.
     * @return the possible phases.
     */
    public abstract ArrayList<String> getPhaseNames();

    /**
     * Returns the input parameter names.
     * @return the input parameter names.
     */
    public abstract ArrayList<String> getInputParamNames();

    /**
     * Determines whether the given class type is compatible with the model's parameter type.
     * @param type the class type for which compatibility needs to be tested.
     * @param paramName the parameter name.
     * @return a boolean indicating the compatibility.
     */
    public abstract boolean isCompatibleInputType(Class<?> type, String paramName);

    /**
     * Processes the datapoint and returns the phase type of the point.
     * @param dp the datapoint on which phase determination is performed.
     * @return the object of <code>Phase</code> of the datapoint.
     * @throws PhaseDetException
     */
    public abstract MState determine(DataPoint dp) throws PhaseDetException ;

    /**
     * Counts must match exactly. The i-th signal is bound to the i-th name from getInputParamNames
     * and must not be null.
     */
    @Override
    public void verify() throws VerifyException {
        // Checks from the superclass run first, so their failure is reported before any binding
        // error.
        super.verify();
        //check whether all the model's parameters have been mapped to signals
        //and if not throw an exception
        ArrayList<String> params = getInputParamNames();
        ArrayList<Signal> sigs = getInputSignals();
        // A null list from either side fails verification here, before any size is read.
        if(params == null || sigs == null){
            throw new SignalBindingVerifyException(this, "Input Param and/or Input Signal list is empty");
        }
        if(params.size() != sigs.size()){
            throw new SignalBindingVerifyException(this, "Mapping not specified for all input parameters");
        }
        for(int indx = 0; indx < params.size(); indx++){
            if(sigs.get(indx) == null){
                throw new SignalBindingVerifyException(this, "Mapping not specified for input parameter : " + params.get(indx));
            }
        }
    }
    /**
     * Default package of this implementation type. PREFIX to fully qualified
     * class names.
     */
    public static final String PACKAGE = "plugin.phasedet";
    /**
     * The virtual directory which is equivalent to the package PACKAGE.
     */
    public static final String DIRECTORY = "." + File.separator + PACKAGE.replace('.', File.separatorChar) + File.separator;
}
