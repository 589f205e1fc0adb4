/*
 * Shows a read-only view of one prognostic model across five tabs: its description and trained
 * flag, its configuration name/value pairs, its input signals and RUL signal, its calibration data
 * sets with each one's usage at failure, and its event triggers with their states. The constructor
 * builds and themes every component once through initComponents. Each setElement call passes the
 * model to the superclass and then to populate, which clears the same table and list models and
 * fills them again. Data beyond the model itself comes from its parent PrognosticModelManager and
 * that manager's parent Project. Without a manager, the calibration and trigger tables stay empty
 * and the RUL label reads N/A.
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.PrognosticModel;
import com.solralia.core.RULSignal;
import com.solralia.core.UserToolkit;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

public class ProgModelPropertiesPanel extends PluggablePropertiesPanel<PrognosticModel> {

    /**
     * Column positions by ordinal: NAME is 0 and VALUE is 1. The calibration table also uses these
     * to address its two columns.
     */
    private enum CONFIG_TABLE_COLUMN {NAME, VALUE}
    /**
     * The same 0 and 1 positions, used for the trigger table's name and state columns.
     */
    private enum TRIGGER_TABLE_COLUMN {NAME,VALUE}

    /**
     * Tab pages, built in initComponents; the order in which they are added there fixes the tab
     * indices that populate enables or disables.
     */
    JPanel propertiesPanel, ioPanel, configsPanel, calibPanel, triggersPanel;
    JTextArea progModelDesc;
    JScrollPane progModelDescPane;
    JCheckBox trainedCheckBox;

    JTable configsTable, calibDSetTable, triggersTable;
    JScrollPane configsTablePane, calibDSetTablePane, triggersTablePane;
    /**
     * Backing models that populate empties and refills on every setElement; each table's column
     * headers come from its model's header array.
     */
    DefaultTableModel configsTableModel, calibDSetTableModel, triggersTableModel;

    JLabel monDegSigLabel;
    JList monDegSigsList;
    JScrollPane monDegSigsListPane;
    /**
     * Holds one entry per monitoring degradation signal, with null names shown as Unbound.
     */
    DefaultListModel monDegSigsListModel;
    JLabel rulSigLabel;


    /**
     * Every component must exist before the first setElement, so the whole layout is built here
     * with the given theme's colors.
     */
    public ProgModelPropertiesPanel(Constants.COLOR_THEME theme){
        super();
        initComponents(theme);
    }

    @Override
    public void setElement(PrognosticModel pm) {
        super.setElement(pm);
        populate(pm);
        validate();
    }

    private void initComponents(Constants.COLOR_THEME theme){

        propertiesPanel = new JPanel();
        configsPanel = new JPanel();
        ioPanel = new JPanel();
        calibPanel = new JPanel();
        triggersPanel = new JPanel();

        progModelDesc = new JTextArea();
        progModelDescPane = new JScrollPane();
        trainedCheckBox = new JCheckBox("Trained");

        configsTable = new JTable();
        configsTablePane = new JScrollPane();

        calibDSetTable = new JTable();
        calibDSetTablePane = new JScrollPane();

        triggersTable = new JTable();
        triggersTablePane = new JScrollPane();

        monDegSigLabel = new JLabel();
        monDegSigsList = new JList();
        monDegSigsListPane = new JScrollPane();
        monDegSigsListModel = new DefaultListModel();
        rulSigLabel = new JLabel();

        GridBagConstraints gbc = null;

        propertiesPanel.setLayout(new GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);

        ioPanel.setLayout(new GridBagLayout());
        ioPanel.setBackground(theme.panelBackGround);
        ioPanel.setForeground(theme.panelForeGround);

        configsPanel.setLayout(new GridBagLayout());
        configsPanel.setBackground(theme.panelBackGround);
        configsPanel.setForeground(theme.panelForeGround);

        calibPanel.setLayout(new GridBagLayout());
        calibPanel.setBackground(theme.panelBackGround);
        calibPanel.setForeground(theme.panelForeGround);

        triggersPanel.setLayout(new GridBagLayout());
        triggersPanel.setBackground(theme.panelBackGround);
        triggersPanel.setForeground(theme.panelForeGround);

        progModelDesc.setBackground(theme.panelBackGround);
        progModelDesc.setForeground(theme.panelForeGround);
        // Disabled so the description is display-only. Wrapping at word breaks keeps long text
        // inside the pane's width.
        progModelDesc.setEnabled(false);
        progModelDesc.setLineWrap(true);
        progModelDesc.setWrapStyleWord(true);
        progModelDesc.setAutoscrolls(false);
        progModelDescPane.getViewport().add(progModelDesc);
        progModelDescPane.setBackground(theme.panelBackGround);
        progModelDescPane.setForeground(theme.panelForeGround);
        progModelDescPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround,1));
        // Row 0 takes all spare space (weights 1.0, fill BOTH), so the description grows with the
        // panel. The checkbox below it, in row 2, gets no vertical weight.
        gbc = new GridBagConstraints(0, 0, 1, 1,1.0,1.0, GridBagConstraints.PAGE_START,GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(progModelDescPane, gbc);

        trainedCheckBox.setBackground(theme.panelBackGround);
        trainedCheckBox.setForeground(theme.panelForeGround);
        // Disabled because the trained state is only shown; populate sets it from isCalibrated.
        trainedCheckBox.setEnabled(false);
        gbc = new GridBagConstraints(0, 2, 1, 1,1.0,0.0, GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(trainedCheckBox, gbc);

        // The canEdit array makes isCellEditable false for every cell, and types gives String for
        // the name column and Object for the value column.
        configsTableModel = new DefaultTableModel(new Object[][]{}, new String[]{"Name", "Value"}) {
            Class[] types = new Class[]{java.lang.String.class, java.lang.Object.class};
            boolean[] canEdit = new boolean[]{false, false};

            public Class getColumnClass(int columnIndex) {return types[columnIndex];}
            public boolean isCellEditable(int rowIndex, int columnIndex) {return canEdit[columnIndex];}
        };
        configsTable.setModel(configsTableModel);
        configsTable.getTableHeader().setReorderingAllowed(false);
        configsTable.setBackground(theme.panelBackGround);
        configsTable.setForeground(theme.componentForeGround);
        configsTable.setCellSelectionEnabled(false);
        configsTable.setShowGrid(false);
        // One cell renderer and one header renderer are shared by all three tables below.
        CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
        TableHeaderRenderer tr = new TableHeaderRenderer(theme);
        configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.NAME.ordinal()).setCellRenderer(cr);
        configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.VALUE.ordinal()).setCellRenderer(cr);
        configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.NAME.ordinal()).setHeaderRenderer(tr);
        configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.VALUE.ordinal()).setHeaderRenderer(tr);

        configsTablePane.setBackground(theme.panelBackGround);
        configsTablePane.setForeground(theme.panelForeGround);
        configsTablePane.getViewport().setBackground(theme.panelBackGround);
        configsTablePane.getViewport().setForeground(theme.panelForeGround);
        configsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        configsTablePane.setBorder(BorderFactory.createEmptyBorder());

        configsTablePane.setViewportView(configsTable);
        gbc = new GridBagConstraints(0, 0, 1, 1,1.0,1.0, GridBagConstraints.PAGE_START,GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
        configsPanel.add(configsTablePane, gbc);

        // The second header is a placeholder that populate replaces with a unit-qualified title
        // when calibration data is shown.
        calibDSetTableModel = new DefaultTableModel(new Object[][]{}, new String[]{"Data Set", "Usage at Failure"}) {
            Class[] types = new Class[]{java.lang.String.class, java.lang.Object.class};
            boolean[] canEdit = new boolean[]{false, false};

            public Class getColumnClass(int columnIndex) {return types[columnIndex];}
            public boolean isCellEditable(int rowIndex, int columnIndex) {return canEdit[columnIndex];}
        };
        calibDSetTable.setModel(calibDSetTableModel);
        calibDSetTable.getTableHeader().setReorderingAllowed(false);
        calibDSetTable.setBackground(theme.panelBackGround);
        calibDSetTable.setForeground(theme.componentForeGround);
        calibDSetTable.setCellSelectionEnabled(false);
        calibDSetTable.setShowGrid(false);
        // Indexes through CONFIG_TABLE_COLUMN ordinals, that is columns 0 and 1 of this two-column
        // model.
        calibDSetTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.NAME.ordinal()).setCellRenderer(cr);
        calibDSetTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.VALUE.ordinal()).setCellRenderer(cr);
        calibDSetTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.NAME.ordinal()).setHeaderRenderer(tr);
        calibDSetTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.VALUE.ordinal()).setHeaderRenderer(tr);

        calibDSetTablePane.setBackground(theme.panelBackGround);
        calibDSetTablePane.setForeground(theme.panelForeGround);
        calibDSetTablePane.getViewport().setBackground(theme.panelBackGround);
        calibDSetTablePane.getViewport().setForeground(theme.panelForeGround);
        calibDSetTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        calibDSetTablePane.setBorder(BorderFactory.createEmptyBorder());

        calibDSetTablePane.setViewportView(calibDSetTable);
        gbc = new GridBagConstraints(0, 2, 1, 1,1.0,1.0, GridBagConstraints.PAGE_START,GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
        calibPanel.add(calibDSetTablePane, gbc);

        triggersTableModel = new DefaultTableModel(new Object[][]{}, new String[]{"Event Trigger", "Triggering State"}) {
            Class[] types = new Class[]{java.lang.String.class, java.lang.Object.class};
            boolean[] canEdit = new boolean[]{false, false};

            public Class getColumnClass(int columnIndex) {return types[columnIndex];}
            public boolean isCellEditable(int rowIndex, int columnIndex) {return canEdit[columnIndex];}
        };
        triggersTable.setModel(triggersTableModel);
        triggersTable.getTableHeader().setReorderingAllowed(false);
        triggersTable.setBackground(theme.panelBackGround);
        triggersTable.setForeground(theme.componentForeGround);
        triggersTable.setCellSelectionEnabled(false);
        triggersTable.setShowGrid(false);
        triggersTable.getColumnModel().getColumn(TRIGGER_TABLE_COLUMN.NAME.ordinal()).setCellRenderer(cr);
        triggersTable.getColumnModel().getColumn(TRIGGER_TABLE_COLUMN.VALUE.ordinal()).setCellRenderer(cr);
        triggersTable.getColumnModel().getColumn(TRIGGER_TABLE_COLUMN.NAME.ordinal()).setHeaderRenderer(tr);
        triggersTable.getColumnModel().getColumn(TRIGGER_TABLE_COLUMN.VALUE.ordinal()).setHeaderRenderer(tr);

        triggersTablePane.setBackground(theme.panelBackGround);
        triggersTablePane.setForeground(theme.panelForeGround);
        triggersTablePane.getViewport().setBackground(theme.panelBackGround);
        triggersTablePane.getViewport().setForeground(theme.panelForeGround);
        triggersTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        triggersTablePane.setBorder(BorderFactory.createEmptyBorder());

        triggersTablePane.setViewportView(triggersTable);
        gbc = new GridBagConstraints(0, 2, 1, 1,1.0,1.0, GridBagConstraints.PAGE_START,GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
        triggersPanel.add(triggersTablePane, gbc);

        monDegSigLabel.setText("Input Signals");
        monDegSigLabel.setBackground(theme.panelBackGround);
        monDegSigLabel.setForeground(theme.panelForeGround);
        // I/O tab rows: the label at 2, the list at 3 taking all spare height, and the RUL label
        // at 4 with no weight.
        gbc = new GridBagConstraints(0, 2, 1, 1,1.0,0.0, GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        ioPanel.add(monDegSigLabel, gbc);

        monDegSigsList.setModel(monDegSigsListModel);
        monDegSigsList.setBackground(theme.panelBackGround);
        monDegSigsList.setForeground(theme.panelForeGround);
        monDegSigsList.setAutoscrolls(false);
        monDegSigsListPane.getViewport().add(monDegSigsList);
        monDegSigsListPane.setBackground(theme.panelBackGround);
        monDegSigsListPane.setForeground(theme.panelForeGround);
        monDegSigsListPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround,1));

        gbc = new GridBagConstraints(0, 3, 1, 1,1.0,1.0, GridBagConstraints.PAGE_START,GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
        ioPanel.add(monDegSigsListPane, gbc);

        rulSigLabel.setText("RUL Signal");
        rulSigLabel.setBackground(theme.panelBackGroundDark);
        rulSigLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 4, 1, 1,0.0,0.0, GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        ioPanel.add(rulSigLabel, gbc);

        // Tab indices follow this order: 0 Properties, 1 Configs, 2 I/O, 3 Calibration Data Sets,
        // 4 Event Triggers. populate's setEnabledAt calls depend on it, so reordering these lines
        // means changing those indices too.
        add("Properties",propertiesPanel);
        add("Configs", configsPanel);
        add("I/O", ioPanel);
        add("Calibration Data Sets", calibPanel);
        add("Event Triggers", triggersPanel);
    }

    /**
     * Rebuilds every tab from pm and its parent manager. pm must be non-null, since getName is
     * called on it first.
     */
    private void populate(PrognosticModel pm) {

        String desc = pm.getName() + "\n" + pm.getDescription();
        progModelDesc.setText(desc);
        // Collapses any selection to position 0 so the text shows from its start.
        progModelDesc.select(0, 0);
        trainedCheckBox.setSelected(pm.isCalibrated());

        //Clear the configs, calibration data sets and triggers tables
        for (int i = configsTableModel.getRowCount() - 1; i >= 0; i--)  configsTableModel.removeRow(i);
        // Rows are removed from the last index down, so the indices still to be removed stay
        // valid.
        for (int i = calibDSetTableModel.getRowCount() - 1; i >= 0; i--)  calibDSetTableModel.removeRow(i);
        for (int i = triggersTableModel.getRowCount() - 1; i >= 0; i--)  triggersTableModel.removeRow(i);

        //Populating configs
        ArrayList<String> configNames = pm.getConfigNames();
        // Row i pairs configNames.get(i) with configs.get(i). Both lists must therefore follow the
        // same order, and configNames needs at least as many entries as configs.
        List<String> configs = GUIToolkit.getConfigStrings(pm.getConfigs());
        boolean showConfigsPanel = false,
                showCalibPanel = false,
                showTriggersPanel = false;
        // A null or empty config list leaves showConfigsPanel false, which hides the table and
        // disables tab 1.
        if (configs != null && configs.size() > 0) {
            for (int i = 0; i < configs.size(); i++)
                configsTableModel.addRow(new Object[]{configNames.get(i), configs.get(i)});
            configsTablePane.setVisible(true);
            showConfigsPanel = true;
        }
        configsTablePane.setVisible(showConfigsPanel);

        //Populating calibration data set table
        PrognosticModelManager mngr = UserToolkit.getParent(PrognosticModelManager.class, pm);
        // The calibration table is filled only when the model has had at least one calibration
        // pass and has a parent manager. Otherwise it stays empty and tab 3 is disabled.
        if (pm.getNumCalibrationPasses() > 0) {
            String usageUnit = "Usage at Failure";
            if (mngr != null) {
                // The unit comes from the project's degradation signal named by the model's usage
                // signal. A unit of hours gives Usage at Failure (hours); a missing signal or an
                // empty unit gives plain Usage at Failure.
                DegradationSignal degSig = UserToolkit.getParent(Project.class,mngr).getDegSignalManager().getElement(pm.getUsageSignal());
                usageUnit = degSig != null ? degSig.getUnit() : "";
                if (!UserToolkit.isNullOrEmpty(usageUnit)) usageUnit = "Usage at Failure (" + usageUnit + ")";
                else usageUnit = "Usage at Failure";
                // Column 1 is the usage column, so its header title is replaced here before rows
                // are added.
                calibDSetTable.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(usageUnit);

                ArrayList<OfflineDataSet> dsets = mngr.getPrognosticCalibrationDataSets(pm);
                ArrayList<Object> failUsages = new ArrayList<>();
                // A data set for which the manager reports no failure usage is listed with N/A.
                for(OfflineDataSet dset : dsets){
                    Object fu = mngr.getFailureUsage(dset,pm);
                    failUsages.add(fu != null ? fu : "N/A");
                }
                // failUsages was built in the same order as dsets, so index i pairs each data set
                // with its own usage.
                for (int i = 0; i < dsets.size(); i++) {
                    calibDSetTableModel.addRow(new Object[]{dsets.get(i), failUsages.get(i)});
                }
                showCalibPanel = true;
            }
        }
        // When nothing was added, the pane is hidden here and tab 3 is disabled below.
        calibDSetTablePane.setVisible(showCalibPanel);

        //Populating trigger list
        if (mngr != null) {
            // Each trigger becomes a row holding the manager's reported state for it. A null or
            // empty trigger list leaves tab 4 disabled.
            ArrayList<Object> triggers = mngr.getPrognosticTriggers(pm);
            if (triggers != null && triggers.size()>0) {
                for (Object trigger : triggers)
                    triggersTableModel.addRow(new Object[]{trigger, mngr.getTriggerState(pm, trigger)});
                showTriggersPanel = true;
            }
        }
        triggersTablePane.setVisible(showTriggersPanel);

        // Indices 1, 3 and 4 are Configs, Calibration Data Sets and Event Triggers, following the
        // add order in initComponents. Properties and I/O are never toggled.
        super.setEnabledAt(1, showConfigsPanel);
        super.setEnabledAt(3, showCalibPanel);
        super.setEnabledAt(4, showTriggersPanel);

        // The list is cleared in one call, and the signal names are copied into a new list before
        // each is added.
        monDegSigsListModel.removeAllElements();
        ArrayList<String> names = new ArrayList<>();
        names.addAll(pm.getMonitoringDegradationSignals());
        for (String sig : names) monDegSigsListModel.addElement(sig != null ? sig : "Unbound");

        String strg = "RUL Signal : ";
        // With no manager, or no RUL signal for this model, the label reads RUL Signal : N/A.
        // Otherwise it appends the signal's toString.
        RULSignal sig = mngr != null ? mngr.getRULSigManager().getRULSignal(pm) : null;
        if (sig == null) strg +="N/A";
        else strg +=sig.toString();

        rulSigLabel.setText(strg);
    }
}
