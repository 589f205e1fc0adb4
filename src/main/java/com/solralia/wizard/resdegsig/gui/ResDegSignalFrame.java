/*
 * Hosts the residual degradation signal wizard in a fixed-size window, with a navigation bar along
 * the bottom and a swappable step panel in the centre. The caller supplies the listener for the
 * navigation buttons and a window listener; because closing the window does nothing by default,
 * that window listener and closeWizard decide when the frame goes away. Steps are swapped in with
 * setCurrent, and the navigation methods forward to the Navigation panel.
 */
package com.solralia.wizard.resdegsig.gui;

import com.solralia.model.RunPHM;
import com.solralia.wizard.util.Constants;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.util.EventListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ResDegSignalFrame extends JFrame {

    BorderLayout layout = new BorderLayout();
    Navigation navigationPanel = null;
    JPanel mainPanel = null;
    ActionListener actionListener = null;

    public ResDegSignalFrame(EventListener eventListener, WindowListener winListener, Constants.COLOR_THEME theme) {
        // The listener must implement ActionListener, or this cast throws ClassCastException.
        actionListener = (ActionListener) eventListener;

        layout = new BorderLayout();
        navigationPanel = new Navigation(actionListener, theme);
        mainPanel = new JPanel();

        setSize(520, 300);
        /* Setting the Icon Image */
        setIconImage(RunPHM.runphm.LOGO_IMAGE.getImage());
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window; on a screen 1920 pixels wide the x position is (1920 - 520) / 2 =
        // 700.
        setLocation((int) (screenSize.getWidth() - getWidth()) / 2, (int) (screenSize.getHeight() - getHeight()) / 2);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        setTitle("Residual Degradation Signal Creation Wizard");
        addWindowListener(winListener);

        getContentPane().setBackground(theme.panelBackGround);
        getContentPane().setForeground(theme.panelForeGround);
        mainPanel.setBackground(theme.panelBackGround);
        mainPanel.setForeground(theme.panelForeGround);

        getContentPane().add(navigationPanel, BorderLayout.SOUTH);
        getContentPane().add(mainPanel);
    }

    public void closeWizard() {
        dispose();
    }

    public JPanel getCurrent() {
        return mainPanel;
    }

    /**
     * Hides the old panel and adds the new one without a constraint, which places it in the
     * content pane's centre region; repaint then shows the change.
     */
    public void setCurrent(JPanel panel) {
        mainPanel.setVisible(false);
        mainPanel = panel;
        mainPanel.setVisible(true);
        getContentPane().add(mainPanel);
        repaint();
    }

    public void setBackEnabled(boolean enabled) {
        navigationPanel.setBackEnabled(enabled);
    }

    public void setNextEnabled(boolean enabled) {
        navigationPanel.setNextEnabled(enabled);
    }

    public void setNextToFinish() {
        navigationPanel.setNextToFinish();
    }

    public void setFinishToNext() {
        navigationPanel.setFinishToNext();
    }
}
