package com.solralia.gui;

import com.solralia.core.Alias;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.FaultDetector;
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
import com.solralia.model.StaticDataFilterManager;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.DecisionNodeManager;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.CalibrationDataReducer;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.NamableComparator;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

public class ExplorerPane extends JScrollPane {

	/**
	 * This single comparator is shared by all handlers that order elements by name.
	 */
	private static final NamableComparator nameCompare = new NamableComparator();

	private JMenu createOfflineDReaderMenu;

	private JMenu createOnlineDReaderMenu;

	private JMenu createCorrModelMenu;

	private JMenu createDReducerMenu;

	private JMenu createStaticDFilterMenu;

	private JMenu createPredModelMenu;

	private JMenu createFaultDetMenu;

	private JMenu createDynamicDFilterMenu;

	private JMenu createDNodeMenu;

	private JMenu createDNodeCompMenu;

	private JMenu createUCondMenu;

	private JMenu createDegSigMenu;

	private JMenu createProgModelCompMenu;

	private JMenu createProgModelMenu;

	private JMenu createRULFaultDetMenu;

	private JMenuItem expandTreeMenuItem;

	private JMenuItem collapseTreeMenuItem;

	private JMenuItem listTreeMenuItem;

	private JMenuItem expandCompMngrMenuItem;

	private JMenuItem collapseCompMngrMenuItem;

	private JMenuItem listCompMngrMenuItem;

	private JMenuItem createCompMenuItem;

	private JMenuItem expandCompMenuItem;

	private JMenuItem collapseCompMenuItem;

	private JMenuItem listCompMenuItem;

	private JMenuItem renameCompMenuItem;

	private JMenuItem editCompMenuItem;

	private JMenuItem deleteCompMenuItem;

	private JMenuItem renameDegSigMenuItem;

	private JMenuItem editDegSigMenuItem;

	private JMenuItem deleteDegSigMenuItem;

	private JMenuItem plotDegSigMenuItem;

	private JMenuItem renameProgModelMenuItem;

	private JMenuItem editProgModelMenuItem;

	private JMenuItem deleteProgModelMenuItem;

	private JMenuItem editProgModelCompMenuItem;

	private JMenuItem expandOfflineDSetMngrMenuItem;

	private JMenuItem collapseOfflineDSetMngrMenuItem;

	private JMenuItem listOfflineDSetMngrMenuItem;

	private JMenuItem createOfflineDSetMenuItem;

	private JMenuItem expandOfflineDSetMenuItem;

	private JMenuItem collapseOfflineDSetMenuItem;

	private JMenuItem listOfflineDSetMenuItem;

	private JMenuItem renameOfflineDSetMenuItem;

	private JMenuItem excludePointMenuItem;

	private JMenuItem autoTimeDSetMenuItem;

	private JMenuItem sampleOfflineDSetMenuItem;

	private JMenuItem syncSourceDSetMenuItem;

	private JMenuItem deleteOfflineDSetMenuItem;

	private JMenuItem resetFiltersMenuItem;

	private JMenuItem resetAllFiltersMenuItem;

	private JMenuItem autoBindOfflineDSetMenuItem;

	private JMenuItem expandOfflineDReaderMenuItem;

	private JMenuItem collapseOfflineDReaderMenuItem;

	private JMenuItem listOfflineDReaderMenuItem;

	private JMenuItem renameOfflineDReaderMenuItem;

	private JMenuItem editOfflineDReaderMenuItem;

	private JMenuItem deleteOfflineDReaderMenuItem;

	private JMenuItem expandExcludedDataPointsMenuItem;

	private JMenuItem collapseExcludedDataPointsMenuItem;

	private JMenuItem listExcludedDataPointsMenuItem;

	private JMenuItem deleteExcludedDataPointsMenuItem;

	private JMenuItem expandExcludedDataWindowMenuItem;

	private JMenuItem collapseExcludedDataWindowMenuItem;

	private JMenuItem listExcludedDataWindowMenuItem;

	private JMenuItem deleteExcludedDataWindowMenuItem;

	private JMenuItem expandOnlineDSetMngrMenuItem;

	private JMenuItem collapseOnlineDSetMngrMenuItem;

	private JMenuItem listOnlineDSetMngrMenuItem;

	private JMenuItem createOnlineDSetMenuItem;

	private JMenuItem expandOnlineDSetMenuItem;

	private JMenuItem collapseOnlineDSetMenuItem;

	private JMenuItem listOnlineDSetMenuItem;

	private JMenuItem sampleOnlineDSetMenuItem;

	private JMenuItem renameOnlineDSetMenuItem;

	private JMenuItem syncSourceOnlineDSetMenuItem;

