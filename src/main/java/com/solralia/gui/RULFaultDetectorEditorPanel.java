/*
 * Edits one fault detector whose input is an RULSignal, and can copy the chosen settings to other
 * detectors. setElement fills the summary labels from the detector and its signal's prognostic
 * model, then initialize rebuilds the config column through replaceConfigPanel and loads the
 * calibration buttons, the level combo, the enabled box and the apply list. The Apply and OK
 * buttons reach apply() through ActionHandler; apply() writes level, enabled state and calibration
 * method to the element and to every selected list entry, then notifies the project through
 * update(). A non-null newFaultDetManager switches the panel into a mode for detectors that are
 * not yet in a manager, and setNewFaultDetManager and setNewOtherFaultDets must be called before
 * setElement, because initialize reads both. projectChanged reacts to project events by closing
 * the editor, ignoring the event, or calling setElement again to refresh.
 */
package com.solralia.gui;

import com.solralia.core.Calibration;
import com.solralia.core.ConfigPanel;
import com.solralia.core.FaultDetector;
import com.solralia.core.FixableException;
import com.solralia.core.GUIToolkit;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.Pluggable;
import com.solralia.core.PrognosticModel;
import com.solralia.core.RULSignal;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RULFaultDetectorManager;
import com.solralia.model.RULSignalManager;
import com.solralia.model.RunPHM;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.utils.ToStringComparator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

@SuppressWarnings({"unused","unchecked","rawtypes"})
public class RULFaultDetectorEditorPanel extends EditorPanel<FaultDetector> implements ProjectAccessingListener
{
    // Detectors changed by the last apply() call; update() sends a project-changed notification
    // for each one.
    private ArrayList<FaultDetector> otherFaultDets = new ArrayList<FaultDetector>();

    private JPanel mainPanel, selectPanel, wrapperConfigPanel, bindingPanel, buttonPanel;

    private JLabel faultDetLabel, faultDetTypeLabel, progModelLabel, compLabel, sigLabel;  // part of selectPanel
    
    private JList applyList;

	private DefaultListModel applyListModel;

    private JButton applyButton, okButton, cancelButton, helpButton;

    private JRadioButton onePassTrainButton, multiPassTrainButton;

    private JComboBox levelComboBox;
    
    private JCheckBox enabledCheckBox;

    private GridBagConstraints mainPanelConstraints;

    private GridBagLayout mainPanelLayout;
    
    private ButtonGroup trainButtonGroup;

    private ConfigPanel<?> configPanel;

    private DesignWindow designWin;

    private ActionHandler actionHandler;

    // When non-null, the element and newOtherFaultDets are added to this manager on the next
    // successful apply(), and then it is cleared.
    private RULFaultDetectorManager newFaultDetManager;

    private ArrayList<FaultDetector> newOtherFaultDets;

    public RULFaultDetectorEditorPanel(DesignWindow designWinIn)
    {
        super(designWinIn);
        // Starts hidden; the element is only shown after setElement has filled the labels.
        setVisible(false);
        designWin = designWinIn;

        mainPanel = new JPanel();
        actionHandler = new ActionHandler();

        selectPanel = buildSelectPanel();
        // Replaced by replaceConfigPanel once an element is set, or removed when the detector has
        // no config panel.
        wrapperConfigPanel = new JPanel();  // blank placeholder
        bindingPanel = buildBindingPanel();
        buttonPanel = buildButtonPanel();

        // Add subpanels to the mainPanel
        mainPanelLayout = new GridBagLayout();
        mainPanel.setLayout(mainPanelLayout);
        // GridBagLayout.setConstraints stores a copy of the constraints, so this one object can be
        // changed and reused for each subpanel below.
        mainPanelConstraints = createInitializedConstraints();
        mainPanelConstraints.fill = GridBagConstraints.BOTH;
        mainPanelConstraints.insets = GUIToolkit.PREF_INSETS;
        // Row 0 splits width between the summary column (weight 0.5) and the config column (weight
        // 1.0), so the config column takes two thirds of any extra width.
        mainPanelConstraints.weightx = 0.5;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);

