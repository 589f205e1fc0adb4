package com.solralia.gui;
import com.solralia.core.DataFilter;
import com.solralia.core.FaultDetector;
import com.solralia.core.GUIToolkit;
import com.solralia.core.PrognosticModel;
import com.solralia.core.RULSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.Treeable;
import com.solralia.core.UserToolkit;
import com.solralia.gui.utils.UIConstants;
import com.solralia.model.DataFilterManager;
import com.solralia.model.FaultDetectorManager;
import com.solralia.model.HTMLReporter;
import com.solralia.model.Histogram;
import com.solralia.model.HistogramInfo;
import com.solralia.model.Plot;
import com.solralia.model.ProjectAccessingListener;
import com.solralia.model.ProjectRollBackEvent;
import com.solralia.model.RunPHM;
import com.solralia.model.SignalManager;
import com.solralia.plot.PlotSpec;
import com.solralia.plot.histogram.HistogramSpec;
import com.solralia.project.bnet.BNet;
import com.solralia.project.daccess.DataSet;
import com.solralia.project.gui.MComponent;
import com.solralia.project.gui.MLabel;
import com.solralia.project.model.ComponentManager;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.DegradationSignalManager;
import com.solralia.project.model.LabelManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.model.ProjectSettings;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.project.utils.PlotInfo;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class DesignWindow  extends EnvironmentWindow<Project>
implements ProjectAccessingListener, EditorPanel.EditorPanelHandler
{
	private static final Logger log = Logger.getLogger(DesignWindow.class.getName());
	private boolean promptCommitChanges = false;

	private JMenu runMenu;
	private JMenu reportMenu;
	private JMenu plotMenu;
	private JMenuItem histogramMenuItem;
	private JMenuItem statMenuItem;
	private JMenuItem corrMenuItem;
	private JMenuItem uaMenuItem;

	private JButton trainButton;
	private JButton trainProgModelButton;
	private JButton testButton;
	private JButton monitorButton;

	private JSplitPane leftPane;
	private DisplayerPane displayerPane;
	private ExplorerPane explorerPane;
	private JPanel propertiesPane;
	private JComponent currPropertiesPane;

	private boolean saved;
	private boolean currFileLockedByAnotherProcess;

	/**
	 * @param plotParams ArrayList of Parameters (Object) to plot with the
	 * time as independent variable. The correlation model is taken from the
	 * first parameter.
	 * @param phase Phase Phase to be plotted
	 */
	public void addToPlot(ArrayList<Object> plotParams, Phase phase) {

		// Any Throwable, including the deliberate "Invalid Plot Params" and "No data set defined"
		// exceptions, ends in the Plot Error dialog.
		try
		{
			if(plotParams.isEmpty())
				return;

			// The last PlotWindow in the registry list is reused only if it is visible; otherwise
			// a new Plot is built for the current project.
			ArrayList<Window> wins = RunPHM.runphm.getWinReg().getElements(PlotWindow.class);
			final PlotWindow pWin = wins.isEmpty()? null: (PlotWindow) wins.get(wins.size()-1);
			final Plot plot;
			final PlotInfo info;
			final int prefNumPlots;

			if((pWin != null) && pWin.isVisible())
			{
				plot = pWin.getElement();
				info = plot.getPlotInfo();

				// get number of traces already in use

				int numT = 0;
				// Counts the leading slots that already have a data set. Counting stops at the
				// first unassigned slot, even if later slots are assigned.
				for(; numT < info.getMaxNumTraces() &&
						info.getTraceDataSet(numT) != null &&
						info.getTraceDataSet(numT) != "UNDEF"; numT++);

				// drop the parameters that are already plotted
				int undefNumTraces = info.getMaxNumTraces() - numT;

				for(int i = 0; i < info.getMaxNumTraces(); i++)
				{
					for(int j = 0; j < info.getMaxNumParams(); j++)
					{
						// This removes entries from the caller's list, so callers see plotParams
						// shrink to only the params that were not yet plotted.
						if(plotParams.contains(info.getTraceDataParam(i,j)))
							plotParams.remove(info.getTraceDataParam(i, j));
						// If every requested param is already plotted, return quietly with nothing
						// changed.
						if(plotParams.isEmpty())
							return;
					}
					if(plotParams.isEmpty())
						return;
				}

				// This check comes after the duplicates are removed, so asking again for params
				// already shown returns silently even while a plot is running.
				if(pWin.IsPlotActive())
					throw (new Exception("Plot in progress. "
							+ "Please wait to add new signal to the plot"));

				// Grows the trace table by the number of params that do not fit in the free slots.
				// With 4 slots, 3 in use and 3 new params, 1 slot is free, so 2 traces are added.
				info.addTraces(plotParams.size() - undefNumTraces);
				// After growing, the new params go into the highest-numbered slots, ending at this
				// count.
				prefNumPlots = info.getMaxNumTraces();
			}
			else
			{
				plot = new Plot(getElement());
				info = plot.getPlotInfo();

				// A new Plot starts with its default trace count; traces are added only when there
				// are more params than that.
				int xtraTraces = plotParams.size() - info.getMaxNumTraces();

				if(xtraTraces > 0)
					info.addTraces(xtraTraces);

				prefNumPlots = plotParams.size();
			}

			// Every trace gets the model of the first param. A RULSignal with no correlation-model
			// parent uses its prognostic model instead.
			CorrelationModel corrModel = 
				UserToolkit.getParent(CorrelationModel.class, plotParams.get(0));

			PrognosticModel progModel = null;
			if((corrModel == null) && (plotParams.get(0) instanceof RULSignal))
			{
				progModel = ((RULSignal) plotParams.get(0)).getPrognosticModel();
			}

			Object corrModelObj = (corrModel != null)? corrModel: progModel;

			if(corrModelObj == null)
				throw (new Exception("Invalid Plot Params"));

			ArrayList<Object> dSetObjs = Plot.getTraceDataSets(getElement());
			ArrayList<Object> tmpDSetObjs = new ArrayList<Object>(dSetObjs);

			int indx = 0;
			if((indx = tmpDSetObjs.indexOf("UNDEF")) != -1)
				tmpDSetObjs.remove(indx);

			if(tmpDSetObjs.size() < 1)
				throw (new Exception("No data set defined"));

			// Keeps only the data sets that offer every requested param for this model and phase.
			Iterator<Object> dSetIter = tmpDSetObjs.iterator();
			while(dSetIter.hasNext())
			{
				ArrayList<Object> params =
					Plot.getTraceDataParams(getElement(), dSetIter.next(), 
								corrModelObj, phase);
				if(!(params.containsAll(plotParams)))
					dSetIter.remove();
			}

			Object dSetObj = null;
			// With a single candidate data set, it is used without asking the user.
			if(tmpDSetObjs.size() == 1)
				dSetObj  = tmpDSetObjs.get(0);
			else
			{
				dSetObj  = JOptionPane.showInputDialog(
						this,
						"Select data set for plotting?",
						"Plot Data Set",
						JOptionPane.QUESTION_MESSAGE,
						null,
						tmpDSetObjs.toArray(),
						(Object)tmpDSetObjs.get(0)
				);

				// Cancelling the chooser abandons the plot before any slot is written.
				if (dSetObj == null)
					return;
			}

			boolean depCombined = true;
			int numPlots = 0;
			Color[] colors = UIConstants.UserColor.colors();
			int cIndx = 0;

			ArrayList<String> reasons = new ArrayList<String>();

			// Requested params fill the last plotParams.size() slots in reverse order. With
			// prefNumPlots 5 and two params, slot 3 gets param 1 and slot 4 gets param 0. For a
			// new plot, slot 0 gets the last param.
			for(int i = prefNumPlots - plotParams.size(); i < prefNumPlots; i++)
			{
				Object plotParam = plotParams.get(prefNumPlots - i - 1);
				info.setTraceDataSet(dSetObj, i);
				info.setTraceDataCorrModel(corrModelObj, i, 0);
				info.setTraceDataPhase(phase, i, 0);
				info.setTraceDataParam("Time", i, 0);

				info.setTraceDataCorrModel(corrModelObj, i, 1);
				info.setTraceDataPhase(phase, i, 1);
				info.setTraceDataParam(plotParam, i, 1);

				// Once a residual, fault detector or RUL signal is added, the dependent axis is no
				// longer combined.
				if(((depCombined) && (plotParam instanceof ResidualSignal)) ||
						plotParam instanceof FaultDetector || 
						plotParam instanceof RULSignal)
					depCombined = false;

				info.setParamAttribScaleAuto(true, i, 0); // time axis
				info.setParamAttribScaleAuto(true, i, 1); // dep axis

				info.setTraceAttribLabelAuto(true, i);

				info.setTraceAttribTraceStyle(PlotSpec.Style.LINE, i);

				// Advances past colors used by earlier traces, in a single pass over traces 0 to
				// i-1.
				for(int j = 0; j < i; j++)
					if(info.getTraceAttribTraceColor(j).equals(colors[cIndx]))
						cIndx = (cIndx + 1)%colors.length;

				info.setTraceAttribTraceColor(colors[cIndx], i);
				numPlots++;
			}

			if(numPlots < 1)
			{
				if(reasons.size() > 0)
				{
					StringBuilder cause = new StringBuilder();
					for(String reason : reasons)
						cause.append('\n').append(reason);
					Exception causeExc = new Exception(cause.toString());

					throw (new Exception(
							"Unable to update current plot", causeExc));
				}
				else
					throw (new Exception("Unable to update current plot"));
			}

			if(reasons.size() > 0)
			{
				StringBuilder cause = new StringBuilder();
				for(String reason : reasons)
					cause.append('\n').append(reason);
				JOptionPane.showMessageDialog(this, cause.toString(),
						"All params not plotted", JOptionPane.INFORMATION_MESSAGE);
			}
			// Plot-wide labels and axis combining are set only when every slot holds a new param.
			// Otherwise the existing window keeps its axis settings.
			if(plotParams.size() == prefNumPlots)
			{
				info.setPlotAttribLabelAuto(true);
				info.setParamAttribCombined(true, 0); // time axis combined
				info.setParamAttribCombined(depCombined, 1); // dep axis combined
			}

			plot.autoLabelPlot();
			if(pWin == null)
			{
				PlotWindow plotWin = new PlotWindow(this);
				plot.setName("New Plot");
				plotWin.setElement(plot);
				GUIToolkit.centerOnComponent(plotWin, DesignWindow.this);
				RunPHM.runphm.getWinReg().show(plotWin);
			}
			else
			{
				// A single added trace refreshes only its slot, which is the last one; several
				// added traces refresh the whole plot.
				if(numPlots == 1)
					pWin.plotInfoChanged(prefNumPlots-1, true, true);
				else
					pWin.plotInfoChanged(true, true);

				pWin.toFront();
			}
		}
		catch(Throwable t)
		{
			ErrorDialog.showErrorDialog(DesignWindow.this,
					"Plot Error",t);
		}
	}

	/**
	 * Always opens a new HistogramWindow; histograms are never merged into an open window.
	 */
	public void histogram(ArrayList<Object> plotParams, Object phase)
	{
		try
		{
			Histogram histogram = new Histogram(getElement());
			HistogramInfo histogramInfo = histogram.getHistogramInfo();

			if(plotParams.isEmpty())
				return;

			Object dSetObj = null;
			ArrayList<Object> dSetObjs = Histogram.getTraceDataSets(getElement());
			ArrayList<Object> tmpDSetObjs = new ArrayList<Object>(dSetObjs);

			int indx = 0;
			if((indx = tmpDSetObjs.indexOf("UNDEF")) != -1)
				tmpDSetObjs.remove(indx);

			if(tmpDSetObjs.size() < 1)
				throw (new Exception("No data set defined"));

			if(tmpDSetObjs.size() == 1)
				dSetObj  = tmpDSetObjs.get(0);
			else
			{
				dSetObj  = JOptionPane.showInputDialog(
						this,
						"Select data set for Histogram?",
						"Histogram Data Set",
						JOptionPane.QUESTION_MESSAGE,
						null,
						tmpDSetObjs.toArray(),
						(Object)tmpDSetObjs.get(0)
				);

				if (dSetObj == null)
					return;
			}

			CorrelationModel corrModel = 
				UserToolkit.getParent(CorrelationModel.class, plotParams.get(0));

			// Params beyond the histogram's parameter limit are ignored without any message.
			int numPrefPlots = Math.min(plotParams.size(), histogramInfo.getMaxNumParams());
			int numPlots = 0;
			Color[] colors = UIConstants.UserColor.colors();
			int cIndx = 0;

			ArrayList<Object> availPlotParams = 
				Histogram.getTraceDataParams(getElement(), dSetObj, corrModel, phase);

			ArrayList<String> reasons = new ArrayList<String>();

			for(int i = 0; i < numPrefPlots; i++)
			{
				Object plotParam = plotParams.get(i);

				// An unavailable param is skipped. Its reason is collected once, and only if it is
				// not empty.
				if(!availPlotParams.contains(plotParam))
				{
					String reason = 
						Histogram.getReasonParamNotAvailable(
								getElement(),
								dSetObj, 
								corrModel, 
								phase, 
								plotParam);

					if(!("".equals(reason)) && (!reasons.contains(reason)))
						reasons.add(reason);
					continue;
				}

				histogramInfo.addTraces(1);

				// The first trace is blue and the second red; later traces cycle through the user
				// palette.
				if(i == 0)
					histogramInfo.setTraceAttribTraceColor(Color.BLUE, i);
				else if(i == 1)
					histogramInfo.setTraceAttribTraceColor(Color.RED, i);
				else
				{
					histogramInfo.setTraceAttribTraceColor(colors[cIndx], i);
					cIndx = (cIndx + 1)%colors.length;
				}
				histogramInfo.setTraceDataSet(dSetObj, i);
				histogramInfo.setTraceDataCorrModel(corrModel, i);
				histogramInfo.setTraceDataPhase(phase, i);
				histogramInfo.setTraceDataParam(plotParam, i, 0);

				histogramInfo.setBinAttribScaleAuto(true, i);
				histogramInfo.setTraceAttribLabelAuto(true, i);

				histogramInfo.setTraceAttribTraceStyle(HistogramSpec.Style.FILLED, i);
				numPlots++;
			}

			if(numPlots < 1)
			{
				if(numPlots < 1)
				{
					if(reasons.size() > 0)
					{
						StringBuilder cause = new StringBuilder();
						for(String reason : reasons)
							cause.append('\n').append(reason);
						Exception causeExc = new Exception(cause.toString());

						throw (new Exception(
								"No histogram can be defined for the signal in the current model",
								causeExc));
					}
					else
						throw (new Exception(
								"No histogram can be defined for the signal in the current model"));
				}

				if(reasons.size() > 0)
				{
					StringBuilder cause = new StringBuilder();
					for(String reason : reasons)
						cause.append('\n').append(reason);
					JOptionPane.showMessageDialog(this, cause.toString(),
							"All params not charted", JOptionPane.INFORMATION_MESSAGE);
				}


			}

			histogramInfo.setHistogramAttribLabelAuto(true);

			histogram.autoLabelHistogram();
			histogramInfo.setBinAttribCombined(true);
			HistogramWindow plotWin = new HistogramWindow(this);
			histogram.setName("New Histogram");
			plotWin.setElement(histogram);

			GUIToolkit.centerOnComponent(plotWin, DesignWindow.this);
			RunPHM.runphm.getWinReg().show(plotWin);
		}
		catch(Throwable t)
		{
			ErrorDialog.showErrorDialog(DesignWindow.this,
					"Histogram Error",t);
		}
	}

	/**
	 * Provides a report on the signal obj using the current model.
	 *
	 * @param sig Signal on which the report is to be generated
	 * @param phase Phase to be reported
	 */
	public void report(Signal sig, final Phase phase)
	{
		try
		{
			// Reports go to <reportDir>/<projectName>/Signal/<signal>_Report.html, and a separator
			// is appended to reportDir if it lacks one.
			String fName = sig.getName() + "_Report.html";
			String path = getElement().getProjectSettings().getReportDirPath();

			if(!path.endsWith(File.separator))
				path += File.separator;

			path += getElement().getName() + File.separator + "Signal"
			+ File.separator;
			File f = new File(path);

			if(!(f.exists()))
				f.mkdirs();

			fName = path + fName;
			// The report file is removed when the JVM exits, so it lasts only for this session.
			new File(fName).deleteOnExit();

			FileOutputStream fs = new FileOutputStream(fName);
			PrintWriter pwr = null;

			boolean wroteSomething = false;

			HTMLReporter htmlReporter = null;
			try
			{
				pwr = new PrintWriter(fs);

				htmlReporter = new HTMLReporter(
						getElement(),
						pwr,
						path);

				wroteSomething = htmlReporter.writeSignalReport(sig, phase);
			}
			finally
			{
				try
				{
					// Only the outermost wrapper that was created is closed, and closing it also
					// closes the stream beneath it. IOException on close is ignored.
					if(htmlReporter != null)
						htmlReporter.close();
					else if(pwr != null)
						pwr.close();
					else
						fs.close();
				}
				catch(IOException ioe) {}
			}

			// When the reporter writes nothing, an error dialog appears instead of a browser.
			if(wroteSomething)
				HTMLViewer.viewInExternalBrowser(this, fName);
			else

				ErrorDialog.showErrorDialog(this, 
						"No report generated", 
				"No report generated for signal " + sig.getName());
		}
		catch(Exception e)
		{

			ErrorDialog.showErrorDialog(this, "Cannot Write Report", e);
		}
	}

	/**
	 * Sets the limits status for the given signal to the status
	 * provided
	 *
	 * @param plotRangeLimits Plot Rage Limits Status
	 */
	public void editPlotRangeLimits(Signal sig, boolean plotRangeLimits)
	{
		sig.setPlotRangeLimits(plotRangeLimits);
		// A range-limit change counts as an unsaved edit and triggers the commit prompt.
		saved = false;
		promptCommitChanges = true;
	}

	/**
	 * Exports the BNet to file. If bnet contains no DecisionNodes, an error
	 * message is displayed.
	 */
	public void exportBNet(BNet bnet)
	{
		try
		{
			// If this call throws, the export is abandoned with its message shown.
			EditorPanel.elementChanged();
		}
		catch(Exception e)
		{
			ErrorDialog.showErrorDialog(this, "Cannot export BNet ", e.getMessage());
			return;
		}

		if((bnet == null) || (bnet.getDecisionNodeManager().getElementVector().isEmpty()))
		{
			ErrorDialog.showErrorDialog(this, "Cannot export BNet",
			"No Decision Nodes defined.");

			return;
		}

		String fName = (String) JOptionPane.showInputDialog(
				this,
				"Enter name for the exported file ",
				"Export File Name ",
				JOptionPane.QUESTION_MESSAGE,
				null, null, "ExportBNet.dne");
		if (fName == null) return;

		if((fName = fName.trim()).equals(""))
		{
			ErrorDialog.showErrorDialog(this, "Cannot export BNet",
			"Invalid fName '" + fName + "'");

			return;
		}

		// The suffix check ignores case, so "model.DNE" is kept as is.
		if(!fName.toLowerCase().endsWith(".dne"))
			fName += ".dne";

		try
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			bnet.exportToFile(fName);
		}
		catch(Exception e)
		{
			ErrorDialog.showErrorDialog(this, "Cannot export BNet", e);
			return;
		}
		finally
		{
			// The wait cursor is reset whether the export succeeds or fails.
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		// Success is reported through the same dialog helper used for errors.
		ErrorDialog.showErrorDialog(this, "Export BNet", "BNet Export successful");
	}

	/////////////////////////////// Model Listeners ///////////////////////////

	@Override
	public void projectOpened(Project sourceModel) 
	{
		Project model = getElement();
		// Events from any project other than this window's own instance, compared by identity, are
		// ignored.
		if((model == null) || (sourceModel != model))
			return;

		try
		{
			// The EDT handler is private and looked up by name. Renaming modelOpenedEDT makes
			// getDeclaredMethod throw, and that exception is swallowed, so the window silently
			// stops refreshing.
			Method m = DesignWindow.class.getDeclaredMethod("modelOpenedEDT", Project.class);
			m.setAccessible(true);

			EDTExecThread.invokeOnEDT(this, m, new Object[]{model});
		}
		catch(NoSuchMethodException nsme)
		{}
	}

	private void modelOpenedEDT(Project model)
	{
		try
		{
			explorerPane.treeableChanged(model);
			displayerPane.displayChanged();

			updateMenuItems(model);
			setTitle();
		}
		catch(Exception ex)
		{
			log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}

		repaint();
	}

	public void modelMoved(File newDir, Project sourceModel) 
	{
		Project model = getElement();
		if((model == null) || (sourceModel != model))
			return;

		try
		{
			// The name string must match modelMovedEDT, or moves are silently ignored.
			Method m = DesignWindow.class.getDeclaredMethod("modelMovedEDT");
			m.setAccessible(true);

			EDTExecThread.invokeOnEDT(this, m, new Object[0]);
		}
		catch(NoSuchMethodException nsme)
		{}
	}

	private void modelMovedEDT()
	{
		try
		{
			setTitle();

			// repaint
			repaint();
		}
		catch(Exception ex)
		{
			log.severe(UserToolkit.getDetailedErrorMessage(ex));
		}
	}

	@Override
	public void projectClosed(Project sourceModel) {}

	@Override
	public void projectChanged(final Object source)
	{
		try
		{
			// The name string must match modelChangedEDT, or every change notification is silently
			// dropped.
			Method m = DesignWindow.class.getDeclaredMethod("modelChangedEDT", Object.class);
			m.setAccessible(true);

			EDTExecThread.invokeOnEDT(this, m, new Object[]{source});
		}
		catch(NoSuchMethodException nsme)
		{}
	}

	public boolean isProjectLockedByAnotherProcess()
	{
		return(currFileLockedByAnotherProcess);
	}

	private void modelChangedEDT(Object source)
	{
		Project model = getElement();
		try
		{
			// A rollback event is handled before the project-parent lookup. It always returns, and
			// reload failures are swallowed.
			if(source instanceof ProjectRollBackEvent)
			{
				try
				{
					ProjectRollBackEvent ev = (ProjectRollBackEvent) source;
					if(model == ev.getProject())
						loadProjectByID(ev.getProject().getProjectHistory(), ev.getRollBackID());
					return;
				}
				catch(Exception e)
				{
					return;
				}
			}

			Project sourceModel = UserToolkit.getParent(Project.class, source);
			if((model == null) || (sourceModel != model))
				return;

			// Any change inside this project marks it unsaved and asks to commit.
			saved = false;
			promptCommitChanges = true;

			if(source instanceof Treeable)
			{
				// A changed data set refreshes both the offline and online managers, since the
				// event does not say which one holds it.
				if(source instanceof DataSet)
				{
					explorerPane.treeableChanged(model.getOfflineDataSetManager());
					explorerPane.treeableChanged(model.getOnlineDataSetManager());
				}
				else if(source instanceof FaultDetector)
				{
					// A changed child refreshes its whole manager node when it has one, and only
					// its own node otherwise.
					FaultDetectorManager mngr = 
						UserToolkit.getParent(FaultDetectorManager.class, source);

					if(mngr != null)
						explorerPane.treeableChanged(mngr);
					else
						explorerPane.treeableChanged((Treeable) source);
				}
				else if(source instanceof DataFilter)
				{
					DataFilterManager<?> mngr = 
						UserToolkit.getParent(DataFilterManager.class, source);

					if(mngr != null)
						explorerPane.treeableChanged(mngr);
					else
						explorerPane.treeableChanged((Treeable) source);
				}
				else if(source instanceof DegradationSignalManager)
					explorerPane.treeableChanged((Treeable) source);
				else if(source instanceof DegradationSignal)
				{
					DegradationSignalManager mngr = UserToolkit.getParent(DegradationSignalManager.class, source);
					if(mngr != null)
						explorerPane.treeableChanged(mngr);
					else
						explorerPane.treeableChanged((Treeable) source);
				}
				else if((source instanceof PrognosticModelManager) ||
						(source instanceof PrognosticModel))
					explorerPane.treeableChanged((Treeable) source);
				else
					explorerPane.treeableChanged((Treeable) source);
			}

			// The display pane is redrawn only for label, component, correlation-model, signal or
			// settings changes.
			if((source instanceof LabelManager) || (source instanceof MLabel) ||
					(source instanceof ComponentManager) || (source instanceof MComponent) ||
					(source instanceof CorrelationModelManager) ||
					(source instanceof CorrelationModel) ||
					(source instanceof SignalManager) ||
					(source instanceof Signal) ||
					(source instanceof ProjectSettings))
				displayerPane.displayChanged();

			updateMenuItems(model);

			// Any change clears the properties pane, so the editor that was showing is dropped.
			propertiesPane.removeAll();
			currPropertiesPane = null;
			propertiesPane.setVisible(false);

			leftPane.resetToPreferredSizes();
		}
		catch(Exception ex)
		{
			log.log(Level.SEVERE,
					"Error updating design window on model change {0}",
					UserToolkit.getDetailedErrorMessage(ex));
		}
		repaint();
	}

	private void enableDisableForNoCorrModels(boolean enable)
	{
		runMenu.setEnabled(enable);
		trainButton.setEnabled(enable);
		// trainProgModelButton is touched only when prognostics are enabled; otherwise it keeps
		// its current state.
		if(RunPHM.isProgEnabled())
			trainProgModelButton.setEnabled(enable);
		monitorButton.setEnabled(enable);
		testButton.setEnabled(enable);
		reportMenu.setEnabled(enable);
		plotMenu.setEnabled(enable);
		histogramMenuItem.setEnabled(enable);
		statMenuItem.setEnabled(enable);
		corrMenuItem.setEnabled(enable);
		uaMenuItem.setEnabled(enable);
	}
}
