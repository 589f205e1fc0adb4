/*
 * Provides the first statistics wizard step, where the user moves data sets between an "Unused
 * Data Sets" list and a "Statistics Data Sets" list and sets a filter checkbox. The constructor
 * builds the widgets, then fills the lists from the project's trace data sets, and then wires one
 * ActionHandler to both arrow buttons. The two list models are the shared state: updataDataSetsEDT
 * reconciles them with the project, ActionHandler moves entries between them, and
 * getSelectedDataSets reads the statistics list back out. updataDataSets runs that reconciliation
 * on the event dispatch thread through EDTExecThread.
 */
package com.solralia.wizard.stattool.gui;

import com.solralia.gui.EDTExecThread;
import com.solralia.model.Plot;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class SelectDataSetScreen extends JPanel  {
	private JLabel title;
	private JLabel helpImage;
	private JLabel usedDataSetsLabel;
	private JLabel unusedDataSetsLabel;

	private JFrame parent;
	private JList usedDataSets;
	private JList unusedDataSets;

	private JScrollPane usedDataSetsPane;
	private JScrollPane unusedDataSetsPane;

	private DefaultListModel usedDataSetsListModel;
	private DefaultListModel unusedDataSetsListModel;

	private JButton addButton;
	private JButton removeButton;
	private JCheckBox filterData;

	public SelectDataSetScreen(Project model, ArrayList<Object> dSets, boolean filterDataIn, JFrame parent, Constants.COLOR_THEME theme) {
		this.parent = parent;
		initComponents(theme);
		populate(model, dSets, filterDataIn);

		ActionHandler ah =  new ActionHandler();
		addButton.addActionListener(ah);
		removeButton.addActionListener(ah);
	}

	/**
	 * Each constant's text serves as both the button label and its action command, so
	 * ActionHandler matches buttons by comparing the command with toString(); changing a
	 * description changes both.
	 */
	enum BUTTON_ACTION {
		ADD(">>"), REMOVE("<<");
		String desc;
		BUTTON_ACTION(String description) {
			desc = description;
		}

		@Override
		public String toString() {
			return desc;
		}
	}

	/**
	 * Grid columns are 0 for the unused list, 1 for the arrow buttons, 2 for the statistics list
	 * and 3 for the help icon. The title spans columns 0 to 2.
	 */
	private void initComponents(final Constants.COLOR_THEME theme) {
		title = new javax.swing.JLabel();
		helpImage = new javax.swing.JLabel();
		usedDataSetsLabel = new javax.swing.JLabel();	
		unusedDataSetsLabel = new javax.swing.JLabel();	
		usedDataSetsListModel = new DefaultListModel();
		usedDataSets = new JList(usedDataSetsListModel);
		usedDataSetsPane = new JScrollPane();	

		unusedDataSetsListModel = new DefaultListModel();
		unusedDataSets = new JList(unusedDataSetsListModel);
		unusedDataSetsPane = new JScrollPane();	

		addButton = new javax.swing.JButton();
		removeButton = new javax.swing.JButton();
		filterData = new JCheckBox();

		// The icon is loaded from the classpath, so the image resource must be packaged at this
		// path for the label to show.
		helpImage = new JLabel(new ImageIcon((this.getClass()).getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		helpImage.setToolTipText("Help"); 
		final Constants.COLOR_THEME helpTheme = theme;
		helpImage.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e) {
				String helpText = "Statistics Data Sets: These data sets will be used to compute data statistics.\n" +
				"Statistics Data Sets can be selected by moving the data sets from  the Unused Data Set list to the Statistics Data Set List.";	
				new HelpDialog(parent, helpText, "Statistical Analysis", helpTheme).setVisible(true);		
			}
		});

		GridBagConstraints gbc =  null;

		setLayout(new GridBagLayout());

		setBackground(theme.panelBackGround);
		setForeground(theme.panelForeGround);

		title.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11)); 
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Step 1 - Select Statistics Data Sets");
		title.setBorder(BorderFactory.createEtchedBorder());
		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new java.awt.Insets(15, 20, 0, 0), 0, 0);

		add(title, gbc);

		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new java.awt.Insets(15, 0, 0, 0), 0, 0);
		add(helpImage, gbc);

		unusedDataSetsLabel.setText("Unused Data Sets");
		unusedDataSetsLabel.setBackground(theme.panelBackGround);
		unusedDataSetsLabel.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new java.awt.Insets(5, 20, 5, 10), 0, 0);
		add(unusedDataSetsLabel, gbc);

		usedDataSetsLabel.setText("Statistics Data Sets");
		usedDataSetsLabel.setBackground(theme.panelBackGround);
		usedDataSetsLabel.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new java.awt.Insets(5, 10, 5, 0), 0, 0);
		add(usedDataSetsLabel, gbc);

		unusedDataSetsPane.getViewport().add(unusedDataSets);

		unusedDataSets.setBackground(theme.componentBackGround);
		unusedDataSets.setForeground(theme.componentForeGround);

		// The list spans rows 2 to 5 and has weight 1.0 in both directions, so it takes the extra
		// space when the panel grows; the buttons in rows 3 and 4 sit between the two lists.
		gbc = new GridBagConstraints(0, 2, 1, 4, 1.0, 1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new java.awt.Insets(0, 20, 5, 10), 0, 0);
		add(unusedDataSetsPane, gbc);

		usedDataSetsPane.getViewport().add(usedDataSets);

		usedDataSets.setBackground(theme.componentBackGround);
		usedDataSets.setForeground(theme.componentForeGround);

		gbc = new GridBagConstraints(2, 2, 1, 4, 1.0, 1.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new java.awt.Insets(0, 10, 10, 0), 0, 0);
		add(usedDataSetsPane, gbc);

		filterData.setText("Filter data using static calibration data filters");
		filterData.setBackground(theme.panelBackGround);
		filterData.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 20, 5, 0), 0, 0);

		add(filterData, gbc);

		addButton.setActionCommand(BUTTON_ACTION.ADD.toString());
		addButton.setText(BUTTON_ACTION.ADD.toString());
		addButton.setBackground(theme.componentBackGround);
		addButton.setForeground(theme.componentForeGround);

		gbc = new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new java.awt.Insets(10, 0, 10, 0), 0, 0);
		add(addButton, gbc);

		removeButton.setActionCommand(BUTTON_ACTION.REMOVE.toString());
		removeButton.setText(BUTTON_ACTION.REMOVE.toString());
		removeButton.setBackground(theme.componentBackGround);
		removeButton.setForeground(theme.componentForeGround);

		gbc = new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new java.awt.Insets(10, 0, 10, 0), 0, 0);
		add(removeButton, gbc);

		// The current forward traversal keys are copied into a new set, so Tab and the other
		// existing keys keep working and Enter is added to them.
		Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

		// When focus reaches the panel itself, it is handed to the ">>" button, so Enter and Tab
		// traversal start from there.
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				addButton.requestFocus();
			}});

	}

	/**
	 * Returns a new list holding the statistics entries in display order, so later moves in the
	 * list model do not change a list already returned; an empty statistics list gives an empty
	 * list.
	 */
	public ArrayList<Object> getSelectedDataSets() {
		ArrayList<Object> dSets = new ArrayList<Object>();

		int num = usedDataSetsListModel.size();
		for (int i = 0; i < num; i++) 
			dSets.add(usedDataSetsListModel.get(i));
		dSets.trimToSize();

		return dSets;
	}

	public boolean isApplyFilter() {
		return filterData.isSelected();
	}

	private void populate(Project project, ArrayList<Object> dSets, boolean filterDataIn) {
		updataDataSetsEDT(project);
		filterData.setSelected(filterDataIn);
	}

	/**
	 * Looks up the private method by name and parameter type and hands it to EDTExecThread to run
	 * on the event dispatch thread. If that method is renamed or its parameter type changes, the
	 * NoSuchMethodException is swallowed and the refresh silently does nothing.
	 */
	public void updataDataSets(Project project) {
		try {
			Method m = SelectDataSetScreen.class.getDeclaredMethod("updataDataSetsEDT", Project.class);
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[]{project});
		} catch (NoSuchMethodException e) {}
	}

	/**
	 * Reconciles both lists with the project's current trace data sets while keeping each
	 * surviving entry on the side the user put it. Example: the project has A, B and C, the
	 * statistics list holds A and D, and the unused list holds B. The first loop drops D and
	 * strikes A from the working list, the second keeps B and strikes it too, and only C is left
	 * to be added as new.
	 */
	private void updataDataSetsEDT(Project project) {
		ArrayList<Object> dSets  = new ArrayList<Object>();
		dSets.addAll(Plot.getTraceDataSets(project));

		// First remove used data sets that are not in project model anymore
		int num = usedDataSetsListModel.getSize();
		// The loop runs from the last index down because removeElementAt shifts every later
		// element down by one; walking upward would skip the element after each removal.
		for (int i = num - 1; i >= 0; i--) {
			if(dSets.indexOf(usedDataSetsListModel.get(i)) == -1) 
				usedDataSetsListModel.removeElementAt(i);
			else
				dSets.remove(usedDataSetsListModel.get(i));
		}

		// Remove unused data sets that are not in project model anymore
		num = unusedDataSetsListModel.getSize();
		for (int i = num - 1; i >= 0; i--) {
			if (dSets.indexOf(unusedDataSetsListModel.get(i)) == -1) 
				unusedDataSetsListModel.removeElementAt(i);
			else
				dSets.remove(unusedDataSetsListModel.get(i));
		}

		// Only entries left in the working list are new to both lists. They go to the unused list
		// if they are OfflineDataSets with no unbound obs tags, or if they equal the string "Last
		// Calibration". Any other new entry is shown in neither list.
		for (Object dSet : dSets) {
			if (dSet instanceof OfflineDataSet && ((OfflineDataSet)dSet).getUnboundObsTags(project.getObsTagManager().getElements()).isEmpty()) {
				unusedDataSetsListModel.addElement(dSet);
			}

			if(dSet.equals("Last Calibration"))
				unusedDataSetsListModel.addElement(dSet);			
		}
	}

	/**
	 * Moves the selected entries in the arrow's direction. getSelectedValues returns an array that
	 * is not changed when the model changes, so removing entries from the source model does not
	 * disturb the later loop.
	 */
	class ActionHandler implements ActionListener {     
		public void actionPerformed(ActionEvent actionEvent) {
			if (actionEvent.getActionCommand().equals(BUTTON_ACTION.ADD.toString())) {
				Object[] selValues =  unusedDataSets.getSelectedValues();
				for (Object obj : selValues) {
					// removeElement removes the first entry equal to obj, and the entry is then
					// appended to the end of the other list.
					unusedDataSetsListModel.removeElement(obj); 
				}

				for (Object obj : selValues) {
					usedDataSetsListModel.addElement(obj);	
				}
			} else if (actionEvent.getActionCommand().equals(BUTTON_ACTION.REMOVE.toString())) {
				Object[] selValues =  usedDataSets.getSelectedValues();
				for (Object obj : selValues) {
					usedDataSetsListModel.removeElement(obj); 
				}

				for (Object obj : selValues) {
					unusedDataSetsListModel.addElement(obj);	
				}
			}
		}
	}
}
