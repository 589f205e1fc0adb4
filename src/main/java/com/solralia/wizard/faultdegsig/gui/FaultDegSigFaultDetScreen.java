package com.solralia.wizard.faultdegsig.gui;

import com.solralia.core.DefaultTable;
import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedTag;
import com.solralia.core.PredictedTag;
import com.solralia.core.RTag;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.wizard.gui.CustomTableCellRenderer;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.gui.TableHeaderRenderer;
import com.solralia.wizard.util.Constants;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Represents the fault detector screen of the fault degradation 
 * signal wizard UI
 */
public class FaultDegSigFaultDetScreen extends JPanel {
    /**
     * Placeholder shown in the fault detector column and always offered last in every editor. Any
     * cell value that is not a FaultDetector is stored as a null selection.
     */
    private static final String NONE = "None";
    
    /**
     * Phase to selected fault detector. A null value means "None" was chosen. Phases never touched
     * have no key.
     */
    private HashMap<Phase, FaultDetector> map = new HashMap<Phase, FaultDetector>();
    
    private JLabel title;
    private JLabel helpImage;
    private JTextArea educationalText;
    private DefaultTable faultDetTable;
    private ArrayList<JComboBox> faultDetListEditors;
    private JFrame parent;
    private JScrollPane faultDetsPane;
    /**
     * Tag of the current selections, used to restrict the other rows' choices. Null means no
     * restriction.
     */
    private RTag tag;
    
	/**
	 * column ordinals for the fault detector table
	 */
	private static enum BINDING_TABLE_COLUMN {PHASE, SIGNAL};
	
