/*
 * Callback receiving a ProjectChangeEvent through its single projectChanged method.
 */
package com.solralia.core;

public interface ProjectChangeListener
{
	void projectChanged(ProjectChangeEvent event);
}
