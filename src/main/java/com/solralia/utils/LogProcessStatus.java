package com.solralia.utils;

import com.solralia.core.EncodingFormatter;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.gui.utils.StatusHTMLHelper;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.ProjectSettings;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  This class writes a HTML file containing the status of the current process.  It can be used to
 *  wrap another process status class, logging the messages that are sent via that process status
 *  class.
 * 
 *  @see com.solralia.gui.utils.ProcessStatus
 */
@SuppressWarnings("serial")
public class LogProcessStatus implements ProcessStatus {
    /**
     * Warnings from opening, writing or formatter setup go to this logger; later write failures in
     * append and done are ignored.
     */
    private static final Logger logger =
        Logger.getLogger(LogProcessStatus.class.getName());

    /// The max length of the ID prefix put in front of the log file name.
    final static short MAX_PREFIX_LEN = 30;

    /**
     * Only this exact sequence is turned into <BR/> in the HTML output.
     */
    final static String lineSep = System.getProperty("line.separator");

    /// The project settings for the corresponding project.
    private ProjectSettings settings = null;

    /// The process status that is wrapper for logging purposes.
    private ProcessStatus status = null;

    /// The path and file name used for logging.
    String logFile = "";

    /**
     * Writer, lock and formatter are transient, so they are not carried over if this object is
     * serialized.
     */
    private transient BufferedWriter log = null;

    private transient FileLock logLck = null;

    // For time stamping log entries.
    private transient EncodingFormatter tFormatter = null;

