package com.solralia.utils;

import com.solralia.core.CircularArray;
import com.solralia.core.DataStatistic;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.model.ReportDataStatistics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class containing various math functions
 *
 */
public class UserMath {
	/**
	 * Records are logged under the ReportDataStatistics logger name, not this class.
	 */
	private static final Logger log = Logger.getLogger(ReportDataStatistics.class
			.getName());
	
	/** used to solve floating point errors when performing computations */
	public static final double ALLOWED_ERR = 1.0E-6;

	/**
	 * facts holds 0! through 32!. Larger integers go through lnGamma.
	 */
	private static final int FACT_SIZE = 33;
	private static final int LNFACT_SIZE = 5;

	private static int factIndx = -1;
	private static int lnFactIndx = -1;

	private static double[] facts = new double[FACT_SIZE];
	private static double[] lnFacts = new double[LNFACT_SIZE];

	static Method COMPARE_TO_METHOD = null;
	
	static {
		try {
			// If the lookup fails, COMPARE_TO_METHOD stays null and the array comparison throws on
			// its first non-null element.
			Class<Comparable> compClass = Comparable.class;
			UserMath.COMPARE_TO_METHOD = compClass.getMethod("compareTo",
					new Class<?>[] { Object.class });
		} catch (SecurityException e) {
            log.warning("compareTo method not accessible");
		} catch (NoSuchMethodException e) {
            log.warning("compareTo method not found");
		}
	}

	/**
	 * Computes the natural logarithm of the gamma function (NOTE: this is a good
	 * approximation for x>=1, and an OK approximation for x between 0 and 1
	 * (which may be just good enough for this class's needs)
	 */
	public static double lnGamma(double z) {
		// z must be positive, since the result divides by z inside a logarithm. E.g. lnGamma(1) is
		// close to 0, because Gamma(1) = 1. The coefficients only work as this exact set.
		int j;
		double x, tmp, s;
		double stp = 2.5066282746310007D;
		double[] coef = { 76.18009172947146D, -86.50532032941678D,
				24.01409824083091D, -1.231739572450155D, 0.001208650973866179D,
				-0.000005395239384953D };

		x = z;
		tmp = x + 5.5D;
		tmp -= (x + 0.5D) * Math.log(tmp);
		s = 1.000000000190015D;

		// x is pre-incremented, so the terms divide by z+1 through z+6.
		for (j = 0; j <= 5; j++)
			s += coef[j] / ++x;

		return -tmp + Math.log(stp * s / z);
	}

	/**
	 * Computes factorial of n
	 *
	 * @param n
	 *            number to be factorialized
	 * @return factorial of n
	 */
	public static double fact(double n) {

		// negative n yields 1
		if (n < 0.0d)
			return 1.0d;

		// if n is not an integer, then return gamma(n+1)
		if (!isInteger(n))
			return Math.exp(lnGamma(n + 1.0d));

		// if n is an integer greater than facts_size, then calculate the fact
		if (n >= FACT_SIZE)
			return Math.exp(lnGamma(n + 1.0d));

		// NOTE: at this point, n is an integer < facts_size
		// if this is the first call, then initialize index to 0 and set
		// facts[0] = 1
		if (factIndx == -1) {
			// facts[0] = 0! = 1 seeds the cache. Later calls only extend it up to the largest n
			// asked for so far.
			factIndx = 0;
			facts[0] = 1.0d;
		}
		// calculate and memorize the factorial values
		while (factIndx < n)
			facts[++factIndx] = facts[factIndx - 1] * factIndx;

		// Each facts[k] was filled as facts[k-1] * k, because the left-hand ++factIndx runs before
		// the right-hand side reads factIndx. E.g. 4! = facts[3] * 4 = 6 * 4 = 24. Values are
		// cached across all calls.
		return facts[(int) n];
	}

	/**
	 * Computes natural logarithm of factorial of n
	 *
	 * @param n
	 *            -- number to be factorialized
	 * @return -- natural logarithm of factorial of n
	 */
	public static double lnFact(double n) {
		// if n is negative, then return 0
		if (n < 0.0d)
			return 0.0d;

		// if n is not an integer or is an integer greater than LNFACTS_SIZE,
		// then calculate gamma(n+1) and return
		if (!isInteger(n) || n >= LNFACT_SIZE)
			return lnGamma(n + 1);

		// NOTE: at this point, n is a positive integer < LNFACTS_SIZE

		// if this is the first call, then initialize lnFacts values to 0
		if (lnFactIndx == -1) {
			for (int i = 0; i < LNFACT_SIZE; i++)
				lnFacts[i] = 0.0d;
			// lnFactIndx only marks that the table has been zeroed. It is not read as an index.
			lnFactIndx = LNFACT_SIZE - 1;
		}

		// if lnFacts array is set to 0 for this n, then make the assignment
		if (lnFacts[(int) n] == 0.0d) {
			// A value of 0 means "not computed yet". ln 0! and ln 1! are truly 0, so n of 0 or 1
			// always comes here and is reassigned 0 at no cost.
			if (n <= 1.0d)
				lnFacts[(int) n] = 0.0d;
			else
				lnFacts[(int) n] = lnGamma(n + 1);
		}

		return lnFacts[(int) n];
	}

	/**
	 * Returns the number of combinations of n choose k: that is, returns
	 * n!/[k!(n-k)!]
	 *
	 * @param n
	 *            -- number of objects to choose from
	 * @param k
	 *            -- number of occurrences chosen
	 * @return n choose k
	 */
	public static double comb(double n, double k) {

		// Computed in logs, then rounded, so large n does not overflow early. E.g. comb(5,2) =
		// exp(ln120 - ln2 - ln6) = exp(2.3026) = 10. When k > n, lnFact of the negative n-k gives
		// 0, and the result rounds to 0 once k! outweighs n!.
		return Math.rint(Math.exp(lnFact(n) - lnFact(k) - lnFact(n - k)));
	}

	/**
	 * Returns the probability of k successes in n Bernoulli trials, where p is
	 * the probability of success, and 1-p is the probability of failure: that
	 * is, returns (n choose k)*p^k*(1-p)^(n-k)
	 *
	 * @param n
	 *            -- number of binomial trials
	 * @param k
	 *            -- number of successes
	 * @param p
	 *            -- probability of success in 1 trial
	 * @return probability of k successes in n binomial trials
	 */
	public static double binomPDF(int n, int k, double p) {

		return (comb(n, k) * Math.pow(p, k) * Math.pow(1 - p, n - k));
	}

	/**
	 * Returns the minimum number of successes in n Bernoulli trials with
	 * probability of success p, such that there is at least a alpha level of
	 * confidence that they could have occurred randomly.
	 *
	 * @param n
	 *            -- number of binomial trials
	 * @param p
	 *            -- probability of success in 1 trial
	 * @param alpha
	 *            -- minimum level of significance allowed [0..1]
	 * @return min number of successes in n Bernoulli trials such that prob of
	 *         successes occurring randomly is less than or equal to alpha
	 */
	public static int binomSuccesses(int n, double p, double alpha) {
		double b;

		if (p == 0)
			return 0;
		if (p == 1)
			return n;

		b = 0.0D;

		// Adds the probabilities of 0, 1, 2, ... successes and returns the first count where the
		// running total reaches alpha. E.g. n=2, p=0.5, alpha=0.5: 0.25 after i=0, then 0.75 after
		// i=1, so 1 is returned. If alpha is never reached before i=n-1, n is returned.
		for (int i = 0; i < n; i++) {
			b += binomPDF(n, i, p);
			if (b >= alpha)
				return i;
		}

		return n;
	}

