/*
 * Runs a three-step Swing wizard (name, then correlation model, then observed signal) that creates
 * a composite observed degradation signal or edits one already in the project. A single controller
 * lives in a static field: startWizard builds or reuses it, and closeWizard clears it. On each
 * Next or Back, the screen shown is read into fields and validated before the next screen is
 * built. The last step writes the chosen signal into compObsSignal and then adds it to the
 * project's degradation signal manager or announces its change. The values recorded by
 * keepEditedValues are put back by restoreEditedValues on Cancel, on window close, or when the
 * wizard is restarted.
 */
package com.solralia.wizard.obsdegsig.controller;

import com.solralia.core.ObservedSignal;
import com.solralia.core.UserToolkit;
import com.solralia.gui.ErrorDialog;
import com.solralia.model.RunPHM;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Project;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositeSignal;
import com.solralia.wizard.gui.OptionDialog;
import com.solralia.wizard.obsdegsig.gui.ObsDegSigCorrModelScreen;
import com.solralia.wizard.obsdegsig.gui.ObsDegSigNameScreen;
import com.solralia.wizard.obsdegsig.gui.ObsDegSigObsSigScreen;
import com.solralia.wizard.obsdegsig.gui.ObsDegSignalFrame;
import com.solralia.wizard.obsdegsig.validator.ObsDegSigValidator;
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

public class ObsDegSigController implements ActionListener, MouseListener, WindowListener
{
    static final Logger logger = Logger.getLogger("ObsDegSigController.class");
    /**
     * The open wizard, or null when there is none, in which case the next startWizard builds a new
     * frame.
     */
    private static ObsDegSigController controllerInstance;
    private boolean smoothingEnabled = false;
    /**
     * Smoothing inputs as last read by processObsSigScreen; the initial 2 holds only until that
     * screen is first read.
     */
    private Short smoothingWindowSize = (short)2;

    /**
     * Track what the frame's Back and Finish buttons are currently set to, so setNavigation calls
     * the frame only when a state changes.
     */
    boolean previousScreenExist = false;
    boolean isValid = false;
    boolean finishButtonExist = false;

    /**
     * The screen now shown; actionPerformed switches on it to choose which screen to read and
     * validate.
     */
    ScreenType currentScreen = null;
    List<String> errors = null;
    List<String> messages = null;
    
    private Constants.COLOR_THEME theme = Constants.COLOR_THEME.DEFAULT;
    
    public enum ScreenType
    {
        NameScreen,CorrelationModelScreen,ObservedSignalScreen
    };

    private Project model;
    /**
     * The signal being built: a fresh object for a new signal, or the very object passed in when
     * editing.
     */
    private CompositeObservedSignal compObsSignal;
    /**
     * The signal given to startWizard; null means a new signal is being created.
     */
    private CompositeObservedSignal oldCompObsSignal;
    // What the wizard can change on the edited signal, as it was when editing began
    private String oldName;
    private ArrayList<ObservedSignal> oldSignals;
    private short oldSmoothingWindowSize;
    /**
     * Kept across Back, so a rebuilt correlation screen shows the earlier choice.
     */
    private CorrelationModel correlationModel;
    /**
     * Picked on the last screen; updateObsDegSignal puts it into compObsSignal.
     */
    private ObservedSignal obsSig;

    private ObsDegSignalFrame mainFrame;
    private PropertyUpdate updateListener;

    
    /**
     * Validates the project first. If that fails, it shows the messages and throws before any
     * frame is made, so startWizard keeps no instance. Otherwise it opens the frame on the name
     * screen with Back disabled.
     */
    private ObsDegSigController(Project model, JComponent parent, CompositeObservedSignal cos, PropertyUpdate updateListener) throws Exception
    {
        this.model = model;
        this.updateListener = updateListener;
        this.oldCompObsSignal = cos;
        
        List<String> errorsTmp = ObsDegSigValidator.validateModelForWizard(model);
        if (errorsTmp != null && !errorsTmp.isEmpty())
        {
            ErrorDialog.showErrorDialog(parent, parent, "Cannot define Observed Degradation Signal", getString(errorsTmp));
            throw new Exception();
        }
        
        this.mainFrame = new ObsDegSignalFrame(this, this, theme);
        mainFrame.setBackEnabled(false);
        mainFrame.setNextEnabled(true);
        mainFrame.setVisible(true);
        mainFrame.setAlwaysOnTop(true);

        // When editing, the passed signal object itself is modified. Name and signal changes reach
        // it on each Next or Back; Cancel and closing the window put its remembered values back.
        if (oldCompObsSignal == null)
        {
            compObsSignal = new CompositeObservedSignal();
            compObsSignal.setName("New Deg Signal");
        }
        else
            compObsSignal = oldCompObsSignal;
        // Must run before any screen can change compObsSignal, since restoreEditedValues puts back
        // what it records. For a new signal the values are recorded but never used.
        keepEditedValues();

        showNameScreen();
    }



