/*
 * Runs an uncertainty analysis on a background thread over every enabled phase of every
 * correlation model in a project, then writes the results to an HTML report. urun first checks
 * that the correlation models are calibrated. It then opens the chosen offline data set and
 * streams its points into the correlation model manager as UA test data. Next it loads each
 * phase's reduced or last calibration data and splits it per predictive model through the
 * input-to-observed signal maps. Each suitable predictive model is copied through an XML file and
 * given to an UncertaintyEstimator, whose results become report tables, and the finally block
 * stops UA, closes data sets, deregisters the thread and notifies the callback whether or not the
 * run succeeded.
 */
package com.solralia.model;

import com.solralia.core.Calibration;
import com.solralia.core.EncodingFormatter;
import com.solralia.core.ObservedSignal;
import com.solralia.core.PredictiveModel;
import com.solralia.core.Signal;
import com.solralia.core.UserDecimalFormat;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.datastore.CalibrationDataStorage;
import com.solralia.gui.StatusPanel;
import com.solralia.gui.utils.HTMLHelper;
import com.solralia.gui.utils.ProcessStatus;
import com.solralia.gui.utils.ProgressProcessStatus;
import com.solralia.project.daccess.OfflineDataSet;
import com.solralia.project.model.ApplicOptions;
import com.solralia.project.model.CorrelationModel;
import com.solralia.project.model.CorrelationModelManager;
import com.solralia.project.model.OfflineDataSetManager;
import com.solralia.project.model.Phase;
import com.solralia.project.model.PredictiveModelManager;
import com.solralia.project.model.Project;
import com.solralia.utils.UserThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements the UA functionality
 */
public class UncertaintyAnalysisExecThread extends UserThread {

	private static final Logger log = Logger.getLogger(UncertaintyAnalysisExecThread.class.getName());
	
	/**
	 * Appended to the model's uncertainty-analysis directory to form the report path, so every run
	 * for the same model writes to the same file name.
	 */
	private String REPORT_FILE_SUFFIX = "UncertaintyAnalysis.html";

	private Project model;
	private OfflineDataSet testData;
	private UAProcessStatus statusReporter;
	/**
	 * May be null; when set, it is called once at the end of urun with true when the analysis did
	 * not complete.
	 */
	private ThreadCallBack callBack;
	/**
	 * Set only after the report step has run; it picks the Completed or Terminated message and the
	 * flag passed to the callback.
	 */
	private boolean trainingSuccessful = false;
	
	
	/**
	 * Records that the data set manager was opened, so the finally block closes it only when
	 * needed; reset once closing succeeds.
	 */
	private boolean dSetMngrClosingRequired = false;	
	/**
	 * Records that startUA was called, so stopUA runs in the finally block only in that case.
	 */
	private boolean uaStoppingRequired = false;
	/**
	 * Stays null if creating it throws; UAProcessStatus uses it only for messages that carry a
	 * timestamp.
	 */
	private EncodingFormatter tFormatter = null;
	/**
	 * Passed unchanged to the estimator for each predictive model.
	 */
	private int iterations=0;
	/**
	 * Cleared at the start of urun and set by saveUAReport, which leaves null here if the report
	 * could not be written.
	 */
	private String htmlFileName="";

	/**
	 * Only stores its arguments and prepares the status wrapper and time formatter; no work starts
	 * until urun is called. The status panel may be null.
	 */
	public UncertaintyAnalysisExecThread(Project model, OfflineDataSet dSet, int numIterations, StatusPanel status, ThreadCallBack cb) {
		this.model = model;
		this.testData = dSet;
		this.statusReporter = new UAProcessStatus(status);
		this.callBack = cb;
		this.iterations = numIterations;

		try {
			// Built from the project's GMT date format name; any failure is swallowed and leaves
			// tFormatter null.
			tFormatter = EncodingFormatter.newInstance(model.getProjectSettings().getGMTDateFormatName());
		} catch (Exception ex) {
			//ignored.
		}

	}
	
	/**
	 * Holds the report path after a successful run, the empty string before the report is saved,
	 * and null if saving failed.
	 */
	public String getReportFileName() {
		return this.htmlFileName;
	}

