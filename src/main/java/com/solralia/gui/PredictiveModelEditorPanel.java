/*
 * Provides a Swing editor for one predictive model. It shows the model's name, type, phase and
 * correlation model, a configuration panel supplied by the model, the calibration choice, and its
 * input signal bindings. Bindings use two movable lists for unbound inputs, a table of
 * per-parameter combo boxes for bound inputs, or both for hybrid models. setElement fills the
 * labels and calls initialize to load the model's state into the widgets, and apply validates the
 * widgets and writes them back. When newPredModelManager is set, parent lookups start from it
 * instead of from the element, and apply adds the model to it and clears it. projectChanged
 * reloads the view or closes the editor when related project objects change.
 */
package com.solralia.gui;

import com.solralia.core.BoundParamPredictiveModel;
import com.solralia.core.Calibration;
import com.solralia.core.ConfigPanel;
import com.solralia.core.DefaultConfigPanel;
import com.solralia.core.DefaultTable;
import com.solralia.core.FixableException;
import com.solralia.core.GUIToolkit;
import com.solralia.core.HybridParamPredictiveModel;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.ObservedSignal;
import com.solralia.core.Pluggable;
import com.solralia.core.PredictiveModel;
import com.solralia.core.Signal;
import com.solralia.core.UnboundParamPredictiveModel;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.Project;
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
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import plugin.predmodel.Relation;

/**
 * Edits PredictiveModel elements through the EditorPanel base and listens for project changes so
 * the view can follow edits made elsewhere.
 */
public class PredictiveModelEditorPanel extends EditorPanel<PredictiveModel> implements ProjectAccessingListener {
// ======================================== INSTANCE VAR ===============================================

    protected JPanel        mainPanel;
    protected JPanel        selectPanel;
    /**
     * Holds the column-1 cell of row 0 for the model's configuration panel; replaceConfigPanel
     * swaps it for a new wrapper on each load, and sets it to null when the model offers no
     * configuration panel.
     */
    protected JPanel        wrapperConfigPanel;
    protected JPanel        bindingPanel;
    protected JPanel        boundPanel;
    protected JPanel        unboundPanel;
    protected JPanel        buttonPanel;
    /**
     * Holds the model's own configuration panel, or null when there is none or creating it failed;
     * apply reads the configured values from it only when it is non-null.
     */
    protected ConfigPanel<?> configPanel;

    protected JLabel        predModelLabel;
    protected JLabel        predModelTypeLabel;
    protected JLabel        corrModelLabel;
    protected JLabel        phaseLabel;
    /**
     * Holds one combo box per bound-parameter row, rebuilt on every initialize because each
     * parameter has its own set of compatible signals.
     */
    protected JComboBox     boundSigComboBoxes[];
    /**
     * Holds column 0 for the parameter name and column 1 for the bound Signal, the positions that
     * initialize writes and apply reads back.
     */
    private DefaultTable    boundInputTable;

    /**
     * Holds the signals that can still be chosen; signals move between this model and
     * unboundSigListModel through the add and remove buttons.
     */
    private DefaultListModel     availUnboundSigListModel;
    /**
     * Holds the unbound inputs that apply writes to the model, in list order.
     */
    private DefaultListModel     unboundSigListModel;
    private JList           availUnboundSigList;
    private JList           unboundSigList;

    /**
     * Kept as a field so initialize can retitle it, for example "Fixed Input Signals" for hybrid
     * models.
     */
    private TitledBorder boundSigsBorder;
    private TitledBorder unboundSigsBorder;
    private JButton         applyButton;
    private JButton         okButton;
    private JButton         cancelButton;
    private JButton         helpButton;
    private JButton         addSigButton;
    private JButton         removeSigButton;
    private JRadioButton    onePassTrainButton;
    private JRadioButton    multiPassTrainButton;
    /**
     * Reused and changed for each main-panel cell; this is safe because
     * GridBagLayout.setConstraints keeps its own copy of the values passed in.
     */
    private GridBagConstraints  mainPanelConstraints;
    private GridBagLayout       mainPanelLayout;
    private ButtonGroup     trainButtonGroup;

    private DesignWindow    designWin;
    /**
     * Serves as the one listener for the apply, OK, cancel, add and remove buttons and for window
     * closing.
     */
    private ActionHandler   actionHandler;
    /**
     * Holds the manager a model being created will join on apply, or null when the edited model's
     * own parents are used for lookups.
     */
    private PredictiveModelManager newPredModelManager;

// ======================================== CONSTRUCTORS ===============================================

