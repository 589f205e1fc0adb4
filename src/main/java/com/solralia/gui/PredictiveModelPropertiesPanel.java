/*
 * Shows a PredictiveModel across three read-only tabs. "Properties" shows the name, description,
 * trained state and calibration approach; "Configs" shows a name/value table; "I/O" shows input
 * tag names and output stream names. The constructor builds every widget once, and setElement
 * hands the model to the base class before populate refills the widgets in place. populate enables
 * or disables tab index 1, which is "Configs" only because of the order in which initComponents
 * adds the tabs.
 */
package com.solralia.gui;

import com.solralia.core.Calibration;
import com.solralia.core.GUIToolkit;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PredictiveModel;
import com.solralia.core.Signal;
import com.solralia.core.daccess.DataStream;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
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

public class PredictiveModelPropertiesPanel extends PluggablePropertiesPanel<PredictiveModel> {

    JPanel propertiesPanel;
    JPanel ioPanel;
    JPanel configsPanel;
    JTextArea predModelDesc;
    JScrollPane predModelDescPane;
    JCheckBox trainedCheckBox;
    JLabel trainPrefLabel;
    JList tagsList;
    JScrollPane tagsListPane;
    DefaultListModel tagsListModel;
    JList predTagsList;
    JScrollPane predTagsListPane;
    DefaultListModel predTagsListModel;
    JLabel tagsListLabel;
    JLabel predTagsListLabel;
    JTable configsTable;
    JScrollPane configsTablePane;
    DefaultTableModel configsTableModel;

    /**
     * Ordinals give the config table's column indexes: NAME is 0 and VALUE is 1.
     */
    private enum CONFIG_TABLE_COLUMN {

        NAME, VALUE;
    }

    /**
     * Creates new form PredictiveModelPropertiesPanel
     */
    public PredictiveModelPropertiesPanel(Constants.COLOR_THEME theme) {
        initComponents(theme);
        setMinimumSize(new Dimension(267, 157));
    }

    @Override
    public void setElement(PredictiveModel pm) {
        // The base class receives the model before this panel's widgets are refilled from it.
        super.setElement(pm);
        populate(pm);
        validate();
    }

    private void initComponents(Constants.COLOR_THEME theme) {
        propertiesPanel = new javax.swing.JPanel();
        configsPanel = new javax.swing.JPanel();
        ioPanel = new javax.swing.JPanel();
        predModelDesc = new javax.swing.JTextArea();
        predModelDescPane = new javax.swing.JScrollPane();
        trainedCheckBox = new javax.swing.JCheckBox("Trained");
        trainPrefLabel = new javax.swing.JLabel();
        configsTable = new javax.swing.JTable();
        configsTablePane = new javax.swing.JScrollPane();
        tagsList = new javax.swing.JList();
        tagsListPane = new javax.swing.JScrollPane();
        tagsListModel = new DefaultListModel();
        predTagsList = new javax.swing.JList();
        predTagsListPane = new javax.swing.JScrollPane();
        predTagsListModel = new DefaultListModel();
        tagsListLabel = new JLabel();
        predTagsListLabel = new JLabel();

        GridBagConstraints gbc = new GridBagConstraints();

        propertiesPanel.setLayout(new java.awt.GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);

        ioPanel.setLayout(new java.awt.GridBagLayout());
        ioPanel.setBackground(theme.panelBackGround);
        ioPanel.setForeground(theme.panelForeGround);

        configsPanel.setLayout(new java.awt.GridBagLayout());
        configsPanel.setBackground(theme.panelBackGround);
        configsPanel.setForeground(theme.panelForeGround);

        predModelDesc.setBackground(theme.panelBackGround);
        predModelDesc.setForeground(theme.panelForeGround);
        // Disabled so the description can be shown but not edited.
        predModelDesc.setEnabled(false);
        predModelDesc.setLineWrap(true);
        predModelDesc.setWrapStyleWord(true);
        predModelDesc.setAutoscrolls(false);
        predModelDescPane.getViewport().add(predModelDesc);
        predModelDescPane.setBackground(theme.panelBackGround);
        predModelDescPane.setForeground(theme.panelForeGround);
        predModelDescPane.setBorder(
                BorderFactory.createLineBorder(theme.componentForeGround, 1));

        // The description pane is the only row in this tab with weighty 1, so it takes all the
        // extra height. The check box and label below keep their natural height.
        gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(1, 1, 1, 1), 0, 0);

