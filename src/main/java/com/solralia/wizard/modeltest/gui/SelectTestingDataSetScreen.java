/*
 * Shows the project's offline data sets in two lists, unused on the left and chosen for testing on
 * the right, with >> and << buttons that move the selected entries between them, plus a Simulate
 * Failure checkbox. The constructor builds the widgets, fills both lists from the project and the
 * caller's earlier choice, and then wires both buttons to ActionHandler. Callers read the result
 * through getSelectedDataSets and isSimulateFailure. updataDataSets later resyncs both lists with
 * the project's current data sets, dropping entries that have gone and adding new ones to the
 * unused side.
 */
package com.solralia.wizard.modeltest.gui;

import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Project;
import com.solralia.utils.NamableComparator;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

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

public class SelectTestingDataSetScreen extends JPanel {

	private static final Logger log = Logger.getLogger(SelectTestingDataSetScreen.class
			.getName());

	private javax.swing.JLabel title;
	private javax.swing.JLabel helpImage;
	private JLabel usedDataSetsLabel;
	private javax.swing.JLabel unusedDataSetsLabel;
	private JFrame parent;
	/**
	 * The two list models are the only record of the choice; populate and the move buttons keep
	 * each data set in one list or the other.
	 */
	private JList usedDataSets;
	private JList unusedDataSets;
	private JScrollPane usedDataSetsPane;
	private JScrollPane unusedDataSetsPane;
	private DefaultListModel usedDataSetsListModel;
	private DefaultListModel unusedDataSetsListModel;
	private JButton addButton;
	private JButton removeButton;
	private JCheckBox simulateFailure;

	/**
	 * desc serves as both the button label and its action command, and ActionHandler compares
	 * commands against toString(), so changing a desc keeps all three consistent.
	 */
	enum BUTTON_ACTION {
		ADD(">>"), REMOVE("<<");
		String desc;

		private BUTTON_ACTION(String d) {
			desc = d;
		}

		@Override
		public String toString() {
			return desc;
		}
	}

	/**
	 * Creates the screen for selecting the data sets used to test the model.
	 */
	public SelectTestingDataSetScreen(Project model, ArrayList<OfflineDataSet> dSets, boolean simFail,
			JFrame parent, final Constants.COLOR_THEME theme) {
		this.parent = parent;
		initComponents(theme);
		// populate runs after initComponents because it fills the list models and the checkbox
		// created there.
		populate(model, dSets, simFail);

		ActionHandler ah = new ActionHandler();
		addButton.addActionListener(ah);
		removeButton.addActionListener(ah);
	}

