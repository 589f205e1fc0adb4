/*
 * Swing editor for one fault detector. It shows the detector's name, type, correlation model,
 * phase and input signal, and edits its level, enabled flag, preferred calibration method and
 * plugin configuration. It can also copy those settings to other selected detectors. setElement
 * fills the labels and calls initialize, which swaps in the detector's config panel and resets
 * every control and the apply list. The Apply and OK buttons go through ActionHandler to apply(),
 * which writes the controls back and calls update() to notify the project. A non-null
 * newFaultDetManager switches the panel to adding new detectors, so setNewFaultDetManager and
 * setNewOtherFaultDets must be called before setElement. projectChanged either closes the editor
 * or re-runs setElement, depending on where the change happened.
 */
package com.solralia.gui;

import com.solralia.core.Calibration;
import com.solralia.core.ConfigPanel;
import com.solralia.core.DefaultConfigPanel;
import com.solralia.core.FaultDetector;
import com.solralia.core.FixableException;
import com.solralia.core.GUIToolkit;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.ObservedSignal;
import com.solralia.core.Pluggable;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.bnet.FaultNodeManager;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictedSignalManager;
import com.solralia.project.model.Project;
import com.solralia.project.model.ResidualSignalManager;
import com.solralia.utils.ToStringComparator;

