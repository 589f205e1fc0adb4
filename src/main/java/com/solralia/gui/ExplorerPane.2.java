package com.solralia.gui;
import com.solralia.core.GUIToolkit;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * Scroll pane that owns one popup menu per kind of explorer node. Manager menus offer Expand,
 * Collapse, List and a create action. Item menus add Rename, Edit and Delete as they apply.
 */
public class ExplorerPane extends JScrollPane {
	/**
	 * Popup menus, one per node kind. Some share a title, so a menu cannot be identified by its
	 * label.
	 */
	private JPopupMenu treePopupMenu;
	private JPopupMenu compMngrPopupMenu;
	private JPopupMenu compPopupMenu;
	private JPopupMenu offlineDSetMngrPopupMenu;
	private JPopupMenu offlineDSetPopupMenu;
	private JPopupMenu offlineDReaderPopupMenu;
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
	private JPopupMenu progModelPopupMenu;
	private JPopupMenu degSigPopupMenu;
	private JPopupMenu degSigMngrPopupMenu;
	private JPopupMenu progModelMngrPopupMenu;
	private JPopupMenu RULFaultDetMngrPopupMenu;
	/**
	 * Submenus for "New ..." and "Replace ..." actions. Here they are created with only a title
	 * and no entries.
	 */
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
	/**
	 * Item fields are kept separately, even where the text is identical, because the shared
	 * actionHandler can only separate them by object identity.
	 */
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
	private JMenuItem expandDegSigMenuItem;
	private JMenuItem collapseDegSigMenuItem;
	private JMenuItem listDegSigMenuItem;
	private JMenuItem renameDegSigMenuItem;
	private JMenuItem editDegSigMenuItem;
	private JMenuItem deleteDegSigMenuItem;
	private JMenuItem plotDegSigMenuItem;
	private JMenuItem expandProgModelMenuItem;
	private JMenuItem collapseProgModelMenuItem;
	private JMenuItem listProgModelMenuItem;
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
	/**
	 * Only these two menus, plus the alias menus, get their items added and ordered inside this
	 * method.
	 */
	private JPopupMenu excludedDataPointsPopupMenu;
	private JPopupMenu excludedDataWindowPopupMenu;

