/*
 * Shows the properties of one data filter in three tabs: a Properties tab with its name and
 * description, enabled and trained check boxes and a calibration label, a Configs tab with a
 * name/value table, and an Inputs tab listing the names of its input signals. The constructor
 * builds and themes every widget once; setElement hands the filter to the superclass, then
 * populate rewrites all widgets from it and validate lays the panel out again. The enabled state
 * shown combines the filter's own flag with a per-class setting from the project's settings, and
 * the Configs tab is disabled when the filter yields no config strings.
 */
package com.solralia.gui;

import com.solralia.core.Calibration;
import com.solralia.core.DataFilter;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.GUIToolkit;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.Signal;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.Project;
import com.solralia.project.model.ProjectSettings;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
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

public class DataFilterPropertiesPanel extends PluggablePropertiesPanel<DataFilter> {
    JPanel propertiesPanel, ioPanel, configsPanel;
    JTextArea dFilterDesc;
    JScrollPane dFilterDescPane;
    JCheckBox enabledCheckBox, trainedCheckBox;
    JLabel trainPrefLabel;
    JList tagsList;
    JScrollPane tagsListPane;
    DefaultListModel tagsListModel;
    JLabel tagsListLabel;
    JTable configsTable;
    JScrollPane configsTablePane;
    DefaultTableModel configsTableModel;
    /**
     * Ordinals give the column indexes 0 and 1, matching the "Name" and "Value" headers of the
     * table model.
     */
    private static enum CONFIG_TABLE_COLUMN {
        NAME,
        VALUE
    }

    public DataFilterPropertiesPanel(Constants.COLOR_THEME theme) {
        initComponents(theme);

        setMinimumSize(new Dimension(267, 157));
    }

    @Override
    public void setElement(DataFilter dFilter) {
        super.setElement(dFilter);
        populate(dFilter);
        // Layout is recomputed after populate because it can change check box text and component
        // visibility.
        validate();
    }

    private void initComponents(Constants.COLOR_THEME theme) {
        propertiesPanel = new JPanel();
        configsPanel = new JPanel();
        ioPanel = new JPanel();
        dFilterDesc = new JTextArea();
        dFilterDescPane = new JScrollPane();
        enabledCheckBox = new JCheckBox("Enabled");
        trainedCheckBox = new JCheckBox("Trained");
        trainPrefLabel = new JLabel();
        configsTable = new JTable();
        configsTablePane = new JScrollPane();
        tagsList = new JList();
        tagsListPane = new JScrollPane();
        tagsListModel = new DefaultListModel();
        tagsListLabel = new JLabel();

        GridBagConstraints gbc;

        propertiesPanel.setLayout(new GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);

        ioPanel.setLayout(new GridBagLayout());
        ioPanel.setBackground(theme.panelBackGround);
        ioPanel.setForeground(theme.panelForeGround);

        configsPanel.setLayout(new GridBagLayout());
        configsPanel.setBackground(theme.panelBackGround);
        configsPanel.setForeground(theme.panelForeGround);

        dFilterDesc.setBackground(theme.panelBackGround);
        dFilterDesc.setForeground(theme.panelForeGround);
        // The description area and both check boxes are disabled so they only display state and
        // cannot be edited or toggled by the user.
        dFilterDesc.setEnabled(false);
        dFilterDesc.setLineWrap(true);
        dFilterDesc.setWrapStyleWord(true);
        dFilterDesc.setAutoscrolls(false);
        dFilterDescPane.getViewport().add(dFilterDesc);
        dFilterDescPane.setBackground(theme.panelBackGround);
        dFilterDescPane.setForeground(theme.panelForeGround);
        dFilterDescPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
        // Only this row has vertical weight, so the description pane absorbs all extra height
        // while the check boxes and label below keep their preferred height.
        gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(dFilterDescPane, gbc);
        enabledCheckBox.setBackground(theme.panelBackGround);
        enabledCheckBox.setForeground(theme.panelForeGround);
        enabledCheckBox.setEnabled(false);
        gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
                GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(enabledCheckBox, gbc);
        trainedCheckBox.setBackground(theme.panelBackGround);
        trainedCheckBox.setForeground(theme.panelForeGround);
        trainedCheckBox.setEnabled(false);
        gbc = new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
                GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(trainedCheckBox, gbc);
        trainPrefLabel.setBackground(theme.panelBackGround);
        trainPrefLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
                GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(trainPrefLabel, gbc);

        // initialize empty configsTableModel (custom inner class will prevent cell editing)
        configsTableModel = new DefaultTableModel(new Object[][]{}, new String[]{"Name", "Value"}) {
            // Both arrays are indexed by column index, two entries for the two columns; every cell
            // is refused for editing whatever the row.
            Class<?>[] types = new Class<?>[]{String.class, Object.class}; // note that configs may not be String objects though GUIToolkit.getConfigStrings() should return String objects for nulls
            boolean[] canEdit = new boolean[] { false, false };

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        };
        // With JTable's default auto-create behaviour this rebuilds the columns from the model, so
        // the renderers must be attached after it.
        configsTable.setModel(configsTableModel); // should trigger a reset of the column structure
        configsTable.getTableHeader().setReorderingAllowed(false); // prevent user from reordering columns
        configsTable.setBackground(theme.panelBackGround);
        configsTable.setForeground(theme.componentForeGround);
        configsTable.setCellSelectionEnabled(false);
        configsTable.setShowGrid(false);

        // set table renderer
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

        // The scroll pane is the only component in the Configs panel and fills it in both
        // directions.
        gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
        configsPanel.add(configsTablePane, gbc);

        tagsList.setModel(tagsListModel);
        tagsList.setBackground(theme.panelBackGround);
        tagsList.setForeground(theme.panelForeGround);
        tagsList.setAutoscrolls(false);
        tagsListPane.getViewport().add(tagsList);
        tagsListPane.setBackground(theme.panelBackGround);
        tagsListPane.setForeground(theme.panelForeGround);
        tagsListPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
        gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START,
                GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
        ioPanel.add(tagsListPane, gbc);

        // Tabs get indexes in this order, 0 Properties, 1 Configs, 2 Inputs; populate enables or
        // disables index 1 expecting it to be the Configs tab added here.
        add("Properties", propertiesPanel);
        add("Configs", configsPanel);
        add("Inputs", ioPanel);
    }

