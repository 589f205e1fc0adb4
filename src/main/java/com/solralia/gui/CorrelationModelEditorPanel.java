/*
 * Provides a Swing editor for one correlation model: it shows the model's name and phase
 * determiner, lets the user move observed tags into the model's signal list, enable or disable
 * phases, and bind each determiner input parameter to a compatible signal. setElement validates
 * the model and calls initialize, which refills every list, table and combo box from the model and
 * the project. Button clicks reach the inner ActionHandler, which edits only the on-screen lists
 * until apply writes signals, phase flags and bindings back to the model and notifies RunPHM.
 * projectChanged reloads the editor, or closes it, when a related manager or tag changes.
 */
package com.solralia.gui;

import com.solralia.core.ConfigPanel;
import com.solralia.core.DefaultTable;
import com.solralia.core.FaultDetector;
import com.solralia.core.FixableException;
import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.PhaseDeterminer;
import com.solralia.core.Pluggable;
import com.solralia.core.Signal;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.SignalManager;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.bnet.FaultNodeManager;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PhaseManager;
import com.solralia.project.model.Project;
import com.solralia.utils.ToStringComparator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class CorrelationModelEditorPanel extends EditorPanel<CorrelationModel> implements ProjectAccessingListener
{
  /**
   * Lowest bottom edge, in display coordinates, of the project's signal figures; addSignal places
   * each new signal's display 15 pixels below it and then pushes it further down.
   */
  private int maxY = 0;
  private JLabel corrModelLabel;
  private JLabel phaseDetLabel;
  /**
   * One combo box per determiner input parameter; index i matches row i of paramTable and entry i
   * of the parameter name list, which addSignal and removeSignal rely on when they add or drop
   * signals.
   */
  private JComboBox[] sigComboBoxes;
  private DefaultListModel tagListModel, signalListModel;
  private JList tagList, signalList;
  private DefaultTable phaseTable, paramTable;
  private JScrollPane paramScrollPane;
  private JButton applyButton, okButton, cancelButton, helpButton, addButton, removeButton;
  private JPanel mainPanel, selectPanel, wrapperConfigPanel, bindingPanel, signalPanel, phasePanel, enablingPanel,
                 paramPanel, buttonPanel;
  /**
   * Configuration panel supplied by the phase determiner, or null when it supplies none or
   * creating it failed; apply consults it only when non-null.
   */
  private ConfigPanel<?> configPanel;
  private GridBagLayout mainPanelLayout;
  /**
   * Shared, mutable constraints for mainPanel; each placement sets every field it needs before
   * calling setConstraints, because earlier calls leave other values behind.
   */
  private GridBagConstraints mainPanelConstraints;
  private DesignWindow designWin;
  private ActionHandler actionHandler;
  /**
   * Non-null only while the edited model is new and not yet stored; apply adds the model to this
   * manager and then clears the field, and projectChanged uses it to decide which manager's events
   * apply.
   */
  private CorrelationModelManager newCorrModelManager;
  
  /**
   * Builds the whole form hidden; the labels, lists and tables stay empty until setElement fills
   * them.
   */
  public CorrelationModelEditorPanel(DesignWindow designWinIn) 
  {
    super(designWinIn);
    setVisible(false);
    designWin = designWinIn;
    actionHandler=new ActionHandler();
    mainPanel = new JPanel();
    mainPanelLayout = new GridBagLayout();
    mainPanel.setLayout(mainPanelLayout);        
    mainPanelConstraints = createInitializedConstraints();
    mainPanelConstraints.insets = GUIToolkit.PREF_INSETS;
    selectPanel = buildSelectPanel();
    wrapperConfigPanel = new JPanel();
    bindingPanel = buildBindingPanel();
    buttonPanel = buildButtonPanel();
    // Row 0 holds the selection panel and the determiner's config panel side by side, with the
    // config column getting twice the extra width (weightx 1.0 against 0.5); replaceConfigPanel
    // later reworks this row.
    mainPanelConstraints.gridwidth = 1;
    mainPanelConstraints.weightx = 0.5;
    mainPanelConstraints.weighty = 1.0;
    mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);   
    mainPanelConstraints.gridx = 1;
    mainPanelConstraints.weightx = 1.0;
    mainPanelConstraints.weighty = 1.0;
    mainPanelLayout.setConstraints(wrapperConfigPanel, mainPanelConstraints);
    mainPanelConstraints.gridx = 0;
    mainPanelConstraints.gridy = 1;
    mainPanelConstraints.gridwidth = 2;
    mainPanelConstraints.weightx = 1.0;
    mainPanelConstraints.weighty = 1.0;
    mainPanelConstraints.fill = GridBagConstraints.BOTH;
    mainPanelLayout.setConstraints(bindingPanel, mainPanelConstraints); 
    // The button row fills only horizontally and has weighty 0, so vertical space goes to the
    // binding panel above it.
    mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
    mainPanelConstraints.gridy = 2;
    mainPanelConstraints.weighty = 0.0;
    mainPanelLayout.setConstraints(buttonPanel, mainPanelConstraints);
    
    mainPanel.add(selectPanel);
    mainPanel.add(wrapperConfigPanel);
    mainPanel.add(bindingPanel);
    mainPanel.add(buttonPanel);
    // mainPanel is the single child of this panel, filling it in both directions from the top.
    setLayout(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
                                          GridBagConstraints.PAGE_START, 
                                          GridBagConstraints.BOTH,
                                          new Insets(0, 0, 0, 0), 0, 0);
    add(mainPanel, gc);    
    setMinimumSize(new Dimension(512, 323));                                                                             
  }
  
  /**
   * Closes the editor without applying edits; always reports true, so a caller never sees the
   * close refused.
   */
  public boolean closeEditor()
  {
    boolean b=true;
    exit();
    return b;
  }
  
  /**
   * The label texts set here are placeholders; setElement replaces them with the model's name and
   * its phase determiner's name.
   */
  private JPanel buildSelectPanel() 
  {
     JPanel panel = new JPanel(new GridBagLayout());
     panel.setBorder(GUIToolkit.getPrefTitledBorder("Selected Correlation Model"));
     UserGBConstraints gbc = new UserGBConstraints(panel);
     gbc.xSpanRem().horizontalFilled().setWeight(1, 0)
        .add((corrModelLabel = GUIToolkit.getPrefLabel("Name")))
        .add(Box.createVerticalStrut(4))
        .add((phaseDetLabel = GUIToolkit.getPrefLabel("Phase Determiner"))).resetFill()
        .resetWeight().add(Box.createGlue());
     return panel;
  }
  
  private JPanel buildBindingPanel() 
  {
    JPanel panel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    panel.setLayout(layout);
    GridBagConstraints constraints = createInitializedConstraints();
    signalPanel = buildSignalPanel();
    phasePanel = buildPhasePanel();
    layout.setConstraints(signalPanel, constraints);
    constraints.gridx = constraints.gridx + 1;
    layout.setConstraints(phasePanel, constraints);
    panel.add(signalPanel);
    panel.add(phasePanel);
    return panel;
  }
  
  /**
   * Lays out a three-column grid: available tags on the left, the add and remove buttons in the
   * middle, and the model's signals on the right, with both lists allowing multiple selection.
   */
  private JPanel buildSignalPanel() 
  {
    JLabel tagLabel = GUIToolkit.getPrefLabel("Observed Tags");
    JLabel signalLabel = GUIToolkit.getPrefLabel("Observed Signals");
    tagListModel = new DefaultListModel();
    signalListModel = new DefaultListModel();
    tagList = GUIToolkit.getPrefList(tagListModel, "Observed tags");
    signalList = GUIToolkit.getPrefList(signalListModel, "Observed signals");
    JPanel sigPanel = new JPanel();
    sigPanel.setBorder(GUIToolkit.getPrefTitledBorder("Signals"));
    JScrollPane tagScrollPane = GUIToolkit.getPrefScrollPane(tagList);
    tagScrollPane.setPreferredSize(new Dimension(100, 70));
    tagList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    JScrollPane signalScrollPane = GUIToolkit.getPrefScrollPane(signalList);
    signalScrollPane.setPreferredSize(new Dimension(100, 70));
    signalList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    GridBagLayout layout = new GridBagLayout();
    sigPanel.setLayout(layout);
    GridBagConstraints constraint = createInitializedConstraints();
    constraint.fill = GridBagConstraints.NONE;
    constraint.weightx = 0.0;
    constraint.weighty = 0.0;
    layout.setConstraints(tagLabel, constraint);
    constraint.gridx = 2;
    layout.setConstraints(signalLabel, constraint);
    constraint.gridx = 0;
    constraint.gridy = 1;
    constraint.fill = GridBagConstraints.BOTH;
    constraint.weightx = 1.0;
    constraint.weighty = 1.0;
    layout.setConstraints(tagScrollPane, constraint);
    constraint.gridx = 1;
    // Horizontal gaps of 4 pixels keep the arrow buttons apart from the two lists; the insets are
    // reset before the signal list is placed.
    constraint.insets = new Insets(0, 4, 0, 4);
    constraint.weightx = 0.0;
    constraint.weighty = 0.0;        
    JPanel signalButtonPanel = buildSignalButtonPanel();
    layout.setConstraints(signalButtonPanel, constraint);        
    constraint.gridx = 2;
    constraint.gridy = 1;
    constraint.weightx = 1.0;
    constraint.weighty = 1.0;
    constraint.insets = new Insets(0, 0, 0, 0);
    layout.setConstraints(signalScrollPane, constraint);
    sigPanel.add(tagLabel);
    sigPanel.add(signalLabel);
    sigPanel.add(tagScrollPane);
    sigPanel.add(signalButtonPanel);
    sigPanel.add(signalScrollPane);
    return sigPanel;
  }
  
  /**
   * Stacks the two arrow buttons between vertical glue so they stay centred; both send their
   * clicks to the shared ActionHandler.
   */
  private JPanel buildSignalButtonPanel()
  {
    JPanel panel=new JPanel(new GridBagLayout());
    UserGBConstraints gbc=new UserGBConstraints(panel);
    addButton = new JButton(">>");
    addButton.setToolTipText("Add");
    addButton.addActionListener(actionHandler);
    addButton.setMargin(new Insets(0,0,0,0));
    removeButton=new JButton("<<");
    removeButton.setToolTipText("Remove");
    removeButton.addActionListener(actionHandler);
    removeButton.setMargin(new Insets(0,0,0,0));
    gbc.xSpanRem().add(Box.createVerticalGlue()).setWeight(0.0).add(addButton)
       .add(Box.createVerticalStrut(4)).add(removeButton).resetWeight()
       .add(Box.createVerticalGlue());
    return panel;
  }
  
  private JPanel buildPhasePanel() 
  {
    JPanel panel = new JPanel();
    panel.setBorder(GUIToolkit.getPrefTitledBorder("Phases"));
    enablingPanel = buildEnablingPanel();
    paramPanel = buildParamPanel();
    GridBagLayout phasePanelLayout = new GridBagLayout();
    panel.setLayout(phasePanelLayout);        
    GridBagConstraints phasePanelConstraints = createInitializedConstraints();
    phasePanelConstraints.fill = GridBagConstraints.BOTH;
    phasePanelConstraints.weightx = 1.0;
    phasePanelConstraints.weighty = 1.0;
    phasePanelLayout.setConstraints(enablingPanel, phasePanelConstraints);
    phasePanelConstraints.fill = GridBagConstraints.BOTH;
    phasePanelConstraints.gridy = 1;
    phasePanelConstraints.weightx = 1.0;
    phasePanelConstraints.weighty = 1.0;
    phasePanelLayout.setConstraints(paramPanel, phasePanelConstraints);
    panel.add(enablingPanel);
    panel.add(paramPanel);
    return panel;
  }
  
  private JPanel buildEnablingPanel() 
  {
    JPanel panel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    panel.setLayout(layout);
    GridBagConstraints constraints = createInitializedConstraints();
    JScrollPane phaseScrollPane = GUIToolkit.getPrefScrollPane(phaseTable = buildPhaseTable());
    layout.setConstraints(phaseScrollPane, constraints);
    panel.add(phaseScrollPane);
    return panel;
  }
  
  /**
   * Column 0 holds the Phase object itself and only column 1, the enable flag, is editable; apply
   * reads both columns back by row.
   */
  private DefaultTable buildPhaseTable() 
  {
    DefaultTable table = GUIToolkit.getPrefTable(new String[] { "Phase", "Enable" },
                                                 new Class[] { Phase.class, Boolean.class },
                                                 new boolean[] { false, true }, 
                                                 new Dimension(200, 150), false);
    table.getTableHeader().setReorderingAllowed(false);
    return table;
  }
  
  private JPanel buildParamPanel() 
  {
    JPanel panel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    panel.setLayout(layout);
    GridBagConstraints constraints = createInitializedConstraints();
    paramScrollPane = GUIToolkit.getPrefScrollPane(paramTable = buildParamTable());
    layout.setConstraints(paramScrollPane, constraints);
    panel.add(paramScrollPane);
    return panel;
  }
    
  /**
   * Column 1 holds an ObservedSignal; its editor is replaced row by row in initialize with a combo
   * box of compatible signals.
   */
  private DefaultTable buildParamTable() 
  {
    DefaultTable table = GUIToolkit.getPrefTable(new String[] { "Input Parameter", "Signal" },
                                                 new Class[] { String.class, ObservedSignal.class },
                                                 new boolean[] { false, true }, 
                                                 new Dimension(200, 150), false);
    table.getTableHeader().setReorderingAllowed(false);
    return table;
  }
    
  private JPanel buildButtonPanel() 
  {
    JPanel btnPanel=new JPanel();
    GridBagLayout layout=new GridBagLayout();
    btnPanel.setLayout(layout);           
    applyButton = GUIToolkit.getPrefButton("Apply", "Apply changes", actionHandler);
    okButton    = GUIToolkit.getPrefButton("OK", "Apply changes and close window", actionHandler);
    cancelButton= GUIToolkit.getPrefButton("Cancel", "Close window without applying changes", actionHandler);
    // The help button gets no actionHandler; HTMLHelp wires its behaviour instead.
    helpButton  = GUIToolkit.getPrefButton("Help", "Open help window");
    HTMLHelp.enableHelpOnButton(helpButton, "Configuring Correlation Models");
    GridBagConstraints constraints = createInitializedConstraints();
    constraints.fill = GridBagConstraints.NONE;
    layout.setConstraints(applyButton, constraints);
    constraints.gridx = constraints.gridx + 1;
    layout.setConstraints(okButton, constraints);
    constraints.gridx = constraints.gridx + 1;
    layout.setConstraints(cancelButton, constraints);
    constraints.gridx = constraints.gridx + 1;
    layout.setConstraints(helpButton, constraints);
    btnPanel.add(applyButton);
    btnPanel.add(okButton);
    btnPanel.add(cancelButton);
    btnPanel.add(helpButton);
    return btnPanel; 
  }
      
  /**
   * Returns fresh constraints for cell (0,0), one cell wide and high, filling both ways with full
   * weight; callers adjust from there.
   */
  private GridBagConstraints createInitializedConstraints() 
  {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;        
    return constraints;
  }
    
  /**
   * Swaps the right-hand part of row 0 for the determiner's own config panel. When the determiner
   * supplies none, the config column is dropped and the selection panel spans both columns; when
   * it supplies one or creating it fails, a new wrapper is put at column 1, holding the panel or a
   * red error label.
   */
  private void replaceConfigPanel(Pluggable pluggable) 
  {
    JPanel pluggablePanel=null;
    try
    {
      configPanel=pluggable.createConfigPanel();
      // No config panel: remove the wrapper once and stretch the selection panel across two
      // columns with weighty 0; if the wrapper was already gone, nothing changes.
      if(configPanel==null)
      {
        if(wrapperConfigPanel!=null)
        {
          mainPanel.remove(wrapperConfigPanel);
          wrapperConfigPanel=null;
          mainPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
          mainPanelConstraints.gridx = 0;
          mainPanelConstraints.gridy = 0;
          mainPanelConstraints.gridwidth = 2;
          mainPanelConstraints.gridheight = 1;
          mainPanelConstraints.weightx = 1.0;
          mainPanelConstraints.weighty = 0.0;
          mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);    
        }  
        return;
      }
      // A null wrapper means an earlier call collapsed the selection panel to two columns, so it
      // is narrowed back to one column before the wrapper returns.
      if(wrapperConfigPanel==null)
      {
        mainPanelConstraints.fill = GridBagConstraints.BOTH;
        mainPanelConstraints.gridx = 0;
        mainPanelConstraints.gridy = 0;
        mainPanelConstraints.gridwidth = 1;
        mainPanelConstraints.gridheight = 1;        
        mainPanelConstraints.weightx = 0.5;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
      }
      pluggablePanel=configPanel;
    }
    catch(Throwable t)
    {
      // Any failure in createConfigPanel leaves configPanel null, so apply skips it, while the
      // user sees the error label in the config column.
      configPanel=null;
      JLabel errorLabel=GUIToolkit.getPrefLabel("Error getting configuration panel!!!");
      errorLabel.setForeground(Color.red);
      errorLabel.setHorizontalAlignment(JLabel.CENTER);
      pluggablePanel=new JPanel(new GridBagLayout());
      pluggablePanel.add(errorLabel);
      if(wrapperConfigPanel==null)
      {
        mainPanelConstraints.fill = GridBagConstraints.BOTH;
        mainPanelConstraints.gridx = 0;
        mainPanelConstraints.gridy = 0;
        mainPanelConstraints.gridwidth = 1;
        mainPanelConstraints.gridheight = 1;        
        mainPanelConstraints.weightx = 0.5;
        mainPanelConstraints.weighty = 1.0;
        mainPanelLayout.setConstraints(selectPanel, mainPanelConstraints);
      }
    }
    finally
    {
      // Runs on the early return too, so the layout is revalidated after the wrapper is removed.
      validate();
    }
    JPanel newWrapperConfigPanel=new JPanel(new GridBagLayout());
    UserGBConstraints gbc=new UserGBConstraints(newWrapperConfigPanel);
    // An empty config panel is not added, leaving an empty wrapper that still takes up the column.
    if(pluggablePanel.getComponentCount()>0)
      gbc.xSpanRem().add(pluggablePanel);
    mainPanelConstraints.fill = GridBagConstraints.BOTH;
    mainPanelConstraints.gridx = 1;
    mainPanelConstraints.gridy = 0;
    mainPanelConstraints.gridwidth = 1;
    mainPanelConstraints.gridheight = 1;            
    mainPanelConstraints.weightx = 1.0;
    mainPanelConstraints.weighty = 1.0;
    mainPanelLayout.setConstraints(newWrapperConfigPanel, mainPanelConstraints);
    // The old wrapper is removed only after the new one's constraints are set, so the column is
    // replaced within the same layout pass.
    if(wrapperConfigPanel!=null)
      mainPanel.remove(wrapperConfigPanel);
    mainPanel.add(newWrapperConfigPanel);
    wrapperConfigPanel=newWrapperConfigPanel;
    wrapperConfigPanel.repaint();
    validate();        
  }
  
  public void projectOpened(Project model) throws Exception { }
  
  public void projectClosed(Project model) throws Exception { }
  
  /**
   * Reacts to two kinds of change: changes to correlation models or their manager, and changes to
   * observed tags or their manager. A matching change reloads the editor through setElement, which
   * discards any edits not yet applied; a change showing the edited model detached closes the
   * editor.
   */
  public void projectChanged(Object source) throws Exception
  {
    if((source instanceof CorrelationModelManager) || (source instanceof CorrelationModel))
    {
      // The event is matched by the manager that owns the source, so a change inside a model
      // counts for its enclosing manager.
      CorrelationModelManager sourceCorrModelMngr=UserToolkit.getParent(CorrelationModelManager.class,source);
      if(sourceCorrModelMngr==null)
        return;
      // Existing model: a change in another manager is ignored unless the edited model no longer
      // has a manager, which closes the editor.
      if(newCorrModelManager==null)
      {
        CorrelationModelManager corrModelMngr=UserToolkit.getParent(CorrelationModelManager.class,getElement());
        if(corrModelMngr!=sourceCorrModelMngr)
        {
          if(corrModelMngr==null)
            exit();
          return;  
        }
      }
      else
      {
        // New model: only events from the pending manager matter, and the editor closes when that
        // manager does not contain the edited model.
        if(newCorrModelManager!=sourceCorrModelMngr)
          return;
        else
        if(!sourceCorrModelMngr.contains(getElement()))
        {
          exit();
          return;
        }
      }
      // Reloads the same model so lists and tables show the changed state.
      setElement(getElement());
    }
    else
    if((source instanceof ObservedTagManager) || (source instanceof ObservedTag))
    {
      // Tag changes are matched by project; for a new model the project is found through the
      // pending manager, since the model itself is not yet attached.
      Project sourceModel=UserToolkit.getParent(Project.class,source);
      if(sourceModel==null)
        return;
      if(newCorrModelManager==null)
      {
        Project model=UserToolkit.getParent(Project.class,getElement());
        if((model==null)||(model!=sourceModel))
        {
          if(model==null)
            exit();    
          return;
        }
      }
      else
      {
        Project model=UserToolkit.getParent(Project.class,newCorrModelManager);
        if((model==null)||(model!=sourceModel))
        {
          if(model==null)
            exit();    
          return;
        }
      }
      setElement(getElement());
    }
  }
  
  /**
   * Marks the edited model as new; the next successful apply adds it to this manager.
   */
  public void setNewCorrModelManager(CorrelationModelManager newCorrModelManagerIn)
  {
    newCorrModelManager=newCorrModelManagerIn;
  }
  
  /**
   * Rejects a null model and a model whose phase manager has no phase determiner before storing
   * it, so a failed call keeps the previous element. The FixableException carries two suggested
   * steps for the user.
   */
  public void setElement(CorrelationModel corrModel) throws Exception
  {
    if(corrModel==null)
      throw new Exception("Invalid Correlation Model.");
    if(corrModel.getPhaseManager().getPhaseDet()==null)
    {
      ArrayList<String> fixes=new ArrayList<String>();
      fixes.add("First check if the phase determiner plugin is available");
      fixes.add("Next contact tech support to check if the phase determiner plugin is corrrupted");
      fixes.trimToSize();
      throw new FixableException("Phase determiner is invalid.",this,fixes);
    }
    // Stores the model first because the labels and initialize read it back through getElement.
    super.setElement(corrModel);
    corrModelLabel.setText("Name : "+getElement().getName());
    phaseDetLabel.setText("Phase Determiner : "+ getElement().getPhaseManager().getPhaseDet().getName()); 
    initialize();        
  }
  
  /**
   * Rebuilds every control from the model and project. Tags already used by the model's signals
   * are left out of the tag list, the phase table shows each phase with its flag, and the
   * parameter table gets one row per determiner input, each with its own combo box of
   * type-compatible signals.
   */
  private void initialize() 
  {   
    // Starts from the project-wide lowest signal figure, so signals added in this editor are
    // placed below all existing ones.
    maxY = SignalManager.getMaxY(designWin.getElement());
    ObservedTagManager obsTagMngr = designWin.getElement().getObsTagManager();
    ObservedSignalManager obsSigMngr = getElement().getObsSignalManager();
    PhaseManager phaseMngr = getElement().getPhaseManager();
    PhaseDeterminer phaseDet = phaseMngr.getPhaseDet();          
    // Any error from swapping the config panel is ignored so the lists and tables are still
    // filled.
    try
    {
      replaceConfigPanel(phaseDet);
    }
    catch (Throwable t)
    {
    }
    ArrayList<ObservedTag> availTags = obsTagMngr.getElements();
    ArrayList<ObservedSignal> availSigs= obsSigMngr.getElements();
    signalListModel.removeAllElements();
    // Each signal's tag is taken out of the available tags, so a tag appears in at most one of the
    // two lists.
    for(ObservedSignal availSig:availSigs)
    {
      availTags.remove(availTags.indexOf(availSig.getTag()));    
      signalListModel.addElement(availSig);
    }
    // Tags are sorted by their text form; signals keep the manager's order.
    Collections.sort(availTags, new ToStringComparator());
    tagListModel.removeAllElements();
    for(ObservedTag availTag:availTags)
    {
      tagListModel.addElement(availTag);
    }
    // Table rows are written by index after clearing, so row i always matches phase i of the phase
    // manager.
    phaseTable.clearData();
    ArrayList<Phase> phases=phaseMngr.getElements();
    for(int i=0;i<phases.size();i++)
    {
      phaseTable.setValueAt(phases.get(i),i,0);
      phaseTable.setValueAt(phases.get(i).isEnabled(),i,1);
    }
    ArrayList<String> paramNames=phaseDet.getInputParamNames();
    paramTable.clearData();
    ArrayList<Signal> boundSigs=phaseDet.getInputSignals();
    // Existing bindings are used only when there is one per parameter; for example, three
    // parameters with three bound signals take this branch, while three parameters with two bound
    // signals fall to the name-matching branch below.
    if((boundSigs!=null)&&(boundSigs.size()>0)&&(boundSigs.size()==paramNames.size()))
    {
      sigComboBoxes = new JComboBox[boundSigs.size()];            
      for(int i=0;i<boundSigs.size();i++)
      {
        String paramName=paramNames.get(i);
        paramTable.setValueAt(paramName,i,0);   
        Signal boundSig=boundSigs.get(i);
        ArrayList<ObservedSignal> compatibleSigs=new ArrayList<ObservedSignal>();
        for(ObservedSignal availSig:availSigs)
        {
          if(phaseDet.isCompatibleInputType((availSig.getTag().getDataType()),paramName))
            compatibleSigs.add(availSig);  
        }
        sigComboBoxes[i] = GUIToolkit.getPrefComboBox(false,"Select signal for " + paramName);
        Collections.sort(compatibleSigs, new ToStringComparator());
        GUIToolkit.refillComboBox(sigComboBoxes[i],compatibleSigs);
        paramTable.setCellEditorAt(new DefaultCellEditor(sigComboBoxes[i]),i,1);
        // A stored binding whose signal is no longer offered as compatible is shown as empty,
        // which apply then rejects until the user picks a signal.
        if(compatibleSigs.contains(boundSig))
          paramTable.setValueAt(boundSig,i,1);
        else
          paramTable.setValueAt(null,i,1);
      }          
    }
    else
    {
      // With no parameter names the combo box array is empty and the parameter table stays empty.
      sigComboBoxes = new JComboBox[paramNames!=null?paramNames.size():0];
      if(paramNames==null)
        return;  
      for(int i=0;i<paramNames.size();i++)
      {
        String paramName = paramNames.get(i);
        paramTable.setValueAt(paramName,i,0);
        ArrayList<ObservedSignal> compatibleSigs=new ArrayList<ObservedSignal>();
        for(ObservedSignal availSig:availSigs)
        {
          if(phaseDet.isCompatibleInputType((availSig.getTag().getDataType()),paramName))
            compatibleSigs.add(availSig);  
        }
        sigComboBoxes[i] = GUIToolkit.getPrefComboBox(false,"Select signal for " + paramName);
        Collections.sort(compatibleSigs, new ToStringComparator());
        GUIToolkit.refillComboBox(sigComboBoxes[i],compatibleSigs);
        paramTable.setCellEditorAt(new DefaultCellEditor(sigComboBoxes[i]), i, 1);            
        // Bind a signal whose tag name or alias matches the parameter name
        for(ObservedSignal obsSig: compatibleSigs) 
        {
          // The loop does not stop at a match, so when several signals match by tag name or alias,
          // the last one in sorted order is bound.
          if(obsSig.getTag().getName().equals(paramName) || (obsSig.getTag().getAliasManager().getElement(paramName) != null)) 
            paramTable.setValueAt(obsSig, i, 1);
        }
      }      
    }
  }
  
  /**
   * Writes the edited state into the model, returning true only if every step succeeds. Order
   * matters: pending cell edits are committed first, then signals, phase flags and bindings are
   * written, a new model is stored, and finally listeners are notified through update. Changes
   * already written stay in place when a later step throws; the catch only reports the error.
   */
  private boolean apply() 
  {
    try 
    { 
      // Failure here stops apply before any table or model data is touched.
      EditorPanel.elementChanged();
    } 
    catch (Exception e) 
    {
      ErrorDialog.showErrorDialog(designWin,"Cannot update Correlation Model", e);
      return false;
    }
    int[] eIndices;
    // stopCellEditing returns the indices of a cell whose edit could not be committed, or null;
    // the first entry picks the row whose column 0 names the parameter in the message.
    if ((eIndices = GUIToolkit.stopCellEditing(phaseTable)) != null) 
    {
      ErrorDialog.showErrorDialog(this,"Apply Error", "Invalid configuration value for parameter '"+ 
                                  phaseTable.getValueAt(eIndices[0], 0) + "'");
      return false;
    }
    if ((eIndices = GUIToolkit.stopCellEditing(paramTable)) != null) 
    {
      ErrorDialog.showErrorDialog(this,"Apply Error", "Invalid signal binding for parameter '"+ 
                                  paramTable.getValueAt(eIndices[0], 0) + "'");
      return false;
    }
    ObservedSignalManager obsSigMngr = getElement().getObsSignalManager();        
    PhaseManager phaseManager = getElement().getPhaseManager();
    PhaseDeterminer phaseDet = phaseManager.getPhaseDet();    
    try 
    {
      // The new signal set is whatever the right-hand list holds; an empty list is refused because
      // a model needs at least one signal.
      ArrayList<ObservedSignal> oldObsSigs=obsSigMngr.getElements();
      ArrayList<ObservedSignal> newObsSigs=new ArrayList<ObservedSignal>();
      Enumeration<?> e=signalListModel.elements();
      while(e.hasMoreElements())
        newObsSigs.add((ObservedSignal)e.nextElement());
      if(newObsSigs.isEmpty())
        throw new Exception("A correlation model should contain atleast one signal. \nPlease select atleast one observed tag and move it to the Observed Signals list.");
      // Two set differences give the changes: for example, old {A,B} and new {B,C} remove A and
      // add C, leaving B untouched.
      ArrayList<ObservedSignal> removedObsSigs=UserToolkit.differ(oldObsSigs,newObsSigs);
      ArrayList<ObservedSignal> addedObsSigs=UserToolkit.differ(newObsSigs,oldObsSigs);
      for(ObservedSignal obsSig:removedObsSigs)
        obsSigMngr.removeElement(obsSig);
      for(ObservedSignal obsSig:addedObsSigs)
        obsSigMngr.addElement(obsSig);
      FaultNodeManager fnMngr = designWin.getElement().getDecisionExpertManager().getBNet().getFaultNodeManager();
      FaultNode fn = null;
      ArrayList<Phase> connPhases = new ArrayList<Phase>();
      // The enable flag is written for every row; a disabled phase is noted for the warning if any
      // of its fault detectors names a belief-net fault node that has parent nodes.
      for (int i = 0; i < phaseTable.getRowCount(); i++) 
      {
        Phase phase = (Phase)phaseTable.getValueAt(i, 0);
        phase.setEnabled(((Boolean)phaseTable.getValueAt(i, 1)).booleanValue());
        if (!phase.isEnabled()) 
        {
          for(FaultDetector fd:phase.getFaultDetManager().getElements())
          {
            fn = fnMngr.getElement(fd.getName());
            if ((fn != null) && fn.hasParentNodes()) 
            {
              connPhases.add(phase);
              // One connected detector is enough, so each phase is listed at most once.
              break;
            }
          }
        }
      }
      ArrayList<Signal> inSigs = new ArrayList<Signal>();
      for (int i = 0; i < paramTable.getRowCount(); i++) 
      {
        // Every parameter must be bound; an empty cell or a signal without a name aborts apply
        // with the parameter named in the message.
        Signal inSig = (Signal)paramTable.getValueAt(i, 1);
        if((inSig==null)||(inSig.getName()==null))
          throw new Exception("Invalid signal binding for parameter " + paramTable.getValueAt(i, 0));
        inSigs.add(inSig);
      }
      // Bindings are passed in table row order, which matches the determiner's parameter name
      // order.
      phaseDet.setInputSignals(inSigs);      
      // The returned element is discarded, so only what the call does to the config panel's own
      // state matters here.
      if(configPanel!=null)
        configPanel.getConfiguredElement();
      // A new model is stored only after all its data has been written, then the pending manager
      // is cleared before notifying, so any projectChanged reaching this panel treats the model as
      // an existing one.
      if (newCorrModelManager != null) 
      {
        newCorrModelManager.addElement(getElement());
        designWin.updateProjectFileDir(getElement());
        CorrelationModelManager corrModelManager=newCorrModelManager;
        newCorrModelManager=null;
        RunPHM.runphm.projectChanged(corrModelManager);
      }      
      // The disabled phases that still feed the belief net are listed in a warning, with the first
      // one preselected; apply still succeeds.
      if (connPhases.size() > 0)
      {
        Object[] connPArray=new ArrayList<Phase>(connPhases).toArray();
        OptionsPane.showDisplayDialog(designWin, designWin,
                                      "Following disabled phases will cause some fault nodes in the Belief Net \nto be disabled even though they are connected to one or more decision nodes",
                                      "Warning", connPArray, connPArray[0]);
      }      
      return update();
    } 
    catch (Throwable lastThrowable) 
    {
      ErrorDialog.showErrorDialog(this,"Unable to apply changes", lastThrowable);
      return false;
    }     
  }

  /**
   * Notifies RunPHM about the phase manager and then the signal manager; any error is shown to the
   * user and reported as false.
   */
  private boolean update() 
  {
    ObservedSignalManager obsSigMngr = getElement().getObsSignalManager();        
    PhaseManager phaseManager = getElement().getPhaseManager();
    try 
    {
      RunPHM.runphm.projectChanged(phaseManager);
      RunPHM.runphm.projectChanged(obsSigMngr);
      return true;
    } 
    catch (Throwable tt)
    {
      ErrorDialog.showErrorDialog(designWin,"Updating Error", tt);
      return false;
    }
  }
  
  /**
   * Closes this editor through EditorPanel; no changes are applied here.
   */
  private void exit() 
  {
    super.exitEditor();
  }
  
  /**
   * Handles the form's buttons; as a WindowAdapter it also closes the editor when a window it is
   * registered on starts closing.
   */
  class ActionHandler extends WindowAdapter implements ActionListener 
  {
    public void windowClosing(WindowEvent event) 
    {
      exit();
    }
    
    public void actionPerformed(ActionEvent event) 
    {
      Object source = event.getSource();
      if (source == applyButton) 
      {
        apply();
      } 
      else 
      if (source == okButton) 
      {
        // OK closes only after a successful apply, so a failed apply leaves the editor open with
        // its error shown.
        if (apply())
          exit();
      } 
      else
      if (source == cancelButton) 
      {
        exit();
      }
      else 
      if (source == addButton) 
      {
        addSignal();
      } 
      else 
      if(source==removeButton)
      {
        removeSignal();
      }    
    }
    
    /**
     * Moves each selected tag from the tag list into the signal list as a newly created signal,
     * and offers that signal in the combo box of every parameter whose type accepts the tag's data
     * type. The model's signal manager itself is changed only by apply, which compares the list
     * with its signals.
     */
    private void addSignal() 
    {
      PhaseManager phaseMngr = getElement().getPhaseManager();
      PhaseDeterminer phaseDet = phaseMngr.getPhaseDet();
      ArrayList<String> paramNames = phaseDet.getInputParamNames();
      ObservedSignalManager obsSigMngr = getElement().getObsSignalManager();
      Object[] selectedValues = tagList.getSelectedValues();
      for (int i = 0; i < selectedValues.length; i++)
      {
        // The tag leaves the left-hand list at once, so it cannot be added twice.
        tagListModel.removeElement(selectedValues[i]);
        ObservedTag tag = (ObservedTag)selectedValues[i];
        ObservedSignal sig = obsSigMngr.createObservedSignal(tag);
        // Each display goes at x 15 and 15 pixels below maxY, then maxY grows to the bottom of its
        // figures: with maxY 100 the display starts at y 115, a 40-pixel figure raises maxY to
        // 155, and the next signal starts at 170.
        Rectangle r = sig.getSignalDisplay().getValueBounds();
        r.y = maxY + 15;
        r.x = 15;
        sig.getSignalDisplay().setValueBounds(r);
        for (Component c : sig.getSignalDisplay().createFigures(null)) 
        {
          maxY = Math.max(c.getY() + c.getHeight(), maxY);
        }
        signalListModel.addElement(sig);
        // Combo box j belongs to parameter j, so this relies on initialize having built one combo
        // box per parameter name.
        if (paramNames != null) 
        {
          for (int j = 0; j < paramNames.size(); j++) 
          {
            if(phaseDet.isCompatibleInputType((tag.getDataType()),paramNames.get(j)))
            {
              sigComboBoxes[j].addItem(sig);
            }
          }
        }
      }
      tagList.clearSelection();
      signalList.clearSelection();
    }
    
    /**
     * Reverses addSignal for each selected signal: its tag goes back to the end of the tag list,
     * unsorted until the next reload, and the signal is removed from every binding cell and combo
     * box.
     */
    private void removeSignal() 
    {
      Object[] selectedValues = signalList.getSelectedValues();
      for (int i = 0; i < selectedValues.length; i++) 
      {
        signalListModel.removeElement(selectedValues[i]);
        ObservedSignal sig=(ObservedSignal)selectedValues[i];
        tagListModel.addElement(sig.getTag());
        for(int j=0;j<paramTable.getRowCount();j++)
        {
          Object tableSig=paramTable.getValueAt(j,1);
          // Cells are compared by identity, so only cells holding this very signal object are
          // cleared, leaving those rows for apply to reject until rebound.
          if(tableSig==sig)
            paramTable.setValueAt(null,j,1);
        }
        for(int j=0;j<sigComboBoxes.length;j++)
          sigComboBoxes[j].removeItem(selectedValues[i]);         
      }
      tagList.clearSelection();
      signalList.clearSelection();      
    }    
  }
}
