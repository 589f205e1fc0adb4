package com.solralia.model;

import com.solralia.core.BoundParamDynamicDataFilter;
import com.solralia.core.Calibration;
import com.solralia.core.CalibrationException;
import com.solralia.core.CircularArray;
import com.solralia.core.DataFilter;
import com.solralia.core.DynamicDataFilter;
import com.solralia.core.DynamicDataFilterEvent;
import com.solralia.core.FixableException;
import com.solralia.core.HybridParamDynamicDataFilter;
import com.solralia.core.MState;
import com.solralia.core.ManagerException;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PHMException;
import com.solralia.core.Pluggable;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.UnboundParamDynamicDataFilter;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.DynamicDataFilterEventStorage;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseUtil;
import com.solralia.licensing.LicensingException;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictedSignalManager;
import com.solralia.project.model.Project;
import com.solralia.project.model.ProjectSettings;
import com.solralia.project.model.ResidualSignalManager;
import com.solralia.utils.FilterPoint;
import com.solralia.utils.NamableComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Class that manages {@link DynamicDataFilter}s (used for continuous data streams). 
 * It maintains the list of filters and drives their calibration and the filtering of 
 * observation points.
 * <p></p>Dynamic data filters filter observation points based on the values of their input
 * signals (observed, predicted or residual). If a filter flags an observation point, the
 * points in the last filter window are marked as filtered as well, and a filter event is
 * written to the event storage of the current data set.
 */
public class DynamicDataFilterManager extends DataFilterManager<DynamicDataFilter> implements ProjectAccessingListener {
	
	private static final Logger log = Logger.getLogger(DynamicDataFilterManager.class.getName());
	
	private transient FilterPoint lastFilteredObs = null;
	private transient boolean validationInProcess = false;
	private transient CircularArray filterObsPts;
	private transient int[][] inSigDataSigMaps;
	private transient Class<?>[][] inSigTypes;
	private transient DynamicDataFilterEventStorage filterEventStorage;
	private transient DefaultMutableTreeNode currTNode;
	private transient ArrayList<DynamicDataFilter> enabledFilters;
	private transient int[][] exBasedRes;
	
	/**
	 * Default constructor
	 */
	public DynamicDataFilterManager() {
	}
	
	/**
	 * Creates the manager with the given parent.
	 * @param parentIn parent object
	 */
	public DynamicDataFilterManager(Object parentIn) {
		super(parentIn);
	}
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public String toString() {
		return "Dynamic Calibration Filters";
	}
	
	/**
	 * Call this method when you want to list all the filter instances.
	 * @return list of dynamic data filters being managed.
	 * @see #getMutableTreeNode()
	 */
	@Override
	public ArrayList<DynamicDataFilter> getElements() {
		return super.getElements();
	}
	
	/**
	 * Call this method when the code is performing intermediate calculations. The result of
	 * this method is cached; the projectChanged method of this class empties the cache.
	 * @return list of all enabled dynamic data filters
	 */
	@Override
	public ArrayList<DynamicDataFilter> getEnabledFilters() {
		// The cache is rebuilt only after projectChanged clears it. An enable change that does not
		// go through projectChanged is not seen here.
		if(enabledFilters == null) {
			Project model = UserToolkit.getParent(Project.class, this);
			enabledFilters = new ArrayList<DynamicDataFilter>();
			ArrayList<DynamicDataFilter> tmpEFilters = new ArrayList<DynamicDataFilter>();
			// get the filters that are enabled and those that are globally have dynamic calibration enabled
			for(DynamicDataFilter dFilter:getElements()) {
				if(dFilter.isEnabled() && model.getProjectSettings().isDynamicDataFilterEnabled(dFilter.getClass())) {
					tmpEFilters.add(dFilter);
				}
			}
			enabledFilters = tmpEFilters;
		}
		// return copy of the enabled filters
		return new ArrayList<DynamicDataFilter>(enabledFilters);
	}
	
