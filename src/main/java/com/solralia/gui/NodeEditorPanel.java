/*
 * Edits one belief-net node in Swing: a header of labels, a threshold field, three tabs (children,
 * prior probabilities, conditional probabilities) and Apply, OK, Cancel and Help buttons.
 * setElement fills the header and calls initialize, which rebuilds every list model and table from
 * the node and the design window's net and enables only the tabs that have data. ActionHandler
 * routes clicks: the child buttons move entries between the two child lists, and Apply and OK call
 * apply, which validates the form, writes threshold, children and probabilities to the node and
 * optionally to nodes picked in the apply list, then notifies the project through update.
 * projectChanged refreshes or closes the panel when the model changes. The EventFlagger is
 * switched off while the panel fills its own components, so the handler drops events raised during
 * that work.
 */
package com.solralia.gui;

import com.solralia.core.DecisionExpert;
import com.solralia.core.DefaultTable;
import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedSignal;
import com.solralia.core.UserGBConstraints;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.EventFlagger;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.bnet.BNet;
import com.solralia.project.bnet.BNode;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.DecisionNodeManager;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.bnet.FaultNodeManager;
import com.solralia.project.bnet.NodeManager;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.ComponentManager;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.Project;
import com.solralia.utils.NamableComparator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

public abstract class NodeEditorPanel<E> extends EditorPanel<BNode<E>> implements ProjectAccessingListener {
	
	/**
	 * Nodes to notify after an apply: apply rebuilds it from a decision node's old and new
	 * children, and update sends projectChanged for each entry; it stays empty for other nodes.
	 */
	private ArrayList<BNode<?>> otherNodes = new ArrayList<BNode<?>>();

	// Common components [Class components - begin]
	private JPanel mainPanel, selectPanel, bindingPanel, buttonPanel;
	private JLabel nodeLabel, nodeTypeLabel, assocElmtLabel;
	private JButton applyButton, okButton, cancelButton, helpButton, addChildrenButton, removeChildrenButton;
	private JFormattedTextField thresholdField;
	/**
	 * The child list models hold BNode objects directly, and apply casts each used-list entry back
	 * to BNode, so only nodes may be put in these models.
	 */
	private JList unusedChildrenList, usedChildrenList, applyList;
	private DefaultListModel unusedChildrenModel, usedChildrenModel, applyListModel;
	/**
	 * condProbTable is replaced on every initialize by a table whose columns fit the node;
	 * condProbScrollPane is kept as a field so the new table can be swapped into its viewport.
	 */
	private DefaultTable priorProbTable, condProbTable;
	private JScrollPane condProbScrollPane;
	private JTabbedPane nodeTabbedPane;
	
	private DesignWindow designWin;
	private GridBagLayout mainLayout;
	private ActionHandler actionHandler;
	private EventFlagger eventFlagger;
	/**
	 * When non-null, the edited node is new: apply adds it to this manager once and then clears
	 * the field, and projectChanged and getSimilarNodes find the owning expert manager or project
	 * through it rather than through the node.
	 */
	private NodeManager<?> newNodeManager;
	/**
	 * When non-null, it is shown in the header in place of the node's own associated element and
	 * is written to the node by apply.
	 */
	private E newAssocElmt;
	// [Class Components - end]
	
	
	
	public NodeEditorPanel(DesignWindow designWinIn) {
		super(designWinIn);
		setVisible(false);
		designWin = designWinIn;
		actionHandler = new ActionHandler();
		eventFlagger = new EventFlagger(this);
		// Events stay disabled until the end of construction, so building components cannot reach
		// the ActionHandler.
		eventFlagger.disableEvents();

		mainPanel = new JPanel(mainLayout=new GridBagLayout());
		GridBagConstraints mainGBC = new GridBagConstraints();
		mainGBC.insets = GUIToolkit.PREF_INSETS;
		mainGBC.gridx = 0;
		mainGBC.gridy = 0;
		mainGBC.fill = GridBagConstraints.HORIZONTAL;
		mainGBC.weightx = 1;
		mainGBC.weighty = 0;
		// The header at row 0 and buttons at row 2 fill only horizontally with no vertical weight,
		// while the binding panel at row 1 fills both ways with weighty 1, so it takes all extra
		// height when the window grows.
		mainLayout.setConstraints(selectPanel=buildSelectPanel(), mainGBC);
		mainPanel.add(selectPanel);
		mainGBC.gridy = 1;
		mainGBC.fill = GridBagConstraints.BOTH;
		mainGBC.weighty = 1;
		mainLayout.setConstraints(bindingPanel=buildBindingPanel(), mainGBC);
		mainPanel.add(bindingPanel);
		mainGBC.gridy = 2;
		mainGBC.fill = GridBagConstraints.HORIZONTAL;
		mainGBC.weighty = 0;
		mainLayout.setConstraints(buttonPanel=buildButtonPanel(), mainGBC);
		mainPanel.add(buttonPanel);
		
		setLayout(new GridBagLayout());
		// The main panel sits in one cell that fills and weighs 1 both ways, anchored to the top.
		GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1, 1,
				GridBagConstraints.PAGE_START, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0);
		add(mainPanel, gc);
		
