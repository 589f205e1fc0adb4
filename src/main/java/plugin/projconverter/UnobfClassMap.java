/*
 * Maps the short "phm." and "plugin.phm." class names to fully qualified com.solralia and plugin
 * class names by exact lookup in a static table filled once at class load. ProjectUpgradeReader
 * uses it when a project file's first class value starts with "phm." and
 * com.solralia.project.model.Project can be loaded. Unlike ObfType2UnobfClassMap, resolveClassName
 * applies no text rewrite before the lookup. Any name without an entry comes back unchanged.
 */
package plugin.projconverter;

import java.util.HashMap;
import java.util.Map;

public class UnobfClassMap implements ClassNameResolver {
    
    /**
     * Shared by all instances and written only in the static block, so every lookup after class
     * loading sees the same fixed table.
     */
    private static final Map<String,String> classMap = new HashMap<String, String>() ;
    static {
        // Keys must match the whole class attribute value, and "phm._r" is its own key with the
        // underscore included.
        classMap.put("phm.g6", "com.solralia.project.bnet.BNet");
        classMap.put("phm._r", "com.solralia.model.UCond");

        classMap.put("phm.zz","com.solralia.project.bnet.BNode");
        classMap.put("phm.vs","com.solralia.project.bnet.DecisionNode");
        classMap.put("phm.po","com.solralia.project.bnet.DecisionNodeManager");
        classMap.put("phm.hc","com.solralia.project.bnet.FaultNode");
        classMap.put("phm.c8","com.solralia.project.bnet.FaultNodeManager");

        // Keys are not ordered by target package. For example, "phm.ts" targets model.Project
        // while its neighbour "phm.jf" targets bnet.NodeManager.
        classMap.put("phm.ae","com.solralia.project.model.ProjectSettings");
        classMap.put("phm.di","com.solralia.project.model.ObservedSignalManager");
        classMap.put("phm.wb","com.solralia.project.model.ObservedTagManager");
        classMap.put("phm.dv","com.solralia.project.model.OfflineDataSetManager");
        classMap.put("phm.sv","com.solralia.project.model.OnlineDataSetManager");
        classMap.put("phm.ej","com.solralia.project.model.Phase");
        classMap.put("phm.nu","com.solralia.project.model.PhaseManager");
        classMap.put("phm.lg","com.solralia.project.model.PredictedSignalManager");
        classMap.put("phm.ht","com.solralia.project.model.PredictedTagManager");
        classMap.put("phm.ml","com.solralia.project.model.PredictiveModelManager");
        classMap.put("phm.ts","com.solralia.project.model.Project");
        classMap.put("phm.jf","com.solralia.project.bnet.NodeManager");
        classMap.put("phm.qj","com.solralia.project.daccess.DataCache");
        classMap.put("phm.jh","com.solralia.project.daccess.DataSet");
        classMap.put("phm.w1","com.solralia.project.daccess.ExcludedDataPoints");
        classMap.put("phm.xv","com.solralia.project.daccess.ExcludedDataWindow");
        classMap.put("phm.f3","com.solralia.project.daccess.OfflineDataSet");
        classMap.put("phm.hj","com.solralia.project.daccess.OnlineDataSet");
        classMap.put("phm._k","com.solralia.project.daccess.RULDataCache");
        classMap.put("phm.zq","com.solralia.project.daccess.StreamBinding");

        classMap.put("phm.ji","com.solralia.project.gui.ComponentDisplay");
        classMap.put("phm.iq","com.solralia.project.gui.Display");
        classMap.put("phm.iv","com.solralia.project.gui.LabelDisplay");
        classMap.put("phm.lf","com.solralia.project.gui.MComponent");
        classMap.put("phm.pn","com.solralia.project.gui.MLabel");
        classMap.put("phm.b7","com.solralia.project.gui.ObservedSignalName");
        classMap.put("phm.e0","com.solralia.project.gui.PredictedSignalName");
        classMap.put("phm.zh","com.solralia.project.gui.ResidualSignalName");
        classMap.put("phm.cw","com.solralia.project.gui.SignalDisplay");
        classMap.put("phm.s0","com.solralia.project.gui.StateDisplay");

        classMap.put("phm.rn","com.solralia.project.model.ApplicOptions");
        classMap.put("phm.zy","com.solralia.project.model.ComponentManager");
        classMap.put("phm.sl","com.solralia.project.model.CorrelationModel");
        classMap.put("phm.by","com.solralia.project.model.CorrelationModelManager");
        classMap.put("phm.md","com.solralia.project.model.DecisionExpertManager");
        classMap.put("phm.gl","com.solralia.project.model.DegradationSignalManager");
        classMap.put("phm.l7","com.solralia.project.model.LabelManager");
        classMap.put("phm.r2","com.solralia.project.model.PrognosticModelManager");
        classMap.put("phm.dw","com.solralia.project.model.ResidualSignalManager");
        classMap.put("phm.id","com.solralia.project.model.CalibrationDataReducer");
        classMap.put("phm.gc","com.solralia.project.utils.AliasManager");
        classMap.put("phm.eg","com.solralia.project.utils.DegradationSignal");
        classMap.put("phm._9","com.solralia.project.utils.Manager");
        classMap.put("phm.f9","com.solralia.project.utils.RecentFilePaths");
        // PlotInfo and TraceSpec have entries here but no counterpart in ObfType2UnobfClassMap.
        classMap.put("phm._e","com.solralia.project.utils.PlotInfo");
        classMap.put("phm.ti","com.solralia.project.utils.TraceSpec");

        // These three entries target com.solralia.model, outside the project packages.
        classMap.put("phm.s", "com.solralia.model.FaultDetectorManager");
        classMap.put("phm.nt", "com.solralia.model.RULFaultDetectorManager");
        classMap.put("phm.t_", "com.solralia.model.RULSignalManager");

        classMap.put("phm.b3", "com.solralia.utils.CompositeFaultDetector");
        classMap.put("phm.y0", "com.solralia.utils.CompositeObservedSignal");
        classMap.put("phm.el", "com.solralia.utils.CompositePredictedSignal");
        classMap.put("phm.sh", "com.solralia.utils.CompositeResidualSignal");
        classMap.put("phm.kh", "com.solralia.utils.ElapsedTimeSignal");
        // The "$h" key stands for the nested type, and the value uses the "$" binary-name form of
        // a nested class.
        classMap.put("phm.kh$h", "com.solralia.utils.ElapsedTimeSignal$ELAPSED_TIME_UNITS");
        classMap.put("phm.lk", "com.solralia.utils.RULTag");

        // Each single-letter suffix under "plugin.phm." names one validation_kernel class. The
        // prefix keeps these keys apart from the plain "phm." keys.
        classMap.put("plugin.phm.v", "plugin.tool.validation_kernel.DELTA");
        classMap.put("plugin.phm.w", "plugin.tool.validation_kernel.NOISE");
        classMap.put("plugin.phm.x", "plugin.tool.validation_kernel.RANGE");
        classMap.put("plugin.phm.y", "plugin.tool.validation_kernel.SPC");
        classMap.put("plugin.phm.z", "plugin.tool.validation_kernel.THRESHOLD");
        classMap.put("plugin.phm.t", "plugin.tool.validation_kernel.ADAPTIVE_MEAN");
        classMap.put("plugin.phm.u", "plugin.tool.validation_kernel.ADAPTIVE_VAR");
        
        classMap.put("plugin.phm.k", "plugin.progmodel.pace.PACEState");
    }
            
    /**
     * For example, "phm.ts" returns com.solralia.project.model.Project, while any unlisted name is
     * returned as given. A null name yields null, since HashMap.get(null) finds no entry here.
     */
    public String resolveClassName(String name) {
		String mapClass = classMap.get(name);
        return mapClass == null ? name : mapClass ;
    }
}