	/**
	 * Builds the tree node of this manager. Enabled filters come first, ordered as 'no need for
	 * training', 'one-pass' and 'multi-pass' trained, each category sorted by name, followed by
	 * the disabled filters sorted by name. When the code itself needs the filters, use
	 * {@link #getElements()} or {@link #getEnabledFilters()}.
	 * @see #getElements()
	 * @see #getEnabledFilters()
	 */
	@Override
	public MutableTreeNode getMutableTreeNode() {
		// The same node object is reused across calls and only its children are replaced, so
		// holders of the node see the new order.
		if(currTNode == null) {
			currTNode = new DefaultMutableTreeNode(this);
		}
		else {
			// remove the previous filter nodes
			currTNode.removeAllChildren();
		}
		
		Project model = UserToolkit.getParent(Project.class, this);
		
		// sort all filters: enabled trained based on types, enabled untrained, and disabled filters
		NamableComparator comp = new NamableComparator();
		ArrayList<DynamicDataFilter> enabledFilters = new ArrayList<DynamicDataFilter>();
		ArrayList<DynamicDataFilter> disabledFilters = new ArrayList<DynamicDataFilter>();
		ArrayList<DynamicDataFilter> noTrainFilters = new ArrayList<DynamicDataFilter>();
		ArrayList<DynamicDataFilter> onePassTrainFilters = new ArrayList<DynamicDataFilter>();
		ArrayList<DynamicDataFilter> multiPassTrainFilters = new ArrayList<DynamicDataFilter>();
		for(DynamicDataFilter e:getElementVector()) {
			boolean globalEnable = model.getProjectSettings().isDynamicDataFilterEnabled(e.getClass());
			if(e.isEnabled() && globalEnable) {
				if(e instanceof MultipassCalibration) {
					// The two methods are compared by their string form, not by reference.
					if(((MultipassCalibration) e).getPreferredCalibrationMethod().toString().equals(
							MultipassCalibration.CalibrationMethod.MULTIPASS.toString())) {
						multiPassTrainFilters.add(e);
					}
					else {
						onePassTrainFilters.add(e);
					}
				}
				else if(e instanceof Calibration) {
					onePassTrainFilters.add(e);
				}
				else {
					noTrainFilters.add(e);
				}
			}
			else {
				disabledFilters.add(e);
			}
		}
		Collections.sort(disabledFilters, comp);
		Collections.sort(noTrainFilters, comp);
		Collections.sort(onePassTrainFilters, comp);
		Collections.sort(multiPassTrainFilters, comp);
		// add ordered filters
		enabledFilters.addAll(noTrainFilters);
		enabledFilters.addAll(onePassTrainFilters);
		enabledFilters.addAll(multiPassTrainFilters);
		
		// add screeners to tree node
		for(DynamicDataFilter det:enabledFilters) {
			currTNode.add(new DefaultMutableTreeNode(det));
		}
		
		// add sorted disabled screeners
		for(DynamicDataFilter det:disabledFilters) {
			currTNode.add(new DefaultMutableTreeNode(det));
		}
		
		return currTNode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void projectOpened(Project model) throws Exception {}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void projectClosed(Project model) throws Exception {}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void projectChanged(Object source) throws Exception {
		// check if the source object warrants notification of change.
		// Only changes in observed, predicted or residual signals (or their managers) and in the
		// project settings warrant a notification to this class
		ObservedSignalManager obsSigMngr = null;
		PredictedSignalManager predSigMngr = null;
		ResidualSignalManager resSigMngr = null;
		ProjectSettings modelSettings = null;
		// The cache is dropped before the source is checked, so even an ignored notification
		// forces getEnabledFilters to rebuild.
		enabledFilters = null;	// remove the cache
		if(source instanceof ObservedSignalManager || source instanceof ObservedSignal) {
			CorrelationModel sourceCorrModel = UserToolkit.getParent(CorrelationModel.class, source);
			CorrelationModel corrModel = UserToolkit.getParent(CorrelationModel.class, this);
			if(sourceCorrModel == null || sourceCorrModel != corrModel) {	// for some reason the parents 
																			// are mismatched - return
				return;
			}
			// parents match
			obsSigMngr = UserToolkit.getParent(ObservedSignalManager.class, source);
			if(obsSigMngr == null) {
				return;
			}
		}
		else if(source instanceof PredictedSignalManager || source instanceof PredictedSignal
				|| source instanceof ResidualSignalManager || source instanceof ResidualSignal) {
			Phase sourcePhase = UserToolkit.getParent(Phase.class, source);
			Phase phase = UserToolkit.getParent(Phase.class, this);
			if(sourcePhase == null || sourcePhase != phase) {	// for some reason the parents 
										   						// are mismatched - return
				return;
			}
			
			// parents match
			if(source instanceof PredictedSignalManager || source instanceof PredictedSignal) {
				predSigMngr = UserToolkit.getParent(PredictedSignalManager.class, source);
				if(predSigMngr == null) {
					return;
				}
			}
			else {
				resSigMngr = UserToolkit.getParent(ResidualSignalManager.class, source);
				if(resSigMngr == null) {
					return;
				}
			}
		}
		else if(source instanceof ProjectSettings) {
			Project sourceModel = UserToolkit.getParent(Project.class, source);
			Project model = UserToolkit.getParent(Project.class, this);
			if(sourceModel == null || sourceModel != model) {	// for some reason the parents 
				// are mismatched - return
				return;
			}
			modelSettings = (ProjectSettings) source;
		}
		else {
			return;
		}
		
		// remove all unnecessary input signals
		if(obsSigMngr != null) {
			for(DataFilter dFilter:getElements()) {
				boolean elmtChanged = false;
				if(dFilter instanceof UnboundParamDynamicDataFilter) {
					// remove all unbound input signals that are ObservedSignals but not in the 
					// ObservedSignalManager obsSigMngr
					UnboundParamDynamicDataFilter unboundDFilter = (UnboundParamDynamicDataFilter) dFilter;
					boolean inSigChanged = false;
					ArrayList<Signal> oldInSigs = unboundDFilter.getInputSignals();
					ArrayList<Signal> newInSigs = new ArrayList<Signal>(oldInSigs);
					// Unbound inputs are removed outright, so the list shrinks. remove(Object)
					// drops the first equal entry, and each stale occurrence is visited once.
					for(int i=0; i<oldInSigs.size(); ++i) {
						if(oldInSigs.get(i) instanceof ObservedSignal) {
							if(!obsSigMngr.contains((ObservedSignal) oldInSigs.get(i))) {
								newInSigs.remove(oldInSigs.get(i));
								inSigChanged = true;
							}
						}
					}
					if(inSigChanged) {
						unboundDFilter.setInputSignals(newInSigs);	// set updated input signals
						elmtChanged = true;
					}
				}
				else if(dFilter instanceof BoundParamDynamicDataFilter) {
					// KILL all bound input signals that are ObservedSignals but not in the 
					// ObservedSignalManager obsSigMngr
					BoundParamDynamicDataFilter boundDFilter = (BoundParamDynamicDataFilter) dFilter;
					boolean inSigChanged = false;
					ArrayList<Signal> oldInSigs = boundDFilter.getInputSignals();
					ArrayList<Signal> newInSigs = new ArrayList<Signal>(oldInSigs);
					for(int i=0; i<oldInSigs.size(); ++i) {
						if(oldInSigs.get(i) instanceof ObservedSignal) {
							if(!obsSigMngr.contains((ObservedSignal) oldInSigs.get(i))) {
								// Bound inputs are positional, so a stale input is replaced by
								// null to keep the other inputs at their indexes.
								newInSigs.set(i, null);
								inSigChanged = true;
							}
						}
					}
					if(inSigChanged) {
						// A bound filter whose only input became stale is removed instead of being
						// left with a single null input.
						if(oldInSigs.size() != 1) {
							boundDFilter.setInputSignals(newInSigs);	// set updated input signals
						}
						else {
							removeElement((DynamicDataFilter) dFilter);	// remove this filter
						}
						elmtChanged = true;
					}
				}
				else if(dFilter instanceof HybridParamDynamicDataFilter) {
					// KILL all bound input signals that are ObservedSignals but not in the 
					// ObservedSignalManager and remove all unbound input signals that are ObservedSignals but not in the 
					// ObservedSignalManager obsSigMngr
					
					HybridParamDynamicDataFilter hybridDFilter = (HybridParamDynamicDataFilter) dFilter;
					
					// remove the unbound input signals
					boolean inSigChanged = false;
					ArrayList<Signal> oldInSigs = hybridDFilter.getUnboundInputSignals();
					ArrayList<Signal> newInSigs = new ArrayList<Signal>(oldInSigs);
					for(int i=0; i<oldInSigs.size(); ++i) {
						if(oldInSigs.get(i) instanceof ObservedSignal) {
							if(!obsSigMngr.contains((ObservedSignal) oldInSigs.get(i))) {
								newInSigs.remove(oldInSigs.get(i));	
								inSigChanged = true;
							}
						}
					}
					if(inSigChanged) {
						hybridDFilter.setUnboundInputSignals(newInSigs);	// set updated unbound input signals
						elmtChanged = true;
					}
					
					// set the bound input signals to null
					inSigChanged = false;
					oldInSigs = hybridDFilter.getBoundInputSignals();
					newInSigs = new ArrayList<Signal>(oldInSigs);
					for(int i=0; i<oldInSigs.size(); ++i) {
						if(oldInSigs.get(i) instanceof ObservedSignal) {
							if(!obsSigMngr.contains((ObservedSignal) oldInSigs.get(i))) {
								newInSigs.set(i, null);
								inSigChanged = true;
							}
						}
					}
					if(inSigChanged) {
						hybridDFilter.setBoundInputSignals(newInSigs);	// set updated bound input signals
						elmtChanged = true;
					}
					
				}
				if(elmtChanged) {
					// A removed filter is reported with this manager as the source. A changed
					// filter is reported with itself as the source.
					if(!contains((DynamicDataFilter) dFilter)) { // if filter got removed
						RunPHM.runphm.projectChanged(this);
					}
					else { // inform of change in filter
						RunPHM.runphm.projectChanged(dFilter);
					}
				}
			}
		}
		else if(predSigMngr != null) {
			for(DataFilter dFilter:getElements()) {
				boolean elmtChanged = false;
				if(dFilter instanceof UnboundParamDynamicDataFilter) {
					// remove all unbound input signals that are PredictedSignals but not in the 
					// PredictedSignalManager predSigMngr
					UnboundParamDynamicDataFilter unboundDFilter = (UnboundParamDynamicDataFilter) dFilter;
					boolean inSigChanged = false;
					ArrayList<Signal> oldInSigs = unboundDFilter.getInputSignals();
					ArrayList<Signal> newInSigs = new ArrayList<Signal>(oldInSigs);
					for(int i=0; i<oldInSigs.size(); ++i) {
						if(oldInSigs.get(i) instanceof PredictedSignal) {
							if(!predSigMngr.contains((PredictedSignal) oldInSigs.get(i))) {
								newInSigs.remove(oldInSigs.get(i));
								inSigChanged = true;
							}
						}
					}
					if(inSigChanged) {
						unboundDFilter.setInputSignals(newInSigs);	// set updated input signals
						elmtChanged = true;
					}
				}
				else if(dFilter instanceof BoundParamDynamicDataFilter) {
					// KILL all bound input signals that are PredictedSignals but not in the 
					// PredictedSignalManager predSigMngr
					BoundParamDynamicDataFilter boundDFilter = (BoundParamDynamicDataFilter) dFilter;
					boolean inSigChanged = false;
					ArrayList<Signal> oldInSigs = boundDFilter.getInputSignals();
					ArrayList<Signal> newInSigs = new ArrayList<Signal>(oldInSigs);
					for(int i=0; i<oldInSigs.size(); ++i) {
						if(oldInSigs.get(i) instanceof PredictedSignal) {
							if(!predSigMngr.contains((PredictedSignal) oldInSigs.get(i))) {
								newInSigs.set(i, null);
								inSigChanged = true;
							}
						}
					}
					if(inSigChanged) {
						if(oldInSigs.size() != 1) {
							boundDFilter.setInputSignals(newInSigs);	// set updated input signals
						}
						else {
							removeElement((DynamicDataFilter) dFilter);	// remove this filter
						}
						elmtChanged = true;
					}
				}
				else if(dFilter instanceof HybridParamDynamicDataFilter) {
					// KILL all bound input signals that are PredictedSignals but not in the 
					// PredictedSignalManager and remove all unbound input signals that are PredictedSignals but not in the 
					// PredictedSignalManager predSigMngr
					
					HybridParamDynamicDataFilter hybridDFilter = (HybridParamDynamicDataFilter) dFilter;
					
					// remove the unbound input signals
					boolean inSigChanged = false;
					ArrayList<Signal> oldInSigs = hybridDFilter.getUnboundInputSignals();
					ArrayList<Signal> newInSigs = new ArrayList<Signal>(oldInSigs);
					for(int i=0; i<oldInSigs.size(); ++i) {
						if(oldInSigs.get(i) instanceof PredictedSignal) {
							if(!predSigMngr.contains((PredictedSignal) oldInSigs.get(i))) {
								newInSigs.remove(oldInSigs.get(i));	
								inSigChanged = true;
							}
						}
					}
					if(inSigChanged) {
						hybridDFilter.setUnboundInputSignals(newInSigs);	// set updated unbound input signals
						elmtChanged = true;
					}
					
					// set the bound input signals to null
					inSigChanged = false;
					oldInSigs = hybridDFilter.getBoundInputSignals();
					newInSigs = new ArrayList<Signal>(oldInSigs);
					for(int i=0; i<oldInSigs.size(); ++i) {
						if(oldInSigs.get(i) instanceof PredictedSignal) {
							if(!predSigMngr.contains((PredictedSignal) oldInSigs.get(i))) {
								newInSigs.set(i, null);
								inSigChanged = true;
							}
						}
					}
					if(inSigChanged) {
						hybridDFilter.setBoundInputSignals(newInSigs);	// set updated bound input signals
						elmtChanged = true;
					}
					
				}
				if(elmtChanged) {
					if(!contains((DynamicDataFilter) dFilter)) { // if filter got removed
						RunPHM.runphm.projectChanged(this);
					}
					else { // inform of change in filter
						RunPHM.runphm.projectChanged(dFilter);
					}
				}
			}
		}
		else if(resSigMngr != null) {
			for(DataFilter dFilter:getElements()) {
				boolean elmtChanged = false;
				if(dFilter instanceof UnboundParamDynamicDataFilter) {
					// remove all unbound input signals that are ResidualSignals but not in the 
					// ResidualSignalManager resSigMngr
					UnboundParamDynamicDataFilter unboundDFilter = (UnboundParamDynamicDataFilter) dFilter;
					boolean inSigChanged = false;
					ArrayList<Signal> oldInSigs = unboundDFilter.getInputSignals();
					ArrayList<Signal> newInSigs = new ArrayList<Signal>(oldInSigs);
					for(int i=0; i<oldInSigs.size(); ++i) {
						if(oldInSigs.get(i) instanceof ResidualSignal) {
							if(!resSigMngr.contains((ResidualSignal) oldInSigs.get(i))) {
								newInSigs.remove(oldInSigs.get(i));
								inSigChanged = true;
							}
						}
					}
					if(inSigChanged) {
						unboundDFilter.setInputSignals(newInSigs);	// set updated input signals
						elmtChanged = true;
					}
				}
				else if(dFilter instanceof BoundParamDynamicDataFilter) {
					// KILL all bound input signals that are ResidualSignals but not in the 
					// ResidualSignalManager resSigMngr
					BoundParamDynamicDataFilter boundDFilter = (BoundParamDynamicDataFilter) dFilter;
					boolean inSigChanged = false;
					ArrayList<Signal> oldInSigs = boundDFilter.getInputSignals();
					ArrayList<Signal> newInSigs = new ArrayList<Signal>(oldInSigs);
					for(int i=0; i<oldInSigs.size(); ++i) {
						if(oldInSigs.get(i) instanceof ResidualSignal) {
							if(!resSigMngr.contains((ResidualSignal) oldInSigs.get(i))) {
								newInSigs.set(i, null);
								inSigChanged = true;
							}
						}
					}
					if(inSigChanged) {
						if(oldInSigs.size() != 1) {
							boundDFilter.setInputSignals(newInSigs);	// set updated input signals
						}
						else {
							removeElement((DynamicDataFilter) dFilter);	// remove this filter
						}
						elmtChanged = true;
					}
				}
				else if(dFilter instanceof HybridParamDynamicDataFilter) {
					// KILL all bound input signals that are ResidualSignals but not in the 
					// ResidualSignalManager and remove all unbound input signals that are ResidualSignals but not in the 
					// ResidualSignalManager resSigMngr
					
					HybridParamDynamicDataFilter hybridDFilter = (HybridParamDynamicDataFilter) dFilter;
					
					// remove the unbound input signals
					boolean inSigChanged = false;
					ArrayList<Signal> oldInSigs = hybridDFilter.getUnboundInputSignals();
					ArrayList<Signal> newInSigs = new ArrayList<Signal>(oldInSigs);
					for(int i=0; i<oldInSigs.size(); ++i) {
						if(oldInSigs.get(i) instanceof ResidualSignal) {
							if(!resSigMngr.contains((ResidualSignal) oldInSigs.get(i))) {
								newInSigs.remove(oldInSigs.get(i));	
								inSigChanged = true;
							}
						}
					}
					if(inSigChanged) {
						hybridDFilter.setUnboundInputSignals(newInSigs);	// set updated unbound input signals
						elmtChanged = true;
					}
					
					// set the bound input signals to null
					inSigChanged = false;
					oldInSigs = hybridDFilter.getBoundInputSignals();
					newInSigs = new ArrayList<Signal>(oldInSigs);
					for(int i=0; i<oldInSigs.size(); ++i) {
						if(oldInSigs.get(i) instanceof ResidualSignal) {
							if(!resSigMngr.contains((ResidualSignal) oldInSigs.get(i))) {
								newInSigs.set(i, null);
								inSigChanged = true;
							}
						}
					}
					if(inSigChanged) {
						hybridDFilter.setBoundInputSignals(newInSigs);	// set updated bound input signals
						elmtChanged = true;
					}
					
				}
				if(elmtChanged) {
					if(!contains((DynamicDataFilter) dFilter)) { // if filter got removed
						RunPHM.runphm.projectChanged(this);
					}
					else { // inform of change in filter
						RunPHM.runphm.projectChanged(dFilter);
					}
				}
			}
		}
		
		// A settings change can alter which filter types are globally enabled, so the manager
		// itself is reported as changed.
		if(modelSettings != null) {
			RunPHM.runphm.projectChanged(this);
		}
	}
	
	/**
	 * Sets the order of observed, predicted and residual signals in the observation, prediction and
	 * residual data points passed to this manager. For each enabled dynamic data filter the
	 * position and type of every input signal within those data points is determined.
	 * @param obsSigOrderIn order of observed signals
	 * @param predSigOrderIn order of predicted signals
	 * @param resSigOrderIn order of residual signals
	 */
	public void setInputSignalOrder(ArrayList<ObservedSignal> obsSigOrderIn, ArrayList<PredictedSignal> predSigOrderIn,
			ArrayList<ResidualSignal> resSigOrderIn) {
		// go through all filter and populate inSigDataSigMaps and inSigTypes
		ArrayList<DynamicDataFilter> dFilters = getEnabledFilters();	// do not include screeners that are 
																		// disabled or globally disabled
		inSigDataSigMaps = new int[dFilters.size()][];
		inSigTypes = new Class<?>[dFilters.size()][];
		for(int i=0; i<dFilters.size(); ++i) {
			DynamicDataFilter dFilter = dFilters.get(i);
			// Input signals are matched by identity (==), not equals. A null or unmatched input
			// keeps map -1 and type null, so every point later takes the unknown-type branch and
			// that filter never receives data.
			ArrayList<Signal> inSigs = dFilter.getInputSignals();	// nulls are allowed
			int[] maps = new int[inSigs != null ? inSigs.size() : 0];
			Class<?>[] types = new Class[maps.length];
			
			// make sure all maps are set to -1 and types to null
			for(int j=0; j<maps.length; ++j) {
				maps[j] = -1;
				types[j] = null;
			}
			
			// house ObservedSignals first
			for(int j=0; j<maps.length; ++j) {
				if(maps[j] == -1) {
					for(int k=0; k<obsSigOrderIn.size(); k++) {
						if(inSigs.get(j) == obsSigOrderIn.get(k)) {
							maps[j] = k;
							types[j] = ObservedSignal.class;
							break;
						}
					}
				}
			}
			
			// house PredictedSignals next
			for(int j=0; j<maps.length; ++j) {
				if(maps[j] == -1) {
					for(int k=0; k<predSigOrderIn.size(); k++) {
						if(inSigs.get(j) == predSigOrderIn.get(k)) {
							maps[j] = k;
							types[j] = PredictedSignal.class;
							break;
						}
					}
				}
			}
			
			// house residuals next
			for(int j=0; j<maps.length; ++j) {
				if(maps[j] == -1) {
					for(int k=0; k<resSigOrderIn.size(); k++) {
						if(inSigs.get(j) == resSigOrderIn.get(k)) {
							maps[j] = k;
							types[j] = ResidualSignal.class;
							break;
						}
					}
				}
			}
			
			inSigDataSigMaps[i] = maps;
			inSigTypes[i] = types;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void calibrationStopped() throws CalibrationException {
		ManagerException me = new ManagerException(this);
		for(DynamicDataFilter filter:getEnabledFilters()) {
			try {
				filter.calibrationStopped();
			} catch(Throwable t) {
				me.addException(t);
			}
		}
		if(me.isExceptionRaised()) {
			throw new CalibrationException(this, me);
		}
	}
	
	/**
	 * Creates an instance of filter event storage for the given data set using the parent inputs.
	 * @return new event storage, or null if it could not be created
	 */
	public DynamicDataFilterEventStorage newDynamicDataFilterEventStorage(DataSet<?> dSet) {
		try {
			Project model = UserToolkit.getParent(Project.class, this);
			return(newDynamicDataFilterEventStoragePvt(model, 
					model.getDataStore(), dSet));
		} catch(Throwable e) {
			// Any failure, including a missing parent project, yields null instead of an
			// exception.
			return(null);
		}
	}
	
	private DynamicDataFilterEventStorage newDynamicDataFilterEventStoragePvt(
			Project model, DataStore dStore, DataSet<?> dSet) {
		try {
			model.ensureStoragesExist();	// ensure all the storages exist
			CorrelationModel corrModel = UserToolkit.getParent(
					CorrelationModel.class, this);
			Phase phase = UserToolkit.getParent(Phase.class, this);
			return dStore.newDynamicDataFilterEventStorage(
					new DefaultCorrelationModelTraversal(corrModel),
					new DefaultPhaseTraversal(phase),
					dSet.getName(),
					model.getIdentifier()
			);
		} catch(Throwable e) {
			if(log.isLoggable(Level.SEVERE)) {
				log.log(Level.SEVERE, "Unable to create dynamic calibration filter event storage for data set " + dSet, e);
			}
			return(null);
		}
	}
	
	/**
	 * Returns the filter event storage for the data set which is currently 
	 * being monitored/validated
	 * @return {@link DynamicDataFilterEventStorage} for current data set
	 */
	public DynamicDataFilterEventStorage getDynamicDataFilterEventStorage() {
		return(filterEventStorage);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void monitoringStarted() throws PHMException {
		ManagerException me = new ManagerException(this);
		for(DynamicDataFilter filter:getEnabledFilters()) {
			try {
				filter.monitoringStarted();
			} catch(Throwable t) {
				me.addException(t);
			}
		}
		if(me.isExceptionRaised()) {
			// If any filter fails to start, restart is not called and no event storage is opened.
			throw me;
		}
		
		// call restart
		restart();
		
		// dataSetChanged reopens the storage only while this flag is set.
		validationInProcess = true;
		// Any earlier storage (left open by a stop while suspending) is stopped and closed, and the
		// reference cleared, so initWritingToStore only opens a new storage.
		closeLeftOpen(filterEventStorage, "filter event store", log);
		filterEventStorage = null;
		initWritingToStore();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dataSetChanged() throws PHMException {
		if(validationInProcess) {
			// make sure to close previous data set event storage and create
			// a new filter event storage
			initWritingToStore();
		}
	}
	
	/**
	 * Closes the previous filter event storage and opens a new one for writing the events
	 * of the current data set.
	 */
	private void initWritingToStore() {
		DataSet<?> dSet = null;
		try {
			Project model = UserToolkit.getParent(Project.class, this);
			
			// check if an offline data set is available for validation.
			// If not available, check if there is an online data set being executed
			dSet = model.getOfflineDataSetManager().getCurrDataSet();
			if(dSet == null) {
				dSet = model.getOnlineDataSetManager().getCurrDataSet();
			}
			if(dSet == null) { // nothing to do if no dataset is set
				return;
			}
			
			DataStore dStore = model.getDataStore();
			// While the store is suspending, nothing is closed or opened and the previous storage
			// reference is kept.
			if(!dStore.isSuspending()) {
				if(filterEventStorage != null) {
					try {
						filterEventStorage.close();
					} catch(DStoreException de) {
						if(log.isLoggable(Level.WARNING)) {
							log.warning("Unable to close dynamic calibration filter event data store for previous data set");
							log.warning(UserToolkit.getDetailedErrorMessage(de));
							log.warning(UserToolkit.getDetailedErrorMessage(de,
									UserToolkit.ERROR_DETAILS.STACK_TRACE));
						}
					}
				}
				
				// create a new object and do not open it if the project is not the latest version
				filterEventStorage = model.isLatest() ? 
						newDynamicDataFilterEventStoragePvt(model, dStore, dSet) : null;
				
				// open the data store only if created successfully
				if(filterEventStorage != null) {
					filterEventStorage.startWritingEvents();
				}
			}
		} catch(Exception ex) {
			// Failures here are only logged, so monitoring continues without event storage.
			if(log.isLoggable(Level.SEVERE)) {
				log.log(Level.SEVERE, "Data Set {0}, unable to initialize dynamic calibration filter event store for writing {1}", 
						new Object[] {dSet, UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.CAUSE_TRACE)});
				log.severe(UserToolkit.getDetailedErrorMessage(ex, 
						UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void monitoringStopped() throws PHMException {
		StringBuilder msgs = new StringBuilder();
		
		// stop writing and close the filter event storage
		Project model = UserToolkit.getParent(Project.class, this);
		DataStore dStore = model.getDataStore();
		// This is cleared first so that a data set change during shutdown does not reopen the
		// storage.
		validationInProcess = false;
		if(!dStore.isSuspending()) {
			try {
				if(filterEventStorage != null) {
					try {
						filterEventStorage.stopWritingEvents();
					} finally {
						filterEventStorage.close();
						filterEventStorage = null;
					}
				}
			} catch(Throwable t) {
				msgs.append(UserToolkit.getDetailedErrorMessage(t)).append('\n');
			}
		}
		
		// Every filter is notified even if closing the storage failed. All errors are combined
		// into one exception.
		ManagerException me = new ManagerException(this);
		for(DynamicDataFilter filter:getEnabledFilters()) {
			try {
				filter.monitoringStopped();
			} catch(Throwable t) {
				me.addException(t);
			}
		}
		if(me.isExceptionRaised()) {
			msgs.append(me.getMessage()).append('\n');
		}
		if(msgs.length() > 0) {
			throw new AppException(this, msgs.toString());
		}
	}
	
	/**
	 * Checks if there are any one-pass calibration dynamic filters
	 * @param passDataType which pass data is requested
	 */
	public boolean isOnePassTrainingRequired(Phase.PassDataType passDataType) {
		ArrayList<DynamicDataFilter> dFilters = getEnabledFilters();	// do not include screeners that are 
															// disabled or globally disabled
		for(int i=0; i<dFilters.size(); ++i) {
			DynamicDataFilter dFilter = dFilters.get(i);
			if(dFilter instanceof Calibration) {
				// NOT a multi-pass calibration OR
				// a multi-pass pass but should be re-trained as one-pass
				if(!(dFilter instanceof MultipassCalibration) || 
						((MultipassCalibration) dFilter).getPreferredCalibrationMethod() ==
							MultipassCalibration.CalibrationMethod.ONEPASS) {
					// Only one-pass filters whose inputs need the requested pass data type count.
					// The index i relies on inSigTypes matching the enabled-filter order.
					if(passDataType == Phase.getRequiredPassDataType(inSigTypes[i])) {
						return(true);
					}
				}
			}
		}
		return(false);
	}
	
	/**
	 * Calls {@link #train(DataPoint[], DataPoint[], DataPoint[], ProcessStatus)}
	 * with predPts and resPts set to null.
	 */
	public void train(DataPoint[] obsPts, ProcessStatus pStatus) throws Exception {
		train(obsPts, null, null, pStatus);
	}
	
	/**
	 * Calibrates all enabled one-pass calibration filters (including multi-pass filters that
	 * prefer one-pass calibration) with the given data. Points for which an input signal
	 * value is missing are skipped.
	 * @param obsPts array of observation points
	 * @param predPts array of prediction points (can be null)
	 * @param resPts array of residual points (can be null)
	 * @param pStatus user context for user to get status of the training
	 * @throws Exception
	 */
	public void train(DataPoint[] obsPts, DataPoint[] predPts, DataPoint[] resPts, ProcessStatus pStatus) throws Exception {
		ArrayList<DynamicDataFilter> dFilters = getEnabledFilters();	// do not include screeners that are 
															// disabled or globally disabled
		for(int i=0; i<dFilters.size(); ++i) {
			DynamicDataFilter dFilter = dFilters.get(i);
			if(dFilter instanceof Calibration) {
				if(!(dFilter instanceof MultipassCalibration) || 
						((MultipassCalibration) dFilter).getPreferredCalibrationMethod() == MultipassCalibration.CalibrationMethod.ONEPASS) {
					
					// create the calibration observation point if we know we can
					// process this calibration
					ArrayList<DataPoint> dPts = new ArrayList<DataPoint>();
					if(obsPts != null) {
						for(int k=0; k<obsPts.length; ++k) {
							// predPts[k] and resPts[k] must correspond to obsPts[k]; they are read
							// at the same index.
							DataPoint inPt = new DataPoint(inSigTypes[i].length);	// input signal points
							inPt.setTime(obsPts[k].getTime());
							for(int j=0; j<inSigTypes[i].length; ++j) {
								Object inVal;
								if(inSigTypes[i][j] == ObservedSignal.class) {
									inVal = obsPts[k].getVal(inSigDataSigMaps[i][j]);
									if(inVal == null) {
										inPt = null;
										break;
									}
								}
								else if(inSigTypes[i][j] == PredictedSignal.class) {
									if(predPts == null || ((inVal = predPts[k].getVal(inSigDataSigMaps[i][j])) == null)) {
										inPt = null;
										break;
									}
								}
								else if(inSigTypes[i][j] == ResidualSignal.class) {
									// Residual points whose example-based residuals are all zero
									// in the recorded range are left out of calibration.
									if(resPts == null || ((inVal = resPts[k].getVal(inSigDataSigMaps[i][j])) == null)
											|| isZeroResForExPred(inSigDataSigMaps[i][j], resPts[k])) {
										inPt = null;
										break;
									}
								}
								else { // unknown signal type
									inPt = null;
									break;
								}
								inPt.setVal(inVal, j);
							}
							if(inPt != null) {
								dPts.add(inPt);
							}
						}
					}
					// calibrate is called only when at least one point had all its inputs, so a
					// filter with no usable data stays uncalibrated.
					if(dPts.size() > 0) {
						((Calibration) dFilter).calibrate(dPts.toArray(new DataPoint[0]));
					}
				}
			}
		}
	}
	
	/**
	 * Returns the max number of calibration passes needed by the multi-pass calibration filters.
	 * @param passDataType type of request
	 * @return number of calibration passes. 
	 */
	public int getNumTrainingPasses(Phase.PassDataType passDataType) {
		ArrayList<DynamicDataFilter> dFilters = getEnabledFilters();	// do not include screeners that are 
																// disabled or globally disabled
		int maxNumPasses = 0;
		for(int i=0; i<dFilters.size(); ++i) {
			DynamicDataFilter dFilter = dFilters.get(i);
			if(dFilter instanceof MultipassCalibration) {
				if(((MultipassCalibration) dFilter).getPreferredCalibrationMethod() == 
					MultipassCalibration.CalibrationMethod.MULTIPASS) {
					if(passDataType == Phase.getRequiredPassDataType(inSigTypes[i])) {
						maxNumPasses = Math.max(
								maxNumPasses, 
								((MultipassCalibration) dFilter).getNumCalibrationPasses()
								);
					}
				}
			}
		}
		// This is 0 when no enabled multi-pass filter needs this pass data type.
		return(maxNumPasses);
	}
	
	/**
	 * Start {@link MultipassCalibration}. Note that this is not called for one-pass calibration.
	 * @param passIndex calibration/training pass
	 * @param passDataType type of request
	 * @param pStatus status of calibration
	 * @throws Exception error encountered while performing training task
	 * @see MultipassCalibration#startCalibration(int)
	 */
	public void startTraining(int passIndex, Phase.PassDataType passDataType, 
			ProcessStatus pStatus) throws Exception {
		ArrayList<DynamicDataFilter> dFilters = getEnabledFilters();	// do not include screeners that are 
															// disabled or globally disabled
		for(int i=0; i<dFilters.size(); ++i) {
			DynamicDataFilter dFilter = dFilters.get(i);
			if(dFilter instanceof MultipassCalibration) {
				if(((MultipassCalibration) dFilter).getPreferredCalibrationMethod() == 
					MultipassCalibration.CalibrationMethod.MULTIPASS) {
					if(passDataType == Phase.getRequiredPassDataType(inSigTypes[i])) {
						((MultipassCalibration) dFilter).startCalibration(passIndex); // start cal.
					}
				}
			}
		}
	}
	
	/**
	 * Calls {@link #train(int, DataPoint, DataPoint, DataPoint, ProcessStatus)}
	 * with pred and res set to null.
	 */
	public void train(int passIndex, DataPoint obs, ProcessStatus pStatus) throws Exception {
		train(passIndex, obs, null, null, pStatus);
	}
	
	/**
	 * Passes a single observation to all enabled multi-pass calibration filters.
	 * @param passIndex number of passes already done in current calibration phase
	 * @param obs snapshot of observed points for which this model is to be trained for
	 * @param pred snapshot of predicted points (can be null - ignored)
	 * @param res snapshot of residual points (can be null - ignored)
	 * @param pStatus object to track status (can be null)
	 * @throws Exception error encountered while performing training task
	 */
	public void train(int passIndex, DataPoint obs, DataPoint pred, DataPoint res,
			ProcessStatus pStatus) throws Exception {
		// Unlike startTraining and stopTraining, this does not check passDataType; every
		// multi-pass filter receives the point.
		ArrayList<DynamicDataFilter> dFilters = getEnabledFilters();	// do not include screeners that are 
															// disabled or globally disabled
		if(obs == null) {
			return;
		}
		for(int i=0; i<dFilters.size(); ++i) {
			DynamicDataFilter dFilter = dFilters.get(i);
			if(dFilter instanceof MultipassCalibration) {
				if(((MultipassCalibration) dFilter).getPreferredCalibrationMethod() == 
					MultipassCalibration.CalibrationMethod.MULTIPASS) {
					
					// create the calibration observation point if we know we can
					// process this calibration
					DataPoint inPt = new DataPoint(inSigTypes[i].length);	// input signal points
					inPt.setTime(obs.getTime());
					for(int j=0; j<inSigTypes[i].length; ++j) {
						Object inVal;
						if(inSigTypes[i][j] == ObservedSignal.class) {
							inVal = obs.getVal(inSigDataSigMaps[i][j]);
							if(inVal == null) {
								inPt = null;
								break;
							}
							inPt.setVal(inVal, j);
						}
						else if(inSigTypes[i][j] == PredictedSignal.class) {
							inVal = pred != null ? pred.getVal(inSigDataSigMaps[i][j]) : null;
							if(inVal == null) {
								inPt = null;
								break;
							}
							inPt.setVal(inVal, j);
						}
						else if(inSigTypes[i][j] == ResidualSignal.class) {
							inVal = res != null ? res.getVal(inSigDataSigMaps[i][j]) : null;
							if(inVal == null || isZeroResForExPred(inSigDataSigMaps[i][j], res)) {
								inPt = null;
								break;
							}
							inPt.setVal(inVal, j);
						}
						else { // unknown signal type
							inPt = null;
							break;
						}
					}
					if(inPt != null) {
						((MultipassCalibration) dFilter).calibrate(passIndex, inPt); // add point to the model
					}
				}
			}
		}
	}
	
	/**
	 * Stops a previously started calibration pass of the multi-pass calibration filters. After
	 * the last pass a filter must be calibrated, otherwise an exception is thrown.
	 * @param passIndex number of pass to cease calibration
	 * @param passDataType type of request
	 * @param pStatus status of calibration
	 * @see MultipassCalibration#stopCalibration(int)
	 */
	public void stopTraining(int passIndex, Phase.PassDataType passDataType, ProcessStatus pStatus) throws Exception {
		ArrayList<DynamicDataFilter> dFilters = getEnabledFilters();	// do not include screeners that are 
															// disabled or globally disabled
		for(int i=0; i<dFilters.size(); ++i) {
			DynamicDataFilter dFilter = dFilters.get(i);
			if(dFilter instanceof MultipassCalibration) {
				if(((MultipassCalibration) dFilter).getPreferredCalibrationMethod() == 
					MultipassCalibration.CalibrationMethod.MULTIPASS) {
					if(passDataType == Phase.getRequiredPassDataType(inSigTypes[i])) {
						MultipassCalibration tDFilter = (MultipassCalibration) dFilter;
						tDFilter.stopCalibration(passIndex); // stop calibration
						// Passes are counted from 0. For example, with 3 passes the calibration
						// check runs at passIndex 2.
						if(passIndex == tDFilter.getNumCalibrationPasses()-1) {
							if(!tDFilter.isCalibrated()) { // this is the last phase - check filter is calibrated
								// Only the last pass requires the filter to be calibrated. Earlier
								// passes may leave it uncalibrated.
								throw new FixableException("Unable to calibration dynamic data filter '"+dFilter+"'", this);
							}
							// inform model change
							RunPHM.runphm.projectChanged(dFilter);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns <b>true</b> if all the enabled filters are calibrated
	 * @return <b>true</b> if all enabled filters are calibrated
	 */
	public boolean isCalibrated() {
		// Filters that do not need calibration count as calibrated. An empty enabled set returns
		// true.
		for(DynamicDataFilter dFilter:getEnabledFilters()) {
			if(dFilter instanceof Calibration) {
				if(!((Calibration) dFilter).isCalibrated()) {
					return(false);
				}
			}
		}
		return(true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getReasonNotCalibrated() {
		StringBuilder buff = new StringBuilder();
		// This covers all filters, including disabled ones, unlike isCalibrated.
		for(DynamicDataFilter dFilter:getElements()) {
			if(dFilter instanceof Calibration) {
				if(!((Calibration) dFilter).isCalibrated()) {
					buff.append(dFilter.getName()).append(
							" dynamic data filter not calibrated.\n"
					);
				}
			}
		}
		return(buff.toString());
	}
	
	/**
	 * Filters a data point. The point is filtered if any of the enabled filters flags it; in that
	 * case the points of the last filter window are marked as filtered as well.
	 * @param obs snapshot of observed
	 * @param pred snapshot of predicted points (can be null - ignored)
	 * @param res snapshot of residual points (can be null - ignored)
	 * @return the oldest point of the window once the window is filled, else null
	 * @throws Exception error encountered while filtering
	 */
	public FilterPoint filter(DataPoint obs, DataPoint pred, DataPoint res) throws Exception {
		boolean filtered = false;
		ArrayList<DynamicDataFilterEvent> fEvents = new ArrayList<DynamicDataFilterEvent>();
		if(obs == null) {
			return(null);
		}
		// The minimum is 1, so a flag from a filter with a smaller window still marks the current
		// point.
		int maxFilterWindow = 1;
		ArrayList<DynamicDataFilter> dFilters = getEnabledFilters();
		// The result is reset on every call, so getLastFilteredObs returns null after a call that
		// produced no point.
		lastFilteredObs = null;
		for(int i=0; i<dFilters.size(); ++i) {
			DynamicDataFilter dFilter = dFilters.get(i);
			// inSigTypes[i] and inSigDataSigMaps[i] line up with index i of getEnabledFilters().
			// setInputSignalOrder must run after any change that clears the enabled-filter cache,
			// or the indexes can point at the wrong filter.
			DataPoint inPt = new DataPoint(inSigTypes[i].length);	// input signal points
			inPt.setTime(obs.getTime());
			for(int j=0; j<inSigTypes[i].length; ++j) {
				Object inVal;
				if(inSigTypes[i][j] == ObservedSignal.class) {
					inVal = obs.getVal(inSigDataSigMaps[i][j]);
					if(inVal == null) {
						// If any input value is missing, this filter is skipped for the point. It
						// neither flags the point nor blocks the other filters.
						inPt = null;
						break;
					}
				}
				else if(inSigTypes[i][j] == PredictedSignal.class) {
					if(pred == null || ((inVal = pred.getVal(inSigDataSigMaps[i][j])) == null)) {
						inPt = null;
						break;
					}
				}
				else if(inSigTypes[i][j] == ResidualSignal.class) {
					if(res == null || ((inVal = res.getVal(inSigDataSigMaps[i][j])) == null)) {
						inPt = null;
						break;
					}
				}
				else { // unknown signal type
					inPt = null;
					break;
				}
				inPt.setVal(inVal, j);
			}
			// A single flagging filter marks the whole point. The window used for marking is the
			// largest window among the filters that flagged it.
			if(inPt != null && dFilter.isFiltered(inPt)) {
				filtered = true;
				DynamicDataFilterEvent dEvent = new DynamicDataFilterEvent();
				dEvent.setTime(inPt.getTime());
				dEvent.setSource(dFilter);
				dEvent.setCurrState(new MState(MState.State.ABNORMAL.toString()));
				fEvents.add(dEvent);
				maxFilterWindow = Math.max(dFilter.getWindowSize(), maxFilterWindow);
			}
		}
		// filterObsPts is created by restart(), so restart (through monitoringStarted or
		// calibrationStarted) must run before the first filter() call.
		filterObsPts.addElement(new FilterPoint(obs, filtered));
		
		// write events to the data store
		Project model = UserToolkit.getParent(Project.class, this);
		DataStore dStore = model.getDataStore();
		// storeEvents is called for every point, including points with an empty event list. Events
		// are written only while the store is not suspending and a storage was opened.
		if(!dStore.isSuspending() && filterEventStorage != null) {
			filterEventStorage.storeEvents(fEvents); // store the events
		}
		
		// modify the last x observation points to filtered points
		if(filtered) {
			int numFElts = filterObsPts.getNumElements();
			// When the array holds fewer than maxFilterWindow points, all held points are marked.
			// For example, with a window of 5 and only 3 points held, all 3 points are marked.
			if(numFElts > 0) {
				// This marks the newest maxFilterWindow points, including the one just added. For
				// example, with 6 points held and a window of 3, indexes 3, 4 and 5 are marked.
				for(int fElmtIndx = Math.max(0, numFElts-maxFilterWindow);
						fElmtIndx < numFElts;
						++fElmtIndx) {
					FilterPoint fObs = (FilterPoint) filterObsPts.getElement(fElmtIndx);
					fObs.setFiltered(filtered);
				}
			}
		}
		
		// get the latest filtered point if the window is filled
		if(filterObsPts.getNumElements() == filterObsPts.getNumSlots()) {
			lastFilteredObs = (FilterPoint) filterObsPts.getElement(0);
		}
		
		return(lastFilteredObs);
	}
	
	/**
	 * Returns the filter point returned by the most recent call to filter.
	 * @return filter point returned by the most recent call to filter
	 * @see #filter(DataPoint, DataPoint, DataPoint)
	 */
	public FilterPoint getLastFilteredObs() {
		return(lastFilteredObs);
	}
	
	/**
	 * Call this method to clean up old state of the manager. Restarts all calibrated
	 * enabled filters and resets the window of filter points.
	 */
	public void restart() {
		int maxWindowSize = 1;
		for(DynamicDataFilter dFilter:getEnabledFilters()) {
			// if the filter is not calibrated skip the restart
			if(dFilter instanceof Calibration) {
				if(!((Calibration) dFilter).isCalibrated()) {
					continue;
				}
			}
			dFilter.restart();
			maxWindowSize = Math.max(
					maxWindowSize, dFilter.getWindowSize()
			);
		}
		
		// The window holds at least one slot. Its size is the largest window among the restarted
		// filters.
		filterObsPts = new CircularArray(maxWindowSize);
		lastFilteredObs = null;
	}
	
	/**
	 * Only the training paths call this; filter() does not skip zero residuals. exBasedRes must
	 * already be set by calibrationStarted. Each row is {flag, min, max}: a flag of 0 means the
	 * residual is not from the example based model, and the range is checked from min up to max,
	 * with max excluded.
	 */
	private boolean isZeroResForExPred(int resIndx, DataPoint resPt) {
		// for residuals of the example based model, check whether all residuals
		// in the recorded index range are zero
		if(exBasedRes[resIndx][0] == 0) { // not computed for the example based model - not zero
			return(false);
		}
		int min = exBasedRes[resIndx][1];
		int max = exBasedRes[resIndx][2];
		if(min == -1 || max == -1) {	// no range to check
			return(false);
		}
		
		// With min equal to max the loop never runs and the method returns true, so an empty range
		// counts as all zero. For example, min 4 and max 7 checks residual indexes 4, 5 and 6.
		for(int i=min; i<max; ++i) {
			if(((Number) resPt.getVal(i)).doubleValue() != 0) { // non-zero residual
				return(false);
			}
		}
		return(true);	// empty or all zero residuals
	}
	
	/**
	 * Call this method to notify the manager that the training phase has started.
	 * @throws CalibrationException
	 */
	@Override
	public void calibrationStarted() throws CalibrationException {
		ManagerException me = new ManagerException(this);
		for(DynamicDataFilter filter:getEnabledFilters()) {
			try {
				filter.calibrationStarted();
			} catch(Throwable t) {
				me.addException(t);
			}
		}
		if(me.isExceptionRaised()) {
			throw new CalibrationException(this, me);
		}
		
		// call restart to make sure we do not have any bogus points
		// in the circular array
		restart();
		
		// get the exBasedRes array for use later
		exBasedRes = ((Phase) getParent()).getPredModelManager().getExampleBasedModelResidualsArray();
	}
	
	/**
	 * Returns the FilterPoints currently held in the filter window which have not been
	 * returned by filter yet. Note: this list can include both filtered and non-filtered points.
	 * @return ArrayList of FilterPoints, possibly EMPTY
	 */
	public List<FilterPoint> getUnprocessedFilterWindow() {
		ArrayList<FilterPoint> pts = new ArrayList<FilterPoint>();
		if(filterObsPts != null) {
			// When the array is full, element 0 has already been returned by filter(), so the loop
			// starts at 1. Before that, nothing has been returned and every held point is listed.
			for(int i=filterObsPts.getNumElements() == filterObsPts.getNumSlots() ? 1 : 0;
				i<filterObsPts.getNumElements();
				++i) {
				pts.add((FilterPoint) filterObsPts.getElement(i));
			}
		}
		return(pts);
	}
	
	/** 
	 * Factory method to create a new instance of a dynamic data filter
	 * @param typeName type name of the desired filter delivered by 
	 * {@link #getTypeNames()}
	 * @return new instance of the filter
	 * @throws ClassNotFoundException if definition of class is not found
	 * @throws InstantiationException if unable to instantiate
	 * @throws IllegalAccessException if unable to access object
	 * @throws LicensingException if the type is not allowed by the license
	 */
	public static DynamicDataFilter newInstance(String typeName) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, LicensingException {
		// Under a trial license, the type must pass the plugin check before it is loaded.
		if(LicenseManager.getLicenseManager().getLicense().isTrialware()) {
			LicenseUtil.validatePluginForTrialware(typeName, Pluggable.getInbuiltTypes(Pluggable.PLUGINS.DYNAMICFILTER), true);
		}
		// Type names are upper-cased before the class lookup, so lookup ignores case.
		Class<?> clas = UserToolkit.getClass("plugin.dynfilter", typeName.toUpperCase());
		return (DynamicDataFilter) clas.newInstance();
	}
	
	/**
	 * Returns a list of filter type names. 
	 * @return list of filter type names else empty list. None of the
	 * elements in the list are null. The filter corresponding to each element 
	 * in this list can be instantiated using {@link #newInstance(String)}
	 */
	public static ArrayList<String> getTypeNames() {
		ArrayList<String> typeNames = UserToolkit.toUpper(UserToolkit.getDirNames(DynamicDataFilter.DIRECTORY));	// loaded dynamically
		ArrayList<String> inBuiltTypeNames = Pluggable.getInbuiltTypes(Pluggable.PLUGINS.DYNAMICFILTER);
		// Under a trial license only built-in types are offered. Otherwise directory types are
		// added without duplicates.
		if(!LicenseManager.getLicenseManager().getLicense().isTrialware()) {
			for(String name:typeNames) {
				if(!inBuiltTypeNames.contains(name)) {
					inBuiltTypeNames.add(name);
				}
			}
		}
		for(Iterator<String> iter = inBuiltTypeNames.iterator();
			iter.hasNext();) {
			String typeName = iter.next();
			try {
				DynamicDataFilter dataScreener = newInstance(typeName);
				if(dataScreener == null) {
					throw new Exception();
				}
			} catch(Throwable t) {
				// Any type that cannot be instantiated is dropped, so every returned name works
				// with newInstance.
				iter.remove();
			}
		}

		return(inBuiltTypeNames);
	}

}
