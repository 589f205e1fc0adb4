/*
 * Builds the wizard step panel where the user picks a correlation model for a composite fault
 * detector. The constructor lays out the widgets first and then fills the combo box, and that
 * order is needed because populate appends to the prompt text and installs the combo model on
 * components that initComponents creates. getCorrModel reads the selection from the model that
 * populate builds.
 */
package com.solralia.wizard.faultdegsig.gui;

import com.solralia.core.FaultDetector;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class FaultDegSigCorrModelScreen extends JPanel  {
    private JLabel title;
    private JLabel helpImage;
    private JTextArea educationalText;
    private JComboBox corrModelList;
    private JFrame parent;
    /**
     * Created only in populate, so it is null until the constructor has finished populate;
     * getCorrModel depends on it.
     */
    private DefaultComboBoxModel corrModelListModel;
    
    /**
     * Constructor.
     */
    public FaultDegSigCorrModelScreen(Project model, CorrelationModel correlationModel, CompositeFaultDetector compPredSig, JFrame parent, Constants.COLOR_THEME theme){
        this.parent = parent;
        initComponents(theme);
        populate(model, correlationModel, compPredSig);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents(final Constants.COLOR_THEME theme) { 
        title = new JLabel();
        helpImage = new JLabel();
        corrModelList = new JComboBox();
        educationalText = new JTextArea();
		// Replaces the plain label created a few lines above, so the help icon label is the one
		// that is themed and added.
		helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		helpImage.setToolTipText("Help");
		final Constants.COLOR_THEME th = theme;
		helpImage.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
				String helpText = "Correlation Model for Fault Degradation Signal: A fault degradation signal " +
						"can contain fault detectors for an observed/predicted/residual value from the same correlation model.";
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
        title.setText("Step 2 - Define Degradation Signal Correlation Model");
        title.setBorder(BorderFactory.createEtchedBorder());
        title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);
		
		// The title and the help icon below share grid cell (0,0), which spans two columns. The
		// icon's left inset of 480 pushes it to the right end of the same row.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 50, 0, 75), 0, 0);
		add(title, gbc);
	    
		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 480, 10, 10), 0, 0);
        add(helpImage, gbc);

        // The theme colour set a few lines below overrides this background.
        educationalText.setBackground(UIManager.getDefaults().getColor("Button.background"));
        educationalText.setColumns(20);
        educationalText.setEditable(false);
        educationalText.setLineWrap(true);
        educationalText.setRows(2);
        // Ends with "for " because populate appends the composite detector's name.
        educationalText.setText("Please select the correlation model to select fault detectors for ");
        educationalText.setWrapStyleWord(true);
        educationalText.setAutoscrolls(false);
        educationalText.setBackground(theme.panelBackGround);
		educationalText.setForeground(theme.panelForeGround);
        gbc = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 50, 5, 20), 0, 0);
		add(educationalText, gbc);
		
		corrModelList.setBackground(theme.editableComponentBackGround);
		corrModelList.setForeground(theme.editableComponentForeGround);
        // Column 1, row 2, with weights of 1.0, so this cell takes the panel's spare space. The
        // ipady of 2 makes the combo slightly taller.
        gbc = new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 50, 5, 250), 0, 2);      
        add(corrModelList, gbc);
        
        // The set returned by getFocusTraversalKeys is unmodifiable, so it is copied before Enter
        // is added. Enter then moves focus forward like Tab.
        Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
        Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
        newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
    }
    
    /**
     * Getter to retrieve the selected corr model
     * @return <code>CorrelationModel</code>
     */
    public CorrelationModel getCorrModel() {
    	// When the list is empty and no model was preselected, this returns null.
    	// DefaultComboBoxModel accepts any object in setSelectedItem, so the result can also be a
    	// model that is not in the list.
    	return (CorrelationModel)corrModelListModel.getSelectedItem();
    }
    
    /**
     * Populate the combo box with the correlation models that have fault detectors
     */
    private void populate(Project model, CorrelationModel correlationModel, CompositeFaultDetector compFaultDet) { 
    	educationalText.setText(educationalText.getText() + compFaultDet.getName()); 
    	
		ArrayList<FaultDetector> faultDets = compFaultDet.getFaultDetectors();
		CorrelationModel existingCorrModel = correlationModel;
		// When no model is passed in, the owner of the composite's first fault detector is used.
		// If the composite has no detectors, this stays null and the combo keeps its default
		// selection, which is the first element added.
		if(existingCorrModel == null && faultDets.size() > 0) {
			existingCorrModel = UserToolkit.getParent(CorrelationModel.class, faultDets.get(0));
		}
		/**
		 * Get a list of corr model objects, sort them alphabetically by name
		 * Generate a corr model model object from this list
		 */
		ArrayList<CorrelationModel> corrModels = model.getCorrModelManager().getElements();	
		// Uses the case-sensitive String.compareTo, so "Zeta" sorts before "alpha".
		Collections.sort(corrModels, new Comparator<CorrelationModel>(){
		    public int compare(final CorrelationModel cm1, final CorrelationModel cm2) {
		        return cm1.toString().compareTo(cm2.toString());
		    }
		});
		corrModelListModel = new DefaultComboBoxModel();
		for (CorrelationModel corrModel : corrModels) {
			//Add the corrModel in the comboBox only if there is atleast one enabled phase on it
			//that has atleast one fault detector on it.
			boolean faultDetFound = false;
			// The loop does not stop at the first match. A model is listed if any enabled phase
			// holds at least one fault detector, and disabled phases are ignored.
			for(Phase phase: corrModel.getPhaseManager().getElements()) {
				if(phase.isEnabled() && phase.getFaultDetManager().getElements().size() > 0) {
					faultDetFound = true;
				}
			}
			if(faultDetFound) {
			    corrModelListModel.addElement(corrModel);
			}
		}
    	
    	//Set the selected item to current corr model
    	if(existingCorrModel != null) {
    	    // Done after all elements are added, so adding elements cannot replace this choice
    	    // with the first item.
    	    corrModelListModel.setSelectedItem(existingCorrModel);
    	}
    	
    	// Installed last, so the combo shows the filled and preselected model in one step.
    	corrModelList.setModel(corrModelListModel);
    }
}