    public PredictiveModelEditorPanel(DesignWindow designWinIn) {
        // The base panel receives the design window; the panel starts hidden.
        super(designWinIn);
        setVisible(false);
        designWin = designWinIn;
        mainPanel = new JPanel();
        // Must exist before the builder calls below, because buildBindingPanel and
        // buildButtonPanel register it on their buttons.
        actionHandler = new ActionHandler();

        selectPanel = buildSelectPanel();
        // Starts as an empty placeholder in column 1; replaceConfigPanel later replaces it with
        // the model's configuration panel.
        wrapperConfigPanel = new JPanel();
        bindingPanel = buildBindingPanel();
        buttonPanel = buildButtonPanel();

        // Row 0 puts the select panel in column 0 and the config panel in column 1. With weights
        // 0.5 and 1.0, extra width is split 1:2 between them.
        mainPanelLayout = new GridBagLayout();
        mainPanel.setLayout(mainPanelLayout);
        mainPanelConstraints = createInitializedConstraints();

        mainPanelConstraints.fill = GridBagConstraints.BOTH;
        mainPanelConstraints.insets = GUIToolkit.PREF_INSETS;
        mainPanelConstraints.weightx = 0.5;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(selectPanel,mainPanelConstraints);
        
        mainPanelConstraints.gridx = 1;
        mainPanelConstraints.weightx = 1.0;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(wrapperConfigPanel,mainPanelConstraints);

        // Row 1 spans both columns for the signal binding panels.
        mainPanelConstraints.gridx = 0;
        mainPanelConstraints.gridy = 1;
        mainPanelConstraints.gridwidth = 2;
        mainPanelConstraints.weightx = 1.0;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(bindingPanel,mainPanelConstraints);

        // Row 2 holds the buttons, which stretch only horizontally and, with weighty 0, take no
        // extra height.
        mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        mainPanelConstraints.gridy = 2;
        mainPanelConstraints.weighty = 0.0;
        mainPanelLayout.setConstraints(buttonPanel,mainPanelConstraints);
        mainPanel.add(selectPanel);
        mainPanel.add(wrapperConfigPanel);
        mainPanel.add(bindingPanel);
        mainPanel.add(buttonPanel);

        // Lets the main panel fill this editor completely, with no insets.
        setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                   GridBagConstraints.NORTHWEST,
                                   GridBagConstraints.BOTH,
                                   new Insets(0, 0, 0, 0), 0, 0);
        add(mainPanel, gc);

    }

// ======================================== INTERFACE METHODS===========================================

    /** *********************************************************************
     * Closes the editor panel
     ***********************************************************************/
    public boolean closeEditor(){
        // Always reports success and closes without sending an update.
        boolean b = true;
        exit(false);
        return b;
    }

