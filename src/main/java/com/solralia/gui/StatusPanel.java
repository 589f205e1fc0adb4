package com.solralia.gui;

import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.gui.utils.StatusHTMLHelper;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.ProjectSettings;
import com.solralia.wizard.util.Constants;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

/**
 * Status panel contains a scroll panel that displays textual status information
 * to the user.
 * 
 */

public final class StatusPanel extends JPanel {

    /**
     * Max number of status messages kept; the oldest ones are removed first.
     */
    private static final int EST_MAX_NUM_LINES = 300;

    /**
     * Ring of character lengths of the messages on screen, used to trim the oldest text first.
     */
    private int[] msgLens = new int[EST_MAX_NUM_LINES];

    /**
     * Text received without a newline, held until a later call supplies one.
     */
    private String tmpStringWithoutNewLine = null;

    /**
     * Next slot in msgLens; once the ring is full, this slot also holds the oldest message.
     */
    private int msgIndx = 0;

    /**
     * Keeps growing past the limit; it is only compared against EST_MAX_NUM_LINES.
     */
    private int numMsgs = 0;

    private File logFile = null;

    private BufferedWriter logFileBuff = null;

    private boolean logToFile = false;

    private JTextArea statusPane;

    private JScrollPane statusScrollPane;

    private ProjectSettings settings;

    /**
     * Create a new StatusPanel component given a color theme and the Project
     * settings.
     * @param theme the color theme
     * @param settings the project settings
     * @param logToFile if messages are also logged to a file
     */
    public StatusPanel(Constants.COLOR_THEME theme, ProjectSettings settings,
            boolean logToFile) {
        this.logToFile = logToFile;
        this.settings = settings;
        initComponents(theme);

        statusScrollPane.getVerticalScrollBar().addAdjustmentListener(
                new AdjustmentHandler(statusScrollPane.getVerticalScrollBar()));
        // Opens the log file when logToFile is set; it must run after settings and flags are
        // assigned.
        resetLog();
    }

    /**
     * @return <code>true</code> if this is writing to a log file.
     */
    public boolean isLoggedToFile() {
        return logToFile;
    }

    /**
     * is this status type reported to the end use.
     * @param type type to check.
     * @return true if it is reported 
     */
    public boolean isReported(ProcessStatus.STATUS_MSG_TYPE type) {
        // With no settings, every type is reported.
        if (null != settings) {
            switch (type) {
            case ALARM:
                return settings.isReportAlarms();
            case WARNING:
                return settings.isReportWarnings();
            case PHASE_CHANGE:
                return settings.isReportPhaseChanges();
            case DECISION:
                return settings.isReportDecisions();
            default:
                // INFO and RETURN_TO_NORMAL cannot be turned off.
                return true;
            }
        }
        return true;
    }

    /**
     * Appends <code>newText</code> to the status panel.
     *@param newText the text to append into.
     */
    public void append(String newText) {
        append(ProcessStatus.STATUS_MSG_TYPE.INFO, newText);
    }

    /**
     * Append a message to the screen of a specific type.
     * 
     * @param type the type of message to append
     * @param newText the text to append
     */
    public void append(ProcessStatus.STATUS_MSG_TYPE type, String newText) {
        // Suppressed messages are dropped from both the screen and the log, and they leave any
        // pending partial line untouched.
        if (!isReported(type)) {
            return;
        }

        // Nothing is shown or logged yet. The buffered text is later emitted under the type of
        // whichever message completes it.
        if (newText.indexOf("\n") == -1) {
            // keep partial lines until a newline arrives
            tmpStringWithoutNewLine = (null == tmpStringWithoutNewLine)
                    ? newText : tmpStringWithoutNewLine + newText;
            return;
        }

        String openTag = getOpenTag(type);
        // Empty tokens are skipped. "a\n\nb" gives two lines, "a" and "b", and text after the last
        // newline becomes a full line. A bare "\n" gives no token, so pending text stays buffered.
        StringTokenizer stok = new StringTokenizer(newText, "\n");
        String tok = "";
        while (stok.hasMoreTokens()) {
            tok = stok.nextToken();
            if (null != tmpStringWithoutNewLine) {
                // The screen update is queued on the event thread while the log is written at
                // once. Both keep call order because invokeLater runs tasks in FIFO order.
                SwingUtilities.invokeLater(new AppendThread(
                        tmpStringWithoutNewLine + tok + "\n"));
                appendLog(openTag + tmpStringWithoutNewLine + tok + "</p>");
                tmpStringWithoutNewLine = null;
            }
            else {
                SwingUtilities.invokeLater(new AppendThread(tok + "\n"));
                appendLog(openTag + tok + "</p>");
            }
        }
    }

