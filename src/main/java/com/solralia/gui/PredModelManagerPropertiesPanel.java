/*
 * Shows a one-tab, one-row summary of how many predictive models a PredictiveModelManager holds.
 * The constructor builds the table once. Each setElement call then replaces its single row with a
 * count phrase built by getContentString and re-runs layout.
 */
package com.solralia.gui;

import com.solralia.project.model.PredictiveModelManager;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class PredModelManagerPropertiesPanel extends JTabbedPane {

    JPanel propertiesPanel;
    JTable configsTable;
    JScrollPane configsTablePane;
    DefaultTableModel configsTableModel;

    /**
     * CONTENT has ordinal 0, the table's only column.
     */
    private enum TABLE_COLUMN {

        CONTENT;
    }

    /**
     * Creates new form PredModelManagerPropertiesPanel
     */
    public PredModelManagerPropertiesPanel(Constants.COLOR_THEME theme) {
        initComponents(theme);
        setMinimumSize(new Dimension(300, 100));
    }

    public void setElement(PredictiveModelManager pmMngr) {
        populate(pmMngr);
        validate();
    }

    private void initComponents(Constants.COLOR_THEME theme) {
        propertiesPanel = new javax.swing.JPanel();
        configsTable = new javax.swing.JTable();
        configsTablePane = new javax.swing.JScrollPane();

        // Assigned once, for the table, before it is added.
        GridBagConstraints gbc = null;

        propertiesPanel.setLayout(new java.awt.GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);

        configsTableModel = new javax.swing.table.DefaultTableModel(
                new Object[][]{}, new String[]{"Contains"}) {

            // The single column holds the plain count phrase from getContentString and cannot be
            // edited.
            Class<?>[] types = new Class[]{java.lang.String.class};
            boolean[] canEdit;

            {
                canEdit = new boolean[]{false};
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
                TABLE_COLUMN.CONTENT.ordinal()).setCellRenderer(cr);
        configsTable.getColumnModel().getColumn(
                TABLE_COLUMN.CONTENT.ordinal()).setHeaderRenderer(tr);

        configsTablePane.setBackground(theme.panelBackGround);
        configsTablePane.setForeground(theme.panelForeGround);
        configsTablePane.getViewport().setBackground(theme.panelBackGround);
        configsTablePane.getViewport().setForeground(theme.panelForeGround);
        configsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        configsTablePane.setBorder(BorderFactory.createEmptyBorder());

        configsTablePane.setViewportView(configsTable);
        // Row 1 is the only row used. weighty 1 with BOTH fill lets the table take the whole
        // panel, and the bottom inset of 10 leaves a gap beneath it.
        gbc = new GridBagConstraints(0, 1, 1, 1, 1, 1,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(1, 1, 10, 1), 0, 0);

        propertiesPanel.add(configsTablePane, gbc);

        add("Properties", propertiesPanel);
    }

    private void populate(PredictiveModelManager pmMngr) {
        // Clearing first keeps the table at exactly one row after each call.
        for (int i = configsTableModel.getRowCount() - 1; i >= 0; i--) {
            configsTableModel.removeRow(i);
        }
        // The count is the size of the manager's element list; for example, 3 elements gives "3
        // Predictive Models".
        configsTableModel.addRow(new Object[]{getContentString(pmMngr.getElements().size(), "Predictive Model")});
    }

    /**
     * Builds a count phrase. For example, 0 gives "No Predictive Model", 1 gives "1 Predictive
     * Model" and 5 gives "5 Predictive Models".
     */
    private String getContentString(int num, String type) {
        StringBuilder sb = new StringBuilder();
        if (num == 0) {
            sb.append("No");
        } else if (num > 0) {
            sb.append(num);
        }
        sb.append(' ').append(type);
        // The plural 's' is added only above one, so zero reads in the singular.
        if (num > 1) {
            sb.append('s');
        }
        return sb.toString();
    }
}
