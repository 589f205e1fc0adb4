package com.solralia.gui;

import com.solralia.core.Alias;
import com.solralia.core.FixableException;
import com.solralia.core.GUIToolkit;
import com.solralia.core.ObservedTag;
import com.solralia.core.PrognosticModel;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.gui.utils.UserFileChooser;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.ExcludedDataPoints;
import com.solralia.project.daccess.ExcludedDataWindow;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.DegradationSignalManager;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.OnlineDataSetManager;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.AliasManager;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.wizard.elapsedtimesig.controller.ElapsedTimeSigController;
import com.solralia.wizard.faultdegsig.controller.FaultDegSigController;
import com.solralia.wizard.obsdegsig.controller.ObsDegSigController;
import com.solralia.wizard.preddegsig.controller.PredDegSigController;
import com.solralia.wizard.resdegsig.controller.ResDegSigController;
import com.solralia.wizard.util.PropertyUpdate;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * Design Window for PHM
 *
 */
public class DesignWindow extends EnvironmentWindow<Project> implements
		ProjectAccessingListener, EditorPanel.EditorPanelHandler {

	/** Right top tabbed pane */
	private JTabbedPane rightTopPane;
	/** Right bottom tabbed pane */
	private DisplayerPane displayerPane;
	/** Explorer Pane **/
    private ExplorerPane explorerPane;

	/**
	 * Tab mouse listener
	 *
	 */
	private class TabMouseListener extends MouseAdapter {
		/**
		 * The editor that this tab's close control belongs to.
		 */
		EditorPanel<?> editorPanel;

		public TabMouseListener(EditorPanel<?> editor) {
			editorPanel = editor;
		}

		/**
		 * Only an explicit Yes closes the editor. No, Cancel or dismissing the dialog all leave it
		 * open.
		 */
		public void mouseClicked(MouseEvent mouseEvent) {
			if (JOptionPane.showConfirmDialog(DesignWindow.this,
					"Do you really want to close the " + editorPanel.getName()
							+ " ?") != JOptionPane.YES_OPTION)
				return;
			editorPanel.closeEditor();
		}
	}

	/**
	 * Starts the wizard that matches typeName and returns the list that its callback fills.
	 * typeName is matched case-insensitively against the DEG_SIG_TYPE names. degSig must be the
	 * class cast in that branch, or a ClassCastException is thrown. An unknown type starts no
	 * wizard and returns an empty list.
	 */
	private ArrayList<DegradationSignal> UpdateDegSig(final DegradationSignal degSig, final String typeName)
	{
		// Final so the anonymous callbacks can add to it. Each wizard reports its result under its
		// own property key, and other keys are ignored.
		final ArrayList<DegradationSignal> newSig = new ArrayList<DegradationSignal>();
		if(DegradationSignal.DEG_SIG_TYPE.OBSERVED.toString().equalsIgnoreCase(typeName))
		{
			ObsDegSigController.startWizard(getElement(), getExplorerPane(), (CompositeObservedSignal)degSig, new PropertyUpdate()
			{
				@Override
				public void setProperty(String name, Object value)
				{
					if(name.equals("ObsDegSig"))
					{
						newSig.add((DegradationSignal)value);
					}
				}
			});
		}
		else if(DegradationSignal.DEG_SIG_TYPE.PREDICTED.toString().equalsIgnoreCase(typeName))
		{
			PredDegSigController.startWizard(getElement(), getExplorerPane(), (CompositePredictedSignal)degSig, new PropertyUpdate()
			{
				@Override
				public void setProperty(String name, Object value)
				{
					if(name.equals("PredDegSig"))
					{
						newSig.add((DegradationSignal)value);
					}
				}
			});
		}
		else if(DegradationSignal.DEG_SIG_TYPE.RESIDUAL.toString().equalsIgnoreCase(typeName))
		{
			ResDegSigController.startWizard(getElement(), getExplorerPane(), (CompositeResidualSignal)degSig, new PropertyUpdate()
			{
				@Override
				public void setProperty(String name, Object value)
				{
					if(name.equals("ResDegSig"))
					{
						newSig.add((DegradationSignal)value);
					}
				}
			});
		}
		else if(DegradationSignal.DEG_SIG_TYPE.FAULT.toString().equalsIgnoreCase(typeName))
		{
			FaultDegSigController.startWizard(getElement(), getExplorerPane(), (CompositeFaultDetector)degSig, new PropertyUpdate()
			{
				@Override
				public void setProperty(String name, Object value)
				{
					if(name.equals("FaultDegSig"))
					{
						newSig.add((DegradationSignal)value);
					}
				}
			});
		}
		else if(DegradationSignal.DEG_SIG_TYPE.ELAPSED_TIME.toString().equalsIgnoreCase(typeName))
		{
			ElapsedTimeSigController.startWizard(getElement(), getExplorerPane(), (ElapsedTimeSignal)degSig, new PropertyUpdate()
			{
				@Override
				public void setProperty(String name, Object value)
				{
					if(name.equals("ElapsedTimeSig"))
					{
						newSig.add((DegradationSignal)value);
					}
				}
			});
		}
		return newSig;
	}

	/**
	 * The signal's parent must be a DegradationSignalManager, or the cast fails.
	 */
	public void delete(DegradationSignal degSig)
	{
		delete(degSig, (DegradationSignalManager)degSig.getParent(), "Degradation Signal");
	}

	/**
	 * Returns null if the naming or component prompt is cancelled. Any failure, including the
	 * no-component case, is shown in an error dialog and also returns null.
	 */
	public PrognosticModel createPrognosticModel(PrognosticModelManager progModelMngr, String typeName) {
		// Creating basic prognostic Model according to selection
		try {
			// instantiating Prognostic Model
			PrognosticModel progModel = PrognosticModelManager.newInstance(typeName);
			String shortName = progModel.getName();
			// Falls back to the type name when the model has no usable default name.
			shortName = (shortName == null || shortName.trim().equals("")) ? typeName
					: shortName;
			String newName = generateName(shortName, "Prognostic Model",
					this.getElement().getProgModelManager());
			if (newName == null)
				return null;
			progModel.setName(newName);

			// Selecting Associated Component
			Object[] comps = this.getElement().getCompManager().getElements().toArray();
			// A model cannot be created without a component. The FixableException is caught below
			// and reported, not propagated.
			if (comps == null || comps.length == 0) {
				ArrayList<String> fixes = new ArrayList<String>();
				fixes.add("Please define a component for the model");
				fixes.trimToSize();
				throw new FixableException("No components defined in the model", this, fixes);
			}

			MComponent selComp = (MComponent)JOptionPane.showInputDialog(this, "Select component associated with the prognostic model",
						"Select a component", JOptionPane.PLAIN_MESSAGE, RunPHM.runphm.COMPONENT_ICON, comps, comps[0]);
			// Cancelling the component choice discards the new model.
			if (selComp == null) return null;
			progModel.setAssociatedComponent(selComp.getName());

			// Editing prognostic model
			edit(progModel, this.getElement().getProgModelManager());

			return progModel;
		}
		catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Error in creating Prognostic Model", t);
			return null;
		}
	}


	public void rename(PrognosticModel progModel) {
		rename(progModel, (PrognosticModelManager) progModel.getParent(), "Prognostic Model");
	}


	/**
	 * A null manager is passed for a model that is being edited rather than created.
	 */
	public void edit(PrognosticModel pm) {
		edit(pm, null);
	}

	/**
	 * Only one prognostic model editor is used. The first registered one is reused and retargeted,
	 * and a new one is built only if none exists.
	 */
	public void edit(PrognosticModel progModel, PrognosticModelManager mngr) {
		ArrayList<EditorPanel<?>> progEditorPanels = RunPHM.runphm
				.getEditorPanelReg().getElements(PrognosticModelEditor.class);

		PrognosticModelEditor progEditor;
		showSystemWindow();
		if (progEditorPanels.size() > 0) {
			progEditor = (PrognosticModelEditor) progEditorPanels.get(0);
			rightTopPane.setSelectedComponent(progEditor);
			// Reselecting the model already shown keeps the editor's current state.
			if (progModel != progEditor.getElement())
			{
				try
				{
					// The manager is set before the element, both here and for a new editor.
					progEditor.setNewProgModelManager(mngr);
					progEditor.setElement(progModel);
				}
				catch (Exception e)
				{
					ErrorDialog.showErrorDialog(this, "Unable to edit prognostic model",e);
				}
			}
		} else {
			try {
				progEditor = new PrognosticModelEditor(this, progModel);
				progEditor.setNewProgModelManager(mngr);
				progEditor.setElement(progModel);
			} catch (Throwable t) {
				ErrorDialog.showErrorDialog(this, "Unable to edit prognostic model", t);
				// A failed construction adds no tab and registers nothing.
				return;
			}
			progEditor.setName("Prognostic Model Editor");
			rightTopPane.add(progEditor);
			int tabIndx = rightTopPane.indexOfComponent(progEditor);
			rightTopPane.setTabComponentAt(tabIndx,
					getEditorTabTitleComponent("Prognostic Model Editor",
							RunPHM.runphm.PROGNOSE_ICON,
							new TabMouseListener(progEditor)));

			// Registered only after the tab exists, so a later edit finds and reuses this editor.
			RunPHM.runphm.getEditorPanelReg().register(progEditor);
			rightTopPane.setSelectedComponent(progEditor);
		}
	}


	public void delete(PrognosticModel progModel) {
		delete(progModel, (PrognosticModelManager) progModel.getParent(), "Prognostic Model");
	}

	/**
	 * Create a new data set in an offline project by reading from various files.
	 * The reading is done through a swing worker
	 */
	public void createOfflineDataSet() {
		OfflineDataSetCreator t = new OfflineDataSetCreator();
		// The worker is registered before it starts.
		RunPHM.runphm.getUIThreadReg().register(t);
		t.execute();
	}


	public void rename (OfflineDataSet dSet) {
		rename(dSet, this.getElement().getOfflineDataSetManager(), "Offline Data Set");
	}

	public void excludePoints(OfflineDataSet dSet) {
		// If EditorPanel.elementChanged() throws, the action stops before any data set change. The
		// same gate guards the other filter, binding and exclusion actions.
		try {
			EditorPanel.elementChanged();
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Cannot change Data Set " + dSet, e.getMessage());
			return;
		}

		try {
			PointExclusionDialog dialog = new PointExclusionDialog(this, dSet);
			dialog.setVisible(true);
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Data Exclusion Initialization Error ", e);
		}
	}


	/**
	 * Removes only the excluded windows made from the plot. Excluded times are kept.
	 */
	public void clearPlotFilter(OfflineDataSet dSet) {
		try {
			EditorPanel.elementChanged();
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Unable to reset plot filters for " + dSet, e.getMessage());
			return;
		}

		int option = JOptionPane.showConfirmDialog(this,
				"Are you sure you want to reset filters applied from plot window for this data set?",
				"Reset Filters", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (option == JOptionPane.YES_OPTION) {
			try {
				dSet.getExcludedPoints().deleteAllWindows();
				this.projectChanged(dSet);
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(this, "Unable to reset plot filters for " + dSet, e);
			}
		}

	}

	public void clearAllFilters(OfflineDataSet dSet) {
		try {
			EditorPanel.elementChanged();
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Unable to reset filters for " + dSet, e.getMessage());
			return;
		}

		int option = JOptionPane.showConfirmDialog(this,
				"Are you sure you want to reset all filters for this data set?",
				"Reset Filters", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (option == JOptionPane.YES_OPTION) {
			try {
				// Unlike clearPlotFilter, this also clears the excluded times.
				dSet.getExcludedTimes().clear();
				dSet.getExcludedPoints().deleteAllWindows();
				this.projectChanged(dSet);
			} catch (Exception e) {
				ErrorDialog.showErrorDialog(this, "Unable to reset filters for " + dSet, e);
			}
		}
	}


	public void delete(OfflineDataSet dSet) {
		delete(dSet, this.getElement().getOfflineDataSetManager(), "Offline Data Set");
	}

	public OnlineDataSet createOnlineDataSet() {
		OnlineDataSetManager dSetMngr = this.getElement().getOnlineDataSetManager();
		// A null name means the prompt was cancelled, so nothing is created.
		String newName = generateName("DataSet", "Data Set", dSetMngr);
		if(newName == null)
			return null;

		OnlineDataSet dSet = new OnlineDataSet();
		dSet.setName(newName);
		// The set is added before notification. A notification failure is reported but does not
		// remove it.
		dSetMngr.addElement(dSet);
		try
		{
			RunPHM.runphm.projectChanged(dSet);
		}
		catch (Throwable tt)
		{
			ErrorDialog.showErrorDialog(this, "Unable to update project",tt);
		}

		return dSet;
	}

	public void resolveBinding(DataSet<?> dSet)
	{
		try {
			EditorPanel.elementChanged();
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Cannot change data set binding", e.getMessage());
			return;
		}
		// A null data set skips binding, but projectChanged is still called with null.
		if(dSet != null)
			dSet.autoBindTags(this.getElement().getObsTagManager().getElements());
		try
		{
			RunPHM.runphm.projectChanged(dSet);
		}
		catch (Throwable tt)
		{
			ErrorDialog.showErrorDialog(this, "Unable to update project",tt);
		}
	}

	public void rename (OnlineDataSet dSet) {
		rename(dSet, this.getElement().getOnlineDataSetManager(), "Online Data Set");
	}

	public void delete(OnlineDataSet dSet) {
		delete(dSet, this.getElement().getOnlineDataSetManager(), "Online Data Set");
	}

	public OfflineDataReader createOfflineDataReader(OfflineDataSet dSet, String typeName) {

		// Creating basic data reader according to selection
		try {
			// instantiated data reader
			OfflineDataReader dReader = OfflineDataSet.newInstance(typeName);
			String shortName = dReader.getName();
			shortName = (shortName == null || shortName.trim().equals("")) ? typeName
					: shortName;
			// The new name is checked against the readers of dSet. A null result cancels creation.
			String newName = generateName(shortName, "Reader", dSet);
			if (newName == null)
				return null;
			dReader.setName(newName);

			ArrayList<Class<?>> configTypes = dReader.getConfigTypes();
			// The file prompt appears only for readers whose single configuration type is File.
			// Other readers go straight to the editor unconfigured.
			if(configTypes != null && configTypes.size() == 1 && configTypes.get(0).equals(File.class)) {
				// Get file location
				UserFileChooser usf = (typeName.equalsIgnoreCase("CSV")
						|| typeName.equalsIgnoreCase("SDF")
						|| typeName.equalsIgnoreCase("TXT"))?
								GUIToolkit.getPrefUserFileChooser("Select File",
										typeName, "Data Files (*."+typeName.toUpperCase()+")"):
											GUIToolkit.getPrefUserFileChooser("Select File");
										// The chooser offers an extension filter only for CSV, SDF
										// and TXT, and starts in the project's data directory.
										usf.setCurrentDirectory(new File(getElement().getProjectSettings().getDataDirPath()));
										usf.showOpenDialog(DesignWindow.this);

										File selectedFile = usf.getSelectedFile();

										// Cancelling the file choice returns null, and the named
										// reader is dropped.
										if(selectedFile == null) return null;

										ArrayList<Object> configs = new ArrayList<Object>();
										String path;
										try{
											// The path is stored relative to the working directory
											// when possible. If that conversion throws, the
											// absolute path is kept.
											path = UserToolkit.getRelativePath(selectedFile.getAbsolutePath(),
													System.getProperty("user.dir"), ".");
										}
										catch(Throwable t){
											path = selectedFile.getAbsolutePath();
										}
										configs.add(new File(path));

										dReader.setConfigs(configs);
			}

			edit(dReader, dSet);
			return dReader;
		}
		catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Offline Data Reader Creation Error", t);
			return null;
		}
	}


	public void rename (OfflineDataReader dReader) {
		rename(dReader, (OfflineDataSet) dReader.getParent(), "Offline Data Reader");
	}

	public void edit(OfflineDataReader dReader) {
		edit(dReader, null);
	}

	/**
	 * Same reuse rule as the prognostic model editor. The data set is set before the reader.
	 */
	public void edit(OfflineDataReader dReader, OfflineDataSet dSet) {
		ArrayList<EditorPanel<?>> offlineReaderEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(OfflineDataReaderEditorPanel.class);

		OfflineDataReaderEditorPanel offlineReaderEditor;
		showSystemWindow();
		if (offlineReaderEditorPanels.size() > 0)
		{
			offlineReaderEditor = (OfflineDataReaderEditorPanel)offlineReaderEditorPanels.get(0);
			// Only this editor path forces the pane visible and revalidates before selecting the
			// tab.
			rightTopPane.setVisible(true);
			validate();
			rightTopPane.setSelectedComponent(offlineReaderEditor);
			if (dReader!= offlineReaderEditor.getElement())
			{
				try
				{
					offlineReaderEditor.setNewReaderDataSet(dSet);
					offlineReaderEditor.setElement(dReader);
				}
				catch (Exception e)
				{
					ErrorDialog.showErrorDialog(this, "Data Reader Editor Error",e);
				}
			}
		}
		else{
			try{
				offlineReaderEditor = new OfflineDataReaderEditorPanel(this);
				offlineReaderEditor.setNewReaderDataSet(dSet);
				offlineReaderEditor.setElement(dReader);
			}
			catch(Throwable t){
				ErrorDialog.showErrorDialog(this, "Unable to edit data reader", t);
				return;
			}
			offlineReaderEditor.setName("Offline Data Reader Editor");
			rightTopPane.add(offlineReaderEditor);
			int tabIndx = rightTopPane.indexOfComponent(offlineReaderEditor);
			rightTopPane.setTabComponentAt(tabIndx,
					getEditorTabTitleComponent("Offline Data Reader Editor",
							RunPHM.runphm.OFFLINE_READER_ICON, new TabMouseListener(offlineReaderEditor)));

			RunPHM.runphm.getEditorPanelReg().register(offlineReaderEditor);
			rightTopPane.setSelectedComponent(offlineReaderEditor);
		}

	}

	public void delete(OfflineDataReader dReader) {
		delete(dReader, (OfflineDataSet) dReader.getParent(), "Offline Data Reader");
	}

	public void delete(ExcludedDataPoints pts)
	{
		try {
			EditorPanel.elementChanged();
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Cannot delete Excluded Data Windows", e.getMessage());
			return;
		}

		String prefix = "";
		Project model = this.getElement();
		// The calibration warning is added only for a calibrated project whose static training
		// sets include this data set. The delete proceeds on OK either way.
		if(model.isCalibrated() &&
				(model.getOfflineDataSetManager()).getStaticTrainingDataSets().contains(pts.getDSet()))
		{
			prefix = "This will invalidate the project calibration. \n";
		}
		int option = JOptionPane.showConfirmDialog(this, prefix + "Delete Excluded Data Points for Data Set " + pts.getDSet()+"?",
				"Delete Confirmation", JOptionPane.OK_CANCEL_OPTION);
		if(option != JOptionPane.OK_OPTION) return;

		// The windows are removed before notification. A notification failure does not restore
		// them.
		pts.deleteAllWindows();
		try
		{
			RunPHM.runphm.projectChanged(pts.getDSet());
		}
		catch (Throwable tt)
		{
			ErrorDialog.showErrorDialog(this, "Unable to update model",tt);
		}
	}

	public void delete(ExcludedDataWindow win) {

		try {
			EditorPanel.elementChanged();
		} catch (Exception e) {
			ErrorDialog.showErrorDialog(this, "Cannot delete Excluded Data Window", e.getMessage());
			return;
		}

		// The window's parent must be ExcludedDataPoints.
		ExcludedDataPoints pts = (ExcludedDataPoints)win.getParent();

		String prefix = "";
		Project model = this.getElement();
		if(	model.isCalibrated() &&
				(model.getOfflineDataSetManager()).getStaticTrainingDataSets().contains(pts.getDSet()))
		{
			prefix = "This will invalidate the project calibration. \n";
		}
		int option = JOptionPane.showConfirmDialog(this, prefix + "Delete Excluded Data Window from Data Set " + pts.getDSet()+"?",
				"Delete Confirmation", JOptionPane.OK_CANCEL_OPTION);
		// Only OK deletes; Cancel or closing the dialog keeps the window.
		if(option != JOptionPane.OK_OPTION) return;

		pts.deleteWindow(win);
        try
        {
        	RunPHM.runphm.projectChanged(pts.getDSet());
        }
        catch (Throwable tt)
        {
        	ErrorDialog.showErrorDialog(this, "Unable to update model",tt);
        }
	}

	public OnlineDataReader createOnlineDataReader(OnlineDataSet dSet, String typeName) {
		// Creating basic data reader according to selection
		try {
			// instantiated data reader
			OnlineDataReader dReader = OnlineDataSet.newInstance(typeName);
			String shortName = dReader.getName();
			shortName = (shortName == null || shortName.trim().equals("")) ? typeName
					: shortName;
			String newName = generateName(shortName, "Reader", dSet);
			if (newName == null)
				return null;
			dReader.setName(newName);

			edit(dReader, dSet);
			return dReader;
		}
		catch(Throwable t) {
			ErrorDialog.showErrorDialog(this, "Online Data Reader Creation Error", t);
			return null;
		}
	}

	public void rename (OnlineDataReader dReader) {
		rename(dReader, (OnlineDataSet) dReader.getParent(), "Online Data Reader");
	}

	public void edit(OnlineDataReader dReader) {
		edit(dReader, null);
	}

	/**
	 * Same reuse rule as the offline reader editor, but without the visibility and validate step.
	 */
	public void edit(OnlineDataReader dReader, OnlineDataSet dSet) {
		ArrayList<EditorPanel<?>> onlineReaderEditorPanels = RunPHM.runphm.getEditorPanelReg().getElements(OnlineDataReaderEditorPanel.class);

		OnlineDataReaderEditorPanel onlineReaderEditor;
		showSystemWindow();
		if (onlineReaderEditorPanels.size() > 0)
		{
			onlineReaderEditor = (OnlineDataReaderEditorPanel)onlineReaderEditorPanels.get(0);
			rightTopPane.setSelectedComponent(onlineReaderEditor);
			if (dReader != onlineReaderEditor.getElement())
			{
				try
				{
					onlineReaderEditor.setNewReaderDataSet(dSet);
					onlineReaderEditor.setElement(dReader);
				}
				catch (Exception e)
				{
					ErrorDialog.showErrorDialog(this, "Unable to edit data reader",e);
				}
			}
		}
		else{
			try{
				onlineReaderEditor = new OnlineDataReaderEditorPanel(this);
				onlineReaderEditor.setNewReaderDataSet(dSet);
				onlineReaderEditor.setElement(dReader);
			}
			catch(Throwable t){
				ErrorDialog.showErrorDialog(this, "Unable to edit data reader", t);
				return;
			}
			onlineReaderEditor.setName("Online Data Reader Editor");
			rightTopPane.add(onlineReaderEditor);
			int tabIndx = rightTopPane.indexOfComponent(onlineReaderEditor);
			rightTopPane.setTabComponentAt(tabIndx,
					getEditorTabTitleComponent("Online Data Reader Editor",
							RunPHM.runphm.ONLINE_READER_ICON, new TabMouseListener(onlineReaderEditor)));

			RunPHM.runphm.getEditorPanelReg().register(onlineReaderEditor);
			rightTopPane.setSelectedComponent(onlineReaderEditor);
		}

	}

	public void delete(OnlineDataReader dReader) {
		delete(dReader, (OnlineDataSet) dReader.getParent(), "Online Data Reader");
	}

	public void delete(ObservedTag obsTag) {
		delete(obsTag, (ObservedTagManager) obsTag.getParent(), "Observed Tag");
	}

	/**
	 * The alias is added to the manager before notification, and stays if notification fails.
	 */
	public Alias createAlias(AliasManager aliasMngr)
	{
		// Creating basic alias
		String newName = generateName("Alias", "Alias", aliasMngr);
		if(newName == null)
			return null;

		Alias alias = new Alias();
		alias.setName(newName);
		aliasMngr.addElement(alias);
		try
		{
			RunPHM.runphm.projectChanged(alias);
		}
		catch (Throwable tt)
		{
			ErrorDialog.showErrorDialog(this, "Unable to update model",tt);
		}

		return alias;
	}

	/**
	 * The rename prompt repeats until rename reports success.
	 */
	public void rename(Alias alias) {
		while(!rename(alias, (AliasManager) alias.getParent(), "Alias"));
	}

	/**
	 * The prompt repeats until success, and only then is the display refreshed.
	 */
	public void rename(ObservedTag tag) {
		while(!rename(tag, (ObservedTagManager) tag.getParent(), "Observed Tag"));

		try {
			// Failures while refreshing the project or display are ignored. Tree state is restored
			// in either case.
			projectChanged(this.getElement());
			displayerPane.displayChanged();
		} catch (Throwable t) {
		}
		this.explorerPane.restoreTreeState();
	}
}
