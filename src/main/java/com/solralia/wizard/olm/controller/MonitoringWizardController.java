package com.solralia.wizard.olm.controller;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.PHMException;
import com.solralia.core.UserToolkit;
import com.solralia.gui.DesignWindow;
import com.solralia.gui.EditorPanel;
import com.solralia.gui.StatusPanel;
import com.solralia.gui.utils.UserOptionPane;
import com.solralia.model.MonitorExecThread;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.OnlineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.project.model.ProjectSettings;
import com.solralia.wizard.gui.OptionDialog;
import com.solralia.wizard.olm.gui.MonitoringScreen;
import com.solralia.wizard.olm.gui.MonitoringWizardPanel;
import com.solralia.wizard.olm.gui.SelectMonitoringDataSetScreen;
import com.solralia.wizard.olm.validator.MonitoringValidator;
import com.solralia.wizard.util.Constants;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

/**
 * Controller class for Online Monitoring Wizard.
 */
public class MonitoringWizardController implements ActionListener, ProjectAccessingListener
{
	/** Enum to identify all wizard screens in Online Monitoring Wizard. */
	public enum ScreenType {MonitoringDataSetScreen, MonitoringScreen};
	
	/** Internal worker thread for running online monitoring. */
	private MonitorExecThread monitorExec = null;
	
	/** Monitoring dataset to be used for online monitoring. */
	private OnlineDataSet monitoringDataSet = null;
	
	/** Flag indicating if previous monitoring session stored data must be cleared.*/
	private boolean clearLastMonitoringData = false;

	/** Flag identifying if there is a previous screens in Online Monitoring Wizard.*/
	private boolean previousScreenExist = false;

	/** Flag identifying if there is no more screens in Online Monitoring Wizard.*/
	private boolean finishButtonExist = false;

	/** Type of current screen being displayed in Online Monitoring Wizard.*/
	private ScreenType currentScreen = null;

	/** List to hold errors/messages to be displayed by Online Monitoring Wizard.*/
	private List<String> errors = null;

	/** Model on which Online Monitoring Wizard is used.*/	
	private Project model;

	/** Wizard main panel. User interface for Online Monitoring Wizard.*/	
	private MonitoringWizardPanel mainFrame;

	/** Parent frame for Online Monitoring Wizard.*/	
	private JFrame parent;

	/** Date Format for user display of all date values in Online Monitoring Wizard.*/	
	private EncodingFormatter tf;
		
	/** Status Panel used in Online Monitoring Wizard.*/	
	private StatusPanel statusPanel;

	/** Color theme used in the Online Monitoring Wizard.*/	
	private Constants.COLOR_THEME theme = Constants.COLOR_THEME.GREEN;
	

	/**
	 * Constructor for Online Monitoring Wizard controller.
	 * 
	 * @param model Selected project for Online Monitoring.
	 * @param parent Main GUI frame.
	 * @param theme GUI color theme.
	 */
	private MonitoringWizardController(Project model, JFrame parent, Constants.COLOR_THEME theme)
	{
		this.model = model;
		this.parent = parent;
		this.theme = theme;
		
		try
		{
			// If the project's date format cannot be built, "NUMBER" is tried. If that also fails,
			// tf stays null.
			this.tf = EncodingFormatter.newInstance(model.getProjectSettings().getGMTDateFormatName()); 
		}
		catch (Throwable t) 
		{
			try {this.tf = EncodingFormatter.newInstance("NUMBER");} catch(Throwable e){}
		}
		
		// The frame must exist before showDataSetScreen, which places its screen into it.
		mainFrame =  new MonitoringWizardPanel(this, parent, theme);
		mainFrame.setBackEnabled(false);
		mainFrame.setNextEnabled(true);
		mainFrame.setVisible(true);
		
		showDataSetScreen();	
	}

	/** Singleton instance of Online Monitoring Wizard controller.*/	
	private static MonitoringWizardController controllerInstance;
	
	/**
	 * Open the wizard and associate with current model.
	 * @param model Model on which Online Monitoring Wizard is used.
	 * @param parent Main GUI frame.
	 * @param theme GUI color theme.
	 * @throws Exception
	 */
	public static MonitoringWizardPanel startWizard(Project model, DesignWindow parent, Constants.COLOR_THEME theme) throws Exception
	{
		// Only one controller exists at a time. While one is open, later calls return its panel
		// and ignore the new model, parent and theme.
		if(controllerInstance == null)
		{
			controllerInstance = new MonitoringWizardController(model, parent, theme); 
		}
		
		return controllerInstance.mainFrame;
	}
	
