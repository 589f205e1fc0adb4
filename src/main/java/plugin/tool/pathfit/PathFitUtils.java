package plugin.tool.pathfit;

import Jama.Matrix;

import com.solralia.core.daccess.DataPoint;

/**
 * Least-squares fitting of degradation paths. Each data point holds the usage in
 * value 0 and the degradation in value 1.
 */
public class PathFitUtils
{
	/**
	 * Fits the coefficients of a degradation path to the data by least squares.
	 * @param data Usage (value 0) and degradation (value 1) data points.
	 * @param numCoeffs Number of path coefficients.
	 * @param path Path that fills columns 1..numCoeffs of each design matrix row.
	 * @return Coefficients in increasing power and, as fit metric, the residual variance.
	 * @throws Exception If there are too few points or the fit is singular.
	 */
	public static FitResult FitToDegradationData2(DataPoint[] data, int numCoeffs,
		DegradationPath path) throws Exception
	{
		if (data == null || data.length < numCoeffs)
			throw new IllegalArgumentException("Too few points to fit the degradation path");
		final int n = data.length;
		double[][] usage = new double[n][1];
		double[][] design = new double[n][numCoeffs + 1];
		double[] deg = new double[n];
		for (int i = 0; i < n; i++)
		{
			usage[i][0] = ((Number)data[i].getVal(0)).doubleValue();
			deg[i] = ((Number)data[i].getVal(1)).doubleValue();
		}
		double[][] x = new double[n][numCoeffs];
		for (int i = 0; i < n; i++)
		{
			path.UpdateDesignMatrixRow(usage, design, i);
			System.arraycopy(design[i], 1, x[i], 0, numCoeffs);
		}
		Matrix a = new Matrix(x);
		Matrix y = new Matrix(deg, n);
		// Throws RuntimeException when the design matrix is rank deficient.
		Matrix coeffs = a.solve(y);
		double ss = a.times(coeffs).minus(y).normF();
		FitResult rslt = new FitResult();
		rslt.setPathCoeffecients(coeffs.getColumnPackedCopy());
		rslt.setFitMetric(n > numCoeffs ? ss*ss/(n - numCoeffs) : 0.0);
		return rslt;
	}
}
