/*
 * Runs as a user thread that computes pairwise correlations between the observed signals of every
 * correlation model and writes them as HTML tables to a report file. The constructor creates the
 * report directory and opens the file with a heading. urun then passes each data set object to
 * writeDataSetCorrReport, which streams observations and adds up per-phase and all-phase sums of
 * x, x² and x·y, then hands those sums to appendCorrsToHTML to turn into correlation tables. When
 * every data set is done, urun deregisters the thread, closes the report and reports success or
 * error through the callback. With filtering on, observations must also pass the project's
 * invalid-value check and each phase's static data filters.
 */
package com.solralia.model;

import com.solralia.core.ObservedSignal;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.datastore.CalibrationObsDataSet;
import com.solralia.datastore.CalibrationStoreObsReader;
import com.solralia.gui.StatusPanel;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.Project;
import com.solralia.utils.FilterPoint;
import com.solralia.utils.UserThread;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** A class for calculating a correlation matrix given a number sums. */
public class CorrelationExec  extends UserThread {

	/** name html file suffix */
	private static final String REPORT_FILE_SUFFIX = "Correlation.html";
	/**
	 * Cells with |r| at most 0.3 get this value; null makes getCellColor return no color, so the
	 * cell is written without a background style.
	 */
	private static final Color LOW_CORR_COLOR = null;
	private static final Color MED_CORR_COLOR = Color.YELLOW;
	/**
	 * Base color for |r| above 0.7; getCellColor darkens it and sets its saturation to 0.5.
	 */
	private static final Color HIGH_CORR_COLOR = Color.BLUE;
	

	/** html writer */
	private PrintWriter htmlWriter = null;
	/**
	 * Full path of the report file; it stays empty if the constructor fails before the path is
	 * built.
	 */
	private String htmlFileName = "";
	
	/**
	 * When true, observations must pass the project invalid-value check and the static data
	 * filters of their phase.
	 */
	private boolean applyFilter = false;

	/** the status panel */
	private StatusPanel statusPanel;
	
	/** the active project */
	Project project;
	
	/**
	 * Each entry is either the string "Last Calibration" or an OfflineDataSet;
	 * writeDataSetCorrReport casts any other entry to OfflineDataSet.
	 */
	private ArrayList<Object> dSetObjects;
	/**
	 * Receives doneRunningThread when the run ends, or already in the constructor if the report
	 * file cannot be opened; the flag is true on error.
	 */
	ThreadCallBack cb;
	
	
	/**
	 * Constructor
	 * @param modelIn the project.
	 */
	public CorrelationExec(Project modelIn, ArrayList<Object>dSetObjIn, StatusPanel statusPanelIn,
			boolean filter, ThreadCallBack cbIn) {
		this.project = modelIn;
		this.statusPanel = statusPanelIn;
		this.dSetObjects = dSetObjIn;
		this.applyFilter = filter;
		this.cb = cbIn;

		// The path is report dir / project name / CORR_ANALYSIS_DIR / Correlation.html, with a
		// separator added only when the report dir lacks a trailing one; e.g. "/reports" and
		// project "P1" give "/reports/P1/<CORR_ANALYSIS_DIR>/Correlation.html".
		try {		
			StringBuilder path = new StringBuilder();

			String reportPath = project.getProjectSettings().getReportDirPath();
			path.append(reportPath);
			if(!reportPath.endsWith(File.separator)) path.append(File.separator);
			path .append(this.project.getName()).append(File.separator).append(HTMLReporter.CORR_ANALYSIS_DIR)
					.append(File.separator);


			File f = new File(path.toString());
			// mkdirs also creates any missing parent directories.
			if(!f.exists()) f.mkdirs();
			
			htmlFileName = path+REPORT_FILE_SUFFIX;
			// FileOutputStream truncates a report left by an earlier run at the same path.
			htmlWriter = new PrintWriter(new FileOutputStream(htmlFileName));

			if(htmlWriter == null) return;

			htmlWriter.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
			htmlWriter.write(HTMLHelper.getH1(" Correlation Report for "+this.project.getName()+
					" on " + HTMLReporter.SYS_TIME_FORMAT.format(new Date())));
			
		} catch(Exception ioe) {
			// On failure the writer stays null, so appendlnToHTML drops any later text.
			this.statusPanel.appendln("Unable to Create Correlation Report File");
			this.statusPanel.appendln(UserToolkit.getDetailedErrorMessage(ioe));
			
			 this.cb.doneRunningThread(true);
		}
	}
	
