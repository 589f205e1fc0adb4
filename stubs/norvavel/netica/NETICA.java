/*
 * Stand-in for the vendor's native Bayesian-net library behind the norvavel.netica wrapper (the
 * JNI class NETICA, version 5.04), which cannot be had. It is plain Java over long handles: an
 * environment with an error store, nets of discrete nodes (BnNet, BnNode), exact inference, and
 * the .dne text subset (DneText). The functions the program's jobs reach do the real work; the
 * others record a "not supported" error, which the wrapper turns into a NeticaException. Failures
 * never throw: they are recorded in the environment's error store (per calling thread, since
 * finalizers call in from another thread) and the call returns 0 or null. The licence string is
 * ignored.
 */
package norvavel.netica;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

class NETICA {
	static final class EnvRec {
		final List<ErrRec> errors = new ArrayList<ErrRec>();
	}

	private static final class ErrRec {
		long handle;
		int number, severity, category;
		String message;
		Thread thread;
	}

	private static final class ListRec {
		BnNet net;
		List<BnNode> nodes;
	}

	private static final class StreamRec {
		EnvRec env;
		String path;
	}

	private static final Map<Long, Object> objects = new HashMap<Long, Object>();
	private static long lastHandle = 0;

	private static long register(Object o) {
		objects.put(++lastHandle, o);
		return lastHandle;
	}

	private static EnvRec envOf(Object o) {
		if (o instanceof EnvRec) return (EnvRec) o;
		if (o instanceof BnNet) return ((BnNet) o).env;
		if (o instanceof BnNode) return ((BnNode) o).net.env;
		if (o instanceof ListRec) return ((ListRec) o).net.env;
		if (o instanceof StreamRec) return ((StreamRec) o).env;
		return null;
	}

	private static void report(long handle, int number, int category, String message) {
		EnvRec env = envOf(objects.get(handle));
		List<EnvRec> envs = new ArrayList<EnvRec>();
		if (env != null) envs.add(env);
		else for (Object o : objects.values())
			if (o instanceof EnvRec) envs.add((EnvRec) o);
		for (EnvRec e : envs) {
			ErrRec r = new ErrRec();
			r.number = number;
			r.severity = NeticaError.ERROR_ERR;
			r.category = category;
			r.message = message;
			r.thread = Thread.currentThread();
			r.handle = register(r);
			e.errors.add(r);
		}
	}

	private static <T> T fail(BnNet.Fail f, long handle, T result) {
		report(handle, 1000, f.category, f.getMessage());
		return result;
	}

