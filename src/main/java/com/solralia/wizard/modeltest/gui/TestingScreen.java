package com.solralia.wizard.modeltest.gui;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.GMTFormatter;
import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.gui.StatusPanel;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Project;
import com.solralia.utils.FailSimulator;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Wizard step that shows the testing progress: current time, data set, each correlation model's
 * phase and the simulated failures. The public update methods can be called from any thread and
 * forward the work to the matching InEDT method.
 */
public final class TestingScreen extends JPanel {

    //////PRIVATE MEMBERS//////
    private static final Logger log = Logger.getLogger(TestingScreen.class.getName());
    private JLabel title;
    private JLabel helpImage;
    private JLabel failSimsLabel;
    private JTextArea failSims;
    private JScrollPane failSimsPane;
    private JLabel currDataSetLabel, currTimeLabel;
    private JLabel currDataSet, currTime;
    private JTable corrModelPhaseTable;
    private DefaultTableModel corrModelPhaseModel;
    private JScrollPane corrModelPhasePane;
    private StatusPanel statusPanel;
    private JFrame parent;

    //////PRIVATE CONSTANTS//////
    /**
     * Enumerated table column names
     */
    private enum PHASE_TABLE_COLUMN {

        /**
         * The ordinals must follow the model's column order, Corr Model then Phase, because they
         * are used directly as column indices below.
         */
        CM, PHASE
    }

    ;
    
    //////PUBLIC METHODS//////
    /**
     * Public constructor
     * 
     * @param model Project model
     * @param sims List of simulated failure
     * @param tf encoding formatter
     * @param parent parent frame
     * @param theme Characteristics of the color theme
     */
    public TestingScreen(Project model, ArrayList<FailSimulator> sims, EncodingFormatter tf, JFrame parent, Constants.COLOR_THEME theme) {
        //stash pointer to parent
        this.parent = parent;
        //init components
        initComponents(model, theme);
        //update
        populateInEDT(sims, model, tf);
    }

