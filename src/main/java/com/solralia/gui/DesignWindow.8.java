package com.solralia.gui;
import com.solralia.core.BoundParamDynamicDataFilter;
import com.solralia.core.BoundParamStaticDataFilter;
import com.solralia.core.DataReducer;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.ListSelectorDialog;
import com.solralia.gui.utils.UIConstants;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.StaticDataFilterManager;
import com.solralia.project.model.CalibrationDataReducer;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.Project;
import com.solralia.utils.ToStringComparator;
import com.solralia.wizard.util.Constants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Design workspace for a Project. The left split pane holds a properties pane that swaps one tag
 * panel at a time, and the right tabbed pane holds editors. There is at most one editor tab per
 * editor class, found through the editor panel registry.
 */
public class DesignWindow extends EnvironmentWindow<Project> implements ProjectAccessingListener, EditorPanel.EditorPanelHandler
{
    private JSplitPane leftPane;
    private JTabbedPane rightTopPane;

    private JPanel propertiesPane;
    private JComponent currPropertiesPane;
    private Dimension prefPropertiesPaneSize;
    /**
     * Holds one panel instance per panel class, created on first use and reused for every later
     * tag. Switching tags therefore only calls setElement on the same panel.
     */
    private HashMap<Class<?>, JComponent> propertyPanels = new HashMap<>();

    private Constants.COLOR_THEME theme = Constants.COLOR_THEME.DEFAULT;

    /**
     * Tab title listener. It closes the editor only when the user answers Yes; No, Cancel or
     * closing the dialog leaves the tab open.
     */
    private class TabMouseListener extends MouseAdapter
    {
        EditorPanel<?> editorPanel;

        public TabMouseListener(EditorPanel<?> editor)
        {
            editorPanel = editor;
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (JOptionPane.showConfirmDialog(DesignWindow.this, "Do you really want to close the " + editorPanel.getName() + " ?") != JOptionPane.YES_OPTION)
                return;

            editorPanel.closeEditor();
        }
    };

    /**
     * Shows the panel for the summary node type of the tag, reusing the cached panel of that
     * class. preparePropertyPane must run first, because it detaches the previous panel and clears
     * currPropertiesPane, which each case then sets again.
     */
    public void displayProperties(ObservedTag tag, ObservedTagManager.SUMMARY_NODES type)
    {
        preparePropertyPane();
        switch (type)
        {
            case STATIC_FILTERS:
                TagStaticFiltersPanel scmp = (TagStaticFiltersPanel) propertyPanels.get(TagStaticFiltersPanel.class);
                if (scmp == null)
                {
                    scmp = new TagStaticFiltersPanel(theme, this);
                    propertyPanels.put(TagStaticFiltersPanel.class, scmp);
                }
                scmp.setElement(tag);
                currPropertiesPane = scmp;
                break;
            case DYNAMIC_FILTERS:
                TagDynamicFiltersPanel dcmp = (TagDynamicFiltersPanel) propertyPanels.get(TagDynamicFiltersPanel.class);
                if (dcmp == null)
                {
                    dcmp = new TagDynamicFiltersPanel(theme, this);
                    propertyPanels.put(TagDynamicFiltersPanel.class, dcmp);
                }
                dcmp.setElement(tag);
                currPropertiesPane = dcmp;
                break;
            case FAULT_DETECTORS:
                TagFaultDetectorsPanel fdcmp = (TagFaultDetectorsPanel) propertyPanels.get(TagFaultDetectorsPanel.class);
                if (fdcmp == null)
                {
                    fdcmp = new TagFaultDetectorsPanel(theme, this);
                    propertyPanels.put(TagFaultDetectorsPanel.class, fdcmp);
                }
                fdcmp.setElement(tag);
                currPropertiesPane = fdcmp;
                break;
            case PREDICTIVE_MODELS:
                TagPredModelsPanel pmcmp = (TagPredModelsPanel) propertyPanels.get(TagPredModelsPanel.class);
                if (pmcmp == null)
                {
                    pmcmp = new TagPredModelsPanel(theme, this);
                    propertyPanels.put(TagPredModelsPanel.class, pmcmp);
                }
                pmcmp.setElement(tag);
                currPropertiesPane = pmcmp;
                break;
            case DEGRADATION_SIGNALS:
                TagDegSignalsPanel dscmp = (TagDegSignalsPanel) propertyPanels.get(TagDegSignalsPanel.class);
                if (dscmp == null)
                {
                    dscmp = new TagDegSignalsPanel(theme, this);
                    propertyPanels.put(TagDegSignalsPanel.class, dscmp);
                }
                dscmp.setElement(tag);
                currPropertiesPane = dscmp;
                break;
            default:
                hideProperties();
                break;
        }
        finalizePropertyPane();
    }

