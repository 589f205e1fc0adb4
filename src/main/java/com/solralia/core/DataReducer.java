/*
 * Abstract plugin base for data reducers. A reducer holds a list of input signals, a target size
 * and a block size, and subclasses implement reduction passes that consume DataPoints. Subclasses
 * state how many passes they need, accept points through reduce with a pass index, bracket each
 * pass with startReduction and stopReduction, and return their output from getReducedDataPoints.
 * Creating a reducer by type name, and listing the known type names, is delegated to
 * CalibrationDataReducer.
 */
package com.solralia.core;

import com.solralia.core.daccess.DataPoint;
import com.solralia.licensing.LicensingException;
import com.solralia.project.model.CalibrationDataReducer;

import java.io.File;
import java.util.ArrayList;

public abstract class DataReducer extends Pluggable {

    public static final String PACKAGE = "plugin.dreducer";
    /**
     * Turns the package name into a relative directory under the working directory, for example
     * "./plugin/dreducer/" where the separator is '/'.
     */
    public static final String DIRECTORY = "."+File.separator+PACKAGE.replace('.', File.separatorChar)+File.separator;
    private int targetSize = 1000;
    private ArrayList<Signal> inputSignals = new ArrayList<Signal>();
    private transient int bSize = 10000;

    public final void setTargetSize(int targetSizeIn) {
        this.targetSize = targetSizeIn;
    }
    public final int getTargetSize() {
        return this.targetSize;
    }
    public final void setBlockSize(int blockSizeIn) {
        this.bSize = blockSizeIn;
    }
    public final int getBlockSize() {
        return this.bSize;
    }
    
    /**
     * Stores the caller's list itself, not a copy, so later changes the caller makes to that list
     * are seen by the reducer. This base version never throws. The declared exception lets
     * overrides reject a binding.
     */
    public void setInputSignals(ArrayList<Signal> inputSignalsIn) throws SignalBindingVerifyException {
        this.inputSignals = inputSignalsIn;
    }
    public final ArrayList<Signal> getInputSignals() {
        return this.inputSignals;
    }
    
    public abstract boolean isCompatibleInputType(Class<?> inputType);
    public abstract int getNumReductionPasses();
    public abstract void startReduction(int pass) throws DReducerException;
    public abstract void reduce(int pass, DataPoint dataPoint) throws DReducerException;
    public abstract void stopReduction(int pass) throws DReducerException;
    public abstract DataPoint[] getReducedDataPoints();
    
    /**
     * Which type names exist and how they are instantiated is decided entirely by
     * CalibrationDataReducer.
     */
    public static DataReducer newInstance(String typeName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, LicensingException {
        return CalibrationDataReducer.newInstance(typeName);
    }
    
    public static ArrayList<String> getTypeNames() {
        return CalibrationDataReducer.getTypeNames();
    }
}
