package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.UserToolkit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Error Dialog displays an user-friendly error message and an optional view
 * details list of stack traces to help resolve errors.
 */
@SuppressWarnings("serial")
public class ErrorDialog extends JDialog implements ActionListener {

    /**
     * The details button's text doubles as its toggle state, because the listener compares it with
     * SHOW_DETAILS. Both texts must stay distinct.
     */
    static final String HIDE_DETAILS = "<< Hide Details";
    static final String SHOW_DETAILS = "View Details >>";
    /**
     * Holds the most recently created dialog. actionPerformed hides this one, not necessarily the
     * instance whose OK was pressed.
     */
    private static ErrorDialog dialog;
    /**
     * Error Icon to mark problems.
     */
    public final ImageIcon ERROR_ICON = new ImageIcon(
            getClass().getResource("/com/solralia/images/Error.gif"));
    /**
     * Error message length not to exceed in message dialogs.
     */
    public final int MAX_MSG_LEN = 80;
    private JTextArea errorDisplayArea;
    private JButton viewHideDetailsButton;
    private JButton printDetailsButton;

    private ErrorDialog(Frame frame, Component locationComp, String title,
            final Throwable t) {
        // The dialog is modal, so setVisible(true) in showErrorDialog blocks until OK hides it.
        super(frame, title, true);

        //Set up Error Dialog components
        JPanel dlgPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 3, 1,
                0.0, 0.0,
                java.awt.GridBagConstraints.FIRST_LINE_START,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(5, 5, 5, 5),
                5, 5);
        final JLabel lbl = GUIToolkit.getPrefLabel("Error");
        dlgPanel.add(lbl, gbc);

        //Format Error Dialog for details view
        gbc = new GridBagConstraints(0, 1, 3, 1,
                1.0, 1.0,
                java.awt.GridBagConstraints.FIRST_LINE_START,
                java.awt.GridBagConstraints.BOTH,
                new java.awt.Insets(5, 5, 5, 5),
                5, 5);
        // Ten rows sets the preferred height of the details area when it is shown.
        errorDisplayArea = new JTextArea();
        errorDisplayArea.setRows(10);
        errorDisplayArea.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
        final JScrollPane listScroller = new JScrollPane(errorDisplayArea);
        listScroller.setAlignmentX(LEFT_ALIGNMENT);
        // The area starts hidden; its final visibility is decided after the messages are known.
        listScroller.setVisible(false);
        dlgPanel.add(listScroller, gbc);

        //Format buttons for details view
        gbc = new GridBagConstraints(0, 2, 1, 1,
                0.8, 0.0,
                java.awt.GridBagConstraints.FIRST_LINE_END,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(5, 5, 5, 5), 0, 0);
        JButton okButton = new JButton("OK");
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        // Enter presses OK.
        getRootPane().setDefaultButton(okButton);
        dlgPanel.add(okButton, gbc);

        //Button toggling the visibility of the error details
        gbc = new GridBagConstraints(1, 2, 1, 1,
                0.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(5, 5, 5, 5), 0, 0);
        viewHideDetailsButton = new JButton(SHOW_DETAILS);
        dlgPanel.add(viewHideDetailsButton, gbc);

        gbc = new GridBagConstraints(2, 2, 1, 1,
                0.8, 0.0,
                java.awt.GridBagConstraints.FIRST_LINE_START,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(5, 5, 5, 5), 0, 0);
        printDetailsButton = new JButton("Print Error");
        dlgPanel.add(printDetailsButton, gbc);

        //Now set the error message to display
        String errMsg = t == null ? "" : 
                UserToolkit.getDetailedErrorMessage(t);
        if (errMsg != null) {
            errMsg = errMsg.trim();
        }
        errorDisplayArea.setText(errMsg);
        String shortMessage = "";
        if (t != null && !UserToolkit.isNullOrEmpty(t.getMessage())) {
            shortMessage = t.getMessage();
            if (shortMessage != null) {
                shortMessage = shortMessage.trim();
            }
        }

        // Wrapping in <html> lets the JLabel show several lines, with newlines turned into <br/>.
        // For example, "Disk full\nRetry" becomes "<html>Disk full<br/>Retry</html>".
        lbl.setText(!UserToolkit.isNullOrEmpty(shortMessage) ? String.format("<html>%s</html>", shortMessage).replace("\n", "<br/>") : "Error");
        lbl.setIcon(ERROR_ICON);

        viewHideDetailsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (viewHideDetailsButton.getText().equals(SHOW_DETAILS)) {
                    listScroller.setVisible(true);
                    // Caret 0 scrolls the details to the top, where the first lines of the trace
                    // are.
                    errorDisplayArea.setCaretPosition(0);
                    viewHideDetailsButton.setText(HIDE_DETAILS);
                    // pack resizes the dialog to fit the area that was just shown or hidden.
                    ErrorDialog.this.pack();
                    ErrorDialog.this.validate();
                } else {
                    listScroller.setVisible(false);
                    viewHideDetailsButton.setText(SHOW_DETAILS);
                    ErrorDialog.this.pack();
                    ErrorDialog.this.validate();
                }
            }
        });

        printDetailsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                try {
                    // Printing uses the stack-trace form of the details and an 8-point copy of the
                    // area's font.
                    GUIToolkit.printString(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE),
                            errorDisplayArea.getFont().deriveFont(8f),
                            3, errorDisplayArea);
                } catch (Exception e) {
                    // Print failures are reported in a separate message dialog and are not
                    // propagated.
                    JOptionPane.showMessageDialog(ErrorDialog.this,
                            e.getMessage(), "Print Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        //Only allow viewing of details if exists
        if (errMsg.length() > 0 && t != null && shortMessage != null && !shortMessage.equals(errMsg)) {
            listScroller.setVisible(true);
            viewHideDetailsButton.setText(HIDE_DETAILS);
            viewHideDetailsButton.setVisible(true);
        } else {
            viewHideDetailsButton.setVisible(false);
            listScroller.setVisible(false);
        }

        Container contentPane = getContentPane();
        contentPane.add(dlgPanel, BorderLayout.NORTH);
        pack();
        // The dialog is centred relative to locationComp; a null component centres it on the
        // screen.
        setLocationRelativeTo(locationComp);
    }

    /**
     * Shows an error dialog window giving details and stack trace of exception
     * provided. The component (frame) and the location (component) provided
     * have the same meaning described in
     * {@link ErrorDialog#showErrorDialog(java.awt.Component, java.awt.Component, java.lang.String, java.lang.Throwable)
     * }.
     *
     * @param frameComp the Frame in focus when showing the dialog.
     * @param title dialog title
     * @param err error to be displayed with detailed trace.
     */
    public static void showErrorDialog(Component frameComp, String title,
            Throwable err) {
        // The same component supplies both the owner frame and the position.
        showErrorDialog(frameComp, frameComp, title, err);
    }

    /**
     * Shows an error dialog window giving details and stack trace of exception
     * err provided.
     *
     * The dialog is shown relative to the component locationComp provided.
     *
     * @param frameComp the Frame in focus when showing the dialog.
     * @param locationComp the location on screen relative to which the Error
     * dialog will be shown.
     * @param title dialog title
     * @param err error to be displayed with detailed trace.
     */
    public static void showErrorDialog(Component frameComp, Component locationComp,
            String title, Throwable err) {
        // For a null or frameless component, JOptionPane supplies its shared root frame as owner.
        Frame frame = JOptionPane.getFrameForComponent(frameComp);
        dialog = new ErrorDialog(frame, locationComp, title, err);
        // Read-only but still enabled, so the trace can be selected and copied.
        dialog.errorDisplayArea.setEditable(false);
        dialog.setVisible(true);
    }

    /**
     * Shows an error dialog window giving details of error message provided
     * errMessage relative to the frame component given frameComp.
     *
     * @param frameComp the Frame in focus when showing the dialog.
     * @param title dialog title
     * @param errMessage Error Message of interest to user.
     */
    public static void showErrorDialog(Component frameComp, String title,
            String errMessage) {
        showErrorDialog(frameComp, frameComp, title, errMessage);
    }

    /**
     * Shows an error dialog window giving details of error message provided
     * errMessage relative to the frame component given frameComp and at the
     * location relative to the component locationComp.
     *
     * @param frameComp the Frame in focus when showing the dialog.
     * @param locationComp component relative to which to center the dialog.
     * @param title dialog title.
     * @param errMessage Error Message of interest to user.
     */
    public static void showErrorDialog(Component frameComp, Component locationComp,
            String title, String errMessage) {
        Frame frame = JOptionPane.getFrameForComponent(frameComp);
        // The text is wrapped in an exception so the same dialog code can show it. The empty stack
        // trace keeps this helper's frames out of the details.
        Exception e = new Exception(errMessage);
        e.setStackTrace(new StackTraceElement[0]);
        dialog = new ErrorDialog(frame, locationComp, title, e);
        // Here the area is disabled rather than just read-only.
        dialog.errorDisplayArea.setEnabled(false);
        dialog.setVisible(true);
    }

    /**
     * Hides the error dialog when the OK button is hit.
     *
     * @param e the action event of the OK button.
     */
    @SuppressWarnings("synthetic-access")
    public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
    }
}
