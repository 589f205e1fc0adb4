package com.solralia.model;

import com.solralia.core.UserToolkit;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.UserThread;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dynamic calibration thread is responsible for calibrating an input
 * {@link com.solralia.project.model.Project Project}.
 * Each {@link com.solralia.project.model.Phase Phase} must have a training data
 * reducer enabled otherwise dynamic calibration will fail for that phase. Dynamic calibration
 * requires that all data to be calibrated have a quality index of a certain specified
 * quality index value. If any active {@link com.solralia.project.model.Phase Phase}
 * fail to meet these requirements then those phases will be marked as disabled for
 * the duration of the dynamic calibration cycle.
 */
public class DynamicCalibrationExecThread <E extends DataSet< ? >>
{
   
	/**
	 * Logging utility
	 */
	private static final Logger log = Logger.getLogger(DynamicCalibrationExecThread.class.getName());
	
	/**
	 * Time delay between cycles to check the prognostic model update
	 */
	static final long PROG_CALIB_WAIT = 1000;
	
	/**
     * Any phase that doesn't met the requirements of dynamic calibration, 
     * would be added to this list. Note, that this list is 
     * valid only for the lifetime of a dynamic calibration run.
     */
    private transient ArrayList<Phase> tmpDisabledPhases = new ArrayList<Phase>();
	
	/**
	 * Whether the prognostic model calibration update is done
	 */
	private transient boolean doneProgUpdate = false;
	
	/**
	 * Whether the prognostic model calibration update is done with error
	 */
	private transient boolean doneProgUpdateWithErr = false;
    
	/**
	 * The base design window object associated with this project
	 */
	private DesignWindow designWin;
	
	/**
	 * The project object which this dynamic calibration exec thread should work on
	 */
	private Project project;
	
	/**
	 * The process status object, which is displaying the status of running the thread
	 */
	private transient ProcessStatus pStatus;
	
	/**
	 * The user thread running the dynamic calibration exec
	 */
	private transient UserThread trainThread;
	
	/**
	 * Constructor for this class
	 * @param winIn The base design window associated with this project
	 * @param pStatusIn The process status object, which is displaying the status of running the thread
	 * @param trainThreadIn The user thread running the dynamic calibration exec
	 */
	public DynamicCalibrationExecThread(DesignWindow winIn, ProcessStatus pStatusIn, UserThread trainThreadIn)
	{
		// The project is read from the window once, at construction, so winIn must not be null.
		designWin = winIn;
        project = designWin.getElement();
        pStatus = pStatusIn;
        trainThread = trainThreadIn;
	}
	
	/**
	 * Returns all the temporary disabled phases in this training exec thread
	 * @return the phases temporarily disabled during the last calibration run
	 */
	public ArrayList<Phase> getTmpDisabledPhases()
	{
		return tmpDisabledPhases;
	}
 
