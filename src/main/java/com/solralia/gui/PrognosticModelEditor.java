/*
 * Edits one prognostic model in a Swing panel. The panel shows the model's name, type and
 * component, hosts the configuration panel the model supplies, and has three tabs for binding
 * input signals, calibration data sets and event triggers. setElement stores the model and calls
 * populateUI, which rebuilds every label, list and table from the owning Project. The
 * ActionHandler buttons then move items between the "available" lists and the "selected" lists or
 * tables. apply checks those widgets and writes signal names, calibration data sets with failure
 * usage, and triggers with states back through the project's PrognosticModelManager, asking before
 * it invalidates an existing calibration. projectChanged reloads or closes the editor when a
 * related model, manager, data set, fault detector or decision node changes.
 */
package com.solralia.gui;

import com.solralia.core.BoundParamPrognosticModel;
import com.solralia.core.ConfigPanel;
import com.solralia.core.DefaultConfigPanel;
import com.solralia.core.DefaultTable;
import com.solralia.core.EncodingFormatter;
import com.solralia.core.FaultDetector;
import com.solralia.core.FixableException;
import com.solralia.core.GUIToolkit;
import com.solralia.core.HybridParamPrognosticModel;
import com.solralia.core.MState;
import com.solralia.core.Pluggable;
import com.solralia.core.PrognosticModel;
import com.solralia.core.Signal;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.DecisionNodeManager;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeSignal;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.utils.NamableComparator;
import com.solralia.utils.ToStringComparator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Editor panel for a PrognosticModel that also listens for project events. While
 * newProgModelManager is set, the edited model is treated as new: the Project is found through
 * that manager instead of the model, and apply adds the model to it. Three model kinds are
 * handled: models that are not BoundParamPrognosticModel use only the unbound signal list; plain
 * BoundParamPrognosticModel uses only the parameter table; HybridParamPrognosticModel uses both.
 */
@SuppressWarnings("serial")
public class PrognosticModelEditor extends EditorPanel<PrognosticModel> implements ProjectAccessingListener {

    /**
     * Used only to report, at FINE level, that no "NUMBER" formatter could be created.
     */
    private static final Logger log = Logger.getLogger(PrognosticModelEditor.class.getName());
    /**
     * Formatter shared by the cell editor and the renderer of the failure-usage column.
     * buildTimeTable sets it to a "NUMBER" formatter. populateUI replaces it with one for the
     * usage signal's unit. It stays null when no formatter can be created, and the null is still
     * handed to the editor and renderer.
     */
    private EncodingFormatter tFormatter = null;
    
    /**
     * The model shown in the labels and read by populateUI; the constructor and setElement set it,
     * while apply works on getElement().
     */
    private PrognosticModel prognosticModel;
    
    // panels
    /**
     * Main panel.
     */
    protected JPanel mainPanel;
    /**
     * Prognostic model selection panel.
     */
    protected JPanel selectPanel;
    /**
     * Prognostic model configuration panel.
     */
    protected JPanel wrapperConfigPanel;  // Panel to hold the pluggable config panel
    /**
     * Panel to bind fault detectors and data sets.
     */
    protected JPanel bindingPanel;
    
    /**
     * Hidden by populateUI when the model has no bound parameters; it holds the
     * parameter-to-signal table.
     */
    protected JPanel boundSignalsPanel;
    /**
     * Hidden by populateUI for a plain bound-parameter model that is not a hybrid; it holds the
     * available and selected signal lists.
     */
    protected JPanel unboundSignalsPanel;  
    /**
     * A panel that has the buttons for the editor.
     */
    protected JPanel buttonPanel;
    /**
     * Pluggable configuration panel.
     */
    protected ConfigPanel<?> configPanel;
    //
    // fields
    protected JLabel progModelLabel;
    protected JLabel progModelTypeLabel;    
    protected JLabel componentLabel;
    /**
     * One combo box shared by every row of the trigger-state column; FaultStateCellEditor refills
     * its items each time a cell is edited.
     */
    protected JComboBox stateComboBox;

    //
    // buttons
    private JButton applyButton;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private JButton addSigButton;
    private JButton removeSigButton;
    private JButton addDataSetButton;    
    private JButton removeDataSetButton;
    private JButton addTriggerButton;
    private JButton removeTriggerButton;


    JScrollPane monitorInputScrollPane;
    //
    // labels    
    JLabel trainLabel;    
    JLabel monitorLabel;    
    
    //
    // constraints
    private GridBagConstraints mainPanelConstraints;
    //
    // layouts
    private GridBagLayout mainPanelLayout;
    /**
     * Tab order matters: index 1 is "Calibration Data", which populateUI enables only for models
     * with calibration passes.
     */
    private JTabbedPane tabbedBindingPanel;
    
    //
    // tables
    private DefaultTable dataSetFailTimeTable;
    /**
     * Column 0 holds the trigger object itself (a FaultDetector or DecisionNode), not its name;
     * column 1 holds the chosen state string.
     */
    private DefaultTable triggerTable;
    //
    // models and holders
    private DefaultListModel availDataSetListModel;
    /**
     * Triggers not yet used by the model; addTrigger and removeTrigger move entries between this
     * model and triggerTable.
     */
    private DefaultListModel availTriggerListModel;
    private JList availDataSetList;
    private JList availTriggerList;

    /**
     * One row per monitoring parameter name. Column 1 holds the DegradationSignal picked from that
     * row's own combo box; apply requires a value in every row.
     */
    private DefaultTable boundInputSignalTable;
    private DefaultListModel availUnboundSigListModel;    
    /**
     * Signals picked for unbound input. apply appends their names, in list order, after the bound
     * signals' names.
     */
    private DefaultListModel unboundSigListModel;
    private JList availUnboundSigList;
    private JList unboundSigList;
    /**
     * One combo box per bound-parameter row, recreated on every populateUI. Each lists only the
     * signals compatible with its parameter.
     */
    protected JComboBox[] boundSigComboBoxes;
    /**
     * Kept in a field so populateUI can retitle the border to match the model kind.
     */
    private TitledBorder boundSigsBorder;
    private TitledBorder unboundSigsBorder;
    //
    // other
    private DesignWindow designWin;
    /**
     * Single listener for every button except Help. It must exist before buildBindingPanel and
     * buildButtonPanel run, because they pass it to the buttons.
     */
    private ActionHandler actionHandler;

    /**
     * Non-null only while the edited model is new. apply adds the model to this manager, then
     * clears the field after announcing the change.
     */
    private PrognosticModelManager newProgModelManager;
    
    /**
     * Constructor
     *
     * @param designWinIn the DesignWindow
     * @param prognosticModelIn the PrognosticModel to edit
     */
    public PrognosticModelEditor(DesignWindow designWinIn, PrognosticModel prognosticModelIn) {
        // The panel stays invisible while its parts are built and laid out, and is shown only at
        // the end of the constructor.
        super(designWinIn);
        this.setVisible(false);
        designWin = designWinIn;
        prognosticModel = prognosticModelIn;
        mainPanel = new JPanel();
        // Created before any build method, because the button builders wire their buttons to it.
        actionHandler = new ActionHandler();
        selectPanel = buildSelectPanel();
        // Empty placeholder for column 1; replaceConfigPanel later swaps in the model's own
        // configuration panel or removes this column.
        wrapperConfigPanel = new JPanel();
        // Unlike the other builders, this one returns nothing; it assigns tabbedBindingPanel and
        // the list, table and button fields directly.
        buildBindingPanel();
        buttonPanel = buildButtonPanel();

        // Layout is two columns over three rows. Row 0 holds the select panel (weightx 0.5) and
        // the configuration panel (weightx 1.0). The binding tabs span both columns in row 1. The
        // buttons fill horizontally in row 2 with weighty 0, so they never grow vertically.
        mainPanelLayout = new GridBagLayout();
        mainPanel.setLayout(mainPanelLayout);
        // build constraints
        mainPanelConstraints = createInitializedConstraints();
        mainPanelConstraints.fill = GridBagConstraints.BOTH;
        mainPanelConstraints.insets = GUIToolkit.PREF_INSETS;
        // first column
        mainPanelConstraints.weightx = 0.5;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
        // second column
        mainPanelConstraints.gridx = 1;
        mainPanelConstraints.weightx = 1.0;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(wrapperConfigPanel, mainPanelConstraints);
        // second row
        mainPanelConstraints.gridx = 0;
        mainPanelConstraints.gridy = 1;
        mainPanelConstraints.gridwidth = 2;
        mainPanelConstraints.weightx = 1.0;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(tabbedBindingPanel, mainPanelConstraints);
        // third row
        mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        mainPanelConstraints.gridy = 2;
        mainPanelConstraints.weighty = 0.0;
        mainPanelLayout.setConstraints(buttonPanel, mainPanelConstraints);
        // add components to main panel 
        mainPanel.add(selectPanel);
        mainPanel.add(wrapperConfigPanel);
        mainPanel.add(tabbedBindingPanel);
        mainPanel.add(buttonPanel);
        //
        setLayout(new GridBagLayout());
        // The editor itself has a single cell in which mainPanel fills all space.
        GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
        add(mainPanel, gc);
        setVisible(true);
    }

