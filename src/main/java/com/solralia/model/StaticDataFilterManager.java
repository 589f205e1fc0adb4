package com.solralia.model;

import com.solralia.core.BoundParamStaticDataFilter;
import com.solralia.core.CalibrationException;
import com.solralia.core.CircularArray;
import com.solralia.core.DataFilter;
import com.solralia.core.HybridParamStaticDataFilter;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PHMException;
import com.solralia.core.Pluggable;
import com.solralia.core.Signal;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.UnboundParamStaticDataFilter;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseUtil;
import com.solralia.licensing.LicensingException;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.ObservedSignalManager;
import com.solralia.project.model.Project;
import com.solralia.project.model.ProjectSettings;
import com.solralia.utils.FilterPoint;
import com.solralia.utils.NamableComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class StaticDataFilterManager extends DataFilterManager<StaticDataFilter>
		implements ProjectAccessingListener {

	private transient FilterPoint lastFilteredObs = null;
	private transient CircularArray filterObsPts;

	/**
	 * For each enabled filter (in the order of {@link #getEnabledFilters()}),
	 * maps its input signals to their indices in the observation.
	 */
	private transient int[][] inSigObsSigMaps;
	private transient ArrayList<StaticDataFilter> enabledFilters;

	private transient DefaultMutableTreeNode currTNode;

	public StaticDataFilterManager() {
		super();
	}

	public StaticDataFilterManager(Object parentIn) {
		super(parentIn);
	}

	@Override
	public String toString() {
		return "Static Calibration Filters";
	}

	@Override
	public ArrayList<StaticDataFilter> getElements() {
		return super.getElements();
	}

	@Override
	public ArrayList<StaticDataFilter> getEnabledFilters() {
		// Cached until the next projectChanged call. A filter counts only if both its own flag and
		// the project-wide setting for its class are on.
		if (enabledFilters == null) {
			Project model = UserToolkit.getParent(Project.class,
					this);
			enabledFilters = new ArrayList<StaticDataFilter>();
			for (StaticDataFilter dFilter : getElements()) {
				if (dFilter.isEnabled()
						&& model.getProjectSettings().isStaticDataFilterEnabled(
								dFilter.getClass())) {
					enabledFilters.add(dFilter);
				}
			}
		}
		return enabledFilters;
	}

	@Override
	public MutableTreeNode getMutableTreeNode() {
		// The same tree node is reused and refilled, enabled filters first, then disabled ones,
		// each group sorted by name.
		if (currTNode == null) {
			currTNode = new DefaultMutableTreeNode(this);
		} else {
			currTNode.removeAllChildren();
		}
		Project model = UserToolkit.getParent(Project.class, this);
		ArrayList<StaticDataFilter> enFilters = new ArrayList<StaticDataFilter>();
		ArrayList<StaticDataFilter> disabledFilters = new ArrayList<StaticDataFilter>();
		NamableComparator comp = new NamableComparator();
		for (StaticDataFilter e : getElementVector()) {
			boolean globalEnable = model.getProjectSettings()
					.isStaticDataFilterEnabled(e.getClass());
			if (e.isEnabled() && globalEnable) {
				enFilters.add(e);
			} else {
				disabledFilters.add(e);
			}
		}
		Collections.sort(enFilters, comp);
		Collections.sort(disabledFilters, comp);
		for (StaticDataFilter filter : enFilters) {
			currTNode.add(new DefaultMutableTreeNode(filter));
		}
		for (StaticDataFilter filter : disabledFilters) {
			currTNode.add(new DefaultMutableTreeNode(filter));
		}
		return currTNode;
	}

	@Override
	public void projectOpened(Project model) throws Exception {
	}

	@Override
	public void projectClosed(Project model) throws Exception {
	}

	/**
	 * If {@code source} is an instance of {@link ObservedSignal} or an instance
	 * of {@link ObservedSignalManager} of the same correlation model, then
	 * drops from the filters those input signals that no longer exist in the
	 * {@link ObservedSignalManager}.
	 */
	@Override
	public void projectChanged(Object source) throws Exception {
		ObservedSignalManager obsSigMngr = null;
		// The cache is cleared on every event, even ones ignored below, since a settings or signal
		// change may alter which filters are enabled.
		enabledFilters = null; // invalidate
		if (source instanceof ObservedSignalManager
				|| source instanceof ObservedSignal) {
			CorrelationModel sourceCorrModel = UserToolkit
					.getParent(CorrelationModel.class, source);
			CorrelationModel corrModel = UserToolkit
					.getParent(CorrelationModel.class, this);
			if (sourceCorrModel == null || sourceCorrModel != corrModel) {
				return;
			}
			obsSigMngr = UserToolkit.getParent(
					ObservedSignalManager.class, source);
			if (obsSigMngr == null) {
				return;
			}
		} else if (source instanceof ProjectSettings) {
			Project sourceModel = UserToolkit.getParent(
					Project.class, source);
			Project model = UserToolkit
					.getParent(Project.class, this);
			if (sourceModel == null || sourceModel != model) {
				return;
			}
		} else {
			return;
		}
		if (obsSigMngr != null) {
			for (DataFilter dFilter : getElements()) {
				boolean elmtChanged = false;
				if (dFilter instanceof UnboundParamStaticDataFilter) {
					UnboundParamStaticDataFilter unboundDFilter = (UnboundParamStaticDataFilter) dFilter;
					boolean inSigChanged = false;
					ArrayList<Signal> oldInSigs = unboundDFilter
							.getInputSignals();
					ArrayList<Signal> newInSigs = new ArrayList<Signal>(
							oldInSigs);
					for (int i = 0; i < oldInSigs.size(); i++) {
						if (!obsSigMngr.contains((ObservedSignal) oldInSigs
								.get(i))) { // non-existing signal
							// Removal goes by value from the copy, while the loop indexes the
							// untouched original list, so indices stay valid as entries are
							// dropped.
							newInSigs.remove(oldInSigs.get(i));
							inSigChanged = true;
						}
					}
					if (inSigChanged) {
						unboundDFilter.setInputSignals(newInSigs);
						elmtChanged = true;
					}
				} else if (dFilter instanceof BoundParamStaticDataFilter) {
					BoundParamStaticDataFilter boundDFilter = (BoundParamStaticDataFilter) dFilter;
					boolean inSigChanged = false;
					ArrayList<Signal> oldInSigs = boundDFilter
							.getInputSignals();
					ArrayList<Signal> newInSigs = new ArrayList<Signal>(
							oldInSigs);
					for (int i = 0; i < oldInSigs.size(); i++) {
						if (!obsSigMngr.contains((ObservedSignal) oldInSigs
								.get(i))) { // non-existing signal
							// A bound filter keeps its signal positions. A missing signal becomes
							// null in place, never shifting the rest, so later signals keep their
							// parameter slot.
							newInSigs.set(i, null); // removing an input signal
													// of a bound param
													// filter is like removing
													// a reference to the
													// signal
							inSigChanged = true;
						}
					}
					if (inSigChanged) {
						// A bound filter whose single input disappears is removed outright rather
						// than left with a null input.
						if (oldInSigs.size() != 1) {
							boundDFilter.setInputSignals(newInSigs);
						} else { // remove the filter since its only input
									// signal is no longer referenced
							removeElement((StaticDataFilter) dFilter);
						}
						elmtChanged = true;
					}
				} else if (dFilter instanceof HybridParamStaticDataFilter) {
					HybridParamStaticDataFilter hybridDFilter = (HybridParamStaticDataFilter) dFilter;
					// unbound signals
					boolean inSigChanged = false;
					ArrayList<Signal> oldInSigs = hybridDFilter
							.getUnboundInputSignals();
					ArrayList<Signal> newInSigs = new ArrayList<Signal>(
							oldInSigs);
					for (int i = 0; i < oldInSigs.size(); i++) {
						if (!obsSigMngr.contains((ObservedSignal) oldInSigs
								.get(i))) { // non-existing signal
							newInSigs.remove(oldInSigs.get(i));
							inSigChanged = true;
						}
					}
					if (inSigChanged) {
						hybridDFilter.setUnboundInputSignals(newInSigs);
						elmtChanged = true;
					}
					// bound signals
					inSigChanged = false;
					oldInSigs = hybridDFilter.getBoundInputSignals();
					newInSigs = new ArrayList<Signal>(oldInSigs);
					for (int i = 0; i < oldInSigs.size(); i++) {
						if (!obsSigMngr.contains((ObservedSignal) oldInSigs
								.get(i))) { // non-existing signal
							newInSigs.set(i, null); // removing an input signal
													// of a bound param
													// filter is like removing
													// a reference to the
													// signal
							inSigChanged = true;
						}
					}
					if (inSigChanged) {
						hybridDFilter.setBoundInputSignals(newInSigs);
						elmtChanged = true;
					}
				}
				if (elmtChanged) {
					// notify at the filter level if it still exists,
					// otherwise at the manager level
					if (contains((StaticDataFilter) dFilter)) {
						RunPHM.runphm.projectChanged(dFilter);
					} else {
						RunPHM.runphm.projectChanged(this);
					}
				}
			}
		}
	}

	/**
	 * For each enabled filter, records the index within {@code obsSigOrderIn}
	 * of each of its input signals, so that observations conforming to this
	 * order can be filtered.
	 */
	public void setInputSignalOrder(ArrayList<ObservedSignal> obsSigOrderIn) {
		ArrayList<StaticDataFilter> dFilters = getEnabledFilters();
		this.inSigObsSigMaps = new int[dFilters.size()][];
		for (int i = 0; i < dFilters.size(); i++) {
			StaticDataFilter dFilter = dFilters.get(i);
			ArrayList<Signal> inSigs = dFilter.getInputSignals();
			int[] maps = new int[inSigs != null ? inSigs.size() : 0];
			for (int j = 0; j < maps.length; j++) {
				// maps[j] remains as -1 if the registered input signal of the
				// filter cannot be found in the provided input signal list
				maps[j] = -1;
				for (int k = 0; k < obsSigOrderIn.size(); k++) {
					// Signals are matched by identity, not equality. An input absent from the
					// order keeps -1, and a filter without inputs gets an empty row.
					if (inSigs.get(j) == obsSigOrderIn.get(k)) {
						maps[j] = k;
						break;
					}
				}
			}
			this.inSigObsSigMaps[i] = maps;
		}
	}

	@Override
	public void calibrationStarted() throws CalibrationException {
		super.calibrationStarted();
		restart();
	}

	@Override
	public void monitoringStarted() throws PHMException {
		super.monitoringStarted();
		restart();
	}

	/**
	 * Filters the provided {@code obs} which is expected to conform to the
	 * input signal order provided by <i>this</i>' latest invocation of
	 * {@link #setInputSignalOrder(ArrayList)}.
	 * 
	 * @return The oldest observation of the filter window once the
	 *         {@link #filterObsPts} array is full; {@literal null} while it
	 *         isn't full yet.
	 */
	public FilterPoint filter(DataPoint obs) throws Exception {
		boolean filtered = false;
		lastFilteredObs = null;
		int maxFilterWindow = 1;
		ArrayList<StaticDataFilter> dFilters = getEnabledFilters();
		for (int i = 0; i < dFilters.size(); i++) {
			StaticDataFilter dFilter = dFilters.get(i);
			// Row i of inSigObsSigMaps matches the i-th enabled filter, so setInputSignalOrder
			// must run after the enabled filter list last changed. Otherwise rows and filters
			// drift out of step.
			DataPoint inPt = new DataPoint(this.inSigObsSigMaps[i].length); // consider
																			// only
																			// input
																			// signals
			inPt.setTime(obs.getTime());
			for (int j = 0; j < this.inSigObsSigMaps[i].length; j++) {
				Object inVal;
				// A missing input value skips this filter for this point only, and the point is
				// not marked by it.
				if ((inVal = obs.getVal(this.inSigObsSigMaps[i][j])) == null) {
					inPt = null;
					break; // every input signal for the filter should be present
							// with the provided observation
				}
				inPt.setVal(inVal, j);
			}
			if (inPt != null && dFilter.isFiltered(inPt)) {
				filtered = true;
				maxFilterWindow = Math.max(dFilter.getWindowSize(),
						maxFilterWindow);
			}
		}
		// filterObsPts exists only after restart, so calibration or monitoring must have started
		// before the first call.
		this.filterObsPts.addElement(new FilterPoint(obs, filtered));
		if (filtered) {
			int numFElts = this.filterObsPts.getNumElements();
			// When any filter flags the point, the newest maxFilterWindow points, the current one
			// included, are marked filtered too. With windows 3 and 5 both flagging, the last 5
			// points are marked; with only 4 points buffered, all 4 are marked.
			if (numFElts > 0) {
				for (int fElmtIndx = Math.max(0, numFElts - maxFilterWindow); fElmtIndx < numFElts; fElmtIndx++) {
					FilterPoint fObs = (FilterPoint) this.filterObsPts
							.getElement(fElmtIndx);
					fObs.setFiltered(filtered);
				}
			}
		}
		// Only a full buffer yields a result, its oldest point, which has then seen a whole window
		// of later observations. With 5 slots the first four calls return null.
		if (this.filterObsPts.getNumElements() == this.filterObsPts
				.getNumSlots()) {
			this.lastFilteredObs = (FilterPoint) this.filterObsPts
					.getElement(0);
		}
		return this.lastFilteredObs;
	}

	public FilterPoint getLastFilteredObs() {
		return lastFilteredObs;
	}

	public void restart() {
		int maxWindowSize = 1;
		for (StaticDataFilter dFilter : getEnabledFilters()) {
			dFilter.restart();
			maxWindowSize = Math.max(maxWindowSize, dFilter.getWindowSize());
		}
		// The buffer holds the largest window among enabled filters and never fewer than one slot.
		// Recreating it drops every point buffered before the restart.
		this.filterObsPts = new CircularArray(maxWindowSize);
		this.lastFilteredObs = null;
	}

	public List<FilterPoint> getUnprocessedFilterWindow() {
		ArrayList<FilterPoint> pts = new ArrayList<FilterPoint>();
		if (this.filterObsPts != null) {
			// When the buffer is full, filter has already returned slot 0, so only the later
			// points are still pending.
			int start = this.filterObsPts.getNumElements() == this.filterObsPts
					.getNumSlots() ? 1 : 0; // if the circular array is full the
											// first slot was already processed,
											// otherwise we take elements
											// starting from the first index
			for (int i = start; i < this.filterObsPts.getNumElements(); i++) {
				pts.add((FilterPoint) this.filterObsPts.getElement(i));
			}
		}
		return pts;
	}

	/**
	 * Dynamic type instantiation is achieved through the plug-in mechanism.
	 * 
	 * @param typeName
	 *            The type name of the {@link StaticDataFilter} concrete
	 *            implementation
	 * @return Returns the instance of the specified {@code typeName} using the
	 *         default no-arg constructor.
	 * @throws ClassNotFoundException
	 *             If no plug-in with the specified {@code typeName} can be
	 *             found.
	 * @throws InstantiationException
	 *             If basic object instantiation fails.
	 * @throws IllegalAccessException
	 *             If unable to invoke the class' no-arg constructor.
	 * @throws LicensingException
	 *             if {@link LicenseManager#getLicense()} represents a trial
	 *             copy of the application and the {@link StaticDataFilter}
	 *             specified via {@code typeName} isn't permitted for it
	 */
	public static StaticDataFilter newInstance(String typeName)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, LicensingException {
		// The trial check runs before any class lookup, so a refused type is never loaded.
		if (LicenseManager.getLicenseManager().getLicense().isTrialware()) {
			LicenseUtil.validatePluginForTrialware(typeName, Pluggable
					.getInbuiltTypes(Pluggable.PLUGINS.STATICFILTER), true);
		}
		// Plug-in classes are looked up by the upper-cased type name.
		Class<?> clas = UserToolkit.getClass("plugin.statfilter", typeName
				.toUpperCase());
		return (StaticDataFilter) clas.newInstance();
	}

	public static ArrayList<String> getTypeNames() {
		ArrayList<String> typeNames = UserToolkit.toUpper(UserToolkit
				.getDirNames(StaticDataFilter.DIRECTORY));
		ArrayList<String> inBuiltTypeNames = Pluggable
				.getInbuiltTypes(Pluggable.PLUGINS.STATICFILTER);
		// Trial licences offer only inbuilt types, while full licences add the upper-cased plug-in
		// directory names, skipping duplicates.
		if (!LicenseManager.getLicenseManager().getLicense().isTrialware()) {
			for (String name : typeNames) {
				if (!inBuiltTypeNames.contains(name)) { // avoid duplicates
					inBuiltTypeNames.add(name);
				}
			}
		}
		// drop the type names that cannot be instantiated
		Iterator<String> iter = inBuiltTypeNames.iterator();
		while (iter.hasNext()) {
			String typeName = iter.next();
			try {
				StaticDataFilter dataFilter = StaticDataFilterManager
						.newInstance(typeName);
				if (dataFilter == null) {
					throw new Exception();
				}
			} catch (Throwable t) {
				iter.remove();
			}
		}
		return inBuiltTypeNames;
	}
}
