/*
 * Shows the read-only properties of one ObservedTag in a tabbed pane with a single "Properties"
 * tab. That tab is a grid with a wrapped description area on top and label/value rows for units,
 * aliases and display format beneath. The constructor builds and themes every component once
 * through initComponents. After that, setElement can be called any number of times: each call
 * overwrites every shown value from the given tag through populate, then revalidates the layout.
 * The JList itself is never replaced; only its backing model is cleared and refilled.
 */
package com.solralia.gui;

import com.solralia.core.Alias;
import com.solralia.core.ObservedTag;
import com.solralia.wizard.util.Constants;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

@SuppressWarnings("serial")
public class ObservedTagPropertiesPanel extends JTabbedPane 
{
	// Constructor components
	JPanel		propertiesPanel;
	/**
	 * Holds the tag name on its first line and the description below it.
	 */
	JTextArea		obsTagDesc;
	JScrollPane	obsTagDescPane;
	JLabel		aliasesLabel;
	JList<String>	aliasesList;
	JScrollPane	aliasesListPane;
	/**
	 * Backing model of aliasesList; populate empties it before refilling, so aliases from a
	 * previously shown tag never remain in the list.
	 */
	DefaultListModel<String> aliasesListModel;
	JLabel		unitsLabel;
	JLabel		units;
	JLabel		formatLabel;
	JLabel		format;
	
	public ObservedTagPropertiesPanel(Constants.COLOR_THEME theme)
	{
		super();
		initComponents(theme);
		setMinimumSize(new Dimension(270, 160));
	}
	
	/**
	 * Replaces everything shown with the values of tag, and the following validate lets the layout
	 * adjust to the new text lengths. tag must not be null, because populate dereferences it at
	 * once.
	 */
	public void setElement(ObservedTag tag)
	{
		populate(tag);
		validate();
	}

	private void initComponents(Constants.COLOR_THEME theme)
	{
		propertiesPanel = new JPanel();
		obsTagDesc = new JTextArea();
		obsTagDescPane = new JScrollPane();
		aliasesLabel = new JLabel();
		aliasesList = new JList<String>();
		aliasesListPane = new JScrollPane();
		aliasesListModel = new DefaultListModel<String>();
		unitsLabel = new JLabel();
		units = new JLabel();
		formatLabel = new JLabel();
		format = new JLabel();
		
		GridBagConstraints gbc = null;
		
		propertiesPanel.setLayout(new GridBagLayout());
		propertiesPanel.setBackground(theme.panelBackGround);
		propertiesPanel.setForeground(theme.panelForeGround);
		
		obsTagDesc.setBackground(theme.panelBackGround);
		obsTagDesc.setForeground(theme.panelForeGround);
		// Disabled so the user cannot edit the text, while line and word wrapping keep long
		// descriptions inside the width of the scroll pane.
		obsTagDesc.setEnabled(false);
		obsTagDesc.setLineWrap(true);
		obsTagDesc.setWrapStyleWord(true);
		obsTagDesc.setAutoscrolls(false);
		obsTagDescPane.getViewport().add(obsTagDesc);
		obsTagDescPane.setBackground(theme.panelBackGround);
		obsTagDescPane.setForeground(theme.panelForeGround);
		obsTagDescPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
		// Row 0 spans both columns and has a vertical weight of 1.0, like the alias list in row 2.
		// The two therefore share any extra height, while the single-line units and formatter rows
		// keep their preferred height.
		gbc = new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.PAGE_START,
    				GridBagConstraints.BOTH, new Insets(1,1,1,1), 0, 0);
		propertiesPanel.add(obsTagDescPane, gbc);
		
		unitsLabel.setText("Units");
		unitsLabel.setBackground(theme.panelBackGround);
		unitsLabel.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
				GridBagConstraints.HORIZONTAL, new Insets(1,1,1,1), 0, 0);
		propertiesPanel.add(unitsLabel, gbc);
		
		units.setText("");
		units.setBackground(theme.panelBackGround);
		units.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
				GridBagConstraints.HORIZONTAL, new Insets(1,1,1,1), 0, 0);
		propertiesPanel.add(units, gbc);
		
		aliasesLabel.setText("Aliases");
		aliasesLabel.setBackground(theme.panelBackGround);
		aliasesLabel.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
				GridBagConstraints.HORIZONTAL, new Insets(1,1,1,1), 0, 0);
		propertiesPanel.add(aliasesLabel, gbc);
		
		// The model is attached once here, so populate only has to change the model's contents for
		// the list to update.
		aliasesList.setModel(aliasesListModel);
		aliasesList.setBackground(theme.panelBackGround);
		aliasesList.setForeground(theme.panelForeGround);
		aliasesList.setAutoscrolls(false);
		aliasesListPane.getViewport().add(aliasesList);
		aliasesListPane.setBackground(theme.panelBackGround);
		aliasesListPane.setForeground(theme.panelForeGround);
		aliasesListPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
		gbc = new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START,
    				GridBagConstraints.BOTH, new Insets(1,1,1,1), 0, 0);
		propertiesPanel.add(aliasesListPane, gbc);
		
		formatLabel.setText("Display Formatter");
		formatLabel.setBackground(theme.panelBackGround);
		formatLabel.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
				GridBagConstraints.HORIZONTAL, new Insets(1,1,1,1), 0, 0);
		propertiesPanel.add(formatLabel, gbc);
		
		format.setText("");
		format.setBackground(theme.panelBackGround);
		format.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
				GridBagConstraints.HORIZONTAL, new Insets(1,1,1,1), 0, 0);
		propertiesPanel.add(format, gbc);
		
		add("Properties", propertiesPanel);
	}
	
	private void populate(ObservedTag tag)
	{
		// Name and description are joined by a newline, for example name "T1" and description
		// "Inlet" display as "T1" on one line and "Inlet" on the next.
		String desc = tag.getName() + '\n' + tag.getDescription();
		obsTagDesc.setText(desc);
		// Puts the caret back at offset 0 with an empty selection, so it marks the start of the
		// name rather than wherever setText left it.
		obsTagDesc.select(0, 0);
		
		aliasesListModel.removeAllElements();
		for(Alias alias : tag.getAliasManager().getElements())
			aliasesListModel.addElement(alias.getName());
		
		units.setText(tag.getUnit());
		
		// A tag with no encoding is shown as "Number", so the formatter label never keeps the
		// previous tag's value.
		if(tag.getEncoding() != null)
			format.setText(tag.getEncoding());
		else
			format.setText("Number");
	}
}
