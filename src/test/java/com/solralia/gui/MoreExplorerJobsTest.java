/*
 * Exercises explorer jobs of the main window on elements built straight into the current project:
 * static filters and fault detectors on a phase from phaseWithSignal, online and offline data sets
 * read from CSV files in a JUnit temp folder, tag aliases reached through right-click popups, and
 * the configuration panel on small in-memory pluggables. Each test starts and ends with
 * leaveNewProject, so elements made by one test do not carry into the next. The GUI steps follow
 * one pattern: an action is queued with later, the dialogs it opens are found by title and
 * answered in order, an editor panel is fetched and applied with ExplorerJobsTest.ok, and waitFor
 * polls for the result. node and popup find and right-click explorer tree nodes by their text.
 */
package com.solralia.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.core.DataFilter;
import com.solralia.core.DefaultConfigPanel;
import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.Pluggable;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.gui.utils.ListSelectorDialog;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.Phase;
import com.solralia.model.StaticDataFilterManager;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Explorer jobs on static filters, fault detectors, online data sets and tag aliases. */
class MoreExplorerJobsTest extends ShellGui {

    /**
     * JUnit makes a fresh folder per test, so CSV files written here never meet another test's
     * files.
     */
    @TempDir
    Path dir;

    static final int OK = JOptionPane.OK_OPTION;

    /**
     * Each test starts and leaves a new project, with no editor left open (File > New, not saving;
     * errors of readers that other tests left behind are closed).
     */
    @org.junit.jupiter.api.BeforeEach
    @org.junit.jupiter.api.AfterEach
    void startNew() throws Exception {
        // Running before and after each test leaves every test with a fresh project and no editor
        // open, whatever the one before left behind.
        leaveNewProject();
    }

    /** A correlation model with one observed signal on a new tag; its phase. */
    static Phase phaseWithSignal(String tagName) throws Exception {
        ObservedTag t = new ObservedTag();
        t.setName(tagName);
        t.setDataType(Double.class);
        project().getObsTagManager().addElement(t);
        // The model is built with NOPHASES as it stands; the method returns the model's first
        // phase, so get(0) throws if no phase exists after projectChanged.
        CorrelationModel cm = new CorrelationModel("NOPHASES");
        cm.setName("CM " + tagName);
        project().getCorrModelManager().addElement(cm);
        // The signal is created for the new Double tag and must also be added to the manager
        // before projectChanged is called.
        ObservedSignal s = cm.getObsSignalManager().createObservedSignal(t);
        cm.getObsSignalManager().addElement(s);
        RunPHM.runphm.projectChanged(cm);
        return cm.getPhaseManager().getElements().get(0);
    }

    /** Picks the first signal in the signal selector dialog. */
    static void selectFirstSignal() throws Exception {
        Window w = window("Signal Selector Dialog");
        edt(() -> {
            // The selection and the OK click run in one EDT task, so index 0 is set before OK
            // reads it; the dialog is cast because all and button are called with the
            // ListSelectorDialog type.
            all((ListSelectorDialog) w, JList.class).get(0).setSelectedIndex(0);
            button((ListSelectorDialog) w, "OK").doClick();
        });
    }

    @Test
    void staticFiltersAreCreatedEditedAndDeleted() throws Exception {
        StaticDataFilterManager mngr = phaseWithSignal("SF").getStaticDataFilterManager();
        // The create call is queued, then its dialogs are answered in the order they appear: the
        // option prompt, the signal selector, then the name prompt whose answer is Range SF.
        later(() -> win.createStaticDFilter(mngr, "RANGE"));
        answer("Select an Option", null, OK); // the project counts as calibrated: nothing is left to calibrate
        selectFirstSignal();
        answer("Create Static Data Filter", "Range SF", OK);
        ExplorerJobsTest.ok(ExplorerJobsTest.editor(StaticDataFilterEditorPanel.class));
        // waitFor returns the filter once the manager has it; its first input must be the SF
        // signal chosen in the selector.
        DataFilter f = waitFor(() -> mngr.getElement("Range SF"));
        assertEquals("SF", f.getInputSignals().get(0).getTag().getName());

        later(() -> win.edit((com.solralia.core.StaticDataFilter) f));
        StaticDataFilterEditorPanel ed = ExplorerJobsTest.editor(StaticDataFilterEditorPanel.class);
        // assertSame checks that the editor holds the filter object itself, not a copy.
        assertSame(f, ed.getElement());
        ExplorerJobsTest.ok(ed);
        // The editor must have closed before the delete is queued.
        waitFor(() -> !ed.isShowing());

        later(() -> win.delete((com.solralia.core.StaticDataFilter) f));
        answer("Data Filter Delete Confirmation", null, OK);
        assertNull(mngr.getElement("Range SF"));
    }