    /**
     * Initialize the GUI components
     *
     * @param model Project model
     * @param theme Characteristics of the color theme
     */
    private void initComponents(Project model, final Constants.COLOR_THEME theme) {

        //create border label
        this.title = new JLabel();

        //create failure simulation label, text area, pane
        this.failSimsLabel = new JLabel();
        // The scroll pane and text area are created here and joined further down, after the text
        // area has been configured.
        this.failSimsPane = new JScrollPane();
        this.failSims = new JTextArea();

        //create data set, time labels
        this.currDataSetLabel = new JLabel();
        this.currTimeLabel = new JLabel();

        //create data set, time
        this.currDataSet = new JLabel();
        this.currTime = new JLabel();

        //create corr model phase table and the pane
        this.corrModelPhaseTable = new JTable();
        // The table is placed into this pane only after its model and renderers are set.
        this.corrModelPhasePane = new JScrollPane();

        //create the status panel
        this.statusPanel = new StatusPanel(theme, model.getProjectSettings(), true);

        //create the help image
        this.helpImage = new JLabel(new javax.swing.ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
        helpImage.setToolTipText("Help");

        //set help image tool tip text
        helpImage.setToolTipText("Help");
        //listens for image items selected, add anonymous class
        final Constants.COLOR_THEME th = theme;
        // A new help dialog is built on every mouse release over the icon.
        helpImage.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                String helpText = "Click Start Testing button to begin model testing.\n" +
                        "Click Stop Testing to abort model testing.\n" +
                        "Click Step button to step through the testing.\n" +
                        "Click Resume button to resume model testing.";
                // Uses the frame stored by the constructor, which must be assigned before
                // initComponents runs.
                HelpDialog hd = new HelpDialog(TestingScreen.this.parent, helpText, "Testing Project Models", th);
                hd.setVisible(true);
            }
        });

        //set gui layout manager
        setLayout(new GridBagLayout());
        //set background, foregound
        setBackground(theme.panelBackGround);
        setForeground(theme.panelForeGround);

        //set the title label font, text, border
        title.setFont(new Font("Tahoma", Font.BOLD, 11));
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setText("Step 3 - Test Model Using Selected Data Sets");
        title.setBorder(BorderFactory.createEtchedBorder());
        //set background, foregound
        title.setBackground(theme.panelBackGround);
        title.setForeground(theme.panelForeGround);
        //prepare gui manager layout constraints, increase vertical separation
        //add title to the panel
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 10, 0, 0), 0, 0);
        add(title, gbc);

        //set background, foregound
        helpImage.setBackground(theme.panelBackGround);
        helpImage.setForeground(theme.panelForeGround);
        //prepare gui manager layout constraints, increase vertical separation
        //add helpImage to the panel
        gbc = new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END, GridBagConstraints.NONE, new Insets(15, 0, 0, 0), 0, 0);
        add(helpImage, gbc);

        //create panel that will have the left panel, right panel
        JSplitPane splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        //create a panel to hold the left components
        JPanel leftPanel = new JPanel();
        JPanel rightPanel = new JPanel();
        leftPanel.setLayout(new GridBagLayout());
        rightPanel.setLayout(new GridBagLayout());
        //add left, right panels to split panel
        splitPanel.setLeftComponent(leftPanel);
        splitPanel.setRightComponent(rightPanel);
        splitPanel.setOneTouchExpandable(true);
        splitPanel.setBorder(BorderFactory.createEmptyBorder());

        //prepare gui manager layout constraints
        //add the panel to the gui panel
        gbc = new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
        add(splitPanel, gbc);

        //////LEFT COMPONENTS//////
        //set text
        this.currTimeLabel.setText("Current Time");
        //set background, foregound
        this.currTimeLabel.setBackground(theme.panelBackGround);
        this.currTimeLabel.setForeground(theme.panelForeGround);
        //left justify component text
        this.currTimeLabel.setHorizontalAlignment(SwingConstants.LEFT);
        //prepare gui manager layout constraints, increase vertical separation
        //add to gui panel
        gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0);
        leftPanel.add(currTimeLabel, gbc);

        //set text
        this.currTime.setText("Testing not started");
        //create line border
        this.currTime.setBorder(BorderFactory.createLineBorder(theme.panelForeGround, 1));
        //set background, foregound
        this.currTime.setBackground(theme.panelBackGround);
        this.currTime.setForeground(theme.panelForeGround);
        //left justify component text
        this.currTime.setHorizontalAlignment(SwingConstants.LEFT);
        //prepare gui manager layout constraints, increase vertical separation
        //add to gui panel
        gbc = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 5, 0), 0, 0);
        leftPanel.add(currTime, gbc);

        //set text
        this.currDataSetLabel.setText("Current Data Set");
        //set background, foregound
        this.currDataSetLabel.setBackground(theme.panelBackGround);
        this.currDataSetLabel.setForeground(theme.panelForeGround);
        //left justify component text
        this.currDataSetLabel.setHorizontalAlignment(SwingConstants.LEFT);
        //prepare gui manager layout constraints, increase vertical separation
        //add to gui panel
        gbc = new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(5, 10, 5, 0), 0, 0);
        leftPanel.add(currDataSetLabel, gbc);

        //set text
        this.currDataSet.setText("Testing not started");
        //create line border
        this.currDataSet.setBorder(BorderFactory.createLineBorder(theme.panelForeGround, 1));
        //set background, foregound
        this.currDataSet.setBackground(theme.panelBackGround);
        this.currDataSet.setForeground(theme.panelForeGround);
        //left justify component text
        this.currDataSet.setHorizontalAlignment(SwingConstants.LEFT);
        //prepare gui manager layout constraints, increase vertical separation
        //add to gui panel
        gbc = new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 2, 5, 0), 0, 0);
        leftPanel.add(currDataSet, gbc);

        //initialize table models with column names
        this.corrModelPhaseModel = new DefaultTableModel(new Object[][]{}, new String[]{"Corr Model", "Phase"}) {

            //create array to hold class types
            Class[] types = new Class[]{String.class, String.class};
            //create array cell editing flags
            boolean[] canEdit = new boolean[]{false, false};

            // types and canEdit hold exactly two entries, so columnIndex must be 0 or 1.
            @Override
            public Class getColumnClass(int columnIndex) {
                //return format for columns
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                //return cell editting for columns
                return canEdit[columnIndex];
            }
        };

        //set table model
        this.corrModelPhaseTable.setModel(corrModelPhaseModel);
        //disable column reordering
        this.corrModelPhaseTable.getTableHeader().setReorderingAllowed(false);

        //set table colors
        this.corrModelPhaseTable.setBackground(theme.panelBackGround);
        this.corrModelPhaseTable.setForeground(theme.componentForeGround);
        this.corrModelPhaseTable.setGridColor(theme.editableComponentForeGround);

        //create the table cell and header renderers
        CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
        TableHeaderRenderer tr = new TableHeaderRenderer(theme);
        //register table cell renderer to correlation model, phase columns
        corrModelPhaseTable.getColumnModel().getColumn(TestingScreen.PHASE_TABLE_COLUMN.CM.ordinal()).setCellRenderer(cr);
        corrModelPhaseTable.getColumnModel().getColumn(TestingScreen.PHASE_TABLE_COLUMN.PHASE.ordinal()).setCellRenderer(cr);
        corrModelPhaseTable.getColumnModel().getColumn(TestingScreen.PHASE_TABLE_COLUMN.CM.ordinal()).setHeaderRenderer(tr);
        corrModelPhaseTable.getColumnModel().getColumn(TestingScreen.PHASE_TABLE_COLUMN.PHASE.ordinal()).setHeaderRenderer(tr);

        //make sure full table rows are selectable
        corrModelPhaseTable.setRowSelectionAllowed(true);
        //allow single selection
        corrModelPhaseTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        //set table selection colors
        corrModelPhaseTable.setSelectionBackground(theme.selectionBackGround);
        corrModelPhaseTable.setSelectionForeground(theme.selectionForeGround);

        //set background, foregound
        corrModelPhasePane.setBackground(theme.panelBackGround);
        corrModelPhasePane.setForeground(theme.panelForeGround);
        corrModelPhasePane.getViewport().setBackground(theme.panelBackGround);
        corrModelPhasePane.getViewport().setForeground(theme.panelForeGround);

        //add table to the scroll pane, add a plain border
        //remove scroll pane border
        corrModelPhasePane.setViewportView(corrModelPhaseTable);
        corrModelPhasePane.setViewportBorder(BorderFactory.createLineBorder(theme.panelForeGround, 1));
        corrModelPhasePane.setBorder(BorderFactory.createEmptyBorder());
        //prepare gui manager layout constraints
        //add scroll pane to gui panel
        gbc = new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 10, 5, 0), 0, 0);
        leftPanel.add(corrModelPhasePane, gbc);

        //set text
        this.failSimsLabel.setText("Failure Simulations");
        failSimsLabel.getFont();
        //set background, foregound
        this.failSimsLabel.setBackground(theme.panelBackGround);
        this.failSimsLabel.setForeground(theme.panelForeGround);
        //prepare gui manager layout constraints, increase vertical separation
        //add to gui panel
        gbc = new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0);
        leftPanel.add(failSimsLabel, gbc);

        //make sure the font is the one i want
        this.failSims.setFont(new java.awt.Font("Serif", java.awt.Font.PLAIN, 11));
        //set background, foregound
        this.failSims.setBackground(theme.panelBackGround);
        this.failSims.setForeground(theme.panelForeGround);
        //make sure the text area is not editable
        this.failSims.setEditable(false);
        //set viewable area of the text area
        failSims.setColumns(20);
        // Columns and rows only set the preferred size inside the scroll pane; longer text
        // scrolls.
        failSims.setRows(5);
        failSims.setText("");
        //turn off autoscrolling
        failSims.setAutoscrolls(false);

        //add the text area to the scroll pane
        failSimsPane.getViewport().add(failSims);
        //set background, foregound
        failSimsPane.setBackground(theme.panelBackGround);
        failSimsPane.setForeground(theme.panelForeGround);
        //draw solid border around panel
        failSimsPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
        //prepare gui manager layout constraints, increase vertical separation
        //add to gui panel
        gbc = new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 10, 5, 0), 0, 0);
        leftPanel.add(failSimsPane, gbc);

        //////RIGHT COMPONENTS//////
        //prepare gui manager layout constraints, increase vertical separation
        //add status panel to gui panel
        gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 1, 5, 5), 0, 0);
        rightPanel.add(statusPanel, gbc);

        //get the set of forward traversal keys
        Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
        //create a duplicate hash set
        Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
        //add enter to the forward key set
        newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        //set the traversal keys to include enter
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
    }

    /**
     * Get a handle to the status panel
     * @return the status panel
     */
    public StatusPanel getStatusPanel() {
        // Returns the same instance that was built in initComponents, so callers update the panel
        // that is on screen.
        return this.statusPanel;
    }

    /**
     * Update current data set
     * @param dSet data set
     */
    public void updateDataSet(OfflineDataSet dSet) {
        try {
            // getMethod only finds public methods, so the name string and parameter classes must
            // match a public method of this class. A mismatch is caught and the update is dropped
            // without any log entry.
            EDTExecThread.invokeOnEDT(this, TestingScreen.class.getMethod("updateDataSetInEDT",
                    new Class[]{OfflineDataSet.class}), new Object[]{dSet});
        } catch (NoSuchMethodException ex) {
        }
    }

    /**
     * Update current data set in EDT
     * @param dSet data set
     */
    public void updateDataSetInEDT(OfflineDataSet dSet) {
        // No null check here; a null data set throws on the EDT call path.
        currDataSet.setText(dSet.getName());
    }

    /**
     * Update current time
     */
    public void updateTime(String time) {
        try {
            // The same lookup rule applies: updateTimeInEDT must stay public and keep the single
            // String parameter.
            EDTExecThread.invokeOnEDT(this, TestingScreen.class.getMethod("updateTimeInEDT",
                    new Class[]{String.class}), new Object[]{time});
        } catch (NoSuchMethodException ex) {
        }
    }

    /**
     * Update current time in EDT
     */
    public void updateTimeInEDT(String time) {
        currTime.setText(time);
    }

    /**
     * Update phase for corr model
     * @param model Project model
     */
    public void updateCorrModelPhase(Project model) {
        try {
            // The same lookup rule applies: updateCorrModelPhaseInEDT must stay public and take a
            // Project.
            EDTExecThread.invokeOnEDT(this, TestingScreen.class.getMethod("updateCorrModelPhaseInEDT",
                    new Class[]{Project.class}), new Object[]{model});
        } catch (NoSuchMethodException ex) {
        }
    }

    /**
     * Update correlation model phase
     */
    public void updateCorrModelPhaseInEDT(Project model) {
        // Any failure is logged, and rows updated before it keep their new phase.
        try {
            for (int i = 0; i < corrModelPhaseModel.getRowCount(); i++) {
                // Rows are matched by the model name stored in the CM column by populateInEDT. A
                // name with no matching model, or a model with no current phase, leaves that row's
                // phase text unchanged.
                CorrelationModel cm = model.getCorrModelManager().getElement((String) corrModelPhaseModel.getValueAt(i, TestingScreen.PHASE_TABLE_COLUMN.CM.ordinal()));
                if (cm != null && cm.getPhaseManager().getCurrPhase() != null) {
                    corrModelPhaseModel.setValueAt(cm.getPhaseManager().getCurrPhase().getName(), i, TestingScreen.PHASE_TABLE_COLUMN.PHASE.ordinal());
                }
            }
        } catch (Exception ex) {
            // Errors are logged instead of thrown so that the EDT call that got here does not
            // fail.
            log.severe(UserToolkit.getDetailedErrorMessage(ex));
        }
    }

    /**
     * Update simulation in EDT
     * @param sims list of simulations
     * @param model Project model
     * @param tf encoding formatter
     */
    public void populateInEDT(ArrayList<FailSimulator> sims, Project model, EncodingFormatter tf) {
        // Clears and rebuilds the table on each call, so repeated updates never duplicate rows. A
        // failure partway leaves whatever rows were added so far.
        try {
            //clear corr model/phase table
            int numRows = corrModelPhaseModel.getRowCount();
            for (int i = 0; i < numRows; i++) {
                // Always removes row 0 because each removal shifts the remaining rows up, so
                // indexing by i would skip rows and run past the end.
                corrModelPhaseModel.removeRow(0);
            }

            //update corr model/phase table
            for (CorrelationModel cm : model.getCorrModelManager().getElements()) {
                // The phase cell starts empty and is filled only by updateCorrModelPhaseInEDT.
                corrModelPhaseModel.addRow(new Object[]{cm.getName(), ""});
            }

            //build fail sims text
            StringBuilder sb = new StringBuilder();
            // A null sims list throws here and is logged below, so the table is already rebuilt
            // while the failure text keeps its previous value.
            for (FailSimulator sim : sims) {
                // The formatter is passed on only when it is a GMTFormatter; any other formatter
                // is replaced by null.
                sb.append(sim.toString(tf instanceof GMTFormatter ? tf : null));
                sb.append("\n");
            }
            //populate tests test area
            if (sims.size() > 0) {
                // Each simulator appended a trailing newline, so the last newline is always the
                // one after the final entry; cutting there drops it. Example: two entries build
                // "a\nb\n", and the text area gets "a\nb".
                failSims.setText(sb.substring(0, sb.lastIndexOf("\n")));
            } else {
                // An empty list shows this message instead of a blank area.
                failSims.setText("No failures simulated");
            }
        } catch (Exception ex) {
            // Errors are logged instead of thrown, so the constructor and update calls never see
            // them.
            log.severe(UserToolkit.getDetailedErrorMessage(ex));
        }
    }

    /**
     * Update failure simulation
     * @param sims list of simulations
     * @param model Project model
     * @param tf encoding formatter
     */
    public void update(ArrayList<FailSimulator> sims, Project model, EncodingFormatter tf) {
        try {
            // The parameter classes must match the declared signature of populateInEDT exactly,
            // not the runtime class of tf. If the lookup fails, the exception is swallowed and the
            // view is not updated.
            EDTExecThread.invokeOnEDT(this, TestingScreen.class.getMethod("populateInEDT",
                    new Class[]{ArrayList.class, Project.class, EncodingFormatter.class}),
                    new Object[]{sims, model, tf});
        } catch (NoSuchMethodException ex) {
        }
    }
}    // end class TestingScreen