	/**
	 * Returns the Zp value for which the cumulative distribution function of
	 * the Standard Normal distribution is equal to p [p within 0 to 1]: in
	 * other words, solve for Zp such that: 1/Sqrt(2*Pi)*INT(e^((-t*t)/2), -inf,
	 * Zp) = p
	 *
	 * @param p
	 *            -- cumulative probability [0..1]
	 * @return corresponding Zp value for cumulative probability p
	 */
	public static double invNormCDF(double p) {
		// p must lie strictly between 0 and 1, since log(p) and log(1-p) must be finite. Only the
		// lower half is approximated directly. The upper half uses the mirror value, since Zp(1-p)
		// = -Zp(p).
		double zp;
		double xnum;
		double xden;
		double qinvp;
		double t;
		double t2;
		double t3;
		double c[] = { 2.515517D, 0.802853D, 0.010328D };
		double d[] = { 1.432788D, 0.189269D, 0.001308D };

		// E.g. p = 0.5: t = sqrt(-2 ln 0.5) = 1.1774 and xnum/xden = 3.4751/2.9515 = 1.1774, so Zp
		// is about 0.
		if (p <= 0.5D) {
			qinvp = Math.sqrt(-2D * Math.log(p));
			t = qinvp;
			t2 = t * t;
			t3 = t2 * t;
			xnum = c[0] + c[1] * t + c[2] * t2;
			xden = 1.0D + d[0] * t + d[1] * t2 + d[2] * t3;
			zp = t - xnum / xden;
			return -zp;
		} else {
			// This uses the tail probability 1-p and keeps the positive sign.
			qinvp = 1.0D - p;
			qinvp = Math.sqrt(-2D * Math.log(qinvp));
			t = qinvp;
			t2 = t * t;
			t3 = t2 * t;
			xnum = c[0] + c[1] * t + c[2] * t2;
			xden = 1.0D + d[0] * t + d[1] * t2 + d[2] * t3;
			zp = t - xnum / xden;
			return zp;
		}
	}

	/**
	 * Returns the standard normal cumulative distribution for a given Zp value:
	 * in other words, calculates p such that p = 1/Sqrt(2*Pi)*INT(e^((-t*t)/2),
	 * -inf, Zp)
	 *
	 * @param z
	 *            value for which standard normal CDF is to be calculated
	 * @return p value from standard normal CDF
	 */
	public static double normCDF(double z) {
		/** Parameters of Error */
		double p0 = 220.2068679123761D;
		double p1 = 221.2135961699311D;
		double p2 = 112.0792914978709D;
		double p3 = 33.912866078383D;
		double p4 = 6.37396220353165D;
		double p5 = 0.7003830644436881D;
		double p6 = 0.03526249659989109D;

		double q0 = 440.4137358247522D;
		double q1 = 793.8265125199484D;
		double q2 = 637.3336333788311D;
		double q3 = 296.5642487796737D;
		double q4 = 86.78073220294608D;
		double q5 = 16.06417757920695D;
		double q6 = 1.755667163182642D;
		double q7 = 0.08838834764831845D;

		double cutoff = 7.071D;
		double root2pi = 2.506628274631001D;

		double zabs;
		double expntl;
		double pdf;
		double p;

		// p is built as the upper-tail area beyond |z|. The sign of z decides at the end whether
		// that tail or its complement is returned.
		zabs = Math.abs(z);
		// Beyond |z| = 37 the tail area is too small to matter in a double, so exact 0 or 1 is
		// returned.
		if (z > 37F) {
			return 1.0D;
		} else if (z < -37F) {
			return 0.0D;
		} else {
			// Evaluate Error Term
			expntl = Math.exp(-0.5D * zabs * zabs);
			pdf = expntl / root2pi;

			// rational approximation below the cutoff, continued fraction above
			if (zabs < 7.071D) {
				// Below the cutoff a ratio of polynomials in |z| is used. Above it a continued
				// fraction on the density is used, which stays accurate far out in the tail.
				p = expntl
						* ((((((p6 * zabs + p5) * zabs + p4) * zabs + p3)
								* zabs + p2) * zabs + p1) * zabs + p0)
						/ (((((((q7 * zabs + q6) * zabs + q5) * zabs + q4)
								* zabs + q3) * zabs + q2) * zabs + q1) * zabs + q0);
			} else {
				p = pdf
						/ (zabs + 1.0D / (zabs + 2D / (zabs + 3D / (zabs + 4D / (zabs + 0.65D)))));
			}
		}

		// By symmetry, P(Z <= -a) equals the upper tail beyond a. E.g. z = 0 gives 1 - 0.5 = 0.5.
		if (z < 0.0D)
			return p;
		else
			return 1.0D - p;
	}

	/**
	 * Returns the individual Anderson-Darling test statistic values for
	 * checking normality at each data point in the 1d array of values x[].
	 * NOTE: this method needs to be double checked and verified
	 *
	 * @param x
	 *            -- 1d array of values to be tested
	 * @return Anderson-Darling individual test statistic values for checking
	 *         normality at each point in the 1d array of values x[]
	 */
	public static double[] computeADIndividualValues(double[] x) {
		double adValues[];
		int n, i = 0;
		DataStatistic xStat = new DataStatistic();
		double[] z;
		int[] maps;
		double p, q;

		// read in data
		if ((n = x.length) < 1)
			return new double[0];
		z = new double[n];
		for (i = 0; i < n; i++) {
			z[i] = x[i];
			xStat.addVal(z[i]);
		}

		// convert each x[] value to a standard Z value, and cdf(z)
		maps = new int[n];
		for (i = 0; i < n; i++) {
			maps[i] = i;
		}

		// maps moves in step with z, so maps[j] is the original position of the j-th smallest
		// value. Mean and standard deviation were gathered before sorting, which does not change
		// them.
		sort(z, maps);
		for (i = 0; i < n; i++) {
			z[i] = (z[i] - xStat.getMean()) / xStat.getStdDev();
			z[i] = normCDF(z[i]);
		}

		// compute the ad test statistic
		adValues = new double[n];
		i = 0;
		for (int j = 0; j < n; j++) {
			i = j;

			// CDF values of exactly 0 or 1 would give log(0) = -infinity, so they are clamped to
			// 1.0E-6.
			if (z[i] <= 0.0D)
				p = 1.0E-6D;
			else
				p = z[i];
			if (z[n - i - 1] >= 1.0D)
				q = 1.0E-6D;
			else
				q = 1 - z[n - i - 1];
			adValues[maps[i]] = (2 * i + 1) * (Math.log(p) + Math.log(q));
		}

		return adValues;
	}

	/**
	 * Returns the Anderson-Darling test statistic for checking if the values in
	 * the array x[] have a normal distribution: the values are sorted in
	 * ascending order internally
	 *
	 * @param x
	 *            -- array of values to be tested
	 * @return Anderson-Darling test statistic for checking normality of data
	 */
	public static double adTestStat(double[] x) {
		double tStat, p, q;
		int n, i;
		DataStatistic xStat = new DataStatistic();
		double[] z;

		// read in data
		if ((n = x.length) < 1)
			return Double.NaN;
		z = new double[n];
		for (i = 0; i < n; i++) {
			z[i] = x[i];
			xStat.addVal(z[i]);
		}

		// sort z[] in ascending order, and convert each z[] value to a standard
		// Z value
		Arrays.sort(z);
		// Sorting before standardizing pairs the i-th smallest value with the i-th largest one in
		// the sum below.
		for (i = 0; i < n; i++) {
			z[i] = (z[i] - xStat.getMean()) / xStat.getStdDev();
			z[i] = normCDF(z[i]);
		}

		// compute the ad test statistic
		tStat = 0.0D;
		for (i = 0; i < n; i++) {
			// Exact 0 or 1 would make a log infinite, so each side is clamped to 1.0E-6.
			if (z[i] <= 0.0D)
				p = 1.0E-6D;
			else
				p = z[i];
			if (z[n - i - 1] >= 1.0D)
				q = 1.0E-6D;
			else
				q = 1 - z[n - i - 1];
			tStat += (2 * i + 1) * (Math.log(p) + Math.log(q));
		}
		// A^2 = -n - (1/n) * sum of (2i+1)(ln F(z_i) + ln(1 - F(z_(n-1-i)))) with 0-based i. A
		// single value gives n=1.
		tStat = -tStat / n - n;

		// adjust the test statistic to compensate for limited sample sizes
		tStat = tStat * (1.0D + 4D / (double) n - 25D
				/ (double) (n * n));

		// The returned value includes the small-sample factor. E.g. n = 10: 1 + 0.4 - 0.25 = 1.15.
		// Empty input returns NaN before this point.
		return tStat;
	}

