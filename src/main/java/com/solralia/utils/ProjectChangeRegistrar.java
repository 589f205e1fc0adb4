/*
 * Holds ProjectChangeListener objects through the inherited Registrar methods, which skip
 * duplicates.
 */
package com.solralia.utils;

import com.solralia.core.ProjectChangeListener;

public class ProjectChangeRegistrar  extends Registrar<ProjectChangeListener>{

}
