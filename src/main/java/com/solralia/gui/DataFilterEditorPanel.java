/*
 * Swing editor for one data filter. It shows the filter's name, type, phase and correlation model,
 * a configuration panel supplied by the filter, calibration-pass and enable options, and the
 * signal bindings for bound and unbound parameters, plus a list of compatible filters that can
 * receive the same changes. setElement checks the filter, fills the labels and calls initialize,
 * which reads the filter and the signal managers of its correlation model and phase into the
 * controls. apply writes the controls back into the edited filter and into every selected
 * compatible filter, adds newly created filters to the held new filter manager, and then update
 * reports each changed filter to the project. For a new filter, setNewFilterManager and
 * setNewOtherFilters must be called before setElement, because initialize reads both.
 */
package com.solralia.gui;

import com.solralia.core.BoundParamDataFilter;
import com.solralia.core.Calibration;
import com.solralia.core.ConfigPanel;
import com.solralia.core.DataFilter;
import com.solralia.core.DefaultConfigPanel;
import com.solralia.core.DefaultTable;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.FixableException;
import com.solralia.core.GUIToolkit;
import com.solralia.core.HybridParamDataFilter;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.Pluggable;
import com.solralia.core.Signal;
import com.solralia.core.UnboundParamDataFilter;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.model.DataFilterManager;
import com.solralia.model.RunPHM;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictedSignalManager;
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
import java.util.Comparator;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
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
import javax.swing.SwingConstants;

/**
 * This is the base class for editor panels shared by static and dynamic data
 * filter model elements. These elements must implement the DataFilter
 * interface.
 */
