package com.solralia.model;

import com.solralia.core.DynamicDataFilter;
import com.solralia.core.EncodingFormatter;
import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedTag;
import com.solralia.core.PredictiveModel;
import com.solralia.core.Signal;
import com.solralia.core.StaticDataFilter;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataStatisticBase;
import com.solralia.core.daccess.OfflineDataReader;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.daccess.OrdinalDataStatistic;
import com.solralia.core.daccess.RatioDataStatistic;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.gui.utils.PlotPanelWithStatusBar;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.ObservedTagManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.OnlineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.Project;
import com.solralia.utils.ObjectDataStatistic;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Builds HTML report fragments. Most methods put a model's contents into a Swing tree and render
 * each child of the root with HTMLHelper.getList. The root node, which holds the manager, is never
 * rendered.
 */
public class HTMLReporter implements PlotPanelWithStatusBar {

    private static final Logger log = Logger.getLogger(HTMLReporter.class.getName());

    /**
     * Appends one table row whose cell order is fixed: name, count, min, max, mean, std dev, max
     * negative delta, max positive delta, then the plot link. Each group falls back to "UNDEF"
     * cells, so the column count matches the header. The exception is the plot column, which only
     * Number-typed tags get.
     */
    private void writeSignalRow(Signal sig, DataStatisticBase objStat, Phase phase, HashMap<Phase, HashMap<Object, String>> plotLinkTable, String reportPath, StringBuilder sb) {
        sb.append("<tr>");
        sb.append(HTMLHelper.getHeaderCell(sig.toString()));
        // A null statistic gives "UNDEF" here. instanceof is false for null, so every later
        // statistic cell is "UNDEF" as well.
        sb.append(HTMLHelper.getCell((objStat!=null ? format(objStat.getNumVals())+"" : "UNDEF")));
        Object statVal;
        if (objStat instanceof OrdinalDataStatistic) {
            statVal = ((OrdinalDataStatistic)objStat).getMinVal();
            // Number values go through format as doubles, other values use toString, and null
            // becomes "UNDEF".
            sb.append(HTMLHelper.getCell((statVal!=null ? (statVal instanceof Number ? format(((Number)statVal).doubleValue()) : statVal.toString()) : "UNDEF")));
            statVal = ((OrdinalDataStatistic)objStat).getMaxVal();
            sb.append(HTMLHelper.getCell((statVal!=null ? (statVal instanceof Number ? format(((Number)statVal).doubleValue()) : statVal.toString()) : "UNDEF")));
        } else {
            sb.append(HTMLHelper.getCell("UNDEF"));
            sb.append(HTMLHelper.getCell("UNDEF"));
        }
        if (objStat instanceof RatioDataStatistic) {
            double dstat = ((RatioDataStatistic)objStat).getMeanVal();
            // NaN is shown as "UNDEF" rather than passed to format.
            if (Double.isNaN(dstat)) sb.append(HTMLHelper.getCell("UNDEF"));
            else sb.append(HTMLHelper.getCell(format(dstat)));
            dstat = ((RatioDataStatistic)objStat).getStdDevVal();
            if (Double.isNaN(dstat)) sb.append(HTMLHelper.getCell("UNDEF"));
            else sb.append(HTMLHelper.getCell(format(dstat)));
            dstat = ((RatioDataStatistic)objStat).getMaxNegDelta();
            if (Double.isNaN(dstat)) sb.append(HTMLHelper.getCell("UNDEF"));
            else sb.append(HTMLHelper.getCell(format(dstat)));
            dstat = ((RatioDataStatistic)objStat).getMaxPosDelta();
            if (Double.isNaN(dstat)) sb.append(HTMLHelper.getCell("UNDEF"));
            else sb.append(HTMLHelper.getCell(format(dstat)));
        } else {
            sb.append(HTMLHelper.getCell("UNDEF"));
            sb.append(HTMLHelper.getCell("UNDEF"));
            sb.append(HTMLHelper.getCell("UNDEF"));
            sb.append(HTMLHelper.getCell("UNDEF"));
        }
        // Rows for non-numeric tags end one cell short, because they have no plot column.
        if (Number.class.isAssignableFrom(sig.getTag().getDataType())) {
            // The lookup is keyed by phase, then by signal name. A missing phase or a missing name
            // both give "No Plot".
            String fileName = (plotLinkTable.get(phase) != null ? (plotLinkTable.get(phase).get(sig.getName()) != null ? plotLinkTable.get(phase).get(sig.getName()) : "No Plot") : "No Plot");
            // "No Plot" acts as a marker, so only a real file name becomes a link relative to
            // reportPath.
            if (fileName.equals("No Plot")) sb.append(HTMLHelper.getCell(fileName));
            else sb.append(HTMLHelper.getCell(HTMLHelper.getNewWindowHyperLink(getRelativePath(fileName, reportPath), sig.toString() + " Plot")));
        }
        sb.append("</tr>");
    }

