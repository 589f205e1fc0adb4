/*
 * Shows a project's element hierarchy in a JTree inside a scroll pane and turns tree gestures into
 * calls on the owning DesignWindow. A right-click rebuilds the popup for the clicked node's
 * user-object type and stores that object in one of the curr* fields; ActionHandler then matches
 * the chosen menu item by reference and passes that curr* field, or every selected user object, to
 * the DesignWindow. Selection changes refresh the property panel, and treeableChanged rebuilds
 * tree nodes on the event dispatch thread. ModelTreeSelectionModel limits multi-selections to one
 * user-object class, and ModelTreeRenderer colors nodes by verification result and enabled state.
 */
package com.solralia.gui;
import com.solralia.core.Alias;
import com.solralia.core.Calibration;
import com.solralia.core.DataFilter;
import com.solralia.core.DataReducer;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.FaultDetector;
import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.Parentable;
import com.solralia.core.Pluggable;
import com.solralia.core.PredictiveModel;
import com.solralia.core.PrognosticModel;
import com.solralia.core.ProjectProcessingHandler;
import com.solralia.core.RULDescriptor;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.Treeable;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.model.DataFilterManager;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.HTMLReporter;
import com.solralia.model.RULFaultDetectorManager;
import com.solralia.model.RunPHM;
import com.solralia.model.StaticDataFilterManager;
import com.solralia.model.UCond;
import com.solralia.project.bnet.BNet;
import com.solralia.project.bnet.BNode;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.DecisionNodeManager;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.daccess.DataSet;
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
import com.solralia.project.model.LabelManager;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.OnlineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PhaseManager;
import com.solralia.project.model.PredictedSignalManager;
import com.solralia.project.model.PredictedTagManager;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.model.ResidualSignalManager;
import com.solralia.project.utils.AliasManager;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.project.utils.Manager;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.utils.NamableComparator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Each popup menu and fixed menu item exists once for the pane's lifetime. Most popups are emptied
 * and refilled on every right-click, so the same JMenuItem object can sit in a different popup
 * from one click to the next. ActionHandler tells items apart only by object identity.
 */
public class ExplorerPane extends javax.swing.JScrollPane 
{
	/**
	 * Used only when a treeable cannot supply its tree node during a refresh; the failure is
	 * logged as a warning and the refresh of that element ends.
	 */
	private static final Logger log = Logger.getLogger(ExplorerPane.class.getName());

	/**
	 * Limit on how many component and signal names go into a submenu. Decision node menus count
	 * components plus every correlation model's observed signals; prognostic model menus count
	 * components only. Above the limit, a single item that opens a selection dialog is added
	 * instead. For example, 25 components and 10 signals give 35, which is over 30, so the dialog
	 * item is used.
	 */
	private static int MAX_MENUITEM_COUNT = 30;
	/**
	 * Shared comparator for ordering components and observed signals before they are listed in
	 * dialogs and submenus; some branches instead sort with an inline comparator on getName().
	 */
	private static final NamableComparator nameCompare = new NamableComparator(); 
	
	/**
	 * One popup per kind of tree element. MouseHandler clears and refills each of them right
	 * before showing it. The excluded-data and alias popups are the exceptions: they are filled
	 * once in buildPopupMenus and shown unchanged.
	 */
	private JPopupMenu 	treePopupMenu,
						compMngrPopupMenu, 
						compPopupMenu,
						offlineDSetMngrPopupMenu,
						offlineDSetPopupMenu,
						offlineDReaderPopupMenu,
						excludedDataPointsPopupMenu,
						excludedDataWindowPopupMenu,
						onlineDSetMngrPopupMenu,
						onlineDSetPopupMenu,
						onlineDReaderPopupMenu,
						obsTagPopupMenu,
						obsTagMngrPopupMenu,
						aliasMngrPopupMenu,
						aliasPopupMenu,
						corrModelMngrPopupMenu,
						corrModelPopupMenu,
						trainDReducerPopupMenu,
						reducerPopupMenu,
                        staticDFilterMngrPopupMenu,
						staticDFilterPopupMenu,
						predModelMngrPopupMenu,
						predModelPopupMenu,
						faultDetMngrPopupMenu,
						faultDetPopupMenu,
                        dynamicDFilterMngrPopupMenu,
                        dynamicDFilterPopupMenu,
                        dNodeMngrPopupMenu,
                        dNodePopupMenu,
                        fNodePopupMenu,
                        bNetPopupMenu,
                        uCondPopupMenu,
                        degSigPopupMenu,
                        progModelPopupMenu,
                        degSigMngrPopupMenu,
                        progModelMngrPopupMenu,
                        RULFaultDetMngrPopupMenu;
	/**
	 * Submenus whose entries are generated at right-click time from type names, component names or
	 * signal names. ActionHandler finds the chosen entry by scanning each submenu's items, and
	 * uses the entry's text as the type or element name it passes on.
	 */
	private JMenu 		createStaticDFilterMenu,
						createPredModelMenu,
                        createFaultDetMenu,
                        createDynamicDFilterMenu,
                        createDNodeMenu,
                        createDNodeCompMenu,
                        createUCondMenu,
                        createDegSigMenu,
                        createProgModelCompMenu,
                        createProgModelMenu,
                        createRULFaultDetMenu,
                        createOfflineDReaderMenu,
                        createOnlineDReaderMenu,
                        createCorrModelMenu,
                        createDReducerMenu;
	/**
	 * Fixed items created once in buildPopupMenus, all with actionHandler as their listener. The
	 * popups that contain them are rebuilt per click, but the item objects stay the same, which is
	 * what lets ActionHandler compare event sources with ==.
	 */
	private JMenuItem 	expandTreeMenuItem,
						collapseTreeMenuItem,
						listTreeMenuItem,
						expandCompMngrMenuItem,
						collapseCompMngrMenuItem,
						listCompMngrMenuItem,
						createCompMenuItem,
						expandCompMenuItem,
						collapseCompMenuItem,
						listCompMenuItem,
						renameCompMenuItem,
						editCompMenuItem,
						deleteCompMenuItem,
						expandDegSigMenuItem,
						collapseDegSigMenuItem,
						listDegSigMenuItem,
						renameDegSigMenuItem,
						editDegSigMenuItem,
						deleteDegSigMenuItem,
						plotDegSigMenuItem,
						expandProgModelMenuItem,
						collapseProgModelMenuItem,
						listProgModelMenuItem,
						renameProgModelMenuItem,
						editProgModelMenuItem,
						deleteProgModelMenuItem,
						editProgModelCompMenuItem,
						expandOfflineDSetMngrMenuItem,
						collapseOfflineDSetMngrMenuItem,
						listOfflineDSetMngrMenuItem,
						createOfflineDSetMenuItem,
						expandOfflineDSetMenuItem,
						collapseOfflineDSetMenuItem,
						listOfflineDSetMenuItem,
						renameOfflineDSetMenuItem,
						excludePointMenuItem,
						autoTimeDSetMenuItem,
						sampleOfflineDSetMenuItem,
						syncSourceDSetMenuItem,
						deleteOfflineDSetMenuItem,
						resetFiltersMenuItem,
						resetAllFiltersMenuItem,
						autoBindOfflineDSetMenuItem,
						expandOfflineDReaderMenuItem,
						collapseOfflineDReaderMenuItem,
						listOfflineDReaderMenuItem,
						renameOfflineDReaderMenuItem,
						editOfflineDReaderMenuItem,
						deleteOfflineDReaderMenuItem,						
						expandExcludedDataPointsMenuItem,
						collapseExcludedDataPointsMenuItem,
						listExcludedDataPointsMenuItem,						
						deleteExcludedDataPointsMenuItem,	
						expandExcludedDataWindowMenuItem,
						collapseExcludedDataWindowMenuItem,
						listExcludedDataWindowMenuItem,						
						deleteExcludedDataWindowMenuItem,	
						expandOnlineDSetMngrMenuItem,
						collapseOnlineDSetMngrMenuItem,
						listOnlineDSetMngrMenuItem,
						createOnlineDSetMenuItem,
						expandOnlineDSetMenuItem,
						collapseOnlineDSetMenuItem,
						listOnlineDSetMenuItem,
						sampleOnlineDSetMenuItem,
						renameOnlineDSetMenuItem,
						syncSourceOnlineDSetMenuItem, 
						deleteOnlineDSetMenuItem,
						autoBindOnlineDSetMenuItem,
						expandOnlineDReaderMenuItem,
						collapseOnlineDReaderMenuItem,
						listOnlineDReaderMenuItem,
						renameOnlineDReaderMenuItem,
						editOnlineDReaderMenuItem,
						deleteOnlineDReaderMenuItem,
						expandObsTagMenuItem,
						collapseObsTagMenuItem,
						listObsTagMenuItem,
						importObsTagMenuItem,
						expandObsTagMngrMenuItem,
						collapseObsTagMngrMenuItem,
						listObsTagMngrMenuItem,
						deleteObsTagMenuItem,
						renameObsTagMenuItem,
						expandAliasMngrMenuItem,
						collapseAliasMngrMenuItem,
						listAliasMngrMenuItem,
						createAliasMenuItem,
						expandAliasMenuItem,
						collapseAliasMenuItem,
						listAliasMenuItem,
						renameAliasMenuItem,
						deleteAliasMenuItem,
						expandCorrModelMngrMenuItem,
						collapseCorrModelMngrMenuItem,
						listCorrModelMngrMenuItem,
						exportCorrModelMngrMenuItem,
						expandCorrModelMenuItem,
						collapseCorrModelMenuItem,
						listCorrModelMenuItem,
						renameCorrModelMenuItem,
						editCorrModelMenuItem,
						deleteCorrModelMenuItem,
						expandTrainDReducerMenuItem,
						collapseTrainDReducerMenuItem,
						listTrainDReducerMenuItem,
						editTrainDReducerMenuItem,
						expandDReducerMenuItem,
						collapseDReducerMenuItem,
						listDReducerMenuItem,
                        expandStaticDFilterMngrMenuItem,
						collapseStaticDFilterMngrMenuItem,
						listStaticDFilterMngrMenuItem,
						expandStaticDFilterMenuItem,
						collapseStaticDFilterMenuItem,
						listStaticDFilterMenuItem,
						renameStaticDFilterMenuItem,
						editStaticDFilterMenuItem,
						deleteStaticDFilterMenuItem,
						expandPredModelMngrMenuItem,
						collapsePredModelMngrMenuItem,
						listPredModelMngrMenuItem,
						relationMenuItem,
						expandPredModelMenuItem,
						collapsePredModelMenuItem,
						listPredModelMenuItem,
						renamePredModelMenuItem,
						editPredModelMenuItem,
						deletePredModelMenuItem,
						maskPredModelMenuItem,
						expandFaultDetMngrMenuItem,
						collapseFaultDetMngrMenuItem,
						listFaultDetMngrMenuItem,
						expandFaultDetMenuItem,
						collapseFaultDetMenuItem,
						listFaultDetMenuItem,
						renameFaultDetMenuItem,
						editFaultDetMenuItem,
						deleteFaultDetMenuItem,
                        expandDynamicDFilterMngrMenuItem,
                        collapseDynamicDFilterMngrMenuItem,
                        listDynamicDFilterMngrMenuItem,
                        expandDynamicDFilterMenuItem,
                        collapseDynamicDFilterMenuItem,
                        listDynamicDFilterMenuItem,
                        renameDynamicDFilterMenuItem,
                        editDynamicDFilterMenuItem,
                        deleteDynamicDFilterMenuItem,
                        expandDNodeMngrMenuItem,
                        collapseDNodeMngrMenuItem,
                        deleteDNodeMngrMenuItem,
                        listDNodeMngrMenuItem,
                        importDnodeMngrMenuItem,
                        newDNodeMngrMenuItem,
                        expandDNodeMenuItem,
                        collapseDNodeMenuItem,
                        listDNodeMenuItem,
						renameDNodeMenuItem,
                        editDNodeMenuItem,
                        deleteDNodeMenuItem,
                        editDNodeCompMenuItem,
                        plotDNodeMenuItem,
                        expandFNodeMenuItem,
                        collapseFNodeMenuItem,
                        listFNodeMenuItem,
						editFNodeMenuItem,
						expandBNetMenuItem,
                        collapseBNetMenuItem,
                        exportBNetMenuItem,
                        expandUCondMenuItem,
                        collapseUCondMenuItem,
                        listUCondMenuItem,
                        editUCondMenuItem,
                        plotUCondMenuItem,
                        expandDegSigMngrMenuItem,
                        collapseDegSigMngrMenuItem,
                        listDegSigMngrMenuItem,
                        expandProgModelMngrMenuItem,
                        collapseProgModelMngrMenuItem,
                        listProgModelMngrMenuItem,
                        expandRULFaultDetMngrMenuItem,
                        collapseRULFaultDetMngrMenuItem,
                        listRULFaultDetMngrMenuItem;

