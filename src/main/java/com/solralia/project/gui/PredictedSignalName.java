package com.solralia.project.gui;

import com.solralia.core.PredictiveModel;
import com.solralia.core.RTag;
import com.solralia.core.UserToolkit;
import com.solralia.project.model.CorrelationModel;

/** A name listener that defines a read-only name based on a correlation model,
 * predictive model and tag.
  
 */
public class PredictedSignalName extends ObservedSignalName {
	/** Define the predictive model this class defines a name for.
	 
	 */
	private PredictiveModel predModel;
	/** Creates a new empty instance of <code>PredictedSignalName</code>.
	 
	 */
	public PredictedSignalName() {}
	/** Constructs a new instance of <code>PredictedSignalName</code> with the
	 * specified predictive model and tag.
	 * @param predModelIn the predictive model <code>predModelIn</code> this class defines a name for.
	 * @param tagIn the tag <code>tag</code> this class defines a name for.
	 
	 */
	public PredictedSignalName(PredictiveModel predModelIn,RTag tagIn) {
		// The correlation model is resolved as a parent of the predictive model and fixed at
		// construction. A later setPredModel call does not update it.
		super(UserToolkit.getParent(CorrelationModel.class,predModelIn),tagIn);
		predModel = predModelIn;
	}
	/** Defines the predictive model this class defines a name for.
	 * @return the predictive model this class defines a name for.
	 *  
	 * @see #setPredModel
	 
	 */
	public PredictiveModel getPredModel() {
		return predModel;
	}
	/** Sets the predictive model this class defines a name for.
	 * @param predModelIn the predictive model this class defines a name for.
	 *  
	 * @see #getPredModel
	 
	 */
	public void setPredModel(PredictiveModel predModelIn) {
		predModel = predModelIn;
	}
	/** Returns the name defined by this class. Override this method
	 * to construct a different name.
	 * @return the name of the signal in the form of &lt;correl model name&gt;.&lt;pred model name&gt;.&lt;tag name&gt;_P.
	 
	 */
	@Override public String getName() {
		// For example, "M1", "P1" and "T1" give "M1.P1.T1_P". Throws NullPointerException if any
		// of the three is unset.
		return getCorrModel().getName() + "." + getPredModel().getName() + "." + getTag().getName() + "_P";
	}
}
