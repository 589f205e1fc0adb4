/*
 * A static data filter editor watches project change events and either closes itself or reloads
 * its element when a related correlation model manager or filter manager changes. Events from
 * other sources are ignored, and projectOpened and projectClosed have empty bodies.
 */
package com.solralia.gui;

import com.solralia.core.StaticDataFilter;
import com.solralia.core.UserToolkit;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.StaticDataFilterManager;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.Project;

public class StaticDataFilterEditorPanel extends DataFilterEditorPanel<StaticDataFilter> implements ProjectAccessingListener {

    public StaticDataFilterEditorPanel(DesignWindow designWinIn) {
        super(designWinIn);
    }

    @Override
    public void projectOpened(Project model) throws Exception {
    }

    @Override
    public void projectClosed(Project model) throws Exception {
    }

    @Override
    public void projectChanged(Object source) throws Exception {

        // Correlation-model events only decide whether to exit. The editor exits when its own
        // manager ancestor can no longer be found and ignores events from a different manager.
        // Otherwise it falls through without reloading, because the setElement call sits in the
        // filter branch only.
        if ((source instanceof CorrelationModelManager) || (source instanceof CorrelationModel)) {
            
            CorrelationModelManager sourceCorrModelMngr = UserToolkit.getParent(CorrelationModelManager.class, source);
            
            if (sourceCorrModelMngr == null) {
                return;
            }
            
            // When getNewDataFilterManager() returns null, the edited element's own ancestor is
            // compared with the source. Otherwise that manager's ancestor is used instead.
            if (getNewDataFilterManager() == null) {
                
                CorrelationModelManager corrModelMngr = UserToolkit.getParent(CorrelationModelManager.class, getElement());
                if ((corrModelMngr == null) || (corrModelMngr != sourceCorrModelMngr)) {
                    
                    if (corrModelMngr == null) {
                        exitEditor();
                    }
                    return;
                }
            }
            else {
                
                CorrelationModelManager corrModelMngr = UserToolkit.getParent(CorrelationModelManager.class, getNewDataFilterManager());
                if ((corrModelMngr == null) || (corrModelMngr != sourceCorrModelMngr)) {
                    
                    if (corrModelMngr == null) {
                        exitEditor();
                    }
                    
                    return;
                }
            }
        }
        else if ((source instanceof StaticDataFilterManager) || (source instanceof StaticDataFilter)) {
            
            StaticDataFilterManager sourceFilterMngr = UserToolkit.getParent(StaticDataFilterManager.class, source);
            
            if (sourceFilterMngr == null) {
                return;
            }
            
            // A matching filter manager that still holds the element ends with setElement on the
            // same element, so the editor reloads its contents.
            if (getNewDataFilterManager() == null) {
                
                StaticDataFilterManager filterMngr = UserToolkit.getParent(StaticDataFilterManager.class, getElement());
                if ((filterMngr == null) || (filterMngr != sourceFilterMngr)) {
                    
                    if (filterMngr == null) {
                        exitEditor();
                    }
                    
                    return;
                }
            }
            else {
                
                // In this branch the manager itself must be the source's manager. If it is, but it
                // no longer contains the element, the element is treated as removed and the editor
                // exits.
                if (getNewDataFilterManager() != sourceFilterMngr) {
                    return;
                }
                else {
                    if (!sourceFilterMngr.contains(getElement())) {
                        exitEditor();
                        return;
                    }
                }
            }
            
            // Update the Editor so it is re checked
            setElement(getElement());
        }
    }
    
}