    private void preparePropertyPane()
    {
        // When the pane is hidden (first use or after hideProperties), the split divider is reset
        // so the pane gets room when it reappears.
        if (!propertiesPane.isVisible())
        {
            leftPane.resetToPreferredSizes();
        }
        propertiesPane.setVisible(true);

        if (currPropertiesPane != null)
        {
            // the property pane has already been set
            prefPropertiesPaneSize = propertiesPane.getSize();
            propertiesPane.remove(currPropertiesPane);
        }
        currPropertiesPane = null;
    }

    private void finalizePropertyPane()
    {
        // Single grid cell with weights 1 and BOTH fill, so the panel takes up the whole
        // properties pane.
        GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0);
        propertiesPane.add(currPropertiesPane, gc);
        // Null until a panel has been replaced once, so the first panel keeps its own preferred
        // size. Otherwise each dimension is the larger of the remembered size and the new panel's
        // minimum. For example, remembered 300x200 and minimum 250x260 give 300x260.
        if (prefPropertiesPaneSize != null)
        {
            Dimension minSize = currPropertiesPane.getMinimumSize();
            int h = Math.max(prefPropertiesPaneSize.height, minSize != null ? minSize.height : 0);
            int w = Math.max(prefPropertiesPaneSize.width, minSize != null ? minSize.width : 0);
            propertiesPane.setPreferredSize(new Dimension(w, h));
        }
        // Lets the divider follow the preferred size just set.
        leftPane.resetToPreferredSizes();