	/**
	 * Closes the wizard.
	 */
	public static void closeWizard()
	{
		if(controllerInstance != null)
		{
			controllerInstance.mainFrame.closeWizard();
			// Clearing the instance lets the next startWizard build a fresh controller, and makes
			// isWizardClosed true.
			controllerInstance = null;
		}
	}
	
	/**
	 * 
	 * @return true when the Online Monitoring Wizard is closed.
	 */
	private boolean isWizardClosed()
	{
		return (controllerInstance == null);
	}

	/**
	 * Event handler for the Online Monitoring Wizard. Perform action based on the event element.
	 * 
	 * @param e Event element associated with the event.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Errors are reset for each event, so null means nothing failed during this event.
		errors = null;
		// Next is re-enabled on every event. The stop branch disables it again afterwards.
		mainFrame.setNextEnabled(true);
		
		//if click on cancel button do the cancel action.
		if (e.getActionCommand().equalsIgnoreCase("Cancel"))
		{
			closeWizard();
			return;
		}

		//if click on next button do the next action.
		if (e.getActionCommand().equalsIgnoreCase("Next"))
		{
			switch(currentScreen)
			{
				case MonitoringDataSetScreen:
					// The selection is stored before validation, so it survives a failed check and
					// is shown again by showDataSetScreen.
					processMonitoringDataSetScreen();	
					errors = MonitoringValidator.validateTrainDataSetScreen(monitoringDataSet);
					if (errors == null || errors.isEmpty())
					{
						showMonitorScreen();
					}
					else //screen are not valid, get user back into screen
					{
						//errors in input, get user back to screen
						mainFrame.getCurrent().requestFocusInWindow();
					}
					break;

				case MonitoringScreen:
					break;					
			}
		}
		//if click on back button do the back action.
		else if (e.getActionCommand().equalsIgnoreCase("Back"))
		{
			switch(currentScreen)
			{
				case MonitoringDataSetScreen:
					break;
					
				case MonitoringScreen:
					processMonitoringScreen();
					// processMonitoringScreen never sets errors, so going back always succeeds
					// here.
					if (errors == null || errors.isEmpty())
					{
						showDataSetScreen();	
					}
					else //screen are not valid, get user back into screen
					{
						//errors in input, get user back to screen
						mainFrame.getCurrent().requestFocusInWindow();
					}
					break;
			}		
		}
		//if click on start button do onlineMonitoring action.
		else if (e.getActionCommand().equalsIgnoreCase("Start Monitoring"))
		{
			switch(currentScreen)
			{
				case MonitoringDataSetScreen:
					break;
					
				case MonitoringScreen:
					/*
					 * If User has changed any field in Editor panel before clicking start button.
					 * This will make sure the changes are saved after validation and user conseqently
					 * will get meaningful error messages to resolve the same.
					 */ 
				    try
				    {
				    	// Pending editor changes are committed first, so the checks below see
				    	// them.
				    	EditorPanel.elementChanged();
				    }
				    catch(Exception ex)
				    {
				    	errors = new ArrayList<String>();
						errors.add(ex.getMessage());
				    }
					
					// statusPanel is taken from the current screen here and is used by the start
					// steps below.
					processMonitoringScreen();
					
					if(!model.isCalibrated())
					{
						// Each failing check replaces the list rather than adding to it. Only the
						// last failure's messages are shown.
						errors = new ArrayList<String>();
						errors.add("Model is not calibrated. Please calibrate the model before online monitoring.");
					}
					
					/*
					 * Save model if changed
					 */
					try
					{
						((DesignWindow)parent).saveExistingModelIfChanged();					
					}
					catch(Exception se)
					{
						errors = new ArrayList<String>();
						errors.add("Unable to save model changes before online monitoring");
						errors.add(se.getMessage());
					}
					