    @Test
    void faultDetectorsAreCreatedEditedAndShowTheirProperties() throws Exception {
        // The threshold detector goes through the same sequence as the filter above, except that
        // no option prompt comes first.
        FaultDetectorManager mngr = phaseWithSignal("FD").getFaultDetManager();
        later(() -> win.createFaultDet(mngr, "THRESHOLD"));
        selectFirstSignal();
        answer("Create Fault Detector", "TH FD", OK);
        ExplorerJobsTest.ok(ExplorerJobsTest.editor(FaultDetectorEditorPanel.class));
        FaultDetector fd = waitFor(() -> mngr.getElement("TH FD"));

        later(() -> win.edit(fd));
        FaultDetectorEditorPanel ed = ExplorerJobsTest.editor(FaultDetectorEditorPanel.class);
        assertSame(fd, ed.getElement());
        ExplorerJobsTest.ok(ed);
        waitFor(() -> !ed.isShowing());

        edt(() -> win.displayProperties(fd));
        // Only a properties panel that is showing counts; its input list must start with the
        // detector's input signal name, and its states list must have as many entries as the
        // detector has state names.
        FaultDetectorPropertiesPanel props = waitFor(() -> all(win, FaultDetectorPropertiesPanel.class).stream()
                .filter(p -> p.isShowing()).findFirst().orElse(null));
        assertEquals(fd.getInputSignal().getName(), props.inputListModel.get(0));
        assertEquals(fd.getStateNames().size(), props.statesListModel.size());
    }

    @Test
    void newFaultDetectorIsKeptWhenAnotherDetectorOfItsPhaseIsRenamedMeanwhile() throws Exception {
        FaultDetectorManager mngr = phaseWithSignal("FR").getFaultDetManager();
        later(() -> win.createFaultDet(mngr, "THRESHOLD"));
        selectFirstSignal();
        answer("Create Fault Detector", "FD A", OK);
        FaultDetectorEditorPanel first = ExplorerJobsTest.editor(FaultDetectorEditorPanel.class);
        ExplorerJobsTest.ok(first);
        FaultDetector a = waitFor(() -> mngr.getElement("FD A"));
        waitFor(() -> !first.isShowing());

        later(() -> win.createFaultDet(mngr, "THRESHOLD"));
        selectFirstSignal();
        answer("Create Fault Detector", "FD B", OK);
        FaultDetectorEditorPanel ed = ExplorerJobsTest.editor(FaultDetectorEditorPanel.class);
        // A is renamed while B's editor is still open; that editor must stay showing, and applying
        // it afterwards must still add FD B.
        later(() -> win.rename(a));
        answer("Renaming Fault Detector", "FD A2", OK);
        assertTrue(ed.isShowing());
        ExplorerJobsTest.ok(ed);
        assertNotNull(waitFor(() -> mngr.getElement("FD B")));
    }

    @Test
    void onlineDataSetsReadACsvThroughTheCsvonReader() throws Exception {
        File csv = dir.resolve("live.csv").toFile();
        // The CSV holds a block of header lines, then the Time, P and F columns and three rows,
        // which give the two stream bindings checked below.
        Files.writeString(csv.toPath(), "pump\nTRUE\n2\n3\nTime,P,F\nGMT_SEC,psi,gpm\nt,pressure,flow\n"
                + "1700000000,1,2\n1700000001,2,4\n1700000002,3,6\n");
        later(win::createOnlineDataSet);
        answer("Create Data Set", "Live", OK);
        OnlineDataSet ds = waitFor(() -> project().getOnlineDataSetManager().getElement("Live"));

        later(() -> win.createOnlineDataReader(ds, "CSVON"));
        answer("Create Reader", "CSVON", OK);
        OnlineDataReaderEditorPanel ed = ExplorerJobsTest.editor(OnlineDataReaderEditorPanel.class);
        edt(() -> {
            DefaultConfigPanel cfg = all(ed, DefaultConfigPanel.class).get(0);
            // The CSV goes into row 0, column 1 of the FILE table before Configure is clicked,
            // which opens the stream selector.
            cfg.getConfigTables()[DefaultConfigPanel.ConfigTable.FILE.ordinal()].setValueAt(csv, 0, 1);
            button(ed, "Configure").doClick();
        });
        Window streams = window("Select data streams"); // all the file's streams, selected
        edt(button(streams, "Ok")::doClick);
        // The empty task runs on the EDT after the events queued by the Ok click, so they are
        // handled before the editor's OK is pressed.
        edt(() -> { });
        ExplorerJobsTest.ok(ed);
        OnlineDataReader r = waitFor(() -> ds.getElements().stream().findFirst().orElse(null));
        assertEquals(csv, r.getConfigs().get(0));
        // The lambda returns null until exactly two bindings exist, so waitFor keeps polling, and
        // the size is then checked as 2.
        assertEquals(2, waitFor(() -> ds.getStreamBindings(r).size() == 2 ? ds.getStreamBindings(r) : null).size());
        // The F tag created while binding must have the Double type.
        assertEquals(Double.class, project().getObsTagManager().getElement("F").getDataType());
    }

