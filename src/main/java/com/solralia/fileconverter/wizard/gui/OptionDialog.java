/*
 * Shows modal error or confirmation messages through two static methods. Each finds the owning
 * frame, stores the theme in a static field, builds a new dialog and blocks in setVisible until it
 * closes. The theme must be stored first because the private constructor reads the static field
 * for every colour. An error dialog offers only OK; a confirmation adds Cancel, and
 * showConfirmDialog returns whether OK was pressed.
 */
package com.solralia.fileconverter.wizard.gui;

import com.solralia.fileconverter.wizard.util.Constants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class OptionDialog extends JDialog implements ActionListener {

	public static enum DIALOG_TYPE {
		ERROR, CONFIRM
	};

	public static final ImageIcon ERROR_ICON = new ImageIcon(OptionDialog.class.getResource("/com/solralia/images/Error.gif"));

	private static final ImageIcon QUESTION_ICON = new ImageIcon(OptionDialog.class.getResource("/com/solralia/fileconverter/wizard/gui/images/help_logo.gif"));

	/**
	 * Holds the latest dialog built by either show method; actionPerformed disposes this instance.
	 */
	private static OptionDialog dialog;

	private static Constants.COLOR_THEME theme;

	/**
	 * Stays false unless OK is pressed, because only the OK action sets it to true.
	 */
	private boolean confirm = false;

	private JTextArea errorDisplayArea;

	private JScrollPane errorScroll;

	private OptionDialog(Frame frame, String title, String err, DIALOG_TYPE type) {

		super(frame, title, true);

		// Error dialogs get the error icon; the only other type, CONFIRM, gets the question icon.
		ImageIcon icon = (type == DIALOG_TYPE.ERROR ? ERROR_ICON : QUESTION_ICON);

		JButton okButton = new JButton("OK");
		okButton.setActionCommand("OK");
		okButton.addActionListener(this);
		okButton.setBackground(theme.componentBackGround);
		okButton.setForeground(theme.componentForeGround);
		// As the default button, OK is triggered by Enter, which sets confirm to true.
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("Cancel");
		cancelButton.addActionListener(this);
		cancelButton.setBackground(theme.componentBackGround);
		cancelButton.setForeground(theme.componentForeGround);

		errorDisplayArea = new JTextArea();
		errorDisplayArea.setRows(4);
		errorDisplayArea.setColumns(20);
		errorDisplayArea.setEditable(false);
		errorDisplayArea.setLineWrap(true);
		errorDisplayArea.setWrapStyleWord(true);
		errorDisplayArea.setAutoscrolls(false);
		errorDisplayArea.setText(err);
		errorDisplayArea.setBackground(theme.panelBackGround);
		errorDisplayArea.setForeground(theme.panelForeGround);

		errorScroll = new JScrollPane();
		errorScroll.setBorder(BorderFactory.createEmptyBorder());
		errorScroll.setBackground(theme.panelBackGroundDark);
		errorScroll.setForeground(theme.panelForeGroundDark);
		// The message area sits in the scroll pane to the right of the icon, and with word wrap
		// on, long messages scroll vertically within the 400 by 200 window.
		errorScroll.getViewport().add(errorDisplayArea);

		JPanel listPane = new JPanel();
		listPane.setLayout(new BoxLayout(listPane, BoxLayout.X_AXIS));

		JLabel label = new JLabel();
		label.setIcon(icon);
		listPane.add(label);

		listPane.add(errorScroll);

		listPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		listPane.setBackground(theme.panelBackGround);
		listPane.setForeground(theme.panelForeGround);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(okButton);

		// Cancel and the 10-pixel gap before it are added only for CONFIRM. The glue on both sides
		// centres the buttons.
		if (type == DIALOG_TYPE.CONFIRM) {

			buttonPane.add(Box.createHorizontalStrut(10));
			buttonPane.add(cancelButton);
		}

		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.setBackground(theme.panelBackGround);
		buttonPane.setForeground(theme.panelForeGround);

		Container contentPane = getContentPane();
		contentPane.add(listPane, BorderLayout.CENTER);
		contentPane.add(buttonPane, BorderLayout.PAGE_END);
		contentPane.setBackground(theme.panelBackGround);
		contentPane.setForeground(theme.panelForeGround);

		setSize(400, 200);
		setLocationRelativeTo(frame);
	}

	public static boolean showConfirmDialog(Component frameComp, Constants.COLOR_THEME t, String title, String message) {
		
		// JOptionPane resolves the frame that owns frameComp, falling back to its shared root
		// frame when there is none, and the dialog is centred over it.
		Frame frame = JOptionPane.getFrameForComponent(frameComp);
		theme = t;
		dialog = new OptionDialog(frame, title, message, DIALOG_TYPE.CONFIRM);
		// Disabled, so the message area takes no focus or text selection; the buttons stay usable.
		dialog.errorDisplayArea.setEnabled(false);
		dialog.setVisible(true);

		// Read after the modal setVisible returns. It reflects the button that closed the dialog,
		// or stays false if it was closed some other way.
		return dialog.confirm;
	}

	public static void showErrorDialog(Component frameComp, Constants.COLOR_THEME t, String title, String errMessage) {

		Frame frame = JOptionPane.getFrameForComponent(frameComp);
		theme = t;
		dialog = new OptionDialog(frame, title, errMessage, DIALOG_TYPE.ERROR);
		dialog.errorDisplayArea.setEnabled(false);
		dialog.setVisible(true);

	}

	public void actionPerformed(ActionEvent e) {

		// Commands are matched by text, so they must equal those set on the buttons in the
		// constructor.
		if (e.getActionCommand().equals("OK")) {

			confirm = true;
			dialog.dispose();

		} else if (e.getActionCommand().equals("Cancel")) {

			confirm = false;
			dialog.dispose();

		}
	}
}
