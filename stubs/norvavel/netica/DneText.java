/*
 * Stand-in for part of the vendor's native Bayesian-net library (see NETICA.java): the writer and
 * reader of the subset of the .dne text format that the program writes and imports (discrete
 * nodes: kind, states, parents, probs, title, comment and user fields; other entries are skipped).
 */
package norvavel.netica;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DneText {
	private static final String[] KINDS = {"", "NATURE", "CONSTANT", "DECISION", "UTILITY", "DISCONNECTED"};
	private static final String PUNCT = "{}()=;,";

	static String write(BnNet net) {
		StringBuilder b = new StringBuilder("// ~->[DNET-1]->~\n\nbnet " + net.name + " {\n");
		for (BnNode n : net.nodes) {
			b.append("\nnode ").append(n.name).append(" {\n\tkind = ").append(KINDS[n.kind]);
			b.append(";\n\tdiscrete = TRUE;\n\tchance = CHANCE;\n");
			boolean named = true;
			for (String s : n.states) named &= s != null;
			if (named) b.append("\tstates = (").append(String.join(", ", n.states)).append(");\n");
			else b.append("\tnumstates = ").append(n.states.length).append(";\n");
			b.append("\tparents = (");
			for (int i = 0; i < n.parents.size(); i++) b.append(i > 0 ? ", " : "").append(n.parents.get(i).name);
			b.append(");\n");
			if (n.cpt != null) {
				b.append("\tprobs = \n\t\t(");
				for (int i = 0; i < n.cpt.length; i++)
					b.append(i == 0 ? "" : i % n.states.length == 0 ? ",\n\t\t " : ", ").append(Float.toString(n.cpt[i]));
				b.append(");\n");
			}
			if (!n.title.isEmpty()) b.append("\ttitle = ").append(quote(n.title)).append(";\n");
			if (!n.comment.isEmpty()) b.append("\tcomment = ").append(quote(n.comment)).append(";\n");
			if (!n.user.isEmpty()) {
				b.append("\tuser U1 {\n");
				for (Map.Entry<String, byte[]> e : n.user.entrySet())
					b.append("\t\t").append(e.getKey()).append(" = ").append(quote(new String(e.getValue(), StandardCharsets.UTF_8))).append(";\n");
				b.append("\t\t};\n");
			}
			b.append("\t};\n");
		}
		return b.append("};\n").toString();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** One entry: key = value; or key [label] { entries }; */
	private static final class Stmt {
		String key, label;
		Object value; // String (a string starts with '"'), List<Object>, or Block
		int line;
	}

	private static final class Block extends ArrayList<Stmt> {
	}

	private final String file;
	private final List<String> toks = new ArrayList<String>();
	private final List<Integer> lines = new ArrayList<Integer>();
	private int pos;

	private DneText(String file, String s) {
		this.file = file;
		int line = 1;
		for (int i = 0; i < s.length();) {
			char ch = s.charAt(i);
			if (ch == '\n') line++;
			if (Character.isWhitespace(ch)) i++;
			else if (s.startsWith("//", i)) {
				while (i < s.length() && s.charAt(i) != '\n') i++;
			} else if (PUNCT.indexOf(ch) >= 0) {
				add(String.valueOf(ch), line);
				i++;
			} else if (ch == '"') {
				StringBuilder b = new StringBuilder("\"");
				for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
					char c = s.charAt(i);
					if (c == '\\' && i + 1 < s.length()) c = s.charAt(++i);
					if (c == '\n') line++;
					b.append(c);
				}
				add(b.toString(), line);
				i++;
			} else {
				int j = i;
				while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && PUNCT.indexOf(s.charAt(j)) < 0
						&& s.charAt(j) != '"' && !s.startsWith("//", j)) j++;
				add(s.substring(i, j), line);
				i = j;
			}
		}
	}

	private void add(String t, int line) {
		toks.add(t);
		lines.add(line);
	}

	private BnNet.Fail fail(int line, String msg) {
		return new BnNet.Fail(file + ":" + line + ": " + msg, 0);
	}

	private int line() {
		return lines.isEmpty() ? 1 : lines.get(Math.min(pos, lines.size() - 1));
	}

	private boolean accept(String t) {
		if (pos < toks.size() && toks.get(pos).equals(t)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String t) {
		if (!accept(t)) throw fail(line(), "'" + t + "' expected");
	}

	private String atom() {
		if (pos >= toks.size()) throw fail(line(), "unexpected end of file");
		String t = toks.get(pos);
		if (t.length() == 1 && PUNCT.indexOf(t.charAt(0)) >= 0) throw fail(line(), "unexpected '" + t + "'");
		pos++;
		return t;
	}

	private Block block() {
		Block r = new Block();
		while (!accept("}")) {
			Stmt s = new Stmt();
			s.line = line();
			s.key = atom();
			if (accept("=")) s.value = value();
			else {
				if (pos < toks.size() && !toks.get(pos).equals("{")) s.label = atom();
				expect("{");
				s.value = block();
			}
			accept(";");
			r.add(s);
		}
		return r;
	}

	private Object value() {
		if (accept("(")) {
			List<Object> l = new ArrayList<Object>();
			if (!accept(")")) {
				do l.add(value()); while (accept(","));
				expect(")");
			}
			return l;
		}
		if (accept("{")) return block();
		String a = atom();
		return accept("{") ? block() : a;
	}

	private static String text(Object atom) {
		String s = atom instanceof String ? (String) atom : "";
		return s.startsWith("\"") ? s.substring(1) : s;
	}

	private static void flatten(Object v, List<String> into) {
		if (v instanceof Block) return;
		if (v instanceof List) for (Object o : (List<?>) v) flatten(o, into);
		else into.add(text(v));
	}

	/** Reads the text of a .dne file into the empty net. */
	static void read(String file, String text, BnNet net) {
		DneText d = new DneText(file, text);
		d.add("}", 0); // the file is read as the body of one block
		Stmt bnet = null;
		for (Stmt s : d.block())
			if (s.key.equals("bnet") && s.value instanceof Block) bnet = s;
		if (bnet == null) throw d.fail(1, "no bnet found");
		if (bnet.label != null) net.name = bnet.label;
		Map<BnNode, Stmt> nodeStmts = new LinkedHashMap<BnNode, Stmt>();
		for (Stmt s : block(bnet)) {
			if (!s.key.equals("node") || !(s.value instanceof Block)) continue;
			Map<String, Stmt> a = new HashMap<String, Stmt>();
			for (Stmt e : block(s)) a.put(e.key, e);
			// The library also supports continuous nodes. Here an explicit discrete = FALSE ends
			// the whole read with an error, and a node with no discrete entry is taken as
			// discrete.
			if (a.containsKey("discrete") && "FALSE".equals(text(a.get("discrete").value)))
				throw d.fail(s.line, "continuous nodes are not supported by the stand-in");
			List<String> states = new ArrayList<String>();
			if (a.containsKey("states")) flatten(a.get("states").value, states);
			else if (a.containsKey("numstates")) {
				for (int i = Integer.parseInt(text(a.get("numstates").value)); i > 0; i--) states.add(null);
			}
			BnNode n;
			try {
				n = NETICA.newNode(net, s.label, states.size());
				for (int i = 0; i < states.size(); i++) NETICA.checkName(n.states[i] = states.get(i), "state");
			} catch (BnNet.Fail f) {
				throw d.fail(s.line, f.getMessage());
			}
			if (a.containsKey("kind")) n.kind = Math.max(1, java.util.Arrays.asList(KINDS).indexOf(text(a.get("kind").value)));
			if (a.containsKey("title")) n.title = text(a.get("title").value);
			if (a.containsKey("comment")) n.comment = text(a.get("comment").value);
			if (a.containsKey("user"))
				for (Stmt u : block(a.get("user")))
					if (u.value instanceof String) n.user.put(u.key, text(u.value).getBytes(StandardCharsets.UTF_8));
			nodeStmts.put(n, s);
		}
		for (Map.Entry<BnNode, Stmt> e : nodeStmts.entrySet()) {
			Stmt parents = find(e.getValue(), "parents");
			if (parents == null) continue;
			List<String> names = new ArrayList<String>();
			flatten(parents.value, names);
			for (String p : names) {
				BnNode pn = net.node(p);
				if (pn == null) throw d.fail(parents.line, "no node named " + p);
				try {
					net.link(pn, e.getKey());
				} catch (BnNet.Fail f) {
					throw d.fail(parents.line, f.getMessage());
				}
			}
		}
		for (Map.Entry<BnNode, Stmt> e : nodeStmts.entrySet()) {
			Stmt probs = find(e.getValue(), "probs");
			if (probs == null) continue;
			BnNode n = e.getKey();
			List<String> nums = new ArrayList<String>();
			flatten(probs.value, nums);
			if (nums.size() != n.states.length * n.rows())
				throw d.fail(probs.line, "node " + n.name + " needs " + n.states.length * n.rows() + " probabilities, not " + nums.size());
			n.cpt = new float[nums.size()];
			for (int i = 0; i < nums.size(); i++) {
				try {
					n.cpt[i] = nums.get(i).startsWith("@") ? Float.NaN : Float.parseFloat(nums.get(i));
				} catch (NumberFormatException x) {
					throw d.fail(probs.line, "bad number " + nums.get(i));
				}
			}
		}
	}

	private static List<Stmt> block(Stmt s) {
		return s.value instanceof Block ? (Block) s.value : new Block();
	}

	private static Stmt find(Stmt node, String key) {
		Stmt r = null;
		for (Stmt e : block(node))
			if (e.key.equals(key)) r = e;
		return r;
	}
}