    /** File > New Data Set of a CSV file with stream X (1700000000..1700000002), bound to a new tag X and applied. */
    com.solralia.project.daccess.OfflineDataSet csvDataSetOfX(String fileName) throws Exception {
        File csv = dir.resolve(fileName).toFile();
        // Three rows with times 1700000000 to 1700000002 for stream X; the editor's OK binds X to
        // a new tag X.
        Files.writeString(csv.toPath(), "run\nTRUE\n1\n3\nTime,X\nGMT_SEC,m\nt,x\n1700000000,1\n1700000001,2\n1700000002,3\n");
        later(win::createOfflineDataSet);
        answer("Create Data Set", "CSV", OK);
        choose("Select File", csv);
        Window streams = window("Select data streams");
        edt(button(streams, "Ok")::doClick);
        OfflineDataReaderEditorPanel first = ExplorerJobsTest.editor(OfflineDataReaderEditorPanel.class);
        ExplorerJobsTest.ok(first);
        waitFor(() -> !first.isShowing());
        // Element 0 is the new set only because the project was fresh, with no offline data sets,
        // when the test began.
        return project().getOfflineDataSetManager().getElements().get(0);
    }

    @Test
    void applyingAReaderOfATrainingDataSetAsksBeforeInvalidatingTheCalibration() throws Exception {
        com.solralia.project.daccess.OfflineDataSet ds = csvDataSetOfX("train.csv");
        // Putting the set into the static training list makes the project count as calibrated, so
        // applying its reader has to ask first.
        project().getOfflineDataSetManager().getStaticTrainingDataSets().add(ds); // the project counts as calibrated

        later(() -> win.edit(ds.getElements().get(0)));
        OfflineDataReaderEditorPanel ed = ExplorerJobsTest.editor(OfflineDataReaderEditorPanel.class);
        ExplorerJobsTest.ok(ed);
        Window w = window("Select an Option");
        assertEquals("Change in this data set will invalidate the project calibration. Do you want to continue?",
                all(w, JOptionPane.class).get(0).getMessage());
        // Answering NO must leave the editor open and unapplied.
        answer("Select an Option", null, JOptionPane.NO_OPTION);
        assertTrue(ed.isShowing());

        // a start before the reader's own range (1700000000..1700000002) is refused
        com.solralia.core.DefaultTable times = waitFor(() -> all(ed, com.solralia.core.DefaultTable.class).stream()
                .filter(t -> "Name".equals(t.getColumnName(0)) && t.getRowCount() > 1 && t.getValueAt(0, 1) instanceof Long)
                .findFirst().orElse(null));
        // 1699999999 is one second before the reader's first time 1700000000, so applying must
        // fail with an error and the editor must stay open.
        edt(() -> times.setValueAt(1699999999L, 0, 1));
        ExplorerJobsTest.ok(ed);
        Window err = window("Applying Error");
        assertTrue(all(err, javax.swing.JLabel.class).stream()
                .anyMatch(l -> String.valueOf(l.getText()).contains("Start time must be on or after ")));
        edt(button(err, "OK")::doClick);
        assertTrue(ed.isShowing());
    }

