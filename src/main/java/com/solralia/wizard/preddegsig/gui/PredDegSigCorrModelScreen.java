/*
 * Builds the second wizard step, a panel where the user picks the correlation model whose
 * predictions a composite predicted degradation signal draws on. The constructor lays out the
 * widgets first and then fills them. The combo box offers only correlation models that have at
 * least one enabled phase holding a prediction model, sorted by their string form. The model
 * passed in, or one inferred from the signal's first prediction, is preselected, and the wizard
 * reads the choice back through getCorrModel.
 */
package com.solralia.wizard.preddegsig.gui;

import com.solralia.core.PredictedSignal;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.Font;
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

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class PredDegSigCorrModelScreen extends javax.swing.JPanel {

	private JLabel title ;
	private JLabel helpImage ;

	private JTextArea educationalText ;
	
	private JComboBox corrModelList ;
	private JFrame parent ;
	
	private DefaultComboBoxModel corrModelListModel ;

	/** Creates the correlation model selection screen */
	public PredDegSigCorrModelScreen( Project model, CorrelationModel correlationModel, 
									  CompositePredictedSignal compPredSig,
									  JFrame parent, Constants.COLOR_THEME theme ) {
		this.parent = parent ;
		initComponents(theme);
		// Must follow initComponents, because populate appends to educationalText and sets the
		// model on corrModelList, and both are null before initComponents runs.
		populate( model, correlationModel, compPredSig) ;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
  	private void initComponents( Constants.COLOR_THEME theme ) {
  		
  		title = new JLabel() ;
  		helpImage = new JLabel() ;
  		corrModelList = new JComboBox() ;
  		educationalText = new JTextArea() ;
  		
  		helpImage = new JLabel(new javax.swing.ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif"))) ; // NOI18N
  		helpImage.setToolTipText("Help");
		
  		helpImage.setToolTipText("Help");
  		// Copied into a final local so the anonymous listener can still pass the theme to the
  		// dialog when it is clicked later.
  		final Constants.COLOR_THEME th = theme ;
  		helpImage.addMouseListener(new MouseAdapter() {
					  // Each mouse release over the icon opens a new help dialog owned by parent.
					  public void mouseReleased( MouseEvent e) {
						String helpText = "Correlation Model for Predicted Degradation Signal: " +
											"A predicted degradation signal can contain predictions for " +
											"an observed value from the same correlation model." ;
						new HelpDialog( parent, helpText, th ).setVisible(true);
					  }
		});
  		  				  		
		GridBagConstraints gbc = null ;
		
        this.setLayout(new GridBagLayout());
        setBackground( theme.panelBackGround ) ;
		setForeground( theme.panelForeGround ) ;
		
		// Title
        
		title.setFont(new Font("Tahoma", Font.BOLD, 11));
        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setText("Step 2 - Define Degradation Signal Correlation Model");
        title.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        title.setBackground( theme.panelBackGround ) ;
		title.setForeground( theme.panelForeGround ) ;
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, 
				   GridBagConstraints.PAGE_START, 
				   GridBagConstraints.HORIZONTAL, 
				   new Insets(15, 50, 0, 75), 0, 0);
        this.add(title,gbc) ;
        
        // Help image
		
		helpImage.setBackground( theme.panelBackGround ) ;
		helpImage.setForeground( theme.panelForeGround ) ;
		
		// The title and the help icon share grid cell (0,0). The 480-pixel left inset pushes the
		// icon past the title, whose 75-pixel right inset leaves room for it.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, 
				   GridBagConstraints.PAGE_START, 
				   GridBagConstraints.HORIZONTAL, 
				   new Insets(15, 480, 10, 10), 0, 0);
		this.add(helpImage, gbc);
        
        // Educational Text for the panel
        
		educationalText.setBackground(UIManager.getDefaults().getColor("Button.background"));
        educationalText.setColumns(20);
        educationalText.setEditable(false);
        educationalText.setLineWrap(true);
        educationalText.setRows(2);
        // The trailing space is there because populate appends the signal name; a signal named
        // Pump A gives "...predicted signals for Pump A".
        educationalText.setText("Please select the correlation model to select predicted signals for ");
        educationalText.setWrapStyleWord(true);
        educationalText.setAutoscrolls(false);
		educationalText.setBackground( theme.panelBackGround ) ;
		educationalText.setForeground( theme.panelForeGround ) ;
        gbc = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, 
				   GridBagConstraints.LINE_START, 
				   GridBagConstraints.HORIZONTAL, 
				   new Insets(10, 50, 5, 0), 0, 0);
		this.add(educationalText, gbc);
        
		corrModelList.setBackground( theme.editableComponentBackGround ) ;
		corrModelList.setForeground( theme.editableComponentForeGround ) ;
        // With weights of 1.0 on both axes this cell takes all spare space, and the PAGE_START
        // anchor keeps the combo box at the top of it.
        gbc = new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.PAGE_START, 
                GridBagConstraints.HORIZONTAL, 
                new Insets(10, 50, 5, 250), 0, 2);
        this.add(corrModelList, gbc);
        
        // Allow the enter key to target the next component instead
		// of the default button.
		
		Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		// getFocusTraversalKeys returns an unmodifiable set, so Enter is added to a copy and the
		// copy is installed; Tab and the other existing keys keep working.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)) ;
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,newForwardKeys);
        
	}

	/**
	 * Returns the selected item cast to CorrelationModel. With no preselection,
	 * DefaultComboBoxModel selects the first element added, which is the alphabetically first
	 * eligible model. The result is null when no model qualifies and none was preselected.
	 */
	public CorrelationModel getCorrModel(){
		return (CorrelationModel) corrModelListModel.getSelectedItem() ;
	}
	
	private void populate( Project model, CorrelationModel correlationModel, 
							    CompositePredictedSignal compPredSig ) {
		
		// Add the degradation signal name to the educational text
		
		educationalText.setText( educationalText.getText() + compPredSig.getName() ) ;
		
		// Retrieve list of predicted signals for the composite signal and get the correlation model of the first.
		
		ArrayList<PredictedSignal> predSigs = compPredSig.getSignals() ;
		// A model passed in wins. Otherwise it is looked up from the composite's first predicted
		// signal, and with no signals it stays null.
		CorrelationModel existingCorrModel = correlationModel; 
		if( existingCorrModel == null && predSigs.size() > 0 ) {
			existingCorrModel = UserToolkit.getParent(CorrelationModel.class, predSigs.get(0)) ;
		}
		
		// Retrieve all correlation models from the model and sort them.
		// Only include those correlation models with an enabled phase that has a prediction model. 
	
		ArrayList<CorrelationModel> corrModels = model.getCorrModelManager().getElements() ;
		// Orders by toString using String.compareTo, which is case-sensitive, so upper-case names
		// come first: "Zeta" sorts before "alpha".
		Collections.sort( corrModels, new Comparator<CorrelationModel>() {
			  public int compare( CorrelationModel cm1, CorrelationModel cm2 ) {
				return cm1.toString().compareTo(cm2.toString()) ;
			  }	
		} ) ;
		
		corrModelListModel = new DefaultComboBoxModel() ;
		for( CorrelationModel corrModel : corrModels ) {
			// A model qualifies if any of its phases is enabled and holds at least one prediction
			// model. The loop keeps scanning after a match, but that does not change the outcome.
			boolean predModelFound = false ;
			for( Phase phase : corrModel.getPhaseManager().getElements() ) {
				if( phase.isEnabled() && phase.getPredModelManager().getElements().size() > 0 ) {
					predModelFound = true ;
				}
			}
			if( predModelFound ) {
				corrModelListModel.addElement(corrModel) ;
			}
		}
		
		// Select the initial element in the combo box
		
		if( existingCorrModel != null ) {
			// Overrides the default first-element selection that addElement made.
			corrModelListModel.setSelectedItem(existingCorrModel) ;
		}
		
		// The combo box receives the model only after it is filled and its selection set.
		corrModelList.setModel(corrModelListModel);

	}

	
}