// ======================================== INTERNAL METHODS ===========================================

    /** *********************************************************************
     * Builds panel showing selected predictive model & its types.
     ***********************************************************************/
    private JPanel buildSelectPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(GUIToolkit.getPrefTitledBorder("Selected Predictive Model"));
        UserGBConstraints gbc = new UserGBConstraints(panel);

        // Stacks the four labels full-width with 4-pixel gaps; the trailing glue takes the
        // remaining height so the labels stay at the top. setElement replaces the placeholder
        // texts.
        gbc.
            xSpanRem().
            horizontalFilled().
            setWeight(1.0,0.0).
            add(predModelLabel = GUIToolkit.getPrefLabel("Predictive Model Name")).add(Box.createVerticalStrut(4)).
            add(predModelTypeLabel = GUIToolkit.getPrefLabel("Predictive Model Type Name")).add(Box.createVerticalStrut(4)).
            add(phaseLabel = GUIToolkit.getPrefLabel("Phase Name")).add(Box.createVerticalStrut(4)).
            add(corrModelLabel = GUIToolkit.getPrefLabel("Correlation Model Name")).
            resetFill().
            resetWeight().
            add(Box.createGlue());

        return panel;
    }//buildSelectPanel

    /** *********************************************************************
     * Builds panel to bind sigs to predictive model.
     ***********************************************************************/
    private JPanel buildBindingPanel() {
        // Builds the calibration radio buttons, the unbound list pair and the bound table;
        // initialize later decides which binding panel is visible.
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);

         // Create properties panel
         JPanel propPanel = new JPanel(new GridBagLayout());
         UserGBConstraints pgbc = new UserGBConstraints(propPanel);
         propPanel.setBorder(GUIToolkit.getPrefTitledBorder("Properties"));
         pgbc.xSpanRem().
             setWeight(0.0).
             add(onePassTrainButton = GUIToolkit.getPrefRadioButton("One-pass Calibration","One-pass Calibration")).
             add(multiPassTrainButton = GUIToolkit.getPrefRadioButton("Multi-pass Calibration","Multiple-pass Calibration")).
             resetWeight().
             add(Box.createVerticalGlue());
         // Grouping makes the two calibration choices mutually exclusive, so selecting multi-pass
         // clears one-pass.
         trainButtonGroup = new ButtonGroup();
         trainButtonGroup.add(onePassTrainButton);
         trainButtonGroup.add(multiPassTrainButton);

        // Create unbound signal binding panel
        JPanel ubPanel = new JPanel(new GridBagLayout());
        UserGBConstraints ugbc = new UserGBConstraints(ubPanel);
        // The border is kept in unboundSigsBorder so initialize can rename it for hybrid models.
        ubPanel.setBorder(unboundSigsBorder = GUIToolkit.getPrefTitledBorder("Input Signals"));
        // Row 1 holds the two list captions with glue between them. Row 2 holds the available
        // list, the >> and << buttons, and the selected list.
        ugbc.
            setWeight(0.0).
            setAnchor(GridBagConstraints.WEST).
            add(GUIToolkit.getPrefLabel("Available Signals")).
            resetAnchor().
            add(Box.createHorizontalStrut(4)).
            add(Box.createGlue()). // Expandable area between labels
            add(Box.createHorizontalStrut(4)).
            xSpanRem().
            setAnchor(GridBagConstraints.WEST).
            add(GUIToolkit.getPrefLabel("Selected Signals")).
            resetAnchor().
            resetWeight().
            resetSpan().
            add(buildAvailUnboundSigPanel()).
            setWeight(0.0).
            add(Box.createHorizontalStrut(4)).
            add(buildUnboundButtons()).
            add(Box.createHorizontalStrut(4)).
            resetWeight().
            xSpanRem().
            add(buildUnboundSigPanel());
            // Kept so initialize can show or hide the unbound lists depending on the model kind.
            unboundPanel = ubPanel;

        // Create bound signal selection panel
        JPanel boundInputPanel = new JPanel(new GridBagLayout());
        UserGBConstraints bgbc = new UserGBConstraints(boundInputPanel);
        boundInputPanel.setBorder(boundSigsBorder = GUIToolkit.getPrefTitledBorder("Input Signals"));
        JScrollPane boundInputScrollPane =
            GUIToolkit.getPrefScrollPane(boundInputTable = buildBoundInputTable());
        bgbc.add(boundInputScrollPane);
        // Kept so initialize can hide the table for unbound-only models.
        boundPanel = boundInputPanel;

        // Both binding panels are always added; visibility, set per model in initialize, decides
        // which ones appear.
        gbc.
            setSpan(1).
            setWeight(0.0,1.0).
            resetWeight().
            add(boundInputPanel).
            add(ubPanel);

        return panel;
    }//buildBindingPanel

    /** *********************************************************************
     * Builds bound input table which shows bound input signals/param & their selection boxes
     ***********************************************************************/
    private DefaultTable buildBoundInputTable() {
        // The columns are String and Signal, and only the Signal column is editable, through the
        // per-row combo boxes that initialize installs.
        DefaultTable table =
            GUIToolkit.getPrefTable(new String[]{"Input Parameter", "Signal"},
                                            new Class[]{String.class, Signal.class},
                                            new boolean[]{false, true},
                                            new Dimension(200, 100), false);
        // Fixes the column order so the position-based reads of columns 0 and 1 keep meaning
        // parameter name and signal.
        table.getTableHeader().setReorderingAllowed(false);
        return table;
    }//buildBoundInputTable

    /** *********************************************************************
     * Builds available inputs list
     ***********************************************************************/
    private JPanel buildAvailUnboundSigPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        // The list and its model are stored inline so addUnboundSignal can read the selection and
        // move elements.
        JScrollPane availScrollPane =
            GUIToolkit.getPrefScrollPane(
                availUnboundSigList =
                    GUIToolkit.getPrefList(
                        availUnboundSigListModel = new DefaultListModel(),
                        "Available signals"));
        // Sets the preferred size of the scroll pane to 100 by 70 pixels; the selected-signal pane
        // uses the same size.
        availScrollPane.setPreferredSize(new Dimension(100,70));
        gbc.add(availScrollPane);
        return panel;
    }//buildAvailUnboundSigPanel

    /** *********************************************************************
     * Builds selected signal list
     ***********************************************************************/
    private JPanel buildUnboundSigPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        // Holds the signals chosen as unbound inputs, shown in the order they were added.
        JScrollPane unboundScrollPane =
            GUIToolkit.getPrefScrollPane(
                unboundSigList =
                    GUIToolkit.getPrefList(
                        unboundSigListModel = new DefaultListModel(),
                        "Selected signals"));
        unboundScrollPane.setPreferredSize(new Dimension(100,70));
        gbc.add(unboundScrollPane);
        return panel;
    }//buildUnboundSigPanel

    /** *********************************************************************
     * Builds control buttons for input selection.
     ***********************************************************************/
    private JPanel buildUnboundButtons() {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        // Glue above and below centres the >> and << buttons vertically between the two lists.
        // Both buttons report to actionHandler.
        gbc.
            xSpanRem().
            add(Box.createVerticalGlue()).
            setWeight(0.0).
            add(addSigButton = GUIToolkit.getPrefButton(">>", "Add", actionHandler)).
            add(Box.createVerticalStrut(4)).
            add(removeSigButton = GUIToolkit.getPrefButton("<<","Remove", actionHandler)).
            resetWeight().
            add(Box.createVerticalGlue());
        return panel;
    }//buildUnboundButtons

    /** *********************************************************************
     * Builds control buttons for editor panel
     ***********************************************************************/
    private JPanel buildButtonPanel() {
        // Create apply, ok, cancel, help buttons
        JPanel panel = new JPanel();
        applyButton  = GUIToolkit.getPrefButton("Apply",  "Apply changes", actionHandler);
        okButton     = GUIToolkit.getPrefButton("OK",     "Apply changes and close window", actionHandler);
        cancelButton = GUIToolkit.getPrefButton("Cancel", "Close window without applying changes", actionHandler);
        // Help is not registered with actionHandler; HTMLHelp attaches its behaviour to the button
        // for the given topic.
        helpButton   = GUIToolkit.getPrefButton("Help",   "Open help window");
        HTMLHelp.enableHelpOnButton(helpButton, "Configuring Predictive Models");

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = createInitializedConstraints();

        // NONE keeps each button at its preferred size; gridx 0 to 3 places the four buttons in
        // one row.
        constraints.fill = GridBagConstraints.NONE;
        layout.setConstraints(applyButton,constraints);
        constraints.gridx = 1;
        layout.setConstraints(okButton,constraints);
        constraints.gridx = 2;
        layout.setConstraints(cancelButton,constraints);
        constraints.gridx = 3;
        layout.setConstraints(helpButton,constraints);

        panel.setLayout(layout);
        panel.add(applyButton);
        panel.add(okButton);
        panel.add(cancelButton);
        panel.add(helpButton);
        return panel;
    }//buildButtonPanel

    /**
     * Starts every layout cell at (0,0), one cell wide and high, filling both ways with weight 1;
     * callers then change only what differs.
     */
    private GridBagConstraints createInitializedConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        return constraints;
    }//createInitializedConstraints

    /** ************************************************************************
     * Replaces config panel.
     * If pluggable doesn't support a custom config panel then removes panel.
     ***************************************************************************/
    private void replaceConfigPanel(Pluggable pluggable) {
        // Has three outcomes: no panel collapses column 1, a failure shows an error label there,
        // and a real panel is placed there inside a new wrapper.
        JPanel pluggablePanel = null;
        try {
            configPanel = pluggable.createConfigPanel();
            // With no custom panel, the wrapper is removed and the select panel is stretched
            // across both columns with weighty 0 so it stays short.
            if(configPanel == null) {
                if(wrapperConfigPanel != null) {
                    mainPanel.remove(wrapperConfigPanel);
                    wrapperConfigPanel = null;
                    mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
                    mainPanelConstraints.gridx = 0;
                    mainPanelConstraints.gridy = 0;
                    mainPanelConstraints.gridwidth = 2;
                    mainPanelConstraints.gridheight = 1;
                    mainPanelConstraints.weightx = 1.0;
                    mainPanelConstraints.weighty = 0.0;
                    mainPanelLayout.setConstraints(selectPanel,mainPanelConstraints);
                }
                // The finally block below still runs validate on this early return.
                return;
            }
            else {
                // A null wrapper means an earlier model collapsed the layout, so the select panel
                // goes back to column 0 at weight 0.5 before a config panel returns to column 1.
                if(wrapperConfigPanel == null) {
                    mainPanelConstraints.fill = GridBagConstraints.BOTH;
                    mainPanelConstraints.gridx = 0;
                    mainPanelConstraints.gridy = 0;
                    mainPanelConstraints.gridwidth = 1;
                    mainPanelConstraints.gridheight = 1;
                    mainPanelConstraints.weightx = 0.5;
                    mainPanelConstraints.weighty = 1.0;
                    mainPanelLayout.setConstraints(selectPanel,mainPanelConstraints);
                }
            }
            // A configuration panel that is not a JPanel raises ClassCastException here, which the
            // catch below turns into the error label.
            pluggablePanel = (JPanel)configPanel;
        }catch (Throwable t) {
            // Any failure in createConfigPanel or in the cast ends up here, so apply then skips
            // reading configuration, and a centred red label fills the config cell instead.
            configPanel = null;
            JLabel errorLabel = GUIToolkit.getPrefLabel("Error getting configuration panel!!!");
            errorLabel.setForeground(Color.red);
            errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
            pluggablePanel = new JPanel(new GridBagLayout());
            pluggablePanel.add(errorLabel);
            // The select panel must shrink back to column 0 if an earlier model collapsed the
            // layout, because the error panel still goes into column 1.
            if(wrapperConfigPanel == null) {
                mainPanelConstraints.fill = GridBagConstraints.BOTH;
                mainPanelConstraints.gridx = 0;
                mainPanelConstraints.gridy = 0;
                mainPanelConstraints.gridwidth = 1;
                mainPanelConstraints.gridheight = 1;
                mainPanelConstraints.weightx = 0.5;
                mainPanelConstraints.weighty = 1.0;
                mainPanelLayout.setConstraints(selectPanel,mainPanelConstraints);
            }
        }finally {
            // Relays out the panel on every path out of the try block, including the early return
            // for a missing panel.
            validate();
        }

        JPanel newWrapperConfigPanel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(newWrapperConfigPanel);
        Component configPanelComp = pluggablePanel;
        // A DefaultConfigPanel is added directly; any other panel is wrapped in a scroll pane.
        if(!(pluggablePanel instanceof DefaultConfigPanel))
            configPanelComp = new JScrollPane(pluggablePanel);
        // An empty panel gets neither content nor a titled border, so the column shows as a blank
        // area.
        if(pluggablePanel.getComponentCount() > 0) {
            gbc.xSpanRem().add(configPanelComp);
            newWrapperConfigPanel.setBorder(GUIToolkit.getPrefTitledBorder("Configure Predictive Model"));
        }
        mainPanelConstraints.fill = GridBagConstraints.BOTH;
        mainPanelConstraints.gridx = 1;
        mainPanelConstraints.gridy = 0;
        mainPanelConstraints.gridwidth = 1;
        mainPanelConstraints.gridheight = 1;
        mainPanelConstraints.weightx = 1.0;
        mainPanelConstraints.weighty = 1.0;
        // Column 1 of row 0, with weight 1.0 each way, mirrors the constructor's placement of the
        // first wrapper.
        mainPanelLayout.setConstraints(newWrapperConfigPanel,mainPanelConstraints);
        // The old wrapper is removed first so only one component ever occupies the config cell.
        if(wrapperConfigPanel != null)
            mainPanel.remove(wrapperConfigPanel);
        mainPanel.add(newWrapperConfigPanel);
        wrapperConfigPanel = newWrapperConfigPanel;
        // Repaints and validates so the swapped panel shows at once, without waiting for another
        // layout pass.
        wrapperConfigPanel.repaint();
        validate();
    }//replaceConfigPanel