	@SuppressWarnings("boxing")
	@Override
	public void urun() {

		CorrelationModelManager corrModMgr = model.getCorrModelManager();
		htmlFileName = "";
		StringBuilder sb = new StringBuilder();
		try {

			// Each isStopping check returns early, but the finally block still runs, so cleanup
			// and the callback happen with trainingSuccessful false.
			statusReporter.appendln("\nStarting analysis...");

			if (isStopping()) {
				return;
			}

			//verify correlation models.
			model.verifyForCorrelationModels();
			
			//verify that correlation models have been calibrated.
			if(!model.getCorrModelManager().isCalibrated()) {
				// Returns before anything is opened, so the finally block only prints the
				// termination message, deregisters the thread and notifies the callback.
				statusReporter.appendln("Correlation Model is not calibrated.  Calibrate correlation models before running Uncertainty Analysis.\n");
				return;
			}

			statusReporter.appendln("Correlation Models verified.");

			if (isStopping()) {
				return;
			}

			statusReporter.appendln("Obtaining the test data...");

			//Obtain the test data.
			final ArrayList<OfflineDataSet> testDataVector = new ArrayList<OfflineDataSet>();

			// Only the single data set given to the constructor is selected for reading.
			testDataVector.add(testData);

			final com.solralia.project.model.OfflineDataSetManager dSetMngr = model.getOfflineDataSetManager();
			dSetMngr.setSelectedDataSets(testDataVector);

			dSetMngr.open();
			// Set immediately after open so a failure in any later step still closes the data sets
			// in the finally block.
			dSetMngrClosingRequired = true;

			// Gives the correlation models the column order of the observed tags, so they can map
			// each DataPoint's values before test data is stored.
			corrModMgr.setInputSignalOrder(dSetMngr.getObsTagOrder());
			
			model.getCorrModelManager().startUA();
			// Set right after startUA so the finally block ends the UA session even if storing or
			// analysis throws.
			uaStoppingRequired = true;
			
			// The store session is ended in the inner finally, so a read failure does not leave it
			// open.
			corrModMgr.startStoreUATestData();
			try {
				//read and store the entire data set.
				DataPoint dataPoint=dSetMngr.getNextObs();
				while(dataPoint!=null){
					// Values the project settings treat as invalid are replaced with NaN in the
					// point's own array before storing.
					model.getProjectSettings().setInvalidValuesToNaN(dataPoint.getVals());
					model.getCorrModelManager().storeUATestData(dataPoint);
					
					dataPoint=dSetMngr.getNextObs();
				}
			}
			finally{
				model.getCorrModelManager().stopStoreUATestData();
			}
			
			if (isStopping()) {
				return;
			}

			statusReporter.appendln("Test data stored.");

			statusReporter.appendln("Obtaining last calibration data...");

			// Counts all correlation models; the phase loop below covers only enabled phases.
			int numCorrelationModels  = corrModMgr.getElements().size();

			//for each correlation model, if applicable, create a data storage queue
			//and populate it with reduced training data.
			for (int i=0; i< numCorrelationModels; i++) 
			{
				CorrelationModel currentCM = corrModMgr.getElements().get(i);
				int numPhases = currentCM.getPhaseManager().getEnabledPhases().size();
				// These names select, in observed-signal order, the columns read from calibration
				// storage, so the indices in reducedPhaseDataBlock follow that order.
				ArrayList<String> obsSigNames = new ArrayList<String> ();
				for (ObservedSignal obsSig: currentCM.getObsSignalManager().getElements())
				{
					obsSigNames.add(obsSig.getName());
				}

				//break up the data according to phase and store sequentially               		
				for (int ii=0; ii<numPhases; ii++) 
				{
					Phase currentPhase= currentCM.getPhaseManager().getEnabledPhases().get(ii);
					if (currentPhase.isEnabled()) {

						//set up a training data storage and start storing where appropriate.

						CalibrationDataStorage tds=model.getDataStore().newCalibrationDataStorage(
								new DefaultCorrelationModelTraversal(currentCM), new DefaultPhaseTraversal(currentPhase), model.getIdentifier());

						// Both stay at 0 and null when neither reduced nor last calibration data
						// exists; the check below then skips the phase.
						int numReducedDataPoints = 0;
						DataPoint[] reducedPhaseDataBlock = null;

						try {
									
							// Reduced calibration data is preferred; last calibration data is read
							// only when no reduced points exist.
							numReducedDataPoints = tds.getNumReducedDataPts();
							if (numReducedDataPoints > 0) {
								// Each start is paired with a stop in a finally block, and the
								// storage itself is closed in the outer finally, so readers are
								// released on failure too.
								tds.startReadingReducedData(obsSigNames);
								try {
									//read reduced training data.
									reducedPhaseDataBlock = tds.getReducedDataBlock(0, numReducedDataPoints - 1).getPtBlock();
								}
								finally{
									//close reduced training data
									tds.stopReadingReducedData();
								}
							} 
							else { //try and read last calibration data
								// Reuses the same counter, so later code treats last calibration
								// data exactly like reduced data.
								numReducedDataPoints=tds.getNumLastCalibrationDataPts();
								if(numReducedDataPoints>0){
									tds.startReadingLastCalibrationData(obsSigNames);
									try{
										reducedPhaseDataBlock = tds.getLastCalibrationDataBlock(0, numReducedDataPoints - 1).getPtBlock();
									}
									finally{
										//close last calibration data
										tds.stopReadingLastCalibrationData();
									}
								}
							}
						} 
						finally {
							//close data storage.
							tds.close();
						}

						// A skipped phase stores no training data for its predictive models, so
						// the analysis loop later reports them as having no calibration data.
						if (numReducedDataPoints == 0 || reducedPhaseDataBlock == null) {
							statusReporter.appendln("Last Calibration data not found. Skipping phase: " + currentPhase + " in correlation model: "
									+ currentCM);
							continue;
						}

						PredictiveModelManager predModMgr = currentPhase.getPredModelManager();
						int numPredModels = predModMgr.getElements().size();
						//for each data point in the reduced train data...
						for (int j=0; j<numReducedDataPoints; j++) {
							//for each predictive model, store the corresponding signal values 
							//in the reduced reduced training data.
							for (int iii=0; iii<numPredModels; iii++) {
								// inputMaps[iii][jj] is the column, in the phase data point, of
								// the signal feeding input jj of predictive model iii; for
								// example, maps {2, 0} build a two-value point from column 2, then
								// column 0.
								int[][] inputMaps = predModMgr.getInSigObsSigMaps();
								int numSigs = inputMaps[iii].length;
								DataPoint predModObs = new DataPoint(numSigs);
								// The timestamp is copied so each per-model point keeps the time
								// of its source row.
								predModObs.setTime(reducedPhaseDataBlock[j].getTime());
								for (int jj=0; jj<numSigs; jj++)
									predModObs.setVal(reducedPhaseDataBlock[j].getVal(inputMaps[iii][jj]), jj);
								
								// Appends to predictive model iii's reduced-training store, which
								// getUAReducedTrainData reads back in the analysis loop.
								predModMgr.storeUAReducedTrainData(iii, predModObs);
							}
						}
					} //end if
				} //end for loop: through enabled phases; part of: reading reduced training data.
			} //end for loop: through correlation models; part of: reading reduced training data.

			if (isStopping()) {
				return;
			}

			statusReporter.appendln("Reduced calibration data stored.");

			statusReporter.appendln("Starting Uncertainty Analysis...");

			// The report body starts here; saveUAReport later wraps it in the HTML open and close
			// tags.
			sb.append(String.format("<h1>Uncertainty Analysis for %s</h1> on %s", model.getName(), HTMLReporter.SYS_TIME_FORMAT
					.format(new Date())));
			sb.append(String.format("<h1>Data set used: %s</h1>", testData.getName()));

			//work from the correlation model manager down
			//for all correlation models ...			
			numCorrelationModels  = corrModMgr.getElements().size();         
			for (int i=0; i< numCorrelationModels; i++) {   
				// Counters are shown 1-based for the user.
				statusReporter.appendln("CorrelationModel " + (i + 1) + " of " + numCorrelationModels);
				CorrelationModel currentCM = corrModMgr.getElements().get(i);
				//determine number of enabled phases in the correlation model
				int numPhases = currentCM.getPhaseManager().getEnabledPhases().size();

				//for all phases in the correlation model...                  
				for (int ii=0; ii<numPhases; ii++) {
					Phase currentPhase= currentCM.getPhaseManager().getEnabledPhases().get(ii);
					statusReporter.appendln("Phase " + (ii+1) + " of " + numPhases + ". (" + currentPhase.getName() + ")");
					// This heading is written for each enabled phase even when all of its models
					// are later skipped.
					sb.append(String.format("<p/><h2>Correlation Model: %s</h2><h2>Phase: %s</h2>", currentCM.getName(), currentPhase.getName()));

					if(currentPhase.isEnabled()){
						//for all predictive models, run the uncertainty analysis
						PredictiveModelManager predModMgr =currentPhase.getPredModelManager();
						int numPredModels = predModMgr.getElements().size();

						for (int iii=0; iii<numPredModels; iii++) {

							// Each predictive model has its own catch, so one model's failure is
							// reported to the status panel and the loop moves on to the next.
							try{
							//get the current predictive model
								PredictiveModel predMod = predModMgr.getElements().get(iii);
							statusReporter.appendln("PredictiveModel " + (iii + 1) + " of " + numPredModels + ":  Performing UA for " +
							        predMod.getName() + ".");

							//---fetch data
							ArrayList<DataPoint> predModTrainData = predModMgr.getUAReducedTrainData(iii);

							// Zero when the phase was skipped for missing calibration data; that
							// model then gets only a skip message.
							int size=predModTrainData.size();
							
							if(size==0){
								sb.append(String.format("<h2>Calibration Data not set. Skipped Predictive Model: %s</h2>", predMod.getName()));
								statusReporter.appendln("Calibration Data not set. Skipped Predictive Model " + (iii+1));
								continue;
							}
							
							sb.append(String.format("<h2>Predictive Model: %s", predMod.getName()));
							// The estimator takes arrays, so the stored lists are copied in order.
							DataPoint[] predModReducedTrainDataArray = new DataPoint[size];
							
							for (int n=0; n<size; n++) {
								predModReducedTrainDataArray[n] = predModTrainData.get(n);
							}

							ArrayList<DataPoint> predModTestData = predModMgr.getUATestData(iii);
							
							size=predModTestData.size();
							DataPoint[] predModelTestDataArray = new DataPoint[size];
							
							for(int n=0;n<size;n++){
								predModelTestDataArray[n]=predModTestData.get(n);
							}

							// The model qualifies only when the counts match and every data
							// stream's string form is one of the input tags. Inputs [A, B] with
							// streams [B, A] match; streams [A, C] fail on C; streams [A] fail on
							// count.
							boolean matchingIO = true; //whether the input signals and the data streams match
							ArrayList<Signal> inputSignals = predMod.getInputSignals();
							ArrayList<DataStream> outputStreams=predMod.getDataStreams();
							
							ArrayList<String> inputTags=new ArrayList<String>();
							
							int numTags=inputSignals.size();
							String[] inputTagArray=new String[numTags];
							
							for(int k=0;k<inputSignals.size();k++){
								inputTags.add(inputSignals.get(k).toString());
								inputTagArray[k]=inputSignals.get(k).toString();
							}
							
							if(inputTags.size()==outputStreams.size()){
								for(int kk=0;kk<outputStreams.size();kk++){
									if(!inputTags.contains(outputStreams.get(kk).toString())){
										matchingIO=false;
										break;
									}
								}
							}
							else
								matchingIO=false;

							if (isStopping()) {
								return;
							}

							// Given the status wrapper, so the estimator's messages reach the
							// panel and it can see cancellation through isProcessRequired.
							UncertaintyEstimator ue = new UncertaintyEstimator(statusReporter);
							// Only models that also implement Calibration and pass the signal
							// check are analysed; the others get one status line and no table.
							if ((predMod  instanceof PredictiveModel) && (predMod instanceof Calibration) && matchingIO) {
								// The same temporary file name is reused for every model and
								// overwritten each time.
								String path = ApplicOptions.getDefaultTmpDir() + "predmod.xml";
								
								File xmlFile=new File(path);
								
								//work on a copy of the predictive model
								UserToolkit.encodeXMLDoc(predMod, xmlFile);
	
								// Decoding the encoded file gives a separate model object, so the
								// estimator works on a copy and not on the project's own model.
								PredictiveModel tempPredMod = (PredictiveModel)UserToolkit.decodeXMLDoc(xmlFile);
								
								statusReporter.appendln("Initializing Uncertainty Estimator: " + new Date(System.currentTimeMillis()).toString());
								ue.setSources(tempPredMod,predModReducedTrainDataArray,predModelTestDataArray,this.iterations); 
								statusReporter.appendln("Initalization complete: " + new Date(System.currentTimeMillis()).toString());
								
								statusReporter.appendln("Computing Confidence Interval: " + new Date(System.currentTimeMillis()).toString());
								// appendUATable reads ci, pi and the arrays below by tag index, so
								// each one is used with one entry per input signal.
								double[] ci =ue.getCI();
								statusReporter.appendln("Computation complete: " + new Date(System.currentTimeMillis()).toString());
								
								if (isStopping()) {
									return;
								}
								statusReporter.appendln("Computing Prediction Interval: " + new Date(System.currentTimeMillis()).toString());
								double[] pi =ue.getPI();
								statusReporter.appendln("Computation Complete: " + new Date(System.currentTimeMillis()).toString());
								
								// Drops the copy once both intervals are computed; the remaining
								// statistics come from the estimator itself.
								tempPredMod=null;
								
								if (isStopping()) {
									return;
								}
								
								
								double[] variance = ue.getVariance();
								double[] noiseVar = ue.getNoiseVariance();
								double[] bias = ue.getBias();
								
								appendUATable(sb, inputTagArray, pi,ci,variance,noiseVar,bias);
								
								
							} else {
								statusReporter.appendln("Predictive Model unsuitable for uncertainty analysis.");
							}
							
							} 
							catch (Throwable lastThrowable) {
							
							// Only the message is shown; the outer catch, which also logs, handles
							// failures outside the per-model block.
							statusReporter.appendln(UserToolkit.getDetailedErrorMessage(lastThrowable));
							} 

							if (isStopping()) {
								return;
							}

						}//end for loop: through predictive models.
					}//end if: if phase is enabled.              
				}//end for loop: through enabled phases.
			}//end for loop: through correlation models.

			// The report is written once, after all models, so an early return or an outer
			// exception produces no file.
			htmlFileName= saveUAReport(sb);
			trainingSuccessful = true;

		} catch (Throwable lastThrowable) {
			//call back calls are made in the finally block.
			statusReporter.appendln(UserToolkit.getDetailedErrorMessage(lastThrowable));
			
			// Log the exception
			if (log.isLoggable(Level.SEVERE)) {
				// The short message is logged at SEVERE, and the stack trace only when FINE
				// logging is on.
				log.severe(UserToolkit.getDetailedErrorMessage(lastThrowable));
			}
			if (log.isLoggable(Level.FINE)) {
				log.fine(UserToolkit.getDetailedErrorMessage(lastThrowable,UserToolkit.ERROR_DETAILS.STACK_TRACE));
			}
			
		} finally {
			//$--To be executed as both exception/abnormal termination and normal termination.
			
			if(uaStoppingRequired){
				// Errors from stopUA are ignored so the data sets are still closed and the
				// callback still runs.
				try {
					corrModMgr.stopUA();
					uaStoppingRequired=false;
				} catch (Throwable t) {
					//ignore
				}
			}

			// Messages appear before and after closing, even when closing throws.
			if (dSetMngrClosingRequired) {
				statusReporter.appendln("Closing data sets...");
				try {
					model.getOfflineDataSetManager().close();
					dSetMngrClosingRequired = false;
				} catch (Throwable t) {
					//ignore
				}
				finally{
					statusReporter.appendln("Closed data sets");
				}
			}

			// Any early return or exception leaves the flag false, so the user sees Terminated.
			if (!trainingSuccessful) {
				statusReporter.appendln("\nUncertainty Analysis Terminated.");
			}//end if cnd:	 "if training was unsuccessful" ...		
			else {
				statusReporter.appendln("\nUncertainty Analysis Completed.");    	
			}

			//deregister thread ...	 
			RunPHM.runphm.getThreadReg().stopping(this);

			//if a call back is set, execute doneRunningThread(...)

			if (this.callBack != null) {
				//notify call-back whether an error occurred (i.e., training was unsuccessful).
				callBack.doneRunningThread(!trainingSuccessful);
			}// end if
		}//end finally
	}//end run
	
