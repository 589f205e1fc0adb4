package com.solralia.model;

import com.solralia.core.DecisionEvent;
import com.solralia.core.DecisionExpert;
import com.solralia.core.ExpertNode;
import com.solralia.core.FaultDetector;
import com.solralia.core.FaultEvent;
import com.solralia.core.MState;
import com.solralia.core.Namable;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictedSignal;
import com.solralia.core.PrognosticModel;
import com.solralia.core.RULSignal;
import com.solralia.core.ResidualSignal;
import com.solralia.core.Signal;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.core.datastore.DStoreException;
import com.solralia.core.datastore.DecisionEventStorage;
import com.solralia.core.datastore.FaultEventStorage;
import com.solralia.core.datastore.PhaseDataStorage;
import com.solralia.core.datastore.PrognosticsDataStorage;
import com.solralia.core.datastore.RULFaultEventStorage;
import com.solralia.datastore.CalibrationObsDataSet;
import com.solralia.datastore.CalibrationStoreObsReader;
import com.solralia.gui.utils.UIConstants;
import com.solralia.plot.CorrModelPlotParamGroup;
import com.solralia.plot.PlotParamGroup;
import com.solralia.plot.ProgModelPlotParamGroup;
import com.solralia.plot.XYTraceData;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.daccess.OnlineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.DecisionExpertManager;
import com.solralia.project.model.DegradationSignalManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.PrognosticModelManager;
import com.solralia.project.model.Project;
import com.solralia.project.utils.DegradationSignal;
import com.solralia.project.utils.PlotInfo;
import com.solralia.project.utils.TraceSpec;
import com.solralia.utils.CompositeFaultDetector;
import com.solralia.utils.CompositeObservedSignal;
import com.solralia.utils.CompositePredictedSignal;
import com.solralia.utils.CompositeResidualSignal;
import com.solralia.utils.CompositeSignal;
import com.solralia.utils.ElapsedTimeSignal;
import com.solralia.utils.ToStringComparator;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/** An object instance defines a plot in a project.
 */
public class Plot
{

	/**
	 * Log object
	 */
	private static final Logger log=Logger.getLogger("Plotting");

	/**
	 * Defines position number of IND variable.
	 */
	public static final int INDEP=0;

	/**
	 * Defines position number of DEP variable.
	 */
	public static final int DEP=1;

	/**
	 * Defines dormant value for assigned data name in a plot GUI panel
	 */
	public static final String UNDEF="UNDEF";

	/**
	 * Defines last calibration data set keyword
	 */
	public static final String LAST_CALIBRATION="Last Calibration";

	/**
	 * Defines last testing data set keyword
	 */
	public static final String LAST_TESTING="Last Test";

	/**
	 * Defines last monitoring data set keyword
	 */
	public static final String LAST_MONITORING="Last Monitor";

	/**
	 * Defines time IND variable
	 */
	public static final String TIME="Time";


	/**
	 * Defines all phases string
	 */
	public static final String ALL_PHASES="All Phases";

	/**
	 * Name of the plot.
	 */
	private String name;

	/**
	 * Plot information.
	 */
	private PlotInfo plotInfo;

	/**
	 * Flag set when the max number of plot points is processed.
	 */
	private transient boolean maxNumPlotPointsProcessed;

	/**
	 * Model reference
	 */
	private transient Project model;

	/**
	 * Constructor
	 * @param modelIn project model reference
	 */
	public Plot(final Project modelIn)
	{
		// Plot starts with every parameter slot combined, with no grid lines and an UNDEF axis
		// label. The plot label is also UNDEF, and autoLabelPlot later replaces these once traces
		// are defined.
		this.model=modelIn;
		plotInfo=new PlotInfo();
		for (int pIndx=0; pIndx<plotInfo.getMaxNumParams(); ++pIndx)
		{
			plotInfo.setParamAttribCombined(true, pIndx);
			plotInfo.setParamAttribNumGrids(0, pIndx);
			plotInfo.setPlotAttribXLabel(UNDEF, pIndx);
		}
		plotInfo.setPlotAttribLegendShowed(true);
		plotInfo.setPlotAttribSymbolUsed(true);
		plotInfo.setPlotAttribLabelAuto(true);
		plotInfo.setPlotAttribPlotLabel(UNDEF);

	}

	/**
	 * Sets the name of the plot.
	 *
	 * @param val The name.
	 */
	public void setName(final String val)
	{
		name=val;
	}

	/**
	 * Retrieves the name of the plot.
	 *
	 * @return The name of the plot.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Retrieves the plot information for the plot.
	 * @return The plot information.
	 */
	public PlotInfo getPlotInfo()
	{
		return plotInfo;
	}

	/**
	 * Sets the plot information for the plot.
	 * @param p The plot info.
	 */
	public void setPlotInfo(final PlotInfo p)
	{
		// A null argument leaves the current plot info in place, so plotInfo is never null after
		// construction.
		if (p!=null)
		{
			plotInfo=p;
		}
	}

	/**
	 * Retrieves the data for a set of parameter groups.
	 * @param traceData trace data array to be set
	 * @param group parameter group to be used
	 * @param dialogParent dialog parent for wait dialogs displayed for long running processes
	 * @param defaultRunSelection default selection for running a data set if the data set is not available
	 * @return flag to indicate whether to automatically run data set for getting the value of the parameter 
	 * without user prompt in future calls to this method
	 * @throws Exception error reading the data
	 */
	public boolean getData(final List<XYTraceData> traceData, final PlotParamGroup group, final Component dialogParent,
			final boolean defaultRunSelection) throws Exception
	{
		// One marked wrapper is made per incoming slot. Wrappers are matched to the group's
		// signals by index, so traceData must hold at least one slot per signal.
		ArrayList<MarkedXYTraceData> mTraceData=new ArrayList<MarkedXYTraceData>();
		for (int i=0; i<traceData.size(); ++i)
		{
			mTraceData.add(new MarkedXYTraceData());
		}

		// Cleared here so the flag reports only on this request; any down-sampling path below sets
		// it again.
		maxNumPlotPointsProcessed=false;

		boolean runSelection=getDataGroup(mTraceData, group, dialogParent, defaultRunSelection);

		// Each slot is replaced with a new object holding only points where neither the value nor
		// the time is masked.
		int tIndx=0;
		for (MarkedXYTraceData mt : mTraceData)
		{
			XYTraceData td=MarkedXYTraceData.removedMissingPoints(mt);
			traceData.set(tIndx, td);
			++tIndx;
		}

		return runSelection;
	}

	/**
	 * Retrieves the data for a parameter group.
	 * @param paramDataList trace data list to be set
	 * @param group the parameter group.
	 * @param dialogParent dialog parent for wait dialogs displayed for long running processes
	 * @param defaultRunDataSetSelection default selection for running a data set if the data set is not available
	 * @return flag to indicate whether to automatically run data set for getting the value of the parameter 
	 * without user prompt in future calls to this method
	 * @throws Exception error reading the data
	 */
	private boolean getDataGroup(final List<MarkedXYTraceData> paramDataList, 
			final PlotParamGroup group, final Component dialogParent,
			final boolean defaultRunDataSetSelection) throws Exception
	{
		// Stays true once a data set has been run or the caller already agreed. It is returned so
		// later calls skip the confirmation prompt.
		boolean runSelection=defaultRunDataSetSelection;

		Object traceDataSet=group.getDataSet();

		//determine which time stamp to use for calibration
		if (traceDataSet instanceof CalibrationObsDataSet)
		{
			((CalibrationObsDataSet)traceDataSet).setEnableTimeMap(true);
		}

		// A live online data set object and the LAST_MONITORING keyword both take the online path.
		// That path always reads the monitoring data set of the online manager.
		if (traceDataSet.equals(LAST_MONITORING)||traceDataSet instanceof OnlineDataSet)
		{

			OnlineDataSet onlineDataSet=traceDataSet instanceof OnlineDataSet?(OnlineDataSet)traceDataSet:model.getOnlineDataSetManager()
					.getMonitoringDataSet();
			// The keyword needs a current monitoring data set; without one there is nothing to
			// read.
			if (onlineDataSet==null)
			{
				throw new Exception("Last monitoring data set is not defined");
			}
			runSelection=getOnlineData(paramDataList, group, dialogParent, runSelection);

		}
		else if (group instanceof ProgModelPlotParamGroup)
		{

			runSelection=getPrognosticsData(paramDataList, (ProgModelPlotParamGroup)group, dialogParent, runSelection);
		}
		else
		{

			// A group that is neither online nor prognostic is assumed to belong to a correlation
			// model.
			CorrModelPlotParamGroup cg=(CorrModelPlotParamGroup)group;

			PhaseDataStorage pds=null;

			Phase p=cg.getPhase();
			int numSlices=0;
			boolean mapTime=false;
			CalibrationObsDataSet calibDSet=null;
			if (traceDataSet.equals(LAST_CALIBRATION))
			{
				// The LAST_CALIBRATION keyword is swapped for a calibration store reader of the
				// phase's last calibration. From here on, the data set is handled like any other
				// calibration data set.
				traceDataSet=p!=null?p.newCalibrationStoreObsDataSet(CalibrationStoreObsReader.ObsType.LAST):null;
				if (traceDataSet==null)
					throw new Exception("Last Calibration data is unavailable.");
				((CalibrationObsDataSet)traceDataSet).setEnableTimeMap(true);
			}

			OfflineDataSet offlineDSet=(OfflineDataSet)traceDataSet;

			// get stored data
			boolean noData=p==null;
			// Without a phase there is no phase storage to read, so the group counts as having no
			// data.
			if (!noData)
			{
				pds=p.newPhaseDataStorage(offlineDSet);
				try
				{
					// A count that can't be read is treated as zero stored points, which leads to
					// the run prompt instead of an error.
					numSlices=pds==null?0:pds.getNumDataPoints();
				}
				catch (Exception ex)
				{
					numSlices=0;
				}
				noData=(numSlices==0);
			}

			//for a calibration data set check that time map is available
			if ((!noData)&&(offlineDSet instanceof CalibrationObsDataSet))
			{
				// A calibration data set whose time map can't be started also counts as having no
				// data, so the user is offered a rerun.
				try
				{
					((CalibrationObsDataSet)offlineDSet).startReadingTimeMap();
				}
				catch (AppException noMapEx)
				{
					noData=true;
				}
			}

			if (noData)
			{
				// Predictions and detections are cached only for a calibrated project.
				boolean predictEnabled=model.isCalibrated();

				StringBuilder traceInfo=new StringBuilder();
				// The prompt lists the signals with a line break before every third one, so long
				// groups stay readable in the dialog.
				final int maxSigsPerLine=3;
				int sIndx=0;
				for (Object sig : group.getSignals())
				{
					if (sIndx==0)
					{
						traceInfo.append("\n");
					}
					traceInfo.append(sig.toString());
					++sIndx;
					if (sIndx==maxSigsPerLine)
					{
						sIndx=0;
					}
				}

				// When runSelection is already true, the data set is run without asking.
				int selection=runSelection?JOptionPane.YES_OPTION:JOptionPane.showConfirmDialog(dialogParent,
						String.format("Run data set to obtain plot data for %s in phase %s in Dataset %s?", traceInfo.toString(), cg
								.getPhase().toString(), cg.getDataSet().toString()), "Run Data Set Confirmation", JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE);
				if (selection==JOptionPane.YES_OPTION)
				{
					runSelection=true;
					// Running the data set refills the stores. The storage is then reopened so the
					// count reflects the new data.
					cachePlotData(model, offlineDSet, predictEnabled, predictEnabled);
					pds=p.newPhaseDataStorage(offlineDSet);
					numSlices=pds==null?0:pds.getNumDataPoints();
				}
			}

			// Calibration data sets report times through their time map. The map stays open while
			// reading and is closed in the finally block.
			if (offlineDSet instanceof CalibrationObsDataSet)
			{
				((CalibrationObsDataSet)offlineDSet).startReadingTimeMap();
				mapTime=true;
				calibDSet=(CalibrationObsDataSet)offlineDSet;
			}

			// Don't exceed maximum plot points
			int numUsedSlices=numSlices;
			double sliceFact=1.0;
			// Caps the number of points per trace at the application maximum and records that the
			// data was reduced.
			if (numSlices>ApplicOptions.getMaxNumPlotPoints())
			{
				numUsedSlices=ApplicOptions.getMaxNumPlotPoints();
				// Spreads the kept points evenly over the stored ones. With 1001 stored points and
				// a maximum of 101, sliceFact is 100/1000 = 0.1. A point is kept whenever
				// round(0.1*slice) reaches the next free slot, giving roughly every tenth point
				// and 101 in all.
				sliceFact=(double)(ApplicOptions.getMaxNumPlotPoints()-1)/(numSlices-1);
				maxNumPlotPointsProcessed=true;
			}

			//define time stamp array common to all trace data
			double timeArray[]=new double[numUsedSlices];
			// One time array and one division array are shared by every trace in the group. Each
			// trace's y values point at the same arrays.
			final int dataDivArray[]=new int[numUsedSlices];
			Arrays.fill(dataDivArray, 0);

			List<Signal> sigs=cg.getSignals();
			ArrayList<String> sigNames=new ArrayList<String>();
			int numSigs=sigs.size();
			for (int i=0; i<numSigs; ++i)
			{
				final Signal sig=sigs.get(i);
				sigNames.add(sig.getName());
				// paramDataList is indexed in the same order as the group's signals.
				MarkedXYTraceData paramData=paramDataList.get(i);
				paramData.xEncoding=null;
				paramData.yDataType=Long.class;
				paramData.yEncoding=model.getProjectSettings().getGMTDateFormatName();
				paramData.xDataType=sig.getTag().getDataType();
				paramData.xEncoding=sig.getTag().getEncoding();
				paramData.xDataVals=new double[numUsedSlices];
				paramData.yDataVals=timeArray;
				paramData.xDivVals=dataDivArray;
				paramData.yDivVals=dataDivArray;

				//set range limit lines if any
				if (sig.isPlotRangeLimits())
				{
					// Limit lines come only from enabled detectors of class RANGE_FAULTDET whose
					// input is this exact signal object.
					for (FaultDetector fd : p.getFaultDetManager().getEnabledFaultDets())
					{
						if (fd.getInputSignal()==sig&&fd.getClass().getSimpleName().equals("RANGE_FAULTDET"))
						{
							// Config entries 0 and 1 are read as the two range limits. A NaN entry
							// means that side has no limit and draws no line.
							ArrayList<Object> configs=fd.getConfigs();
							Number n=(Number)configs.get(0);
							Number n2=(Number)configs.get(1);
							if (!Double.isNaN(n.doubleValue()))
							{
								// Warning-level detectors draw orange lines; every other level
								// draws red.
								if (fd.getLevel()==FaultDetector.Level.WARNING)
								{
									paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.ORANGE.color);
								}
								else
								{
									paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.RED.color);
								}
							}
							if (!Double.isNaN(n2.doubleValue()))
							{
								if (fd.getLevel()==FaultDetector.Level.WARNING)
								{
									paramData.addXLimitInfo(n2.doubleValue(), UIConstants.UserColor.ORANGE.color);
								}
								else
								{
									paramData.addXLimitInfo(n2.doubleValue(), UIConstants.UserColor.RED.color);
								}
							}
						}
					}
					// A residual signal with at least one limit line also gets a green line at
					// zero.
					if (paramData.xLimitVals.length>0&&sig instanceof ResidualSignal)
					{
						paramData.addXLimitInfo(0.0, UIConstants.UserColor.GREEN.color);
					}
				}
			}
			int ndata=0;
			int sliceIndx=0;
			try
			{
				// Only the signals of this group are read from the phase storage, in the same
				// order as the trace list.
				if (pds!=null)
					pds.startReadingData(sigNames);
				do
				{
					if (pds.isEndOfData())
						break;
					DataPoint pt=pds.getNext();
					// A slice is taken only when its scaled index has caught up with the number
					// already kept. With sliceFact 1.0 every point is taken until the arrays are
					// full.
					int dataIndx=(int)Math.round(sliceFact*sliceIndx);
					if ((dataIndx>=ndata)&&(ndata<numUsedSlices))
					{

						// get the time values
						timeArray[ndata]=(pt!=null)?(mapTime?calibDSet.getMappedTime(pt.getTime()):pt.getTime())
								:Long.MIN_VALUE;

						// get y data
						for (int i=0; i<numSigs; ++i)
						{
							MarkedXYTraceData paramData=paramDataList.get(i);
							// The value is NaN and the slot masked when the point is absent, has
							// too few values or holds null at this index.
							double sigVal=(pt!=null&&pt.getNumVals()>i&&pt.getVal(i)!=null)?((Number)pt.getVal(i)).doubleValue():Double.NaN;
							if (Double.isNaN(sigVal))
							{
								paramData.xMissing.set(ndata);
							}
							// Long.MIN_VALUE is a power of two and converts to double exactly.
							// Storing it in the double time array and comparing it back is
							// therefore a reliable marker for a missing time stamp.
							if (timeArray[ndata]==Long.MIN_VALUE)
							{
								paramData.yMissing.set(ndata);
							}
							paramData.xDataVals[ndata]=sigVal;
						}
						++ndata;
					}
					++sliceIndx;
				}
				while (ndata<numUsedSlices);
			}
			catch (Throwable t)
			{
				if (log.isLoggable(Level.FINE))
				{
					log.fine("Error getting plot data");
					log.fine(UserToolkit.getDetailedErrorMessage(t));
					log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
				// Any failure while reading is logged at FINE level and rethrown as one message,
				// with the original error as its cause.
				throw new Exception("Data unavailable or corrupted.", t);
			}
			finally
			{
				// Readers are stopped even after a failure. Errors while stopping are swallowed so
				// they don't replace the reading error.
				try
				{
					if (pds!=null)
						pds.stopReadingData();
				}
				catch (DStoreException ex)
				{
					//ignore
				}
				if (calibDSet!=null)
				{
					try
					{
						calibDSet.stopReadingTimeMap();
					}
					catch (AppException ex)
					{
						//ignore
					}
				}
			}
		}


