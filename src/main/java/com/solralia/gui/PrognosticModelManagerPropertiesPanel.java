/*
 * Shows a single Properties tab whose one-column table states how many prognostic models a
 * PrognosticModelManager holds. The constructor builds and themes the table once and sets a
 * minimum size of 300 by 100 pixels. Each setElement call clears the table, adds one row built by
 * getContentString from the manager's element count, and lays the panel out again.
 */
package com.solralia.gui;

import com.solralia.project.model.PrognosticModelManager;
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

public class PrognosticModelManagerPropertiesPanel extends JTabbedPane {

    /**
     * CONTENT's ordinal 0 addresses the table's only column.
     */
    private enum TABLE_COLUMN {
        CONTENT
    }

    JPanel propertiesPanel;
    JTable configsTable;
    JScrollPane configsTablePane;
    DefaultTableModel configsTableModel;

    public PrognosticModelManagerPropertiesPanel(Constants.COLOR_THEME theme) {

        super();
        initComponents(theme);
        setMinimumSize(new Dimension(300, 100));
    }

    /**
     * Needs a non-null manager, because populate reads its element list directly.
     */
    public void setElement(PrognosticModelManager progModelMngr) {
        populate(progModelMngr);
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

        // One read-only String column headed Contains.
        configsTableModel = new DefaultTableModel(new Object[][]{}, new String[]{"Contains"}) {
            Class[] types = new Class[]{java.lang.String.class};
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
        // The table sits in row 1 and fills all space. The 10-pixel bottom inset leaves a gap
        // under it.
        gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(1, 1, 10, 1), 0, 0);
        propertiesPanel.add(configsTablePane, gbc);

        add("Properties", propertiesPanel);
    }

    private void populate(PrognosticModelManager progModelMngr) {

        //Clear the configs
        for (int i = configsTableModel.getRowCount() - 1; i >= 0; i--)
            configsTableModel.removeRow(i);

        //Populating
        int numProgModels = progModelMngr.getElements().size();
        // The table ends up with exactly one row; for example, 3 models give 3 Prognostic Models.
        String txt = getContentString(numProgModels, "Prognostic Model");
        configsTableModel.addRow(new Object[]{txt});

    }

    /**
     * Builds a count phrase: 0 gives No Prognostic Model, 1 gives 1 Prognostic Model, and 2 or
     * more add a plural s, as in 2 Prognostic Models.
     */
    private String getContentString(int num, String type) {
        StringBuilder sb = new StringBuilder();
        if (num == 0) sb.append("No");
        else if (num > 0) sb.append(num);
        sb.append(' ').append(type);
        if (num > 1) sb.append('s');

        return sb.toString();
    }

}
