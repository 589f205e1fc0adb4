/*
 * Shows a read-only summary of a fault detector manager in a tabbed pane with a single
 * "Properties" tab. The constructor builds a one-column themed table, and each setElement call
 * clears it and writes one row counting the manager's elements. populate relies on the model that
 * initComponents creates, so setElement only works after construction.
 */
package com.solralia.gui;

import com.solralia.model.RULFaultDetectorManager;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class RULFaultDetManagerPropertiesPanel extends JTabbedPane {
    JPanel propertiesPanel;

    JTable configsTable;
    JScrollPane configsTablePane;
    DefaultTableModel configsTableModel;

    /**
     * The ordinal of CONTENT (0) is used as the column index for the renderers, so this enum must
     * stay in step with the model's column array.
     */
    private enum TABLE_COLUMN { CONTENT; }


    public RULFaultDetManagerPropertiesPanel(Constants.COLOR_THEME theme) {
        initComponents(theme);
        setMinimumSize(new Dimension(300,100));
    }

    /**
     * Replaces the table contents for a new manager, then validate re-lays out the pane so the new
     * row is shown.
     */
    public void setElement(RULFaultDetectorManager fdMngr) {
        populate(fdMngr);
        validate();
    }

    private void initComponents(Constants.COLOR_THEME theme) {
        propertiesPanel = new JPanel();
        configsTable = new JTable();
        configsTablePane = new JScrollPane();

        GridBagConstraints gbc = null;
        propertiesPanel.setLayout(new GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);

        // Single String column that is never editable; types and canEdit are indexed by column
        // index, so they need one entry per model column.
        configsTableModel = new DefaultTableModel(new Object[][]{},
                new String[]{"Contains"}) {
            Class[] types = new Class[]{String.class};
            boolean[] canEdit = new boolean[]{false};

            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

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
        configsTable.getColumnModel().getColumn(TABLE_COLUMN.CONTENT.ordinal()).setCellRenderer(cr);
        configsTable.getColumnModel().getColumn(TABLE_COLUMN.CONTENT.ordinal()).setHeaderRenderer(tr);

        configsTablePane.setBackground(theme.panelBackGround);
        configsTablePane.setForeground(theme.panelForeGround);
        configsTablePane.getViewport().setBackground(theme.panelBackGround);
        configsTablePane.getViewport().setForeground(theme.panelForeGround);
        configsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        configsTablePane.setBorder(BorderFactory.createEmptyBorder());
        configsTablePane.setViewportView(configsTable);
        // Both weights are 1 and the fill is BOTH, so the scroll pane takes all the panel's space,
        // with a 10-pixel bottom inset.
        gbc = new GridBagConstraints(0, 1, 1, 1, 1d, 1d, GridBagConstraints.PAGE_START,
                GridBagConstraints.BOTH, new Insets(1, 1, 10, 1), 0, 0);
        propertiesPanel.add(configsTablePane, gbc);

        add("Properties", propertiesPanel);
    }

    private void populate(RULFaultDetectorManager fdMngr) {
        // Rows are removed from the last index down, so removing one row never shifts the indices
        // still to be removed.
        for (int i=configsTableModel.getRowCount()-1; i>=0; i--) {
            configsTableModel.removeRow(i);
        }
        // The table only ever holds this one summary row.
        configsTableModel.addRow(new Object[] {getContentString(fdMngr.getElements().size(), "Fault Detector")});
    }

    /**
     * Builds the count label: 0 gives "No Fault Detector", 1 gives "1 Fault Detector", and 3 gives
     * "3 Fault Detectors". A negative count appends no number, leaving " Fault Detector".
     */
    private String getContentString(int num, String type) {
        StringBuilder sb = new StringBuilder();
        if (num==0) {
            sb.append("No");
        } else if (num > 0) {
            sb.append(num);
        }
        sb.append(' ').append(type);
        if (num > 1) {
            sb.append('s');
        }
        return sb.toString();
    }
}
