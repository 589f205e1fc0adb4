/*
 * Rewrites fully qualified class names through a fixed lookup table that the static initializer
 * fills once, when the class loads. resolveClassName first replaces each "expmicrosys" substring
 * in the input with "phm" and then looks the result up. A hit returns the mapped name; a miss
 * returns the rewritten input, so a non-null name never comes back as null. The table is static
 * and shared by every instance, and after loading it is only read. Several source names can lead
 * to one target, so the mapping cannot be reversed by simply swapping keys and values.
 */
package plugin.projconverter;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides the mapping of type 2 project class names
 * from their unobfuscated names to their obfuscated names.
 *
 */
public class UnobfType2ObfType2ClassMap implements ClassNameResolver {

	/**
	 * Keys are exact fully qualified source names, so matching is case-sensitive and a package
	 * prefix alone never matches. Putting a key a second time would keep only the later value.
	 */
	private final static Map<String, String> classMap = new HashMap<String, String>();

	static {

		// Names under the com.solralia.bnet, model, daccess and core packages. The com.solralia.project
		// block below maps the same simple names to the same targets, so a change here needs the
		// matching change there.
		classMap.put("com.solralia.bnet.BNet", "ss.a4");
		classMap.put("com.solralia.bnet.BNode", "ss.a5");
		classMap.put("com.solralia.bnet.DecisionNode", "ss.a6");
		classMap.put("com.solralia.bnet.DecisionNodeManager", "ss.a7");
		classMap.put("com.solralia.bnet.FaultNode", "ss.a8");
		classMap.put("com.solralia.bnet.FaultNodeManager", "ss.a9");
		classMap.put("com.solralia.model.ModelSettings", "ss.b0");
		classMap.put("com.solralia.model.ObservedSignalManager", "ss.b1");
		classMap.put("com.solralia.model.ObservedTagManager", "ss.b2");
		classMap.put("com.solralia.model.OfflineDataSetManager", "ss.b3");
		classMap.put("com.solralia.model.OnlineDataSetManager", "ss.b4");
		classMap.put("com.solralia.model.Phase", "ss.b5");
		classMap.put("com.solralia.model.PhaseManager", "ss.b6");
		classMap.put("com.solralia.model.PredictedSignalManager", "ss.b7");
		classMap.put("com.solralia.model.PredictedTagManager", "ss.b8");
		classMap.put("com.solralia.model.PredictiveModelManager", "ss.b9");
		// The targets in this list do not follow key order, so a target is found only by reading
		// its own entry and never by counting from a neighbour.
		classMap.put("com.solralia.model.Model", "ss.b_");
		classMap.put("com.solralia.bnet.NodeManager", "ss.ba");
		classMap.put("com.solralia.daccess.DataCache", "ss.bb");
		classMap.put("com.solralia.daccess.DataSet", "ss.bc");
		classMap.put("com.solralia.daccess.ExcludedDataPoints", "ss.bd");
		classMap.put("com.solralia.daccess.ExcludedDataWindow", "ss.be");
		classMap.put("com.solralia.daccess.OfflineDataSet", "ss.bf");
		classMap.put("com.solralia.daccess.OnlineDataSet", "ss.bg");
		classMap.put("com.solralia.daccess.RULDataCache", "ss.bh");
		classMap.put("com.solralia.daccess.StreamBinding", "ss.bi");
		classMap.put("com.solralia.core.ComponentDisplay", "ss.bj");
		classMap.put("com.solralia.core.Display", "ss.bk");
		classMap.put("com.solralia.core.LabelDisplay", "ss.bl");
		classMap.put("com.solralia.core.MComponent", "ss.bm");
		classMap.put("com.solralia.core.MLabel", "ss.bn");
		classMap.put("com.solralia.model.ObservedSignalName", "ss.bo");
		classMap.put("com.solralia.model.PredictedSignalName", "ss.bp");
		classMap.put("com.solralia.model.ResidualSignalName", "ss.bq");
		classMap.put("com.solralia.core.SignalDisplay", "ss.br");
		classMap.put("com.solralia.core.StateDisplay", "ss.bs");
		classMap.put("com.solralia.model.ApplicOptions", "ss.bt");
		classMap.put("com.solralia.model.ComponentManager", "ss.bu");
		classMap.put("com.solralia.model.CorrelationModel", "ss.bv");
		classMap.put("com.solralia.model.CorrelationModelManager", "ss.bw");
		classMap.put("com.solralia.model.DecisionExpertManager", "ss.bx");
		classMap.put("com.solralia.model.DegradationSignalManager", "ss.by");
		classMap.put("com.solralia.model.LabelManager", "ss.bz");
		classMap.put("com.solralia.model.PrognosticModelManager", "ss.ca");
		classMap.put("com.solralia.model.ResidualSignalManager", "ss.cb");
		classMap.put("com.solralia.model.TrainingDataReducer", "ss.cc");
		classMap.put("com.solralia.core.AliasManager", "ss.cd");
		classMap.put("com.solralia.core.DegradationSignal", "ss.ce");
		classMap.put("com.solralia.core.Manager", "ss.cf");
		classMap.put("com.solralia.core.RecentFilePaths", "ss.cg");
		// Mirror of the block above for the com.solralia.project layout. Here the display classes and
		// the *SignalName classes sit under gui and the core classes under utils, yet they still
		// reach the same targets.
		classMap.put("com.solralia.project.bnet.BNet", "ss.a4");
		classMap.put("com.solralia.project.bnet.BNode", "ss.a5");
		classMap.put("com.solralia.project.bnet.DecisionNode", "ss.a6");
		classMap.put("com.solralia.project.bnet.DecisionNodeManager", "ss.a7");
		classMap.put("com.solralia.project.bnet.FaultNode", "ss.a8");
		classMap.put("com.solralia.project.bnet.FaultNodeManager", "ss.a9");
		classMap.put("com.solralia.project.model.ModelSettings", "ss.b0");
		classMap.put("com.solralia.project.model.ObservedSignalManager", "ss.b1");
		classMap.put("com.solralia.project.model.ObservedTagManager", "ss.b2");
		classMap.put("com.solralia.project.model.OfflineDataSetManager", "ss.b3");
		classMap.put("com.solralia.project.model.OnlineDataSetManager", "ss.b4");
		classMap.put("com.solralia.project.model.Phase", "ss.b5");
		classMap.put("com.solralia.project.model.PhaseManager", "ss.b6");
		classMap.put("com.solralia.project.model.PredictedSignalManager", "ss.b7");
		classMap.put("com.solralia.project.model.PredictedTagManager", "ss.b8");
		classMap.put("com.solralia.project.model.PredictiveModelManager", "ss.b9");
		classMap.put("com.solralia.project.model.Model", "ss.b_");
		classMap.put("com.solralia.project.bnet.NodeManager", "ss.ba");
		classMap.put("com.solralia.project.daccess.DataCache", "ss.bb");
		classMap.put("com.solralia.project.daccess.DataSet", "ss.bc");
                 classMap.put("com.solralia.project.daccess.ExcludedDataPoints", "ss.bd");
		classMap.put("com.solralia.project.daccess.ExcludedDataWindow", "ss.be");
                classMap.put("com.solralia.project.daccess.OfflineDataSet", "ss.bf");
		classMap.put("com.solralia.project.daccess.OnlineDataSet", "ss.bg");
                classMap.put("com.solralia.project.daccess.RULDataCache", "ss.bh");
		classMap.put("com.solralia.project.daccess.StreamBinding", "ss.bi");
		classMap.put("com.solralia.project.gui.ComponentDisplay", "ss.bj");
                classMap.put("com.solralia.project.gui.Display", "ss.bk");
		classMap.put("com.solralia.project.gui.LabelDisplay", "ss.bl");
		classMap.put("com.solralia.project.gui.MComponent", "ss.bm");
		classMap.put("com.solralia.project.gui.MLabel", "ss.bn");
		classMap.put("com.solralia.project.gui.ObservedSignalName", "ss.bo");
                classMap.put("com.solralia.project.gui.PredictedSignalName", "ss.bp");
		classMap.put("com.solralia.project.gui.ResidualSignalName", "ss.bq");
                classMap.put("com.solralia.project.gui.SignalDisplay", "ss.br");
		classMap.put("com.solralia.project.gui.StateDisplay", "ss.bs");
		classMap.put("com.solralia.project.model.ApplicOptions", "ss.bt");
		classMap.put("com.solralia.project.model.ComponentManager", "ss.bu");
		classMap.put("com.solralia.project.model.CorrelationModel", "ss.bv");
		classMap.put("com.solralia.project.model.CorrelationModelManager", "ss.bw");
		classMap.put("com.solralia.project.model.DecisionExpertManager", "ss.bx");
		classMap.put("com.solralia.project.model.DegradationSignalManager", "ss.by");
		classMap.put("com.solralia.project.model.LabelManager", "ss.bz");
		classMap.put("com.solralia.project.model.PrognosticModelManager", "ss.ca");
		classMap.put("com.solralia.project.model.ResidualSignalManager", "ss.cb");
		classMap.put("com.solralia.project.model.TrainingDataReducer", "ss.cc");
		classMap.put("com.solralia.project.utils.AliasManager", "ss.cd");
		classMap.put("com.solralia.project.utils.DegradationSignal", "ss.ce");
		classMap.put("com.solralia.project.utils.Manager", "ss.cf");
		classMap.put("com.solralia.project.utils.RecentFilePaths", "ss.cg");
		// Only the com.solralia.utils spelling of these classes is listed; there is no com.solralia.project
		// variant.
		classMap.put("com.solralia.utils.CompositeFaultDetector", "ss.cs");
		classMap.put("com.solralia.utils.CompositeObservedSignal", "ss.ct");
		classMap.put("com.solralia.utils.CompositePredictedSignal", "ss.cu");
		classMap.put("com.solralia.utils.CompositeResidualSignal", "ss.cv");
		classMap.put("com.solralia.utils.ElapsedTimeSignal", "ss.cy");
		// A nested type is keyed by its binary name, with "$" between outer and inner class. A
		// caller passing the dot-separated canonical form of the same type gets a miss, and that
		// name passes through unchanged.
		classMap.put("com.solralia.utils.ElapsedTimeSignal$ELAPSED_TIME_UNITS", "ss.cy$a");
		classMap.put("com.solralia.utils.RULTag", "ss.dd");
		// This entry's target is a full package path rather than a short ss-prefixed name, so the
		// resolved name keeps a package structure.
		classMap.put("com.solralia.daccess.DataStream", "com.solralia.core.daccess.DataStream");
		classMap.put("com.solralia.model.FaultDetectorManager", "ss.r");
		classMap.put("com.solralia.model.RULFaultDetectorManager", "ss.ag");
		classMap.put("com.solralia.model.RULSignalManager", "ss.ah");
		// These targets use the plugin.ss prefix. Short parts such as b1 or b0 also appear under
		// the plain ss prefix above, but the two prefixes make them different names, so the
		// entries do not collide.
		classMap.put("plugin.tool.validation_kernel.DELTA", "plugin.ss.b1");
		classMap.put("plugin.tool.validation_kernel.NOISE", "plugin.ss.b2");
		classMap.put("plugin.tool.validation_kernel.RANGE", "plugin.ss.b3");
		classMap.put("plugin.tool.validation_kernel.SPC", "plugin.ss.b4");
		classMap.put("plugin.tool.validation_kernel.THRESHOLD", "plugin.ss.b5");
		classMap.put("plugin.tool.validation_kernel.ADAPTIVE_MEAN", "plugin.ss.b_");
		classMap.put("plugin.tool.validation_kernel.ADAPTIVE_VAR", "plugin.ss.b0");
		// This is the last entry. Because the initializer finishes before any instance exists,
		// every entry is already present by the first resolveClassName call.
		classMap.put("plugin.progmodel.pace.PACEState", "plugin.ss.bs");
	}

	/**
	 * Resolves in two steps: a substring rewrite, then a single exact-key lookup. Neither step
	 * trims or normalises the name any further. A null input fails at the replace call, before the
	 * map is consulted.
	 */
	@Override
	public String resolveClassName(String className) {
		// so hacky...
		className = className.replace("expmicrosys", "phm");
		// get returns null for any name not listed. That includes a listed simple name under a
		// package that is not listed.
		String mapClass = classMap.get(className);
		// Example: the gui Display key and the core Display key both return ss.bk. An unlisted
		// input such as "x.expmicrosys.Y" comes back as "x.phm.Y", so the substitution shows even
		// when there is no hit.
		return mapClass == null ? className : mapClass;
	}

}
