/*
 * Edits one offline data reader: the reader supplies its own configuration area, one table binds
 * its data streams to observed tags, and another holds the start and stop time used. setElement
 * calls initialize, which starts a worker that reads the time ranges; that worker's done() starts
 * a second one that lists the streams and fills the binding table and the combo boxes of unused
 * streams and tags. A table listener keeps those combo boxes in step with user edits, and apply
 * validates rows and times, creates new tags, stores bindings and notifies the project. A shared
 * EventFlagger makes listeners ignore the code's own table writes.
 */
package com.solralia.gui;

import com.solralia.core.Alias;
import com.solralia.core.ConfigPanel;
import com.solralia.core.DefaultConfigPanel;
import com.solralia.core.DefaultTable;
import com.solralia.core.EncodingFormatter;
import com.solralia.core.FixableException;
import com.solralia.core.GMTTranslator;
import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedTag;
import com.solralia.core.Pluggable;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.daccess.ReaderException;
import com.solralia.gui.utils.EventFlagger;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.StreamBinding;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.project.model.ProjectSettings;
import com.solralia.utils.NamableComparator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public final class OfflineDataReaderEditorPanel extends EditorPanel<OfflineDataReader> implements ProjectAccessingListener {

    private static final Logger log = Logger.getLogger(OfflineDataReaderEditorPanel.class.getName());
    /**
     * Formats and parses the values in the time table and the range messages of apply.
     * updateTimeTableTimeFormatter replaces it using the project's date format name and falls back
     * to a number formatter. It is null when neither can be created.
     */
    private EncodingFormatter tFormatter = null;
    /**
     * applied decides whether setElement rethrows load errors; it becomes true on the first apply
     * and whenever no new reader data set is pending. trainingDSet is true only when the project
     * is calibrated and the edited data set is one of its static training sets; it gates the
     * calibration warnings.
     */
    private boolean applied, trainingDSet, calibrated;
    private JPanel mainPanel, selectPanel, wrapperConfigPanel, bindingPanel, buttonPanel;
    /**
     * Configuration panel returned by the reader's createConfigPanel; configureReader asks it for
     * the configured element.
     */
    private ConfigPanel<?> configPanel;
    private JLabel readerLabel, readerTypeLabel, dataSetLabel, startTimeLabel, stopTimeLabel;
    /**
     * Column editors of the stream table. Each holds only the streams or tags not placed in any
     * row, so a value can be picked for one row at a time.
     */
    private JComboBox streamCB, tagCB;
    private DefaultTable streamTable, timeTable;
    /**
     * Vertical bar of the stream table's scroll pane. The adjustment handler pushes it to its
     * maximum after an edit near the bottom of the table.
     */
    private JScrollBar vertStreamScrollBar;
    private JButton applyButton, okButton, cancelButton, helpButton, configButton;
    private GridBagConstraints mainPanelConstraints;
    private GridBagLayout mainPanelLayout;
    private final DesignWindow designWin;
    /**
     * Title of the stream area. It shows a loading message while the workers run and is restored
     * when the stream worker finishes.
     */
    TitledBorder dataStreamsBorder;
    JPanel streamPanel;
    /**
     * Switches listener handling off and on. Handlers check it for each event source and return
     * while events are off.
     */
    private final EventFlagger eventFlagger;
    private final ActionHandler actionHandler;
    private final TableModelHandler tableModelHandler;
    /**
     * Bounds of the reader's own current time range, as last read in the background. They are null
     * when unknown, and then apply accepts entered times without a range check.
     */
    private Long initialStartTime, initialStopTime;
    /**
     * Data set that a reader not yet attached will be added to on apply. While set, it takes the
     * place of the reader's parent for loading, applying and filtering changes; apply clears it
     * once the reader is added.
     */
    private OfflineDataSet newReaderDataSet;

    /**
     * Creates the new OfflineDataReaderEditorPanel.
     * @param designWinIn The DesignWindow.
     */
    public OfflineDataReaderEditorPanel(DesignWindow designWinIn) {
        // Builds all panels with events disabled and lays them out in a grid: selection labels top
        // left, reader configuration top right, the binding and time tables below across both
        // columns, and the buttons in the bottom row. The panel starts hidden and shows no reader
        // until setElement is called.
        super(designWinIn);
        applied = false;
        trainingDSet = false;
        calibrated = false;
        setVisible(false);
        designWin = designWinIn;

        mainPanel = new JPanel();

        eventFlagger = new EventFlagger(this);

        actionHandler = new ActionHandler();
        tableModelHandler = new TableModelHandler();
        
        try {
            // The tables receive listeners while they are built; keeping events off until the
            // finally block stops construction from being handled as user edits.
            eventFlagger.disableEvents();
            
            selectPanel = buildSelectPanel();

            wrapperConfigPanel = new JPanel();

            bindingPanel = buildBindingPanel();
            buttonPanel = buildButtonPanel();

            mainPanelLayout = new GridBagLayout();
            mainPanel.setLayout(mainPanelLayout);
            mainPanelConstraints = createInitializedConstraints();
            mainPanelConstraints.insets = GUIToolkit.PREF_INSETS;

            mainPanelConstraints.fill = GridBagConstraints.BOTH;
            // The label column gets no extra width here, so horizontal growth goes to the
            // configuration area. replaceConfigPanel later rewrites these constraints when the
            // reader has no configuration panel.
            mainPanelConstraints.weightx = 0.0;
            mainPanelConstraints.weighty = 1.0;
            mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);

            mainPanelConstraints.weightx = 1.0;
            mainPanelConstraints.gridx = 1;
            mainPanelConstraints.weighty = 1.0;
            mainPanelLayout.setConstraints(wrapperConfigPanel, mainPanelConstraints);

            mainPanelConstraints.fill = GridBagConstraints.BOTH;
            mainPanelConstraints.gridx = 0;
            mainPanelConstraints.gridy = GridBagConstraints.RELATIVE;
            // Spanning both columns puts the binding panel under the label and configuration pair,
            // and RELATIVE places it after the last row added.
            mainPanelConstraints.gridwidth = 2;
            mainPanelConstraints.weightx = 1.0;
            mainPanelConstraints.weighty = 1.0;
            mainPanelLayout.setConstraints(bindingPanel, mainPanelConstraints);

            mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
            // Fixed row 2 with zero vertical weight keeps the buttons at their preferred height,
            // so the rows above absorb any resizing.
            mainPanelConstraints.gridy = 2;
            mainPanelConstraints.weighty = 0.0;
            mainPanelLayout.setConstraints(buttonPanel, mainPanelConstraints);

            mainPanel.add(selectPanel);
            mainPanel.add(wrapperConfigPanel);
            mainPanel.add(bindingPanel);
            mainPanel.add(buttonPanel);

            setLayout(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);

            add(mainPanel, gc);
            setMinimumSize(new Dimension(435, 363));
        } finally {
            eventFlagger.enableEvents();
        }
    }

    /**
     * Always closes the editor without applying changes or notifying the project, then reports
     * true.
     */
    @Override
    public boolean closeEditor() {
        boolean b = true;
        exit(false);
        return b;
    }

    /**
     * The label texts are placeholders. setElement writes the name, type and data set, and the
     * time range worker writes the reader start and stop lines.
     */
    private JPanel buildSelectPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(GUIToolkit.getPrefTitledBorder("Selected Reader"));

        UserGBConstraints gbc = new UserGBConstraints(panel);

        // Each label spans the remaining columns and fills horizontally, with 4 pixel struts
        // between labels. The trailing glue is added after fill and weight are reset and takes the
        // leftover height, so the labels stay at the top.
        gbc.xSpanRem().horizontalFilled().setWeight(1.0, 0.0).add(readerLabel = GUIToolkit.getPrefLabel("Reader Name")).add(Box.createVerticalStrut(4)).
            add(readerTypeLabel = GUIToolkit.getPrefLabel("Reader Type Name")).add(Box.createVerticalStrut(4)).
            add(dataSetLabel = GUIToolkit.getPrefLabel("Data Set Name")).add(Box.createVerticalStrut(4)).
            add(startTimeLabel = GUIToolkit.getPrefLabel("Reader Start Time: ")).add(Box.createVerticalStrut(4)).
            add(stopTimeLabel = GUIToolkit.getPrefLabel("Reader Stop Time: ")).resetFill().resetWeight().add(Box.createGlue());

        return panel;
    }

    /**
     * Places two titled areas side by side, the stream table and the time range table, each in its
     * own scroll pane.
     */
    private JPanel buildBindingPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(panel);

        streamPanel = new JPanel(new GridBagLayout());
        UserGBConstraints streamGBC = new UserGBConstraints(streamPanel);
        streamPanel.setBorder(dataStreamsBorder = GUIToolkit.getPrefTitledBorder("Data Streams"));
        JScrollPane streamScrollPane = GUIToolkit.getPrefScrollPane(streamTable = buildStreamTable());
        vertStreamScrollBar = streamScrollPane.getVerticalScrollBar();
        // Lets the table handler keep the view scrolled to the bottom after an edit to the row
        // above the trailing empty row.
        vertStreamScrollBar.addAdjustmentListener(tableModelHandler);
        streamGBC.add(streamScrollPane);

        gbc.add(streamPanel);
        JPanel timePanel = new JPanel(new GridBagLayout());
        UserGBConstraints timeGBC = new UserGBConstraints(timePanel);
        timePanel.setBorder(GUIToolkit.getPrefTitledBorder("Time Range Used"));
        JScrollPane timeScrollPane = GUIToolkit.getPrefScrollPane(timeTable = buildTimeTable());
        timeGBC.add(timeScrollPane);
        gbc.add(timePanel);

        return panel;
    }

    /**
     * Both columns are edited through combo boxes. Column 0 holds a DataStream; column 1 holds an
     * ObservedTag or, while a new tag is being named, a plain string.
     */
    private DefaultTable buildStreamTable() {
        DefaultTable table = GUIToolkit.getPrefTable(new String[]{"Stream", "Tag"},
            new Class[]{DataStream.class, ObservedTag.class}, new boolean[]{true, true}, new Dimension(200, 100), false);

        table.setColumnComboBox(0, streamCB = GUIToolkit.getPrefComboBox(true, "Stream"));
        streamCB.addItemListener(new DataStreamToolTip(streamCB));
        table.setColumnComboBox(1, tagCB = GUIToolkit.getPrefComboBox(true, "Tag"));
        tagCB.addItemListener(new DataStreamToolTip(tagCB));
        // The handlers and apply read columns by index, 0 for the stream and 1 for the tag, so
        // moving columns is turned off.
        table.getTableHeader().setReorderingAllowed(false);
        table.getModel().addTableModelListener(tableModelHandler);
        return table;
    }

    /**
     * Only the value column is editable. The name column holds the fixed Start Time and Stop Time
     * labels written by the time range worker.
     */
    private DefaultTable buildTimeTable() {
        DefaultTable table = GUIToolkit.getPrefTable(new String[]{"Name", "Value"},
            new Class[]{String.class, Object.class}, new boolean[]{false, true}, new Dimension(300, 100), false);
        table.getTableHeader().setReorderingAllowed(false);
        table.getModel().addTableModelListener(tableModelHandler);

        // No project format is known at construction, so a number formatter is tried. If it cannot
        // be created, only a debug message is logged, and the column gets a null formatter until
        // updateTimeTableTimeFormatter runs.
        if (tFormatter == null) {
            try {
                tFormatter = EncodingFormatter.newInstance("NUMBER");
            } catch (Exception ex) {
                if (log.isLoggable(Level.FINE)) log.fine("Number formatter not installed!!");
            }
        }

        table.getColumnModel().getColumn(1).setCellEditor(new EncodingFormatterCellEditor(tFormatter));
        table.getColumnModel().getColumn(1).setCellRenderer(new EncodedCellRenderer(tFormatter));

        return table;
    }

    /**
     * Apply, OK and Cancel report to the action handler. Help gets no listener here and is wired
     * to its help topic instead.
     */
    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel();

        applyButton = GUIToolkit.getPrefButton("Apply", "Apply changes", actionHandler);
        okButton = GUIToolkit.getPrefButton("OK", "Apply changes and close window", actionHandler);
        cancelButton = GUIToolkit.getPrefButton("Cancel", "Close window without applying changes", actionHandler);
        helpButton = GUIToolkit.getPrefButton("Help", "Open help window");
        HTMLHelp.enableHelpOnButton(helpButton, "Configuring Offline Data Sets");

        // set the gridbag constraints
        GridBagLayout layout = new GridBagLayout();
        // All four buttons share row 0, take columns 0 to 3 and do not fill, so they keep their
        // preferred sizes.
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
     * Returns constraints for a single cell at column 0, row 0, filling both ways with full
     * weights; callers then change only the fields that differ.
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
    }

    /**
     * Swaps the reader's configuration area for whatever the pluggable now supplies. With no
     * panel, the area is removed and the label panel stretches across both columns. With a panel,
     * or with a red error label when creating one throws, the label panel goes back into the left
     * column at half weight and a new wrapper takes the right cell. mainPanelConstraints is
     * shared, so each branch sets all its layout fields before use.
     */
    private void replaceConfigPanel(Pluggable pluggable) {
        JPanel pluggablePanel = null;

        try {
            configPanel = pluggable.createConfigPanel();
            if (configPanel == null) {
                if (wrapperConfigPanel != null) {
                    mainPanel.remove(wrapperConfigPanel);
                    // Null marks the area as gone; later calls test for this to know the label
                    // panel must be narrowed again.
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
                // The finally block still validates the layout before this return completes.
                return;
            }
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

            pluggablePanel = configPanel;
        } catch (Throwable t) {
            JLabel errorLabel = GUIToolkit.getPrefLabel(String.format("<html>Error getting configuration panel!!!<br/>%s</html>",
                    UserToolkit.getDetailedErrorMessage(t)));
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
        } finally {
            validate();
        }

        JPanel newWrapperConfigPanel = new JPanel(new GridBagLayout());
        UserGBConstraints gbc = new UserGBConstraints(newWrapperConfigPanel);

        Component configPanelComp = pluggablePanel;
        // A DefaultConfigPanel is placed directly; any other panel is wrapped in a scroll pane.
        if (!(pluggablePanel instanceof DefaultConfigPanel)) {
            configPanelComp = new JScrollPane(pluggablePanel);
        }
        // A panel with no children gets neither a border nor a Configure button, which leaves the
        // right cell blank.
        if (pluggablePanel.getComponentCount() > 0) {
            if (pluggablePanel instanceof ConfigPanel) {
                // A new button is created each time and stored in the field, so actionPerformed
                // matches only the button of the current panel.
                configButton = GUIToolkit.getPrefButton("Configure", "Configures and access the reader");
                // The configuration panel comes first, spanning the row, then a fixed 4 pixel
                // strut with no weight, then the button at its preferred size.
                gbc.xSpanRem().add(configPanelComp).setWeight(0.0).add(Box.createVerticalStrut(4)).
                        noneFilled().add(configButton);
                configButton.addActionListener(actionHandler);
            } else {
                gbc.xSpanRem().add(configPanelComp);
            }
            newWrapperConfigPanel.setBorder(GUIToolkit.getPrefTitledBorder("Configure Reader"));
        }

        mainPanelConstraints.fill = GridBagConstraints.BOTH;
        mainPanelConstraints.gridx = 1;
        mainPanelConstraints.gridy = 0;
        mainPanelConstraints.gridwidth = 1;
        mainPanelConstraints.gridheight = 1;
        mainPanelConstraints.weightx = 1.0;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(newWrapperConfigPanel, mainPanelConstraints);

        // The old wrapper is removed before the new one is added, so the right cell never holds
        // two panels.
        if (wrapperConfigPanel != null) {
            mainPanel.remove(wrapperConfigPanel);
        }
        mainPanel.add(newWrapperConfigPanel);
        wrapperConfigPanel = newWrapperConfigPanel;
        
        wrapperConfigPanel.repaint();

        validate();
    }

    /**
     * Notifies that a new project has been opened.
     * @param model The associated project.
     * @throws Exception If something goes wrong in the method.
     */
    @Override
    public void projectOpened(Project model) throws Exception {
    }

    /**
     * Notifies that a project has been closed.
     * @param model The associated project.
     * @throws Exception If something goes wrong in the method.
     */
    @Override
    public void projectClosed(Project model) throws Exception {
    }

    /**
     * Notifies that something in the model has changed.
     * @param source The source object of the change.
     * @throws Exception If something goes wrong in the method.
     */
    @Override
    public void projectChanged(Object source) throws Exception {
        // Each branch compares the ancestor of the changed object with the same kind of ancestor
        // of the edited reader, or of the pending data set while the reader is not attached. If
        // the edited side has no such ancestor, the editor closes without update; if the ancestors
        // differ, the change is ignored. A matching data set manager change needs nothing more,
        // while matching data set, reader or tag changes reload the editor through setElement.
        if(source instanceof OfflineDataSetManager) {
            OfflineDataSetManager sourceDataSetMngr = UserToolkit.getParent(OfflineDataSetManager.class, source);
            if (sourceDataSetMngr == null) return;

            if (newReaderDataSet == null) {
                OfflineDataSetManager dataSetMngr = UserToolkit.getParent(OfflineDataSetManager.class, getElement());
                if(dataSetMngr == null || dataSetMngr != sourceDataSetMngr) {
                    if (dataSetMngr == null) exit(false);
                    return;
                }
            } else {
                OfflineDataSetManager dataSetMngr = UserToolkit.getParent(OfflineDataSetManager.class, newReaderDataSet);
                if(dataSetMngr == null || dataSetMngr != sourceDataSetMngr) {
                    if (dataSetMngr == null) exit(false);
                    return;
                }
            }
        } else if (source instanceof OfflineDataSet || source instanceof OfflineDataReader) {
            OfflineDataSet sourceDataSet = UserToolkit.getParent(OfflineDataSet.class, source);
            if (sourceDataSet == null) return;

            if (newReaderDataSet == null) {
                OfflineDataSet dataSet = UserToolkit.getParent(OfflineDataSet.class, getElement());
                if(dataSet == null || dataSet != sourceDataSet) {
                    if (dataSet == null) exit(false);
                    return;
                }
            } else if (newReaderDataSet != sourceDataSet) return;

            setElement(getElement());
        } else if(source instanceof ObservedTagManager || source instanceof ObservedTag) {
            Project sourceModel = UserToolkit.getParent(Project.class, source);
            if (sourceModel == null) return;

            if (newReaderDataSet == null) {
                Project model = UserToolkit.getParent(Project.class, getElement());
                if(model == null || model != sourceModel) {
                    if (model == null) exit(false);
                    return;
                }
            } else {
                Project model = UserToolkit.getParent(Project.class, newReaderDataSet);
                if(model == null || model != sourceModel) {
                    if (model == null) exit(false);
                    return;
                }
            }

            setElement(getElement());
        } else if(source instanceof ProjectSettings) {
            // The formatter is rebuilt only when its class simple name differs, ignoring case,
            // from the project's date format name.
            if(tFormatter != null && tFormatter.getClass().getSimpleName().equalsIgnoreCase(((ProjectSettings) source).getGMTDateFormatName())) return;
            updateTimeTableTimeFormatter(true);
        }
    }

    /**
     * A pending data set marks a fresh reader, so applied becomes false and setElement drops load
     * failures until the first apply. Passing null marks the reader as attached.
     */
    public void setNewReaderDataSet(OfflineDataSet newReaderDataSetIn) {
        newReaderDataSet = newReaderDataSetIn;
        applied = newReaderDataSet == null;
    }

    /**
     * Loads the reader with events off. A null reader is refused with a FixableException that
     * lists two fixes; otherwise the element is stored, the three labels are filled and initialize
     * runs. Any failure, including that exception, is rethrown wrapped only when applied is true;
     * otherwise it is dropped and the panel keeps what was loaded so far.
     */
    @Override
    public void setElement(OfflineDataReader dReader) throws Exception {
        try {
            eventFlagger.disableEvents();

            OfflineDataSet dSet;
            if (dReader == null) {
                ArrayList<String> fixes = new ArrayList<>();
                fixes.add("First check if the data reader plugin is available");
                fixes.add("Next contact tech support to check if the data reader plugin is corrrupted");
                fixes.trimToSize();
                throw new FixableException("Data reader is invalid.", this, fixes);
            }

            super.setElement(dReader);

            // The pending data set takes precedence over the reader's parent, since a new reader
            // has no parent yet.
            dSet = newReaderDataSet != null ? newReaderDataSet : UserToolkit.getParent(OfflineDataSet.class, getElement());

            readerLabel.setText("Name : " + getElement().getName());
            readerTypeLabel.setText("Type : " + UserToolkit.getClassName(getElement()));
            dataSetLabel.setText("Data Set : " + dSet.getName());

            initialize();
        } catch (Throwable t) {
            if (applied) throw new Exception(t);
        } finally {
            eventFlagger.enableEvents();
        }
    }

    /**
     * Asks for a formatter named by the project's date format setting, then for the number
     * formatter, and leaves tFormatter null if both fail. It then installs a fresh editor and
     * renderer on the value column. Passing false skips the repaint, as initialize does because it
     * reloads the table right after.
     */
    void updateTimeTableTimeFormatter(boolean repaint) {
        tFormatter = null;
        try {
            tFormatter = EncodingFormatter.newInstance(designWin.getElement().getProjectSettings().getGMTDateFormatName());
        } catch (Throwable t) {
            try {
                tFormatter = EncodingFormatter.newInstance("NUMBER");
            } catch (Exception e) {}
        }
        timeTable.getColumnModel().getColumn(1).setCellEditor(new EncodingFormatterCellEditor(tFormatter));
        timeTable.getColumnModel().getColumn(1).setCellRenderer(new EncodedCellRenderer(tFormatter));
        if (repaint) timeTable.repaint();
    }

    ///Fills the stream table with coressponding streams and observed observedTags from dataReader
    private void initialize() throws Throwable {
        // Resets the editor for the current reader. It refreshes the formatter and configuration
        // area, ends cell editing, enables the time table only for data sets without an automatic
        // range, recomputes the training flags and empties both tables. If the reader verifies, it
        // starts the time range worker, which chains into the stream worker.
        try {
            eventFlagger.disableEvents();

            OfflineDataReader dReader = getElement();
            OfflineDataSet dSet = newReaderDataSet != null ? newReaderDataSet : UserToolkit.getParent(OfflineDataSet.class, dReader);

            updateTimeTableTimeFormatter(false);

            try {
                // Errors in the configuration area must not stop the load; replaceConfigPanel
                // already shows them inside the panel.
                replaceConfigPanel(dReader);
            } catch (Throwable e) {}

            GUIToolkit.stopCellEditing(timeTable);
            GUIToolkit.stopCellEditing(streamTable);

            // With an automatic time range the entered times are not used, so the table is greyed
            // out and locked.
            timeTable.setEnabled(!dSet.isAutoTimeRange());
            timeTable.setBackground(timeTable.isEnabled() ? Color.WHITE : Color.GRAY);

            // Reset first, so that an uncalibrated project always leaves it false.
            trainingDSet = false;
            calibrated = designWin.getElement().isCalibrated();
            if (calibrated) {
                ArrayList<OfflineDataSet> trainingDSets = designWin.getElement().getOfflineDataSetManager().getStaticTrainingDataSets();
                trainingDSet = trainingDSets.contains(dSet);
            }

            timeTable.clearData();
            streamTable.clearData();
            try {
                // An invalid reader leaves both tables empty and starts no worker, so no times or
                // streams appear until it is reconfigured.
                dReader.verify();
            } catch (Exception ex) {
                return;
            }

            // The stream worker's done resets the cursor at the end of the chain.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            dataStreamsBorder.setTitle("Loading data stream information...");

            AcquireReaderPropsThread t = new AcquireReaderPropsThread(dReader, dSet);
            // Registering lets exit cancel the worker by its type.
            RunPHM.runphm.getUIThreadReg().register(t);
            t.execute();
        } finally {
            eventFlagger.enableEvents();
        }
    }
    /********************************
     ** Reads the used and current time range of the OfflineDataReader
     ********************************
     */
    public class AcquireReaderPropsThread extends SwingWorker<Object[], String[]> {

        /**
         * Reader and data set are captured at start, so the chained stream worker queries the same
         * pair.
         */
        private final OfflineDataReader reader;
        private final OfflineDataSet dSet;

        public AcquireReaderPropsThread(OfflineDataReader r, OfflineDataSet d) {
            reader = r;
            dSet = d;
        }

        /**
         * Calls from  EventDispatch thread
         */
        @Override
        protected void done() {
            // Runs on the event thread after doInBackground; a cancelled worker returns at once.
            // The result has four slots: used start and stop for the table, then the reader's own
            // start and stop as label text. A slot holding a Throwable puts Unable to read on
            // screen and adds its message to the error list.
            if (isCancelled()) return;

            List<String> errors = new LinkedList<>();

            try {
                timeTable.clearData();
                // If get itself throws, the catch returns, but the finally block still re-enables
                // events and starts the stream worker.
                Object obj = get()[0];
                timeTable.setValueAt("Start Time", 0, 0);
                if (obj instanceof Throwable) {
                    errors.add(UserToolkit.getDetailedErrorMessage((Throwable) obj));
                    timeTable.setValueAt("Unable to read", 0, 1);
                } else {
                    timeTable.setValueAt(get()[0], 0, 1);
                }
                timeTable.setValueAt("Stop Time", 1, 0);
                obj = get()[1];
                if (obj instanceof Throwable) {
                    errors.add(UserToolkit.getDetailedErrorMessage((Throwable) obj));
                    timeTable.setValueAt("Unable to read", 1, 1);
                } else {
                    timeTable.setValueAt(get()[1], 1, 1);
                }
                obj = get()[2];
                if (obj instanceof Throwable) {
                    errors.add(UserToolkit.getDetailedErrorMessage((Throwable) obj));
                    startTimeLabel.setText("Reader Start Time : Unable to read");
                } else {
                    startTimeLabel.setText((String) get()[2]);
                }
                obj = get()[3];
                if (obj instanceof Throwable) {
                    errors.add(UserToolkit.getDetailedErrorMessage((Throwable) obj));
                    stopTimeLabel.setText("Reader Stop Time : Unable to read" );
                } else {
                    stopTimeLabel.setText((String) get()[3]);
                }

                // Duplicate messages are dropped using indexOf, so a reader that fails all four
                // calls with the same exception produces a single line in the dialog.
                if (!errors.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for(String estr: errors) {
                        if(sb.indexOf(estr) == -1) sb.append(estr).append("\n");
                    }
                    ErrorDialog.showErrorDialog(OfflineDataReaderEditorPanel.this, "Please re-configure the reader",sb.toString());
                }
            } catch (Exception e) {
                return;
            } finally {
                eventFlagger.enableEvents();
                RunPHM.runphm.getUIThreadReg().unregister(this);
                // Streams are queried even after a failed time read; the chain stops only when
                // this worker was cancelled.
                if (!isCancelled()) {
                    StreamQueryThread t = new StreamQueryThread(reader, dSet);
                    RunPHM.runphm.getUIThreadReg().register(t);
                    t.execute();
                }
            }
        }

        /**
         * Published chunks may arrive batched, so only the last one is shown. Here it is the
         * single placeholder row sent at the start of doInBackground.
         */
        @Override
        protected void process(List<String[]> times) {
            timeTable.setValueAt(times.get(times.size() - 1)[0], 0, 1);
            timeTable.setValueAt(times.get(times.size() - 1)[1], 1, 1);
            startTimeLabel.setText(times.get(times.size() - 1)[2].toString());
            stopTimeLabel.setText(times.get(times.size() - 1)[3].toString());
        }

        @Override
        protected Object[] doInBackground() {
            // Runs off the event thread. Events stay off from here until done re-enables them, so
            // the later writes into the time table are not handled as edits.
            RunPHM.runphm.getUIThreadReg().register(this);

            eventFlagger.disableEvents();
            // Placeholder shown until the real values arrive: both time cells show the formatter's
            // rendering of GMT instant 0, and the labels say Reading. The cast requires tFormatter
            // to also be a GMTTranslator.
            publish(new String[][] {{tFormatter.format(((GMTTranslator) tFormatter).fromGMT(0L)),
            tFormatter.format(((GMTTranslator) tFormatter).fromGMT(0L)),
            "Reader Start Time: " + "Reading...",
            "Reader Stop Time: " +"Reading..."}});

            Object[] times = new Object[4];

            // Long.MIN_VALUE marks a value not obtained. When a call throws, the variable keeps it
            // and the slot keeps the exception. For example, getUsedStartTime returning 1000
            // leaves times[0] as 1000L, while a throw leaves the exception in times[0].
            Long start = Long.MIN_VALUE;
            try {start = reader.getUsedStartTime();} catch (Exception se) {times[0] = se; }
            Long stop = Long.MIN_VALUE;
            try {stop = reader.getUsedStopTime();} catch (Exception se) {times[1] = se; }
            Long readerStart = Long.MIN_VALUE;
            try {readerStart = reader.getCurrStartTime();} catch (Exception se) {times[2] = se; }
            Long readerStop = Long.MIN_VALUE;
            try {readerStop = reader.getCurrStopTime();} catch (Exception se) {times[3] = se; }
            // The reader's own range is the initial range that apply() checks the entered times
            // against. Each load replaces both bounds, with null when a call threw or gave no value.
            initialStartTime = readerStart == null || readerStart == Long.MIN_VALUE ? null : readerStart;
            initialStopTime = readerStop == null || readerStop == Long.MIN_VALUE ? null : readerStop;

            // A null return becomes Unable to read. A value of Long.MIN_VALUE, from a throw or
            // returned by the reader, leaves the slot unchanged, so a returned Long.MIN_VALUE
            // gives a null slot.
            if (start == null) {
                times[0] = "Unable to read";
            } else if (start != Long.MIN_VALUE){
                times[0] = start;
            }
            if (stop == null) {
                times[1] = "Unable to read";
            } else if (stop != Long.MIN_VALUE){
                times[1] = stop;
            }
            if (readerStart == null) {
                times[2] = "Unable to read";
            } else if (readerStart != Long.MIN_VALUE){
                times[2] = "Reader Start Time: " + tFormatter.format(readerStart);
            }
            if (readerStop == null) {
                times[3] = "Unable to read";
            } else if (readerStop != Long.MIN_VALUE){
                times[3] = "Reader Stop Time: " + tFormatter.format(readerStop);
            }

            return times;
        }
    }

    /**
     * Commits the edits in a fixed order: push the element's change, verify the reader, end cell
     * editing, rebuild bindings from the stream rows, check and store the time range, ask for
     * calibration consent where needed, then attach or update and notify. Returns true only when
     * every step succeeds. Failures before the update step show a dialog, while a declined
     * confirmation returns false without one.
     */
    private boolean apply() {
        // From now on setElement rethrows load failures instead of dropping them.
        if (!applied) applied = true;

        try {
            elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot update Data Reader", e);
            return false;
        }

        try {
            getElement().verify();
        } catch (Exception ex) {
            ErrorDialog.showErrorDialog(this, "Invalid reader configuration", ex);
            return false;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try {
            int[] eIndices;
            // A non-null result means an edit could not be committed; its first entry is used as
            // the row in the message.
            if ((eIndices = GUIToolkit.stopCellEditing(streamTable)) != null) {
                ErrorDialog.showErrorDialog(this, "Apply Error",  "Invalid stream binding for " +streamTable.getValueAt(eIndices[0], 0)); return false;
            }
            if ((eIndices = GUIToolkit.stopCellEditing(timeTable)) != null) {
                ErrorDialog.showErrorDialog(this, "Apply Error", "Invalid " +timeTable.getValueAt(eIndices[0], 0));
                return false;
            }

            // newTag widens the later notification to all offline data sets. The two Allowed flags
            // make sure each kind of consent is asked at most once per apply.
            boolean newTag = false, changedTime = false;
            boolean newTagAllowed = false, bindingChangeAllowed = false;

            ObservedTagManager obsTagMngr = designWin.getElement().getObsTagManager();

            OfflineDataReader dReader = getElement();
            OfflineDataSet dSet = newReaderDataSet != null ? newReaderDataSet : UserToolkit.getParent(OfflineDataSet.class, dReader);
            try {
                eventFlagger.disableEvents();

                ArrayList<StreamBinding> oldStreamBindings = dSet.getStreamBindings(dReader);
                ArrayList<StreamBinding> newStreamBindings = new ArrayList<StreamBinding>();

                // Once the user accepts one calibration warning, later ones in the same apply pass
                // without asking. A calibrated project with no correlation models counts as
                // untrained for the binding prompts.
                boolean invalidateTrainWarned = false;
                boolean trainedModel = designWin.getElement().isCalibrated();
                if(trainedModel && designWin.getElement().getCorrModelManager().getElements().isEmpty()) trainedModel = false;

                // Rows whose stream cell is not a named DataStream, such as the trailing empty
                // row, are skipped.
                for (int i = 0; i < streamTable.getRowCount(); i++) {
                    DataStream stream = null;
                    Object streamObj = streamTable.getValueAt(i, 0);
                    if (streamObj instanceof DataStream) stream = (DataStream) streamObj;

                    ObservedTag tag = null;
                    Object tagObj = streamTable.getValueAt(i, 1);
                    if (tagObj instanceof ObservedTag) tag = (ObservedTag) tagObj;


                    if (stream != null && stream.getName() != null) {
                        if (tag == null || tag.getName() == null) {
                            // A string is a typed tag name. It is trimmed and looked up, and only
                            // an unknown name creates a tag. For example, typing " Pump1 " when no
                            // tag Pump1 exists creates tag Pump1 with the stream's description,
                            // unit, data type and encoding, and writes it back into the row.
                            if (tagObj instanceof String) {
                                String tname = ((String) tagObj).trim();
                                tag = designWin.getElement().getObsTagManager().getElement(tname);
                                if (tag == null) {
                                    if (!newTagAllowed) {
                                        // Creating a tag in a trained project needs consent even
                                        // when the data set is not a training set.
                                        boolean changeAllowed = invalidateTrainWarned || !trainedModel || (invalidateTrainWarned = JOptionPane.showConfirmDialog(designWin,
                                                "Change in tag bindings will invalidate the project calibration. Do you want to continue?") == JOptionPane.OK_OPTION);
                                        if (!changeAllowed) return false;
                                        newTagAllowed = true;
                                    }

                                    tag = new ObservedTag();
                                    tag.setName(tname);
                                    tag.setDescription(stream.getDescription());
                                    tag.setUnit(stream.getUnit());
                                    tag.setDataType(stream.getDataType());
                                    tag.setEncoding(stream.getEncoding());
                                    obsTagMngr.addElement(tag);
                                    streamTable.setValueAt(tag, i, 1);
                                    newTag = true;
                                }
                            } else {
                                // Any other value in the tag cell aborts the whole apply through
                                // the catch below, before any bindings are stored.
                                throw new Exception("Invalid tag name for " + streamObj);
                            }
                        }

                        ObservedTag oldTag = null;
                        // The old tag is found by the stream's identity; if several old bindings
                        // share the stream, the last one wins.
                        if (oldStreamBindings != null) {
                            for (int j = 0; j < oldStreamBindings.size(); j++) {
                                if (stream == oldStreamBindings.get(j).getDataStream()) {
                                    oldTag = oldStreamBindings.get(j).getObservedTag();
                                }
                            }
                        }
                        // A new or changed tag on a training data set needs consent once per
                        // apply.
                        if ((oldTag == null || oldTag != tag) && trainingDSet && !bindingChangeAllowed) {
                            boolean changeAllowed = invalidateTrainWarned || !trainedModel || (invalidateTrainWarned = JOptionPane.showConfirmDialog(designWin,
                                    "Change in tag bindings will invalidate the project calibration. Do you want to continue?") == JOptionPane.OK_OPTION);
                            if (!changeAllowed) return false;
                            bindingChangeAllowed = true;
                        }

                        // Rebinding a stream removes the stream-named alias from the old tag.
                        // Below, one is added to the new tag unless the stream equals the tag by
                        // the stream's own equals.
                        if (oldTag != null && oldTag != tag) {
                            Alias oldAlias = oldTag.getAliasManager().getElement(stream.getName());
                            if (oldAlias != null) oldTag.getAliasManager().removeElement(oldAlias);
                        }

                        if (!stream.equals(tag)) {
                            Alias newAlias = new Alias();
                            newAlias.setName(stream.getName());
                            tag.getAliasManager().addElement(newAlias);
                        }

                        StreamBinding streamBinding = new StreamBinding(stream, tag);
                        newStreamBindings.add(streamBinding);
                    }
                }


                // The check counts old bindings too. Clearing every row of a reader that had two
                // bindings passes and stores an empty list; only a reader with no bindings before
                // or after is refused.
                if (newStreamBindings.size() + (oldStreamBindings != null ? oldStreamBindings.size() : 0) == 0) {
                    throw new Exception("Please select atleast one data stream");
                }

                // The time rows exist only after the time range worker has filled them; with fewer
                // rows the stored preferences stay unchanged.
                if (timeTable.getRowCount() > 1) {
                    Long startTime = (Long) timeTable.getValueAt(0, 1);
                    if (startTime == null) {
                        throw new Exception("Unable to parse start time " + timeTable.getValueAt(0, 1));
                    }
                    Long prefStartTime = null;
                    // When both reader bounds are known, the entered start must lie inside them,
                    // and it becomes a preference only if it differs from the reader's own start.
                    // For a range of 100 to 500: 100 gives no preference, 150 gives a preference
                    // of 150 and marks a time change, and 50 fails. Without known bounds, the
                    // value is kept unchecked and no change is marked.
                    if (initialStartTime != null && initialStopTime != null) {
                        if (startTime < initialStartTime) {
                            throw new Exception("Start time must be on or after " + tFormatter.format(initialStartTime));
                        } else if (startTime > initialStopTime) {
                            throw new Exception("Start time must be on or before " + tFormatter.format(initialStopTime));
                        } else if (startTime.longValue() != initialStartTime.longValue()) {
                            prefStartTime = startTime;
                            changedTime = true;
                        }
                    } else {
                        prefStartTime = startTime;
                    }

                    Long stopTime = (Long) timeTable.getValueAt(1, 1);
                    if (stopTime == null) {
                        throw new Exception("Unable to parse stop time " + timeTable.getValueAt(1, 1));
                    }
                    Long prefStopTime = null;
                    // The stop time follows the same rule against the same bounds.
                    if (initialStartTime != null && initialStopTime != null) {
                        if (stopTime < initialStartTime) {
                            throw new Exception("Stop time must be on or after " + tFormatter.format(initialStartTime));
                        } else if (stopTime > initialStopTime) {
                            throw new Exception("Stop time must be on or before " + tFormatter.format(initialStopTime));
                        } else if (stopTime.longValue() != initialStopTime.longValue()) {
                            prefStopTime = stopTime;
                            changedTime = true;
                        }
                    } else {
                        prefStopTime = stopTime;
                    }

                    // Order is checked only when both ends are preferences. For a range of 100 to
                    // 500, a start of 300 and a stop of 200 fail here.
                    if (prefStartTime != null && prefStopTime != null && prefStartTime > prefStopTime) {
                        throw new Exception("Start time must be on or before stop time");
                    }

                    if (trainingDSet && changedTime) {
                        boolean changeTimeAllowed = invalidateTrainWarned || !trainedModel || (invalidateTrainWarned = JOptionPane.showConfirmDialog(designWin,
                                "Changing start/stop time will invalidate the project calibration. Do you want to continue?") == JOptionPane.OK_OPTION);
                        if (!changeTimeAllowed) return false;
                    }

                    // A null preference is passed for a bound left at the reader's own value.
                    dReader.setPrefStartTime(prefStartTime);
                    dReader.setPrefStopTime(prefStopTime);
                }

                // Any apply on a training data set of a calibrated project asks for consent,
                // unless it was already given, even when nothing else changed.
                if (trainingDSet) {
                    boolean changeAllowed = invalidateTrainWarned || !designWin.getElement().isCalibrated() || (invalidateTrainWarned = JOptionPane.showConfirmDialog(designWin,
                            "Change in this data set will invalidate the project calibration. Do you want to continue?") == JOptionPane.OK_OPTION);
                    if (!changeAllowed) return false;
                }

                // A pending reader is added to its data set, its file directory is updated and its
                // bindings are stored. The field is cleared before notifying, so later change
                // callbacks use the reader's own parent.
                if (newReaderDataSet != null) {
                    newReaderDataSet.addElement(dReader);
                    designWin.updateProjectFileDir(dReader);
                    newReaderDataSet.setStreamBindings(newStreamBindings, dReader);
                    OfflineDataSet readerDataSet = newReaderDataSet;
                    newReaderDataSet = null;
                    RunPHM.runphm.projectChanged(readerDataSet);
                } else {
                    dSet.setStreamBindings(newStreamBindings, dReader);
                }

                // A new tag may match streams elsewhere, so update then notifies every offline
                // data set; otherwise it notifies only this reader's data set.
                boolean updateStatus = update(newTag);

                warnUnboundTags();

                return updateStatus;
            } catch (Throwable lastThrowable) {
                ErrorDialog.showErrorDialog(this, "Applying Error", lastThrowable);
            } finally {
                eventFlagger.enableEvents();
            }
        } finally {
            // Runs on every path, including the early returns for declined consent.
            setCursor(Cursor.getDefaultCursor());
        }
        return false;
    }

    /**
     * Auto-binds the project's tags in every other offline data set and in every online data set.
     * The sets still left with unbound tags are listed in one dialog, with the first one
     * preselected.
     */
    private void warnUnboundTags() {
        ObservedTagManager obsTagMngr = designWin.getElement().getObsTagManager();
        OfflineDataReader dReader = getElement();
        OfflineDataSet dSet = UserToolkit.getParent(OfflineDataSet.class, dReader);

        ArrayList<DataSet<?>> unboundDataSets = new ArrayList<>();

        for (DataSet<OfflineDataReader> dataSet : designWin.getElement().getOfflineDataSetManager().getElements()) {
            // The edited reader's own data set is skipped because its bindings were just set from
            // the table.
            if(dSet == dataSet) continue;
            dataSet.autoBindTags(obsTagMngr.getElements());
            if(dataSet.getUnboundObsTags(obsTagMngr.getElements()).size() > 0) unboundDataSets.add(dataSet);
        }

        for (DataSet<OnlineDataReader> dataSet :  designWin.getElement().getOnlineDataSetManager().getElements()) {
            dataSet.autoBindTags(obsTagMngr.getElements());
            if(dataSet.getUnboundObsTags(obsTagMngr.getElements()).size() > 0) unboundDataSets.add(dataSet);
        }

        if(unboundDataSets.size() > 0) {
            OptionsPane.showDisplayDialog(this, this, "Unbound Data Sets","Following data sets are unbound", new ArrayList<>(unboundDataSets).toArray(), unboundDataSets.get(0));
        }
    }

    /**
     * Pushes the element's change, then notifies the project about the affected offline data sets
     * and the tag manager. Returns false without a dialog when elementChanged fails, and with a
     * dialog when a notification fails.
     */
    private boolean update(boolean allDSets) {
        ObservedTagManager obsTagMngr = designWin.getElement().getObsTagManager();
        OfflineDataReader dReader = getElement();
        OfflineDataSet dSet = UserToolkit.getParent(OfflineDataSet.class, dReader);

        try {
            elementChanged();
        } catch (Exception e) {
            return false;
        }
        try {
            if (allDSets) {
                for (DataSet<OfflineDataReader> dataSet : designWin.getElement().getOfflineDataSetManager().getElements()) {
                    RunPHM.runphm.projectChanged(dataSet);
                }
            } else {
                RunPHM.runphm.projectChanged(dSet);
            }
            RunPHM.runphm.projectChanged(obsTagMngr);
        } catch (Throwable tt) {
            ErrorDialog.showErrorDialog(designWin, "Unable to update model", tt);
            return false;
        }
        return true;
    }

    private void exit(boolean doUpdate) {
        // With doUpdate, the project is notified only for a reader attached to an offline data
        // set. Workers of both kinds are then cancelled through the registry before the editor
        // closes.
        if(UserToolkit.getParent(OfflineDataSet.class, getElement()) != null && doUpdate) update(false);
        RunPHM.runphm.getUIThreadReg().cancelUIThreadsOfType(AcquireReaderPropsThread.class);
        RunPHM.runphm.getUIThreadReg().cancelUIThreadsOfType(StreamQueryThread.class);
        super.exitEditor();
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
    }

    /**
     * Handles the window close and the button clicks; events from sources the flagger has switched
     * off are ignored.
     */
    class ActionHandler extends WindowAdapter implements ActionListener {

        @Override
        public void windowClosing(WindowEvent event) {
            exit(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            if (!eventFlagger.isEventsEnabled(source)) return;
            if (source == applyButton) {

                apply();

            } else if (source == okButton) {

                // The window stays open when apply fails, so the user can correct the input.
                if (apply()) exit(true);

            } else if (source == cancelButton) {

                exit(false);

            } else if (source == configButton) {

                // Reconfiguring a reader of a training data set asks for consent every time,
                // whether or not the model is trained.
                if (trainingDSet) {
                    boolean changeAllowed = JOptionPane.showConfirmDialog(designWin,
                        "Change in reader configuration will invalidate the project calibration. Do you want to continue?") == JOptionPane.OK_OPTION;
                    if (!changeAllowed) return;
                }

                try {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    configureReader();
                } finally {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }

        }

        /**
         * Calls getConfiguredElement on the configuration panel, then reloads the whole editor
         * through initialize. Errors go to a dialog over the design window.
         */
        private void configureReader() {
            try {
                OfflineDataReader dReader = getElement();
                if (dReader == null) {
                    return;
                }
                configPanel.getConfiguredElement();
                initialize();

            } catch (Throwable t) {
                ErrorDialog.showErrorDialog(designWin, "Configuration Error", t);
            }
        }
    }

    /**
     * Keeps a combo box tooltip set to the description of the selected stream or tag, and blank
     * for anything else, such as a typed name.
     */
    static class DataStreamToolTip implements ItemListener  {
        private final JComboBox streamList;
        
        public DataStreamToolTip(JComboBox cb) {
            streamList = cb;
        }

        /**
         * Invoked when the item state changes.
         *
         * @param e the event to be processed
         */
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Only selections update the tooltip, so deselect events leave it unchanged.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                Object sel = e.getItem();
                if(sel instanceof DataStream) {
                    streamList.setToolTipText(((DataStream) sel).getDescription());
                } else if (sel instanceof ObservedTag) {
                    streamList.setToolTipText(((ObservedTag) sel).getDescription());
                } else {
                    streamList.setToolTipText("");
                }
            }
        }
    }

    /**
     * Keeps the stream table and the two combo boxes consistent: a stream or tag placed in a row
     * leaves its combo box, and one taken out of a row returns to it. It also rejects duplicate or
     * blank typed tag names and keeps the view at the bottom after edits there.
     */
    class TableModelHandler implements TableModelListener, AdjustmentListener {
        private boolean vertStreamScrollBarMaxValued = false;

        /**
         * Handles only update events from the stream table model; time table events and insertions
         * pass through. Events stay off while it runs, so its own setValueAt calls do not come
         * back here.
         */
        @Override
        public void tableChanged(TableModelEvent event) {
            Object source = event.getSource();
            if (!eventFlagger.isEventsEnabled(source)) return;
            if (event.getType() != TableModelEvent.UPDATE) return;
            try {
                eventFlagger.disableEvents();
                if (source == streamTable.getModel()) {
                    int selRow = event.getFirstRow();
                    int selCol = event.getColumn();
                    
                    // A row of -1 means no single row, such as a change to the whole table, which
                    // is not handled.
                    if(selRow == -1) return;

                    /**
                     * Retrieve current value
                     */
                    DataStream stream = null;
                    Object streamObj = streamTable.getValueAt(selRow, 0);
                    if (streamObj instanceof DataStream) stream = (DataStream) streamObj;
                    
                    /**
                     * Retrieve previous value
                     */
                    DataStream prevStream = null;
                    Object prevStreamObj = streamTable.getPrevValueAt(selRow, 0);
                    if (prevStreamObj instanceof DataStream) prevStream = (DataStream)prevStreamObj;

                    /**
                     * Retrieve current value
                     */
                    ObservedTag tag = null;
                    Object tagObj = streamTable.getValueAt(selRow, 1);
                    if (tagObj instanceof ObservedTag) tag = (ObservedTag) tagObj;

                    /**
                     * Retrieve previous value
                     */
                    ObservedTag prevTag = null;
                    Object prevTagObj = streamTable.getPrevValueAt(selRow, 1);
                    if (prevTagObj instanceof ObservedTag) prevTag = (ObservedTag) prevTagObj;

                    if (selCol == 0) {
                        // Clearing the stream empties the whole row and returns the old stream and
                        // the row's tag to their combo boxes. The empty row comes back while any
                        // stream is left to pick.
                        if (stream == null || stream.getName() == null) {
                            /*
                             * Clear the tag field when the selected stream is removed
                             */
                            streamTable.clearData(selRow);
                            if (prevStream == null || prevStream.getName() == null) {
                            } else {
                                streamCB.addItem(prevStream);
                                if (tag == null || tag.getName() == null) {
                                } else {
                                    tagCB.addItem(tag);
                                }
                            }
                            /**
                             * Enable empty row
                             */
                            if (streamCB.getItemCount() > 0) streamTable.setEmptyRowAdded(true);
                        } else {
                            // A picked stream leaves the combo box and the stream it replaced goes
                            // back, so each stream appears once across the table and the combo
                            // box.
                            streamCB.removeItem(stream);
                            if (stream == prevStream) {
                            } else {
                                if (prevStream != null && prevStream.getName() != null) {
                                    streamCB.addItem(prevStream);
                                }
                            }
                            /**
                             * Remove empty row if no items left in the stream comboBox
                             */
                            if (streamCB.getItemCount() < 1) {
                                streamTable.setEmptyRowAdded(false);
                            }
                            if (tag == null || tag.getName() == null) {
                                // Only an empty tag cell is filled in; a non-blank typed name is
                                // kept.
                                if (tagObj == null || tagObj instanceof ObservedTag || ((String) tagObj).trim().length() < 1) {

                                    ObservedTag prefTag;
                                    for (int i = 0; i < tagCB.getItemCount(); i++) {
                                        prefTag = (ObservedTag) tagCB.getItemAt(i);
                                        // The first choice is an available tag equal to the stream
                                        // or with an alias of the stream's name. For example,
                                        // picking stream FLOW1 while the combo box holds a tag
                                        // aliased FLOW1 places that tag and removes it from the
                                        // combo box.
                                        if (stream.equals(prefTag) || prefTag.getAliasManager().getElement(stream.getName())!= null) {
                                            streamTable.setValueAt(prefTag, selRow, 1);
                                            tagCB.removeItem(prefTag);
                                            break;
                                        }
                                    }
                                    tagObj = streamTable.getValueAt(selRow, 1);
                                    if (tagObj instanceof ObservedTag) tag = (ObservedTag) tagObj;
                                    
                                    if (tag == null || tag.getName() == null) {
                                        // Otherwise the stream name is proposed as a new tag name,
                                        // provided no other row uses it (ignoring case) and no
                                        // project tag has it.
                                        String newTagName = stream.getName();
                                        boolean unique = true;

                                        for (int i = 0; i < streamTable.getRowCount(); i++) {
                                            if (i != selRow) {
                                                String tagName = null;
                                                Object tagNameObj = streamTable.getValueAt(i, 1);
                                                if(tagNameObj instanceof ObservedTag) {
                                                    tagName = ((ObservedTag) tagNameObj).getName();
                                                } else {
                                                    tagName = (String)tagNameObj;
                                                }
                                                if (tagName != null && newTagName.equalsIgnoreCase(tagName)) {
                                                    unique = false;
                                                    break;
                                                }
                                            }
                                        }

                                        if (unique && designWin.getElement().getObsTagManager().getElement(newTagName) == null) {
                                            streamTable.setValueAt(newTagName, selRow, 1);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (selCol == 1) {
                        // A tag cell without a named tag holds either nothing or a typed string.
                        if (tag == null || tag.getName() == null) {
                            if(stream == null || stream.getName() == null) {
                                /*
                                 * Clear the tag field when the selected stream is removed
                                 */
                                streamTable.clearData(selRow);
                                if (prevStream == null || prevStream.getName() == null) {
                                } else {
                                    streamCB.addItem(prevStream);
                                    if (tag == null || tag.getName() == null) {
                                    } else {
                                        tagCB.addItem(tag);
                                    }
                                }
                                /**
                                 * Enable empty row
                                 */
                                if (streamCB.getItemCount() > 0) streamTable.setEmptyRowAdded(true);
                            } else if (tagObj != null) {
                                // A typed name that matches an available tag, ignoring case, is
                                // replaced by that tag. For example, typing pump1 while the combo
                                // box holds Pump1 puts Pump1 in the row and returns the previous
                                // tag to the combo box.
                                String newTagName = (String) tagObj;
                                if (!newTagName.isEmpty()) {
                                    ObservedTag newSelTag = null, tmpTag;

                                    for (int i = 0; i < tagCB.getItemCount(); i++) {
                                        tmpTag = (ObservedTag) tagCB.getItemAt(i);
                                        if (newTagName.equalsIgnoreCase(tmpTag.getName())) {
                                            newSelTag = tmpTag;
                                            streamTable.setValueAt(newSelTag, selRow, 1);
                                            tagCB.removeItem(newSelTag);
                                            if (prevTag != null && prevTag.getName() != null && newSelTag != prevTag && prevTag.getName() != null) {
                                                tagCB.addItem(prevTag);
                                            }
                                            break;
                                        }
                                    }

                                    // A new name must be unused in other rows and in the project;
                                    // otherwise an error is shown and the previous cell value is
                                    // restored.
                                    if (newSelTag == null) {
                                        boolean unique = true;
                                        for (int i = 0; i < streamTable.getRowCount(); i++) {
                                            if (i == selRow) {
                                                continue;
                                            }

                                            String tagName = null;
                                            Object tagNameObj = streamTable.getValueAt(i, 1);
                                            if(tagNameObj instanceof ObservedTag) {
                                                tagName = ((ObservedTag) tagNameObj).getName();
                                            } else {
                                                tagName = (String)tagNameObj;
                                            }
                                            if (tagName == null) continue;
                                            if (newTagName.equalsIgnoreCase(tagName)) {
                                                unique = false;
                                                break;
                                            }
                                        }

                                        if (!unique) {
                                            ErrorDialog.showErrorDialog(designWin,"Tag Error", "Tag " + newTagName + " already exists");
                                            streamTable.setValueAt(prevTagObj, selRow, 1);
                                        } else if (designWin.getElement().getObsTagManager().getElement(newTagName) != null) {
                                            ErrorDialog.showErrorDialog(designWin,"Tag Error", "Tag " + newTagName +" is already used by another reader");
                                            streamTable.setValueAt(prevTagObj, selRow, 1);
                                        } else {
                                            streamTable.setValueAt(newTagName, selRow, 1);
                                            if (prevTag != null && prevTag.getName() != null) {
                                                tagCB.addItem(prevTag);
                                            }
                                        }
                                    }
                                } else {
                                    ErrorDialog.showErrorDialog(designWin,"Tag Error", "Blank name is not allowed");
                                    streamTable.setValueAt(prevTagObj, selRow, 1);
                                }
                            }
                        } else {
                            // A picked tag leaves the combo box, and the tag it replaced returns
                            // if it was different.
                            tagCB.removeItem(tag);
                            if (tag == prevTag) {
                            } else {
                                if (prevTag != null && prevTag.getName() != null) {
                                    tagCB.addItem(prevTag);
                                }
                            }
                        }
                    }
                    // Set when the edited row is the second to last, which is just above the
                    // trailing empty row when one is shown, so the next scroll bar change jumps to
                    // the bottom.
                    vertStreamScrollBarMaxValued = (selRow == streamTable.getRowCount() - 2);
                }
            } finally {
                eventFlagger.enableEvents();
            }
        }

        /**
         * Acts once per flagged edit: the next adjustment moves the bar to its maximum and clears
         * the flag.
         */
        @Override
        public void adjustmentValueChanged(AdjustmentEvent e) {
            Object source = e.getSource();
            if (source == vertStreamScrollBar) {
                if (vertStreamScrollBarMaxValued) {
                    vertStreamScrollBar. setValue(vertStreamScrollBar.getMaximum());
                    vertStreamScrollBarMaxValued = false;
                }
            }
        }
    }

    /**
     * Lists the reader's streams in the background and auto-binds tags if the data set has no
     * bindings for the reader. On the event thread it then fills the binding table and the combo
     * boxes. The time range worker's done starts it, and it ends the loading chain.
     */
    public class StreamQueryThread extends SwingWorker<ArrayList<DataStream>, String[]> {
        /**
         * A ReaderException from listing streams is held here and rethrown in done, where it is
         * shown like other failures.
         */
        private ReaderException bgException = null;
        private final OfflineDataReader reader;
        private final OfflineDataSet dSet;

        public StreamQueryThread(OfflineDataReader r, OfflineDataSet d) {
            reader = r;
            dSet = d;
        }

        @Override
        protected void done() {
            if (isCancelled()) return;
            try {
                if (bgException != null)
                    throw bgException;

                ArrayList<DataStream> availStreams = get();
                ArrayList<ObservedTag> availTags;

                // With no streams, the table stays empty and the combo boxes keep their old items.
                if (availStreams.size() > 0) {
                    ObservedTagManager obsTagMngr = designWin.getElement().getObsTagManager();
                    // Starting list of selectable tags; tags placed in rows below are removed from
                    // it.
                    availTags = dSet.getStreamBindingObsTags(obsTagMngr.getElements(), reader);

                    ArrayList<StreamBinding> streamBindings = dSet.getStreamBindings(reader);
                    if (streamBindings != null && streamBindings.size() > 0) {
                        StreamBinding binding;
                        int indx;
                        // Each stored binding is shown at the row matching its position in the
                        // list, and only when the reader still offers that stream.
                        for (int i = 0; i < streamBindings.size(); i++) {
                            binding = streamBindings.get(i);
                            indx = availStreams.indexOf(binding.getDataStream());
                            if (indx >= 0) {
                                availStreams.remove(indx);
                                streamTable.setValueAt(binding.getDataStream(), i, 0);
                                streamTable.setValueAt(binding.getObservedTag(), i, 1);
                                availTags.remove(binding.getObservedTag());
                            }
                        }
                    } else {
                        // Without stored bindings, tags are matched to streams by equality or by
                        // alias. The inner loop does not stop at a match, so a tag with aliases
                        // for two streams fills two rows.
                        ArrayList<ObservedTag> tags = new ArrayList<ObservedTag>(availTags);
                        ObservedTag tag;
                        int row = 0;
                        for (int i = 0; i < tags.size(); i++) {
                            tag = tags.get(i);
                            ArrayList<DataStream> streams = new ArrayList<DataStream>(availStreams);
                            for (DataStream stream : streams) {
                                if (tag.equals(stream) || null != tag.getAliasManager().getElement(stream.getName())) {
                                    streamTable.setValueAt(tag, row, 1);
                                    streamTable.setValueAt(stream, row, 0);
                                    row++;
                                    availTags.remove(tag);
                                    availStreams.remove(stream);
                                }
                            }
                        }

                        // If nothing matched, the user picks streams in a modal dialog. Each
                        // picked stream gets its equivalent tag if that tag is still available, an
                        // empty tag cell if the tag is taken, or its own name as a new tag name if
                        // there is no equivalent.
                        if (row == 0) {
                            StreamSelectorDialog selectorDialog = new StreamSelectorDialog(designWin, true, availStreams);
                            selectorDialog.setVisible(true);
                            List<DataStream> selVals = selectorDialog.getSelectedStreams();
                            if (selVals != null && !selVals.isEmpty()) {
                                for (Object obj : selVals) {
                                    DataStream stream = (DataStream) obj;
                                    
                                    tag = designWin.getElement().getObsTagManager().getEquivalentTag(stream.getName());
                                    if(tag != null)
                                        if(availTags.contains(tag)) streamTable.setValueAt(tag, row, 1);
                                        else streamTable.setValueAt(null, row, 1);
                                    else streamTable.setValueAt(stream.getName(), row, 1);
                                    
                                    if (tag != null) {
                                        if(availTags.contains(tag)) {
                                            streamTable.setValueAt(tag, row, 1);
                                        }
                                    }

                                    streamTable.setValueAt(stream, row, 0);
                                    row++;
                                    availStreams.remove(stream);
                                }
                            }
                        }
                    }
                    // The remaining streams and tags are sorted by name and become the combo box
                    // choices; the empty row is offered only while streams remain.
                    NamableComparator comp = new NamableComparator();
                    Collections.sort(availStreams, comp);
                    Collections.sort(availTags, comp);
                    GUIToolkit.refillComboBox(streamCB, availStreams);
                    GUIToolkit.refillComboBox(tagCB, availTags);
                    streamTable.setEmptyRowAdded(streamCB.getItemCount() > 0);
                }
            }  catch (InterruptedException e) {
            } catch (Throwable e) {
                // Interrupted executions are ignored above. Any other error, including a failed
                // execution and the reader exception, is shown to the user.
                ErrorDialog.showErrorDialog(OfflineDataReaderEditorPanel.this, "Error getting data streams", e);
            } finally {
                // Runs on every path except cancellation and ends the loading chain: events back
                // on, normal cursor, original title, worker unregistered.
                eventFlagger.enableEvents();
                OfflineDataReaderEditorPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                dataStreamsBorder.setTitle("Data Streams");
                streamPanel.repaint();
                validate();
                RunPHM.runphm.getUIThreadReg().unregister(this);
            }
        }

        @Override
        protected ArrayList<DataStream> doInBackground() throws Exception {
            // Failures other than a ReaderException propagate from here and surface in done
            // through get.
            RunPHM.runphm.getUIThreadReg().register(this);

            // Events stay off until done() re-enables them, so clearing the table does not trigger
            // the binding handler. The table is cleared on the event thread, which owns it; nothing
            // there waits for this worker, so invokeAndWait cannot deadlock.
            eventFlagger.disableEvents();
            SwingUtilities.invokeAndWait(() -> streamTable.clearData());

            ArrayList<DataStream> availStreams = new ArrayList<>();
            try {
                availStreams.addAll(reader.getDataStreams());
            } catch (ReaderException e) {
                bgException = e;
            }

            if (bgException != null) {
                return availStreams;
            }

            ///Auto binds streams to tags if there are not specific stream binding for the tag
            // The bindings are changed and the project listeners notified on the event thread, as
            // the user's own edits are.
            SwingUtilities.invokeAndWait(() -> {
                // Auto binding runs only when the data set holds no bindings for this reader, so
                // stored bindings are never replaced here.
                ArrayList<StreamBinding> streamBindings = dSet.getStreamBindings(reader);
                if (streamBindings == null || streamBindings.isEmpty()) {
                    ArrayList<OfflineDataReader> dReaderList = new ArrayList<>();
                    dReaderList.add(getElement());
                    dReaderList.trimToSize();
                    dSet.autoBindTags(designWin.getElement().getObsTagManager().getElements(), dReaderList);
                    streamBindings = dSet.getStreamBindings(reader);
                    if (streamBindings != null && !streamBindings.isEmpty()) {
                        try {
                            // The project is notified only when auto binding produced bindings; a
                            // failure to notify is logged as a warning.
                            RunPHM.runphm.projectChanged(dSet);
                        } catch (Exception e) {
                           log.log(Level.WARNING, "Error auto binding tags: {0}", UserToolkit.getDetailedErrorMessage(e));
                        }
                    }
                }
            });

            return availStreams;
        }
    }
}
