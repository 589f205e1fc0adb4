/*
 * Base for signals bound to an RTag, where the tag supplies the name, string form and encoding,
 * and an optional SignalDisplay receives formatted values and states. setTag clears the cached
 * formatter, so displayValue rebuilds it for the new tag's encoding. setSignalDisplay can also
 * keep the old and new displays' signal lists in step. The tree node is created once and reused,
 * with its children cleared on each call.
 */
package com.solralia.core;

import com.solralia.project.gui.SignalDisplay;
import com.solralia.project.gui.StateDisplay;
import com.solralia.utils.NameListener;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * The Signal class is the base class for all signal classes.
 */
public abstract class Signal extends ProjectProcessingHandler
    implements Namable, Parentable, Comparable<Signal>, Treeable
{
	private NameListener nameListener = null;
	public void setNameListener(NameListener nameListenerIn)
	{
		nameListener = nameListenerIn;
	}
	public NameListener getNameListener()
	{
		return nameListener;
	}
	
	@Override
	public void setParent(Object parentIn) {
		parent = parentIn;	
	}
	@Override
	public Object getParent() {
		return parent;
	}

    private Object parent;
	/**
	 * Transient, so it is not serialized; getMutableTreeNode rebuilds it lazily.
	 */
	private transient DefaultMutableTreeNode currTNode;
	
	public Signal()
	{
		super();
	}


	private RTag tag = null;

	public void setTag(RTag tagIn)
	{
		tag = tagIn;
		// Dropping the cached formatter forces displayValue to rebuild it from the new tag's
		// encoding.
		encFormatter = null;
	}

	public RTag getTag() {
		return tag;
	}

	private boolean plotRangeLimits = false;
	
	public void setPlotRangeLimits(boolean p) {
		plotRangeLimits = p;
	}
	
	public boolean isPlotRangeLimits() {
		return plotRangeLimits;
	}
	
	
	private SignalDisplay signalDisplay = null;	
	
	public void setSignalDisplay(SignalDisplay signalDisplayIn)
	{
		setSignalDisplay(signalDisplayIn, false);
	}
	
	public void setSignalDisplay(SignalDisplay signalDisplayIn, boolean unresolved)
	{
		// With unresolved false only the field is set and both displays' lists stay untouched;
		// true also moves this signal from the old display's list to the new one's.
		if(unresolved == false)
		{
			signalDisplay = signalDisplayIn;
		}
		else
		{
			ArrayList<Signal> rSignals;
			
			// 1. Remove itself from current display if it already has a signal display 
			if(signalDisplay != null)
			{
				rSignals = signalDisplay.getSignals();
				if(rSignals != null)
				{
					rSignals.remove(this);
					signalDisplay.setSignals(rSignals);					
				}
			}
			// 2. Add to new display.
			if(signalDisplayIn != null)
			{
				rSignals = signalDisplayIn.getSignals();
				if(rSignals == null) 
					rSignals = new ArrayList<Signal>();
				// Adding does not check for duplicates, so moving to a display whose list already
				// holds this signal lists it twice.
				rSignals.add(this);
				signalDisplayIn.setSignals(rSignals);
			}
			signalDisplay = signalDisplayIn;
		}
	}	
	public SignalDisplay getSignalDisplay()
	{
		return signalDisplay;
	}


	/**
	 * Ignored; getName derives the name instead.
	 */
	@Override
	public void setName(String nameIn) 
	{
	}

	@Override
	public String getName()
	{
		// The name listener is consulted only while a tag is set, so with no tag the name is null
		// even if a listener exists.
		if(nameListener != null && tag != null)
		{
			return nameListener.getName();
		}
		else if(tag != null)
		{
			return tag.getName();
		}
		return null;
	}

	public String toString()
	{
		return tag != null ? tag.toString() : null;
	}
	
	
	@Override
	public int compareTo(Signal sig)
	{
		// Orders by toString; a signal with no tag has a null string, which makes this throw
		// NullPointerException.
		return this.toString().compareTo(sig.toString());
	}


	@Override
	public MutableTreeNode getMutableTreeNode() 
	{
		// Reuses one node per signal; clearing old children keeps repeated calls from stacking
		// duplicate subtrees added by overrides.
		if(currTNode == null)
		{
			currTNode = new DefaultMutableTreeNode(this);
		}
		else
		{
			currTNode.removeAllChildren();
		}
		
		return currTNode;
	}
	
	private transient EncodingFormatter encFormatter = null;
	
	public void displayValue(Object value) 
	{
		// Nothing is shown unless both a display and a tag are set.
		if(signalDisplay != null && tag != null)
		{
			// Only update formatter if we don't know what it is 
			if(encFormatter == null)
			{
				try
				{
					// The formatter is chosen once, from the tag's encoding. If that fails, a
					// Number data type falls back to "NUMBER" and a Date type to "DATE". Any other
					// type leaves it null, so the value is shown as plain text.
					encFormatter = EncodingFormatter.newInstance(tag.getEncoding());
				}
				catch(Throwable t)
				{
					// See if we can determine how to format data.
					if(Number.class.isAssignableFrom(this.getTag().getDataType())){
						try
						{
							encFormatter = EncodingFormatter.newInstance("NUMBER");
						}
						catch(Throwable e)
						{
							// Do nothing
						}
					}
					else if(Date.class.isAssignableFrom(this.getTag().getDataType())){
						try
						{
							encFormatter = EncodingFormatter.newInstance("DATE");
						}
						catch(Throwable e)
						{
							// Do nothing					
						}
					}	
				}
			}

			// If no formatter exists or formatting throws, the raw value is shown through string
			// concatenation, so null displays as "null".
			boolean notFormatted = true;
			if(encFormatter != null)
			{
				try
				{
					signalDisplay.displayValue(encFormatter.format(value));
					notFormatted = false;
				}
				catch(Throwable t)
				{
					// cannot use formatter, 
					notFormatted = true;
				}
			}
			if(notFormatted)
			{
				signalDisplay.displayValue(""+value);
			}
		}
	}

	public void displayState(StateDisplay.State state)
	{
	    if(signalDisplay != null) 
	    {
	        signalDisplay.displayState(state);
	    }
	}
}
