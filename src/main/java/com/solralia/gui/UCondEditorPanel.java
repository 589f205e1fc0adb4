/*
 * Edits one UCond in a Swing panel: the constructor stacks a label for the associated component,
 * two confidence text fields and an Apply/OK/Cancel/Help row, with eventFlagger held off while the
 * widgets are built. setElement shows the element, preferring a component passed earlier through
 * setNewAssocComp, and initialize copies its confidences into the fields. The buttons route
 * through ActionHandler to apply, which checks both fields before writing either value and stores
 * the pending component. update then reports the change through RunPHM.runphm.projectChanged,
 * while projectChanged reacts to edits of decision experts or components by refreshing or closing
 * the editor.
 */
package com.solralia.gui;

import com.solralia.core.DecisionExpert;
import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.EventFlagger;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.UCond;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.ComponentManager;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.Project;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The widgets are kept as fields so the build methods, initialize, apply and ActionHandler all
 * reach the same instances.
 */
public class UCondEditorPanel extends EditorPanel<UCond>
        implements ProjectAccessingListener {
    // Components
    
    private JPanel mainPanel;
    private JPanel selectPanel;
    private JPanel bindingPanel;
    private JPanel buttonPanel;
    
    private JLabel assocCompLabel;
    
    private JButton applyButton;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    
    private JFormattedTextField sysConfidField;
    private JFormattedTextField sigConfidField;
    
    // DesignWindow
    private DesignWindow designWin;
    
    // Layout
    private GridBagLayout mainLayout;
    
    // Event handling    
    private ActionHandler actionHandler;
    /**
     * ActionHandler consults this before acting, and the constructor and initialize bracket their
     * work with disableEvents and enableEvents.
     */
    private EventFlagger eventFlagger;
    
    // Component to associate with the UCond when changes are applied
    private MComponent newAssocComp;
    
    public UCondEditorPanel(DesignWindow designWinIn) {
        super(designWinIn);
        
        // The panel is built hidden, and this class never calls setVisible(true), so showing it is
        // up to the code that hosts the editor.
        setVisible(false);
        
        designWin = designWinIn;
        
        // Set up action handling
        actionHandler = new ActionHandler();
        eventFlagger = new EventFlagger(this);
        // Events stay disabled until the last line of the constructor, so any action fired while
        // the panels are assembled is dropped by ActionHandler.
        eventFlagger.disableEvents();
        
        // Create the main panel
        mainPanel = new JPanel(mainLayout = new GridBagLayout());

        // One constraints object serves all three rows; GridBagLayout.setConstraints stores a
        // copy, so changing gridy, fill and weighty afterwards leaves the rows already placed
        // unchanged.
        GridBagConstraints mainGBC = new GridBagConstraints();
        mainGBC.insets = GUIToolkit.PREF_INSETS;
        mainGBC.gridx = 0;
        mainGBC.gridy = 0;
        mainGBC.fill = GridBagConstraints.HORIZONTAL;
        mainGBC.weightx = 1.0;
        mainGBC.weighty = 0.0;
        mainLayout.setConstraints(
                selectPanel = buildSelectPanel(),
                mainGBC);
        mainPanel.add(selectPanel);
        
        // Only the properties row has weighty 1.0 and BOTH fill, so it takes all extra height
        // while the selection and button rows keep their preferred height.
        mainGBC.gridy = 1;
        mainGBC.fill = GridBagConstraints.BOTH;
        mainGBC.weighty = 1.0;
        mainLayout.setConstraints(
                bindingPanel = buildBindingPanel(),
                mainGBC);
        mainPanel.add(bindingPanel);
                
        mainGBC.gridy = 2;
        mainGBC.fill = GridBagConstraints.HORIZONTAL;
        mainGBC.weighty = 0.0;
        mainLayout.setConstraints(
                buttonPanel = buildButtonPanel(),
                mainGBC);
        mainPanel.add(buttonPanel);
        
        // Configure the layout for this panel and add the main panel to it
        setLayout(new GridBagLayout());
        // mainPanel fills this panel in both directions at weight 1.0 with no insets, so the
        // editor grows with whatever container holds it.
        GridBagConstraints gc =  new GridBagConstraints(
               0, 0, 1, 1, 1.0, 1.0,
               GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
               new Insets(0, 0, 0, 0), 0, 0);
        add(mainPanel, gc);
        
        eventFlagger.enableEvents();
    }

    /*
     * Methods for EditorPanel
     */
    
    public boolean closeEditor() {
        // Always closes and reports success; values typed but not applied are simply left behind.
        boolean b = true;
        exit();
        return b;
    }

    /*
     * Panel-building methods
     */

   private JPanel buildSelectPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        
        panel.setBorder(GUIToolkit.getPrefTitledBorder("Selected Component"));

        UserGBConstraints gbc = new UserGBConstraints(panel);
        // The label text is a placeholder that setElement replaces with the component name or
        // Undefined Component.
        gbc.xSpanRem().horizontalFilled().setWeight(1.0, 0.0).add(
                assocCompLabel = GUIToolkit.getPrefLabel("Associated Component Name")).resetFill().resetWeight().add(Box
                        .createGlue());
        return panel;
    }
    
   private JPanel buildBindingPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        
        panel.setBorder(GUIToolkit.getPrefTitledBorder("Properties"));
        
        UserGBConstraints gbc = new UserGBConstraints(panel);

        // Both fields are kept because initialize writes them and apply reads them; apply accepts
        // only numbers from 0 to 1 as held by the field's value.
        gbc.xSpanRem().horizontalFilled().setWeight(1.0, 0.0).add(
                GUIToolkit.getPrefLabel("System Confidence (%)")).add(sysConfidField = GUIToolkit.getProbabilityTextField("System confidence (%)")).add(Box.createVerticalStrut(4)).add(
                        GUIToolkit.getPrefLabel("Minimum Signal Confidence (%)")).add(sigConfidField = GUIToolkit.getProbabilityTextField("Minimum signal confidence (%)")).resetWeight().add(
                                Box.createGlue());
        return panel;
    }
    
    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        
        UserGBConstraints gbc = new UserGBConstraints(panel);
        
        // Apply, OK and Cancel share actionHandler; Help is created without it and gets its
        // behaviour from HTMLHelp below, so ActionHandler never receives its events.
        gbc.noneFilled().setWeight(0.0).add(
                applyButton = GUIToolkit.getPrefButton("Apply", "Apply changes",
                actionHandler)).add(Box.createHorizontalStrut(4)).add(
                        okButton = GUIToolkit.getPrefButton("OK", "Apply changes and close window",
                        actionHandler)).add(Box.createHorizontalStrut(4)).add(
                                cancelButton = GUIToolkit.getPrefButton("Cancel", "Close window without applying changes",
                                actionHandler)).add(Box.createHorizontalStrut(4)).add(
                                        helpButton = GUIToolkit.getPrefButton("Help", "Open help window"));
        
        // Enable help on the help button
        HTMLHelp.enableHelpOnButton(helpButton, "Configuring Diagnostic Models");
        
        return panel;
    }
    
    /*
     * Event-processing methods
     */
    /** {@inheritDoc} */
    public void projectOpened(Project model) throws Exception { }
    
    /** {@inheritDoc} */
    public void projectClosed(Project model) throws Exception { }

    /** {@inheritDoc} */
    public void projectChanged(Object source) throws Exception {
        // Decision-expert changes never reload the fields; the only effect is closing the editor
        // when the changed object belongs to a project but the edited UCond no longer resolves to
        // one, e.g. source in a project, proj null, exit runs.
        if (source instanceof DecisionExpertManager
                || source instanceof DecisionExpert) {
            Project srcProj = UserToolkit.getParent(Project.class, source);
            if (srcProj == null) {
                return;
            } else {
                Project proj = UserToolkit.getParent(Project.class,
                        getElement());
                if ((proj == null) || (proj != srcProj)) {
                    if (proj == null) exit();
                    return;
                } else {
                    return;
                }
            }
        } else if (source instanceof ComponentManager
                || source instanceof MComponent) {
            // When source and UCond share the same Project, setElement(getElement()) rebuilds the
            // component label and reloads both fields, which also overwrites edits not yet
            // applied.
            Project srcProj = UserToolkit.getParent(Project.class, source);
            if (srcProj == null) {
                return;
            } else {
                Project proj = UserToolkit.getParent(Project.class,
                        getElement());
                if ((proj == null) || (proj != srcProj)) {
                    if (proj == null) exit();
                    return;
                } else {
                    setElement(getElement());
                    return;
                }
            }
        }
    }

    /**
     * Stores a pending component that overrides the UCond's own one in setElement and is written
     * into the UCond by apply; call it before setElement for the label to show it, and pass null
     * to fall back to the UCond's component.
     */
    public void setNewAssocComp(MComponent newAssocCompIn) {
        newAssocComp = newAssocCompIn;
    }
    
    /** {@inheritDoc} */
    public void setElement(UCond uCond) throws Exception {
        // The superclass call must come first because initialize reads the element back through
        // getElement.
        super.setElement(uCond);
        
        MComponent comp = null;
        
        // With no pending component uCond must be non-null, since its own component is read; a
        // null component shows Undefined Component.
        if (newAssocComp != null) {
            comp = newAssocComp;
        } else {
            comp = uCond.getAssocComponent();
        }
        
        assocCompLabel.setText(comp != null ? comp.getName()
                : "Undefined Component");

        initialize();
    }

    /*
     * Private helper methods
     */
    
    private void initialize() {
        UCond uCond = getElement();
        
        try {
            // Disable property change events
            eventFlagger.disableEvents();
            
            // Populate text fields
            sysConfidField.setValue(uCond.getSysConfidence());
            sigConfidField.setValue(uCond.getSigConfidence());
            
        } finally {
            // Enable property change events
            eventFlagger.enableEvents();
        }
    }
    
    /**
     * Returns true only when every check passes and update succeeds; each failure shows an error
     * dialog and returns false, which keeps OK from closing the editor.
     */
    private boolean apply() {
        UCond uCond = getElement();
        
        try {
            elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this,
                    "Cannot update UCond", e);
            
            return false;
        }
        
        try {
            Object nobj;
            double sysConfid;
            
            /*
             * Check the system confidence value; it is set once both values are valid.
             */
            // If the field contents cannot be parsed, abort and return false
            if (!sysConfidField.isEditValid()) {
                throw new Exception("Invalid value for system confidence");
            } else {
                // If the field was properly formatted, then the value
                // object must be a Number, but check anyway
                nobj = sysConfidField.getValue();
                if (nobj == null || !(nobj instanceof Number)) {
                    throw new Exception(
                            "Invalid value for system confidence");
                } else {
                    sysConfid = ((Number) nobj).doubleValue();
                    // Range check on the field's value, e.g. 0.95 passes while 1.2 or -0.1 throws;
                    // the value waits in sysConfid and is not stored yet.
                    if (sysConfid < 0 || sysConfid > 1.0) {
                        throw new Exception(
                                "System confidence must be between 0 and 1");
                    }
                }
            }
            
            /*
             * Set the signal confidence value if it is valid.
             */
            // If the field contents cannot be parsed, abort and return false
            if (!sigConfidField.isEditValid()) {
                throw new Exception("Invalid value for signal confidence");
            } else {
                nobj = sigConfidField.getValue();
                if (nobj == null || !(nobj instanceof Number)) {
                    throw new Exception(
                            "Invalid value for signal confidence");
                } else {
                    double sigConfid = ((Number) nobj).doubleValue();
                    if (sigConfid < 0 || sigConfid > 1.0) {
                        throw new Exception(
                                "Signal confidence must be between 0 and 1");
                    } else {
                        // Both setters run only after both checks pass: with system 0.95 and
                        // signal 1.2 the signal check throws and the UCond keeps both old values.
                        uCond.setSysConfidence(sysConfid);
                        uCond.setSigConfidence(sigConfid);
                    }
                }
            }
            
            /*
             * Register the change in associated component.
             */
            if (newAssocComp != null) {
                // The pending component is written and announced here, and update then notifies
                // again for the same UCond; newAssocComp is not cleared, so each later apply
                // writes it again.
                uCond.setAssocComponent(newAssocComp);
                
                RunPHM.runphm.projectChanged(uCond);
            }

            // update's result becomes apply's result, so a failed notification also keeps the
            // editor open on OK.
            return update();
        } catch (Throwable t) {
            ErrorDialog.showErrorDialog(this,
                    "Applying Error", new Exception("Unable to apply changes", t));
            return false;
        }
    }
    
    private boolean update() {
        UCond uCond = getElement();
        
        try {
            // A failing elementChanged returns false without a dialog; only a failure in
            // projectChanged is reported, and that dialog is parented to the DesignWindow rather
            // than this panel.
            elementChanged();
        } catch (Exception e) {
            return false;
        }
        
        try {
            // Notify other components that the model has changed
            RunPHM.runphm.projectChanged(uCond);
            
            return true;
        } catch (Throwable tt) {
            ErrorDialog.showErrorDialog(designWin,
                    "Updating Error", tt);
            return false;
        }
    }
    
    private void exit() {
        super.exitEditor();
    }

    class ActionHandler implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            // Events for which eventFlagger reports this source as disabled are dropped before any
            // button is matched.
            Object source = event.getSource();

            // Ignore event if disabled
            if (!eventFlagger.isEventsEnabled(source)) {
                return;
            }
            
            if (source == applyButton) {
                apply();
            }

            else if (source == okButton) {
                // OK closes only when apply returns true, so an invalid value leaves the editor
                // open behind its error dialog; Cancel closes without touching the UCond.
                if (apply()) {
                    exit();
                }
            }
            
            else if (source == cancelButton) {
                exit();
            }
        }
    }
}