    /**
     * clear status panel's text.
     */
    public void clearStatus() {
        statusPane.setText("");
        // Zeroed lengths keep later trimming from removing stale sizes.
        java.util.Arrays.fill(msgLens, 0);
        tmpStringWithoutNewLine = null;
        msgIndx = 0;
        numMsgs = 0;
    }

    /**
     * append a string to a new line.
     * @param newText string to append
     */
    private void appendLine(String newText) {
        Document doc = statusPane.getDocument();
        try {
            statusPane.setCaretPosition(doc.getLength());
        } catch (Throwable e) {
        }

        // Text is always removed from offset 0 in insertion order, so the stored length of the
        // oldest message is exactly what to cut. For example, after 300 messages msgIndx is back
        // at 0, which holds the first message.
        if (numMsgs >= EST_MAX_NUM_LINES) {
            try {
                doc.remove(0, msgLens[msgIndx]);
            } catch (Exception e) {
            }
        }
        // The length includes the trailing "\n" added by append.
        msgLens[msgIndx] = newText.length();
        try {
            statusPane.insert(newText, doc.getLength());
            numMsgs++;
            msgIndx = (msgIndx + 1) % EST_MAX_NUM_LINES;
        } catch (Throwable e) {
        }
    }

    /**
     * Append text to a log file.
     * 
     * @param str text to append to
     */
    private void appendLog(String str) {
        // Write failures are ignored, so logging never interrupts status reporting.
        if (logToFile && null != logFileBuff) {
            try {
                logFileBuff.write(str);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Append a string to a new line followed by a carriage return.
     * 
     * @param newText string
     */
    public void appendln(String newText) {
        append(ProcessStatus.STATUS_MSG_TYPE.INFO, newText + "\n");
    }

    /**
     * Append a string to a status panel of a specific message type.
     * 
     * @param type the type of string to append
     * @param newText the string to append
     */
    public void appendln(ProcessStatus.STATUS_MSG_TYPE type, String newText) {
        append(type, newText + "\n");
    }

    /**
     * Inform the status panel that report generation has completed. Close the
     * log file if necessary.
     */
    public void statusReportingDone() {
        // Writes the closing tags that match those written in resetLog. After close, further
        // appendLog writes throw and are ignored.
        if (logToFile && null != logFileBuff) {
            try {
                logFileBuff.write("</Body>");
                logFileBuff.write("</html>");
                logFileBuff.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Copy the log file into the given directory.
     * @param destDir the destination directory for the log file
     * @throws Exception if there is a copy error.
     */
    public void copyLogTo(File destDir) throws Exception {
        // logFile is only assigned when logToFile is true.
        if (logToFile) {
            flushLog();
            String dstFileName = destDir.getPath() + File.separator
                    + logFile.getName();
            UserToolkit.copyFile(logFile.getAbsolutePath(), dstFileName);
        }
    }

    /**
     * Copy the log to a new file
     * @param newFileName the new name of the file.
     * @throws Exception exception on copy error.
     */
    public void copyLogTo(String newFileName) throws Exception {
        if (logToFile) {
            assert (newFileName != null && !newFileName.isEmpty());
            // The name is resolved inside the log file's own directory.
            flushLog();
            File newFile = new File(logFile.getParentFile(), newFileName);
            if (newFile.exists()) {
                newFile.delete();
            }
            UserToolkit.copyFile(logFile.getAbsolutePath(),
                    newFile.getAbsolutePath());
        }
    }

    /**
     * Clear the log file and prepare it to receive thee information.
     */
    public void resetLog() {
        if (logToFile) {
            // The directory string is joined to "status.html" without a separator.
            logFile = UserToolkit.getCanonicalFile(ApplicOptions
                    .getDefaultLogDir() + "status.html");
            if (null != logFileBuff) {
                try {
                    logFileBuff.close();
                } catch (Exception e) {
                }
            }
            try {
                // FileWriter truncates any existing status.html.
                FileWriter logFileText = new FileWriter(logFile);
                logFileBuff = new BufferedWriter(logFileText);
                logFileBuff
                        .write(StatusHTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
                logFileBuff.write("<Body>");
            } catch (Exception e) {
                if (null != logFileBuff) {
                    try {
                        logFileBuff.close();
                    } catch (Exception ce) {
                    }
                }
            }
        }
    }

    /**
     * View the log data.
     */
    public void viewLog() {
        if (logToFile) {
            flushLog();
            HTMLViewer.viewInExternalBrowser(logFile.getAbsolutePath());
        }
    }

    /**
     * Flush buffered log text to the log file.
     */
    private void flushLog() {
        if (null != logFileBuff) {
            try {
                logFileBuff.flush();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Runnable that appends a line to the status panel.
     * 
     */
    private class AppendThread implements Runnable {

        private transient String str;

        /**
         * Object to append a string.
         * @param s string to append
         */
        public AppendThread(String s) {
            str = s;
        }

        /**
         * Runnable method thhat updates the panel.
         */
        @Override
        public void run() {
            // Runs on the event thread through invokeLater.
            appendLine(str);
        }
    }

    /**
     * Place all the components on the status panel.
     * 
     * @param theme the color theme
     */
    private void initComponents(Constants.COLOR_THEME theme) {
        statusPane = new JTextArea();
        statusScrollPane = new JScrollPane();

        setBackground(theme.panelBackGround);
        setForeground(theme.panelForeGround);

        statusPane.setEditable(false);
        statusPane.setBackground(theme.panelBackGround);
        statusPane.setForeground(theme.panelForeGround);
        statusScrollPane.getViewport().add(statusPane);
        statusScrollPane.getViewport().setBackground(theme.panelBackGround);
        statusScrollPane.getViewport().setForeground(theme.panelForeGround);

        setLayout(new GridBagLayout());

        // Lets the scroll pane fill all space the panel receives.
        GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.PAGE_START, GridBagConstraints.BOTH, new Insets(
                        5, 10, 10, 5), 0, 0);
        add(statusScrollPane, gc);
    }

    /**
     * return the string to begin a new line.
     * @param type the type of message
     * @return the colored tag to begin
     */
    private String getOpenTag(ProcessStatus.STATUS_MSG_TYPE type) {
        switch (type) {
        case ALARM:
            return "<p class=alarm>";
        case WARNING:
            return "<p class=warning>";
        case PHASE_CHANGE:
            return "<p class=phase>";
        case DECISION:
            return "<p class=decision>";
        case RETURN_TO_NORMAL:
            return "<p class=ret_normal>";
        case INFO:
        default:
            return "<p class=info>";
        }
    }

    /**
     * Inner class to handle updating of the status area.
     */
    class AdjustmentHandler implements AdjustmentListener {

        private boolean vertStatusScrollBarMaxValued = false;

        private JScrollBar vertStatusScrollBar;

        /**
         * Constructor for the inner class.
         * @param scrollBar to use for handling.
         */
        public AdjustmentHandler(JScrollBar scrollBar) {
            vertStatusScrollBar = scrollBar;
        }

        // updates the value of the vertical scrollbar so it is at the maximum.
        @Override
        public void adjustmentValueChanged(final AdjustmentEvent e) {
            if (e.getAdjustable() instanceof JScrollBar
                    && vertStatusScrollBarMaxValued) {
                // Jumps to the bottom once, then clears the flag so the user can scroll freely
                // again.
                vertStatusScrollBar.setValue(vertStatusScrollBar.getMaximum());
                vertStatusScrollBarMaxValued = false;
            }
        }
    }
}
