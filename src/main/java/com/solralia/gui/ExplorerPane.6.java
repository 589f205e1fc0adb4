package com.solralia.gui;

import com.solralia.core.Alias;
import com.solralia.core.DataFilter;
import com.solralia.core.DataReducer;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.FaultDetector;
import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.PredictiveModel;
import com.solralia.core.PrognosticModel;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.RULFaultDetectorManager;
import com.solralia.model.StaticDataFilterManager;
import com.solralia.model.UCond;
import com.solralia.project.bnet.BNet;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.daccess.ExcludedDataPoints;
import com.solralia.project.daccess.ExcludedDataWindow;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.CalibrationDataReducer;
import com.solralia.project.model.ComponentManager;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.DegradationSignalManager;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.OnlineDataSetManager;
import com.solralia.project.model.PhaseManager;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.AliasManager;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.NamableComparator;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * User Interface Component Responsible for providing a view of the current
 * design hierarchy along with its settings.
 */
public class ExplorerPane extends JScrollPane {

    // Number of component signals above which a single menu item replaces the sub-menu.
    private static int MAX_MENUITEM_COUNT = 30;

    // Comparator on element names.
    private static final NamableComparator nameCompare = new NamableComparator();

    // Popup menus.
    private JPopupMenu treePopupMenu;
    private JPopupMenu compMngrPopupMenu;
    private JPopupMenu compPopupMenu;
    private JPopupMenu offlineDSetMngrPopupMenu;
    private JPopupMenu offlineDSetPopupMenu;
    private JPopupMenu offlineDReaderPopupMenu;
    private JPopupMenu excludedDataPointsPopupMenu;
    private JPopupMenu excludedDataWindowPopupMenu;
    private JPopupMenu onlineDSetMngrPopupMenu;
    private JPopupMenu onlineDSetPopupMenu;
    private JPopupMenu onlineDReaderPopupMenu;
    private JPopupMenu obsTagPopupMenu;
    private JPopupMenu obsTagMngrPopupMenu;
    private JPopupMenu aliasMngrPopupMenu;
    private JPopupMenu aliasPopupMenu;
    private JPopupMenu corrModelMngrPopupMenu;
    private JPopupMenu corrModelPopupMenu;
    private JPopupMenu trainDReducerPopupMenu;
    private JPopupMenu reducerPopupMenu;
    private JPopupMenu staticDFilterMngrPopupMenu;
    private JPopupMenu staticDFilterPopupMenu;
    private JPopupMenu predModelMngrPopupMenu;
    private JPopupMenu predModelPopupMenu;
    private JPopupMenu faultDetMngrPopupMenu;
    private JPopupMenu faultDetPopupMenu;
    private JPopupMenu dynamicDFilterMngrPopupMenu;
    private JPopupMenu dynamicDFilterPopupMenu;
    private JPopupMenu dNodeMngrPopupMenu;
    private JPopupMenu dNodePopupMenu;
    private JPopupMenu fNodePopupMenu;
    private JPopupMenu bNetPopupMenu;
    private JPopupMenu uCondPopupMenu;
    // For prognosis:
    private JPopupMenu progModelPopupMenu;
 
    
    private JPopupMenu degSigPopupMenu;
    private JPopupMenu degSigMngrPopupMenu;
    
    private JPopupMenu progModelMngrPopupMenu;
    /**
     * Popup for the RUL fault detector manager. It shares its expand and collapse items with
     * faultDetMngrPopupMenu.
     */
    private JPopupMenu RULFaultDetMngrPopupMenu;

    // Sub-menus used by popup menus.
    private JMenu createOfflineDReaderMenu;
    private JMenu createOnlineDReaderMenu;
    private JMenu createCorrModelMenu;
    private JMenu createDReducerMenu;
    private JMenu createStaticDFilterMenu;
    private JMenu createPredModelMenu;
    private JMenu createFaultDetMenu;
    private JMenu createDynamicDFilterMenu;
    private JMenu createDNodeMenu;
    /**
     * Lists components and observed signals for a decision node. Above the item limit it is
     * replaced by a single edit item.
     */
    private JMenu createDNodeCompMenu;
    private JMenu createUCondMenu;
    private JMenu createDegSigMenu;
    // For prognosis:
    private JMenu createProgModelCompMenu;
    /**
     * Filled in both the component and the prognostic model manager branches, and rebuilt each
     * time.
     */
    private JMenu createProgModelMenu;
    private JMenu createRULFaultDetMenu;

    // Top-level Popup Menu MenuItems
    private JMenuItem expandTreeMenuItem;
    private JMenuItem collapseTreeMenuItem;

    // Component Manager Popup Menu MenuItems
    private JMenuItem expandCompMngrMenuItem;
    private JMenuItem collapseCompMngrMenuItem;
    private JMenuItem listCompMngrMenuItem;
    private JMenuItem createCompMenuItem; // single menu item

    // Component Popup Menu MenuItems
    private JMenuItem expandCompMenuItem;
    private JMenuItem collapseCompMenuItem;
    private JMenuItem renameCompMenuItem;
    private JMenuItem editCompMenuItem;
    private JMenuItem deleteCompMenuItem;
    
    // Degaradion Signal Popup Menu Items
    private JMenuItem expandDegSigMenuItem;
    private JMenuItem collapseDegSigMenuItem;
    private JMenuItem listDegSigMenuItem;
    private JMenuItem renameDegSigMenuItem;
    private JMenuItem editDegSigMenuItem;
    private JMenuItem deleteDegSigMenuItem;
    private JMenuItem plotDegSigMenuItem;
    
    // Prognostic Model Popup Menu Items
    private JMenuItem expandProgModelMenuItem;
    private JMenuItem collapseProgModelMenuItem;
    private JMenuItem listProgModelMenuItem;
    private JMenuItem renameProgModelMenuItem;
    private JMenuItem editProgModelMenuItem;
    private JMenuItem deleteProgModelMenuItem;
    private JMenuItem editProgModelCompMenuItem; // used when Comp sub-menus are too large.

    // OfflineDataSetManager Popup Menu MenuItems
    private JMenuItem expandOfflineDSetMngrMenuItem;
    private JMenuItem collapseOfflineDSetMngrMenuItem;
    private JMenuItem listOfflineDSetMngrMenuItem;
    private JMenuItem createOfflineDSetMenuItem; // single menu item

    // OfflineDataSet Popup Menu MenuItems
    private JMenuItem expandOfflineDSetMenuItem;
    private JMenuItem collapseOfflineDSetMenuItem;
    private JMenuItem renameOfflineDSetMenuItem;
    private JMenuItem excludePointMenuItem;
    private JMenuItem autoTimeDSetMenuItem;
    private JMenuItem sampleOfflineDSetMenuItem;
    private JMenuItem syncSourceDSetMenuItem;
    private JMenuItem deleteOfflineDSetMenuItem;
    /**
     * Offered only when the data set has excluded windows.
     */
    private JMenuItem resetFiltersMenuItem;