					/*
					 * If dynamic calibration is enabled, but the model file
					 * is read only return error message indicating the same.
					 * Also request for Write Password, if it is defined. 
					 */
					if(errors == null 
							&& model.getProjectSettings().isAutoModelCalibrationUpdate() 
							&& ((DesignWindow)parent).isReadOnlyElement())
					{
						if(((DesignWindow)parent).isWritePwdRequired())
						{
							char pwd[] = UserOptionPane.showPasswordPane(parent, "Enter password:", "Model Write Password");
							// A cancelled dialog returns null, which counts as a wrong password.
							// Arrays.equals compares the characters one by one.
							if(pwd == null || !Arrays.equals(pwd, model.getWritePassword()))
							{
								errors = new ArrayList<String>();
								errors.add("Invalid Write Password");
								errors.add("Write Password is required to save model after dynamic calibration");
								errors.add("If you want to disable dynamic calibration please edit the Model Settings by selecting Model->Model Settings from the application menu.");
							}
						}
						else
						{
							errors = new ArrayList<String>();
							errors.add("Model file is write-protected.");
							errors.add("Dynamic calbration requires model file to be writeable.");
							errors.add("Please disable dynamic calibration using the Model Settings Dialog OR");
							errors.add("Make model file writable");
						}
					}
				
