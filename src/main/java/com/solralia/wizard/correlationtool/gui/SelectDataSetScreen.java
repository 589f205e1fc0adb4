/*
 * Wizard step one: the user moves data sets between an "Unused" list and a "Correlation" list with
 * >> and << buttons and sets a checkbox for static calibration filtering. The constructor builds
 * the components, fills the lists from the project through updataDataSetsEDT, and only then wires
 * the buttons. updataDataSets reaches that same private method reflectively through
 * EDTExecThread.invokeOnEDT, so a refresh asked for from elsewhere runs on the event thread. A
 * refresh keeps each data set the project still reports in whichever list holds it, drops those it
 * no longer reports, and adds newly qualifying ones to the unused list. Callers read the outcome
 * through getSelectedDataSets and isApplyFilter.
 */
package com.solralia.wizard.correlationtool.gui;

import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.model.Plot;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants.COLOR_THEME;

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
import java.util.HashSet;
import java.util.Iterator;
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
import javax.swing.SwingConstants;

public class SelectDataSetScreen extends JPanel{
	
	private static final Logger log = Logger.getLogger(SelectDataSetScreen.class.getName());
	
	private JLabel title;
	private JLabel helpImage;
	private JLabel usedDataSetsLabel;
	private JLabel unusedDataSetsLabel;
	private JFrame parent;
	
	/**
	 * usedDataSets shows the correlation (chosen) data sets; unusedDataSets shows the rest still
	 * available.
	 */
	private JList usedDataSets;
	private JList unusedDataSets;
	
	private JScrollPane usedDataSetsPane;
	private JScrollPane unusedDataSetsPane;
	
	private DefaultListModel usedDataSetsListModel;
	private DefaultListModel unusedDataSetsListModel;
	
	private JButton addButton;
	private JButton removeButton;
	private JCheckBox filterData;
	
	/**
	 * initComponents must run before populate, because populate writes into the list models and
	 * checkbox it creates.
	 */
	public SelectDataSetScreen(Project model,ArrayList<Object> dSets, boolean filterDataIn, JFrame parent, COLOR_THEME theme) {
		this.parent = parent;
		
		initComponents(theme);
		populate(model,dSets,filterDataIn);
		
		ActionHandler ah = new ActionHandler();
		addButton.addActionListener(ah);
		removeButton.addActionListener(ah);
	}
	
	/**
	 * The symbol is both the button text and its action command, so ActionHandler compares
	 * commands against toString().
	 */
	enum BUTTON_ACTION {
		ADD(">>"),REMOVE("<<");
		
		String desc;
		
		BUTTON_ACTION(String d) {
			desc = d;
		}
		
		public String toString() {
			return desc;
		}
	}
	
