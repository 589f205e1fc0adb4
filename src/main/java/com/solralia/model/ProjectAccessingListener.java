package com.solralia.model;

import com.solralia.project.model.Project;

/**
 * Receives project open, close and change events. Every method may throw, and the notifying code
 * has to handle it.
 */
public interface ProjectAccessingListener {

    /**
     * Notifies the listener that a project has been opened
     * @param model
     * @throws Exception 
     */
    public void projectOpened(Project model) throws Exception;

    /**
     * Notifies the listener that a project has been closed
     * @param model
     * @throws Exception 
     */
    public void projectClosed(Project model) throws Exception;
    
    
    /**
     * Notifies the listener that a project model has been changed
     * @param model
     * @throws Exception 
     */
    public void projectChanged(Object model) throws Exception;
}