	/**
	 * The flag is read all through a run, so set it before the thread starts.
	 */
	public void setFilter(boolean filter){
		applyFilter = filter;
	}
	
	public String getReportFileName(){
		return htmlFileName;
	}
	
	@Override
	public void urun(){
		// Set when any data set fails; later data sets are still processed.
		boolean error = false;
		
		if (applyFilter){
			appendlnToHTML(HTMLHelper.getH2("Static Calibration Data Filters and Invalid value specified in "
					+ "the project settings used to filter the data."));
		}
		
		try {
			for(Object dSetObj:this.dSetObjects) {
	
				this.statusPanel.appendln("Correlation Analysis for Data Set "+dSetObj+"...");
				
				try {
					// Throwable is caught per data set, so one failure is logged to the status
					// panel and the report and the loop moves on to the next set.
					this.writeDataSetCorrReport(dSetObj);
				}catch(Throwable e) {
					this.statusPanel.appendln("An error occured in the correlation analysis.");
					this.statusPanel.appendln(UserToolkit.getDetailedErrorMessage(e));
					
					this.appendlnToHTML("<BR>Error");
					this.appendlnToHTML(UserToolkit.getDetailedErrorMessage(e));
					
					error = true;
				}
			}
		}finally {
			// Runs on normal and abnormal exit alike; the report is closed before the callback
			// fires, so its content is written out by the time the callback runs.
			RunPHM.runphm.getThreadReg().stopping(this);
			this.closeReport();
			cb.doneRunningThread(error);
		}
	}
	
	/**
	 * close the report
	 */
	public void closeReport(){
		// Calling this again has no further effect, because closing an already closed PrintWriter
		// does nothing.
		if(htmlWriter != null){
			htmlWriter.close();
		}
	}
	
