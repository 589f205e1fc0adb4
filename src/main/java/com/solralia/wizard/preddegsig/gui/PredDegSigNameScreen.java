/*
 * Builds the first wizard step, a panel where the user names a composite predicted degradation
 * signal. The constructor lays out the widgets and then fills them. The name field gets the
 * signal's current name, and a sorted list shows the project's other degradation signal names so
 * the user can choose one that is not already taken. When that list ends up empty, its label and
 * scroll pane are hidden. Whenever the panel gains focus it hands focus to the name field with the
 * text selected, and the wizard reads the trimmed entry back through getSigName.
 */
package com.solralia.wizard.preddegsig.gui;

import com.solralia.core.TextFieldFocusListener;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class PredDegSigNameScreen extends javax.swing.JPanel {
	
	private JLabel title ;
	private JLabel helpImage ;
	private JLabel sigNameLabel ;
	private JLabel existingSigsLabel ;

	private JTextArea educationalText ;
	private JTextField sigName ;
	
	private JFrame parent ;
    
	private JList existingSigs ;
	private JScrollPane exisitingSigsPane ;
	private DefaultListModel existingSigsListModel ;

	/** Creates the degradation signal name screen */
	public PredDegSigNameScreen( Project model, CompositePredictedSignal compPredSig, 
								     JFrame parent, Constants.COLOR_THEME theme ) {
		this.parent = parent ;
		initComponents(theme);
		// Must come after initComponents, since populate writes into sigName and
		// existingSigsListModel, which initComponents creates.
		populate(model, compPredSig) ;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
  	private void initComponents( Constants.COLOR_THEME theme ) {
  		
  		title = new JLabel() ;
  		helpImage = new JLabel() ;
  		sigNameLabel = new JLabel() ;
  		existingSigsLabel = new JLabel() ;
  		sigName = new JTextField() ;
  		sigName.addFocusListener(new TextFieldFocusListener(sigName)) ;
  		educationalText = new JTextArea() ;
  		existingSigsListModel = new DefaultListModel() ;
  		// The list is bound to this model when it is created, so later addElement calls show up in
  		// the list directly.
  		existingSigs = new JList(existingSigsListModel) ;
  		exisitingSigsPane = new JScrollPane() ;
  		
  		helpImage = new JLabel(new javax.swing.ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif"))) ; // NOI18N
  		helpImage.setToolTipText("Help");
		
  		helpImage.setToolTipText("Help");
  		final Constants.COLOR_THEME th = theme ;
  		helpImage.addMouseListener(new MouseAdapter() {
					  public void mouseReleased( MouseEvent e) {
						String helpText = "Predicted Degradation Signal: " +
											" An aggregate of predictions for an observed value that can be used as a degradation indicator to be used by a prognostic model." ;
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
        title.setText("Step 1 - Define Degradation Signal Name");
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
		
		// This shares cell (0,0) with the title, as on the correlation model screen; the 480-pixel
		// left inset places the icon to the title's right.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, 
				   GridBagConstraints.PAGE_START, 
				   GridBagConstraints.HORIZONTAL, 
				   new Insets(15, 480, 0, 10), 0, 0);
		this.add(helpImage, gbc);
        
        // Educational Text for the panel
        
		educationalText.setBackground( theme.panelBackGround ) ;
		educationalText.setForeground( theme.panelForeGround ) ;
        educationalText.setColumns(20);
        educationalText.setEditable(false);
        educationalText.setLineWrap(true);
        educationalText.setRows(2);
        educationalText.setText("Please specify a unique name for the predicted degradation signal");
        educationalText.setWrapStyleWord(true);
        educationalText.setAutoscrolls(false);
        gbc = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, 
				   GridBagConstraints.LINE_START, 
				   GridBagConstraints.HORIZONTAL, 
				   new Insets(10, 50, 5, 20), 0, 0);
		this.add(educationalText, gbc);
        
		sigNameLabel.setText("Degradation Signal Name");
		sigNameLabel.setBackground( theme.panelBackGround ) ;
		sigNameLabel.setForeground( theme.panelForeGround ) ;
		gbc = new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 
				   GridBagConstraints.LINE_START, 
				   GridBagConstraints.NONE, 
				   new Insets(0, 50, 5, 10), 0, 0);
        this.add(sigNameLabel, gbc);
		
		sigName.setBackground( theme.editableComponentBackGround ) ;
		sigName.setForeground( theme.editableComponentForeGround ) ;
		// The label sits in column 0 and the field in column 1 of row 2. The field's vertical
		// weight of 0.025, against the list's 0.5, sends most spare height to the list pane.
		gbc = new GridBagConstraints(1, 2, 1, 1, 0.0, 0.025,
                GridBagConstraints.LINE_START, 
                GridBagConstraints.HORIZONTAL, 
                new Insets(0, 0, 5, 50), 0, 0);
        this.add(sigName,gbc) ;
        
        existingSigsLabel.setText("Existing Signals");
		existingSigsLabel.setBackground( theme.panelBackGround ) ;
		existingSigsLabel.setForeground( theme.panelForeGround ) ;
		gbc = new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, 
				   GridBagConstraints.PAGE_START, 
				   GridBagConstraints.HORIZONTAL, 
				   new Insets(5, 50, 5, 10), 0, 0);
        this.add(existingSigsLabel, gbc);
        
        // The list becomes the scroll pane's view, so a long list of names scrolls instead of
        // stretching the panel.
        exisitingSigsPane.getViewport().add(existingSigs);
		existingSigs.setBackground( theme.componentBackGround ) ;
		existingSigs.setForeground( theme.componentForeGround ) ;
		// BOTH fill with the larger weight lets the list pane grow to use the height left below
		// the name field.
		gbc = new GridBagConstraints(1, 3, 1, 1, 0.0, 0.5,
                GridBagConstraints.PAGE_START, 
                GridBagConstraints.BOTH, 
                new Insets(0, 0, 10, 50), 0, 0);
        this.add(exisitingSigsPane, gbc);
        
        // Allow the enter key to target the next component instead
		// of the default button.
		
		Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		// Enter is added to a copy of the unmodifiable set, so pressing Enter in the name field
		// moves focus on instead of triggering a default button.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)) ;
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,newForwardKeys);
		
		// Focus landing on the panel itself is passed to the name field with its text selected, so
		// typing at once replaces a prefilled name.
		addFocusListener(new java.awt.event.FocusAdapter() {
				public void focusGained(FocusEvent e) {
					sigName.requestFocus() ;
					sigName.selectAll() ;
				}
		}) ;
        
	}

	/**
	 * Leading and trailing blanks are dropped, so "  Pump A " returns "Pump A", and a blank field
	 * gives an empty string.
	 */
	public String getSigName(){
		return sigName.getText().trim() ;
	}
	
	private void populate( Project model, CompositePredictedSignal compPredSig ) {
		
		// Degradation signal name
		
		String name = compPredSig.getName() ;
		// A null name leaves the field empty.
		if( name != null ) {
			sigName.setText( name ) ;
		}
		
		// Existing degradation signal names
		
		populateExistingSigList( model, compPredSig ) ;
		
		// Hide some of the items if no existing signals
		
		if( existingSigsListModel.getSize() == 0 ) {
			existingSigsLabel.setVisible(false) ;
			exisitingSigsPane.setVisible(false) ;
		}
		
	}
	
	private void populateExistingSigList( Project model, CompositePredictedSignal compPredSig ) {

		ArrayList<String> names = new ArrayList<String>();
		// Collects every degradation signal name in the project, including this signal's own name
		// if it is already stored.
		for( DegradationSignal sig : model.getDegSignalManager().getElements() ) {
			names.add( sig.getName() ) ;
		}
		
		// ArrayList.remove(Object) drops only the first entry equal to this signal's name, so the
		// signal being named is not listed against itself; a second signal with the same name
		// would stay in the list.
		names.remove( compPredSig.getName() ) ;
		// Natural String order is case-sensitive, so upper-case names sort before lower-case ones.
		Collections.sort( names ) ;
		for( String name : names ) {
			existingSigsListModel.addElement( name );
		}
	
	}
	
}