    @Override
    public void setElement(PrognosticModel pm) throws Exception {
        // A null model is rejected with suggested remedies for the user rather than an empty
        // editor.
        if (pm == null) {
            ArrayList<String> fixes = new ArrayList<String>();
            fixes.add("First check if the prognostic model plugin is available");
            fixes.add("Next contact tech support to check if the prognostic model plugin is corrrupted");
            fixes.trimToSize();
            throw new FixableException("Prognostic model is invalid.", this, fixes);
        }
        // super.setElement must run before populateUI, because populateUI and its helpers read
        // getElement() to look up triggers and calibration data sets.
        super.setElement(pm);
        prognosticModel = pm;
        populateUI();
    }

    /**
     * Reads the field set by the constructor or setElement; this throws if the editor was built
     * with a null model and never given one.
     */
    public String getPrognosticModelName() {
        return prognosticModel.getName();
    }
    
    /**
     * Mark the edited model as new and not yet owned by any manager; call this before setElement
     * so populateUI can find the Project through this manager.
     */
    public void setNewProgModelManager(PrognosticModelManager pm) {
        newProgModelManager = pm;
    }
    
    @Override
    public boolean closeEditor() {
        // Closes without checking for unapplied changes and always reports success.
        boolean b = true;
        exit();
        return b;
    }
    
