/*
 * Shows a log of status messages in a read-only text pane, keeping only the most recent lines on
 * screen and optionally copying every line to status.log in the default log directory. Each append
 * call is filtered by message type, split into lines, and passed to appendLine, which trims the
 * oldest line and writes to the pane and the log buffer. A fragment without a newline waits in a
 * field until a later call supplies one. Menu and window events go through ActionHandler, which
 * saves, prints or hides the window. statusReportingDone, resetLog and clear control when the log
 * file is closed or truncated.
 */
package com.solralia.gui;

import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.gui.utils.UserFileChooser;
import com.solralia.model.RunPHM;
import com.solralia.project.model.ApplicOptions;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.StyledDocument;

public class StatusWindow<E> extends ToolWindow<E> {

	/**
	 * Cap on the number of lines kept in the pane; it also sizes the msgLens ring.
	 */
	private static final int EST_MAX_NUM_LINES = 50;
	/**
	 * Static, so every status window shares it; it is the starting folder for the save dialog and
	 * is updated after each save.
	 */
	private static String lastDirName = "."+File.separator;

	/**
	 * Tab width passed to the print routine.
	 */
	private int numSpacesPerTab = 5;

	/**
	 * When true, the next scroll adjustment snaps the bar to its maximum once and resets the flag.
	 */
	private boolean vertStatusScrollBarMaxValued = false;
	/**
	 * Ring of the character lengths of the lines inserted most recently, so the oldest line can be
	 * removed from the start of the document by length alone.
	 */
	private int msgLens[] = new int[EST_MAX_NUM_LINES];
	/**
	 * Text from an append call that had no newline, held until a later call adds it in front of
	 * its first line.
	 */
	private String tmpStringWithoutNewLine = null;

	/**
	 * Next slot to write in msgLens; once the cap is reached it is also the slot of the oldest
	 * line still shown.
	 */
	private int msgIndx = 0;
	/**
	 * Lines inserted since construction or clear; it keeps counting past the cap and is only
	 * compared with it.
	 */
	private int numMsgs = 0;

    private File logFile = null;
    private BufferedWriter logFileBuff = null;
    private boolean logToFile = false;

    /**
     * First DesignWindow registered when this window was built; its project settings drive
     * isReported, and null means every type is reported.
     */
    private transient DesignWindow designWin = null;

    private JMenu fileMenu;
	private JMenuItem saveMenuItem;
	private JMenuItem printMenuItem;
	private JMenuItem exitMenuItem;

	private JTextPane statusPane;
	private JScrollPane statusScrollPane;
	private JScrollBar vertStatusScrollBar;
	private JProgressBar progressBar;

	private ActionHandler actionHandler;
	private AdjustmentHandler adjustmentHandler;

    public StatusWindow() {
    	this("Status");
    }

    public StatusWindow(String title) {
        this(title, true);
    }

    public StatusWindow(String title, boolean logToFile) {

        setTitle(title);
        setVisible(false);
        setIconImage(RunPHM.runphm.LOGO_IMAGE.getImage());

        this.logToFile = logToFile;

    	actionHandler = new ActionHandler();
    	adjustmentHandler = new AdjustmentHandler();

    	// build menus
        setJMenuBar(new JMenuBar());
    	buildMenus();

    	// status window
    	statusPane = new JTextPane();
    	statusPane.setEditable(false);

    	statusScrollPane = GUIToolkit.getPrefScrollPane(statusPane);
    	add(statusScrollPane);
		vertStatusScrollBar = statusScrollPane.getVerticalScrollBar();
		vertStatusScrollBar.addAdjustmentListener(adjustmentHandler);

    	// progress bar
		progressBar = new JProgressBar();
	    // Indeterminate, so the bar shows activity rather than a fraction done.
	    progressBar.setIndeterminate(true);
		super.add(getProgressBarPanel(), BorderLayout.SOUTH);

 	    pack();
 	    statusScrollPane.setBounds(0, 0, 400, 600);
    	setSize(600, 400);
 	    GUIToolkit.centerOnScreen(this);
 	    addWindowListener(actionHandler);

 	    // registration
 		RunPHM.runphm.getWinReg().register(this);

 		if (this.logToFile) {
 	 		// allocate log file
 	 		logFile = UserToolkit.getCanonicalFile(ApplicOptions.getDefaultLogDir() + "status.log");
 	 	    try {
 				 FileWriter logFileText = new FileWriter(logFile);
 				 logFileBuff = new BufferedWriter(logFileText);
 	 		} catch (Exception e) {}
 		}

 		// design window
	    ArrayList<Window> designWins = RunPHM.runphm.getWinReg().getElements(DesignWindow.class);
	    if (designWins.size() > 0) {
	    	designWin = (DesignWindow)designWins.get(0);
	    }

    }

    public boolean isLoggedToFile() {
    	return logToFile;
    }