    /**
     * Adds one cell spanning (1, 3) that holds a nested Value/Frequency table. A null statistic
     * gets "Not Available" with the same span.
     */
    private void writeHistogramTable(ObjectDataStatistic<?> objStat, StringBuilder sb) {
        StringBuilder table = new StringBuilder();
        if (objStat != null) {
            table.append("<Table class=NormalTable>");
            ArrayList<? extends ObjectDataStatistic.KeyIntVal<?>> valFreqs = objStat.getValFreqs();
            // A statistic with null or empty frequencies appends nothing to sb. The partly built
            // table is discarded.
            if (valFreqs != null && valFreqs.size() > 0) {
                table.append("<tr>");
                table.append(HTMLHelper.getHeader2Cell("Value", 1, 2));
                table.append(HTMLHelper.getHeader2Cell("Frequency"));
                table.append("</tr>");
                for (ObjectDataStatistic.KeyIntVal<?> keyVal : valFreqs) {
                    table.append("<tr>");
                    table.append(HTMLHelper.getCell(keyVal.getKey().toString(), 1, 2));
                    table.append(HTMLHelper.getCell(keyVal.getVal()+""));
                    table.append("</tr>");
                }
                table.append("</Table>");
                sb.append(HTMLHelper.getCell(table.toString(), 1, 3));
            }
        } else {
            sb.append(HTMLHelper.getCell("Not Available", 1, 3));
        }
    }

    /**
     * Each child is rendered as its own list, and null children are skipped.
     */
    private static String listWithoutRoot(MutableTreeNode node) {
        StringBuilder sb = new StringBuilder();
        Enumeration<?> children = node.children();
        while (children.hasMoreElements()) {
            TreeNode child = (TreeNode) children.nextElement();
            if (child != null) {
                sb.append(HTMLHelper.getList(child));
            }
        }
        return sb.toString();
    }

    /**
     * Tags are listed in manager order. An empty manager yields a single "No tags defined" entry.
     */
    public static String listWithoutRoot(ObservedTagManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        DefaultMutableTreeNode tagNode;
        if (mngr.getElements().size()>0) {
            for (ObservedTag tag : mngr.getElements()) {
                root.add(tagNode = new DefaultMutableTreeNode(tag));
                if (tag.getAliasManager().getElements().size() > 0) tagNode.add(new DefaultMutableTreeNode("Aliases - " + tag.getAliasManager().getElements()));
                // Descriptions and units that are null or only whitespace are left out. Data type
                // is always listed.
                if (tag.getDescription() !=null && !"".equals(tag.getDescription().trim())) tagNode.add(new DefaultMutableTreeNode(tag.getDescription()));
                if (tag.getUnit() !=null && !"".equals(tag.getUnit().trim())) tagNode.add(new DefaultMutableTreeNode("Engineering Unit - " + tag.getUnit()));
                tagNode.add(new DefaultMutableTreeNode("Data Type - " + tag.getDataType().getSimpleName()));
            }
        } else root.add(new DefaultMutableTreeNode("No tags defined"));
        return listWithoutRoot(root);
    }

