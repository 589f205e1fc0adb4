/*
 * Shows a one-tab summary of a data set manager: a single-column table whose one row states how
 * many elements the manager holds and whether it is offline or online. The constructor builds and
 * themes the table once. Each setElement call clears the table and adds the summary row through
 * populate, which builds the text with getContentString.
 */
package com.solralia.gui;

import com.solralia.model.DataSetManager;
import com.solralia.project.model.OfflineDataSetManager;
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

public class DataSetManagerPropertiesPanel extends JTabbedPane
{
	/**
	 * Column position used through ordinal() to look up the table's only column for its renderers.
	 */
	private enum TABLE_COLUMN
	{
		CONTENT
	}

	JPanel propertiesPanel;

	JTable contentsTable;
	
	JScrollPane contentsTablePane;

	DefaultTableModel contentsTableModel;


	public DataSetManagerPropertiesPanel(Constants.COLOR_THEME theme)
	{
		initComponents(theme);
		setMinimumSize(new Dimension(150, 100));
	}

	public void setElement(DataSetManager<?> dSetMngr)
	{
		populate(dSetMngr);
		validate();

	}

	private void initComponents(Constants.COLOR_THEME theme)
	{

		propertiesPanel = new JPanel();

		contentsTable = new JTable();
		contentsTablePane = new JScrollPane();

		GridBagConstraints gbc = null;

		// ****** propertiesPanel ******

		propertiesPanel.setLayout(new GridBagLayout());
		propertiesPanel.setBackground(theme.panelBackGround);
		propertiesPanel.setForeground(theme.panelForeGround);

		// ****** contentsTable ******

		contentsTableModel = new DefaultTableModel(new Object[][] {},
				new String[] {"Contains"})
		{
			Class[] types = new Class[] { java.lang.String.class };

			boolean[] canEdit = new boolean[] { false };

			public Class getColumnClass(int columnIndex)
			{
				return types[columnIndex];
			}

			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				return canEdit[columnIndex];
			}
		};

		contentsTable.setModel(contentsTableModel);
		contentsTable.getTableHeader().setReorderingAllowed(false);
		contentsTable.setBackground(theme.panelBackGround);
		contentsTable.setForeground(theme.componentForeGround);
		
		contentsTable.setCellSelectionEnabled(false);
		contentsTable.setShowGrid(false);
		
		CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
		TableHeaderRenderer tr = new TableHeaderRenderer(theme);

		contentsTable.getColumnModel().getColumn(
				TABLE_COLUMN.CONTENT.ordinal()).setCellRenderer(cr);

		contentsTable.getColumnModel().getColumn(
				TABLE_COLUMN.CONTENT.ordinal()).setHeaderRenderer(tr);

		contentsTablePane.setBackground(theme.panelBackGround);
		contentsTablePane.setForeground(theme.panelForeGround);
		contentsTablePane.getViewport().setBackground(theme.panelBackGround);
		contentsTablePane.getViewport().setForeground(theme.panelForeGround);

		contentsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
		contentsTablePane.setBorder(BorderFactory.createEmptyBorder());
		contentsTablePane.setViewportView(contentsTable);

		// The only child of propertiesPanel, with weights of 1.0 so it fills the tab and a bottom
		// inset of 10.
		gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(1, 1, 10, 1), 0, 0);
		propertiesPanel.add(contentsTablePane, gbc);

		// The only tab, at index 0.
		add("Properties", propertiesPanel);
	}

	/**
	 * Leaves exactly one row. An OfflineDataSetManager is labelled "Offline Data Set", and any
	 * other DataSetManager is labelled "Online Data Set".
	 */
	private void populate(DataSetManager<?> dataSetManager)
	{

		for (int i = contentsTableModel.getRowCount() - 1; i >= 0; i--)
		{
			contentsTableModel.removeRow(i);
		}
		
		if(dataSetManager instanceof OfflineDataSetManager) 
		{
			contentsTableModel.addRow(new Object[] { getContentString(
					dataSetManager.getElements().size(), "Offline Data Set") });
		} else {
			contentsTableModel.addRow(new Object[] { getContentString(
					dataSetManager.getElements().size(), "Online Data Set") });
		}
	}
	
	/**
	 * Builds a count phrase: zero becomes "No", a positive count is written as a number, and more
	 * than one adds a plural "s". For example, 0 gives "No Offline Data Set", 1 gives "1 Online
	 * Data Set" and 3 gives "3 Offline Data Sets".
	 */
	private String getContentString(int num, String type)
	{
		StringBuilder sb = new StringBuilder();
		
		if(num == 0)
		{
			sb.append("No");
		} else if (num > 0 )
		{
			sb.append(num);
		}
		
		// A space always separates the count word from the type.
		sb.append(' ').append(type);

		if (num > 1)
		{
			sb.append('s');
		}

		return sb.toString();
	}
	
	
}
