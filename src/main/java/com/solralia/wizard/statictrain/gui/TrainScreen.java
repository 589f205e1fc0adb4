/*
 * Shows the calibration progress step. It holds a title, a help icon that opens a one-line help
 * dialog, and a StatusPanel built from the project's settings, which getStatusPanel returns.
 */
package com.solralia.wizard.statictrain.gui;

import com.solralia.gui.StatusPanel;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * This panel is used by the user to monitor the progress of the training.
 *
 *
 */
public class TrainScreen extends JPanel
  {
  private JLabel title;
  private JLabel helpImage;
  private StatusPanel statusPanel;
  private JFrame parent;

  /**
   *
   * @param model Model for which correlation model is being calibrated
   * @param parent Parent frame for this panel
   * @param theme Scheme of colors used
   */
  public TrainScreen (Project model, JFrame parent, Constants.COLOR_THEME theme)
    {
    this.parent = parent;
    initComponents (model, theme);
    }

  private void initComponents (Project model, Constants.COLOR_THEME theme)
    {
    title = new JLabel ();
    // Built from the theme, the project's settings and true; the project argument is used only
    // here.
    statusPanel = new StatusPanel (theme, model.getProjectSettings (), true);
    // Loads the same classpath help image as the data set selection screen.
    helpImage = new JLabel (new ImageIcon (getClass ().getResource ("/com/solralia/wizard/gui/images/help_logo.gif")));

    helpImage.setToolTipText ("Help");
    helpImage.setToolTipText ("Help");

    // A final copy of the theme, so the anonymous mouse listener can pass it to the help dialog.
    final Constants.COLOR_THEME th = theme;

    // Each mouse release over the icon opens a new help dialog owned by the parent frame.
    helpImage.addMouseListener (new MouseAdapter()
                                   {
                                   @Override
                                   public void mouseReleased (MouseEvent e)
                                     {
                                     String helpText = "Click Stop Calibration to abort correlation model calibration.";

                                     new HelpDialog (parent, helpText, "Calibrating Project Models", th).setVisible (true);
                                     }
                                   });

    GridBagConstraints gbc = null;
    this.setLayout (new GridBagLayout ());

    this.setBackground (theme.panelBackGround);
    this.setForeground (theme.panelForeGround);

    title.setFont (new java.awt.Font ("Tahoma", java.awt.Font.BOLD, 11));
    title.setHorizontalAlignment (SwingConstants.CENTER);
    title.setText ("Step 2 - Calibrate Correlation Model");
    title.setBorder (BorderFactory.createEtchedBorder ());
    title.setBackground (theme.panelBackGround);
    title.setForeground (theme.panelForeGround);

    // Row 0 holds the title in column 0, which takes all extra width, and the help icon in column
    // 1, aligned to the line end and never stretched.
    gbc = new GridBagConstraints (0, 0, 1, 1, 1, 0,
        GridBagConstraints.PAGE_START,
        GridBagConstraints.HORIZONTAL,
        new java.awt.Insets (15, 10, 0, 0), 0, 0);
    this.add (title, gbc);

    helpImage.setBackground (theme.panelBackGround);
    helpImage.setForeground (theme.panelForeGround);

    gbc = new GridBagConstraints (1, 0, 1, 1, 0, 0,
        GridBagConstraints.LINE_END,
        GridBagConstraints.NONE,
        new java.awt.Insets (15, 0, 0, 0), 0, 0);
    this.add (helpImage, gbc);

    // The status panel spans both columns of row 1 and has weight 1 in both directions, so it
    // receives all remaining space.
    gbc = new GridBagConstraints (0, 1, 2, 1, 1, 1,
        GridBagConstraints.PAGE_START,
        GridBagConstraints.BOTH,
        new java.awt.Insets (0, 0, 0, 0), 0, 0);

    this.add (statusPanel, gbc);

    // Enter is added to a copy of the current forward traversal keys, and the copy replaces them,
    // so Enter moves focus forward as Tab does.
    Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys (
        KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
    Set<AWTKeyStroke> newForwardKeys = new HashSet<>(forwardKeys);
    newForwardKeys.add (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0));
    this.setFocusTraversalKeys (KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
        newForwardKeys);
    }

  /**
   * Returns the StatusPanel created in initComponents; every call returns the same instance.
   */
  public StatusPanel getStatusPanel ()
    {
    return statusPanel;
    }
  }
