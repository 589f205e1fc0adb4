/*
 * Supplies one observed tag's value from the latest data point, optionally smoothed. The tag comes
 * from the composite's first signal; setInputTagOrder must locate it among the input tags and
 * setInputObs must supply the row before getValue returns anything but null.
 */
package com.solralia.model;

import com.solralia.core.ObservedSignal;
import com.solralia.core.ObservedTag;
import com.solralia.core.RTag;
import com.solralia.core.daccess.DataPoint;
import com.solralia.utils.CompositeObservedSignal;
import plugin.tool.ExpWeightedMovingAvg;

import java.util.ArrayList;

public class ObservedValueAccessor implements ValueAccessor {

	private int indx = -1;
	private boolean smoothValues = false;

	private ExpWeightedMovingAvg ewma = new ExpWeightedMovingAvg();
	private RTag tag;
	private transient DataPoint obs;

	public ObservedValueAccessor(CompositeObservedSignal sig) {
		tag = sig.getSignals().get(0).getTag();
		smoothValues = sig.isSmoothingEnabled();
		if (smoothValues)
			ewma.setNumPts(sig.getSmoothingWindowSize());
	}

	public void setInputTagOrder(ArrayList<ObservedTag> tags) {
		indx = tags.indexOf(tag);
	}

	public void setInputObs(DataPoint obs) {
		this.obs = obs;
	}

	public void reset() {
		ewma.reset();
	}

	public Object getValue() {
		Object ret = null;
		if (indx != -1) {
			if (obs != null) {
				if (obs.getVals().length > indx)
					ret = obs.getVal(indx);
			}
		}
		if (smoothValues && ret != null)
			ret = new Double(ewma.addData(((Number) ret).doubleValue()));
		return ret;
	}

}