	/**
	 * Writes one table row per tag, alternating light and dark rows. The loop advances i twice per
	 * pass; with three tags it writes rows 0 light, 1 dark and 2 light, then i becomes 3 and the
	 * break ends it. Each value array must have at least tag.length entries.
	 */
	private void appendUATable(StringBuilder sb, String[] tag, double[] pi, double[] ci, double[] variance, double[] noiseVar, double[] bias) {
		 UserDecimalFormat udf = new UserDecimalFormat();
        
         //	put table on html doc 
		 sb.append("<p/>");
         sb.append("<Table class=NormalTable>");
         
         //add header row
         sb.append("<tr>");
         sb.append(HTMLHelper.getHeaderCell("Tag"));
         sb.append(HTMLHelper.getHeaderCell("Variance"));
         sb.append(HTMLHelper.getHeaderCell("Noise Variance"));
         sb.append(HTMLHelper.getHeaderCell("Bias"));
         sb.append(HTMLHelper.getHeaderCell("Confidence Interval"));
         sb.append(HTMLHelper.getHeaderCell("Prediction Interval"));
         sb.append("</tr>");
         
 
         for(int i=0;i<tag.length;i++){
        	 //light cells
        	 sb.append("<tr>");
        	 // Concatenating with the empty string turns the value into the String the cell
        	 // helpers take.
        	 sb.append(HTMLHelper.getCell(tag[i] + ""));
        	 sb.append(HTMLHelper.getCell(udf.format(variance[i]) + ""));
             sb.append(HTMLHelper.getCell(udf.format(noiseVar[i]) + ""));
             sb.append(HTMLHelper.getCell(udf.format(bias[i]) + ""));
             sb.append(HTMLHelper.getCell(udf.format(ci[i]) + ""));
             sb.append(HTMLHelper.getCell(udf.format(pi[i]) + ""));
             sb.append("</tr>");
             // This second step moves to the dark row, and the check stops the loop when the tag
             // count is odd.
             i++;
             if(i>tag.length-1)
            	 break;
             
             //dark cells
             sb.append("<tr>");
        	 sb.append(HTMLHelper.getDarkCell(tag[i] + ""));
        	 sb.append(HTMLHelper.getDarkCell(udf.format(variance[i]) + ""));
             sb.append(HTMLHelper.getDarkCell(udf.format(noiseVar[i]) + ""));
             sb.append(HTMLHelper.getDarkCell(udf.format(bias[i]) + ""));
             sb.append(HTMLHelper.getDarkCell(udf.format(ci[i]) + ""));
             sb.append(HTMLHelper.getDarkCell(udf.format(pi[i]) + ""));
             sb.append("</tr>");

         }

         sb.append("</Table>");

        
	}
	
