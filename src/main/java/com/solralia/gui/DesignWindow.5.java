package com.solralia.gui;

import com.solralia.core.DataFilter;
import com.solralia.core.FaultDetector;
import com.solralia.core.Namable;
import com.solralia.core.Parentable;
import com.solralia.core.PredictiveModel;
import com.solralia.core.PrognosticModel;
import com.solralia.core.ProjectFileCreatable;
import com.solralia.core.ProjectProcessingHandler;
import com.solralia.core.Treeable;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataReader;
import com.solralia.gui.utils.CreatingNameDialog;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.gui.ComponentDisplay;
import com.solralia.project.gui.LabelDisplay;
import com.solralia.project.gui.MComponent;
import com.solralia.project.gui.MLabel;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.ComponentManager;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.DegradationSignalManager;
import com.solralia.project.model.LabelManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.project.utils.Manager;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.ElapsedTimeSignal;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class DesignWindow extends EnvironmentWindow<Project> implements ProjectAccessingListener, EditorPanel.EditorPanelHandler {
    private JTabbedPane rightTopPane;
    /**
     * When null, element file directories fall back to a folder under the configured project
     * directory.
     */
    private File currFile;

    private class TabMouseListener extends MouseAdapter {

        EditorPanel<?> editorPanel;

        public TabMouseListener(EditorPanel<?> editor) {
            editorPanel = editor;
        }

        @Override
        public void mouseClicked(MouseEvent mouseEvent) {
            // OK_OPTION has the same value as YES_OPTION, so only Yes closes the editor; No,
            // Cancel and closing the dialog keep it open.
            if (JOptionPane.showConfirmDialog(DesignWindow.this, "Do you really want to close the " + editorPanel.getName() + " ?") != JOptionPane.OK_OPTION)
                return;
            editorPanel.closeEditor();
        }
    }

    /**
     * Returns false only when the new name is already taken, which lets callers tell a clash from
     * a cancel. Every other outcome returns true, whether the element was renamed or left alone.
     */
    private <K extends ProjectProcessingHandler & Namable & Parentable & Treeable> boolean rename(K elmt, Manager<K> mngr, String title, Manager<?>... otherMngrs) {
        try {
            // Pending changes in an open editor are committed first. If that throws, the rename
            // stops here.
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot rename " + title, e.getMessage());
            return true;
        }
        // The element may already have been removed from the manager, in which case there is
        // nothing to rename.
        if (mngr.getElement(elmt.getName()) == null)
            return true;
        String newName = (String) JOptionPane.showInputDialog(this, "Enter new name for " + elmt.getName() + "?", "Renaming " + title, JOptionPane.QUESTION_MESSAGE, null, null, elmt.getName());
        if (newName == null)
            return true;
        newName = newName.trim();
        if (newName.equals("") || newName.equals(elmt.getName()))
            return true;
        // A change of letter case only skips the in-use check, so "Pump" can become "pump" even if
        // the manager matches names without regard to case.
        if (!newName.equalsIgnoreCase(elmt.getName())) {
            K newElmt;
            // The other managers are searched only when this one has no match, so newElmt stays
            // null whenever another manager holds the name.
            boolean used = (newElmt = mngr.getElement(newName)) != null;
            if (!used)
                for (Manager<?> otherMngr : otherMngrs)
                    if (used = otherMngr.getElement(newName) != null)
                        break;
            if (used) {
                // The manager's lookup returned this same element, so the new name is not taken by
                // anything else and nothing is changed.
                if (newElmt == elmt)
                    return true;
                ErrorDialog.showErrorDialog(this, title + " Renaming Error", newName + " is already used");
                return false;
            }
        }
        elmt.setName(newName);
        try {
            RunPHM.runphm.projectChanged(elmt);
        } catch (Throwable tt) {
            ErrorDialog.showErrorDialog(this, "Unable to update model", tt);
        }
        return true;
    }

    private <K extends ProjectProcessingHandler & Namable & Parentable & Treeable> void delete(K elmt, Manager<K> mngr, String title) {
        delete(elmt, mngr, title, true);
    }

    private <K extends ProjectProcessingHandler & Namable & Parentable & Treeable> void delete(K elmt, Manager<K> mngr, String title, boolean confirmDelete) {
        try {
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot delete " + title, e.getMessage());
            return;
        }
        if (mngr.getElement(elmt.getName()) == null)
            return;
        if (confirmDelete) {
            int option = JOptionPane.showConfirmDialog(this, "Delete " + elmt.getName() + "?", title + " Delete Confirmation", JOptionPane.OK_CANCEL_OPTION);
            // Only the Cancel choice stops the deletion; any other result goes ahead.
            if (option == JOptionPane.CANCEL_OPTION)
                return;
        }
        // The element has left the project, so listeners are told about the manager rather than
        // the element.
        mngr.removeElement(elmt);
        try {
            RunPHM.runphm.projectChanged(mngr);
        } catch (Throwable tt) {
            ErrorDialog.showErrorDialog(this, "Unable to update model", tt);
        }
    }

    public <K extends ProjectProcessingHandler & Namable & Parentable & Treeable> void delete(List<K> elmtList, Manager<K> mngr, String title) {
        delete(elmtList, mngr, title, true);
    }

    public void mask(PredictiveModel predModel, boolean enable) {
        try {
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot edit predictive model", e.getMessage());
            return;
        }
        PredictiveModelManager mngr = UserToolkit.getParent(PredictiveModelManager.class, predModel);
        if (mngr != null) {
            if (enable)
                mngr.enableFaultMasking(predModel);
            else
                mngr.disableFaultMasking(predModel);
        }
        try {
            RunPHM.runphm.projectChanged(mngr);
        } catch (Throwable tt) {
            ErrorDialog.showErrorDialog(this, "Unable to update project", tt);
        }
    }

    public <K extends ProjectProcessingHandler & Namable & Parentable & Treeable> void delete(List<K> elmtList, Manager<K> mngr, String title, boolean confirmDelete) {
        try {
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot delete " + title, e.getMessage());
            return;
        }
        if (confirmDelete) {
            int option = JOptionPane.showConfirmDialog(this, "Delete selected items?", title + " Delete Confirmation", JOptionPane.OK_CANCEL_OPTION);
            if (option == JOptionPane.CANCEL_OPTION)
                return;
        }
        // Elements no longer found in the manager by name are skipped, so stale entries in the
        // list do no harm.
        for (K elmt : elmtList)
            if (mngr.getElement(elmt.getName()) != null)
                mngr.removeElement(elmt);
        try {
            RunPHM.runphm.projectChanged(mngr);
        } catch (Throwable tt) {
            ErrorDialog.showErrorDialog(this, "Unable to update project", tt);
        }
    }

    public void updateProjectFileDir(Object elmt) throws Exception {
        updateProjectFileDir(elmt, getElement(), currFile);
    }

    public void updateProjectFileDir() throws Exception {
        updateProjectFileDir(getElement(), currFile);
    }

    public static void updateProjectFileDir(Object elmt, Project model, File modelFile) throws Exception {
        // Objects that are not ProjectFileCreatable, null included, are passed over without error.
        if (elmt instanceof ProjectFileCreatable) {
            ProjectFileCreatable modelFileCreatable = (ProjectFileCreatable) elmt;
            // Files live next to the project file. When no file is known, they go under the
            // options' project directory in a folder named after the project, for example "/p" and
            // "Alpha" give "/p/Alpha".
            File modelFileDir = modelFile != null ? modelFile.getParentFile() : new File(ApplicOptions.getProjectDirPath() + File.separator + model.getName());
            modelFileCreatable.setProjectFileDirectory(modelFileDir);
        }
    }

    /**
     * Walks every part of the project that may keep files of its own, so each one points at the
     * same directory.
     */
    public static void updateProjectFileDir(Project model, File modelFile) throws Exception {
        for (OfflineDataSet dSet : model.getOfflineDataSetManager().getElements())
            for (DataReader dReader : dSet.getElements())
                updateProjectFileDir(dReader, model, modelFile);
        for (OnlineDataSet dSet : model.getOnlineDataSetManager().getElements())
            for (DataReader dReader : dSet.getElements())
                if (dReader instanceof ProjectFileCreatable)
                    updateProjectFileDir(dReader, model, modelFile);
        for (CorrelationModel corrModel : model.getCorrModelManager().getElements()) {
            for (Phase phase : corrModel.getPhaseManager().getElements()) {
                updateProjectFileDir(phase.getTrainingDataReducer(), model, modelFile);
                for (DataFilter staticDFilter : phase.getStaticDataFilterManager().getElements())
                    updateProjectFileDir(staticDFilter, model, modelFile);
                for (PredictiveModel predModel : phase.getPredModelManager().getElements())
                    updateProjectFileDir(predModel, model, modelFile);
                for (FaultDetector faultDet : phase.getFaultDetManager().getElements())
                    updateProjectFileDir(faultDet, model, modelFile);
                for (DataFilter dynamicDFilter : phase.getDynamicDataFilterManager().getElements())
                    updateProjectFileDir(dynamicDFilter, model, modelFile);
                updateProjectFileDir(phase.getCalibrationDataStorage(), model, modelFile);
                updateProjectFileDir(phase.getFaultDetManager().getFaultEventStorage(), model, modelFile);
            }
            updateProjectFileDir(corrModel.getPhaseManager().getPhaseDet(), model, modelFile);
            updateProjectFileDir(corrModel.getPhaseManager().getPhaseEventStorage(), model, modelFile);
        }
        updateProjectFileDir(model.getProjectHistory(), model, modelFile);
        updateProjectFileDir(model.getDataStore(), model, modelFile);
    }

    public MLabel createLabel() {
        return createLabel(0, 0);
    }

    public MLabel createLabel(int x, int y) {
        LabelManager labelMngr = getElement().getLabelManager();
        String txt = (String) JOptionPane.showInputDialog(this, "Enter new label?", "Create Label", JOptionPane.QUESTION_MESSAGE, null, null, "Text");
        // A cancelled input yields null and creates nothing. Empty text is accepted.
        if (txt == null)
            return null;
        MLabel label = new MLabel();
        label.setName(labelMngr.generateName("Label"));
        LabelDisplay labelDisplay = new LabelDisplay();
        // The zero width and height come from the click point only; the label display is left to
        // size itself.
        labelDisplay.setLabelBounds(new Rectangle(x, y, 0, 0));
        labelDisplay.setText(txt);
        label.setLabelDisplay(labelDisplay, true);
        labelMngr.addElement(label);
        try {
            RunPHM.runphm.projectChanged(label);
        } catch (Throwable tt) {
            ErrorDialog.showErrorDialog(this, "Unable to update model", tt);
        }
        return label;
    }

    public void rename(MLabel label) {
        rename(label, getElement().getLabelManager(), "Label");
    }

    public void edit(MLabel label) {
        LabelDialog dialog = new LabelDialog(this, label);
        dialog.setVisible(true);
    }

    public void delete(MLabel label) {
        delete(label, getElement().getLabelManager(), "Label");
    }

    private String generateName(String prefix, Manager<?>... mngrs) {
        // With no managers there is nothing to check against, so null is returned.
        if (mngrs.length < 1)
            return null;
        String newName = prefix;
        int indx = 2;
        boolean used;
        // Tries prefix, then "prefix 2", "prefix 3" and so on until every manager accepts the name
        // unchanged. With "Component" and "Component 2" taken, the result is "Component 3".
        do {
            used = false;
            for (Manager<?> mngr : mngrs)
                if (!mngr.generateName(newName).equals(newName)) {
                    used = true;
                    newName = prefix + " " + indx;
                    indx++;
                    break;
                }
        } while (used);
        return newName;
    }

    private String createDataSet(String title, OfflineDataSetManager mngr) {
        try {
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot create new " + title, e.getMessage());
            return null;
        }
        Object[] readers = OfflineDataSet.getTypeNames().toArray();
        Object initialSel = readers.length > 0 ? readers[0] : null;
        String type = (String) JOptionPane.showInputDialog(this, "Please select a data reader", "Create " + title, JOptionPane.QUESTION_MESSAGE, null, readers, initialSel);

        if (type == null)
            return null;
        return type;
    }

    private String generateName(String prefix, String title, Manager<?>... mngrs) {
        try {
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot create new " + title, e.getMessage());
            return null;
        }
        String newName = generateName(prefix, mngrs);
        String entName = (String) JOptionPane.showInputDialog(this, "Enter new " + title.toLowerCase() + " name", "Create " + title, JOptionPane.QUESTION_MESSAGE, null, null, newName);
        if ((entName == null) || ((entName = entName.trim()).equals("")))
            return null;
        // The entered name is run through the same search; a different result means some manager
        // already holds it.
        if (!(newName = generateName(entName, mngrs)).equals(entName)) {
            ErrorDialog.showErrorDialog(this, title + " Creation Error", entName + " is already used.");
            return null;
        }
        return newName;
    }

    private ArrayList<String> generateName(ArrayList<String> prefixes, ArrayList<String> descs, String title, String descTitle, Manager<?>... mngrs) {
        try {
            EditorPanel.elementChanged();
        } catch (Exception e) {
            ErrorDialog.showErrorDialog(this, "Cannot create new " + title, e.getMessage());
            return null;
        }
        ArrayList<String> newNames = new ArrayList<String>();
        for (String prefix : prefixes)
            newNames.add(generateName(prefix, mngrs));
        CreatingNameDialog nameDialog = new CreatingNameDialog(this, newNames, descs, title, descTitle);
        ArrayList<String> entNames;
        for (;;) {
            nameDialog.setVisible(true);
            entNames = nameDialog.getAcceptedNames();
            // A null result or a changed count means the dialog was dismissed, and nothing is
            // created.
            if ((entNames == null) || (entNames.size() != newNames.size()))
                return null;
            for (int i = 0; i < entNames.size(); i++)
                entNames.set(i, entNames.get(i) != null ? entNames.get(i).trim() : "");
            boolean repeated = false;
            // Names must differ from one another before they are checked against the managers. Yes
            // shows the dialog again; No returns null.
            for (int i = 0; i < entNames.size(); i++) {
                for (int j = i + 1; j < entNames.size(); j++)
                    if (entNames.get(i).equals(entNames.get(j))) {
                        int option = JOptionPane.showConfirmDialog(this, entNames.get(i) + " is not unique.  Do you want to continue?", title + " Creation Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                        if (option != JOptionPane.YES_OPTION)
                            return null;
                        repeated = true;
                        break;
                    }
                if (repeated)
                    break;
            }
            if (repeated) {
                nameDialog.resetAcceptedNames();
                continue;
            }
            boolean used = false;
            // Any name already held by a manager leads to the same choice: Yes asks again, No
            // gives up.
            for (String entName : entNames)
                if (!generateName(entName, mngrs).equals(entName)) {
                    int option = JOptionPane.showConfirmDialog(this, entName + " is already used.  Do you want to continue?", title + " Creation Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                    if (option != JOptionPane.YES_OPTION)
                        return null;
                    used = true;
                    break;
                }
            if (!used)
                break;
            nameDialog.resetAcceptedNames();
        }
        newNames = entNames;
        return newNames;
    }

    public MComponent createComp() {
        return createComp(0, 0);
    }

    public MComponent createComp(int x, int y) {
        ComponentManager compMngr = getElement().getCompManager();
        String newName = generateName("Component", "Component", compMngr);
        if (newName == null)
            return null;
        // The component is not added to compMngr here; that manager is passed to the editor
        // through setNewCompManager.
        MComponent comp = new MComponent();
        comp.setName(newName);
        ComponentDisplay compDisplay = new ComponentDisplay();
        compDisplay.setImageBounds(new Rectangle(x, y, 0, 0));
        comp.setCompDisplay(compDisplay, true);
        File imageFile = ComponentEditorPanel.browseComponentImageFile(this);
        if (imageFile != null)
            try {
                compDisplay.setImageData(imageFile.toURI().toURL());
            } catch (MalformedURLException exp) {
            }
        edit(comp, compMngr);
        return comp;
    }

    public void rename(MComponent comp) {
        String origName = comp.getName();
        // Prognostic models are looked up by component name, so they have to be collected before
        // the rename or they could no longer be found.
        ArrayList<PrognosticModel> progModels = getElement().getProgModelManager().getPrognosticModels(origName);
        rename(comp, getElement().getCompManager(), "Component");
        // An unchanged name means the rename was cancelled, failed or refused, so the linked
        // models are left as they are.
        if (origName.equals(comp.getName()))
            return;
        for (PrognosticModel progModel : progModels) {
            progModel.setAssociatedComponent(comp.getName());
            try {
                RunPHM.runphm.projectChanged(progModel);
            } catch (Throwable tt) {
                ErrorDialog.showErrorDialog(this, "Unable to update model", tt);
            }
        }
    }

    public void edit(MComponent comp) {
        edit(comp, null);
    }

    public void edit(MComponent comp, ComponentManager mngr) {
        ArrayList<EditorPanel<?>> compEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(ComponentEditorPanel.class);

        // A single component editor is shared. The first registered one is reused, and it is
        // reloaded only when it shows a different component, so edits on the current one are kept.
        showSystemWindow();
        if (compEditorPanels.size() > 0) {
            ComponentEditorPanel compEditor = (ComponentEditorPanel) compEditorPanels.get(0);
            rightTopPane.setSelectedComponent(compEditor);
            if (comp != compEditor.getElement())
                try {
                    compEditor.setNewCompManager(mngr);
                    compEditor.setElement(comp);
                } catch (Exception e) {
                    ErrorDialog.showErrorDialog(this, "Unable to edit component", e);
                }
        } else {
            // No editor exists yet, so one is created, given a closable tab and registered so
            // later calls find and reuse it.
            ComponentEditorPanel compEditor;
            try {
                compEditor = new ComponentEditorPanel(this);
                compEditor.setNewCompManager(mngr);
                compEditor.setElement(comp);
            } catch (Throwable t) {
                ErrorDialog.showErrorDialog(this, "Unable to edit component", t);
                return;
            }
            compEditor.setName("Component Editor");
            rightTopPane.add(compEditor);
            int tabIndx = rightTopPane.indexOfComponent(compEditor);
            rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("Component Editor", RunPHM.runphm.COMPONENT_ICON, new TabMouseListener(compEditor)));
            RunPHM.runphm.getEditorPanelReg().register(compEditor);
            rightTopPane.setSelectedComponent(compEditor);
        }
    }

    public void delete(List<MComponent> comps) {
        // A component counts as in use if prognostic models name it, if it is the associated
        // component of the UCond, or if any decision node refers to it.
        boolean dependency = false;
        for (MComponent comp : comps)
            if (getElement().getProgModelManager().getPrognosticModels(comp.getName()).size() > 0) {
                dependency = true;
                break;
            }
        if (!dependency) {
            MComponent comp = getElement().getDecisionExpertManager().getUCond().getAssocComponent();
            if (comp != null)
                dependency = comps.contains(comp);
        }
        if (!dependency) {
            Iterator iterator = getElement().getDecisionExpertManager().getBNet().getDecisionNodeManager().getElements().iterator();
            while (iterator.hasNext()) {
                DecisionNode node = (DecisionNode) iterator.next();
                if (comps.contains(node.getAssocElement())) {
                    dependency = true;
                    break;
                }
            }
        }
        if (dependency)
            if (JOptionPane.showConfirmDialog(this, "Deleting selected components will delete the associated diagnostic and prognostic models. Do you want to continue?") != JOptionPane.OK_OPTION)
                return;
        // Once the dependency prompt has been shown, confirmDelete is false so the user is not
        // asked a second time.
        delete(comps, getElement().getCompManager(), "Components", !dependency);
    }

    public void delete(MComponent comp) {
        boolean dependency = false;
        if (getElement().getProgModelManager().getPrognosticModels(comp.getName()).size() > 0)
            dependency = true;
        if (!dependency)
            dependency = comp == getElement().getDecisionExpertManager().getUCond().getAssocComponent();
        if (!dependency) {
            Iterator iterator = getElement().getDecisionExpertManager().getBNet().getDecisionNodeManager().getElements().iterator();
            while (iterator.hasNext()) {
                DecisionNode node = (DecisionNode) iterator.next();
                if (comp == node.getAssocElement()) {
                    dependency = true;
                    break;
                }
            }
        }
        if (dependency)
            if (JOptionPane.showConfirmDialog(this, "Deleting this component will delete the associated diagnostic and prognostic models. Do you want to continue?") != JOptionPane.OK_OPTION)
                return;
        delete(comp, getElement().getCompManager(), "Component", !dependency);
        // The component is looked up again because the inner delete may have stopped early; linked
        // models are removed only if it is really gone.
        if (getElement().getCompManager().getElement(comp.getName()) == null) {
            boolean changed = false;
            // All models tied to the deleted name are removed first, then listeners get a single
            // projectChanged call for the manager.
            for (PrognosticModel progModel : getElement().getProgModelManager().getPrognosticModels(comp.getName())) {
                getElement().getProgModelManager().removeElement(progModel);
                changed = true;
            }

            if (changed)
                try {
                    RunPHM.runphm.projectChanged(getElement().getProgModelManager());
                } catch (Throwable tt) {
                    ErrorDialog.showErrorDialog(this, "Unable to update model", tt);
                }
        }
    }

    public void report(MComponent comp) {
    }

    public DegradationSignal createDegradationSignal(DegradationSignalManager degSigMngr, String typeName) {
        ArrayList<DegradationSignal> newSig = UpdateDegSig(null, typeName);
        // Only the first signal is used; an empty list gives null.
        if (newSig.size() > 0)
            return newSig.get(0);
        else
            return null;
    }

    public void rename(DegradationSignal degSig) {
        rename(degSig, (DegradationSignalManager) degSig.getParent(), "Degradation Signal");
    }

    public void edit(DegradationSignal degSig) {
        edit(degSig, null);
    }

    public void edit(DegradationSignal degSig, DegradationSignalManager mngr) {
        UpdateDegSig(degSig, degSig instanceof CompositeObservedSignal ? DegradationSignal.DEG_SIG_TYPE.OBSERVED.toString() :
                degSig instanceof CompositePredictedSignal ? DegradationSignal.DEG_SIG_TYPE.PREDICTED.toString() :
                        degSig instanceof CompositeResidualSignal ? DegradationSignal.DEG_SIG_TYPE.RESIDUAL.toString() :
                                degSig instanceof CompositeFaultDetector ? DegradationSignal.DEG_SIG_TYPE.FAULT.toString() :
                                        degSig instanceof ElapsedTimeSignal ? DegradationSignal.DEG_SIG_TYPE.ELAPSED_TIME.toString() : "");
    }
}