		eventFlagger.enableEvents();
	}
	
	/**
	 * Always returns true; the editor closes at once and any unapplied edits are dropped.
	 */
	public boolean closeEditor() {
		boolean b = true;
		exit();
		return b;
	}
	
	private JPanel buildSelectPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(GUIToolkit.getPrefTitledBorder("Selected Node"));
		
		UserGBConstraints gbc = new UserGBConstraints(panel);
		
		// These label texts are placeholders; setElement overwrites them with the node's name,
		// type and associated element.
		gbc.xSpanRem().horizontalFilled().setWeight(1, 0)
				.add(nodeLabel = GUIToolkit.getPrefLabel("Node Name"))
				.add(Box.createVerticalStrut(4))
				.add(nodeTypeLabel = GUIToolkit.getPrefLabel("Node Type Name"))
				.add(Box.createVerticalStrut(4))
				.add(assocElmtLabel = GUIToolkit.getPrefLabel("Associated Element Name")).resetFill().resetWeight()
				.add(Box.createGlue());
		
		return panel;
	}
	
	private JPanel buildBindingPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(GUIToolkit.getPrefTitledBorder("Properties"));
		
		UserGBConstraints gbc = new UserGBConstraints(panel);
		
		// Tab order is an invariant: initialize and apply address the tabs by index as 0 children,
		// 1 prior probabilities, 2 conditional probabilities, so inserting or reordering tabs
		// would break both.
		nodeTabbedPane = new JTabbedPane();
		nodeTabbedPane.add(buildChildrenPanel());
		nodeTabbedPane.add(buildPriorProbPanel());
		nodeTabbedPane.add(buildCondProbPanel());
		nodeTabbedPane.setTitleAt(0, "Children");
		nodeTabbedPane.setTitleAt(1, "Prior Probs");
		nodeTabbedPane.setTitleAt(2, "Conditional Probs");
		
		gbc.xSpanRem().horizontalFilled().setWeight(1, 0)
				.add(this.buildThresholdPanel())
				.add(Box.createVerticalStrut(4))
				.bothFilled().resetWeight().add(nodeTabbedPane);
		
		return panel;
	}
	
	private JPanel buildThresholdPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		UserGBConstraints gbc = new UserGBConstraints(panel);
		// apply reads this field's numeric value and accepts only values from 0 to 1.
		gbc.xSpanRem().horizontalFilled().setWeight(1, 0)
				.add(GUIToolkit.getPrefLabel("Threshold (%)"))
				.add(thresholdField = GUIToolkit.getProbabilityTextField("Belief threshold (%)"));
		return panel;
	}
	
	private JPanel buildChildrenPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		
		UserGBConstraints gbc = new UserGBConstraints(panel);
		
		gbc.setWeight(0.0).setAnchor(GridBagConstraints.LINE_START).add(GUIToolkit.getPrefLabel("Select Children")).resetAnchor()
				.add(Box.createHorizontalStrut(4)).add(Box.createGlue()).add(Box.createHorizontalStrut(4))
				.xSpanRem().setAnchor(GridBagConstraints.LINE_START).add(GUIToolkit.getPrefLabel("Children")).resetAnchor()
				.resetWeight().resetSpan()
				.add(buildUnusedListPanel()).setWeight(0.0).add(Box.createHorizontalStrut(4))
				.add(buildSelectionButtonPanel()).add(Box.createHorizontalStrut(4)).resetWeight()
				.xSpanRem().add(buildUsedListPanel());
		
		return panel;
	}
	
	private JPanel buildUnusedListPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		
		UserGBConstraints gbc = new UserGBConstraints(panel);
		
		// Preferred and minimum sizes are both 200 by 150 so GridBagLayout keeps the list at that
		// size even when it is empty or space is short.
		JScrollPane unusedScrollPane = GUIToolkit.getPrefScrollPane(unusedChildrenList = GUIToolkit.getPrefList(unusedChildrenModel = new DefaultListModel(), "Unused nodes"));
		unusedScrollPane.setPreferredSize(new Dimension(200, 150));
		unusedScrollPane.setMinimumSize(new Dimension(200, 150));
		gbc.add(unusedScrollPane);
		
		return panel;
	}
	
	private JPanel buildSelectionButtonPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		
		UserGBConstraints gbc = new UserGBConstraints(panel);
		
		// Both arrow buttons share actionHandler, which tells them apart by source identity.
		gbc.xSpanRem()
				.add(Box.createVerticalGlue()).setWeight(0.0).add(addChildrenButton = GUIToolkit.getPrefButton(">>", "Add", actionHandler))
				.add(Box.createVerticalStrut(4)).add(removeChildrenButton = GUIToolkit.getPrefButton("<<", "Remove", actionHandler)).resetWeight()
				.add(Box.createVerticalGlue());
		
		return panel;
	}
	
	private JPanel buildUsedListPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		
		UserGBConstraints gbc = new UserGBConstraints(panel);
		
		JScrollPane usedScrollPane = GUIToolkit.getPrefScrollPane(usedChildrenList = GUIToolkit.getPrefList(usedChildrenModel = new DefaultListModel(), "Children nodes"));
		usedScrollPane.setPreferredSize(new Dimension(200, 150));
		usedScrollPane.setMinimumSize(new Dimension(200, 150));
		gbc.add(usedScrollPane);

		return panel;
	}
	
	private JPanel buildPriorProbPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		
		UserGBConstraints gbc = new UserGBConstraints(panel);
		
		JScrollPane priorProbScrollPane = GUIToolkit.getPrefScrollPane(priorProbTable = buildPriorProbTable());
		
		gbc.xSpanRem().horizontalFilled().setWeight(1,0)
				.bothFilled().resetWeight().add(priorProbScrollPane);
		
		return panel;
	}
	
	/**
	 * initialize writes state names into column 0 and values into column 1 by row, and apply reads
	 * column 1 back as a Number; only column 1 is editable and gets the probability renderer and
	 * editor.
	 */
	private DefaultTable buildPriorProbTable() {
		Dimension size = new Dimension(200, 150);
		String[] columnNames = new String[] {"State", "Prior Prob (%)"};
		Class<?>[] types = new Class[] { String.class, Float.class };
		boolean[] columnEditable = new boolean[] { false, true };
		boolean emptyRowAdded = false;
		
		DefaultTable table = GUIToolkit.getPrefTable(columnNames, types, columnEditable, size, emptyRowAdded);
		// Column reordering is off because every read and write addresses columns by index.
		table.getTableHeader().setReorderingAllowed(false);		
		
		table.getColumnModel().getColumn(1).setCellRenderer(new ProbabilityCellRenderer());
		table.getColumnModel().getColumn(1).setCellEditor(new ProbabilityCellEditor());
		
		return table;
	}
	
	private JPanel buildCondProbPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		
		UserGBConstraints gbc = new UserGBConstraints(panel);
		
		condProbScrollPane = GUIToolkit.getPrefScrollPane(condProbTable = buildCondProbTable());
		
		JPanel panel2 = new JPanel(new GridBagLayout());
		panel2.setBorder(GUIToolkit.getPrefTitledBorder("Conditional Probability Table"));
		UserGBConstraints gbc2 = new UserGBConstraints(panel2);
		gbc2.add(condProbScrollPane);
		
		gbc.add(panel2).add(buildApplyPanel());
		
		return panel;
	}
	
	/**
	 * Placeholder table with one "Parents" column and one "States" column; initialize starts each
	 * refresh from it, so a node without usable conditional data never keeps a previous node's
	 * columns.
	 */
	private DefaultTable buildCondProbTable() {
		ArrayList<String> parentNames = new ArrayList<String>();
		parentNames.add("Parents");
		ArrayList<String> stateNames = new ArrayList<String>();
		stateNames.add("States");		
		return buildCondProbTable(parentNames, stateNames);
	}
	
	/**
	 * One read-only String column per parent, then one editable Float column per state headed by
	 * its name plus " (%)". For parents A, B and states On, Off, ncols is 4 and the headers are A,
	 * B, On (%), Off (%). apply depends on this layout, reading state j of a row from column
	 * parentNodes.size()+j.
	 */
	private DefaultTable buildCondProbTable(ArrayList<String> parentNames, ArrayList<String> stateNames) {
		Dimension size = new Dimension(200, 150);
	
		boolean emptyRowAdded = false;
		
		int ncols = parentNames.size()+stateNames.size();
		String[] columnNames = new String[ncols];
		Class <?> [] types = new Class<?>[ncols];
		boolean [] columnEditable = new boolean[ncols];
		
		int indxCol = 0;
		for (int i=0; i<parentNames.size(); i++) {
			String strg = parentNames.get(i);
			columnNames[indxCol] = strg;
			types[indxCol] = String.class;
			columnEditable[indxCol] = false;
			indxCol++;
		}
		
		for (int i=0; i<stateNames.size(); i++) {
			String strg = stateNames.get(i)+" (%)";
			columnNames[indxCol] = strg;
			types[indxCol] = Float.class;
			columnEditable[indxCol] = true;
			indxCol++;
		}
		
		DefaultTable table = GUIToolkit.getPrefTable(columnNames, types, columnEditable, size, emptyRowAdded);
		table.getTableHeader().setReorderingAllowed(false);
		
		// Starting at parentNames.size() gives the probability renderer and editor to state
		// columns only; with two parents, columns 2 onward.
		for (int i=parentNames.size(); i<columnNames.length; i++) {
			table.getColumnModel().getColumn(i).setCellRenderer(new ProbabilityCellRenderer());
			table.getColumnModel().getColumn(i).setCellEditor(new ProbabilityCellEditor());
		}
		
		return table;
	}
	
	private JPanel buildApplyPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(GUIToolkit.getPrefTitledBorder("Apply to Selected Compatible Nodes"));
		
		UserGBConstraints gbc = new UserGBConstraints(panel);
		
		gbc.setWeight(1,1);
		applyListModel = new DefaultListModel();
		applyList = GUIToolkit.getPrefList(applyListModel, "Select compatible nodes to apply");
		applyList.setVisibleRowCount(10);
		// Multiple interval selection lets the user pick any set of compatible nodes; apply copies
		// the conditional table to each selected one.
		applyList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		JScrollPane applyScrollPane = GUIToolkit.getPrefScrollPane(applyList);
		gbc.add(applyScrollPane);
		
		return panel;
	}
	
	private JPanel buildButtonPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		
		UserGBConstraints gbc = new UserGBConstraints(panel);
		
		gbc.noneFilled().setWeight(0.0)
				.add(applyButton = GUIToolkit.getPrefButton("Apply", "Apply changes", actionHandler))
				.add(Box.createHorizontalStrut(4))
				.add(okButton = GUIToolkit.getPrefButton("OK", "Apply changes and close window", actionHandler))
				.add(Box.createHorizontalStrut(4))
				.add(cancelButton = GUIToolkit.getPrefButton("Cancel", "Close window without applying changes", actionHandler))
				.add(Box.createHorizontalStrut(4))
				.add(helpButton = GUIToolkit.getPrefButton("Help", "Open help window"));
		// The help button is created without actionHandler; HTMLHelp attaches its behaviour, so
		// the handler never sees its clicks.
		HTMLHelp.enableHelpOnButton(helpButton, "Configuring Diagnostic Models");
		
		return panel;
	}
	
	/**
	 * Nothing is done when a project opens.
	 */
	public void projectOpened(Project model) throws Exception {
	}
	
	/**
	 * Responds to the project being closed. At present, this does nothing.
	 * 
	 * @throws Exception if there is an error responding to the closed event.
	 */
	public void projectClosed(Project model) throws Exception {
	}
	
	/**
	 * Responds to the project being changed. If the project no longer contains the element that
	 * is being edited, then this window is closed; otherwise the displayed node is refreshed.
	 * 
	 */
	public void projectChanged(Object source) throws Exception {
		// Expert changes only matter when they come from the expert manager that owns the edited
		// node, or owns newNodeManager for a new node; if the node has no expert manager any more
		// the editor closes, otherwise nothing is refreshed.
		if (source instanceof DecisionExpertManager || source instanceof DecisionExpert) {
			DecisionExpertManager sourceExpertMngr = UserToolkit.getParent(DecisionExpertManager.class, source);
			if (sourceExpertMngr == null) return;
			if (this.newNodeManager == null) {
				DecisionExpertManager expertMngr = UserToolkit.getParent(DecisionExpertManager.class, this.getElement());
				if (expertMngr == null || expertMngr != sourceExpertMngr) {
					if (expertMngr == null) exit();
					return;
				}
			}
			else {
				DecisionExpertManager expertMngr = UserToolkit.getParent(DecisionExpertManager.class, this.newNodeManager);
				if (expertMngr == null || expertMngr != sourceExpertMngr) {
					if (expertMngr == null) exit();
					return;
				}
			}
			return;
		}
		else if (source instanceof NodeManager || 
				source instanceof BNode) {
			// Node or node-manager changes under the same expert manager refresh the panel by
			// reapplying the current element, which reruns initialize and replaces unapplied form
			// edits with the node's stored values.
			DecisionExpertManager sourceExpertMngr = UserToolkit.getParent(DecisionExpertManager.class, source);
			if (sourceExpertMngr == null) return;
			if (this.newNodeManager == null) {
				DecisionExpertManager expertMngr = UserToolkit.getParent(DecisionExpertManager.class, this.getElement());
				if (expertMngr == null || expertMngr != sourceExpertMngr) {
					if (expertMngr == null) exit();
					return;
				}
			}
			else {
				DecisionExpertManager expertMngr = UserToolkit.getParent(DecisionExpertManager.class, this.newNodeManager);
				if (expertMngr == null || expertMngr != sourceExpertMngr) {
					if (expertMngr == null) exit();
					return;
				}
			}
			this.setElement(this.getElement());	
		}
		else if (source instanceof ComponentManager || 
				source instanceof MComponent) {
			// Component changes are matched by Project. After the same close-if-orphaned check,
			// the panel refreshes unless the node's associated element is an MComponent no longer
			// held by the source's component manager, in which case the editor closes.
			Project sourceModel = UserToolkit.getParent(Project.class, source);
			if (sourceModel == null) return;
			if (this.newNodeManager == null) {
				Project model = UserToolkit.getParent(Project.class, this.getElement());
				if (model == null || model != sourceModel) {
					if (model == null) exit();
					return;
				}
			}
			else {
				Project model = UserToolkit.getParent(Project.class, this.newNodeManager);
				if (model == null || model != sourceModel) {
					if (model == null) exit();
					return;
				}
			}
			ComponentManager compMngr = UserToolkit.getParent(ComponentManager.class, source);
			if (compMngr == null) return;
			// The check uses the node's stored associated element, not newAssocElmt.
			if (!(this.getElement().getAssocElement() instanceof MComponent) ||
					compMngr.contains((MComponent) this.getElement().getAssocElement())) this.setElement(this.getElement());
			else {
				exit();
				return;
			}		
		}
		else if (source instanceof ObservedSignalManager || 
				source instanceof ObservedSignal) {
			Project sourceModel = UserToolkit.getParent(Project.class, source);
			if (sourceModel == null) return;
			if (this.newNodeManager == null) {
				Project model = UserToolkit.getParent(Project.class, this.getElement());
				if (model == null || model != sourceModel) {
					if (model == null) exit();
					return;
				}
			}
			else {
				Project model = UserToolkit.getParent(Project.class, this.newNodeManager);
				if (model == null || model != sourceModel) {
					if (model == null) exit();
					return;
				}
			}
			// Same rule for observed signals: a node whose associated signal has left the signal
			// manager closes the editor; any other node is refreshed.
			ObservedSignalManager obsSigMngr = UserToolkit.getParent(ObservedSignalManager.class, source);
			if (obsSigMngr == null) return;
			if (!(this.getElement().getAssocElement() instanceof ObservedSignal) ||
					obsSigMngr.contains((ObservedSignal) this.getElement().getAssocElement())) this.setElement(this.getElement());
			else {
				exit();
				return;
			}		
		}
	}
	
	/**
	 * Must be set before the first apply for a new node; apply clears it afterwards, so a second
	 * Apply does not add the node again.
	 */
	public void setNewNodeManager(NodeManager<?> newNodeManagerIn) {
		this.newNodeManager = newNodeManagerIn;
	}

	public void setNewAssocElmt(E newAssocElmtIn) {
		this.newAssocElmt = newAssocElmtIn;
	}
	
	/**
	 * Rejects null, stores the node through the superclass, writes the header labels and then runs
	 * initialize. The header shows "Signal" for any associated element that is not an MComponent.
	 */
	@Override
	public void setElement(BNode<E> node) throws Exception {
		if (node == null) throw new Exception("Node is invalid.");

		super.setElement(node);
		
		nodeLabel.setText("Name : " + node.getName());
		nodeTypeLabel.setText("Type : " + ((node instanceof FaultNode) ? "Fault Node" : "Decision Node"));
		Object assocElmt = (this.newAssocElmt == null) ? node.getAssocElement() : this.newAssocElmt;
		if (assocElmt instanceof MComponent) {
			assocElmtLabel.setText("Associated Model Component : " + assocElmt);
		}
		else {
			assocElmtLabel.setText("Associated Model Signal : " + assocElmt);
		}
		initialize();
	}

	/*
	 * Populates the GUI with the data from the selected node.
	 */
	private void initialize() {
		// The node comes from getElement, so setElement must store it first; candidate children
		// come from the net of the design window's element, not from newNodeManager.
		BNode<?> node = (BNode<?>) getElement();
		// clear components
		try {
			// Events are off for the whole refresh and turned back on in finally, which also runs
			// on the early return inside the tab-selection loop below.
			eventFlagger.disableEvents();
			BNet bNet = designWin.getElement().getDecisionExpertManager().getBNet();
			ArrayList<FaultNode> fNodes = bNet.getFaultNodeManager().getElements();
			ArrayList<DecisionNode> dNodes = bNet.getDecisionNodeManager().getElements();
			unusedChildrenModel.removeAllElements();
			usedChildrenModel.removeAllElements();
			// The threshold field starts cleared, disabled and grey; only the decision-node branch
			// fills and enables it, so fault nodes show it unusable.
			thresholdField.setText("");
			thresholdField.setEnabled(false);
			thresholdField.setBackground(Color.lightGray);
			if (node instanceof DecisionNode) {
				DecisionNode dNode = (DecisionNode) node;
				
				// add data
				ArrayList<BNode<?>> usedChildNodes = dNode.getChildNodes();
				// Candidate children are every fault and decision node in the net except the node
				// itself, its current children and any node for which dNode.isAncestor is true.
				// Those nodes go into a separate list first because removing from unusedChildNodes
				// while iterating it would throw ConcurrentModificationException.
				ArrayList<BNode<?>> unusedChildNodes = new ArrayList<BNode<?>>();
				unusedChildNodes.addAll(fNodes);
				unusedChildNodes.addAll(dNodes);
				unusedChildNodes.remove(dNode);
				for (BNode<?> usedChildNode:usedChildNodes) {
					unusedChildNodes.remove(usedChildNode);
				}
				ArrayList<BNode<?>> ancestorNodes = new ArrayList<BNode<?>>();
				for (BNode<?> unusedChildNode:unusedChildNodes) {
					if (dNode.isAncestor(unusedChildNode)) ancestorNodes.add(unusedChildNode); 
				}
				for (BNode<?> ancestorNode:ancestorNodes) {
					unusedChildNodes.remove(ancestorNode);
				}
				// Both lists are sorted by NamableComparator before being copied into the models;
				// the sort reorders the list returned by getChildNodes itself.
				Collections.sort(unusedChildNodes, new NamableComparator());
				Collections.sort(usedChildNodes, new NamableComparator());
				for (BNode<?> unusedChildNode:unusedChildNodes) this.unusedChildrenModel.addElement(unusedChildNode);
				for (BNode<?> usedChildNode:usedChildNodes) this.usedChildrenModel.addElement(usedChildNode);
				this.thresholdField.setValue(dNode.getThreshold());
				this.thresholdField.setEnabled(true);
				this.thresholdField.setBackground(Color.white);
			}
			unusedChildrenList.clearSelection();
			usedChildrenList.clearSelection();
			
			// clear prior prob and conditional prob tables
			priorProbTable.clearData();
			// Reset to the placeholder each time; it is replaced below only when the node has
			// valid conditional data.
			condProbTable = buildCondProbTable();
			
			// get parents and states of node
			ArrayList<String> stateNames = node.getStateNames();
			ArrayList<BNode<?>> parentNodes = node.getParentNodes();
			ArrayList<String> parentNames = new ArrayList<String>();
			for (BNode<?> parentNode:parentNodes) parentNames.add(parentNode.getName());
			int numParentStateCombs = node.getNumParentNodeStateCombs();
			float[] priorProbs = node.getPriorProbs();
			float[][] condProbs = node.getCondProbs();

			// At most one table is filled. The prior table is used when the node has no parent
			// state combinations and priorProbs has one entry per state; the conditional one when
			// the combination count is positive and condProbs has exactly that many rows, e.g. 4
			// combinations need 4 rows. Otherwise both stay empty and tabs 1 and 2 end up
			// disabled.
			if (numParentStateCombs < 1 && priorProbs != null && priorProbs.length == stateNames.size()) {
				// use prior prob table
				for (int i=0; i<priorProbs.length; i++) {
					priorProbTable.setValueAt(stateNames.get(i), i, 0);
					priorProbTable.setValueAt(new Float(priorProbs[i]), i, 1);
				}
			}
			else if (numParentStateCombs > 0 && condProbs != null && condProbs.length == numParentStateCombs) {
				// use conditional probs table - build dynamic table
				condProbTable = buildCondProbTable(parentNames, stateNames);
				for (int i=0; i<numParentStateCombs; i++) {
					int colIndx = 0;
					// Each row begins with the combination's parent state names in the parent
					// columns, followed by its probabilities in the state columns; colIndx runs
					// across both.
					String[] parentStateComb = node.getParentNodeStateCombNames(i);
					for (int j=0; j<parentStateComb.length; j++) {
						condProbTable.setValueAt(parentStateComb[j], i, colIndx);
						colIndx++;
					}
					float[] combCondProbs = condProbs[i];
					for (int j=0; j<combCondProbs.length; j++) {
						condProbTable.setValueAt(new Float(combCondProbs[j]), i, colIndx);
						colIndx++;
					}
				}
			}
			// The new table object must be put into the existing viewport and revalidated, since
			// the scroll pane still displays the table it was created with.
			condProbScrollPane.getViewport().setView(condProbTable);
			condProbScrollPane.validate();
			// Each tab is enabled only when it has content; apply later uses these enabled states
			// to choose which table to read.
			nodeTabbedPane.setEnabledAt(0, !unusedChildrenModel.isEmpty() || !usedChildrenModel.isEmpty());
			nodeTabbedPane.setEnabledAt(1, priorProbTable.getRowCount() > 0);
			nodeTabbedPane.setEnabledAt(2, condProbTable.getRowCount() > 0);
			
			// update apply list
			ArrayList<BNode<?>> applyNodes = getSimilarNodes(node);
			applyListModel.removeAllElements();
			for (BNode<?> bn:applyNodes) applyListModel.addElement(bn);
			applyList.setEnabled(applyNodes.size() > 0);
			
			// if the selected tab is disabled, select the next enabled tab
			int selIndx = nodeTabbedPane.getSelectedIndex();
			if (!nodeTabbedPane.isEnabledAt(selIndx)) {
				int newSelIndx = (selIndx+1)%nodeTabbedPane.getTabCount();
				for (int i=0; i<nodeTabbedPane.getTabCount()-1; i++) {
					if (nodeTabbedPane.isEnabledAt(newSelIndx)) {
						nodeTabbedPane.setSelectedIndex(newSelIndx);
						return;
					}
					newSelIndx = (newSelIndx+1)%nodeTabbedPane.getTabCount();
				}
			}
		}
		finally {
			eventFlagger.enableEvents();
		}
	}
	
	/**
	 * Flushes edits through elementChanged, commits in-progress table edits, then validates and
	 * computes every new value before the first write to the node, so a validation error leaves
	 * the node unchanged. Returns true only when update also succeeds; OK closes the editor only
	 * then.
	 */
	private boolean apply() {
		try {
			EditorPanel.elementChanged();
		}
		catch(Exception e) {
			ErrorDialog.showErrorDialog(designWin, "Cannot update Belief Net Node", e);
			return false;
		}
		
		int [] eIndices;
		// A non-null result is used as a row and column pair; the prior message names the row's
		// state from column 0, the conditional one names the column header and row.
		if ((eIndices=GUIToolkit.stopCellEditing(priorProbTable))!=null) {
			ErrorDialog.showErrorDialog(this, "Apply Error", "Invalid prior prob value for "+priorProbTable.getValueAt(eIndices[0], 0));
			return false;
		}

		if ((eIndices=GUIToolkit.stopCellEditing(condProbTable))!=null) {
			ErrorDialog.showErrorDialog(this, "Apply Error", "Invalid conditional prob value for "+condProbTable.getColumnName(eIndices[1])+" at row "+eIndices[0]);
			return false;
		}
		
		BNode<?> node = (BNode<?>) getElement();
		this.otherNodes = new ArrayList<BNode<?>>();
		// The selection is captured up front because any refresh through initialize rebuilds
		// applyListModel and would clear it.
		Object[] selNodes = applyList.getSelectedValues();
		try {
			ArrayList<BNode<?>> newChildNodes = null;
			// Stays NaN for fault nodes; it is written only when node is a DecisionNode, and on
			// that path it has been validated.
			float newThreshold = Float.NaN;
			if (node instanceof DecisionNode) {
				DecisionNode dNode = (DecisionNode) node;
				newChildNodes = new ArrayList<BNode<?>>();
				// get new children from interface
				for (int i=0; i<usedChildrenModel.size(); i++) {
					BNode<?> childNode = (BNode<?>)usedChildrenModel.get(i);
					newChildNodes.add(childNode);
				}
				// Check that the threshold value is within the required probability range [0,1.0]
				if (!thresholdField.isEditValid()) { throw new Exception("Invalid value for threshold"); } 
				Object nobj = thresholdField.getValue();
				if (nobj == null || !(nobj instanceof Number)) { throw new Exception("Invalid value for threshold"); }
				newThreshold = ((Number)nobj).floatValue();
				// A value of 0.25 passes; 1.5 fails with "Invalid threshold value: 1.5".
				if (newThreshold < 0.0f || newThreshold > 1.0f) { throw new Exception("Invalid threshold value: " + newThreshold); }
				this.otherNodes.addAll(dNode.getChildNodes());
				this.otherNodes.addAll(newChildNodes);
			}
			
			float [] newPriorProbs = null;
			float [][] newCondProbs = null;
			// The prior table takes precedence; the conditional table is read only when the prior
			// tab is disabled.
			if (nodeTabbedPane.isEnabledAt(1) /* apply to prior prob if enabled */) {
				ArrayList<Float> priorProbs = new ArrayList<Float>();
				for(int i=0; i<priorProbTable.getRowCount(); i++) {
					priorProbs.add(new Float(((Number)priorProbTable.getValueAt(i, 1)).floatValue()));
				}
				newPriorProbs = new float [ priorProbs.size() ]; 
				boolean unfilled=false;
				float filledSum=0;
				// Entries that are NaN, negative or above 1 become NaN and count as unfilled,
				// while valid ones add to filledSum. With 0.3, 1.4 and 0.5, the 1.4 becomes NaN,
				// filledSum is 0.8 and the array goes to BNode.findProbs; with 0.7, 0.6 and one
				// invalid entry, filledSum is 1.3 and the apply fails.
				for(int i=0; i<priorProbs.size(); i++) {
					Float priorProb = priorProbs.get(i);
					newPriorProbs[i] = priorProb != null ? priorProb.floatValue() : Float.NaN;
					if (!Float.isNaN(newPriorProbs[i]) && !(newPriorProbs[i]<0) && !(newPriorProbs[i]>1.0)) filledSum+=newPriorProbs[i];
					else {
						newPriorProbs[i] = Float.NaN;
						unfilled=true;
					}
				}
				if (unfilled) {
					if (filledSum > 1.0) throw new Exception("Prior probabilities cannot be summed to 100%");
					else newPriorProbs = BNode.findProbs(newPriorProbs);
				}
				
				// Whether completed by findProbs or entered in full, the array must pass
				// BNode.isEqualOne or the apply fails.
				if (!BNode.isEqualOne(newPriorProbs)) throw new Exception("Prior probabilities cannot be summed to 100%");
			}
			else if (nodeTabbedPane.isEnabledAt(2) /* apply to conditional prob if enabled */) {
				ArrayList<String> stateNames = node.getStateNames();
				ArrayList<BNode<?>> parentNodes = node.getParentNodes();
				ArrayList<float[]> condProbs = new ArrayList<float[]>();
				// Each row is checked on its own with the same rules as the prior table, and
				// errors count rows from 1. State values are read from column
				// parentNodes.size()+j, matching buildCondProbTable's layout.
				for (int i=0; i<condProbTable.getRowCount(); i++) {
					float [] combCondProbs = new float[stateNames.size()]; 
					boolean unfilled = false;
					float filledSum=0;
					for (int j=0; j<stateNames.size(); j++) {
						Float condProb = new Float(((Number)condProbTable.getValueAt(i, parentNodes.size()+j)).floatValue()); 
						combCondProbs[j] = condProb;
						if (!Float.isNaN(combCondProbs[j]) && !(combCondProbs[j]<0.0f) && !(combCondProbs[j]>1.0f)) filledSum+=combCondProbs[j];
						else {
							combCondProbs[j] = Float.NaN;
							unfilled=true;
						}
					}
					if (unfilled) {
						if (filledSum > 1.0) throw new Exception("Conditional probabilities at row "+(i+1)+" cannot be summed to 100%");
						else combCondProbs = BNode.findProbs(combCondProbs);
					}
					
					if (!BNode.isEqualOne(combCondProbs)) throw new Exception("Conditional probabilities at row "+(i+1)+" cannot be summed to 100%");
					condProbs.add(combCondProbs);
				}
				// Rows are copied into a rectangular array of row count by state count; it stays
				// null when the table has no rows.
				if (condProbs.size() > 0) {
					newCondProbs=new float[condProbs.size()][stateNames.size()];
					for (int i=0; i<condProbs.size(); i++) {
						float[] combCondProbs = condProbs.get(i);
						System.arraycopy(combCondProbs, 0, newCondProbs[i], 0, combCondProbs.length);
					}
				}				
			}
			
			// From here the node is modified; the threshold is written first.
			if (node instanceof DecisionNode) ((DecisionNode) node).setThreshold(newThreshold);
			// A new node is added to its matching manager, announced, and the field cleared so
			// that later applies edit the node in place.
			if (this.newNodeManager != null) {
				if (this.newNodeManager instanceof FaultNodeManager) {
					((FaultNodeManager) this.newNodeManager).addElement((FaultNode)node);
				}
				else if (this.newNodeManager instanceof DecisionNodeManager) ((DecisionNodeManager) this.newNodeManager).addElement((DecisionNode)node);
				RunPHM.runphm.projectChanged(node);
				this.newNodeManager = null;
			}
			// Children are replaced by the used-list entries in their displayed order.
			if (newChildNodes != null) ((DecisionNode)node).setChildNodes(newChildNodes, true);
			
			// Prior and conditional values are mutually exclusive. Selected apply-list nodes share
			// the edited node's parent and state counts, and each gets its own row arrays, so
			// editing one node's table later cannot change another's through a shared array.
			if (newPriorProbs != null) node.setPriorProbs(newPriorProbs, true);
			else if (newCondProbs != null) {
				node.setCondProbs(newCondProbs, true);
				if (this.applyList.isEnabled()) {
					for (Object obj:selNodes) {
						// have to clone the cpt for all applied nodes
						float[][] newCPTClone = new float[newCondProbs.length][newCondProbs[0].length];
						for (int rIndx=0; rIndx<newCondProbs.length; rIndx++) System.arraycopy(newCondProbs[rIndx], 0, newCPTClone[rIndx], 0, newCPTClone[rIndx].length);
						((BNode<?>)obj).setCondProbs(newCPTClone, true);
					}
				}
			}
			// A pending new associated element is written last and announced.
			if (this.newAssocElmt != null) {
				this.getElement().setAssocElement(this.newAssocElmt);
				RunPHM.runphm.projectChanged(node);
			}
			
			return update();
		}
		catch(Throwable lastThrowable) {
			ErrorDialog.showErrorDialog(this, "Unable to apply changes", lastThrowable);
			return false;
		}
	}
	
	/* performs the behaviour which is needed across apply's. */
	private boolean update() {
		// Notifies the edited node and then each otherNodes entry; an elementChanged failure
		// returns false without a dialog, while a notification failure shows one.
		BNode<?> node = (BNode<?>) getElement();
		try {
			EditorPanel.elementChanged();
		}
		catch(Exception e) {
			return false;
		}
		try {
			RunPHM.runphm.projectChanged(node);
			for (BNode<?> otherNode:this.otherNodes) RunPHM.runphm.projectChanged(otherNode);
			return true;
		}
		catch (Throwable tt) {
			ErrorDialog.showErrorDialog(this.designWin, "Unable to update model", tt);
			return false;
		}
	}
	
	/**
	 * Used by Cancel, a successful OK, closeEditor, and by projectChanged when the node is
	 * orphaned.
	 */
	private void exit() {
		super.exitEditor();
	}
	
	/**
	 * Compatible nodes have the same parent and state counts as fn; with 2 parents and 3 states, a
	 * node with 2 parents and 2 states is skipped. For a fault fn every such node qualifies; for a
	 * decision fn, a decision node qualifies if not connected to fn or if its isAncestor(fn)
	 * holds, and a fault node only if not connected. The project comes from newNodeManager when
	 * set.
	 */
	private ArrayList<BNode<?>> getSimilarNodes(BNode<?> fn) {
		ArrayList<BNode<?>> simNodes = new ArrayList<BNode<?>>();
		Project mdl = (this.newNodeManager != null) ? UserToolkit.getParent(Project.class, this.newNodeManager) : UserToolkit.getParent(Project.class, fn);
		ArrayList<DecisionNode> dnodes = mdl.getDecisionExpertManager().getBNet().getDecisionNodeManager().getElements();
		ArrayList<FaultNode> fnodes = mdl.getDecisionExpertManager().getBNet().getFaultNodeManager().getElements();
		// fn is removed from the list of its own type so it never offers itself.
		if (fn instanceof DecisionNode) dnodes.remove(fn);
		else fnodes.remove(fn);
		
		int numParents = fn.getParentNodes().size();
		int numStates = fn.getStateNames().size();
		for (DecisionNode dnode:dnodes) {
			if (dnode.getParentNodes().size() != numParents || dnode.getStateNames().size() != numStates) continue;
			if (fn instanceof FaultNode || !dnode.isConnected(fn) || dnode.isAncestor(fn)) simNodes.add(dnode);
		}
		for (FaultNode fnode:fnodes) {
			if (fnode.getParentNodes().size() != numParents || fnode.getStateNames().size() != numStates) continue;
			if (fn instanceof FaultNode || !fnode.isConnected(fn)) simNodes.add(fnode);
		}
		return simNodes;
	}

	/**
	 * Dispatches by source identity; events for which the flagger reports events disabled are
	 * dropped.
	 */
	class ActionHandler implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object source = event.getSource();
			if (!eventFlagger.isEventsEnabled(source)) return;
			
			if (source == applyButton) {
				apply();
			}

			else if (source == okButton) {
				// On failure apply has already shown a dialog, and the editor stays open with the
				// user's input intact.
				if (apply()) {
					exit();
				}
			}
			
			else if (source == cancelButton) {
				exit();
			}
			
			else if (source == addChildrenButton) {
				addChildren();
			}
			
			else if (source == removeChildrenButton) {
				removeChildren();
			}
		}
		
		/**
		 * Moves the selected entries from the unused to the used list, appended at the end without
		 * re-sorting; nothing reaches the node until apply reads usedChildrenModel. Both
		 * selections are cleared afterwards.
		 */
		private void addChildren() {
			Object[] selectedValues = unusedChildrenList.getSelectedValues();
			for (int i=0; i<selectedValues.length; i++) {
				unusedChildrenModel.removeElement(selectedValues[i]);
				usedChildrenModel.addElement(selectedValues[i]);
			}
			unusedChildrenList.clearSelection();
			usedChildrenList.clearSelection();
		}
		
		/**
		 * Mirrors addChildren, moving selected entries back to the unused list.
		 */
		private void removeChildren() {
			Object[] selectedValues = usedChildrenList.getSelectedValues();
			for (int i=0; i<selectedValues.length; i++) {
				usedChildrenModel.removeElement(selectedValues[i]);
				unusedChildrenModel.addElement(selectedValues[i]);
			}
			unusedChildrenList.clearSelection();
			usedChildrenList.clearSelection();
		}
	}
}