        propertiesPanel.add(predModelDescPane, gbc);

        trainedCheckBox.setBackground(theme.panelBackGround);
        trainedCheckBox.setForeground(theme.panelForeGround);
        // Display only: populate sets it from the model's calibration state.
        trainedCheckBox.setEnabled(false);
        gbc = new GridBagConstraints(0, 1, 1, 1, 1, 0,
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(trainedCheckBox, gbc);

        trainPrefLabel.setBackground(theme.panelBackGround);
        trainPrefLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 2, 1, 1, 1, 0,
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);
        propertiesPanel.add(trainPrefLabel, gbc);

        configsTableModel = new javax.swing.table.DefaultTableModel(
                new Object[][]{}, new String[]{"Name", "Value"}) {

            Class<?>[] types = new Class[]{
                java.lang.String.class, java.lang.Object.class
            };
            boolean[] canEdit;

            {
                canEdit = new boolean[]{false, false};
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        };
        configsTable.setModel(configsTableModel);
        configsTable.getTableHeader().setReorderingAllowed(false);
        configsTable.setBackground(theme.panelBackGround);
        configsTable.setForeground(theme.componentForeGround);
        configsTable.setCellSelectionEnabled(false);
        configsTable.setShowGrid(false);

        CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
        TableHeaderRenderer tr = new TableHeaderRenderer(theme);

        configsTable.getColumnModel().getColumn(
                CONFIG_TABLE_COLUMN.NAME.ordinal()).setCellRenderer(cr);
        configsTable.getColumnModel().getColumn(
                CONFIG_TABLE_COLUMN.VALUE.ordinal()).setCellRenderer(cr);
        configsTable.getColumnModel().getColumn(
                CONFIG_TABLE_COLUMN.NAME.ordinal()).setHeaderRenderer(tr);
        configsTable.getColumnModel().getColumn(
                CONFIG_TABLE_COLUMN.VALUE.ordinal()).setHeaderRenderer(tr);

        configsTablePane.setBackground(theme.panelBackGround);
        configsTablePane.setForeground(theme.panelForeGround);
        configsTablePane.getViewport().setBackground(theme.panelBackGround);
        configsTablePane.getViewport().setForeground(theme.panelForeGround);
        configsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        configsTablePane.setBorder(BorderFactory.createEmptyBorder());

        configsTablePane.setViewportView(configsTable);
        // The table sits in row 1 of the Configs tab with nothing in row 0. BOTH fill with both
        // weights set to 1 lets it fill the tab.
        gbc = new GridBagConstraints(0, 1, 1, 1, 1, 1,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(1, 1, 1, 1), 0, 0);

        configsPanel.add(configsTablePane, gbc);

        tagsListLabel.setText("Inputs");
        tagsListLabel.setBackground(theme.panelBackGround);
        tagsListLabel.setForeground(theme.panelForeGround);
        // In the I/O tab the labels (rows 0 and 2) have weighty 0 and the two lists (rows 1 and 3)
        // have weighty 1. Extra height is therefore split evenly between the input and output
        // lists.
        gbc = new GridBagConstraints(0, 0, 1, 1, 1, 0,
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);

        ioPanel.add(tagsListLabel, gbc);

        tagsList.setModel(tagsListModel);
        tagsList.setBackground(theme.panelBackGround);
        tagsList.setForeground(theme.panelForeGround);
        tagsList.setAutoscrolls(false);

        tagsListPane.getViewport().add(tagsList);
        tagsListPane.setBackground(theme.panelBackGround);
        tagsListPane.setForeground(theme.panelForeGround);
        tagsListPane.setBorder(
                BorderFactory.createLineBorder(theme.componentForeGround, 1));

        gbc = new GridBagConstraints(0, 1, 1, 1, 1, 1,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(1, 1, 1, 1), 0, 0);

        ioPanel.add(tagsListPane, gbc);

        predTagsListLabel.setText("Outputs");
        predTagsListLabel.setBackground(theme.panelBackGround);
        predTagsListLabel.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 2, 1, 1, 1, 0,
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(1, 1, 1, 1), 0, 0);

