/*
 * Stand-in for part of the vendor's native Bayesian-net library (see NETICA.java): one discrete
 * node of a net, as the library keeps it behind a node handle.
 */
package norvavel.netica;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BnNode {
	final long handle;
	final BnNet net;
	final String name;
	String title = "", comment = "";
	int kind = 1; // NATURE; the wrapper adds 200
	String[] states; // a null entry is an unnamed state
	final List<BnNode> parents = new ArrayList<BnNode>(), children = new ArrayList<BnNode>();
	/** Own state innermost, first parent (link order) slowest; null when the node has no table. */
	float[] cpt;
	int finding = Node.NO_FINDING;
	Node javaNode;
	final Map<String, byte[]> user = new LinkedHashMap<String, byte[]>();

	BnNode(long handle, BnNet net, String name, int numStates) {
		this.handle = handle;
		this.net = net;
		this.name = name;
		states = new String[numStates];
	}

	/** Number of parent state combinations (1 for a root). */
	int rows() {
		int r = 1;
		for (BnNode p : parents) r *= p.states.length;
		return r;
	}

	int stateNamed(String s) {
		for (int i = 0; i < states.length; i++)
			if (s != null && s.equals(states[i])) return i;
		return Node.UNDEF_STATE;
	}

	/** Index of the table row for the given parent states, first parent slowest. */
	int row(int[] parentStates) {
		if (parentStates.length != parents.size()) throw new BnNet.Fail("need one state per parent of node " + name, 0);
		int r = 0;
		for (int i = 0; i < parentStates.length; i++) {
			int n = parents.get(i).states.length;
			if (parentStates[i] < 0 || parentStates[i] >= n) throw new BnNet.Fail("parent state out of range for node " + name, 0);
			r = r * n + parentStates[i];
		}
		return r;
	}
}