	/** Creates and lays out the components of this screen. */
	private void initComponents(final Constants.COLOR_THEME theme) {

		this.title = new javax.swing.JLabel();
		this.helpImage = new javax.swing.JLabel();
		this.usedDataSetsLabel = new JLabel();
		this.unusedDataSetsLabel = new JLabel();
		this.usedDataSetsListModel = new DefaultListModel();
		this.usedDataSets = new JList(usedDataSetsListModel);
		this.usedDataSetsPane = new JScrollPane();
		this.unusedDataSetsListModel = new DefaultListModel();
		this.unusedDataSets = new JList(unusedDataSetsListModel);
		this.unusedDataSetsPane = new JScrollPane();
		this.addButton = new JButton();
		this.removeButton = new JButton();
		this.simulateFailure = new JCheckBox();
		helpImage = new JLabel(new ImageIcon(getClass().getResource(
				"/com/solralia/wizard/gui/images/help_logo.gif")));
		this.helpImage.setToolTipText("Help");
		helpImage.setToolTipText("Help");

		// The listener builds a new HelpDialog on each mouse release, shown over parent and using
		// this theme.
		final Constants.COLOR_THEME th = theme;
		helpImage.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseReleased(MouseEvent e) {
				String helpText = "Testing Data Sets:  These data sets will be used to test the model.\n"
						+ "Testing Data Sets can be selected by moving the data sets from  the Unused Data Set list " + 
						"to the Testing Data Set List.";
				new HelpDialog(parent, helpText, "Testing Project Models", th).setVisible(true);
			}

		});

		GridBagConstraints gbc = null;

		setLayout(new GridBagLayout());

		//Adding title
		this.setBackground(theme.panelBackGround);
		this.setForeground(theme.panelForeGround);

		this.title.setFont(new Font("Tahoma", Font.BOLD, 11));
		this.title.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		this.title.setText("Step 1 - Select Testing Data Sets");
		this.title.setBorder(BorderFactory.createEtchedBorder());
		this.title.setBackground(theme.panelBackGround);
		this.title.setForeground(theme.panelForeGround);
		// Grid columns: 0 holds the unused list, 1 the move buttons, 2 the testing list and 3 the
		// help icon; the title spans columns 0 to 2.
		gbc = new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, 
				new Insets(15,20,0,0), 0, 0);
		this.add(this.title, gbc);


		//Adding Help Image
		this.helpImage.setBackground(theme.panelBackGround);
		this.helpImage.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, 
				new Insets(15, 0, 0, 0), 0, 0);
		this.add(helpImage, gbc);

		//Adding unused data list label
		this.unusedDataSetsLabel.setText("Unused Data Sets");
		this.unusedDataSetsLabel.setBackground(theme.panelBackGround);
		this.unusedDataSetsLabel.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, 
				new Insets(5,20,5,10), 0, 0);
		this.add(unusedDataSetsLabel, gbc);

		//Adding testing data list label
		this.usedDataSetsLabel.setText("Testing Data Sets");
		this.usedDataSetsLabel.setBackground(theme.panelBackGround);
		this.usedDataSetsLabel.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, 
				new Insets(5, 10, 5, 0), 0, 0);
		this.add(usedDataSetsLabel, gbc);
		
		//Adding unused data set list
		this.unusedDataSetsPane.getViewport().add(unusedDataSets);
		this.unusedDataSets.setBackground(theme.componentBackGround);
		this.unusedDataSets.setForeground(theme.componentForeGround);
		// Both lists span rows 2 to 5 with weights of 1.0, so they take all the spare space, while
		// the buttons in rows 3 and 4 keep zero weight between them.
		gbc = new GridBagConstraints(0,2, 1, 4, 1.0, 1.0, 
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
				new Insets(0, 20, 5, 10), 0, 0);
		this.add(unusedDataSetsPane, gbc);

		//Adding testing data set list
		this.usedDataSetsPane.getViewport().add(usedDataSets);
		this.usedDataSets.setBackground(theme.componentBackGround);
		this.usedDataSets.setForeground(theme.componentForeGround);
		gbc = new GridBagConstraints(2, 2, 1, 4, 1.0, 1.0, 
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
				new Insets(0, 10, 10, 0), 0, 0);
		this.add(usedDataSetsPane, gbc); 
		
		//Adding data failure checkbox
		this.simulateFailure.setText("Simulate Failure");
	    this.simulateFailure.setBackground(theme.panelBackGround);
	    this.simulateFailure.setForeground(theme.panelForeGround);
		// The checkbox sits in row 6, below the unused list.
		gbc = new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0, 
				GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
				new Insets(0, 20, 5, 0), 0, 0);
		this.add(simulateFailure, gbc); 

		//Adding ADD Button
		this.addButton.setActionCommand(BUTTON_ACTION.ADD.toString());
		this.addButton.setText(BUTTON_ACTION.ADD.toString());
		this.addButton.setBackground(theme.componentBackGround);
		this.addButton.setForeground(theme.componentForeGround);
		gbc = new GridBagConstraints(1, 3, 1, 1, 
				0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
				new Insets(10, 0, 10, 0), 0, 0);
		this.add(addButton, gbc);

		//Adding REMOVE Button
		this.removeButton.setActionCommand(BUTTON_ACTION.REMOVE.toString());
		this.removeButton.setText(BUTTON_ACTION.REMOVE.toString());
		this.removeButton.setBackground(theme.componentBackGround);
		this.removeButton.setForeground(theme.componentForeGround);
		gbc = new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, 
				new Insets(10, 0, 10, 0), 0, 0);
		this.add(removeButton, gbc);

		// Enter also moves focus forward
		Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		// The current set is copied into a new HashSet before Enter is added, leaving the existing
		// set untouched; the new set applies only to this panel's traversal.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

		// When the panel itself gains focus it passes focus on to the >> button, so keyboard users
		// start there.
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				addButton.requestFocus();
			}
		});


	}

	/**
	 * @return the selectedDataSets
	 */
	public ArrayList<OfflineDataSet> getSelectedDataSets() {
		// Builds a new list in the testing list's display order, which is the initial order
		// followed by any moved entries appended at the end; the model itself is left unchanged.
		ArrayList<OfflineDataSet> dSets = new ArrayList<OfflineDataSet>();
		int num = usedDataSetsListModel.size();
		for(int i = 0; i < num; i++) {
			dSets.add((OfflineDataSet) usedDataSetsListModel.get(i));
		}
		dSets.trimToSize();
		return dSets;
	}
	
	public boolean isSimulateFailure() {
		return simulateFailure.isSelected();
	}

	/**
	 * If the caller passes an empty list, that same list is filled with the manager's testing data
	 * sets sorted by NamableComparator, so the caller's list ends up holding them too; a non-empty
	 * list is shown in the order given. The unused side is every managed data set except those,
	 * sorted the same way.
	 */
	private void populate(Project model, ArrayList<OfflineDataSet> dSets, boolean simFail) {
		NamableComparator comp = new NamableComparator();
		if(dSets.isEmpty()) {
			dSets.addAll(model.getOfflineDataSetManager().getTestingDataSets());
			Collections.sort(dSets, comp);
		}
		for(OfflineDataSet dSet:dSets) {
			usedDataSetsListModel.addElement(dSet);
		}
		
		ArrayList<OfflineDataSet> dSets2 = new ArrayList<OfflineDataSet>();
		dSets2.addAll(model.getOfflineDataSetManager().getElements());
		// removeAll matches by equals, so a data set goes to the unused side only if no equal one
		// was placed in the testing list.
		dSets2.removeAll(dSets);
		Collections.sort(dSets2, comp);
		for(OfflineDataSet dSet:dSets2) {
			unusedDataSetsListModel.addElement(dSet);
		}
		
		simulateFailure.setSelected(simFail);
	}
	
	/**
	 * Looks up the private updataDataSetsEDT by reflection and hands it, this instance and the
	 * model to EDTExecThread.invokeOnEDT. A failed lookup is logged only at FINEST, so renaming
	 * that method would make this call do nothing without any visible error.
	 */
	public void updataDataSets(Project model){
		try {
			Method m = SelectTestingDataSetScreen.class.getDeclaredMethod(
					"updataDataSetsEDT", new Class[] {Project.class});
			// setAccessible is needed because the target method is private and is invoked from
			// outside this class.
			m.setAccessible(true);
			EDTExecThread.invokeOnEDT(this, m, new Object[]{model});
		} catch (NoSuchMethodException ne) {
			if (log.isLoggable(Level.FINEST)) {
				log.finest(UserToolkit.getDetailedErrorMessage(ne));
			}
		}
	}
	
	/**
	 * Resyncs both lists with getElements(). Entries in either list that the manager no longer
	 * holds are removed, entries it still holds are removed from dSets, and whatever remains in
	 * dSets is new and may go to the unused list. Example: with testing [A, B], unused [C] and
	 * manager [A, C, D], B is dropped, C stays, and D is added to unused if it has no unbound
	 * observed tags. The removals are made on the list that getElements returns.
	 */
	private void updataDataSetsEDT(Project model) {
		try {
			ArrayList<OfflineDataSet> dSets = model.getOfflineDataSetManager().getElements();
			int num = usedDataSetsListModel.getSize();

			// Walks backwards so that removeElementAt does not shift entries that are still to be
			// visited.
			for (int i = num-1; i >= 0; i--) {
				if (dSets.indexOf(usedDataSetsListModel.get(i)) == -1) {
					usedDataSetsListModel.removeElementAt(i);
				} else {
					dSets.remove(usedDataSetsListModel.get(i));
				}
			}

			num = unusedDataSetsListModel.getSize();
			// Find data sets that were removed.
			for (int i = num-1; i >= 0; i--) {
				if (dSets.indexOf(unusedDataSetsListModel.get(i)) == -1) {
					unusedDataSetsListModel.removeElementAt(i);
				} else {
					dSets.remove(unusedDataSetsListModel.get(i));
				}
			}
			
			for(OfflineDataSet dSet:dSets) {
				// A new data set is offered only when getUnboundObsTags, checked against the
				// project's observed tags, returns empty; any other new data set is left out of
				// both lists.
				if(dSet.getUnboundObsTags(model.getObsTagManager().getElements()).isEmpty()) {
					unusedDataSetsListModel.addElement(dSet);
				}
			}
			
		} catch(Exception ex) {
			SelectTestingDataSetScreen.log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}
	}

	/**
	 * Moves every selected entry of one list to the end of the other without re-sorting; with
	 * nothing selected, the loops do nothing.
	 */
	class ActionHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			if (actionEvent.getActionCommand().equals(BUTTON_ACTION.ADD.toString())) {
				Object[] selValues = unusedDataSets.getSelectedValues();
				for (Object obj : selValues) {
					unusedDataSetsListModel.removeElement(obj);
					usedDataSetsListModel.addElement(obj);
				}
			} else if (actionEvent.getActionCommand().equals(BUTTON_ACTION.REMOVE.toString())) {
				Object[] selValues = usedDataSets.getSelectedValues();
				for (Object obj : selValues) {
					usedDataSetsListModel.removeElement(obj);
					unusedDataSetsListModel.addElement(obj);
				}
			}
		}
	}

}
