package com.solralia.project.daccess;

import com.solralia.core.ObservedTag;
import com.solralia.core.daccess.DataStream;

/** Defines a data stream and how the data from the specified tag in the stream will be matched to an observed signal.
 * @see DataStream
 
 */
public class StreamBinding  {
	/** Define the data stream associated with this tag object.
	 * @see DataStream
	 
	 */
	private DataStream dataStream;
	/** Define the observed tag object associated with this tag object.
	 * @see ObservedTag
	 
	 */
	private ObservedTag observedTag;
	/** Creates a stream binding with no data stream or observed signal.
	 
	 */
	public StreamBinding() {}
	/** Creates a stream binding with the specified data stream used to read data
	 * associated with the specified observed tag.
	 * @param dataStreamIn the input data stream to read data from.
	 * @param observedTagIn the name of the tag defining the stream content.
	 
	 */
	public StreamBinding(DataStream dataStreamIn,ObservedTag observedTagIn) {
		// Both references are stored as given, with no null check, so either may stay null until
		// its setter is called.
		dataStream = dataStreamIn;
		observedTag = observedTagIn;
	}
	/** Sets the input data stream to read data from.
	 * @param dataStreamIn the input data stream to read data from.
	 * @see #getDataStream
	 
	 */
	public void setDataStream(DataStream dataStreamIn) {
		// Replacing the stream leaves the observed tag unchanged; the two are set independently
		// and never checked against each other.
		dataStream = dataStreamIn;
	}
	/** Returns the input data stream to read data from.
	 * @return the input data stream to read data from.
	 * @see #setDataStream
	 
	 */
	public DataStream getDataStream() {
		return dataStream;
	}
	/** Sets the name of the tag defining the stream content.
	 * @param observedTagIn the name of the tag defining the stream content.
	 * @see #getObservedTag
	 
	 */
	public void setObservedTag(ObservedTag observedTagIn) {
		observedTag = observedTagIn;
	}
	/** Returns the name of the tag defining the stream content.
	 * @return the name of the tag defining the stream content.
	 * @see #setObservedTag
	 
	 */
	public ObservedTag getObservedTag() {
		// May return null after the no-argument constructor if no tag has been set.
		return observedTag;
	}
}
