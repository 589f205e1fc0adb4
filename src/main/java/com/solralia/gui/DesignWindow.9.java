package com.solralia.gui;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.PredictiveModel;
import com.solralia.core.RULSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.ListSelectorDialog;
import com.solralia.gui.utils.UIConstants;
import com.solralia.model.DynamicDataFilterManager;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RULFaultDetectorManager;
import com.solralia.model.RULSignalManager;
import com.solralia.model.RunPHM;
import com.solralia.model.StaticDataFilterManager;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.DecisionNodeManager;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.bnet.FaultNodeManager;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.utils.ToStringComparator;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;

/**
 * Project-level design window that opens element editors as tabs in the right top pane and handles
 * create, rename and delete of project elements.
 */
public class DesignWindow extends EnvironmentWindow<Project> implements ProjectAccessingListener,
		EditorPanel.EditorPanelHandler {
	private JTabbedPane rightTopPane;
	
	/**
	 * Closes the editor of one tab after confirmation. Any answer but Yes, including Cancel or
	 * closing the dialog, keeps it open.
	 */
	private class TabMouseListener extends MouseAdapter {
		EditorPanel<?> editorPanel;

		public TabMouseListener(EditorPanel<?> editor) {
			editorPanel = editor;
		}
		
		@Override
		public void mouseClicked(MouseEvent mouseEvent) {						
			// Display confirmation dialog box
			if(JOptionPane.showConfirmDialog(DesignWindow.this, "Do you really want to close the "+
					editorPanel.getName()+" ?") != JOptionPane.YES_OPTION) {
				return;
			}
			
			editorPanel.closeEditor();
		}
	}
	
	public <E extends DynamicDataFilter> void edit(E dFilter, ArrayList<E> otherDFilters, 
			DynamicDataFilterManager dFilterMngr) {
		DynamicDataFilterEditorPanel dynamicDataFilterEditor;
		ArrayList<EditorPanel<?>> dynamicDataFilterEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(
				DynamicDataFilterEditorPanel.class);
		
		showSystemWindow(); 
		// One panel per editor class is reused, and only the first registered one is taken.
		if(dynamicDataFilterEditorPanels.size() > 0) {
			dynamicDataFilterEditor = (DynamicDataFilterEditorPanel) dynamicDataFilterEditorPanels.get(0);
			rightTopPane.setSelectedComponent(dynamicDataFilterEditor);
			// Setters run only for a different element, so reselecting the filter already shown
			// keeps the editor's current state.
			if(dFilter != dynamicDataFilterEditor.getElement()) {
				try {
					dynamicDataFilterEditor.setNewFilterManager(dFilterMngr);
					// The editor gets its own copy of the list, so later changes by the caller do
					// not reach it. Null stays null.
					dynamicDataFilterEditor.setNewOtherFilters(otherDFilters!=null? new ArrayList<>(
							otherDFilters) : null);
					dynamicDataFilterEditor.setElement(dFilter);
				} catch(Exception e) {
					ErrorDialog.showErrorDialog(this, "Unable to edit dynamic data filter", e);
				}
			} 
		} else {
			// The panel is fully configured before it is added. On failure, the method returns
			// before any tab or registry entry exists.
			try {
				dynamicDataFilterEditor = new DynamicDataFilterEditorPanel(this);
				dynamicDataFilterEditor.setNewFilterManager(dFilterMngr);
				dynamicDataFilterEditor.setNewOtherFilters(otherDFilters!=null? new ArrayList<>(
						otherDFilters) : null);
				dynamicDataFilterEditor.setElement(dFilter);
			} catch(Throwable t) {
				ErrorDialog.showErrorDialog(this, "Unable to edit dynamic data filter", t);
				return;
			}
			dynamicDataFilterEditor.setName("Dynamic Data Filter Editor");
			rightTopPane.add(dynamicDataFilterEditor);
			// The component must be added before its index can be looked up and its tab title set.
			// It is registered only after the tab is complete.
			int tabIndx = rightTopPane.indexOfComponent(dynamicDataFilterEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("Dynamic Data Filter Editor", 
					RunPHM.runphm.DYNAMIC_DATA_FILTER_ICON, new TabMouseListener(dynamicDataFilterEditor)));
			RunPHM.runphm.getEditorPanelReg().register(dynamicDataFilterEditor);
			rightTopPane.setSelectedComponent(dynamicDataFilterEditor);
		}
	}
				
	public void delete(StaticDataFilter dFilter) {
		delete(dFilter, UserToolkit.getParent(StaticDataFilterManager.class, dFilter), "Data Filter");
	}
	
	public void delete(DynamicDataFilter dFilter) {
		delete(dFilter, UserToolkit.getParent(DynamicDataFilterManager.class, dFilter), "Data Filter");
	}
		
	public PredictiveModel createPredModel(PredictiveModelManager predModelMngr, String typeName) {
		try {
			PredictiveModel predModel = PredictiveModelManager.newInstance(typeName);
			String shortName = predModel.getName();
			// A null or blank default name falls back to the type name. A null result means naming
			// was canceled, and nothing is edited.
			String newName = generateName(shortName!=null&&!shortName.trim().equals("")? shortName : typeName, 
					"Predictive Model", predModelMngr);
			if(newName == null) {
				return null;
			}
				
			predModel.setName(newName);
			edit(predModel, predModelMngr);
			
			return predModel;
		} catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Predictive Model Creation Error", t); 
			return null;
		}
	}
		
	public void rename(PredictiveModel predModel) {
		rename(predModel, (PredictiveModelManager) predModel.getParent(), "Predictive Model");
	}
	
	public void edit(PredictiveModel predModel) {
		edit(predModel, null);
	}
	
	public void edit(PredictiveModel predModel, PredictiveModelManager predModelMngr) {
		PredictiveModelEditorPanel predModelEditor;
		ArrayList<EditorPanel<?>> predModelEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(
				PredictiveModelEditorPanel.class);
		
		showSystemWindow(); 
		if(predModelEditorPanels.size() > 0) {
			predModelEditor = (PredictiveModelEditorPanel) predModelEditorPanels.get(0);
			rightTopPane.setSelectedComponent(predModelEditor);
			if(predModel != predModelEditor.getElement()) {
				try {
					predModelEditor.setNewPredModelManager(predModelMngr);
					predModelEditor.setElement(predModel);
				} catch(Exception e) {
					ErrorDialog.showErrorDialog(this, "Unable to edit predictive model", e);
				}
			}
		} else {
			try {
				predModelEditor = new PredictiveModelEditorPanel(this);
				predModelEditor.setNewPredModelManager(predModelMngr);
				predModelEditor.setElement(predModel);
			} catch(Throwable t) {
				ErrorDialog.showErrorDialog(this, "Unable to edit predictive model", t);
				return;
			}
			predModelEditor.setName("Predictive Model Editor");
			rightTopPane.add(predModelEditor);
			int tabIndx = rightTopPane.indexOfComponent(predModelEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("Predictive Model Editor", 
					RunPHM.runphm.PREDICTIVE_MODEL_ICON, new TabMouseListener(predModelEditor)));
			RunPHM.runphm.getEditorPanelReg().register(predModelEditor);
			rightTopPane.setSelectedComponent(predModelEditor);
		}
	}

	public void delete(PredictiveModel predModel) {
		delete(predModel, (PredictiveModelManager) predModel.getParent(), "Predictive Model");
	}
		
	/**
	 * Creates one RUL fault detector per selected RUL signal. Returns null on cancel or error.
	 */
	public ArrayList<FaultDetector> createFaultDet(RULFaultDetectorManager faultDetMngr, String typeName) {
		try {
			FaultDetector faultDet = FaultDetectorManager.newInstance(typeName);
			String shortName = faultDet.getName();
			
			ArrayList<Object> selections = new ArrayList<Object>();
			
			PrognosticModelManager progModelMngr = UserToolkit.getParent(PrognosticModelManager.class, faultDetMngr);
			RULSignalManager rulSigMngr = progModelMngr.getRULSigManager();
			// Only RUL signals of the enclosing prognostic model are offered, sorted by their
			// string form.
			selections.addAll(rulSigMngr.getElements());
			Collections.sort(selections, new ToStringComparator());
			
			// Open the signal selector dialog
			ListSelectorDialog selectorDialog = new ListSelectorDialog(this, selections, "RUL Signal Selector Dialog");
			selectorDialog.setVisible(true);
			
			ArrayList<Object> selVals = selectorDialog.getSelectedValues();
			// Null means the dialog was canceled. Values that are not signals are ignored below.
			if(selVals == null) {
				// Canceled
				return null;
			}
			
			ArrayList<Signal> sigs = new ArrayList<Signal>();
			ArrayList<String> prefixes = new ArrayList<String>();
			ArrayList<String> descs = new ArrayList<String>();
			for(Object val : selVals) {
				if(val instanceof Signal) {
					Signal sig = (Signal) val;
					sigs.add(sig);
					prefixes.add(faultDetMngr.generateName(sig.toString()+(shortName!=null&&
							!shortName.trim().equals("")? shortName : typeName)));
					descs.add(sig.toString());
				}
			}
			
			// newNames.get(i) pairs with sigs.get(i) because prefixes and sigs are filled in the
			// same loop, in the same order.
			ArrayList<String> newNames = new ArrayList<String>();
			// One signal asks for a single name; several use the list dialog, with each prefix
			// shown beside its signal.
			if(prefixes.size() == 1) {
				// Only one fault detector to be created
				String newName = generateName(prefixes.get(0), "Fault Detector", faultDetMngr);
				if(newName == null) {
					// Canceled
					return null;
				}
				newNames.add(newName);
				
			} else {
				// There are multiple fault detectors to be created
				newNames = generateName(prefixes, descs, "Fault Detector", "RUL Signal", faultDetMngr);
				if(newNames == null) {
					// Canceled
					return null;
				}
			}
			
			ArrayList<FaultDetector> faultDets = new ArrayList<FaultDetector>();
			String newName;
			Signal sig;
			for (int i = 0; i < sigs.size(); i++) {
				// The instance made before the dialog, only to read its default name, becomes the
				// first detector. With 3 signals selected, 2 more instances are created here.
				if(faultDet == null) {
					faultDet = FaultDetectorManager.newInstance(typeName);
				}
				newName = newNames.get(i);
				sig = sigs.get(i);
				faultDet.setName(newName);
				faultDet.setInputSignal(sig);
				faultDets.add(faultDet);
				faultDet = null;
			}
			
			// The first detector opens in the editor and the rest are passed as its siblings. With
			// no signals selected, null is edited.
			faultDet = faultDets.size()>0 ? faultDets.get(0) : null;
			ArrayList<FaultDetector> otherFaultDets = new ArrayList<FaultDetector>(faultDets);
			otherFaultDets.remove(faultDet);
			edit(faultDet, otherFaultDets, faultDetMngr);
			
			return faultDets;
			
		} catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Fault Detector Creation Error", t); 
			return null;
		}
	}
	
	/**
	 * Offers three groups, each filtered by the detector's compatible input type and sorted by
	 * toString: observed signals of the enclosing correlation model, then predicted signals and
	 * residual signals of the phase.
	 */
	public ArrayList<FaultDetector> createFaultDet(FaultDetectorManager faultDetMngr, String typeName) {
		try {
			FaultDetector faultDet = FaultDetectorManager.newInstance(typeName);
			String shortName = faultDet.getName();
			
			ArrayList<Object> selections = new ArrayList<Object>();
			ArrayList<Object> newSelections;
			
			CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, faultDetMngr);
			ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
			newSelections = new ArrayList<Object>();
			for(ObservedSignal sig : obsSigMngr.getElements()) {
				if(faultDet.isCompatibleInputType(sig.getTag().getDataType())) {
					newSelections.add(sig);
				}
			}
			Collections.sort(newSelections, new Comparator<Object>() {
				public int compare(Object ds1, Object ds2) {
					return ds1.toString().compareTo(ds2.toString());
				}});
			selections.addAll(newSelections);
			
			Phase phase = UserToolkit.getParent(Phase.class, faultDetMngr);
			PredictiveModelManager predModelMngr = phase.getPredModelManager();
			// Reusing newSelections is fine because addAll already copied the observed signals
			// into selections.
			newSelections.clear();
			for(PredictedSignal sig : predModelMngr.getPredSignalManager().getElements()) {
				if(faultDet.isCompatibleInputType(sig.getTag().getDataType())) {
					newSelections.add(sig);
				}
			}
			// A separator goes in only between two non-empty groups, so no leading or doubled
			// separator appears. Red marks the start of predicted signals; orange marks the start
			// of residual signals.
			if(selections.size()>0&&newSelections.size()>0) { 
				JSeparator separator = new JSeparator();
				separator.setForeground(Color.red);
				selections.add(separator);
			}
			Collections.sort(newSelections, new Comparator<Object>() {
				public int compare(Object ds1, Object ds2) {
					return ds1.toString().compareTo(ds2.toString());
				}});
			selections.addAll(newSelections);
			
			newSelections.clear();
			for(ResidualSignal sig : predModelMngr.getResSignalManager().getElements()) {
				if(faultDet.isCompatibleInputType(sig.getTag().getDataType())) {
					newSelections.add(sig);
				}
			}
			if(selections.size()>0&&newSelections.size()>0) { 
				JSeparator separator = new JSeparator();
				separator.setForeground(UIConstants.UserColor.ORANGE.color);
				selections.add(separator);
			}
			Collections.sort(newSelections, new Comparator<Object>() {
				public int compare(Object ds1, Object ds2) {
					return ds1.toString().compareTo(ds2.toString());
				}});
			selections.addAll(newSelections);
						
			// Open the signal selector dialog
			ListSelectorDialog selectorDialog = new ListSelectorDialog(this, selections, "Signal Selector Dialog");
			selectorDialog.setVisible(true);
			
			ArrayList<Object> selVals = selectorDialog.getSelectedValues();
			if(selVals == null) {
				// Canceled
				return null;
			}
			
			ArrayList<Signal> sigs = new ArrayList<Signal>();
			ArrayList<String> prefixes = new ArrayList<String>();
			ArrayList<String> descs = new ArrayList<String>();
			for(Object val : selVals) {
				// Separators are JSeparator, not Signal, so choosing one creates no detector.
				if(val instanceof Signal) {
					Signal sig = (Signal) val;
					sigs.add(sig);
					// Signal "S1" with short name "Det" gives "S1 Det", which is passed to the
					// manager's generateName. A null or empty short name falls back to the type
					// name.
					prefixes.add(faultDetMngr.generateName(String.format("%s %s", sig.toString(), 
							UserToolkit.isNullOrEmpty(shortName)? typeName : shortName)));
					descs.add(sig.toString());
				} 
			}
			
			ArrayList<String> newNames = new ArrayList<String>();
			if(prefixes.size() == 1) {
				// Only one fault detector to be created
				String newName = generateName(prefixes.get(0), 
						"Fault Detector", faultDetMngr);
				if(newName == null) {
					// Canceled
					return null;
				}
				newNames.add(newName);
				
			} else {
				// There are multiple fault detectors to be created
				newNames = generateName(prefixes, descs, "Fault Detector", "Signal", faultDetMngr);
				if(newNames == null) {
					// Canceled
					return null;
				}
			}
			
			ArrayList<FaultDetector> faultDets = new ArrayList<FaultDetector>();
			String newName;
			Signal sig;
			// As in the RUL overload, the probe instance is reused as the first detector, and a
			// new one is made for each further signal.
			for (int i = 0; i < sigs.size(); i++) {
				if(faultDet == null) {
					faultDet = FaultDetectorManager.newInstance(typeName);
				}
				newName = newNames.get(i);
				sig = sigs.get(i);
				faultDet.setName(newName);
				faultDet.setInputSignal(sig);
				faultDets.add(faultDet);
				faultDet = null;
			}
			
			faultDet = faultDets.size()>0 ? faultDets.get(0) : null;
			ArrayList<FaultDetector> otherFaultDets = new ArrayList<FaultDetector>(faultDets);
			otherFaultDets.remove(faultDet);
			edit(faultDet, otherFaultDets, faultDetMngr);
			
			return faultDets;
			
		} catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Fault Detector Creation Error", t); 
			return null;
		}
	}
	
	public void rename(FaultDetector faultDet) {
		rename(faultDet, (FaultDetectorManager) faultDet.getParent(), "Fault Detector");
	}
	
	/**
	 * The kind of input signal picks the editor: RUL signals go to the RUL editor, all others to
	 * the plain one.
	 */
	public void edit(FaultDetector faultDet) {
		if(faultDet.getInputSignal() instanceof RULSignal) {
			// The null is cast so the call binds to the RUL or the plain overload; an uncast null
			// would match both and not compile.
			edit(faultDet, null, (RULFaultDetectorManager) null);
		} else {
			edit(faultDet, null, (FaultDetectorManager) null);
		}
	}
	
	public void edit(FaultDetector faultDet, ArrayList<FaultDetector> otherFaultDets, FaultDetectorManager faultDetMngr) {
		FaultDetectorEditorPanel faultDetectorEditor;
		ArrayList<EditorPanel<?>> faultDetectorEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(
				FaultDetectorEditorPanel.class);
		
		showSystemWindow(); 
		if(faultDetectorEditorPanels.size() > 0) {
			faultDetectorEditor = (FaultDetectorEditorPanel) faultDetectorEditorPanels.get(0);
			rightTopPane.setSelectedComponent(faultDetectorEditor);
			if(faultDet != faultDetectorEditor.getElement()) {
				try {
					faultDetectorEditor.setNewFaultDetManager(faultDetMngr);
					faultDetectorEditor.setNewOtherFaultDets(otherFaultDets);
					faultDetectorEditor.setElement(faultDet);
				} catch(Exception e) {
					ErrorDialog.showErrorDialog(this, "Unable to edit fault detector", e);
				}
			} 
		} else {
			try {
				faultDetectorEditor = new FaultDetectorEditorPanel(this);
				faultDetectorEditor.setNewFaultDetManager(faultDetMngr);
				faultDetectorEditor.setNewOtherFaultDets(otherFaultDets);
				faultDetectorEditor.setElement(faultDet);
			} catch(Throwable t) {
				ErrorDialog.showErrorDialog(this, "Unable to edit fault detector", t);
				return;
			}
			faultDetectorEditor.setName("Fault Detector Editor");
			rightTopPane.add(faultDetectorEditor);
			int tabIndx = rightTopPane.indexOfComponent(faultDetectorEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("Fault Detector Editor", 
					RunPHM.runphm.FAULT_DETECTOR_ICON, new TabMouseListener(faultDetectorEditor)));
			RunPHM.runphm.getEditorPanelReg().register(faultDetectorEditor);
			rightTopPane.setSelectedComponent(faultDetectorEditor);
		}
	}
	
	public void edit(FaultDetector faultDet, ArrayList<FaultDetector> otherFaultDets, 
			RULFaultDetectorManager faultDetMngr) {
		RULFaultDetectorEditorPanel faultDetectorEditor;
		ArrayList<EditorPanel<?>> faultDetectorEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(
				RULFaultDetectorEditorPanel.class);
		
		showSystemWindow(); 
		if(faultDetectorEditorPanels.size() > 0) {
			faultDetectorEditor = (RULFaultDetectorEditorPanel) faultDetectorEditorPanels.get(0);
			rightTopPane.setSelectedComponent(faultDetectorEditor);
			if(faultDet != faultDetectorEditor.getElement()) {
				try {
					faultDetectorEditor.setNewFaultDetManager(faultDetMngr);
					faultDetectorEditor.setNewOtherFaultDets(otherFaultDets);
					faultDetectorEditor.setElement(faultDet);
				} catch(Exception e) {
					ErrorDialog.showErrorDialog(this, "Unable to edit fault detector", e);
				}
			} 
		} else {
			try {
				faultDetectorEditor = new RULFaultDetectorEditorPanel(this);
				faultDetectorEditor.setNewFaultDetManager(faultDetMngr);
				faultDetectorEditor.setNewOtherFaultDets(otherFaultDets);
				faultDetectorEditor.setElement(faultDet);
			} catch(Throwable t) {
				ErrorDialog.showErrorDialog(this, "Unable to edit fault detector", t);
				return;
			}
			faultDetectorEditor.setName("RUL Fault Detector Editor");
			rightTopPane.add(faultDetectorEditor);
			int tabIndx = rightTopPane.indexOfComponent(faultDetectorEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("RUL Fault Detector Editor", 
					RunPHM.runphm.FAULT_DETECTOR_ICON, new TabMouseListener(faultDetectorEditor)));
			RunPHM.runphm.getEditorPanelReg().register(faultDetectorEditor);
			rightTopPane.setSelectedComponent(faultDetectorEditor);
		}
	}
	
	public void delete(FaultDetector faultDet) {
		int option;
		
		// Deleting a RUL-based detector asks for no extra confirmation here. Others warn first,
		// since diagnostic or prognostic models may depend on them.
		if(faultDet.getInputSignal() instanceof RULSignal) {
			delete(faultDet, (RULFaultDetectorManager) faultDet.getParent(), "Fault Detector");
		} else {
			option = JOptionPane.showConfirmDialog(this, "Delete "+faultDet.getName()+"? This change "
				+ "might affect diagnostic or prognostic models.", 
				"Fault Detector Delete Confirmation", JOptionPane.OK_CANCEL_OPTION);
			if(option == JOptionPane.CANCEL_OPTION) {
				return;
			}
			delete(faultDet, (FaultDetectorManager) faultDet.getParent(), "Fault Detector", false);
		}
	}
	
	public void delete(ArrayList<FaultDetector> faultDets) {
		int option;
		
		// The first detector decides the signal kind and the parent for the whole list. The list
		// must be non-empty, or get(0) throws.
		if(faultDets.get(0).getInputSignal() instanceof RULSignal) {
			delete(faultDets, (RULFaultDetectorManager) faultDets.get(0).getParent(), "Fault Detector");
		} else {
			option = JOptionPane.showConfirmDialog(this, "This change might affect diagnostic or "
				+ "prognostic models.", "Fault Detector Delete Confirmation", JOptionPane.OK_CANCEL_OPTION);
			if(option == JOptionPane.CANCEL_OPTION) {
				return;
			}
			delete(faultDets, (FaultDetectorManager) faultDets.get(0).getParent(), "Fault Detector", false);
		}
	}
	
	public DecisionNode createCompDNode(DecisionNodeManager dNodeMngr, String compName) {
		FaultNodeManager fNodeMngr = getElement().getDecisionExpertManager().getBNet().getFaultNodeManager();
		
		// The fault node manager is passed as well, as rename(DecisionNode) also does. Component
		// "Pump" gives the base "Pump DecisionNode".
		String newName = generateName(compName+" DecisionNode", "Decision Node", dNodeMngr, fNodeMngr);
		if(newName == null) {
			// Canceled
			return null;
		}
		
		// Naming happens before the try, so a cancel returns null without an error dialog.
		try {
			DecisionNode dNode = new DecisionNode();
			dNode.setAssocElement(getElement().getCompManager().getElement(compName));
			dNode.setName(newName);
			edit(dNode, dNodeMngr);
			
			return dNode;
		} catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Decision Node Creation Error", t); 
			return null;
		}	
	}
	
	public DecisionNode createSigDNode(DecisionNodeManager dNodeMngr, String obsSigName) {
		FaultNodeManager fNodeMngr = getElement().getDecisionExpertManager().getBNet().getFaultNodeManager();
		
		// Observed signal "T1" gives the base name "T1 Diagnosis".
		String newName = generateName(obsSigName+" Diagnosis", "Diagnosis Node", dNodeMngr, fNodeMngr);
		if(newName == null) {
			// Canceled
			return null;
		}
		
		try {
			DecisionNode dNode = new DecisionNode();
			ObservedSignal obsSig = null;
			ObservedSignalManager obsSigMngr;
			// Correlation models are searched in order and the first match wins. With no match,
			// the node's associated element is null.
			for(CorrelationModel corrModel : getElement().getCorrModelManager().getElements()) {
				obsSigMngr = corrModel.getObsSignalManager();
				obsSig = obsSigMngr.getElement(obsSigName);
				if(obsSig != null) {
					break;
				}
			}
			dNode.setAssocElement(obsSig);
			dNode.setName(newName);
			edit(dNode, dNodeMngr);
			
			return dNode;
		} catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Decision Node Creation Error", t); 
			return null;
		}	
	}
		
	public void rename(DecisionNode dNode) {
		rename(dNode, (DecisionNodeManager) dNode.getParent(), "Decision Node",
				getElement().getDecisionExpertManager().getBNet().getFaultNodeManager());
	}
	
	public void edit(FaultNode node) {
		edit(node, null);
	}
}
