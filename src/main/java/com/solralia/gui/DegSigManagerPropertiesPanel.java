/*
 * Shows a tabbed pane with one "Properties" tab holding a single-column, read-only table whose
 * only row states how many degradation signals a manager contains. The constructor builds and
 * themes every component once. setElement can then be called any number of times; each call clears
 * the table, adds one freshly computed row and revalidates the layout.
 */
package com.solralia.gui;

import com.solralia.project.model.DegradationSignalManager;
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

/**
 * Panel used to show static information about a degradation signal manager object.
 *
 */
public class DegSigManagerPropertiesPanel extends JTabbedPane {

    JPanel propertiesPanel;
    JTable configsTable;
    JScrollPane configsTablePane;
    DefaultTableModel configsTableModel;

    /**
     * The ordinal of CONTENT (0) serves as the column index, so the constants must stay in the
     * same order as the model's column names.
     */
    private enum TABLE_COLUMN {
        CONTENT;
    }

    /**
     * Creates an empty properties panel.
     *
     * @param theme the color theme currently in use
     */
    public DegSigManagerPropertiesPanel(Constants.COLOR_THEME theme) {
        initComponents(theme);
        setMinimumSize(new Dimension(300, 100));
    }

    /**
     * Sets the element to be shown in this panel.
     *
     * @param degSigMngr the degradation signal manager to show.
     */
    public void setElement(DegradationSignalManager degSigMngr) {
        // A null manager makes populate throw when it asks for the manager's elements, and by then
        // the previous rows have already been removed.
        populate(degSigMngr);
        validate();
    }

    private void initComponents(Constants.COLOR_THEME theme) {
        propertiesPanel = new JPanel();
        configsTable = new JTable();
        configsTablePane = new JScrollPane();

        // temp values to store gridbag constraints
        GridBagConstraints gbc = null;

        //======== panel ========
        propertiesPanel.setLayout(new GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);

        // ======== table panel ========
        //Create a table model.
        configsTableModel = new DefaultTableModel(new Object[][]{
        }, new String[]{
                "Contains"
        }) {
            // Both arrays hold one entry per column and are indexed directly by columnIndex, so a
            // new column needs an entry in each, or the lookups run out of bounds.
            Class<?>[] types = new Class<?>[]{
                    String.class
            };
            boolean[] canEdit = new boolean[]{
                    false
            };

            public Class<?> getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            // Every cell reports as not editable, whatever the row, because the only entry in
            // canEdit is false.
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
        // Both renderers take the theme, so the cell and header colors match the panel colors set
        // above.
        configsTable.getColumnModel().getColumn(TABLE_COLUMN.CONTENT.ordinal()).setCellRenderer(cr);
        configsTable.getColumnModel().getColumn(TABLE_COLUMN.CONTENT.ordinal()).setHeaderRenderer(tr);

        configsTablePane.setBackground(theme.panelBackGround);
        configsTablePane.setForeground(theme.panelForeGround);
        configsTablePane.getViewport().setBackground(theme.panelBackGround);
        configsTablePane.getViewport().setForeground(theme.panelForeGround);
        configsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
        configsTablePane.setBorder(BorderFactory.createEmptyBorder());

        configsTablePane.setViewportView(configsTable);
        // Grid cell (0,1) with weights 1.0 and BOTH fill lets the scroll pane take all free space
        // in the panel, and the 10-pixel bottom inset leaves a gap below the table.
        gbc = new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.PAGE_START,GridBagConstraints.BOTH,new Insets(1,1,10,1),0,0);
        propertiesPanel.add(configsTablePane, gbc);

        add("Properties", propertiesPanel);
    }

    private void populate(DegradationSignalManager degSigMngr) {
        // Rows are removed from the last index down, so each removal leaves the indices still to
        // be removed unchanged.
        for (int i = configsTableModel.getRowCount()-1; i >= 0; i--) {
            configsTableModel.removeRow(i);
        }

        // The row is rebuilt from the manager's current element count, so a manager with 3
        // elements shows "3 Degradation Signals".
        int numDegSigs = degSigMngr.getElements().size();
        String txt = getContentString(numDegSigs, "Degradation Signal");
        configsTableModel.addRow(new Object[]{txt});
    }

    /**
     * Builds a count phrase: 0 gives "No Degradation Signal", 1 gives "1 Degradation Signal" and 2
     * gives "2 Degradation Signals".
     */
    private String getContentString(int num, String type) {
        StringBuilder sb = new StringBuilder();
        if (num == 0) {
            sb.append("No");
        } else if (num > 0) {
            sb.append(num);
        }

        sb.append(' ').append(type);
        // Only counts above one get the plural 's', so zero stays singular after "No".
        if (num > 1) {
            sb.append('s');
        }
        return sb.toString();
    }

}
