package com.solralia.project.daccess;

import com.solralia.core.FixableException;
import com.solralia.core.Namable;
import com.solralia.core.ObservedTag;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataReader;
import com.solralia.core.daccess.DataStream;
import com.solralia.project.utils.Manager;
import com.solralia.utils.NamableComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

//!! WARNING !!!!!!!!!!!!!!!!!!!!!!!!!!!!!
// DO NOT CHANGE ANY NONTRANSIENT FIELDS WITHOUT MANUALLY UPGRADING CURRENT PROJECTS

/**
 * A class that holds the readers from which data is being retrieved
 *
 */
public abstract class DataSet<E extends DataReader> extends Manager<E> implements
		Namable, Comparable<DataSet<E>> {

	protected static final Logger log = Logger.getLogger(DataSet.class.getName());

	// The Vector of bindings
	private ArrayList<ArrayList<StreamBinding>> streamBindings = new ArrayList<ArrayList<StreamBinding>>();

	// The period (in milliseconds) to skip sample points (e.g. 60000 is every min)
	protected int samplePeriod = 1;

	// The index of the data reader that provides the synchronized sample times
	protected int syncSourceIndx = 0; // default is first

	private String name;

	// Helper for getNext()
	private transient ArrayList<ObservedTag> obsTagOrder;

	// Helper for getNext()
	private transient int[] obsTagReaderMaps;

	// Helper for getNext()
	private transient int[] obsTagStreamMaps;


	private transient DefaultMutableTreeNode currTNode;

	static
	{
		UserToolkit.setPropertyDescriptor(DataSet.class, "transient",
				Boolean.TRUE);
	}


	/**
	 * Set Set name.
	 *
	 * @param nameIn Set's new name.
	 */
	public void setName(String nameIn)
	{
		name = nameIn;
	}

	/**
	 * Get Set name.
	 *
	 * @return Set's name.
	 */
	public String getName()
	{
		return name;
	}


	/**
	 * Update the internal stream bindings.
	 *
	 * @param streamBindingsIn New stream bindings.
	 */
	public void setStreamBindings(ArrayList<ArrayList<StreamBinding>> streamBindingsIn)
	{
		streamBindings = streamBindingsIn;
	}

	/**
	 * Get the internal stream bindings.
	 *
	 * @return Stream bindings.
	 */
	public ArrayList<ArrayList<StreamBinding>> getStreamBindings()
	{
		return streamBindings;
	}


	/**
	 * Access the sample period in milliseconds
	 *
	 * @return the sample period
	 */
	public int getSamplePeriod() {
		return samplePeriod;
	}

	/**
	 * Update the sample period in milliseconds
	 *
	 */
	public void setSamplePeriod(int p) {
		samplePeriod = p;
	}


	/**
	 * Access the index of the sync source reader
	 *
	 * @return the sync source reader index
	 */
	public int getSyncSourceIndx() {
		return syncSourceIndx;
	}


	/**
	 * Update the sync source data reader index
	 *
	 */
	public void setSyncSourceIndx(int p) {
		syncSourceIndx = p;
	}


	/**
	 * Get the observed tag reader index map
	 *
	 * @return the observed tag reader index map
	 */
	public int[] getObsTagReaderMaps() {
		return obsTagReaderMaps;
	}


	/**
	 * Get the observed tag stream index map
	 *
	 * @return the observed tag stream obtained
	 */
	public int[] getObsTagStreamMaps() {
		return obsTagStreamMaps;
	}

	/**
	 * Overwrite default toString method.
	 *
	 * @return A string description of set.
	 */
	public String toString() {
		return getName();
	}

	/**
	 * Compare two DataSets.
	 *
	 * @param dSet Data Set to compare current DataSet with
	 * @return A integer equal to zero if name are identical, negative if less
	 *         and positive if greater.
	 */
	public int compareTo(DataSet<E> dSet)
	{
		return toString().compareTo(dSet.toString());
	}

	/**
	 * Synchronized with removeElement because both change the reader list and streamBindings,
	 * which must stay the same length and in the same order.
	 */
	public synchronized boolean addElement(E dReader)
	{
		if (!super.addElement(dReader))
			return false;

		// streamBindings is parallel to the reader list, with entry i holding the bindings of
		// reader i. An empty list is added only after the base class accepts the reader, so a
		// rejected reader never leaves a stray entry.
		streamBindings.add(new ArrayList<StreamBinding>());
		return true;
	}

	/**
	 * Inherited from Manager. Also removes the corresponding binding.
	 */
	public synchronized boolean removeElement(E dReader)
	{
		ArrayList<E> dReaders = getElements();
		int indx = dReaders.indexOf(dReader);

		// The sync source is captured before removal so its new index can be found once the list
		// has shifted.
		E syncSource = (indx != -1) ? dReaders.get(syncSourceIndx) : null;

		// The binding list at the same index is dropped only when the base class really removed
		// the reader, which keeps the two lists aligned.
		if (indx != -1 && super.removeElement(dReader)) {
			streamBindings.remove(indx);

			dReaders = getElements();

			// If the removed reader was the sync source, the index now points at the reader that
			// followed it, clamped to the last one. For example, with [A,B,C], sync 2, removing C
			// gives sync 1. Otherwise the old source is looked up again: with sync 2 (C), removing
			// A gives sync 1.
			if (syncSourceIndx == indx) {
				if (syncSourceIndx > dReaders.size()-1)
					syncSourceIndx = dReaders.size()-1;
			} else
				syncSourceIndx = dReaders.indexOf(syncSource);

			// Removing the last reader leaves size-1 = -1, so the index falls back to 0.
			if (syncSourceIndx < 0)
				syncSourceIndx = 0;

			return true;
		}

		return false;
	}


	/**
	 * Get the sync source reader
	 *
	 * @return the sync source reader
	 */
	public synchronized E getSyncSource() {
		// Returns null when there are no readers. Otherwise syncSourceIndx must be a valid index.
		if (getElementVector().size() > 0)
			return getElementVector().get(syncSourceIndx);
		else
			return null;
	}


	/**
	 * Return a reference to a tree node associated with the current element.  If
	 *  such a node has not been created, it is first created.  The returned type
	 * is MutableTreeNode.  The user object of the node is set.
	 *
	 * @return A reference to a tree node associated with the current element.
	 */
	public MutableTreeNode getMutableTreeNode() {

		// The same node is reused across calls and only its children are rebuilt, so references to
		// it stay valid.
		if (currTNode == null)
			currTNode = new DefaultMutableTreeNode(this);
		else
			currTNode.removeAllChildren();

		ArrayList<E> readers = getElements();

		Collections.sort(readers, new NamableComparator());

		for (DataReader reader : readers) {
			currTNode.add(new DefaultMutableTreeNode(reader));
		}

		// A placeholder child keeps an empty set visible as a branch.
		if (currTNode.getChildCount() < 1)
			currTNode.add(new DefaultMutableTreeNode("No Element Defined"));

		return currTNode;
	}


	/**
	 * Get the stream bindings associated with this data reader
	 *
	 * @param dReader Data reader
	 * @return the stream bindings for the data reader
	 */
	public ArrayList<StreamBinding> getStreamBindings(E dReader) {
		ArrayList<E> dReaders = getElements();
		int indx = dReaders.indexOf(dReader);

		if (indx != -1)
			return streamBindings.get(indx);

		return null;
	}

	/**
	 * Update a data reader's stream bindings.
	 *
	 * @param readerStreamBindings New stream bindings.
	 * @param dReader Data reader to update.
	 * @return Bindings successfully updated.
	 */
	public boolean setStreamBindings(ArrayList<StreamBinding> readerStreamBindings, E dReader)
	{
		ArrayList<E> dReaders = getElements();
		int indx = dReaders.indexOf(dReader);

		if (indx != -1) {
			streamBindings.set(indx, readerStreamBindings);
			return true;
		}

		return false;
	}


	/**
	 * Get a score card of tag bindings from this data reader
	 *
	 * @param obsTags The set of possible points to map to
	 * @return A list of points to bind to data stream
	 */
	public ArrayList<ObservedTag> getStreamBindingObsTags(ArrayList<ObservedTag> obsTags, E dReader) {


		// Starts from every candidate and drops tags bound to other readers, so tags already bound
		// to dReader itself stay in the result. Each binding removes only one occurrence of its
		// tag.
		ArrayList<ObservedTag> readerObsTags = new ArrayList<ObservedTag>(obsTags);

		// Loop thru all readers
		ArrayList<E> dReaders = getElements();
		for (int i = 0 ; i < dReaders.size(); i++) {

			// Readers are compared by identity, not equals.
			if (dReader != dReaders.get(i)) {

				// Need to also remove data streams binded to other data readers
				ArrayList<StreamBinding> readerStreamBindings = streamBindings.get(i);
				for (StreamBinding sb : readerStreamBindings) {
					int indx = readerObsTags.indexOf(sb.getObservedTag());

					if (indx != -1)
						readerObsTags.remove(indx);
				}
			}
		}

		return readerObsTags;
	}


	/**
	 * Get a score card of unbind tags from all the readers
	 *
	 * @param obsTags The set of points to consider
	 * @return A list of points with no defined binding
	 */
	public ArrayList<ObservedTag> getUnboundObsTags(ArrayList<ObservedTag> obsTags) {

		ArrayList<ObservedTag> readerObsTags = new ArrayList<ObservedTag>(obsTags);

		// Loop thru all readers
		ArrayList<E> dReaders = getElements();
		for (int i = 0 ; i < dReaders.size(); i++) {

			ArrayList<StreamBinding> readerStreamBindings = streamBindings.get(i);
			for (StreamBinding sb : readerStreamBindings) {
				int indx = readerObsTags.indexOf(sb.getObservedTag());

				if (indx != -1)
					readerObsTags.remove(indx);
			}
		}

		return readerObsTags;
	}


	/**
	 * Automatically bind data streams to tags that have aliases that match the stream name
	 * for the passed data readers
	 *
	 * @param tagsIn The list of possible tag candidates
	 */

	public void autoBindTags(ArrayList<ObservedTag> tagsIn, List<? extends DataReader> readers) {

		// Null or empty input is a no-op.
		if (tagsIn == null || tagsIn.isEmpty() || readers == null || readers.isEmpty())
			return;

		// The work is done on a copy, so the caller's list is never modified.
		ArrayList<ObservedTag> tags  = new ArrayList<ObservedTag>(tagsIn);

		// Remove obs tags that are already bound to
		for (ObservedTag boundTag : getStreamBindingObsTagOrder())
			tags.remove(boundTag);

		// Auto bind
		for (int i = 0; i < tags.size(); i++) {

			ObservedTag tag = tags.get(i);

			for (DataReader reader : readers) {
				try {
					for (DataStream stream : reader.getDataStreams()) {

						// A stream matches on equality with the tag or when the tag has an alias
						// named like the stream. The loop does not stop at a match, so one tag can
						// be bound to several streams and readers.
						if (tag.equals(stream) || tag.getAliasManager().getElement(stream.getName()) != null) {
							// This stops the same stream from being bound twice on one reader,
							// including on repeated auto-bind runs.
							if (!isBoundStream(stream, reader))
								addBinding(tag, stream, reader);
						}
					}
				} catch (Exception e) {
					if (log.isLoggable(Level.FINE)) {
						log.fine("Tag auto binding error");
						log.fine(UserToolkit.getDetailedErrorMessage(e));
						log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}
				}
			}
		}

	}

	public void autoBindTags(ArrayList<ObservedTag> tagsIn) {
		autoBindTags(tagsIn, getElements());
	}


	/**
	 * Is this data stream already bound on the passed data reader?
	 *
	 * @param stream Data reader data stream
	 * @param reader Data reader to check against
	 * @return If the stream is defined in the reader
	 */
	private boolean isBoundStream(DataStream stream, DataReader reader) {

		int index = getElements().indexOf(reader);

		if (index != -1) {
			for (StreamBinding binding : streamBindings.get(index)) {
				if (binding.getDataStream().equals(stream))
					return true;
			}
		}

		return false;
	}

	/**
	 * Do the actual binding for the tag
	 *
	 * @param tag The tag
	 * @param stream The data stream
	 * @param reader The reader
	 */
	private void addBinding(ObservedTag tag, DataStream stream, DataReader reader) {
		int index = getElementVector().indexOf(reader);

		if (index != -1) {
			StreamBinding binding = new StreamBinding(stream, tag);
			// Readers that are not in this set are ignored.
			streamBindings.get(index).add(binding);
		}
	}


	/**
	 * Get the stream bind observed tag order
	 *
	 * @return An observed tag list
	 */
	public ArrayList<ObservedTag> getStreamBindingObsTagOrder() {

		// The order is reader order, then binding order within each reader.
		ArrayList<ObservedTag> sbObsTagOrder = new ArrayList<ObservedTag>();
		for (ArrayList<StreamBinding> readerStreamBindings : streamBindings) {
			for (StreamBinding sb : readerStreamBindings) {
				sbObsTagOrder.add(sb.getObservedTag());
			}
		}

		return sbObsTagOrder;
	}


	/**
	 * Set the ordering of the data streams to the passed observed tag ordering
	 *
	 * @param obsTagOrderIn The desired observed tag ordering
	 */
	public void setObsTagOrder(ArrayList<ObservedTag> obsTagOrderIn) throws Exception {

		try {
			ArrayList<E> dReaders = getElements();

			// For tag i, obsTagReaderMaps[i] is the reader index and obsTagStreamMaps[i] is the
			// position in that reader's selected streams. For example, with order [T1,T2,T3], T1
			// and T3 on reader 1 and T2 on reader 0, this gives reader maps [1,0,1] and stream
			// maps [0,0,1].
			obsTagReaderMaps = new int[obsTagOrderIn.size()];
			obsTagStreamMaps = new int[obsTagOrderIn.size()];

			// Setup new selected stream lists for each reader
			DataStreamVector[] obsTagStreams = new DataStreamVector[dReaders.size()];
			for (int i = 0; i < dReaders.size(); i++)
				obsTagStreams[i] = new DataStreamVector();

			// Sort the stream lists to match the observed tag order
			for (int i = 0; i < obsTagOrderIn.size(); i++) {
				ObservedTag observedTag = obsTagOrderIn.get(i);
				// The value stays -1 when no reader binds the tag.
				obsTagReaderMaps[i] = -1;
				obsTagStreamMaps[i] = -1;

				outer: for (int j = 0; j < dReaders.size(); j++) {
					for (StreamBinding streamBinding : streamBindings.get(j)) {
						// Tags are matched by identity. The first matching binding wins.
						if (observedTag == streamBinding.getObservedTag()) {
							obsTagReaderMaps[i] = j;
							obsTagStreamMaps[i] = obsTagStreams[j].size();

							obsTagStreams[j].add(streamBinding.getDataStream());
							break outer;
						}
					}
				}
			}

			// Actual update reader's stream lists
			for (int i = 0; i < dReaders.size(); i++) {
				dReaders.get(i).setSelectedStreams(obsTagStreams[i]);
			}

			// The order is stored only after every reader accepted its streams. On failure the two
			// maps may already hold the new, partial data.
			obsTagOrder = obsTagOrderIn;
		} catch (Throwable t) {
			// Throwable is caught, so errors are also wrapped.
			throw new FixableException("Unable to initialize observed tag order ", t, this, null);
		}
	}


	/**
	 * Get the observed tag list order that matches the selected data stream order
	 *
	 * @return observed tag list order
	 */
	public ArrayList<ObservedTag> getObsTagOrder() {
		return obsTagOrder;
	}


	/**
	 * Are the readers open?
	 *
	 * @return If data set opened successfully.
	 */
	public abstract boolean isOpen();

	/**
	 * Open the data readers in the set.
	 *
	 * @throws Exception
	 */
	public abstract void open() throws Exception;


	/**
	 * Get the next data point in the set of data readers.  A time-synchronized point
	 * will be obtained at each call.
	 *
	 * @return The next data point
	 *
	 * @throws Exception
	 */
	public abstract DataPoint getNextObs() throws Exception;



	/**
	 * Close all the data readers.
	 *
	 * @throws Exception
	 */
	public void close() throws Exception
	{
		// Only the transient getNext() helpers are reset, and setObsTagOrder must run again before
		// they are valid.
		obsTagOrder = null;
		obsTagReaderMaps = null;
		obsTagStreamMaps = null;
	}

	/**
	 * A named subclass lets the code create an array of stream lists, which Java does not allow
	 * for a parameterized ArrayList.
	 */
	private static class DataStreamVector extends ArrayList<DataStream> {}
}