    @Test
    void aReaderWithoutBindingsIsAutoBoundAndTheListenersAreToldOnTheEventThread() throws Exception {
        com.solralia.project.daccess.OfflineDataSet ds = csvDataSetOfX("bind.csv"); // stream X bound to a new tag X
        com.solralia.core.daccess.OfflineDataReader r = ds.getElements().get(0);
        // Clearing the bindings on the EDT leaves the reader with none, and opening its editor
        // must then bind X again.
        edt(() -> ds.setStreamBindings(new ArrayList<>(), r));

        List<Boolean> onEdt = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The listener is a local JPanel subclass that records, for each projectChanged, whether
        // it ran on the event dispatch thread; the list is copy-on-write because the EDT adds to
        // it while the test thread reads it.
        class Listener extends javax.swing.JPanel implements com.solralia.model.ProjectAccessingListener {
            public void projectOpened(com.solralia.project.model.Project p) { }
            public void projectClosed(com.solralia.project.model.Project p) { }
            public void projectChanged(Object source) { onEdt.add(java.awt.EventQueue.isDispatchThread()); }
        }
        Listener listener = new Listener();
        RunPHM.runphm.getProcessPanelReg().register(listener);
        try {
            later(() -> win.edit(r));
            OfflineDataReaderEditorPanel ed = ExplorerJobsTest.editor(OfflineDataReaderEditorPanel.class);
            // The Stream table's row 0 must hold the very X tag object of the project (checked
            // with ==), not just a tag with the same name.
            waitFor(() -> all(ed, com.solralia.core.DefaultTable.class).stream() // the editor shows X bound again
                    .anyMatch(t -> "Stream".equals(t.getColumnName(0)) && t.getRowCount() > 0
                            && t.getValueAt(0, 1) == project().getObsTagManager().getElement("X")));
            // At least one change must have been reported, and none of them off the event dispatch
            // thread.
            assertFalse(onEdt.isEmpty());
            assertFalse(onEdt.contains(false));
        } finally {
            // Unregistering in finally keeps the listener away from later tests, even when an
            // assertion fails.
            RunPHM.runphm.getProcessPanelReg().unregister(listener);
        }
    }

    /** A pluggable with configs c0, c1, ... of these types and values, which keeps the configs it is given. */
    static Pluggable pluggable(List<Class<?>> types, Object... values) {
        return new Pluggable() {
            // Configs start as a mutable copy of the values, and setConfigs replaces the
            // reference, so getConfigs returns exactly the list the panel handed over.
            ArrayList<Object> configs = new ArrayList<>(Arrays.asList(values));
            public String getDescription() { return "test"; }
            public ArrayList<String> getConfigNames() {
                ArrayList<String> names = new ArrayList<>();
                // One name per type: two types give c0 and c1.
                for (int i = 0; i < types.size(); i++)
                    names.add("c" + i);
                return names;
            }
            public ArrayList<Class<?>> getConfigTypes() { return new ArrayList<>(types); }
            public void setConfigs(ArrayList<Object> c) { configs = c; }
            public ArrayList<Object> getConfigs() { return configs; }
        };
    }

    @Test
    void configPanelSwitchedToAnotherElementSavesOnlyThatElementsConfigs() throws Exception {
        Pluggable a = pluggable(List.of(Double.class), 1.0), b = pluggable(List.of(Double.class), 2.0);
        DefaultConfigPanel cfg = new DefaultConfigPanel(a);
        cfg.setElement(b);
        // After the switch to b, the panel must still have exactly one child, and saving must
        // write b's own 2.0 into b's configs.
        assertEquals(1, cfg.getComponentCount());
        cfg.getConfiguredElement();
        assertEquals(List.of(2.0), b.getConfigs());
    }

    @Test
    void configPanelKeepsAConfigOfATypeItHasNoTableFor() throws Exception {
        // The primitive int type is listed with the boxed value 3; saving must put 3 back at index
        // 0, next to the Double 2.0.
        Pluggable p = pluggable(List.of(int.class, Double.class), 3, 2.0);
        new DefaultConfigPanel(p).getConfiguredElement();
        assertEquals(List.of(3, 2.0), p.getConfigs());
    }