        mainPanelConstraints.gridx = 1;
        mainPanelConstraints.weightx = 1.0;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(wrapperConfigPanel, mainPanelConstraints);
        
        mainPanelConstraints.gridx = 0;
        mainPanelConstraints.gridy = 1;
        // The binding panel and the button row below span both columns.
        mainPanelConstraints.gridwidth = 2;
        mainPanelConstraints.weightx = 1.0;
        mainPanelConstraints.weighty = 1.0;
        mainPanelConstraints.fill = GridBagConstraints.BOTH;
        mainPanelLayout.setConstraints(bindingPanel, mainPanelConstraints);

        mainPanelConstraints.gridy = 2;
        mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        // A vertical weight of zero keeps the button row at its preferred height while the rows
        // above it grow.
        mainPanelConstraints.weighty = 0.0;
        mainPanelLayout.setConstraints(buttonPanel, mainPanelConstraints);

        mainPanel.add(selectPanel);
        mainPanel.add(wrapperConfigPanel);
        mainPanel.add(bindingPanel);
        mainPanel.add(buttonPanel);

        // Add mainpanel to this
        setLayout(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
        add(mainPanel, gc);
        
        // Minimum size of 568 by 278 pixels.
        setMinimumSize(new Dimension(568, 278));
    }

	// Always discards unapplied edits and reports success.
	public boolean closeEditor()
    {
        boolean b = true;
        exit(false);
        return b;
    }

    private JPanel buildSelectPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(GUIToolkit.getPrefTitledBorder("Selected Fault Detector"));
        UserGBConstraints gbc = new UserGBConstraints(panel);
        