	/** Reports that the calling function is not supported by the stand-in. */
	private static synchronized <T> T no(long handle, T result) {
		String function = Thread.currentThread().getStackTrace()[2].getMethodName();
		report(handle, NeticaException.UNIMPLEMENTED_JAVAEXCEPTION, NeticaError.FROM_WRAPPER_CND, function + " is not supported by the stand-in library");
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T> T get(long handle, Class<T> type, String what) {
		Object o = objects.get(handle);
		if (!type.isInstance(o)) throw new BnNet.Fail("invalid or deleted " + what + " (" + handle + ")", 0);
		return (T) o;
	}

	private static BnNode node(long h) {
		return get(h, BnNode.class, "node");
	}

	private static BnNet net(long h) {
		return get(h, BnNet.class, "net");
	}

	static void checkName(String name, String what) {
		if (name != null && !name.matches("[A-Za-z][A-Za-z0-9_]{0,29}"))
			throw new BnNet.Fail("illegal " + what + " name '" + name + "'", 0);
	}

	/** Creates a node with unnamed states in the net. */
	static BnNode newNode(BnNet net, String name, int numStates) {
		checkName(name == null ? "" : name, "node");
		if (net.node(name) != null) throw new BnNet.Fail("there is already a node named " + name, 0);
		if (numStates < 0) throw new BnNet.Fail("negative number of states for node " + name, 0);
		BnNode n = new BnNode(lastHandle + 1, net, name, numStates);
		register(n);
		net.nodes.add(n);
		return n;
	}

	private static long list(BnNet net, Collection<BnNode> nodes) {
		ListRec l = new ListRec();
		l.net = net;
		l.nodes = new ArrayList<BnNode>(nodes);
		return register(l);
	}

	private static void delete(BnNet net) {
		objects.values().removeIf(o -> o == net || o instanceof BnNode && ((BnNode) o).net == net
				|| o instanceof ListRec && ((ListRec) o).net == net);
	}

	// ---------------------------------------------------------------- environment and errors

	static synchronized long NewNeticaEnviron_bn(String license) {
		return register(new EnvRec());
	}

	static synchronized int InitNetica_bn(long env, String[] mesg) {
		mesg[0] = objects.get(env) instanceof EnvRec ? "Netica stand-in library initialized" : "no environment";
		return objects.get(env) instanceof EnvRec ? 0 : -1;
	}

	static synchronized int CloseNetica_bn(long env, String[] mesg) {
		Object e = objects.get(env);
		if (e instanceof EnvRec)
			objects.values().removeIf(o -> o == e || envOf(o) == e || ((EnvRec) e).errors.contains(o));
		mesg[0] = "Netica stand-in library closed";
		return 0;
	}

	/**
	 * Returns the same fixed number and text for any environment handle, even one that was never
	 * created, whereas the library reports its own release.
	 */
	static synchronized int GetNeticaVersion_bn(long env, String[] version) {
		version[0] = "Version 5.04 of Netica (stand-in library)";
		return 504;
	}

	static double GetInfinityDbl_ns() {
		return Double.POSITIVE_INFINITY;
	}

	static double GetUndefDbl_ns() {
		return -1e300;
	}

	static void SetLanguage_ns(long env, String language) {
	}

	static int enumeratedTypesMatch_javaApi(int a, double b, double c, int d, char e, int f, int g, int h, int i, int j,
			int k, long l, int m, int n) {
		return 0;
	}

	static synchronized long GetError_ns(long env, int severity, long after) {
		Object e = objects.get(env);
		if (!(e instanceof EnvRec)) return 0;
		boolean past = after == 0;
		for (ErrRec r : ((EnvRec) e).errors) {
			if (!past) past = r.handle == after;
			else if (r.thread == Thread.currentThread() && r.severity >= severity) return r.handle;
		}
		return 0;
	}

	static synchronized void ClearErrors_ns(long env, int severity) {
		Object e = objects.get(env);
		if (!(e instanceof EnvRec)) return;
		List<ErrRec> errors = ((EnvRec) e).errors;
		for (int i = errors.size() - 1; i >= 0; i--) {
			ErrRec r = errors.get(i);
			if (r.thread == Thread.currentThread() && r.severity <= severity) objects.remove(errors.remove(i).handle);
		}
	}

	static synchronized void ClearError_ns(long report) {
		Object r = objects.remove(report);
		for (Object e : objects.values())
			if (e instanceof EnvRec) ((EnvRec) e).errors.remove(r);
	}

	private static ErrRec err(long report) {
		Object r = objects.get(report);
		return r instanceof ErrRec ? (ErrRec) r : new ErrRec();
	}

	static synchronized int ErrorNumber_ns(long report) {
		return err(report).number;
	}

	static synchronized int ErrorSeverity_ns(long report) {
		return err(report).severity;
	}

	static synchronized boolean ErrorCategory_ns(int category, long report) {
		return (err(report).category & category) != 0;
	}

	static synchronized String ErrorMessage_ns(long report) {
		return err(report).message;
	}

	// ---------------------------------------------------------------- nets

	static synchronized long NewNet_bn(String name, long env) {
		try {
			EnvRec e = get(env, EnvRec.class, "environment");
			checkName(name, "net");
			return register(new BnNet(lastHandle + 1, e, name));
		} catch (BnNet.Fail f) {
			return fail(f, env, 0L);
		}
	}

	static synchronized void DeleteNet_bn(long net) {
		if (objects.get(net) instanceof BnNet) delete((BnNet) objects.get(net));
	}

	static synchronized void SetJavaApiNet_bn(long net, Net javaNet) {
		try {
			net(net).javaNet = javaNet;
		} catch (BnNet.Fail f) {
			fail(f, net, null);
		}
	}

	static synchronized Net GetJavaApiNet_bn(long net) {
		try {
			return net(net).javaNet;
		} catch (BnNet.Fail f) {
			return fail(f, net, null);
		}
	}

	static synchronized String GetNetName_bn(long net) {
		try {
			return net(net).name;
		} catch (BnNet.Fail f) {
			return fail(f, net, null);
		}
	}

	static synchronized long GetNetNodes_bn(long net) {
		try {
			return list(net(net), net(net).nodes);
		} catch (BnNet.Fail f) {
			return fail(f, net, 0L);
		}
	}

	/**
	 * The library compiles a net into a junction tree for inference. This stub only checks that
	 * every node has a probability table and keeps nothing. Beliefs are instead worked out on
	 * demand by variable elimination when GetNodeBeliefs_bn asks for them.
	 */
	static synchronized void CompileNet_bn(long net) {
		try {
			for (BnNode n : net(net).nodes)
				if (n.cpt == null) throw new BnNet.Fail("no probability table for node " + n.name, 0);
		} catch (BnNet.Fail f) {
			fail(f, net, null);
		}
	}

	static synchronized void RetractNetFindings_bn(long net) {
		try {
			for (BnNode n : net(net).nodes) n.finding = Node.NO_FINDING;
			net(net).changed();
		} catch (BnNet.Fail f) {
			fail(f, net, null);
		}
	}

	static synchronized long NewFileStream_ns(String file, long env, String access) {
		try {
			StreamRec s = new StreamRec();
			s.env = get(env, EnvRec.class, "environment");
			s.path = file;
			return register(s);
		} catch (BnNet.Fail f) {
			return fail(f, env, 0L);
		}
	}

	static synchronized void DeleteStream_ns(long stream, long buffer) {
		if (objects.get(stream) instanceof StreamRec) objects.remove(stream);
	}

	/**
	 * The options are ignored, and the file is always parsed as UTF-8 .dne text whatever its name,
	 * whereas the library also reads its binary .neta format. On any failure the half-built net,
	 * its nodes and its lists are removed before the error is recorded, so a failed read leaves no
	 * handles behind.
	 */
	static synchronized long ReadNet_bn(long stream, int options) {
		BnNet net = null;
		try {
			StreamRec s = get(stream, StreamRec.class, "stream");
			String text;
			try {
				text = new String(Files.readAllBytes(Paths.get(s.path)), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new BnNet.Fail("cannot read file " + s.path + ": " + e, 0);
			}
			net = new BnNet(lastHandle + 1, s.env, "Unnamed");
			register(net);
			DneText.read(s.path, text, net);
			return net.handle;
		} catch (RuntimeException f) {
			if (net != null) delete(net);
			return fail(f instanceof BnNet.Fail ? (BnNet.Fail) f : new BnNet.Fail(f.toString(), 0), stream, 0L);
		}
	}

	static synchronized void WriteNet_bn(long net, long stream) {
		try {
			StreamRec s = get(stream, StreamRec.class, "stream");
			try {
				Files.write(Paths.get(s.path), DneText.write(net(net)).getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new BnNet.Fail("cannot write file " + s.path + ": " + e, 0);
			}
		} catch (BnNet.Fail f) {
			fail(f, net, null);
		}
	}

	// ---------------------------------------------------------------- nodes

	static synchronized long NewNode_bn(String name, int numStates, long net) {
		try {
			return newNode(net(net), name, numStates).handle;
		} catch (BnNet.Fail f) {
			return fail(f, net, 0L);
		}
	}

	static synchronized void SetJavaApiNode_bn(long node, Node javaNode) {
		try {
			node(node).javaNode = javaNode;
		} catch (BnNet.Fail f) {
			fail(f, node, null);
		}
	}

	static synchronized Node GetJavaApiNode_bn(long node) {
		try {
			return node(node).javaNode;
		} catch (BnNet.Fail f) {
			return fail(f, node, null);
		}
	}

	static synchronized String GetNodeName_bn(long node) {
		try {
			return node(node).name;
		} catch (BnNet.Fail f) {
			return fail(f, node, null);
		}
	}

	static synchronized int GetNodeKind_bn(long node) {
		try {
			return node(node).kind;
		} catch (BnNet.Fail f) {
			return fail(f, node, 0);
		}
	}

	static synchronized void SetNodeTitle_bn(long node, String title) {
		try {
			node(node).title = title == null ? "" : title;
		} catch (BnNet.Fail f) {
			fail(f, node, null);
		}
	}

	static synchronized String GetNodeTitle_bn(long node) {
		try {
			return node(node).title;
		} catch (BnNet.Fail f) {
			return fail(f, node, null);
		}
	}

	static synchronized void SetNodeStateNames_bn(long node, String names) {
		try {
			BnNode n = node(node);
			StringTokenizer st = new StringTokenizer(names, ",< \t;:.(){}[]>");
			if (st.countTokens() != n.states.length)
				throw new BnNet.Fail(st.countTokens() + " state names given for node " + n.name + ", which has " + n.states.length + " states", 0);
			String[] s = new String[n.states.length];
			for (int i = 0; i < s.length; i++) {
				checkName(s[i] = st.nextToken(), "state");
				for (int j = 0; j < i; j++)
					if (s[j].equals(s[i])) throw new BnNet.Fail("state name " + s[i] + " given twice for node " + n.name, 0);
			}
			n.states = s;
		} catch (BnNet.Fail f) {
			fail(f, node, null);
		}
	}

	static synchronized int GetNodeNumberStates_bn(long node) {
		try {
			return node(node).states.length;
		} catch (BnNet.Fail f) {
			return fail(f, node, 0);
		}
	}

	static synchronized String GetNodeStateName_bn(long node, int state) {
		try {
			BnNode n = node(node);
			if (state < 0 || state >= n.states.length) throw new BnNet.Fail("no state " + state + " in node " + n.name, 0);
			return n.states[state] == null ? "" : n.states[state];
		} catch (BnNet.Fail f) {
			return fail(f, node, null);
		}
	}

	static synchronized int StateNamed_bn(String name, long node) {
		try {
			return node(node).stateNamed(name);
		} catch (BnNet.Fail f) {
			return fail(f, node, Node.UNDEF_STATE);
		}
	}

	static synchronized byte[] GetNodeUserField_bn(long node, String name, int[] length, int kind) {
		try {
			byte[] b = node(node).user.get(name);
			length[0] = b == null ? -1 : b.length;
			return b == null ? null : b.clone();
		} catch (BnNet.Fail f) {
			length[0] = -1;
			return fail(f, node, null);
		}
	}

	static synchronized void SetNodeUserField_bn(long node, String name, byte[] value, int length, int kind) {
		try {
			if (value == null) node(node).user.remove(name);
			else node(node).user.put(name, java.util.Arrays.copyOf(value, length));
		} catch (BnNet.Fail f) {
			fail(f, node, null);
		}
	}

	static synchronized int AddLink_bn(long parent, long child) {
		try {
			return node(child).net.link(node(parent), node(child));
		} catch (BnNet.Fail f) {
			return fail(f, child, -1);
		}
	}

	static synchronized long GetNodeParents_bn(long node) {
		try {
			return list(node(node).net, node(node).parents);
		} catch (BnNet.Fail f) {
			return fail(f, node, 0L);
		}
	}

	static synchronized long GetNodeChildren_bn(long node) {
		try {
			return list(node(node).net, node(node).children);
		} catch (BnNet.Fail f) {
			return fail(f, node, 0L);
		}
	}

	static synchronized void SetNodeProbs_bn(long node, int[] parentStates, float[] probs) {
		try {
			BnNode n = node(node);
			// The library sets just the row for the given parent states; here a non-null
			// parentStates is refused with an error. Only a whole table, passed with parentStates
			// null, is stored, as a copy, and any cached beliefs of the net are dropped.
			if (parentStates != null) throw new BnNet.Fail("setting one row of a table is not supported by the stand-in library", 0);
			if (probs == null || probs.length != n.states.length * n.rows())
				throw new BnNet.Fail("node " + n.name + " needs a table of " + n.states.length * n.rows() + " probabilities", 0);
			n.cpt = probs.clone();
			n.net.changed();
		} catch (BnNet.Fail f) {
			fail(f, node, null);
		}
	}

	static synchronized float[] GetNodeProbs_bn(long node, int[] parentStates, float[] target) {
		try {
			BnNode n = node(node);
			if (n.cpt == null) throw new BnNet.Fail("node " + n.name + " has no probability table", 0);
			int from = parentStates == null ? 0 : n.row(parentStates) * n.states.length;
			int len = parentStates == null ? n.cpt.length : n.states.length;
			float[] r = target != null && target.length >= len ? target : new float[len];
			System.arraycopy(n.cpt, from, r, 0, len);
			return r;
		} catch (BnNet.Fail f) {
			return fail(f, node, null);
		}
	}

	static synchronized void EnterFinding_bn(long node, int state) {
		try {
			BnNode n = node(node);
			if (state < 0 || state >= n.states.length) throw new BnNet.Fail("no state " + state + " in node " + n.name, 0);
			n.finding = state;
			n.net.changed();
		} catch (BnNet.Fail f) {
			fail(f, node, null);
		}
	}

	/**
	 * Works on an uncompiled net too. The posterior is computed from the tables and findings on
	 * first request and cached until a finding, link or table changes.
	 */
	static synchronized float[] GetNodeBeliefs_bn(long node) {
		try {
			return node(node).net.beliefs(node(node)).clone();
		} catch (BnNet.Fail f) {
			return fail(f, node, null);
		}
	}

	// ---------------------------------------------------------------- node lists

	static synchronized int LengthNodeList_bn(long list) {
		try {
			return get(list, ListRec.class, "node list").nodes.size();
		} catch (BnNet.Fail f) {
			return fail(f, list, -1);
		}
	}

	static synchronized long NthNode_bn(long list, int index) {
		try {
			BnNode n = get(list, ListRec.class, "node list").nodes.get(index);
			return n == null ? 0 : n.handle;
		} catch (BnNet.Fail f) {
			return fail(f, list, 0L);
		} catch (IndexOutOfBoundsException e) {
			return fail(new BnNet.Fail("index " + index + " out of range of node list", 0), list, 0L);
		}
	}

	static synchronized void DeleteNodeList_bn(long list) {
		if (objects.get(list) instanceof ListRec) objects.remove(list);
	}

	// ---------------------------------------------------------------- not supported by the stand-in

	static void AbsorbNodes_bn(long a) { no(a, null); }
	static void AddDBCasesToCaseset_cs(long a, long b, double c, long d, String e, String f, String g, String h) { no(a, null); }
	static void AddFileToCaseset_cs(long a, long b, double c, String d) { no(a, null); }
	static long AddNetListener_bn(long a, long b, NeticaListener c, int d) { return no(a, 0L); }
	static long AddNodeListener_bn(long a, long b, NeticaListener c, int d) { return no(a, 0L); }
	static void AddNodesFromDB_bn(long a, long b, String c, String d, String e, String f) { no(a, null); }
	static void AddNodeStates_bn(long a, int b, String c, int d, double e) { no(a, null); }
	static void AddNodeToList_bn(long a, long b, int c) { no(a, null); }
	static void AddNodeToNodeset_bn(long a, String b) { no(a, null); }
	static int ArgumentChecking_ns(int a, long b) { return no(b, 0); }
	static int CalcNodeState_bn(long a) { return no(a, 0); }
	static double CalcNodeValue_bn(long a) { return no(a, 0.0); }
	static String ControlConcurrency_ns(long a, String b, String c) { return no(a, null); }
	static String ControlNetCaching_bn(long a, String b, String c, long d) { return no(a, null); }
	static long CopyNet_bn(long a, String b, long c, String d) { return no(a, 0L); }
	static long CopyNodes_bn(long a, long b, String c) { return no(a, 0L); }
	static String CreateCustomReport_bn(long a, long b, String c, String d) { return no(a, null); }
	static void DeleteCaseset_cs(long a) { no(a, null); }
	static void DeleteDBManager_cs(long a) { no(a, null); }
	static void DeleteLink_bn(int a, long b) { no(b, null); }
	static void DeleteNetTester_bn(long a) { no(a, null); }
	static void DeleteNode_bn(long a) { no(a, null); }
	static void DeleteNodeTables_bn(long a) { no(a, null); }
	static void DeleteRandomGen_ns(long a) { no(a, null); }
	static void DeleteSensvToFinding_bn(long a) { no(a, null); }
	static void EnterAction_bn(long a, int b) { no(a, null); }
	static void EnterActionRandomized_bn(long a, float[] b) { no(a, null); }
	static void EnterActionValue_bn(long a, double b) { no(a, null); }
	static void EnterFindingNot_bn(long a, int b) { no(a, null); }
	static void EnterNodeCalibration_bn(long a, float[] b) { no(a, null); }
	static void EnterNodeGaussian_bn(long a, double b, double c) { no(a, null); }
	static void EnterNodeInterval_bn(long a, double b, double c) { no(a, null); }
	static void EnterNodeLikelihood_bn(long a, float[] b) { no(a, null); }
	static void EnterNodeValue_bn(long a, double b) { no(a, null); }
	static void EquationToTable_bn(long a, int b, boolean c, boolean d) { no(a, null); }
	static void ExecuteDBSql_cs(long a, String b, String c) { no(a, null); }
	static long ExpandNet_bn(long a, int b, double c, double d, String e) { return no(a, 0L); }
	static void FadeCPTable_bn(long a, double b) { no(a, null); }
	static double FindingsProbability_bn(long a) { return no(a, 0.0); }
	static int GenerateRandomCase_bn(long a, int b, double c, long d) { return no(a, 0); }
	static double GenerateRandomNumbers_ns(long a, double[] b, int c, String d) { return no(a, 0.0); }
	static String GetAllNodesets_bn(long a, boolean b, int c) { return no(a, null); }
	static int GetNetAutoUpdate_bn(long a) { return no(a, 0); }
	static String GetNetComment_bn(long a) { return no(a, null); }
	static long GetNetElimOrder_bn(long a) { return no(a, 0L); }
	static String GetNetFileName_bn(long a) { return no(a, null); }
	static String GetNetIcon_bn(long a) { return no(a, null); }
	static void GetNetNthUserField_bn(long a, int b, String[] c, byte[] d, int[] e, int f) { no(a, null); }
	static String GetNetTitle_bn(long a) { return no(a, null); }
	static byte[] GetNetUserField_bn(long a, String b, int[] c, int d) { return no(a, null); }
	static long GetNodeAtTime_bn(long a, String b, double[] c, int d) { return no(a, 0L); }
	static String GetNodeComment_bn(long a) { return no(a, null); }
	static String GetNodeEquation_bn(long a) { return no(a, null); }
	static float[] GetNodeExpectedUtils_bn(long a) { return no(a, null); }
	static double GetNodeExpectedValue_bn(long a, double[] b, double[] c, double[] d) { return no(a, 0.0); }
	static double GetNodeExperience_bn(long a, int[] b) { return no(a, 0.0); }
	static int GetNodeFinding_bn(long a) { return no(a, 0); }
	static double GetNodeFuncReal_bn(long a, int[] b) { return no(a, 0.0); }
	static int GetNodeFuncState_bn(long a, int[] b) { return no(a, 0); }
	static String GetNodeIcon_bn(long a) { return no(a, null); }
	static String GetNodeInputName_bn(long a, int b) { return no(a, null); }
	static int GetNodeLabel_bn(long a, String[] b, int c, String d) { return no(a, 0); }
	static double[] GetNodeLevels_bn(long a) { return no(a, null); }
	static float[] GetNodeLikelihood_bn(long a, float[] b) { return no(a, null); }
	static void GetNodeNthUserField_bn(long a, int b, String[] c, byte[] d, int[] e, int f) { no(a, null); }
	static String GetNodeStateComment_bn(long a, int b) { return no(a, null); }
	static int GetNodeStateLabel_bn(long a, int b, String[] c, int d, String e) { return no(a, 0); }
	static String GetNodeStateTitle_bn(long a, int b) { return no(a, null); }
	static int GetNodeType_bn(long a) { return no(a, 0); }
	static double GetNodeValueEntered_bn(long a) { return no(a, 0.0); }
	static void GetNodeVisPosition_bn(long a, int b, double[] c) { no(a, null); }
	static String GetNodeVisStyle_bn(long a, long b) { return no(a, null); }
	static long GetNthNet_bn(int a, long b) { return no(b, 0L); }
	static String GetRandomGenState_ns(long a, String b) { return no(a, null); }
	static void GetRelatedNodes_bn(long a, String b, long c) { no(a, null); }
	static void GetRelatedNodesMult_bn(long a, String b, long c) { no(a, null); }
	static byte[] GetStreamContents_ns(long a) { return no(a, null); }
	static double GetTestConfusion_bn(long a, long b, int c, int d) { return no(a, 0.0); }
	static double GetTestErrorRate_bn(long a, long b) { return no(a, 0.0); }
	static double GetTestLogLoss_bn(long a, long b) { return no(a, 0.0); }
	static double GetTestQuadraticLoss_bn(long a, long b) { return no(a, 0.0); }
	static boolean HasNodeTable_bn(long a, boolean[] b) { return no(a, false); }
	static int InputNamed_bn(String a, long b) { return no(b, 0); }
	static void InsertFindingsIntoDB_bn(long a, long b, String c, String d, String e) { no(a, null); }
	static boolean IsBeliefUpdated_bn(long a) { return no(a, false); }
	static boolean IsNodeDeterministic_bn(long a) { return no(a, false); }
	static boolean IsNodeInNodeset_bn(long a, String b) { return no(a, false); }
	static boolean IsNodeRelated_bn(long a, String b, long c) { return no(a, false); }
	static double JointProbability_bn(long a, int[] b) { return no(a, 0.0); }
	static double LimitMemoryUsage_ns(double a, long b) { return no(b, 0.0); }
	static void MostProbableConfig_bn(long a, int[] b, int c) { no(a, null); }
	static double MutualInfo_bn(long a, long b) { return no(a, 0.0); }
	static long NewCaseset_cs(String a, long b) { return no(b, 0L); }
	static long NewDBManager_cs(String a, String b, long c) { return no(c, 0L); }
	static long NewMemoryStream_ns(String a, long b, String c) { return no(b, 0L); }
	static long NewNetTester_bn(long a, long b, int c) { return no(a, 0L); }
	static long NewNodeList2_bn(int a, long b) { return no(b, 0L); }
	static long NewRandomGenerator_ns(String a, long b, String c) { return no(b, 0L); }
	static long NewSensvToFinding_bn(long a, long b, int c) { return no(a, 0L); }
	static long NodeNamed_bn(String a, long b) { return no(b, 0L); }
	static void ReadNetFindings2_bn(long[] a, long b, boolean c, long d, long[] e, double[] f) { no(b, null); }
	static int RedoNetOper_bn(long a, double b) { return no(a, 0); }
	static void RemoveNodeFromNodeset_bn(long a, String b) { no(a, null); }
	static void RemoveNodeState_bn(long a, int b) { no(a, null); }
	static void ReorderNodesets_bn(long a, String b, int c) { no(a, null); }
	static void ReorderNodeStates_bn(long a, int[] b) { no(a, null); }
	static String ReportJunctionTree_bn(long a) { return no(a, null); }
	static void RetractNodeFindings_bn(long a) { no(a, null); }
	static void ReverseLink_bn(long a, long b) { no(a, null); }
	static void ReviseCPTsByCaseFile_bn(long a, long b, int c, double d) { no(a, null); }
	static void ReviseCPTsByFindings_bn(long a, int b, double c) { no(a, null); }
	static char SetCaseFileDelimChar_ns(char a, long b) { return no(b, '\0'); }
	static char SetMissingDataChar_ns(char a, long b) { return no(b, '\0'); }
	static void SetNetAutoUpdate_bn(long a, int b) { no(a, null); }
	static void SetNetComment_bn(long a, String b) { no(a, null); }
	static void SetNetElimOrder_bn(long a, long b) { no(a, null); }
	static void SetNetIcon_bn(long a, String b) { no(a, null); }
	static void SetNetName_bn(long a, String b) { no(a, null); }
	static void SetNetNumUndos_bn(long a, int b, double c, String d) { no(a, null); }
	static void SetNetRandomGen_bn(long a, long b, boolean c) { no(a, null); }
	static void SetNetTitle_bn(long a, String b) { no(a, null); }
	static void SetNetUserField_bn(long a, String b, byte[] c, int d, int e) { no(a, null); }
	static void SetNodeComment_bn(long a, String b) { no(a, null); }
	static void SetNodeEquation_bn(long a, String b) { no(a, null); }
	static void SetNodeExperience_bn(long a, int[] b, double c) { no(a, null); }
	static void SetNodeFuncReal_bn(long a, int[] b, double c) { no(a, null); }
	static void SetNodeFuncState_bn(long a, int[] b, int c) { no(a, null); }
	static void SetNodeIcon_bn(long a, String b) { no(a, null); }
	static void SetNodeInputDelay_bn(long a, int b, int c, String d) { no(a, null); }
	static void SetNodeInputName_bn(long a, int b, String c) { no(a, null); }
	static void SetNodeKind_bn(long a, int b) { no(a, null); }
	static void SetNodeLevels_bn(long a, int b, double[] c) { no(a, null); }
	static void SetNodeName_bn(long a, String b) { no(a, null); }
	static void SetNodePersistance_bn(long a, int b, String c) { no(a, null); }
	static int SetNodesetColor_bn(String a, int b, long c, int d) { return no(c, 0); }
	static void SetNodeStateComment_bn(long a, int b, String c) { no(a, null); }
	static void SetNodeStateName_bn(long a, int b, String c) { no(a, null); }
	static void SetNodeStateTitle_bn(long a, int b, String c) { no(a, null); }
	static void SetNodeVisFont_bn(long a, long b, String c, double d, int e) { no(a, null); }
	static void SetNodeVisHidden_bn(long a, long b, boolean c) { no(a, null); }
	static void SetNodeVisMaxStates_bn(long a, long b, int c) { no(a, null); }
	static void SetNodeVisPosition_bn(long a, int b, double c, double d) { no(a, null); }
	static void SetNodeVisSize_bn(long a, long b, double c, double d) { no(a, null); }
	static void SetNodeVisStyle_bn(long a, long b, String c) { no(a, null); }
	static long SetStreamContents_ns(long a, byte[] b, boolean c) { return no(a, 0L); }
	static void SetStreamPassword_ns(long a, String b) { no(a, null); }
	static double SizeCompiledNet_bn(long a, int b) { return no(a, 0.0); }
	static void SwitchNodeParent_bn(int a, long b, long c) { no(b, null); }
	static void TestFaultRecovery_ns(long a, int b) { no(a, null); }
	static void TestWithCaseset_bn(long a, long b) { no(a, null); }
	static void UncompileNet_bn(long a) { no(a, null); }
	static int UndoNetLastOper_bn(long a, double b) { return no(a, 0); }
	static double VarianceOfReal_bn(long a, long b) { return no(a, 0.0); }
	static void WriteCaseset_cs(long a, long b, String c) { no(a, null); }
	static long WriteNetFindings_bn(long a, long b, long c, double d) { return no(a, 0L); }
}
