/*
 * Runs a wizard that creates or edits a composite fault degradation signal: its name, a
 * correlation model, and one fault detector per phase. One controller at a time is kept in a
 * static field, which startWizard either builds or reuses. The frame's Cancel, Next and Back
 * commands arrive in actionPerformed, which reads the current screen into compSig or the
 * controller's fields, checks it with FaultDegSigValidator, and builds the next screen. An edited
 * signal is changed in place, so its name and detectors are copied at the start and put back on
 * Cancel, on window closing or on a restart, while Finish keeps them, updates the project and
 * tells the update listener.
 */
package com.solralia.wizard.faultdegsig.controller;

import com.solralia.core.FaultDetector;
import com.solralia.core.UserToolkit;
import com.solralia.gui.ErrorDialog;
import com.solralia.model.RunPHM;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.wizard.gui.OptionDialog;
import com.solralia.wizard.faultdegsig.gui.FaultDegSigCorrModelScreen;
import com.solralia.wizard.faultdegsig.gui.FaultDegSigNameScreen;
import com.solralia.wizard.faultdegsig.gui.FaultDegSigFaultDetScreen;
import com.solralia.wizard.faultdegsig.gui.FaultDegSigFrame;
import com.solralia.wizard.faultdegsig.validator.FaultDegSigValidator;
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
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Drives the three-screen wizard: Name, then Correlation model, then the fault detector of each
 * phase. Only one instance exists at a time, held statically, and startWizard reuses it while it
 * is open.
 */
public class FaultDegSigController implements ActionListener, MouseListener, WindowListener
{
    static final Logger logger = Logger.getLogger("FaultDegSigController.class");
    private static FaultDegSigController controllerInstance;

    /**
     * These flags track whether Back is enabled and whether the Next button currently reads
     * Finish, so setNavigation calls the frame only when that state flips.
     */
    boolean previousScreenExist = false;
    boolean isValid = false;
    boolean finishButtonExist = false;

    /**
     * actionPerformed switches on this, so every show method must set it to the screen it builds.
     */
    ScreenType currentScreen = null;
    /**
     * Errors of the current action, where null or empty means none; a non-empty list is shown in
     * one error dialog at the end of actionPerformed.
     */
    List<String> errors = null;
    List<String> messages = null;
    
    private Constants.COLOR_THEME theme = Constants.COLOR_THEME.DEFAULT;
    
    public enum ScreenType
    {
        NameScreen,CorrelationModelScreen,FaultDetectorScreen
    };

    private Project model;
    /**
     * compSig is the signal being built; when editing it is the same object as oldCompSig, which
     * is null for a new signal.
     */
    private CompositeFaultDetector compSig;
    private CompositeFaultDetector oldCompSig;
    // What the wizard can change on the edited signal, as it was when editing began
    private String oldName;
    private ArrayList<FaultDetector> oldFaultDets;
    private CorrelationModel correlationModel;
    /**
     * The detector chosen per phase on the fault detector screen when it was last read; a phase
     * with no choice maps to null.
     */
    private Map<Phase, FaultDetector> faultDets;

    private FaultDegSigFrame mainFrame;
    private PropertyUpdate updateListener;

    
    private FaultDegSigController(Project model, JComponent parent, CompositeFaultDetector cos, PropertyUpdate updateListener) throws Exception
    {
        this.model = model;
        this.updateListener = updateListener;
        this.oldCompSig = cos;
        
        // A project the validator rejects gets an error dialog first, then the bare exception
        // makes startWizard give up without keeping an instance.
        List<String> errorsTmp = FaultDegSigValidator.validateModelForWizard(model);
        if (errorsTmp != null && !errorsTmp.isEmpty())
        {
            ErrorDialog.showErrorDialog(parent, parent, "Cannot define Fault Degradation Signal", getString(errorsTmp));
            throw new Exception();
        }
        
        // This controller is handed to the frame, and its actionPerformed handles the Cancel, Next
        // and Back commands.
        this.mainFrame = new FaultDegSigFrame(this, this, theme);
        mainFrame.setBackEnabled(false);
        mainFrame.setNextEnabled(true);
        mainFrame.setVisible(true);
        mainFrame.setAlwaysOnTop(true);

        // When editing, the passed signal object itself is modified. Name and detector changes
        // reach it on each Next or Back; Cancel and closing the window put its remembered values
        // back.
        if (oldCompSig == null)
        {
            compSig = new CompositeFaultDetector();
            compSig.setName("New Deg Signal");
        }
        else
            compSig = oldCompSig;
        // This must follow the choice of compSig; for a new signal the copy is never used, because
        // restoreEditedValues returns early.
        keepEditedValues();

        showNameScreen();
    }