	/**
	 * Starts with a hidden placeholder root. treeableChangedEDT replaces the model root when a
	 * treeable without a parent reports a change.
	 */
	private DefaultTree tree;
    /**
     * Receives every operation the user requests: create, rename, edit, delete, plot and property
     * display. Through getElement() it also supplies the project whose managers are read when
     * menus and dialogs are filled.
     */
    private DesignWindow designWin;
    /**
     * One listener instance is shared by every menu item, so all menu events funnel through a
     * single actionPerformed that tells them apart by event source.
     */
    private ActionHandler actionHandler; 
    private MouseHandler mouseHandler;
    
    /**
     * Each curr* field holds the user object of the last right-click or double-click on a node of
     * that kind. MouseHandler sets it before the popup is shown, and ActionHandler reads it when
     * an item is chosen, so the assignment must come first in each popup branch. None of these
     * fields is ever cleared; each keeps the last object of its kind.
     */
    private MComponent currComp;
	private OfflineDataSet currOfflineDSet;
	private OfflineDataReader currOfflineDReader;
	private ExcludedDataPoints currExcludedDataPoints;
	private ExcludedDataWindow currExcludedWin;
	private OnlineDataSet currOnlineDSet;
	private OnlineDataReader currOnlineDReader;
	private ObservedTag currObsTag;
	private AliasManager currAliasMngr;
	private Alias currAlias;
	private CorrelationModel currCorrModel;
	/**
	 * Set when a CalibrationDataReducer node is right-clicked, or from a DataReducer's parent on
	 * double-click. It is the target of the Replace Reducer submenu.
	 */
	private CalibrationDataReducer currTrainDReducer;
	/**
	 * Set for a plain DataReducer node. The reducer popup's Edit item opens this reducer's parent
	 * CalibrationDataReducer rather than the reducer itself.
	 */
	private DataReducer currReducer;
	private StaticDataFilterManager currStaticDFilterMngr;
    private StaticDataFilter currStaticDFilter;
	private PredictiveModelManager currPredModelMngr;
	private PredictiveModel currPredModel;
	private FaultDetectorManager currFaultDetMngr;
    /**
     * Target of the New RUL Fault Detector submenu; kept apart from currFaultDetMngr so that each
     * submenu creates detectors in its own manager.
     */
    private RULFaultDetectorManager currRULFaultDetMngr;
	private FaultDetector currFaultDet;
	private ArrayList<Object> currSelObjects;
    private DynamicDataFilterManager currDynamicDFilterMngr;
    private DynamicDataFilter currDynamicDFilter;
    /**
     * Not taken from a node of its own. It comes from the BNet of the right-clicked
     * DecisionExpertManager, and new decision nodes from the manager-level menu or dialog are
     * added to it.
     */
    private DecisionNodeManager currDNodeMngr;
    private DecisionNode currDNode;
    private FaultNode currFNode;
    private BNet currBNet;
    private UCond currUCond;
    private PrognosticModel currProgModel;
    private PrognosticModelManager currProgModelMngr;
    private DegradationSignalManager currDegSigMngr;
    private DegradationSignal currDegSig;
	
	
    /**
     * Creates a new instance of ExplorerPane
     */
    public ExplorerPane() { }

