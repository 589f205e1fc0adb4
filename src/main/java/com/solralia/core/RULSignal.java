/*
 * Signal whose label and display come from a linked PrognosticModel. toString and getName build
 * the label from the model's component and its string form. displayValue unwraps an RULDescriptor
 * into its RUL value and description.
 */
package com.solralia.core;

import com.solralia.utils.NameListener;

/**
 * RULSignals compute Remaining-Useful-Life (RUL) signals.
 */
public class RULSignal extends Signal implements NameListener
{
    private PrognosticModel myPrognosticModel;
    public final PrognosticModel getMyPrognosticModel()
    {
        return myPrognosticModel;
    }
    public final void setMyPrognosticModel(
            PrognosticModel myPrognosticModel)
    {
        this.myPrognosticModel = myPrognosticModel;
    }
 // ----------------------------------------
    
	public PrognosticModel getPrognosticModel() {
		return this.getMyPrognosticModel();
	}

	public void setPrognosticModel(PrognosticModel myPrognosticModel) {
		this.setMyPrognosticModel(myPrognosticModel);
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		if(this.getPrognosticModel() != null){
			// A model for component "pump" whose toString is "M" gives "pump_RUL.M", and a null
			// component gives "null_RUL.M"; with no model the label is just "_RUL".
			sb.append(this.getPrognosticModel().getAssociatedComponent()).append("_RUL.").append(this.getPrognosticModel().toString());
		}
		else{
			sb.append("_RUL");
		}
		return sb.toString();
	}

	@Override
	public String getName() {
		return this.toString();
	}
	
	@Override
	public void setTag(RTag tag)
	{
		super.setTag(tag);
		// Makes this signal the tag's parent after storing it; a null tag throws here after
		// super.setTag has already stored it.
		tag.setParent(this);
	}
	
	@Override
	public void displayValue(Object value)
	{
		// Any value that is not an RULDescriptor, including null, shows as NaN; the description is
		// pushed only when it is non-null and a display is attached.
		if(value instanceof RULDescriptor)
		{
			RULDescriptor r = (RULDescriptor)value;
			super.displayValue(r.getRUL());
			if(r.getDescription() != null && this.getSignalDisplay() != null)
			{
			    this.getSignalDisplay().displayDesc(r.getDescription());
			}
		}
		else
		{
			super.displayValue(Double.NaN);
		}
	}
}
