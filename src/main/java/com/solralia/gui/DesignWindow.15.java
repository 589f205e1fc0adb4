package com.solralia.gui;
import com.solralia.core.FileField;
import com.solralia.core.GUIToolkit;
import com.solralia.core.TextFieldFocusListener;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.UserFileChooser;
import com.solralia.model.HTMLReporter;
import com.solralia.model.PrognosticModelTrainExec;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.StaticCalibrationExecThread;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.Project;
import com.solralia.utils.ExtensionFileFilter;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultFormatterFactory;

public class DesignWindow extends EnvironmentWindow<Project> 
				implements ProjectAccessingListener,
				     EditorPanel.EditorPanelHandler {

	private static final Logger log = Logger.getLogger(DesignWindow.class.getName());
	
	/**
	 * Cleared after a successful save in ModelSaveDialog.
	 */
	private boolean promptCommitChanges = false;
	private File currFile;
	
	/**
	 * When set, saving over the current file is refused.
	 */
	private boolean writePwdRequired;
	/**
	 * When set, saving onto the current file's path is refused.
	 */
	private boolean currFileLockedByAnotherProcess;

		
	class ActionHandler extends WindowAdapter 
			implements ActionListener 
	{
		
		private void openTrainReport() {
			// Reports cannot be opened while a calibration thread is registered.
			if (RunPHM.runphm.getThreadReg().getElements(StaticCalibrationExecThread.class).size() > 0) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot view Calibration Report ", 
										    "Calibration in progress" );
				return;
			}
			
			UserFileChooser browser = GUIToolkit.getPrefUserFileChooser("Open File", ".html", "HTML Report");
			
			// If the training report folder is missing, the chooser starts at the general report
			// directory instead.
			File dir = new File(HTMLReporter.getReportPath(DesignWindow.this.getElement(),HTMLReporter.REPORT_DATASET.STATIC_TRAINING));
			String currDirPath;
			
			if (!dir.exists()) {
				currDirPath = DesignWindow.this.getElement().getProjectSettings().getReportDirPath(); 
			} else {
				currDirPath = HTMLReporter.getReportPath(DesignWindow.this.getElement(),HTMLReporter.REPORT_DATASET.STATIC_TRAINING)+File.separator;
			}
								
			// The default report opens directly when present. Otherwise the user picks a file, and
			// cancelling does nothing.
			File selFile = new File(currDirPath+"Correlation_Model_Calibration.html");
			
			if (selFile.exists()) {
				HTMLViewer.viewInExternalBrowser(DesignWindow.this, selFile.getPath());
			} else {
				if ((selFile = browser.openFile(DesignWindow.this, currDirPath)) != null)
					HTMLViewer.viewInExternalBrowser(DesignWindow.this, selFile.getPath());
			}
		}
		
		private void openProgTrainReport() {
			if (RunPHM.runphm.getThreadReg().getElements(PrognosticModelTrainExec.class).size() > 0) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot view Prognostic Model Calibration Report ", 
										    "Calibration in progress" );
				return;
			}
			
			UserFileChooser browser = GUIToolkit.getPrefUserFileChooser("Open File", ".html", "HTML Report");
			
			File dir = new File(HTMLReporter.getReportPath(DesignWindow.this.getElement(),HTMLReporter.REPORT_DATASET.PROG_TRAINING));
			String currDirPath;
			
			if (!dir.exists()) {
				currDirPath = DesignWindow.this.getElement().getProjectSettings().getReportDirPath(); 
			} else {
				currDirPath = HTMLReporter.getReportPath(DesignWindow.this.getElement(),HTMLReporter.REPORT_DATASET.PROG_TRAINING)+File.separator;
			}
								
			File selFile = new File(currDirPath+"Prognostic_Model_Calibration.html");
			
			if (selFile.exists()) {
				HTMLViewer.viewInExternalBrowser(DesignWindow.this, selFile.getPath());
			} else {
				if ((selFile = browser.openFile(DesignWindow.this, currDirPath)) != null)
					HTMLViewer.viewInExternalBrowser(DesignWindow.this, selFile.getPath());
			}
		}
		
		private void openTestReport() {
			UserFileChooser browser = GUIToolkit.getPrefUserFileChooser("Open File", ".html", "HTML Report");
			
			// Start folder fallback order: <reportDir><name>/Testing/, then <reportDir><name>,
			// then <reportDir>.
			File dir = new File(DesignWindow.this.getElement().getProjectSettings().getReportDirPath()+
								DesignWindow.this.getElement().getName()+
								File.separator+"Testing"+File.separator);
			String currDirPath;
			
			if (!dir.exists()) {
				dir = new File(DesignWindow.this.getElement().getProjectSettings().getReportDirPath()+
							   DesignWindow.this.getElement().getName());
				if (!dir.exists()) {
					currDirPath = DesignWindow.this.getElement().getProjectSettings().getReportDirPath();
				} else {
					currDirPath = DesignWindow.this.getElement().getProjectSettings().getReportDirPath()+
							   DesignWindow.this.getElement().getName();
				}
			} else {
				currDirPath = DesignWindow.this.getElement().getProjectSettings().getReportDirPath()+
				DesignWindow.this.getElement().getName()+File.separator+"Testing"+File.separator;
			}
								
			File selFile;
			
			if ((selFile = browser.openFile(DesignWindow.this, currDirPath)) != null) {
				HTMLViewer.viewInExternalBrowser(DesignWindow.this, selFile.getPath());
			}
		}
		
		private void openLastTestReport() {
			try {
				// The element is refreshed first. Any exception aborts with the message shown to
				// the user.
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot view Last Test report ", e.getMessage() );
				return;
			}

			File file = new File(HTMLReporter.getReportPath(DesignWindow.this.getElement(),HTMLReporter.REPORT_DATASET.TESTING)+"Testing.html");
			
			// Without a Testing.html from the last run, the user picks a report instead.
			if (!file.exists()) {
				openTestReport();
			} else {
				HTMLViewer.viewInExternalBrowser(DesignWindow.this, file.getPath());
			}
		}
		
		private void openMonitorReport() {
			try {
				EditorPanel.elementChanged();
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot view Monitoring Report" , e.getMessage());
				return;
			}
			
			UserFileChooser browser = GUIToolkit.getPrefUserFileChooser("Open File", ".html", "HTML Report");
			File dir = new File(HTMLReporter.getReportPath(DesignWindow.this.getElement(),HTMLReporter.REPORT_DATASET.MONITORING));
			String currDirPath;
			
			if (!dir.exists()) {
				currDirPath = DesignWindow.this.getElement().getProjectSettings().getReportDirPath(); 
			} else {
				// Used only as the chooser's start folder, so no separator is appended.
				currDirPath = HTMLReporter.getReportPath(DesignWindow.this.getElement(),HTMLReporter.REPORT_DATASET.MONITORING);
			}
			
			File selFile;
			
			if ((selFile = browser.openFile(DesignWindow.this, currDirPath)) != null) {
				HTMLViewer.viewInExternalBrowser(DesignWindow.this, selFile.getPath());
			}
		}
		
		private void openConfigReport() {
			try {
 				HTMLReporter configReporter = HTMLReporter.getModelConfigReporterInstance(DesignWindow.this.getElement());
				// The configuration report is regenerated on every request.
				String reportFileName = configReporter.writeModelConfigurationHTML();
				HTMLViewer.viewInExternalBrowser(DesignWindow.this, reportFileName);
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot generate Project Configuration Report", e.getMessage() );
			}
		}
				
		
		private void about() {
			AboutApplicDialog dialog = new AboutApplicDialog(DesignWindow.this);
			dialog.setVisible(true);
		}
	}
	
	/**
	 * Ordered by key only; val is ignored. A null key on either side throws NullPointerException.
	 */
	private static class LongKeyLongVal implements Comparable<LongKeyLongVal> {
		
		Long key;
		Long val;
		
		public LongKeyLongVal() {
			super();
		}
		
		public LongKeyLongVal(Long keyIn, Long valIn) {
			this();
			
			key = keyIn;
			val = valIn;
		}
		
		public void setKey(Long keyIn) {
			key = keyIn;
		}
		
		public Long getKey() {
			return key;
		}
		
		public void setVal(Long valIn) {
			val = valIn;
		}
		
		public Long getVal() {
			return val;
		}
		
		public int compareTo(LongKeyLongVal keyVal) {
			Long key1 = getKey();
			Long key2 = keyVal.getKey();
			
			return key1.compareTo(key2);
		}
	}

    /**
     * Modal dialog that saves the project under a chosen directory, name and optional read/write
     * passwords.
     */
    private class ModelSaveDialog extends JDialog {
	private com.solralia.core.FileField modelDirField;
	private JFormattedTextField modelNameField;
	private JPasswordField writePwdField;
	private JPasswordField readPwdField;
	private JPasswordField confirmWritePwdField;
	private JPasswordField confirmReadPwdField;
	private JButton saveButton;
	private JButton cancelButton;
	private ActionHandler actionHandler;
	private File startingModelFileDir;

	ModelSaveDialog() {
	    super(DesignWindow.this);
	    setVisible(false);
	    setTitle("Project Save Dialog");
	    setModal(true);
	    // This resolves to the dialog's own ActionHandler, which shadows the outer window's
	    // ActionHandler of the same name.
	    actionHandler = new ActionHandler();

	    JPanel mainPanel = new JPanel(new GridBagLayout());
	    UserGBConstraints mainGBC = new UserGBConstraints(mainPanel);
	    mainPanel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
	    add(mainPanel);

	    JPanel filePanel = new JPanel(new GridBagLayout());
	    UserGBConstraints fileGBC = new UserGBConstraints(filePanel);
	    mainGBC.horizontalFilled().setWeight(1.0, 0.0).xSpanRem().add(filePanel);

	    fileGBC.horizontalFilled().setWeight(0.0, 0.0).add(GUIToolkit.getPrefLabel("Project Directory"));
	    modelDirField = new FileField(true, "Project directory");
	    // The starting directory is the current file's folder, or ApplicOptions project
	    // dir/<project name> when the project has no file yet.
	    startingModelFileDir = currFile != null ? currFile.getParentFile() : 
				    new File(ApplicOptions.getProjectDirPath() + File.separator
					     + getElement().getName());
	    // The directory field shows the parent, because the project's own folder is rebuilt from
	    // the name on save.
	    File modelDir = startingModelFileDir.getParentFile();
	    modelDirField.setFile(modelDir);
	    fileGBC.setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0)
					.xSpanRem().add(modelDirField).add(Box.createVerticalStrut(4)).
	       			resetSpan().setWeight(0.0, 0.0).add(GUIToolkit.getPrefLabel("Project Name"));

	    modelNameField = new JFormattedTextField("Project name");
	       
	    TextFieldFocusListener eventHandler = new TextFieldFocusListener(modelNameField);
	    	modelNameField.addFocusListener(eventHandler);
	    	modelNameField.addMouseListener(eventHandler);
	    
	       // Because invalid edits are disallowed, keystrokes that would make the name longer than
	       // 256 characters are rejected.
	       RegexFormatter formatter = new RegexFormatter(".{0,256}"); 
	       formatter.setAllowsInvalid(false); 
	       formatter.setOverwriteMode(false);
	    
	    	modelNameField.setFormatterFactory(new DefaultFormatterFactory(formatter));
	   
	    	modelNameField.setText(getElement().getName());
	    
	    	fileGBC.setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0)
					.xSpanRem().add(modelNameField).add(Box.createVerticalStrut(4)).
	       			resetSpan().setWeight(0.0, 0.0).add(GUIToolkit.getPrefLabel("Write Password"));
	       
	    	// Password fields are pre-filled with the project's current passwords, so an untouched
	    	// save keeps them.
	    	writePwdField = GUIToolkit.getPrefPasswordField("Password required for writing", actionHandler);
	       char[] writePwd = getElement().getWritePassword();
	       writePwdField.setText(writePwd != null ? new String(writePwd): "");

	       fileGBC.setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0)
		   	 		.xSpanRem().add(writePwdField).add(Box.createVerticalStrut(4)).
	       			resetSpan().setWeight(0.0, 0.0).add(GUIToolkit.getPrefLabel("Re-enter Write Password"));
	       
	       confirmWritePwdField = GUIToolkit.getPrefPasswordField("Re-enter password required for writing", actionHandler);
	       confirmWritePwdField.setText(writePwd != null ? new String(writePwd): "");

	       fileGBC.setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0)
		   	 		.xSpanRem().add(confirmWritePwdField).add(Box.createVerticalStrut(4)).
	       			resetSpan().setWeight(0.0, 0.0).add(GUIToolkit.getPrefLabel("Read Password"));
	       
	       readPwdField = GUIToolkit.getPrefPasswordField("Password required for reading", actionHandler);
	       char[] readPwd = getElement().getReadPassword();
	       readPwdField.setText(readPwd != null ? new String(readPwd): "");

	       fileGBC.setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0, 0.0)
		   	 		.xSpanRem().add(readPwdField).add(Box.createVerticalStrut(4)).
	       			resetSpan().setWeight(0.0, 0.0).add(GUIToolkit.getPrefLabel("Re-enter Read Password"));
	       
	       confirmReadPwdField = GUIToolkit.getPrefPasswordField("Re-enter password required for reading", actionHandler);
	       confirmReadPwdField.setText(readPwd != null ? new String(readPwd): "");

	       fileGBC.setWeight(0.0).add(Box.createHorizontalStrut(4)).
		       		setWeight(1.0, 0.0).xSpanRem().add(confirmReadPwdField).resetFill().
		       		resetWeight().add(Box.createGlue());

	       JPanel buttonPanel = new JPanel(new GridBagLayout());
	       UserGBConstraints buttonGBC = new UserGBConstraints(buttonPanel);
	       mainGBC.xSpanRem().resetFill().resetWeight().add(Box.createVerticalStrut(4)).
	       			horizontalFilled().setWeight(1.0, 0.0).add(buttonPanel);
	       buttonGBC.noneFilled().setWeight(0.0).add(saveButton =
					  GUIToolkit.getPrefButton("Save", "Save model", actionHandler)).
					  		 add(Box.createHorizontalStrut(4)).
					  		 add(cancelButton = 
					  		     GUIToolkit.getPrefButton("Cancel", "Close dialog without saving", actionHandler));
	    
	       pack();
	       // A fixed size replaces the packed size.
	       setSize(400, 250);
	       GUIToolkit.centerOnScreen(this);
	       toFront();
	       addWindowListener(actionHandler);
	       modelNameField.selectAll();
	       modelNameField.requestFocusInWindow();
	    }
	    /**
	     * Validates the location and passwords, closes the current model, moves project data if
	     * the directory changed, then writes and backs up the file.
	     */
	    public void save() {
	       File modelDir = modelDirField.getFile();

	       File tmpDir = new File(ApplicOptions.getDefaultTmpDir());
		String modelDirPath = "";
		String tmpDirPath = "";
		try {
			modelDirPath = modelDir.getCanonicalPath();
			tmpDirPath = tmpDir.getCanonicalPath();
		} catch (IOException ex) {
			ErrorDialog.showErrorDialog(DesignWindow.this, "Save Error", ex);
		}
		// Canonical paths are compared so that relative or linked forms of the tmp folder are also
		// rejected.
		if (modelDirPath.equals(tmpDirPath)) {
			ErrorDialog.showErrorDialog(DesignWindow.this, "Invalid project folder", 
										"Cannot save project in the tmp folder. Tmp folder reserved for application's temporary files");
			return;
		}

	       if (!modelDir.exists()) {
		       ErrorDialog.showErrorDialog(DesignWindow.this, "Save Error", "Project directory doesn't exist");
		       return;
	       }
	       String modelName = modelNameField.getText();
	       
	       // A password that is empty or only whitespace is treated as none (null). When kept, the
	       // untrimmed characters are used.
	       char[] newWritePwd = (String.valueOf(writePwdField.getPassword()).trim().length() > 0) ? writePwdField.getPassword() : null;	 
	       char[] confirmWritePwd = (String.valueOf(confirmWritePwdField.getPassword()).trim().length() > 0) ? confirmWritePwdField.getPassword() : null;
	       char[] newReadPwd = (String.valueOf(readPwdField.getPassword()).trim().length() > 0) ? readPwdField.getPassword() : null;
	       char[] confirmReadPwd = (String.valueOf(confirmReadPwdField.getPassword()).trim().length() > 0) ? confirmReadPwdField.getPassword() : null;
	       
	       // null and empty both become "", so an unset password matches an unset confirmation.
	       String firstPwd = (newReadPwd == null ? "" : new String(newReadPwd));
	       String secondPwd = (confirmReadPwd == null ? "" : new String(confirmReadPwd));
	       
	       if (!firstPwd.equals(secondPwd)) {
		       ErrorDialog.showErrorDialog(DesignWindow.this, "Password Error", "Read passwords do not match");
		       return;
	       }
	       
	       firstPwd = (newWritePwd == null ? "" : new String(newWritePwd));
			secondPwd = (confirmWritePwd == null ? "" : new String(confirmWritePwd));
			      
			if (!firstPwd.equals(secondPwd)) {
				ErrorDialog.showErrorDialog(DesignWindow.this, "Password Error", "Write passwords do not match");
				return;
			}
	       
	       // The project is stored as <dir>/<name>/<name>.svm. For example, dir /data and name
	       // Pump give /data/Pump/Pump.svm.
	       File modelFileDir = new File(modelDir, modelName);
	       File selectedFile = new File(modelFileDir, modelName + ".svm");
	       
	       boolean overwriting = false;
	       
	       File origFile = currFile;
	       
	       try {
		       
		       // overwriting is assigned inside the condition, so it stays false when currFile is
		       // null or the canonical paths differ. The password checks below apply only when
		       // overwriting the current file.
		       if (currFile != null && 
			       (overwriting = selectedFile.getCanonicalPath().equals(currFile.getCanonicalPath()))) {
			       
			       // When writePwdRequired is set, any save over the current file is refused, even
			       // if the password fields are left unchanged.
			       if (writePwdRequired) {
				       ErrorDialog.showErrorDialog(DesignWindow.this, "Password Error", "Cannot change passwords of write-protected file");
				       return;
			       } else if (newWritePwd == null && newReadPwd != null) {
				       ErrorDialog.showErrorDialog(DesignWindow.this, "Password Error", "Write password must be set to set read password");
				       return;
			       }			
		       }
	       } catch (Throwable t) {
		       ErrorDialog.showErrorDialog(DesignWindow.this, "Invalid selected file", t);
		       return;
	       }
	       
	       // Comparison starts with File.equals, then canonical paths ignoring case. If
	       // canonicalisation throws, only the bare file names are compared, ignoring case.
	       if (selectedFile.exists() && currFileLockedByAnotherProcess && currFile != null) {
		       boolean sameFile = currFile.equals(selectedFile);
		       if (!sameFile) {
			       try {
				       sameFile = selectedFile.getCanonicalPath().equalsIgnoreCase(currFile.getCanonicalPath());
			       } catch (Exception e) {
				       sameFile = selectedFile.getName().equalsIgnoreCase(currFile.getName());
			       }
		       }
		       if (sameFile) {
			       ErrorDialog.showErrorDialog(DesignWindow.this, "Cannot overwrite", "Project file is in use by another instance of the application.");
			       return;
		       }
		    }
	       
	       // showConfirmDialog returns 0 only for YES. No, or closing the dialog, returns non-zero
	       // and abandons the save.
	       if (selectedFile.exists() && 
	       		JOptionPane.showConfirmDialog(DesignWindow.this, "Replace existing file?",
				             "Replace File?", JOptionPane.YES_NO_OPTION,
					     JOptionPane.WARNING_MESSAGE) != 0) { 

			return; 
	       }
	       // The current model is closed before anything is written. If closing fails, the save
	       // stops with nothing on disk changed.
	       try { 
		       setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		       closeModel();
	       } catch (Throwable t) { 
		       ErrorDialog.showErrorDialog(DesignWindow.this, "Unable to close current model", t);
		       return;
	       } finally {
		       setCursor(Cursor.getDefaultCursor());
	       }
	       
	       try {
		       setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		       if (!modelFileDir.exists()) {
			       modelFileDir.mkdir();
		       }
	       
		       // Saving to a different directory carries every non-.svm file across. The .svm file
		       // is written afterwards by saveModel under the new name.
		       if (!startingModelFileDir.equals(modelFileDir)) {
			       //copy other files from dir
			       ArrayList<String> modelFileExts = new ArrayList<String>();
			       ArrayList<String> disallowedFileExts = new ArrayList<String>();

			       modelFileExts.add(".*");
			       disallowedFileExts.add(".svm");
			       UserToolkit.copyDirectory(startingModelFileDir, modelFileDir, 
							 new ExtensionFileFilter(modelFileExts, disallowedFileExts, 
												 "Project data"));

			       //see if orig file present, if not, delete dir
			       File modelFile = new File(startingModelFileDir, startingModelFileDir.getName() + ".svm"); 
			       if (!modelFile.exists()) {
				       UserToolkit.delDirectoryTree(startingModelFileDir);
				       startingModelFileDir.delete();
			       }
		       }
	       
		       // Order matters. The new file is written first, then backed up to the tmp folder,
		       // and only then is the unsaved-changes flag cleared.
		       saveModel(selectedFile, newWritePwd, newReadPwd);
		       backupModelToTmpFolder();
		       promptCommitChanges = false;
		       File origModelFileDir = origFile != null ? origFile.getParentFile() : null;
		       
		       // A save to a new location leaves the previous project behind. Its state is
		       // restored from the tmp backup, and a restore failure is only logged.
		       if (!overwriting && origModelFileDir != null) {	//restore the original project from the tmp dir
			       try {
				       restoreSpecificModelFromTmpFolder(origFile);
			       } catch (Exception restoreOrigModelEx) {
				       log.log(Level.WARNING, "Unable to restore orginial project for {0} : {1}", 
					       new Object[] {origFile != null ? origFile.getPath() : "", UserToolkit.getDetailedErrorMessage(restoreOrigModelEx)});
			       }
		       }

		       // The dialog is hidden before the success message, and also on failure.
		       exit();
		       JOptionPane.showMessageDialog(DesignWindow.this, currFile.getName() + " saved successfully", 
									 "Save Successful", JOptionPane.INFORMATION_MESSAGE);
	       	} catch (Throwable t) { 
		       exit();
		       ErrorDialog.showErrorDialog(DesignWindow.this, "Error saving project file", t);
		       return;
	       	} finally {
		       setCursor(Cursor.getDefaultCursor());
	       	}
	    }

	    /**
	     * Only hides the dialog; it is not disposed.
	     */
	    private void exit() {
	    	setVisible(false);
	    }

	    /**
	     * Shadows DesignWindow.ActionHandler inside this dialog. Closing the window acts like
	     * Cancel.
	     */
	    class ActionHandler extends WindowAdapter implements ActionListener {
			@Override
			public void windowClosing(WindowEvent event) {
			    exit();
			}

			@Override
			public void actionPerformed(ActionEvent e) {
			    Object source = e.getSource();
			    if (source == saveButton) {
					save();
			    } else if (source == cancelButton) {
					exit();
			    }
			}
	    }
	
    }
}