    /**
     * Creates a new instance of ExplorerPane
     */
    public ExplorerPane(DesignWindow designWinIn) {
    	designWin = designWinIn;
		// The handlers must exist before buildPopupMenus runs, because every menu item receives
		// actionHandler as its listener at the moment it is built.
		actionHandler = new ActionHandler();
		mouseHandler = new MouseHandler();

		this.buildPopupMenus();

		// Because the root is hidden, the tree shows nothing under this placeholder until
		// treeableChanged installs a real root.
		tree = new DefaultTree(
				new DefaultMutableTreeNode("No Element Defined"));
		// This custom model allows discontiguous multi-selection, but only of nodes whose user
		// objects have the same class. The bulk delete and edit handlers rely on that when they
		// cast every selected object to one type.
		ModelTreeSelectionModel selectionModel = 
			new ModelTreeSelectionModel();
		selectionModel.setSelectionMode
			(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		// The tree must use ModelTreeSelectionModel. ActionHandler and MouseHandler cast
		// getSelectionModel() to it, so any other model would make those casts fail.
		tree.setSelectionModel(selectionModel);		
		// disable auto expand/collapse
		tree.setToggleClickCount(0);
		
		// set handlers
		tree.addMouseListener(mouseHandler);
		// One renderer instance paints every row, coloring rows by verification and enabled state
		// and choosing type-specific icons.
		tree.setCellRenderer(new ModelTreeRenderer());
		// Keeps the property panel in step with the lead selection as the user clicks or uses the
		// keyboard.
		tree.addTreeSelectionListener(
                new ModelTreeSelectionListener());
	
		// set properties of the tree
		tree.setRootVisible(false);
		// With the root hidden, root handles give the top-level children their own expand and
		// collapse toggles.
		tree.setShowsRootHandles(true);

		// put tree into the scroll pane
		this.setViewportView(tree);
		this.setWheelScrollingEnabled(true);
		this.setViewportBorder(
                BorderFactory.createLoweredBevelBorder());
		
	    // Registration is needed before the tooltips that the renderer sets on failing nodes can
	    // appear at all.
	    ToolTipManager.sharedInstance().registerComponent(tree);
	}
    
	/**
	 * Returns the tree itself, not a copy. Changes callers make to its model or selection still
	 * reach the listener, renderer and selection rules installed here.
	 */
	public JTree getTree() {
		return tree;
	}

    /**
     * Reacts only to the new lead path of a selection change and forwards that node to the
     * property panel.
     */
    class ModelTreeSelectionListener implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
        	
    		// The lead path is null when the selection is cleared. The panel then keeps whatever
    		// it last showed.
    		TreePath path = e.getNewLeadSelectionPath();        	
    		if(path == null ) return;

    		TreeNode tNode =  
     			(TreeNode)path.getLastPathComponent();
    		updatePropertiesPanel(tNode);
    	}
    }

	/**
	 * Creates every popup, submenu and fixed item once. Most fixed items are only created here and
	 * are placed into popups per click by MouseHandler. The excluded-data and alias popups are
	 * filled here and never rebuilt. Submenus start empty and receive their entries at right-click
	 * time.
	 */
	private void buildPopupMenus() {
		// tree
		treePopupMenu = new JPopupMenu("Tree Actions");	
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
		// A check-box item. Before each showing, its selected state is copied from the clicked
		// offline data set; when it is chosen, its new state is passed on as the auto-time-range
		// value.
		autoTimeDSetMenuItem = GUIToolkit.getPrefCheckBoxMenuItem("Auto Time Range", actionHandler);
		resetFiltersMenuItem  = GUIToolkit.getPrefMenuItem("Reset filters applied from plot window", actionHandler);
		resetAllFiltersMenuItem = GUIToolkit.getPrefMenuItem("Reset all filters", actionHandler);
		sampleOfflineDSetMenuItem = GUIToolkit.getPrefMenuItem("Data Sampling", actionHandler);
		syncSourceDSetMenuItem = GUIToolkit.getPrefMenuItem("Set Sync Source", actionHandler);
		autoBindOfflineDSetMenuItem = GUIToolkit.getPrefMenuItem("Auto bind unbound tags", actionHandler);
		deleteOfflineDSetMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		createOfflineDReaderMenu = new JMenu("New Offline Reader");
		// excluded data points
		excludedDataPointsPopupMenu = new JPopupMenu("Excluded Data Points Actions");
		// These items are added as they are created because this popup's content is never rebuilt.
		// It therefore shows expand, collapse and list even for a leaf node.
		excludedDataPointsPopupMenu.add(expandExcludedDataPointsMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler));
		excludedDataPointsPopupMenu.add(collapseExcludedDataPointsMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler));
		excludedDataPointsPopupMenu.add(listExcludedDataPointsMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler));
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
		aliasMngrPopupMenu.add(expandAliasMngrMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler));
		aliasMngrPopupMenu.add(collapseAliasMngrMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler));
		aliasMngrPopupMenu.add(listAliasMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler));
		aliasMngrPopupMenu.addSeparator();
		aliasMngrPopupMenu.add(createAliasMenuItem = GUIToolkit.getPrefMenuItem("New Alias", actionHandler));
		aliasPopupMenu = new JPopupMenu("Alias Actions");
		aliasPopupMenu.add(expandAliasMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler));
		aliasPopupMenu.add(collapseAliasMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler));
		aliasPopupMenu.add(listAliasMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler));
		aliasPopupMenu.addSeparator();
		aliasPopupMenu.add(renameAliasMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler));
		aliasPopupMenu.add(deleteAliasMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler));
		// correlation models
		corrModelMngrPopupMenu = new JPopupMenu("Correlation Model Manager Actions");
		// Offered only in the correlation model manager popup, and only when that node has
		// children. It triggers a project-wide export through the design window, so no curr* field
		// is involved.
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
		// Its entries are CalibrationDataReducer type names. Picking one asks the design window to
		// replace the reducer held by currTrainDReducer with a reducer of that type.
		createDReducerMenu = new JMenu("Replace Reducer");
		// Popup for a plain DataReducer node. On each right-click it is refilled with the edit
		// item alone.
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
		// Stands for all relation types as one entry. Choosing it opens a dialog listing the
		// relation type names, instead of adding one submenu item per relation type.
		relationMenuItem = GUIToolkit.getPrefMenuItem("Relation", actionHandler);
		predModelPopupMenu = new JPopupMenu("Predictive Model Actions");
		expandPredModelMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapsePredModelMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listPredModelMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renamePredModelMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		editPredModelMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);	
		deletePredModelMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		// A check-box item. Its state is read from the parent PredictiveModelManager's masking
		// flag for currPredModel before showing, and the new state is passed to designWin.mask
		// when chosen.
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
		// Deletes through the project's DecisionExpertManager BNet decision node manager, which
		// ActionHandler looks up at click time.
		deleteDNodeMngrMenuItem = GUIToolkit.getPrefMenuItem("Delete Decision Nodes", actionHandler);
		listDNodeMngrMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		importDnodeMngrMenuItem = GUIToolkit.getPrefMenuItem("Import DNE", actionHandler);
		createDNodeMenu = new JMenu("New Decision Node");
		// Used in place of the createDNodeMenu submenu when components plus observed signals
		// exceed MAX_MENUITEM_COUNT. It opens a single-choice dialog over the same names.
		newDNodeMngrMenuItem = GUIToolkit.getPrefMenuItem("New Decision Node", actionHandler);
		dNodePopupMenu = new JPopupMenu("Decision Node Actions");
		expandDNodeMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseDNodeMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listDNodeMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameDNodeMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		editDNodeMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);		
		// Used in place of createDNodeCompMenu when there are too many names. It opens a dialog
		// whose choice becomes a component or signal of currDNode.
		editDNodeCompMenuItem = GUIToolkit.getPrefMenuItem("New Component", actionHandler);		
		deleteDNodeMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		plotDNodeMenuItem = GUIToolkit.getPrefMenuItem("Plot", actionHandler);
		createDNodeCompMenu = new JMenu("New Component");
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
		createUCondMenu = new JMenu("New Component");
		// prognostic models
		progModelPopupMenu = new JPopupMenu("Prognostic Model Actions");
		expandProgModelMenuItem = GUIToolkit.getPrefMenuItem("Expand", actionHandler);
		collapseProgModelMenuItem = GUIToolkit.getPrefMenuItem("Collapse", actionHandler);
		listProgModelMenuItem = GUIToolkit.getPrefMenuItem("List", actionHandler);
		renameProgModelMenuItem = GUIToolkit.getPrefMenuItem("Rename", actionHandler);
		editProgModelMenuItem = GUIToolkit.getPrefMenuItem("Edit", actionHandler);
		deleteProgModelMenuItem = GUIToolkit.getPrefMenuItem("Delete", actionHandler);
		// Used in place of the prognostic model component submenu when there are more components
		// than MAX_MENUITEM_COUNT. It opens a dialog listing the MComponent objects.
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
		// Its entries come from getRULFaultDetTypeNames, so only detector types that accept
		// RULDescriptor input and are not Calibration types appear here.
		createRULFaultDetMenu = new JMenu("New RUL Fault Detector");
	}
	
    /**
     * Walks from the path's last node toward the root and returns the first DefaultMutableTreeNode
     * whose user object is an instance of uClass, or null when none matches. The last node itself
     * counts: for a path ending at a PredictiveModel node with uClass PredictiveModel, that node
     * is returned at once. The recursion depth is at most the path length.
     */
    public TreeNode getParentTreeNode(TreePath tPath, Class<?> uClass) {
	// tPath must not be null; each recursive call passes a parent path that has already been
	// checked to be non-null.
	TreeNode tNode = (TreeNode) tPath.getLastPathComponent();
	// The last node of the path holds an element of the requested class.
	if ((tNode instanceof DefaultMutableTreeNode) &&
	    uClass.isInstance(((DefaultMutableTreeNode) tNode).getUserObject()))
	    return tNode;
	// Otherwise, search the ancestors of the last node.
	else if (tPath.getParentPath() != null)
	    return getParentTreeNode(tPath.getParentPath(), uClass);
	// Otherwise, there is no match.
	return null;
    }
    
    /**
     * Can be called from any thread. It looks up the private treeableChangedEDT by reflection and
     * passes it to EDTExecThread, so the tree model is only changed on the event dispatch thread.
     */
    public void treeableChanged(Treeable treeable) {
	try {
	    // The lookup uses the exact parameter type Treeable. Renaming treeableChangedEDT or
	    // changing its parameter list makes this throw NoSuchMethodException, and the change is
	    // then silently dropped.
	    Method m = ((Class) ExplorerPane.class).getDeclaredMethod(
		"treeableChangedEDT", new Class<?>[]{Treeable.class});
	    // Needed because treeableChangedEDT is private and is invoked from outside this class.
	    m.setAccessible(true);
	    EDTExecThread.invokeOnEDT(this, m, new Object[]{treeable});
	}
	catch (NoSuchMethodException e) {
	    // This exception is not expected to be thrown.
	}
    }
    
    // Update the tree explorer node (if any) corresponding to the input treeable object.
    // This is performed on the EDT.
    private void treeableChangedEDT(Treeable treeable) {
	// Changes to these managers are ignored: no node is looked up or reloaded for them.
	if ((treeable instanceof LabelManager) || (treeable instanceof PredictedTagManager) ||
	    (treeable instanceof PredictedSignalManager) || (treeable instanceof ResidualSignalManager))
	    return;
	DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();	    
	DefaultMutableTreeNode tNode;
	try {
	    // Node building is wrapped in a catch-all, so a failure in one element's node is logged
	    // and ends this refresh instead of escaping onto the event dispatch thread.
	    tNode = (DefaultMutableTreeNode) treeable.getMutableTreeNode();
	} catch (Throwable t) {
	    log.log(Level.WARNING, "Error refreshing tree node {0}",
		    UserToolkit.getDetailedErrorMessage(t));
	    tNode = null;
	}
	// If there is no tree node correspoding to this treeable object, then there is
	// nothing left to do here.
	if (tNode == null)
	    return;
	// If this treeable object is not an element of a hierarchy (and thus has no
	// parent object), then its node in the tree explorer is a root node.
	if (!(treeable instanceof Parentable)) {
	    // A treeable that is not Parentable is treated as the top of a hierarchy and becomes the
	    // model root. reload() then redraws the whole tree from it.
	    DefaultMutableTreeNode rootNode = tNode;
	    // The root's user object is set explicitly, so the renderer and the handlers see the
	    // treeable itself when they inspect the root.
	    treeModel.setRoot(tNode); rootNode.setUserObject(treeable);
	    treeModel.reload();
	}
	// Otherwise, the treeable object is an element in a hierarchy of treeable objects.
	else {
	    // A node without a parent is not attached to the displayed tree, so reloading it would
	    // show nothing. The change is passed to the parent treeable instead, which schedules
	    // another pass and repeats until an attached node or a root is reached. For example, a
	    // detached new filter node leads to a refresh of its manager's node.
	    if (tNode.getParent() == null) {
		Object parent = ((Parentable) treeable).getParent();
		// If the parent of the treeable object is also treeable, then propagate
		// the action to the parent object.
		if (parent instanceof Treeable)
		    treeableChanged((Treeable) parent);
	    } else {
		// The result of this call is not used. reload(tNode) then tells the model's listeners that
		// everything below tNode changed, so that subtree is redrawn.
		treeable.getMutableTreeNode();
		treeModel.reload(tNode);
	    }
	}
    }
    
    public void restoreTreeState() {
	tree.restoreExpansionState();
    }
    
    /**
     * Shows the first selected path in the property panel, since getSelectionPath returns the
     * first path of a multi-selection. It does nothing when nothing is selected.
     */
    public void updatePropertiesPanel() {
	TreePath path = tree.getSelectionPath();
	if (path == null) return;
	TreeNode tNode = (TreeNode) path.getLastPathComponent();
	updatePropertiesPanel(tNode);
    }
    
    /**
     * Does nothing while the panel is hidden. Otherwise it picks the
     * DesignWindow.displayProperties overload by user-object type, testing the types in the order
     * written; the first match wins, so an object that is both a Manager and a Pluggable is shown
     * as a Manager. Types that match nothing hide the panel, and any error during display is
     * swallowed.
     */
    private void updatePropertiesPanel(TreeNode tNode) {
	if (!designWin.isPropertyPanelShown()) return;
	// Nodes that do not hold a user object are ignored.
	if (!(tNode instanceof DefaultMutableTreeNode)) return;
	DefaultMutableTreeNode uNode = (DefaultMutableTreeNode) tNode;
	Object element = uNode.getUserObject();
	try {
	    // Manager is tested first, so every Manager subtype, such as the filter and fault detector
	    // managers, goes through the Manager overload.
	    if (element instanceof Manager)
		designWin.displayProperties((Manager) element);
	    else if (element instanceof Pluggable)
		designWin.displayProperties((Pluggable) element);
	    else if (element instanceof CorrelationModel)
		designWin.displayProperties((CorrelationModel) element);
	    else if (element instanceof Phase)
		designWin.displayProperties((Phase) element);
	    else if (element instanceof CalibrationDataReducer)
		designWin.displayProperties((CalibrationDataReducer) element);
	    else if (element instanceof BNode)
		designWin.displayProperties((BNode) element);
	    else if (element instanceof UCond)
		designWin.displayProperties((UCond) element);
	    else if (element instanceof ObservedTag)
		designWin.displayProperties((ObservedTag) element);
	    else if (element instanceof MComponent)
		designWin.displayProperties((MComponent) element);
	    // The following item applies to the case when the selected node maps to a
	    // summary node in the tree explorer's observed tag element.
	    else if (element instanceof ObservedTagManager.SUMMARY_NODES) {
		// A summary node holds only an enum value, so its owning ObservedTag is read from the
		// parent node and shown together with the summary kind. A STATIC_FILTERS node under tag X
		// shows X with its static-filter summary.
		TreeNode pNode = tNode.getParent();
		// This case is unexpected, and therefore, no further action is required.
		if (!(pNode instanceof DefaultMutableTreeNode)) return;
		Object pElement = ((DefaultMutableTreeNode) pNode).getUserObject();
		// If the parent holds something other than an ObservedTag, no branch runs and the panel
		// keeps its previous content instead of being hidden.
		if (pElement instanceof ObservedTag) {
		    switch ((ObservedTagManager.SUMMARY_NODES) element) {
		    case STATIC_FILTERS:
			designWin.displayProperties(
			    (ObservedTag) pElement, ObservedTagManager.SUMMARY_NODES.STATIC_FILTERS);
			break;
		    case DYNAMIC_FILTERS:
			designWin.displayProperties(
			    (ObservedTag) pElement, ObservedTagManager.SUMMARY_NODES.DYNAMIC_FILTERS);
			break;
		    case PREDICTIVE_MODELS:
			designWin.displayProperties(
			    (ObservedTag) pElement, ObservedTagManager.SUMMARY_NODES.PREDICTIVE_MODELS);
			break;
		    case FAULT_DETECTORS:
			designWin.displayProperties(
			    (ObservedTag) pElement, ObservedTagManager.SUMMARY_NODES.FAULT_DETECTORS);
			break;
		    case DEGRADATION_SIGNALS:
			designWin.displayProperties(
			    (ObservedTag) pElement, ObservedTagManager.SUMMARY_NODES.DEGRADATION_SIGNALS);
			break;
		    }
		}
	    }
	    else if (element instanceof ElapsedTimeSignal)
		designWin.displayProperties((ElapsedTimeSignal) element);
	    else if (element instanceof CompositeObservedSignal)
		designWin.displayProperties((CompositeObservedSignal) element);
	    else if (element instanceof CompositePredictedSignal)
		designWin.displayProperties((CompositePredictedSignal) element);
	    else if (element instanceof CompositeResidualSignal)
		designWin.displayProperties((CompositeResidualSignal) element);
	    else if (element instanceof CompositeFaultDetector)
		designWin.displayProperties((CompositeFaultDetector) element);
	    else
		designWin.hideProperties();
	} catch (Throwable e) {
	    // Any error while displaying the properties is ignored.
	}
    }
    
    /**
     * Reduces the project's enabled fault detector type names to those usable on RUL descriptors.
     * Each name is instantiated and removed if the instance is a Calibration, does not accept
     * RULDescriptor input, or cannot be created. The result backs the RUL submenu and is
     * subtracted from the plain fault detector submenu.
     */
    private ArrayList<String> getRULFaultDetTypeNames() {
	ArrayList<String> typeNames = designWin.getElement().
	    getProjectSettings().getEnabledFaultDetTypeNames();
	// Iterating from the end lets remove(i) run without shifting indices still to be visited. For
	// [A, B, C] with only B rejected, i=2 keeps C, i=1 removes B, and i=0 keeps A, giving [A, C].
	for (int i=typeNames.size()-1; i>=0; i--) {
	    try {
		// A throwaway instance is made for each type only so it can be queried; it is never kept
		// or registered.
		FaultDetector fd = FaultDetectorManager.newInstance(typeNames.get(i));
		if ((fd instanceof Calibration) || !fd.isCompatibleInputType(RULDescriptor.class))
		    typeNames.remove(i);
	    } catch (Exception e) {
		typeNames.remove(i);
	    }
	}
	return typeNames;
    }

	/**
	 * Handles menu action events from the explorer tree and forwards them to the design window
	 */
	class ActionHandler implements ActionListener {

		/**
		 * Recognizes the chosen item by reference against the fixed items and by scanning the
		 * dynamic submenus, then calls the design window with the curr* field set by the last
		 * right-click. The checks are a series of separate if-chains and submenu scans rather than
		 * one chain; scans return only on a match, so a fixed item matched early still passes
		 * through the later scans harmlessly. Any Throwable inside the try is shown in an error
		 * dialog.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			Object source = event.getSource();
			// The selection model decides between single and bulk handling. With more than one
			// selected path, delete and several edit actions work on every selected user object
			// instead of the curr* field.
			ModelTreeSelectionModel treeModel = (ModelTreeSelectionModel) tree.getSelectionModel();
			try {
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
						|| source == expandProgModelMngrMenuItem || source == expandProgModelMenuItem
						|| source == expandDegSigMenuItem || source == expandBNetMenuItem
						|| source == expandRULFaultDetMngrMenuItem
						|| source == expandDegSigMngrMenuItem) {
					// Expand, collapse and list act on tree.getSelectionPath(), the first selected
					// path, not on the row that was right-clicked. The two are the same node only
					// when that row is the first one selected.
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
						|| source == collapseProgModelMngrMenuItem || source == collapseProgModelMenuItem
						|| source == collapseDegSigMenuItem || source == collapseBNetMenuItem
						|| source == collapseRULFaultDetMngrMenuItem
						|| source == collapseDegSigMngrMenuItem) {
					// Collapses only the first selected path; see collapse for what happens to its
					// descendants.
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
						|| source == listProgModelMngrMenuItem || source == listProgModelMenuItem
						|| source == listDegSigMenuItem
						|| source == listRULFaultDetMngrMenuItem
						|| source == listDegSigMngrMenuItem) {
					// Writes a report for the first selected path and opens it, falling back to a
					// text window on failure; see list.
					list(tree.getSelectionPath());
				} else if (source == createCompMenuItem) {
					designWin.createComp();
				} else if (source == renameCompMenuItem) {
					designWin.rename(currComp);
				} else if (source == editCompMenuItem) {
					designWin.edit(currComp);
				} else if (source == deleteCompMenuItem) {
					// Every selected user object is cast to MComponent. ModelTreeSelectionModel
					// keeps all selected objects of one class, so the casts hold whenever the
					// selection consists of components.
					if (treeModel.isMultiSelect()) {
						ArrayList<MComponent> others = new ArrayList<MComponent>();
						for (Object obj : treeModel.getCurrentSelectedUserObjects()) {
							others.add((MComponent) obj);
						}
						// The raw List cast makes the call resolve to the list overload of delete,
						// which takes no manager or label here, unlike the data set deletions.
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
					// The check box has already toggled when this event arrives, so isSelected()
					// is the value the user just chose.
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
						// Bulk deletion names the owning manager and a label, presumably used in
						// the confirmation. The manager is the project's offline data set manager,
						// not one read from the selection.
						designWin.delete(others,
								designWin.getElement().getOfflineDataSetManager(),
								"Offline Data Sets");
					} else {
						designWin.delete(currOfflineDSet);
					}
				}
				// The reader-type submenu is rebuilt on each right-click, so the clicked item is
				// looked for among its current entries. The item's text is passed as the reader
				// type name.
				for (int i = 0; i < createOfflineDReaderMenu.getItemCount(); i++) {
					JMenuItem menuItem = createOfflineDReaderMenu.getItem(i);
					if (source == menuItem) {
						designWin.createOfflineDataReader(currOfflineDSet,
								menuItem.getText());
						// Returning skips the remaining scans; nothing further down can match a
						// reader-type item.
						return;
					}
				}
				if (source == renameOfflineDReaderMenuItem) {
					designWin.rename(currOfflineDReader);
				} else if (source == editOfflineDReaderMenuItem) {
					// A wait cursor is shown while the reader editor opens, and the finally block
					// restores the default cursor even when edit throws.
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
						// The owning data set is taken from the first selected reader, and all
						// selected readers are deleted with that one parent.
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
								designWin.getElement().getOnlineDataSetManager(),
								"Online Data Sets");
					} else {
						designWin.delete(currOnlineDSet);
					}
				}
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
					// The decision node manager is looked up from the project at click time, not
					// taken from currDNodeMngr.
					DecisionNodeManager dNodeMngr = designWin.getElement()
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
								designWin.getElement().getObsTagManager(),
								"Observed Tags");
					} else {
						designWin.delete(currObsTag);
					}
				} else if (source == createAliasMenuItem) {
					designWin.createAlias(currAliasMngr);
				} else if (source == renameAliasMenuItem) {
					designWin.rename(currAlias);
				} else if (source == deleteAliasMenuItem) {
					designWin.delete(currAlias);
				}
				// Entries are PhaseManager type names filled in by the correlation model manager
				// branch. The chosen name is the type of the new correlation model.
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
								designWin.getElement().getCorrModelManager(),
								"Correlation Models");
					} else {
						designWin.delete(currCorrModel);
					}
				} else if (source == editTrainDReducerMenuItem) {
					// The reducer popup offers Edit on a DataReducer node, but the editor opens on
					// that reducer's parent CalibrationDataReducer.
					designWin.edit(
							(CalibrationDataReducer) currReducer.getParent());
				}
				// Replacing a reducer passes the chosen CalibrationDataReducer type name together
				// with currTrainDReducer, which the last reducer right-click set.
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
					// In a multi-selection, currStaticDFilter is edited together with the other
					// selected filters that share its StaticDataFilterManager; filters under other
					// managers and the current filter itself are left out. With F1 and F2 under
					// manager M, F3 under manager N, and F1 current, others is [F2].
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
					// Lists the relation type names in a single-choice dialog. A cancelled dialog
					// returns null and nothing is created, and the return that follows ends the
					// handler either way.
					Object value = OptionsPane.showSingleSelectionDialog(designWin, designWin,
							"Functions", "Select Function",
							new ArrayList<>(PredictiveModelManager.getRelationTypeNames())
									.toArray(),
							null, null);
					// The chosen relation name is used directly as the predictive model type, the
					// same way the submenu entries use their text.
					if (value != null) {
						designWin.createPredModel(currPredModelMngr,
								(String) value);
					}
					return;
				}
				// The same submenu object is filled by both the component branch and the
				// prognostic model manager branch, but a match always creates the model in
				// currProgModelMngr.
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
								designWin.getElement().getProgModelManager(),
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
								designWin.getElement().getDegSignalManager(),
								"Degradation Signals");
					} else {
						designWin.delete(currDegSig);
					}
				} else if (source == plotDegSigMenuItem) {
					// Plotting takes a list of elements and a phase label; this list holds just
					// the current degradation signal, plotted over "All Phases".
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
					// Masking is applied only for a single selection; with several paths selected,
					// the click has no effect.
					if (!treeModel.isMultiSelect()) {
						designWin.mask(currPredModel,
								maskPredModelMenuItem.isSelected());
					}
				}
				// The plain fault detector submenu creates detectors in currFaultDetMngr.
				for (int i = 0; i < createFaultDetMenu.getItemCount(); i++) {
					JMenuItem menuItem = createFaultDetMenu.getItem(i);
					if (source == menuItem) {
						designWin.createFaultDet(currFaultDetMngr,
								menuItem.getText());
						return;
					}
				}
				// The RUL submenu is a separate menu whose entries create detectors in
				// currRULFaultDetMngr.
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
					// Same rule as for static filters: only other selected detectors under the
					// same FaultDetectorManager as currFaultDet are edited with it.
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
						// Bulk deletion of fault detectors passes only the list, with no manager
						// or label, unlike most other bulk deletions here.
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
				if (source == exportBNetMenuItem) {
					designWin.exportBNet(currBNet);
					return;
				} else if (source == newDNodeMngrMenuItem) {
					// Builds one list: the sorted component names, then a JSeparator, then each
					// correlation model's observed signal names, sorted within that model. The
					// separator's position decides the kind of node. With components [B, A] and
					// signal [s1], the list is [A, B, sep, s1]; choosing s1 gives index 3 > 2, so
					// createSigDNode is called.
					ArrayList<Object> sigComps = new ArrayList<Object>();
					ArrayList<MComponent> comps = designWin.getElement()
							.getCompManager().getElements();
					// Sorts the list returned by getElements() in place before the names are
					// copied.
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
					// The separator object is kept so its index can be found again after the
					// dialog returns.
					sigComps.add(sep);
					for (CorrelationModel corrModel : designWin.getElement()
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
					Object value = OptionsPane.showSingleSelectionDialog(designWin, designWin,
							"Components/Signals", "Select asscociated Component or Signal",
							new ArrayList<Object>(sigComps).toArray(), null, null);
					if (value != null) {
						// If the separator itself is chosen, both indices are equal, so neither
						// branch runs and nothing is created.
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
				// createDNodeMenu holds component items, a separator, then signal items.
				// JMenu.getItem returns null for the separator, so sepIndx counts the separators
				// passed. A match while sepIndx is 0 is a component name; any later match is a
				// signal name.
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
				// This item replaces the component submenu when there are too many components. The
				// dialog lists MComponent objects, so the choice is cast straight to MComponent,
				// unlike the name lists used for decision nodes.
				if (source == editProgModelCompMenuItem) {
					ArrayList<MComponent> comps = designWin.getElement()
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
					// Same component-then-separator-then-signals list as for a new decision node,
					// but the choice is attached to currDNode as a component or a signal.
					ArrayList<Object> sigComps = new ArrayList<Object>();
					ArrayList<MComponent> comps = designWin.getElement()
							.getCompManager().getElements();
					Collections.sort(comps, nameCompare);
					for (MComponent comp : comps) {
						sigComps.add(comp.getName());
					}
					comps = null;
					JSeparator sep = new JSeparator();
					sigComps.add(sep);
					for (CorrelationModel corrModel : designWin.getElement()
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
						// Index comparison against the separator decides the kind; choosing the
						// separator itself matches neither side and does nothing.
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
					ArrayList<Object> dnodes = new ArrayList<Object>();
					dnodes.add(currDNode);
					dnodes.trimToSize();
					designWin.plot(dnodes, "All Phases");
				}
				// The counter is reset because it is reused for the decision node's own component
				// submenu, which has the same component, separator, signal layout.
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
					// Plots the first expert node of the unmodeled condition. An empty expert node
					// list makes get(0) throw, and the catch below reports it in the error dialog.
					ucondList.add(currUCond.getExpertNodes().get(0));
					ucondList.trimToSize();
					designWin.plot(ucondList, "All Phases");
				}
				// Entries are component names in component-manager order; the chosen name is
				// passed with currUCond to create a new component condition.
				for (int i = 0; i < createUCondMenu.getItemCount(); i++) {
					JMenuItem menuItem = createUCondMenu.getItem(i);
					if (source == menuItem) {
						designWin.createUCond(currUCond,
								menuItem.getText());
						return;
					}
				}
			} catch (Throwable lastThrowable) {
				ErrorDialog.showErrorDialog(designWin, "Explorer Error", lastThrowable);
			}
			// This scan runs after the try block, so it is reached both when nothing above
			// returned and after an error was reported. An exception here is not caught by that
			// error dialog. The item text is looked up as a component name.
			for (int i = 0; i < createProgModelCompMenu.getItemCount(); i++) {
				JMenuItem menuItem = createProgModelCompMenu.getItem(i);
				if (menuItem != null && source == menuItem) {
					designWin.createProgModelComp(currProgModel,
							designWin.getElement().getCompManager()
									.getElement(menuItem.getText()));
					return;
				}
			}
		} // actionPerformed


		/**
		 * Expands tPath and then recurses into every child through the tree model, so the whole
		 * subtree opens, not just one level. The recursion depth equals the subtree depth, and a
		 * null path (nothing selected) does nothing.
		 */
		private void expand(TreePath tPath){
			if (tPath == null) return;
			tree.expandPath(tPath);
			Object comp = tPath.getLastPathComponent();
			if (comp==null) return;
			TreeModel treeModel = tree.getModel();
			// Children are fetched from the model on every level, so nodes not yet shown are
			// expanded too.
			for (int i=0;i<treeModel.getChildCount(comp);i++) expand(tPath.pathByAddingChild(treeModel.getChild(comp, i)));
		}
		/**
		 * Collapses only tPath; JTree remembers the expanded state of its descendants, which
		 * reappear that way when tPath is expanded again.
		 */
		private void collapse(TreePath tPath){
			if (tPath == null) return;
			tree.collapsePath(tPath);
		}

		/**
		 * Writes an HTML listing of the node to the report directory under the project name and a
		 * list folder, as ListReport.html, and opens it in an external browser. Each request
		 * overwrites the same file, which is also marked for deletion when the JVM exits. If
		 * anything fails, a status window shows a plain text tree of the node instead.
		 */
		private void list(TreePath tPath){
			if (tPath == null) return;
			TreeNode tNode = (TreeNode)tPath.getLastPathComponent();
			String path = designWin.getElement().getProjectSettings().getReportDirPath();
			// Adds a separator only when one is missing. For report dir /r and project P on a
			// system whose separator is '/', the path becomes /r/P/list/.
			if (!path.endsWith(File.separator)) path+=File.separator;
			path+=designWin.getElement().getName()+File.separator+"list"+File.separator;
			File f = new File(path);
			// The result of mkdirs is not checked. If the folder cannot be made, opening the
			// output stream throws and the text fallback runs.
			if (!f.exists()) f.mkdirs();
			String tmpReportFileName = path + "ListReport.html";
			(new File(tmpReportFileName)).deleteOnExit();
			try{
				ExplorerPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// The opening HTML tag with CSS is written first and the closing tag last, so
				// report only adds body content between them.
				PrintWriter writer = new PrintWriter(new FileOutputStream(tmpReportFileName));
				writer.println(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
				report(tNode,writer);
				writer.println("</html>");
				writer.close();
				HTMLViewer.viewInExternalBrowser(ExplorerPane.this, tmpReportFileName);
			}catch (Exception ex){
				// Fallback for any exception while writing or opening the report; the progress bar
				// is hidden because nothing is in progress.
				StatusWindow<Object> statusWin = new StatusWindow<>("List Status for " + tNode.toString());
				statusWin.getProgressBar().setVisible(false);
				RunPHM.runphm.getWinReg().show(statusWin);
				statusWin.append(UserToolkit.getTreeString(tNode, "   ", 3));
			}finally{
				ExplorerPane.this.setCursor(Cursor.getDefaultCursor());
			}
		}

		/**
		 * Chooses a heading and an HTMLReporter listing by user-object type. Managers get a
		 * listing without their root, and the filter, predictive model and fault detector managers
		 * also name their enclosing Phase and CorrelationModel. Any other node is listed by
		 * HTMLHelper.getList. The text is built in a StringBuilder and written once, then flushed.
		 */
		private void report(TreeNode tNode, PrintWriter writer) throws Exception{
			StringBuilder buff = new StringBuilder();
			buff.append(HTMLHelper.getH1("List Report for Model - "+designWin.getElement().getName()));
			if (tNode instanceof DefaultMutableTreeNode){
				Object obj = ((DefaultMutableTreeNode)tNode).getUserObject();
				if (obj instanceof ObservedTagManager){
					buff.append(HTMLHelper.getH2("Observed Tags"));
					buff.append(HTMLReporter.listWithoutRoot((ObservedTagManager)obj));
				}else if (obj instanceof OfflineDataSetManager){
					buff.append(HTMLHelper.getH2("Offline Data Sets"));
					buff.append(HTMLReporter.listWithoutRoot((OfflineDataSetManager)obj));
				}else if (obj instanceof OnlineDataSetManager){
					buff.append(HTMLHelper.getH2("Online Data Sets"));
					buff.append(HTMLReporter.listWithoutRoot((OnlineDataSetManager)obj));
				}else if (obj instanceof CorrelationModelManager){
					buff.append(HTMLHelper.getH2("Correlation Models"));
					buff.append(HTMLReporter.listWithoutRoot((CorrelationModelManager)obj));
				}else if (obj instanceof StaticDataFilterManager){
					// UserToolkit.getParent can return null, as the null checks in MouseHandler
					// show. If no Phase or CorrelationModel is found above the manager, getName()
					// throws here and list() falls back to the text window.
					buff.append(HTMLHelper.getH2("Static Calibration Filters in Phase "+
							UserToolkit.getParent(Phase.class, obj).getName()+" for correlation model "+
							UserToolkit.getParent(CorrelationModel.class, obj).getName()));
					buff.append(HTMLReporter.listWithoutRoot((StaticDataFilterManager)obj));
				}else if (obj instanceof DynamicDataFilterManager){
					buff.append(HTMLHelper.getH2("Dynamic Calibration Filters in Phase "+
							UserToolkit.getParent(Phase.class, obj).getName()+" for correlation model "+
							UserToolkit.getParent(CorrelationModel.class, obj).getName()));
					buff.append(HTMLReporter.listWithoutRoot((DynamicDataFilterManager)obj));
				}else if (obj instanceof PredictiveModelManager){
					buff.append(HTMLHelper.getH2("Predictive Models in Phase "+
							UserToolkit.getParent(Phase.class, obj).getName()+" for correlation model "+
							UserToolkit.getParent(CorrelationModel.class, obj).getName()));
					buff.append(HTMLReporter.listWithoutRoot((PredictiveModelManager)obj));
				}else if (obj instanceof FaultDetectorManager){
					buff.append(HTMLHelper.getH2("FaultDetectors in Phase "+
							UserToolkit.getParent(Phase.class, obj).getName()+" for correlation model "+
							UserToolkit.getParent(CorrelationModel.class, obj).getName()));
					buff.append(HTMLReporter.listWithoutRoot((FaultDetectorManager)obj));
				}else if (obj instanceof DecisionExpertManager){
					buff.append(HTMLHelper.getH2("Diagnostic Models"));
					buff.append(HTMLReporter.listWithoutRoot((DecisionExpertManager)obj));
				}else if (obj instanceof PrognosticModelManager){
					buff.append(HTMLHelper.getH2("Prognostic Models"));
					buff.append(HTMLReporter.listWithoutRoot((PrognosticModelManager)obj));
				}else if (obj instanceof DegradationSignalManager){
					buff.append(HTMLHelper.getH2("Degradation Signals"));
					buff.append(HTMLReporter.listWithoutRoot((DegradationSignalManager)obj));
				}else
					buff.append(HTMLHelper.getList(tNode));
			}else
				buff.append(HTMLHelper.getList(tNode));
			// Printed in one write after the whole report is built, so nothing partial is written
			// if a lookup above throws.
			writer.print(buff.toString());
			writer.flush();
		}
	} // ActionHandler

    /**
     * Sets text colors before delegating to DefaultTreeCellRenderer: red with an explanatory
     * tooltip when a data set or processing handler fails its checks, light gray when an element
     * is disabled, and the saved defaults otherwise. Type-specific icons are set afterwards. One
     * renderer paints every row, so each branch must reset colors and tooltip, or one row's state
     * would carry over to the next.
     */
    class ModelTreeRenderer extends DefaultTreeCellRenderer{ //used for user Data objects in the model

    	/**
    	 * Both defaults are captured in the constructor so that colors changed to red or gray for
    	 * one row can be put back for the next.
    	 */
    	private Color defSelColor = null;
    	private Color defNonSelColor = null;

    	public ModelTreeRenderer(){
    		super();
    		defSelColor = this.getTextSelectionColor();
    		defNonSelColor = this.getTextNonSelectionColor();
    	}

    	public Component getTreeCellRendererComponent(JTree treeComp,Object value,boolean sel,boolean expanded,boolean leaf,int row,boolean hasFocus){

    		//first change the color
        	boolean dynFilterErr = false;//used to mark the error for dynamic data filters

        	// Every row value is cast to DefaultMutableTreeNode; a row of another node type would
        	// fail this cast.
        	Object obj = ((DefaultMutableTreeNode)value).getUserObject();
        	if (obj instanceof DataSet){//check for error
				// A data set goes red on any of three independent checks: a project observed tag
				// it does not bind, an empty stream binding order, or verify() throwing. Tooltips
				// are set in that order, so when several fail, the last one's text wins; unbound
				// tags plus a verify error show the verify message.
				boolean ubTags = ((DataSet)obj).getUnboundObsTags(designWin.getElement().getObsTagManager().getElements()).size()>0;
        		boolean noTags = ((DataSet)obj).getStreamBindingObsTagOrder().isEmpty();
				boolean verified = true;
				String verifyErr = "";
				// verify() runs on every repaint of the row, so its cost is paid each time the
				// tree paints this row.
				try{((DataSet)obj).verify();}catch(Exception e){verifyErr = UserToolkit.getDetailedErrorMessage(e); verified = false;}
           		if (ubTags!=false || noTags!=false || verified!=true){
           			if (ubTags!=false) setToolTipText("All observed tags are not bound in this Data Set");
           			if (noTags!=false) setToolTipText("No data streams selected in this Data Set");
           			// Verification messages become HTML with a <br/> for each newline so that
           			// multi-line errors span several tooltip lines. An empty message falls back to
           			// a fixed text.
           			if (verified!=true) setToolTipText(verifyErr.equals("")?"Unable to verify data access":"<html>"+verifyErr.replace("\n", "<br/>")+"</html>");
           			if (!sel) this.setTextNonSelectionColor(Color.RED); else this.setTextSelectionColor(Color.RED);
           		}else{
           			setToolTipText(null); this.setTextNonSelectionColor(defNonSelColor); this.setTextSelectionColor(defSelColor);
           		}
        	}else //changes color when unable to verify
        		if (obj instanceof FaultDetectorManager ||
        			obj instanceof PredictiveModelManager ||
        			obj instanceof DataFilterManager ||
        			obj instanceof FaultDetectorManager ||
        			obj instanceof CalibrationDataReducer ||
        			obj instanceof PrognosticModelManager ||
        			obj instanceof DecisionExpertManager ||
        			obj instanceof DegradationSignalManager ||
        			obj instanceof CorrelationModel){
					// Picks what to verify: a CalibrationDataReducer through its DataReducer, a
					// CorrelationModel through its phase manager's phase detector, and each listed
					// manager directly as a ProjectProcessingHandler.
					ProjectProcessingHandler handler;
					// A reducer or phase detector of null would make verify() throw a
					// NullPointerException, which the catch below turns into a red row.
					if (obj instanceof CalibrationDataReducer) handler = ((CalibrationDataReducer)obj).getDataReducer();
					else if (obj instanceof CorrelationModel) handler = ((CorrelationModel)obj).getPhaseManager().getPhaseDet();
					else handler = (ProjectProcessingHandler)obj;
					boolean verified = true;
					String verifyErr = "";
					// Any exception from verify counts as failure; its detailed message becomes
					// the tooltip.
					try{handler.verify();}catch(Exception e){verifyErr = UserToolkit.getDetailedErrorMessage(e); verified = false;}
    				if (verified!=true){
              			if (verified!=true) setToolTipText(verifyErr.equals("")?"Unable to verify":"<html>"+verifyErr.replace("\n", "<br/>")+"</html>");
              			if (!sel) this.setTextNonSelectionColor(Color.RED); else this.setTextSelectionColor(Color.RED);
              			// Marks a failing DynamicDataFilterManager so that the enabled-state step
              			// below does not overwrite its red with the default colors.
              			if (obj instanceof DynamicDataFilterManager) dynFilterErr = true;
           			}else{
           				setToolTipText(null); this.setTextNonSelectionColor(defNonSelColor); this.setTextSelectionColor(defSelColor);
           			}
        		}else{
        			setToolTipText(null); this.setTextNonSelectionColor(defNonSelColor); this.setTextSelectionColor(defSelColor);
        		}

        	// Runs after the error coloring. For a FaultDetector, filter, reducer or Phase, the
        	// gray or default color set here replaces any red from above; a CalibrationDataReducer
        	// that fails verify but is enabled therefore ends with default colors.
        	boolean changeColorForEnableObj = false; //true for objects which are either enabled/disabled
        	boolean enabled = true;
           	// Only the elements handled below can turn gray; other types keep the colors chosen
           	// above.
           	if (obj instanceof FaultDetector) {
        		changeColorForEnableObj = true;
        		FaultDetector f = (FaultDetector)obj;
        		// Enabled only when both the detector itself and its class in the project settings
        		// are enabled; either one switched off gives gray.
        		enabled = f.isEnabled() && designWin.getElement().getProjectSettings().isFaultDetEnabled(f.getClass());
        	}else if (obj instanceof DynamicDataFilter){
        		changeColorForEnableObj = true;
        		DynamicDataFilter f = (DynamicDataFilter)obj;
        		enabled = f.isEnabled() && designWin.getElement().getProjectSettings().isDynamicDataFilterEnabled(f.getClass());
        	}else if (obj instanceof StaticDataFilter){
        		changeColorForEnableObj = true;
        		StaticDataFilter f = (StaticDataFilter)obj;
        		enabled = f.isEnabled() && designWin.getElement().getProjectSettings().isStaticDataFilterEnabled(f.getClass());
        	}else if (obj instanceof CalibrationDataReducer){
        		changeColorForEnableObj = true;
        		CalibrationDataReducer f = (CalibrationDataReducer)obj;
        		enabled = f.isEnabled();
        	}else if (obj instanceof DataReducer){
        		// A plain DataReducer has no enabled flag of its own here; it takes its parent
        		// CalibrationDataReducer's state.
        		DataReducer reducer = (DataReducer) obj;
        		CalibrationDataReducer f = (CalibrationDataReducer) (reducer.getParent());
        		changeColorForEnableObj = true;
        		enabled = f.isEnabled();

        	}else if (obj instanceof Phase){
        		Phase f = (Phase)obj;
        		changeColorForEnableObj = true;
        		enabled = f.isEnabled();
        	}else if (obj instanceof DynamicDataFilterManager){
        		// For a DynamicDataFilterManager that failed verification, this leaves
        		// changeColorForEnableObj false so its red stays; otherwise the defaults are set
        		// again.
        		changeColorForEnableObj = (!dynFilterErr) ? true : false ;
        		enabled = true;
        	}
        	// Like the error step, only the color for the row's current selection state is changed
        	// to gray.
        	if (changeColorForEnableObj){
        		if (!enabled){
               		if (!sel) this.setTextNonSelectionColor(Color.LIGHT_GRAY); else this.setTextSelectionColor(Color.LIGHT_GRAY);
        		}else {
        			setTextNonSelectionColor(defNonSelColor); setTextSelectionColor(defSelColor);
        		}
        	}

        	//super call
        	super.getTreeCellRendererComponent(treeComp,value,sel,expanded,leaf,row,hasFocus);

        	//now change the icons
    		if (obj instanceof ComponentManager){
    			// Icons are set after the super call because DefaultTreeCellRenderer sets its own
    			// leaf, open or closed icon there, which would otherwise replace these. Summary
    			// enum nodes share their manager's icon.
    			setIcon(RunPHM.runphm.COMPONENT_ICON);
    		}else if (obj instanceof ObservedTagManager){
    			setIcon(RunPHM.runphm.OBS_TAG_ICON);
    		}else if (obj instanceof OfflineDataSetManager){
    			setIcon(RunPHM.runphm.OFFLINE_READER_ICON);
    		}else if (obj instanceof OnlineDataSetManager){
    			setIcon(RunPHM.runphm.ONLINE_READER_ICON);
    		}else if (obj instanceof CorrelationModelManager){
    			setIcon(RunPHM.runphm.CORRELATION_MODEL_ICON);
    		}else if (obj instanceof CalibrationDataReducer){
    			setIcon(RunPHM.runphm.DATA_REDUCER_ICON);
    		}else if (obj instanceof StaticDataFilterManager ||
    				obj == ObservedTagManager.SUMMARY_NODES.STATIC_FILTERS){
    			setIcon(RunPHM.runphm.STATIC_DATA_FILTER_ICON);
    		}else if (obj instanceof DynamicDataFilterManager ||
    				obj == ObservedTagManager.SUMMARY_NODES.DYNAMIC_FILTERS){
    			setIcon(RunPHM.runphm.DYNAMIC_DATA_FILTER_ICON);
    		}else if (obj instanceof PredictiveModelManager ||
    				obj == ObservedTagManager.SUMMARY_NODES.PREDICTIVE_MODELS){
    			setIcon(RunPHM.runphm.PREDICTIVE_MODEL_ICON);
    		}else if (obj instanceof FaultDetectorManager ||
    				obj instanceof RULFaultDetectorManager	||
    				obj == ObservedTagManager.SUMMARY_NODES.FAULT_DETECTORS){
    			setIcon(RunPHM.runphm.FAULT_DETECTOR_ICON);
    		}else if (obj instanceof DecisionExpertManager){
    			setIcon(RunPHM.runphm.DIAGNOSIS_ICON);
    		}else if (obj instanceof DecisionNode){
    			setIcon(RunPHM.runphm.DIAGNOSIS_NODE_ICON);
    		}else if (obj instanceof FaultNode){
    			setIcon(RunPHM.runphm.FAULT_DETECTOR_ICON);
    		}else if (obj instanceof UCond){
    			setIcon(RunPHM.runphm.UCOND_ICON);
    		}else if (obj == ObservedTagManager.SUMMARY_NODES.DEGRADATION_SIGNALS ||
    				  obj instanceof DegradationSignalManager){
    			setIcon(RunPHM.runphm.DEGRADATION_ICON);
    		}else if (obj instanceof PrognosticModelManager){
    			setIcon(RunPHM.runphm.PROGNOSE_ICON);
    		}

    		// The renderer itself is the component painted for the row, as with any
    		// DefaultTreeCellRenderer.
    		return this;
    	}

    }

	/**
	 * Allows several selected paths only when every path ends at a DefaultMutableTreeNode and all
	 * their user objects have exactly the same runtime class; two different subclasses of one base
	 * type cannot be selected together. Bulk actions in ActionHandler rely on this when they cast
	 * every selected object to one type.
	 */
	class ModelTreeSelectionModel extends DefaultTreeSelectionModel{

		/**
		 * A replacement selection that fails the check is not applied; those paths are removed
		 * from the current selection instead, and the rest of the previous selection stays.
		 */
		public void setSelectionPaths(TreePath[] paths){
			if (canPathsBeAdded(paths)){
				super.setSelectionPaths(paths);
			}else
				super.removeSelectionPaths(paths);
		}

		/**
		 * In discontiguous mode, the added paths are checked together with only the first
		 * currently selected path. The existing selection already shares one class, so one sample
		 * is enough. With two FaultDetector paths selected, adding a Phase path is refused and the
		 * selection stays as it was.
		 */
		public void addSelectionPaths(TreePath[] paths){
			if (paths!=null && paths.length>0 && getSelectionMode()==TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION){
				// An empty current selection skips the check, so any single class can start a new
				// multi-selection through the added paths alone.
				TreePath[] oldPaths = getSelectionPaths();
				if (oldPaths!=null && oldPaths.length>0){
					TreePath[] newPaths = new TreePath[paths.length+1];
					System.arraycopy(paths, 0, newPaths, 0, paths.length);
					newPaths[paths.length]=oldPaths[0];
					if (!canPathsBeAdded(newPaths)) return;
				}
			}
			super.addSelectionPaths(paths);
		}

		/**
		 * Zero or one path always passes. For more, every last node must be a
		 * DefaultMutableTreeNode, and every user object's class must equal the first one's.
		 */
		protected boolean canPathsBeAdded(TreePath[] paths){
			Class<?> firstClass = null;
			if (paths!=null && paths.length>1){
				//check if they are all DefaultMutableTreeNodes with user objects of the same class
				for (TreePath path : paths){
					TreeNode node = (TreeNode) path.getLastPathComponent();
					if (!(node instanceof DefaultMutableTreeNode) ){//they all must have a user object
						return false;
					}else{
						if (firstClass == null){
							// The first user object's runtime class becomes the reference that
							// every later path is compared against with equals.
							firstClass = ((DefaultMutableTreeNode)node).getUserObject().getClass();
						}else{
							Class<?> otherClass = ((DefaultMutableTreeNode)node).getUserObject().getClass();
							if (!otherClass.equals(firstClass))
								return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * Returns the user objects of the selected DefaultMutableTreeNodes in the order the
		 * selection model holds the paths. The list is empty when nothing is selected and is a new
		 * list on every call.
		 */
		public ArrayList<Object> getCurrentSelectedUserObjects(){
			ArrayList<Object> userObjects = new ArrayList<Object>();
			TreePath[] paths = this.getSelectionPaths();
			if (paths!=null) for (TreePath path : paths){
				TreeNode node = (TreeNode) path.getLastPathComponent();
				if (node instanceof DefaultMutableTreeNode)
					userObjects.add(((DefaultMutableTreeNode) node).getUserObject());
			}
			userObjects.trimToSize();
			return userObjects;
		}

		/**
		 * True for two or more selected paths. Bulk delete and edit branches in ActionHandler, and
		 * the item filtering in MouseHandler, depend on it.
		 */
		public boolean isMultiSelect(){
			return (this.getSelectionCount()>1);
		}

	}

    /**
     * Handles right-click with a type-specific context popup and left double-click with editing.
     * Each popup branch records the element in its curr* field and then rebuilds and shows the
     * popup at the pointer.
     */
    class MouseHandler extends MouseAdapter {

        /**
         * Acts on press, not on release or click. The row under the pointer is used when there is
         * one.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            // Initialize.
            int rowIndx = -1;
            TreePath tPath;

            // Identify selected element.
            if ((rowIndx = tree.getRowForLocation(e.getX(), e.getY())) == -1) {
                // The press fell outside every row, so the first selected path stands in for it;
                // with no selection the press is ignored.
                tPath = tree.getSelectionPath();
                if (tPath == null) {
                    return;
                }
            } else {
                tPath = tree.getPathForRow(rowIndx);
            }

            // multiSelect reflects the tree's selection model, which is kept separately from the
            // row under the pointer; the popups use it to drop single-element items such as rename
            // and edit.
            ModelTreeSelectionModel smodel = (ModelTreeSelectionModel) tree
                    .getSelectionModel();
            // Read once, before any branch, so every popup below is built for the same selection
            // state.
            boolean multiSelect = smodel.isMultiSelect();

            // Check type of selection.
            if (SwingUtilities.isRightMouseButton(e)) {
                // Create a popup menu appropriate for the selected element.
                TreeNode tNode = (TreeNode) tPath.getLastPathComponent();
                // A non-leaf node without a user object only gets generic expand and collapse. A
                // leaf of that kind falls into the else branch below.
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
                        // Manager popups are rebuilt in the same pattern: expand, collapse and
                        // list only for non-leaf nodes, then the creation entries.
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
                        // With several components selected only Delete is offered, because rename
                        // and edit act on currComp alone.
                        currComp = (MComponent) element;

                        // Create Prognostic Model menu items.
                        createProgModelMenu.removeAll();
                        // The prognostic model type submenu is refilled here for single
                        // selections; with several selected it is left empty.
                        if (!multiSelect) { // no need if multi-select
                            createProgModelMenu.setEnabled(true);
                            ArrayList<String> typeNames = PrognosticModelManager.getTypeNames();
                            for (int i = 0; i < typeNames.size(); ++i) {
                                createProgModelMenu.add(GUIToolkit.getPrefMenuItem(typeNames.get(i), actionHandler));
                            } // end for-loop
                        } // end if
                        
                        // Display the popup menu.
                        compPopupMenu.removeAll();
                        // Expand and collapse are offered only for a single non-leaf node.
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
                        // Reader types are read again on every right-click, so newly registered
                        // OfflineDataSet types appear without rebuilding the pane.
                        createOfflineDReaderMenu.removeAll();
                        ArrayList<String> typeNames = OfflineDataSet
                                .getTypeNames();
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
                            // Reset of plot filters appears only when the data set has excluded
                            // windows; reset of all filters also appears when only excluded times
                            // exist.
                            if (currOfflineDSet.getExcludedPoints().getWindows().size() > 0) {
                                offlineDSetPopupMenu.add(resetFiltersMenuItem);
                            }
                            if ((currOfflineDSet.getExcludedPoints().getWindows().size() > 0)
                                    || (currOfflineDSet.getExcludedTimes().size() > 0)) {
                                offlineDSetPopupMenu.add(resetAllFiltersMenuItem);
                            }
                            // The shared check box is synced with this data set before showing,
                            // because the same item serves every offline data set node.
                            autoTimeDSetMenuItem.setSelected(currOfflineDSet.isAutoTimeRange());
                            offlineDSetPopupMenu.add(autoTimeDSetMenuItem);
                            offlineDSetPopupMenu.add(sampleOfflineDSetMenuItem);
                            offlineDSetPopupMenu.add(syncSourceDSetMenuItem);
                            // Auto-binding is offered only when some project observed tag is still
                            // unbound in this data set.
                            if(!currOfflineDSet.getUnboundObsTags(designWin.getElement().getObsTagManager()
                                    .getElements()).isEmpty()) {
                                offlineDSetPopupMenu.add(autoBindOfflineDSetMenuItem);
                            }
                        }
                        // Delete is always offered; the reader creation submenu is added only for
                        // a single selection.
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
                        // New Online Data Set is offered only when at least one online data set
                        // type is registered.
                        if (!(OnlineDataSet.getTypeNames().isEmpty())) {
                            onlineDSetMngrPopupMenu.add(createOnlineDSetMenuItem);
                        }
                        onlineDSetMngrPopupMenu.show(tree, e.getX(), e.getY());
                    }
                    // ExcludedDataPoints Nodes
                    else if (element instanceof ExcludedDataPoints) {
                        // This popup was filled once in buildPopupMenus and is shown without
                        // rebuilding.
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
                            if(!currOnlineDSet.getUnboundObsTags(designWin.getElement().getObsTagManager()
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
                        // Also shown as built in buildPopupMenus. The manager is recorded so that
                        // New Alias creates the alias in it.
                        currAliasMngr = (AliasManager) element;
                        aliasMngrPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // Alias Nodes
                    else if (element instanceof Alias) {
                        // Rename and delete of an alias act on this field; the alias popup has no
                        // multi-selection handling.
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
                        // Correlation model types are listed from PhaseManager type names.
                        createCorrModelMenu.removeAll();
                        ArrayList<String> typeNames = PhaseManager
                                .getTypeNames();
                        for (int i = 0; i < typeNames.size(); ++i) {
                            createCorrModelMenu.add(GUIToolkit
                                    .getPrefMenuItem(typeNames.get(i),
                                    actionHandler));
                        }
                        corrModelMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            // Export and the expand, collapse and list items appear only for a
                            // manager that has children.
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
                        // Reducer types are read fresh on each right-click; the entries feed the
                        // Replace Reducer scan in ActionHandler.
                        createDReducerMenu.removeAll();
                        ArrayList<String> typeNames = CalibrationDataReducer.getTypeNames();
                        for (int i = 0; i < typeNames.size(); ++i) {
                            createDReducerMenu.add(GUIToolkit.getPrefMenuItem(typeNames.get(i),
                                    actionHandler));
                        }
                        // Recorded after the submenu is filled, but before the popup is shown,
                        // which is all ActionHandler needs.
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
                        // A plain reducer only offers Edit, which ActionHandler redirects to the
                        // parent CalibrationDataReducer.
                        currReducer = (DataReducer) element;

                        // Generate popup menu for user to manage
                        // Calibration Data Reducer.
                        reducerPopupMenu.removeAll();
                        reducerPopupMenu.add(editTrainDReducerMenuItem);
                        reducerPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // StaticDataFilterManager Nodes
                    else if (element instanceof StaticDataFilterManager) {
                        currStaticDFilterMngr = (StaticDataFilterManager) element;

                        // Create StaticDataFilter menu items.
                        createStaticDFilterMenu.removeAll();
                        // Only static filter types enabled in the project settings are offered.
                        ArrayList<String> typeNames = designWin.getElement().getProjectSettings().getEnabledStaticFilterTypeNames();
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
                        // A DataFilter counts as static or dynamic by which manager class is found
                        // among its ancestors, static checked first; the cast then assumes the
                        // matching filter type. A filter with neither ancestor gets no popup.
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
                            // For a disabled filter class the popup is not shown at all, though
                            // currStaticDFilter has already been updated.
                            if (designWin.getElement().getProjectSettings().isStaticDataFilterEnabled(currStaticDFilter.getClass())) {
                                staticDFilterPopupMenu.show(tree, e.getX(), e.getY());
                            }
                        } else if (UserToolkit.getParent(DynamicDataFilterManager.class, element) != null) {
                            // Same rule as for static filters, using the dynamic filter manager
                            // and the dynamic enable setting.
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
                            // A disabled dynamic filter class shows no popup, while
                            // currDynamicDFilter still changes.
                            if (designWin.getElement().getProjectSettings().isDynamicDataFilterEnabled(currDynamicDFilter.getClass())) {
                                dynamicDFilterPopupMenu.show(tree, e.getX(), e.getY());
                            }
                        }
                    } // end
                    // PredictiveModelManager Nodes
                    else if (element instanceof PredictiveModelManager) {
                        // Recorded for both the type submenu and the relation dialog, which create
                        // models in this manager.
                        currPredModelMngr = (PredictiveModelManager) element;

                        // Create Predictive Model popup menu items.
                        createPredModelMenu.removeAll();
                        // Relation types are removed from the plain type list and represented by
                        // one Relation item. For type names [A, R1, R2] and relation names [R1,
                        // R2], the submenu gets A and then Relation.
                        ArrayList<String> typeNames = PredictiveModelManager
                                .getTypeNames();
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
                            // The Relation item appears only when at least one relation type
                            // exists.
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
                            // The masking state shown is read from the parent manager for this
                            // model, so the model's parent must be a PredictiveModelManager.
                            maskPredModelMenuItem.setSelected(((PredictiveModelManager) currPredModel.getParent()).isFaultMaskingEnabled(currPredModel));
                            predModelPopupMenu.add(maskPredModelMenuItem);
                        }
                        predModelPopupMenu.add(deletePredModelMenuItem);
                        predModelPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // FaultDetectorManager Nodes
                    else if (element instanceof FaultDetectorManager) {
                        currFaultDetMngr = (FaultDetectorManager) element;

                        // Create Detector popup menu items.
                        createFaultDetMenu.removeAll();
                        // Plain fault detector creation offers the enabled types minus those
                        // accepted for RUL descriptors, which go to the RUL manager's submenu
                        // instead.
                        ArrayList<String> typeNames = designWin.getElement().getProjectSettings().getEnabledFaultDetTypeNames();
                        // getRULFaultDetTypeNames instantiates every enabled type, so each
                        // right-click on this manager creates one throwaway detector per type.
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
                        // For a single selection, a disabled detector class gets no popup; with
                        // several selected, the popup is always shown.
                        if (multiSelect
                                || designWin.getElement().getProjectSettings().isFaultDetEnabled(currFaultDet.getClass())) {
                            faultDetPopupMenu.show(tree, e.getX(), e.getY());
                        }
                    } // end
                    // DynamicDataFilterManager Nodes
                    else if (element instanceof DynamicDataFilterManager) {
                        // The submenu is cleared first and filled after the fixed items are
                        // placed, with only enabled dynamic filter types.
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
                        // Only dynamic filter types enabled in the project settings are offered.
                        ArrayList<String> typeNames = designWin.getElement().getProjectSettings().getEnabledDynamicFilterTypeNames();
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
                        // Both fields come from the manager's BNet: new decision nodes go to its
                        // DecisionNodeManager, and the export item acts on the BNet itself.
                        currDNodeMngr = mngr.getBNet().getDecisionNodeManager();
                        currBNet = mngr.getBNet();

                        // Clear the decision node construction menu.
                        createDNodeMenu.removeAll();

                        // Create the popup menu.
                        dNodeMngrPopupMenu.removeAll();
                        // The manager-level group, including delete, list, import and export,
                        // appears only for a non-leaf node.
                        if (!(tNode.isLeaf())) {
                            dNodeMngrPopupMenu.add(expandDNodeMngrMenuItem);
                            dNodeMngrPopupMenu.add(collapseDNodeMngrMenuItem);
                            dNodeMngrPopupMenu.add(deleteDNodeMngrMenuItem);
                            dNodeMngrPopupMenu.add(listDNodeMngrMenuItem);
                            dNodeMngrPopupMenu.add(importDnodeMngrMenuItem);
                            dNodeMngrPopupMenu.add(exportBNetMenuItem);
                            dNodeMngrPopupMenu.addSeparator();
                        }
                        // Get the number of component signals.
                        if (BNet.DEFINED) {
                            int m = 0;
                            ArrayList<MComponent> comps = designWin.getElement().getCompManager().getElements();
                            m += comps.size();    // components
                            for (CorrelationModel corrModel : designWin.getElement().getCorrModelManager().getElements()) {
                                m += corrModel.getObsSignalManager().getElements().size();    // observed signals
                            }
                            // m counts components plus every correlation model's observed signals.
                            // For example, 20 components and 12 signals give 32, over 30, so the
                            // single dialog item is added instead of the submenu.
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
                                    createDNodeMenu.add(GUIToolkit.getPrefMenuItem(comps.get(i).getName(), actionHandler));
                                }
                                // The separator splits component names from signal names;
                                // ActionHandler counts it through the null that JMenu.getItem
                                // returns for it.
                                createDNodeMenu.addSeparator();
                                // Now add a menu item for each of the ObservedSignals.
                                for (CorrelationModel corrModel : designWin.getElement().getCorrModelManager().getElements()) {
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
                                        // Signal names follow model by model, each model's names
                                        // sorted on their own, not merged across models.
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
                        // The count is computed before the popup is built, so the choice between
                        // submenu and dialog item matches the project's current size.
                        ArrayList<MComponent> comps = designWin.getElement().getCompManager().getElements();
                        m += comps.size();    // components
                        for (CorrelationModel corrModel : designWin.getElement().getCorrModelManager().getElements()) {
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
                        // Same limit as for the manager: above it, a dialog item replaces the
                        // component and signal submenu.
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
                            // ActionHandler uses this separator to tell a component choice from a
                            // signal choice.
                            createDNodeCompMenu.addSeparator();
                            // Now add a menu item for each of the ObservedSignals.
                            for (CorrelationModel corrModel : designWin.getElement().getCorrModelManager().getElements()) {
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
                        // A fault node only offers Edit, plus expand and collapse when it has
                        // children.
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
                        // The BNet popup has no export item; export is offered from the decision
                        // expert manager popup, which also sets currBNet.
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
                        // Recorded so that both the Edit and Plot items and the component submenu
                        // act on this condition.
                        currUCond = (UCond) element;

                        // Add component menu items.
                        createUCondMenu.removeAll();
                        ArrayList<MComponent> comps = designWin.getElement().getCompManager().getElements();
                        // Component names are listed in manager order, not sorted.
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
                        // A prognostic model's menu counts components only, since only components
                        // can be associated with it.
                        currProgModel = (PrognosticModel) element;

                        // Display popup menu.
                        progModelPopupMenu.removeAll();

                        // Add component menu items.
                        createProgModelCompMenu.removeAll();

                        // Get the number of component signals.
                        int m = 0;
                        // Only the component count is compared with MAX_MENUITEM_COUNT here.
                        ArrayList<MComponent> comps = designWin.getElement().getCompManager().getElements();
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
                        // Above the limit, the dialog item lists MComponent objects; otherwise
                        // sorted component names fill the submenu, and ActionHandler looks up the
                        // chosen name again.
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
                        // Recorded for the type submenu, which creates the new prognostic model in
                        // this manager.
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
                        // The popup is shown only when at least one prognostic model type exists;
                        // otherwise a right-click shows nothing, even on a non-leaf node.
                        if (typeNames.size() > 0) {
                            progModelMngrPopupMenu.add(createProgModelMenu);

                            progModelMngrPopupMenu.show(tree, e.getX(), e.getY());
                        }
                    } // end
                    // DegradationSignal Nodes
                    else if (element instanceof DegradationSignal) {
                        // Single-element items (rename, edit, plot) are dropped when several
                        // signals are selected; delete always remains.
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
                        currDegSigMngr = (DegradationSignalManager) element;

                        // Create Degradation Signal popup menu items.
                        createDegSigMenu.removeAll();
                        // Degradation signal types come from the DEG_SIG_TYPE enum; each
                        // constant's toString() is the item text and the type passed on.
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
                        // The popup is shown only when prognostic model types exist, although the
                        // entries themselves come from the enum above.
                        if (typeNames != null && typeNames.size() > 0) {
                            degSigMngrPopupMenu.add(createDegSigMenu);
                            degSigMngrPopupMenu.show(tree, e.getX(), e.getY());
                        }
                    } // end
                    // RULFaultDetectorManager Nodes
                    else if (element instanceof RULFaultDetectorManager) {
                        // Recorded for the RUL submenu, which creates detectors in this manager.
                        currRULFaultDetMngr = (RULFaultDetectorManager) element;

                        // Create Detector popup menu items.
                        createRULFaultDetMenu.removeAll();
                        // Only types that accept RULDescriptor input and are not Calibration types
                        // are offered here.
                        ArrayList<String> typeNames = getRULFaultDetTypeNames();

                        for (int i = 0; i < typeNames.size(); ++i) {
                            createRULFaultDetMenu.add(GUIToolkit.getPrefMenuItem(typeNames.get(i),
                                    actionHandler));
                        }

                        // Display the popup menu.
                        RULFaultDetMngrPopupMenu.removeAll();
                        if (!(tNode.isLeaf())) {
                            // Expand and collapse here are the same items as in the fault detector
                            // manager popup. ActionHandler handles them alike because both act on
                            // the tree's selection path.
                            RULFaultDetMngrPopupMenu.add(expandFaultDetMngrMenuItem);
                            RULFaultDetMngrPopupMenu.add(collapseFaultDetMngrMenuItem);
                            RULFaultDetMngrPopupMenu.addSeparator();
                        }
                        RULFaultDetMngrPopupMenu.add(createRULFaultDetMenu);
                        RULFaultDetMngrPopupMenu.show(tree, e.getX(), e.getY());
                    } // end
                    // All others
                    else {
                        // Generic top-level menu options.
                        treePopupMenu.removeAll();
                        // Other node types get expand and collapse only when they have children; a
                        // leaf gets no popup.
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
                // Only DefaultMutableTreeNode rows carry an element, so other rows are ignored on
                // double-click.
                if (!(tNode instanceof DefaultMutableTreeNode)) {
                    return;
                }
                DefaultMutableTreeNode uNode = (DefaultMutableTreeNode) tNode;
                Object element = uNode.getUserObject();
                // A double-click mirrors the Edit menu items and also sets the matching curr*
                // field, which changes the target of later menu actions. Types not listed below
                // are ignored, and any error goes to the error dialog.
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
                        // A plain reducer opens its parent CalibrationDataReducer's editor and
                        // records both objects.
                        currTrainDReducer = (CalibrationDataReducer) currReducer.getParent();
                        designWin.edit(currTrainDReducer);
                    } // end
                    // DataFilter Nodes
                    else if (element instanceof DataFilter) {
                        if (UserToolkit.getParent(StaticDataFilterManager.class, element) != null) {
                            currStaticDFilter = (StaticDataFilter) element;
                            // Disabled static filter classes are skipped without any message.
                            if (designWin.getElement().getProjectSettings().isStaticDataFilterEnabled(currStaticDFilter.getClass())) {
                                designWin.edit(currStaticDFilter);
                            }
                        } else if (UserToolkit.getParent(DynamicDataFilterManager.class, element) != null) {
                            currDynamicDFilter = (DynamicDataFilter) element;
                            if (designWin.getElement().getProjectSettings().isDynamicDataFilterEnabled(currDynamicDFilter.getClass())) {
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
                        // A disabled detector class is not edited on double-click, matching the
                        // hidden popup for a single selection.
                        if (designWin.getElement().getProjectSettings().isFaultDetEnabled(currFaultDet.getClass())) {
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
                    // Errors from any editor opened above are shown to the user instead of
                    // reaching the event dispatch thread.
                    ErrorDialog.showErrorDialog(designWin, "Explorer Error", lastThrowable);

                }

            } // end: else-if isLeftMouseButton
        } // end: mousePressed()
    } // end: class MouseHandler
    
}