    /**
     * Constructor.
     */
    public FaultDegSigFaultDetScreen(Project model, CompositeFaultDetector compFaultDet, CorrelationModel corrModel, JFrame parent, Constants.COLOR_THEME theme){
        this.parent = parent;
        // The listener is attached only after populate so that the setValueAt calls made while
        // filling the table do not trigger TableChangeHandler.
        initComponents(theme);
        populate(model, compFaultDet, corrModel);
        
        //When selection of fault detector for a phase is changed, change the selection choices for all other phases accordingly
        TableModel faultDetModel =  faultDetTable.getModel();
        faultDetModel.addTableModelListener( new TableChangeHandler() );
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents(final Constants.COLOR_THEME theme) { 
        title = new JLabel();
        helpImage = new JLabel();
        faultDetTable = new DefaultTable(new String[] {"Phase", "Fault Detector" },new Class[] {Phase.class, Object.class },new boolean[] {false, true},false);
        faultDetListEditors = new ArrayList<JComboBox>();
        educationalText = new JTextArea();
        faultDetsPane = new JScrollPane();
        
		helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		helpImage.setToolTipText("Help");
		final Constants.COLOR_THEME th = theme;
		helpImage.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
				String helpText = "Fault Detector for Fault Degradation Signal: A fault degradation signal " +
						"can contain one fault detector from each phase";
                HelpDialog helpDialog = new HelpDialog(parent, helpText, th);
                helpDialog.setVisible(true);
            }
        });

        GridBagConstraints gbc = null;
        
        setLayout(new GridBagLayout());
        setBackground(theme.panelBackGround);
    	setForeground(theme.panelForeGround);

        title.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11)); // NOI18N
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setText("Step 3 - Define Degradation Signal Fault Detector");
        title.setBorder(BorderFactory.createEtchedBorder());
        title.setBackground(theme.panelBackGround);
	    title.setForeground(theme.panelForeGround);
	    
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 20, 0, 50), 0, 0);
		add(title, gbc);	    
		
		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 480, 10, 10), 0, 0);
        add(helpImage, gbc);
        
        educationalText.setBackground(theme.panelBackGround);
        educationalText.setForeground(theme.panelForeGround);
        educationalText.setColumns(20);
        educationalText.setEditable(false);
        educationalText.setLineWrap(true);
        educationalText.setRows(2);
        educationalText.setText("Please select a fault detector from each phase for ");
        educationalText.setWrapStyleWord(true);
        educationalText.setAutoscrolls(false);
        gbc = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 5, 20), 0, 0);
		add(educationalText, gbc);
		
		//Set color for the table
		faultDetTable.setBackground(theme.panelBackGround);
		faultDetTable.setForeground(theme.componentForeGround);
		faultDetTable.setGridColor(theme.editableComponentForeGround);
		CustomTableCellRenderer cr = new CustomTableCellRenderer(theme);
		faultDetTable.setBorder(BorderFactory.createLineBorder(faultDetTable.getGridColor()));
		TableHeaderRenderer tr = new TableHeaderRenderer(theme);
		// Columns are addressed by enum ordinal, so the enum order must match the column order
		// passed to DefaultTable.
		faultDetTable.getColumnModel().getColumn(BINDING_TABLE_COLUMN.PHASE.ordinal()).setCellRenderer(cr);
		faultDetTable.getColumnModel().getColumn(BINDING_TABLE_COLUMN.SIGNAL.ordinal()).setCellRenderer(cr);
		faultDetTable.getColumnModel().getColumn(BINDING_TABLE_COLUMN.PHASE.ordinal()).setHeaderRenderer(tr);
		faultDetTable.getColumnModel().getColumn(BINDING_TABLE_COLUMN.SIGNAL.ordinal()).setHeaderRenderer(tr);
		faultDetTable.setRowSelectionAllowed(false);
        faultDetsPane.setBackground(theme.panelBackGround);
		faultDetsPane.setViewportView(faultDetTable);
		faultDetsPane.setBorder(BorderFactory.createEmptyBorder());
		
		gbc = new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 20, 5, 50), 0, 0);
        add(faultDetsPane, gbc);
    }
    
    /**
     * Getter to retrieve the fault detector selected for each phase
     * @return <code>Map<Phase, FaultDetector></code> 
     */
    public Map<Phase, FaultDetector> getFaultDetectors() {
    	// Returns the live map, not a copy. Entries with null values stand for phases set to
    	// "None".
    	return map;
    }
    
    /**
     * Given a correlation model, populate the table, with one row per enabled phase
     * that has at least one prediction model.
     * For each phase row there is a list editor to create a combo box list of the fault detectors 
     * in the given phase.
     */
    private void populate(Project model, CompositeFaultDetector compFaultDet, CorrelationModel corrModel) {
    	
    	educationalText.setText(educationalText.getText() + compFaultDet.getName());
        /**
		 * Get a sorted list of phase objects from corr model, sort them alphabetically by name
		 */
		ArrayList<Phase> phases = corrModel.getPhaseManager().getEnabledPhases();
		Collections.sort(phases, new Comparator<Phase>(){
		    public int compare(final Phase p1, final Phase p2) {
		        return p1.toString().compareTo(p2.toString());
		    }
		});
    	
		//Put fault detectors from composite fault detector
		//into a map
		for(FaultDetector faultDet: compFaultDet.getFaultDetectors()){
			// Only detectors in enabled phases of corrModel are kept. If two detectors share a
			// phase, the later one wins. The tag comes from the first kept detector.
			Phase p = UserToolkit.getParent(Phase.class, faultDet);
			if(p != null && phases.contains(p)) {
				map.put(p, faultDet);
				if(tag == null) {
					tag = faultDet.getInputSignal().getTag();
				}
			}
		}

        // row counts only added rows, so faultDetListEditors.get(i) always belongs to table row i.
        int row = 0;
    	for(Phase phase: phases) {
			//Add the phase in the table only if there is atleast one prediction model in it
			boolean faultDetFound = false;
			// The row condition is the presence of prediction models, not fault detectors. A phase
			// with prediction models but no fault detectors still gets a row, offering only
			// "None".
			faultDetFound = phase.getPredModelManager().getElements().size() > 0;
			if(faultDetFound) {
				faultDetTable.setValueAt(phase, row, BINDING_TABLE_COLUMN.PHASE.ordinal());
				faultDetTable.setValueAt(map.get(phase) == null ? NONE : map.get(phase), row, BINDING_TABLE_COLUMN.SIGNAL.ordinal());
				faultDetListEditors.add(new JComboBox());
				faultDetTable.setCellEditorAt(new DefaultCellEditor(faultDetListEditors.get(row)), row, BINDING_TABLE_COLUMN.SIGNAL.ordinal());
				row++;
			}
		}
		// -1 skips the changed-row handling and rebuilds the list of every row.
		refreshFaultDetEditors(-1);
    }
    
	/**
	 * This method is called to refresh the faultDet list displayed in each
	 * editor.  The changedRow represents the row that changed, if a change 
	 * occurred which necessitates refreshing the faultDet list.  The tag is
	 * updated from the changed row, and all other rows are refreshed to list
	 * the fault detectors matching that tag.
	 * 
	 * @param	changedRow	The row that necessitated the refresh; this value is -1 if the method is called programmatically.
	 */    
    private void refreshFaultDetEditors(int changedRow) {
        int numRows = faultDetTable.getRowCount();

        if (changedRow != -1) {
            
        	Phase p = (Phase)faultDetTable.getValueAt(changedRow, BINDING_TABLE_COLUMN.PHASE.ordinal());
        	FaultDetector faultDet = map.get(p);
        	
        	//Set tag to the input signal tag of the selected fault detector
        	if(faultDet != null) {
        		tag = faultDet.getInputSignal().getTag();
        	}
        	
        	//If changed row went to none when it wasn't none, check if none of the rows are selected, 
        	//if that's the case reset the tag
        	if(faultDet == null && tag != null) {
    			boolean faultDetFound = false;
    			for(Phase key: map.keySet() ) {
    			    if(key != p && map.get(key) != null) {
    			    faultDetFound = true;
    			    break;
    			    }
    			}
    			if(!faultDetFound) {
    			    tag = null;
    			}
        	}
        }

        for (int i=0; i < numRows; i++) {
            // The row that triggered the change keeps its current list; only the other rows are
            // rebuilt.
            if (i != changedRow) {
            	
                Phase p = (Phase)faultDetTable.getValueAt(i, BINDING_TABLE_COLUMN.PHASE.ordinal());
                JComboBox faultDetListEditor = faultDetListEditors.get(i);
                faultDetListEditor.removeAllItems();
                for(FaultDetector faultDet: getSameTagFaultDetectorlList(p)) {
                	faultDetListEditor.addItem(faultDet);
                }
                //None option is always available
                faultDetListEditor.addItem(NONE);
            }
        }
    }
    
	/**
	 * This method is called to retrieve a list of Fault Detectors that are of same tag as the current tag
	 * 
	 * @param	p The phase to retrieve fault detectors from
	 */      
    private ArrayList<FaultDetector> getSameTagFaultDetectorlList(Phase p) {
    	ArrayList<FaultDetector> faultDets = new ArrayList<FaultDetector>();
    	// When no other phase has a selection, every fault detector of the phase is listed
    	// whatever the tag.
    	boolean getAll = true;
    	for(Phase ph: map.keySet() ) {
    	      //If any phase other than this one has a selection, only fault detectors of the same tag are listed
    	      if(ph != p && map.get(ph) != null) {
    	        getAll = false;
    	      }
    	}
    	if(tag != null && !getAll) {
    		if(tag instanceof ObservedTag) {
    			for(FaultDetector faultDet: p.getFaultDetManager().getElements()) {
    				// Observed tags must be the very same tag object.
    				if(faultDet.getInputSignal().getTag() == tag) {
    					faultDets.add(faultDet);
    				}
    			}    			
    		} else {
    			for(FaultDetector faultDet: p.getFaultDetManager().getElements()) {
    				// Other tags match any PredictedTag with the same name, ignoring case, and the
    				// same data type, so the tag objects may differ between phases.
    				if(faultDet.getInputSignal().getTag() instanceof PredictedTag && faultDet.getInputSignal().getTag().getName().equalsIgnoreCase(tag.getName()) && 
    						faultDet.getInputSignal().getTag().getDataType() == tag.getDataType()) {
    					faultDets.add(faultDet);
    				}
    			}    			
    		}
    	} else {
    		faultDets.addAll(p.getFaultDetManager().getElements());
    	}
    	
		/**
		 * Sort list of objects alphabetically by name
		 */		
		Collections.sort(faultDets, new Comparator<FaultDetector>(){
		    public int compare(final FaultDetector s1, final FaultDetector s2) {
		        return s1.toString().compareTo(s2.toString());
		    }
		});
		return faultDets;
    }
    
	/***************************************************************************
	 * TableChangeHandler is a class that is responsible for updating the various
	 * selector lists when a change occurs in the table widget.
	 **************************************************************************/
	private class TableChangeHandler implements TableModelListener
	{
		/***********************************************************************
		 * This method is called in response to when a table changes.  The
		 * selected fault detector (or none) of the changed row is stored for
		 * its phase, and the other rows are refreshed.
		 * @param	evt		The table change event; this is passed by the jtable.
		 **********************************************************************/
		public void tableChanged( TableModelEvent evt)
		{
			// Only updates are handled; inserts, deletes and structure changes are ignored.
			if(evt.getType() != TableModelEvent.UPDATE) {
				return;
			}
			// Only the first row of a multi-row update is processed.
			int row = evt.getFirstRow();
			
			//no row changed
    		if(row == TableModelEvent.HEADER_ROW) {
    			return;
    		}
			
			// Process the change
			Object value = faultDetTable.getValueAt(row, BINDING_TABLE_COLUMN.SIGNAL.ordinal());
			if (value instanceof FaultDetector)
			{
				// Set the current selection
				map.put((Phase)faultDetTable.getValueAt(row, BINDING_TABLE_COLUMN.PHASE.ordinal()), (FaultDetector)value);
			} 
			else {
				// The phase stays a key with a null value, so later checks treat it as unselected.
				map.put((Phase)faultDetTable.getValueAt(row, BINDING_TABLE_COLUMN.PHASE.ordinal()), (FaultDetector)null);
			}
			
			// Refresh the other rows
			refreshFaultDetEditors(row);
		} // end method tableChanged
	} // end inner class TableChangeHandler
}
