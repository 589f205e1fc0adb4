/*
 * Exercises the create, rename, edit and delete jobs of the design window through the dialogs each
 * one opens, using inherited helpers. Each window job is started with later; most of its prompts
 * are answered by title, and the test then polls with waitFor until the project managers show the
 * result. Editors are found through the run-time editor panel registry and confirmed with their OK
 * button. Tag, model and node tests add the elements they need straight into the project, and
 * their temporary files live in a per-test directory.
 */
package com.solralia.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.solralia.core.FileField;
import com.solralia.model.RunPHM;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.gui.MComponent;
import com.solralia.project.gui.MLabel;
import com.solralia.project.model.CorrelationModel;
import com.solralia.core.ObservedTag;
import com.solralia.core.PredictiveModel;
import com.solralia.project.model.PredictiveModelManager;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Creating, editing, renaming and deleting the project's elements from the explorer and the design tab. */
class ExplorerJobsTest extends ShellGui {

    @TempDir
    Path dir;

    /**
     * The answer given to every create, rename and delete prompt here.
     */
    static final int OK = JOptionPane.OK_OPTION;

    /** Leaves no editor open and no data set on the temporary files of these tests for the classes after. */
    @org.junit.jupiter.api.AfterAll
    static void startNew() throws Exception {
        leaveNewProject();
    }

    /** The open editor of the given kind. */
    static <E extends EditorPanel<?>> E editor(Class<E> type) throws Exception {
        // Polls the registry for the first editor of the given type that is showing, so an editor
        // that is registered but hidden is skipped.
        return type.cast(waitFor(() -> RunPHM.runphm.getEditorPanelReg().getElements(type).stream()
                .filter(e -> e.isShowing()).findFirst().orElse(null)));
    }

    static void ok(Container editor) {
        // OK is queued with later rather than clicked here, so the test thread does not wait on
        // whatever the click's handler does.
        later(button(editor, "OK")::doClick);
    }

    @Test
    void componentsAreCreatedRenamedEditedAndDeleted() throws Exception {
        later(win::createComp);
        answer("Create Component", "Pump", OK);
        Window chooser = window("Select Image");
        // The image chooser is cancelled so the flow continues to the component editor.
        edt(() -> all(chooser, JFileChooser.class).get(0).cancelSelection());
        ok(editor(ComponentEditorPanel.class));
        MComponent pump = waitFor(() -> project().getCompManager().getElement("Pump"));

        // Rename acts on the same object, so pump is read directly after the prompt instead of
        // being looked up by name.
        later(() -> win.rename(pump));
        answer("Renaming Component", "Motor", OK);
        assertEquals("Motor", pump.getName());

        later(() -> win.edit(pump));
        ok(editor(ComponentEditorPanel.class));

        later(() -> win.delete(pump));
        answer("Component Delete Confirmation", null, OK);
        // The component was deleted under its new name, so the manager no longer finds Motor.
        assertNull(project().getCompManager().getElement("Motor"));
    }

    @Test
    void tagsAreImportedFromCsvAndGetAliases() throws Exception {
        File csv = dir.resolve("tags.csv").toFile();
        // Each column describes one tag: the first row gives T1 and T2, the second row their
        // aliases, and the fourth row the data type, which is read back as Double.class.
        Files.writeString(csv.toPath(), "T1,T2\nA1,B2\nflow,pressure\nDouble,Double\nm3/h,bar\nNUMBER,NUMBER\n");
        later(win::importTags);
        Window w = window("Select file to import tags");
        edt(() -> all(w, FileField.class).get(0).setFile(csv));
        // The import dialog is confirmed by setting its option pane's value to the "OK" option.
        edt(() -> all(w, JOptionPane.class).get(0).setValue("OK"));
        ObservedTag t1 = waitFor(() -> project().getObsTagManager().getElement("T1"));
        assertNotNull(project().getObsTagManager().getElement("T2"));
        assertNotNull(t1.getAliasManager().getElement("A1"));
        assertEquals(Double.class, t1.getDataType());

        later(() -> win.rename(t1));
        answer("Renaming Observed Tag", "Flow", OK);
        assertEquals("Flow", t1.getName());
    }

