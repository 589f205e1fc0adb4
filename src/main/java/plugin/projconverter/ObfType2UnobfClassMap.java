/*
 * Maps the short "ss." and "plugin.ss." class names to fully qualified com.solralia and plugin
 * class names. ProjectUpgradeReader uses it when a project file's first class value starts with
 * "ss." and com.solralia.project.model.Project can be loaded. resolveClassName first applies two
 * substring rewrites to the incoming name, then looks the result up in a static table filled once
 * at class load. Any name without an entry comes back in its rewritten form.
 */
package plugin.projconverter;

import java.util.HashMap;
import java.util.Map;

public class ObfType2UnobfClassMap implements ClassNameResolver {
    
    /**
     * Keys are exact class attribute values. A HashMap lookup needs the whole string to match, so
     * a prefix or partial name finds nothing. The table is written only in the static block, so
     * every instance reads the same fixed entries.
     */
    private static final Map<String,String> classMap = new HashMap<String, String>() ;
    static {
        classMap.put("ss.a4", "com.solralia.project.bnet.BNet");
        classMap.put("ss.a5", "com.solralia.project.bnet.BNode");
        classMap.put("ss.a6", "com.solralia.project.bnet.DecisionNode");
        classMap.put("ss.a7", "com.solralia.project.bnet.DecisionNodeManager");
        classMap.put("ss.a8", "com.solralia.project.bnet.FaultNode");
        classMap.put("ss.a9", "com.solralia.project.bnet.FaultNodeManager");

        // The "ss.b*" and "ss.c*" keys are not grouped by target package: model, bnet, daccess,
        // gui and utils targets are interleaved. "ss.b_" is a key of its own, distinct from
        // "ss.b0" through "ss.b9".
        classMap.put("ss.b0", "com.solralia.project.model.ProjectSettings");
        classMap.put("ss.b1", "com.solralia.project.model.ObservedSignalManager");
        classMap.put("ss.b2", "com.solralia.project.model.ObservedTagManager");
        classMap.put("ss.b3", "com.solralia.project.model.OfflineDataSetManager");
        classMap.put("ss.b4", "com.solralia.project.model.OnlineDataSetManager");
        classMap.put("ss.b5", "com.solralia.project.model.Phase");
        classMap.put("ss.b6", "com.solralia.project.model.PhaseManager");
        classMap.put("ss.b7", "com.solralia.project.model.PredictedSignalManager");
        classMap.put("ss.b8", "com.solralia.project.model.PredictedTagManager");
        classMap.put("ss.b9", "com.solralia.project.model.PredictiveModelManager");
        classMap.put("ss.b_", "com.solralia.project.model.Project");
        classMap.put("ss.ba", "com.solralia.project.bnet.NodeManager");
        classMap.put("ss.bb", "com.solralia.project.daccess.DataCache");
        classMap.put("ss.bc", "com.solralia.project.daccess.DataSet");
        classMap.put("ss.bd", "com.solralia.project.daccess.ExcludedDataPoints");
        classMap.put("ss.be", "com.solralia.project.daccess.ExcludedDataWindow");
        classMap.put("ss.bf", "com.solralia.project.daccess.OfflineDataSet");
        classMap.put("ss.bg", "com.solralia.project.daccess.OnlineDataSet");
        classMap.put("ss.bh", "com.solralia.project.daccess.RULDataCache");
        classMap.put("ss.bi", "com.solralia.project.daccess.StreamBinding");
        classMap.put("ss.bj", "com.solralia.project.gui.ComponentDisplay");
        classMap.put("ss.bk", "com.solralia.project.gui.Display");
        classMap.put("ss.bl", "com.solralia.project.gui.LabelDisplay");
        classMap.put("ss.bm", "com.solralia.project.gui.MComponent");
        classMap.put("ss.bn", "com.solralia.project.gui.MLabel");
        classMap.put("ss.bo", "com.solralia.project.gui.ObservedSignalName");
        classMap.put("ss.bp", "com.solralia.project.gui.PredictedSignalName");
        classMap.put("ss.bq", "com.solralia.project.gui.ResidualSignalName");
        classMap.put("ss.br", "com.solralia.project.gui.SignalDisplay");
        classMap.put("ss.bs", "com.solralia.project.gui.StateDisplay");
        classMap.put("ss.bt", "com.solralia.project.model.ApplicOptions");
        classMap.put("ss.bu", "com.solralia.project.model.ComponentManager");
        classMap.put("ss.bv", "com.solralia.project.model.CorrelationModel");
        classMap.put("ss.bw", "com.solralia.project.model.CorrelationModelManager");
        classMap.put("ss.bx", "com.solralia.project.model.DecisionExpertManager");
        classMap.put("ss.by", "com.solralia.project.model.DegradationSignalManager");
        classMap.put("ss.bz", "com.solralia.project.model.LabelManager");
        classMap.put("ss.ca", "com.solralia.project.model.PrognosticModelManager");
        classMap.put("ss.cb", "com.solralia.project.model.ResidualSignalManager");
        classMap.put("ss.cc", "com.solralia.project.model.CalibrationDataReducer");
        classMap.put("ss.cd", "com.solralia.project.utils.AliasManager");
        classMap.put("ss.ce", "com.solralia.project.utils.DegradationSignal");
        classMap.put("ss.cf", "com.solralia.project.utils.Manager");
        classMap.put("ss.cg", "com.solralia.project.utils.RecentFilePaths");
        // These three keys target com.solralia.model rather than com.solralia.project. The block
        // after them targets com.solralia.utils.
        classMap.put("ss.r", "com.solralia.model.FaultDetectorManager");
        classMap.put("ss.ag", "com.solralia.model.RULFaultDetectorManager");
        classMap.put("ss.ah", "com.solralia.model.RULSignalManager");
        classMap.put("ss.cs", "com.solralia.utils.CompositeFaultDetector");
        classMap.put("ss.ct", "com.solralia.utils.CompositeObservedSignal");
        classMap.put("ss.cu", "com.solralia.utils.CompositePredictedSignal");
        classMap.put("ss.cv", "com.solralia.utils.CompositeResidualSignal");
        classMap.put("ss.cy", "com.solralia.utils.ElapsedTimeSignal");
        // The value uses the "$" binary-name form that Java gives a nested type, which is the form
        // Class.forName expects.
        classMap.put("ss.cy$a", "com.solralia.utils.ElapsedTimeSignal$ELAPSED_TIME_UNITS");
        classMap.put("ss.dd", "com.solralia.utils.RULTag");

        // Suffixes such as b1 to b5 also appear under "ss.", but the full strings differ. So
        // "plugin.ss.b1" and "ss.b1" resolve to different classes.
        classMap.put("plugin.ss.b1", "plugin.tool.validation_kernel.DELTA");
        classMap.put("plugin.ss.b2", "plugin.tool.validation_kernel.NOISE");
        classMap.put("plugin.ss.b3", "plugin.tool.validation_kernel.RANGE");
        classMap.put("plugin.ss.b4", "plugin.tool.validation_kernel.SPC");
        classMap.put("plugin.ss.b5", "plugin.tool.validation_kernel.THRESHOLD");
        classMap.put("plugin.ss.b_", "plugin.tool.validation_kernel.ADAPTIVE_MEAN");
        classMap.put("plugin.ss.b0", "plugin.tool.validation_kernel.ADAPTIVE_VAR");

        classMap.put("plugin.ss.bs", "plugin.progmodel.pace.PACEState");
    }
            
    /**
     * Never returns null for a non-null name, because a missing entry yields the rewritten name
     * itself. A null name throws NullPointerException at the first replace call.
     */
    public String resolveClassName(String name) {
        // The rewrites run before the lookup and in this order. For example,
        // "com.expmicrosys.project.Project" first becomes "com.solralia.project.Project" and then
        // "com.solralia.project.ProjectLibrary". String.replace swaps every occurrence of the substring
        // anywhere in the name.
        name = name.replace("expmicrosys", "phm").replace("com.solralia.project.Project", "com.solralia.project.ProjectLibrary");
		// The lookup uses the rewritten name. For example, "ss.a4" contains neither search string,
		// passes through unchanged and hits the BNet entry. No key contains "phm", so any name
		// that held "expmicrosys" can only fall through to the return below.
		String mapClass = classMap.get(name);
        // For example, "ss.zz" has no entry and comes back as "ss.zz".
        return mapClass == null ? name : mapClass ;
    }
}