    /**
     * If a wizard is already open, its frame is reused and restarted on the name screen with the
     * new arguments. correlationModel keeps its value from the earlier run.
     */
    public static void startWizard(Project model, JComponent parent, CompositeFaultDetector cps, PropertyUpdate updateListener)
    {
        if (controllerInstance == null)
        {
            try
            {
                controllerInstance = new FaultDegSigController(model, parent, cps, updateListener);
            }
            catch (Throwable t)
            {
                // A rejected or failed construction leaves controllerInstance null, so the next
                // call tries to build a fresh controller.
                return;
            }
        }
        else
        {
            // The edit being replaced is abandoned, as on Cancel.
            controllerInstance.restoreEditedValues();
            // restoreEditedValues, just above, must run before these fields change, because it
            // acts on the previous oldCompSig and its copied values.
            controllerInstance.model = model;
            controllerInstance.updateListener = updateListener;
            controllerInstance.oldCompSig = cps;
            
            if (controllerInstance.oldCompSig == null)
            {
                controllerInstance.compSig = new CompositeFaultDetector();
                controllerInstance.compSig.setName("New Deg Signal");
            }
            else
                controllerInstance.compSig = controllerInstance.oldCompSig;
            controllerInstance.keepEditedValues();
            
            controllerInstance.showNameScreen();
            // Resets the buttons from whatever screen the earlier run was left on, for example
            // turning Finish back into Next.
            controllerInstance.setNavigation();
        }
        controllerInstance.mainFrame.toFront();
    }

    public static void closeWizard()
    {
        if (controllerInstance != null)
            controllerInstance.mainFrame.closeWizard();
        // Cleared after the frame closes, so the next startWizard builds a new controller.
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
        // Reset on every event, so errors from an earlier click are not shown again.
        errors = null;
        messages = null;
        mainFrame.setNextEnabled(true);

        // Commands are matched ignoring case; the last step is handled under Next while
        // currentScreen is FaultDetectorScreen.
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
                    // The name is written onto compSig before validation, so an edited signal
                    // carries the new name at once, and restoreEditedValues undoes it on Cancel.
                    processNameScreen();
                    errors = FaultDegSigValidator.validateNameScreen(model, compSig);
                    if (errors == null || errors.isEmpty())
                        showCorrelationModelScreen();
                    else
                        mainFrame.getCurrent().requestFocusInWindow();
                    break;
                case CorrelationModelScreen:
                    processCorrModelScreen();
                    errors = FaultDegSigValidator.validateCorrModelScreen(model, correlationModel, compSig);

                    if (errors == null || errors.isEmpty())
                        showFaultDetScreen();
                    break;
                case FaultDetectorScreen:
                    processFaultDetScreen();
                    errors = FaultDegSigValidator.validateFaultDetScreen(model, compSig, faultDets);

                    if (errors == null || errors.isEmpty())
                    {
                        // Any answer but Yes returns at once, which leaves the wizard on this
                        // screen with no error dialog and no change to the buttons.
                        if (model.getProgModelManager().isDegSigUsedForCalibration(compSig))
                        {
                            int option = JOptionPane.showConfirmDialog(mainFrame,
                                    "Changing this degradation signal will invalidate calibration of one or more prognostic models. \n Do you want to continue?",
                                    "Confirm update", JOptionPane.YES_NO_OPTION);
                            if (option != JOptionPane.YES_OPTION)
                                return;
                        }

                        errors = updateFaultDegSignal();
                        if (errors == null || errors.isEmpty())
                        {
                            // On success the wizard closes without restoring, so the edits stay;
                            // on failure it stays open with the new detectors already on compSig.
                            if (addFaultDegSignalToModel())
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
                    // Keeps the chosen correlation model, so it is passed to the correlation model
                    // screen again when Next returns there.
                    processCorrModelScreen();
                    showNameScreen();
                    break;

                case FaultDetectorScreen:
                    boolean added = false;

                    // A valid screen is applied to compSig before going back, so its detectors are
                    // kept.
                    processFaultDetScreen();
                    errors = FaultDegSigValidator.validateFaultDetScreen(model, compSig, faultDets);
                    if (errors == null || errors.isEmpty())
                    {
                        errors = updateFaultDegSignal();
                        if (errors == null || errors.isEmpty())
                            added = true;
                    }

                    // If there are errors, the dialog lists them and lets the user either leave
                    // the screen and drop its selections, or stay and correct them.
                    if (added || OptionDialog.showConfirmDialog(mainFrame, theme, "Lose data on screen", "Do you want to lose data on this screen? If " +
                            "not please correct the following errors :\n" + getString(errors)))
                    {
                        showCorrelationModelScreen();
                        errors = null;
                    }

                    // Errors end up null in this branch, so Back never raises the error dialog
                    // below; the confirm dialog has already listed them.
                    if (!added)
                        errors = null;
                    break;
                default:
                    break;
            }
        }

        if (errors != null && !errors.isEmpty())
            OptionDialog.showErrorDialog(mainFrame, theme, "Fault Degradation Signal Wizard Error", getString(errors));

        setNavigation();
    }
    
    
    private void processNameScreen()
    {
        FaultDegSigNameScreen nameScreen = (FaultDegSigNameScreen)mainFrame.getCurrent();
        compSig.setName(nameScreen.getSigName());
    }
    
