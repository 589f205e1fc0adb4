/*
 * Builds step 3 of the wizard: a themed panel with a title, a help icon, a short instruction, a
 * scrollable status text area and a progress bar stacked in a GridBagLayout. Nothing here starts a
 * conversion. Callers get a ConversionStatus from getConversionStatus, which is built over the
 * status area and progress bar. The theme passed to the constructor is applied once, while the
 * components are built.
 */
package com.solralia.fileconverter.wizard.gui;

import com.solralia.fileconverter.ConversionStatus;
import com.solralia.fileconverter.ConverterStatusImpl;
import com.solralia.fileconverter.wizard.model.FileConversionSpec;
import com.solralia.fileconverter.wizard.util.Constants;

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
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Also provides a way to monitor the status of the conversion projcess.
 * 
 */
public class FileConverterConversionScreen extends JPanel {

	private JLabel title;
	private JLabel helpImage;
	private JTextArea educationalText;
	private JTextArea conversionProcessArea;
	private JScrollPane conversionProcessPane;
	private JProgressBar progress;
	/**
	 * Owner frame for the help dialog opened from the help icon.
	 */
	private JFrame parent;

	public FileConverterConversionScreen(JFrame parent, Constants.COLOR_THEME theme, ArrayList<FileConversionSpec> conversionSpecs) {
		this.parent = parent;
		this.initComponents(theme);
	}

	/**
	 * Each call builds a new ConverterStatusImpl over the same text area and progress bar, so
	 * several status objects taken from one screen share those two widgets.
	 */
	public ConversionStatus getConversionStatus() {
		return new ConverterStatusImpl(this.conversionProcessArea, this.progress);
	}

	private void initComponents(final Constants.COLOR_THEME th) {
		this.title = new JLabel();
		this.helpImage = new JLabel();
		this.educationalText = new JTextArea();
		this.conversionProcessArea = new JTextArea();
		this.conversionProcessPane = new JScrollPane();
		this.progress = new JProgressBar();

		// The icon is loaded from the classpath, and this label replaces the blank one created
		// just above.
		this.helpImage = new JLabel(new ImageIcon(getClass().getResource("/com/solralia/fileconverter/wizard/gui/images/help_logo.gif")));

		this.helpImage.setToolTipText("Help");
		this.helpImage.setToolTipText("Help");

		this.helpImage.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent arg0) {
				String helpText = "The file converter will convert the files when you select the Convert button.";
				HelpDialog helpDialog = new HelpDialog(parent, helpText, th);
				helpDialog.setVisible(true);
			}
		});

		GridBagConstraints gbc = null;
		this.setLayout(new GridBagLayout());
		this.setBackground(th.panelBackGround);
		this.setForeground(th.panelForeGround);

		this.title.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11)); // NOI18N
		this.title.setHorizontalAlignment(SwingConstants.CENTER);
		this.title.setText("Step 3 - Convert Selected files");
		this.title.setBorder(BorderFactory.createEtchedBorder());
		this.title.setBackground(th.panelBackGround);
		this.title.setForeground(th.panelForeGround);
		// Row 0 spans both columns and holds both the title and the help icon.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 20, 0, 50), 0, 0);
		this.add(this.title, gbc);

		this.helpImage.setBackground(th.panelBackGround);
		this.helpImage.setForeground(th.panelForeGround);
		// This is the same grid cell as the title, and the 735-pixel left inset pushes the icon
		// toward the right end of the title row.
		gbc = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(15, 735, 0, 10), 0, 0);
		this.add(this.helpImage, gbc);

		this.educationalText.setBackground(th.panelBackGround);
		this.educationalText.setForeground(th.panelForeGround);
		this.educationalText.setColumns(20);
		this.educationalText.setEditable(false);
		this.educationalText.setLineWrap(true);
		this.educationalText.setRows(2);
		this.educationalText.setText("Please click on the Convert button when you are ready");
		this.educationalText.setWrapStyleWord(true);
		this.educationalText.setAutoscrolls(false);
		gbc = new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 5, 20), 0, 0);
		this.add(this.educationalText, gbc);

		this.conversionProcessArea.setBackground(th.panelBackGround);
		this.conversionProcessArea.setForeground(th.panelForeGround);
		this.conversionProcessArea.setColumns(20);
		this.conversionProcessArea.setEditable(false);
		this.conversionProcessArea.setLineWrap(true);
		this.conversionProcessArea.setWrapStyleWord(true);
		this.conversionProcessArea.setAutoscrolls(true);
		this.conversionProcessPane.setBackground(th.panelBackGround);
		this.conversionProcessPane.setViewportView(this.conversionProcessArea);
		this.conversionProcessPane.setBorder(BorderFactory.createTitledBorder("File Conversion Status"));
		// Weights of 1.0 in both directions give the status pane all spare space when the panel
		// grows.
		gbc = new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 20, 5, 50), 0, 0);
		this.add(this.conversionProcessPane, gbc);

		this.progress.setBackground(th.componentBackGround);
		this.progress.setForeground(th.componentForeGround);
		// A weighty of 0 keeps the progress bar at its preferred height while it still stretches
		// across.
		gbc = new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(0, 20, 5, 50), 0,
				0);
		this.add(this.progress, gbc);

		// The returned traversal-key set can't be modified, so it is copied before Enter is added.
		// Afterwards Enter moves focus forward in this panel the way Tab does.
		Set<AWTKeyStroke> forwardKeys = this.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>(forwardKeys);
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);

	}

}
