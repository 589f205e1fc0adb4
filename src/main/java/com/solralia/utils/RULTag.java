/*
 * Supplies a fallback unit for an RTag left blank or set to the elapsed-time OTHER name, taken
 * from the usage signal of the enclosing RULSignal's prognostic model in the enclosing Project.
 */
package com.solralia.utils;

import com.solralia.core.PrognosticModel;
import com.solralia.core.RTag;
import com.solralia.core.RULSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;

public class RULTag extends RTag {
	
	public RULTag(){
		
	}
	
	public RULTag(PrognosticModel pm){
	}
    
    
    @Override
    public String getUnit(){
    	String u = super.getUnit();
    	
    	// Only a null, empty or OTHER unit starts the lookup; any other unit is returned
    	// unchanged.
    	if(UserToolkit.isNullOrEmpty(u) || ElapsedTimeSignal.ELAPSED_TIME_UNITS.OTHER.name.equalsIgnoreCase(u)){
    		// Replace with default ElapsedTime unit
    		RULSignal rulSignal = UserToolkit.getParent(RULSignal.class, this);
    		if(rulSignal != null){
    			PrognosticModel progModel = rulSignal.getPrognosticModel();
    			if(progModel != null){
    				
    				// The replacement should be based on the type of the usage signal
    				String usig = progModel.getUsageSignal();
    				Project proj = UserToolkit.getParent(Project.class, this);
    				if(proj != null){
    				    // The usage signal name keys this lookup; an elapsed-time signal gives its
    				    // own unit, a composite gives its first signal's tag unit, and a fault
    				    // detector gives Fault.
    				    DegradationSignal degSig = proj.getDegSignalManager().getElement(usig);
    				    if(degSig instanceof ElapsedTimeSignal){
	    				    ElapsedTimeSignal es = (ElapsedTimeSignal) degSig;
	    					return es.getUnit();
    				    } else if(degSig instanceof CompositeSignal){
    						RTag tag = ((Signal) ((CompositeSignal) degSig).getSignals().get(0)).getTag();
    						return tag.getUnit();
    				    } else if(degSig instanceof CompositeFaultDetector){
    				    	return "Fault";
    				    }
	    				    				    
    				}
    				
    			}
    		}

    		// Reached when no parent signal, model, project or matching signal type is found.
    		return "";	
    	}
    	return u;
		
    }
}
