/*
 * Shows a fixed 400 by 250 modal dialog titled Help, with the given text read-only in a scroll
 * pane above a themed OK button. The constructor only builds the dialog and centres it on its
 * owner, so the caller must make it visible. Because the dialog is modal, that call blocks until
 * OK or the window's close box disposes it.
 */
package com.solralia.fileconverter.wizard.gui;

import com.solralia.fileconverter.wizard.util.Constants;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class HelpDialog extends JDialog implements ActionListener {

	private JTextArea helpTextArea;
	private JButton ok = new JButton("OK");
	private JPanel buttonPanel;
	private JScrollPane helpPane;

	public HelpDialog(JFrame owner, String helpText, Constants.COLOR_THEME theme) {

		super(owner, "Help", true);
		ok.setBackground(theme.componentBackGround);
		ok.setForeground(theme.componentForeGround);
		ok.addActionListener(this);

		helpTextArea = new JTextArea(helpText);
		helpTextArea.setLineWrap(true);
		helpTextArea.setWrapStyleWord(true);
		helpTextArea.setEditable(false);
		helpTextArea.setBackground(theme.panelBackGround);
		helpTextArea.setForeground(theme.panelForeGround);
		helpTextArea.setAutoscrolls(true);

		// Line wrapping keeps the text within the dialog's width, so long help text scrolls only
		// vertically.
		helpPane = new JScrollPane(helpTextArea);
		helpPane.setBackground(theme.panelBackGround);
		helpPane.setForeground(theme.panelForeGround);

		buttonPanel = new JPanel();
		buttonPanel.add(ok);
		buttonPanel.setBackground(theme.panelBackGroundDark);
		buttonPanel.setForeground(theme.panelForeGroundDark);

		getContentPane().setBackground(theme.panelBackGround);
		getContentPane().setForeground(theme.panelForeGround);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(BorderLayout.SOUTH, buttonPanel);
		// With no constraint given, the scroll pane goes to BorderLayout's centre and fills the
		// space the button strip leaves.
		getContentPane().add(helpPane);

		setResizable(false);
		setSize(400, 250);
		setLocationRelativeTo(owner);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * The source check limits closing to the OK button, the only component registered with this
	 * listener.
	 */
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == ok) {
			dispose();
		}
	}
}