    /**
     * Returns "" for an empty manager, whereas most other overloads show a placeholder text.
     */
    public static String listWithoutRoot(OfflineDataSetManager mngr) {
        EncodingFormatter formatter = null;
        try {
            // Any failure while finding the project or its date format falls back to the "NUMBER"
            // formatter. If that also fails, formatter stays null and the raw start and stop
            // values are printed.
            formatter = EncodingFormatter.newInstance(UserToolkit.getParent(Project.class, mngr).getProjectSettings().getGMTDateFormatName());
        } catch (Throwable t) {
            try {
                formatter = EncodingFormatter.newInstance("NUMBER");
            } catch (Throwable e) {
                // Do nothing
            }
        }
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        DefaultMutableTreeNode setNode;
        MutableTreeNode readerNode;
        if (mngr.getElements().size() > 0) {
            for (OfflineDataSet dSet : mngr.getElements()) {
                root.add(setNode = new DefaultMutableTreeNode(dSet));
                for (OfflineDataReader reader : dSet.getElements()) {
                    try {
                        // Children are only ever added to the node returned by cloneTreeNode,
                        // never to the one from getMutableTreeNode itself. A null result or any
                        // Throwable falls back to a plain node wrapping the reader.
                        if ((readerNode = reader.getMutableTreeNode()) != null) {
                            readerNode = cloneTreeNode(readerNode);
                        }
                    } catch (Throwable t) {
                        readerNode = null;
                    }
                    if (readerNode == null) readerNode = new DefaultMutableTreeNode(reader);
                    // Start and stop times have separate try blocks, so one failing does not drop
                    // the other. A node that is not a DefaultMutableTreeNode fails the cast and is
                    // caught here too, so the line is just left out.
                    try {
                        ((DefaultMutableTreeNode)readerNode).add(new DefaultMutableTreeNode("Used Start Time: "+(formatter!=null ? formatter.format(reader.getUsedStartTime()) : reader.getUsedStartTime())));
                    } catch (Exception e) {
                        // Formatting failures are logged only at FINE and leave no trace in the
                        // report.
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error reporting start time");
                            log.fine(UserToolkit.getDetailedErrorMessage(e));
                            log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                    try {
                        ((DefaultMutableTreeNode)readerNode).add(new DefaultMutableTreeNode("Used Stop Time: "+(formatter!=null ? formatter.format(reader.getUsedStopTime()) : reader.getUsedStopTime())));
                    } catch (Exception e) {
                        if (log.isLoggable(Level.FINE)) {
                            log.fine("Error reporting stop time");
                            log.fine(UserToolkit.getDetailedErrorMessage(e));
                            log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                        }
                    }
                    setNode.add(readerNode);
                }
            }
            return listWithoutRoot(root);
        } else return "";
    }

    /**
     * Same layout as the offline overload, without start and stop times. Returns "" when there are
     * no data sets.
     */
    public static String listWithoutRoot(OnlineDataSetManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        DefaultMutableTreeNode setNode;
        MutableTreeNode readerNode;
        if (mngr.getElements().size() > 0) {
            for (OnlineDataSet dSet : mngr.getElements()) {
                root.add(setNode = new DefaultMutableTreeNode(dSet));
                for (OnlineDataReader reader : dSet.getElements()) {
                    try {
                        if ((readerNode = reader.getMutableTreeNode()) != null) {
                            readerNode = cloneTreeNode(readerNode);
                        }
                    } catch (Throwable t) {
                        readerNode = null;
                    }
                    if (readerNode == null) readerNode = new DefaultMutableTreeNode(reader);
                    setNode.add(readerNode);
                }
            }
            return listWithoutRoot(root);
        } else return "";
    }

    /**
     * Lists each model with its phase determiner's class name, followed by its enabled phases.
     */
    public static String listWithoutRoot(CorrelationModelManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        DefaultMutableTreeNode modelNode, reducerNode, phaseNode, predListNode, faultListNode, filterListNode, dynListNode;
        MutableTreeNode itemNode;
        if (mngr.getElements().size() > 0) {
            for (CorrelationModel corrModel : mngr.getElements()) {
                root.add(modelNode = new DefaultMutableTreeNode(corrModel.getName() + " [Phase Determiner: " + corrModel.getPhaseManager().getPhaseDet().getClass().getSimpleName() + " ]"));
                // Sections inside a phase appear in a fixed order: calibration reducer, static
                // filters, predictive models, fault detectors, dynamic filters. A section is added
                // only if it has entries.
                for (Phase phase : corrModel.getPhaseManager().getEnabledPhases()) {
                    phaseNode = new DefaultMutableTreeNode(phase);
                    if (phase.getTrainingDataReducer().isEnabled()) {
                        phaseNode.add(reducerNode = new DefaultMutableTreeNode("Calibration Data Reducer "));
                        // Unlike the other item nodes in this method, this call sits outside any
                        // try block.
                        if ((itemNode = phase.getTrainingDataReducer().getDataReducer().getMutableTreeNode()) != null) {
                            itemNode = cloneTreeNode(itemNode);
                        }
                        if (itemNode == null) itemNode = new DefaultMutableTreeNode(phase.getTrainingDataReducer().getDataReducer());
                        // The target size line needs a DefaultMutableTreeNode. For other
                        // MutableTreeNode types it is skipped.
                        if (itemNode instanceof DefaultMutableTreeNode)
                            ((DefaultMutableTreeNode)itemNode).add(new DefaultMutableTreeNode("Target Size: " + phase.getTrainingDataReducer().getCalibrationBlockSize()));
                        reducerNode.add(itemNode);
                    }
                    if (phase.getStaticDataFilterManager().getEnabledFilters().size() > 0) {
                        phaseNode.add(filterListNode = new DefaultMutableTreeNode(phase.getStaticDataFilterManager()));
                        for (StaticDataFilter filter : phase.getStaticDataFilterManager().getEnabledFilters()) {
                            try {
                                if ((itemNode = filter.getMutableTreeNode()) != null) {
                                    itemNode = cloneTreeNode(itemNode);
                                }
                            } catch (Throwable t) {
                                itemNode = null;
                            }
                            if (itemNode == null) itemNode = new DefaultMutableTreeNode(filter);
                            filterListNode.add(itemNode);
                        }
                    }
                    // Predictive models are taken from getElements, not from an enabled-only list
                    // as filters and detectors are.
                    if (phase.getPredModelManager().getElements().size() > 0) {
                        phaseNode.add(predListNode = new DefaultMutableTreeNode(phase.getPredModelManager()));
                        for (PredictiveModel predModel : phase.getPredModelManager().getElements()) {
                            try {
                                if ((itemNode = predModel.getMutableTreeNode()) != null) {
                                    itemNode = cloneTreeNode(itemNode);
                                }
                            } catch (Throwable t) {
                                itemNode = null;
                            }
                            if (itemNode == null) itemNode = new DefaultMutableTreeNode(predModel);
                            predListNode.add(itemNode);
                        }
                    }
                    if (phase.getFaultDetManager().getEnabledFaultDets().size() > 0) {
                        phaseNode.add(faultListNode = new DefaultMutableTreeNode(phase.getFaultDetManager()));
                        for (FaultDetector faultDet : phase.getFaultDetManager().getEnabledFaultDets()) {
                            try {
                                if ((itemNode = faultDet.getMutableTreeNode()) != null) {
                                    itemNode = cloneTreeNode(itemNode);
                                }
                            } catch (Throwable t) {
                                itemNode = null;
                            }
                            // Detectors without a tree node are wrapped in a plain node.
                            if (itemNode == null) itemNode = new DefaultMutableTreeNode(faultDet);
                            // Add level to the node
                            if (itemNode instanceof DefaultMutableTreeNode)
                                ((DefaultMutableTreeNode)itemNode).add(new DefaultMutableTreeNode("Alert Level - " + (faultDet.getLevel()==FaultDetector.Level.WARNING ? "WARNING" : "ALARM")));
                            faultListNode.add(itemNode);
                        }
                    }
                    if (phase.getDynamicDataFilterManager().getEnabledFilters().size() > 0) {
                        phaseNode.add(dynListNode = new DefaultMutableTreeNode(phase.getDynamicDataFilterManager()));
                        for (DynamicDataFilter filter : phase.getDynamicDataFilterManager().getEnabledFilters()) {
                            try {
                                if ((itemNode = filter.getMutableTreeNode()) != null) {
                                    itemNode = cloneTreeNode(itemNode);
                                }
                            } catch (Throwable t) {
                                itemNode = null;
                            }
                            if (itemNode == null) itemNode = new DefaultMutableTreeNode(filter);
                            dynListNode.add(itemNode);
                        }
                    }
                    // The phase node is attached after its sections are filled. It appears even
                    // when every section is empty.
                    modelNode.add(phaseNode);
                }
            }
        } else
            root.add(new DefaultMutableTreeNode("No correlation models defined"));
        return listWithoutRoot(root);
    }

    public static String listWithoutRoot(DynamicDataFilterManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        MutableTreeNode itemNode;
        // Covers only enabled filters. When there are none, a placeholder keeps the list from
        // being empty.
        for (DynamicDataFilter filter : mngr.getEnabledFilters()) {
            try {
                if ((itemNode = filter.getMutableTreeNode()) != null) {
                    itemNode = cloneTreeNode(itemNode);
                }
            } catch (Throwable t) {
                itemNode = null;
            }
            if (itemNode == null) itemNode = new DefaultMutableTreeNode(filter);
            root.add(itemNode);
        }
        if (mngr.getEnabledFilters().isEmpty()) root.add(new DefaultMutableTreeNode("No dynamic filters defined"));
        return listWithoutRoot(root);
    }

    public static String listWithoutRoot(StaticDataFilterManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        MutableTreeNode itemNode;
        for (StaticDataFilter filter : mngr.getEnabledFilters()) {
            try {
                // The returned node is attached as it is, without cloneTreeNode.
                // DefaultMutableTreeNode.add first removes a node from any parent it already has.
                itemNode = filter.getMutableTreeNode();
            } catch (Throwable t) {
                itemNode = null;
            }
            if (itemNode == null) itemNode = new DefaultMutableTreeNode(filter);
            root.add(itemNode);
        }
        if (mngr.getEnabledFilters().isEmpty()) root.add(new DefaultMutableTreeNode("No static filters defined"));
        return listWithoutRoot(root);
    }

    public static String listWithoutRoot(FaultDetectorManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        MutableTreeNode fDetNode;
        for (FaultDetector fd : mngr.getEnabledFaultDets()) {
            try {
                if ((fDetNode = fd.getMutableTreeNode()) != null) {
                    fDetNode = cloneTreeNode(fDetNode);
                }
            } catch (Throwable t) {
                fDetNode = null;
            }
            // The fallback label here is the detector's name, where other overloads wrap the
            // object itself.
            if (fDetNode == null) fDetNode = new DefaultMutableTreeNode(fd.getName());
            // Add level to the node
            if (fDetNode instanceof DefaultMutableTreeNode)
                ((DefaultMutableTreeNode)fDetNode).add(new DefaultMutableTreeNode("Alert Level - " + (fd.getLevel()==FaultDetector.Level.WARNING ? "WARNING" : "ALARM")));
            root.add(fDetNode);
        }
        if (mngr.getEnabledFaultDets().isEmpty()) root.add(new DefaultMutableTreeNode("No fault detectors defined"));
        return listWithoutRoot(root);
    }

    /**
     * Same as the FaultDetectorManager overload, but without the alert level line.
     */
    public static String listWithoutRoot(RULFaultDetectorManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        MutableTreeNode fDetNode;
        for (FaultDetector fd : mngr.getEnabledFaultDets()) {
            try {
                if ((fDetNode = fd.getMutableTreeNode()) != null) {
                    fDetNode = cloneTreeNode(fDetNode);
                }
            } catch (Throwable t) {
                fDetNode = null;
            }
            if (fDetNode == null) fDetNode = new DefaultMutableTreeNode(fd);
            root.add(fDetNode);
        }
        if (mngr.getEnabledFaultDets().isEmpty()) root.add(new DefaultMutableTreeNode("No fault detectors defined"));
        return listWithoutRoot(root);
    }

    /**
     * Lists every model from getElements. A placeholder is shown only when the manager has no
     * models at all.
     */
    public static String listWithoutRoot(PredictiveModelManager mngr) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(mngr);
        MutableTreeNode fDetNode;
        for (PredictiveModel fd : mngr.getElements()) {
            try {
                if ((fDetNode = fd.getMutableTreeNode()) != null) {
                    fDetNode = cloneTreeNode(fDetNode);
                }
            } catch (Throwable t) {
                fDetNode = null;
            }
            if (fDetNode == null) fDetNode = new DefaultMutableTreeNode(fd);
            root.add(fDetNode);
        }
        if (mngr.getElements().isEmpty()) root.add(new DefaultMutableTreeNode("No predictive models defined"));
        return listWithoutRoot(root);
    }

}