    /**
     * Builds the wizard, or, if one is open, points it at the given project and signal and
     * restarts it at the name screen; in both cases the frame is brought to the front. A
     * construction failure has already been shown to the user, so it is swallowed and no wizard
     * opens.
     */
    public static void startWizard(Project model, JComponent parent, CompositeObservedSignal cps, PropertyUpdate updateListener)
    {
        if (controllerInstance == null)
        {
            try
            {
                controllerInstance = new ObsDegSigController(model, parent, cps, updateListener);
            }
            catch (Throwable t)
            {
                return;
            }
        }
        else
        {
            // The edit being replaced is abandoned, as on Cancel.
            controllerInstance.restoreEditedValues();
            // Assigned only after the restore, which must act on the signal that was being edited
            // before.
            controllerInstance.model = model;
            controllerInstance.updateListener = updateListener;
            controllerInstance.oldCompObsSignal = cps;
            
            if (controllerInstance.oldCompObsSignal == null)
            {
                controllerInstance.compObsSignal = new CompositeObservedSignal();
                controllerInstance.compObsSignal.setName("New Deg Signal");
            }
            else
                controllerInstance.compObsSignal = controllerInstance.oldCompObsSignal;
            controllerInstance.keepEditedValues();
            
            controllerInstance.showNameScreen();
            // Needed because the old wizard may have been on a later step, with Back enabled and
            // Finish in place of Next.
            controllerInstance.setNavigation();
        }
        controllerInstance.mainFrame.toFront();
    }

    /**
     * With no wizard open there is no frame to close, but the static field is cleared either way,
     * so the next startWizard starts fresh.
     */
    public static void closeWizard()
    {
        if (controllerInstance != null)
            controllerInstance.mainFrame.closeWizard();
        controllerInstance = null;
    }


    @Override
    public void windowOpened(WindowEvent windowEvent) {}

    @Override
    public void windowClosing(WindowEvent windowEvent) { restoreEditedValues(); closeWizard(); }

    @Override
    public void windowClosed(WindowEvent windowEvent) {}

    @Override
    public void windowIconified(WindowEvent windowEvent) {}

    @Override
    public void windowDeiconified(WindowEvent windowEvent) {}

    @Override
    public void windowActivated(WindowEvent windowEvent) {}

    @Override
    public void windowDeactivated(WindowEvent windowEvent) {}

    // MouseListener Methods

    @Override
    public void mouseClicked(MouseEvent mouseEvent) {}

    @Override
    public void mousePressed(MouseEvent mouseEvent) {}

    @Override
    public void mouseReleased(MouseEvent mouseEvent) {}

    @Override
    public void mouseEntered(MouseEvent mouseEvent) {}

    @Override
    public void mouseExited(MouseEvent mouseEvent) {}

    // ActionListener Methods

