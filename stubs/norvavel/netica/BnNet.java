/*
 * Stand-in for part of the vendor's native Bayesian-net library (see NETICA.java): a net of
 * discrete nodes and its exact inference by variable elimination over the ancestors of the query
 * and finding nodes. Marginals are cached until findings, links or tables change.
 */
package norvavel.netica;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BnNet {
	/** A failure the library reports through the environment's error store. */
	static final class Fail extends RuntimeException {
		final int category;

		Fail(String msg, int category) {
			super(msg);
			this.category = category;
		}
	}

	final long handle;
	final NETICA.EnvRec env;
	String name;
	Net javaNet;
	final List<BnNode> nodes = new ArrayList<BnNode>();
	private final Map<BnNode, float[]> beliefs = new HashMap<BnNode, float[]>();

	BnNet(long handle, NETICA.EnvRec env, String name) {
		this.handle = handle;
		this.env = env;
		this.name = name;
	}

	void changed() {
		beliefs.clear();
	}

	BnNode node(String nodeName) {
		for (BnNode n : nodes)
			if (n.name.equals(nodeName)) return n;
		return null;
	}

	/** Adds p as the last parent of c (the fastest parent axis of its table) and drops c's table. */
	int link(BnNode p, BnNode c) {
		if (p.net != this || c.net != this) throw new Fail("cannot link nodes of different nets", 0);
		if (p == c || isAncestor(c, p)) throw new Fail("link from " + p.name + " to " + c.name + " would make a cycle", 0);
		c.parents.add(p);
		p.children.add(c);
		c.cpt = null;
		changed();
		return c.parents.size() - 1;
	}

	private static boolean isAncestor(BnNode a, BnNode n) {
		for (BnNode p : n.parents)
			if (p == a || isAncestor(a, p)) return true;
		return false;
	}

	/** Posterior of q given all findings of the net. */
	float[] beliefs(BnNode q) {
		float[] b = beliefs.get(q);
		if (b == null) {
			b = infer(q);
			beliefs.put(q, b);
		}
		return b;
	}

	private float[] infer(BnNode q) {
		Set<BnNode> rel = new LinkedHashSet<BnNode>();
		addAncestors(q, rel);
		for (BnNode n : nodes)
			if (n.finding >= 0) addAncestors(n, rel);
		List<Factor> factors = new ArrayList<Factor>();
		for (BnNode n : rel) {
			if (n.cpt == null) throw new Fail("no probability table for node " + n.name, 0);
			factors.add(Factor.of(n));
		}
		rel.remove(q);
		while (!rel.isEmpty()) {
			BnNode best = null;
			long bestWeight = Long.MAX_VALUE;
			for (BnNode x : rel) {
				Set<BnNode> scope = new LinkedHashSet<BnNode>();
				for (Factor f : factors)
					if (f.stride(x) > 0) for (BnNode v : f.v) scope.add(v);
				long w = 1;
				for (BnNode v : scope) w *= v.states.length;
				if (w < bestWeight) {
					bestWeight = w;
					best = x;
				}
			}
			Factor prod = null;
			for (int i = factors.size() - 1; i >= 0; i--)
				if (factors.get(i).stride(best) > 0) prod = factors.remove(i).times(prod);
			factors.add(prod.sumOut(best));
			rel.remove(best);
		}
		Factor r = null;
		for (Factor f : factors) r = f.times(r);
		double z = 0;
		for (double p : r.p) z += p;
		if (!(z > 0)) throw new Fail("the findings are inconsistent: their probability is zero", NeticaError.INCONS_FINDING_CND);
		float[] out = new float[q.states.length];
		for (int i = 0; i < out.length; i++)
			out[i] = q.finding >= 0 ? (i == q.finding ? 1 : 0) : (float) (r.p[i] / z);
		return out;
	}

	private static void addAncestors(BnNode n, Set<BnNode> into) {
		if (into.add(n))
			for (BnNode p : n.parents) addAncestors(p, into);
	}

	/** A table over some nodes, last node fastest. */
	static final class Factor {
		final BnNode[] v;
		final double[] p;

		Factor(BnNode[] v, double[] p) {
			this.v = v;
			this.p = p;
		}

		/** The node's table with its findings and those of its parents applied. */
		static Factor of(BnNode n) {
			BnNode[] v = n.parents.toArray(new BnNode[n.parents.size() + 1]);
			v[v.length - 1] = n;
			Factor f = new Factor(v, new double[n.cpt.length]);
			for (int i = 0; i < f.p.length; i++) f.p[i] = n.cpt[i];
			for (BnNode e : v) {
				if (e.finding < 0) continue;
				int s = f.stride(e), c = e.states.length;
				for (int i = 0; i < f.p.length; i++)
					if ((i / s) % c != e.finding) f.p[i] = 0;
			}
			return f;
		}

		/** Step in p for one state of x, 0 when x is not in this factor. */
		int stride(BnNode x) {
			int s = 1;
			for (int i = v.length - 1; i >= 0; i--) {
				if (v[i] == x) return s;
				s *= v[i].states.length;
			}
			return 0;
		}

		Factor times(Factor o) {
			if (o == null) return this;
			Set<BnNode> u = new LinkedHashSet<BnNode>();
			for (BnNode x : v) u.add(x);
			for (BnNode x : o.v) u.add(x);
			BnNode[] uv = u.toArray(new BnNode[u.size()]);
			int n = 1;
			int[] sa = new int[uv.length], sb = new int[uv.length], c = new int[uv.length], idx = new int[uv.length];
			for (int j = 0; j < uv.length; j++) {
				sa[j] = stride(uv[j]);
				sb[j] = o.stride(uv[j]);
				c[j] = uv[j].states.length;
				n *= c[j];
			}
			double[] r = new double[n];
			int ia = 0, ib = 0;
			for (int k = 0; k < n; k++) {
				r[k] = p[ia] * o.p[ib];
				for (int j = uv.length - 1; j >= 0; j--) {
					idx[j]++;
					ia += sa[j];
					ib += sb[j];
					if (idx[j] < c[j]) break;
					ia -= sa[j] * c[j];
					ib -= sb[j] * c[j];
					idx[j] = 0;
				}
			}
			return new Factor(uv, r);
		}

		Factor sumOut(BnNode x) {
			int inner = stride(x), cx = x.states.length, outer = p.length / (inner * cx);
			BnNode[] nv = new BnNode[v.length - 1];
			int k = 0;
			for (BnNode y : v)
				if (y != x) nv[k++] = y;
			double[] r = new double[outer * inner];
			for (int o = 0; o < outer; o++)
				for (int s = 0; s < cx; s++)
					for (int i = 0; i < inner; i++) r[o * inner + i] += p[(o * cx + s) * inner + i];
			return new Factor(nv, r);
		}
	}
}