import java.awt.Color;
import java.awt.Component;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class FaultDetectorEditorPanel
    extends EditorPanel<FaultDetector>
    implements ProjectAccessingListener {

    ////////////////////////////////////////////////////////////////

    private ArrayList<FaultDetector> otherFaultDets
	= new ArrayList<FaultDetector>();

    /**
     * Holds the select, config wrapper, binding and button panels in a 2-column GridBag grid whose
     * constraints replaceConfigPanel rewrites in place.
     */
    private JPanel mainPanel;

    private JPanel selectPanel;
    /**
     * Occupies cell (1,0) beside selectPanel. It is set to null while the current detector has no
     * config panel, and selectPanel then spans both columns.
     */
    private JPanel wrapperConfigPanel;
    private JPanel bindingPanel;
    private JPanel buttonPanel;

    private JLabel faultDetLabel;
    private JLabel faultDetTypeLabel;
    private JLabel corrModelLabel;
    private JLabel phaseLabel;
    private JLabel sigLabel;
    private JLabel sigTypeLabel;

    /**
     * Candidate detectors for copying settings. Only the entries selected here receive level,
     * enabled flag, calibration method and configs in apply().
     */
    private JList applyList;
    private DefaultListModel applyListModel;

    private JButton applyButton;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;

    /**
     * Both buttons join trainButtonGroup, so at most one is selected at a time. apply() reads only
     * multiPassTrainButton to choose between MULTIPASS and ONEPASS.
     */
    private JRadioButton onePassTrainButton;
    private JRadioButton multiPassTrainButton;

    /**
     * Refilled with every FaultDetector.Level value on each initialize, then set to the detector's
     * current level.
     */
    private JComboBox levelComboBox;

    private JCheckBox enabledCheckBox;

    /**
     * Mutated and reused for every child. This works because GridBagLayout.setConstraints stores
     * its own copy, so later edits don't move panels that were already registered.
     */
    private GridBagConstraints mainPanelConstraints;
    private GridBagLayout mainPanelLayout;

    private ButtonGroup trainButtonGroup;

    /**
     * Null when the detector supplies no panel or when creating it failed. apply() calls
     * getConfiguredElement and copies configs to other detectors only when this is non-null.
     */
    private ConfigPanel<?> configPanel;

    private DesignWindow designWin;

    /**
     * Listener for the Apply, OK and Cancel buttons. It also extends WindowAdapter so a window
     * close can route to exit(false).
     */
    private ActionHandler actionHandler;

    /////////////////////////////////////////////////////////////////////////////

    private FaultDetectorManager newFaultDetManager;

    /**
     * New detectors to be added with the edited one in add mode. initialize sorts this list in
     * place, so it must be non-null whenever newFaultDetManager is set.
     */
    private ArrayList<FaultDetector> newOtherFaultDets;

    /////////////////////////////////////////////////////////////////////////////

    public FaultDetectorEditorPanel(DesignWindow designWinIn) {
	// The labels and controls hold placeholder values until setElement fills them.
	super(designWinIn);
	setVisible(false);

	designWin = designWinIn;

	mainPanel = new JPanel();

	actionHandler = new ActionHandler();

	selectPanel = buildSelectPanel();
	wrapperConfigPanel = new JPanel();  // nothing to show for now
	bindingPanel = buildBindingPanel();
	buttonPanel = buildButtonPanel();

	mainPanelLayout = new GridBagLayout();
	mainPanel.setLayout(mainPanelLayout);

	mainPanelConstraints = createInitializedConstraints();
	mainPanelConstraints.fill = GridBagConstraints.BOTH;
	mainPanelConstraints.insets = GUIToolkit.PREF_INSETS;

	// Row 0: the select panel gets weightx 0.5 and the config wrapper 1.0, so the wrapper takes
	// two thirds of any extra width.
	mainPanelConstraints.weightx = 0.5;
	mainPanelConstraints.weighty = 1.0;
	mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);

	mainPanelConstraints.gridx = 1;
	mainPanelConstraints.weightx = 1.0;
	mainPanelConstraints.weighty = 1.0;
	mainPanelLayout.setConstraints(wrapperConfigPanel, mainPanelConstraints);

	// Row 1: the binding panel spans both columns and shares extra height with row 0.
	mainPanelConstraints.gridx = 0;
	mainPanelConstraints.gridy = 1;
	mainPanelConstraints.gridwidth = 2;
	mainPanelConstraints.weightx = 1.0;
	mainPanelConstraints.weighty = 1.0;
	mainPanelConstraints.fill = GridBagConstraints.BOTH;
	mainPanelLayout.setConstraints(bindingPanel, mainPanelConstraints);

	// Row 2: the buttons fill horizontally but get weighty 0, so the row keeps its preferred
	// height when the window grows.
	mainPanelConstraints.gridy = 2;
	mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
	mainPanelConstraints.weighty = 0.0;
	mainPanelLayout.setConstraints(buttonPanel, mainPanelConstraints);

	// Position comes from the constraints already registered for each component, not from the
	// order of these add calls.
	mainPanel.add(selectPanel);
	mainPanel.add(wrapperConfigPanel);
	mainPanel.add(bindingPanel);
	mainPanel.add(buttonPanel);

	setLayout(new GridBagLayout());
	GridBagConstraints gc = new GridBagConstraints(
	    0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START,
	    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
	add(mainPanel, gc);

	setMinimumSize(new Dimension(568, 278));
    }
    /////////////////////////////////////////////////////////////////////////////

    public boolean closeEditor() {
	// Always reports success and closes without notifying the project, so any edits not yet
	// applied are dropped.
	boolean b = true;

	exit(false);

	return b;
    }
    /////////////////////////////////////////////////////////////////////////////

    private JPanel buildSelectPanel() {
	JPanel panel = new JPanel(new GridBagLayout());
	panel.setBorder(GUIToolkit.getPrefTitledBorder("Selected Fault Detector"));

	UserGBConstraints gbc = new UserGBConstraints(panel);

	// Each label spans the rest of its row, so the six labels stack vertically with 4-pixel struts
	// between them. The trailing glue with reset weight takes up leftover space. The label texts
	// are placeholders that setElement overwrites.
	gbc.xSpanRem()
	    .horizontalFilled().setWeight(1.0, 0.0)
	    .add(faultDetLabel = GUIToolkit.getPrefLabel("Fault Detector Name"))
	    .add(Box.createVerticalStrut(4))
	    .add(faultDetTypeLabel =
		 GUIToolkit.getPrefLabel("Fault Detector Type Name"))
	    .add(Box.createVerticalStrut(4))
	    .add(corrModelLabel =
		 GUIToolkit.getPrefLabel("Correlation Model Name"))
	    .add(Box.createVerticalStrut(4))
	    .add(phaseLabel = GUIToolkit.getPrefLabel("Phase Name"))
	    .add(Box.createVerticalStrut(4))
	    .add(sigLabel = GUIToolkit.getPrefLabel("Signal Name"))
	    .add(Box.createVerticalStrut(4))
	    .add(sigTypeLabel =
		GUIToolkit.getPrefLabel("Signal Type Name"))
	    .resetFill()
	    .resetWeight()
	    .add(Box.createGlue());

	return panel;
    }
    ////////////////////////////////////////////////////////////////////////////

    private JPanel buildBindingPanel() {
	JPanel panel = new JPanel(new GridBagLayout());

	UserGBConstraints gbc = new UserGBConstraints(panel);
	// Combines the Properties panel and the apply-target list into the region that sits in row 1
	// of mainPanel.
	gbc.add(buildPropertyPanel()).add(buildApplyPanel());

	return panel;
    }
    ////////////////////////////////////////////////////////////////////////////

    private JPanel buildPropertyPanel() {
	JPanel panel = new JPanel(new GridBagLayout());
	panel.setBorder(GUIToolkit.getPrefTitledBorder("Properties"));

	UserGBConstraints gbc = new UserGBConstraints(panel);

	// Begin passes panel:
	JPanel passPanel = new JPanel(new GridBagLayout());
	UserGBConstraints pgbc = new UserGBConstraints(passPanel);

	passPanel.setBorder(GUIToolkit.getPrefTitledBorder("Calibration Passes"));

	pgbc.xSpanRem()
	    .setWeight(1.0, 0.0)
	    .add(onePassTrainButton = GUIToolkit.getPrefRadioButton(
		     "One-pass Calibration", "One-pass calibration"))
	    .add(multiPassTrainButton = GUIToolkit.getPrefRadioButton(
		     "Multi-pass Calibration", "Multiple-pass calibration"));
	// End passes panel.

	trainButtonGroup = new ButtonGroup();
	// Grouping makes the choice exclusive: selecting multi-pass clears one-pass, which initialize
	// relies on when it first selects one-pass and then possibly multi-pass.
	trainButtonGroup.add(onePassTrainButton);
	trainButtonGroup.add(multiPassTrainButton);

	gbc.xSpanRem()
	    .setWeight(1.0, 0.0)
	    .add(GUIToolkit.getPrefLabel("Level"))
	    .add(levelComboBox = GUIToolkit.getPrefComboBox(
		     false, "Level"))
	    .add(Box.createVerticalStrut(4))
	    .add(enabledCheckBox = GUIToolkit.getPrefCheckBox(
		     "Enable Fault Detector", "Enable fault detector"))
	    .add(Box.createVerticalStrut(4))
	    .setWeight(0.0)
	    .resetWeight()
	    .add(Box.createGlue());

	return panel;
    }
    ////////////////////////////////////////////////////////////////////////////

    private JPanel buildApplyPanel() {
	JPanel panel = new JPanel(new GridBagLayout());
	panel.setBorder(GUIToolkit.getPrefTitledBorder(
			    "Apply to Selected Compatible Fault Detectors"));

	UserGBConstraints gbc = new UserGBConstraints(panel);

	gbc.setWeight(1.0, 1.0);

	// The model is emptied and refilled on every initialize, so entries always reflect the current
	// detector.
	applyListModel = new DefaultListModel();

	applyList = GUIToolkit.getPrefList(applyListModel,
					   "Select compatible fault detectors to apply");
	applyList.setVisibleRowCount(10);
	// Multiple-interval selection lets several compatible detectors be targeted in one apply.
	applyList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

	JScrollPane applyScrollPane = GUIToolkit.getPrefScrollPane(applyList);

	gbc.add(applyScrollPane);

	return panel;
    }
    ////////////////////////////////////////////////////////////////////////////

    private JPanel buildButtonPanel() {
	JPanel panel = new JPanel();

	// Apply, OK and Cancel are wired to actionHandler, while the help button has no handler here
	// and is connected to its help topic by HTMLHelp instead.
	applyButton =
	    GUIToolkit.getPrefButton("Apply", "Apply changes", actionHandler);
	okButton = GUIToolkit.getPrefButton(
	    "OK", "Apply changes and close window", actionHandler);
	cancelButton = GUIToolkit.getPrefButton(
	    "Cancel", "Close window without applying changes", actionHandler);
	helpButton = GUIToolkit.getPrefButton("Help", "Open help window");
	HTMLHelp.enableHelpOnButton(helpButton, "Configuring Fault Detectors");

	GridBagLayout layout  = new GridBagLayout();
	GridBagConstraints constraints = createInitializedConstraints();

	// Fill NONE keeps each button at its natural size, placed left to right in columns 0 to 3 of
	// one row.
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
    ///////////////////////////////////////////////////////////////////////

    private GridBagConstraints createInitializedConstraints() {
	// Baseline constraints: cell (0,0), 1x1, fill both ways, full weight in both directions.
	// Callers override only the fields they need.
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
    ///////////////////////////////////////////////////////////////////////

    private void replaceConfigPanel(Pluggable pluggable) {
	// This method will grab the config panel for pluggable and place it in
	// mainPanel.

	JPanel pluggablePanel = null;

	try {

	    // Cleared first so that if createConfigPanel throws, the field stays null and apply()
	    // skips reading a stale panel from the previous detector.
	    configPanel = null;
	    configPanel = pluggable.createConfigPanel();

	    if (configPanel == null) {
		// With no config panel, the old wrapper is dropped and selectPanel is re-registered to
		// span both columns with no vertical weight. If the wrapper was already gone, nothing
		// changes. The finally block still validates before the return takes effect.
		if (wrapperConfigPanel != null) {
		    mainPanel.remove(wrapperConfigPanel);
		    wrapperConfigPanel = null;
		    mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
		    mainPanelConstraints.gridx = 0;
		    mainPanelConstraints.gridy = 0;
		    mainPanelConstraints.gridwidth = 2;
		    mainPanelConstraints.gridheight = 1;
		    mainPanelConstraints.weightx = 1.0;
		    mainPanelConstraints.weighty = 0.0;
		    mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
		}
		return;
	    }
	    else {
		// The previous detector had no config panel, so selectPanel goes back to a single
		// half-weight column before a new wrapper is added beside it.
		if (wrapperConfigPanel == null) {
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
	catch(Throwable t) {
	    // Any Throwable from the plugin, errors included, is shown as a centred red label. Layout
	    // then continues as if that label panel were the config panel.
	    JLabel errorLabel = GUIToolkit.getPrefLabel("Error getting configuration panel!!!");
	    errorLabel.setForeground(Color.red);
	    errorLabel.setHorizontalAlignment(JLabel.CENTER);

	    pluggablePanel = new JPanel(new GridBagLayout());
	    pluggablePanel.add(errorLabel);

	    if (wrapperConfigPanel == null) {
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
	finally {
	    // need to repack window
	    validate();
	}

	// A fresh wrapper is built on every call, and the old one is removed below.
	JPanel newWrapperConfigPanel = new JPanel(new GridBagLayout());
	UserGBConstraints gbc = new UserGBConstraints(newWrapperConfigPanel);

	Component configPanelComp = pluggablePanel;
	// A DefaultConfigPanel is added as is, while any other panel is wrapped in a JScrollPane so
	// its content can scroll within the cell.
	if ( !(pluggablePanel instanceof DefaultConfigPanel) ) {
	    configPanelComp = new JScrollPane(pluggablePanel);
	}

	// only add to new wrapper panel if config panel has some elements in it
	if (pluggablePanel.getComponentCount() > 0) {

	    // An empty config panel leaves the wrapper blank and without a border, but the wrapper
	    // still occupies cell (1,0).
	    gbc.xSpanRem().add(configPanelComp);
	    newWrapperConfigPanel.setBorder(
		GUIToolkit.getPrefTitledBorder("Configure Fault Detector"));
	}

	// Registers the new wrapper at the same cell and weights the constructor used for the original
	// wrapper.
	mainPanelConstraints.fill = GridBagConstraints.BOTH;
	mainPanelConstraints.gridx = 1;
	mainPanelConstraints.gridy = 0;
	mainPanelConstraints.gridwidth = 1;
	mainPanelConstraints.gridheight = 1;
	mainPanelConstraints.weightx = 1.0;
	mainPanelConstraints.weighty = 1.0;
	mainPanelLayout.setConstraints(newWrapperConfigPanel, mainPanelConstraints);

	// The old wrapper can be null here after a detector with no config panel, so it is removed
	// only when present.
	if (wrapperConfigPanel != null) {
	    mainPanel.remove(wrapperConfigPanel);
	}

	mainPanel.add(newWrapperConfigPanel);
	wrapperConfigPanel = newWrapperConfigPanel;

	wrapperConfigPanel.repaint();

	// need to repack window
	validate();
    }
    //////////////////////////////////////////////////////////////////////

    public void projectOpened(Project model) throws Exception {
    }
    /////////////////////////////////////////////////////////////////////

    public void projectClosed(Project model) throws Exception {
    }
    /////////////////////////////////////////////////////////////////////

    public void projectChanged(Object source) throws Exception {
	// Here, we need to check if this fault detector is still present in the project.

	if (source instanceof CorrelationModelManager ||
	    source instanceof CorrelationModel) {

	    // Correlation-model events matter only if they come from the same CorrelationModelManager
	    // that holds the edited detector, or that holds newFaultDetManager in add mode.
	    CorrelationModelManager sourceCorrModelMngr =
		UserToolkit.getParent(CorrelationModelManager.class, source);

	    if (sourceCorrModelMngr == null) {
		// The source is no longer attached to a correlation model manager,
		// so this is a stray event.
		return;
	    }

	    if (newFaultDetManager == null) {
		CorrelationModelManager corrModelMngr = UserToolkit.getParent(CorrelationModelManager.class, getElement());

		if (corrModelMngr == null || corrModelMngr != sourceCorrModelMngr) {
		    if (corrModelMngr == null) {
			// The fault detector is no longer part of the project, so we should exit.
			exit(false);
		    }

		    // This implies that the present correlation model manager was not involved
		    // with the change. So no need to update with this change.
		    return;
		}
	    }
	    else {
		CorrelationModelManager corrModelMngr = UserToolkit.getParent(CorrelationModelManager.class, newFaultDetManager);

		if (corrModelMngr == null || corrModelMngr != sourceCorrModelMngr) {
		    if (corrModelMngr == null) {
			// The new fault detector manager is no longer part of the project,
			// so we should exit.
			exit(false);
		    }

		    // This implies that the present correlation model manager was not involved
		    // with the change. So no need to update with this change.
		    return;
		}
	    }

	    // Re-running setElement with the same detector rereads every label and resets every
	    // control, so edits made in the form but not applied are lost.
	    setElement(getElement());
	}
	else if (source instanceof FaultDetectorManager ||
	    source instanceof FaultDetector) {

	    // Fault-detector events are matched by the FaultDetectorManager above the source.
	    FaultDetectorManager sourceFaultDetMngr =
		UserToolkit.getParent(FaultDetectorManager.class, source);

	    if (sourceFaultDetMngr == null) {
		return;
	    }

	    // Existing-detector mode closes the editor when the detector no longer sits under any
	    // FaultDetectorManager, for example after it has been deleted.
	    if (newFaultDetManager == null) {
		FaultDetectorManager faultDetMngr =
		    UserToolkit.getParent(FaultDetectorManager.class, getElement());

		if (faultDetMngr == null || faultDetMngr != sourceFaultDetMngr) {
		    if (faultDetMngr == null) {
			exit(false);
		    }
		    return;
		}
	    }
	    else {
		// In add mode, only events from newFaultDetManager itself count. The editor closes if that
		// manager has been detached from every CorrelationModelManager.
		if (newFaultDetManager != sourceFaultDetMngr) {
		    return;
		}
		else if (UserToolkit.getParent(CorrelationModelManager.class, newFaultDetManager) == null) {
		    exit(false);
		    return;
		}
	    }

	    setElement(getElement());
	}
	else if (source instanceof ObservedSignalManager ||
	    source instanceof ObservedSignal) {

	    // Observed-signal events are matched by correlation model, because observed signals are
	    // looked up under the CorrelationModel rather than under a phase.
	    CorrelationModel sourceCorrModel =
		UserToolkit.getParent(CorrelationModel.class, source);

	    if (sourceCorrModel == null) {
		return;
	    }

	    if (newFaultDetManager == null) {
		CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, getElement());

		if (corrModel == null || corrModel != sourceCorrModel) {
		    if (corrModel == null) {
			exit(false);
		    }
		    return;
		}
	    }
	    else {
		CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, newFaultDetManager);

		if (corrModel == null || corrModel != sourceCorrModel) {
		    if (corrModel == null) {
			exit(false);
		    }
		    return;
		}
	    }

	    // After the scope check, the editor closes when the detector's observed input signal is no
	    // longer in that manager. It refreshes otherwise, or when the input is of another signal
	    // type.
	    ObservedSignalManager obsSigMngr =
		UserToolkit.getParent(ObservedSignalManager.class, source);

	    if (obsSigMngr == null) {
		return;
	    }

	    if (getElement().getInputSignal() instanceof ObservedSignal) {
		ObservedSignal inputSig =
		    (ObservedSignal)getElement().getInputSignal();

		if (! obsSigMngr.contains(inputSig)) {
		    exit(false);
		    return;
		}
	    }

	    setElement(getElement());
	}
	else if (source instanceof PredictedSignalManager ||
	    source instanceof PredictedSignal) {

	    // Predicted-signal events are matched by Phase instead, since the source and the detector
	    // are compared by their enclosing Phase.
	    Phase sourcePhase =
		UserToolkit.getParent(Phase.class, source);

	    if (sourcePhase == null) {
		return;
	    }

	    if (newFaultDetManager == null) {
		Phase phase = UserToolkit.getParent(Phase.class, getElement());

		if (phase == null || phase != sourcePhase) {
		    if (phase == null) {
			exit(false);
		    }
		    return;
		}
	    }
	    else {
		Phase phase = UserToolkit.getParent(Phase.class, newFaultDetManager);

		if (phase == null || phase != sourcePhase) {
		    if (phase == null) {
			exit(false);
		    }
		    return;
		}
	    }

	    // As with observed signals, the editor closes if the detector's predicted input signal has
	    // left the manager.
	    PredictedSignalManager predSigMngr =
		UserToolkit.getParent(PredictedSignalManager.class, source);

	    if (predSigMngr == null) {
		return;
	    }

	    if (getElement().getInputSignal() instanceof PredictedSignal) {
		PredictedSignal inputSig =
		    (PredictedSignal)getElement().getInputSignal();

		if (! predSigMngr.contains(inputSig)) {
		    exit(false);
		    return;
		}
	    }

	    setElement(getElement());
	}
	else if (source instanceof ResidualSignalManager ||
	    source instanceof ResidualSignal) {

	    // Residual-signal events use the same Phase-scoped check as predicted signals.
	    Phase sourcePhase =
		UserToolkit.getParent(Phase.class, source);

	    if (sourcePhase == null) {
		return;
	    }

	    if (newFaultDetManager == null) {
		Phase phase = UserToolkit.getParent(Phase.class, getElement());

		if (phase == null || phase != sourcePhase) {
		    if (phase == null) {
			exit(false);
		    }
		    return;
		}
	    }
	    else {
		Phase phase = UserToolkit.getParent(Phase.class, newFaultDetManager);

		if (phase == null || phase != sourcePhase) {
		    if (phase == null) {
			exit(false);
		    }
		    return;
		}
	    }

	    ResidualSignalManager resSigMngr =
		UserToolkit.getParent(ResidualSignalManager.class, source);

	    if (resSigMngr == null) {
		return;
	    }

	    if (getElement().getInputSignal() instanceof ResidualSignal) {
		ResidualSignal inputSig =
		    (ResidualSignal)getElement().getInputSignal();

		// A residual input signal removed from its manager closes the editor without updating.
		if (! resSigMngr.contains(inputSig)) {
		    exit(false);
		    return;
		}
	    }

	    setElement(getElement());
	}
    }
    /////////////////////////////////////////////////////////////////////

    public void setNewFaultDetManager(
	FaultDetectorManager newFaultDetManagerIn) {

	// Must be set before setElement, because setElement and initialize choose the manager lookup
	// and the apply-list behaviour by whether this is null. apply() resets it to null after adding
	// the detectors.
	newFaultDetManager = newFaultDetManagerIn;
    }
    ///////////////////////////////////////////////////////////////////////

    public void setNewOtherFaultDets(
	ArrayList<FaultDetector> newOtherFaultDetsIn) {

	newOtherFaultDets = newOtherFaultDetsIn;
    }
    ///////////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    public void setElement(FaultDetector faultDet) throws Exception {
	// A null detector is rejected with two suggested fixes before super.setElement runs, so the
	// element already held by the editor is left in place.
	if (faultDet == null) {
	    ArrayList<String> fixes = new ArrayList<String>();
	    fixes.add("First check if the fault detector plugin is available");
	    fixes.add("Next contact tech support to check if the fault detector plugin is corrrupted");
	    fixes.trimToSize();

	    throw new FixableException("Fault detector is invalid.", this, fixes);
	}

	super.setElement(faultDet);

	// In add mode the detector has not yet been placed in the project tree, so its correlation
	// model and phase are looked up from the manager it will join.
	CorrelationModel corrModel =
	    UserToolkit.getParent(
		CorrelationModel.class,
		(newFaultDetManager != null ? newFaultDetManager : getElement()));

	Phase phase =
	    UserToolkit.getParent(
		Phase.class,
		(newFaultDetManager != null ? newFaultDetManager : getElement()));

	faultDetLabel.setText("Name : " + getElement().getName());
	faultDetTypeLabel.setText("Type : " + UserToolkit.getClassName(getElement()));
	corrModelLabel.setText("Correlation Model : " + corrModel.getName());
	phaseLabel.setText("Phase : " + phase.getName());
	sigLabel.setText("Input Signal : " + faultDet.getInputSignal());
	sigTypeLabel.setText("Input Signal Type : " +
	    UserToolkit.getClassName(faultDet.getInputSignal()));

	initialize();
    }
    ////////////////////////////////////////////////////////////////////////

    private void initialize() {
	FaultDetector faultDet = getElement();

	// Failures here are ignored, because replaceConfigPanel already catches errors from the plugin
	// and shows its own message.
	try {
	    replaceConfigPanel(faultDet);
	}
	catch (Throwable e) {
	}

	// Non-Calibration detectors get both calibration buttons disabled. A Calibration detector
	// always allows one-pass, and allows multi-pass only if it is also a MultipassCalibration.
	if ( !(faultDet instanceof Calibration) ) {
	    onePassTrainButton.setEnabled(false);
	    multiPassTrainButton.setEnabled(false);
	}
	else {
	    onePassTrainButton.setEnabled(true);
	    multiPassTrainButton.setEnabled(faultDet instanceof MultipassCalibration);

	    // One-pass is the default. For a multipass detector whose preferred method is MULTIPASS,
	    // selecting the multi button clears one-pass through the group.
	    onePassTrainButton.setSelected(true);
	    if (faultDet instanceof MultipassCalibration) {
		MultipassCalibration multipassTrainable = (MultipassCalibration)faultDet;
		multiPassTrainButton.setSelected(
		    multipassTrainable.getPreferredCalibrationMethod() ==
			MultipassCalibration.CalibrationMethod.MULTIPASS);
	    }
	}

	// The combo box is refilled from the enum, then the detector's current level is selected so it
	// displays correctly.
	levelComboBox.removeAllItems();
	GUIToolkit.refillComboBox(levelComboBox, FaultDetector.Level.values());
	levelComboBox.setSelectedItem(faultDet.getLevel());

	enabledCheckBox.setSelected(faultDet.isEnabled());

	applyListModel.removeAllElements();
	// Existing-detector mode lists siblings from the same manager that have exactly the same class
	// and the same level, sorted by their string form. For example, with detector A (class X,
	// level L), sibling B (X, L) is listed, while C (X, other level) and a subclass of X are not.
	if (newFaultDetManager == null) {

	    FaultDetectorManager faultDetMngr =
		(FaultDetectorManager)faultDet.getParent();

	    ArrayList<FaultDetector> faultDets = faultDetMngr.getElements();
	    Collections.sort(faultDets, new ToStringComparator());

	    for (FaultDetector faultDetTmp : faultDets) {
		if (faultDetTmp != faultDet &&
		    faultDetTmp.getClass() == faultDet.getClass() &&
		    faultDetTmp.getLevel().equals(faultDet.getLevel())) {
		    applyListModel.addElement(faultDetTmp);
		}
	    }

	    applyList.setEnabled(true);
	}
	else {
	    // In add mode every new companion detector is listed and fully selected, and the list is
	    // disabled so the selection cannot change.
	    Collections.sort(newOtherFaultDets, new ToStringComparator());

	    for (FaultDetector newOtherFaultDet : newOtherFaultDets) {
		// Use all new Fault Detectors passed in
		applyListModel.addElement(newOtherFaultDet);
	    }
	    applyList.setSelectionInterval(0, applyListModel.size() - 1);
	    applyList.setEnabled(false); // all new fault detectors are always applied
	}

	repaint();
    }
    /////////////////////////////////////////////////////////////////////////////

    private boolean apply() {
	FaultDetector faultDet = getElement();

	// Reset so that update() notifies only the detectors touched by this apply.
	otherFaultDets = new ArrayList<FaultDetector>();

	try {
	    // If this throws, an error dialog appears and nothing has yet been written to any
	    // detector.
	    elementChanged();
	} catch (Exception e) {
	    ErrorDialog.showErrorDialog(designWin, "Cannot update Fault Detector", e);
	    return false;
	}


	// Checks the edited detector first, then each selected one, and stops at the first detector
	// the prognostic model manager reports as used. Only then does the user get a confirmation.
	boolean usedInPrognosis = false;

	usedInPrognosis = designWin.getElement().getProgModelManager().isFaultDetectorUsed(getElement());
	Object[] selFDs = applyList.getSelectedValues();
	int i = 0;
	while (i < selFDs.length && !usedInPrognosis) {
	    usedInPrognosis = designWin.getElement().getProgModelManager().isFaultDetectorUsed((FaultDetector) selFDs[i]);
	    i = i + 1;
	}

	if (usedInPrognosis) {
	    int option = JOptionPane.showConfirmDialog(this, "Changing this fault detector will invalidate calibration of one or more prognostic models. \n Do you want to continue?");
	    // Answering No or Cancel aborts before any setting is written, so the detectors stay
	    // unchanged.
	    if (option == JOptionPane.NO_OPTION || option == JOptionPane.CANCEL_OPTION) {
		return false;
	    }
	}

	try {
	    // Level and enabled flag are written to the edited detector first. The same values are
	    // then reused for each selected detector below.
	    FaultDetector.Level level =
		(FaultDetector.Level)levelComboBox.getSelectedItem();
	    faultDet.setLevel(level);

	    boolean enabled = enabledCheckBox.isSelected();
	    faultDet.setEnabled(enabled);

	    MultipassCalibration.CalibrationMethod trainingMethod = null;

	    // trainingMethod stays null for detectors that are not MultipassCalibration, which makes
	    // the copy loop skip the method. In existing-detector mode the selected detectors share
	    // the exact class, so the cast below holds.
	    if (faultDet instanceof Calibration &&
		faultDet instanceof MultipassCalibration) {

		MultipassCalibration multipassTrainable = (MultipassCalibration)faultDet;

		trainingMethod = multiPassTrainButton.isSelected() ?
		    MultipassCalibration.CalibrationMethod.MULTIPASS :
		    MultipassCalibration.CalibrationMethod.ONEPASS;

		multipassTrainable.setPreferredCalibrationMethod(trainingMethod);
	    }

	    if (configPanel != null) {
		configPanel.getConfiguredElement(); // apply config panel results here
	    }

	    // Level, enabled flag, calibration method and configs are copied to the selected detectors
	    // only inside this block. When a config panel exists, the same configs list from the
	    // edited detector goes to every one.
	    {

		ArrayList<Object> configs = faultDet.getConfigs();

		Object[] selVals = applyList.getSelectedValues();
		for (int i1 = 0; i1 < selVals.length; i1++) {
		    FaultDetector otherFaultDet = (FaultDetector)selVals[i1];

		    otherFaultDet.setLevel(level);
		    otherFaultDet.setEnabled(enabled);

		    if (trainingMethod != null) {
			((MultipassCalibration)otherFaultDet).
			    setPreferredCalibrationMethod(trainingMethod);
		    }

		    if (configPanel != null) {
			otherFaultDet.setConfigs(configs);
		    }

		    otherFaultDets.add(otherFaultDet);
		}
	    }

	    if (newFaultDetManager != null) {
		// Add mode: the edited detector and then each companion is added to the manager and given
		// its project file directory. The manager is cleared before projectChanged so that any
		// callback this notification triggers sees the detectors as existing ones.
		newFaultDetManager.addElement(faultDet);
		designWin.updateProjectFileDir(faultDet);
		for (FaultDetector newOtherFaultDet : newOtherFaultDets) {
		    newFaultDetManager.addElement(newOtherFaultDet);
		    designWin.updateProjectFileDir(newOtherFaultDet);
		}

		FaultDetectorManager faultDetManager = newFaultDetManager;
		newFaultDetManager = null;

		RunPHM.runphm.projectChanged(faultDetManager);
	    }

	    // Warn if disabled fault detectors have fault nodes with parent nodes in the Belief Net.
		if(!enabled) {
		    // Fault nodes are found by detector name in the belief net's fault node manager. A
		    // detector is reported only if its node exists and has parent nodes.
		    FaultNodeManager fnMngr = designWin.getElement().getDecisionExpertManager().getBNet().getFaultNodeManager();

		    // Add the one that has been disabled
		    otherFaultDets.add(faultDet);

		    ArrayList<FaultDetector> connFds = new ArrayList<FaultDetector>();

		    for(FaultDetector fd: otherFaultDets) {
		    	FaultNode fn = fnMngr.getElement(fd.getName());
		    	if(fn != null && fn.hasParentNodes()) {
		    		connFds.add(fd);
		    	}
		    }

		    // The dialog lists every disabled detector whose node is connected, with the first one
		    // as the initial choice.
		    if(connFds.size() > 0) {
				Object[] connFDArray = (new ArrayList<FaultDetector> (connFds)).toArray();

				OptionsPane.showDisplayDialog(designWin,
					designWin,
					"Following fault nodes in the Belief Net will be disabled even though they are connected to one or more decision nodes",
					"Warning",
					connFDArray,
					connFDArray[0]);
		    }
		}

	    // The result of update() becomes apply's result, so OK closes the window only if the
	    // project notifications also succeed.
	    return update();
	}
	catch(Throwable lastThrowable) {
	    // Settings written before the failure stay on the detectors. Only the notification step is
	    // skipped.
	    ErrorDialog.showErrorDialog(this, "Unable to apply changes", lastThrowable);
	}

	return false;
    }
    ////////////////////////////////////////////////////////////////////////

    private boolean update() {
	try {
	    // Unlike apply(), a failure here returns false without showing a dialog.
	    elementChanged();
	} catch (Exception e) {
	    return false;
	}

	try {
	    // notify the project of the changed fault detectors
	    RunPHM.runphm.projectChanged(getElement());

	    for (FaultDetector otherFaultDet : otherFaultDets) {
		RunPHM.runphm.projectChanged(otherFaultDet);
	    }

	    return true;
	}
	catch(Throwable tt) {
	    ErrorDialog.showErrorDialog(designWin, "Unable to update model", tt);
	}

	return false;
    }
    ///////////////////////////////////////////////////////////////////////////

    private void exit(boolean doUpdate) {

	// The update runs only while the detector still sits under a FaultDetectorManager. In add mode
	// before a successful apply, or after deletion, no notification is sent, but the editor still
	// closes.
	if (UserToolkit.getParent(FaultDetectorManager.class, getElement()) != null) {
	    // element still exists inside manager
	    if (doUpdate) {
		update();
	    }
	}

	super.exitEditor();
    }
    ////////////////////////////////////////////////////////////////////////////////////////

    class ActionHandler extends WindowAdapter implements ActionListener {
	////////////////////////////////////////////////////////////////////////////////////////

	public void windowClosing(WindowEvent event) {
	    // Closing the window behaves like Cancel: settings already applied with Apply stay, and
	    // nothing further is written.
	    exit(false);
	}
	/////////////////////////////////////////////////////////////////////////////////////

	public void actionPerformed(ActionEvent event) {
	    Object source = event.getSource();

	    // Apply keeps the editor open. OK closes only when apply() succeeds, so a declined
	    // confirmation or an error leaves the window open for another try.
	    if (source == applyButton) {
		apply();
	    }
	    else if (source == okButton) {
		if (apply()) {
		    exit(true);
		}
	    }
	    else if (source == cancelButton) {
		// Cancel does not undo earlier Apply presses. It only skips the final notification.
		exit(false);
	    }
	}
	///////////////////////////////////////////////////////////////////////////////////
    }
    ////////////////////////////////////////////////////////////////////////////////////////

}