    /**
     * Button Action Events
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Reset on each click, so errors from an earlier click are not shown again.
        errors = null;
        messages = null;
        mainFrame.setNextEnabled(true);

        if (e.getActionCommand().equalsIgnoreCase("Cancel"))
        {
            restoreEditedValues();
            closeWizard();
            return;
        }
        else if (e.getActionCommand().equalsIgnoreCase("Next"))
        {
            switch(currentScreen)
            {
                case NameScreen:
                    // The name is written onto compObsSignal, where the validator checks it. On
                    // errors the name screen stays and gets focus back.
                    processNameScreen();
                    errors = ObsDegSigValidator.validateNameScreen(model, compObsSignal);
                    if (errors == null || errors.isEmpty())
                        showCorrelationModelScreen();
                    else
                        mainFrame.getCurrent().requestFocusInWindow();
                    break;
                case CorrelationModelScreen:
                    processCorrModelScreen();
                    // The chosen correlation model is checked against the signal being built; on
                    // success the signal screen is built from it.
                    errors = ObsDegSigValidator.validateCorrModelScreen(model, correlationModel, compObsSignal);

                    if (errors == null || errors.isEmpty())
                        showObsSignalScreen();
                    break;
                case ObservedSignalScreen:
                    processObsSigScreen();
                    errors = ObsDegSigValidator.validateObsSigScreen(model, compObsSignal, obsSig, smoothingEnabled, smoothingWindowSize);

                    if (errors == null || errors.isEmpty())
                    {
                        // Asked before anything is written, so answering No leaves compObsSignal
                        // untouched. The return also skips the error dialog and setNavigation,
                        // keeping the wizard on this screen with Finish.
                        if (model.getProgModelManager().isDegSigUsedForCalibration(compObsSignal))
                        {
                            int option = JOptionPane.showConfirmDialog(mainFrame,
                                    "Changing this degradation signal will invalidate calibration of one or more prognostic models. \n Do you want to continue?",
                                    "Confirm update", JOptionPane.YES_NO_OPTION);
                            if (option != JOptionPane.YES_OPTION)
                                return;
                        }

                        errors = updateObsDegSignal();
                        if (errors == null || errors.isEmpty())
                        {
                            // The wizard closes only when the project accepted the signal. On
                            // failure addObsDegSignalToModel has already shown its own dialog, and
                            // the wizard stays open.
                            if (addObsDegSignalToModel())
                            {
                                closeWizard();
                                return;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        else if (e.getActionCommand().equalsIgnoreCase("Back"))
        {
            switch (currentScreen)
            {
                case CorrelationModelScreen:
                    // The model choice is kept without validation, so a later Next shows it again.
                    processCorrModelScreen();
                    showNameScreen();
                    break;

                case ObservedSignalScreen:
                    // True once the screen's values were valid and have been written to
                    // compObsSignal.
                    boolean added = false;

                    processObsSigScreen();
                    errors = ObsDegSigValidator.validateObsSigScreen(model, compObsSignal, obsSig, smoothingEnabled, smoothingWindowSize);
                    if (errors == null || errors.isEmpty())
                    {
                        errors = updateObsDegSignal();
                        if (errors == null || errors.isEmpty())
                            added = true;
                    }

                    // Leaving with invalid input needs the user's consent, and the dialog lists
                    // the errors. Declining keeps the wizard on this screen.
                    if (added || OptionDialog.showConfirmDialog(mainFrame, theme, "Lose data on screen", "Do you want to lose data on this screen? If " +
                            "not please correct the following errors :\n" + getString(errors)))
                    {
                        showCorrelationModelScreen();
                        errors = null;
                    }

                    // The errors were already shown in the confirm dialog, so they are dropped
                    // here and the error dialog below does not repeat them; when added is true the
                    // list is already empty.
                    if (!added)
                        errors = null;
                    break;
                default:
                    break;
            }
        }

        if (errors != null && !errors.isEmpty())
            OptionDialog.showErrorDialog(mainFrame, theme, "Observed Degradation Signal Wizard Error", getString(errors));

        // Runs after every Next and Back that did not return early, so the buttons match the
        // screen now shown.
        setNavigation();
    }
    
    
    /**
     * Like the other process methods, this casts the current screen, so it may only be called
     * while currentScreen is the matching type.
     */
    private void processNameScreen()
    {
        ObsDegSigNameScreen nameScreen = (ObsDegSigNameScreen)mainFrame.getCurrent();
        compObsSignal.setName(nameScreen.getSigName());
    }
    
    private void processCorrModelScreen()
    {
        ObsDegSigCorrModelScreen corrModelScreen = (ObsDegSigCorrModelScreen)mainFrame.getCurrent();
        correlationModel = corrModelScreen.getCorrModel();
    }
    
    private void processObsSigScreen()
    {
        ObsDegSigObsSigScreen obsSigScreen = (ObsDegSigObsSigScreen)mainFrame.getCurrent();
        obsSig = obsSigScreen.getObservedSignal();
        smoothingEnabled = obsSigScreen.isSmoothingEnabled();
        // Read even when smoothing is off; updateObsDegSignal decides which size to use.
        smoothingWindowSize = obsSigScreen.getSmoothingWindowSize();
    }

    private void keepEditedValues()
    {
        oldName = compObsSignal.getName();
        // Copied into a new list because updateObsDegSignal clears the list that getSignals
        // returns, which for an edited signal is this same signal's list. Without the copy, the
        // recorded signals would be wiped with it.
        oldSignals = new ArrayList<>(compObsSignal.getSignals());
        oldSmoothingWindowSize = compObsSignal.getSmoothingWindowSize();
    }

    /**
     * Puts the values kept when editing began back on the edited signal. A new signal is not in
     * the project, so nothing is done for it. The name is set only if it changed, as setName
     * tells its listener even when it did not.
     */
    private void restoreEditedValues()
    {
        if (oldCompObsSignal == null)
            return;
        if (!oldName.equals(oldCompObsSignal.getName()))
            oldCompObsSignal.setName(oldName);
        // Refilled in place, so any signals added during the wizard are replaced by the recorded
        // ones.
        oldCompObsSignal.getSignals().clear();
        oldCompObsSignal.getSignals().addAll(oldSignals);
        oldCompObsSignal.setSmoothingWindowSize(oldSmoothingWindowSize);
    }