    @Test
    void configPanelSavesWhatTheUserPicksInEachListRowAndTypesForACharacter() throws Exception {
        com.solralia.core.Selectable<Object> ab = new com.solralia.core.Selectable<>(), xy = new com.solralia.core.Selectable<>();
        ab.addChoice("a"); ab.addChoice("b"); xy.addChoice("x"); xy.addChoice("y");
        // Three configs of the Selectable class (ab, xy and a null) go to the List table, and the
        // Character q goes to the text table.
        Pluggable p = pluggable(List.of(ab.getClass(), ab.getClass(), ab.getClass(), Character.class), ab, xy, null, 'q');
        DefaultConfigPanel cfg = new DefaultConfigPanel(p);
        javax.swing.JTable list = cfg.getConfigTables()[DefaultConfigPanel.ConfigTable.LIST.ordinal()];
        javax.swing.JTable txt = cfg.getConfigTables()[DefaultConfigPanel.ConfigTable.TXT.ordinal()];
        // Row 0 of the List table is ab, so its combo box offers a and b, and b is picked.
        list.editCellAt(0, 1); // the first List row offers its own choices
        ((javax.swing.JComboBox<?>) list.getEditorComponent()).setSelectedItem("b");
        txt.editCellAt(0, 1);
        ((javax.swing.JTextField) txt.getEditorComponent()).setText("z");
        // stopCellEditing commits z to the table; without it, the text would stay in the editor
        // and q would be saved.
        txt.getCellEditor().stopCellEditing();
        cfg.getConfiguredElement(); // the null List config in row 2 is saved too
        assertEquals("b", ab.getSelection());
        // ab keeps its new selection b, xy and the null keep their places, and q is replaced by z.
        assertEquals(Arrays.asList(ab, xy, null, 'z'), p.getConfigs());
    }

    /** The explorer's path through the nodes of these texts below the project, or null while there is none. */
    static TreePath node(String... texts) {
        // The array carries the path out of the EDT lambda; it stays null when a text is not
        // found.
        TreePath[] found = new TreePath[1];
        try {
            edt(() -> {
                TreePath p = new TreePath(all(win.getExplorerPane(), JTree.class).get(0).getModel().getRoot());
                for (String text : texts) {
                    TreeNode n = (TreeNode) p.getLastPathComponent(), c = null;
                    // The loop has no break, so when two children share a text, the last one wins.
                    for (int i = 0; i < n.getChildCount(); i++)
                        if (text.equals(n.getChildAt(i).toString()))
                            c = n.getChildAt(i);
                    // Returning from the lambda at a missing text leaves found[0] null, which
                    // waitFor takes as not there yet.
                    if (c == null)
                        return;
                    p = p.pathByAddingChild(c);
                }
                found[0] = p;
            });
        } catch (Exception e) {
            // Exceptions from edt become test failures, so node has no throws clause and can be
            // called inside waitFor and other lambdas.
            fail(e);
        }
        return found[0];
    }

    /** Right-clicks the explorer node at these texts and clicks the item of the popup it shows. */
    static void popup(String item, String... texts) throws Exception {
        // The path is polled for, because the node may appear only after earlier queued work has
        // run.
        TreePath p = waitFor(() -> node(texts));
        JTree tree = all(win.getExplorerPane(), JTree.class).get(0);
        edt(() -> {
            tree.scrollPathToVisible(p);
            java.awt.Rectangle r = tree.getPathBounds(p);
            // A synthetic right-button press with popupTrigger set to true lands one pixel inside
            // the node's bounds, which makes the tree show its popup.
            tree.dispatchEvent(new java.awt.event.MouseEvent(tree, java.awt.event.MouseEvent.MOUSE_PRESSED, 0,
                    java.awt.event.InputEvent.BUTTON3_DOWN_MASK, r.x + 1, r.y + 1, 1, true, java.awt.event.MouseEvent.BUTTON3));
        });
        // The shown popup is taken as the first element of the menu selection path right after the
        // press has been handled on the EDT.
        JPopupMenu m = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        later(() -> {
            // The selection path is cleared before the item is clicked, and both steps are queued
            // with later because the item may open a modal dialog.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            item(m, item).doClick();
        });
    }