    private void processCorrModelScreen()
    {
        FaultDegSigCorrModelScreen corrModelScreen = (FaultDegSigCorrModelScreen)mainFrame.getCurrent();
        correlationModel = corrModelScreen.getCorrModel();
    }
    
    private void processFaultDetScreen()
    {
        FaultDegSigFaultDetScreen faultDetScreen = (FaultDegSigFaultDetScreen)mainFrame.getCurrent();
        faultDets = faultDetScreen.getFaultDetectors();
    }

    private void keepEditedValues()
    {
        oldName = compSig.getName();
        // A copy is needed because, when editing, compSig is oldCompSig, and updateFaultDegSignal
        // clears that same live list.
        oldFaultDets = new ArrayList<>(compSig.getFaultDetectors());
    }

    /**
     * Puts the values kept when editing began back on the edited signal. A new signal is not in
     * the project, so nothing is done for it. The name is set only if it changed, as setName
     * tells its listener even when it did not.
     */
    private void restoreEditedValues()
    {
        if (oldCompSig == null)
            return;
        if (!oldName.equals(oldCompSig.getName()))
            oldCompSig.setName(oldName);
        // The live list is refilled in place rather than replaced, so the list object that
        // getFaultDetectors returns stays the same.
        oldCompSig.getFaultDetectors().clear();
        oldCompSig.getFaultDetectors().addAll(oldFaultDets);
    }

    private void showNameScreen()
    {
        // Every show method builds a fresh screen from compSig, correlationModel and the project,
        // so a revisited screen is rebuilt from these values rather than kept.
        mainFrame.setCurrent(new FaultDegSigNameScreen(model, compSig, mainFrame, theme));
        mainFrame.getCurrent().requestFocusInWindow();
        currentScreen = ScreenType.NameScreen;
    }
    
    private void showCorrelationModelScreen()
    {
        mainFrame.setCurrent(new FaultDegSigCorrModelScreen(model, correlationModel, compSig, mainFrame, theme));
        currentScreen = ScreenType.CorrelationModelScreen;
    }
    
    private void showFaultDetScreen()
    {
        mainFrame.setCurrent(new FaultDegSigFaultDetScreen(model, compSig, correlationModel, mainFrame, theme));
        currentScreen = ScreenType.FaultDetectorScreen;
    }

    private List<String> updateFaultDegSignal()
    {
        // This list stays empty, yet callers test it in the same way as the validator results.
        List<String> errorsTmp = new ArrayList<>();
        
        // Clearing first keeps repeated Next and Back from piling up detectors. Phases with no
        // selection map to null and are skipped.
        compSig.getFaultDetectors().clear();
        // For example, with three phases where one has no selection, the composite ends with two
        // detectors, in the map's iteration order.
        for (FaultDetector fd : faultDets.values())
            if (fd != null)
                compSig.getFaultDetectors().add(fd);

        return errorsTmp;
    }
    
    private boolean addFaultDegSignalToModel()
    {
        // With no element of this name yet, the signal is new: it is added and the manager is
        // reported as changed.
        if (model.getDegSignalManager().getElement(compSig.getName()) == null)
        {
            model.getDegSignalManager().addElement(compSig);
            try {
               RunPHM.runphm.projectChanged(model.getDegSignalManager());
            }
            catch (Throwable t)
            {
                OptionDialog.showErrorDialog(mainFrame, theme, "Fault Degradation Signal Wizard Error", "Unable to add " + compSig.getName() + "\n" +
                                    UserToolkit.getDetailedErrorMessage(t));
                // Removing it again after a failed report leaves the manager as it was, and false
                // keeps the wizard open.
                model.getDegSignalManager().removeElement(compSig);
                return false;
            }
        }
        else
        {
            try {
                // Otherwise nothing is added and only the change of compSig is reported.
                RunPHM.runphm.projectChanged(compSig);
            }
            catch (Throwable t)
            {
                OptionDialog.showErrorDialog(mainFrame, theme, "Fault Degradation Signal Wizard Error", "Unable to modify " + compSig.getName() + "\n" +
                                    UserToolkit.getDetailedErrorMessage(t));
                return false;
            }
        }
        
        // The listener gets the finished signal under the property name FaultDegSig, whether it
        // was added or changed.
        if (updateListener != null)
            updateListener.setProperty("FaultDegSig", compSig);
        
        return true;
    }

    private void setNavigation()
    {
        // For example, going Back from the detector screen to the correlation model screen finds
        // finishButtonExist true, so Finish turns back into Next, while Back stays enabled because
        // previousScreenExist is already true.
        if (currentScreen == ScreenType.FaultDetectorScreen)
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
     * Each string is followed by a newline, so a list of "a" and "b" gives a, newline, b, newline.
     */
    private String getString(List<String> strings)
    {
        StringBuilder s = new StringBuilder();
        for (String str : strings)
            s.append(str).append("\n");
        return s.toString();
    }

}