public abstract class DataFilterEditorPanel<E extends DataFilter> extends
        EditorPanel<E> {

    /** This is a list of all filters that have been updated */
    private ArrayList<DataFilter> otherFilters = new ArrayList<DataFilter>();

    /**
     * Top-level container laid out as a grid: row 0 holds the select panel and the configuration
     * wrapper, row 1 the binding panel, row 2 the buttons.
     */
    private JPanel mainPanel;

    /**
     * Shows the four descriptive labels for the edited filter.
     */
    private JPanel selectPanel;

    /**
     * Holds the filter's configuration panel in column 1 of row 0. replaceConfigPanel swaps it for
     * a new panel, or sets it to null when the filter supplies no configuration panel.
     */
    private JPanel wrapperConfigPanel;

    /**
     * Groups the bound table, the unbound signal lists and the property panel.
     */
    private JPanel bindingPanel;

    /**
     * Kept so initialize can hide the bound table for unbound-parameter filters.
     */
    private JPanel boundPanel;

    /**
     * Kept so initialize can hide the unbound lists for filters that are neither unbound nor
     * hybrid.
     */
    private JPanel unboundPanel;

    private JPanel buttonPanel;

    private JLabel filterLabel;

    private JLabel filterTypeLabel;

    private JLabel corrModelLabel;

    private JLabel phaseLabel;

    /**
     * Lists other filters that take the same changes; apply pushes the edited settings into each
     * selected entry.
     */
    private JList applyList;

    /**
     * Filled in initialize either with same-class siblings from the parent manager or with the new
     * other filters.
     */
    private DefaultListModel applyListModel;

    /**
     * One row per bound parameter: column 0 holds the parameter name, column 1 the chosen signal,
     * edited through that row's combo box.
     */
    private DefaultTable boundTable;

    /**
     * Signals that can still be moved into the selected list; it is filtered by compatible data
     * type when filled.
     */
    private DefaultListModel availUnboundSigListModel;

    /**
     * Signals chosen for the unbound parameters; apply reads them in list order.
     */
    private DefaultListModel unboundSigListModel;

    /**
     * Multi-selection source for the ">>" button.
     */
    private JList availUnboundSigList;

    /**
     * Multi-selection source for the "<<" button.
     */
    private JList unboundSigList;

    /**
     * Applies changes and keeps the editor open.
     */
    private JButton applyButton;

    /**
     * Applies changes and closes the editor only if apply succeeds.
     */
    private JButton okButton;

    /**
     * Closes without writing anything back.
     */
    private JButton cancelButton;

    /**
     * Moves the selected available signals into the selected list.
     */
    private JButton addSigButton;

    /**
     * Moves the selected signals back to the available list.
     */
    private JButton removeSigButton;

    /**
     * Wired to help through HTMLHelp rather than through actionHandler.
     */
    protected JButton helpButton;

    /**
     * Always enabled for calibration filters and selected by default in initialize.
     */
    private JRadioButton onePassTrainButton;

    /**
     * Enabled only for MultipassCalibration filters; its state picks the calibration method in
     * apply.
     */
    private JRadioButton multiPassTrainButton;

    /**
     * Rebuilt in each initialize call with one combo box per bound parameter row; each one becomes
     * the cell editor of column 1 in its row.
     */
    protected JComboBox[] boundSigComboBoxes;

    /**
     * Its state is copied to the edited filter and to every selected filter in apply.
     */
    private JCheckBox enabledCheckBox;

    /**
     * One constraints object reused for every component in mainPanel. GridBagLayout.setConstraints
     * stores a copy, so changing fields after a call does not move components placed earlier.
     */
    private GridBagConstraints mainPanelConstraints;

    /**
     * Kept so replaceConfigPanel can reposition the select panel and the configuration wrapper
     * later.
     */
    private GridBagLayout mainPanelLayout;

    /**
     * Makes the two calibration radio buttons mutually exclusive.
     */
    private ButtonGroup trainButtonGroup;

    /**
     * The filter's current configuration panel. It is null when the filter has none or when
     * creating it threw; apply then skips getConfiguredElement and does not copy configs to other
     * filters.
     */
    private ConfigPanel<?> configPanel;

    /**
     * A reference to the Design Window, used for error dialogs and project
     * file updates
     */
    protected DesignWindow designWin;

    /**
     * This is used when a new filter is being created
     */
    private DataFilterManager<E> newFilterManager;

    /**
     * This is used when a new filter is being created
     */
    private ArrayList<E> newOtherFilters;

    /**
     * Single listener shared by the apply, OK, cancel, add and remove buttons, and also usable as
     * a window listener.
     */
    private ActionHandler actionHandler;

    /**
     * Creates a new <code>DataFilterEditorPanel</code> instance.
     * 
     * @param designWin
     *            a <code>DesignWindow</code> value
     */
    public DataFilterEditorPanel(DesignWindow designWin) {
        // The panel starts hidden.
        super(designWin);
        setVisible(false);
        this.designWin = designWin;
        mainPanel = new JPanel();

        // The handler must exist before the build methods run, because they register it on the
        // buttons they create.
        actionHandler = new ActionHandler();

        // Each build method also stores its child components in fields that initialize and apply
        // use later.
        selectPanel = buildSelectPanel();
        // Empty placeholder; replaceConfigPanel replaces it once an element is set.
        wrapperConfigPanel = new JPanel();
        bindingPanel = buildBindingPanel();
        buttonPanel = buildButtonPanel();

        // Layout plan: select panel at (0,0) with weightx 0.5, configuration wrapper at (1,0) with
        // weightx 1.0, binding panel at (0,1) spanning two columns, buttons at (0,2) spanning two
        // columns.
        mainPanelLayout = new GridBagLayout();
        mainPanel.setLayout(mainPanelLayout);

        // Set constraints for top level component and add it to the panel.
        mainPanelConstraints = createInitializedConstraints();
        // BOTH fill and equal vertical weight let the select panel and the configuration wrapper
        // share the top row's height.
        mainPanelConstraints.fill = GridBagConstraints.BOTH;
        mainPanelConstraints.insets = GUIToolkit.PREF_INSETS;
        mainPanelConstraints.weightx = 0.5;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);

        // gridy is still 0 from the initialized constraints, so the wrapper sits beside the select
        // panel.
        mainPanelConstraints.gridx = 1;
        mainPanelConstraints.weightx = 1.0;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(wrapperConfigPanel, mainPanelConstraints);

        // binding panel spans 2 columns
        mainPanelConstraints.gridx = 0;
        // Row 1 sits under both top panels because gridwidth is 2.
        mainPanelConstraints.gridy = 1;
        mainPanelConstraints.gridwidth = 2;
        mainPanelConstraints.weightx = 1.0;
        mainPanelConstraints.weighty = 1.0;
        mainPanelConstraints.fill = GridBagConstraints.BOTH;
        mainPanelLayout.setConstraints(bindingPanel, mainPanelConstraints);

        // gridwidth 2 carries over from the binding panel; weighty 0 keeps the button row at its
        // preferred height while the rows above absorb resizing.
        mainPanelConstraints.gridy = 2;
        mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        mainPanelConstraints.weighty = 0.0;
        mainPanelLayout.setConstraints(buttonPanel, mainPanelConstraints);

        // Components are added after their constraints are registered, so each takes its stored
        // position.
        mainPanel.add(selectPanel);
        mainPanel.add(wrapperConfigPanel);
        mainPanel.add(bindingPanel);
        mainPanel.add(buttonPanel);

        // The outer layout makes mainPanel fill the whole editor.
        setLayout(new GridBagLayout());
        // Single cell at (0,0) with full weight in both directions and zero insets.
        GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0);
        add(mainPanel, gc);

        // Sets the smallest size the editor reports.
        setMinimumSize(new Dimension(400, 366));
    }

    /**
     * Method closeEditor
     * 
     * @see com.solralia.gui.EditorPanel#closeEditor()
     * @return boolean
     */
    @Override
    public boolean closeEditor() {
        // Always reports success; there is no unsaved-changes check before exit.
        boolean b = true;
        exit();
        return b;
    }

    /**
     * This builds the select panel with data filter specific info
     */
    private JPanel buildSelectPanel() {
        // Labels start with placeholder text that setElement replaces.
        JPanel panel = new JPanel(new GridBagLayout());

        panel.setBorder(GUIToolkit.getPrefTitledBorder("Selected Data Filter"));

        // set component constraints
        UserGBConstraints gbc = new UserGBConstraints(panel);
        // The label fields are assigned inside the chain so setElement can update them later;
        // vertical struts put 4 pixels between the labels.
        gbc.xSpanRem().horizontalFilled().setWeight(1.0, 0.0)
                .add(filterLabel = GUIToolkit.getPrefLabel("Filter Name"))
                .add(Box.createVerticalStrut(4))
                .add(filterTypeLabel = GUIToolkit.getPrefLabel("Filter Type Name"))
                .add(Box.createVerticalStrut(4))
                .add(phaseLabel = GUIToolkit.getPrefLabel("Phase Name"))
                .add(Box.createVerticalStrut(4))
                .add(corrModelLabel = GUIToolkit.getPrefLabel("Correlation Model Name"))
                .resetFill().resetWeight().add(Box.createGlue());

        return panel;
    }

    /**
     * This builds the binding panel
     */
    private JPanel buildBindingPanel() {
        // Bound panel, unbound panel and property panel are laid out through UserGBConstraints in
        // the order given.
        JPanel panel = new JPanel(new GridBagLayout());

        UserGBConstraints gbc = new UserGBConstraints(panel);

        // The chain adds the bound panel, then the unbound panel, then the property panel.
        gbc.add(buildBoundPanel()).xSpanRem().add(buildUnboundPanel())
                .resetSpan().add(buildPropertyPanel());

        return panel;
    }

    private JPanel buildBoundPanel() {
        // Holds only the scrolled bound table.
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);

        panel
                .setBorder(GUIToolkit
                        .getPrefTitledBorder("Bound Parameter Signals"));

        // The table is built and stored in boundTable in the same expression.
        JScrollPane scrollPane = GUIToolkit
                .getPrefScrollPane(boundTable = buildBoundTable());
        gbc.add(scrollPane);

        // Stored so initialize can show or hide it.
        boundPanel = panel;

        return boundPanel;
    }

    /**
     * This builds a bindings table for parameters and signals.
     */
    private DefaultTable buildBoundTable() {

        // Column 0 holds read-only String parameter names; column 1 holds editable Signal values,
        // and initialize gives each row its own combo box editor.
        DefaultTable table = GUIToolkit.getPrefTable(new String[] {
                "Input Parameter", "Signal" }, new Class[] { String.class,
                Signal.class }, new boolean[] { false, true }, new Dimension(
                200, 100), false);
        // Column reordering is turned off because initialize and apply address the signal and
        // parameter columns by the fixed indices 1 and 0.
        table.getTableHeader().setReorderingAllowed(false);
        return table;
    }

    private JPanel buildUnboundPanel() {
        // Lays out the available list, the move buttons and the selected list side by side under
        // their labels.
        JPanel panel = new JPanel(new GridBagLayout());

        UserGBConstraints gbc = new UserGBConstraints(panel);

        panel.setBorder(GUIToolkit
                .getPrefTitledBorder("Unbound Parameter Signals"));

        // The first chain segment places the "Available Signals" and "Selected Signals" captions
        // over their lists; the second places the available list, the ">>"/"<<" buttons between
        // 4-pixel struts, and then the selected list.
        gbc.setWeight(0.0).setAnchor(GridBagConstraints.WEST).add(
                GUIToolkit.getPrefLabel("Available Signals")).resetAnchor().add(
                Box.createHorizontalStrut(4)).add(Box.createGlue()).add(
                Box.createHorizontalStrut(4)).xSpanRem().setAnchor(
                GridBagConstraints.WEST).add(
                GUIToolkit.getPrefLabel("Selected Signals")).resetAnchor()
                .resetWeight().resetSpan().add(buildAvailUnboundSigPanel())
                .setWeight(0.0).add(Box.createHorizontalStrut(4)).add(
                        buildUnboundButtons()).add(Box.createHorizontalStrut(4))
                .resetWeight().xSpanRem().add(buildUnboundSigPanel());

        // Stored so initialize can show or hide it.
        unboundPanel = panel;
        return unboundPanel;
    }

    /**
     * This builds the Available UnboundSig List portion of the Signal Binding
     * Panel
     */
    private JPanel buildAvailUnboundSigPanel() {
        // Creates the available list and its model and stores both in fields.
        JPanel panel = new JPanel(new GridBagLayout());

        UserGBConstraints gbc = new UserGBConstraints(panel);
        JScrollPane availScrollPane = GUIToolkit
                .getPrefScrollPane(availUnboundSigList = GUIToolkit
                        .getPrefList(
                                availUnboundSigListModel = new DefaultListModel(),
                                "Available signals"));
        // Fixes the preferred size of the scroll pane.
        availScrollPane.setPreferredSize(new Dimension(100, 70));
        gbc.add(availScrollPane);
        return panel;
    }

    /**
     * This builds the Selected UnboundSig List portion of the Signal Binding
     * Panel
     */
    private JPanel buildUnboundSigPanel() {
        // Creates the selected list and its model and stores both in fields.
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);

        JScrollPane unboundScrollPane = GUIToolkit
                .getPrefScrollPane(unboundSigList = GUIToolkit.getPrefList(
                        unboundSigListModel = new DefaultListModel(),
                        "Selected signals"));
        // Uses the same preferred size as the available list.
        unboundScrollPane.setPreferredSize(new Dimension(100, 70));
        gbc.add(unboundScrollPane);
        return panel;
    }

	/**
	 * This builds the buttons to move signals between the Available Signals
	 * and Selected Signals lists in the Signal Binding Panel
	 */
    private JPanel buildUnboundButtons() {
        // Both buttons report to actionHandler, which tells them apart by source.
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);

        // Vertical glue above and below the two buttons; a 4-pixel strut separates them.
        gbc.xSpanRem().add(Box.createVerticalGlue()).setWeight(0.0).add(
                addSigButton = GUIToolkit.getPrefButton(">>", "Add",
                        actionHandler)).add(Box.createVerticalStrut(4)).add(
                removeSigButton = GUIToolkit.getPrefButton("<<", "Remove",
                        actionHandler)).resetWeight().add(Box.createVerticalGlue());
        return panel;
    }

    private JPanel buildPropertyPanel() {
        // Builds the calibration-pass group and the properties group.
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);

        // Holds the two calibration radio buttons.
        JPanel passPanel = new JPanel(new GridBagLayout());
        UserGBConstraints pgbc = new UserGBConstraints(passPanel);

        passPanel.setBorder(GUIToolkit
                .getPrefTitledBorder("Calibration Passes"));
        pgbc.xSpanRem().setWeight(1.0, 0.0).add(
                onePassTrainButton
                        = GUIToolkit.getPrefRadioButton("One-pass Calibration",
                                "One-pass Calibration")).add(multiPassTrainButton
                        = GUIToolkit.getPrefRadioButton("Multi-pass Calibration",
                                "Multiple-pass Calibration"));

        // Exactly one of the two calibration buttons can be selected.
        trainButtonGroup = new ButtonGroup();
        trainButtonGroup.add(onePassTrainButton);
        trainButtonGroup.add(multiPassTrainButton);

        // Holds the enable check box.
        JPanel propPanel = new JPanel(new GridBagLayout());
        propPanel.setBorder(GUIToolkit.getPrefTitledBorder("Properties"));
        UserGBConstraints prgbc = new UserGBConstraints(propPanel);
        prgbc.xSpanRem().setWeight(1.0, 0.0).add(
                enabledCheckBox = GUIToolkit.getPrefCheckBox("Enable Data Filter",
                        "Enable data filter"));

        // The properties group, a 4-pixel strut and the apply list are stacked; vertical glue
        // takes the remaining height.
        gbc.xSpanRem().setWeight(1.0, 0.0).add(propPanel).add(
                Box.createVerticalStrut(4)).add(buildApplyPanel()).resetWeight().add(
                Box.createVerticalGlue());
        return panel;
    }

    /**
     * This builds the panel that lists other compatible data filters to apply
     * changes to.
     */
    private JPanel buildApplyPanel() {
        // Holds the apply list in a scroll pane.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(GUIToolkit
                .getPrefTitledBorder("Apply to Selected Compatible Data Filters"));
        UserGBConstraints gbc = new UserGBConstraints(panel);
        
        // Filled by initialize for each element.
        applyListModel = new DefaultListModel();
        applyList = GUIToolkit.getPrefList(applyListModel,
                        "Select compatible data filters to apply");
        // Sets the visible row count to ten.
        applyList.setVisibleRowCount(10);
        // Several compatible filters can be chosen at once; apply reads all selected values.
        applyList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The scroll pane gets a fixed preferred size.
		JScrollPane applyScrollPane = GUIToolkit.getPrefScrollPane(applyList);
        applyScrollPane.setPreferredSize(new Dimension(200, 100));
        gbc.add(applyScrollPane);
        return panel;
    }

	/**
	 * This builds the button panel
	 */
    private JPanel buildButtonPanel() {
        // Holds the apply, OK, cancel and help buttons in one row.
        JPanel panel = new JPanel();

        // Apply, OK and Cancel all report to actionHandler.
        applyButton = GUIToolkit.getPrefButton("Apply", "Apply changes",
                actionHandler);
        okButton = GUIToolkit
                .getPrefButton("OK", "Apply changes and close window",
                        actionHandler);
        cancelButton = GUIToolkit.getPrefButton("Cancel",
                "Close window without applying changes", actionHandler);
        // No action listener is passed; HTMLHelp attaches the help topic to the button.
        helpButton = GUIToolkit.getPrefButton("Help", "Open help window");
        HTMLHelp.enableHelpOnButton(helpButton, "Configuring Static Filters");

        GridBagLayout layout = new GridBagLayout();
        // Buttons sit in row 0 at columns 0 to 3; fill NONE keeps each at its natural size.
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

        return panel;
    }

	/**
	 * This creates and initializes GridBag Constraints for use in this class
	 */
    private GridBagConstraints createInitializedConstraints() {
        // Fresh constraints for cell (0,0) with single span, BOTH fill and full weight; callers
        // override fields as needed.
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
     * This replaces the configuration panel with the one created by the given
     * pluggable, or removes it if the pluggable has none
     */
    private void replaceConfigPanel(Pluggable pluggable) {

        // Ends up as either the filter's configuration panel or an error panel.
        JPanel pluggablePanel = null;
        try {
            // The result is stored in the field before the null check, so a null result also
            // clears configPanel.
            configPanel = pluggable.createConfigPanel();
            // No configuration panel: the wrapper leaves the layout and the select panel spreads
            // across both columns of row 0 with no vertical weight. The early return skips
            // building a new wrapper, though the finally block still validates.
            if (configPanel == null) {
                if (wrapperConfigPanel != null) {
                    mainPanel.remove(wrapperConfigPanel);
                    wrapperConfigPanel = null;

                    // Full row width with weighty 0 keeps the labels from stretching vertically.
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
            } else {
                // A wrapper removed for an earlier filter is restored, so the select panel goes
                // back to column 0 at half weight.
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
        } catch (Throwable t) {
            // Clearing the field keeps apply from calling getConfiguredElement or copying configs
            // when no usable panel exists.
            configPanel = null;
            JLabel errorLabel = GUIToolkit
                    .getPrefLabel("Error getting configuration panel!!!");
            errorLabel.setForeground(Color.red);
            errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
            pluggablePanel = new JPanel(new GridBagLayout());
            pluggablePanel.add(errorLabel);

            // The error panel still needs column 1, so the select panel returns to half width if
            // it had been widened.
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
            // Validation runs on every path, including the early return for a filter without a
            // configuration panel.
            validate();
        }
        // A new wrapper is built each time instead of reusing the old one.
        JPanel newWrapperConfigPanel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(newWrapperConfigPanel);

        // DefaultConfigPanel instances are placed directly; any other panel is wrapped in a scroll
        // pane.
        Component configPanelComp = pluggablePanel;
        if (!(pluggablePanel instanceof DefaultConfigPanel))
            configPanelComp = new JScrollPane(pluggablePanel);

        // Content and border are added only when the panel has children; the error panel always
        // has its label.
        if (pluggablePanel.getComponentCount() > 0) {
            gbc.xSpanRem().add(configPanelComp);
            newWrapperConfigPanel.setBorder(GUIToolkit
                    .getPrefTitledBorder("Configure Data Filter"));
        }

        // The wrapper takes column 1 of row 0 at full weight next to the select panel.
        mainPanelConstraints.fill = GridBagConstraints.BOTH;
        mainPanelConstraints.gridx = 1;
        mainPanelConstraints.gridy = 0;
        mainPanelConstraints.gridwidth = 1;
        mainPanelConstraints.gridheight = 1;
        mainPanelConstraints.weightx = 1.0;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(newWrapperConfigPanel,
                mainPanelConstraints);

        // The old wrapper is removed first so only one component occupies that cell.
        if (wrapperConfigPanel != null)
            mainPanel.remove(wrapperConfigPanel);

        mainPanel.add(newWrapperConfigPanel);

        // The field is updated so the next call can remove this wrapper.
        wrapperConfigPanel = newWrapperConfigPanel;

        // Repaint and validate make the swapped panel appear.
        wrapperConfigPanel.repaint();
        validate();
    }

    /**
     * This allows the creator of a new data filter set the new filter manager
     * for use by this editor panel.
     */
    public void setNewFilterManager(DataFilterManager<E> newFilterManager) {
        // When set, setElement and initialize find the correlation model and phase through this
        // manager rather than the element, and apply adds the new filters to it.
        this.newFilterManager = newFilterManager;
    }

    /**
     * This gets the filter manager held for a newly created data filter. It is
     * reset to null once the changes have been applied.
     */
    public DataFilterManager<E> getNewDataFilterManager() {
        // It stays set until a successful apply; apply sets it to null once the filters have been
        // added.
        return newFilterManager;
    }

    /**
     * This allows the creator to set the other new filters being created
     * together with the edited one.
     */
    public void setNewOtherFilters(ArrayList<E> newFilters) {
        // Read by initialize, which lists and preselects them all, and by apply, which adds each
        // to the new filter manager.
        this.newOtherFilters = newFilters;
    }

	/**
	 * This sets the edited data filter and fills the panel fields from it
	 */
    @Override
    @SuppressWarnings("unchecked")
    public void setElement(E dFilter) throws Exception {

        // A null filter is rejected with a FixableException whose fix list suggests two checks,
        // before any state changes.
        if (dFilter == null) {
            ArrayList<String> fixes = new ArrayList<String>();
            fixes.add("First check if the data filter plugin is available");
            fixes
                    .add("Next contact tech support to check if the data filter plugin is corrrupted");
            fixes.trimToSize();
            throw new FixableException("Data filter is invalid.",
                    this, fixes);
        }

        // The base class stores the element first so getElement returns the new filter in the
        // calls below.
        super.setElement(dFilter);
        // Parent lookup starts from the new filter manager when one is held, otherwise from the
        // filter itself.
        CorrelationModel corrModel = UserToolkit.getParent(
                CorrelationModel.class,
                (newFilterManager != null) ? newFilterManager : getElement());
        Phase phase = UserToolkit.getParent(Phase.class,
                (newFilterManager != null) ? newFilterManager : getElement());

        // Replaces the placeholder label text with the filter's actual details.
        filterLabel.setText("Name : " + ((DataFilter) getElement()).getName());
        filterTypeLabel.setText("Type : "
                + UserToolkit.getClassName(getElement()));
        corrModelLabel.setText("Correlation Model : " + corrModel.getName());
        phaseLabel.setText("Phase : " + phase.getName());

        // Fills every remaining control from the filter.
        initialize();
    }

    /**
     * This fills the configuration, property and signal binding fields from
     * the current data filter
     */
    @SuppressWarnings("unchecked")
    private void initialize() {

        // Every control is rebuilt from this filter, so a second setElement call replaces all
        // earlier state.
        E dFilter = getElement();

        // The filter also serves as the Pluggable that supplies the configuration panel.
        replaceConfigPanel(dFilter);

        // disable buttons for non-trainable data filters
        if (!(dFilter instanceof Calibration)) {
            // Filters that are not Calibration cannot choose a calibration method.
            onePassTrainButton.setEnabled(false);
            multiPassTrainButton.setEnabled(false);
        } else {
            // One-pass is available to every calibration filter; multi-pass only to
            // MultipassCalibration.
            onePassTrainButton.setEnabled(true);
            multiPassTrainButton
                    .setEnabled(dFilter instanceof MultipassCalibration);

            // One-pass is the default; selecting the multi-pass button in the shared group
            // deselects it when the preferred method is MULTIPASS.
            onePassTrainButton.setSelected(true);
            if (dFilter instanceof MultipassCalibration) {
                MultipassCalibration multipassTrainable = (MultipassCalibration) dFilter;
                multiPassTrainButton
                        .setSelected(multipassTrainable
                                .getPreferredCalibrationMethod() ==
                                        MultipassCalibration.CalibrationMethod.MULTIPASS);
            }
        }

        // The check box shows the filter's current enabled state.
        enabledCheckBox.setSelected(dFilter.isEnabled());

        // List the compatible data filters to this current data filter
        applyListModel.removeAllElements();
        // Editing an existing filter offers only siblings under the same parent manager whose
        // class is exactly the same, leaving out the filter itself. For example, among siblings A,
        // B and C of one class and D of another, editing A lists B and C.
        if (newFilterManager == null) {
            // An existing filter's parent is cast to a DataFilterManager to read its siblings.
            DataFilterManager<?> dFilterMngr = (DataFilterManager<?>) dFilter.getParent();
            for (Object dFilterObj : dFilterMngr.getElements()) {
                DataFilter dFilterTmp = (DataFilter) dFilterObj;
                if (dFilterTmp != dFilter && 
                        dFilterTmp.getClass() == dFilter.getClass()) // compatibility is judged by identical class only
                    applyListModel.addElement(dFilterTmp);
            }
            applyList.setEnabled(true);
        } else {
            // A new filter set lists every new other filter, selects them all, and disables the
            // list, so apply always applies the changes to every filter created with it. With
            // three new others the selection interval is 0 to 2.
            for (E newOtherFilter : newOtherFilters)
                applyListModel.addElement(newOtherFilter);
            applyList.setSelectionInterval(0, applyListModel.size() - 1);
            applyList.setEnabled(false);
        }

        // Observed signals come from the correlation model; predicted and residual signals come
        // from the phase's prediction model manager.
        CorrelationModel corrModel = UserToolkit.getParent(
                CorrelationModel.class,
                (newFilterManager != null) ? newFilterManager : getElement());
        ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
        Phase phase = UserToolkit.getParent(Phase.class,
                (newFilterManager != null) ? newFilterManager : getElement());
        PredictedSignalManager predSigMngr =
	            phase.getPredModelManager().getPredSignalManager();
        ResidualSignalManager resSigMngr =
	            phase.getPredModelManager().getResSignalManager();

        // Handle unbound parameter panel
        ArrayList<Signal> availUnboundSigs = null;
        ArrayList<Signal> unboundSigs = null;
        UnboundParamDataFilter unboundDFilter = null;
        HybridParamDataFilter hybridDFilter = null;
        // Both panels are first shown and then hidden by type: unbound filters hide the bound
        // panel, filters that are neither unbound nor hybrid hide the unbound panel, and hybrid
        // filters keep both.
        unboundPanel.setVisible(true);
        boundPanel.setVisible(true);
        if (dFilter instanceof UnboundParamDataFilter) {
            boundPanel.setVisible(false);
            unboundDFilter = (UnboundParamDataFilter) dFilter;
            availUnboundSigs = new ArrayList<Signal>();
            // Every filter offers observed signals; dynamic filters also offer predicted and
            // residual signals.
            availUnboundSigs.addAll(obsSigMngr.getElements());
            if (dFilter instanceof DynamicDataFilter) {
                availUnboundSigs.addAll(predSigMngr.getElements());
                availUnboundSigs.addAll(resSigMngr.getElements());
            }
            // The filter's current inputs make up the selected list.
            unboundSigs = ((DataFilter) unboundDFilter).getInputSignals();
        } else if (dFilter instanceof HybridParamDataFilter) {
            // Hybrid filters build the same candidate pool but read only their unbound inputs for
            // the selected list.
            hybridDFilter = (HybridParamDataFilter) dFilter;
            availUnboundSigs = new ArrayList<Signal>();
            availUnboundSigs.addAll(obsSigMngr.getElements());
            if (dFilter instanceof DynamicDataFilter) {
                availUnboundSigs.addAll(predSigMngr.getElements());
                availUnboundSigs.addAll(resSigMngr.getElements());
            }
            unboundSigs = hybridDFilter.getUnboundInputSignals();
        } else {
            unboundPanel.setVisible(false);
        }
        // Each selected signal is taken out of the candidate pool so it shows in only one list.
        // ArrayList.remove takes out only the first equal element.
        unboundSigListModel.removeAllElements();
        if (unboundSigs != null) {
            for (Signal unboundSig : unboundSigs) {
                if (availUnboundSigs != null) availUnboundSigs.remove(unboundSig);
                unboundSigListModel.addElement(unboundSig);
            }
        }
        availUnboundSigListModel.removeAllElements();
        if (availUnboundSigs != null) {
            // Candidates are sorted by their toString text.
            Collections.sort(availUnboundSigs, new Comparator<Signal>() {
                public int compare(Signal ds1, Signal ds2) {
                    return ds1.toString().compareTo(ds2.toString());
                }
            });
            for (Signal availSig : availUnboundSigs) {
                // Only candidates whose tag data type the filter accepts are listed; already
                // selected signals stay listed without this check.
                if ((unboundDFilter != null && 
                        unboundDFilter.isCompatibleInputType(
                                availSig.getTag().getDataType())) ||
                       (hybridDFilter != null && 
                               hybridDFilter.isCompatibleUnboundInputType(
                                       availSig.getTag().getDataType()))) 
                    availUnboundSigListModel.addElement(availSig);
            }
        }

        // Handle bound parameter panel
        boundTable.clearData();
        // Bound setup uses its own candidate pool, built the same way as the unbound one.
        ArrayList<Signal> availBoundSigs = null;
        ArrayList<Signal> boundSigs = null;
        ArrayList<String> boundParamNames = null;
        BoundParamDataFilter boundDFilter = null;
        // Plain bound filters take their parameter names and current inputs directly; hybrid
        // filters take the bound parts.
        if (dFilter instanceof BoundParamDataFilter) {
            boundDFilter = (BoundParamDataFilter) dFilter;
            availBoundSigs = new ArrayList<Signal>();
            availBoundSigs.addAll(obsSigMngr.getElements());
            if (dFilter instanceof DynamicDataFilter) {
                availBoundSigs.addAll(predSigMngr.getElements());
                availBoundSigs.addAll(resSigMngr.getElements());
            }
            boundSigs = ((DataFilter) boundDFilter).getInputSignals();
            boundParamNames = boundDFilter.getInputParamNames();
        } else if(dFilter instanceof HybridParamDataFilter) {
            availBoundSigs = new ArrayList<Signal>();
            availBoundSigs.addAll(obsSigMngr.getElements());
            if (dFilter instanceof DynamicDataFilter) {
                availBoundSigs.addAll(predSigMngr.getElements());
                availBoundSigs.addAll(resSigMngr.getElements());
            }
            if (hybridDFilter != null) {
                boundSigs = hybridDFilter.getBoundInputSignals();
                boundParamNames = hybridDFilter.getBoundInputParamNames();
            }
        }
        // When names and signals are both non-empty and of equal length, each row keeps its
        // current signal if that signal is among the compatible candidates, and is left empty
        // otherwise. For example, names [a, b] and signals [s1, s2] give rows (a, s1) and (b, s2)
        // when both are compatible.
        if (boundSigs != null && boundSigs.size() > 0 && 
                boundParamNames != null && boundParamNames.size() > 0 && 
                boundParamNames.size() == boundSigs.size()) {
            // The combo box array is rebuilt to match the row count.
            boundSigComboBoxes = new JComboBox[boundSigs.size()];
            for (int i = 0; i < boundSigs.size(); i++) {
                String paramName = boundParamNames.get(i);
                boundTable.setValueAt(paramName, i, 0);
                Signal boundSig = boundSigs.get(i);
                // Compatibility is checked per parameter name, so different rows can offer
                // different signals.
                ArrayList<Signal> compatibleSigs = new ArrayList<Signal>();
                if (availBoundSigs != null) {
                    for (Signal availSig : availBoundSigs) {
                        if ((boundDFilter != null && 
                                boundDFilter.isCompatibleInputType(
                                        availSig.getTag().getDataType(), 
                                        paramName)) ||
                                (hybridDFilter != null && 
                                        hybridDFilter.isCompatibleBoundInputType(
                                                availSig.getTag().getDataType(), 
                                                paramName))) 
                            compatibleSigs.add(availSig);
                    }
                }
                // Each row gets a combo box filled with its compatible signals sorted by toString,
                // which then becomes that row's column 1 editor.
                boundSigComboBoxes[i] = GUIToolkit.getPrefComboBox(false,
                        "Select signal for " + paramName);
                Collections.sort(compatibleSigs,
                        new ToStringComparator());
                GUIToolkit.refillComboBox(boundSigComboBoxes[i],
                        compatibleSigs);
                boundTable.setCellEditorAt(new DefaultCellEditor(
                        boundSigComboBoxes[i]), i, 1);
                // A current binding that is no longer compatible shows as an empty cell, which
                // apply later rejects.
                if (compatibleSigs.contains(boundSig))
                    boundTable.setValueAt(boundSig, i, 1);
                else boundTable.setValueAt(null, i, 1);
            }
        } else     				// Auto bind if parameter names or aliases and signal tag names match
	        if (boundParamNames != null) {
	            // Otherwise the rows are rebuilt from the names alone, and a signal is chosen
	            // automatically by matching the name.
	            boundSigComboBoxes = new JComboBox[boundParamNames.size()];
	            for (int i = 0; i < boundParamNames.size(); i++) {
	                String paramName = boundParamNames.get(i);
	                boundTable.setValueAt(paramName, i, 0);
	                ArrayList<Signal> compatibleSigs = new ArrayList<Signal>();
	                if (availBoundSigs != null) {
	                    for (Signal availSig : availBoundSigs) {
	                        if ((boundDFilter != null && 
	                                boundDFilter.isCompatibleInputType(
	                                        availSig.getTag().getDataType(), 
	                                        paramName)) ||
	                                (hybridDFilter != null && 
	                                        hybridDFilter.isCompatibleBoundInputType(
	                                                availSig.getTag().getDataType(), 
	                                                paramName))) 
	                            compatibleSigs.add(availSig);
	                    }
	                }
	                boundSigComboBoxes[i] = GUIToolkit.getPrefComboBox(false,
	                        "Select signal for " + paramName);
	                Collections.sort(compatibleSigs,
	                        new ToStringComparator());
	                GUIToolkit.refillComboBox(boundSigComboBoxes[i],
	                        compatibleSigs);
	                boundTable.setCellEditorAt(
	                        new DefaultCellEditor(
	                                boundSigComboBoxes[i]), i, 1);
	                // A compatible signal matches when its tag name equals the parameter name or
	                // its tag's alias manager holds an element under that name. The loop keeps
	                // going after a match, so the last match in sorted order wins.
	                for (Signal obsSig : compatibleSigs) {
	                    if (!obsSig.getTag().getName().equals(paramName) && 
	                            obsSig.getTag().getAliasManager().getElement(paramName) == null)
	                        continue;
	                    boundTable.setValueAt(obsSig, i, 1);
	                }
	            }
	        }
	        // The table is disabled only for a plain bound filter with exactly one parameter;
	        // hybrid filters and bound filters with zero or several parameters stay editable. For
	        // example, one parameter disables it and two leave it enabled.
	        boundTable.setEnabled(!(dFilter instanceof BoundParamDataFilter) || 
	                boundParamNames == null || boundParamNames.size() != 1);
	
	        // Repaints after the batch of model updates.
	        repaint();
    }

    /**
     * Method apply.
     * 
     * @return boolean
     */
    @SuppressWarnings("unchecked")
    private boolean apply() {
        // Returns true only when every step, including the project notification, succeeds; each
        // failure shows an error dialog and returns false.
        E dFilter = getElement();
        // Reset on every call so update notifies only the filters changed by this apply.
        otherFilters = new ArrayList<DataFilter>();

        // Resolve differences between this filter vs. tab data
        try {
            // The base class resolves its own edits first; if that fails, nothing below runs.
            elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(designWin, "Cannot update Data Filter",
                    e);
            return false;
        }

        // Continue more resolution
        try {
            // The enabled state is read once and used again for every selected filter.
            boolean enabled = enabledCheckBox.isSelected();
            dFilter.setEnabled(enabled);
            MultipassCalibration.CalibrationMethod trainingMethod = null;
            // trainingMethod stays null for filters that are not multi-pass, so selected filters
            // keep their own method in that case.
            if (dFilter instanceof Calibration &&
                    dFilter instanceof MultipassCalibration) {
                MultipassCalibration multipassTrainable = 
	                (MultipassCalibration) dFilter;
                trainingMethod =
	                multiPassTrainButton.isSelected() ?
	                        MultipassCalibration.CalibrationMethod.MULTIPASS :
	                            MultipassCalibration.CalibrationMethod.ONEPASS;
                multipassTrainable.setPreferredCalibrationMethod(trainingMethod);
            }

            // Assemble new unbound signals if any
            ArrayList<Signal> unboundSigs = null;
            // unboundSigs stays null when the selected list is empty; the per-type checks below
            // turn that into an error where signals are required.
            if (unboundSigListModel.getSize() > 0) {
                unboundSigs = new ArrayList<Signal>();
                for (int i = 0; i < unboundSigListModel.getSize(); i++) {
                    Signal unboundSig = (Signal) unboundSigListModel.get(i);
                    unboundSigs.add(unboundSig);
                }
            }

            // Assemble new bound signals if any
            ArrayList<Signal> boundSigs = null;
            // Every table row must hold a signal with a non-null name; the first empty row throws
            // a FixableException naming its parameter.
            if (boundTable.getRowCount() > 0) {
                boundSigs = new ArrayList<Signal>();
                for (int i = 0; i < boundTable.getRowCount(); i++) {
                    Signal boundSig = (Signal) boundTable.getValueAt(i, 1);
                    if (boundSig == null || boundSig.getName() == null) {
                        ArrayList<String> fixes = new ArrayList<String>();
                        fixes
                                .add("Please select a signal binding for the parameter");
                        fixes.trimToSize();
                        throw new FixableException(
                                "Invalid signal binding for parameter "
                                        + boundTable.getValueAt(i, 0), this,
                                fixes);
                    }
                    boundSigs.add(boundSig);
                }
            }

            // replace signals if needed
            UnboundParamDataFilter unboundDFilter = null;
            BoundParamDataFilter boundDFilter = null;
            HybridParamDataFilter hybridDFilter = null;
            // Unbound filters need at least one selected signal.
            if (dFilter instanceof UnboundParamDataFilter) {
                unboundDFilter = (UnboundParamDataFilter) dFilter;
                if (unboundSigs == null || unboundSigs.size() < 1) {
                    ArrayList<String> fixes = new ArrayList<String>();
                    fixes
                            .add("Please select atleast one signal from the 'Available Signals' list and add it to the 'Selected Signals' "
                                    + "list by using the '>>' button");
                    fixes.trimToSize();
                    throw new FixableException(
                            "No signal binding specified for the Data filter",
                            this, fixes);
                }
                unboundDFilter.setInputSignals(unboundSigs);
            } else if (dFilter instanceof BoundParamDataFilter) {
                boundDFilter = (BoundParamDataFilter) dFilter;
                ArrayList<String> inParamNames = boundDFilter.getInputParamNames();
                if ((inParamNames == null ? 0 : inParamNames.size()) != (boundSigs == null ? 0
                        : boundSigs.size())) {
                    ArrayList<String> fixes = new ArrayList<String>();
                    fixes.add("Please ensure that each of the "
                            + (inParamNames == null ? 0 : inParamNames.size())
                            + " is bound to a signal");
                    fixes.trimToSize();
                    throw new FixableException(
                            "Number of bound parameters doesn't equal number of bound signals",
                            this, fixes);
                }

                // An empty list is passed instead of null when there are no bound signals.
                boundDFilter.setInputSignals(boundSigs != null ? boundSigs : new ArrayList<Signal>());
            } else if (dFilter instanceof HybridParamDataFilter) {
                // Hybrid filters need at least one unbound signal and also pass the same count
                // check for their bound part.
                hybridDFilter = (HybridParamDataFilter) dFilter;
                if (unboundSigs == null || unboundSigs.size() < 1) {
                    ArrayList<String> fixes = new ArrayList<String>();
                    fixes
                            .add("Please select atleast one signal from the 'Available Signals' list and add it to the 'Selected Signals' "
                                    + "list by using the '>>' button");
                    fixes.trimToSize();
                    throw new FixableException(
                            "No signal binding specified for the Data filter",
                            this, fixes);
                }
                hybridDFilter.setUnboundInputSignals(unboundSigs);
                ArrayList<String> inParamNames = hybridDFilter.getBoundInputParamNames();
                if ((inParamNames == null ? 0 : inParamNames.size()) != (boundSigs == null ? 0
                        : boundSigs.size())) {
                    ArrayList<String> fixes = new ArrayList<String>();
                    fixes.add("Please ensure that each of the "
                            + (inParamNames == null ? 0 : inParamNames.size())
                            + " is bound to a signal");
                    fixes.trimToSize();
                    throw new FixableException(
                            "Number of bound parameters doesn't equal number of bound signals",
                            this, fixes);
                }

                hybridDFilter.setBoundInputSignals(boundSigs != null ? boundSigs : new ArrayList<Signal>());
            }

            // resolve configs and apply changes to other selected filters
            {
                // The return value is not used; the call is made before dFilter.getConfigs() is
                // read.
                if (configPanel != null)
                    configPanel.getConfiguredElement();
                // Configs are read from the edited filter once and reused for each selected
                // filter.
                ArrayList<Object> configs = dFilter.getConfigs();
                // Each selected compatible filter receives the enabled state, the calibration
                // method if one was set, the signal lists for its type, and the configs.
                Object[] selVals = applyList.getSelectedValues();
                for (int i = 0; i < selVals.length; i++) {
                    DataFilter otherFilter = (DataFilter) selVals[i];
                    otherFilter.setEnabled(enabled);
                    // The cast relies on the selected filter accepting multi-pass settings like
                    // the edited one; filters listed from the parent manager share its exact
                    // class.
                    if (trainingMethod != null)
                        ((MultipassCalibration) otherFilter)
                                .setPreferredCalibrationMethod(trainingMethod);
                    // Unbound targets get the selected list, or an empty list when none was
                    // chosen.
                    if (otherFilter instanceof UnboundParamDataFilter) {
                        unboundDFilter = (UnboundParamDataFilter) otherFilter;
                        unboundDFilter.setInputSignals(
                                unboundSigs != null ? unboundSigs : new ArrayList<Signal>());
                    } else if (otherFilter instanceof BoundParamDataFilter) {
                        boundDFilter = (BoundParamDataFilter) otherFilter;
                        ArrayList<String> inParamNames = boundDFilter
                                .getInputParamNames();
                        // single-parameter filters keep their own binding
                        if (inParamNames == null || inParamNames.size() != 1) {
                            // Multi-parameter targets must match the edited filter's bound signal
                            // count.
                            if ((inParamNames == null ? 0 : inParamNames.size()) != (boundSigs == null ? 0
                                    : boundSigs.size())) {
                                ArrayList<String> fixes = new ArrayList<String>();
                                fixes
                                        .add("Please ensure that each of the "
                                                + (inParamNames == null ? 0
                                                        : inParamNames.size())
                                                + " is bound to a signal");
                                fixes.trimToSize();
                                throw new FixableException(
                                        "Number of bound parameters doesn't equal number of bound signals",
                                        this, fixes);
                            }

                            boundDFilter.setInputSignals(
                                    boundSigs != null ? boundSigs : new ArrayList<Signal>());
                        }
                    } else if (otherFilter instanceof HybridParamDataFilter) {
                        // Hybrid targets get both parts and pass the same count check.
                        hybridDFilter = (HybridParamDataFilter) otherFilter;
                        hybridDFilter.setUnboundInputSignals(
                                unboundSigs != null ? unboundSigs : new ArrayList<Signal>());
                        ArrayList<String> inParamNames = hybridDFilter.getBoundInputParamNames();
                        if ((inParamNames == null ? 0 : inParamNames.size()) != (boundSigs == null ? 0
                                : boundSigs.size())) {
                            ArrayList<String> fixes = new ArrayList<String>();
                            fixes
                                    .add("Please ensure that each of the "
                                            + (inParamNames == null ? 0
                                                    : inParamNames.size())
                                            + " is bound to a signal");
                            fixes.trimToSize();
                            throw new FixableException(
                                    "Number of bound parameters doesn't equal number of bound signals",
                                    this, fixes);
                        }

                        hybridDFilter.setBoundInputSignals(
                                boundSigs != null ? boundSigs : new ArrayList<Signal>());
                    }
                    // The same signal lists, and with a config panel the same configs list, are
                    // passed to the edited filter and to every selected filter.
                    if (configPanel != null)
                        otherFilter.setConfigs(configs);
                    // Collected so update can notify the project about each one.
                    otherFilters.add(otherFilter);
                }
            }

            // add the held new data filters to the new filter manager
            if (newFilterManager != null) {
                // The edited filter and every new other filter join the held manager, and the
                // design window updates each one's project file directory.
                newFilterManager.addElement(dFilter);
                designWin.updateProjectFileDir(dFilter);
                for (E newOtherFilter : newOtherFilters) {
                    newFilterManager.addElement(newOtherFilter);
                    designWin.updateProjectFileDir(newOtherFilter);
                }
                // A local copy keeps the manager reference for the notification below after the
                // field is cleared.
                DataFilterManager<E> filterManager = newFilterManager;
                newFilterManager = null; // reset just in case re-use is attempted
                RunPHM.runphm.projectChanged(filterManager);
            }

            // notify the project of the changed filters
            return update();
        } catch (Throwable lastThrowable) {
            // Any failure after elementChanged, including every FixableException thrown above,
            // ends here with a dialog.
            ErrorDialog.showErrorDialog(this, "Unable to apply changes",
                    lastThrowable);
            return false;
        }

    }

    /**
     * Method update.
     * 
     * @return boolean
     */
    private boolean update() {
        // The edited filter is notified first, then each filter collected in otherFilters during
        // apply.
        try {
            RunPHM.runphm.projectChanged(getElement());
            for (DataFilter otherFilter : otherFilters)
                RunPHM.runphm.projectChanged(otherFilter);
            return true;
        } catch (Throwable tt) {
            // The first failure stops any remaining notifications.
            ErrorDialog.showErrorDialog(designWin, "Updating Error", tt);
            return false;
        }
    }

    /**
     * Method exit.
     */
    public void exit() {
        // Delegates closing to the base editor.
        super.exitEditor();
    }

    /**
     * This is the class for all GUI actions in this editor panel.
     */
    class ActionHandler extends WindowAdapter implements ActionListener {

        /**
         * Method windowClosing.
         * 
         * @param event
         *            WindowEvent
         * @see java.awt.event.WindowListener#windowClosing(WindowEvent)
         */
        @Override
        public void windowClosing(WindowEvent event) {
            // Closing the window exits the editor the same way as Cancel, with no apply.
            exit();
        }

        /**
         * Method actionPerformed.
         * 
         * @param event
         *            ActionEvent
         * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent event) {
            // Buttons are told apart by identity against the stored fields; the help button has no
            // branch here.
            Object source = event.getSource();
            if (source == applyButton) {
                apply();
            } else if (source == okButton) {
                // The editor stays open when apply fails, so the user can correct the inputs shown
                // in the error dialog.
                if (apply())
                    exit();
            } else if (source == cancelButton) {
                exit();
            } else if (source == addSigButton) {
                addUnboundSignal();
            } else if (source == removeSigButton) {
                removeUnboundSignal();
            }
        }

        private void addUnboundSignal() {
            // Every selected value moves together; moved signals go to the end of the selected
            // list in selection order.
            Object[] selectedValues = availUnboundSigList.getSelectedValues();
            for (int i = 0; i < selectedValues.length; i++) {
                availUnboundSigListModel.removeElement(selectedValues[i]);
                unboundSigListModel.addElement(selectedValues[i]);
            }
            // Both selections are cleared so stale indices do not carry over after the lists
            // change.
            availUnboundSigList.clearSelection();
            unboundSigList.clearSelection();
        }

        private void removeUnboundSignal() {
            // Returned signals go to the end of the available list and are not sorted again until
            // the next initialize.
            Object[] selectedValues = unboundSigList.getSelectedValues();
            for (int i = 0; i < selectedValues.length; i++) {
                unboundSigListModel.removeElement(selectedValues[i]);
                availUnboundSigListModel.addElement(selectedValues[i]);
            }
            // Both selections are cleared after the move, as in addUnboundSignal.
            availUnboundSigList.clearSelection();
            unboundSigList.clearSelection();
        }
    }
}
