/*
 * Maps fully qualified class names read from a project file's class attributes to replacement
 * names, using a fixed table filled once in a static initializer. It implements ClassNameResolver,
 * so ClassReplacingReader can call it for each class attribute value it finds, and
 * ObfType2ObfClassMap applies it after its parent mapping. The table is shared by all instances
 * and is written only while the class initializes. After that it is only read. Any name missing
 * from the table comes back unchanged.
 */
package plugin.projconverter;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances hold no state of their own. Every instance reads the same static table, so creating
 * one per resolver, as ObfType2ObfClassMap does, duplicates nothing.
 */
public class ObfClassMap implements ClassNameResolver {

	/**
	 * Keys must match the attribute text exactly and case-sensitively. No target value is also a
	 * key, so resolving a name that was already resolved returns it unchanged. That is why
	 * chaining this map after another resolver is harmless.
	 */
	private static final Map<String, String> classMap = new HashMap<String, String>();
	static {
		classMap.put("com.solralia.project.bnet.BNet", 							"phm.g6");
		classMap.put("com.solralia.model.UCond", 								"phm._r");
		classMap.put("com.solralia.project.bnet.BNode", 							"phm.zz");
		classMap.put("com.solralia.project.bnet.DecisionNode", 					"phm.vs");
		classMap.put("com.solralia.project.bnet.DecisionNodeManager", 			"phm.po");
		classMap.put("com.solralia.project.bnet.FaultNode", 						"phm.hc");
		classMap.put("com.solralia.project.bnet.FaultNodeManager", 				"phm.c8");
		classMap.put("com.solralia.project.model.ProjectSettings", 				"phm.ae");
		classMap.put("com.solralia.project.model.ObservedSignalManager", 		"phm.di");
		classMap.put("com.solralia.project.model.ObservedTagManager", 			"phm.wb");
		classMap.put("com.solralia.project.model.OfflineDataSetManager", 		"phm.dv");
		classMap.put("com.solralia.project.model.OnlineDataSetManager", 			"phm.sv");
		classMap.put("com.solralia.project.model.Phase", 						"phm.ej");
		classMap.put("com.solralia.project.model.PhaseManager", 					"phm.nu");
		classMap.put("com.solralia.project.model.PredictedSignalManager", 		"phm.lg");
		classMap.put("com.solralia.project.model.PredictedTagManager", 			"phm.ht");
		classMap.put("com.solralia.project.model.PredictiveModelManager", 		"phm.ml");
		classMap.put("com.solralia.project.model.Project", 						"phm.ts");
		classMap.put("com.solralia.project.bnet.NodeManager", 					"phm.jf");
		classMap.put("com.solralia.project.daccess.DataCache", 					"phm.qj");
		classMap.put("com.solralia.project.daccess.DataSet", 					"phm.jh");
		classMap.put("com.solralia.project.daccess.ExcludedDataPoints", 			"phm.w1");
		classMap.put("com.solralia.project.daccess.ExcludedDataWindow", 			"phm.xv");
		classMap.put("com.solralia.project.daccess.OfflineDataSet", 				"phm.f3");
		classMap.put("com.solralia.project.daccess.OnlineDataSet", 				"phm.hj");
		classMap.put("com.solralia.project.daccess.RULDataCache", 				"phm._k");
		classMap.put("com.solralia.project.daccess.StreamBinding", 				"phm.zq");
		classMap.put("com.solralia.project.gui.ComponentDisplay", 				"phm.ji");
		classMap.put("com.solralia.project.gui.Display", 						"phm.iq");
		classMap.put("com.solralia.project.gui.LabelDisplay", 					"phm.iv");
		classMap.put("com.solralia.project.gui.MComponent", 						"phm.lf");
		classMap.put("com.solralia.project.gui.MLabel", 							"phm.pn");
		classMap.put("com.solralia.project.gui.ObservedSignalName", 				"phm.b7");
		classMap.put("com.solralia.project.gui.PredictedSignalName", 			"phm.e0");
		classMap.put("com.solralia.project.gui.ResidualSignalName", 				"phm.zh");
		classMap.put("com.solralia.project.gui.SignalDisplay", 					"phm.cw");
		classMap.put("com.solralia.project.gui.StateDisplay", 					"phm.s0");
		classMap.put("com.solralia.project.model.ApplicOptions", 				"phm.rn");
		classMap.put("com.solralia.project.model.ComponentManager", 				"phm.zy");
		classMap.put("com.solralia.project.model.CorrelationModel", 				"phm.sl");
		classMap.put("com.solralia.project.model.CorrelationModelManager", 		"phm.by");
		classMap.put("com.solralia.project.model.DecisionExpertManager", 		"phm.md");
		classMap.put("com.solralia.project.model.DegradationSignalManager", 		"phm.gl");
		classMap.put("com.solralia.project.model.LabelManager", 					"phm.l7");
		classMap.put("com.solralia.project.model.PrognosticModelManager", 		"phm.r2");
		classMap.put("com.solralia.project.model.ResidualSignalManager", 		"phm.dw");
		classMap.put("com.solralia.project.model.CalibrationDataReducer", 		"phm.id");
		classMap.put("com.solralia.project.utils.AliasManager", 					"phm.gc");
		classMap.put("com.solralia.project.utils.DegradationSignal", 			"phm.eg");
		classMap.put("com.solralia.project.utils.Manager", 						"phm._9");
		classMap.put("com.solralia.project.utils.RecentFilePaths", 				"phm.f9");
		classMap.put("com.solralia.project.utils.PlotInfo",			 			"phm._e");
		classMap.put("com.solralia.project.utils.TraceSpec", 					"phm.ti");
		classMap.put("com.solralia.model.FaultDetectorManager", 					"phm.s");
		classMap.put("com.solralia.model.RULFaultDetectorManager", 				"phm.nt");
		classMap.put("com.solralia.model.RULSignalManager", 						"phm.t_");
		classMap.put("com.solralia.utils.CompositeFaultDetector", 				"phm.b3");
		classMap.put("com.solralia.utils.CompositeObservedSignal", 				"phm.y0");
		classMap.put("com.solralia.utils.CompositePredictedSignal", 				"phm.el");
		classMap.put("com.solralia.utils.CompositeResidualSignal", 				"phm.sh");
		classMap.put("com.solralia.utils.ElapsedTimeSignal", 					"phm.kh");
		// Nested types are keyed with '$', as they appear in serialized class names. A lookup that
		// used '.' before ELAPSED_TIME_UNITS would miss this entry. The outer class has its own
		// entry because each attribute is resolved separately.
		classMap.put("com.solralia.utils.ElapsedTimeSignal$ELAPSED_TIME_UNITS", 	"phm.kh$h");
		classMap.put("com.solralia.utils.RULTag", 								"phm.lk");
		// Not every target uses the short prefix. This entry keeps the simple name and only moves
		// the class to another package.
		classMap.put("com.solralia.daccess.DataStream", 							"com.solralia.core.daccess.DataStream");
		// Plugin classes map to targets under a plugin prefix rather than the short prefix used
		// above.
		classMap.put("plugin.tool.validation_kernel.DELTA", 				"plugin.phm.v");
		classMap.put("plugin.tool.validation_kernel.NOISE", 				"plugin.phm.w");
		classMap.put("plugin.tool.validation_kernel.RANGE", 				"plugin.phm.x");
		classMap.put("plugin.tool.validation_kernel.SPC", 					"plugin.phm.y");
		classMap.put("plugin.tool.validation_kernel.THRESHOLD", 			"plugin.phm.z");
		classMap.put("plugin.tool.validation_kernel.ADAPTIVE_MEAN", 		"plugin.phm.t");
		classMap.put("plugin.tool.validation_kernel.ADAPTIVE_VAR", 			"plugin.phm.u");
		classMap.put("plugin.progmodel.pace.PACEState", 					"plugin.phm.k");
	}
	
	
	/**
	 * Never returns null for a non-null name. ClassReplacingReader's fallback for a null result
	 * therefore never runs with this resolver, but an identity result produces the same output
	 * text anyway.
	 */
	@Override
	public String resolveClassName(String className) {
		// A single hash lookup. For example, "plugin.progmodel.pace.PACEState" yields
		// "plugin.phm.k", while "java.util.ArrayList" is not a key and yields null here. A null
		// className is accepted by HashMap.get and also yields null.
		String mapClass = classMap.get(className);
		// On a miss, the input itself is returned so callers can substitute the result without
		// checking it. For "java.util.ArrayList" the caller gets "java.util.ArrayList" back.
		return mapClass == null ? className : mapClass;
	}

}
