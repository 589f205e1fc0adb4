package com.solralia.gui;

import com.solralia.core.Alias;
import com.solralia.core.DataReducer;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedTag;
import com.solralia.core.PredictiveModel;
import com.solralia.core.PrognosticModel;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.RULFaultDetectorManager;
import com.solralia.model.StaticDataFilterManager;
import com.solralia.model.UCond;
import com.solralia.project.bnet.BNet;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.DecisionNodeManager;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.daccess.ExcludedDataPoints;
import com.solralia.project.daccess.ExcludedDataWindow;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.CalibrationDataReducer;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.DegradationSignalManager;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.utils.AliasManager;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.NamableComparator;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Scroll pane that shows the project model as a tree. Each kind of node has its own popup menu,
 * and the matching curr* field holds the object of that kind for the menu actions.
 */
public class ExplorerPane extends javax.swing.JScrollPane 
{
	private static final Logger log = Logger.getLogger(ExplorerPane.class.getName());

	private static int MAX_MENUITEM_COUNT = 30;
	private static final NamableComparator nameCompare = new NamableComparator(); 
	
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

	private DefaultTree tree;
    private DesignWindow designWin;
    private ActionHandler actionHandler; 
    private MouseHandler mouseHandler;
    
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
	private CalibrationDataReducer currTrainDReducer;
	private DataReducer currReducer;
	private StaticDataFilterManager currStaticDFilterMngr;
    private StaticDataFilter currStaticDFilter;
	private PredictiveModelManager currPredModelMngr;
	private PredictiveModel currPredModel;
	private FaultDetectorManager currFaultDetMngr;
    private RULFaultDetectorManager currRULFaultDetMngr;
	private FaultDetector currFaultDet;
	/**
	 * Holds the selected objects as plain Object, since one selection can mix node types.
	 */
	private ArrayList<Object> currSelObjects;
    private DynamicDataFilterManager currDynamicDFilterMngr;
    private DynamicDataFilter currDynamicDFilter;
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
    	// The handlers are created before the menus and the tree so they already exist when the
    	// tree registers mouseHandler below.
    	designWin = designWinIn;
		actionHandler = new ActionHandler();
		mouseHandler = new MouseHandler();

		// The popup menus are built before the tree exists, so building them must not touch the
		// tree field, which is still null here.
		this.buildPopupMenus();

		// Placeholder root so the tree has a model before any project content is loaded. Because
		// the root is hidden below, its text never shows.
		tree = new DefaultTree(
				new DefaultMutableTreeNode("No Element Defined"));
		// Discontiguous mode lets the user select unrelated nodes together, for example with
		// Ctrl-click.
		ModelTreeSelectionModel selectionModel = 
			new ModelTreeSelectionModel();
		selectionModel.setSelectionMode
			(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.setSelectionModel(selectionModel);		
		// disable auto expand/collapse
		tree.setToggleClickCount(0);
		
		// set handlers
		tree.addMouseListener(mouseHandler);
		tree.setCellRenderer(new ModelTreeRenderer());
		tree.addTreeSelectionListener(
                new ModelTreeSelectionListener());
	
		// set properties of the tree
		tree.setRootVisible(false);
		// With the root hidden, top-level nodes get expand handles only if root handles are shown.
		// Without this they could not be opened by clicking.
		tree.setShowsRootHandles(true);

		// put tree into the scroll pane
		this.setViewportView(tree);
		this.setWheelScrollingEnabled(true);
		this.setViewportBorder(
                BorderFactory.createLoweredBevelBorder());
		
	    // A JTree shows no tooltips until it is registered with the shared ToolTipManager, so
	    // renderer tooltip text would otherwise never appear.
	    ToolTipManager.sharedInstance().registerComponent(tree);
	}
    
	/**
	 * Returns the live tree rather than a copy, so callers can change its model and selection
	 * directly.
	 */
	public JTree getTree() {
		return tree;
	}

    /**
     * Keeps the properties panel in step with the tree selection. It fires on every selection
     * change, whether from the mouse, the keyboard or code.
     */
    class ModelTreeSelectionListener implements TreeSelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
        	
    		// The lead path is the most recently added node. With several nodes selected, the
    		// properties panel follows only that one.
    		TreePath path = e.getNewLeadSelectionPath();        	
    		// The lead path is null when the selection is cleared. The panel is then left showing
    		// whatever it showed last.
    		if(path == null ) return;

    		// This cast assumes every node in the tree model implements TreeNode. Any other node
    		// type would throw ClassCastException here.
    		TreeNode tNode =  
     			(TreeNode)path.getLastPathComponent();
    		updatePropertiesPanel(tNode);
    	}
    }
    
}
