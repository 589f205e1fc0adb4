/*
 * Shows a correlation model in three tabs. Tags lists its tags sorted by name. Modes shows the
 * phase detector's name and description above a table of phases with their enabled and trained
 * flags. Configs lists the detector's configuration name/value pairs. initComponents builds every
 * widget once from the constructor; setElement then calls populate, which clears and refills each
 * list and table from the model and revalidates. The Configs tab, at index 2, is enabled only when
 * the detector reports at least one configuration.
 */
package com.solralia.gui;

import com.solralia.core.RTag;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.utils.NamableComparator;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

public class CorrelationModelPropertiesPanel extends JTabbedPane
{
	/**
	 * One panel per tab, added in this order, so Tags is index 0, Modes 1 and Configs 2.
	 */
	JPanel tagsPanel;
	JPanel modesPanel;
	JPanel configsPanel;
	
	JList tagsList;
	JScrollPane tagsListPane;
	DefaultListModel tagsListModel;
		
	/**
	 * Read-only text area that shows the phase detector's name on the first line and its
	 * description below it.
	 */
	JTextArea phaseDetDesc;

	JScrollPane phaseDetDescPane;

	JTable modesTable;
	JScrollPane modesTablePane;
	DefaultTableModel modesTableModel;
	
	JTable configsTable;
	JScrollPane configsTablePane;
	DefaultTableModel configsTableModel;
		
	/**
	 * Ordinals match the order of the configs table header, so NAME is column 0 and VALUE is
	 * column 1.
	 */
	private static enum CONFIG_TABLE_COLUMN { NAME, VALUE } ;
	
	/**
	 * Ordinals match the modes table header, so MODE, ENABLED and TRAINED are columns 0, 1 and 2.
	 */
	private static enum MODE_TABLE_COLUMN { MODE, ENABLED, TRAINED };

	public CorrelationModelPropertiesPanel(Constants.COLOR_THEME theme)
	{
		initComponents(theme);
		
		setMinimumSize(new Dimension(267, 170));
	}
	
	public void setElement(CorrelationModel cm)
	{
		populate(cm);
		validate();
		
	}

