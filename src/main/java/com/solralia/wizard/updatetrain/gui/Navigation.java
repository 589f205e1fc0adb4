package com.solralia.wizard.updatetrain.gui;

import com.solralia.wizard.util.Constants;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * This class displays the naviagtion buttions on the screen
 * and manages button event handlers on behalf of the wizard.
 *
 */
@SuppressWarnings("serial")
public class Navigation extends JPanel {

    // the navigation buttons
    JButton back = null;
    /**
     * These fields are package-private, so classes in this package can reach the buttons directly.
     */
    JButton next = null;
    JButton cancel = null;
    // the action listener
    ActionListener actionListener = null;

    /**
     * Creates a new instance of Navigation.
     *
     * @param actionListener the object to call when a navigation button
     *   is pressed.
     */
    public Navigation(ActionListener actionListener, final Constants.COLOR_THEME theme) {
        // A single listener serves all three buttons and must tell them apart by action command.
        // Possible commands are "Back", "Cancel" and, for the next button, "Next", "Start
        // Calibration", "Stop Calibration" or "View Report".
        this.actionListener = actionListener;
        // create the navigation buttons
        back = new JButton("Back");
        next = new JButton("Next");
        cancel = new JButton("Cancel");

        // set the action command for each button
        back.setActionCommand("Back");
        next.setActionCommand("Next");
        cancel.setActionCommand("Cancel");

        // use the same action listener for all buttons
        back.addActionListener(actionListener);
        next.addActionListener(actionListener);
        cancel.addActionListener(actionListener);

        back.setBackground(theme.componentBackGround);
        back.setForeground(theme.componentForeGround);
        next.setBackground(theme.componentBackGround);
        next.setForeground(theme.componentForeGround);
        cancel.setBackground(theme.componentBackGround);
        cancel.setForeground(theme.componentForeGround);

        setBackground(theme.panelBackGroundDark);
        setForeground(theme.panelForeGroundDark);

        GridBagConstraints gbc = null;

        this.setLayout(new GridBagLayout());

        // add the navigation buttons to this panel
        gbc = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 50, 10, 10), 0, 0);
        add(back, gbc);
        gbc = new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0);
        add(next, gbc);
        gbc = new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.PAGE_START, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 50), 0, 0);
        add(cancel, gbc);

        // for navigating only between navigation buttons
        this.setFocusTraversalPolicy(new NavigationFocusTraversalPolicy());
    }

    /**
     * Sets the back navigation button enabled or not.
     *
     * @param enabled true for enabled button, false for disabled button.
     */
    public void setBackEnabled(boolean enabled) {
        back.setEnabled(enabled);
    }

    /**
     * Sets the next navigation button enabled or not.
     *
     * @param enabled true for enabled button, false for disabled button.
     */
    public void setNextEnabled(boolean enabled) {
        next.setEnabled(enabled);
    }

    /**
     * Sets the cancel navigation button enabled or not.
     *
     * @param enabled true for enabled button, false for disabled button.
     */
    public void setCancelEnabled(boolean enabled) {
        cancel.setEnabled(enabled);
    }

    /**
     * Sets the "Next" button purpose to be for starting calibration
     */
    public void setNextToStart() {
        // Text and action command are changed together so the listener sees the new purpose. The
        // same holds for the setters below.
        next.setText("Start Calibration");
        next.setActionCommand("Start Calibration");
    }

    /**
     * Sets the "Next" button purpose to be for stopping calibration
     */
    public void setNextToStop() {
        next.setText("Stop Calibration");
        next.setActionCommand("Stop Calibration");
    }
    /**
     * Sets the "Next" button purpose to be for viewing the report
     */
    public void setNextToViewReport() {
        next.setText("View Report");
        next.setActionCommand("View Report");
    }
    /**
     * Sets the "Next" button purpose back to plain next
     */
    public void setFinishToNext() {
        next.setText("Next");
        next.setActionCommand("Next");
    }

    //
    // private classes
    //
    /**
     * This class manages navigation amongst the button components.
     */
    private class NavigationFocusTraversalPolicy extends FocusTraversalPolicy {

        /**
         * Returns the Component after the one passed into the method.
         *
         * @param container the Container in which focus is cycling.
         * @param component the current Component.
         *
         * @return the next Component in the focus traversal cycle.
         */
        public Component getComponentAfter(Container container,
                Component component) {
            // After next comes cancel, and after back the container is returned. Any other
            // component, including cancel, leads to back.
            return (component == back ? container : (component == next ? cancel : back));
        }

        /**
         * Returns the Component before the one passed into the method.
         *
         * @param container the Container in which focus is cycling.
         * @param component the current Component.
         *
         * @return the previous Component in the focus traversal cycle.
         */
        public Component getComponentBefore(Container container,
                Component component) {
            // Before back comes cancel, and before cancel comes next. Any other component yields
            // the container.
            return (component == back ? cancel : (component == cancel ? next : container));
        }

        /**
         * Returns the first Component for the Container.
         *
         * @param container the Container in which focus is cycling.
         *
         * @return the first Component for the Container.
         */
        public Component getFirstComponent(Container container) {
            // The next button is both the first and the default component, so the cycle starts
            // there.
            return next;
        }

        /**
         * Returns the last Component for the Container.
         *
         * @param container the Container in which focus is cycling.
         *
         * @return the last Component for the Container.
         */
        public Component getLastComponent(Container container) {
            return back;
        }

        /**
         * Returns the default Component for the Container.
         *
         * @param container the Container in which focus is cycling.
         *
         * @return the default Component for the Container.
         */
        public Component getDefaultComponent(Container container) {
            return next;
        }
    }
}