	/**
	 * Returns the critical value for the Anderson-Darling test statistic: that
	 * is, finds k such that F(k)=cLevel
	 *
	 * @param cLevel
	 *            -- the confidence level
	 * @return the critical value corresponding to the given level
	 */
	public static double adCritVal(double cLevel) {
		if (cLevel < 0.0D || cLevel >= 1.0D)
			return Double.NaN;
		// Both tables must stay ascending and of equal length, since linearInterp searches cLevels
		// with a binary search. The 1.0 entry only bounds the last interval, since cLevel 1 is
		// rejected above.
		double[] cLevels = new double[] { 0.0D, 0.5D, 0.6D, 0.7D, 0.75D, 0.8D,
				0.85D, 0.9D, 0.95D, 0.975D, 0.98D, 0.99D, 0.995D, 0.999D,
				0.9995D, 0.9999D, 1.0D };
		double[] critVals = new double[] { 0.0D, 0.3416D, 0.3843D, 0.4373D,
				0.4706D, 0.511D, 0.5632D, 0.6329D, 0.7544D, 0.8746D, 0.9163D,
				1.0412D, 1.1625D, 1.4607D, 1.5943D, 1.8195D, 3.0D };
		// E.g. cLevel 0.925 lies halfway between 0.9 and 0.95, which gives 0.6329 + 0.5 * (0.7544
		// - 0.6329) = 0.69365.
		if (cLevels[0] <= cLevel
				&& cLevel <= cLevels[cLevels.length - 1])
			return linearInterp(cLevel, cLevels, critVals);
		else
			return Double.NaN;
	}

	/**
	 * Performs a linear interpolation for the point x using the relationship
	 * found between the point pairs xx[i]-yy[i]. If x is one of the known
	 * points, its y value is returned; if x falls between two known points,
	 * then the interpolated y value is returned between those two points.
	 * Otherwise a NaN value is returned
	 *
	 * @param x
	 *            -- the value for which a corresponding y should be estimated
	 * @param xx
	 *            -- array of x values
	 * @param yy
	 *            -- array of corresponding y values
	 * @return the corresponding y value for x
	 */
	public static double linearInterp(double x, double[] xx, double[] yy) {

		double x1, y1, x2, y2;
		double m;
		// xx must be sorted ascending, or the binary search result is undefined. yy must be at
		// least as long as xx.
		int indx = Arrays.binarySearch(xx, x);

		// this x value was found, so just return the corresponding y value
		if (indx >= 0)
			return yy[indx];

		// NOTE: x vlaue was not found in the xx array

		// otherwise, linearly interpolate in order to find the y value for x
		indx = -(indx + 1);

		// can't linearly interpolate if the value is the low or high end, so
		// return NaN
		if (indx == 0 || indx == xx.length) {
			// An insertion point of 0 means x lies below xx[0], and xx.length means it lies above
			// the last entry. Neither has two neighbours to interpolate between.
			return Double.NaN;
		}

		// otherwise, x is between two known x values, so interpolate
		x1 = xx[indx - 1];
		y1 = yy[indx - 1];
		x2 = xx[indx];
		y2 = yy[indx];

		// E.g. xx = {0,1,2}, yy = {0,10,30}, x = 1.5: the insertion point is 2, m = 20, and the
		// result is 10 + 20 * 0.5 = 20.
		m = (x2 - x1 != 0) ? (y2 - y1) / (x2 - x1) : Double.NaN;

		if (Double.isNaN(m)) {
			return Double.NaN; // two values at same x
		} else if (m == 0D) {
			return y1; // two values at same y, y1
		} else {
			return m * (x - x1) + y1; // find y for x within line
		}
	}

	/**
	 * Determines if x is a whole number
	 *
	 * @param x
	 *            -- value to be checked for integer
	 * @return true if x is an integer and false if it is not
	 */
	public static boolean isInteger(double x) {
		// NaN and infinite values give false, so fact and lnFact send them down the gamma path.
		if (x - Math.round(x) == 0)
			return true;
		return false;
	}

	/**
	 * Returns sign of given value: 1 if > 0, -1 if < 0, and 0 if 0
	 */
	public static int signOf(double x) {
		if (x < 0)
			return -1;
		if (x > 0)
			return 1;
		return 0;
	}

	/**
	 * Returns i+j mod n
	 */
	public static int modAdd(int i, int j, int n) {
		// For non-negative i and j the result lies in [0, n). E.g. modAdd(3, 4, 5) = 2.
		return (i + j) % n;
	}

	/**
	 * Returns i-j mod n
	 */
	public static int modSub(int i, int j, int n) {
		// Java's % keeps the sign of the left operand, so n is added to keep the result
		// non-negative for i >= 0. E.g. modSub(1, 3, 5) = (1 + 2) % 5 = 3.
		return (i + (n - (j % n))) % n;
	}

	/**
	 * Returns the Euclidian distance from x to y if x and y have the same size,
	 * and NaN otherwise
	 */
	public static double dist(double[] x, double[] y) {
		// E.g. (0,0) to (3,4) gives sqrt(9 + 16) = 5.
		double s = 0.0D, d;
		if (x.length != y.length)
			return Double.NaN;
		for (int i = 0; i < x.length; i++) {
			d = x[i] - y[i];
			s += d * d;
		}
		return Math.sqrt(s);
	}

	/**
	 * Returns the l<sub>p</sub> norm of the vector x
	 */
	public static double lpNorm(double[] x, int p) {
		// p = 1 gives the sum of absolute values, which is used as the scaling norm in
		// dominantEigenvalue. p = 2 gives the Euclidean length.
		double s = 0.0D;
		if (p < 0)
			return Double.NaN;
		for (int i = 0; i < x.length; i++) {
			s += Math.pow(Math.abs(x[i]), p);
		}
		return Math.pow(s, 1.0D / p);
	}

	/**
	 * Returns the covariance matrix of the given data points [m cols, n rows]
	 */
	public static double[][] covar(double[][] pts) {
		return covar(pts, pts.length);
	}

	/**
	 * Returns the covariance matrix of the first numUsedPts of the given data
	 * points [m cols, n rows]
	 */
	public static double[][] covar(double[][] pts, int numUsedPts) {
		// Single pass: cov = (sum of x_i*x_j - n*mean_i*mean_j) / (n-1). E.g. one column with
		// values 1 and 3: the sum of squares is 10 and the mean is 2, which gives (10 - 2*4) / 1 =
		// 2. With a single point the divisor is 0.
		int numSigs;
		double[] means;
		double[][] covs;

		// make sure that the data is legit befor calculating covariance
		if ((numUsedPts < 1) || (numUsedPts > pts.length))
			return null;
		// The column count comes from the first row. Every used row must be at least that long.
		if ((numSigs = pts[0].length) < 1)
			return null;

		// initialize the means & covariance matrix to 0
		means = new double[numSigs];
		covs = new double[numSigs][numSigs];
		for (int i = 0; i < numSigs; i++) {
			means[i] = 0.0D;
			for (int j = 0; j < numSigs; j++) {
				covs[i][j] = 0.0D;
			}
		}

		// compute element-by-element covariance in single pass
		for (int ptIndx = 0; ptIndx < numUsedPts; ptIndx++) {
			for (int i = 0; i < numSigs; i++) {
				means[i] += pts[ptIndx][i];
				for (int j = 0; j < numSigs; j++) {
					covs[i][j] += pts[ptIndx][i] * pts[ptIndx][j];
				}
			}
		}
		for (int i = 0; i < numSigs; i++)
			means[i] /= numUsedPts;
		for (int i = 0; i < numSigs; i++)
			for (int j = 0; j < numSigs; j++)
				covs[i][j] = (covs[i][j] - numUsedPts * means[i] * means[j])
						/ (numUsedPts - 1);

		return covs;
	}

	/** Max number of iterations to run eigen-math algorithm */
	static final int MAX_EIGEN_ITER = 1000;

