/*
 * Builds the first wizard panel: a title, a help icon, hint text, a field for the signal's name
 * and, when there are any, a sorted list of the project's other degradation signal names. The
 * constructor lays out the components in initComponents, then fills them from the signal and
 * project in populate. The controller reads the result back through getSigName. Enter moves focus
 * forward, and focus on the panel goes to the name field with its text selected.
 */
package com.solralia.wizard.elapsedtimesig.gui;

import com.solralia.core.TextFieldFocusListener;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class ElapsedTimeSigNameScreen extends JPanel
{
	private JLabel title;
	private JLabel helpImage;
	private JLabel sigNameLabel;
	private JLabel existingSigsLabel;
	private JTextArea educationalText;
	private JTextField sigName;

	/**
	 * Owner of the help dialog opened from the icon.
	 */
	private JFrame parent;
	private JList existingSigs;
	private JScrollPane exisitingSigsPane;
	/**
	 * Backs existingSigs; populateExistingSigList fills it once, when the panel is built.
	 */
	private DefaultListModel existingSigsListModel;

	public ElapsedTimeSigNameScreen(Project model, ElapsedTimeSignal compObsSig, JFrame parent, Constants.COLOR_THEME theme)
	{
		this.parent = parent;
		// The components must exist before populate writes into them.
		initComponents(theme);
		populate(model, compObsSig);
	}

	private void initComponents(Constants.COLOR_THEME theme)
	{
		title = new JLabel();
		helpImage = new JLabel();
		sigNameLabel = new JLabel();
		existingSigsLabel  = new JLabel();
		sigName =new JTextField();
		sigName.addFocusListener (new TextFieldFocusListener (sigName));
		educationalText = new JTextArea();
		existingSigsListModel = new DefaultListModel();
		existingSigs = new JList(existingSigsListModel);
		exisitingSigsPane = new JScrollPane();

		// Replaces the plain label made above with one showing the help icon, loaded from the
		// classpath.
		helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/wizard/gui/images/help_logo.gif")));
		helpImage.setToolTipText("Help");
		helpImage.setToolTipText("Help");
		// Copied into a final local so the anonymous listener below can use it.
		final Constants.COLOR_THEME th = theme;
		helpImage.addMouseListener(new MouseAdapter() 
		{
			// Opens the help text when the mouse is released over the icon.
			public void mouseReleased(MouseEvent e)
			{
				String helpText = "Elapsed Time Signal:  " +
				"The time elapsed  since a user-defined epoch (service start time) "+
				"that can be used as a usage value to be used by a prognostic model." ;

				new HelpDialog(parent, helpText, th).setVisible(true);;
			}
		});

		GridBagConstraints gbc = null;

		setLayout(new GridBagLayout());
		setBackground (theme.panelBackGround);
		setForeground(theme.panelForeGround);

		// Implement title
		title.setFont(new Font("Tahoma", Font.BOLD, 11));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setText("Step 1 - Define Elapsed Time Signal Name");
		title.setBorder(BorderFactory.createEtchedBorder());
		title.setBackground (theme.panelBackGround);
		title.setForeground(theme.panelForeGround);

		// The title spans both columns of row 0.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0D, 0.0D, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, 
				new Insets( 15, 50, 0, 75 ), 0, 0);
		add(title, gbc);

		// Implement help image
		helpImage.setBackground(theme.panelBackGround);
		helpImage.setForeground(theme.panelForeGround);

		// The help icon shares row 0 with the title; its large left inset pushes it to the right.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0D, 0.0D, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, 
				new Insets( 15, 480, 0, 10 ), 0, 0);
		add(helpImage, gbc);

		// Implement educational text
		educationalText.setBackground (theme.panelBackGround);
		educationalText.setForeground(theme.panelForeGround);
		educationalText.setColumns( 20 );
		educationalText.setEditable( false );
		educationalText.setLineWrap( true );
		educationalText.setRows( 2 );
		educationalText.setText("Please specify a unique name for the elapsed time signal");
		educationalText.setWrapStyleWord( true );
		educationalText.setAutoscrolls( false );

		gbc = new GridBagConstraints(0, 1, 2, 1, 0.0D, 0.0D, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, 
				new Insets( 10, 50, 5, 20 ), 0, 0);
		add(educationalText, gbc);

		// Implement sigNameLabel text
		sigNameLabel.setText("Degradation Signal Name");
		sigNameLabel.setBackground (theme.panelBackGround);
		sigNameLabel.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.LINE_START, GridBagConstraints.NONE, 
				new Insets( 0, 50, 5, 10 ), 0, 0);
		add(sigNameLabel, gbc);


		// Implement sigName text field
		sigName.setBackground(theme.editableComponentBackGround);
		sigName.setForeground(theme.editableComponentForeGround);

		// The field sits in column 1 beside its label; its small weighty gives this row little of
		// the spare height.
		gbc = new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.025D, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, 
				new Insets( 0, 0, 5, 50 ), 0, 0);
		add(sigName, gbc);

		existingSigsLabel.setText("Existing Signals");
		existingSigsLabel.setBackground (theme.panelBackGround);
		existingSigsLabel.setForeground(theme.panelForeGround);

		gbc = new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, 
				new Insets( 5, 50, 5, 10 ), 0, 0);
		add(existingSigsLabel, gbc);


		// Implement existingSigs Pane and List
		exisitingSigsPane.getViewport().add(existingSigs);
		existingSigs.setBackground (theme.componentBackGround);
		existingSigs.setForeground(theme.componentForeGround);
		// The list takes most of the spare height (weighty 0.5) and fills its cell in both
		// directions.
		gbc = new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.5D, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, 
				new Insets( 0, 0, 10, 50 ), 0, 0);
		add(exisitingSigsPane, gbc);

		// Enter also moves focus forward
		final Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		final Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

		// When the panel gains focus, focus passes to the name field with all its text selected,
		// so typing replaces the name; the controller requests focus on the panel after showing it
		// and after a name error.
		addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent e) 
			{
				sigName.requestFocus ();
				sigName.selectAll ();
			}
		});
	}

	public String getSigName()
	{
		// Trimmed so that leading and trailing spaces never reach the signal name.
		return sigName.getText().trim();
	}

	private void populate(Project model, ElapsedTimeSignal compPredSig)
	{
		String name = compPredSig.getName();
		// A null name leaves the field empty.
		if(name != null)
			sigName.setText(name);

		populateExistingSigList(model, compPredSig);
		// With no other signals, the label and the list are hidden.
		if(existingSigsListModel.getSize() == 0)
		{
			existingSigsLabel.setVisible( false );
			exisitingSigsPane.setVisible( false );
		}
	}

	/**
	 * Lists every degradation signal name in the project except the edited signal's own. Example:
	 * with signals "B", "A" and "New Deg Signal" and the edited name "B", the list shows "A", then
	 * "New Deg Signal".
	 */
	private void populateExistingSigList(Project model, ElapsedTimeSignal compPredSig)
	{
		ArrayList<String> names = new ArrayList<String>();
		for( DegradationSignal sig: model.getDegSignalManager().getElements())
			names.add(sig.getName());
		// remove(Object) drops only the first match; a name not in the list leaves the list
		// unchanged, as for a new signal whose default name no signal has yet.
		names.remove(compPredSig.getName());

		Collections.sort(names);
		for(String name : names)
			existingSigsListModel.addElement(name);
	}
}
