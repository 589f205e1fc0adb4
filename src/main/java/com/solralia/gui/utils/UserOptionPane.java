package com.solralia.gui.utils;

import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

/**
 * Extension of JOptionsPane to add utility methods. At the moment, the only methods
 * added are two that deal with showing and getting the password.
 *
 */
public class UserOptionPane extends JOptionPane {

	/**
	 * Shows a password dialog box.
	 * @param parent Frame as parent dialog. Can be null if no user interface
	 * @param msg Object message
	 * @param title String title
	 * @return char[] password or null
	 */
	public static char[] showPasswordPane(Frame parent, Object msg, String title) {
		// The dialog is modal, so setVisible blocks until it is hidden. The password is therefore
		// read only after the user has finished.
		PasswordDialog pwdDialog = new PasswordDialog(parent, msg, title);
		pwdDialog.setVisible(true);
		char[] password = pwdDialog.getPassword();
		pwdDialog.dispose();
		return password;
	}

	/**
	 * Shows a password dialog box.
	 * @param parent Dialog as parent dialog. Can be null if no user interface
	 * @param msg Object message
	 * @param title String title
	 * @return char[] password or null
	 */
	public static char[] showPasswordPane(Dialog parent, Object msg, String title) {
		PasswordDialog pwdDialog = new PasswordDialog(parent, msg, title);
		pwdDialog.setVisible(true);
		char[] password = pwdDialog.getPassword();
		pwdDialog.dispose();
		return password;
	}
	
	/**
	 * Modal dialog with a single password field. OK and Enter hide it and keep the text. Cancel
	 * and closing the window hide it and clear the text.
	 */
	private static class PasswordDialog extends JDialog {
	
		private JPasswordField pwdField;
		private JButton okButton;
		private JButton cancelButton;
		private KeyHandler keyHandler;
		private ActionHandler actionHandler;
		
		PasswordDialog(Dialog parent, Object msg, String title) {
			super(parent, title, true);
			initialize(msg);
		}
		
		PasswordDialog(Frame parent, Object msg, String title) {
			super(parent, title, true);
			initialize(msg);
		}
		
		private void initialize(Object msg) {
			setVisible(false);
			keyHandler = new KeyHandler();
			actionHandler = new ActionHandler();
			JPanel mainPanel = new JPanel(new GridBagLayout());
			UserGBConstraints mainGBC = new UserGBConstraints(mainPanel);
			mainPanel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
			add(mainPanel);
			
			//password panel
			JPanel pwdPanel = new JPanel(new GridBagLayout());
			UserGBConstraints pwdGBC = new UserGBConstraints(pwdPanel);
			mainGBC.horizontalFilled().setWeight(1.0, 0.0)
				.xSpanRem().add(pwdPanel);
			pwdGBC.horizontalFilled().setWeight(1.0, 0.0).xSpanRem().add(GUIToolkit.getPrefLabel(msg.toString()));
			pwdField = GUIToolkit.getPrefPasswordField("Password");
			pwdField.setText("");
			pwdField.addKeyListener(keyHandler);
			pwdGBC.add(pwdField)
				.add(Box.createVerticalStrut(4))
				.resetSpan().resetFill().resetWeight().add(Box.createGlue());
			
			JPanel buttonPanel = new JPanel(new GridBagLayout());
			UserGBConstraints buttonGBC = new UserGBConstraints(buttonPanel);
			mainGBC.xSpanRem().resetFill().resetWeight().add(Box.createVerticalStrut(4))
				.horizontalFilled().setWeight(1.0, 0.0).add(buttonPanel);
			buttonGBC.noneFilled().setWeight(0.0).add(okButton = GUIToolkit.getPrefButton("OK", "Apply passwords and close window", actionHandler))
				.add(Box.createHorizontalStrut(4))
				.add(cancelButton = GUIToolkit.getPrefButton("Cancel", "Close window without applying passwords", actionHandler));
			pack();
			GUIToolkit.centerOnScreen(this);
			toFront();
			
			// Closing the window is treated like Cancel.
			addWindowListener(actionHandler);
		}
		
		public char[] getPassword() {
			// Empty or whitespace-only input returns null, the same as Cancel, so callers cannot
			// tell the two apart. A non-blank password is returned untrimmed.
			return String.valueOf(pwdField.getPassword()).trim().length() > 0 ? pwdField.getPassword() : null;
		}
		
		class ActionHandler extends WindowAdapter implements ActionListener {

			public void windowClosing(WindowEvent event) {
				exit();
			}
			
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				if (source == okButton)
					setVisible(false);
				else if (source == cancelButton)
					exit();
			}
			
			private void exit() {
				setVisible(false);
				// Clearing the field is what makes getPassword return null after Cancel.
				pwdField.setText("");
			}
		}
		
		class KeyHandler extends KeyAdapter {
		
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					processEnterKeyPressed();
			}
			
			private void processEnterKeyPressed() {
				// Enter in the field accepts the input like OK.
				if (pwdField.hasFocus()) {
					setVisible(false);
				}
			}
		}
	}
}
