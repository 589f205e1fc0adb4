/*
 * Shows a read-only, single-tab summary of a data filter manager as a one-column table whose only
 * row states how many elements the manager holds and whether it is static or dynamic. The
 * constructor builds and themes the widgets once through initComponents, and each later setElement
 * call clears and refills the table model and then lays the panel out again.
 */
package com.solralia.gui;

import com.solralia.model.DataFilterManager;
import com.solralia.model.StaticDataFilterManager;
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

public class DataFilterManagerPropertiesPanel extends JTabbedPane {
    JPanel propertiesPanel;
    JTable configsTable;
    JScrollPane configsTablePane;
    DefaultTableModel configsTableModel;
    /**
     * The ordinal of each constant is the column index used when attaching renderers, so CONTENT
     * is 0 and matches the single "Contains" column.
     */
    private enum TABLE_COLUMN {
        CONTENT;
    }
    public DataFilterManagerPropertiesPanel(Constants.COLOR_THEME theme) {
        initComponents(theme);
        setMinimumSize(new Dimension(150, 100));
    }

    public void setElement(DataFilterManager<?> dfMngr) {
        populate(dfMngr);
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

        // initialize empty configsTableModel (custom inner class will prevent cell editing)
        configsTableModel = new DefaultTableModel(new Object[][]{}, new String[]{"Contains"}) {
            // Both arrays are indexed by column index and hold one entry because the model has one
            // column; reporting String lets the table pick a text renderer and edits are refused
            // for every row.
            Class<?>[] types = new Class<?>[]{String.class};
            boolean[] canEdit = new boolean[] { false };

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        };
        // With JTable's default auto-create behaviour this rebuilds the column model from the new
        // table model, so the renderers below must be attached after this call or they would be
        // dropped.
        configsTable.setModel(configsTableModel); // should trigger a reset of the column structure
        configsTable.getTableHeader().setReorderingAllowed(false); // prevent user from reordering columns
        configsTable.setBackground(theme.panelBackGround);
        configsTable.setForeground(theme.componentForeGround);
        configsTable.setCellSelectionEnabled(false);
        configsTable.setShowGrid(false);

        // set table renderer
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

        // Weights of 1.0 in both directions with BOTH fill make the scroll pane take all spare
        // space in the panel, with a 10 pixel gap kept below it.
        gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START,
                GridBagConstraints.BOTH, new Insets(1, 1, 10, 1), 0, 0);
        propertiesPanel.add(configsTablePane, gbc);

        add("Properties", propertiesPanel);
    }

    private void populate(DataFilterManager<?> dfMngr) {
        // clear table
        for (int i=configsTableModel.getRowCount()-1; i>=0; i--) {
            configsTableModel.removeRow(i);
        }

        // fill table
        if (dfMngr instanceof StaticDataFilterManager) {
            configsTableModel.addRow(new Object[]{getContentString(dfMngr.getElements().size(), "Static Data Filter")});
        } else {
            configsTableModel.addRow(new Object[]{getContentString(dfMngr.getElements().size(), "Dynamic Data Filter")});
        }
    }

    /**
     * Builds the count phrase: 0 gives "No Static Data Filter", 1 gives "1 Static Data Filter",
     * and 2 gives "2 Static Data Filters", since the plural s is added only when num is above 1.
     */
    private String getContentString(int num, String type) {
        StringBuilder sb = new StringBuilder();
        if (num == 0) {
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
