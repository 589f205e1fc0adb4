/*
 * Shows a FaultDetectorManager as one read-only "Properties" tab. Its single-column table holds
 * one line counting the manager's elements. The constructor builds and themes the table once, and
 * setElement refills it for each manager shown.
 */
package com.solralia.gui;

import com.solralia.model.FaultDetectorManager;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Single "Properties" tab with a one-row table that tells how many fault detectors the manager
 * holds.
 */
public class FaultDetManagerPropertiesPanel extends JTabbedPane {

    DefaultTableModel configsTableModel;

    public FaultDetManagerPropertiesPanel(Constants.COLOR_THEME theme) {
        JPanel propertiesPanel = new JPanel(new BorderLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        // isCellEditable returns false for every cell, so the count cannot be edited in place.
        configsTableModel = new DefaultTableModel(new Object[][]{}, new String[]{"Contains"}) {
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }
        };
        JTable configsTable = new JTable(configsTableModel);
        configsTable.getTableHeader().setReorderingAllowed(false);
        configsTable.setBackground(theme.panelBackGround);
        configsTable.setShowGrid(false);
        configsTable.getColumnModel().getColumn(0).setCellRenderer(new CustomTableCellRenderer(theme, true));
        configsTable.getColumnModel().getColumn(0).setHeaderRenderer(new TableHeaderRenderer(theme));
        JScrollPane configsTablePane = new JScrollPane(configsTable);
        configsTablePane.getViewport().setBackground(theme.panelBackGround);
        configsTablePane.setBorder(BorderFactory.createEmptyBorder());
        propertiesPanel.add(configsTablePane, BorderLayout.CENTER);
        add("Properties", propertiesPanel);
        setMinimumSize(new Dimension(300, 100));
    }

    public void setElement(FaultDetectorManager fdMngr) {
        // Clearing the rows first keeps exactly one row however often setElement is called.
        configsTableModel.setRowCount(0);
        int num = fdMngr.getElements().size();
        // The text is "No Fault Detector" for 0, "1 Fault Detector" for 1 and "4 Fault Detectors"
        // for 4; the plural s is added only above 1.
        configsTableModel.addRow(new Object[]{(num == 0 ? "No" : String.valueOf(num))
                + " Fault Detector" + (num > 1 ? "s" : "")});
        validate();
    }
}