    private void showNameScreen()
    {
        // Screens are rebuilt on every visit from compObsSignal and correlationModel, so what a
        // screen shows again comes from those fields, not from the old screen.
        mainFrame.setCurrent(new ObsDegSigNameScreen(model, compObsSignal, mainFrame, theme));
        mainFrame.getCurrent().requestFocusInWindow();
        currentScreen = ScreenType.NameScreen;
    }
    
    private void showCorrelationModelScreen()
    {
        mainFrame.setCurrent(new ObsDegSigCorrModelScreen(model, correlationModel, compObsSignal, mainFrame, theme));
        currentScreen = ScreenType.CorrelationModelScreen;
    }
    
    private void showObsSignalScreen()
    {
        mainFrame.setCurrent(new ObsDegSigObsSigScreen(model, compObsSignal, correlationModel, mainFrame, theme));
        currentScreen = ScreenType.ObservedSignalScreen;
    }

    /**
     * Replaces compObsSignal's signals with obsSig alone, or leaves them empty when none is
     * chosen, and then sets smoothing. If addSignal rejects obsSig, the list stays empty,
     * smoothing is not touched, and the message is returned. For example, smoothing off writes a
     * window size of 1 whatever the screen held, while smoothing on with 5 writes 5.
     */
    private List<String> updateObsDegSignal()
    {
        List<String> errorsTmp = new ArrayList<>();
        
        compObsSignal.getSignals().clear();
        if (obsSig != null)
        {
            try
            {
                compObsSignal.addSignal(obsSig);
            }
            catch (CompositeSignal.InvalidSignalException ise)
            {
                errorsTmp.add("Invalid Signal Exception \n" + ise.getMessage());
                return errorsTmp;
            }
        }

        if (smoothingEnabled)
            compObsSignal.setSmoothingWindowSize(smoothingWindowSize);
        else
            compObsSignal.setSmoothingWindowSize((short)1);
        
        return errorsTmp;
    }
    
    /**
     * A name not yet in the manager means a new signal: it is added and the manager change is
     * announced. If announcing fails, the signal is removed again and false is returned. A known
     * name only announces a change on compObsSignal itself. On success, updateListener receives
     * the signal under ObsDegSig.
     */
    private boolean addObsDegSignalToModel()
    {
        if (model.getDegSignalManager().getElement(compObsSignal.getName()) == null)
        {
            model.getDegSignalManager().addElement(compObsSignal);
            try {
               RunPHM.runphm.projectChanged(model.getDegSignalManager());
            }
            catch (Throwable t)
            {
                OptionDialog.showErrorDialog(mainFrame, theme, "Observed Degradation Signal Wizard Error", "Unable to add " + compObsSignal.getName() + "\n" +
                                    UserToolkit.getDetailedErrorMessage(t));
                model.getDegSignalManager().removeElement(compObsSignal);
                return false;
            }
        }
        else
        {
            try {
                RunPHM.runphm.projectChanged(compObsSignal);
            }
            catch (Throwable t)
            {
                OptionDialog.showErrorDialog(mainFrame, theme, "Observed Degradation Signal Wizard Error", "Unable to modify " + compObsSignal.getName() + "\n" +
                                    UserToolkit.getDetailedErrorMessage(t));
                return false;
            }
        }
        
        if (updateListener != null)
            updateListener.setProperty("ObsDegSig", compObsSignal);
        
        return true;
    }

    /**
     * For example, going from name to correlation model only enables Back, going on to the signal
     * screen turns Next into Finish, and coming back undoes each change in turn.
     */
    private void setNavigation()
    {
        if (currentScreen == ScreenType.ObservedSignalScreen)
        {
            mainFrame.setNextToFinish();
            finishButtonExist = true;
        }
        else if (finishButtonExist)
        {
            mainFrame.setFinishToNext();
            finishButtonExist = false;
        }

        if (currentScreen == ScreenType.NameScreen)
        {
            mainFrame.setBackEnabled(false);
            previousScreenExist = false;
        }
        else if (!previousScreenExist)
        {
            mainFrame.setBackEnabled(true);
            previousScreenExist = true;
        }

    }

    /**
     * Joins the messages with a newline after each one, so [a, b] gives a, newline, b, newline.
     */
    private String getString(List<String> strings)
    {
        StringBuilder s = new StringBuilder();
        for (String str : strings)
            s.append(str).append("\n");
        return s.toString();
    }

}
