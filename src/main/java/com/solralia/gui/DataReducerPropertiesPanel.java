/*
 * Shows a read-only view of a calibration data reducer in a two-tab pane. The "Properties" tab
 * holds the reducer's name and description, a table of its old portion, new portion and target
 * size, and a check box showing whether it is enabled. The "Configs" tab lists configuration
 * name/value pairs. The constructor builds and themes every component once through initComponents,
 * and setElement then refills them from a reducer. setElement can be called repeatedly, because
 * each fill clears the previous rows first.
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.project.model.CalibrationDataReducer;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

public class DataReducerPropertiesPanel extends JTabbedPane
{
	/**
	 * Column positions in configsTable, used through ordinal() to look up columns for renderers,
	 * so the order must match the model's "Name", "Value" columns.
	 */
	private enum CONFIG_TABLE_COLUMN
	{
		NAME,

		VALUE
	}

	/**
	 * Column positions in drTable, looked up the same way and matching the model's two
	 * blank-headed columns.
	 */
	private enum TABLE_COLUMN
	{
		NAME,

		VALUE
	}

	JPanel propertiesPanel;

	JPanel configsPanel;

	JTextArea dataReducerDesc;

	JScrollPane dataReducerDescPane;

	JCheckBox enabledCheckBox;

	JTable drTable;

	JScrollPane drTablePane;

	DefaultTableModel drTableModel;

	JTable configsTable;

	JScrollPane configsTablePane;

	DefaultTableModel configsTableModel;

	public DataReducerPropertiesPanel(Constants.COLOR_THEME theme)
	{
		initComponents(theme);

		setMinimumSize(new Dimension(267, 177));
	}

	/**
	 * Refills every component from the reducer, then calls validate so the layout picks up the new
	 * contents; reducer must not be null because populate dereferences it straight away.
	 */
	public void setElement(CalibrationDataReducer reducer)
	{
		populate(reducer);

		validate();
	}

	private void initComponents(Constants.COLOR_THEME theme)
	{

		propertiesPanel = new JPanel();
		configsPanel = new JPanel();

		dataReducerDesc = new JTextArea();
		dataReducerDescPane = new JScrollPane();

		drTable = new JTable();
		drTablePane = new JScrollPane();

		enabledCheckBox = new JCheckBox("Enabled");

		configsTable = new JTable();
		configsTablePane = new JScrollPane();

		GridBagConstraints gbc = null;

		propertiesPanel.setLayout(new GridBagLayout());
		propertiesPanel.setBackground(theme.panelBackGround);
		propertiesPanel.setForeground(theme.panelForeGround);

		configsPanel.setLayout(new GridBagLayout());
		configsPanel.setBackground(theme.panelBackGround);
		configsPanel.setForeground(theme.panelForeGround);

		dataReducerDesc.setBackground(theme.panelBackGround);
		dataReducerDesc.setForeground(theme.panelForeGround);
		// Disabled so the description cannot be edited; populate later resets its caret to the
		// start of each new text.
		dataReducerDesc.setEnabled(false);
		dataReducerDesc.setLineWrap(true);
		dataReducerDesc.setWrapStyleWord(true);
		dataReducerDesc.setAutoscrolls(false);

		dataReducerDescPane.getViewport().add(dataReducerDesc);
		dataReducerDescPane.setBackground(theme.panelBackGround);
		dataReducerDescPane.setForeground(theme.panelForeGround);

		dataReducerDescPane.setBorder(BorderFactory.createLineBorder(
				theme.componentForeGround, 1));

		// Row 0 of propertiesPanel. Weights of 1.0 here and on the table in row 1 make the two
		// share any extra height equally.
		gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(1, 1, 1, 1), 0, 0);

		propertiesPanel.add(dataReducerDescPane, gbc);

		// Two String columns with blank headers; canEdit below makes isCellEditable return false
		// for both columns, so every row is display-only.
		drTableModel = new DefaultTableModel(new Object[][] {},
				new String[] { "", "" })
		{
			Class[] types = new Class[] { java.lang.String.class,
					java.lang.String.class };

			boolean[] canEdit = new boolean[] { false, false };

			public Class getColumnClass(int columnIndex)
			{
				return types[columnIndex];
			}

			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				return canEdit[columnIndex];
			}
		};

		drTable.setModel(drTableModel);
		drTable.getTableHeader().setReorderingAllowed(false);
		drTable.setBackground(theme.panelBackGround);
		drTable.setForeground(theme.componentForeGround);
		drTable.setGridColor(theme.panelBackGround);
		drTable.setCellSelectionEnabled(false);
		drTable.setShowGrid(false);

		CustomTableCellRenderer cr = new CustomTableCellRenderer(theme);
		TableHeaderRenderer tr = new TableHeaderRenderer(theme);

		drTable.getColumnModel().getColumn(TABLE_COLUMN.NAME.ordinal())
				.setCellRenderer(cr);

		drTable.getColumnModel().getColumn(TABLE_COLUMN.VALUE.ordinal())
				.setCellRenderer(cr);

		drTable.getColumnModel().getColumn(TABLE_COLUMN.NAME.ordinal())
				.setHeaderRenderer(tr);

		drTable.getColumnModel().getColumn(TABLE_COLUMN.VALUE.ordinal())
				.setHeaderRenderer(tr);

		drTable.setBackground(theme.panelBackGround);
		drTablePane.setForeground(theme.panelForeGround);
		drTablePane.getViewport().setBackground(theme.panelBackGround);
		drTablePane.getViewport().setForeground(theme.panelForeGround);
		drTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
		drTablePane.setBorder(BorderFactory.createEmptyBorder());
		drTablePane.setViewportView(drTable);

		gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(1, 1, 1, 1), 0, 0);

		propertiesPanel.add(drTablePane, gbc);

		enabledCheckBox.setBackground(theme.panelBackGround);
		enabledCheckBox.setForeground(theme.panelForeGround);
		// Disabled so the box only reflects the reducer's state and cannot be toggled by the user.
		enabledCheckBox.setEnabled(false);
		// Row 2 with weighty 0, so the check box keeps its preferred height while rows 0 and 1
		// take the extra space.
		gbc = new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(1, 1, 1, 1), 0, 0);
		propertiesPanel.add(enabledCheckBox, gbc);

		// Same read-only pattern as drTableModel, but the Value column is typed Object.
		configsTableModel = new DefaultTableModel(new Object[][] {},
				new String[] { "Name", "Value", })
		{
			Class[] types = new Class[] { java.lang.String.class,
					java.lang.Object.class };

			boolean[] canEdit = new boolean[] { false, false };

			public Class getColumnClass(int columnIndex)
			{
				return types[columnIndex];
			}

			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				return canEdit[columnIndex];
			}
		};

		configsTable.setModel(configsTableModel);
		configsTable.getTableHeader().setReorderingAllowed(false);
		configsTable.setBackground(theme.panelBackGround);
		configsTable.setForeground(theme.componentForeGround);
		configsTable.setCellSelectionEnabled(false);
		configsTable.setShowGrid(false);

		cr = new CustomTableCellRenderer(theme, true);
		tr = new TableHeaderRenderer(theme);

		configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.NAME.ordinal())
				.setCellRenderer(cr);

		configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.VALUE.ordinal())
				.setCellRenderer(cr);

		configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.NAME.ordinal())
				.setHeaderRenderer(tr);

		configsTable.getColumnModel().getColumn(CONFIG_TABLE_COLUMN.VALUE.ordinal())
				.setHeaderRenderer(tr);

		configsTablePane.setBackground(theme.panelBackGround);
		configsTablePane.setForeground(theme.panelForeGround);
		configsTablePane.getViewport().setBackground(theme.panelBackGround);
		configsTablePane.getViewport().setForeground(theme.panelForeGround);

		configsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
		configsTablePane.setBorder(BorderFactory.createEmptyBorder());

		configsTablePane.setViewportView(configsTable);

		// The only child of configsPanel, so it fills the panel whatever its grid row.
		gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(1, 1, 1, 1), 0, 0);

		configsPanel.add(configsTablePane, gbc);

		// Insertion order fixes the tab indices, Properties at 0 and Configs at 1; populate relies
		// on index 1 when it enables or disables the Configs tab.
		add("Properties", propertiesPanel);
		add("Configs", configsPanel);
	}

	@SuppressWarnings("unchecked")
	private void populate(CalibrationDataReducer reducer)
	{
		// The name goes on the first line and the description on the following lines; line
		// wrapping handles long descriptions.
		String desc = reducer.getDataReducer().getName() + "\n"
				+ reducer.getDataReducer().getDescription();

		dataReducerDesc.setText(desc);
		// Resets the caret and selection to position 0, the start of the new text.
		dataReducerDesc.select(0, 0);
		
		boolean enabled = reducer.isEnabled();

		enabledCheckBox.setSelected(enabled);

		// Rows are removed from last to first, so removing one never shifts the index of a row
		// still to be removed; this drops the previous reducer's rows.
		for (int i = drTableModel.getRowCount() - 1; i >= 0; i--)
		{
			drTableModel.removeRow(i);
		}

		// Appending "" turns each number into a String to match the column type; for example, a
		// portion of 0.5 shows as "0.5".
		drTableModel.addRow(new Object[] { "Old Portion",
				reducer.getOldPortion() + "" });

		drTableModel.addRow(new Object[] { "New Portion",
				reducer.getNewPortion() + "" });

		drTableModel.addRow(new Object[] { "Target Size",
				reducer.getCalibrationBlockSize() + "" });

		for (int i = configsTableModel.getRowCount() - 1; i >= 0; i--)
		{
			configsTableModel.removeRow(i);
		}

		// Names and config strings are paired by index, so configNames needs at least as many
		// entries as configs, or get(i) throws.
		ArrayList<String> configNames = reducer.getDataReducer()
				.getConfigNames();

		List<String> configs = GUIToolkit.getConfigStrings(reducer
				.getDataReducer().getConfigs());

		// A null or empty config list disables the Configs tab, and its rows have already been
		// cleared above.
		if (configs != null && configs.size() > 0)
		{
			super.setEnabledAt(1, true);

			for (int i = 0; i < configs.size(); i++)
			{
				configsTableModel.addRow(new Object[] { configNames.get(i),
						configs.get(i) });
			}
		} else
		{
			super.setEnabledAt(1, false);
		}
	}
}