	/**
	 * Builds reportDir/modelName/UNCERTAINTY_ANALYSIS_DIR/UncertaintyAnalysis.html, writes the
	 * report body between the CSS-bearing open tag and the closing tags, and returns that path, or
	 * null when the file cannot be opened or written. It also stores the path in htmlFileName.
	 */
	private String saveUAReport(StringBuilder sb)  {

		//Save the analysis results to the report file.
		Writer htmlWriter = null;
		statusReporter.appendln("Saving report...");
		boolean error = false;
		FileOutputStream fs = null;
		try {
			//create file name
			String path = this.model.getProjectSettings().getReportDirPath();
			// A separator is added only when the configured report directory lacks one, so it is
			// never doubled.
			if (!path.endsWith(File.separator)) {
				path += File.separator;
			}
			path += this.model.getName() + File.separator + HTMLReporter.UNCERTAINTY_ANALYSIS_DIR + File.separator;

			//create directory
			File f = new File(path);
			if (!f.exists()) {
				// The result of mkdirs is not checked here; if the directory still does not exist,
				// opening the stream below fails and is reported.
				f.mkdirs();
			}

			htmlFileName = path + REPORT_FILE_SUFFIX;

			try {		        			    
				fs = new FileOutputStream(htmlFileName);
				htmlWriter = new PrintWriter(fs);
			} catch (Exception ex) {
				statusReporter.appendln("Can't create report file.\n" + UserToolkit.getDetailedErrorMessage(ex));
				error = true;
				// Returning here still runs the finally block, where the error flag suppresses the
				// Saved report message.
				return null;
			}

			try {
				// The order matters: CSS open tag, then the accumulated body, then the closing
				// Body and html tags.
				htmlWriter.write(HTMLHelper.getHTML_OPEN_TAG_WITH_CSS());
				htmlWriter.write(sb.toString());
				htmlWriter.write("</Body>");
				htmlWriter.write("</html>");
				htmlWriter.flush();
				htmlWriter.close();
			} catch (IOException e) {
				statusReporter.appendln("Error writing report.\n" + UserToolkit.getDetailedErrorMessage(e));
				error = true;
				return null;
			}
		} 
		finally {
			if (!error) {
				statusReporter.appendln("Saved report");
			}
			try {
				// Closing the writer also closes the underlying stream, so the stream is closed
				// directly only when the writer was never created.
				if (htmlWriter != null) {
					htmlWriter.close();
				} else if (fs != null) {
					fs.close();
				}
			} catch (IOException e) {
				//Ignore
			}
		}
		return htmlFileName;
	}