    @Test
    void importedTagsShowAliasesThatAreCreatedRenamedDeletedAndSaved() throws Exception {
        File csv = dir.resolve("tags.csv").toFile();
        // One column per tag, T1 and T2; T1's second-row value A1 must show up as an alias under
        // T1.
        Files.writeString(csv.toPath(), "T1,T2\nA1,B2\nflow,pressure\nDouble,Double\nm3/h,bar\nNUMBER,NUMBER\n");
        popup("Import tags", "Observed Tags");
        Window w = window("Select file to import tags");
        edt(() -> all(w, com.solralia.core.FileField.class).get(0).setFile(csv));
        // Setting the option pane's value to OK closes the import dialog as if OK had been
        // clicked.
        edt(() -> all(w, JOptionPane.class).get(0).setValue("OK"));
        java.util.function.Function<String, String[]> alias = a -> new String[] { "Observed Tags", "T1", "Aliases", a };
        String[] aliases = { "Observed Tags", "T1", "Aliases" };
        waitFor(() -> node(alias.apply("A1")));
        assertNotNull(node("Observed Tags", "T1", "Degradation Signals"));

        popup("New Alias", aliases);
        answer("Create Alias", "A1", OK);
        Window err = window("Alias Creation Error");
        // A1 already exists from the import, so creating it again must give an error whose text
        // ends with the repeated name.
        assertTrue(all(err, javax.swing.JTextArea.class).get(0).getText().endsWith(": A1 is already used."));
        edt(button(err, "OK")::doClick);
        popup("New Alias", aliases);
        answer("Create Alias", "A2", OK);
        popup("Rename", alias.apply("A2"));
        answer("Renaming Alias", "A3", OK);
        popup("Delete", alias.apply("A1"));
        answer("Alias Delete Confirmation", null, OK);
        // After A2 is renamed to A3 and A1 is deleted, the test waits until A1 is gone and A3 is
        // present.
        waitFor(() -> node(alias.apply("A1")) == null && node(alias.apply("A3")) != null);
        TreePath t1 = node("Observed Tags", "T1");
        edt(() -> all(win.getExplorerPane(), JTree.class).get(0).setSelectionPath(t1));
        // Selecting T1 shows its properties panel, whose alias list must start with A3.
        assertEquals("A3", waitFor(() -> all(win, ObservedTagPropertiesPanel.class).stream().filter(p -> p.isShowing())
                .findFirst().orElse(null)).aliasesListModel.get(0));

        File f = MainWindowJobsTest.saveAs("Aliased", "", "");
        com.solralia.project.model.Project saved = project();
        later(menu("File", "Open...")::doClick);
        choose("Open File", f);
        // The identity check makes sure the open has replaced the saved project object before the
        // alias node is looked for.
        waitFor(() -> project() != saved && node(alias.apply("A3")) != null);
        // After reopening, T1 must have exactly the one alias A3.
        assertEquals("[A3]", project().getObsTagManager().getElement("T1").getAliasManager().getElements().toString());
    }

    @Test
    void calibrationReducerPortionFieldJudgesItsOwnTypedText() throws Exception {
        Phase phase = phaseWithSignal("T1");
        later(() -> win.edit(phase.getTrainingDataReducer()));
        TrainingDataReducerEditorPanel ed = ExplorerJobsTest.editor(TrainingDataReducerEditorPanel.class);
        edt(() -> {
            // The field is found by its tooltip, and its text is set directly with no focus
            // change, so isEditValid must judge the typed text on its own.
            javax.swing.JFormattedTextField old = all(ed, javax.swing.JFormattedTextField.class).stream()
                    .filter(f -> "Portion of old calibration data".equals(f.getToolTipText())).findFirst().get();
            old.setText("x"); // typed after the editor loaded its values, no focus change between
            assertFalse(old.isEditValid());
            // 0 must count as valid, as in the note beside it.
            old.setText("0"); // a zero portion, which apply() allows while the other portion is not 0
            assertTrue(old.isEditValid());
        });
    }

    @Test
    void prognosticModelEditorListsTheStoredCalibrationDataSets() throws Exception {
        com.solralia.project.daccess.OfflineDataSet run = new com.solralia.project.daccess.OfflineDataSet();
        run.setName("Run1");
        project().getOfflineDataSetManager().addElement(run);
        com.solralia.core.PrognosticModel pace = com.solralia.project.model.PrognosticModelManager.newInstance("PACE");
        pace.setName("PACE");
        project().getProgModelManager().addElement(pace);
        // Run1 is stored as a calibration data set of the PACE model, with null as the third
        // argument, and the editor's Data Set table must list it as its only row.
        project().getProgModelManager().addPrognosticCalibrationDataSet(pace, run, null);

        later(() -> win.edit(pace));
        PrognosticModelEditor ed = ExplorerJobsTest.editor(PrognosticModelEditor.class);
        javax.swing.JTable runs = all(ed, javax.swing.JTable.class).stream()
                .filter(t -> "Data Set".equals(t.getColumnName(0))).findFirst().get();
        assertEquals(1, runs.getRowCount());
        assertEquals("Run1", runs.getValueAt(0, 0));
    }
}