	private void initComponents(COLOR_THEME theme) {
		title = new JLabel();
		helpImage = new JLabel();
		usedDataSetsLabel = new JLabel();
		unusedDataSetsLabel = new JLabel();
		usedDataSetsListModel = new DefaultListModel();
		usedDataSets = new JList(usedDataSetsListModel);
		usedDataSetsPane = new JScrollPane();
		unusedDataSetsListModel = new DefaultListModel();
		unusedDataSets = new JList(unusedDataSetsListModel);
		unusedDataSetsPane = new JScrollPane();
		addButton = new JButton();
		removeButton = new JButton();
		filterData = new JCheckBox();
		
		helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		helpImage.setToolTipText("Help");
		// The theme is copied into a final local so the anonymous mouse listener can pass it to
		// the help dialog.
		final COLOR_THEME th = theme;
		helpImage.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent e) {
				String helpText = "Correlation Data Sets: These data sets will be used for correlation analysis.\nCorrelation Data Sets can be selected by moving the data sets from  the Unused Data Set list to the Correlation Data Set List.";
				new HelpDialog(parent,helpText,"Correlation Analysis",th).setVisible(true);
			}
		});
		
		GridBagConstraints gbc = null;
		
		setLayout(new GridBagLayout());
		setBackground(theme.panelBackGround);
		setForeground(theme.panelForeGround);
		
		title.setFont(new Font("Tahoma", Font.BOLD, 11));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Step 1 - Select Correlation Data Sets");
		title.setBorder(BorderFactory.createEtchedBorder());
        title.setBackground(theme.panelBackGround);
        title.setForeground(theme.panelForeGround);
		
        // The title spans columns 0–2 with the help icon in column 3; below, the lists sit in
        // columns 0 and 2 over rows 2–5, and the move buttons sit between them in column 1, rows 3
        // and 4.
        gbc = new GridBagConstraints(0,0,3,1,0.0,0.0,GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL,new Insets(15,20,0,0), 0, 0);
        add(title, gbc);
        
        helpImage.setBackground(theme.panelBackGround);
        helpImage.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(3,0,1,1,0.0,0.0,GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL,new Insets(15,0,0,0), 0, 0);
        add(helpImage,gbc);
        
        unusedDataSetsLabel.setText("Unused Data Sets");
        unusedDataSetsLabel.setBackground(theme.panelBackGround);
        unusedDataSetsLabel.setForeground(theme.panelForeGround);
	    gbc = new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL,new Insets(5,20,5,10), 0, 0);
	    add(unusedDataSetsLabel, gbc);
		
	    usedDataSetsLabel.setText("Correlation Data Sets");
	    usedDataSetsLabel.setBackground(theme.panelBackGround);
	    usedDataSetsLabel.setForeground(theme.panelForeGround);
	    gbc = new GridBagConstraints(2,1,1,1,0.0,0.0,GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL,new Insets(5,10,5,0), 0, 0);
	    add(usedDataSetsLabel, gbc);

	    unusedDataSetsPane.getViewport().add(unusedDataSets);
	    unusedDataSets.setBackground(theme.componentBackGround);
	    unusedDataSets.setForeground(theme.componentForeGround);
	    gbc = new GridBagConstraints(0,2,1,4,1.0,1.0,GridBagConstraints.PAGE_START,GridBagConstraints.BOTH,new Insets(0,20,5,10), 0, 0);
	    add(unusedDataSetsPane, gbc);
	    
	    usedDataSetsPane.getViewport().add(usedDataSets);
	    usedDataSets.setBackground(theme.componentBackGround);
	    usedDataSets.setForeground(theme.componentForeGround);
	    gbc = new GridBagConstraints(2,2,1,4,1.0,1.0,GridBagConstraints.PAGE_START,GridBagConstraints.BOTH,new Insets(0,10,10,0), 0, 0);
	    add(usedDataSetsPane, gbc);
	    
	    filterData.setText("Filter data using static calibration data filters");
	    filterData.setBackground(theme.panelBackGround);
	    filterData.setForeground(theme.panelForeGround);
	    gbc = new GridBagConstraints(0,6,1,1,1.0,0.0,GridBagConstraints.PAGE_START,GridBagConstraints.HORIZONTAL,new Insets(0,20,5,0), 0, 0);
	    add(filterData, gbc);
	    
	    addButton.setActionCommand(BUTTON_ACTION.ADD.toString());
	    addButton.setText(BUTTON_ACTION.ADD.toString());
	    addButton.setBackground(theme.componentBackGround);
	    addButton.setForeground(theme.componentForeGround);
	    gbc = new GridBagConstraints(1,3,1,1,0.0,0.0,GridBagConstraints.PAGE_START,GridBagConstraints.BOTH,new Insets(10,0,10,0), 0, 0);
	    add(addButton, gbc);
	    
	    removeButton.setActionCommand(BUTTON_ACTION.REMOVE.toString());
	    removeButton.setText(BUTTON_ACTION.REMOVE.toString());
	    removeButton.setBackground(theme.componentBackGround);
	    removeButton.setForeground(theme.componentForeGround);
	    gbc = new GridBagConstraints(1,4,1,1,0.0,0.0,GridBagConstraints.PAGE_START,GridBagConstraints.BOTH,new Insets(10,0,10,0), 0, 0);
	    add(removeButton, gbc);
	    
	    //ENTER also moves focus forward in this panel
	    Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
	    // The set returned for the current keys cannot be modified, so ENTER is added to a copy
	    // that then replaces it.
	    Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
	    newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
	    setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
	    
	    // Focus given to the panel itself is passed on to the >> button.
	    addFocusListener(new FocusAdapter() {
    		public void focusGained(FocusEvent e) {
    			addButton.requestFocus();
    		}
    	});
	}
	
	/**
	 * Builds a new list each call in display order, so changing it does not change the screen; it
	 * is empty when nothing has been moved across.
	 */
	public ArrayList<Object> getSelectedDataSets(){
		ArrayList<Object> dSets = new ArrayList<Object>();
		
		int num = usedDataSetsListModel.size();
		
		for(int i = 0; i < num; i++) {
			dSets.add(usedDataSetsListModel.get(i));
		}
		dSets.trimToSize();
		
		return dSets;
	}
	
	public boolean isApplyFilter() {
		return filterData.isSelected();
	}
	
	/**
	 * Fills the lists from the project first, then sets the checkbox to the caller's starting
	 * state.
	 */
	private void populate(Project project,ArrayList<Object> dSets, boolean filterDataIn) {
		updataDataSetsEDT(project);
		filterData.setSelected(filterDataIn);
	}
	
  /**
   * The lookup is by name and parameter type, so renaming or changing updataDataSetsEDT makes this
   * throw NoSuchMethodException; that is only logged at FINEST and the refresh does not happen.
   */
  public void updataDataSets(Project model) {
    try{
      Method m = SelectDataSetScreen.class.getDeclaredMethod("updataDataSetsEDT", new Class[] {Project.class});
      m.setAccessible(true);
      EDTExecThread.invokeOnEDT(this, m, new Object[]{model});
    }catch(NoSuchMethodException ne){
      if (log.isLoggable(Level.FINEST)) {
        log.finest(UserToolkit.getDetailedErrorMessage((Exception) ne));
      }
    }
  }
	
	/**
	 * Must keep its name and single Project parameter for the reflective lookup in updataDataSets;
	 * it is also called directly from populate during construction.
	 */
	@SuppressWarnings("unused")
	private void updataDataSetsEDT(Project project) {
		try {
			ArrayList<Object> dSets = new ArrayList<Object>();

			// dSets starts as every trace data set the project reports and is whittled down to
			// those not yet shown in either list.
			dSets.addAll(Plot.getTraceDataSets(project));

			int num = usedDataSetsListModel.getSize();

			// Walking from the end means removeElementAt never shifts an entry not yet visited:
			// with size 3, removing index 2 leaves indexes 0 and 1 where they were. Each entry
			// still reported is struck from dSets so it is not added again.
			for (int i = num - 1; i >= 0; i--) {
				if (dSets.indexOf(usedDataSetsListModel.get(i)) == -1) {
					usedDataSetsListModel.removeElementAt(i);
				} else {
					dSets.remove(usedDataSetsListModel.get(i));
				}
			}

			// The same pruning for the unused list; together the two passes leave dSets holding
			// only data sets that are new to this screen.
			num = unusedDataSetsListModel.getSize();

			for (int i = num - 1; i >= 0; i--) {
				if (dSets.indexOf(unusedDataSetsListModel.get(i)) == -1) {
					unusedDataSetsListModel.removeElementAt(i);
				} else {
					dSets.remove(unusedDataSetsListModel.get(i));
				}
			}

			// New data sets go only to the unused list: an OfflineDataSet only when it has no
			// unbound obs tags for the project's tag manager, and the string "Last Calibration"
			// with no check; other kinds are not shown. Example: the project reports A, B and
			// "Last Calibration", used holds A and unused holds C; A stays, C is removed, "Last
			// Calibration" is added, and B is added only if it passes the tag check.
			for (Iterator<Object> iter = dSets.iterator(); iter.hasNext();) {
				Object dSet = iter.next();
				if (dSet instanceof OfflineDataSet) {
					if (((OfflineDataSet) dSet)
							.getUnboundObsTags(
									project.getObsTagManager().getElements())
							.isEmpty()) {
						unusedDataSetsListModel.addElement(dSet);
					}
				}
				if (dSet.equals("Last Calibration")) {
					unusedDataSetsListModel.addElement(dSet);
				}
			}
		}
		catch (Exception ex) {
      log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}
	}
	
	/**
	 * Each selected item is removed from its list by equality and appended to the end of the other
	 * list; getSelectedValues gives the selection in list order, so moved items keep their
	 * relative order.
	 */
	class ActionHandler implements ActionListener {

	    public  void actionPerformed(ActionEvent actionEvent) {

	      if (actionEvent.getActionCommand().equals(BUTTON_ACTION.ADD.toString())) {
	      	Object[] selValues = unusedDataSets.getSelectedValues();
	      	
	      	for(Object obj : selValues) {
	      		unusedDataSetsListModel.removeElement(obj);
	      		usedDataSetsListModel.addElement(obj);
	      	}
	      }
	      else if (actionEvent.getActionCommand().equals(BUTTON_ACTION.REMOVE.toString())) {
	      	Object[] selValues = usedDataSets.getSelectedValues();
	      	
	      	for(Object obj : selValues) {
	      		usedDataSetsListModel.removeElement(obj);
	      		unusedDataSetsListModel.addElement(obj);
	      	}
	      }
	    }
	}
}