// ======================================== PROJECT ACCESSING LISTENER METHODS =========================

    public void projectOpened(Project model) throws Exception {}

    public void projectClosed(Project model) throws Exception {}

    public void projectChanged(Object source) throws Exception {
        // Correlation-model changes matter only under this editor's own correlation model manager,
        // found from newPredModelManager when set and otherwise from the element. For example, a
        // change under manager A while the editor belongs to manager B returns without refreshing.
        if (source instanceof CorrelationModelManager || source instanceof CorrelationModel) {
            CorrelationModelManager sourceCorrModelMngr =
                UserToolkit.getParent(CorrelationModelManager.class, source);
            // A source that is not under any correlation model manager is ignored.
            if (sourceCorrModelMngr == null)
                return;
            if (newPredModelManager == null) {
                CorrelationModelManager corrModelMngr =
                    UserToolkit.getParent(CorrelationModelManager.class, getElement());
                // An empty branch means "same manager" and falls through to the refresh below.
                if (corrModelMngr != null && corrModelMngr == sourceCorrModelMngr) {
                } else {
                    // The editor's own manager cannot be found any more, so the editor closes
                    // without an update; a merely different manager is just ignored.
                    if (corrModelMngr == null)
                        exit(false);
                    return;
                }
            }
            else {
                CorrelationModelManager corrModelMngr =
                    UserToolkit.getParent(CorrelationModelManager.class, newPredModelManager);
                if (corrModelMngr != null && corrModelMngr == sourceCorrModelMngr) {
                } else {
                    if (corrModelMngr == null)
                        exit(false);
                    return;
                }
            }
            // Changes under this editor's own correlation model manager refresh the view.
            setElement(getElement());
            return;
        } else if (source instanceof PredictiveModelManager || source instanceof PredictiveModel) {
            // Predictive-model changes compare the owning PredictiveModelManager in the same way.
            PredictiveModelManager sourcePredModelMngr =
                UserToolkit.getParent(PredictiveModelManager.class, source);
            if (sourcePredModelMngr == null)
                return;
            if (newPredModelManager == null) {
                PredictiveModelManager predModelMngr =
                    UserToolkit.getParent(PredictiveModelManager.class, getElement());
                if (predModelMngr != null && predModelMngr == sourcePredModelMngr) {
                } else {
                    if (predModelMngr == null)
                        exit(false);
                    return;
                }
            }
            else {
                // A model being created is compared against its pending manager directly. If that
                // manager does not contain the element, the editor closes.
                if (newPredModelManager != sourcePredModelMngr)
                    return;
                else {
                    if (!sourcePredModelMngr.contains(getElement())) {
                        exit(false);
                        return;
                    }
                }
            }
        } else if (source instanceof ObservedSignalManager || source instanceof ObservedSignal) {
            // Signal changes are matched by the owning CorrelationModel, because both the
            // available lists and the bound combo boxes come from that model's
            // ObservedSignalManager.
            CorrelationModel sourceCorrModel =
                UserToolkit.getParent(CorrelationModel.class, source);
            if (sourceCorrModel == null)
                return;
            if (newPredModelManager == null) {
                CorrelationModel corrModel =
                    UserToolkit.getParent(CorrelationModel.class, getElement());
                if (corrModel != null && corrModel == sourceCorrModel) {
                } else {
                    if (corrModel == null)
                        exit(false);
                    return;
                }
            }
            else {
                CorrelationModel corrModel =
                    UserToolkit.getParent(CorrelationModel.class, newPredModelManager);
                if (corrModel != null && corrModel == sourceCorrModel) {
                } else {
                    if (corrModel == null)
                        exit(false);
                    return;
                }
            }
        }
        else
            return;

        // Refresh view with new model
        setElement(getElement());
    }

    /**
     * Set it before setElement: while it is non-null, setElement, initialize and projectChanged
     * look up the correlation model and phase from it. apply adds the model to it and then clears
     * it.
     */
    public void setNewPredModelManager(PredictiveModelManager newPredModelManagerIn) {
        newPredModelManager = newPredModelManagerIn;
    }

