/*
 * Keeps the offline data sets of a project, the lists of data sets used for static training and
 * testing, and a cursor that reads observations from a selected list of data sets one after
 * another. open() positions on the first selected data set, getNextObs() drains it and moves to
 * the next when it runs out, and rewind() and close() reset or end the cursor; each switch
 * notifies the project through dataSetChanged(). projectChanged() reacts to changes in data sets
 * and in predictive, prognostic and fault detector models of the same project by deleting stored
 * events and data store data that those changes make stale, partly through invalidateStoreData().
 */
package com.solralia.project.model;

import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedTag;
import com.solralia.core.PHMException;
import com.solralia.core.PredictiveModel;
import com.solralia.core.PrognosticModel;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.DecisionEventStorage;
import com.solralia.core.datastore.FaultEventStorage;
import com.solralia.datastore.CalibrationStoreObsReader;
import com.solralia.model.DataSetManager;
import com.solralia.model.FaultDetectorManager;
import com.solralia.project.daccess.OfflineDataSet;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OfflineDataSetManager extends DataSetManager<OfflineDataSet>
{
  private static final Logger log = Logger.getLogger(OfflineDataSetManager.class.getName());

  /**
   * Persisted lists of data sets chosen for static training and testing; projectChanged() prunes
   * the training list, and removeElement() removes a data set from both.
   */
  private ArrayList<OfflineDataSet> staticTrainingDataSets = new ArrayList<OfflineDataSet>();
  private ArrayList<OfflineDataSet> testingDataSets = new ArrayList<OfflineDataSet>();
  /**
   * Read cursor state, not persisted: the index into selectedDataSets, the list being read, and
   * the open data set at that index. An index of -1 means closed; an index equal to the list size
   * means all data has been read.
   */
  private transient int currDSetIndx = -1;
  private transient ArrayList<OfflineDataSet> selectedDataSets;
  private transient OfflineDataSet currDSet;
  
  static
  {
    UserToolkit.setPropertyDescriptor(OfflineDataSetManager.class, "transient", Boolean.TRUE);
  }

  public OfflineDataSetManager() { }

  public OfflineDataSetManager(Object parentIn) { super(parentIn); }

  public void setStaticTrainingDataSets(ArrayList<OfflineDataSet> staticTrainingDataSetsIn) 
  { 
    staticTrainingDataSets = staticTrainingDataSetsIn; 
  }

  public ArrayList<OfflineDataSet> getStaticTrainingDataSets() 
  { 
    return staticTrainingDataSets; 
  }

  public void setProgTrainingDataSets(ArrayList<OfflineDataSet> progTrainingDataSetsIn) 
  { 
    // Ignored - prognostic training data sets are not kept
  }

  public void setTestingDataSets(ArrayList<OfflineDataSet> testingDataSetsIn) { testingDataSets = testingDataSetsIn; }

  public ArrayList<OfflineDataSet> getTestingDataSets() { return testingDataSets; }

  public void setSelectedDataSets(ArrayList<OfflineDataSet> selectedDataSetsIn) 
  { 
    selectedDataSets = selectedDataSetsIn; 
  }

  public ArrayList<OfflineDataSet> getSelectedDataSets() { return selectedDataSets; } 
 
  public String toString() { return "Offline Data Sets"; }

  /**
   * Filters the change by its source: each kind must belong to the same project as this manager,
   * and the matching manager must be found above it, otherwise the change is ignored. At most one
   * local manager variable is set, and it picks the single invalidation block below that runs;
   * correlation model and observed tag sources pass the filter but set none, so only the
   * superclass handling applies to them.
   */
  public void projectChanged(Object source) 
    throws Exception
  {
    super.projectChanged(source);

    PredictiveModelManager predModelMngr = null;
    PrognosticModelManager progModelMngr = null;
    FaultDetectorManager faultDetMngr = null;
    OfflineDataSetManager offlineDSetMngr = null;
    OfflineDataSet offlineDSet = null;

    // Is the source a OfflineDataSetManager or OfflineDataSet?
    if(source instanceof OfflineDataSetManager || source instanceof OfflineDataSet)
    {
      Project sourceModel = UserToolkit.getParent(Project.class, source);
      Project model = UserToolkit.getParent(Project.class, this);
      if(sourceModel == null || sourceModel != model) return;
  
      offlineDSetMngr = UserToolkit.getParent(OfflineDataSetManager.class, source);
      // Model hierarchy not fully defined yet - ignore
      if(offlineDSetMngr == null) return;
      
      if(source instanceof OfflineDataSet) offlineDSet = (OfflineDataSet)source;
    }
    else if(source instanceof PredictiveModelManager || source instanceof PredictiveModel)
    {
      Project sourceModel = UserToolkit.getParent(Project.class, source);
      Project model = UserToolkit.getParent(Project.class, this);
      if(sourceModel == null || sourceModel != model) return;
  
      predModelMngr = UserToolkit.getParent(PredictiveModelManager.class, source);
      // Model hierarchy not fully defined yet - ignore
      if(predModelMngr == null) return;
    }
    else if(source instanceof FaultDetectorManager || source instanceof FaultDetector)
    {
      Project sourceModel = UserToolkit.getParent(Project.class, source);
      Project model = UserToolkit.getParent(Project.class, this);
      if(sourceModel == null || sourceModel != model) return;
  
      faultDetMngr = UserToolkit.getParent(FaultDetectorManager.class, source);
      // Model hierarchy not fully defined yet - ignore
      if(faultDetMngr == null) return;
    }
    else if(source instanceof PrognosticModelManager || source instanceof PrognosticModel)
    {
      Project sourceModel = UserToolkit.getParent(Project.class, source);
      Project model = UserToolkit.getParent(Project.class, this);
      if(sourceModel == null || sourceModel != model) return;
  
      progModelMngr = UserToolkit.getParent(PrognosticModelManager.class, source);
      // Model hierarchy not fully defined yet - ignore
      if(progModelMngr == null) return;
    }
    else if(source instanceof CorrelationModel || source instanceof ObservedTag)
    {
      // Only sources belonging to this project are considered
      Project sourceModel = UserToolkit.getParent(Project.class, source);
      Project model = UserToolkit.getParent(Project.class, this);
      if(sourceModel == null || sourceModel != model) return;
    }
    else
      // Other sources are ignored
      return;
    
    if(offlineDSetMngr != null)
      // Drop training data sets no longer managed and invalidate their stored data
    {
      if(staticTrainingDataSets != null)
      {
        // Missing sets are gathered in a separate list first, since removing from
        // staticTrainingDataSets while the for-each loop walks it would throw a
        // ConcurrentModificationException.
        ArrayList<OfflineDataSet> missingDSets = new ArrayList<OfflineDataSet>();

        // Remove data sets no longer in the offline data set manager
        
        for(OfflineDataSet dSet : staticTrainingDataSets) if(offlineDSetMngr.contains(dSet) == false) missingDSets.add(dSet);
        if(!missingDSets.isEmpty())
        {          
          staticTrainingDataSets.removeAll(missingDSets);
          
          for(OfflineDataSet dSet : missingDSets) invalidateStoreData(dSet);
        }
      }

      // The changed data set itself is invalidated too, whether or not it was a training set.
      if(offlineDSet != null) invalidateStoreData(offlineDSet);
    }

    // Invalidate the data store data of the phase containing the changed predictive models
    if(predModelMngr != null)
    {      
      // The phase is the nearest Phase above the changed model, so only that phase's data store is
      // invalidated, once for every data set of this manager; a failure is logged and the loop
      // continues with the next data set.
      Phase p = UserToolkit.getParent(Phase.class, source);
      for(OfflineDataSet dSet : this.getElements()) 
      {
        try { p.invalidateDataStoreForDSet(dSet); }
        catch(PHMException ignore) 
        {   
          if(log.isLoggable(Level.WARNING))
            log.log(Level.WARNING, "Data store data could not be deleted to reflect change to the predictive models - {0}", 
                new Object[] {UserToolkit.getDetailedErrorMessage(ignore)});
        }
      }
    }
    
    if(progModelMngr != null)
    {
      // Invalidation goes through the prognostic model manager found above the source, for every
      // managed data set, logging and continuing past failures.
      for(OfflineDataSet dSet : this.getElements()) 
      {
        try { progModelMngr.invalidateDataStoreForDSet(dSet); }
        catch(PHMException ignore) 
        {   
          if(log.isLoggable(Level.WARNING))
            log.log(Level.WARNING, "Data store data could not be deleted to reflect change to the prognostic models - {0}", 
                new Object[] {UserToolkit.getDetailedErrorMessage(ignore)});
        }
      }
    }
    
    if(faultDetMngr != null)
    {
      Phase p = UserToolkit.getParent(Phase.class, source);
      // trainingObsolete becomes true once event deletion fails for a data set that is in the
      // static training list.
      boolean trainingObsolete = false;
      boolean testingObsolete = false;
      for(OfflineDataSet dSet : this.getElements()) 
      {
        try 
        {
          // Fault events of every managed data set are deleted in the phase above the changed
          // fault detector; a null storage is skipped.
          FaultEventStorage fes = p.newFaultEventStorage(dSet);
          if(fes != null) fes.deleteEvents();
        }
        catch(PHMException ignore) 
        {
          if(log.isLoggable(Level.WARNING))
            log.log(Level.WARNING, "Data store events could not be deleted for data set {0} to reflect change to the fault detectors - {1}", 
                new Object[] {dSet, UserToolkit.getDetailedErrorMessage(ignore)});
          if(!trainingObsolete) trainingObsolete = staticTrainingDataSets.contains(dSet);
        }
      }
      
      // When deletion failed for a training data set, the data set built from the phase's
      // calibration store observations of type LAST is invalidated instead, if the phase returns
      // one.
      if(trainingObsolete)
      {
        try 
        {
          OfflineDataSet ds = p.newCalibrationStoreObsDataSet(CalibrationStoreObsReader.ObsType.LAST);
          if(ds != null) p.invalidateDataStoreForDSet(ds);
        }
        catch(PHMException ignore) 
        {
          if(log.isLoggable(Level.WARNING))
            log.log(Level.WARNING, "Data store data could not be deleted to reflect change to the fault detectors - {0}", 
                new Object[] {UserToolkit.getDetailedErrorMessage(ignore)});
        }        
      }
    }
  }

  /**
   * Deletes what is stored for one data set in three independent steps: its decision events, its
   * data store data in every enabled phase of every correlation model of the project, and its
   * prognostic data store data. Each step catches and logs its own PHMException, so a failure in
   * one does not stop the rest and none reaches the caller.
   */
  private void invalidateStoreData(OfflineDataSet dSet)
  {
    Project project = UserToolkit.getParent(Project.class, this);
    try
    {
      DecisionEventStorage des = project.getDecisionExpertManager().newDecisionEventStorage(dSet);
      if(des != null) des.deleteEvents();
    }
    catch(PHMException ignore) 
    {
      if(log.isLoggable(Level.WARNING))
        log.log(Level.WARNING, "Decision events could not be deleted for data set {0} to reflect change to the data sets - {1}", 
            new Object[] {dSet, UserToolkit.getDetailedErrorMessage(ignore)});
    }

    for(CorrelationModel corrModel : project.getCorrModelManager().getElements())
    {
      for(Phase p : corrModel.getPhaseManager().getEnabledPhases())
      {
        try 
        { 
          p.invalidateDataStoreForDSet(dSet);
        }
        catch(PHMException ignore) 
        {     
          if(log.isLoggable(Level.WARNING))
            log.log(Level.WARNING, 
                "Data store data could not be deleted for data set {0} to reflect change to the data sets - {1}", 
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
      if(log.isLoggable(Level.WARNING))
        log.log(Level.WARNING, "Data store data could not be deleted to reflect change to the prognostic models - {0}", 
            new Object[] {UserToolkit.getDetailedErrorMessage(ignore)});
    }
  }

  /**
   * Removes the data set from the managed elements, deletes its stored data, then drops it from
   * the training and testing lists; it returns true whatever the superclass removal returned.
   */
  public synchronized boolean removeElement(OfflineDataSet dSet)
  {
    super.removeElement(dSet);
    invalidateStoreData(dSet);
    
    staticTrainingDataSets.remove(dSet);
    testingDataSets.remove(dSet);

    return true;
  }

  /**
   * Open only while the index is set and a data set is held; close() and a failed open() restore
   * -1 and null together.
   */
  public boolean isOpen() { return currDSetIndx != -1 && currDSet != null; }  

  /**
   * Starts reading at the first selected data set, so selectedDataSets must be set and non-empty
   * beforehand. If opening it throws, the finally block resets the cursor and closes the data set
   * before the exception propagates, leaving isOpen() false. The tag order comes from the first
   * data set's stream binding and is carried into later data sets by getNextObs().
   */
  public void open() 
    throws Exception
  {
    if(isOpen()) return;

    Project model = UserToolkit.getParent(Project.class, this);
    boolean opened = false;
    currDSetIndx = 0;
    currDSet = selectedDataSets.get(currDSetIndx);
    try 
    { 
      currDSet.open(); 
      opened = true;
    }
    finally 
    { 
      if(!opened)
      {
        currDSetIndx = -1; 
        currDSet.close();
        currDSet = null;
      }
    }
    ArrayList<ObservedTag> obsTagOrder = currDSet.getStreamBindingObsTagOrder();
    currDSet.setObsTagOrder(obsTagOrder);
    currDSet.setBlockSize(model.getProjectSettings().getMaxNumDataBlockPoints());
    model.dataSetChanged(); 
  }

  /**
   * Returns the next observation of the selected data sets in list order. A null from the open
   * data set advances the index but is itself returned, so null marks the end of one data set; the
   * next call finds the open data set no longer at the index, closes it and opens the next with
   * the same tag order and block size. With sets A and B: A's last observation, then null with
   * index 1, then B's first observation; after B, index 2 equals the size and every later call
   * returns null.
   */
  public DataPoint getNextObs()
    throws Exception
  {
    DataPoint obs;

    if(!isOpen() || isEndOfData()) return null;
    if(isEndOfDataSet()) 
    {
      // Move on to the next selected data set, keeping the tag order
      ArrayList<ObservedTag> obsTagOrder = currDSet.getObsTagOrder();
      
      currDSet.close();

      Project model = UserToolkit.getParent(Project.class, this);
      
      currDSet = selectedDataSets.get(currDSetIndx);
      currDSet.open();
      currDSet.setObsTagOrder(obsTagOrder);

      currDSet.setBlockSize(model.getProjectSettings().getMaxNumDataBlockPoints());
      model.dataSetChanged();
    }
    obs = currDSet.getNextObs();
    if(obs == null)
    {
      currDSetIndx++;
    }
    return obs;
  }

  public OfflineDataSet getCurrDataSet() { return currDSet; }

  /**
   * isEndOfData() is checked first so get() is never called with an index of -1 or past the end;
   * an open data set differing from the one at the index means getNextObs() has advanced past it.
   */
  public boolean isEndOfDataSet()
  {
    return isEndOfData() || currDSet != selectedDataSets.get(currDSetIndx);
  }

  public boolean isEndOfData()
  {
    return (selectedDataSets == null || currDSetIndx < 0 || currDSetIndx >= selectedDataSets.size());
  }

  /**
   * Closes the current data set and restarts at the first selected one with a fresh tag order from
   * its stream binding; it does nothing when no data set is held, so it cannot reopen after
   * close().
   */
  public void rewind() 
    throws Exception
  { 
    if(selectedDataSets == null || currDSet == null) return;
    
    currDSet.close();

    Project model = UserToolkit.getParent(Project.class, this);
    currDSetIndx = 0;
    currDSet = selectedDataSets.get(currDSetIndx);
    currDSet.open();
    ArrayList<ObservedTag> obsTagOrder = currDSet.getStreamBindingObsTagOrder();
    currDSet.setObsTagOrder(obsTagOrder);
    currDSet.setBlockSize(model.getProjectSettings().getMaxNumDataBlockPoints());
    model.dataSetChanged();
  } 

  /**
   * Ends reading, resets the cursor to the closed state and notifies the project; nothing happens
   * if no data set is held.
   */
  public void close() 
    throws Exception
  { 
    if(selectedDataSets == null || currDSet == null) return;

    currDSet.close();
    currDSetIndx = -1;
    currDSet = null;
    Project model = UserToolkit.getParent(Project.class, this);
    model.dataSetChanged();
  }
}