	/**
     * Train the correlation models under the current project. Each correlation
     * model observation data store is updated with clean reduced data for
     * each phase and then each correlation model is calibrated. If successful,
     * each correlation model is calibrated using one or more of the following:
     * one-pass observation training, one-pass residual training, multi-pass
     * observation training, multi-pass residual training.
     * 
     * @return success flag for training the current project
     * @throws Exception if any error occur during the train method
     */
	public boolean train() throws Exception
    {
    	//this flags allows finally to correctly take appropriate action, if an exception occurs somewhere.
    	boolean trainStoppingRequired = false;
    	//Another flag to ensure that phase reenabling is done, if any phases were disabled due to inadequate data
    	boolean phaseReEnableRequired = false;
    	
    	if(!RunPHM.isDynCalibrationEnabled())
    	{
    		if(log.isLoggable(Level.SEVERE))
                log.severe("Cannot perform dynamic calibration. Adaptive model calibration tool box is not installed....");
    	}
        boolean storeRollBackReq = false;
        //This ID allows rolling back the current version of the model
    	long rollBackID = project.getIdentifier();
    	// The list is reset per run, so getTmpDisabledPhases reports only the latest run.
    	tmpDisabledPhases = new ArrayList<Phase>();
    	try
        {
    		// A stop request returns false from inside the try, so the finally block still
    		// restores phases, stops calibration and rolls back as the flags require.
    		if(trainThread.isStopping())
    		{
    			return false;
    		}
    		//First check if all enabled phases have a training data reducer enabled. If not, disable
            //those phases.

            for(CorrelationModel cm : project.getCorrModelManager().getElements())
            {
                for(Phase p : cm.getPhaseManager().getEnabledPhases())
                {
                    if(!p.getTrainingDataReducer().isEnabled())
                    {
                        p.setEnabled(false);
                        tmpDisabledPhases.add(p);
                    }
                }
            }

            if(tmpDisabledPhases.size() > 0)
            {
                pStatus.appendln("\nDynamic Calibration requires that a calibration data reducer " +
                                "be defined and enabled in each phase in each correlation model.");
                pStatus.appendln("Dynamic Calibration will not be performed for the following phases");
                phaseReEnableRequired = true;
                for(Phase p : tmpDisabledPhases)
                {
                	pStatus.appendln("\n" + p.getName() + " phase in the " +
                			UserToolkit.getParent(CorrelationModel.class, p).getName()
                			+ " correlation model");
                }
            }

            if(trainThread.isStopping())
    		{
    			return false;
    		}
            
            //Next, check the data quality index. If the data quality index is less than a certain
            //input threshold in the project settings, then disable those corresponding phases.
            pStatus.appendln("\nDetermining the data quality...");
            NumberFormat nf = DecimalFormat.getNumberInstance();
            nf.setMaximumFractionDigits(4);

            double qualityIndex = 0.0;
            CalibrationDataStorage tds = null;
            StringBuilder buff = new StringBuilder();
            for(CorrelationModel cm : project.getCorrModelManager().getElements())
            {
                for(Phase p : cm.getPhaseManager().getEnabledPhases())
                {
                    // Phases already disabled by the reducer check are not rechecked, so each
                    // phase is listed only once.
                    if(tmpDisabledPhases.contains(p))
                        continue;
                    try
                    {
                        tds = p.newCalibrationDataStorage();
                        qualityIndex = p.getQualityIndex(tds);
                        // The comparison is strict, so quality equal to the threshold passes. With
                        // a threshold of 0.9, a quality of 0.8999 disables the phase.
                        if(qualityIndex < project.getProjectSettings().getDynamicTrainingQualityIndex())
                        {
                            p.setEnabled(false);
                            tmpDisabledPhases.add(p);
                            buff.append("\n").append(p.getName()).append(" phase in the ")
                            .append(UserToolkit.getParent(CorrelationModel.class, p).getName())
                            .append(" correlation model.");
                            buff.append(" Data Quality = ").append(nf.format(qualityIndex));
                        }
                        tds.close();
                        tds = null;
                    }
                    catch(Throwable t)
                    {
                        if(tds != null)
                        {
                            try
                            {
                                tds.close();
                            }
                            catch(Throwable ignore){}
                            tds = null;
                        }
                        p.setEnabled(false);
                        tmpDisabledPhases.add(p);
                        buff.append("\n").append(p.getName()).append(" phase in the ")
                                .append(UserToolkit.getParent(CorrelationModel.class, p).getName())
                                .append(" correlation model.");
                        buff.append(" Unable to determine data quality.");
                    }
                }
            }

            if(buff.length() > 0)
            {
            	phaseReEnableRequired = true;
                pStatus.appendln("Mimimum Data quality Required for Dynamic Calibration : "+
                        nf.format(project.getProjectSettings().getDynamicTrainingQualityIndex()));
                pStatus.appendln("Dynamic Calibration will not be performed for the following phases");
                pStatus.appendln(buff.toString());
            }
            
            //Report the phases whose enabled state changed.
            if(tmpDisabledPhases.size() > 0)
            {
            	for(Phase p : tmpDisabledPhases)
                    RunPHM.runphm.projectChanged(p);
            }
            
            //Cache the manager.
    		CorrelationModelManager corrModelMngr = project.getCorrModelManager();
    		
    		//Check that if this project even has at least one training Phase. If not, there is nothing to calibrate.
            boolean noUpdatePhases = true;
            for(CorrelationModel cm : corrModelMngr.getElements())
            {
            	// This is true only when every correlation model has no enabled phases. The early
            	// return still re-enables any disabled phases in the finally block.
            	noUpdatePhases = noUpdatePhases && cm.getPhaseManager().getEnabledPhases().isEmpty();
            }

            if(noUpdatePhases)
            {
            	return true;
            }
            
        	DataStore dStore = project.getDataStore();
        	dStore.setSuspending(false);
    		pStatus.appendln("\nStarting to calibrate the correlation models...");
    		
			//At this point, everything is ready for calibration. So begin the calibration process.
			project.calibrationStarted();
			// This is set right after calibrationStarted, so any later exit makes the finally
			// block call calibrationStopped.
			trainStoppingRequired = true;
			
			if(trainThread.isStopping())
			{
				return false;
			}
			
			//create a history for the current project, so that the project can be rolled back
			//if calibration is not a success.
			project.makeHistoryForCurrentProject(new File(ApplicOptions.getDefaultTmpDir()));
    		//if this point is reached successfully, then you need to record history, so that user can roll the project back.
	        storeRollBackReq = true;
		
	        //Collect all phase data for all correlation models
	        pStatus.appendln("\nStarting to collect the reduced data...");    
	        // Stages run as reduce, one-pass observation, multi-pass observation, one-pass
	        // prediction/residual, then multi-pass prediction/residual, with a stop check between
	        // each.
	        corrModelMngr.reduce(pStatus);
	        pStatus.appendln("\nReduced data collection was successful.");
	        
	        if(trainThread.isStopping())
			{
				return false;
			}
			
			pStatus.appendln("\nStarting one-pass calibration with observations...");    
			corrModelMngr.trainOnePassObs(pStatus);
	        
	        if(trainThread.isStopping())
			{
				return false;
			}
			
	        pStatus.appendln("\nStarting multi-pass calibration with observations...");    
	        corrModelMngr.trainMultiPassObs(pStatus);
	        
	        if(trainThread.isStopping())
			{
				return false;
			}
	        
	        pStatus.appendln("\nStarting one-pass calibration with predictions and residuals...");    
			corrModelMngr.trainOnePassPredRes(pStatus);
	        
	        if(trainThread.isStopping())
			{
				return false;
			}
	        
	        pStatus.appendln("\nStarting multi-pass calibration with predictions and residual...");    
	        corrModelMngr.trainMultiPassPredRes(pStatus);
	        
	        if(trainThread.isStopping())
			{
				return false;
			}
	        
	        pStatus.appendln("\nFinalizing calibration...");    
	        try
	        {
	        	// Failures are ignored here, and the flag stays set, so the finally block tries
	        	// calibrationStopped once more.
	        	project.calibrationStopped();
	        	trainStoppingRequired = false;
	        }
			catch (Throwable t){}
			
			if(trainThread.isStopping())
			{
				return false;
			}
			
			// Phases are re-enabled before the prognostic update and the data copy. The flag is
			// cleared so the finally block does not repeat this.
			if(phaseReEnableRequired)
            {
                //rolling back phases that were temporarily disabled for dynamic calibration
                //assuming project is now calibrated at this point.
				for(Phase tmpDisPhase : tmpDisabledPhases)
            	{
					tmpDisPhase.setEnabled(true);
					RunPHM.runphm.projectChanged(tmpDisPhase);
            	}//end for
            }
			phaseReEnableRequired = false;
			
			//Training prognostic model calibration only if there is any prognostic models and 
			//we have training data sets.
			if(project.getProgModelManager().getElements().size() > 0 && 
					project.getProgModelManager().getProgTrainingDataSets().keySet().size() > 0)
			{
				pStatus.appendln("\nUpdating prognostic models...");
				// Resetting before the start makes the wait below block until this run's callback
				// fires.
				doneProgUpdate = false;
				ArrayList<OfflineDataSet> progTrainDSets = new ArrayList<OfflineDataSet>();
				progTrainDSets.addAll(project.getProgModelManager().getProgTrainingDataSets().keySet());
				PrognosticModelTrainExec progTrainExec = new PrognosticModelTrainExec(project,progTrainDSets,
						pStatus,new CallBackForProgCalibUpdate());
				RunPHM.runphm.getThreadReg().start(progTrainExec);
				// This blocks until the callback fires. An error becomes an exception, which leads
				// to the catch and a rollback to rollBackID.
				waitForProgCalibUpdate();
				if(doneProgUpdateWithErr)
					throw new Exception("Unable to update prognostic model calibration");
				pStatus.appendln("\nUpdated prognostic models...");

			}
			
			if(tmpDisabledPhases.size() > 0)
			{
				//Some phases may have been disabled if dynamic calibration needs to calibrate only data 
				//that meets an input quality index threshold. Now, time to put the calibration data back
				//into other phases of interest. So, in that case, update your data store again with
				//training data.
				pStatus.appendln("\nUpdating last calibration data store...");
				
				//Now create the project snapshots for this config
		        long enabledPhaseProjVersion = project.getIdentifier();
		        // Disabled phases get calibration data from the pre-run version, and enabled
		        // phases get it from the version calibrated just now.
		        long disabledPhaseProjVersion = rollBackID;
		        
		        // This second snapshot is taken before the calibration data is rewritten.
		        project.makeHistoryForCurrentProject(new File(ApplicOptions.getDefaultTmpDir()));
		        
				//First let your disabled guys hijack the rolled back project
				for(Phase p : tmpDisabledPhases)
				{
					p.copyCalibData(p.newCalibrationDataStorage(disabledPhaseProjVersion), p.newCalibrationDataStorage());
				}
				
				//Then you let your enabled guys hijack their current project and rewrite their obs calib data store
				for(CorrelationModel cm : corrModelMngr.getElements())
		        {
		            for(Phase p : cm.getPhaseManager().getEnabledPhases())
		            {
		            	// Phases re-enabled above show up among the enabled phases again and must
		            	// not be overwritten with the current version's data.
		            	if(tmpDisabledPhases.contains(p))
		                    continue;
		            	p.copyCalibData(p.newCalibrationDataStorage(enabledPhaseProjVersion), p.newCalibrationDataStorage());
		            }
		        }
			}
			
			pStatus.appendln("\nCalibration successful.");
			// This is cleared only after every step succeeds, so any earlier return or exception
			// rolls the project back.
			storeRollBackReq = false;
            return true;
    	}
        catch(Throwable lastThrowable)
        {

            pStatus.appendln(UserToolkit.getDetailedErrorMessage(lastThrowable));
        	return false;
        }
        finally
        {
        	pStatus.appendln("");
    		//stop calibration if required
    		if(trainStoppingRequired)
    		{
    			try
    			{
    				project.calibrationStopped();
    				trainStoppingRequired = false;
    			}
    			catch (Throwable t){}
    		}
    		
    		if(phaseReEnableRequired)
    		{
        		for(Phase tmpDisPhase : tmpDisabledPhases)
            	{
					tmpDisPhase.setEnabled(true);
        			try
        			{
    					RunPHM.runphm.projectChanged(tmpDisPhase);
        			}
            		catch (Exception ex) 
            		{
            			// The phase stays re-enabled even if the change notification fails; the
            			// failure is only reported.
            			pStatus.appendln("\nUnable to re-enable phase " + UserToolkit.getParent(CorrelationModel.class, tmpDisPhase).getName() +
                        		":" + tmpDisPhase.getName());
        			}
            	}
    		}
    		
    		if(storeRollBackReq)
    		{
    			try
    			{
    				pStatus.appendln("\nRolling back project to last calibrated state");
    				// A failed rollback is only reported, and train still returns false.
    				project.getProjectHistory().rollback(rollBackID);
    			}
    			catch(DStoreException ex)
    			{
    				pStatus.appendln("\nUnable to rollback project");
    			}
    		}
        }
    }
	
	/**
	 * Method to serve as a basic central point to put each calling thread to
	 * wait till the prognostic model update is done
	 */
	private synchronized void waitForProgCalibUpdate()
	{
		// The loop guards against spurious wakeups, and interrupts are ignored, so only the
		// callback ends the wait.
		while(!doneProgUpdate)
		{
			try
			{
				this.wait();
			}
			catch(InterruptedException ex)
			{
				continue;
			}
		}
	}
	
	/**
	 * Method to serve as a basic central point to notify each calling thread 
	 * that the prognostic model update is done
	 */
	private synchronized void notifyProgCalibUpdate()
	{
		this.notifyAll();
	}
	
	/**
	 * An inner class to serve as the call back functionality when the prognostic model update is finished
	 */
	class CallBackForProgCalibUpdate implements ThreadCallBack 
	{

		public void doneRunningThread(boolean error) 
		{
			// Both flags are written before notifyProgCalibUpdate takes the monitor, so the
			// waiting thread reads them once it wakes.
			doneProgUpdate = true;
			doneProgUpdateWithErr = error;
			//Notify to the calling thread that update is done
			notifyProgCalibUpdate();
		}
		
	}
}
