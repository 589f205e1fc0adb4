package com.solralia.gui;

import com.solralia.core.Alias;
import com.solralia.core.DataFilter;
import com.solralia.core.FaultDetector;
import com.solralia.core.FileField;
import com.solralia.core.ObservedTag;
import com.solralia.core.Pluggable;
import com.solralia.core.PredictiveModel;
import com.solralia.core.PrognosticModel;
import com.solralia.core.daccess.DataReader;
import com.solralia.daccess.ImportDneFile;
import com.solralia.daccess.ObservedTagImporter;
import com.solralia.model.DataFilterManager;
import com.solralia.model.DataSetManager;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RULFaultDetectorManager;
import com.solralia.model.RunPHM;
import com.solralia.model.UCond;
import com.solralia.project.bnet.BNode;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.CalibrationDataReducer;
import com.solralia.project.model.ComponentManager;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.DegradationSignalManager;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.AliasManager;
import com.solralia.project.utils.Manager;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.wizard.util.Constants;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Project design window that opens editors as tabs in the right top pane and shows one reusable
 * properties panel at a time for whichever project element is selected.
 */
public class DesignWindow extends EnvironmentWindow<Project> implements ProjectAccessingListener, EditorPanel.EditorPanelHandler{
	/**
	 * Caches property panels keyed by panel class, so each panel type is built once with the theme
	 * current at that moment and then reused for every later element of its kind.
	 */
	private HashMap<Class<?>, JComponent> propertyPanels 			= new HashMap<Class<?>,JComponent>();
	private Constants.COLOR_THEME theme 							= Constants.COLOR_THEME.DEFAULT;
	private JCheckBoxMenuItem propertiesPaneMenuItem;
	private JTabbedPane rightTopPane;
	private JComponent currPropertiesPane;
	/**
	 * Click listener for an editor tab's title component, bound to a single editor panel for the
	 * tab's lifetime.
	 */
	private class TabMouseListener extends MouseAdapter{
		EditorPanel<?> editorPanel;
		// this holds on to a reference of the editor panel that is being associated with this listener
		public TabMouseListener(EditorPanel<?> editor){
			editorPanel=editor;
		};
		// when the close 'x' is clicked ask for confirmation, then close the associated editor
		public void mouseClicked(MouseEvent mouseEvent) {
			// Only the Yes button (return value 0) closes the editor; No, Cancel or dismissing the
			// dialog all leave it open.
			if(JOptionPane.showConfirmDialog(DesignWindow.this, "Do you really want to close the "+editorPanel.getName()+" ?")!=0) return;
			editorPanel.closeEditor();
		}
		
	}
	public void importTags(){
		JPanel ffPanel = new JPanel();
		ffPanel.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,5,10,20), 0, 0);
		FileField ff = new FileField("csv", "Tag Import File", "Select file to import tags"); 
		ffPanel.add(ff, gc);
		// showOptionDialog returns the index of the chosen entry in the options array, so 0 is
		// "OK" and 1 is "CANCEL".
		Object option = JOptionPane.showOptionDialog(this, ffPanel, "Select file to import tags", 
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{"OK", "CANCEL"}, "OK");

		// Any value other than 1 continues with the import, including a dialog closed without
		// choosing.
		if (((Integer)option).intValue() == 1)
			return;
		File f = ff.getFile();
			
		// Any failure while reading or adding tags is shown to the user and ends the method before
		// the change notification below.
		try{
			ObservedTagImporter importer = new ObservedTagImporter(f.getCanonicalPath());
			ArrayList<ObservedTag> obsTags = importer.getObservedTags();
			importer.addTagsToModel(obsTags, getElement());
		}catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Unable to import tags", e);
			return;
		}
		// Listeners are told of a change only after the tags were added without an exception.
		projectChanged(getElement().getOfflineDataSetManager());
	}
	public void importDne() {
		JPanel ffPanel = new JPanel();
		ffPanel.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5,5,10,20), 0, 0);
		FileField ff = new FileField(".dne", "Select Dne File", "Select dne file to import"); 
		ffPanel.add(ff, gc);
		Object option = JOptionPane.showOptionDialog(this, ffPanel, "Select dne file to import", 
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{"OK", "CANCEL"}, "OK");

		if (((Integer)option).intValue() == 1)
			return;
		File f = ff.getFile();
		ImportDneFile importFile;
		// Import and notification share one try block, so a failed import skips the decision node
		// notification.
		try{
			importFile = new ImportDneFile(f.getCanonicalPath());
			importFile.importDNE(getElement());
			// The change is announced for the decision node manager of the project's Bayesian net,
			// through the application-wide instance rather than this window.
			RunPHM.runphm.projectChanged(getElement().getDecisionExpertManager().getBNet().getDecisionNodeManager());
		}catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Error occured while importing DNE File", e);
			e.printStackTrace();
		}
	}
	public void delete(Alias alias){
		// The alias's parent is cast to AliasManager, so an alias whose parent is of another type
		// throws ClassCastException here.
		delete(alias, (AliasManager)alias.getParent(), "Alias");
	}

	public CorrelationModel createCorrModel(String typeName){
		CorrelationModelManager corrModelMngr = getElement().getCorrModelManager();
		// A null name means no name was chosen; nothing is created and null is returned.
		String newName = generateName(typeName, "Correlation Model", corrModelMngr);
		if(newName==null) return null;
		try {
			CorrelationModel corrModel= new CorrelationModel(typeName);
			corrModel.setName(newName);
			// The new model is opened in the editor together with its manager.
			edit(corrModel, corrModelMngr);
			return corrModel;
		}catch(Throwable t){
			ErrorDialog.showErrorDialog(this, "Correlation Model Creation Error", t);
			return null;
		}
	}
	public void rename(CorrelationModel corrModel){  rename(corrModel, getElement().getCorrModelManager(), "Correlation Model");  }
	/**
	 * Opens the model with a null manager.
	 */
	public void edit(CorrelationModel corrModel){ edit(corrModel, null); };
	public void edit(CorrelationModel corrModel, CorrelationModelManager corrModelMngr){
		ArrayList<EditorPanel<?>> corrModelEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(CorrelationModelEditorPanel.class);
		showSystemWindow();
		// Only one correlation model editor is kept open; if any is registered, the first one is
		// reused instead of opening another tab.
		if(corrModelEditorPanels.size()>0){// An editor panel is already open
			CorrelationModelEditorPanel corrModelEditor = (CorrelationModelEditorPanel) corrModelEditorPanels.get(0);
			rightTopPane.setSelectedComponent(corrModelEditor);
			// The editor is reloaded only when it holds a different model, so selecting the
			// already open model just brings its tab to the front.
			if(corrModel!=corrModelEditor.getElement()){
				try{
					// The manager is set before the element in both branches.
					corrModelEditor.setNewCorrModelManager(corrModelMngr);
					corrModelEditor.setElement(corrModel);
				}catch(Exception e){ ErrorDialog.showErrorDialog(this, "Unable to edit correlation model", e); };
			}
		}else{
			CorrelationModelEditorPanel corrModelEditor;
			try {
				// If building or loading the editor fails, it is neither added as a tab nor
				// registered, so nothing is left half open.
				corrModelEditor = new CorrelationModelEditorPanel(this);// create correlation model editor panel
				corrModelEditor.setNewCorrModelManager(corrModelMngr);
				corrModelEditor.setElement(corrModel);
			}catch(Throwable t){ ErrorDialog.showErrorDialog(this, "Unable to edit correlation model", t); return; }
			corrModelEditor.setName("Correlation Model Editor");
			rightTopPane.add(corrModelEditor);// add the editor as a tab of the right top pane
			// The tab index only exists after the add above, so the custom title component must be
			// set after it.
			int tabIndx = rightTopPane.indexOfComponent(corrModelEditor);
			rightTopPane.setTabComponentAt(tabIndx, getEditorTabTitleComponent("Correlation Model Editor", RunPHM.runphm.CORRELATION_MODEL_ICON, new TabMouseListener(corrModelEditor)));
			// Registration is what lets later calls to edit find and reuse this editor instead of
			// creating a second one.
			RunPHM.runphm.getEditorPanelReg().register(corrModelEditor);
			rightTopPane.setSelectedComponent(corrModelEditor);
		}
	}

	/**
	 * True only when the properties menu item is both enabled and selected.
	 */
	public boolean isPropertyPanelShown(){  return propertiesPaneMenuItem.isEnabled()&&propertiesPaneMenuItem.isSelected();  }
	/**
	 * Picks a cached panel by the manager's runtime type; the first matching instanceof wins, so a
	 * type that matches more than one branch gets the earlier panel.
	 */
	public void displayProperties(Manager<?> mngr){
		preparePropertyPane();
		JComponent cmp = null;
		// Each branch fetches its panel from the cache, creates and caches it on first use, then
		// loads the manager into it.
		if		(mngr instanceof CorrelationModelManager){cmp = propertyPanels.get(CorrModelManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new CorrModelManagerPropertiesPanel(theme); propertyPanels.put(CorrModelManagerPropertiesPanel.class, cmp); }
										((CorrModelManagerPropertiesPanel) cmp).setElement((CorrelationModelManager)mngr);
		}else if(mngr instanceof DataSetManager){cmp = propertyPanels.get(DataSetManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new DataSetManagerPropertiesPanel(theme); propertyPanels.put(DataSetManagerPropertiesPanel.class, cmp); }
										((DataSetManagerPropertiesPanel) cmp).setElement((DataSetManager)mngr);
		}else if(mngr instanceof PredictiveModelManager){cmp = propertyPanels.get(PredModelManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new PredModelManagerPropertiesPanel(theme); propertyPanels.put(PredModelManagerPropertiesPanel.class, cmp); }
										((PredModelManagerPropertiesPanel) cmp).setElement((PredictiveModelManager)mngr);
		}else if(mngr instanceof FaultDetectorManager){cmp = propertyPanels.get(FaultDetManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new FaultDetManagerPropertiesPanel(theme); propertyPanels.put(FaultDetManagerPropertiesPanel.class, cmp); }
										((FaultDetManagerPropertiesPanel) cmp).setElement((FaultDetectorManager)mngr);
		}else if(mngr instanceof RULFaultDetectorManager){cmp = propertyPanels.get(RULFaultDetManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new RULFaultDetManagerPropertiesPanel(theme); propertyPanels.put(RULFaultDetManagerPropertiesPanel.class, cmp); }
										((RULFaultDetManagerPropertiesPanel) cmp).setElement((RULFaultDetectorManager)mngr);
		}else if(mngr instanceof DataFilterManager){cmp = propertyPanels.get(DataFilterManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new DataFilterManagerPropertiesPanel(theme); propertyPanels.put(DataFilterManagerPropertiesPanel.class, cmp); }
										((DataFilterManagerPropertiesPanel) cmp).setElement((DataFilterManager)mngr);
		}else if(mngr instanceof DataSet){cmp = propertyPanels.get(DataSetPropertiesPanel.class);
										if(cmp==null){ cmp = new DataSetPropertiesPanel(theme); propertyPanels.put(DataSetPropertiesPanel.class, cmp); }
										((DataSetPropertiesPanel) cmp).setElement((DataSet)mngr);
		}else if(mngr instanceof DecisionExpertManager){cmp = propertyPanels.get(DiagnosticModelManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new DiagnosticModelManagerPropertiesPanel(theme); propertyPanels.put(DiagnosticModelManagerPropertiesPanel.class, cmp); }
										((DiagnosticModelManagerPropertiesPanel) cmp).setElement((DecisionExpertManager)mngr);
		}else if(mngr instanceof PrognosticModelManager){cmp = propertyPanels.get(PrognosticModelManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new PrognosticModelManagerPropertiesPanel(theme); propertyPanels.put(PrognosticModelManagerPropertiesPanel.class, cmp); }
										((PrognosticModelManagerPropertiesPanel) cmp).setElement((PrognosticModelManager)mngr);
		}else if(mngr instanceof ObservedTagManager){cmp = propertyPanels.get(ObsTagManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new ObsTagManagerPropertiesPanel(theme); propertyPanels.put(ObsTagManagerPropertiesPanel.class, cmp); }
										((ObsTagManagerPropertiesPanel) cmp).setElement((ObservedTagManager)mngr);
		}else if(mngr instanceof ComponentManager){cmp = propertyPanels.get(ComponentManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new ComponentManagerPropertiesPanel(theme); propertyPanels.put(ComponentManagerPropertiesPanel.class, cmp); }
										((ComponentManagerPropertiesPanel) cmp).setElement((ComponentManager)mngr);
		}else if(mngr instanceof DegradationSignalManager){cmp = propertyPanels.get(DegSigManagerPropertiesPanel.class);
										if(cmp==null){ cmp = new DegSigManagerPropertiesPanel(theme); propertyPanels.put(DegSigManagerPropertiesPanel.class, cmp); }
										((DegSigManagerPropertiesPanel) cmp).setElement((DegradationSignalManager)mngr);
		}
		// A manager of any type not listed above hides the properties pane instead of showing a
		// stale panel.
		if(cmp!=null){ currPropertiesPane = cmp; finalizePropertyPane(); }
		else hideProperties();
	}
	/**
	 * Displays the properties of the plug in that was passed in. The plug in type is determined from 
	 * the instance of the Plugin. Based on this an appropriate property panel is
	 * cached and reused.
	 */
	public void displayProperties(Pluggable plugin){
		// The pane is prepared before the panel is chosen and finalized only after
		// currPropertiesPane points at the new panel.
		preparePropertyPane();
		JComponent cmp = null;
		if		(plugin instanceof PredictiveModel){cmp = propertyPanels.get(PredictiveModelPropertiesPanel.class);
										if(cmp==null){ cmp = new PredictiveModelPropertiesPanel(theme); propertyPanels.put(PredictiveModelPropertiesPanel.class, cmp); }
										((PredictiveModelPropertiesPanel) cmp).setElement((PredictiveModel)plugin);
		}else if(plugin instanceof FaultDetector){cmp = propertyPanels.get(FaultDetectorPropertiesPanel.class);
										if(cmp==null){ cmp = new FaultDetectorPropertiesPanel(theme); propertyPanels.put(FaultDetectorPropertiesPanel.class, cmp); }
										((FaultDetectorPropertiesPanel) cmp).setElement((FaultDetector)plugin);
		}else if(plugin instanceof DataFilter){cmp = propertyPanels.get(DataFilterPropertiesPanel.class);
										if(cmp==null){ cmp = new DataFilterPropertiesPanel(theme); propertyPanels.put(DataFilterPropertiesPanel.class, cmp); }
										((DataFilterPropertiesPanel) cmp).setElement((DataFilter)plugin);
		}else if(plugin instanceof DataReader){cmp = propertyPanels.get(DataReaderPropertiesPanel.class);
										if(cmp==null){ cmp = new DataReaderPropertiesPanel(theme); propertyPanels.put(DataReaderPropertiesPanel.class, cmp); }
										((DataReaderPropertiesPanel) cmp).setElement((DataReader)plugin);
		}else if(plugin instanceof PrognosticModel){cmp = propertyPanels.get(ProgModelPropertiesPanel.class);
										if(cmp==null){ cmp = new ProgModelPropertiesPanel(theme); propertyPanels.put(ProgModelPropertiesPanel.class, cmp); }
										((ProgModelPropertiesPanel) cmp).setElement((PrognosticModel)plugin);
		}
		// A plugin of an unlisted type hides the properties pane.
		if(cmp!=null){ currPropertiesPane = cmp; finalizePropertyPane(); }
		else hideProperties();
	}
	/**
	 * The overloads below each have one fixed panel type, so they never hide the pane; they only
	 * swap in and reload the cached panel.
	 */
	public void displayProperties(CorrelationModel cm){
		preparePropertyPane();
		CorrelationModelPropertiesPanel cmp = (CorrelationModelPropertiesPanel) propertyPanels.get(CorrelationModelPropertiesPanel.class);
		if(cmp==null){ cmp = new CorrelationModelPropertiesPanel(theme); propertyPanels.put(CorrelationModelPropertiesPanel.class, cmp); }
		cmp.setElement(cm);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(Phase phase){
		preparePropertyPane();
		PhasePropertiesPanel cmp = (PhasePropertiesPanel) propertyPanels.get(PhasePropertiesPanel.class);
		if(cmp==null){ cmp = new PhasePropertiesPanel(theme); propertyPanels.put(PhasePropertiesPanel.class, cmp); }
		cmp.setElement(phase);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(CalibrationDataReducer dr){
		preparePropertyPane();
		DataReducerPropertiesPanel cmp = (DataReducerPropertiesPanel) propertyPanels.get(DataReducerPropertiesPanel.class);
		if(cmp==null){ cmp = new DataReducerPropertiesPanel(theme); propertyPanels.put(DataReducerPropertiesPanel.class, cmp); }
		cmp.setElement(dr);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(BNode<?> node){
		preparePropertyPane();
		BNodePropertiesPanel cmp = (BNodePropertiesPanel) propertyPanels.get(BNodePropertiesPanel.class);
		if(cmp==null){ cmp = new BNodePropertiesPanel(theme); propertyPanels.put(BNodePropertiesPanel.class, cmp); }
		cmp.setElement(node);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(UCond node){
		preparePropertyPane();
		UCondPropertiesPanel cmp = (UCondPropertiesPanel) propertyPanels.get(UCondPropertiesPanel.class);
		if(cmp==null){ cmp = new UCondPropertiesPanel(theme); propertyPanels.put(UCondPropertiesPanel.class, cmp); }
		cmp.setElement(node);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(ObservedTag tag){
		preparePropertyPane();
		ObservedTagPropertiesPanel cmp = (ObservedTagPropertiesPanel) propertyPanels.get(ObservedTagPropertiesPanel.class);
		if(cmp==null){ cmp = new ObservedTagPropertiesPanel(theme); propertyPanels.put(ObservedTagPropertiesPanel.class, cmp); }
		cmp.setElement(tag);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(MComponent comp){
		preparePropertyPane();
		ComponentPropertiesPanel cmp = (ComponentPropertiesPanel) propertyPanels.get(ComponentPropertiesPanel.class);
		// This panel type alone is also given this window when it is created.
		if(cmp==null){ cmp = new ComponentPropertiesPanel(theme, this); propertyPanels.put(ComponentPropertiesPanel.class, cmp); }
		cmp.setElement(comp);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(ElapsedTimeSignal es){
		preparePropertyPane();
		ElapsedTimePropertiesPanel cmp = (ElapsedTimePropertiesPanel) propertyPanels.get(ElapsedTimePropertiesPanel.class);
		if(cmp==null){ cmp = new ElapsedTimePropertiesPanel(theme); propertyPanels.put(ElapsedTimePropertiesPanel.class, cmp); }
		cmp.setElement(es);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(CompositeObservedSignal os){
		preparePropertyPane();
		ObsDegSigPropertiesPanel cmp = (ObsDegSigPropertiesPanel) propertyPanels.get(ObsDegSigPropertiesPanel.class);
		if(cmp==null){ cmp = new ObsDegSigPropertiesPanel(theme); propertyPanels.put(ObsDegSigPropertiesPanel.class, cmp); }
		cmp.setElement(os);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(CompositePredictedSignal ps){
		preparePropertyPane();
		PredDegSigPropertiesPanel cmp = (PredDegSigPropertiesPanel) propertyPanels.get(PredDegSigPropertiesPanel.class);
		if(cmp==null){ cmp = new PredDegSigPropertiesPanel(theme); propertyPanels.put(PredDegSigPropertiesPanel.class, cmp); }
		cmp.setElement(ps);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(CompositeResidualSignal rs){
		preparePropertyPane();
		ResDegSigPropertiesPanel cmp = (ResDegSigPropertiesPanel) propertyPanels.get(ResDegSigPropertiesPanel.class);
		if(cmp==null){ cmp = new ResDegSigPropertiesPanel(theme); propertyPanels.put(ResDegSigPropertiesPanel.class, cmp); }
		cmp.setElement(rs);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
	public void displayProperties(CompositeFaultDetector fd){
		preparePropertyPane();
		FaultDegSigPropertiesPanel cmp = (FaultDegSigPropertiesPanel) propertyPanels.get(FaultDegSigPropertiesPanel.class);
		if(cmp==null){ cmp = new FaultDegSigPropertiesPanel(theme); propertyPanels.put(FaultDegSigPropertiesPanel.class, cmp); }
		cmp.setElement(fd);
		currPropertiesPane = cmp;
		finalizePropertyPane();
	}
}
