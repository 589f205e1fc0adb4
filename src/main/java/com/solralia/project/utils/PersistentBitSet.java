/*
 * BitSet that can be saved as and restored from the "{1, 3, 5}" text that BitSet.toString
 * produces.
 */
package com.solralia.project.utils;

import java.util.BitSet;

public class PersistentBitSet extends BitSet {

	public PersistentBitSet() {
		super();
	}

	public PersistentBitSet(int numBits) {
		super(numBits);
	}

	public PersistentBitSet(String stringRep) {
		this.setStringRep(stringRep);
	}

	public String getStringRep() {
		return super.toString();
	}

	public void setStringRep(String stringRep) {
		String[] setBits = null;
		int bitIndx = -1;
		
		// Null, malformed or too-short text such as "{}" returns early, leaving the current bits
		// as they were rather than clearing them.
		if ((stringRep == null) || (stringRep.length() <= 2)) return;
		if (!stringRep.startsWith("{")) return;
		if (!stringRep.endsWith("}")) return;
		super.clear();
		// "{1, 3}" splits into "1" and " 3", which set bits 1 and 3.
		setBits = stringRep.substring(1, stringRep.length() - 1).split("[,]");
		
		if (setBits == null) return;
		
		for (String setBit : setBits) {
			try {
				// BitSet.toString separates indices with ", "
				bitIndx = Integer.parseInt(setBit.trim());
				// Negative indices are skipped, and entries that are not numbers are dropped by
				// the empty catch.
				if (bitIndx >= 0) super.set(bitIndx);
			} catch (NumberFormatException nfe) {}
		}
	}

}
