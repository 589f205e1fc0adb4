/*
 * Holds the project's observed tags, builds their Swing tree, resolves names and aliases to tags,
 * and drops tags that are no longer bound to a data stream. getMutableTreeNode reuses one root and
 * gives each tag node the five fixed summary children from SUMMARY_NODES. projectChanged runs when
 * a DataSetManager or DataSet of the same project changes. It scans the stream bindings of both
 * the offline and the online data sets, removes each tag with no binding, and rebroadcasts through
 * RunPHM if any tag was removed. getEquivalentTag tries an exact name first and then each tag's
 * aliases.
 */
package com.solralia.project.model;

import com.solralia.core.ObservedTag;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataReader;
import com.solralia.model.DataSetManager;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.RunPHM;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.StreamBinding;
import com.solralia.project.utils.Manager;
import com.solralia.utils.NamableComparator;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class ObservedTagManager extends Manager<ObservedTag> implements
		ProjectAccessingListener {

	// cached tree node, reused and refilled on each call
	private transient DefaultMutableTreeNode currTNode;

	public ObservedTagManager() {
		super();
	}

	public ObservedTagManager(Object parentIn) {
		super(parentIn);
	}

	/**
	 * Labels for the summary children under each tag; toString returns text, so the tree shows the
	 * readable label.
	 */
	public enum SUMMARY_NODES {
		STATIC_FILTERS("Static Filters"), DYNAMIC_FILTERS("Dynamic Filters"), PREDICTIVE_MODELS(
				"Predictive Models"), FAULT_DETECTORS("Fault Detectors"), DEGRADATION_SIGNALS(
				"Degradation Signals");

		public final String text;

		private SUMMARY_NODES(String str) {
			text = str;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	@Override
	public String toString() {
		return "Observed Tags";
	}

	/**
	 * Reuses one root node. Each tag, in name order, is its own node (with its aliases) and gets the
	 * five summary children in enum order.
	 */
	@Override
	public MutableTreeNode getMutableTreeNode() {
		if (currTNode == null) {
			currTNode = new DefaultMutableTreeNode(this);
		} else {
			currTNode.removeAllChildren();
		}

		ArrayList<ObservedTag> tags = getElements();
		Collections.sort(tags, new NamableComparator());

		DefaultMutableTreeNode node = null;
		for (ObservedTag tag : tags) {
			// The summary children are appended after whatever children the tag's own node already
			// holds.
			node = (DefaultMutableTreeNode) tag.getMutableTreeNode();
			node.add(new DefaultMutableTreeNode(
					SUMMARY_NODES.STATIC_FILTERS));
			node.add(new DefaultMutableTreeNode(
					SUMMARY_NODES.DYNAMIC_FILTERS));
			node.add(new DefaultMutableTreeNode(
					SUMMARY_NODES.PREDICTIVE_MODELS));
			node.add(new DefaultMutableTreeNode(
					SUMMARY_NODES.FAULT_DETECTORS));
			node.add(new DefaultMutableTreeNode(
					SUMMARY_NODES.DEGRADATION_SIGNALS));

			currTNode.add(node);
		}
		return currTNode;
	}

	@Override
	public void projectOpened(Project project) throws Exception {
	}

	@Override
	public void projectClosed(Project project) throws Exception {
	}

	/**
	 * when a data set or data set manager changes, removes tags that are
	 * no longer bound to any stream of the offline or online data sets
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void projectChanged(Object source) throws Exception {
		Project sourceProject;
		Project project;
		DataSetManager<?> dSetMngr = null;

		if (source instanceof DataSetManager || source instanceof DataSet) {

			sourceProject = UserToolkit.getParent(Project.class,
					source);
			project = UserToolkit.getParent(Project.class, this);

			if (sourceProject == null || sourceProject != project)
				return;

			// The manager found here is only checked for null; the scan below covers every offline
			// and online data set, not only this manager's.
			dSetMngr = (DataSetManager<?>) UserToolkit.getParent(
					DataSetManager.class, source);
			if (dSetMngr == null)
				return;

			boolean mngrChanged = false;

			// Offline and online sets are merged into one list, so a binding in either set keeps
			// the tag.
			ArrayList<DataSet<? extends DataReader>> dSets = new ArrayList<DataSet<? extends DataReader>>();
			dSets.addAll(project.getOfflineDataSetManager().getElements());
			dSets.addAll(project.getOnlineDataSetManager().getElements());

			ArrayList<ArrayList<StreamBinding>> streamBindings;
			ArrayList<StreamBinding> readerStreamBindings;

			for (ObservedTag obsTag : getElements()) {
				boolean found = false;
				for (DataSet<? extends DataReader> dSet : dSets) {
					streamBindings = dSet.getStreamBindings();
					// The label lets a match leave both binding loops at once, and the found check
					// after them stops the data-set loop. Tags match by reference, not by name.
					BINDINGS: for (ArrayList<StreamBinding> elem : streamBindings) {
						readerStreamBindings = elem;
						for (StreamBinding sb : readerStreamBindings) {
							if (obsTag == sb.getObservedTag()) {
								found = true;
								break BINDINGS;
							}
						}
					}
					if (found)
						break;
				}
				// A tag with no binding in any data set is removed, and this includes every tag
				// when the project has no data sets.
				if (!found) {
					removeElement(obsTag);
					mngrChanged = true;
				}
			}

			if (mngrChanged) {
				RunPHM.runphm.projectChanged(this);
			}
		}
	}

	/**
	 * Exact names win over aliases. Among alias matches, the first tag in getElements order is
	 * returned. Example: a tag named T with alias X is found by both "T" and "X", while an unknown
	 * name returns null.
	 */
	public ObservedTag getEquivalentTag(String tname) {
		ObservedTag etag = getElement(tname);
		if (etag != null) {
			return etag; // exact name match
		}
		for (ObservedTag tag : getElements()) {
			if (tag.getAliasManager().getElement(tname) != null)
				return tag;
		}
		return null;
	}
}
