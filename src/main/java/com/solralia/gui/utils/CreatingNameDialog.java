/*
 * Modal dialog that lets the user edit a one-column table of names and returns every row's value
 * when OK is pressed. The constructor builds and packs the layout but leaves the dialog hidden.
 * The caller shows it, and that call blocks until OK, Cancel or the window's close button hides it
 * again through exit. ActionHandler is both the button listener and the window listener, so all
 * three endings go through the same exit.
 */
package com.solralia.gui.utils;

import com.solralia.core.DefaultTable;
import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class CreatingNameDialog extends JDialog {
  /**
   * Null means the dialog ended without OK. Because exit only hides the dialog, a list from an
   * earlier OK stays here until resetAcceptedNames clears it.
   */
  private ArrayList<String> acceptedNames = null;
  private DefaultTable nameTable;
  private JButton okButton, cancelButton;
  private ActionHandler actionHandler;

  public CreatingNameDialog(JFrame parent, ArrayList<String> names, ArrayList<String> descs, String title, String descTitle) {
    super(parent, "Create " + title);

    this.setVisible(false);
    this.setModal(true);

    actionHandler = new ActionHandler();

    JPanel mainPanel = new JPanel(new GridBagLayout());
    UserGBConstraints mainGBC = new UserGBConstraints(mainPanel);
    mainPanel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
    this.add(mainPanel);

    JPanel namePanel = new JPanel(new GridBagLayout());
    UserGBConstraints nameGBC = new UserGBConstraints(namePanel);
    mainGBC.xSpanRem().add(namePanel);

    Dimension size = new Dimension(300, 150);
    String[] columnNames = {"Name"};
    boolean[] columnEditable = {true};
    Class[] types = {String.class};
    nameTable = GUIToolkit.getPrefTable(columnNames, types, columnEditable, size, false);
    nameTable.getTableHeader().setReorderingAllowed(false);
    JScrollPane nameScrollPane = GUIToolkit.getPrefScrollPane(nameTable);
    nameScrollPane.setPreferredSize(new Dimension(300, 150));
    nameGBC.xSpanRem().horizontalFilled().setWeight(1.0, 0.0).setAnchor(GridBagConstraints.LINE_START).
      add(GUIToolkit.getPrefLabel("Enter new " + title.toLowerCase() + " names")).
      resetFill().resetWeight().resetAnchor().add(nameScrollPane);

    // Fills the name column with one row per entry of descs, taking each text from names, so names
    // must have at least descs.size() entries or get throws.
    for(int i = 0; i < descs.size(); i++) {
      nameTable.setValueAt(names.get(i), i, 0);
    }

    JPanel buttonPanel = new JPanel(new GridBagLayout());
    UserGBConstraints buttonGBC = new UserGBConstraints(buttonPanel);
    mainGBC.horizontalFilled().setWeight(1.0, 0.0).add(Box.createVerticalStrut(4)).add(buttonPanel);

    buttonGBC.noneFilled().setWeight(0.0).add(okButton = GUIToolkit.getPrefButton("OK", "OK", actionHandler)).
      add(Box.createHorizontalStrut(4)).add(cancelButton = GUIToolkit.getPrefButton("Cancel", "Cancel", actionHandler));

    this.pack();
    GUIToolkit.centerOnComponent(this, parent);
    this.toFront();

    this.addWindowListener(actionHandler);
  }

  /**
   * Call this before showing the same instance again, so that a later Cancel is not mistaken for
   * the earlier OK.
   */
  public void resetAcceptedNames() {
    acceptedNames = null;
  }

  public ArrayList<String> getAcceptedNames() {
    return acceptedNames;
  }

  private void exit() {
    setVisible(false);
  }

  class ActionHandler extends WindowAdapter implements ActionListener {
    public void windowClosing(WindowEvent event) {
      exit();
    }

    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();

      if(source == okButton) {
	// Called before the rows are read, so that a cell still being edited is closed first.
	GUIToolkit.stopCellEditing(nameTable);
	acceptedNames = new ArrayList<String>();

	// Copies every row in row order without filtering, so the result has exactly getRowCount()
	// entries.
	for(int i = 0; i < nameTable.getRowCount(); i++) {
	  acceptedNames.add((String)nameTable.getValueAt(i, 0));
	}

	exit();
      } else if(source == cancelButton) {
	exit();
      }
    }
  }
}
