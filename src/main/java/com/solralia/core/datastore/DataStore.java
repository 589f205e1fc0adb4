package com.solralia.core.datastore;

import com.solralia.core.CorrelationModelTraversal;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.Pluggable;
import com.solralia.core.ProjectChangeEvent;
import com.solralia.core.ProjectChangeListener;
import com.solralia.core.ProjectTraversal;
import com.solralia.core.UserToolkit;
import com.solralia.model.DataSetManager;
import com.solralia.model.DefaultProjectTraversal;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.model.Project;

import java.io.File;
import java.util.ArrayList;

/**
 * Pluggable implementation to manage the storage and retrieval of stored, phase
 * and fault events and associated data.
 */
public abstract class DataStore extends Pluggable implements ProjectChangeListener {
    /** Name of the package containing this Pluggable. */
    public static final String PACKAGE = "plugin.dstore";

    /** Package directory where this Pluggable is located. */
    public static final String DIRECTORY = "." + File.separator +
        PACKAGE.replace('.', File.separatorChar) + 
        File.separator;

    /** Flag indicating when suspended status. */
    private boolean bSuspended = false;

    /**
     * Initializes the DataStore and subscribes it to project changes.
     */
    public DataStore() {
        // Registers every instance, subclasses included, for project change events so that
        // projectChanged runs for it. Java runs this before any subclass field initializers or
        // constructor body.
        subscribeProjectChange();
    }

    /**
     * Set suspension flag for the data store implementation to suspend during reducing and writing.
     * @param bSuspendedIn True if data store is suspended; false otherwise
     */
    public final void setSuspending(boolean bSuspendedIn) { bSuspended = bSuspendedIn; }

    /**
     * Returns flag indicating if this data store implementation has been suspended.
     * @return True if suspended
     */
    public final boolean isSuspending() { return(bSuspended); }

    /**
     * Returns a ProjectTraversal which defines the current project configuration.
     * @return Current project
     */
    public final ProjectTraversal getProject() {
        // A new traversal is built on each call from the Project that UserToolkit finds as this
        // store's parent, so it reflects the project at call time; projectChanged fetches it once
        // and reuses it.
        return new DefaultProjectTraversal(UserToolkit.getParent(Project.class,this));
    }

    /**
     * Create the initial storage(s).
     * @exception DStoreException If an error occurs during file I/O
     */
    public abstract void createStorages() throws DStoreException;

    /**
     * Returns a boolean indicating if storage(s) for this project and project identifier exist.
     * @return True if storage(s) for this project and project identifier exist; false otherwise.
     * @exception DStoreException If an error occurs during file I/O
     */
    public abstract boolean existsStorages() throws DStoreException;

    /**
     * Delete storage(s) for this project and project identifier.
     * @exception DStoreException If an error occurs during file I/O
     */
    public abstract void deleteStorages() throws DStoreException;

    /**
     * Create a new project history
     * @return New, empty ProjectHistory
     * @exception DStoreException If an error occurs during file I/O
     */
    public abstract ProjectHistory newProjectHistory() throws DStoreException;

    /**
     * Create a new CalibrationDataStorage for a given correlation model.
     * @param correlationModel Correlation model to create storage for
     * @param phase Phase from correlation model to create storage for
     * @param projectId Project identifier to store calibration data for
     * @return Created CalibrationDataStorage
     * @exception DStoreException If an error occurs when creating CalibrationDataStorage
     */
    public abstract CalibrationDataStorage newCalibrationDataStorage(CorrelationModelTraversal correlationModel,
                                                                     PhaseTraversal phase, long projectId) throws DStoreException;

    /**
     * Create a new PhaseDataStorage for a given correlation model phase and optionally data set.
     * @param correlationModel Correlation model to create storage for
     * @param phase Phase from correlation model to create storage for
     * @param dsetName Data set name to create storage for or blank/null/empty for live data
     * @param projectId Project identifier to store phase data for
     * @return Created PhaseDataStorage
     * @exception DStoreException If an error occurs when creating PhaseDataStorage
     */
    public abstract PhaseDataStorage newPhaseDataStorage(CorrelationModelTraversal correlationModel,
                                                         PhaseTraversal phase, String dsetName, long projectId) throws DStoreException;

    /**
     * Create a new PhaseEventStorage for a given correlation model and optionally data set.
     * @param correlationModel Correlation model to create storage for
     * @param dsetName Data set name to create storage for or blank/null/empty for live data
     * @param projectId Project identifier to store phase event for
     * @return Created PhaseEventStorage
     * @exception DStoreException If an error occurs when creating PhaseEventStorage
     */
    public abstract PhaseEventStorage newPhaseEventStorage(CorrelationModelTraversal correlationModel,
                                                           String dsetName, long projectId) throws DStoreException;

    /**
     * Create a new FaultEventStorage for a given correlation model phase and optionally data set.
     * @param correlationModel Correlation model to create storage for
     * @param phase Phase to create storage for
     * @param dsetName Data set name to create storage for or blank/null/empty for live data
     * @param projectId Project identifier to store fault event for
     * @return Created FaultEventStorage
     * @exception DStoreException If an error occurs when creating FaultEventStorage
     */
    public abstract FaultEventStorage newFaultEventStorage(CorrelationModelTraversal correlationModel,
                                                           PhaseTraversal phase, String dsetName, long projectId) throws DStoreException;