		return runSelection;
	}

	/**
	 * Retrieves the data for a trace of the plot.
	 * @param tIndx index of the trace
	 * @param traceData trace data to be set
	 * @param dialogParent dialog parent for wait dialogs displayed for long running processes
	 * @param defaultRunSelection default selection for running a data set if the data set is not available
	 * @return flag to indicate whether to automatically run data set for getting the value of the parameter 
	 * without user prompt in future calls to this method
	 * @throws Exception error reading the data
	 */
	public boolean getData(final int tIndx, final XYTraceData traceData, final Component dialogParent,
			final boolean defaultRunSelection) throws Exception
	{

		maxNumPlotPointsProcessed=false;
		boolean runSelection=defaultRunSelection;
		// True only when one query can supply both axes; see the check below.
		boolean useOneDataQuery=false;
		boolean xTime=TIME.equals(plotInfo.getTraceDataParam(tIndx, INDEP));
		boolean yTime=TIME.equals(plotInfo.getTraceDataParam(tIndx, DEP));

		// One query can serve both axes only when both come from the same model object and the
		// same phase object. Both are compared by reference. One side must also be TIME, whose
		// values are then the other query's time stamps.
		if ((plotInfo.getTraceDataCorrModel(tIndx, INDEP)==plotInfo.getTraceDataCorrModel(tIndx, DEP))
				&&(plotInfo.getTraceDataPhase(tIndx, INDEP)==plotInfo.getTraceDataPhase(tIndx, DEP)))
		{
			useOneDataQuery=xTime||yTime;
		}

		MarkedXYTraceData traceDataTmp=new MarkedXYTraceData();
		MarkedXYTraceData traceDataTmp2=new MarkedXYTraceData();

		MarkedXYTraceData markedTraceData=new MarkedXYTraceData();

		// Runs the INDEP query unless only x is TIME under a shared query, because then the DEP
		// query's stamps supply x. When both axes are TIME the shared query runs here once and
		// fills x and y.
		if (!useOneDataQuery||!xTime||(xTime&&yTime))
		{
			runSelection=getData(traceDataTmp, plotInfo.getTraceDataSet(tIndx), plotInfo.getTraceDataCorrModel(tIndx, INDEP),
					plotInfo.getTraceDataPhase(tIndx, INDEP), plotInfo.getTraceDataParam(tIndx, INDEP), dialogParent, runSelection);
			traceDataTmp.copyXXData(markedTraceData);
			if (useOneDataQuery)
			{
				traceDataTmp.copyYYData(markedTraceData);
			}
		}
		// Runs the DEP query unless y is TIME under a shared query. In that case y already holds
		// the INDEP query's time stamps.
		if (!useOneDataQuery||!yTime)
		{
			runSelection=getData(traceDataTmp2, plotInfo.getTraceDataSet(tIndx), plotInfo.getTraceDataCorrModel(tIndx, DEP),
					plotInfo.getTraceDataPhase(tIndx, DEP), plotInfo.getTraceDataParam(tIndx, DEP), dialogParent, runSelection);
			traceDataTmp2.copyXYData(markedTraceData);
			if (useOneDataQuery)
			{
				traceDataTmp2.copyYXData(markedTraceData);
			}
		}

		// With one shared query, x and y come from arrays of matching index, so only masked points need
		// dropping. Two queries need pairing by time stamp, which syncParamData does.
		if (useOneDataQuery)
		{

			XYTraceData traceData1=MarkedXYTraceData.removedMissingPoints(markedTraceData);
			traceData1.copyXXData(traceData);
			traceData1.copyYYData(traceData);
		}
		else
		{
			//get paired value
			XYTraceData traceData1=MarkedXYTraceData.syncParamData(traceDataTmp, traceDataTmp2);
			traceData1.copyXXData(traceData);
			traceData1.copyYYData(traceData);
		}

		return runSelection;
	}

	/**
	 * Retrieves the prognostics data for a parameter group.
	 * @param paramDataList trace data list to be set
	 * @param group the parameter group
	 * @param dialogParent dialog parent for wait dialogs displayed for long running processes
	 * @param defaultRunDataSetSelection default selection for running a data set if the data set is not available
	 * @return flag to indicate whether to automatically run data set for getting the value of the parameter 
	 * without user prompt in future calls to this method
	 * @throws Exception error reading the data
	 */
	private boolean getPrognosticsData(final List<MarkedXYTraceData> paramDataList, 
			final ProgModelPlotParamGroup group, final Component dialogParent,
			final boolean defaultRunDataSetSelection) throws Exception
	{
		boolean runSelection=defaultRunDataSetSelection;

		PrognosticsDataStorage pds=null;
		int numSlices=0;
		boolean mapTime=false;
		CalibrationObsDataSet calibDSet=null;

		Object traceDataSet=group.getDataSet();

		// Prognostic groups can't be plotted from the last calibration data.
		if (LAST_CALIBRATION.equals(group.getDataSet()))
		{
			throw new Exception("RUL plots not available for calibration data.");
		}

		OfflineDataSet offlineDSet=(OfflineDataSet)traceDataSet;
		pds=model.getProgModelManager().newPrognosticsDataStorage(offlineDSet);
		try
		{
			numSlices=pds==null?0:pds.getNumDataPoints();
		}
		catch (Exception ex)
		{
			numSlices=0;
		}
		// An unreadable count counts as no data, as in the correlation path.
		boolean noData=(numSlices==0);

		//for a calibration data set check that time map is available
		if ((!noData)&&(offlineDSet instanceof CalibrationObsDataSet))
		{
			try
			{
				((CalibrationObsDataSet)offlineDSet).startReadingTimeMap();
			}
			catch (AppException noMapEx)
			{
				noData=true;
			}
		}

		if (noData)
		{

			StringBuilder traceInfo=new StringBuilder();
			final int maxSigsPerLine=3;
			int sIndx=0;
			for (Object sig : group.getSignals())
			{
				if (sIndx==0)
				{
					traceInfo.append("\n");
				}
				traceInfo.append(sig.toString());
				++sIndx;
				if (sIndx==maxSigsPerLine)
				{
					sIndx=0;
				}
			}

			int selection=runSelection?JOptionPane.YES_OPTION:JOptionPane.showConfirmDialog(dialogParent,
					String.format("Run data set to obtain plot data for %s in Dataset %s?", traceInfo.toString(),
							group.getDataSet().toString()), "Run Data Set Confirmation", JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);

			if (selection==JOptionPane.YES_OPTION)
			{
				runSelection=true;

				// Prognostics are always cached with prediction and detection enabled, whether or
				// not the project is calibrated.
				cachePlotData(model, offlineDSet, true, true);

				pds=model.getProgModelManager().newPrognosticsDataStorage(offlineDSet);
				numSlices=pds==null?0:pds.getNumDataPoints();
			}
		}

		if (offlineDSet instanceof CalibrationObsDataSet)
		{
			((CalibrationObsDataSet)offlineDSet).startReadingTimeMap();
			mapTime=true;
			calibDSet=(CalibrationObsDataSet)offlineDSet;
		}

		// Don't exceed maximum plot points
		int numUsedSlices=numSlices;
		double sliceFact=1.0;
		if (numSlices>ApplicOptions.getMaxNumPlotPoints())
		{
			numUsedSlices=ApplicOptions.getMaxNumPlotPoints();
			sliceFact=(double)(ApplicOptions.getMaxNumPlotPoints()-1)/(numSlices-1);
			maxNumPlotPointsProcessed=true;
		}

		//define time stamp array common to all trace data
		double timeArray[]=new double[numUsedSlices];
		final int dataDivArray[]=new int[numUsedSlices];
		Arrays.fill(dataDivArray, 0);

		List<Namable> sigs=group.getSignals();
		ArrayList<String> sigNames=new ArrayList<String>();
		int numSigs=sigs.size();
		for (int i=0; i<numSigs; ++i)
		{
			final Namable sig=sigs.get(i);
			sigNames.add(sig.getName());
			MarkedXYTraceData paramData=paramDataList.get(i);

			paramData.xEncoding=null;
			paramData.yDataType=Long.class;

			// Elapsed time and composite signals plot as plain numbers. A composite fault detector
			// plots as a fault state. A RUL signal takes its tag's type and encoding.
			if (sig instanceof ElapsedTimeSignal)
			{
				paramData.xDataType=Double.class;
				paramData.xEncoding="NUMBER";
			}
			else if (sig instanceof RULSignal)
			{
				paramData.xDataType=((Signal)sig).getTag().getDataType();
				paramData.xEncoding=((Signal)sig).getTag().getEncoding();
			}
			else if (sig instanceof CompositeFaultDetector)
			{
				paramData.xDataType=MState.class;
				paramData.xEncoding="NUMBER";
			}
			else if (sig instanceof CompositeObservedSignal)
			{
				paramData.xDataType=Double.class;
				paramData.xEncoding="NUMBER";
			}
			else if (sig instanceof CompositePredictedSignal)
			{
				paramData.xDataType=Double.class;
				paramData.xEncoding="NUMBER";
			}
			else if (sig instanceof CompositeResidualSignal)
			{
				paramData.xDataType=Double.class;
				paramData.xEncoding="NUMBER";
			}

			paramData.xDataVals=new double[numUsedSlices];
			paramData.yDataVals=timeArray;
			paramData.xDivVals=dataDivArray;
			paramData.yDivVals=dataDivArray;

			//set range limit lines if any
			if (sig instanceof RULSignal&&((RULSignal)sig).isPlotRangeLimits())
			{
				for (FaultDetector fd : model.getProgModelManager().getFaultDetManager().getEnabledFaultDets())
				{
					// RUL limit lines come from enabled detectors of class MINRUL_FAULTDET fed by
					// this signal. Only config entry 0 is used.
					if (fd.getInputSignal()==sig&&fd.getClass().getSimpleName().equals("MINRUL_FAULTDET"))
					{
						ArrayList<Object> configs=fd.getConfigs();
						Number n=(Number)configs.get(0);
						if (!Double.isNaN(n.doubleValue()))
						{
							if (fd.getLevel()==FaultDetector.Level.WARNING)
							{
								paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.ORANGE.color);
							}
							else
							{
								paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.RED.color);
							}
						}
					}
				}
			}
		}
		int ndata=0;
		int sliceIndx=0;
		try
		{
			if (pds!=null)
				pds.startReadingData(sigNames);
			do
			{
				if (pds.isEndOfData())
					break;
				DataPoint pt=pds.getNext();
				int dataIndx=(int)Math.round(sliceFact*sliceIndx);
				if ((dataIndx>=ndata)&&(ndata<numUsedSlices))
				{

					// get the time values
					timeArray[ndata]=(pt!=null)?(mapTime?calibDSet.getMappedTime(pt.getTime()):pt.getTime())
							:Long.MIN_VALUE;

					// get y data
					for (int i=0; i<numSigs; ++i)
					{
						MarkedXYTraceData paramData=paramDataList.get(i);
						double sigVal=(pt!=null&&pt.getNumVals()>i&&pt.getVal(i)!=null)?((Number)pt.getVal(i)).doubleValue():Double.NaN;
						if (Double.isNaN(sigVal))
						{
							paramData.xMissing.set(ndata);
						}
						if (timeArray[ndata]==Long.MIN_VALUE)
						{
							paramData.yMissing.set(ndata);
						}
						paramData.xDataVals[ndata]=sigVal;
					}

					++ndata;
				}
				++sliceIndx;
			}
			while (ndata<numUsedSlices);
		}
		finally
		{
			// Stop errors are ignored here too; unlike the correlation path, a reading error
			// escapes without being wrapped.
			try
			{
				if (pds!=null)
					pds.stopReadingData();
			}
			catch (DStoreException ex)
			{
				//ignore
			}
			if (calibDSet!=null)
			{
				try
				{
					calibDSet.stopReadingTimeMap();
				}
				catch (AppException ex)
				{
					//ignore
				}
			}
		}

		return runSelection;
	}

	/**
	 * Retrieves the prognostics data for a parameter.
	 * @param paramData the data for a parameter to be set
	 * @param traceDataSet dataset for the trace data
	 * @param traceDataParam parameter being plotted
	 * @param dialogParent dialog parent for wait dialogs displayed for long running processes
	 * @param defaultRunDataSetSelection default selection for running a data set if the data set is not available
	 * @return flag to indicate whether to automatically run data set for getting the value of the parameter 
	 * without user prompt in future calls to this method
	 * @throws Exception error reading the data
	 */
	private boolean getPrognosticsData(final MarkedXYTraceData paramData, final Object traceDataSet,
			final Object traceDataParam, final Component dialogParent,
			final boolean defaultRunDataSetSelection) throws Exception
	{

		boolean runSelection=defaultRunDataSetSelection;

		PrognosticsDataStorage pds=null;
		RULFaultEventStorage fds=null;
		int numSlices=0;
		boolean mapTime=false;
		CalibrationObsDataSet calibDSet=null;

		if (traceDataSet.equals(LAST_CALIBRATION))
		{
			throw new Exception("RUL plots not available for calibration data.");
		}

		boolean noData;
		// Online prognostics are only counted here; no run is offered because a live data set
		// can't be replayed.
		if (traceDataSet.equals(LAST_MONITORING)||traceDataSet instanceof OnlineDataSet)
		{

			OnlineDataSet onlineDataSet=traceDataSet instanceof OnlineDataSet?(OnlineDataSet)traceDataSet:model.getOnlineDataSetManager()
					.getMonitoringDataSet();
			if (onlineDataSet==null)
			{
				throw new Exception("Last monitoring data set is not defined");
			}
			// Fault detector parameters read events from the prognostic fault storage. All other
			// parameters read data points from the prognostics storage.
			if (traceDataParam instanceof FaultDetector)
			{
				fds=model.getProgModelManager().getFaultDetManager().newFaultEventStorage(onlineDataSet);
				numSlices=fds==null?0:fds.getNumEvents(((FaultDetector)traceDataParam).getName());
			}
			else
			{
				pds=model.getProgModelManager().newPrognosticsDataStorage(onlineDataSet);
				numSlices=pds==null?0:pds.getNumDataPoints();
			}

		}
		else
		{

			OfflineDataSet offlineDSet=(OfflineDataSet)traceDataSet;

			// get stored data
			if (traceDataParam instanceof FaultDetector)
			{
				fds=model.getProgModelManager().getFaultDetManager().newFaultEventStorage(offlineDSet);
				try
				{
					numSlices=fds==null?0:fds.getNumEvents(((FaultDetector)traceDataParam).getName());
				}
				catch (Exception ex)
				{
					numSlices=0;
				}
				noData=(numSlices==0);
			}
			else
			{
				pds=model.getProgModelManager().newPrognosticsDataStorage(offlineDSet);
				try
				{
					numSlices=pds==null?0:pds.getNumDataPoints();
				}
				catch (Exception ex)
				{
					numSlices=0;
				}
				noData=(numSlices==0);
			}

			//for a calibration data set check that time map is available
			if ((!noData)&&(offlineDSet instanceof CalibrationObsDataSet))
			{
				try
				{
					((CalibrationObsDataSet)offlineDSet).startReadingTimeMap();
				}
				catch (AppException noMapEx)
				{
					noData=true;
				}
			}

			// Only offline data sets reach the prompt, and they are cached with prediction and
			// detection on.
			if (noData)
			{
				int selection=runSelection?JOptionPane.YES_OPTION:JOptionPane.showConfirmDialog(dialogParent,
						String.format("Run data set to obtain plot data for %s in %s?", traceDataParam.toString(),
								traceDataSet.toString()), "Run Data Set Confirmation", JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE);
				if (selection==JOptionPane.YES_OPTION)
				{
					runSelection=true;

					cachePlotData(model, offlineDSet, true, true);

					if (traceDataParam instanceof FaultDetector)
					{
						fds=model.getProgModelManager().getFaultDetManager().newFaultEventStorage(offlineDSet);
						numSlices=fds==null?0:fds.getNumEvents(((FaultDetector)traceDataParam).getName());
					}
					else
					{
						pds=model.getProgModelManager().newPrognosticsDataStorage(offlineDSet);
						numSlices=pds==null?0:pds.getNumDataPoints();
					}
				}
			}

			if (offlineDSet instanceof CalibrationObsDataSet)
			{
				((CalibrationObsDataSet)offlineDSet).startReadingTimeMap();
				mapTime=true;
				calibDSet=(CalibrationObsDataSet)offlineDSet;
			}
		}

		// Don't exceed maximum plot points
		int numUsedSlices=numSlices;
		double sliceFact=1.0;
		if (numSlices>ApplicOptions.getMaxNumPlotPoints())
		{
			numUsedSlices=ApplicOptions.getMaxNumPlotPoints();
			sliceFact=(double)(ApplicOptions.getMaxNumPlotPoints()-1)/(numSlices-1);
			maxNumPlotPointsProcessed=true;
		}

		// The y axis is always time in the project's date format; the x type depends on the
		// parameter kind.
		paramData.xEncoding=null;
		paramData.yDataType=Long.class;
		paramData.yEncoding=model.getProjectSettings().getGMTDateFormatName();

		if (traceDataParam.equals(TIME))
		{
			paramData.xDataType=Long.class;
			paramData.xEncoding=model.getProjectSettings().getGMTDateFormatName();
		}
		else if (traceDataParam instanceof ElapsedTimeSignal)
		{
			paramData.xDataType=Double.class;
			paramData.xEncoding="NUMBER";
		}
		else if (traceDataParam instanceof RULSignal)
		{
			paramData.xDataType=((Signal)traceDataParam).getTag().getDataType();
			paramData.xEncoding=((Signal)traceDataParam).getTag().getEncoding();
		}
		else if (traceDataParam instanceof FaultDetector)
		{
			paramData.xDataType=MState.class;
			paramData.xEncoding="NUMBER";
		}
		else if (traceDataParam instanceof CompositeFaultDetector)
		{
			paramData.xDataType=MState.class;
			paramData.xEncoding="NUMBER";
		}
		else if (traceDataParam instanceof CompositeObservedSignal)
		{
			paramData.xDataType=Double.class;
			paramData.xEncoding="NUMBER";
		}
		else if (traceDataParam instanceof CompositePredictedSignal)
		{
			paramData.xDataType=Double.class;
			paramData.xEncoding="NUMBER";
		}
		else if (traceDataParam instanceof CompositeResidualSignal)
		{
			paramData.xDataType=Double.class;
			paramData.xEncoding="NUMBER";
		}

		// set the data points
		int ndata=0;
		double dataArray[]=new double[numUsedSlices];
		double timeArray[]=new double[numUsedSlices];

		// adding the range lines to the RUL plot
		if (traceDataParam instanceof RULSignal&&Number.class.isAssignableFrom(paramData.xDataType))
		{
			// Limit lines are added only for numeric RUL signals whose plot range limits are
			// switched on.
			Signal sig=(Signal)traceDataParam;
			if (sig.isPlotRangeLimits())
			{

				for (FaultDetector fd : model.getProgModelManager().getFaultDetManager().getEnabledFaultDets())
				{
					if (fd.getInputSignal()==sig&&fd.getClass().getSimpleName().equals("MINRUL_FAULTDET"))
					{
						ArrayList<Object> configs=fd.getConfigs();
						Number n=(Number)configs.get(0);
						if (!Double.isNaN(n.doubleValue()))
						{
							if (fd.getLevel()==FaultDetector.Level.WARNING)
							{
								paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.ORANGE.color);
							}
							else
							{
								paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.RED.color);
							}
						}
					}
				}
			}
		}

		int sliceIndx=0;
		try
		{
			if (traceDataParam instanceof FaultDetector)
			{
				fds.startReadingEvents(((FaultDetector)traceDataParam).getName());
			}
			else
			{
				ArrayList<String> names=new ArrayList<String>();
				if (traceDataParam.equals(TIME))
				{
					// A TIME parameter reads the first degradation signal only for its time
					// stamps. The project must define at least one degradation signal.
					names.add(model.getDegSignalManager().getElements().get(0).getName());
					names.trimToSize();
					pds.startReadingData(names);
				}
				else
				{
					names.add(((Namable)traceDataParam).getName());
					names.trimToSize();
					pds.startReadingData(names);
				}
			}
			while (true)
			{
				if ((pds!=null&&pds.isEndOfData())||(fds!=null&&fds.isEndOfEvents()))
					break;

				// One point or event is consumed per slice, even for slices that are skipped.
				DataPoint pt=pds!=null?pds.getNext():null;
				FaultEvent evt=fds!=null?fds.getNextEvent():null;
				int dataIndx=(int)Math.round(sliceFact*sliceIndx);
				if ((dataIndx>=ndata)&&(ndata<dataArray.length))
				{
					if (traceDataParam.equals(TIME))
					{
						// For TIME, a missing point masks both axes because the value and the time
						// are the same stamp.
						long timeVal=(pt!=null)?pt.getTime():Long.MIN_VALUE;
						if (timeVal==Long.MIN_VALUE)
						{
							paramData.xMissing.set(ndata);
							paramData.yMissing.set(ndata);
						}

						// x and y hold the same time stamp, mapped through the calibration time
						// map when one is open.
						dataArray[ndata]=mapTime?calibDSet.getMappedTime(timeVal):timeVal;
						timeArray[ndata]=mapTime?calibDSet.getMappedTime(timeVal):timeVal;

						++ndata;
					}
					else if (traceDataParam instanceof FaultDetector)
					{

						// convert fault state to numeric value
						dataArray[ndata]=0;
						// Fault states become numbers. UNDECIDED or no event gives 0 with the
						// point masked, ABNORMAL gives 1, and any other state gives its ordinal
						// minus NORMAL's ordinal. A name that matches no state stays 0 but
						// unmasked.
						if (evt!=null&&!evt.getCurrState().getName().equals(MState.State.UNDECIDED.name()))
						{
							String stateName=evt.getCurrState().getName();
							if (!stateName.equalsIgnoreCase(MState.State.ABNORMAL.name()))
							{
								for (MState.State prefState : MState.State.values())
								{
									if (stateName.equalsIgnoreCase(prefState.name()))
									{
										dataArray[ndata]=new Integer(prefState.ordinal()-MState.State.NORMAL.ordinal()).intValue();
										break;
									}
								}
							}
							else
							{
								dataArray[ndata]=1;
							}
						}
						else
						{
							paramData.xMissing.set(ndata);
						}

						// get the time values
						timeArray[ndata]=(evt!=null&&evt.getTime()!=null)?(mapTime?calibDSet.getMappedTime(evt.getTime()):evt.getTime())
								:Long.MIN_VALUE;
						if (timeArray[ndata]==Long.MIN_VALUE)
						{
							paramData.yMissing.set(ndata);
						}

						++ndata;
					}
					else
					{
						// get the data values
						double sigVal=(pt!=null&&pt.getVal(0)!=null)?((Number)pt.getVal(0)).doubleValue():Double.NaN;
						if (Double.isNaN(sigVal))
						{
							paramData.xMissing.set(ndata);
						}
						dataArray[ndata]=sigVal;

						timeArray[ndata]=(pt!=null)?(mapTime?(double)calibDSet.getMappedTime(pt.getTime()):(double)pt.getTime())
								:Long.MIN_VALUE;
						if (timeArray[ndata]==Long.MIN_VALUE)
						{
							paramData.yMissing.set(ndata);
						}

						++ndata;
					}
				}
				++sliceIndx;
				// Stops as soon as the arrays are full, even if more points are stored.
				if ((ndata>=dataArray.length))
					break;
			}
		}
		finally
		{
			try
			{
				if (pds!=null)
					pds.stopReadingData();
			}
			catch (DStoreException ex)
			{
				//ignore
			}
			try
			{
				if (fds!=null)
					fds.stopReadingEvents();
			}
			catch (DStoreException ex)
			{
				//ignore
			}
			if (calibDSet!=null)
			{
				try
				{
					calibDSet.stopReadingTimeMap();
				}
				catch (AppException ex)
				{
					//ignore
				}
			}
		}

		// All traces from this method share one division array of zeros on both axes.
		paramData.xDataVals=dataArray;
		paramData.xDivVals=new int[dataArray.length];
		Arrays.fill(paramData.xDivVals, 0);
		paramData.yDataVals=timeArray;
		paramData.yDivVals=paramData.xDivVals;

		return runSelection;
	}

	/**
	 * Retrieves the diagnostics data for a parameter.
	 * @param paramData the data for a parameter to be set
	 * @param traceDataSet dataset for the trace data
	 * @param traceDataParam parameter being plotted
	 * @param dialogParent dialog parent for wait dialogs displayed for long running processes
	 * @param defaultRunDataSetSelection default selection for running a data set if the data set is not available
	 * @return flag to indicate whether to automatically run data set for getting the value of the parameter 
	 * without user prompt in future calls to this method
	 * @throws Exception error reading the data
	 */
	private boolean getDiagnosticsData(final MarkedXYTraceData paramData, final Object traceDataSet,
			final Object traceDataParam, final Component dialogParent,
			final boolean defaultRunDataSetSelection) throws Exception
	{

		boolean runSelection=defaultRunDataSetSelection;

		DecisionEventStorage fds=null;
		int numSlices=0;
		boolean mapTime=false;
		CalibrationObsDataSet calibDSet=null;

		// Decision results are never kept for the last calibration data.
		if (traceDataSet.equals(LAST_CALIBRATION))
		{
			throw new Exception("Fault diagnosis plots not available for calibration data.");
		}

		boolean noData;
		if (traceDataSet.equals(LAST_MONITORING)||traceDataSet instanceof OnlineDataSet)
		{

			OnlineDataSet onlineDataSet=traceDataSet instanceof OnlineDataSet?(OnlineDataSet)traceDataSet:model.getOnlineDataSetManager()
					.getMonitoringDataSet();
			if (onlineDataSet==null)
			{
				throw new Exception("Last monitoring data set is not defined");
			}
			if (traceDataParam instanceof ExpertNode)
			{
				fds=model.getDecisionExpertManager().newDecisionEventStorage(onlineDataSet);
				numSlices=fds==null?0:fds.getNumEvents(((ExpertNode)traceDataParam).getName());
				noData=(numSlices==0);
			}
			else
			{
				// Without an expert node parameter, the event count of the node returned by
				// getUCond() sizes the arrays.
				fds=model.getDecisionExpertManager().newDecisionEventStorage(onlineDataSet);
				numSlices=fds==null?0:fds.getNumEvents(model.getDecisionExpertManager().getUCond().getName());
				noData=(numSlices==0);
			}

		}
		else
		{

			OfflineDataSet offlineDSet=(OfflineDataSet)traceDataSet;

			if (traceDataParam instanceof ExpertNode)
			{
				fds=model.getDecisionExpertManager().newDecisionEventStorage(offlineDSet);
				numSlices=fds==null?0:fds.getNumEvents(((ExpertNode)traceDataParam).getName());
				noData=(numSlices==0);
			}
			else
			{
				fds=model.getDecisionExpertManager().newDecisionEventStorage(offlineDSet);
				numSlices=fds==null?0:fds.getNumEvents(model.getDecisionExpertManager().getUCond().getName());
				noData=(numSlices==0);
			}

			//for a calibration data set check that time map is available
			if ((!noData)&&(offlineDSet instanceof CalibrationObsDataSet))
			{
				try
				{
					((CalibrationObsDataSet)offlineDSet).startReadingTimeMap();
				}
				catch (AppException noMapEx)
				{
					noData=true;
				}
			}

			if (noData)
			{
				int selection=runSelection?JOptionPane.YES_OPTION:JOptionPane.showConfirmDialog(dialogParent,
						String.format("Run data set to obtain plot data for %s in %s?", traceDataParam.toString(),
								traceDataSet.toString()), "Run Data Set Confirmation", JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE);
				if (selection==JOptionPane.YES_OPTION)
				{
					runSelection=true;

					cachePlotData(model, offlineDSet, true, true);

					if (traceDataParam instanceof ExpertNode)
					{
						fds=model.getDecisionExpertManager().newDecisionEventStorage(offlineDSet);
						numSlices=fds==null?0:fds.getNumEvents(((ExpertNode)traceDataParam).getName());
					}
					else
					{
						fds=model.getDecisionExpertManager().newDecisionEventStorage(offlineDSet);
						numSlices=fds==null?0:fds.getNumEvents(model.getDecisionExpertManager().getUCond().getName());
					}
				}
			}

			if (offlineDSet instanceof CalibrationObsDataSet)
			{
				((CalibrationObsDataSet)offlineDSet).startReadingTimeMap();
				mapTime=true;
				calibDSet=(CalibrationObsDataSet)offlineDSet;
			}
		}

		// Don't exceed maximum plot points
		int numUsedSlices=numSlices;
		double sliceFact=1.0;
		if (numSlices>ApplicOptions.getMaxNumPlotPoints())
		{
			numUsedSlices=ApplicOptions.getMaxNumPlotPoints();
			sliceFact=(double)(ApplicOptions.getMaxNumPlotPoints()-1)/(numSlices-1);

			maxNumPlotPointsProcessed=true;
		}

		// Expert nodes plot as fault states; TIME plots as a date on both axes.
		paramData.xEncoding=null;
		paramData.yDataType=Long.class;
		paramData.yEncoding=model.getProjectSettings().getGMTDateFormatName();

		if (traceDataParam.equals(TIME))
		{
			paramData.xDataType=Long.class;
			paramData.xEncoding=model.getProjectSettings().getGMTDateFormatName();
		}
		else if (traceDataParam instanceof ExpertNode)
		{
			paramData.xDataType=MState.class;
			paramData.xEncoding="NUMBER";
		}

		// set the data points
		int ndata=0;
		double dataArray[]=new double[numUsedSlices];
		double timeArray[]=new double[numUsedSlices];

		paramData.xDivVals=new int[numUsedSlices];
		Arrays.fill(paramData.xDivVals, 0);
		paramData.yDivVals=paramData.xDivVals;

		int sliceIndx=0;
		try
		{
			// TIME reads the events of the getUCond() node for their time stamps.
			if (traceDataParam instanceof ExpertNode)
			{
				fds.startReadingEvents(((ExpertNode)traceDataParam).getName());
			}
			else if (traceDataParam.equals(TIME))
			{
				fds.startReadingEvents(model.getDecisionExpertManager().getUCond().getName());
			}

			while (true)
			{
				if (fds.isEndOfEvents())
					break;

				// get the time values
				DecisionEvent evt=fds.getNextEvent();
				int dataIndx=(int)Math.round(sliceFact*sliceIndx);
				if ((dataIndx>=ndata)&&(ndata<dataArray.length))
				{
					if (traceDataParam.equals(TIME))
					{
						// No event gives Long.MIN_VALUE and masks both axes.
						long timeVal=(evt!=null)?evt.getTime():Long.MIN_VALUE;
						if (evt==null)
						{
							paramData.xMissing.set(ndata);
							paramData.yMissing.set(ndata);
						}
						
						dataArray[ndata]=mapTime?calibDSet.getMappedTime(timeVal):timeVal;
						timeArray[ndata]=mapTime?calibDSet.getMappedTime(timeVal):timeVal;

						++ndata;
					}
					else if (traceDataParam instanceof ExpertNode)
					{
						// convert fault state to numeric value
						dataArray[ndata]=0;
						// Same state-to-number mapping as for fault detectors: UNDECIDED or no
						// event is masked, ABNORMAL is 1, and other states are offset from
						// NORMAL's ordinal.
						if (evt!=null&&!evt.getCurrState().getName().equals(MState.State.UNDECIDED.name()))
						{
							String stateName=evt.getCurrState().getName();
							if (!stateName.equalsIgnoreCase(MState.State.ABNORMAL.name()))
							{
								for (MState.State prefState : MState.State.values())
								{
									if (stateName.equalsIgnoreCase(prefState.name()))
									{
										dataArray[ndata]=new Integer(prefState.ordinal()-MState.State.NORMAL.ordinal()).intValue();
										break;
									}
								}
							}
							else
							{
								dataArray[ndata]=1;
							}
						}
						else
						{
							paramData.xMissing.set(ndata);
						}

						// get the time values
						timeArray[ndata]=(evt!=null&&evt.getTime()!=null)?(mapTime?calibDSet.getMappedTime(evt.getTime()):evt.getTime())
								:Long.MIN_VALUE;
						if (timeArray[ndata]==Long.MIN_VALUE)
						{
							paramData.yMissing.set(ndata);
						}

						++ndata;
					}
				}
				++sliceIndx;
				if ((ndata>=dataArray.length))
					break;
			}
		}
		finally
		{
			try
			{
				if (fds!=null)
					fds.stopReadingEvents();
			}
			catch (DStoreException ex)
			{
				//ignore
			}
			if (calibDSet!=null)
			{
				try
				{
					calibDSet.stopReadingTimeMap();
				}
				catch (AppException ex)
				{
					//ignore
				}
			}
		}

		paramData.xDataVals=dataArray;
		paramData.yDataVals=timeArray;

		return runSelection;
	}

	/**
	 * Retrieves the data for a parameter.
	 * @param paramData the data for a parameter to be set
	 * @param traceDataSet dataset for the trace data
	 * @param traceDataCorrModel corr model for the trace data
	 * @param traceDataPhase phase for trace data
	 * @param traceDataParam parameter being plotted
	 * @param dialogParent dialog parent for wait dialogs displayed for long running processes
	 * @param defaultRunDataSetSelection default selection for running a data set if the data set is not available
	 * @return flag to indicate whether to automatically run data set for getting the value of the parameter 
	 * without user prompt in future calls to this method
	 * @throws Exception error reading the data
	 */
	private boolean getData(final MarkedXYTraceData paramData, Object traceDataSet, final Object traceDataCorrModel,
			final Object traceDataPhase, final Object traceDataParam, final Component dialogParent,
			final boolean defaultRunDataSetSelection) throws Exception
	{
		boolean runSelection=defaultRunDataSetSelection;

		//determine which time stamp to use for calibration
		if (traceDataSet instanceof CalibrationObsDataSet)
		{
			((CalibrationObsDataSet)traceDataSet).setEnableTimeMap(true);
		}

		// Online data sets are handled in getOnlineData. Prognostic and degradation models read
		// prognostics, and the decision expert manager reads diagnostics.
		if (traceDataSet.equals(LAST_MONITORING)||traceDataSet instanceof OnlineDataSet)
		{

			OnlineDataSet onlineDataSet=traceDataSet instanceof OnlineDataSet?(OnlineDataSet)traceDataSet:model.getOnlineDataSetManager()
					.getMonitoringDataSet();
			if (onlineDataSet==null)
			{
				throw new Exception("Last monitoring data set is not defined");
			}
			runSelection=getOnlineData(paramData, onlineDataSet, traceDataCorrModel, traceDataPhase, traceDataParam, dialogParent,
					runSelection);

		}
		else if (traceDataCorrModel instanceof PrognosticModel||traceDataCorrModel instanceof DegradationSignalManager)
		{
			runSelection=getPrognosticsData(paramData, traceDataSet, traceDataParam, dialogParent, runSelection);
		}
		else if (traceDataCorrModel instanceof DecisionExpertManager)
		{
			runSelection=getDiagnosticsData(paramData, traceDataSet, traceDataParam, dialogParent, runSelection);
		}
		else
		{

			// Anything else must be a correlation model together with a phase object.
			CorrelationModel corrModel=(CorrelationModel)traceDataCorrModel;

			PhaseDataStorage pds=null;
			FaultEventStorage fds=null;

			Phase p=(Phase)traceDataPhase;
			int numSlices=0;
			boolean mapTime=false;
			CalibrationObsDataSet calibDSet=null;
			if (traceDataSet.equals(LAST_CALIBRATION))
			{
				traceDataSet=p!=null?p.newCalibrationStoreObsDataSet(CalibrationStoreObsReader.ObsType.LAST):null;
				if (traceDataSet==null)
					throw new Exception("Last Calibration data is unavailable.");
				((CalibrationObsDataSet)traceDataSet).setEnableTimeMap(true);
			}

			if (traceDataSet.equals(LAST_MONITORING)||traceDataSet instanceof OnlineDataSet)
			{

				OnlineDataSet onlineDataSet=traceDataSet instanceof OnlineDataSet?(OnlineDataSet)traceDataSet:model.getOnlineDataSetManager()
						.getMonitoringDataSet();
				if (onlineDataSet==null)
				{
					throw new Exception("Last monitoring data set is not defined");
				}

				// With no phase, numSlices stays zero and the trace comes back empty.
				boolean noData=p==null;
				if (traceDataParam instanceof FaultDetector)
				{
					if (!noData)
					{
						fds=p.newFaultEventStorage(onlineDataSet);
						numSlices=fds==null?0:fds.getNumEvents(((Namable)traceDataParam).getName());
					}
				}
				else
				{
					if (!noData)
					{
						pds=p.newPhaseDataStorage(onlineDataSet);
						numSlices=pds==null?0:pds.getNumDataPoints();
					}
				}

			}
			else
			{

				OfflineDataSet offlineDSet=(OfflineDataSet)traceDataSet;

				// get stored data
				boolean noData=p==null;
				if (traceDataParam instanceof FaultDetector)
				{
					if (!noData)
					{
						fds=p.newFaultEventStorage(offlineDSet);
						try
						{
							numSlices=fds==null?0:fds.getNumEvents(((Namable)traceDataParam).getName());
						}
						catch (Exception ex)
						{
							numSlices=0;
						}
						noData=(numSlices==0);
					}
				}
				else
				{
					if (!noData)
					{
						pds=p.newPhaseDataStorage(offlineDSet);
						try
						{
							numSlices=pds==null?0:pds.getNumDataPoints();
						}
						catch (Exception ex)
						{
							numSlices=0;
						}
						noData=(numSlices==0);
					}
				}

				//for a calibration data set check that time map is available
				if ((!noData)&&(offlineDSet instanceof CalibrationObsDataSet))
				{
					try
					{
						((CalibrationObsDataSet)offlineDSet).startReadingTimeMap();
					}
					catch (AppException noMapEx)
					{
						noData=true;
					}
				}

				if (noData)
				{
					// Predictions and detections are cached only if the project is calibrated.
					// Fault events for an uncalibrated project may therefore stay empty after the
					// run.
					boolean predictEnabled=model.isCalibrated();
					int selection=runSelection?JOptionPane.YES_OPTION:JOptionPane.showConfirmDialog(dialogParent,
							String.format("Run data set to obtain plot data for %s in phase %s in %s?", traceDataParam.toString(),
									traceDataPhase.toString(), traceDataSet.toString()), "Run Data Set Confirmation",
									JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (selection==JOptionPane.YES_OPTION)
					{
						runSelection=true;

						cachePlotData(model, offlineDSet, predictEnabled, predictEnabled);

						// get stored data
						if (traceDataParam instanceof FaultDetector)
						{
							fds=p.newFaultEventStorage(offlineDSet);
							numSlices=fds==null?0:fds.getNumEvents(((Namable)traceDataParam).getName());
						}
						else
						{
							pds=p.newPhaseDataStorage(offlineDSet);
							numSlices=pds==null?0:pds.getNumDataPoints();
						}
					}
				}

				if (offlineDSet instanceof CalibrationObsDataSet)
				{
					((CalibrationObsDataSet)offlineDSet).startReadingTimeMap();
					mapTime=true;
					calibDSet=(CalibrationObsDataSet)offlineDSet;
				}
			}

			// Don't exceed maximum plot points
			int numUsedSlices=numSlices;
			double sliceFact=1.0;
			if (numSlices>ApplicOptions.getMaxNumPlotPoints())
			{
				numUsedSlices=ApplicOptions.getMaxNumPlotPoints();
				sliceFact=(double)(ApplicOptions.getMaxNumPlotPoints()-1)/(numSlices-1);

				maxNumPlotPointsProcessed=true;
			}

			paramData.xEncoding=null;
			paramData.yDataType=Long.class;
			paramData.yEncoding=model.getProjectSettings().getGMTDateFormatName();

			// TIME plots as a date, signals use their tag's type and encoding, and fault detectors
			// plot as states.
			if (traceDataParam.equals(Plot.TIME))
			{
				paramData.xDataType=Long.class;
				paramData.xEncoding=model.getProjectSettings().getGMTDateFormatName();
			}
			else if (traceDataParam instanceof Signal)
			{
				paramData.xDataType=((Signal)traceDataParam).getTag().getDataType();
				paramData.xEncoding=((Signal)traceDataParam).getTag().getEncoding();
			}
			else if (traceDataParam instanceof FaultDetector)
			{
				paramData.xDataType=MState.class;
				paramData.xEncoding="NUMBER";
			}

			int ndata=0;
			double dataArray[]=new double[numUsedSlices];
			double timeArray[]=new double[numUsedSlices];
			int dataDivArray[]=new int[numUsedSlices];

			// Limit lines are added only to numeric signals; a non-numeric tag type gets none.
			if (traceDataParam instanceof Signal&&Number.class.isAssignableFrom(paramData.xDataType))
			{
				Signal sig=(Signal)traceDataParam;
				if (sig.isPlotRangeLimits())
				{
					for (FaultDetector fd : p.getFaultDetManager().getEnabledFaultDets())
					{
						if (fd.getInputSignal()==sig&&fd.getClass().getSimpleName().equals("RANGE_FAULTDET"))
						{
							ArrayList<Object> configs=fd.getConfigs();
							Number n=(Number)configs.get(0);
							Number n2=(Number)configs.get(1);
							if (!Double.isNaN(n.doubleValue()))
							{
								if (fd.getLevel()==FaultDetector.Level.WARNING)
								{
									paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.ORANGE.color);
								}
								else
								{
									paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.RED.color);
								}
							}
							if (!Double.isNaN(n2.doubleValue()))
							{
								if (fd.getLevel()==FaultDetector.Level.WARNING)
								{
									paramData.addXLimitInfo(n2.doubleValue(), UIConstants.UserColor.ORANGE.color);
								}
								else
								{
									paramData.addXLimitInfo(n2.doubleValue(), UIConstants.UserColor.RED.color);
								}
							}
						}
					}
					if (paramData.xLimitVals.length>0&&sig instanceof ResidualSignal)
					{
						paramData.addXLimitInfo(0.0, UIConstants.UserColor.GREEN.color);
					}
				}
			}

			int sliceIndx=0;
			try
			{
				if (traceDataParam instanceof FaultDetector)
				{
					fds.startReadingEvents(((FaultDetector)traceDataParam).getName());
				}
				else if (pds!=null)
				{
					// A TIME parameter reads the first observed signal of the correlation model
					// only for its time stamps.
					if (traceDataParam.equals(Plot.TIME))
					{
						ArrayList<String> sigNames=new ArrayList<String>();
						sigNames.add(corrModel.getObsSignalManager().getElements().get(0).getName());
						sigNames.trimToSize();
						pds.startReadingData(sigNames);
					}
					else
					{
						ArrayList<String> sigNames=new ArrayList<String>();
						sigNames.add(((Namable)traceDataParam).getName());
						sigNames.trimToSize();
						pds.startReadingData(sigNames);
					}
				}
				DataPoint pt=null;
				FaultEvent evt=null;
				while (true)
				{
					if ((pds!=null&&pds.isEndOfData())||(fds!=null&&fds.isEndOfEvents()))
						break;
					// One point or event is consumed per slice, even for slices that are skipped,
					// so sliceIndx tracks the position in the store.
					if (pds!=null)
						pt=pds.getNext();
					else
						evt=fds.getNextEvent();
					int dataIndx=(int)Math.round(sliceFact*sliceIndx);
					if ((dataIndx>=ndata)&&(ndata<dataArray.length))
					{
						if (traceDataParam.equals(Plot.TIME))
						{
							long timeVal=(pt!=null)?pt.getTime():Long.MIN_VALUE;
							if (timeVal==Long.MIN_VALUE)
							{
								paramData.xMissing.set(ndata);
							}
							// x and y both get the stamp, mapped through the calibration
							// time map when one is open.
							timeArray[ndata]=mapTime?calibDSet.getMappedTime(timeVal):timeVal;
							dataArray[ndata]=timeArray[ndata];
							dataDivArray[ndata]=0;

							++ndata;
						}
						else if (traceDataParam instanceof FaultDetector)
						{
							// convert fault state to numeric value
							dataArray[ndata]=0;
							dataDivArray[ndata]=0;
							if (evt!=null&&!evt.getCurrState().getName().equals(MState.State.UNDECIDED.name()))
							{
								String stateName=evt.getCurrState().getName();
								if (!stateName.equalsIgnoreCase(MState.State.ABNORMAL.name()))
								{
									for (MState.State prefState : MState.State.values())
									{
										if (stateName.equalsIgnoreCase(prefState.name()))
										{
											dataArray[ndata]=new Integer(prefState.ordinal()-MState.State.NORMAL.ordinal()).intValue();
											break;
										}
									}
								}
								else
								{
									dataArray[ndata]=1;
								}
							}
							else
							{
								paramData.xMissing.set(ndata);
							}

							// get the time values
							timeArray[ndata]=(evt!=null&&evt.getTime()!=null)?(mapTime?calibDSet.getMappedTime(evt.getTime()):evt.getTime())
									:Long.MIN_VALUE;
							if (timeArray[ndata]==Long.MIN_VALUE)
							{
								paramData.yMissing.set(ndata);
							}

							++ndata;
						}
						else
						{
							// get the data values
							double sigVal=(pt!=null&&pt.getNumVals()>0&&pt.getVal(0)!=null)?((Number)pt.getVal(0)).doubleValue():Double.NaN;
							if (Double.isNaN(sigVal))
							{
								paramData.xMissing.set(ndata);
							}
							dataArray[ndata]=sigVal;
							dataDivArray[ndata]=0;

							timeArray[ndata]=(pt!=null)?(mapTime?(double)calibDSet.getMappedTime(pt.getTime()):(double)pt.getTime())
									:Long.MIN_VALUE;
							if (timeArray[ndata]==Long.MIN_VALUE)
							{
								paramData.yMissing.set(ndata);
							}
							++ndata;
						}
					}
					++sliceIndx;
					// Stops once the arrays are full.
					if ((ndata>=dataArray.length))
						break;
				}
			}
			catch (Throwable t)
			{
				if (log.isLoggable(Level.FINE))
				{
					log.fine("Error getting plot data");
					log.fine(UserToolkit.getDetailedErrorMessage(t));
					log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
				throw new Exception("Data unavailable or corrupted.", t);
			}
			finally
			{
				try
				{
					if (pds!=null)
						pds.stopReadingData();
				}
				catch (DStoreException ex)
				{
					//ignore
				}
				try
				{
					if (fds!=null)
						fds.stopReadingEvents();
				}
				catch (DStoreException ex)
				{
					//ignore
				}
				if (calibDSet!=null)
				{
					try
					{
						calibDSet.stopReadingTimeMap();
					}
					catch (AppException ex)
					{
						//ignore
					}
				}
			}

			paramData.xDataVals=dataArray;
			paramData.yDataVals=timeArray;
			paramData.xDivVals=dataDivArray;
			paramData.yDivVals=dataDivArray;
		}

		return runSelection;
	}

	/**
	 * Retrieves the diagnostics data for a parameter from an online data set.
	 * @param paramData the data for a parameter to be set
	 * @param traceDataSet online dataset for the trace data
	 * @param traceDataParam parameter being plotted
	 * @param dialogParent dialog parent for wait dialogs displayed for long running processes
	 * @param defaultRunDataSetSelection default selection for running a data set if the data set is not available
	 * @return flag to indicate whether to automatically run data set for getting the value of the parameter 
	 * without user prompt in future calls to this method
	 * @throws Exception error reading the data
	 */
	private boolean getOnlineDiagnosticsData(final MarkedXYTraceData paramData, final OnlineDataSet traceDataSet,
			final Object traceDataParam, final Component dialogParent,
			final boolean defaultRunDataSetSelection) throws Exception
	{

		boolean runSelection=defaultRunDataSetSelection;

		DecisionEventStorage fds=null;
		int numSlices=0;
		OnlineDataSet onlineDataSet=traceDataSet;

		if (traceDataParam instanceof ExpertNode)
		{
			fds=model.getDecisionExpertManager().newDecisionEventStorage(onlineDataSet);
			numSlices=fds==null?0:fds.getNumEvents(((ExpertNode)traceDataParam).getName());
		}
		else
		{
			fds=model.getDecisionExpertManager().newDecisionEventStorage(onlineDataSet);
			numSlices=fds==null?0:fds.getNumEvents(model.getDecisionExpertManager().getUCond().getName());
		}

		// Don't exceed maximum plot points
		int numUsedSlices=numSlices;
		// Online reads keep the newest points instead of thinning them out.
		if (numSlices>ApplicOptions.getMaxNumPlotPoints())
		{
			numUsedSlices=ApplicOptions.getMaxNumPlotPoints();
		}

		paramData.xEncoding=null;
		paramData.yDataType=Long.class;
		paramData.yEncoding=model.getProjectSettings().getGMTDateFormatName();

		if (traceDataParam.equals(Plot.TIME))
		{
			paramData.xDataType=Long.class;
			paramData.xEncoding=model.getProjectSettings().getGMTDateFormatName();
		}
		else if (traceDataParam instanceof ExpertNode)
		{
			paramData.xDataType=MState.class;
			paramData.xEncoding="NUMBER";
		}

		int ndata=0;
		double dataArray[]=new double[numUsedSlices];
		double timeArray[]=new double[numUsedSlices];

		try
		{
			if (traceDataParam instanceof ExpertNode)
			{
				fds.startReadingEvents(((ExpertNode)traceDataParam).getName());
			}
			else if (traceDataParam.equals(Plot.TIME))
			{
				fds.startReadingEvents(model.getDecisionExpertManager().getUCond().getName());
			}

			// position on last monitored points
			int stopIndx=numSlices-1;
			// Online reads skip the down-sampling and keep only the newest points. With 5000
			// stored and a maximum of 1000, events 4000 through 4999 are read. The flag for
			// reduced point counts is left unchanged.
			int startIndx=numSlices-numUsedSlices;

			// Events are fetched as one block from startIndx through stopIndx.
			ArrayList<DecisionEvent> events=fds.getEventBlock(startIndx, stopIndx);
			for (DecisionEvent evt : events)
			{
				// Never writes past the array even if the block returns more events than
				// requested.
				if (ndata<dataArray.length)
				{
					if (traceDataParam.equals(Plot.TIME))
					{
						// get the time values
						long timeVal=(evt!=null)?evt.getTime():Long.MIN_VALUE;
						if (timeVal==Long.MIN_VALUE)
						{
							paramData.xMissing.set(ndata);
							paramData.yMissing.set(ndata);
						}
						dataArray[ndata]=timeVal;
						timeArray[ndata]=timeVal;

						++ndata;
					}
					else
					{
						// get the data values
						// convert fault state to numeric value
						dataArray[ndata]=0;
						if (evt!=null&&!evt.getCurrState().getName().equals(MState.State.UNDECIDED.name()))
						{
							String stateName=evt.getCurrState().getName();
							if (!stateName.equalsIgnoreCase(MState.State.ABNORMAL.name()))
							{
								for (MState.State prefState : MState.State.values())
								{
									if (stateName.equalsIgnoreCase(prefState.name()))
									{
										dataArray[ndata]=new Integer(prefState.ordinal()-MState.State.NORMAL.ordinal()).intValue();
										break;
									}
								}
							}
							else
							{
								dataArray[ndata]=1;
							}
						}
						else
						{
							paramData.xMissing.set(ndata);
						}

						// get the time values
						timeArray[ndata]=(evt!=null&&evt.getTime()!=null)?evt.getTime():Long.MIN_VALUE;
						if (timeArray[ndata]==Long.MIN_VALUE)
						{
							paramData.yMissing.set(ndata);
						}

						++ndata;
					}
				}
			}
		}
		catch (Throwable t)
		{
			if (log.isLoggable(Level.FINE))
			{
				log.fine("Error getting plot data");
				log.fine(UserToolkit.getDetailedErrorMessage(t));
				log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
			throw new Exception("Data unavailable or corrupted.", t);
		}
		finally
		{
			try
			{
				if (fds!=null)
					fds.stopReadingEvents();
			}
			catch (DStoreException ex)
			{
				//ignore
			}
		}

		paramData.xDataVals=dataArray;
		paramData.xDivVals=new int[dataArray.length];
		Arrays.fill(paramData.xDivVals, 0);
		paramData.yDataVals=timeArray;
		paramData.yDivVals=paramData.xDivVals;

		return runSelection;
	}

	/**
	 * Retrieves the prognostics data for a parameter from an online data set.
	 * @param paramData the data for a parameter to be set
	 * @param traceDataSet online dataset for the trace data
	 * @param traceDataParam parameter being plotted
	 * @param dialogParent dialog parent for wait dialogs displayed for long running processes
	 * @param defaultRunDataSetSelection default selection for running a data set if the data set is not available
	 * @return flag to indicate whether to automatically run data set for getting the value of the parameter 
	 * without user prompt in future calls to this method
	 * @throws Exception error reading the data
	 */
	private boolean getOnlinePrognosticsData(final MarkedXYTraceData paramData, final OnlineDataSet traceDataSet,
			final Object traceDataParam, final Component dialogParent,
			final boolean defaultRunDataSetSelection) throws Exception
	{

		boolean runSelection=defaultRunDataSetSelection;

		PrognosticsDataStorage pds=null;
		RULFaultEventStorage fds=null;

		int numSlices=0;
		OnlineDataSet onlineDataSet=traceDataSet;
		// A fault detector reads RUL fault events, and everything else reads prognostic data
		// points.
		if (traceDataParam instanceof FaultDetector)
		{
			fds=model.getProgModelManager().getFaultDetManager().newFaultEventStorage(onlineDataSet);
			numSlices=fds==null?0:fds.getNumEvents(((FaultDetector)traceDataParam).getName());
		}
		else
		{
			pds=model.getProgModelManager().newPrognosticsDataStorage(onlineDataSet);
			numSlices=pds==null?0:pds.getNumDataPoints();
		}

		// Don't exceed maximum plot points
		int numUsedSlices=numSlices;
		if (numSlices>ApplicOptions.getMaxNumPlotPoints())
		{
			numUsedSlices=ApplicOptions.getMaxNumPlotPoints();
		}

		paramData.xEncoding=null;
		paramData.yDataType=Long.class;
		paramData.yEncoding=model.getProjectSettings().getGMTDateFormatName();

		if (traceDataParam.equals(TIME))
		{
			paramData.xDataType=Long.class;
			paramData.xEncoding=model.getProjectSettings().getGMTDateFormatName();
		}
		else if (traceDataParam instanceof ElapsedTimeSignal)
		{
			paramData.xDataType=Double.class;
			paramData.xEncoding="NUMBER";
		}
		else if (traceDataParam instanceof RULSignal)
		{
			paramData.xDataType=((Signal)traceDataParam).getTag().getDataType();
			paramData.xEncoding=((Signal)traceDataParam).getTag().getEncoding();
		}
		else if (traceDataParam instanceof FaultDetector)
		{
			paramData.xDataType=MState.class;
			paramData.xEncoding="NUMBER";
		}

		else if (traceDataParam instanceof CompositeFaultDetector)
		{
			paramData.xDataType=MState.class;
			paramData.xEncoding="NUMBER";
		}
		else if (traceDataParam instanceof CompositeObservedSignal)
		{
			paramData.xDataType=Double.class;
			paramData.xEncoding="NUMBER";
		}
		else if (traceDataParam instanceof CompositePredictedSignal)
		{
			paramData.xDataType=Double.class;
			paramData.xEncoding="NUMBER";
		}
		else if (traceDataParam instanceof CompositeResidualSignal)
		{
			paramData.xDataType=Double.class;
			paramData.xEncoding="NUMBER";
		}

		int ndata=0;
		double dataArray[]=new double[numUsedSlices];
		double timeArray[]=new double[numUsedSlices];

		paramData.xDivVals=new int[numUsedSlices];
		Arrays.fill(paramData.xDivVals, 0);
		paramData.yDivVals=paramData.xDivVals;

		// adding the range lines to the RUL plot
		if (traceDataParam instanceof RULSignal&&Number.class.isAssignableFrom(paramData.xDataType))
		{
			Signal sig=(Signal)traceDataParam;
			if (sig.isPlotRangeLimits())
			{

				for (FaultDetector fd : model.getProgModelManager().getFaultDetManager().getEnabledFaultDets())
				{
					if (fd.getInputSignal()==sig&&fd.getClass().getSimpleName().equals("MINRUL_FAULTDET"))
					{
						ArrayList<Object> configs=fd.getConfigs();
						Number n=(Number)configs.get(0);
						if (!Double.isNaN(n.doubleValue()))
						{
							if (fd.getLevel()==FaultDetector.Level.WARNING)
							{
								paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.ORANGE.color);
							}
							else
							{
								paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.RED.color);
							}
						}
					}
				}
			}
		}

		try
		{
			if (traceDataParam instanceof FaultDetector)
			{
				fds.startReadingEvents(((FaultDetector)traceDataParam).getName());
			}
			else if (pds!=null)
			{
				if (traceDataParam.equals(TIME))
				{
					ArrayList<String> sigNames=new ArrayList<String>();
					sigNames.add(model.getDegSignalManager().getElements().get(0).getName());
					sigNames.trimToSize();
					pds.startReadingData(sigNames);
				}
				else
				{
					ArrayList<String> sigNames=new ArrayList<String>();
					sigNames.add(((Namable)traceDataParam).getName());
					sigNames.trimToSize();
					pds.startReadingData(sigNames);
				}
			}

			// position on last monitored points
			int stopIndx=numSlices-1;
			// Reads the newest numUsedSlices points. With no stored points the range is 0 to -1.
			int startIndx=numSlices-numUsedSlices;

			if (pds!=null)
			{
				DataBlock dataBlk=pds.getBlock(startIndx, stopIndx);
				for (DataPoint pt : dataBlk.getPtBlock())
				{
					if (ndata<dataArray.length)
					{
						if (traceDataParam.equals(TIME))
						{
							long timeVal=(pt!=null)?pt.getTime():Long.MIN_VALUE;
							if (timeVal==Long.MIN_VALUE)
							{
								paramData.xMissing.set(ndata);
								paramData.yMissing.set(ndata);
							}
							dataArray[ndata]=timeVal;
							timeArray[ndata]=timeVal;

							++ndata;
						}
						else
						{
							double sigVal=(pt!=null&&pt.getNumVals()>0&&pt.getVal(0)!=null)?((Number)pt.getVal(0)).doubleValue()
									:Double.NaN;
							// A missing value leaves the array entry at zero, but the slot is
							// masked so it is dropped later.
							if (Double.isNaN(sigVal))
							{
								paramData.xMissing.set(ndata);
							}
							else
							{
								dataArray[ndata]=sigVal;
							}

							// Online times are stored as they are, because time maps exist only
							// for calibration data sets.
							timeArray[ndata]=(pt!=null)?(double)pt.getTime():Long.MIN_VALUE;
							if (timeArray[ndata]==Long.MIN_VALUE)
							{
								paramData.yMissing.set(ndata);
							}
							++ndata;
						}
					}
				}
			}
			else
			{
				// The event branch handles only fault detectors; any other parameter is left out
				// of the arrays.
				ArrayList<FaultEvent> events=fds.getEventBlock(startIndx, stopIndx);
				for (FaultEvent evt : events)
				{
					if (ndata<dataArray.length)
					{

						if (traceDataParam instanceof FaultDetector)
						{
							// convert fault state to numeric value
							dataArray[ndata]=0;
							if (evt!=null&&!evt.getCurrState().getName().equals(MState.State.UNDECIDED.name()))
							{
								String stateName=evt.getCurrState().getName();
								if (!stateName.equalsIgnoreCase(MState.State.ABNORMAL.name()))
								{
									for (MState.State prefState : MState.State.values())
									{
										if (stateName.equalsIgnoreCase(prefState.name()))
										{
											dataArray[ndata]=new Integer(prefState.ordinal()-MState.State.NORMAL.ordinal()).intValue();
											break;
										}
									}
								}
								else
								{
									dataArray[ndata]=1;
								}
							}
							else
							{
								paramData.xMissing.set(ndata);
							}

							// get the time values
							timeArray[ndata]=(evt!=null&&evt.getTime()!=null)?evt.getTime():Long.MIN_VALUE;
							if (timeArray[ndata]==Long.MIN_VALUE)
							{
								paramData.yMissing.set(ndata);
							}

							++ndata;
						}
					}
				}
			}
		}
		catch (Throwable t)
		{
			if (log.isLoggable(Level.FINE))
			{
				log.fine("Error getting plot data");
				log.fine(UserToolkit.getDetailedErrorMessage(t));
				log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
			throw new Exception("Data unavailable or corrupted.", t);
		}
		finally
		{
			try
			{
				if (pds!=null)
					pds.stopReadingData();
			}
			catch (DStoreException ex)
			{
				//ignore
			}
			try
			{
				if (fds!=null)
					fds.stopReadingEvents();
			}
			catch (DStoreException ex)
			{
				//ignore
			}
		}

		paramData.xDataVals=dataArray;
		paramData.yDataVals=timeArray;

		return runSelection;
	}

	/**
	 * Retrieves the data for a parameter from an online data set.
	 * @param paramData the data for a parameter to be set
	 * @param traceDataSet online dataset for the trace data
	 * @param traceDataCorrModel corr model for the trace data
	 * @param traceDataPhase phase for trace data
	 * @param traceDataParam parameter being plotted
	 * @param dialogParent dialog parent for wait dialogs displayed for long running processes
	 * @param defaultRunDataSetSelection default selection for running a data set if the data set is not available
	 * @return flag to indicate whether to automatically run data set for getting the value of the parameter 
	 * without user prompt in future calls to this method
	 * @throws Exception error reading the data
	 */
	private boolean getOnlineData(final MarkedXYTraceData paramData, final OnlineDataSet traceDataSet,
			final Object traceDataCorrModel, final Object traceDataPhase, final Object traceDataParam, final Component dialogParent,
			final boolean defaultRunDataSetSelection) throws Exception
	{
		boolean runSelection=defaultRunDataSetSelection;

		// Online data goes to the prognostic, diagnostic or correlation reader depending on the
		// model object.
		if (traceDataCorrModel instanceof PrognosticModel||traceDataCorrModel instanceof DegradationSignalManager)
		{
			runSelection=getOnlinePrognosticsData(paramData, traceDataSet, traceDataParam, dialogParent, runSelection);
		}
		else if (traceDataCorrModel instanceof DecisionExpertManager)
		{
			runSelection=getOnlineDiagnosticsData(paramData, traceDataSet, traceDataParam, dialogParent, runSelection);
		}
		else
		{

			CorrelationModel corrModel=(CorrelationModel)traceDataCorrModel;

			PhaseDataStorage pds=null;
			FaultEventStorage fds=null;
			Phase p=(Phase)traceDataPhase;

			int numSlices=0;

			OnlineDataSet onlineDataSet=traceDataSet;
			// Without a phase, numSlices stays zero and the trace comes back empty.
			boolean noData=p==null;
			if (traceDataParam instanceof FaultDetector)
			{
				if (!noData)
				{
					fds=p.newFaultEventStorage(onlineDataSet);
					numSlices=fds==null?0:fds.getNumEvents(((Namable)traceDataParam).getName());
				}
			}
			else
			{
				if (!noData)
				{
					pds=p.newPhaseDataStorage(onlineDataSet);
					numSlices=pds==null?0:pds.getNumDataPoints();
				}
			}

			// Don't exceed maximum plot points
			int numUsedSlices=numSlices;
			// The newest points are kept when the store holds more than the maximum.
			if (numSlices>ApplicOptions.getMaxNumPlotPoints())
			{
				numUsedSlices=ApplicOptions.getMaxNumPlotPoints();
			}

			paramData.xEncoding=null;
			paramData.yDataType=Long.class;
			paramData.yEncoding=model.getProjectSettings().getGMTDateFormatName();

			if (traceDataParam.equals(Plot.TIME))
			{
				paramData.xDataType=Long.class;
				paramData.xEncoding=model.getProjectSettings().getGMTDateFormatName();
			}
			else if (traceDataParam instanceof Signal)
			{
				paramData.xDataType=((Signal)traceDataParam).getTag().getDataType();
				paramData.xEncoding=((Signal)traceDataParam).getTag().getEncoding();
			}
			else if (traceDataParam instanceof FaultDetector)
			{
				paramData.xDataType=MState.class;
				paramData.xEncoding="NUMBER";
			}

			int ndata=0;
			double dataArray[]=new double[numUsedSlices];
			double timeArray[]=new double[numUsedSlices];
			int dataDivArray[]=new int[numUsedSlices];

			if (traceDataParam instanceof Signal&&Number.class.isAssignableFrom(paramData.xDataType))
			{
				Signal sig=(Signal)traceDataParam;
				if (sig.isPlotRangeLimits())
				{
					for (FaultDetector fd : p.getFaultDetManager().getEnabledFaultDets())
					{
						if (fd.getInputSignal()==sig&&fd.getClass().getSimpleName().equals("RANGE_FAULTDET"))
						{
							ArrayList<Object> configs=fd.getConfigs();
							Number n=(Number)configs.get(0);
							Number n2=(Number)configs.get(1);
							if (!Double.isNaN(n.doubleValue()))
							{
								if (fd.getLevel()==FaultDetector.Level.WARNING)
								{
									paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.ORANGE.color);
								}
								else
								{
									paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.RED.color);
								}
							}
							if (!Double.isNaN(n2.doubleValue()))
							{
								if (fd.getLevel()==FaultDetector.Level.WARNING)
								{
									paramData.addXLimitInfo(n2.doubleValue(), UIConstants.UserColor.ORANGE.color);
								}
								else
								{
									paramData.addXLimitInfo(n2.doubleValue(), UIConstants.UserColor.RED.color);
								}
							}
						}
					}
					// A residual signal with any limit line also gets a green zero line.
					if (paramData.xLimitValColors.length>0&&sig instanceof ResidualSignal)
					{
						paramData.addXLimitInfo(0.0, UIConstants.UserColor.GREEN.color);
					}
				}
			}

			try
			{
				if (traceDataParam instanceof FaultDetector)
				{
					fds.startReadingEvents(((FaultDetector)traceDataParam).getName());
				}
				else if (pds!=null)
				{
					if (traceDataParam.equals(Plot.TIME))
					{
						ArrayList<String> sigNames=new ArrayList<String>();
						sigNames.add(corrModel.getObsSignalManager().getElements().get(0).getName());
						sigNames.trimToSize();
						pds.startReadingData(sigNames);
					}
					else
					{
						ArrayList<String> sigNames=new ArrayList<String>();
						sigNames.add(((Namable)traceDataParam).getName());
						sigNames.trimToSize();
						pds.startReadingData(sigNames);
					}
				}

				// position on last monitored points
				int stopIndx=numSlices-1;
				// Online reads always take the newest points of the store.
				int startIndx=numSlices-numUsedSlices;

				if (pds!=null)
				{
					DataBlock dataBlk=pds.getBlock(startIndx, stopIndx);
					for (DataPoint pt : dataBlk.getPtBlock())
					{
						if (ndata<dataArray.length)
						{
							// TIME plots the raw stamp on both axes and masks both when it is
							// missing.
							if (traceDataParam.equals(Plot.TIME))
							{
								long timeVal=(pt!=null)?pt.getTime():Long.MIN_VALUE;
								if (timeVal==Long.MIN_VALUE)
								{
									paramData.xMissing.set(ndata);
									paramData.yMissing.set(ndata);
								}
								dataArray[ndata]=timeVal;
								dataDivArray[ndata]=0;

								timeArray[ndata]=timeVal;

								++ndata;
							}
							else
							{
								// get the data values
								double sigVal=(pt!=null&&pt.getNumVals()>0&&pt.getVal(0)!=null)?((Number)pt.getVal(0)).doubleValue()
										:Double.NaN;
								if (Double.isNaN(sigVal))
								{
									paramData.xMissing.set(ndata);
								}
								else
								{
									dataArray[ndata]=sigVal;
								}
								dataDivArray[ndata]=0;

								timeArray[ndata]=(pt!=null)?(double)pt.getTime():Long.MIN_VALUE;
								if (timeArray[ndata]==Long.MIN_VALUE)
								{
									paramData.yMissing.set(ndata);
								}
								++ndata;
							}
						}
					}
				}
				else
				{
					ArrayList<FaultEvent> events=fds.getEventBlock(startIndx, stopIndx);
					for (FaultEvent evt : events)
					{
						if (ndata<dataArray.length)
						{
							if (traceDataParam instanceof FaultDetector)
							{
								// convert fault state to numeric value
								dataArray[ndata]=0;
								dataDivArray[ndata]=0;
								if (evt!=null&&!evt.getCurrState().getName().equals(MState.State.UNDECIDED.name()))
								{
									String stateName=evt.getCurrState().getName();
									if (!stateName.equalsIgnoreCase(MState.State.ABNORMAL.name()))
									{
										for (MState.State prefState : MState.State.values())
										{
											if (stateName.equalsIgnoreCase(prefState.name()))
											{
												dataArray[ndata]=new Integer(prefState.ordinal()-MState.State.NORMAL.ordinal()).intValue();
												break;
											}
										}
									}
									else
									{
										dataArray[ndata]=1;
									}
								}
								else
								{
									paramData.xMissing.set(ndata);
								}

								// get the time values
								timeArray[ndata]=(evt!=null&&evt.getTime()!=null)?evt.getTime():Long.MIN_VALUE;
								if (timeArray[ndata]==Long.MIN_VALUE)
								{
									paramData.yMissing.set(ndata);
								}

								++ndata;
							}
						}
					}
				}

			}
			catch (Throwable t)
			{
				if (log.isLoggable(Level.FINE))
				{
					log.fine("Error getting plot data");
					log.fine(UserToolkit.getDetailedErrorMessage(t));
					log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
				throw new Exception("Data unavailable or corrupted.", t);
			}
			finally
			{
				try
				{
					if (pds!=null)
						pds.stopReadingData();
				}
				catch (DStoreException ex)
				{
					//ignore
				}
				try
				{
					if (fds!=null)
						fds.stopReadingEvents();
				}
				catch (DStoreException ex)
				{
					//ignore
				}
			}

			paramData.xDataVals=dataArray;
			paramData.yDataVals=timeArray;
			paramData.xDivVals=dataDivArray;
			paramData.yDivVals=dataDivArray;
		}

		return runSelection;
	}

	/**
	 * Retrieves the online prognostics data for a set of parameter groups.
	 * @param paramDataList trace data list to be set
	 * @param group parameter group to be used
	 * @param dialogParent dialog parent for wait dialogs displayed for long running processes
	 * @param defaultRunDataSetSelection default selection for running a data set if the data set is not available
	 * @return flag to indicate whether to automatically run data set for getting the value of the parameter 
	 * without user prompt in future calls to this method
	 * @throws Exception error reading the data
	 */
	private boolean getOnlinePrognosticsData(final List<MarkedXYTraceData> paramDataList, 
			final PlotParamGroup group, final Component dialogParent,
			final boolean defaultRunDataSetSelection) throws Exception
	{
		boolean runSelection=defaultRunDataSetSelection;

		PrognosticsDataStorage pds=null;

		// The group's own data set isn't used; the current monitoring data set is always read.
		OnlineDataSet onlineDataSet=model.getOnlineDataSetManager().getMonitoringDataSet();
		pds=model.getProgModelManager().newPrognosticsDataStorage(onlineDataSet);

		// The count is read once and sizes every array below.
		int numSlices=pds==null?0:pds.getNumDataPoints();

		// Don't exceed maximum plot points
		int numUsedSlices=numSlices;
		if (numSlices>ApplicOptions.getMaxNumPlotPoints())
		{
			numUsedSlices=ApplicOptions.getMaxNumPlotPoints();
		}

		//define time stamp array common to all trace data
		double timeArray[]=new double[numUsedSlices];
		final int dataDivArray[]=new int[numUsedSlices];
		Arrays.fill(dataDivArray, 0);

		List<Namable> sigs=group.getSignals();
		ArrayList<String> sigNames=new ArrayList<String>();
		int numSigs=sigs.size();
		for (int i=0; i<numSigs; ++i)
		{
			final Namable sig=sigs.get(i);
			sigNames.add(sig.getName());
			MarkedXYTraceData paramData=paramDataList.get(i);

			paramData.xEncoding=null;
			paramData.yDataType=Long.class;

			if (sig instanceof ElapsedTimeSignal)
			{
				paramData.xDataType=Double.class;
				paramData.xEncoding="NUMBER";
			}
			else if (sig instanceof RULSignal)
			{
				paramData.xDataType=((Signal)sig).getTag().getDataType();
				paramData.xEncoding=((Signal)sig).getTag().getEncoding();
			}
			else if (sig instanceof CompositeFaultDetector)
			{
				paramData.xDataType=MState.class;
				paramData.xEncoding="NUMBER";
			}
			else if (sig instanceof CompositeObservedSignal)
			{
				paramData.xDataType=Double.class;
				paramData.xEncoding="NUMBER";
			}
			else if (sig instanceof CompositePredictedSignal)
			{
				paramData.xDataType=Double.class;
				paramData.xEncoding="NUMBER";
			}
			else if (sig instanceof CompositeResidualSignal)
			{
				paramData.xDataType=Double.class;
				paramData.xEncoding="NUMBER";
			}

			paramData.xDataVals=new double[numUsedSlices];
			paramData.yDataVals=timeArray;
			paramData.xDivVals=dataDivArray;
			paramData.yDivVals=dataDivArray;

			//set range limit lines if any
			if (sig instanceof RULSignal&&((RULSignal)sig).isPlotRangeLimits())
			{
				for (FaultDetector fd : model.getProgModelManager().getFaultDetManager().getEnabledFaultDets())
				{
					if (fd.getInputSignal()==sig&&fd.getClass().getSimpleName().equals("MINRUL_FAULTDET"))
					{
						ArrayList<Object> configs=fd.getConfigs();
						Number n=(Number)configs.get(0);
						if (!Double.isNaN(n.doubleValue()))
						{
							if (fd.getLevel()==FaultDetector.Level.WARNING)
							{
								paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.ORANGE.color);
							}
							else
							{
								paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.RED.color);
							}
						}
					}
				}
			}
		}
		int ndata=0;
		try
		{
			if (pds!=null)
				pds.startReadingData(sigNames);

			// position on last monitored points
			int stopIndx=numSlices-1;
			// Takes the newest numUsedSlices points, in the same order as the group's signal
			// names.
			int startIndx=numSlices-numUsedSlices;

			if (pds!=null)
			{
				DataBlock dataBlk=pds.getBlock(startIndx, stopIndx);
				for (DataPoint pt : dataBlk.getPtBlock())
				{
					// All traces share one time array, so a missing time masks the y axis of every
					// trace at that index.
					if (ndata<timeArray.length)
					{
						// get the time values
						timeArray[ndata]=(pt!=null)?pt.getTime():Long.MIN_VALUE;

						// get y data
						for (int i=0; i<numSigs; ++i)
						{
							MarkedXYTraceData paramData=paramDataList.get(i);
							double sigVal=(pt!=null&&pt.getNumVals()>i&&pt.getVal(i)!=null)?((Number)pt.getVal(i)).doubleValue():Double.NaN;
							if (Double.isNaN(sigVal))
							{
								paramData.xMissing.set(ndata);
							}
							if (timeArray[ndata]==Long.MIN_VALUE)
							{
								paramData.yMissing.set(ndata);
							}
							paramData.xDataVals[ndata]=sigVal;
						}

						++ndata;
					}
				}
			}
		}
		catch (Throwable t)
		{
			if (log.isLoggable(Level.FINE))
			{
				log.fine("Error getting plot data");
				log.fine(UserToolkit.getDetailedErrorMessage(t));
				log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
			throw new Exception("Data unavailable or corrupted.", t);
		}
		finally
		{
			try
			{
				if (pds!=null)
					pds.stopReadingData();
			}
			catch (DStoreException ex)
			{
				//ignore
			}
		}

		return runSelection;

	}

	/**
	 * Retrieves the online data for a set of parameter groups.
	 * @param paramDataList trace data list to be set
	 * @param group parameter group to be used
	 * @param dialogParent dialog parent for wait dialogs displayed for long running processes
	 * @param defaultRunDataSetSelection default selection for running a data set if the data set is not available
	 * @return flag to indicate whether to automatically run data set for getting the value of the parameter 
	 * without user prompt in future calls to this method
	 * @throws Exception error reading the data
	 */
	private boolean getOnlineData(final List<MarkedXYTraceData> paramDataList, 
			final PlotParamGroup group, final Component dialogParent,
			final boolean defaultRunDataSetSelection) throws Exception
	{
		boolean runSelection=defaultRunDataSetSelection;

		// Prognostic groups are passed on to the online prognostics reader with the caller's
		// selection.
		if (group instanceof ProgModelPlotParamGroup)
		{
			return getOnlinePrognosticsData(paramDataList, (ProgModelPlotParamGroup)group, dialogParent, defaultRunDataSetSelection);
		}

		CorrModelPlotParamGroup cg=(CorrModelPlotParamGroup)group;

		PhaseDataStorage pds=null;

		Phase p=cg.getPhase();

		int numSlices=0;

		// Like the prognostic group path, this always reads the current monitoring data set.
		OnlineDataSet onlineDataSet=model.getOnlineDataSetManager().getMonitoringDataSet();
		boolean noData=p==null;
		if (!noData)
		{
			pds=p.newPhaseDataStorage(onlineDataSet);
			numSlices=pds==null?0:pds.getNumDataPoints();
		}

		// Don't exceed maximum plot points
		int numUsedSlices=numSlices;
		if (numSlices>ApplicOptions.getMaxNumPlotPoints())
		{
			numUsedSlices=ApplicOptions.getMaxNumPlotPoints();
		}

		// The phase's enabled detectors are fetched once and reused for every signal's limit
		// lines.
		ArrayList<FaultDetector> enabledFaultDets=p!=null?p.getFaultDetManager().getEnabledFaultDets():new ArrayList<FaultDetector>();
		ArrayList<String> sigNames=new ArrayList<String>();

		List<Signal> sigs=cg.getSignals();
		for (int i=0; i<sigs.size(); ++i)
		{

			Signal traceParam=sigs.get(i);
			MarkedXYTraceData paramData=paramDataList.get(i);

			sigNames.add(traceParam.getName());

			// Signals plot with their tag's type on x and the date format on y.
			paramData.xDataType=traceParam.getTag().getDataType();
			paramData.xEncoding=traceParam.getTag().getEncoding();

			paramData.yDataType=Long.class;
			paramData.yEncoding=model.getProjectSettings().getGMTDateFormatName();

			// adding the range lines if signal is range limited
			// this is only for signals the type is a number
			if (Number.class.isAssignableFrom(paramData.xDataType)&&traceParam.isPlotRangeLimits())
			{
				// Only numeric signals with plot range limits switched on get limit lines.
				for (FaultDetector fd : enabledFaultDets)
				{
					if (fd.getInputSignal()==traceParam&&fd.getClass().getSimpleName().equals("RANGE_FAULTDET"))
					{
						ArrayList<Object> configs=fd.getConfigs();
						Number n=(Number)configs.get(0);
						Number n2=(Number)configs.get(1);
						if (!Double.isNaN(n.doubleValue()))
						{
							if (fd.getLevel()==FaultDetector.Level.WARNING)
							{
								paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.ORANGE.color);
							}
							else
							{
								paramData.addXLimitInfo(n.doubleValue(), UIConstants.UserColor.RED.color);
							}
						}
						if (!Double.isNaN(n2.doubleValue()))
						{
							if (fd.getLevel()==FaultDetector.Level.WARNING)
							{
								paramData.addXLimitInfo(n2.doubleValue(), UIConstants.UserColor.ORANGE.color);
							}
							else
							{
								paramData.addXLimitInfo(n2.doubleValue(), UIConstants.UserColor.RED.color);
							}
						}
					}
				}
				if (paramData.xLimitValColors.length>0&&traceParam instanceof ResidualSignal)
				{
					paramData.addXLimitInfo(0.0, UIConstants.UserColor.GREEN.color);
				}
			}
		}

		int ndata=0;
		// One time array and one zero division array are shared by every trace of the group.
		double timeArray[]=new double[numUsedSlices];

		int dataDivArray[]=new int[numUsedSlices];
		Arrays.fill(dataDivArray, 0);
		for (int i=0; i<sigNames.size(); ++i)
		{
			MarkedXYTraceData paramData=paramDataList.get(i);
			paramData.xDataVals=new double[numUsedSlices];
			paramData.xDivVals=dataDivArray;
			paramData.yDivVals=dataDivArray;
			paramData.yDataVals=timeArray;
		}
		try
		{
			if (pds!=null)
				pds.startReadingData(sigNames);

			// position on last monitored points
			int stopIndx=numSlices-1;
			// Reads the newest points, with no thinning out.
			int startIndx=numSlices-numUsedSlices;

			int numSigs=sigNames.size();
			if (pds!=null)
			{
				DataBlock dataBlk=pds.getBlock(startIndx, stopIndx);
				for (DataPoint pt : dataBlk.getPtBlock())
				{
					if (ndata<numUsedSlices)
					{
						// get the time values
						timeArray[ndata]=pt!=null?pt.getTime():Long.MIN_VALUE;

						// A point whose value count differs from the number of requested signals
						// can't be matched to traces by position. Every trace gets this slot
						// masked on both axes instead.
						if (pt!=null&&pt.getNumVals()==numSigs)
						{
							for (int pindx=0; pindx<pt.getNumVals(); ++pindx)
							{
								MarkedXYTraceData paramData=paramDataList.get(pindx);
								double sigVal=Double.NaN;
								if (pt.getVal(pindx)!=null)
								{
									paramData.xDataVals[ndata]=sigVal=((Number)pt.getVal(pindx)).doubleValue();
								}
								if (Double.isNaN(sigVal))
								{
									paramData.xMissing.set(ndata);
								}
								if (timeArray[ndata]==Long.MIN_VALUE)
								{
									paramData.yMissing.set(ndata);
								}
							}
						}
						else
						{
							for (int pindx=0; pindx<numSigs; ++pindx)
							{
								MarkedXYTraceData paramData=paramDataList.get(pindx);
								paramData.xMissing.set(ndata);
								paramData.yMissing.set(ndata);
							}
						}
						++ndata;
					}
				}
			}
		}
		catch (Throwable t)
		{
			if (log.isLoggable(Level.FINE))
			{
				log.fine("Error getting plot data");
				log.fine(UserToolkit.getDetailedErrorMessage(t));
				log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
			throw new Exception("Data unavailable or corrupted.", t);
		}
		finally
		{
			try
			{
				if (pds!=null)
					pds.stopReadingData();
			}
			catch (DStoreException ex)
			{
				//ignore
			}
		}

		return runSelection;
	}

	/**
	 * <p>Notes: Indicates whether the max number of points was processed.</p>
	 * @return True if the max number of plot points was processed.
	 */
	public boolean isMaxNumPlotPointsProcessed()
	{
		// Set by the offline readers when points were dropped to fit the maximum. The online
		// readers truncate without setting it.
		return maxNumPlotPointsProcessed;
	}

	/**
	 * <p>Notes: Adds the auto-labeled information to the plot labels.</p>
	 */
	public void autoLabelPlot()
	{

		// Counts traces whose data set, both models and both parameters are defined. Only these
		// add to the labels.
		int numDefinedTraces=0;
		String indepParamUnit="";
		String depParamUnit="";
		String indepParamName;
		String depParamName;
		String tmpPlotTitle="";
		String tmpIndepPlotLabel="";
		String tmpDepPlotLabel="";

		// Title and axis labels collect one "; "-terminated part per distinct entry. The final
		// separator is trimmed at the end.
		for (int i=0; i<plotInfo.getMaxNumTraces(); i++)
		{

			// if a plot exists, write label for that plot
			if (!plotInfo.getTraceDataSet(i).equals(Plot.UNDEF)&&!plotInfo.getTraceDataCorrModel(i, Plot.INDEP).equals(Plot.UNDEF)
					&&!plotInfo.getTraceDataCorrModel(i, Plot.DEP).equals(Plot.UNDEF)&&!(plotInfo.getTraceDataParam(i, INDEP).equals(UNDEF))
					&&!(plotInfo.getTraceDataParam(i, DEP).equals(UNDEF)))
			{

				numDefinedTraces++;

				// Namable parameters use their name; the TIME keyword and other plain values use
				// their string form.
				if (plotInfo.getTraceDataParam(i, INDEP) instanceof Namable)
				{
					indepParamName=((Namable)plotInfo.getTraceDataParam(i, INDEP)).getName();
				}
				else
				{
					indepParamName=plotInfo.getTraceDataParam(i, INDEP)+"";
				}

				// TIME takes the project's date format name as its unit; signals take their tag's
				// unit.
				if (plotInfo.getTraceDataParam(i, INDEP).equals(Plot.TIME))
				{
					indepParamUnit=model.getProjectSettings().getGMTDateFormatName();
				}

				else if (plotInfo.getTraceDataParam(i, INDEP) instanceof Signal)
				{
					indepParamUnit=((Signal)plotInfo.getTraceDataParam(i, INDEP)).getTag().getUnit();
					if (indepParamUnit==null)
					{
						indepParamUnit="";
					}
				}
				else if (plotInfo.getTraceDataParam(i, INDEP) instanceof DegradationSignal)
				{
					DegradationSignal ds=(DegradationSignal)plotInfo.getTraceDataParam(i, INDEP);
					// A composite signal uses the unit of its first member; an elapsed time signal
					// uses its selected unit.
					if (ds instanceof CompositeSignal)
					{
						indepParamUnit=((Signal)((CompositeSignal)ds).getSignals().get(0)).getTag().getUnit();
					}
					else if (ds instanceof ElapsedTimeSignal)
					{
						indepParamUnit=((ElapsedTimeSignal)ds).getSelectedUnit().toString();
					}
					if (indepParamUnit==null)
					{
						indepParamUnit="";
					}
					else
					{
						indepParamUnit=indepParamUnit.toUpperCase();
					}
				}

				if (plotInfo.getTraceDataParam(i, Plot.DEP) instanceof Namable)
				{
					depParamName=((Namable)plotInfo.getTraceDataParam(i, Plot.DEP)).getName();
				}
				else if (plotInfo.getTraceDataParam(i, Plot.DEP) instanceof ExpertNode)
				{
					depParamName=((ExpertNode)plotInfo.getTraceDataParam(i, Plot.DEP)).getName();
				}
				else
				{
					depParamName=plotInfo.getTraceDataParam(i, Plot.DEP)+"";
				}

				if (plotInfo.getTraceDataParam(i, Plot.DEP).equals(TIME))
				{
					depParamUnit=model.getProjectSettings().getGMTDateFormatName();
				}
				else if (plotInfo.getTraceDataParam(i, Plot.DEP) instanceof Signal)
				{
					depParamUnit=((Signal)plotInfo.getTraceDataParam(i, Plot.DEP)).getTag().getUnit();
					if (depParamUnit==null)
					{
						depParamUnit="";
					}
					else
					{
						depParamUnit=depParamUnit.toUpperCase();
					}
				}
				else if (plotInfo.getTraceDataParam(i, Plot.DEP) instanceof DegradationSignal)
				{
					DegradationSignal ds=(DegradationSignal)plotInfo.getTraceDataParam(i, Plot.DEP);
					if (ds instanceof CompositeSignal)
					{
						depParamUnit=((Signal)((CompositeSignal)ds).getSignals().get(0)).getTag().getUnit();
					}
					else if (ds instanceof ElapsedTimeSignal)
					{
						depParamUnit=((ElapsedTimeSignal)ds).getSelectedUnit().toString();
					}
					if (depParamUnit==null)
					{
						depParamUnit="";
					}
				}

				// plot labels
				if (plotInfo.isPlotAttribLabelAuto())
				{

					// last calibration/testing/monitoring data sets get a keyword based label
					if (plotInfo.getTraceDataSet(i).equals(Plot.LAST_CALIBRATION)
							||plotInfo.getTraceDataSet(i).equals(Plot.LAST_TESTING)
							||plotInfo.getTraceDataSet(i).equals(Plot.LAST_MONITORING))
					{

						// calibration data
						if (plotInfo.getTraceDataSet(i).equals(Plot.LAST_CALIBRATION))
						{
							if (plotInfo.isPlotAttribLabelAuto())
							{
								final String strg=model.getName()+": "+LAST_CALIBRATION
										+model.getOfflineDataSetManager().getStaticTrainingDataSets()+"; ";
								// A data set already named in the title isn't added again.
								if (tmpPlotTitle.indexOf(strg)==-1)
								{
									tmpPlotTitle=tmpPlotTitle+strg;
								}
							}
						}
						// monitoring data
						else if (plotInfo.getTraceDataSet(i).equals(Plot.LAST_MONITORING))
						{
							if (plotInfo.isPlotAttribLabelAuto())
							{
								// The monitoring title names the current monitoring data set in
								// brackets.
								final String strg=model.getName()+": "+LAST_MONITORING+"["
										+model.getOnlineDataSetManager().getMonitoringDataSet()+"]; ";
								if (tmpPlotTitle.indexOf(strg)==-1)
								{
									tmpPlotTitle=tmpPlotTitle+strg;
								}
							}
						}
					}

					// otherwise label with the data set name
					else
					{
						if (plotInfo.isPlotAttribLabelAuto())
						{
							final String strg=model.getName()+": "+plotInfo.getTraceDataSet(i)+"; ";
							if (tmpPlotTitle.indexOf(strg)==-1)
							{
								tmpPlotTitle=tmpPlotTitle+strg;
							}
						}
					}

					// add to axis labels
					String strg=getTypeName(plotInfo.getTraceDataParam(i, Plot.INDEP));
					// Axis labels read as the type name followed by the unit in brackets, with no
					// brackets when the unit is empty.
					if (!indepParamUnit.equals(""))
					{
						strg=strg+" ("+indepParamUnit+")";
					}
					strg=strg+"; ";
					// Identical axis entries from several traces appear once.
					if (tmpIndepPlotLabel.indexOf(strg)==-1)
					{
						tmpIndepPlotLabel=tmpIndepPlotLabel+strg;
					}

					strg=getTypeName(plotInfo.getTraceDataParam(i, Plot.DEP));
					if (!depParamUnit.equals(""))
					{
						strg=strg+" ("+depParamUnit+")";
					}
					strg=strg+"; ";
					if (tmpDepPlotLabel.indexOf(strg)==-1)
					{
						tmpDepPlotLabel=tmpDepPlotLabel+strg;
					}
				}

				// legend labels
				if (plotInfo.isTraceAttribLabelAuto(i))
				{
					// The legend reads as "dep: type vs. indep: type in phase X". TIME drops its
					// type, and ALL_PHASES reads "in all enabled phases".
					String strg=depParamName;
					if (!depParamName.equals(TIME))
					{
						strg=strg+": ";
						strg=strg+getTypeName(plotInfo.getTraceDataParam(i, Plot.DEP));
					}
					strg=strg+" vs. ";
					strg=strg+indepParamName;
					if (!indepParamName.equals(TIME))
					{
						strg=strg+": ";
						strg=strg+getTypeName(plotInfo.getTraceDataParam(i, Plot.INDEP));
					}
					if (!plotInfo.getTraceDataPhase(i, Plot.DEP).equals(ALL_PHASES))
					{
						strg=strg+" in phase ";
						strg=strg+plotInfo.getTraceDataPhase(i, Plot.DEP);
					}
					else
					{
						strg=strg+" in all enabled phases";
					}
					plotInfo.setTraceAttribLegendLabel(strg, i);
				}
			}
		}

		// set the plot labels
		if (plotInfo.isPlotAttribLabelAuto())
		{

			// Each defined trace ended its parts with "; ", so lastIndexOf always finds the
			// separator to trim here.
			if (numDefinedTraces>0)
			{
				tmpPlotTitle=tmpPlotTitle.substring(0, tmpPlotTitle.lastIndexOf("; "));
				plotInfo.setPlotAttribPlotLabel(tmpPlotTitle);

				tmpIndepPlotLabel=tmpIndepPlotLabel.substring(0, tmpIndepPlotLabel.lastIndexOf("; "));
				plotInfo.setPlotAttribXLabel(tmpIndepPlotLabel, INDEP);

				tmpDepPlotLabel=tmpDepPlotLabel.substring(0, tmpDepPlotLabel.lastIndexOf("; "));
				plotInfo.setPlotAttribXLabel(tmpDepPlotLabel, DEP);
			}

			else
			{
				// With no defined traces, the plot label and both axis labels go back to UNDEF.
				plotInfo.setPlotAttribPlotLabel(UNDEF);
				plotInfo.setPlotAttribXLabel(UNDEF, INDEP);
				plotInfo.setPlotAttribXLabel(UNDEF, DEP);
			}
		}
	}

	/**
	 * <p>Notes: Gets a string name representation of an object.</p>
	 * @param obj The object.
	 * @return The string representation.
	 */
	private String getTypeName(final Object obj)
	{
		// Order matters: the first matching type wins. A String is returned as it is, so TIME
		// labels as "Time", and unknown objects give an empty string.
		return obj instanceof ObservedSignal?"Observation":obj instanceof PredictedSignal?"Prediction"
				:obj instanceof ResidualSignal?"Residual":obj instanceof FaultDetector?"Fault":obj instanceof RULSignal?"RUL":obj instanceof ElapsedTimeSignal?"ElapsedTime":obj instanceof DegradationSignal?"Degradation":obj instanceof String?(String)obj:obj instanceof ExpertNode?"Fault":"";
	}

	/**
	 * Retrieves a list of possible data sets
	 * @param model analysis model
	 * @return list of data sets
	 */
	public static ArrayList<Object> getTraceDataSets(final Project model)
	{

		ToStringComparator stringSorter=new ToStringComparator();

		ArrayList<Object> dataSetObjs=new ArrayList<Object>();

		// When PlotUtil.canAccessDataStore() is false, no data sets are offered at all.
		if (!PlotUtil.canAccessDataStore())
		{
			return dataSetObjs;
		}

		//disallow offline data set if model locked. during active online monitoring session, do not allow offline data sets
		boolean disallowOffline=model.isLocked()||PlotUtil.isActiveMonitoringSession();

		ArrayList<CorrelationModel> corrModels=model.getCorrModelManager().getElements();

		//add offline data sets
		Collections.sort(corrModels, stringSorter);
		// Offline data sets are left out while the project is locked or an online monitoring
		// session is active.
		if (!disallowOffline)
		{
			ArrayList<OfflineDataSet> offlineDSets=model.getOfflineDataSetManager().getElements();
			dataSetObjs.addAll(offlineDSets);
			Collections.sort(dataSetObjs, stringSorter);
		}

		//add online data set if there are data sets with available data
		boolean dataSetAdded=false;
		// LAST_MONITORING is added once, and only if some enabled phase of some correlation model
		// holds monitoring data.
		if (model.getOnlineDataSetManager().getElements().size()>0)
		{
			for (CorrelationModel corrModel : corrModels)
			{
				// Stops scanning models once the keyword has been added.
				if (dataSetAdded)
					break;
				for (Phase p : corrModel.getPhaseManager().getEnabledPhases())
				{
					if (isCorrModelDataAvailable(model, LAST_MONITORING, corrModel, p))
					{
						dataSetObjs.add(LAST_MONITORING);
						dataSetAdded=true;
						break;
					}
				}
			}
		}

		if (!disallowOffline)
		{
			for (CorrelationModel corrModel : corrModels)
			{

				ArrayList<Phase> phases=corrModel.getPhaseManager().getEnabledPhases();
				Collections.sort(phases, stringSorter);
				for (Phase p : phases)
				{

					//add last calibration if data is available in store and not in list
					if (!dataSetObjs.contains(LAST_CALIBRATION)&&(isCorrModelDataAvailable(model, LAST_CALIBRATION, corrModel, p)))
					{
						// LAST_CALIBRATION is added at most once, at the first phase with stored
						// calibration points.
						dataSetObjs.add(LAST_CALIBRATION);
					}

					// Each enabled phase can add its REDUCE, GOOD and BAD calibration store data
					// sets. A null reader adds nothing.
					OfflineDataSet dSet=p.newCalibrationStoreObsDataSet(CalibrationStoreObsReader.ObsType.REDUCE);
					if (dSet!=null)
						dataSetObjs.add(dSet);
					dSet=p.newCalibrationStoreObsDataSet(CalibrationStoreObsReader.ObsType.GOOD);
					if (dSet!=null)
						dataSetObjs.add(dSet);
					dSet=p.newCalibrationStoreObsDataSet(CalibrationStoreObsReader.ObsType.BAD);
					if (dSet!=null)
						dataSetObjs.add(dSet);
				}
			}
		}

		// An UNDEF entry is removed only when other entries exist, so a list is never left empty
		// by this step.
		if (dataSetObjs.size()>1)
		{
			dataSetObjs.remove(UNDEF);
		}

		return dataSetObjs;
	}

	/**
	 * Retrieves a list of possible corr models
	 * @param model analysis model
	 * @param dSetObj data set value
	 * @return list of correlation models and other model objects
	 */
	public static ArrayList<Object> getTraceDataCorrModels(final Project model, final Object dSetObj)
	{

		ArrayList<Object> corrModelObjs=new ArrayList<Object>();
		// UNDEF is kept as the only entry when no model qualifies, and is removed otherwise at the
		// end.
		corrModelObjs.add(Plot.UNDEF);

		if (dSetObj.equals(LAST_CALIBRATION))
		{
			ArrayList<CorrelationModel> corrModels=model.getCorrModelManager().getElements();
			for (CorrelationModel corrModel : corrModels)
			{
				for (Phase p : corrModel.getPhaseManager().getEnabledPhases())
				{
					CalibrationDataStorage pds=p.newCalibrationDataStorage();
					try
					{
						// A correlation model is offered for the last calibration only if one of
						// its enabled phases holds points. The break stops at the first such
						// phase.
						if (pds!=null&&pds.getNumLastCalibrationDataPts()>0&&!corrModelObjs.contains(corrModel))
						{
							corrModelObjs.add(corrModel);
							break;
						}
					}
					catch (Exception ex)
					{
						if (log.isLoggable(Level.FINE))
						{
							log.log(Level.FINE, "Unable to query num points from last calibration data store for correlation model {0} and phase {1}",
									new Object[] {corrModel, p});
							log.fine(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
						}
					}
				}
			}
		}
		else if (dSetObj.equals(LAST_MONITORING)||dSetObj instanceof OnlineDataSet)
		{
			final OnlineDataSet onlineDSet=model.getOnlineDataSetManager().getMonitoringDataSet();
			if (onlineDSet!=null)
			{
				for (CorrelationModel corrModel : model.getCorrModelManager().getElements())
				{
					for (Phase p : corrModel.getPhaseManager().getEnabledPhases())
					{
						final PhaseDataStorage pds=p.newPhaseDataStorage(onlineDSet);
						try
						{
							if (pds.getNumDataPoints()>0&&!corrModelObjs.contains(corrModel))
							{
								corrModelObjs.add(corrModel);
								break;
							}
						}
						catch (Exception ex)
						{
							if (log.isLoggable(Level.FINE))
							{
								log.log(Level.FINE, "Unable to query num points from data store for correlation model {0} and phase {1} for online monitoring data set",
										new Object[] {corrModel, p});
								log.fine(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
							}
						}
					}
				}

				// The decision expert manager is always offered for a defined monitoring data set,
				// whether or not it holds events.
				corrModelObjs.add(model.getDecisionExpertManager());

				//add prognostics models if available
				PrognosticsDataStorage prds=model.getProgModelManager().newPrognosticsDataStorage(onlineDSet);
				try
				{
					// Degradation and prognostic models are offered only when the prognostics
					// store already holds online points.
					if (prds!=null&&prds.getNumDataPoints()>0)
					{
						//add user defined prognostic signal template if available
						if (model.getDegSignalManager().getElements().size()>0)
						{
							corrModelObjs.add(model.getDegSignalManager());
						}

						//add prognostic model signals
						corrModelObjs.addAll(model.getProgModelManager().getElements());
					}
				}
				catch (Exception ex)
				{
					if (log.isLoggable(Level.FINE))
					{
						log.log(Level.FINE, "Unable to query num points from prognostics data store");
						log.fine(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}
				}
			}
		}

		if (dSetObj instanceof CalibrationObsDataSet)
		{
			final CalibrationObsDataSet trainObsDSet=(CalibrationObsDataSet)dSetObj;
			// A calibration data set offers only the correlation model that owns its phase.
			final CorrelationModel corrModel=UserToolkit.getParent(CorrelationModel.class, trainObsDSet.getPhase());
			if (!corrModelObjs.contains(corrModel))
			{
				corrModelObjs.add(corrModel);
			}
		}
		else if (dSetObj instanceof OfflineDataSet)
		{
			// Any offline data set offers every model, because the data can be generated by
			// running the set.
			ArrayList<CorrelationModel> corrModels=model.getCorrModelManager().getElements();
			for (CorrelationModel corrModel : corrModels)
			{
				if (!corrModelObjs.contains(corrModel))
				{
					corrModelObjs.add(corrModel);
				}
			}

			corrModelObjs.add(model.getDecisionExpertManager());

			//add user defined prognostic signal template if available
			if (model.getDegSignalManager().getElements().size()>0)
			{
				corrModelObjs.add(model.getDegSignalManager());
			}

			//add prognostic model signals
			corrModelObjs.addAll(model.getProgModelManager().getElements());

		}

		if (corrModelObjs.size()>1)
		{
			corrModelObjs.remove(Plot.UNDEF);
		}

		return corrModelObjs;
	}

	/**
	 * Retrieves a list of phases available for a corr model
	 * @param model analysis model
	 * @param dSetObj data set
	 * @param corrModelObj cor model
	 * @return phase list
	 */
	public static ArrayList<Object> getTraceDataPhases(final Project model, final Object dSetObj, final Object corrModelObj)
	{

		ArrayList<Object> phaseObjs=new ArrayList<Object>();
		phaseObjs.add(Plot.UNDEF);

		// Unselected or unknown model types give only UNDEF.
		if (dSetObj.equals(Plot.UNDEF)||corrModelObj.equals(Plot.UNDEF)||
		!(corrModelObj instanceof CorrelationModel||corrModelObj instanceof PrognosticModel||corrModelObj instanceof DecisionExpertManager||corrModelObj instanceof DegradationSignalManager))
		{
			return phaseObjs;
		}

		if (corrModelObj instanceof CorrelationModel)
		{
			// A calibration data set belongs to one phase, so only that phase is offered.
			if (dSetObj instanceof CalibrationObsDataSet)
			{
				//add phase of data set only 
				final CalibrationObsDataSet trainObsDSet=(CalibrationObsDataSet)dSetObj;
				phaseObjs.add(trainObsDSet.getPhase());
			}
			else
			{
				// Other data sets offer the enabled phases that have data for this model.
				for (Phase p : ((CorrelationModel)corrModelObj).getPhaseManager().getEnabledPhases())
				{
					if (isCorrModelDataAvailable(model, dSetObj, corrModelObj, p))
					{
						phaseObjs.add(p);
					}
				}
			}
			if (phaseObjs.size()>1)
			{
				phaseObjs.remove(Plot.UNDEF);
			}
		}
		else if (dSetObj.equals(LAST_TESTING)||dSetObj.equals(LAST_MONITORING)||dSetObj instanceof OfflineDataSet)
		{
			// Prognostic, degradation and decision models aren't split by phase and get ALL_PHASES
			// instead.
			phaseObjs.remove(Plot.UNDEF);
			phaseObjs.add(Plot.ALL_PHASES);

		}
		return phaseObjs;
	}

	/**
	 * Retrieves a message indicating why a selections provide no parameters for plotting
	 * @param model analysis model
	 * @param dSetObj data set
	 * @param corrModelObj corr model
	 * @param phaseObj phase 
	 * @param param parameter being plotted
	 * @return returns message
	 */
	public static String getReasonParamNotAvailable(final Project model, final Object dSetObj, final Object corrModelObj,
			final Object phaseObj, final Object param)
	{

		boolean calibrated=model.isCalibrated();
		boolean avail=false;
		boolean faultAvail=false;
		boolean rulAvail=false;
		boolean rulFaultAvail=false;

		// Availability is checked only for the kinds of model that have their own stores.
		if (corrModelObj instanceof CorrelationModel)
		{
			avail=isCorrModelDataAvailable(model, dSetObj, corrModelObj, phaseObj);
			faultAvail=isCorrModelFaultAvailable(model, dSetObj, corrModelObj, phaseObj);
		}
		else if (corrModelObj instanceof PrognosticModel)
		{
			rulAvail=isPrognosticsDataAvailable(model, dSetObj);
			rulFaultAvail=isPrognosticsFaultAvailable(model, dSetObj);
		}

		// Returns an empty string when no reason applies. Several reasons can be joined without a
		// separator.
		final StringBuilder reason=new StringBuilder();
		if (dSetObj.equals(UNDEF))
		{
			reason.append("No data set selected");
		}
		else
		{
			if (corrModelObj.equals(UNDEF)||!(corrModelObj instanceof CorrelationModel||corrModelObj instanceof PrognosticModel))
			{
				reason.append("No correlation/prognostic model selected");
			}
			else
			{
				if (phaseObj.equals(UNDEF))
				{
					reason.append("No phase selected");
				}
				else
				{

					if (param instanceof Signal)
					{
						final Signal obsSig=(Signal)param;
						// Non-numeric signals are reported first; the availability reasons then
						// follow.
						if (!Number.class.isAssignableFrom(obsSig.getTag().getDataType()))
						{
							reason.append("Only plots for numeric data are currently supported.\n").append(obsSig.getName())
									.append(" is of type '").append(obsSig.getTag().getDataType().getSimpleName()).append("'");
						}
						else if (!avail&&dSetObj.equals(LAST_CALIBRATION))
						{
							reason.append("Calibration data not available in data store. Please recalibrate the model.");
						}
						else if (!avail&&dSetObj.equals(LAST_MONITORING))
						{
							reason.append("Monitoring data not available in data store. Please run online monitoring again.");
						}

						if (param instanceof PredictedSignal||param instanceof ResidualSignal)
						{
							if (!avail&&!calibrated)
							{
								reason.append("Plots for predicted/residual signals can be generated only for calibrated models. Please calibrate the model.");
							}
							else if (!avail&&dSetObj instanceof CalibrationObsDataSet)
							{
								reason.append("Plots for predicted/residual signals are not available for dynamic calibration data.");
							}
						}

					}
					else if (param instanceof FaultDetector)
					{
						// Prognostic fault detectors get their own messages; other detectors use
						// the correlation model cache messages.
						if (corrModelObj instanceof PrognosticModel)
						{
							if (!rulFaultAvail&&dSetObj.equals(LAST_CALIBRATION))
							{
								reason.append("RUL Faults not available in prognositc model calibration data store.");
							}
							else if (!rulFaultAvail&&dSetObj.equals(LAST_MONITORING))
							{
								reason.append("Monitoring data is not available in data store. Please run online monitoring again to create the monitoring data cache.");
							}
							else if (!rulFaultAvail&&!calibrated)
							{
								reason.append("Plots for RUL Faults  can be generated only for calibrated models. Please calibrate the model.");
							}
							else if (!rulFaultAvail&&dSetObj instanceof CalibrationObsDataSet)
							{
								reason.append("Plots for RUL Faults  are not available for dynamic calibration data.");
							}

						}
						else
						{
							if (!faultAvail&&dSetObj.equals(LAST_CALIBRATION))
							{
								reason.append("Calibration data cache is not available. Please recalibrate the model to create the calibration data cache.");
							}
							else if (!faultAvail&&dSetObj.equals(LAST_TESTING))
							{
								reason.append("Testing data cache is not available. Please run model testing again to create the test data cache.");
							}
							else if (!faultAvail&&dSetObj.equals(LAST_MONITORING))
							{
								reason.append("Monitoring data cache is not available. Please run online monitoring again to create the monitoring data cache.");
							}
							else if (!faultAvail&&!calibrated)
							{
								reason.append("Plots for fault detector results can be generated only for calibrated models. Please calibrate the model.");
							}
							else if (!faultAvail&&dSetObj instanceof CalibrationObsDataSet)
							{
								reason.append("Plots for fault detector results are not available for dynamic calibration data.");
							}
						}
					}
					else if (param instanceof RULSignal||param instanceof DegradationSignal)
					{
						if (!rulAvail&&dSetObj.equals(LAST_CALIBRATION))
						{
							reason.append("Prognostics data not available in data store.");
						}
						else if (!rulAvail&&dSetObj.equals(LAST_TESTING))
						{
							reason.append("Testing data is not available in data store. Please run model testing again.");
						}
						else if (!rulAvail&&dSetObj.equals(LAST_MONITORING))
						{
							reason.append("Monitoring data is not available in data store. Please run online monitoring again.");
						}
						else if (!rulAvail&&!calibrated)
						{
							reason.append("Plots for RUL/Degradation signals can be generated only for calibrated models. Please calibrate the model.");
						}
						else if (!rulAvail&&dSetObj instanceof CalibrationObsDataSet)
						{
							reason.append("Plots for RUL/Degradation Signals are not available for dynamic calibration data.");
						}
					}
				}
			}
		}
		return reason.toString();
	}

	/**
	 * Retrieves a list of parameters that can be plotted for a specifid corr model, phase, and dataset
	 * @param model analysis model
	 * @param dSetObj data set
	 * @param corrModelObj corr model
	 * @param phaseObj phase
	 * @return param list
	 */
	public static ArrayList<Object> getTraceDataParams(final Project model, final Object dSetObj, final Object corrModelObj,
			final Object phaseObj)
	{

		ArrayList<Object> params=new ArrayList<Object>();
		params.add(Plot.UNDEF);

		if (dSetObj.equals(Plot.UNDEF)||corrModelObj.equals(Plot.UNDEF)||
		!(corrModelObj instanceof CorrelationModel||corrModelObj instanceof PrognosticModel||corrModelObj instanceof DecisionExpertManager||corrModelObj instanceof DegradationSignalManager)||phaseObj.equals(Plot.UNDEF))
		{
			return params;
		}

		// Once all selections are defined, the UNDEF placeholder is replaced and TIME is always
		// offered first.
		params.remove(Plot.UNDEF);

		//add time as parameter
		params.add(Plot.TIME);

		if (corrModelObj instanceof CorrelationModel)
		{

			// Offline data sets always count as available here, since their data can be generated
			// on request.
			final boolean avail=isCorrModelDataAvailable(model, dSetObj, corrModelObj, phaseObj);

			final CorrelationModel corrModel=(CorrelationModel)corrModelObj;
			ArrayList<ObservedSignal> plottableObsSigs=new ArrayList<ObservedSignal>();
			for (ObservedSignal obsSig : corrModel.getObsSignalManager().getElements())
			{
				// Only numeric observed signals are offered, and only when data is available.
				if (Number.class.isAssignableFrom(obsSig.getTag().getDataType())&&avail)
				{
					plottableObsSigs.add(obsSig);
				}
			}
			Collections.sort(plottableObsSigs);
			params.addAll(plottableObsSigs);

			// ALL_PHASES or any non-Phase selection stops after observed signals, because
			// predictions, residuals and faults belong to one phase.
			if (phaseObj==Plot.ALL_PHASES||!(phaseObj instanceof Phase))
			{
				return params;
			}

			final Phase phase=(Phase)phaseObj;

			final PredictiveModelManager predModelMngr=phase.getPredModelManager();
			for (PredictedSignal predSig : predModelMngr.getPredSignalManager().getElements())
			{
				// Signals already listed aren't added twice.
				if (!params.contains(predSig)&&Number.class.isAssignableFrom(predSig.getTag().getDataType())&&avail)
				{
					params.add(predSig);
				}
			}
			for (ResidualSignal resSig : predModelMngr.getResSignalManager().getElements())
			{
				if (!params.contains(resSig)&&Number.class.isAssignableFrom(resSig.getTag().getDataType())&&avail)
				{
					params.add(resSig);
				}
			}

			final FaultDetectorManager faultDetMngr=phase.getFaultDetManager();
			// Detectors are offered only when fault events are available; a last calibration never
			// has any.
			if (isCorrModelFaultAvailable(model, dSetObj, corrModelObj, phaseObj))
			{
				params.addAll(faultDetMngr.getEnabledFaultDets());
			}

		}
		else if (corrModelObj instanceof PrognosticModel)
		{

			final boolean rulAvail=isPrognosticsDataAvailable(model, dSetObj);

			//add rul signals from the specific prognostic model
			final RULSignal rulSig=model.getProgModelManager().getRULSigManager().getRULSignal((PrognosticModel)corrModelObj);
			if (rulAvail)
			{
				if (rulSig!=null)
				{
					params.add(rulSig);
				}

				if (isPrognosticsFaultAvailable(model, dSetObj))
				{
					//add any faults for the RUL signal
					for (FaultDetector fd : model.getProgModelManager().getFaultDetManager().getElements())
					{
						// Only detectors fed by this model's RUL signal are offered. They are
						// added only when both data and fault events are available.
						if (fd.getInputSignal()==rulSig)
							params.add(fd);
					}
				}
			}

		}
		else if (corrModelObj instanceof DegradationSignalManager)
		{

			//add user defined prognostic signal template if available
			final boolean rulAvail=isPrognosticsDataAvailable(model, dSetObj);
			// Degradation signals are listed by kind: observed, predicted, residual, fault and
			// elapsed time.
			if (rulAvail)
			{
				params.addAll(model.getDegSignalManager().getObservedDegradationSignals());
				params.addAll(model.getDegSignalManager().getPredictedDegradationSignals());
				params.addAll(model.getDegSignalManager().getResidualDegradationSignals());
				params.addAll(model.getDegSignalManager().getFaultDegradationSignals());
				params.addAll(model.getDegSignalManager().getElapsedTimeSignals());
			}

		}
		else if (corrModelObj instanceof DecisionExpertManager)
		{

			//add decision experts
			for (DecisionExpert de : model.getDecisionExpertManager().getElements())
			{
				// Decision expert nodes are offered regardless of whether events are stored.
				params.addAll(de.getExpertNodes());
			}

		}

		return params;
	}

	/**
	 * Cache data for plotting
	 * @param model analysis model
	 * @param dSet data set
	 * @param predictEnabled predict signals enabled
	 * @param detectEnabled detect signals enabled
	 * @throws Exception error generating the plot data
	 */
	public static void cachePlotData(final Project model, final OfflineDataSet dSet, final boolean predictEnabled,
			final boolean detectEnabled) throws Exception
	{
		OfflineDataSetManager dSetMngr=model.getOfflineDataSetManager();
		CorrelationModelManager corrModelMngr=model.getCorrModelManager();
		PrognosticModelManager progModelMngr=model.getProgModelManager();
		DecisionExpertManager dExpertMngr=model.getDecisionExpertManager();
		try
		{
			// Only this data set is selected, so the run touches nothing else.
			ArrayList<OfflineDataSet> cacheDSets=new ArrayList<OfflineDataSet>();
			cacheDSets.add(dSet);
			dSetMngr.setSelectedDataSets(cacheDSets);
			// The input signal order has to come from the opened data set before the models start
			// monitoring.
			dSetMngr.open();

			//initialize the input signal order for each correlation model block
			corrModelMngr.setInputSignalOrder(dSetMngr.getObsTagOrder());

			// Each manager is started before any observation is passed through it.
			corrModelMngr.monitoringStarted(predictEnabled, detectEnabled, false, true);
			dExpertMngr.monitoringStarted();
			progModelMngr.monitoringStarted(detectEnabled,true);
			try
			{
				// A null observation at a data set boundary just continues. The loop ends only
				// once isEndOfData() reports the end.
				while (true)
				{
					DataPoint obs=dSetMngr.getNextObs();
					if (obs==null)
					{
						//end of current dataset
						if (dSetMngr.isEndOfDataSet())
						{
						}
						//end of data
						if (dSetMngr.isEndOfData())
						{
							break;
						}
					}
					else
					{
						//perform processing
						corrModelMngr.validate(obs, null, false, false, false, predictEnabled, detectEnabled, false, true);
						// Decision experts are updated only when detection is on.
						if (detectEnabled)
						{
							dExpertMngr.validate(obs.getTime(), null, false);
						}
						progModelMngr.prognose(obs, null, false, detectEnabled, false, true);
					}
				}
			}
			finally
			{
				// Each manager is stopped in its own try so one failure doesn't leave the others
				// running. Those failures are only logged.
				try
				{
					corrModelMngr.monitoringStopped(predictEnabled, detectEnabled, false, true);
				}
				catch (Throwable t)
				{
					if (log.isLoggable(Level.FINE))
					{
						log.fine("Error stopping monitoring in plot module");
						log.fine(UserToolkit.getDetailedErrorMessage(t));
						log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}
				}
				try
				{
					dExpertMngr.monitoringStopped();
				}
				catch (Throwable t)
				{
					if (log.isLoggable(Level.FINE))
					{
						log.fine("Error stopping monitoring in plot module");
						log.fine(UserToolkit.getDetailedErrorMessage(t));
						log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}
				}
				try
				{
					progModelMngr.monitoringStopped(detectEnabled,true);
				}
				catch (Throwable t)
				{
					if (log.isLoggable(Level.FINE))
					{
						log.fine("Error stopping monitoring in plot module");
						log.fine(UserToolkit.getDetailedErrorMessage(t));
						log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}
				}
			}

		}
		catch (Throwable t)
		{
			if (log.isLoggable(Level.FINE))
			{
				log.fine("Error generating plot data");
				log.fine(UserToolkit.getDetailedErrorMessage(t));
				log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
			// Any failure is rethrown with the data set name and the original cause.
			throw new Exception("Unable to generate plot data from the data set '"+dSet+"'", t);
		}
		finally
		{
			// The data set manager is closed whenever it was left open, even after an error.
			if (dSetMngr.isOpen())
			{
				try
				{
					dSetMngr.close();
				}
				catch (Throwable t)
				{
					if (log.isLoggable(Level.FINE))
					{
						log.fine("Error closing data sets in plot module");
						log.fine(UserToolkit.getDetailedErrorMessage(t));
						log.fine(UserToolkit.getDetailedErrorMessage(t, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}
				}
			}
		}
	}

	/**
	 * Retrieves flag indicating whether prognostics data is available
	 * @param model analysis model
	 * @param dSetObj data set
	 * @return true if data is available, false otherwise
	 */
	private static boolean isPrognosticsDataAvailable(final Project model, final Object dSetObj)
	{

		OnlineDataSet onlineDSet;
		if (dSetObj.equals(LAST_MONITORING)||dSetObj instanceof OnlineDataSet)
		{

			//retrieve online prognoses data cache to populate signals
			PrognosticsDataStorage pds;
			// An online data set object is used directly; the keyword means the current monitoring
			// data set.
			if (dSetObj instanceof OnlineDataSet)
			{
				onlineDSet=(OnlineDataSet)dSetObj;
			}
			else
			{
				onlineDSet=model.getOnlineDataSetManager().getMonitoringDataSet();
			}
			if (onlineDSet==null)
			{
				return false;
			}
			pds=model.getProgModelManager().newPrognosticsDataStorage(onlineDSet);
			try
			{
				// A store that can't be read counts as having no data.
				if ((pds==null)||pds.getNumDataPoints()==0)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			catch (Exception ex)
			{
				if (log.isLoggable(Level.FINE))
				{
					log.fine("Unable to query num points from prognostics data store");
					log.fine(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
				return false;
			}
		}
		else if (dSetObj instanceof OfflineDataSet)
		{
			// Offline data sets always count as available because their prognostics can be
			// generated by a run.
			return true;
		}

		return false;
	}

	/**
	 * Retrieves flag indicating whether prognostics fault data is available
	 * @param model analysis model
	 * @param dSetObj data set object
	 * @return true if data is available, false otherwise
	 */
	private static boolean isPrognosticsFaultAvailable(final Project model, final Object dSetObj)
	{

		OnlineDataSet onlineDSet;
		if (dSetObj.equals(LAST_MONITORING)||dSetObj instanceof OnlineDataSet)
		{

			//retrieve prognostic fault events data cache to populate signals
			RULFaultEventStorage pds;
			if (dSetObj instanceof OnlineDataSet)
			{
				onlineDSet=(OnlineDataSet)dSetObj;
			}
			else
			{
				onlineDSet=model.getOnlineDataSetManager().getMonitoringDataSet();
			}
			if (onlineDSet==null)
			{
				return false;
			}
			pds=model.getProgModelManager().getFaultDetManager().newFaultEventStorage(onlineDSet);

			//get fault detectors and retrieve cached results
			ArrayList<FaultDetector> faultDets=model.getProgModelManager().getFaultDetManager().getEnabledFaultDets();

			// Only the first enabled detector's event count is checked. With no enabled detectors,
			// the result is false.
			if (faultDets.size()>0)
			{
				try
				{
					if ((pds==null)||pds.getNumEvents(faultDets.get(0).getName())==0)
					{
						return false;
					}
					else
					{
						return true;
					}
				}
				catch (Exception ex)
				{
					if (log.isLoggable(Level.FINE))
					{
						log.fine("Unable to query num events from prognostics event store");
						log.fine(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}
					return false;
				}
			}
		}
		else if (dSetObj instanceof OfflineDataSet)
		{
			return true;
		}

		return false;
	}

	/**
	 * Retrieves flag indicating whether correlation model data is available
	 * @param model analysis model
	 * @param dSetObj data set
	 * @param corrModelObj corr model
	 * @param phaseObj phase 
	 * @return true if data is available, false otherwise
	 */
	private static boolean isCorrModelDataAvailable(final Project model, final Object dSetObj, final Object corrModelObj,
			final Object phaseObj)
	{

		if (!(phaseObj instanceof Phase))
		{
			return false;
		}
		Phase p=(Phase)phaseObj;
		// The last calibration is available only if the phase's calibration store has points.
		if (dSetObj.equals(LAST_CALIBRATION))
		{
			//retrieve last calibration data to populate signals
			final CalibrationDataStorage pds=p.newCalibrationDataStorage();
			try
			{
				if ((pds==null)||pds.getNumLastCalibrationDataPts()==0)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			catch (Exception ex)
			{
				if (log.isLoggable(Level.FINE))
				{
					log.log(Level.FINE, "Unable to query num points from last train data store for correlation model {0} and phase {1}",
							new Object[] {corrModelObj, p});
					log.fine(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
				return false;
			}
		}
		else if (dSetObj.equals(LAST_MONITORING)||dSetObj instanceof OnlineDataSet)
		{

			//retrieve monitoring data cache to populate signals
			OnlineDataSet onlineDSet;
			if (dSetObj instanceof OnlineDataSet)
			{
				onlineDSet=(OnlineDataSet)dSetObj;
			}
			else
			{
				onlineDSet=model.getOnlineDataSetManager().getMonitoringDataSet();
			}
			if (onlineDSet==null)
			{
				return false;
			}
			final PhaseDataStorage pds=p.newPhaseDataStorage(onlineDSet);
			try
			{
				if ((pds==null)||pds.getNumDataPoints()==0)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			catch (Exception ex)
			{
				if (log.isLoggable(Level.FINE))
				{
					log.log(Level.FINE, "Unable to query num points from phase data store for correlation model {0} and phase {1}",
							new Object[] {corrModelObj, p});
					log.fine(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
				}
				return false;
			}
		}
		else if (dSetObj instanceof OfflineDataSet)
		{
			// Offline data sets always report data as available.
			return true;
		}

		return false;
	}

	/**
	 * Retrieves flag indicating whether correlation model fault data is available
	 * @param model analysis model
	 * @param dSetObj data set object
	 * @param corrModelObj corr model object
	 * @param phaseObj phase for data
	 * @return true if data is available, false otherwise
	 */
	private static boolean isCorrModelFaultAvailable(final Project model, final Object dSetObj, final Object corrModelObj,
			final Object phaseObj)
	{

		if (!(phaseObj instanceof Phase))
		{
			return false;
		}
		Phase p=(Phase)phaseObj;
		// Fault events are never kept for the last calibration.
		if (dSetObj.equals(LAST_CALIBRATION))
		{
			//no fault data available
			return false;
		}
		else if (dSetObj.equals(LAST_MONITORING)||dSetObj instanceof OnlineDataSet)
		{

			//retrieve monitoring data cache to populate signals
			OnlineDataSet onlineDSet;
			if (dSetObj instanceof OnlineDataSet)
			{
				onlineDSet=(OnlineDataSet)dSetObj;
			}
			else
			{
				onlineDSet=model.getOnlineDataSetManager().getMonitoringDataSet();
			}
			if (onlineDSet==null)
			{
				return false;
			}
			FaultEventStorage pds=p.newFaultEventStorage(onlineDSet);

			//get fault detectors and retrive cached results
			ArrayList<FaultDetector> faultDets=p.getFaultDetManager().getEnabledFaultDets();
			// Only the first enabled detector of the phase is checked. With none enabled, this
			// falls through to false.
			if (faultDets.size()>0)
			{
				try
				{
					if ((pds==null)||pds.getNumEvents(faultDets.get(0).getName())==0)
					{
						return false;
					}
					else
					{
						return true;
					}
				}
				catch (Exception ex)
				{
					if (log.isLoggable(Level.FINE))
					{
						log.log(Level.FINE,
								"Unable to query num events from correlation model fault event store for correlation model {0} and phase {1}",
								new Object[] {corrModelObj, p});
						log.fine(UserToolkit.getDetailedErrorMessage(ex, UserToolkit.ERROR_DETAILS.STACK_TRACE));
					}
					return false;
				}
			}
		}
		else if (dSetObj instanceof OfflineDataSet)
		{
			return true;
		}

		return false;
	}

	/**
	 * Tests whether a project has datasets with the same names and types as the tag specs in the plotinfo template
	 * @param proj project being tested
	 * @param template plotinfo template holding trace spec
	 * @return true if can plot specs in plotinfo file
	 */
	public static boolean canPlotTemplate(final Project proj, final PlotInfo template)
	{

		//get project datasets names
		final ArrayList<Object> dSets=getTraceDataSets(proj);
		// Data sets are compared by their string form; keyword entries are used as they are.
		final ArrayList<String> dsetNames=new ArrayList<String>();
		for (final Object obj : dSets)
		{
			if (obj instanceof String)
			{
				dsetNames.add((String)obj);
			}
			else
			{
				dsetNames.add(obj.toString());
			}
		}

		//test template trace set names against project
		for (final TraceSpec spec : template.getTraceSpecs())
		{
			// Every trace's data set must exist in the project by name, or the template is
			// rejected.
			if (!dsetNames.contains(spec.getDataSet().toString()))
				return false;
		}

		return true;
	}

	/**
	 * Utility class to hold X-Y trace data  including a mask for missing values.
	 */
	static class MarkedXYTraceData extends XYTraceData
	{
		/**
		 * Bit set marking the missing x values
		 */
		public BitSet xMissing=new BitSet();
		/**
		 * Bit set marking the missing y values.
		 */
		public BitSet yMissing=new BitSet();

		/**
		 * constructor
		 */
		public MarkedXYTraceData()
		{
		}

		/**
		 * Copies the missing mask of XX and the x-x values
		 * from the current object to the input trace parameter data
		 */
		public void copyXXData(final MarkedXYTraceData toTrace)
		{
			super.copyXXData(toTrace);
			// The mask is shared by reference, not copied; later changes through either object
			// affect both.
			toTrace.xMissing=xMissing;
		}

		/**
		 * Copies the missing mask of YY and the y-y values
		 * from the current object to the input trace parameter data
		 */
		public void copyYYData(final MarkedXYTraceData toTrace)
		{
			super.copyYYData(toTrace);
			// Same as for x: the y mask is shared, not copied.
			toTrace.yMissing=yMissing;
		}

		/**
		 * Copies the x missing mask and the x values of the current object
		 * to the y mask and y values of the input trace parameter data
		 */
		public void copyXYData(final MarkedXYTraceData toTrace)
		{
			super.copyXYData(toTrace);
			// The source's x mask becomes the target's y mask, matching the x values moved onto y.
			toTrace.yMissing=xMissing;
		}

		/**
		 * Copies the y missing mask and the y values of the current object
		 * to the x mask and x values of the input trace parameter data
		 */
		public void copyYXData(final MarkedXYTraceData toTrace)
		{
			super.copyYXData(toTrace);
			// The source's y mask, which marks missing times, becomes the target's x mask.
			toTrace.xMissing=yMissing;
		}

		/**
		 * Removes the missing x-y value pairs from the trace data
		 * 
		 * @param traceData trace data 
		 * @return trace data with missing values removed
		 */
		public static XYTraceData removedMissingPoints(final MarkedXYTraceData traceData)
		{
			final int numXData=traceData.xDataVals.length;
			final int numYData=traceData.yDataVals.length;
			// Only indices present in both arrays can form points.
			final int numPlotDataMax=Math.min(numXData, numYData);
			int numPlotData=0;

			//create the trace XX to start with
			final XYTraceData cleanTraceData=new XYTraceData();
			traceData.copyXXData(cleanTraceData);
			traceData.copyYYData(cleanTraceData);

			// Without any mask bits every paired index is kept. numPlotData is the shorter of the
			// two array lengths.
			if (traceData.xMissing.isEmpty()&&traceData.yMissing.isEmpty())
			{
				numPlotData=numPlotDataMax;
			}
			else
			{
				for (int j=0; j<numPlotDataMax; ++j)
				{
					if (!traceData.xMissing.get(j)&&!traceData.yMissing.get(j))
					{
						++numPlotData;
					}
				}
			}

			//set the cleaned data
			if (numXData!=numPlotData)
			{
				// Arrays are rebuilt only when their length changes. Otherwise cleanTraceData
				// keeps the arrays copied in above.
				final double xDataArrayTmp[]=new double[numPlotData];
				final int xDivArrayTmp[]=new int[numPlotData];
				int k=0;
				for (int j=0; j<numPlotDataMax; ++j)
				{
					if (!traceData.xMissing.get(j)&&!traceData.yMissing.get(j))
					{
						xDataArrayTmp[k]=traceData.xDataVals[j];
						xDivArrayTmp[k]=traceData.xDivVals[j];
						++k;
					}
				}
				cleanTraceData.xDataVals=xDataArrayTmp;
				cleanTraceData.xDivVals=xDivArrayTmp;
			}
			// Y arrays are rebuilt with the same kept indices so x and y stay aligned.
			if (numYData!=numPlotData)
			{
				final double yDataArrayTmp[]=new double[numPlotData];
				final int yDivArrayTmp[]=new int[numPlotData];
				int k=0;
				for (int j=0; j<numPlotDataMax; ++j)
				{
					if (!traceData.xMissing.get(j)&&!traceData.yMissing.get(j))
					{
						yDataArrayTmp[k]=traceData.yDataVals[j];
						yDivArrayTmp[k]=traceData.yDivVals[j];
						++k;
					}
				}
				cleanTraceData.yDataVals=yDataArrayTmp;
				cleanTraceData.yDivVals=yDivArrayTmp;
			}

			return cleanTraceData;
		}

		/**
		 * Synchronizes data values based on their time stamps to get values at same times for x and y traces.
		 * data points with time stamps that do not match, are removed
		 * 
		 * @param traceDataTmp temporary trace data for x parameter
		 * @param traceDataTmp2 temporary trace data for y parameter
		 * @return trace data holding synchronized values
		 */
		public static XYTraceData syncParamData(final MarkedXYTraceData traceDataTmp, final MarkedXYTraceData traceDataTmp2)
		{
			//step 1: seed the trace data object with the XX data
			final XYTraceData traceData=new XYTraceData();
			// Starts from the x trace and the second trace's values as y. These are returned
			// unchanged when pairing isn't possible.
			traceDataTmp.copyXXData(traceData);

			//copy the x data of the second trace as the y data
			traceDataTmp2.copyXYData(traceData);

			//Need to remove points with missing pairing based on time
			final double timeTrack1[]=traceDataTmp.yDataVals;
			final double timeTrack2[]=traceDataTmp2.yDataVals;

			// Both time tracks must be ascending for the merge below. Only the first and last
			// stamps are compared, so an empty track or one that ends earlier than it starts
			// leaves the x-x and y data unsynchronised.
			if ((timeTrack1.length>0)&&(timeTrack2.length>0)&&(timeTrack1[0]<=timeTrack1[timeTrack1.length-1])
					&&(timeTrack2[0]<=timeTrack2[timeTrack2.length-1]))
			{
				// Matching starts at the earlier of the two first stamps.
				double startTime=Math.min(timeTrack1[0], timeTrack2[0]);
				double syncTime=startTime; //start time-aligned data from beginning of time
				int indx1=0;
				int indx2=0;
				int numSyncPts=0;
				// First pass only counts matched pairs so the result arrays can be sized exactly.
				// The second pass repeats the same walk and fills them. Any change to the matching
				// rules must be made in both loops.
				while (true)
				{
					//advance both traces to the sync time
					while ((indx1<timeTrack1.length)&&(timeTrack1[indx1]<syncTime))
					{
						++indx1;
					}
					while ((indx2<timeTrack2.length)&&(timeTrack2[indx2]<syncTime))
					{
						++indx2;
					}
					//end if we hit the end of either time tracker
					if ((indx1>=timeTrack1.length)||(indx2>=timeTrack2.length))
					{
						break;
					}

					//increment number of synchr pts if advanced until time is same for both
					if (timeTrack1[indx1]!=syncTime)
					{
						// Whichever track is ahead sets the next candidate time and the other
						// catches up. For example, times [1,2,4] and [2,3,4] pair only at 2 and 4.
						syncTime=timeTrack1[indx1];
						continue;
					}
					if (timeTrack2[indx2]!=syncTime)
					{
						syncTime=timeTrack2[indx2];
						continue;
					}
					//count only pairs where neither value is missing
					if (!(traceDataTmp.xMissing.get(indx1)||traceDataTmp2.xMissing.get(indx2)))
					{
						++numSyncPts;
					}
					// Both indices move past a matched stamp even when the pair is dropped for a
					// missing value. Repeated stamps are therefore paired in order, one to one.
					++indx1;
					++indx2;
				}

				//if memory is insufficient to do this, just return the unsynched trace data as is
				if (!UserToolkit.canAllocateMemForDoubleArray(2*numSyncPts)
						||!UserToolkit.canAllocationMem(2L*numSyncPts*Integer.SIZE/Byte.SIZE))
				{
					// If either sync array can't be allocated, the unpaired copies made above are
					// returned. The caller then gets x and y with independent lengths.
					return traceData;
				}

				//now create properly synched arrays
				final double syncX[]=new double[numSyncPts];
				final double syncY[]=new double[numSyncPts];
				final int divSyncX[]=new int[numSyncPts];
				final int divSyncY[]=new int[numSyncPts];
				// The walk restarts from the same start time and indices so it visits exactly the
				// pairs counted in the first pass. numSyncPts never passes the array length.
				syncTime=startTime; //start time-aligned data from beginning of time
				indx1=0;
				indx2=0;
				numSyncPts=0;
				while (true)
				{
					//advance both traces to the sync time
					while ((indx1<timeTrack1.length)&&(timeTrack1[indx1]<syncTime))
					{
						++indx1;
					}
					while ((indx2<timeTrack2.length)&&(timeTrack2[indx2]<syncTime))
					{
						++indx2;
					}
					//end if we hit the end of either time tracker
					if ((indx1>=timeTrack1.length)||(indx2>=timeTrack2.length))
					{
						break;
					}

					//advance until time is same for both
					if (timeTrack1[indx1]!=syncTime)
					{
						syncTime=timeTrack1[indx1];
						continue;
					}
					if (timeTrack2[indx2]!=syncTime)
					{
						syncTime=timeTrack2[indx2];
						continue;
					}
					//only keep matched pairs of x y values
					if (!(traceDataTmp.xMissing.get(indx1)||traceDataTmp2.xMissing.get(indx2)))
					{
						syncX[numSyncPts]=traceDataTmp.xDataVals[indx1];
						syncY[numSyncPts]=traceDataTmp2.xDataVals[indx2];
						divSyncX[numSyncPts]=traceDataTmp.xDivVals[indx1];
						divSyncY[numSyncPts]=traceDataTmp2.xDivVals[indx2];
						++numSyncPts;
					}
					++indx1;
					++indx2;
				}

				traceData.xDataVals=syncX;
				traceData.xDivVals=divSyncX;
				traceData.yDataVals=syncY;
				traceData.yDivVals=divSyncY;
			}

			return traceData;
		}

	}
}