	/**
	 * Uses the power method to estimate the dominant eigenvalue of a square,
	 * symmetric matrix. The initial eigenvector estimate is passed in v[],
	 * which is overwritten with the dominant eigenvector estimate. Returns NaN
	 * if an error is encountered
	 */
	public static double dominantEigenvalue(double[][] m, double[] v) {
		// m must be square and v must hold numSigs entries. v is overwritten with the final
		// unit-L1-norm estimate. The loop stops on convergence, on a repeated estimate or after
		// MAX_EIGEN_ITER passes.
		int numSigs;
		double normRange;
		double[] u = null;
		double[] w = null;

		// ensure that the matrix is square
		if ((numSigs = m.length) < 1)
			return Double.NaN;
		if (m[0].length != numSigs)
			return Double.NaN;

		// ensure that the initial eigenvector estimate is legit: that the
		// L1-norm of v is not zero
		normRange = lpNorm(v, 1);
		if (Double.isNaN(normRange) || normRange == 0.0D) {
			return Double.NaN;
		}

		// normalize the initial eigenvector estimate v
		for (int i = 0; i < numSigs; i++) {
			// After this step the entries of v have absolute values summing to 1. The loop keeps
			// this scaling every pass, which lets estimates be compared directly.
			v[i] /= normRange;
		}

		// run the power method iterations to solve for the eigenvector v[]
		boolean cycleFound = false;
		int numIter = 0;
		// Estimates are stored as clones because v is overwritten in place on every pass. Storing
		// v itself would make every stored entry the same array.
		CircularArray prevEigenVecs = new CircularArray(numSigs);
		do {
			numIter++;
			// set u=Av
			u = prod(m, v);

			// compute [u] = u's L1-norm, and make sure that it is not zero
			normRange = lpNorm(u, 1);
			if (Double.isNaN(normRange) || normRange == 0.0D)
				return Double.NaN;

			// set u = u/[u]
			for (int i = 0; i < numSigs; i++)
				u[i] /= normRange;

			// stop if u==v, since the method has converged
			if (!isUnique(u, v)) {
				// u is compared to v with the isUnique tolerance, so convergence means every
				// component agrees within ALLOWED_ERR.
				break;
			}
			// check whether u repeats any of the previous estimates
			for (int i = prevEigenVecs.getNumElements() - 1; 0 <= i; i--) {
				// If u repeats any earlier estimate, the iteration is cycling rather than
				// converging, so the loop stops with the current v.
				w = (double[]) prevEigenVecs.getElement(i);
				if (!isUnique(u, w)) {
					cycleFound = true;
				}
			}

			// stop if the iterations have started cycling
			if (cycleFound)
				break;

			// set v = u for the next iteration
			System.arraycopy(u, 0, v, 0, numSigs);
			// save the current eigenvector estimate to make sure that the next
			// step doesn't reproduce any of these values
			prevEigenVecs.addElement(v.clone());
		} while (numIter < MAX_EIGEN_ITER);

		// set the eigenvalue = v^T*A*v/(v^T*v)
		double vTAv = prod(prod(v, m), v);
		double vTv = prod(v, v);
		// This is the Rayleigh quotient of the last estimate. E.g. m = [[2,0],[0,1]], v = (1,0):
		// v^T*A*v = 2 and v^T*v = 1, which gives 2.
		return (vTv == 0.0D) ? Double.NaN : vTAv / vTv;
	}

	/**
	 * Sets kx[i] = k*x[i] (matrix product)
	 */
	public static double[] prod(double k, double[] x) {
		int n = x.length;
		double[] kx = new double[n];

		for (int i = 0; i < n; i++)
			kx[i] = k * x[i];

		return kx;
	}

	/**
	 * Sets kx[i][j] = k*x[i][j] (matrix product)
	 */
	public static double[][] prod(double k, double[][] x) {
		// x must have at least one row, since the column count is read from x[0].
		int n = x.length;
		int m = x[0].length;
		double[][] kx = new double[n][m];

		for (int i = 0; i < n; i++)
			for (int j = 0; j < m; j++)
				kx[i][j] = k * x[i][j];

		return kx;
	}

	/**
	 * Sets z = x dot y (scalar product)
	 */
	public static double prod(double[] x, double[] y) {
		int n = x.length;
		double s = 0.0D;

		if (n != y.length)
			return Double.NaN;

		for (int i = 0; i < n; i++)
			s += x[i] * y[i];

		return s;
	}

	/**
	 * Sets z[i] = x dot y_col_i (matrix product)
	 */
	public static double[] prod(double[] x, double[][] y) {
		int n = x.length;
		int m = y[0].length;
		// p = 1 makes the outer loop run once. The result is the row vector x^T times y. A size
		// mismatch returns null.
		int p = 1;

		if (n != y.length)
			return null;

		double[] zT = new double[m];
		for (int i = 0; i < p; i++)
			for (int j = 0; j < m; j++) {
				zT[j] = 0.0D;
				for (int k = 0; k < n; k++) {
					zT[j] += x[k] * y[k][j];
				}
			}

		return zT;
	}

	/**
	 * Sets z[i] = x_row_i dot y (matrix product)
	 */
	public static double[] prod(double[][] x, double[] y) {
		int n = x.length;
		int m = x[0].length;
		int p = 1;

		// A length mismatch returns null, not NaN as in the scalar product.
		if (m != y.length)
			return null;

		double[] z = new double[n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < p; j++) {
				z[i] = 0.0D;
				for (int k = 0; k < m; k++) {
					z[i] += x[i][k] * y[k];
				}
			}

		return z;
	}

	/**
	 * Sets z[i][j] = x_row_i dot y_col_j (matrix product)
	 */
	public static double[][] prod(double[][] x, double[][] y) {
		int n = x.length;
		int m = x[0].length;
		int p = y[0].length;

		if (m != y.length)
			return null;

		double[][] z = new double[n][p];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < p; j++) {
				z[i][j] = 0.0D;
				for (int k = 0; k < m; k++) {
					z[i][j] += x[i][k] * y[k][j];
				}
			}

