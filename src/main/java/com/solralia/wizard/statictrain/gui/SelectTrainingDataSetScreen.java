/*
 * Lets the user split a project's offline data sets between an unused list and a calibration list,
 * and choose whether to profile afterwards. The constructor builds the widgets, then populate
 * fills both list models from the project and the given data sets. Only after that are the >> and
 * << buttons hooked to ActionHandler, which moves the selected entries between the two models. The
 * two DefaultListModel fields are the shared state: getSelectedDataSets reads the calibration
 * model, and updataDataSets re-synchronises both models with the project's current data sets.
 */
package com.solralia.wizard.statictrain.gui;

import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.Project;
import com.solralia.utils.NamableComparator;
import com.solralia.wizard.gui.HelpDialog;
import com.solralia.wizard.util.Constants;

import java.awt.AWTKeyStroke;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 *This panel is used to allow user choose which data sets are to be used for static correlation model calibration. 
 */

public class SelectTrainingDataSetScreen extends JPanel
  {
  /**
   * Receives the failures from the data set refresh: a failed reflective lookup is logged at
   * FINEST, any other refresh error at SEVERE.
   */
  private static final Logger log = Logger.getLogger (SelectTrainingDataSetScreen.class.getName ());

  private JLabel title;
  private JLabel helpImage;
  private JLabel usedDataSetsLabel;
  private JLabel unusedDataSetsLabel;

  /**
   * Owner frame for the help dialog opened from the help icon; the mouse listener reads it at
   * click time.
   */
  private JFrame parent;

  private JList usedDataSets;
  private JList unusedDataSets;
  private JScrollPane usedDataSetsPane;
  private JScrollPane unusedDataSetsPane;

  /**
   * Backing models of the two lists. Their entries are the OfflineDataSet objects themselves, so
   * moving, finding and removing entries rely on the data sets' own equals.
   */
  private DefaultListModel usedDataSetsListModel;
  private DefaultListModel unusedDataSetsListModel;

  /**
   * Its state is seeded from the doProfile argument in populate and read back through
   * isProfileSelected.
   */
  protected JCheckBox profile;

  private JButton addButton;
  private JButton removeButton;
  
  /**
   * Constructor for this panel.
   * @param model Project instance for which correlation model is being calibrated
   * @param dSets List of offline data sets to display
   * @param doProfile Boolean flag to determine is users wants to profile model once training is done.
   * @param parent Parent frame for this panel.
   * @param theme Color theme used.
   */
  public SelectTrainingDataSetScreen (Project model, ArrayList<OfflineDataSet> dSets, boolean doProfile, JFrame parent, Constants.COLOR_THEME theme)
    {
    this.parent = parent;

    initComponents (theme);

    // Must run after initComponents, because it fills list models and sets a check box that
    // initComponents creates.
    populate (model, dSets, doProfile);

    // One handler serves both buttons and tells them apart by action command, which is the text of
    // the matching BUTTON_ACTION constant.
    ActionHandler ah = new ActionHandler ();
    addButton.addActionListener (ah);
    removeButton.addActionListener (ah);
    }

  /**
   * Each constant's desc serves as both the button label and the action command. ActionHandler
   * compares commands against toString, so it stays in step with the button text: ADD is ">>" and
   * REMOVE is "<<".
   */
  enum BUTTON_ACTION
    {
    ADD(">>"), REMOVE("<<");

    String desc;

    BUTTON_ACTION (String s)
      {
      desc = s;
      }

    @Override
    public String toString ()
      {
      return desc;
      }
    }

  private void initComponents (Constants.COLOR_THEME theme)
    {
    title = new JLabel ();
    helpImage = new JLabel ();

    usedDataSetsLabel = new JLabel ();
    unusedDataSetsLabel = new JLabel ();

    usedDataSetsListModel = new DefaultListModel ();
    usedDataSets = new JList (usedDataSetsListModel);
    usedDataSetsPane = new JScrollPane ();

    unusedDataSetsListModel = new DefaultListModel ();
    unusedDataSets = new JList (unusedDataSetsListModel);
    unusedDataSetsPane = new JScrollPane ();

    profile = new JCheckBox ();

    addButton = new JButton ();
    removeButton = new JButton ();

    // Replaces the plain label created above with one showing the help image loaded from the
    // classpath; the listener and colours below are attached to this second label.
    helpImage = new JLabel (new ImageIcon (getClass ().getResource ("/com/solralia/wizard/gui/images/help_logo.gif")));

    helpImage.setToolTipText ("Help");

    helpImage.setToolTipText ("Help");

    // Copied to a final local so that the anonymous mouse listener can capture the theme for the
    // help dialog.
    final Constants.COLOR_THEME th = theme;

    // Opens a newly created help dialog each time a mouse button is released over the icon.
    helpImage.addMouseListener (new MouseAdapter()
                                  {
                                  @Override
                                  public void mouseReleased (MouseEvent e)
                                    {
                                    String helpText = "Calibration Data Sets:  These data "
                                        + "sets will be used to calibrate the model.\n"
                                        + "Calibration Data Sets can be selected by moving the data sets from " +
                                        " the Unused Data Set list to the Calibration Data Set List." +
                                        "Select Profile check box if you desire to profile the correlation model(s) after calibration." + '\n' +
                                        "Click Start Calibration button to begin correlation model calibration." + '\n' +
                                        "Click Stop Calibration to abort correlation model calibration.";

                                    new HelpDialog (parent, helpText, "Calibrating Project Models", th).setVisible (true);
                                    }
                                  });

    GridBagConstraints gbc = null;
    this.setLayout (new GridBagLayout ());

    this.setBackground (theme.panelBackGround);
    this.setForeground (theme.panelForeGround);

    title.setFont (new java.awt.Font ("Tahoma", java.awt.Font.BOLD, 11)); 
    title.setHorizontalAlignment (SwingConstants.CENTER);
    title.setText ("Step 1 - Select Calibration Data Sets");
    title.setBorder (BorderFactory.createEtchedBorder ());
    title.setBackground (theme.panelBackGround);
    title.setForeground (theme.panelForeGround);

    // The grid has four columns: 0 holds the unused list, 1 the move buttons, 2 the calibration
    // list and 3 the help icon. The title spans columns 0 to 2 of row 0.
    gbc = new GridBagConstraints (0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.PAGE_START,
        GridBagConstraints.HORIZONTAL, new java.awt.Insets (15, 20, 0, 0), 0, 0);
    this.add (title, gbc);
    
    helpImage.setBackground (theme.panelBackGround);
    helpImage.setForeground (theme.panelForeGround);

    gbc = new GridBagConstraints (3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START,
        GridBagConstraints.HORIZONTAL, new java.awt.Insets (15, 0, 0, 0), 0, 0);
    this.add (helpImage, gbc);
    
    unusedDataSetsLabel.setText ("Unused Data Sets");
    unusedDataSetsLabel.setBackground (theme.panelBackGround);
    unusedDataSetsLabel.setForeground (theme.panelForeGround);

    gbc = new GridBagConstraints (0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START,
        GridBagConstraints.HORIZONTAL, new java.awt.Insets (5, 20, 5, 10), 0, 0);
    this.add (unusedDataSetsLabel, gbc);

    usedDataSetsLabel.setText ("Calibration Data Sets");
    usedDataSetsLabel.setBackground (theme.panelBackGround);
    usedDataSetsLabel.setForeground (theme.panelForeGround);
    
    gbc = new GridBagConstraints (2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START,
        GridBagConstraints.HORIZONTAL, new java.awt.Insets (5, 10, 5, 0), 0, 0);
    this.add (usedDataSetsLabel, gbc);

    unusedDataSetsPane.getViewport ().add (unusedDataSets);
    unusedDataSets.setBackground (theme.componentBackGround);
    unusedDataSets.setForeground (theme.componentForeGround);

    // Both lists span rows 2 to 5 with weights of 1.0, so they take all extra width and height.
    // The buttons at rows 3 and 4 of column 1 keep their preferred width between them.
    gbc = new GridBagConstraints (0, 2, 1, 4, 1.0, 1.0, GridBagConstraints.PAGE_START,
        GridBagConstraints.BOTH, new java.awt.Insets (0, 20, 10, 10), 0, 0);
    this.add (unusedDataSetsPane, gbc);

    usedDataSetsPane.getViewport ().add (usedDataSets);
    usedDataSets.setBackground (theme.componentBackGround);
    usedDataSets.setForeground (theme.componentForeGround);

    gbc = new GridBagConstraints (2, 2, 1, 4, 1.0, 1.0, GridBagConstraints.PAGE_START,
        GridBagConstraints.BOTH, new java.awt.Insets (0, 10, 10, 0), 0, 0);
    this.add (usedDataSetsPane, gbc);

    addButton.setActionCommand (BUTTON_ACTION.ADD.toString ());
    addButton.setText (BUTTON_ACTION.ADD.toString ());
    addButton.setBackground (theme.componentBackGround);
    addButton.setForeground (theme.componentForeGround);

    gbc = new GridBagConstraints (1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START,
        GridBagConstraints.BOTH, new java.awt.Insets (10, 0, 10, 0), 0, 0);
    this.add (addButton, gbc);

    removeButton.setActionCommand (BUTTON_ACTION.REMOVE.toString ());
    removeButton.setText (BUTTON_ACTION.REMOVE.toString ());
    removeButton.setBackground (theme.componentBackGround);
    removeButton.setForeground (theme.componentForeGround);

    gbc = new GridBagConstraints (1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START,
        GridBagConstraints.BOTH, new java.awt.Insets (10, 0, 10, 0), 0, 0);
    this.add (removeButton, gbc);

    profile.setText ("Profile Correlation Model(s) After Calibration");
    profile.setBackground (theme.panelBackGround);
    profile.setForeground (theme.panelForeGround);

    // The check box sits in row 6, below the four rows the lists span, and stretches across
    // columns 0 to 2.
    gbc = new GridBagConstraints (0, 6, 3, 1, 1.0, 0.0, GridBagConstraints.PAGE_START,
        GridBagConstraints.HORIZONTAL, new java.awt.Insets (0, 20, 10, 10), 0, 0);
    this.add (profile, gbc);

    // Enter becomes a forward focus traversal key. The current key set is copied into a new
    // HashSet, Enter is added to the copy and the copy is installed, so Tab and the other existing
    // keys keep working.
    Set<AWTKeyStroke> forwardKeys = getFocusTraversalKeys (
        KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
    Set<AWTKeyStroke> newForwardKeys = new HashSet<>(forwardKeys);
    newForwardKeys.add (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0));
    this.setFocusTraversalKeys (KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
        newForwardKeys);
    
    // Whenever the panel itself receives focus, it passes focus on to the >> button.
    this.addFocusListener (new FocusAdapter ()
      {
      @Override
      public void focusGained (FocusEvent e)
        {
        addButton.requestFocus ();
        }

      });
    }

  /**
   * Gets whether the profile option is selected
   * @return True if the profile option is selected, False otherwise
   */
  public boolean isProfileSelected ()
    {
    return profile.isSelected ();
    }

  /**
   * Gets the list of selected data sets
   * @return Selected data sets used for calibrating correlation model 
   */
  public ArrayList<OfflineDataSet> getSelectedDataSets ()
    {
    // Builds a new list in the order shown in the calibration list, or an empty list if that list
    // is empty. The cast holds because populate, ActionHandler and the refresh only ever put
    // OfflineDataSet objects into either model.
    ArrayList<OfflineDataSet> dSets = new ArrayList<>();
    for (int i = 0, num = usedDataSetsListModel.size (); i < num; i++)
      dSets.add ((OfflineDataSet)usedDataSetsListModel.get (i));
    
    dSets.trimToSize ();
    return dSets;
    }
  
  private void populate (Project model, ArrayList<OfflineDataSet> dSets, boolean doProfile)
    {
    NamableComparator comp = new NamableComparator();
    // When the caller passes an empty list, the project's static training data sets are added to
    // that same list and sorted, so the caller's list changes. A non-empty list is shown in its
    // given order, unsorted.
    if (dSets.isEmpty ())
      {
      dSets.addAll (model.getOfflineDataSetManager ().getStaticTrainingDataSets ());
      
      Collections.sort (dSets, comp);
      }
    
    for (OfflineDataSet dSet : dSets)
      usedDataSetsListModel.addElement (dSet);
    
    // The unused list holds every data set the project has, minus those shown for calibration;
    // removeAll matches by equals, and the result is sorted. Example: the project holds A, B and C
    // and dSets is [B], so the unused list shows A and C.
    ArrayList<OfflineDataSet> dSets2= new ArrayList<>(); 
    dSets2.addAll (model.getOfflineDataSetManager ().getElements ());
    dSets2.removeAll (dSets);
    Collections.sort (dSets2, comp);
    
    for (OfflineDataSet dSet : dSets2)
      unusedDataSetsListModel.addElement (dSet);

    profile.setSelected (doProfile);
    }
  /**
   * Allows for on-the-fly updating of the state of the data sets in the model.
   * A data set can become invalid at any time if the user deletes an
   * observation tag.This method will update the state of any training
   * (calibration) data sets used. The update runs on the event dispatch thread.
   * @param model Project model for which data sets are being displayed
   */
  public void updataDataSets (Project model)
    {
    try
      {
      // The private method is found by its name as a string. Renaming updataDataSetsEDT or
      // changing its parameter makes this throw NoSuchMethodException, which is only logged at
      // FINEST, and the refresh then does not happen.
      Method m = SelectTrainingDataSetScreen.class.getDeclaredMethod ("updataDataSetsEDT", Project.class);
      // Required because the target is private and is invoked from EDTExecThread, outside this
      // class.
      m.setAccessible (true);
      EDTExecThread.invokeOnEDT (this, m, new Object[] {model});
      }
    catch (NoSuchMethodException ne)
      {
      if (log.isLoggable (Level.FINEST))
        log.finest (UserToolkit.getDetailedErrorMessage (ne));
      }
    }

  /**
   * Reconciles both list models with the project's current data sets. Entries no longer in the
   * project are removed, and entries still present stay where they are. Data sets in neither list
   * are appended to the unused list if they have no unbound observation tags. An exception is
   * logged as SEVERE and ends the refresh, and any changes already made remain.
   */
  private void updataDataSetsEDT (Project model)
    {
    try
      {
      ArrayList<OfflineDataSet> dSets;
      dSets= model.getOfflineDataSetManager ().getElements ();

      // Walks backwards so that removeElementAt does not shift entries not yet visited. Each entry
      // that is found is struck from dSets, so after both loops dSets holds only data sets shown
      // in neither list. Example: calibration [A, B], unused [C], project [A, C, D]: B is dropped,
      // A and C are struck from dSets, and D is left.
      for (int i = usedDataSetsListModel.getSize () - 1; i >= 0; i--)
        if (dSets.indexOf (usedDataSetsListModel.get (i)) == -1)
          usedDataSetsListModel.removeElementAt (i);
        else
          dSets.remove (usedDataSetsListModel.get (i));
      
      for (int i = unusedDataSetsListModel.getSize () - 1; i >= 0; i--)
        if (dSets.indexOf (unusedDataSetsListModel.get (i)) == -1)
          unusedDataSetsListModel.removeElementAt (i);
        else
          dSets.remove (unusedDataSetsListModel.get (i));
      

      // Only data sets for which getUnboundObsTags, given the project's observation tags, returns
      // an empty result are offered. In the example, D is appended unsorted to the end of the
      // unused list; the calibration list never gains entries here.
      for (OfflineDataSet dSet:dSets)
        if (dSet.getUnboundObsTags (model.getObsTagManager ().getElements ()).isEmpty ())
          unusedDataSetsListModel.addElement (dSet);
      }
    catch (Exception ex)
      {
      log.severe (UserToolkit.getDetailedErrorMessage (ex));
      }
    }

/**
 * Moves every selected entry from one list to the end of the other, so neither list stays in
 * sorted order after a move. With nothing selected, the selection array is empty and nothing
 * changes. Any other action command is ignored.
 */
class ActionHandler implements ActionListener
  {
  @Override
  public void actionPerformed (ActionEvent actionEvent)
    {
    if (actionEvent.getActionCommand ().equals (BUTTON_ACTION.ADD.toString ()))
      {
      Object [] selValues = unusedDataSets.getSelectedValues ();
      
      for (Object obj : selValues)
        {
        unusedDataSetsListModel.removeElement (obj);
        usedDataSetsListModel.addElement (obj);
        }
      }
    else if (actionEvent.getActionCommand ().equals (BUTTON_ACTION.REMOVE.toString ()))
      {
      Object [] selValues = usedDataSets.getSelectedValues ();
      
      for (Object obj : selValues)
        {
        usedDataSetsListModel.removeElement (obj);
        unusedDataSetsListModel.addElement (obj);
        }
      }
    }

  }
  }