        // The label texts here are placeholders; setElement overwrites each one with the
        // detector's values.
        gbc.xSpanRem().horizontalFilled().
            setWeight(1.0, 0.0).
            add(faultDetLabel = GUIToolkit.getPrefLabel("Fault Detector Name")).
            add(Box.createVerticalStrut(4)).
            add(faultDetTypeLabel = GUIToolkit.getPrefLabel("Fault Detector Type Name")).
            add(Box.createVerticalStrut(4)).
            add(progModelLabel = GUIToolkit.getPrefLabel("Prognostic Model Name")).
            add(Box.createVerticalStrut(4)).
            add(compLabel = GUIToolkit.getPrefLabel("Associated Component")).
            add(Box.createVerticalStrut(4)).
            add(sigLabel = GUIToolkit.getPrefLabel("RUL Signal Name")).
            resetFill().
            resetWeight().
            add(Box.createGlue());
        return panel;
    }

    private JPanel buildBindingPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        
        gbc.add(buildPropertyPanel()).add(buildApplyPanel());
        return panel;
    }

    private JPanel buildPropertyPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(GUIToolkit.getPrefTitledBorder("Properties"));
        UserGBConstraints gbc = new UserGBConstraints(panel);

        JPanel passPanel = new JPanel(new GridBagLayout());
        UserGBConstraints pgbc = new UserGBConstraints(passPanel);
        passPanel.setBorder(GUIToolkit.getPrefTitledBorder("Calibration Passes"));
        
        pgbc.xSpanRem()
        	.setWeight(1.0, 0.0)
            .add(onePassTrainButton = GUIToolkit.getPrefRadioButton("One-pass Calibration", "One-pass calibration"))
            .add(multiPassTrainButton = GUIToolkit.getPrefRadioButton("Multi-pass Calibration", "Mulitple-pass calibration"));
        
        
        // The group makes the two radio buttons exclusive, so apply() can read the chosen method
        // from multiPassTrainButton alone.
        trainButtonGroup = new ButtonGroup();
        trainButtonGroup.add(onePassTrainButton);
        trainButtonGroup.add(multiPassTrainButton);
        
        gbc.xSpanRem().setWeight(1.0, 0.0).
            add(GUIToolkit.getPrefLabel("Level")).
            add(levelComboBox = GUIToolkit.getPrefComboBox(false, "Level")).
            add(Box.createVerticalStrut(4)).
            add(enabledCheckBox = GUIToolkit.getPrefCheckBox("Enable Fault Detector", "Enable fault detector")).
            add(Box.createVerticalStrut(4)).
            setWeight(0.0).
            resetWeight().
            add(Box.createGlue());

        return panel;
    }

    private JPanel buildApplyPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(GUIToolkit.getPrefTitledBorder("Apply to Selected Compatible Fault Detectors"));
        UserGBConstraints gbc = new UserGBConstraints(panel);
        gbc.setWeight(1.0, 1.0);
        
        applyListModel = new DefaultListModel();
        applyList = GUIToolkit.getPrefList(applyListModel, "Select compatible fault detectors to apply");
        applyList.setVisibleRowCount(10);
        // Multiple-interval selection lets the user pick any set of compatible detectors to
        // receive the same settings.
        applyList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        JScrollPane applyScrollPane = GUIToolkit.getPrefScrollPane(applyList);
        gbc.add(applyScrollPane);
        
        return panel;
    }
    
    private JPanel buildButtonPanel()
    {
        JPanel panel = new JPanel();

        applyButton = GUIToolkit.getPrefButton("Apply", "Apply changes", actionHandler);
        okButton = GUIToolkit.getPrefButton("OK", "Apply changes and close window", actionHandler);
        cancelButton = GUIToolkit.getPrefButton("Cancel", "Close window without applying changes", actionHandler);
        // No actionHandler is passed here; the help behaviour comes from
        // HTMLHelp.enableHelpOnButton on the next line.
        helpButton = GUIToolkit.getPrefButton("Help", "Open help window");
        HTMLHelp.enableHelpOnButton(helpButton, "Configuring Fault Detectors");

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = createInitializedConstraints();
        // NONE keeps each button at its natural size within its column, columns 0 to 3 in order.
        constraints.fill = GridBagConstraints.NONE;
        layout.setConstraints(applyButton, constraints);
        constraints.gridx = 1;
        layout.setConstraints(okButton, constraints);
        constraints.gridx = 2;
        layout.setConstraints(cancelButton, constraints);
        constraints.gridx = 3;
        layout.setConstraints(helpButton, constraints);

        panel.setLayout(layout);
        panel.add(applyButton);
        panel.add(okButton);
        panel.add(cancelButton);
        panel.add(helpButton);

        return panel;
    }

    private GridBagConstraints createInitializedConstraints()
    {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        return constraints;
    }

    // Rebuilds the right-hand column of row 0 for the given pluggable, and moves selectPanel
    // between one column and both columns depending on whether a config panel exists.
    private void replaceConfigPanel(Pluggable pluggable)
    {
    	JPanel pluggablePanel = null;
    	
        try
        {
            // A null config panel means the detector has nothing to configure, so the config
            // column is dropped.
            configPanel = pluggable.createConfigPanel();
            if (configPanel == null)
            {
                // Only acts the first time; once wrapperConfigPanel is null the layout already has
                // selectPanel across both columns.
                if (wrapperConfigPanel != null)
                {
                    mainPanel.remove(wrapperConfigPanel);
                    wrapperConfigPanel = null;
                    
                    mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
                    mainPanelConstraints.gridx = 0;
                    mainPanelConstraints.gridy = 0;
                    // With the config column gone, selectPanel spans two columns and takes no
                    // extra height.
                    mainPanelConstraints.gridwidth = 2;
                    mainPanelConstraints.gridheight = 1;
                    mainPanelConstraints.weightx = 1.0;
                    mainPanelConstraints.weighty = 0.0;
                    mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
                }
                // The finally block still runs validate() on this early return, but no new wrapper
                // is built.
                return;
            }
            else
            {
                // Restores the half-width left column layout if an earlier detector had removed
                // the config column.
                if (wrapperConfigPanel == null)
                {
                	mainPanelConstraints.fill = GridBagConstraints.BOTH;
                    mainPanelConstraints.gridx = 0;
                    mainPanelConstraints.gridy = 0;
                    mainPanelConstraints.gridwidth = 1;
                    mainPanelConstraints.gridheight = 1;
                    mainPanelConstraints.weightx = 0.5;
                    mainPanelConstraints.weighty = 1.0;
                    mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);

                }
            }
            
            pluggablePanel = configPanel;
        }
        
        catch (Throwable t)
        {
            // On any failure a red error label takes the config column's place, and configPanel is
            // cleared so apply() copies no configs.
            configPanel = null;
            JLabel errorLabel = GUIToolkit.getPrefLabel("Error getting configuration panel!!!");
            errorLabel.setForeground(Color.red);
            errorLabel.setHorizontalAlignment(JLabel.CENTER);
            pluggablePanel = new JPanel(new GridBagLayout());
            pluggablePanel.add(errorLabel);
            if (wrapperConfigPanel == null)
            {
            	mainPanelConstraints.fill = GridBagConstraints.BOTH;
                mainPanelConstraints.gridx = 0;
                mainPanelConstraints.gridy = 0;
                mainPanelConstraints.gridwidth = 1;
                mainPanelConstraints.gridheight = 1;
                mainPanelConstraints.weightx = 0.5;
                mainPanelConstraints.weighty = 1.0;
                mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
            }
        }
        finally
        {
            validate();
        }
        
        JPanel newWrapperConfigPanel = new JPanel( new GridBagLayout() );
        UserGBConstraints gbc = new UserGBConstraints(newWrapperConfigPanel);
        // The titled border is added only when the panel has children, so an empty config panel
        // leaves an unbordered blank area.
        if(pluggablePanel.getComponentCount() > 0)
        {
        	gbc.xSpanRem().add(pluggablePanel);
        	newWrapperConfigPanel.setBorder(GUIToolkit.getPrefTitledBorder("Configure Fault Detector"));
        }

        mainPanelConstraints.fill = GridBagConstraints.BOTH;
        mainPanelConstraints.gridx = 1;
        mainPanelConstraints.gridy = 0;
        mainPanelConstraints.gridwidth = 1;
        mainPanelConstraints.gridheight = 1;
        mainPanelConstraints.weightx = 1.0;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(newWrapperConfigPanel, mainPanelConstraints);
        
        // The old wrapper is swapped for the new one, and the field then points at the panel that
        // is actually shown.
        if (wrapperConfigPanel != null) mainPanel.remove(wrapperConfigPanel);
        mainPanel.add(newWrapperConfigPanel);
        wrapperConfigPanel = newWrapperConfigPanel;
        
        wrapperConfigPanel.repaint();
        validate();
    }

    public void projectOpened(Project model) throws Exception { }
    public void projectClosed(Project model) throws Exception { }

    // Source events are grouped by type; in every group, a null ancestor manager for the edited
    // element, or for the pending new manager, closes the editor, while a different manager means
    // the event is ignored.
    public void projectChanged(Object source) throws Exception
    {
        // Prognostic model events never refresh the panel: after the ancestry check this branch
        // always returns.
        if (source instanceof PrognosticModelManager || source instanceof PrognosticModel)
        {
            PrognosticModelManager sourceCorrModel = UserToolkit.getParent(PrognosticModelManager.class, source);
            if (sourceCorrModel == null) return;
            if (newFaultDetManager == null)
            {
            	PrognosticModelManager corrModel = UserToolkit.getParent(PrognosticModelManager.class, getElement());
            	if (corrModel == null || corrModel != sourceCorrModel)
            	{
            		// element is no longer valid
            		if (corrModel == null)
            		{
                		exit(false);
            		}
            		return;
            	}
            }
            else
            {
            	PrognosticModelManager corrModel = UserToolkit.getParent(PrognosticModelManager.class, newFaultDetManager);
            	if (corrModel == null || corrModel != sourceCorrModel)
            	{
            		// element is no longer valid
            		if (corrModel == null)
            		{
                		exit(false);
            		}
            		return;
            	}
            }
            return;
        }
        else if (source instanceof RULFaultDetectorManager || source instanceof FaultDetector)
        {
            // For detector events, a source with no RULFaultDetectorManager ancestor is ignored.
            RULFaultDetectorManager sourceFaultDetMngr = UserToolkit.getParent(RULFaultDetectorManager.class, source);
            if (sourceFaultDetMngr == null) return;
            if (newFaultDetManager == null)
            {
            	RULFaultDetectorManager faultDetMngr = UserToolkit.getParent(RULFaultDetectorManager.class, getElement());
            	if (faultDetMngr == null || faultDetMngr != sourceFaultDetMngr)
            	{
            		// element is no longer valid
            		if (faultDetMngr == null)
            		{
                		exit(false);
            		}
            		return;
            	}
            }
            else if (newFaultDetManager != sourceFaultDetMngr)
            {
            	// ignore
            	return;
            }
        }
        else if (source instanceof RULSignalManager || source instanceof RULSignal)
        {
            PrognosticModelManager sourceCorrModel = UserToolkit.getParent(PrognosticModelManager.class, source);
            if (sourceCorrModel == null) return;
            if (newFaultDetManager == null)
            {
            	PrognosticModelManager corrModel = UserToolkit.getParent(PrognosticModelManager.class, getElement());
            	if (corrModel == null || corrModel != sourceCorrModel)
            	{
            		// element is no longer valid
            		if (corrModel == null)
            		{
                		exit(false);
            		}
            		return;
            	}
            }
            else
            {
            	PrognosticModelManager corrModel = UserToolkit.getParent(PrognosticModelManager.class, newFaultDetManager);
            	if (corrModel == null || corrModel != sourceCorrModel)
            	{
            		// element is no longer valid
            		if (corrModel == null)
            		{
                		exit(false);
            		}
            		return;
            	}
            }

        	// After the ancestry check, the editor closes if the source's RULSignalManager no
        	// longer contains the element's input signal, for example when that signal was
        	// removed.
        	RULSignalManager obsSigMngr = UserToolkit.getParent(RULSignalManager.class, source);
        	if (obsSigMngr == null) return;
            if (getElement().getInputSignal() instanceof RULSignal && !obsSigMngr.contains((RULSignal)getElement().getInputSignal()))
            {
                exit(false);
                return;
            }
        }
        else return;

        // Set the element again so that the changes are reflected
        setElement(getElement());
    }
    
	// Call this before setElement, since initialize reads it to choose how the apply list is
	// filled.
	public void setNewFaultDetManager(RULFaultDetectorManager newFaultDetManagerIn)
	{
		newFaultDetManager = newFaultDetManagerIn;
	}

	// Must be non-null whenever a new manager is set, because initialize sorts this list and
	// apply() adds every entry to the manager.
	public void setNewOtherFaultDets(ArrayList<FaultDetector> newOtherFaultDetsIn)
	{
		newOtherFaultDets = newOtherFaultDetsIn;
	}

	// A null detector raises a FixableException carrying two suggested fixes instead of clearing
	// the panel.
	public void setElement(FaultDetector faultDet) throws Exception
    {
		if (faultDet == null)
		{
	        ArrayList<String> fixes = new ArrayList<String>();
	        fixes.add("First check if the fault detector plugin is available");
	        fixes.add("Next contact tech support to check if the fault detector plugin is corrrupted");
	        fixes.trimToSize();
			throw new FixableException("Fault detector is invalid.", this, fixes);
		}
		
        // The element has to be stored first, because the label code below and initialize read it
        // back through getElement.
        super.setElement(faultDet);

        // Requires the input signal to be an RULSignal; any other signal type makes this cast
        // throw a ClassCastException.
        PrognosticModel progModel = ((RULSignal)getElement().getInputSignal()).getPrognosticModel();
        faultDetLabel.setText("Name : " + getElement().getName());
        faultDetTypeLabel.setText("Type : " + UserToolkit.getClassName(getElement()));
        progModelLabel.setText("Prognostic Model : " + progModel.getName());
        compLabel.setText("Associated Component : " + progModel.getAssociatedComponent());
        sigLabel.setText("Input Signal : " + faultDet.getInputSignal());
        initialize();
    }

    private void initialize()
    {
        FaultDetector faultDet = getElement();

        // Filling the other controls goes on even if replacing the config panel throws.
        try
        {
            replaceConfigPanel(faultDet);
        }
        catch (Throwable T)
        {
        	
        }
        
        // Both radio buttons are disabled for detectors that are not Calibration; multi-pass stays
        // disabled unless the detector is MultipassCalibration.
        if (!(faultDet instanceof Calibration))
        {
            onePassTrainButton.setEnabled(false);
            multiPassTrainButton.setEnabled(false);
        }
        else
        {
            onePassTrainButton.setEnabled(true);
            multiPassTrainButton.setEnabled(faultDet instanceof MultipassCalibration);
            // One-pass is selected first, so it stays selected unless the detector prefers
            // MULTIPASS, because selecting one button in the group clears the other.
            onePassTrainButton.setSelected(true);
            if (faultDet instanceof MultipassCalibration)
            {
                MultipassCalibration multipassTrainable = (MultipassCalibration) faultDet;
                multiPassTrainButton.setSelected(multipassTrainable.getPreferredCalibrationMethod() == MultipassCalibration.CalibrationMethod.MULTIPASS);
            }
        }
        
        // The combo is refilled with every Level value, then set to the detector's current level.
        levelComboBox.removeAllItems();
        GUIToolkit.refillComboBox( levelComboBox, FaultDetector.Level.values() );
        levelComboBox.setSelectedItem(faultDet.getLevel());
        
        enabledCheckBox.setSelected(faultDet.isEnabled());

        applyListModel.removeAllElements();
        if (newFaultDetManager == null)
        {
        	// Existing-detector mode: the element's parent is cast to RULFaultDetectorManager, so
        	// the element must belong to one.
        	RULFaultDetectorManager faultDetMngr = (RULFaultDetectorManager) faultDet.getParent();

            ArrayList<FaultDetector> faultDets = faultDetMngr.getElements();
        	// Sorts the list that getElements returned, using ToStringComparator.
        	Collections.sort(faultDets, new ToStringComparator());
        	for (FaultDetector faultDetTmp : faultDets)
        	{
                // Other fault detectors of the same type and level
                if (faultDetTmp != faultDet && faultDetTmp.getClass() == faultDet.getClass() && faultDetTmp.getLevel().equals(faultDet.getLevel()))
                {
                    applyListModel.addElement(faultDetTmp);
                }
            }
        	applyList.setEnabled(true);
        }
        
        else
        {
        	// New-detector mode: every pending detector is listed and the whole range is selected,
        	// for example 0 to 2 for three entries, so apply() always reaches all of them.
        	Collections.sort(newOtherFaultDets, new ToStringComparator());
        	for (FaultDetector newOtherFaultDet : newOtherFaultDets)
        	{
        		applyListModel.addElement(newOtherFaultDet);
        	}
        	applyList.setSelectionInterval(0, applyListModel.size() - 1);
        	// Disabling the list keeps the user from changing that full selection.
        	applyList.setEnabled(false);
        }
            
        repaint();
    }

    // Returns true only when every step succeeded; the OK button closes the editor only on true.
    private boolean apply()
    {
        FaultDetector faultDet = getElement();

        // Reset so update() notifies only the detectors changed by this call.
        otherFaultDets = new ArrayList<FaultDetector>();

        try
        {
            // If this fails, the error is shown and nothing on the detector has been changed yet.
            EditorPanel.elementChanged();
        }
        catch (Exception e)
        {
            ErrorDialog.showErrorDialog(designWin, "Cannot update Fault Detector", e);
            return false;
        }

        try
        {
            FaultDetector.Level level = (FaultDetector.Level) levelComboBox.getSelectedItem();
            faultDet.setLevel(level);
            
            boolean enabled = enabledCheckBox.isSelected();
            faultDet.setEnabled(enabled);

            MultipassCalibration.CalibrationMethod trainingMethod = null;
            // trainingMethod stays null for detectors without multi-pass support, and the loop
            // below then leaves the method of the other detectors unchanged.
            if (faultDet instanceof Calibration && faultDet instanceof MultipassCalibration)
            {
                MultipassCalibration multipassTrainable = (MultipassCalibration) faultDet;
                trainingMethod = multiPassTrainButton.isSelected() ? MultipassCalibration.CalibrationMethod.MULTIPASS
                                                                   : MultipassCalibration.CalibrationMethod.ONEPASS;
                multipassTrainable.setPreferredCalibrationMethod(trainingMethod);
            }


            // The config panel is queried before faultDet's configs are read below; configs reach
            // other detectors only when this panel exists.
            if (configPanel != null)
                configPanel.getConfiguredElement();


            // Level, enabled state and calibration method reach the selected detectors; configs
            // only when a config panel exists.
            {
                // Apply configs to the rest
            	ArrayList<Object> configs = faultDet.getConfigs();
                
                // Each selected entry receives the same level, enabled state and, when set,
                // calibration method as the element.
                Object[] selVals = applyList.getSelectedValues();
                for (int i = 0; i < selVals.length; i++)
                {
                    FaultDetector otherFaultDet = (FaultDetector) selVals[i];
                    otherFaultDet.setLevel(level);
                    otherFaultDet.setEnabled(enabled);
                    // In existing-detector mode the list holds only detectors of faultDet's exact
                    // class, so this cast succeeds whenever faultDet is MultipassCalibration.
                    if (trainingMethod != null)
                    	((MultipassCalibration) otherFaultDet).setPreferredCalibrationMethod(trainingMethod);
                    // The same configs object read from faultDet is passed to each selected
                    // detector.
                    if (configPanel != null)
                        otherFaultDet.setConfigs(configs);
                    otherFaultDets.add(otherFaultDet);
                }
            }
            
            // Pending detectors are added to the manager with the element, including any that are
            // not selected in the list.
            if (newFaultDetManager != null)
            {
            	newFaultDetManager.addElement(faultDet);
        		designWin.updateProjectFileDir(faultDet);
        		for (FaultDetector newOtherFaultDet : newOtherFaultDets)
        		{
                	newFaultDetManager.addElement(newOtherFaultDet);
            		designWin.updateProjectFileDir(newOtherFaultDet);
        		}
        		RULFaultDetectorManager faultDetManager = newFaultDetManager;
            	// Cleared before the notification, so from here on initialize and projectChanged
            	// treat the element as an existing detector.
            	newFaultDetManager = null;
            	RunPHM.runphm.projectChanged(faultDetManager);
            }
            
            return update();
        }
        
        catch (Throwable t)
        {
            ErrorDialog.showErrorDialog(this, "Unable to apply changes", t);
            return false;
        }
    }

    // Unlike apply(), a failure of elementChanged here returns false without showing a dialog.
    private boolean update()
    {
        try
        {
            EditorPanel.elementChanged();
        }
        catch (Exception e)
        {
            return false;
        }

        try
        {
            // The element is notified first, then each detector changed by the last apply().
            RunPHM.runphm.projectChanged(getElement());
            for (FaultDetector otherFaultDet : otherFaultDets)
			{
            	RunPHM.runphm.projectChanged(otherFaultDet);
			}
			return true;
        }
        
        catch (Throwable tt)
        {
            ErrorDialog.showErrorDialog(designWin, "Unable to update model", tt);
            return false;
        }        
    }
    
    private void exit(boolean doUpdate)
    {
        // update() runs only when doUpdate is true and the element has a fault detector manager
        // ancestor; OK reaches this after apply() has already called update() once.
        if (UserToolkit.getParent(RULFaultDetectorManager.class, getElement()) != null && doUpdate) update();
        super.exitEditor();
    }

    //------------------------------------------------------------------------
    // Embedded classes
    //------------------------------------------------------------------------
    class ActionHandler extends WindowAdapter implements ActionListener
    {
        /**
         * Closing the window discards unapplied edits, like Cancel.
         */
        public void windowClosing(WindowEvent event)
        {
            exit(false);
        }

        public void actionPerformed(ActionEvent event)
        {
            Object source = event.getSource();
            if (source == applyButton)
            {
            	apply();
            }
            else if (source == okButton)
            {
                // The editor stays open when apply() fails, so the user can correct the input.
                if (apply()) exit(true);
            }
            else if (source == cancelButton)
            {
                exit(false);
            }
        }
    }
}