    /**
     * Create a new DynamicDataFilterEventStorage for a given correlation model phase and optionally data set.
     * @param correlationModel Correlation model to create storage for
     * @param phase Phase to create storage for
     * @param dsetName Data set name to create storage for or blank/null/empty for live data
     * @param projectId Project identifier to store dynamic data filter event for
     * @return Created DynamicDataFilterEventStorage
     * @exception DStoreException If an error occurs when creating DynamicDataFilterEventStorage
     */
    public abstract DynamicDataFilterEventStorage newDynamicDataFilterEventStorage(CorrelationModelTraversal correlationModel,
                                                                                   PhaseTraversal phase, String dsetName, long projectId) throws DStoreException;

    /**
     * Create a new DecisionEventStorage for optionally a data set.
     * @param dsetName Data set name to create storage for or blank/null/empty for live data
     * @param projectId Project identifier to store decision event for
     * @return Created DecisionEventStorage
     * @exception DStoreException If an error occurs when creating DecisionEventStorage
     */
    public abstract DecisionEventStorage newDecisionEventStorage(String dsetName, long projectId) throws DStoreException;

    /**
     * Create a new PrognosticsDataStorage for optionally a data set.
     * @param dsetName Data set name to create storage for or blank/null/empty for live data
     * @param projectId Project identifier to store prognostics data for
     * @return Created PrognosticsDataStorage
     * @exception DStoreException If an error occurs when creating PrognosticsDataStorage
     */
    public abstract PrognosticsDataStorage newPrognosticsDataStorage(String dsetName, long projectId) throws DStoreException;

    /**
     * Create a new RULFaultEventStorage for optionally a data set.
     * @param dsetName Data set name to create storage for or blank/null/empty for live data
     * @param projectId Project identifier to store RUL fault event for
     * @return Created RULFaultEventStorage
     * @exception DStoreException If an error occurs when creating RULFaultEventStorage
     */
    public abstract RULFaultEventStorage newRULFaultEventStorage(String dsetName, long projectId) throws DStoreException;

    /** Create a new DetailDataStorage; returns null unless overridden. */
    public DetailDataStorage newDetailDataStorage(String dsetNameIn, long projectIdentifierIn) throws DStoreException {
        // Default for stores without detail data. Callers must handle a null result, and a
        // subclass that keeps detail data must override this.
        return(null);
    }

    /** Termination code. */
    public abstract void close();

    /**
     * When a data set or the data set manager changes, deletes the stored data and events
     * of the affected data sets for all enabled correlation models and phases.
     * Nothing is done if no storages exist.
     */
    @Override
    public final void projectChanged(ProjectChangeEvent evt) {
        // There is nothing to delete unless storages exist. An exception from the existence check
        // is treated the same as no storages, so this listener never propagates it.
        try {
            if (!existsStorages())
                return;
        } catch (Exception e) {
            return;
        }

        Object src = evt.getSource();
        // Fetched once, so every storage below is created with the same project identifier.
        ProjectTraversal mtraverse = getProject();
        
        // Only data set and data set manager changes clear stored data; a change from any other
        // source leaves all storages untouched.
        if ((src instanceof DataSet) || 
            (src instanceof DataSetManager)) {
            ArrayList<String> dsets = new ArrayList<String>();

            // A single data set clears only its own storages. A manager change clears those of
            // every data set it holds when notified, and an empty manager clears nothing.
            if (src instanceof DataSet)
                dsets.add(((DataSet)src).getName());
            else {
                // The raw cast needs the unchecked suppression. Only element names are read, so
                // nothing relies on the element type.
                @SuppressWarnings("unchecked")
                DataSetManager<? extends DataSet<?>> mngr = (DataSetManager)src;
                for (DataSet<?> dset:mngr.getElements())
                    dsets.add(dset.getName());
            }
                   
            // For each data set, first the storages that do not depend on a correlation model are
            // cleared, then each enabled model's phase events, then each enabled phase's data,
            // fault events and filter events.
            for (String dset:dsets) {
                try {
                    // Each storage is created only to delete it. Each deletion has its own try, so
                    // any Exception, including one from a null storage, skips just that deletion
                    // and the rest still run.
                    newDecisionEventStorage(dset,mtraverse.getIdentifier()).deleteEvents();
                } catch (Exception e) {
                    
                }
                try {
                    newPrognosticsDataStorage(dset,mtraverse.getIdentifier()).deleteData();
                } catch (Exception e) {
                    
                }
                try {
                    newRULFaultEventStorage(dset,mtraverse.getIdentifier()).deleteEvents();
                } catch (Exception e) {
                    
                }

                // Only enabled models and phases are visited; storages that disabled ones hold for
                // this data set stay in place.
                for (CorrelationModelTraversal cm:mtraverse.traverseEnabledCorrelationModels()) {
                    try {
                        newPhaseEventStorage(cm,dset,mtraverse.getIdentifier()).deleteEvents();
                    } catch (Exception e) {
                        
                    }

                    for (PhaseTraversal p:cm.traverseEnabledPhases()) {
                        try {
                            newPhaseDataStorage(cm,p,dset,mtraverse.getIdentifier()).deleteData();
                        } catch (Exception e) {
                            
                        }
                        try {
                            newFaultEventStorage(cm,p,dset,mtraverse.getIdentifier()).deleteEvents();
                        } catch (Exception e) {
                            
                        }
                        try {
                            newDynamicDataFilterEventStorage(cm,p,dset,mtraverse.getIdentifier()).deleteEvents();
                        } catch (Exception e) {
                            
                        }
                    }
                }
            }
         }
    }
}
