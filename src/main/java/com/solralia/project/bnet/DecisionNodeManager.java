/*
 * Holds the decision nodes and prunes them when the project's correlation models, components or
 * observed signals change. projectChanged ignores any source that is outside those kinds or
 * belongs to a different project. For a relevant change, it removes each decision node whose
 * associated element no longer has a Project ancestor. When anything was removed, it reports its
 * own change to RunPHM so other listeners see the pruned list. Opening or closing a project needs
 * no action here.
 */
package com.solralia.project.bnet;

import com.solralia.core.ObservedSignal;
import com.solralia.core.UserToolkit;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.ComponentManager;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.Project;

public class DecisionNodeManager extends NodeManager<DecisionNode> implements ProjectAccessingListener
{
    public DecisionNodeManager()
    {
        super();
    }

    public DecisionNodeManager(Object parent)
    {
        super(parent);
    }

    public String toString()
    {
        return "Decision Nodes";
    }

    public void projectOpened(Project model) throws Exception
    {
    }
    public void projectClosed(Project model) throws Exception
    {
    }
    /**
     * Each branch first checks that the source's project is this manager's project, then finds the
     * matching manager above the source; a detached source or a missing manager ends the call with
     * no change.
     */
    public void projectChanged(Object source) throws Exception
    {
        Project sourceModel = null;
        Project model = null;
        CorrelationModelManager corrModelMngr = null;
        ComponentManager compMngr = null;
        ObservedSignalManager obsSigMngr = null;
        if( source instanceof CorrelationModelManager ||
            source instanceof CorrelationModel)
        {
            sourceModel = UserToolkit.getParent(Project.class, source);
            model = UserToolkit.getParent(Project.class, this);
            // A source with no project, or with a different one, cannot affect these nodes.
            if(sourceModel == null || sourceModel != model)
            {
                return;
            }
            corrModelMngr = UserToolkit.getParent(CorrelationModelManager.class, source);
            if(corrModelMngr == null)
            {
                return;
            }
        }
        else if( source instanceof ComponentManager ||
            source instanceof MComponent)
        {
            sourceModel = UserToolkit.getParent(Project.class, source);
            model = UserToolkit.getParent(Project.class, this);
            if(sourceModel == null || sourceModel != model)
            {
                return;
            }
            compMngr = UserToolkit.getParent(ComponentManager.class, source);
            if(compMngr == null)
            {
                return;
            }
        }
        else if( source instanceof ObservedSignalManager ||
            source instanceof ObservedSignal)
        {
            sourceModel = UserToolkit.getParent(Project.class, source);
            model = UserToolkit.getParent(Project.class, this);
            if(sourceModel == null || sourceModel != model)
            {
                return;
            }
            obsSigMngr = UserToolkit.getParent(ObservedSignalManager.class, source);
            if(obsSigMngr == null)
            {
                return;
            }
        }
        else
        {
            return; //source is not important to this listener
        }
        //confirmed that source affects this listener down here
        boolean mngrChanged = false;
        if( corrModelMngr != null || compMngr != null || obsSigMngr != null)
        {
            Project decisionNodeModel;
            for(DecisionNode decisionNode : getElements())
            {
                // An element that has been removed from the project tree no longer has a Project
                // parent, and that is the test for dropping its decision node.
                decisionNodeModel = UserToolkit.getParent(Project.class, decisionNode.getAssocElement());
                if(decisionNodeModel == null)
                {
                    this.removeElement(decisionNode);
                    mngrChanged = true;
                }
            }
        }
                
        // Notifies only when a node was actually removed, so unrelated edits cause no further
        // change events.
        if(mngrChanged)
            RunPHM.runphm.projectChanged(this);
    }
}