    private void populate(DataFilter dFilter) {
        // update labels
        String desc = dFilter.getName() + '\n' + dFilter.getDescription();
        dFilterDesc.setText(desc);
        dFilterDesc.select(0,0);
        boolean enabled = dFilter.isEnabled();
        // The project settings come from the Project that UserToolkit.getParent returns for this
        // filter.
        ProjectSettings settings = UserToolkit.getParent(Project.class, dFilter).getProjectSettings();
        // A filter must be a StaticDataFilter or a DynamicDataFilter here, because every other
        // filter is cast to DynamicDataFilter; the shown state is true only when the filter's own
        // flag and the project setting for its class are both true.
        if (dFilter instanceof StaticDataFilter) {
            enabled = enabled && settings.isStaticDataFilterEnabled(((StaticDataFilter) dFilter).getClass());
        } else {
            enabled = enabled && settings.isDynamicDataFilterEnabled(((DynamicDataFilter) dFilter).getClass());
        }
        enabledCheckBox.setSelected(enabled);
        // When the filter itself is enabled but its class is switched off in the project settings,
        // the box is unchecked and its text names the upper-cased simple class name; a filter
        // disabled by its own flag shows plain "Enabled", unchecked.
        if (!enabled && dFilter.isEnabled()) {
            enabledCheckBox.setText("Enabled ("+dFilter.getClass().getSimpleName().toUpperCase()+" data filters globally disabled)");
        } else {
            enabledCheckBox.setText("Enabled");
        }
        // Filters that are not a Calibration need no training, so they are shown as trained.
        trainedCheckBox.setSelected(dFilter instanceof Calibration ? ((Calibration) dFilter).isCalibrated() : true);
        String trainPref = "Calibration not required";
        // The MultipassCalibration test runs first so its preferred method is shown; any other
        // Calibration gets the fixed ONEPASS text, and all remaining filters keep "Calibration not
        // required".
        if (dFilter instanceof MultipassCalibration) {
            trainPref = "Uses " + ((MultipassCalibration) dFilter).getPreferredCalibrationMethod() + " calibration";
        } else if (dFilter instanceof Calibration) {
            trainPref = "Uses " + MultipassCalibration.CalibrationMethod.ONEPASS + " calibration";
        }
        trainPrefLabel.setText(trainPref);

        // Static filters hide the training widgets, although their values were still set above.
        if (dFilter instanceof StaticDataFilter) {
            trainedCheckBox.setVisible(false);
            trainPrefLabel.setVisible(false);
        } else {
            trainedCheckBox.setVisible(true);
            trainPrefLabel.setVisible(true);
        }

        // populate configsTable
        // clear rows
        for (int i=configsTableModel.getRowCount()-1; i>=0; i--) {
            configsTableModel.removeRow(i);
        }

        // get data filter configuration names
        ArrayList<String> configNames = dFilter.getConfigNames();
        // obtain data filter configuration strings
        List<String> configs = GUIToolkit.getConfigStrings(dFilter.getConfigs());

        // skip configuration if no configs
        if (configs != null && configs.size() > 0) {
            super.setEnabledAt(1, true);
            for (int i = 0; i < configs.size(); i++) {
                configsTableModel.addRow(new Object[]{configNames.get(i), configs.get(i)});
            }
        } else {
            super.setEnabledAt(1, false);
        }

        // update list
        tagsListModel.removeAllElements();
        for (Signal sig : dFilter.getInputSignals()) {
            tagsListModel.addElement(sig != null ? sig.getName() : "Unbound");
        }
    }
}