	/**
	 * appends the correlation in a HTML format to the report
	 * @param n number of observations
	 * @param sxs sums of the signal values
	 * @param sx2s sums of the squared signal values
	 * @param sxys sums of the signal value products
	 * @param obsSigs observed signals
	 */
	public void appendCorrsToHTML(int n, double [] sxs, double [] sx2s, double [][] sxys, ArrayList<ObservedSignal> obsSigs){

		// n is the number of observations behind the sums; zero gives a "No data collected" line
		// instead of a table.
		if(n < 1) {
			appendlnToHTML("No data collected");
			return;
		}

		// Only the upper triangle (j<k) is filled; other entries stay 0 and are never rendered.
		double [][] rxys = new double [obsSigs.size()] [obsSigs.size()];

		for(int j=0; j<obsSigs.size(); ++j){
			double xavg =sxs[j]/n;
			for(int k=0; k<obsSigs.size(); ++k){
				if(j<k) {
					double yavg = sxs[k]/n;
					// Each factor equals Σ(x−x̄)², the centered sum of squares; the product is
					// zero when a signal is constant, and that pair becomes NaN, shown as "UNDEF".
					double tmpVal = ((sx2s[j]-2*xavg*sxs[j]+n*xavg*xavg)*(sx2s[k]-2*yavg*sxs[k]+n*yavg*yavg));
					if(tmpVal<=0)
						rxys[j][k] = Double.NaN;
					else{
						tmpVal = Math.sqrt(tmpVal);
						// The numerator equals Σ(x−x̄)(y−ȳ). Example: x=1,2,3 and y=2,4,6 give
						// n=3, x̄=2, ȳ=4, Sxx=14−24+12=2, Syy=56−96+48=8, numerator 28−24−24+24=4,
						// r=4/√16=1.
						rxys[j][k] = (sxys[j][k]-yavg*sxs[j]-xavg*sxs[k]+n*xavg*yavg)/tmpVal;
						// Rounding can push r slightly past ±1, so it is clamped to [-1,1].
						if(rxys[j][k]<-1)
							rxys[j][k]=-1;
						else if(rxys[j][k]>1)
							rxys[j][k]=1.0;
					}
				}
			}
		}

		this.htmlWriter.write("<Table class=NormalTable>");
		StringBuilder sb = new StringBuilder();

		float[] hsb = new float[3];

		// The table is drawn as a staircase: row j has an offset cell, then the header for signal
		// j on the diagonal, then one cell for each later signal k>j, so each pair appears once;
		// k<j adds nothing.
		for(int j=0; j<obsSigs.size(); ++j){
			sb.append("<tr>");
			if(j>0)
				sb.append(HTMLHelper.getCell("",1,j));	// add cell to start column offset
			for(int k=0; k<obsSigs.size(); ++k){

				if(j<k){
					if (Double.isNaN(rxys[j][k]))
						sb.append(HTMLHelper.getCell("UNDEF"));
					else{									
						double corr = rxys[j][k];
						
						// The color comes from |r|, so r=−0.8 and r=0.8 get the same color; the
						// hsb buffer is reused across cells.
						Color c = this.getCellColor(Math.abs(corr), hsb);
						// The tooltip names the two signals of the pair.
						if(c != null) sb.append(String.format(
								"<td style='background-color:rgb(%d,%d,%d);'><span title='%s, %s'>%s</span></td>",
								c.getRed(), c.getGreen(), c.getBlue(), 
								obsSigs.get(j).getTag().getName(), obsSigs.get(k).getTag().getName(),
								this.format(corr)));
						else{
							sb.append(String.format(
								"<td><span title='%s, %s'>%s</span></td>",
								obsSigs.get(j).getTag().getName(), obsSigs.get(k).getTag().getName(),
								this.format(corr)));
						}
					}
				}else if(j==k){
					sb.append(HTMLHelper.getHeaderCell(obsSigs.get(j).getTag().getName()));	// add header cell for tag j
				}
			}
			sb.append("</tr>");
		}
		
		this.htmlWriter.write(sb.toString());
		this.htmlWriter.write("</Table>");

	}
	