    /**
     *  The basic constructor.
     *
     *  @param settings: models the user selectable options for a project. Set to 'null' if
     *                   default settings are required.
     *  @param statusToWrap: The process status that should be logged.  Set to "null" if no
     *                       wrapping is required.
     *  @param logFileID: An ID to be used with the log file.  Use 'null' is an ID is not required.
     */
    public LogProcessStatus(ProjectSettings settings, ProcessStatus statusToWrap,
                            String logFileID) {
        // Either argument may be null: null settings report every message type, and a null wrapped
        // status means output goes only to the file.
        this.status = statusToWrap;
        this.settings = settings;

        // Shorten the ID to the maximum prefix length if required.
        String prefix = (logFileID != null) ? logFileID.trim() : "";

        // Longer IDs go through UserString with "__" as the continuation string and MAX_PREFIX_LEN
        // as the size limit.
        if (prefix.length() > LogProcessStatus.MAX_PREFIX_LEN) {
            UserString prefixStr = new UserString(prefix);
            prefixStr.setContStrg("__");
            prefixStr.setMaxSize(LogProcessStatus.MAX_PREFIX_LEN);
            prefix = prefixStr.toString();
        }

        // Compile a unique log file name using the current time.
        StringBuilder nameBuilder = new StringBuilder();

        // No separator is added after the directory, so it is used as given; prefix "run" at time
        // 1000 gives <dir>run1000.html. Names differ only by prefix and millisecond.
        nameBuilder.append(ApplicOptions.getDefaultLogDir());
        nameBuilder.append(prefix);
        nameBuilder.append(System.currentTimeMillis());
        nameBuilder.append(".html");

        logFile = nameBuilder.toString();

        FileOutputStream out = null;
        OutputStreamWriter fw = null;

        try {
            out = new FileOutputStream(logFile);
            // The lock is taken before the writer exists, so whenever log is non-null the lock is
            // held; done() relies on this when it releases it.
            logLck = out.getChannel().lock();  // This ensures no other process writes to the log file.
            fw = new OutputStreamWriter(out);
            log = new BufferedWriter(fw);
        } catch (IOException ioe) {
            logger.log(Level.WARNING, ioe.getMessage(), ioe);
            // An empty name is how getLogFile reports that no log was opened.
            logFile = "";

            if (out != null) {
                try {
                    if (logLck != null) {
                        logLck.release();
                    }
                } catch (Exception e) {
                    // The data lock has to be explictly released if the channel is ever closed.
                }
            }

            try {
                if (fw != null) {
                    fw.close();
                } else if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // Nothing to be done here.
            }
            // With log null, append only forwards to the wrapped status and done does nothing.
            log = null;
        }

        // A failed header write is only logged; log stays open and later appends still write to
        // it.
        try {
            if (log != null) {
                log.write(StatusHTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
                log.write("<Body>");
            }
        } catch (IOException ioe) {
            logger.log(Level.WARNING, ioe.getMessage(), ioe);
        }

        // A formatter is built from the settings' GMT date format name when it can be; any failure
        // falls back to "NUMBER" below.
        if (settings != null) {
            try {
                tFormatter =
                        EncodingFormatter.newInstance(settings.getGMTDateFormatName());
            } catch (Exception ex) {
                tFormatter = null;
            }
        }

        if (tFormatter == null) {
            // Ensure the default is number.
            try {
                tFormatter = EncodingFormatter.newInstance("NUMBER");
            } catch (Exception ex) {
                logger.log(Level.WARNING, ex.getMessage(), ex);
                // With no formatter at all, writeFormattedTime writes the raw millisecond value.
                tFormatter = null;
            }
        }
    }

    /**
     *  This method returns the path and file name for this log file.  If an error occurs, a ""
     *  is returned instead.
     *
     *  @return A path and file name, or "" if the log file has not been written.
     */
    public String getLogFile() {
        return logFile;
    }

    /**
     * Closing tags are written first, then the lock is released before the writer is closed; a
     * failed tag write does not stop the close.
     */
    public synchronized void done() {
        if (log != null) {
            try {
                log.write("</Body>");
                log.write("</html>");
            } catch (IOException e) {
                // Nothing to be done here.
            }
            try {
                logLck.release();
                log.close();
            } catch (IOException e) {
                // Nothing to be done here.
            }
        }
    }

    public void append(String strg) {
        append(ProcessStatus.STATUS_MSG_TYPE.INFO, strg);
    }

    public void append(ProcessStatus.STATUS_MSG_TYPE type, String strg) {
        append(type, null, strg);
    }

    public void append(Long time, String strg) {
        append(ProcessStatus.STATUS_MSG_TYPE.INFO, time, strg);
    }

    /**
     * Checks run in order: nothing to send to, null text, then message type filtering. A filtered
     * message reaches neither the wrapped status nor the file.
     */
    public void append(ProcessStatus.STATUS_MSG_TYPE type, Long time, String strg) {
        // Don't log if nothing done and if msg is not to be reported.
        if ((log == null) && (status == null)) {
            return;
        }
        if (strg == null) {
            return;
        }
        if (!isReported(type)) {
            return;
        }

        if (status != null) {
            // A null time uses the wrapped status's form without a timestamp.
            if (time != null) {
                status.append(type, time, strg);
            } else {
                status.append(type, strg);
            }
        }

        if (log != null) {
            try {
                // Each message becomes one paragraph: type class, optional time prefix, text, then
                // "</p>".
                log.write(getOpenTag(type));
                writeFormattedTime(time);
                // Only the platform line separator is replaced; where that is "\r\n", the "\n"
                // added by appendln stays in the text.
                log.write(strg.replace(lineSep, "<BR/>"));
                log.write("</p>");
            } catch (IOException e) {
                // Nothing to be done here.
            }
        }
    }

    /**
     * A null time writes nothing. If the formatter returns null, the raw millisecond count is
     * written instead.
     */
    private void writeFormattedTime(Long time) throws IOException {
        if (log == null) {
            return;
        }
        if (time == null) {
            return;
        }
        if (tFormatter == null) {
            log.write(Long.toString(time.longValue()));
            log.write(": ");
            return;
        }

        String fmtTime = tFormatter.format(time);

        log.write((fmtTime != null) ? fmtTime : Long.toString(time.longValue()));
        log.write(": ");
    }

    public void appendln(String strg) {
        append(strg + "\n");
    }

    public void appendln(ProcessStatus.STATUS_MSG_TYPE type, String strg) {
        append(type, strg + "\n");
    }

    public void appendln(Long time, String strg) {
        append(time, strg + "\n");
    }

    public void appendln(ProcessStatus.STATUS_MSG_TYPE type, Long time, String strg) {
        append(type, time, strg + "\n");
    }

    /**
     * With no wrapped status, processing is always treated as required.
     */
    public boolean isProcessRequired() {
        return (status != null) ? status.isProcessRequired() : true;
    }

    /**
     * Any type not listed here, including INFO, gets the "info" class.
     */
    private String getOpenTag(ProcessStatus.STATUS_MSG_TYPE type) {

        switch (type) {
        case ALARM:
            return "<p class=alarm>";
        case WARNING:
            return "<p class=warning>";
        case DECISION:
            return "<p class=decision>";
        case RETURN_TO_NORMAL:
            return "<p class=ret_normal>";
        case PHASE_CHANGE:
            return "<p class=phase>";
        }
        return "<p class=info>";
    }

    /**
     * Null settings report everything. RETURN_TO_NORMAL and any type not listed here are always
     * reported.
     */
    private boolean isReported(STATUS_MSG_TYPE type) {
        if (settings == null) {
            return true;
        }

        switch (type) {
        case ALARM:
            return settings.isReportAlarms();
        case WARNING:
            return settings.isReportWarnings();
        case DECISION:
            return settings.isReportDecisions();
        case PHASE_CHANGE:
            return settings.isReportPhaseChanges();
        default:
            return true;
        }
    }


}
