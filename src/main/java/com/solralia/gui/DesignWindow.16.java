package com.solralia.gui;
import com.solralia.core.DefaultTable;
import com.solralia.core.FileField;
import com.solralia.core.GUIToolkit;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.datastore.ProjectHistory;
import com.solralia.daccess.FilesDataSetsCreator;
import com.solralia.gui.utils.UserFileChooser;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Project;
import com.solralia.wizard.gui.WizardListener;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultFormatterFactory;

import norvavel.netica.Environ;
import norvavel.netica.Net;
import norvavel.netica.NeticaException;
import norvavel.netica.Streamer;
import org.w3c.dom.Node;

// Design Window for the PHM

public class DesignWindow extends EnvironmentWindow<Project> implements ProjectAccessingListener, EditorPanel.EditorPanelHandler {
    private JSplitPane  rightPane;               // right pane of the window
    private JTabbedPane processPane;
    private File        currFile;

    private static class LongKeyLongVal implements Comparable<LongKeyLongVal> {
        Long key, val;

        public LongKeyLongVal() {}

        public LongKeyLongVal(Long keyIn, Long valIn) {
            key = keyIn;
            val = valIn;
        }

        public void setKey( Long keyIn ) {
            key = keyIn;
        }

        public Long getKey() {
            return key;
        }

        public void setVal( Long valIn ) {
            val = valIn;
        }

        public Long getVal() {
            return val;
        }

        /**
         * Orders by key only; the value takes no part. A null key on either side throws
         * NullPointerException.
         */
        public int compareTo( LongKeyLongVal keyVal ) {
            Long key1 = this.getKey(), key2 = keyVal.getKey();
            return key1.compareTo(key2);
        }
    }

    private class ExportFaultDetectors extends JDialog {
        private FileField            faultDirField;
        private JFormattedTextField  faultNameField;
        private JButton              saveButton,
                                   cancelButton;
        private ActionHandler      actionHandler;
        private File                 startingFaultFileDir;

        ExportFaultDetectors() {
            super(DesignWindow.this);
            setVisible(false);
            setTitle("Export Fault Detectors");

            setModal(true);

            actionHandler = new ActionHandler();

            JPanel mainPanel = new JPanel(new GridBagLayout());
            UserGBConstraints mainGBC = new UserGBConstraints(mainPanel);
            mainPanel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
            add(mainPanel);

            JPanel filePanel = new JPanel(new GridBagLayout());
            UserGBConstraints fileGBC = new UserGBConstraints(filePanel);
            mainGBC.horizontalFilled().setWeight(1.0,0.0).xSpanRem().add(filePanel);

            fileGBC.horizontalFilled().setWeight(0.0,0.0).add(GUIToolkit.getPrefLabel("Export directory"));
            faultDirField  = new FileField(true, "Export Directory");
            // Starts from the current file's folder, or from the project's folder under the
            // project dir path when no file is set.
            startingFaultFileDir = currFile != null ? currFile.getParentFile() : new File(ApplicOptions.getProjectDirPath() + File.separator + getElement().getName());
            // The field shows one level above the start. For a current file /work/proj/model.x the
            // start is /work/proj and the field shows /work.
            File faultDir = startingFaultFileDir.getParentFile();
            faultDirField.setFile(faultDir);

            fileGBC.setWeight(0.0).add(Box.createHorizontalStrut(4)).setWeight(1.0,0.0).xSpanRem().add(faultDirField);

            fileGBC.add(Box.createVerticalStrut(4)).resetSpan();

            fileGBC.setWeight(0.0,0.0).add(GUIToolkit.getPrefLabel("File Name"));
            // Accepts up to 256 characters of any kind. Because invalid input is disallowed,
            // typing past that is refused.
            RegexFormatter mf = new RegexFormatter(".{0,256}");
            mf.setAllowsInvalid(false);
            faultNameField = new JFormattedTextField("File Name");
            faultNameField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(mf));
            faultNameField.setText("exportFaults"); 

            fileGBC.setWeight(0.0).add(Box.createVerticalStrut(4)).setWeight(1.0,0.0).xSpanRem().add(faultNameField);

