package com.solralia.core.datastore;

import com.solralia.core.ProjectTraversal;

import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.List;

/**
 * Interface for storing and retrieving project files.  
 */
public interface ProjectStore {

    /**
     * Get list of stored project names.
     */
    public List<String> getStoredProjects() throws DStoreException;

    /**
     * Download a project file.
     * @param strProject Name of project to download
     * @param strmOut Piped output stream used to download project data
     */
    public void downloadProject(String strProject, PipedOutputStream strmOut) throws DStoreException;

    /** 
     * Upload a project file using the input stream.  Returns the new project identifier.  
     * @param projectData Project traversal with project data
     * @param strmIn Input stream used to upload project
     */
    public long uploadProject(ProjectTraversal projectData, InputStream strmIn) throws DStoreException;

    /**
     * Removes a stored project.
     */
    public void removeProject(String strProject) throws DStoreException;

}
