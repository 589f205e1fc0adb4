/*
 * Modal dialog that lists the given elements for the user to pick from. The caller makes it
 * visible, which blocks until it is hidden, then reads getSelectedValues. OK hides the dialog only
 * when something is selected or the list is empty. Cancel and closing the window clear the
 * selection first, so afterwards getSelectedValues returns null.
 */
package com.solralia.gui.utils;

import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;
import com.solralia.gui.ErrorDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ListSelectorDialog extends JDialog {

	private JList list;
	private DefaultListModel listModel;
	private JButton okButton, cancelButton;
	private ActionHandler actionHandler;

	/**
	 * Elements are copied into the list model in iteration order, so later changes to the passed
	 * list do not show; elements must be non-null.
	 */
	public ListSelectorDialog(JFrame parent, ArrayList<? extends Object> elements) {
		super(parent, "List Selection Dialog");
		// The constructor never shows the dialog; because it is modal, the caller's
		// setVisible(true) blocks until exit hides it.
		setVisible(false);
		setModal(true);
		actionHandler = new ActionHandler();
		JPanel mainPanel = new JPanel(new GridBagLayout());
		UserGBConstraints mainGBC = new UserGBConstraints(mainPanel);
		mainPanel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
		add(mainPanel);
		JPanel listPanel = new JPanel(new GridBagLayout());
		UserGBConstraints listGBC = new UserGBConstraints(listPanel);
		mainGBC.xSpanRem().add(listPanel);
		listModel = new DefaultListModel();
		for (Object elmt : elements) {
			listModel.addElement(elmt);
		}
		list = GUIToolkit.getPrefList(listModel, "List elements");
		// The "Select:" label fills its row horizontally; the fill, weight and anchor are then
		// reset so the scroll pane is added with default constraints.
		listGBC.xSpanRem().horizontalFilled().setWeight(1.0, 0.0).setAnchor(
				GridBagConstraints.WEST).
		add(GUIToolkit.getPrefLabel("Select:")).resetFill().resetWeight().resetAnchor().
		add(GUIToolkit.getPrefScrollPane(list));
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		UserGBConstraints buttonGBC = new UserGBConstraints(buttonPanel);
		mainGBC.horizontalFilled().setWeight(1.0, 0.0).
		add(Box.createVerticalStrut(4)).
		add(buttonPanel);
		buttonGBC.noneFilled().setWeight(0.0).
		add(okButton = GUIToolkit.getPrefButton("OK", "OK", actionHandler)).
		add(Box.createHorizontalStrut(4)).
		add(cancelButton = GUIToolkit.getPrefButton("Cancel", "Cancel", actionHandler));
		// Packing comes before centering so that the dialog's final size is known when it is
		// positioned.
		pack();
		GUIToolkit.centerOnComponent(this, parent);
		toFront();
		addWindowListener(actionHandler);
	}

	public ListSelectorDialog(JFrame parent, ArrayList<? extends Object> elements, String title) {
		this(parent, elements);
		setTitle(title);
	}

	/**
	 * Returns null for an empty list or no selection; otherwise a new list of the selected values.
	 */
	public ArrayList<Object> getSelectedValues() {
		if (listModel.getSize() < 1 || list.getSelectedIndex() == -1) {
			return null;
		} else {
			return new ArrayList<Object>(Arrays.asList(list.getSelectedValues()));
		}
	}

	class ActionHandler extends WindowAdapter implements ActionListener {

		@Override
		public void windowClosing(WindowEvent e) {
			// Clearing the selection makes closing the window act like Cancel.
			list.clearSelection();
			exit();
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == okButton) {
				// With an empty list, OK closes the dialog anyway, and getSelectedValues then
				// returns null.
				if (listModel.getSize() <= 0 || list.getSelectedIndex() != -1) {
					exit();
				} else {
					ErrorDialog.showErrorDialog(ListSelectorDialog.this, "Selection Error", 
					"No element has been selected");
				}
			} else if (source == cancelButton) {
				list.clearSelection();
				exit();
			}
		}
		
		private void exit() {
			// The dialog is only hidden, not disposed, so its selection can still be read after
			// the blocking call returns.
			setVisible(false);
		}
	}
}