        validate();
    }

    /**
     * Clears the pane and marks it hidden, so the next preparePropertyPane resets the divider.
     * prefPropertiesPaneSize is kept, so the remembered size survives hiding.
     */
    public void hideProperties()
    {
        propertiesPane.removeAll();
        propertiesPane.setVisible(false);
        currPropertiesPane = null;
        leftPane.resetToPreferredSizes();
    }

    public void delete(CorrelationModel corrModel)
    {
        delete(corrModel, getElement().getCorrModelManager(), "Correlation Model");
    }

    /**
     * Creates a reducer of the given type, names it after its class and opens it in the
     * calibration reducer editor. Any failure is shown in an error dialog and null is returned.
     */
    public DataReducer createDataReducer(CalibrationDataReducer trainingDReducer, String typeName)
    {
        try
        {
            DataReducer dReducer = CalibrationDataReducer.newInstance(typeName);
            dReducer.setName(UserToolkit.getClassName(dReducer));
            edit(trainingDReducer, dReducer);
            return dReducer;
        }
        catch (Throwable t)
        {
            ErrorDialog.showErrorDialog(this, "Data Reducer Error", t);
            return null;
        }
    }

    public void edit(CalibrationDataReducer trainDReducer)
    {
        edit(trainDReducer, null);
    }

    /**
     * Only one calibration data reducer editor tab exists. If one is registered it is brought to
     * front and reloaded, otherwise a new tab is built and registered.
     */
    public void edit(CalibrationDataReducer trainDReducer, DataReducer newDataReducer)
    {
        ArrayList<EditorPanel<?>> trainDataReducerEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(TrainingDataReducerEditorPanel.class);
        // The system window is shown before any tab is selected.
        showSystemWindow();

        if (trainDataReducerEditorPanels.size() > 0)
        {
            TrainingDataReducerEditorPanel trainDataReducerEditor = (TrainingDataReducerEditorPanel) trainDataReducerEditorPanels.get(0);
            rightTopPane.setSelectedComponent(trainDataReducerEditor);
            // If the editor already holds this reducer, nothing is reloaded, so newDataReducer is
            // then not passed on.
            if (trainDReducer != trainDataReducerEditor.getElement())
            {
                try
                {
                    // The new reducer is handed to the editor before setElement, in both branches.
                    trainDataReducerEditor.setNewDataReducer(newDataReducer);
                    trainDataReducerEditor.setElement(trainDReducer);
                }
                catch (Exception e)
                {
                    ErrorDialog.showErrorDialog(this, "Unable to edit calibration data reducer", e);
                }
            }
        }
        else
        {
            TrainingDataReducerEditorPanel trainDataReducerEditor;
            // If building or loading the editor fails, the panel is neither added as a tab nor
            // registered.
            try
            {
                trainDataReducerEditor = new TrainingDataReducerEditorPanel(this);
                trainDataReducerEditor.setNewDataReducer(newDataReducer);
                trainDataReducerEditor.setElement(trainDReducer);
            }
            catch (Throwable t)
            {
                ErrorDialog.showErrorDialog(this, "Unable to edit calibration data reducer", t);
                return;
            }
            trainDataReducerEditor.setName("Calibration Data Reducer Editor");
            rightTopPane.add(trainDataReducerEditor);
            int tabIndx = rightTopPane.indexOfComponent(trainDataReducerEditor);
            rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("Calibration Data Reducer Editor",
                    RunPHM.runphm.DATA_REDUCER_ICON, new TabMouseListener(trainDataReducerEditor)));
            // Registration lets later calls find and reuse this tab instead of opening a second
            // one.
            RunPHM.runphm.getEditorPanelReg().register(trainDataReducerEditor);
            rightTopPane.setSelectedComponent(trainDataReducerEditor);
        }
    }

    /**
     * Creates one or more static filters of the given type and opens the first in the editor. It
     * returns the created filters, or null when the user cancels a dialog, no signal is left, or
     * an error occurs.
     */
    public ArrayList<? extends StaticDataFilter> createStaticDFilter(StaticDataFilterManager dFilterMngr, String typeName)
    {
        try
        {
            StaticDataFilter dFilter = StaticDataFilterManager.newInstance(typeName);
            ArrayList<Signal> usedSigs = new ArrayList<>();
            // Only enabled filters of exactly the same class count, not subclasses. Their input
            // signals are later excluded, so each signal gets at most one filter of this type.
            for (StaticDataFilter filter : dFilterMngr.getEnabledFilters())
                if (filter.getClass().equals(dFilter.getClass()))
                {
                    usedSigs.addAll(filter.getInputSignals());
                }

            String newName;
            String shortName = dFilter.getName();
            // static data filters that are bounded to an input parameter and have
            // only one input parameter can be created (one data filter per signal)
            if (dFilter instanceof BoundParamStaticDataFilter)
            {
                BoundParamStaticDataFilter boundDFilter = (BoundParamStaticDataFilter) dFilter;
                ArrayList<String> paramNames = boundDFilter.getInputParamNames();
                // if not exactly one input parameter then create only one instance
                if (paramNames.size() != 1)
                {
                    // Falls back to the type name when the filter has no name or only whitespace.
                    // A null from generateName means the user cancelled.
                    newName = generateName(shortName != null && !shortName.trim().equals("") ? shortName : typeName, "Static Data Filter",
                            dFilterMngr);
                    if (newName == null)
                        return null;
                    dFilter.setName(newName);
                    edit(dFilter, new ArrayList<>(), dFilterMngr);
                    ArrayList<StaticDataFilter> dFilters = new ArrayList<>();
                    dFilters.add(dFilter);
                    return dFilters;
                }
                else
                {
                    // get all the compatible signals for this filter
                    ArrayList<Object> selections = new ArrayList<>();
                    // Assumes the manager sits under a CorrelationModel. Only its observed signals
                    // are offered.
                    CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, dFilterMngr);
                    ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
                    for (ObservedSignal sig : obsSigMngr.getElements())
                    {
                        if (boundDFilter.isCompatibleInputType(sig.getTag().getDataType(), paramNames.get(0)) && !usedSigs.contains(sig))
                            selections.add(sig);
                    }
                    // sort the list
                    Collections.sort(selections, new ToStringComparator());
                    // inform the user if no signal is available as an input
                    if (selections.isEmpty())
                    {
                        JOptionPane.showMessageDialog(this,
                                "A static calibration filter of type '" + typeName + "' exists for all observed signals.", "Information",
                                JOptionPane.INFORMATION_MESSAGE);
                        return null;
                    }
                    // adding a new calibration filter will invalidate project calibration
                    if (getElement().isCalibrated()
                            && JOptionPane.showConfirmDialog(this,
                                    "Adding new static calibration filters will invalidate project calibration. Do you want to continue?") != JOptionPane.OK_OPTION)
                        return null;

                    // get signals selected by user
                    ListSelectorDialog dialog = new ListSelectorDialog(this, selections, "Signal Selector Dialog");
                    dialog.setVisible(true);
                    ArrayList<Object> selVals = dialog.getSelectedValues();
                    // Null means the selector dialog was cancelled.
                    if (selVals == null)
                        return null;

                    ArrayList<Signal> sigs = new ArrayList<>();
                    ArrayList<String> prefixes = new ArrayList<>();
                    ArrayList<String> descs = new ArrayList<>();
                    for (Object val : selVals)
                    {
                        // Entries that are not signals are skipped, so sigs, prefixes and descs
                        // stay index-aligned.
                        if (!((val instanceof Signal)))
                            continue;
                        Signal sig = (Signal) val;
                        sigs.add(sig);
                        // Prefix is the signal text, a space, then the short name, or the type
                        // name if it is empty, made unique by the manager. For example, signal
                        // Temp1 and short name Clip give Temp1 Clip.
                        prefixes.add(dFilterMngr.generateName(String.format("%s %s", sig.toString(),
                                UserToolkit.isNullOrEmpty(shortName) ? typeName : shortName)));
                        descs.add(sig.toString());
                    }
                    ArrayList<String> newNames = new ArrayList<>();
                    // One signal gets a single-name prompt; several get a list prompt with one
                    // description per signal. Either returns null on cancel.
                    if (prefixes.size() == 1)
                    {
                        newName = generateName(prefixes.get(0), "Static Data Filter", dFilterMngr);
                        if (newName == null)
                            return null;
                        newNames.add(newName);
                    }
                    else
                    {
                        newNames = generateName(prefixes, descs, "Static Data Filter", "Signal", dFilterMngr);
                        if (newNames == null)
                            return null;
                    }
                    // create filter instances
                    ArrayList<BoundParamStaticDataFilter> boundDFilters = new ArrayList<>();
                    // The first iteration reuses the instance created above; clearing boundDFilter
                    // at the end forces a fresh instance for each later signal. Three signals give
                    // the original plus two new filters, each bound to one signal.
                    for (int i = 0; i < sigs.size(); i++)
                    {
                        if (boundDFilter == null)
                        {
                            boundDFilter = (BoundParamStaticDataFilter) StaticDataFilterManager.newInstance(typeName);
                        }
                        boundDFilter.setName(newNames.get(i));
                        ArrayList<Signal> inSigs = new ArrayList<>();
                        inSigs.add(sigs.get(i));
                        boundDFilter.setInputSignals(inSigs);
                        boundDFilters.add(boundDFilter);
                        boundDFilter = null;
                    }
                    // edit the first boundDFilter
                    boundDFilter = boundDFilters.size() > 0 ? boundDFilters.get(0) : null;
                    ArrayList<BoundParamStaticDataFilter> otherBoundDFilters = new ArrayList<>(boundDFilters);
                    otherBoundDFilters.remove(boundDFilter);
                    edit(boundDFilter, otherBoundDFilters, dFilterMngr);

                    return boundDFilters;
                }
            }
            else
            {
                newName = generateName(shortName != null && !shortName.trim().equals("") ? shortName : typeName, "Static Data Filter",
                        dFilterMngr);
                if (newName == null)
                    return null;
                dFilter.setName(newName);
                edit(dFilter, new ArrayList<>(), dFilterMngr);
                ArrayList<StaticDataFilter> dFilters = new ArrayList<>();
                dFilters.add(dFilter);
                return dFilters;
            }
        }
        catch (Throwable t)
        {
            ErrorDialog.showErrorDialog(this, "Static Data Filter Creation Error", t);
            return null;
        }
    }

    /**
     * Dynamic counterpart of createStaticDFilter. Signals already used by filters of the same type
     * are not excluded, and there is no calibration prompt. The selector offers observed, then
     * predicted, then residual signals.
     */
    public ArrayList<? extends DynamicDataFilter> createDynamicDFilter(DynamicDataFilterManager dFilterMngr, String typeName)
    {
        try
        {
            DynamicDataFilter dFilter = DynamicDataFilterManager.newInstance(typeName);

            String newName;
            String shortName = dFilter.getName();
            // dynamic data filters that are bounded to an input parameter and have
            // only one input parameter can be created (one data filter per signal)
            if (dFilter instanceof BoundParamDynamicDataFilter)
            {
                BoundParamDynamicDataFilter boundDFilter = (BoundParamDynamicDataFilter) dFilter;
                ArrayList<String> paramNames = boundDFilter.getInputParamNames();
                // if not exactly one input parameter then create only one instance
                if (paramNames.size() != 1)
                {
                    newName = generateName(shortName != null && !shortName.trim().equals("") ? shortName : typeName, "Dynamic Data Filter",
                            dFilterMngr);
                    if (newName == null)
                        return null;
                    dFilter.setName(newName);
                    edit(dFilter, new ArrayList<>(), dFilterMngr);
                    ArrayList<DynamicDataFilter> dFilters = new ArrayList<>();
                    dFilters.add(dFilter);
                    return dFilters;
                }
                else
                {
                    ArrayList<Object> selections;

                    // get all the compatible signals for this filter
                    selections = new ArrayList<>();
                    // Assumes the manager has both a CorrelationModel and a Phase ancestor.
                    CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, dFilterMngr);
                    ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
                    ArrayList<Object> newSelections = new ArrayList<>();
                    for (ObservedSignal sig : obsSigMngr.getElements())
                    {
                        if (boundDFilter.isCompatibleInputType(sig.getTag().getDataType(), paramNames.get(0)))
                            newSelections.add(sig);
                    }
                    // Each group is sorted on its own by toString, so the group order is kept.
                    Collections.sort(newSelections, new Comparator<Object>()
                    {

                        @Override
                        public int compare(Object ds1, Object ds2)
                        {
                            return ds1.toString().compareTo(ds2.toString());
                        }
                    });
                    selections.addAll(newSelections);
                    Phase phase = UserToolkit.getParent(Phase.class, dFilterMngr);
                    PredictiveModelManager predModelMngr = phase.getPredModelManager();
                    newSelections.clear();
                    for (PredictedSignal sig : predModelMngr.getPredSignalManager().getElements())
                    {
                        if (boundDFilter.isCompatibleInputType(sig.getTag().getDataType(), paramNames.get(0)))
                            newSelections.add(sig);
                    }
                    // A red separator goes between the observed and predicted groups, only when
                    // both have entries.
                    if (selections.size() > 0 && newSelections.size() > 0)
                    {
                        JSeparator separator = new JSeparator();
                        separator.setForeground(Color.red);
                        selections.add(separator);
                    }
                    Collections.sort(newSelections, new Comparator<Object>()
                    {

                        @Override
                        public int compare(Object ds1, Object ds2)
                        {
                            return ds1.toString().compareTo(ds2.toString());
                        }
                    });
                    selections.addAll(newSelections);
                    newSelections.clear();
                    for (ResidualSignal sig : predModelMngr.getResSignalManager().getElements())
                    {
                        if (boundDFilter.isCompatibleInputType(sig.getTag().getDataType(), paramNames.get(0)))
                            newSelections.add(sig);
                    }
                    // An orange separator goes before the residual group when it has entries and
                    // any earlier group is non-empty, even if only the observed group is.
                    if (selections.size() > 0 && newSelections.size() > 0)
                    {
                        JSeparator separator = new JSeparator();
                        separator.setForeground(UIConstants.UserColor.ORANGE.color);
                        selections.add(separator);
                    }
                    Collections.sort(newSelections, new Comparator<Object>()
                    {

                        @Override
                        public int compare(Object ds1, Object ds2)
                        {
                            return ds1.toString().compareTo(ds2.toString());
                        }
                    });
                    selections.addAll(newSelections);
                    // get signals selected by user
                    ListSelectorDialog selectorDialog = new ListSelectorDialog(this, selections, "Signal Selector Dialog");
                    selectorDialog.setVisible(true);
                    ArrayList<Object> selVals = selectorDialog.getSelectedValues();
                    if (selVals == null)
                        return null;

                    ArrayList<Signal> sigs = new ArrayList<>();
                    ArrayList<String> prefixes = new ArrayList<>();
                    ArrayList<String> descs = new ArrayList<>();
                    for (Object val : selVals)
                    {
                        // Separators come back as non-signal entries and are skipped here.
                        if (!((val instanceof Signal)))
                            continue;
                        Signal sig = (Signal) val;
                        sigs.add(sig);
                        prefixes.add(dFilterMngr.generateName(String.format("%s %s", sig.toString(),
                                UserToolkit.isNullOrEmpty(shortName) ? typeName : shortName)));
                        descs.add(sig.toString());
                    }
                    ArrayList<String> newNames = new ArrayList<>();
                    if (prefixes.size() == 1)
                    {
                        newName = generateName(prefixes.get(0), "Dynamic Data Filter", dFilterMngr);
                        if (newName == null)
                            return null;
                        newNames.add(newName);
                    }
                    else
                    {
                        newNames = generateName(prefixes, descs, "Dynamic Data Filter", "Signal", dFilterMngr);
                        if (newNames == null)
                            return null;
                    }
                    // create filter instances
                    ArrayList<BoundParamDynamicDataFilter> boundDFilters = new ArrayList<>();
                    // Same instance reuse as in the static case: the first signal gets the
                    // original filter, later ones new instances.
                    for (int i = 0; i < sigs.size(); i++)
                    {
                        if (boundDFilter == null)
                        {
                            boundDFilter = (BoundParamDynamicDataFilter) DynamicDataFilterManager.newInstance(typeName);
                        }
                        boundDFilter.setName(newNames.get(i));
                        ArrayList<Signal> inSigs = new ArrayList<>();
                        inSigs.add(sigs.get(i));
                        boundDFilter.setInputSignals(inSigs);
                        boundDFilters.add(boundDFilter);
                        boundDFilter = null;
                    }
                    // edit the first boundDFilter
                    boundDFilter = boundDFilters.size() > 0 ? boundDFilters.get(0) : null;
                    ArrayList<BoundParamDynamicDataFilter> otherBoundDFilters = new ArrayList<>(boundDFilters);
                    otherBoundDFilters.remove(boundDFilter);
                    edit(boundDFilter, otherBoundDFilters, dFilterMngr);

                    return boundDFilters;
                }
            }
            else
            {
                newName = generateName(shortName != null && !shortName.trim().equals("") ? shortName : typeName, "Dynamic Data Filter",
                        dFilterMngr);
                if (newName == null)
                    return null;
                dFilter.setName(newName);
                edit(dFilter, new ArrayList<>(), dFilterMngr);
                ArrayList<DynamicDataFilter> dFilters = new ArrayList<>();
                dFilters.add(dFilter);
                return dFilters;
            }
        }
        catch (Throwable t)
        {
            ErrorDialog.showErrorDialog(this, "Dynamic Data Filter Creation Error", t);
            return null;
        }
    }

    /**
     * Renames within the filter's parent manager, which holds the names generated for it.
     */
    public void rename(StaticDataFilter dFilter)
    {
        rename(dFilter, UserToolkit.getParent(StaticDataFilterManager.class, dFilter), "Data Filter");
    }

    public void rename(DynamicDataFilter dFilter)
    {
        rename(dFilter, UserToolkit.getParent(DynamicDataFilterManager.class, dFilter), "Data Filter");
    }

    public <E extends StaticDataFilter> void edit(E dFilter)
    {
        edit(dFilter, null, null);
    }

    /**
     * Only one static filter editor tab exists; it is reused and reloaded, or else created and
     * registered. A null manager and null list come from the one-argument overload, which edits an
     * existing filter.
     */
    public <E extends StaticDataFilter> void edit(E dFilter, ArrayList<E> otherDFilters, StaticDataFilterManager dFilterMngr)
    {
        ArrayList<EditorPanel<?>> staticDataFilterEditorPanels = RunPHM.runphm.getEditorPanelReg()
                .getElements(StaticDataFilterEditorPanel.class);
        showSystemWindow();

        if (staticDataFilterEditorPanels.size() > 0)
        {
            StaticDataFilterEditorPanel staticDataFilterEditor = (StaticDataFilterEditorPanel) staticDataFilterEditorPanels.get(0);
            rightTopPane.setSelectedComponent(staticDataFilterEditor);
            // If the editor already shows this filter, its manager and companion filters are left
            // unchanged.
            if (dFilter != staticDataFilterEditor.getElement())
            {
                try
                {
                    staticDataFilterEditor.setNewFilterManager(dFilterMngr);
                    // The editor gets its own copy of the companion list, so later changes to the
                    // caller's list do not reach it.
                    staticDataFilterEditor.setNewOtherFilters(otherDFilters != null ? new ArrayList<>(otherDFilters) : null);
                    staticDataFilterEditor.setElement(dFilter);
                }
                catch (Exception e)
                {
                    ErrorDialog.showErrorDialog(this, "Unable to edit static data filter", e);
                }
            }
        }
        else
        {
            StaticDataFilterEditorPanel staticDataFilterEditor;
            try
            {
                staticDataFilterEditor = new StaticDataFilterEditorPanel(this);
                staticDataFilterEditor.setNewFilterManager(dFilterMngr);
                staticDataFilterEditor.setNewOtherFilters(otherDFilters != null ? new ArrayList<>(otherDFilters) : null);
                staticDataFilterEditor.setElement(dFilter);
            }
            catch (Throwable t)
            {
                ErrorDialog.showErrorDialog(this, "Unable to edit static data filter", t);
                return;
            }
            staticDataFilterEditor.setName("Static Data Filter Editor");
            rightTopPane.add(staticDataFilterEditor);
            int tabIndx = rightTopPane.indexOfComponent(staticDataFilterEditor);
            rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("Static Data Filter Editor",
                    RunPHM.runphm.STATIC_DATA_FILTER_ICON, new TabMouseListener(staticDataFilterEditor)));
            RunPHM.runphm.getEditorPanelReg().register(staticDataFilterEditor);
            rightTopPane.setSelectedComponent(staticDataFilterEditor);
        }
    }

    /**
     * Opens an existing dynamic filter with no manager and no companion filters.
     */
    public <E extends DynamicDataFilter> void edit(E dFilter)
    {
        edit(dFilter, null, null);
    }
}