        ioPanel.add(predTagsListLabel, gbc);

        predTagsList.setModel(predTagsListModel);
        predTagsList.setBackground(theme.panelBackGround);
        predTagsList.setForeground(theme.panelForeGround);
        predTagsList.setAutoscrolls(false);

        predTagsListPane.getViewport().add(predTagsList);
        predTagsListPane.setBackground(theme.panelBackGround);
        predTagsListPane.setForeground(theme.panelForeGround);
        predTagsListPane.setBorder(
                BorderFactory.createLineBorder(theme.componentForeGround, 1));

        gbc = new GridBagConstraints(0, 3, 1, 1, 1, 1,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(1, 1, 1, 1), 0, 0);

        ioPanel.add(predTagsListPane, gbc);

        // Tab indexes follow the order of these calls: Properties 0, Configs 1, I/O 2. populate's
        // setEnabledAt(1, ...) depends on this order.
        add("Properties", propertiesPanel);
        add("Configs", configsPanel);
        add("I/O", ioPanel);
    }

    private void populate(PredictiveModel pm) {
        // The name goes on the first line and the description on the following lines of the same
        // text area.
        String desc = pm.getName() + '\n' + pm.getDescription();
        predModelDesc.setText(desc);
        // After setText the caret is moved back to the start, so the view opens at the top of the
        // text.
        predModelDesc.select(0, 0);
        // A model that is not a Calibration counts as trained. A Calibration shows its own
        // calibrated flag.
        trainedCheckBox.setSelected((pm instanceof Calibration) ? ((Calibration) pm).isCalibrated() : true);
        String trainPref = "Calibration not required";
        // MultipassCalibration is tested first, so a model of that type reports its preferred
        // method. Any other Calibration reports the ONEPASS method, and all other models report
        // that calibration is not required.
        if (pm instanceof MultipassCalibration) {
            trainPref = "Uses " + ((MultipassCalibration) pm).getPreferredCalibrationMethod()
                    + " calibration";
        } else if (pm instanceof Calibration) {
            trainPref = "Uses " + MultipassCalibration.CalibrationMethod.ONEPASS
                    + " calibration";
        }
        trainPrefLabel.setText(trainPref);

        for (int i = configsTableModel.getRowCount() - 1; i >= 0; i--) {
            configsTableModel.removeRow(i);
        }

        // Names and values are paired by index, so configNames must list at least as many entries,
        // in the same order, as the config strings. A shorter name list throws at
        // configNames.get(i).
        ArrayList<String> configNames = pm.getConfigNames();
        List<String> configs = GUIToolkit.getConfigStrings(pm.getConfigs());
        // A null or empty config list disables the Configs tab. Because the rows were already
        // cleared, the table is then left empty.
        if (configs != null && configs.size() > 0) {
            super.setEnabledAt(1, true);
            for (int i = 0; i < configs.size(); i++) {
                configsTableModel.addRow(new Object[]{configNames.get(i), configs.get(i)});
            }
        } else {
            super.setEnabledAt(1, false);
        }
        tagsListModel.removeAllElements();
        // Each input slot adds one entry, so the list length always equals the input count. An
        // unbound (null) slot shows as "Unbound".
        for (Signal sig : pm.getInputSignals()) {
            tagsListModel.addElement((sig != null) ? sig.getTag().getName() : "Unbound");
        }
        predTagsListModel.removeAllElements();
        // Each data stream adds one output entry; a null stream shows as "N/A".
        for (DataStream stream : pm.getDataStreams()) {
            predTagsListModel.addElement((stream != null) ? stream.getName() : "N/A");
        }
    }
}
