/*
 * Keeps a list of Project models together with a version string, through a no-argument constructor
 * and getter and setter pairs. The two-argument constructor adds its model only when it is
 * non-null, so a null model leaves the list empty.
 */
package com.solralia.project;

import com.solralia.project.model.Project;

import java.util.ArrayList;

/**
 * Library to store multiple models and a version for serialization
 */
public class ProjectLibrary {

    private String version = "";
    private ArrayList<Project> models = new ArrayList<Project>();   
    
    public ProjectLibrary() {        
    }

    public ProjectLibrary(Project mdl, String ver) {               
        if (mdl != null) {            
            models.add(mdl);
        }
        version = ver;
    }

    public String getVersion() {
        return version;
    }
    
    public void setVersion(String ver) {
        version = ver;
    }

    public void setModels(ArrayList<Project> mdls) {
        models = mdls;
    }

    public ArrayList<Project> getModels() {
        return models;
    }          
   
}
