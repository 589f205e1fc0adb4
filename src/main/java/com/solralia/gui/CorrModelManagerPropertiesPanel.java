/*
 * Shows a one-tab summary of a correlation model manager: a read-only, single-column table whose
 * only row states how many correlation models the manager holds. The constructor builds the table
 * and its renderers once. Each setElement call clears the rows, counts the manager's elements and
 * adds one row of text built by getContentString.
 */
package com.solralia.gui;

import com.solralia.project.model.CorrelationModelManager;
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

public class CorrModelManagerPropertiesPanel extends JTabbedPane
{
	JPanel propertiesPanel;
	
	JTable configsTable;
	JScrollPane configsTablePane;
	DefaultTableModel configsTableModel;
	
	/**
	 * CONTENT has ordinal 0, which is the index of the table's only column, "Contains"; it is used
	 * to pick that column when the renderers are set.
	 */
	private static enum TABLE_COLUMN { CONTENT };

	public CorrModelManagerPropertiesPanel(Constants.COLOR_THEME theme)
	{
		initComponents(theme);
		
        setMinimumSize(new Dimension(150, 100));
	}
	
	public void setElement(CorrelationModelManager corrModelMngr)
	{
		populate(corrModelMngr);
		validate();
		
	}
	
	private void initComponents(Constants.COLOR_THEME theme)
	{
		propertiesPanel = new JPanel();
		
        configsTable = new JTable();
        configsTablePane = new JScrollPane();
        
        GridBagConstraints gbc = null;
        
        // PROPERTIES PANEL
        
        propertiesPanel.setLayout(new GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);
        
        // Correlation Model configs
        configsTableModel = new DefaultTableModel(new Object [][] {}, new String [] { "Contains" })
        {
        	//data types for entire column (all rows)
            Class[] types = new Class [] { String.class};
	    
            //True if a cell is editable, false otherwise.
            boolean[] canEdit = new boolean [] { false};

            // The column class and editability are looked up in the one-entry arrays above by
            // column index, so the single column holds read-only Strings.
            @Override
			//return a Class for a particular column
            public Class getColumnClass(int columnIndex)
            {
                return types [columnIndex];
            }

            //return true if the cell at rowIndex and columnIndex is editable.
            @Override
			public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return canEdit [columnIndex];
            }
        };
        
        configsTable.setModel(configsTableModel);
        // Disabling table header reordering and dragging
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
        
        // Weights 1,1 with fill BOTH let the table fill the tab, and the bottom inset of 10 leaves
        // a gap beneath it.
        gbc = new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets(1, 1, 10, 1), 0, 0);
        
        propertiesPanel.add(configsTablePane, gbc);
        
        add("Properties", propertiesPanel);
        
	}
	
	private void populate(CorrelationModelManager corrModelMngr)
	{
		// Properties panel
		
		// Populate the configs table
		
		for (int i=configsTableModel.getRowCount()-1; i >= 0; i--)
		{
			// Rows are removed from last to first, so each removal leaves the indices still to be
			// removed unchanged.
			configsTableModel.removeRow(i);
		}
		
		int numCorrModels = corrModelMngr.getElements().size();
        
        String txt = getContentString(numCorrModels, "Correlation Model");
        
        // After each call the table holds exactly one row.
        configsTableModel.addRow(new Object[] { txt });
		
	}
	
	/**
	 * Builds a count phrase and adds an "s" only when the count is above one. For example, 0 gives
	 * "No Correlation Model", 1 gives "1 Correlation Model" and 3 gives "3 Correlation Models".
	 */
	private String getContentString(int num, String type)
	{
		StringBuilder sb = new StringBuilder();
		
		if (num == 0)
		{
			sb.append("No");
		}
		else if (num > 0)
		{
			sb.append(num);
		}
		
		sb.append(' ');
		sb.append(type);
		
		if (num > 1) sb.append('s');
		
		return sb.toString();
	}

}
