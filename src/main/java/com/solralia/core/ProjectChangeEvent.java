/*
 * Carries only the source object of a project change to listeners.
 */
package com.solralia.core;

import java.util.EventObject;

public class ProjectChangeEvent extends EventObject
{

	public ProjectChangeEvent(Object source)
	{
		super(source);
	}
	
}