            JPanel buttonPanel  = new JPanel(new GridBagLayout());
            UserGBConstraints buttonGBC = new UserGBConstraints(buttonPanel);
            mainGBC.xSpanRem().resetFill().resetWeight();
            mainGBC.add(Box.createVerticalStrut(4)).horizontalFilled().setWeight(1.0,0.0).add(buttonPanel);

            saveButton     = GUIToolkit.getPrefButton("Save", "Save faults to a file", actionHandler);
            cancelButton   = GUIToolkit.getPrefButton("Cancel", "Close dialog without saving", actionHandler);

            buttonGBC.noneFilled().setWeight(0.0);
            buttonGBC.add(saveButton).add(cancelButton);

            pack();
            // This fixed size replaces the size computed by pack.
            setSize(400,150);
            GUIToolkit.centerOnScreen(this);
            toFront();

            addWindowListener(actionHandler);

            faultNameField.selectAll();
            faultNameField.requestFocusInWindow();
        }

        public void exit() {
            setVisible(false);
        }

        public void save() {
            File faultDir = faultDirField.getFile();
            File tmpDir   = new File(ApplicOptions.getDefaultTmpDir());
            String s1 = "";
            String s2 = "";
            try {
              s1 = faultDir.getCanonicalPath();
              s2 = tmpDir.getCanonicalPath();
            } catch( IOException ex ) {
              ErrorDialog.showErrorDialog(DesignWindow.this, "Save Error", ex);
            }
            if( s1.equals(s2) ) {  // reserve tmp dir for application's use
               ErrorDialog.showErrorDialog(DesignWindow.this, "Invalid folder", "Cannot save in tmp folder, reserved for application's tmp files");
               return;
            }
            if( !faultDir.exists() ) {
               ErrorDialog.showErrorDialog(DesignWindow.this, "Save Error", "Directory doesn't exist");
               return;
            }
            String faultName = faultNameField.getText();
            // ".dne" is always appended, so "faults.dne" typed as the name becomes
            // "faults.dne.dne".
            File   selectedFile   = new File(faultDir, faultName + ".dne");
            if( selectedFile.exists() ) {
               int replace = JOptionPane.showConfirmDialog(DesignWindow.this, "Replace existing file?", "Replace File?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
               if( replace != JOptionPane.YES_OPTION ) {
                  return;
               }
            }
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                exportFaults(selectedFile.getAbsolutePath());
                // Hiding the modal dialog first releases the blocked setVisible call in
                // exportFaultDetectors. The success message then appears over the main window.
                exit();
                JOptionPane.showMessageDialog(DesignWindow.this, faultName + ".dne" + " saved successfully", "Save Successful", JOptionPane.INFORMATION_MESSAGE);            
            } catch( Throwable t ) {
                ErrorDialog.showErrorDialog(DesignWindow.this, "Error saving fault detector file", t);
            } finally {
                setCursor(Cursor.getDefaultCursor());
            }
        }
        
        class ActionHandler extends WindowAdapter implements ActionListener {
            /**
             * Closing the window only hides the dialog; it is not disposed.
             */
            public void windowClosing( WindowEvent evt ) {
                exit();
            }

