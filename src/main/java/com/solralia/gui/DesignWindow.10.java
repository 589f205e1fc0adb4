package com.solralia.gui;
import com.solralia.core.ExpertNode;
import com.solralia.core.FaultDetector;
import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PrognosticModel;
import com.solralia.core.RULSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.UIConstants;
import com.solralia.model.Plot;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.model.UCond;
import com.solralia.plot.PlotSpec;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.bnet.DecisionNodeManager;
import com.solralia.project.bnet.FaultNode;
import com.solralia.project.bnet.FaultNodeManager;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.project.utils.PlotInfo;
import com.solralia.utils.Decidable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * Hosts one editor panel per editor type in rightTopPane. Each panel is found through the editor
 * panel registry and reused for later edits.
 */
public class DesignWindow extends EnvironmentWindow<Project> implements ProjectAccessingListener,
EditorPanel.EditorPanelHandler
{
	
	private JTabbedPane rightTopPane;
		
	/**
	 * Closes an editor tab after confirmation when its title component is clicked.
	 */
	private class TabMouseListener extends MouseAdapter {
		EditorPanel<?> editorPanel;
		
		public TabMouseListener(EditorPanel<?> editor) {
			this.editorPanel = editor;
		}
		
		@Override
		public void mouseClicked(MouseEvent mouseEvent) {
			// showConfirmDialog offers Yes/No/Cancel; OK_OPTION has the same value as YES_OPTION,
			// so only Yes closes the editor.
			if (JOptionPane.showConfirmDialog(DesignWindow.this, "Do you really want to close the "
				+editorPanel.getName() + " ?") != JOptionPane.OK_OPTION)
				return;
			editorPanel.closeEditor();
		}
	}
	
	public void edit(FaultNode node, FaultNodeManager mngr) {

		// Only the first registered fault node editor is reused; a second one is never created
		// while one is registered.
		ArrayList<EditorPanel<?>> faultNodeEditorPanels = RunPHM.runphm
			.getEditorPanelReg().getElements(FaultNodeEditorPanel.class);

		showSystemWindow();
		if (faultNodeEditorPanels.size() > 0) {

			FaultNodeEditorPanel faultNodeEditor = 
				(FaultNodeEditorPanel) faultNodeEditorPanels.get(0); 
			// Activate the existing panel
			rightTopPane.setSelectedComponent(faultNodeEditor);

			//show the node
			if (node == faultNodeEditor.getElement())
				// No change
				return;
			
			try {
				faultNodeEditor.setNewNodeManager(mngr);
				faultNodeEditor.setElement(node);
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(this, "Unable to edit fault node", e);
			}
		} else {
			FaultNodeEditorPanel faultNodeEditor;
			
			try {
				faultNodeEditor = new FaultNodeEditorPanel(this);
				faultNodeEditor.setNewNodeManager(mngr);
				faultNodeEditor.setElement(node);
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(this, "Unable to edit fault node", t);
				return;
			}
			faultNodeEditor.setName("Fault Node Editor");		
			
			rightTopPane.add(faultNodeEditor);
			int tabIndx = rightTopPane.indexOfComponent(faultNodeEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent(
				"Fault Node Editor", RunPHM.runphm.FAULT_DETECTOR_ICON,
			    new TabMouseListener(faultNodeEditor)
			));
			// Registering makes the next edit call reuse this panel instead of opening another
			// tab.
			RunPHM.runphm.getEditorPanelReg().register(faultNodeEditor);
			rightTopPane.setSelectedComponent(faultNodeEditor);
		}		
	}
	
	public void edit(DecisionNode node) {
		edit(node, null, null);
	}


	public void edit(DecisionNode node, DecisionNodeManager mngr) {
		edit(node, mngr, null);
	}
	
	public void edit(DecisionNode node, Decidable newAssocElmt) {
		edit(node, null, newAssocElmt);
	}
	
	/**
	 * Called by decision node tree to edit DecisionNode object.
	 * If the Decision node is NOT yet in the tree, then mngr = the nodemanager
	 * for the Decision Node. If the Decision node is already in the tree then
	 * mngr = null. If you're creating a BNet DecisionNodes, then either mode 
	 * should be set, though its best to add node to the DecisionNodeManager to 
	 * the tree first then set mngr to null.  
	 * @param node DecisionNode object to be edited/created
	 * @param mngr Reference to DecisionNodeManager object where DecisionNode object 
	 * is to be added.
	 */
	public void edit(DecisionNode node, DecisionNodeManager mngr, Decidable newAssocElmt) {
		ArrayList<EditorPanel<?>> decisionNodeEditorPanels =
			RunPHM.runphm.getEditorPanelReg().getElements(DecisionNodeEditorPanel.class);

		showSystemWindow();
		if (decisionNodeEditorPanels.size() > 0) {

			DecisionNodeEditorPanel decisionNodeEditor = 
				(DecisionNodeEditorPanel) decisionNodeEditorPanels.get(0); 
			// Activate the existing panel
			rightTopPane.setSelectedComponent(decisionNodeEditor);

			//show the decision node
			if (node == decisionNodeEditor.getElement()) 
				return;
			
			try {
				decisionNodeEditor.setNewNodeManager(mngr);
				decisionNodeEditor.setNewAssocElmt(newAssocElmt);
				decisionNodeEditor.setElement(node);
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(this, "Unable to edit decision node", e);
			}
		} else {
			DecisionNodeEditorPanel decisionNodeEditor;
			
			try {
				decisionNodeEditor = new DecisionNodeEditorPanel(this);
				decisionNodeEditor.setNewNodeManager(mngr);
				decisionNodeEditor.setNewAssocElmt(newAssocElmt);
				decisionNodeEditor.setElement(node);
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(this, "Unable to edit decision node", t);
				return;
			}
			decisionNodeEditor.setName("Decision Node Editor");		
			
			rightTopPane.add(decisionNodeEditor);
			int tabIndx = rightTopPane.indexOfComponent(decisionNodeEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent(
				"Decision Node Editor", RunPHM.runphm.DIAGNOSIS_NODE_ICON,
			    new TabMouseListener(decisionNodeEditor)
			));
			RunPHM.runphm.getEditorPanelReg().register(decisionNodeEditor);
			rightTopPane.setSelectedComponent(decisionNodeEditor);
		}
	}
	
	public void delete(DecisionNode dNode) {
		// Throws ClassCastException if the node's parent is not a DecisionNodeManager.
		delete(dNode, (DecisionNodeManager) dNode.getParent(), "Decision Node");
	}
	
	public void delete(DecisionNodeManager dNodeMngr) {
		
		try {
			// If this throws, deletion is refused before the user is asked.
			EditorPanel.elementChanged();
		}  catch (Exception e) {
			ErrorDialog.showErrorDialog(this,"Cannot delete  decision nodes in diagnostic model ", e.getMessage());
			return;
		}
		int option = JOptionPane.showConfirmDialog(this, 
			"Delete all decision nodes in diagnostic model", 
			" Delete Confirmation", JOptionPane.OK_CANCEL_OPTION);
		if (option != JOptionPane.OK_OPTION)
			return;
		
		// Elements are removed before projectChanged; if that call fails they stay removed.
		dNodeMngr.removeAllElements();
		
		try {
			RunPHM.runphm.projectChanged(dNodeMngr);
		} catch (Throwable tt) {
			ErrorDialog.showErrorDialog(this, "Unable to delete all decision nodes", tt);
		}
	}
	
	/**
	 * Returns dNode even when edit reports its own error; null only when the component lookup
	 * throws.
	 */
	public DecisionNode createDNodeComp(DecisionNode dNode, String compName) {
		try {
			MComponent comp = this.getElement().getCompManager()
				.getElement(compName);
			edit(dNode, comp);
			return dNode;
		} catch (Throwable t) {
			ErrorDialog.showErrorDialog(this, "Decison Node Error", t);
			return null;
		}
	}	
	
	public PrognosticModel createProgModelComp(PrognosticModel progModel, MComponent comp) {
		try {
			// A null comp throws here, which is reported and returns null.
			progModel.setAssociatedComponent(comp.getName());
			edit(progModel);
			return progModel;
		} catch (Throwable t) {
			ErrorDialog.showErrorDialog(this, "PrognosticModel Error", t);
			return null;
		}
	}
	
	public DecisionNode createDNodeSig(DecisionNode dNode, String obsSigName) {
		try {
			ObservedSignal obsSig = null;
			// The first correlation model holding the name wins. If none holds it, a null
			// associated element is passed to edit.
			for (CorrelationModel corrModel : this.getElement().getCorrModelManager().getElements()) {			
				
				ObservedSignalManager obsSigMngr = corrModel.getObsSignalManager();
				obsSig = obsSigMngr.getElement(obsSigName);
				if (obsSig != null)
					break;
			}
			edit(dNode, obsSig);
			return dNode;
		} catch (Throwable t) {
			ErrorDialog.showErrorDialog(this, "Decison Node Error", t);
			return null;
		}
	}	

	public UCond createUCond(UCond uCond, String compName) {
		try {
			MComponent comp = this.getElement().getCompManager().getElement(compName);
			edit(uCond, comp);
			return uCond;
		} catch (Throwable t) {
			ErrorDialog.showErrorDialog(this, "Unmodeled Condition Error", t);
			return null;
		}

	}
	
	public void edit(UCond uCond) {
		edit (uCond, null);
	}
	
	public void edit(UCond uCond, MComponent comp) {
		ArrayList<EditorPanel<?>> ucondEditorPanels = RunPHM.runphm
			.getEditorPanelReg().getElements(UCondEditorPanel.class);
			
		showSystemWindow();
		if (ucondEditorPanels.size() > 0) {
			
			UCondEditorPanel ucondEditor = 
				(UCondEditorPanel) ucondEditorPanels.get(0); 
			// Activate the existing panel
			rightTopPane.setSelectedComponent(ucondEditor);
			
			// Unlike the node editors, the panel is always reset, even for the unmodeled condition
			// already shown.
			try {
				ucondEditor.setNewAssocComp(comp);
				ucondEditor.setElement(uCond);
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(this, 
					"Unable to edit unmodeled condition decision node", e);
			}			
		} else {
			UCondEditorPanel ucondEditor;
			
			try {
				ucondEditor = new UCondEditorPanel(this);
				ucondEditor.setNewAssocComp(comp);
				ucondEditor.setElement(uCond);
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(this, 
					"Unable to edit unmodeled condition decision node", t);
				return;
			}
			ucondEditor.setName("Unmodeled Condition Editor");			
			
			rightTopPane.add(ucondEditor);
			int tabIndx = rightTopPane.indexOfComponent(ucondEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent(
				"Unmodeled Condition Editor", RunPHM.runphm.UCOND_ICON,
			    new TabMouseListener(ucondEditor)));
			RunPHM.runphm.getEditorPanelReg().register(ucondEditor);
			rightTopPane.setSelectedComponent(ucondEditor);
		}	
	}	
		
	/**
	 * Used to plot data and model items. Calls PlotWindow
	 * @param plotParams List of objects to plot (supplied by manager panels)
	 * @param phase The phase of element. The data used is the data in this phase only
	 */
	public void plot(ArrayList<Object> plotParams, Object phase) {
		try {
			Plot plot = new Plot(getElement());
			PlotInfo plotInfo = plot.getPlotInfo();
			if (plotParams.isEmpty())
				return;
			
			// NOTE: if plotting an element, all the elements in paramlist are
			// children of this element.
			Object corrModelObj;
			// The owning model is picked from the first param only, so all params must share that
			// owner.
			if (plotParams.get(0) instanceof RULSignal)
				corrModelObj = ((RULSignal) plotParams.get(0)).getPrognosticModel();
			else if (plotParams.get(0) instanceof  DegradationSignal)
				corrModelObj = getElement().getDegSignalManager();
			else if (plotParams.get(0) instanceof ExpertNode) {	
				corrModelObj = getElement().getDecisionExpertManager();
			}
			else
				corrModelObj = UserToolkit.getParent(CorrelationModel.class,
					plotParams.get(0));

			ArrayList<Object> dSetObjs = Plot.getTraceDataSets(getElement());
			
			// Work on a copy so removing UNDEF and the filtered data sets leaves the list returned
			// by getTraceDataSets unchanged.
			ArrayList<Object> tmpDSetObjs = new ArrayList<Object>(dSetObjs);
			// Remove the UNDEF entry
			int indx;
			if ( (indx = tmpDSetObjs.indexOf("UNDEF")) != -1)
				tmpDSetObjs.remove(indx);
			if (tmpDSetObjs.size() < 1) 
				throw new Exception("No data set defined");

			ArrayList<Phase> phases = new ArrayList<Phase>(); 
			boolean allPhases = false;
			int numPhases = 1;
			// "All Phases" is honoured only for correlation models; for RUL, degradation and
			// expert params the phase object is passed through unchanged. With no enabled phases,
			// numPhases is 0, every data set is filtered out and the plot fails.
			if (corrModelObj instanceof CorrelationModel &&
				"All Phases".equals(phase)) {
					allPhases = true;
					phases.addAll(((CorrelationModel) corrModelObj).
					getPhaseManager().getEnabledPhases());
					numPhases = phases.size(); 
			}
			
			// Determine if each dataset contains all inputs params
			Iterator<Object> dSetIter = tmpDSetObjs.iterator(); 
			while (dSetIter.hasNext()) {
				// In all-phases mode a data set survives if at least one enabled phase holds every
				// requested param; otherwise the single phase must hold them all.
				if (allPhases) {
					Object dset = dSetIter.next();
					boolean found = false;
					for (Phase p : phases)
						if (Plot.getTraceDataParams(getElement(), dset, 
							corrModelObj, p).containsAll(plotParams)) {
							found = true;
							break;
						}
					if (!found)
						dSetIter.remove();
				} else {
					if (!Plot.getTraceDataParams(getElement(), dSetIter.next(), corrModelObj, phase).
						containsAll(plotParams))
							dSetIter.remove();
				}
			}
			
			Object dSetObj;
			// No dialog when only one data set fits. If filtering removed them all, get(0) below
			// throws and the catch reports it as a Plot Error.
			if (tmpDSetObjs.size() == 1)
				dSetObj = tmpDSetObjs.get(0);
			else {
				dSetObj = JOptionPane.showInputDialog(this, 
					"Select data set for plotting?", "Plot Data Set",
					JOptionPane.QUESTION_MESSAGE, null, tmpDSetObjs.toArray(), 
					tmpDSetObjs.get(0));
				// The user cancelled the selection, so nothing is plotted.
				if (dSetObj == null)
					return;
			}
			
			boolean depCombined = true;
			int numPrefPlots = plotParams.size();
			int numPlots = 0, phIndx;
			UIConstants.UserColor.colors();
			int cIndx = 0;
			ArrayList<String> reasons = new ArrayList<String>();
			
			for (int i = 0; i < numPrefPlots; i++) {
				Object plotParam = plotParams.get(i);
				plotInfo.addTraces(allPhases ? numPhases : 1);
				
				if (allPhases) {
					phIndx = 0;
					// Traces are laid out param-major: param i in phase p is trace i * numPhases +
					// p. For example, with 2 params and 3 enabled phases, traces 0-2 hold param 0
					// and trace 4 holds param 1 in the second phase.
					for (int a = i * numPhases; a < (i + 1) * numPhases; a++) {
						
						plotInfo.setTraceDataSet(dSetObj, a);
						plotInfo.setTraceDataCorrModel(corrModelObj, a, 0);
						plotInfo.setTraceDataPhase(phases.get(phIndx), a, 0);
						// Slot 0 of each trace is the Time axis and slot 1 the plotted param;
						// setParamAttribCombined below relies on this order.
						plotInfo.setTraceDataParam("Time", a, 0);

						plotInfo.setTraceDataCorrModel(corrModelObj, a, 1);
						plotInfo.setTraceDataPhase(phases.get(phIndx), a, 1);
						plotInfo.setTraceDataParam(plotParam, a, 1);

						phIndx++;
						// && binds tighter than ||, so any fault detector or RUL param clears the
						// flag, and a residual clears it too. Once false it stays false for the
						// rest of the loop.
						if (depCombined && plotParam instanceof ResidualSignal ||
							plotParam instanceof FaultDetector ||
							plotParam instanceof RULSignal)
								depCombined = false;
						
						plotInfo.setParamAttribScaleAuto(true, a, 0);
						plotInfo.setParamAttribScaleAuto(true, a, 1);

						plotInfo.setTraceAttribLabelAuto(true, a);
						plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, a);

						numPlots++;
						}

				} 
				else {
				plotInfo.setTraceDataSet(dSetObj, i);
					plotInfo.setTraceDataCorrModel(corrModelObj, i, 0);
						plotInfo.setTraceDataPhase(phase, i, 0);
						plotInfo.setTraceDataParam("Time", i, 0);

						plotInfo.setTraceDataCorrModel(corrModelObj, i, 1);
						plotInfo.setTraceDataPhase(phase, i, 1);
						plotInfo.setTraceDataParam(plotParam, i, 1);

						if (depCombined && plotParam instanceof ResidualSignal ||
							plotParam instanceof FaultDetector ||
							plotParam instanceof RULSignal)
								depCombined = false;
						
						plotInfo.setParamAttribScaleAuto(true, i, 0);
						plotInfo.setParamAttribScaleAuto(true, i, 1);

						plotInfo.setTraceAttribLabelAuto(true, i);
						plotInfo.setTraceAttribTraceStyle(
							PlotSpec.Style.LINE, i);
                        
						numPlots++;
				}
			}
				
			// plotParams is known to be non-empty here, so this is reached when no trace was
			// added, e.g. when there are zero enabled phases.
			if (numPlots < 1) {
				if (reasons.size() > 0) {
					StringBuilder cause = new StringBuilder();
					for (String reason : reasons)
						cause.append('\n').append(reason);
					// Pass the string along as the cause
					Exception causeExc = new Exception(cause.toString());	
					throw new Exception("No plot can be defined for the signal in the current model",
					causeExc);
				}
				
				throw new Exception("No plot can be defined for the signal in the current model");
			}
			
			if (reasons.size() > 0) {
				StringBuilder cause = new StringBuilder();
				
				for (String reason : reasons)
					cause.append('\n').append(reason);
				
				JOptionPane.showMessageDialog(this, cause.toString(), 
					"All params not plotted", JOptionPane.INFORMATION_MESSAGE);
			}
			
			plotInfo.setPlotAttribLabelAuto(true);
			plot.autoLabelPlot();

			// The first out param (i.e., series grouped) should always
			// be combined
			// The 2nd out param (i.e., series grouped) should be combined
			// only if no mixing of different dependents plots (e.g., 
			// probability with param values)
			plotInfo.setParamAttribCombined(true, 0);
			// Slot 0 (time) is always combined; the dependent slot is combined only if no
			// residual, fault detector or RUL param was plotted.
			plotInfo.setParamAttribCombined(depCombined, 1);

			PlotWindow plotWin = new PlotWindow(this);
			plot.setName("New Plot");
			plotWin.setElement(plot);
			GUIToolkit.centerOnComponent(plotWin, this);
			RunPHM.runphm.getWinReg().show(plotWin);

		} catch (Throwable t) {
			ErrorDialog.showErrorDialog(this, "Plot Error", t);
		}
	}

}