					//if the model is valid, i.e. no errors, perform onlineMonitoring.
					if(errors == null || errors.isEmpty())
					{
						statusPanel.clearStatus();
						statusPanel.resetLog();
						
						/*
						 * Check previous monitoring session stores and clean it,
						 * if clearLastMonitoringData option is selected.
						 */
						if(clearLastMonitoringData)
						{
							//Get datasets manager
							OnlineDataSetManager mngr = (OnlineDataSetManager)(monitoringDataSet.getParent());
							// Without a manager no clearing is attempted. A clearing failure is
							// only logged, and monitoring still starts.
							if(mngr != null)
							{
								//clear any data stored by previous monitoring session
								try
								{
									mngr.clearStoreData(monitoringDataSet);
								}
								catch(PHMException ex)
								{
									statusPanel.appendln("Error clearing data from last monitoring session");
									statusPanel.appendln(UserToolkit.getDetailedErrorMessage(ex));
								}
							}
						}
						
						//setup monitor exec thread
						monitorExec = new MonitorExecThread((DesignWindow)parent, statusPanel, monitoringDataSet, new MonitoringThreadCallBackImpl());
						
						// Start becomes Pause and Cancel becomes Stop before the thread runs.
						mainFrame.setCancelToStop();
						mainFrame.setNextToPause();
						
						mainFrame.setBackEnabled(false);
						mainFrame.setCancelEnabled(true);

						RunPHM.runphm.getThreadReg().start(monitorExec);
						// Returning skips setNavigation, which would turn Next back into Start.
						return;
					}
					else //screen are not valid, get user back into screen
					{
						//errors in input, get user back to screen
						mainFrame.getCurrent().requestFocusInWindow();
					}
					break;
			}			
		}
		//if click on stop button do onlineMonitoring action.
		else if(e.getActionCommand().equalsIgnoreCase("Stop Monitoring"))
		{
			switch(currentScreen)
			{
				case MonitoringDataSetScreen:
					break;
					
				case MonitoringScreen:
					// isStopping keeps a second Stop from acting. Next and Cancel stay disabled
					// until doneRunningThread restores them.
					if(monitorExec != null && !monitorExec.isStopping())
					{
						monitorExec.setStopping();
						mainFrame.setNextToStart();
						mainFrame.setNextEnabled(false);
						mainFrame.setCancelEnabled(false);
					}
					// Returning here skips the error dialog and setNavigation for this event.
					return;				
			}		
		}
		//if click on pause button do onlineMonitoring action.
		else if(e.getActionCommand().equalsIgnoreCase("Pause Monitoring"))
		{
			switch(currentScreen)
			{
				case MonitoringDataSetScreen:
					break;
					
				case MonitoringScreen:
					if(monitorExec != null && !monitorExec.isStopping())
					{
						// Cancel (Stop) is disabled while paused and enabled again on resume.
						monitorExec.setWaiting(true);
						mainFrame.setNextToResume();
						mainFrame.setCancelEnabled(false);
					}
					return;				
			}		
		}
		//if click on resume button do onlineMonitoring action.
		else if(e.getActionCommand().equalsIgnoreCase("Resume Monitoring"))
		{
			switch(currentScreen)
			{
				case MonitoringDataSetScreen:
					break;
					
				case MonitoringScreen:
					if(monitorExec != null && !monitorExec.isStopping())
					{
						monitorExec.setWaiting(false);
						mainFrame.setNextToPause();
						mainFrame.setCancelEnabled(true);
					}
					return;				
			}		
		}
		
		//display errors in a modal dialog to user
		if(errors != null && !errors.isEmpty())
		{
			OptionDialog.showErrorDialog(mainFrame, theme, "Online Monitoring Wizard Error", getString(errors));
		}
		
		// This runs after Next and Back, and after a Start that failed, but never after a Start
		// that launched the thread.
		setNavigation();
	}
	
	/**
	 * Show the dataset selection screen of Online Monitoring Wizard.
	 */
	private void showDataSetScreen()
	{
		mainFrame.setCurrent(new SelectMonitoringDataSetScreen(model, monitoringDataSet, clearLastMonitoringData, parent, theme));
		mainFrame.getCurrent().requestFocusInWindow(); 
		currentScreen = ScreenType.MonitoringDataSetScreen;
	}
	
	/**
	 * Show the online monitoring screen of Online Monitoring Wizard.
	 */
	private void showMonitorScreen()
	{
		mainFrame.setCurrent(new MonitoringScreen(model, monitoringDataSet, tf, parent, theme));
		mainFrame.getCurrent().requestFocusInWindow(); 
		currentScreen = ScreenType.MonitoringScreen;
	}
	
	/**
	 * Process the selected monitoring dataset from dataset selection screen of Online
	 * Monitoring Wizard.
	 */
	private void processMonitoringDataSetScreen()
	{
			monitoringDataSet = ((SelectMonitoringDataSetScreen)mainFrame.getCurrent()).getSelectedDataSet();
			clearLastMonitoringData = ((SelectMonitoringDataSetScreen)mainFrame.getCurrent()).isClearDataSelected();
	}
	
	/**
	 * Process online monitoring screen of Monitoring Wizard.
	 */
	private void processMonitoringScreen()
	{
		statusPanel = ((MonitoringScreen)mainFrame.getCurrent()).getStatusPanel();
	}
	
	/**
	 * Helper method to set the state of navigation buttons. 
	 */
	private void setNavigation()
	{
		if(currentScreen == ScreenType.MonitoringScreen)
		{
			mainFrame.setNextToStart();
			finishButtonExist = true;
		}
		else
		{
			// The flags record the last applied state, so resetNext and setBackEnabled(true) are
			// called once per change of screen.
			if(finishButtonExist)
			{
				mainFrame.resetNext();
				finishButtonExist = false;
			}
		}
		
		if(currentScreen == ScreenType.MonitoringDataSetScreen)
		{
			mainFrame.setBackEnabled(false);
			previousScreenExist = false;
		}
		else
		{
			if(!previousScreenExist)
			{
				mainFrame.setBackEnabled(true);
				previousScreenExist = true;
			}
		}
	}
	
	/**
	 * Helper method for resetting state of Next, Back, Cancel navigation buttons.
	 */
	private void resetNavigation()
	{
		mainFrame.setNextToStart();
		mainFrame.restCancel();
		mainFrame.setBackEnabled(true);
		mainFrame.setNextEnabled(true);
		mainFrame.setCancelEnabled(true);
	}
	
	/**
	 * Helper method to covert a list of string to a string.
	 * @param s List of Strings.
	 * @return Single string containing all strings.
	 */
	private String getString(List<String> s)
	{
		StringBuilder ss = new StringBuilder();
		for(String str: s)
		{
			// Every message ends with a newline, the last one included. ["a", "b"] becomes
			// "a\nb\n".
			ss.append(str).append("\n");
		}
		return ss.toString();
	}

	/**
	 * Protocol method for opening of a model.
	 */
	@Override
	public void projectOpened(Project model) throws Exception
	{
		 // Only the reference changes. The screen on display is not rebuilt.
		 this.model = model;
	}

	/**
	 * Protocol method for closing of a model.
	 */
	@Override
	public void projectClosed(Project model) throws Exception
	{
		closeWizard();
	}
	
	/**
	 * Protocol method for changes in a model.
	 */
	@Override
	public void projectChanged(Object source) throws Exception
	{
		/*
		 *  If the wizard is already closed, changes don't impact the same.
		 *  Return without looking at the changes.
		 */
		if(isWizardClosed())
		{
			return;
		}
		
		//if model is not already calibrated close the wizard.
		if(!model.isCalibrated())
		{
			closeWizard();
			return;
		}
		
		if((source instanceof OnlineDataSetManager) || (source instanceof OnlineDataSet))
		{
			OnlineDataSetManager dSetMngr = UserToolkit.getParent(OnlineDataSetManager.class, source);
			// Changes from a dataset outside any OnlineDataSetManager are ignored.
			if(dSetMngr ==  null)
				return;
			
			//The wizard should be closed, if its associated model changes
			if(model != UserToolkit.getParent(Project.class, source) || model.getOnlineDataSetManager().getElements().isEmpty())//No datasets on model.
			{
				closeWizard();
				return;
			}
			
			switch(currentScreen)
			{
				case MonitoringDataSetScreen:
					// On the selection screen, the held selection is dropped and the screen's
					// dataset list is rebuilt from the model.
					monitoringDataSet = null;
					((SelectMonitoringDataSetScreen)mainFrame.getCurrent()).updataDataSets(model);
					break;
					
				case MonitoringScreen:
					ArrayList<OnlineDataSet> dSets = model.getOnlineDataSetManager().getElements();
					// If the chosen dataset was removed from the model, the wizard returns to the
					// selection screen.
					if(dSets.indexOf(monitoringDataSet) == -1)
					{
						monitoringDataSet = null;
					}
					
					if(monitoringDataSet == null)
					{
						showDataSetScreen();
						setNavigation();
					}
					break;
			}
		}
		else if(source instanceof ProjectSettings)
		{
			ProjectSettings modelSettings = (ProjectSettings)source;
			if(model != UserToolkit.getParent(Project.class, source))
			{
				closeWizard();
				return;
			}
			
			try
			{
				// This uses the same fallback as the constructor. If both attempts fail, the
				// previous formatter is kept.
				this.tf = EncodingFormatter.newInstance(modelSettings.getGMTDateFormatName()); 
			}
			catch (Throwable t) 
			{
				try {this.tf = EncodingFormatter.newInstance("NUMBER");} catch(Throwable e){}
			}
			
			switch(currentScreen)
			{				
				// Only the monitoring screen shows formatted times, so only it is refreshed.
				case MonitoringScreen:
					((MonitoringScreen)mainFrame.getCurrent()).update(monitoringDataSet, model, tf);
					break;
			}
		}
	}
	
	/**
	 * Call back closure, providing necessary callback functionality to
	 * Online Monitoring Exec Thread.
	 */
	class MonitoringThreadCallBackImpl implements MonitorExecThread.MonitorExecThreadCallBack
	{	
		/**
		 * Last system time, obsrervation for which monitored value was displayed.
		 */
		private long lastTime = Long.MIN_VALUE;
		
		/**
		 * Callback method from Online Monitoring Exec Thread, indicating that current
		 * execution thread is done.
		 */
		public void doneRunningThread(boolean error)
		{
			resetNavigation();
			
			// Once monitorExec is null, later Stop, Pause and Resume events do nothing.
			monitorExec = null;
		}

		/**
		 * Callback method from Online Monitoring Exec Thread, to indicate Monitored
		 * values for new observations.
		 */
		public void displayValues(long time)
		{
			// This timestamp throttles isSignalValueDisplayed. It is updated only when values are
			// actually displayed.
			lastTime = System.currentTimeMillis();
			
			MonitoringScreen screen = ((MonitoringScreen)mainFrame.getCurrent());
			screen.updateTime(tf.format(time));
			screen.updateCorrModelPhase(model);
		}

		/**
		 * Callback method from Online Monitoring Exec Thread, to indicate the
		 * cumulative number of processed observations.
		 */
		public void displayObs(long num)
		{
			MonitoringScreen screen = ((MonitoringScreen)mainFrame.getCurrent());
			screen.updateCumObs(num);
		}

		/**
		 * Callback method from Online Monitoring Exec Thread, indicating that an
		 * observation was validated. Nothing is displayed for it.
		 */
		public void validatedObs()
		{
		}
		
		/**
		 * Callback method from Online Monitoring Exec Thread, to determine if monitoring
		 * GUI should be updated for newly processed observation.
		 * 
		 * @return true when monitoring GUI should be updated for newly processed observation.
		 */
		public boolean isSignalValueDisplayed()
		{
			long currTimeMillis = System.currentTimeMillis();
			boolean sigValDisplayed = false;
			
			// The refresh interval is in seconds and is converted to milliseconds here. With an
			// interval of 2, values refresh at most once every 2000 ms.
			if(lastTime == Long.MIN_VALUE || (currTimeMillis - lastTime) >= ApplicOptions.getRefreshInterval() * 1000.0)
			{
				sigValDisplayed = true;
			}
			
			return sigValDisplayed;
		}
	}
	
}
