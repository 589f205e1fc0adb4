package com.solralia.gui;
import com.solralia.core.GUIToolkit;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.UserFileChooser;
import com.solralia.gui.utils.UserOptionPane;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.ProjectLibrary;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.Project;
import com.solralia.project.utils.RecentFilePaths;
import com.solralia.utils.FileLockUtil;
import com.solralia.wizard.faultdegsig.controller.FaultDegSigController;
import com.solralia.wizard.obsdegsig.controller.ObsDegSigController;
import com.solralia.wizard.preddegsig.controller.PredDegSigController;
import com.solralia.wizard.resdegsig.controller.ResDegSigController;
import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JOptionPane;

public class DesignWindow extends EnvironmentWindow<Project> implements ProjectAccessingListener,
        EditorPanel.EditorPanelHandler {

    private static final Logger log = Logger.getLogger(DesignWindow.class.getName());
    private boolean promptCommitChanges = false;
    private boolean saved;
    private File currFile;
    private boolean writePwdRequired;
    private boolean currFileLockedByAnotherProcess;

    public void hideWindow() throws Exception {
        closeModel();
        deleteEmptyModelDirs();
        deleteTmpFiles();
        cleanupModelBackups();

        RunPHM.runphm.getWinReg().hide(Window.class, true);
        if (RunPHM.isProgEnabled()) {
            ObsDegSigController.closeWizard();
            PredDegSigController.closeWizard();
            ResDegSigController.closeWizard();
            FaultDegSigController.closeWizard();
        }
    }

    public boolean createModel() {
        if (!currFileLockedByAnotherProcess && (!saved || promptCommitChanges)) {
            int option = JOptionPane.showConfirmDialog(this, "Save current project first?",
                    "Creating New Project", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (option == JOptionPane.YES_OPTION) {
                saveModel();
                if (!saved) {
                    return false;
                }
            } else if (option == JOptionPane.NO_OPTION) {
                // if user selected no option then restore the original model
                if (promptCommitChanges && currFile != null) {
                    try {
                        restoreModelFromTmpFolder();
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Unable to restore project for {0} : {1}",
                                new Object[]{currFile.getPath(), UserToolkit.getDetailedErrorMessage(ex)});
                    }
                }
            } else {
                return false;
            }
        }
        try {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            openModel(null);
        } catch (Throwable t) {
            if ("".equals(t.getMessage())) {
                return false;
            }
            ErrorDialog.showErrorDialog(this, "Error creating new project", t);
            return false;
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        return true;
    }

    public void openModel() {
        if (!currFileLockedByAnotherProcess && (!saved || promptCommitChanges)) {
            int option = JOptionPane.showConfirmDialog(this, "Save current project first?",
                    "Save Project?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (option == JOptionPane.YES_OPTION) {
                saveModel();
                if (!saved) {
                    return;
                }
            } else if (option == JOptionPane.NO_OPTION) {
// if user selected no option then restore the original model
                if (promptCommitChanges && currFile != null) {
                    try {
                        restoreModelFromTmpFolder();
                    } catch (Exception ex) {
                        log.log(Level.WARNING, "Unable to restore project for {0} : {1}",
                                new Object[]{currFile.getPath(), UserToolkit.getDetailedErrorMessage(ex)});
                    }
                }
            } else {
                return;
            }
        }

        UserFileChooser fileSelectionDialog = GUIToolkit.getPrefUserFileChooser(
                "Open File",
                ".svm",
                "Project Files");
        File selectedFile;
        if ((selectedFile = fileSelectionDialog.openFile(this, ApplicOptions.getProjectDirPath(), currFile)) != null) {
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                openModel(selectedFile);
            } catch (Throwable t) {
                ErrorDialog.showErrorDialog(this,
                        "Unable to open file", t);
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    public Project openModel(File file) throws Exception {
        return openModel(file, null, true);
    }

    public Project openModel(File file, char[] pwd, boolean askPwd) throws Exception {
        deleteEmptyModelDirs();
        writePwdRequired = false;

        Project project;
        if (file != null) {
            File xmlFile = null;
            boolean encrypted = false;
            try {
                encrypted = RunPHM.runphm.isPasswordProtected(file);
                if (encrypted) {
                    xmlFile = new File(file.getPath() + ".tmp");
                    RunPHM.runphm.decrypt(file, xmlFile);
                } else {
                    xmlFile = file;
                }

                Object obj = UserToolkit.decodeXMLDoc(xmlFile);
                if (obj instanceof ProjectLibrary) {
                    project = (Project) ((ProjectLibrary) obj).getModels().get(0);
                } else {
                    project = (Project) obj;
                }

                if (project.getDataStore() == null) {
                    try {
                        project.setDataStore(Project.newDataStoreInstance("FILESTORE"));
                        project.getDataStore().setParent(project);
                    } catch (Throwable t) {
                        RunPHM.DEBUG_LOGGER.severe(" Default store type : FILESTORE not installed");
                        RunPHM.DEBUG_LOGGER.severe(UserToolkit.getDetailedErrorMessage(t));
                        RunPHM.DEBUG_LOGGER.severe(UserToolkit.
                                getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                    }
                }

                if (RunPHM.runphm.isPasswordProtected(file)) {
                    if (askPwd) {
                        pwd = UserOptionPane.showPasswordPane(this,
                                "Enter password:",
                                "Open Password");
                    }
                    if ((pwd != null) && !Arrays.equals(pwd, "".toCharArray())) {
                        if (!Arrays.equals(pwd, project.getWritePassword()) &&
                                !Arrays.equals(pwd, project.getReadPassword())) {
                            throw new Exception(
                                    "Invalid password");
                        }
                        if (Arrays.equals(pwd, project.getReadPassword()) &&
                                !Arrays.equals(project.getReadPassword(), project.getWritePassword())) {
                            writePwdRequired = true;
                        }
                    } else {
                        if (project.getReadPassword() != null &&
                                !Arrays.equals(project.getReadPassword(), "".toCharArray())) {
                            throw new Exception("");
                        }
                        writePwdRequired = true;
                    }
                }

            } finally {
                if (encrypted && xmlFile != null) {
                    xmlFile.delete();
                }
            }
        } else {
            project = new Project();
            project.setName(generateName(
                    "Project"));
            File modelFileDir = new File(ApplicOptions.getProjectDirPath() + project.getName());
            if (!modelFileDir.exists()) {
                modelFileDir.mkdir();
            }
        }

        if (isShowing()) {
            closeModel(askPwd);
        }
        currFile = file;
        saved = true;
        setElement(project);

        if (currFile != null) {
            String name = currFile.getName();
            int indx;
            if ((indx = name.lastIndexOf(".svm")) != -1) {
                name = name.substring(0, indx);
            }
            if (project.getName() == null || !project.getName().equals(name)) {
                project.setName(name);
            }

            RecentFilePaths.add(currFile.getCanonicalPath());
            refillRecentFilePaths();
        }

        File tmpFile =
                UserToolkit.getCanonicalFile(project.getProjectSettings().getReportDirPath());
        if (!tmpFile.exists()) {
            tmpFile.mkdir();
        }

        tmpFile = UserToolkit.getCanonicalFile(project.getProjectSettings().getDataDirPath());
        if (!tmpFile.exists()) {
            tmpFile.mkdir();
        }

        updateProjectFileDir();

        //synchronize with folder data 
        File dataDir = new File(project.getProjectSettings().getDataDirPath());
        if (dataDir.exists()) {
            project.dataFolderChanged(dataDir);

        }
        File imgDir = new File(project.getProjectSettings().getImageDirPath());
        if (imgDir.exists()) {
            project.imageFolderChanged(imgDir);
        }

        // backup the model file in tmp folder
        // but only when file is not null i.e. not a fresh model
        if (currFile != null) {
            backupModelToTmpFolder();
        }
        if (currFile != null) {
            currFileLockedByAnotherProcess = FileLockUtil.isLocked(currFile.getAbsolutePath());
            if (!currFileLockedByAnotherProcess) {
                FileLockUtil.tryLock(currFile.getAbsolutePath());
            }
        } else {
            currFileLockedByAnotherProcess = false;
        }
        project.setLocked(currFileLockedByAnotherProcess);
        project.setIdentifier(project.getLatestIdentifier());
        RunPHM.runphm.projectOpened(project);
        promptCommitChanges = false;

        return project;
    }

    public static Project openModel(File file, char[] pwd) throws Exception {
        boolean encrypted = false;
        if (file == null) {
            throw new IllegalArgumentException("Project file cannot be null");
        }
        File xmlFile = null;
        Project project;
        try {
            encrypted = RunPHM.runphm.isPasswordProtected(file);
            if (encrypted) {
                xmlFile = new File(file.getPath() + ".tmp");
                RunPHM.runphm.decrypt(file, xmlFile);
            } else {
                xmlFile = file;
            }

            Object obj = UserToolkit.decodeXMLDoc(xmlFile);
            if (obj instanceof ProjectLibrary) {
                project = (Project) ((ProjectLibrary) obj).getModels().get(0);
            } else {
                project = (Project) obj;
            }


            if (RunPHM.runphm.isPasswordProtected(file)) {
                if ((pwd != null) && !Arrays.equals(pwd, "".toCharArray())) {
                    if (!Arrays.equals(pwd, project.getWritePassword()) &&
                            !Arrays.equals(pwd, project.getReadPassword())) {
                        throw new Exception(
                                "Invalid project password");
                    }
                    if (!Arrays.equals(pwd, project.getReadPassword()) ||
                            Arrays.equals(project.getReadPassword(), project.getWritePassword())) {
                        throw new Exception(
                                "Invalid project password");

                    }
                } else {

                    if (project.getReadPassword() != null &&
                            !Arrays.equals(project.getReadPassword(), "".toCharArray())) {

                        throw new Exception(
                                "Invalid project password");

                    }
                }
            }
        } finally {
            if (encrypted && xmlFile != null) {
                xmlFile.delete();
            }
        }

        File tmpFile =
                UserToolkit.getCanonicalFile(project.getProjectSettings().getReportDirPath());
        if (!tmpFile.exists()) {
            tmpFile.mkdir();
        }

        tmpFile = UserToolkit.getCanonicalFile(project.getProjectSettings().getDataDirPath());
        if (!tmpFile.exists()) {
            tmpFile.mkdir();
        }
        updateProjectFileDir(project, file);

        //synchronize with folder data 
        File dataDir = new File(project.getProjectSettings().getDataDirPath());
        if (dataDir.exists()) {
            project.dataFolderChanged(dataDir);

        }
        File imgDir = new File(project.getProjectSettings().getImageDirPath());
        if (imgDir.exists()) {
            project.imageFolderChanged(imgDir);
        }

        project.setIdentifier(project.getLatestIdentifier());
        RunPHM.runphm.projectOpened(project);
        FileLockUtil.tryLock(file.getAbsolutePath());
        return project;
    }
}
