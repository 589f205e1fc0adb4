package com.solralia.model;
import com.solralia.core.DecisionExpert;
import com.solralia.core.EncodingFormatter;
import com.solralia.core.ExpertNode;
import com.solralia.core.FaultDetector;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.PrognosticModel;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.Treeable;
import com.solralia.core.UserToolkit;
import com.solralia.core.datastore.DataStore;
import com.solralia.gui.PlotGenerator;
import com.solralia.gui.utils.PlotPanelWithStatusBar;
import com.solralia.gui.utils.ProbabilityFormat;
import com.solralia.plot.PlotParam;
import com.solralia.plot.PlotSpec;
import com.solralia.project.bnet.DecisionNode;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.gui.MComponent;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.DegradationSignalManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.project.utils.PlotInfo;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.utils.NamableComparator;
import com.solralia.utils.ToStringComparator;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.PNGEncodeParam;
import com.sun.media.jai.codecimpl.PNGImageEncoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class HTMLReporter implements PlotPanelWithStatusBar{
	private static final Logger log = Logger.getLogger(HTMLReporter.class.getName());
	
	protected transient Project model;
	protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableTrain;
	protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableTest;
	protected transient HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTableMonitor;


	public static String listWithoutRoot(DegradationSignalManager mngr)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(mngr);
		if(mngr.getElements().size()> 0)
		{
			EncodingFormatter eformatter = null;
			try
			{
				// The formatter comes from the project's GMT date format; if that fails it falls
				// back to "NUMBER", and if both fail the start time is printed raw.
				Project mdl = UserToolkit.getParent(Project.class, mngr);
				eformatter = EncodingFormatter.newInstance(mdl.getProjectSettings().getGMTDateFormatName());												
			}
			catch(Throwable t)
			{
				if(log.isLoggable(Level.WARNING))
					log.warning("Unable to load time formatter for the model");
			}

			if(eformatter == null)
			{
				try
				{
					eformatter = EncodingFormatter.newInstance("NUMBER");
				}
				catch(Throwable t)
				{
					if(log.isLoggable(Level.WARNING))
						log.warning("Unable to load number formatter");
				}
			}

			node = new DefaultMutableTreeNode(mngr);
			DefaultMutableTreeNode node2 = null;
			ArrayList<DegradationSignal> degSigs = mngr.getElements();
			// Sorts the list returned by getElements() in place by name, so the tree lists the
			// signals alphabetically.
			Collections.sort(degSigs, new NamableComparator());
			for(DegradationSignal degSig : degSigs)
			{
				if(degSig instanceof ElapsedTimeSignal)
				{
					ElapsedTimeSignal esig = (ElapsedTimeSignal) degSig;
					// eformatter can still be null here when both formatter lookups threw.
					String formattedTime = eformatter != null ? eformatter.format(esig.getServiceStartTime()) : 
						(esig.getServiceStartTime()+"");
					node2 = new DefaultMutableTreeNode(esig.getName()+"["+esig.getUnit().toUpperCase()+" since "+formattedTime+"]");
				}
				else if(degSig instanceof CompositeObservedSignal)
				{
					CompositeObservedSignal os = (CompositeObservedSignal) degSig;
					node2 = new DefaultMutableTreeNode(degSig.getName()+"[Smoothing Window - "+os.getSmoothingWindowSize()+"]");
					for(ObservedSignal obs : os.getSignals())
						node2.add(new DefaultMutableTreeNode("Correlation Model : "+UserToolkit.getParent(CorrelationModel.class, obs).getName()+", Observed Signal : "+obs.getName()));

				}
				else if(degSig instanceof CompositePredictedSignal)
				{
					CompositePredictedSignal os = (CompositePredictedSignal) degSig;
					node2 = new DefaultMutableTreeNode(degSig.getName()+"[Smoothing Window = "+os.getSmoothingWindowSize()+"]");
					for(PredictedSignal obs : ((CompositePredictedSignal) degSig).getSignals())
						node2.add(new DefaultMutableTreeNode("Correlation Model : "+UserToolkit.getParent(CorrelationModel.class, obs).getName()+", Phase : "+
								UserToolkit.getParent(Phase.class, obs).getName()+", Predicted Signal : "+obs.getName()));

				}
				else if(degSig instanceof CompositeResidualSignal)
				{
					CompositeResidualSignal os = (CompositeResidualSignal) degSig;
					node2 = new DefaultMutableTreeNode(degSig.getName()+"[Smoothing Window = "+os.getSmoothingWindowSize()+"]");
					for(ResidualSignal obs : ((CompositeResidualSignal) degSig).getSignals())
						node2.add(new DefaultMutableTreeNode("Correlation Model : "+UserToolkit.getParent(CorrelationModel.class, obs).getName()+", Phase : "+
								UserToolkit.getParent(Phase.class, obs).getName()+", Residual Signal : "+obs.getName()));

				}
				else if(degSig instanceof CompositeFaultDetector)
				{
					CompositeFaultDetector os = (CompositeFaultDetector) degSig;
					node2 = new DefaultMutableTreeNode(degSig.getName());
					for(FaultDetector obs : ((CompositeFaultDetector) degSig).getFaultDetectors())
						node2.add(new DefaultMutableTreeNode("Correlation Model : "+UserToolkit.getParent(CorrelationModel.class, obs).getName()+", Phase : "+
								UserToolkit.getParent(Phase.class, obs).getName()+", Fault Detector : "+obs.getName()+(obs.isEnabled() ? "" : "(Disabled)")));
				}

				if(node2 != null)
					node.add(node2);
			}

		}
		else
			node.add(new DefaultMutableTreeNode("No degradation signals defined"));

		// The root node only carries the manager; the text comes from the tree-node overload.
		return listWithoutRoot(node);
	}
	
	public static String listWithoutRoot(PrognosticModelManager mngr)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(mngr);
		MutableTreeNode node2;
		DefaultMutableTreeNode fdNode = new DefaultMutableTreeNode(mngr.getFaultDetManager());
		Project mdl = UserToolkit.getParent(Project.class, mngr);
		if (mngr.getElements().size() > 0) {
			node = new DefaultMutableTreeNode(mngr);
			for (PrognosticModel progModel : mngr.getElements()) {
				try {
					// The model's own tree is cloned before it is attached, because adding a tree
					// node to a new parent detaches it from its old one. Any failure falls back to
					// a plain "model[component]" label.
					node2 = progModel.getMutableTreeNode();
					if (node2 != null)
						node2 = cloneTreeNode(node2);
				}
				catch (Throwable t) {
					node2 = null;
				}
				if (node2 == null)
					node2 = new DefaultMutableTreeNode(progModel + "[" + progModel.getAssociatedComponent() + "]");
				node.add(node2);
				// add nodes for calibration data sets
				if (progModel.getNumCalibrationPasses() > 0) {
					DefaultMutableTreeNode node3 = new DefaultMutableTreeNode("Calibration Data Sets");
					for (OfflineDataSet dset : mdl.getProgModelManager().getPrognosticCalibrationDataSets(progModel)) {
						Object failUsageObj = mdl.getProgModelManager().getFailureUsage(dset, progModel);
						String usageSigName = progModel.getUsageSignal();
						DegradationSignal degSig = mdl.getDegSignalManager().getElement(usageSigName);
						String usageUnit = degSig != null ? degSig.getUnit() : "";
						// A blank unit adds nothing, and a set unit gets a leading space, e.g. " -
						// usage at failure : 1200 hours".
						if (UserToolkit.isNullOrEmpty(usageUnit))
							usageUnit = "";
						else
							usageUnit = " " + usageUnit;
						node3.add(new DefaultMutableTreeNode(dset.getName() + (failUsageObj == null ? "" : " - usage at failure : " + failUsageObj.toString() + usageUnit)));
					}
					// MutableTreeNode has no add(), so when the model's node is not a
					// DefaultMutableTreeNode the calibration list hangs off the root instead.
					if (node2 instanceof DefaultMutableTreeNode)
						((DefaultMutableTreeNode) node2).add(node3);
					else
						node.add(node3);
				}
			}

			// The fault detector branch is added only when at least one fault detector is enabled,
			// and only when at least one prognostic model exists.
			if(mngr.getFaultDetManager().getEnabledFaultDets().size() > 0)
			{                
				for(FaultDetector fd : mngr.getFaultDetManager().getEnabledFaultDets())
				{
					try {
						node2 = fd.getMutableTreeNode();
						if (node2 != null)
							node2 = cloneTreeNode(node2);
					}
					catch (Throwable t) {
						node2 = null;
					}
					if (node2 == null)
						node2 = new DefaultMutableTreeNode(fd);
					fdNode.add(node2);
				}
				node.add(fdNode);
			}

		}
		else
			node.add(new DefaultMutableTreeNode("No prognostic models defined"));

		return listWithoutRoot(node);
	} 
	
	/**
	 * Wraps the store's own tree, cloned so the store keeps it, under a node for the store. If the
	 * store cannot supply a tree, a "store[ClassName]" label is used.
	 */
	private String listWithoutRoot(DataStore dStore) {
		MutableTreeNode node2;
		try {
			node2 = dStore.getMutableTreeNode();
			if (node2 != null)
				node2 = cloneTreeNode(node2);
		}
		catch (Throwable t) {
			node2 = null;
		}
		if (node2 == null)
			node2 = new DefaultMutableTreeNode(dStore + "[" + dStore.getClass().getSimpleName() + "]");
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(dStore);
		node.add(node2);
		return listWithoutRoot(node);
	}
	
	public static String listWithoutRoot(DecisionExpertManager mngr)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(mngr);
		if(mngr.getElements().size() > 0)
		{
			for(DecisionExpert expert : mngr.getElements())
			{
				ArrayList<ExpertNode> expNodes = new ArrayList<ExpertNode>();
				expNodes.addAll(expert.getExpertNodes());
				// Expert nodes are listed in toString order within each expert.
				Collections.sort(expNodes, new ToStringComparator());
				for(ExpertNode enode : expNodes)
				{
					if(enode instanceof UCond)
					{
						DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(enode);
						node.add(node2);
						MComponent comp = ((UCond) enode).getAssocComponent();
						if(comp != null)
							node2.add(new DefaultMutableTreeNode("Associated Component: "+comp));
						// Confidences are narrowed to float and shown as percentages.
						node2.add(new DefaultMutableTreeNode("System Confidence: "+ProbabilityFormat.formatProbAsPercentage((float) ((UCond)enode).getSysConfidence())+", "+
								"Signal Confidence: "+ProbabilityFormat.formatProbAsPercentage((float) ((UCond)enode).getSigConfidence())));
					}
					else
					{
						MutableTreeNode node3;
						if(enode instanceof Treeable) 
							node3 = ((Treeable) enode).getMutableTreeNode();
						else
							node3 = null;
						DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(enode);
						node.add(node2);

						// Every expert node that is not a UCond must be a DecisionNode, or this
						// cast throws.
						Object assocEl = ((DecisionNode) enode).getAssocElement();
						if(assocEl != null)
							node2.add(new DefaultMutableTreeNode("Associated Component: "+assocEl));

						if(node3 != null)
						{
							// Only node3's children are copied, each cloned, so node2 keeps the
							// expert node itself as its label.
							Enumeration<TreeNode> children = node3.children();
							while(children.hasMoreElements())
								node2.add(cloneTreeNode(children.nextElement()));
						}
					}
				}
			}

		}
		else
			node.add(new DefaultMutableTreeNode("No correlation models defined"));

		return listWithoutRoot(node);
	}
	

	
	/**
	 * Plots with no previous plot parameters.
	 */
	private boolean plot(String fileName, int numPlots, Plot plot) throws Exception
	{
		return plot(fileName, numPlots, plot, null, null); 
	}
	
	private boolean plot(String fileName, int numPlots, Plot plot, ArrayList<PlotParam> prevPlotParams, ArrayList<Integer> prevPlotParamIndices) throws Exception
	{
		// Returns false without writing a file when there are no plots or drawPlot reports nothing
		// drawn. The PNG is written only on success.
		if(numPlots > 0)
		{            
			// Every report image is a fixed 600x300 RGB picture.
			Dimension d = new Dimension(600, 300);
			BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setBackground(Color.white);
			if(drawPlot(plot, model, g, d, prevPlotParams, prevPlotParamIndices))
			{
				g.dispose();
				if(log.isLoggable(Level.FINEST))
					log.finest("Encoding plot as image");
				FileOutputStream out = new FileOutputStream(fileName);
				PNGEncodeParam.RGB pngParam = new PNGEncodeParam.RGB();
				ImageEncoder enc = new PNGImageEncoder(out, pngParam);
				enc.encode(bi);
				out.close();
				if(log.isLoggable(Level.FINEST))
					log.finest("Encoded plot as image");
				return true;
			}
		}

		return false;
	}
	
    private void setUpPlotLinkTable() {
    	HashMap<CorrelationModel, HashMap<Phase, HashMap<Object, String>>> plotLinkTable;
    	// Fills the first table that exists, in the order monitor, test, train. The train table
    	// must be non-null when the other two are null.
    	if (plotLinkTableMonitor != null)
    		plotLinkTable = plotLinkTableMonitor; 
    	else if (plotLinkTableTest != null)
    		plotLinkTable = plotLinkTableTest;
    	else
    		plotLinkTable = plotLinkTableTrain;
        for(CorrelationModel corrModel : model.getCorrModelManager().getElements())
        {
            // Each correlation model gets a fresh phase map, replacing any earlier entries. Only
            // enabled phases get an inner map, so a lookup for a disabled phase yields null.
            plotLinkTable.put(corrModel, new HashMap<Phase, HashMap<Object, String>>());
            for(Phase phase : corrModel.getPhaseManager().getEnabledPhases())
                plotLinkTable.get(corrModel).put(phase, new HashMap<Object, String>());
        }
    }
	
    /**
     * Builds one trace per signal on a single plot and records each signal's generated PlotParam
     * in sigData. Returns false on cancellation or any error.
     */
    private boolean setupAllSigsPlot(Phase p, CorrelationModel cm, Object dataSet, Map<Signal, PlotParam> sigData, Set<Signal> signals)
    {
    	Plot plot = new Plot(model);
        PlotInfo plotInfo = plot.getPlotInfo();
        int sigIndx = 0;
        for(Signal sig : signals)
        {
            // Trace index equals the signal's position in the iteration. Parameter 0 is "Time" and
            // parameter 1 is the signal itself.
            plotInfo.addTraces(1);
            plotInfo.setTraceDataSet(dataSet, sigIndx);
            plotInfo.setTraceDataCorrModel(cm, sigIndx, 0);
            plotInfo.setTraceDataPhase(p, sigIndx, 0);
            plotInfo.setTraceDataParam("Time", sigIndx, 0);
            plotInfo.setTraceDataCorrModel(cm, sigIndx, 1);
            plotInfo.setTraceDataPhase(p, sigIndx, 1);
            plotInfo.setTraceDataParam(sig, sigIndx, 1);
            plotInfo.setTraceAttribTraceColor(Color.BLUE, sigIndx);
            plotInfo.setParamAttribScaleAuto(true, sigIndx, 0); 
            plotInfo.setParamAttribScaleAuto(true, sigIndx, 1); 
            plotInfo.setTraceAttribLabelAuto(true, sigIndx);
            plotInfo.setTraceAttribTraceStyle(PlotSpec.Style.LINE, sigIndx);
            sigIndx++;
        }       
        plotInfo.setPlotAttribLabelAuto(true);
        plot.autoLabelPlot();
        // Both parameter slots are marked combined across all traces.
        plotInfo.setParamAttribCombined(true, 0);
        plotInfo.setParamAttribCombined(true, 1);
        plot.setName("All signals plot for "+p+" phase");
        
        if(log.isLoggable(Level.FINEST))
            log.finest(plot.getName());

        PlotGenerator pgen = new PlotGenerator(-1, true, true, plot, model, null, null, this, false);            
        
        try
        {
            pgen.getPlotData();
            // Stops quietly with false when reporting has been cancelled after data generation.
            if(exitReporting()) return false;
            List<PlotParam> plotParams = pgen.getPlotParams();
            List<Integer> plotParamIndices = pgen.getPlotParamIndices();
            int indx = 0;
            int pindx = 0;
            // Iterates the same Set again, so trace index and signal line up only if signals is
            // not changed in between. For example, indices [0, 2] give signal 0 params[0] and
            // signal 2 params[1], while signal 1 gets no entry.
            for(Signal sig : signals)
            {
                pindx = plotParamIndices.indexOf(indx);
                if(pindx != -1)
                    sigData.put(sig, plotParams.get(pindx));
                indx++;
            }
            return true;
        }
        catch(Throwable t)
        {
            if(log.isLoggable(Level.FINE))
            {
                log.fine("Error generating all obs plot");
                log.fine(UserToolkit.getDetailedErrorMessage(t));
                log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
            }
        }
        return false;
    }
    
    /**
     * Same as generatePlots(dSet, false).
     */
    private boolean generatePlots(DataSet<?> dSet) throws IOException {
    	return generatePlots(dSet, false);
    }
	
	
}
