package com.solralia.gui;

import com.solralia.core.PrognosticModel;
import com.solralia.core.UserToolkit;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.ProjectHistory;
import com.solralia.datastore.ProjectHistoryReader;
import com.solralia.model.AppException;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.wizard.util.Constants;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class DesignWindow extends EnvironmentWindow<Project>
        implements ProjectAccessingListener, EditorPanel.EditorPanelHandler {

    private static final Logger log = Logger.getLogger(DesignWindow.class.getName());
    private Constants.COLOR_THEME theme = Constants.COLOR_THEME.DEFAULT;
    /**
     * Long.MIN_VALUE marks that no backup has been taken yet. It is set only after a backup copy
     * succeeds, and restoreSpecificModelFromTmpFolder reads it to choose between deleting storages
     * and rolling back.
     */
    private transient long backupIdentifier = Long.MIN_VALUE;
    private JMenuItem saveMenuItem;
    private JMenuItem saveAsMenuItem;
    private JCheckBoxMenuItem displayerPaneMenuItem;
    private JMenuItem configStoreMenuItem;
    private JMenuItem projHistoryMenuItem;
    private JMenuItem corrTrainMenuItem;
    private JMenuItem progTrainMenuItem;
    private JMenuItem projectTrainMenuItem;
    private JMenuItem testMenuItem;
    private JMenuItem monitorMenuItem;
    private JMenuItem updateMenuItem;
    private JMenuItem statMenuItem;
    private JMenuItem corrMenuItem;
    private JMenuItem uaMenuItem;
    private JButton saveButton;
    private JButton trainButton;
    private JButton trainProgModelButton;
    private JButton testButton;
    private JButton monitorButton;
    private JSplitPane centerPane;
    private JSplitPane rightPane;
    private JTabbedPane rightTopPane;
    private File currFile;
    private boolean writePwdRequired;
    private boolean currFileLockedByAnotherProcess;

    /**
     * The order matters. When the file is unlocked, every item is enabled first, and the model
     * checks below then narrow that down. For a locked file, the final disable pass runs last so
     * it overrides anything the checks enabled.
     */
    private void updateMenuItems(Project model) {
        if (!currFileLockedByAnotherProcess) {
            enableMenuItemsForUnlockedProject();
        }

        if (model.getCorrModelManager().getElements().size() > 0) {
            enableDisableForNoCorrModels(true);
            if (RunPHM.isProgEnabled()) {
                if (model.getProgModelManager().getElements().size() > 0
                        && model.getProgModelManager().getProgTrainingDataSets().keySet().size() > 0) {
                    projectTrainMenuItem.setEnabled(true);
                } else {
                    projectTrainMenuItem.setEnabled(false);
                }

                if (model.getCorrModelManager().isCalibrated()) {
                    boolean trainRequired = false;
                    for (PrognosticModel pm : getElement().getProgModelManager().getElements()) {
                        // Prognostic training is offered only if at least one prognostic model has
                        // one or more calibration passes. It also needs offline data sets and
                        // prognostic models to exist.
                        if (pm.getNumCalibrationPasses() > 0) {
                            trainRequired = true;
                            break;
                        }
                    }
                    if (model.getOfflineDataSetManager().getElements().size() > 0
                            && model.getProgModelManager().getElements().size() > 0
                            && trainRequired) {
                        trainProgModelButton.setEnabled(true);
                        progTrainMenuItem.setEnabled(true);
                    } else {
                        trainProgModelButton.setEnabled(false);
                        progTrainMenuItem.setEnabled(false);
                    }
                } else {
                    trainProgModelButton.setEnabled(false);
                    progTrainMenuItem.setEnabled(false);
                }
            }

            if (model.isCalibrated()) {
                if (model.getOfflineDataSetManager().getElements().size() > 0) {
                    testButton.setEnabled(true);
                    testMenuItem.setEnabled(true);
                } else {
                    testButton.setEnabled(false);
                    testMenuItem.setEnabled(false);
                }

                if (model.getOnlineDataSetManager().getElements().size() > 0) {
                    monitorMenuItem.setEnabled(true);
                    monitorButton.setEnabled(true);
                } else {
                    monitorMenuItem.setEnabled(false);
                    monitorButton.setEnabled(false);
                }

                if (RunPHM.isDynCalibrationEnabled()) {
                    boolean dataAvail = false;
                    for (CorrelationModel cm : model.getCorrModelManager().getElements()) {
                        for (Phase p : cm.getPhaseManager().getEnabledPhases()) {
                            CalibrationDataStorage tds = p.newCalibrationDataStorage();
                            if (tds != null) {
                                try {
                                    // A phase counts as having data for dynamic calibration only
                                    // with at least two good points. A single point is not enough.
                                    if (tds.getNumGoodDataPts() > 1) {
                                        dataAvail = true;
                                        break;
                                    }
                                } catch (Exception ex) {
                                    log.log(Level.FINE, "Unable to query calibration data store for phase {0} for correlation model {1}. Error : {2}\n{3}",
                                            new Object[]{p.getName(), cm.getName(), UserToolkit.getDetailedErrorMessage(ex), UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE)});
                                }
                            }
                        }
                    }
                    updateMenuItem.setEnabled(dataAvail);
                }
                // This checks for offline data sets other than the static training sets. If there
                // are none, or there are no prediction models in enabled phases, the item stays
                // disabled.
                if (UserToolkit.differ(model.getOfflineDataSetManager().getElements(), model.getOfflineDataSetManager().getStaticTrainingDataSets()).isEmpty()) {
                    uaMenuItem.setEnabled(false);
                } else {
                    int numPredModels = 0;
                    for (CorrelationModel cm : model.getCorrModelManager().getElements()) {
                        for (Phase p : cm.getPhaseManager().getEnabledPhases()) {
                            numPredModels += p.getPredModelManager().getElements().size();
                        }
                    }
                    uaMenuItem.setEnabled(numPredModels > 0);
                }
            } else {
                testButton.setEnabled(false);
                monitorButton.setEnabled(false);
                testMenuItem.setEnabled(false);
                monitorMenuItem.setEnabled(false);
                updateMenuItem.setEnabled(false);
                uaMenuItem.setEnabled(false);
            }

            // Correlation training and the statistics and correlation views depend only on offline
            // data sets being defined, not on calibration.
            boolean dsetDefined = model.getOfflineDataSetManager().getElements().size() > 0;

            trainButton.setEnabled(dsetDefined);
            corrTrainMenuItem.setEnabled(dsetDefined);
            corrMenuItem.setEnabled(dsetDefined);
            statMenuItem.setEnabled(dsetDefined);
        } else {
            enableDisableForNoCorrModels(false);

        }
        if (currFileLockedByAnotherProcess) {
            disableMenuItemsForLockedProject();
        }
        // Plot template items are refreshed on every call, whether or not the file is locked.
        refreshPlotTemplateMenuItems();
    }

    private void disableMenuItemsForLockedProject() {
        trainButton.setEnabled(false);
        testButton.setEnabled(false);
        monitorButton.setEnabled(false);
        saveMenuItem.setEnabled(false);
        saveAsMenuItem.setEnabled(false);
        configStoreMenuItem.setEnabled(false);
        projHistoryMenuItem.setEnabled(false);
        corrTrainMenuItem.setEnabled(false);
        if (RunPHM.isProgEnabled()) {
            progTrainMenuItem.setEnabled(false);
            trainProgModelButton.setEnabled(false);
            projectTrainMenuItem.setEnabled(false);
        }
        testMenuItem.setEnabled(false);
        monitorMenuItem.setEnabled(false);
        updateMenuItem.setEnabled(false);
        statMenuItem.setEnabled(false);
        corrMenuItem.setEnabled(false);
        uaMenuItem.setEnabled(false);
        saveButton.setEnabled(false);
    }

    private void enableMenuItemsForUnlockedProject() {
        trainButton.setEnabled(true);
        testButton.setEnabled(true);
        monitorButton.setEnabled(true);
        saveMenuItem.setEnabled(true);
        saveAsMenuItem.setEnabled(true);
        configStoreMenuItem.setEnabled(true);
        projHistoryMenuItem.setEnabled(true);
        corrTrainMenuItem.setEnabled(true);
        if (RunPHM.isProgEnabled()) {
            trainProgModelButton.setEnabled(true);
            progTrainMenuItem.setEnabled(true);
            projectTrainMenuItem.setEnabled(true);
        }
        testMenuItem.setEnabled(true);
        monitorMenuItem.setEnabled(true);
        updateMenuItem.setEnabled(true);
        statMenuItem.setEnabled(true);
        corrMenuItem.setEnabled(true);
        uaMenuItem.setEnabled(true);
        saveButton.setEnabled(true);
    }

    /**
     * The work is handed to the event dispatch thread through reflection. setAccessible is
     * required because showSystemWindowEDT is private. If the pane is already shown, nothing is
     * scheduled.
     */
    private void showSystemWindow() {
        if (!displayerPaneMenuItem.isSelected()) {
            try {
                Method m = DesignWindow.class.getDeclaredMethod("showSystemWindowEDT");
                m.setAccessible(true);
                EDTExecThread.invokeOnEDT(this, m, new Object[0]);
            } catch (NoSuchMethodException e) {
                //never reached here
            }
        }
    }

    private void showSystemWindowEDT() {
        try {
            // The menu check state is set together with the pane's visibility so the two stay in
            // step.
            displayerPaneMenuItem.setSelected(true);
            rightPane.setVisible(true);
            centerPane.resetToPreferredSizes();
            validate();
        } catch (Exception ex) {
            log.severe(UserToolkit.getDetailedErrorMessage(ex));
        }
    }

    /**
     * Every entry in the tmp directory is removed, not just this project's backup. Directories are
     * emptied recursively before being deleted.
     */
    static void cleanupModelBackups() {
        File backupDir = new File(ApplicOptions.getDefaultTmpDir());
        if (backupDir.exists()) {
            for (File f : backupDir.listFiles()) {
                if (f.isDirectory()) {
                    UserToolkit.delDirectoryTree(f);
                }
                f.delete();
            }
        }
    }

    /**
     * Backup the current model file into the tmp folder
     *
     * @throws java.lang.Exception
     */
    void backupModelToTmpFolder() throws Exception {
        //if the model hasnt been assigned a name, it cannot be backed up
        if (currFile == null || getElement() == null || getElement().getName() == null) {
            throw new AppException(this, "Cannot backup new project");
        }
        if (currFile == null) {
            return;
        }
        // The backup directory is never created here. If it is absent, the backup fails.
        File backupDir = new File(ApplicOptions.getDefaultTmpDir());
        if (!backupDir.exists()) {
            throw new Exception("Unable to create scratch space for the project");
        }
        // The backup keeps the project's bare file name inside the shared tmp directory, and
        // restore looks it up by that same name. Two projects with the same file name share one
        // backup slot.
        File backFile = new File(backupDir, currFile.getName());
        try {
            if (!UserToolkit.copyFile(currFile.getPath(), backFile.getPath())) {
                throw new AppException(getElement(), "Unable to create project scratch space...");
            }
        } catch (IOException ioe) {
            throw new AppException(getElement(), "Unable to create project scratch space...", ioe);
        }

        // The identifier is recorded only after the file copy succeeded. A failed backup therefore
        // leaves the previous value, or the sentinel, in place.
        backupIdentifier = getElement().getIdentifier();
    }

    /**
     * Restore the current model file from the tmp folder.
     *
     * @throws java.lang.Exception
     */
    void restoreModelFromTmpFolder() throws Exception {
        //if the model hasnt been assigned a name, it cannot be restored
        if (currFile == null || getElement() == null || getElement().getName() == null) {
            throw new AppException(this, "Cannot restore new project");
        }
        restoreSpecificModelFromTmpFolder(currFile);
    }

    /**
     * Restore the given model file from the tmp folder and bring the data
     * store back to the revision that was current when the backup was made.
     *
     * @param modelFile
     * @throws java.lang.Exception
     */
    void restoreSpecificModelFromTmpFolder(File modelFile) throws Exception {
        File backupDir = new File(ApplicOptions.getDefaultTmpDir());
        File backupFile = new File(backupDir, modelFile.getName());
        // A directory with the backup's name does not count as a backup.
        if (!backupFile.exists() || backupFile.isDirectory()) {
            throw new Exception("Backup does not exisit");
        }

        try {
            if (!UserToolkit.copyFile(backupFile.getPath(), modelFile.getPath())) {
                throw new AppException(getElement(), "Unable to restore original project  ...");
            }
        } catch (IOException ioe) {
            throw new AppException(getElement(), "Unable to restore original project.", ioe);
        }

        // The data store is touched only when the project's identifier has moved since the backup.
        // When it has not, copying the file back is enough to restore the project.
        if (backupIdentifier != getElement().getIdentifier()) {
            // Long.MIN_VALUE means no backup identifier was recorded in this window, so every
            // storage is deleted instead of being rolled back to a revision.
            if (backupIdentifier == Long.MIN_VALUE) {
                try {
                    getElement().getDataStore().deleteStorages();
                } catch (DStoreException de) {
                    throw new AppException(this, "Unable to restore original project", de);
                }
            } else {
                try {
                    getElement().getDataStore().newProjectHistory().rollback(backupIdentifier);
                } catch (DStoreException de) {
                    // If the rollback fails, the in-memory identifier is moved to the latest one
                    // in the store, so the model matches what the store actually holds before the
                    // error goes up.
                    long id = getElement().getLatestIdentifier();
                    getElement().setIdentifier(id);
                    throw new AppException(this, "Unable to restore original project", de);
                }
            }
        }
    }

    /**
     * A project is read-only if its existing file cannot be written, or if a write password is
     * required. A file that does not exist yet is judged only by the password flag.
     */
    public boolean isReadOnlyElement() {
        if (currFile != null && currFile.exists()) {
            if (!currFile.canWrite()) {
                return true;
            }
        }
        return writePwdRequired;
    }

    public boolean isWritePwdRequired() {
        return writePwdRequired;
    }

    @Override
    public void closeEditorPanel(EditorPanel<?> editorPanel) {
        // The tab is removed and the panel is unregistered together, so the registry never holds a
        // panel that is no longer shown.
        rightTopPane.remove(editorPanel);
        RunPHM.runphm.getEditorPanelReg().unregister(editorPanel);
    }

    private JComponent getEditorTabTitleComponent(String title, Icon icon, TabMouseListener mouseListener) {
        JPanel tabComp = new JPanel();
        tabComp.setLayout(new GridBagLayout());
        tabComp.setBackground(theme.panelBackGround);
        tabComp.setForeground(theme.panelForeGround);
        JLabel tabLabel = new JLabel(title);
        tabLabel.setIcon(icon);

        tabLabel.setBackground(theme.panelBackGround);
        tabLabel.setForeground(theme.panelForeGround);
        // The label has weight 1, so it takes the spare width. The close button has weight 0, so
        // it keeps its own size at the east edge.
        GridBagConstraints gbc
                = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0);
        tabComp.add(tabLabel, gbc);
        JButton closeButton = new JButton(RunPHM.runphm.CLOSE_TAB_ICON);
        closeButton.setMargin(new Insets(0, 0, 0, 0));
        closeButton.setBorderPainted(false);
        closeButton.setToolTipText("Close");

        closeButton.setBackground(theme.panelBackGround);
        closeButton.setForeground(theme.panelForeGround);
        gbc
                = new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 0), 0, 0);
        tabComp.add(closeButton, gbc);
        closeButton.addMouseListener(mouseListener);
        return tabComp;
    }

    private class TabMouseListener extends MouseAdapter {

        EditorPanel<?> editorPanel;

        public TabMouseListener(EditorPanel<?> editor) {
            this.editorPanel = editor;
        }

        @Override
        public void mouseClicked(MouseEvent mouseEvent) {
            // Any answer other than Yes, including Cancel or closing the dialog, keeps the tab
            // open.
            if (JOptionPane.showConfirmDialog(DesignWindow.this, "Do you really want to close the " + editorPanel.getName() + " ?") != JOptionPane.YES_OPTION) {
                return;
            }
            editorPanel.closeEditor();
        }
    }

    /**
     * The model is closed before its file is overwritten with the historical revision. The
     * extracted temp file is deleted in the finally block, even if the copy or the reopen throws.
     */
    private void loadProjectByID(ProjectHistory projHist, long newIdentifier) throws Exception {
        File tmpFile = ProjectHistoryReader.readProjectFile(projHist, newIdentifier);
        closeModel();
        try {
            UserToolkit.copyFile(tmpFile.getCanonicalPath(), currFile.getCanonicalPath());
            openModel(currFile);
        } finally {
            tmpFile.delete();
        }
    }

    class ActionHandler extends WindowAdapter implements ActionListener {

        @Override
        public void windowClosing(WindowEvent event) {
            // The window is disposed only when exit() agrees to close.
            if (exit()) {
                DesignWindow.this.dispose();
            }
        }
    }
}
