/*
 * Shows a functional component's properties in three tabs: its image with a display-name flag, the
 * decision models tied to it, and the prognostic models tied to it. The constructor builds every
 * widget once through initComponents and attaches a mouse handler to each model list. Each later
 * setElement call refills those same widgets through populate and then revalidates. populate looks
 * up the component's project, keeps only the decision nodes, UCond and prognostic models
 * associated with the component, and disables a model tab when its list comes out empty.
 * Double-clicking an entry in either list passes it to the design window's matching edit method.
 */
package com.solralia.gui;

import com.solralia.core.PrognosticModel;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.PHMIconManager;
import com.solralia.model.UCond;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.Project;
import com.solralia.utils.NamableComparator;
import com.solralia.wizard.util.Constants;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Used for drawing the properties window in the Design Interface for Functional Components
 */
public class ComponentPropertiesPanel extends JTabbedPane
{
	/**
	 * One panel per tab; the add calls at the end of initComponents place these at tab indices 0,
	 * 1 and 2, and populate enables or disables tabs 1 and 2 by those numbers.
	 */
	JPanel propertiesPanel;
	JPanel diagnosisPanel;
	JPanel	prognosisPanel;
	
	// Properties panel components
	JCheckBox nameCheckBox;
	JLabel imageLabel;
	JScrollPane imagePane;
	
	// Diagnosis panel components
	JList diagModelList;
	JScrollPane diagModelListPane;
	/**
	 * Backing model of diagModelList; populate clears and refills it on every setElement call, and
	 * whether it ends up empty decides if tab 1 is enabled.
	 */
	DefaultListModel diagModelListModel;
	
	// Prognosis panel components
	JList progModelList;
	JScrollPane progModelListPane;
	/**
	 * Backing model of progModelList; populate refills it on every setElement call, and whether it
	 * ends up empty decides if tab 2 is enabled.
	 */
	DefaultListModel progModelListModel;
	
	/**
	 * Receives the edit calls MouseHandler makes when a listed model is double-clicked.
	 */
	DesignWindow designWin;
	
	public ComponentPropertiesPanel(Constants.COLOR_THEME theme, DesignWindow designWin)
	{
		// Used to open the editors for the listed models
		this.designWin = designWin;
		
		initComponents(theme);
		
        // The handlers can only be attached after initComponents, because that is where both lists
        // are created; each handler reads the selection of its own list only.
        diagModelList.addMouseListener(new MouseHandler(diagModelList));
        progModelList.addMouseListener(new MouseHandler(progModelList));
        
        setMinimumSize(new Dimension(260, 155));
	}
	
	/**
	 * Refills every tab for cm and then revalidates so the new icon and list contents are laid out
	 * again. cm must belong to a Project reachable through UserToolkit.getParent, because populate
	 * calls that project's managers directly.
	 */
	public void setElement(MComponent cm)
	{
		populate(cm);
		validate();
		
	}
	
	private void initComponents(Constants.COLOR_THEME theme)
	{
		propertiesPanel = new JPanel();
		
		diagnosisPanel = new JPanel();
		
		prognosisPanel = new JPanel();
		
		nameCheckBox = new JCheckBox();
        
        imageLabel = new JLabel();
        imagePane = new JScrollPane();
        
        diagModelList = new JList();
        diagModelListPane = new JScrollPane();
        diagModelListModel = new DefaultListModel();
        
        progModelList = new JList();
        progModelListPane = new JScrollPane();
        progModelListModel = new DefaultListModel();
        
        GridBagConstraints gbc = null;
        
        // PROPERTIES PANEL
        
        propertiesPanel.setLayout(new GridBagLayout());
        propertiesPanel.setBackground(theme.panelBackGround);
        propertiesPanel.setForeground(theme.panelForeGround);
        
        // DIAGNOSIS PANEL
        
        diagnosisPanel.setLayout(new GridBagLayout());
        diagnosisPanel.setBackground(theme.panelBackGround);
        diagnosisPanel.setForeground(theme.panelForeGround);
        
        // PROGNOSIS PANEL
        
        prognosisPanel.setLayout(new GridBagLayout());
        prognosisPanel.setBackground(theme.panelBackGround);
        prognosisPanel.setForeground(theme.panelForeGround);
        
        // PROPERTIES PANEL
        
        // Associated image
        
        imageLabel.setBackground(theme.panelBackGround);
        imageLabel.setForeground(theme.panelForeGround);
        
        imagePane.setBackground(theme.panelBackGround);
        imagePane.setForeground(theme.panelForeGround);
        
        imagePane.getViewport().add(imageLabel);
        
        // Row 0 has weights 1,1 and fill BOTH, so the image pane takes all spare space as the tab
        // grows; the checkbox row below has vertical weight 0 and keeps its natural height.
        gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
		
        propertiesPanel.add(imagePane, gbc);
        
        nameCheckBox.setText("Display Name");
        // Disabled, so the box only mirrors the component's display-label flag as set by populate
        // and cannot be toggled from this panel.
        nameCheckBox.setEnabled(false);
        nameCheckBox.setBackground(theme.panelBackGround);
        nameCheckBox.setForeground(theme.panelForeGround);
        
        gbc = new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0);
        
        propertiesPanel.add(nameCheckBox, gbc);
        
        // DIAGNOSIS PANEL
        
        // Diagnostic models
        
        diagModelList.setModel(diagModelListModel);
        diagModelList.setBackground(theme.panelBackGround);
        diagModelList.setForeground(theme.panelForeGround);
        diagModelList.setAutoscrolls(false);
        
        diagModelListPane.getViewport().add(diagModelList);
        diagModelListPane.setBackground(theme.panelBackGround);
        diagModelListPane.setForeground(theme.panelForeGround);
        diagModelListPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
        
        gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
        
        diagnosisPanel.add(diagModelListPane, gbc);
        
        // PROGNOSIS PANEL
        
        progModelList.setModel(progModelListModel);
        progModelList.setBackground(theme.panelBackGround);
        progModelList.setForeground(theme.panelForeGround);
        progModelList.setAutoscrolls(false);
        
        progModelListPane.getViewport().add(progModelList);
        progModelListPane.setBackground(theme.panelBackGround);
        progModelListPane.setForeground(theme.panelForeGround);
        progModelListPane.setBorder(BorderFactory.createLineBorder(theme.componentForeGround, 1));
        
        gbc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
			GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);
        
        prognosisPanel.add(progModelListPane, gbc);
        
        // Insertion order fixes the tab indices: Properties 0, Diagnostic Models 1, Prognostic
        // Models 2. Reordering these calls would change which tab populate switches on and off.
        add("Properties", propertiesPanel);
        add("Diagnostic Models", diagnosisPanel);
        add("Prognostic Models", prognosisPanel);
        
	}
	
	/**
	 * Assumes initComponents has already run, because it writes into the list models and widgets
	 * created there. Each call fully replaces the previous component's entries.
	 */
	private void populate(MComponent cm)
	{
		// Properties panel
		
		nameCheckBox.setSelected(cm.getCompDisplay().isDisplayLabel());
		
		Icon icon = PHMIconManager.getIcon(cm.getCompDisplay().getImageData());
        // The icon and tooltip are set only when the icon manager returns an icon for the image
        // data; otherwise both are cleared.
        if (icon != null)
        {
            imageLabel.setIcon(icon);
            // The tooltip shows the string form of the component's image data.
            imageLabel.setToolTipText(cm.getCompDisplay().getImageData().toString());
        }
        else
        {
            imageLabel.setIcon(null);
            imageLabel.setToolTipText(null);
        }
        
        // Diagnosis Panel
        
        Project project = UserToolkit.getParent(Project.class, cm);
        
        // Populate with the decision models
        diagModelListModel.removeAllElements();
        
        // Collect up all the decision models
        ArrayList<DecisionNode> nodes = new ArrayList<DecisionNode>();
        // A decision node is kept only when its associated element equals cm. The kept nodes are
        // then sorted by name, so the shown order does not depend on the order the manager holds
        // them in.
        for (DecisionNode node : project.getDecisionExpertManager().getBNet().getDecisionNodeManager().getElements())
        {
        	if (cm.equals(node.getAssocElement()))
        	{
        		nodes.add(node);
        	}
        }
        
        // Sort by name
        Collections.sort(nodes, new NamableComparator());
        
        // Add them to the list
        for (DecisionNode node : nodes)
        {
        	diagModelListModel.addElement(node);
        }
       
        // Empty previously assigned nodes
        nodes.clear();
        
        // Check for UCond models
        if (cm.equals(project.getDecisionExpertManager().getUCond().getAssocComponent()))
        {
        	// The project's UCond is appended after the sorted decision nodes, so when it is tied
        	// to cm it is always the last entry in the list.
        	diagModelListModel.addElement(project.getDecisionExpertManager().getUCond());
        }
        
        // Enable/disable the tab based on populated or not populated
        if (diagModelListModel.isEmpty())
		{
			setEnabledAt(1, false);
		}
		else
		{
			setEnabledAt(1, true);
		}
        
        // Populate with the prognostic models
        progModelListModel.removeAllElements();
        
        // Collect up all the models
        ArrayList<PrognosticModel> progModels = new ArrayList<PrognosticModel>();
        for (PrognosticModel pm : project.getProgModelManager().getElements())
        {
        	// Prognostic models are matched by comparing cm's name with the model's
        	// associated-component value, whereas decision nodes are matched by comparing the
        	// element itself.
        	if (cm.getName().equals(pm.getAssociatedComponent()))
        	{
        		progModels.add(pm);
        	}
        }
        
        // Sort by name
        Collections.sort(progModels, new NamableComparator());
        
        // Add them to the list
        for (PrognosticModel pm : progModels)
        {
        	progModelListModel.addElement(pm);
        }
        
        // Enable/disable the tab based on populated or not populated
        if (progModelListModel.isEmpty())
		{
			setEnabledAt(2, false);
		}
		else
		{
			setEnabledAt(2, true);
		}
        
	}
	
	/**
	 * Opens the matching editor when an entry in one of the two model lists is double-clicked with
	 * the left button.
	 */
	class MouseHandler extends MouseAdapter
    {
		JList list;
    	
    	public MouseHandler(JList list)
    	{
    		this.list = list;
    	}
    	
		@Override
        public void mousePressed(MouseEvent e)
        {
            // Acts on the list's current selection rather than on the point clicked. A press on a
            // list with nothing selected returns here without doing anything.
            Object element = list.getSelectedValue();
            if (element == null) return;
            
            // Deal with double click
                  
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1)
            {
               if (element instanceof DecisionNode)
               {
               		try
               		{
               			// setCursor resolves to the enclosing panel, since MouseAdapter has no
               			// such method. The finally block restores the default cursor even if the
               			// edit call throws.
               			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               			designWin.edit((DecisionNode) element);
               		}
               		finally
               		{
               			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               		}
               }
               else if (element instanceof UCond)
               {
            	   try
            	   {
            		   setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            		   designWin.edit((UCond) element);
            	   }
            	   finally
            	   {
            		   setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            	   }
               }
               else if (element instanceof PrognosticModel)
               {
            	   try
            	   {
            		   setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            		   designWin.edit((PrognosticModel) element);
            	   }
            	   finally
            	   {
            		   setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            	   }
               }
            }
        }
    }
}
