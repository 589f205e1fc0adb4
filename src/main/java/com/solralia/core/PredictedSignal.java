package com.solralia.core;

/**
 * Signal representation for predicted signals that will be used for comparison
 * and residual processing.
 *
 */
public class PredictedSignal extends Signal {

    private PredictiveModel predictiveModel;

    /**
     * Sets the model which predicted this singal.
     *
     * @param predictiveModelIn the predictive model which could predict this
     * signal.
     */
    public void setPredictiveModel(PredictiveModel predictiveModelIn) {
        predictiveModel = predictiveModelIn;
    }

    /**
     * Returns the predictive model which could predict this signal.
     *
     * @return the predictive model which could predict this signal.
     */
    public PredictiveModel getPredictiveModel() {
        return predictiveModel;
    }

    @Override
    public String toString() {
        // Model "M" and signal text "S" give "M.S_P". Without a model the result is "S_P".
        String strg = super.toString();
        StringBuilder sb = new StringBuilder();
        if (getPredictiveModel() != null) {
            sb.append(getPredictiveModel().toString()).append(".").append(strg);
        } else {
            sb.append(strg);
        }
        sb.append("_P");
        return sb.toString();
    }

	public void displayValue(Object value) {
		// Shows the value only when the tag is a PredictedTag. Any other tag, or none, ignores the
		// call.
		if(getTag() instanceof PredictedTag) {
			super.displayValue(value);
		}
	}
}
