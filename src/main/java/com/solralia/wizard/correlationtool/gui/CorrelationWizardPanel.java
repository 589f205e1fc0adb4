/*
 * Hosts one swappable content panel above a navigation bar, laid out with GridBagLayout. The
 * listener given to the constructor receives the bar's button actions, and the project events this
 * panel gets are passed on to it. Callers switch screens through setCurrent and getCurrent. Button
 * state and labels are changed through the setters, which delegate to the navigation bar. Closing
 * hides the panel on the event dispatch thread and then tells the registered wizard listener.
 */
package com.solralia.wizard.correlationtool.gui;

import com.solralia.core.UserToolkit;
import com.solralia.gui.EDTExecThread;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.WizardListener;
import com.solralia.wizard.gui.WizardPanel;
import com.solralia.wizard.util.Constants;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CorrelationWizardPanel extends JPanel implements ProjectAccessingListener, WizardPanel {
    private static final Logger log = Logger.getLogger(CorrelationWizardPanel.class.getName());
    
    Navigation navigationPanel = null;
    JPanel mainPanel = null;
    ActionListener actionListener = null;
    ProjectAccessingListener modelListener = null;
    WizardListener wizardlistener = null;
    
    JFrame parent = null;

    /**
     * The listener must implement both ActionListener and ProjectAccessingListener, or one of the
     * casts throws ClassCastException here.
     */
    public CorrelationWizardPanel(EventListener listener, JFrame parent, Constants.COLOR_THEME theme) {
        this.actionListener = (ActionListener) listener;
        this.modelListener = (ProjectAccessingListener) listener;
        this.parent = parent;
        
        setLayout(new GridBagLayout());
        
        // The navigation bar gets the action listener, so its button commands go straight to that
        // listener and not through this panel.
        navigationPanel = new Navigation(actionListener, theme); 
        
        mainPanel = new JPanel();
        
        setBackground(theme.panelBackGround);
        setForeground(theme.panelForeGround);
        mainPanel.setBackground(theme.panelBackGround);
        mainPanel.setForeground(theme.panelForeGround);
        
        // The navigation bar sits in row 1 with zero vertical weight, and the content sits in row
        // 0 with weight 1.0, so extra height goes only to the content.
        GridBagConstraints gc = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.PAGE_START, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0);
        add(navigationPanel, gc);
        
        gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                java.awt.GridBagConstraints.PAGE_START, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0);
        add(mainPanel, gc);
    }

    public void closeWizard() {
        // On the event dispatch thread the close runs at once. From any other thread the private
        // closeWizardEDT is found by reflection and handed to EDTExecThread.
        if (SwingUtilities.isEventDispatchThread()) {
            closeWizardEDT();
        } else {
            try {
                Method method = CorrelationWizardPanel.class.getDeclaredMethod("closeWizardEDT");
                method.setAccessible(true);
                EDTExecThread.invokeOnEDT(this, method, new Object[]{});
            } catch (NoSuchMethodException ex) {
            }
        }
    }
    
     private void closeWizardEDT() {
        try {
            setVisible(false);
            validate();
            // Any exception from this block is logged, not thrown, including a null wizardlistener
            // when addWizardListener was never called.
            wizardlistener.wizardClosed();
        } catch (Exception ex) {
            log.severe(UserToolkit.getDetailedErrorMessage(ex));
        }
    }
    @Override
    public void addWizardListener(WizardListener listener) {
        // Only one wizard listener is kept, and a later call replaces the earlier one.
        wizardlistener = listener;
    }
    
    public JPanel getCurrent() {
        return mainPanel;
    }

    public void setCurrent(JPanel panel) {
        // The previous panel is hidden rather than removed, so only the newly added panel shows in
        // the row 0 cell.
        mainPanel.setVisible(false);
        mainPanel = panel;
        mainPanel.setVisible(true);
        GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, java.awt.GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new java.awt.Insets(0, 0, 0, 0), 0, 0);
        add(mainPanel, gc);
        // Repainting after the add makes the swapped content appear without waiting for another
        // layout event.
        repaint();
    }

    public void setBackEnabled(boolean enabled) {
        navigationPanel.setBackEnabled(enabled);
    }

    public void setNextEnabled(boolean enabled) {
        navigationPanel.setNextEnabled(enabled);
    }

    public void setCancelEnabled(boolean enabled) {
        navigationPanel.setCancelEnabled(enabled);
    }

    /**
     * Set button action and label
     */
    public void setNextToStart() {
        navigationPanel.setNextToStart();
    }

    public void setNextToStop() {
        navigationPanel.setNextToStop();
    }

    public void setNextToViewReport() {
        navigationPanel.setNextToViewReport();
    }

    public void setFinishToNext() {
        navigationPanel.setFinishToNext();
    }
    
     /**
     * {@inheritDoc}
     */
    @Override
    public void projectOpened(Project project) throws Exception {
        // The project events forwarded here and in the methods below reach the same object given
        // to the constructor.
        modelListener.projectOpened(project);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void projectClosed(Project project) throws Exception {
        modelListener.projectClosed(project);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void projectChanged(Object changedObject) throws Exception {
        modelListener.projectChanged(changedObject);
    }
}