// ======================================== ELEMENT EDITOR METHODS =====================================

    public void setElement(PredictiveModel predModel) throws Exception {
        // A null model throws a FixableException listing two steps for the user, before any state
        // changes.
        if (predModel == null) {
            ArrayList<String> fixes = new ArrayList<String>();
            fixes.add("First check if the predictive model plugin is available");
            fixes.add("Next contact tech support to check if the predictive model plugin is corrrupted");
            fixes.trimToSize();
            throw new FixableException("Predictive model is invalid.", this, fixes);
        }
        // Stores the model first; every later getElement call in this method and in initialize
        // returns it.
        super.setElement(predModel);
        // The correlation model and phase must be found from the chosen anchor, because their
        // names are read below without a null check.
        CorrelationModel corrModel =
            UserToolkit.getParent(
                CorrelationModel.class,
                (newPredModelManager != null) ? newPredModelManager : getElement());
        Phase phase =
            UserToolkit.getParent(Phase.class,
                (newPredModelManager != null) ? newPredModelManager : getElement());

        predModelLabel.setText("Name : "+getElement().getName());
        // Relation models also show their description after the class name, for example "Type :
        // <class> : <description>".
        if (predModel instanceof Relation)
            predModelTypeLabel.setText("Type : "+
                                       UserToolkit.getClassName(getElement())+" : "
                                       +predModel.getDescription()
                                       );
        else
            predModelTypeLabel.setText("Type : "+UserToolkit.getClassName(getElement()));
        corrModelLabel.setText("Correlation Model : "+corrModel.getName());
        phaseLabel.setText("Phase : "+phase.getName());

        // Runs after the labels so the widgets are loaded for the same model the labels describe.
        initialize();
    }//setElement

    /** *********************************************************************
     * Loads predictive model's properties to dialog
     ***********************************************************************/
    private void initialize() {
        PredictiveModel predModel = getElement();
        // Swaps the config panel first, so configPanel already matches this model when apply runs.
        replaceConfigPanel(predModel);

        CorrelationModel corrModel =
            UserToolkit.getParent(
                CorrelationModel.class,
                (newPredModelManager != null)?newPredModelManager:getElement());
        ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();

        // Models without Calibration get both choices disabled. Calibration models start with
        // one-pass selected, and multi-pass is enabled only for MultipassCalibration. There, the
        // radio group switches to multi-pass when the preferred method is MULTIPASS.
        if (!(predModel instanceof Calibration)) {
            onePassTrainButton.setEnabled(false);
            multiPassTrainButton.setEnabled(false);
        }
        else {
            onePassTrainButton.setEnabled(true);
            multiPassTrainButton.setEnabled     (predModel instanceof MultipassCalibration);
            onePassTrainButton.setSelected(true);
            if (predModel instanceof MultipassCalibration) {
                MultipassCalibration multipassTrainable = (MultipassCalibration)predModel;
                multiPassTrainButton.setSelected(
                    multipassTrainable.getPreferredCalibrationMethod() == MultipassCalibration.CalibrationMethod.MULTIPASS);
            }
        }

        // Unbound signals
        ArrayList<ObservedSignal> availUnboundSigs = null;
        ArrayList<Signal> unboundSigs = null;
        UnboundParamPredictiveModel unboundPredModel = null;
        HybridParamPredictiveModel hybridPredModel = null;
        // Both panels are shown first and then one is hidden. Unbound models hide the table,
        // hybrid models keep both, and any other kind hides the lists.
        unboundPanel.setVisible(true);
        boundPanel.setVisible(true);
        if (predModel instanceof UnboundParamPredictiveModel) {
            boundPanel.setVisible(false);
            unboundPredModel = (UnboundParamPredictiveModel)predModel;
            // Get available unbound childs & unbound signals
            availUnboundSigs = obsSigMngr.getElements();
            unboundSigs = unboundPredModel.getInputSignals();
        }
        else if (predModel instanceof HybridParamPredictiveModel) {
            hybridPredModel = (HybridParamPredictiveModel)predModel;
            // Get available unbound childs & unbound signals
            availUnboundSigs = obsSigMngr.getElements();
            unboundSigs = hybridPredModel.getUnboundInputSignals();
        }
        else
            unboundPanel.setVisible(false);

        // Current inputs go to the selected list and are removed from the available list so no
        // signal appears twice. For example, available [a,b,c] with inputs [b] gives selected [b]
        // and available [a,c].
        unboundSigListModel.removeAllElements();
        if (unboundSigs != null) {
            for (Signal unboundSig : unboundSigs) {
                if (availUnboundSigs != null)
                    availUnboundSigs.remove(unboundSig);
                unboundSigListModel.addElement(unboundSig);
            }
        }

        availUnboundSigListModel.removeAllElements();
        if (availUnboundSigs != null) {
            // The remaining signals are sorted by their string form. Only those whose tag data
            // type the model accepts are offered, while the selected list keeps the model's inputs
            // unfiltered.
            Collections.sort(availUnboundSigs, new ToStringComparator());
            for (ObservedSignal availSig : availUnboundSigs) {
                if(((unboundPredModel != null) &&
                    unboundPredModel.isCompatibleInputType(availSig.getTag().getDataType()))
                    ||
                   ((hybridPredModel != null) &&
                    hybridPredModel.isCompatibleUnboundInputType(availSig.getTag().getDataType()))){
                    availUnboundSigListModel.addElement(availSig);
                }
            }
        }

        // Bound signals
        boundInputTable.clearData();
        // All observed signals of the correlation model are candidates for every bound parameter;
        // each row filters them separately.
        ArrayList<Signal> availBoundSigs = new ArrayList<Signal>();
        ArrayList<Signal> boundInputSigs = null;
        ArrayList<String> boundInputParamNames = null;
        ArrayList<Signal> compatibleSigs = new ArrayList<Signal>();
        BoundParamPredictiveModel boundPredModel = null;
        availBoundSigs.addAll(obsSigMngr.getElements());
        if (predModel instanceof BoundParamPredictiveModel) {
            boundSigsBorder.setTitle("Input Signals");
            boundPredModel = (BoundParamPredictiveModel)predModel;
            boundInputSigs = boundPredModel.getInputSignals();
            boundInputParamNames = boundPredModel.getInputParamNames();
        }
        else if (predModel instanceof HybridParamPredictiveModel) {
            boundSigsBorder.setTitle("Fixed Input Signals");
            unboundSigsBorder.setTitle("Other Input Signals");
            hybridPredModel = (HybridParamPredictiveModel)predModel;
            boundInputSigs = hybridPredModel.getBoundInputSignals();
            boundInputParamNames = hybridPredModel.getBoundInputParamNames();
        }
        else
            unboundSigsBorder.setTitle("Input Signals");

        // This case covers existing bindings, with equal, non-empty signal and name lists.
        // Non-empty lists of different lengths match neither case, and the table then stays empty.
        if(boundInputSigs != null && boundInputSigs.size() > 0 &&
            boundInputParamNames != null && boundInputParamNames.size() > 0 &&
            boundInputSigs.size() == boundInputParamNames.size()) {
            boundSigComboBoxes = new JComboBox[boundInputSigs.size()];
            // For each parameter, the row gets its name, a combo box of compatible signals sorted
            // by string form, and the current signal when it is still compatible. Otherwise the
            // cell is left empty so apply will reject it until one is chosen.
            for (int i = 0; i < boundInputSigs.size(); i++) {
                String paramName = boundInputParamNames.get(i);
                boundInputTable.setValueAt(paramName, i, 0);
                Signal boundSig = boundInputSigs.get(i);
                compatibleSigs.clear();
                for (Signal availSig : availBoundSigs) {
                    if (((boundPredModel != null) &&
                        boundPredModel.isCompatibleInputType(availSig.getTag().getDataType(),paramName)) ||
                        ((hybridPredModel != null) &&
                        hybridPredModel.isCompatibleBoundInputType(availSig.getTag().getDataType(),paramName)))
                        compatibleSigs.add(availSig);
                }
                boundSigComboBoxes[i] = GUIToolkit.getPrefComboBox(false, "Select signal for "+paramName);
                Collections.sort(compatibleSigs,new ToStringComparator());
                GUIToolkit.refillComboBox(boundSigComboBoxes[i], compatibleSigs);
                // Each row needs its own editor because the compatible signals differ per
                // parameter.
                boundInputTable.setCellEditorAt(new DefaultCellEditor(boundSigComboBoxes[i]), i, 1);
                if (compatibleSigs.contains(boundSig))
                    boundInputTable.setValueAt(boundSig, i, 1);
                else
                    boundInputTable.setValueAt(null, i, 1);
            }
        }
        else if ((boundInputSigs == null || boundInputSigs.isEmpty()) &&
            (boundInputParamNames != null)) { // Params exist with no binding?
            // Parameters that are declared but not yet bound get rows whose signal cells are
            // pre-filled by the name match below.
            boundSigComboBoxes = new JComboBox[boundInputParamNames.size()];
            for (int i = 0; i < boundInputParamNames.size(); i++) {
                String paramName = boundInputParamNames.get(i);
                boundInputTable.setValueAt(paramName, i, 0);
                compatibleSigs.clear();
                for (Signal availSig : availBoundSigs) {
                    if (((boundPredModel != null) &&
                        boundPredModel.isCompatibleInputType(availSig.getTag().getDataType(),paramName)) ||
                        ((hybridPredModel != null) &&
                        hybridPredModel.isCompatibleBoundInputType(availSig.getTag().getDataType(),paramName)))
                        compatibleSigs.add(availSig);
                }
                boundSigComboBoxes[i] = GUIToolkit.getPrefComboBox(false, "Select signal for "+paramName);
                Collections.sort(compatibleSigs,new ToStringComparator());
                GUIToolkit.refillComboBox(boundSigComboBoxes[i], compatibleSigs);
                boundInputTable.setCellEditorAt(new DefaultCellEditor(boundSigComboBoxes[i]), i, 1);

                // Default binding setting
                for (Signal sig : compatibleSigs) {
                    if (!sig.getTag().getName().equals(paramName) &&
                        sig.getTag().getAliasManager().getElement(paramName) == null)
                        continue;
                    boundInputTable.setValueAt(sig, i, 1);
                }
            }
        }
    }//initialize

    /** *********************************************************************
     * Cracks properties and sends model to project manager
     ***********************************************************************/
    private boolean apply() {
        // elementChanged runs before anything is read, and its failure is shown to the user and
        // stops the apply.
        try {
            elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot update Predictive Model", e);
            return false;
        }

        // Warn if prognostic models use this predictive model
        if(designWin.getElement().getProgModelManager().isPredModelUsed(getElement())) {
            int option =
                JOptionPane.showConfirmDialog(
                    this,
                    "Changing this predictive model will invalidate calibration of "+
                    "one or more prognostic models. \n Do you want to continue?");
            if(option==JOptionPane.NO_OPTION || option==JOptionPane.CANCEL_OPTION){
                return false;
            }
        }

        PredictiveModel predModel = getElement();

        // Get model bindings
        UnboundParamPredictiveModel unboundPredModel = null;
        BoundParamPredictiveModel boundPredModel = null;
        HybridParamPredictiveModel hybridPredModel = null;
        ArrayList<String> inParamNames = new ArrayList<String>();
        ArrayList<Signal> unboundInputSigs = new ArrayList<Signal>();
        ArrayList<Signal> boundInputSigs = new ArrayList<Signal>();
        int[] eIndices;

        // Commits any combo box still being edited. A non-null result holds the indices of the
        // failing cell, whose row gives the parameter name in the message.
        if((eIndices = GUIToolkit.stopCellEditing(boundInputTable))!=null){
            ErrorDialog.showErrorDialog(this, "Apply Error","Invalid signal binding for parameter '"
                                        + boundInputTable.getValueAt(eIndices[0],0)+"'");
            return false;
        }

        try {
            // Stores the radio choice as the preferred method: MULTIPASS when multi-pass is
            // selected, otherwise ONEPASS.
            if(predModel instanceof MultipassCalibration) {
                MultipassCalibration multipassTrainable = (MultipassCalibration)predModel;
                multipassTrainable.setPreferredCalibrationMethod
                    (multiPassTrainButton.isSelected()? MultipassCalibration.CalibrationMethod.MULTIPASS:
                    MultipassCalibration.CalibrationMethod.ONEPASS);
            }

            // Determine the kind of model
            if (predModel instanceof UnboundParamPredictiveModel)
                unboundPredModel = (UnboundParamPredictiveModel)predModel;
            else if (predModel instanceof BoundParamPredictiveModel)
                boundPredModel = (BoundParamPredictiveModel)predModel;
            else if (predModel instanceof HybridParamPredictiveModel)
                hybridPredModel = (HybridParamPredictiveModel)predModel;

            // Set unbound input signals
            if (!(predModel instanceof BoundParamPredictiveModel)) {
                // Every model that is not a bound-parameter model needs at least one selected
                // signal, so an empty list throws before anything is written.
                if (unboundSigListModel.getSize() <= 0) {
                    ArrayList<String> fixes = new ArrayList<String>();
                    fixes.add("Please select atleast one signal from the 'Available Signals' list"+
                        " and add it to the 'Selected Signals' list by using the '>>' button");
                    fixes.trimToSize();
                    throw new FixableException("No signal binding specified for the Predictive model", this, fixes);
                }

                // Copies the list in its displayed order, so the model receives the inputs in the
                // order they were added.
                for (int i = 0; i < unboundSigListModel.getSize(); i++) {
                    Signal unboundSig = (Signal)unboundSigListModel.get(i);
                    unboundInputSigs.add(unboundSig);
                }

                if (predModel instanceof UnboundParamPredictiveModel) {
                    if (unboundPredModel != null)
                        unboundPredModel.setInputSignals(unboundInputSigs);
                }
                else if (predModel instanceof HybridParamPredictiveModel)
                    if (hybridPredModel != null)
                        hybridPredModel.setUnboundInputSignals(unboundInputSigs);
            }

            // Set bound input signal
            if (!(predModel instanceof UnboundParamPredictiveModel)) {
                if (boundPredModel != null)
                    inParamNames = boundPredModel.getInputParamNames();
                else if (hybridPredModel != null)
                    inParamNames = hybridPredModel.getBoundInputParamNames();
 
                // Every table row must hold a signal with a name. The first empty row throws,
                // naming its parameter from column 0.
                for (int i = 0; i < boundInputTable.getRowCount(); i++) {
                    Signal boundSig = (Signal)boundInputTable.getValueAt(i,1);
                    if (boundSig == null || boundSig.getName() == null) {
                        ArrayList<String> fixes = new ArrayList<String>();
                        fixes.add("Please select a signal binding for the parameter");
                        fixes.trimToSize();
                        throw new FixableException("Invalid signal binding for parameter "+
                            boundInputTable.getValueAt(i,0), this, fixes);
                    }
                    boundInputSigs.add(boundSig);
                }

                // A null name list counts as zero parameters. For example, 3 parameter names but 2
                // table rows gives a "3 ... is bound" hint and no change.
                if ((inParamNames == null ? 0 : inParamNames.size()) != boundInputSigs.size()) {
                    ArrayList<String> fixes = new ArrayList<String>();
                    fixes.add("Please ensure that each of the "+
                            (inParamNames == null ? 0 : inParamNames.size())+
                            " is bound to a signal");
                    fixes.trimToSize();
                    throw new FixableException("Number of bound parameters doesn't equal number of bound signals",
                        this, fixes);
                }

                if (inParamNames != null)
                    if (boundPredModel != null)
                        boundPredModel.setInputSignals(boundInputSigs);
                    else if (hybridPredModel != null)
                        hybridPredModel.setBoundInputSignals(boundInputSigs);
            }

            // Now get predModel properties from config panel
            if (configPanel != null) {
                // Asks the configuration panel to apply its fields; the returned element itself is
                // not used here.
                configPanel.getConfiguredElement();
            }
            // A model being created is added to its pending manager. The field is cleared before
            // the notification, so later lookups and projectChanged use the element's own parents.
            if (newPredModelManager != null) {
                newPredModelManager.addElement(predModel);
                PredictiveModelManager predModelManager = newPredModelManager;
                newPredModelManager = null;
                RunPHM.runphm.projectChanged(predModelManager);
            }
            // A successful apply ends by notifying the project about the element through update.
            return update();
        } catch (Throwable lastThrowable) {
            // Any failure from the writes above is shown in a dialog and reported as false, so OK
            // keeps the editor open.
            ErrorDialog.showErrorDialog(this, "Unable to apply changes", lastThrowable);
            return false;
        }
    }//apply

    /** *********************************************************************
     * Sends model for update.
     ***********************************************************************/
    private boolean update() {
        // A failing elementChanged makes update return false without a dialog, unlike apply.
        try {
            elementChanged();
        } catch (Exception e) {
            return false;
        }
        try {
            // Announces the changed element to the project so listeners, including this editor,
            // can react.
            RunPHM.runphm.projectChanged(getElement());
            return true;
        } catch (Throwable tt) {
            // The error dialog is parented to the design window rather than this panel.
            ErrorDialog.showErrorDialog(designWin, "Unable to update model", tt);
            return false;
        }
    }//update

    /** *********************************************************************
     * Exits the editor
     ***********************************************************************/
    private void exit(boolean doUpdate) {
        // If none of the parent is a predictive model manager & thus it is not
        // part of actual model updates are not done
        if (UserToolkit.getParent(PredictiveModelManager.class, getElement()) != null)
            if (doUpdate)
                update();
        super.exitEditor();
    }//exit

