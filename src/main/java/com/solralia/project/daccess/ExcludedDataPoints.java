package com.solralia.project.daccess;

import com.solralia.core.EncodingFormatter;
import com.solralia.core.ObservedTag;
import com.solralia.core.Treeable;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.project.model.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * Holds the excluded data time windows of a data set.
 *
 */
public class ExcludedDataPoints implements Treeable {

	private static final Logger log = Logger.getLogger(ExcludedDataPoints.class.getName());

	// Time windows for excluded data
	private ArrayList<ExcludedDataWindow> windows = new ArrayList<ExcludedDataWindow>();

	// Helpers
	private OfflineDataSet dSet = null;
	private transient ExcludedDataWindow win = null;
	private transient int[] eSigDSigMap;

	public ExcludedDataPoints() {}

	public ExcludedDataPoints(OfflineDataSet dSetIn) {
		this.dSet = dSetIn;
	}


	public void setWindows(ArrayList<ExcludedDataWindow> w) { windows = w; eSigDSigMap = null; }
	public ArrayList<ExcludedDataWindow> getWindows() { return windows; }
	public OfflineDataSet getDSet() { return dSet; }
	public void setDSet(OfflineDataSet dSetIn) { dSet = dSetIn; }
	
	public String toString() { return "Excluded Data Points" ; }

	
	/**
	 * Insert a new window into the collection of window.
	 *
	 * @param w The excluded window to be inserted
	 */
	public synchronized void insertWindow(ExcludedDataWindow w) {

		// Windows stay sorted by compareTo (start time, then stop time), which isExcludedDataPoint
		// needs for its binary search. An equal window is inserted before the existing one.
		int indx = Collections.binarySearch(windows, w);

		if (indx < 0) {
			windows.ensureCapacity(-indx);
			windows.add( (-indx-1), w ) ;
		} else {
			windows.add(indx, w);
		}

		// eSigDSigMap is parallel to windows, so any change to the list shifts indices and forces
		// a rebuild.
		eSigDSigMap = null;
	}

	/**
	 * Delete a specific excluded window.
	 *
	 * @param w The excluded window to be deleted
	 */
	public synchronized void deleteWindow(ExcludedDataWindow w) {
		windows.remove(w);
		eSigDSigMap = null;
	}


	/**
	 * Delete all windows bound to a specific signal.
	 *
	 * @param tag The tag of the excluded data windows to be removed
	 */
	public synchronized void deleteWindows(ObservedTag tag) {
		for (Iterator<ExcludedDataWindow> winIter = windows.iterator() ; winIter.hasNext() ; ) {
			ExcludedDataWindow exWin = winIter.next();
			// Tags are compared by identity.
			if (exWin.tag == tag) {
				winIter.remove();
				eSigDSigMap = null;
			}
		}
	}


	/**
	 * Delete all excluded data windows.
	 *
	 */
	public synchronized void deleteAllWindows() {
		windows.clear();
		eSigDSigMap = null;
	}


	/**
	 * Are there any windows defined for the passed tag?
	 *
	 * @param tag The desired tag
	 * @return Is a window defined for the tag
	 */
	public boolean hasWindow(ObservedTag tag) {
		for (ExcludedDataWindow exWin : windows) {
			if (exWin.tag == tag)
				return true;
		}

		return false;
	}
	
	
	/**
	 * Get the list of tags with defined excluded windows
	 * 
	 * @return List of tags with defined windows
	 */
	public ArrayList<ObservedTag> getExcludedTags() {
		ArrayList<ObservedTag> tags = new ArrayList<ObservedTag>();
		
		for (ExcludedDataWindow exWin : windows) {
			if (!tags.contains(exWin.tag))
				tags.add(exWin.tag);
		}
		
		return tags;
	}

