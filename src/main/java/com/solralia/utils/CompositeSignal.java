package com.solralia.utils;

import com.solralia.core.Signal;
import com.solralia.project.utils.DegradationSignal;

import java.util.ArrayList;

/**
 * A degradation signal that groups the same signal across the phases of one correlation model. The
 * value accessors read the member that belongs to the current phase. A smoothing window of 1 stands
 * for smoothing turned off.
 */
@SuppressWarnings("serial")
public abstract class CompositeSignal<T extends Signal> extends DegradationSignal {

	/**
	 * Thrown by addSignal for a signal that cannot join the composite.
	 */
	public static class InvalidSignalException extends Exception {

		public InvalidSignalException(String msg) {
			super(msg);
		}
	}

	private ArrayList<T> signals = new ArrayList<T>();
	private short smoothingWindowSize = 1;

	public CompositeSignal() {
		super();
	}

	/**
	 * The live list of members; changes to it change the composite.
	 */
	public ArrayList<T> getSignals() {
		return signals;
	}

	public void setSignals(ArrayList<T> signalsIn) {
		signals = signalsIn;
	}

	/**
	 * Rejects null, a signal without a tag, a signal already held, and a signal whose tag data type
	 * differs from that of the first member.
	 */
	public void addSignal(T sig) throws InvalidSignalException {
		if (sig == null) throw new InvalidSignalException("No signal given for " + getName());
		if (sig.getTag() == null) throw new InvalidSignalException("Signal " + sig.getName() + " has no tag");
		if (signals.contains(sig)) throw new InvalidSignalException("Signal " + sig.getName() + " is already in " + getName());
		if (!signals.isEmpty() && signals.get(0).getTag().getDataType() != sig.getTag().getDataType()) {
			throw new InvalidSignalException("Signal " + sig.getName() + " has another data type than " + signals.get(0).getName());
		}
		signals.add(sig);
	}

	public boolean removeSignal(T sig) {
		return signals.remove(sig);
	}

	public short getSmoothingWindowSize() {
		return smoothingWindowSize;
	}

	public void setSmoothingWindowSize(short size) {
		smoothingWindowSize = size;
	}

	public boolean isSmoothingEnabled() {
		return smoothingWindowSize > 1;
	}

	/**
	 * The unit of the first member's tag, "" when there is none.
	 */
	@Override
	public String getUnit() {
		if (signals.isEmpty() || signals.get(0).getTag() == null || signals.get(0).getTag().getUnit() == null) return "";
		return signals.get(0).getTag().getUnit();
	}
}