    @Test
    void tagsWithoutAliasOrEncodingAreImported() throws Exception {
        File csv = dir.resolve("blanks.csv").toFile();
        // Only T3 has an alias and a value in the last row; the blank cells for T4 and T5 must
        // neither stop their import nor create empty aliases.
        Files.writeString(csv.toPath(), "T3,T4,T5\nA3,,\nflow,pressure,level\nDouble,Double,Double\nm3/h,bar,m\nNUMBER,,\n");
        later(win::importTags);
        Window w = window("Select file to import tags");
        edt(() -> all(w, FileField.class).get(0).setFile(csv));
        edt(() -> all(w, JOptionPane.class).get(0).setValue("OK"));
        ObservedTag t5 = waitFor(() -> project().getObsTagManager().getElement("T5"));
        // T5's blank alias cell gives no alias at all.
        assertTrue(t5.getAliasManager().getElements().isEmpty());
        assertNotNull(project().getObsTagManager().getElement("T3").getAliasManager().getElement("A3"));
    }

    @Test
    void offlineDataSetsAreMadeOnePerCsvFile() throws Exception {
        File csv = dir.resolve("run1.csv").toFile();
        Files.writeString(csv.toPath(), "Time,X\n1,1.0\n2,2.0\n3,3.0\n");
        later(win::createOfflineDataSet);
        // The create prompt is answered with the reader type, CSV, rather than with a name.
        answer("Create Data Set", "CSV", OK);
        choose("Select File", csv);
        OfflineDataSet ds = waitFor(() -> project().getOfflineDataSetManager().getElements().stream().findFirst().orElse(null));
        // Selecting one CSV file gives one element in the data set, and that element's class
        // simple name starts with CSV.
        assertEquals(1, ds.getElements().size());
        assertTrue(ds.getElements().get(0).getClass().getSimpleName().startsWith("CSV"));
    }

    @Test
    void correlationAndPredictiveModelsAreCreatedInTheirEditors() throws Exception {
        // S1 is added directly with a Double data type so that the correlation editor's tag list
        // has an entry to move into the model.
        ObservedTag s1 = new ObservedTag();
        s1.setName("S1");
        s1.setDataType(Double.class);
        project().getObsTagManager().addElement(s1);
        later(() -> win.createCorrModel("NOPHASES"));
        answer("Create Correlation Model", "CM1", OK);
        CorrelationModelEditorPanel cmEditor = editor(CorrelationModelEditorPanel.class);
        edt(() -> {
            // The first list in the editor holds the tags on offer; S1 is picked by its string
            // form and moved across with >>.
            javax.swing.JList<?> tags = all(cmEditor, javax.swing.JList.class).get(0);
            for (int i = 0; i < tags.getModel().getSize(); i++)
                if (String.valueOf(tags.getModel().getElementAt(i)).equals("S1"))
                    tags.setSelectedIndex(i);
            button(cmEditor, ">>").doClick();
        });
        ok(cmEditor);
        CorrelationModel cm = waitFor(() -> project().getCorrModelManager().getElement("CM1"));

        // The manager for the predictive model comes from the new model's first phase.
        PredictiveModelManager mngr = cm.getPhaseManager().getElements().get(0).getPredModelManager();
        later(() -> win.createPredModel(mngr, "EWMA"));
        answer("Create Predictive Model", "PM1", OK);
        PredictiveModelEditorPanel pmEditor = editor(PredictiveModelEditorPanel.class);
        edt(() -> {
            // The first entry of the editor's first list is moved in, whichever tag it is.
            all(pmEditor, javax.swing.JList.class).get(0).setSelectedIndex(0);
            button(pmEditor, ">>").doClick();
        });
        ok(pmEditor);
        PredictiveModel pm = waitFor(() -> mngr.getElement("PM1"));
        later(() -> win.delete(pm));
        answer("Predictive Model Delete Confirmation", null, OK);
        assertNull(mngr.getElement("PM1"));
    }