    // Menu Functionality
    private void buildMenus() {
   	    // build file menu
   	    fileMenu = new JMenu("File");
   	    fileMenu.add(saveMenuItem = GUIToolkit.getPrefMenuItem("Save", actionHandler));
   	    fileMenu.addSeparator();
   	    fileMenu.add(printMenuItem = GUIToolkit.getPrefMenuItem("Print", actionHandler));
   	    fileMenu.addSeparator();
   	    fileMenu.add(exitMenuItem = GUIToolkit.getPrefMenuItem("Exit", actionHandler));
   	    getJMenuBar().add(fileMenu);
   	}

    // Progress bar panel
    private JPanel getProgressBarPanel() {
    	JPanel panel = new JPanel(new GridBagLayout());
		UserGBConstraints gbc = new UserGBConstraints(panel);
		panel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
		gbc.add(progressBar);
		return panel;
    }

    // Getter
    protected JProgressBar getProgressBar() {
    	return progressBar;
    }
    public JTextPane getStatusPane() {
    	return statusPane;
    }

    // Status Appending Functionality
	public void append(String newText) {
        // INFO falls to the default branch of isReported, so plain appends are never filtered.
        append(ProcessStatus.STATUS_MSG_TYPE.INFO, newText);
    }

    public void append(ProcessStatus.STATUS_MSG_TYPE type, String newText) {

    	// A filtered message is dropped before it can touch the pending fragment.
    	if (!isReported(type)) return;

    	// Text with no newline replaces any pending fragment and shows nothing yet.
    	if (newText.indexOf("\n") == -1) {
    		tmpStringWithoutNewLine = newText;
    		return;
    	}

    	// StringTokenizer skips empty tokens, so blank lines vanish, and text after the last
    	// newline is still written as a full line: "a\n\nb" yields "a\n" and "b\n".
    	StringTokenizer stok = new StringTokenizer(newText, "\n");

    	while (stok.hasMoreTokens()) {
    		// The pending fragment is joined only to the first line of this call.
    		if (tmpStringWithoutNewLine != null) {
    			appendLine(tmpStringWithoutNewLine + stok.nextToken() + "\n");
    			tmpStringWithoutNewLine = null;
    		} else {
    			appendLine(stok.nextToken() + "\n");
    		}
    	}
    }

    private void appendLine(String newText) {
        // update document
        StyledDocument doc = getStatusPane().getStyledDocument();

        try {
        	// The caret is moved to the end first so the view follows new text; failures are
        	// ignored.
        	getStatusPane().setCaretPosition(doc.getLength());
        } catch (Throwable x) {
        	// ignored
        }
        // After 50 lines msgIndx has wrapped to 0, which holds the first line's length; removing
        // that many characters from offset 0 drops exactly that line before its slot is reused.
        if (numMsgs >= EST_MAX_NUM_LINES) {
        	// drop the oldest message to keep the number of lines bounded
        	try {
				doc.remove(0, msgLens[msgIndx]);
			} catch (Exception x) {
				// ignored
			}
        }
        // The length is recorded before the insert so the slot describes the line being added.
        msgLens[msgIndx] = newText.length();
        try {
        	doc.insertString(doc.getLength(), newText, getStatusPane().getCharacterAttributes());
			numMsgs++;
			// The index and count advance only after a successful insert.
			msgIndx = (msgIndx+1) % EST_MAX_NUM_LINES;
		} catch (Throwable x) {
			// ignored
		}

		// if required write output to log file
        if (logToFile && (logFileBuff != null)) {
        	try {
        		logFileBuff.write(newText);
        	} catch (Throwable t) {
        		// ignored
        	}
        }
	}

    public void appendln(String newText) {
    	// The added newline makes the text, together with any pending fragment, appear at once.
    	append(ProcessStatus.STATUS_MSG_TYPE.INFO, newText + "\n");
    }

	public void appendln(ProcessStatus.STATUS_MSG_TYPE type, String newText) {
    	append(type, newText + "\n");
    }

	// Saving Functionality
	private void save(String statusFileName) {
        try {
        	if (UserToolkit.isNullOrEmpty(statusFileName)) {
        		throw new Exception("No file name.");
        	}
        	String logName = null;
        	// Case-insensitive check: "run" becomes "run.log" while "Run.LOG" is kept as given.
        	if (statusFileName.toLowerCase().endsWith(".log")) {
        		logName = statusFileName;
        	} else {
        		logName = statusFileName + ".log";
        	}
			try (FileWriter writer = new FileWriter(UserToolkit.getCanonicalPath(logName));
					BufferedWriter buff = new BufferedWriter(writer)) {
				// Saves the pane text, which holds only the lines still kept, not the full log
				// file.
				buff.write(statusPane.getText());
			}
    	} catch (Throwable t) {
			// Any failure, including an empty name, is reported with the name as the caller passed
			// it.
			ErrorDialog.showErrorDialog(this, "Status Saving Error", "Cannot save status messages to file " + statusFileName);
	    }
	}

