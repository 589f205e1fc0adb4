package com.solralia.core;

import java.util.Arrays;

/*******************************************************************************
 * <pre>Utility scientific methods, only requires core java API</pre>
 ******************************************************************************/
public class util {

/**
 * Add two arrays element-wise
 * @param x
 * @param y
 * @return array 
 */
public static double[] add(double[] x, double[] y){
	double[] s = new double[x.length];
	for (int i=0;i<x.length;i++){s[i] = x[i]+y[i];}
	return s;
}

/**
 * Add a constant value to an array
 * @param x
 * @param c
 * @return array 
 * @see #add(double[], double[])
 * */
public static double[] add(double[] x, double c){
	return add(x,mult(ones(x.length),c));
}

/**
 * Add a constant value to a matrix
 * @param x
 * @param c
 * @return matrix 
 * @see #add(double[], double[])
 * */
public static double[][] add(double[][] x, double c){
	double[][] y = copy(x);
	for (int i=0;i<nrows(x);i++){
		for (int j=0;j<ncols(x);j++){
			y[i][j] += c;
		}
	}
	return y;
}

/**
 * Add two matrices
 * @param x
 * @param y
 * @return matrix 
 * @see #add(double[], double[])
 * */
public static double[][] add(double[][] x, double[][] y){
	double[][] s = dim(size(x));
	for (int i=0;i<nrows(x);i++){
		for (int j=0;j<ncols(x);j++){
			s[i][j] = x[i][j] + y[i][j];
		}
	}
	return s;
}

/**
 * Add a column to a matrix
 * @param x
 * @param c
 * @return matrix 
 * @see #addrow(double[][], double[])
 */
public static double[][] addcol(double[][] x, double[] c){
	int n1 = ncols(x);
	double[][] z = new double[x.length][n1+1];
	for (int i=0;i<nrows(x);i++){
		// Every row of x is assumed to be as wide as row 0. c needs at least one entry per row.
		System.arraycopy(x[i],0,z[i], 0, n1);
	}
	for (int i=0;i<nrows(x);i++){
		z[i][n1] = c[i];
	}
	return z;
}

/**
 * Add a row to a matrix
 * @param x
 * @param r
 * @return matrix 
 * @see #addcol(double[][], double[])
 */
public static double[][] addrow(double[][] x, double[] r){
	int n1 = nrows(x);
	double[][] z = new double[n1+1][ncols(x)];
	for (int i=0;i<n1;i++){
		System.arraycopy(x[i],0,z[i], 0, ncols(x));
	}
	// r must have at least ncols(x) entries. Any extra entries are ignored.
	System.arraycopy(r,0,z[n1], 0, ncols(x));
	return z;
}

/**
 * Append a single element to an array
 * @param x array
 * @param y element
 * @return array 
 * @see #append(int[], int[])
 * @see #del(int[], int)
 */
public static int[] append(int[] x, int y){
	int n1 = x.length;
	int[] z = new int[n1+1];
	System.arraycopy(x,0,z,0,n1);
	z[n1] = y;
	return z;
}

/**
 * Append an array with an array, return in int array
 * @param x
 * @param y
 * @see #append(int[], int)
 * @see #del(int[], int)
 */
public static int[] append(int[] x, int[] y){
	int nx = x.length;
	int ny = y.length;
	int[] z = new int[nx+ny];
	System.arraycopy(x,0,z,0,nx);
	System.arraycopy(y,0,z,nx,ny);
	return z;
}

/**
 * Autocorrelation function
 * @param x
 * @return autocorrelation
 * @see #autocorr(double[])
 */
public static double[][] autocorr(double[][] x){
	double a[][] = new double[x[0].length][];
	// Loop over input array columns
	for (int i=0;i<x[0].length;i++){
		a[i] = autocorr(getcol(x,i));
	}
	// Each column's lag vector is stored as a row, so the transpose yields [lag][column] with one
	// column per input column.
	return transpose(a);
}

/**
 * Autocorrelation function
 * @param x
 * @return autocorrelation
 * @see #autocorr(double[][])
 */
public static double[] autocorr(double[] x){
	double m = mean(x);
	double v = var(x);
	// Lags run from 1 to length/2. Example: length 10 gives lags 1..5, and length 7 gives lags
	// 1..3.
	int n = x.length/2; // Scale floored down
	double[] a = new double[n];
	// Loop over offset
	for (int offset=1;offset<=n;offset++){
		double num = 0;
		// Loop over number of terms
		for (int i=0;i<x.length-offset;i++){
			num += (x[i]-m)*(x[i+offset]-m);
		}
		// Each lag sum is divided by the full length and by var(x). A constant series has v = 0,
		// so every lag becomes NaN or infinite.
		a[offset-1] = num/x.length/v;
	}
	return a;
}

/**
 * Combine two vectors: all combinations of x1 and x2, return in [2][*] double array, cols are observations
 * @param x1 array
 * @param x2 array
 * @return y = [2][length(x)*length(y)] array
 * @see #addrow(double[][], double[])
 * @see #addcol(double[][], double[])
 */
public static double[][] comb(double[] x1, double[] x2){
	// x2 varies fastest. Example: x1=[1,2] and x2=[5,6] give columns (1,5), (1,6), (2,5), (2,6).
	int n = x1.length*x2.length;
	double[][] y = new double[2][n];
	int counter = 0;
	for (int i=0;i<x1.length;i++){
		for (int j=0;j<x2.length;j++){
			y[0][counter] = x1[i];
			y[1][counter] = x2[j];
			counter++;
		}
	}
	return y;
}

/**
 * Returns a deep copy of passed array x
 * @param x
 * @return deep copy of x
 * @see #copy(int[])
 * @see #copy(double[][])
 */
public static double[] copy(double[] x){
	double[] y = new double[x.length];
	System.arraycopy(x,0,y,0,x.length);
	return y;
}

/**
 * Deep copy of 2D input array
 * @param x
 * @return deep copy of x
 * @see #copy(double[])
 */
public static double[][] copy(double[][] x){
	// New row arrays are allocated, so writing into the copy never reaches x. The width comes from
	// row 0.
	double[][] y = dim(size(x));
	for (int i=0;i<nrows(x);i++){
		System.arraycopy(x[i],0,y[i],0,ncols(x));
	}
	return y;
}

/**
 * Returns a deep copy of passed int array
 * @param x
 * @return deep copy of x
 * @see #copy(double[])
 */
public static int[] copy(int[] x){
	int[] y = new int[x.length];
	System.arraycopy(x,0,y,0,x.length);
	return y;
}

/**
 * Compute correlation matrix of input matrix x
 * @param x matrix of size [obs][var]
 * @return correlation matrix
 */
public static double[][] corrcoef(double[][] x){
	// Starting from the identity puts 1 on the diagonal and 0 in the upper cells. Those zeros are
	// what the covariance sum accumulates into.
	double[][] y = ident(x[0].length);
	double[] m = mean(x);
	double[] s = std(x);
	for (int i=0;i<x[0].length;i++){
		for (int j=i+1;j<x[0].length;j++){
			for (int k=0;k<x.length;k++){
				y[i][j] += (x[k][i]-m[i])*(x[k][j]-m[j]);
			}
			// The cross-product sum is divided by one less than the observation count and then by the
			// product of the column standard deviations returned by std.
			y[i][j] = y[i][j]/(x.length-1);
			y[i][j] = y[i][j]/(s[i]*s[j]);
			// Only the upper triangle is computed. It is mirrored here so the result is symmetric.
			y[j][i] = y[i][j];
		}
	}
	return y;
}

/**
 * Count all elements of a 2D double array above a given threshold
 * @param x array
 * @param t threshold
 * @return count
 * @see #del(int[], int[])
 * @see #append(int[], int[])
 * @see #getelements(int[], int[])
 */
public static int ctabv(double[][] x, double t){
	int c = 0;
	for (int i=0;i<x.length;i++){
		// Every row is scanned only up to the length of row 0.
		for (int j=0;j<x[0].length;j++){
			if (x[i][j] > t){ c++; }
		}
	}
	return c;
}

/**
 * Remove single element from int array, return in int array
 * @param x int array
 * @param n element to discard
 * @return int array
 */
public static int[] del(int[] x, int n){
	// n must be a valid index into x. Otherwise no element is skipped and writing x.length values
	// into a length-1 array throws.
	int[] y = new int[x.length-1];   // Shorter vector will always be length x - 1
	int j = 0;   // Counter in y
	for (int i=0;i<x.length;i++){
		if (i != n){
			y[j] = x[i];
			j++;
		}
	}
	return y;
}

/**
 * Remove array of elements from array, return in integer array
 * @param x int array
 * @param n int array of other elements
 * @return int array
 * @see #find(double[], double)
 */
public static int[] del(int[] x, int[] n){
	if (n.length != 0){
		// The result is sized by n.length, so indices in n must be distinct and within x. A
		// repeated index leaves the last slot at 0, and an out-of-range one overruns y.
		int[] y = new int[x.length-n.length];
		int k = 0; // counter in y
		for (int i=0;i<x.length;i++){
			boolean validelement = true;
			
			for (int j=0;j<n.length;j++){
				if (i == n[j]){
					validelement = false;
					break;
				}
			}
			
			if (validelement){
				y[k] = x[i];
				k++;
			}
		}
		return y;
	} else {
		// With nothing to remove, a copy is still returned, so the result never shares storage
		// with x.
		return copy(x);
	}
}

/**
 * Delete repeated elements from input array
 * @param x input array of type int
 * @return array with unique elements
 * @see #del(int[], int[])
 * @see #find(double[], double)
 * */
public static int[] delrep(int[] x){
	int[] y = copy(x);
	boolean flag = true;
	int i = 0;
	while (flag){
		// Collects every later position equal to y[i] and removes them. The first occurrence
		// survives and the original order is kept.
		int[] foundi = new int[0];
		for (int j=i+1;j<y.length;j++){
			if (y[i] == y[j]) foundi = util.append(foundi, j);
		}
		y = util.del(y, foundi);
		i++;
		// The test runs after deletion against the shrunk length. The last element needs no pass
		// because nothing follows it.
		if (i >= y.length-1) flag = false;
	}
	return y;
}

/**
 * Remove single row element from matrix, return in matrix
 * @param x matrix
 * @param n element to discard
 * @return matrix 
 * @see #del(int[], int)
 */
public static double[][] delrow(double[][] x, int n){
	double[][] y = zeros(nrows(x)-1, ncols(x));
	int j = 0;
	for (int i=0;i<nrows(x);i++){
		if (i != n){
			// Kept rows are the same array objects as in x, not copies. Writing into a row of y
			// changes x.
			y[j] = x[i];
			j++;
		}
	}
	return y;
}

/**
 * Remove array of row elements from matrix, return in matrix
 * @param x matrix
 * @param n int array of elements of row to drop
 * @return matrix
 * @see #del(int[], int[])
 */
public static double[][] delrow(double[][] x, int[] n){
	double[][] y = zeros(nrows(x)-n.length, ncols(x));
	int k = 0;
	for (int i=0;i<nrows(x);i++){
		boolean validrow = true;
		for (int j=0;j<n.length;j++){
			if (i == n[j]){
				validrow = false;
				break;
			}
		}
		if (validrow){
			// Row references are shared with x, as in delrow(x,int). The indices in n must be
			// distinct and in range because they fix the result's size.
			y[k] = x[i];
			k++;
		}
	}
	return y;
}

/**
 * Diagonal matrix from a vector of diagonal elements
 * @return matrix 
 * @see #ident(int)
 */
public static double[][] diag(double[] d){
	double[][] y = zeros(d.length,d.length);
	for (int i=0;i<d.length;i++){
		y[i][i] = d[i];
	}
	return y;
}

/**
 * Return double matrix of the given size
 * @param s
 * @return matrix  
 */
public static double[][] dim(int[] s){
	// s[0] is the row count and s[1] the column count. All entries start at 0.
	return new double[s[0]][s[1]];
}

/**
 * Euclidean distance between two coordinates
 * @param x1 array
 * @param x2 array
 * @return dist
 * @see #sse(double[], double[])
 */
public static double dist(double[] x1, double[] x2){
	return sqrt(sse(x1,x2));
}

/**
 * Divide a matrix by a constant
 * @param x matrix
 * @param c divisor
 * @return matrix 
 * @see #divide(double[], double)
 */
public static double[][] divide(double[][] x, double c){
	// A c of 0 produces Infinity and NaN entries, as in the array version.
	return mult(x,1./c);
}

/**
 * Divide an array by a constant
 * @param x array
 * @param c divisor
 * @return array 
 * @see #divide(double[],double[])
 */
public static double[] divide(double[] x, double c){
	// Dividing by zero multiplies by Infinity, so nonzero entries become ±Infinity and zero
	// entries become NaN.
	return mult(x,1./c);
}

/**
 * Divide an array by another array of the same length
 * @param x1 dividend
 * @param x2 divisor
 * @return array 
 */
public static double[] divide(double[] x1, double[] x2){
	double r[] = new double[x1.length];
	for (int i=0;i<x1.length;i++)
		r[i] = x1[i]/x2[i];
	return r;
}

/**
 * Evaluates the Gauss error function
 * @param x value
 * @return error
 * @see #normcdf(double)
 */
public static double erf(double x)
{
  // Works on |x| only. Because -x*x below is the same for x and -x, the sign is applied
  // afterwards.
  double t = 1/(1+0.5*Math.abs(x));
  double ans = 1 - t*(Math.exp(-x*x - 1.26551223 + t*(1.00002368 + t*(0.37409196 + t*(0.09678418 +
  				 t*(-0.18628806 + t*(0.27886807 + t*(-1.13520398 + t*(1.48851587 + t*(-0.82215223 + t*0.17087277)))))))))); 
  // erf is odd, so erf(-x) = -erf(x). This branch mirrors the result computed for |x|.
  if (x>=0)
    return ans;
  else
    return -ans;
}

/**
 * Multiply two matrices element-wise
 * @param x
 * @param y
 * @return matrix 
 * @see #mult(double[][], double[][])
 */
public static double[][] ewmult(double[][] x, double[][] y){
	double[][] z = dim(size(x));
	for (int i=0;i<nrows(x);i++){
		for (int j=0;j<ncols(x);j++){
			z[i][j] = x[i][j]*y[i][j];
		}
	}
	return z;
}

/**
 * Fill a matrix with a constant
 * @param x
 * @param c
 * @return matrix 
 * @see #fillcol(double[][],int,double[])
 */
public static double[][] fill(double[][] x, double c){
	int n = nrows(x);
	int m = ncols(x);
	double[][] y = new double[n][m];
	for (int i=0;i<n;i++){
		for (int j=0;j<m;j++){
			y[i][j] = c;
		}
	}
	return y;
}

/**
 * Fill a matrix column with constants
 * @param x
 * @param col
 * @param c
 * @return matrix 
 * @see #fill(double[][],double)
 */
public static double[][] fillcol(double[][] x, int col, double[] c){
	double y[][] = copy(x);
	// The length of c sets how many rows are written, and any remaining rows keep their values. A
	// c longer than the row count throws.
	for (int i=0;i<c.length;i++){
		y[i][col] = c[i];
	}
	return y;
}

/**
 * Fill a matrix row with constants
 * @param x
 * @param row
 * @param c
 * @return matrix 
 * @see #fill(double[][],double)
 */
public static double[][] fillrow(double[][] x, int row, double[] c){
	double[][] y = copy(x);
	// c is copied into a copy of x. Values past c.length keep their old values.
	System.arraycopy(c, 0, y[row], 0, c.length);
	return y;
}

/**
 * Find all elements in array x with value y and store in index
 * @param x double array
 * @param y value to find
 * @return int array
 */
public static int[] find(double[] x, double y){
	int[] found = new int[0];
	for (int i=0;i<x.length;i++){
		// This uses exact equality, so NaN is never found and -0.0 matches 0.0. An empty array is
		// returned when nothing matches.
		if (x[i] == y){
			found = append(found, i);
		}
	}
	return found;
}

/**
 * Get a column from a 2D array input
 * @param x input array
 * @param col column to select
 * @return selected column
 * @see #getcol(double[][], int[])
 */
public static double[] getcol(double[][] x, int col){
	int n = nrows(x);
	double[] y = new double[n];
	for (int i=0;i<n;i++){
		y[i] = x[i][col];
	}
	return y;
}

/**
 * Get columns from a 2D array input
 * @param x input array
 * @param cols Array of all columns to select
 * @return y subarray
 * @see #getcol(double[][], int)
 */
public static double[][] getcol(double[][] x, int[] cols){
	double[][] y = new double[nrows(x)][cols.length];
	for (int i=0;i<nrows(x);i++){
		for (int j=0;j<cols.length;j++){
			y[i][j] = x[i][cols[j]];
		}
	}
	return y;
}

/**Get list of elements of int array x as specified by e
 * @param x int array
 * @param e array of desired elements
 * @return new int array 
 * @see #del(int[],int[])	
 * @see #append(int[], int[])
 */
public static int[] getelements(int[] x, int[] e){
	int[] y = new int[e.length];
	for (int i=0;i<e.length;i++){
		// Every entry of e must be a valid index into x.
		y[i] = x[e[i]];
	}
	return y;
}

/**
 * Get a row from a 2D array input
 * @param x input array
 * @param row row to select
 * @return selected row
 */
public static double[] getrow(double[][] x, int row){
	int n = ncols(x);
	double[] y = new double[n];
	System.arraycopy(x[row], 0, y, 0, n);
	return y;
}

/**
 * Get an array of rows from matrix
 * @param x matrix
 * @param rows int array of rows to extract
 * @return new matrix
 * @see #getcol(double[][], int[])
 * @see #getelements(int[], int[])
 */
public static double[][] getrow(double[][] x, int[] rows){
	double[][] y = new double[rows.length][x[0].length];
	for (int i=0;i<rows.length;i++){
		System.arraycopy(x[rows[i]], 0, y[i], 0, x[0].length);
	}
	return y;
}

/**
 * Identity matrix
 * @param n input size
 * @return x identity matrix
 * @see #diag(double[])
 */
public static double[][] ident(int n){
	double[][] x = new double[n][n];
	for (int i=0;i<n;i++){
		x[i][i] = 1.;
	}
	return x;
}

/**
 * Int to double 2D array
 * @param x int array
 * @return x delimited double array
 * @see #round(double[][])
 */
public static double[][] int2double(int[][] x){
	double[][] y = new double[x.length][x[0].length];
	for (int i=0;i<x.length;i++){
		for (int j=0;j<x[0].length;j++){
			y[i][j] = (double) x[i][j];
		}
	}
	return y;
}

/**
 * Int to double array
 * @param x int array
 * @return x delimited double array
 * @see #round(double[])
 */
public static double[] int2double(int[] x){
	double[] y = new double[x.length];
	for (int i=0;i<x.length;i++){
		y[i] = (double) x[i];
	}
	return y;
}

/**
 * Is x a multiple of y
 * @param x possible multiple
 * @param y base number
 * @return True if x is muliple of y
 * @see #ismult(int, int)
 */
public static boolean ismult(double x, double y){
	// Both values are truncated toward zero before testing. Example: ismult(4.9, 2.0) tests 4 and
	// 2 and returns true.
	return ismult((int) x,(int) y);
}

/**
 * Is x a multiple of y
 * @param x possible multiple
 * @param y base number
 * @return True if x is muliple of y
 * @see #ismult(double, double)
 */
public static boolean ismult(int x, int y){
	// Zero on either side always returns false, so 0 is never reported as a multiple, and rem is
	// never called with y = 0.
	if (x==0 || y==0){
		return false;
	} else {
		if (rem(x,y) == 0){
			return true;
		} else {
			return false;
		}
	}
}

/**
 * Linear interpolation between two points
 * @param x1
 * @param y1
 * @param x2
 * @param y2
 * @param x
 * @return y interpolated to x, NaN if x is outside [x1,x2]
 */
public static double lininterp(double x1, double y1, double x2, double y2, double x){
	// Swaps whole (x, y) pairs so that x1 <= x2 and each y stays with its own x.
	if (x1 > x2){
		double temp = x1; x1 = x2; x2 = temp;
		temp = y1; y1 = y2; y2 = temp;
	}
	if (x < x1 || x > x2){
		return Double.NaN;
	} else {
		// When x1 == x2, the slope is infinite or NaN, so the result is NaN even when x equals x1.
		double m = (y2-y1)/(x2-x1);
		return (x-x1)*m + y1;
	}
}

/** 
 * Linear interpolation of arrys x and y to xi
 * @param x array
 * @param y array
 * @return yi interpolated y for xi
 * @see #find(double[], double)
 * */
public static double lininterp(double[] x, double[] y, double xi){
	double[] xn = copy(x);
	// The search runs over a sorted copy, so the caller's x keeps its order. find then maps each
	// neighbour back to its original index to read the matching y.
	Arrays.sort(xn);
	
	// The loop stops one short because it reads xn[i+1]. The final element is matched separately
	// below. A value of xi outside the range of x yields NaN.
	for (int i=0;i<xn.length-1;i++){
		if (xn[i] == xi){
			int[] j = find(x, xn[i]);
			// When a value appears more than once in x, the first occurrence's y is used.
			return y[j[0]];
		} else if (xn[i] < xi && xn[i+1] > xi){
			int[] j = find(x, xn[i]);
			int[] k = find(x, xn[i+1]);
			return lininterp(x[j[0]], y[j[0]], x[k[0]], y[k[0]], xi);
		}
	}
	// Check last element
	if (xn[xn.length-1] == xi){
		int[] j = find(x, xn[xn.length-1]);
		return y[j[0]];
	} else{
		return Double.NaN;
	}
}

/**
 * Compute maximum value of 1D matrix
 * @param x
 * @return Maximum value of matrix
 * @see #max(double[][])
 * @see #max(double[], double[])
 */
public static double max(double[] x){
	// An empty array throws. A NaN at x[0] is kept because the comparison is false, while a NaN
	// elsewhere is skipped.
	double m = x[0];
	for (int i=1;i<x.length;i++){
		if (x[i] > m){
			m = x[i];
		}
	}
	return m;
}

/**
 * Return a vector of the element wise maximum of x and y
 * @param x
 * @return y
 * @see #max(double[])
 * @see #max(double[][])
 */
public static double[] max(double[] x, double[] y){
	double[] z = new double[x.length];
	for (int i=0;i<z.length;i++){
		// Math.max returns NaN if either element is NaN.
		z[i] = Math.max(x[i],y[i]);
	}
	return z;
}

/**
 * Compute maximum values of 2D matrix columns
 * @param x
 * @return Array of column maximums
 * @see #max(double[])
 * @see #max(double[], double[])
 */
public static double[] max(double[][] x){
	double[] m = new double[ncols(x)];
	for (int i=0;i<m.length;i++){
		m[i] = max(getcol(x,i));
	}
	return m;
}

/**
 * Compute minimum value of 1D matrix
 * @param x
 * @return Minimum value of matrix
 * @see #min(double[][])
 * @see #min(double[], double[])
 */
public static double min(double[] x){
	// An empty array throws. NaN is treated as in max: it is kept only when it is first.
	double m = x[0];
	for (int i=1;i<x.length;i++){
		if (x[i] < m){
			m = x[i];
		}
	}
	return m;
}

/**
 * Return a vector of the element wise minimum of x and y
 * @param x
 * @return y
 * @see #min(double[])
 * @see #min(double[][])
 */
public static double[] min(double[] x, double[] y){
	double[] z = new double[x.length];
	for (int i=0;i<z.length;i++){
		z[i] = Math.min(x[i],y[i]);
	}
	return z;
}

/**
 * Compute minimum values of 2D matrix columns
 * @param x
 * @return Array of column minimums
 * @see #min(double[])
 * @see #min(double[], double[])
 */
public static double[] min(double[][] x){
	double[] m = new double[ncols(x)];
	for (int i=0;i<m.length;i++){
		m[i] = min(getcol(x,i));
	}
	return m;
}

/**
 * Compute column means of 2D double matrix
 * @param x
 * @return mean
 * @see #mean(boolean[][])
 * @see #mean(double[])
 */
public static double[] mean(double[][] x){
	double[] s = sum(x);
	return divide(s,nrows(x));
}

/**
 * Compute mean of 2D boolean matrix. Converts boolean to 1 and 0 and passes to mean(double[][])
 * @param x
 * @return mean
 * @see #mean(double[][])
 */
public static double[] mean(boolean[][] x){
	double[][] y = new double[x.length][x[0].length];
	for (int i=0;i<x.length;i++){
		for (int j=0;j<x[0].length;j++){
			if (x[i][j] == true){
				y[i][j] = 1;
			} else {
				y[i][j] = 0;
			}
		}
	}
	return mean(y);
}

/**
 * Compute mean of 1D double array
 * @param x
 * @return mean
 * @see #mean(double[][])
 */
public static double mean(double[] x){
	double s = sum(x);
	// An empty array gives 0/0 = NaN.
	return (s/x.length);
}

/**
 * Compute the column mean squared error (MSE), equivalent to sse(x,y)/nrows(x)
 * @param x array
 * @param y array
 * @return column mean square error
 * @see #sse(double[], double[])
 * @see #sse(double[][], double[][])
 */
public static double[] mse(double[][] x, double[][] y){
	// Each column's summed squared error is divided by the row count.
	return divide(sse(x,y), nrows(x));
}

/**
 * Mean squared error
 * @param x array
 * @param y array
 * @return mean square error
 * @see #sse(double[], double[])
 * @see #sse(double[][], double[][])
 */
public static double mse(double[] x, double[] y){
	return (sse(x,y)/x.length);
}

/**
 * Multiply a matrix by a constant
 * @param x matrix
 * @param c multiplier
 * @return matrix 
 * @see #mult(double[], double)
 */
public static double[][] mult(double[][] x, double c){
	double[][] y = copy(x);
	for (int i=0;i<nrows(x);i++){
		for (int j=0;j<ncols(x);j++){
			y[i][j] = y[i][j]*c;
		}
	}
	return y;
}

/**
 * Multiply an array by a constant
 * @param x array
 * @param c multiplier
 * @return array 
 * @see #mult(double[][], double)
 */
public static double[] mult(double[] x, double c){
	double[] y = new double[x.length];
	for (int i=0;i<x.length;i++){
		y[i] = x[i]*c;
	}
	return y;
}

/**
 * Multiply two vectors element-wise
 * @param x1 array
 * @param x2 array
 * @return result
 * @see #mult(double[][], double[][])
 */
public static double[] mult(double[] x1, double[] x2){
	double[] y = new double[x1.length];
	for (int i=0;i<x1.length;i++){
		y[i] = x1[i]*x2[i];
	}
	return y;
}


/**
 * Multiply two 2D matrices
 * @param x1
 * @param x2
 * @return result
 * @see #mult(double[], double[])
 * @see #ewmult(double[][], double[][])
 */
public static double[][] mult(double[][] x1, double[][] x2){
	int[] s1 = size(x1);
	int[] s2 = size(x2);
	// The result is rows of x1 by columns of x2. Example: 2×3 times 3×4 gives 2×4. x2 needs at
	// least as many rows as x1 has columns.
	double[][] y = new double[s1[0]][s2[1]];
	for (int i=0;i<s1[0];i++){
		for (int j=0;j<s2[1];j++){
			y[i][j] = sum(mult(getrow(x1,i),getcol(x2,j)));
		}
	}
	return y;
}

/**
 * Number of columns
 * @param x
 * @return number of columns in the 2D double input array
 * @see #nrows(double[][])
 */
public static int ncols(double[][] x){
	// Reads the first row, so a matrix with no rows throws ArrayIndexOutOfBoundsException. Every
	// method using ncols or size inherits this and assumes all rows are as long as row 0.
	return x[0].length;
}

/**
 * 2-norm of a vector
 * @param x array
 * @return norm
 * @see #norm2(double[][])
 * @see #sqrt(double)
 */
public static double norm2(double[] x){
	return sqrt(sum(square(x)));
}

/**
 * Vector 2-norm of a matrix, extracts the rows for norms
 * @param x array with [observations][variables]
 * @return array of norms for each row
 * @see #norm2(double[])
 */
public static double[] norm2(double[][] x){
	double[] n = new double[x.length];
	for (int i=0;i<x.length;i++){
		n[i] = norm2(x[i]);
	}
	return n;
}

//Probability
/**
 * Normal cumulative distribution
 * @param x input value
 * @return standard normal cdf
 * @see #erf(double)
 * @see #normcdf(double, double, double)
 */
public static double normcdf(double x){
	// This is the standard identity Phi(x) = 0.5·(1 + erf(x/√2)), where 1.4142135624 is √2.
	// Example: x = 0 gives 0.5.
	return 0.5*(1+util.erf(x/1.4142135624));
}

/**
 * Normal cumulative distribution
 * @param x input value
 * @param mu average
 * @param sigma standard deviation
 * @return non-standard normal cdf 
 * @see #erf(double)
 */
public static double normcdf(double x, double mu, double sigma){
	return util.normcdf((x-mu)/sigma);
}

/**
 * Number of rows
 * @param x
 * @return number of rows in the 2D double input array
 * @see #ncols(double[][])
 */
public static int nrows(double[][] x){
	return x.length;
}

/**
 * Array of ones
 * @param len output array length
 * @return x output array of ones
 * @see #ones(int, int)
 * @see #zeros(int)
 */
public static double[] ones(int len){
	double[] x = new double[len];
	for (int i=0;i<len;i++){
		x[i] = 1.;
	}
	return x;
}

/**
 * Matrix of ones
 * @param n row size
 * @param p col size
 * @return x output array of ones
 * @see #ones(int)
 * @see #zeros(int, int)
 * @see #fill(double[][], double)
 */
public static double[][] ones(int n, int p){
	return fill(new double[n][p], 1.0);
}

/**
 * 2D array of ones. Wrapper for ones(int n, int p)
 * @param s array size
 * @return x output array of ones
 * @see #ones(int)
 * @see #zeros(int[])
 */
public static double[][] ones(int[] s){
	return ones(s[0],s[1]);
}


/**
 * Raise elements of an array to an exponent 
 * @param x
 * @return Array 
 * @see #pow(double[][], double)
 */
public static double[] pow(double[] x, double p){
	double[] y = new double[x.length];
	for (int i=0;i<x.length;i++){
		y[i] = Math.pow(x[i], p);
	}
	return y;
}

/**
 * Raise the elements of a 2D array to an exponent, returns same dimension array as input 
 * @param x
 * @return Array 
 * @see #pow(double[], double)
 */
public static double[][] pow(double[][] x, double p){
	double[][] y = dim(size(x));
	for (int i=0;i<nrows(x);i++){
		for (int j=0;j<ncols(x);j++){
			y[i][j] = Math.pow(x[i][j],p);
		}
	}
	return y;
}

/** 
 * Quantile function
 * @param x array to evaluate
 * @param p quantile
 * @return quantile q
 * @see #quantile(double[][], double)
 */
public static double quantile(double[] x, double p){
	double[] y = copy(x);
	Arrays.sort(y);
	// The position is interpolated between sorted neighbours at p·(n-1). Example: sorted [1,2,3,4]
	// with p = 0.5 gives loc 1.5, ind 1, diff 0.5, so 0.5·2 + 0.5·3 = 2.5.
	double loc = p*(x.length-1);
	int ind = (int) loc;
	double diff = loc - ind;
	// With p = 1, ind is the last index. Returning it directly avoids reading y[ind+1] past the
	// end.
	if (ind == x.length-1){
		return y[ind];
	} else {
		return ((1-diff)*y[ind] + diff*y[ind+1]);
	}
}

/** 
 * Quantile function
 * @param x array to evaluate
 * @param p quantile, in [0,1], e.g. 0.25 is the 25% quantile
 * @return quantile q
 * @see #quantile(double[], double)
 */
public static double[] quantile(double[][] x, double p){
	double[] q = new double[x[0].length];
	for (int i=0;i<x[0].length;i++){
		q[i] = quantile(util.getcol(x,i),p);
	}
	return q;
}

/**
 * Array of random numbers 
 * @param n array length
 * @return rand output array of random numbers
 * @see #rand(int, int)
 * @see #zeros(int)
 */
public static double[] rand(int n){
	double[] x = util.zeros(n);
	for (int i=0;i<n;i++){
		x[i] = Math.random();
	}
	return x;
}

/**
 * Matrix of random numbers
 * @param n row size
 * @param p col size
 * @return output matrix of random numbers
 * @see #rand(int)
 * @see #zeros(int, int)
 */
public static double[][] rand(int n, int p){
	double[][] x = zeros(n, p);
	for (int i=0;i<n;i++){
		// Each call returns a fresh copy with row i replaced, so x is reassigned every pass.
		x = fillrow(x, i, rand(p));
	}
	return x;
}

/**
 * Array of random numbers, wrapper for rand(s[0],s[1])
 * @param s array [n,p] random size
 * @return output array of random numbers
 * @see #rand(int, int)
 * @see #zeros(int[])
 */
public static double[][] rand(int[] s){
	return rand(s[0],s[1]);
}

/**
 * Random integer between lower and upper bounds
 * @param a lower bound
 * @param b upper bound
 * @return new random integer
 * @see #rand(int)
 */
public static int randint(int a, int b){
	// Math.random is in [0,1), and rounding sends the first and last half-units to a and b.
	// Example: with a=0 and b=2, the outcomes 0, 1 and 2 occur with probability 0.25, 0.5 and
	// 0.25.
	return (int) java.lang.Math.round(((b-a)*Math.random()) + a);
}

/**
 * Array of random integers between lower and upper bounds
 * @param n array length
 * @param a lower bound
 * @param b upper bound
 * @return output array of random integers
 * @see #randint(int, int)
 */
public static int[] randint(int n, int a, int b){
	int[] x = new int[n];
	for (int i=0;i<n;i++){
		x[i] = randint(a,b);
	}
	return x;
}

/**
 * Return a random number from normal distribution using CLT and imposing range bounds
 * @return Number drawn from normal distribution with mean = 0 and std = 1
 */
public static double randn(){
	// Twelve uniforms on [0,1) sum to a value with mean 6 and variance 12 × 1/12 = 1, so
	// subtracting 6 gives mean 0 and standard deviation 1. The result always lies strictly between
	// -6 and 6.
	return sum(rand(12)) - 6;

}

/**
 * Return a random number from normal distribution using CLT
 * @return Number drawn from normal distribution with mean = mu and std = sigma
 */
public static double randn(double mu, double sigma){
	return mu + sigma*randn();
}

/**
 * Vector of normal distributed random numbers
 * @param n: number output array
 * @return A N(0,1) distributed random array of length n
 */
public static double[] randn(int n){
	double[] x = new double[n];
	for (int i=0;i<n;i++){
		x[i] = randn();
	}
	return x;
}

/**
 * Vector of normal distributed random numbers
 * @param n number output array
 * @param mu array mean
 * @param sigma standard deviation
 * @return A N(mu,sigma) distributed random array of length n
 */
public static double[] randn(int n, double mu, double sigma){
	double[] x = randn(n);
	return add(mult(x,sigma),mu);
}


/**
 * Matrix of normal distributed random numbers
 * @param n: row output array
 * @param p: col output array
 * @return A N(0,1) distributed random matrix of size n x p
 */
public static double[][] randn(int n, int p){
	double[][] x = new double[n][p];
	for (int i=0;i<n;i++){
		// Replaces each preallocated row with a new array from randn(p).
		x[i] = randn(p);
	}
	return x;
}

/**
 * Randomly generate a matrix of normal distributed random numbers
 * @param n number of rows
 * @param p number of columns
 * @param mu mean
 * @param sigma standard deviation
 * @return A N(mu,sigma) distributed random matrix of size n x p
 */
public static double[][] randn(int n, int p, double mu, double sigma){
	double[][] x = randn(n,p);
	return add(mult(x,sigma),mu);
}

/**
 * Range of integers in array size n
 * @param x
 * @param y
 * @return new array
 * @see #range(int, int, int)
 * @see #range(double, double)
 */
public static int[] range(int x, int y){
	return range(x,1,y);
}

/**
 * Range of integers with incremet integer s in array size n
 * @param x array start
 * @param s increment
 * @param y end
 * @return new array 
 * @see #range(int, int)
 * @see #range(double, double, double)
 */
public static int[] range(int x, int s, int y){
	// The s*1. forces a floating-point quotient, so a fractional step count is not truncated
	// before rounding. The count works out to floor((y-x)/s)+1, so y is included only when a step
	// lands on it exactly. Example: (0,1,5) gives 0..5, and (0,2,5) gives 0,2,4.
	int n = (int) java.lang.Math.round((y-x)/(s*1.)+0.5);
	// Keeps the array length non-negative when (y-x)/s is negative.
	n = Math.abs(n);
	int[] r = new int[n];
	for (int i=0;i<n;i++){
		r[i] = x + i*s;
	}
	return r;
}

/** 
 * Double array range with unit increments
 * @param x start
 * @param y end
 * @return new array 
 * @see #range(double, double, double)
 */
public static double[] range(double x, double y){
	return range(x,1,y);
}


/**
 * Double array range with double increments
 * @param x start
 * @param s increment
 * @param y end
 * @return new array 
 * @see #range(double, double)
 * @see #range(int, int, int)
 */
public static double[] range(double x, double s, double y){
	// The count follows the same rule as the int version. Example: (0,0.5,2) gives round(4.5) = 5
	// values: 0, 0.5, 1, 1.5, 2.
	int n = (int) java.lang.Math.round((y-x)/s + 0.5);
	n = Math.abs(n);
	double[] r = new double[n];
	for (int i=0;i<n;i++){
		r[i] = x + i*s;
	}
	return r;
}

/**
 * x Remainder of x%y
 * @param x numerator
 * @param y denominator
 * @return Remainder of x/y
 */
public static int rem(int x, int y){
	// Integer division truncates toward zero, so the remainder takes the sign of x, as with %.
	// Example: rem(-7,2) = -7 - (-3·2) = -1. A y of 0 throws ArithmeticException.
	return x - (x/y*y);
}

/**
 * Round to return the closest integer 
 * @param x numeric array
 * @return rounded array 
 * @see #int2double(int[])
 */
public static int[] round(double[] x){
	int y[] = new int[x.length];
	for (int i=0;i<x.length;i++){
		// Math.round rounds halves toward positive infinity. Example: 2.5 gives 3 and -2.5 gives
		// -2. The long result is then narrowed to int.
		y[i] = (int) java.lang.Math.round(x[i]);
	}
	return y;
}

/**
 * Round to return the closest integer, extend for 2D array
 * @param x numeric array
 * @return rounded array 
 * @see #int2double(int[][])
 */
public static int[][] round(double[][] x){
	int[][] y = new int[x.length][x[0].length];
	for (int i=0;i<x.length;i++){
		for (int j=0;j<x[0].length;j++){
			y[i][j] = (int) java.lang.Math.round(x[i][j]);
		}
	}
	return y;
}

public static String row2str(double[][] x, int n){
	//Get row
	double[] y = util.getrow(x, n);
	
	//Put row into a string
	StringBuilder ys = new StringBuilder();
	for (int i=0;i<ncols(x);i++){
		// Each value is padded with one space on both sides. Example: [1.0, 2.0] becomes " 1.0
		// 2.0 ".
		ys.append(" ").append(y[i]).append(" ");
	}
	return ys.toString();
}
public static String row2str(int[][] x, int n){
	//Get row
	int[] y = x[n];
	//Put row into a string
	StringBuilder ys = new StringBuilder();
	for (int i=0;i<x[0].length;i++){
		ys.append(" ").append(y[i]).append(" ");
	}
	return ys.toString();
}

/**
 * Scaling function for single vectors
 * @param x array input
 * @param m mean value
 * @param s standard deviation
 * @return scaled array 
 */
public static double[] scale(double[] x, double m, double s){
	double xs[] = new double[x.length];
	// A zero s is replaced by 1 so the data are only centered. Since s is a primitive, the caller
	// is unaffected.
	if (s == 0){ s = 1; }
	for (int i=0;i<x.length;i++){
		xs[i] = (x[i]-m)/s;
	}
	return xs;
}

/**
 * Scaling function for single vectors
 * @param x array input
 * @param m mean value
 * @param s standard deviation
 * @return scaled array
 */
public static double[] scale(double[] x, double[] m, double[] s){
	double xs[] = new double[x.length];
	for (int i=0;i<x.length;i++){
		// This writes 1 into the caller's s array wherever it is 0, so the change persists after
		// the call. Those variables are then only centered, not divided by zero.
		if (s[i] == 0){ s[i] = 1; }
	}
	for (int j=0;j<x.length;j++){
		xs[j] = (x[j]-m[j])/s[j];
	}
	return xs;
}

/**
 * Scaling function for multiple parameter vectors, assumes observations are in rows and parameters in columns.
 * @param x Input 2D array
 * @param m vector of means for each parameter
 * @param s vector of standard deviations for each parameter
 * @return scaled 2D matrix
 */
public static double[][] scale(double[][] x, double[] m, double[] s){
	double xs[][] = dim(size(x));
	for (int i=0;i<ncols(x);i++){
		// As in the vector version, zero entries of the caller's s become 1 here. The same s
		// passed to unscale then inverts this scaling exactly.
		if (s[i] == 0){ s[i] = 1; }
	}
	for (int i=0;i<nrows(x);i++){
		for (int j=0;j<ncols(x);j++){
			xs[i][j] = (x[i][j]-m[j])/s[j];
		}
	}
	return xs;
}

/**
 * Size of a 2D array input
 * @param x input array
 * @return dimensions of array
 * @see #ncols(double[][])
 * @see #nrows(double[][])
 */
public static int[] size(double[][] x){
	int[] xs = new int[2];
	xs[0] = nrows(x);
	xs[1] = ncols(x);
	return xs;
}

/**
 * Sort each column of the 2D array x
 * @param x
 */
public static double[][] sort(double[][] x){
	// Transposing builds new arrays, so the caller's x is not sorted. Each column is sorted on its
	// own, so values in an output row no longer come from the same input row.
	x = transpose(x);
	for (int i=0;i<x.length;i++){
		Arrays.sort(x[i]);
	}
	return transpose(x);
}

/**
 * Sort x in place and fill xi with the original indices of the sorted elements
 * @param x array to sort
 * @param xi output array of indices
 * @see #sort(double[][])
 */
public static void sort(double[] x, int[] xi){
	// xi must be at least as long as x. Indices are swapped together with values, so afterwards
	// xi[k] is the original position of the k-th smallest value. x itself is reordered in place.
	for (int i=0;i<x.length;i++){
		xi[i] = i;
	}
	
	// Exchange sort
	for (int i=0;i<x.length-1;i++){
		for (int j=i+1;j<x.length;j++){
			if (x[j]<x[i]){
				double temp1 = x[i]; x[i]=x[j]; x[j] = temp1;
				int temp2 = xi[i]; xi[i]=xi[j]; xi[j] = temp2;
			}
		}
	}
}

/**
 * Sort each column of 2D input array in place
 * @param x input array
 * @param xi array indexing sorted elements
 * @see #sort(double[], int[])
 */
public static void sort(double[][] x, int[][] xi){
	for (int i=0;i<x.length;i++){
		for (int j=0;j<x[0].length;j++){
			// Before sorting, every column's index entry holds its own row number, so after the
			// sort xi[i][j] gives the original row of that column's i-th smallest value.
			xi[i][j] = i;
		}
	}
	
	// Exchange sort
	for (int coli=0;coli<x[0].length;coli++){
		for (int i=0;i<x.length-1;i++){
			for (int j=i+1;j<x.length;j++){
				if (x[j][coli]<x[i][coli]){
					double temp1 = x[i][coli]; x[i][coli]=x[j][coli]; x[j][coli] = temp1;
					int temp2 = xi[i][coli]; xi[i][coli]=xi[j][coli]; xi[j][coli] = temp2;
				}
			}
		}
	}
}

/**
 * Square-root of array
 * @return Array 
 * @see #pow(double[][], double)
 */
public static double[][] sqrt(double[][] x){
	return pow(x,0.5);
}

/**
 * Square-root of array
 * @return Array 
 * @see #pow(double[], double)
 */
public static double[] sqrt(double[] x){
	return pow(x,0.5);
}

/** 
 * Square-root
 * @param x
 * @return Scalar
 */
public static double sqrt(double x){
	// A negative x gives NaN.
	return Math.pow(x,0.5);
}

/**
 * Elementwise square values of 1D array
 * @return Squared array 
 * @see #pow(double[], double)
 */
public static double[] square(double[] x){
	return pow(x,2);
}

/**
 * Elementwise square values of 2D array
 * @return Squared array 
 * @see #pow(double[], double)
 * @see #pow(double[][], double)
 */
public static double[][] square(double[][] x){
	return pow(x,2);
}

/**
 * Sum squared error (non mean)
 * @param x array
 * @param y array
 * @return Sum of squares
 * @see #sse(double[][], double[][])
 */
public static double sse(double[] x, double[] y){
	double[] e = square(subtract(x,y));
	return sum(e);
}

/**
 * Sum squared error (non mean) between the columns of input matrices
 * @param x array
 * @param y array
 * @return Sum of squares
 * @see #sse(double[], double[])
 * @see #mse(double[][], double[][])
 */
public static double[] sse(double[][] x, double[][] y){
	double[] e = new double[ncols(x)];
	for (int i=0;i<ncols(x);i++){
		e[i] = sse(getcol(x,i), getcol(y,i));
	}
	return e;
}

/**
 * Compute standard deviation of 1D matrix
 * @param x
 * @return Standard deviation of matrix
 * @see #std(double[][])
 */
public static double std(double[] x){
	return Math.sqrt(var(x));
}

/**
 * Compute standard deviations of 2D matrix columns
 * @param x
 * @return Array of column standard deviations
 * @see #std(double[])
 */
public static double[] std(double[][] x){
	// Takes the elementwise square root of the column sample variances.
	return sqrt(var(x));
}

/**
 * Subtract
 * @param x1 array
 * @param x2 array
 * @return matrix 
 * @see #subtract(double[], double)
 * @see #subtract(double, double[])
 */
public static double[] subtract(double[] x1, double[] x2){
	double[] s = new double[x1.length];
	for (int i=0;i<x1.length;i++){
		s[i] = x1[i] - x2[i];
	}
	return s;
}
/**
 * Subtract a scalar from an array
 * @param x1
 * @param s
 * @return func
 * @see #subtract(double[], double[])
 * @see #subtract(double, double[])
 */
public static double[] subtract(double[] x1, double s){
	double[] ss = new double[x1.length];
	for (int i=0;i<x1.length;i++){
		ss[i] = x1[i] - s;
	}
	return ss;
}

/**
 * Subtract a array from a scalar
 * @param s
 * @param x2
 * @return func
 * @see #subtract(double[], double[])
 * @see #subtract(double[], double)
 */
public static double[] subtract(double s, double[] x2){
	double[] ss = new double[x2.length];
	for (int i=0;i<x2.length;i++){
		ss[i] = s - x2[i];
	}
	return ss;
}

/**
 * Subtract a constant value from a matrix
 * @param x
 * @param c
 * @return matrix 
 * @see #subtract(double[], double)
 * @see #subtract(double[][], double[][])
 * @see #subtract(double, double[][])
 * @see #add(double[][], double)
 */
public static double[][] subtract(double[][] x, double c){
	double[][] y = copy(x);
	for (int i=0;i<nrows(x);i++){
		for (int j=0;j<ncols(x);j++){
			y[i][j] -= c;
		}
	}
	return y;
}

/**
 * Subtract a matrix from a constant value
 * @param c
 * @param x
 * @return matrix 
 * @see #subtract(double, double[])
 * @see #subtract(double[][], double[][])
 * @see #subtract(double[][], double)
 * @see #add(double[][], double)
 */
public static double[][] subtract(double c, double[][] x){
	double[][] y = copy(x);
	for (int i=0;i<nrows(x);i++){
		for (int j=0;j<ncols(x);j++){
			y[i][j] = c - y[i][j];
		}
	}
	return y;
}

/**
 * Subtract
 * @param x
 * @param y
 * @return matrix 
 * @see #subtract(double[][], double)
 * @see #subtract(double, double[][])
 * @see #add(double[][], double[][])
 */
public static double[][] subtract(double[][] x, double[][] y){
	double[][] s = dim(size(x));
	for (int i=0;i<nrows(x);i++){
		for (int j=0;j<ncols(x);j++){
			s[i][j] = x[i][j] - y[i][j];
		}
	}
	return s;
}

/**
 * Sum of a single array
 * @param x array input
 * @return scalar sum of array
 * @see #sum(double[][])
 */
public static double sum(double[] x){
	double s = 0;
	for (int i=0;i<x.length;i++){
		s += x[i];
	}
	return s;
}


/**
 * Sum along rows of a 2D array input
 * @param x array input
 * @return array of the sum of each column, dim = ncols(x)
 * @see #sum(double[])
 */
public static double[] sum(double[][] x){
	double[] s = zeros(ncols(x));
	for (int i=0;i<nrows(x);i++){
		for (int j=0;j<ncols(x);j++){
			s[j] = s[j] + x[i][j];
		}
	}
	return s;
}

/** 
 * Transpose array x
 */
public static double[][] transpose(double[][] x){ 
	int r = nrows(x);
	int c = ncols(x);
	double y[][] = new double[c][r];
	for (int i=0;i<r;i++){ 
		for (int j=0;j<c;j++){ 
			y[j][i] = x[i][j]; 
		} 
	} 
	return y;
}


/**
 * Unscaling function for multiple parameter vectors, assumes observations are in rows and parameters in columns.
 * @param xs Input 2D array of scaled variables
 * @param m vector of means for each parameter
 * @param s vector of standard deviations for each parameter
 * @return unscaled 2D matrix
 * @see #scale(double[][], double[], double[])
 */
public static double[][] unscale(double[][] xs, double[] m, double[] s){
	double x[][] = dim(size(xs));
	for (int i=0;i<nrows(xs);i++){
		for (int j=0;j<ncols(xs);j++){
			// There is no zero guard here. An s that went through scale already holds 1 where it
			// was 0.
			x[i][j] = xs[i][j]*s[j] + m[j];
		}
	}
	return x;
}

/**Unscaling function for single vectors
 * @param xs array input (scaled)
 * @param m array vector mean
 * @param s array vector std deviation
 * @return unscaled array
 */
public static double[] unscale(double[] xs, double[] m, double[] s){
	double x[] = new double[xs.length];
	for (int i=0;i<xs.length;i++){
		x[i] = xs[i]*s[i] + m[i];
	}
	return x;
}

/**
 * Variance of a single array
 * @param x array input
 * @return variance x
 * @see #var(double[][])
 * @see #std(double[])
 * @see #mean(double[])
 */
public static double var(double[] x){
	double sum1 = 0;
	double sum2 = 0;
	int n = x.length;
	for (int i=0;i<n;i++){
		sum1 += Math.pow(x[i],2);
		sum2 += x[i];
	}
	// This is the single-pass sample variance (n·Σx² − (Σx)²) / (n(n−1)). Example: [1,2,3] gives
	// 3·14 − 36 = 6, then 6/6 = 1. With n = 1 the result is 0/0 = NaN.
	double v = n*sum1 - Math.pow(sum2, 2);
	v = v/(n*(n-1));
	return v;
}

/**
 * Variance of each column of a 2D array input
 * @param x array input
 * @return array of the variance of each column, dim = ncols(x)
 * @see #var(double[])
 * @see #std(double[][])
 */
public static double[] var(double[][] x){
	double v[] = new double[x[0].length];
	for (int i=0;i<v.length;i++){
		v[i] = var(getcol(x,i));
	}
	return v;
}


/**
 * Vertical Stack of two arrays
 * @return Array of both arrays
 * @see #addrow(double[][], double[])
 * @see #addcol(double[][], double[])
 */
public static double[][] vstack(double[][] x, double[][] y){
	int n1 = nrows(x);
	int n2 = nrows(y);
	// The width comes from x. Every row of y needs at least that many columns.
	double[][] z = new double[n1 + n2][ncols(x)];
	for (int j=0;j<ncols(x);j++){
		for (int i=0;i<n1;i++){
			z[i][j] = x[i][j];
		}
		for (int i=0;i<n2;i++){
			z[i+n1][j] = y[i][j];
		}
	}
	return z;
}

/**
 * 2D array of zeros. Wrapper for zeros(int n, int p)
 * @param s array size
 * @return x output array of zeros
 * @see #zeros(int)
 */
public static double[][] zeros(int[] s){
	return zeros(s[0],s[1]);
}

/**
 * Array of zeros
 * @param len output array length
 * @return x output array of zeros
 * @see #zeros(int, int)
 * @see #ones(int)
 */
public static double[] zeros(int len){
	double x[] = new double[len];
	for (int i=0;i<len;i++){
		x[i] = 0.;
	}
	return x;
}

/**
 * Matrix of zeros
 * @param n row size
 * @param p col size
 * @return x output array of zeros
 * @see #zeros(int)
 * @see #ones(int, int)
 * @see #fill(double[][], double)
 */
public static double[][] zeros(int n, int p){
	return fill(new double[n][p], 0.0);
}

}
