/*
 * Keeps the online data sets of a project, a persisted monitoring data set and a single selected
 * data set that is read through open(), getNextObs() and close(). open() applies the selected data
 * set's stream binding tag order, opens it and makes it current; getNextObs() reads straight from
 * it with no switching between data sets. projectChanged() clears the monitoring data set once it
 * is no longer managed, and clearStoreData() deletes a data set's stored results, reporting
 * failures together.
 */
package com.solralia.project.model;

import com.solralia.core.ManagerException;
import com.solralia.core.ObservedTag;
import com.solralia.core.PHMException;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.DecisionEventStorage;
import com.solralia.model.DataSetManager;
import com.solralia.project.daccess.OnlineDataSet;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnlineDataSetManager extends DataSetManager<OnlineDataSet>
{
  private static final Logger log = Logger.getLogger(OnlineDataSetManager.class.getName());

  /**
   * Persisted choice of the monitoring data set; selectedDataSet and currDSet are not persisted
   * and describe the read in progress.
   */
  private OnlineDataSet monitoringDataSet;
  private transient OnlineDataSet selectedDataSet;
  private transient OnlineDataSet currDSet;
  
  static
  {
    UserToolkit.setPropertyDescriptor(OnlineDataSetManager.class, "transient", Boolean.TRUE);
  }

  public OnlineDataSetManager() { }

  public OnlineDataSetManager(Object parentIn) { super(parentIn); }

  public void setMonitoringDataSet(OnlineDataSet monitoringDataSetIn) 
  { 
    setMonitoringDataSet(monitoringDataSetIn, false);
  }

  public void setMonitoringDataSet(OnlineDataSet monitoringDataSetIn, boolean unresolved) 
  { 
    if(!unresolved)
    {
      monitoringDataSet = monitoringDataSetIn;
    }
    else
    {
      monitoringDataSet = monitoringDataSetIn;
    }
  }

  public OnlineDataSet getMonitoringDataSet() { return monitoringDataSet; }

  public void setSelectedDataSet(OnlineDataSet selectedDataSetIn) 
  { 
    selectedDataSet = selectedDataSetIn; 
  }

  public OnlineDataSet getSelectedDataSet() { return selectedDataSet; }

  /**
   * Reads the order from the open data set, so open() must have succeeded first.
   */
  public ArrayList<ObservedTag> getObsTagOrder() 
    throws PHMException
  {
    return getCurrDataSet().getObsTagOrder();
  }
 
  public String toString() { return "Online Data Sets"; }

  /**
   * Only changes from online data sets or their manager in the same project are handled; once the
   * owning manager is found, the monitoring data set is checked against it.
   */
  public void projectChanged(Object source) 
    throws Exception
  {
    super.projectChanged(source);

    OnlineDataSetManager onlineDSetMngr = null;

    // Is the source a OnlineDataSetManager or OnlineDataSet?
    if(source instanceof OnlineDataSetManager || source instanceof OnlineDataSet)
    {
      Project sourceModel = UserToolkit.getParent(Project.class, source);
      Project model = UserToolkit.getParent(Project.class, this);
      if(sourceModel == null || sourceModel != model) return;
  
      onlineDSetMngr = UserToolkit.getParent(OnlineDataSetManager.class, source);
      // Model hierarchy not fully defined yet - ignore
      if(onlineDSetMngr == null) return;
    }
    else
      // Only changes to online data sets and their manager are considered here
      return;
    
    if(monitoringDataSet != null)
      // Drop the monitoring data set if it is no longer managed
    {
      boolean missing = !onlineDSetMngr.contains(monitoringDataSet);
      if(missing)
      {          
        monitoringDataSet = null;
      }
    }
  }

  public boolean isOpen() { return currDSet != null; }  

  /**
   * Does nothing when already open or when no data set is selected. The tag order is set before
   * the data set is opened, and the project is notified only once the data set is open and
   * current.
   */
  public void open() 
    throws Exception
  {
    if(isOpen()) return;

    if(selectedDataSet != null)
    {
      ArrayList<ObservedTag> obsTagOrder = selectedDataSet.getStreamBindingObsTagOrder();
      selectedDataSet.setObsTagOrder(obsTagOrder);
      selectedDataSet.open();
      currDSet = selectedDataSet;

      Project model = UserToolkit.getParent(Project.class, this);    
      model.dataSetChanged(); 
    }
  }

  public DataPoint getNextObs()
    throws Exception
  {
    // Returns null when nothing is open; otherwise the open data set's result is passed straight
    // through.
    if(!isOpen()) return null;

    return currDSet.getNextObs();
  }

  public OnlineDataSet getCurrDataSet() { return currDSet; }

  /**
   * The current data set is cleared and the project notified even when nothing was open.
   */
  public void close() 
    throws Exception
  { 
    if(isOpen()) currDSet.close();
    currDSet = null;
    Project model = UserToolkit.getParent(Project.class, this);
    model.dataSetChanged();
  }

  // Deletes the stored events and data store data for the data set,
  // throwing the collected failures at the end
  public void clearStoreData(OnlineDataSet dSet) 
    throws PHMException
  {
    Project project = UserToolkit.getParent(Project.class, this);
    // Each caught PHMException is both added here and logged, so later steps still run and the
    // caller receives every failure; with no failure the method returns normally.
    ManagerException me = new ManagerException(this);
    try 
    { 
      DecisionEventStorage des = project.getDecisionExpertManager().newDecisionEventStorage(dSet);
      if(des != null) des.deleteEvents();
    }
    catch(PHMException ignore) 
    { 
      me.addException(ignore);
      if(log.isLoggable(Level.WARNING))
        log.log(Level.WARNING, "Decision events could not be deleted for data set {0} - {1}", 
            new Object[] {dSet, UserToolkit.getDetailedErrorMessage(ignore)});
    }

    for(CorrelationModel corrModel : project.getCorrModelManager().getElements())
    {
      // Data store data is removed from each enabled phase of every correlation model in the
      // project, recording at most one failure per phase.
      for(Phase p : corrModel.getPhaseManager().getEnabledPhases())
      {
        try 
        { 
          p.invalidateDataStoreForDSet(dSet);
        }
        catch(PHMException ignore) 
        {   
          me.addException(ignore);
          if(log.isLoggable(Level.WARNING))
            log.log(Level.WARNING, "Data store data could not be deleted for data set {0} - {1}", 
                new Object[] {dSet, UserToolkit.getDetailedErrorMessage(ignore)});
        }
      }
    }
    
    try 
    { 
      project.getProgModelManager().invalidateDataStoreForDSet(dSet);
    }
    catch(PHMException ignore) 
    {   
      me.addException(ignore);
      if(log.isLoggable(Level.WARNING))
        log.log(Level.WARNING, "Data store data could not be deleted for data set {0} - {1}", 
            new Object[] {dSet, UserToolkit.getDetailedErrorMessage(ignore)});
    }
    if(me.isExceptionRaised()) throw me;
  }
}