    @Test
    void closingTheDeleteConfirmationKeepsTheElement() throws Exception {
        ObservedTag kept = new ObservedTag();
        kept.setName("Kept");
        kept.setDataType(Double.class);
        project().getObsTagManager().addElement(kept);
        later(() -> win.delete(kept));
        Window w = window("Observed Tag Delete Confirmation");
        // A WINDOW_CLOSING event closes the confirmation without choosing any option.
        edt(() -> w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        waitFor(() -> !w.isShowing());
        // Flushes the EDT so the delete call has finished handling the closed dialog before the
        // tag is looked up.
        edt(() -> { });
        assertNotNull(project().getObsTagManager().getElement("Kept"));
    }

    @Test
    void decisionNodeThresholdAndPriorsAreEditedInPercent() throws Exception {
        MComponent valve = new MComponent();
        valve.setName("Valve");
        // The component gets a display before it is added; createCompDNode below is passed its
        // name, Valve.
        valve.setCompDisplay(new com.solralia.project.gui.ComponentDisplay(), true);
        project().getCompManager().addElement(valve);
        later(() -> win.createCompDNode(project().getDecisionExpertManager().getBNet().getDecisionNodeManager(), "Valve"));
        answer("Create Decision Node", "DN1", OK);
        DecisionNodeEditorPanel ed = editor(DecisionNodeEditorPanel.class);
        edt(() -> {
            JFormattedTextField threshold = all(ed, JFormattedTextField.class).get(0);
            // The threshold is typed as a percentage: 25 is stored as 0.25, as asserted below.
            threshold.setText("25");
            try {
                threshold.commitEdit();
            } catch (Exception e) {
                fail(e);
            }
            // The priors table is the one with two columns whose second header starts with Prior.
            JTable priors = all(ed, JTable.class).stream().filter(t -> t.getColumnCount() == 2
                    && t.getColumnName(1).startsWith("Prior")).findFirst().get();
            assertTrue(priors.editCellAt(0, 1));
            ((JFormattedTextField) priors.getEditorComponent()).setText("40");
            assertTrue(priors.getCellEditor().stopCellEditing());
            assertEquals(0.4f, (Float) priors.getValueAt(0, 1), 1e-6);
            // The second prior is set directly as a fraction, bypassing the percent editor, so the
            // two priors total 1.0 (0.4 + 0.6).
            priors.setValueAt(0.6f, 1, 1);
        });
        ok(ed);
        edt(() -> { }); // lets OK apply the edits before the node is read
        // The new node is found by its associated element, the valve, rather than by name.
        DecisionNode node = waitFor(() -> project().getDecisionExpertManager().getBNet().getDecisionNodeManager()
                .getElements().stream().filter(n -> n.getAssocElement() == valve).findFirst().orElse(null));
        assertEquals(0.25f, node.getThreshold(), 1e-6);
        assertEquals(0.4f, node.getPriorProbs()[0], 1e-6);
    }

    @Test
    void designLabelsAreCreatedEditedAndDeleted() throws Exception {
        // The label is created with the arguments 10, 10, and its text comes from the prompt
        // answer, Hello.
        later(() -> win.createLabel(10, 10));
        answer("Create Label", "Hello", OK);
        MLabel label = waitFor(() -> project().getLabelManager().getElements().stream().findFirst().orElse(null));
        assertEquals("Hello", label.getLabelDisplay().getText());

        later(() -> win.edit(label));
        // Editing a label opens a LabelDialog, which is found by class rather than by title.
        Window d = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof LabelDialog && w.isShowing())
                    return w;
            return null;
        });
        ok(d);

        later(() -> win.delete(label));
        answer("Label Delete Confirmation", null, OK);
        assertTrue(project().getLabelManager().getElements().isEmpty());
    }
}
