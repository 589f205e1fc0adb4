/*
 * Defines the base for plugin prognostic models, whose abstract hooks start and stop calibration
 * by pass number, feed calibrate with messages and turn a message into an RULDescriptor through
 * prognose. The model also holds its associated component name and two lists of degradation signal
 * names, one for calibration and one for monitoring. Public non-final wrappers delegate to final
 * my-prefixed accessors over that state. getDegradationSignalUnit resolves a signal's unit through
 * the enclosing Project.
 */
package com.solralia.core;

import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;

import java.io.File;
import java.util.ArrayList;

/**
 * A PrognosticModel controls a Prognostic Model.
 */
public abstract class PrognosticModel extends Pluggable
{
	public static final String FAILURE_USAGE_MSG = "FAILURE_USAGE_MSG";
	public static final String CURR_DATA_SET_MSG = "DATASET_MSG";
	public static final String TIME_MSG = "TIME";
	

	public static final String PACKAGE = "plugin.progmodel";
	/**
	 * On a system whose separator is '/', DIRECTORY is "./plugin/progmodel/".
	 */
	public static final String DIRECTORY = "."+File.separator+PACKAGE.replace('.', File.separatorChar)+File.separator;

    /**
     * Starts as an empty list, not null; the setter stores the caller's list itself, so a null
     * passed in replaces it and later changes by the caller show through here.
     */
    private ArrayList<String> myCalibrationDegradationSignals = new ArrayList<String>();
    public final void setMyCalibrationDegradationSignals(ArrayList<String> sigs)
    {
        this.myCalibrationDegradationSignals = sigs;
    }
    public final ArrayList<String> getMyCalibrationDegradationSignals()
    {
        return this.myCalibrationDegradationSignals;
    }

    private ArrayList<String> myMonitoringDegradationSignals = new ArrayList<String>();
    public final void setMyMonitoringDegradationSignals(ArrayList<String> sigs)
    {
        this.myMonitoringDegradationSignals = sigs;
    }    
    public final ArrayList<String> getMyMonitoringDegradationSignals()
    {
    	return this.myMonitoringDegradationSignals;
    }
    
    private java.lang.String myComponent;
    public final void setMyComponent(java.lang.String comp)
    {
        this.myComponent = comp;
    }    
    public final java.lang.String getMyComponent()
    {
        return this.myComponent;
    }
    
    public abstract java.lang.String getUsageSignal();
    
    public abstract int getNumCalibrationPasses();
    
	public abstract void startCalibration(int pass) throws CalibrationException;
	
	public abstract void calibrate(ReadOnlyMessage msg) throws CalibrationException;

	public abstract void stopCalibration(int pass) throws CalibrationException;

	public abstract boolean isCalibrated();
	
	public abstract void invalidateCalibration();
	
	public abstract RULDescriptor prognose(ReadOnlyMessage msg);

	public abstract boolean isCompatibleInputType(Class<?> type);

	public abstract void restart();

	/**
	 * These wrappers can be overridden, while the stored values stay reachable through the final
	 * my-prefixed methods.
	 */
	public void setAssociatedComponent(java.lang.String component)
	{
		setMyComponent(component);
	}
	
	public java.lang.String getAssociatedComponent(){
		return getMyComponent();
	}

	public void setCalibrationDegradationSignals(ArrayList<String> sigs)
	{
		setMyCalibrationDegradationSignals(sigs);
	}
	
	public ArrayList<String> getCalibrationDegradationSignals()
	{
		return getMyCalibrationDegradationSignals();
	}

	public void setMonitoringDegradationSignals(ArrayList<String> sigs)
	{
		setMyMonitoringDegradationSignals(sigs);
	}
	
	public ArrayList<String> getMonitoringDegradationSignals()
	{
	    return getMyMonitoringDegradationSignals();
	}

	/**
	 * Finds the nearest Project parent through UserToolkit.getParent and asks its degradation
	 * signal manager for the named signal; an unknown name yields the empty string rather than
	 * null.
	 */
	public final java.lang.String getDegradationSignalUnit(java.lang.String degSigName) 
	{
		Project mdl = UserToolkit.getParent(Project.class, this);
		DegradationSignal degSig =  mdl.getDegSignalManager().getElement(degSigName);
		if(degSig != null){
			return degSig.getUnit();
		}
		else{
			return "";
		}
	}
}