	/**
	 * appends the string to html report
	 * @param str string to append to html report
	 */
	public void appendlnToHTML(String str){
		if(this.htmlWriter == null) return;
		this.htmlWriter.write(str);
	}
	
	
	/**
	 * get the color for a cell based on the input correlation
	 * @param corr correlation value
	 * @return Color object
	 */
	private Color getCellColor(double corr, float[] hsb){
		// For |r| in (0.3,0.7] brightness falls linearly from yellow's value toward 0.5, e.g.
		// r=0.5 gives 1−0.5/0.4·0.2=0.75. Above 0.7 blue falls from its brightness to 0.5 at
		// r=1.0, with saturation 0.5.
		Color c = HIGH_CORR_COLOR;
		
		if(corr <= 0.3){
			c = LOW_CORR_COLOR;
		}else if(corr <= 0.7){
			c =  MED_CORR_COLOR;
			hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsb);
			float b =  hsb[2] - (hsb[2]-0.5f)/0.4f*(float)(corr-.3);
			hsb[2] = b;
			c = Color.getHSBColor(hsb[0],hsb[1],hsb[2]);

		}else{
			hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsb);
			float b = hsb[2] - (hsb[2]-0.5f)/0.3f*(float)(corr-.7);
			hsb[2] = b;
			hsb[1] = 0.5f;
			c = Color.getHSBColor(hsb[0],hsb[1],hsb[2]);
		}
				
		return c;
	}
	
		
	/**
	 * NaN prints as "UNDEF"; other values use HTMLReporter.NUM_FORMATTER.
	 */
	private String format(double val){
		if(Double.isNaN(val)) return "UNDEF";
		else return HTMLReporter.NUM_FORMATTER.format(val);
	}
	
	/**
	 * computes the correlations for a data set and writes them to the report
	 * @param dSetObj the data set to analyse
	 * @return true if the analysis was aborted
	 * @throws Exception if the data cannot be read or contains gaps
	 */
	private boolean writeDataSetCorrReport(Object dSetObj)  throws Exception {
		
		boolean aborted = false;
		
		ArrayList<OfflineDataSet> cacheDSets = new ArrayList<OfflineDataSet>();
		// The "Last Calibration" entry expands to the last calibration data set of each enabled
		// phase of every correlation model; phases that return null add nothing.
		if(dSetObj=="Last Calibration"){
			// get last calibration for the correlation models
			for(CorrelationModel cm:this.project.getCorrModelManager().getElements()){
				for(Phase p:cm.getPhaseManager().getEnabledPhases()){
					OfflineDataSet ods = p.newCalibrationStoreObsDataSet(CalibrationStoreObsReader.ObsType.LAST);
					if(ods != null)cacheDSets.add(ods);
				}
			}
		}else{
			cacheDSets.add((OfflineDataSet)dSetObj);
		}
		
		OfflineDataSetManager dSetMngr = this.project.getOfflineDataSetManager();
		CorrelationModelManager corrModelMngr = this.project.getCorrModelManager();
		ArrayList<CorrelationModel> corrModels = corrModelMngr.getElements();

		int cumn = 0;
		// Sums are indexed [model][enabled phase][signal], with an extra [signal] for products.
		// The cum arrays hold the same sums over all phases of a model and feed the "All Active
		// Phases" table.
		int[][]ns = new int[corrModels.size()][];
		double[][][]sxs = new double[corrModels.size()][][];	// sum of xi
		double[][][]sx2s = new double[corrModels.size()][][];	// sum of xi*xi
		double[][][][]sxys = new double[corrModels.size()][][][];	// sum of xi*yi
		double [][]cumsxs = new double [corrModels.size()][];
		double [][]cumsx2s = new double [corrModels.size()][];
		double [][][]cumsxys = new double [corrModels.size()][][];
		
		for(int c=0; c<corrModels.size(); ++c){
			CorrelationModel corrModel = corrModels.get(c);
			ArrayList<ObservedSignal> obsSigs = corrModel.getObsSignalManager().getElements();
			ArrayList<Phase> phases = corrModel.getPhaseManager().getEnabledPhases();
			sxs[c] = new double[phases.size()][obsSigs.size()];	// sum of xi
			sx2s[c] = new double[phases.size()][obsSigs.size()];	// sum of xi*xi
			sxys[c] = new double[phases.size()][obsSigs.size()][obsSigs.size()];	// sum of xi*yi

			
			cumsxs[c] = new double[obsSigs.size()];	// sum of xi
			cumsx2s[c] = new double[obsSigs.size()];	// sum of xi*xi
			cumsxys[c] = new double[obsSigs.size()][obsSigs.size()];	// sum of xi*yi

			ns[c] = new int[phases.size()];
			
			for(int s=0; s<obsSigs.size(); ++s){
				cumsxs[c][s] = 0.0;
				cumsx2s[c][s] = 0.0;
				
				for(int s2=0; s2<obsSigs.size(); ++s2){
					cumsxys[c][s][s2] = 0.0;
				}
				
				for(int p=0; p<phases.size(); ++p){
					sxs[c][p][s] = 0.0;
					sx2s[c][p][s] = 0.0;
					
					for(int s2=0; s2<obsSigs.size(); ++s2){
						sxys[c][p][s][s2] = 0.0;
					}
				}
			}
		}

		boolean dSetMngrClosingRequired = false;
		try {
			
			// Data store suspension is lifted again in the finally block, whatever the outcome.
			this.project.getDataStore().setSuspending(true);
			
			dSetMngr.setSelectedDataSets(cacheDSets);

			this.statusPanel.appendln("Opening Data Set(s)...");
			dSetMngr.open();
			// Set only after open succeeds, so the finally block closes only a manager that was
			// actually opened.
			dSetMngrClosingRequired = true;
			
			// Aligns each model's input order with the tag order of the opened data sets before
			// getCorrModelObs maps any observation.
			corrModelMngr.setInputSignalOrder(dSetMngr.getObsTagOrder());
			
			
			DataPoint corrObs = null;
			Phase phase = null;
			int phaseIndx = -1;
			
			this.statusPanel.appendln("Computing Correlation ...");
			
			HashMap<CorrelationModel, Phase> currPhases = new HashMap<CorrelationModel, Phase>();
			
			for(CorrelationModel cm:corrModelMngr.getElements()){
			
				// Phase managers, and with filtering each phase's static filters, are started
				// here; the filters are stopped in the finally block.
				cm.getPhaseManager().monitoringStarted(false, false, false);
				
				if (applyFilter){
					for (Phase p : cm.getPhaseManager().getElements()){
						p.getStaticDataFilterManager().monitoringStarted();
					}
				}
			}
			
			// Pulls observations until isEndOfData. A null observation before that, e.g. at the
			// end of one data set, just loops again. isStopping is checked on each pass and
			// returns aborted=true, and the finally block still runs.
			while(true) {
				if(this.isStopping()) {
					aborted = true;
					return aborted;
				}
				
				DataPoint obs = dSetMngr.getNextObs();
				
				if(obs != null) { 
					boolean skipCorrModel = false;

					for(int c=0; c<corrModels.size(); ++c) {
												
						skipCorrModel = false;
						CorrelationModel corrModel  = corrModels.get(c);
						
						// skip the model if the current calibration data set belongs to another model
						if(corrModel.getCurrDataSet() instanceof CalibrationObsDataSet) {
							CalibrationObsDataSet trainObsDataSet =  
							(CalibrationObsDataSet)corrModel.getCurrDataSet();
							
							CorrelationModel allowedCorrModel = UserToolkit.getParent(CorrelationModel.class, 
									trainObsDataSet.getPhase());
							if(allowedCorrModel != corrModel) continue;
						}
						
						// mapping for the correlation model (from obs to corr model input) 
						corrObs = corrModelMngr.getCorrModelObs(obs, corrModel);
						// check if the input observation to the model is usable
						for(Object obj:corrObs.getVals()) {
							// A null value skips only this model for this observation; other
							// models still use it.
							if(obj == null) {
								skipCorrModel = true;
								break;
							}
						}
						if(skipCorrModel) continue;
						if (applyFilter && !project.getProjectSettings().isValueValid(corrObs.getVals())) continue;
						// determine the phase
						phase = corrModel.getPhaseManager().determinePhase(corrObs);
						
						// Returns -1 when the phase is not enabled; such observations are skipped
						// below before the index is used.
						phaseIndx = corrModel.getPhaseManager().getEnabledPhases().indexOf(phase);
						
						if(applyFilter){
							// The first observation only records the model's phase. Later, a
							// change of phase restarts the new phase's static filter.
							if (currPhases.get(corrModel) == null) currPhases.put(corrModel, phase);
							//restart filter when switching to a different phase
							if (phase != null && phase != currPhases.get(corrModel)){
								phase.getStaticDataFilterManager().restart();
								currPhases.put(corrModel, phase);
							}
						}
						// skip if phase is disabled
						if(phase == null || !phase.isEnabled()) continue;
						
						if (applyFilter){
							// skip if observation doesn't pass filter
							FilterPoint fObs = phase.getStaticDataFilterManager().filter(corrObs);
							// A null or filtered FilterPoint drops the observation for this model
							// only.
							if(fObs == null || fObs.isFiltered()) continue;
						}
						
						Object[] obsSlice = corrObs.getVals();
						// Adds to both per-phase and cumulative sums over the full
						// signal-by-signal product matrix. A non-numeric value throws, which
						// leaves the method before any report is written for this data set.
						for(int s=0; s<obsSlice.length; ++s) {
							// check that the observation is usable
							if(obsSlice[s] == null || 
							!(obsSlice[s] instanceof Number)) {
								throw new Exception(corrModel+": Data gap not allowed in correlation analysis");
							}
							
							
							double xj = ((Number)obsSlice[s]).doubleValue();
							double x2j = xj*xj;
							sxs[c][phaseIndx][s]+=xj;
							sx2s[c][phaseIndx][s]+=x2j;
							
							cumsxs[c][s]+=xj;
							cumsx2s[c][s]+=x2j;
							
							for(int s2=0; s2<obsSlice.length; ++s2){
								// check that the observation is usable
								if(obsSlice[s2] == null || !(obsSlice[s2] instanceof Number)) {
									throw new Exception(corrModel+": Data gap not allowed in correlation analysis");
								}
								double xjxk = xj*((Number)obsSlice[s2]).doubleValue();
								sxys[c][phaseIndx][s][s2]+=xjxk;
								cumsxys[c][s][s2]+=xjxk;
							}
						}
						// Counted once per accepted observation per model, in step with the sums,
						// so n always matches them.
						ns[c][phaseIndx]++;
					}
					++cumn;
				}else if(dSetMngr.isEndOfData()) {
					break;
				} else if(dSetMngr.isEndOfDataSet()) {
					
				}
			}
		}finally{
			if(dSetMngrClosingRequired) {
				try{
					// Errors while closing are swallowed so the filters are still stopped and the
					// data store resumed.
					dSetMngr.close();
					dSetMngrClosingRequired = false;
				}catch(Throwable t) {
					
				}
			}
			if (applyFilter){
				// stop filter
				for(CorrelationModel cm:corrModelMngr.getElements()){
					for (Phase p : cm.getPhaseManager().getElements()){
						try{
							p.getStaticDataFilterManager().monitoringStopped();
						}catch(Exception e){
						}
					}
				}
			}
			
			this.project.getDataStore().setSuspending(false);
		}
		
		// Writes one table per enabled phase, plus a combined table when a model has more than one
		// enabled phase.
		if(!aborted){
			this.statusPanel.appendln("Generating report...");

			try{
				for(int c=0; c<corrModels.size(); ++c){		
					
					CorrelationModel corrModel = corrModels.get(c);
					ArrayList<Phase> phases = corrModel.getPhaseManager().getEnabledPhases();
					ArrayList<ObservedSignal> obsSigs = corrModel.getObsSignalManager().getElements();
					
					for(int p=0; p<phases.size(); ++p){		
				
						appendlnToHTML(String.format("<p/><h2>Data Set: %s</h2><h2>Correlation Model: %s</h2><h2>Phase: %s</h2>",
								dSetObj.toString(),corrModel.getName(),phases.get(p).getName()));
						appendCorrsToHTML(ns[c][p], sxs[c][p], sx2s[c][p], sxys[c][p],obsSigs);
					}
					
					if(phases.size()>1){
						appendlnToHTML(String.format("<p/><h2>Data Set: %s</h2><h2>Correlation Model: %s</h2><h2>All Active Phases</h2>",
								dSetObj.toString(),corrModel.getName()));
						cumn = 0;
						// The combined count is the sum of the per-phase counts, matching the
						// cumulative sums that were updated together with them.
						for(int n:ns[c]) cumn += n;
						appendCorrsToHTML(cumn, cumsxs[c], cumsx2s[c], cumsxys[c],obsSigs);
					}
				}
			}finally{
				// Logged even if writing the report throws.
				this.statusPanel.appendln("Generated report...");
			}			
		}
		
		return aborted;
	}
}
