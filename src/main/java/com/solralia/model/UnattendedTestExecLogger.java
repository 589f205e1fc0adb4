/*
 * Writes status messages as an HTML log file named status.html in the application's default log
 * directory. The constructor calls resetLog, which opens the file and writes the page header. Each
 * append call filters the message by its type using the project settings, then writes each line of
 * the message as a paragraph whose CSS class matches that type. A fragment with no newline is held
 * back and joined to the next message that has one. statusReportingDone closes the page, and
 * copyLogTo copies the file into another folder.
 */
package com.solralia.model;

import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.gui.utils.StatusHTMLHelper;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.ProjectSettings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.StringTokenizer;

public final class UnattendedTestExecLogger {
    
    // In case the passed in string doesnt have a newline character. 
    private String tmpStringWithoutNewLine = null;

    // status log file and its writer
    private File logFile = null;
    /**
     * Stays null if resetLog could not open the file; appendLog then writes nothing.
     */
    private BufferedWriter logFileBuff = null;
    
    /**
     * When null, isReported lets every message type through.
     */
    private ProjectSettings settings;
    
    public UnattendedTestExecLogger(final ProjectSettings settings) {
        this.settings = settings;
        // Runs before any append so that the file and its HTML header exist when the first line is
        // written.
        resetLog();
    }
    
    public boolean isReported(final ProcessStatus.STATUS_MSG_TYPE type) {
        if (settings != null) {
            switch (type) {
                case ALARM: return settings.isReportAlarms();
                case WARNING: return settings.isReportWarnings();
                case PHASE_CHANGE: return settings.isReportPhaseChanges();
                case DECISION: return settings.isReportDecisions();
                // INFO and any other type not listed here are always reported.
                default: return true;
            }
        }
        return true;
    }
    
    public void append(String newText) {
        append(ProcessStatus.STATUS_MSG_TYPE.INFO, newText);
    }

    public void append(ProcessStatus.STATUS_MSG_TYPE type, String newText) {

        if (!isReported(type)) {
            return;
        }
        
        // A held fragment replaces any earlier one that was never written, so two newline-free
        // calls in a row keep only the second.
        if (newText.indexOf("\n") == -1) {
            tmpStringWithoutNewLine = newText;
            return;
        } 

        final String openTag = getOpenTag(type);

        // StringTokenizer skips empty lines: with "Reading" held, appending "data\n\nok\n" writes
        // two paragraphs, "Readingdata" and "ok".
        final StringTokenizer stok = new StringTokenizer(newText, "\n");
        String tok = "";

        while (stok.hasMoreTokens()) {
            tok = stok.nextToken();
            if (tmpStringWithoutNewLine != null) {
                // The held fragment takes the tag of the current message type, not of the type it
                // was appended with.
                appendLog(openTag + tmpStringWithoutNewLine + tok +  "</p>");
                tmpStringWithoutNewLine = null;
            } else {
                appendLog(openTag + tok + "</p>");
            }
        }
    }

    private void appendLog(final String text) {
        // Write errors are swallowed so that logging failures never reach the caller.
        if (logFileBuff != null) {
            try {
                logFileBuff.write(text);
            } catch (Throwable t) {
                // ignore, no log
            }
        }
    }

    public void appendln(String newText) {
        append(ProcessStatus.STATUS_MSG_TYPE.INFO, newText + "\n");
    }

    public void appendln(ProcessStatus.STATUS_MSG_TYPE type, String newText) {
        append(type, newText + "\n");
    }
    
    /**
     * Call this last; appends made after it go to the closed writer, and appendLog drops the
     * resulting errors.
     */
    public void statusReportingDone() {
        if (logFileBuff != null) {
            try {
                logFileBuff.write("</Body>");
                logFileBuff.write("</html>");
                logFileBuff.close();
            } catch (Throwable t) {
                // suppress any errors
            }
        }
    }

    public void copyLogTo(final File destDir) throws Exception {
        // The copy keeps the log's own file name.
        final String dstFileName = destDir.getPath() 
            + File.separator 
            + logFile.getName();
        UserToolkit.copyFile(logFile.getAbsolutePath(), dstFileName);
    }
    
    public void resetLog() {
        logFile = UserToolkit.getCanonicalFile
            (ApplicOptions.getDefaultLogDir() 
                + "status.html");
        // The old writer is closed before the file is reopened; FileWriter truncates the file, so
        // earlier entries are lost.
        if (logFileBuff != null) {
            try {
                logFileBuff.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
        FileWriter logFileText;
        try {
            logFileText = new FileWriter(logFile);
            logFileBuff = new BufferedWriter(logFileText);
            logFileBuff.write(StatusHTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
            logFileBuff.write("<Body>");
        } catch (Exception e) {
            // nothing to do
        } 
    }
    
    private String getOpenTag(final ProcessStatus.STATUS_MSG_TYPE type) {
        switch (type) {
            case ALARM:        return "<p class=alarm>";
            case WARNING:      return "<p class=warning>";
            case PHASE_CHANGE: return "<p class=phase>";
            case DECISION:     return "<p class=decision>";
            default:           return "<p class=info>";
        }
    }

}