	private void initComponents(Constants.COLOR_THEME theme)
	{
		tagsPanel = new JPanel();
		modesPanel = new JPanel();
		configsPanel = new JPanel();
		
		tagsList = new JList();
		tagsListPane = new JScrollPane();
		tagsListModel = new DefaultListModel();

		phaseDetDesc = new JTextArea();
		phaseDetDescPane = new JScrollPane();

		modesTable = new JTable();
		modesTablePane = new JScrollPane();
		
		configsTable = new JTable();
		configsTablePane = new JScrollPane();
	

		GridBagConstraints gbc = null;

		// TAGS PANEL

		tagsPanel.setLayout(new GridBagLayout());
		tagsPanel.setBackground(theme.panelBackGround);
		tagsPanel.setForeground(theme.panelForeGround);

		// MODES PANEL
		
		modesPanel.setLayout(new GridBagLayout());
		modesPanel.setBackground(theme.panelBackGround);
		modesPanel.setForeground(theme.panelForeGround);
		
		// CONFIGS PANEL
		
		configsPanel.setLayout(new GridBagLayout());
		configsPanel.setBackground(theme.panelBackGround);
		configsPanel.setForeground(theme.panelForeGround);
		
		// TAGS PANEL

		// Tags
		tagsList.setModel(tagsListModel);
		tagsList.setBackground(theme.panelBackGround);
		tagsList.setForeground(theme.panelForeGround);
		tagsList.setAutoscrolls(false);

		tagsListPane.getViewport().add(tagsList);
		tagsListPane.setBackground(theme.panelBackGround);
		tagsListPane.setForeground(theme.panelForeGround);
		tagsListPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));

		gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);

		tagsPanel.add(tagsListPane, gbc);

		// MODES PANEL
		
		phaseDetDesc.setBackground(theme.panelBackGround);
		phaseDetDesc.setForeground(theme.panelForeGround);
		// Disabled, so the description cannot be edited from this panel.
		phaseDetDesc.setEnabled(false);
		phaseDetDesc.setAutoscrolls(false);
		
		phaseDetDescPane.getViewport().add(phaseDetDesc);
		phaseDetDescPane.setBackground(theme.panelBackGround);
		phaseDetDescPane.setForeground(theme.panelForeGround);
		phaseDetDescPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
		
		// The description goes in row 0 and the phase table in row 1 of the same panel. Both have
		// vertical weight 1, so they share the tab's height.
		gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
		
		modesPanel.add(phaseDetDescPane, gbc);

		modesTableModel = new DefaultTableModel(new Object[][] {}, new String[] { "Mode", "Enabled", "Trained" }) 
		{
			// data types for entire column (all rows)
			Class[] types = new Class[] { String.class, Boolean.class, Boolean.class };

			// True if a cell is editable, false otherwise.
			boolean[] canEdit = new boolean[] { false, false, false };

			// Types are looked up by column index in the arrays above: the mode name is a String
			// and the two flags are Booleans. Every cell is read-only.
			@Override
			// return a Class for a particular column
			public Class getColumnClass(int columnIndex) 
			{
				return types[columnIndex];
			}

			@Override
			// return true if the cell at rowIndex and columnIndex is editable.
			public boolean isCellEditable(int rowIndex, int columnIndex) 
			{
				return canEdit[columnIndex];
			}
		};

		modesTable.setModel(modesTableModel);
		// Disabling table header reordering and dragging
		modesTable.getTableHeader().setReorderingAllowed(false);
		modesTable.setBackground(theme.panelBackGround);
		modesTable.setForeground(theme.componentForeGround);
		modesTable.setCellSelectionEnabled(false);
		modesTable.setShowGrid(false);

		// One cell renderer and one header renderer are shared by all three mode columns.
		CustomTableCellRenderer cr = new CustomTableCellRenderer(theme, true);
		TableHeaderRenderer tr = new TableHeaderRenderer(theme);

		modesTable.getColumnModel().getColumn(MODE_TABLE_COLUMN.MODE.ordinal()).setCellRenderer(cr);
		modesTable.getColumnModel().getColumn(MODE_TABLE_COLUMN.ENABLED.ordinal()).setCellRenderer(cr);
		modesTable.getColumnModel().getColumn(MODE_TABLE_COLUMN.TRAINED.ordinal()).setCellRenderer(cr);

		modesTable.getColumnModel().getColumn(MODE_TABLE_COLUMN.MODE.ordinal()).setHeaderRenderer(tr);
		modesTable.getColumnModel().getColumn(MODE_TABLE_COLUMN.ENABLED.ordinal()).setHeaderRenderer(tr);
		modesTable.getColumnModel().getColumn(MODE_TABLE_COLUMN.TRAINED.ordinal()).setHeaderRenderer(tr);

		modesTablePane.setBackground(theme.panelBackGround);
		modesTablePane.setForeground(theme.panelForeGround);
		modesTablePane.getViewport().setBackground(theme.panelBackGround);
		modesTablePane.getViewport().setForeground(theme.panelForeGround);

		modesTablePane.setViewportView(modesTable);
		modesTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
		modesTablePane.setBorder(BorderFactory.createEmptyBorder());

		gbc = new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);

		modesPanel.add(modesTablePane, gbc);

		// CONFIGS PANEL

		configsTableModel = new DefaultTableModel(new Object[][] {}, new String[] { "Name", "Value" }) 
		{
			// data types for entire column (all rows)
			Class[] types = new Class[] { String.class, Object.class };

			// True if a cell is editable, false otherwise.
			boolean[] canEdit = new boolean[] { false, false };

			// The value column is typed Object, so configuration values of any class can be placed
			// in it; both columns are read-only.
			@Override
			// return a Class for a particular column
			public Class getColumnClass(int columnIndex) 
			{
				return types[columnIndex];
			}

			@Override
			// return true if the cell at rowIndex and columnIndex is editable.
			public boolean isCellEditable(int rowIndex, int columnIndex) 
			{
				return canEdit[columnIndex];
			}
		};

		configsTable.setModel(configsTableModel);
		// Disabling table header reordering and dragging
		configsTable.getTableHeader().setReorderingAllowed(false);
		configsTable.setBackground(theme.panelBackGround);
		configsTable.setForeground(theme.componentForeGround);
		configsTable.setCellSelectionEnabled(false);
		configsTable.setShowGrid(false);

		// The configs table gets its own renderer instances rather than reusing the ones assigned
		// to the modes table.
		cr = new CustomTableCellRenderer(theme, true);
		tr = new TableHeaderRenderer(theme);

		configsTable.getColumnModel().getColumn(
				CONFIG_TABLE_COLUMN.NAME.ordinal()).setCellRenderer(cr);

		configsTable.getColumnModel().getColumn(
				CONFIG_TABLE_COLUMN.VALUE.ordinal()).setCellRenderer(cr);

		configsTable.getColumnModel().getColumn(
				CONFIG_TABLE_COLUMN.NAME.ordinal()).setHeaderRenderer(tr);

		configsTable.getColumnModel().getColumn(
				CONFIG_TABLE_COLUMN.VALUE.ordinal()).setHeaderRenderer(tr);

		configsTablePane.setBackground(theme.panelBackGround);
		configsTablePane.setForeground(theme.panelForeGround);
		configsTablePane.getViewport().setBackground(theme.panelBackGround);
		configsTablePane.getViewport().setForeground(theme.panelForeGround);
		configsTablePane.setViewportView(configsTable);
		
		configsTablePane.setViewportBorder(BorderFactory.createEmptyBorder());
		configsTablePane.setBorder(BorderFactory.createEmptyBorder());

		gbc = new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);

		configsPanel.add(configsTablePane, gbc);

		// Adding the tabs in this order makes Configs index 2, the index populate enables and
		// disables.
		add("Tags", tagsPanel);
		add("Modes", modesPanel);
		add("Configs", configsPanel);

	}

	/**
	 * Rebuilds all three tabs for cm. cm's phase manager must supply a phase detector, because its
	 * name, description, config names and configs are all read from it.
	 */
	private void populate(CorrelationModel cm)
	{	
		// TAGS PANEL

		// Populate the tags list
		tagsListModel.removeAllElements();

		// Sort the tags list by name
		ArrayList<RTag> tags = cm.getObsSignalManager().getTags();

		// Collections.sort orders the list returned by getTags in place, using each tag's name.
		Collections.sort(tags, new NamableComparator());

		for (RTag tag : tags) {
			tagsListModel.addElement(tag);
		}

		// MODES PANEL
		
		String desc = cm.getPhaseManager().getPhaseDet().getName() + "\n" + cm.getPhaseManager().getPhaseDet().getDescription();
		phaseDetDesc.setText(desc);
		// Moves the caret back to the start, so the text area shows the beginning of the name and
		// description.
		phaseDetDesc.select(0, 0);
		
		// Populate the table
		for (int i=modesTableModel.getRowCount()-1; i >= 0; i--)
		{
			// Rows are removed from last to first, so each removal leaves the indices still to be
			// removed unchanged.
			modesTableModel.removeRow(i);
		}
		
		for (Phase p : cm.getPhaseManager().getElements())
		{
			// Adds one row per phase in the order the manager holds them; the Trained column shows
			// isCalibrated.
			modesTableModel.addRow(new Object[] { p.getName(), p.isEnabled(), p.isCalibrated() });
		}
		
		// CONFIG PANEL
		
		// Populate the table
		for (int i=configsTableModel.getRowCount()-1; i >= 0; i--)
		{
			configsTableModel.removeRow(i);
		}
		
		// configNames is read with the same index as configs, so it must hold at least as many
		// entries as configs; name i labels value i.
		ArrayList<String> configNames = cm.getPhaseManager().getPhaseDet().getConfigNames();
		ArrayList<Object> configs = cm.getPhaseManager().getPhaseDet().getConfigs();
		
		// Only enable the tab if this phase detector actually has configurations
		if ((configs != null) && (configs.size() > 0))
		{
			// Index 2 is the Configs tab.
			super.setEnabledAt(2, true);
			
			for (int i=0; i < configs.size(); i++)
			{
				configsTableModel.addRow(new Object[] { configNames.get(i), configs.get(i) });
			}
		}
		else
		{
			// With a null or empty config list, the table stays empty after the clearing above and
			// the tab is disabled.
			super.setEnabledAt(2, false);
		}
		
	}
		
}