// ======================================== INTERNAL CLASSES ===========================================

    /** *********************************************************************
     * Action handler
     ***********************************************************************/
    class ActionHandler extends WindowAdapter implements ActionListener {
        public void windowClosing(WindowEvent event) {
            exit(false);
        }
        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            if (source == applyButton)
                apply();
            else if (source == okButton) {
                // OK closes the editor only when apply succeeds, and exit(true) then sends one
                // more update.
                if (apply()) {
                    exit(true);
                }
            } else if (source == cancelButton) {
                exit(false);
            } else if (source == addSigButton) {
                addUnboundSignal();
            } else if (source == removeSigButton) {
                removeUnboundSignal();
            }
        }//actionPerformed

        /**
         * Moves the selected available signals to the end of the selected list in selection order,
         * without re-sorting. Clearing both selections stops a second click from moving them
         * again.
         */
        private void addUnboundSignal() {
            Object selectedValues[] = availUnboundSigList.getSelectedValues();
            for(int i=0;i<selectedValues.length;i++) {
                availUnboundSigListModel.removeElement(selectedValues[i]);
                unboundSigListModel.addElement(selectedValues [i]);
            }
            availUnboundSigList.clearSelection();
            unboundSigList.clearSelection();
        }//addUnboundSignal
        
        private void removeUnboundSignal() {
            // Returns the selected signals to the end of the available list, unsorted, until the
            // next initialize sorts that list again.
            Object selectedValues[] = unboundSigList.getSelectedValues();
            for(int i=0;i<selectedValues.length;i++) {
                unboundSigListModel.removeElement(selectedValues[i]);
                availUnboundSigListModel.addElement(selectedValues[i]);
            }
            availUnboundSigList.clearSelection();
            unboundSigList.clearSelection();
        }//removeUnboundSignal
    }//ActionHandler

}//PredictiveModelEditorPanel
