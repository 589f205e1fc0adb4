/*
 * Summarises what one Phase contains as a single-column, read-only table inside a "Properties"
 * tab, with one row per kind of component. The constructor sets up the table, its theme and its
 * renderers once. Each setElement call goes through populate, which removes all rows and appends
 * five new rows in a fixed order: calibration data reducer, static filters, dynamic filters,
 * predictive models and fault detectors. populate then revalidates. getContentString turns each
 * count and type label into the text of its row.
 */
package com.solralia.gui;

import com.solralia.project.model.Phase;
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

@SuppressWarnings("serial")
public class PhasePropertiesPanel extends JTabbedPane 
{
	/**
	 * Names the table's only column; its ordinal 0 is the column index used when the renderers are
	 * attached.
	 */
	private enum TABLE_COLUMN { CONTENT; }
	
	// Constructor components
	JPanel		propertiesPanel;
	JTable		configsTable;
	JScrollPane	configsTablePane;
	DefaultTableModel configsTableModel;
	
	public PhasePropertiesPanel(Constants.COLOR_THEME theme)
	{
		super();
		initComponents(theme);
		setMinimumSize(new Dimension(267, 140));
	}
	
	public void setElement(Phase phase)
	{
		populate(phase);
		validate();
	}

	private void initComponents(Constants.COLOR_THEME theme)
	{
		propertiesPanel = new JPanel();
		configsTable = new JTable();
		configsTablePane = new JScrollPane();
		
		GridBagConstraints gbc = null;
		
		propertiesPanel.setLayout(new GridBagLayout());
		propertiesPanel.setBackground(theme.panelBackGround);
		propertiesPanel.setForeground(theme.panelForeGround);
		
		configsTableModel = new DefaultTableModel(
				new Object [][] { },
				new String [] { "Contains" })
		{
			// Both arrays are indexed by column and hold one entry each, matching the single
			// "Contains" header; the false entry makes every cell read-only.
			Class<?>[] types = new Class [] { String.class };
			boolean[] canEdit = new boolean [] { false };
				
			public Class<?> getColumnClass(int columnIndex)
	        { return types[columnIndex]; }
									    
	        public boolean isCellEditable(int rowIndex, int columnIndex)
	        { return canEdit [columnIndex]; }
		};
		
		configsTable.setModel(configsTableModel);
		configsTable.getTableHeader().setReorderingAllowed(false);
		configsTable.setBackground(theme.panelBackGround);
		configsTable.setForeground(theme.componentForeGround);
		// Turning off cell selection means clicks do not highlight cells, so the table acts purely
		// as a display.
		configsTable.setCellSelectionEnabled(false);
		configsTable.setShowGrid(false);
		
		// Set individual column renderers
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
    	
		// The bottom inset leaves a 10-pixel margin under the table, and weights of 1.0 in both
		// directions let the table fill the tab.
		gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START,
				GridBagConstraints.BOTH, new Insets(1,1,10,1), 0, 0);
		propertiesPanel.add(configsTablePane, gbc);
		
		add("Properties", propertiesPanel);
	}
	
	/**
	 * Rebuilds the rows for phase, which must not be null. The reducer is a single on/off setting,
	 * so its row gets a count of 1 when enabled and 0 otherwise, giving "1 Calibration Data
	 * Reducer" or "No Calibration Data Reducer".
	 */
	private void populate(Phase phase)
	{
		// Rows are removed from the last index downwards, so each removeRow call uses an index
		// that is still valid after the previous removals.
		for(int i = configsTableModel.getRowCount() - 1; i >= 0; i--)
			configsTableModel.removeRow(i);

		// Calibration Data Reducer
		configsTableModel.addRow(new Object [] { getContentString(phase.getTrainingDataReducer().isEnabled() ? 1 : 0, "Calibration Data Reducer") });
		
		// Static Data Filter
		configsTableModel.addRow(new Object [] { getContentString(phase.getStaticDataFilterManager().getElements().size(), "Static Data Filter") });
		
		// Dynamic Data Filter
		configsTableModel.addRow(new Object [] { getContentString(phase.getDynamicDataFilterManager().getElements().size(), "Dynamic Data Filter") });
		
		// Predictive Model
		configsTableModel.addRow(new Object [] { getContentString(phase.getPredModelManager().getElements().size(), "Predictive Model") });
		
		// Fault Detector
		configsTableModel.addRow(new Object [] { getContentString(phase.getFaultDetManager().getElements().size(), "Fault Detector") });
	}
	
	/**
	 * Builds "No <type>" for zero, otherwise the count followed by the type, and adds a plural s
	 * only above one. For example, 0 gives "No Fault Detector", 1 gives "1 Fault Detector" and 3
	 * gives "3 Fault Detectors".
	 */
	private String getContentString(int num, String type)
	{
		StringBuilder sb = new StringBuilder();
		
		if(num == 0) sb.append("No");
		else if(num > 0) sb.append(num);
		
		sb.append(' ').append(type);
		
		if(num > 1) sb.append('s');
		
		return sb.toString();
	}
}