	/**
	 * Check to see if a particular data point should be excluded from the PHM analysis
	 *
	 * @param pt The data point in question
	 * @return Whether or not the data point should be excluded.
	 */
	public boolean isExcludedDataPoint(DataPoint pt) {

		// The map is built lazily on first use after a change to the windows.
		if (eSigDSigMap == null)
			initMap();

		if (win == null)
			win = new ExcludedDataWindow();

		// A null point is never excluded.
		if (pt == null)
			return false;

		// A probe with start = stop = point time finds the position of the point in the sorted
		// windows.
		win.startTime = pt.getTime();
		win.stopTime  = pt.getTime();

		int indx = Collections.binarySearch(windows, win);

		// Windows below indx are ordered at or before the probe. On an exact match indx is raised
		// so the matched window is checked too.
		if (indx < 0)
			indx = -indx-1;
		else
			indx++;

		// Windows starting at the point time with a later stop time sort after the probe.
		while (indx < windows.size() && windows.get(indx).startTime <= win.startTime)
			indx++;

		ExcludedDataWindow win2 = null;
		// The scan runs backward and stops at the first window that holds the point.
		for (int i = indx-1; i >= 0 ; i--) {
			// Windows whose tag is not in the observed tag order are skipped. Otherwise the index
			// selects the value from the point.
			if (eSigDSigMap[i] != -1) {
				win2 = windows.get(i);

				// Ensure on the time line
				if (win2.stopTime >= win.startTime
						&& win2.dataInWindow(pt.getTime(),
						((Number )pt.getVal(eSigDSigMap[i])).doubleValue())) {
					return true;
				}
			}
		}

		return false;
	}

	
	/**
	 * Implements Treeable interface.
	 *
	 * @return A tree branch (MutableTreeNode) describing excluded
	 *         data windows
	 */
	public MutableTreeNode getMutableTreeNode() {

		// There is no node at all when the set has no windows.
		if (windows.isEmpty())
			return null;

		EncodingFormatter tFormatter = null;
		EncodingFormatter vFormatter = null;
		
		// Time formatter from the project settings, plain numbers as fallback
		try {
			// If the project time format cannot be resolved, the plain NUMBER formatter is used.
			// If that fails too, raw numbers are shown.
			Project model = UserToolkit.getParent(Project.class, dSet);
			tFormatter = EncodingFormatter.newInstance(model.getProjectSettings().getGMTDateFormatName());
		} catch (Throwable t) {
			try {
				tFormatter = EncodingFormatter.newInstance("NUMBER");
			} catch (Exception e) {
				log.fine("NUMBER formatter not found!!");
			}
		}

		try {
			vFormatter = EncodingFormatter.newInstance("NUMBER");
		} catch (Exception e) {
			log.fine("NUMBER formatter not found!!");
		}		
		
		
		DefaultMutableTreeNode tNode = new DefaultMutableTreeNode(this);
		int cnt = 0;
		for (ExcludedDataWindow exWin : windows) {
			
			// Names are renumbered on each build by sorted position, so they follow the current
			// order.
			exWin.setName("Excluded Data Window " + ++cnt);
			exWin.setParent(this);
			DefaultMutableTreeNode wNode = new DefaultMutableTreeNode(exWin);
			
			wNode.add(new DefaultMutableTreeNode("Tag - " + exWin.tag));
			wNode.add(new DefaultMutableTreeNode("Time Window - [" + 
					(tFormatter != null ? tFormatter.format(exWin.startTime) : exWin.startTime + "") + ", " +
					(tFormatter != null ? tFormatter.format(exWin.stopTime) : exWin.stopTime + "") + "]"));
			wNode.add(new DefaultMutableTreeNode("Excluded Values - [" + 
					(vFormatter != null ? vFormatter.format(exWin.minVal) : exWin.minVal + "") + ", " +
					(vFormatter != null ? vFormatter.format(exWin.maxVal) : exWin.maxVal + "") + "]"));
			
			tNode.add(wNode);
		}

		return tNode;
	}

	
	/**
	 * Initialize the mapping from each excluded window to the index
	 * of its tag in the data set's observed tag order
	 */
	private void initMap() {

		if (dSet == null)
			return;

		ArrayList<ObservedTag> tags = dSet.getObsTagOrder();

		// An entry is -1 when the tag of a window is absent from the data set's tag order.
		this.eSigDSigMap = new int[windows.size()];
		Arrays.fill(eSigDSigMap, -1);

		for (int i = 0; i < windows.size(); i++) {
			this.eSigDSigMap[i] = tags.indexOf(windows.get(i).tag);
		}
	}
}