		return z;
	}

	/**
	 * Determines if two numbers are different: returns true if they have
	 * different signs, if their integer parts differ, or if their fractional
	 * parts differ by more than the allowed error (ALLOWED_ERR scaled to the
	 * magnitude of the fractional part); also returns true if one value is
	 * below 2^63 in magnitude and the other is not
	 */
	public static boolean isUnique(double x1, double x2) {
		// NaN has sign 0 and fails both magnitude tests below, so it reaches the final return and
		// counts as unique even against another NaN. Two zeros match here and count as equal.
		int s1 = signOf(x1), s2 = signOf(x2);
		int p1, p2;
		double m1, m2;
		double mErr, allowedMErr;

		// if different signs (or one val is 0 and one val is not 0) then return
		// true
		if (s1 != s2)
			return true;

		// otherwise, if both (abs) values are less than 2^63 (9,223,372,036,854
		// M), then use normal floating point operation to calculate
		if (Math.abs(x1) < 9.223372036854776E18
				&& Math.abs(x2) < 9.223372036854776E18) {

			// find the integer part of each val
			long c1 = (long) Math.floor(Math.abs(x1));
			long c2 = (long) Math.floor(Math.abs(x2));

			// if the integer parts differ, then the values must be unique
			if (c1 != c2)
				return true;

			// otherwise, integer parts are equal, so compare fractional
			// parts
			// to see if they differ by an amount greater than the allowable
			// error
			m1 = Math.abs(x1) - c1;
			m2 = Math.abs(x2) - c2;

			// check easy cases: if one of the decimal parts is zero
			// then don't bother to compute allowable error
			if (m1 == 0.0D)
				return (m2 > ALLOWED_ERR);
			if (m2 == 0.0D)
				return (m1 > ALLOWED_ERR);

			// calculate the allowable error in the factional parts
			p1 = (int) Math.floor(Math.log(m1) / Math.log(10.0D));
			p2 = (int) Math.floor(Math.log(m2) / Math.log(10.0D));

			// if the exponents of the decimal parts differ, then the
			// values are unique
			if (p1 != p2)
				return true;

			// otherwise, calculate the difference in the decimal parts
			mErr = Math.abs(m2 - m1);

			// if the difference between the decimal parts is greater than the
			// allowable error, then return true: otherwise, return false
			allowedMErr = ALLOWED_ERR * Math.pow(10.0D, p1);
			return (mErr > 0.0D && mErr > allowedMErr);
		} // end if-block to handle normal numbers: <9,223,372,036,854 M

		// else, if both (abs) values are greater than 2^63, then use big
		// decimal
		else if (Math.abs(x1) > 9.223372036854776E18
				&& Math.abs(x2) > 9.223372036854776E18) {

			// Any double this large is a whole number, so two distinct values always differ in
			// integer part. The fraction steps below only run for values whose integer parts are
			// equal.
			BigDecimal X1 = new BigDecimal(x1 + "");
			BigDecimal X2 = new BigDecimal(x2 + "");
			BigInteger c1 = X1.abs().toBigInteger();
			BigInteger c2 = X2.abs().toBigInteger();

			// if the integer parts differ, then the values must be unique
			if (!c1.equals(c2))
				return true;

			// otherwise, integer parts are equal, so compare fractional
			// parts to see if they differ by an amount greater than the
			// allowable error
			BigDecimal M1 = X1.abs().subtract(new BigDecimal(c1));
			BigDecimal M2 = X2.abs().subtract(new BigDecimal(c2));

			// check easy cases: if one of the decimal parts is zero
			// then don't bother to compute allowable error
			if (M1.equals(new BigDecimal("0")))
				return (M2.compareTo(new BigDecimal("" + ALLOWED_ERR)) == 1) ? true
						: false;
			if (M2.equals(new BigDecimal("0")))
				return (M1.compareTo(new BigDecimal("" + ALLOWED_ERR)) == 1) ? true
						: false;

			// calculate the allowable error in the factional parts
			p1 = (int) Math.floor(Math.log(M1.doubleValue())
					/ Math.log(10.0D));
			p2 = (int) Math.floor(Math.log(M2.doubleValue())
					/ Math.log(10.0D));

			// if the exponents of the decimal parts differ, then the
			// values are unique
			if (p1 != p2)
				return true;

			// otherwise, calculate the difference in the decimal parts
			BigDecimal MERR = M2.subtract(M1).abs();

			// if the difference between the decimal parts is greater than the
			// allowable error, then return true: otherwise, return false
			BigDecimal allowedMERR = MERR.movePointRight(p1);
			return (MERR.compareTo(new BigDecimal("0")) > 0
					&& MERR.compareTo(allowedMERR) > 0) ? true : false;

		} // end-if: both numbers are biggher than 2^63 - use BigDecimal

		// This is also reached when either magnitude is exactly 2^63, and for NaN inputs.
		return true; // one number is big, while the other is small - therefore,
						// they are unique
	}

	/**
	 * Tests each index in two vectors of n dimensions for uniqueness - if a
	 * unique dimension is found, then returns true, otherwise returns false
	 */
	public static boolean isUnique(double[] x1, double[] x2) {
		if (x1.length != x2.length)
			return true;
		for (int i = 0; i < x1.length; i++) {
			if (isUnique(x1[i], x2[i]))
				return true;
		}
		return false;
	}

	/**
	 * Method for comparing two byte arrays for uniqueness
	 * <p>
	 * If exactly one of the values is null, returns true
	 * <p>
	 * if values are both null, then they return false, since they appear equal
	 * <p>
	 * If values are not the same length, they return true
	 * <p>
	 * If values at any index are not equal, returns true
	 */
	public static boolean isUnique(byte b0[][], byte b1[][]) {
		if ((b0 == null) && (b1 == null))
			return false;
		else if ((b0 == null) && (b1 != null))
			return true;
		else if ((b0 != null) && (b1 == null))
			return true;
		else if (b0.length != b1.length)
			return true;
		// have i match
		for (int i = 0; i < b0.length; i++) {
			// Arrays.equals counts two null rows as equal, matching the whole-array rule above.
			if (!Arrays.equals(b0[i], b1[i]))
				return true;
		}
		return false;
	}

	/**
	 * Method for comparing two Comparable arrays. Returns if any values are
	 * "<code>not</code> equal" at any cell or if array sizes are not equal.
	 */
	public static boolean isUnique(Comparable<?> x1[], Comparable<?> x2[]) {
		if (x1.length != x2.length) {
			return true;
		}
		for (int i = 0; i < x1.length; i++) {
			try {
				// A null in x1 counts as equal whatever x2 holds at that index.
				if (x1[i] == null) {
					// skip non-initialized values
					continue;
				}
				if (UserMath.COMPARE_TO_METHOD == null) {
					throw new RuntimeException("compareTo method not defined");
				}
				// compareTo is called by reflection, so elements typed only as Comparable<?> can
				// be compared. Any nonzero result counts as different.
				Object result = UserMath.COMPARE_TO_METHOD.invoke(x1[i],
						new Object[] { x2[i] });

				// 0 is equal, and 1 o -1 are deemed to not be equal
				if (((Integer) result).intValue() != 0) {
					// element are deemed to not be equal, can return unique
					return true;
				}
				// otherwise is equal, go to next value/index
			} catch (SecurityException e) {
                // Every failure is logged and then rethrown unchecked, so one bad pair stops the
                // whole comparison.
                log.log(Level.WARNING,
						"Unable to compare values: {0}", UserToolkit.getErrorMessage(e));
				throw new RuntimeException("unable to invoke compareTo method",
						e);
			} catch (IllegalArgumentException e) {
                log.log(Level.WARNING,
						"Unable to compare values: {0}", UserToolkit.getErrorMessage(e));
				throw new RuntimeException("unable to invoke compareTo method",
						e);
			} catch (IllegalAccessException e) {
                log.log(Level.WARNING,
						"Unable to compare values: {0}", UserToolkit.getErrorMessage(e));
				throw new RuntimeException("unable to invoke compareTo method",
						e);
			} catch (InvocationTargetException e) {
                log.log(Level.WARNING,
						"Unable to compare values: {0}", UserToolkit.getErrorMessage(e));
				throw new RuntimeException("unable to invoke compareTo method",
						e);
			}
		}
		return false;
	}

	/**
	 * Method for comparing two Comparable arrays, which is know to contain
	 * Number values. This replaces <code>isUnique(Comparable[] , Comparable[])
	 * </code>
	 * <p>
	 * Returns if any values are "<code>not</code> equal" at any cell or if
	 * array sizes are not equal.
	 */
	private static boolean isUniqueNumbers(Object[] o1, Object[] o2) {
		if ((o1 == null) && (o2 == null)) {
			return false;
		} else if (o1 == null) {
			return true;
		} else if (o2 == null) {
			return true;
		} else if (o1.length != o2.length) {
			return true;
		}
		Number n1 = null;
		Number n2 = null;
		for (int i = 0; i < o1.length; i++) {
			// the values are known to be Numbers
			n1 = (Number) o1[i];
			n2 = (Number) o2[i];
			// A null entry becomes NaN, and NaN never matches under isUnique, so a point holding a
			// null always gets its own group.
			if (isUnique((n1 == null) ? Double.NaN : n1.doubleValue(),
					(n2 == null) ? Double.NaN : n2.doubleValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Method which is similar to <code>getUniquePoints(double[][],int)</code>,
	 * except that this method, instead of map an array of unique indices,
	 * returns array with the matching index of other values.
	 * <p>
	 * For example, assume pts = [1,4,5,4,5,1], the method would return [0, 1,
	 * 2, 1, 2, 0], and could be considered as grouping the first argument into
	 * by uniqueness. The index into the array represent the index into the
	 * <code>pts</code> array, and the value represent the <i>class </i> the
	 * value belongs too. Similarly, the <code>pts</code> array could be
	 * represented as: [ [0,1], [1,4], [2,5],[1,4], [2,5], [0,1] ], which fairly
	 * clearly illustrates the meaning of the <i>markers</i>.
	 * <p>
	 * An exception is thrown if the method runs out of memory.
	 *
	 * @return the class marker of each point, or null if the data in pts[] is
	 *         corrupt. note: row 0 is always == 0:<i>class 0</i>
	 */
	public static int[] getUniqueMarkers(double[][] pts, int numUsedPts)
			throws Exception {

		int uniqMarker;
		int[] uniqMarkers;

		// make sure that the pts[][] array exists and contains data correctly
		if ((numUsedPts < 1) || (numUsedPts > pts.length))
			return null;
		if (pts[0].length < 1)
			return null;

		// initialize a 1d array to store the marker (a.k.a. class) for each
		// point: each element is initialized to -1
		try {
			// Any Throwable from the allocation is turned into a checked Exception, so callers see
			// it through the declared throws.
			uniqMarkers = new int[numUsedPts];
			for (int i = 0; i < numUsedPts; i++)
				uniqMarkers[i] = -1;
		} catch (Throwable t) {
			throw new Exception("Out-of-memory error");
		}

		// for each i, if pts[i] is not already been accounted for, then find
		// all equivs to pts[i] and assign that group the current uniqMarker
		uniqMarker = 0;
		// Row j joins a group only if it matches that group's first row i. Tolerance matching is
		// not transitive, so which rows end up grouped depends on row order. Markers are numbered
		// in order of first appearance, so row 0 always gets 0.
		for (int i = 0; i < numUsedPts; i++) {
			if (uniqMarkers[i] == -1) {
				uniqMarkers[i] = uniqMarker;
				for (int j = i + 1; j < numUsedPts; j++) {
					if ((uniqMarkers[j] == -1) && !isUnique(pts[i], pts[j]))
						uniqMarkers[j] = uniqMarker;
				}
				uniqMarker++;
			}
		}
		return uniqMarkers;
	}

	/**
	 * Determines which of the <code>numUsedPts</code> data points in the
	 * specified pts array build up the set of unique points, and then returns
	 * them as an integer array of indices in pts[]
	 *
	 * @param pts
	 *            -- array of numUsedPts data points to be tested
	 * @param numUsedPts
	 *            -- number of data points which are used in pts array
	 * @return array of indices of unique points, or null if the
	 *         data in pts[] is corrupt
	 */
	public static int[] getUniquePoints(double[][] pts, int numUsedPts)
			throws Exception {

		int[] uniqIndices, uniqMarkers;
		int maxUniqIndx, numUniqPts;

		// if points cannot be accumulated, then return null
		uniqMarkers = getUniqueMarkers(pts, numUsedPts);
		if (uniqMarkers == null)
			return null;

		// get the maximum index in the uniqMarkers[] array: the number of
		// unique values is 1 greater than this value
		maxUniqIndx = -1;
		for (int i = 0; i < uniqMarkers.length; i++)
			if (uniqMarkers[i] > maxUniqIndx)
				maxUniqIndx = uniqMarkers[i];
		numUniqPts = maxUniqIndx + 1;
		// if there were any unique values found in uniqMarkers[], then store the
		// corresponding index into pts[] in the uniqIndices[] array
		try {
			uniqIndices = new int[numUniqPts];
			for (int i = 0; i < numUniqPts; i++)
				uniqIndices[i] = -1;
		} catch (Throwable t) {
			throw new Exception("Out-of-memory error");
		}
		for (int i = 0; i < uniqMarkers.length; i++) {
			// Later rows overwrite earlier ones, so each entry ends up holding the last row of its
			// group, not the first. Every marker from 0 to maxUniqIndx is used, so no entry stays
			// -1.
			uniqIndices[uniqMarkers[i]] = i;
		}
		return uniqIndices;
	}

	/**
	 * Method for getting the indices of the unique points in a
	 * <code>DataPoint</code> array. See
	 * <code>getUniquePoints(double[][],int)</code>
	 */
	public static int[] getUniquePoints(DataPoint pts[], int numUsedPts)
			throws Exception {

		int[] uniqIndices, uniqMarkers;
		int maxUniqIndx, numUniqPts;

		// if points cannot be accumulated, then return null
		uniqMarkers = getUniqueMarkers(pts, numUsedPts);
		if (uniqMarkers == null)
			return null;

		// get the maximum index in the uniqMarkers[] array: the number of
		// unique values is 1 greater than this value
		maxUniqIndx = -1;
		for (int i = 0; i < uniqMarkers.length; i++)
			if (uniqMarkers[i] > maxUniqIndx)
				maxUniqIndx = uniqMarkers[i];
		numUniqPts = maxUniqIndx + 1;

		// if there were any unique values found in uniqMarkers[], then store
		// the corresponding index into pts[] in the uniqIndices[] array
		try {
			uniqIndices = new int[numUniqPts];
			for (int i = 0; i < numUniqPts; i++)
				uniqIndices[i] = -1;
		} catch (Throwable t) {
			throw new Exception("Out-of-memory error");
		}
		for (int i = 0; i < uniqMarkers.length; i++) {
			uniqIndices[uniqMarkers[i]] = i;
		}
		return uniqIndices;
	}

	/**
	 * Method for getting unique class markers for the values in the given
	 * <code>DataPoint</code> array (see
	 * <code>getUniqueMarkers(double[][],int)</code>.
	 */
	public static int[] getUniqueMarkers(DataPoint pts[], int numUsedPts)
			throws Exception {

		int[] uniqMarkers;
		int uniqMarker;

		// make sure that the pts[] array exists and contains data correctly
		if (pts == null) {
			return null;
		}
		if (pts[0].getNumVals() < 1) {
			return null;
		}

		// initialize a 1d array to store the marker (a.k.a. class) for each
		// point: each element is initialized to -1
		try {
			uniqMarkers = new int[numUsedPts];
		} catch (Throwable t) {
			throw new Exception("Out-of-memory error");
		}
		Arrays.fill(uniqMarkers, -1);

		// for each i, if pts[i] is not already been accounted for, then
		// find all equivs to pts[i] and assign that group the current
		// uniqMarker
		uniqMarker = 0;
		// Markers come from numUsedPts, not pts.length. pts[0] must exist and hold at least one
		// value.
		for (int i = 0; i < uniqMarkers.length; i++) {
			if (uniqMarkers[i] == -1) {
				uniqMarkers[i] = uniqMarker;
				for (int j = i + 1; j < uniqMarkers.length; j++) {
					if ((uniqMarkers[j] == -1)
							&& !isUniqueNumbers(pts[i].getVals(), pts[j]
									.getVals())) {
						uniqMarkers[j] = uniqMarker;
					}
				}
				uniqMarker++;
			}
		}
		return uniqMarkers;
	}

	/**
	 * Determines which of the <code>numUsedPts</code> data points in the
	 * specified pts and byPts arrays build up the set of unique points, and
	 * then returns them as an integer array of indices in pts[]
	 *
	 * @param pts
	 *            -- array of numUsedPts double data points to be tested
	 * @param byPts
	 *            -- array of numUsedPts byte[][] data points to be tested
	 * @param numPtsUsed
	 *            -- number of data points which are used in pts array
	 * @return array of indices of unique points, or null if the
	 *         data in pts[] is corrupt
	 */
	public static int[] getUniquePoints(double[][] pts, byte[][][] byPts,
			int numPtsUsed) throws Exception {
		int[] uniqIndices, uniqMarkers;
		int maxUniqIndx, numUniqPts;

		// if points cannot be accumulated, then return null
		uniqMarkers = getUniqueMarkers(pts, byPts, numPtsUsed);
		if (uniqMarkers == null)
			return null;

		// get the maximum index in the uniqMarkers[] array: the number of
		// unique values is 1 greater than this value
		maxUniqIndx = -1;
		for (int i = 0; i < uniqMarkers.length; i++)
			if (uniqMarkers[i] > maxUniqIndx)
				maxUniqIndx = uniqMarkers[i];
		numUniqPts = maxUniqIndx + 1;
		// if there were any unique values found in uniqMarkers[], then store the
		// corresponding index into pts[] in the uniqIndices[] array
		try {
			uniqIndices = new int[numUniqPts];
			for (int i = 0; i < numUniqPts; i++)
				uniqIndices[i] = -1;
		} catch (Throwable t) {
			throw new Exception("Out-of-memory error");
		}
		for (int i = 0; i < uniqMarkers.length; i++) {
			uniqIndices[uniqMarkers[i]] = i;
		}
		return uniqIndices;
	}

	/**
	 * Determines the class markers that correspond to each of the pts and
	 * byPts[] data points
	 *
	 * @param pts
	 *            -- array of the first numUsedPts data points [numPts, numDims]
	 * @param byPts
	 *            -- array of the corresponding byte[][] data points
	 * @param numUsedPts
	 *            -- number of data points to be used
	 * @return array [] containing the class marker corresponding to each data
	 *         point (see <code>getUniqueMarkers(double[][],int)</code>)
	 * @see getUniquePoints( double[][], byte[][][], int )
	 * @see isUnique( double[], double[] )
	 * @see isUnique( byte[][], byte[][] )
	 */
	public static int[] getUniqueMarkers(double[][] pts, byte[][][] byPts,
			int numUsedPts) throws Exception {
		int uniqMarker;
		int[] uniqMarkers;

		// make sure that the pts[][] array exists and contains data correctly
		if ((numUsedPts < 1) || (numUsedPts > pts.length))
			return null;
		if (pts[0].length < 1)
			return null;

		// initialize a 1d array to store the marker (a.k.a. class) for each
		// point: each element is initialized to -1
		try {
			uniqMarkers = new int[numUsedPts];
			for (int i = 0; i < numUsedPts; i++)
				uniqMarkers[i] = -1;
		} catch (Throwable t) {
			throw new Exception("Out-of-memory error");
		}

		// for each i, if pts[i] is not already been accounted for, then find
		// all equivs to pts[i] and assign that group the current uniqMarker
		uniqMarker = 0;
		for (int i = 0; i < numUsedPts; i++) {
			if (uniqMarkers[i] == -1) {
				uniqMarkers[i] = uniqMarker;
				for (int j = i + 1; j < numUsedPts; j++) {
					// Two rows share a marker only if their double values and their byte values
					// both match.
					if ((uniqMarkers[j] == -1) && !isUnique(pts[i], pts[j])
							&& !isUnique(byPts[i], byPts[j]))
						uniqMarkers[j] = uniqMarker;
				}
				uniqMarker++;
			}
		}
		return uniqMarkers;
	}

	/**
	 * Method which returns an integer array of indices into the pts[],
	 * byPts[][] AND compPts[][] data points which contain "unique data".
	 *
	 * @see isUnique( Comparable[], Comparable[] )
	 */
	public static int[] getUniquePoints(Comparable<?> compPts[][],
			double[][] pts, byte[][][] byPts, int numPtsUsed) throws Exception {
		int[] uniqIndices, uniqMarkers;
		int maxUniqIndx, numUniqPts;

		// if points cannot be accumulated, then return null
		uniqMarkers = getUniqueMarkers(compPts, pts, byPts, numPtsUsed);
		if (uniqMarkers == null)
			return null;

		// get the maximum index in the uniqMarkers[] array: the number of
		// unique values is 1 greater than this value
		maxUniqIndx = -1;
		for (int i = 0; i < uniqMarkers.length; i++) {
			if (uniqMarkers[i] > maxUniqIndx) {
				maxUniqIndx = uniqMarkers[i];
			}
		}
		numUniqPts = maxUniqIndx + 1;
		// if there were any unique values found in uniqMarkers[], then store the
		// corresponding index into pts[] in the uniqIndices[] array
		try {
			uniqIndices = new int[numUniqPts];
			for (int i = 0; i < numUniqPts; i++) {
				uniqIndices[i] = -1;
				// array is now ready for population. see next for loop
			}
		} catch (Throwable t) {
			throw new Exception("Out-of-memory error");
		}
		for (int i = 0; i < uniqMarkers.length; i++) {
			uniqIndices[uniqMarkers[i]] = i;
		}
		return uniqIndices;
	}

	/** Equivs to <code>getUniqueMarkers(double*,byte*,int)</code> also */
	public static int[] getUniqueMarkers(Comparable<?>[][] compPts,
			double[][] pts, byte[][][] byPts, int numUsedPts) throws Exception {
		int uniqMarker;
		int[] uniqMarkers;

		// make sure that the pts[][] array exists and contains data correctly
		if ((numUsedPts < 1) || (numUsedPts > pts.length))
			return null;
		// All three parts are summed, so a row with no doubles still passes when the other parts
		// are non-empty.
		if (pts[0].length + compPts.length + byPts[0].length < 1)
			return null;

		// initialize a 1d array to store the marker (a.k.a. class) for each
		// point: each element is initialized to -1
		try {
			uniqMarkers = new int[numUsedPts];
			for (int i = 0; i < numUsedPts; i++)
				uniqMarkers[i] = -1;
		} catch (Throwable t) {
			throw new Exception("Out-of-memory error");
		}

		// for each i, if pts[i] is not already been accounted for, then find
		// all equivs to pts[i] and assign that group the current uniqMarker
		uniqMarker = 0;
		for (int i = 0; i < numUsedPts; i++) {
			if (uniqMarkers[i] == -1) {
				uniqMarkers[i] = uniqMarker;
				for (int j = i + 1; j < numUsedPts; j++) {
					// Rows must match in all three arrays to share a marker.
					if ((uniqMarkers[j] == -1) && !isUnique(pts[i], pts[j])
							&& !isUnique(byPts[i], byPts[j])
							&& !isUnique(compPts[i], compPts[j])) {
						uniqMarkers[j] = uniqMarker;
					}
				}
				uniqMarker++;
			}
		}
		return uniqMarkers;
	}

	/**
	 * Returns the indices of the unique points in a Comparable array.
	 */
	public static int[] getUniquePoints(Comparable<?>[][] pts, int numPtsUsed)
			throws Exception {
		int[] uniqIndices, uniqMarkers;
		int maxUniqIndx, numUniqPts;

		// if points cannot be accumulated, then return null
		uniqMarkers = getUniqueMarkers(pts, numPtsUsed);
		if (uniqMarkers == null) {
			return null;
		}

		// get the maximum index in the uniqMarkers[] array: the number of
		// unique values is 1 greater than this value
		maxUniqIndx = -1;
		for (int i = 0; i < uniqMarkers.length; i++) {
			if (uniqMarkers[i] > maxUniqIndx) {
				maxUniqIndx = uniqMarkers[i];
			}
		}
		numUniqPts = maxUniqIndx + 1;
		// if there were any unique values found in uniqMarkers[], then store the
		// corresponding index into pts[] in the uniqIndices[] array
		try {
			uniqIndices = new int[numUniqPts];
			for (int i = 0; i < numUniqPts; i++) {
				uniqIndices[i] = -1;
				// array is now ready for population. see next for loop
			}
		} catch (Throwable t) {
			throw new Exception("Out-of-memory error");
		}
		for (int i = 0; i < uniqMarkers.length; i++) {
			uniqIndices[uniqMarkers[i]] = i;
		}
		return uniqIndices;
	}

	/**
	 * Method for getting the class markers from a Comparable array. See
	 * <code>getUniqueMarkers(double[][],int)</code> using
	 * <code>isUnique( Comparable[],Comparable[] )</code>.
	 *
	 * @see isUnique( Comparable[], Comparable[] )
	 */
	public static int[] getUniqueMarkers(Comparable<?>[][] pts, int numUsedPts)
			throws Exception {
		int uniqMarker;
		int[] uniqMarkers;

		// make sure that the pts[][] array exists and contains data correctly
		if ((numUsedPts < 1) || (numUsedPts > pts.length)) {
			return null;
		}
		if (pts[0].length < 1) {
			return null;
		}

		// initialize a 1d array to store the marker (a.k.a. class) for each
		// point: each element is initialized to -1
		try {
			uniqMarkers = new int[numUsedPts];
			for (int i = 0; i < numUsedPts; i++) {
				uniqMarkers[i] = -1;
			}
		} catch (Throwable t) {
			throw new Exception("Out-of-memory error");
		}

		// for each i, if pts[i] is not already been accounted for, then find
		// all equivs to pts[i] and assign that group the current uniqMarker
		uniqMarker = 0;
		for (int i = 0; i < numUsedPts; i++) {
			if (uniqMarkers[i] == -1) {
				uniqMarkers[i] = uniqMarker;
				for (int j = i + 1; j < numUsedPts; j++) {
					if ((uniqMarkers[j] == -1) && !isUnique(pts[i], pts[j])) {
						uniqMarkers[j] = uniqMarker;
					}
				}
				uniqMarker++;
			}
		}
		return uniqMarkers;
	}

	/**
	 * Method for getting unique values from a byte[][][] array: see
	 * <code>isUnique( byte[][], byte[][] )</code>.
	 *
	 * @see isUnique( byte[][], byte[][] )
	 */
	public static int[] getUniquePoints(byte[][][] pts, int numPtsUsed)
			throws Exception {
		int[] uniqIndices, uniqMarkers;
		int maxUniqIndx, numUniqPts;

		// if points cannot be accumulated, then return null
		uniqMarkers = getUniqueMarkers(pts, numPtsUsed);
		if (uniqMarkers == null) {
			return null;
		}

		// get the maximum index in the uniqMarkers[] array: the number of
		// unique values is 1 greater than this value
		maxUniqIndx = -1;
		for (int i = 0; i < uniqMarkers.length; i++) {
			if (uniqMarkers[i] > maxUniqIndx) {
				maxUniqIndx = uniqMarkers[i];
			}
		}
		numUniqPts = maxUniqIndx + 1;
		// if there were any unique values found in uniqMarkers[], then store the
		// corresponding index into pts[] in the uniqIndices[] array
		try {
			uniqIndices = new int[numUniqPts];
			for (int i = 0; i < numUniqPts; i++) {
				uniqIndices[i] = -1;
			}
		} catch (Throwable t) {
			throw new Exception("Out-of-memory error");
		}
		// array is now ready for population. see next for loop
		for (int i = 0; i < uniqMarkers.length; i++) {
			uniqIndices[uniqMarkers[i]] = i;
		}
		return uniqIndices;
	}

	/**
	 * Method for getting class markers from data points in a byte[][][] array.
	 * See <code>getUniqueMarkers(double[][],int)</code>
	 *
	 * @see isUnique( byte[][], byte[][] )
	 */
	public static int[] getUniqueMarkers(byte[][][] pts, int numUsedPts)
			throws Exception {

		int uniqMarker;
		int[] uniqMarkers;

		// make sure that the pts[][] array exists and contains data correctly
		if ((numUsedPts < 1) || (numUsedPts > pts.length))
			return null;
		if (pts[0].length < 1)
			return null;

		// initialize a 1d array to store the marker (a.k.a. class) for each
		// point: each element is initialized to -1
		try {
			uniqMarkers = new int[numUsedPts];
			for (int i = 0; i < numUsedPts; i++)
				uniqMarkers[i] = -1;
		} catch (Throwable t) {
			throw new Exception("Out-of-memory error");
		}

		// for each i, if pts[i] is not already been accounted for, then find
		// all equivs to pts[i] and assign that group the current uniqMarker
		uniqMarker = 0;
		for (int i = 0; i < numUsedPts; i++) {
			if (uniqMarkers[i] == -1) {
				uniqMarkers[i] = uniqMarker;
				for (int j = i + 1; j < numUsedPts; j++) {
					if ((uniqMarkers[j] == -1) && !isUnique(pts[i], pts[j]))
						uniqMarkers[j] = uniqMarker;
				}
				uniqMarker++;
			}
		}
		return uniqMarkers;
	}

	/**
	 * Tests each data point in the pts[] array for minima or maxima in any
	 * dimension: data points which are minima or maxima are retuned as an array
	 * of their indices into pts[].
	 *
	 * @return int[] with values being index into actual pts passed to this
	 *         method: ie, <br> for i : { <br> double[] valsAtRow_i = pts[ int[i]
	 *         ]; <br>
	 */
	public static int[] getMinMaxPoints(double[][] pts, int numUsedPts)
			throws Exception {

		double[] minVals, maxVals;
		IntVector[] minIndices, maxIndices;
		Vector<Integer> minMaxIndicesVec;
		int[] minMaxIndices;
		int indx;
		int numSigs;

		// make sure that the pts[][] array exists and contains data correctly
		if ((numUsedPts < 1) || (numUsedPts > pts.length))
			return null;
		if ((numSigs = pts[0].length) < 1)
			return null;

		// allocate the minima and maxima values for each signature dimension
		// i, and the minima and maxima index vectors which hold the index of
		// the minima/maxima values for each signature dimension i
		minIndices = new IntVector[numSigs];
		maxIndices = new IntVector[numSigs];
		minVals = new double[numSigs];
		maxVals = new double[numSigs];

		// for each data point in the passed array, consider it for minima or
		// maxima in any dimension
		for (int i = 0; i < numUsedPts; i++) {
			for (int j = 0; j < numSigs; j++) {
				// initialize the minima and maxima for dimension j
				if (i == 0) {
					// Row 0 seeds both extremes, so its index starts in both the minimum and the
					// maximum lists.
					minVals[j] = pts[i][j];
					minIndices[j] = new IntVector();
					maxVals[j] = pts[i][j];
					maxIndices[j] = new IntVector();
				} else
				// closer to minima than previously found
				if (pts[i][j] < minVals[j]) {
					minVals[j] = pts[i][j];
					minIndices[j].removeAllElements();
				}
				// closer to maxima than previously found
				else if (pts[i][j] > maxVals[j]) {
					maxVals[j] = pts[i][j];
					maxIndices[j].removeAllElements();
				}

				// minima or maxima for dimension j
				if (!isUnique(minVals[j], pts[i][j])) {
					minIndices[j].add(i);
				}
				if (!isUnique(maxVals[j], pts[i][j])) {
					maxIndices[j].add(i);
				}
			}
		}

		// push all minima or maxima indices into a vector, then convert to
		// array
		minMaxIndicesVec = new Vector<Integer>();
		// Output order: dimension 0 minima, dimension 0 maxima, dimension 1 minima, and so on,
		// with each row index appearing only once.
		for (int i = 0; i < numSigs; i++) {
			// minima vals for dimension i
			for (int j = 0; j < minIndices[i].size(); j++) {
				// if not already in the vector that keeps track of all
				// minima, push this index into it
				indx = minIndices[i].elementAt(j).intValue();
				if (minMaxIndicesVec.indexOf(new Integer(indx)) == -1) {
					minMaxIndicesVec.add(minIndices[i].elementAt(j));
				}
			}
			// maxima vals for dimension i
			for (int j = 0; j < maxIndices[i].size(); j++) {
				indx = maxIndices[i].elementAt(j).intValue();
				if (minMaxIndicesVec.indexOf(new Integer(indx)) == -1) {
					minMaxIndicesVec.add(maxIndices[i].elementAt(j));
				}
			}
		}
		minMaxIndices = new int[minMaxIndicesVec.size()];
		for (int i = 0; i < minMaxIndicesVec.size(); i++) {
			minMaxIndices[i] = minMaxIndicesVec.elementAt(i).intValue();
		}

		return minMaxIndices;
	}

	/**
	 * Finds the preferred minima and maxima points along each dimension of the
	 * matrix pts, and returns them as an array pe = [ (p_ik) ], where p_ik is
	 * the index into data row i of the the preferred minimum or maximum point
	 * along dimension k.
	 *
	 * @param pts
	 *            -- data matrix whose dimensions are [ numPts x numDims ]
	 * @param numUsedPts
	 *            -- number of points from pts to use
	 * @exception Exception
	 *                -- if there is a problem accessing the data matrix
	 * @return -- 1d array of size =< 2*pts[0].length of preferred row indices
	 */
	public static int[] getPrefMinMaxPoints(double[][] pts, int numUsedPts)
			throws Exception {
		double[] minVals, maxVals;
		int[] minIndices, maxIndices;
		Vector<Integer> prefMinMaxIndicesVec;
		int[] prefMinMaxIndices;
		int numSigs;
		Integer indx;

		// make sure that the pts[][] array exists and contains data correctly
		if ((numUsedPts < 1) || (numUsedPts > pts.length))
			return null;
		if ((numSigs = pts[0].length) < 1)
			return null;

		// allocate the minima and maxima values for each signature dimension
		// i, and the minima and maxima indices for each signature dimension i
		minVals = new double[numSigs];
		maxVals = new double[numSigs];
		minIndices = new int[numSigs];
		maxIndices = new int[numSigs];

		// for each data point in the passed array, consider it for minima or
		// maxima in any dimension
		for (int i = 0; i < numUsedPts; i++) {
			for (int j = 0; j < numSigs; j++) {
				// initialize the minima and maxima for dimension j
				if (i == 0) {
					minVals[j] = pts[i][j];
					minIndices[j] = i;
					maxVals[j] = pts[i][j];
					maxIndices[j] = i;
				} else
				// closer to minima than previously found
				if (pts[i][j] < minVals[j]) {
					// Strict comparisons keep the first row among exact ties. Each dimension adds
					// at most one minimum and one maximum, so there are at most 2 * numSigs
					// indices.
					minVals[j] = pts[i][j];
					minIndices[j] = i;
				} else
				// closer to maxima than previously found
				if (pts[i][j] > maxVals[j]) {
					maxVals[j] = pts[i][j];
					maxIndices[j] = i;
				}
			}
		}

		// push all minima or maxima indices into a vector, then convert to
		// array, and return
		prefMinMaxIndicesVec = new Vector<Integer>();
		for (int i = 0; i < numSigs; i++) {
			// minima vals for dimension i
			indx = new Integer(minIndices[i]);
			if (prefMinMaxIndicesVec.indexOf(indx) == -1) {
				prefMinMaxIndicesVec.add(indx);
			}

			// maxima vals for dimension i
			indx = new Integer(maxIndices[i]);
			if (prefMinMaxIndicesVec.indexOf(indx) == -1) {
				prefMinMaxIndicesVec.add(indx);
			}
		}
		prefMinMaxIndices = new int[prefMinMaxIndicesVec.size()];
		for (int i = 0; i < prefMinMaxIndicesVec.size(); i++) {
			prefMinMaxIndices[i] = prefMinMaxIndicesVec.elementAt(i).intValue();
		}

		return prefMinMaxIndices;
	}

	/**
	 * sorts elements of 1d array a[] in ascending order using the bubble sort
	 * technique, and also sorts maps[] by following the moves of the a[]
	 * elements
	 */
	private static void sort(double[] a, int[] maps) {
		int n = a.length;
		double t = 0;
		int tm;
		for (int i = 0; i < n - 1; i++) {
			for (int j = 0; j < n - 1 - i; j++) {
				// The strict < never swaps equal values, so equal elements keep their order in
				// both a and maps.
				if (a[j + 1] < a[j]) {
					t = a[j];
					a[j] = a[j + 1];
					a[j + 1] = t;

					// update map's []
					tm = maps[j];
					maps[j] = maps[j + 1];
					maps[j + 1] = tm;
				}
			}
		}
	}

	/**
	 * This class doesn't do anything different from a Vector, but it enables us
	 * to have 2 different types of vector objects in our namespace which have
	 * identical methods. We need this for containing 1d vectors of int values
	 * in a variable which must be used as a 1d/2d array.
	 */
	public static class IntVector extends Vector<Integer> {
	}

}
