package com.solralia.project.gui;

import com.solralia.core.RTag;
import com.solralia.project.model.CorrelationModel;
import com.solralia.utils.NameListener;

/** A name listener that defines a read-only name based on a correlation model and tag.
  
 */
public class ObservedSignalName implements  NameListener {
	/**  Define the correlation model this class defines a name for.
	 
	 */
	private CorrelationModel corrModel;
	/**  Define the tag this class defines a name for.
	 
	 */
	private RTag tag;
	/** Creates a new empty instance of <code>ObservedSignalName</code>.
	 
	 */
	public ObservedSignalName() {}
	/** Constructs a new instance of <code>ObservedSignalName</code> with the
	 * specified correlation model and tag.
	 * @param corrModelIn the correlation model <code>corrModelIn</code> this class defines a name for.
	 * @param tagIn the tag <code>tag</code> this class defines a name for.
	 
	 */
	public ObservedSignalName(CorrelationModel corrModelIn,RTag tagIn) {
		// Both values are stored as given, without null checks.
		corrModel = corrModelIn;
		tag = tagIn;
	}
	/** Defines the correlation model this class defines a name for.
	 * @return the correlation model this class defines a name for.
	 * @see #setCorrModel
	 
	 */
	public CorrelationModel getCorrModel() {
		return corrModel;
	}
	/** Sets the correlation model this class defines a name for.
	 * @param corrModelIn the correlation model this class defines a name for.
	 * @see #getCorrModel
	 
	 */
	public void setCorrModel(CorrelationModel corrModelIn) {
		corrModel = corrModelIn;
	}
	/** Defines the tag this class defines a name for.
	 * @return the tag this class defines a name for.
	 * @see #setTag
	 
	 */
	public RTag getTag() {
		return tag;
	}
	/** Sets the tag this class defines a name for.
	 * @param tagIn the tag this class defines a name for.
	 * @see #getTag
	 
	 */
	public void setTag(RTag tagIn) {
		tag = tagIn;
	}
	/** Returns the name defined by this class. Override this method
	 * to construct a different name.
	 * @return the name of the signal in the form of &lt;correl model name&gt;.&lt;tag name&gt;.
	 
	 */
	@Override public String getName() {
		// For example, model "M1" and tag "T1" give "M1.T1". The getters are used, so subclasses
		// that override them change the name. Throws NullPointerException if either value is
		// unset, as after the no-argument constructor.
		return getCorrModel().getName()+ "." + getTag().getName();
	}
}
