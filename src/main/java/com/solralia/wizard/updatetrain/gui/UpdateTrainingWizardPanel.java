/*
 * Hosts one wizard step at a time above a navigation bar and relays button and project events to
 * the single listener given at construction. The step panel sits in row 0 and takes all spare
 * space; the Navigation bar sits in row 1. setCurrent swaps the step panel, the enable and label
 * setters forward to the Navigation bar, and the three project callbacks pass straight to the same
 * listener. closeWizard hides this panel and then notifies the WizardListener, which
 * addWizardListener must have set first.
 */
package com.solralia.wizard.updatetrain.gui;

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

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class UpdateTrainingWizardPanel extends JPanel implements ProjectAccessingListener,
        WizardPanel {

    Navigation navigationPanel = null;
    JPanel mainPanel = null;
    ActionListener actionListener = null;
    ProjectAccessingListener modelListener = null;
    WizardListener wizardListener = null;
    JFrame parent = null;

    /**
     * The one eventListener is cast both to ActionListener and to ProjectAccessingListener, so it
     * must implement both or the constructor throws ClassCastException; the ActionListener goes on
     * to the Navigation bar.
     */
    public UpdateTrainingWizardPanel(EventListener eventListener, JFrame parent, Constants.COLOR_THEME th) {
        this.actionListener = (ActionListener) eventListener;
        this.modelListener = (ProjectAccessingListener) eventListener;
        this.parent = parent;
        setLayout(new GridBagLayout());
        navigationPanel = new Navigation(this.actionListener, th);
        mainPanel = new JPanel();
        setBackground(th.panelBackGround);
        setForeground(th.panelForeGround);
        mainPanel.setBackground(th.panelBackGround);
        mainPanel.setForeground(th.panelForeGround);

        // Row 1 with weighty 0 keeps the bar at its preferred height, while row 0 with weighty 1.0
        // absorbs all extra vertical space.
        GridBagConstraints gc = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0);
        add(navigationPanel, gc);

        gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0);
        add(mainPanel, gc);
    }

    /**
     * Runs closeWizardEDT directly when already on the Swing event thread; otherwise it looks the
     * private method up by name and hands it to EDTExecThread, so renaming closeWizardEDT breaks
     * this path.
     */
    public void closeWizard() {
        if (SwingUtilities.isEventDispatchThread()) {
            closeWizardEDT();
        } else {
            try {
                Method m = UpdateTrainingWizardPanel.class.getDeclaredMethod("closeWizardEDT");
                m.setAccessible(true);
                EDTExecThread.invokeOnEDT(this, m, new Object[0]);
            } catch (NoSuchMethodException noSuchMethodException) {
            }
        }
    }

    private void closeWizardEDT() {
        setVisible(false);
        validate();
        // wizardListener stays null until addWizardListener is called, so closing before that
        // throws NullPointerException.
        wizardListener.wizardClosed();
    }

    @Override
    public void addWizardListener(WizardListener listener) {
        // Only the latest listener is kept; an earlier one is replaced.
        this.wizardListener = listener;
    }


    public JPanel getCurrent() {
        return mainPanel;
    }

    /**
     * The old panel is hidden but stays a child in the same cell; GridBagLayout skips invisible
     * components, so only the newest panel fills cell (0, 0), and getCurrent then returns it.
     */
    public void setCurrent(final JPanel panel) {
        //hide the old panel
        mainPanel.setVisible(false);
        //add new panel
        mainPanel = panel;
        mainPanel.setVisible(true);
        GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0);
        add(mainPanel, gc);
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

    public void setNextToStart() {
        navigationPanel.setNextToStart();
    }

    public void setNextToStop() {
        navigationPanel.setNextToStop();
    }

    public void setFinishToNext() {
        navigationPanel.setFinishToNext();
    }

    /**
     * Each project callback goes straight to the listener given at construction, and any exception
     * it throws reaches the caller.
     */
    @Override
    public void projectOpened(Project model) throws Exception {
        modelListener.projectOpened(model);
    }

    @Override
    public void projectClosed(Project model) throws Exception {
        modelListener.projectClosed(model);
    }

    @Override
    public void projectChanged(Object source) throws Exception {
        modelListener.projectChanged(source);
    }

    public void setNextToViewReport() {
        navigationPanel.setNextToViewReport();
    }
}