	// Cursor methods
	/**
	 * Set the cursor to the wait cursor.
	 */
    public void setWaitCursor() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        statusPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void setDefaultCursor() {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        statusPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Only ALARM, WARNING, PHASE_CHANGE and DECISION consult the project settings; other types, or
     * no design window, give true.
     */
    public boolean isReported(ProcessStatus.STATUS_MSG_TYPE type) {

    	if (designWin != null) {
    		switch(type) {
    			case ALARM :
    				return designWin.getElement().getProjectSettings().isReportAlarms();
    			case WARNING :
    				return designWin.getElement().getProjectSettings().isReportWarnings();
            	case PHASE_CHANGE :
    				return designWin.getElement().getProjectSettings().isReportPhaseChanges();
    			case DECISION :
    				return designWin.getElement().getProjectSettings().isReportDecisions();
    			default :
    				break;
    		}
    	}

    	return true;
    }

    public void statusReportingDone() {
    	if (logToFile && (logFileBuff != null)) {
        	try {
        		// Closing flushes the buffer; later writes fail silently until resetLog opens it
        		// again.
        		logFileBuff.close();
        	} catch (Throwable t) {
        		// ignored
        	}
    	}
    }

    public void copyLogTo(File destDir) throws Exception {
    	if (logToFile) {
	    	// The copy keeps the log's own file name inside destDir.
	    	String dstFileName = destDir.getPath() + File.separator + logFile.getName();
	    	UserToolkit.copyFile(logFile.getAbsolutePath(), dstFileName);
    	}
    }

    public void resetLog() {
    	if (logToFile) {
    	    if (logFileBuff != null) {
    	        try {
    	            logFileBuff.close();
    	        } catch (Exception e) {}
    	    }
    	    // erase existing log file
    	    try {
   			 // Reopening with FileWriter empties the file, so logging starts fresh.
   			 FileWriter logFileText = new FileWriter(logFile);
   			 logFileBuff = new BufferedWriter(logFileText);
   		    } catch (Exception e) {}
    	}
    }

    public void clear() {
    	statusPane.setText("");
    	// The ring must be reset with the text; otherwise removals would use lengths of lines no
    	// longer in the pane.
    	Arrays.fill(msgLens, 0);
    	msgIndx = 0;
    	numMsgs = 0;
    	resetLog();
    }

    class AdjustmentHandler implements AdjustmentListener {

        public void adjustmentValueChanged(AdjustmentEvent e) {
            // Acts only while the flag is set and clears it after one snap.
            if ( (e.getAdjustable() instanceof JScrollBar) && vertStatusScrollBarMaxValued) {
                vertStatusScrollBar.setValue(vertStatusScrollBar.getMaximum());
                vertStatusScrollBarMaxValued = false;
            }
        }
    }

    class ActionHandler extends WindowAdapter implements ActionListener {

    	/**
    	 * Shut down the window when it is closed.
    	 */
        public void windowClosing(WindowEvent e) {
        	// Closing the window behaves the same as the Exit menu item.
        	this.exit();
        }

    	/**
		 * Handle events
		 */
        public void actionPerformed(ActionEvent event) {
			// The source is compared by identity with the items built in buildMenus.
			Object source = event.getSource();
			try {
				if (source == saveMenuItem) {
					// save output
					this.save();
				} else if (source == printMenuItem) {
					// print output
					this.print();
				} else if (source == exitMenuItem) {
				  	// exit window
				  	this.exit();
				}
			} catch (Throwable t) {
				// An exception from any menu action is shown in an error dialog rather than
				// propagated.
				ErrorDialog.showErrorDialog(StatusWindow.this, "Status Window Error", t);
			}
        }

        private void exit() {
        	// Hidden through the registry before the window is disposed.
        	RunPHM.runphm.getWinReg().hide(StatusWindow.this);
        	dispose();
        }

        private void save() {
        	UserFileChooser chooser = GUIToolkit.getPrefUserFileChooser(
        			"Save File", ".log", "Status Log");
			File rtnFile=null;
			// The suggested file sits in lastDirName and is named after the current title.
			if ((rtnFile = chooser.saveFile(StatusWindow.this, lastDirName, new File(lastDirName + getTitle() + ".log")))!=null) {
				StatusWindow.this.save(rtnFile.getAbsolutePath());
				String newTitle = rtnFile.getName();
				int indx;
				// The test is > 0, so a name that starts with its only dot keeps the whole name as
				// the title.
				if ((indx = newTitle.lastIndexOf('.')) > 0) {
					newTitle = newTitle.substring(0, indx);
				}
				setTitle(newTitle);
				// The folder is kept for the next save by any status window; an empty parent
				// becomes the current folder and others gain a trailing separator.
				lastDirName = rtnFile.getParent();
				if (lastDirName != null) {
					if (lastDirName.equals("")) {
						lastDirName = "."+File.separator;
					} else if (!lastDirName.endsWith(File.separator)) {
						lastDirName = lastDirName + File.separator;
					}
				}
			}
        }

        private void print() {
	         try {
	        	 // Prints the styled text with the window's tab width; errors show a dialog.
	        	 GUIToolkit.printStyledDocument(statusPane.getStyledDocument(), null, numSpacesPerTab, StatusWindow.this);
	         } catch (Throwable t) {
	        	 ErrorDialog.showErrorDialog(StatusWindow.this, "Status Printing Error", t);
	         }
        }
    }
}