            public void actionPerformed( ActionEvent e ) {
                Object source = e.getSource();
                if (source == saveButton)
                    save();
                else if (source == cancelButton)
                    exit();
            }
        }
    }

    public class OfflineDataSetCreator extends SwingWorker<OfflineDataSet,OfflineDataSet> {
        OfflineDataReader            reader = null;
        OfflineDataSetManager        dSetMngr = null;
        String                       readerType = "";
        boolean                      isFileReader = false;
        File[]                       selectedFiles = null;
        LinkedList<OfflineDataSet>   dSets = new LinkedList<OfflineDataSet>();
        JDialog                      waitDialog; // shown while the data sets are created

        public OfflineDataSetCreator() {
            // The wait cursor set here is reset in done.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            dSetMngr = getElement().getOfflineDataSetManager();
            readerType = createDataSet("Data Set", dSetMngr);
            reader = null;
            try {
                reader = OfflineDataSet.newInstance(readerType);
            } catch( Exception e ) {
                // A reader that cannot be created leaves reader null. In that case no dialog is
                // shown and doInBackground returns null at once.
                reader = null;
            }
            if (reader != null) {
                ArrayList<Class<?>> configTypes = reader.getConfigTypes();
                // A file chooser is shown only when the reader needs exactly one configuration
                // value, of type File.
                if (configTypes != null && configTypes.size() == 1 && configTypes.get(0).equals(File.class)) {
                    // CSV, SDF and TXT readers get a chooser filtered to their extension; other
                    // readers get an unfiltered one.
                    UserFileChooser usf = readerType.equalsIgnoreCase("CSV") || readerType.equalsIgnoreCase("SDF") || readerType.equalsIgnoreCase("TXT") ? 
                                          GUIToolkit.getPrefUserFileChooser("Select File", readerType, "Data Files (*." + readerType.toUpperCase() + ")") : 
                                          GUIToolkit.getPrefUserFileChooser("Select File");
                    usf.setMultiSelectionEnabled(true);
                    File dataDir = new File(DesignWindow.this.getElement().getProjectSettings().getDataDirPath());
                    // Falls back to the default data folder when the project's data folder does
                    // not exist.
                    if (!dataDir.exists())
                        dataDir = new File(ApplicOptions.getDefaultDataDir());
                    usf.setCurrentDirectory(dataDir);
                    usf.showOpenDialog(DesignWindow.this);
                    selectedFiles = usf.getSelectedFiles();
                    isFileReader = true;
                }
                waitDialog = new JDialog();
                waitDialog.setLayout(new FlowLayout());
                waitDialog.setUndecorated(true);
                JLabel label = new JLabel("Creating data set(s)...");
                label.setHorizontalTextPosition(JLabel.CENTER);
                waitDialog.add(label);
                waitDialog.setSize(150,50);
                waitDialog.setVisible(true);
                // The dialog is shown before it is made modal, so setVisible returns at once and
                // the constructor can finish and the worker can start. Swing applies a modality
                // change to a visible dialog only when it is shown again.
                waitDialog.setModal(true);
                GUIToolkit.centerOnComponent(waitDialog, DesignWindow.this);
                waitDialog.setAlwaysOnTop(true);
            }
        }

        @Override
        public void done() {
            if( isCancelled() ) return;
            try {
                OfflineDataSet dset;
                try {
                    dset = get();
                } catch( Exception ie ) {
                    return;
                }
                if( waitDialog != null ) {
                    waitDialog.setVisible(false);
                    waitDialog.dispose();
                }
                // A null result means either that there is no reader, so nothing is edited, or
                // that the file path ran and reader already holds the first loaded element.
                if( dset == null ) {
                    if( reader == null ) return;
                    edit(reader);
                } else {
                    edit(reader, dset);
                }
                projectChanged(getElement().getOfflineDataSetManager());
            } finally {
                setCursor(Cursor.getDefaultCursor());
                RunPHM.runphm.getUIThreadReg().unregister(this);
            }
        }

        @Override
        public void process(List<OfflineDataSet> publishedSets) {
            if (publishedSets != null) {
                for (final OfflineDataSet dSet: publishedSets) {
                    dSetMngr.addElement(dSet);
                    try {
                        RunPHM.runphm.projectChanged(dSet);
                    } catch( Throwable tt ) {
                        // A set whose change notification throws is taken out of the manager
                        // again, so the manager keeps only sets that were announced.
                        getElement().getOfflineDataSetManager().removeElement(dSet);
                    }
                }
            }
        }

        @Override
        public OfflineDataSet doInBackground() {
            // Paired with the unregister call in done.
            RunPHM.runphm.getUIThreadReg().register(this);
            if (reader == null)
                return null;

            if (isFileReader) {
                // No files chosen, including a cancelled chooser, clears reader so that done edits
                // nothing.
                if (selectedFiles == null || selectedFiles.length == 0) {
                    reader = null;
                    return null;
                }
                else {
                    FilesDataSetsCreator dSetsCreator = new FilesDataSetsCreator( selectedFiles );
                    String msg = dSetsCreator.createDataSets( readerType, getElement(), dSets );
                    // A non-empty message lists files that could not be used. It is shown through
                    // invokeLater because this code runs off the event thread.
                    if( msg.length() > 0 ) {
                        SwingUtilities.invokeLater(
                            new Runnable() {
                                public void run() {
                                    ErrorDialog.showErrorDialog(DesignWindow.this, "All files could not be used", msg);
                                }
                            }
                        );
                    }
                    if( dSets.size() > 0 ) {
                        for( OfflineDataSet dset : dSets )
                            publish(dset);
                        // reader becomes the first element of the first created set, which done
                        // then opens with edit(reader).
                        reader = (OfflineDataReader) dSets.getFirst().getElements().get(0);
                        // this dataset was already added to manager using
                        // batch version of publish method
                    } else {
                        reader = null;
                    }
                    // Returning null sends done to edit(reader) rather than edit(reader, dset).
                    return null;
                }
            } else {
                // A reader that is not file-based gets one empty set with a generated "DataSet"
                // name. It is published so process adds it, and returned so done edits it.
                OfflineDataSet dSet = new OfflineDataSet();
                dSet.setName(getElement().getOfflineDataSetManager().generateName("DataSet"));
                publish(dSet);
                return dSet;
            }
        }
    }

    // used to rollback the project
    private class ProjectRollbackDialog extends JDialog{
        private SimpleDateFormat tFormatter = null;
        private DefaultTable     histTable;
        private JButton          rollbackButton,
        clearHistoryButton,
        cancelButton;

        private ActionHandler    actionHandler;

        ProjectRollbackDialog() {
            super(DesignWindow.this);
            setVisible(false);
            setTitle("Project History Dialog");
            setModal(true);

            actionHandler = new ActionHandler();

            JPanel mainPanel = new JPanel(new GridBagLayout());
            UserGBConstraints mainGBC = new UserGBConstraints(mainPanel);
            mainPanel.setBorder(new EmptyBorder(GUIToolkit.PREF_INSETS));
            add(mainPanel);

            JScrollPane histScrollPane = GUIToolkit.getPrefScrollPane(histTable = buildHistTable());

            JPanel histPanel = new JPanel(new GridBagLayout());
            UserGBConstraints histGBC = new UserGBConstraints(histPanel);
            mainGBC.xSpanRem().add(histPanel);
            histGBC.add(histScrollPane);

            JPanel buttonPanel = new JPanel(new GridBagLayout());
            UserGBConstraints buttonGBC = new UserGBConstraints(buttonPanel);
            mainGBC.add(Box.createVerticalStrut(4)).horizontalFilled().setWeight(1.0,0.0).add(buttonPanel);

            buttonGBC.noneFilled().setWeight(0.0).add(rollbackButton = GUIToolkit.getPrefButton("Rollback", "Rollback to selected version of the project", actionHandler));
            buttonGBC.add(Box.createHorizontalStrut(4)).add(clearHistoryButton = GUIToolkit.getPrefButton("Clear History", "Clear project history for selected version of the project", actionHandler));
            buttonGBC.add(Box.createHorizontalStrut(4)).add(cancelButton = GUIToolkit.getPrefButton("Cancel", "Close project history dialog", actionHandler));

            pack();
            GUIToolkit.centerOnScreen(this);
            toFront();

            addWindowListener(actionHandler);

            initialize();
        }

        private void initialize() {
            tFormatter = null;
            // Months come first, fields are separated by colons, and the clock is twelve-hour with
            // an AM/PM marker and a time zone.
            tFormatter = new SimpleDateFormat("MM:dd:yyyy hh:mm:ss a z");
            // The table is cleared first, so a failed history read leaves it empty rather than
            // stale.
            histTable.clearData();
            HashMap<Long,Long>  histHashtable;
            try {
                ProjectHistory modelHist = getElement().getProjectHistory();
                histHashtable = modelHist.getProjectIdentifiersWithTime();
            } catch( Throwable t ) {
                histHashtable = null;
            }
            if( histHashtable != null ) {
                ArrayList<LongKeyLongVal> histVec = new ArrayList<LongKeyLongVal>();
                Iterator<Long> histKeys = histHashtable.keySet().iterator();
                while( histKeys.hasNext() ) {
                    Long id = histKeys.next();
                    Long tme = histHashtable.get(id);
                    // Key and value are swapped here. The time becomes the sort key and the
                    // version id the payload, so the list sorts by time.
                    histVec.add(new LongKeyLongVal(tme, id));
                }
                // Reverse order puts the newest version in row 0 and the oldest in the last row.
                // Both rollback and clearProjectHistory depend on this row layout.
                Collections.sort(histVec,Collections.reverseOrder());
                for( int i = 0; i < histVec.size(); i++ ) {
                    histTable.setValueAt(histVec.get(i).getVal(), i, 0);
                    // The time is formatted as milliseconds since the epoch.
                    histTable.setValueAt(tFormatter.format(histVec.get(i).getKey()), i, 1);
                }
            }
        }

        private DefaultTable buildHistTable() {
            DefaultTable table = GUIToolkit.getPrefTable(new String[] {"Version", "Date"}, new Class[] {Long.class, String.class}, new boolean[] {false, false}, new Dimension(200, 100), false);
            // Column reordering is off so that view column 0 always holds the version number read
            // by rollback and clearProjectHistory.
            table.getTableHeader().setReorderingAllowed(false);
            return table;
        }

        public void rollback() {
            if(histTable != null && histTable.isShowing() &&  histTable.getEditingRow() != -1 && histTable.getEditingColumn() != -1)
                histTable.getCellEditor().stopCellEditing();            
            int selRow = histTable.getSelectedRow();
            // Row 0 is the current version, so there is nothing to roll back to. A value of -1
            // means no row is selected.
            if( selRow <= 0 ) return;
            ProjectHistory modelHist = null;
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                long newIdentifier = ((Number)histTable.getValueAt(selRow, 0)).longValue();
                if( JOptionPane.showConfirmDialog(this, String.format("Project will be rolled back to version %d and later versions will be deleted. Do you want to continue?", newIdentifier), "Confirm project rollback", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION )
                    return;
                long oldIdentifier = getElement().getLatestIdentifier(); // identifier before the rollback
                modelHist = getElement().newProjectHistory();
                modelHist.rollback(newIdentifier);
                // Reloading is skipped when the chosen version is already the latest identifier.
                if( newIdentifier != oldIdentifier )
                    loadProjectByID(modelHist, newIdentifier);
                // Rebuilds the table so versions removed by the rollback disappear from it.
                initialize();
            } catch( Throwable t ) {
                ErrorDialog.showErrorDialog(this, "Rollback Error", new Exception("Error rolling back project", t));
            } finally {
                // Only a store that was opened is closed. A declined confirmation returns before
                // one exists, and the cursor is still reset.
                if( modelHist != null ) {
                    try {
                        modelHist.close();
                    } catch( Throwable t ) {
                        ErrorDialog.showErrorDialog(this, "Rollback Error", t);
                    }
                }
                setCursor(Cursor.getDefaultCursor());
            }
        }

        public void clearProjectHistory() {
            if(histTable != null && histTable.isShowing() &&  histTable.getEditingRow() != -1 && histTable.getEditingColumn() != -1)
                    histTable.getCellEditor().stopCellEditing();            
            int selRow = histTable.getSelectedRow();
            // With the newest-first order built in initialize, the last row is the oldest entry.
            if( selRow == -1 || 
                selRow == histTable.getModel().getRowCount() - 1 ) return;  // cannot delete history if 'Version 0' selected (selRow == 0 if table sorted in order of increasing version)
            ProjectHistory projHist = null;
            try {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                long newIdentifier = ((Number)histTable.getValueAt(selRow, 0)).longValue();
                if( JOptionPane.showConfirmDialog(this, String.format("All project versions prior to version %d will be deleted. Do you want to continue?", newIdentifier), "Confirm project history deletion", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION )
                    return;
                projHist = getElement().newProjectHistory();
                projHist.clearHistory(newIdentifier);
                initialize();
            } catch( Throwable t ) {
                ErrorDialog.showErrorDialog(this, "Error clearing project history",  t);
            } finally {
                if( projHist != null ) {
                    try {
                        projHist.close();
                    } catch( Throwable t ) {
                        ErrorDialog.showErrorDialog(this, "Error closing project history store after clearing project history", t);
                    }
                }
                setCursor(Cursor.getDefaultCursor());
            }
        }

        private void exit() {
            dispose();
        }

        // Action handler class responds to all user actions
        class ActionHandler extends WindowAdapter implements ActionListener {

            public void windowClosing( WindowEvent event ) {
                exit();
            }

            public void actionPerformed( ActionEvent e ) {
                Object source = e.getSource();
                if (source == rollbackButton)
                    rollback();
                else if( source == clearHistoryButton )
                    clearProjectHistory();
                else if (source == cancelButton)
                    exit();
            }
        }
    }

    private class TabMouseListener extends MouseAdapter {
        EditorPanel<?> editorPanel;

        public TabMouseListener(EditorPanel<?> editor) {
            editorPanel = editor;
        }

        @Override
        public void mouseClicked(MouseEvent mouseEvent) {
            // This dialog offers Yes, No and Cancel. OK_OPTION has the same value as YES_OPTION,
            // so only Yes closes the editor.
            if (JOptionPane.showConfirmDialog(DesignWindow.this, "Do you really want to close the " + editorPanel.getName() + " ?") == JOptionPane.OK_OPTION)
                editorPanel.closeEditor();
        }
    }

    private class WizardListenerImpl implements WizardListener {
        private JPanel procPanel;

        public WizardListenerImpl(JPanel panel){
            super();
            procPanel = panel;
        }

        public void wizardClosed() {
            // Whether the closed panel was selected must be read before remove changes the
            // selection.
            boolean currPanel = processPane.getSelectedComponent() == procPanel;
            processPane.remove(procPanel);
            // An empty tab pane is hidden. When a different tab was selected, the selection moves
            // to the first tab.
            if (processPane.getTabCount() == 0)
                processPane.setVisible(false);
            else if (!currPanel)
                processPane.setSelectedIndex(0);

            // Lets the split pane give the remaining tabs, or the other side, the freed space.
            rightPane.resetToPreferredSizes();
            RunPHM.runphm.getProcessPanelReg().unregister(procPanel);
        }
    }
    
    private class ProcessPaneContainerListener extends ContainerAdapter {
        /**
         * Each new tab resets the split to its preferred sizes so the tab gets room.
         */
        public void componentAdded(ContainerEvent e) { rightPane.resetToPreferredSizes(); }
    }
    
    public void exportFaultDetectors() {
        try {
            // Any exception here stops the export before the dialog opens, and its message is
            // shown.
            EditorPanel.elementChanged();
        } catch( Exception e ) {
            ErrorDialog.showErrorDialog(this, "Cannot export fault detectors", e.getMessage());
            return;
        }        
        ExportFaultDetectors dialog = new ExportFaultDetectors();
        dialog.setVisible(true);       
    }
    
    public void exportFaults(String file) throws norvavel.netica.NeticaException, IOException {
        Environ env = null;
        Net net = null;
        try {
            env = new Environ("YOUR_NETICA_LICENSE_KEY");
            net = new Net();
            ArrayList<FaultNode> fNodes = getElement().getDecisionExpertManager().getBNet().getFaultNodeManager().getElements();
            for(int i = 0; i < fNodes.size(); i++) {
                FaultNode cur = fNodes.get(i);
                String name = cur.getCleanedName();
                String title = cur.getName();
                ArrayList<String> stArray = cur.getStateNames();
                String states = "";
                // A fault node with no states gets no Netica node, so it is left out of the file.
                if(stArray.size() > 0) {
                    states = states + stArray.get(0);
                    // States are joined with ", ". For example, ["ok", "fail"] becomes "ok, fail".
                    for(int j = 1; j < stArray.size(); j++) {
                        states = states + ", " + stArray.get(j);
                    }
                    // The node name comes from the cleaned name, and the display name goes into
                    // the title.
                    norvavel.netica.Node n = new norvavel.netica.Node(name, states, net);
                    n.setTitle(title);
                }
            }
            net.write(new norvavel.netica.Streamer(file));
        } finally {
            // The net is released before the environment it was created in.
            net.finalize();
            env.finalize();
        }
        
    }
    
}