    /**
     * Constructs the select panel.  This panel shows the name, type and
     * associated component of the prognostic model.
     * @return the panel
     */
    private JPanel buildSelectPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(GUIToolkit.getPrefTitledBorder("Selected Prognostic Model"));
        UserGBConstraints gbc = new UserGBConstraints(panel);
        // The three labels are kept in fields; populateUI overwrites their text with the model's
        // name, class name and associated component.
        gbc.xSpanRem().horizontalFilled().setWeight(1.0,0.0)
                .add(progModelLabel = 
                    GUIToolkit.getPrefLabel("Name"))
                    .add(Box.createVerticalStrut (4))
                .add(progModelTypeLabel = 
                    GUIToolkit.getPrefLabel("Type"))
                    .add(Box.createVerticalStrut (4))
                .add(componentLabel = 
                    GUIToolkit.getPrefLabel("Estimates RUL for "))
                    .add(Box.createVerticalStrut (4))                    
                    .resetFill().resetWeight()
                .add(Box.createGlue());
        return panel; 
    } 
    /**
     * Constructs the tabbed binding panel for input signals, calibration
     * data sets and event triggers.
     */
    private void buildBindingPanel() {

        // One panel per tab: input signals, calibration data, event triggers.
        JPanel panel1 = new JPanel(new GridBagLayout());
        JPanel panel2 = new JPanel(new GridBagLayout());
        JPanel panel3 = new JPanel(new GridBagLayout());
    
        // Input signals panel
            UserGBConstraints gbc = new UserGBConstraints(panel1);
                JPanel ubPanel = new JPanel(new GridBagLayout());
                    UserGBConstraints ugbc = new UserGBConstraints(ubPanel);
                ubPanel.setBorder(unboundSigsBorder = 
                        GUIToolkit.getPrefTitledBorder("Unbound Parameter Signals"));               
                // Header row: one label above each list, with struts and glue as spacers. The row
                // below pairs the available list, the ">>"/"<<" button column and the selected
                // list.
                ugbc.setWeight(0.0)
                    .setAnchor(GridBagConstraints.LINE_START)
                .add(GUIToolkit.getPrefLabel("Available Signals"))
                    .resetAnchor()
                .add(Box.createHorizontalStrut(4))
                .add(Box.createGlue())
                .add(Box.createHorizontalStrut(4))
                .xSpanRem()
                    .setAnchor(GridBagConstraints.LINE_START)
                .add(GUIToolkit.getPrefLabel("Selected Signals"))
                    .resetAnchor()
                .resetWeight()                            
                    .resetSpan()    
                .add(buildAvailUnboundSigPanel())
                    .setWeight(0.0)
                .add(Box.createHorizontalStrut(4))
                .add(buildUnboundButtons())
                .add(Box.createHorizontalStrut(4))                
                .resetWeight()
                    .xSpanRem()
                .add(buildUnboundSigPanel());
            unboundSignalsPanel = ubPanel;
            JPanel boundInputPanel = new JPanel(new GridBagLayout());
                UserGBConstraints bgbc = new UserGBConstraints(boundInputPanel);            
            // Kept in a field so populateUI can retitle it, for example to "Fixed Input Signals"
            // for hybrid models.
            boundInputPanel.setBorder(boundSigsBorder = 
                    GUIToolkit.getPrefTitledBorder("Bound Parameter Signals"));
            JScrollPane boundInputScrollPane = 
                GUIToolkit.getPrefScrollPane(boundInputSignalTable = buildBoundInputTable());
            bgbc.add(boundInputScrollPane);
            boundSignalsPanel = boundInputPanel;
            // The bound table's panel is added before the unbound lists' panel in the input-signal
            // tab.
            gbc.setSpan(1).setWeight(0.0,1.0)
                .resetWeight()
                .add(boundInputPanel)
                .add(ubPanel);                
                
        // data set panel
        gbc = new UserGBConstraints(panel2);
        // Same three-part layout as the signal tab: available data sets, add/remove buttons, and
        // the table of calibration sets with their failure usage.
        gbc.setWeight(0.0)
                .setAnchor(GridBagConstraints.LINE_START)
            .add(GUIToolkit.getPrefLabel("Available Data Sets"))
                .resetAnchor()                
            .add(Box.createHorizontalStrut(4))
            .add(Box.createGlue())             
            .add(Box.createHorizontalStrut(4))                                 
            .xSpanRem()
                .setAnchor(GridBagConstraints.LINE_START)
            .add(GUIToolkit.getPrefLabel("Calibration Data Sets"))
                .resetAnchor()            
            .resetWeight()
                    .resetSpan()    
            .add(buildAvailDataSetPanel())
                .setWeight(0.0)
            .add(Box.createHorizontalStrut(4))
            .add(buildDataSetButtons())            
            .add(Box.createHorizontalStrut(4))
                .resetWeight()
                .xSpanRem()           
            .add(GUIToolkit.getPrefScrollPane(dataSetFailTimeTable = buildTimeTable()));
        // trigger panel
        gbc = new UserGBConstraints(panel3);
        // Same three-part layout again: available triggers, add/remove buttons, and the table of
        // used triggers with their triggering state.
        gbc.setWeight(0.0)
        .setAnchor(GridBagConstraints.LINE_START)
        .add(GUIToolkit.getPrefLabel("Available Triggers"))
            .resetAnchor()
        .add(Box.createHorizontalStrut(4))
        .add(Box.createGlue())
        .add(Box.createHorizontalStrut(4))
        .xSpanRem()
            .setAnchor(GridBagConstraints.LINE_START)
        .add(GUIToolkit.getPrefLabel("Used Triggers"))
            .resetAnchor()                        
        .resetWeight()
        .resetSpan()          
        .add(buildAvailTriggerPanel())
                .setWeight(0.0)
            .add(Box.createHorizontalStrut(4))
            .add(buildTriggerButtons())
            .add(Box.createHorizontalStrut(4))  
                    .resetWeight()
                    .xSpanRem()
                    .setAnchor(GridBagConstraints.LINE_START)
         .add(GUIToolkit.getPrefScrollPane(triggerTable = buildTriggerTable()))
            .setWeight(0.0)
            .add(Box.createHorizontalStrut(4));
                    
        // Tab indices follow this add order (0 signals, 1 calibration, 2 triggers), and populateUI
        // enables tab 1 by index.
        tabbedBindingPanel = new JTabbedPane();
        tabbedBindingPanel.add("Input Signals",panel1);
        tabbedBindingPanel.add("Calibration Data",panel2);
        tabbedBindingPanel.add("Event Triggers",panel3);

    }
    
    /**
     * Builds the table for binding input degradation signals.
     *
     * @return the built table
     */
    private DefaultTable buildBoundInputTable() {
        // Only column 1 is editable. Its per-row combo box editors are installed later by
        // populateUI, because each parameter accepts different signal types.
        DefaultTable table = GUIToolkit.getPrefTable(
                new String[] {"Input Parameter", "Signal"},
                new Class[] {String.class, DegradationSignal.class},
                new boolean[] {false, true}, 
                new Dimension(200, 100), false);
        // Column reordering is disabled because the code reads and writes cells by fixed column
        // index 0 and 1.
        table.getTableHeader().setReorderingAllowed(false);
        return table;
    }
    
    
    /**
     * Builds the panel with the available degradation signals.
     *
     * @return the built panel
     */
    private JPanel buildAvailUnboundSigPanel() {
        // The list model is kept in a field; populateUI fills it with signals compatible with the
        // model that are not already selected.
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        JScrollPane availScrollPane = GUIToolkit.getPrefScrollPane(
                availUnboundSigList = GUIToolkit.getPrefList(
                        availUnboundSigListModel = new DefaultListModel(),
                        "Available signals"));
        // Fixed preferred size, so the available and selected lists start at the same size.
        availScrollPane.setPreferredSize(new Dimension(100,70));
        gbc.add(availScrollPane);
        return panel;
    }
    
    /**
     * Builds the panel with the selected degradation signals.
     *
     * @return the built panel
     */
    private JPanel buildUnboundSigPanel() {
        // The selected list's model is what apply reads to build the unbound monitoring signal
        // names.
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        JScrollPane unboundScrollPane = GUIToolkit.getPrefScrollPane(
                unboundSigList = GUIToolkit.getPrefList(
                        unboundSigListModel = new DefaultListModel(),
                        "Selected signals"));
        unboundScrollPane.setPreferredSize(new Dimension(100,70));
        gbc.add(unboundScrollPane);
        return panel;
    }
    
    /**
     * ActionHandler tells the two buttons apart by object identity, so these fields must keep the
     * instances created here.
     */
    private JPanel buildUnboundButtons() {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        gbc.xSpanRem()
                .add(Box.createVerticalGlue())
                .setWeight(0.0)
            .add(addSigButton = GUIToolkit.getPrefButton(">>", "Add", actionHandler))
            .add(Box.createVerticalStrut(4))
            .add(removeSigButton = GUIToolkit.getPrefButton("<<", "Remove", actionHandler))
                .resetWeight()
            .add(Box.createVerticalGlue());        
        return panel;
    } 
    
    /**
     * Builds the panel with the available triggers.
     *
     * @return the built panel
     */
    private JPanel buildAvailTriggerPanel() {
        // Filled by populateUI with enabled fault detectors (and decision nodes when diagnosis is
        // on) that the model does not already use.
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        JScrollPane availScrollPane = GUIToolkit.getPrefScrollPane(
                availTriggerList = GUIToolkit.getPrefList(
                        availTriggerListModel  = new DefaultListModel(),
                        "Available triggers"));

        availScrollPane.setPreferredSize(new Dimension(100,70));
        gbc.add(availScrollPane);
        return panel;
    }

    /**
     * Add and Remove move triggers between availTriggerList and triggerTable through
     * ActionHandler.
     */
    private JPanel buildTriggerButtons() {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        gbc.xSpanRem()
                .add(Box.createVerticalGlue())
                .setWeight(0.0)
            .add(addTriggerButton = GUIToolkit.getPrefButton(">>", "Add", actionHandler))
            .add(Box.createVerticalStrut(4))
            .add(removeTriggerButton = GUIToolkit.getPrefButton("<<", "Remove", actionHandler))
                .resetWeight()
            .add(Box.createVerticalGlue()); 
        return panel;
    }
    /**
     * Builds the panel with the data sets.
     *
     * @return the built panel
     */
    private JPanel buildAvailDataSetPanel() {
        // Holds offline data sets not yet chosen for calibration; populateUI and removeDataSet add
        // to it, addDataSet takes from it.
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        JScrollPane availScrollPane = GUIToolkit.getPrefScrollPane(
                availDataSetList = GUIToolkit.getPrefList(
                        availDataSetListModel  = new DefaultListModel(),
                        "Available Degradation Data Sets"));
        availScrollPane.setPreferredSize(new Dimension(100,70));
        gbc.add(availScrollPane);
        return panel;
    }
    
    /**
     * Add and Remove move data sets between availDataSetList and dataSetFailTimeTable through
     * ActionHandler.
     */
    private JPanel buildDataSetButtons() {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);
        gbc.xSpanRem()
                .add(Box.createVerticalGlue())
                .setWeight(0.0)
            .add(addDataSetButton = GUIToolkit.getPrefButton(">>", "Add", actionHandler))
            .add(Box.createVerticalStrut(4))
            .add(removeDataSetButton = GUIToolkit.getPrefButton("<<", "Remove", actionHandler))
                .resetWeight()
            .add(Box.createVerticalGlue());        
        return panel;
    }    
    
    /**
     * Builds the table for the failure time data for the data sets.
     *
     * @return the built table
     */
    private DefaultTable buildTimeTable() {
        // Column 0 holds the data set name, which apply uses to look the set up again. Column 1
        // holds the failure usage value, shown and edited through tFormatter.
        DefaultTable table = GUIToolkit.getPrefTable(
                new String[] {"Data Set", "Remaining Life at Trigger Event"},
                new Class[] {String.class,Object.class},
                new boolean[] {false, true}, 
                new Dimension(300, 100), false);
        table.getTableHeader().setReorderingAllowed(false);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        // Rows can be selected only as one contiguous block; removeDataSet deletes the selected
        // rows.
        table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        // A "NUMBER" formatter is made only when none exists yet. If creation fails, tFormatter
        // stays null and the null is still given to the editor and renderer below.
        if (tFormatter == null) {
            try {
                tFormatter = EncodingFormatter.newInstance("NUMBER");
            } catch (Exception ex) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Number formatter not installed!!");
                }
            } 
        }
        table.getColumnModel().getColumn(1).setCellEditor(new EncodingFormatterCellEditor(tFormatter));
        table.getColumnModel().getColumn(1).setCellRenderer(new EncodedCellRenderer(tFormatter));
        return table;
    }
  
    /**
     * Builds the table for the triggers and their triggering states.
     *
     * @return the built table
     */
    private DefaultTable buildTriggerTable() {
        // Column 0 holds trigger objects, so the cell shows each object's toString; only the state
        // column can be edited.
        DefaultTable table = GUIToolkit.getPrefTable(
                new String[] {"Event Trigger", "Triggering State"},
                new Class[] {Object.class, String.class},
                new boolean[] {false, true}, 
                new Dimension(300, 100), false);
        table.getTableHeader().setReorderingAllowed(false);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        // Selection is limited to one contiguous block of rows, which removeTrigger reads.
        table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        // Only one combo box serves every row; FaultStateCellEditor refills it with the states of
        // whichever row is being edited.
        stateComboBox = new JComboBox();        
        table.getColumnModel().getColumn(1).setCellEditor(new FaultStateCellEditor(stateComboBox));     
        return table;
    }
    
    /**
     * Build the button panel.
     *
     * @return the built panel
     */
   private JPanel buildButtonPanel() {
       JPanel panel = new JPanel();       
       applyButton = GUIToolkit.getPrefButton("Apply","Apply changes", actionHandler);
       okButton = GUIToolkit.getPrefButton("OK","Apply changes and close", actionHandler);
       cancelButton = GUIToolkit.getPrefButton("Cancel","Close without applying changes", actionHandler);
       // Help gets no actionHandler; HTMLHelp attaches its own behavior to the button for the
       // named help topic.
       helpButton = GUIToolkit.getPrefButton("Help","Open help window");
       HTMLHelp.enableHelpOnButton (helpButton, "Configuring Prognostic Models");
        
       // Build the layout
       GridBagLayout layout = new GridBagLayout();
       GridBagConstraints constraints = createInitializedConstraints();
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
       // return resulting panel
       return panel;
    }

    /**
     * Create a grid bag constraint and initialize it to reasonably sensible defaults.
     * 
     * @return the created and initialized constraint
     */
    private GridBagConstraints createInitializedConstraints() {
        // One-cell constraints at the origin that fill both ways with full weight; callers
        // override the fields they need.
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

    /**
     * Replaces the configuration panel with the one created by the pluggable.
     *
     * @param pluggable the element providing the configuration panel
     */
    private void replaceConfigPanel(Pluggable pluggable) {
        // Three outcomes. A null config panel removes column 1 and lets the select panel span the
        // width. A working panel is wrapped and put in column 1. Any Throwable, including a
        // ClassCastException from the JPanel cast, shows a red error label in column 1 instead.
        // The finally block validates on every path, including the early return.
        JPanel pluggablePanel = null;
        try {
            configPanel = pluggable.createConfigPanel();
            // With no config panel, the select panel takes row 0 alone: it spans both columns,
            // fills only horizontally and has weighty 0, so the binding tabs get the spare height.
            if (configPanel == null) {
                if (wrapperConfigPanel != null) {
                    mainPanel.remove(wrapperConfigPanel);
                    // A null wrapper records that column 1 is gone, so a later call for a model
                    // with a panel knows to shrink the select panel back to one column.
                    wrapperConfigPanel = null;                    
                    // Let the select panel span both columns.
                    mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
                    mainPanelConstraints.gridx = 0;
                    mainPanelConstraints.gridy = 0;
                    mainPanelConstraints.gridwidth = 2;
                    mainPanelConstraints.gridheight = 1;
                    mainPanelConstraints.weightx = 1.0;
                    mainPanelConstraints.weighty = 0.0;
                    mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
                }
                // Nothing is added to column 1 in this case; the code after the try block runs
                // only when a panel or an error label exists.
                return;
            }
            // Restores the two-column row-0 layout (select panel weightx 0.5) that the constructor
            // set up, since an earlier call may have widened the select panel.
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
            pluggablePanel = (JPanel) configPanel;
        } catch (Throwable t) {
            // configPanel is cleared so apply skips getConfiguredElement for a panel that could
            // not be built.
            configPanel = null;
            JLabel errorLabel = GUIToolkit.getPrefLabel("Error getting configuration panel!!!");
            errorLabel.setForeground(Color.red);
            errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
            pluggablePanel = new JPanel(new GridBagLayout());
            pluggablePanel.add(errorLabel);
            // Same two-column restore as the normal path, so the error label gets column 1 even
            // after the column was removed.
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
        } finally {
            this.validate();
        }
        JPanel newWrapperConfigPanel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(newWrapperConfigPanel);
        Component configPanelComp = pluggablePanel;
        // DefaultConfigPanel instances are added directly; any other panel is wrapped in a
        // JScrollPane so large plug-in panels can scroll.
        if (!(pluggablePanel instanceof DefaultConfigPanel)) {
            configPanelComp = new JScrollPane(pluggablePanel);
        }
        // An empty panel gets neither content nor border, but its wrapper still takes column 1
        // with weightx 1.0.
        if (pluggablePanel.getComponentCount() > 0) {
            gbc.xSpanRem()
                .add(configPanelComp);
            newWrapperConfigPanel.setBorder(GUIToolkit.getPrefTitledBorder("Configure Prognostic Model"));            
        }
        mainPanelConstraints.fill = GridBagConstraints.BOTH;
        mainPanelConstraints.gridx = 1;
        mainPanelConstraints.gridy = 0;
        mainPanelConstraints.gridwidth = 1;
        mainPanelConstraints.gridheight = 1;
        mainPanelConstraints.weightx = 1.0;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(newWrapperConfigPanel, mainPanelConstraints);  
        // The old wrapper is removed before the new one is added, so column 1 never holds two
        // panels.
        if (wrapperConfigPanel != null) mainPanel.remove(wrapperConfigPanel);
        mainPanel.add(newWrapperConfigPanel);
        wrapperConfigPanel = newWrapperConfigPanel;
        wrapperConfigPanel.repaint();
        this.validate();
    }
    
    /**
     * Check whether the signal is compatible with this prog model as a general input
     * or not.
     * 
     * @param pm The prognostic model to check against
     * @param sig The input signal to check compatibility
     * @return true if the signal is a compatible general input otherwise false
     */
    private boolean  isCompatibleInput(PrognosticModel pm, DegradationSignal sig) {
        // A composite signal is judged by the data type of its first member signal only; an empty
        // composite throws on get(0). Fault detector composites count as MState input, elapsed
        // time as Number.
        if (sig instanceof CompositeSignal) {
            return pm.isCompatibleInputType(((CompositeSignal<Signal>) sig).getSignals().get(0).getTag().getDataType());
        } else if (sig instanceof CompositeFaultDetector) {
            return pm.isCompatibleInputType(MState.class);
        } else if (sig instanceof ElapsedTimeSignal) {
            return pm.isCompatibleInputType(Number.class);
        }
        // Any other signal type trips the assertion when assertions are enabled; otherwise it
        // returns false, so the signal is left out of the list.
        assert false : "Invalid degradation signal type";
        return false;
    }
    
    /**
     * Check whether the signal is compatible with this prog model as a parameter bound
     * input or not.
     * 
     * @param pm The prognostic model to check against
     * @param sig The input signal to check compatibility
     * @param paramName The name of the parameter to check input type against
     * @return true if the signal is a compatible bound input otherwise false
     */
    private boolean  isCompatibleInput(BoundParamPrognosticModel pm, DegradationSignal sig, String paramName) {
        // Same type mapping as the general check, but asks whether the type suits one named bound
        // parameter, so each parameter row can accept different signals.
        if (sig instanceof CompositeSignal) {
            return pm.isCompatibleBoundInputType(((CompositeSignal<Signal>) sig).getSignals().get(0).getTag().getDataType(), paramName);
        } else if (sig instanceof CompositeFaultDetector) {
            return pm.isCompatibleBoundInputType(MState.class, paramName);
        } else if (sig instanceof ElapsedTimeSignal) {
            return pm.isCompatibleBoundInputType(Number.class, paramName);
        }
        assert false : "Invalid degradation signal type";
        return false;
    }
    
    /**
     * Populates the select and data-set/trigger/signal-binding panels
     * with information from the project.
     */
    @SuppressWarnings("unchecked")
    private void populateUI() {
        // The config panel is replaced first, so the layout is settled before the lists and tables
        // are refilled.
        replaceConfigPanel(prognosticModel);
        NamableComparator nc = new NamableComparator();
        ToStringComparator tsc = new ToStringComparator();
        // populate the select panel
        boolean trainable = prognosticModel.getNumCalibrationPasses() > 0;
        boolean boundParam = prognosticModel instanceof BoundParamPrognosticModel;
        // Decides which signal panels apply. A non-bound model gives unboundParam true and
        // boundParam false. A plain bound model gives the reverse. A hybrid, which is also a bound
        // model here, gives both true.
        boolean unboundParam = !(boundParam) || (prognosticModel instanceof HybridParamPrognosticModel);
        boolean hybridParam = prognosticModel instanceof HybridParamPrognosticModel;
        BoundParamPrognosticModel boundParamProgModel = boundParam ? (BoundParamPrognosticModel) prognosticModel : null;
        ArrayList<DegradationSignal> availBoundSigs = new ArrayList<DegradationSignal>(0);
        ArrayList<DegradationSignal> availBoundSigs2 = new ArrayList<DegradationSignal>(0);
        ArrayList<DegradationSignal> boundInputSigs = null;
        ArrayList<DegradationSignal> boundInputSigs2 = null;
        ArrayList<String> boundInputParamNames = null;
        ArrayList<String> boundInputParamNames2 = null;
        // A new model has no parent yet, so the Project is found through newProgModelManager;
        // otherwise through the edited element.
        Project model = UserToolkit.getParent(Project.class,(newProgModelManager!=null) ? newProgModelManager : this.getElement());
        
        // Labels are refreshed on every populate, so reloads after project changes show renamed
        // models.
        progModelLabel.setText("Name : " + prognosticModel.getName());
        progModelTypeLabel.setText("Type : " + UserToolkit.getClassName(prognosticModel));
        componentLabel.setText("Estimates RUL for : " + 
                prognosticModel.getAssociatedComponent());        
        
        // Both panels are shown first, then hidden below by model kind, so an earlier hide does
        // not carry over to a different model kind.
        unboundSignalsPanel.setVisible(true);
        boundSignalsPanel.setVisible(true);
        
        ArrayList<DegradationSignal> unboundSigs = new ArrayList<DegradationSignal>(0);
        // collect the calibration signals
        if (trainable) {            
            if (boundParam) {
                    boundInputParamNames = (boundParamProgModel != null) ? 
                        boundParamProgModel.getCalibrationParamNames() : null;
            }
            int tIndx = boundInputParamNames != null && boundInputParamNames.size() > 0 ? boundInputParamNames.size() : 0; 
            ArrayList<String> tnames = prognosticModel.getCalibrationDegradationSignals();
            assert (tnames != null) : "Prognostic Model returned null list for calibration degradation signals";
            if (boundParam) {
                boundInputSigs = new ArrayList<DegradationSignal>();
                for (int i = 0; i < tIndx && i < tnames.size(); i++) {
                    DegradationSignal degSig = model.getDegSignalManager().getElement(tnames.get(i));
                    boundInputSigs.add(degSig);
                }
            } 
            for (; tIndx < tnames.size(); tIndx++) {
                DegradationSignal degSig = model.getDegSignalManager().getElement(tnames.get(tIndx));
                if (degSig != null) unboundSigs.add(degSig);
            }
        }
        // Starts as every degradation signal in the project; selected ones are removed below, so
        // each signal appears in only one of the two lists.
        ArrayList<DegradationSignal> availUnboundSigs2 = model.getDegSignalManager().getElements();
        ArrayList<DegradationSignal> unboundSigs2 = new ArrayList<DegradationSignal>(0);
        
        // Names of the monitoring parameters that bind one signal each; null for models that are
        // not BoundParamPrognosticModel.
        if (boundParam) {
            boundInputParamNames2 = (boundParamProgModel != null) ? 
                boundParamProgModel.getMonitoringParamNames() : null;
        }
        // The stored monitoring signal names are split by position: the first N entries, N being
        // the parameter count, are bound, and the rest are unbound. For example, with params [a,b]
        // and names [s1,s2,s3], s1 and s2 bind to a and b, and s3 is unbound.
        int mIndx = (boundInputParamNames2 != null && boundInputParamNames2.size() > 0 ? boundInputParamNames2.size() : 0);
        ArrayList<String> mnames = prognosticModel.getMonitoringDegradationSignals();
        assert (mnames != null) : "Prognostic Model returned null list for monitoring degradation signals";
        if (boundParam) {
            boundInputSigs2 = new ArrayList<DegradationSignal>();
            for (int i = 0; i < mIndx && i < mnames.size(); i++) {
                DegradationSignal degSig = model.getDegSignalManager()
                .getElement(mnames.get(i));
                // An unknown name is kept as a null entry, so position i still lines up with
                // parameter i.
                boundInputSigs2.add(degSig);
            }
        } 
        for (; mIndx < mnames.size(); mIndx++) {
            DegradationSignal degSig = model.getDegSignalManager()
            .getElement(mnames.get(mIndx));
            // Unknown names are dropped here, because unbound signals have no position to keep.
            if (degSig != null) unboundSigs2.add(degSig);
        }     
        
        // Adjust border titles
        if (hybridParam) {
            boundSigsBorder.setTitle("Fixed Input Signals");
            unboundSigsBorder.setTitle("Other Input Signals");
        } else if (boundParam) { 
            boundSigsBorder.setTitle("Input Signals");
        } else {
            unboundSigsBorder.setTitle("Input Signals");
        }
        
        // Hiding is applied after titles are set, so the hidden panel's title does not matter.
        if (!unboundParam) unboundSignalsPanel.setVisible(false);
        if (!boundParam) boundSignalsPanel.setVisible(false);
        // update the unbound signal lists
        if (unboundParam) {
            // Both list models are cleared, because populateUI also runs on reloads and would
            // otherwise append duplicates.
            unboundSigListModel.removeAllElements();
            availUnboundSigListModel.removeAllElements();
    
            for (DegradationSignal unboundSig : unboundSigs2) {
                // Removing each selected signal from the candidate list keeps it from also showing
                // as available.
                availUnboundSigs2.remove(unboundSig);
                unboundSigListModel.addElement(unboundSig);
            }
            
            // Available signals are sorted by toString and shown only if compatible with the
            // model; the selected list keeps its stored order and is not filtered.
            if (availUnboundSigs2 != null) {
                Collections.sort(availUnboundSigs2, new ToStringComparator());
                for (DegradationSignal availSig : availUnboundSigs2) {
                    if (prognosticModel != null) {
                        if (isCompatibleInput(prognosticModel, availSig)) availUnboundSigListModel.addElement(availSig);
                    }
                }
            }
    
        }
        
        // populate the bound signal table
        if (boundParam) {
            // Cleared so rows from a previous populate with a different parameter count do not
            // remain.
            boundInputSignalTable.clearData();
            ArrayList<DegradationSignal> compatibleSigs = new ArrayList<DegradationSignal>();
            if (trainable) {
                availBoundSigs.addAll(model.getDegSignalManager().getElements());
            }        
            // Every project signal is a candidate for every parameter; each row's combo box keeps
            // only the ones compatible with that parameter.
            availBoundSigs2.addAll(model.getDegSignalManager().getElements());
            
            // First case: stored bindings exist and match the parameter count one to one, so each
            // row preselects its stored signal. If both lists are non-empty but differ in size,
            // neither case applies and the table stays empty, which apply then rejects.
            if (boundInputSigs2 != null && boundInputSigs2.size() > 0 && boundInputParamNames2 != null &&
                            boundInputParamNames2.size() > 0 && boundInputParamNames2.size() == boundInputSigs2.size()) {
                boundSigComboBoxes = new JComboBox[boundInputSigs2.size()]; 
                // Get available signals and filter out ones with incompatible input types
                for (int i = 0; i < boundInputSigs2.size(); i++) {
                    String paramName = boundInputParamNames2.get(i);
                    boundInputSignalTable.setValueAt(paramName, i, 0);
                    DegradationSignal boundSig = boundInputSigs2.get(i);
                    compatibleSigs.clear();
                    for (DegradationSignal availSig : availBoundSigs2) {
                        if (boundParamProgModel == null) {
                            break;
                        } else if (isCompatibleInput(boundParamProgModel, availSig, paramName)) {
                            compatibleSigs.add(availSig);
                        } 
                    }
                    // Each row gets its own combo box, installed as a per-cell editor, so
                    // different parameters can offer different signal sets.
                    boundSigComboBoxes[i] = GUIToolkit.getPrefComboBox(false,"Select signal for " + paramName);
                    Collections.sort(compatibleSigs, new ToStringComparator());			
                    GUIToolkit.refillComboBox(boundSigComboBoxes[i], compatibleSigs);
                    boundInputSignalTable.setCellEditorAt(new javax.swing.DefaultCellEditor(boundSigComboBoxes[i]), i, 1);
                    // The stored signal is shown only if it is still among the compatible ones;
                    // otherwise the cell is left empty, so the user must choose again before apply
                    // will accept it.
                    if (boundSig != null && compatibleSigs.contains(boundSig)) {			
                        boundInputSignalTable.setValueAt(boundSig, i, 1);
                    } else {
                        boundInputSignalTable.setValueAt(null, i, 1);
                    }
                }
            } else if ((boundInputSigs2 == null || boundInputSigs2.isEmpty()) && boundInputParamNames2 != null) {
                boundSigComboBoxes = new JComboBox[boundInputParamNames2.size()]; 
                // Get available signals and filter out ones with incompatible input types
                    for (int i = 0; i < boundInputParamNames2.size(); i++) {
                        String paramName = boundInputParamNames2.get(i);    
                        boundInputSignalTable.setValueAt(paramName, i, 0);
                        compatibleSigs.clear();
                        for (DegradationSignal availSig : availBoundSigs2) {
                            if (boundParamProgModel == null) {
                                    break;
                            } else if (isCompatibleInput(boundParamProgModel, availSig, paramName)) {
                            compatibleSigs.add(availSig);
                            }
                        }
                        boundSigComboBoxes[i] = GUIToolkit.getPrefComboBox(false,"Select signal for " + paramName);
                        Collections.sort(compatibleSigs, new ToStringComparator());			
                        GUIToolkit.refillComboBox(boundSigComboBoxes[i], compatibleSigs);
                        
                        boundInputSignalTable.setCellEditorAt(new javax.swing.DefaultCellEditor(boundSigComboBoxes[i]), i, 1);
                        boundInputSignalTable.setValueAt(null, i, 1);
                    }
            }
        }

        // Triggers already recorded for the edited model in the project's manager.
        ArrayList<Object> triggers = model.getProgModelManager().getPrognosticTriggers(this.getElement());
        ArrayList<Object> availTriggers = new ArrayList<Object>();
        // Candidates are the enabled fault detectors in the enabled phases of every correlation
        // model, minus those already used.
        for (CorrelationModel cm : model.getCorrModelManager().getElements()) {
            for (Phase p : cm.getPhaseManager().getEnabledPhases()) {
                for (FaultDetector fd : p.getFaultDetManager().getEnabledFaultDets()) {
                    if (!triggers.contains(fd)) {
                        availTriggers.add(fd);
                    }
                }
            }
        }
        // Decision nodes are offered as triggers only when diagnosis is enabled in RunPHM.
        if (RunPHM.isDiagEnabled()) {
            for (DecisionNode dn : model.getDecisionExpertManager().getBNet().getDecisionNodeManager().getElements()) {
                if (!triggers.contains(dn)) { 
                    availTriggers.add(dn);
                }
            }
        }
        // Used triggers are sorted by toString; available triggers keep the order in which they
        // were found.
        Collections.sort(triggers, tsc);    
        availTriggerListModel.clear();    
        // The table is cleared first because updateTriggerTable appends after the rows already
        // present.
        triggerTable.clearData();
        updateTriggerTable(triggers);
        for (Object trigger : availTriggers) {
            availTriggerListModel.addElement(trigger);
        }
        
        // The calibration tab is usable only for trainable models; for other models its contents
        // are left as they were.
        tabbedBindingPanel.setEnabledAt(1,trainable);
        // Default unit for the failure-usage formatter when the usage signal is missing or not a
        // composite signal.
        String usgUnit = "NUMBER";
        String usg = prognosticModel.getUsageSignal(); 
        if (trainable) {
            // A usage signal is required to enter failure usage: with one, the table is enabled
            // and values are shown; without one, only data set names are listed.
            if (!UserToolkit.isNullOrEmpty(usg)) {
                dataSetFailTimeTable.setEnabled(true);
                DegradationSignal dsg = model.getDegSignalManager().getElement(usg);
                
                // For a composite usage signal, only the first member's unit is used; an empty
                // composite leaves "NUMBER".
                if (dsg instanceof CompositeSignal) {
                    CompositeSignal<?> ucs = (CompositeSignal<?>)dsg;
                    // Only the unit of the first signal is used.
                    Iterator iterator = ucs.getSignals().iterator();
                    if (iterator.hasNext()) {
                        Signal s = (Signal) iterator.next();
                        usgUnit = s.getTag().getUnit();
                    }
                }
                // Try a formatter for the usage unit first, fall back to "NUMBER", and leave null
                // if both fail. The new formatter is then installed on the existing column.
                tFormatter = null;
                try {
                    tFormatter = EncodingFormatter.newInstance(usgUnit);
                } catch (Throwable t) {
                    try {
                        tFormatter = EncodingFormatter.newInstance("NUMBER");
                    } catch (Exception ex) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Number formatter not installed!!");
                        }
                    } 
                }
                dataSetFailTimeTable.getColumnModel().getColumn(1).setCellEditor(new EncodingFormatterCellEditor(tFormatter));
                dataSetFailTimeTable.getColumnModel().getColumn(1).setCellRenderer(new EncodedCellRenderer(tFormatter));
                    
                
                ArrayList<OfflineDataSet> calibDataSets = model.getProgModelManager().getPrognosticCalibrationDataSets(this.getElement());
                // A null result from the manager is treated as no calibration data sets.
                if (calibDataSets == null) calibDataSets = new ArrayList<OfflineDataSet>(0);
                availDataSetListModel.clear();    
                dataSetFailTimeTable.clearData();
                Collections.sort(calibDataSets, nc);
                // Available sets are all offline data sets in the project minus those already used
                // for calibration, sorted with the same comparator as the used ones.
                ArrayList<OfflineDataSet> availSets = UserToolkit.differ(model.getOfflineDataSetManager().getElements(), calibDataSets);
                Collections.sort(availSets, nc);
                for (OfflineDataSet dset : availSets) {
                    availDataSetListModel.addElement(dset);
                }
    
                // Appends rows starting at 0, because the table was just cleared, and fills
                // failure usage since the table is enabled.
                updateFailTimeTable(calibDataSets);
            } else {
                // The table is disabled here, so updateFailTimeTable writes names only and skips
                // failure usage. The available sets are not sorted in this branch.
                dataSetFailTimeTable.clearData();
                dataSetFailTimeTable.setEnabled(false);
                ArrayList<OfflineDataSet> calibDataSets = model.getProgModelManager().getPrognosticCalibrationDataSets(this.getElement());
                if (calibDataSets == null) calibDataSets = new ArrayList<OfflineDataSet>(0);
                availDataSetListModel.clear();    
                for (OfflineDataSet dset : UserToolkit.differ(model.getOfflineDataSetManager().getElements(), calibDataSets)) {
                    availDataSetListModel.addElement(dset);
                }
                updateFailTimeTable(calibDataSets);
            }
        }     
    }

    /**
     * Appends the given data sets to the failure time table.
     */
    private void updateFailTimeTable(ArrayList<OfflineDataSet> calibDataSets) {
        // Appends one row per data set below the existing rows. For example, with 2 rows present
        // and 3 sets, rows 2, 3 and 4 are written. Failure usage is filled only while the table is
        // enabled.
        assert calibDataSets != null;
        int dIndx = 0;
        int numRows = dataSetFailTimeTable.getRowCount();
        // i indexes table rows and dIndx indexes the list; they differ by the starting row count.
        for (int i = numRows; i < calibDataSets.size() + numRows; i++) {
            dataSetFailTimeTable.setValueAt(calibDataSets.get(dIndx).getName(),i,0);
            if (dataSetFailTimeTable.isEnabled()) {
                useStopTime(calibDataSets.get(dIndx),i);
            }
            dIndx++;
        }
    }  
    
    /**
     * Appends the given triggers and their states to the trigger table.
     */
    private void updateTriggerTable(ArrayList<Object> faultDets) {
        // Appends one row per trigger below the existing rows, writing the trigger object and its
        // stored state.
        assert faultDets != null;
        int fIndx = 0;
        int numRows = triggerTable.getRowCount();       
        // For a new model not yet in a manager this is null, and every row then gets the default
        // state.
        PrognosticModelManager pmgr = UserToolkit.getParent(PrognosticModelManager.class, getElement());
        String state="";
        for (int i = numRows; i < faultDets.size() + numRows; i++) {
            triggerTable.setValueAt(faultDets.get(fIndx),i,0);
            state=(pmgr==null) ? null : pmgr.getTriggerState(this.getElement(), faultDets.get(fIndx));
            // With no stored state, "ANY ABNORMAL" is used; it is also the default offered in the
            // state editor.
            if (state==null) {
                    state="ANY ABNORMAL";
            }
            triggerTable.setValueAt(state, i, 1);
            fIndx++;
        }

    }      
    
    
    /**
     * Shows the stored failure usage of the data set in the given row.
     */
    private void useStopTime(OfflineDataSet dSet, int row) {
        // The Project is found from the data set's parent, not from the edited model.
        Project model = UserToolkit.getParent(Project.class,dSet);      
        Object obj = model.getProgModelManager().getFailureUsage(dSet, this.prognosticModel);
        // With no stored failure usage, the cell is left as it is.
        if (obj != null) {
            try {
                dataSetFailTimeTable.setValueAt(obj, row, 1);
            } catch (Exception e) {
                // If the value cannot be placed in the cell, an error text goes there instead of
                // failing the populate.
                dataSetFailTimeTable.setValueAt("Error setting failure usage value", row, 1);
            }
        }
    }
    
    /**
     * Shared by Cancel, OK and closeEditor.
     */
    private void exit() {
        super.exitEditor();
    }
    
    /**
     * Applies the selected signals, configuration, calibration data sets
     * and event triggers to the prognostic model and notifies the project.
     *
     * @return whether the changes were applied
     */
    @SuppressWarnings("unchecked")
    public boolean apply() {

        try {
            // The element change is registered first; if that fails, nothing is written to the
            // model or the project.
            this.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this,"Cannot update Prognostic Model",e);
            return false;
        }

        PrognosticModel progModel = this.getElement();
        boolean boundParam = progModel instanceof BoundParamPrognosticModel;
        boolean unboundParam = !(boundParam) 
        	|| (progModel instanceof HybridParamPrognosticModel);
        boolean trainable = progModel.getNumCalibrationPasses() > 0;
        BoundParamPrognosticModel boundProgModel = boundParam    ? (BoundParamPrognosticModel)progModel : null;
        ArrayList<DegradationSignal> unboundInputSigs2 = new ArrayList<DegradationSignal>(0);
        ArrayList<DegradationSignal> boundInputSigs2 = new ArrayList<DegradationSignal>(0);     
        Project model = UserToolkit.getParent(Project.class,(newProgModelManager!=null) ? newProgModelManager : this.getElement());
        // Monitoring signal names in the order populateUI splits them again: bound signals in
        // table row order first, then unbound signals in list order.
        ArrayList<String> monitorSigs = new ArrayList<String>();        
        try {
            if (boundParam) {
                ArrayList<String> inParamNames = boundProgModel != null ? boundProgModel.getMonitoringParamNames() : null;
                // Values should be set for all columns
                for (int i = 0; i < boundInputSignalTable.getRowCount(); i++) {
                    DegradationSignal boundSig = (DegradationSignal)boundInputSignalTable.getValueAt(i, 1);
                    if (boundSig == null || boundSig.getName() == null) {
                        ArrayList<String> fixes = new ArrayList<String>();
                        fixes.add("Please select a monitoring signal binding for the parameter");
                        fixes.trimToSize();
                        throw new FixableException("Invalid monitoring signal binding for parameter " 
                        		+ boundInputSignalTable.getValueAt(i, 0), this, fixes);
                    }
                    boundInputSigs2.add(boundSig);
                    monitorSigs.add(boundSig.getName());
                }
                // The row count must equal the parameter count. For example, 3 parameters with an
                // empty table (the mismatched-size case in populateUI) give 3 versus 0 and are
                // rejected.
                if ((inParamNames != null ? inParamNames.size() : 0) != boundInputSigs2.size()) {
                    ArrayList<String> fixes = new ArrayList<String>();
                    fixes.add("Please ensure that each of the " + (inParamNames != null ? inParamNames.size() : 0) + " monitoring parameters is bound to a signal");
                    fixes.trimToSize();
                    throw new FixableException("Number of bound parameters doesn't equal"
                            + " number of bound signals", this, fixes);
                }
            }
            if (unboundParam) {
                // Models with unbound input need at least one selected signal.
                if (unboundSigListModel.getSize() <= 0) {
                    ArrayList<String> fixes = new ArrayList<String>();
                    fixes.add("Please select atleast one monitoring signal from the 'Available Signals' "
                                + "list and add it to the 'Selected Signals' list by using the '>>' button");
                    fixes.trimToSize();
                    throw new FixableException("Monitoring signals not specified"
                            + " for the Prognostic model", this, fixes);  
                }
                for (int i = 0; i < unboundSigListModel.getSize(); i++) {
                    DegradationSignal unboundSig = (DegradationSignal)unboundSigListModel.get(i);
                    unboundInputSigs2.add(unboundSig);
                    monitorSigs.add(unboundSig.getName());
                }
            }
            // Trainable models get the same list for calibration as for monitoring.
            if (trainable) progModel.setCalibrationDegradationSignals(monitorSigs);
            progModel.setMonitoringDegradationSignals(monitorSigs);
        } catch (Throwable t) {
            ErrorDialog.showErrorDialog(this, "Unable to apply changes", t);
            return false;
        }

        // The config panel is asked for its configured element, and an exception stops apply. The
        // signal lists set above stay in place when this fails.
        if (configPanel != null) {
            try {
                configPanel.getConfiguredElement();
            } catch (Exception e1) {
                ErrorDialog.showErrorDialog(this,"Configuration Error",e1);
                return false;
            }
        }

        
        int numRows = 0;
        if (progModel.getNumCalibrationPasses() > 0) {
    
            int[] eIndices;
            // A non-null result means a cell edit could not be committed; its first index names
            // the row whose data set is reported.
            if ((eIndices = GUIToolkit.stopCellEditing(dataSetFailTimeTable)) != null) {
                ErrorDialog.showErrorDialog(this,"Apply Error","Invalid failure usage for " + dataSetFailTimeTable.getValueAt(eIndices[0], 0));
                return false;
            }
    
            numRows = dataSetFailTimeTable.getRowCount();
            // A trainable model needs at least one calibration data set.
            if (numRows == 0) {
                ErrorDialog.showErrorDialog(this,"Apply Error","Please select one or more calibration data set(s)");
                return false;
            } 
        }

        // A new model joins its manager here, before the calibration and trigger records that are
        // keyed by the model are written.
        if (newProgModelManager!=null) {
            newProgModelManager.addElement(progModel);
        }

        if (progModel.getNumCalibrationPasses() > 0) {        
            boolean enabledTable = dataSetFailTimeTable.isEnabled();
            boolean missingFailUsage = false;
            ArrayList<OfflineDataSet> selDataSets = new ArrayList<OfflineDataSet>(); 
            ArrayList<OfflineDataSet> prevDataSets = model.getProgModelManager().getPrognosticCalibrationDataSets(progModel);
            ArrayList<Object> failUsages = new ArrayList<Object>();
            boolean dataSetsChanged = false;
            // Rows are read back by data set name, and the stored failure usage of each set is
            // compared with the cell. For example, stored 100 and cell 100 is unchanged, while
            // stored null and cell 50 is a change. Once a change is found, later rows are not
            // compared.
            for (int i = 0; i < numRows; i++) { // iterates over displayed calibration data set rows
                Object fuVal = dataSetFailTimeTable.getValueAt(i, 1);
                failUsages.add(fuVal);
                selDataSets.add(model.getOfflineDataSetManager().getElement((String)dataSetFailTimeTable.getValueAt(i, 0)));
                if (fuVal == null) {
                    missingFailUsage = true;
                }
                Object currFailUsage = model.getProgModelManager().getFailureUsage(selDataSets.get(i) , progModel);
                if (!dataSetsChanged) {
                    dataSetsChanged = currFailUsage == null ? fuVal != null : !currFailUsage.equals(fuVal);
                }
            }  
            // Check for differences between what we had and what's getting added
            dataSetsChanged = dataSetsChanged 
                        || UserToolkit.differ(selDataSets, prevDataSets).size() > 0
                        || UserToolkit.differ(prevDataSets, selDataSets).size() > 0;
            boolean applyDataSetChange = dataSetsChanged;
            // Check to see if added datasets will invalidate model (Only if previous data sets existed)
            if (dataSetsChanged && prevDataSets.size() > 0 && progModel.isCalibrated()) {
                int option = JOptionPane.showConfirmDialog(this, 
                                "Updating calibration data sets will invalidate prognostic model " +
                                "calibration. Do you want to continue", "Invalidate Calibration", JOptionPane.YES_NO_OPTION);
                applyDataSetChange = (option == JOptionPane.YES_OPTION);
            }
            if (applyDataSetChange) {
                // Missing failure usage only triggers a warning; the sets are still saved with
                // null values.
                if (missingFailUsage) {
                    JOptionPane.showMessageDialog(this, 
                            "You have not specified failure usage for one or more calibration data set(s).\nThe failure usage value will evaluate to the usage " +
                            "value at the end of corresponding data set(s).", 
                            "Failure Usage Value Missing",
                            JOptionPane.WARNING_MESSAGE);
                }
                // Existing records are cleared and all rows re-added, so removed rows disappear.
                // Failure usage is saved as null when the table is disabled.
                model.getProgModelManager().clearPrognosticCalibrationDataSets(progModel);
                for (int i = 0; i < selDataSets.size(); i++) {
                    model.getProgModelManager().addPrognosticCalibrationDataSet(progModel, selDataSets.get(i), enabledTable ? failUsages.get(i) : null);                            
                }
                // Calibration is invalidated whenever the data sets change, whether or not the
                // model was calibrated.
                progModel.invalidateCalibration();
            }
        }
        
        ArrayList<Object> currTriggers = model.getProgModelManager().getPrognosticTriggers(progModel);
        ArrayList<Object> selTriggers = new ArrayList<Object>();  
        ArrayList<String> selTriggerStates = new ArrayList<String>();
        numRows = 0;
        boolean triggerStateChanged = false;
        boolean triggerChanged = false;
        // Check for differences between what we had and what's getting added
        int[] eIndices;
        // Commits any open state-cell edit; a non-null result names the first row that failed.
        if ((eIndices = GUIToolkit.stopCellEditing(triggerTable)) != null) {
            ErrorDialog.showErrorDialog(this,"Apply Error", 
                    "Invalid trigger information " + triggerTable.getValueAt(eIndices[0], 0));
            return false;
        }        
        numRows = triggerTable.getRowCount();
        Object fdVal;
        Object fdState;
        for (int i = 0; i < numRows; i++) { // iterates over displayed trigger rows
            fdVal = triggerTable.getValueAt(i, 0);
            fdState = triggerTable.getValueAt(i, 1);
            selTriggers.add(fdVal);
            String currState = model.getProgModelManager().getTriggerState(progModel,fdVal); 
            // A trigger with no stored state counts as changed, as does any row whose state
            // differs from the stored one.
            if (triggerStateChanged || currState == null || !currState.equals(fdState)) {
                triggerStateChanged = true;
            }
            selTriggerStates.add((String)fdState);
        } 
        // Triggers added or removed in either direction also count as a change.
        triggerChanged = triggerStateChanged
                || UserToolkit.differ(selTriggers, currTriggers).size() > 0
                || UserToolkit.differ(currTriggers, selTriggers).size() > 0;
        boolean applyTriggerChange = triggerChanged;
        // Check to see if changed triggers will invalidate model (Only if previous triggers existed)
        if (progModel.getNumCalibrationPasses() > 0 && triggerChanged && currTriggers.size() > 0 && progModel.isCalibrated()) {
            int option = JOptionPane.showConfirmDialog(this, 
                            "Updating event triggers will invalidate prognostic model " +
                            "calibration. Do you want to continue", "Invalidate Calibration", JOptionPane.YES_NO_OPTION);
            applyTriggerChange = (option == JOptionPane.YES_OPTION);
        }
        if (applyTriggerChange) {
            // All triggers are cleared and re-added with their states. Only FaultDetector and
            // DecisionNode rows are recorded; any other object is left out.
            model.getProgModelManager().clearPrognosticTriggers(progModel);              
            Object trigger = null;
            String triggerState ="ANY ABNORMAL";
            for (int i = 0; i < selTriggers.size(); i++) {
                trigger = selTriggers.get(i);
                triggerState = selTriggerStates.get(i);
                if (trigger instanceof FaultDetector) {
                    model.getProgModelManager().addPrognosticTrigger(progModel, (FaultDetector)trigger);  
                    model.getProgModelManager().addPrognosticTriggerState(progModel, (FaultDetector)trigger, triggerState);
                }
                if (trigger instanceof DecisionNode) {
                    model.getProgModelManager().addPrognosticTrigger(progModel, (DecisionNode)trigger);     
                    model.getProgModelManager().addPrognosticTriggerState(progModel, (DecisionNode)trigger, triggerState);
                }
            }
            // Calibration is invalidated whenever the triggers are rewritten.
            progModel.invalidateCalibration();
        }

        if (newProgModelManager!=null) {
            PrognosticModelManager progModelManager = newProgModelManager;
            // The field is cleared before the notice, so projectChanged afterwards treats the
            // model as existing and checks it through its own parent manager.
            newProgModelManager=null;
            try {
                RunPHM.runphm.projectChanged(progModelManager);
            } catch (Throwable e) {
                ErrorDialog.showErrorDialog(this,"Prognostic Model Editor Error",e);
                return false;
            }
        }
        
        // The result of apply is the result of update, which notifies the project about the model
        // itself.
        return update();      
    }

    /**
     * Notifies the project that the edited prognostic model has changed.
     *
     * @return whether the update was successful
     */
    private boolean update() {
        
        // The element change is registered again after the writes; if it fails, false is returned
        // without a dialog.
        try {
            this.elementChanged();
        } catch (Exception e) {
            return false;
        }
        
        try {
            RunPHM.runphm.projectChanged(this.getElement());
        } catch (Throwable tt) {
            // The error dialog is attached to the editor while it is visible, otherwise to the
            // design window.
            ErrorDialog.showErrorDialog(isVisible() ? this : designWin, "Unable to update model", tt);
            return false;
        }      
        
        return true;
     }

    /**
     * Opening a project needs no action here; the editor reacts only to projectChanged.
     */
    @Override
    public void projectOpened(Project model) throws Exception {
    }

    /**
     * Closing a project needs no action here.
     */
    @Override
    public void projectClosed(Project model) throws Exception {
    }

    @Override
    public void projectChanged(Object source) throws Exception {
        // Changes to a model or a model manager concern this editor only when they come through
        // the manager that owns the edited model.
        if (source instanceof PrognosticModelManager || source instanceof PrognosticModel) {        
            PrognosticModelManager sourceProgModelMngr = UserToolkit.getParent(PrognosticModelManager.class,source);
            if (sourceProgModelMngr == null) {
                return;
            }

            // For an existing model, changes from other managers are ignored, and the editor
            // closes if the edited model has no manager any more.
            if (newProgModelManager == null) {
                PrognosticModelManager progModelMngr = UserToolkit.getParent(PrognosticModelManager.class,getElement());
                // Exit if the edited model has no manager; ignore changes of other managers
                if (progModelMngr == null || progModelMngr != sourceProgModelMngr) {
                    if (progModelMngr == null) this.exitEditor();
                    return;
                }
            } else {
                // Ignore changes of other managers; exit if the model was removed
                if (newProgModelManager != sourceProgModelMngr) {
                    return;
                } else if (!sourceProgModelMngr.contains(getElement())) {
                    this.exitEditor();
                    return;
                }
            }
            // Reloading goes through setElement and populateUI, which rebuild every list and
            // table, so unapplied edits in the editor are discarded.
            setElement(this.getElement());
        } else if (source instanceof OfflineDataSet || source instanceof OfflineDataSetManager 
        		|| source instanceof DecisionNode || source instanceof DecisionNodeManager 
        		|| source instanceof FaultDetector || source instanceof FaultDetectorManager) {
            // Changes to data sets, decision nodes or fault detectors can alter what is available
            // or bound, so the editor reloads too.
            setElement(this.getElement());
        }
    }
    
    /* *****************
     * INNER CLASSES
     * *****************/
    class ActionHandler implements ActionListener {

        /**
         * Buttons are matched by identity. OK closes only when apply succeeds; Cancel closes
         * without applying.
         */
        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            if (source == PrognosticModelEditor.this.applyButton) {
                PrognosticModelEditor.this.apply();
            } else if (source == PrognosticModelEditor.this.okButton) {
                if (PrognosticModelEditor.this.apply()) {
                    PrognosticModelEditor.this.exit();
                }
            } else if (source == PrognosticModelEditor.this.cancelButton) {
                PrognosticModelEditor.this.exit();
            } else if (source == PrognosticModelEditor.this.addSigButton) {
                addUnboundSignal();            
            } else if (source == PrognosticModelEditor.this.removeSigButton) {
                removeUnboundSignal();
            } else if (source == PrognosticModelEditor.this.removeDataSetButton) {
                removeDataSet();
            } else if (source == PrognosticModelEditor.this.addDataSetButton) {
                addDataSet();
            } else if (source == PrognosticModelEditor.this.removeTriggerButton) {
                removeTrigger();
            } else if (source == PrognosticModelEditor.this.addTriggerButton) {
                addTrigger();                                
            }
        }
        
        /**
         * Moves the selected available triggers into the table with their stored state or the
         * default, then clears the list selection.
         */
        private void addTrigger() {
            ArrayList<Object> selFaultDetectors = new ArrayList<Object>();
            for (Object val : availTriggerList.getSelectedValues()) {
                selFaultDetectors.add(val);
                availTriggerListModel.removeElement(val);
            }
            if (selFaultDetectors.size() > 0) updateTriggerTable(selFaultDetectors);            
            availTriggerList.getSelectionModel().clearSelection();
        }  
        
        /**
         * Triggers go back to the available list only if they belong to the same Project as the
         * edited model.
         */
        private void removeTrigger() {
            Project model = UserToolkit.getParent(Project.class,
                    newProgModelManager != null ? newProgModelManager : getElement());
            int[] selIndices = triggerTable.getSelectedRows();
            int rindx = selIndices.length-1;
            for (int row : triggerTable.getSelectedRows()) {
                Object trigger = triggerTable.getValueAt(row,0);
                Project fdModel = UserToolkit.getParent(Project.class,trigger);
                if (model == fdModel)  availTriggerListModel.addElement(trigger);                      
            }
            // Rows are deleted from the highest selected index down, so earlier indices stay
            // valid. For example, with rows 1 and 3 selected, row 3 goes first, then row 1.
            for (; rindx >=0; rindx--) { 
                ((DefaultTable.TableData)triggerTable.getModel()).deleteRow(selIndices[rindx]);
            }
        }
        
        /**
         * Moves the selected available data sets into the table; failure usage is filled only
         * while the table is enabled.
         */
        private void addDataSet() {            
            ArrayList<OfflineDataSet> selDataSets = new ArrayList<OfflineDataSet>();
            for (Object val : availDataSetList.getSelectedValues()) {
                selDataSets.add((OfflineDataSet)val);
                availDataSetListModel.removeElement(val);
            }
            if (selDataSets.size() > 0) updateFailTimeTable(selDataSets);            
            availDataSetList.getSelectionModel().clearSelection();            
        }  
        
        /**
         * Each removed row's data set is looked up by name in the edited model's Project and
         * returned to the available list if found.
         */
        private void removeDataSet() {
            Project model = UserToolkit.getParent(Project.class,
                    newProgModelManager != null ? newProgModelManager : getElement());
            int[] selIndices = dataSetFailTimeTable.getSelectedRows();
            int rindx = selIndices.length-1;
            for (int row : dataSetFailTimeTable.getSelectedRows()) {
                String name = (String)dataSetFailTimeTable.getValueAt(row,0);
                if (!UserToolkit.isNullOrEmpty(name)) {
                    OfflineDataSet dSet = model.getOfflineDataSetManager().getElement(name);
                    if (dSet != null) {
                        availDataSetListModel.addElement(dSet);                      
                    }
                }
            }
            // Deletion runs from the highest selected index down, like removeTrigger, so the
            // stored indices stay valid.
            for (; rindx >=0; rindx--) { 
                ((DefaultTable.TableData)dataSetFailTimeTable.getModel()).deleteRow(selIndices[rindx]);
            }
        }
        
        /**
         * Take signals selected in available signals list and move to unbound signal lists
         */
        private void addUnboundSignal() {
        	// The available list was already filtered for compatibility, so moved signals need no
        	// check; they are appended at the end of the selected list.
        	Object[] selectedValues = availUnboundSigList.getSelectedValues();
        	for (int i = 0; i < selectedValues.length; i++) {
        		availUnboundSigListModel.removeElement(selectedValues[i]);
        		unboundSigListModel.addElement(selectedValues[i]);
        	}
            availUnboundSigList.clearSelection();
            unboundSigList.clearSelection();
        }
        
        /**
         * Take signals selected in unbound signal list and move back to available signals list
         */
        private void removeUnboundSignal() {
        	// Returned signals are appended to the available list without sorting or a
        	// compatibility check.
        	Object[] selectedValues = unboundSigList.getSelectedValues();
        	for (int i = 0; i < selectedValues.length; i++) {
        		unboundSigListModel.removeElement(selectedValues[i]);
        		availUnboundSigListModel.addElement(selectedValues[i]);
        	}
            availUnboundSigList.clearSelection();
            unboundSigList.clearSelection();
        }
    }
    
    /**
     * State editor for the trigger table. Before each edit it refills the shared combo box with
     * the states of that row's trigger.
     */
    class FaultStateCellEditor extends DefaultCellEditor {

        /**
         * Receives the shared stateComboBox; each edit reuses the same instance.
         */
        public FaultStateCellEditor(JComboBox stateBox) {
            super(stateBox);
        }
        
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {  
        	// The choices are the trigger's state names minus NORMAL, then "ANY ABNORMAL" last.
        	// The cell's current value is preselected, otherwise "ANY ABNORMAL". When column 0 is
        	// null, the items from the previous edit are kept.
        	Component comp = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        	if (comp instanceof JComboBox) {
        		JComboBox stateBox = (JComboBox) comp;
             Object val = table.getValueAt(row,0);
             if (val != null) {
                 ArrayList<String> states = new ArrayList<String>();
                 if (val instanceof FaultDetector) {
                 	states.addAll(((FaultDetector)val).getStateNames());
                 }
                 if (val instanceof DecisionNode) {
                 	states.addAll(((DecisionNode)val).getStateNames());
                 }
                 states.remove(MState.State.NORMAL.toString());

                 stateBox.removeAllItems();
                 for (String state : states) {
                   stateBox.addItem(state);
                 }
                 stateBox.addItem("ANY ABNORMAL");
                 if (value != null) stateBox.setSelectedItem(value);
                        else stateBox.setSelectedItem("ANY ABNORMAL");
            
             }
             
        	}
            return comp;
        }        
    }
}