	/**
	 * Builds every popup, submenu and item from scratch. Each call creates new instances, so
	 * anything still holding the old menus or items keeps those stale objects. As Swing components
	 * these must be built and shown on the event dispatch thread.
	 */
	private void buildPopupMenus() {
		// tree
		treePopupMenu = new JPopupMenu("Tree Actions");	
		// Every item gets the same actionHandler reference at creation. It must therefore be
		// assigned before this method runs, and later reassigning the field does not reach items
		// already built. The text "Expand", "Collapse", "List" and others repeats across many
		// menus, so label text cannot tell items apart. Each item has its own field so it can be
		// matched by identity.
		expandTreeMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseTreeMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listTreeMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		// components
		compMngrPopupMenu = new JPopupMenu("Component Manager Actions");	
		expandCompMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseCompMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listCompMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		createCompMenuItem = GUIToolkit.getPrefMenuItem("New Component", actionHandler);
		compPopupMenu = new JPopupMenu("Component Actions");
		expandCompMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseCompMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listCompMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameCompMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		editCompMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);
		deleteCompMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		createProgModelMenu = new JMenu("New Prognostic Model");
		// offline data sets
		offlineDSetMngrPopupMenu = new JPopupMenu("Offline Data Set Manager Actions");
		expandOfflineDSetMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseOfflineDSetMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listOfflineDSetMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		createOfflineDSetMenuItem = GUIToolkit.getPrefMenuItem("New Offline Data Set", actionHandler);
		offlineDSetPopupMenu = new JPopupMenu("Offline Data Set Actions");
		expandOfflineDSetMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseOfflineDSetMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listOfflineDSetMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameOfflineDSetMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		excludePointMenuItem = GUIToolkit.getPrefMenuItem("Exclude Points", actionHandler);
		// This is a check box item, so it carries a selected state. Code reading it should check
		// isSelected rather than treat each click as a one-shot command.
		autoTimeDSetMenuItem = GUIToolkit.getPrefCheckBoxMenuItem("Auto Time Range", actionHandler);
		// Two different reset actions: one for filters applied from the plot window and one for
		// all filters. Keep their handlers distinct.
		resetFiltersMenuItem  = GUIToolkit.getPrefMenuItem("Reset filters applied from plot window", actionHandler);
		resetAllFiltersMenuItem = GUIToolkit.getPrefMenuItem("Reset all filters", actionHandler);
		sampleOfflineDSetMenuItem = GUIToolkit.getPrefMenuItem("Data Sampling", actionHandler);
		syncSourceDSetMenuItem = GUIToolkit.getPrefMenuItem("Set Sync Source", actionHandler);
		autoBindOfflineDSetMenuItem = GUIToolkit.getPrefMenuItem("Auto bind unbound tags", actionHandler);
		deleteOfflineDSetMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		createOfflineDReaderMenu = new JMenu("New Offline Reader");
		// excluded data points
		excludedDataPointsPopupMenu = new JPopupMenu("Excluded Data Points Actions");
		// Assigning inside add() keeps the field and the menu entry in one statement. The order of
		// the add calls is the order shown in the menu.
		excludedDataPointsPopupMenu.add(expandExcludedDataPointsMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler));
		excludedDataPointsPopupMenu.add(collapseExcludedDataPointsMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler));
		excludedDataPointsPopupMenu.add(listExcludedDataPointsMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler));
		// The separator puts Delete apart from the Expand, Collapse and List group.
		excludedDataPointsPopupMenu.addSeparator();
		excludedDataPointsPopupMenu.add(deleteExcludedDataPointsMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler));
		// excluded data window
		excludedDataWindowPopupMenu = new JPopupMenu("Excluded Data Window Actions");
		excludedDataWindowPopupMenu.add(expandExcludedDataWindowMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler));
		excludedDataWindowPopupMenu.add(collapseExcludedDataWindowMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler));
		excludedDataWindowPopupMenu.add(listExcludedDataWindowMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler));
		excludedDataWindowPopupMenu.addSeparator();
		excludedDataWindowPopupMenu.add(deleteExcludedDataWindowMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler));
		// offline readers
		offlineDReaderPopupMenu = new JPopupMenu("Offline Data Reader Actions");
		expandOfflineDReaderMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseOfflineDReaderMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listOfflineDReaderMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameOfflineDReaderMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		editOfflineDReaderMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);
		deleteOfflineDReaderMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		// online data sets
		onlineDSetMngrPopupMenu = new JPopupMenu("Online Data Set Manager Actions");
		expandOnlineDSetMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseOnlineDSetMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listOnlineDSetMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		createOnlineDSetMenuItem = GUIToolkit.getPrefMenuItem("New Online Data Set", actionHandler);
		onlineDSetPopupMenu = new JPopupMenu("Online Data Set Actions");
		expandOnlineDSetMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseOnlineDSetMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listOnlineDSetMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameOnlineDSetMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		sampleOnlineDSetMenuItem = GUIToolkit.getPrefMenuItem("Data Sampling", actionHandler);
		syncSourceOnlineDSetMenuItem = GUIToolkit.getPrefMenuItem("Set Sync Source", actionHandler);
		autoBindOnlineDSetMenuItem = GUIToolkit.getPrefMenuItem("Auto bind unbound tags", actionHandler);
		deleteOnlineDSetMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		createOnlineDReaderMenu = new JMenu("New Online Reader");
		// online readers
		onlineDReaderPopupMenu = new JPopupMenu("Online Data Reader Actions");
		expandOnlineDReaderMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseOnlineDReaderMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listOnlineDReaderMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameOnlineDReaderMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		editOnlineDReaderMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);
		deleteOnlineDReaderMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		// observed tags
		obsTagMngrPopupMenu = new JPopupMenu("Observed Tag Manager Actions");
		expandObsTagMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseObsTagMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listObsTagMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		importObsTagMenuItem = GUIToolkit.getPrefMenuItem("Import tags", actionHandler);
		obsTagPopupMenu = new JPopupMenu("Observed Tag Actions");
		expandObsTagMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseObsTagMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listObsTagMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameObsTagMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		deleteObsTagMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		// aliases
		aliasMngrPopupMenu = new JPopupMenu("Alias Manager Actions");
		// The alias manager menu follows the same pattern: navigation items, a separator, then the
		// create action.
		aliasMngrPopupMenu.add(expandAliasMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler));
		aliasMngrPopupMenu.add(collapseAliasMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler));
		aliasMngrPopupMenu.add(listAliasMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler));
		aliasMngrPopupMenu.addSeparator();
		aliasMngrPopupMenu.add(createAliasMenuItem = GUIToolkit.getPrefMenuItem("New Alias", actionHandler));
		aliasPopupMenu = new JPopupMenu("Alias Actions");
		aliasPopupMenu.add(expandAliasMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler));
		aliasPopupMenu.add(collapseAliasMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler));
		aliasPopupMenu.add(listAliasMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler));
		// The separator splits navigation from Rename and Delete on a single alias.
		aliasPopupMenu.addSeparator();
		aliasPopupMenu.add(renameAliasMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler));
		aliasPopupMenu.add(deleteAliasMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler));
		// correlation models
		corrModelMngrPopupMenu = new JPopupMenu("Correlation Model Manager Actions");
		exportCorrModelMngrMenuItem = GUIToolkit.getPrefMenuItem("Export Fault Detectors", actionHandler);
		expandCorrModelMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseCorrModelMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listCorrModelMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		createCorrModelMenu = new JMenu("New Correlation Model");
		corrModelPopupMenu = new JPopupMenu("Correlation Model Actions");
		expandCorrModelMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseCorrModelMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listCorrModelMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameCorrModelMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		editCorrModelMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);
		deleteCorrModelMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		// training data reducers
		trainDReducerPopupMenu = new JPopupMenu("Calibration Data Reducer Actions");
		expandTrainDReducerMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseTrainDReducerMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listTrainDReducerMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		editTrainDReducerMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);		
		// This submenu is labelled "Replace Reducer", not "New ...". It sits with the data reducer
		// menus rather than under a manager.
		createDReducerMenu = new JMenu("Replace Reducer");
		// This has the same title as trainDReducerPopupMenu. The two are separate objects and must
		// be told apart by field, not label.
		reducerPopupMenu = new JPopupMenu("Calibration Data Reducer Actions");
		// static data filters
		staticDFilterMngrPopupMenu = new JPopupMenu("Static Data Filter Manager Actions");
		expandStaticDFilterMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseStaticDFilterMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listStaticDFilterMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		createStaticDFilterMenu = new JMenu("New Data Filter");
		staticDFilterPopupMenu = new JPopupMenu("Static Data Filter Actions");
		expandStaticDFilterMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseStaticDFilterMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listStaticDFilterMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameStaticDFilterMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		editStaticDFilterMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);		
		deleteStaticDFilterMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		// predictive models
		predModelMngrPopupMenu = new JPopupMenu("Predictive Model Manager Actions");
		expandPredModelMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapsePredModelMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listPredModelMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		createPredModelMenu = new JMenu("New Predictive Model");
		// "Relation" is built in the predictive model manager section, next to the create submenu.
		relationMenuItem = GUIToolkit.getPrefMenuItem("Relation", actionHandler);
		predModelPopupMenu = new JPopupMenu("Predictive Model Actions");
		expandPredModelMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapsePredModelMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listPredModelMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renamePredModelMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		editPredModelMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);	
		deletePredModelMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		// Check box item. Its selected state must be kept in step with the predictive model the
		// popup was opened on.
		maskPredModelMenuItem = GUIToolkit.getPrefCheckBoxMenuItem("Error Masking", actionHandler);
		// fault detectors
		faultDetMngrPopupMenu = new JPopupMenu("Fault Detector Manager Actions");
		expandFaultDetMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseFaultDetMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listFaultDetMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		createFaultDetMenu = new JMenu("New Fault Detector");
		faultDetPopupMenu = new JPopupMenu("Fault Detector Actions");
		expandFaultDetMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseFaultDetMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listFaultDetMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameFaultDetMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		editFaultDetMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);		
		deleteFaultDetMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		// dynamic data filters
		dynamicDFilterMngrPopupMenu = new JPopupMenu("Dynamic Data Filter Manager Actions");
		expandDynamicDFilterMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseDynamicDFilterMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listDynamicDFilterMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		createDynamicDFilterMenu = new JMenu("New Data Filter");
		dynamicDFilterPopupMenu = new JPopupMenu("Dynamic Data Filter Actions");
		expandDynamicDFilterMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseDynamicDFilterMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listDynamicDFilterMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameDynamicDFilterMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		editDynamicDFilterMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);
		deleteDynamicDFilterMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		// decision nodes
		dNodeMngrPopupMenu = new JPopupMenu("Decision Node Manager Actions");
		expandDNodeMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseDNodeMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		// Unlike the per-item Delete, this manager-level item is labelled "Delete Decision Nodes".
		deleteDNodeMngrMenuItem = GUIToolkit.getPrefMenuItem("Delete Decision Nodes", actionHandler);
		listDNodeMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		// Import action on the decision node manager. Its label is kept as shown.
		importDnodeMngrMenuItem = GUIToolkit.getPrefMenuItem("Import DNE", actionHandler);
		createDNodeMenu = new JMenu("New Decision Node");
		// A plain item and the createDNodeMenu submenu both read "New Decision Node". The text
		// alone does not say which one fired.
		newDNodeMngrMenuItem = GUIToolkit.getPrefMenuItem("New Decision Node", actionHandler);
		dNodePopupMenu = new JPopupMenu("Decision Node Actions");
		expandDNodeMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseDNodeMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listDNodeMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameDNodeMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		editDNodeMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);		
		// This plain item and createDNodeCompMenu below both read "New Component".
		editDNodeCompMenuItem = GUIToolkit.getPrefMenuItem("New Component", actionHandler);		
		deleteDNodeMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		plotDNodeMenuItem = GUIToolkit.getPrefMenuItem("Plot", actionHandler);
		createDNodeCompMenu = new JMenu("New Component");
		// The fault node menu has no Rename or Delete items, only Expand, Collapse, List and Edit.
		fNodePopupMenu = new JPopupMenu("Fault Node Actions");
		expandFNodeMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseFNodeMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listFNodeMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		editFNodeMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);
		// bnets
		bNetPopupMenu = new JPopupMenu("BNet Actions");
		expandBNetMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseBNetMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		exportBNetMenuItem = GUIToolkit.getPrefMenuItem("Export", actionHandler);
		// unmodeled conditions
		uCondPopupMenu = new JPopupMenu("Unmodeled Condition Actions");
		expandUCondMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseUCondMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listUCondMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		editUCondMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);
		plotUCondMenuItem = GUIToolkit.getPrefMenuItem("Plot", actionHandler);
		// This submenu is also labelled "New Component", the same as the decision node and
		// prognostic model component submenus.
		createUCondMenu = new JMenu("New Component");
		// prognostic models
		progModelPopupMenu = new JPopupMenu("Prognostic Model Actions");
		expandProgModelMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseProgModelMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listProgModelMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameProgModelMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		editProgModelMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);
		deleteProgModelMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		// This item and createProgModelCompMenu read "New Component", just like the decision node
		// pair above.
		editProgModelCompMenuItem = GUIToolkit.getPrefMenuItem("New Component", actionHandler);		
		createProgModelCompMenu = new JMenu("New Component");
		// prognostic model manager
		progModelMngrPopupMenu = new JPopupMenu("Prognostic Model Manager Actions");
		expandProgModelMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseProgModelMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listProgModelMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		createProgModelMenu = new JMenu("New Prognostic Model");
		// degradation signal
		degSigPopupMenu = new JPopupMenu("Degradation Signal Actions");
		expandDegSigMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseDegSigMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listDegSigMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameDegSigMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		editDegSigMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);
		deleteDegSigMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		plotDegSigMenuItem = GUIToolkit.getPrefMenuItem("Plot", actionHandler);
		// degradation signal manager
		degSigMngrPopupMenu = new JPopupMenu("Degradation Signal Manager Actions");
		expandDegSigMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseDegSigMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listDegSigMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		createDegSigMenu = new JMenu("New Degradation Signal");
		// RUL fault detector manager
		RULFaultDetMngrPopupMenu = new JPopupMenu("Fault Detector Manager Actions");
		expandRULFaultDetMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseRULFaultDetMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listRULFaultDetMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		createRULFaultDetMenu = new JMenu("New RUL Fault Detector");
	}
}