    // Tree.
    private DefaultTree tree;

    /**
     * Mouse listener for the tree. A right-click shows a popup built for the clicked element's
     * type, and a left double-click opens that element's editor.
     */
    class MouseHandler extends MouseAdapter {

        /**
         * Popups open on press rather than release, at the press coordinates within the tree.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            // Initialize.
            int rowIndx = -1;
            TreePath tPath;

            // Identify selected element.
            if ((rowIndx = tree.getRowForLocation(e.getX(), e.getY())) == -1) {
                // A press that misses every row acts on the current selection instead, while the
                // popup still opens at the press point. With nothing selected, the press is
                // ignored.
                tPath = tree.getSelectionPath();
                if (tPath == null) {
                    return;
                }
            } else {
                tPath = tree.getPathForRow(rowIndx);
            }

            // The tree must use a ModelTreeSelectionModel. With any other selection model this
            // cast throws on the first press.
            ModelTreeSelectionModel smodel = (ModelTreeSelectionModel) tree
                    .getSelectionModel();
            // Under multi-select, most element menus below drop expand, collapse, rename and edit,
            // and keep delete.
            boolean multiSelect = smodel.isMultiSelect();

            // Check type of selection.
            if (SwingUtilities.isRightMouseButton(e)) {
                // Create a popup menu appropriate for the selected element.
                TreeNode tNode = (TreeNode) tPath.getLastPathComponent();
                // Nodes that are not DefaultMutableTreeNode carry no model element. Those with
                // children get only the tree-wide expand and collapse items.
                if (!(tNode instanceof DefaultMutableTreeNode)
                        && !(tNode.isLeaf())) {
                    // Generic top-level menu options.
                    treePopupMenu.removeAll();
                    treePopupMenu.add(expandTreeMenuItem);
                    treePopupMenu.add(collapseTreeMenuItem);
                    treePopupMenu.show(tree, e.getX(), e.getY());
                } else {
                    DefaultMutableTreeNode uNode = (DefaultMutableTreeNode) tNode;
                    Object element = uNode.getUserObject();

                    // Component Manager Nodes
                    if (element instanceof ComponentManager) {
                        // Each popup is rebuilt on every right-click because its contents depend
                        // on whether the node has children and on multi-selection. Calling
                        // removeAll first stops items from the previous build from piling up.
                        compMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            compMngrPopupMenu.add(expandCompMngrMenuItem);
                            compMngrPopupMenu.add(collapseCompMngrMenuItem);
                            compMngrPopupMenu.add(listCompMngrMenuItem);
                            compMngrPopupMenu.addSeparator();
                        }
                        compMngrPopupMenu.add(createCompMenuItem);
                        compMngrPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // OfflineDataSetManager Nodes
                    else if (element instanceof OfflineDataSetManager) {
                        offlineDSetMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            offlineDSetMngrPopupMenu.add(expandOfflineDSetMngrMenuItem);
                            offlineDSetMngrPopupMenu.add(collapseOfflineDSetMngrMenuItem);
                            offlineDSetMngrPopupMenu.add(listOfflineDSetMngrMenuItem);
                            offlineDSetMngrPopupMenu.addSeparator();
                        }
                        offlineDSetMngrPopupMenu.add(createOfflineDSetMenuItem);
                        offlineDSetMngrPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // Component Nodes
                    else if (element instanceof MComponent) {
                        // The clicked element is kept in a field so the chosen menu action can
                        // still reach it after the popup closes. Every branch below does the same
                        // for its own type.
                        currComp = (MComponent) element;

                        // Create Prognostic Model menu items.
                        createProgModelMenu.removeAll();
                        // Prognostic model type items are prepared only for a single selection.
                        if (!multiSelect) { // no need if multi-select
                            createProgModelMenu.setEnabled(true);
                            ArrayList<String> typeNames = PrognosticModelManager.getTypeNames();
                            for (int i = 0; i < typeNames.size(); ++i) {
                                createProgModelMenu.add(GUIToolkit.getPrefMenuItem(typeNames.get(i), actionHandler));
                            } // end for-loop
                        } // end if
                        
                        // Display the popup menu.
                        compPopupMenu.removeAll();
                        if (!multiSelect) {// not valid w/ multiple selections
                            if (!(tNode.isLeaf())) {
                                compPopupMenu.add(expandCompMenuItem);
                                compPopupMenu.add(collapseCompMenuItem);
                                compPopupMenu.addSeparator();
                            }
                        }
                        if (!multiSelect) {// not valid w/ multiple selections
                            compPopupMenu.add(renameCompMenuItem);
                            compPopupMenu.add(editCompMenuItem);
                        }
                        compPopupMenu.add(deleteCompMenuItem);
                        compPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // OfflineDataSet Nodes
                    else if (element instanceof OfflineDataSet) {
                        // Create OfflineDataReader menu items.
                        currOfflineDSet = (OfflineDataSet) element;
                        createOfflineDReaderMenu.removeAll();
                        ArrayList<String> typeNames = OfflineDataSet
                                .getTypeNames();
                        // The reader sub-menu is refilled on every click, even under multi-select,
                        // when it is then left out of the popup.
                        for (int i = 0; i < typeNames.size(); ++i) {
                            createOfflineDReaderMenu.add(GUIToolkit
                                    .getPrefMenuItem(typeNames.get(i),
                                    actionHandler));
                        }

                        // Display popup menu for OfflineDataSet.
                        offlineDSetPopupMenu.removeAll();
                        if (!multiSelect) {
                            if (!(tNode.isLeaf())) {
                                offlineDSetPopupMenu.add(expandOfflineDSetMenuItem);
                                offlineDSetPopupMenu.add(collapseOfflineDSetMenuItem);
                                offlineDSetPopupMenu.addSeparator();
                            }
                        }
                        if (!multiSelect) {
                            offlineDSetPopupMenu.add(renameOfflineDSetMenuItem);
                            offlineDSetPopupMenu.add(excludePointMenuItem);
                            // Reset filters needs at least one excluded window. Reset all also
                            // counts excluded times, so it can appear alone when only times are
                            // excluded.
                            if (currOfflineDSet.getExcludedPoints().getWindows().size() > 0) {
                                offlineDSetPopupMenu.add(resetFiltersMenuItem);
                            }
                            if ((currOfflineDSet.getExcludedPoints().getWindows().size() > 0)
                                    || (currOfflineDSet.getExcludedTimes().size() > 0)) {
                                offlineDSetPopupMenu.add(resetAllFiltersMenuItem);
                            }
                            // The check state is copied from the data set each time the popup
                            // opens, so it reflects this data set and not the one clicked before.
                            autoTimeDSetMenuItem.setSelected(currOfflineDSet.isAutoTimeRange());
                            offlineDSetPopupMenu.add(autoTimeDSetMenuItem);
                            offlineDSetPopupMenu.add(sampleOfflineDSetMenuItem);
                            offlineDSetPopupMenu.add(syncSourceDSetMenuItem);
                            // Auto-bind is offered only when at least one project observed tag is
                            // unbound for this data set. Here and in later branches, designWin's
                            // element must be a Project or the cast throws.
                            if(!currOfflineDSet.getUnboundObsTags(((Project) designWin.getElement()).getObsTagManager()
                                    .getElements()).isEmpty()) {
                                offlineDSetPopupMenu.add(autoBindOfflineDSetMenuItem);
                            }
                        }
                        offlineDSetPopupMenu.add(deleteOfflineDSetMenuItem);
                        if (!multiSelect) {
                            offlineDSetPopupMenu.addSeparator();
                            offlineDSetPopupMenu.add(createOfflineDReaderMenu);
                        }
                        
                        offlineDSetPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // OfflineDataReader Nodes
                    else if (element instanceof OfflineDataReader) {
                        currOfflineDReader = (OfflineDataReader) element;

                        // Display popup menu for OfflineDataReader.
                        offlineDReaderPopupMenu.removeAll();
                        if (!multiSelect) {
                            if (!(tNode.isLeaf())) {
                                offlineDReaderPopupMenu
                                        .add(expandOfflineDReaderMenuItem);
                                offlineDReaderPopupMenu
                                        .add(collapseOfflineDReaderMenuItem);
                                offlineDReaderPopupMenu.addSeparator();
                            }
                        }
                        if (!multiSelect) {
                            offlineDReaderPopupMenu.add(renameOfflineDReaderMenuItem);
                            offlineDReaderPopupMenu.add(editOfflineDReaderMenuItem);
                        }
                        offlineDReaderPopupMenu.add(deleteOfflineDReaderMenuItem);
                        offlineDReaderPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // OnlineDataSetManager Nodes
                    else if (element instanceof OnlineDataSetManager) {
                        onlineDSetMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            onlineDSetMngrPopupMenu.add(expandOnlineDSetMngrMenuItem);
                            onlineDSetMngrPopupMenu.add(collapseOnlineDSetMngrMenuItem);
                            onlineDSetMngrPopupMenu.add(listOnlineDSetMngrMenuItem);
                            onlineDSetMngrPopupMenu.addSeparator();
                        }
                        // No create item when no online data set types exist. A childless manager
                        // then gets an empty popup.
                        if (!(OnlineDataSet.getTypeNames().isEmpty())) {
                            onlineDSetMngrPopupMenu.add(createOnlineDSetMenuItem);
                        }
                        onlineDSetMngrPopupMenu.show(tree, e.getX(), e.getY());
                    }
                    // ExcludedDataPoints Nodes
                    else if (element instanceof ExcludedDataPoints) {
                        // This popup, and the alias popups below, are shown as they are, with no
                        // per-click changes.
                        currExcludedDataPoints = (ExcludedDataPoints) element;
                        excludedDataPointsPopupMenu.show(tree, e.getX(), e.getY());
                    }
                    // ExcludedDataWindow Nodes
                    else if (element instanceof ExcludedDataWindow) {
                        currExcludedWin = (ExcludedDataWindow) element;
                        excludedDataWindowPopupMenu.show(tree, e.getX(), e.getY());
                    }
                    // OnlineDataSet Nodes
                    else if (element instanceof OnlineDataSet) {
                        // Create OnlineDataReader menu items.
                        currOnlineDSet = (OnlineDataSet) element;
                        createOnlineDReaderMenu.removeAll();
                        ArrayList<String> typeNames = OnlineDataSet.getTypeNames();
                        for (int i = 0; i < typeNames.size(); ++i) {
                            createOnlineDReaderMenu.add(GUIToolkit.getPrefMenuItem(typeNames.get(i),
                                    actionHandler));
                        }

                        // Display popup menu for OnlineDataSet.
                        onlineDSetPopupMenu.removeAll();
                        if (!multiSelect) {
                            if (!(tNode.isLeaf())) {
                                onlineDSetPopupMenu.add(expandOnlineDSetMenuItem);
                                onlineDSetPopupMenu.add(collapseOnlineDSetMenuItem);
                                onlineDSetPopupMenu.addSeparator();
                            }
                        }
                        if (!multiSelect) {
                            onlineDSetPopupMenu.add(renameOnlineDSetMenuItem);
                            onlineDSetPopupMenu.add(sampleOnlineDSetMenuItem);
                            onlineDSetPopupMenu.add(syncSourceOnlineDSetMenuItem);
                            if(!currOnlineDSet.getUnboundObsTags(((Project) designWin.getElement()).getObsTagManager()
                                    .getElements()).isEmpty()) {
                                onlineDSetPopupMenu.add(autoBindOnlineDSetMenuItem);
                            }
                        }
                        onlineDSetPopupMenu.add(deleteOnlineDSetMenuItem);
                        if (!multiSelect) {// not valid w/ multiple selections
                            onlineDSetPopupMenu.addSeparator();
                            onlineDSetPopupMenu.add(createOnlineDReaderMenu);
                        }
                        onlineDSetPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // OnlineDataReader Nodes
                    else if (element instanceof OnlineDataReader) {
                        currOnlineDReader = (OnlineDataReader) element;

                        // Display popup menu for OnlineDataReader.
                        onlineDReaderPopupMenu.removeAll();
                        if (!multiSelect) {
                            if (!(tNode.isLeaf())) {
                                onlineDReaderPopupMenu.add(expandOnlineDReaderMenuItem);
                                onlineDReaderPopupMenu.add(collapseOnlineDReaderMenuItem);
                                onlineDReaderPopupMenu.addSeparator();
                            }
                        }
                        if (!multiSelect) {
                            onlineDReaderPopupMenu.add(renameOnlineDReaderMenuItem);
                            onlineDReaderPopupMenu.add(editOnlineDReaderMenuItem);
                        }
                        onlineDReaderPopupMenu.add(deleteOnlineDReaderMenuItem);
                        onlineDReaderPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // ObservedTag Nodes
                    else if (element instanceof ObservedTag) {
                        currObsTag = (ObservedTag) element;
                        obsTagPopupMenu.removeAll();
                        if (!multiSelect) {
                            if (!(tNode.isLeaf())) {
                                obsTagPopupMenu.add(expandObsTagMenuItem);
                                obsTagPopupMenu.add(collapseObsTagMenuItem);
                                obsTagPopupMenu.addSeparator();
                            }
                        }

                        if (!multiSelect) {
                            obsTagPopupMenu.add(renameObsTagMenuItem);
                        }
                        obsTagPopupMenu.add(deleteObsTagMenuItem);
                        obsTagPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // AliasManager Nodes
                    else if (element instanceof AliasManager) {
                        currAliasMngr = (AliasManager) element;
                        aliasMngrPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // Alias Nodes
                    else if (element instanceof Alias) {
                        currAlias = (Alias) element;
                        aliasPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // ObservedTagManager Nodes
                    else if (element instanceof ObservedTagManager) {
                        obsTagMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            obsTagMngrPopupMenu.add(expandObsTagMngrMenuItem);
                            obsTagMngrPopupMenu.add(collapseObsTagMngrMenuItem);
                            obsTagMngrPopupMenu.add(listObsTagMngrMenuItem);
                            obsTagMngrPopupMenu.addSeparator();
                        }
                        obsTagMngrPopupMenu.add(importObsTagMenuItem);
                        obsTagMngrPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // CorrelationModelManager Nodes
                    else if (element instanceof CorrelationModelManager) {
                        createCorrModelMenu.removeAll();
                        // Correlation model type names are taken from PhaseManager.
                        ArrayList<String> typeNames = PhaseManager
                                .getTypeNames();
                        for (int i = 0; i < typeNames.size(); ++i) {
                            createCorrModelMenu.add(GUIToolkit
                                    .getPrefMenuItem(typeNames.get(i),
                                    actionHandler));
                        }
                        corrModelMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            // Export, like expand, collapse and list, is offered only when the
                            // manager has children.
                            corrModelMngrPopupMenu.add(exportCorrModelMngrMenuItem);
                            corrModelMngrPopupMenu.add(expandCorrModelMngrMenuItem);
                            corrModelMngrPopupMenu.add(collapseCorrModelMngrMenuItem);                            
                            corrModelMngrPopupMenu.add(listCorrModelMngrMenuItem);
                            corrModelMngrPopupMenu.addSeparator();
                        }
                        corrModelMngrPopupMenu.add(createCorrModelMenu);
                        corrModelMngrPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // CorrelationModel Nodes
                    else if (element instanceof CorrelationModel) {
                        currCorrModel = (CorrelationModel) element;
                        corrModelPopupMenu.removeAll();
                        if (!multiSelect) {
                            if (!(tNode.isLeaf())) {
                                corrModelPopupMenu.add(expandCorrModelMenuItem);
                                corrModelPopupMenu.add(collapseCorrModelMenuItem);
                                corrModelPopupMenu.addSeparator();
                            }
                        }
                        if (!multiSelect) {
                            corrModelPopupMenu.add(renameCorrModelMenuItem);
                            corrModelPopupMenu.add(editCorrModelMenuItem);
                        }
                        corrModelPopupMenu.add(deleteCorrModelMenuItem);
                        corrModelPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // CalibrationDataReducer Nodes
                    else if (element instanceof CalibrationDataReducer) {
                        createDReducerMenu.removeAll();
                        ArrayList<String> typeNames = CalibrationDataReducer.getTypeNames();
                        for (int i = 0; i < typeNames.size(); ++i) {
                            createDReducerMenu.add(GUIToolkit.getPrefMenuItem(typeNames.get(i),
                                    actionHandler));
                        }
                        currTrainDReducer = (CalibrationDataReducer) element;

                        // Generate popup menu for user to manage
                        // Calibration DataReducer.
                        trainDReducerPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            trainDReducerPopupMenu.add(expandTrainDReducerMenuItem);
                            trainDReducerPopupMenu.add(collapseTrainDReducerMenuItem);
                            trainDReducerPopupMenu.addSeparator();
                        }
                        trainDReducerPopupMenu.add(createDReducerMenu);
                        trainDReducerPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // DataReducer Nodes
                    else if (element instanceof DataReducer) {
                        currReducer = (DataReducer) element;

                        // Generate popup menu for user to manage
                        // Calibration Data Reducer.
                        reducerPopupMenu.removeAll();
                        // A reducer node offers only edit, using the calibration reducer's edit
                        // item.
                        reducerPopupMenu.add(editTrainDReducerMenuItem);
                        reducerPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // StaticDataFilterManager Nodes
                    else if (element instanceof StaticDataFilterManager) {
                        currStaticDFilterMngr = (StaticDataFilterManager) element;

                        // Create StaticDataFilter menu items.
                        createStaticDFilterMenu.removeAll();
                        // Only static filter types enabled in the project settings can be created.
                        ArrayList<String> typeNames = ((Project) designWin.getElement()).getProjectSettings().getEnabledStaticFilterTypeNames();
                        for (int i = 0; i < typeNames.size(); ++i) {
                            createStaticDFilterMenu.add(GUIToolkit.getPrefMenuItem(typeNames.get(i),
                                    actionHandler));
                        }

                        staticDFilterMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            staticDFilterMngrPopupMenu.add(expandStaticDFilterMngrMenuItem);
                            staticDFilterMngrPopupMenu.add(collapseStaticDFilterMngrMenuItem);
                            staticDFilterMngrPopupMenu.addSeparator();
                        }
                        staticDFilterMngrPopupMenu.add(createStaticDFilterMenu);
                        staticDFilterMngrPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // DataFilter Nodes
                    else if (element instanceof DataFilter) {
                        // Static and dynamic filters share the DataFilter type. The enclosing
                        // manager decides which branch runs and which cast applies. A filter under
                        // neither manager gets no popup.
                        if (UserToolkit.getParent(StaticDataFilterManager.class, element) != null) {
                            currStaticDFilter = (StaticDataFilter) element;
                            staticDFilterPopupMenu.removeAll();
                            if (!multiSelect) {
                                if (!(tNode.isLeaf())) {
                                    staticDFilterPopupMenu.add(expandStaticDFilterMenuItem);
                                    staticDFilterPopupMenu.add(collapseStaticDFilterMenuItem);
                                    staticDFilterPopupMenu.addSeparator();
                                }
                            }
                            if (!multiSelect) {
                                staticDFilterPopupMenu.add(renameStaticDFilterMenuItem);
                            }
                            staticDFilterPopupMenu.add(editStaticDFilterMenuItem);
                            staticDFilterPopupMenu.add(deleteStaticDFilterMenuItem);
                            // The popup is built but shown only when this filter's class is
                            // enabled in the project settings. For a disabled filter class,
                            // right-click does nothing.
                            if (((Project) designWin.getElement()).getProjectSettings().isStaticDataFilterEnabled(currStaticDFilter.getClass())) {
                                staticDFilterPopupMenu.show(tree, e.getX(), e.getY());
                            }
                        } else if (UserToolkit.getParent(DynamicDataFilterManager.class, element) != null) {
                            currDynamicDFilter = (DynamicDataFilter) element;
                            dynamicDFilterPopupMenu.removeAll();
                            if (!multiSelect) {
                                if (!(tNode.isLeaf())) {
                                    dynamicDFilterPopupMenu.add(expandDynamicDFilterMenuItem);
                                    dynamicDFilterPopupMenu.add(collapseDynamicDFilterMenuItem);
                                    dynamicDFilterPopupMenu.addSeparator();
                                }
                            }
                            if (!multiSelect) {
                                dynamicDFilterPopupMenu.add(renameDynamicDFilterMenuItem);
                            }
                            dynamicDFilterPopupMenu.add(editDynamicDFilterMenuItem);
                            dynamicDFilterPopupMenu.add(deleteDynamicDFilterMenuItem);
                            if (((Project) designWin.getElement()).getProjectSettings().isDynamicDataFilterEnabled(currDynamicDFilter.getClass())) {
                                dynamicDFilterPopupMenu.show(tree, e.getX(), e.getY());
                            }
                        }
                    } // end
                    // PredictiveModelManager Nodes
                    else if (element instanceof PredictiveModelManager) {
                        currPredModelMngr = (PredictiveModelManager) element;

                        // Create Predictive Model popup menu items.
                        createPredModelMenu.removeAll();
                        ArrayList<String> typeNames = PredictiveModelManager
                                .getTypeNames();
                        // Relation types are removed from the plain list and offered through one
                        // relation item instead. For example, types A, B, R1 and R2 with relation
                        // types R1 and R2 give items A, B and a single relation item.
                        ArrayList<String> relTypeNames = PredictiveModelManager
                                .getRelationTypeNames();
                        // remove all relation types from the list
                        typeNames = UserToolkit.differ(typeNames,
                                relTypeNames);
                        for (int i = 0; i < typeNames.size(); ++i) {
                            createPredModelMenu.add(GUIToolkit
                                    .getPrefMenuItem(typeNames.get(i),
                                    actionHandler));
                        }
                        // relation types get a single menu item
                        if (relTypeNames.size() > 0) {
                            // Added only when at least one relation type exists, so the create
                            // menu can be empty when every type is a relation type and none
                            // remain.
                            createPredModelMenu.add(relationMenuItem);
                        }

                        // Display the popup menu.
                        predModelMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            predModelMngrPopupMenu.add(expandPredModelMngrMenuItem);
                            predModelMngrPopupMenu.add(collapsePredModelMngrMenuItem);
                            predModelMngrPopupMenu.addSeparator();
                        }
                        predModelMngrPopupMenu.add(createPredModelMenu);
                        predModelMngrPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // PredictiveModel Nodes
                    else if (element instanceof PredictiveModel) {
                        currPredModel = (PredictiveModel) element;

                        // Generate popup menu for user to manage
                        // Predictive Model.
                        predModelPopupMenu.removeAll();
                        if (!multiSelect) {
                            if (!(tNode.isLeaf())) {
                                predModelPopupMenu.add(expandPredModelMenuItem);
                                predModelPopupMenu.add(collapsePredModelMenuItem);
                                predModelPopupMenu.addSeparator();
                            }
                        }
                        if (!multiSelect) {
                            predModelPopupMenu.add(renamePredModelMenuItem);
                            predModelPopupMenu.add(editPredModelMenuItem);
                        }
                        predModelPopupMenu.add(deletePredModelMenuItem);
                        predModelPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // FaultDetectorManager Nodes
                    else if (element instanceof FaultDetectorManager) {
                        currFaultDetMngr = (FaultDetectorManager) element;

                        // Create Detector popup menu items.
                        createFaultDetMenu.removeAll();
                        ArrayList<String> typeNames = ((Project) designWin.getElement()).getProjectSettings().getEnabledFaultDetTypeNames();
                        // RUL detector types are taken out of this list. They are offered only
                        // under the RUL fault detector manager.
                        typeNames = UserToolkit.differ(typeNames, getRULFaultDetTypeNames());                        

                        for (int i = 0; i < typeNames.size(); ++i) {
                            createFaultDetMenu.add(GUIToolkit.getPrefMenuItem(typeNames.get(i),
                                    actionHandler));
                        }

                        // Display the popup menu.
                        faultDetMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            faultDetMngrPopupMenu.add(expandFaultDetMngrMenuItem);
                            faultDetMngrPopupMenu.add(collapseFaultDetMngrMenuItem);
                            faultDetMngrPopupMenu.addSeparator();
                        }
                        faultDetMngrPopupMenu.add(createFaultDetMenu);
                        faultDetMngrPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // FaultDetector Nodes
                    else if (element instanceof FaultDetector) {
                        currFaultDet = (FaultDetector) element;

                        // Generate popup menu for user to manage Fault
                        // Detectors.
                        faultDetPopupMenu.removeAll();
                        if (!multiSelect) {
                            if (!(tNode.isLeaf())) {
                                faultDetPopupMenu.add(expandFaultDetMenuItem);
                                faultDetPopupMenu.add(collapseFaultDetMenuItem);
                                faultDetPopupMenu.addSeparator();
                            }
                        }
                        if (!multiSelect) {
                            faultDetPopupMenu.add(renameFaultDetMenuItem);
                        }
                        faultDetPopupMenu.add(editFaultDetMenuItem);
                        faultDetPopupMenu.add(deleteFaultDetMenuItem);
                        // With a single selection, the popup appears only if the clicked
                        // detector's class is enabled. With multi-select it always appears,
                        // whatever that class's enabled state.
                        if (multiSelect
                                || ((Project) designWin.getElement()).getProjectSettings().isFaultDetEnabled(currFaultDet.getClass())) {
                            faultDetPopupMenu.show(tree, e.getX(), e.getY());
                        }
                    } // end
                    // DynamicDataFilterManager Nodes
                    else if (element instanceof DynamicDataFilterManager) {
                        currDynamicDFilterMngr = (DynamicDataFilterManager) element;

                        // Create DynamicDataFilter menu items.
                        createDynamicDFilterMenu.removeAll();

                        // Generate the popup menu.
                        dynamicDFilterMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            dynamicDFilterMngrPopupMenu.add(expandDynamicDFilterMngrMenuItem);
                            dynamicDFilterMngrPopupMenu.add(collapseDynamicDFilterMngrMenuItem);
                            dynamicDFilterMngrPopupMenu.addSeparator();
                        }
                        // Only dynamic filter types enabled in the project settings can be
                        // created. The sub-menu is emptied above and refilled here.
                        ArrayList<String> typeNames = ((Project) designWin.getElement()).getProjectSettings().getEnabledDynamicFilterTypeNames();
                        for (int i = 0; i < typeNames.size(); ++i) {
                            createDynamicDFilterMenu.add(GUIToolkit.getPrefMenuItem(typeNames.get(i),
                                    actionHandler));
                        }
                        dynamicDFilterMngrPopupMenu.add(createDynamicDFilterMenu);
                        dynamicDFilterMngrPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // DecisionExpertManager Nodes
                    else if (element instanceof DecisionExpertManager) {
                        // Decision nodes are managed by the BNet's DecisionNodeManager.
                        DecisionExpertManager mngr = (DecisionExpertManager) element;
                        // This popup acts on the BNet's decision node manager, not on the clicked
                        // expert manager.
                        currDNodeMngr = mngr.getBNet().getDecisionNodeManager();

                        // Clear the decision node construction menu.
                        createDNodeMenu.removeAll();

                        // Create the popup menu.
                        dNodeMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            dNodeMngrPopupMenu.add(expandDNodeMngrMenuItem);
                            dNodeMngrPopupMenu.add(collapseDNodeMngrMenuItem);
                            dNodeMngrPopupMenu.add(deleteDNodeMngrMenuItem);
                            dNodeMngrPopupMenu.add(listDNodeMngrMenuItem);
                            dNodeMngrPopupMenu.add(importDnodeMngrMenuItem);
                            dNodeMngrPopupMenu.addSeparator();
                        }
                        // Get the number of component signals.
                        if (BNet.DEFINED) {
                            // m is the number of entries the create sub-menu would hold: every
                            // component plus every observed signal of every correlation model. For
                            // example, 10 components and two models with 12 signals each give m =
                            // 34. That is above MAX_MENUITEM_COUNT (30), so one menu item replaces
                            // the sub-menu.
                            int m = 0;
                            ArrayList<MComponent> comps = ((Project) designWin.getElement()).getCompManager().getElements();
                            m += comps.size();    // components
                            for (CorrelationModel corrModel : ((Project) designWin.getElement()).getCorrModelManager().getElements()) {
                                m += corrModel.getObsSignalManager().getElements().size();    // observed signals
                            }
                            if (m > MAX_MENUITEM_COUNT) {
                                // Too many component signals.
                                dNodeMngrPopupMenu.add(newDNodeMngrMenuItem);
                            } else {
                                // Populate the sub-menu options that will
                                // be contained within Create menu if not too big.
                                dNodeMngrPopupMenu.add(createDNodeMenu);
                                // Sort component names.
                                Collections.sort(comps, new Comparator<MComponent>() {
                                    @Override
                                    public int compare(MComponent c1, MComponent c2) {
                                        return c1.getName().compareTo(c2.getName());
                                    }
                                });
                                for (int i = 0; i < comps.size(); i++) {
                                    // Items carry only the bare name, so a component and an
                                    // observed signal with the same name get identical labels.
                                    createDNodeMenu.add(GUIToolkit.getPrefMenuItem(comps.get(i).getName(), actionHandler));
                                }
                                // The separator divides the component names above from the
                                // observed signal names below.
                                createDNodeMenu.addSeparator();
                                // Now add a menu item for each of the ObservedSignals.
                                for (CorrelationModel corrModel : ((Project) designWin.getElement()).getCorrModelManager().getElements()) {
                                    // Sort the observed signal names.
                                    ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
                                    ArrayList<ObservedSignal> obsSigs = obsSigMngr.getElements();
                                    Collections.sort(obsSigs, new Comparator<ObservedSignal>() {
                                        @Override
                                        public int compare(ObservedSignal s1, ObservedSignal s2) {
                                            return s1.getName().compareTo(s2.getName());
                                        }
                                    });
                                    // Add the observed signal menu items.
                                    for (ObservedSignal obsSig : obsSigs) {
                                        createDNodeMenu.add(GUIToolkit.getPrefMenuItem(obsSig.getName(), actionHandler));
                                    }
                                }
                            }
                        }
                        dNodeMngrPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // DecisionNode Nodes
                    else if (element instanceof DecisionNode) {
                        currDNode = (DecisionNode) element;

                        // Add component and observed signal menu items.
                        createDNodeCompMenu.removeAll();

                        // Get the number of component signals.
                        int m = 0;
                        ArrayList<MComponent> comps = ((Project) designWin.getElement()).getCompManager().getElements();
                        m += comps.size();    // components
                        for (CorrelationModel corrModel : ((Project) designWin.getElement()).getCorrModelManager().getElements()) {
                            m += corrModel.getObsSignalManager().getElements().size();    // observed signals
                        }

                        // Create the popup menu.
                        dNodePopupMenu.removeAll();
                        if (!multiSelect) {
                            if (!(tNode.isLeaf())) {
                                dNodePopupMenu.add(expandDNodeMenuItem);
                                dNodePopupMenu.add(collapseDNodeMenuItem);
                                dNodePopupMenu.addSeparator();
                            }
                        }
                        if (!multiSelect) {
                            dNodePopupMenu.add(renameDNodeMenuItem);
                            dNodePopupMenu.add(editDNodeMenuItem);
                        }
                        dNodePopupMenu.add(deleteDNodeMenuItem);
                        if (!multiSelect) {
                            dNodePopupMenu.add(plotDNodeMenuItem);
                        }
                        // If too many component signals, add a single menu item instead of the sub-menu.
                        dNodePopupMenu.addSeparator();
                        // Above MAX_MENUITEM_COUNT a single edit item stands in for the per-signal
                        // sub-menu. The separator above is added in both cases.
                        if (m > MAX_MENUITEM_COUNT) {
                            // Too many component signals.
                            dNodePopupMenu.add(editDNodeCompMenuItem);
                        } else {
                            // Populate the sub-menu options that will
                            // be contained within Create menu if not too big.
                            dNodePopupMenu.add(createDNodeCompMenu);
                            // Sort component names.
                            Collections.sort(comps, nameCompare);
                            for (int i = 0; i < comps.size(); i++) {
                                createDNodeCompMenu.add(GUIToolkit.getPrefMenuItem(comps.get(i).getName(), actionHandler));
                            }
                            createDNodeCompMenu.addSeparator();
                            // Now add a menu item for each of the ObservedSignals.
                            for (CorrelationModel corrModel : ((Project) designWin.getElement()).getCorrModelManager().getElements()) {
                                // Sort the observed signal names.
                                ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
                                ArrayList<ObservedSignal> obsSigs = obsSigMngr.getElements();
                                Collections.sort(obsSigs, nameCompare);
                                // Add the observed signal menu items.
                                for (ObservedSignal obsSig : obsSigs) {
                                    createDNodeCompMenu.add(GUIToolkit.getPrefMenuItem(obsSig.getName(), actionHandler));
                                }
                            }
                        }
                        dNodePopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // FaultNode Nodes
                    else if (element instanceof FaultNode) {
                        currFNode = (FaultNode) element;

                        // Display popup menu.
                        fNodePopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            fNodePopupMenu.add(expandFNodeMenuItem);
                            fNodePopupMenu.add(collapseFNodeMenuItem);
                            fNodePopupMenu.addSeparator();
                        }
                        fNodePopupMenu.add(editFNodeMenuItem);
                        fNodePopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    //BNet Nodes
                    else if (element instanceof BNet) {
                        currBNet = (BNet) element;

                        // Display popup menu.
                        bNetPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            bNetPopupMenu.add(expandBNetMenuItem);
                            bNetPopupMenu.add(collapseBNetMenuItem);
                        }
                        bNetPopupMenu.show(tree, e.getX(), e.getY());

                    } // end
                    // UCond Nodes
                    else if (element instanceof UCond) {
                        currUCond = (UCond) element;

                        // Add component menu items.
                        createUCondMenu.removeAll();
                        // Every component is listed in the order the manager returns it, with no
                        // item limit and no sorting.
                        ArrayList<MComponent> comps = ((Project) designWin.getElement()).getCompManager().getElements();
                        for (int i = 0; i < comps.size(); i++) {
                            createUCondMenu.add(GUIToolkit.getPrefMenuItem(comps.get(i).getName(), actionHandler));
                        }

                        // Create the popup menu.
                        uCondPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            uCondPopupMenu.add(expandUCondMenuItem);
                            uCondPopupMenu.add(collapseUCondMenuItem);
                            uCondPopupMenu.addSeparator();
                        }
                        uCondPopupMenu.add(editUCondMenuItem);
                        uCondPopupMenu.add(plotUCondMenuItem);
                        uCondPopupMenu.addSeparator();
                        uCondPopupMenu.add(createUCondMenu);
                        uCondPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // PrognosticModel Nodes
                    else if (element instanceof PrognosticModel) {
                        currProgModel = (PrognosticModel) element;

                        // Display popup menu.
                        progModelPopupMenu.removeAll();

                        // Add component menu items.
                        createProgModelCompMenu.removeAll();

                        // Get the number of component signals.
                        int m = 0;
                        // Only components are counted here, because observed signals are not
                        // offered for prognostic models.
                        ArrayList<MComponent> comps = ((Project) designWin.getElement()).getCompManager().getElements();
                        m += comps.size();    // components

                        if (!multiSelect) {
                            if (!(tNode.isLeaf())) {
                                progModelPopupMenu.add(expandProgModelMenuItem);
                                progModelPopupMenu.add(collapseProgModelMenuItem);
                                progModelPopupMenu.add(listProgModelMenuItem);                                
                                progModelPopupMenu.addSeparator();
                            }
                        }
                        if (!multiSelect) {
                            progModelPopupMenu.add(renameProgModelMenuItem);
                            progModelPopupMenu.add(editProgModelMenuItem);
                        }
                        // The threshold applies to components alone. For example, 31 components
                        // give the single edit item, and 30 give the sorted sub-menu.
                        if (m > MAX_MENUITEM_COUNT) {
                            progModelPopupMenu.add(editProgModelCompMenuItem);
                        } else {
                            progModelPopupMenu.add(createProgModelCompMenu);
                            Collections.sort(comps, nameCompare);
                            for (MComponent comp : comps) {
                                createProgModelCompMenu.add(GUIToolkit.getPrefMenuItem(comp.getName(), actionHandler));
                            }
                        }
                        progModelPopupMenu.add(deleteProgModelMenuItem);

                        progModelPopupMenu.show(tree, e.getX(), e.getY());

                    } // end
                    // PrognosticModelManager Nodes
                    else if (element instanceof PrognosticModelManager) {
                        currProgModelMngr = (PrognosticModelManager) element;

                        // Create Prognostic Model popup menu items.
                        createProgModelMenu.removeAll();
                        ArrayList<String> typeNames = PrognosticModelManager.getTypeNames();

                        // Add the prognstic models.
                        for (int i = 0; i < typeNames.size(); ++i) {
                            createProgModelMenu.add(GUIToolkit.getPrefMenuItem(typeNames.get(i),
                                    actionHandler));
                        }

                        // Display the popup menu.
                        progModelMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            progModelMngrPopupMenu.add(expandProgModelMngrMenuItem);
                            progModelMngrPopupMenu.add(collapseProgModelMngrMenuItem);
                            progModelMngrPopupMenu.add(listProgModelMngrMenuItem);                            
                        }
                        // With no prognostic model types, this popup is not shown at all, so even
                        // the expand, collapse and list items are unavailable.
                        if (typeNames.size() > 0) {
                            progModelMngrPopupMenu.add(createProgModelMenu);

                            progModelMngrPopupMenu.show(tree, e.getX(), e.getY());
                        }
                    } // end
                    // DegradationSignal Nodes
                    else if (element instanceof DegradationSignal) {
                        currDegSig = (DegradationSignal) element;

                        
                        // Generate popup menu for user to manage
                        // Degradation Signals.
                        degSigPopupMenu.removeAll();
                        if (!multiSelect) {
                            if (!(tNode.isLeaf())) {
                                degSigPopupMenu.add(expandDegSigMenuItem);
                                degSigPopupMenu.add(collapseDegSigMenuItem);
                                degSigPopupMenu.add(listDegSigMenuItem);                                
                                degSigPopupMenu.addSeparator();
                            }
                        }
                        if (!multiSelect) {
                            degSigPopupMenu.add(renameDegSigMenuItem);
                            degSigPopupMenu.add(editDegSigMenuItem);
                        }
                        degSigPopupMenu.add(deleteDegSigMenuItem);
                        if (!multiSelect) {
                            degSigPopupMenu.add(plotDegSigMenuItem);
                        }

                        degSigPopupMenu.show(tree, e.getX(), e.getY());
                        
                    } // end
                    // DegradationSignalManager Nodes
                    else if (element instanceof DegradationSignalManager) {
                        // Recorded for the create action chosen from this popup.
                        currDegSigMngr = (DegradationSignalManager) element;

                        // Create Degradation Signal popup menu items.
                        createDegSigMenu.removeAll();
                        // One create item for each DEG_SIG_TYPE constant, labelled by its toString
                        // value.
                        for (DegradationSignal.DEG_SIG_TYPE dt : DegradationSignal.DEG_SIG_TYPE.values()) {
                            createDegSigMenu.add(GUIToolkit.getPrefMenuItem(dt.toString(), actionHandler));
                        }

                        // Display the popup menu.
                        degSigMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            degSigMngrPopupMenu.add(expandDegSigMngrMenuItem);
                            degSigMngrPopupMenu.add(collapseDegSigMngrMenuItem);
                            degSigMngrPopupMenu.add(listDegSigMngrMenuItem);                            
                            
                        }
                        // Make sure there are prognostic model types available.
                        ArrayList<String> typeNames = PrognosticModelManager.getTypeNames();
                        // The degradation signal manager popup appears only when at least one
                        // prognostic model type exists. A null list from getTypeNames counts as
                        // none.
                        if (typeNames != null && typeNames.size() > 0) {
                            degSigMngrPopupMenu.add(createDegSigMenu);
                            degSigMngrPopupMenu.show(tree, e.getX(), e.getY());
                        }
                    } // end
                    // RULFaultDetectorManager Nodes
                    else if (element instanceof RULFaultDetectorManager) {
                        currRULFaultDetMngr = (RULFaultDetectorManager) element;

                        // Create Detector popup menu items.
                        createRULFaultDetMenu.removeAll();
                        // Only RUL detector types are offered here, and not filtered by the
                        // project's enabled fault detector types.
                        ArrayList<String> typeNames = getRULFaultDetTypeNames();

                        for (int i = 0; i < typeNames.size(); ++i) {
                            createRULFaultDetMenu.add(GUIToolkit.getPrefMenuItem(typeNames.get(i),
                                    actionHandler));
                        }

                        // Display the popup menu.
                        RULFaultDetMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            // The expand and collapse items here are the same objects used by the
                            // fault detector manager menu. Swing keeps a menu item in only one
                            // menu at a time, so adding them here takes them out of that menu.
                            // Every branch therefore empties and refills its popup just before
                            // showing it, instead of building it once.
                            RULFaultDetMngrPopupMenu.add(expandFaultDetMngrMenuItem);
                            RULFaultDetMngrPopupMenu.add(collapseFaultDetMngrMenuItem);
                            RULFaultDetMngrPopupMenu.addSeparator();
                        }
                        // The create sub-menu is added even when no RUL types exist, and is then
                        // empty.
                        RULFaultDetMngrPopupMenu.add(createRULFaultDetMenu);
                        RULFaultDetMngrPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // All others
                    else {
                        // Generic top-level menu options.
                        treePopupMenu.removeAll();
                        // A node of any other element type gets no popup when it has no children.
                        if (!(tNode.isLeaf())) {
                            treePopupMenu.add(expandTreeMenuItem);
                            treePopupMenu.add(collapseTreeMenuItem);
                            treePopupMenu.show(tree, e.getX(), e.getY());
                        }
                    }
                }
            } // end: else-if (isRightMouseButton)
            // Check for double-click.
            else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1) {
                // Edit the tree's element.
                TreeNode tNode = (TreeNode) tPath.getLastPathComponent();
                // A double-click on a node without a model element does nothing.
                if (!(tNode instanceof DefaultMutableTreeNode)) {
                    return;
                }
                DefaultMutableTreeNode uNode = (DefaultMutableTreeNode) tNode;
                Object element = uNode.getUserObject();
                // Any Throwable thrown while opening an editor, including a failed cast, is
                // reported in an error dialog instead of escaping the mouse handler.
                try {

                    // Component Nodes
                    if (element instanceof MComponent) {
                        currComp = (MComponent) element;
                        designWin.edit(currComp);
                    } // end
                    // OfflineDataReader Nodes
                    else if (element instanceof OfflineDataReader) {
                        currOfflineDReader = (OfflineDataReader) element;
                        try {

                            // The wait cursor covers the time edit takes. The finally block
                            // restores the default cursor even when edit throws.
                            ExplorerPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            designWin.edit(currOfflineDReader);
                        } finally {
                            ExplorerPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        }
                    } // end
                    // OnlineDataReader Nodes
                    else if (element instanceof OnlineDataReader) {
                        currOnlineDReader = (OnlineDataReader) element;
                        try {

                            ExplorerPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            designWin.edit(currOnlineDReader);
                        } finally {
                            ExplorerPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        }
                    } // end
                    // CorrelationModel Nodes
                    else if (element instanceof CorrelationModel) {
                        currCorrModel = (CorrelationModel) element;
                        designWin.edit(currCorrModel);
                    } // end
                    // DataReducer Nodes
                    else if (element instanceof DataReducer) {
                        currReducer = (DataReducer) element;
                        // Opens the editor of the parent calibration reducer, not of the clicked
                        // reducer. A parent of any other type fails the cast, and the failure is
                        // reported through the catch below.
                        currTrainDReducer = (CalibrationDataReducer) (CalibrationDataReducer) currReducer.getParent();
                        designWin.edit(currTrainDReducer);
                    } // end
                    // DataFilter Nodes
                    else if (element instanceof DataFilter) {
                        if (UserToolkit.getParent(StaticDataFilterManager.class, element) != null) {
                            currStaticDFilter = (StaticDataFilter) element;
                            // A filter or detector whose class is disabled in the project settings
                            // is not opened, matching the right-click menus, which are not shown
                            // for it either.
                            if (((Project) designWin.getElement()).getProjectSettings().isStaticDataFilterEnabled(currStaticDFilter.getClass())) {
                                designWin.edit(currStaticDFilter);
                            }
                        } else if (UserToolkit.getParent(DynamicDataFilterManager.class, element) != null) {
                            currDynamicDFilter = (DynamicDataFilter) element;
                            if (((Project) designWin.getElement()).getProjectSettings().isDynamicDataFilterEnabled(currDynamicDFilter.getClass())) {
                                designWin.edit(currDynamicDFilter);
                            }
                        }
                    } // end
                    // PredictiveModel Nodes
                    else if (element instanceof PredictiveModel) {
                        currPredModel = (PredictiveModel) element;
                        designWin.edit(currPredModel);
                    } // end
                    // FaultDetector Nodes
                    else if (element instanceof FaultDetector) {
                        currFaultDet = (FaultDetector) element;
                        if (((Project) designWin.getElement()).getProjectSettings().isFaultDetEnabled(currFaultDet.getClass())) {
                            designWin.edit(currFaultDet);
                        }
                    } // end
                    // DecisionNode Nodes
                    else if (element instanceof DecisionNode) {
                        currDNode = (DecisionNode) element;
                        designWin.edit(currDNode);
                    } // end
                    // FaultNode Nodes
                    else if (element instanceof FaultNode) {
                        currFNode = (FaultNode) element;
                        designWin.edit(currFNode);
                    } // end
                    // UCond Nodes
                    else if (element instanceof UCond) {
                        currUCond = (UCond) element;
                        designWin.edit(currUCond);
                    } // end
                    // PrognosticModel Nodes
                    else if (element instanceof PrognosticModel) {
                        currProgModel = (PrognosticModel) element;
                        designWin.edit(currProgModel);
                    } // end
                    // DegradationSignal Nodes
                    else if (element instanceof DegradationSignal) {
                        currDegSig = (DegradationSignal) element;
                        designWin.edit(currDegSig);
                    } // end

                } catch (Throwable lastThrowable) {
                    // The error dialog is parented to the design window.
                    ErrorDialog.showErrorDialog(designWin, "Explorer Error", lastThrowable);

                }

            } // end: else-if isLeftMouseButton
        } // end: mousePressed()
    } // end: class MouseHandler
} // end: class ExplorerPane