	private JMenuItem deleteOnlineDSetMenuItem;

	private JMenuItem autoBindOnlineDSetMenuItem;

	private JMenuItem expandOnlineDReaderMenuItem;

	private JMenuItem collapseOnlineDReaderMenuItem;

	private JMenuItem listOnlineDReaderMenuItem;

	private JMenuItem renameOnlineDReaderMenuItem;

	private JMenuItem editOnlineDReaderMenuItem;

	private JMenuItem deleteOnlineDReaderMenuItem;

	private JMenuItem expandObsTagMenuItem;

	private JMenuItem collapseObsTagMenuItem;

	private JMenuItem listObsTagMenuItem;

	private JMenuItem relationMenuItem;

	/**
	 * Handles menu action events from the explorer tree and forwards them to the design window
	 */
	class ActionHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent event) {
			Object source = event.getSource();
			// The tree's selection model must be a ModelTreeSelectionModel. This cast happens
			// before the try, so a ClassCastException here is not caught by the error dialog.
			ModelTreeSelectionModel treeModel = (ModelTreeSelectionModel) tree.getSelectionModel();
			// The branches are independent if-chains and create-menu scans. Each create scan
			// returns on a match. The other branches fall through, but since event sources are
			// distinct objects, at most one action matches.
			try {
				// All expand items act the same way: they expand the current selection path,
				// whatever node kind it is.
				if (source == expandTreeMenuItem || source == expandCompMngrMenuItem
						|| source == expandCompMenuItem || source == expandOfflineDSetMngrMenuItem
						|| source == expandOfflineDSetMenuItem
						|| source == expandOfflineDReaderMenuItem
						|| source == expandExcludedDataPointsMenuItem
						|| source == expandExcludedDataWindowMenuItem
						|| source == expandOnlineDSetMngrMenuItem
						|| source == expandOnlineDSetMenuItem
						|| source == expandOnlineDReaderMenuItem || source == expandObsTagMenuItem
						|| source == expandObsTagMngrMenuItem || source == expandAliasMngrMenuItem
						|| source == expandAliasMenuItem || source == expandCorrModelMngrMenuItem
						|| source == expandCorrModelMenuItem
						|| source == expandTrainDReducerMenuItem || source == expandDReducerMenuItem
						|| source == expandStaticDFilterMngrMenuItem
						|| source == expandStaticDFilterMenuItem
						|| source == expandPredModelMngrMenuItem
						|| source == expandPredModelMenuItem
						|| source == expandFaultDetMngrMenuItem
						|| source == expandFaultDetMenuItem
						|| source == expandDynamicDFilterMngrMenuItem
						|| source == expandDynamicDFilterMenuItem
						|| source == expandDNodeMngrMenuItem || source == expandDNodeMenuItem
						|| source == expandFNodeMenuItem || source == expandUCondMenuItem
						|| source == expandProgModelMngrMenuItem
						|| source == expandRULFaultDetMngrMenuItem
						|| source == expandDegSigMngrMenuItem) {
					expand(tree.getSelectionPath());
				} else if (source == collapseTreeMenuItem || source == collapseCompMngrMenuItem
						|| source == collapseCompMenuItem
						|| source == collapseOfflineDSetMngrMenuItem
						|| source == collapseOfflineDSetMenuItem
						|| source == collapseOfflineDReaderMenuItem
						|| source == collapseExcludedDataPointsMenuItem
						|| source == collapseExcludedDataWindowMenuItem
						|| source == collapseOnlineDSetMngrMenuItem
						|| source == collapseOnlineDSetMenuItem
						|| source == collapseOnlineDReaderMenuItem || source == collapseObsTagMenuItem
						|| source == collapseObsTagMngrMenuItem || source == collapseAliasMngrMenuItem
						|| source == collapseAliasMenuItem
						|| source == collapseCorrModelMngrMenuItem
						|| source == collapseCorrModelMenuItem
						|| source == collapseTrainDReducerMenuItem
						|| source == collapseDReducerMenuItem
						|| source == collapseStaticDFilterMngrMenuItem
						|| source == collapseStaticDFilterMenuItem
						|| source == collapsePredModelMngrMenuItem
						|| source == collapsePredModelMenuItem
						|| source == collapseFaultDetMngrMenuItem
						|| source == collapseFaultDetMenuItem
						|| source == collapseDynamicDFilterMngrMenuItem
						|| source == collapseDynamicDFilterMenuItem
						|| source == collapseDNodeMngrMenuItem || source == collapseDNodeMenuItem
						|| source == collapseFNodeMenuItem || source == collapseUCondMenuItem
						|| source == collapseProgModelMngrMenuItem
						|| source == collapseRULFaultDetMngrMenuItem
						|| source == collapseDegSigMngrMenuItem) {
					// All collapse items act the same way on the current selection path.
					collapse(tree.getSelectionPath());
				} else if (source == listTreeMenuItem || source == listCompMngrMenuItem
						|| source == listCompMenuItem
						|| source == listOfflineDSetMngrMenuItem
						|| source == listOfflineDSetMenuItem
						|| source == listOfflineDReaderMenuItem
						|| source == listExcludedDataPointsMenuItem
						|| source == listExcludedDataWindowMenuItem
						|| source == listOnlineDSetMngrMenuItem
						|| source == listOnlineDSetMenuItem
						|| source == listOnlineDReaderMenuItem || source == listObsTagMenuItem
						|| source == listObsTagMngrMenuItem || source == listAliasMngrMenuItem
						|| source == listAliasMenuItem || source == listCorrModelMngrMenuItem
						|| source == listCorrModelMenuItem
						|| source == listTrainDReducerMenuItem || source == listDReducerMenuItem
						|| source == listStaticDFilterMngrMenuItem
						|| source == listStaticDFilterMenuItem
						|| source == listPredModelMngrMenuItem || source == listPredModelMenuItem
						|| source == listFaultDetMngrMenuItem || source == listFaultDetMenuItem
						|| source == listDynamicDFilterMngrMenuItem
						|| source == listDynamicDFilterMenuItem
						|| source == listDNodeMngrMenuItem || source == listDNodeMenuItem
						|| source == listFNodeMenuItem || source == listUCondMenuItem
						|| source == listProgModelMngrMenuItem
						|| source == listRULFaultDetMngrMenuItem
						|| source == listDegSigMngrMenuItem) {
					// All list items act the same way on the current selection path.
					list(tree.getSelectionPath());
				} else if (source == createCompMenuItem) {
					designWin.createComp();
				} else if (source == renameCompMenuItem) {
					designWin.rename(currComp);
				} else if (source == editCompMenuItem) {
					designWin.edit(currComp);
				} else if (source == deleteCompMenuItem) {
					if (treeModel.isMultiSelect()) {
						ArrayList<MComponent> others = new ArrayList<MComponent>();
						// Every selected object is cast to MComponent. A selection that mixes node
						// types throws ClassCastException, which the catch below shows in the
						// dialog.
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((MComponent) obj);
						}
						// The list is passed as a raw List to select the list overload of delete.
						designWin.delete((List) others);
					} else {
						designWin.delete(currComp);
					}
				} else if (source == createOfflineDSetMenuItem) {
					designWin.createOfflineDataSet();
				} else if (source == renameOfflineDSetMenuItem) {
					designWin.rename(currOfflineDSet);
				} else if (source == excludePointMenuItem) {
					designWin.excludePoints(currOfflineDSet);
				} else if (source == resetFiltersMenuItem) {
					designWin.clearPlotFilter(currOfflineDSet);
				} else if (source == resetAllFiltersMenuItem) {
					designWin.clearAllFilters(currOfflineDSet);
				} else if (source == autoTimeDSetMenuItem) {
					// The item's selected state is read after the click, so the new check state is
					// passed on.
					designWin.setAutoTimeRange(currOfflineDSet,
							autoTimeDSetMenuItem.isSelected());
				} else if (source == sampleOfflineDSetMenuItem) {
					designWin.setSamplingPeriod(currOfflineDSet);
				} else if (source == syncSourceDSetMenuItem) {
					designWin.setSyncSource(currOfflineDSet);
				} else if (source == autoBindOfflineDSetMenuItem) {
					designWin.resolveBinding(currOfflineDSet);
				} else if (source == deleteOfflineDSetMenuItem) {
					if (treeModel.isMultiSelect()) {
						ArrayList<OfflineDataSet> others = new ArrayList<OfflineDataSet>();
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((OfflineDataSet) obj);
						}
						// A multi-delete passes the owning manager and a plural label together
						// with the selected items.
						designWin.delete(others,
								((Project) designWin.getElement()).getOfflineDataSetManager(),
								"Offline Data Sets");
					} else {
						designWin.delete(currOfflineDSet);
					}
				}
				// Create items are built per reader type. The clicked item's text is passed as the
				// type name, and the handler returns on the first match.
				for (int i = 0; i < createOfflineDReaderMenu.getItemCount(); i++) {
					JMenuItem menuItem = createOfflineDReaderMenu.getItem(i);
					if (source == menuItem) {
						designWin.createOfflineDataReader(currOfflineDSet,
								menuItem.getText());
						return;
					}
				}
				if (source == renameOfflineDReaderMenuItem) {
					designWin.rename(currOfflineDReader);
				} else if (source == editOfflineDReaderMenuItem) {
					// The wait cursor is restored in finally, so a failing edit still leaves the
					// default cursor.
					try {
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						designWin.edit(currOfflineDReader);
					} finally {
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				} else if (source == deleteOfflineDReaderMenuItem) {
					if (treeModel.isMultiSelect()) {
						ArrayList<OfflineDataReader> others = new ArrayList<OfflineDataReader>();
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((OfflineDataReader) obj);
						}
						// The parent for a multi-delete is read from the first selected reader
						// only.
						designWin.delete(others,
								(OfflineDataSet) others.get(0).getParent(), "Offline Data Readers");
					} else {
						designWin.delete(currOfflineDReader);
					}
				} else if (source == deleteExcludedDataPointsMenuItem) {
					designWin.delete(currExcludedDataPoints);
				} else if (source == deleteExcludedDataWindowMenuItem) {
					designWin.delete(currExcludedWin);
				} else if (source == createOnlineDSetMenuItem) {
					designWin.createOnlineDataSet();
				} else if (source == renameOnlineDSetMenuItem) {
					designWin.rename(currOnlineDSet);
				} else if (source == sampleOnlineDSetMenuItem) {
					designWin.setSamplingPeriod(currOnlineDSet);
				} else if (source == syncSourceOnlineDSetMenuItem) {
					designWin.setSyncSource(currOnlineDSet);
				} else if (source == autoBindOnlineDSetMenuItem) {
					designWin.resolveBinding(currOnlineDSet);
				} else if (source == deleteOnlineDSetMenuItem) {
					if (treeModel.isMultiSelect()) {
						ArrayList<OnlineDataSet> others = new ArrayList<OnlineDataSet>();
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((OnlineDataSet) obj);
						}
						designWin.delete(others,
								((Project) designWin.getElement()).getOnlineDataSetManager(),
								"Online Data Sets");
					} else {
						designWin.delete(currOnlineDSet);
					}
				}
				// Create items are built per reader type. The clicked item's text names the type
				// to create.
				for (int i = 0; i < createOnlineDReaderMenu.getItemCount(); i++) {
					JMenuItem menuItem = createOnlineDReaderMenu.getItem(i);
					if (source == menuItem) {
						designWin.createOnlineDataReader(currOnlineDSet,
								menuItem.getText());
						return;
					}
				}
				if (source == renameOnlineDReaderMenuItem) {
					designWin.rename(currOnlineDReader);
				} else if (source == editOnlineDReaderMenuItem) {
					// The wait cursor is restored in finally, so a failing edit still leaves the
					// default cursor.
					try {
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						designWin.edit(currOnlineDReader);
					} finally {
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				} else if (source == deleteOnlineDReaderMenuItem) {
					if (treeModel.isMultiSelect()) {
						ArrayList<OnlineDataReader> others = new ArrayList<OnlineDataReader>();
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((OnlineDataReader) obj);
						}
						designWin.delete(others,
								(OnlineDataSet) others.get(0).getParent(), "Online Data Readers");
					} else {
						designWin.delete(currOnlineDReader);
					}
				} else if (source == exportCorrModelMngrMenuItem) {
					designWin.exportFaultDetectors();
				} else if (source == importObsTagMenuItem) {
					designWin.importTags();
				} else if (source == deleteDNodeMngrMenuItem) {
					DecisionNodeManager dNodeMngr = ((Project) designWin.getElement())
							.getDecisionExpertManager().getBNet().getDecisionNodeManager();
					designWin.delete(dNodeMngr);
				} else if (source == importDnodeMngrMenuItem) {
					designWin.importDne();
				} else if (source == renameObsTagMenuItem) {
					designWin.rename(currObsTag);
				} else if (source == deleteObsTagMenuItem) {
					if (treeModel.isMultiSelect()) {
						ArrayList<ObservedTag> others = new ArrayList<ObservedTag>();
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((ObservedTag) obj);
						}
						designWin.delete(others,
								((Project) designWin.getElement()).getObsTagManager(),
								"Observed Tags");
					} else {
						designWin.delete(currObsTag);
					}
				} else if (source == createAliasMenuItem) {
					designWin.createAlias(currAliasMngr);
				} else if (source == renameAliasMenuItem) {
					designWin.rename((Alias) currAlias);
				} else if (source == deleteAliasMenuItem) {
					designWin.delete((Alias) currAlias);
				}
				for (int i = 0; i < createCorrModelMenu.getItemCount(); i++) {
					JMenuItem menuItem = createCorrModelMenu.getItem(i);
					if (source == menuItem) {
						designWin.createCorrModel(menuItem.getText());
						return;
					}
				}
				if (source == renameCorrModelMenuItem) {
					designWin.rename(currCorrModel);
				} else if (source == editCorrModelMenuItem) {
					designWin.edit(currCorrModel);
				} else if (source == deleteCorrModelMenuItem) {
					if (treeModel.isMultiSelect()) {
						ArrayList<CorrelationModel> others = new ArrayList<CorrelationModel>();
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((CorrelationModel) obj);
						}
						designWin.delete(others,
								((Project) designWin.getElement()).getCorrModelManager(),
								"Correlation Models");
					} else {
						designWin.delete(currCorrModel);
					}
				} else if (source == editTrainDReducerMenuItem) {
					// The edit targets the parent of the current reducer, which must be a
					// CalibrationDataReducer.
					designWin.edit(
							(CalibrationDataReducer) currReducer.getParent());
				}
				for (int i = 0; i < createDReducerMenu.getItemCount(); i++) {
					JMenuItem menuItem = createDReducerMenu.getItem(i);
					if (source == menuItem) {
						designWin.createDataReducer(currTrainDReducer,
								menuItem.getText());
						return;
					}
				}
				for (int i = 0; i < createStaticDFilterMenu.getItemCount(); i++) {
					JMenuItem menuItem = createStaticDFilterMenu.getItem(i);
					if (source == menuItem) {
						designWin.createStaticDFilter(
								currStaticDFilterMngr, menuItem.getText());
						return;
					}
				}
				if (source == renameStaticDFilterMenuItem) {
					designWin.rename(currStaticDFilter);
				} else if (source == editStaticDFilterMenuItem) {
					// A multi-select edit sends the current filter plus the other selected filters
					// that have the same StaticDataFilterManager. Selected filters under a
					// different manager are left out, and the current filter is never repeated in
					// the list.
					if (treeModel.isMultiSelect()) {
						ArrayList<StaticDataFilter> others = new ArrayList<StaticDataFilter>();
						StaticDataFilterManager parent = UserToolkit
								.getParent(StaticDataFilterManager.class, currStaticDFilter);
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							if (obj != currStaticDFilter && UserToolkit.getParent(
									StaticDataFilterManager.class,
									(StaticDataFilter) obj) == parent) {
								others.add((StaticDataFilter) obj);
							}
						}
						designWin.edit(currStaticDFilter, others,
								parent);
					} else {
						designWin.edit(currStaticDFilter);
					}
				} else if (source == deleteStaticDFilterMenuItem) {
					if (treeModel.isMultiSelect()) {
						ArrayList<StaticDataFilter> others = new ArrayList<StaticDataFilter>();
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((StaticDataFilter) obj);
						}
						designWin.delete(others,
								(StaticDataFilterManager) others.get(0).getParent(),
								"Static Data Filters");
					} else {
						designWin.delete(currStaticDFilter);
					}
				} else if (source == relationMenuItem) {
					// The relation choice comes from a dialog instead of a submenu. A null result
					// means the dialog was cancelled. The method returns in both cases, so the
					// scans below are skipped.
					Object value = OptionsPane.showSingleSelectionDialog(designWin, designWin,
							"Functions", "Select Function",
							new ArrayList<>(PredictiveModelManager.getRelationTypeNames())
									.toArray(),
							null, null);
					if (value != null) {
						designWin.createPredModel(currPredModelMngr,
								(String) value);
					}
					return;
				}
				for (int i = 0; i < createProgModelMenu.getItemCount(); i++) {
					JMenuItem menuItem = createProgModelMenu.getItem(i);
					if (source == menuItem) {
						designWin.createPrognosticModel(currProgModelMngr,
								menuItem.getText());
						return;
					}
				}
				if (source == renameProgModelMenuItem) {
					designWin.rename(currProgModel);
				} else if (source == editProgModelMenuItem) {
					designWin.edit(currProgModel);
				} else if (source == deleteProgModelMenuItem) {
					if (treeModel.isMultiSelect()) {
						ArrayList<PrognosticModel> others = new ArrayList<PrognosticModel>();
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((PrognosticModel) obj);
						}
						designWin.delete(others,
								((Project) designWin.getElement()).getProgModelManager(),
								"Prognostic Models");
					} else {
						designWin.delete(currProgModel);
					}
				}
				for (int i = 0; i < createDegSigMenu.getItemCount(); i++) {
					JMenuItem menuItem = createDegSigMenu.getItem(i);
					if (source == menuItem) {
						designWin.createDegradationSignal(currDegSigMngr,
								menuItem.getText());
						return;
					}
				}
				if (source == renameDegSigMenuItem) {
					designWin.rename(currDegSig);
				} else if (source == editDegSigMenuItem) {
					designWin.edit(currDegSig);
				} else if (source == deleteDegSigMenuItem) {
					if (treeModel.isMultiSelect()) {
						ArrayList<DegradationSignal> others = new ArrayList<DegradationSignal>();
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((DegradationSignal) obj);
						}
						designWin.delete(others,
								((Project) designWin.getElement()).getDegSignalManager(),
								"Degradation Signals");
					} else {
						designWin.delete(currDegSig);
					}
				} else if (source == plotDegSigMenuItem) {
					// plot takes a list, so the single selected signal is wrapped in a one-element
					// list.
					ArrayList<Object> degSigs = new ArrayList<Object>();
					degSigs.add(currDegSig);
					degSigs.trimToSize();
					designWin.plot(degSigs, "All Phases");
				}
				for (int i = 0; i < createPredModelMenu.getItemCount(); i++) {
					JMenuItem menuItem = createPredModelMenu.getItem(i);
					if (source == menuItem) {
						designWin.createPredModel(currPredModelMngr,
								menuItem.getText());
						return;
					}
				}
				if (source == renamePredModelMenuItem) {
					designWin.rename(currPredModel);
				} else if (source == editPredModelMenuItem) {
					designWin.edit(currPredModel);
				} else if (source == deletePredModelMenuItem) {
					if (treeModel.isMultiSelect()) {
						ArrayList<PredictiveModel> others = new ArrayList<PredictiveModel>();
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((PredictiveModel) obj);
						}
						designWin.delete(others,
								(PredictiveModelManager) others.get(0).getParent(),
								"Predictive Models");
					} else {
						designWin.delete(currPredModel);
					}
				} else if (source == maskPredModelMenuItem) {
					// The mask toggle is applied only when a single item is selected. With a
					// multi-selection the click changes nothing in the model.
					if (!treeModel.isMultiSelect()) {
						designWin.mask(currPredModel,
								maskPredModelMenuItem.isSelected());
					}
				}
				for (int i = 0; i < createFaultDetMenu.getItemCount(); i++) {
					JMenuItem menuItem = createFaultDetMenu.getItem(i);
					if (source == menuItem) {
						designWin.createFaultDet(currFaultDetMngr,
								menuItem.getText());
						return;
					}
				}
				for (int i = 0; i < createRULFaultDetMenu.getItemCount(); i++) {
					JMenuItem menuItem = createRULFaultDetMenu.getItem(i);
					if (source == menuItem) {
						designWin.createFaultDet(currRULFaultDetMngr,
								menuItem.getText());
						return;
					}
				}
				if (source == renameFaultDetMenuItem) {
					designWin.rename(currFaultDet);
				} else if (source == editFaultDetMenuItem) {
					// As with static filters, a multi-select edit sends only the other selected
					// detectors that have the same FaultDetectorManager as the current one.
					if (treeModel.isMultiSelect()) {
						ArrayList<FaultDetector> others = new ArrayList<FaultDetector>();
						FaultDetectorManager parent = UserToolkit
								.getParent(FaultDetectorManager.class, currFaultDet);
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							if (obj != currFaultDet && UserToolkit.getParent(
									FaultDetectorManager.class, (FaultDetector) obj) == parent) {
								others.add((FaultDetector) obj);
							}
						}
						designWin.edit(currFaultDet, others, parent);
					} else {
						designWin.edit(currFaultDet);
					}
				} else if (source == deleteFaultDetMenuItem) {
					if (treeModel.isMultiSelect()) {
						ArrayList<FaultDetector> others = new ArrayList<FaultDetector>();
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((FaultDetector) obj);
						}
						// Fault detectors are deleted as a plain list, with no manager or label.
						designWin.delete(others);
					} else {
						designWin.delete(currFaultDet);
					}
				}
				for (int i = 0; i < createDynamicDFilterMenu.getItemCount(); i++) {
					JMenuItem menuItem = createDynamicDFilterMenu.getItem(i);
					if (source == menuItem) {
						designWin.createDynamicDFilter(
								currDynamicDFilterMngr, menuItem.getText());
						return;
					}
				}
				if (source == renameDynamicDFilterMenuItem) {
					designWin.rename(currDynamicDFilter);
				} else if (source == editDynamicDFilterMenuItem) {
					// A multi-select edit sends only the other selected dynamic filters that have
					// the same DynamicDataFilterManager as the current one.
					if (treeModel.isMultiSelect()) {
						ArrayList<DynamicDataFilter> others = new ArrayList<DynamicDataFilter>();
						DynamicDataFilterManager parent = UserToolkit
								.getParent(DynamicDataFilterManager.class, currDynamicDFilter);
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							if (obj != currDynamicDFilter && UserToolkit.getParent(
									DynamicDataFilterManager.class,
									(DynamicDataFilter) obj) == parent) {
								others.add((DynamicDataFilter) obj);
							}
						}
						designWin.edit(currDynamicDFilter, others,
								parent);
					} else {
						designWin.edit(currDynamicDFilter);
					}
				} else if (source == deleteDynamicDFilterMenuItem) {
					if (treeModel.isMultiSelect()) {
						ArrayList<DynamicDataFilter> others = new ArrayList<DynamicDataFilter>();
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((DynamicDataFilter) obj);
						}
						designWin.delete(others,
								(DynamicDataFilterManager) others.get(0).getParent(),
								"Dynamic Data Filters");
					} else {
						designWin.delete(currDynamicDFilter);
					}
				}
				// Exporting the network returns at once, so no later scan runs.
				if (source == exportBNetMenuItem) {
					designWin.exportBNet(currBNet);
					return;
				} else if (source == newDNodeMngrMenuItem) {
					// The option list is component names sorted by name, then a separator, then
					// each correlation model's observed signal names sorted by name.
					ArrayList<Object> sigComps = new ArrayList<Object>();
					ArrayList<MComponent> comps = ((Project) designWin.getElement())
							.getCompManager().getElements();
					Collections.sort(comps, new Comparator<MComponent>() {
						@Override
						public int compare(MComponent c1, MComponent c2) {
							return c1.getName().compareTo(c2.getName());
						}

					});
					for (MComponent comp : comps) {
						sigComps.add(comp.getName());
					}
					comps = null;
					// components come before the separator, signals after it
					JSeparator sep = new JSeparator();
					sigComps.add(sep);
					for (CorrelationModel corrModel : ((Project) designWin.getElement())
							.getCorrModelManager().getElements()) {
						ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
						ArrayList<ObservedSignal> obsSigs = obsSigMngr.getElements();
						Collections.sort(obsSigs, new Comparator<ObservedSignal>() {
							@Override
							public int compare(ObservedSignal s1, ObservedSignal s2) {
								return s1.getName().compareTo(s2.getName());
							}

						});
						for (ObservedSignal obsSig : obsSigs) {
							sigComps.add(obsSig.getName());
						}
						obsSigs = null;
					}
					// The list is copied before toArray, so the dialog gets its own array while
					// sigComps stays available for the index lookups below.
					Object value = OptionsPane.showSingleSelectionDialog(designWin, designWin,
							"Components/Signals", "Select asscociated Component or Signal",
							new ArrayList<Object>(sigComps).toArray(), null, null);
					if (value != null) {
						// The separator object itself is one of the dialog's options. Its position
						// splits the list: an earlier index means a component name and a later
						// index means a signal name. If the separator itself is chosen, neither
						// branch runs.
						if (sigComps.indexOf(value) < sigComps.indexOf(sep)) {
							designWin.createCompDNode(currDNodeMngr,
									(String) value);
						} else if (sigComps.indexOf(value) > sigComps.indexOf(sep)) {
							designWin.createSigDNode(currDNodeMngr,
									(String) value);
						}
					}
					return;
				}
				// JMenu.getItem returns null for a separator, so sepIndx counts the separators
				// passed so far. Items before the first separator create component nodes and items
				// after it create signal nodes. The menu must therefore list components first,
				// then a separator, then signals.
				int sepIndx = 0;
				for (int i = 0; i < createDNodeMenu.getItemCount(); i++) {
					JMenuItem menuItem = createDNodeMenu.getItem(i);
					if (menuItem == null) {
						sepIndx++;
					} else if (source == menuItem) {
						if (sepIndx == 0) {
							designWin.createCompDNode(currDNodeMngr,
									menuItem.getText());
						} else {
							designWin.createSigDNode(currDNodeMngr,
									menuItem.getText());
						}
						return;
					}
				}
				// The chosen MComponent object itself is passed on, not its name. A null choice
				// means cancel.
				if (source == editProgModelCompMenuItem) {
					ArrayList<MComponent> comps = ((Project) designWin.getElement())
							.getCompManager().getElements();
					Collections.sort(comps, nameCompare);
					Object value = OptionsPane.showSingleSelectionDialog(designWin, designWin,
							"Change Component association", "Select asscociated Component",
							comps.toArray(), null, null);
					if (value != null) {
						designWin.createProgModelComp(currProgModel,
								(MComponent) value);
					}
					return;
				} else if (source == editDNodeCompMenuItem) {
					// This builds the same option layout as the create dialog above (components,
					// separator, signals), but it is sorted with the shared name comparator.
					ArrayList<Object> sigComps = new ArrayList<Object>();
					ArrayList<MComponent> comps = ((Project) designWin.getElement())
							.getCompManager().getElements();
					Collections.sort(comps, nameCompare);
					for (MComponent comp : comps) {
						sigComps.add(comp.getName());
					}
					comps = null;
					JSeparator sep = new JSeparator();
					sigComps.add(sep);
					for (CorrelationModel corrModel : ((Project) designWin.getElement())
							.getCorrModelManager().getElements()) {
						ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
						ArrayList<ObservedSignal> obsSigs = obsSigMngr.getElements();
						Collections.sort(obsSigs, nameCompare);
						for (ObservedSignal obsSig : obsSigs) {
							sigComps.add(obsSig.getName());
						}
						obsSigs = null;
					}
					Object value = OptionsPane.showSingleSelectionDialog(designWin, designWin,
							"Change Component/Signal association",
							"Select asscociated Component or Signal",
							new ArrayList<Object>(sigComps).toArray(), null, null);
					if (value != null) {
						// The separator's index splits the choice as in the create dialog above:
						// before it is a component, after it is a signal, and choosing the
						// separator does nothing.
						if (sigComps.indexOf(value) < sigComps.indexOf(sep)) {
							designWin.createDNodeComp(currDNode,
									(String) value);
						} else if (sigComps.indexOf(value) > sigComps.indexOf(sep)) {
							designWin.createDNodeSig(currDNode,
									(String) value);
						}
					}
					return;
				} else if (source == renameDNodeMenuItem) {
					designWin.rename(currDNode);
				} else if (source == editDNodeMenuItem) {
					designWin.edit(currDNode);
				} else if (source == deleteDNodeMenuItem) {
					if (treeModel.isMultiSelect()) {
						ArrayList<DecisionNode> others = new ArrayList<DecisionNode>();
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((DecisionNode) obj);
						}
						designWin.delete(others,
								(DecisionNodeManager) others.get(0).getParent(), "Decision Nodes");
					} else {
						designWin.delete(currDNode);
					}
				} else if (source == plotDNodeMenuItem) {
					// plot takes a list, so the single selected node is wrapped in a one-element
					// list.
					ArrayList<Object> dnodes = new ArrayList<Object>();
					dnodes.add(currDNode);
					dnodes.trimToSize();
					designWin.plot(dnodes, "All Phases");
				}
				// This is reset because the same counter is reused for the next menu, which
				// follows the same rule: components before the separator, signals after it.
				sepIndx = 0;
				for (int i = 0; i < createDNodeCompMenu.getItemCount(); i++) {
					JMenuItem menuItem = createDNodeCompMenu.getItem(i);
					if (menuItem == null) {
						sepIndx++;
					} else if (source == menuItem) {
						if (sepIndx == 0) {
							designWin.createDNodeComp(currDNode,
									menuItem.getText());
						} else {
							designWin.createDNodeSig(currDNode,
									menuItem.getText());
						}
						return;
					}
				}
				if (source == editFNodeMenuItem) {
					designWin.edit(currFNode);
				} else if (source == editUCondMenuItem) {
					designWin.edit(currUCond);
				} else if (source == plotUCondMenuItem) {
					ArrayList<Object> ucondList = new ArrayList<Object>();
					// Only the first expert node of the condition is plotted. If the condition has
					// no expert nodes, get(0) throws and the error dialog is shown.
					ucondList.add(currUCond.getExpertNodes().get(0));
					ucondList.trimToSize();
					designWin.plot(ucondList, "All Phases");
				}
				for (int i = 0; i < createUCondMenu.getItemCount(); i++) {
					JMenuItem menuItem = createUCondMenu.getItem(i);
					if (source == menuItem) {
						designWin.createUCond(currUCond,
								menuItem.getText());
						return;
					}
				}
			} catch (Throwable lastThrowable) {
				// Catching Throwable means any failure in the handlers above, such as a bad cast
				// on a mixed multi-selection, is reported in a dialog. It does not propagate out
				// of the listener.
				ErrorDialog.showErrorDialog(designWin, "Explorer Error", lastThrowable);
			}
			// This loop sits outside the try, so a Throwable from it is not shown in the error
			// dialog. It also runs after any branch above that did not return. Null entries are
			// separators and are skipped.
			for (int i = 0; i < createProgModelCompMenu.getItemCount(); i++) {
				JMenuItem menuItem = createProgModelCompMenu.getItem(i);
				if (menuItem != null && source == menuItem) {
					// The item's text is looked up as a component name in the project's component
					// manager.
					designWin.createProgModelComp(currProgModel,
							((Project) designWin.getElement()).getCompManager()
									.getElement(menuItem.getText()));
					return;
				}
			}
		} // actionPerformed
	} // ActionHandler
} // ExplorerPane
