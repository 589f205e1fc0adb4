package plugin.progmodel.pace;

import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;
import java.util.Arrays;

import plugin.tool.pathfit.DegradationPath;
import plugin.tool.pathfit.FitResult;
import plugin.tool.pathlibrary.Linear;
import plugin.tool.pathlibrary.SimpleCubic;
import plugin.tool.pathlibrary.SimpleQuadratic;

/**
 * This class contains the PACE algorithm.
 * 
 */
final class PACEModel {

	public static final boolean RELATIVE_USAGE = true;
	public static final boolean RELATIVE_DEG = true;
	static final int OVERLAP = 1; // Overlap setting passed to the NFIS predictor


	/** 
	 * Add the degradation path info to memory
	 */
	public static void updateMemory(ArrayList<DegradationPath[]> expectedPaths, ArrayList<Object[]> expectedPathCoeffs,
								 ArrayList<Double> expectedLifetimes, ArrayList<PACEState> states, double failUsageVal){
		
		// There is one slot per state, in state order.
		DegradationPath[] rels = new DegradationPath[states.size()]; // The degradation paths for each feature variable
		Object[] coeffs = new Object[states.size()]; // The coefficients of the approximated degradation path
		Arrays.fill(rels, null);
		
		double lifeTime = Double.MAX_VALUE;
		
		int indx = -1;

		// For each degradation signal:
		double sLifeTime = Double.MAX_VALUE;

		double deltaUsage = 1;

		double[] coeffPctDevs = null;
		for (PACEState state : states){
			DataPoint[] pathObs = state.getPathDataPoints();
			indx++;
			if (pathObs == null){
				continue;
			}
			
			// Update the representation of the degradation path
			Object[] approximatePathInfo = fitPath(pathObs);
			rels[indx] = (DegradationPath)approximatePathInfo[0];
			coeffs[indx] = approximatePathInfo[1];

			coeffPctDevs = new double[coeffs.length];
			Arrays.fill(coeffPctDevs, 0.0);

			// Value 0 of each point is the relative usage, so the last point gives this state's
			// path length.
			sLifeTime = ((Double)pathObs[pathObs.length-1].getVal(0)).doubleValue();
			if (pathObs.length == 1){
				deltaUsage = 1;
			} else {
				// Only the last two samples are compared. A drop in usage aborts with an
				// exception.
				deltaUsage = sLifeTime - ((Double)pathObs[pathObs.length-2].getVal(0)).doubleValue();
				if (deltaUsage < 0){
					throw new RuntimeException("PACE: usage should be a monotonically increasing value");
				} 
			}
			
			lifeTime = Math.min(lifeTime, sLifeTime);
		}

		// Make sure that all the relationships are filled in
		// some times sensors have null values due to failure
		for (DegradationPath rel : rels){
			// A state with no data, or with no successful fit, leaves a null slot. Nothing is
			// stored in that case, so the three lists stay parallel.
			if (rel == null){
				return;
			}
		}
		
		expectedPaths.add(rels);
		expectedPathCoeffs.add(coeffs);
		// A finite failure usage wins. Otherwise the shortest state length is used; for example,
		// states ending at 480 and 500 give 480.
		expectedLifetimes.add(!Double.isNaN(failUsageVal) && !Double.isInfinite(failUsageVal) ? failUsageVal: lifeTime);

	} // end UpdateMemory()
	
	/**
	 * Estimates the RUL.
	 * @param exemplarPathObs: the training example. Should be a 2D array. One example per row, with a column per variable. The number of columns should match pathObs in length
	 * @param exemplarRULs: the remaining life for each example at each time-step. Should be a 2D one example per row, with a single column
	 * @param pathObs: the current state of the system, one column per state variable
	 * @return the RUL, the time remaining before the system achieves its failure threshold
	 */
	public static Double calcRUL(double[][] exemplarPathObs, double[][] exemplarRULs, double[] pathObs) {
		// NFIS is used here, though a different predictor could be substituted
		NFIS predictor = new NFIS();
		predictor.setOverlap(OVERLAP);

		// A fresh predictor is trained on the whole library on every call. Training errors are not
		// caught.
		predictor.train(exemplarPathObs, exemplarRULs);

		try{
			double[] rulEstimate = predictor.predict(pathObs);

			return rulEstimate[0];
		}
		catch(Exception exception){
			return null;
		}
	} // end CalcRUL()
	
	/**
	 * Fits a degradation path to the provided observations
	 * @param pathObs: the set of observations to fit
	 * @return the best-fitting DegradationPath and its coefficients
	 */
	private static Object[] fitPath(DataPoint[] pathObs){

		// All the possible degradation relationships: A total of three.
		// Simple linear, quadratic and cubic
		DegradationPath[] r = new DegradationPath[4];
		// Slot 3 is never filled and stays null, so the selection loop skips it.
		Arrays.fill(r, null);
		
		FitResult[] coef_det = new FitResult[4];

		int indx = -1;
		
		try{
			// Incremented before each fit so every model keeps its slot even when an earlier fit
			// throws.
			indx++;
			DegradationPath rel = new Linear();
			FitResult rslt = rel.FitToDegradationData(pathObs);
			coef_det[indx] = rslt;
			r[indx] = rel;
		}catch(Exception e){}
		
		try{
			indx++;
			DegradationPath rel = new SimpleQuadratic();
			FitResult rslt = rel.FitToDegradationData(pathObs);
			coef_det[indx] = rslt;
			r[indx] = rel;
		}catch(Exception e){}
		
		try{
			indx++;
			DegradationPath rel = new SimpleCubic();
			FitResult rslt = rel.FitToDegradationData(pathObs);
			coef_det[indx] = rslt;
			r[indx] = rel;
		}catch(Exception e){}

		// Finds the 'best' degradation path
		double min = Double.MAX_VALUE;
		Object[] info = new Object[2];
		
		for (indx=0; indx < coef_det.length; indx++) {
			if (coef_det[indx] != null){
				// The lower metric wins, and the strict comparison keeps the earlier model on a
				// tie. If every fit failed, both entries stay null.
				if (coef_det[indx].getFitMetric() < min) {
					info[0] = r[indx];
					info[1] = coef_det[indx].getPathCoeffecients();

					min = coef_det[indx].getFitMetric();
				}
			}
		}

		return info;

	} // end FitPath
}