	/**
	 * Sends progress text to the optional status panel, with INFO as the default message type, and
	 * reports cancellation of the enclosing thread.
	 */
	class UAProcessStatus implements ProgressProcessStatus {

		private String tabStrg = "     ";
		/**
		 * The last timestamp written, so a run of messages with the same time shows the formatted
		 * time only once.
		 */
		private Long lastTime = null;

		StatusPanel status = null;

		public UAProcessStatus(StatusPanel status) {
			this.status = status;
		}


		@Override
		public void append(ProcessStatus.STATUS_MSG_TYPE type, String strg) {
			if (status != null) {
				status.append(type, strg);
			}
		}

		@Override
		public void append(String strg) {
			append(ProcessStatus.STATUS_MSG_TYPE.INFO, strg);
		}

		@Override
		public void append(Long time, String strg) {
			append(ProcessStatus.STATUS_MSG_TYPE.INFO, time, strg);

		}

		/**
		 * With a time, the formatted time is printed on its own line only when it differs from
		 * lastTime, and the message is indented. For example, messages a and b both at time 1000
		 * print the time once, then an indented line for each. A null time resets lastTime, so the
		 * next timed message prints its time again.
		 */
		@Override
		public void append(ProcessStatus.STATUS_MSG_TYPE type, Long time, String strg) {
			if (time != null) {
				if (lastTime == null || !lastTime.equals(time)) {
					appendln(type, tFormatter.format(time));
					lastTime = time;
				}
				append(type, tabStrg);
			} else {
				lastTime = null;
			}
			append(type, strg);		
		}

		@Override
		public void appendln(String strg) {
			appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, strg);
		}

		@Override
		public void appendln(ProcessStatus.STATUS_MSG_TYPE type, String strg) {
			// Adds the newline to the text itself, so a line is always one call to the panel.
			append(type, strg + "\n");
		}

		@Override
		public void appendln(Long time, String strg) {
			appendln(ProcessStatus.STATUS_MSG_TYPE.INFO, time, strg);
		}

		@Override
		public void appendln(ProcessStatus.STATUS_MSG_TYPE type, Long time, String strg) {
			append(type, time, strg + "\n");
		}

		/**
		 * The status panel has no progress bar here, so progress calls do nothing.
		 */
		@Override
		public void setMaxProgress(int max) {
			//can't set max so just ignore

		}

		@Override
		public void incrementProgress() {
			// can't increment progress so just ignore		
		}

		@Override
		public boolean isProcessRequired() {
			// Returns false once the thread has been asked to stop, so anything holding this
			// status can stop its work early.
			return !isStopping();
		}

	} 

}
