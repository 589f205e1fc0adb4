/*
 * Builds the wizard step panel where the user picks an RUL reporting unit and a service start time
 * for one elapsed time signal. The constructor first creates and lays out the components, then
 * fills them from the project settings and the signal. Filling swaps in the project's GMT data
 * formatter for the start-time field and chooses the unit list by that formatter's type. Callers
 * read the user's choices back through getSelectedUnit and getEpoch.
 */
package com.solralia.wizard.elapsedtimesig.gui;

import com.solralia.core.DateEncodingFormatter;
import com.solralia.core.EncodingFormatter;
import com.solralia.core.GMTFormatter;
import com.solralia.core.GUIToolkit;
import com.solralia.project.model.Project;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class ElapsedTimeSigUnitsScreen extends JPanel{

	private static final Logger log = Logger.getLogger(ElapsedTimeSigUnitsScreen.class.getName());
	
	/**
	 * Starts as a number formatter so the field can be built, then populate replaces it with the
	 * project's GMT data formatter.
	 */
	private EncodingFormatter tFormatter = null;
	
	private JLabel title;
	private JLabel helpImage;
	private JTextArea educationalText;
	private JComboBox unitsListEditor;
	private JFormattedTextField epochField;
	/**
	 * Used as the owner of each help dialog opened from the help icon.
	 */
	private JFrame parent;

    public ElapsedTimeSigUnitsScreen(Project model, 
    		ElapsedTimeSignal elapsedTimeSig, 
    		JFrame parent,
    		Constants.COLOR_THEME theme) {
    	this.parent = parent;
        // initComponents must run first, because populate writes into the combo box, text area and
        // field that it creates.
        initComponents(theme);
        populate(model, elapsedTimeSig);
    }
    
    private void initComponents(final Constants.COLOR_THEME theme){
    	title = new JLabel();
    	helpImage = new JLabel();
    	unitsListEditor = new JComboBox();
    	educationalText = new JTextArea();
    	// If the number formatter cannot be created, the failure is only logged at fine level and
    	// the field is built with a null formatter.
    	try {
			tFormatter = EncodingFormatter.newInstance("NUMBER");
		} catch (Exception ex) {
			 log.fine("Number Formatter missing!!");
		}
		epochField = GUIToolkit.getEncodingFormatterTextField("Service Start Time", tFormatter);
		
    	// Replaces the plain label created above with one that shows the help icon.
    	helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		helpImage.setToolTipText("Help");

		final Constants.COLOR_THEME th = theme;
		helpImage.addMouseListener(new MouseAdapter() {

			// Each mouse release on the icon opens a new help dialog in the panel's theme.
			@Override
			public void mouseReleased(MouseEvent e) {

				String helpText = "Service Start Time and Units for Elapsed Time Signal: An elapsed time signal "
						+ "must define a service start time and a RUL reporting unit";

				(new HelpDialog(parent, helpText, th)).setVisible(true);
			}
		});

		GridBagConstraints gbc = null;
		
		setLayout(new GridBagLayout());
		
		setBackground(theme.panelBackGround);
		setForeground(theme.panelForeGround);
		
		title.setFont(new Font("Tahoma", Font.BOLD, 11));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Step 2 - Define Service Start Time and Units");
		title.setBorder(BorderFactory.createEtchedBorder());
		title.setBackground(theme.panelBackGround);
		title.setForeground(theme.panelForeGround);
		// The title shares cell (0,0) with the help icon.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 20, 0, 50), 0, 0);
		add(title, gbc);
		
		
		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);
		// The 480-pixel left inset pushes the icon to the right side of the cell it shares with
		// the title.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 480, 10, 10), 0, 0);
		add(helpImage, gbc);
		
		educationalText.setBackground(theme.panelBackGround);
		educationalText.setForeground(theme.panelForeGround);
		educationalText.setColumns(20);
		educationalText.setEditable(false);
		educationalText.setLineWrap(true);
		educationalText.setRows(2);
		// The text ends with "for " because populate appends the signal's name.
		educationalText.setText("Please select a service start time and RUL reporting units for ");
		educationalText.setWrapStyleWord(true);
		educationalText.setAutoscrolls(false);
		gbc = new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 10, 20), 0, 0);
		add(educationalText, gbc);
		
		JLabel unitsLabel = new JLabel("RUL reporting units");
		unitsLabel.setBackground(theme.editableComponentBackGround);
		unitsLabel.setForeground(theme.editableComponentForeGround);
		gbc = new GridBagConstraints(0, 2, 1, 1, 0, 1, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 10, 0), 0, 0);
		add(unitsLabel, gbc);
		
		unitsListEditor.setBackground(theme.editableComponentBackGround);
		unitsListEditor.setForeground(theme.editableComponentForeGround);
		// Weight 1 on the x axis gives the combo box the spare width of the row, less the
		// 100-pixel right inset.
		gbc = new GridBagConstraints(1, 2, 1, 1, 1, 1, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 10, 100), 0, 2);
		add(unitsListEditor, gbc);
		
		JLabel epochLabel = new JLabel("Service Start Time");
		epochLabel.setBackground(theme.editableComponentBackGround);
		epochLabel.setForeground(theme.editableComponentForeGround);
		gbc = new GridBagConstraints(0, 3, 1, 1, 0, 1, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 50, 0), 0, 0);
		add(epochLabel, gbc);
		
		epochField.setBackground(theme.editableComponentBackGround);
		epochField.setForeground(theme.editableComponentForeGround);
		gbc = new GridBagConstraints(1, 3, 1, 1, 1, 1, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 50, 100), 0, 0);
		add(epochField, gbc);
	}
    
    /**
     * Returns an enum constant or a String, depending on how populate filled the model, or null
     * when nothing is selected.
     */
    public Object getSelectedUnit(){
    	return unitsListEditor.getSelectedItem();
    }
    
    /**
     * Returns null when the text does not pass the formatter's check or when the parsed value is
     * not a Number.
     */
    public Long getEpoch(){
    	if(!epochField.isEditValid()){
    		return null;
    	}
    	Object obj = epochField.getValue();
    	if(obj instanceof Number){
    		return ((Number)obj).longValue();
    	}
    	return null;
    }
    
	private void populate(Project model, ElapsedTimeSignal elapsedTimeSig){
	
		educationalText.setText(educationalText.getText() + elapsedTimeSig.getName());
    	// Overwrites the number formatter set in initComponents.
    	tFormatter = model.getProjectSettings().getGMTDataFormatter();
    	GUIToolkit.updatedEncodingFormatter(epochField, tFormatter);
    	// The signal's value is set before the null check, so with no formatter it is then reset
    	// to 0 and the unit list stays empty.
    	epochField.setValue(elapsedTimeSig.getServiceStartTime());
    	if(tFormatter == null){
    		epochField.setValue(0);
    	}else if(tFormatter instanceof DateEncodingFormatter){
    		ArrayList<ElapsedTimeSignal.ELAPSED_TIME_UNITS> units = new ArrayList<ElapsedTimeSignal.ELAPSED_TIME_UNITS>();
    		for(ElapsedTimeSignal.ELAPSED_TIME_UNITS etu : ElapsedTimeSignal.ELAPSED_TIME_UNITS.values()){
    			if( etu != ElapsedTimeSignal.ELAPSED_TIME_UNITS.OTHER){
    				units.add(etu);
    			}
    		}
    		units.trimToSize();
    		Collections.sort(units);
    		unitsListEditor.setModel(new DefaultComboBoxModel(units.toArray()));
    		// If the signal's unit is OTHER, the combo box keeps its default first item.
    		if(elapsedTimeSig.getSelectedUnit() != ElapsedTimeSignal.ELAPSED_TIME_UNITS.OTHER){
    			unitsListEditor.setSelectedItem(elapsedTimeSig.getSelectedUnit());
    		}
    	}else{
    		// Any formatter that is neither null nor a DateEncodingFormatter must be a
    		// GMTFormatter, or this cast fails; its one time unit is the only choice.
    		String unit = ((GMTFormatter)tFormatter).getTimeUnit();
    		List<String> units = Arrays.asList(new String[]{unit});
    		Collections.sort(units);
    		unitsListEditor.setModel(new DefaultComboBoxModel(units.toArray()));
    	}
	}
}
