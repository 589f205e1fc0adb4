package com.solralia.project.gui;

import com.solralia.core.PredictiveModel;
import com.solralia.core.RTag;

/** A name listener that defines a read-only name based on a correlation model,
 * predictive model and tag.
  
 */
public class ResidualSignalName extends PredictedSignalName {
	/** Creates a new empty instance of <code>ResidualSignalName</code>.
	 
	 */
	public ResidualSignalName() {}
	/** Constructs a new instance of <code>ResidualSignalName</code> with the
	 * specified predictive model and tag.
	 * @param predModelIn the predictive model <code>predModelIn</code> this class defines a name for.
	 * @param tagIn the tag <code>tag</code> this class defines a name for.
	 
	 */
	public ResidualSignalName(PredictiveModel predModelIn,RTag tagIn) {
		// The correlation model is resolved by the superclass from the predictive model's parents.
		super(predModelIn,tagIn);
	}
	/** Returns the name defined by this class. Override this method
	 * to construct a different name.
	 * @return the name of the signal in the form of &lt;correl model name&gt;.&lt;pred model name&gt;.&lt;tag name&gt;_R.
	 
	 */
	@Override public String getName() {
		// Same form as the predicted name but with _R, e.g. "M1.P1.T1_R", so the residual and
		// predicted names for one tag always differ.
		return getCorrModel().getName() + "." + getPredModel().getName() + "." + getTag().getName() + "_R";
	}
}
