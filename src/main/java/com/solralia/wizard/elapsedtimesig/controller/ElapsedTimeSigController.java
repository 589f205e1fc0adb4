/*
 * Runs a two-screen wizard that names an elapsed time signal, then sets its unit and service start
 * time, and adds it to or updates it in the project. startWizard creates one controller instance
 * and reuses it until closeWizard drops it. actionPerformed reads the shown screen into the
 * signal, runs the validator and moves between screens. Next on the units screen acts as Finish:
 * it confirms any calibration impact, commits through addElapsedTimeSignalToModel and notifies the
 * update listener. When an existing signal is edited, its name, unit and start time are kept first
 * and put back on Cancel, on window close or on a new startWizard call.
 */
package com.solralia.wizard.elapsedtimesig.controller;

import com.solralia.core.UserToolkit;
import com.solralia.gui.ErrorDialog;
import com.solralia.model.RunPHM;
import com.solralia.project.model.Project;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.wizard.elapsedtimesig.gui.ElapsedTimeSigNameScreen;
import com.solralia.wizard.elapsedtimesig.gui.ElapsedTimeSigUnitsScreen;
import com.solralia.wizard.elapsedtimesig.gui.ElapsedTimeSignalFrame;
import com.solralia.wizard.elapsedtimesig.validator.ElapsedTimeSigValidator;
import com.solralia.wizard.gui.OptionDialog;
import com.solralia.wizard.util.Constants;
import com.solralia.wizard.util.PropertyUpdate;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class ElapsedTimeSigController implements ActionListener, MouseListener, WindowListener{

	static final Logger logger = Logger.getLogger("ElapsedTimeSigController.class");

	// Singleton Instance
	private static ElapsedTimeSigController controllerInstance = null; 

	// Defines possible Screens
	public enum ScreenType {NameScreen, UnitsScreen}

	// Epoch Time
	private Long epochTime = 0l;

	// Tracking Variables
	boolean previousScreenExist = false;
	boolean isValid = false;
	/**
	 * Set by setNavigation when it turns Next into Finish, so that Finish is turned back to Next
	 * only once; previousScreenExist does the same for the Back button.
	 */
	boolean finishButtonExist = false;
	/**
	 * Set only by showNameScreen and showUnitsScreen, and read by the switches in actionPerformed
	 * and by setNavigation.
	 */
	ScreenType currentScreen = null;

	// Validation error list
	List<String> errors = null;
	List<String> messages = null;

	// Color Theme
	private Constants.COLOR_THEME theme = Constants.COLOR_THEME.DEFAULT;

	private Project model;
	/**
	 * The signal the screens write into. It is the same object as oldElapsedTimeSignal when
	 * editing, and a fresh one when defining a new signal.
	 */
	private ElapsedTimeSignal elapsedTimeSignal;
	/**
	 * The signal passed in by the caller, or null for a new signal; restoreEditedValues writes
	 * back to this object.
	 */
	private ElapsedTimeSignal oldElapsedTimeSignal;
	// What the wizard can change on the edited signal, as it was when editing began
	private String oldName;
	private ElapsedTimeSignal.ELAPSED_TIME_UNITS oldSelectedUnit;
	private long oldServiceStartTime;
	/**
	 * The raw selection from the last units screen read; any value that is not an
	 * ELAPSED_TIME_UNITS constant is stored on the signal as OTHER.
	 */
	private Object selectedUnit;

	/**
	 * The wizard window that holds the current screen panel and the Back and Next/Finish buttons.
	 */
	private ElapsedTimeSignalFrame mainFrame;
	// Receives the finished signal
	private PropertyUpdate updateListener;

	// Singleton Method
	public static void startWizard(Project model, JComponent parent, ElapsedTimeSignal timeSignal,
			PropertyUpdate updateListener)
	{
		// The first call builds the controller. If the constructor throws, for example after
		// rejecting the model and showing why, controllerInstance stays null and the call returns
		// without a window.
		if(controllerInstance == null)
		{
			try
			{controllerInstance = new ElapsedTimeSigController(model, parent, timeSignal, updateListener);}
			catch(Throwable t) {	return;}
		}
		else
		{
			// The edit being replaced is abandoned, as on Cancel.
			controllerInstance.restoreEditedValues();
			// Later calls point the live wizard at the new model, listener and signal and restart
			// it at the name screen.
			controllerInstance.model = model;
			controllerInstance.updateListener = updateListener;
			controllerInstance.oldElapsedTimeSignal = timeSignal;
			// A null signal means a new signal is being defined. Otherwise the passed object
			// itself is edited, not a copy; Cancel and closing the window put its remembered values
			// back.
			if(controllerInstance.oldElapsedTimeSignal == null)
			{
				controllerInstance.elapsedTimeSignal = new ElapsedTimeSignal();
				controllerInstance.elapsedTimeSignal.setName("New Deg Signal");
			}
			else
				controllerInstance.elapsedTimeSignal = controllerInstance.oldElapsedTimeSignal;
			// Must run after elapsedTimeSignal is chosen, because it reads the values to restore
			// from that object.
			controllerInstance.keepEditedValues();
			controllerInstance.showNameScreen();
			// With the name screen current, this turns Finish back to Next and disables Back.
			controllerInstance.setNavigation();
		}
		controllerInstance.mainFrame.toFront();
	}

	// Constructor
	private ElapsedTimeSigController(Project model, JComponent parent, ElapsedTimeSignal timeSignal,
			PropertyUpdate updateListener) throws Exception
	{
		this.model = model;
		this.updateListener = updateListener;
		oldElapsedTimeSignal = timeSignal;

		// The model is checked before any window is made, so a rejected model only shows its
		// reasons and throws to startWizard.
		List<String> validationErrors = ElapsedTimeSigValidator.validateModelForWizard(model);
		if((validationErrors != null) && (validationErrors.isEmpty() == false))
		{
			ErrorDialog.showErrorDialog(parent, parent, "Cannot define Elapsed Time Signal", getString(validationErrors));
			throw new Exception();
		}

		// The controller itself is handed to the frame twice, so its listener methods receive the
		// frame's events.
		mainFrame = new ElapsedTimeSignalFrame(this, this, theme);
		// Back starts disabled and Next enabled for the first screen; setNavigation is not called
		// here, so both flags stay false to match.
		mainFrame.setBackEnabled(false);
		mainFrame.setNextEnabled(true);
		mainFrame.setVisible(true);
		mainFrame.setAlwaysOnTop(true);

		if(oldElapsedTimeSignal == null)
		{
			elapsedTimeSignal = new ElapsedTimeSignal();
			elapsedTimeSignal.setName("New Deg Signal");
		}
		else
			elapsedTimeSignal = oldElapsedTimeSignal;
		keepEditedValues();

		showNameScreen();
	}

	/**
	 * Closes the frame and clears the instance so that the next startWizard builds a fresh
	 * controller; with no instance it only sets null.
	 */
	public static void closeWizard()
	{
		if(controllerInstance != null)
			controllerInstance.mainFrame.closeWizard();
		controllerInstance = null;
	}

	public void windowOpened(WindowEvent windowEvent) {}
	/**
	 * Closing the window counts as Cancel: edits to an existing signal are undone before the
	 * wizard is dropped.
	 */
	public void windowClosing(WindowEvent windowEvent) 
	{  
		restoreEditedValues();
		ElapsedTimeSigController.closeWizard();	
	}
	public void windowClosed(WindowEvent windowEvent) {}

	public void windowIconified(WindowEvent windowEvent) {}
	public void windowDeiconified(WindowEvent windowEvent) {	}
	public void windowActivated(WindowEvent windowEvent) {}
	public void windowDeactivated(WindowEvent windowEvent) {}
	public void mouseClicked(MouseEvent mouseEvent) {}
	public void mousePressed(MouseEvent mouseEvent) {}
	public void mouseReleased(MouseEvent mouseEvent) {}
	public void mouseEntered(MouseEvent mouseEvent) {}
	public void mouseExited(MouseEvent mouseEvent) {}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// Each event starts with no errors and Next enabled; errors collected below are shown in
		// one dialog at the end.
		errors = null;	messages = null;
		mainFrame.setNextEnabled(true);
		// Cancel undoes edits to an existing signal and closes, then returns before any dialog or
		// navigation update.
		if((e.getActionCommand().equalsIgnoreCase("Cancel")) == true)
		{
			restoreEditedValues();
			ElapsedTimeSigController.closeWizard();
			return;
		}
		else if((e.getActionCommand().equalsIgnoreCase("Next")) == true)
		{
			switch(currentScreen)
			{
			case NameScreen:
				// The typed name is written to the signal before it is validated, so a rejected
				// name stays on the signal; for an existing signal, Cancel or closing puts the old
				// name back.
				processNameScreen();
				errors = ElapsedTimeSigValidator.validateNameScreen(model, elapsedTimeSignal);
				// On errors the name screen stays and takes focus, and the errors are shown at the
				// end of the method.
				if(errors != null && errors.isEmpty() == false)
					mainFrame.getCurrent().requestFocusInWindow();
				else
					showUnitsScreen();
				break;

			case UnitsScreen:
				processUnitsScreen();
				errors = ElapsedTimeSigValidator.validateUnitsScreen(model, elapsedTimeSignal, selectedUnit, epochTime);
				if(errors != null && errors.isEmpty() == false)
					break;

				// A signal used for calibration needs confirmation. Any answer but Yes returns
				// before the error dialog and setNavigation, leaving the wizard on the units
				// screen with the read values already on the signal.
				if(model.getProgModelManager().isDegSigUsedForCalibration(elapsedTimeSignal) == true)
				{
					int option = JOptionPane.showConfirmDialog(mainFrame, 
							"Changing this degradation signal will invalidate calibration of one or more prognostic models. \n Do you want to continue?", 
							"Confirm update", JOptionPane.YES_NO_OPTION);
					if(option != JOptionPane.YES_OPTION)
						return;
				}

				// updateElapsedTimeSignal returns an empty list, so a valid units screen always
				// goes on to addElapsedTimeSignalToModel.
				errors = updateElapsedTimeSignal();
				// On success the wizard closes; if the commit fails, its own dialog has already
				// been shown and the wizard stays on the units screen.
				if((errors == null || errors.isEmpty() == true) && addElapsedTimeSignalToModel() == true)
				{
					ElapsedTimeSigController.closeWizard();
					return;
				}
				break;
			default:
				break;
			}
		}
		else if((e.getActionCommand().equalsIgnoreCase("Back")) == true)
		{
			// Back only acts on the units screen: valid values are kept and the name screen is
			// shown, otherwise the user chooses between dropping them and staying to correct them.
			switch(currentScreen)
			{
			case UnitsScreen:
				processUnitsScreen();
				errors = ElapsedTimeSigValidator.validateUnitsScreen(model, elapsedTimeSignal, selectedUnit, epochTime);
				boolean added = false;
				if(errors == null || errors.isEmpty() == true)
				{
					errors = updateElapsedTimeSignal();
					if((errors == null || errors.isEmpty() == true))
						added = true;
				}
				// If the data is invalid and the user declines to lose it, the units screen stays
				// current.
				if((added) || (OptionDialog.showConfirmDialog(mainFrame, theme, "Lose data on screen", 
						"Do you want to lose data on this screen? If not please correct the following errors :\n" + getString(errors))))
				{
					showNameScreen();
					errors = null;
				}
				// Any errors were already listed in the confirm dialog, so they are cleared to
				// keep the end-of-method dialog from repeating them.
				if(added == false)
					errors = null;

			default:
				break;
			}
		}
		// Shows one dialog for all collected errors, then updates the buttons for whichever screen
		// is current.
		if(errors != null && errors.isEmpty() == false)
			OptionDialog.showErrorDialog(mainFrame, theme, "Elapsed Time Signal Wizard Error", getString(errors));
		setNavigation();
	}

	private void processNameScreen()
	{
		// The cast assumes the name screen is current; with another panel it throws
		// ClassCastException.
		ElapsedTimeSigNameScreen nameScreen = (ElapsedTimeSigNameScreen)mainFrame.getCurrent();
		elapsedTimeSignal.setName(nameScreen.getSigName());
	}

	private void processUnitsScreen()
	{
		ElapsedTimeSigUnitsScreen unitsScreen = (ElapsedTimeSigUnitsScreen)mainFrame.getCurrent();
		selectedUnit = unitsScreen.getSelectedUnit();
		// A null epoch leaves the signal's start time as it was.
		epochTime = unitsScreen.getEpoch();
		elapsedTimeSignal.setSelectedUnit(selectedUnit instanceof ElapsedTimeSignal.ELAPSED_TIME_UNITS ?
				(ElapsedTimeSignal.ELAPSED_TIME_UNITS) selectedUnit : ElapsedTimeSignal.ELAPSED_TIME_UNITS.OTHER);
		if(epochTime != null)
			elapsedTimeSignal.setServiceStartTime(epochTime);
	}

	private void keepEditedValues()
	{
		// Reads from elapsedTimeSignal, which for an edit is the same object that
		// restoreEditedValues writes back to.
		oldName = elapsedTimeSignal.getName();
		oldSelectedUnit = elapsedTimeSignal.getSelectedUnit();
		oldServiceStartTime = elapsedTimeSignal.getServiceStartTime();
	}

	/**
	 * Puts the values kept when editing began back on the edited signal. A new signal is not in
	 * the project, so nothing is done for it. The name is set only if it changed, as setName
	 * tells its listener even when it did not.
	 */
	private void restoreEditedValues()
	{
		if(oldElapsedTimeSignal == null)
			return;
		if(oldName.equals(oldElapsedTimeSignal.getName()) == false)
			oldElapsedTimeSignal.setName(oldName);
		oldElapsedTimeSignal.setSelectedUnit(oldSelectedUnit);
		oldElapsedTimeSignal.setServiceStartTime(oldServiceStartTime);
	}

	private void showNameScreen()
	{
		// A new panel is built from the signal's current values each time, so returning with Back
		// shows the name as last stored.
		mainFrame.setCurrent(new ElapsedTimeSigNameScreen(model, elapsedTimeSignal, mainFrame, theme));
		mainFrame.getCurrent().requestFocusInWindow();
		currentScreen = ScreenType.NameScreen;
	}

	private void showUnitsScreen()
	{
		mainFrame.setCurrent(new ElapsedTimeSigUnitsScreen(model, elapsedTimeSignal, mainFrame, theme));
		currentScreen = ScreenType.UnitsScreen;
	}

	/**
	 * Writes the last read unit and epoch to the signal again, and does nothing when no unit was
	 * selected. The returned list is always empty.
	 */
	private List<String> updateElapsedTimeSignal()
	{
		List<String> errors = new ArrayList<String>();

		if(selectedUnit != null)
		{
			elapsedTimeSignal.setSelectedUnit(selectedUnit instanceof ElapsedTimeSignal.ELAPSED_TIME_UNITS ?
					(ElapsedTimeSignal.ELAPSED_TIME_UNITS) selectedUnit : ElapsedTimeSignal.ELAPSED_TIME_UNITS.OTHER);
			elapsedTimeSignal.setServiceStartTime(epochTime);
		}
		return errors;
	}

	private boolean addElapsedTimeSignalToModel()
	{
		// If no signal with this name is in the manager, the signal is added and the project is
		// notified with the manager, and the add is undone if notification throws. Otherwise the
		// project is notified with the signal as modified.
		if(model.getDegSignalManager().getElement(elapsedTimeSignal.getName()) == null)
		{
			model.getDegSignalManager().addElement(elapsedTimeSignal);
			try
			{
				RunPHM.runphm.projectChanged(model.getDegSignalManager());
			}
			catch(Throwable t)
			{
				OptionDialog.showErrorDialog(mainFrame, theme, "Elapsed Time Signal Wizard Error", "Unable to add " + 
						elapsedTimeSignal.getName() + "\n" + UserToolkit.getDetailedErrorMessage(t));
				model.getDegSignalManager().removeElement(elapsedTimeSignal);
				return false;
			}
		}
		else
		{
			try
			{RunPHM.runphm.projectChanged(elapsedTimeSignal);	}
			catch(Throwable t)
			{
				OptionDialog.showErrorDialog(mainFrame, theme, "Elpased Time Signal Wizard Error", "Unable to modify " + 
						elapsedTimeSignal.getName() + "\n" + UserToolkit.getDetailedErrorMessage(t));
				return false;
			}
		}

		// The listener is told only after a successful add or update.
		if(updateListener != null)
			updateListener.setProperty("ElapsedTimeSig", elapsedTimeSignal);
		return true;
	}

	/**
	 * Swaps Next and Finish and toggles Back only when the screen kind changes, using the two
	 * flags to remember the last state. Going from the name screen to the units screen turns Next
	 * into Finish and enables Back; going Back reverses both.
	 */
	private void setNavigation()
	{
		if(currentScreen == ScreenType.UnitsScreen)
		{
			mainFrame.setNextToFinish();
			finishButtonExist = true;
		}
		else if(finishButtonExist)
		{
			mainFrame.setFinishToNext();
			finishButtonExist = false;
		}

		if(currentScreen == ScreenType.NameScreen)
		{
			mainFrame.setBackEnabled(false);
			previousScreenExist = false;
		}
		else  if(previousScreenExist == false)
		{
			mainFrame.setBackEnabled(true);
			previousScreenExist = true;
		}
	}

	private String getString(List<String> strings)
	{
		// Each message is followed by a newline; an empty list gives an empty string.
		StringBuilder s = new StringBuilder();
		for(String str : strings)
			s.append(str).append("\n");
		return s.toString();
	}
}
